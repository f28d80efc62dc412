/*
 * A base screen that tracks how many app screens are started and tears the session down when the
 * app leaves the foreground or comes back after the lock screen or a background stop. Each
 * subclass screen passes through onStart and onStop here, which raise and lower
 * AppGlobals.startedActivityCount. The teardown paths share the same steps: clear the cached panel
 * state in AppGlobals, send a logout request in connection mode 1, delete the panel's SMS,
 * relaunch the splash screen with EXIT=true and end the process. All coordination goes through
 * static fields in AppGlobals and in this class, so every subclass instance sees the same flags,
 * counter and paused-screen list. The options menu adds a Settings entry and an explicit Exit that
 * runs the same kind of teardown.
 */
package com.brivono.interlogix.advisorsync.Menu;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;

public class ExitMenuActivity extends Activity 
{

	/**
	 * Static, so one flag is shared by every screen extending this class. clearExitFlag turns a
	 * true value into a cancelled exit in AppGlobals on each start.
	 */
	public static boolean exitRequested = false; 
	public static boolean menuVisible = false;
	public static boolean menuFlag = false;
	public static boolean dialogShown = false;
	/**
	 * Its reset() is called just before the splash screen is relaunched on each teardown path that
	 * relaunches it.
	 */
	Helper sessionCleaner = new Helper();
	/**
	 * Used only in connection mode 1 to build the logout request, whose returned status string
	 * decides whether teardown continues to the relaunch.
	 */
	private PanelXmlClient mStatusClient = PanelXmlClient.getInstance();
	private String cTag = "MenuExit"; 
	private ArrayList<BluetoothDevice> mBtDevices = new ArrayList<BluetoothDevice>();
	private boolean bInitExit = false;
	
	
	/**
	 * Called from onStart, so returning to any screen cancels an exit that was requested but not
	 * yet carried out. When exitRequested is already false, nothing changes.
	 */
	private void clearExitFlag() {
		 // cancel a pending exit
        if (exitRequested) { 
            exitRequested = false;
            AppGlobals.exitCancelled = true; 
            AppGlobals.exitPending = false;
        }
    }
 
    /**
     * The counter is raised in onAppForeground and lowered in onAppBackground. Android starts the
     * next screen before it stops the previous one, so the count reaches zero only when the last
     * visible screen stops. For example, A starts (1), B starts (2), A stops (1), then Home is
     * pressed and B stops (0).
     */
    private static boolean noActiveActivities() {
        return AppGlobals.startedActivityCount == 0;
    }
    
    
    
