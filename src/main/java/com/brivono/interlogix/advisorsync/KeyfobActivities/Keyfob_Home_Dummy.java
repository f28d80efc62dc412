/*
 * Shows a disabled copy of the keyfob home screen while the home screen is updated. All controls
 * are made non-clickable; the door and light buttons and both status texts are hidden. onResume
 * covers the screen with a non-cancelable please-wait dialog, rebuilt on each resume and dismissed
 * when the activity finishes.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Keyfob_Home_Dummy extends ExitMenuActivity {

    /**
     * Recreated on every onResume; finish dismisses it after super.finish().
     */
    private ProgressDialog progressDialog;
	
	private Button doorClosedButton;
	private Button windowClosedButton;
	private Button noMotion01Button;
	private Button noChangeButton;
	private Button padlockButton;
	private Button shieldButton;
	private Button thermostatButton;
	private Button doorButton;
	private Button lightsButton;
	private Button noMotion02Button;

	private TextView bottomStatusText;
	private TextView sideStatusText;	

    @Override
    public void finish(){
        super.finish();
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }
	
	@Override
	public void onBackPressed() {
		// The back key is swallowed, so this screen does not close from it.
		return;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_home_disabled);

        RelativeLayout Settings_background = (RelativeLayout) findViewById(R.id.settings_back);
        Settings_background.setBackgroundResource(AppGlobals.backgroundResource);
        AppGlobals.currentActivity = this;


		doorClosedButton = (Button) findViewById(R.id.home_doorClosed);
		windowClosedButton = (Button) findViewById(R.id.home_windowClosed);		
		noMotion01Button = (Button) findViewById(R.id.home_noMotion01);
		noChangeButton = (Button) findViewById(R.id.home_noChange);
		noMotion02Button = (Button) findViewById(R.id.btn_noMotion02);
		padlockButton = (Button) findViewById(R.id.btnPadlock);
		shieldButton = (Button) findViewById(R.id.btnShield);
		thermostatButton = (Button) findViewById(R.id.btnThermostat);
		doorButton = (Button) findViewById(R.id.btnDoor);
		lightsButton = (Button) findViewById(R.id.btnLights);
		
		// Only the thermostat button gets a new background; Activity.getDrawable(int) needs API
		// level 21 or later.
		thermostatButton.setBackground(getDrawable(R.drawable.application));
		
		doorButton.setVisibility(View.GONE);
		lightsButton.setVisibility(View.GONE);
		
		// All ten buttons are made non-clickable, the hidden ones included, so the screen takes no
		// input.
		doorClosedButton.setClickable(false);
		windowClosedButton.setClickable(false);
		noMotion01Button.setClickable(false);
		noChangeButton.setClickable(false);
		noMotion02Button.setClickable(false);
		padlockButton.setClickable(false);
		shieldButton.setClickable(false);
		thermostatButton.setClickable(false);
		doorButton.setClickable(false);
		lightsButton.setClickable(false);
		
		
		sideStatusText = (TextView) findViewById(R.id.txtStatusSide);
		sideStatusText.setVisibility(View.GONE);
		bottomStatusText = (TextView) findViewById(R.id.txtStatusBottom);
		bottomStatusText.setVisibility(View.GONE);			
	}
	    
	
	@Override
	protected void onResume(){
		super.onResume();
		try{
			// A dialog from an earlier resume is dismissed before a new one is made, so only the
			// newest is kept.
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.please_wait_updating_home_screen));
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
		catch (Exception e){
			// Failures while building or showing the dialog are printed and ignored, so the resume
			// still completes.
			e.printStackTrace();
		}
	}

}
