package com.brivono.interlogix.advisorsync.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.AgreementActivity;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.KeyfobActivities.StartupScreenActivity;
import com.brivono.interlogix.advisorsync.Menu.customdialoguepop;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.push.PanelClient;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: drives the app's own screens from the launcher SplashScreen_Keyfob against a
 * running PanelStandIn (port 8181 on PanelStandIn.HOST): the agreement, the registration on the
 * serial-number screen, the connect and the PIN login, as a user would.
 */
public final class AppFlow {

    /** Long enough for the app's 300 ms pollers and the stand-in's 350 ms reply pacing. */
    public static final long WAIT_MS = 20000;

    /** Every intent the app started that {@link #follow} passed over (newest last). */
    public static final List<Intent> passed = new ArrayList<Intent>();

    private AppFlow() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a new app process starts with, for the statics the launcher path relies on (they
     * outlive a test in the JVM): no preferences object of an earlier test's application, no
     * session, no activities left to start.
     */
    public static void freshProcess() {
        AppGlobals.preferences = null;
        AppGlobals.wentToBackground = false;
        openLinks.add(AppGlobals.panelClient);
        for (PanelClient link : openLinks) {
            close(link);
        }
        openLinks.clear();
        close(AppGlobals.sslSocket);
        if (AppGlobals.bluetoothConnector != null) {
            AppGlobals.bluetoothConnector.stop();
        }
        AppGlobals.panelClient = null;
        AppGlobals.sslClient = null;
        AppGlobals.sslSocket = null;
        AppGlobals.bluetoothConnector = null;
        PanelXmlClient.resetGlobals();
        drain(); // started by an earlier test's screens
        passed.clear();
    }

    /** The cloud links the app left open (it replaces AppGlobals.panelClient per task). */
    private static final List<PanelClient> openLinks = new ArrayList<PanelClient>();

