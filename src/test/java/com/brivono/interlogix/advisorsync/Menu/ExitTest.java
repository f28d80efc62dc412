package com.brivono.interlogix.advisorsync.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowInstrumentation;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * Exit and logout: each exit the app offers sends the logout to the panel and ends the
 * app, relaunching the splash with EXIT; leaving the app or locking the screen does the same.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends PanelTest {

    @Test
    public void menuExitHomeLogoutPopupLogoutAndSplashExitLogOutAndEndTheApp() {
        final Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        assertEquals("0", status());
        endsTheApp(() -> shadowOf(home).clickMenuItem(R.id.exit));

        final Activity home2 = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        endsTheApp(() -> {
            AppFlow.click(home2, R.id.btnLogout);
            yes();
        });

        final Activity home3 = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        endsTheApp(() -> {
            AppFlow.click(home3, R.id.mode);
            assertTrue(popup(home3).findViewById(R.id.logout_layout).performClick());
            yes();
        });

        // the splash connected and asks for the PIN; its link logged in as the keypad would do
        final Activity splash = AppFlow.launchApp();
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(SecurityKeypad_RemoteApp.class.getName());
        }));
        loginLink();
        endsTheApp(() -> AppFlow.click(splash, R.id.exit));
    }

    @Test
    public void goingToTheBackgroundOrLockingTheScreenLogsOutAndEndsTheApp() {
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        // the home is the one screen started now (the test runner leaves the screens before it started)
        AppGlobals.startedActivityCount = 1;
        int exits = ExitGuard.exits();
        // turning the phone recreates the home: the app stays logged in, and drops the old screen
        ActivityController<? extends Activity> screen = AppFlow.controller(home);
        screen.recreate();
        assertEquals(exits, ExitGuard.exits());
        assertEquals("0", status());
        assertFalse(AppGlobals.pausedActivities.contains(home));
        home = screen.get();
        phone.callActivityOnPause(home);
        phone.callActivityOnStop(home);
        assertEquals(exits + 1, ExitGuard.exits());
        loggedOutAndRelaunched();

        home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        KeyguardManager keyguard = (KeyguardManager) home.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        exits = ExitGuard.exits();
        phone.callActivityOnStart(home);
        assertEquals(exits + 1, ExitGuard.exits());
        loggedOutAndRelaunched();
    }

    @Test
    public void networkChangeDoesNotHoldTheScreen() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        AppFlow.drain();
        long start = System.currentTimeMillis();
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the screen was held", System.currentTimeMillis() - start < 2000);
        // 3 s later the receiver finds the panel link up, and the home stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(null, AppFlow.nextStarted());
        assertEquals("0", status());
    }

    private void endsTheApp(Runnable action) {
        try {
            action.run();
            fail("the app did not end");
        } catch (ExitGuard.AppExit expected) {
            // the app's System.exit
        }
        loggedOutAndRelaunched();
    }

    /** The panel ended the session, and the splash was started with EXIT (it ends the process on a new start). */
    private void loggedOutAndRelaunched() {
        assertTrue("no logout reached the panel",
                AppFlow.idleUntil(5000, () -> AppGlobals.panelResponse.contains("resource=\"CPX.session.close\" status=\"0\"")));
        assertEquals("4", status());
        boolean relaunched = false;
        for (Intent i = AppFlow.nextStarted(); i != null; i = AppFlow.nextStarted()) {
            relaunched |= i.getComponent().getClassName().equals(SplashScreen_Keyfob.class.getName())
                    && i.getBooleanExtra("EXIT", false);
        }
        assertTrue("the splash was not started with EXIT", relaunched);
    }

    /** Confirms the "exit the application?" question. */
    private static void yes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the app's link in with the PIN. */
    private static void loginLink() {
        PanelXmlClient client = PanelXmlClient.getInstance();
        String key = client.currentTimestamp();
        assertEquals(PanelXmlClient.SENT, client.requestLogin(PanelStandIn.USER_PIN, key));
        assertEquals("0", reply(key));
    }

    /** The status of the stand-in's reply to a request that needs a logged-in session. */
    private static String status() {
        PanelXmlClient client = PanelXmlClient.getInstance();
        String key = client.currentTimestamp();
        assertEquals(PanelXmlClient.SENT, client.requestLights(key));
        return reply(key);
    }

    private static String reply(final String key) {
        assertTrue(AppFlow.idleUntil(5000, () -> AppGlobals.panelResponse.contains("timestamp=\"" + key + "\"")));
        String reply = AppGlobals.panelResponse;
        int at = reply.indexOf("status=\"", reply.indexOf("timestamp=\"" + key + "\"")) + 8;
        return reply.substring(at, reply.indexOf('"', at));
    }

    /** The pop-up window's content, among the windows of the screen. */
    private static View popup(Activity screen) {
        ShadowWindowManagerImpl windows = Shadow.extract(screen.getWindowManager());
        for (View v : windows.getViews()) {
            if (v.findViewById(R.id.logout_layout) != null) {
                return v;
            }
        }
        fail("no pop-up shown");
        return null;
    }
}
