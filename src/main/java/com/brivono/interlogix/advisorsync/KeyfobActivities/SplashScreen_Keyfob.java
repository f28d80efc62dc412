/*
 * Runs the launch screen that links the phone to a panel. On a first run it shows a form for a
 * 20-character panel serial number and an installer passcode, and registers the device through
 * PanelClient; on later runs it finds a working link and moves on to AutoLogin,
 * SecurityKeypad_RemoteApp or runLoginFlow. onCreate copies the preferences into the static
 * AppGlobals fields and picks the serial form, the connecting screen or the mode selection.
 * onResume then starts BluetoothCheckTask, whose result leads to SocketProbeTask and from there to
 * connectToLocalNetwork or WifiConnectTask, or straight to CloudConnectTask over cellular data.
 * The Bluetooth, SSL and panel clients report back through the Handlers declared here, while
 * java.util.Timer tasks poll shared AppGlobals values such as panelState and cpxResponse every 300
 * ms or 2 s; the timers kept in mainTimer, wifiTimer and retryTimer are cancelled by onPause,
 * onStop, onDestroy and the back key.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.DemoApp.SplashScreen_Demo;
import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.Menu.ExitPopup;
import com.brivono.interlogix.advisorsync.Menu.SettingsActivity;
import com.brivono.interlogix.advisorsync.Menu.SettingsPopup;
import com.brivono.interlogix.advisorsync.Menu.customdialoguepop;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.bluetooth.BluetoothConnector;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.push.PanelClient;
import com.brivono.interlogix.advisorsync.push.SslClient;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.sitedb.SiteDetailsDao;
import com.brivono.interlogix.advisorsync.sitedb.SiteRestarter;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The splash screen shown when the application is launched.
 * <p>
 * On the first run it shows the serial number layout, where the panel serial number and the
 * installer passcode are entered to register the device. On later runs it connects to the panel
 * over Bluetooth, the local WiFi network or the cloud (WiFi or cellular data) and then moves on
 * to auto login or the login flow. The exit buttons of the security screens return to this screen.
 */
public class SplashScreen_Keyfob extends ExitMenuActivity implements OnFocusChangeListener {

	/**
	 * bluetoothStateHandler cancels this task, together with the adapter's discovery, when a
	 * connected state arrives while another activity is in front.
	 */
	public static TimerTask discoveryTimerTask;

	/**
	 * Total length of the five serial number fields; 20 when the serial number is complete.
	 */
	int serialLength;
	/**
	 * Built anew on each setupClickListeners call with this activity as its owner, and shown by
	 * the mode button of the connecting screen.
	 */
	SettingsPopup splashModeMenu;
	/**
	 * The one connecting dialog that the WiFi paths update: showConnectingDialog replaces it with
	 * a new instance, and the countdowns of connectToLocalNetwork and WifiConnectTask rewrite its
	 * message from timer threads through runOnUiThread. onPause, onStop, onDestroy, finish and the
	 * back key dismiss it if it is showing.
	 */
	public ProgressDialog connectingDialog;
	NetworkInfo networkInfo;
	ConnectivityManager connectivityManager;
	TextView displayText;
	TextView connectingText;
	ProgressBar connectProgressBar;
    public ProgressDialog connectProgress;
    /**
     * Not created in this class; bluetoothHandler dismisses it when the link drops, and onPause
     * dismisses it when the screen is left.
     */
    protected ProgressDialog waitDialog;
    /**
     * The serial number form views are bound only when onCreate shows the first-run layout.
     * serialTextWatcher, onFocusChange, SerialNumberTask and the first-run part of onResume all
     * assume these fields are set.
     */
    ImageButton serialNoButton;
    TextView serialNoTextView;
    TextView passcodeTextView;
    TextView panelIpTextView;
    EditText serialNo1Edit;
    EditText serialNo2Edit;
    EditText serialNo3Edit;
    EditText serialNo4Edit;
    EditText serialNo5Edit;
    EditText passcodeEdit;
    EditText panelIpEdit;
    Button continueButton;
    /**
     * Bound only when onCreate shows the mode selection layout, which btnGo_Click relies on.
     */
    private Button goButton;
    private CheckBox smsCheckBox;
    private ArrayAdapter<String> listAdapter;
    private boolean resumed;
    private EditText passcodeField;
    protected boolean autoRetry = true;
    protected int timeoutMillis = 3000;
    /**
     * Its reset is called by both exit buttons, by the paths that find no Bluetooth adapter and by
     * connectBluetooth when Bluetooth is off.
     */
    private Helper stateCleaner = new Helper();
	/**
	 * Created in onCreate on later runs; any message it receives shows the error text for
	 * AppGlobals.lastErrorCode as a toast.
	 */
	Handler messageHandler;
	String lastResponse = "";
	int connectAttempts = 0;
	/**
	 * Countdown shared by every wait loop in this class. connectToLocalNetwork's wifiTimer counts
	 * it down every 300 ms, and WifiConnectTask and CloudConnectTask every 2 s; each starter sets
	 * it back to 60, so two loops running at once count down the same value.
	 */
	int waitCountdown = 0;
	private int pollCount = 0;
	/**
	 * The PanelXmlClient singleton. On later runs onCreate fetches it again and registers
	 * sessionHandler on it, so the session values it reports reach this screen.
	 */
	PanelXmlClient panelService = PanelXmlClient.getInstance();

	private String deviceName = null;
	/**
	 * onCreate, connectBluetooth and connectToLocalNetwork each store a new Timer here without
	 * cancelling the old one, so later cancel calls reach only the most recent.
	 * stopTimerAndConnectBluetooth cancels the previous timer before connectBluetooth replaces it.
	 */
	private Timer mainTimer = null;
	/**
	 * A new countdown timer is stored here on each mainTimer tick of connectToLocalNetwork that
	 * finds WiFi up and remote mode on.
	 */
	private Timer wifiTimer = null;
	int pollAttempts = 0;
	int loginAttempts = 0;
	private boolean loadingFlag = true;
	public boolean startupEnabled = true;
	/**
	 * Gate shared by WifiConnectTask and CloudConnectTask: whichever runs first clears it, and
	 * both do nothing while it is false, so one activity instance tries the cloud at most once.
	 */
	private boolean firstAttempt = true;
	private int waitTicks = 0;
	private String sessionKey;
	/**
	 * Shared result slot: runLoginFlow stores the registration answer here, CpxServerConnectTask
	 * stores the status it parsed for its key, and PanelStatusTask returns whatever the slot
	 * holds.
	 */
	private String statusResult;
	
	/**
	 * Reused Intent for the customdialoguepop popup. The serial button's no-network case and
	 * RegistrationTask's onPreExecute and onRegistrationResult replace it; RegistrationTask's
	 * timer adds its ComingFrom extra to whichever instance is current, overwriting the extra set
	 * before.
	 */
	Intent popupIntent;
	
	
	/**
	 * Dialog built by SerialNumberTask.onPreExecute. The task's timer changes its text, progress
	 * bar and finish button only while the dialog is showing.
	 */
	public Dialog customDialog;
	TextView dialogText;
	ProgressBar dialogProgressBar;
	Button dialogFinishButton;
	
	
	public ProgressDialog registrationProgress;

	public ProgressDialog wifiProgress;

	/**
	 * Runs RegistrationTask's 8-second checks. An invalid-passcode state or the sixteenth tick
	 * cancels it; the lifecycle callbacks do not.
	 */
	private Timer registrationTimer;

	/**
	 * Holds the 2-second wait timer of whichever of WifiConnectTask, CloudConnectTask or
	 * SerialNumberTask started last. The lifecycle callbacks and the Cancel button of the
	 * connecting dialog stop it.
	 */
	private Timer retryTimer;
	
	private TimerTask waitTask;
	
