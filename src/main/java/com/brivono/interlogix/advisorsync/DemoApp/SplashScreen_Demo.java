/*
 * Start screen where the keyfob, SMS and remote buttons each open SecurityKeypad_Demo with request
 * code 111, a ComingFrom tag naming the mode, and a zoom transition. A touch-down anywhere on the
 * activity clears waitingForTouch.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class SplashScreen_Demo extends DemoMenuActivity {

	protected boolean waitingForTouch = true;
	protected int splashDelay = 3000;
	
	
	public void btnKeyfob_Click(View v) {
		Intent intent = new Intent(getApplicationContext(),
				SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "ModeSelection.class_Keyfob");
		startActivityForResult(intent, 111);
		// Called right after startActivityForResult so the zoom animations replace the default
		// transition for this launch.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	public void btnSMS_Click(View v) {
		Intent intent = new Intent(getApplicationContext(),
				SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "ModeSelection.class_Sms");
		startActivityForResult(intent, 111);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	public void btnRemote_Click(View v) {
		Intent intent = new Intent(getApplicationContext(),
				SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", "ModeSelection.class_Remote");
		startActivityForResult(intent, 111);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	/**
	 * Overriding this method for disabling Back key
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.utc_splashscreen_demo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchEvent) {
		switch (touchEvent.getAction()) {
		// Only ACTION_DOWN clears the flag, and moves and releases do nothing. Even so, the method
		// returns true for every event, marking all touches that reach the activity as handled.
		case MotionEvent.ACTION_DOWN:
			 waitingForTouch = false;
			break;
		}
		
		return true;
	}
}
