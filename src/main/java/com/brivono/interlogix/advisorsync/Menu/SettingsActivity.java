/*
 * Presents the app's settings screen and keeps the AdvisorPreferences store and the AppGlobals
 * fields in step with it. onCreate loads the preference layout, fills the checkboxes from stored
 * values, and builds a change listener; onResume registers that listener and onPause and onDestroy
 * remove it, so changes are handled only while the screen is in front. onStart and onStop move a
 * started-screen counter shared through AppGlobals. When that counter reaches zero, or when the
 * screen starts behind a locked keyguard, the session globals are cleared, the panel may be sent a
 * logout, and the splash screen is relaunched with an EXIT extra before the process is killed.
 * Turning the global sensor setting on or off sends a request to the panel, and SensorSettingsTask
 * then polls AppGlobals.panelResponse on a timer until the matching reply arrives or it gives up.
 */
package com.brivono.interlogix.advisorsync.Menu;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends PreferenceActivity {
	private final String TAG = "SettingsActivity";
	/**
	 * Set to this screen in onCreate and used by the toasts and the progress dialog, so
	 * SensorSettingsTask must not be built before onCreate has run.
	 */
	private SettingsActivity activity;
	Helper session = new Helper();
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * Fetched once in the constructor from the PanelXmlClient singleton, so this screen and
	 * SensorSettingsTask reach the same client instance.
	 */
	private PanelXmlClient panelApi;
	/**
	 * Kept as a field because onCreate may remove it from its category on older panels and still
	 * reads its checked state afterwards.
	 */
	private CheckBoxPreference sensorSettingsPref;
	public SettingsActivity() {
		panelApi = PanelXmlClient.getInstance();
	}

	/**
	 * Shared by both outcomes of the sensor request. The task calls it through runOnUiThread
	 * because the reply is handled on the timer's thread.
	 */
	private void showGlobalSettingsToast(boolean success){
		if (success) {
			Toast.makeText(activity, "Sensor global settings updated successfully", Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(activity, "Unable to update sensor global settings to panel, please try again...", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The counter is static in AppGlobals, so every screen that moves it adds to one app-wide
	 * total. Zero means no counted screen is started.
	 */
	private static boolean isSessionCountZero() {
		return AppGlobals.startedActivityCount == 0;
	}

	/**
	 * Called from onStop. It decrements the shared screen count, and at zero (outside first run
	 * and rotation) it clears the session, logs out of the panel when connectionMode is 1,
	 * relaunches the splash screen with EXIT and kills the process. It returns false while other
	 * screens remain counted.
	 */
	public boolean handleAppBackgrounded() {
		// Worked example: with two counted screens started the count is 2. The first stop leaves 1
		// and the method returns false; the second stop leaves 0 and the teardown below runs.
		AppGlobals.startedActivityCount--;
		DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back  ground");
		// isChangingConfigurations keeps a rotation, which stops and restarts the screen, from
		// tearing the session down. The first-run check leaves setup flows untouched.
		if (isSessionCountZero() && !isChangingConfigurations() && !AppGlobals.advisorPreferences.isFirstRun()) { // check
																	// if
																	// all
																	// screens
																	// in
																	// the
																	// app
																	// are
																	// backgrounded
			if (AppGlobals.inMenu) {
				DebugLog.logInfo(" in menu", AppGlobals.inMenu+"");
				for (Activity activity : AppGlobals.openActivities) {
					activity.finish();
				}
				
				
			}
			DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back   ground");
			DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
			DebugLog.logInfo("exit","exit"+AppGlobals.connectionMode);
			try {
				// Session globals are cleared before any network or SMS step, so they are wiped
				// even if a later step throws.
				clearSessionData();
			} catch (Exception e1) {

			}
			AppGlobals.exitState = 0;
			// In connection mode 1 the panel must acknowledge the logout. If the status is not
			// WRITE_SUCCESS, no exit happens and the method only sets wentToBackground and returns
			// true.
			if (AppGlobals.connectionMode==1){
				String timeStamp = panelApi.currentTimestamp();
				String reqStatus =panelApi.buildLogoutRequest(timeStamp);
				DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
				if (reqStatus.compareTo(AppGlobals.WRITE_SUCCESS)==0) 
				{
					DebugLog.logInfo(TAG,
							"on minimize reqStatus " + reqStatus +"Globals.WRITE_SUCCESS"+AppGlobals.WRITE_SUCCESS);
						try {
							// Errors from class loading are caught here, so a failure to delete
							// SMS does not stop the restart of the splash screen.
							ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelNumber);
						} catch (ExceptionInInitializerError e) {
							e.printStackTrace();
						} catch (NoClassDefFoundError e) {
							e.printStackTrace();
						}
						DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
						DebugLog.logInfo(TAG,
								"on minimize reqStatus " + reqStatus +"Globals.WRITE_SUCCESS"+AppGlobals.WRITE_SUCCESS);
						try{
							Intent notificationIntent = new Intent(
									getApplicationContext(), SplashScreen_Keyfob.class);
							// NEW_TASK together with CLEAR_TASK starts the splash screen as the
							// only activity in a fresh task, and EXCLUDE_FROM_RECENTS keeps it out
							// of the recent-apps list.
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
									| Intent.FLAG_ACTIVITY_NO_ANIMATION
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// addFlags keeps every flag added above, so the intent leaves with
							// all of them, FLAG_ACTIVITY_CLEAR_TASK included.
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							notificationIntent.putExtra("EXIT", true);
							startActivity(notificationIntent);
							DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
							DebugLog.logInfo(TAG,
									"on minimize reqStatus " + reqStatus +"Globals.WRITE_SUCCESS"+AppGlobals.WRITE_SUCCESS);}
						catch (Exception e) {
						}
						super.finish();
						finish();
						// The process is killed right after the relaunch is requested, so no
						// in-memory state reaches the next launch.
						android.os.Process.killProcess(android.os.Process.myPid()); 
						System.exit(0);
						this.getParent().finish();
						DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
						DebugLog.logInfo(TAG,
								"on minimize reqStatus " + reqStatus +"Globals.WRITE_SUCCESS"+AppGlobals.WRITE_SUCCESS);
					}
					
			}
			else{
					// Outside connection mode 1 there is no logout to confirm, so SMS cleanup,
					// relaunch and kill always run.
					try {
						ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelNumber);
					} catch (ExceptionInInitializerError e) {
						e.printStackTrace();
					} catch (NoClassDefFoundError e) {
						e.printStackTrace();
					}
					DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
					try{
					Intent notificationIntent = new Intent(
							getApplicationContext(), SplashScreen_Keyfob.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_NO_ANIMATION
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					notificationIntent.putExtra("EXIT", true);
					startActivity(notificationIntent);}
					catch (Exception e) {
					}
					
				    super.finish();
					finish();
					DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
					android.os.Process.killProcess(android.os.Process.myPid()); 
					System.exit(0);
					this.getParent().finish();
				}
			// Reached only when the teardown ran but the process was not killed, which happens in
			// connection mode 1 when the logout status is not WRITE_SUCCESS.
			AppGlobals.wentToBackground=true;
			return true;
		}
		return false;
	}

	/**
	 * Counts this screen as started, then checks whether the device is locked. If it is, it clears
	 * the session and exits the same way as the backgrounded path, and returns true; if not, it
	 * returns false and does nothing else.
	 */
	public boolean handleAppForegrounded() {
		AppGlobals.startedActivityCount++;
		DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back fore ground");
		KeyguardManager km = (KeyguardManager) AppGlobals.appContext.getSystemService(KEYGUARD_SERVICE);
		// inKeyguardRestrictedInputMode is true while the keyguard is showing. A screen started
		// behind a lock therefore ends the session instead of showing panel data.
		if(km.inKeyguardRestrictedInputMode()){
			//it is locked
			DebugLog.logInfo(AppGlobals.startedActivityCount+"","App running in back u can kill the app " );
			DebugLog.logInfo("exit","exit"+AppGlobals.connectionMode);
			try {
				clearSessionData();
			} catch (Exception e1) {

			}
			AppGlobals.exitState = 0;
			if (AppGlobals.connectionMode==1){
				String timeStamp = panelApi.currentTimestamp();
				String reqStatus =panelApi.buildLogoutRequest(timeStamp);
				DebugLog.logInfo(TAG, "on minimize reqStatus " + reqStatus);
				// As in handleAppBackgrounded, connection mode 1 exits only on a confirmed logout.
				// On any other status, only the clearing above has happened and the method returns
				// true.
				if (reqStatus.compareTo(AppGlobals.WRITE_SUCCESS)==0) 
				{
					DebugLog.logInfo(TAG,
							"on minimize reqStatus " + reqStatus +"Globals.WRITE_SUCCESS"+AppGlobals.WRITE_SUCCESS);
						try {
							ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelNumber);
						} catch (ExceptionInInitializerError e) {
							e.printStackTrace();
						} catch (NoClassDefFoundError e) {
							e.printStackTrace();
						}
						// Unlike the backgrounded path, this path also resets the Helper session
						// before relaunching.
						session.reset();
					Intent notificationIntent = new Intent(
							getApplicationContext(), SplashScreen_Keyfob.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					notificationIntent.putExtra("EXIT", true);
					
					startActivity(notificationIntent);
					finish();
					android.os.Process.killProcess(android.os.Process.myPid()); 
					System.exit(0);
					this.getParent().finish();
					
				}
			}
			else{
			try {
					ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelNumber);
				} catch (ExceptionInInitializerError e) {
					e.printStackTrace();
				} catch (NoClassDefFoundError e) {
					e.printStackTrace();
				}
				session.reset();
			Intent notificationIntent = new Intent(
					getApplicationContext(), SplashScreen_Keyfob.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notificationIntent.putExtra("EXIT", true);
			startActivity(notificationIntent);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid()); 
			System.exit(0);
			this.getParent().finish();
			}
			return true;
			}
		return false;
	}
	
	/**
	 * Clears every cached panel, area, zone and event value and every loaded flag, so the next
	 * session reloads from the panel. firstRefresh goes back to true and selectedIndex to -1.
	 */
	public void clearSessionData() {
		AppGlobals.sessionUserId = "";
		AppGlobals.sessionUserCode = "";
		AppGlobals.sessionLaunchCode = "";
		AppGlobals.advisorPreferences.setLaunch("");
		AppGlobals.panelName = "";
		AppGlobals.panelModel = "";
		AppGlobals.panelFirmware = "";
		AppGlobals.areaName = "";
		AppGlobals.zoneName = "";
		AppGlobals.deviceName = "";
		AppGlobals.lastCommand = "";
		AppGlobals.panelTime = "";
		AppGlobals.panelInfoLoaded = false;
		AppGlobals.lastEvent = "";
		AppGlobals.zonesLoaded = false;
		AppGlobals.areasLoaded = false;
		AppGlobals.firstRefresh = true;
		AppGlobals.statusLoaded = false;
		AppGlobals.eventsLoaded = 0;
		AppGlobals.troublesLoaded = false;
		AppGlobals.lastArmState = "";
		AppGlobals.troublesLoaded = false;
		AppGlobals.lastAlarm = "";
		AppGlobals.usersLoaded = false;
		AppGlobals.lastTrouble = "";
		// The lists may never have been created, so each is cleared only when it is not null.
		if (AppGlobals.zoneList != null)
			AppGlobals.zoneList.clear();
		if (AppGlobals.eventList != null)
			AppGlobals.eventList.clear();
		AppGlobals.selectedIndex = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logInfo("SharedPreferences", "Oncreate");
		addPreferencesFromResource(R.xml.settings);
		DebugLog.logInfo("Globals.MAC_ADDRESS", "Globals.MAC_ADDRESS"+AppGlobals.MAC_ADDRESS);
		activity = this;

		// initializing advisorPreferences class
		AppGlobals.advisorPreferences = new AdvisorPreferences(getApplicationContext());

		String settingsInfo = "";
		settingsInfo += "Build Version : "
				+ getResources().getString(R.string.Build_version) + "\n";

		// On first run no serial is stored yet, so a fully masked placeholder is shown instead.
		if (!AppGlobals.advisorPreferences.isFirstRun()) {
			// Fetches serial no from sharedpreferences folder
			String aiSerailNo = AppGlobals.advisorPreferences.getAiSerialNoValue();
			// masks the serial no, showing only its part after the 16th character
			String serialNo = "**** - **** - **** - **** - "
					+ aiSerailNo.trim().substring(16) + " \n";

			settingsInfo += "Panel Serial # : " + serialNo;
		} else {
			String serialNo = "**** - **** - **** - **** - **** \n";
			settingsInfo += "Panel Serial # : " + serialNo;
		}
		Preference x = findPreference("Settings_info");
		x.setSummary(settingsInfo.trim());

		CheckBoxPreference autoKeyfob = (CheckBoxPreference) findPreference("auto_keyfob");
		autoKeyfob.setChecked(AppGlobals.advisorPreferences.isAutoKeyfob());

		CheckBoxPreference cb = (CheckBoxPreference) findPreference("mode_remote");
		cb.setChecked(AppGlobals.advisorPreferences.isRemote());

		cb = (CheckBoxPreference) findPreference("mode_keyfob");

		cb.setChecked(AppGlobals.advisorPreferences.isKeyfob());

		cb = (CheckBoxPreference) findPreference("mode_Cellular");
		cb.setChecked(AppGlobals.advisorPreferences.isCellular());
		sensorSettingsPref = (CheckBoxPreference) findPreference("sensorSettingsGlobal");

		// The stored panel version must parse as an integer. At or below minSensorSettingsVersion,
		// the global sensor checkbox is removed and the category title asks for a panel update.
		int nVersion = Integer.parseInt(AppGlobals.advisorPreferences.getPanelVersion() ) ;
		if(nVersion <= AppGlobals.minSensorSettingsVersion)
		{
			PreferenceCategory preSetting = (PreferenceCategory) findPreference("sensor_settings");
			preSetting.setTitle("Update panel to new version".toUpperCase());
			preSetting.removePreference(sensorSettingsPref);
		}
		sensorSettingsPref.setChecked(AppGlobals.advisorPreferences.isSensorSettingsGlobal());
		// Mirrors the stored sensor choice into the global even when the checkbox has been removed
		// from the screen.
		AppGlobals.sensorSettingsGlobal = sensorSettingsPref.isChecked();
		if (AppGlobals.advisorPreferences.isKeyfob()) {
		}

		if (AppGlobals.advisorPreferences.isRemote()) {
		}
		
		PreferenceManager
				.getDefaultSharedPreferences(this);
		// The listener runs only between onResume and onPause. Each branch writes the new value to
		// AdvisorPreferences and, for most keys, to the matching AppGlobals field as well.
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {

				DebugLog.logInfo(TAG, "background: onchange listener"
						+ AppGlobals.advisorPreferences.getBackground()
						+ Integer.parseInt(sharedPreferences.getString(
								"background", "1")));
				// The mode and background values are stored as strings and parsed here, so a
				// non-numeric value would throw from inside the listener.
				if (key.equals("mode")) {

					AppGlobals.advisorPreferences.setMode(Integer.parseInt(sharedPreferences.getString(
							"mode", "0")));
				} else if (key.equals("background")) {

					AppGlobals.advisorPreferences.setBackground(Integer.parseInt(sharedPreferences
							.getString("background", "1")));

					DebugLog.logInfo(TAG,
							"background:" + AppGlobals.advisorPreferences.getBackground()
									+ Integer.parseInt(sharedPreferences
											.getString("background", "1")));
					int ibackground = Integer.parseInt(sharedPreferences
							.getString("background", "1"));
					// Maps 1, 2 and 3 to the three backgrounds and any other number to the first.
					// For example, a stored "5" gives background_main_one.
					if (ibackground == 1) {
						AppGlobals.backgroundResource = R.drawable.background_main_one;
					} else if (ibackground == 2) {
						AppGlobals.backgroundResource = R.drawable.background_main_two;
					} else if (ibackground == 3) {
						AppGlobals.backgroundResource = R.drawable.background_main_three;
					}
					else {
						AppGlobals.backgroundResource = R.drawable.background_main_one;
					}
				} else if (key.equals("auto_keyfob")) {
					AppGlobals.advisorPreferences.setAutoKeyfob(sharedPreferences.getBoolean(
							"auto_keyfob", true));
					
					DebugLog.logInfo(TAG, "auto_keyfob");
					
					// With a PIN already in memory, that PIN is saved and the autoKeyfob global is
					// updated. With an empty PIN, the saved PIN is loaded back into memory and
					// autoKeyfob is left unchanged.
					if (AppGlobals.keyfobPin.length()>0) {
						AppGlobals.advisorPreferences.setPin(AppGlobals.keyfobPin);
						AppGlobals.autoKeyfob = sharedPreferences
								.getBoolean("auto_keyfob", true);
					}
					else
					{
					
					AppGlobals.keyfobPin = AppGlobals.advisorPreferences.getPin();}

				} else if (key.equals("mode_keyfob")) {
					AppGlobals.advisorPreferences.setKeyfob(sharedPreferences.getBoolean("mode_keyfob",
							true));

					AppGlobals.keyfobMode = sharedPreferences
							.getBoolean("mode_keyfob", true);

				} else if (key.equals("mode_remote")) {
					AppGlobals.advisorPreferences.setRemote(sharedPreferences.getBoolean("mode_remote",
							true));

					AppGlobals.remoteMode = sharedPreferences
							.getBoolean("mode_remote", true);

				} else if (key.equals("mode_Cellular")) {
					AppGlobals.advisorPreferences.setCellular(sharedPreferences.getBoolean(
							"mode_Cellular", true));

					AppGlobals.cellularMode = sharedPreferences
							.getBoolean("mode_Cellular", true);
					
					DebugLog.logInfo(TAG, "auto_Cellular:" + AppGlobals.advisorPreferences.isCellular());

				} else if (key.equals("mode_sms")) {
					AppGlobals.advisorPreferences.setSms(sharedPreferences.getBoolean("mode_sms", true));

					AppGlobals.smsMode = sharedPreferences
							.getBoolean("mode_sms", true);
				} else if (key.equals("sensorSettingsGlobal")) {
					AppGlobals.advisorPreferences.setSensorNotification(sharedPreferences.getBoolean(
							"sensorSettingsGlobal", false));
					AppGlobals.sensorSettingsGlobal = sharedPreferences
							.getBoolean("sensorSettingsGlobal", false);
					// The timestamp doubles as the request id, and the polling task needs it to
					// pick out this request's reply from panelResponse.
					String requestId = panelApi.currentTimestamp();

					String status = panelApi.setSensorNotify(requestId,
							AppGlobals.sensorSettingsGlobal, AppGlobals.advisorPreferences.getImei());
					DebugLog.logInfo(TAG,
							"Global Sensor settings request - status: "
									+ status);
					// Polling starts only if the request was written. Otherwise the failure toast
					// is shown at once and the setting stays saved locally.
					if (status.equalsIgnoreCase(AppGlobals.WRITE_SUCCESS)) {
						SensorSettingsTask task = new SensorSettingsTask(
								requestId);
						task.execute(new Void[0]);
					} else {
						showGlobalSettingsToast(false);
					}
				}
			}
		};

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.logInfo("SharedPreferences", "OnDestory");
		AppGlobals.openActivities.remove(this);
		// Unregisters on destroy as well as on pause. Removing a listener that is not registered
		// has no effect.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause queues this screen once so that handleAppBackgrounded can finish it when it runs
		// the menu teardown.
		if (!AppGlobals.openActivities.contains(this))
			AppGlobals.openActivities.add(this);
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		DebugLog.logInfo("SharedPreferences", "Onpause");

	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.logInfo("SharedPreferences", "OnResume");
		// Paired with the unregister calls in onPause and onDestroy, so only a visible screen
		// reacts to preference changes.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	protected void onStart() {
		DebugLog.logInfo("SharedPreferences", "Onstart");
		super.onStart();
		// Exceptions are caught so that a failure in the lock check or the exit path does not
		// crash onStart.
		try {
			handleAppForegrounded();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		DebugLog.logInfo("SharedPreferences", "Onstop");
		super.onStop();
		try {
			// Runs after super.onStop, and its exceptions are caught just as in onStart.
			handleAppBackgrounded();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		DebugLog.logInfo("onWindowFocusChanged", "onpause");
	}

	/**
	 * try to Set sensor global settings
	 */
	private class SensorSettingsTask extends AsyncTask {
		/**
		 * Built in the constructor from the outer activity, and dismissed by whichever of the
		 * timer or the reply handler finishes first.
		 */
		private ProgressDialog progressDialog;
		private PanelXmlClient panelApi = PanelXmlClient.getInstance();
		/**
		 * Each task has its own Timer. It is cancelled when a matching reply arrives or when the
		 * poll limit is reached.
		 */
		private Timer timer = new Timer();
		private String requestId;
		/**
		 * Written only from the timer thread. It counts the ticks that found no matching reply.
		 */
		private int pollCount = 0;
		public SensorSettingsTask(String requestId) {
			this.requestId = requestId;
			progressDialog = new ProgressDialog(activity);
		}
		
		/**
		 * Runs from doInBackground. It only schedules the polling and then returns null at once,
		 * so onPostExecute receives null and onSensorResponse takes its empty branch. The real
		 * reply is handled from the timer task.
		 */
		protected String pollForResponse(Void... params) {
			try {

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						// A reply matches only if it is longer than 2 characters and contains both
						// this request's id and "status=". Replies to other requests are skipped
						// and counted as misses.
						if (AppGlobals.panelResponse.length() > 2
								&& AppGlobals.panelResponse.contains(requestId)
								&& AppGlobals.panelResponse.contains("status=")) {
							timer.cancel();
							if (progressDialog != null
									&& progressDialog.isShowing())
								progressDialog.dismiss();
							onSensorResponse(AppGlobals.panelResponse);
						} else {
							pollCount = pollCount + 1;
							// The task gives up after maxPollCount ticks of 300 ms. For example, a
							// limit of 20 waits about 6 seconds. On timeout the dialog is closed
							// and no toast is shown.
							if (pollCount == AppGlobals.maxPollCount) {
								if (progressDialog != null
										&& progressDialog.isShowing())
									progressDialog.dismiss();
								timer.cancel();
							}
						}
					}
				};
				// The first check runs after 300 ms, then every 300 ms on the Timer's own thread.
				timer.scheduleAtFixedRate(timerTask, 300, 300);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Called both from the timer thread with the matching reply and from onPostExecute with
		 * null. Only a non-empty result is parsed.
		 */
		protected void onSensorResponse(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				timer.cancel();
				if (progressDialog != null
						&& progressDialog.isShowing())
					progressDialog.dismiss();
				
				String status = panelApi.checkGlobalSensorSettings(
						AppGlobals.panelResponse, requestId, AppGlobals.globalSensorKey);

				DebugLog.logInfo(TAG, "sensors global settings response status:" + status);

				// panelResponse is cleared after parsing, so a later poll or request cannot match
				// this same reply again.
				AppGlobals.panelResponse = "";
				
				try {

					// On success the success toast is shown. An empty status sets errorCode 2, and
					// any other status is parsed as the error code. A non-numeric status such as
					// "abc" throws and ends in errorCode 3.
					if (status.compareTo(AppGlobals.RESPONSE_SUCCESS) == 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								showGlobalSettingsToast(true);
							}
						});

					} else {
						if (status.equals(""))
							AppGlobals.errorCode = 2;
						else
							AppGlobals.errorCode = Integer.parseInt(status);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								showGlobalSettingsToast(false);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppGlobals.errorCode = 3;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							showGlobalSettingsToast(false);
						}
					});

				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The raw AsyncTask type hands over an Object array, and it is cast to match
			// pollForResponse's signature.
			return pollForResponse((Void[]) params);
		}

		
		
		@Override
		protected void onPostExecute(Object result) {
			// Here result is the null returned by pollForResponse.
			onSensorResponse((String)result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setIndeterminate(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			// The dialog can be dismissed by the user, but dismissing it does not cancel the
			// timer, which keeps polling.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			// The dialog is shown only if the screen is not finishing, so it never opens over a
			// closing activity.
			if (!activity.isFinishing())
				progressDialog.show();

		}

	
	}
	
}
