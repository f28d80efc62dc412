/*
 * Shows an acknowledgement screen after an alarm, naming the emergency type passed in the
 * ComingFrom extra, and returns to the home screen on Close. onCreate clears shared panel data
 * through clearGlobalState and sets alarmActive and emergencyActive to false. It hides the
 * emergency and logo buttons and maps ComingFrom to a string resource for the label. Close clears
 * the shared data again and opens RemoteHome for one partition or RemoteHomeMixed otherwise. Back
 * presses and the emergency and logo handlers do nothing.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;

public class RemoteAlrmAcknowledged extends ExitMenuActivity {




	private Button emergencyButton;
	private Button logoButton;
	private TextView typeOfEmergencyText;
	/**
	 * Type tag from the starting Intent, compared below against the AppGlobals type constants.
	 */
	private String comingFrom="";
	
	/*******************************************************************************************************************
	 * Method : Oncreate
	 * Description : Initialization of the UI elements and get the values from preivous activities
	 *****************************************************************************************************************/
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_acknowledged);
		
		// Runs first, so the shared contact, zone, status and settings data is empty before the
		// screen is built.
		clearGlobalState();
		// Together with emergencyActive below, this marks that no alarm or emergency is in
		// progress once this screen appears.
		AppGlobals.alarmActive = false;
		
		 RelativeLayout linearlayout = (RelativeLayout) findViewById(R.id.settings_back);
	        linearlayout.setBackgroundResource(AppGlobals.backgroundResource);
	        
	        Intent receivedIntent = getIntent();
	        // The starting Intent must carry extras with a ComingFrom string; if it is missing,
	        // the equals calls below fail on null.
	        comingFrom = receivedIntent.getExtras().getString("ComingFrom");
	        AppGlobals.currentActivity = this;
	        AppGlobals.emergencyActive = false;
	        
	        emergencyButton = (Button) findViewById(R.id.btnEmergency);
	        // The emergency and logo buttons are hidden, and their click handlers below do
	        // nothing.
	        emergencyButton.setVisibility(View.GONE);
	        logoButton = (Button) findViewById(R.id.btnLogo);
	        logoButton.setVisibility(View.GONE);
	        typeOfEmergencyText = (TextView) findViewById(R.id.typeOfEmergencyAck);
	        typeOfEmergencyText.setText("");
	            // "POLICE_Single" is matched as a literal, while every other case uses an
	            // AppGlobals type constant. A value that matches none of them leaves the label
	            // empty.
	            if(comingFrom.equals("POLICE_Single"))
	            {
	                // Each matched type sets one string from the app context.
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.police));
	            }
	            else if(comingFrom.equals(AppGlobals.typeAuxiliary))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.auxiliary));
	            }
	            else if(comingFrom.equals(AppGlobals.typePanic))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.panic));
	            }
	            else if(comingFrom.equals(AppGlobals.typeEntry))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.entry));
	            }
	            else if(comingFrom.equals(AppGlobals.typeExit))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.exit));
	            }
	            else if(comingFrom.equals(AppGlobals.typeFire))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.fire));
	            }
	            else if(comingFrom.equals(AppGlobals.typeIntrusion))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.intrusion));
	            }
	            else if(comingFrom.equals(AppGlobals.typeCodeTamper))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.codetamper));
	            }
	            else if(comingFrom.equals(AppGlobals.typeTamper))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.tamper));
	            }
	            else if(comingFrom.equals(AppGlobals.typeMedical))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.medical));
	            }
	            else if(comingFrom.equals(AppGlobals.typeWater))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.water));
	            }
	            else if(comingFrom.equals(AppGlobals.typeGas))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.gas));
	            }
	            else if(comingFrom.equals(AppGlobals.typeSupervision))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.supervision));
	            }
	            else if(comingFrom.equals(AppGlobals.typeTechnical))
	            {
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.technical));
	            }
	            else if(comingFrom.equals(AppGlobals.typeDuress))
	            {
	                // Duress uses the state_duress resource rather than a resource named after the
	                // type.
	                typeOfEmergencyText.setText(AppGlobals.appContext.getString(R.string.state_duress));
	            }
		
	}

	/*******************************************************************************************************************
	 * Method : btnClose_Click
	 * Description : When user pressed Close button clear the global state and load the home activity matching the partition count
	 *****************************************************************************************************************/
	// Close button click handler
	public void btnClose_Click(View view) {
		// finish() comes first so this screen is not kept behind the home screen.
		finish();
			// Clearing again drops any data loaded while this screen was open, before the home
			// screen starts.
			clearGlobalState();
            // One partition opens RemoteHome and any other count opens RemoteHomeMixed, matching
            // btnCancel_Click in EmergencyScreen_Remote.
            if(AppGlobals.partitionCount == 1)
			{
				Intent intent = new Intent(RemoteAlrmAcknowledged.this, RemoteHome.class);
				intent.putExtra("ComingFrom", AppGlobals.homeScreenTag);
	            startActivity(intent);
				
			}
			else
			{
				Intent intent = new Intent(RemoteAlrmAcknowledged.this, RemoteHomeMixed.class);
				intent.putExtra("ComingFrom", AppGlobals.homeScreenTag);
	            startActivity(intent);
			}

	}
	
	/*******************************************************************************************************************
	 * Method : clearGlobalState
	 * Description : Clearing and initialize the global values
	 *****************************************************************************************************************/
	@Override
	public void clearGlobalState(){
		
		 /*---------- Clearing Contact Information ------------*/
        AppGlobals.contactName = "";
        // Contact fields are set to empty strings rather than null.
        AppGlobals.contactPhone = "";
        AppGlobals.contactEmail = "";
        AppGlobals.contactAddress = "";
        AppGlobals.contactNote = "";        
        // Marks contact info as not loaded once the fields above are emptied.
        AppGlobals.contactInfoLoaded = false;
        
        /*---------- Clearing Zones Information -------------*/
        AppGlobals.zoneNames = "";
        // Zone names, states, types, groups and areas are all reset together to empty strings.
        AppGlobals.zoneStates = "";
        AppGlobals.zoneTypes = "";
        AppGlobals.zoneGroups = "";
        AppGlobals.zoneAreas = "";
        
        /*---------- Clearing System Status -------------*/
        AppGlobals.systemStatus = "";
        // Every status string goes back to empty; nothing here queries the panel.
        AppGlobals.armingStatus = "";
        AppGlobals.troubleStatus = "";
        AppGlobals.alarmStatus = "";
        AppGlobals.bypassStatus = "";
        
        /*---------- Clearing Settings ------------*/
        if(AppGlobals.settingsList != null){
            AppGlobals.settingsList.clear();
        }
        if(AppGlobals.settingsValues != null){
            AppGlobals.settingsValues.clear();
        }
        // Set to -1, which is outside any list index.
        AppGlobals.selectedSetting = -1;
		
	}
	
	

	/*******************************************************************************************************************
	 * Method : btnEmergency_Click
	 * Description : Emergency button click handler; takes no action on this screen
	 ****************************************************************************************************************/
	public void btnEmergency_Click(View view) {

	}

	/*******************************************************************************************************************
	 * Method : btnLogo_Click
	 * Description : Logo click handler; takes no action on this screen
	 ****************************************************************************************************************/
	public void btnLogo_Click(View view) {
	}
	
	/***************************************************************************
	 * This method is responsible to disable the back button
	 ***************************************************************************/
	@Override
	public void onBackPressed() {

	}
}
