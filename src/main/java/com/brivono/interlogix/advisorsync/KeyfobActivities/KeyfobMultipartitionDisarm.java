/*
 * Builds a table of partitions for arming or disarming, sends the chosen partitions to the panel,
 * and picks the next screen from the outcome. onCreate reads the requested mode from the
 * ComingFrom extra and fills one row per partition from AppGlobals.partitionStatus. For each row
 * it decides whether the check box is shown, pre-checked and locked, or hidden. btnContinue_Click
 * collects the visible, checked partitions whose state differs from the target, asks the client to
 * accept the request, then starts ArmDisarmTask and a 300 ms timer. The task waits on its own
 * timer for AppGlobals.pendingResponse, sends the command and records the outcome in
 * AppGlobals.commandStatus, which the outer timer reads to choose where to go.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KeyfobMultipartitionDisarm extends ExitMenuActivity {
	/**
	 * Tag, meaning the row index, of the most recently toggled check box; every row listener
	 * writes it and the select-all row listeners compare it with rowIndex.
	 */
	int selectedPartition;
	private  String partitionValues;
	private TableLayout partitionTable;
	private PanelXmlClient client = PanelXmlClient.getInstance();
	/**
	 * Each view array has one slot per partition plus one extra slot at index partitionCount,
	 * which holds the "Select All" row added after the loop.
	 */
	private View[] rowViews = new View[AppGlobals.partitionCount +1];
	private ImageView[] logoViews = new ImageView[AppGlobals.partitionCount +1];
	private CheckBox[] partitionCheckBoxes = new CheckBox[AppGlobals.partitionCount +1];
	private TextView partitionNumText;
	/**
	 * Ids given to each added TableRow in order, starting at 400 and incremented once per row.
	 */
	private int nextRowId = 400;
	/**
	 * Kept as a field on purpose: after the loop it equals partitionCount, the select-all row's
	 * index, and the select-all listeners read it at click time, so it must not change after
	 * onCreate.
	 */
	private int rowIndex = 0;
	private TableRow tableRow;
	private LayoutInflater inflater;
	/**
	 * Tick count for the confirmation timer in btnContinue_Click; reset to 0 when it reaches
	 * AppGlobals.maxPollCount.
	 */
	private int pollCount = 0;
	private TextView armSystemLabel;
	private TextView armModeLabel;
	private Handler statusHandler;
	private String comingFrom = "";
	private Helper session = new Helper();
	public ProgressDialog progressDialog;
	private String statusMessage = "";

	/**
	 * Mode sent with the request; onCreate overwrites it from ComingFrom and falls back to disarm
	 * for any unrecognized value.
	 */
	String armMode = AppGlobals.armStatusDisarm;
	String selectedPartitions = "";

	private CheckBox selectAllCheckBox;

	/**
	 * comingFrom with its first six characters dropped; compared with partition armStatus values
	 * when the layout's select-all box is cleared.
	 */
	String currentPartition = "";

	private List<String> partitionList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multipartition_disarm);
		overridePendingTransition(0, 0);
		RelativeLayout settingsMP = (RelativeLayout) findViewById(R.id.settings_back);
		settingsMP.setBackgroundResource(AppGlobals.backgroundResource);
		// Needs the ComingFrom extra; with no extras at all getExtras() returns null and this line
		// throws.
		this.comingFrom = getIntent().getExtras().getString("ComingFrom");
		partitionTable = (TableLayout) findViewById(R.id.partitons_disarm_tbl_data);
		armSystemLabel = (TextView) findViewById(R.id.tvArmSystem);
		armModeLabel = (TextView) findViewById(R.id.armScreen_mp_txtView_armStay);



		// Each known ComingFrom value sets both labels and armMode; the last branch treats
		// anything else exactly like disarm.
		if (comingFrom.equals(AppGlobals.comingFromArmStay)) {
			armSystemLabel.setText(AppGlobals.appContext.getString(R.string.arm_system));
			armModeLabel.setText(AppGlobals.appContext.getString(R.string.arm_stay));
			armMode = AppGlobals.armStatusStay;
		} else if (comingFrom.equals(AppGlobals.comingFromArmNight)) {
			armSystemLabel.setText(AppGlobals.appContext.getString(R.string.arm_system));
			armModeLabel.setText(AppGlobals.appContext.getString(R.string.arm_night));
			armMode = AppGlobals.armStatusNight;
		} else if (comingFrom.equals(AppGlobals.comingFromArmAway)) {
			armSystemLabel.setText(AppGlobals.appContext.getString(R.string.arm_system));
			armModeLabel.setText(AppGlobals.appContext.getString(R.string.arm_away));
			armMode = AppGlobals.armStatusAway;
		} else if (comingFrom.equals(AppGlobals.comingFromDisarm)) {
			armSystemLabel.setText(AppGlobals.appContext.getString(R.string.disarm_system));
			armModeLabel.setText("DISARM");
			armMode = AppGlobals.armStatusDisarm;
		} else {
			armSystemLabel.setText(AppGlobals.appContext.getString(R.string.disarm_system));
			armModeLabel.setText("DISARM");
			armMode = AppGlobals.armStatusDisarm;
		}

		partitionTable = (TableLayout) findViewById(R.id.partitons_disarm_tbl_data);


		 // Partitions assigned to the current keyfob's id, as one string; it is only ever tested
		 // with contains(), so just its characters matter here.
		 partitionValues=AdvisorDatabase.getInstance(AdvisorApp.getAppContext()).getSensorsTable().getPartitionsForPanel(AppGlobals.currentKeyfob.getId());
		/**
		 * add rows to table using a loop
		 * */
		rowIndex = 0;
		// One row per partition in AppGlobals.partitionStatus order; rowIndex indexes all three
		// view arrays at once.
		while (rowIndex < AppGlobals.partitionCount) {

			/**
			 * Create a new row to be added.
			 */
			tableRow = new TableRow(this);
			/**
			 * Inflate a new viewRow
			 */
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the row view is attached only when it is added to
			// tableRow below.
			rowViews[rowIndex] = inflater.inflate(R.layout.multipartition_disarm_row, null);
			/**
			 * Populate Partition data in each row
			 */
			partitionNumText = (TextView) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumText.setText(AppGlobals.appContext.getString(R.string.partition)
					+ AppGlobals.partitionStatus[rowIndex].partitionNumber);

			partitionCheckBoxes[rowIndex] = (CheckBox) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_chkBox_disarm);
			// The tag is the row index, which the listeners read back to tell which box changed.
			partitionCheckBoxes[rowIndex].setTag(rowIndex);

			logoViews[rowIndex] = (ImageView) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_imgView_logo);
			// A partition whose armStatus is null gets no logo and keeps an enabled, visible,
			// unchecked box.
			if (AppGlobals.partitionStatus[rowIndex].armStatus != null) {
				/**
				 * Armed Stay partition
				 */
				if (AppGlobals.partitionStatus[rowIndex]
						.armStatus.equals(AppGlobals.armStatusStay))
				{
					logoViews[rowIndex]
							.setImageResource(R.drawable.for_arm_stay);
					DebugLog.logInfo("KeyfobMultipartitionDisarm", "Partition_value  "+partitionValues+ comingFrom+ rowIndex +" Globals.partitionStatus[count].armStatus "+AppGlobals.partitionStatus[rowIndex].armStatus);
					// When arming stay, a partition already in stay is removed from the layout
					// entirely with GONE; under other modes its row stays selectable.
					if (AppGlobals.partitionStatus[rowIndex]
							.armStatus.equals(AppGlobals.armStatusStay)
							&& (comingFrom.equals(AppGlobals.comingFromArmStay))) {
						if (rowIndex == 0)
						{
							  rowViews[rowIndex].setVisibility(View.GONE);
							  partitionCheckBoxes[rowIndex].setVisibility(View.GONE);
							
							  logoViews[rowIndex].setVisibility(View.GONE);
							  partitionNumText.setVisibility(View.GONE);
						}
						else
						{
							  rowViews[rowIndex].setVisibility(View.GONE);
							  logoViews[rowIndex].setVisibility(View.GONE);
							  partitionCheckBoxes[rowIndex].setVisibility(View.GONE);
							  partitionNumText.setVisibility(View.GONE);
						}
						
					} else if(comingFrom.equals(AppGlobals.comingFromArmStay)){
						partitionCheckBoxes[rowIndex].setVisibility(View.INVISIBLE);
						partitionCheckBoxes[rowIndex].setChecked(true);						
						partitionCheckBoxes[rowIndex].setEnabled(false);
					}
				}

				else if (AppGlobals.partitionStatus[rowIndex]
						.armStatus.equals(AppGlobals.armStatusAway)) {
					logoViews[rowIndex]
							.setImageResource(R.drawable.for_arm_away);		
					// A partition already in the target mode keeps its box checked but invisible
					// and disabled, so btnContinue_Click skips it, since it only counts VISIBLE
					// boxes.
					if(comingFrom.equals(AppGlobals.comingFromArmAway)){
						partitionCheckBoxes[rowIndex].setVisibility(View.INVISIBLE);
						partitionCheckBoxes[rowIndex].setChecked(true);
						partitionCheckBoxes[rowIndex].setEnabled(false);
					}
					
				} else if (AppGlobals.partitionStatus[rowIndex]
						.armStatus.equals(AppGlobals.armStatusNight)) {
					logoViews[rowIndex]
							.setImageResource(R.drawable.for_arm_night);
					// Same locking for a partition already armed night when arming night.
					if(comingFrom.equals(AppGlobals.comingFromArmNight)){
						partitionCheckBoxes[rowIndex].setVisibility(View.INVISIBLE);
						partitionCheckBoxes[rowIndex].setChecked(true);
						partitionCheckBoxes[rowIndex].setEnabled(false);
					}
					
				} else {
					logoViews[rowIndex]
							.setImageResource(R.drawable.for_disarm);
					DebugLog.logInfo("KeyfobMultipartitionDisarm", "Partitionvalue in if "+partitionValues + " comming from "+ comingFrom);
					// The number tested here is the one-based row index, not
					// partitionStatus[].partitionNumber. When arming stay, a disarmed partition
					// stays selectable only if this number appears in partitionValues; otherwise
					// the next branch hides its row.
					int partitionNumber = rowIndex + 1;
					// This is a substring test on the stored value, not a match on whole entries.
					// For example, rowIndex 0 gives partitionNumber 1, which also matches a value containing
					// "10".
					if(partitionValues.contains(Integer.toString(partitionNumber)) &&(comingFrom.equals(AppGlobals.comingFromArmStay)))
					{
						DebugLog.logInfo("KeyfobMultipartitionDisarm", "Partitionvalue in if"+partitionValues + " comming from "+ rowIndex+" temp  "+partitionNumber);
						DebugLog.logInfo("KeyfobMultipartitionDisarm", "Partitionvalue in if Partition_value "+partitionValues+" result " );
					}
					else if(comingFrom.equals(AppGlobals.comingFromArmStay))
					{
						DebugLog.logInfo("KeyfobMultipartitionDisarm", "Partitionvalue in if before else"+partitionValues + " comming from "+ rowIndex+" temp  "+partitionNumber);
						if (rowIndex == 0)
						{
							  rowViews[rowIndex].setVisibility(View.GONE);
							  partitionCheckBoxes[rowIndex].setVisibility(View.GONE);
							
							  logoViews[rowIndex].setVisibility(View.GONE);
							  partitionNumText.setVisibility(View.GONE);
						}
						else
						{
							  rowViews[rowIndex].setVisibility(View.GONE);
							  logoViews[rowIndex].setVisibility(View.GONE);
							  partitionCheckBoxes[rowIndex].setVisibility(View.GONE);
							  partitionNumText.setVisibility(View.GONE);
						}
						
					}
					// When disarming, partitions already disarmed are shown pre-checked but
					// invisible and locked, so they are never sent.
					if(comingFrom.equals(AppGlobals.comingFromDisarm)){
						partitionCheckBoxes[rowIndex].setVisibility(View.INVISIBLE);
						partitionCheckBoxes[rowIndex].setChecked(true);
						partitionCheckBoxes[rowIndex].setEnabled(false);
					}
				}
			}
			partitionCheckBoxes[rowIndex]
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Records which row changed; btnContinue_Click reads the boxes
							// directly rather than this value.
							selectedPartition = (Integer) buttonView.getTag();
						}
					});

			// Rows get consecutive ids and are appended in partition order.
			tableRow.setId(nextRowId);
			tableRow.addView(rowViews[rowIndex]);

			partitionTable.addView(tableRow);

			nextRowId++;
			rowIndex++;
		}
		// The select-all row goes after the partition rows at index partitionCount. It is always
		// added for arm away, night and disarm, but for arm stay only when partitionValues
		// contains "8". rowIndex is not incremented afterwards.
		if(partitionValues.contains("8") &&comingFrom.equals(AppGlobals.comingFromArmStay))
		{ 
			tableRow = new TableRow(this);

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowViews[rowIndex] = inflater.inflate(R.layout.multipartition_disarm_row, null);


			partitionNumText = (TextView) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumText.setText("Select All");
			
			partitionCheckBoxes[rowIndex] = (CheckBox) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_chkBox_disarm);
			partitionCheckBoxes[rowIndex].setTag(rowIndex);

			

			partitionCheckBoxes[rowIndex]
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							selectedPartition = (Integer) buttonView.getTag();
							
							// rowIndex is read when the box is clicked, not when the listener was
							// created; it still equals partitionCount, this box's tag, so the
							// branch runs. Each setChecked on a partition box fires that box's
							// listener, which overwrites selectedPartition.
							if(selectedPartition==rowIndex)
							{
								// Select all partitions if check box is checked other wise uncheck all partitions  
								if(partitionCheckBoxes[selectedPartition].isChecked())
								{
									for (int counter = 0; counter < AppGlobals.partitionCount; counter++) {
										partitionCheckBoxes[counter].setChecked(true);
									}
								}
								else 
								{
									try {
										for (int counter = 0; counter < AppGlobals.partitionCount; counter++) {
											partitionCheckBoxes[counter].setChecked(false);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
			
			tableRow.setId(nextRowId);
			tableRow.addView(rowViews[rowIndex]);

			partitionTable.addView(tableRow);
			nextRowId++;		 		
		}
		else if(!comingFrom.equals(AppGlobals.comingFromArmStay))
		{ 
			tableRow = new TableRow(this);

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowViews[rowIndex] = inflater.inflate(R.layout.multipartition_disarm_row, null);


			partitionNumText = (TextView) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumText.setText("Select All");
			
			partitionCheckBoxes[rowIndex] = (CheckBox) rowViews[rowIndex]
					.findViewById(R.id.armScreen_mp_chkBox_disarm);
			partitionCheckBoxes[rowIndex].setTag(rowIndex);

			

			partitionCheckBoxes[rowIndex]
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							selectedPartition = (Integer) buttonView.getTag();
							
							if(selectedPartition==rowIndex)
							{
								// Select all partitions if check box is checked other wise uncheck all partitions  
								if(partitionCheckBoxes[selectedPartition].isChecked())
								{
									for (int counter = 0; counter < AppGlobals.partitionCount; counter++) {
										partitionCheckBoxes[counter].setChecked(true);
									}
								}
								else 
								{
									try {
										for (int counter = 0; counter < AppGlobals.partitionCount; counter++) {
											partitionCheckBoxes[counter].setChecked(false);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
			
			tableRow.setId(nextRowId);
			tableRow.addView(rowViews[rowIndex]);

			partitionTable.addView(tableRow);
			nextRowId++;		 		
		}
		DebugLog.logInfo("comingFrom", "comingFrom"+ comingFrom);
		// Requires comingFrom to be at least six characters long, or substring throws.
		currentPartition = comingFrom.substring(6);
		selectAllCheckBox = (CheckBox) findViewById(R.id.chk_selectAll);
		// Layout-level select-all: checking it checks every partition box, hidden or locked ones
		// included. Clearing it leaves checked any partition whose armStatus equals
		// currentPartition.
		selectAllCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Select all partitions if check box is checked other wise uncheck all partitions  
				if(selectAllCheckBox.isChecked())
				{
					for (int counter = 0; counter < AppGlobals.partitionCount; counter++) {
						partitionCheckBoxes[counter].setChecked(true);
					}
				}
				else 
				{
					for (int counter = 0; counter < AppGlobals.partitionCount; counter++) {
						if(!currentPartition.equals(AppGlobals.partitionStatus[counter].armStatus))
							partitionCheckBoxes[counter].setChecked(false);
					}
				}

			}
		});

		// Created on the thread running onCreate; handleResponse posts message 0 to it after a
		// successful command. Whenever AppGlobals.errorCode is not -1, it turns that code into
		// statusMessage.
		statusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// process incoming messages here
				if (AppGlobals.errorCode != -1) {
				
						statusMessage = ErrorMessages.getInstance()
								.getErrorMessage(AppGlobals.errorCode);

						if (AppGlobals.errorCode == 0) {
							if (!(comingFrom
									.equals(AppGlobals.armStatusDisarm) || comingFrom
									.equals(AppGlobals.comingFromDisarm))) {
								if (AppGlobals.commandStatus == 1) {
									
								}
							}

						} else {
							if ((!comingFrom.equals(AppGlobals.armStatusDisarm) && comingFrom
									.equals(AppGlobals.comingFromDisarm))) {
								
							}

						}

					}
					
				}
			
		};
		// Registered so the timer in btnContinue_Click can reach a UI thread through
		// runOnUiThread.
		AppGlobals.currentActivity = this;
	}


	/**
	 * Closes this screen and returns to KeyfobHomeMixed, marking the return as coming from the
	 * multipartition screen.
	 */
	public void btnCancel_Click(View view) {
		finish();

		Intent restartActivity = new Intent(this,KeyfobHomeMixed.class);
		restartActivity.putExtra("ComingFrom",AppGlobals.comingFromMultipartition);
		startActivity(restartActivity);

	}


	public void btnContinue_Click(View view) {
		String timeStamp = this.client.currentTimestamp();
		int selectedCount = 0;
		selectedPartitions = "";
		// Same six-character cut as currentPartition; a checked partition already in this state is
		// left out of the request.
		String currentStatus = comingFrom.substring(6);
		for(int count=0; count <AppGlobals.partitionCount;count++)
		{
			// Only VISIBLE boxes count; INVISIBLE locked boxes and GONE rows are skipped even when
			// checked, and a null armStatus excludes the partition.
			if((AppGlobals.partitionStatus[count].armStatus !=null) && partitionCheckBoxes[count].getVisibility()== View.VISIBLE &&
					partitionCheckBoxes[count].isChecked()) 
			{
				if(!AppGlobals.partitionStatus[count].armStatus.equals(currentStatus))
				{
					selectedCount++;
					// Builds a comma-separated list; for example, checked partitions 1 and 3 give
					// "1,3," here.
					selectedPartitions += AppGlobals.partitionStatus[count].partitionNumber +",";	
				}
			}
		}
		if(selectedCount == 0)
		{
			Toast.makeText(this, AppGlobals.appContext.getString( R.string.toast_select_partition), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Drops the trailing comma, so "1,3," becomes "1,3"; this needs at least one entry,
			// which selectedCount > 0 guarantees.
			selectedPartitions = selectedPartitions.substring(0,selectedPartitions.length()-1);
			AppGlobals.selectedPartitions = selectedPartitions;
			// The client must accept the request before any command is sent; the same timestamp
			// then serves as the task's session id.
			String responseString = client.requestArmState(
					armMode, timeStamp, selectedPartitions, AppGlobals.armRequestParameter);
			if (responseString.compareTo(AppGlobals.requestOkResponse) == 0) {
				/**
				 * Request accepted, try to ARM or DISARM the partitions
				 */
				ArmDisarmTask disarmTask = new ArmDisarmTask(timeStamp, armMode);
				disarmTask.execute();

				/**
				 * Use timer to check if disarm/arm task is processed
				 */
				final Timer timer = new Timer();
				// Runs on the timer thread every 300 ms after a 300 ms delay, reading the
				// commandStatus that handleResponse writes. A value of 1 returns home, 0xa opens
				// KeyfobProtest and 0x2 shows a toast and returns home; anything else counts a
				// tick. After maxPollCount ticks, about maxPollCount × 300 ms, errorCode becomes 3
				// and the screen returns home.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						if (AppGlobals.commandStatus == 0x1) {
							AppGlobals.commandStatus = 0;
							timer.cancel();
							finish();
							Intent touchPad = new Intent(KeyfobMultipartitionDisarm.this,KeyfobHomeMixed.class);
							touchPad.putExtra("ComingFrom",AppGlobals.comingFromMultipartition);
							startActivity(touchPad);
						} 
						else if (AppGlobals.commandStatus == 0xa) {
							AppGlobals.commandStatus = 0;
							AppGlobals.commandStatus = 0;
							timer.cancel();
							finish();
							Intent protestActivity = new Intent(KeyfobMultipartitionDisarm.this,KeyfobProtest.class);
							protestActivity.putExtra("ComingFrom",comingFrom);
							protestActivity.putExtra("protestStatus",AppGlobals.protestStatus);
							startActivity(protestActivity);
						}  else if (AppGlobals.commandStatus == 0x2) {
							// A Toast has to be shown on a UI thread, so it goes through the
							// activity stored in AppGlobals.currentActivity.
							AppGlobals.currentActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(AdvisorApp.getAppContext(),R.string.unable_to_arm, Toast.LENGTH_LONG).show();
								}
							});
							AppGlobals.commandStatus = 0;
							timer.cancel();
							finish();
							Intent touchPad = new Intent(KeyfobMultipartitionDisarm.this,KeyfobHomeMixed.class);
							touchPad.putExtra("ComingFrom",AppGlobals.comingFromMultipartition);
							startActivity(touchPad);
						} 
						else {		
							pollCount++;
							if (pollCount == AppGlobals.maxPollCount) {					
								pollCount = 0;
								timer.cancel();
								AppGlobals.errorCode = 3;
								finish();				
								Intent touchPad = new Intent(KeyfobMultipartitionDisarm.this,KeyfobHomeMixed.class);
								touchPad.putExtra("ComingFrom",AppGlobals.comingFromMultipartition);
								startActivity(touchPad);
							}
						}
					}
				}, 300, 300);
			} else {
				/**
				 * Request rejected, so go back to the splash screen and exit
				 */
				this.session.reset();
				// Rejected request: the session is reset, the keyfob splash screen is started with
				// CLEAR_TOP and EXIT set, and System.exit(0) then ends the process.
				Intent restartActivity = new Intent(this,SplashScreen_Keyfob.class);
				restartActivity
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				restartActivity.putExtra("EXIT", true);
				startActivity(restartActivity);
				System.exit(0);
			}
		}

	}

	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed on both pause and destroy so the dialog is not left attached to a window that
		// is going away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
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
	 * Shows a blocking progress dialog, then waits for AppGlobals.pendingResponse on its own timer
	 * and sends the command. doInBackground only schedules that timer and returns null at once, so
	 * onPostExecute calls handleResponse(null), which does nothing. The real handling runs on
	 * pollTimer's thread.
	 */
	private class ArmDisarmTask extends AsyncTask<String, Void, String> {
		private String armMode = "";
		private String partitionId = "";
		Timer pollTimer = new Timer();
		private String response;
		private int pollAttempts = 0;
		private String sessionId;

		/**
		 * sessionID is the request timestamp; the dialog is created here so onPreExecute can
		 * configure it.
		 */
		public ArmDisarmTask(String sessionID, String mode) {
			this.sessionId = sessionID;
			this.armMode = mode;
			progressDialog = new ProgressDialog(KeyfobMultipartitionDisarm.this);
		}


		@Override
		public void onPreExecute() {
			// execute() runs this on the calling thread before btnContinue_Click schedules its
			// timer, so that timer starts reading from status 0.
			AppGlobals.commandStatus = 0;
			if (comingFrom.equals(AppGlobals.comingFromDisarm)) {
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
			} else {
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
			}
			progressDialog.setIndeterminate(true);
			// set the drawable as indeterminate drawable
			Resources res = getResources();
			Drawable drawable = res.getDrawable(R.drawable.rotate);
			progressDialog.setIndeterminateDrawable(drawable);
			// Back and outside touches cannot close the dialog. It closes only when a response
			// arrives, when polling gives up, or when the activity pauses or is destroyed.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		public String doInBackground(final String... arg) {
			return pollForResult(arg);
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onPostExecute(String result) {
			handleResponse(result);
		}

		public String pollForResult(String... arg) {
			try {
				TimerTask pollInputsTask = new TimerTask() {
					public void run() {
						// A pendingResponse longer than two characters counts as arrived and is
						// passed to handleResponse on this timer thread.
						if (AppGlobals.pendingResponse
								.length() > 2) {
							/**
							 * stop polling for results
							 */
							pollTimer.cancel();
							if (progressDialog != null
									&& progressDialog.isShowing())
								progressDialog.dismiss();
							handleResponse(AppGlobals.pendingResponse);
						} else {
							pollAttempts++;
							// After maxPollCount empty ticks the dialog closes and polling stops
							// without sending a command; the outer timer then reaches its own
							// limit.
							if (pollAttempts == AppGlobals.maxPollCount) {
								// Couldn't get result from client so stop
								if (progressDialog != null
										&& progressDialog.isShowing())
									progressDialog.dismiss();
								pollTimer.cancel();
							}
						}
					}
				};
				pollTimer.scheduleAtFixedRate(pollInputsTask, 300, 300);

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}

		/**
		 * Sends the command for the received partition id and maps the reply onto
		 * AppGlobals.commandStatus and errorCode; a null argument does nothing.
		 */
		public void handleResponse(String partId) {
			if (partId != null) {
				// stop the timer task
				pollTimer.cancel();
				partitionId = partId;
				response = client.sendCommand(partitionId, sessionId,
						AppGlobals.commandParameter);
				// Cleared after sending so the next wait starts empty.
				AppGlobals.pendingResponse = "";
				try {
					// A null response throws here, and the catch sets errorCode 2. A reply that
					// matches none of the branches leaves commandStatus at 0, so the outer timer
					// keeps ticking until its limit.
					if (response.compareTo(AppGlobals.responseSuccess) == 0) {
						// command succeeded
						AppGlobals.commandStatus = 1;
						AppGlobals.errorCode = 0;
						statusHandler.sendEmptyMessage(0);

					} else if (response.compareTo(AppGlobals.protestResponseFirst) == 0
							|| response.compareTo(AppGlobals.protestResponseSecond) == 0
							|| response.compareTo(AppGlobals.protestResponseThird) == 0) {

						client.parseEvents(partitionId, sessionId,
								AppGlobals.commandParameter);
						AppGlobals.protestStatus = response;
						AppGlobals.commandStatus = 0xa;
						// A non-numeric protest reply throws here after commandStatus is already
						// 0xa, and the catch then sets errorCode 2.
						AppGlobals.errorCode = Integer.parseInt(response);
					} else if(response.equalsIgnoreCase("8")) {
						AppGlobals.commandStatus = 0x2;
					}

				} catch (Exception x) {
					x.printStackTrace();
					AppGlobals.errorCode = 2;
				}
			}
		}
	}
}
