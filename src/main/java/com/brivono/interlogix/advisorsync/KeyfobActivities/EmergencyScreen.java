/*
 * Shows the keyfob emergency screen, where the Fire, Auxiliary and Panic buttons each send an
 * emergency request naming every partition. When the client accepts a request, a RequestTask shows
 * a progress dialog and polls the global response buffer on a timer. Its handleResponse records
 * the outcome in AppGlobals.requestState and responseCode. A separate per-click Timer watches
 * requestState every 300 ms and dismisses the dialog on 1 or 2, or after maxPolls ticks, then
 * resets the state to 0. A rejected request resets the session, opens the splash screen with an
 * EXIT extra and ends the process.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class EmergencyScreen extends ExitMenuActivity implements
		RecognitionListener {
	/**
	 * Singleton used both for the request timestamp and for parsing the panel's reply status.
	 */
	private PanelXmlClient dataManager = PanelXmlClient.getInstance();
	private int tickCount = 0;
	private Helper sessionHelper = new Helper();
	/**
	 * Replaced by each new RequestTask; the click timers, onPause and onDestroy all dismiss it,
	 * but only while it is showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreate on the main thread, so a message sent from a timer thread runs
	 * handleMessage on the main thread, where a Toast can be shown.
	 */
	private Handler messageHandler;
	private SpeechRecognizer speechRecognizer;
	private boolean listening;
	private Intent recognizerIntent;
	private Button logoButton;
	private String statusText = "";
	private String partitionList = "";
	private String panelId;
	boolean isBusy = false;

	// Restarts speech recognition when the countdown finishes.
	private CountDownTimer listenRestartTimer = new CountDownTimer(5000, 50000) {
		@Override
		public void onFinish() {
			listening = false;
			// Cancelling first drops any recognition session still running before a new one is
			// started.
			speechRecognizer.cancel();
			speechRecognizer.startListening(recognizerIntent);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	};

	/**
	 * Fire counterpart of btnAuxiliary_Click and btnPanic_Click; they differ only in the type
	 * passed to requestEmergency and RequestTask.
	 */
	public void sendFireRequest() {
		panelId = dataManager.currentTimestamp();
		partitionList = "";
		// Joins partition names with commas, e.g. "Home" and "Garage" give "Home,Garage," before
		// the trailing comma is cut.
		for (int i = 0; i < AppGlobals.partitionCount; i++) {

			partitionList = partitionList + AppGlobals.partitions[i].name + ",";

		}

		// Needs at least one partition: with partitionCount 0 the string is empty and substring(0,
		// -1) throws.
		partitionList = partitionList.substring(0, partitionList.length() - 1);

		// Synchronous call; only a reply equal to okResponse starts the progress dialog and
		// polling.
		String responseIndex = AppGlobals.xmlClient.requestEmergency(
				AppGlobals.fireType, panelId, partitionList);
		if (responseIndex.compareTo(AppGlobals.okResponse) == 0) {
			// The timestamp is handed to the task as its code and later passed to
			// parseResponseStatus.
			final RequestTask requestTask = new RequestTask(panelId, AppGlobals.fireType);
			requestTask.execute(new String[0]);
			// Reset before scheduling so a count left from an earlier request cannot end this one
			// early.
			tickCount = 0;

			final Timer timer = new Timer();
			// First check after 300 ms, then every 300 ms, on the Timer's own thread rather than
			// the UI thread.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// State 1 is set by handleResponse when the reply matches successCode.
					if (AppGlobals.requestState == 1) {
						timer.cancel();
						// Back to 0 so the next request's timer does not see this request's
						// outcome.
						AppGlobals.requestState = 0;
						if (progressDialog != null  && progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}
					} else if (AppGlobals.requestState == 2) {
						// State 2 is any other reply; it is handled like success here, and any
						// error text is shown through messageHandler.
						AppGlobals.requestState = 0;
						timer.cancel();
						if (progressDialog != null  && progressDialog.isShowing()) 
						{ 
							progressDialog.dismiss();
						}	
					} else {
						// tickCount is one field shared by all three buttons and is reset at the
						// start of each request and on timeout. It gives up after maxPolls ticks, for example 10 ticks is about
						// 3 seconds.
						tickCount++;
						if (tickCount == AppGlobals.maxPolls) {
							tickCount = 0;
							timer.cancel();
							if (progressDialog != null  && progressDialog.isShowing()) 
							{ 
								progressDialog.dismiss();
							}	
						}
					}
				}
			}, 300, 300);

		} else {
			// A non-OK reply tears the session down instead of showing the dialog.
			sessionHelper.reset();

			Intent i = new Intent(getApplicationContext(),
					SplashScreen_Keyfob.class);
			// CLEAR_TOP removes activities above the splash screen if it is already in the task.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
			// Ends the whole process right after the splash screen is requested.
			System.exit(0);
		}

	}

	/**
	 * Same flow as sendFireRequest, sending auxType.
	 */
	public void btnAuxiliary_Click(View v) {
		panelId = dataManager.currentTimestamp();
		partitionList = "";
		for (int i = 0; i < AppGlobals.partitionCount; i++) {

			partitionList = partitionList + AppGlobals.partitions[i].name + ",";

		}

		partitionList = partitionList.substring(0, partitionList.length() - 1);

		String responseIndex = AppGlobals.xmlClient.requestEmergency(
				AppGlobals.auxType, panelId, partitionList);
		if (responseIndex.compareTo(AppGlobals.okResponse) == 0) {
			final RequestTask requestTask = new RequestTask(panelId, AppGlobals.auxType);
			requestTask.execute(new String[0]);
			tickCount = 0;

			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (AppGlobals.requestState == 1) 
					{
						timer.cancel();
						AppGlobals.requestState = 0;
						if (progressDialog != null  && progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}
					} 
					else if (AppGlobals.requestState == 2) 
					{
						AppGlobals.requestState = 0;
						timer.cancel();
						
						if (progressDialog != null  && progressDialog.isShowing()) 
						{ 
							progressDialog.dismiss();
						}	
					} 
					else 
					{
						tickCount++;
						if (tickCount == AppGlobals.maxPolls) {
							tickCount = 0;
							timer.cancel();
							if (progressDialog != null  && progressDialog.isShowing()) 
							{ 
								progressDialog.dismiss();
							}	
						}
					}
				}
			}, 300, 300);

		} else {
			sessionHelper.reset();

			Intent i = new Intent(getApplicationContext(),
					SplashScreen_Keyfob.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
			System.exit(0);
		}
	}

	/**
	 * Finishes this screen first, then returns to the single-partition home or the mixed home
	 * depending on the partition count.
	 */
	public void btnCancel_Click(View v) {
		finish();
		if (AppGlobals.partitionCount == 1) {
			Intent i = new Intent(this, KeyfobHome.class);
			// Passes the last screen along under "ComingFrom" for the home screen to read.
			i.putExtra("ComingFrom", AppGlobals.lastScreen);
			startActivity(i);
		} else {
			Intent i = new Intent(this, KeyfobHomeMixed.class);
			i.putExtra("ComingFrom", AppGlobals.lastScreen);
			startActivity(i);
		}
	}

	public void btnFire_Click(View v) {
		sendFireRequest();
	}
	public void btnLogo_Click(View v) {
		Intent intent = new Intent(getApplicationContext(), DealerInfo.class);
		startActivity(intent);
	}
	/**
	 * Same flow as sendFireRequest with panicType; here the partition list is built before the
	 * timestamp, which makes no difference to the request.
	 */
	public void btnPanic_Click(View v) {
		partitionList = "";
		for (int i = 0; i < AppGlobals.partitionCount; i++) {

			partitionList = partitionList + AppGlobals.partitions[i].name + ",";

		}

		partitionList = partitionList.substring(0, partitionList.length() - 1);
		panelId = dataManager.currentTimestamp();
		DebugLog.logInfo("partition", "partition" + partitionList);
		String responseIndex = AppGlobals.xmlClient.requestEmergency(
				AppGlobals.panicType, panelId, partitionList);
		DebugLog.logInfo("EmergencyScreen", "requestEmergency from EmergencyScreen");
		if (responseIndex.compareTo(AppGlobals.okResponse) == 0) {
			final RequestTask requestTask = new RequestTask(panelId, AppGlobals.panicType);
			requestTask.execute(new String[0]);
			tickCount = 0;

			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (AppGlobals.requestState == 1) 
					{
						timer.cancel();
						AppGlobals.requestState = 0;
						if (progressDialog != null  && progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}
					}
					else if (AppGlobals.requestState == 2) 
					{
						AppGlobals.requestState = 0;
						timer.cancel();
						if (progressDialog != null  && progressDialog.isShowing()) 
						{ 
							progressDialog.dismiss();
						}	

						}
					else 
					{
						tickCount++;
						if (tickCount == AppGlobals.maxPolls) 
						{						
							tickCount = 0;
							timer.cancel();
							if (progressDialog != null  && progressDialog.isShowing()) 
							{ 
								progressDialog.dismiss();
							}	
							}
					}
				}
				
			}, 300, 300);

		} else {
			sessionHelper.reset();

			Intent i = new Intent(getApplicationContext(),
					SplashScreen_Keyfob.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
			System.exit(0);
		}
	}

	public void btnstart(View v) {
		
	}

	/**
	 * Left empty so the back key does nothing; Cancel is the way out of this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onBeginningOfSpeech() {
		
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency);
		RelativeLayout customTitleBar = (RelativeLayout) findViewById(R.id.settings_back);
		customTitleBar.setBackgroundResource(AppGlobals.backgroundResource);
		// Records this screen as the app's current activity in the shared globals.
		AppGlobals.currentActivity = this;
		logoButton = (Button) findViewById(R.id.btnLogo);
		// The logo and emergency-window buttons from the shared layout are hidden on this screen.
		logoButton.setVisibility(View.GONE);
		messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// A code of -1 shows no Toast; any other code is turned into text by
				// ErrorMessages.
				if (AppGlobals.responseCode != -1) {
					statusText = ErrorMessages.getInstance().getErrorMessage(
							AppGlobals.responseCode);
					Toast.makeText(EmergencyScreen.this, statusText, Toast.LENGTH_LONG).show();

					DebugLog.logInfo("Login", "accesscode");

				}
			}

		};
		(findViewById(R.id.btnEmergencyWindow)).setVisibility(View.GONE);

	}

	/**
	 * Dismisses a dialog that is still showing so it does not outlive the activity's window.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null  && progressDialog.isShowing()) 
		{ 
			progressDialog.dismiss();
		}	
	}

	@Override
	public void onEndOfSpeech() {
		
	}

	@Override
	public void onError(int error) {
		
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		
	}

	/**
	 * Same dismissal on pause, since nothing else dismisses the dialog once the timers stop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null  && progressDialog.isShowing()) 
		{ 
			progressDialog.dismiss();
		}	
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		
	}

	@Override
	public void onResults(Bundle results) {
		
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		
	}

	/**
	 * Shows the sending dialog and starts polling for the panel's reply; outcomes reach the
	 * activity only through AppGlobals fields.
	 */
	@SuppressWarnings("rawtypes")
	private class RequestTask extends AsyncTask {
		private String result;

		/**
		 * Each task has its own poll timer and pollCount, separate from the activity's tickCount.
		 */
		Timer pollTimer = new Timer();
		private int pollCount = 0;
		private String requestType = "";
		private String accessCode;
		
		public RequestTask(String code, String requestTypeCode) {
			requestType = requestTypeCode;
			accessCode = code;
			// Assigns the outer progressDialog, so the newest task's dialog is the one the timers
			// dismiss.
			progressDialog = new ProgressDialog(EmergencyScreen.this);
		}

		/**
		 * Only schedules the polling and returns null at once; the reply is handled later on the
		 * timer thread.
		 */
		public String pollResponse(String... arg0) {
			try {
				TimerTask t = new TimerTask() {
					public void run() {

						// A buffer longer than two characters counts as a reply; shorter content
						// is treated as nothing yet.
						if (AppGlobals.responseBuffer.length() > 2) {
							pollTimer.cancel();
							handleResponse(AppGlobals.responseBuffer);

						} else {
							pollCount++;
							// Stops after maxPolls empty checks without touching requestState, so
							// the activity timer ends the wait by its own count.
							if (pollCount == AppGlobals.maxPolls) {
								pollTimer.cancel();
							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(t, 300, 300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Only null-checks its argument; the status is read from AppGlobals.responseBuffer and the
		 * task's code.
		 */
		public void handleResponse(String xmlString) {
			if (xmlString != null) {
				pollTimer.cancel();
				// Parse the response and get its status code.

				result = dataManager.parseResponseStatus(
						AppGlobals.responseBuffer, accessCode,
						AppGlobals.responseTag);
				// Cleared so a later poll does not handle the same reply twice.
				AppGlobals.responseBuffer = "";
				// A match with successCode sets state 1 and parses the code, which must be numeric
				// or parseInt throws.
				if (result.compareTo(AppGlobals.successCode) == 0) {
					AppGlobals.requestState = 1;
					AppGlobals.responseCode = Integer.parseInt(result);
				} else {
					DebugLog.logInfo("Login", "accesscode");

					AppGlobals.requestState = 2;
					// An empty status is stored as response code 2 and shows no Toast.
					if (result.equals(""))
						AppGlobals.responseCode = 2;
					else {
						AppGlobals.responseCode = Integer.parseInt(result);
						// Non-empty failure codes are shown as a Toast through the main-thread
						// handler.
						messageHandler.sendEmptyMessage(0);
					}

				}
			}
		}

		@Override
		public Object doInBackground(Object... urls) {
			// The varargs array from execute(new String[0]) is passed through as a String array.
			return pollResponse((String[]) urls);
		}

		@Override
		public void onCancelled() {
			
		}

		@Override
		public void onPostExecute(Object output) {

			// pollResponse returned null, so this call does nothing; the poll timer delivers the
			// real reply.
			handleResponse((String) output);
			
		}

		/**
		 * Runs on the UI thread before polling and picks the dialog text by request type.
		 */
		@Override
		public void onPreExecute() {
			if (requestType.equals(AppGlobals.panicType)) {
				progressDialog
						.setMessage(AppGlobals.appContext
								.getString(R.string.dialog_sending_panic_req));
			} else if (requestType.equals(AppGlobals.auxType)) {
				progressDialog
						.setMessage(AppGlobals.appContext
								.getString(R.string.dialog_sending_auxiliary_req));
			} else if (requestType.equals(AppGlobals.fireType)) {
				progressDialog.setMessage(AppGlobals.appContext
						.getString(R.string.dialog_sending_fire_req));
			} else {
				// Any type other than panic, auxiliary or fire falls back to the generic alarm
				// text.
				progressDialog.setMessage(AppGlobals.appContext
						.getString(R.string.dialog_sending_alarm_req));
			}
			progressDialog.setIndeterminate(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			// Not cancellable, so only the timer, onPause or onDestroy can close it.
			progressDialog.setCancelable(false);			
			progressDialog.show();
		}

	}

}
