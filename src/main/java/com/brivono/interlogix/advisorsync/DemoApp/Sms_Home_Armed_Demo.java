/*
 * Shows the armed home screen. It labels the screen stay, night or away from the caller's
 * ComingFrom tag and keeps that label in armedModeLabel. A long press on the disarm button uses
 * the label to pick the next screen: stay and night open Sms_ArmScreen_Demo with a matching tag so
 * it can disable modes, and anything else opens SecurityKeypad_Demo. The tap handlers open the
 * keypad or DealerInfo_Demo, all with request code 111.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Sms_Home_Armed_Demo extends DemoMenuActivity implements View.OnFocusChangeListener {

	String armedModeLabel;
	
	public String comingFrom = "";
	private ProgressDialog progressDialog;

	
	public void btnArm_Click(View v) {
		
		Intent intent = new Intent(getApplicationContext(),
				SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "Sms_Home_Armed.class_SINGLE");
		startActivityForResult(intent, 111);
	}
	
	public void btnLogo_Click(View v) {
		System.out.println("button click event on LOGO button ");

		Intent intent = new Intent(getApplicationContext(), DealerInfo_Demo.class);
		startActivityForResult(intent, 111);
		
	
	}

	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_home_screen_arm);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Disarming...");
		
		
		// Background thread that waits 1.5 seconds and then dismisses progressDialog. An
		// interrupted sleep is ignored, so dismissal then happens at once.
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				
				try {
					sleep(1500L);
				} catch (Exception e) {
					// do nothing
				}
				progressDialog.dismiss();
			}
		};

		  
		splashTread.start();
	
		comingFrom = getIntent().getExtras().getString("ComingFrom");
		System.out.println("coming from "+comingFrom);
		
		Button controlButton = (Button) findViewById(R.id.homeArm_btnDisArm);
		TextView textView=(TextView)findViewById(R.id.homeArm_txtView_stay);
	// A SINGLE tag from the disarmed screen is shown as away, the same as an explicit AWAY from
	// the arm screen. An unmatched tag leaves the text and drawable from the layout.
	if(comingFrom.equals("Sms_Home_Disarmed.class_SINGLE"))
	{	
		textView.setText(AppGlobals.appContext.getString(R.string.away));
		controlButton.setBackgroundResource(R.drawable.for_arm_away);
	}else if(comingFrom.equals("Sms_ArmScreen.class_STAY"))
	{	
		textView.setText(AppGlobals.appContext.getString(R.string.stay));
		controlButton.setBackgroundResource(R.drawable.for_arm_stay);
	
	}else if(comingFrom.equals("Sms_ArmScreen.class_NIGHT"))
	{	
		textView.setText(AppGlobals.appContext.getString(R.string.night));
		controlButton.setBackgroundResource(R.drawable.for_arm_night);
	}else if(comingFrom.equals("Sms_ArmScreen.class_AWAY"))
	{	
		textView.setText(AppGlobals.appContext.getString(R.string.away));
		controlButton.setBackgroundResource(R.drawable.for_arm_away);

	}
	// Read back after the branches so the long-press handler compares against exactly what is on
	// screen, including the layout's default text when no tag matched.
	armedModeLabel=textView.getText().toString();
	
	// Same view id as controlButton, so this is the button whose background was just set.
	Button btnDisArm = (Button) findViewById(R.id.homeArm_btnDisArm);
	btnDisArm.setOnLongClickListener(new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// Example: arriving with Sms_ArmScreen.class_NIGHT sets the night text. This stay test
			// then fails and the night test matches, so the arm screen opens tagged NIGHT, which
			// disables both stay and night there.
			if (armedModeLabel.equals(AppGlobals.appContext.getString(
					R.string.stay))) {
				Intent intent = new Intent(getApplicationContext(),Sms_ArmScreen_Demo.class);
				intent.putExtra("ComingFrom", "Sms_Home_Armed.class_STAY");
				startActivityForResult(intent, 111);
			} else if (armedModeLabel .equals(AppGlobals.appContext.getString(
					R.string.night))) {
				Intent intent = new Intent(getApplicationContext(),Sms_ArmScreen_Demo.class);
				intent.putExtra("ComingFrom", "Sms_Home_Armed.class_NIGHT");
				startActivityForResult(intent, 111);
			} else {
				Intent intent = new Intent(getApplicationContext(),SecurityKeypad_Demo.class);
				intent.putExtra("ComingFrom", "Sms_Home_Armed.class_AWAY");
				startActivityForResult(intent, 111);
			}
			return true;
		}
	});
	
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		// Only logs when the disarm button's focus changes; other views fall through the switch
		// with no effect.
		switch (v.getId()) {
		case R.id.homeArm_btnDisArm:
			
			System.out.println("focus calledddddd");
			break;

		}

	}
}
