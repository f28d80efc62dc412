/*
 * Screen with no layout that sets the uninstalled and data-cleared flags in AdvisorPreferences and
 * then closes itself.
 */
package com.brivono.interlogix.advisorsync.Classes;

import android.app.Activity;
import android.os.Bundle;

import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

public class ClearDataActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the app's data as Help's uninstall does.
		AdvisorPreferences preferences = new AdvisorPreferences(getApplicationContext());
		preferences.setUninstalled(true);
		preferences.setDataCleared(true);
		// finish runs inside onCreate, so the activity ends as soon as the flags are written.
		finish();
	}
}
