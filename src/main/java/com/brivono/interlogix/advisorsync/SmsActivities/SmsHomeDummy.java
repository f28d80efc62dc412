/*
 * Waiting screen shown after a command SMS is sent. It registers itself as
 * AppGlobals.currentActivity, shows a progress dialog and clears the panel's inbox messages. It
 * stays until ReceiveSms's handler calls finish on it, which dismisses the dialog and opens
 * SmsHome.
 */
package com.brivono.interlogix.advisorsync.SmsActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;

public class SmsHomeDummy extends ExitMenuActivity
{
	/**
	 * Null until the first showWaitDialog call; the null checks in onCreate and onResume keep one
	 * dialog per instance.
	 */
	private ProgressDialog progressDialog = null;
	
	public void showWaitDialog()
	{
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sms sent \nWaiting for panel response..");
        progressDialog.setIndeterminate(false);
		progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
        // Back cancels the dialog but a touch outside does not; cancelling only hides the dialog,
        // and the screen keeps waiting.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();			
	}
	
	public void btnArm_Click(View v)
	{
		// A tap on Arm only reminds the user that a reply is still pending.
		Toast.makeText(this, AppGlobals.appContext.getString(R.string.toast_waiting_for_status), Toast.LENGTH_SHORT).show();
	}
	
	public void btnLogo_Click(View view)
	{
        startActivity(new Intent(this, DealerInfo.class));
	}
	
	/**
	 * Back is ignored, so only the handler's finish ends the wait.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_home_screen_dummy);
		overridePendingTransition(0, 0);
		
		RelativeLayout background = (RelativeLayout) findViewById(R.id.settings_back);
        background.setBackgroundResource(AppGlobals.backgroundResource);
		
 
//		trick to get a reference to the current activity instance 
		AppGlobals.currentActivity = this;
		
		if (progressDialog == null)
        {
            showWaitDialog();
        }

		try
		{
			ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
		}
		catch (NoClassDefFoundError e)
		{
			e.printStackTrace();
		}
		catch (ExceptionInInitializerError e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onCreate already sets the field, so this shows a dialog only if none was created.
		if(progressDialog == null)
			showWaitDialog();
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
		// The dialog is dismissed here because ReceiveSms finishes this screen from its handler,
		// so it does not stay attached to a closing window.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	@Override
	protected void onDestroy()
	{
		// This covers a destruction that does not go through finish.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onDestroy();
	}
	
	
}
