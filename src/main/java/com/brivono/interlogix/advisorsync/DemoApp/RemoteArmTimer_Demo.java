/*
 * Arming countdown screen for the remote demo. The UI thread and the countdown thread share
 * finishOnTimeout: onDestroy and the Cancel handler clear it before interrupting the thread, so
 * the thread's finally block skips opening the armed home. The status line is picked from the
 * exact ComingFrom value, and the same value is forwarded to whichever home screen opens next. A
 * Handler is prepared to toast the message for AppGlobals.errorCode whenever that code is not -1.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

/**
 * Shows an arming-in-progress message. After waitMillis (5000 ms) a background thread closes it
 * and opens Remote_Home_Armed_Demo; Cancel arming returns to Remote_Home_Disarmed_Demo instead.
 */
public class RemoteArmTimer_Demo extends ExitMenuActivity {

    TextView statusText;

    private int timerStateCode = 0;

    private Button cancelButton;
    /**
     * Read by the countdown thread after its wait and written from the UI thread.
     */
    protected boolean finishOnTimeout = true;
    protected int defaultTimeoutMillis = 5000;
    /**
     * Countdown length passed to wait.
     */
    protected int waitMillis = 5000;
    public String comingFrom = "";
    String pendingText = "";
    int unusedCounter = 0;
    private String armTimerTitle = "Keyfob ARM TIMER";
    private Thread countdownThread;

    public int unusedFlags = 0;

    public String exitDelayText = "";
    public String bypassDelayText = "";
    private Handler uiHandler;
    private Helper helper = new Helper();
    private PanelXmlClient session = PanelXmlClient.getInstance();

    @Override
    public void onBackPressed() {
        // can't use back button
    }

    @Override
    protected void onDestroy() {
        // Cleared before the interrupt, so the woken thread sees false and does not start the
        // armed screen after this activity is gone.
        finishOnTimeout = false;
        countdownThread.interrupt();
        super.onDestroy();
    }

    public void btnCancelArm_Click(View v) {

        // The arming is cancelled: the countdown's wait ends without opening the armed home.
        finishOnTimeout = false;
        countdownThread.interrupt();
        // finish comes before startActivity here, in the same order the countdown thread uses.
        Intent i = new Intent(this, Remote_Home_Disarmed_Demo.class);
        i.putExtra("ComingFrom", comingFrom);
        finish();
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_timer);

        // Resets the shared interaction counter each time this screen opens.
        AppGlobals.interactionCount = 0;
        RelativeLayout settingBack = (RelativeLayout) this
                .findViewById(R.id.settings_back);
        settingBack
                .setBackgroundResource(AppGlobals.themeResId);

        Bundle extras = getIntent().getExtras();
        // ComingFrom is required, because the comparisons below call equals on it.
        comingFrom = extras.getString("ComingFrom");

        statusText = (TextView) this.findViewById(R.id.textStatusone);
        cancelButton = (Button) this.findViewById(R.id.btnClose);

        // Exact matches only; any other tag, including keyfob ones, shows the generic arming
        // message.
        if (comingFrom.equals("Remote_ArmScreen.class_STAY")) { // if home
            statusText.setText(AppGlobals.appContext.getString(
                    R.string.arm_stay_in_progress));
        } else if (comingFrom.equals("Remote_ArmScreen.class_NIGHT")) {// if
            // night
            statusText.setText(AppGlobals.appContext.getString(
                    R.string.arm_night_in_progress));
        } else if (comingFrom.equals("Remote_ArmScreen.class_AWAY")) {// if away
            statusText.setText(AppGlobals.appContext.getString(
                    R.string.arm_away_in_progress));
        } else {
            statusText.setText(AppGlobals.appContext.getString(
                    R.string.arming_in_progress));
        }
        // setup timer
        this.countdownThread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait needs the monitor of the object it is called on, here the thread
                    // itself. The timed wait ends after waitMillis, or early on an interrupt.
                    synchronized (this) {
                        wait(waitMillis);
                    }
                } catch (InterruptedException ex) {

                } finally {
                    // Runs in finally, so navigation still happens after an interrupt, unless the
                    // arming was cancelled. It is called from the background thread, not the UI
                    // thread.
                    if (finishOnTimeout) {
                        RemoteArmTimer_Demo.this.finish();

                        Intent intent = new Intent(RemoteArmTimer_Demo.this,
                                Remote_Home_Armed_Demo.class);
                        intent.putExtra("ComingFrom", comingFrom);
                        startActivity(intent);
                    }
                }
            }
        };

        this.countdownThread.start();

        // prepare to update the UI
        this.uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Shows a toast only when a global error code is set; -1 means none.
                if (AppGlobals.errorCode != -1) {
                    String error = ErrorMessages.getInstance()
                            .getErrorMessage(AppGlobals.errorCode);
                    Toast.makeText(RemoteArmTimer_Demo.this, error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

    }
}
