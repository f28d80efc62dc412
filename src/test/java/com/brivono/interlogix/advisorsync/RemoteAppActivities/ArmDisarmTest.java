package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import static com.brivono.interlogix.advisorsync.RemoteAppActivities.ArmSteps.code;
import static com.brivono.interlogix.advisorsync.RemoteAppActivities.ArmSteps.menuItem;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SecurityKeypad_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * Arm and disarm from a one-partition home (RemoteHome, user 5678) against the stand-in: the arm
 * tile, the arm screen and the keypad arm stay, night and away and the home shows each mode (and
 * its hint); a wrong code leaves the panel armed; an open zone brings the protest screen,
 * whose Cancel cancels and whose Continue arms with the zone bypassed and runs the exit-delay
 * countdown that Cancel ends, or that returns home armed at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class ArmDisarmTest extends PanelTest {

    @Test
    public void openZoneProtestCancelsOrContinuesToExitDelayThatCancelEnds() {
        panel.openZone(1);
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        Activity protest = protest(home, R.id.btnArmAway);
        ArmSteps.listsOneOpenZone(protest, "SersorNum", "1:");
        AppFlow.click(protest, R.id.btnCancel);
        home = AppFlow.expect(RemoteHome.class);
        assertEquals("DISARMED", text(home, R.id.homeArm_txtView_side));
        assertEquals("DISARM", panel.armMode(1));

        Activity timer = ArmSteps.continueArmingStay(protest(home, R.id.btnArmStay), RemoteArmTimer.class, panel, 1);
        assertEquals(View.VISIBLE, timer.findViewById(R.id.btnCancel).getVisibility());
        AppFlow.click(timer, R.id.btnCancel);
        home = AppFlow.expect(RemoteHome.class);
        assertEquals("DISARMED", text(home, R.id.homeArm_txtView_side));
        assertEquals("DISARM", panel.armMode(1));
        assertEquals(16, panel.log().get(0).eventId);

        ArmSteps.continueArmingStay(protest(home, R.id.btnArmStay), RemoteArmTimer.class, panel, 1);
        ArmSteps.exitDelayEnds();
        home = AppFlow.expect(RemoteHome.class);
        assertEquals("STAY", text(home, R.id.homeArm_txtView_side));
    }

    @Test
    public void armStayNightAwayThenDisarmWithWrongAndRightCode() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        assertEquals("Press to arm", text(home, R.id.homeArm_txtView_down));
        Activity arm = AppFlow.clickTo(home, R.id.homeArm_btnDisArm, RemoteArmScreen.class);
        assertEquals(View.VISIBLE, arm.findViewById(R.id.btnArmStay).getVisibility());
        AppFlow.click(arm, R.id.btnArmStay);
        home = code(AppFlow.expect(SecurityKeypad_RemoteApp.class), PanelStandIn.USER_PIN, RemoteHome.class);
        assertEquals("STAY", panel.armMode(1));
        assertEquals("STAY", text(home, R.id.homeArm_txtView_side));
        assertEquals("Press to disarm", text(home, R.id.homeArm_txtView_down));

        AppFlow.click(home, R.id.homeArm_btnDisArm);
        menuItem(0);
        arm = AppFlow.expect(RemoteArmScreen.class);
        AppFlow.click(arm, R.id.btnArmNight);
        home = code(AppFlow.expect(SecurityKeypad_RemoteApp.class), PanelStandIn.USER_PIN, RemoteHome.class);
        assertEquals("NIGHT", panel.armMode(1));
        assertEquals("NIGHT", text(home, R.id.homeArm_txtView_side));

        AppFlow.click(home, R.id.homeArm_btnDisArm);
        menuItem(0);
        home = code(AppFlow.expect(SecurityKeypad_Keyfob.class), PanelStandIn.USER_PIN, KeyfobHome.class);
        assertEquals("AWAY", panel.armMode(1));
        assertEquals("AWAY", text(home, R.id.homeArm_txtView_side));
        assertEquals("Press to disarm", text(home, R.id.homeArm_txtView_down));

        AppFlow.click(home, R.id.homeArm_btnDisArm);
        Activity keypad = AppFlow.expect(SecurityKeypad_Keyfob.class);
        AppFlow.enterPin(keypad, "1111");
        assertEquals("Invalid Pin.", ShadowToast.getTextOfLatestToast());
        assertSame(null, AppFlow.follow(1000, KeyfobHome.class, RemoteHome.class));
        assertEquals("AWAY", panel.armMode(1));
        home = code(keypad, PanelStandIn.USER_PIN, KeyfobHome.class);
        assertEquals("DISARM", panel.armMode(1));
        assertEquals("DISARMED", text(home, R.id.homeArm_txtView_side));
        assertEquals("Press to arm", text(home, R.id.homeArm_txtView_down));
    }

    /** Arm tile, the arm screen's button for the mode, the code: the protest screen. */
    private static Activity protest(Activity home, int modeButton) {
        AppFlow.click(home, R.id.homeArm_btnDisArm);
        Activity arm = AppFlow.expect(RemoteArmScreen.class);
        AppFlow.click(arm, modeButton);
        Activity protest = code(AppFlow.expect(SecurityKeypad_RemoteApp.class), PanelStandIn.USER_PIN, RemoteProtest.class);
        AppFlow.settle(); // the user reads the list: the arm reply is no longer fresh when Cancel asks
        return protest;
    }
}
