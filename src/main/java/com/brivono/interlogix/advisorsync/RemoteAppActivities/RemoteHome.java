/*
 * Runs the remote home screen. It shows the current arm mode, five at-a-glance sensor categories
 * and the door and light buttons, and sends each user action to the panel through the shared
 * PanelXmlClient. Most actions follow one shape: a request call returns a status that must equal
 * AppGlobals.requestSent; an AsyncTask then schedules a Timer that polls AppGlobals.readData for
 * the reply, parses it and sets a status flag in AppGlobals; a second Timer in the calling method
 * polls that flag to open the next screen, show a toast or give up after a tick limit. State is
 * shared through AppGlobals statics, the retryCounter field, and the progressDialog and
 * requestDialog fields, which task constructors replace. On first launch the calls chain: onCreate
 * requests lights, LightsTask then calls refreshLockStatus, its outcome calls refreshSensors, and
 * SensorDataTask in turn requests firmware versions, the description and the partition exit time.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Classes.LightInfo;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Helper.ArmDisarmMenu;
import com.brivono.interlogix.advisorsync.Helper.ArmOption;
import com.brivono.interlogix.advisorsync.HomeAutomation.CameraScreen;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.HomeAutomation.Doors;
import com.brivono.interlogix.advisorsync.HomeAutomation.EventLogs;
import com.brivono.interlogix.advisorsync.HomeAutomation.Lights;
import com.brivono.interlogix.advisorsync.HomeAutomation.Thermostats;
import com.brivono.interlogix.advisorsync.KeyfobActivities.EmergencyScreen;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SecurityKeypad_Keyfob;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.Menu.SettingsPopup;
import com.brivono.interlogix.advisorsync.PushNotifications.PushNotificationHandler;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.adapter.AagListAdapter;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.push.WifiConnector;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The listener methods onClick and onLongClick are empty or return false, so the button logic
 * lives in the public btn*_Click methods, each taking the tapped View. clearGlobalState overrides
 * the ExitMenuActivity version and is used by the logout dialog.
 */
