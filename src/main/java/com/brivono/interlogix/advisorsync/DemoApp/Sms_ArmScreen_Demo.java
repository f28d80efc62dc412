/*
 * Shows the arm-mode choices. The away, night and stay handlers each open SecurityKeypad_Demo with
 * request code 111 and a ComingFrom tag naming the chosen mode. onCreate first reads the caller's
 * ComingFrom tag and greys out modes: a STAY caller loses the stay button, a NIGHT caller loses
 * stay and night, and any other tag leaves all three enabled.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Sms_ArmScreen_Demo extends DemoMenuActivity {

	Button nightButton;
	Button stayButton;

	public String comingFrom = "";

	
	public void btnArmAway_Click(View v) {

	
		Intent intent = new Intent(getApplicationContext(),SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "Sms_ArmScreen.class_AWAY");
		startActivityForResult(intent, 111);
		
	}
	
	public void btnArmNight_Click(View v) {

		Intent intent = new Intent(getApplicationContext(),SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "Sms_ArmScreen.class_NIGHT");
		startActivityForResult(intent, 111);
		
	}

	public void btnArmStay_Click(View v) {

		
		Intent intent = new Intent(getApplicationContext(),SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "Sms_ArmScreen.class_STAY");
		startActivityForResult(intent, 111);
	}

	public void btnClose_Click(View v) {

		finish();
	}

	/**
	 * Left empty so the back key does nothing; btnClose_Click is the way out of this screen.
	 */
	@Override
	public void onBackPressed()
	{

	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		System.out.println("@@@@@@@@ Started Dis Arm Activity  @@@@@@@");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.arm_screen);
		
		
		// Callers must pass a ComingFrom extra, because getExtras() and the equals calls below are
		// used without a null check.
		comingFrom = getIntent().getExtras().getString("ComingFrom");
		System.out.println("coming from "+comingFrom);
		
		
		stayButton = (Button) findViewById(R.id.btnArmStay);
		nightButton = (Button) findViewById(R.id.btnArmNight);

		if(comingFrom.equals("Sms_Home_Armed.class_STAY"))
		{
			stayButton.setBackgroundResource(R.drawable.armstay_disabled);
			// setClickable(false) stops taps from reaching btnArmStay_Click; the disabled drawable
			// only changes how the button looks.
			stayButton.setClickable(false);

		}
		else if(comingFrom.equals("Sms_Home_Armed.class_NIGHT"))
		{
			stayButton.setBackgroundResource(R.drawable.armstay_disabled);
			stayButton.setClickable(false);

			nightButton.setBackgroundResource(R.drawable.armnight_disabled);
			nightButton.setClickable(false);

		}
		
	}
}
