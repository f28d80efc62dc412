/*
 * Runs the keyfob home screen: it shows the arm state, five sensor tiles and buttons for lights,
 * door locks, thermostats, events and dealer details, and it routes presses to other screens.
 * Every panel request goes through the shared PanelXmlClient singleton. Replies are collected by
 * AsyncTask subclasses whose own Timer reads AppGlobals.lastResponse every 300 ms, parses a
 * matching reply and sets a status flag in AppGlobals (lightsStatus, locksStatus,
 * thermostatStatus, lightSwitchStatus). A second Timer in the calling method reads that flag at
 * the same rate, then updates the UI through runOnUiThread or finishes this activity and starts
 * the next one. Much of the state here is held in AppGlobals and read by other screens, and one
 * pollCount field is shared by several of these loops.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Classes.LightInfo;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Helper.ArmDisarmMenu;
import com.brivono.interlogix.advisorsync.Helper.ArmOption;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.HomeAutomation.Doors;
import com.brivono.interlogix.advisorsync.HomeAutomation.EventLogs;
import com.brivono.interlogix.advisorsync.HomeAutomation.Lights;
import com.brivono.interlogix.advisorsync.HomeAutomation.Thermostats;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.Menu.SettingsPopup;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteMultipartitionDisarm;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.adapter.AagListAdapter;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Home activity for keyfob mode. It implements OnLongClickListener, but its own onLongClick
 * returns false; the lights and door buttons get separate long-press listeners in onCreate.
 */
