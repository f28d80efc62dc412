/*
 * Shows the demo keyfob home screen for an armed system. onCreate can show a 1.5-second arming
 * spinner, then paints the door and light buttons from the shared AppGlobals.doorStates and
 * lightStates arrays. It also sets the mode label and disarm button from the "ComingFrom" tag;
 * that label text becomes armMode, which the handlers use to pick the next screen and its tag.
 * Child screens start with request code 111, and a child finishing with result code 111 makes this
 * screen finish with 111 too, unwinding the chain.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Keyfob_Home_Armed_Demo extends DemoMenuActivity implements OnLongClickListener {

    /**
     * Static toggle flags shared by every instance of this screen and kept across launches.
     * lightsOff 1 means the last long press turned the lights off, and doorLocked 1 means the last
     * long press unlocked the doors.
     */
    public static int lightsOff = 0;
    public static int doorLocked = 0;
    Button lightButton, doorButton;
    private ProgressDialog progressDialog;
    public String cmgFrom = "";
    /**
     * Label text captured once onCreate has picked the mode; the handlers compare it with the
     * localized stay and night strings.
     */
    String armMode;
    @Override
    public void onBackPressed() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyfob_home_screen_arm);

        Bundle in = getIntent().getExtras();
        cmgFrom = in.getString("ComingFrom");

        // A tag ending in "door" marks a return that skips the arming spinner. The last four
        // characters are cut so the tag matches below, e.g. "Keyfob_ArmScreen.class_STAYdoor"
        // becomes "Keyfob_ArmScreen.class_STAY".
        if (!cmgFrom.contains("door")) {

            progressDialog = ProgressDialog.show(this, "", AppGlobals.appContext.getString(R.string.dialog_arming));
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
            // A background thread dismisses the spinner after about 1500 ms. An interrupted sleep
            // is swallowed, so the dialog is dismissed early.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1500);
                    } catch (Exception e) {
                    }
                    progressDialog.dismiss();

                }
            };
            thread.start();
        } else {
            cmgFrom = cmgFrom.substring(0, cmgFrom.length() - 4);

        }
        doorButton = (Button) findViewById(R.id.btnDoor);
        // A "0" in doorStates counts as unlocked. Only when all four entries are "0" is the
        // unlocked icon shown, so a single "1" shows locked.
        int lockCount = 0;
        for (int i = 0; i < 4; i++) {
            if (AppGlobals.doorStates[i].equals("0")) {
                lockCount++;
            }
        }
        if (lockCount == 4)
            doorButton.setBackgroundResource(R.drawable.for_door_unlocked);
        else
            doorButton.setBackgroundResource(R.drawable.for_door_locked);
        lightButton = (Button) findViewById(R.id.btnLight);
        // A "1" in lightStates counts as off, and all four must be "1" for the lights-off icon.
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

        Button homeArmDisarm;
        TextView txtStay;
        homeArmDisarm = (Button) findViewById(R.id.homeArm_btnDisArm);
        txtStay = (TextView) findViewById(R.id.homeArm_txtView_stay);


