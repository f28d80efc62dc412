/*
 * Startup screen with continue and cancel buttons, drawn on the background held in
 * Globals.backgroundResource. Continue opens the keyfob splash screen and finishes this activity.
 * Cancel asks for confirmation. On yes it restarts through SiteRestarter when a session id exists,
 * marks the exit, relaunches the splash screen with an EXIT extra and ends the process.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.sitedb.SiteRestarter;

public class StartupScreenActivity extends Activity {

	private Button continueButton, cancelButton;
	private String tag = "AgreementActivity";

	final Context context = this;

	/**
	 * Back press is ignored, so the user must choose continue or cancel.
	 */
	@Override
	public void onBackPressed() {

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startupscreen);

		RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.settings_back);
		parentLayout.setBackgroundResource(Globals.backgroundResource);

		continueButton = (Button) findViewById(R.id.btn_continue);

		continueButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(StartupScreenActivity.this, SplashScreen_Keyfob.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, so it is not shown again
					// after the splash screen.
					StartupScreenActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle("Alert");
				builder.setMessage(getString(R.string.exit_agreement)).setCancelable(false)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								try {

									// SiteRestarter.restartApp runs only when the session id is
									// non-null and non-empty; any exception is printed and the
									// exit still goes ahead.
									if (Globals.panelApi.getSessionId() != null && Globals.panelApi.getSessionId().length() > 0) {
										SiteRestarter.restartApp();
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								// A connected panel API is marked disconnected and exitRequested
								// is set before the process ends.
								if (Globals.panelApi.isConnected()) {
									Globals.panelApi.setConnected(false);
									Globals.exitRequested = true;
								}

								StartupScreenActivity.this.finish();
								Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("EXIT", true);
								startActivity(intent);
								// System.exit ends the process right after the splash intent with
								// EXIT is sent.
								System.exit(0);

							}
						}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Choosing no only closes the dialog and leaves the screen as it
								// was.
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		});

	}

}
