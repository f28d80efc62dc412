/*
 * Shows a PIN keypad and acts on the entry according to the "ComingFrom" extra read in onCreate. A
 * "Remote" entry sends a login request to the panel. Arm, disarm and alarm entries first compare
 * the PIN with AppGlobals.accessCode and then send an arm-state request, and other entries only
 * open another screen. Once a request is accepted, a LoginTask or ArmTask polls
 * AppGlobals.lastResponse every 300 ms for the reply with the request's timestamp, parses it and
 * writes AppGlobals.loginState or armState. A second Timer, started by Continue, watches those
 * globals and picks the next screen.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class SecurityKeypad_RemoteApp extends ExitMenuActivity
{
	/**
	 * Shown while a request is pending. Each LoginTask or ArmTask constructor replaces it with a
	 * new dialog, and onTick, the watchers and onDestroy all reach it through this field.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Created in onCreate on the main thread, so messages sent from Timer threads are handled
	 * there.
	 */
	private Handler messageHandler;
	/**
	 * Static, so it is shared by every instance of this activity, and finish() cancels whichever
	 * watcher was stored here last. The pollTimer fields inside LoginTask and ArmTask shadow this
	 * one.
	 */
	public static TimerTask pollTask;
	public static Timer pollTimer;
	/**
	 * Continue reads this field's text rather than pinDigits, so characters entered into it
	 * directly count as well as keypad digits.
	 */
	private EditText passwordField;
	/**
	 * Taken when Continue is pressed. The login path stores it as the access code once the panel
	 * accepts it.
	 */
	private String enteredPassword = "";
	private PanelXmlClient serverApi = PanelXmlClient.getInstance();
	/**
	 * Counts watcher polls that found no result. All watchers share it, and it goes back to 0 only
	 * when it reaches its limit.
	 */
	private int waitCount = 0;
	private Button continueButton;
	private Button cancelButton;
	/**
	 * Static. It is created in onCreate, then cancelled and cleared in onDestroy.
	 */
	public static PinCountdown countdown;
	public int spareCounter = 0;
	/**
	 * formatRemaining sets this to the seconds part of the remaining time (0 to 59), not to
	 * milliseconds, and onTick reads it after each call.
	 */
	private long remainingMillis;
	private String timeText;
	private boolean armingShown = false;
	/**
	 * Comma separated partition list sent with an arm-state request.
	 */
	String storedCode;
	/**
	 * Timestamp from currentTimestamp sent with each request. The pollers match replies by
	 * searching the response text for it.
	 */
	String requestToken = "";
	/**
	 * Mode of the running arm request, set by the ArmTask constructor. onTick and onPreExecute
	 * choose the dialog text from it.
	 */
	public String armMode = "";
	/**
	 * Counts blocks of 60 unanswered login polls. The third block triggers a service reset
	 * request.
	 */
	protected int timeoutCount;
	private Helper session = new Helper();

	/**
	 * Selects the behaviour of Continue, Cancel and the dialog text. onCreate assumes the
	 * launching Intent carries this extra.
	 */
	private String comingFrom = "";
	private String pendingStatus = "";
	private String alarmStatusText = "";
	private TextView titleView;


	/**
	 * Read back from saved state, where onSaveInstanceState always writes 1.
	 */
	protected int savedParam;

	/**
	 * Turns the countdown's remaining milliseconds into the label shown in the dialog, and stores
	 * the seconds part in remainingMillis along the way.
	 */
	public String formatRemaining(long millis)
	{
		timeText = "";
		// Worked example: 125000 ms gives 125 whole seconds, then 2 for the minute count and 0 for
		// the hour count. After the modulo steps the seconds part is 5 and the label is "6".
		remainingMillis = millis / 1000;
		long secondsUntilNextMinute = remainingMillis / 60;
		long minutesUntilNextHour = secondsUntilNextMinute / 60;

		remainingMillis %= 60;
		secondsUntilNextMinute %= 60;
		minutesUntilNextHour %= 60;

		// The shown value is one higher than the remainder: with 45 s left the text is "46".
		String seconds = String
				.valueOf(remainingMillis + 1);
		String minutes = String.valueOf(secondsUntilNextMinute);
		String hours = String.valueOf(minutesUntilNextHour);

		if (secondsUntilNextMinute < 10)
		{
			minutes = "0" + secondsUntilNextMinute;
		}
		if (minutesUntilNextHour < 10)
		{
			hours = "0" + minutesUntilNextHour;
		}
		timeText = hours + " : " + minutes + " : " + seconds;
		// only the seconds are shown
		timeText = seconds;
		return timeText;
	}

	/**
	 * Countdown whose ticks publish the remaining time to AppGlobals.countdownMillis and refresh
	 * the progress dialog message. onCreate builds it with one tick per 1000 ms.
	 */
	public class PinCountdown extends CountDownTimer
	{
		private String timeLabel;

		public PinCountdown(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Published on every tick so other code can read the time left.
			AppGlobals.countdownMillis = millisUntilFinished;
			timeLabel = formatRemaining(millisUntilFinished);

			if (progressDialog != null)
			{
				// Disarm modes show a fixed disarming text and alarm origins a fixed restore-alarm
				// text. Every other mode shows the countdown above the arming text.
				if (armMode.equals("DISARM")
						|| armMode.equals("MIXED_DISARM"))
				{
					progressDialog.setMessage(AppGlobals.appContext
							.getString(R.string.dialog_disarming));
				} else if (comingFrom
						.equals(AppGlobals.alarmOriginPanic)
						|| comingFrom
								.equals(AppGlobals.alarmOriginMedical)
						|| comingFrom
								.equals(AppGlobals.alarmOriginCodeTamper)
						|| comingFrom
								.equals(AppGlobals.alarmOriginAuxiliary)
						|| comingFrom
								.equals(AppGlobals.alarmOriginTamper)
						|| comingFrom
								.equals(AppGlobals.alarmOriginWater)
						|| comingFrom
								.equals(AppGlobals.alarmOriginDuress)
						|| comingFrom
								.equals(AppGlobals.alarmOriginGas)
						|| comingFrom
								.equals(AppGlobals.alarmOriginExit)
						|| comingFrom
								.equals(AppGlobals.alarmOriginIntrusion)
						|| comingFrom
								.equals(AppGlobals.alarmOriginSupervision)
						|| comingFrom
								.equals(AppGlobals.alarmOriginTechnical)
						|| comingFrom
								.equals(AppGlobals.alarmOriginEntry)
						|| comingFrom
								.equals(AppGlobals.alarmOriginFire)
						|| comingFrom
								.equals("PANIC_Single"))
				{
					progressDialog.setMessage(AppGlobals.appContext
							.getString(R.string.dialog_restore_alarm));

				} else {
					if (!timeLabel.equalsIgnoreCase("0")) {
						progressDialog.setMessage("\t"
								+ Html.fromHtml("<b>" + timeLabel + "</b>")
								+ "\n"
								+ AppGlobals.appContext
										.getString(R.string.dialog_arming));
						armingShown = true;
					}
				}
			}

			if (remainingMillis == 0) {
			}
		}

	}

	/**
	 * Appends one keypad digit to pinDigits and shows the whole string. No length limit is
	 * applied.
	 */
	public void appendDigit(int thisDigit)
	{
		pinDigits = pinDigits + thisDigit;
		passwordField.setText(pinDigits);
	}

	/**
	 * Digits pressed so far. Cleared on Clear, on a rejected PIN and when the system reports it is
	 * locked.
	 */
	private String pinDigits = "";

	/**
	 * Sends nothing itself. It shows the dialog, polls for the login reply, and applies the reply
	 * to AppGlobals.loginState, the stored PIN and the choice of next screen.
	 */
	private class LoginTask extends AsyncTask
	{
		/**
		 * Polls seen without a matching reply. Reaching AppGlobals.maxPollCount stops this task's
		 * Timer.
		 */
		private int pollCount = 0;
		private String loginResult = "";
		private PanelXmlClient accessComms = PanelXmlClient
				.getInstance();

		/**
		 * Shadows the activity's static pollTimer, so cancel calls inside the task stop only the
		 * task's own Timer.
		 */
		Timer pollTimer = new Timer();
		private String requestStamp;

		/**
		 * Takes the timestamp of the login request so its reply can be told apart from replies to
		 * other requests.
		 */
		public LoginTask(String timestamp) {
			requestStamp = timestamp;
			progressDialog = new ProgressDialog(
					SecurityKeypad_RemoteApp.this);
		}

		// waits for the panel's answer to the login request
		protected String pollLogin(final String... strings)
		{
			try
			{
				// The work runs on this Timer's thread, not in doInBackground, so pollLogin
				// returns null at once.
				TimerTask loginPoll = new TimerTask() {
					@Override
					public void run() {
						DebugLog.logInfo("SecurityKeypad_RemoteApp",
								"inside loginTask doInBackground..."
										+ AppGlobals.lastResponse
										+ "timeStamp_Request_Login "
										+ requestStamp);
						// A response matches only if it carries "status=" and this request's
						// timestamp. Responses to other requests count toward the limit.
						if (AppGlobals.lastResponse.length() > 2 &&  AppGlobals.lastResponse.contains("status=")
								&& AppGlobals.lastResponse
									.contains(requestStamp))
						{
								pollTimer.cancel();
								// Cancels the TimerTask as well as its Timer, then handles the
								// reply on this Timer thread.
								cancel();
								handleLoginResponse(AppGlobals.lastResponse);
						} else {
							// Every poll without a match counts. After maxPollCount of them the
							// timer stops without a result, so the activity watcher's own timeout
							// has to end the wait.
							pollCount++;
							if (pollCount == AppGlobals.maxPollCount) {
								pollTimer.cancel();
							}
						}
					}
				};

				// First poll after 300 ms, then one every 300 ms until a match or the poll limit.
				pollTimer.scheduleAtFixedRate(
						loginPoll, 300L, 300L);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}


		/**
		 * For a matched reply this runs on the task's Timer thread. From onPostExecute it runs on
		 * the main thread with the always-null result, and the null check skips everything. UI
		 * changes therefore go through runOnUiThread.
		 */
		protected void handleLoginResponse(String responseValue)
		{
			if (responseValue != null) {
				pollTimer.cancel();
				DebugLog.logInfo(
						"SecurityKeypad_RemoteApp", "USERONLY_LEV_1 :"
								+ responseValue + " timeStamp_Request_Login "
								+ requestStamp);

				// Parses the reply, using the request timestamp and AppGlobals.responseKey, into a
				// status string.
				loginResult = serverApi.parseLoginResponse(
						responseValue, requestStamp,
						AppGlobals.responseKey);
				// Clearing the shared response stops later polls from matching the same reply
				// again.
				AppGlobals.lastResponse = "";
				try
				{
					if (loginResult
							.compareTo(AppGlobals.statusSuccess) == 0)
					{
						// The confirmed PIN is stored on the user data and kept as the access
						// code. Later arm, disarm and alarm paths compare entered PINs against it
						// locally.
						AppGlobals.prefs.setPin(enteredPassword);
						AppGlobals.accessCode = enteredPassword;
						AppGlobals.loginState = 1;
						AppGlobals.loginCode = enteredPassword;
						// With no current arm mode the next screen is Remote_Home_Dummy. Otherwise
						// one partition leads to RemoteHome and several to RemoteHomeMixed, and
						// each is given the current mode.
						if (AppGlobals.currentArmMode
								.equals("")) {
							Intent SecurityKeypadActivity = new Intent(
									SecurityKeypad_RemoteApp.this,
									Remote_Home_Dummy.class);
							startActivity(SecurityKeypadActivity);

						} else {
							DebugLog.logInfo("keypad2",
									"Globals.currentContext.toString()"
											+ AppGlobals.currentContext.toString());
							
							Intent nextScreen = null;
							if(AppGlobals.partitionCount == 1)
							{
								nextScreen = new Intent(
										SecurityKeypad_RemoteApp.this,
										RemoteHome.class);
								nextScreen.putExtra("ComingFrom",
										AppGlobals.currentArmMode);
							}
							else
							{
								nextScreen = new Intent(
										SecurityKeypad_RemoteApp.this,
										RemoteHomeMixed.class);
								nextScreen.putExtra("ComingFrom",
										AppGlobals.currentArmMode);
							}
							startActivity(nextScreen);

						}
					} else if (loginResult
							.equalsIgnoreCase(AppGlobals.statusLocked)) {
						// A locked system leaves loginState unchanged, so the activity watcher
						// keeps counting. Only the dialog text and the PIN are reset.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								progressDialog
										.setMessage(AppGlobals.appContext
												.getString(R.string.Accesstosystemlocked));
								pinDigits = "";
								passwordField.setText("");

							}
						});

					} else {
						// State 2 tells the activity watcher to enable Continue and dismiss the
						// dialog. An empty status stops here without an error code.
						AppGlobals.loginState = 2;
						if (!loginResult.equals("")) {
							// A non-numeric status makes parseInt throw, and the catch then
							// reports error code 3.
							AppGlobals.errorCode = Integer
									.parseInt(loginResult);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(SecurityKeypad_RemoteApp.this,
											"Invalid Pin.", Toast.LENGTH_LONG)
											.show();
									pinDigits = "";
									passwordField.setText("");
								}
							});
						    // Sent from the Timer thread. messageHandler looks up the error text
						    // on the main thread.
						    messageHandler.sendEmptyMessage(0);
						}
					}
				}
				 catch (Exception ex)
				{
					ex.printStackTrace();
					AppGlobals.errorCode = 3;
					messageHandler
							.sendEmptyMessage(0);
				}
			}
		}


		/**
		 * Returns null at once because pollLogin only schedules the Timer.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			return pollLogin((String[]) params);
		}


		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			handleLoginResponse((String) result);
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the thread that called execute, before the Timer is scheduled,
			// so the dialog appears first.
			progressDialog
					.setMessage(AppGlobals.appContext
							.getString(R.string.dialog_sending__login_req));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setIndeterminateDrawable(getResources().getDrawable(
							R.drawable.rotate));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		
	}

	/**
	 * Waits for the reply to an arm-state request and turns it into AppGlobals.armState: 1 for
	 * success, 10 for a protest code, 2 for any other status. The activity watcher acts on that
	 * value.
	 */
	private class ArmTask extends AsyncTask
	{
		private String lastPin = "";
		Timer pollTimer = new Timer();
		private int pollCount = 0;
		private String requestStamp;
		private String armResult;

		/**
		 * Also sets the activity's armMode, which the dialog text in onPreExecute and onTick
		 * depends on.
		 */
		public ArmTask(String timestamp, String mode) {
			requestStamp = timestamp;
			armMode = mode;
			progressDialog = new ProgressDialog(
					SecurityKeypad_RemoteApp.this);
		}

		// waits for the panel's answer to the arm request
		public String schedulePoll(final String... strings)
		{
			try {
				TimerTask pollingTask = new TimerTask() {
					@Override
					public void run() {
						// Only polls where lastResponse is two characters or shorter count toward
						// maxPollCount. A longer reply to another request leaves the count
						// unchanged, and polling goes on.
						if (AppGlobals.lastResponse.length() > 2) {
							if (AppGlobals.lastResponse
									.contains(requestStamp)) {
								pollTimer.cancel();
								handleArmResult(AppGlobals.lastResponse);
							}
						} else {
							pollCount++;
							if (pollCount == AppGlobals.maxPollCount) {
								pollTimer.cancel();
							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(pollingTask, 300L,
						300L);

			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return null;
		}

		public void handleArmResult(String responseValue)
		{
			if (responseValue != null) {
				pollTimer.cancel();
				// The raw reply is kept because, on a protest code, parseEvents reads the event
				// list from it.
				lastPin = responseValue;
				armResult = serverApi.parseResponseStatus(
						responseValue, requestStamp,
						AppGlobals.responseKey);
				DebugLog.logInfo(
						"SecurityKeypad_RemoteApp",
						"arming status:" + armResult
								+ responseValue
								+ requestStamp);
				// Cleared so the next poll does not handle the same reply twice.
				AppGlobals.lastResponse = "";
				try
				{
					if (armResult.compareTo(AppGlobals.statusSuccess) == 0)
					{
						// armState is written before parseInt runs. If the status is not numeric,
						// the catch sets error code 3 but state 1 stays.
						AppGlobals.armState = 1;
						AppGlobals.errorCode = Integer
								.parseInt(armResult);
						// Saves the previous mode and records the new one, so the screens opened
						// next receive the mode just set.
						AppGlobals.previousArmMode = AppGlobals.currentArmMode;
						AppGlobals.currentArmMode = armMode;
					} else if ((armResult
							.compareTo(AppGlobals.protestCode1) == 0)
							|| (armResult
									.compareTo(AppGlobals.protestCode2) == 0)
							|| (armResult
									.compareTo(AppGlobals.protestCode3) == 0)) {
						// On one of the three protest codes, the events are parsed from the reply
						// and the status is kept in protestStatus for RemoteProtest.
						serverApi
								.parseEvents(
										lastPin,
										requestStamp,
										AppGlobals.responseKey);

						AppGlobals.protestStatus = armResult;
						AppGlobals.armState = 10;
						AppGlobals.errorCode = Integer
								.parseInt(armResult);

					} else if (armResult
							.compareTo(AppGlobals.protestCode2) == 0)
					{
						serverApi
								.parseEvents(
										lastPin,
										requestStamp,
										AppGlobals.responseKey);

						AppGlobals.protestStatus = armResult;
						AppGlobals.armState = 11;
						AppGlobals.errorCode = Integer
								.parseInt(armResult);

					} else {
						AppGlobals.armState = 2;
						// An empty status gives error code 2. Otherwise the numeric status becomes
						// the error code, and both cases notify messageHandler.
						if (armResult.equals("")) {
							AppGlobals.errorCode = 2;
							messageHandler
									.sendEmptyMessage(0);
						} else {
							AppGlobals.errorCode = Integer
									.parseInt(armResult);
							messageHandler
									.sendEmptyMessage(0);
						}
					}
					// Checked after the branches above, so a status of "1" sets the error code and
					// notifies messageHandler whichever branch ran.
					if (armResult.equals("1"))
					{
						AppGlobals.errorCode = Integer
								.parseInt(armResult);
						messageHandler
								.sendEmptyMessage(0);
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
					AppGlobals.errorCode = 3;
					messageHandler.sendEmptyMessage(0);
				}
			}
		}


		@Override
		public Object doInBackground(Object[] params)
		{
			return schedulePoll((String[]) params);
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(Object result) {
			handleArmResult((String) result);
		}


		@Override
		public void onPreExecute() {
			// Reset here because onPreExecute runs inside execute on the main thread, before the
			// caller schedules its watcher. A state left from an earlier request is therefore not
			// acted on.
			AppGlobals.armState = 0;
			if (armMode.equals("DISARM")
					|| armMode.equals("MIXED_DISARM"))
			{
				progressDialog.setMessage(AppGlobals.appContext
						.getString(R.string.dialog_disarming));

			} else if (comingFrom
					.equals(AppGlobals.alarmOriginPanic)
					|| comingFrom
							.equals(AppGlobals.alarmOriginMedical)
					|| comingFrom
							.equals(AppGlobals.alarmOriginCodeTamper)
					|| comingFrom
							.equals(AppGlobals.alarmOriginAuxiliary)
					|| comingFrom
							.equals(AppGlobals.alarmOriginTamper)
					|| comingFrom
							.equals(AppGlobals.alarmOriginWater)
					|| comingFrom
							.equals(AppGlobals.alarmOriginDuress)
					|| comingFrom
							.equals(AppGlobals.alarmOriginGas)
					|| comingFrom
							.equals(AppGlobals.alarmOriginExit)
					|| comingFrom
							.equals(AppGlobals.alarmOriginIntrusion)
					|| comingFrom
							.equals(AppGlobals.alarmOriginSupervision)
					|| comingFrom
							.equals(AppGlobals.alarmOriginTechnical)
					|| comingFrom
							.equals(AppGlobals.alarmOriginEntry)
					|| comingFrom
							.equals(AppGlobals.alarmOriginFire)
					|| comingFrom
							.equals("PANIC_Single"))
			{
				progressDialog.setMessage(AppGlobals.appContext
						.getString(R.string.dialog_restore_alarm));

			} else {
				progressDialog.setMessage(AppGlobals.appContext
						.getString(R.string.dialog_arming));

			}
			progressDialog.setIndeterminate(true);
			progressDialog
					.setIndeterminateDrawable(getResources().getDrawable(
							R.drawable.rotate));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

		}

	}

	/**
	 * Leaves the keypad without sending anything. "Remote" resets the session, opens
	 * SplashScreen_Keyfob with CLEAR_TOP and the EXIT extra, then ends the process. Alarm origins
	 * return to RemoteAlarm, and all others return to RemoteHome or RemoteHomeMixed by partition
	 * count.
	 */
	public void btnCancel_Click(View view)
	{
		if (comingFrom.equals("Remote"))
		{
			session.reset();
			Intent dashboardIntent = new Intent(SecurityKeypad_RemoteApp.this, SplashScreen_Keyfob.class);
			dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			dashboardIntent.putExtra("EXIT", true);
			startActivity(dashboardIntent);
			// System.exit does not return, so the process ends right after the splash screen is
			// requested.
			System.exit(0);

		}
		else if (comingFrom.equals(AppGlobals.alarmOriginPanic)
				|| comingFrom.equals(AppGlobals.alarmOriginMedical)
				|| comingFrom.equals(AppGlobals.alarmOriginCodeTamper)
				|| comingFrom.equals(AppGlobals.alarmOriginWater)
				|| comingFrom.equals(AppGlobals.alarmOriginAuxiliary)
				|| comingFrom.equals(AppGlobals.alarmOriginTamper)
				|| comingFrom.equals(AppGlobals.alarmOriginDuress)
				|| comingFrom.equals(AppGlobals.alarmOriginGas)
				|| comingFrom.equals(AppGlobals.alarmOriginExit) 
				|| comingFrom.equals(AppGlobals.alarmOriginIntrusion) 
				|| comingFrom.equals(AppGlobals.alarmOriginSupervision) 
				|| comingFrom.equals(AppGlobals.alarmOriginTechnical) 
				|| comingFrom.equals(AppGlobals.alarmOriginEntry)
				|| comingFrom.equals(AppGlobals.alarmOriginFire) 
				|| comingFrom.equals("PANIC_Single")) {
			finish();
			Intent keypadActivity = new Intent(
					SecurityKeypad_RemoteApp.this,
					RemoteAlarm.class);
			keypadActivity.putExtra("ComingFrom",
					comingFrom);
			startActivity(keypadActivity);

		} else {
			finish();
			
			Intent nextScreen = null;
			if(AppGlobals.partitionCount == 1)
			{
				nextScreen = new Intent(
						SecurityKeypad_RemoteApp.this,
						RemoteHome.class);
				nextScreen.putExtra("ComingFrom",
						AppGlobals.currentArmMode);
			}
			else
			{
				nextScreen = new Intent(
						SecurityKeypad_RemoteApp.this,
						RemoteHomeMixed.class);
				nextScreen.putExtra("ComingFrom",
						AppGlobals.currentArmMode);
			}
			startActivity(nextScreen);
		}
	}

	/**
	 * Validates the entry, then branches on comingFrom. Empty entries and "0000" are refused with
	 * a toast before any branch runs.
	 */
	public void btnContinue_Click(View view)
	{
		
		enteredPassword = passwordField.getText().toString();
		DebugLog.logInfo("passwordEntered",
				"passwordEntered");
		if (enteredPassword.length() > 0
				&& !enteredPassword.equalsIgnoreCase("0000")) {
			DebugLog.logInfo("Globals.accessCode1",
					"comingFrom " + comingFrom);
			if (comingFrom.equals("Remote")) {
				
				// Cleared before the request so the watcher cannot pick up the result of an
				// earlier login.
				AppGlobals.loginState = 0;
				
				 requestToken = serverApi.currentTimestamp();
				 // The login request carries the entered PIN and the timestamp. Its return value
				 // only says whether the request was accepted, and the answer itself is looked for
				 // later in AppGlobals.lastResponse.
				 String loginStatus= serverApi.requestLogin(enteredPassword,requestToken);
				 
				 if (loginStatus.equalsIgnoreCase(AppGlobals.requestAccepted))
				 {
					 LoginTask task = new LoginTask(requestToken);
					 task.execute(new String[0]);
					 
			
					 // Runs alongside the LoginTask Timer: the task writes loginState, and this
					 // watcher reads it every 300 ms.
					 pollTimer = new Timer();
					 pollTask = new TimerTask()
					 {
						
						@Override
						public void run()
						{

							if (AppGlobals.loginState == 1)
							{
								// handleLoginResponse does the navigation for state 1. The watcher
								// only stops and records the login code.
								pollTimer.cancel();
								AppGlobals.loginCode = enteredPassword;

							} else if (AppGlobals.loginState == 2)
							{
								pollTimer.cancel();
								runOnUiThread(new Runnable()
								{
									@Override
									public void run() {
										continueButton.setEnabled(true);
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
									}
								});
							} 
							else
							{
								waitCount++;
								DebugLog.logInfo("SecurityKeypad_RemoteApp", "waitcount login:"+waitCount);
								// 60 polls of 300 ms make 18 s. Every third such block, about 54
								// s, sends a service reset request, and each block checks whether
								// the wait was aborted.
								if (waitCount == 60)
								{
									waitCount = 0;
									timeoutCount ++;
									DebugLog.logInfo("SecurityKeypad_RemoteApp",  "count:"+timeoutCount);
									if (timeoutCount == 3)
									{
										timeoutCount = 0; 
										serverApi.requestServiceReset(serverApi.currentTimestamp());
									}
									// When AppGlobals.loginWaitAborted is true, the watcher stops
									// and gives the keypad back to the user.
									if (AppGlobals.loginWaitAborted == true)
									{
										pollTimer.cancel();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {	
												continueButton
												.setEnabled(true);
												if (progressDialog != null && progressDialog.isShowing()) {
													progressDialog.dismiss();
												}
											}
										});
									}
								}
							}
						}
					 };
					 pollTimer.scheduleAtFixedRate(pollTask, 300L, 300L);
				 
				}
				 else
				 {
					 // A refused request resets the session, opens the splash screen with EXIT and
					 // ends the process.
					 session.reset();

					 Intent dashboardIntent = new Intent(this, SplashScreen_Keyfob.class);
					 dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 dashboardIntent.putExtra("EXIT", true);
					 startActivity(dashboardIntent);
					 System.exit(0);
					 Toast.makeText( this,
								"login failed due to status", Toast.LENGTH_SHORT)
								.show();

						finish();
				 }
			} else {

				// The long-click entries do not check the PIN. They only open RemoteArmScreen with
				// the same origin.
				if (comingFrom.equals("LONG CLICK ON DISARM"))
				{
					
					finish();
					Intent keypadActivity = new Intent(SecurityKeypad_RemoteApp.this,RemoteArmScreen.class);
					keypadActivity.putExtra("ComingFrom","LONG CLICK ON DISARM");
					startActivity(keypadActivity);
				} else if (comingFrom
						.equals("LONG CLICK ON MIXED DISARM")) {
					
					finish();
					Intent keypadActivity = new Intent(SecurityKeypad_RemoteApp.this,RemoteArmScreen.class);
					keypadActivity.putExtra("ComingFrom","LONG CLICK ON MIXED DISARM");
					startActivity(keypadActivity);
					
				} else if (comingFrom.equals(AppGlobals.armOriginStay)
						|| comingFrom.equals(AppGlobals.armOriginAway)
						|| comingFrom.equals(AppGlobals.armOriginNight)) {
					// The PIN is checked locally against the access code stored at login before
					// any request is sent.
					if (enteredPassword.equals(AppGlobals.accessCode)) {
						DebugLog.logInfo("Globals.accessCode3",
								"Globals.accessCode matched");

						requestToken = serverApi.currentTimestamp();
						// The partitions to arm come from AppGlobals.armPartitions.
						storedCode = AppGlobals.armPartitions;

						String status = serverApi
								.requestArmState(
										comingFrom,
										requestToken,
										storedCode,
										enteredPassword);

						if (status.compareTo(AppGlobals.requestAccepted) == 0)
						{
							// ArmTask gets the origin as its mode, and that mode becomes
							// currentArmMode on success.
							ArmTask task = new ArmTask(requestToken, comingFrom);
							task.execute(new String[0]);

							pollTimer = new Timer();
							pollTask = new TimerTask()
							{
								@Override
								public void run() {

									DebugLog.logInfo(
											"keypad3",
											"Globals.currentContext.toString()"
													+ AppGlobals.panelState
													+ AppGlobals.eventList.size()
													+ AppGlobals.armState);

									// State 1 opens RemoteHome with the mode handleArmResult has
									// just stored, and armState is cleared afterwards.
									if (AppGlobals.armState == 1) {

										DebugLog.logInfo("SecurityKeypad_RemoteApp",
												comingFrom + " Successful");
										pollTimer.cancel();

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
											}
										});

										finish();
										DebugLog.logInfo(
												"keypad3",
												"Globals.currentContext.toString()"
														+ AppGlobals.currentContext.toString());

										Intent returnScreen = new Intent(
												SecurityKeypad_RemoteApp.this,
												RemoteHome.class);
										DebugLog.logInfo("SecurityKeypad_RemoteApp",
												"comingFrom" + AppGlobals.currentArmMode
														+ comingFrom);
										returnScreen.putExtra("ComingFrom",
												AppGlobals.currentArmMode);

										startActivity(returnScreen);
										AppGlobals.armState = 0;

									} else if (AppGlobals.armState == 10) {

										// State 10 opens RemoteProtest with the origin and the
										// protest status.
										AppGlobals.armState = 0;
										AppGlobals.armState = 0;
										pollTimer.cancel();
										finish();

										Intent intent = new Intent(SecurityKeypad_RemoteApp.this, RemoteProtest.class);
										intent.putExtra("ComingFrom", comingFrom);
										intent.putExtra("protestStatus", AppGlobals.protestStatus);
										startActivity(intent);

									} else if (AppGlobals.armState == 2) {

										// State 2, a failed arm, returns to RemoteHome with the
										// unchanged mode.
										AppGlobals.armState = 0;
										pollTimer.cancel();
										finish();
										DebugLog.logInfo(
												"keypad4",
												"Globals.currentContext.toString()"
														+ AppGlobals.currentContext.toString());

										Intent returnScreen = new Intent(
												SecurityKeypad_RemoteApp.this,
												RemoteHome.class);
										returnScreen.putExtra("ComingFrom",
												AppGlobals.currentArmMode);

										startActivity(returnScreen);
									} else {
										waitCount++;
										// After maxPollCount empty polls, the wait ends with error
										// code 3 and a return to RemoteHome.
										if (waitCount == AppGlobals.maxPollCount) {
											waitCount = 0;
											pollTimer.cancel();
											AppGlobals.errorCode = 3;
											finish();

											Intent returnScreen = new Intent(
													SecurityKeypad_RemoteApp.this,
													RemoteHome.class);
											returnScreen.putExtra("ComingFrom",
													AppGlobals.currentArmMode);

											startActivity(returnScreen);
										}
									}
								}
							};
							pollTimer.scheduleAtFixedRate(pollTask, 300L, 300L);
						}
						else
						{
							session.reset();

							Intent dashboardIntent = new Intent(this, SplashScreen_Keyfob.class);
							dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							dashboardIntent.putExtra("EXIT", true);
							startActivity(dashboardIntent);
							System.exit(0);
						}
					} else {
						Toast.makeText(this,
								"Invalid Pin.", Toast.LENGTH_LONG).show();
						pinDigits = "";
						passwordField.setText(pinDigits);
					}

				} else if (comingFrom.equals(AppGlobals.disarmOrigin)) {
					// Same flow as arming, with the disarm origin sent as the mode.
					if (enteredPassword.equals(AppGlobals.accessCode)) {
						DebugLog.logInfo("Globals.accessCode4",
								"Globals.accessCode matched");
						
						requestToken = serverApi.currentTimestamp();

						storedCode = 	AppGlobals.armPartitions;

						String status = serverApi
								.requestArmState(
										comingFrom,
										requestToken,
										storedCode,
										enteredPassword);
						
						if (status.compareTo(AppGlobals.requestAccepted) == 0)
						{
						
							ArmTask task = new ArmTask(requestToken, comingFrom);
						task.execute(new String[0]);

						// A local Timer is used here instead of the static pollTimer. It stops
						// only by cancelling itself on a result or at the poll limit.
						Timer timerTask = new Timer();

						timerTask.scheduleAtFixedRate(new TimerTask()
						{
							@Override
							public void run() {

								if (AppGlobals.armState == 1) {

									AppGlobals.armState = 0;
									timerTask.cancel();

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
										}
									});

									DebugLog.logInfo(
											"keypad5",
											"Globals.currentContext.toString()"
													+ AppGlobals.currentContext.toString());
									finish();

									Intent returnScreen = new Intent(
											SecurityKeypad_RemoteApp.this,
											RemoteHome.class);
									returnScreen.putExtra("ComingFrom",
											AppGlobals.currentArmMode);

									startActivity(returnScreen);

								} 
								else if (AppGlobals.armState == 10) {

									AppGlobals.armState = 0;
									timerTask.cancel();
									finish();

									Intent intent = new Intent(SecurityKeypad_RemoteApp.this, RemoteProtest.class);
									intent.putExtra("ComingFrom", comingFrom);
									intent.putExtra("protestStatus", AppGlobals.protestStatus);
									startActivity(intent);
								}
								else if (AppGlobals.armState == 2) {

									AppGlobals.armState = 0;
									timerTask.cancel();
									finish();
									DebugLog.logInfo(
											"keypad6",
											"Globals.currentContext.toString()"
													+ AppGlobals.currentContext.toString());

									Intent returnScreen = new Intent(
											SecurityKeypad_RemoteApp.this,
											RemoteHome.class);
									returnScreen.putExtra("ComingFrom",
											AppGlobals.currentArmMode);

									startActivity(returnScreen);
								} else {
									waitCount++;
									// On timeout this branch notifies messageHandler and closes
									// the keypad without opening another screen.
									if (waitCount == AppGlobals.maxPollCount) {
										waitCount = 0;
										timerTask.cancel();
										AppGlobals.errorCode = 3;
										messageHandler.sendEmptyMessage(0);
										finish();

									}
								}
							}
						}, 300L, 300L);
						}
						else
						{
							session.reset();

							Intent dashboardIntent = new Intent(SecurityKeypad_RemoteApp.this, SplashScreen_Keyfob.class);
							dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							dashboardIntent.putExtra("EXIT", true);
							startActivity(dashboardIntent);
							System.exit(0);
						}
					} else {
						Toast.makeText(this,
								"Invalid Pin.", Toast.LENGTH_LONG).show();
						pinDigits = "";
						passwordField.setText(pinDigits);
					}
				} else if (comingFrom.equals(AppGlobals.mixedOriginAway)
						|| comingFrom.equals(AppGlobals.mixedOriginMixed)
						|| comingFrom.equals(AppGlobals.mixedOriginNight)
						|| comingFrom.equals(AppGlobals.mixedOriginDisarm)
						|| comingFrom.equals(AppGlobals.mixedOriginStay)) {

					DebugLog.logInfo("Globals.accessCode5",
							"Globals.accessCode mixed");
					// Mixed entries only check the PIN here. No request is sent, and
					// RemoteMultipartitionDisarm receives the origin.
					if (enteredPassword.equals(AppGlobals.accessCode))  
					{
						DebugLog.logInfo("Globals.accessCode5",
								"Globals.accessCode mixed matched");
						
						finish();
						Intent keypadActivity = new Intent(
								SecurityKeypad_RemoteApp.this,
								RemoteMultipartitionDisarm.class);
						keypadActivity.putExtra("ComingFrom",
								comingFrom);
						startActivity(keypadActivity);
					} else {
						Toast.makeText(this, "Invalid Pin.",
								Toast.LENGTH_LONG).show();
						pinDigits = "";
						passwordField.setText(pinDigits);
					}
				}

				else if (comingFrom.equals(AppGlobals.alarmOriginPanic)
						|| comingFrom.equals(AppGlobals.alarmOriginMedical)
						|| comingFrom.equals(AppGlobals.alarmOriginCodeTamper)
						|| comingFrom.equals(AppGlobals.alarmOriginAuxiliary)
						|| comingFrom.equals(AppGlobals.alarmOriginWater)
						|| comingFrom.equals(AppGlobals.alarmOriginTamper)
						|| comingFrom.equals(AppGlobals.alarmOriginDuress)
						|| comingFrom.equals(AppGlobals.alarmOriginGas)
						|| comingFrom.equals(AppGlobals.alarmOriginExit)
						|| comingFrom.equals(AppGlobals.alarmOriginIntrusion)
						|| comingFrom.equals(AppGlobals.alarmOriginSupervision)
						|| comingFrom.equals(AppGlobals.alarmOriginTechnical)
						|| comingFrom.equals(AppGlobals.alarmOriginEntry)
						|| comingFrom.equals(AppGlobals.alarmOriginFire)
						|| comingFrom.equals("PANIC_Single"))
				{

					DebugLog.logInfo(
							"Globals.accessCode6",
							"comingFrom " + comingFrom);
					// Alarm entries also need the local PIN. The request that follows disarms the
					// chosen partitions.
					if (enteredPassword.equals(AppGlobals.accessCode)) {
						DebugLog.logInfo(
								"Globals.accessCode6",
								"comingFrom " + comingFrom + " Globals.accessCode matched");
						
						requestToken = serverApi.currentTimestamp();

						// A pending partition list is used once and then cleared. Otherwise every
						// partition is included, and both branches leave the pending list empty.
						if (AppGlobals.hasPendingPartitions == true)
						{
							storedCode = AppGlobals.pendingPartitions;
							AppGlobals.pendingPartitions = "";
							AppGlobals.hasPendingPartitions = false;
						}
						else
						{
							// comma separated list of all partition ids
							storedCode = "";
							// Example: two partitions with ids 1 and 3 build "1,3,", and the
							// substring drops the last comma to give "1,3". At least one partition
							// is needed, since an empty string makes substring(0, -1) throw.
							for (int i = 0; i < AppGlobals.partitionCount; i++)
								storedCode = storedCode
										+ AppGlobals.partitions[i].id + ",";
							storedCode = storedCode.substring(0, (storedCode.length() - 1));

							AppGlobals.pendingPartitions = "";
							AppGlobals.hasPendingPartitions = false;
							
						}

						// The request always uses the disarm origin, whatever the alarm type.
						String status = serverApi
								.requestArmState(
										AppGlobals.disarmOrigin,
										requestToken,
										storedCode,
										enteredPassword);
						
						if (status.compareTo(AppGlobals.requestAccepted) == 0)
						{

						// ArmTask still gets the alarm origin as its mode, so the dialog shows the
						// restore-alarm text.
						ArmTask task = new ArmTask(requestToken, comingFrom);
						task.execute(new String[0]);

						Timer timerTask = new Timer();

						timerTask.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run()
							{

								DebugLog.logInfo("alarmed", "Globals.IS_ARMED"
										+ AppGlobals.armState);

								// States 1, 10 and 11 all end on RemoteAlrmAcknowledged with the
								// origin. Before that, state 10 confirms the alarms and state 11
								// the faults, each with a fresh timestamp.
								if (AppGlobals.armState == 1)
								{
									timerTask.cancel();
									finish();

									Intent intent = null;
									if (AppGlobals.partitionCount == 1) {
									}

									intent = new Intent(
											SecurityKeypad_RemoteApp.this,
											RemoteAlrmAcknowledged.class);

									intent.putExtra("ComingFrom",
											comingFrom);
									startActivity(intent);

									AppGlobals.armState = 0;
								} else if (AppGlobals.armState == 10) {

									serverApi
											.confirmAlarms(serverApi
													.currentTimestamp());

									timerTask.cancel();
									finish();

									Intent intent = null;
									if (AppGlobals.partitionCount == 1) {
									}

									intent = new Intent(
											SecurityKeypad_RemoteApp.this,
											RemoteAlrmAcknowledged.class);

									intent.putExtra("ComingFrom",
											comingFrom);
									startActivity(intent);

									AppGlobals.armState = 0;
								}
								else if (AppGlobals.armState == 11)
								{

									serverApi
											.confirmFaults(serverApi
													.currentTimestamp());

									timerTask.cancel();
									finish();

									Intent intent = null;
									if (AppGlobals.partitionCount == 1) {
									}

									intent = new Intent(
											SecurityKeypad_RemoteApp.this,
											RemoteAlrmAcknowledged.class);

									intent.putExtra("ComingFrom",
											comingFrom);
									startActivity(intent);

									AppGlobals.armState = 0;
									
								}
								else if (AppGlobals.armState == 2) {

									// State 2 only closes the keypad.
									AppGlobals.armState = 0;
									timerTask.cancel();
									finish();
								} else {
									waitCount++;
									// Timeout sets error code 3, notifies messageHandler and
									// closes the keypad.
									if (waitCount == AppGlobals.maxPollCount) {
										waitCount = 0;
										timerTask.cancel();
										AppGlobals.errorCode = 3;
										messageHandler.sendEmptyMessage(0);
										finish();

									}
								}
							}
						}, 300L, 300L);
					}
					else
					{
						session.reset();

						Intent dashboardIntent = new Intent(SecurityKeypad_RemoteApp.this, SplashScreen_Keyfob.class);
						dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						dashboardIntent.putExtra("EXIT", true);
						startActivity(dashboardIntent);
						System.exit(0);
					}
					} else {
						Toast.makeText(this, "Invalid Pin.",
								Toast.LENGTH_LONG).show();
						pinDigits = "";
						passwordField.setText(pinDigits);
					}
				} else {
					// An unknown origin is only logged.
					DebugLog.logInfo("", "coming from nowhere");
				}
			}
		} else if (enteredPassword.length() == 0) {
			Toast.makeText(this,
					AppGlobals.appContext
							.getString(R.string.toast_enter_panel_access_code),
					Toast.LENGTH_SHORT).show();

		}

		else if (enteredPassword.equalsIgnoreCase("0000")) {
			Toast.makeText(this,
					AppGlobals.appContext.getString(R.string.toast_wrong_password),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Also stops further runs of the watcher stored in the static pollTask and pollTimer. Watchers
	 * call this method from their own Timer thread.
	 */
	@Override
	public void finish() {
		super.finish();
		DebugLog.logInfo("finish", "finish");
		if (pollTask != null)
		{
			pollTask.cancel();
		}
		if (pollTimer != null)
		{
			pollTimer.cancel();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the marker 1 under "param", which onCreate reads back into savedParam.
		outState.putInt("param", 1);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_keypad);
		// Registered in the globals before the views are looked up, as currentContext is near the
		// end.
		AppGlobals.currentActivity = this;

		cancelButton = (Button) findViewById(R.id.btnCancel);
		overridePendingTransition(0, 0);

		// Countdown length is exitTime in milliseconds, e.g. "2" gives 120000 ms with one tick
		// per second.
		AppGlobals.countdownMillis = Long.parseLong(AppGlobals.exitTime)*1000 * 60;
		// exitTime must hold a whole number, because parseLong above throws otherwise.
		countdown = new PinCountdown(
				AppGlobals.countdownMillis, 1000);

		RelativeLayout comp = (RelativeLayout) findViewById(R.id.settings_back);
		// The background comes from AppGlobals.backgroundResource.
		comp.setBackgroundResource(AppGlobals.backgroundResource);

		Intent in = getIntent();
		if (savedInstanceState != null) {
			savedParam = savedInstanceState.getInt("param");
		}
		continueButton = (Button) findViewById(R.id.btnContinue);
		passwordField = (EditText) findViewById(R.id.password);
		// A text field with the password variation, so typed characters are masked.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		Bundle extras = in.getExtras();
		// The Intent's extras and the "ComingFrom" value must both be present, since every later
		// equals call on comingFrom assumes a non-null string.
		comingFrom = extras.getString("ComingFrom");

		DebugLog.logInfo("SecurityKeypad_RemoteApp",
				"coming from *********" + comingFrom + AppGlobals.currentArmMode);

		titleView = (TextView) findViewById(R.id.sec_title);
		if (comingFrom.equals("Remote")
				|| comingFrom.equals("LONG CLICK ON DISARM")
				|| comingFrom.equals("ARMSTAY")
				|| comingFrom.equals("ARMAWAY")
				|| comingFrom.equals("ARMNIGHT")
				|| comingFrom.equals("LONG CLICK ON MIXED DISARM")
				|| comingFrom.equals("MIXED_ARMSTAY")
				|| comingFrom.equals("MIXED_ARMAWAY")
				|| comingFrom.equals("MIXED_ARMNIGHT")
				|| comingFrom.equals("DISARM")
				|| comingFrom.equals("MIXED_DISARM")
				|| comingFrom.equals("PANIC_Single")
				|| comingFrom.equals(AppGlobals.alarmOriginPanic)
				|| comingFrom.equals(AppGlobals.alarmOriginCodeTamper)
				|| comingFrom.equals(AppGlobals.alarmOriginAuxiliary)
				|| comingFrom.equals(AppGlobals.alarmOriginFire)
				|| comingFrom.equals(AppGlobals.alarmOriginTamper)
				|| comingFrom.equals(AppGlobals.alarmOriginDuress)
				|| comingFrom.equals(AppGlobals.alarmOriginGas)
				|| comingFrom.equals(AppGlobals.alarmOriginExit)
				|| comingFrom.equals(AppGlobals.alarmOriginIntrusion)
				|| comingFrom.equals(AppGlobals.alarmOriginSupervision)
				|| comingFrom.equals(AppGlobals.alarmOriginTechnical)
				|| comingFrom.equals(AppGlobals.alarmOriginEntry)
				|| comingFrom.equals(AppGlobals.alarmOriginWater)
				|| !comingFrom.equals(AppGlobals.alarmOriginMedical)) {
		}

		((Button) findViewById(R.id.btn1))
				.setOnClickListener(new Button.OnClickListener() {
					// Each digit button appends its own value through appendDigit. Clear empties
					// both pinDigits and the field.
					@Override
					public void onClick(View v) {
						appendDigit(1);
					}
				});
		((Button) findViewById(R.id.btn2))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(2);
					}
				});
		((Button) findViewById(R.id.btn3))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(3);
					}
				});
		((Button) findViewById(R.id.btn4))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(4);
					}
				});
		((Button) findViewById(R.id.btn5))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(5);
					}
				});
		((Button) findViewById(R.id.btn6))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(6);
					}
				});
		((Button) findViewById(R.id.btn7))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(7);
					}
				});
		((Button) findViewById(R.id.btn8))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(8);
					}
				});
		((Button) findViewById(R.id.btn9))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(9);
					}
				});
		((Button) findViewById(R.id.btn0))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						appendDigit(0);
					}
				});
		((Button) findViewById(R.id.btnClear))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						pinDigits = "";
						passwordField.setText(pinDigits);
					}
				});

		AppGlobals.currentContext = SecurityKeypad_RemoteApp.this;

		// A Handler made without a Looper binds to this thread's Looper, the main one, so Timer
		// threads can post to it. Error code -1 is skipped, and any other code is turned into text
		// in alarmStatusText.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (AppGlobals.errorCode != -1) {
					alarmStatusText = ErrorMessages
							.getInstance()
							.getErrorMessage(AppGlobals.errorCode);
				}
			}
		};
	}

	/**
	 * Back is ignored, so Cancel and the request outcomes are the only ways off this screen.
	 */
	@Override
	public void onBackPressed() 
	{
	}
	
	@Override
	public synchronized void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Dismissing the dialog avoids leaking its window when the activity ends with a request
	 * pending. The static countdown is cancelled and cleared so no later tick touches this
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (countdown != null) {
			countdown.cancel();
			countdown = null;
		}
	}

}
