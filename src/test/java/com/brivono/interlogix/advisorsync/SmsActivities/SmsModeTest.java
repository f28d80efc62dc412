package com.brivono.interlogix.advisorsync.SmsActivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SMS mode: the panel's reply reaches ReceiveSms and shows SmsHome; the arm button opens the SMS
 * keypad, which texts the command with the PIN to the panel's number; the panel's reply to it
 * changes the panel's state and the state SmsHome shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsModeTest {

    private static final String PANEL_NUMBER = "+15550100";

    @Test
    public void replyShowsStateAndArmButtonTextsCommandWithPin() {
        ExitGuard.install();
        Application app = RuntimeEnvironment.getApplication();
        PanelStandIn panel = new PanelStandIn();
        SmsPanelResponder responder = new SmsPanelResponder(panel, PANEL_NUMBER);
        AppGlobals.panelPhoneNumber = PANEL_NUMBER; // as the panel client stores the panel's Msisdn

        // Waiting for the panel: its "DISARMED" text shows SmsHome in the disarmed state.
        Robolectric.buildActivity(SmsHomeDummy.class).setup();
        responder.deliver(app, "DISARMED");
        SmsHome home = showSmsHome(app, "DISARM");
        assertEquals(app.getString(R.string.disarm), stateText(home));

        // Arm button -> keypad -> PIN -> the arm command goes to the panel's number.
        home.findViewById(R.id.homeArm_btnDisArm).performClick();
        Intent keypad = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityKeypad_Sms.class.getName(), keypad.getComponent().getClassName());
        SecurityKeypad_Sms keys = Robolectric.buildActivity(SecurityKeypad_Sms.class, keypad).setup().get();
        for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            keys.findViewById(id).performClick();
        }
        keys.findViewById(R.id.btnContinue).performClick();
        assertEquals(PanelStandIn.MASTER_PIN + " aa all ", SmsPanelResponder.lastCommand(PANEL_NUMBER));
        Intent waiting = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsHomeDummy.class.getName(), waiting.getComponent().getClassName());
        Robolectric.buildActivity(SmsHomeDummy.class, waiting).setup();

        // The panel answers from its state; the reply updates what SmsHome shows.
        responder.respond(app);
        assertEquals("AWAY", panel.armMode(1));
        assertEquals(app.getString(R.string.away), stateText(showSmsHome(app, "ARMAWAY")));
    }

    private static SmsHome showSmsHome(Application app, String comingFrom) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsHome.class.getName(), started.getComponent().getClassName());
        assertEquals(comingFrom, started.getStringExtra("ComingFrom"));
        return Robolectric.buildActivity(SmsHome.class, started).setup().get();
    }

    private static String stateText(SmsHome home) {
        return ((TextView) home.findViewById(R.id.homeArm_txtView_stay)).getText().toString();
    }
}