	/**
	 * The Handler that is told by the PanelClient when the panel is offline and
	 * shows that to the user.
	 */
	private Handler loginHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// The handler is bound to the main looper, so PanelClient may post from any thread
			// while the views are still changed on the UI thread. Any non-null message switches
			// the screen to the offline text; the bundle value is only logged, and its content
			// does not change what is shown.
			if (message != null) {
				DebugLog.logInfo("SplashScreen_Keyfob","Panel_is_in_offline :  "+ message.getData().getString("Panel_is_in_offline"));
				connectingText.setVisibility(View.INVISIBLE);
				connectProgressBar.setVisibility(View.INVISIBLE);
				displayText.setVisibility(View.VISIBLE);
				
				displayText.setText(R.string.Panel_is_in_offline);
			}
		}

	};

	/**
	 * The Handler that receives the session value. When this is not the first run,
	 * it sends the strong password request and starts polling for the response.
	 */
	private Handler sessionHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message != null) {
				DebugLog.logInfo("SplashScreen_Keyfob",
						"SESSION_VALUE 2247 :  " + message.getData().getString("SESSION_VALUE"));
				// The timestamp is sent in the strong-password request and is also the key that
				// CpxServerConnectTask waits for in cpxResponse, which ties the answer to this
				// request.
				String tstamp = panelService.currentTimestamp();
				// Refreshes the Bluetooth name that the request sends; without an adapter the
				// previous value is sent.
				if (AppGlobals.bluetoothAdapter != null) {
					AppGlobals.bluetoothDeviceName = AppGlobals.bluetoothAdapter.getName();
				}
				
				// On a first run no request is sent, because that run registers through the serial
				// form instead.
				if (!AppGlobals.prefs.isFirstRun()) {
					DebugLog.logInfo("SplashScreen_Keyfob","*******login req sent  from splashscreen");
					String strongPassReqBuff = AppGlobals.xmlClient.sendStrongPassRequest(tstamp,
							AppGlobals.bluetoothDeviceName, AppGlobals.deviceId,
							AppGlobals.bluetoothAddress, AppGlobals.prefs.getStrongPassword());
					DebugLog.logInfo("SplashScreen_Keyfob","Globals.parser.sendStrongPassReqAfterRegister "+ strongPassReqBuff);
					// Polling for the answer starts only when the write reports writeSuccess; any
					// other result ends the handling without a message to the user.
					if (strongPassReqBuff.equalsIgnoreCase(AppGlobals.writeSuccess)) {
						DebugLog.logInfo("SplashScreen_Keyfob","Globals.parser.sendStrongPassReqAfterRegister Globals.WRITE_SUCCESS "+ strongPassReqBuff);
						new CpxServerConnectTask(tstamp).execute();
					}
				}
			}
		}
	};

	/**
	 * The handler that receives the Bluetooth connection state.
	 * 
	 * 	what 1: state change, with the state in arg1:
	 * 		0 and 1: no connection
	 * 		2: connecting
	 * 		3: connected. When this is not the first run and another activity is shown,
	 * 		   the state is reset and this screen is started again.
	 * 	what 4: the device name
	 */
	private final Handler bluetoothStateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case 3:
					// The splash is restarted only on a later run and only when another activity
					// is in front, judged by its toString containing this class name;
					// currentActivity must be set for that test.
					if (AppGlobals.prefs != null && (!AppGlobals.prefs.isFirstRun()) && !AppGlobals.currentActivity.toString().contains("SplashScreen_Keyfob")) {
						// User and session data are cleared first so that the restarted flow
						// cannot pick up values from the screen being left.
						clearGlobalState();
						AppGlobals.menuIndex = 0;
						AppGlobals.disconnectedViaBt = false;
						Intent i = new Intent(AppGlobals.currentActivity, SplashScreen_Keyfob.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// EXIT false keeps the restarted onCreate out of its exit branches, which
						// run only when this extra is true.
						i.putExtra("EXIT", false);

						// Calls start on the existing connector and cancels adapter discovery
						// before the restarted splash takes over.
						if (AppGlobals.bluetoothConnector != null) {
							AppGlobals.bluetoothConnector.start();
						}
						AppGlobals.bluetoothAdapter.cancelDiscovery();
						discoveryTimerTask.cancel();
						
						if(connectingDialog != null && connectingDialog.isShowing()){
							connectingDialog.dismiss();
						}
						
						// Stops every pending wait loop of this instance so that none of them
						// fires after the new splash has started.
						if(null != mainTimer)
						mainTimer.cancel();
						if(null != wifiTimer)
						wifiTimer.cancel();
						if(null != retryTimer)
						retryTimer.cancel();
						
						if (AppGlobals.currentActivity != null) {
							AppGlobals.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast toast = Toast.makeText(AppGlobals.appContext, "Bluetooth connection discovered.",
											Toast.LENGTH_LONG);
									toast.show();
								}
							});
						}
						AppGlobals.currentActivity.startActivity(i);
						
						// The arm and refresh timers of PanelXmlClient are static and shared by
						// all screens, so they are stopped here as well.
						if(null != PanelXmlClient.armTimer)
						PanelXmlClient.armTimer.cancel();
						if(null != PanelXmlClient.refreshTimer)
						PanelXmlClient.refreshTimer.cancel();
						
						// A pending exit becomes exitRequested. That flag keeps bluetoothHandler
						// from falling back to WiFi or cellular data until a connected (3) message
						// clears it.
						if (AppGlobals.pendingExit) {
							AppGlobals.exitRequested = true;
							AppGlobals.pendingExit = false;
						}
						AppGlobals.connectAttempt = 0;
						
					}
					DebugLog.logInfo("connected", "STATE_CONNECTED");
					break;
				case 2:

					DebugLog.logInfo("connected", "STATE_CONNECTING");
					break;
				case 1:
				case 0:
					DebugLog.logInfo("connected", "STATE_NONE");
					break;
				}
				break;
			case 4:
				deviceName = msg.getData().getString("device_name");
				break;
			}
		}
	};

	/**
	 * The Handler that receives the state messages of the BluetoothConnector.
	 * 
	 * what 1: state change, with the state in arg1:
	 * 	0 and 1: no connection. If Bluetooth was connecting, the app falls back to
	 * 	         WiFi or cellular data.
	 * 	2: connecting
	 * 	3: resets the exit request
	 * what 4: the device name
	 */
	private final Handler bluetoothHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case 0:
				case 1:
					// A failure while dismissing is only logged, so the fallback below still runs.
					try {
						if(null != waitDialog && waitDialog.isShowing())
							waitDialog.dismiss();
					} catch(Exception e) {
						e.printStackTrace();
					}

					// btState is 1 only after a connecting (2) message, so the fallback runs once
					// per failed attempt, and setting btState to 2 below makes later no-connection
					// messages do nothing. Example: 2 arrives and btState becomes 1; then 0
					// arrives with WiFi up, which starts SocketProbeTask and sets btState to 2; a
					// following 1 only dismisses waitDialog.
					if (AppGlobals.btState == 1) {
						connectingText.setVisibility(View.INVISIBLE);
						connectProgressBar.setVisibility(View.INVISIBLE);
						displayText.setVisibility(View.VISIBLE);

						displayText.setText(R.string.bt_disconnected);
						// WiFi is preferred, and cellular data is tried only when WiFi is not
						// connected. Neither is tried while exitRequested is set, for example
						// after onStop.
						if (!AppGlobals.exitRequested && AppGlobals.isWifiConnected(AppGlobals.currentActivity)) {

							connectingText.setText(R.string.wifi_connecting);
							connectingText.setVisibility(View.VISIBLE);
							connectProgressBar.setVisibility(View.VISIBLE);
							displayText.setVisibility(View.INVISIBLE);
							AppGlobals.connectAttempt = 0;

							new SocketProbeTask().execute();

						} else if (!AppGlobals.exitRequested && AppGlobals.isCellularConnected(AppGlobals.currentActivity)) {

							connectingText.setText(R.string.Cellular_connecting);
							connectingText.setVisibility(View.VISIBLE);
							connectProgressBar.setVisibility(View.VISIBLE);
							DebugLog.logInfo("SplashScreen_Keyfob","Connecttocloudviadata");

							// Type 4 is only the starting value here; CloudConnectTask switches it
							// to 5 when it goes ahead with the cellular connection.
							AppGlobals.connectionType = 4;

							AppGlobals.remoteEnabled = true;
							AppGlobals.connectAttempt = 0;

							new CloudConnectTask().execute();
						}
						AppGlobals.btState = 2;

					}
					if (AppGlobals.panelLinkState == 1) {

					}

					break;
				case 2:

					DebugLog.logInfo("msg.what", "msg.what" + msg.what);
					// Marks a connection attempt as under way; the no-connection case above reacts
					// only while this value holds.
					AppGlobals.btState = 1;
					connectingText.setText(R.string.bt_connecting);

					break;
				case 3:
					AppGlobals.exitRequested = false;
					break;
				}
				break;
			case 4:
				deviceName = msg.getData().getString("device_name");
				break;
			}
		}
	};

	/**
	 * The Handler that gets the state changes of the PanelClient and SslClient.
	 * 
	 * what 1: state change, with the state in arg1:
	 * 	0: no connection, the connecting dialog is dismissed
	 * 	3: connected, logs the connection type or shows a toast
	 * 	4: certificate received, shows a toast
	 */
	private final Handler wifiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				// State 0 comes from SslClient or PanelClient when their link is gone; it
				// dismisses connectingDialog, and a failure doing so is only logged.
				case 0:
					DebugLog.logInfo("SplashScreen_Keyfob", "sate_none for local wifi ");
					try {
						if (null != connectingDialog && connectingDialog.isShowing())
							connectingDialog.dismiss();
					} catch(Exception e) {
						e.printStackTrace();
					}
					if ((AppGlobals.connectionType == 4)) {

					} else if (AppGlobals.connectionType == 5) {

					}

					if (AppGlobals.wifiBusy == 1 || AppGlobals.cellularBusy == 1) {

					} else if (AppGlobals.connectionType == 4) {
						if (hasSim() == 0) {
						DebugLog.logInfo("SplashScreen_Keyfob", "hi" + hasSim());

						}

					}

					else {
						if (hasSim() == 0) {

						}

					}
					
					break;
				case 3:
					// Connected: exitRequested is cleared so that a later drop can fall back
					// again. Type 4 logs a WiFi connection and type 5 a data connection; any other
					// type, such as 2 for Bluetooth, shows the bt_connected toast.
					AppGlobals.exitRequested = false;
					if (connectingDialog != null && connectingDialog.isShowing())
						connectingDialog.dismiss();
					if (AppGlobals.connectionType == 4) {
						DebugLog.logInfo("SplashScreen", "Connected via Wifi");

					} else if (AppGlobals.connectionType == 5) {
						DebugLog.logInfo("SplashScreen", "Connected via Data network");

					} else {
						Toast customToast = Toast.makeText(getApplicationContext(),
								AppGlobals.appContext.getString(R.string.bt_connected), Toast.LENGTH_SHORT);
						customToast.show();
					}
					break;
				case 4:
					Toast customToast = Toast.makeText(getApplicationContext(), "GOT CERTIFICATE", Toast.LENGTH_LONG);
					customToast.show();
					break;
				}
				break;
			}
		}
	};

	private boolean keyfobPending = false;

	/**
	 * Returns the upper-case hex SHA-1 digest of the UTF-8 bytes of the given string.
	 */
	public static String sha1Hex(String clearString) {
		// SHA-1 and UTF-8 are required on every Java platform, so the two catch blocks only log.
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		byte[] ba = null;
		try {
			ba = messageDigest.digest(clearString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Each digest byte becomes two upper-case hex digits through %02X, so the 20-byte SHA-1
		// digest gives 40 characters. For example, the byte 0x0A becomes "0A" and the byte -1
		// becomes "FF", because Formatter treats a negative byte as unsigned for %X.
		StringBuilder sb = new StringBuilder();
		for (byte b : ba)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/**
	 * Sets up the onclick listeners for the buttons on this screen.
	 * 
	 * The exit button resets the app state, logs out when needed and closes the app.
	 * The settings button opens the SettingsActivity and the mode button shows the
	 * mode menu.
	 */
	private void setupClickListeners() {
		((ImageView) findViewById(R.id.exit)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				DebugLog.logInfo("exit", "Firstexit 1");
				// Setting eula on a first run means the next onCreate sees eula and first run
				// together. It then takes its exit-or-agreement branch instead of showing the
				// serial form again.
				if (AppGlobals.prefs.isFirstRun() == true) {
					AppGlobals.prefs.setEula(true);
					AppGlobals.exitInProgress = true;
				}
				
				DebugLog.logInfo("exit", "exit" + AppGlobals.connectionMode);
				// clearGlobalState runs before the mode check, so user and session fields are
				// emptied on every path, including a mode-1 logout whose write fails.
				clearGlobalState();
				AppGlobals.exitCounter = 0;
				// In connection mode 1 the app exits only after the logout request was written. If it
				// was not, the click only clears the state.
				if (AppGlobals.connectionMode == 1) {

					// The timestamp identifies the logout request, and the write result is
					// compared with writeSuccess to decide whether the app exits.
					String tstamp = panelService.currentTimestamp();
					String status = panelService.buildLogoutRequest(tstamp);

					if ((status.compareTo(AppGlobals.writeSuccess) == 0)) {

						// Inbox Reset
						try {
							// Errors from loading the SMS class, such as
							// ExceptionInInitializerError or NoClassDefFoundError, are caught so
							// that the exit still goes ahead when SMS support cannot be loaded.
							ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.smsTag);
						} catch (ExceptionInInitializerError e) {
							e.printStackTrace();
						} catch (NoClassDefFoundError e) {
							e.printStackTrace();
						}
						stateCleaner.reset();

						// The relaunch carries EXIT true so that, if onCreate runs, it takes its
						// exit branch; System.exit ends the process right after.
						Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("EXIT", true);
						startActivity(intent);
						System.exit(0);
					}
				} else {

					// Inbox Reset
					try {
						ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.smsTag);
					} catch (ExceptionInInitializerError e) {
						e.printStackTrace();
					} catch (NoClassDefFoundError e) {
						e.printStackTrace();
					}
					stateCleaner.reset();

					Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					startActivity(intent);
					System.exit(0);
				}
				
			}

		});
		((ImageView) findViewById(R.id.settings)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SplashScreen_Keyfob.this, SettingsActivity.class);
				startActivity(i);
			}

		});

		Button splashScreenMode = (Button) findViewById(R.id.splashscreenmode);
		splashModeMenu = new SettingsPopup(this);
		splashScreenMode.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				splashModeMenu.show();
			}
		});

		((RelativeLayout) findViewById(R.id.settings_back)).setBackgroundResource(AppGlobals.backgroundResource);

	}

	/**
	 * Stores the given IP in the preferences and uses it as the local IP.
	 */
	public void setIpAddress(String ip) {

		DebugLog.logInfo("ip_discovered", "ip_discovered" + ip);
		// localIp is read back from the preferences rather than taken from ip, so it always
		// matches what was stored.
		AppGlobals.prefs.setIp(ip);
		AppGlobals.localIp = AppGlobals.prefs.getIp();

	}

	/**
	 * Connects to the panel over the local WiFi network through the SslClient.
	 * 
	 * Only runs when remote or data mode is enabled and changeConfig is true. On
	 * success it moves on to auto login or the login flow.
	 * 
	 * @param changeConfig
	 *            true to load the stored local router IP (boolean)
	 */
	public void connectToLocalNetwork(boolean changeConfig, String ip) {
		try {
			DebugLog.logInfo("Device Ip","wlan0_mac:::" + AppGlobals.prefs.getEthMac());
			DebugLog.logInfo("7777777777777777", "local");
			DebugLog.logInfo("SplashScreen_Keyfob", "local");
			// With remote mode and data mode both off, no flag is set and no timer starts.
			if (!AppGlobals.remoteEnabled && !AppGlobals.dataEnabled) {

			} else {
				DebugLog.logInfo("SplashScreen_Keyfob", "local");

				// Marks the local flow; the success path below reads autoLoginLocal to choose
				// between AutoLogin and runLoginFlow.
				AppGlobals.autoLoginLocal = true;
				AppGlobals.remoteFlow = false;
				AppGlobals.cloudFlow = false;

				// With changeConfig false, all of the setup below is skipped.
				if (!changeConfig) {

				} else if (changeConfig) {

					if (changeConfig) {
						loadLocalRouterIp();
					} else {
						setIpAddress(ip);
					}

					// Sixty wifiTimer ticks at 300 ms each give about 18 seconds before the
					// attempt is given up.
					waitCountdown = 60;
					// This replaces the 3 that SocketProbeTask set for a local link, so code that
					// reads connectionType later sees 4 on this path.
					AppGlobals.connectionType = 4;
					AppGlobals.wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
					// wifiHandler receives the SSL link state and PanelXmlClient.eventHandler
					// receives the panel data; the client is created once per call, not once per
					// tick.
					AppGlobals.sslClient = new SslClient(getApplicationContext(), wifiHandler, PanelXmlClient.eventHandler);
					// java.util.Timer runs its tasks one after another on a single thread, so a
					// tick still inside connect delays the next tick rather than overlapping it.
					mainTimer = new Timer();
					TimerTask mainTimerTask = new TimerTask() {

						@Override
						public void run() {

							connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

							// Each tick that finds WiFi up and remote mode on starts a fresh
							// wifiTimer countdown and one connect attempt; with WiFi down the tick
							// does nothing and mainTimer keeps waiting.
							if (AppGlobals.isWifiConnected(AppGlobals.currentActivity) && AppGlobals.remoteEnabled) {

								wifiTimer = new Timer();
								TimerTask wifiTimerTask = new TimerTask() {

									@Override
									public void run() {
										// Decremented on the wifiTimer thread, independently of
										// connect; the dialog shows the current value.
										waitCountdown--;
										DebugLog.logInfo("SplashScreen_Keyfob", "waitcount remote wifi1:" +  waitCountdown);

										// When the count reaches zero it is reset and both timers
										// stop, so the local attempt ends and nothing else is
										// started from here.
										if (waitCountdown == 0) {
											waitCountdown = 60;
											mainTimer.cancel();
											wifiTimer.cancel();

											if (!AppGlobals.prefs.isFirstRun()) {

												DebugLog.logInfo("SplashScreen","AdvisorSync Connectivity Status: Trying to connect with AIO");
												DebugLog.logInfo("SplashScreen","AdvisorSync Connectivity Status: Connection with local network failed..Trying to connect with AIO 1523");

											}

										} else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {

													DebugLog.logInfo("SplashScreen","AdvisorSync Connectivity Status: Connection with local network failed..Trying to connect with AIO 1559");

												}
											});

										}
										// Only updates a dialog that already exists; this method
										// never creates one, so without a dialog the countdown is
										// not shown.
										if (connectingDialog != null) {
											
											
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													connectingDialog.setMessage("Trying to Connect to Advisor via WiFi network\n\t\t\t\t\t\t\t\t\t\t\t\t\t"
														+ waitCountdown);

												}
											});
										}
									}
								};
								wifiTimer.scheduleAtFixedRate(wifiTimerTask, 300, 300); 

								// An unknown host or a socket timeout stops both timers and ends
								// the tick. A SocketException or any other exception is swallowed
								// and leaves both timers running, so the next mainTimer tick tries
								// again with a new wifiTimer.
								try {

									// When connect returns false, both timers stop; no retry
									// follows and the screen text stays as it was.
									if (!AppGlobals.sslClient.connect()) {
										wifiTimer.cancel();
										mainTimer.cancel();
									} else {
										DebugLog.logInfo("SplashScreen_Keyfob", "Waiting for Panel response.Please wait... 1633");
										
										wifiTimer.cancel();
										mainTimer.cancel();
										AppGlobals.panelLinkState = 1;

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												
												
												// autoLoginLocal was set true above, so unless it is
												// reset in the meantime this starts AutoLogin when
												// the auto keyfob preference is on and starts
												// nothing when it is off.
												if (AppGlobals.autoLoginLocal) {
													if (AppGlobals.prefs.isAutoKeyfob()) {
														
														
														DebugLog.logInfo("SplashScreen_Keyfob", "Autologin 1760");
														Intent i = new Intent(getApplicationContext(),
																AutoLogin.class);
														startActivity(i);
													} 
												} else {
													runLoginFlow();
												}
												
											}

										});
									}

								} catch (UnknownHostException e) {
									if (wifiTimer != null)
									wifiTimer.cancel();
									if(null != mainTimer)
									mainTimer.cancel();
									return;

								} catch (SocketTimeoutException e) {
									if(null != wifiTimer)
									wifiTimer.cancel();
									if(null != mainTimer)
									mainTimer.cancel();
									return;
								} catch (SocketException e) {

								} catch (Exception e) {

								}

							}
						}

					};
					mainTimer.scheduleAtFixedRate(mainTimerTask, 300, 300);

				}
			}
		} catch (Exception e) {
			// An exception during setup stops whichever of the two timers exists.
			e.printStackTrace();
			if (null != wifiTimer)
			wifiTimer.cancel();
			if(null != mainTimer)
			mainTimer.cancel();
			return;
		}

	}

	/**
	 * Points the app at the stored ping IP (a default one when none is stored)
	 * on port 8181 and marks the user terms as accepted.
	 */
	public void clearExitFlag() {
		AppGlobals.userTermsAccepted = "yes";
		// An empty ping IP is replaced by a built-in default, so localIp is not empty after this
		// call.
		if (AppGlobals.prefs.getPingIp().equalsIgnoreCase("")) {
			AppGlobals.prefs.setPingIp("203.0.113.10");
		}
		// The ping host overwrites the stored IP; loadLocalRouterIp later puts the router IP back
		// when one is stored.
		AppGlobals.prefs.setIp(AppGlobals.prefs.getPingIp());
		AppGlobals.localIp = AppGlobals.prefs.getPingIp();
		// The port is kept as text, and SocketProbeTask parses it with Integer.parseInt.
		AppGlobals.localPort = "8181";

	}

	/**
	 * Handles the 'Go' button.
	 * 
	 * Disables the go button on press. If no box is checked, a toast is shown and the
	 * button is enabled again; otherwise the modes whose boxes are unchecked are turned off
	 * and the splash connects as in mode 0.
	 */
	public void btnGo_Click(View sender) {

		// Disabled at once so that repeated taps cannot start a second connection; only the
		// no-selection case enables it again.
		goButton.setEnabled(false);
		CheckBox chkKeyfob = (CheckBox) findViewById(R.id.chkKeyfob);
		CheckBox chkRemote = (CheckBox) findViewById(R.id.chkRemote);
		CheckBox chkSms = (CheckBox) findViewById(R.id.chkSms);
		if ((chkKeyfob.isChecked() == false) && (chkRemote.isChecked() == false) && (chkSms.isChecked() == false)) {
			Toast toastbox = Toast.makeText(this, "Please select options...", Toast.LENGTH_SHORT);
			toastbox.show();
			goButton.setEnabled(true);
			return;
		}
		// Unchecked boxes only turn modes off, and a checked box leaves the value that onCreate
		// loaded from the preferences. For example, with the keyfob preference off, checking the
		// keyfob box still leaves keyfobEnabled false.
		if (!chkKeyfob.isChecked()) {
			AppGlobals.keyfobEnabled = false;
		}
		if (!chkRemote.isChecked()) {
			AppGlobals.remoteEnabled = false;
		}
		if (!chkSms.isChecked()) {
			AppGlobals.smsEnabled = false;
		}
		// With the modes chosen, the splash goes on as in mode 0: it shows the connecting screen
		// and starts the connection with the modes that are left on.
		showConnectingScreen();

	}

	/** The splash of mode 0: the connecting screen, and the connection started. */
	private void showConnectingScreen() {
		// The layout is replaced, so the three views that the handlers and tasks write to are
		// bound again before the connection starts sending them updates.
		setContentView(R.layout.utc_splashscreen);
		displayText = (TextView) findViewById(R.id.Displaytext);
		connectingText = (TextView) findViewById(R.id.Connectingtext);
		connectProgressBar = (ProgressBar) findViewById(R.id.ProgressBarsplashscreen);
		stopTimerAndConnectBluetooth();
		setupClickListeners();
	}

	public void btnKeyfob_Click(View sender) {

		
	}

	public void btnRemote_Click(View sender) {

		
	}

	public void btnSms_Click(View sender) {

		
	}

	/**
	 * Cancels the main timer and starts the Bluetooth connection.
	 */
	public void stopTimerAndConnectBluetooth() {
		// connectBluetooth stores a new Timer in mainTimer, so the old one is cancelled first,
		// while its reference still exists.
		if (mainTimer != null) {
			mainTimer.cancel();
		}
		connectBluetooth();
	}

	/**
	 * Clears aggregate global state from all activities.
	 * 
	 * This method is called when the activity exits, so that
	 * invalid states are not used throughout the app.
	 */
	@Override
	public void clearGlobalState() {
		// String fields become empty and flags return to their starting values. The shared lists
		// are emptied in place rather than replaced, so every holder of those list references sees
		// them empty.
		AppGlobals.userName = "";
		AppGlobals.userPassword = "";
		AppGlobals.lastDeviceId = "";
		AppGlobals.accountId = "";
		AppGlobals.siteId = "";
		AppGlobals.siteKey = "";

		AppGlobals.panelCode = "";
		AppGlobals.panelSerial = "";
		AppGlobals.tokenValid = false;
		AppGlobals.partitionId = "";
		AppGlobals.zoneId = "";
		AppGlobals.userEmail = "";
		AppGlobals.userPhone = "";
		AppGlobals.lastCommand = "";
		AppGlobals.keyfobLocked = false;
		// appActive is set to true, not false, so the app still counts as active after the reset.
		AppGlobals.appActive = true;
		AppGlobals.sensorsLoaded = false;
		AppGlobals.alarmActive = false;
		AppGlobals.armingPending = false;
		AppGlobals.lastPanelMessage = "";
		AppGlobals.disconnectedViaBt = false;

		AppGlobals.pendingToken = "";
		AppGlobals.pendingUser = "";

		if (AppGlobals.cachedList != null) {
			AppGlobals.cachedList.clear();
		}
		if (AppGlobals.pendingItems != null) {
			AppGlobals.pendingItems.clear();
		}

		// -1 lies outside every list index, so no item counts as selected.
		AppGlobals.selectedIndex = -1;

	}

	/**
	 * Begins a bluetooth connection to the Advisor Panel.
	 * 
	 * Runs only if the app has not been disconnected via bluetooth and keyfob mode is
	 * enabled. It creates the BluetoothConnector and then runs the mainTimer task at
	 * 300ms intervals, which connects to the stored mac address once bluetooth is enabled.
	 */
	public void connectBluetooth() {
		DebugLog.logInfo("Globals.chkKeyfob", "Globals.disconnected_via_bluetooth" + AppGlobals.disconnectedViaBt);
		// While the Bluetooth disconnect flag is set, no connection is tried at all;
		// bluetoothStateHandler and clearGlobalState both clear that flag.
		if (!AppGlobals.disconnectedViaBt) {
			// Keyfob mode with no stored MAC shows the toast and the paired-device list, whose
			// choice becomes the MAC that onResume connects to; no connection is tried here.
			if (AppGlobals.keyfobEnabled && AppGlobals.prefs.getMac().equals("")) {

				Toast toastbox = Toast.makeText(this,
						AppGlobals.appContext.getString(R.string.bt_not_configured), Toast.LENGTH_LONG);
				toastbox.show();
				startActivity(new Intent(this, DeviceListActivity.class));
			} else if (AppGlobals.keyfobEnabled) {

				// Type 2 marks the Bluetooth link, which CpxServerConnectTask handles in the same
				// way as the local link (type 3).
				AppGlobals.connectionType = 2;

				AppGlobals.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				if (AppGlobals.bluetoothAdapter == null) {
					finish();
				} else {

					// The connector reports through bluetoothHandler, whose no-connection case
					// performs the fallback to WiFi or cellular data.
					AppGlobals.bluetoothConnector = new BluetoothConnector(SplashScreen_Keyfob.this, bluetoothHandler,
							PanelXmlClient.eventHandler);
					mainTimer = new Timer();
					TimerTask mainTimerTask = new TimerTask() {

						@Override
						public void run() {

							// Both branches cancel mainTimer, so the task runs only once, 300 ms
							// after it is scheduled. It connects if Bluetooth is on and calls
							// stateCleaner.reset if Bluetooth is off.
							if (AppGlobals.bluetoothAdapter.isEnabled()) {

								mainTimer.cancel();

								try {
									DebugLog.logInfo("SplashScreen_Keyfob", "MAC ADDRESS:"+ AppGlobals.bluetoothMac);
									// AppGlobals.bluetoothMac is loaded from the preferences by
									// onCreate on later runs; an empty value skips the connect.
									if (!AppGlobals.bluetoothMac.equalsIgnoreCase("")) {
										BluetoothDevice device = AppGlobals.bluetoothAdapter
												.getRemoteDevice(AppGlobals.bluetoothMac);

										AppGlobals.bluetoothConnector.connect(device);
									}
								} catch (IllegalArgumentException ie) {
									ie.printStackTrace();
								} catch (Exception e) {
									
									e.printStackTrace();
								}
							} else {
								mainTimer.cancel();
								stateCleaner.reset();

							}
						}

					};
					mainTimer.scheduleAtFixedRate(mainTimerTask, 300, 300); 
				}
			}
		}
	}

	/**
	 * Loads the stored local router IP, makes it the app's IP when present and
	 * updates the local IP.
	 */
	public void loadLocalRouterIp() {
		DebugLog.logInfo("Globals.local_router_ip", "Globals.local_router_ip" + AppGlobals.localRouterIp);
		AppGlobals.localRouterIp = AppGlobals.prefs.getLocalIp();
		// An unset router IP keeps the stored IP; localIp is always reloaded from the preferences.
		if (AppGlobals.localRouterIp != null && AppGlobals.localRouterIp.length() > 0) {
			DebugLog.logInfo("Globals.local_router_ip", "Globals.local_router_ip" + AppGlobals.localRouterIp);
			AppGlobals.prefs.setIp(AppGlobals.localRouterIp);
		}
		AppGlobals.localIp = AppGlobals.prefs.getIp();
	}

	/**
	 * Checks the SIM card state of the device.
	 * 
	 * @return 0 when the SIM is ready or the state is not known, otherwise 1 (int)
	 */
	public int hasSim() {
		int simState = 0;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// SIM_STATE_UNKNOWN counts as 1, like the absent and locked states. Only SIM_STATE_READY
		// and the states this switch does not list give 0.
		int simCurrentState = telMgr.getSimState();
		switch (simCurrentState) {
		case TelephonyManager.SIM_STATE_UNKNOWN:
			simState = 1;
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			simState = 1;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			simState = 1;
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			simState = 1;
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			simState = 1;
			break;
		case TelephonyManager.SIM_STATE_READY:
			simState = 0;
			break;

		default:
			simState = 0;
		}

		return simState;
	}

	/**
	 * Dismisses the dialogs and cancels the timers when the activity finishes.
	 */
	@Override
	public void finish() {

		// super.finish only schedules the activity to close, so the dialogs and timers below can
		// still be reached and are released here. wifiTimer is left to onStop and onDestroy.
		super.finish();

		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
		
		if(null != retryTimer)
		retryTimer.cancel();
		if (null != registrationProgress) {
			registrationProgress.dismiss();
		}
		
		if(null != waitTask)
		waitTask.cancel();
		if(null != mainTimer)
		mainTimer.cancel();
		
		if(null != PanelXmlClient.armTimer){
			PanelXmlClient.armTimer.cancel();
		}
		if(null != PanelXmlClient.refreshTimer){
			PanelXmlClient.refreshTimer.cancel();
		}
	}

	/**
	 * Starts the AgreementActivity.
	 */
	public void openAgreement() {

		Intent intent = new Intent(this, AgreementActivity.class);
		startActivity(intent);
	}

	/**
	 * Displays a connecting dialog whose cancel button stops the timers.
	 * 
	 * Used by the WiFi retry timer task.
	 */
	public void showConnectingDialog() {
		try {
			// Each call builds a new dialog and replaces connectingDialog, so a dialog built
			// earlier can no longer be reached through the field.
			connectingDialog = new ProgressDialog(this);
			connectingDialog.setIndeterminate(false);
			connectingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			// Not cancelable, so the back key and outside touches leave the dialog up; the Cancel
			// button is how the user stops the timers.
			connectingDialog.setCancelable(false);
			connectingDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mainTimer.cancel();
					if (wifiTimer != null)
						wifiTimer.cancel();
					if (retryTimer != null)
						retryTimer.cancel();
					if (null != mainTimer)
						mainTimer.cancel();

				}
			});

			// Because the user cannot cancel the dialog, this listener fires only when code
			// cancels it; it stops the same timers as the button.
			connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (wifiTimer != null)
						wifiTimer.cancel();
					if (retryTimer != null)
						retryTimer.cancel();
					if (null != mainTimer)
						mainTimer.cancel();

				}
			});
			connectingDialog.setCanceledOnTouchOutside(false);
			connectingDialog.show();
			
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the login on the UI thread: enters demo mode for the demo password,
	 * otherwise registers the device on the first run or checks the panel status.
	 */
	public void runLoginFlow(){
		// The work is posted to the UI thread, so callers on timer threads can call this method
		// directly; a call made on the UI thread runs at once.
		runOnUiThread(new Runnable() {
			// Set only on a first run, where the same value is sent with the registration and used
			// to parse the answer, which ties the two together.
			String tstamp;
			@Override
			public void run() {
				// The strong password is set to the demo constant before the check, and the check
				// compares the entered password in currentPassword with that constant. A match
				// opens the demo splash and skips registration and status checks.
				AppGlobals.prefs.setStrongPassword("YOUR_DEMO_PASSWORD");
				if ("YOUR_DEMO_PASSWORD".equals(AppGlobals.currentPassword)) {
					
					Toast.makeText(SplashScreen_Keyfob.this, AppGlobals.appContext.getString(R.string.toast_entering_into_demo_mode),
							Toast.LENGTH_SHORT).show();
					Intent i = new Intent(SplashScreen_Keyfob.this, SplashScreen_Demo.class);
					startActivity(i);
				} else {

					loginAttempts++;
					sessionKey = AppGlobals.xmlClient.currentTimestamp();
					if (AppGlobals.bluetoothAdapter != null) {
						AppGlobals.bluetoothDeviceName = AppGlobals.bluetoothAdapter.getName();
					}
					
					DebugLog.logInfo("splashscreen removelogin","device name" + AppGlobals.bluetoothDeviceName);
					DebugLog.logInfo("splashscreen removelogin","first" + AppGlobals.prefs.isFirstRun());

					// A first run sends the registration with the serial and code that
					// SerialNumberTask and RegistrationTask stored in AppGlobals; later runs start
					// PanelStatusTask instead.
					if (AppGlobals.prefs.isFirstRun()) {
						tstamp = panelService.currentTimestamp();
						statusResult = AppGlobals.xmlClient.registerDevice(tstamp, AppGlobals.bluetoothDeviceName,
								AppGlobals.deviceId, AppGlobals.bluetoothAddress, AppGlobals.prefs.getStrongPassword(),
								AppGlobals.registrationSerial, AppGlobals.registrationCode);
					} else {
						new PanelStatusTask().execute();
					}
					AppGlobals.prefs.setStrongPassword("YOUR_DEMO_PASSWORD");
					
					if (AppGlobals.prefs.isFirstRun()) {
						
						try {
							// The answer is read from AppGlobals.cpxResponse 5 seconds after the
							// request, whatever that field holds by then.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						statusResult = panelService.parseRegistrationResponse(AppGlobals.cpxResponse, tstamp,
								AppGlobals.panelPasscode);

						DebugLog.logInfo("status", "status" + statusResult);

						// Only status "0" leaves the first-run flags alone. Any other value turns
						// first run back on and eula off, so the next onCreate shows the serial
						// form rather than the exit or agreement branch.
						if (statusResult.equalsIgnoreCase("0")) {
							DebugLog.logInfo("status", "status" + statusResult);

						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									if (null != registrationProgress) {
										registrationProgress.dismiss();
									}
								}
							});
							AppGlobals.prefs.setFirstRun(true);
							AppGlobals.prefs.setEula(false);

						}
					}
					 
				} 
			}

		});
	
	}
	/**
	 * Handles the android back button press.
	 * 
	 * Dismisses the connecting dialog and cancels all the timers instead of
	 * leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so the back button never closes this screen; it only dismisses the
		// connecting dialog and stops the wait loops.
		DebugLog.logInfo("back", "back");
		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
		if(null != mainTimer)
		mainTimer.cancel();
		if(null != wifiTimer)
		wifiTimer.cancel();
		if(null != retryTimer)
		retryTimer.cancel();
	}

	/**
	 * Initializes the splash screen activity.
	 * 
	 * It loads the preferences and the device id. After an exit on the first run it
	 * closes the app or opens the agreement. Otherwise it gets the default Bluetooth
	 * adapter (finishing when there is none), reads the Bluetooth address and name in
	 * the mainTimer task, loads the mode settings and shows either the serial number
	 * layout (first run), the splash screen or the mode selection.
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The preferences are created first because every later step, including the handlers,
		// reads AppGlobals.prefs.
		AppGlobals.prefs = new AdvisorPreferences(this.getApplicationContext());
		AppGlobals.appContext = this.getApplicationContext();
		DebugLog.logInfo("oncreate splash", "onResume");
		DebugLog.logInfo("SplashScreen_Keyfob","auto_Cellular:" + AppGlobals.prefs.isCellular());
		DebugLog.logInfo("SplashScreen_Keyfob"," Globals.appPrefs.savecurrentAIOSerialNo(Globals.serial_num)"+ AppGlobals.prefs.getAiSerialNo());
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DebugLog.logInfo("Globals.IMEI", "start" + AppGlobals.prefs.getImei());
		
		// A first run always takes ANDROID_ID as the device id and stores it, replacing any
		// earlier value.
		if (AppGlobals.prefs.isFirstRun()) {	
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			AppGlobals.prefs.setImei(androidId);
			AppGlobals.deviceId = AppGlobals.prefs.getImei();
			
		}
		else if ((AppGlobals.prefs.getImei() != null) && (AppGlobals.prefs.getImei().length() == 0)) {
			
					// getDeviceId may throw, for example a SecurityException without the phone
					// permission. The catch keeps deviceId unchanged, and the null checks below
					// choose the next source.
					try {
						AppGlobals.deviceId = phoneMgr.getDeviceId();
						AppGlobals.prefs.setImei(AppGlobals.deviceId);
					} catch (Exception e) {
						
					}
					// Fallback order: the telephony id, then Build.SERIAL, then ANDROID_ID, then a
					// hash of a random number. Each result is stored, so later launches reuse it
					// through the last branch.
					if (AppGlobals.deviceId == null) {
						AppGlobals.deviceId = android.os.Build.SERIAL;
						AppGlobals.prefs.setImei(AppGlobals.deviceId);

						// Build.SERIAL reports "unknown" when it is not available, so that value
						// counts as missing, just as null does.
						if (AppGlobals.deviceId == null || AppGlobals.deviceId.equalsIgnoreCase("unknown")) {

							AppGlobals.deviceId = Settings.Secure.getString(getContentResolver(),
									Settings.Secure.ANDROID_ID);
							AppGlobals.prefs.setImei(AppGlobals.deviceId);

							if (AppGlobals.deviceId == null || AppGlobals.deviceId.equalsIgnoreCase("unknown")) {
								Random tmp = new Random();
								long random = tmp.nextLong();

								// sha1Hex turns the random long into 40 hex characters, which
								// become a fixed id once stored.
								AppGlobals.deviceId = sha1Hex(String.valueOf(random));
								AppGlobals.prefs.setImei(AppGlobals.deviceId);
							}
						}
					}
				}
			  else{
				// A stored non-empty id is reused. A null stored id also lands here, because the
				// check above requires a non-null value.
				AppGlobals.deviceId = AppGlobals.prefs.getImei();
			}
		

		DebugLog.logInfo("", "exit---" + AppGlobals.exitInProgress + "---" + AppGlobals.prefs.isEula());

		// Both flags together are what the first-run exit buttons leave behind. Every path in this
		// branch finishes without building the screen.
		if ((AppGlobals.prefs.isEula() == true) && (AppGlobals.prefs.isFirstRun() == true)) {

			DebugLog.logInfo("", "exit1---" + AppGlobals.exitInProgress + "---" + AppGlobals.prefs.isEula());
			// A relaunch with EXIT true ends the process unless exitRequested is set (onStop sets
			// it); in that case the flag is cleared and the agreement opens instead.
			if (getIntent().getBooleanExtra("EXIT", false)) {
				DebugLog.logInfo("SplashScreen_Keyfob", "In EXIT");
				if (!AppGlobals.exitRequested) {
					finish();
					Process.killProcess(Process.myPid());
					System.exit(0);
					getParent().finish();

				} else {
					AppGlobals.exitRequested = false;
					openAgreement();
					finish();

				}
			} else {
				openAgreement();
				finish();
			}
		} else {
			try {
				DebugLog.logInfo("", "exit---" + AppGlobals.exitInProgress + "---" + AppGlobals.prefs.isEula());
				
				if (AppGlobals.startupTimer != null) {
					AppGlobals.startupTimer.cancel();
				}
				this.listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

				AppGlobals.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				AppGlobals.appActive = true;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				overridePendingTransition(0, 0);
				// The handlers, tasks and popups use currentActivity for their context, for
				// runOnUiThread and for the network checks, so it is set before any of them
				// starts.
				AppGlobals.currentActivity = this;

				AppGlobals.appContext = getApplicationContext();
				AppGlobals.wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

				DebugLog.logInfo("xml", "in exit" + getIntent().getBooleanExtra("EXIT", false) + AppGlobals.exitRequested);
				// On a later run, an EXIT relaunch without exitRequested shows a toast and ends
				// the process; with exitRequested set, the flag is cleared and startup continues.
				if (getIntent().getBooleanExtra("EXIT", false)) {
					DebugLog.logInfo("SplashScreen_Keyfob", "In EXIT");
					if (!AppGlobals.exitRequested) {
						finish();
						Toast.makeText(AppGlobals.appContext,"Not able to communicate with Advisor.Please check if the panel is online.", Toast.LENGTH_LONG).show();

						Process.killProcess(Process.myPid());
						System.exit(0);
						getParent().finish();

					} else {
						AppGlobals.exitRequested = false;
					}
				}

				AppGlobals.xmlClient = PanelXmlClient.getInstance();

				loadLocalRouterIp();

				// Every later path needs the adapter; without one the helper is reset and the
				// activity finishes.
				if (AppGlobals.bluetoothAdapter == null) {
					stateCleaner.reset();
					finish();
					
				} else {

					connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					// Records that WiFi was on when the splash started.
					if (AppGlobals.wifiManager.isWifiEnabled()) {
						AppGlobals.wifiWasEnabled = true;
					}

					
					// A single-tick timer: it cancels itself on its first run, 300 ms after
					// scheduling, whether or not Bluetooth is on. With Bluetooth off, the address
					// and name are therefore not read here.
					mainTimer = new Timer();
					TimerTask mainTimerTask = new TimerTask() {

						@Override
						public void run() {
							DebugLog.logInfo("Splashscreen::", "Bluetooth ennabled" + AppGlobals.bluetoothAdapter.isEnabled());
							DebugLog.logInfo("Splashscreen::","Bluetooth ennabled" + AppGlobals.bluetoothDeviceName);
							if (AppGlobals.bluetoothAdapter.isEnabled()) {

								AppGlobals.bluetoothAddress = Settings.Secure.getString(
										getApplicationContext().getContentResolver(), "bluetooth_address");
								AppGlobals.bluetoothDeviceName = AppGlobals.bluetoothAdapter.getName();
								DebugLog.logInfo("splashscreen","device name" + AppGlobals.bluetoothDeviceName);
								// Angle brackets are stripped: "<unknown>" becomes "unknown"
								// through the first check, and a value such as "<ab>" becomes "ab"
								// through the next two.
								if (AppGlobals.bluetoothAddress != null) {
									if (AppGlobals.bluetoothAddress.equalsIgnoreCase("<unknown>")) {
										AppGlobals.bluetoothAddress = "unknown";

									}
									if (AppGlobals.bluetoothAddress.contains("<")) {

										AppGlobals.bluetoothAddress = AppGlobals.bluetoothAddress.replace("<", "");
									}
									if (AppGlobals.bluetoothAddress.contains(">")) {

										AppGlobals.bluetoothAddress = AppGlobals.bluetoothAddress.replace(">", "");
									}
								}

								// A missing name becomes "", so the requests that send it never
								// get null.
								if (AppGlobals.bluetoothDeviceName == null
										|| AppGlobals.bluetoothDeviceName.equalsIgnoreCase("")) {
									AppGlobals.bluetoothDeviceName = "";
								}
								DebugLog.logInfo("splashscreen", "device name" + AppGlobals.bluetoothDeviceName);

							}
							mainTimer.cancel();

						}

					};
					mainTimer.scheduleAtFixedRate(mainTimerTask, 300, 300);
					
					DebugLog.logInfo("started", "get launch" + AppGlobals.prefs.getLaunch()+ AppGlobals.prefs.isDollar());
					// The mode flags are copied from the preferences here; btnGo_Click can later
					// switch them off but never on.
					AppGlobals.autoLogin = AppGlobals.prefs.isAutoKeyfob();
					AppGlobals.keyfobEnabled = AppGlobals.prefs.isKeyfob();
					AppGlobals.remoteEnabled = AppGlobals.prefs.isRemote();
					AppGlobals.dataEnabled = AppGlobals.prefs.isCellular();
					AppGlobals.smsEnabled = AppGlobals.prefs.isSms();
					DebugLog.logInfo("", "Globals.appPrefs.getFirstRun()"+ AppGlobals.prefs.isFirstRun());
					if (AppGlobals.prefs.isFirstRun()) {
						// Window features must be requested before setContentView, so they come
						// first.
						SplashScreen_Keyfob.super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	
						SplashScreen_Keyfob.super.requestWindowFeature(Window.FEATURE_PROGRESS);
						this.setProgressBarIndeterminateVisibility(true);
						this.setProgressBarVisibility(true);
						this.setContentView(R.layout.serialnolayout);
						
						serialNoTextView = (TextView) findViewById(R.id.serialnoTextview);
						passcodeTextView = (TextView) findViewById(R.id.passcodeTextview);
						panelIpTextView = (TextView) findViewById(R.id.panelIpAddressTextview);
						serialNo1Edit = (EditText) findViewById(R.id.serialno1Edittext);
						serialNo2Edit = (EditText) findViewById(R.id.serialno2Edittext);
						serialNo3Edit = (EditText) findViewById(R.id.serialno3Edittext);
						serialNo4Edit = (EditText) findViewById(R.id.serialno4Edittext);
						serialNo5Edit = (EditText) findViewById(R.id.serialno5Edittext);
						passcodeEdit = (EditText) findViewById(R.id.passcodeEdittext);
						panelIpEdit = (EditText) findViewById(R.id.panelIpAddressEdittext);
						serialNoButton = (ImageButton) findViewById(R.id.serialnobutton);
						continueButton = (Button) findViewById(R.id.continue_btnserialscreen);
						
						// Seeds serialPart1 to serialPart5 so that onFocusChange, which rereads
						// only the fifth field, always sums the lengths of non-null strings.
						AppGlobals.serialPart1 = serialNo1Edit.getText().toString().trim();
						AppGlobals.serialPart2  = serialNo2Edit.getText().toString().trim();
						AppGlobals.serialPart3  = serialNo3Edit.getText().toString().trim();
						AppGlobals.serialPart4  = serialNo4Edit.getText().toString().trim();
						AppGlobals.serialPart5  = serialNo5Edit.getText().toString().trim();
						AppGlobals.passcodeText = passcodeEdit.getText().toString().trim();
						// Only the fifth field reports focus and text changes, so the serial
						// button is checked again whenever that field changes.
						serialNo5Edit.setOnFocusChangeListener(this);
						serialNo5Edit.addTextChangedListener(serialTextWatcher);
						serialNoButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
                                try {
                                	
                                	serialNoButton.setBackgroundResource(R.drawable.checked_pressed);
                                   
                                    // No network: the fields are read, and the no-internet popup
                                    // opens only when 20 characters are present with a masked
                                    // fourth part; in every other case the tap does nothing
                                    // further.
                                    if ((AppGlobals.isCellularConnected(AppGlobals.currentActivity) == false) && (AppGlobals.isWifiConnected(AppGlobals.currentActivity) == false)) {
                                        try {
                                        	
                                       	AppGlobals.serialPart1 = serialNo1Edit.getText().toString().trim();
                                       	AppGlobals.serialPart2  = serialNo2Edit.getText().toString().trim();
                                       	AppGlobals.serialPart3  = serialNo3Edit.getText().toString().trim();
                                       	AppGlobals.serialPart4  = serialNo4Edit.getText().toString().trim();
                                       	AppGlobals.serialPart5  = serialNo5Edit.getText().toString().trim();
                                           serialLength = AppGlobals.serialPart1.length() + AppGlobals.serialPart2.length() + AppGlobals.serialPart3.length()
                                                   + AppGlobals.serialPart4.length() + AppGlobals.serialPart5.length();
                                           DebugLog.logInfo("Globals.serialno4Edittext " + serialLength,AppGlobals.serialPart4);
                                           if ((serialLength == 20) && (AppGlobals.serialPart4.equalsIgnoreCase("****"))) {
                                               popupIntent = new Intent(AppGlobals.appContext, customdialoguepop.class);
                                               popupIntent.putExtra("ComingFrom", "NoInternetconnectiondetected");
                                               popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                               AppGlobals.appContext.startActivity(popupIntent);
                                           }
										} catch (Exception e) {
                                        e.printStackTrace();                                        }
                                        

                                    } else if ((AppGlobals.isCellularConnected(AppGlobals.currentActivity) == true) && (AppGlobals.isWifiConnected(AppGlobals.currentActivity) == false)) {
                                        // Cellular data only: a warning about charges comes first.
                                        // OK submits the serial as in the WiFi case, and Cancel
                                        // ends the process.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AppGlobals.currentActivity);
                                        builder.setMessage("Cellular Data Charges may apply");
                                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            	AppGlobals.serialPart1 = serialNo1Edit.getText().toString().trim();
                                            	AppGlobals.serialPart2  = serialNo2Edit.getText().toString().trim();
                                            	AppGlobals.serialPart3  = serialNo3Edit.getText().toString().trim();
                                            	AppGlobals.serialPart4  = serialNo4Edit.getText().toString().trim();
                                            	AppGlobals.serialPart5  = serialNo5Edit.getText().toString().trim();
                                                serialLength = AppGlobals.serialPart1.length() + AppGlobals.serialPart2.length() + AppGlobals.serialPart3.length()
                                                        + AppGlobals.serialPart4.length() + AppGlobals.serialPart5.length();
                                                DebugLog.logInfo("SplashScreen_Keyfob",AppGlobals.serialPart4);
                                                // Submitting needs exactly 20 characters. A masked
                                                // fourth part "****" means the form shows only the
                                                // last four digits, so only serialPart5 is sent;
                                                // otherwise the five parts are joined, e.g. "1234",
                                                // "5678", "9012", "3456" and "7890" give
                                                // "12345678901234567890", which is also kept in
                                                // fullSerial.
                                                if (serialLength == 20) {
                                                    if (AppGlobals.serialPart4.equalsIgnoreCase("****")) {
                                                        DebugLog.logInfo("SplashScreen_Keyfob",AppGlobals.serialPart5);
                                                        new SerialNumberTask(AppGlobals.serialPart5).execute();
                                                    } else {
                                                        AppGlobals.fullSerial = AppGlobals.serialPart1
                                                                + AppGlobals.serialPart2
                                                                + AppGlobals.serialPart3
                                                                + AppGlobals.serialPart4
                                                                + AppGlobals.serialPart5;
                                                        new SerialNumberTask(AppGlobals.fullSerial).execute();
                                                    }
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                               Process.killProcess(android.os.Process.myPid());
                                               System.exit(0);
                                               getParent().finish();
                                            }
                                        });
                                        builder.show();


                                    } else {
                                    	
                                    	// WiFi connected, with or without cellular data: the same
                                    	// submission runs without a warning.
                                    	AppGlobals.serialPart1 = serialNo1Edit.getText().toString().trim();
                                    	AppGlobals.serialPart2  = serialNo2Edit.getText().toString().trim();
                                    	AppGlobals.serialPart3  = serialNo3Edit.getText().toString().trim();
                                    	AppGlobals.serialPart4  = serialNo4Edit.getText().toString().trim();
                                    	AppGlobals.serialPart5  = serialNo5Edit.getText().toString().trim();
                                        serialLength = AppGlobals.serialPart1.length() + AppGlobals.serialPart2.length() + AppGlobals.serialPart3.length()
                                                + AppGlobals.serialPart4.length() + AppGlobals.serialPart5.length();
                                        DebugLog.logInfo("SplashScreen_Keyfob",AppGlobals.serialPart4);
                                        if (serialLength == 20) {
                                            if (AppGlobals.serialPart4.equalsIgnoreCase("****")) {
                                                DebugLog.logInfo("SplashScreen_Keyfob",AppGlobals.serialPart5);
                                                new SerialNumberTask(AppGlobals.serialPart5).execute();
                                            } else {
                                                AppGlobals.fullSerial = AppGlobals.serialPart1
                                                        + AppGlobals.serialPart2
                                                        + AppGlobals.serialPart3
                                                        + AppGlobals.serialPart4
                                                        + AppGlobals.serialPart5;
                                                new SerialNumberTask(AppGlobals.fullSerial).execute();
                                            }
                                        }
                                    }
                                }catch(Exception e){
                                	e.printStackTrace();
                                }
                                
								
							}
						});
						
						((ImageView)findViewById(R.id.exit)).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									
								 // SiteRestarter.restartApp is called first when a serial number
								 // is stored; the rest repeats the exit sequence of
								 // setupClickListeners.
								 if(AppGlobals.prefs.getAiSerialNo() !=null && AppGlobals.prefs.getAiSerialNo().length()>0){
										
									 SiteRestarter.restartApp();
								 
								        } }catch (Exception e) {
									e.printStackTrace();
								}
								DebugLog.logInfo("exit", "Firstexit 1");
								if (AppGlobals.prefs.isFirstRun() == true) {
									AppGlobals.prefs.setEula(true);
									AppGlobals.exitInProgress = true;
								}
								DebugLog.logInfo("exit", "exit" + AppGlobals.connectionMode);
								clearGlobalState();
								AppGlobals.exitCounter = 0;
								if (AppGlobals.connectionMode == 1) {

									String tstamp = panelService.currentTimestamp();
									String status = panelService.buildLogoutRequest(tstamp);

									if ((status.compareTo(AppGlobals.writeSuccess) == 0)) {

										// Inbox Reset
										try {
											ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.smsTag);
										} catch (ExceptionInInitializerError e) {
											e.printStackTrace();
										} catch (NoClassDefFoundError e) {
											e.printStackTrace();
										}
										stateCleaner.reset();

										Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("EXIT", true);
										startActivity(intent);
										System.exit(0);
									}
								} else {

									// Inbox Reset
									try {
										ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.smsTag);
									} catch (ExceptionInInitializerError e) {
										e.printStackTrace();
									} catch (NoClassDefFoundError e) {
										e.printStackTrace();
									}
									stateCleaner.reset();

									Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("EXIT", true);
									startActivity(intent);
									System.exit(0);
								}
								
							}

						});
						
						
						// A first run forces mode 0 and the first background.
						AppGlobals.prefs.setMode(0);
						AppGlobals.backgroundResource = R.drawable.background_main_one;

						try {
							connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// clearExitFlag points localIp at the ping host, and the flags below mark
						// the remote flow with connection type 4 for the registration.
						clearExitFlag();
						AppGlobals.autoLoginLocal = false;
						AppGlobals.remoteFlow = true;
						AppGlobals.cloudFlow = false;
						AppGlobals.connectionType = 4;
						// The adapter was checked for null above, so its name is read directly.
						AppGlobals.bluetoothDeviceName = AppGlobals.bluetoothAdapter.getName();
						AppGlobals.bluetoothAddress = Settings.Secure.getString(getApplicationContext()
								.getContentResolver(), "bluetooth_address");

						
						// This is the same view as continueButton, looked up again by its id.
						Button loginButton = (Button)findViewById(R.id.continue_btnserialscreen);
							passcodeField = (EditText) findViewById(R.id.passcodeEdittext);
							loginButton.setOnClickListener(new OnClickListener() {

							    @Override
							    public void onClick(View v) {

							        String editTextFieldStringpassCode = passcodeField.getText().toString().trim();
							        String s_number = AppGlobals.fullSerial.trim();
							        
							        DebugLog.logInfo("mac " + s_number,"  code entered");
							        // Continuing needs a passcode of at least 8 characters and a
							        // fullSerial of at least 20; in this class fullSerial is set
							        // only by the serial button and onResume. For example, a
							        // 7-character passcode is rejected with the toast.
							        if ((editTextFieldStringpassCode.length() < 8) || (s_number.length() < 20)) {
							            // length not accepted.
							            Toast.makeText(SplashScreen_Keyfob.this,
							                            "Please enter valid details.",
							                            Toast.LENGTH_SHORT).show();
							        }
							        else{
							       new RegistrationTask(s_number, editTextFieldStringpassCode).execute();
							        }
							    }
							});

					} else {

						SplashScreen_Keyfob.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						// Background 1, 2 or 3 picks that background; any other value falls back
						// to the first one.
						int bg = AppGlobals.prefs.getBackground();
						DebugLog.logInfo("background", "background" + bg);
						if (bg == 1) {
							AppGlobals.backgroundResource = R.drawable.background_main_one;
						} else if (bg == 2) {
							AppGlobals.backgroundResource = R.drawable.background_main_two;
						} else if (bg == 3) {
							AppGlobals.backgroundResource = R.drawable.background_main_three;
						} else {
							AppGlobals.backgroundResource = R.drawable.background_main_one;
						}

						AppGlobals.mode = AppGlobals.prefs.getMode();
						AppGlobals.bluetoothMac = AppGlobals.prefs.getMac();
						DebugLog.logInfo("SplashScreen_Keyfob", "" + AppGlobals.prefs.getMac());
						AppGlobals.localIp = AppGlobals.prefs.getIp();
						AppGlobals.cloudHost = AppGlobals.prefs.getPingIp();
						AppGlobals.btName = AppGlobals.prefs.getBtName();
						AppGlobals.ddns = AppGlobals.prefs.getDdns();
						panelService = PanelXmlClient.getInstance();
						// sessionHandler is registered on later runs only.
						panelService.setStaticHandler(sessionHandler);

						// Mode 0 connects straight away; any other mode waits for the Go button.
						if (AppGlobals.mode == 0) {
							showConnectingScreen();
						} else {
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							setContentView(R.layout.utc_modeselection);
							goButton = (Button) findViewById(R.id.btnGo);
							smsCheckBox = (CheckBox) findViewById(R.id.chkSms);

							smsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									// The box unchecks itself at once, so btnGo_Click always turns
									// smsEnabled off.
									if (isChecked) {
										Toast.makeText(SplashScreen_Keyfob.this, AppGlobals.appContext
												.getString(R.string.sms_not_available), Toast.LENGTH_LONG).show();
										buttonView.setChecked(false);
									}
								}
							});
						}
					}

					messageHandler = new Handler() {

						@Override
						public void handleMessage(Message msg) {

							// Any message shows the text for lastErrorCode as a toast; a code of
							// -1 shows nothing.
							if (AppGlobals.lastErrorCode != -1) {

								ErrorMessages errMessages = ErrorMessages.getInstance();
								String errMessage = errMessages.getErrorMessage(AppGlobals.lastErrorCode);

								Toast errToast = Toast.makeText(SplashScreen_Keyfob.this, errMessage, Toast.LENGTH_SHORT);
								errToast.show();
							}
						}
					};
					
				}
			} catch (NullPointerException e){
				// Both catches only print the trace, so onCreate returns with whatever was set up
				// before the failure.
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * The TextWatcher of the last serial number field.
	 * 
	 * Shows the serial number button once the five fields hold 20 characters
	 * and hides it otherwise.
	 */
	private final TextWatcher serialTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the field to empty leaves the button as it was. Otherwise all five fields
			// are read again: 4+4+4+4+4 = 20 shows and enables the button, while 4+4+4+4+3 = 19
			// hides and disables it.
			if (s.length() != 0) {
				
				AppGlobals.serialPart1 = serialNo1Edit.getText().toString().trim();
				AppGlobals.serialPart2  = serialNo2Edit.getText().toString().trim();
				AppGlobals.serialPart3  = serialNo3Edit.getText().toString().trim();
				AppGlobals.serialPart4  = serialNo4Edit.getText().toString().trim();
				AppGlobals.serialPart5  = serialNo5Edit.getText().toString().trim();
				serialLength = AppGlobals.serialPart1.length() + AppGlobals.serialPart2.length() + AppGlobals.serialPart3.length()
						+ AppGlobals.serialPart4.length() + AppGlobals.serialPart5.length();
				if (serialLength == 20) {
					serialNoButton.setEnabled(true);
					serialNoButton.setVisibility(View.VISIBLE);
					serialNoButton.setBackgroundResource(R.drawable.checked);
				} else {
					serialNoButton.setEnabled(false);
					serialNoButton.setVisibility(View.INVISIBLE);
					serialNoButton.setBackgroundResource(R.drawable.checked);
				}

			}
		}

	};
	
	/**
	 * Destroys the activity.
	 * 
	 * Clears the stored Bluetooth name, stops the Bluetooth connector,
	 * dismisses the connecting dialog and stops the timers.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		// The stored Bluetooth name is cleared on every destroy.
		AppGlobals.prefs.setBtName("");
		if (null != AppGlobals.bluetoothConnector) {
			// Stops the shared connector even though it is kept in AppGlobals; onResume calls
			// start on it again when its state is 0.
			AppGlobals.bluetoothConnector.stop();
		}
		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
		if(null != mainTimer)
		mainTimer.cancel();
		if (null != wifiTimer)
		wifiTimer.cancel();
		if (null != retryTimer)
		retryTimer.cancel();

	}

	/**
	 * Tries a socket connection to the local panel address and, if that fails, to the
	 * cloud host, and then continues with the matching connection path.
	 */
	private class SocketProbeTask extends AsyncTask<String, Void, String> {

		protected String connectSocket(String... params) {
			String result = "";
			try {

				DebugLog.logInfo("TASK ", AppGlobals.localIp);
				// The socket is kept in AppGlobals.socket and is not closed here.
				AppGlobals.socket = new Socket();
				// Each probe waits at most 2 s, so a double failure takes about 4 s. A localPort
				// string that cannot be parsed throws NumberFormatException, which is caught like
				// a connect failure and leads to the cloud probe.
				SocketAddress sockaddr = new InetSocketAddress(AppGlobals.localIp, Integer.parseInt(AppGlobals.localPort));
				AppGlobals.socket.connect(sockaddr, 2000); 

				result = "Connect_through_local_WiFi";
				

			} catch (Exception e) {

				e.printStackTrace();
				try {
					DebugLog.logInfo("TASK ", AppGlobals.localIp);
					AppGlobals.socket = new Socket();
					// The cloud probe uses cloudHost, which onCreate loads from the ping IP,
					// together with cloudPort.
					SocketAddress sockaddr = new InetSocketAddress(AppGlobals.cloudHost, Integer.parseInt(AppGlobals.cloudPort));
					AppGlobals.socket.connect(sockaddr, 2000); 
					result = "Connect_through_local_Cloud";
				} catch (Exception e_cloud) {

					e_cloud.printStackTrace();
					result = "unabletoconnect";
				}

			}
			return result;
		}

		/**
		 * Called from onPostExecute on the UI thread, so it may change the views. Local success
		 * sets type 3 and connects through connectToLocalNetwork, cloud success sets type 4 and
		 * starts WifiConnectTask, and failure shows network_wrong.
		 */
		public void onSocketResult(String result) {
			if (result.equalsIgnoreCase("Connect_through_local_WiFi")) {
				AppGlobals.connectionType = 3;
				AppGlobals.remoteEnabled = true;
				DebugLog.logInfo("SplashScreen_Keyfob", "hasWI_FIConnection connect in local");
				AppGlobals.connectAttempt = 0;
				// changeConfig true makes connectToLocalNetwork load the stored router IP and run
				// its setup.
				connectToLocalNetwork(true, "");
			} else if (result.equalsIgnoreCase("Connect_through_local_Cloud")) {
				DebugLog.logInfo("SplashScreen_Keyfob", "hasWI_FIConnection connect through external");
				AppGlobals.connectionType = 4;
				AppGlobals.remoteEnabled = true;
				AppGlobals.connectAttempt = 0;
				new WifiConnectTask().execute();
			} else {
				
				connectingText.setVisibility(View.INVISIBLE);
				connectProgressBar.setVisibility(View.INVISIBLE);
				displayText.setVisibility(View.VISIBLE);
				displayText.setText(R.string.network_wrong);
			}

		}

		@Override
		protected String doInBackground(String... params) {
			return connectSocket(params);
		}

		@Override
		public void onPostExecute(String result) {
			onSocketResult(result);
		}

	}

	/**
	 * Connects over Bluetooth when it is enabled and keyfob mode is on; otherwise
	 * reports whether WiFi or cellular data is available and continues with that.
	 */
	private class BluetoothCheckTask extends AsyncTask<Void, Void, String> {

		boolean bluetoothEnabled;
		private int retryCount = 0;
		Timer pollTimer = new Timer();

		protected String checkBluetooth(Void... voids) {
			String result = "";

			AppGlobals.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// onResume starts this task only after getDefaultAdapter returned non-null. Bluetooth
			// needs a stored MAC; without one the network is used.
			if (AppGlobals.bluetoothAdapter.isEnabled() && (AppGlobals.prefs.isKeyfob()) && !AppGlobals.bluetoothMac.equals("")) {
				// Built with the application context, unlike connectBluetooth, which passes this
				// activity.
				AppGlobals.bluetoothConnector = new BluetoothConnector(getApplicationContext(), bluetoothHandler,
						PanelXmlClient.eventHandler);
				AppGlobals.connectAttempt = 0;

				try {
					// Polls every 300 ms. When Bluetooth is on, it connects once and stops;
					// otherwise it counts misses and stops after maxPollCount of them, e.g. a
					// maxPollCount of 10 gives up after 3 s.
					TimerTask maxTimeTask = new TimerTask() {
						@Override
						public void run() {
							try {
								// If isEnabled throws, bluetoothEnabled keeps its last value,
								// which is false on the first tick.
								bluetoothEnabled = AppGlobals.bluetoothAdapter.isEnabled();
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (bluetoothEnabled) {
								BluetoothDevice device = AppGlobals.bluetoothAdapter
										.getRemoteDevice(AppGlobals.bluetoothMac);
								AppGlobals.bluetoothConnector.connect(device);
								pollTimer.cancel();

							} else if (!bluetoothEnabled) {
								retryCount++;
								if (retryCount == AppGlobals.maxPollCount) {
									pollTimer.cancel();

								}
							}

						}
					};
					pollTimer.scheduleAtFixedRate(maxTimeTask, 300, 300); 
				} catch (Exception e) {
					e.printStackTrace();
					pollTimer.cancel();
				}
				// The result is returned at once, before the timer connects; Bluetooth progress
				// arrives through bluetoothHandler.
				result = "BTConnection";

			} else if (AppGlobals.isWifiConnected(AppGlobals.currentActivity)) {
				result = "hasWI_FIConnection";

			} else if (AppGlobals.isCellularConnected(AppGlobals.currentActivity)) {
				result = "Connecttocloudviadata";

			} else {
				result = "unable_toreach";
			}

			return result;
		}

		/**
		 * Runs on the UI thread. "BTConnection" needs nothing here. WiFi goes through
		 * SocketProbeTask to choose between local and cloud, cellular data goes to
		 * CloudConnectTask, and no network shows unable_toreach.
		 */
		protected void onBluetoothResult(String result) {
			super.onPostExecute(result);

			DebugLog.logInfo("SplashScreen_Keyfob", "hasWI_FIConnection" + result);

			if (result.equalsIgnoreCase("hasWI_FIConnection")) {
				DebugLog.logInfo("SplashScreen_Keyfob", "hasWI_FIConnection");

				new SocketProbeTask().execute();
			} else if (result.equalsIgnoreCase("Connecttocloudviadata")) {
				DebugLog.logInfo("SplashScreen_Keyfob", "Connecttocloudviadata");

				AppGlobals.connectionType = 4;

				AppGlobals.remoteEnabled = true;
				AppGlobals.connectAttempt = 0;

				new CloudConnectTask().execute();

			} else if (result.equalsIgnoreCase("unable_toreach")) {
				

				connectingText.setVisibility(View.INVISIBLE);
				connectProgressBar.setVisibility(View.INVISIBLE);
				displayText.setVisibility(View.VISIBLE);

				displayText.setText(R.string.unable_toreach);
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			return checkBluetooth(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onBluetoothResult(result);
		}

	}

	/**
	 * Polls the cpx response every 300ms until it holds the status for the given key,
	 * then opens the keypad or auto login screen when the status is the remote OK status.
	 */
	private class CpxServerConnectTask extends AsyncTask<Void, Void, String> {
		private int retryCount = 0;

		Timer pollTimer = new Timer();
		private String expectedKey;

		/**
		 * The key is the timestamp of the request whose answer is awaited.
		 */
		public CpxServerConnectTask(String key) {
			this.expectedKey = key;
		}

		/**
		 * Only schedules the poll and returns null at once. onPostExecute then calls
		 * onServerResponse(null), which does nothing; the real handling is the timer thread's own
		 * call.
		 */
		protected String pollServerResponse(Void... params) {
			DebugLog.logInfo("SplashScreen_Keyfob", " CPXServerConnectTask doInBackground" + AppGlobals.cpxResponse);
			try {
				TimerTask maxTimeTask = new TimerTask() {
					@Override
					public void run() {
						// A response matches when it is longer than 2 characters and contains both
						// the key and "status=".
						if ((AppGlobals.cpxResponse.length() > 2)
								&& AppGlobals.cpxResponse.contains(expectedKey)
								&& AppGlobals.cpxResponse.contains("status=")) {
							pollTimer.cancel();
							onServerResponse(AppGlobals.cpxResponse);
						} else {
							// After maxPollCount misses, that is maxPollCount × 300 ms, "timeout"
							// is passed on. onServerResponse ignores it, so a timeout ends the
							// polling without any message.
							retryCount++;
							if (retryCount == AppGlobals.maxPollCount) {
								onServerResponse("timeout");
								pollTimer.cancel();
							}
						}
					}
				};

				pollTimer.scheduleAtFixedRate(maxTimeTask, 300, 300); 
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onServerResponse(String result) {
			super.onPostExecute(result);
			// Only a non-empty result other than "timeout" is handled; null, empty and "timeout"
			// all fall through with no effect.
			if ((TextUtils.isEmpty(result)) || (!result.equalsIgnoreCase("timeout"))) {

				if (!TextUtils.isEmpty(result)) {

					statusResult = panelService.parseAagStatus(AppGlobals.cpxResponse, expectedKey);
					DebugLog.logInfo("SplashScreen_Keyfob", "getCPXServerConnectFromResponse:" + statusResult);

					// Cleared after parsing so that the next poll cannot match this old answer.
					AppGlobals.cpxResponse = "";
					try {
						// Statuses "11" and "4" replace the connecting text with the delete
						// string; the views are looked up again inside the posted Runnable.
						if ((statusResult.equalsIgnoreCase("11")) || (statusResult.equalsIgnoreCase("4"))) {
							AppGlobals.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									displayText = (TextView) findViewById(R.id.Displaytext);
									connectingText = (TextView) findViewById(R.id.Connectingtext);
									connectProgressBar = (ProgressBar) findViewById(R.id.ProgressBarsplashscreen);

									connectingText.setVisibility(View.INVISIBLE);
									connectProgressBar.setVisibility(View.INVISIBLE);
									displayText.setVisibility(View.VISIBLE);

									displayText.setText(R.string.delete);

									
									}
							});

						}
						// Only the remote OK status leaves this screen. Over Bluetooth (2) or
						// local WiFi (3), auto keyfob goes to AutoLogin. Every other case,
						// including the cloud types 4 and 5, opens the keypad with ComingFrom
						// "Remote", but for auto keyfob on the local link, whose connect has
						// started AutoLogin.
						if (statusResult.compareTo(AppGlobals.remoteOkStatus) == 0) {
							
							if ((AppGlobals.connectionType == 3)
									|| (AppGlobals.connectionType == 2)) {
								if (AppGlobals.prefs.isAutoKeyfob()) {
									DebugLog.logInfo("SplashScreen_Keyfob", "Autologin 2504");
									Intent i = new Intent(getApplicationContext(), AutoLogin.class);
									startActivity(i);
								} else {
									Intent i = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
									i.putExtra("ComingFrom", "Remote");
									
									startActivity(i);
								}

								
							} else if (!(AppGlobals.autoLoginLocal && AppGlobals.prefs.isAutoKeyfob())) {
								Intent i = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
								i.putExtra("ComingFrom", "Remote");
								
								startActivity(i);
							}

						}
						pollTimer.cancel();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

		}

		@Override
		protected String doInBackground(Void... params) {
			return pollServerResponse(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onServerResponse(result);
		}

	}

	/**
	 * Returns the last status result.
	 */
	public class PanelStatusTask extends AsyncTask<String, Void, String> {

		protected String getPanelStatus(String... params) {
			
			return statusResult;
		}

		@Override
		protected String doInBackground(String... params) {
			return getPanelStatus(params);
		}

	}
	
	/**
	 * Connects to the panel through the cloud over cellular data.
	 * 
	 * Runs only on the first attempt when a ping IP is stored and data mode is on.
	 * After connecting it waits up to 60 checks, 2 seconds apart, for the panel to
	 * come online and then runs the login flow.
	 */
	private class CloudConnectTask extends AsyncTask<Void, Void, Object> {

		public String connectCloudData(String... params) {
			String result;
			try {

				// Runs only if no WifiConnectTask or CloudConnectTask has run before on this
				// activity instance.
				if (SplashScreen_Keyfob.this.firstAttempt) {
					SplashScreen_Keyfob.this.firstAttempt = false;
					if (!AppGlobals.prefs.getPingIp().equalsIgnoreCase("") && AppGlobals.dataEnabled) {

						// clearExitFlag points localIp at the ping host before the client is
						// created.
						clearExitFlag();
						AppGlobals.autoLoginLocal = false;
						AppGlobals.remoteFlow = false;
						AppGlobals.cloudFlow = true;
						// Type 5 marks the cloud link over cellular data; wifiHandler logs it as a
						// data connection once connected.
						AppGlobals.connectionType = 5;

						AppGlobals.panelClient = new PanelClient(SplashScreen_Keyfob.this.getApplicationContext(), wifiHandler,
								PanelXmlClient.eventHandler);

						// loginHandler receives the panel-offline notice from this client.
						AppGlobals.panelClient.setOfflineHandler(loginHandler);

						connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

						if (null != networkInfo && AppGlobals.isCellularConnected(AppGlobals.currentActivity)) {
							// The dialog is dismissed only while connectAttempts is still 0.
							if (connectAttempts == 0 && connectingDialog != null && connectingDialog.isShowing()) {
								connectingDialog.dismiss();
							}
							try {
								// Connects only when the internet check passes; otherwise nothing
								// further happens and the task returns "".
								if (AppGlobals.isInternetReachable(SplashScreen_Keyfob.this)
										&& AppGlobals.panelClient.connect()) {
									AppGlobals.panelLinkState = 1;
									try {
										AppGlobals.panelClient.requestStatus();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// The status is requested first, and the wait below runs only
									// while panelState is not yet 5.
									if (AppGlobals.panelState != 5) {
										
										// The wait checks panelState 200 ms after it starts and
										// then every 2 s, so 60 checks take about 200 ms + 59 × 2
										// s ≈ 118 s.
										retryTimer = new Timer();
										waitCountdown = 60;
										TimerTask waitTaskTimer = new TimerTask() {

											@Override
											public void run() {
												// Panel state 5 stops the wait and both timers, then
												// runs the login flow on the UI thread.
												if (AppGlobals.panelState == 5) {
													waitCountdown = 0;
													if (AppGlobals.panelState == 5) {
														retryTimer.cancel();
														mainTimer.cancel();
														overridePendingTransition(R.anim.zoom_enter,
																R.anim.zoom_exit);
														
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																runLoginFlow();
																
															}

														});
													}

												} else {
													waitCountdown--;
													DebugLog.logInfo("splash screen","waiting for aio to come online" + waitCountdown);
													// At zero the count is reset and the timers stop,
													// with no further attempt.
													if (waitCountdown == 0) {
														
														waitCountdown = 60;
														retryTimer.cancel();
														mainTimer.cancel();

													}
												}
											}

										};

										retryTimer.scheduleAtFixedRate(waitTaskTimer, 200, 2000);
									}
								}

							} catch (Exception e) {
								// Every exception from the connect is swallowed; only a
								// ConnectException prints a trace.
								if (e instanceof ConnectException) {
									e.printStackTrace();
								}
							}

						}
					}
				}
				// "" means the task finished and null means it threw; only a non-null result
				// dismisses wifiProgress.
				result = "";
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		public void onCloudResult(String result) {
			if (null != result) {
				if (null != wifiProgress)
					wifiProgress.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			return connectCloudData();
		}

		@Override
		public void onPostExecute(Object result) {
			onCloudResult((String) result);
		}

		@Override
		public void onPreExecute() {
		

		}
	}
	/**
	 * Connects to the panel through the cloud over WiFi.
	 * 
	 * Runs only on the first attempt when a ping IP is stored and remote mode is on.
	 * After connecting it waits up to 60 checks, 2 seconds apart, for the panel to
	 * come online, showing the countdown, and then moves on to auto login or the
	 * login flow.
	 */
	private class WifiConnectTask extends AsyncTask<Void, Void, Object> {

		public String connectViaWifi(String... params) {
			String result;
			try {
				// Shares the firstAttempt gate with CloudConnectTask.
				if (SplashScreen_Keyfob.this.firstAttempt) {
					SplashScreen_Keyfob.this.firstAttempt = false;
					// Needs a stored ping IP and remote mode; connectionType 4 is what wifiHandler
					// logs as a WiFi connection.
					if (!AppGlobals.prefs.getPingIp().equalsIgnoreCase("") && AppGlobals.remoteEnabled) {
						clearExitFlag();
						AppGlobals.autoLoginLocal = false;
						AppGlobals.remoteFlow = true;
						AppGlobals.cloudFlow = false;
						AppGlobals.connectionType = 4;
						AppGlobals.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						AppGlobals.panelClient = new PanelClient(SplashScreen_Keyfob.this.getApplicationContext(), wifiHandler,
								PanelXmlClient.eventHandler);
						AppGlobals.panelClient.setOfflineHandler(loginHandler);
						connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

						if (AppGlobals.isWifiConnected(AppGlobals.currentActivity) && AppGlobals.remoteEnabled) {
							if (connectAttempts == 0 && connectingDialog != null && connectingDialog.isShowing()) {
								connectingDialog.dismiss();
							}
							try {
								
								if (AppGlobals.isInternetReachable(SplashScreen_Keyfob.this)
										&& AppGlobals.panelClient.connect()) {
										
									AppGlobals.panelLinkState = 1;
									try {
										AppGlobals.panelClient.requestStatus();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// The same wait as in CloudConnectTask: a first check after
									// 200 ms, then one every 2 s, giving up after 60 checks.
									if (AppGlobals.panelState != 5) {
										
										retryTimer = new Timer();
										waitCountdown = 60;
										TimerTask waitTaskTimer = new TimerTask() {

											@Override
											public void run() {
												if (AppGlobals.panelState == 5) {
													waitCountdown = 0;
													if (AppGlobals.panelState == 5) {
														
														retryTimer.cancel();
														mainTimer.cancel();
														
														overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																// The dismiss and the next step are posted
																// separately, but they run in the order they were
																// posted on the UI thread.
																if ((connectingDialog != null)
																		&& connectingDialog.isShowing()) {
																	connectingDialog.dismiss();
																}
															}

														});

														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																
																// autoLoginLocal was set false above, so unless it
																// changes in the meantime this ends in runLoginFlow.
																if (AppGlobals.autoLoginLocal) {
																	if (AppGlobals.prefs.isAutoKeyfob()) {
																		DebugLog.logInfo("SplashScreen_Keyfob", "Autologin 5968");
																		Intent i = new Intent(getApplicationContext(),
																				AutoLogin.class);
																		startActivity(i);
																	} else {

																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				runLoginFlow();
																			}
																		});

																	}
																} else {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			runLoginFlow();
																		}
																	});
																}

															}

														});
													}

												} else {
													waitCountdown--;
													DebugLog.logInfo("splash screen",	"waiting for aio to come online"+ waitCountdown);
													if (waitCountdown == 0) {
														waitCountdown = 60;
														retryTimer.cancel();
														mainTimer.cancel();
													} else {
														// Each waiting tick shows the remaining count; a
														// dialog that exists but is hidden is rebuilt and
														// shown through showConnectingDialog.
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																DebugLog.logInfo("splash screen","waiting for aio to come online"+ waitCountdown);
																if (null != connectingDialog) {
																	if (!connectingDialog.isShowing()) {
																		showConnectingDialog();
																	}
																	connectingDialog.setMessage("Trying to Connect to Advisor via WiFi Network \n\t\t\t\t\t\t"
																			+ waitCountdown);

																}
															}

														});
													}
												}
											}

										};

										
										retryTimer.scheduleAtFixedRate(waitTaskTimer, 200, 2000);
									}
								}

							} catch (Exception e) {
								if (e instanceof ConnectException) {
									e.printStackTrace();
								}
							}

						}
					}
				}
				result = "";
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		public void onWifiResult(String result) {
			if (null != result) {
				if (null != wifiProgress) {
					wifiProgress.dismiss();
				}
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			return connectViaWifi();
		}

		@Override
		public void onPostExecute(Object result) {
			onWifiResult((String) result);
		}

		@Override
		public void onPreExecute() {
			if (null != wifiProgress) {

				wifiProgress = new ProgressDialog(SplashScreen_Keyfob.this);
				wifiProgress.setMessage("Connecting to Wifi Network");
				wifiProgress.setIndeterminate(true);
				wifiProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
				wifiProgress.setCancelable(true);

				wifiProgress.show();

			}

		}
	}
	/**
	 * Sends the serial number (or its last 4 digits) to the server and updates the
	 * serial number form according to the panel state that comes back:
	 * 13 found, 109 not unique, 108 not found, 110 panel offline.
	 */
	public class SerialNumberTask extends AsyncTask<Integer, Void, Integer> {
		
		/**
		 * The serial, or its last four digits, becomes AppGlobals.registrationSerial, which
		 * sendSerialNumber and, on a first run, runLoginFlow use.
		 */
		public SerialNumberTask(String serialNo) {
			
			DebugLog.logInfo("serialno5Edittext ",serialNo);
			AppGlobals.registrationSerial = serialNo;
			if (registrationProgress != null) {
				registrationProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}

		}

		/**
		 * Returns 1 only when the send or the setup throws; every other path, including no
		 * internet or a failed connect, returns 0.
		 */
		protected Integer submitSerial(Integer... resId) {
			Integer result;

			try {

					if (AppGlobals.isInternetReachable(AppGlobals.currentActivity)) {
						AppGlobals.panelClient = new PanelClient(SplashScreen_Keyfob.this, wifiHandler, PanelXmlClient.eventHandler);
						if(AppGlobals.panelClient.connect()){
						
						try {
							
							DebugLog.logInfo("Globals.serial_num",AppGlobals.registrationSerial);
							
							AppGlobals.panelClient.sendSerialNumber(AppGlobals.registrationSerial);
							
						} catch (Exception e) {
							e.printStackTrace();
							result = 1;

							return result;
						}
						
						
						
									// The answer arrives later through panelState; the wait starts
									// unless panelState is -1.
									if (AppGlobals.panelState != -1) {
										
										
										// Checks every 2 s, after a first delay of 200 ms, for
										// states 13, 109, 108 and 110. This task sets
										// waitCountdown but never decrements it, so the checks go
										// on until one of those states arrives or a lifecycle
										// callback cancels retryTimer.
										retryTimer = new Timer();
										waitCountdown = 60;
										TimerTask waitTaskTimer = new TimerTask() {

											@Override
											public void run() {
												
												if(AppGlobals.panelState == 13){
													
													waitCountdown = 0;
												
												
												if (AppGlobals.panelState == 13) {
													
													try {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																
																// State 13 fills the form from fullSerial in
																// four-character slices, so fullSerial needs at
																// least 20 characters: "12345678901234567890" gives
																// 1234, 5678, 9012, 3456 and 7890.
																serialNo1Edit.setText((AppGlobals.fullSerial).substring(0, 4));
																serialNo2Edit.setText((AppGlobals.fullSerial).substring(4, 8));
																serialNo3Edit.setText((AppGlobals.fullSerial).substring(8, 12));
																serialNo4Edit.setText((AppGlobals.fullSerial).substring(12, 16));
																serialNo5Edit.setText((AppGlobals.fullSerial).substring(16, 20));
																serialNoButton.setBackgroundResource(R.drawable.checked_over);
																serialNoButton.setEnabled(false);
																
																

																// A serialStatus of 0 leaves the passcode locked,
																// 196 or more unlocks passcode entry, and below 196
																// the form is masked so that only the last four
																// digits can be entered next.
																if(0 == AppGlobals.serialStatus ){
																	
																} else if (AppGlobals.serialStatus >= 196) {
																	passcodeEdit.setText("");
																	passcodeEdit.setEnabled(true);
																	passcodeEdit.setClickable(true);
																	passcodeEdit.setFocusable(true);
																	passcodeEdit.setFocusableInTouchMode(true);
																	passcodeEdit.setBackgroundResource(R.drawable.textbox_border);
																	
																	
																	
																	passcodeEdit.setTextColor(Color.parseColor("#000000"));
																	
																	passcodeTextView.setTextColor(Color.parseColor("#ffffff"));
																	continueButton.setEnabled(true);
																	continueButton.setTextColor(Color.parseColor("#000000"));
                                                                      DebugLog.logInfo("Globals.serialno",AppGlobals.fullSerial);

																	  
																	try {
																	if (customDialog != null && customDialog.isShowing()) {
																		AppGlobals.panelState = 0;
																		
																		
																		dialogProgressBar.setVisibility(View.INVISIBLE);
																		dialogText.setText("Connected To AdvisorSync Server...");
																		try {
																			Thread.sleep(2000);
																			customDialog.dismiss();
																			
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																		
																	}
																	} catch(Exception e) {
																		e.printStackTrace();
																	}
																	
																
																} else if (AppGlobals.serialStatus < 196) {
																	
																	try {
																		if (customDialog != null && customDialog.isShowing()) {
																			dialogText.setText(R.string.firmwareversioninfo);
																			
																			
																			dialogProgressBar.setVisibility(View.INVISIBLE);
																			dialogFinishButton.setVisibility(View.VISIBLE);
																			dialogFinishButton.setEnabled(true);
																			dialogFinishButton.setTextColor(Color.BLACK);
																			dialogFinishButton.setOnClickListener(new OnClickListener() {
																				
																				@Override
																				public void onClick(View v) {
																					customDialog.dismiss();
																					
																				}
																			});
																			
																		}
																	} catch(Exception e) {
																		e.printStackTrace();
																	}
																	
																	// Masking the first four fields with "****" is what
																	// makes the serial button send only the fifth part
																	// on the next try.
																	serialNo1Edit.setText("****");
																	serialNo1Edit.setEnabled(false);
																	serialNo1Edit.setClickable(false);
																	serialNo2Edit.setText("****");
																	serialNo2Edit.setEnabled(false);
																	serialNo2Edit.setClickable(false);
																	serialNo3Edit.setText("****");
																	serialNo3Edit.setEnabled(false);
																	serialNo3Edit.setClickable(false);
																	serialNo4Edit.setText("****");
																	serialNo4Edit.setEnabled(false); 
																	serialNo4Edit.setClickable(false);
																	serialNo5Edit.setText("");
																	serialNoButton.setEnabled(false);
																	serialNoButton.setVisibility(View.INVISIBLE);
																	serialNoButton.setBackgroundResource(R.drawable.checked);
																	continueButton.setEnabled(false);
																	continueButton.setTextColor(Color.parseColor("#808080"));

																
																
																}
																
																
																
																
															}
														});

													} catch (Exception e) {

													}
													
													
													// Each handled state stops retryTimer and mainTimer,
													// which ends the wait.
													retryTimer.cancel();
													mainTimer.cancel();

													

												}
												}
												// State 109: every field is cleared and unlocked for
												// a full 20-character entry.
												if(AppGlobals.panelState == 109){
													
													waitCountdown = 0;
												
												
												if (AppGlobals.panelState == 109) {
													
													try {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																
																serialNo1Edit.setText("");
																serialNo1Edit.setEnabled(true);
																serialNo1Edit.setClickable(true);
																serialNo1Edit.setFocusable(true);
																serialNo1Edit.setFocusableInTouchMode(true);
																serialNo2Edit.setText("");
																serialNo2Edit.setEnabled(true);
																serialNo2Edit.setClickable(true);
																serialNo2Edit.setFocusable(true);
																serialNo2Edit.setFocusableInTouchMode(true);
																serialNo3Edit.setText("");
																serialNo3Edit.setEnabled(true);
																serialNo3Edit.setClickable(true);
																serialNo3Edit.setFocusable(true);
																serialNo3Edit.setFocusableInTouchMode(true);
																serialNo4Edit.setText("");
																serialNo4Edit.setEnabled(true); 
																serialNo4Edit.setClickable(true);
																serialNo4Edit.setFocusable(true);
																serialNo4Edit.setFocusableInTouchMode(true);
																serialNo5Edit.setText("");
																serialNo5Edit.setEnabled(true);
																serialNo5Edit.setClickable(true);
																serialNo5Edit.setFocusable(true);
																serialNo5Edit.setFocusableInTouchMode(true);
																serialNoTextView.setTextColor(Color.parseColor("#ffffff"));
																serialNoTextView.setText("Advisor PANEL SERIAL #:\n (ENTER 20 DIGITS)");
																serialNoButton.setEnabled(false);
																serialNoButton.setVisibility(View.INVISIBLE);
																serialNoButton.setBackgroundResource(R.drawable.checked);
																
																try {
																	if (customDialog != null && customDialog.isShowing()) {
																		AppGlobals.panelState = 0;
																		dialogText.setText("The Four Digits Entered Were Not Able To Uniquely Identify Your Panel.\n"
																				+ "    Please Re-Enter  The Entire 20 Digit Serial Number."
																				+ "\n");
																		dialogProgressBar.setVisibility(View.INVISIBLE);
																		dialogFinishButton.setVisibility(View.VISIBLE);
																		dialogFinishButton.setText("NEXT");
																		dialogFinishButton.setEnabled(true);
																		dialogFinishButton.setTextColor(Color.BLACK);
																		dialogFinishButton.setOnClickListener(new OnClickListener() {
																			
																			@Override
																			public void onClick(View v) {
																				customDialog.dismiss();
																				serialNo1Edit.requestFocus();
																				
																			}
																		});
																		
																	}
																	

																} catch(Exception e) {
																	try {
																		e.printStackTrace();
																	} catch(Exception e1) {
																		e1.printStackTrace();
																	}
																}
																
															}
														});

													} catch (Exception e) {

													}
													
													
													retryTimer.cancel();
													mainTimer.cancel();

													

												}
												}
												
												if(AppGlobals.panelState == 108){
													
												waitCountdown = 0;
												if (AppGlobals.panelState == 108) {
													
													try {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {

																
																serialNoButton.setVisibility(View.INVISIBLE);
																serialNoButton.setEnabled(false);
																serialNoButton.setBackgroundResource(R.drawable.checked);

																// State 108 with a masked form clears only the fifth
																// field while serialCounter is 3 or less; otherwise
																// the whole form is reset. The counter grows only
																// when the dialog is showing, so starting from 0 the
																// last digits can be retried four times before the
																// full reset.
																if ((serialNo4Edit.getText().toString().trim().contains("*")) && (AppGlobals.serialCounter <= 3)) {
																	serialNo5Edit.setText("");
																	serialNo5Edit.setEnabled(true);
																	serialNo5Edit.setClickable(true);
																	serialNo5Edit.setFocusable(true);
																	serialNo5Edit.setFocusableInTouchMode(true);
																}

																else {

																	serialNo1Edit.setText("");
																	serialNo1Edit.setEnabled(true);
																	serialNo1Edit.setClickable(true);
																	serialNo1Edit.setFocusable(true);
																	serialNo1Edit.setFocusableInTouchMode(true);
																	serialNo2Edit.setText("");
																	serialNo2Edit.setEnabled(true);
																	serialNo2Edit.setClickable(true);
																	serialNo2Edit.setFocusable(true);
																	serialNo2Edit.setFocusableInTouchMode(true);
																	serialNo3Edit.setText("");
																	serialNo3Edit.setEnabled(true);
																	serialNo3Edit.setClickable(true);
																	serialNo3Edit.setFocusable(true);
																	serialNo3Edit.setFocusableInTouchMode(true);
																	serialNo4Edit.setText("");
																	serialNo4Edit.setEnabled(true);
																	serialNo4Edit.setClickable(true);
																	serialNo4Edit.setFocusable(true);
																	serialNo4Edit.setFocusableInTouchMode(true);
																	serialNo5Edit.setText("");
																	serialNo5Edit.setEnabled(true);
																	serialNo5Edit.setClickable(true);
																	serialNo5Edit.setFocusable(true);
																	serialNo5Edit.setFocusableInTouchMode(true);
																	serialNoTextView.setTextColor(Color.parseColor("#ffffff"));
																	serialNoTextView.setText("Advisor PANEL SERIAL #:\n"
																			+ "(ENTER 20 DIGITS)");
																	
																	serialNoButton.setEnabled(false);
																	serialNoButton.setVisibility(View.INVISIBLE);
																	serialNoButton.setBackgroundResource(R.drawable.checked);
																	
																	serialNo1Edit.requestFocus();

																}
																try {
																	if (customDialog != null && customDialog.isShowing()) {
																		AppGlobals.panelState = 0;
																		AppGlobals.serialCounter++;
																		DebugLog.logInfo("Globals.serialnocounter++;", "" + AppGlobals.serialCounter);
																		dialogText.setText("Advisor Panel Serial Number Not Able To Identify Your Panel."
																				+ "\n"
																				+ "Please Re-Enter The Serial Number."
																				+ "\n");
																		dialogProgressBar.setVisibility(View.INVISIBLE);
																		dialogFinishButton.setVisibility(View.VISIBLE);
																		dialogFinishButton.setEnabled(true);
																		dialogFinishButton.setTextColor(Color.BLACK);
																		dialogFinishButton.setOnClickListener(new OnClickListener() {
																			
																			@Override
																			public void onClick(View v) {
																				customDialog.dismiss();
																				
																			}
																		});
																		
																	}
																	

																} catch(Exception e) {
																	e.printStackTrace();
																}
																
															}
														});

													} catch (Exception e) {

													}
													
													
													retryTimer.cancel();
													mainTimer.cancel();

												
												}
												}
												
												// State 110: only the fifth field is cleared, and
												// the dialog reports that the panel is offline.
												if(AppGlobals.panelState == 110){
													
												waitCountdown = 0;
												if (AppGlobals.panelState == 110) {
													
													try {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																
																serialNo5Edit.setText("");
																serialNo5Edit.setEnabled(true);
																serialNo5Edit.setClickable(true);
																serialNo5Edit.setFocusable(true);
																serialNo5Edit.setFocusableInTouchMode(true);
																serialNoButton.setEnabled(false);
																serialNoButton.setBackgroundResource(R.drawable.checked);
																
																try {
																	if (customDialog != null && customDialog.isShowing()) {
																		AppGlobals.panelState = 0;
																		dialogText.setText("Panel is offline \n"
																				+ "Please check your internet connection"
																				+ "\n");
																		dialogProgressBar.setVisibility(View.INVISIBLE);
																		dialogFinishButton.setVisibility(View.VISIBLE);
																		dialogFinishButton.setEnabled(true);
																		dialogFinishButton.setTextColor(Color.BLACK);
																		dialogFinishButton.setOnClickListener(new OnClickListener() {
																			
																			@Override
																			public void onClick(View v) {
																				customDialog.dismiss();
																				
																			}
																		});
																		
																	}
																	

																} catch(Exception e) {
																	e.printStackTrace();
																}
																
															}
														});

													} catch (Exception e) {

													}
													
													
													retryTimer.cancel();
													mainTimer.cancel();

												
												}
												}
												
											}

										};

										retryTimer.scheduleAtFixedRate(waitTaskTimer, 200, 2000);
									}
									
								
							result = 0;
							return result;
						}

				
				}
				result = 0;

			} catch (Exception e) {
				e.printStackTrace();
				result = 1;
			}

			return result;
		}
		
		
		protected void onSerialResult(Integer result) {
			super.onPostExecute(result);

			if (result == 0) {
				DebugLog.logInfo("Connected Successfully", "Connected Successfully");

			} else {
				DebugLog.logInfo("Connection failed", "Connection failed");
			}
		}

		@Override
		protected Integer doInBackground(Integer... resId) {
			return submitSerial(resId);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onSerialResult(result);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Runs on the UI thread before doInBackground, so the dialog exists before the
				// wait can update it.
				customDialog = new Dialog(AppGlobals.currentActivity);
				customDialog.setContentView(R.layout.customdialogue);
				dialogText = (TextView) customDialog.findViewById(R.id.dialog_text);
				dialogText.setText("Connecting To AdvisorSync Server...");
				dialogProgressBar = (ProgressBar) customDialog.findViewById(R.id.progressBar);
				dialogFinishButton = (Button) customDialog.findViewById(R.id.btn_finish_dialog);
				dialogFinishButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
						
					}
				});
				dialogFinishButton.setVisibility(View.INVISIBLE);
				
				customDialog.show();
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			

		}
	}
	/**
	 * Registers the device with the serial number and the installer passcode.
	 * 
	 * A timer checks every 8 seconds for an invalid passcode (panel state 111) and,
	 * on the 16th check, reports a failed registration. Progress is shown through
	 * the customdialoguepop popup.
	 */
	public class RegistrationTask extends AsyncTask<Integer, Void, Integer> {
		private String serial;
		private String code;

		public RegistrationTask(String serial,String registration_code) {
			DebugLog.logInfo("mac" +  serial,"registration_code received");
			code=registration_code;
			this.serial=serial;
			// The serial and code also go to AppGlobals, where runLoginFlow's first-run
			// registration reads them.
			AppGlobals.registrationSerial = serial;
			AppGlobals.registrationCode = code;
			// An earlier try's answer (111) must not decide this one's popup.
			AppGlobals.panelState = 0;
			if (registrationProgress != null) {
				registrationProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}

			// The timer starts in the constructor, before execute, and fires at once and then
			// every 8 s.
			registrationTimer = new Timer();
			final TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					waitTicks++;
					DebugLog.logInfo("Waitcount", "Waitcount" + waitTicks);
					
					
					// State 111 stops the checks and opens the popup with the invalid-passcode
					// extra, reusing whichever Intent popupIntent holds at that moment.
					if (AppGlobals.panelState == 111) {
						if (AppGlobals.panelState == 111) {
							try {
								registrationTimer.cancel();
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										
										try {

											popupIntent.putExtra("ComingFrom", "Invalidpasscodepleasere-enter");
											popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											AppGlobals.appContext.startActivity(popupIntent);
										}catch(Exception e){
											e.printStackTrace();
										}
									}
									});
								} catch (Exception e) {

							}

						}
				}
					
					
					
					// The sixteenth tick comes 15 × 8 s = 120 s after the first. If
					// registrationStatus is still 0 then, the failure popup opens on a cleared
					// task. waitTicks is an activity field and is not reset per task, so the count
					// runs across all tasks of this activity.
					if (waitTicks == 16) {

						registrationTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								DebugLog.logInfo("Waitcount", "Waitcount" + waitTicks);
								
								if (AppGlobals.registrationStatus == 0) {
								
									
									popupIntent.putExtra("ComingFrom","Registrationfailed");
									popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									AppGlobals.appContext.startActivity(popupIntent);
									
								} 
							}
						});

					}

				}
			};
			registrationTimer.schedule(timerTask, 0, 8000);
		}

		protected Integer submitRegistration(Integer... resId) {
			Integer result;

			try {
				int i=0;

				// With internet, a connect followed by a successful send returns 0, and a send
				// that throws returns 1.
				if (AppGlobals.isInternetReachable(AppGlobals.currentActivity)) {
					AppGlobals.panelClient = new PanelClient(SplashScreen_Keyfob.this, wifiHandler, PanelXmlClient.eventHandler);
					if (AppGlobals.panelClient.connect()) {
						try {
							AppGlobals.panelClient.sendRegistration(code, serial);
						} catch (Exception e) {
							e.printStackTrace();
							result = 1;
							return result;
						}
					
						result = 0;
						return result;
					}
				
					while(AppGlobals.panelState != 5){
						i++;
					}
					DebugLog.logInfo("", (i)+" Count  "+AppGlobals.panelState);
				} else {
					// Without internet, the exit popup asks the user to check the connection; the
					// task still returns 0.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (registrationProgress != null) {
								registrationProgress.dismiss();
							}

							Intent i = new Intent(AppGlobals.appContext, ExitPopup.class);
							i.putExtra("ComingFrom", "Please check the internet connection and try again.");
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							AppGlobals.appContext.startActivity(i);
							
							try {
								if (registrationProgress != null && registrationProgress.isShowing()) {
									registrationProgress.dismiss();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}

					});
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = 1;
				return result;
			}
			result = 0;
			return result;
		}

		protected void onRegistrationResult(Integer result) {
			super.onPostExecute(result);

			// Result 0 replaces popupIntent with the waiting popup, which the timer's 111 and
			// failure cases then reuse.
			if (result == 0) {
				DebugLog.logInfo("Connected Successfully", "Connected Successfully");
				try {
				popupIntent = new Intent(AppGlobals.appContext, customdialoguepop.class);
				popupIntent.putExtra("ComingFrom", "Connected To AdvisorSync ,Waiting for Panel");
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AppGlobals.appContext.startActivity(popupIntent);
			
				}catch(Exception e){
					
				}
				

			} else {
				DebugLog.logInfo("Connection failed", "Connection failed");
			}
		}

		@Override
		protected Integer doInBackground(Integer... resId) {
			return submitRegistration(resId);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onRegistrationResult(result);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Shows the connecting popup and sets popupIntent for the timer's later use.
				popupIntent = new Intent(AppGlobals.appContext, customdialoguepop.class);
				popupIntent.putExtra("ComingFrom", "Connecting To AdvisorSync Server...");
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppGlobals.appContext.startActivity(popupIntent);
			
				}catch(Exception e){
					e.printStackTrace();
				}

		}
	}

	/**
	 * Dismisses the dialogs and cancels the timers when the activity is paused.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		DebugLog.logInfo("onPause splash", "onResume");
		
			// registrationTimer, the poll timers owned by the tasks and the registration popup are
			// left alone, so the registration checks go on while the screen is paused.
			resumed = false;
			
			if (connectingDialog != null && connectingDialog.isShowing()) {
				connectingDialog.dismiss();
			}
			if(connectProgress != null && connectProgress.isShowing()){
				connectProgress.dismiss();
			}
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			if (mainTimer != null){
			mainTimer.cancel();
			}
			if (wifiTimer != null){
			wifiTimer.cancel();
			}
			if (retryTimer != null){
			retryTimer.cancel();
			}

	}
	/**
	 * Stores a marker value in the saved instance state.
	 * @param outState The bundle instance state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("param", 1);
		super.onSaveInstanceState(outState);
		
	}
	/**
	 * Updates the state when the activity is resumed.
	 * 
	 * After an app upgrade (version code 27 or later) the stored serial number is added to
	 * the site database once. On the first run the passcode form is enabled again when a
	 * passcode was entered. Otherwise the Bluetooth adapter is checked and, when a mac
	 * address is stored, the BluetoothCheckTask is started.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		
		// The upgrade step runs only on later runs, only while the stored upgrade status is not
		// "Successful", and only while checkVersion is set, which is cleared at once.
		if (!AppGlobals.prefs.isFirstRun()) {	
			if (!AppGlobals.prefs.getAppUpgradeStatus().trim().equals("Successful".trim()))
			{	
				
			
			if (AppGlobals.checkVersion) {
				AppGlobals.checkVersion = false;
				PackageManager manager = null;
				PackageInfo info = null;
				try {
					manager = this.getPackageManager();
					info = manager.getPackageInfo(this.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// versionCode is read from the installed package; 27 and later perform the copy
				// into the site table.
				if (info.versionCode >= 27) {

					String serialNo = AppGlobals.prefs.getAiSerialNoValue();
					DebugLog.logInfo("TAG ", "Globals.appPrefs.getAIOSerialNo() " + serialNo);

					if ((AppGlobals.prefs.getAiSerialNoValue().length() >= 0) && (!AppGlobals.prefs.getAiSerialNoValue().isEmpty()) && (AppGlobals.prefs.getAiSerialNoValue() != null)) {

						SiteDetailsDao dao = AdvisorDatabase.getInstance(AdvisorApp.getInstance()).getSiteDetailsTable();

						// A serial that is already in the site table is not inserted again. The
						// text that insert returns becomes the upgrade status, so a "Successful"
						// result skips these checks on later resumes.
						if (dao.findBySerialNo(AppGlobals.prefs.getAiSerialNoValue().trim()).isEmpty()) {
						DebugLog.logInfo("TAG ", "Globals.appPrefs.getAIOSerialNo() intodatabase " + serialNo);
							String s = dao.insert();
							AppGlobals.prefs.setAppUpgradeStatus(s.trim());
						}

					}

				}
			}

		}
		}
		if (AppGlobals.prefs.isFirstRun()) {
			try {
				DebugLog.logInfo("onResume splash", "Globals.Invalidpasscode" + AppGlobals.invalidPasscode + "length" + passcodeEdit.getText().length());
				// A passcode longer than one character means the form was filled before, for
				// example on return from a popup. fullSerial is rebuilt from the five fields, the
				// serial part is locked and the passcode is cleared for entry again.
				if (passcodeEdit.getText().length()>1) {
					
					AppGlobals.serialPart1 = serialNo1Edit.getText().toString().trim();
					AppGlobals.serialPart2  = serialNo2Edit.getText().toString().trim();
					AppGlobals.serialPart3  = serialNo3Edit.getText().toString().trim();
					AppGlobals.serialPart4  = serialNo4Edit.getText().toString().trim();
					AppGlobals.serialPart5  = serialNo5Edit.getText().toString().trim();
					serialNo5Edit.setEnabled(false);
					serialNo5Edit.setFocusable(true);
					serialNoButton.setBackgroundResource(R.drawable.checked_over);
					serialNoButton.setEnabled(false);
					AppGlobals.fullSerial = AppGlobals.serialPart1 + AppGlobals.serialPart2 + AppGlobals.serialPart3 + AppGlobals.serialPart4
							+ AppGlobals.serialPart5;

					
					passcodeEdit.setText("");
					passcodeEdit.setEnabled(true);
					passcodeEdit.setClickable(true);
					passcodeEdit.setFocusable(true);
					passcodeEdit.setFocusableInTouchMode(true);
					passcodeEdit.requestFocus();
					
					
					passcodeEdit.setBackgroundResource(R.drawable.textbox_border);
					passcodeEdit.setTextColor(Color.parseColor("#000000"));
					
					passcodeTextView.setTextColor(Color.parseColor("#ffffff"));
					continueButton.setEnabled(true);
					continueButton.setTextColor(Color.parseColor("#000000"));

				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		DebugLog.logInfo("onResume splash", "onResume");
		if ((AppGlobals.prefs) != null) {
			if (AppGlobals.prefs.isFirstRun() == true) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				// The adapter is fetched again on every resume; without one the activity finishes
				// before any connection is started.
				AppGlobals.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (AppGlobals.bluetoothAdapter == null) {
					stateCleaner.reset();
					finish();
					return;
				} else {

					connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					if ((AppGlobals.bluetoothConnector) != null) {
						// A connector that reports state 0 has start called on it again.
						if (AppGlobals.bluetoothConnector.getState() == 0) {
							AppGlobals.bluetoothConnector.start();
						}
					}

					// Any pending mainTimer is cancelled before the check task starts its own
					// timer.
					if (mainTimer != null)
						mainTimer.cancel();

					DebugLog.logInfo("mac", "mac" + AppGlobals.bluetoothMac);
					// A new check runs on every resume. Since firstAttempt stays false after the
					// first cloud task, a later resume that reaches WifiConnectTask or
					// CloudConnectTask no longer connects through the cloud.
					new BluetoothCheckTask().execute();
					resumed = true;

				}
			}

		}

		if(AppGlobals.prefs.isFirstRun() ){
		
		}else{
		
	
		}

	}

	/**
	 * Marks an exit request, dismisses the connecting dialog and cancels the
	 * timers when the activity stops.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStop() {
		super.onStop();
				
		// exitRequested makes bluetoothHandler skip the WiFi and cellular fallback. It also makes
		// an EXIT relaunch open the agreement (first run) or continue startup (later runs) instead
		// of ending the process; a connected message clears it.
		AppGlobals.exitRequested = true;

		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
		if(null != mainTimer)
		mainTimer.cancel();
		if(null != wifiTimer)
		wifiTimer.cancel();
		if(null != retryTimer)
		retryTimer.cancel();
		
	}
	
	/**
	 * On the back key, dismisses the connecting dialog and cancels the timers
	 * before the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.logInfo("bacKEYCODE_BACKk", "KEYCODE_BACK" + keyCode);
		// The back key runs the same cleanup as onBackPressed and then passes the key on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (connectingDialog != null && connectingDialog.isShowing()) {
				connectingDialog.dismiss();
			}
			if(null != mainTimer)
			mainTimer.cancel();
			if(null != wifiTimer)
			wifiTimer.cancel();
			if(null != retryTimer)
			retryTimer.cancel();

		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Disables the serial number button while a serial number field has focus and
	 * enables it when the last field loses focus with the serial number complete.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view == serialNo1Edit || view == serialNo2Edit || view == serialNo3Edit || view == serialNo4Edit
				|| view == serialNo5Edit) {
			// Gaining focus disables the button. Losing focus rereads only the fifth field and
			// adds the stored lengths of the other four, so the button is enabled again only at 20
			// characters, e.g. 16 + 4; a shorter total leaves it disabled.
			if (hasFocus) {

				serialNoButton.setEnabled(false);
				serialNoButton.setBackgroundResource(R.drawable.checked);

			} else {
				if (null != serialNo5Edit) {
					
					AppGlobals.serialPart5 = serialNo5Edit.getText().toString().trim();
			
					serialLength = AppGlobals.serialPart1.length() + AppGlobals.serialPart2.length() + AppGlobals.serialPart3.length()
							+ AppGlobals.serialPart4.length() + AppGlobals.serialPart5.length();
					if (serialLength == 20) {

						serialNoButton.setEnabled(true);
						serialNoButton.setBackgroundResource(R.drawable.checked_over);

					}

				}
			}
		}

	}

}
