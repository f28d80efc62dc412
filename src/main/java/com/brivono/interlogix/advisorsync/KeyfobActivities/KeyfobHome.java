/*
 * Runs the keyfob home screen of a panel client: arm state, five sensor tiles, light and door-lock
 * buttons, and links to feature screens. Most actions send a request through the shared
 * PanelXmlClient. If it returns requestSentOk, they start an AsyncTask whose Timer watches
 * AppGlobals.panelResponse, parses the reply and sets a status flag in AppGlobals. For arm,
 * camera, doors, lights and thermostat, a second Timer in the click handler reads that flag (1 for
 * success, 2 for failure) and then opens the next activity or posts a toast. The progressDialog
 * field, retryCount and these flags are shared across these loops.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.view.WindowManager;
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
import com.brivono.interlogix.advisorsync.HomeAutomation.CameraScreen;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.HomeAutomation.Doors;
import com.brivono.interlogix.advisorsync.HomeAutomation.EventLogs;
import com.brivono.interlogix.advisorsync.HomeAutomation.Lights;
import com.brivono.interlogix.advisorsync.HomeAutomation.Thermostats;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.Menu.SettingsPopup;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.adapter.AagListAdapter;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Inherits from ExitMenuActivity, whose clearGlobalState is overridden below. The activity
 * implements OnLongClickListener, but its own onLongClick returns false; the lights and door
 * buttons get their own listeners in onCreate.
 */
public class KeyfobHome extends ExitMenuActivity implements OnLongClickListener {
	/**
	 * Replaced by the constructors of ArmingTask, LightToggleTask, LightStatusTask,
	 * ThermostatTask, DealerInfoTask and CameraStatusTask, so it refers to the dialog of whichever
	 * of these tasks was created last. The poll loops, onPause and onDestroy dismiss whichever
	 * dialog that is.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set only by DoorLockTask. The timeout branch of btnDoor_Click and onPause dismiss it
	 * alongside progressDialog.
	 */
	private ProgressDialog lockProgressDialog;
	private Button lightsButton;
	private Button doorsLockButton;
	private TextView armSideText;
	private TextView armDownText;
	/**
	 * Arm mode read from the "ComingFrom" extra. onCreate and onResume map it to the arm button
	 * image and label and copy it to AppGlobals.currentMode. It stays "" when the intent has no
	 * extras, which gives the disarm look.
	 */
	private String comingFrom = "";
	/**
	 * One counter is shared by the poll loops in this activity other than the arm poll, which
	 * keeps its own. A loop resets it only when it
	 * equals the limit, so polls running at the same time add to the same count.
	 */
	private int retryCount = 0;
	private boolean doorBusy = false; // prevent user from double-clicking door
	/**
	 * Singleton shared with the other screens. onCreate points its handler at this activity with
	 * setHandler, and its currentTimestamp values serve as the request keys that the tasks look
	 * for in replies.
	 */
	private PanelXmlClient api = PanelXmlClient.getInstance();
	
	/**
	 * Created in onCreate with the no-argument Handler constructor, so it runs on the main thread.
	 * Tasks and poll loops store AppGlobals.errorCode and then send it empty message 0, and it
	 * turns that code into errorMessage.
	 */
	private Handler messageHandler;
	private String errorMessage = "";
	/**
	 * Its reset() runs before each restart at the splash screen, on logout, and in toggleAllLights
	 * when a switch request cannot be sent.
	 */
	private Helper sessionCleaner = new Helper();
	/**
	 * Overwritten by checkDealerInfo and pollArmStatus; the other request methods use local
	 * timestamps instead.
	 */
	private String sessionId;
    private String deviceId;
    /**
     * Written by btnThermostat_Click and read by ThermostatTask.handleResult to pick out the
     * reply, so a second thermostat request replaces the key that an earlier task parses with.
     */
    private String thermostatId = "";
	public static int sharedCounter = 0;
	public static int sharedFlag = 0;
	/**
	 * Scheduled once, 20 seconds after onCreate, and only when prefs.isDollar() is false.
	 */
	private TimerTask dealerTimerTask;
	ImageView closeButton;
	ImageView popupCloseButton;
	RelativeLayout popupLayout;
	ImageButton lightImageButton;
	ImageButton cameraImageButton;
	TextView aagTitle;
	/**
	 * Shared by both popups. Each popup inflates a fresh view into it before applyHeaderPalette
	 * recolours it.
	 */
	View popupView;
	ListView aagListView;
	/**
	 * Restored from the "param" key, which onSaveInstanceState always writes as 1.
	 */
	protected int savedParam;
	SettingsPopup menuHelper;
	/**
	 * Built in onCreate with options 1 (" ARM ") and 2 ("DISARM"). btnArm_Click shows it when the
	 * arm label is stay or night.
	 */
	ArmDisarmMenu armPopup;
	private boolean dialogShown = false;

