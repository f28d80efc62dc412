/*
 * Runs an automatic two-step sign-in to the panel behind a non-cancelable progress dialog, then
 * opens a home screen. onCreate sends the first login and, if that call succeeds, starts a
 * LoginTask whose timer watches the shared AppGlobals.receivedResponse buffer for a reply carrying
 * its session id; the task reports back only through AppGlobals.eightDigitCode. A 300 ms timer in
 * onCreate watches that flag and, on success, sends the access-code login, starts an
 * AccessCheckTask and a second timer that waits on AppGlobals.raslWaitCount in the same way.
 * Failures are reported by writing AppGlobals.errorCode, sometimes followed by a message to
 * messageHandler.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.Menu.ExitPopup;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.Remote_Home_Dummy;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class AutoLogin extends ExitMenuActivity
{
	public ProgressDialog progressDialog ;

	String sessionId ;
	/**
	 * Shared by both polling timers in onCreate and reset to 0 only when one of them reaches
	 * AppGlobals.maxPollCount, so the access-check timer counts on from the ticks already spent
	 * waiting for the login reply.
	 */
	int retryCount = 0 ;
	String loginResult ;

	PanelXmlClient serverClient = PanelXmlClient.getInstance() ;

	Handler messageHandler ;

	/**
	 * Reset on each failure path before the activity leaves or gives up.
	 */
	private Helper sessionHandler = new Helper() ;
	
	// Disable the back button
	@Override
	public void onBackPressed() {
		// We do nothing
		return ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.utc_splashscreen);

		// Set the background
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.settings_back);
		layout.setBackgroundResource(AppGlobals.backgroundResource);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_authentication));
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
		// Neither back nor a touch outside closes the dialog; only onPause or onDestroy dismisses
		// it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		// The same id is handed to LoginTask, which accepts a buffered reply only if it contains
		// this id.
		sessionId = AppGlobals.loginManager.newSessionId();
		
		DebugLog.logInfo("autologin first", "first"+AppGlobals.userSettings.isFirstLogin());

		if(AppGlobals.userSettings.isFirstLogin())
		{	
			loginResult = AppGlobals.loginManager.firstLogin(sessionId, AppGlobals.panelHost, AppGlobals.panelPort, AppGlobals.panelAccount, AppGlobals.userSettings.getLoginCredential());
			
		}
		
		else 
		{
			loginResult = AppGlobals.loginManager.login(sessionId, AppGlobals.panelHost, AppGlobals.panelPort, AppGlobals.panelAccount, AppGlobals.userSettings.getLoginCredential());
		}
		// A compareTo result of 0 means the call returned the request success code; the panel's
		// reply is then awaited through AppGlobals.receivedResponse by LoginTask.
		if (loginResult.compareTo(AppGlobals.requestSuccessCode) == 0)
		{
			// poll for the login response
			new LoginTask(sessionId).execute();

			final Timer statusTimer = new Timer();

			TimerTask pollTask = new TimerTask()
			{
				public void run()
				{
					// Poll until we get a value other than the default, or an arbitrary fixed number of times
					if(AppGlobals.eightDigitCode == 1)
					{
						// The flag is cleared first so a later run of this poll does not act on a
						// stale value, and raslWaitCount is cleared for the same reason before the
						// access check starts.
						AppGlobals.eightDigitCode = 0 ;
						statusTimer.cancel();

						AppGlobals.raslWaitCount = 0 ;
						
						// The second step uses a fresh timestamp as its session id, while
						// LoginTask keeps the id it was built with, so each task matches only
						// replies to its own request.
						sessionId = serverClient.currentTimestamp();
						loginResult = serverClient.requestLogin(AppGlobals.userSettings.getAccessCode(), sessionId);
						if (loginResult.compareTo(AppGlobals.requestSuccessCode) == 0)
	{
							// do access check polling
							new AccessCheckTask(sessionId).execute();

							final Timer timer = new Timer();

							TimerTask task = new TimerTask()
	{
								public void run()
	{
									// Poll until we get a value other than the default, or an arbitrary fixed number of times
									if(AppGlobals.raslWaitCount == 1)
	{
										// Unlike the outer flag, raslWaitCount is left at 1 here;
										// the outer timer clears it before the next access check
										// begins.
										timer.cancel();

										AppGlobals.activeAccessCode = AppGlobals.userSettings.getAccessCode();
										
										// An empty comingFrom opens the dummy home screen for the
										// app type; otherwise homeScreenType 1 selects the plain
										// home and any other value the mixed one, and comingFrom
										// is forwarded as the ComingFrom extra.
										if (AppGlobals.comingFrom.equals(""))
										{
											Intent intent = null;
											
											if (AppGlobals.isRemoteApp)
												intent = new Intent(AutoLogin.this, Remote_Home_Dummy.class);
											else
												intent = new Intent(AutoLogin.this, Keyfob_Home_Dummy.class);
											
											AutoLogin.this.startActivity(intent);
	}
										else
	{
											Intent intent = null;
											
											if (AppGlobals.isRemoteApp)
											{
												if (AppGlobals.homeScreenType == 1)
													intent = new Intent(AutoLogin.this, RemoteHome.class);
												else
													intent = new Intent(AutoLogin.this, RemoteHomeMixed.class);
											}
											else
											{
												if (AppGlobals.homeScreenType == 1)
													intent = new Intent(AutoLogin.this, KeyfobHome.class);
												else
													intent = new Intent(AutoLogin.this, KeyfobHomeMixed.class);
											}
								
											intent.putExtra("ComingFrom", AppGlobals.comingFrom);
											
											AutoLogin.this.startActivity(intent);

										}
	}
									else if(AppGlobals.raslWaitCount == 2)
	{
										// A value of 2 abandons the access check: the flag and the
										// login token are cleared and the timer stops without
										// navigating or setting errorCode.
										AppGlobals.raslWaitCount = 0 ;
										
										AppGlobals.loginToken = "";
										
										timer.cancel();
	}
									else
	{
										retryCount++ ;
										
										if(retryCount == AppGlobals.maxPollCount)
	{
											retryCount = 0 ;
											
											timer.cancel();
											
			                                AppGlobals.errorCode = 3;
	}
	}
	}
							};
							timer.scheduleAtFixedRate(task, 300, 300);
	}
						else
	{
							// Reached when the access-code request is refused; the user is sent to
							// ExitPopup with the auto-mode-failed text.
							sessionHandler.reset();
							
							Intent registerIntent = new Intent(AutoLogin.this, ExitPopup.class);
							registerIntent.putExtra("ComingFrom", getString(R.string.auto_mode_failed));
							startActivity(registerIntent);
	}
	}
					else if(AppGlobals.eightDigitCode == 2)
	{
						// LoginTask sets 2 for any rejected reply other than 101 and 11, and has
						// already set errorCode, so this timer only stops.
						AppGlobals.eightDigitCode = 0 ;
						statusTimer.cancel();
	}
					else
	{
						// Still 0 means no reply yet, a 101 reply, or an 11 reply. After
						// maxPollCount ticks errorCode becomes 3 and the helper is reset.
						retryCount++ ;
						
						if(retryCount == AppGlobals.maxPollCount)
	{
							retryCount = 0 ;
							
							statusTimer.cancel();
							
	                        AppGlobals.errorCode = 3;

	                        sessionHandler.reset();
	}
	}
	}
			};
			// Both timers first fire after 300 ms and then every 300 ms, so the wait is bounded by
			// maxPollCount ticks; for example a maxPollCount of 100 gives up after about 30
			// seconds.
			statusTimer.scheduleAtFixedRate(pollTask, 300, 300);
	}
		else
    	{
			// The first request failed: the splash screen is started with CLEAR_TOP and the EXIT
			// extra, then System.exit ends the process.
			sessionHandler.reset();
			
    		Intent exit = new Intent(this, SplashScreen_Keyfob.class);
    		exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		exit.putExtra("EXIT", true);
    		startActivity(exit);
    		System.exit(0);
    	}

		// Created on the main thread, so its messages are handled there; the tasks use it only
		// from timer ticks, the first of which is delayed 300 ms.
		messageHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// -1 means there is no error to report; any other code is passed to ErrorMessages.
				if (AppGlobals.errorCode != -1)
				{
					ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
				}
			}
		}; 

	}
 
 // Cancel the login progress dialog when this activity is no longer active
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Nothing shows the dialog again on resume, so after a pause the login goes on without it.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	/**
	 * Waits for the panel's reply to the access-code login and turns it into
	 * AppGlobals.raslWaitCount. doInBackground only schedules the timer and returns null, so
	 * processResponse(null) from onPostExecute does nothing; the reply is handled on the timer
	 * thread.
	 */
	private class AccessCheckTask extends AsyncTask<String, String, String> {

		private String sessionId;
		private String result = "";

		private PanelXmlClient serverClient = PanelXmlClient.getInstance();

		/**
		 * Cancelled on a matched reply, after maxPollCount unmatched ticks, or in processResponse;
		 * a java.util.Timer cannot be scheduled again after cancel, so each task instance polls
		 * only once.
		 */
		Timer pollTimer = new Timer();
		private int pollCount = 0;

		public AccessCheckTask(String sessionId)
		{
			this.sessionId = sessionId;
		}

		// 		Begin task

		@Override
		protected void onPreExecute() {
		}

		protected String pollForResponse(String... params)
		{
			// Poll the shared response buffer until a response arrives. Give up after a fixed number of attempts
			try
			{
				TimerTask pollTask = new TimerTask() {

					public void run()
					{
						// A buffer of two characters or fewer, or a reply to another request, is
						// treated as no reply yet.
						if(AppGlobals.receivedResponse.length() > 2 && AppGlobals.receivedResponse.contains(sessionId))
						{
							pollTimer.cancel();
							processResponse(AppGlobals.receivedResponse);
						}
						else
	{
							pollCount++;

							if(pollCount == AppGlobals.maxPollCount)
	{
								pollTimer.cancel();
	}
	}
	}
				};
				pollTimer.scheduleAtFixedRate(pollTask, 300, 300);
	}
			catch(Exception e) {
				e.printStackTrace();
	}
			return null;
	}

		protected void processResponse(String response)
		{
			if(response != null)
	{
				pollTimer.cancel();

				result = AutoLogin.this.serverClient.parseLoginResponse(response, sessionId, AppGlobals.loginToken);
				// The buffer is cleared after parsing so that a later poll does not match the same
				// reply again.
				AppGlobals.receivedResponse = "";
				try
	{
					if(result.compareTo(AppGlobals.responseSuccessCode) == 0)
	{
						AppGlobals.raslWaitCount = 1 ;
						// parseInt throws if the success code is not numeric, which sends control
						// to the catch below.
						AppGlobals.errorCode = Integer.parseInt(result);
	}
					else if(result.equalsIgnoreCase(AppGlobals.accessLockedCode))
	{
						// This runs on the timer thread, so the dialog text is changed through
						// runOnUiThread; raslWaitCount stays unchanged, so the outer timer keeps
						// counting towards maxPollCount.
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								progressDialog.setMessage(AppGlobals.appContext.getString(R.string.Accesstosystemlocked));
	}
	
							});
	}
					else if (result.equals(""))
	{
						
	}
	}
				catch(Exception ex)
	{
					ex.printStackTrace();
					
	                // Any exception here, such as a non-numeric code in parseInt, becomes
	                // errorCode 3 and is posted to messageHandler.
	                AppGlobals.errorCode = 3;
	                messageHandler.sendEmptyMessage(0);
	}
	}
	}

		@Override
		protected String doInBackground(String... params) {

			return pollForResponse(params);
	}

		@Override
		protected void onPostExecute(String response) {
			processResponse(response);
	}

	}

	/**
	 * Same polling scheme as AccessCheckTask, but for the first login's reply, parsed with
	 * parseResponseStatus; outcomes go into AppGlobals.eightDigitCode.
	 */
	private class LoginTask extends AsyncTask<String, String, String> {

		private String sessionId;
		private String result;

		Timer pollTimer = new Timer();
		private int pollCount = 0;

		public LoginTask(String sessionId)
		{
			this.sessionId = sessionId;
		}

		// 		Begin task

		@Override
		protected void onPreExecute() {
	}

		public String pollForResponse(String... params)
		{
			// Poll the shared response buffer until a response arrives. Give up after a fixed number of attempts
			try
			{
				TimerTask pollTask = new TimerTask() {

					public void run()
					{
						if(AppGlobals.receivedResponse.length() > 2 && AppGlobals.receivedResponse.contains(sessionId))
						{
							pollTimer.cancel();
							processResponse(AppGlobals.receivedResponse);
						}
						else
	{
							pollCount++;
			
							if(pollCount == AppGlobals.maxPollCount)
	{
								pollTimer.cancel();
	}
	}
	}
				};
				pollTimer.scheduleAtFixedRate(pollTask, 300, 300);
	}
			catch(Exception e) {
				e.printStackTrace();
	}
			return null;
	}

		public void processResponse(String response)
		{
			if(response != null)
	{
				pollTimer.cancel();

				result = serverClient.parseResponseStatus(response, sessionId, AppGlobals.loginToken);
				AppGlobals.receivedResponse = "";
				try
	{
					if(result.compareTo(AppGlobals.responseSuccessCode) == 0)
	{
						AppGlobals.eightDigitCode = 1 ;
						AppGlobals.errorCode = Integer.parseInt(result);
	}
	
					else if(!result.equalsIgnoreCase("101"))
					{
						// An 11 reply sets errorCode 11 and posts it, but leaves eightDigitCode at
						// 0.
						if(result.equalsIgnoreCase("11"))
						{
							AppGlobals.errorCode = 11;
							
							DebugLog.logInfo("Login", AppGlobals.errorCode + "");
							
							messageHandler.sendEmptyMessage(0);
						}
						else
						{
							// Any other reply stops the outer timer; an empty result maps to
							// errorCode 2, a value such as "7" maps to 7, and a non-numeric one
							// reaches the catch and becomes errorCode 3.
							AppGlobals.eightDigitCode = 2 ;
							
							if(result.equals(""))
		{
								AppGlobals.errorCode = 2;
		}
							else
		{
								AppGlobals.errorCode = Integer.parseInt(result);
		}
		}
		}
	}
				catch(Exception ex)
	{
					ex.printStackTrace();
					
	                AppGlobals.errorCode = 3;
	}
	}
	}

		@Override
		public String doInBackground(String... params) {

			return pollForResponse(params);
	}

		@Override
		public void onPostExecute(String response) {
			processResponse(response);
	}
	}
}
