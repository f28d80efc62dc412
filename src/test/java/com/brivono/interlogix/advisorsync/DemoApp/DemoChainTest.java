package com.brivono.interlogix.advisorsync.DemoApp;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.click;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.drain;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.expect;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.nextStarted;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.open;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.About;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Demo mode as a new user goes through it, screen by screen as the app joins them: its
 * entries, the demo code, arming stay and away, disarming, lights, doors, thermostats, the shield
 * and partitions, emergency and alarm acknowledged, dealer info and help, and the result code 111
 * that unwinds a chain of demo screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoChainTest {

    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    @Test
    public void demoModeRunsFromItsEntriesThroughEveryDemoScreen() throws Exception {
        ExitGuard.install();
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.lightStates = new String[] {"0", "0", "0", "0"};
        AppGlobals.doorStates = new String[] {"0", "0", "0", "0"};
        drain();

        // The installer-demo login; any other password goes back to the splash.
        LoginDemo login = open(LoginDemo.class, null);
        ((TextView) login.findViewById(R.id.pass)).setText("installer");
        click(login, R.id.btnLogin);
        assertTrue(nextStarted(SplashScreen_Keyfob.class).getBooleanExtra("EXIT", false));
        ((TextView) login.findViewById(R.id.pass)).setText("installerdemo");
        click(login, R.id.btnLogin);
        SplashScreen_Demo splash = expect(SplashScreen_Demo.class);

        // The demo menu's mode selection, started for result 111.
        splash.onOptionsItemSelected(new RoboMenuItem(R.id.mode_selection));
        assertEquals(111, shadowOf(splash).peekNextStartedActivityForResult().requestCode);
        splash = expect(SplashScreen_Demo.class);

        // Keyfob look: a wrong or short code is refused, the demo code logs in.
        click(splash, R.id.btnKeyfob);
        SecurityKeypad_Demo keypad = expect(SecurityKeypad_Demo.class);
        assertEquals(app.getString(R.string.login), keypad.titleView.getText().toString());
        enter(keypad, "12");
        click(keypad, R.id.btnContinue);
        assertEquals("Please enter correct password", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_password_too_short)));
        enter(keypad, "9999");
        click(keypad, R.id.btnContinue);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_wrong_password)));
        assertFalse(keypad.isFinishing());
        AppFlow.idle(0);
        assertNull(nextStarted());
        click(keypad, R.id.btnClear);
        Keyfob_Home_Armed_Demo keyfobArmed = (Keyfob_Home_Armed_Demo) login(keypad, Keyfob_Home_Armed_Demo.class);

        // Disarm, then arm stay from the disarmed home's long press.
        click(keyfobArmed, R.id.homeArm_btnDisArm);
        keypad = expect(SecurityKeypad_Demo.class);
        assertEquals(app.getString(R.string.disarm_system), keypad.titleView.getText().toString());
        Keyfob_Home_Disarmed_Demo keyfobDisarmed = (Keyfob_Home_Disarmed_Demo) login(keypad, Keyfob_Home_Disarmed_Demo.class);
        assertTrue(keyfobDisarmed.findViewById(R.id.homeDisarm_btnDisArm).performLongClick());
        Keyfob_ArmScreen_Demo armScreen = expect(Keyfob_ArmScreen_Demo.class);
        click(armScreen, R.id.btnArmStay);
        keyfobArmed = (Keyfob_Home_Armed_Demo) login(expect(SecurityKeypad_Demo.class), Keyfob_Home_Armed_Demo.class);
        assertEquals(app.getString(R.string.stay), label(keyfobArmed));

        // From stay, the arm screen offers away only; arm away.
        assertTrue(keyfobArmed.findViewById(R.id.homeArm_btnDisArm).performLongClick());
        armScreen = expect(Keyfob_ArmScreen_Demo.class);
        assertFalse(armScreen.findViewById(R.id.btnArmStay).isClickable());
        click(armScreen, R.id.btnArmAway);
        keyfobArmed = (Keyfob_Home_Armed_Demo) login(expect(SecurityKeypad_Demo.class), Keyfob_Home_Armed_Demo.class);
        assertEquals(app.getString(R.string.away), label(keyfobArmed));

        // Lights: turn all four off; Close reopens the armed home in the same mode.
        click(keyfobArmed, R.id.btnLight);
        Lights_Demo lights = expect(Lights_Demo.class);
        for (int i = 0; i < 4; i++) {
            assertTrue(lights.offButtons[i].performClick());
        }
        assertEquals("1", AppGlobals.lightStates[0]);
        assertEquals("1", AppGlobals.lightStates[3]);
        click(lights, R.id.btnClose);
        keyfobArmed = expect(Keyfob_Home_Armed_Demo.class);
        assertEquals(app.getString(R.string.away), label(keyfobArmed));

        // Doors: lock the front door; the home screens read the same state.
        click(keyfobArmed, R.id.btnDoor);
        Doors_Demo doors = expect(Doors_Demo.class);
        assertTrue(doors.lockButtons[0].performClick());
        assertEquals("256", AppGlobals.doorStates[0]);
        assertFalse(doors.lockButtons[0].isEnabled());
        click(doors, R.id.btnClose);
        keyfobArmed = expect(Keyfob_Home_Armed_Demo.class);

        // The keyfob shield shows the partitions.
        click(keyfobArmed, R.id.btnShield);
        KeyfobPartitions_Demo keyfobPartitions = expect(KeyfobPartitions_Demo.class);
        waitForRows((AdapterView<?>) keyfobPartitions.findViewById(R.id.eventList), 1);

        // Emergency on the keyfob home: the police alarm, acknowledged with the demo code.
        click(keyfobArmed, R.id.btnEmergency);
        Alarm_Demo alarm = expect(Alarm_Demo.class);
        assertEquals(app.getString(R.string.police), text(alarm, R.id.typeOfEmergency));
        click(alarm, R.id.alarm_logo);
        AlarmAcknowledged_Demo acknowledged = (AlarmAcknowledged_Demo) login(expect(SecurityKeypad_Demo.class), AlarmAcknowledged_Demo.class);
        assertEquals(app.getString(R.string.police), text(acknowledged, R.id.typeOfEmergencyAck));

        // Dealer info and help.
        click(acknowledged, R.id.btnLogo);
        DealerInfo_Demo dealer = expect(DealerInfo_Demo.class);
        assertEquals(DealerInfo_Demo.demoDealerName, text(dealer, R.id.dealerInfo_txtView_namesLine1));
        click(dealer, R.id.btnHelp);
        Help_Demo help = expect(Help_Demo.class);
        assertEquals(5, ((android.widget.ExpandableListView) help.findViewById(R.id.ExpandableListView01))
                .getExpandableListAdapter().getGroupCount());
        click(help, R.id.btnInfo);
        nextStarted(About.class);

        // Remote look: thermostats, shield and partitions, emergency, arm away through the protest.
        click(splash, R.id.btnRemote);
        Remote_Home_Armed_Demo remoteArmed = (Remote_Home_Armed_Demo) login(expect(SecurityKeypad_Demo.class), Remote_Home_Armed_Demo.class);
        click(remoteArmed, R.id.btnThermostat);
        Remote_thermostat_Demo thermostat = expect(Remote_thermostat_Demo.class);
        click(thermostat, R.id.btnMode);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.cool).performClick();
        assertEquals(app.getString(R.string.cool_to), text(thermostat, R.id.temparature_mode));
        click(thermostat, R.id.btn_down);
        assertEquals("LIVING ROOM 37", text(thermostat, R.id.thermostat_name) + " " + text(thermostat, R.id.mode_value));
        click(thermostat, R.id.btn_right);
        Remote_thermostats_Demo thermostats = expect(Remote_thermostats_Demo.class);
        click(thermostats, R.id.btn_up);
        assertEquals("STUDY ROOM 41", text(thermostats, R.id.thermostat_name) + " " + text(thermostats, R.id.mode_value));
        click(thermostats, R.id.btnClose);

        click(remoteArmed, R.id.btnShield);
        SecurityShield_Demo shield = expect(SecurityShield_Demo.class);
        waitForRows((AdapterView<?>) shield.findViewById(R.id.eventList), 7);
        click(shield, R.id.btnPartitions);
        RemotePartitions_Demo partitions = expect(RemotePartitions_Demo.class);
        waitForRows((AdapterView<?>) partitions.findViewById(R.id.eventList), 1);
        click(partitions, R.id.btnEvents);
        expect(SecurityShield_Demo.class);

        // Fire from the emergency screen; Cancel on the keypad goes back to the emergency screen,
        // panic is then acknowledged.
        click(remoteArmed, R.id.btnEmergency);
        EmergencyScreen_Demo emergency = expect(EmergencyScreen_Demo.class);
        click(emergency, R.id.btnFire);
        alarm = expect(Alarm_Demo.class);
        assertEquals(app.getString(R.string.fire), text(alarm, R.id.typeOfEmergency));
        click(alarm, R.id.alarm_logo);
        keypad = expect(SecurityKeypad_Demo.class);
        click(keypad, R.id.btnCancel);
        emergency = expect(EmergencyScreen_Demo.class);
        click(emergency, R.id.btnPanic);
        alarm = expect(Alarm_Demo.class);
        click(alarm, R.id.alarm_logo);
        acknowledged = (AlarmAcknowledged_Demo) login(expect(SecurityKeypad_Demo.class), AlarmAcknowledged_Demo.class);
        assertEquals(app.getString(R.string.panic), text(acknowledged, R.id.typeOfEmergencyAck));

        // Disarm, then arm away: protest list, arm timer; Cancel arming returns to the disarmed
        // home at once, and the timer opens nothing later. Armed again, the timer ends on the
        // armed home.
        click(remoteArmed, R.id.homeArm_btnDisArm);
        Remote_Home_Disarmed_Demo remoteDisarmed = (Remote_Home_Disarmed_Demo) login(expect(SecurityKeypad_Demo.class), Remote_Home_Disarmed_Demo.class);
        click(armAway(remoteDisarmed), R.id.btnCancel);
        remoteDisarmed = expect(Remote_Home_Disarmed_Demo.class);
        AppFlow.idle(200);
        assertNull(nextStarted());
        RemoteArmTimer_Demo timer = armAway(remoteDisarmed);
        assertEquals(app.getString(R.string.arm_away_in_progress), text(timer, R.id.textStatusone));
        remoteArmed = expect(Remote_Home_Armed_Demo.class);
        assertEquals(app.getString(R.string.away), label(remoteArmed));

        // SMS look: log in and disarm.
        click(splash, R.id.btnSMS);
        Sms_Home_Armed_Demo smsArmed = (Sms_Home_Armed_Demo) login(expect(SecurityKeypad_Demo.class), Sms_Home_Armed_Demo.class);
        click(smsArmed, R.id.homeArm_btnDisArm);
        login(expect(SecurityKeypad_Demo.class), Sms_Home_Disarmed_Demo.class);

        // Result code 111 unwinds the chain: a screen whose child returns 111 returns 111 and
        // closes, so the user lands back where the chain started.
        click(remoteArmed, R.id.btnLogo);
        IntentForResult dealerRequest = shadowOf(remoteArmed).getNextStartedActivityForResult();
        assertEquals(111, dealerRequest.requestCode);
        shadowOf(remoteArmed).receiveResult(dealerRequest.intent, 111, null);
        assertTrue(remoteArmed.isFinishing());
        assertEquals(111, shadowOf(remoteArmed).getResultCode());
        keypad = open(SecurityKeypad_Demo.class,
                new Intent(app, SecurityKeypad_Demo.class).putExtra("ComingFrom", "StatupScreen.class"));
        click(keypad, R.id.btnCancel);
        assertTrue(keypad.isFinishing());
        assertEquals(111, shadowOf(keypad).getResultCode());
    }

    private static Activity login(SecurityKeypad_Demo keypad, Class<? extends Activity> next) {
        enter(keypad, DemoConstants.defaultPasscode);
        click(keypad, R.id.btnContinue);
        assertTrue(keypad.isFinishing());
        return expect(next);
    }

    /** From the disarmed home: arm away with the demo code, past the protest list, to the arm timer. */
    private static RemoteArmTimer_Demo armAway(Remote_Home_Disarmed_Demo home) throws InterruptedException {
        assertTrue(home.findViewById(R.id.homeDisarm_btnDisArm).performLongClick());
        click(expect(Remote_ArmScreen_Demo.class), R.id.btnArmAway);
        RemoteProtest_Demo protest = (RemoteProtest_Demo) login(expect(SecurityKeypad_Demo.class), RemoteProtest_Demo.class);
        waitForRows((AdapterView<?>) protest.findViewById(R.id.eventList), 2);
        click(protest, R.id.btnContinue);
        return expect(RemoteArmTimer_Demo.class);
    }

    private static void enter(SecurityKeypad_Demo keypad, String digits) {
        for (char c : digits.toCharArray()) {
            click(keypad, DIGITS[c - '0']);
        }
    }

    private static String label(Activity home) {
        return text(home, R.id.homeArm_txtView_stay);
    }

    private static void waitForRows(AdapterView<?> list, int rows) throws InterruptedException {
        for (int i = 0; i < 500 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }
}
