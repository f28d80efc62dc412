/*
 * Shows the home layout in a disabled state. The status texts and the door icon and lights buttons
 * are hidden, the thermostat button gets a different background, and every button is made
 * unclickable. While the screen is in front, a non-cancelable "please wait" progress dialog covers
 * it. The dialog is built in onResume and dismissed in finish and onDestroy, and back presses are
 * ignored.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;

public class Remote_Home_Dummy extends ExitMenuActivity {

    /**
     * Rebuilt on each onResume; finish and onDestroy dismiss it if it exists.
     */
    private ProgressDialog progressDialog;


    private Button noChangeButton;


    private Button shieldButton;

    private Button padlockButton;

    private Button thermostatButton;


    private Button doorIconButton;


    private Button lightsButton;

    private Button doorButton;

    private Button motionButton;


    private Button motion02Button;


    private Button windowButton;

    private TextView sideStatus;

    private TextView bottomStatus;


    /**
     * Dismisses the dialog as the activity finishes so its window does not outlive the activity.
     */
    public void finish() {
        super.finish();

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Back is ignored, so the back key cannot leave this screen.
     */
    public void onBackPressed() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the disabled home layout; the title bar takes the app-wide background resource.
        setContentView(R.layout.remote_home_disabled);
        RelativeLayout customTitleBar = (RelativeLayout) findViewById(R.id.settings_back);
        customTitleBar.setBackgroundResource(AppGlobals.backgroundResource);
        AppGlobals.currentActivity = this;
        this.sideStatus = ((TextView) findViewById(R.id.txtStatusSide));
        this.sideStatus.setVisibility(View.GONE);
        this.bottomStatus = ((TextView) findViewById(R.id.txtStatusBottom));
        this.bottomStatus.setVisibility(View.GONE);

        this.doorButton = ((Button) findViewById(R.id.home_doorClosed));
        this.windowButton = ((Button) findViewById(R.id.home_windowClosed));
        this.motionButton = ((Button) findViewById(R.id.home_noMotion01));
        this.noChangeButton = ((Button) findViewById(R.id.home_noChange));
        this.motion02Button = ((Button) findViewById(R.id.btn_noMotion02));
        this.padlockButton = ((Button) findViewById(R.id.btnPadlock));
        this.shieldButton = ((Button) findViewById(R.id.btnShield));
        this.thermostatButton = ((Button) findViewById(R.id.btnThermostat));
        this.doorIconButton = ((Button) findViewById(R.id.btnDoor));
        this.lightsButton = ((Button) findViewById(R.id.btnLights));

        // The thermostat button shows a different drawable on this screen, while the door icon and
        // lights buttons are hidden.
        this.thermostatButton.setBackground(getDrawable(R.drawable.application));

        this.doorIconButton.setVisibility(View.GONE);
        this.lightsButton.setVisibility(View.GONE);

        // Every button is made unclickable, so the screen takes no taps.
        this.doorButton.setClickable(false);
        this.windowButton.setClickable(false);
        this.motionButton.setClickable(false);
        this.noChangeButton.setClickable(false);
        this.motion02Button.setClickable(false);
        this.padlockButton.setClickable(false);
        this.shieldButton.setClickable(false);
        this.thermostatButton.setClickable(false);
        this.doorIconButton.setClickable(false);
        this.lightsButton.setClickable(false);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

    }

    protected void onResume() {
        super.onResume();
        // A new dialog is built on every resume. Any previous one is dismissed here before it is
        // replaced, or by finish or onDestroy, not on pause.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
        this.progressDialog.setMessage(getResources().getString(R.string.please_wait_updating_home_screen));
        // Not cancelable, so the dialog stays until finish or onDestroy dismisses it or the next
        // onResume replaces it.
        this.progressDialog.setCancelable(false);
        // The dialog was just built, so this check always passes and the dialog is shown on every
        // resume.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }
}
