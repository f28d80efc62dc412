/*
 * Shows the armed home screen. onCreate reads the ComingFrom tag, briefly shows a progress dialog,
 * sets the lights button image from AppGlobals.lightStates, and sets the mode label and arm button
 * image from the tag. The label text is then stored in armMode, which the door, light and
 * long-press handlers compare with the stay and night strings to choose the tag they pass on. Most
 * buttons open another demo screen with request code 111. onActivityResult closes this screen too
 * when a result of 111 comes back, so a chain of such screens can unwind together. The back key is
 * swallowed.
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

public class Remote_Home_Armed_Demo extends DemoMenuActivity {

  /**
   * Holds the mode label text read in onCreate; it matches R.string.stay or R.string.night only
   * when the label was set from those same resources, and anything else is treated as away by the
   * handlers.
   */
  String armMode;
    Button lightsButton;
    Button doorButton;
    public static int pendingCount = 0;
    private ProgressDialog progressDialog;
    public String comingFrom = "";
    public static int retryCount = 0;

    /**
     * Sends ComingFrom as an int extra rather than a tag string like the other buttons.
     */
    public void btnThermostat_Click(View v) {
        // The next activity will be the thermostat screen
        Intent intent = new Intent(getApplicationContext(), Remote_thermostat_Demo.class);
        intent.putExtra("ComingFrom", 0);
        startActivity(intent);

    }

    public void btnEmergency_Click(View v) {
        // The next activity will be the emergency screen with lighted buttons
        System.out.println("button click event on EMERGENCY button");
        Intent nextScreen = new Intent(getApplicationContext(), EmergencyScreen_Demo.class);
        startActivityForResult(nextScreen, 111);
    }

    public void btnShield_Click(View v) {
        // The next activity will be the security shield screen
        Intent nextScreen = new Intent(getApplicationContext(), SecurityShield_Demo.class);
        startActivityForResult(nextScreen, 111);
    }

    /**
     * Stay mode sends a Remote_Home_Armed tag while night and away send Remote_ArmScreen tags; any
     * label that is neither stay nor night counts as away.
     */
    public void btnDoor_Click(View v) {
        // The next activity will be the doors screen
        doorButton = (Button)findViewById(R.id.btnDoor);
        System.out.println("button click event on DOOR button");
        Intent nextScreen = new Intent(getApplicationContext(), Doors_Demo.class);
        if (armMode.equals(AppGlobals.appContext.getString(R.string.stay))) {

            nextScreen.putExtra("ComingFrom", "Remote_Home_Armed.class"+ "_STAY");

        } else if (armMode.equals(AppGlobals.appContext.getString(R.string.night))) {

            nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class"+ "_NIGHT");

        } else {

            nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class"+ "_AWAY");

        }
        startActivityForResult(nextScreen, 111);
    }

    public void btnDoorClosed_Click(View v) {
    }

    public void btnNoChange_Click(View v) {
    }

    public void btnNoMotion02_Click(View v){
    }

    public void btnNoMotion01_Click(View v){
    }

    public void btnWindowClosed_Click(View v) {
    }

    public void btnLight_Click(View v) {

        // The next activity will be the lights screen
        lightsButton = (Button)findViewById(R.id.btnLight);
        System.out.println("button click event on LIGHT button");
        Intent nextScreen = new Intent(getApplicationContext(), Lights_Demo.class);

        // Same mapping as btnDoor_Click, with any label other than stay or night treated as away.
        if (armMode.equals(AppGlobals.appContext.getString(R.string.stay))) {

            nextScreen.putExtra("ComingFrom", "Remote_Home_Armed.class"+ "_STAY");

        } else if (armMode.equals(AppGlobals.appContext.getString(R.string.night))) {

            // Night and away send "Remote_ArmScreen.class" tags, as in btnDoor_Click, so the
            // home screen that Close reopens shows the same mode.
            nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class"+ "_NIGHT");

        } else {

            nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class"+ "_AWAY");

        }
        startActivityForResult(nextScreen, 111);
    }

    public void btnLogo_Click(View v) {
        // The next activity will be the Dealer Info screen
        System.out.println("button click event on LOGO button ");
        Intent nextScreen = new Intent(getApplicationContext(), DealerInfo_Demo.class);
        startActivityForResult(nextScreen, 111);
    }

    /**
     * Opens the keypad with the Remote_Home_Armed single tag; a result of 111 from that keypad
     * closes this screen through onActivityResult.
     */
    public void btnArm_Click(View v) {
        Intent nextScreen = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
        nextScreen.putExtra("ComingFrom", "Remote_Home_Armed.class"+ "_SINGLE");
        startActivityForResult(nextScreen, 111);

    }

    public void btnCamera_Click(View v) {
    }

    // Finishes this screen as well when the started screen reports result 111
    @Override
    protected void onActivityResult(
            // The request code the activity was started with.
            int commandCode,
            // The result code set by the finished activity.
            int resultCode,
            // Passed on to the base class.
            Intent resultData) {

        // Only the result code is checked, not the request code; passing 111 on with setResult
        // before finish lets a caller with the same handling close in turn, so one result of 111
        // can unwind several screens.
        switch (resultCode) {
            case 111:
                this.setResult(111);
                finish();
                break;
            default:
                break;
        }// End of switch.

        // Reached for every result code, after the switch has decided whether to finish.
        super.onActivityResult(commandCode, resultCode, resultData);

    }// End of onActivityResult().

    @Override
    public void onBackPressed() {
    }

    // This activity basically implements the context sensitive UI. It comes to
    // know where from it started and will adjust the stuff accordingly.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_home_screen_arm_demo);

        Bundle extraBundle = getIntent().getExtras();

        comingFrom = extraBundle.getString("ComingFrom");
        System.out.println("coming from " + comingFrom);

        // The dialog is created for every tag but shown only when the tag does not contain "door";
        // a background thread dismisses it after 1500 ms, and because the exception is swallowed,
        // even an interrupted sleep still reaches dismiss.
        progressDialog = new ProgressDialog(this);
        if (!comingFrom.contains("door")) {
            progressDialog.setMessage("Disarming...");
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
            progressDialog.show();

            // Dismisses the progress dialog after 1.5 seconds
            Thread timerThread = new Thread() {
                public void run() {
                    try {
                        sleep(1500);
                    } catch (Exception e) {
                    }
                    progressDialog.dismiss();
                }
            };
            timerThread.start();
        } else {
            // Cuts the last four characters, so a tag ending in door, such as
            // "Remote_ArmScreen.class_NIGHTdoor", becomes "Remote_ArmScreen.class_NIGHT" before
            // the mode checks below.
            comingFrom = comingFrom.substring(0, comingFrom.length() - 4);
            System.out.println("coming from:: " + comingFrom);
        }
        lightsButton = (Button)findViewById(R.id.btnLights);
        // Counts how many of the first four AppGlobals.lightStates entries equal "1"; only when
        // all four do is for_lights_off used, so with three lights on the button still shows
        // for_lights_on. Needs at least four non-null entries.
        int lightCount = 0;
        for(int ii=0;ii<4;ii++){
            if(AppGlobals.lightStates[ii].equals("1")){
                ++lightCount;
            }
        }
        if(lightCount==4){
            lightsButton.setBackgroundResource(R.drawable.for_lights_off);
        }
        else {
            lightsButton.setBackgroundResource(R.drawable.for_lights_on);
        }



        Button btnArm = (Button) findViewById(R.id.homeArm_btnDisArm);
        TextView txtStay = (TextView) findViewById(R.id.homeArm_txtView_stay);

        // The Remote_Home_Disarmed single tag and the Remote_ArmScreen away tag both give the away
        // label; an unmatched tag, including the Remote_Home_Armed stay tag, leaves the label and
        // image from the layout.
        if (comingFrom.equals("Remote_Home_Disarmed.class"+"_SINGLE")) {

            txtStay.setText(AppGlobals.appContext.getString(R.string.away));
            btnArm.setBackgroundResource(R.drawable.for_arm_away);
        } else if (comingFrom.equals("Remote_ArmScreen.class" + "_STAY")) {

            txtStay.setText(AppGlobals.appContext.getString(R.string.stay));
            btnArm.setBackgroundResource(R.drawable.for_arm_stay);

        }  else if (comingFrom.equals("Remote_ArmScreen.class" + "_NIGHT")) {

            txtStay.setText(AppGlobals.appContext.getString(R.string.night));
            btnArm.setBackgroundResource(R.drawable.for_arm_night);
        }
        else if (comingFrom.equals("Remote_ArmScreen.class" + "_AWAY")) {

            txtStay.setText(AppGlobals.appContext.getString(R.string.away));
            btnArm.setBackgroundResource(R.drawable.for_arm_away);
        }



        // Read back from the label so the click handlers compare against exactly the text shown.
        armMode = txtStay.getText().toString();

        Button arm = (Button)findViewById(R.id.homeArm_btnDisArm);
        // Returning true consumes the long press, so a normal click is not also delivered. Stay
        // opens Remote_ArmScreen_Demo with the Remote_Home_Armed stay tag, which makes that screen
        // disable its stay button. Night opens the keypad with the Remote_Home_Disarmed single
        // tag, and anything else opens the keypad with the Remote_ArmScreen away tag.
        arm.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (armMode.equals(AppGlobals.appContext.getString(R.string.stay))) {
                        Intent nextScreen = new Intent(getApplicationContext(), Remote_ArmScreen_Demo.class);
                        nextScreen.putExtra("ComingFrom", "Remote_Home_Armed.class" + "_STAY");
                        startActivityForResult(nextScreen, 111);

                    } else if (armMode.equals(AppGlobals.appContext.getString(R.string.night))) {

                        Intent nextScreen = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
                        nextScreen.putExtra("ComingFrom", "Remote_Home_Disarmed.class"+"_SINGLE");
                        startActivityForResult(nextScreen, 111);

                    } else {
                        Intent nextScreen = new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
                        nextScreen.putExtra("ComingFrom", "Remote_ArmScreen.class" + "_AWAY");
                        startActivityForResult(nextScreen, 111);
                    }
                    return true;
                }
            });

    }

}
