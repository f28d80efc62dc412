/*
 * Shows the dealer's name, phone and web address from Globals over the shared background, hiding
 * the second web line. An intent extra "comingFrom" equal to "alarm" turns on alarm mode, which
 * the close handler reads when deciding whether to return to a keyfob home screen. Help opens the
 * help screen, and back presses are ignored.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHomeMixed;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.common.AppGlobals;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

public class DealerInfo extends ExitMenuActivity {

	/**
	 * True only when opened with comingFrom "alarm"; set once in onCreate.
	 */
	private boolean alarmMode = false;
	private PanelXmlClient registry = PanelXmlClient.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dealer_info);
		

		RelativeLayout settingsRelativeLayout = (RelativeLayout)findViewById(R.id.settings_back);
		settingsRelativeLayout.setBackgroundResource(Globals.backgroundResource);
		
		Globals.currentActivity = this;

		(((TextView) findViewById(R.id.dealerInfo_txtView_namesLine1))).setText(Globals.dealerName);
		(((TextView) findViewById(R.id.dealerInfo_txtView_webLine2))).setVisibility(View.GONE);
		(((TextView) findViewById(R.id.dealerInfo_txtView_phoneNo1))).setText(Globals.dealerPhone);
		(((TextView) findViewById(R.id.dealerInfo_txtView_webLine1))).setText(Globals.dealerWeb);

		// Both null checks guard the equals call, and a missing extra leaves alarmMode false. The
		// key here is lower-case "comingFrom", unlike the "ComingFrom" extra this class puts on
		// the intents it starts.
		if (null != getIntent() && null != getIntent().getStringExtra("comingFrom")) {
			if (getIntent().getStringExtra("comingFrom").equals("alarm")) {
				this.alarmMode = true;
			}
		}
	}
	
	/**
	 * Routing depends on the connection type. Types 2 or 3 open the keyfob home unless this screen
	 * was opened from an alarm. Types 4 or 5 open the remote home, and any other type just closes.
	 * homeScreenType 1 selects the plain home, and other values select the mixed one.
	 */
	public void btnClose_Click(View v){

		// finish() comes first, so the screen always closes even when nothing follows. For
		// example, connectionType 2 with alarmMode true and homeScreenType 1 starts no screen at
		// all.
		finish();
		if(Globals.connectionType == 2 || Globals.connectionType == 3)
		{
			if (alarmMode == false) {
				if (Globals.homeScreenType == 1) {
					Intent intent = new Intent(this, KeyfobHome.class);
					intent.putExtra("ComingFrom", Globals.comingFrom);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, KeyfobHomeMixed.class);
					intent.putExtra("ComingFrom", Globals.comingFrom);
					startActivity(intent);

				}
			}
		}else if((Globals.connectionType == 4)||(Globals.connectionType == 5))
		{
			if(Globals.homeScreenType == 1){
				Intent intent =new Intent(this, RemoteHome.class);
				intent.putExtra("ComingFrom", Globals.comingFrom);
				startActivity(intent);
			}else{
				Intent intent =new Intent(this, RemoteHomeMixed.class);
				intent.putExtra("ComingFrom", Globals.comingFrom);
				startActivity(intent);
			}
		}
	}

	public void btnHelp_Click(View v){
		// Logs through AppGlobals with an empty tag, then opens Help using the application
		// context.
		AppGlobals.logInfo("", "button click event on HELP button ");
		Intent help_intent = new Intent(getApplicationContext(), Help.class);
		startActivity(help_intent);
	}

	
	@Override
	public void onBackPressed() {
		
		// Back button is ignored on this screen.
	}
}
