/*
 * Shows a dialog-style screen whose message, progress bar and finish button depend on the
 * "ComingFrom" extra read in onCreate. Each recognised status key gets its own text and widget
 * state, and some keys also have side effects, such as storing site details after a successful
 * registration or restarting when registration fails and a serial number is stored. finishDialog
 * reads the same stored status to decide whether to close only this screen, relaunch the splash
 * screen, or end the process. Tapping the error-code view replaces the message with a
 * troubleshooting list.
 */
package com.brivono.interlogix.advisorsync.Menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.SiteDetailsDao;
import com.brivono.interlogix.advisorsync.sitedb.SiteRestarter;

public class customdialoguepop extends Activity implements OnClickListener {

	TextView dialog_content,errcode;
	ProgressBar progressbar;
	Button btn_finish;
	AdvisorDatabase dbInstance;
	SiteDetailsDao siteDetailsDao;
	/**
	 * Holds the ComingFrom value. onCreate matches it exactly, and finishDialog matches it
	 * ignoring case.
	 */
	private String Status;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		setContentView(R.layout.customdialogue);
		// The launching intent must carry a ComingFrom string. Without extras getExtras returns
		// null and onCreate throws, and a missing string fails at the first equals call.
		Status = this.getIntent().getExtras().getString("ComingFrom");
		errcode = (TextView)findViewById(R.id.errorcode);
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		btn_finish = (Button) findViewById(R.id.btn_finish_dialog);
		dialog_content = (TextView)findViewById(R.id.dialog_text);
		// The checks are separate ifs on distinct keys, so at most one branch runs. An unknown key
		// leaves the layout's default text and widget visibility.
		if(Status.equals("Connecting To AdvisorSync Server..."))
		{
			dialog_content.setText(Status);
			progressbar.setVisibility(View.VISIBLE);
			btn_finish.setVisibility(View.INVISIBLE);
			btn_finish.setEnabled(false);
		}
		if(Status.equals("Connected To AdvisorSync ,Waiting for Panel"))
		{
			dialog_content.setText(Status);
			progressbar.setVisibility(View.VISIBLE);
			btn_finish.setVisibility(View.INVISIBLE);
			btn_finish.setEnabled(false);
		}		
		// Only this branch leaves the progress bar spinning while enabling the button. The
		// button's visibility keeps whatever the layout set.
		if(Status.equals("ConnectedtopanelinfinalstepofAssociation"))
		{
			dialog_content.setText("Connected to panel in final step of Association");
			progressbar.setVisibility(View.VISIBLE);
			btn_finish.setEnabled(true);
		}
		
		if(Status.equals("NoInternetconnectiondetected"))
		{
			dialog_content.setText("No Internet connection detected");
			btn_finish.setVisibility(View.VISIBLE);
			btn_finish.setEnabled(true);
			btn_finish.setTextColor(Color.BLACK);
		}
		