    /**
     * Resets cached panel data, request flags and message queues so that a later session starts
     * empty. firstRequest goes back to true, and the stored last command is cleared in prefs as
     * well as in memory. The lists are cleared only when they are not null, and selectedIndex is
     * reset to -1.
     */
    public void  clearGlobalState()
	  {
		  
		  AppGlobals.panelName = "";
		  AppGlobals.panelStatus = ""; 
		  AppGlobals.lastCommand = "";
		  AppGlobals.prefs.setLastCommand("");
		  AppGlobals.zoneStatus = "";
		  AppGlobals.partitionStatus = null;
		  AppGlobals.armState = 0;
		  AppGlobals.troubleStatus = "";
		  AppGlobals.eventLog = "";
		  AppGlobals.alarmStatus = "";
		  AppGlobals.bypassStatus = "";
		  AppGlobals.userCode = "";
		  AppGlobals.timerRunning = false; 
		  AppGlobals.deviceName  = "";
		  
		  AppGlobals.statusRequested = false;
		  AppGlobals.zonesRequested = false;
		  AppGlobals.firstRequest = true;
		  AppGlobals.troublesRequested = false;
		  AppGlobals.historyRequested  = false;
		  AppGlobals.refreshRequested = false;
		  
		  AppGlobals.systemStatus  = "";
		  AppGlobals.refreshRequested = false;
		  AppGlobals.sensorStatus  = "";
		  AppGlobals.messagePending = false;
		  AppGlobals.lastMessage = ""; 
		 
		  if(AppGlobals.pendingCommands!= null){AppGlobals.pendingCommands.clear();}
		  if( AppGlobals.receivedMessages!= null){ AppGlobals.receivedMessages.clear();}
		  AppGlobals.selectedIndex = -1;
		  
		  
	  }

	
    /**
     * Returns true when it takes the teardown path, which happens when the device is on the lock
     * screen or onAppBackground set wentToBackground earlier. In mode 1, if the logout status is
     * not WRITE_SUCCESS, the state is still cleared and the method still returns true, but the
     * process keeps running.
     */
    public boolean onAppForeground() { //when app comes to fore ground
    	AppGlobals.startedActivityCount++;
   
    	DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back fore ground"));
        DebugLog.logInfo("Menuexit","OnStart method  ActivityStart"+AppGlobals.wentToBackground);
        // Reads the keyguard through AppGlobals.currentActivity, not this, so that field must be
        // set before any screen starts. Otherwise the exception is caught and printed in onStart.
        KeyguardManager km = (KeyguardManager) AppGlobals.currentActivity.getSystemService( Context.KEYGUARD_SERVICE );
        if ( km != null ) 
        { 
           if ( km.inKeyguardRestrictedInputMode() || AppGlobals.wentToBackground )
           { 
        	   DebugLog.logInfo("Menuexit","OnStart method  ActivityStart"+AppGlobals.wentToBackground);
        	   DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app ")); 
        	   DebugLog.logInfo("exit","exit" + AppGlobals.connectionMode);
        	   
					// Wrapped so that a failure while clearing does not stop the logout and
					// relaunch steps that follow.
					try
					{
				  
				  clearGlobalState();
				 
					}
					catch(Exception e){} 
				  AppGlobals.retryCount = 0;
      		  
      		  if(AppGlobals.connectionMode == 1)
			  { 
				  
				  // The timestamp is fed into buildLogoutRequest, whose return value is a status
				  // string rather than the request. Only an exact match with WRITE_SUCCESS
				  // continues the teardown.
				  String reqStatus = mStatusClient.currentTimestamp();
	    		  reqStatus = mStatusClient.buildLogoutRequest(reqStatus);
	    		  DebugLog.logInfo(cTag, "on minimize reqStatus "+reqStatus);
	    		  
	    		  if(reqStatus.compareTo(AppGlobals.WRITE_SUCCESS) == 0)
	    		  {
	    			  DebugLog.logInfo(cTag, "on minimize reqStatus " + reqStatus + "Globals.WRITE_SUCCESS"+ AppGlobals.WRITE_SUCCESS);
	  				try 
	  				{   	
	  				// Only class-loading errors are caught here. Any other exception from the SMS
	  				// deletion propagates up to the catch in onStart.
	  				ReceiveSms.deleteInboxSmsFrom( AppGlobals.appContext, "", AppGlobals.panelNumber );
	  				} catch (ExceptionInInitializerError e) {
	  					e.printStackTrace();
	  				} catch (NoClassDefFoundError e) {
	  					e.printStackTrace();
	  				}
					
					sessionCleaner.reset(); 
					Intent i = new Intent( getApplicationContext(), SplashScreen_Keyfob.class );
				 	i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				 	i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
					i.putExtra( "EXIT", true );
				 	startActivity( i );
					this.finish();
					 android.os.Process.killProcess(android.os.Process.myPid());
		         	 System.exit(0); 
		     		 getParent().finish(); 
	    		  }
			  }
        	   else
        	   {
        		   
        			  try
        			  {
        				  ReceiveSms.deleteInboxSmsFrom( AppGlobals.appContext, "", AppGlobals.panelNumber );
        			  } catch (ExceptionInInitializerError e) {
        				  e.printStackTrace();
        			  } catch (NoClassDefFoundError e) {
        				  e.printStackTrace();
        			  }
        			  sessionCleaner.reset();
    		          Intent i = new Intent( getApplicationContext(), SplashScreen_Keyfob.class );
        		 	  i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        		 	  i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
        		 	  i.putExtra( "EXIT", true );
        		 	  startActivity(i);
    		    	  this.finish();
    		  		  android.os.Process.killProcess(android.os.Process.myPid());
     		         System.exit(0);
    		         getParent().finish(); 
        	   }
     		         return true;
           }
        } 
    	
        return false;
    }

