/*
 * Shows the panel's arm state as given by the ComingFrom extra, which ReceiveSms's handler sets
 * from the SMS reply. onCreate maps the tag to a label and button image, stores the tag in
 * AppGlobals.lastArmState, and keeps the label text as currentState. A tap or long press on the
 * arm button opens SecurityKeypad_Sms, choosing its ComingFrom by comparing currentState with the
 * same string resources. Creating the screen also deletes the panel's messages from the inbox.
 */
package com.brivono.interlogix.advisorsync.SmsActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;

public class SmsHome extends ExitMenuActivity implements View.OnLongClickListener
{
	private TextView armStateText;
	private TextView hintText;
	
	/**
	 * The state label as shown; the button handlers compare it with the localized stay, night,
	 * away and disarm strings, so it must come from the same resources.
	 */
	private String currentState;
	private String comingFrom= "";
	
	public void btnArm_Click(View v)
	{
		// Only the disarm label counts as disarmed; an empty label from an unknown state takes the
		// armed path.
		if(currentState.equals(AppGlobals.appContext.getString(R.string.disarm)) == true)
		{
			Intent intent = new Intent( this, SecurityKeypad_Sms.class );			
	        intent.putExtra("ComingFrom", AppGlobals.comingFromDisarmed);
	        startActivity(intent);			
		}
		else
		{
			Intent intent = new Intent( this, SecurityKeypad_Sms.class );
	        intent.putExtra("ComingFrom", AppGlobals.comingFromArmed);
			startActivity(intent);
		}
	}
	
	public void btnLogo_Click(View view)
	{
        startActivity(new Intent(this, DealerInfo.class));
	}
	
	/**
	 * Back is ignored, so this screen is left only by opening another one.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_home_screen_arm);
		overridePendingTransition(0, 0);
		
		RelativeLayout background = (RelativeLayout) findViewById(R.id.settings_back);
        background.setBackgroundResource(AppGlobals.backgroundResource);
		
		Intent intentCome = getIntent();

		Bundle intentArgs = intentCome.getExtras();
		// The caller must supply ComingFrom, or the comparisons below throw.
		comingFrom = intentArgs.getString("ComingFrom");
 
//		trick to get a reference to the current activity instance 
		AppGlobals.currentActivity = this;

		Button disArmBtnView = (Button)findViewById(R.id.homeArm_btnDisArm);
		
		armStateText = (TextView)findViewById(R.id.homeArm_txtView_stay);
		hintText = (TextView)findViewById(R.id.homeArm_txtView_disarm);
		
        // Each known tag sets the label and the button image; Invalid Pin, Alarm and any other tag
        // clear the label, show the unknown-state hint and toast ReceiveSms.lastMessageBody.
        if (comingFrom.equals("ARMSTAY"))	 /* Arm stay */
        {
        	armStateText.setText(AppGlobals.appContext.getString(R.string.stay));
        	disArmBtnView.setBackgroundResource(R.drawable.for_arm_stay);
        }
		else
		if(comingFrom.equals("ARMNIGHT"))	 /* Arm night */
		{
				armStateText.setText(AppGlobals.appContext.getString(R.string.night));
				disArmBtnView.setBackgroundResource(R.drawable.for_arm_night);
		}
		else
		if(comingFrom.equals("ARMAWAY"))	/* Arm away */
		{
				armStateText.setText(AppGlobals.appContext.getString(R.string.away));
				disArmBtnView.setBackgroundResource(R.drawable.for_arm_away);
		}
		else
		if(comingFrom.equals("DISARM"))	/* Disarm */
		{
				armStateText.setText(AppGlobals.appContext.getString(R.string.disarm));
				hintText.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
				disArmBtnView.setBackgroundResource(R.drawable.for_disarm);
		}
		else if(comingFrom.equalsIgnoreCase("Invalid Pin"))
		{
			hintText.setText(AppGlobals.appContext.getString(R.string.unknown_arm_state));
			Toast.makeText(getApplicationContext(), ReceiveSms.lastMessageBody, Toast.LENGTH_LONG).show();
			armStateText.setText("");
		}
		else
		{
			hintText.setText(AppGlobals.appContext.getString(R.string.unknown_arm_state));
			Toast.makeText(getApplicationContext(), ReceiveSms.lastMessageBody, Toast.LENGTH_LONG).show();
			armStateText.setText("");
		}
		
		// The raw tag is stored, so this can also be Invalid Pin or Alarm.
		AppGlobals.lastArmState = comingFrom;
		
		currentState = armStateText.getText().toString(); 
		
		// This is the same view as disArmBtnView, looked up again.
		Button armBtnView = (Button)findViewById(R.id.homeArm_btnDisArm);
		armBtnView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) 
			{
				
//				On long press open the keypad for the current arm state
				if(currentState.equals(AppGlobals.appContext.getString(R.string.stay)) == true)
				{
					Intent intent = new Intent( SmsHome.this, SecurityKeypad_Sms.class );
					intent.putExtra("ComingFrom", "ARMSTAY");
					startActivity(intent);
				}
				else
				if(currentState.equals(AppGlobals.appContext.getString(R.string.night)) == true)
				{
					Intent intent = new Intent( SmsHome.this, SecurityKeypad_Sms.class );
					intent.putExtra("ComingFrom", "ARMNIGHT");
					startActivity(intent);				
				}
				else
				if(currentState.equals(AppGlobals.appContext.getString(R.string.away)) == true)
				{
					Intent intent = new Intent( SmsHome.this, SecurityKeypad_Sms.class );
					intent.putExtra("ComingFrom", "ARMAWAY");
					startActivity(intent);
				}
				else
				if(currentState.equals(AppGlobals.appContext.getString(R.string.disarm)) == true)
				{
					Intent intent = new Intent( SmsHome.this, SecurityKeypad_Sms.class );
					intent.putExtra("ComingFrom", "LONG CLICK ON DISARM");
					startActivity(intent);
				}

				return true;
			}
		});
	
		try
		{
			// Linkage errors from the cleanup are printed so the screen still finishes opening.
			ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
		}
		catch (ExceptionInInitializerError e)
		{
			e.printStackTrace();
		}
		catch (NoClassDefFoundError e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean onLongClick(View v)
	{

		// Returning false leaves the long press unconsumed; the button uses the anonymous listener
		// registered in onCreate.
		return false;
		
	}
	
	
}