	// Closes the app when Wi-Fi gets disabled (state 1); 4 is the unknown state.
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("wifi_state", 4)) {
				case 1:
					// The toast uses the application context because the activity is finishing;
					// killProcess then ends the whole process.
					KeyfobHome.this.finish();
					Toast.makeText(AppGlobals.appContext, "Mobile lost connection with panel.Please turn on the Wifi and try again.", Toast.LENGTH_LONG).show();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
					KeyfobHome.this.getParent().finish();
					KeyfobHome.this.finish();
					System.exit(0);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Asks for system info with a fresh timestamp. When that request is sent, MacAddressTask waits
	 * for a reply containing <AioBTMAC> and passes it to api.parseAdvisorIp. The task is given
	 * AppGlobals.macRequestKey, not the new sessionId.
	 */
	public void checkDealerInfo() {
		sessionId = api.currentTimestamp();
		if (api.requestSystemInfo(sessionId).compareTo(AppGlobals.requestSentOk) == 0) {
			MacAddressTask macAddressTask = new MacAddressTask(AppGlobals.macRequestKey);
			macAddressTask.execute();
		}
	}

	/**
	 * Decodes the resource into a bitmap and lets the support Palette compute swatches
	 * asynchronously. The listener then paints popupView with the vibrant colour and popupLayout
	 * with that swatch's body-text colour. Callers must set popupView and popupLayout first, as
	 * both popups do. Without a vibrant swatch, the layout keeps its colours.
	 */
	private void applyHeaderPalette(int resId) {
		android.support.v7.graphics.Palette.from(BitmapFactory.decodeResource(getResources(), resId)).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
			@Override
			public void onGenerated(android.support.v7.graphics.Palette palette) {
				android.support.v7.graphics.Palette.Swatch headerSwatch = palette.getVibrantSwatch();
				if (headerSwatch != null) {
					popupView.setBackgroundColor(headerSwatch.getRgb());
					popupLayout.setBackgroundColor(headerSwatch.getBodyTextColor());
				}
				android.support.v7.graphics.Palette.Swatch bodySwatch = palette.getDarkVibrantSwatch();
			}
		});
	}

	/**
	 * Chooses the action from the label on armSideText rather than from comingFrom. Away: video
	 * and video-plus plans go to the keypad with modeDisarm; otherwise, if armWithoutKeypad is
	 * set, pollArmStatus disarms here, else the keypad opens. Disarm: KeyfobArmScreen opens with
	 * modeArm. Stay or night: the ARM/DISARM popup appears at the tapped view.
	 */
	public void btnArm_Click(View v) {
		DebugLog.logInfo("Keyfob clicked event", "clicked event " + armSideText.getText().toString());
		if (armSideText.getText().toString().equals(AppGlobals.appContext.getString(R.string.away))) {
			if ((AppGlobals.videoPlan) == true || (AppGlobals.videoPlusPlan == true)) {
				DebugLog.logInfo("clicked event", "clicked eventclicked event2");
				// finish comes first so this screen leaves the back stack; the "ComingFrom" extra
				// tells the keypad which mode to send.
				this.finish();
				Intent security = new Intent(KeyfobHome.this, SecurityKeypad_Keyfob.class);
				security.putExtra("ComingFrom", AppGlobals.modeDisarm);
				startActivity(security);
			}

			else if (AppGlobals.armWithoutKeypad) {
				pollArmStatus(AppGlobals.modeDisarm);
			} else {
				DebugLog.logInfo("clicked event", "clicked eventclicked event2");
				this.finish();
				Intent security = new Intent(KeyfobHome.this, SecurityKeypad_Keyfob.class);
				security.putExtra("ComingFrom", AppGlobals.modeDisarm);
				startActivity(security);
			}
		} else if (armSideText.getText().toString().equals(AppGlobals.appContext.getString(R.string.disarm))) {
			DebugLog.logInfo("clicked event", "clicked eventclicked event3");
			DebugLog.logInfo("KeyfobHome", "********************@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ----> 6");
			this.finish();

			Intent security = new Intent(KeyfobHome.this, KeyfobArmScreen.class);
			security.putExtra("ComingFrom", AppGlobals.modeArm);
			startActivity(security);

		} else {
			DebugLog.logInfo("clicked event", "clicked eventclicked event4");
			armPopup.show(v);
		}
	}

	/**
	 * Sends the arm or disarm request with the cached panel code, loading the stored code when the
	 * cache is empty. ArmingTask waits for the reply and sets AppGlobals.armRequestStatus, which
	 * the Timer below reads every 300 ms. A value of 1 reopens this screen in the requested mode,
	 * 10 opens KeyfobProtest, and 2 or a timeout reopens it in AppGlobals.currentMode. With
	 * maxRetries at 20, the last check comes 300 + 19 × 300 = 6000 ms after the start.
	 */
	private void pollArmStatus(String mode) {
		sessionId = api.currentTimestamp();
		deviceId = AppGlobals.deviceId;
		if (AppGlobals.panelCode.length() <= 0) {
			AppGlobals.panelCode = AppGlobals.prefs.getCode();
		}
		String armResult = api.requestArmState(mode, sessionId, deviceId, AppGlobals.panelCode);
		if (armResult.compareTo(AppGlobals.requestSentOk) == 0) {
			ArmingTask armingTask = new ArmingTask(sessionId, mode);
			armingTask.execute();
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				// Shadows the activity field, so each arm poll counts its own misses from zero.
				private int retryCount = 0;

				@Override
				public void run() {
					if (AppGlobals.armRequestStatus == 1) {
						DebugLog.logInfo("KeyfobHome", " Successful" + AppGlobals.currentMode + KeyfobHome.this.comingFrom);
						timer.cancel();
						KeyfobHome.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
							}

						});
						KeyfobHome.this.finish();
						Intent lightsIntent = new Intent(KeyfobHome.this, KeyfobHome.class);
						lightsIntent.putExtra("ComingFrom", mode);
						startActivity(lightsIntent);
						// Reset after the new screen starts, so that later polls reading
						// armRequestStatus, including the light-toggle timers, see 0.
						AppGlobals.armRequestStatus = 0;

					} else if (AppGlobals.armRequestStatus == 10) {
						AppGlobals.armRequestStatus = 0;
						AppGlobals.armRequestStatus = 0;
						timer.cancel();

						KeyfobHome.this.finish();
						Intent lightsIntent = new Intent(KeyfobHome.this, KeyfobProtest.class);
						lightsIntent.putExtra("ComingFrom", mode);
						lightsIntent.putExtra("protestStatus", AppGlobals.protestStatus);
						startActivity(lightsIntent);

					} else if (AppGlobals.armRequestStatus == 2) {
						AppGlobals.armRequestStatus = 0;
						timer.cancel();
						KeyfobHome.this.finish();
						Intent lightsIntent = new Intent(KeyfobHome.this, KeyfobHome.class);
						// currentMode still holds the mode this screen was opened with, so a
						// refused request shows the unchanged arm state.
						lightsIntent.putExtra("ComingFrom", AppGlobals.currentMode);
						startActivity(lightsIntent);
					} else {
						retryCount++;
						if (retryCount == AppGlobals.maxRetries) {
							retryCount = 0;
							timer.cancel();
							KeyfobHome.this.finish();
							Intent lightsIntent = new Intent(KeyfobHome.this, KeyfobHome.class);
							lightsIntent.putExtra("ComingFrom", AppGlobals.currentMode);
							startActivity(lightsIntent);
						}
					}
				}
			}, 300L, 300L);
		} else {
			// The request could not be sent: the session is reset, the app restarts at the splash
			// screen with FLAG_ACTIVITY_CLEAR_TOP and EXIT, and the process exits.
			sessionCleaner.reset();
			Intent splashIntent = new Intent(KeyfobHome.this, SplashScreen_Keyfob.class);
			splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			splashIntent.putExtra("EXIT", true);
			startActivity(splashIntent);
			System.exit(0);
		}
	}

	/**
	 * Clears cameraRequestStatus before sending, so a leftover 1 cannot open the camera screen.
	 * CameraStatusTask sets the flag, and this Timer checks it after 300 ms and then every 30 ms.
	 * On 1, an empty camera list gives a toast; otherwise CameraScreen opens with "RemoteHome". A
	 * 2 falls into the retry branch, so a failure ends with the unable-to-retrieve toast once
	 * retryCount reaches maxRetries.
	 */
	public void btnCameraClick(View v) {
		String sessionId = api.currentTimestamp();
		AppGlobals.cameraRequestStatus = 0;
		String status = api.getCameras(sessionId);
		DebugLog.logInfo("KeyfobHome status ", " " + status);
		if (status.compareTo(AppGlobals.requestSentOk) == 0) {
			CameraStatusTask cameraStatusTask = new CameraStatusTask(sessionId);
			cameraStatusTask.execute();
			final Timer timer = new Timer();
			DebugLog.logInfo("KeyfobHomeGlobal ", "" + AppGlobals.cameraRequestStatus);
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					if (AppGlobals.cameraRequestStatus == 1) {

						DebugLog.logInfo("KeyfobHomeCamerae", "Camera Successful");

						timer.cancel();
						DebugLog.logInfo("KeyfobHomeGlobae", "Globals.cameraListCount==0 " + AppGlobals.cameraListCount);
						if (AppGlobals.cameraListCount == 0) {
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_camera_not_implemented), Toast.LENGTH_SHORT).show();
									doorBusy = false;
								}
							});
						} else {
							KeyfobHome.this.finish();
							Intent doorIntent = new Intent(KeyfobHome.this, CameraScreen.class);
							doorIntent.putExtra("ComingFrom", "RemoteHome");
							startActivity(doorIntent);
						}
					}

					else {
						retryCount++;
						if (retryCount == AppGlobals.maxRetries) {
							retryCount = 0;
							timer.cancel();
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

									Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_Unable_to_retrieve_data), Toast.LENGTH_SHORT).show();

								}
							});
						}
					}
				}
			}, 300L, 30L);
		}

	}

	/**
	 * AAG lists need a panel version from prefs, parsed as an integer, above
	 * minAagFirmwareVersion; otherwise the tap does nothing, and a non-numeric version throws
	 * NumberFormatException. With door sensors configured, the timestamp goes into
	 * AppGlobals.aagRequestKey before requestAag. AagStatusTask opens the "doors" popup itself
	 * when a reply with that key arrives, so no second Timer runs here.
	 */
	public void btnDoorClosed_Click(View v) {
		if ((Integer.parseInt(AppGlobals.prefs.getPanelVersion())) > AppGlobals.minAagFirmwareVersion) {
			if ((AppGlobals.hasDoorSensors == true)) {
				AppGlobals.aagRequestKey = api.currentTimestamp();
				String aagStatus = api.requestAag();
				if (aagStatus.compareTo(AppGlobals.requestSentOk) == 0) {
					AagStatusTask aagStatusTask = new AagStatusTask(AppGlobals.aagRequestKey, getApplicationContext().getString(R.string.doors));
					aagStatusTask.execute();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.No_Door_sensors_configured, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Follows the camera pattern, using lockRequestStatus and DoorLockTask, which shows
	 * lockProgressDialog. On 1 with no locks, a toast appears; with locks, the Doors screen opens
	 * with "KeyfobHome". A 2, or maxRetries misses, gives the same not-implemented toast, and the
	 * timeout path also dismisses both dialogs.
	 */
	public void btnDoor_Click(View v) {
		// doorBusy is cleared on every outcome of the poll below: no locks, failure, timeout, or
		// opening Doors. It is also cleared when the request is not sent.
		if (doorBusy)

			return;
		doorBusy = true;

		String sessionId = api.currentTimestamp();
		String status = api.requestLocks(sessionId);
		if (status.compareTo(AppGlobals.requestSentOk) == 0) {
			DebugLog.logInfo("KeyfobHome", "calling doorlocks async");
			DoorLockTask doorLockTask = new DoorLockTask(sessionId);
			doorLockTask.execute();
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					if (AppGlobals.lockRequestStatus == 1) {
						timer.cancel();
						// Cleared at once because pollLockStatus and later taps read the same
						// flag.
						AppGlobals.lockRequestStatus = 0;
						if (AppGlobals.doorLockCount == 0) {
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented), Toast.LENGTH_SHORT).show();
									doorBusy = false;
								}
							});
						} else {
							doorBusy = false;
							KeyfobHome.this.finish();
							Intent doorIntent = new Intent(KeyfobHome.this, Doors.class);
							doorIntent.putExtra("ComingFrom", "KeyfobHome");
							startActivity(doorIntent);
						}
					} else if (AppGlobals.lockRequestStatus == 2) {
						AppGlobals.lockRequestStatus = 0;
						timer.cancel();
						KeyfobHome.this.runOnUiThread(new Runnable() {
							public void run() {
								doorBusy = false;
								Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented), Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						retryCount = retryCount + 1;
						if (retryCount == AppGlobals.maxRetries) {
							retryCount = 0;
							timer.cancel();
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									DebugLog.logInfo("KeyfobHome.DoorLock", "OnClick12");
									// Each dismiss has its own try, so a failure on one dialog
									// still lets the other close, doorBusy clear and the toast
									// show.
									try {
										 if(progressDialog != null && progressDialog.isShowing())
										{
										DebugLog.logInfo("KeyfobHome.DoorLock", "OnClick13");
										progressDialog.dismiss();
									}
									} catch (Exception ex) {
										DebugLog.logInfo("KeyfobHome.DoorLock", "OnClick14 ERROR");
									}
									try {
										if(lockProgressDialog != null && lockProgressDialog.isShowing())
										{
										DebugLog.logInfo("KeyfobHome.DoorLock", "OnClick13");
										lockProgressDialog.dismiss();
									}
									} catch (Exception ex) {
										DebugLog.logInfo("KeyfobHome.DoorLock", "OnClick14 ERROR");
									}
									DebugLog.logInfo("KeyfobHome.DoorLock", "OnClick14");
									doorBusy = false;
									Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}
			}, 300L, 30L);
		} else {
			doorBusy = false;
		}
	}

	/**
	 * Opens EmergencyScreen straight away; no panel request is sent from here.
	 */
	public void btnEmergency_Click(View v) {

		this.finish();
		Intent doorIntent = new Intent(KeyfobHome.this, EmergencyScreen.class);
		startActivity(doorIntent);

	}

	/**
	 * Queries the light list. LightStatusTask parses the reply, sets lightsRequestStatus and then
	 * calls pollLockStatus. On 1, the current lightCount decides between a toast and the Lights
	 * screen. A 2 gives the same toast, and maxRetries misses give the unable-to-retrieve toast.
	 */
	public void btnLight_Click(View v) {
		String sessionId = api.currentTimestamp();

		String status = api.requestLights(sessionId);
		if (status.compareTo(AppGlobals.requestSentOk) == 0) {
			LightStatusTask lightStatusTask = new LightStatusTask(sessionId);
			lightStatusTask.execute();
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					if (AppGlobals.lightsRequestStatus == 1) {
						timer.cancel();
						// Reset before branching, so the onCreate light poll or a later tap starts
						// from 0.
						AppGlobals.lightsRequestStatus = 0;
						if (AppGlobals.lightCount == 0) {
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented), Toast.LENGTH_SHORT).show();

								}
							});

						} else {
							KeyfobHome.this.finish();
							Intent lightsIntent = new Intent(KeyfobHome.this, Lights.class);
							lightsIntent.putExtra("ComingFrom", "KeyfobHome");
							startActivity(lightsIntent);
						}

					} else if (AppGlobals.lightsRequestStatus == 2) {
						AppGlobals.lightsRequestStatus = 0;
						timer.cancel();
						KeyfobHome.this.runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented), Toast.LENGTH_SHORT).show();
							}
						});

					} else {
						retryCount = retryCount + 1;
						if (retryCount == AppGlobals.maxRetries) {
							retryCount = 0;
							timer.cancel();
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_Unable_to_retrieve_data), Toast.LENGTH_SHORT).show();

								}
							});
						}
					}
				}
			}, 300L, 30L);
		}
	}

	/**
	 * With no cached dealer info, requestDealer is sent and DealerInfoTask opens DealerInfo once a
	 * <Dealer> reply is parsed, leaving this screen open underneath. With cached info, this screen
	 * finishes and DealerInfo opens at once.
	 */
	public void btnLogo_Click(View v) {

		if (AppGlobals.dealerInfo.length() == 0) {
			String dealerResult = api.requestDealer();
			if (dealerResult.compareTo(AppGlobals.requestSentOk) == 0) {
				DealerInfoTask dealerinfotask = new DealerInfoTask(api.currentTimestamp());
				dealerinfotask.execute();
			}
		} else {
			DebugLog.logInfo("KeyfobHome", "button click event on LOGO button 22 ");
			this.finish();
			Intent dealserScreen = new Intent(KeyfobHome.this, DealerInfo.class);
			startActivity(dealserScreen);
		}
	}

	/**
	 * "No" only closes the dialog. "Yes" first clears the session globals and loginState. In
	 * connection mode 1 a logout request is built, and the cleanup and restart run only if it was
	 * sent; in other modes they run without a logout request.
	 */
	public void btnLogout_Click(View v) {
		new AlertDialog.Builder(this).setTitle("AdvisorSync").setMessage("Are you sure you  want to exit the application?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						DebugLog.logInfo("exit", "exit" + AppGlobals.connectionMode);
						clearGlobalState();
						AppGlobals.loginState = 0;
						if (AppGlobals.connectionMode == 1) {
							String sessionId = api.currentTimestamp();
							String status = api.buildLogoutRequest(sessionId);
							if (status.compareTo(AppGlobals.requestSentOk) == 0) {
								try {
									// Catches the two Errors raised when ReceiveSms cannot load or
									// initialise, so logout goes on. The call removes inbox
									// messages from the panel's number.
									ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
								} catch (ExceptionInInitializerError ex) {
									ex.printStackTrace();
								} catch (NoClassDefFoundError ex) {
									ex.printStackTrace();
								}

								sessionCleaner.reset();
								Intent exitIntent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
								exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								exitIntent.putExtra("EXIT", true);
								startActivity(exitIntent);
								System.exit(0);
							}
						} else {
							try {
								ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
							} catch (ExceptionInInitializerError ex) {
								ex.printStackTrace();
							} catch (NoClassDefFoundError ex) {
								ex.printStackTrace();
							}

							sessionCleaner.reset();
							Intent exitIntent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
							exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							exitIntent.putExtra("EXIT", true);
							startActivity(exitIntent);
							System.exit(0);
						}

					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	/**
	 * Same as the doors tile, for property sensors and the "property" title.
	 */
	public void btnNoChange_Click(View v) {
		if ((Integer.parseInt(AppGlobals.prefs.getPanelVersion())) > AppGlobals.minAagFirmwareVersion) {
			if ((AppGlobals.hasPropertySensors == true)) {
				AppGlobals.aagRequestKey = api.currentTimestamp();
				String aagStatus = api.requestAag();
				if (aagStatus.compareTo(AppGlobals.requestSentOk) == 0) {
					AagStatusTask aagStatusTask = new AagStatusTask(AppGlobals.aagRequestKey, getApplicationContext().getString(R.string.property));
					aagStatusTask.execute();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.No_Property_sensors_configured, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Same as the doors tile, for motion sensors and the "motion" title.
	 */
	public void btnNoMotion01_Click(View v) {
		if ((Integer.parseInt(AppGlobals.prefs.getPanelVersion())) > AppGlobals.minAagFirmwareVersion) {
			if ((AppGlobals.hasMotionSensors == true)) {
				AppGlobals.aagRequestKey = api.currentTimestamp();
				String aagStatus = api.requestAag();
				if (aagStatus.compareTo(AppGlobals.requestSentOk) == 0) {
					AagStatusTask aagStatusTask = new AagStatusTask(AppGlobals.aagRequestKey, getApplicationContext().getString(R.string.motion));
					aagStatusTask.execute();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.No_Motion_sensors_configured, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Same as the doors tile, for asset sensors; the title comes from R.string.asserts.
	 */
	public void btnNoMotion02_Click(View v) {
		if ((Integer.parseInt(AppGlobals.prefs.getPanelVersion())) > AppGlobals.minAagFirmwareVersion) {
			if ((AppGlobals.hasAssetSensors == true)) {
				AppGlobals.aagRequestKey = api.currentTimestamp();
				String aagStatus = api.requestAag();
				if (aagStatus.compareTo(AppGlobals.requestSentOk) == 0) {
					AagStatusTask aagStatusTask = new AagStatusTask(AppGlobals.aagRequestKey, getApplicationContext().getString(R.string.asserts));
					aagStatusTask.execute();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.No_assets_sensors_configured, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Finishes, cancels timeoutTask and records lastScreen as "keyfob". It then opens EventLogs
	 * when eventLogMode is 1 and KeyfobPartitions for any other value.
	 */
	public void btnShield_Click(View v) {
		this.finish();
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		AppGlobals.lastScreen = "keyfob";
		Intent nextScreen;

		if (AppGlobals.eventLogMode == 1) {
			nextScreen = new Intent(KeyfobHome.this, EventLogs.class);
		} else {
			nextScreen = new Intent(KeyfobHome.this, KeyfobPartitions.class);
		}
		startActivity(nextScreen);
	}

	/**
	 * The key goes into the thermostatId field because ThermostatTask.handleResult parses with
	 * that field. On 1, the poll sets thermostatRefresh, then either shows a toast when
	 * thermostatCount is 0 or sets thermostatCaller to "Keyfob" and opens Thermostats. A 2 gives
	 * the same toast, maxRetries misses only dismiss the dialog, and a send failure restarts the
	 * app.
	 */
	public void btnThermostat_Click(View v) {
		thermostatId = api.currentTimestamp();
		String thermostatResult = api.requestThermostats(thermostatId);
		if (thermostatResult.equals(AppGlobals.requestSentOk)) {
			ThermostatTask thermostatTask = new ThermostatTask(thermostatId, comingFrom);
			thermostatTask.execute();
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					if (AppGlobals.thermostatRequestStatus == 1) {
						timer.cancel();
						AppGlobals.thermostatRequestStatus = 0;
						AppGlobals.thermostatRefresh = 1;
						if (AppGlobals.thermostatCount == 0) {
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented), Toast.LENGTH_SHORT).show();

								}
							});
						} else {
							KeyfobHome.this.finish();
							Intent doorIntent = new Intent(KeyfobHome.this, Thermostats.class);
							doorIntent.putExtra("ComingFrom", 0);
							AppGlobals.thermostatCaller = "Keyfob";
							startActivity(doorIntent);
						}
					} else if (AppGlobals.thermostatRequestStatus == 2) {
						timer.cancel();
						AppGlobals.thermostatRequestStatus = 0;
						KeyfobHome.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented), Toast.LENGTH_SHORT).show();

							}
						});

					} else {
						retryCount++;
						if (retryCount == AppGlobals.maxRetries) {
							retryCount = 0;
							timer.cancel();
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							});

						}
					}

				}
			}, 300L, 30L);
		} else {
			sessionCleaner.reset();
			Intent splashIntent = new Intent(KeyfobHome.this, SplashScreen_Keyfob.class);
			splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			splashIntent.putExtra("EXIT", true);
			startActivity(splashIntent);
			System.exit(0);
		}
	}

	public void btnWindowClosed_Click(View v) {
		if ((Integer.parseInt(AppGlobals.prefs.getPanelVersion())) > AppGlobals.minAagFirmwareVersion) {
			if ((AppGlobals.hasWindowSensors == true)) {
				AppGlobals.aagRequestKey = api.currentTimestamp();
				String aagStatus = api.requestAag();
				if (aagStatus.compareTo(AppGlobals.requestSentOk) == 0) {
					AagStatusTask aagStatusTask = new AagStatusTask(AppGlobals.aagRequestKey, getApplicationContext().getString(R.string.windows));
					aagStatusTask.execute();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.No_windows_sensors_configured, Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * The "app" button opens the popup with the lights and camera buttons.
	 */
	public void btnapp_Click(View v){
		showLightsPopup();
		
		
	}
	
	
	/**
	 * Paints each configured sensor tile with its label and color. Doors, windows and property
	 * turn red on alert; motion and assets turn yellow; all others are green #008000 and get their
	 * normal image back. Unconfigured types keep their current look.
	 */
	void paintSensorTiles() {
	     DebugLog.logInfo("sensors","in sensors");
			
	     
	     // Closes sensorsDialog if it is open before the tiles change; an exception while closing
	     // is printed and painting goes on.
	     try{
	     if(sensorsDialog != null && sensorsDialog.isShowing()) {
			 sensorsDialog.dismiss();
			
			} 
	     }catch(Exception ex)
	     {
	    	 ex.printStackTrace();
	    	 
	     }
			
				
		if (AppGlobals.hasDoorSensors== true) {
			
			doorsText.setText("DOORS");
			// An alpha of 226 out of 255 is about 89% opaque; setSensorNotAvailable uses 120 for
			// N/A tiles. The alert branch keeps whatever background is current, while the normal
			// branch puts back the plain drawable.
			doorsButton.getBackground().setAlpha(226);
			if (AppGlobals.aagDoorsStatus == AppGlobals.aagAlertStatus) {
				doorsText.setTextColor(getResources().getColor(R.color.red));
			} else {
				doorsButton.setBackgroundResource(R.drawable.for_aag_doors);
				doorsText.setTextColor(Color.parseColor("#008000"));
			}
		}
	

		
		if (AppGlobals.hasWindowSensors== true) {
			
			windowsText.setText("WINDOWS");
			windowsButton.getBackground().setAlpha(226);
			if (AppGlobals.aagWindowsStatus == AppGlobals.aagAlertStatus) {
				windowsText.setTextColor(getResources().getColor(R.color.red));
			} else {
				windowsButton.setBackgroundResource(R.drawable.for_aag_windows);
				windowsText.setTextColor(Color.parseColor("#008000"));

			}

		}
	

	
		if (AppGlobals.hasMotionSensors== true) {
			
			// The labels here are fixed English text, while applyAlertImages uses string
			// resources.
			motionText.setText("MOTIONS");

			DebugLog.logInfo("Globals.AAG_NM_STATUS", "Globals.AAG_NM_STATUS" + AppGlobals.aagNmStatus);

			motionButton.getBackground().setAlpha(226);
			if (AppGlobals.aagNmStatus == AppGlobals.aagAlertStatus) {
				motionText.setTextColor(getResources().getColor(R.color.yellow));
			} else {
				motionButton.setBackgroundResource(R.drawable.for_aag_nm_one);
				motionText.setTextColor(Color.parseColor("#008000"));
			}
		}
		


		if (AppGlobals.hasAssetSensors== true) {
			
			assetsText.setText("ASSETS");

			
			DebugLog.logInfo("Globals.AAG_NC2_STATUS", "Globals.AAG_NC2_STATUS" + AppGlobals.aagNc2Status);
			assetsButton.getBackground().setAlpha(226);
			if (AppGlobals.aagNc2Status == AppGlobals.aagAlertStatus) {
				assetsText.setTextColor(getResources().getColor(R.color.yellow));
			} else {
				assetsButton.setBackgroundResource(R.drawable.for_aag_nm_two);
				assetsText.setTextColor(Color.parseColor("#008000"));
			}

		}
		
	
		if (AppGlobals.hasPropertySensors== true) {
			
			propertyText.setText("PROPERTY");
			propertyButton.getBackground().setAlpha(226);
			DebugLog.logInfo("Globals.AAG_NC2_STATUS","Globals.AAG_NC2_STATUS"+AppGlobals.aagNc2Status );
			if (AppGlobals.aagPropertyStatus==AppGlobals.aagAlertStatus) 
					propertyText.setTextColor(getResources().getColor(R.color.red));				
			else {
				propertyButton.setBackgroundResource(R.drawable.for_aag_nc);
				propertyText.setTextColor(Color.parseColor("#008000"));
			}
			
			
		}
	}
	
	
	/**
	 * Blanks the credential, site, dealer and panel identity globals and the saved session, and
	 * resets the dealer and sensor loaded flags. It sets callMadeForAag to true, empties the event
	 * lists when they exist, and sets selectedEventIndex to -1 for no selection. The logout
	 * handler calls it before building the logout request.
	 */
	@Override
	public void clearGlobalState() {
		AppGlobals.userName = "";
		AppGlobals.password = "";
		AppGlobals.panelName = "";
		AppGlobals.siteName = "";
		AppGlobals.siteAddress = "";
		AppGlobals.prefs.setSavedSession("");
		AppGlobals.accountNumber = "";
		AppGlobals.sensorsLoaded = false;
		AppGlobals.dealerName = "";
		AppGlobals.dealerPhone = "";
		AppGlobals.dealerEmail = "";
		AppGlobals.dealerWebsite = "";
		AppGlobals.dealerAddress = "";
		AppGlobals.dealerCity = "";
		AppGlobals.dealerLoaded = false;
		AppGlobals.callMadeForAag = true;
		AppGlobals.dollarCame = false;

		AppGlobals.dollarSelected = false;
		AppGlobals.countrySelected = false;

		AppGlobals.panelSerial = "";
		AppGlobals.panelModel = "";
		AppGlobals.panelFirmware = "";
		if (AppGlobals.recentEvents != null) {
			AppGlobals.recentEvents.clear();
		}
	
		if (AppGlobals.activeEvents != null) {
			AppGlobals.activeEvents.clear();
		}
		AppGlobals.selectedEventIndex = -1;

	}

	/**
	 * Builds the AAG popup at the screen width and 75% of the screen height from the system
	 * display metrics; for example, 1080 × 1920 gives 1080 × 1440. The interceptor catches outside
	 * touches and dismisses the popup. It is shown only while the activity is not finishing, and
	 * AppGlobals.aagPopupShowing stays true until dismissal. The list adapter, with this activity
	 * and list view, goes into AppGlobals.aagAdapter. Any exception is printed and the rest of the
	 * set-up is skipped.
	 */
	private void showAagPopup(String title) {
		DebugLog.logInfo("clicked on AAG", "clicked on AAG");
		try {
			getApplicationContext();
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = layoutInflater.inflate(R.layout.ataglance_screen_popup, (ViewGroup) findViewById(R.id.popup_elementscreen));

			final PopupWindow popupWindow = new PopupWindow(popupView, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem()
					.getDisplayMetrics().heightPixels * 75 / 100, true);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			popupWindow.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popupWindow.dismiss();
						return true;
					}
					return false;
				}
			});
			if (!isFinishing()) {
				popupWindow.showAtLocation(popupView, Gravity.BOTTOM, popupView.getTop() - 30, popupView.getTop());
				popupWindow.showAsDropDown(popupView);
			}
			AppGlobals.aagPopupShowing = true;
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					AppGlobals.aagPopupShowing = false;
				}
			});
			popupLayout = (RelativeLayout) popupView.findViewById(R.id.ll);
			applyHeaderPalette(AppGlobals.backgroundResource);
			closeButton = (ImageView) popupView.findViewById(R.id.Application_Ataglance_close_button);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			aagTitle = (TextView) popupView.findViewById(R.id.AtaglanceTitle);
			aagTitle.setText(title);
			aagListView = (ListView) popupView.findViewById(R.id.AAG_listView);
			AppGlobals.aagAdapter = new AagListAdapter(getApplicationContext(), R.layout.list_item_card, title);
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
	 * Uses the same window set-up as showAagPopup. The camera button is made visible for video,
	 * standard or video-plus plans with cameraRestriction 0, and hidden when no plan is set. The
	 * light button image and AppGlobals.turnLightsOn come from the current light list, and a long
	 * press toggles every light.
	 */
	private void showLightsPopup() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = layoutInflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_elementscreen));

			final PopupWindow popupWindow = new PopupWindow(popupView, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem()
					.getDisplayMetrics().heightPixels * 75 / 100, true);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setFocusable(true);

			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popupWindow.dismiss();
						return true;
					}
					return false;
				}
			});

			popupWindow.showAtLocation(popupView, Gravity.BOTTOM, popupView.getTop()-30 , popupView.getBottom());
			popupWindow.showAsDropDown(popupView);
			popupLayout = (RelativeLayout) popupView.findViewById(R.id.ll);
			applyHeaderPalette(AppGlobals.backgroundResource);
			lightImageButton = (ImageButton) popupView.findViewById(R.id.Light_Image_Button);
			cameraImageButton = (ImageButton) popupView.findViewById(R.id.Camera_Imagebutton);
			
			if (AppGlobals.videoPlan) {

				if (AppGlobals.cameraRestriction == 0) {
					cameraImageButton.setEnabled(true);
					cameraImageButton.setVisibility(View.VISIBLE);
				}
			} else if (AppGlobals.standardPlan) {

				if (AppGlobals.cameraRestriction == 0) {
					cameraImageButton.setEnabled(true);
					cameraImageButton.setVisibility(View.VISIBLE);
				}

			} else if (AppGlobals.videoPlusPlan) {

				if (AppGlobals.cameraRestriction == 0) {
					cameraImageButton.setEnabled(true);
					cameraImageButton.setVisibility(View.VISIBLE);
				}
			} else {
				cameraImageButton.setEnabled(false);
				cameraImageButton.setVisibility(View.INVISIBLE);
			}

			popupCloseButton = (ImageView) popupView.findViewById(R.id.Application_close_button);
			popupCloseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();

				}
			});

			// lightCount is refreshed from the list before counting. A light counts as on when its
			// state or level is "1". If all lights are on, turnLightsOn becomes false so the next
			// long press switches all of them off. For example, 3 lights with 2 on gives 2 ≠ 3, so
			// turnLightsOn is true and the "on" image shows.
			AppGlobals.lightCount = AppGlobals.lightsList.size();
			if (AppGlobals.lightCount == 0) {
				lightImageButton.setBackgroundResource(R.drawable.for_lights_off);
			} else {
				int countLight = 0;
				for (int i = 0; i < AppGlobals.lightCount; i++) {
					LightInfo oLights = AppGlobals.lightsList.get(i);
					if (oLights.state.equals("1") || oLights.level.equalsIgnoreCase("1")) {
						countLight++;
					}
				}
				if (countLight == AppGlobals.lightCount) {
					AppGlobals.turnLightsOn = false;
					lightImageButton.setBackgroundResource(R.drawable.for_lights_off);
				} else {

					AppGlobals.turnLightsOn = true;
					lightImageButton.setBackgroundResource(R.drawable.for_lights_on);
				}

			}

			lightImageButton.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (AppGlobals.lightCount == 0) {
						Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented), Toast.LENGTH_SHORT).show();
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
	 * Sends one switch request per light, with "1" or "0" taken from turnLightsOn. The key is the
	 * timestamp with the index appended as text, so each request differs: timestamp T with index 2
	 * gives T followed by "2". Each sent request starts a LightToggleTask. Its Timer reads
	 * armRequestStatus once after 300 ms and cancels in all three branches, resetting the flag on
	 * 1 or 2. A send failure resets the session and moves on to the next light, and exceptions for
	 * a light are ignored. turnLightsOn is not changed here.
	 */
	private void toggleAllLights() {
		for(int i=0; i<AppGlobals.lightCount; i++) {
			LightInfo lightDevice = AppGlobals.lightsList.get(i);
			String sessionId = api.currentTimestamp() + i;
			try {
				String deviceId = lightDevice.deviceId;
				String areaId = lightDevice.areaId;
				String currentState = lightDevice.state;
				String status = "";
				if(AppGlobals.turnLightsOn)
					status = api.setLightSwitch(deviceId, areaId, sessionId, "1");
				else
					status = api.setLightSwitch(deviceId, areaId, sessionId, "0");
				if (status.compareTo(AppGlobals.requestSentOk) == 0) {
					LightToggleTask toggleTask = new LightToggleTask(sessionId);
					toggleTask.execute();
					final Timer timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.armRequestStatus == 1) {
								timer.cancel();
								AppGlobals.armRequestStatus = 0;
							} else if (AppGlobals.armRequestStatus == 2) {
								AppGlobals.armRequestStatus = 0;
								timer.cancel();
							} else {
								timer.cancel();
							}
						}
					}, 300L, 300L);
				} else {
					sessionCleaner.reset();
				}
			}catch(Exception ex){
				
			}
		}
	}
	
	/**
	 * Applies the popup's on/off rule to lightsButton. The onCreate light poll calls it on the UI
	 * thread after a successful reply.
	 */
	private void refreshLightsButton(){
		if (AppGlobals.lightCount == 0) {
			lightsButton.setBackgroundResource(R.drawable.for_lights_off);
		} else {
			int countLight = 0;
			for (int i = 0; i < AppGlobals.lightCount; i++) {
				LightInfo lightDevice = AppGlobals.lightsList.get(i);
				if (lightDevice.state.equals("1") 
					|| lightDevice.level.equalsIgnoreCase("1")) {
					countLight++;
				}
			}
			if (countLight == AppGlobals.lightCount) {
				AppGlobals.turnLightsOn = false;
				lightsButton.setBackgroundResource(R.drawable.for_lights_off);
			} else {

				AppGlobals.turnLightsOn = true;
				lightsButton.setBackgroundResource(R.drawable.for_lights_on);
			}
		}
	}
	
	/**
	 * Shows the locked image when at least one lock counts as locked, and the unlocked image when
	 * the list is empty or none count. For example, three locks with one counted give countDoor 1
	 * and the locked image. onCreate calls it with the current list, and pollLockStatus calls it
	 * again after a successful reply.
	 */
	private void refreshDoorsButton(){
		if (AppGlobals.doorLockCount == 0) {
			
			doorsLockButton.setBackgroundResource(R.drawable.for_door_unlocked);
		} else {
			int countDoor = 0;
			for (int i = 0; i < AppGlobals.doorLockCount; i++) {
				// A door counts toward the locked image only if its deviceType is "256" and its
				// state is "256" (locked). Other device types never change the image.
				if ((AppGlobals.doorLocksList.get(i).state.equals("256")) && AppGlobals.doorLocksList.get(i).deviceType.equals("256")) {

					countDoor++;

				}

			}
			DebugLog.logInfo("countDoor", "countDoor" + countDoor);
			if (countDoor == 0) {
				 
				doorsLockButton.setBackgroundResource(R.drawable.for_door_unlocked);
			} else {
				 
				doorsLockButton.setBackgroundResource(R.drawable.for_door_locked);
			}
		}
		
	}
	/**
	 * Runs only while lockStatusRequested is false and sets the flag true at once, so later calls
	 * do nothing until it is cleared. DoorLockStatusTask sets lockRequestStatus, and this Timer
	 * checks it after 200 ms and then every 20 ms. It gives up after 50 misses, about 200 + 49 ×
	 * 20 = 1180 ms when retryCount starts at 0. On 1 with locks, the door button is refreshed on
	 * the UI thread; a send failure restarts the app.
	 */
	private void pollLockStatus(){
		if(!AppGlobals.lockStatusRequested)
		{
			AppGlobals.lockStatusRequested = true;
			String sessionId = api.currentTimestamp();
			String status = api.requestLocks(sessionId);
			if(status.compareTo(AppGlobals.requestSentOk)==0)
			{
				DoorLockStatusTask lockStatusTask = new DoorLockStatusTask(sessionId);
				lockStatusTask.execute();
				final Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
				    
					@Override
					public void run() {
						if( AppGlobals.lockRequestStatus == 1)
						{
							timer.cancel();
							AppGlobals.lockRequestStatus = 0;
							AppGlobals.lockStatusRequested = true;
							if (AppGlobals.doorLockCount == 0) {
								KeyfobHome.this.runOnUiThread(new Runnable() {
									public void run() {
										
									}
								});

							}
							else{
								KeyfobHome.this.runOnUiThread(new Runnable() {
									public void run() {
										refreshDoorsButton();
									}
								});
							}
						}
						else if( AppGlobals.lockRequestStatus == 2)
						{
							AppGlobals.lockRequestStatus = 0;
							AppGlobals.lockStatusRequested = true;
							timer.cancel();
							KeyfobHome.this.runOnUiThread(new Runnable() {
								public void run() {
									
								}
							});
						}
						else
						{
							retryCount++;
							if(retryCount == 50)
							{
								retryCount = 0;
								AppGlobals.lockStatusRequested = true;
								timer.cancel();
								// On timeout, messageHandler turns whatever AppGlobals.errorCode
								// holds into errorMessage.
								messageHandler.sendEmptyMessage(0);
								KeyfobHome.this.runOnUiThread(new Runnable() {
									public void run() {
										
									}
								});
							}
						}
					}
				}, 200, 20);
			}
			else
			{
				Intent keyfobActivity = new Intent(KeyfobHome.this, SplashScreen_Keyfob.class);
				keyfobActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				keyfobActivity.putExtra("EXIT", true);
				startActivity(keyfobActivity);
				System.exit(0);
			}
		}
	}
	
	  /**
	   * Marks a tile unavailable with a white "N/A" label; onResume applies it to all five tiles
	   * before repainting.
	   */
	  public void setSensorNotAvailable(TextView txtview, Button button) {
				
				
				    // 120 of 255 leaves the background about 47% opaque, dimmer than the 226 that
				    // paintSensorTiles uses for configured tiles.
				    button.getBackground().setAlpha(120);
					
					txtview.setTextColor(Color.WHITE);
					txtview.setText("N/A");
				
				
				
			}
	 
	    /**
	     * For each of the five statuses equal to aagAlertStatus, sets the red drawable and the
	     * resource label. Doors, windows and property text turn red; motion and assets text turns
	     * Color.YELLOW. The has-sensor flags are not checked, so an alert on an unconfigured type
	     * still replaces its N/A look.
	     */
	    void applyAlertImages() {
		 

			if (AppGlobals.aagDoorsStatus == AppGlobals.aagAlertStatus) {
				doorsButton.setBackgroundResource(R.drawable.for_aag_doors_red);
				doorsText.setText(AppGlobals.appContext.getString(R.string.doors));
				doorsText.setTextColor(getResources().getColor(R.color.red));
			}

			if (AppGlobals.aagWindowsStatus == AppGlobals.aagAlertStatus) {
				windowsButton.setBackgroundResource(R.drawable.for_aag_windows_red);
				windowsText.setText(AppGlobals.appContext.getString(R.string.windows));
				windowsText.setTextColor(getResources().getColor(R.color.red));

			}
			if (AppGlobals.aagNmStatus == AppGlobals.aagAlertStatus) {
				motionButton.setBackgroundResource(R.drawable.for_aag_nm_one_red);
				motionText.setText(AppGlobals.appContext.getString(R.string.motion));
				motionText.setTextColor(Color.YELLOW);
			}
			if (AppGlobals.aagPropertyStatus == AppGlobals.aagAlertStatus) {
				propertyButton.setBackgroundResource(R.drawable.for_aag_nc_red);
				propertyText.setText(AppGlobals.appContext.getString(R.string.property));
				propertyText.setTextColor(getResources().getColor(R.color.red));
			}
			if (AppGlobals.aagNc2Status == AppGlobals.aagAlertStatus) {
				assetsButton.setBackgroundResource(R.drawable.for_aag_nm_two_red);
				assetsText.setText(AppGlobals.appContext.getString(R.string.asserts));
				assetsText.setTextColor(Color.YELLOW);
			}

		}
	 
	    private TextView modeText;
		private Button modeButton;
		private Button armButton;
		private Button doorsButton;
		private TextView doorsText;
		private Button windowsButton;
		private TextView windowsText;
		private Button motionButton;
		private TextView motionText;
		private Button propertyButton;
		private TextView propertyText;
		private Button assetsButton;
		private TextView assetsText;
		/**
		 * Cancelled by finish and by btnShield_Click.
		 */
		public TimerTask timeoutTask;
		/**
		 * Dismissed by paintSensorTiles and onPause.
		 */
		public ProgressDialog sensorsDialog;
		public ProgressDialog pauseDialog;
		private Button cameraButton;	
		private String armStatusText;
		private TextView firmwareVersionText;	
		/**
		 * Keeps the display on and marks keyfobHomeShown and lastScreen. It then wires the sensor
		 * tiles and update handler, reads the arm mode and paints the arm, door and light buttons.
		 * Last, it runs the first light query and builds the arm popup and the dealer timer. The
		 * views must be found here because onResume paints them.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.remote_home_screen);
			overridePendingTransition(0, 0);
			// currentContext still holds the previous screen here; it is switched to this activity
			// near the end of onCreate.
			DebugLog.logInfo("KeyfobHome", "current context" + AppGlobals.currentContext.toString());
			AppGlobals.lastScreen = "KeyfobHome";
			AppGlobals.keyfobHomeShown = true;
			AppGlobals.alarmScreenActive = false;
			RelativeLayout settingsback = (RelativeLayout) findViewById(R.id.settings_back);
			settingsback.setBackgroundResource(AppGlobals.backgroundResource);
			overridePendingTransition(0, 0);	
			
			doorsButton = (Button) findViewById(R.id.home_doorClosed);
			AppGlobals.alarmScreenActive = false;
			windowsButton = (Button) findViewById(R.id.home_windowClosed);
			motionButton = (Button) findViewById(R.id.home_noMotion01);
			propertyButton = (Button) findViewById(R.id.home_noChange);
			assetsButton = (Button) findViewById(R.id.btn_noMotion02);
			
			// Converts minutes to milliseconds. For example, an exitTime of "5" gives 5 × 60
			// × 1000 = 300000. A non-numeric value throws NumberFormatException and stops onCreate
			// here.
			AppGlobals.bypassWireTimeMs = Long.parseLong(AppGlobals.exitTime) * 60 * 1000;
			doorsText = (TextView) findViewById(R.id.txt_home_doorClosed);
			windowsText = (TextView) findViewById(R.id.txt_home_windowClosed);
			motionText = (TextView) findViewById(R.id.txt_home_noMotion01);
			propertyText = (TextView) findViewById(R.id.txt_home_noChange);
			assetsText = (TextView) findViewById(R.id.txt_home_noMotion02);
			modeText = (TextView) findViewById(R.id.mode_text);
			// Reloads the panel code from prefs each time the screen is created; pollArmStatus
			// sends this value.
			AppGlobals.panelCode = AppGlobals.prefs.getCode();

			menuHelper = new SettingsPopup(this);
			
			modeButton = (Button) findViewById(R.id.mode);

			modeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuHelper.show();
				}
			});
			
			cameraButton = (Button) findViewById(R.id.camerabutton);
			firmwareVersionText = (TextView) findViewById(R.id.firmware_version_info_textView);
			
			// Bound to the main Looper, so the view updates in paintSensorTiles run on the UI
			// thread even when api posts from elsewhere. Each recognised key in the message data
			// triggers one follow-up panel request.
			Handler updateHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg != null) {
						String aagMessage = msg.getData().getString("updateAAG");
						String servicePlanMessage = msg.getData().getString("Serviceplanstatus");
						String advisorIpMessage = msg.getData().getString("AdvisorIP");
						DebugLog.logInfo("KeyfobHome", "updateAAG :  Serviceplanstatus  AdvisorIP " + aagMessage + servicePlanMessage+advisorIpMessage);
						if (aagMessage != null && aagMessage.equalsIgnoreCase("updateAAG")) {
							paintSensorTiles();
							String timestamp = api.currentTimestamp();
							api.requestSystemInfo(timestamp);
						}
						if(advisorIpMessage != null && advisorIpMessage.equalsIgnoreCase("AdvisorIP")){
							DebugLog.logInfo("KeyfobHome","send firmwareversion");
							String timestamp = api.currentTimestamp();
							api.requestCurrentVersions(timestamp);
							
						}
						if (servicePlanMessage != null && servicePlanMessage.equalsIgnoreCase("Serviceplanstatus")) {
							String timestamp = api.currentTimestamp();
							api.requestServicePlan(timestamp);
						}
					}
				}
			};
			// From here on, api's messages reach updateHandler.
			api.setHandler(updateHandler);
			
			// Sensors are requested only while sensorsRequested is false. The runnable runs at
			// once because onCreate is on the UI thread, so the tiles are painted from the current
			// flags before any reply. updateHandler repaints them when an "updateAAG" message
			// arrives.
			if (AppGlobals.sensorsRequested == false) {
				KeyfobHome.this.runOnUiThread(new Runnable() {
					public void run() {
						String timestamp = api.currentTimestamp();
						api.requestSensors(timestamp, "");
						paintSensorTiles();
						AppGlobals.sensorsRequested = true;

						
					}
				});
			}
			
			doorsLockButton = (Button) findViewById(R.id.btnDoor);
			Intent intent = getIntent();
			// Without extras, comingFrom stays "", which maps to the disarm look below.
			if (intent.getExtras() != null) {
				comingFrom = intent.getExtras().getString("ComingFrom");
			}
			DebugLog.logInfo("keyfob","comingFrom" + comingFrom);

			if (savedInstanceState != null) {
				savedParam = savedInstanceState.getInt("param");
			}

			armButton = (Button) findViewById(R.id.homeArm_btnDisArm);
			
			armSideText = (TextView) findViewById(R.id.homeArm_txtView_side);
			armDownText = (TextView) findViewById(R.id.homeArm_txtView_down);
			AppGlobals.currentMode = comingFrom;
			// Stay, night and away each get their own label and image. "DISARM" in any case or
			// spacing, and any other value, show disarm with "press to arm". armStatusText keeps
			// the resulting label.
			if (comingFrom.equals(AppGlobals.modeStay)) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.stay));
				armButton.setBackgroundResource(R.drawable.for_arm_stay);
			} else if (comingFrom.equals(AppGlobals.modeNight)) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.night));
				armButton.setBackgroundResource(R.drawable.for_arm_night);
			} else if (comingFrom.equals(AppGlobals.modeAway)) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.away));
				armButton.setBackgroundResource(R.drawable.for_arm_away);
			} else if (comingFrom.trim().equalsIgnoreCase("DISARM")) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.disarm));
				armDownText.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
				armButton.setBackgroundResource(R.drawable.for_disarm);
			} else {
				armSideText.setText(AppGlobals.appContext.getString(R.string.disarm));
				armDownText.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
				armButton.setBackgroundResource(R.drawable.for_disarm);
			}
			armStatusText = armSideText.getText().toString();
			DebugLog.logInfo("Keyfobhome","keyfobhome" + AppGlobals.currentMode);		
			doorsLockButton = (Button) findViewById(R.id.btnDoor);
			refreshDoorsButton();
			// Returning true consumes the long press, so it does nothing and no click follows it.
			doorsLockButton.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {

					return true;
				}
			});
			lightsButton = (Button) findViewById(R.id.btnLights);
			// Applies the same all-on rule as refreshLightsButton to the list already loaded.
			AppGlobals.lightCount = AppGlobals.lightsList.size();
			if (AppGlobals.lightCount == 0) {
				lightsButton.setBackgroundResource(R.drawable.for_lights_off);
			} else {
				int countLight = 0;
				for (int i = 0; i < AppGlobals.lightCount; i++) {
					LightInfo oLights = AppGlobals.lightsList.get(i);
					if (oLights.state.equals("1") || oLights.level.equalsIgnoreCase("1")) {
						countLight++;
					}
				}
				if (countLight == AppGlobals.lightCount) {
					AppGlobals.turnLightsOn = false;
					lightsButton.setBackgroundResource(R.drawable.for_lights_off);
				} else {

					AppGlobals.turnLightsOn = true;
					lightsButton.setBackgroundResource(R.drawable.for_lights_on);
				}

			}
			
			
			// A long press on the lights button switches every light. It works like
			// toggleAllLights, but its Timer period is 30 ms and failures restart the app.
			lightsButton.setOnLongClickListener(new OnLongClickListener() {

				// Unlike toggleAllLights, any failure here restarts the app from the splash screen.
				private void toggleAllLightsOrRestart() {
					for (int i = 0; i < AppGlobals.lightCount; i++) {
						LightInfo lightDevice = AppGlobals.lightsList.get(i);
						String sessionId = api.currentTimestamp() + i;
						try {
							String deviceId = lightDevice.deviceId;
							String areaId = lightDevice.areaId;
							String currentState = lightDevice.state;
							String status = "";
							if (AppGlobals.turnLightsOn)
								status = api.setLightSwitch(deviceId, areaId, sessionId, "1");
							else
								status = api.setLightSwitch(deviceId, areaId, sessionId, "0");
							if (status.compareTo(AppGlobals.requestSentOk) == 0) {
								LightToggleTask toggleTask = new LightToggleTask(sessionId);
								toggleTask.execute();
								final Timer timer = new Timer();
								timer.scheduleAtFixedRate(new TimerTask() {

									@Override
									public void run() {
										if (AppGlobals.armRequestStatus == 1) {
											timer.cancel();
											AppGlobals.armRequestStatus = 0;
										} else if (AppGlobals.armRequestStatus == 2) {
											AppGlobals.armRequestStatus = 0;
											timer.cancel();
										} else {
											timer.cancel();
										}
									}
								}, 300L, 30L);
							} else {
								sessionCleaner.reset();
								Intent splashIntent = new Intent(KeyfobHome.this, SplashScreen_Keyfob.class);
								splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								splashIntent.putExtra("EXIT", true);
								startActivity(splashIntent);
								System.exit(0);
							}
						} catch (Exception ex) {
							sessionCleaner.reset();
							Intent splashIntent = new Intent(KeyfobHome.this, SplashScreen_Keyfob.class);
							splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							splashIntent.putExtra("EXIT", true);
							startActivity(splashIntent);
							System.exit(0);
						}
					}
				}

				@Override
				public boolean onLongClick(View arg0) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (AppGlobals.lightCount == 0) {
						Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented), Toast.LENGTH_SHORT).show();
					} else {
						toggleAllLightsOrRestart();
					}
					return true;

				}
			});


			
			 // Maps AppGlobals.errorCode to text through ErrorMessages unless the code is -1.
			 // Message 0 from the tasks and poll loops arrives here.
			 messageHandler = new Handler() {
				   public void handleMessage(Message msg) {
					   	if(AppGlobals.errorCode != -1)
					   	{
					   		errorMessage = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode) ;
					   		
					   	}
					   
				   }
			  };
			
			// Switched only now, after the views and handlers exist.
			AppGlobals.currentContext = this;
			DebugLog.logInfo("", "current context updated to = " + AppGlobals.currentContext.toString());
			DebugLog.logInfo("tttt 466","tttt" +  AppGlobals.lightsRequested +" Globals.currentContext.toString() "+AppGlobals.currentContext.toString());
			
			// Lights are queried only while lightsRequested is false, and the flag is set right
			// after sending. The Timer checks lightsRequestStatus after 300 ms and then every 30
			// ms, stopping after 50 misses, about 300 + 49 × 30 = 1770 ms. A reply with lights
			// refreshes the button, and each outcome dismisses progressDialog.
			if (AppGlobals.lightsRequested == false) {
				String sessionId = api.currentTimestamp();

				String status = api.requestLights(sessionId);
				AppGlobals.lightsRequested = true;
				if (status.compareTo(AppGlobals.requestSentOk) == 0) {
					LightStatusTask lightStatusTask = new LightStatusTask(sessionId);
					lightStatusTask.execute();
					final Timer timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.lightsRequestStatus == 1) {
								timer.cancel();
								AppGlobals.lightsRequestStatus = 0;
								AppGlobals.lightsRequested = true;
								if (AppGlobals.lightCount == 0) {
									KeyfobHome.this.runOnUiThread(new Runnable() {
										public void run() {
											if (progressDialog != null && progressDialog.isShowing()) {
												progressDialog.dismiss();
												
											}

										}
									});

								} else {

									KeyfobHome.this.runOnUiThread(new Runnable() {
										public void run() {
											refreshLightsButton();
											if (progressDialog != null && progressDialog.isShowing()) {
												progressDialog.dismiss();
										
											}

										}
									});

								}

							} else if (AppGlobals.lightsRequestStatus == 2) {
								AppGlobals.lightsRequestStatus = 0;
								AppGlobals.lightsRequested = true;
								timer.cancel();

								KeyfobHome.this.runOnUiThread(new Runnable() {
									public void run() {
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
											
										}

									}
								});
							} else {
								retryCount++;
								if (retryCount == 50) {
									retryCount = 0;
									AppGlobals.lightsRequested = true;
									timer.cancel();
									messageHandler.sendEmptyMessage(0);

									KeyfobHome.this.runOnUiThread(new Runnable() {
										public void run() {
											if (progressDialog != null && progressDialog.isShowing()) {
												progressDialog.dismiss();
												
											}

										}
									});
								}
							}
						}
					}, 300L, 30L);
				} else {
					Intent splashIntent = new Intent(KeyfobHome.this, SplashScreen_Keyfob.class);
					splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					splashIntent.putExtra("EXIT", true);
					startActivity(splashIntent);
					System.exit(0);
				}
			
			}
			DebugLog.logInfo("firstTimeLaunch","firstTimeLaunch"+AppGlobals.firstTimeLaunch );
			// Both options are built with setEnabled(false) and added to ArmDisarmMenu. Option 1
			// with the stay label opens KeyfobArmScreen in modeStay; with the night label it
			// sends, or keys in, modeAway. Option 2 disarms directly when armWithoutKeypad is set,
			// else through the keypad. Option 1 with any other label does nothing.
			ArmOption optionA = new ArmOption(1, " ARM ");
			ArmOption optionB = new ArmOption(2, "DISARM");
			optionA.setEnabled(false);
			optionB.setEnabled(false);

			armPopup = new ArmDisarmMenu(this, 0);
			armPopup.addOption(optionA);
			armPopup.addOption(optionB);
			armPopup.setItemListener(new ArmDisarmMenu.ArmDisarmItemListener() {
				@Override
				public void onItemSelected(ArmDisarmMenu menu, int index, int option) {
					armPopup.select(index);

					if (option == 1) {
						if (armSideText.getText().toString().equals(AppGlobals.appContext.getString(R.string.stay))) {

							KeyfobHome.this.finish();
							Intent mainIntent = new Intent(KeyfobHome.this, KeyfobArmScreen.class);
							mainIntent.putExtra("ComingFrom", AppGlobals.modeStay);
							startActivity(mainIntent);

						} else if (armSideText.getText().toString().equals(AppGlobals.appContext.getString(R.string.night))) {
							if (AppGlobals.armWithoutKeypad) {
								pollArmStatus(AppGlobals.modeAway);
							} else {
								KeyfobHome.this.finish();
								Intent security = new Intent(KeyfobHome.this, SecurityKeypad_Keyfob.class);
								security.putExtra("ComingFrom", AppGlobals.modeAway);
								startActivity(security);
							}
						}
					} else if (option == 2) {
						if (AppGlobals.armWithoutKeypad) {
							pollArmStatus(AppGlobals.modeDisarm);
						} else {
							KeyfobHome.this.finish();
							Intent security = new Intent(KeyfobHome.this, SecurityKeypad_Keyfob.class);
							security.putExtra("ComingFrom", AppGlobals.modeDisarm);
							startActivity(security);
						}
					}
				}
			});
			// When prefs.isDollar() is false, a task runs once after 20000 ms. If the stored
			// dollar response is empty, it saves AppGlobals.dollarCame through setDollar; either
			// way it cancels itself.
			Timer timer = new Timer();
			if(!AppGlobals.prefs.isDollar())
			{
			  
			dealerTimerTask = new TimerTask(){
		        public void run(){
		        	
		        	DebugLog.logInfo("started","Globals.dollarcame"+ AppGlobals.dollarCame);
		        	if(AppGlobals.prefs.getDollarResponse().length()<=0)
		        	{
		        		dealerTimerTask.cancel();
		        		KeyfobHome.this.runOnUiThread(new Runnable() {
							public void run() {
							}
		        	});
              	if(AppGlobals.dollarCame==false)
           		 {
           		 AppGlobals.prefs.setDollar(false);
           		 }
           		 else
           			AppGlobals.prefs.setDollar(true);
              		
              		
              		
		           }
              	else
              	{
              		dealerTimerTask.cancel();
              		KeyfobHome.this.runOnUiThread(new Runnable() {
						public void run() {
						}
              		});
              	}
              	}
			};
			
			
			timer.schedule(dealerTimerTask,20000);
			}
			
			DebugLog.logInfo("Globals.yfob", "Globals.AIOpanelversion"
					+ AppGlobals.aioPanelVersion);
			// The firmware text shows only when aioPanelVersion is below 196: 195 shows it, 196
			// does not.
			if (AppGlobals.aioPanelVersion < 196) {
				firmwareVersionText.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Every finish, including those before other screens open, also cancels timeoutTask.
		 */
		@Override
		public void finish() {
			super.finish();
			if (timeoutTask != null) {
				timeoutTask.cancel();
			}
		}

		/**
		 * Activity-level listener; returning false leaves the long press unconsumed.
		 */
		@Override
		public boolean onLongClick(View view) {
			return false;
		}

		/**
		 * Dismisses each dialog this screen may be showing, so none stays attached when the
		 * activity leaves the foreground.
		 */
		@Override
		public void onPause() {
			super.onPause();
			if (sensorsDialog != null && sensorsDialog.isShowing()) {
				sensorsDialog.dismiss();
			}
			if (pauseDialog != null && pauseDialog.isShowing()) {
				pauseDialog.dismiss();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (lockProgressDialog != null && lockProgressDialog.isShowing()) {
				lockProgressDialog.dismiss();
			}
		}

		@Override
		protected void onResume() {
			// Every tile is reset to N/A first. paintSensorTiles then repaints the configured
			// types, and applyAlertImages then sets the alert images. This order decides which look wins.
			setSensorNotAvailable(propertyText, propertyButton);
			setSensorNotAvailable(motionText, motionButton);
			setSensorNotAvailable(windowsText, windowsButton);
			setSensorNotAvailable(doorsText, doorsButton);
			setSensorNotAvailable(assetsText, assetsButton);
			DebugLog.logInfo("Globalsag", "Globals.call_made_for_aag" + AppGlobals.callMadeForAag);
			paintSensorTiles();
			// The Emergency button is hidden for video and video-plus plans. With no plan, it
			// shows and the camera button is hidden and disabled.
			if (AppGlobals.videoPlan) {
				findViewById(R.id.btnEmergency).setVisibility(View.GONE);
			} else if (AppGlobals.standardPlan) {
				findViewById(R.id.btnEmergency).setVisibility(View.VISIBLE);
			} else if (AppGlobals.videoPlusPlan) {
				findViewById(R.id.btnEmergency).setVisibility(View.GONE);
			} else {
				findViewById(R.id.btnEmergency).setVisibility(View.VISIBLE);
				cameraButton.setEnabled(false);
				cameraButton.setVisibility(View.INVISIBLE);
			}
			// Repeats onCreate's mapping, so the arm label and AppGlobals.currentMode match
			// comingFrom each time the screen returns.
			AppGlobals.currentMode = comingFrom;
			if (comingFrom.equals(AppGlobals.modeStay)) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.stay));
				armButton.setBackgroundResource(R.drawable.for_arm_stay);
			} else if (comingFrom.equals(AppGlobals.modeNight)) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.night));
				armButton.setBackgroundResource(R.drawable.for_arm_night);
			} else if (comingFrom.equals(AppGlobals.modeAway)) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.away));
				armButton.setBackgroundResource(R.drawable.for_arm_away);
			} else if (comingFrom.trim().equalsIgnoreCase("DISARM")) {
				armSideText.setText(AppGlobals.appContext.getString(R.string.disarm));
				armDownText.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
				armButton.setBackgroundResource(R.drawable.for_disarm);
			} else {
				armSideText.setText(AppGlobals.appContext.getString(R.string.disarm));
				armDownText.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
				armButton.setBackgroundResource(R.drawable.for_disarm);
			}
			armStatusText = armSideText.getText().toString();
			applyAlertImages();
			// super.onResume comes last, after every view update.
			super.onResume();
		}

		@Override
		protected void onSaveInstanceState(Bundle out) {
			// Always writes 1; onCreate reads it back into savedParam.
			out.putInt("param", 1);
			super.onSaveInstanceState(out);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				
			}
		}

		/**
		 * Like the other tasks below, doInBackground only schedules a Timer and returns null at
		 * once. onPostExecute therefore calls handleResult(null), which does nothing, and the real
		 * handling runs on the Timer thread. Here any reply longer than two characters is taken,
		 * without a key check. After maxRetries misses the dialog closes and armRequestStatus
		 * stays 0, leaving the timeout to pollArmStatus.
		 */
		private class ArmingTask extends AsyncTask<String, Object, String> {

			Timer timer;
			private String sessionKey;
			private String armMode = "";
			private String status;
			int poll = 0;
			private int timeoutCount = 0;

			public ArmingTask(String key, String mode) {
				timer = new Timer();
				sessionKey = key;
				armMode = mode;
				progressDialog = new ProgressDialog(KeyfobHome.this);
			}

			// Polls the shared panel response until it arrives or the retries run out.
			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.panelResponse.length() > 2) {
								timer.cancel();

								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
									
								}
								handleResult(AppGlobals.panelResponse);
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {

									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
										
									}
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 300L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			  @Override
			  protected void onPostExecute(String result) {
				  handleResult(result); 
				  }
			  
			  /**
			   * Parses AppGlobals.panelResponse, keyed by sessionKey. In each branch
			   * armRequestStatus is set before Integer.parseInt, so a non-numeric code still
			   * leaves pollArmStatus a result; the exception only notifies messageHandler.
			   */
			  void handleResult(String result) {
				 
				if (result != null) {
					timer.cancel();
				
					status = api.parseResponseStatus(AppGlobals.panelResponse, sessionKey,
							AppGlobals.responseStatusAttribute);
					DebugLog.logInfo("KeyfobHome","status arming status:"+ status);
					// Cleared after parsing so the next Timer tick and later tasks do not read
					// this reply again.
					AppGlobals.panelResponse = "";
					
					try {
						if (status.compareTo(AppGlobals.successCode) == 0) {
							AppGlobals.armRequestStatus = 1;
							AppGlobals.errorCode = Integer.parseInt(status);
						} else if (status.compareTo(AppGlobals.zoneOpenCode) == 0
								|| status.compareTo(AppGlobals.troubleCode) == 0
								|| status.compareTo(AppGlobals.bypassCode) == 0) {

							api.parseEvents(result, sessionKey,
									AppGlobals.responseStatusAttribute);

							AppGlobals.protestStatus = status;
							AppGlobals.armRequestStatus = 10;
							AppGlobals.errorCode = Integer.parseInt(status);

						} else {
							AppGlobals.armRequestStatus = 2;

							if (status.equals("")) {
								AppGlobals.errorCode = 2;
								messageHandler.sendEmptyMessage(0);
							} else {
								AppGlobals.errorCode = Integer.parseInt(status);

								messageHandler.sendEmptyMessage(0);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						messageHandler.sendEmptyMessage(0);
					}
					
				}
			}

			@Override
			protected void onPreExecute() {
				// Disarm modes show the disarming text; the listed alarm modes, including
				// "PANIC_Single", show the restore-alarm text; every other mode shows arming. The
				// dialog cannot be cancelled.
				if (armMode.equals("DISARM") || armMode.equals("MIXED_DISARM")) {

					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
				} else if (armMode.equals(AppGlobals.sirenAlarm)
						|| armMode.equals(AppGlobals.fireAlarm)
						|| armMode.equals(AppGlobals.panicAlarm)
						|| armMode.equals(AppGlobals.medicalAlarm)
						

						|| armMode.equals(AppGlobals.policeAlarm)
						|| armMode.equals(AppGlobals.burglaryAlarm)
						|| armMode.equals(AppGlobals.coAlarm)
						|| armMode.equals(AppGlobals.tamperAlarm)
						|| armMode.equals(AppGlobals.waterAlarm)
						|| armMode.equals(AppGlobals.freezeAlarm)
						|| armMode.equals(AppGlobals.heatAlarm)
						|| armMode.equals(AppGlobals.duressAlarm)
						|| armMode.equals(AppGlobals.auxAlarm)
						|| armMode.equals(AppGlobals.alarmMode)
						|| armMode.equals("PANIC_Single")
						) {
					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));

				} else {

					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
				}

				progressDialog.setIndeterminate(true);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}

		/**
		 * Used by pollLockStatus. Because && binds tighter than ||, the test reads (length > 2 and
		 * contains "<Locks>") or contains "status=". A reply passing it must also carry the key,
		 * and one carrying another key counts as a miss.
		 */
		private class DoorLockStatusTask extends AsyncTask<String, Object, String> {

			Timer timer;
			private String result;
			private String key;
			private int timeoutCount = 0;

			public DoorLockStatusTask(String sessionKey) {
				timer = new Timer();
				this.key = sessionKey;
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("<Locks>") || AppGlobals.panelResponse.contains("status=")) {
								if(AppGlobals.panelResponse.contains(key))
								{
									timer.cancel();
									handleResult(AppGlobals.panelResponse);
								}
								else if (++timeoutCount == AppGlobals.maxRetries) {
									timer.cancel();
								}
								
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 30L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			   @Override
			   protected void onPostExecute(String result) {
				   handleResult(result);
				   
				   }
				

			void handleResult(String result) {
				if (result != null) {
					timer.cancel();
					
					this.result = api.parseDoors(result, this.key, AppGlobals.responseStatusAttribute);

					AppGlobals.panelResponse = "";

					try {
						// Success sets lockRequestStatus to 1. Anything else sets 2, with
						// errorCode 2 for an empty status and the parsed code otherwise; the flag
						// is set before parseInt.
						if (this.result.compareTo(AppGlobals.successCode) == 0) {
							AppGlobals.lockRequestStatus = 1;
							AppGlobals.errorCode = Integer.parseInt(this.result);

						} else {
							AppGlobals.lockRequestStatus = 2;
							if (this.result.equals("")) {
								AppGlobals.errorCode = 2;

							} else {
								AppGlobals.errorCode = Integer.parseInt(this.result);

							}

						}
					} catch (Exception ex) {
						ex.printStackTrace();

					}

				}
			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {

			}
		}
		
		/**
		 * Used by btnDoor_Click. It applies the same reply test as DoorLockStatusTask, but a reply
		 * for another key does not count as a miss. Its lockProgressDialog can be cancelled by
		 * back or an outside touch, and it is dismissed when a reply is handled or the retries run
		 * out.
		 */
		private class DoorLockTask extends AsyncTask<String, Object, String> {

			Timer timer;
			private String result;
			private String key;
			private int timeoutCount = 0;

			public DoorLockTask(String sessionKey) {
				timer = new Timer();
				this.key = sessionKey;
				lockProgressDialog = new ProgressDialog(KeyfobHome.this);
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("<Locks>") || AppGlobals.panelResponse.contains("status=")) {
								if(AppGlobals.panelResponse.contains(key))
								{
									timer.cancel();
									lockProgressDialog.dismiss();
									handleResult(AppGlobals.panelResponse);
								}
								
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									lockProgressDialog.dismiss();
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 30L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			   @Override
			   protected void onPostExecute(String result) {
				   handleResult(result);
				   			}
				

			void handleResult(String result) {
				if (result != null) {
					timer.cancel();
					lockProgressDialog.dismiss();
					this.result = api.parseDoors(result, this.key, AppGlobals.responseStatusAttribute);
					
					AppGlobals.panelResponse = "";

					try {
						if (this.result.compareTo(AppGlobals.successCode) == 0) {
							AppGlobals.lockRequestStatus = 1;
							AppGlobals.errorCode = Integer.parseInt(this.result);

						} else {
							AppGlobals.lockRequestStatus = 2;
							if (this.result.equals("")) {
								AppGlobals.errorCode = 2;

							} else {
								AppGlobals.errorCode = Integer.parseInt(this.result);

							}

						}
					} catch (Exception ex) {
						ex.printStackTrace();

					}

				}
			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
				try{
				lockProgressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_lock_req));
				lockProgressDialog.setIndeterminate(false);
				lockProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
				lockProgressDialog.setCancelable(true);
				lockProgressDialog.setCanceledOnTouchOutside(true);
				lockProgressDialog.show();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

			}
		}
		
		/**
		 * The constructor replaces progressDialog but keeps its own copy in toggleDialog, so the
		 * first tick dismisses this task's dialog even if another task has replaced the field
		 * since. handleResult writes armRequestStatus, the same flag arming uses: success and an
		 * empty status give 1; other statuses give 2 and a messageHandler notice.
		 */
		private class LightToggleTask extends AsyncTask<String, Object, String> {

			Timer timer = new Timer();
			private String result;
			private String key;
			private ProgressDialog toggleDialog;

			public LightToggleTask(String sessionKey) {
				key = sessionKey;
				progressDialog = new ProgressDialog(KeyfobHome.this);
				toggleDialog = progressDialog;
			}

			// Checks the panel response once; polling stops after the first empty check.
			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {
						int count = 0;

						@Override
						public void run() {
							toggleDialog.dismiss();
							if (AppGlobals.panelResponse.length() > 2) {
								timer.cancel();
								handleResult(AppGlobals.panelResponse);
							} else {
								count++;
								count = 0;
								timer.cancel();
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 300L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			  @Override
			  protected void onPostExecute(String result) {
				  handleResult(result);
				  
				  }
			  
				
			   
			    void handleResult(String result) {
					if (result != null) {
						timer.cancel();
						this.result = api.parseResponseStatus(AppGlobals.panelResponse, key, AppGlobals.responseStatusAttribute);
						AppGlobals.panelResponse = "";
						try {
							if (this.result.compareTo(AppGlobals.successCode) == 0) {
								AppGlobals.armRequestStatus = 1;

							} else {
								AppGlobals.armRequestStatus = 2;
								if (this.result.equals("")) {
									AppGlobals.armRequestStatus = 1;

								} else {
									messageHandler.sendEmptyMessage(0);
								}

							}
						} catch (Exception ex) {
							ex.printStackTrace();
							messageHandler.sendEmptyMessage(0);
						}
					}
				}

			@Override
			protected void onPreExecute() {
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_req));
				progressDialog.setIndeterminate(false);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.show();
			}
		}

		/**
		 * Used by onCreate and btnLight_Click. The reply test and key check work as in
		 * DoorLockStatusTask, but a reply for another key does not count as a miss. After setting
		 * lightsRequestStatus, it prepares a Looper on the Timer thread and calls pollLockStatus,
		 * so a light query is followed by a lock-status query while lockStatusRequested allows.
		 */
		private class LightStatusTask extends AsyncTask<String, Object, String> {

			Timer timer;
			private String result;
			private String key;
			private int timeoutCount = 0;

			public LightStatusTask(String sessionKey) {
				timer = new Timer();
				this.key = sessionKey;
				progressDialog = new ProgressDialog(KeyfobHome.this);
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("<Lights>") || AppGlobals.panelResponse.contains("status=")) {
								if(AppGlobals.panelResponse.contains(key))
								{
									timer.cancel();
									handleResult(AppGlobals.panelResponse);
								}
								
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 30L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			   @Override
			   protected void onPostExecute(String result) { 
				   handleResult(result);
				   
				   
				   }
			
			
		   
		
			 void handleResult(String result) {
				
				if (result != null) {
					timer.cancel();
					
					this.result = api.parseDeviceList(result, this.key, AppGlobals.responseStatusAttribute);
					AppGlobals.panelResponse = "";

					

					try {
						if (this.result.compareTo(AppGlobals.successCode) == 0) {
							AppGlobals.lightsRequestStatus = 1;
							AppGlobals.errorCode = Integer.parseInt(this.result);
						} else {
							AppGlobals.lightsRequestStatus = 2;
							if (this.result.equals("")) {
								AppGlobals.errorCode = 2;
								messageHandler.sendEmptyMessage(0);

							} else {
								AppGlobals.errorCode = Integer.parseInt(this.result);

								messageHandler.sendEmptyMessage(0);
							}

						}
					} catch (Exception ex) {
						ex.printStackTrace();
						messageHandler.sendEmptyMessage(0);
					}
					Looper.prepare();
					pollLockStatus();
					
				}
			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_light_req));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.show();
				progressDialog.setIndeterminate(false);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			}
		}
		
		/**
		 * Takes any reply longer than two characters, and handleResult parses it with the
		 * thermostatId field. The Timer stops only on success or errorStatus. For other statuses
		 * panelResponse is cleared, so later ticks count as misses until maxRetries.
		 */
		private class ThermostatTask extends AsyncTask<String, Object, String> {

			Timer timer = new Timer();
			private String status;
			private String key;
			private int timeoutCount = 0;

			public ThermostatTask(String sessionKey, String comingfrom) {
				key = sessionKey;
				comingFrom = comingfrom;	
				progressDialog = new ProgressDialog(KeyfobHome.this);
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {

							if (AppGlobals.panelResponse.length() > 2) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
									
								}
								handleResult(AppGlobals.panelResponse);
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									timer.cancel();
								}

							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 30L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			   @Override
			   protected void onPostExecute(String result) {
				   handleResult(result);
				   
				   }
			
             void handleResult(String result) {
				if (result != null) {
					status = api.parseThermostatStatus(result, thermostatId, AppGlobals.responseStatusAttribute);
					AppGlobals.panelResponse = "";
					try {
						if (status.compareTo(AppGlobals.successCode) == 0) {
							AppGlobals.thermostatRequestStatus = 1;
							timer.cancel();
						} else if (status.equalsIgnoreCase(AppGlobals.errorStatus)) {
							AppGlobals.thermostatRequestStatus = 2;
							timer.cancel();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						messageHandler.sendEmptyMessage(0);
					}
				}
			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_theromstat_req));
				progressDialog.setIndeterminate(false);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.show();
			}
		}
		
		/**
		 * Checks every 300 ms for a reply containing <Dealer>, dismissing the dialog on a match or
		 * after maxRetries misses.
		 */
		private class DealerInfoTask extends AsyncTask<String, Object, String> {

			Timer timer = new Timer();
			private int timeoutCount = 0;

			public DealerInfoTask(String sessionKey) {
				progressDialog = new ProgressDialog(KeyfobHome.this);
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							DebugLog.logInfo("testing", "testing");
							if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("<Dealer>")) {
								timer.cancel();
								progressDialog.dismiss();
								handleResult(AppGlobals.panelResponse);
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									progressDialog.dismiss();
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 300L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			   @Override
			   protected void onPostExecute(String result) {  
				   handleResult(result);
				   
				    }
				
			
			   
			  
			 /**
			  * Parsing runs on the Timer thread; only clearing panelResponse and opening
			  * DealerInfo go to the UI thread.
			  */
			 void handleResult(String result) {
				
				if (result != null) {
					api.parseDealerResponse(AppGlobals.panelResponse);
					KeyfobHome.this.runOnUiThread(new Runnable() {
						public void run() {
							AppGlobals.panelResponse = "";
							Intent dealerIntent = new Intent(KeyfobHome.this, DealerInfo.class);
							startActivity(dealerIntent);

						}
					});

				}
			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
				progressDialog.setMessage("Obtaining DealerInfo");
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.show();
				progressDialog.setIndeterminate(true);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			}
		}
		
		/**
		 * The test reads (length > 2 and contains "camera") or contains status = "5" with spaces,
		 * with no key check. A success or an empty status gives cameraRequestStatus 1. So does
		 * "5", which also shows the not-implemented toast. Other statuses give 2.
		 */
		private class CameraStatusTask extends AsyncTask<String, Object, String> {

			Timer timer = new Timer();
			private String cameraStatus;
			private int timeoutCount = 0;
			private String key;

			public CameraStatusTask(String sessionKey) {				
				key = sessionKey;
				progressDialog = new ProgressDialog(KeyfobHome.this);
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							DebugLog.logInfo("KeyfobHome", "Inside CameraTask......" + AppGlobals.panelResponse.length());
							if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("camera")|| AppGlobals.panelResponse.contains("status = \"5\"")) {
								DebugLog.logInfo("KeyfobHome", "Inside CameraTask......" + AppGlobals.panelResponse);
								timer.cancel();								
								DebugLog.logInfo("KeyfobHome", "Inside CameraTask......" + AppGlobals.panelResponse);
								handleResult(AppGlobals.panelResponse);
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 30L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			    @Override
			    protected void onPostExecute(String result) {
					
			    	handleResult(result);
				
			    }
			

			void handleResult(String result) {
				if (result != null) {
					timer.cancel();
					cameraStatus = api.parseCameras(result, key, AppGlobals.responseStatusAttribute);
					DebugLog.logInfo("KeyfobHome", "camera status:" + cameraStatus);

					
					try {
						if (cameraStatus.compareTo(AppGlobals.successCode) == 0) {
							AppGlobals.cameraRequestStatus = 1;
						} else {
							AppGlobals.cameraRequestStatus = 2;
							if (cameraStatus.equals("")) {
								AppGlobals.cameraRequestStatus = 1;
								
							} 
							
							
							else if (cameraStatus.equals("5")) {
								AppGlobals.cameraRequestStatus = 1;
								KeyfobHome.this.runOnUiThread(new Runnable() {
									public void run() {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										Toast.makeText(KeyfobHome.this, AppGlobals.appContext.getString(R.string.toast_camera_not_implemented), Toast.LENGTH_SHORT).show();
										doorBusy = false;
									}
								});

							}

						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Looper.prepare();
				}
			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_camera_req));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.show();
				progressDialog.setIndeterminate(false);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			}
		}
		
		/**
		 * Used by checkDealerInfo; checks every 200 ms for <AioBTMAC> and hands the reply to
		 * api.parseAdvisorIp.
		 */
		private class MacAddressTask extends AsyncTask<String, Object, String> {

			Timer timer = new Timer();
			private String sessionKey;
			private int timeoutCount = 0;

			public MacAddressTask(String sessionKey) {
				this.sessionKey = sessionKey;
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("<AioBTMAC>")) {
								timer.cancel();
								handleResult(AppGlobals.panelResponse);
							} else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 200L, 200L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			   @Override
			   protected void onPostExecute(String result) { handleResult(result);
				   
				   }
				
			 
			
			 void handleResult(String result) {
				
				if (result != null) {
					api.parseAdvisorIp(result);
					
				}
			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
			
			}
		}
		
		/**
		 * The constructor stores the key in AppGlobals.aagRequestKey. A reply counts when it holds
		 * <AAG> with length above 2, or "status=", and also carries the key; other replies do not
		 * count as misses. On success, aagListTitle is set and the popup opens on the UI thread;
		 * otherwise only errorCode changes.
		 */
		private class AagStatusTask extends AsyncTask<String, Object, String> {

			private ProgressDialog aagDialog;
			Timer timer = new Timer();
			private String key;
			private int timeoutCount = 0;
			private String result;
			String title = "";

			public AagStatusTask(String sessionKey, String title) {
				AppGlobals.aagRequestKey = sessionKey;
				this.title = title;
				aagDialog = new ProgressDialog(KeyfobHome.this);
			}

			protected String doInBackground(String... params) {
				try {
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							if ((AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("<AAG>")) || AppGlobals.panelResponse.contains("status=")) {
								if (AppGlobals.panelResponse.contains(AppGlobals.aagRequestKey)) {
									timer.cancel();
									if (aagDialog != null) {
										aagDialog.dismiss();
									}
									handleResult(AppGlobals.panelResponse);
								}
							}

							else {
								timeoutCount++;
								if (timeoutCount == AppGlobals.maxRetries) {
									if (aagDialog != null)
										aagDialog.dismiss();
									timer.cancel();
								}
							}
						}
					};
					timer.scheduleAtFixedRate(timerTask, 300L, 300L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			void handleResult(String result) {
				if (result != null) {
					timer.cancel();
					if (aagDialog != null) {
						aagDialog.dismiss();
					}
					AppGlobals.aagListTitle = title;
					this.result = api.parseAagList(result, AppGlobals.aagRequestKey, AppGlobals.responseStatusAttribute, title);
					
					AppGlobals.panelResponse = "";

					try {
						if (this.result.compareTo(AppGlobals.successCode) == 0) {
							KeyfobHome.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showAagPopup(title);
								}
							});

						} else {

							if (this.result.equals("")) {
								AppGlobals.errorCode = 2;

							} else {
								AppGlobals.errorCode = Integer.parseInt(this.result);
							}

						}
					} catch (Exception ex) {
						ex.printStackTrace();

					}
				}

			}

			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
				try {
					aagDialog.setIndeterminate(false);
					aagDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
					aagDialog.setCancelable(true);
					aagDialog.setCanceledOnTouchOutside(true);
					// The dialog has no message and is shown only while the activity is not
					// finishing.
					if (aagDialog != null && !isFinishing())
						aagDialog.show();
				} catch (Exception ex) {
					ex.printStackTrace();

				}
			}

			   @Override
			   protected void onPostExecute(String result) { 
				   handleResult(result); 
				   }
			  
			
		
		}
		
		/**
		 * Back does nothing on this screen; the user leaves through the buttons that finish it or
		 * through logout.
		 */
		@Override
		public void onBackPressed() {
		   
		}

	}
