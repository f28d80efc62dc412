/*
 * Supplies the options menu for demo-mode activities: it inflates the demo menu and, when an item
 * is picked, either reopens the demo splash screen for mode choice or ends the session. The exit
 * item deletes the panel's SMS from the inbox, resets the Helper session, starts the keyfob splash
 * screen with an EXIT extra, and then ends the process.
 */
package com.brivono.interlogix.advisorsync.Menu;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.DemoApp.SplashScreen_Demo;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;

public class DemoMenuActivity extends Activity {

    /**
     * Used only by the exit item, to reset session state before the restart.
     */
    Helper sessionController = new Helper();


    @Override

    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.demo_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch(item.getItemId()){

            case R.id.mode_selection:

            {
                Intent intent = new Intent(getApplicationContext(), SplashScreen_Demo.class);
                intent.putExtra("ComingFrom", "Lights.class_MENU_MODES");
                startActivityForResult(intent, 111);
                return true;

            }

            case R.id.exit:

            {
                try{
                    // The two catches cover class loading or static initialisation failures of
                    // ReceiveSms, so exit still goes ahead when that class cannot load.
                    ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
                }catch(NoClassDefFoundError ndcdfe){
                    ndcdfe.printStackTrace();
                }catch(ExceptionInInitializerError eii){
                    eii.printStackTrace();
                }

                sessionController.reset();
                Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                // System.exit ends the process straight after the splash start is queued, so the
                // keyfob splash runs in a fresh process.
                System.exit(0);
                return false;

            }

            default:

                return false;

        }

    }
}
