/*
 * Collects a 20-character panel serial number typed into five fields, plus a passcode, and copies
 * them into Globals through readSerialParts. The check button is enabled only once field 5 loses
 * focus with the five trimmed parts adding up to 20 characters; pressing it then shows a progress
 * dialog. Continue joins the parts into Globals.serialNumber and runs SplashScreen_Keyfob's
 * RegistrationTask. Exit deletes SMS from Globals.smsSender, relaunches the splash screen with an
 * EXIT extra and ends the process. The fields are read again at each step, so Globals always holds
 * the values from the latest action.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.Menu.SettingsActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

public class PanelserialnoScreenActivity extends Activity implements OnClickListener, OnFocusChangeListener {

	TextView serialnoLabel, passcodeLabel, panelIpLabel;
	EditText serialnoEdit1, serialnoEdit2, serialnoEdit3, serialnoEdit4, serialnoEdit5, passcodeEdit, panelIpEdit;
	ImageButton serialnoButton;
	Button continueButton;
	/**
	 * Sum of the trimmed lengths of the five parts; the code compares it against 20, for example
	 * 4+4+4+4+4.
	 */
	int serialLength;

	ImageView settingsButton, exitButton;
	public ProgressDialog progressDialog;

	final Context context = this;

	/**
	 * Back press is ignored, so this screen can be left only through its buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serialnolayout);
		
		
		
		serialnoLabel = (TextView) findViewById(R.id.serialnoTextview);
		passcodeLabel = (TextView) findViewById(R.id.passcodeTextview);
		panelIpLabel = (TextView) findViewById(R.id.panelIpAddressTextview);

		serialnoEdit1 = (EditText) findViewById(R.id.serialno1Edittext);
		serialnoEdit2 = (EditText) findViewById(R.id.serialno2Edittext);
		serialnoEdit3 = (EditText) findViewById(R.id.serialno3Edittext);
		serialnoEdit4 = (EditText) findViewById(R.id.serialno4Edittext);
		serialnoEdit5 = (EditText) findViewById(R.id.serialno5Edittext);

		passcodeEdit = (EditText) findViewById(R.id.passcodeEdittext);
		panelIpEdit = (EditText) findViewById(R.id.panelIpAddressEdittext);

		serialnoButton = (ImageButton) findViewById(R.id.serialnobutton);

		continueButton = (Button) findViewById(R.id.continue_btnserialscreen);
		continueButton.setOnClickListener(this);

		settingsButton = (ImageView) findViewById(R.id.settings);

		exitButton = (ImageView) findViewById(R.id.exit);

		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(PanelserialnoScreenActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});

		ImageView exitImage = (ImageView) findViewById(R.id.exit);
		exitImage.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				// When the panel API reports a connection, exitRequested is set before the exit
				// sequence.
				if (Globals.panelApi.isConnected()) {
					Globals.panelApi.setConnected(true);
					Globals.exitRequested = true;

				}

				DebugLog.logInfo("exit", "exit" + Globals.connectionMode);
				Globals.navigationState = 0;

				// Both branches run the same steps: delete SMS, relaunch the splash screen with
				// EXIT, then end the process.
				if (Globals.connectionMode == 1) {
					// ExceptionInInitializerError and NoClassDefFoundError from loading ReceiveSms
					// are caught, so an SMS failure does not stop the exit.
					try {
						ReceiveSms.deleteInboxSmsFrom(Globals.appContext, "", Globals.smsSender);

					} catch (ExceptionInInitializerError e) {
						e.printStackTrace();
					} catch (NoClassDefFoundError e) {
						e.printStackTrace();

					}
					Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					startActivity(intent);
					// System.exit ends the process at once, right after the splash intent is sent.
					System.exit(0);

				}

				else {
					try {
						ReceiveSms.deleteInboxSmsFrom(Globals.appContext, "", Globals.smsSender);

					} catch (ExceptionInInitializerError e) {
						e.printStackTrace();
					} catch (NoClassDefFoundError e) {
						e.printStackTrace();

					}
					Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					startActivity(intent);
					System.exit(0);

				}
			}
		});

		// These read the fields once, at creation. All parts are read again on check, on focus
		// loss and on continue.
		readSerialParts();

		Globals.passcode = passcodeEdit.getText().toString().trim();

		// Only field 5 gets this listener, so onFocusChange runs for field 5 alone, although it
		// tests all five fields.
		serialnoEdit5.setOnFocusChangeListener(this);

		serialnoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				try {

					readSerialParts();
					// With all parts summing to 20 the dialog is shown; with 19 or 21 nothing
					// happens.
					serialLength = Globals.serialPart1.length() + Globals.serialPart2.length() + Globals.serialPart3.length() + Globals.serialPart4.length()
							+ Globals.serialPart5.length();

					if (serialLength == 20) {
						progressDialog = new ProgressDialog(PanelserialnoScreenActivity.this);
						progressDialog.setIndeterminate(false);
						progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
						progressDialog.setMessage("Connecting To AdvisorSync");
						progressDialog.setCancelable(false);
						// The dialog cannot be cancelled by back or by an outside touch; the OK
						// button is the only way to dismiss it.
						progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
							}
						});
						progressDialog.setCanceledOnTouchOutside(false);
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}

					}
				}

				catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		if (view == serialnoEdit1 || view == serialnoEdit2 || view == serialnoEdit3 || view == serialnoEdit4 || view == serialnoEdit5) {

			// Gaining focus disables the check button, so it must be earned again on the next
			// focus loss.
			if (hasFocus) {

				serialnoButton.setEnabled(false);
				serialnoButton.setBackgroundResource(R.drawable.checked);

			}

			else {
				if (serialnoEdit5 != null) {

					readSerialParts();
					serialLength = Globals.serialPart1.length() + Globals.serialPart2.length() + Globals.serialPart3.length() + Globals.serialPart4.length()
							+ Globals.serialPart5.length();

					// There is no else branch: a total other than 20 leaves the button disabled,
					// as it was set when the field gained focus.
					if (serialLength == 20) {
						serialnoButton.setEnabled(true);
						serialnoButton.setBackgroundResource(R.drawable.checked_over);

					}

				}

			}
		}
	}

	/** Reads the five serial number fields into Globals.serialPart1 to 5. */
	private void readSerialParts() {
		// Trimming means leading and trailing spaces do not count toward the 20-character length.
		Globals.serialPart1 = serialnoEdit1.getText().toString().trim();
		Globals.serialPart2 = serialnoEdit2.getText().toString().trim();
		Globals.serialPart3 = serialnoEdit3.getText().toString().trim();
		Globals.serialPart4 = serialnoEdit4.getText().toString().trim();
		Globals.serialPart5 = serialnoEdit5.getText().toString().trim();
	}

	/**
	 * Continue handler: picks the serial number, then starts RegistrationTask with it and the passcode.
	 */
	public void onClick(View view) {
		// The activity is the click listener only for the continue button, so other ids are
		// ignored.
		if (view.getId() == R.id.continue_btnserialscreen) {
			readSerialParts();
			Globals.passcode = passcodeEdit.getText().toString().trim();
			// When the first part is exactly "****", a fixed serial number is used instead of the
			// five joined parts.
			if ("****".equals(Globals.serialPart1)) {
				Globals.serialNumber = "99950999609908885553";
			} else {
				Globals.serialNumber = Globals.serialPart1 + Globals.serialPart2 + Globals.serialPart3 + Globals.serialPart4 + Globals.serialPart5;
			}

			// RegistrationTask is built on a new, unstarted SplashScreen_Keyfob instance, not on a
			// running activity.
			SplashScreen_Keyfob ss = new SplashScreen_Keyfob();
			// RegistrationTask is an inner class of SplashScreen_Keyfob, so it needs an enclosing
			// instance; one is created here with new.
			ss.new RegistrationTask(Globals.serialNumber, Globals.passcode).execute();
		}

	}

}
