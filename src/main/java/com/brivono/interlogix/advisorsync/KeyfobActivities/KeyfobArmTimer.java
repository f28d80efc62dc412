/*
 * Shows the exit-delay countdown while an arm, disarm or bypass request is pending, and watches
 * shared AppGlobals state to decide when to return home. When a protestStatus extra is present,
 * onCreate sends a bypass request and then starts ArmStatusTask, which polls
 * AppGlobals.lastResponse on its own Timer, and countdownTask, which reads the armResultState that
 * poll sets every 300 ms. A success result waits for the countdown to end before going home, while
 * other results, or running out of ticks, go home at once. Cancel stops countdownTask and chains
 * ArmSessionTask into CancelAlarmTask, each sending a request and polling for its answer. A
 * request that can't be sent resets the session and ends the process through the splash screen.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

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

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class KeyfobArmTimer extends ExitMenuActivity {

	/**
	 * Created and scheduled on timer only after onCreate's request is sent. It is stopped by its
	 * own branches or by btnCancelArm_Click cancelling timer.
	 */
	public static TimerTask countdownTask = null;
	private TextView countText;
	/**
	 * Counts countdownTask ticks that bring no decisive armResultState; reaching maxPollAttempts
	 * ends the wait with errorCode 3.
	 */
	private int tickCount = 0;
	public String comingFrom = "";
	protected boolean keepAlive = true;
	protected int pollInterval = 5000;


	int attempts = 0;

	private PanelXmlClient securityApi = PanelXmlClient.getInstance();
	public int pendingAction = 0;
	public String sessionId = "";
	public String sessionKey = "";
	public String armSessionId = "";
	private Helper sessionManager = new Helper();
	/**
	 * Runs countdownTask only. A cancelled java.util.Timer accepts no new tasks, so after Cancel
	 * the countdown poll cannot be resumed on this screen.
	 */
	final Timer timer = new Timer();
	private String logTag ="KeyfobArmTimer";
	private String protestStatus;
	private String armState;
	private Handler handler;
	TextView statusText;
	private Button cancelButton;
	private String lastStatus = ""; 

	/**
	 * When ComingFrom is "Arming" in any case, finish does nothing, so each path below that calls
	 * finish() still starts the next screen but leaves this one open.
	 */
	@Override
	public void finish()
	{

		if(!comingFrom.equalsIgnoreCase("Arming"))
		{
			super.finish();
		}
	}
	/**
	 * Ignores the back key while a request is in flight.
	 */
	@Override
	public void onBackPressed() 
	{}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Make Screen Always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.remote_timer);
		overridePendingTransition(0, 0);    

		AppGlobals.currentActivity=this;	
		// Resets the shared flags so countdownTask starts from state 0 and not from a previous
		// attempt's result.
		AppGlobals.armRequested = false;
		AppGlobals.timeoutSeconds = "60";
		AppGlobals.armResultState=0;

		final RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.settings_back);
		layout.setBackgroundResource(AppGlobals.backgroundResource);

		Intent i = getIntent();
		Bundle b = i.getExtras();
		comingFrom = b.getString("ComingFrom");
		protestStatus=b.getString("protestStatus");
		statusText = (TextView)findViewById(R.id.textStatusone);		
		countText = (TextView)findViewById(R.id.count);

		// Stops the arm screen's status poll and the keypad's poll, if they were started, before
		// this screen begins its own.
		if(KeyfobArmScreen.statusCheckTask!=null)
			KeyfobArmScreen.statusCheckTask.cancel();

		if(SecurityKeypad_Keyfob.pollTask!=null)
			SecurityKeypad_Keyfob.pollTask.cancel();


		countText.setText("");
		DebugLog.logInfo("keyfobhome", "Globals.EXIT_TIME"+AppGlobals.exitTime);

		// exitTime is read as minutes: "2" gives 2 * 1000 * 60 = 120000 ms, counted down in 1000
		// ms steps.
		AppGlobals.millisUntilFinished= Long.parseLong(AppGlobals.exitTime)*1000*60;


		cancelButton = (Button)findViewById(R.id.btnCancel);
		cancelButton.setVisibility(View.INVISIBLE);
		// Kept in AppGlobals so onDestroy and CancelAlarmTask can cancel it from outside this
		// instance.
		AppGlobals.armCountDownTimer =new AppGlobals.ArmCountDownTimer(AppGlobals.millisUntilFinished, 1000,countText,cancelButton);
		DebugLog.logInfo("", "Globals.mmillisUntilFinished" + AppGlobals.millisUntilFinished);

		// Picks the status text by mode, home or mixed alike; an unknown ComingFrom gets the
		// generic arming text.
		if (comingFrom.equals(AppGlobals.armStayHome)||comingFrom.equals(AppGlobals.armStayMixed))
		{
			statusText.setText(AppGlobals.appContext.getString(R.string.arm_stay_in_progress));

		}
		else if (comingFrom.equals(AppGlobals.armNightHome)||comingFrom.equals(AppGlobals.armNightMixed))
		{
			statusText.setText(AppGlobals.appContext.getString(R.string.arm_night_in_progress));
		}
		else if (comingFrom.equals(AppGlobals.armAwayHome)||comingFrom.equals(AppGlobals.armAwayMixed))
		{
			statusText.setText(AppGlobals.appContext.getString(R.string.arm_away_in_progress));
		}
		else if (comingFrom.equals(AppGlobals.disarmHome)||comingFrom.equals(AppGlobals.disarmMixed))
		{
			statusText.setText(AppGlobals.appContext.getString(R.string.disarming_in_progress));

		}
		else
		{
			statusText.setText(AppGlobals.appContext.getString(R.string.arming_in_progress));
		}

		// This timestamp is the session id that the bypass request and ArmStatusTask share.
		sessionId = securityApi.currentTimestamp();

		// With no protestStatus, no request is sent and only the countdown runs; with one, the
		// countdown runs once the bypass request has been sent.
		if(protestStatus!=null)
		{	
			if (protestStatus.equals(AppGlobals.protestStatusOpen) ) {
				armState = securityApi.buildBypassRequest(sessionId);
			}
			else if (protestStatus.equals(AppGlobals.protestStatusFault)){
				armState = securityApi.buildBypassRequest(sessionId);
			} 
			else if (protestStatus.equals(AppGlobals.protestStatusBypass))
			{
				armState = securityApi.buildBypassRequest(sessionId);
			}

			// Only the requestSent answer starts the countdown and both polls.
			if (armState.compareTo(AppGlobals.requestSent) == 0)
			{
				AppGlobals.armCountDownTimer.start();
				new ArmStatusTask(sessionId).execute(new String[0]); 
				countdownTask=new TimerTask() {					

					@Override
					public void run() {
						// On success, each tick returns early while the exit countdown is still
						// running, so the screen stays for the whole delay; tickCount does not
						// rise meanwhile.
						if(AppGlobals.armResultState==1)
						{
							if (AppGlobals.countDownRunning)
								return;
							AppGlobals.armResultState=0;

							// Cancelling the Timer from inside its own task is allowed; the
							// current run still completes.
							timer.cancel();
							countdownTask.cancel();						
							finish();
							Intent i = null;
							// A single partition goes back to KeyfobHome and any other count to
							// KeyfobHomeMixed; every branch below makes the same choice.
							if (AppGlobals.partitionCount == 1) {			
								i = new Intent(KeyfobArmTimer.this, KeyfobHome.class);	
							}
							else {
								i = new Intent(KeyfobArmTimer.this, KeyfobHomeMixed.class);	
							}


							i.putExtra("ComingFrom", AppGlobals.returnHome);
							startActivity(i);
						}
						else if(AppGlobals.armResultState==10)
						{
							AppGlobals.armResultState=0;
							timer.cancel();
							countdownTask.cancel();

							finish();
							Intent i = null;
							if (AppGlobals.partitionCount == 1) {			
								i = new Intent(KeyfobArmTimer.this, KeyfobHome.class);	
							}
							else {
								i = new Intent(KeyfobArmTimer.this, KeyfobHomeMixed.class);	
							}
							startActivity(i);

						}
						else if(AppGlobals.armResultState==2)
						{
							AppGlobals.armResultState=0;
							timer.cancel();
							countdownTask.cancel();

							finish();
							Intent i = null;
							if (AppGlobals.partitionCount == 1) {			
								i = new Intent(KeyfobArmTimer.this, KeyfobHome.class);	
							}
							else {
								i = new Intent(KeyfobArmTimer.this, KeyfobHomeMixed.class);	
							}

							i.putExtra("ComingFrom", AppGlobals.returnHome);
							startActivity(i);

						}
						else
						{
							// With the 300 ms period, maxPollAttempts of 200 would give up after
							// about 60 s of ticks with no result.
							tickCount++;
							if(tickCount == AppGlobals.maxPollAttempts)
							{
								tickCount=0;
								AppGlobals.armResultState=0;
								timer.cancel();
								countdownTask.cancel(); 
								AppGlobals.errorCode=3;
								finish();
								Intent i = null;
								if (AppGlobals.partitionCount == 1) {			
									i = new Intent(KeyfobArmTimer.this, KeyfobHome.class);	
								}
								else {
									i = new Intent(KeyfobArmTimer.this, KeyfobHomeMixed.class);	
								}

								i.putExtra("ComingFrom", AppGlobals.returnHome);
								startActivity(i);

							}
						}

					}
				};
				// First run after 300 ms, then every 300 ms on timer's own thread.
				timer.scheduleAtFixedRate(countdownTask,300,300);
			}
			else { // request failed: reset the session and exit

				// The splash screen is started with CLEAR_TOP and EXIT true, and System.exit(0)
				// then ends the process, so nothing after this runs.
				sessionManager.reset();

				Intent intent = new Intent(this, SplashScreen_Keyfob.class);	
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				System.exit(0);


			}
		}
		else
		{

			// Without a request only the countdown runs; no poll or countdownTask is started.
			AppGlobals.armCountDownTimer.start();
		}

		// A Handler built with no Looper binds to the thread that creates it, here the main
		// thread, so messages sent from the poll timer thread are handled there.
		handler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{

				if(AppGlobals.errorCode !=-1)
				{

					ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
					if(AppGlobals.errorCode ==0)
					{

						// Clears the alarm, trouble and tamper flags after a disarm, or after an
						// arm that reported success.
						if (comingFrom.equals(AppGlobals.disarmHome)||comingFrom.equals(AppGlobals.disarmMixed)||AppGlobals.armResultState==1)
						{
							AppGlobals.alarmActive=false;		
							AppGlobals.troubleActive=false;
							AppGlobals.tamperActive=false;	
						}						
					}
					else if (!comingFrom.equals(AppGlobals.disarmHome) && comingFrom.equals(AppGlobals.disarmMixed))
					{

					}

				}			

			}

		};


	} 

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the shared countdown and clears countDownRunning, the flag that countdownTask's
		// success branch waits on.
		if(AppGlobals.armCountDownTimer != null){
			AppGlobals.armCountDownTimer.cancel();
			AppGlobals.countDownRunning=false;
			AppGlobals.armCountDownTimer = null;
		}	
	}

	//arming
	private class ArmStatusTask extends AsyncTask {
		private String sessionId;
		private String result;
		Timer pollTimer = new Timer();

		public ArmStatusTask(String currentSessionId) { 
			sessionId=currentSessionId;
		}

		private int attempts = 0;
		/**
		 * Schedules pollTimer and returns null at once, so onPostExecute always passes null and
		 * its onResult call does nothing. The real result comes from the timer thread once
		 * lastResponse is longer than two characters.
		 */
		public String poll(final String... params) {

			try {

				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {

						if(AppGlobals.lastResponse.length()>2)
						{	

							pollTimer.cancel();
							onResult(AppGlobals.lastResponse);
						}
						else
						{
							attempts++;
							// After maxPollAttempts empty ticks the poll stops without changing
							// any state; countdownTask's own tick limit then ends the wait.
							if (attempts == AppGlobals.maxPollAttempts) 
							{					
								pollTimer.cancel();
							}
						}
					}					

				};
				pollTimer.scheduleAtFixedRate(timerTask, 300, 300);
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return null;
		}
		@Override
		public void onPreExecute() {				
		}

		@Override
		public Object doInBackground(Object... params) {
			return poll((String[])params);
		}

		@Override
		public void onPostExecute(Object response) {
			onResult((String) response);
		}

		public void onResult(String response) {		
			if(response!=null){			
				pollTimer.cancel();	    			
				// Parses AppGlobals.lastResponse rather than the argument; on the timer path they
				// are the same string. Any result other than success, open, fault or bypass
				// changes nothing, so countdownTask later times out.
				result = securityApi.confirmCancelStatus(AppGlobals.lastResponse, sessionId,AppGlobals.responseKey);
				DebugLog.logInfo(logTag,"arming status:"+result);
				// Success sets armResultState 1, which countdownTask acts on once the exit delay has
				// been counted down, so the screen stays through it; errorCode 0 is for the handler.
				// An open, fault or bypass result sets 10 and is kept in lastArmStatus.
				if(result.compareTo(AppGlobals.armSuccessStatus)==0)
				{
					AppGlobals.lastResponse = "";

					AppGlobals.armResultState=1;
					AppGlobals.lastResponse = "";					
					AppGlobals.errorCode=0;
					handler.sendEmptyMessage(0);				

				}
				else if (result.compareTo(AppGlobals.protestStatusOpen) == 0 ||
						result.compareTo(AppGlobals.protestStatusFault) == 0 ||
						result.compareTo(AppGlobals.protestStatusBypass) == 0) 
				{
					AppGlobals.lastResponse = "";
					AppGlobals.lastArmStatus=result;
					AppGlobals.armResultState=10;

					securityApi.parseEvents(response, sessionId,AppGlobals.responseKey);

				}			 
			} 
		}
		@Override
		public void onCancelled() {
		}
	}


	private class ArmSessionTask extends AsyncTask {
		private String sessionId;
		private String result;
		Timer pollTimer = new Timer();

		public ArmSessionTask(String currentSessionId) { 
			sessionId=currentSessionId;
		}

		private int attempts = 0;
		/**
		 * Polls the same way as ArmStatusTask, for the answer to btnCancelArm_Click's
		 * cancel-session request.
		 */
		public String poll(final String... params) {

			try {

				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {

						if(AppGlobals.lastResponse.length()>2)
						{	

							pollTimer.cancel();
							onResult(AppGlobals.lastResponse);
						}
						else
						{
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) 
							{					
								pollTimer.cancel();
							}
						}
					}					

				};
				pollTimer.scheduleAtFixedRate(timerTask, 300, 300);
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return null;
		}
		@Override
		public void onPreExecute() {				
		}

		@Override
		public Object doInBackground(Object... params) {
			return poll((String[])params);
		}

		@Override
		public void onPostExecute(Object response) {
			onResult((String) response);
		}

		public void onResult(String response) {		
			if(response!=null){
				DebugLog.logInfo(logTag,"arming result:"+response);
				// This status is only logged; cancelArm is sent whatever it is.
				result = securityApi.getCancelStatus(AppGlobals.lastResponse, sessionId,AppGlobals.responseKey);

				DebugLog.logInfo(logTag,"arming status getnmpArmSessionResponse keyfob Arm timer: "+result);    				
				AppGlobals.lastResponse = "";
				DebugLog.logInfo(logTag,"arming status getnmpArmSessionResponse: status "+result);		        			
				// The new timestamp becomes the id that CancelAlarmTask looks for in responses.
				armSessionId = securityApi.currentTimestamp();
				String call = securityApi.cancelArm(armSessionId, "1");
				if(call.equalsIgnoreCase(AppGlobals.requestSent))
				{
					AppGlobals.pendingCommand =5;
					CancelAlarmTask cat = new CancelAlarmTask(armSessionId);
					cat.execute(new String[0]);
				}
			} 
		}
		@Override
		public void onCancelled() {
		}
	}

	private class CancelAlarmTask extends AsyncTask {
		private String sessionId;
		private String result;
		Timer pollTimer = new Timer();

		public CancelAlarmTask(String currentSessionId) { 
			sessionId=currentSessionId;

		}

		private int attempts = 0;
		protected String poll(final String... params) {
			try {
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {

						// Only a response carrying this task's sessionId ends the poll. A
						// non-empty response for another id neither stops it nor counts toward
						// maxPollAttempts.
						if(AppGlobals.lastResponse.length()>2)
						{	if (AppGlobals.lastResponse.contains(sessionId)) {
							pollTimer.cancel();
							onResult(AppGlobals.lastResponse);
						}
						}
						else
						{
							attempts++;
							if (attempts == AppGlobals.maxPollAttempts) 
							{					
								pollTimer.cancel();
							}
						}
					}					
				};
				pollTimer.scheduleAtFixedRate(timerTask, 300, 300);
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return null;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return poll((String[])params);
		}

		@Override
		public void onPostExecute(Object response) {
			onResult((String) response);
		}

		public void onResult(String response) {		
			if(response!=null){
				result = securityApi.getResponseStatus(AppGlobals.lastResponse, sessionId,AppGlobals.responseKey);

				DebugLog.logInfo(logTag,"arming status:"+result);
				DebugLog.logInfo(logTag,"arming status: responsecancelalarm"+result.compareTo(AppGlobals.armSuccessStatus)); 
				// "0" returns home as a disarm; "7", "18" and "4" keep the screen and show a
				// message; any other status does nothing.
				if (result.equalsIgnoreCase("0"))
				{		

					AppGlobals.lastResponse = "";
					// Stops the countdown so its display stops before this screen is finished.
					if (AppGlobals.armCountDownTimer != null) {
						AppGlobals.armCountDownTimer.cancel();
						AppGlobals.countDownRunning = false;
						AppGlobals.armCountDownTimer = null;
					}
					pollTimer.cancel();
					if (AppGlobals.armCountDownTimer != null) {
						AppGlobals.armCountDownTimer.cancel();
						AppGlobals.countDownRunning = false;
						AppGlobals.armCountDownTimer = null;
					}
					// currentActivity was set to this screen in onCreate; its finish() still does
					// nothing when ComingFrom is "Arming".
					AppGlobals.currentActivity.finish();
					Intent i = null;
					if (AppGlobals.partitionCount == 1) {			
						i = new Intent(AppGlobals.currentActivity, KeyfobHome.class);	
						// The home screen is told it arrives from a disarm, home or mixed to match
						// the partition count.
						i.putExtra("ComingFrom", AppGlobals.disarmHome);		
					}
					else {
						i = new Intent(AppGlobals.currentActivity, KeyfobHomeMixed.class);
						i.putExtra("ComingFrom", AppGlobals.disarmMixed);
					}


					AppGlobals.currentActivity.startActivity(i);

				}
				else if(result.equalsIgnoreCase("7") || result.equalsIgnoreCase("18") || result.equalsIgnoreCase("4"))
				{
					
					// onResult runs on pollTimer's thread, so the TextView is changed through
					// runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							statusText.setText(AppGlobals.appContext.getString(R.string.unable_to_cancel_arm));
						}
					});

				}
			} 
		}
	}

	/**
	 * Cancels arming
	 */
	public void btnCancelArm_Click(View v) {
		// Stops countdownTask for good; from here only CancelAlarmTask's "0" result goes home.
		timer.cancel();
		// Disabled so a second press cannot open another cancel session.
		cancelButton.setEnabled(false);
		String cancel;
		statusText.setText(AppGlobals.appContext.getString(R.string.cancel_arm_in_progress));		
		sessionKey = securityApi.currentTimestamp();		
		AppGlobals.armRequested = false;
		cancel = securityApi.cancelSession(sessionKey);
		// The cancel session id is also published in AppGlobals.
		AppGlobals.cancelSessionId = sessionKey;
		if(cancel.compareTo(AppGlobals.requestSent)==0)
		{
			ArmSessionTask cst = new ArmSessionTask(sessionKey);
			cst.execute(new String[0]);
		}
		else
		{
			// Same exit as a failed send in onCreate: reset the session, relaunch the splash
			// screen with EXIT true, and end the process.
			sessionManager.reset();
			Intent intent = new Intent(this,SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);
		}		
	}

}
