/*
 * Shows the demo keyfob home screen for a disarmed system. onCreate shows a 1.5-second
 * "Disarming..." spinner unless the "ComingFrom" tag contains "door", then paints the door and
 * light buttons from AppGlobals.doorStates and lightStates by the same rules as the armed screen.
 * Long-pressing the disarm button opens the arm-mode picker, long-pressing emergency opens the
 * emergency screen, and long-pressing the light button toggles all four lights. Child screens
 * start with request code 111.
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

public class Keyfob_Home_Disarmed_Demo extends DemoMenuActivity implements OnLongClickListener {
	private ProgressDialog progressDialog;
	public String cmgFrom = "";
	Button lightButton, doorButton;

	/**
	 * Static flag shared across instances of this screen. It is separate from the armed screen's
	 * lightsOff, although both screens write the same lightStates array.
	 */
	public static int lightsOff = 0;
	public static int doorFlag = 0;

	@Override
	public void onBackPressed() {

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.keyfob_home_screen_disarm_demo);
		Bundle in = getIntent().getExtras();
		cmgFrom = in.getString("ComingFrom");

		// The dialog is created before the branch so the field is set either way. The spinner
		// thread still checks it before dismissing.
		progressDialog = new ProgressDialog(this);

		if (!cmgFrom.contains("door")) {

			progressDialog.setMessage("Disarming...");
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			progressDialog.show();
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sleep(1500);
					} catch (Exception e) {
					}
					if (progressDialog != null)
						progressDialog.dismiss();

				}
			};
			thread.start();
		} else {
			// Cuts the trailing "door" marker from the tag.
			cmgFrom = cmgFrom.substring(0, cmgFrom.length() - 4);

		}

		doorButton = (Button) findViewById(R.id.btnDoor);
		int lockCount = 0;
		for (int i = 0; i < 4; i++) {
			// All four entries "0" show the unlocked icon, and any "1" shows locked. The door
			// button has no long-press toggle on this screen, so this only sets the icon.
			if (AppGlobals.doorStates[i].equals("0")) {
				lockCount++;
			}
		}
		if (lockCount == 4)
			doorButton.setBackgroundResource(R.drawable.for_door_unlocked);
		else
			doorButton.setBackgroundResource(R.drawable.for_door_locked);

		lightButton = (Button) findViewById(R.id.btnLight);
		int lightCount = 0;
		for (int i = 0; i < 4; i++) {
			if (AppGlobals.lightStates[i].equals("1")) {
				lightCount++;
			}
		}

		if (lightCount == 4)
			lightButton.setBackgroundResource(R.drawable.for_lights_off);
		else
			lightButton.setBackgroundResource(R.drawable.for_lights_on);

		Button commPartition = (Button) findViewById(R.id.homeDisarm_btnDisArm);

		commPartition.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// The "_LONG" tag matches neither armed tag in the picker, so all three arm modes
				// stay enabled.
				Intent i = new Intent(getApplicationContext(), Keyfob_ArmScreen_Demo.class);
				i.putExtra("ComingFrom", "Keyfob_Home_Disarmed.class_LONG");
				startActivityForResult(i, 111);
				return true;
			}
		});

		Button Emergency = (Button) findViewById(R.id.btnEmergency);
		Emergency.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				Intent i = new Intent(getApplicationContext(), EmergencyScreen_Demo.class);
				startActivityForResult(i, 111);

				return true;
			}
		});

		lightButton = (Button) findViewById(R.id.btnLight);

		lightButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				System.out.println("button click event on LIGHT button");

				// Flips all four light entries together: from 0 it writes "1" (off), shows
				// lights-off, then sets the flag to 1.
				if (lightsOff == 0) {
					lightButton.setBackgroundResource(R.drawable.for_lights_off);
					for (int i = 0; i < 4; i++) {
						AppGlobals.lightStates[i] = "1";

					}
					lightsOff = 1;
				} else {
					lightButton.setBackgroundResource(R.drawable.for_lights_on);
					for (int i = 0; i < 4; i++) {
						AppGlobals.lightStates[i] = "0";
					}
					lightsOff = 0;
				}
	

				return true;
			}
		});

	}

	/**
	 * Opens the keypad with the disarmed single tag, the same tag the armed screen maps to away
	 * mode.
	 */
	public void btnDisarm_Click(View v) {

		Intent i = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
		i.putExtra("ComingFrom", "Keyfob_Home_Disarmed.class_SINGLE");
		startActivityForResult(i, 111);
	}

	public void btnShield_Click(View v) {

		Intent myIntent = new Intent(this, KeyfobPartitions_Demo.class);
		startActivity(myIntent);
	}

	public void btnLogo_Click(View v) {

		Intent i = new Intent(getApplicationContext(), DealerInfo_Demo.class);

		startActivityForResult(i, 111);
	}

	public void btnLight_Click(View v) {

		Intent i = new Intent(getApplicationContext(), Lights_Demo.class);
		// The lights and doors screens get the plain disarmed tag, with no mode suffix.
		i.putExtra("ComingFrom", "Keyfob_Home_Disarmed");
		startActivityForResult(i, 111);
	}

	public void btnDoor_Click(View v) {

		Intent i = new Intent(getApplicationContext(), Doors_Demo.class);
		i.putExtra("ComingFrom", "Keyfob_Home_Disarmed");
		startActivityForResult(i, 111);
	}

	public void btnEmergency_Click(View v) {

		Intent i = new Intent(getApplicationContext(), Alarm_Demo.class);
		i.putExtra("ComingFrom", "POLICE_Single");
		startActivityForResult(i, 111);
	}

	/**
	 * Returns false; the buttons use their own anonymous listeners.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}

}
