/*
 * Asks the panel for an on-demand recording and, when the panel answers, opens the recorded-video
 * screen or shows an error toast. sendRequest stores the event details and builds the request
 * through the shared PanelXmlClient, using a timestamp as the session id. It starts a
 * ResponsePoller only if the send result equals AppGlobals.requestSentOk. The poller's timer
 * checks AppGlobals.panelResponse every 300 ms for text containing that session id, and on a match
 * handleResponse parses it and passes the details to the UI thread. AppGlobals.panelResponse and
 * AppGlobals.recordingRequestToggle are shared globals that this class both reads and resets.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class RecordedVideoRequest {

	String panelId;
	PanelXmlClient panelConnection;
	Context context;
	int cameraIndex;
	private String sessionId;
	private String eventName;
	private String eventTimestamp;
	private String eventSource;
	private String comingFrom;
	String requestCode = "";

	public void sendRequest(String Id, String name, String timeStamp,String source,String coming,int cameraId,Context context) {
		eventName = name;
		cameraIndex = cameraId;
		eventTimestamp = timeStamp;
		eventSource = source;
		this.context=context;
		comingFrom = coming;
		panelConnection = PanelXmlClient.getInstance();
		// The session id is also the marker the poller looks for in the panel's reply, so it must
		// be taken before the request is built.
		sessionId = panelConnection.currentTimestamp();
		panelId = Id;
		// Alternate between the two request codes on each call.
		if(AppGlobals.recordingRequestToggle==0){
			requestCode = "10201";
			AppGlobals.recordingRequestToggle = 1;
		}else{
			requestCode = "10202";
			AppGlobals.recordingRequestToggle=0;
		}
		String onDemandRequest = panelConnection.buildOnDemandRecordingRequest(
				sessionId, panelId, requestCode);
		// If the send did not report success, no poller starts and the stored fields stay as set
		// until the next call.
		if (onDemandRequest.compareTo(AppGlobals.requestSentOk) == 0) {
			new ResponsePoller(sessionId).execute();
		}


	}

	/**
	 * 
	 * Polls for the panel's response to the on-demand recording request
	 * sent by the client.
	 */
	private class ResponsePoller extends AsyncTask<String, Void, String> {

		private String status;
		final Timer timer = new Timer();
		String response = "";
		String expectedResponse = "";
		/**
		 * Counts timer ticks without a matching reply; reaching AppGlobals.maxPollCount cancels
		 * the timer, so the wait lasts about maxPollCount × 300 ms.
		 */
		private int pollCount = 0;
		String clipName = "";
		String clipInfo = "";
		String logTag = "Recordplayrequest";

		public ResponsePoller(String expResponse) {
			expectedResponse = expResponse;
		}

		protected String doInBackground(String... params) {

			try {

				final TimerTask task = new TimerTask() {

					public void run() {
						// A reply of two characters or fewer with no "status=" in it is treated as
						// no reply yet.
						if (AppGlobals.panelResponse.length() <= 2
								&& !AppGlobals.panelResponse.contains("status=")) {
							pollCount++;
							if (pollCount == AppGlobals.maxPollCount) {
								timer.cancel();

							}
						} else {
							// A non-empty reply for another session is ignored but still adds to
							// pollCount, so polling stops after maxPollCount ticks without a match.
							if (AppGlobals.panelResponse
									.contains(expectedResponse)) {
								timer.cancel();
								handleResponse(AppGlobals.panelResponse);
							} else {
								pollCount++;
								if (pollCount >= AppGlobals.maxPollCount) {
									timer.cancel();
								}
							}
						}

					}
				};

				// The first check runs after 300 ms and then every 300 ms on the Timer's own
				// thread; doInBackground returns at once while the ticks go on.
				timer.scheduleAtFixedRate(task, 300, 300);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// With this null result onPostExecute never calls handleResponse, so replies reach it
			// only from the timer task.
			return null;
		}

	public void handleResponse(String respon){
        if (respon != null) {
            // Cancelling again covers the call from onPostExecute, where the timer may still be
            // running.
            timer.cancel();
            response = panelConnection.parseFileResponse(respon,
                    expectedResponse);

            String responseValues[] = response.trim().split(
                    ",");
            // split always yields at least one element, so an empty reply gives status "" and only
            // the log line runs. Example: "0,clip7,info" gives status "0", clipName "clip7" and
            // clipInfo "info".
            if (responseValues.length != 0) {
                status = responseValues[0];
                clipName = responseValues.length > 1 ? responseValues[1] : "";
                clipInfo = responseValues.length > 2 ? responseValues[2] : "";

				if (status.equals("0")) {
					// handleResponse runs on the timer thread, so the intent is started through
					// the current activity's UI thread; FLAG_ACTIVITY_NEW_TASK is needed because
					// it is started from the application context.
					AppGlobals.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent recordedVideo = new Intent(AppGlobals.appContext, Recordedvideoview.class);
							recordedVideo.putExtra("Datafrompanel", response);
							recordedVideo.putExtra("eventname",eventName);
							recordedVideo.putExtra("eventsource",eventSource);
							recordedVideo.putExtra("eventtimestamp",
									eventTimestamp);
							recordedVideo.putExtra("commingfrom", comingFrom);
							recordedVideo.putExtra("camera_index", cameraIndex);
							recordedVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							AppGlobals.appContext
									.startActivity(recordedVideo);
						}
					});
				} else if (status.equals("1")) {
					AppGlobals.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(AppGlobals.appContext, "Unable to playvideo", Toast.LENGTH_LONG).show();
						}
					});
				} else if (status.equals("5")) {
					AppGlobals.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AppGlobals.appContext, "Resource doesnot exist", Toast.LENGTH_LONG).show();
						}
					});
				}
				DebugLog.logInfo(logTag, "Recoredplayrequest" + status + " : "
						+ clipName + " : " + clipInfo + " : "
						+ comingFrom);
				// Clearing the global variable.
				AppGlobals.panelResponse = "";
			}



        }
    }

		@Override
		public void onPostExecute(String respon) {
            if (respon != null) {
                handleResponse(respon);
            }
		}

	}
}
