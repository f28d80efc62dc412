/*
 * Shows the arm choices for a keyfob with more than one partition and sends each choice, as the
 * ComingFrom extra, either to the security keypad or, when AppGlobals.skipKeypad is set, straight
 * to KeyfobMultipartitionDisarm. onCreate reads the incoming ComingFrom extra and then decides
 * whether the stay button is shown and whether it can be pressed. Close returns to
 * KeyfobHomeMixed, and the back key does nothing.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

/**
 * Keyfob arm screen for mixed partitions: offers arm away, arm stay and
 * arm night, either through the security keypad or directly.
 */
public class KeyfobArmScreenMultipartition extends ExitMenuActivity  {


	private Button armStayButton, armNightButton;
	/**
	 * Holds the ComingFrom extra read in onCreate; it is compared against the two stay constants
	 * to grey out the stay button.
	 */
	private String comingFrom = "";
	
    

	/**
	 * Left empty so the back key does nothing; the screen is left only through one of the button
	 * handlers.
	 */
	@Override
	public void onBackPressed() 
    { 
		
	
		
    }
    
	
    @Override
   	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		setContentView(R.layout.arm_screen);
   		overridePendingTransition(0, 0);   		
   		
   		RelativeLayout ll = (RelativeLayout)this.findViewById(R.id.settings_back);
   		ll.setBackgroundResource(AppGlobals.backgroundResource);   		
   
   		Intent i = getIntent();
   		Bundle b = i.getExtras();
   		comingFrom = b.getString("ComingFrom");  
   		
   		DebugLog.logInfo("", "coming from "+comingFrom);
		armStayButton = (Button)findViewById(R.id.btnArmStay);
		armNightButton = (Button)findViewById(R.id.btnArmNight);
		
		// Stay is hidden when no stay option is counted (zero or less) or for panelType 17 with
		// panelSubType 0; otherwise it is shown and enabled.
		if(	AppGlobals.stayOptionCount<=0||( ( AppGlobals.panelType ==17) && ( AppGlobals.panelSubType ==0) ))
		{			
			armStayButton.setVisibility(View.GONE);
		}
		else { 
			armStayButton.setVisibility(View.VISIBLE);
			armStayButton.setEnabled(true); 
			}

		// Arriving from a stay mode, home or mixed, the stay button keeps its visibility but gets
		// the disabled drawable and stops responding to clicks.
		if (comingFrom.equals(AppGlobals.armStayHome))
		{
			armStayButton.setBackgroundResource(R.drawable.armstay_disabled);
			armStayButton.setClickable(false);
		}
		
		if (comingFrom.equals(AppGlobals.armStayMixed))
		{
			armStayButton.setBackgroundResource(R.drawable.armstay_disabled);
			armStayButton.setClickable(false);
		}
		
		// Other screens such as KeyfobArmTimer finish and start activities through
		// AppGlobals.currentActivity.
		AppGlobals.currentActivity=this;
    }
   			
    /**
     * Every arm handler calls this when the keypad is skipped. The screen is finished before the
     * next one starts, so it is not left on the back stack.
     */
    private void launchDisarm(String mode) {
    	
		finish();
		Intent i = new Intent(this,KeyfobMultipartitionDisarm.class);
		i.putExtra("ComingFrom", mode);
		startActivity(i);
	}
    
    /**
     * used for Arm Away button click handler
     */
    public void btnArmAway_Click(View v) {
    	if (AppGlobals.skipKeypad){
    		launchDisarm(AppGlobals.armAwayMixed);
    	}
    	else{
    		// All three handlers use request code 111, so only the ComingFrom extra tells the
    		// keypad which arm mode was chosen.
    		Intent i = new Intent(getApplicationContext(), SecurityKeypad_Keyfob.class);
    		i.putExtra("ComingFrom", AppGlobals.armAwayMixed);
    		startActivityForResult(i, 111);
    	}
   		
   	}
    
    /**
     * used for Arm Night button click handler
     */
	public void btnArmNight_Click(View v) { 
		if (AppGlobals.skipKeypad){
    		launchDisarm(AppGlobals.armNightMixed);
    	}
    	else{

    		Intent i = new Intent(getApplicationContext(), SecurityKeypad_Keyfob.class);
    		i.putExtra("ComingFrom", AppGlobals.armNightMixed);
    		startActivityForResult(i, 111);
    	}

		}

    /**
     * used for Arm Stay button click handler
     */
    public void btnArmStay_Click(View v) { 
    	if (AppGlobals.skipKeypad){
    		launchDisarm(AppGlobals.armStayMixed);
    	}
    	else{

    		Intent i = new Intent(getApplicationContext(), SecurityKeypad_Keyfob.class);
    		i.putExtra("ComingFrom", AppGlobals.armStayMixed);    		
    		startActivityForResult(i, 111);
    	}
    }
    
    /**
     * used for btnClose_Click button click handler
     */
    public void btnClose_Click(View v) {
    	finish();
		Intent i = new Intent(this, KeyfobHomeMixed.class);
		i.putExtra("ComingFrom", AppGlobals.returnHome);
		startActivity(i);
		   
	}

    
}
