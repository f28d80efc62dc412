/*
 * Covers the app from first launch to the home screen: the licence agreement, registration by
 * serial and installer passcode, the choice of link to the panel, the PIN keypad, and auto login.
 * Each test starts from AppFlow's phone setup. freshProcess and launchApp model a restart while
 * the stored preferences and database remain, so one test can check what a later launch does with
 * what an earlier one stored. Leaving the app goes through ExitGuard, which turns System.exit into
 * an AppExit exception and counts exits, and answer uses that count to tell whether a button
 * really ended the app.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.NetworkCapabilities;
import android.widget.ListView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitPopup;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.bluetooth.BluetoothConnector;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** First run and login: agreement, registration, connect, PIN and auto login. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunLoginTest extends PanelTest {

    @Before
    public void setUp() {
        // Runs before each test so every launch starts from the same phone state.
        AppFlow.setUpPhone();
    }

    /**
     * Lets a link be closed inside a test without a checked IOException, turning a failure into an
     * AssertionError.
     */
    private static void close(Closeable link) {
        try {
            link.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Checks the leave question, presses the given button, and then checks whether the app ended:
     * the exit count must rise by exactly one when leaves is true and stay the same otherwise.
     */
    private static void answer(int button, boolean leaves) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave the app?", shadowOf(ask).getMessage().toString());
        int before = ExitGuard.exits();
        ask.getButton(button).performClick();
        try {
            // idle runs the work the button queued, and when that work exits, AppExit is raised
            // here and swallowed so the count can be compared.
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
        // The agreement text is loaded into the WebView as data, not from a URL.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Licence agreement"));
        // Accept stays hidden until the page has been scrolled to its end.
        assertFalse(agreement.findViewById(R.id.btnAccept).isShown());
        AppFlow.click(agreement, R.id.btnDecline);
        // Answering No keeps the app open, while the second Decline followed by Yes ends it.
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        AppFlow.click(agreement, R.id.btnDecline);
        answer(DialogInterface.BUTTON_POSITIVE, true);

        AppFlow.freshProcess();
        AppFlow.launchApp();
        // The earlier run ended without accepting, so the restarted app shows the agreement again.
        agreement = AppFlow.expect(AgreementActivity.class); // nothing passed it
        assertFalse(agreement.findViewById(R.id.btnAccept).isShown());
        AppFlow.scrollToEnd(agreement);
        AppFlow.click(agreement, R.id.btnAccept);
        Activity startup = AppFlow.expect(StartupScreenActivity.class);
        // Cancel on the startup screen asks the same leave question as Decline.
        AppFlow.click(startup, R.id.btn_cancel);
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        AppFlow.click(startup, R.id.btn_cancel);
        answer(DialogInterface.BUTTON_POSITIVE, true);

        AppFlow.freshProcess(); // accepted: the next launch shows the serial form
        Activity splash = AppFlow.launchApp();
        // No agreement appears within 1000 ms, because the stored acceptance skips it and the
        // splash shows the serial form instead.
        assertTrue(AppFlow.follow(1000, AgreementActivity.class) == null);
        assertTrue(splash.findViewById(R.id.serialno1Edittext).isShown());
    }

    @Test
    public void registrationWithKnownSerialAndPasscodeStoresTheSite() {
        AppFlow.launchApp();
        Activity splash = AppFlow.acceptAgreement(AppFlow.expect(AgreementActivity.class));
        // register fills in the serial and passcode and returns the result popup, whose ComingFrom
        // extra tells which outcome it shows.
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
        // Seven digits draw the invalid-details toast at once, without waiting, while eight digits
        // bring the panel's invalid-passcode popup.
        AppFlow.type(splash, R.id.passcodeEdittext, "1234567");
        AppFlow.click(splash, R.id.continue_btnserialscreen);
        assertEquals("Please enter valid details.", ShadowToast.getTextOfLatestToast());
        Activity popup = AppFlow.sendPasscode(splash, "12345678");
        assertEquals("Invalid passcode please re-enter", ((TextView) popup.findViewById(R.id.dialog_text)).getText().toString());
        // A refused passcode leaves the app still in first-run state.
        assertTrue(new AdvisorPreferences(AppFlow.context()).isFirstRun());

        int exits = ExitGuard.exits();
        AppFlow.click(popup, R.id.btn_finish_dialog); // OK leaves the form for another try, the app runs on
        assertEquals(exits, ExitGuard.exits());
        assertTrue(popup.isFinishing()); // then the right passcode: only its answer decides the popup
        // Pausing and resuming puts the splash back in the resumed state, so the next passcode is
        // sent from it.
        AppFlow.controller(splash).pause().resume();
        popup = AppFlow.sendPasscode(splash, PanelStandIn.INSTALLER_PASSCODE);
        assertEquals("RegistrationSuccessful", popup.getIntent().getStringExtra("ComingFrom"));
    }

    @Test
    public void pinLoginOpensTheHomeForThePartitions() {
        // The master PIN gives two partitions, so the mixed home opens.
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        assertEquals("RemoteHomeMixed", home.getClass().getSimpleName());
    }

    @Test
    public void keypadRefusesEmptyZeroesAndWrongPin() {
        // Turning keyfob mode off makes the launch go to the PIN keypad.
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
        assertEquals("a refused PIN is not kept for the next login", "", new AdvisorPreferences(AppFlow.context()).getPin());
        // The keypad's settings menu item is refused with a toast.
        shadowOf(keypad).clickMenuItem(R.id.settings);
        assertEquals("Not allowed to set the configuration of application in AccessCode screen.", ShadowToast.getTextOfLatestToast());
        AppFlow.enterPin(keypad, PanelStandIn.USER_PIN);
        // expect accepts either home, but the user PIN's single partition must give RemoteHome,
        // which offers disarm.
        Activity home = AppFlow.expect(RemoteHome.class, RemoteHomeMixed.class);
        assertEquals("RemoteHome", home.getClass().getSimpleName());
        assertEquals(home.getString(R.string.disarm), ((TextView) home.findViewById(R.id.homeArm_txtView_side)).getText().toString());
    }

    /**
     * Reads the splash's status from Displaytext when that is shown, and otherwise from the
     * Connecting text.
     */
    private static String shown(Activity splash) {
        TextView status = splash.findViewById(R.id.Displaytext);
        return status.isShown() ? status.getText().toString() : ((TextView) splash.findViewById(R.id.Connectingtext)).getText().toString();
    }

    @Test
    public void connectUsesTheLocalLinkElseTheCloudElseSaysWhy() {
        AdvisorPreferences prefs = AppFlow.registered();
        prefs.setKeyfob(false);
        AppFlow.launchApp();
        AppFlow.expect(SecurityKeypad_RemoteApp.class);
        // With the default stored local address, the app connects through sslSocket and leaves
        // panelClient unset.
        assertTrue(AppGlobals.sslSocket.isConnected() && AppGlobals.panelClient == null);

        AppFlow.freshProcess();
        // freshProcess keeps the preferences, so the unanswered address makes the app fall back to
        // panelClient.
        prefs.setLocalIp("127.0.0.254"); // away from home: the panel's own address does not answer
        AppFlow.launchApp();
        AppFlow.expect(SecurityKeypad_RemoteApp.class);
        assertTrue(AppGlobals.panelClient.isConnected() && AppGlobals.sslSocket == null);
        assertEquals(4, AppGlobals.connectionType);

        AppFlow.freshProcess();
        AppFlow.phoneOn(NetworkCapabilities.TRANSPORT_CELLULAR);
        AppFlow.launchApp();
        AppFlow.expect(SecurityKeypad_RemoteApp.class);
        assertEquals(5, AppGlobals.connectionType);

        AppFlow.freshProcess();
        AppFlow.phoneOnWifi();
        panel.stop();
        Activity splash = AppFlow.launchApp();
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> shown(splash).equals(splash.getString(R.string.network_wrong))));

        AppFlow.freshProcess();
        // phoneOn with no transport gives the phone no network, and the splash shows
        // unable_toreach.
        AppFlow.phoneOn();
        Activity offline = AppFlow.launchApp();
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> shown(offline).equals(offline.getString(R.string.unable_toreach))));
    }

    @Test
    public void bluetoothComesFirstWhenOnWithAPairedPanel() throws Exception {
        AdvisorPreferences prefs = AppFlow.registered(); // keyfob (Bluetooth) mode on, as it starts
        AppFlow.phoneOn(); // no network: only Bluetooth can reach the panel
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:0F:7C:12:34:56");
        shadowOf(device).setName("Advisor");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        new Thread(() -> panel.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder())).start();

        Activity splash = AppFlow.launchApp();
        // No MAC is stored yet, so the app asks which paired device to use, and picking row 0
        // stores its MAC.
        Activity list = AppFlow.expect(DeviceListActivity.class); // no panel stored yet: pair one
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        assertEquals("00:0F:7C:12:34:56", prefs.getMac());
        // Resuming the splash makes it connect to the stored device.
        AppFlow.controller(splash).pause().resume(); // back on the splash
        TextView connecting = splash.findViewById(R.id.Connectingtext);
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> connecting.getText().toString().equals(splash.getString(R.string.bt_connecting))));
        AppFlow.enterPin(AppFlow.expect(SecurityKeypad_RemoteApp.class), PanelStandIn.USER_PIN);
        Activity home = AppFlow.expect(RemoteHome.class);
        BluetoothConnector link = AppGlobals.bluetoothConnector;
        // After login the Bluetooth link reports state 3, and neither network link is open.
        assertTrue(link.getState() == 3 && AppGlobals.sslSocket == null && AppGlobals.panelClient == null);

        AppGlobals.startedActivityCount = 1; // leaving the app logs out: the link stops
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(home);
        // With startedActivityCount at 1, stopping the home counts as leaving the app, and the
        // link's state falls to 1.
        assertEquals(1, link.getState());
    }

    @Test
    public void autoLoginUsesTheStoredCodeAndAFailureOpensExitPopup() {
        // Logging in through the keypad stores the PIN that auto login later sends.
        AppFlow.loginToHome(PanelStandIn.USER_PIN); // the keypad stores the code
        AdvisorPreferences prefs = new AdvisorPreferences(AppFlow.context());
        prefs.setAutoKeyfob(true);
        AppFlow.freshProcess();
        AppFlow.launchApp();
        AppFlow.expect(AutoLogin.class);
        AppFlow.expect(KeyfobHome.class, KeyfobHomeMixed.class);
        // settle lets any queued start run, and afterwards no further activity has started and no
        // keypad screen was passed.
        AppFlow.settle(); // AutoLogin alone: no PIN keypad as well
        assertTrue(AppFlow.nextStarted() == null && !AppFlow.passed.toString().contains("SecurityKeypad"));

        AppFlow.freshProcess();
        AppFlow.launchApp();
        AppFlow.expect(AutoLogin.class);
        // Waiting until receivedResponse shows the login exchange has begun sets the moment for
        // the close below.
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> AppGlobals.receivedResponse.contains("CPX.mobile.login")));
        close(AppGlobals.sslSocket); // the link is lost before the code goes out
        Activity popup = AppFlow.expect(ExitPopup.class);
        assertEquals(popup.getString(R.string.auto_mode_failed), ((TextView) popup.findViewById(R.id.dialog_text)).getText().toString());
        // The failure also turns the stored auto-login setting off.
        assertFalse(prefs.isAutoKeyfob());
    }
}
