/*
 * Shows an arming-in-progress message chosen from the caller's ComingFrom tag, then waits about
 * two seconds on a background thread. After the wait it finishes and opens Remote_Home_Armed_Demo
 * with the same tag. The Close button sets closedByUser, which suppresses that follow-up screen
 * for every tag except the Remote_Home_Disarmed single tag. The back key is swallowed, so Close is
 * the only manual exit.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Remote_Armtimer_Demo extends DemoMenuActivity {
    public String comingFrom = "";
    TextView  statusText;

    protected boolean running = true;
    protected int timeoutMillis = 2000;
    int closedByUser=0;

    /**
     * Sets the flag before finishing so that the timer thread's finally block can tell the user
     * left; the thread keeps sleeping until its count completes and then calls finish itself.
     */
    public void btnClose_Click(View v) {
        closedByUser = 1;
        finish();
    }

    // Trap the back key events. It should not allow the user to leave this
    // screen.
    @Override
    public void onBackPressed() {
    }

    Thread timerThread;

    // This activity implements the context sensitive UI. It comes to know where
    // from it started. It will adjust its user interface and behaviors
    // according.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_timer);

        // getExtras returns null if the starting intent has no extras, so callers must always
        // supply ComingFrom.
        Bundle extraBundle = getIntent().getExtras();
        comingFrom = extraBundle.getString("ComingFrom");

        statusText = (TextView) findViewById(R.id.textStatusone);


        // depending upon the situation Set status text to the matching arming message
        if (comingFrom.equals("Remote_ArmScreen.class" + "_STAY")) {
            statusText.setText(AppGlobals.appContext.getString(R.string.dialog_arming));
        } else if (comingFrom.equals("Remote_ArmScreen.class" + "_NIGHT")) {
            statusText.setText(AppGlobals.appContext.getString(R.string.arm_night_in_progress));
        } else if (comingFrom.equals("Remote_ArmScreen.class" + "_AWAY")) {
            statusText.setText(AppGlobals.appContext.getString(R.string.arm_away_in_progress));
        } else if (comingFrom.equals("Remote_Home_Disarmed.class" + "_SINGLE")) {
            statusText.setText(AppGlobals.appContext.getString(R.string.arm_away_in_progress));
        } else if (comingFrom.equals("Sms_Home_Disarmed.class" + "_SINGLE")) {
            statusText.setText(AppGlobals.appContext.getString(R.string.arm_away_in_progress));
        } else {
            System.out.println("setting textstatus in Arm timer screen failedddddddddd");
        }


        // The loop sleeps in 100 ms steps and counts a step only while running is true; with
        // timeoutMillis at 2000 it exits after 20 steps, roughly two seconds.
        timerThread = new Thread() {
            public void run() {
                try {
                    int elapsedMillis = 0;

                    // Wait until the specified duration elapsed
                    while (running && (elapsedMillis < timeoutMillis)) {
                        sleep(100);
                        // Count another 100 ms only if we are still running
                        if (running)
                            elapsedMillis = elapsedMillis + 100;
                    }
                } catch (InterruptedException e) {
                    Toast.makeText(getApplicationContext()," Exception occureddddd%%%%%%%%% ",Toast.LENGTH_SHORT);

                } finally {
                    // Sits in finally, so the screen closes and the next screen may open even when
                    // sleep is interrupted.
                    finish();
                    // The Remote_Home_Disarmed single tag opens the armed home screen even after
                    // Close was pressed; every other tag opens it only while closedByUser is still
                    // 0.
                    if (comingFrom.equals("Remote_Home_Disarmed.class" + "_SINGLE")) {
                        Intent keyScreen = new Intent(getApplicationContext(),
                                Remote_Home_Armed_Demo.class);
                        keyScreen.putExtra("ComingFrom", comingFrom);
                        startActivityForResult(keyScreen, 111);
                    } else {
                        if (closedByUser == 0) {
                            Intent keyScreen = new Intent(getApplicationContext(),
                                    Remote_Home_Armed_Demo.class);
                            keyScreen.putExtra("ComingFrom", comingFrom);
                            startActivityForResult(keyScreen, 111);
                        }
                    }
                }
            }
        };
        timerThread.start();
    }


}
