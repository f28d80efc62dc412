/*
 * Shows an about screen listing four platform names in a plain list over the shared background
 * image, with buttons to close it or open help.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class About extends ExitMenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		overridePendingTransition(0, 0);

		RelativeLayout settingsRelativeLayout = (RelativeLayout)findViewById(R.id.settings_back);
		settingsRelativeLayout.setBackgroundResource(Globals.backgroundResource);
		
		// Publishes this activity in the shared Globals.currentActivity field, replacing whatever
		// screen was stored there.
		Globals.currentActivity = this;

		ListView about_listView = (ListView)findViewById(R.id.aboutList);
		String[] about_itemNames = {"\tAndroid", "\tiPhone", "\tWindowsMobile", "\tBlackberry",};
		ArrayAdapter aboutAdapter;
		// Each name is shown as-is in the built-in single-line row, bound to its text1 view, so
		// the leading tab characters indent every entry.
		aboutAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, about_itemNames);
		about_listView.setAdapter(aboutAdapter); 
	}
	
	public void btnClose_Click(View v){
		// Only finishes this screen; unlike the other close handlers in these screens, no home
		// screen is started.
		finish();
	}

	public void btnHelp_Click(View v){
		System.out.println("button click event on HELP button ");
		Intent help_intent = new Intent(getApplicationContext(), Help.class);
		startActivity(help_intent);
	}

	
	@Override
	public void onBackPressed() {
		
		// Back button is ignored on this screen.
	}
}
