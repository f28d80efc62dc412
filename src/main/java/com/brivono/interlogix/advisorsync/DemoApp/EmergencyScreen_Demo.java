package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

/**
 * Emergency choice screen. Panic, fire and auxiliary each open the alarm screen with a different
 * "ComingFrom" type.
 */
public class EmergencyScreen_Demo extends DemoMenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency);
	}

	@Override     
	public void onBackPressed() { 
		// Don't allow any other hard keys	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a child returns 111, this screen also closes with 111, so the result passes up to
		// its own caller.
		switch(resultCode){
		case 111:
			setResult(111);
			finish();
			break;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/*
	 * On button click of PANIC it should move to alarm PANIC screen
	 */
	public void btnPanic_Click(View v){	
		// The screen finishes first so it does not remain beneath the alarm screen.
		finish();
		Intent intent=new Intent(getApplicationContext(), Alarm_Demo.class);
		intent.putExtra("ComingFrom", "PANIC");
		startActivityForResult(intent,111);
	}
	/*
	 * On button click of FIRE it should move to alarm FIRE screen
	 */
	public void btnFire_Click(View v){	
		finish();
		Intent intent=new Intent(getApplicationContext(), Alarm_Demo.class);
		intent.putExtra("ComingFrom", "FIRE");
		startActivityForResult(intent,111);
	}
	/*
	 * On button click of Auxiliary it should move to alarm POLICE screen
	 */
	public void btnAuxiliary_Click(View v){	
		finish();
		Intent intent=new Intent(getApplicationContext(), Alarm_Demo.class);
		// Auxiliary shows the police alarm, not a type of its own.
		intent.putExtra("ComingFrom", "POLICE");
		startActivityForResult(intent,111);
	}	
	/*
	 * On button click of Back it should exit the current screen
	 */
	
	public void btnCancel_Click(View v){	
		finish();
	}
	public void btnLogo_Click(View v){	
		
		Intent intent=new Intent(getApplicationContext(), DealerInfo_Demo.class);
		startActivityForResult(intent,111);
		

	}
}
