package com.brivono.interlogix.advisorsync.KeyfobActivities;

import static com.brivono.interlogix.advisorsync.RemoteAppActivities.ArmSteps.code;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.ArmSteps;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteMultipartitionDisarm;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The keyfob screens, reached as the app reaches them from a one-partition home: disarming an
 * armed panel on RemoteHome goes through SecurityKeypad_Keyfob to KeyfobHome. There the arm tile
 * and KeyfobArmScreen arm; an open zone brings KeyfobProtest, whose Cancel cancels and whose
 * Continue arms with the zone bypassed and runs KeyfobArmTimer's exit-delay countdown that Cancel
 * ends (and only that arming) or that returns home armed at its end; an
 * alarm the panel raises opens Alarm, acknowledged through the keypad (AlrmAcknowledged). Auto login
 * on the two-partition panel opens KeyfobHomeMixed, which arms one partition through
 * KeyfobArmScreenMultipartition and KeyfobMultipartitionDisarm, and disarms one through the menu's
 * partition picker.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyfobArmAlarmTest extends PanelTest {

    @Before
    public void setUp() {
        panel.smsCommand(PanelStandIn.USER_PIN + " aa all"); // armed away before the app logs in
    }

    @Test
    public void protestCancelsOrContinuesToExitDelayThatCancelEnds() {
        Activity home = keyfobHome();
        panel.openZone(2);
        Activity protest = protest(home);
        ArmSteps.listsOneOpenZone(protest, "sensorNum", "Back door:");
        AppFlow.click(protest, R.id.btnCancel);
        home = AppFlow.expect(KeyfobHome.class);
        assertEquals("DISARM", panel.armMode(1));

        Activity timer = ArmSteps.continueArmingStay(protest(home), KeyfobArmTimer.class, panel, 2);
        AppFlow.click(timer, R.id.btnCancel);
        home = AppFlow.expect(KeyfobHome.class);
        assertEquals("DISARMED", text(home, R.id.homeArm_txtView_side));
        assertEquals("DISARM", panel.armMode(1));

        ArmSteps.continueArmingStay(protest(home), KeyfobArmTimer.class, panel, 2);
        ArmSteps.exitDelayEnds();
        home = AppFlow.expect(KeyfobHome.class);
        assertEquals("STAY", text(home, R.id.homeArm_txtView_side));
        AppFlow.click(home, R.id.homeArm_btnDisArm);
        ArmSteps.menuItem(1);
        home = code(AppFlow.expect(SecurityKeypad_Keyfob.class), PanelStandIn.USER_PIN, KeyfobHome.class);
        AppFlow.settle();

        panel.closeZone(2);
        AppFlow.click(home, R.id.homeArm_btnDisArm);
        AppFlow.click(AppFlow.expect(KeyfobArmScreen.class), R.id.btnArmNight);
        home = code(AppFlow.expect(SecurityKeypad_Keyfob.class), PanelStandIn.USER_PIN, KeyfobHome.class);
        assertEquals("NIGHT", text(home, R.id.homeArm_txtView_side));
        assertNull("the cancel went on with later replies", AppFlow.follow(2000, KeyfobHome.class));
        assertEquals("NIGHT", panel.armMode(1));
    }

    @Test
    public void raisedAlarmAcknowledgedThroughKeypad() {
        Activity home = keyfobHome();
        panel.raiseAlarm("BURGLARY", 1);
        Activity alarm = AppFlow.expect(Alarm.class);
        assertEquals("Intrusion alarm", text(alarm, R.id.typeOfEmergency));
        home = ArmSteps.acknowledge(alarm, SecurityKeypad_Keyfob.class, PanelStandIn.USER_PIN, AlrmAcknowledged.class, KeyfobHome.class);
        assertTrue(panel.alarms().isEmpty());
        assertEquals("DISARMED", text(home, R.id.homeArm_txtView_side));
    }

    @Test
    public void autoLoginToMixedHomeArmsOnePartition() {
        AppFlow.loginToHome(PanelStandIn.MASTER_PIN); // the keypad stores the code
        new AdvisorPreferences(AppFlow.context()).setAutoKeyfob(true);
        AppFlow.freshProcess();
        AppFlow.launchApp();
        AppFlow.expect(AutoLogin.class);
        Activity home = AppFlow.expect(KeyfobHomeMixed.class);
        assertEquals("MIXED", text(home, R.id.homeArm_txtView_side));
        AppFlow.settle();
        AppFlow.click(home, R.id.homeArm_btnDisArm);
        ArmSteps.menuItem(0);
        AppFlow.click(AppFlow.expect(KeyfobArmScreenMultipartition.class), R.id.btnArmNight);
        ArmSteps.pick(code(AppFlow.expect(SecurityKeypad_Keyfob.class), PanelStandIn.MASTER_PIN, KeyfobMultipartitionDisarm.class), 1);
        home = AppFlow.expect(KeyfobHomeMixed.class);
        assertEquals("AWAY", panel.armMode(1));
        assertEquals("NIGHT", panel.armMode(2));

        AppFlow.settle();
        AppFlow.click(home, R.id.homeArm_btnDisArm);
        ArmSteps.menuItem(1);
        ArmSteps.pick(AppFlow.expect(RemoteMultipartitionDisarm.class), 1);
        AppFlow.expect(RemoteHomeMixed.class);
        assertEquals("AWAY", panel.armMode(1));
        assertEquals("DISARM", panel.armMode(2));
    }

    /** Logs in to the armed panel and disarms on RemoteHome: the keypad leads to KeyfobHome. */
    private Activity keyfobHome() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        assertEquals("AWAY", text(home, R.id.homeArm_txtView_side));
        AppFlow.click(home, R.id.homeArm_btnDisArm);
        home = code(AppFlow.expect(SecurityKeypad_Keyfob.class), PanelStandIn.USER_PIN, KeyfobHome.class);
        assertEquals("DISARM", panel.armMode(1));
        AppFlow.settle();
        return home;
    }

    /** Arm tile, Stay on the arm screen, the code: the protest screen. */
    private static Activity protest(Activity home) {
        AppFlow.click(home, R.id.homeArm_btnDisArm);
        Activity arm = AppFlow.expect(KeyfobArmScreen.class);
        assertEquals(View.VISIBLE, arm.findViewById(R.id.btnArmStay).getVisibility());
        AppFlow.click(arm, R.id.btnArmStay);
        Activity protest = code(AppFlow.expect(SecurityKeypad_Keyfob.class), PanelStandIn.USER_PIN, KeyfobProtest.class);
        AppFlow.settle(); // the user reads the list: the arm reply is no longer fresh when Cancel asks
        return protest;
    }
}
