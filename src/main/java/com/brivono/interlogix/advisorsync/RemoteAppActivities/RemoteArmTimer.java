/*
 * Runs the screen shown while a remote arm or disarm of a panel is under way. onCreate picks the
 * status text from the ComingFrom extra and starts a countdown of exitTime minutes; when a
 * protestStatus extra is present, it first sends a bypass request. Once that request succeeds,
 * ArmPollTask waits for a panel reply in AppGlobals.pollResult and turns it into
 * AppGlobals.bypassArmStatus, while a 300 ms TimerTask in onCreate watches that value and returns
 * to the home screen. The Cancel button starts two polls in turn, CancelRequestTask then
 * CancelPollTask, and each matches replies by its own timestamp. Shared state such as pollResult,
 * the countdown and the current context lives in AppGlobals, and this class only reads and clears
 * pollResult.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteArmTimer extends ExitMenuActivity{
	TextView statusText;
	/**
	 * Counts the 300 ms ticks of pollTask in which no status value was handled; it goes back to 0
	 * when it reaches AppGlobals.maxPollCount.
	 */
	private int elapsedPolls = 0;
	public String comingFrom ="";

	protected boolean cancelAllowed = true;
	protected int pollIntervalMillis = 5000;

	int retryCount = 0;
	private Button cancelButton;
	private PanelXmlClient armingApi = PanelXmlClient.getInstance();
	private String armStatus;
	public int statusCode= 0;
	public String sessionId = "";
	/**
	 * Static, like the pollTask fields of RemoteArmScreen and SecurityKeypad_RemoteApp that
	 * onCreate cancels, so it can be reached without an instance.
	 */
	public static TimerTask pollTask = null;
	public String cancelTimestamp = "";
	public String sessionToken = "";
	private String protestStatus;
	private Handler handler;
	private TextView countText;
	private Helper sessionHelper = new Helper();

	/**
	 * Runs pollTask. Once it is cancelled, by a handled status or by btnCancelArm_Click, a
	 * java.util.Timer cannot schedule again, so the status check never restarts on this screen.
	 */
	final Timer timer = new Timer();
	private String logTag = "RemoteArmTimer";
	/**
	 * Set in onPause and only logged; nothing here resets it.
	 */
	private boolean paused = false;
	private String lastMessage = "";


	@Override
	public void onBackPressed() {
		//Back navigation is disabled on this screen
	}

	/**
	 * pollTask and CancelPollTask both call finish; when ComingFrom is "Arming" in any letter
	 * case, those calls leave the screen open.
	 */
	@Override
	public void finish() {
		//The screen is not closed while arming
		if (!comingFrom.equalsIgnoreCase("Arming")) {
			super.finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on so the countdown stays visible during the exit delay.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.remote_timer);
		// currentContext is what CancelPollTask later finishes and starts the home screen from.
		AppGlobals.currentContext = this;
		// Clearing bypassArmStatus first stops a value left from an earlier session from sending
		// pollTask home on its first tick.
		AppGlobals.bypassArmStatus = 0;
		AppGlobals.defaultArmDuration = "60";
		AppGlobals.cancelRequested = false;
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.settings_back);
		rl.setBackgroundResource(AppGlobals.backgroundResource);

		Intent intent = getIntent();
		// Requires extras with a ComingFrom string, since a missing bundle or a null comingFrom
		// would throw here or in the equals checks below. protestStatus may be absent, and then
		// the plain-countdown path is taken.
		comingFrom = intent.getExtras().getString("ComingFrom");
		protestStatus = intent.getExtras().getString("protestStatus");
		statusText = (TextView) findViewById(R.id.textStatusone);
		cancelButton =(Button)findViewById(R.id.btnCancel);
		cancelButton.setVisibility(View.INVISIBLE);
		// Stops the status polls left running by the screens that lead here, so their ticks do
		// nothing while this screen runs.
		if(RemoteArmScreen.pollTask != null)
			RemoteArmScreen.pollTask.cancel();
		if(SecurityKeypad_RemoteApp.pollTask != null)	SecurityKeypad_RemoteApp.pollTask.cancel();
		if(comingFrom.equals(AppGlobals.stayComingFromHome) || comingFrom.equals( AppGlobals.stayComingFromAlt)){
			//Stay Arm Timer
			statusText.setText(AppGlobals.appContext.getString(R.string.arm_stay_in_progress));
		}else if(comingFrom.equals(AppGlobals.nightComingFromHome) || comingFrom.equals(AppGlobals.nightComingFromAlt)) {
			//Night Arm Timer
			statusText.setText(AppGlobals.appContext.getString(R.string.arm_night_in_progress));
		} else if(comingFrom.equals(AppGlobals.awayComingFromHome) || comingFrom.equals(AppGlobals.awayComingFromAlt)) {
			//Away Arm Timer
			statusText.setText(AppGlobals.appContext.getString(R.string.arm_away_in_progress));
		} else if(comingFrom.equals(AppGlobals.disarmComingFromHome) || comingFrom.equals(AppGlobals.disarmComingFromMixed)) {
			statusText.setText(AppGlobals.appContext.getString(R.string.disarming_in_progress));
		} else {

			statusText.setText(R.string.arming_in_progress);
		}

		// This timestamp identifies the bypass request and is handed to ArmPollTask, which passes
		// it as the id when reading the panel's reply.
		sessionId = armingApi.currentTimestamp();
		countText = (TextView) findViewById(R.id.count);

		DebugLog.logInfo("onpause","onpause"+paused);
		countText.setText("");
		// exitTime is a count of minutes as text. For "1", 1 × 1000 × 60 gives 60000 ms, which is
		// 60 one-second ticks. A non-numeric value throws NumberFormatException.
		AppGlobals.armDurationMillis = Long.parseLong(AppGlobals.exitTime) * 1000 * 60;
		DebugLog.logInfo("","Globals.mmillisUntilFinished_keyfob"+AppGlobals.millisUntilFinished);
		// Ticks every 1000 ms. It is started at once, or once the bypass request has been sent.
		AppGlobals.armCountdown = new AppGlobals.ArmCountDownTimer(AppGlobals.armDurationMillis,1000, countText, cancelButton);
		// With a protestStatus, arming waits on a bypass request; without one, only the countdown
		// runs and no status polling is started here.
		if(protestStatus != null){
			if(protestStatus.equals(AppGlobals.pendingStatusOne)){
				armStatus = armingApi.buildBypassRequest(sessionId);
			}else if(protestStatus.equals(AppGlobals.pendingStatusTwo)){
				armStatus = armingApi.buildBypassRequest(sessionId);
			}else if(protestStatus.equals(AppGlobals.pendingStatusThree)){
				armStatus = armingApi.buildBypassRequest(sessionId);
			}
			// Any reply other than successResponse means the request did not go through, so the
			// else branch ends the app instead of polling.
			if(armStatus.compareTo(AppGlobals.successResponse) == 0){
				AppGlobals.armCountdown.start();
				new ArmPollTask(sessionId).execute(new String[0]);	//polls the panel for arming status
				DebugLog.logInfo(logTag, " Globals.BYPASS_ARM_STATUS" + AppGlobals.bypassArmStatus);

				// Checks bypassArmStatus every 300 ms. ArmPollTask sets it to 1 when armed and 10
				// on a pending status. Armed waits for the end of the exit delay's countdown, so
				// its Cancel stays. Each handled value is reset to 0 and both timer and task
				// are cancelled before going home, so the home screen is started only once.
				pollTask  =    new TimerTask() {
					@Override
					public void run()
					{
						if(AppGlobals.bypassArmStatus == 1){//1 means arm is completed
							// Returning without clearing bypassArmStatus makes the next tick check
							// again, so the screen stays until the countdown stops running.
							if (AppGlobals.countDownRunning)
								return;
							AppGlobals.bypassArmStatus = 0;
							timer.cancel();
							pollTask.cancel();
							finish();
							Intent intent;
							if(AppGlobals.homeScreenType == 1)
							{
								DebugLog.logInfo("timer", "Globals.currentContext.toString()" + AppGlobals.currentContext.toString());
								intent = new Intent(RemoteArmTimer.this, RemoteHome.class);
							}
							else {
								intent = new Intent(RemoteArmTimer.this, RemoteHomeMixed.class);
							}
							intent.putExtra("ComingFrom", AppGlobals.comingFromArmTimer);
							RemoteArmTimer.this.startActivity(intent);
						}
						else if(AppGlobals.bypassArmStatus == 10){//10 means a pending status was received
							AppGlobals.bypassArmStatus = 0;
							timer.cancel();
							pollTask.cancel();
							finish();
							Intent intent;
							if(AppGlobals.homeScreenType == 1)
							{
								DebugLog.logInfo("timer1", "Globals.currentContext.toString()" + AppGlobals.currentContext.toString());
								intent = new Intent(RemoteArmTimer.this, RemoteHome.class);
							}
							else {
								intent = new Intent(RemoteArmTimer.this, RemoteHomeMixed.class);
							}
							intent.putExtra("ComingFrom", AppGlobals.comingFromArmTimer);
							RemoteArmTimer.this.startActivity(intent);
						}
						else if(AppGlobals.bypassArmStatus == 2)
						{
							// Value 2 is never set in this class, but it is handled like the
							// others: reset, stop both timer and task, and go home.
							AppGlobals.bypassArmStatus = 0;
							timer.cancel();
							pollTask.cancel();

							finish();
							Intent intent;
							if(AppGlobals.homeScreenType == 1)
							{
								DebugLog.logInfo("timer2", "Globals.currentContext.toString()" + AppGlobals.currentContext.toString());
								intent = new Intent(RemoteArmTimer.this, RemoteHome.class);
							}
							else {
								intent = new Intent(RemoteArmTimer.this, RemoteHomeMixed.class);
							}
							intent.putExtra("ComingFrom", AppGlobals.comingFromArmTimer);
							RemoteArmTimer.this.startActivity(intent);
						}
						else
						{
							elapsedPolls++;
							// With 300 ms ticks the time limit is maxPollCount × 0.3 s; for
							// example, a limit of 200 gives 60 s before giving up.
							if (elapsedPolls == AppGlobals.maxPollCount) { //polled max times
								elapsedPolls = 0;
								AppGlobals.bypassArmStatus = 0;//do not continue arming
								timer.cancel();
								pollTask.cancel();
								// armOutcome 3 records the time-out in AppGlobals before the home
								// screen is started.
								AppGlobals.armOutcome = 3;

								finish();
								Intent intent;
								if(AppGlobals.homeScreenType == 1)
								{
									DebugLog.logInfo("timer3", "Globals.currentContext.toString()" + AppGlobals.currentContext.toString());
									intent = new Intent(RemoteArmTimer.this, RemoteHome.class);
								}
								else {
									intent = new Intent(RemoteArmTimer.this, RemoteHomeMixed.class);
								}
								intent.putExtra("ComingFrom", AppGlobals.comingFromArmTimer);
								RemoteArmTimer.this.startActivity(intent);
							}
						}

					}
				};
				timer.scheduleAtFixedRate(pollTask,300, 300);
			}
			else {
				// The session is reset, the splash screen is asked to start with EXIT set and the
				// stack above it cleared, and then the process ends with System.exit.
				sessionHelper.reset();//wipe out the session stuffs

				Intent exitIntent = new Intent(this, SplashScreen_Keyfob.class);//return the user to the start
				exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				exitIntent.putExtra("EXIT", true);
				startActivity(exitIntent);
				System.exit(0);
			}
		}

		else {

			AppGlobals.armCountdown.start(); //start the timer
		}

		// Built on the UI thread without a Looper argument, so message 0, sent from ArmPollTask's
		// timer thread, is handled on the UI thread, where a Toast can be shown.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Only an armOutcome other than -1 is handled; ArmPollTask sets it to 0 just
				// before sending the message.
				if(AppGlobals.armOutcome != -1) {

					String armText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.armOutcome);
					// If armed, show notification
					if (AppGlobals.armOutcome == 0) {
						// ArmPollTask sets bypassArmStatus to 1 before sending the message, so an
						// arm shows the toast only if pollTask has already reset it to 0 by then;
						// a disarm never shows it.
						if (comingFrom.equals(AppGlobals.disarmComingFromHome) || comingFrom.equals(AppGlobals.disarmComingFromMixed) || AppGlobals.bypassArmStatus == 1)
						{
							AppGlobals.refreshPendingA = false;
							AppGlobals.refreshPendingB = false;
							AppGlobals.refreshPendingC = false;
						} else {
							DebugLog.logInfo("comingFrom", "comingFrom" + comingFrom + countText.getText().toString());


							Toast.makeText(RemoteArmTimer.this,
									AppGlobals.appContext.getString(R.string.sys_armed) + " " + armText,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// If arm failed
						if (comingFrom.equals(AppGlobals.disarmComingFromHome) || comingFrom.equals(AppGlobals.disarmComingFromMixed)) {
							AppGlobals.refreshPendingA = false;
							AppGlobals.refreshPendingB = false;
							AppGlobals.refreshPendingC = false;
						}
					}
				}
			}
		};
	}

	//Cancel the countdown timer on exit
	@Override
	protected void onDestroy() {
		// Cancelling and nulling the shared countdown leaves armActive false and armCountdown null
		// for any code that checks them later.
		super.onDestroy();
		if (AppGlobals.armCountdown != null) {
			AppGlobals.armCountdown.cancel();
			AppGlobals.armActive = false;
			AppGlobals.armCountdown = null;
		}
	}

	/**
	 * Sends a cancel request for the current arm session and polls the panel for the result
	 * @param v
	 */
	public void btnCancelArm_Click(View v){
		// Cancelling timer ends pollTask, so only the cancel chain decides where the screen goes
		// next; disabling the button prevents a second cancel request.
		AppGlobals.cancelRequested = false;
		timer.cancel();
		cancelButton.setEnabled(false);
		statusText.setText(AppGlobals.appContext.getString(R.string.cancel_arm_in_progress));
		cancelTimestamp = armingApi.currentTimestamp();
		if (cancelTimestamp != null) {
			AppGlobals.cancelTimestamp = cancelTimestamp;
			String status = armingApi.cancelSession(cancelTimestamp);
			if(status.compareTo(AppGlobals.successResponse) == 0){
				// CancelRequestTask waits for the panel's reply to this request before the
				// cancel-arm command is sent.
				new CancelRequestTask(cancelTimestamp).execute(new String[0]);	//polls the panel for the cancel response
			}else{
				sessionHelper.reset();//wipe out the session stuffs

				Intent intent = new Intent(this, SplashScreen_Keyfob.class);//return the user to the start
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				System.exit(0);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		this.paused = true;
		DebugLog.logInfo("pause","pause");

	}

	//Polls for the arming response of the panel
	private class ArmPollTask extends AsyncTask {
		private String protestId;
		private String result;
		/**
		 * Each task owns its own timer, whose 300 ms ticks start 300 ms after startPolling
		 * schedules them.
		 */
		Timer pollTimer = new Timer();
		private int pollCount = 0;

		public ArmPollTask(String sessionId) {


			protestId = sessionId;

		}
		@Override
		public void onPreExecute() {

		}

		@Override
		public Object doInBackground(Object[] params) {
			// startPolling only schedules the timer and returns null at once, so onPostExecute
			// calls onResult with null; replies are handled from the timer thread instead.
			String pollStatus = startPolling((String[]) params);
			return pollStatus;
		}

		public String startPolling(final String... params) {
			try
			{
				TimerTask task = new TimerTask() {

					@Override
					public void run()
					{

						// A pollResult longer than two characters counts as a reply. The timer is
						// cancelled before onResult, so this task handles at most one reply,
						// whatever its status.
						if (AppGlobals.pollResult.length() > 2) {
							pollTimer.cancel();
							onResult(AppGlobals.pollResult);
						} else {
							pollCount++;
							// Empty ticks are counted; at maxPollCount the timer stops without an
							// outcome, and pollTask in onCreate then reaches its own limit and
							// sets armOutcome to 3.
							if (pollCount == AppGlobals.maxPollCount) { //polled max times
								pollTimer.cancel();

							}
						}
					}
				};

				pollTimer.scheduleAtFixedRate(task, 300, 300);



			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		public void onPostExecute(Object object) {
			onResult((String) object);
		}

		@Override
		public void onCancelled() {

		}

		/**
		 * on result of polling and completed the arm request
		 * @param resultContent
		 */
		public void onResult(String resultContent) {

			// A null resultContent, as from onPostExecute, is ignored. A status other than "0" or
			// the three pending ones changes nothing, and since the timer is already stopped,
			// pollTask in onCreate then runs on to its time-out.
			if(resultContent != null){

				result = armingApi.confirmCancelStatus(AppGlobals.pollResult, protestId, AppGlobals.armSessionKey); //getting the arming status from the panel
				DebugLog.logInfo(logTag, "arming status:"+result);
				DebugLog.logInfo(logTag, "arming status:"+result.compareTo(AppGlobals.armStatusReference));

				// "0" sets bypassArmStatus to 1, which pollTask acts on once the countdown ends,
				// and messages the handler so the outcome is shown.
				if (result.equalsIgnoreCase("0")) { //getting the status ok, continue
					AppGlobals.pollResult ="";
					AppGlobals.bypassArmStatus = 1 ;

					AppGlobals.pollResult = "";
					pollTimer.cancel();
					AppGlobals.armOutcome = 0;
					handler.sendEmptyMessage(0);
				}else if(result.equalsIgnoreCase(AppGlobals.pendingStatusOne)||result.equalsIgnoreCase(AppGlobals.pendingStatusTwo)||result.equalsIgnoreCase(AppGlobals.pendingStatusThree)) {
					//pending status
					AppGlobals.pollResult = "";
					AppGlobals.lastArmStatus=result;
					AppGlobals.bypassArmStatus = 10;
					// parseEvents gets the reply through resultContent, because pollResult has
					// just been cleared.
					armingApi.parseEvents(resultContent, protestId, AppGlobals.armSessionKey);
				}
				else if(result.equals("")){

				}
			}
		}

	}

	/**
	 * Waits for the reply to the cancelSession request made in btnCancelArm_Click, then sends the
	 * cancel-arm command and hands off to CancelPollTask.
	 */
	private class CancelRequestTask extends AsyncTask {
		TimerTask pollTask;
		private String timestamp;
		private String result;
		Timer pollTimer = new Timer();
		private int pollCount = 0;

		public CancelRequestTask(String sessionId) {
			timestamp = sessionId;
			DebugLog.logInfo("RemoteArmTimer","timeStamp_protest  "+sessionId+"  Globals.timestamp_cancel  "+ AppGlobals.cancelTimestamp);

		}
		@Override
		public void onPreExecute() {

		}

		@Override
		public Object doInBackground(Object[] params) {
			String pollStatus = startPolling((String[]) params);
			return pollStatus;
		}

		public String startPolling(final String... params) {
			try
			{
				pollTask = new TimerTask() {

					@Override
					public void run()
					{
						DebugLog.logInfo("RemoteArmTimer","timeStamp_protest in background "+timestamp+ AppGlobals.pollResult);
						if (AppGlobals.pollResult.length() > 2) {

							// Replies that don't contain this request's timestamp are left in
							// place and don't count towards maxPollCount; only ticks with no reply
							// at all are counted.
							if(AppGlobals.pollResult.contains( timestamp)){
								onResult(AppGlobals.pollResult);
							}
						} else {
							pollCount++;
							if (pollCount == AppGlobals.maxPollCount) { //polled max times
								pollTask.cancel();
								pollTimer.cancel();

							}
						}
					}
				};

				pollTimer.scheduleAtFixedRate(pollTask, 300, 300);



			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		public void onPostExecute(Object object) {
			onResult((String) object);
		}

		@Override
		public void onCancelled() {

		}

		/**
		 * on result of the cancel request, sends the cancel arm command and polls for its result
		 * @param resultContent
		 */
		public void onResult(String resultContent) {

			if(resultContent != null){
				DebugLog.logInfo(logTag, "arming result:"+resultContent);

				// The cancel status is only logged; the cancel-arm command below is sent whatever
				// it is.
				result = armingApi.getCancelStatus(AppGlobals.pollResult, timestamp, AppGlobals.armSessionKey); //getting the arming status from the panel

				DebugLog.logInfo(logTag, "arming status getnmpArmSessionResponse: RemoteArm timer"+result);
				AppGlobals.pollResult ="";
				DebugLog.logInfo(logTag, "status of cancel "+result);

				// A fresh timestamp identifies the cancel-arm command, and CancelPollTask matches
				// replies by it.
				sessionToken = armingApi.currentTimestamp();
				String status =armingApi.cancelArm(sessionToken, "1");

				if(status.compareTo(AppGlobals.successResponse) == 0){
					// Only the TimerTask is cancelled here. If the command is not accepted, the
					// task keeps ticking, but since pollResult was just cleared it waits for a new
					// reply containing its timestamp.
					pollTask.cancel();
					AppGlobals.cancelRetryLimit = 5;
					new CancelPollTask(sessionToken).execute(new String[0]);

				}
			}
		}
	}


	/**
	 * CancelPollTask Class for Polling the panel for a response from a cancel command
	 *
	 */
	private class CancelPollTask extends AsyncTask {
		private String protestId;
		private String result;
		Timer pollTimer = new Timer();
		private int pollCount = 0;
		public CancelPollTask(String session) {
			protestId = session;

		}

		@Override
		protected Object doInBackground(Object[] params) {
			String pollStatus = startPolling((String[]) params);

			return pollStatus;
		}

		protected String startPolling(final String... params) {
			try
			{
				TimerTask task = new TimerTask() {

					@Override
					public void run()
					{

						// protestId holds the cancel-arm timestamp, so replies to other requests
						// are ignored and left in pollResult.
						if (AppGlobals.pollResult.length() > 2) {
							if(AppGlobals.pollResult.contains( protestId)){
								onResult(AppGlobals.pollResult);
							}
						} else {
							pollCount++;
							if (pollCount == AppGlobals.maxPollCount) { //polled max times
								pollTimer.cancel();

							}
						}
					}
				};

				pollTimer.scheduleAtFixedRate(task, 300, 300);




			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		public void onPostExecute(Object object) {
			onResult((String) object);
		}

		/**
		 * handles the response of the cancel command
		 * @param resultContent
		 */
		public void onResult(String resultContent) {

			if(resultContent != null) {

				// Statuses other than "0", "7", "18" and "4" leave pollResult and the timer as
				// they are, so the next tick parses the same reply again.
				result = armingApi.getResponseStatus(AppGlobals.pollResult, protestId, AppGlobals.armSessionKey); //getting the arming status from the panel
				DebugLog.logInfo(logTag, "arming status:" + result);
				DebugLog.logInfo(logTag, "arming status:" + result.compareTo(AppGlobals.armStatusReference));
				if (result.equalsIgnoreCase("0")) {

					//back to home screen

					AppGlobals.pollResult = "";
					// The try swallows any exception raised while clearing state, so the screen
					// change below still happens.
					try {

						DebugLog.logInfo("Disarmed ", " Stop disarmed 605");
						AppGlobals.armActive = false;
						AppGlobals.statusRefreshReset = 0;
						AppGlobals.clearState();
						AppGlobals.armCountdown.cancel();
						if (AppGlobals.armCountdown != null)
							AppGlobals.armCountdown = null;

					} catch (Exception e) {

					}

					pollTimer.cancel();
					// Both currentContext and this activity are finished; the overridden finish
					// keeps this screen open when ComingFrom is "Arming".
					AppGlobals.currentContext.finish();
					Intent intent;
					if (AppGlobals.homeScreenType == 1) {
						try {
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						intent = new Intent(AppGlobals.currentContext, RemoteHome.class);
						intent.putExtra("ComingFrom", AppGlobals.disarmComingFromHome);
					} else {
						try {
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						intent = new Intent(AppGlobals.currentContext, RemoteHomeMixed.class);
						intent.putExtra("ComingFrom", AppGlobals.disarmComingFromMixed);
						// mixedHomeReturn is set only on the path to the mixed home screen.
						AppGlobals.mixedHomeReturn = true;
						DebugLog.logInfo(logTag, "going to mixed  home screen");
					}
					AppGlobals.currentContext.startActivity(intent);
				} else if (result.equalsIgnoreCase("7") || result.equalsIgnoreCase("18") || result.equalsIgnoreCase("4")) {
					AppGlobals.pollResult = "";
					pollTimer.cancel();
					// onResult runs on the timer thread, so the text change is posted to the UI
					// thread; the screen stays open with the Cancel button still disabled.
					runOnUiThread(new Runnable() {
						public void run() {
							statusText.setText(AppGlobals.appContext.getString(R.string.unable_to_cancel_arm));
						}
					});
				}

			}
		}
	}

}
