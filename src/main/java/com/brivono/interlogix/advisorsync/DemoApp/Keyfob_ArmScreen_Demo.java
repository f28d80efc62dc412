/*
 * Shows the arm-mode picker. onCreate reads the "ComingFrom" extra and greys out and disables the
 * modes not offered from the current armed state. Each arm button then opens the security keypad
 * with request code 111 and a tag naming the chosen mode.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Keyfob_ArmScreen_Demo extends DemoMenuActivity {
	/**
	 * Origin tag from the launching intent, compared by exact string in onCreate.
	 */
	public String cmgFrom = "";
	Button armStayBt, armNightBt;

	/**
	 * The back key is ignored, so this screen is left through the close button.
	 */
	@Override
	public void onBackPressed() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.arm_screen);
		Bundle in = getIntent().getExtras();
		// Callers must supply a "ComingFrom" extra. Any tag other than the two armed tags below
		// leaves all buttons enabled.
		cmgFrom = in.getString("ComingFrom");

		System.out.println("coming from " + cmgFrom);

		armStayBt = (Button) findViewById(R.id.btnArmStay);
		armNightBt = (Button) findViewById(R.id.btnArmNight);
		// disable the arm modes that cannot be chosen from the current arm state
		if (cmgFrom.equals("Keyfob_Home_Armed.class_STAY")) {
			armStayBt.setBackgroundResource(R.drawable.armstay_disabled);
			armStayBt.setClickable(false);

		} else if (cmgFrom.equals("Keyfob_Home_Armed.class_NIGHT")) {
			armStayBt.setBackgroundResource(R.drawable.armstay_disabled);
			armStayBt.setClickable(false);
			armNightBt.setBackgroundResource(R.drawable.armnight_disabled);
			armNightBt.setClickable(false);

		}
	}

	public void btnArmStay_Click(View v) {
		Intent i = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
		i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_STAY");
		startActivityForResult(i, 111);
	}

	public void btnArmNight_Click(View v) {
		Intent i = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
		i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_NIGHT");
		startActivityForResult(i, 111);
	}

	public void btnArmAway_Click(View v) {
		Intent i = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
		i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_AWAY");
		startActivityForResult(i, 111);
	}

	/**
	 * Returns to the caller without setting a result.
	 */
	public void btnClose_Click(View v) {
		finish();
	}

}
