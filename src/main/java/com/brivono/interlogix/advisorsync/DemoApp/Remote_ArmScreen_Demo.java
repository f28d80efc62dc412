package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

/**
 * Choice of arm mode. Every button opens SecurityKeypad_Demo with a "Remote_ArmScreen.class" tag
 * ending in _AWAY, _STAY or _NIGHT.
 */
public class Remote_ArmScreen_Demo extends DemoMenuActivity {

	public String comingFrom = "";
	Button stayButton;
	Button nightButton;
    public void btnArmAway_Click(View v) {
        finish();
        Intent nextScreen = new Intent(getApplicationContext(),SecurityKeypad_Demo.class);
        nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class" + "_AWAY");
        startActivityForResult(nextScreen,111);
    }

    // Pressing the ARM STAY button
    public void btnArmStay_Click(View v) {
        finish();
        Intent nextScreen = new Intent(getApplicationContext(),SecurityKeypad_Demo.class);
        nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class" + "_STAY");
        startActivityForResult(nextScreen,111);

    }

	public void btnArmNight_Click(View v) {
		finish();
		Intent nextScreen = new Intent(getApplicationContext(),SecurityKeypad_Demo.class);
		nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class" + "_NIGHT");
		startActivityForResult(nextScreen,111);
	}
    public void btnClose_Click(View v) {
        // just finish the current activity.
        finish();
    }

   
    // Trap the back key events. It should not allow the user to leave this
    // screen.
    @Override
    public void onBackPressed() {
    }



    // This activity implements the context sensitive UI. It comes to know where
    // from it started. It will adjust its user interface and behaviors
    // according.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arm_screen);

        Bundle extraBundle = getIntent().getExtras();

        // A null "ComingFrom" makes the equals calls below throw, so callers must always set it.
        comingFrom = extraBundle.getString("ComingFrom");
        stayButton =(Button)findViewById(R.id.btnArmStay);
        nightButton =(Button)findViewById(R.id.btnArmNight);


        // Disable the arm buttons that do not apply to the current arm mode.

        if (comingFrom.equals("Remote_Home_Armed.class" + "_STAY")) {

            // if current arm mode is already "ARM STAY" then disable the arm stay button from ARM screen

            stayButton.setBackgroundResource(R.drawable.armstay_disabled);
            // The new background only changes the look; setClickable(false) is what stops the tap
            // from reaching the onClick handler.
            stayButton.setClickable(false);

        }
        else if(comingFrom.equals("Remote_Home_Armed.class" + "_NIGHT")){
            // In night mode both stay and night are disabled, and only away stays selectable.
            stayButton.setBackgroundResource(R.drawable.armstay_disabled);
            stayButton.setClickable(false);
            nightButton.setBackgroundResource(R.drawable.armnight_disabled);
            nightButton.setClickable(false);
        }

    }
}
