/*
 * Builds a screen with one row of stay, night and away checkboxes per partition and arms the panel
 * in the mode picked on the first row. onCreate inflates the rows, reflects each partition's
 * stored armed mode and wires listeners that keep the choices in a row consistent.
 * btnContinue_Click sends the arm request, then starts ArmSessionTask and a watcher timer. Both
 * run at 300 ms: the task's timer waits for a panel response and turns it into
 * AppGlobals.armStatusFlag and resultCode. The watcher reacts to that flag, or gives up after
 * AppGlobals.maxPollTicks ticks. Errors reach the user as toasts through a Handler created on the
 * UI thread.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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

public class RemoteMultipartitionArm extends ExitMenuActivity {
	public ProgressDialog progressDialog;

	private PanelXmlClient service = PanelXmlClient.getInstance();

	// MULTI-PARTITION
	private LayoutInflater inflater;
	private RadioGroup partitionRadio;
	/**
	 * Parallel arrays indexed by partition row; onCreate fills one slot of each per row, so every
	 * array has AppGlobals.partitionCount entries.
	 */
	private CheckBox[] stayChecks = new CheckBox[AppGlobals.partitionCount];
	private CheckBox[] awayChecks = new CheckBox[AppGlobals.partitionCount];
	private CheckBox[] nightChecks = new CheckBox[AppGlobals.partitionCount];

	private ImageView[] logoViews = new ImageView[AppGlobals.partitionCount];
	private TableRow partitionRow;
	private TableLayout partitionTable;
	private View[] rowViews = new View[AppGlobals.partitionCount];

	private TextView partitionNumView;
	private TextView partitionNameView;

	/**
	 * Each generated TableRow gets the next id from here, so rows are numbered 300, 301, 302 and
	 * so on.
	 */
	private int nextRowId = 300;
	private int rowIndex = 0;
	/**
	 * Shared by all checkbox listeners and overwritten on every callback with the row decoded from
	 * the clicked checkbox's tag.
	 */
	int selectedPartition;
	/**
	 * Counts watcher-timer ticks without a final status; reset to 0 whenever the watcher stops.
	 */
	private int pollTicks = 0;
	private String lastStatus = "";
	private Helper sessionHelper = new Helper();
	private String resultMessage = "";
	private Handler handler;

	// ARM STATES
	String armSession = "";
	String armMode;

	public void btnCancel_Click(View view) {
		// Do Nothing. Go to Home
		finish();
		Intent i;
		i = new Intent(this, RemoteHomeMixed.class);
		i.putExtra("ComingFrom", AppGlobals.comingFromValue);
		startActivity(i);
	}

	/**
	 * Only the first row's checkboxes decide the mode, with stay winning over night and away used
	 * when neither is checked. The chosen mode is also written back to partitions[0] on success.
	 */
	public void btnContinue_Click(View view) {
		// check the mode to arm
		if (stayChecks[0].isChecked()) {
			armMode = AppGlobals.modeStay;
		} else if (nightChecks[0].isChecked()) {
			armMode = AppGlobals.modeNight;
		} else {
			armMode = AppGlobals.modeAway;
		}

		// The timestamp is sent with the request and later handed to ArmSessionTask as its
		// session, which parseResponseStatus uses to match the reply.
		String timestamp = service.currentTimestamp();
		armSession = AppGlobals.armSessionKey;
		DebugLog.logInfo("RemoteMultipartitionArm", "nmp.armsession.arm:" + armSession);
		if (service.requestArmState(armMode, timestamp, armSession, AppGlobals.armParam)
				.compareTo(AppGlobals.successCode) == 0) {
			// The task shows the progress dialog and polls for the panel reply, while the timer
			// below polls the status flag the task sets.
			final ArmSessionTask armTask = new ArmSessionTask(timestamp, armMode);
			armTask.execute();
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// Flag 1 means the panel confirmed arming. The flag is cleared after leaving
					// so the next arm attempt starts from 0.
					if (AppGlobals.armStatusFlag == 1) {
						AppGlobals.partitions[0].armedMode = armMode;
						timer.cancel();
						finish();
						Intent i;
						i = new Intent(RemoteMultipartitionArm.this,
								RemoteHomeMixed.class);
						i.putExtra("ComingFrom", "MIXED");
						startActivity(i);
						AppGlobals.armStatusFlag = 0;
					} else if (AppGlobals.armStatusFlag == 2) {
						AppGlobals.armStatusFlag = 0;
						pollTicks = 0;
						timer.cancel();
						if (progressDialog != null)
							if (progressDialog.isShowing())
								progressDialog.dismiss();
					} else {
						pollTicks++;
						// Timeout: at 300 ms per tick, a maxPollTicks of 10 would wait about 3
						// seconds. Both timers are stopped and result code 3 is reported through
						// the handler.
						if (pollTicks == AppGlobals.maxPollTicks) {
							pollTicks = 0;
							timer.cancel();
							armTask.pollTimer.cancel();
							if (progressDialog != null)
								if (progressDialog.isShowing())
									progressDialog.dismiss();
							AppGlobals.resultCode = 3;
							handler.sendEmptyMessage(0);
						}
					}
				}
			}, 300L, 300L);
		} else {
			// When the request itself is not accepted, the session is reset and the splash screen
			// is started with EXIT before the process is ended.
			sessionHelper.reset();
			Intent i = new Intent(this, SplashScreen_Keyfob.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
			System.exit(0);
		}

	}

	@Override
	public void onBackPressed() {
		// Back is ignored, so the screen is left only through the cancel or continue buttons.
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multipartition_arm);
		this.overridePendingTransition(0, 0);

		RelativeLayout layoutBack = (RelativeLayout) findViewById(R.id.settings_back);
		layoutBack.setBackgroundResource(AppGlobals.backgroundResource);
		partitionTable = (TableLayout) findViewById(R.id.partitons_arm_tbl_data);

		// Multiple partitions
		for (rowIndex = 0; rowIndex < AppGlobals.partitionCount; rowIndex++) {
			partitionRow = new TableRow(this);

			// One row is built per partition: the row layout is inflated, filled and wrapped in
			// its own TableRow.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowViews[rowIndex] = inflater.inflate(
					R.layout.multipartition_arm_row, null);

			partitionNumView = (TextView) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumView.setText(AppGlobals.appContext
					.getString(R.string.partition)
					+ AppGlobals.partitions[rowIndex].name);

			partitionNameView = (TextView) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_txtView_partitionName);
			partitionNameView.setText(AppGlobals.partitions[rowIndex].name);

			partitionRadio = (RadioGroup) rowViews[rowIndex]
					.findViewById(R.id.partitions_radio);
			// The RadioGroup carries its plain row index as a tag.
			partitionRadio.setTag(rowIndex);

			// Tags encode the row: (row + 1) * 100 stay, * 200 night, * 300 away
			stayChecks[rowIndex] = (CheckBox) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_chkBox_armStay);
			// Tag example: for index 1 the tags are 200 stay, 400 night and 600 away. Each
			// listener divides by its own factor and subtracts 1, so 600 / 300 - 1 gives back
			// index 1.
			stayChecks[rowIndex].setTag((rowIndex + 1) * 100);

			awayChecks[rowIndex] = (CheckBox) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_chkBox_armAway);
			awayChecks[rowIndex].setTag((rowIndex + 1) * 300);

			nightChecks[rowIndex] = (CheckBox) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_chkBox_armNight);
			nightChecks[rowIndex].setTag((rowIndex + 1) * 200);

			logoViews[rowIndex] = (ImageView) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_imgView_logo);
			// A null armedMode leaves the icon unset and every box enabled. Stay armed locks only
			// stay, away locks all three, night locks stay and night, and any other mode shows the
			// disarm icon.
			if (AppGlobals.partitions[rowIndex].armedMode != null) {
				if (AppGlobals.partitions[rowIndex].armedMode
						.equals(AppGlobals.modeStay)) {
					logoViews[rowIndex].setImageResource(R.drawable.for_arm_stay);
					stayChecks[rowIndex].setChecked(true);
					stayChecks[rowIndex].setEnabled(false);
				} else if (AppGlobals.partitions[rowIndex].armedMode
						.equals(AppGlobals.modeAway)) {
					logoViews[rowIndex].setImageResource(R.drawable.for_arm_away);
					awayChecks[rowIndex].setChecked(true);
					stayChecks[rowIndex].setEnabled(false);
					awayChecks[rowIndex].setEnabled(false);
					nightChecks[rowIndex].setEnabled(false);
				} else if (AppGlobals.partitions[rowIndex].armedMode
						.equals(AppGlobals.modeNight)) {
					logoViews[rowIndex].setImageResource(R.drawable.for_arm_night);
					nightChecks[rowIndex].setChecked(true);
					stayChecks[rowIndex].setEnabled(false);
					nightChecks[rowIndex].setEnabled(false);
				} else
					logoViews[rowIndex].setImageResource(R.drawable.for_disarm);
			}

			stayChecks[rowIndex]
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean checked) {
							selectedPartition = ((Integer) button.getTag());
							selectedPartition = selectedPartition / 100 - 1;
							// Disarm is the receiver of equals, so a null armedMode just fails the
							// test. Checking stay on a disarmed partition clears night and away,
							// so only one mode stays chosen.
							if (AppGlobals.modeDisarm
									.equals(AppGlobals.partitions[selectedPartition].armedMode))
								if (checked) {
									nightChecks[selectedPartition]
											.setChecked(false);
									awayChecks[selectedPartition]
											.setChecked(false);
								}
						}
					});

			nightChecks[rowIndex]
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean checked) {
							selectedPartition = ((Integer) button.getTag());
							selectedPartition = selectedPartition / 200 - 1;
							// From stay the partition may move to night or away, so checking night
							// clears away. From disarm it clears both other boxes.
							if (AppGlobals.modeStay
									.equals(AppGlobals.partitions[selectedPartition].armedMode)) {
								if (checked)
									awayChecks[selectedPartition]
											.setChecked(false);
							}
							else if (AppGlobals.modeDisarm.equals(AppGlobals.partitions[selectedPartition].armedMode))
								if (checked) {
									stayChecks[selectedPartition]
											.setChecked(false);
									awayChecks[selectedPartition]
											.setChecked(false);
								}
						}
					});

			awayChecks[rowIndex]
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean checked) {
							selectedPartition = ((Integer) button.getTag());
							selectedPartition = selectedPartition / 300 - 1;
							// Mirror of the night listener: from stay, checking away clears night;
							// from disarm it clears night and stay.
							if (AppGlobals.modeStay
									.equals(AppGlobals.partitions[selectedPartition].armedMode)) {
								if (checked)
									nightChecks[selectedPartition]
											.setChecked(false);
							}
							else if (AppGlobals.modeDisarm.equals(AppGlobals.partitions[selectedPartition].armedMode))
								if (checked) {
									nightChecks[selectedPartition]
											.setChecked(false);
									stayChecks[selectedPartition]
											.setChecked(false);
								}
						}
					});

			partitionRow.setId(nextRowId);
			partitionRow.addView(rowViews[rowIndex]);

			partitionTable.addView(partitionRow);
			nextRowId++;

		}
		
		// Created on the UI thread so timer threads can trigger toasts by sending an empty
		// message. A resultCode of -1 shows nothing; any other code is turned into text by
		// ErrorMessages.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (AppGlobals.resultCode != -1) {
					resultMessage = ErrorMessages.getInstance().getErrorMessage(
							AppGlobals.resultCode);
					Toast.makeText(RemoteMultipartitionArm.this, resultMessage,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The activity registers itself globally as the current one.
		AppGlobals.currentActivity = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress dialog is dismissed on pause and destroy so it is not left attached to a
		// window that is going away.
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	}

	/**
	 * Owns the progress dialog and a poll timer that watches AppGlobals.pendingResponse. It
	 * reports only through AppGlobals.armStatusFlag and resultCode, which the watcher timer in
	 * btnContinue_Click reads.
	 */
	private class ArmSessionTask extends AsyncTask<String, String, String> {
		private String session;
		private String result;
		private String armMode = "";
		/**
		 * Package-visible so the watcher timer can cancel it on timeout.
		 */
		Timer pollTimer = new Timer();

		public ArmSessionTask(String session, String armMode) {
			this.session = session;
			this.armMode = armMode;
			// The dialog is created here and stored in the activity field, so the watcher timer
			// and the pause and destroy handlers can dismiss it.
			progressDialog = new ProgressDialog(RemoteMultipartitionArm.this);
		}

		@Override
		public String doInBackground(String... params) {
			try {
				TimerTask pollTaskCmdRemote = new TimerTask() {
					public void run() {

						// A pending response of more than two characters counts as a reply from
						// the panel.
						if (AppGlobals.pendingResponse.length() > 2) {
							if (progressDialog.isShowing())
								progressDialog.dismiss();

							handleResult(AppGlobals.pendingResponse);
						}
					}
				};
				pollTimer.scheduleAtFixedRate(pollTaskCmdRemote, 300L, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public void handleResult(String maybeResult) {
			// The null check means the call from onPostExecute, which always passes null here,
			// does nothing; only the poll timer's call does work.
			if (maybeResult != null) {
				// The poll timer is stopped and pendingResponse is cleared first, so the same
				// reply is not handled twice.
				pollTimer.cancel();

				result = service.parseResponseStatus(AppGlobals.pendingResponse,
						session, AppGlobals.responseTag);
				AppGlobals.pendingResponse = "";
				try {
					// Success sets flag 1 and records the parsed code. Any other result sets flag
					// 2: an empty result becomes code 2, and other text is parsed as the code.
					if (result.compareTo(AppGlobals.successValue) == 0) {
						AppGlobals.armStatusFlag = 1;
						AppGlobals.resultCode = Integer.parseInt(result);

					} else {
						AppGlobals.armStatusFlag = 2;
						if (result.equals("")) {
							AppGlobals.resultCode = 2;
							handler.sendEmptyMessage(0);

						} else {
							AppGlobals.resultCode = Integer.parseInt(result);
							handler.sendEmptyMessage(0);

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					// A result that cannot be parsed as an integer is reported as code 3, the same
					// code the watcher uses for a timeout.
					AppGlobals.resultCode = 3;
					handler.sendEmptyMessage(0);

				}
			}
		}

		@Override
		public void onPostExecute(String maybeResult) {
			handleResult(maybeResult);
		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage(AppGlobals.appContext
					.getString(R.string.dialog_arming));
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

}
