/*
 * Three Robolectric tests log in through AppFlow to the home screen served by the PanelStandIn
 * that PanelTest starts before each test. They then change zone or notification state on one side,
 * panel or screen, and check that the other side follows. Replies reach the screens only while the
 * main looper runs, so every check polls with AppFlow.idleUntil instead of asserting at once. The
 * tests share the inherited panel field and the AppGlobals statics that PanelTest resets, among
 * them aagPopupShowing.
 */
package com.brivono.interlogix.advisorsync.sensors;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.EventLogs;
import com.brivono.interlogix.advisorsync.Menu.SettingsActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.SensorDao;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Sensors, from a one-partition home against the stand-in: the at-a-glance tiles and
 * their pop-up; the global notification setting and a sensor's toggle and notify settings, which
 * reach the panel and SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest extends PanelTest {

    @Test
    public void tilesShowTheSensorKindsAndTheirPopupAnOpenZone() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        assertEquals("DOORS", text(home, R.id.txt_home_doorClosed));
        assertEquals("WINDOWS", text(home, R.id.txt_home_windowClosed));
        assertEquals("MOTIONS", text(home, R.id.txt_home_noMotion01));
        assertEquals("PROPERTY", text(home, R.id.txt_home_noChange));
        assertEquals("N/A", text(home, R.id.txt_home_noMotion02)); // no assets on partition 1

        // The half-second idle lets the app learn of the open zone before the pop-up is built,
        // which is why the list starts with one row.
        panel.openZone(1);
        AppFlow.idle(500);
        AppFlow.click(home, R.id.home_doorClosed);
        // PanelTest sets aagPopupShowing to false before each test, so it turning true here can
        // only come from this click.
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> AppGlobals.aagPopupShowing));
        View popup = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(home.getString(R.string.doors), ((TextView) popup.findViewById(R.id.AtaglanceTitle)).getText().toString());
        ListView cards = popup.findViewById(R.id.AAG_listView);
        assertEquals(1, cards.getCount()); // the front door; the closed back door has no row
        // getView with a null convertView builds a new row from the adapter's current data, so its
        // text is not taken from a recycled view.
        View row = cards.getAdapter().getView(0, null, cards);
        assertEquals("Front door | OPEN", ((TextView) row.findViewById(R.id.line1)).getText().toString());
        assertEquals("Zone 1 | Partition:1", ((TextView) row.findViewById(R.id.line2)).getText().toString());

        // The cards list was captured before this change, so the pop-up must refresh its own
        // adapter: the count goes from 1 to 2 and row index 1 becomes the back door.
        panel.openZone(2); // with the pop-up open
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> cards.getCount() == 2
                && text(cards.getAdapter().getView(1, null, cards), R.id.line1).equals("Back door | OPEN")));
    }

    @Test
    public void zoneEventsTurnTheirTileOnTheTwoPartitionHome() {
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        TextView doors = home.findViewById(R.id.txt_home_doorClosed);
        View tile = home.findViewById(R.id.home_doorClosed);
        assertEquals(Color.parseColor("#008000"), doors.getCurrentTextColor());
        // getCreatedFromResId tells which drawable resource the background was built from, which
        // separates the normal tile from the red one.
        assertEquals(R.drawable.for_aag_doors, shadowOf(tile.getBackground()).getCreatedFromResId());
        panel.openZone(6); // the garage door
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> doors.getCurrentTextColor() == Color.RED));
        assertEquals(R.drawable.for_aag_doors_red, shadowOf(tile.getBackground()).getCreatedFromResId());
        // Closing the zone must bring back both the text colour and the drawable, so the tile
        // follows the zone's current state and does not stay red.
        panel.closeZone(6);
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> doors.getCurrentTextColor() == Color.parseColor("#008000")));
        assertEquals(R.drawable.for_aag_doors, shadowOf(tile.getBackground()).getCreatedFromResId());
    }

    @Test
    public void globalSettingAndSensorTogglesReachThePanelAndTheDatabase() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        // onOptionsItemSelected returns true only when the item is handled, and the settings
        // screen is then picked up from the started intents.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.settings)));
        PreferenceActivity settings = (PreferenceActivity) AppFlow.expect(SettingsActivity.class);
        clickGlobal(settings);
        assertEquals("Sensor global settings updated successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(AppGlobals.prefs.isSensorSettingsGlobal());
        // The first click stored the global setting as true. This second click turns the panel's
        // global notify off, and the third turns it back on.
        clickGlobal(settings);
        assertFalse(panel.globalNotify());
        clickGlobal(settings);
        assertTrue(panel.globalNotify());
        settings.finish();

        AppFlow.click(home, R.id.btnShield);
        AppFlow.click(AppFlow.expect(EventLogs.class), R.id.btnSensors);
        Activity list = AppFlow.expect(SensorsListActivity.class);
        ListView sensors = list.findViewById(R.id.sensorsListView);
        assertEquals(5, sensors.getCount()); // the zones of partition 1
        View row = sensors.getAdapter().getView(0, null, sensors);
        assertEquals("Front door", ((TextView) row.findViewById(R.id.sensorNameTextView)).getText().toString());
        assertTrue(((ToggleButton) row.findViewById(R.id.sensorToggle)).isChecked()); // as the panel reports
        // A long click on the toggle opens the sensor's settings in a pop-up window, not in a new
        // activity, so the window is read from the application's shadow.
        row.findViewById(R.id.sensorToggle).performLongClick();
        View dialog = shadowOf(list.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(((CheckBox) dialog.findViewById(R.id.notifyByTextCB)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.notifyOnCloseCB)).setChecked(true);
        // waitForToast accepts any toast that is present, so an older one left in ShadowToast
        // would end the wait before this save is answered.
        ShadowToast.reset();
        dialog.findViewById(R.id.closeImageView).performClick();
        waitForToast("Updated sensor settings successfully");
        // One save must reach both the panel's zone 1 and the SQLite sensor row keyed by zone "1"
        // and the serial, where the flags are stored as the strings "1" and "0".
        assertTrue(panel.zone(1).notifyOnClose);
        assertTrue(panel.zone(1).notifyByText);
        SensorDao dao = AdvisorDatabase.getInstance(AppFlow.context()).getSensorsTable();
        assertEquals("1", dao.getSensorField("1", "notifyOnClose", PanelStandIn.SERIAL));
        assertEquals("1", dao.getSensorField("1", "notifyByText", PanelStandIn.SERIAL));

        ToggleButton toggle = sensors.getAdapter().getView(0, null, sensors).findViewById(R.id.sensorToggle);
        ShadowToast.reset();
        toggle.performClick(); // off
        waitForToast("Updated sensor settings successfully");
        assertFalse(panel.zone(1).notifyEnabled);
        assertEquals("0", dao.getSensorField("1", "isSnEnabled", PanelStandIn.SERIAL));
    }

    /** Clicks the global sensor-notification box in the settings list and waits for the panel's answer. */
    private static void clickGlobal(PreferenceActivity settings) {
        ListView prefs = settings.getListView();
        ListAdapter items = prefs.getAdapter();
        // The loop walks the preference list's adapter, not the views, so the box is found by its
        // key wherever it sits in the list.
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item instanceof Preference && "sensorSettingsGlobal".equals(((Preference) item).getKey())) {
                ShadowToast.reset();
                // performItemClick with a null view, position i and id i is enough to toggle the
                // box; the wait then accepts any toast and does not check its text.
                prefs.performItemClick(null, i, i);
                assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> ShadowToast.getTextOfLatestToast() != null));
                return;
            }
        }
        // This is reached only when no preference in the list has the key sensorSettingsGlobal.
        throw new AssertionError("no sensorSettingsGlobal in the settings");
    }

    /**
     * Callers reset ShadowToast first, because this waits for any latest toast and only then
     * compares its text.
     */
    private static void waitForToast(String text) {
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
