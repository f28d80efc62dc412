package com.brivono.interlogix.advisorsync.PushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;
import com.microsoft.windowsazure.notifications.NotificationsBroadcastReceiver;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * Push: the home screen registers the handler after the push tag; a message posts a notification;
 * tapping it opens Notificationdisplay, which applies the stored site of the serial number in the
 * message and relaunches the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

    private static final String LAKE_HOUSE = "ABCDEFGHIJ0123456789";
    private static final String TOWN_FLAT = "KLMNOPQRST9876543210";

    @Test
    public void tapAppliesTheSiteOfTheSerialAndRelaunchesTheSplash() throws Exception {
        ExitGuard.install();
        Application app = RuntimeEnvironment.getApplication();
        // Two registered sites; the town flat is the current one.
        AdvisorPreferences prefs = new AdvisorPreferences(app);
        storeSite(app, prefs, LAKE_HOUSE, "Lake house", "127.0.0.1");
        storeSite(app, prefs, TOWN_FLAT, "Town flat", "127.0.0.2");

        // The home screen registers for push once the panel's push tag is stored (RemoteHome).
        AppGlobals.prefs = prefs;
        prefs.setTag("site-tag");
        Robolectric.buildActivity(RemoteHome.class).get().clearExitFlag();
        // The hub stand-in records the registration with its tags.
        SharedPreferences hub = app.getSharedPreferences("com.microsoft.windowsazure.a.registration", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !hub.contains("YOUR_NOTIFICATION_HUB_NAME.tags"); i++) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singleton("site-tag"), hub.getStringSet("YOUR_NOTIFICATION_HUB_NAME.tags", null));
        assertTrue(NotificationsManager.getHandler(app) instanceof PushNotificationHandler);

        // Later the push service starts the app's process: no screen has run, no preferences loaded.
        AppGlobals.prefs = null;
        // A push message for the lake house reaches the registered handler.
        new NotificationsBroadcastReceiver().onReceive(app, new Intent(NotificationsBroadcastReceiver.ACTION_RECEIVE)
                .putExtra("message", "Alarm at the back door#" + LAKE_HOUSE + "!7"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Alarm at the back door", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tap: the content intent opens Notificationdisplay.
        posted.get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Notificationdisplay.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(Notificationdisplay.class, opened).setup();

        // The lake house is the site in use now, and the splash starts again.
        assertEquals(LAKE_HOUSE, prefs.getAiSerialNoValue());
        assertEquals("Lake house", prefs.getSiteName());
        assertEquals("127.0.0.1", prefs.getLocalIp());
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen_Keyfob.class.getName(), splash.getComponent().getClassName());
    }

    /** Stores a site as registration does: its values in the preferences, then one row from them. */
    private static void storeSite(Application app, AdvisorPreferences prefs, String serial, String name, String ip) {
        prefs.setAiSerialNo(serial);
        prefs.setSiteName(name);
        prefs.setLocalIp(ip);
        AdvisorDatabase.getInstance(app).getSiteDetailsTable().insert();
    }
}
