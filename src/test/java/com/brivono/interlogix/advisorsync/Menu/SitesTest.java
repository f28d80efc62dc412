package com.brivono.interlogix.advisorsync.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.model.EventDetails;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.sitedb.SiteDetailsDao;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Sites: the mode button's pop-up lists the stored sites, renames one on Enter, adds and switches site. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest extends PanelTest {

    private static final String CABIN = "10230045670089005678";

    @Test
    public void sitesPopupRenamesOnEnterAndSwitchesToAnotherSite() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        SiteDetailsDao sites = AdvisorDatabase.getInstance(AppFlow.context()).getSiteDetailsTable();
        storeSecondSite();
        AppFlow.settle();

        AppFlow.click(home, R.id.mode);
        View popup = popup(home);
        Spinner list = popup.findViewById(R.id.multisite);
        int count = list.getCount();
        assertTrue(count >= 3);
        assertEquals("Add Site", ((EventDetails) list.getItemAtPosition(count - 1)).getEventGroupName());
        assertEquals(PanelStandIn.SERIAL, ((EventDetails) list.getSelectedItem()).getSummary());
        assertNull(AppFlow.nextStarted());

        rename(popup, "Home");
        AdvisorPreferences prefs = new AdvisorPreferences(AppFlow.context());
        assertEquals("Home", prefs.getSiteName());
        assertEquals("Home", sites.findBySerialNo(PanelStandIn.SERIAL).get(0).getEventGroupName());

        // Choosing the other site logs out, applies its details and restarts the splash on it
        list.setSelection(position(list, CABIN));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = AppFlow.nextStarted();
        assertEquals(SplashScreen_Keyfob.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(CABIN, prefs.getAiSerialNo());
        assertEquals("Cabin", prefs.getSiteName());
        assertEquals(3, prefs.getBackground());
        assertEquals("4", status(PanelXmlClient.getInstance()));
        // the first site's row keeps its own values
        assertEquals("Home", sites.findBySerialNo(PanelStandIn.SERIAL).get(0).getEventGroupName());
        assertEquals("00:0F:7C:00:00:01", sites.findBySerialNo(CABIN).get(0).getDateText());
        assertNotEquals("00:0F:7C:00:00:01", sites.findBySerialNo(PanelStandIn.SERIAL).get(0).getDateText());

        // Opened again, the pop-up shows the site in use and does not switch to it once more
        AppFlow.click(home, R.id.mode);
        AppFlow.idle(300);
        assertNull(AppFlow.nextStarted());
    }

    @Test
    public void addSiteRegistersANewPanelAndThePopupSwitchesBetweenBoth() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);

        // "Add Site" restarts the splash on the registration form; the first site's row stays as it was
        AppFlow.click(home, R.id.mode);
        rename(popup(home), "Home");
        ContentValues first = row(PanelStandIn.SERIAL);
        Spinner list = popup(home).findViewById(R.id.multisite);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Activity splash = AppFlow.expect(SplashScreen_Keyfob.class);
        assertNotNull(splash.findViewById(R.id.serialno1Edittext));
        assertEquals(first, row(PanelStandIn.SERIAL));
        AppFlow.registerAndEnd(splash, PanelStandIn.SERIAL2, PanelStandIn.INSTALLER_PASSCODE2);

        // On the new panel's home the pop-up lists both sites; choosing the first switches back to it
        home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        AppFlow.click(home, R.id.mode);
        list = popup(home).findViewById(R.id.multisite);
        assertEquals(3, list.getCount());
        assertEquals(PanelStandIn.SERIAL2, ((EventDetails) list.getSelectedItem()).getSummary());
        list.setSelection(position(list, PanelStandIn.SERIAL));
        shadowOf(Looper.getMainLooper()).idle();
        AppFlow.expect(SplashScreen_Keyfob.class);
        assertEquals(PanelStandIn.SERIAL, new AdvisorPreferences(AppFlow.context()).getAiSerialNo());
        assertEquals("Home", new AdvisorPreferences(AppFlow.context()).getSiteName());
    }

    /** The spinner position of the site with that serial. */
    private static int position(Spinner list, String serial) {
        for (int i = 0; i < list.getCount(); i++) {
            if (serial.equals(((EventDetails) list.getItemAtPosition(i)).getSummary())) {
                return i;
            }
        }
        throw new AssertionError(serial + " is not listed");
    }

    /** A second registered panel, stored as the app stores a site: the first site's row with its own serial, name, background and Wi-Fi MAC. */
    private static void storeSecondSite() {
        ContentValues row = row(PanelStandIn.SERIAL);
        row.put("PanelSerialNo", CABIN);
        row.put("SiteName", "Cabin");
        row.put("MobileBackgroundImage", "3");
        row.put("PanelWirelessMACID", "00:0F:7C:00:00:01");
        AdvisorDatabase.getInstance(AppFlow.context()).getWritableDatabase().insertWithOnConflict("SiteDetails", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored row of the site with that serial. */
    private static ContentValues row(String serial) {
        ContentValues row = new ContentValues();
        try (Cursor c = AdvisorDatabase.getInstance(AppFlow.context()).getWritableDatabase()
                .rawQuery("select * from SiteDetails where PanelSerialNo = ?", new String[]{serial})) {
            assertTrue(c.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(c, row);
        }
        return row;
    }

    /** The newest pop-up window's content, among the windows of the screen. */
    private static View popup(Activity screen) {
        ShadowWindowManagerImpl windows = Shadow.extract(screen.getWindowManager());
        View popup = null;
        for (View v : windows.getViews()) {
            if (v.findViewById(R.id.multisite) != null) {
                popup = v;
            }
        }
        assertNotNull("no sites pop-up shown", popup);
        return popup;
    }

    /** On the pop-up: the edit icon opens the name field, Enter stores the name. */
    private static void rename(View popup, String site) {
        EditText name = nameField(popup);
        assertTrue(popup.findViewById(R.id.editbutton).performClick());
        assertTrue(name.isEnabled());
        name.setText(site);
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The site name field (the spinner's rows use the same id for their label). */
    private static EditText nameField(View v) {
        if (v instanceof EditText && v.getId() == R.id.sitename) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup && !(v instanceof Spinner)) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = nameField(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The status of the stand-in's reply to a request that needs a logged-in session. */
    private static String status(PanelXmlClient client) {
        final String key = client.currentTimestamp();
        assertEquals(PanelXmlClient.SENT, client.requestLights(key));
        assertTrue(AppFlow.idleUntil(5000, () -> AppGlobals.panelResponse.contains("timestamp=\"" + key + "\"")));
        String reply = AppGlobals.panelResponse;
        int at = reply.indexOf("status=\"") + 8;
        return reply.substring(at, reply.indexOf('"', at));
    }
}
