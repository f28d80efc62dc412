/*
 * Shows an entry screen whose Done button stores a fixed serial number and status, then opens the
 * keyfob splash screen and closes itself. The back key is ignored, so Done is the only way on.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

public class IpAddressscreenActivity extends ExitMenuActivity {
	final Context context = this;
	private String logTag = "AgreementActivity";

	EditText registrationField;
	private Button doneButton;

	/**
	 * Back is swallowed so the user must press Done.
	 */
	@Override
	public void onBackPressed() {
		// DO NOTHING
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ipaddressscreen);
		RelativeLayout customTitleBar = (RelativeLayout) findViewById(R.id.settings_back);
		customTitleBar.setBackgroundResource(AppGlobals.backgroundResource);

		registrationField = (EditText) findViewById(R.id.registration);
		doneButton = (Button) findViewById(R.id.done);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The registration field's text is not read; a fixed serial and status 1 are
				// stored globally.
				AppGlobals.serialNumber = "1234";
				AppGlobals.serialStatus = 1;
				
				DebugLog.logInfo("Globals.serialnotext : ",AppGlobals.serialNumber);
			

				try {
					Intent i = new Intent(IpAddressscreenActivity.this, SplashScreen_Keyfob.class);
					startActivity(i);
					// Finishing removes this screen, so returning from the splash screen skips it.
					IpAddressscreenActivity.this.finish();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		});
	}

}
