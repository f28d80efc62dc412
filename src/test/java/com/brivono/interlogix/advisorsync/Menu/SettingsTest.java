package com.brivono.interlogix.advisorsync.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.model.EventDetails;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings: the option menu's Settings screen stores its choices, and the screens follow. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PanelTest {

    @Test
    public void optionMenuSettingsStoresTheChoicesAndTheHomeFollows() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        // the home is the one screen started now (the test runner leaves the screens before it started)
        AppGlobals.startedActivityCount = 1;
        // Baseline, so later checks compare against the exits counted before Settings opens.
        int exits = ExitGuard.exits();

        assertTrue(shadowOf(home).clickMenuItem(R.id.settings));
        // The menu only records the intent; the Settings screen is built from it below.
        Intent intent = AppFlow.nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // When one screen covers another, the old one pauses, the new one is created and resumed,
        // and only then is the old one stopped.
        phone.callActivityOnPause(home);
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        phone.callActivityOnStop(home);
        assertEquals("the home going behind Settings ended the app", exits, ExitGuard.exits());

        SettingsActivity settings = settingsScreen.get();
        // The first two rows are toggles; the mode and background rows open a list dialog,
        // answered by choose.
        tap(settings, "mode_keyfob");
        tap(settings, "auto_keyfob");
        tap(settings, "mode");
        choose(1);
        tap(settings, "background");
        choose(1);

        AdvisorPreferences prefs = new AdvisorPreferences(AppFlow.context());
        assertTrue(prefs.isKeyfob());
        assertTrue(prefs.isAutoKeyfob());
        // Picking entry 1 stores mode 1 but background 2, so the stored value is not the entry's
        // index.
        assertEquals(1, prefs.getMode());
        assertEquals(2, prefs.getBackground());
        EventDetails site = AdvisorDatabase.getInstance(AppFlow.context()).getSiteDetailsTable()
                .findBySerialNo(PanelStandIn.SERIAL).get(0);
        // The same four choices, stored as strings in the site record's fields.
        assertEquals("true", site.getAccessCode());
        assertEquals("true", site.getUnitName());
        assertEquals("1", site.getSubject());
        assertEquals("2", site.getSubjectName());

        // Back on the home screen, which now shows the chosen background
        settingsScreen.pause();
        phone.callActivityOnRestart(home);
        phone.callActivityOnStart(home);
        phone.callActivityOnResume(home);
        settingsScreen.stop().destroy();
        assertEquals(exits, ExitGuard.exits());
        // Compares the resource the background drawable was created from, which background 2 maps
        // to.
        assertEquals(R.drawable.background_main_two,
                shadowOf(home.findViewById(R.id.settings_back).getBackground()).getCreatedFromResId());
    }

    /** Taps a row of the settings list, as the user does. */
    private static void tap(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compared by identity, since the adapter's items are the Preference objects
            // themselves.
            if (rows.getItem(i) == preference) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                // Runs the work the click posted, such as showing the row's dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when the key has no row in the list.
        fail("no row " + key);
    }

    /** Picks an entry of the list dialog that a tapped row opened. */
    private static void choose(int index) {
        // The dialog the last tapped row opened, or null if none was shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView entries = dialog.getListView();
        // The index also serves as the row id passed to the click.
        entries.performItemClick(entries.getAdapter().getView(index, null, entries), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