public class RemoteHome extends ExitMenuActivity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Created in onCreate on the UI thread. Tasks send it empty messages after a failed reply, and
	 * it turns AppGlobals.errorCode into statusMessage unless the code is -1. A task that posts to
	 * it before onCreate has assigned it would find it null.
	 */
	private Handler statusHandler;
	private Button propertyButton;
	private Button doorClosedButton;
	private Button windowClosedButton;
	private Button motionOneButton;
	private Button assetsButton;

	private TextView propertyLabel;
	private TextView doorsLabel;
	private TextView windowsLabel;
	private TextView motionLabel;
	private TextView assetsLabel;

	/**
	 * Settings popup opened by the mode button; built in onCreate with this activity.
	 */
	SettingsPopup menu;
	/**
	 * Copy of armStatusLabel's text, taken after onCreate and again after onResume have picked the
	 * label from comingFrom.
	 */
	private String armStatusText;
	ListView aagListView;

	ImageView closeButton;
	ImageView ataglanceCloseButton;
	ImageButton lightButton;

	public String pendingMessage = "";

	ImageButton cameraImageButton;
	RelativeLayout backgroundLayout;
	TextView ataglanceTitle;
	private TextView firmwareVersionText;

	private String thermostatSession = "";

	private Button modeButton;
	/**
	 * Restored from the "param" key of the saved bundle, which onSaveInstanceState always writes
	 * as 1.
	 */
	protected int savedParam;
	/**
	 * Two-item ARM/DISARM popup built at the end of onCreate. btnArm_Click shows it when the arm
	 * label reads neither away nor disarm.
	 */
	ArmDisarmMenu armSelector;

	/**
	 * Replaced by each SensorDataTask constructor; finish dismisses whichever one is current.
	 */
	public ProgressDialog loadingDialog;
	/**
	 * Dismissed by DescriptionTask when its poll times out, and by finish and onPause.
	 */
	public ProgressDialog pendingDialog;
	View popupView;
	private Button disarmButton;
	private TextView modeText;
	private TextView armStatusLabel;
	private TextView armStatusDown;
	private Button appSettingsButton;
	/**
	 * Timestamp of the latest arm request, set in waitForArmResult and handed to ArmTask so the
	 * reply can be parsed against it.
	 */
	private String sessionId;
	private String armSessionCode;
	/**
	 * Shared by DoorLockTask and SensorStatusTask. Each constructor replaces it, so dismissals in
	 * the timers and in onPause reach only the newest dialog.
	 */
	private ProgressDialog requestDialog;
	private Button lightsButton;
	private Button cameraButton;
	private Button doorsButton;
	/**
	 * Arm mode taken from the launching intent's "ComingFrom" extra. onCreate and onResume use it
	 * to choose the arm label and button image and copy it into AppGlobals.lastArmState.
	 * ThermostatTask's constructor writes it too.
	 */
	private String comingFrom = "";
	/**
	 * Prevents overlapping lock requests from btnDoor_Click. Set before the request is sent;
	 * cleared on success, failure, timeout or when the request could not be sent.
	 */
	private boolean doorBusy = false;
	/**
	 * Shared client for all panel requests. Each request method returns a status string that is
	 * compared with AppGlobals.requestSent before any polling starts.
	 */
	private PanelXmlClient panelService = PanelXmlClient.getInstance();

	/**
	 * Sensor poll task of the most recent SensorDataTask. Its cancel override also cancels that
	 * task's timer, so finish and btnShield_Click stop the sensor polling with one call.
	 */
	public TimerTask refreshTask;

	/**
	 * Tick counter shared by the result timers in waitForArmResult, refreshLockStatus,
	 * btnCameraClick, btnDoor_Click, btnLight_Click, btnThermostat_Click and the first lights
	 * request in onCreate. Each timer resets it to 0 when it reaches its own limit.
	 */
	private int retryCounter = 0;
	/**
	 * Reset whenever the screen gives up on the panel session and returns to SplashScreen_Keyfob.
	 */
	private Helper sessionManager = new Helper();

	private GoogleCloudMessaging gcm;
	private com.microsoft.windowsazure.messaging.NotificationHub hub;
	private String gcmSenderId = "YOUR_GCM_SENDER_ID";
	private String hubName = "YOUR_NOTIFICATION_HUB_NAME";
	/**
	 * Read once, trimmed, when the activity is constructed; registerForPush passes it to the
	 * notification hub.
	 */
	private String hubConnectionString = AppGlobals.hubConnectionString.trim();
	private String statusMessage = "";

	/**
	 * Progress dialog replaced by the constructors of CameraTask, ArmTask, LightToggleTask,
	 * ThermostatTask and DealerInfoTask. Timers and handlers dismiss whatever instance is current
	 * at the moment they run.
	 */
	private ProgressDialog progressDialog;
	public static int remoteState = 0;
	public static int remoteCount = 0;
	/**
	 * Latest arm-result poll started by waitForArmResult, kept in a static field.
	 */
	public static TimerTask armPollTask;

	// Handles connection state messages
	private final Handler connectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only msg.what == 1 is acted on. arg1 selects the event: 0 dismisses any progress
			// dialog, 3 marks the connection finished and reports the link, 4 shows a certificate
			// toast, and other values are ignored.
			switch (msg.what) {
				case 1:
					switch (msg.arg1) {
						case 0:
							try {
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();
							} catch (Exception nw) {
								nw.printStackTrace();
							}
							if (AppGlobals.connectionScreen == 4 || AppGlobals.connectionScreen != 5) {
							}
							if (AppGlobals.mockKeyMode != 1 && AppGlobals.mockPanelMode != 1
									&& AppGlobals.connectionScreen == 4) {
							}
							break;
						// connectionScreen chooses the report: 4 logs a Wi-Fi connection, 5 toasts
						// a data connection, and any other value toasts a Bluetooth connection.
						case 3:
							AppGlobals.connecting = false;
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							if (AppGlobals.connectionScreen == 4) {
								DebugLog.logInfo("SplashScreen", "Connected via Wifi");
							} else if (AppGlobals.connectionScreen == 5) {
								Toast.makeText(getApplicationContext(),
										AppGlobals.appContext.getString(R.string.data_connected),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										AppGlobals.appContext.getString(R.string.bt_connected),
										Toast.LENGTH_SHORT).show();
							}
							break;
						case 4:
							Toast.makeText(getApplicationContext(), "GOT CERTIFICATE", Toast.LENGTH_LONG).show();
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	};

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without EXTRA_WIFI_STATE read as WIFI_STATE_UNKNOWN and fall to the default
			// branch. Only WIFI_STATE_DISABLED acts: it finishes this screen, shows a toast
			// through the application context and ends the process with killProcess.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
					finish();
					Toast.makeText(
									AppGlobals.appContext,
									"Mobile lost connection with panel.Please turn on the Wifi and try again.",
									Toast.LENGTH_LONG).show();
					Process.killProcess(Process.myPid());
					System.exit(0);


					getParent().finish();

					finish();
					System.exit(0);

					break;

				default:
					break;
			}
		}
	};
	/**
	 * Set to true by refreshSensors on its first call; while it is true, refreshSensors does
	 * nothing.
	 */
	private boolean sensorsRefreshing = false;


	/**
	 * Decodes the drawable resource and extracts its palette asynchronously. When the vibrant
	 * swatch exists, its RGB colors popupView and its body-text color colors backgroundLayout;
	 * without one both keep their layout colors. Both fields must already point at the at-a-glance
	 * popup's views when the callback fires.
	 */
	private void applyHeaderPalette(int id) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
		android.support.v7.graphics.Palette.from(bitmap).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener()
		{
			@Override
			public void onGenerated(android.support.v7.graphics.Palette palette) {
				android.support.v7.graphics.Palette.Swatch colors = palette.getVibrantSwatch();
				if (colors != null) {
					popupView.setBackgroundColor(colors.getRgb());
					backgroundLayout.setBackgroundColor(colors.getBodyTextColor());
				}
				if (palette.getDarkVibrantSwatch() != null) {
				}
			}
		});
	}


	/**
	 * Builds and shows the at-a-glance list for one sensor category. SensorStatusTask calls it on
	 * the UI thread once parseAagList has reported done, passing the category name, which is used
	 * both as the popup title and to build the list adapter. Any exception while building the
	 * popup is printed and the popup is not completed.
	 */
	private void showAtAglancePopup(final String title) {

		DebugLog.logInfo("clicked on AAG", "clicked on AAG");
		LayoutInflater layoutInflater;
		try {

			Context mContext = this.getApplicationContext();
			layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

			// Inflated into the popup_elementscreen container, if this layout has one; popupView
			// is then shared with the palette callbacks.
			popupView = layoutInflater
					.inflate(R.layout.ataglance_screen_popup, (ViewGroup) findViewById(R.id.popup_elementscreen));

			// Creating the PopupWindow
			final PopupWindow popup = new PopupWindow(popupView, Resources.getSystem()
					.getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels *75 / 100, true);

			// The window is the full screen width and 75% of its height, multiplied before
			// dividing so integer math keeps the value: a 1920 px tall screen gives 1920 × 75 /
			// 100 = 1440 px, where 75 / 100 alone would be 0.
			popup.setOutsideTouchable(false);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));

			popup.setAnimationStyle(android.R.style.Animation_Dialog);


			// A touch outside the window dismisses it and consumes the event; every other event
			// returns false so the popup's own views still receive it.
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

			popup.showAtLocation(popupView, Gravity.BOTTOM,
					popupView.getTop()-30, popupView.getTop());


			popup.showAsDropDown(popupView);
			// Stays true while the popup is open; the dismiss listener sets it back to false
			// however the popup closes (close button, outside touch or other dismissal).
			AppGlobals.aagPopupShowing = true;
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					AppGlobals.aagPopupShowing = false;
				}
			});

			// Must be assigned before applyHeaderPalette, because the palette callback writes into
			// backgroundLayout.
			backgroundLayout = (RelativeLayout) popupView
					.findViewById(R.id.ll);

			applyHeaderPalette(AppGlobals.backgroundResource);

			ataglanceCloseButton = (ImageView) popupView
					.findViewById(R.id.Application_Ataglance_close_button);
			ataglanceCloseButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Close the popup
							popup.dismiss();
						}
					});

			ataglanceTitle = (TextView) popupView
					.findViewById(R.id.AtaglanceTitle);
			ataglanceTitle.setText(title);

			aagListView = (ListView) popupView
					.findViewById(R.id.AAG_listView);

			// The adapter is kept in AppGlobals so code outside this screen can reach it. It is
			// built for this title and given the activity and list view before being attached,
			// then both change notifications are sent so the list draws from the freshly parsed
			// data.
			AppGlobals.aagAdapter = new AagListAdapter(mContext, R.layout.list_item_card , title);
			AppGlobals.aagAdapter.setActivity(this);
			AppGlobals.aagAdapter.setListView(aagListView);
			aagListView.setAdapter(AppGlobals.aagAdapter);

			AppGlobals.aagAdapter.notifyDataSetChanged();
			AppGlobals.aagAdapter.notifyDataSetInvalidated();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same palette logic as applyHeaderPalette, used by showHomePopup after it sets popupView and
	 * backgroundLayout to the home popup's views.
	 */
	private void applyPopupPalette(int id) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
		android.support.v7.graphics.Palette.from(bitmap).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener()
		{
			@Override
			public void onGenerated(android.support.v7.graphics.Palette palette) {
				android.support.v7.graphics.Palette.Swatch colors = palette.getVibrantSwatch();
				if (colors != null) {
					popupView.setBackgroundColor(colors.getRgb());
					backgroundLayout.setBackgroundColor(colors.getBodyTextColor());
				}
				if (palette.getDarkVibrantSwatch() != null) {
				}
			}
		});
	}

	/**
	 * Sends an arm or disarm request for armMode and waits for the outcome. ArmTask parses the
	 * panel reply into AppGlobals.commandStatus, and the timer here reads that flag every 300 ms.
	 * If the request is not sent, the session is reset and the app goes back to the splash screen
	 * and exits.
	 */
	private void waitForArmResult(final String armMode) {

		sessionId = panelService.currentTimestamp();
		armSessionCode = AppGlobals.armSessionCode;
		// An empty panel code falls back to the code stored in preferences before it is sent with
		// the request.
		if(AppGlobals.panelCode.length() <= 0){
			AppGlobals.panelCode = AppGlobals.prefs.getCode();
		}

		DebugLog.logInfo("RemoteHome", "nmp.armsession.arm :" +armSessionCode);
		String status = panelService.requestArmState(armMode, sessionId, armSessionCode,
				AppGlobals.panelCode);
		if (status.compareTo(AppGlobals.requestSent) == 0) {

			ArmTask armTask = new ArmTask(sessionId, armMode);
			armTask.execute();
			final Timer timer = new Timer();
			armPollTask = new TimerTask() {

				@Override
				public void run() {

					// Status 1 reopens this screen with ComingFrom set to armMode, so onCreate
					// shows the new arm state. finish runs first so only the new instance remains.
					if (AppGlobals.commandStatus == 1) { // Successful

						DebugLog.logInfo("RemoteHome", comingFrom
								+ " Successful");
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});

						// Go to home screen
						finish();

						Intent intent = new Intent(RemoteHome.this,
								RemoteHome.class);
						intent.putExtra("ComingFrom", armMode);
						startActivity(intent);
						AppGlobals.commandStatus = 0;
					} else if (AppGlobals.commandStatus == 10) { // Protest

						AppGlobals.commandStatus = 0;
						AppGlobals.commandStatus = 0;
						timer.cancel();

						finish();
						Intent intent = new Intent(
								RemoteHome.this,
								RemoteProtest.class);
						intent.putExtra("ComingFrom", armMode);
						intent.putExtra("protestStatus", AppGlobals.protestStatus);

						startActivity(intent);
					} else if (AppGlobals.commandStatus == 2) { // Failed
						AppGlobals.commandStatus = 0;
						timer.cancel();

						// Go to home screen
						finish();
						Intent intent = new Intent(
								RemoteHome.this,
								RemoteHome.class);
						intent.putExtra("ComingFrom",
								AppGlobals.lastArmState);
						startActivity(intent);
					} else {
						// No answer yet. After AppGlobals.maxPollAttempts ticks the screen reopens
						// with the previous mode; with a limit of 50 that is 50 × 300 ms = 15 s.
						retryCounter++;
						if (retryCounter == AppGlobals.maxPollAttempts) {
							retryCounter = 0;
							timer.cancel();

							// Go to home screen
							finish();
							Intent intent = new Intent(
									RemoteHome.this,
									RemoteHome.class);
							intent.putExtra("ComingFrom",
									AppGlobals.lastArmState);
							startActivity(intent);
						}
					}

				}

			};

			// First check after 300 ms, then every 300 ms until one of the branches cancels the
			// timer.
			timer.scheduleAtFixedRate(armPollTask, 300, 300);
		} else {
			sessionManager.reset();
			Intent intent = new Intent(RemoteHome.this,
					SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);

		}

	}

	/**
	 * Shows the application popup with the camera and light shortcuts, sized and dismissed like
	 * the at-a-glance popup. The light button's image reflects how many lights are on, and a long
	 * press on it toggles all lights through toggleAllLights. Exceptions are printed and leave the
	 * popup partly set up.
	 */
	private void showHomePopup() {
		int k = 0;
		try {

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = layoutInflater
					.inflate(R.layout.screen_popup, (ViewGroup)findViewById(R.id.popup_elementscreen));

			// Creating the PopupWindow

			final PopupWindow popup = new PopupWindow(popupView, Resources.getSystem()
					.getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels *75 / 100, true);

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

			popup.showAtLocation(popupView, Gravity.BOTTOM,
					popupView.getTop() - 30, popupView.getBottom());
			popup.showAsDropDown(popupView);

			backgroundLayout = (RelativeLayout) popupView.findViewById(R.id.ll);
			applyPopupPalette(AppGlobals.backgroundResource);


			lightButton = (ImageButton) popupView.findViewById(R.id.Light_Image_Button);
			cameraImageButton = (ImageButton) popupView
					.findViewById(R.id.Camera_Imagebutton);
			// With any of the three panel types and cameraMode 0 the camera button is enabled and
			// shown; with a panel type but another cameraMode it stays as the layout defines it;
			// with no panel type it is disabled and hidden.
			if (AppGlobals.advisorPanel) {

				if (AppGlobals.cameraMode == 0) {
					cameraImageButton.setEnabled(true);
					cameraImageButton.setVisibility(View.VISIBLE);
				}
			}

			else if (AppGlobals.keyfobPanel) {
				if (AppGlobals.cameraMode == 0) {
					cameraImageButton.setEnabled(true);
					cameraImageButton.setVisibility(View.VISIBLE);
				}

			}

			else if (AppGlobals.remotePanel) {
				if (AppGlobals.cameraMode == 0) {
					cameraImageButton.setEnabled(true);
					cameraImageButton.setVisibility(View.VISIBLE);
				}

			} else {
				cameraImageButton.setEnabled(false);
				cameraImageButton.setVisibility(View.INVISIBLE);

			}

			closeButton = (ImageView) popupView
					.findViewById(R.id.Application_close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Close the popup
					popup.dismiss();
				}
			});

			int count;
			// lightCount is refreshed from the list size here, and toggleAllLights later loops
			// over this same count.
			AppGlobals.lightCount = AppGlobals.lights.size();
			if (AppGlobals.lightCount == 0) {
				lightButton.setBackgroundResource(R.drawable.for_lights_off);
			} else {

				// Count the lights that are already on
				count = 0;
				// A light counts as on when its status or its state is "1". lightsOn stores what
				// the next toggle should do: with 3 lights all on it becomes false and the image
				// shows off, so toggleAllLights sends "0"; with 3 lights and 1 on it becomes true
				// and "1" is sent to all three.
				for (; k < AppGlobals.lightCount; k++) {

					LightInfo light = AppGlobals.lights.get(k);

					if (light.status.equals("1") || light.state.equalsIgnoreCase("1")) {
						count = count + 1;
					}
				}

				if (count == AppGlobals.lightCount) {
					AppGlobals.lightsOn = false;
					lightButton.setBackgroundResource(R.drawable.for_lights_off);
				} else {
					AppGlobals.lightsOn = true;
					lightButton.setBackgroundResource(R.drawable.for_lights_on);
				}

			}

			// Long press dismisses any open progress dialog first, then toggles every light, or
			// shows a toast when no lights are known.
			lightButton.setOnLongClickListener(new View.OnLongClickListener() {


				@Override
				public boolean onLongClick(View v) {

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (AppGlobals.lightCount == 0) {
						Toast.makeText(
								RemoteHome.this,
								AppGlobals.appContext.getString(R.string.toast_lights_not_implemented),
								Toast.LENGTH_SHORT).show();
					} else {
						toggleAllLights();
					}
					return true;
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts devices of type "256" whose state is "256" (locked). None, including a list with no
	 * such devices, selects for_door_unlocked; one or more selects for_door_locked. doorLockCount must
	 * not exceed doorLocks.size().
	 */
	private void refreshDoorButton() {
		int k;

		if (AppGlobals.doorLockCount == 0) {
			doorsButton
					.setBackgroundResource(R.drawable.for_door_unlocked);
		} else {
			int openCount = 0;

			for (k = 0; k < AppGlobals.doorLockCount; k++) {
				if (AppGlobals.doorLocks.get(k).state.equals("256")
						&& AppGlobals.doorLocks.get(k).deviceType.equals("256")) {
					openCount = openCount + 1;

				}
			}
			DebugLog.logInfo("countDoor", "countDoor" + openCount);
			if (openCount == 0) {
				doorsButton.setBackgroundResource(R.drawable.for_door_unlocked);
			} else {
				doorsButton.setBackgroundResource(R.drawable.for_door_locked);
			}
		}
	}

	/**
	 * Requests a door lock status update from the panel once and refreshes
	 * the sensors when the request completes, fails or times out.
	 */
	private void refreshLockStatus() {
		// lockStatusRequested is set before sending and every outcome leaves it true, so the lock
		// request in this method runs at most once while the process lives.
		if (!AppGlobals.lockStatusRequested) {


			AppGlobals.lockStatusRequested = true;
			String lockSession = panelService.currentTimestamp();
			String status = panelService.requestLocks(lockSession);
			// DoorLocksTask parses the reply into AppGlobals.lockStatus; this timer reads it every
			// 200 ms and gives up after 50 ticks, 50 × 200 ms = 10 s. Every outcome ends in
			// refreshSensors.
			if (status.compareTo(AppGlobals.requestSent) == 0) {
				DoorLocksTask doorLocksTask = new DoorLocksTask(lockSession);
				doorLocksTask.execute();
				final Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {

						// Success
						if (AppGlobals.lockStatus == 1) {
							timer.cancel();
							AppGlobals.lockStatus = 0;
							AppGlobals.lockStatusRequested = true;
							// With at least one lock the door button image is recomputed before
							// the sensors are refreshed; with none only the sensors are refreshed.
							if (AppGlobals.doorLockCount == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshSensors();
									}
								});

							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshDoorButton();
										refreshSensors();
									}
								});
							}

						} else if (AppGlobals.lockStatus == 2) {
							// Failure
							AppGlobals.lockStatus = 0;
							AppGlobals.lockStatusRequested = true;
							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshSensors();
								}
							});
						} else {
							retryCounter++;
							if (retryCounter == 50) {
								retryCounter = 0;
								AppGlobals.lockStatusRequested = true;
								timer.cancel();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshSensors();
									}
								});
							}
						}
					}
				}, 200, 200);
			} else {
				// The request was not sent: sensors are still requested, then the app returns to
				// the splash screen with the EXIT extra and the process exits.
				refreshSensors();
				Intent intent = new Intent(RemoteHome.this,
						SplashScreen_Keyfob.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				System.exit(0);
			}
		}
	}

	/**
	 * Sends one switch command per light, turning all on when lightsOn is true and all off
	 * otherwise. Each command gets its own session key, LightToggleTask and 300 ms result timer;
	 * every timer reads and resets the shared AppGlobals.commandStatus. An exception for one light
	 * is swallowed and the loop moves to the next.
	 */
	private void toggleAllLights() {
		int k;
		for (k = 0; k < AppGlobals.lightCount; k++) {
			LightInfo light = AppGlobals.lights.get(k);
			// The light index is appended to the timestamp so keys differ within one batch: a
			// timestamp T gives T0, T1 and T2 for three lights.
			String lightSession = panelService.currentTimestamp() + k;
			String status;
			try {
				String deviceID = light.deviceId;
				String deviceType = light.deviceType;
				String lightStatus = light.status;

				if (AppGlobals.lightsOn) {
					status = panelService.setLightSwitch(deviceID, deviceType,
							lightSession, "1");
				} else {
					status = panelService.setLightSwitch(deviceID, deviceType,
							lightSession, "0");
				}
				if (status.compareTo(AppGlobals.requestSent) == 0) {
					LightToggleTask lightToggleTask = new LightToggleTask(
							lightSession);
					lightToggleTask.execute();
					final Timer timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						int ticks = 0;

						@Override
						public void run() {
							// commandStatus is read every 300 ms until it is 1 or 2, which is
							// reset to 0, or until maxPollAttempts ticks have passed.
							if (AppGlobals.commandStatus == 1) {
								timer.cancel();
								AppGlobals.commandStatus = 0;
							} else if (AppGlobals.commandStatus == 2) {
								AppGlobals.commandStatus = 0;
								timer.cancel();

							} else {
								ticks++;
								if (ticks >= AppGlobals.maxPollAttempts) {
									timer.cancel();
								}
							}
						}
					}, 300, 300);
				} else {

					// A command that was not sent resets the session, and the loop still continues
					// with the next light.
					sessionManager.reset();

				}

			} catch (final Exception all) {

			}
		}
	}


	/**
	 * Marks one sensor category as unavailable. The button's background alpha becomes 120 of 255,
	 * about 47%, and the label shows white "N/A". onResume runs on the UI thread, so runOnUiThread
	 * executes this at once, before updateSensorStatusLabels restores configured categories to
	 * alpha 226.
	 */
	public void setUnavailable(final TextView txt, final Button btn) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn.getBackground().setAlpha(120); // 1-255
				txt.setTextColor(Color.WHITE);
				txt.setText("N/A");

			}
		});
	}

	/**
	 * Registers for push messages on a background thread. It routes incoming notifications to
	 * PushNotificationHandler, obtains a registration id for the sender id and registers it with
	 * the hub under the tag stored in preferences. Any failure clears the stored tag, so the next
	 * onCreate takes the WifiConnectTask path instead of calling this again.
	 */
	public void registerForPush() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					com.microsoft.windowsazure.notifications.NotificationsManager.handleNotifications(
							AppGlobals.appContext, gcmSenderId, PushNotificationHandler.class);

					gcm = GoogleCloudMessaging.getInstance(AppGlobals.appContext);

					hub = new com.microsoft.windowsazure.messaging.NotificationHub(hubName,
							hubConnectionString, AppGlobals.appContext);
					DebugLog.logInfo("RemoteHome", "gcm " + gcm);
					String regid = gcm.register(gcmSenderId);
					String tag = AppGlobals.prefs.getTag();

					hub.register(regid, tag);


				} catch (Exception e) {
					AppGlobals.prefs.setTag("");
					e.printStackTrace();
				}

				return null;
			}
		}.execute(null, null, null);
	}

	public void btnArm_Click(View v) {
		// The decision uses the label's displayed text against localized strings. With the away
		// label, a keyfob panel with quickArm disarms directly via waitForArmResult, and other
		// cases open the keypad screen in disarm mode; with the disarm label RemoteArmScreen
		// opens; any other label, such as stay or night, shows the arm selector anchored to the
		// tapped view.
		if (armStatusLabel.getText().toString().equals(AppGlobals.appContext.getString(R.string.away))) {
			if (AppGlobals.keyfobPanel) {
				if (AppGlobals.quickArm) {
					waitForArmResult(AppGlobals.disarmMode);
				} else {
					finish();
					Intent intent = new Intent(this, SecurityKeypad_Keyfob.class);
					intent.putExtra("ComingFrom", AppGlobals.disarmMode);
					startActivity(intent);
				}
			} else {
				finish();
				Intent intent = new Intent(this, SecurityKeypad_Keyfob.class);
				intent.putExtra("ComingFrom", AppGlobals.disarmMode);
				startActivity(intent);
			}
		} else if (armStatusLabel.getText().toString().equals(AppGlobals.appContext.getString(R.string.disarm))) {
			DebugLog.logInfo("RemoteHome", "*" +
					"*******************@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ----> 6");
			finish();
			Intent intent = new Intent(RemoteHome.this, RemoteArmScreen.class);
			intent.putExtra("ComingFrom", AppGlobals.armRequestMode);
			startActivity(intent);
		} else {

			armSelector.show(v);

		}
	}

	/**
	 * Requests the panel's camera list. cameraRequestStatus is reset to 0 before sending so a 1
	 * left by an earlier request cannot end this poll. CameraTask sets the flag, and the timer
	 * here opens CameraScreen when cameras exist, shows a toast when there are none, and after
	 * maxPollAttempts ticks without a 1 dismisses the dialog with a toast. Nothing happens if the
	 * request is not sent.
	 */
	public void btnCameraClick(final View v) {

		String cameraSession = panelService.currentTimestamp();
		AppGlobals.cameraRequestStatus = 0;
		String status = panelService.getCameras(cameraSession);
		DebugLog.logInfo("RemoteHome status ", " " + status);
		if (status.compareTo(AppGlobals.requestSent) == 0) {
			CameraTask cameraTask = new CameraTask(cameraSession);
			cameraTask.execute();
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// Request complete
					if (AppGlobals.cameraRequestStatus == 1) {
						timer.cancel();
						if (AppGlobals.cameraCount == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// progressDialog at this point is the dialog CameraTask's
									// constructor created, unless another task has replaced it
									// since.
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}


									Toast.makeText(
											RemoteHome.this,
											AppGlobals.appContext.getString(R.string.toast_camera_not_implemented),
											Toast.LENGTH_SHORT).show();
									doorBusy = false;

								}
							});

						} else {
							finish();
							Intent intent = new Intent(
									RemoteHome.this,
									CameraScreen.class);
							intent.putExtra("ComingFrom", "RemoteHome");

							startActivity(intent);

						}


					} else {
						retryCounter++;
						if (retryCounter == AppGlobals.maxPollAttempts) {
							retryCounter = 0;
							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

									Toast.makeText(
											RemoteHome.this,
											AppGlobals.appContext.getString(R.string.toast_camera_not_implemented),
											Toast.LENGTH_SHORT).show();

								}
							});
						}
					}
				}
			}, 300, 300);
		}

	}


	/**
	 * Opens the at-a-glance list for doors. The stored panel version is parsed as an integer and
	 * must be strictly greater than AppGlobals.minAagFirmware; at or below it the tap does
	 * nothing. With doors configured an AAG request is sent and SensorStatusTask shows the popup
	 * once the reply parses as done; otherwise a toast explains that no door sensors exist.
	 */
	public void btnDoorClosed_Click(View v) {
		int panelVersion = Integer.parseInt(AppGlobals.prefs.getPanelVersion());
		if (panelVersion > AppGlobals.minAagFirmware) {
			if (AppGlobals.doorsConfigured) {
				AppGlobals.aagSessionId = panelService.currentTimestamp();
				String status = panelService.requestAag();
				if (status.compareTo(AppGlobals.requestSent) == 0) {
					SensorStatusTask doorClosedTask = new SensorStatusTask(
							AppGlobals.aagSessionId,
							this.getApplicationContext().getString(
									R.string.doors));
					doorClosedTask.execute();
				}
			} else {
				Toast.makeText(this.getApplicationContext(),
						R.string.No_Door_sensors_configured, Toast.LENGTH_LONG)
						.show();
			}
		}


	}

	/**
	 * Fetches door locks and opens the Doors screen. doorBusy ignores taps while a request is
	 * outstanding. DoorLockTask shows requestDialog and sets AppGlobals.lockStatus; the timer here
	 * opens Doors when locks exist, shows a toast when there are none or the request failed, and
	 * after maxPollAttempts ticks dismisses both dialogs with a toast.
	 */
	public void btnDoor_Click(View v) {

			if (!doorBusy) {
				DebugLog.logInfo("DoorLock", "OnClick1");
				doorBusy = true;
				String lockSession = panelService.currentTimestamp();
				String status = panelService.requestLocks(lockSession);
				if (status.compareTo(AppGlobals.requestSent) == 0) {
					DebugLog.logInfo("DoorLock", "OnClick2");
					DoorLockTask doorLockTask = new DoorLockTask(lockSession);
					doorLockTask.execute();
					final Timer timer = new Timer();
					DebugLog.logInfo("DoorLock", "OnClick3");
					TimerTask update = new TimerTask() {

						@Override
						public void run() {

							// Success
							if (AppGlobals.lockStatus == 1) {
								DebugLog.logInfo("DoorLock", "OnClick4");
								timer.cancel();
								DebugLog.logInfo("DoorLock", "OnClick5");
								AppGlobals.lockStatus = 0;
								if (AppGlobals.doorLockCount == 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DebugLog.logInfo("DoorLock", "OnClick6");
											Toast.makeText(
													RemoteHome.this,
													AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented),
													Toast.LENGTH_SHORT).show();
											doorBusy = false;
										}
									});

								} else {
									DebugLog.logInfo("DoorLock", "OnClick7");
									doorBusy = false;
									finish();
									Intent intent = new Intent(
											RemoteHome.this,
											Doors.class);
									intent.putExtra("ComingFrom", "RemoteHome");

									startActivity(intent);
								}


							} else if (AppGlobals.lockStatus == 2) {
								// Failure
								DebugLog.logInfo("DoorLock", "OnClick8");
								AppGlobals.lockStatus = 0;
								timer.cancel();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										DebugLog.logInfo("DoorLock", "OnClick9");
										doorBusy = false;
										Toast.makeText(
												RemoteHome.this,
												AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented),
												Toast.LENGTH_SHORT).show();


									}
								});

							} else {
								retryCounter++;
								DebugLog.logInfo("DoorLock", "OnClick10");
								if (retryCounter == AppGlobals.maxPollAttempts) {
									DebugLog.logInfo("DoorLock", "OnClick11");
									retryCounter = 0;
									timer.cancel();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DebugLog.logInfo("DoorLock", "OnClick12");
											try {
												if (progressDialog != null && progressDialog.isShowing()) {
													DebugLog.logInfo("DoorLock", "OnClick13" + isFinishing());
													progressDialog.dismiss();
												}
											} catch (Exception all) {
												DebugLog.logInfo("DoorLock", "OnClick14 ERROR");
											}

											try {
												if (requestDialog != null && requestDialog.isShowing()) {
													DebugLog.logInfo("DoorLock", "OnClick13" + isFinishing());
													requestDialog.dismiss();
												}
											} catch (Exception all) {
												DebugLog.logInfo("DoorLock", "OnClick14 ERROR");
											}


											DebugLog.logInfo("DoorLock", "OnClick14");
											doorBusy = false;
											Toast.makeText(
													RemoteHome.this,
													AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented),
													Toast.LENGTH_SHORT).show();

										}
									});

								}
							}
						}
					};
					DebugLog.logInfo("DoorLock", "OnClick15");
					// Polls every 300 ms after a 300 ms delay, so it gives up after maxPollAttempts
					// × 300 ms, like the 300 ms loops elsewhere in this class.
					timer.scheduleAtFixedRate(update, 300, 300);

				} else {
					// The request was not sent, so the guard is cleared and the next tap can try
					// again.
					doorBusy = false;
				}
			}
		}



	
	/**
	 * onResume shows this button only for keyfob panels or when no panel type is set.
	 */
	public void btnEmergency_Click(View v) {
		finish();
		Intent intent = new Intent(this, EmergencyScreen.class);
		startActivity(intent);
	}

	/**
	 * Connects to the panel over Wi-Fi in the background and sends a connect message. onCreate and
	 * ExitTimeTask start it when the stored push tag is empty on firmware 196 or later.
	 */
	public class WifiConnectTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return connectWifi(params);

		}

		@Override
		protected void onPostExecute(Integer param) {
			handleConnectResult(param);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns 1 only when connecting or sending throws. It returns 0 after a sent connect
		 * message, and also when the network check fails or connect reports false, in which case
		 * nothing is sent.
		 */
		protected Integer connectWifi(Integer... panelId) {
			try {
				if (AppGlobals.isConnected(AppGlobals.currentActivity)) {
					WifiConnector wifiConnector = new WifiConnector(RemoteHome.this, PanelXmlClient.handler);

					boolean complete = wifiConnector.connect();

					if (complete) {

						DebugLog.logInfo("SPLASHSCREEN", "SENDING CONNECT MESSAGE VIA WIFI CONNECTION");
						try {
							wifiConnector.sendConnectMessage();
							return 0;
						} catch (final Exception e) {
							e.printStackTrace();
							return 1;
						}

					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
				return 1;
			}
			return 0;
		}

		/**
		 * A nonzero result is only logged; no retry or message follows.
		 */
		protected void handleConnectResult(Integer param) {

			super.onPostExecute(param);
			if (param != 0) {
				DebugLog.logInfo("Notification failed", "Notification failed");


			}
		}

	}

	/**
	 * Loads the light list and opens the Lights screen when it has entries. LightsTask sets
	 * AppGlobals.lightsStatus; the timer here opens Lights on 1 with lights, shows a toast on 1
	 * with none or on 2, and after maxPollAttempts ticks only dismisses the dialog. A completed
	 * reply also triggers refreshLockStatus from LightsTask.
	 */
	public void btnLight_Click(View v) {
			String lightsSession = panelService.currentTimestamp();
			String status = panelService.requestLights(lightsSession);
			if (status.compareTo(AppGlobals.requestSent) == 0) {

				LightsTask taskFetchLights = new LightsTask(lightsSession);
				taskFetchLights.execute();

				final Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						// Request complete
						if (AppGlobals.lightsStatus == 1) {
							timer.cancel();
							AppGlobals.lightsStatus = 0;
							if (AppGlobals.lightCount == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if ((progressDialog != null)
												&& (progressDialog.isShowing())) {
											progressDialog.dismiss();
										}
										Toast.makeText(
												RemoteHome.this,
												AppGlobals.appContext.getString(R.string.toast_lights_not_implemented),
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								finish();
								Intent intent = new Intent(RemoteHome.this,
										Lights.class);
								intent.putExtra("ComingFrom", "RemoteHome");
								startActivity(intent);

							}


						}

						else if (AppGlobals.lightsStatus == 2) {
							AppGlobals.lightsStatus = 0;

							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(
											RemoteHome.this,
											AppGlobals.appContext.getString(R.string.toast_lights_not_implemented),
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							retryCounter++;
							if (retryCounter == AppGlobals.maxPollAttempts) {
								retryCounter = 0;
								timer.cancel();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
									}
								});
							}
						}
					}
				}, 300, 300);
			}

	}

	public void btnLogo_Click(View v) {
		// Dealer info is fetched only when none is cached; DealerInfoTask then opens the
		// DealerInfo screen after the reply arrives. With cached info the screen opens at once and
		// this one finishes.
		if (AppGlobals.dealerInfo.length() == 0) {
			String status = panelService.requestDealer();
			if (status.compareTo(AppGlobals.requestSent) == 0) {
				DealerInfoTask dealerInfoTask = new DealerInfoTask(
						panelService.currentTimestamp());
				dealerInfoTask.execute();
			}
		} else {
		
			DebugLog.logInfo("RemoteHome","button click event on LOGO button 22 ");
			finish();
			Intent intent = new Intent(this, DealerInfo.class);
			startActivity(intent);

		}
	}

	/**
	 * Asks for confirmation before leaving. Yes clears the shared session state and sets
	 * loginState to 0 before either exit path runs; No closes the dialog with nothing changed.
	 */
	public void btnLogout_Click(View v) {

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("AdvisorSync")
				.setMessage("Are you sure you  want to exit the application?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								DebugLog.logInfo("exit", "exit" + AppGlobals.connectionMode);
								clearGlobalState();
								AppGlobals.loginState = 0;
								// With connectionMode 1, the logout request goes to the panel first
								// and the app exits only if it was sent. Otherwise the dialog
								// closes and the user stays here with state already cleared.
								if (AppGlobals.connectionMode == 1) {

									String logoutSession = panelService
											.currentTimestamp();
									String status = panelService
											.buildLogoutRequest(logoutSession);
									if (status.compareTo(AppGlobals.requestSent) == 0) {
										String source = "";
										try {

											// Inbox SMS from AppGlobals.smsSender are removed
											// before exiting. The two linkage errors are caught so
											// a failing SMS helper class does not stop the logout.
											ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, source,
													AppGlobals.smsSender);
										} catch (ExceptionInInitializerError e) {
											e.printStackTrace();
										} catch (NoClassDefFoundError e) {
											e.printStackTrace();
										}
										// The session is reset and the splash screen is started
										// with CLEAR_TOP and the EXIT extra before the process
										// exits.
										sessionManager.reset();
										Intent intent = new Intent(
												getApplicationContext(),
												SplashScreen_Keyfob.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("EXIT", true);
										startActivity(intent);
										System.exit(0);

									}
								} else {
									String source = "";
									try {

										ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, source,
												AppGlobals.smsSender);
									} catch (ExceptionInInitializerError e) {
										e.printStackTrace();
									} catch (NoClassDefFoundError e) {
										e.printStackTrace();
									}

									sessionManager.reset();
									Intent intent = new Intent(
											getApplicationContext(),
											SplashScreen_Keyfob.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("EXIT", true);
									startActivity(intent);
									System.exit(0);

								}

							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public void btnNoChange_Click(View v) {
		int panelVersion = Integer.parseInt(AppGlobals.prefs.getPanelVersion());
		if (panelVersion > AppGlobals.minAagFirmware) {
			if (AppGlobals.propertyConfigured) {
				AppGlobals.aagSessionId = panelService.currentTimestamp();
				String status = panelService.requestAag();
				if (status.compareTo(AppGlobals.requestSent) == 0) {
					SensorStatusTask propertyTask = new SensorStatusTask(
							AppGlobals.aagSessionId,
							this.getApplicationContext().getString(
									R.string.property));
					propertyTask.execute();
				}
			} else {
				Toast.makeText(this.getApplicationContext(),
						R.string.No_Property_sensors_configured,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void btnNoMotion01_Click(View v) {
		int panelVersion = Integer.parseInt(AppGlobals.prefs.getPanelVersion());
		if (panelVersion > AppGlobals.minAagFirmware) {
			if (AppGlobals.motionConfigured) {
				AppGlobals.aagSessionId = panelService.currentTimestamp();
				String status = panelService.requestAag();
				if (status.compareTo(AppGlobals.requestSent) == 0) {
					SensorStatusTask motionTask = new SensorStatusTask(
							AppGlobals.aagSessionId,
							this.getApplicationContext().getString(
									R.string.motion));
					motionTask.execute();
				}
			} else {
				Toast.makeText(
						this.getApplicationContext(),
						R.string.No_Motion_sensors_configured,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void btnNoMotion02_Click(View v) {
		int panelVersion = Integer.parseInt(AppGlobals.prefs.getPanelVersion());
		if (panelVersion > AppGlobals.minAagFirmware) {
			if (AppGlobals.assetsConfigured) {
				AppGlobals.aagSessionId = panelService.currentTimestamp();
				String status = panelService.requestAag();
				if (status.compareTo(AppGlobals.requestSent) == 0) {
					SensorStatusTask assetsTask = new SensorStatusTask(
							AppGlobals.aagSessionId,
							this.getApplicationContext().getString(
									R.string.asserts));
					assetsTask.execute();
				}
			} else {
				Toast.makeText(
						this.getApplicationContext(),
						R.string.No_assets_sensors_configured,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the event log. eventLogSource is set to "Remote" and sensor polling is cancelled
	 * before leaving. A single partition goes straight to EventLogs; more than one opens
	 * RemotePartitions first.
	 */
	public void btnShield_Click(View v) {
		finish();
		AppGlobals.eventLogSource = "Remote";
		if (refreshTask != null)
			refreshTask.cancel();

		if (AppGlobals.partitionCount == 1) {
			Intent intent = new Intent(RemoteHome.this, EventLogs.class);
			startActivity(intent);

		} else {
			Intent intent = new Intent(RemoteHome.this, RemotePartitions.class);
			startActivity(intent);

		}

	}

	/**
	 * Loads thermostats and opens the Thermostats screen. ThermostatTask sets
	 * AppGlobals.thermostatStatus; on 1 the thermostats are marked loaded and the screen opens
	 * with thermostatCaller "Remote", or a toast appears when none exist; on 2 a toast appears;
	 * after maxPollAttempts ticks only the dialog is dismissed. If the request is not sent the app
	 * returns to the splash screen and exits.
	 */
	public void btnThermostat_Click(View v) {

		thermostatSession = panelService.currentTimestamp();

		String status = panelService.requestThermostats(thermostatSession);

		if (status.equals(AppGlobals.requestSent)) {

			ThermostatTask taskFetchThermostats = new ThermostatTask(
					thermostatSession, comingFrom);
			taskFetchThermostats.execute();

			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {

					if (AppGlobals.thermostatStatus == 1) {
						timer.cancel();
						AppGlobals.thermostatStatus = 0;
						AppGlobals.thermostatsLoaded = 1;
						if (AppGlobals.thermostatCount == 0) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											RemoteHome.this,
											AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented),
											Toast.LENGTH_SHORT).show();

								}
							});
						} else {
							finish();
							Intent intent = new Intent(RemoteHome.this,
									Thermostats.class);
							intent.putExtra("ComingFrom", 0);
							AppGlobals.thermostatCaller = "Remote";
							startActivity(intent);

						}
					} else if (AppGlobals.thermostatStatus == 2) {
						timer.cancel();
						AppGlobals.thermostatStatus = 0;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										RemoteHome.this,
										AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented),
										Toast.LENGTH_SHORT).show();
							}
						});

					} else {
						retryCounter++;

						if (retryCounter == AppGlobals.maxPollAttempts) {

							retryCounter = 0;
							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null
											&& progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							});
						}
					}
				}
			}, 300, 300);

		} else {
			sessionManager.reset();
			Intent intent = new Intent(RemoteHome.this,
					SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);

		}

	}

	public void btnWindowClosed_Click(View v) {
		int panelVersion = Integer.parseInt(AppGlobals.prefs.getPanelVersion());
		if (panelVersion > AppGlobals.minAagFirmware) {
			if (AppGlobals.windowsConfigured) {
				AppGlobals.aagSessionId = panelService.currentTimestamp();
				String status = panelService.requestAag();
				if (status.compareTo(AppGlobals.requestSent) == 0) {
					SensorStatusTask windowsTask = new SensorStatusTask(
							AppGlobals.aagSessionId,
							this.getApplicationContext().getString(R.string.windows));
					windowsTask.execute();
				}
			} else {
				Toast.makeText(this.getApplicationContext(),
						R.string.No_windows_sensors_configured,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The home popup recomputes the light image from AppGlobals.lights each time it opens.
	 */
	public void btnapp_Click(View v) {
		showHomePopup();

	}

	/**
	 * Requests the partition settings; ExitTimeTask waits for a reply containing PrtExitTime and
	 * parses it. SensorDataTask calls this after each sensor reply, and nothing happens if the
	 * request is not sent.
	 */
	public void requestExitTime() {

		// Request the partition exit time
		String partitionSession = panelService.currentTimestamp();
		String status = panelService.buildPartitionsRequest(partitionSession);
		if (status.compareTo(AppGlobals.requestSent) == 0) { // Request has been sent
			ExitTimeTask exitTimeTask = new ExitTimeTask(partitionSession);
			exitTimeTask.execute();
		}

	}

	/**
	 * Clears user and panel identity, the stored PIN, pending device flags and the sensor and
	 * event lists, and sets selectedEvent to -1. firstZeroEvent goes back to true. The logout
	 * dialog calls this before it exits.
	 */
	@Override
	public void clearGlobalState() {
		AppGlobals.userName = "";
		AppGlobals.userCode = "";
		AppGlobals.panelName = "";
		AppGlobals.panelId = "";
		AppGlobals.panelAddress = "";
		AppGlobals.prefs.setPin("");
		AppGlobals.panelPort = "";
		AppGlobals.loggedIn = false;
		AppGlobals.sourceId = "";
		AppGlobals.targetId = "";
		AppGlobals.sourceName = "";
		AppGlobals.targetName = "";
		AppGlobals.accountId = "";
		AppGlobals.accountName = "";
		AppGlobals.aagLoaded = false;
		AppGlobals.firstZeroEvent = true;
		AppGlobals.cameraPending = false;
		AppGlobals.lightsPending = false;
		AppGlobals.locksPending = false;
		AppGlobals.sessionLabel = "";
		AppGlobals.sessionDetail = "";
		AppGlobals.sessionExtra = "";
		if (AppGlobals.sensorList != null)
			AppGlobals.sensorList.clear();
		if (AppGlobals.eventList != null)
			AppGlobals.eventList.clear();
		AppGlobals.selectedEvent = -1;

	}

	/**
	 * Issues a sensor request with a fresh timestamp and starts SensorDataTask to wait for the
	 * reply. refreshLockStatus calls it on every outcome. The work is posted to the UI thread
	 * because those callers run on Timer threads.
	 */
	public void refreshSensors() {
		if (!sensorsRefreshing) { //Prevent simultaneous execution

			sensorsRefreshing = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DebugLog.logInfo("tttt", "ttt" + AppGlobals.firstZeroEvent);

					String timestamp = panelService.currentTimestamp();
					String sensorCode = panelService.requestSensors(timestamp, "");

					if (sensorCode.compareTo(AppGlobals.requestSent) == 0) {
						SensorDataTask taskFetchSensors = new SensorDataTask(timestamp);
						taskFetchSensors.execute();
					}


				}
			});


		}



	}


	/**
	 * Turns a category red or yellow when its status equals aagAlarmStatus. It never turns one
	 * back; updateSensorStatusLabels sets the normal image and green text again for configured
	 * categories. The label text is set even for an unconfigured category, replacing N/A.
	 */
	void updateAagStatus (){

		// firstTimeLaunch is cleared on every call, and onResume calls this on each resume.
		AppGlobals.firstTimeLaunch = false;
		// Indicate a security violation so this screen can show it
		if ( AppGlobals.aagDoorStatus == AppGlobals.aagAlarmStatus ) {
			doorClosedButton.setBackgroundResource(R.drawable.for_aag_doors_red);
			doorsLabel.setText(AppGlobals.appContext.getString(R.string.doors));
			doorsLabel.setTextColor(getResources().getColor(R.color.red));
		}

		if ( AppGlobals.aagWindowStatus == AppGlobals.aagAlarmStatus ) {
			windowClosedButton.setBackgroundResource(R.drawable.for_aag_windows_red);
			windowsLabel.setText(AppGlobals.appContext.getString(R.string.windows));
			windowsLabel.setTextColor(getResources().getColor(R.color.red));
		}

		if ( AppGlobals.aagMotionStatus == AppGlobals.aagAlarmStatus ) {
			motionOneButton.setBackgroundResource(R.drawable.for_aag_nm_one_red);
			motionLabel.setText(AppGlobals.appContext.getString(R.string.motion));
			motionLabel.setTextColor(Color.YELLOW);
		}

		if ( AppGlobals.aagPropertyStatus == AppGlobals.aagAlarmStatus ) {
			propertyButton.setBackgroundResource(R.drawable.for_aag_nc_red);
			propertyLabel.setText(AppGlobals.appContext.getString(R.string.property));
			propertyLabel.setTextColor(getResources().getColor(R.color.red));
		}

		if ( AppGlobals.aagAssetStatus == AppGlobals.aagAlarmStatus ) {
			assetsButton.setBackgroundResource(R.drawable.for_aag_nm_two_red);
			assetsLabel.setText(AppGlobals.appContext.getString(R.string.asserts));
			assetsLabel.setTextColor(Color.YELLOW);
		}
	}


	/**
	 * Restores each configured category from N/A: its name, 226 alpha, and red, yellow or green
	 * text depending on alarm state; out of alarm also the normal image. Unconfigured categories
	 * keep what setUnavailable wrote.
	 */
	void updateSensorStatusLabels() {
		// onResume calls this after setUnavailable and before updateAagStatus, so categories in
		// alarm get their text color here and their red image there. It also runs from the panel
		// handler's updateAAG message and after each parsed sensor reply.
		DebugLog.logInfo("sensors","in sensors");
		if (AppGlobals.doorsConfigured) {
			doorsLabel.setText("DOORS");
			doorClosedButton.getBackground().setAlpha(226); // 1-255

			// In alarm only the text turns red and the image is left as it was; out of alarm the
			// normal image returns with green text (#008000).
			if (AppGlobals.aagDoorStatus == AppGlobals.aagAlarmStatus) {
				doorsLabel.setTextColor(getResources().getColor(R.color.red));
			} else {
				doorClosedButton.setBackgroundResource(R.drawable.for_aag_doors);
				doorsLabel.setTextColor(Color.parseColor("#008000"));
			}

		}

		if (AppGlobals.windowsConfigured) {
			windowsLabel.setText("WINDOWS");
			windowClosedButton.getBackground().setAlpha(226); // 1-255

			if (AppGlobals.aagWindowStatus == AppGlobals.aagAlarmStatus) {
				windowsLabel.setTextColor(getResources().getColor(R.color.red));
			} else {
				windowClosedButton.setBackgroundResource(R.drawable.for_aag_windows);
				windowsLabel.setTextColor(Color.parseColor("#008000"));
			}

		}

		if (AppGlobals.motionConfigured) {
			motionLabel.setText("MOTIONS");
			DebugLog.logInfo("Globals.AAG_NM_STATUS","Globals.AAG_NM_STATUS"+AppGlobals.aagMotionStatus);
			motionOneButton.getBackground().setAlpha(226); // 1-255

			// Motion uses yellow text in alarm, like assets, while doors, windows and property use
			// red.
			if (AppGlobals.aagMotionStatus == AppGlobals.aagAlarmStatus) {
				motionLabel.setTextColor(getResources().getColor(
						R.color.yellow));
			} else {
				motionOneButton.setBackgroundResource(R.drawable.for_aag_nm_one);
				motionLabel.setTextColor(Color.parseColor("#008000"));
			}

		}

		if (AppGlobals.assetsConfigured) {
			assetsLabel.setText("ASSETS");
			DebugLog.logInfo("Globals.AAG_NC2_STATUS","Globals.AAG_NC2_STATUS"+AppGlobals.aagAssetStatus);
			assetsButton.getBackground().setAlpha(226); // 1-255

			if (AppGlobals.aagAssetStatus == AppGlobals.aagAlarmStatus) {

				assetsLabel.setTextColor(getResources().getColor(R.color.yellow));
			} else {
				assetsButton.setBackgroundResource(R.drawable.for_aag_nm_two);
				assetsLabel.setTextColor(Color.parseColor("#008000"));
			}
		}

		if (AppGlobals.propertyConfigured) {
			propertyLabel.setText("PROPERTY");
			propertyButton.getBackground().setAlpha(226); // 1-255
			DebugLog.logInfo("Globals.AAG_NC2_STATUS","Globals.AAG_NC2_STATUS"+AppGlobals.aagAssetStatus);
			if (AppGlobals.aagPropertyStatus == AppGlobals.aagAlarmStatus) {
				propertyLabel.setTextColor(getResources().getColor(R.color.red));
			} else {
				propertyButton.setBackgroundResource(R.drawable.for_aag_nc);
				propertyLabel.setTextColor(Color.parseColor("#008000"));
			}
		}
	}


	/**
	 * super.finish runs first, then sensor polling stops and the three dialogs close, so every
	 * path that leaves through finish also stops the refresh timer.
	 */
	@Override
	public void finish() {
		super.finish();
		if (refreshTask != null)
			refreshTask.cancel();
		if (progressDialog != null) {

			progressDialog.dismiss();
		}
		if (pendingDialog != null)
			pendingDialog.dismiss();
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	/**
	 * Back does nothing; the screen is left through its buttons or logout.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Builds the screen, wires the panel handler and arm selector, picks the arm label from the
	 * intent, and starts the first lights request that begins the lights, locks and sensors chain.
	 * The sensor request and the lights request each run once per process, guarded by
	 * lightHomeScreen and lightsRequested.
	 */
	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		// Keeps the display on while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.remote_home_screen);

		cameraButton = (Button) findViewById(R.id.camerabutton);
		modeButton = (Button) findViewById(R.id.mode);
		appSettingsButton = (Button) findViewById(R.id.appsettings);

		RelativeLayout customTitleBar = (RelativeLayout) findViewById(R.id.settings_back);
		// The same background resource later feeds the palette extraction for both popups.
		customTitleBar.setBackgroundResource(AppGlobals.backgroundResource);
		overridePendingTransition(0, 0);

		// Marks the home screen active and the settings as not shown for other screens reading
		// these globals.
		AppGlobals.remoteHomeActive = true;
		AppGlobals.settingsShown = false;

		overridePendingTransition(0, 0);


		doorClosedButton = (Button) findViewById(R.id.home_doorClosed);
		windowClosedButton = (Button) findViewById(R.id.home_windowClosed);
		motionOneButton = (Button) findViewById(R.id.home_noMotion01);
		propertyButton = (Button) findViewById(R.id.home_noChange);
		assetsButton = (Button) findViewById(R.id.btn_noMotion02);

		// Exit time is given in minutes
		AppGlobals.exitTimeoutMillis = Long.parseLong(AppGlobals.exitTime)
				* 60L
				* 1000L;

		doorsLabel = (TextView) findViewById(R.id.txt_home_doorClosed);
		windowsLabel = (TextView) findViewById(R.id.txt_home_windowClosed);
		motionLabel = (TextView) findViewById(R.id.txt_home_noMotion01);
		propertyLabel = (TextView) findViewById(R.id.txt_home_noChange);
		assetsLabel = (TextView) findViewById(R.id.txt_home_noMotion02);

		modeText = (TextView) findViewById(R.id.mode_text);

		propertyLabel = (TextView) findViewById(R.id.txt_home_noChange);
		assetsLabel = (TextView) findViewById(R.id.txt_home_noMotion02);
		disarmButton = (Button) findViewById(R.id.homeArm_btnDisArm);
		firmwareVersionText = (TextView) findViewById(R.id.firmware_version_info_textView);

		menu = new SettingsPopup(this);

		modeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.show();
			}
		});




		// Registered with panelService to receive panel notices on the main thread. Each bundle
		// key acts only when its value equals its own name, ignoring case: updateAAG refreshes the
		// labels and requests system info, AdvisorIP requests current versions, and
		// Serviceplanstatus requests the service plan. Several keys in one message each take
		// effect.
		Handler panelHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg != null) {

					String updateAag = msg.getData().getString("updateAAG");
					String servicePlanStatus = msg.getData().getString(
							"Serviceplanstatus");
					String advisorIp = msg.getData().getString(
							"AdvisorIP");
					DebugLog.logInfo("RemoteHome",
							"updateAAG :  Serviceplanstatus  AdvisorIP " + updateAag
									+ servicePlanStatus + advisorIp);
					if (updateAag != null
							&& updateAag.equalsIgnoreCase("updateAAG")) {
						updateSensorStatusLabels();

						String timestamp = panelService.currentTimestamp();
						panelService.requestSystemInfo(timestamp);

					}
					if (advisorIp != null
							&& advisorIp.equalsIgnoreCase("AdvisorIP")) {
						DebugLog.logInfo("RemoteHome", "send firmwareversion");
						final String versionSession = panelService.currentTimestamp();
						panelService.requestCurrentVersions(versionSession);
					}

					if (servicePlanStatus != null
							&& servicePlanStatus
							.equalsIgnoreCase("Serviceplanstatus")) {

						final String planSession = panelService
								.currentTimestamp();
						panelService.requestServicePlan(planSession);

					}

				}

			}
		};

		panelService.setHandler(panelHandler);

		DebugLog.logInfo("RemoteHome", "Globals.LIGHT_HOME_SCREEN " + AppGlobals.lightHomeScreen);
		// Only the first onCreate in the process requests the sensor list and updates the labels
		// here; the flag then stays true. Because onCreate runs on the UI thread, runOnUiThread
		// executes the runnable at once.
		if (!AppGlobals.lightHomeScreen) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final String sensorSession = panelService.currentTimestamp();
					panelService.requestSensors(sensorSession, ""); // go get an initial sensor list
					updateSensorStatusLabels(); // update the front screen
					AppGlobals.lightHomeScreen = true; // do this once at the start
				}
			};


			runOnUiThread(runnable);
		}


		try {
			DebugLog.logInfo("getTag()", "Globals.appPrefs.getTag()"
					+ AppGlobals.advisorPanel

					+ AppGlobals.remotePanel
					+ AppGlobals.keyfobPanel
					+ AppGlobals.prefs.getPanelVersion().trim()
					+ AppGlobals.prefs.getTag() + AppGlobals.pushRegistered);
			// Push setup applies to any of the three panel types on firmware 196 or later. An
			// empty stored tag starts WifiConnectTask; otherwise registerForPush runs once per
			// process, tracked by pushRegistered. A version that fails to parse throws, is
			// printed, and setup is skipped.
			if ((AppGlobals.advisorPanel || AppGlobals.remotePanel
					|| AppGlobals.keyfobPanel)
					&& (Integer.parseInt(AppGlobals.prefs
					.getPanelVersion().trim()) >= 196)) {
				if (AppGlobals.prefs.getTag().length() <= 0) {
					WifiConnectTask connectTask = new WifiConnectTask();
					connectTask.execute();
				} else if(AppGlobals.pushRegistered==0){
					registerForPush();
					AppGlobals.pushRegistered=1;

				}
			}
		} catch (Exception v) {
			v.printStackTrace();

		}
		doorsButton = (Button) findViewById(R.id.btnDoor);

		Intent intent = getIntent();
		DebugLog.logInfo("sender", "sender" + intent);
		// Without extras comingFrom keeps its initial empty string, which leads to the disarm
		// label below.
		if (intent.getExtras() != null) {
			comingFrom = intent.getExtras().getString("ComingFrom");
		}
		DebugLog.logInfo("RemoteHome",
				"DEV LOG :: GLOBALS.ARM_STATUS: RemoteHome 212 600"
						+ comingFrom);

		if (bundle != null) {
			savedParam = bundle.getInt("param");
		}

		Button disarm = (Button) findViewById(R.id.homeArm_btnDisArm);
		armStatusLabel = (TextView) findViewById(R.id.homeArm_txtView_side);

		armStatusDown = (TextView) findViewById(R.id.homeArm_txtView_down);
		
	
		// Stay, night and away modes show their own label and button image; any other value,
		// including an empty one, shows the disarm label with the prompt to arm.
		if (comingFrom.equals(AppGlobals.armStayMode)) {
			armStatusLabel.setText(AppGlobals.appContext.getString(R.string.stay));
			disarm.setBackgroundResource(R.drawable.for_arm_stay);
		} else if (comingFrom.equals(AppGlobals.armNightMode)) {
			armStatusLabel.setText(AppGlobals.appContext.getString(R.string.night));
			disarm.setBackgroundResource(R.drawable.for_arm_night);
		} else if (comingFrom.equals(AppGlobals.armAwayMode)) {
			armStatusLabel.setText(AppGlobals.appContext.getString(R.string.away));
			disarm.setBackgroundResource(R.drawable.for_arm_away);
		} else {

			if (AppGlobals.lastArmState.equalsIgnoreCase(AppGlobals.disarmMode)) {

				armStatusLabel.setText(AppGlobals.appContext.getString(R.string.disarm));

				armStatusDown.setText(AppGlobals.appContext
						.getString(R.string.press_to_arm));
				disarm.setBackgroundResource(R.drawable.for_disarm);
			} else {

				try {
					if (armStatusLabel != null) {
						armStatusLabel.setText(AppGlobals.appContext.getString(R.string.disarm));

						armStatusDown.setText(AppGlobals.appContext
								.getString(R.string.press_to_arm));
						disarm.setBackgroundResource(R.drawable.for_disarm);
					}
				} catch (Exception all) {
					all.printStackTrace();
				}
			}
		}

		// Saved so a failed or timed-out arm in waitForArmResult reopens the screen in this same
		// mode.
		AppGlobals.lastArmState = comingFrom;
		armStatusText = armStatusLabel.getText().toString();

		DebugLog.logInfo("remotehome", "remotehome" + AppGlobals.lastArmState);

		final Button button = (Button) findViewById(R.id.homeArm_btnDisArm);

		doorsButton = (Button) findViewById(R.id.btnDoor);
		// Draws the door button from whatever lock list is already in AppGlobals;
		// refreshLockStatus redraws it once new lock data arrives.
		refreshDoorButton();

		// Returning true consumes the long press, so no click follows it.
		doorsButton.setOnLongClickListener(new View.OnLongClickListener() {


			@Override
			public boolean onLongClick(View v) {


				return true;
			}

		});

		lightsButton = (Button) findViewById(R.id.btnLights);

		// The default Handler constructor binds to the current thread's looper, here the UI
		// thread, so task messages are handled there.
		statusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (AppGlobals.errorCode != -1) {
					statusMessage = ErrorMessages.getInstance().getErrorMessage(
							AppGlobals.errorCode);
				}
			}
		};

		// WifiConnectTask reads this field when checking the connection.
		AppGlobals.currentActivity = this;

		// The first lights request of the process. The poll runs every 300 ms for at most 50
		// ticks, 50 × 300 ms = 15 s, and every outcome only dismisses the progress dialog; the
		// light list itself is filled by LightsTask. If the request is not sent the app returns to
		// the splash screen and exits.
		if (!AppGlobals.lightsRequested) {

			String lightsSession = panelService.currentTimestamp();
			String status = panelService.requestLights(lightsSession);
			AppGlobals.lightsRequested = true;
			if (status.compareTo(AppGlobals.requestSent) == 0) {

				LightsTask taskFetchLights = new LightsTask(lightsSession);
				taskFetchLights.execute();

				final Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						// Request complete
						if (AppGlobals.lightsStatus == 1) {
							timer.cancel();
							AppGlobals.lightsStatus = 0;
							AppGlobals.lightsRequested = true;
							if (AppGlobals.lightCount == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if ((progressDialog != null)
												&& (progressDialog.isShowing())) {
											progressDialog.dismiss();
										}

									}
								});
							}

							else {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if ((progressDialog != null)
												&& (progressDialog.isShowing())) {
											progressDialog.dismiss();
										}

									}
								});

							}

						}

						else if (AppGlobals.lightsStatus == 2) {
							AppGlobals.lightsStatus = 0;
							AppGlobals.lightsRequested = true;
							timer.cancel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if ((progressDialog != null)
											&& (progressDialog.isShowing())) {
										progressDialog.dismiss();
									}

								}
							});

						} else {
							retryCounter++;
							if (retryCounter == 50) {
								retryCounter = 0;
								AppGlobals.lightsRequested = true;
								timer.cancel();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if ((progressDialog != null)
												&& (progressDialog.isShowing())) {
											progressDialog.dismiss();
										}
									}
								});
							}
						}
					}
				}, 300, 300);
			} else {
				Intent exitIntent = new Intent(RemoteHome.this,
						SplashScreen_Keyfob.class);
				exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				exitIntent.putExtra("EXIT", true);
				startActivity(exitIntent);
				System.exit(0);

			}
		}

		DebugLog.logInfo("Globals.firstTimeLaunch", "Globals.firstTimeLaunch"
				+ AppGlobals.firstTimeLaunch);

		// setup the Arming selector menu

		ArmOption armItemStay = new ArmOption(1, " ARM ");
		ArmOption armItemDisarm = new ArmOption(2, "DISARM");

		// Both items are created disabled before they are added to the selector.
		armItemStay.setEnabled(false); // disable this menu item
		armItemDisarm.setEnabled(false);

		armSelector = new ArmDisarmMenu(this, 0);
		armSelector.addItem(armItemStay);
		armSelector.addItem(armItemDisarm);

		// Item 1 with the stay label opens RemoteArmScreen in stay mode; with the night label it
		// arms away, directly through waitForArmResult for a keyfob panel with quickArm or through
		// the keypad otherwise. Item 2 disarms by the same two routes.
		armSelector.setOnItemClickListener(new ArmDisarmMenu.OnItemClickListener() {


			@Override
			public void onItemClick(ArmDisarmMenu source, int position, int itemId) {
				armSelector.select(position);
				if (itemId == 1) {
					if (armStatusLabel
							.getText()
							.toString()
							.equals(AppGlobals.appContext
									.getString(R.string.stay))) {
						finish();
						Intent intent = new Intent(
								RemoteHome.this,
								RemoteArmScreen.class);
						intent.putExtra("ComingFrom",
								AppGlobals.armStayMode);
						startActivity(intent);

					}

					else if (armStatusLabel
							.getText()
							.toString()
							.equals(AppGlobals.appContext
									.getString(R.string.night))) {

						if (AppGlobals.keyfobPanel) {
							if (AppGlobals.quickArm) {
								waitForArmResult(AppGlobals.armAwayMode);
							} else {

								finish();
								Intent intent = new Intent(
										RemoteHome.this,
										SecurityKeypad_Keyfob.class);
								intent.putExtra("ComingFrom",
										AppGlobals.armAwayMode);
								startActivity(intent);

							}
						} else {
							finish();
							Intent intent = new Intent(
									RemoteHome.this,
									SecurityKeypad_Keyfob.class);
							intent.putExtra("ComingFrom",
									AppGlobals.armAwayMode);
							startActivity(intent);

						}
					}
				} else if (itemId == 2) {

					if (AppGlobals.keyfobPanel) {
						if (AppGlobals.quickArm) {
							waitForArmResult(AppGlobals.disarmMode);
						} else {
							finish();
							Intent intent = new Intent(
									RemoteHome.this,
									SecurityKeypad_Keyfob.class);
							intent.putExtra("ComingFrom",
									AppGlobals.disarmMode);
							startActivity(intent);

						}
					} else {
						finish();
						Intent intent = new Intent(
								RemoteHome.this,
								SecurityKeypad_Keyfob.class);
						intent.putExtra("ComingFrom",
								AppGlobals.disarmMode);
						startActivity(intent);

					}
				}
			}

		}

		);

		// Firmware below 196 shows the firmware notice text, the same limit that gates push setup.
		if(AppGlobals.firmwareVersion < 196){
			firmwareVersionText.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * Dismisses the three dialogs that timers may still be showing when the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (requestDialog != null && requestDialog.isShowing())
			requestDialog.dismiss();
		if (pendingDialog != null && pendingDialog.isShowing())
			pendingDialog.dismiss();
	}

	/**
	 * Resets all five categories to N/A and lets updateSensorStatusLabels restore the configured
	 * ones, then sets the emergency and camera buttons by panel type and reapplies the arm label
	 * from comingFrom. updateAagStatus runs last so its alarm images win, and super.onResume is
	 * called at the end.
	 */
	@Override
	protected void onResume() {

		setUnavailable(propertyLabel, propertyButton);
		setUnavailable(motionLabel, motionOneButton);
		setUnavailable(windowsLabel, windowClosedButton);
		setUnavailable(doorsLabel, doorClosedButton);
		setUnavailable(assetsLabel, assetsButton);
		updateSensorStatusLabels();

		// The emergency button is hidden for advisor and remote panels and shown for keyfob panels
		// or when no type is set; only the no-type case also disables and hides the camera button.
		if (AppGlobals.advisorPanel) {

			findViewById(R.id.btnEmergency).setVisibility(View.GONE);

			if (AppGlobals.cameraMode == 0) {
			}

		} else if (AppGlobals.keyfobPanel) {

			findViewById(R.id.btnEmergency).setVisibility(View.VISIBLE);

			if (AppGlobals.cameraMode == 0) {
			}

		}

		else if (AppGlobals.remotePanel) {

			findViewById(R.id.btnEmergency).setVisibility(View.GONE);

			if (AppGlobals.cameraMode == 0) {
			}

		}

		else {
			findViewById(R.id.btnEmergency).setVisibility(View.VISIBLE);



			cameraButton.setEnabled(false);
			cameraButton.setVisibility(View.INVISIBLE);

		}

		// Any value other than stay, night or away, including "DISARM", ends in the disarm label
		// and image.
		AppGlobals.lastArmState = comingFrom;
		if (comingFrom.equals(AppGlobals.armStayMode)) {
			armStatusLabel.setText(AppGlobals.appContext.getString(R.string.stay));
			disarmButton.setBackgroundResource(R.drawable.for_arm_stay);
		} else if (comingFrom.equals(AppGlobals.armNightMode)) {
			armStatusLabel.setText(AppGlobals.appContext.getString(R.string.night));
			disarmButton.setBackgroundResource(R.drawable.for_arm_night);
		} else if (comingFrom.equals(AppGlobals.armAwayMode)) {
			armStatusLabel.setText(AppGlobals.appContext.getString(R.string.away));
			disarmButton.setBackgroundResource(R.drawable.for_arm_away);
		} else {


			if (comingFrom.trim().equalsIgnoreCase("DISARM")) {
				armStatusLabel.setText(AppGlobals.appContext.getString(R.string.disarm));

				armStatusDown.setText(AppGlobals.appContext
						.getString(R.string.press_to_arm));
				disarmButton.setBackgroundResource(R.drawable.for_disarm);
			} else {

				armStatusLabel.setText(AppGlobals.appContext.getString(R.string.disarm));

				armStatusDown.setText(AppGlobals.appContext
						.getString(R.string.press_to_arm));
				disarmButton.setBackgroundResource(R.drawable.for_disarm);
			}
		}

		armStatusText = armStatusLabel.getText().toString();

		updateAagStatus() ;

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always writes 1, which onCreate reads back into savedParam.
		outState.putInt("param", 1);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Waits for the camera list reply. Like the other tasks here, doInBackground only schedules a
	 * Timer and returns null at once, so onPostExecute calls the handler with null, which ignores
	 * it; the real reply is handled from the Timer thread. The constructor replaces the shared
	 * progressDialog.
	 */
	private class CameraTask extends AsyncTask<String, Void, String> {

		private String result;
		Timer pollTimer = new Timer();
		private int pollAttempts = 0;
		private String sessionId;

		public CameraTask(String sessionId) {
			this.sessionId = sessionId;
			progressDialog = new ProgressDialog(
					RemoteHome.this);
		}

		@Override
		public String doInBackground(String... params) {
			return pollCameraResponse(params);
		}

		public String pollCameraResponse(String... params) {
			try {
				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						DebugLog.logInfo("RemoteHome", "Inside CameraTask......"
								+ AppGlobals.readData.length()
								+ " Globals.readData " + AppGlobals.readData);

						// A reply counts when readData is longer than 2 characters and contains
						// "camera", or contains status = "5". No session check is made.
						if ((AppGlobals.readData.length() > 2 && AppGlobals.readData
								.contains("camera"))
								|| AppGlobals.readData.contains("status = \"5\"")) {
							DebugLog.logInfo("RemoteHome",
									"Inside CameraTask......" + AppGlobals.readData);
							pollTimer.cancel();

							DebugLog.logInfo("RemoteHome",
									"Inside CameraTask......" + AppGlobals.readData);

							handleCameraResponse(AppGlobals.readData);


						} else {
							pollAttempts++;
							if (pollAttempts == AppGlobals.maxPollAttempts) {
								pollTimer.cancel();
							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 300, 300);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleCameraResponse(param);
		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage(AppGlobals.appContext
					.getString(R.string.dialog_sending_camera_req));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
			progressDialog.setIndeterminate(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));

		}

		/**
		 * parseCameras uses this task's session and the session key. doneStatus sets
		 * cameraRequestStatus to 1. Any other result sets 2, except an empty result or "5", which
		 * set 1; "5" also shows a toast and clears doorBusy.
		 */
		public void handleCameraResponse(String result) {
			if (result != null) {

				pollTimer.cancel();
				this.result = panelService.parseCameras(result, sessionId,
						AppGlobals.sessionKey);

				DebugLog.logInfo("RemoteHome", "camera status:" + this.result);

				try {
					if (this.result.compareTo(AppGlobals.doneStatus) == 0) { // done

						AppGlobals.cameraRequestStatus = 1;

					} else {
						AppGlobals.cameraRequestStatus = 2;
						if (this.result.equals("")) {

							AppGlobals.cameraRequestStatus = 1;
						} else if (this.result.equals("5")) {

							AppGlobals.cameraRequestStatus = 1;


							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

									Toast.makeText(
											RemoteHome.this,
											AppGlobals.appContext.getString(R.string.toast_camera_not_implemented),
											Toast.LENGTH_SHORT).show();
									doorBusy = false;
								}
							});
						}
					}

				} catch (Exception ee) {
					ee.printStackTrace();

				}

				Looper.prepare();

			}

		}

	}

	/**
	 * Waits for the reply to an arm or disarm request and converts it into
	 * AppGlobals.commandStatus for waitForArmResult: 1 for done, 2 for failure, 10 for a protest.
	 * The constructor replaces the shared progressDialog.
	 */
	private class ArmTask extends AsyncTask<String, Void, String> {

		private String result;
		private String armMode = "";
		Timer pollTimer = new Timer();
		int pollCount = 0;
		private int attempts = 0;
		private String sessionId;

		public ArmTask(String sessionId, String armMode) {
			this.sessionId = sessionId;
			this.armMode = armMode;

			progressDialog = new ProgressDialog(RemoteHome.this);
		}

		@Override
		public String doInBackground(String... params) {
			return pollArmResponse(params);
		}

		public String pollArmResponse(String... params) {
			try {

				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						// Any readData longer than 2 characters is taken as the reply, without
						// checking a tag or session. After maxPollAttempts ticks the dialog closes
						// and polling stops, and waitForArmResult's own limit decides what happens
						// next.
						if (AppGlobals.readData.length() > 2) {
							pollTimer.cancel();
							if (progressDialog != null
									&& progressDialog.isShowing()) {

								progressDialog.dismiss();
							}
							DebugLog.logInfo("RemoteHome","Inside arm task remotehome screen......"+AppGlobals.readData);
							handleArmResponse(AppGlobals.readData);

						} else {
							attempts++;

							if (attempts == AppGlobals.maxPollAttempts) {
								if (progressDialog != null
										&& progressDialog.isShowing()) {

									progressDialog.dismiss();
								}
								pollTimer.cancel();

							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 300, 300);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		public void handleArmResponse(String result) {
			if (result != null) {
				pollTimer.cancel();

				this.result = panelService.parseResponseStatus(AppGlobals.readData,
						sessionId, AppGlobals.sessionKey);

				DebugLog.logInfo("RemoteHome", "Remote status arming status:" + this.result);
				// readData is cleared after parsing so the next poller does not see this reply
				// again.
				AppGlobals.readData = "";

				try {

					// Each branch sets commandStatus before parsing errorCode, so a result that is
					// not a number still leaves the status for waitForArmResult and only the parse
					// exception is printed.
					if (this.result.compareTo(AppGlobals.doneStatus) == 0) { // done
						AppGlobals.commandStatus = 1;
						AppGlobals.errorCode = Integer.parseInt(this.result);
					} else if (this.result.compareTo(AppGlobals.protestCodeOpen) != 0
							&& this.result.compareTo(AppGlobals.protestCodeTrouble) != 0
							&& this.result.compareTo(AppGlobals.protestCodeAlarm) != 0) {
						// Request failed
						AppGlobals.commandStatus = 2;
						if (this.result.equals("")) {
							AppGlobals.errorCode = 2;
							statusHandler.sendEmptyMessage(0);
						} else {
							AppGlobals.errorCode = Integer.parseInt(this.result);
							statusHandler.sendEmptyMessage(0);
						}
					} else {
						// The panel protested the arming request
						panelService.parseEvents(result,
								sessionId, AppGlobals.sessionKey);

						AppGlobals.protestStatus = this.result;
						AppGlobals.commandStatus = 10;
						AppGlobals.errorCode = Integer.parseInt(this.result);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}


		@Override
		public void onPostExecute(String param) {
			handleArmResponse(param);
		}

		@Override
		public void onPreExecute() {
			// The dialog text follows the mode: "DISARM" or "MIXED_DISARM" shows disarming, any
			// alarm type shows restoring, anything else shows arming. The dialog cannot be
			// cancelled.
			if (armMode.equals("DISARM") || armMode.equals("MIXED_DISARM")) {
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));

			} else if (armMode.equals(AppGlobals.alarmFire)
					|| armMode.equals(AppGlobals.alarmPolice)
					|| armMode.equals(AppGlobals.alarmAuxiliary)
					|| armMode.equals(AppGlobals.alarmTamper)
					|| armMode.equals(AppGlobals.alarmBurglary)
					|| armMode.equals(AppGlobals.alarmMedical)
					|| armMode.equals(AppGlobals.alarmDuress)
					|| armMode.equals(AppGlobals.alarmFreeze)
					|| armMode.equals(AppGlobals.alarmWater)
					|| armMode.equals(AppGlobals.alarmGas)
					|| armMode.equals(AppGlobals.alarmSmoke)
					|| armMode.equals(AppGlobals.alarmHeat)
					|| armMode.equals(AppGlobals.alarmCarbonMonoxide)
					|| armMode.equals(AppGlobals.alarmPanic)
					|| armMode.equals("PANIC_Single")) {

				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));

			} else { //ARM
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));

			}
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

		}
	}

	/**
	 * Waits for the lock list requested by btnDoor_Click and sets AppGlobals.lockStatus: 1 for
	 * done, 2 otherwise. The constructor replaces requestDialog, which is shown while waiting.
	 */
	private class DoorLockTask extends AsyncTask<String, Void, String> {

		private String result;
		private int attempts = 0;
		Timer pollTimer = new Timer();
		private String sessionId;

		public DoorLockTask(String sessionId) {
			this.sessionId = sessionId;
			requestDialog = new ProgressDialog(RemoteHome.this);
		}

		@Override
		public String doInBackground(String... params) {
			return pollLockResponse(params);
		}

		public String pollLockResponse(String... params) {
			try {
				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						// && binds tighter than ||, so the test is (longer than 2 and contains
						// Locks) or contains status=. The text must also contain this task's
						// session; a reply for another session is neither handled nor counted
						// toward the limit.
						if (AppGlobals.readData.length() > 2
								&& AppGlobals.readData.contains("<Locks>")
								|| AppGlobals.readData.contains("status=")) {
							if (AppGlobals.readData.contains(sessionId)) {
								pollTimer.cancel();
								if (requestDialog != null) {
									requestDialog.dismiss();
								}
								handleLockResponse(AppGlobals.readData);
							}

						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {

								if (requestDialog != null) {
									requestDialog.dismiss();
								}
								pollTimer.cancel();

							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 300, 300);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {

			handleLockResponse(param);
		}

		@Override
		public void onPreExecute() {
			requestDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_lock_req));

			requestDialog.setIndeterminate(false);
			requestDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));

			requestDialog.setCancelable(true);
			requestDialog.setCanceledOnTouchOutside(true);
			requestDialog.show();

		}

		public void handleLockResponse(String param) {
			if (param != null) {
				pollTimer.cancel();

				if (requestDialog != null) {
					requestDialog.dismiss();
				}
				// parseDoors fills the lock data that refreshDoorButton and the Doors screen read.
				// An empty result stores errorCode 2; other results are parsed as the error code.
				this.result = panelService.parseDoors(param, sessionId,
						AppGlobals.sessionKey);
				AppGlobals.readData = "";
				try {

					if (this.result.compareTo(AppGlobals.doneStatus) == 0) { // done
						AppGlobals.lockStatus = 1;

						AppGlobals.errorCode = Integer.parseInt(this.result);
					} else {
						AppGlobals.lockStatus = 2;
						if (this.result.equals("")) {

							AppGlobals.errorCode = 2;
						} else {

							AppGlobals.errorCode = Integer.parseInt(this.result);
						}
					}

				} catch (Exception ee) {
					ee.printStackTrace();

				}

			}

		}

	}

	/**
	 * Same reply matching and lockStatus result as DoorLockTask but without a dialog; used by
	 * refreshLockStatus.
	 */
	private class DoorLocksTask extends AsyncTask<String, Void, String> {

		private String result;
		private int attempts = 0;
		Timer pollTimer = new Timer();
		private String sessionId;

		public DoorLocksTask(String sessionId) {
			this.sessionId = sessionId;
		}

		@Override
		public String doInBackground(String... params) {
			return pollLocksResponse(params);
		}

		public String pollLocksResponse(String... params) {
			try {
				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						if (AppGlobals.readData.length() > 2
								&& AppGlobals.readData.contains("<Locks>")
								|| AppGlobals.readData.contains("status=")) {
							if (AppGlobals.readData.contains(sessionId)) {
								pollTimer.cancel();
								handleLocksResponse(AppGlobals.readData);
							}

						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {
								pollTimer.cancel();
							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 300, 300);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleLocksResponse(param);
		}

		@Override
		public void onPreExecute() {
		}

		public void handleLocksResponse(String param) {
			if (param != null) {
				pollTimer.cancel();
				this.result = panelService.parseDoors(param, sessionId,
						AppGlobals.sessionKey);
				AppGlobals.readData = "";
				try {

					if (this.result.compareTo(AppGlobals.doneStatus) == 0) { // done
						AppGlobals.lockStatus = 1;
						AppGlobals.errorCode = Integer.parseInt(this.result);
					} else {
						AppGlobals.lockStatus = 2;
						if (this.result.equals("")) {
							AppGlobals.errorCode = 2;
						} else {
							AppGlobals.errorCode = Integer.parseInt(this.result);
						}
					}

				} catch (Exception ee) {
					ee.printStackTrace();
				}

			}

		}

	}

	// At-a-glance sensor status
	private class SensorStatusTask extends AsyncTask<String, Void, String> {

		private String result;

		private int attempts = 0;

		String sensorType = "";

		Timer pollTimer = new Timer();

		/**
		 * Stores the session in aagSessionId again, overwriting it with the value the caller
		 * passed, and keeps the category name that decides which list is parsed and shown.
		 */
		public SensorStatusTask(String sessionId, String args) {
			AppGlobals.aagSessionId = sessionId;
			sensorType = args;
			requestDialog = new ProgressDialog(RemoteHome.this);

		}

		@Override
		public String doInBackground(String... params) {
			return pollResponse(params);
		}

		public String pollResponse(String... params) {
			try {

				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						// Matches (longer than 2 and contains AAG) or contains status=, and the
						// text must also contain aagSessionId.
						if (AppGlobals.readData.length() > 2
								&& AppGlobals.readData.contains("<AAG>")
								|| AppGlobals.readData.contains("status=")) {
							if (AppGlobals.readData.contains(AppGlobals.aagSessionId)) {
								pollTimer.cancel();

								if (requestDialog != null) {
									requestDialog.dismiss();
								}

								handleResponse(AppGlobals.readData);
							}

						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {

								if (requestDialog != null) {
									requestDialog.dismiss();
								}
								pollTimer.cancel();
							}

						}
					}
				};

				pollTimer.scheduleAtFixedRate(update, 300, 300);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleResponse(param);
		}

		@Override
		public void onPreExecute() {
			try {
				requestDialog.setIndeterminate(false);
				requestDialog
						.setIndeterminateDrawable(getResources().getDrawable(
								R.drawable.rotate));

				requestDialog.setCancelable(true);
				requestDialog.setCanceledOnTouchOutside(true);
				// The dialog is shown only while the activity is not finishing; exceptions here
				// are printed and the poll still runs.
				if (requestDialog != null && !isFinishing()) {
					requestDialog.show();
				}
			} catch (Exception nor) {
				nor.printStackTrace();
			}

		}

		public void handleResponse(String response) {
			if (response != null) {
				pollTimer.cancel();
				if (requestDialog != null) {
					requestDialog.dismiss();
				}

				// The category is stored in AppGlobals.aagSensorType before parsing. A done result
				// opens the popup on the UI thread; an empty result stores errorCode 2 and a
				// numeric one is stored as the error code, with no popup.
				AppGlobals.aagSensorType = sensorType;
				result = panelService.parseAagList(response, AppGlobals.aagSessionId,
						AppGlobals.sessionKey, sensorType);
				AppGlobals.readData = "";
				try {

					if (result.compareTo(AppGlobals.doneStatus) == 0) { // done
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAtAglancePopup(sensorType) ;
							}
						});
					} else if (result.equals("")) {

						AppGlobals.errorCode = 2;

					} else {

						AppGlobals.errorCode = Integer.parseInt(result);
					}

				} catch (Exception ee) {
					ee.printStackTrace();

				}

			}

		}

	}

	/**
	 * Waits for the reply to one light switch command and sets AppGlobals.commandStatus.
	 * toggleDialog keeps the dialog this task created, because toggleAllLights starts the next
	 * light's task, which replaces the progressDialog field.
	 */
	private class LightToggleTask extends AsyncTask<String, Void, String> {
		private String result;
		Timer pollTimer = new Timer();
		private String lightKey;
		private ProgressDialog toggleDialog;

		public LightToggleTask(String lightKey) {
			this.lightKey = lightKey;
			progressDialog = new ProgressDialog(RemoteHome.this);
			toggleDialog = progressDialog;

		}

		@Override
		public String doInBackground(String... params) {
			return pollLightResponse(params);
		}

		public String pollLightResponse(String... params) {
			try {
				TimerTask update = new TimerTask() {
					int count = 0;

					@Override
					public void run() {
						// The first tick closes this task's dialog and checks readData once: more
						// than 2 characters is handled as the reply, otherwise polling stops.
						toggleDialog.dismiss();
						if (AppGlobals.readData.length() > 2) {
							pollTimer.cancel();
							handleLightResponse(AppGlobals.readData);

						} else {
							this.count++;
							this.count = 0;
							pollTimer.cancel();
						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 300, 300);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		public void handleLightResponse(String result) {
			if (result != null) {
				pollTimer.cancel();

				this.result = panelService.parseResponseStatus(AppGlobals.readData,
						lightKey, AppGlobals.sessionKey);

				AppGlobals.readData = "";

				try {

					// Done and an empty result both set commandStatus 1; any other result sets 2
					// and notifies statusHandler.
					if (this.result.compareTo(AppGlobals.doneStatus) == 0) { // done
						AppGlobals.commandStatus = 1;

					} else {
						AppGlobals.commandStatus = 2;
						if (this.result.equals("")) {
							AppGlobals.commandStatus = 1;
						} else {

							statusHandler.sendEmptyMessage(0);
						}
					}
				} catch (Exception ee) {
					ee.printStackTrace();

				}

			}

		}

		@Override
		public void onPostExecute(String param) {

			handleLightResponse(param);

		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_req));
			progressDialog.setIndeterminate(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));

			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);

			progressDialog.show();

		}

	}

	/**
	 * Waits for the light list reply matching this session, stores lightsStatus 1 for done or 2
	 * otherwise, and then starts refreshLockStatus for both outcomes.
	 */
	private class LightsTask extends AsyncTask<String, Void, String> {

		private String result;
		Timer pollTimer = new Timer();
		private int attempts = 0;
		private String sessionId;

		public LightsTask(String sessionId) {
			this.sessionId = sessionId;

		}

		@Override
		public String doInBackground(String... params) {
			return pollLightsResponse(params);
		}

		public String pollLightsResponse(String... params) {
			try {
				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						// Matches (longer than 2 and contains Lights) or contains status=, and the
						// text must also contain this task's session.
						if (AppGlobals.readData.length() > 2
								&& AppGlobals.readData.contains("<Lights>")
								|| AppGlobals.readData.contains("status=")) {
							if (AppGlobals.readData.contains(sessionId)) {
								pollTimer.cancel();

								handleLightsResponse(AppGlobals.readData);


							}

						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {



								pollTimer.cancel();

							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 300, 300);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {

			handleLightsResponse(param);

		}

		@Override
		public void onPreExecute() {
		}

		public void handleLightsResponse(String result) {
			if (result != null) {

				pollTimer.cancel();
				// parseDeviceList fills AppGlobals.lights and lightCount, which the home popup and
				// btnLight_Click read after lightsStatus changes.
				this.result = panelService.parseDeviceList(result,
						sessionId, AppGlobals.sessionKey);

				try {

					if (this.result.compareTo(AppGlobals.doneStatus) == 0) { // done
						AppGlobals.lightsStatus = 1;

						AppGlobals.errorCode = Integer.parseInt(this.result);
					} else {
						AppGlobals.lightsStatus = 2;
						if (this.result.equals("")) {

							AppGlobals.errorCode = 2;
							statusHandler.sendEmptyMessage(0);
						} else {

							AppGlobals.errorCode = Integer.parseInt(this.result);
							statusHandler.sendEmptyMessage(0);

						}

					}
				} catch (Exception ee) {
					ee.printStackTrace();

				}

				Looper.prepare();

				// refreshLockStatus acts at most once per process, so later light replies reach it
				// without sending another lock request.
				refreshLockStatus(); // Get an updated door lock status
			}
		}

	}


	/**
	 * Waits for a reply containing PrtExitTime and hands it to parseExitTime, which updates the
	 * exit time held in AppGlobals. The null handler call from onPostExecute starts push and
	 * dealer-info setup.
	 */
	private class ExitTimeTask extends AsyncTask<String, Void, String> {

		private int attempts = 0;
		Timer pollTimer = new Timer();
		private String sessionId;

		public ExitTimeTask(String sessionId) {
			this.sessionId = sessionId;
		}

		@Override
		public String doInBackground(String... params) {
			return pollExitResponse(params);
		}

		public String pollExitResponse(String... params) {
			try {

				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						// Unlike the lock and light tasks, no session is checked; any reply with
						// the tag is accepted.
						if (AppGlobals.readData.length() > 2
								&& AppGlobals.readData.contains("<PrtExitTime>")) {

							pollTimer.cancel();
							handleExitResponse(AppGlobals.readData);
						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {
								pollTimer.cancel();
							}

						}
					}

				};
				pollTimer.scheduleAtFixedRate(update, 300, 300);
			} catch (Exception ex) {

				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleExitResponse(param);

		}

		@Override
		public void onPreExecute() {
		}

		public void handleExitResponse(String param) {

			if (param != null) {
				DebugLog.logInfo("RemoteHome", "inside aiopanel doInBackground..."
						+ AppGlobals.readData);
				panelService.parseExitTime(param);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.logInfo("RemoteHome", "exittimer time" + AppGlobals.exitTime);


					}
				});


			}

			// This block runs once, when onPostExecute passes null just after the poll is
			// scheduled. Push
			// setup starts only for firmware 196 or later with no stored tag, and any failure in
			// the dealer info check is ignored.
			if (param == null && (AppGlobals.advisorPanel || AppGlobals.remotePanel)) {

				if (Integer.parseInt(AppGlobals.prefs
						.getPanelVersion().trim()) >= 196
						&& AppGlobals.prefs.getTag().length() <= 0) {
					WifiConnectTask connectTask = new WifiConnectTask();
					connectTask.execute();
				}
				try {
					KeyfobHome taskFetchDealerInfo = new KeyfobHome();
					taskFetchDealerInfo.checkDealerInfo();

				} catch (Exception rr) {
				}

			}

		}

	}

	/**
	 * Polls every 200 ms for a reply containing CurrentVersions and hands it to parseServicePlan.
	 * The session passed to the constructor is not stored, so replies are matched by tag alone.
	 */
	private class FirmwareVersionTask extends AsyncTask<String, Void, String> {

		private int attempts = 0;
		Timer pollTimer = new Timer();

		public FirmwareVersionTask(String sessionId) {

		}

		@Override
		public String doInBackground(String... params) {
			return pollVersionResponse(params);
		}

		public String pollVersionResponse(String... params) {
			try {
				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						if (AppGlobals.readData.length() > 2
								&& AppGlobals.readData
								.contains("<CurrentVersions>")) {
							pollTimer.cancel();
							handleVersionResponse(AppGlobals.readData);
						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {
								pollTimer.cancel();
							}

						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 200, 200);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleVersionResponse(param);
		}

		@Override
		public void onPreExecute() {
		}

		public void handleVersionResponse(String param) {

			if (param != null) {
				panelService.parseServicePlan(param);

			}

		}

	}

	/**
	 * Polls every 200 ms for a Description reply and passes it to parseProductName. On timeout it
	 * also closes pendingDialog.
	 */
	private class DescriptionTask extends AsyncTask<String, Void, String> {

		private int attempts = 0;
		Timer pollTimer = new Timer();
		private String target;

		public DescriptionTask(String target) {
			this.target = target;

		}

		@Override
		public String doInBackground(String... params) {
			return pollDescriptionResponse(params);
		}

		public String pollDescriptionResponse(String... params) {
			try {
				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						if (AppGlobals.readData.length() > 2
								&& AppGlobals.readData.contains("<Description>")) {
							pollTimer.cancel();
							handleDescriptionResponse(AppGlobals.readData);
						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {
								if (pendingDialog != null)
									pendingDialog.dismiss();
								pollTimer.cancel();
							}

						}
					}
				};
				pollTimer.scheduleAtFixedRate(update, 200, 200);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleDescriptionResponse(param);
		}

		@Override
		public void onPreExecute() {
		}

		public void handleDescriptionResponse(String param) {

			if (param != null) {
				panelService.parseProductName(param);
			}

		}

	}

	/**
	 * Waits for the thermostat reply and sets AppGlobals.thermostatStatus for btnThermostat_Click.
	 * The constructor writes the caller's mode into comingFrom and replaces the shared
	 * progressDialog.
	 */
	private class ThermostatTask extends AsyncTask<String, Void, String> {
		Timer pollTimer = new Timer();
		private int attempts = 0;
		private String thermostatId;

		public ThermostatTask(String thermostatSession, String comingFrom) {
			thermostatId = thermostatSession;
			RemoteHome.this.comingFrom = comingFrom;
			progressDialog = new ProgressDialog(RemoteHome.this);

		}

		@Override
		public String doInBackground(String... params) {
			return pollThermostatResponse(params);
		}

		public String pollThermostatResponse(String... params) {
			try {

				TimerTask update = new TimerTask() {

					@Override
					public void run() {
						// Any readData longer than 2 characters closes the dialog and is parsed.
						// The timer stops only on a done or fail status or after maxPollAttempts;
						// other statuses clear readData and the poll keeps waiting.
						if (AppGlobals.readData.length() > 2) {

							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

							handleThermostatResponse(AppGlobals.readData);

						} else {
							attempts++;

							if (attempts == AppGlobals.maxPollAttempts) {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								pollTimer.cancel();
							}
						}
					}
				};

				pollTimer.scheduleAtFixedRate(update, 300, 300);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleThermostatResponse(param);

		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_theromstat_req));
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);

			progressDialog.show();

		}

		public void handleThermostatResponse(String result) {
			if (result != null) {
				// Parsing uses the outer thermostatSession, the same value passed to this task.
				// failStatus is compared ignoring case.
				String status = panelService.parseThermostatStatus(result,
						thermostatSession, AppGlobals.sessionKey);
				AppGlobals.readData = "";
				try {

					if (status.compareTo(AppGlobals.doneStatus) == 0) { // done
						AppGlobals.thermostatStatus = 1;
						pollTimer.cancel();

					} else if (status.equalsIgnoreCase(AppGlobals.failStatus)) {
						AppGlobals.thermostatStatus = 2;

						pollTimer.cancel();
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			}

		}

	}

	/**
	 * Waits for a reply containing Dealer, parses it, and opens DealerInfo on the UI thread.
	 * Unlike the cached path in btnLogo_Click, this screen is not finished first. The constructor
	 * replaces the shared progressDialog.
	 */
	private class DealerInfoTask extends AsyncTask<String, Void, String> {
		private int attempts = 0;
		Timer pollTimer = new Timer();

		public DealerInfoTask(String sessionId) {

			progressDialog = new ProgressDialog(RemoteHome.this);
		}

		@Override
		public String doInBackground(String... params) {
			return pollDealerInfo(params);
		}

		public String pollDealerInfo(String... params) {
			try {
				TimerTask update = new TimerTask() {

					@Override
					public void run() {

						DebugLog.logInfo("testing", "testing");
						if (AppGlobals.readData.length() > 2&& AppGlobals.readData.contains("<Dealer>")) {
							pollTimer.cancel();
							progressDialog.dismiss();
							handleDealerInfo(AppGlobals.readData);


						} else {
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) {
								progressDialog.dismiss();
								pollTimer.cancel();
							}
						}
					}
				};

				pollTimer.scheduleAtFixedRate(update, 300, 300);


			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleDealerInfo(param);
		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage("Fetching DealerInfo");
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));

		}

		public void handleDealerInfo(final String result) {

			if (result != null) {
				panelService.parseDealerResponse(AppGlobals.readData);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// readData is cleared on the UI thread after parsing, just before the
						// screen opens.
						AppGlobals.readData = "";
						Intent intent = new Intent(RemoteHome.this, DealerInfo.class);
						startActivity(intent);

					}
				});

			}
		}

	}

	/**
	 * Waits for the sensor list reply. Each tick that finds no match sends the sensor request
	 * again using AppGlobals.sensorTimestamp. At attempt 100, 100 × 300 ms = 30 s, a failure toast
	 * appears, and polling continues until a match or until refreshTask is cancelled.
	 */
	private class SensorDataTask extends AsyncTask<String, Void, String> {

		private int attempts = 0;

		Timer pollTimer = new Timer();

		private String sessionId;

		public SensorDataTask(String sessionId) {
			this.sessionId = sessionId;
			loadingDialog = new ProgressDialog(RemoteHome.this);
		}

		@Override
		public String doInBackground(String... params) {
			return pollSensorData(params);
		}

		public String pollSensorData(String... params) {
			try {

				refreshTask = new TimerTask() {

					@Override
					public boolean cancel() {
						pollTimer.cancel();
						return super.cancel();
					}

					@Override
					public void run() {

						DebugLog.logInfo("global",
								"Globals.readData" + AppGlobals.readData
										+ "--timestamp--" + AppGlobals.sensorTimestamp);

						// A reply matches when it is longer than 2 characters and contains
						// SnDispCategory or the current sensor timestamp.
						if (AppGlobals.readData.length() > 2
								&& (AppGlobals.readData.contains("<SnDispCategory>") || AppGlobals.readData
								.contains(AppGlobals.sensorTimestamp))) {
							pollTimer.cancel();
							refreshTask.cancel();
							handleSensorData(AppGlobals.readData);

						} else {
							DebugLog.logInfo("global", "else parser ");
							panelService.requestSensors(AppGlobals.sensorTimestamp, "");

							attempts++;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
								}
							});

							if (attempts == 100) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {


										Toast.makeText(RemoteHome.this,
												"Updating sensors failed.",
												Toast.LENGTH_LONG).show();
									}
								});

							}

						}
					}
				};

				pollTimer.scheduleAtFixedRate(refreshTask, 300, 300);
			} catch (Exception ex) {

				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(String param) {
			handleSensorData(param);
		}

		@Override
		public void onPreExecute() {
		}

		public void handleSensorData(String param) {

			DebugLog.logInfo("RemoteHome", "inside aiopanel onPostExecute..."
					+ param);
			if (param != null) {

				DebugLog.logInfo("RemoteHome", "inside aiopanel doInBackground..."
						+ AppGlobals.readData);
				// parseSensorStatus updates the configured flags and category statuses that
				// updateSensorStatusLabels reads.
				panelService.parseSensorStatus(param);

				// On the UI thread: redraw the labels, then request current versions and the
				// description, each followed by its polling task if the request was sent.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						updateSensorStatusLabels();

						String versionsTimestamp = panelService.currentTimestamp();
						String versionsRequest = panelService
								.requestCurrentVersions(versionsTimestamp);


						if (versionsRequest.compareTo(AppGlobals.requestSent) == 0) {
							FirmwareVersionTask firmwareTask = new FirmwareVersionTask(
									versionsTimestamp);
							firmwareTask.execute();
						}

						String descriptionTimestamp = panelService.currentTimestamp();
						String descriptionRequest = panelService
								.requestDescription(descriptionTimestamp);
						if (descriptionRequest.compareTo(AppGlobals.requestSent) == 0) {
							DescriptionTask descriptionTask = new DescriptionTask(
									descriptionTimestamp);
							descriptionTask.execute();
						}


					}
				});

				// Posted separately, so the exit-time request is queued after the versions and
				// description requests.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestExitTime();

					}
				});

			}

		}

	}


}
