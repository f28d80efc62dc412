/*
 * Shows the demo's acknowledged-alarm screen, labelled police, panic or fire from the ComingFrom
 * extra it was started with. A long press on the emergency button opens EmergencyScreen_Demo. A
 * plain click on it reopens Alarm_Demo as a police alarm, and the logo opens DealerInfo_Demo; each
 * of these children is started with request code 111. The back key is swallowed, so the close
 * button is the way out.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class AlarmAcknowledged_Demo extends DemoMenuActivity{

	TextView emergencyTypeText;
	public String comingFrom="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	   	setContentView(R.layout.alarm_acknowledged);	   	
	    Intent intent=getIntent();
	    // The ComingFrom extra must be present: with no extras or no such key, the equals calls
	    // below throw NullPointerException. A value matching none of the four cases leaves the
	    // label as the layout defines it.
	    comingFrom= intent.getExtras().getString("ComingFrom");
	    emergencyTypeText=(TextView)findViewById(R.id.typeOfEmergencyAck);
	    if (comingFrom.equals("POLICE_Single")){
	    	 emergencyTypeText.setText(AppGlobals.appContext.getString(R.string.police));
	    }
	    else if (comingFrom.equals("POLICE")){
	    	 emergencyTypeText.setText(AppGlobals.appContext.getString(R.string.police));
	    }
	    else if(comingFrom.equals("PANIC")){
	    	emergencyTypeText.setText(AppGlobals.appContext.getString(R.string.panic));
	    }
	    else if(comingFrom.equals("FIRE")){
	    	emergencyTypeText.setText(AppGlobals.appContext.getString(R.string.fire));
	    }
	    
	    Button long_button = (Button) findViewById(R.id.btnEmergency);
	    	// Returning true consumes the long press, so the button's ordinary click does not also
	    	// fire after it.
	    	long_button.setOnLongClickListener(new View.OnLongClickListener() {

	    	// This is executing when the button is pressed and held for couple of secs 
	    	@Override
	    	public boolean onLongClick(View v) {   			
	    		Intent intent=new Intent(getApplicationContext(),EmergencyScreen_Demo.class);
	    		startActivityForResult(intent,111);
	    		return true;  
	    	}
	    	});
	    	 	
	}
	
	@Override     
	public void onBackPressed() { 
		// Don't allow any other hard keys	
	}
	
	public void btnClose_Click(View v){
		finish();

	}
	public void btnLogo_Click(View v){	
	
			Intent intent=new Intent(getApplicationContext(), DealerInfo_Demo.class);
			startActivityForResult(intent,111);
			

		}
	public void btnEmergency_Click(View v){	

		
			Intent intent=new Intent(getApplicationContext(), Alarm_Demo.class);
			intent.putExtra("ComingFrom", "POLICE");
			startActivityForResult(intent,111);
	
		
	}
}
