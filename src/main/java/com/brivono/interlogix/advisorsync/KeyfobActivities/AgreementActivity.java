/*
 * Shows the agreement from a raw HTML resource and makes the user either accept it or leave the
 * app. The accept button stays hidden until the scroll listener sees the end of the text.
 * Accepting writes the preference flag, closes this screen and opens StartupScreenActivity.
 * Declining asks for confirmation, calls SiteRestarter.restartApp when a serial number is stored,
 * and then ends the process.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Helper.ScrollViewExt;
import com.brivono.interlogix.advisorsync.Helper.ScrollViewListener;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;
import com.brivono.interlogix.advisorsync.sitedb.SiteRestarter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

 public class AgreementActivity extends Activity{

	private WebView webView;
	private Button acceptButton;
	private Button declineButton;
	private ScrollViewExt scrollView;
	final Context context = this;
	private String logTag = "AgreementActivity";
	
	/**
	 * Copies the resource one byte at a time into memory and decodes it with the platform default
	 * charset; if reading fails, whatever was read so far is returned.
	 */
	private String loadRawText(int resId) {
		InputStream inputStream = this.getResources().openRawResource(resId);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try {
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_dailog);
		RelativeLayout AppTitle = (RelativeLayout) findViewById(R.id.settings_back);
		int appTitleBackground = AppGlobals.backgroundResource;
		AppTitle.setBackgroundResource(appTitleBackground);
		
		
		webView=(WebView)findViewById(R.id.webview);
		webView.loadData(loadRawText(R.raw.agreement), "text/html", "utf-8");
		
		acceptButton=(Button)findViewById(R.id.btnAccept);
		acceptButton.setVisibility(View.GONE);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0){
			try{
				// AppGlobals.preferences is created here when still null, so setEula has an object
				// to write to.
				if(AppGlobals.preferences==null)
				AppGlobals.preferences=new AdvisorPreferences(getApplicationContext());
				AppGlobals.preferences.setEula(false);
				// finish removes this screen, so the startup screen does not lead back to it.
				finish();
			  	Intent startupScreen=new Intent(AgreementActivity.this,StartupScreenActivity.class);
			  	startActivity(startupScreen);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
				
			}
			
		});
		
		scrollView=(ScrollViewExt)findViewById(R.id.scrollView);
		// The accept button only appears once the agreement has been scrolled to the end.
		scrollView.setScrollViewListener(new ScrollViewListener(){
			@Override
			public void onScrollChanged(
					ScrollViewExt scrollView,
					int x, int y,
					int oldx, int oldy){
				View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
				// diff is how far the last child's bottom lies below the visible area. Example:
				// bottom 2000, height 800 and scrollY 1200 give 0, so the button shows; once shown
				// it is never hidden again.
				int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
						.getScrollY()));
				if (diff <= 0) {
						acceptButton.setVisibility(View.VISIBLE);
					}
				}
		});
	
	
		declineButton=(Button)findViewById(R.id.btnDecline);
		declineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Alert");
                    String exit_confirmation = getString(R.string.exit_agreement);
					builder.setMessage(exit_confirmation)
							.setCancelable(false)
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Any failure here, including a null AppGlobals.preferences,
									// is caught, so System.exit still runs.
									try {
										if (AppGlobals.preferences.getAiSerialNo()!=null&&
                                                AppGlobals.preferences.getAiSerialNo().length() > 0) {
											SiteRestarter.restartApp();
										}
									} catch (Exception exception) {
										exception.printStackTrace();
									}
									// The process exits after Yes whether or not a restart was
									// requested.
									System.exit(0);
								}
							})
							.setNegativeButton(getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				
			}
			
		});
	}

	@Override
	public void onBackPressed() { //Do nothing to prevent backkey soft pressed
	 
	}

 }
