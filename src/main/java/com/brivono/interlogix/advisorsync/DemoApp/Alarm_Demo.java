/*
 * Shows the demo's flashing alarm screen for the type named in the ComingFrom extra, with a
 * ViewFlipper cycling its children using fade animations. The alarm button ends this screen and
 * passes the same ComingFrom value on to SecurityKeypad_Demo. A result code of 111 from a child
 * makes this screen return 111 to its own caller and close. That lets a chain of screens that pass
 * 111 back unwind together.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Alarm_Demo extends DemoMenuActivity {
	TextView emergencyTypeText;
	public String comingFrom = "";

	private ViewFlipper flipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		Intent intent = getIntent();

		Button buttonForflippingRight = (Button) findViewById(R.id.right);
		Button buttonForflippingLeft = (Button) findViewById(R.id.left);
		// The flip arrows are hidden; the flipper advances on its own once startFlipping runs.
		buttonForflippingRight.setVisibility(View.GONE);
		buttonForflippingLeft.setVisibility(View.GONE);
    	comingFrom=intent.getExtras().getString("ComingFrom");
	    emergencyTypeText=(TextView)findViewById(R.id.typeOfEmergency);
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
		flipper = (ViewFlipper) this.findViewById(R.id.flipper);
		flipper.startFlipping();
		flipper.setInAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_out));
	    
	}	
	
	@Override     
	public void onBackPressed() { 
		// Don't allow any other hard keys	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch tests resultCode, not requestCode, so a child that finishes with 111 triggers
		// the close whatever code it was started with; other codes fall through untouched.
		switch(resultCode){
		case 111:
			setResult(111);
			finish();
			break;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void btnAlarm_Click(View v){	
		finish();
		// finish is called before the keypad starts, so this screen leaves the stack and the
		// keypad takes its place.
		Intent intent=new Intent(getApplicationContext(), SecurityKeypad_Demo.class);
		intent.putExtra("ComingFrom", comingFrom);
		startActivityForResult(intent,111);
	}
	public void btnLogo_Click(View v){	
		System.out.println("button click event on LOGO button ");
			Intent intent=new Intent(getApplicationContext(), DealerInfo_Demo.class);
			startActivityForResult(intent,111);
			

		}
}
