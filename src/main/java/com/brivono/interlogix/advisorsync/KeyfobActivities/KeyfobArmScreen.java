/*
 * Presents the keyfob arm menu, sends an arm command to the security panel and waits for the
 * panel's answer. A button handler either opens the keypad screen or calls startArming.
 * startArming posts the request through PanelXmlClient and, on an OK reply, starts ArmingTask plus
 * a 300 ms status timer. ArmingTask's own 300 ms timer watches AppGlobals.responseBuffer for the
 * pending session token, parses the reply and writes a code to AppGlobals.commandStatus, which the
 * status timer reads to choose the next screen. The two pollers share state only through
 * AppGlobals; onPause and finish dismiss dialogs, and onDestroy also cancels the screen's timers
 * and countdown.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class KeyfobArmScreen extends ExitMenuActivity {
	
	/**
	 * Arm code or origin passed in the ComingFrom extra; it decides the arm stay button state and
	 * the text shown by the countdown dialog.
	 */
	private String comingFrom = "";
	private Button armStayButton;
	private String statusMessage = "";
	private PanelXmlClient securityClient = PanelXmlClient.getInstance();
	private String sessionToken = "";
	/**
	 * Static, so one countdown is shared by every instance; onDestroy cancels it and sets it to
	 * null.
	 */
	public static ArmCountdownTimer armCountdown;
	/**
	 * Counts status-timer runs with no result from the panel; reaching AppGlobals.maxPollCount
	 * ends the wait with errorCode 3.
	 */
	private int tickCount = 0;
	private boolean dialogShown = false;
	private Helper pollHelper = new Helper();	
	private Handler messageHandler;    
	public Timer pollTimer;
	private Timer backupTimer;
	private ProgressDialog armingDialog;
	private String panelId = "";
	private long remainingSeconds; 
	private String timeText;
	/**
	 * Static handle to the task scheduled by startArming, so onDestroy can cancel the most recent
	 * one.
	 */
	public static TimerTask statusCheckTask;
	
	public ProgressDialog statusDialog;
	public String statusText = "";
	public boolean armingInProgress = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arm_screen);
		overridePendingTransition(0,0);

		// Action bar background image
		RelativeLayout ll = (RelativeLayout) findViewById(R.id.settings_back);
		ll.setBackgroundResource(AppGlobals.backgroundResource);
	
		//gets the "coming from" from intent extras
		comingFrom  = getIntent().getExtras().getString("ComingFrom");
		
		// exitTime is converted to milliseconds: "2" gives 120000. A non-numeric value
		// throws NumberFormatException.
		AppGlobals.countdownMillis = Long.parseLong(AppGlobals.exitTime)*1000*60; 
		// Ticks once per second over the whole exit time; onTick writes the remaining time into
		// armingDialog.
		armCountdown = new ArmCountdownTimer(AppGlobals.countdownMillis, 1000);
	
		armStayButton  = (Button) findViewById(R.id.btnArmStay);
		
		// Arm stay is offered only when the panel has stay zones, except for panel type 17 with
		// sub type 0, where it is hidden and disabled even with stay zones.
		if (AppGlobals.stayZoneCount > 0 && !(AppGlobals.panelType == 17 && AppGlobals.panelSubType == 0)) {
			armStayButton.setVisibility(View.VISIBLE);
			armStayButton.setEnabled(true);		
		}
		else {
			armStayButton.setVisibility(View.INVISIBLE);
			armStayButton.setEnabled(false);
		}
		
		// Arriving from an arm stay command keeps the button visible but greys it out and stops
		// clicks.
		if (comingFrom.equals(AppGlobals.armStayCode)) {
			armStayButton.setBackgroundResource(R.drawable.armstay_disabled);
			armStayButton.setClickable(false);
		}
		
		//sets the context in AppGlobals to this activity
		AppGlobals.currentActivity = this;
		
		
		// looks up the error message for the latest error code
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// Messages carry no data; each one only refreshes statusMessage from the errorCode
				// already stored in AppGlobals, and -1 leaves it unchanged.
				if (AppGlobals.errorCode != -1)
					statusMessage = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
			}
		};		
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (armingDialog != null && armingDialog.isShowing())
			armingDialog.dismiss();
		if (pollTimer != null)
			pollTimer.cancel();
		if (backupTimer != null)
			backupTimer.cancel();
		// Only the task from the most recent startArming call is reachable here; ArmingTask's
		// poller lives in a local variable and is not cancelled by this method.
		if (statusCheckTask != null)
			statusCheckTask.cancel();
		// countdownActive is cleared only when a countdown object exists.
		if (armCountdown != null) {
			armCountdown.cancel();
			armCountdown = null;
			AppGlobals.countdownActive = false;
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Both dialogs are dismissed whenever the screen pauses, including when a poll result
		// moves the app to the next screen.
		if (armingDialog != null && armingDialog.isShowing())
			armingDialog.dismiss();
		if (statusDialog != null && statusDialog.isShowing())
			statusDialog.dismiss();
	}


	@Override
	public void finish() {
		super.finish();
		// super.finish runs first, then the status dialog shown by ArmingTask is dismissed, since
		// the status timer calls finish when it ends the wait.
		if (statusDialog != null && statusDialog.isShowing()) {
			statusDialog.dismiss();
		}
	}
	
	
	/**
	 * Back is ignored, so the screen is left only through a button or the outcome of an arm
	 * command.
	 */
	@Override
	public void onBackPressed() {
		//Do nothing.
	}


	private void startArming(String arm_code) {
		
		// new session token for this request
		sessionToken = securityClient.currentTimestamp();
		panelId = AppGlobals.selectedPanelId;
		
		// The device id is fetched and cached in AppGlobals only when still empty.
		if(AppGlobals.deviceId.length() <=0)
			AppGlobals.deviceId = AppGlobals.deviceInfo.getDeviceId();
		
		String result = securityClient.requestArmState(arm_code, sessionToken, panelId, AppGlobals.deviceId); 
		// Only an exact match with responseOk starts the wait; any other reply restarts at the
		// keyfob splash screen and ends the process.
		if (result.compareTo(AppGlobals.responseOk) == 0) {
			final String userCode = sessionToken;
			final Timer timer = new Timer();
			pollTimer = timer;
			final String mode = arm_code;
			// ArmingTask's poller reads this global to recognise the reply, so it must be set
			// before the task is executed.
			AppGlobals.pendingSessionToken = sessionToken;

			new ArmingTask(userCode, mode).execute(new String[0]);
			
			// Every 300 ms reads the commandStatus written by ArmingTask.handleResponse: 1 opens
			// KeyfobHome with the arm mode, 10 opens KeyfobProtest, 2 opens KeyfobHome with
			// homeComingFrom, and anything else counts a tick.
			statusCheckTask = new TimerTask() {
				public void run() {
					if (AppGlobals.commandStatus == 1) {
						
						DebugLog.logInfo("KeyfobArmScreen", " Successful"+comingFrom);
						// Cancelling the Timer stops later runs; this run still completes the
						// switch to KeyfobHome.
						timer.cancel();
						runOnUiThread(new Runnable() {
							public void run() {
							}
						});
						finish();
						Intent goHome = new Intent(KeyfobArmScreen.this, KeyfobHome.class);
						goHome.putExtra("ComingFrom", mode);
						startActivity(goHome);
						// commandStatus is reset after the new screen starts, so the next command
						// begins from 0; the other branches reset it before navigating.
						AppGlobals.commandStatus = 0;
					}

					else if (AppGlobals.commandStatus == 10) {
						AppGlobals.commandStatus = 0;
						AppGlobals.commandStatus = 0;
						timer.cancel();
						finish();
						Intent goSettings = new Intent(KeyfobArmScreen.this, KeyfobProtest.class);
						goSettings.putExtra("ComingFrom", mode);
						// protestStatus holds the protest code stored by handleResponse, handed on
						// to the protest screen.
						goSettings.putExtra("protestStatus", AppGlobals.protestStatus);
						startActivity(goSettings);
					}
					else {
						if (AppGlobals.commandStatus == 2) {
							AppGlobals.commandStatus = 0;
							timer.cancel();
							finish();
							Intent goHome = new Intent(KeyfobArmScreen.this, KeyfobHome.class);
							goHome.putExtra("ComingFrom", AppGlobals.homeComingFrom);
							startActivity(goHome);
						}
						else {
							tickCount ++;
							// With maxPollCount 100 the screen gives up after about 30 seconds
							// (100 runs at 300 ms) and returns home with errorCode 3.
							if (tickCount == AppGlobals.maxPollCount) {
								tickCount = 0;
								timer.cancel();
								AppGlobals.errorCode = 3;
								finish();
								Intent goHome = new Intent(KeyfobArmScreen.this, KeyfobHome.class);
								goHome.putExtra("ComingFrom", AppGlobals.homeComingFrom);
								startActivity(goHome);
							}

						}
					}
				}
			};
			timer.scheduleAtFixedRate(statusCheckTask, 300, 300);
		}
		else {
			// On a rejected request the helper is reset, the splash screen is opened with EXIT set
			// on a cleared stack, and System.exit stops the process.
			pollHelper.reset();
			Intent keyfobScreen = new Intent(this, SplashScreen_Keyfob.class);
			keyfobScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			keyfobScreen.putExtra("EXIT", true);
			startActivity(keyfobScreen);
			System.exit(0);
		}
	}



	/** **********************       CLASSES        ******************** */

	/* CountdownTimer class used to keep the message of the arm/disarm
	 *    progress dialog up to date while counting down.
	 */
	public class ArmCountdownTimer extends CountDownTimer {
		/**
		 * Latest value from formatRemaining, used in the arming message.
		 */
		private String countdownText;

		public ArmCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The remaining time is stored globally on every tick, once a second while the
			// countdown runs.
			AppGlobals.remainingMillis = millisUntilFinished;
			this.countdownText = formatRemaining(millisUntilFinished);

			//display remaining
			
			if (armingDialog != null) {
				// Disarm and alarm-restore origins show fixed text; any other origin shows the
				// seconds field with the arming text, so 9000 ms shows 10.
				if (comingFrom.equals("DISARM")
						|| comingFrom.equals("MIXED_DISARM")) {
					armingDialog.setMessage(AppGlobals.appContext
							.getString(R.string.dialog_disarming));
				} else {
					if (comingFrom.equals(AppGlobals.firePanicCode)
							|| comingFrom.equals(AppGlobals.medicalPanicCode)
							|| comingFrom.equals(AppGlobals.silentPanicCode)
							|| comingFrom.equals(AppGlobals.policePanicCode)
							|| comingFrom.equals(AppGlobals.auxPanicCode)
							|| comingFrom.equals(AppGlobals.burglaryAlarmCode)
							|| comingFrom.equals(AppGlobals.duressCode)
							|| comingFrom.equals(AppGlobals.fireAlarmCode)
							|| comingFrom.equals(AppGlobals.freezeAlarmCode)
							|| comingFrom.equals(AppGlobals.floodAlarmCode)
							|| comingFrom.equals(AppGlobals.gasAlarmCode)
							|| comingFrom.equals(AppGlobals.carbonMonoxideAlarmCode)
							|| comingFrom.equals(AppGlobals.tamperAlarmCode)
							|| comingFrom.equals(AppGlobals.panicCode)
							|| comingFrom.equals("PANIC_Single")) {
						armingDialog.setMessage(AppGlobals.appContext
								.getString(R.string.dialog_restore_alarm));
					} else {
						armingDialog
								.setCanceledOnTouchOutside(false);
						armingDialog.setMessage("\t"
								+ Html.fromHtml("<b>" + countdownText + "</b>")
								+ "\n"
								+ AppGlobals.appContext
										.getString(R.string.dialog_arming));
						// Marks that the countdown text has been shown at least once.
						dialogShown = true; 
					}
				}
			}
			if (remainingSeconds == 0) {
				
			}
		}
	}

	
	
	/**
	 * Raw AsyncTask whose doInBackground only schedules a Timer and returns null at once, so the
	 * wait happens in statusTimer's task and onPostExecute's handleResponse(null) does nothing.
	 */
	private class ArmingTask extends AsyncTask
	{
		private String serverResponse;
		/**
		 * userCode is the session token from startArming; armCode is the command and picks the
		 * dialog text.
		 */
		private String armCode = "", userCode;
		/**
		 * this is the timer that polls for the panel's response to the command
		 */
		Timer statusTimer = new Timer();
		int retryCount = 0;
		/**
		 * Counts poll runs with no matching reply, up to AppGlobals.maxPollCount.
		 */
		private int pollCount = 0;
		

		public ArmingTask (String userCode, String armCode) {
			this.userCode = userCode;
			this.armCode = armCode;
			// Both dialogs are built on the thread that creates the task, before onPreExecute
			// configures them.
			armingDialog = new ProgressDialog(KeyfobArmScreen.this);
			statusDialog = new ProgressDialog(KeyfobArmScreen.this);
		}
		
		
		public String pollStatus(String... params) {
			String result = null;

			try
			{				
				// Local task, separate from the activity's static statusCheckTask, so only
				// statusTimer.cancel stops it.
				TimerTask statusCheckTask = new TimerTask() {
					public void run() {

						// A reply counts only when the buffer holds more than two characters and
						// contains the pending session token, which skips replies to other
						// requests.
						if (AppGlobals.responseBuffer.length() > 2 && AppGlobals.responseBuffer.contains(AppGlobals.pendingSessionToken)) {
							statusTimer.cancel();
							if (armingDialog != null && armingDialog.isShowing()) {

								armingDialog.dismiss();
							}
							handleResponse(AppGlobals.responseBuffer);

						}
						else {
							pollCount ++;
							// On timeout this poller just stops; the activity's status timer
							// applies its own maxPollCount limit and sets errorCode 3.
							if (pollCount == AppGlobals.maxPollCount) {
								if (armingDialog != null && armingDialog.isShowing()) {

									armingDialog.dismiss();
								}
								statusTimer.cancel();
							}
						}
					}
				};
				statusTimer.scheduleAtFixedRate(statusCheckTask, 300, 300);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Always null; the real result arrives through handleResponse called from the timer.
			return result;
		}


		public void handleResponse(String result) {
			
			if (result != null) {
				statusTimer.cancel();


				// The buffer is parsed with the session token and response key, then cleared so
				// the same reply is not matched twice.
				serverResponse = securityClient.parseResponseStatus(AppGlobals.responseBuffer, userCode, AppGlobals.responseKey);
				AppGlobals.responseBuffer = "";


				try {

					// Each branch writes commandStatus for the activity's status timer: 1 for
					// success, 10 for a protest code, 2 for any other code.
					if ((serverResponse.compareTo(AppGlobals.statusSuccess) == 0)) {
						AppGlobals.commandStatus = 1;
						// errorCode takes the numeric status; a non-numeric value throws into the
						// catch, which sets errorCode 3 while commandStatus keeps the value
						// already written.
						AppGlobals.errorCode = Integer.parseInt(serverResponse);
					}
					else if((serverResponse.compareTo(AppGlobals.protestCode)==0)||(serverResponse.compareTo(AppGlobals.protestWarningCode)==0)||(serverResponse.compareTo(AppGlobals.protestFaultCode)==0))
					{
						// Events are parsed before commandStatus becomes 10, so protest data is in
						// place when the status timer opens KeyfobProtest.
						securityClient.parseEvents(result, userCode, AppGlobals.responseKey);
						AppGlobals.protestStatus = serverResponse;
						AppGlobals.commandStatus = 10;
						AppGlobals.errorCode = Integer.parseInt(serverResponse);
					}
					else {
						AppGlobals.commandStatus = 2;
						// An empty status is reported as errorCode 2; the empty message then makes
						// messageHandler look up the text for it.
						if (serverResponse.equals("")) {
							AppGlobals.errorCode = 2;
							messageHandler.sendEmptyMessage(0);
						} else {
							AppGlobals.errorCode = Integer.parseInt(serverResponse);
							messageHandler.sendEmptyMessage(0);
						}

					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// A null status, a parse failure or an exception from parseEvents ends here as
					// errorCode 3.
					AppGlobals.errorCode = 3;
					messageHandler.sendEmptyMessage(0);
				}
		}
		}
		

		@Override
		public Object doInBackground(Object... params)
		{
			return pollStatus((String[])params);
		}

		
		@Override
		public void onPostExecute(Object result)
		{
			handleResponse((String)result);
		}

		
		@Override
		public void onPreExecute()
		{
			// Dialog text is disarming for DISARM and MIXED_DISARM, alarm restore for the panic
			// and alarm codes, and arming otherwise.
			if (armCode.equals("DISARM") || armCode.equals("MIXED_DISARM")) {
				armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
				statusDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
			}
			else {
				if (armCode.equals(AppGlobals.firePanicCode) || armCode.equals(AppGlobals.policePanicCode) || armCode.equals(AppGlobals.medicalPanicCode) ||
						armCode.equals(AppGlobals.panicCode) || armCode.equals("PANIC_Single") || armCode.equals(AppGlobals.auxPanicCode) || armCode.equals(AppGlobals.silentPanicCode) || 
						armCode.equals(AppGlobals.duressCode) || armCode.equals(AppGlobals.fireAlarmCode) || armCode.equals(AppGlobals.tamperAlarmCode) || armCode.equals(AppGlobals.freezeAlarmCode) || 
						armCode.equals(AppGlobals.floodAlarmCode) || armCode.equals(AppGlobals.gasAlarmCode) || armCode.equals(AppGlobals.carbonMonoxideAlarmCode) || armCode.equals(AppGlobals.burglaryAlarmCode)){
					armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
					statusDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
				}
				else {
					armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
					statusDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
				}
			}
			
			armingDialog.setIndeterminate(true);
			armingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			armingDialog.setCancelable(false);
			armingDialog.setCanceledOnTouchOutside(false);
						
			statusDialog.setIndeterminate(true);
			statusDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			statusDialog.setCancelable(false);
			statusDialog.setCanceledOnTouchOutside(false);
			
			// Only statusDialog is shown here; if showing it fails, the trace is printed and the
			// command carries on.
			try {
				statusDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	/** **********************       BUTTON CLICK         ******************** */
	
	
	public void btnArmAway_Click(View view) {
		// With autoKeyfob the command is sent at once; otherwise the keypad screen collects the
		// code, receiving the arm mode as ComingFrom.
		if (AppGlobals.autoKeyfob)
			startArming(AppGlobals.armAwayCode);		
		else {
			Intent armAwayScreen = new Intent(KeyfobArmScreen.this, SecurityKeypad_Keyfob.class);
			armAwayScreen.putExtra("ComingFrom", AppGlobals.armAwayCode);
			startActivity(armAwayScreen);
		}
	}
	
	
	public void btnArmStay_Click(View view) {
		DebugLog.logInfo("Keyfobhome", "Globals.autoKeyfob"+AppGlobals.autoKeyfob);
		// Same choice as arm away, with the arm stay code.
		if (AppGlobals.autoKeyfob) {
			startArming(AppGlobals.armStayCode);
		}
		else {
			Intent armStayScreen = new Intent(KeyfobArmScreen.this, SecurityKeypad_Keyfob.class);
			armStayScreen.putExtra("ComingFrom", AppGlobals.armStayCode);
			startActivity(armStayScreen);
		}
	}
	
	
	public void btnArmNight_Click(View view) {

		// Same choice as arm away, with the arm night code.
		if (AppGlobals.autoKeyfob)
			startArming(AppGlobals.armNightCode);		
		else {
			Intent armNightScreen = new Intent(KeyfobArmScreen.this, SecurityKeypad_Keyfob.class);
			armNightScreen.putExtra("ComingFrom", AppGlobals.armNightCode);
			startActivity(armNightScreen);
		}

	}
	
	
	public void btnClose_Click(View view) {
				
		// finish runs before the next screen starts, which also dismisses the status dialog.
		finish();
		// homeScreenType 1 returns to KeyfobHome. Any other type returns to KeyfobHomeMixed.
		if (AppGlobals.homeScreenType == 1) {
			Intent keyfobHome = new Intent(KeyfobArmScreen.this, KeyfobHome.class);
			keyfobHome.putExtra("ComingFrom", AppGlobals.homeComingFrom);
			startActivity(keyfobHome);
			}
		else {
			Intent keyfobHomeMixed = new Intent(KeyfobArmScreen.this, KeyfobHomeMixed.class);
			keyfobHomeMixed.putExtra("ComingFrom", AppGlobals.homeComingFrom);
			startActivity(keyfobHomeMixed);
		}
	}
	
	
	/**
	 * Returns only the seconds field, and sets remainingSeconds as a side effect. Seconds are
	 * taken modulo 60 and shown with a +1 offset. 45000 ms gives
	 * "46", and 5000 ms gives "6". A non-numeric exitTime
	 * throws NumberFormatException.
	 */
	public String formatRemaining(long millisecond) {
		this.timeText = "";
		StringBuilder builder = new StringBuilder();
		long secs = 0, mins = 0, hours = 0;

		// Integer division drops milliseconds: 125000 ms gives 125 s and 2 minutes, then 5 s after
		// the modulo, returned as "6".
		this.remainingSeconds = millisecond / 1000;
		mins = this.remainingSeconds/ 60;
		hours = mins / 60;

		// find the remaining number of seconds
		secs = Long.parseLong(AppGlobals.exitTime);
		this.remainingSeconds = this.remainingSeconds % 60;
		mins = mins % 60;
		hours = hours % 60; 

		String ss = String.valueOf(remainingSeconds+1);
		String mm = String.valueOf(mins);
		String hh = String.valueOf(hours);

		if (mins < 10) 
			mm = "0"+mm;
		if (hours < 10)
			hh = "0"+hh;

		builder.append(hh + " : ").append(mm + " : ").append(ss + "");
		this.timeText = ss+"";

		return this.timeText;

	}
	
	
}
