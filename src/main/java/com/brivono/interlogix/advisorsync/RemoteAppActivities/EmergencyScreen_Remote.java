/*
 * Shows an emergency screen whose Panic, Auxiliary and Fire buttons each send an emergency request
 * for every partition to the panel and then track the reply. A click builds a comma-separated
 * partition list and calls requestEmergency with a timestamp session id. On success it starts a
 * SendRequestTask, which shows a progress dialog and polls AppGlobals.panelResponse every 300 ms,
 * and a separate Timer that watches AppGlobals.requestState to dismiss that dialog. The task's
 * handleResult parses the reply, sets requestState and errorCode, and on a coded failure posts to
 * messageHandler so the UI thread shows the error text. If requestEmergency is refused, the device
 * id is reset and the app restarts at the keyfob splash screen and exits.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

/************************************************************************
 *
 * @purpose             : Emergency Activity
 * Emergency options displayed here and Panic button sends Panic
 * Auxiliary button sends Auxiliary.
 *
 *
 ***********************************************************************/
public class EmergencyScreen_Remote extends ExitMenuActivity implements
		RecognitionListener {
	/***********************************************************************
	 * Declarations
	 ***********************************************************************/
	// Access code error message for the panel's response
	private String accessCodeText = "";

	boolean exitRequested = false;
	/**
	 * Shared client, used here both to make session timestamps and to parse the panel's reply.
	 */
	private PanelXmlClient client = PanelXmlClient.getInstance();
	/**
	 * Counts watcher ticks that pass while requestState is still 0; the Panic, Auxiliary and Fire
	 * watchers all use this one field.
	 */
	private int retryCount =0;
	/**
	 * Its reset() runs just before the app restarts at the splash screen when a request is
	 * refused.
	 */
	private Helper deviceId=new Helper();
	/**
	 * Each SendRequestTask constructor replaces this with a new dialog, so the watchers, onPause
	 * and onDestroy always act on the latest one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Built in onCreate on the UI thread, so the Toast runs there even though sendEmptyMessage is
	 * called from a Timer thread.
	 */
	private Handler messageHandler = null;
	/**
	 * Timestamp from the client; it is sent with the request and is also the access code that
	 * SendRequestTask passes to parseResponseStatus.
	 */
	private String sessionId;
	/**
	 * Partition numbers joined by commas, rebuilt from scratch on every button click.
	 */
	private String zoneList="";



	/**
	 * The recognizer fields are used only by retryTimer below.
	 */
	private SpeechRecognizer speechRecognizer;
	private boolean listening;
	private Intent recognizerIntent;
	

	/***********************************************************************
	 * Start oncreate--- button setting
	 ***********************************************************************/
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency);

		 RelativeLayout linearlayout = (RelativeLayout) findViewById(R.id.settings_back);
	        linearlayout.setBackgroundResource(AppGlobals.backgroundResource);
	        
	        AppGlobals.currentActivity = this;

		// The message itself carries nothing; the handler reads AppGlobals.errorCode, and -1 means
		// there is no error to show.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message response) {
				if (AppGlobals.errorCode != -1) {
					ErrorMessages errHandler = ErrorMessages.getInstance();
					accessCodeText = errHandler.getErrorMessage(AppGlobals.errorCode);
					Toast.makeText(EmergencyScreen_Remote.this, accessCodeText, Toast.LENGTH_LONG).show();
					DebugLog.logInfo(
							"Login",
							"accesscode");
				}
			}
		};

		findViewById(R.id.btnEmergencyWindow).setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A dialog still showing when the screen pauses is dismissed here; a running watcher later
		// finds it not showing and skips its own dismiss.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}



	/***************************************************************************
	 * This method is responsible for onclick event on the ADVISOR icon and goes
	 * to the Dealer info Activity.
	 ***************************************************************************/

	public void btnLogo_Click(View v) {
		Intent intent = new Intent(getApplicationContext(), DealerInfo.class);
		startActivity(intent);

	}


	/***************************************************************************
	 * This method is responsible for onclick event on the Cancel button,
	 * and returns to the home screen.
	 ***************************************************************************/
	public void btnCancel_Click(View view) {

		// finish() runs first so this screen is not left on the back stack behind the home screen.
		finish();
		// A single partition goes to RemoteHome and any other count to RemoteHomeMixed; both get
		// homeScreenTag as ComingFrom.
		if(AppGlobals.partitionCount == 1)
		{
			Intent intent = new Intent(this, RemoteHome.class);
			intent.putExtra("ComingFrom", AppGlobals.homeScreenTag);
			startActivity(intent);

		}
		else
		{
			Intent intent = new Intent(this, RemoteHomeMixed.class);
			intent.putExtra("ComingFrom", AppGlobals.homeScreenTag);
			startActivity(intent);
		}
	}

	/***************************************************************************
	 * This class is responsible for SendRequest of Emergency to panel for
	 * response
	 ***************************************************************************/
		private class SendRequestTask extends AsyncTask {
			/**
			 * Holds the request type, passed in through the constructor parameter named
			 * phoneNumber, and picks the dialog text in onPreExecute.
			 */
			private String requestType = "";
			/**
			 * One timer per task. It stops when a reply arrives or after maxPollCount empty ticks.
			 */
			Timer pollTimer = new Timer();
			private String result;
			private int pollCount = 0;
			/**
			 * The session id of the request, used when parsing the panel's reply.
			 */
			private String accessCode;


			/**
			 * Only schedules the poll and returns null at once, so doInBackground ends quickly
			 * while polling goes on in the Timer thread. The arguments are not read.
			 */
			public String waitForResult(String... message) {
				try {

					TimerTask pollTask = new TimerTask() {
						public void run() {
							// A reply of two characters or fewer counts as not yet arrived. The
							// first such longer reply stops the timer and is handled on the Timer
							// thread.
							if (AppGlobals.panelResponse.length() > 2) {
								pollTimer.cancel();
								handleResult(AppGlobals.panelResponse);
							} else {
								pollCount++;
								// With a 300 ms period, polling gives up after maxPollCount × 300
								// ms; for example, 20 ticks is 6 seconds. No result is handled in
								// that case.
								if (pollCount == AppGlobals.maxPollCount) {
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

			/**
			 * Does nothing when given null. Otherwise it parses the shared reply rather than the
			 * argument, and reports through requestState (1 success, 2 failure) and errorCode.
			 */
			public void handleResult(String response) {
				if (response != null) {
					pollTimer.cancel();
					result = client.parseResponseStatus(AppGlobals.panelResponse, accessCode, AppGlobals.responseKey);
					// Cleared after parsing so a later poll or request does not handle the same
					// reply again.
					AppGlobals.panelResponse = "";
					// On success, errorCode is parsed from the result string, so responseSuccess
					// must be a numeric string or parseInt throws.
					if (result.compareTo(AppGlobals.responseSuccess) == 0) {

						AppGlobals.requestState = 1;
						AppGlobals.errorCode = Integer.parseInt(result);


					} else {
						DebugLog.logInfo(
								"Login",
								"accesscode");
						AppGlobals.requestState = 2;
						// An empty result sets errorCode 2 with no toast. Any other failure code
						// is parsed and then shown through messageHandler.
						if (result.equals(""))
							AppGlobals.errorCode = 2;
						else {
							AppGlobals.errorCode = Integer.parseInt(result);
							// Show the access code error message for the panel's response
							messageHandler.sendEmptyMessage(0);

						}

					}
				}
			}

			@Override
			public Object doInBackground(Object[] message) {
				// The cast holds because every caller runs execute(new String[0]), which arrives
				// here as that String array.
				return waitForResult((String[])message);
			}

			@Override
			public void onPostExecute(Object result) {
				// result is the null returned by waitForResult, so this call returns at once;
				// replies are handled by the poll task instead.
				handleResult((String) result);
			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onPreExecute () {
				// Chooses the dialog text by request type. Any type other than Panic, Auxiliary or
				// Fire gets the generic alarm text.
				if (requestType.equals(AppGlobals.typePanic))
					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_panic_req));
				else if (requestType.equals(AppGlobals.typeAuxiliary))
					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_auxiliary_req));
				else if (requestType.equals(AppGlobals.typeFire))
					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_fire_req));
				else
					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_alarm_req));
				progressDialog.setIndeterminate(false);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
				// Not cancellable, so only the watcher timer, onPause or onDestroy can close the
				// dialog.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			public SendRequestTask(String access_Code, String phoneNumber) {
				requestType = phoneNumber;
				accessCode = access_Code;
				// Built here because the button handlers create the task on the UI thread, before
				// onPreExecute shows the dialog.
				progressDialog = new ProgressDialog(EmergencyScreen_Remote.this);
			}




		}


	/***************************************************************************
	 * This method is responsible for onclick event on the Panic button which
	 * sends Panic request to panel
	 ***************************************************************************/
	public void btnPanic_Click(View v) {

		// Requires at least one partition: for partitions 1 and 3 the loop gives "1,3," and
		// substring trims it to "1,3", but with none substring(0, -1) throws.
		zoneList="";
		for(int j=0;j<AppGlobals.partitionCount;j++)
			zoneList=zoneList+AppGlobals.partitions[j].number+",";

		zoneList=zoneList.substring(0,zoneList.length()-1);
		sessionId = client.currentTimestamp();
		String access_status= AppGlobals.panelCommands.requestEmergency(AppGlobals.typePanic, sessionId, zoneList);
		DebugLog.logInfo("EmergencyScreen","requestEmergency from EmergencyScreen_Remote");
		// Only an exact match with statusSuccess counts as accepted; any other status takes the
		// restart branch.
		if (access_status.compareTo(AppGlobals.statusSuccess) == 0 )
		{
			// The session id is passed as the access code, and typePanic selects the dialog text.
			new SendRequestTask(sessionId, AppGlobals.typePanic).execute(new String[0]);

			Timer timer = new Timer();
			// Watches requestState every 300 ms. It stops and dismisses the dialog on success or
			// failure, and after maxPollCount ticks with no state it gives up and dismisses the
			// dialog.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// requestState is put back to 0 before the dialog closes so that the next
					// request starts watching from a clean state.
					if (AppGlobals.requestState == 1) {
						timer.cancel();
						AppGlobals.requestState = 0;
						retryCount = 0;
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else if (AppGlobals.requestState == 2) {
						AppGlobals.requestState = 0;
						retryCount = 0;
						timer.cancel();
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else {
						retryCount++;
						// retryCount is one field shared by the Panic, Auxiliary and Fire
						// watchers. It is reset whenever a watcher stops.
						if (retryCount == AppGlobals.maxPollCount) {
							retryCount = 0;
							timer.cancel();
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

						}
					}

				}
			}, 300, 300);

		}
		else{

			// A refused request resets the device id, reopens the splash screen with CLEAR_TOP and
			// the EXIT extra, and then System.exit(0) ends the process.
			deviceId.reset();
			Intent intent = new Intent(getApplicationContext(),
					SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);

		}
	}

	/***************************************************************************
	 * This method is responsible for onclick event on the Auxiliary button which
	 * sends Auxiliary request to panel
	 ***************************************************************************/
	public void btnAuxiliary_Click(View v) {

		// Same flow as Panic but with typeAuxiliary, and no debug log line; the session id is
		// taken before the partition list is built.
		sessionId = client.currentTimestamp();
		zoneList="";
		for(int j=0;j<AppGlobals.partitionCount;j++)
			zoneList=zoneList+AppGlobals.partitions[j].number+",";

		zoneList=zoneList.substring(0,zoneList.length()-1);
		// Needs at least one partition, for the same substring reason as in btnPanic_Click.
		String access_status= AppGlobals.panelCommands.requestEmergency(AppGlobals.typeAuxiliary, sessionId, zoneList);
		if (access_status.compareTo(AppGlobals.statusSuccess) == 0 )
		{
			new SendRequestTask(sessionId, AppGlobals.typeAuxiliary).execute(new String[0]);
			Timer timer = new Timer();
			// Same requestState watcher as Panic, sharing retryCount and progressDialog with it.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (AppGlobals.requestState == 1) {
						timer.cancel();
						AppGlobals.requestState = 0;
						retryCount = 0;
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else if (AppGlobals.requestState == 2) {
						AppGlobals.requestState = 0;
						retryCount = 0;
						timer.cancel();
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else {
						retryCount++;
						if (retryCount == AppGlobals.maxPollCount) {
							retryCount = 0;
							timer.cancel();
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

						}
					}

				}
			}, 300, 300);

		}
		else{

			deviceId.reset();
			Intent intent = new Intent(getApplicationContext(),
					SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);

		}
	}

	/***************************************************************************
	 * This method is responsible for onclick event on the Fire button which
	 * sends Fire request to panel
	 ***************************************************************************/
	public void btnFire_Click(View v) {

		// The Fire request logic lives in sendFireRequest.
		sendFireRequest();
	}

	
	public void btnstart(View v)
	{
		
	}
	

	/***************************************************************************
	 * This method sends the Fire request to panel
	 ***************************************************************************/
	public void sendFireRequest() {

		// Same flow as Auxiliary but with typeFire; a refused request also restarts the app and
		// exits.
		sessionId = client.currentTimestamp();
		zoneList="";
		for(int j=0;j<AppGlobals.partitionCount;j++)
			zoneList=zoneList+AppGlobals.partitions[j].number+",";

		zoneList=zoneList.substring(0,zoneList.length()-1);
		String access_status= AppGlobals.panelCommands.requestEmergency(AppGlobals.typeFire, sessionId, zoneList);
		if (access_status.compareTo(AppGlobals.statusSuccess) == 0 )
		{

			new SendRequestTask(sessionId, AppGlobals.typeFire).execute(new String[0]);
			Timer timer = new Timer();
			// Same watcher as the other two buttons, polling requestState every 300 ms up to
			// maxPollCount ticks.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (AppGlobals.requestState == 1) {
						timer.cancel();
						AppGlobals.requestState = 0;
						retryCount = 0;
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else if (AppGlobals.requestState == 2) {
						AppGlobals.requestState = 0;
						retryCount = 0;
						timer.cancel();
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else {
						retryCount++;
						if (retryCount == AppGlobals.maxPollCount) {
							retryCount = 0;
							timer.cancel();
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

						}
					}

				}
			}, 300, 300);

		}
		else
		{
			deviceId.reset();
			Intent intent = new Intent(getApplicationContext(),
					SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);
		}

	}

	/***************************************************************************
	 * When finished, this timer restarts the speech recognizer
	 ***************************************************************************/
	private CountDownTimer retryTimer = new CountDownTimer(5000, 50000) {

		// The interval (50000 ms) is longer than the total (5000 ms), and onTick does nothing, so
		// only onFinish matters.
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			listening = false;
			// cancel() runs before startListening so the recognizer restarts from idle with the
			// same recognizerIntent.
			speechRecognizer.cancel();
			speechRecognizer.startListening(recognizerIntent);

		}

	};

	/***************************************************************************
	 * This method is responsible to disable the back button
	 ***************************************************************************/
	@Override
	public void onBackPressed() {

	}

	/**
	 * The RecognitionListener callbacks from here to the end of the class take no action.
	 */
	@Override
	public void onBeginningOfSpeech() {

	}

	@Override
	public void onBufferReceived(byte[] buffer) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here as well so that no dialog outlives the destroyed screen.
		if (progressDialog != null && progressDialog.isShowing()) {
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

	@Override
	public void onReadyForSpeech(Bundle params) {

	}

		@Override
		public void onResults(Bundle arg0) {

		}

	 @Override
		public void onRmsChanged(float rmsdB) {

		}



}
