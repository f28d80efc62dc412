package com.brivono.interlogix.advisorsync.PushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;
import com.microsoft.windowsazure.notifications.NotificationsBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * Push from the two-partition home screen: it fetches the panel's push tag (WifiConnector) once
 * the panel type is known, and on its next start registers with the hub under that tag; a
 * message posts a notification; tapping it opens Notificationdisplay, which applies the stored
 * site of the serial number in the message and relaunches the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest extends PanelTest {

    private static final String HUB_TAGS = "YOUR_NOTIFICATION_HUB_NAME.tags";

    @Test
    public void homeRegistersAfterThePushTagAndATapAppliesTheSiteAndRelaunchesTheSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        AdvisorPreferences prefs = AppGlobals.prefs;
        String site = prefs.getSiteName();
        assertTrue("panel type", AppFlow.idleUntil(AppFlow.WAIT_MS, () -> AppGlobals.isHubPanel));

        // Each later start of the home screen (back from the dealer info): first the tag, then the hub.
        String tag = "tag-" + PanelStandIn.SERIAL;
        home = backToHome(home);
        assertTrue("push tag", AppFlow.idleUntil(AppFlow.WAIT_MS, () -> tag.equals(prefs.getTag())));
        SharedPreferences hub = app.getSharedPreferences("com.microsoft.windowsazure.messaging.NotificationHub", Context.MODE_PRIVATE);
        assertFalse(hub.contains(HUB_TAGS));
        backToHome(home);
        assertTrue("hub registration", AppFlow.idleUntil(AppFlow.WAIT_MS, () -> hub.contains(HUB_TAGS)));
        assertEquals(Collections.singleton(tag), hub.getStringSet(HUB_TAGS, null));

        // Another site is in use when the app is closed; the push service starts the process later.
        storeSite(app, prefs, "KLMNOPQRST9876543210", "Town flat", "127.0.0.2");
        AppGlobals.prefs = null;
        new NotificationsBroadcastReceiver().onReceive(app, new Intent(NotificationsBroadcastReceiver.ACTION_RECEIVE)
                .putExtra("message", "Alarm at the back door#" + PanelStandIn.SERIAL + "!7"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Alarm at the back door", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tap: Notificationdisplay applies the panel's site and the splash starts again.
        AppFlow.freshProcess();
        posted.get(0).contentIntent.send();
        AppFlow.expect(Notificationdisplay.class);
        assertEquals(PanelStandIn.SERIAL, prefs.getAiSerialNoValue());
        assertEquals(site, prefs.getSiteName());
        assertEquals(PanelStandIn.HOST, prefs.getLocalIp());
        Intent splash = AppFlow.nextStarted();
        assertEquals(SplashScreen_Keyfob.class.getName(), splash.getComponent().getClassName());
    }

    private static Activity backToHome(Activity home) {
        AppFlow.click(home, R.id.btnLogo);
        AppFlow.click(AppFlow.expect(DealerInfo.class), R.id.btnClose);
        return AppFlow.expect(RemoteHomeMixed.class);
    }

    /** Stores a site as registration does: its values in the preferences, then one row from them. */
    private static void storeSite(Application app, AdvisorPreferences prefs, String serial, String name, String ip) {
        prefs.setAiSerialNo(serial);
        prefs.setSiteName(name);
        prefs.setLocalIp(ip);
        AdvisorDatabase.getInstance(app).getSiteDetailsTable().insert();
    }
}