// If coming from Disarmed State
        if (cmgFrom.equals("Keyfob_Home_Disarmed.class_SINGLE")) {
            txtStay.setText(AppGlobals.appContext.getString(R.string.away));

            homeArmDisarm.setBackgroundResource(R.drawable.for_arm_away);

        } else if (cmgFrom.equals("Keyfob_ArmScreen.class_STAY")) {
            txtStay.setText(AppGlobals.appContext.getString(R.string.stay));

            homeArmDisarm.setBackgroundResource(R.drawable.for_arm_stay);

        } else if (cmgFrom.equals("Keyfob_ArmScreen.class_NIGHT")) {
            txtStay.setText(AppGlobals.appContext.getString(R.string.night));

            homeArmDisarm.setBackgroundResource(R.drawable.for_arm_night);

        } else if (cmgFrom.equals("Keyfob_ArmScreen.class_AWAY")) {
            txtStay.setText(AppGlobals.appContext.getString(R.string.away));

            homeArmDisarm.setBackgroundResource(R.drawable.for_arm_away);

        } 
        // If the tag matched none of the four cases, the label keeps its layout text. Every
        // handler then takes its away branch unless that text equals the stay or night string.
        armMode = txtStay.getText().toString();
        Button commPartition = (Button) findViewById(R.id.homeArm_btnDisArm);
        /////////// long click on disarm button ////////////
        commPartition.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Stay opens the arm-mode picker tagged as armed-stay, which disables its Stay
                // button. Night opens the keypad with the disarmed single tag, and any other mode
                // opens the keypad tagged as armed-away.
                if (armMode.equals(AppGlobals.appContext.getString(R.string.stay))) {
                    Intent i = new Intent(getApplicationContext(), Keyfob_ArmScreen_Demo.class);
                    i.putExtra("ComingFrom", "Keyfob_Home_Armed.class_STAY");
                    startActivityForResult(i, 111);
                } else if (armMode.equals(AppGlobals.appContext.getString(R.string.night))) {
                    Intent i = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
                    i.putExtra("ComingFrom", "Keyfob_Home_Disarmed.class_SINGLE");
                    startActivityForResult(i, 111);
                } else {
                    Intent i = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
                    i.putExtra("ComingFrom", "Keyfob_Home_Armed.class_AWAY");
                    startActivityForResult(i, 111);
                }
                return true;
            }
        });
        /////// long click on emergency button /////////////
        Button Emergency = (Button) findViewById(R.id.btnEmergency);
        Emergency.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent i = new Intent(getApplicationContext(), EmergencyScreen_Demo.class);

                startActivityForResult(i, 111);
                return true;
            }
        });

        doorButton = (Button) findViewById(R.id.btnDoor);
        doorButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Each long press flips all four door entries together and inverts doorLocked.
                // Starting from 0, the first press writes "0" to every entry and shows the
                // unlocked icon.
                if (doorLocked == 1) {
                    doorButton.setBackgroundResource(R.drawable.for_door_locked);
                    for (int i = 0; i < 4; i++) {
                        AppGlobals.doorStates[i] = "1";
                    }
                    doorLocked = 0;
                } else {
                    doorButton.setBackgroundResource(R.drawable.for_door_unlocked);
                    for (int i = 0; i < 4; i++) {
                        AppGlobals.doorStates[i] = "0";
                    }
                    doorLocked = 1;
                }

                return true;
            }
        });

        lightButton = (Button) findViewById(R.id.btnLight);
        lightButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Starting from lightsOff 0, the first long press writes "1" to all four entries
                // and shows lights-off; the next writes "0" and shows lights-on.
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

    public void btnArm_Click(View v) {

        Intent i = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
        i.putExtra("ComingFrom", "Keyfob_Home_Armed.class_SINGLE");

        startActivityForResult(i, 111);

    }

    /**
     * The partitions screen is started without a request code, so its result never reaches
     * onActivityResult.
     */
    public void btnShield_Click(View v) {


        Intent myIntent = new Intent(this, KeyfobPartitions_Demo.class);
        startActivity(myIntent);
    }

    public void btnLogo_Click(View v) {

        System.out.println("button click event on LOGO button ");
        Intent i = new Intent(getApplicationContext(), DealerInfo_Demo.class);

        startActivityForResult(i, 111);
    }

    public void btnLight_Click(View v) {

        Intent i = new Intent(getApplicationContext(), Lights_Demo.class);

        // Stay maps to the armed-stay tag, night to the arm-screen night tag, and anything else to
        // the arm-screen away tag.
        if (armMode.equals(AppGlobals.appContext.getString(R.string.stay))) {
            i.putExtra("ComingFrom", "Keyfob_Home_Armed.class_STAY");

        } else if (armMode.equals(AppGlobals.appContext.getString(R.string.night))) {
            i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_NIGHT");

        } else {
            i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_AWAY");

        }

        startActivityForResult(i, 111);
    }

    public void btnDoor_Click(View v) {

        Intent i = new Intent(getApplicationContext(), Doors_Demo.class);

        if (armMode.equals(AppGlobals.appContext.getString(R.string.stay))) {
            i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_STAY");

        } else if (armMode.equals(AppGlobals.appContext.getString(R.string.night))) {
            i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_NIGHT");

        } else {
            i.putExtra("ComingFrom", "Keyfob_ArmScreen.class_AWAY");

        }
        startActivityForResult(i, 111);
    }

    public void btnEmergency_Click(View v) {

        Intent i = new Intent(getApplicationContext(), Alarm_Demo.class);
        i.putExtra("ComingFrom", "POLICE_Single");
        startActivityForResult(i, 111);
    }

    /**
     * The buttons use their own anonymous listeners. This one returns false, leaving a long press
     * routed here unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches on resultCode, not requestCode; any other code leaves the screen open.
        switch (resultCode) {

            case 111:
                setResult(111);
                finish();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
