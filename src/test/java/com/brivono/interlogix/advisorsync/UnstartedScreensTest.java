/*
 * Drives activities one at a time under Robolectric through the AppFlow helpers (open, click,
 * nextStarted, expect, text). Each test checks the intents a screen starts and their ComingFrom
 * extras, the toasts and dialogs it shows, and the AppGlobals fields it sets. Because AppGlobals
 * is static and shared by every test, setUp resets the preferences, panel client and connection
 * type, and each test sets the partitions and flags it reads. Tests that need a panel start a
 * PanelStandIn. linkToPanel connects a PanelClient to it and logs in with the master PIN; ask then
 * sends one request and polls AppGlobals.pendingResponse for the reply.
 */
package com.brivono.interlogix.advisorsync;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.click;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.drain;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.expect;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.nextStarted;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.open;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Classes.ClearDataActivity;
import com.brivono.interlogix.advisorsync.Configurationsettings.ConfigurationActivity;
import com.brivono.interlogix.advisorsync.DemoApp.Help_Demo;
import com.brivono.interlogix.advisorsync.DemoApp.ModeSelection_Demo;
import com.brivono.interlogix.advisorsync.DemoApp.Remote_Armtimer_Demo;
import com.brivono.interlogix.advisorsync.DemoApp.Remote_Home_Armed_Demo;
import com.brivono.interlogix.advisorsync.DemoApp.Remote_Protest_Demo;
import com.brivono.interlogix.advisorsync.DemoApp.SecurityKeypad_Demo;
import com.brivono.interlogix.advisorsync.EmergencyAlarm.EmergencyAlarmScreen;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.HomeAutomation.VideoStreamActivity;
import com.brivono.interlogix.advisorsync.Helper.StreamView;
import com.brivono.interlogix.advisorsync.KeyfobActivities.DeviceListActivity;
import com.brivono.interlogix.advisorsync.KeyfobActivities.IpAddressscreenActivity;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHomeMixed;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobMultipartitionArm;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobPartitions;
import com.brivono.interlogix.advisorsync.KeyfobActivities.PanelserialnoScreenActivity;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.customdialoguepop;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteAlrmAcknowledged;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteMultipartitionArm;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.push.PanelClient;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;
import com.brivono.interlogix.advisorsync.testing.X509KeyManagers;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The screens no class started in the first commit, each on the job its code carries: where the
 * code implies who starts a screen, from there; otherwise as the host would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

    private Application app;

    @Before
    public void setUp() {
        ExitGuard.install();
        app = RuntimeEnvironment.getApplication();
        // A fresh AdvisorPreferences over the test application replaces whatever an earlier test
        // stored in the static field.
        AppGlobals.prefs = new AdvisorPreferences(app);
        // With no panel client and connection type 0, a screen starts without a link unless the
        // test builds one, as linkToPanel does.
        AppGlobals.panelClient = null;
        AppGlobals.connectionType = 0;
        drain();
    }

    @Test
    public void loginFormChecksItsFieldsAndTheKnownAccounts() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        TextView email = login.findViewById(R.id.email);
        TextView password = login.findViewById(R.id.password);
        // With both fields empty, each gets the field-required error.
        click(login, R.id.sign_in_button);
        assertEquals(app.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(app.getString(R.string.error_field_required), password.getError().toString());
        // These values are expected to fail the form's own format checks, not the account check.
        email.setText("foo");
        password.setText("abc");
        click(login, R.id.sign_in_button);
        assertEquals(app.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(app.getString(R.string.error_invalid_password), password.getError().toString());
        email.setText("foo@example.com");
        password.setText("world");
        click(login, R.id.sign_in_button);
        // The account check for well-formed input completes later on the main looper. The loop
        // sleeps and idles up to 100 times 50 ms, about 5 seconds, until an error appears.
        for (int i = 0; i < 100 && password.getError() == null; i++) {
            idle(50);
        }
        assertEquals(app.getString(R.string.error_incorrect_password), password.getError().toString());
        password.setText("hello");
        click(login, R.id.sign_in_button);
        // The accepted password finishes the activity instead of setting an error, so the wait is
        // on isFinishing, with the same cap.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            idle(50);
        }
        assertTrue(login.isFinishing());
    }

    @Test
    public void demoModeSelectionOpensTheKeypadForTheModeAndUnwinds() {
        ModeSelection_Demo modes = open(ModeSelection_Demo.class, null);
        // Each mode checkbox starts SecurityKeypad_Demo at once, with a ComingFrom that names the
        // chosen mode.
        click(modes, R.id.chkSms);
        assertEquals("ModeSelection.class_Sms", nextStarted(SecurityKeypad_Demo.class).getStringExtra("ComingFrom"));
        click(modes, R.id.chkKeyfob);
        Intent keypad = nextStarted(SecurityKeypad_Demo.class);
        assertEquals("ModeSelection.class_Keyfob", keypad.getStringExtra("ComingFrom"));
        // When the keypad returns result code 111, the mode screen finishes and passes 111 on as
        // its own result, which unwinds the chain of screens.
        shadowOf(modes).receiveResult(keypad, 111, null);
        assertTrue(modes.isFinishing());
        assertEquals(111, shadowOf(modes).getResultCode());
    }

    @Test
    public void goOnTheModeSelectionConnectsWithTheChosenModes() {
        // These stored settings make the splash show the mode selection with btnGo, as the next
        // asserts confirm, instead of moving on by itself.
        AppGlobals.prefs.setFirstRun(false);
        AppGlobals.prefs.setEula(false);
        AppGlobals.prefs.setMode(1);
        AppGlobals.prefs.setMac("");
        AppGlobals.bluetoothMac = "";
        SplashScreen_Keyfob splash = open(SplashScreen_Keyfob.class, null);
        assertNotNull(splash.findViewById(R.id.btnGo));
        // With no mode checked, Go only shows a toast and the selection stays.
        click(splash, R.id.btnGo);
        assertEquals("Please select options...", ShadowToast.getTextOfLatestToast());
        assertNotNull(splash.findViewById(R.id.btnGo));

        // Network only: keyfob and SMS are turned off, the connecting screen shows.
        ((CheckBox) splash.findViewById(R.id.chkRemote)).setChecked(true);
        click(splash, R.id.btnGo);
        assertFalse(AppGlobals.keyfobEnabled);
        assertFalse(AppGlobals.smsEnabled);
        assertNotNull(splash.findViewById(R.id.Displaytext));
        assertNull(splash.findViewById(R.id.btnGo));
        // assertNotStarted consumes every pending started intent, not only the one it looks for.
        assertNotStarted(DeviceListActivity.class);

        // Keyfob with no panel MAC stored: the paired-device list opens to pick the panel.
        splash = open(SplashScreen_Keyfob.class, null);
        // The previous Go cleared keyfobEnabled, so it is set again here as well as ticking the
        // checkbox.
        AppGlobals.keyfobEnabled = true;
        ((CheckBox) splash.findViewById(R.id.chkKeyfob)).setChecked(true);
        click(splash, R.id.btnGo);
        // The empty MAC stored above leads to the not-configured toast and then the paired-device
        // list.
        assertEquals(app.getString(R.string.bt_not_configured), ShadowToast.getTextOfLatestToast());
        nextStarted(DeviceListActivity.class);
    }

    @Test
    public void keyfobShieldShowsEachPartitionsArmState() throws Exception {
        setPartitions("ARMSTAY", "DISARM");
        // The activity is built but never created, and the click handler is called directly with a
        // null View.
        Robolectric.buildActivity(KeyfobHome.class).get().btnShield_Click(null);
        KeyfobPartitions partitions = expect(KeyfobPartitions.class);
        ListView list = partitions.findViewById(R.id.eventList);
        // The partition list fills later; the loop polls up to 100 times 20 ms until it has two
        // rows.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            idle(20);
        }
        assertEquals(2, list.getAdapter().getCount());
        // Each row's map holds the translated state under "partition": ARMSTAY gives armed_stay
        // and DISARM gives armed_disarmed.
        assertEquals(app.getString(R.string.armed_stay), ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("partition"));
        assertEquals(app.getString(R.string.armed_disarmed), ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("partition"));
        click(partitions, R.id.btnCancel);
        nextStarted(KeyfobHomeMixed.class);
    }

    @Test
    public void multipartitionArmScreensArmTheFirstPartitionOnThePanel() throws Exception {
        // linkToPanel returns a panel that is already connected and logged in; finally stops it
        // whatever the asserts do.
        PanelStandIn panel = linkToPanel();
        try {
            // Remote: stay on the first partition; the boxes of a disarmed row act as one choice.
            setPartitions("DISARM", "DISARM");
            RemoteMultipartitionArm remote = open(RemoteMultipartitionArm.class, null);
            TableLayout table = remote.findViewById(R.id.partitons_arm_tbl_data);
            assertEquals(2, table.getChildCount());
            // The table has one row for each partition in order, so row 0 is partition 1.
            CheckBox stay = table.getChildAt(0).findViewById(R.id.armScreen_mp_chkBox_armStay);
            CheckBox away = table.getChildAt(0).findViewById(R.id.armScreen_mp_chkBox_armAway);
            away.setChecked(true);
            stay.setChecked(true);
            assertFalse(away.isChecked());
            click(remote, R.id.btnContinue);
            nextStarted(RemoteHomeMixed.class);
            assertEquals("ARMSTAY", AppGlobals.partitions[0].armedMode);
            // A new login request is answered from the panel's state, so a STAY mode in its reply
            // shows that the command reached the panel and did not only change AppGlobals.
            assertTrue(ask(() -> PanelXmlClient.getInstance().requestLogin(PanelStandIn.MASTER_PIN, "61"))
                    .contains("mode=\"STAY\""));

            // Keyfob: night on the first partition (forced arm).
            setPartitions("DISARM", "DISARM");
            // The partitions are reset to disarmed, so the keyfob screen starts from the same
            // state as the remote one.
            KeyfobMultipartitionArm keyfob = open(KeyfobMultipartitionArm.class, null);
            table = keyfob.findViewById(R.id.partitons_arm_tbl_data);
            ((CheckBox) table.getChildAt(0).findViewById(R.id.armScreen_mp_chkBox_armNight)).setChecked(true);
            click(keyfob, R.id.btnContinue);
            nextStarted(KeyfobHomeMixed.class);
            // The two screens record the result in different fields: armedMode for the remote
            // screen and armState for the keyfob screen.
            assertEquals("ARMNIGHT", AppGlobals.partitions[0].armState);
            assertTrue(ask(() -> PanelXmlClient.getInstance().requestLogin(PanelStandIn.MASTER_PIN, "62"))
                    .contains("mode=\"NIGHT\""));
        } finally {
            panel.stop();
        }
    }

    @Test
    public void emergencyAlarmScreenShowsAndAcknowledgesAnAlarm() throws Exception {
        PanelStandIn panel = linkToPanel();
        try {
            setPartitions("ARMAWAY", "ARMAWAY");
            // The list is cleared so that the alarm raised next sits at index 0, which the
            // following assert and alarmIndex depend on.
            Globals.alarmList.clear();
            panel.raiseAlarm("FIRE", 1);
            // The panel's alarm event opens the alarm screen; here the clone is opened instead.
            nextStarted(com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteAlarm.class);
            assertEquals(Globals.alarmFire, Globals.alarmList.get(0));
            Globals.alarmIndex = 0;
            // The same intent is used for both runs below, so the only difference between them is
            // the auto-keyfob setting.
            Intent fire = new Intent(app, EmergencyAlarmScreen.class).putExtra("ComingFrom", Globals.alarmFire);

            // Without auto keyfob the keypad takes the user code.
            AppGlobals.prefs.setAutoKeyfob(false);
            EmergencyAlarmScreen screen = open(EmergencyAlarmScreen.class, fire);
            assertEquals(app.getString(R.string.fire), text(screen, R.id.typeOfEmergency));
            assertEquals(app.getString(R.string.partitions) + ": 1", text(screen, R.id.txtView_partition));
            click(screen, R.id.alarm_logo);
            // Tapping the logo finishes the alarm screen and passes its ComingFrom, the fire
            // alarm, on to the next screen.
            assertTrue(screen.isFinishing());
            assertEquals(Globals.alarmFire, nextStarted(SecurityKeypad_RemoteApp.class).getStringExtra("ComingFrom"));

            // With auto keyfob the alarm is acknowledged on the panel at once.
            AppGlobals.prefs.setAutoKeyfob(true);
            screen = open(EmergencyAlarmScreen.class, fire);
            click(screen, R.id.alarm_logo);
            assertEquals(Globals.alarmFire, nextStarted(RemoteAlrmAcknowledged.class).getStringExtra("ComingFrom"));
        } finally {
            panel.stop();
        }
    }

    @Test
    public void serialAndAddressScreensTakeTheirInputAndMoveOn() {
        // The asserts below fix what Done records for this address: serial "1234" and status 1.
        // The screen then finishes and returns to the splash.
        IpAddressscreenActivity address = open(IpAddressscreenActivity.class, null);
        ((TextView) address.findViewById(R.id.registration)).setText("127.0.0.1");
        click(address, R.id.done);
        assertEquals("1234", AppGlobals.serialNumber);
        assertEquals(1, AppGlobals.serialStatus);
        assertTrue(address.isFinishing());
        nextStarted(SplashScreen_Keyfob.class);

        PanelserialnoScreenActivity serial = open(PanelserialnoScreenActivity.class, null);
        int[] parts = {R.id.serialno1Edittext, R.id.serialno2Edittext, R.id.serialno3Edittext,
                R.id.serialno4Edittext, R.id.serialno5Edittext};
        // Five serial fields of four digits each, plus an eight-digit passcode.
        for (int id : parts) {
            ((TextView) serial.findViewById(id)).setText("1234");
        }
        ((TextView) serial.findViewById(R.id.passcodeEdittext)).setText("87654321");
        click(serial, R.id.continue_btnserialscreen);
        // Continue copies Globals.serialNumber into AppGlobals.registrationSerial and opens
        // customdialoguepop with its message carried in ComingFrom.
        assertEquals(Globals.serialNumber, AppGlobals.registrationSerial);
        assertEquals("Connecting To AdvisorSync Server...", nextStarted(customdialoguepop.class).getStringExtra("ComingFrom"));
    }

    @Test
    public void configurationCloseLogsOutOnlyWhenTheRequestGoesOut() {
        // setUp left no panel client, so the logout request cannot be sent; close must then not
        // return to the splash.
        ConfigurationActivity configuration = open(ConfigurationActivity.class, null);
        click(configuration, R.id.btnclose);
        assertNotStarted(SplashScreen_Keyfob.class);
    }

    @Test
    public void videoStreamShowsTheStreamAndQuits() {
        VideoStreamActivity video = open(VideoStreamActivity.class,
                new Intent(app, VideoStreamActivity.class).putExtra("ComingFrom", "http://127.0.0.1:9/video.mjpg"));
        // The first child of the content frame is the view the activity set as its content, which
        // must be a StreamView.
        View content = ((android.view.ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof StreamView);
        // A menu item with id 1 is handled, returning true, and finishes the activity.
        assertTrue(video.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1)));
        assertTrue(video.isFinishing());
    }

    @Test
    public void manageSpaceScreenClearsTheAppDataAndCloses() throws Exception {
        String screen = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).manageSpaceActivityName;
        // The manifest's manageSpaceActivity must name ClearDataActivity, since that is the screen
        // the system opens.
        assertEquals(ClearDataActivity.class.getName(), screen);
        PanelStandIn panel = new PanelStandIn().start(8181);
        try {
            AppFlow.registered();
            // the system's "clear data" of the app opens its manage-space screen
            assertTrue(AppFlow.launch(new Intent().setClassName(app, screen)).isFinishing());
            AppFlow.assertDataCleared();
        } finally {
            panel.stop();
            // closeApp also runs in finally, so a failed assert does not leave the app open for
            // later tests.
            AppFlow.closeApp();
        }
    }

    @Test
    public void demoHelpUninstallResetsTheFirstRunAndExits() {
        Help_Demo help = open(Help_Demo.class, null);
        click(help, R.id.btnUninstall);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        try {
            // The positive button confirms the uninstall. The app must exit during the click or
            // the idle that follows, so reaching fail means no exit happened.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app should exit");
        } catch (ExitGuard.AppExit expected) {
        }
        // New AdvisorPreferences instances read the stored values again, so the reset is checked
        // in storage and not only in AppGlobals.prefs.
        assertTrue(new AdvisorPreferences(app).isFirstRun());
        assertTrue(new AdvisorPreferences(app).isEula());
        assertTrue(nextStarted(SplashScreen_Keyfob.class).getBooleanExtra("EXIT", false));
    }

    @Test
    public void demoProtestListsTheSensorsAndTheTimerArms() throws Exception {
        Remote_Protest_Demo protest = open(Remote_Protest_Demo.class,
                new Intent(app, Remote_Protest_Demo.class).putExtra("ComingFrom", "Remote_ArmScreen.class_NIGHT"));
        TableLayout rows = protest.findViewById(R.id.armProtest_tbl_data);
        assertEquals(4, rows.getChildCount());
        click(protest, R.id.btnContinue);
        Remote_Armtimer_Demo timer = expect(Remote_Armtimer_Demo.class);
        assertEquals(app.getString(R.string.arm_night_in_progress), text(timer, R.id.textStatusone));
        assertEquals("Remote_ArmScreen.class_NIGHT", nextStarted(Remote_Home_Armed_Demo.class).getStringExtra("ComingFrom"));
    }

    // ---- helpers ----

    /** The stand-in panel, with a cloud link to it logged in under the master PIN. */
    private PanelStandIn linkToPanel() throws Exception {
        X509KeyManagers.install();
        // Port 0 lets the panel take any free port, which is read back with port() and stored in
        // AppGlobals.localPort.
        PanelStandIn panel = new PanelStandIn().start(0);
        AppGlobals.prefs.setPingIp(PanelStandIn.HOST);
        AppGlobals.localPort = String.valueOf(panel.port());
        // Ping IP, local port and connection type 4 are all set before the PanelClient is built,
        // and connect must succeed before any request is sent.
        AppGlobals.connectionType = 4;
        AppGlobals.panelClient = new PanelClient(app, new Handler(Looper.getMainLooper()), PanelXmlClient.eventHandler);
        assertTrue(AppGlobals.panelClient.connect());
        // status="0" in the login reply is taken as a successful login.
        assertTrue(ask(() -> PanelXmlClient.getInstance().requestLogin(PanelStandIn.MASTER_PIN, "60")).contains("status=\"0\""));
        return panel;
    }

    /** Sends one request and returns the panel's reply. */
    private static String ask(Runnable request) throws InterruptedException {
        // The field is cleared first, so a reply left over from an earlier request is not read as
        // this one's.
        AppGlobals.pendingResponse = "";
        request.run();
        // The loop polls up to 100 times 50 ms; on timeout the method returns "", which makes the
        // callers' contains checks fail.
        for (int i = 0; i < 100 && AppGlobals.pendingResponse.length() == 0; i++) {
            idle(50);
        }
        String reply = AppGlobals.pendingResponse;
        // Both response fields are cleared afterwards, so the next ask starts empty.
        AppGlobals.pendingResponse = "";
        AppGlobals.panelResponse = "";
        return reply;
    }

    private static void setPartitions(String... modes) {
        AppGlobals.partitionCount = modes.length;
        AppGlobals.partitions = new AppGlobals.PartitionRecord[modes.length];
        for (int i = 0; i < modes.length; i++) {
            AppGlobals.PartitionRecord p = new AppGlobals.PartitionRecord();
            // Each id and number field gets the 1-based index as a string, so index 0 becomes "1".
            p.id = p.number = p.partitionNumber = p.name = String.valueOf(i + 1);
            p.armState = p.armStatus = p.armedMode = modes[i];
            AppGlobals.partitions[i] = p;
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // The real sleep lets the network threads make progress, and idle then runs what they
        // posted to the main looper.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNotStarted(Class<? extends Activity> c) {
        shadowOf(Looper.getMainLooper()).idle();
        // The no-argument nextStarted gives null once no intents are left, so every pending start
        // is checked against c.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            assertFalse(c.getSimpleName() + " started", c.getName().equals(intent.getComponent().getClassName()));
        }
    }
}
