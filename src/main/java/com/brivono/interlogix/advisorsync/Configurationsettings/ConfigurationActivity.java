/*
 * Screen whose only way out is its close button. That button clears global state and builds a
 * logout request. When the returned string equals AppGlobals.successResponse, it deletes the
 * panel's SMS messages, launches the keyfob splash screen with an EXIT extra and ends the process.
 * The back key is ignored, and the activity finishes itself whenever it is paused.
 */
package com.brivono.interlogix.advisorsync.Configurationsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

public class ConfigurationActivity extends ExitMenuActivity 
{	
	/**
	 * Shared PanelXmlClient that supplies the timestamp and the logout request string.
	 */
	private PanelXmlClient settings = PanelXmlClient.getInstance();
	@Override
   protected void onCreate(Bundle savedInstanceState) 
   {
           super.onCreate(savedInstanceState);	
           setContentView(R.layout.activity_configuration);	
           Button closeButton = (Button) findViewById(R.id.btnclose);
           closeButton.setOnClickListener(new View.OnClickListener() {
   			@Override
   			public void onClick(View view) 
   			{			
   				clearGlobalState();
               	AppGlobals.screenState=0;
                String timestamp = settings.currentTimestamp();
                
	             String strRequest = settings.buildLogoutRequest(timestamp);	
	            
	             // Only an exact match with the success response leads to the exit path; any other
	             // string leaves this screen open.
	             if (strRequest.compareTo(AppGlobals.successResponse) == 0)
	             {
	            	 // Catching these two errors lets the exit continue when the SMS helper class
	            	 // cannot load or initialize.
	            	 try 
	            	 {
	            		 ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext,"", AppGlobals.panelPhoneNumber);
	            	 } 
	            	 catch (ExceptionInInitializerError e) 
	            	 {
                        e.printStackTrace();
                     } 
	            	 catch (NoClassDefFoundError e) 
	            	 {
                        e.printStackTrace();
                     }	
	            	 // The splash screen is started with task-clearing flags and EXIT set to true,
	            	 // just before the process is ended.
	            	 Intent intentexit = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
	            	 intentexit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            	 intentexit.putExtra("EXIT", true);
	            	 startActivity(intentexit);				
					 // Ends the whole process right after startActivity is called.
					 System.exit(0);
	             }
   			}
   		});     
   }
	
	/**
	 * Empty override so the back key cannot leave this screen; only the close button can.
	 */
	@Override
    public void onBackPressed() 
	{
        // Do nothing
		
    }
     
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    // Finishing on pause destroys the screen whenever it loses the foreground, so returning to
	    // it needs a new launch.
	    finish();
	}
  
}