public class KeyfobHomeMixed extends ExitMenuActivity
		implements OnLongClickListener {

	/**
	 * Tile buttons that paintSensorTiles redraws. noChangeButton is the property tile,
	 * motionButton the motion tile, and assetsButton (declared below) the asset tile.
	 */
	private Button noChangeButton;
	private Button motionButton;
	private Button windowButton;
	private Button doorClosedButton;

	private Button lightsButton;
	private Button doorButton;
	private Button armButton;
	private Button shieldButton;
	private Button assetsButton;
	/**
	 * Two-option arm/disarm menu built at the end of onCreate. Its listener receives action id 1
	 * for arm and 2 for disarm, and btnLock_Click shows it when the arm text is neither away nor
	 * disarm.
	 */
	ArmDisarmMenu arm_disarmPopup;
	/**
	 * Filled from the "ComingFrom" extra in onCreate, which calls getExtras().getString and then
	 * comingFrom.equals. The launching intent therefore has to carry extras that include this key.
	 * The value is also handed to ThermostatTask.
	 */
	private String comingFrom = "";

	/** The message handler. */
	private Handler messageHandler;

	/** The loading dialog. */
	private ProgressDialog loadingDialog;

	private float density;

	/**
	 * The mode button opens modeMenu, a SettingsPopup created once in onCreate.
	 */
	private Button modeButton;
	private TextView modeText;
	SettingsPopup modeMenu;

	public static int sequence = 0;
	public static int retryCount = 0;

	/**
	 * Blocks btnDoor_Click from sending a second locks request while one is still being polled.
	 * Every outcome of that poll clears it, and so does a rejected request.
	 */
	private boolean doorBusy = false;
	/**
	 * Singleton client used for every request and parse in this class. onCreate installs
	 * updateHandler on it so that its messages reach this screen.
	 */
	private PanelXmlClient panelService = PanelXmlClient.getInstance();

	private int lightsCount = 0;

	/** The poll count. */
	private int pollCount = 0;

	/**
	 * Read back from the "param" key when the activity is recreated. onSaveInstanceState always
	 * writes 1 there.
	 */
	protected int savedParam;

	/**
	 * Reset before each jump to the splash screen that follows a rejected light-switch or
	 * thermostat request.
	 */
	private Helper sessionHelper = new Helper();

	/**
	 * Holds the error text that messageHandler last looked up from AppGlobals.errorCode.
	 */
	private String modeMessage = "";

	/**
	 * Request id for the thermostat list, taken from the current timestamp. ThermostatTask parses
	 * with this outer field, not with its own field of the same name.
	 */
	private String thermostatId = "";
	private TextView armModeText;

	/**
	 * Created by each SensorStatusTask and dismissed by that task or by onPause.
	 */
	private ProgressDialog progressDialog;

	private TextView doorStatusText;
	private TextView windowStatusText;
	private TextView motionStatusText;
	private TextView propertyStatusText;
	private TextView assetsStatusText;
	private PopupWindow popupWindow = null;
	/**
	 * Both buttons live inside the app popup and are assigned again each time showScreenPopup
	 * runs.
	 */
	ImageButton cameraButton;
	ImageButton lightImageButton;
	/**
	 * Hint under the arm button. Only the away and disarm modes set its text in onCreate.
	 */
	private TextView armHintText;

	/**
	 * wifi state changes receiver
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only WIFI_STATE_DISABLED is acted on. Every other state, including the UNKNOWN
			// default used when the extra is missing, falls through the switch with no effect.
			int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			switch (extraWifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
					// On disable the activity finishes, a long toast is queued and the process is
					// killed through its own pid.
					finish();
					Toast.makeText(AppGlobals.appContext,
							"Mobile lost connection with panel.Please turn on the Wifi and try again.",
							Toast.LENGTH_LONG).show();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
					getParent().finish();
					finish();
					System.exit(0);
					break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_home_screen_mixed);
		overridePendingTransition(0, 0);
		// Publishes this activity and a screen name to AppGlobals so code outside the class can
		// find the current screen.
		AppGlobals.currentActivity = this;
		AppGlobals.currentScreen = "KeyfobHome";

		AppGlobals.homeScreenActive = true;

		RelativeLayout ll = (RelativeLayout) findViewById(R.id.settings_back);
		ll.setBackgroundResource(AppGlobals.backgroundResource);
		// Must run before the arm-mode chain below, which compares comingFrom with each mode
		// constant.
		comingFrom = getIntent().getExtras().getString("ComingFrom");


		density = getApplicationContext().getResources().getDisplayMetrics().density;

		if (savedInstanceState != null) {
			savedParam = savedInstanceState.getInt("param");
		}

		// 60 × 60 × 1000 = 3,600,000 ms, so the global session timeout becomes one hour whenever
		// this screen is created.
		AppGlobals.sessionTimeout = 60 * 60 * 1000;

		doorClosedButton = (Button) findViewById(R.id.home_doorClosed);

		windowButton = (Button) findViewById(R.id.home_windowClosed);

		motionButton = (Button) findViewById(R.id.home_noMotion01);

		noChangeButton = (Button) findViewById(R.id.home_noChange);

		assetsButton = (Button) findViewById(R.id.btn_noMotion02);

		armButton = (Button) findViewById(R.id.homeArm_btnDisArm);

		shieldButton = (Button) findViewById(R.id.btnShield);

		doorStatusText = (TextView) findViewById(R.id.txt_home_doorClosed);

		windowStatusText = (TextView) findViewById(R.id.txt_home_windowClosed);

		motionStatusText = (TextView) findViewById(R.id.txt_home_noMotion01);

		propertyStatusText = (TextView) findViewById(R.id.txt_home_noChange);

		assetsStatusText = (TextView) findViewById(R.id.txt_home_noMotion02);

		modeText = (TextView) findViewById(R.id.mode_text);

		// Built once here and reused on every press of the mode button.
		modeMenu = new SettingsPopup(this);

		modeButton = (Button) findViewById(R.id.mode);

		modeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				modeMenu.show();
			}
		});
		// Bound to the main looper, so panelService can post from any thread and the tiles are
		// still repainted on the UI thread. Each of the three bundle keys triggers its own
		// follow-up request when its value matches its own name, ignoring case. For example,
		// updateAAG="UpdateAAG" repaints the tiles and then requests system info.
		Handler updateHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg != null) {
					String updateAAG = msg.getData().getString("updateAAG");
					String Serviceplanstatus = msg.getData().getString("Serviceplanstatus");
					String AdvisorIP = msg.getData().getString("AdvisorIP");

					DebugLog.logInfo("KeyfobHomeMixed", "updateAAG :  Serviceplanstatus  AdvisorIP " + updateAAG
							+ Serviceplanstatus + AdvisorIP);

					if ((updateAAG != null)
							&& (updateAAG.equalsIgnoreCase("updateAAG"))) {
						paintSensorTiles();

						String timeStamp = panelService
								.currentTimestamp();
						panelService.requestSystemInfo(timeStamp);
					}
					if ((AdvisorIP != null)
							&& (AdvisorIP.equalsIgnoreCase("AdvisorIP"))) {

						DebugLog.logInfo("KeyfobHomeMixed", "send firmwareversion");

						String timeStamp = panelService
								.currentTimestamp();
						panelService.requestCurrentVersions(timeStamp);

					}
					if ((Serviceplanstatus != null)
							&& (Serviceplanstatus
									.equalsIgnoreCase("Serviceplanstatus"))) {
						String timeStamp = panelService
								.currentTimestamp();
						panelService.requestServicePlan(timeStamp);
					}

				}

			}

		};
		// From here on, the singleton's messages arrive in updateHandler above.
		panelService.setHandler(updateHandler);

		// sensorsRequested is a global flag, so the sensor list is requested once per process, not
		// once per activity. onCreate already runs on the UI thread, so runOnUiThread executes the
		// Runnable at once and paints the tiles from whatever the globals hold at that moment.
		if (!AppGlobals.sensorsRequested) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String requestParam = panelService
							.currentTimestamp();

					panelService.requestSensors(requestParam, "");
					paintSensorTiles();
					AppGlobals.sensorsRequested = true;
				}
			});

		}
		// With more than one partition the shield button gets the multipartition drawable;
		// otherwise the layout's drawable stays.
		if (AppGlobals.partitionCount > 1) {
			shieldButton.setBackgroundResource(R.drawable.for_shield_multipartition);
		}

		paintSensorTiles();

		doorButton = (Button) findViewById(R.id.btnDoor);
		armModeText = (TextView) findViewById(R.id.homeArm_txtView_side);
		armHintText = (TextView) findViewById(R.id.homeArm_txtView_down);

		// The first matching branch wins, and comingFrom is checked before
		// AppGlobals.currentArmMode. For example, comingFrom = modeAway shows the away text, the
		// away drawable and press_to_disarm even if currentArmMode says stay. If nothing matches,
		// the layout defaults remain. The text set here later decides what btnLock_Click and the
		// arm/disarm menu do.
		if (comingFrom.equals(AppGlobals.modeMixed)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.mixed));

			armButton.setBackgroundResource(R.drawable.for_arm_mixed);
		} else if (comingFrom.equals(AppGlobals.modeStay)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.stay));

			armButton.setBackgroundResource(R.drawable.for_arm_stay);
		} else if (comingFrom.equals(AppGlobals.modeNight)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.night));

			armButton.setBackgroundResource(R.drawable.for_arm_night);
		} else if (comingFrom.equals(AppGlobals.modeAway)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.away));

			armButton.setBackgroundResource(R.drawable.for_arm_away);

			armHintText
					.setText(AppGlobals.appContext.getString(R.string.press_to_disarm));
		} else if (comingFrom.equals(AppGlobals.modeDisarm)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.disarm));

			armButton.setBackgroundResource(R.drawable.for_disarm);

			armHintText
					.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
		} else if (AppGlobals.currentArmMode.equals(AppGlobals.modeMixed)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.mixed));

			armButton.setBackgroundResource(R.drawable.for_arm_mixed);
		} else if (AppGlobals.currentArmMode.equals(AppGlobals.modeStay)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.stay));

			armButton.setBackgroundResource(R.drawable.for_arm_stay);
		} else if (AppGlobals.currentArmMode.equals(AppGlobals.modeNight)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.night));

			armButton.setBackgroundResource(R.drawable.for_arm_night);
		} else if (AppGlobals.currentArmMode.equals(AppGlobals.modeAway)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.away));

			armButton.setBackgroundResource(R.drawable.for_arm_away);

			armHintText
					.setText(AppGlobals.appContext.getString(R.string.press_to_disarm));
		} else if (AppGlobals.currentArmMode.equals(AppGlobals.modeDisarm)) {
			armModeText
					.setText(AppGlobals.appContext.getString(R.string.disarm));

			armButton.setBackgroundResource(R.drawable.for_disarm);

			armHintText
					.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
		}

		// The long-press listener returns true and does nothing, so a long press on the door
		// button is consumed without any action.
		doorButton = (Button) findViewById(R.id.btnDoor);
		doorButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				return true;
			}
		});
		// Runs after doorButton is assigned, because updateDoorButton sets that view's background.
		updateDoorButton();

		lightsButton = (Button) findViewById(R.id.btnLights);

		// Refreshed from the list size so every later count loop in this class stays inside the
		// list.
		AppGlobals.lightCount = AppGlobals.lights.size();

		if (AppGlobals.lightCount == 0) {

			lightsButton.setBackgroundResource(R.drawable.for_lights_off);

		} else {

			int lightCount = AppGlobals.lightCount;

			// counts the enabled lights that are switched on
			int onCount = 0;
			// Lights whose disabled flag is "1" are skipped, whatever their state.
			for (int i = 0; i < lightCount; i++) {
				LightInfo lightInfo = AppGlobals.lights.get(i);
				if (!lightInfo.disabled.equals("1")) {
					if (lightInfo.state.equals("0")) {

						onCount++;

					}
				}
			}

			// lightCount - onCount == lightCount holds only when onCount is 0. Example: with 4 lights and one
			// enabled light in state "0", 4 - 1 = 3, not 4, so lightsOn becomes true and the on
			// icon is shown.
			if (lightCount - onCount == lightCount) {
				DebugLog.logInfo("lightslights.....",
						"lights" + AppGlobals.lightCount + onCount);
				AppGlobals.lightsOn = false;
				lightsButton.setBackgroundResource(R.drawable.for_lights_off);

			} else {
				DebugLog.logInfo("lightslights",
						"lights" + AppGlobals.lightCount + onCount);
				AppGlobals.lightsOn = true;
				lightsButton.setBackgroundResource(R.drawable.for_lights_on);
			}

		}
		// A long press opens the Lights screen when the cached list is non-empty, and this
		// activity finishes first. With no lights, only a toast is shown.
		lightsButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if (AppGlobals.lightCount == 0) {
					Toast.makeText(
							KeyfobHomeMixed.this,
							AppGlobals.appContext.getString(R.string.toast_lights_not_implemented),
							Toast.LENGTH_SHORT).show();
				} else {
					finish();
					Intent lights_intent = new Intent(
							KeyfobHomeMixed.this, Lights.class);
					lights_intent.putExtra("ComingFrom",
							"KeyfobHomeMixed");
					startActivity(lights_intent);
				}

				return true;
			}
		});
		// Looks up the same view id that was assigned to armButton earlier in onCreate.
		armButton = (Button) findViewById(R.id.homeArm_btnDisArm);

		// Created with the no-argument constructor on the UI thread, so its messages run there.
		// AagRequestTask sends it an empty message after storing a numeric error code, and the
		// toast appears only when errorCode is not -1.
		messageHandler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {

				if (AppGlobals.errorCode != -1) {
					modeMessage = ErrorMessages.getInstance()
							.getErrorMessage(AppGlobals.errorCode);
					Toast.makeText(KeyfobHomeMixed.this, modeMessage,
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		// The flag is set before the request, so a later onCreate in the same process skips this
		// block whatever the result. LightsTask turns the reply into lightsStatus, and the timer
		// below reads that flag.
		if (!AppGlobals.lightsRequested) {
			AppGlobals.lightsRequested = true;
			String requestParam = panelService.currentTimestamp();

			String resultCode;

			resultCode = panelService.requestLights(requestParam);
			if (resultCode.compareTo(AppGlobals.requestOk) == 0) {

				// The LightsTask constructor replaces loadingDialog, so the timeout branch below
				// can call isShowing on it without a null check.
				new LightsTask(requestParam).execute();

				// polls the lights task result
				Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						// Status 1 repaints the lights button only when lights were found. Status
						// 2 ends the loop with no visible change.
						if (AppGlobals.lightsStatus == 1) {
							timer.cancel();
							AppGlobals.lightsStatus = 0;
							AppGlobals.lightsRequested = true;
							if (AppGlobals.lightCount == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateLightsButton();
									}
								});
							}
						} else if (AppGlobals.lightsStatus == 2) {
							AppGlobals.lightsStatus = 0;
							AppGlobals.lightsRequested = true;
							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
								}
							});
						} else {
							pollCount++;
							// A fixed limit of 50 ticks at 300 ms gives up after about 15 seconds.
							// pollCount is the shared field, so ticks counted by another loop
							// count here as well.
							if (pollCount == 50) {

								pollCount = 0;
								AppGlobals.lightsRequested = true;
								timer.cancel();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loadingDialog.isShowing()) {
											loadingDialog.dismiss();
										}
									}
								});
							}
						}
					}
				}, 300L, 300L);

			} else {
				// When the lights request is not accepted, the app goes to the keyfob splash
				// screen with EXIT set and the activity stack cleared, and then the JVM exits.
				Intent intent = new Intent(KeyfobHomeMixed.this,
						SplashScreen_Keyfob.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				System.exit(0);
			}

		}

		// creating arm/disarm popup
		final ArmOption armSuccess = new ArmOption(1, " ARM ");
		final ArmOption disarmSuccess = new ArmOption(2, "DISARM");

		armSuccess.setSticky(false);

		disarmSuccess.setSticky(false);

		arm_disarmPopup = new ArmDisarmMenu(this, 0);

		arm_disarmPopup.addOption(armSuccess);

		arm_disarmPopup.addOption(disarmSuccess);

		arm_disarmPopup
				.setOnItemClickListener(new ArmDisarmMenu.ArmDisarmItemListener() {
					@Override
					public void onItemClick(ArmDisarmMenu source,
											int pos, int actionId) {

						arm_disarmPopup.getOption(pos);

						// Arm path. A description request is sent first, and the next screen
						// depends on the arm text: stay opens the multipartition arm screen with
						// modeStay, night opens the keypad with modeAway, and any other text opens
						// the arm screen with modeMixed.
						if (actionId == 1) {

							String requestParam = panelService
									.currentTimestamp();

							String resultCode = "";

							resultCode = panelService
									.requestDescription(requestParam);
							if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
								new DescriptionTask(requestParam).execute();
							}
							if (armModeText
									.getText()
									.toString()
									.equals(AppGlobals.appContext
											.getString(R.string.stay))) {
								finish();
								Intent disarmArmStatusIntente = new Intent(
										KeyfobHomeMixed.this,
										KeyfobArmScreenMultipartition.class);
								disarmArmStatusIntente.putExtra(
										"ComingFrom", AppGlobals.modeStay);
								startActivity(disarmArmStatusIntente);
							} else if (armModeText
									.getText()
									.toString()
									.equals(AppGlobals.appContext
											.getString(R.string.night))) {

								finish();
								Intent intent = new Intent(
										KeyfobHomeMixed.this,
										SecurityKeypad_Keyfob.class);
								intent.putExtra("ComingFrom",
										AppGlobals.modeAway);
								startActivity(intent);

							} else {
								finish();
								Intent disarmArmStatusIntente = new Intent(
										KeyfobHomeMixed.this,
										KeyfobArmScreenMultipartition.class);
								disarmArmStatusIntente.putExtra(
										"ComingFrom", AppGlobals.modeMixed);
								startActivity(disarmArmStatusIntente);
							}

						} else if (actionId == 2) {

							// Disarm path. When neither custom flag is set and the panel is
							// multipartition, the multipartition disarm screen opens directly. In
							// every other case a description request is sent and the keypad opens
							// with modeDisarm.
							if ((AppGlobals.customMode == false)
									&& (AppGlobals.customRestrictedMode == false)) {
								if (AppGlobals.multiPartition) {
									finish();
									Intent disarmArmStatusIntente = new Intent(
											KeyfobHomeMixed.this,
											RemoteMultipartitionDisarm.class);
									disarmArmStatusIntente.putExtra(
											"ComingFrom", AppGlobals.modeDisarm);
									startActivity(disarmArmStatusIntente);
								} else {

									String requestParam = panelService
											.currentTimestamp();

									String resultCode = "";

									resultCode = panelService
											.requestDescription(requestParam);
									if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
										new DescriptionTask(requestParam)
												.execute();
									}
									finish();
									Intent intent = new Intent(
											KeyfobHomeMixed.this,
											SecurityKeypad_Keyfob.class);
									intent.putExtra("ComingFrom",
											AppGlobals.modeDisarm);
									startActivity(intent);
								}

							} else {

								String requestParam = panelService
										.currentTimestamp();

								String resultCode = "";

								resultCode = panelService
										.requestDescription(requestParam);
								if (resultCode
										.compareTo(AppGlobals.requestOk) == 0) {
									new DescriptionTask(requestParam)
											.execute();
								}
								finish();
								Intent intent = new Intent(
										KeyfobHomeMixed.this,
										SecurityKeypad_Keyfob.class);
								intent.putExtra("ComingFrom",
										AppGlobals.modeDisarm);
								startActivity(intent);
							}

						}

					}
				});

	}

	/**
	 * Marks a tile as unconfigured. Alpha 120 of 255 leaves the background about 47% opaque, and
	 * the label turns white and reads "N/A".
	 */
	public void setSensorUnavailable(TextView statusText, Button indicator) {
		indicator.getBackground().setAlpha(120);
		statusText.setTextColor(Color.WHITE);
		statusText.setText("N/A");
	}

	/**
	 * Palette decodes the background resource and generates the swatches asynchronously. The
	 * callback colours popupView and popupLayout, so both must be assigned before generation
	 * finishes; showScreenPopup sets popupLayout just before calling this.
	 */
	private void applyResourcePalette(int id) {
		android.support.v7.graphics.Palette.from(BitmapFactory.decodeResource(getResources(), id))
				.generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
					@Override
					public void onGenerated(android.support.v7.graphics.Palette palette) {
						android.support.v7.graphics.Palette.Swatch vibrant = palette.getVibrantSwatch();

						if (vibrant != null) {
							popupView.setBackgroundColor(vibrant.getRgb());
							popupLayout.setBackgroundColor(vibrant.getBodyTextColor());
						}

						android.support.v7.graphics.Palette.Swatch vibrantDark = palette.getDarkVibrantSwatch();
						if (vibrantDark != null) {
						}

					}

				});

	}

	/**
	 * Views of the AAG popup, assigned each time showAagPopup runs.
	 */
	ListView aagListView;
	TextView aagTitle;
	ImageView aagCloseButton;


	/**
	 * Shared by both popups. Whichever popup was inflated last is the one the palette callbacks
	 * colour.
	 */
	View popupView;
	ImageView applicationCloseButton;
	RelativeLayout popupLayout;

	/**
	 * Shows the sensor list for one tile. SensorStatusTask calls it only after parseAagList
	 * returned the OK code for the same sensor name. Any exception while building the popup is
	 * printed and swallowed, so no popup appears.
	 */
	private void showAagPopup(final String sensorType) {
		DebugLog.logInfo("clicked on AAG", "clicked on AAG");
		try {
			LayoutInflater layoutInflater
					= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = layoutInflater.inflate(R.layout.ataglance_screen_popup,
					(ViewGroup) findViewById(R.id.popup_elementscreen));

			// The popup is as wide as the screen and 75% as tall: on a 1920-pixel-tall display,
			// 1920 × 75 / 100 = 1440 pixels. The integer multiply runs before the divide, so no
			// fraction is lost.
			final PopupWindow popup = new PopupWindow(popupView, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels * 75 / 100, true);
			popup.setOutsideTouchable(false);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			popup.setAnimationStyle(android.R.style.Animation_Dialog);
			// An ACTION_OUTSIDE touch dismisses the popup and is consumed. Other touches return
			// false and reach the popup's own views.
			popup.setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popup.dismiss();
						return true;
					}
					return false;
				}
			});


			popup.showAtLocation(popupView, Gravity.BOTTOM, popupView.getTop()-30, popupView.getTop());
			popup.showAsDropDown(popupView);

			// The global flag stays true until the dismiss listener below clears it, whichever way
			// the popup is closed.
			AppGlobals.aagPopupShowing = true;

			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					AppGlobals.aagPopupShowing = false;


				}
			});

			// popupLayout is assigned before the palette call because the asynchronous callback
			// writes to it.
			popupLayout = (RelativeLayout) popupView.findViewById(R.id.ll);
			applyResourcePaletteById(AppGlobals.backgroundResource);

			aagCloseButton = (ImageView) popupView.findViewById(R.id.Application_Ataglance_close_button);
			aagCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					popup.dismiss();

				}
			});
			aagTitle = (TextView) popupView.findViewById(R.id.AtaglanceTitle);
			aagTitle.setText(sensorType);
			aagListView = (ListView) popupView
					.findViewById(R.id.AAG_listView);

			// The adapter is kept in AppGlobals together with this activity and the list view, so
			// code outside this class can refresh the list while the popup is open.
			AppGlobals.aagAdapter = new
					AagListAdapter(
					getApplicationContext(), R.layout.list_item_card,
					sensorType
			);
			AppGlobals.aagAdapter.setActivity(this);
			AppGlobals.aagAdapter.setListView(aagListView);
			aagListView.setAdapter(AppGlobals.aagAdapter);
			AppGlobals.aagAdapter.notifyDataSetChanged();
			AppGlobals.aagAdapter.notifyDataSetInvalidated();


		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same palette colouring as applyResourcePalette, used by the AAG popup.
	 */
	private void applyResourcePaletteById(int id) {
		android.support.v7.graphics.Palette.from(BitmapFactory.decodeResource(getResources(), id))
				.generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
					@Override
					public void onGenerated(android.support.v7.graphics.Palette palette) {
						android.support.v7.graphics.Palette.Swatch vibrant = palette.getVibrantSwatch();

						if (vibrant != null) {
							popupView.setBackgroundColor(vibrant.getRgb());
							popupLayout.setBackgroundColor(vibrant.getBodyTextColor());
						}

						android.support.v7.graphics.Palette.Swatch vibrantDark = palette.getDarkVibrantSwatch();
						if (vibrantDark != null) {
						}

					}

				});

	}

	/**
	 * This redraws the five at-a-glance tiles from globals. A configured tile is drawn at alpha
	 * 226, about 89% opaque; an alert swaps in the alert drawable, no alert the normal one; an
	 * unconfigured tile shows "N/A".
	 */
	private void paintSensorTiles() {
		DebugLog.logInfo("KeyfobHomeMixed", "aagUpdate");
		if (AppGlobals.doorSensorsConfigured) {
			// The alpha is set before setBackgroundResource, so it applies to the drawable being
			// replaced, not the new one. On alert the new one is the red image, otherwise the
			// normal image.
			doorClosedButton.getBackground().setAlpha(226);
			// The tile's status is compared with AppGlobals.alertStatus. Any other value gets the
			// normal drawable and green "#008000" text.
			if (AppGlobals.doorStatus == AppGlobals.alertStatus) {
				doorClosedButton
						.setBackgroundResource(R.drawable.for_aag_doors_red);

				doorStatusText.setText(R.string.doors);
				doorStatusText.setTextColor(Color.RED);
			} else {
				doorClosedButton.setBackgroundResource(R.drawable.for_aag_doors);
				doorStatusText.setText(R.string.doors);
				doorStatusText.setTextColor(Color.parseColor("#008000"));
			}

		} else {
			setSensorUnavailable(doorStatusText, doorClosedButton);
		}
		if (AppGlobals.windowSensorsConfigured) {
			windowButton.getBackground().setAlpha(226);
			if (AppGlobals.windowStatus == AppGlobals.alertStatus) {
				windowButton
						.setBackgroundResource(R.drawable.for_aag_windows_red);
				windowStatusText.setText(R.string.windows);
				windowStatusText.setTextColor(Color.RED);
			} else {
				windowButton.setBackgroundResource(R.drawable.for_aag_windows);
				windowStatusText.setText(R.string.windows);
				windowStatusText.setTextColor(Color.parseColor("#008000"));
			}
		} else {
			setSensorUnavailable(windowStatusText, windowButton);
		}
		if (AppGlobals.motionSensorsConfigured) {
			motionButton.getBackground().setAlpha(226);
			// Motion and asset alerts are drawn with yellow text, while the door, window and
			// property alerts use red.
			if (AppGlobals.motionStatus == AppGlobals.alertStatus) {
				motionButton.setBackgroundResource(R.drawable.for_aag_nm_one_red);
				motionStatusText.setText(R.string.motion);
				motionStatusText.setTextColor(Color.YELLOW);
			} else {
				motionButton.setBackgroundResource(R.drawable.for_aag_nm_one);
				motionStatusText.setText(R.string.motion);
				motionStatusText.setTextColor((Color.parseColor("#008000")));
			}

		} else {
			setSensorUnavailable(motionStatusText, motionButton);
		}
		if (AppGlobals.propertySensorsConfigured) {
			noChangeButton.getBackground().setAlpha(226);
			if (AppGlobals.propertyStatus == AppGlobals.alertStatus) {
				noChangeButton
						.setBackgroundResource(R.drawable.for_aag_nc_red);
				propertyStatusText.setText(R.string.property);
				propertyStatusText.setTextColor(Color.RED);
			} else {
				noChangeButton.setBackgroundResource(R.drawable.for_aag_nc);
				propertyStatusText.setText(R.string.property);
				propertyStatusText.setTextColor((Color.parseColor("#008000")));
			}

		} else {
			setSensorUnavailable(propertyStatusText, noChangeButton);
		}
		if (AppGlobals.assetSensorsConfigured) {
			assetsButton.getBackground().setAlpha(226);
			if (AppGlobals.assetStatus == AppGlobals.alertStatus) {
				assetsButton
						.setBackgroundResource(R.drawable.for_aag_nm_two_red);
				assetsStatusText.setText(R.string.asserts);
				assetsStatusText.setTextColor(Color.YELLOW);
			} else {
				assetsButton.setBackgroundResource(R.drawable.for_aag_nm_two);
				assetsStatusText.setText(R.string.asserts);
				assetsStatusText.setTextColor(Color.parseColor("#008000"));
			}
		} else {
			setSensorUnavailable(assetsStatusText, assetsButton);
		}

	}

	/**
	 * Tiles are repainted on every resume, so status changes parsed while another screen was in
	 * front show up here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		paintSensorTiles();

		Button modeButton = (Button) findViewById(R.id.mode);

		// visibility of the emergency button depends on the custom mode
		if (AppGlobals.customMode) {
			View btnEmergency = findViewById(R.id.btnEmergency);
			btnEmergency.setVisibility(View.GONE);
		} else if (AppGlobals.customEmergencyMode) {
			View btnEmergency = findViewById(R.id.btnEmergency);
			btnEmergency.setVisibility(View.VISIBLE);
		} else if (AppGlobals.customRestrictedMode) {
			View btnEmergency = findViewById(R.id.btnEmergency);
			btnEmergency.setVisibility(View.GONE);
		} else {
			View btnEmergency = findViewById(R.id.btnEmergency);
			btnEmergency.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the marker that onCreate reads into savedParam when the activity is recreated.
		savedInstanceState.putInt("param", 1);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Opens the event log and finishes this activity, like most navigation in this class.
	 */
	public void btnShield_Click(final View view) {

		finish();
		Intent in = new Intent(KeyfobHomeMixed.this, EventLogs.class);
		startActivity(in);
	}

	/**
	 * Uses the same request-and-double-poll scheme as the lights block in onCreate, but on success
	 * it navigates to Lights. Its timeout is AppGlobals.pollLimit ticks, not 50, and it leaves
	 * lightsRequested alone. If the request is not accepted, nothing happens.
	 */
	public void btnLight_Click(final View view) {
		String resultCode = "";
		String requestParam = "";
		requestParam = panelService.currentTimestamp();
		resultCode = panelService.requestLights(requestParam);
		if (resultCode.compareTo(AppGlobals.requestOk) == 0) {

			new LightsTask(requestParam).execute();

			Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// Status 1 with lights finishes this activity and opens the Lights screen
					// straight from the timer thread. Status 1 with no lights, and status 2, only
					// show the not-implemented toast.
					if (AppGlobals.lightsStatus == 1) {
						timer.cancel();
						AppGlobals.lightsStatus = 0;

						if (AppGlobals.lightCount == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											KeyfobHomeMixed.this,
											AppGlobals.appContext.getString(R.string.toast_lights_not_implemented),
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {

							finish();
							Intent lights_intent = new Intent(
									KeyfobHomeMixed.this, Lights.class);
							lights_intent.putExtra("ComingFrom",
									"KeyfobHomeMixed");
							startActivity(lights_intent);
						}
					} else if (AppGlobals.lightsStatus == 2) {
						AppGlobals.lightsStatus = 0;
						timer.cancel();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(KeyfobHomeMixed.this,
										AppGlobals.appContext.getString(R.string.toast_lights_not_implemented),
										Toast.LENGTH_SHORT).show();

							}
						});
					} else {
						pollCount++;
						if (pollCount == AppGlobals.pollLimit) {
							pollCount = 0;
							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loadingDialog.isShowing()) {
										loadingDialog.dismiss();
									}
								}
							});
						}
					}
				}
			}, 300L, 300L);

		}

	}




	public void btnEmergency_Click(final View view) {
		finish();

		startActivity(new Intent(KeyfobHomeMixed.this,
				EmergencyScreen.class));
	}

	/**
	 * The current arm text decides the action. Away goes to a disarm screen (the multipartition
	 * one only in normal mode on a multipartition panel), disarm goes to the arm screen with
	 * modeMixed, and any other text, including the layout default, opens the arm/disarm menu
	 * anchored at the pressed view.
	 */
	public void btnLock_Click(final View view) {
		if (armModeText.getText().toString()
				.equals(AppGlobals.appContext.getString(R.string.away))) {
			if ((AppGlobals.customMode == false)
					&& (AppGlobals.customRestrictedMode == false)) {
				if (AppGlobals.multiPartition) {
					finish();
					Intent intent = new Intent(KeyfobHomeMixed.this,
							RemoteMultipartitionDisarm.class);
					intent.putExtra("ComingFrom", AppGlobals.modeDisarm);
					startActivity(intent);
				} else {
					finish();
					Intent intent = new Intent(KeyfobHomeMixed.this,
							SecurityKeypad_RemoteApp.class);
					intent.putExtra("ComingFrom", AppGlobals.modeDisarm);
					startActivity(intent);
				}
			} else {
				finish();
				Intent intent = new Intent(KeyfobHomeMixed.this,
						SecurityKeypad_RemoteApp.class);
				intent.putExtra("ComingFrom", AppGlobals.modeDisarm);
				startActivity(intent);
			}
		} else if (armModeText.getText().toString()
				.equals(AppGlobals.appContext.getString(R.string.disarm))) {
			finish();
			Intent intent = new Intent(KeyfobHomeMixed.this,
					KeyfobArmScreenMultipartition.class);
			intent.putExtra("ComingFrom", AppGlobals.modeMixed);
			startActivity(intent);
		} else {
			arm_disarmPopup.show(view);
		}
	}

	public void btnDoor_Click(final View view) {

		// A press that arrives while doorBusy is true is ignored. The flag is set before the
		// request so even a slow request is covered.
		if (!doorBusy) {
			doorBusy = true;
			String resultCode = "";
			String requestParam = "";
			requestParam = panelService.currentTimestamp();
			resultCode = panelService.requestLocks(requestParam);
			if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
				new LocksTask(requestParam).execute();

				Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {


					@Override
					public void run() {
						// Status 1 with no doors shows a toast, and with doors it opens the Doors
						// screen. Status 2 shows the same toast. Each of these branches clears
						// doorBusy.
						if (AppGlobals.locksStatus == 1) {
							timer.cancel();
							AppGlobals.locksStatus = 0;

							if (AppGlobals.doorCount == 0) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										doorBusy = false;
										Toast.makeText(
												KeyfobHomeMixed.this,
												AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented),
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								doorBusy = false;
								finish();
								Intent intent = new Intent(
										KeyfobHomeMixed.this,
										Doors.class);
								intent.putExtra("ComingFrom","KeyfobHomeMixed");
								startActivity(intent);

							}
						} else if (AppGlobals.locksStatus == 2) {
							AppGlobals.locksStatus = 0;
							timer.cancel();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									doorBusy = false;
									Toast.makeText(
											KeyfobHomeMixed.this,
											AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented),
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							pollCount++;
							if (pollCount == AppGlobals.pollLimit) {
								pollCount = 0;
								timer.cancel();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											doorBusy = false;

											// The null check matters here because LocksTask does
											// not create loadingDialog. The field may still be
											// null or may belong to another task.
											if (loadingDialog != null
													&& loadingDialog
													.isShowing()) {
												loadingDialog.dismiss();
											}
										} catch (Exception e) {
										}
									}
								});
							}
						}
					}
				}, 300L, 300L);

			} else {
				// A rejected request releases the busy flag at once, so the user can press again.
				doorBusy = false;
			}
		}

	}

	/**
	 * Open dialogs are dismissed when the activity leaves the foreground so they are not left
	 * attached to a hidden window.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/*
	 * Locks task
	 */
	private class LocksTask extends AsyncTask<String, String, String> {
		private String resultCode;

		private String requestParam;

		/**
		 * doInBackground only schedules this Timer and returns null at once, so onPostExecute runs
		 * almost immediately with null and the real reply is handled from the timer thread.
		 */
		Timer timer = new Timer();
		/** The count. */
		private int count = 0;

		public LocksTask(final String requestParam) {
			this.requestParam = requestParam;
		}

		/**
		 * @return null
		 */
		@Override
		protected String doInBackground(final String... countLocks) {
			try {
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						// A reply counts only when it is longer than two characters and contains
						// "<Locks>". When the count reaches pollLimit the poll stops without
						// setting locksStatus, so the caller's own loop runs until its limit.
						if ((AppGlobals.lastResponse.length() > 2)
								&& (AppGlobals.lastResponse.contains("<Locks>"))) {
							timer.cancel();

							handleLocksResponse(AppGlobals.lastResponse);

						} else {
							count++;

							if (count == AppGlobals.pollLimit) {

								timer.cancel();

							}
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Parses the doors with the request id and session key, then clears lastResponse so other
		 * pollers cannot take the same reply. The status flag is set before Integer.parseInt, so a
		 * non-numeric code still leaves status 1 or 2 set; the NumberFormatException is caught. An
		 * empty code is stored as error 2.
		 */
		public void handleLocksResponse(String result) {
			if (result != null) {
				timer.cancel();
				this.resultCode = panelService.parseDoors(result, requestParam,
						AppGlobals.sessionKey);
				AppGlobals.lastResponse = "";
				try {
					if (resultCode.compareTo(AppGlobals.responseOk) == 0) {
						AppGlobals.locksStatus = 1;
						AppGlobals.errorCode = Integer.parseInt(resultCode);
					} else {
						AppGlobals.locksStatus = 2;
						if (resultCode.equals("")) {
							AppGlobals.errorCode = 2;
						} else {
							AppGlobals.errorCode = Integer.parseInt(resultCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(final String result) {
			// With the null result from doInBackground, this call does nothing.
			handleLocksResponse(result);
		}

		@Override
		protected void onCancelled() {
		}
	}

	/*
	 * LightsTask
	 */
	private class LightsTask extends AsyncTask<String, String, String> {
		private String resultCode;

		/** Request identifier. */
		private String requestParam;

		/** The count. */
		private int count = 0;
		/**
		 * Polled every 300 ms after a 300 ms delay. The constructor also swaps in a new
		 * loadingDialog, so later callers in this class see a non-null dialog.
		 */
		Timer timer = new Timer();

		public LightsTask(final String requestParam) {
			this.requestParam = requestParam;
			loadingDialog = new ProgressDialog(KeyfobHomeMixed.this);
		}

		/**
		 * @return null
		 */
		@Override
		protected String doInBackground(final String... params) {
			try {
				final TimerTask pollTask = new TimerTask() {

					@Override
					public void run() {
						// Only replies containing "<Lights>" are accepted. At pollLimit the dialog
						// is dismissed and polling stops without changing lightsStatus.
						if ((AppGlobals.lastResponse.length() > 2)
								&& (AppGlobals.lastResponse.contains("<Lights>"))) {
							timer.cancel();

							handleLightsResponse(AppGlobals.lastResponse);

						} else {
							count++;
							if (count == AppGlobals.pollLimit) {

								if (loadingDialog != null
										&& loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								timer.cancel();
							}
						}
					}
				};

				timer.scheduleAtFixedRate(pollTask, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Same parse-and-flag logic as handleLocksResponse, this time with parseDeviceList. Once
		 * the flags are set, Looper.prepare is called on the current thread and a door-lock
		 * refresh follows, so the first lights reply of a session also starts the first locks
		 * request.
		 */
		public void handleLightsResponse(String result) {
			if (result != null) {
				timer.cancel();
				this.resultCode = panelService.parseDeviceList(result,
						requestParam, AppGlobals.sessionKey);
				AppGlobals.lastResponse = "";
				try {
					if (resultCode.compareTo(AppGlobals.responseOk) == 0) {
						AppGlobals.lightsStatus = 1;
						AppGlobals.errorCode = Integer.parseInt(resultCode);
					} else {
						AppGlobals.lightsStatus = 2;

						if (resultCode.equals("")) {
							AppGlobals.errorCode = 2;
						} else {
							AppGlobals.errorCode = Integer.parseInt(resultCode);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				Looper.prepare();

				refreshDoorStatus();
			}

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final String result) {
			handleLightsResponse(result);
		}

		@Override
		protected void onCancelled() {

		}
	}





	/**
	 * Acts only while AppGlobals.exitFlag is true. It requests sensors again and, if the request
	 * is accepted, runs DispCategoryTask to repaint the tiles. The flag is cleared whatever the
	 * request returned.
	 */
	public void clearExitFlag() {
		if (AppGlobals.exitFlag) {

			String timestamp = panelService.currentTimestamp();

			String resultCode = "";

			resultCode = panelService.requestSensors(timestamp, "");

			if (resultCode.compareTo(AppGlobals.requestOk) == 0) {

				new DispCategoryTask(timestamp).execute();

			}
			AppGlobals.exitFlag = false;
		}
	}

	/*
	 * Category task
	 */
	private class DispCategoryTask extends AsyncTask<String, String, String> {

		/** The count. */
		private int count = 0;
		/**
		 * Polls for a reply containing "<SnDispCategory>", with the same 300 ms period and
		 * pollLimit cutoff as the other tasks.
		 */
		Timer timer = new Timer();

		private String requestParam;

		public DispCategoryTask(final String requestParam) {
			this.requestParam = requestParam;

		}

		/**
		 * @return null
		 */
		@Override
		protected String doInBackground(final String... countCategory) {
			try {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						if ((AppGlobals.lastResponse.length() > 2)
								&& (AppGlobals.lastResponse.contains("<SnDispCategory>"))) {
							timer.cancel();

							handleCategory(AppGlobals.lastResponse);
						} else {

							count++;

							if (count == AppGlobals.pollLimit) {
								timer.cancel();

							}
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Parses sensor status into AppGlobals and repaints the tiles on the UI thread.
		 * lastResponse is cleared outside the null check, so the onPostExecute call with null also
		 * empties the shared buffer right after the task starts.
		 */
		public void handleCategory(String result) {
			if (result != null) {

				panelService.parseSensorStatus(result);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						paintSensorTiles();

					}
				});

			}

			AppGlobals.lastResponse = "";

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final String result) {
			handleCategory(result);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/*
	 * Description task
	 */
	private class DescriptionTask
			extends
				AsyncTask<String, String, String> {

		/** The count. */
		private int count = 0;
		/**
		 * Polls for "<Description>". handleDescription passes the reply to parseProductName and
		 * does not clear lastResponse, so the reply stays in the buffer for other pollers.
		 */
		Timer timer = new Timer();
		private String requestParam;

		public DescriptionTask(final String requestParam) {
			this.requestParam = requestParam;

		}

		/**
		 * @return null
		 */
		@Override
		protected String doInBackground(final String... countCategory) {
			try {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						if ((AppGlobals.lastResponse.length() > 2)
								&& (AppGlobals.lastResponse.contains("<Description>"))) {
							timer.cancel();

							handleDescription(AppGlobals.lastResponse);
						} else {

							count++;

							if (count == AppGlobals.pollLimit) {
								timer.cancel();

							}
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public void handleDescription(String result) {
			if (result != null) {

				panelService.parseProductName(result);

			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final String result) {
			handleDescription(result);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Fetches the thermostat list. Unlike the other tasks, its poll accepts any reply longer than
	 * two characters, with no tag check, and parses it against the outer thermostatId.
	 */
	private class ThermostatTask
			extends
				AsyncTask<String, String, String> {
		private String comingFromParam = "";
		Timer timer = new Timer();
		private int count = 0;
		private String thermostatId;

		public ThermostatTask(final String thermostatId,
                              final String comingFrom) {
			this.thermostatId = thermostatId;
			comingFromParam = comingFrom;
			loadingDialog = new ProgressDialog(KeyfobHomeMixed.this);
		}

		@Override
		protected String doInBackground(final String... params) {
			try {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// The loadingDialog field is dismissed from the timer thread before
						// parsing. Parsing clears lastResponse, so the next tick counts toward
						// pollLimit unless a new reply has arrived.
						if (AppGlobals.lastResponse.length() > 2) {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}

							handleThermostatResponse(AppGlobals.lastResponse);
						} else {
							count++;
							if (count == AppGlobals.pollLimit) {

								if (loadingDialog != null
										&& loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								timer.cancel();

							}
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The OK code sets thermostatStatus to 1 and responseFailed sets it to 2, and only these
		 * two codes stop the timer. Any other code leaves the status at 0 and lets the poll
		 * continue until pollLimit.
		 */
		public void handleThermostatResponse(String result) {
			if (result != null) {

				String resultCode = panelService.parseThermostatStatus(result,
						KeyfobHomeMixed.this.thermostatId, AppGlobals.sessionKey);
				AppGlobals.lastResponse = "";
				try {
					if (resultCode.compareTo(AppGlobals.responseOk) == 0) {
						AppGlobals.thermostatStatus = 1;
						timer.cancel();

					} else if (resultCode.equalsIgnoreCase(AppGlobals.responseFailed)) {
						AppGlobals.thermostatStatus = 2;
						timer.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows the thermostat dialog with an indeterminate rotate drawable. The user can
			// cancel it by touching outside.
			loadingDialog.setMessage(AppGlobals.appContext
					.getString(R.string.dialog_sending_theromstat_req));

			loadingDialog.setIndeterminate(true);
			loadingDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.show();
		}

		@Override
		protected void onPostExecute(final String result) {
			handleThermostatResponse(result);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/*
	 * At-a-glance sensor status task
	 */
	private class SensorStatusTask extends AsyncTask<String, String, String> {
		/**
		 * Fetches one tile's sensor list. The constructor stores the request timestamp in
		 * AppGlobals.aagTimestamp, and the poll uses it to pick the matching reply.
		 */
		Timer timer = new Timer();
		/** The count. */
		private int count = 0;
		private String resultCode;

		String sensorName = "";

		public SensorStatusTask(final String requestParam, String sensorName) {
			AppGlobals.aagTimestamp = requestParam;

			this.sensorName = sensorName;
			progressDialog = new ProgressDialog(KeyfobHomeMixed.this);
		}

		@Override
		protected String doInBackground(final String... params) {
			try {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// A reply qualifies if it contains "<AAG>" and is longer than two
						// characters, or if it contains "status=". It is handled only when it also
						// contains aagTimestamp. A qualifying reply without the timestamp neither
						// handles nor counts a tick, so count only grows on ticks with no
						// qualifying reply.
						if (((AppGlobals.lastResponse.length() > 2) && (AppGlobals.lastResponse
								.contains("<AAG>")))
								|| AppGlobals.lastResponse.contains("status=")) {

							if (AppGlobals.lastResponse.contains(AppGlobals.aagTimestamp)) {

								timer.cancel();
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								handleResponse(AppGlobals.lastResponse);
							}
						} else {
							count++;

							if (count == AppGlobals.pollLimit) {

								if (progressDialog != null) {

									progressDialog.dismiss();
								}

								timer.cancel();

							}
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Records the sensor type, then parses the list for that sensor with the stored timestamp
		 * and session key. The OK code opens the AAG popup on the UI thread. Any other code
		 * becomes the global errorCode, with 2 standing for an empty code.
		 */
		public void handleResponse(String result) {
			if (result != null) {
				timer.cancel();
				if (progressDialog != null) {

					progressDialog.dismiss();
				}

				AppGlobals.aagSensorType = sensorName;

				resultCode = panelService.parseAagList(result,
						AppGlobals.aagTimestamp, AppGlobals.sessionKey,
						sensorName);
				AppGlobals.lastResponse = "";
				try {
					if (resultCode.compareTo(AppGlobals.responseOk) == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAagPopup(sensorName);
							}
						});
					} else {
						if (resultCode.equals("")) {
							AppGlobals.errorCode = 2;
						} else {
							AppGlobals.errorCode = Integer.parseInt(resultCode);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {

			// progressDialog is configured before its null check; the dialog is shown only while
			// the activity is not finishing.
			try {
				progressDialog.setIndeterminate(false);
				progressDialog.setIndeterminateDrawable(getResources()
						.getDrawable(R.drawable.rotate));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);

				if ((progressDialog != null)
						&& !(KeyfobHomeMixed.this.isFinishing())) {

					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		@Override
		protected void onPostExecute(final String result) {

			handleResponse(result);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/*
	 * Light switch request task
	 */
	private class AagRequestTask extends AsyncTask<String, String, String> {
		/**
		 * Reads the reply to one light-switch request. The dialog created in the constructor is
		 * also kept in requestDialog, so sendRequest dismisses the dialog this task showed even
		 * after another task has replaced loadingDialog.
		 */
		Timer timer = new Timer();
		private String resultCode;

		private String requestParam;

		private ProgressDialog requestDialog;

		public AagRequestTask(final String requestParam) {
			this.requestParam = requestParam;
			loadingDialog = new ProgressDialog(KeyfobHomeMixed.this);
			requestDialog = loadingDialog;
		}

		/**
		 * @return null
		 */
		@Override
		protected String doInBackground(final String... params) {
			try {
				TimerTask task = new TimerTask() {
					int ticks = 0;

					@Override
					public void run() {
						// Every tick cancels the timer. A reply longer than two characters is
						// handed to sendRequest; without one, ticks goes to 1 and straight back to
						// 0, so only the first check, 300 ms after scheduling, ever looks.
						if (AppGlobals.lastResponse.length() > 2) {

							timer.cancel();

							sendRequest(AppGlobals.lastResponse);

						} else {
							ticks++;
							ticks = 0;
							timer.cancel();
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Parses AppGlobals.lastResponse, not the result argument. The OK code sets
		 * lightSwitchStatus to 1. An empty code also ends at 1. Any other code sets it to 2,
		 * stores the numeric error and sends messageHandler an empty message, which shows the
		 * error toast.
		 */
		public void sendRequest(String result) {
			if (result != null) {
				timer.cancel();
				if (requestDialog.isShowing()) {
					requestDialog.dismiss();
				}

				resultCode = panelService.parseResponseStatus(AppGlobals.lastResponse,
						requestParam, AppGlobals.sessionKey);
				AppGlobals.lastResponse = "";
				try {
					if (resultCode.compareTo(AppGlobals.responseOk) == 0) {
						AppGlobals.lightSwitchStatus = 1;
					} else {
						AppGlobals.lightSwitchStatus = 2;
						if (resultCode.equals("")) {
							AppGlobals.lightSwitchStatus = 1;
						} else {
							AppGlobals.errorCode = Integer.parseInt(resultCode);
							messageHandler.sendEmptyMessage(0);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.setMessage(AppGlobals.appContext
					.getString(R.string.dialog_sending_req));
			loadingDialog.setIndeterminate(false);
			loadingDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.show();
		}

		@Override
		protected void onPostExecute(final String result) {
			sendRequest(result);
		}
	}

	/*
	 * Dealer info task
	 */
	private class DealerInfoTask
			extends
				AsyncTask<String, String, String> {

		/** The count. */
		private int count = 0;
		/**
		 * Fetches dealer details. The constructor ignores its timestamp argument and only replaces
		 * loadingDialog.
		 */
		Timer timer = new Timer();

		public DealerInfoTask(final String tmstampMsg) {

			loadingDialog = new ProgressDialog(KeyfobHomeMixed.this);
		}

		/**
		 * @return null
		 */
		@Override
		protected String doInBackground(final String... params) {
			try {
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						DebugLog.logInfo("testing", "testing");
						// Matches replies containing "<Dealer>". The dialog is dismissed on a
						// match and also when count reaches pollLimit.
						if ((AppGlobals.lastResponse.length() > 2)
								&& (AppGlobals.lastResponse.contains("<Dealer>"))) {
							timer.cancel();

							loadingDialog.dismiss();
							handleDealerInfo(AppGlobals.lastResponse);
						} else {
							count++;
							if (count == AppGlobals.pollLimit) {

								loadingDialog.dismiss();

								timer.cancel();

							}
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Parses the shared buffer and then, on the UI thread, clears it and opens DealerInfo.
		 * This activity is not finished on this path.
		 */
		public void handleDealerInfo(String result) {
			if (result != null) {
				panelService.parseDealerResponse(AppGlobals.lastResponse);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppGlobals.lastResponse = "";
						Intent intent = new Intent(KeyfobHomeMixed.this,
								DealerInfo.class);
						startActivity(intent);

					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.setMessage("Obtaining DealerInfo");
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.show();
			loadingDialog.setIndeterminate(true);
			loadingDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
		}

		@Override
		protected void onPostExecute(final String result) {
			handleDealerInfo(result);
		}

		@Override
		protected void onCancelled() {

		}
	}

	public void btnapp_Click(final View view) {
		showScreenPopup();
	}

	/**
	 * Builds the app popup with the same sizing, outside-touch dismissal and palette colouring as
	 * the AAG popup, then sets up the camera and lights buttons inside it. Exceptions are printed
	 * and swallowed.
	 */
	private void showScreenPopup(){

		try {

			LayoutInflater layoutInflater
					= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = layoutInflater.inflate(R.layout.screen_popup,
					(ViewGroup) findViewById(R.id.popup_elementscreen));

			final PopupWindow popup = new PopupWindow(popupView, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels * 75 / 100, true);
			popup.setOutsideTouchable(false);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			popup.setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

						popup.dismiss();
						return true;
					}
					return false;
				}
			});

			popup.showAtLocation(popupView, Gravity.BOTTOM, popupView.getTop()-30, popupView.getBottom());
			popup.showAsDropDown(popupView);

			popupLayout = (RelativeLayout) popupView.findViewById(R.id.ll);
			applyResourcePalette(AppGlobals.backgroundResource);

			lightImageButton = (ImageButton) popupView
					.findViewById(R.id.Light_Image_Button);

			cameraButton = (ImageButton) popupView.findViewById(R.id.Camera_Imagebutton);

			// the camera button depends on the custom mode
			if (AppGlobals.customMode == true) {
				if (AppGlobals.cameraState == 0) {
					cameraButton.setEnabled(true);
					cameraButton.setVisibility(View.VISIBLE);
				}
			} else if (AppGlobals.customEmergencyMode == true) {
				if (AppGlobals.cameraState == 0) {
					cameraButton.setEnabled(true);
					cameraButton.setVisibility(View.VISIBLE);
				}
			} else if (AppGlobals.customRestrictedMode == true) {
				if (AppGlobals.cameraState == 0) {
					cameraButton.setEnabled(true);
					cameraButton.setVisibility(View.VISIBLE);
				}
			} else {
				cameraButton.setEnabled(false);
				cameraButton.setVisibility(View.INVISIBLE);
			}

			applicationCloseButton = (ImageView) popupView
					.findViewById(R.id.Application_close_button);
			applicationCloseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					popup.dismiss();

				}
			});

			AppGlobals.lightCount = AppGlobals.lights.size();

			if (AppGlobals.lightCount == 0) {

				lightImageButton
						.setBackgroundResource(R.drawable.for_lights_off);

			} else {

				int lightCount = AppGlobals.lightCount;

				int count = 0;

				// Counts lights that are disabled or in state "1". The off icon shows only when
				// every light is counted. Example: with 3 lights and one enabled light in state
				// "0", count is 2, which is not 3, so lightsOn becomes true.
				for (int i = 0; i < lightCount; i++) {
					LightInfo lightInfo = AppGlobals.lights.get(i);
					if (lightInfo.state.equals("1")
							|| lightInfo.disabled.equalsIgnoreCase("1")) {

						count++;

					}
				}

				if (count == AppGlobals.lightCount) {
					AppGlobals.lightsOn = false;
					lightImageButton
							.setBackgroundResource(R.drawable.for_lights_off);

				} else {
					AppGlobals.lightsOn = true;
					lightImageButton
							.setBackgroundResource(R.drawable.for_lights_on);

				}

			}


			lightImageButton
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(final View v) {

							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();

							}
							if (AppGlobals.lightCount == 0) {
								Toast.makeText(KeyfobHomeMixed.this, AppGlobals.appContext
										.getString(R.string.toast_lights_not_implemented),
										Toast.LENGTH_SHORT).show();
							} else {

								// Toggles every cached light. This runs only when the list holds
								// at least one light.
								toggleAllLights();
							}

							return true;
						}
					});



		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Sends one switch request per light, disabled ones included, with state "1" when lightsOn is
	 * true and "0" otherwise. The first rejected request or exception resets the session, opens
	 * the splash screen with EXIT and exits the process.
	 */
	private void toggleAllLights() {
		String resultCode = "";
		int lightCount = AppGlobals.lightCount;
		for (int count = 0; count < lightCount; count++) {
			LightInfo lightInfo = AppGlobals.lights.get(count);

			// The loop index is appended to the timestamp so each request gets its own id:
			// timestamp T and index 2 give "T2".
			String tmstampMsg = panelService.currentTimestamp() + count;
			try {
				String deviceAddress = lightInfo.address;
				String deviceName = lightInfo.name;
				String deviceState = lightInfo.state;

				if (AppGlobals.lightsOn) {

					resultCode = panelService.setLightSwitch(deviceAddress,
							deviceName, tmstampMsg, "1");
				} else {
					resultCode = panelService.setLightSwitch(deviceAddress,
							deviceName, tmstampMsg, "0");
				}

				if (resultCode.compareTo(AppGlobals.requestOk) == 0) {

					new AagRequestTask(tmstampMsg).execute();

					Timer timer = new Timer();
					// Every branch cancels on the first tick, 300 ms in. That tick only resets
					// lightSwitchStatus to 0 if the task has already set it to 1 or 2.
					timer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.lightSwitchStatus == 1) {
								timer.cancel();
								AppGlobals.lightSwitchStatus = 0;

							} else if (AppGlobals.lightSwitchStatus == 2) {
								AppGlobals.lightSwitchStatus = 0;

								timer.cancel();

							} else {
								timer.cancel();

							}
						}
					}, 300L, 30L);
				} else {
					sessionHelper.reset();
					Intent intent = new Intent(KeyfobHomeMixed.this,
							SplashScreen_Keyfob.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					startActivity(intent);
					System.exit(0);
				}

			} catch (Exception e) {
				sessionHelper.reset();
				Intent intent = new Intent(KeyfobHomeMixed.this,
						SplashScreen_Keyfob.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				System.exit(0);
			}
		}

	}
	/**
	 * Updates the lights button.
	 */
	private void updateLightsButton() {
		// Called on the UI thread once the lights poll reports status 1. It applies the same
		// on/off rule as onCreate.
		if (AppGlobals.lightCount == 0) {

			lightsButton.setBackgroundResource(R.drawable.for_lights_off);

		} else {
			int lightCount = AppGlobals.lightCount;

			int onCount = 0;
			for (int i = 0; i < lightCount; i++) {
				LightInfo lightInfo = AppGlobals.lights.get(i);
				if ((!lightInfo.disabled.equals("1"))
						&& (lightInfo.state.equals("0"))) {

					onCount++;

				}
			}

			// lightsOn is false when no enabled light is in state "0". Example: 3 lights with one
			// enabled in state "0" give onCount = 1, so the on icon is shown.
			if (onCount == 0) {
				DebugLog.logInfo("lightslights.....",
						"lights" + AppGlobals.lightCount + onCount);

				AppGlobals.lightsOn = false;
				lightsButton.setBackgroundResource(R.drawable.for_lights_off);

			} else {
				DebugLog.logInfo("lightslights",
						"lights" + AppGlobals.lightCount + onCount);
				AppGlobals.lightsOn = true;
				lightsButton.setBackgroundResource(R.drawable.for_lights_on);

			}

		}

	}

	/**
	 * Updates the door button.
	 */
	private void updateDoorButton() {

		// Counts enabled doors whose lockState equals "256". Zero shows the unlocked icon; one or
		// more shows the locked icon. Example: 3 doors with one enabled at "256" gives index 1, so
		// the locked icon shows.
		if (AppGlobals.doorCount == 0) {
			doorButton.setBackgroundResource(R.drawable.for_door_unlocked);

		} else {

			int index = 0;
			for (int i = 0; i < AppGlobals.doorCount; i++) {
				if (!AppGlobals.doors.get(i).disabled
						.equals("1")) {
					if (AppGlobals.doors.get(i).lockState
							.equals("256")) {
						index++;
					}
				}
			}
			DebugLog.logInfo("countDoor", "countDoor" + index);

			if (index == 0) {

				doorButton.setBackgroundResource(R.drawable.for_door_unlocked);
			} else {

				doorButton.setBackgroundResource(R.drawable.for_door_locked);

			}

		}

	}

	/**
	 * Refresh door status.
	 */
	private void refreshDoorStatus() {
		// locksRefreshed is a global flag, so this refresh runs once per process. It is reached
		// from handleLightsResponse, and every outcome of its poll ends in clearExitFlag on the UI
		// thread.
		if (!AppGlobals.locksRefreshed) {
			AppGlobals.locksRefreshed = true;
			String resultCode = null;
			String requestParam = "";
			requestParam = panelService.currentTimestamp();
			resultCode = panelService.requestLocks(requestParam);
			if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
				new LocksTask(requestParam).execute();

				final Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// Status 1 repaints the door button only when doors exist. Both status 1
						// and status 2 then hand over to clearExitFlag.
						if (AppGlobals.locksStatus == 1) {
							timer.cancel();

							AppGlobals.locksStatus = 0;
							AppGlobals.locksRefreshed = true;
							if (AppGlobals.doorCount == 0) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										clearExitFlag();
									}
								});

							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										updateDoorButton();
										clearExitFlag();

									}
								}

								);
							}
						} else if (AppGlobals.locksStatus == 2) {
							AppGlobals.locksStatus = 0;
							AppGlobals.locksRefreshed = true;
							timer.cancel();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									clearExitFlag();
								}
							});

						} else {
							// Shares pollCount with the other loops, and its fixed limit of 50
							// ticks is about 15 seconds. For example, if another loop left the
							// counter at 10, this loop stops after 40 more ticks.
							pollCount++;
							if (pollCount == 50) {

								pollCount = 0;
								AppGlobals.locksRefreshed = true;
								timer.cancel();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										clearExitFlag();

									}
								});
							}
						}
					}
				}, 300L, 300L);
			} else {
				// When the locks request is not accepted, the app goes to the keyfob splash screen
				// with EXIT set and the stack cleared, then exits.
				Intent intent = new Intent(KeyfobHomeMixed.this,
						SplashScreen_Keyfob.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				System.exit(0);
			}

		}

	}

	/**
	 * The tile reacts only when the panel's partition count, parsed from a string, is above
	 * partitionThreshold; otherwise the press does nothing. With motion sensors configured it
	 * starts an AAG request tagged with a fresh timestamp. Without them it shows a toast.
	 */
	public void btnNoMotion01_Click(final View view) {

		int numPartition = Integer.parseInt(AppGlobals.panelInfo.getPartitionCount());
		if (numPartition > AppGlobals.partitionThreshold) {

			if (AppGlobals.motionSensorsConfigured) {
				AppGlobals.aagTimestamp = panelService.currentTimestamp();
				String resultCode = panelService.requestAag();
				if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
					new SensorStatusTask(
							AppGlobals.aagTimestamp,
							getApplicationContext().getString(R.string.motion))
							.execute();
				}
			} else {

				Toast.makeText(getApplicationContext(),
						R.string.No_Motion_sensors_configured, Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	/**
	 * Same flow as the motion tile, for the window sensors.
	 */
	public void btnWindowClosed_Click(final View view) {

		int numPartition = Integer.parseInt(AppGlobals.panelInfo.getPartitionCount());
		if (numPartition > AppGlobals.partitionThreshold) {
			if (AppGlobals.windowSensorsConfigured) {

				AppGlobals.aagTimestamp = panelService.currentTimestamp();
				String resultCode = panelService.requestAag();
				if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
					new SensorStatusTask(AppGlobals.aagTimestamp, getApplicationContext().getString(
							R.string.windows)).execute();
				}
			} else {

				Toast.makeText(getApplicationContext(),
						R.string.No_windows_sensors_configured,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Same flow as the motion tile, for the asset sensors.
	 */
	public void btnNoMotion02_Click(final View view) {
		int numPartition = Integer.parseInt(AppGlobals.panelInfo.getPartitionCount());
		if (numPartition > AppGlobals.partitionThreshold) {

			if (AppGlobals.assetSensorsConfigured) {

				AppGlobals.aagTimestamp = panelService.currentTimestamp();
				String resultCode = panelService.requestAag();
				if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
					new SensorStatusTask(AppGlobals.aagTimestamp, getApplicationContext().getString(
							R.string.asserts)).execute();
				}
			} else {

				Toast.makeText(getApplicationContext(),
						R.string.No_assets_sensors_configured,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Same flow as the motion tile, for the door sensors.
	 */
	public void btnDoorClosed_Click(final View view) {

		int numPartition = Integer.parseInt(AppGlobals.panelInfo.getPartitionCount());

		if (numPartition > AppGlobals.partitionThreshold) {
			if (AppGlobals.doorSensorsConfigured) {
				AppGlobals.aagTimestamp = panelService.currentTimestamp();
				String resultCode = panelService.requestAag();
				if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
					new SensorStatusTask(AppGlobals.aagTimestamp, getApplicationContext().getString(
							R.string.doors)).execute();
				}
			} else {

				Toast.makeText(getApplicationContext(),
						R.string.No_Door_sensors_configured, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Same flow as the motion tile, for the property sensors.
	 */
	public void btnNoChange_Click(final View view) {

		int numPartition = Integer.parseInt(AppGlobals.panelInfo.getPartitionCount());

		if (numPartition > AppGlobals.partitionThreshold) {
			if (AppGlobals.propertySensorsConfigured) {
				AppGlobals.aagTimestamp = panelService.currentTimestamp();
				String resultCode = panelService.requestAag();
				if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
					new SensorStatusTask(AppGlobals.aagTimestamp, getApplicationContext().getString(
							R.string.property)).execute();
				}
			} else {

				Toast.makeText(getApplicationContext(),
						R.string.No_Property_sensors_configured, Toast.LENGTH_LONG)
						.show();
			}
		}
	}



	public void btnThermostat_Click(final View view) {
		thermostatId = panelService.currentTimestamp();
		// The status is reset before the request so a value left by an earlier thermostat poll
		// cannot end this loop at once.
		AppGlobals.thermostatStatus = 0;

		String resultCode = panelService.requestThermostats(thermostatId);

		if (resultCode.equals(AppGlobals.requestOk)) {
			new ThermostatTask(thermostatId, comingFrom).execute();

			Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// Status 1 marks thermostatOpened. With no thermostats it shows a toast.
					// Otherwise it finishes this activity and opens Thermostats with caller
					// "Keyfob" and an int ComingFrom of 0, unlike the string extras used
					// elsewhere.
					if (AppGlobals.thermostatStatus == 1) {
						timer.cancel();
						AppGlobals.thermostatStatus = 0;

						AppGlobals.thermostatOpened = 1;
						if (AppGlobals.thermostatCount == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											KeyfobHomeMixed.this,
											AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented),
											Toast.LENGTH_SHORT).show();

								}

							});
						} else {
							finish();
							Intent thermostat_intent = new Intent(
									KeyfobHomeMixed.this, Thermostats.class);
							AppGlobals.thermostatCaller = "Keyfob";
							thermostat_intent.putExtra("ComingFrom", 0);
							startActivity(thermostat_intent);
						}
					} else if (AppGlobals.thermostatStatus == 2) {
						timer.cancel();
						AppGlobals.thermostatStatus = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										KeyfobHomeMixed.this,
										AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented),
										Toast.LENGTH_SHORT).show();
							}
						});

					} else {
						pollCount++;
						if (pollCount == AppGlobals.pollLimit) {
							pollCount = 0;
							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									if (loadingDialog.isShowing()) {
										loadingDialog.dismiss();
									}
								}
							});
						}
					}

				}
			}, 300L, 300L);
		} else {
			// When the thermostat request is not accepted, the session is reset and the app leaves
			// through the splash screen and System.exit.
			sessionHelper.reset();
			Intent intent = new Intent(KeyfobHomeMixed.this,
					SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);
		}

	}

	public void btnCamera_Click(final View view) {
		Toast.makeText(KeyfobHomeMixed.this,
				AppGlobals.appContext.getString(R.string.toast_camera_not_implemented),
				Toast.LENGTH_SHORT).show();

	}

	/** The camera button of the shared two-partition layout: this home has no cameras. */
	public void btnCameraClick(final View view) {
		btnCamera_Click(view);
	}

	/**
	 * Returning without calling super makes the back key do nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Dismisses the shared loading dialog if it is still showing when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismiss the progress bar when the activity is destroyed
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();

		}

	}

	public void btnLogo_Click(View view) {

		String resultCode;
		// When no dealer details are cached, they are fetched first and DealerInfoTask opens the
		// screen once they arrive. Otherwise this activity finishes and opens DealerInfo directly.
		if (AppGlobals.dealerInfo.length() == 0) {
			resultCode = panelService.requestDealer();
			if (resultCode.compareTo(AppGlobals.requestOk) == 0) {
				new DealerInfoTask(panelService.currentTimestamp()).execute();
			}

		} else {

			DebugLog.logInfo("KeyfobHomeMixed", "button click event on LOGO button 22 ");

			finish();

			Intent go = new Intent(KeyfobHomeMixed.this,
					DealerInfo.class);
			startActivity(go);

		}

	}

	/**
	 * The activity's own long-click handler consumes nothing; only the listeners set on individual
	 * buttons react to long presses.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