    private static void close(Object link) {
        try {
            if (link instanceof PanelClient) {
                Field socket = PanelClient.class.getDeclaredField("socket");
                socket.setAccessible(true);
                link = socket.get(link);
            }
            if (link != null) {
                ((java.io.Closeable) link).close();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone as the tests run it: on Wi-Fi with internet, Bluetooth present but off. */
    public static void phoneOnWifi() {
        phoneOn(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    /** The phone's network in use: the given transports (none: no network) with validated internet. */
    public static void phoneOn(int... transports) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(caps).addTransportType(transport);
        }
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The app's stored panel addresses point at the stand-in. */
    public static AdvisorPreferences pointAtStandIn() {
        AdvisorPreferences prefs = new AdvisorPreferences(context());
        prefs.setPingIp(PanelStandIn.HOST);
        prefs.setIp(PanelStandIn.HOST);
        return prefs;
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity launch(Intent intent) {
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates, starts and resumes the screen with that intent (none: a plain one). */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controllers.put(controller.get(), controller);
        return controller.setup().get();
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /** The lifecycle of a launched activity (e.g. pause().resume() when a screen on top of it closes). */
    public static ActivityController<? extends Activity> controller(Activity a) {
        return controllers.get(a);
    }

    /** Launches the launcher, as tapping the app's icon does. */
    public static Activity launchApp() {
        return launch(new Intent(context(), SplashScreen_Keyfob.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The next activity the app started (from any context), or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The intent of the next screen the app starts (waiting for it), which must start that screen. */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        final Intent[] next = new Intent[1];
        idleUntil(WAIT_MS, () -> (next[0] = nextStarted()) != null);
        if (next[0] == null || !next[0].getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError(screen.getSimpleName() + " expected next, started " + next[0]);
        }
        return next[0];
    }

    /** Drops the screens the app started. */
    public static void drain() {
        while (nextStarted() != null) {
            // started earlier
        }
    }

    /** Runs the main looper (and lets the app's timer and reader threads work) until cond holds. */
    public static boolean idleUntil(long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits out a home screen's own start-up requests: until no reply has come for 1.5 s (they share the reply buffers). */
    public static void settle() {
        final String[] last = {null};
        final long[] since = {0};
        idleUntil(15000, () -> {
            String now = AppGlobals.readData + "|" + AppGlobals.panelResponse;
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1500;
        });
    }

    /** Ends the test's app: a fresh process next, and no site stored (the site table outlives the test's app in the JVM). */
    public static void closeApp() {
        freshProcess();
        AppGlobals.currentActivity = null;
        com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase.getInstance(context()).getWritableDatabase()
                .delete("SiteDetails", null, null);
    }

    /** Asserts the app's data are gone: a first run again, no serial, PIN or panel address stored, no site rows. */
    public static void assertDataCleared() {
        AdvisorPreferences prefs = new AdvisorPreferences(context());
        Assert.assertTrue(prefs.isFirstRun() && prefs.isEula());
        Assert.assertEquals("", prefs.getAiSerialNo() + prefs.getPin() + prefs.getIp());
        Assert.assertEquals(0, com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase.getInstance(context())
                .getSiteDetailsTable().findAll().size());
    }

    /** Idles ms milliseconds. */
    public static void idle(long ms) {
        idleUntil(ms, () -> false);
    }

    /**
     * Waits for the app to start one of the given activities and launches it; other started
     * activities are passed over (kept in {@link #passed}). Null when none came within ms.
     */
    @SafeVarargs
    public static Activity follow(long ms, Class<? extends Activity>... wanted) {
        final Intent[] hit = new Intent[1];
        idleUntil(ms, () -> {
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                for (Class<? extends Activity> cls : wanted) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                        hit[0] = next;
                        return true;
                    }
                }
                passed.add(next);
            }
            return false;
        });
        return hit[0] == null ? null : launch(hit[0]);
    }

    /** Like {@link #follow}, but fails when the activity does not come. */
    public static <T extends Activity> T expect(Class<T> wanted) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity>[] one = new Class[] {wanted};
        return wanted.cast(expect(one));
    }

    /** Like {@link #follow}, but fails when none of the activities comes. */
    @SafeVarargs
    public static Activity expect(Class<? extends Activity>... wanted) {
        Activity a = follow(WAIT_MS, wanted);
        if (a == null) {
            throw new AssertionError("none of " + Arrays.toString(wanted) + " started; passed " + passed);
        }
        return a;
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (!v.isShown()) {
            throw new AssertionError(a.getResources().getResourceEntryName(id) + " is not shown");
        }
        if (!v.performClick()) {
            throw new AssertionError("nothing handles the click on " + a.getResources().getResourceEntryName(id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and returns the screen that the click opens. */
    public static <T extends Activity> T clickTo(Activity a, int id, Class<T> next) {
        click(a, id);
        return expect(next);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** On the agreement: scrolls the licence to its end, which is what shows Accept. */
    public static void scrollToEnd(Activity agreement) {
        ScrollView scroll = agreement.findViewById(R.id.scrollView);
        // Robolectric's WebView renders nothing: give it the height of a rendered licence page
        agreement.findViewById(R.id.webview).setMinimumHeight(3000);
        layout(agreement);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        idle(0);
        layout(agreement);
    }

    /** (a) On the agreement: scroll to the end, Accept, then Continue on the startup screen. Returns the splash. */
    public static Activity acceptAgreement(Activity agreement) {
        scrollToEnd(agreement);
        click(agreement, R.id.btnAccept);
        Activity startup = expect(StartupScreenActivity.class);
        click(startup, R.id.btn_continue);
        return expect(SplashScreen_Keyfob.class);
    }

    /** Gives the screen a size, so that views have one (as on a phone). */
    public static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 480);
    }

    /** On the serial-number screen: enters the serial in its five fields and presses the check button. */
    public static void checkSerial(Activity splash, String serial) {
        int[] fields = {R.id.serialno1Edittext, R.id.serialno2Edittext, R.id.serialno3Edittext,
                R.id.serialno4Edittext, R.id.serialno5Edittext};
        for (int i = 0; i < 5; i++) {
            type(splash, fields[i], serial.substring(4 * i, 4 * i + 4));
        }
        click(splash, R.id.serialnobutton);
    }

    /** Enters the installer passcode, continues, and returns the registration's last popup (customdialoguepop), or null. */
    public static Activity sendPasscode(Activity splash, String passcode) {
        drain(); // popups of an earlier try
        type(splash, R.id.passcodeEdittext, passcode);
        click(splash, R.id.continue_btnserialscreen);
        Activity popup = null;
        for (Activity p = follow(WAIT_MS, customdialoguepop.class); p != null; p = follow(WAIT_MS, customdialoguepop.class)) {
            popup = p;
            if (!p.getIntent().getStringExtra("ComingFrom").startsWith("Connect")) {
                break;
            }
        }
        return popup;
    }

    /** (b) On the serial-number screen: checks the serial, then sends the passcode; returns the last popup. */
    public static Activity register(Activity splash, String serial, String passcode) {
        checkSerial(splash, serial);
        final View field = splash.findViewById(R.id.passcodeEdittext);
        if (!idleUntil(WAIT_MS, () -> field.isEnabled() && splash.findViewById(R.id.continue_btnserialscreen).isEnabled())) {
            throw new AssertionError("the serial check did not open the passcode");
        }
        openLinks.add(AppGlobals.panelClient);
        return sendPasscode(splash, passcode);
    }

    /**
     * (a)+(b) on a first run: launches the app, accepts the agreement, registers with the
     * stand-in and presses OK on the success popup, which ends the app.
     */
    public static void firstRunRegistration() {
        Activity splash = launchApp();
        Activity agreement = follow(2000, AgreementActivity.class);
        if (agreement != null) {
            splash = acceptAgreement(agreement);
        }
        registerAndEnd(splash, PanelStandIn.SERIAL, PanelStandIn.INSTALLER_PASSCODE);
    }

    /** (b), then OK on the success popup, which ends the app; a fresh process next. */
    public static void registerAndEnd(Activity splash, String serial, String passcode) {
        Activity popup = register(splash, serial, passcode);
        String state = popup == null ? "no popup" : popup.getIntent().getStringExtra("ComingFrom");
        if (!"RegistrationSuccessful".equals(state)) {
            throw new AssertionError("registration failed: " + state);
        }
        try {
            click(popup, R.id.btn_finish_dialog);
        } catch (ExitGuard.AppExit exit) {
            // OK ends the app, as the popup says
        }
        freshProcess();
    }

    /** Presses the PIN's digits and Continue on the keypad. */
    public static void enterPin(Activity keypad, String pin) {
        for (char digit : pin.toCharArray()) {
            click(keypad, keypad.getResources().getIdentifier("btn" + digit, "id", keypad.getPackageName()));
        }
        click(keypad, R.id.btnContinue);
    }

    /** The text of a screen's TextView. */
    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The text of a TextView in a row or other view. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A new app process on the test phone (Wi-Fi, Bluetooth off), its stored panel address the stand-in. */
    public static AdvisorPreferences setUpPhone() {
        ExitGuard.install();
        X509KeyManagers.install();
        freshProcess();
        phoneOnWifi();
        return pointAtStandIn();
    }

    /**
     * Sets up the test phone as {@link #setUpPhone()} does, and on a first run does (a)+(b).
     * Afterwards {@link #launchApp()} is a later launch.
     */
    public static AdvisorPreferences registered() {
        AdvisorPreferences prefs = setUpPhone();
        if (prefs.isFirstRun()) {
            firstRunRegistration();
        }
        return prefs;
    }

    /**
     * (a)-(c) as needed: registers on a first run, then launches the app with keyfob (Bluetooth)
     * mode off, as the settings' mode_keyfob box stores it, so the splash connects over the local
     * TLS link; logs in with the PIN. Returns the home screen (RemoteHome for one partition,
     * RemoteHomeMixed for more) once its start-up requests are answered.
     */
    public static Activity loginToHome(String pin) {
        registered().setKeyfob(false);
        launchApp();
        enterPin(expect(SecurityKeypad_RemoteApp.class), pin);
        Activity home = expect(RemoteHome.class, RemoteHomeMixed.class);
        settle();
        return home;
    }
}