    /**
     * Returns true only when the teardown block runs.
     */
    public boolean onAppBackground() { // when app goes to back ground
        // Runs after super.onStop. Teardown starts only when the last started screen stops, not
        // for a rotation, and the user has not chosen to stay connected.
        AppGlobals.startedActivityCount--;
       DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back  ground"));
        
       if ( noActiveActivities()  && !isChangingConfigurations() && !AppGlobals.prefs.isStayConnected() ) 
       {
            if(AppGlobals.finishOnBackground)
            {
            	DebugLog.logInfo(" in menu",""+AppGlobals.finishOnBackground);
          	  // Finishes every screen that onPause recorded, so no paused screen stays behind the
          	  // relaunched splash.
          	  for(Activity activity: AppGlobals.pausedActivities)  
          	  	{  
          		  activity.finish();
          	    }  
            }
            
            
        	
        	DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back   ground"));
       
            DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app "));
            DebugLog.logInfo("exit","exit" + AppGlobals.connectionMode);
            
            // Each Bluetooth call has its own try, so a failure in stop() still lets the
            // disconnect and clearGlobalState run.
            try
    	    {
        	
        	if(AppGlobals.bluetoothConnector != null)
				try
				{
			      AppGlobals.bluetoothConnector.stop();
				  
				}catch(Exception e){}
        	// Set to -1 whether or not a connector existed.
        	AppGlobals.bluetoothState = -1;
		
			if(AppGlobals.bluetoothConnection != null){

				try{ 
	    		       AppGlobals.bluetoothConnection.disconnect();
	    		}catch(Exception e){}
	    		}
		 
    	     clearGlobalState();
    	     
    	    }
            catch(Exception e){} 
           

		  AppGlobals.retryCount = 0;
        
		  // In mode 1 the relaunch and process kill happen only when the logout status equals
		  // WRITE_SUCCESS. Otherwise control falls through to set wentToBackground.
		  if(AppGlobals.connectionMode == 1  ) 
			  { 
				  
    		  String reqStatus = mStatusClient.currentTimestamp();
    		  reqStatus = mStatusClient.buildLogoutRequest(reqStatus); 
    		  
    			
       		  
    		  DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app "));
    		  if(reqStatus.compareTo(AppGlobals.WRITE_SUCCESS) == 0)
    		  {
    			  DebugLog.logInfo(cTag, "on minimize reqStatus " + reqStatus + "Globals.WRITE_SUCCESS"+ AppGlobals.WRITE_SUCCESS);
    			  
    			  try 
    			  {   	
    			  ReceiveSms.deleteInboxSmsFrom( AppGlobals.appContext, "", AppGlobals.panelNumber );
    			  } catch (ExceptionInInitializerError e) {
    				  e.printStackTrace();
    			  } catch (NoClassDefFoundError e) {
    				  e.printStackTrace();
    			  }
       		  
       		DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app "));
       		  DebugLog.logInfo(cTag, "on minimize reqStatus " + reqStatus + "Globals.WRITE_SUCCESS"+ AppGlobals.WRITE_SUCCESS);
       		  
       		  try
       		  {
       			  Intent i = new Intent( getApplicationContext(), SplashScreen_Keyfob.class );
           		 	
       			  	i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK ); 
           		 	i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
           		 	i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
    				
       			  i.putExtra( "EXIT", true );
       			  startActivity( i );
       			  DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app "));
           		  DebugLog.logInfo(cTag, "on minimize reqStatus " + reqStatus + "Globals.WRITE_SUCCESS"+ AppGlobals.WRITE_SUCCESS);
       		  }
       			  catch(Exception e){} 
              super.finish();
              
       		  this.finish();
       		  android.os.Process.killProcess(android.os.Process.myPid());
    		  System.exit(0);
		      getParent().finish();
		      DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app "));
		      DebugLog.logInfo(cTag, "on minimize reqStatus " + reqStatus + "Globals.WRITE_SUCCESS"+ AppGlobals.WRITE_SUCCESS);
    		  }
      } 
      else 
      {
				  try
				  {   	
				  ReceiveSms.deleteInboxSmsFrom( AppGlobals.appContext, "", AppGlobals.panelNumber );
				  } catch (ExceptionInInitializerError e) {
					  e.printStackTrace();
				  } catch (NoClassDefFoundError e) {
					  e.printStackTrace();
				  }
				   	DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app "));
				   	
				  try
	       		  {
					  Intent i = new Intent( getApplicationContext(), SplashScreen_Keyfob.class );
		       		 	
					  	i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK ); 
		       		 	i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		       		 	i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
		  			
					  i.putExtra( "EXIT", true );
					  startActivity( i );
				  }
					  catch(Exception e){} 
				  
				  super.finish();
				  	    		  
	    		  this.finish();
				  DebugLog.logInfo("" + AppGlobals.startedActivityCount,("App running in back u can kill the app "));
	       		  android.os.Process.killProcess(android.os.Process.myPid());
				  System.exit(0);
	   		      getParent().finish();

		  }
          // Reached only when the process was not killed above, for example in mode 1 with a
          // failed logout. The next onStart then sees the flag in onAppForeground and runs the
          // teardown there.
          AppGlobals.wentToBackground = true ;
          return true;
    	}
        return false;
    	
    }
    


	/**
	 * Every subclass screen gets the same option_menu, which holds the Settings and Exit items
	 * handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(com.brivono.interlogix.advisorsync.R.menu.option_menu, menu);
	    return true;
	}


	
	
	/**
	 * Removes this screen from the paused list so that onAppBackground never calls finish on a
	 * destroyed screen.
	 */
	@Override
	protected void  onDestroy()
	{
		DebugLog.logInfo("Menuexit","Ondestory method");
		super.onDestroy();
		AppGlobals.pausedActivities.remove(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Settings is refused when the current screen's toString contains either keypad class
		// name, and a toast is shown instead.
		case com.brivono.interlogix.advisorsync.R.id.settings:
			//starting Settings screen
			if(	!(AppGlobals.currentActivity.toString().contains("SecurityKeypad_Keyfob")
					|| AppGlobals.currentActivity.toString().contains("SecurityKeypad_Remote")))
				startActivity(new Intent(this, SettingsActivity.class));
			else
				Toast.makeText(AppGlobals.appContext, "Not allowed to set the configuration of application in AccessCode screen.", Toast.LENGTH_LONG).show();
			result = true;
			break;
		case com.brivono.interlogix.advisorsync.R.id.exit:
			
			DebugLog.logInfo("exit","exit" + AppGlobals.connectionMode);
			// State is cleared before the logout decision, so it is gone even if the mode 1 logout
			// fails and the app stays open.
			clearGlobalState();
			
			 // With stay-connected on, the exit is recorded in prefs and in exitFromMenu. These
			 // are the only two places on this path that mark the exit.
			 if(AppGlobals.prefs.isStayConnected())
				  {
				  AppGlobals.prefs.setUserExited( true );
				  AppGlobals.exitFromMenu = true; 
				  }
			 
			 AppGlobals.retryCount = 0;
			 
			  if(AppGlobals.connectionMode == 1)
			  {
				  String reqStatus = mStatusClient.currentTimestamp();
				  reqStatus = mStatusClient.buildLogoutRequest(reqStatus);
				  DebugLog.logInfo(cTag, "on minimize reqStatus "+reqStatus);
				  
				  // If the status is not WRITE_SUCCESS, Exit only clears state and resets the
				  // retry count, yet the item is still reported as handled.
				  if(reqStatus.compareTo(AppGlobals.WRITE_SUCCESS) == 0)
				  {
					  DebugLog.logInfo(cTag, "on minimize reqStatus " + reqStatus + "Globals.WRITE_SUCCESS"+ AppGlobals.WRITE_SUCCESS);
					try 
					{   	
					ReceiveSms.deleteInboxSmsFrom( AppGlobals.appContext, "", AppGlobals.panelNumber );
					} catch (ExceptionInInitializerError e) {
						e.printStackTrace();
					} catch (NoClassDefFoundError e) {
						e.printStackTrace();
					}
					 
					sessionCleaner.reset();
					Intent i = new Intent( getApplicationContext(), SplashScreen_Keyfob.class );
					i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					i.putExtra( "EXIT", true );
					startActivity( i );
					// This path ends with System.exit alone, unlike the background paths, which
					// also call killProcess.
					System.exit(0);
				  }
			  }
			  else
			  {
				  try
				  {
						ReceiveSms.deleteInboxSmsFrom( AppGlobals.appContext, "", AppGlobals.panelNumber );
				  } catch (ExceptionInInitializerError e) {
					  e.printStackTrace();
				  } catch (NoClassDefFoundError e) {
					  e.printStackTrace();
				  }
				 
				 
				  sessionCleaner.reset();
				  Intent i = new Intent( getApplicationContext(), SplashScreen_Keyfob.class );
				  i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				  i.putExtra( "EXIT", true );
				  startActivity( i );
				  
				  System.exit(0);
				
			  }
			
			
			
			result = true;
			break;

		default:
			result = false;
			break;
		}
		
	
		
		return result; 
	}
	/**
	 * The contains check keeps the list free of duplicates when the same screen pauses more than
	 * once.
	 */
	@Override
	protected void onPause() {
		DebugLog.logInfo("Menuexit","Onpause method");
		super.onPause();
		if (!AppGlobals.pausedActivities.contains(this))
			AppGlobals.pausedActivities.add(this);
        
	}
	
	@Override
	public void onRestart() {
		DebugLog.logInfo("Menuexit","Onrestart method");
		super.onRestart();
		// The background is reapplied after a restart so a changed backgroundResource takes effect.
		// Layouts without settings_back skip it.
		RelativeLayout ccc = (RelativeLayout) findViewById(com.brivono.interlogix.advisorsync.R.id.settings_back);
	    if(ccc != null)
	    	ccc.setBackgroundResource(AppGlobals.backgroundResource);

	}

	@Override
	protected void onResume() {
		DebugLog.logInfo("Menuexit","Onresume method");
		super.onResume();
		
	}

	/**
	 * onAppForeground runs before super.onStart, and its exceptions are only printed, so the
	 * screen still starts. clearExitFlag runs afterwards, once the counter has been raised.
	 */
	@Override
	protected void onStart() {
       DebugLog.logInfo("Menuexit","OnStart method");
	    try
	    {	
	    	onAppForeground();
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		clearExitFlag();
		super.onStart();
		
		
	}

	/**
	 * super.onStop runs first, as onAppBackground expects. Exceptions from the teardown are
	 * printed so they do not escape the lifecycle call.
	 */
	@Override
	protected void onStop() {  
		super.onStop();
		DebugLog.logInfo("Menuexit","OnStop method");

			try
			{	 	
				onAppBackground();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
			}
		
	
	}
	
}
