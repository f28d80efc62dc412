/*
 * Shows one active alarm from a shared list of alarm types, with its label, icon and partitions,
 * and lets the user step between alarms or send an arm request to the panel. State is shared
 * through AppGlobals: currentAlarmIndex, alarmTypes and alarmPartitions drive the display, while
 * pendingResponse, armStatus and errorCode carry the arm result between threads. After a
 * successful request, ArmTask polls pendingResponse on a timer and writes armStatus, and a second
 * timer in arm() polls armStatus to move on to AlrmAcknowledged or close. Errors reach the UI
 * thread as toasts through handler, and a refresh timer rewrites the press message every 5 seconds
 * until finish or onDestroy.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Alarm extends ExitMenuActivity {

	/**
	 * Alarm type taken from the "ComingFrom" extra; it selects the label, icon and progress
	 * message and is passed on to the next screens.
	 */
	private String comingFrom = "";
	private TableRow tableRow;
	private ViewFlipper flipper;
	private PanelXmlClient panelApi = PanelXmlClient.getInstance();
	private String sessionKey = "";

	/**
	 * Counts 300 ms ticks in arm()'s poller that end without a final armStatus; it is reset to 0
	 * when the limit is reached.
	 */
	private int tickCount = 0;
	private Helper sessionCleaner = new Helper();
	private String errorMessage = "";
	private Handler handler;
	/**
	 * Comma-separated partition ids sent with the arm request, built in arm().
	 */
	private String partitionList = "";

	private TextView emergencyTypeText, partitionText;
	private Button logoButton, rightButton, leftButton;
	private TextView armScreenPartitionText, pressText, countText;
	private TimerTask refreshTask;
	private Timer refreshTimer;
	private ProgressDialog progressDialog;

	/**
	 * Rewrites the partition label when one of the four partition event actions arrives, reading
	 * alarmPartitions at currentAlarmIndex.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.logInfo("Alarm",
					"####eventUpdateListener - Action:" + intent.getAction());
			if (intent.getAction().equalsIgnoreCase(
					"com.brivono.interlogix.advisorsync.PANIC_EVENT_PARTITIONS")
					|| intent.getAction().equalsIgnoreCase(
							"com.brivono.interlogix.advisorsync.FIRE_EVENT_PARTITIONS")
					|| intent.getAction().equalsIgnoreCase(
							"com.brivono.interlogix.advisorsync.AUXI_EVENT_PARTITIONS")
					|| intent.getAction().equalsIgnoreCase(
							"com.brivono.interlogix.advisorsync.TAMPER_EVENT_PARTITIONS")) {
				partitionText.setText(AppGlobals.appContext
						.getString(R.string.partitions)
						+ ": "
						+ formatPartitions(AppGlobals.alarmPartitions.get(AppGlobals.currentAlarmIndex)));

			}
		}
	};

	/**
	 * Sorts ids numerically, not as text: "10,2,1" becomes [1,2,10] and returns "1,2,10". An empty
	 * list returns "1". Each token must be a plain integer with no spaces, or parseInt throws
	 * NumberFormatException to the caller.
	 */
	private String formatPartitions(String pList) {
		String formattedPartition = "";
		if (pList.equals("")) {
			formattedPartition = "1"; // default
		} else {
			String[] tokenArray = pList.split(",");
			List<Integer> regexList = new ArrayList<Integer>();
			for (int i = 0; i < tokenArray.length; i++) {
				regexList.add(Integer.parseInt(tokenArray[i]));
			}
			Collections.sort(regexList);
			for (int i = 0; i < regexList.size(); i++) {
				// The first value goes in without a leading comma and every later one gets one, so
				// no comma is trimmed afterwards.
				if (!formattedPartition.equalsIgnoreCase("")) {
					formattedPartition = formattedPartition + ","
							+ regexList.get(i);
				} else {
					formattedPartition += regexList.get(i);
				}
			}
		}
		return formattedPartition;
	}

	/**
	 * Takes a timestamp as session key, builds the partition list, and sends the arm command. On
	 * an exact success response it starts ArmTask and a status poller; on any other response it
	 * resets the session and ends the process.
	 */
	public void arm() {
		// sending arm command to server
		sessionKey = panelApi.currentTimestamp();
		
		// The mixed list is used once: both flags are cleared, so a later arm falls back to the
		// full list unless something sets them again.
		if(AppGlobals.isMixedPartitions)//check for mix condition
		{
			partitionList = AppGlobals.mixedPartitionList;
			AppGlobals.mixedPartitionList = "";
			AppGlobals.isMixedPartitions = false;
		}
		else
			// full condition
		{
			// Joins the ids of the first partitionCount partitions: ids 1 and 2 give "1,2," and
			// the trim below gives "1,2". With a count of zero the trim calls substring(0, -1) and
			// throws StringIndexOutOfBoundsException.
			for (int i = 0; i < AppGlobals.partitionCount; i++) {
				partitionList += (AppGlobals.partitions[i].id + ",");
			}
			partitionList = partitionList.substring(0,
					partitionList.length() - 1);
			AppGlobals.mixedPartitionList = "";
			AppGlobals.isMixedPartitions = false;
		}

		
		
		DebugLog.logInfo("Alarm", "nmp.armsession.arm :" + partitionList);
		String xmlResponse = panelApi.requestArmState(
				AppGlobals.armCommand, sessionKey,
				partitionList, AppGlobals.armMode);// Arm Command

		// compareTo returning 0 means the response string matches successResponse exactly.
		if (xmlResponse.compareTo(AppGlobals.successResponse) == 0)// Arm command
		{
			// Start polling for Response
			new ArmTask(sessionKey, comingFrom).execute();

			// Declared final so the anonymous poller below can cancel its own timer.
			final Timer pollTimer = new Timer();
			// Runs on the Timer's own thread, every 300 ms after a 300 ms delay. Every final
			// branch cancels pollTimer and sets armStatus back to 0. Otherwise the next arm attempt would
			// see a stale status.
			TimerTask poller = new TimerTask() {

				@Override
				public void run() {

					// Status 1 is written by ArmTask when the parsed result equals
					// armedResponseCode.
					if (AppGlobals.armStatus == 1) {

						pollTimer.cancel();
						// finish() also cancels the refresh timer before the acknowledgement
						// screen starts.
						finish();
						if (AppGlobals.partitionCount == 1) {
						}
						final Intent intent = new Intent(Alarm.this,
								AlrmAcknowledged.class);
						intent.putExtra("ComingFrom", comingFrom);
						startActivity(intent);
						AppGlobals.armStatus = 0;
					}

					else if (AppGlobals.armStatus == 10) { // Status 10 means has
						// current Alarms
						String tag = panelApi.currentTimestamp();
						// Status 10 means alarms are pending, so they are confirmed with a fresh
						// timestamp tag before moving on.
						panelApi.confirmAlarms(tag);
						pollTimer.cancel();
						finish();
						if (AppGlobals.partitionCount == 1) {
						}
						final Intent intent = new Intent(Alarm.this,
								AlrmAcknowledged.class);
						intent.putExtra("ComingFrom", comingFrom);
						startActivity(intent);
						AppGlobals.armStatus = 0;
					}

					else if (AppGlobals.armStatus == 11) { // Status 11 means Has fault
						// condition

						String tag = panelApi.currentTimestamp();
						// Status 11 means faults are pending and are confirmed the same way.
						panelApi.confirmFaults(tag);
						pollTimer.cancel();
						finish();
						if (AppGlobals.partitionCount == 1) {
						}
						final Intent intent = new Intent(Alarm.this,
								AlrmAcknowledged.class);
						intent.putExtra("ComingFrom", comingFrom);
						startActivity(intent);
						AppGlobals.armStatus = 0;
					}
					// Status 2 stops the polling task.
					else if (AppGlobals.armStatus == 2) {

						// Status 2 is written for any other result; this branch only closes the
						// screen. ArmTask has already posted a toast if the result was empty.
						AppGlobals.armStatus = 0;
						pollTimer.cancel();
						finish();
					} else {

						// Gives up after maxPollCount ticks of 300 ms each. For example, a count
						// of 20 waits 6 seconds. The handler then shows the message text for
						// error code 3.
						tickCount++;
						if (tickCount == AppGlobals.maxPollCount) {
							tickCount = 0;

							pollTimer.cancel();
							DebugLog.logInfo("--GLOBALS.ERRORCODE--",
									"GLOBALS.ERRORCODE" + AppGlobals.errorCode);

							// Issue error message to handler
							AppGlobals.errorCode = 3;
							// The handler was created on the main thread in onCreate, so the toast
							// it shows runs there and not on this timer thread.
							handler.sendEmptyMessage(0);
							finish();
						}
					}

				}

			};
			pollTimer.scheduleAtFixedRate(poller, 300, 300);
		} else {
			// Clears the session, brings up the keyfob splash screen with CLEAR_TOP and the EXIT
			// extra, then System.exit(0) ends the process.
			sessionCleaner.reset();
			Intent i = new Intent(this, SplashScreen_Keyfob.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
			System.exit(0);
		}
	}

	// button alarm click
	public void btnAlarm_Click(View v) {

		// If the panic key is enabled, the alarm is armed directly; otherwise the keypad screen
		// opens with the same alarm type.
		boolean panicKey = AppGlobals.keyfobSettings.isPanicKeyEnabled();
		if (panicKey) {
			arm();
		} else {
			finish();
			Intent intent = new Intent(Alarm.this, SecurityKeypad_Keyfob.class);
			intent.putExtra("ComingFrom", comingFrom);
			startActivity(intent);
		}
	}

	// button emergency click - not implemented yet
	public void btnEmergency_Click(View v) {
		Toast.makeText(
				getApplicationContext(),
				AppGlobals.appContext
						.getString(R.string.toast_emergency_not_implemented),
				Toast.LENGTH_SHORT).show();
	}

	// left array button
	public void btnLeft_Click(View v) {

		// Moves to the previous alarm by relaunching this activity for the type at the new index.
		// finish() comes first so screens don't stack, and overridePendingTransition(0, 0) makes
		// the swap happen with no animation.
		if (AppGlobals.currentAlarmIndex > 0) {
			finish();
			AppGlobals.currentAlarmIndex--;
			final Intent intent = new Intent(this, Alarm.class);
			intent.putExtra("ComingFrom", AppGlobals.alarmTypes.get(AppGlobals.currentAlarmIndex));
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		DebugLog.logInfo("RemoteAlarm", "left array" + AppGlobals.alarmTypes.size()
				+ "---count---" + countText + "---temcount---" + AppGlobals.currentAlarmIndex);

	}

	// logo button
	public void btnLogo_Click(View v) {

		final Intent intent = new Intent(this, DealerInfo.class);
		intent.putExtra("comingFrom", "alarm");
		startActivity(intent);
	}

	// right array button
	public void btnRight_Click(View v) {
		// Advances to the next alarm the same way. onCreate hides this button when the index is
		// the last one.
		if (AppGlobals.currentAlarmIndex != AppGlobals.alarmTypes.size()) {
			AppGlobals.currentAlarmIndex++;
			finish();
			final Intent intent = new Intent(this, Alarm.class);
			intent.putExtra("ComingFrom", AppGlobals.alarmTypes.get(AppGlobals.currentAlarmIndex));
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		DebugLog.logInfo("RemoteAlarm", "array" + AppGlobals.alarmTypes.size()
				+ "---count---" + countText + AppGlobals.currentAlarmIndex);
	}

	/**
	 * Cancelling the refresh task and timer here stops runOnUiThread updates on a closing screen.
	 * This runs on poll timer threads as well as the UI thread.
	 */
	@Override
	public void finish()

	{
		super.finish();
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is honoured only on a duress alarm; on every other type it is ignored.
		if (comingFrom.equals(AppGlobals.alarmTypeDuress))
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.alarm);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brivono.interlogix.advisorsync.PANIC_EVENT_PARTITIONS");
		filter.addAction("com.brivono.interlogix.advisorsync.FIRE_EVENT_PARTITIONS");
		filter.addAction("com.brivono.interlogix.advisorsync.AUXI_EVENT_PARTITIONS");
		filter.addAction("com.brivono.interlogix.advisorsync.TAMPER_EVENT_PARTITIONS");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(eventReceiver, filter); // Start listening for security
													// event updates

		AppGlobals.alarmScreenOpened = true;
		((RelativeLayout) findViewById(R.id.settings_back))
				.setBackgroundResource(AppGlobals.backgroundResource);
		pressText = (TextView) findViewById(R.id.txtView_press);
		AppGlobals.alarmInProgress = true;

		Intent currentIntent = getIntent();
		AppGlobals.alarmDismissed = false;

		// getExtras() is dereferenced directly, so every launch must carry the "ComingFrom" extra;
		// each launch shown here sets it.
		comingFrom = currentIntent.getExtras().getString("ComingFrom");
		emergencyTypeText = (TextView) findViewById(R.id.typeOfEmergency);
		tableRow = (TableRow) findViewById(R.id.tableRowAlarm);
		logoButton = (Button) findViewById(R.id.alarm_logo);
		countText = (TextView) findViewById(R.id.count);
		rightButton = (Button) findViewById(R.id.right);
		leftButton = (Button) findViewById(R.id.left);
		// Count-based visibility is set first and then overridden at the list edges. With 3
		// alarms, index 0 hides left and shows right, and index 2 hides right. With 1 alarm, index
		// 0 hides both.
		if (AppGlobals.alarmTypes.size() <= 1) {
			rightButton.setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);

		} else {
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
		}
		if (AppGlobals.currentAlarmIndex == (AppGlobals.alarmTypes.size() - 1)) {
			rightButton.setVisibility(View.GONE);
		} else
			rightButton.setVisibility(View.VISIBLE);
		if (AppGlobals.currentAlarmIndex == 0) {
			leftButton.setVisibility(View.GONE);
		} else
			leftButton.setVisibility(View.VISIBLE);
		DebugLog.logInfo("RemoteAlarm", "array" + AppGlobals.alarmTypes + "---count---"
				+ AppGlobals.currentAlarmIndex + comingFrom);

		// Picks the label and logo by alarm type. A type matching none of these keeps the layout's
		// defaults.
		if (comingFrom.equals("PANIC_Single")) {

			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.panic));

			logoButton.setBackgroundResource(R.drawable.fire_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypeAuxiliary)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.auxiliary));
			logoButton.setBackgroundResource(R.drawable.auxiliary_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypeExit)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.exit));
			logoButton.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypePanic)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.panic));
			logoButton.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypeEntry)) {
			// Only the entry alarm raises this global flag.
			AppGlobals.entryAlarmActive = true;
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.entry));
			logoButton.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypeFire)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.fire));
			logoButton.setBackgroundResource(R.drawable.fire_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypeIntrusion)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.intrusion));
			logoButton.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypeCodeTamper)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.codetamper));
			logoButton.setBackgroundResource(R.drawable.code_tamper);
		} else if (comingFrom.equals(AppGlobals.alarmTypeTamper)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.tamper));
			logoButton.setBackgroundResource(R.drawable.police_logo);
		} else if (comingFrom.equals(AppGlobals.alarmTypeMedical)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.medical));
			logoButton.setBackgroundResource(R.drawable.medical);
		} else if (comingFrom.equals(AppGlobals.alarmTypeWater)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.water));
			logoButton.setBackgroundResource(R.drawable.wateralarm);
		} else if (comingFrom.equals(AppGlobals.alarmTypeGas)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.gas));
			logoButton.setBackgroundResource(R.drawable.gas);
		} else if (comingFrom.equals(AppGlobals.alarmTypeSupervision)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.supervision));
			logoButton.setBackgroundResource(R.drawable.general);
		} else if (comingFrom.equals(AppGlobals.alarmTypeTechnical)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.technical));
			logoButton.setBackgroundResource(R.drawable.technical);
		} else if (comingFrom.equals(AppGlobals.alarmTypeDuress)) {
			emergencyTypeText.setText(AppGlobals.appContext
					.getString(R.string.state_duress));
			logoButton.setBackgroundResource(R.drawable.police_logo);
		}

		partitionText = (TextView) findViewById(R.id.txtView_partition);

		// A mixed alarm shows its own sorted partitions; otherwise every partition id is listed in
		// array order, unsorted.
		if (AppGlobals.isMixedPartitions)//check for mix condition
		{
			partitionText.setText(AppGlobals.appContext
					.getString(R.string.partitions)
					+ ": "
					+ formatPartitions(AppGlobals.alarmPartitions.get(AppGlobals.currentAlarmIndex)));

		}
		else
			// full condition
		{
			// This local shadows the partitionList field, so the field arm() sends is not touched
			// here.
			String partitionList = "";
			for (int i = 0; i < AppGlobals.partitionCount; i++) {
				partitionList += (AppGlobals.partitions[i].id + ",");
			}
			partitionList = partitionList.substring(0,
					partitionList.length() - 1);
			partitionText.setText(AppGlobals.appContext
					.getString(R.string.partitions)
					+ ": "
					+ partitionList);

		}
		// Single-partition systems hide the partition label entirely.
		if (AppGlobals.partitionCount == 1) {
			partitionText.setVisibility(View.GONE);
		} else {
			partitionText.setVisibility(View.VISIBLE);
		}

		armScreenPartitionText = (TextView) findViewById(R.id.armScreen_mp_txtView_partition);

		pressText.setText(AppGlobals.pressMessage);
		armScreenPartitionText.setText(AppGlobals.pressMessage);

		// Runs on the Timer's thread, so view updates are posted through runOnUiThread. The first
		// run is at 400 ms and later runs come every 5000 ms.
		refreshTask = new TimerTask() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						armScreenPartitionText.setText(AppGlobals.pressMessage);
						pressText.setText(AppGlobals.pressMessage);

					}
				});

			}
		};

		refreshTimer = new Timer();
		refreshTimer.schedule(refreshTask, 400, 5000);
		flipper = (ViewFlipper) findViewById(R.id.flipper);

		flipper.startFlipping();

		flipper.setInAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_out));

		Button emergencyButton = (Button) findViewById(R.id.btnEmergency);
		// A long press opens the emergency screen with request code 111 and consumes the event.
		emergencyButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final Intent intent = new Intent(getApplicationContext(),
						EmergencyScreen.class);
				startActivityForResult(intent, 111);
				return true;
			}

		});

		// Built on the main thread so messages sent from timer threads are handled there.
		// errorCode -1 shows nothing; any other code is turned into a toast via ErrorMessages.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				DebugLog.logInfo("Error code",
						"Globals.ERRORCODE" + AppGlobals.errorCode);

				if (AppGlobals.errorCode == -1) // -1 is initialised to
					// avoid the error message
				{

				} else {
					// ** to display error messages
					ErrorMessages codes = ErrorMessages.getInstance();
					errorMessage = codes
							.getErrorMessage(AppGlobals.errorCode);
					Toast.makeText(getApplicationContext(), errorMessage,
							Toast.LENGTH_SHORT).show();
				}

			}
		};
		// Published globally so other code can reach the current screen.
		AppGlobals.currentActivity = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(eventReceiver);
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		// Dismissing here keeps the dialog from staying attached to a window that is being
		// destroyed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (refreshTask != null) {
			refreshTask.cancel();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * doInBackground only schedules a 300 ms timer and returns null at once, so onPostExecute
	 * passes null and handleResponse skips it. The real result is handled on the timer thread when
	 * pendingResponse fills.
	 */
	private class ArmTask extends AsyncTask<String, String, String> {
		private String result;
		private String action = "";
		Timer pollTimer = new Timer();
		/**
		 * attempts, not pollCount, is the counter the poller increments.
		 */
		int pollCount = 0;
		private int attempts = 0;
		private String sessionKey;

		public ArmTask(String sessionKey, String action) {
			this.sessionKey = sessionKey;
			this.action = action;
			// Assigned to the outer field so onPause and onDestroy can dismiss it.
			progressDialog = new ProgressDialog(Alarm.this);
		}

		public String startPolling(String... urls) {
			try {
				TimerTask poller = new TimerTask() {
					@Override
					public void run() {

						// A response longer than 2 characters counts as arrived. On timeout the
						// dialog is dismissed and polling stops without changing armStatus, so
						// arm()'s poller reaches its own limit and reports error 3.
						if (AppGlobals.pendingResponse.length() > 2) {
							pollTimer.cancel();

							handleResponse(AppGlobals.pendingResponse);
						} else {
							attempts++;

							if (attempts == AppGlobals.maxPollCount) {
								if (progressDialog != null
										&& progressDialog.isShowing())
									progressDialog.dismiss();

								pollTimer.cancel();

							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(poller, 300, 300);

			}

			catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		/**
		 * Parses the status from pendingResponse and clears it so a later poll can't reuse the
		 * same response. The result becomes armStatus and errorCode for arm()'s poller to act on.
		 */
		public void handleResponse(String xmlResponse) {

			if (xmlResponse != null) {
				pollTimer.cancel();
				result = panelApi.parseResponseStatus(
						AppGlobals.pendingResponse, sessionKey, AppGlobals.responseKey);
				AppGlobals.pendingResponse = "";
				try {
					// ** Check for Confirm alarm and failure of xml parsing
					if (result.compareTo(AppGlobals.armedResponseCode) == 0) {

						AppGlobals.armStatus = 1;
						AppGlobals.errorCode = Integer
								.parseInt(result);
						DebugLog.logInfo("Login", "if"
								+ AppGlobals.errorCode);

					} else if ((result.compareTo(AppGlobals.alarmPendingCode) == 0)
							|| (result.compareTo(AppGlobals.notReadyCode) == 0)
							|| (result.compareTo(AppGlobals.faultPendingCode) == 0)) {

						panelApi.parseEvents(xmlResponse, sessionKey,
								AppGlobals.responseKey);
						AppGlobals.lastArmResult = result;
						// A pending fault gives 11, so the poller confirms faults; the other two
						// codes give 10, so it confirms alarms.
						AppGlobals.armStatus = (result.compareTo(AppGlobals.faultPendingCode) == 0) ? 11 : 10;
						AppGlobals.errorCode = Integer
								.parseInt(result);
						DebugLog.logInfo("Login", "else if"
								+ AppGlobals.errorCode);

					}

					else {
						// Any other result gives status 2. An empty result sets errorCode 2 and
						// posts a toast; a numeric one is stored with no message sent.
						AppGlobals.armStatus = 2;
						if (result.equals("")) {
							DebugLog.logInfo("Login in", "else IS_ARMED = 2"
									+ AppGlobals.errorCode);
							AppGlobals.errorCode = 2;
							handler.sendEmptyMessage(0);
						} else {
							AppGlobals.errorCode = Integer
									.parseInt(result);
							DebugLog.logInfo("Login in", "else"
									+ AppGlobals.errorCode);
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					AppGlobals.errorCode = 3;
					handler.sendEmptyMessage(0);
				}
			}
		}

		@Override
		public String doInBackground(String... urls) {

			return startPolling(urls);

		}

		@Override
		public void onPostExecute(String xmlResponse) {
			handleResponse(xmlResponse);

		}

		@Override
		public void onPreExecute() {// run on UI thread
			// The dialog text depends on the action string. Every alarm type listed gets the
			// restore message, and anything else gets the disarming message.
			if (action.equals("DISARM") || action.equals("MIXED_DISARM")) {
				progressDialog
						.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
			} else if (action.equals(AppGlobals.alarmTypeFire)
					|| action.equals(AppGlobals.alarmTypeCodeTamper)
					|| action.equals(AppGlobals.alarmTypeTamper)
					|| action.equals(AppGlobals.alarmTypeMedical)
					|| action.equals(AppGlobals.alarmTypeGas)
					|| action.equals(AppGlobals.alarmTypeSupervision)
					|| action.equals(AppGlobals.alarmTypeTechnical)
					|| action.equals(AppGlobals.alarmTypeDuress)
					|| action.equals(AppGlobals.alarmTypeWater)
					|| action.equals(AppGlobals.alarmTypePanic)
					|| action.equals(AppGlobals.alarmTypeEntry)
					|| action.equals(AppGlobals.alarmTypeExit)
					|| action.equals(AppGlobals.alarmTypeIntrusion)
					|| action.equals(AppGlobals.alarmTypeAuxiliary)
					|| action.equals("PANIC_Single")) {
				progressDialog
						.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
			} else {
				progressDialog
						.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
			}

			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			// The dialog can't be dismissed by back or an outside touch; it closes only on
			// timeout, onPause or onDestroy.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
}
