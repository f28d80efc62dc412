/*
 * Shows the disarmed home screen with a disarming progress dialog, which a background thread
 * closes after 1.5 seconds. A tap on disarm opens SecurityKeypad_Demo tagged SINGLE, and a long
 * press opens Sms_ArmScreen_Demo tagged LONG. Sms_ArmScreen_Demo matches neither of its disabling
 * tags for LONG, so all three arm modes stay enabled there.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Sms_Home_Disarmed_Demo extends DemoMenuActivity {


	public String comingFrom = "";
	private ProgressDialog progressDialog;

	public void btnDisarm_Click(View v) {
		
		System.out.println("HomeDisarm.class_SINGLE");
		Intent intent = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "Sms_Home_Disarmed.class_SINGLE");
		
		startActivityForResult(intent, 111);
	}

	public void btnLogo_Click(View v) {
		System.out.println("button click event on LOGO button ");

		Intent intent = new Intent(getApplicationContext(), DealerInfo_Demo.class);
		startActivityForResult(intent, 111);
		
	}

	/**
	 * Overriding the hardware Back key to disable it
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_home_screen_disarm);
		
		
		// ProgressDialog.show displays the dialog at once with an empty title; the thread below is
		// the only code in this class that dismisses it.
		progressDialog = ProgressDialog.show(this, "",com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.dialog_disarming));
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
		
		
		// Callers must pass a ComingFrom extra, because getExtras() is used without a null check.
		comingFrom = getIntent().getExtras().getString("ComingFrom");
		System.out.println("coming from "+comingFrom);

		
		Button btnDisArm = (Button) findViewById(R.id.homeDisarm_btnDisArm);
		btnDisArm.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				Intent intent = new Intent(getApplicationContext(),Sms_ArmScreen_Demo.class);
				intent.putExtra("ComingFrom", "Sms_Home_Disarmed.class_LONG");
				startActivityForResult(intent, 111);
				
				return true;
			}
		});

	}


}
