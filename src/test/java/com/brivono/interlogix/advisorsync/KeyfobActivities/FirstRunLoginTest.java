package com.brivono.interlogix.advisorsync.KeyfobActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;
import com.brivono.interlogix.advisorsync.testing.X509KeyManagers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First run and login (issue 9): agreement, registration, connect, PIN and auto login. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunLoginTest {

    private PanelStandIn panel;

    @Before
    public void setUp() throws Exception {
        panel = new PanelStandIn().start(8181);
        ExitGuard.install();
        X509KeyManagers.install();
        AppFlow.freshProcess();
        AppFlow.phoneOnWifi();
        AppFlow.pointAtStandIn();
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    private static void answer(int button, boolean leaves) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave the app?", shadowOf(ask).getMessage().toString());
        int before = ExitGuard.exits();
        ask.getButton(button).performClick();
        try {
            AppFlow.idle(0);
        } catch (ExitGuard.AppExit exit) {
            // the app ends
        }
        assertEquals(leaves ? before + 1 : before, ExitGuard.exits());
    }

    @Test
    public void agreementShowsLicenceAcceptOnlyAtItsEndAndDeclineOrCancelAskThenLeave() {
        AppFlow.launchApp();
        Activity agreement = AppFlow.expect(AgreementActivity.class);
        WebView page = agreement.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Licence agreement"));
        assertFalse(agreement.findViewById(R.id.btnAccept).isShown());
        AppFlow.click(agreement, R.id.btnDecline);
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        AppFlow.click(agreement, R.id.btnDecline);
        answer(DialogInterface.BUTTON_POSITIVE, true);

        AppFlow.freshProcess();
        AppFlow.launchApp();
        agreement = AppFlow.expect(AgreementActivity.class); // nothing passed it
        assertFalse(agreement.findViewById(R.id.btnAccept).isShown());
        AppFlow.acceptAgreement(agreement); // scrolls to the end, Accept, Continue: the serial form
        assertFalse(new AdvisorPreferences(AppFlow.context()).isEula());

        AppFlow.freshProcess();
        AppFlow.launchApp();
        assertTrue(AppFlow.follow(1000, AgreementActivity.class) == null);
    }

    @Test
    public void startupScreenCancelAsksThenLeaves() {
        AppFlow.launchApp();
        Activity agreement = AppFlow.expect(AgreementActivity.class);
        agreement.findViewById(R.id.webview).setMinimumHeight(3000);
        AppFlow.layout(agreement);
        ((android.widget.ScrollView) agreement.findViewById(R.id.scrollView)).scrollTo(0, 3000);
        AppFlow.layout(agreement);
        AppFlow.click(agreement, R.id.btnAccept);
        Activity startup = AppFlow.expect(StartupScreenActivity.class);
        AppFlow.click(startup, R.id.btn_cancel);
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        AppFlow.click(startup, R.id.btn_cancel);
        answer(DialogInterface.BUTTON_POSITIVE, true);
    }

    @Test
    public void registrationWithKnownSerialAndPasscodeStoresTheSite() {
        AppFlow.launchApp();
        Activity splash = AppFlow.acceptAgreement(AppFlow.expect(AgreementActivity.class));
        Activity popup = AppFlow.register(splash, PanelStandIn.SERIAL, PanelStandIn.INSTALLER_PASSCODE);
        assertEquals("RegistrationSuccessful", popup.getIntent().getStringExtra("ComingFrom"));
        assertTrue(((TextView) popup.findViewById(R.id.dialog_text)).getText().toString().contains("Successfully"));
        assertEquals(1, AdvisorDatabase.getInstance(AppFlow.context()).getSiteDetailsTable()
                .findBySerialNo(PanelStandIn.SERIAL).size());
        assertTrue(panel.isRegistered(AppGlobals.deviceId));
    }

    @Test
    public void registrationRefusesUnknownSerialShortAndWrongPasscode() {
        AppFlow.launchApp();
        Activity splash = AppFlow.acceptAgreement(AppFlow.expect(AgreementActivity.class));
        AppFlow.checkSerial(splash, "10230045670089009999");
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_text)).getText().toString().startsWith("Advisor Panel Serial Number Not Able To Identify")));
        assertFalse(splash.findViewById(R.id.continue_btnserialscreen).isEnabled());

        AppFlow.checkSerial(splash, PanelStandIn.SERIAL);
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> splash.findViewById(R.id.continue_btnserialscreen).isEnabled()));
        AppFlow.type(splash, R.id.passcodeEdittext, "1234567");
        AppFlow.click(splash, R.id.continue_btnserialscreen);
        assertEquals("Please enter valid details.", ShadowToast.getTextOfLatestToast());
        Activity popup = AppFlow.sendPasscode(splash, "12345678");
        assertEquals("Invalid passcode please re-enter", ((TextView) popup.findViewById(R.id.dialog_text)).getText().toString());
        assertTrue(new AdvisorPreferences(AppFlow.context()).isFirstRun());
    }

    @Test
    public void pinLoginOpensTheHomeForThePartitions() {
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        assertEquals("RemoteHomeMixed", home.getClass().getSimpleName());
    }

    @Test
    public void keypadRefusesEmptyZeroesAndWrongPin() {
        AppFlow.registered().setKeyfob(false);
        AppFlow.launchApp();
        Activity keypad = AppFlow.expect(SecurityKeypad_RemoteApp.class);
        AppFlow.enterPin(keypad, "");
        assertEquals(keypad.getString(R.string.toast_enter_panel_access_code), ShadowToast.getTextOfLatestToast());
        AppFlow.enterPin(keypad, "0000");
        assertEquals(keypad.getString(R.string.toast_wrong_password), ShadowToast.getTextOfLatestToast());
        AppFlow.click(keypad, R.id.btnClear);
        AppFlow.enterPin(keypad, "9999");
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> "Invalid Pin.".equals(ShadowToast.getTextOfLatestToast())));
        AppFlow.enterPin(keypad, PanelStandIn.USER_PIN);
        Activity home = AppFlow.expect(RemoteHome.class, RemoteHomeMixed.class);
        assertEquals("RemoteHome", home.getClass().getSimpleName());
        assertEquals(home.getString(R.string.disarm), ((TextView) home.findViewById(R.id.homeArm_txtView_side)).getText().toString());
    }

    @Test
    public void autoLoginUsesTheStoredCode() {
        AppFlow.loginToHome(PanelStandIn.USER_PIN);
        new AdvisorPreferences(AppFlow.context()).setAutoKeyfob(true);
        AppFlow.freshProcess();
        AppFlow.launchApp();
        AppFlow.expect(AutoLogin.class);
        Activity home = AppFlow.expect(RemoteHome.class, RemoteHomeMixed.class, KeyfobHome.class, KeyfobHomeMixed.class);
        System.out.println("AUTO " + home + " passed " + AppFlow.passed);
    }
}
