/*
 * Shows the screen that follows an acknowledged alarm or emergency and resets the app's shared
 * alarm state. onCreate clears the alarm globals, turns off alarmInProgress and emergencyActive,
 * hides the emergency button and labels the alarm type from the ComingFrom extra. It registers
 * itself as AppGlobals.currentActivity, which RecordedVideoRequest uses to reach the UI thread.
 * The close handler clears the state again and returns to a keyfob home screen chosen by partition
 * count.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

public class AlrmAcknowledged extends ExitMenuActivity {

	private TextView emergencyTypeView;
	private String comingFrom="";

	/*
	 * When acknowledge emergency conditions are ended
	 */
	public void btnClose_Click(final View v) {

		finish();
		// Clearing runs again here so the home screen opens with empty alarm globals, even if they
		// were set after onCreate.
		clearGlobalState();
		// One partition leads to KeyfobHome; zero or more than one lead to KeyfobHomeMixed. Both
		// get AppGlobals.keyfobComingFrom, not this screen's comingFrom.
		if (AppGlobals.partitionCount == 1) {
			Intent keyHomeScreen = new Intent(AlrmAcknowledged.this,
					KeyfobHome.class);
			keyHomeScreen.putExtra("ComingFrom", AppGlobals.keyfobComingFrom);
			startActivity(keyHomeScreen);

		} else {
			Intent keyfobHomeScreen = new Intent(AlrmAcknowledged.this,
					KeyfobHomeMixed.class);
			keyfobHomeScreen.putExtra("ComingFrom", AppGlobals.keyfobComingFrom);
			startActivity(keyfobHomeScreen);
		}

	}

	/*
	 * Event Handler for Emergency button in alarm Acknowledged screen.
	 */

	public void btnEmergency_Click(final View v) {
		// This screen is finished before the emergency screen opens, so going back does not return
		// here.
		finish();
		Intent emergencyactivity;
		emergencyactivity = new Intent(getApplicationContext(),
				EmergencyScreen.class);
		startActivity(emergencyactivity);

	}

	public void btnLogo_Click(final View v) {
		// Unlike the other handlers this one keeps the screen open, so leaving the dealer screen
		// returns here.
		Intent dealerinforamtion=new Intent(getApplicationContext(),DealerInfo.class);
		startActivity(dealerinforamtion);
	}

	@Override
	public void clearGlobalState() {

		AppGlobals.alarmZoneName = "";
		AppGlobals.alarmZoneNumber = "";
		AppGlobals.alarmZoneType = "";
		AppGlobals.alarmPartitionName = "";
		AppGlobals.alarmPartitionNumber = "";
		AppGlobals.alarmEventType = "";
		AppGlobals.alarmEventTime = "";
		AppGlobals.alarmEventDate = "";
		AppGlobals.alarmUserName = "";
		AppGlobals.alarmUserNumber = "";
		AppGlobals.alarmEventSource = "";
		AppGlobals.alarmEventText = "";
		AppGlobals.alarmDeviceName = "";
		AppGlobals.alarmDeviceNumber = "";
		AppGlobals.alarmDescription = "";

		if (AppGlobals.alarmEvents != null){
			AppGlobals.alarmEvents.clear();
		}
		if (AppGlobals.alarmZones != null)
			AppGlobals.alarmZones.clear();
		AppGlobals.selectedAlarmIndex = -1;

	}

	@Override
	public void onBackPressed() { // Do nothing
	 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_acknowledged);

		clearGlobalState();
		AppGlobals.alarmInProgress = false;
		AppGlobals.emergencyActive = false;

		RelativeLayout AppTitle = (RelativeLayout) findViewById(R.id.settings_back);

		int appTitleBackground = AppGlobals.backgroundResource;
		AppTitle.setBackgroundResource(appTitleBackground);
		Button acknowledge_clear = (Button) findViewById(R.id.btnEmergency);
		acknowledge_clear.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a ComingFrom string, since comingFrom.equals is called
		// on it below.
		comingFrom = extras.getString("ComingFrom");
		DebugLog.logInfo("comingFrom", "comingFrom" + comingFrom);
		emergencyTypeView = (TextView) findViewById(R.id.typeOfEmergencyAck);
		// The literal "PANIC_Single" is tested before the AppGlobals constants and shows the fire
		// label; a value that matches none of the branches leaves the layout's own text.
		if (comingFrom.equals("PANIC_Single")) {
			emergencyTypeView.setText(AppGlobals.appContext
					.getString(R.string.fire));
		} else if(comingFrom.equals(AppGlobals.auxiliaryAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.auxiliary));
		}else if(comingFrom.equals(AppGlobals.panicAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.panic));
		}else if(comingFrom.equals(AppGlobals.entryAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.entry));
		}else if(comingFrom.equals(AppGlobals.fireAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.fire));
		}else if(comingFrom.equals(AppGlobals.exitAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.exit));
		}else if(comingFrom.equals(AppGlobals.intrusionAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.intrusion));
		}else if(comingFrom.equals(AppGlobals.codeTamperAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.codetamper));
		}else if(comingFrom.equals(AppGlobals.tamperAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.tamper));
		}else if(comingFrom.equals(AppGlobals.medicalAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.medical));
		}else if(comingFrom.equals(AppGlobals.waterAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.water));
		}else if(comingFrom.equals(AppGlobals.gasAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.gas));
		}else if(comingFrom.equals(AppGlobals.supervisionAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.supervision));
		}else if(comingFrom.equals(AppGlobals.technicalAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.technical));
		}else if(comingFrom.equals(AppGlobals.duressAlarm)){
			emergencyTypeView.setText(AppGlobals.appContext.getString(R.string.state_duress));
		}
		for (int l = 0; l < AppGlobals.partitionCount; l++) {

		}

		AppGlobals.currentActivity = this;
	}

}
