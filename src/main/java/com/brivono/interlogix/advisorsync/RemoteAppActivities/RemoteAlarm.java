/*
 * Shows a full-screen alarm for one alarm session, chosen by the "ComingFrom" extra, and lets the
 * user abort it by sending an arm request for the affected partitions to the panel. onResume
 * rebuilds the screen each time: the alarm type picks the label and logo, the partitions come from
 * AppGlobals, and the left and right arrows reopen this activity for a neighbouring entry of
 * AppGlobals.alarmSessions. Pressing the alarm button either sends the request at once or hands
 * over to SecurityKeypad_RemoteApp. After a request, two 300 ms timers cooperate through shared
 * AppGlobals fields: ArmTask waits for AppGlobals.pendingResponse and turns it into
 * AppGlobals.resultCode, and the timer in sendArmRequest waits for that code, then opens
 * RemoteAlrmAcknowledged or closes the screen. A broadcast receiver registered in onCreate
 * refreshes the partition line when new event partitions are broadcast.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteAlarm extends ExitMenuActivity{

	/**
	 * Log tag used by sendArmRequest and the broadcast receiver.
	 */
	String tag = RemoteAlarm.class.getSimpleName();

	private Button emergencyButton;

	private Button logoButton;

	private TextView emergencyTypeText;

	private TableRow partitionRow;

	private TextView partitionText;

	/**
	 * Created by each ArmTask and shown in its onPreExecute; it is a field so that pollForResult's
	 * timeout and onDestroy can dismiss it.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Built in onResume on the main thread, so messages sent from timer threads are handled there;
	 * anything that sends to it must run after onResume.
	 */
	private Handler handler;

	/**
	 * Alarm type read from the "ComingFrom" extra in onResume; it picks the label and logo,
	 * decides whether Back works, and is passed on to the next screen and to ArmTask as its mode.
	 */
	private String comingFrom = "";

	private TextView countText;

	private Button rightButton;

	private Button leftButton;

	private ViewFlipper flipper;

	private Button alarmLogo;

	private TextView pressText;

	private TextView mpPartitionText;

	/**
	 * Counts 300 ms polls in sendArmRequest's timer; reset to 0 once it reaches
	 * AppGlobals.maxWaitCount.
	 */
	private int retryCount = 0;

	/**
	 * Comma-separated partitions sent with the last arm request.
	 */
	private String partitionList = "";

	private PanelXmlClient panelSession = PanelXmlClient.getInstance();

	/**
	 * Timestamp that identifies the current arm request; ArmTask uses it to parse the matching
	 * response.
	 */
	private String armSession = "";

	/**
	 * Rewrites the abort prompt every 5 s; cancelled in finish and onDestroy, and replaced on each
	 * onResume.
	 */
	private TimerTask refreshTask;

	private Timer refreshTimer;

	/**
	 * Turns a comma-separated list of partition numbers into the same numbers in ascending order,
	 * joined by commas, so "3,1,2" becomes "1,2,3". An empty string yields "1". Each piece must be
	 * a plain integer: "1, 2" or a letter makes parseInt throw NumberFormatException, which is not
	 * caught here.
	 */
	private String sortPartitions(String parts) {
		String partitions = "";
		if (parts.equals("")) {
			partitions = "1";
		} else {
			String[] strParts = parts.split(",");
			List<Integer> numParts = new ArrayList<Integer>();

			// parse into integers
			for (int i = 0; i < strParts.length; i++) {
				numParts.add(Integer.parseInt(strParts[i]));
			}

			// sort the list
			Collections.sort(numParts);

			// join back into a comma separated string
			for (int i = 0; i < numParts.size(); i++) {
				// A comma goes only between numbers, so the result has no leading or trailing
				// separator.
				if (!partitions.equalsIgnoreCase("")) {
					partitions = partitions + "," + numParts.get(i);
				} else {
					partitions = partitions + numParts.get(i);
				}
			}

		}

		return partitions;
	}

	/**
	 * Sends an arm request for the partitions in partitionList, then polls AppGlobals.resultCode every
	 * 300 ms until ArmTask reports the panel's answer. armSession holds a timestamp here. It
	 * goes to requestArmState and becomes the ArmTask's sessionId.
	 */
	public void sendArmRequest() {
		armSession = panelSession.currentTimestamp();
		// Partitions chosen elsewhere are used once and then cleared, so the next request falls
		// back to every partition.
		if (AppGlobals.hasPendingPartitions) {
			partitionList = AppGlobals.pendingPartitions;
			AppGlobals.pendingPartitions = "";
			AppGlobals.hasPendingPartitions = false;
		} else {
			partitionList = "";
			// Joins the names of the first partitionCount partitions; for names 1 and 2 this gives
			// "1,2," before the trailing comma is cut off.
			for (int i = 0; i < AppGlobals.partitionCount; i++) {
				partitionList += AppGlobals.partitions[i].name + ",";
			}

			// partitionCount must be at least 1 here: with none the string is empty and
			// substring(0, -1) throws.
			partitionList = partitionList.substring(0, partitionList.length() - 1);

			AppGlobals.pendingPartitions = "";
			AppGlobals.hasPendingPartitions = false;
		}
		DebugLog.logInfo(tag,
				"nmp.armsession.arm :" + partitionList);
		String mPacket = panelSession.requestArmState(AppGlobals.panelId,
				armSession, partitionList, AppGlobals.armPasscode);
		// Only the exact okResult string counts as accepted; any other reply ends the app below.
		if (mPacket.compareTo(AppGlobals.okResult) == 0) {
			// ArmTask starts before the polling timer, and the timer reads the resultCode that
			// ArmTask's handleResult writes.
			ArmTask armTask = new ArmTask(armSession, comingFrom);
			armTask.execute(new String[0]);
			final Timer timer = new Timer();

			// wait for the task to report the panel's result
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					// Code 1 means success: the screen closes, the acknowledgement screen opens,
					// and resultCode goes back to 0 so a later request starts clean.
					if (AppGlobals.resultCode == 1) {
						timer.cancel();
						finish();
						if (AppGlobals.partitionCount == 1) {
							
						}
						Intent intent = new Intent(RemoteAlarm.this,
								RemoteAlrmAcknowledged.class);
						intent.putExtra("ComingFrom", comingFrom);
						startActivity(intent);
						AppGlobals.resultCode = 0;
					} else if (AppGlobals.resultCode == 10) {
						// Codes 10 and 11 take the same path as 1, after first confirming alarms
						// or faults with the panel under a fresh timestamp.
						panelSession.confirmAlarms(panelSession
								.currentTimestamp());
						timer.cancel();
						finish();
						if (AppGlobals.partitionCount == 1) {
							
						}
						Intent intent = new Intent(RemoteAlarm.this,
								RemoteAlrmAcknowledged.class);
						intent.putExtra("ComingFrom", comingFrom);
						startActivity(intent);
						AppGlobals.resultCode = 0;

					} else if (AppGlobals.resultCode == 11) {
						panelSession.confirmFaults(panelSession
								.currentTimestamp());
						timer.cancel();
						finish();
						if (AppGlobals.partitionCount == 1) {
							
						}
						Intent intent = new Intent(RemoteAlarm.this,
								RemoteAlrmAcknowledged.class);
						intent.putExtra("ComingFrom", comingFrom);
						startActivity(intent);
						AppGlobals.resultCode = 0;

					} else if (AppGlobals.resultCode == 2) {
						// Code 2 means the panel answered with some other status; the screen just
						// closes.
						AppGlobals.resultCode = 0;
						timer.cancel();
						finish();
					} else {
						// Any other value means no answer yet; after maxWaitCount polls (if it
						// were 20, about 6 s) the wait ends with errorCode 3 and the screen
						// closes.
						retryCount++;
						if (retryCount == AppGlobals.maxWaitCount) {
							retryCount = 0;
							timer.cancel();
							DebugLog.logInfo(
									"--GLOBALS.ERRORCODE--",
									"GLOBALS.ERRORCODE" + AppGlobals.errorCode);
							AppGlobals.errorCode = 3;
							// Lets the main-thread handler look up the message for errorCode 3.
							handler.sendEmptyMessage(0);
							finish();
						}
					}

				}
			};

			// First check after 300 ms, then every 300 ms on the timer's own thread.
			timer.scheduleAtFixedRate(task, 300, 300);
		} else {
			// A rejected request returns to the splash screen with CLEAR_TOP and the EXIT extra,
			// then ends the process.
			Intent intent = new Intent(RemoteAlarm.this, SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			System.exit(0);
		}

	}

	/**
	 * The request is sent directly only when the panel is neither busy nor locked and the
	 * auto-keyfob preference is on; in every other case this screen closes and the keypad screen
	 * opens with the same alarm type.
	 */
	public void btnAlarm_Click(View view) {
		boolean notsending = true;
		boolean BackToMain;
		DebugLog.logInfo(tag, " Globals.autoKeyfob "
				+ AppGlobals.autoKeyfob + "Globals.appPrefs.getAutoKeyfob() "
				+ AppGlobals.prefs.isAutoKeyfob());
		
		// The assignment inside the condition sets notsending to true exactly when panelBusy is
		// false; the branches themselves do nothing.
		if (notsending = AppGlobals.panelBusy == false) {
		} else {
		}

		BackToMain = notsending && (!AppGlobals.panelLocked);

		if (BackToMain) {
			if (AppGlobals.prefs.isAutoKeyfob()) {
				sendArmRequest();
			} else {
				finish();
				Intent intent = new Intent(RemoteAlarm.this,
						SecurityKeypad_RemoteApp.class);
				intent.putExtra("ComingFrom", comingFrom);
				startActivity(intent);
			}
		} else {
			finish();
			Intent intent = new Intent(RemoteAlarm.this,
					SecurityKeypad_RemoteApp.class);
			intent.putExtra("ComingFrom", comingFrom);
			startActivity(intent);
		}
	}

	public void btnEmergency_Click(View view) {
	}

	/**
	 * Moves to the previous alarm session by starting a new RemoteAlarm for it; nothing happens at
	 * index 0. Unlike btnRight_Click, this screen is not finished first.
	 */
	public void btnLeft_Click(View view) {
		if (AppGlobals.currentIndex > 0) {
			AppGlobals.currentIndex--;
			Intent intent = new Intent(RemoteAlarm.this,
					RemoteAlarm.class);
			intent.putExtra("ComingFrom",
					AppGlobals.alarmSessions.get(AppGlobals.currentIndex));
			startActivity(intent);
		}
		DebugLog.logInfo("RemoteAlarm",
				"left array" + AppGlobals.alarmSessions.size() + "---count---"
						+ countText + "---temcount---"
						+ AppGlobals.currentIndex);
	}

	public void btnLogo_Click(View view) {
	}

	/**
	 * Advances currentIndex and replaces this screen with a RemoteAlarm for the session at the new
	 * index.
	 */
	public void btnRight_Click(View view) {
		if (AppGlobals.currentIndex != AppGlobals.alarmSessions.size()) {
			AppGlobals.currentIndex++;
			finish();
			Intent intent = new Intent(RemoteAlarm.this,
					RemoteAlarm.class);
			intent.putExtra("ComingFrom",
					AppGlobals.alarmSessions.get(AppGlobals.currentIndex));
			startActivity(intent);
		}
		DebugLog.logInfo("RemoteAlarm",
				"array" + AppGlobals.alarmSessions.size() + "---count---"
						+ countText + AppGlobals.currentIndex);

	}

	/**
	 * Stops the abort-prompt refresh as soon as the screen closes; the timer itself is cancelled
	 * only in onDestroy.
	 */
	@Override
	public void finish() {
		super.finish();
		DebugLog.logInfo("finish", "finish");
		if (refreshTask != null) {
			refreshTask.cancel();
		}
	}

	/**
	 * Back is ignored for every alarm type except duress, so otherwise the screen is left only
	 * through its buttons or an arm result.
	 */
	@Override
	public void onBackPressed() {
		if (comingFrom.equals(AppGlobals.typeDuress)) {
			super.onBackPressed();
		}
	}

	/**
	 * Keeps the screen on while the alarm shows and listens for the four event-partition
	 * broadcasts for the whole life of the activity; onDestroy unregisters the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.alarm);

		IntentFilter customFilter = new IntentFilter();
		customFilter.addAction("com.brivono.interlogix.advisorsync.PANIC_EVENT_PARTITIONS");
		customFilter.addAction("com.brivono.interlogix.advisorsync.FIRE_EVENT_PARTITIONS");
		customFilter.addAction("com.brivono.interlogix.advisorsync.AUXI_EVENT_PARTITIONS");
		customFilter.addAction("com.brivono.interlogix.advisorsync.TAMPER_EVENT_PARTITIONS");
		registerReceiver(eventReceiver, customFilter);
	}

	/**
	 * Undoes onCreate's registration and stops both timers and any progress dialog still showing,
	 * so none outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(eventReceiver);		
		if(refreshTask != null){
			refreshTask.cancel();
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Rebuilds the whole screen on every resume from the current intent and AppGlobals.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);

		RelativeLayout LL = (RelativeLayout) this
				.findViewById(R.id.settings_back);
		LL.setBackgroundResource(AppGlobals.backgroundResource);

		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras with "ComingFrom"; without a bundle getString is
		// called on null and throws.
		comingFrom = bundle.getString("ComingFrom");

		// An arm poll started from RemoteArmTimer is stopped once this screen is showing.
		if (RemoteArmTimer.pollTask != null) {
			RemoteArmTimer.pollTask.cancel();
		}

		AppGlobals.currentActivity = this;

		handler = new Handler() {

			private String errorText = "";

			@Override
			public void handleMessage(Message msg) {

				DebugLog.logInfo("Error code", "Globals.ERRORCODE"
						+ AppGlobals.errorCode);
				if (AppGlobals.errorCode != -1) {
					errorText = ErrorMessages.getInstance().getErrorMessage(
							AppGlobals.errorCode);
				}
			}
		};
		// Records in global state that the alarm screen is open and no alarm is waiting to be
		// shown.
		AppGlobals.alarmScreenOpen = true;
		AppGlobals.alarmPending = false;

		emergencyButton = (Button) findViewById(R.id.btnEmergency);
		emergencyButton.setVisibility(View.GONE);
		logoButton = (Button) findViewById(R.id.btnLogo);
		logoButton.setVisibility(View.GONE);
		partitionRow = (TableRow) findViewById(R.id.tableRowAlarm);
		
		
		alarmLogo = (Button) findViewById(R.id.alarm_logo);
		emergencyTypeText = (TextView) findViewById(R.id.typeOfEmergency);

		countText = (TextView) findViewById(R.id.count);
		rightButton = (Button) findViewById(R.id.right);
		leftButton = (Button) findViewById(R.id.left);
		AppGlobals.refreshState();
		
		pressText = (TextView) findViewById(R.id.txtView_press);
		mpPartitionText = (TextView) findViewById(R.id.armScreen_mp_txtView_partition);
		
		// Drops the timer from an earlier resume so only one refresh timer runs.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// Fire alarms get no abort prompt and no refresh timer; for every other type the prompt is
		// set now and again every 5 s after a 400 ms delay, so changes to pressAbortText appear.
		if(!comingFrom.equalsIgnoreCase(AppGlobals.typeFire)){
			pressText.setText("PRESS TO ABORT");
			mpPartitionText.setText("PRESS TO ABORT");
			pressText.setText(AppGlobals.pressAbortText);
			mpPartitionText.setText(AppGlobals.pressAbortText);
			refreshTask = new TimerTask() {
	        	@Override
	            public void run() {
					// Timer callbacks run off the main thread, so the views are updated through
					// runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							mpPartitionText.setText(AppGlobals.pressAbortText);
							pressText.setText(AppGlobals.pressAbortText);
						}
					});
	            }
	        };
			refreshTimer = new Timer();
			refreshTimer.schedule(refreshTask, 400, 5000);
		}		
		
		

		// hide the arrows when there are no other alarms to view
		if (AppGlobals.alarmSessions.size() <= 1) {
			rightButton.setVisibility(View.GONE);

			leftButton.setVisibility(View.GONE);
		} else {
			rightButton.setVisibility(View.VISIBLE);

			leftButton.setVisibility(View.VISIBLE);
		}

		// These index checks override the block above: with three sessions, index 0 hides left and
		// shows right, index 2 hides right and shows left, and index 1 shows both.
		if (AppGlobals.currentIndex == AppGlobals.alarmSessions.size() - 1) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
		}
		if (AppGlobals.currentIndex == 0) {
			leftButton.setVisibility(View.GONE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
		}

		DebugLog.logInfo("RemoteAlarm", "array"
				+ AppGlobals.alarmSessions + "---count---" + AppGlobals.currentIndex + comingFrom );
		
		// The first matching type wins; a type not listed keeps the layout's own text and logo.
		// PANIC_Single shows the panic label with the fire logo.
		if (comingFrom.equals("PANIC_Single")) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.panic));
			alarmLogo.setBackgroundResource(R.drawable.fire_logo);
		} else if (comingFrom.equals(AppGlobals.typeExit)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.exit));
			alarmLogo.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.typeEntry)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.entry));
			alarmLogo.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.typePanic)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.panic));
			alarmLogo.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.typeAuxi)) {
			DebugLog.logInfo("", "partForAlarm_auxi"
					+ AppGlobals.auxiPartition);
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.auxiliary));
			alarmLogo.setBackgroundResource(R.drawable.auxiliary_logo);
		} else if (comingFrom.equals(AppGlobals.typeFire)) {
			DebugLog.logInfo("", "partForAlarm_fire"
					+ AppGlobals.firePartition);
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.fire));
			alarmLogo.setBackgroundResource(R.drawable.fire_logo);
		} else if (comingFrom.equals(AppGlobals.typeExit)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.exit));
			alarmLogo.setBackgroundResource(R.drawable.general);
		} else if (comingFrom.equals(AppGlobals.typeIntrusion)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.intrusion));
			alarmLogo.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.typeCodeTamper)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.codetamper));
			alarmLogo.setBackgroundResource(R.drawable.code_tamper);
		} else if (comingFrom.equals(AppGlobals.typeTamper)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.tamper));
			alarmLogo.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.typeMedical)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.medical));
			alarmLogo.setBackgroundResource(R.drawable.medical);
		} else if (comingFrom.equals(AppGlobals.typeWater)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.water));
			alarmLogo.setBackgroundResource(R.drawable.wateralarm);
		} else if (comingFrom.equals(AppGlobals.typeGas)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.gas));
			alarmLogo.setBackgroundResource(R.drawable.gas);
		} else if (comingFrom.equals(AppGlobals.typeSupervision)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.supervision));
			alarmLogo.setBackgroundResource(R.drawable.general);
		} else if (comingFrom.equals(AppGlobals.typeTechnical)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.technical));
			alarmLogo.setBackgroundResource(R.drawable.technical);
		} else if (comingFrom.equals(AppGlobals.typeDuress)) {
			emergencyTypeText.setText(AppGlobals.appContext.getString(
					R.string.state_duress));
			alarmLogo.setBackgroundResource(R.drawable.police_logo);
		}

		partitionText = (TextView) findViewById(R.id.txtView_partition);

		// Pending partitions show the current session's group, sorted; otherwise every partition
		// name is listed, with the trailing comma cut off as in sendArmRequest.
		if (AppGlobals.hasPendingPartitions) {

			partitionText.setText(AppGlobals.appContext.getString(
					R.string.partitions)
					+ ": "
					+ sortPartitions(AppGlobals.partitionGroups
							.get(AppGlobals.currentIndex)));
		} else {
			String partitions = "";
			for (int i = 0; i < AppGlobals.partitionCount; i++) {
				partitions += AppGlobals.partitions[i].name + ",";
			}

			partitions = partitions.substring(0, partitions.length() - 1);

			partitionText.setText(AppGlobals.appContext
					.getString(R.string.partitions) + ": " + partitions);
		}

		// With a single partition the line is hidden, whatever it holds.
		if (AppGlobals.partitionCount == 1) {
			partitionText.setVisibility(View.GONE);
		} else {
			partitionText.setVisibility(View.VISIBLE);
		}

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Cycles through the flipper's children continually, fading between them.
		flipper.startFlipping();

		flipper.setInAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_out));

	}

	/**
	 * Shows a progress dialog and waits on its own 300 ms timer for the panel's response in
	 * AppGlobals.pendingResponse; handleResult then turns it into AppGlobals.resultCode for
	 * sendArmRequest's timer.
	 */
	private class ArmTask extends AsyncTask {
		private String mode = "";

		/**
		 * Polls pendingResponse; cancelled when a response arrives, at the poll limit, or in
		 * handleResult.
		 */
		Timer timeoutTimer = new Timer();

		int attempts = 0;

		private String result;

		/**
		 * Counts polls without a response, up to AppGlobals.maxWaitCount.
		 */
		private int pollCount = 0;

		private String sessionId;

		/**
		 * Also replaces the activity's progressDialog, so the dialog shown and dismissed belongs
		 * to the latest task.
		 */
		public ArmTask(String session, String mode) {
			super();
			this.sessionId = session;
			this.mode = mode;
			progressDialog = new ProgressDialog(RemoteAlarm.this);
		}

		/**
		 * Only schedules the timer and gets null back at once, so onPostExecute passes null to
		 * handleResult, which then does nothing.
		 */
		@Override
		public Object doInBackground(Object[] params) {
			return pollForResult((String[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			handleResult((String) result);
		}

		@Override
		public void onPreExecute() {

			// mode is the comingFrom value passed by sendArmRequest. Every alarm type listed below
			// therefore gets the restore-alarm message.
			if (mode.equals("DISARM") || mode.equals("MIXED_DISARM")) {
				progressDialog.setMessage(AppGlobals.appContext
						.getString(R.string.dialog_arming));
			} else if (mode.equals(AppGlobals.typeFire)
					|| mode.equals(AppGlobals.typeCodeTamper)
					|| mode.equals(AppGlobals.typeTamper)
					|| mode.equals(AppGlobals.typeMedical)
					|| mode.equals(AppGlobals.typeGas)
					|| mode.equals(AppGlobals.typeSupervision)
					|| mode.equals(AppGlobals.typeTechnical)
					|| mode.equals(AppGlobals.typeDuress)
					|| mode.equals(AppGlobals.typeWater)
					|| mode.equals(AppGlobals.typePanic)
					|| mode.equals(AppGlobals.typeEntry)
					|| mode.equals(AppGlobals.typeExit)
					|| mode.equals(AppGlobals.typeIntrusion)
					|| mode.equals(AppGlobals.typeAuxi)
					|| mode.equals("PANIC_Single")) {

				progressDialog
						.setMessage(AppGlobals.appContext
								.getString(R.string.dialog_restore_alarm));
			} else {
				progressDialog.setMessage(AppGlobals.appContext
						.getString(R.string.dialog_disarming));
			}

			progressDialog.setIndeterminate(true);
			Drawable drawableimage = getResources()
					.getDrawable(R.drawable.rotate);
			progressDialog.setIndeterminateDrawable(drawableimage);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		/**
		 * Starts the poll and returns null without waiting; the work happens on the timer thread.
		 */
		public String pollForResult(String... params) {
			try {
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						// A response longer than two characters counts as arrived; shorter content
						// keeps the poll going.
						if (AppGlobals.pendingResponse.length() > 2) {

							timeoutTimer.cancel();
							handleResult(AppGlobals.pendingResponse);

						} else {
							pollCount++;
							// At the limit only the dialog is dismissed and polling stops;
							// resultCode is left alone, so sendArmRequest's own count decides the
							// timeout.
							if (pollCount == AppGlobals.maxWaitCount) {
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								timeoutTimer.cancel();
							}
						}
					}
				};

				timeoutTimer.scheduleAtFixedRate(timerTask, 300, 300);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The argument only gates the work by being non-null. The status is always parsed from
		 * AppGlobals.pendingResponse. The outcome is published through AppGlobals.resultCode,
		 * where 1 means success, 10 means disarmed, stay or away, and 2 means anything else. The
		 * timer in sendArmRequest waits on that value.
		 */
		public void handleResult(String result) {
			if (result != null) {
				timeoutTimer.cancel();

				// Parsed against the session id sent with the request and the server token.
				this.result = panelSession.parseResponseStatus(
						AppGlobals.pendingResponse, sessionId,
						AppGlobals.serverToken);

				// Cleared right after parsing so the next request's poll starts from an empty
				// response.
				AppGlobals.pendingResponse = "";

				try {
					if (this.result.compareTo(AppGlobals.statusSuccess) == 0) {

						AppGlobals.resultCode = 1;
						// errorCode takes the numeric value of the status; a status that is not an
						// integer throws NumberFormatException and is handled by the catch below.
						AppGlobals.errorCode = Integer
								.parseInt(this.result);

						DebugLog.logInfo("Login", "if"
								+ AppGlobals.errorCode);
					} else if ((this.result
							.compareTo(AppGlobals.statusDisarmed) == 0)
							|| (this.result.compareTo(AppGlobals.statusStay) == 0)
							|| (this.result.compareTo(AppGlobals.statusAway) == 0)) {

						// result here is the argument, the raw response text, because
						// pendingResponse has already been cleared.
						panelSession.parseEvents(result, sessionId,
								AppGlobals.serverToken);

						AppGlobals.lastResult = this.result;
						// 11 is chosen only when this status also equals statusFaults; otherwise
						// 10.
						AppGlobals.resultCode = (this.result.compareTo(AppGlobals.statusFaults) == 0) ? 11 : 10;
						AppGlobals.errorCode = Integer
								.parseInt(this.result);
						DebugLog.logInfo("Login", "else if"
								+ AppGlobals.errorCode);
					} else {
						AppGlobals.resultCode = 2;
						// An empty status becomes errorCode 2 and goes to the handler for its
						// message.
						if (this.result.equals("")) {
							DebugLog.logInfo("Login in", "else IS_ARMED = 2"
									+ AppGlobals.errorCode);
							AppGlobals.errorCode = 2;
							handler.sendEmptyMessage(0);
						} else {
							AppGlobals.errorCode =Integer
									.parseInt(this.result);
							DebugLog.logInfo("Login in", "else"
									+ AppGlobals.errorCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception while classifying the status becomes errorCode 3; resultCode
					// keeps whatever was set before the throw.
					AppGlobals.errorCode = 3;
					handler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * Registered without a handler, so it runs on the main thread and can update partitionText
	 * directly; each of the four actions rewrites the line with the sorted partition group of the
	 * current alarm session.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.logInfo(tag,"####eventUpdateListener - Action:"
					+ intent.getAction());			
			if (intent.getAction().equalsIgnoreCase("com.brivono.interlogix.advisorsync.PANIC_EVENT_PARTITIONS")
					|| intent.getAction().equalsIgnoreCase("com.brivono.interlogix.advisorsync.FIRE_EVENT_PARTITIONS")
					|| intent.getAction().equalsIgnoreCase("com.brivono.interlogix.advisorsync.AUXI_EVENT_PARTITIONS")
					|| intent.getAction().equalsIgnoreCase("com.brivono.interlogix.advisorsync.TAMPER_EVENT_PARTITIONS")) {
				partitionText
				.setText(AppGlobals.appContext
						.getString(R.string.partitions)
						+ ": "
						+ sortPartitions(AppGlobals.partitionGroups
								.get(AppGlobals.currentIndex)));
			}
		}
	};
	
}