		if(Status.equals("Invalidpasscodepleasere-enter"))
		{
			// Records the invalid passcode in the global flag before the message is shown, so
			// other screens can read it.
			AppGlobals.invalidPasscode = 1 ; 
			DebugLog.logInfo("onResume splash", ""+AppGlobals.invalidPasscode);
			dialog_content.setText("Invalid passcode please re-enter");
			progressbar.setVisibility(View.INVISIBLE);
			btn_finish.setVisibility(View.VISIBLE);
			btn_finish.setEnabled(true);
			btn_finish.setTextColor(Color.BLACK);
		}
		
		
		if(Status.equals("RegistrationSuccessful"))
		{
			
			// The stored panel serial number is read, and site details are written through the DAO
			// only when it is not empty. insert() takes no arguments.
			String siteDetails=AppGlobals.prefs.getAiSerialNoValue();
			DebugLog.logInfo("TAG ", "Globals.appPrefs.getAIOSerialNo() "+siteDetails);
			
			//if not null or empty values inserting into database.
			if((AppGlobals.prefs.getAiSerialNoValue().length()>=0)&&(!AppGlobals.prefs.getAiSerialNoValue().isEmpty())&&(AppGlobals.prefs.getAiSerialNoValue()!=null))
			{
				
					dbInstance = AdvisorDatabase.getInstance(AdvisorApp.getAppContext());
					siteDetailsDao = dbInstance.getSiteDetailsTable();
					DebugLog.logInfo("TAG ", "Globals.appPrefs.getAIOSerialNo() intodatabase "+siteDetails);
					//inserting site details to database.
					siteDetailsDao.insert();
				
			}
			
			dialog_content.setText("AdvisorSync Mobile App Successfully \n Registered with Panel" +
					"\nPlease click OK to close the App \nProceed with Bluetooth pairing,next time on launching the app.\n");
			progressbar.setVisibility(View.INVISIBLE);
			btn_finish.setEnabled(true);
			btn_finish.setTextColor(Color.BLACK);
			errcode.setVisibility(View.INVISIBLE);
		}
		if(Status.equals("Thismobileappisalreadyregisteredtopanel"))
		{
			setTitle("Already Registered");
			dialog_content.setText("This mobile app is already registered to a panel .\nPlease contact technical support to unregister this mobile and retry.");
			progressbar.setVisibility(View.INVISIBLE);
			btn_finish.setEnabled(true);
			btn_finish.setTextColor(Color.BLACK);
			errcode.setVisibility(View.VISIBLE);
		}
		
		
		
		
		//valid
		if(Status.equals("valid"))
	    {
			DebugLog.logInfo("Registration process", "Registration process");
			setTitle("Registration process");
			dialog_content.setText("Finalizing  Registration process");
			progressbar.setVisibility(View.INVISIBLE);
			btn_finish.setEnabled(true);
			btn_finish.setTextColor(Color.BLACK);
			errcode.setVisibility(View.VISIBLE);
		   
	    }
	
		if(Status.equals("Registrationfailed"))
	    {
			// The app restarts only if a panel serial number was already stored. A failure in the
			// restart is logged, and the failure message below is still shown.
			try {
				if(  (AppGlobals.prefs.getAiSerialNo()!=null)&&(AppGlobals.prefs.getAiSerialNo().length()>0))
				{
					SiteRestarter.restartApp();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			setTitle("Registration Failed");
			dialog_content.setText("Try again in a few minutes,\n if the problem continues\n");
			progressbar.setVisibility(View.INVISIBLE);
			btn_finish.setEnabled(true);
			btn_finish.setTextColor(Color.BLACK);
			errcode.setVisibility(View.VISIBLE);
	    }
		
		// finish() does not return from onCreate, so the listener below is still attached.
		if (Status.equals("dismiss"))
			finish();
		
		errcode.setOnClickListener(this);	 
		
	}

	/**
	 * For RegistrationSuccessful it relaunches the splash screen with EXIT=true and kills the
	 * process. For the invalid-passcode status it only closes this screen. Every other status,
	 * including "valid", finishes and then ends the process, so "valid" passes through finish()
	 * and goes on to killProcess.
	 */
	public void finishDialog(View v){
		try{
			
			if(Status.equalsIgnoreCase("RegistrationSuccessful"))
			{
				Intent i = new Intent( getApplicationContext(), SplashScreen_Keyfob.class );
				i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				i.putExtra( "EXIT", true );
				startActivity( i );
				
			    AppGlobals.currentActivity.finish(); 
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0); 
				getParent().finish();
			}
			
			
			if(Status.equalsIgnoreCase(" ConnectedtopanelinfinalstepofAssociation"))
			{
				finish();
			}
			
			
			if(Status.equalsIgnoreCase("valid"))
			{
				finish(); 
					
			}
			if(Status.equalsIgnoreCase("Invalidpasscodepleasere-enter"))
			{
				finish(); 
				return;
			}
			// Reached for every status except the invalid-passcode one, which returns above, and
			// RegistrationSuccessful, whose branch ends the process first.
			finish();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0); 
			getParent().finish();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		}

	/**
	 * Only the error-code view is registered. It hides itself and replaces the dialog text with
	 * the troubleshooting list, and the other widgets keep the state set in onCreate.
	 */
	@Override
	public void onClick(View arg0) {
		errcode.setVisibility(View.INVISIBLE);
		dialog_content = (TextView)findViewById(R.id.dialog_text);
		dialog_content.setText("1.\t\"Invalid passcode :\" Make sure entred valid passcode. \n2.\t\"Panel is offline :\" Make sure panel is in online mode and connected to Advisorsync Server. \n3.\t\"Mobile connectivity :\" Make sure Mobile has internet connectivity. \n");
		
	}
}
