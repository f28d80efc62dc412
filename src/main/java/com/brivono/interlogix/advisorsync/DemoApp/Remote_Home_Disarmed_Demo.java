/*
 * Demo home screen for the disarmed state, where each button handler starts another demo activity,
 * usually with a "ComingFrom" string that tells the target how it was reached. onCreate reads that
 * extra first. If the extra lacks "door", it shows a disarming progress dialog that a background
 * thread closes after 1.5 s. Otherwise it trims the extra's last four characters. It then picks
 * the lights button artwork from the shared AppGlobals.lightStates. A long press on the disarm
 * button opens the arm screen, and the back key is ignored.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.Button;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Remote_Home_Disarmed_Demo extends DemoMenuActivity implements OnLongClickListener {

	public static int retryCount = 0;
	public static int pendingCount = 0;
	/**
	 * Holds the caller's "ComingFrom" string as read in onCreate, shortened by four characters
	 * when it contained "door".
	 */
	public String comingFrom = "";

	Button lightsButton,doorButton;

	private ProgressDialog  disarmDialog;  

	public void btnCamera_Click(View view) { }

	/**
	 * Sends the keypad a "_SINGLE" origin string, while the long-press handler set in onCreate
	 * sends "_LONG" to the arm screen.
	 */
	public void btnDisarm_Click(View view) {
		System.out.println("HomeDisarm.class_SINGLE");
		Intent form = new Intent(	getApplicationContext(),						
				SecurityKeypad_Demo.class);
		form.putExtra("ComingFrom","Remote_Home_Disarmed.class_SINGLE");
		// Every activity launched for a result here uses request code 111, so the code alone
		// cannot tell the launches apart.
		startActivityForResult(form, 111);
	}  

	public void btnDoorClosed_Click(View view) {

	}

	public void btnDoor_Click(View view) {
		doorButton = (Button)findViewById(R.id.btnDoor);
		System.out.println("button click event on DOOR button");
		Intent form = new Intent(	getApplicationContext(),						
				Doors_Demo.class);
		form.putExtra("ComingFrom", "Remote_Home_Disarmed.class_LONG"); 
		startActivityForResult(form, 111);
	}   

	public void btnEmergency_Click(View view) {
		System.out.println("button click event on EMERGENCY button");
		Intent form = new Intent(	getApplicationContext(),
				EmergencyScreen_Demo.class);	
		startActivityForResult(form, 111);
	}
	public void btnLight_Click(View view) {
		System.out.println("button click event on LIGHT button");
		Intent Form = new Intent(getApplicationContext(), 				
				Lights_Demo.class);

		Form.putExtra("ComingFrom","Remote_Home_Disarmed.class_LONG");			
		startActivityForResult(Form, 111);
	}	

	public void btnLogo_Click(View view) {
		System.out.println("button click event on LOGO button ");
		Intent form = new Intent(	getApplicationContext(),										
				DealerInfo_Demo.class);		
		startActivityForResult(form, 111);
	}	

	public void btnNoChange_Click(View view) { }
	public void btnNoMotion01_Click(View view) { }
	public void btnNoMotion02_Click(View view) { }

	public void btnShield_Click(View view) {
		Intent form = new Intent(	getApplicationContext(),	
				SecurityShield_Demo.class);
		startActivityForResult(form, 111);
	}

	public void btnThermostat_Click(View view) {	
		Intent form = new Intent(getApplicationContext(),
				Remote_thermostat_Demo.class);
		// The thermostat screen reads "ComingFrom" with getInt, so an integer is passed here
		// instead of the usual string; it is started without asking for a result.
		form.putExtra("ComingFrom", 0);
		startActivity(form);		
	}   

	public void btnWindowClosed_Click(View view) {

	}
	/**
	 * Left empty so the back key does nothing; the user leaves only through the buttons.
	 */
	@Override
	public void onBackPressed() {
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_home_screen_disarm_demo);
		// The launching Intent must carry a "ComingFrom" string extra, because contains() is
		// called on it straight away.
		comingFrom = this.getIntent().getExtras().getString("ComingFrom");
		System.out.println("coming from "+comingFrom);
		// The check is case-sensitive, so only a lowercase "door" skips the dialog and triggers
		// the four-character trim.
		if(! comingFrom.contains("door")){
			disarmDialog = ProgressDialog.show(Remote_Home_Disarmed_Demo.this, "", AppGlobals.appContext.getString(R.string.dialog_disarming));
			disarmDialog.setIndeterminate(true); 
			disarmDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			new Thread() {   
				@Override
				public void run() {
					try{
						// The dialog stays up for 1500 ms; an interrupt or any other exception is
						// swallowed and dismiss still runs.
						sleep(1500);
					} 
					catch (Exception e) { }
					disarmDialog.dismiss();
				}

			}.start();
		}else comingFrom = comingFrom.substring(0, comingFrom.length()-4); // drop the last four characters (door marker)

		lightsButton = (Button) findViewById(R.id.btnLights);
		int lightCount = 0; 
		// Counts how many of the first four light states equal "1". For {"1","1","1","0"} the
		// count is 3, which shows for_lights_on; only all four set shows for_lights_off. The array
		// must have at least four entries.
		for(int i=0;i<4;i++) 
		{
			if(AppGlobals.lightStates[i].equals("1")) {
				lightCount++;
			}	
		}
		if(lightCount == 4)
			lightsButton.setBackgroundResource(R.drawable.for_lights_off);
		else lightsButton.setBackgroundResource(R.drawable.for_lights_on);	

		Button manageDevicesBtn = (Button) findViewById(R.id.homeDisarm_btnDisArm);
		// Returning true consumes the long press, so the button's normal click does not also fire.
		manageDevicesBtn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent home = new Intent(	getApplicationContext(),		
						Remote_ArmScreen_Demo.class);
				home.putExtra("ComingFrom", "Remote_Home_Disarmed.class_LONG");
				startActivityForResult(home, 111);
				return true;
			}
		});
		
	}
	@Override
	public boolean onLongClick(View arg0) {
		return false;
	}   
}
