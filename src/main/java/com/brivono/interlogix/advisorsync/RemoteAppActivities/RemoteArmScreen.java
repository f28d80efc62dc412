/*
 * Shows the remote arming screen and runs one arm, stay or night request to the panel. Each arm
 * button either sends the request at once, when the auto keyfob flag is set, or opens the keypad
 * screen with the chosen mode. Once the panel accepts a request, an AsyncTask's timer waits for a
 * reply carrying the request's session id in AppGlobals and turns it into a status and a result
 * code. A second timer watches that status and moves to the home or protest screen. Both timers
 * tick every 300 ms, and they pass data to each other only through AppGlobals fields.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteArmScreen extends ExitMenuActivity {
    private Button armStayButton;
    private String comingFrom = "";
    private String statusText = "";
    private long remainingSeconds;
    private String displayTime;
    /**
     * Static, so one countdown is shared by every instance of this screen; onDestroy cancels it
     * and sets it to null.
     */
    public static ArmCountDownTimer armCountdownTimer;
    /**
     * Created in onCreate on the main thread, so messages sent from timer threads in handleResult
     * are handled on the UI thread.
     */
    private Handler messageHandler;
    public String statusMessage = "";
    public boolean armRequested = false;
    private PanelXmlClient xmlClient = PanelXmlClient.getInstance();
    private String sessionId = "";
    private ProgressDialog armingDialog;
    public ProgressDialog progressDialog;
    /**
     * Counts 300 ms ticks of pollTask that end without a final status; it is reset to 0 when it
     * reaches AppGlobals.maxPollAttempts.
     */
    private int pollCount = 0;
    public static TimerTask pollTask;
    private boolean armingInProgress = false;
    private Helper sessionHelper = new Helper();
    private String armSession = "";

    /**
     * Left empty so the back key does nothing; the screen is left through the close button or at
     * the end of an arm request.
     */
    @Override
    public void onBackPressed() {
    }

    // Countdown timer that updates the arming progress dialog
    public class ArmCountDownTimer extends CountDownTimer {
        private String remainingText;

        public ArmCountDownTimer(long millisInFuture, long countDownInterval) {
            // Construct a new countdown timer
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
        }

        /**
         * Stores the remaining time in AppGlobals on every tick, then picks the dialog text by
         * request kind: disarm and alarm-restore modes get fixed text, while any other mode shows
         * the remaining seconds above the arming text and marks arming as in progress.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            //Called when remaining time changes.  Custom the Arming progress dialog here.
            AppGlobals.remainingMillis = millisUntilFinished;
            // formatRemaining also overwrites the remainingSeconds field with the seconds within
            // the current minute.
            remainingText = formatRemaining(millisUntilFinished);
            if (armingDialog != null) {
                if (comingFrom.equals("DISARM") || comingFrom.equals("MIXED_DISARM")) {
                    armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
                } else if (comingFrom.equals(AppGlobals.restoreAlarmModePanic) || comingFrom.equals(AppGlobals.restoreAlarmModeMedical) || comingFrom.equals(AppGlobals.restoreAlarmModeCodeTamper) ||
                        comingFrom.equals(AppGlobals.restoreAlarmModeAuxiliary) || comingFrom.equals(AppGlobals.restoreAlarmModeTamper) || comingFrom.equals(AppGlobals.restoreAlarmModeWater) ||
                        comingFrom.equals(AppGlobals.restoreAlarmModeDuress) || comingFrom.equals(AppGlobals.restoreAlarmModeGas) || comingFrom.equals(AppGlobals.restoreAlarmModeExit) ||
                        comingFrom.equals(AppGlobals.restoreAlarmModeIntrusion) || comingFrom.equals(AppGlobals.restoreAlarmModeSupervision) || comingFrom.equals(AppGlobals.restoreAlarmModeTechnical) ||
                        comingFrom.equals(AppGlobals.restoreAlarmModeEntry) || comingFrom.equals(AppGlobals.restoreAlarmModeFire) || comingFrom.equals("PANIC_Single")) {
                    armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
                } else {
                    armingDialog.setCanceledOnTouchOutside(false);
                    armingDialog.setMessage("\t" + Html.fromHtml("<b>" + remainingText + "</b>") + "\n" + AppGlobals.appContext.getString(R.string.dialog_arming));
                    armingInProgress = true;
                }
            }
            if (remainingSeconds == 0) {
            }
        }
    }

    /**
     * Splits the milliseconds into hours, minutes and seconds but returns only the seconds. For
     * 125400 ms it gets 125 s, 2 min and 0 h, keeps 5 s, and returns "6".
     */
    public String formatRemaining(long millisUntilFinished) {
        // Output the remaining time in a friendly format
        displayTime = "";
        remainingSeconds = (millisUntilFinished / 1000);
        long totalMinutes = remainingSeconds / 60;
        long totalHours = totalMinutes / 60;
        // This keeps only the seconds within the current minute. It also writes the
        // remainingSeconds field, which onTick reads after this call.
        remainingSeconds = remainingSeconds % 60;
        totalMinutes = totalMinutes % 60;
        totalHours = totalHours % 60;
        // Adds one so the last partial second still shows as 1 rather than 0; 999 ms gives 0
        // seconds and the text "1".
        String remainingSecondsText = String.valueOf(remainingSeconds + 1);
        String remainingMinutesText = String.valueOf(totalMinutes);
        String remainingHoursText = String.valueOf(totalHours);

        if (totalMinutes < 10) {
            remainingMinutesText = "0" + totalMinutes;
        }
        if (totalHours < 10) {
            remainingHoursText = "0" + totalHours;
        }
        displayTime = remainingHoursText + " : " + remainingMinutesText + " : " + remainingSecondsText;
        // Only the seconds are shown
        displayTime = remainingSecondsText;
        return displayTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arm_screen);
        // Zero animation ids turn off the transition when this screen opens.
        overridePendingTransition(0, 0);
        RelativeLayout settingsScreen = (RelativeLayout) findViewById(R.id.settings_back);
        settingsScreen.setBackgroundResource(AppGlobals.backgroundResource);

        Bundle bdl = getIntent().getExtras();
        // Requires a ComingFrom extra; getExtras returns null when the intent has no extras, and
        // then this line throws.
        comingFrom = bdl.getString("ComingFrom");

        // Create a countdown timer object
        AppGlobals.armDurationMillis = Long.parseLong(AppGlobals.exitTime) * 1000 * 60;
        // exitTime is read as minutes, so "2" gives 2*1000*60 = 120000 ms, ticking once a second.
        armCountdownTimer = new ArmCountDownTimer(AppGlobals.armDurationMillis, 1000);

        armStayButton = (Button) findViewById(R.id.btnArmStay);
        // Stay arming is offered only when the panel reports at least one stay arm and is not type
        // 17 with subtype 0.
        if (AppGlobals.stayArmCount > 0 && !((AppGlobals.panelType == 17) && (AppGlobals.panelSubtype == 0))) {
            armStayButton.setVisibility(View.VISIBLE);
            armStayButton.setEnabled(true);
        } else {
            armStayButton.setVisibility(View.GONE);
        }

        // When the screen was opened for a stay request, the stay button stays visible but cannot
        // be pressed.
        if (comingFrom.equals(AppGlobals.armStayMode)) {
            armStayButton.setBackgroundResource(R.drawable.armstay_disabled);
            armStayButton.setClickable(false);
        }

        // Published as the current context; the poll task logs it when it leaves the screen.
        AppGlobals.currentContext = this;
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The message content is never read; a result code of -1 leaves statusText
                // unchanged.
                if (AppGlobals.armResultCode != -1) {
                    statusText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.armResultCode);
                }
            }
        };
    }

    /**
     * Sends the arm request, then starts ArmAsyncTask to wait for the reply and pollTask to act on
     * the status that reply produces.
     */
    private void startArming(String armMode) {
        // Send Arming to panel and start progress bar
        sessionId = xmlClient.currentTimestamp();
        armSession = AppGlobals.sessionToken;
        // An empty serial is filled from the device info before the request is built.
        if (AppGlobals.panelSerial.length() <= 0) {
            AppGlobals.panelSerial = AppGlobals.deviceInfo.getSerial();
        }
        DebugLog.logInfo("RemoteArmScreen", "nmp.armsession.arm:" + armSession);
        String response = xmlClient.requestArmState(armMode, sessionId, armSession, AppGlobals.panelSerial);

        // Any response other than the success code resets the session and ends the process.
        if (response.compareTo(AppGlobals.successCode) == 0) {
            final Timer timer = new Timer();
            // Must be set before the AsyncTask starts, because its check task matches the pending
            // reply against this id.
            AppGlobals.currentSessionId = sessionId;
            // Passes an empty array; pollForResult ignores its parameters.
            new ArmAsyncTask(sessionId, armMode).execute(new String[0]);
            pollTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. Status values come from
                    // ArmAsyncTask.handleResult: 1 means success, 10 means protest and 2 means any
                    // other failure. Each of these branches cancels this timer and resets the
                    // status to 0 for the next request.
                    if (AppGlobals.armStatus == 1) {
                        DebugLog.logInfo("RemoteArmScreen", " Successful" + comingFrom);
                        timer.cancel();

                        RemoteArmScreen.this.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });

                        RemoteArmScreen.this.finish();
                        DebugLog.logInfo("screen", "Globals.currentContext.toString()" + AppGlobals.currentContext.toString());
                        Intent i = new Intent(RemoteArmScreen.this, RemoteHome.class);
                        // On success, home receives the requested mode as ComingFrom; the failure
                        // branches pass the stored home origin instead.
                        i.putExtra("ComingFrom", armMode);
                        RemoteArmScreen.this.startActivity(i);
                        AppGlobals.armStatus = 0;
                    } else if (AppGlobals.armStatus == 10) {
                        AppGlobals.armStatus = 0;
                        AppGlobals.armStatus = 0;
                        timer.cancel();
                        finish();
                        Intent i = new Intent(RemoteArmScreen.this, RemoteProtest.class);
                        i.putExtra("ComingFrom", armMode);
                        // RemoteProtest receives the raw result code saved by handleResult.
                        i.putExtra("protestStatus", AppGlobals.protestCodeValue);
                        RemoteArmScreen.this.startActivity(i);
                    } else if (AppGlobals.armStatus == 2) {
                        AppGlobals.armStatus = 0;

                        timer.cancel();
                        finish();
                        DebugLog.logInfo("screen2", "Globals.currentContext.toString()" + AppGlobals.currentContext.toString());
                        Intent i = new Intent(RemoteArmScreen.this, RemoteHome.class);
                        i.putExtra("ComingFrom", AppGlobals.homeOrigin);
                        RemoteArmScreen.this.startActivity(i);
                    } else {
                        // With maxPollAttempts of 100 and a 300 ms period, the screen gives up
                        // after about 30 seconds, records result code 3 and returns home.
                        pollCount++;
                        if (pollCount == AppGlobals.maxPollAttempts) {
                            pollCount = 0;
                            timer.cancel();
                            AppGlobals.armResultCode = 3;
                            finish();
                            DebugLog.logInfo("screen3", "Globals.currentContext.toString()" + AppGlobals.currentContext.toString());
                            Intent i = new Intent(RemoteArmScreen.this, RemoteHome.class);
                            i.putExtra("ComingFrom", AppGlobals.homeOrigin);
                            RemoteArmScreen.this.startActivity(i);
                        }
                    }
                }
            };
            // First run after 300 ms, then every 300 ms until one branch cancels the timer.
            timer.scheduleAtFixedRate(pollTask, 300, 300);
        } else {
            // Clears the session held by the helper, asks the splash screen to exit with the back
            // stack cleared, then ends the process at once.
            sessionHelper.reset();
            Intent myIntent = new Intent(RemoteArmScreen.this, SplashScreen_Keyfob.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("EXIT", true);
            startActivity(myIntent);
            // Exit the application
            System.exit(0);
        }
    }

    /**
     * doInBackground only schedules pollTimer and returns null at once, so the handleResult call
     * in onPostExecute returns without doing anything. The real result is handled by the check
     * task on pollTimer's thread.
     */
    private class ArmAsyncTask extends AsyncTask {
        private String result;
        /**
         * Shadows the outer sessionId and comingFrom with the values of this request.
         */
        private String sessionId;
        private String comingFrom = "";
        Timer pollTimer = new Timer();
        int tickCount = 0;
        /**
         * Counts check ticks with no matching reply, separately from the outer pollCount.
         */
        private int pollAttempts = 0;

        public ArmAsyncTask(String i, String c) {
            sessionId = i;
            comingFrom = c;
            // Both dialogs are created on the thread that builds the task and stored in outer
            // fields, so onPause, onDestroy and finish can dismiss them.
            armingDialog = new ProgressDialog(RemoteArmScreen.this);
            progressDialog = new ProgressDialog(RemoteArmScreen.this);
        }

        public String pollForResult(String... params) {
            try {
                TimerTask checkTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A reply counts only if it is longer than two characters and contains
                        // this request's session id, so replies left from other requests are
                        // skipped.
                        if ((AppGlobals.pendingResponse.length() > 2) && (AppGlobals.pendingResponse.contains(AppGlobals.currentSessionId))) {
                            pollTimer.cancel();
                            if (armingDialog != null) {
                                if (armingDialog.isShowing()) {
                                    armingDialog.dismiss();
                                }
                            }
                            handleResult(AppGlobals.pendingResponse);
                        } else {
                            pollAttempts++;
                            // On timeout this only closes the dialog and stops polling; the outer
                            // poll task applies its own limit and leaves the screen.
                            if (pollAttempts == AppGlobals.maxPollAttempts) {
                                if (armingDialog != null) {
                                    if (armingDialog.isShowing()) {
                                        armingDialog.dismiss();
                                    }
                                }
                                pollTimer.cancel();
                            }
                        }
                    }
                };
                
                pollTimer.scheduleAtFixedRate(checkTask, 300, 300);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        public void handleResult(String results) {
            if (results != null) {
                pollTimer.cancel();
                // Decodes the reply with the stored session id and panel key. Clearing
                // pendingResponse afterwards keeps a later request from matching this reply.
                result = xmlClient.fetchArmResult(AppGlobals.pendingResponse, sessionId, AppGlobals.panelKey);
                AppGlobals.pendingResponse = "";
                try {
                    // Each status is written before the code is parsed. If Integer.parseInt throws
                    // on a non-numeric result, the catch sets code 3, but the status already set
                    // remains.
                    if (result.compareTo(AppGlobals.successResult) == 0) {
                        AppGlobals.armStatus = 1;
                        AppGlobals.armResultCode = Integer.parseInt(result);
                    } else if (result.compareTo(AppGlobals.waitingCode) == 0 || result.compareTo(AppGlobals.failCodeA) == 0 || result.compareTo(AppGlobals.failCodeB) == 0) {
                        xmlClient.parseEvents(results, sessionId, AppGlobals.panelKey);
                        AppGlobals.protestCodeValue = result;
                        AppGlobals.armStatus = 10;
                        AppGlobals.armResultCode = Integer.parseInt(result);
                    } else {
                        AppGlobals.armStatus = 2;
                        // An empty result is recorded as code 2.
                        if (result.equals("")) {
                            AppGlobals.armResultCode = 2;
                            // Makes the UI-thread handler refresh statusText from the new code.
                            messageHandler.sendEmptyMessage(0);
                        } else {
                            AppGlobals.armResultCode = Integer.parseInt(result);
                            messageHandler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppGlobals.armResultCode = 3;
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public Object doInBackground(Object... params) {
            // The cast holds because execute was given a String array, which the varargs call
            // passes through as the array itself.
            return pollForResult((String[]) params);
        }

        @Override
        public void onPostExecute(Object o) {
            handleResult((String) o);
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground. It chooses the dialog text by mode in
            // the same way as onTick, makes both dialogs non-cancellable with a spinning drawable,
            // and shows only progressDialog.
            if (comingFrom.equals("DISARM") || comingFrom.equals("MIXED_DISARM")) {
                armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
                progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
            } else if (comingFrom.equals(AppGlobals.restoreAlarmModePanic) || comingFrom.equals(AppGlobals.restoreAlarmModeAuxiliary) || comingFrom.equals(AppGlobals.restoreAlarmModeMedical) || comingFrom.equals(AppGlobals.restoreAlarmModeFire) ||
                    comingFrom.equals("PANIC_Single") || comingFrom.equals(AppGlobals.restoreAlarmModeTamper) || comingFrom.equals(AppGlobals.restoreAlarmModeCodeTamper) || comingFrom.equals(AppGlobals.restoreAlarmModeDuress) ||
                    comingFrom.equals(AppGlobals.restoreAlarmModeGas) || comingFrom.equals(AppGlobals.restoreAlarmModeEntry) || comingFrom.equals(AppGlobals.restoreAlarmModeExit) || comingFrom.equals(AppGlobals.restoreAlarmModeIntrusion) ||
                    comingFrom.equals(AppGlobals.restoreAlarmModeSupervision) || comingFrom.equals(AppGlobals.restoreAlarmModeTechnical) || comingFrom.equals(AppGlobals.restoreAlarmModeWater)) {
                armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
                progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
            } else {
                //Set the arming progress dialog here.
                armingDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
                progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
            }
            armingDialog.setIndeterminate(true);
            armingDialog.setIndeterminateDrawable(getResources().getDrawable(com.brivono.interlogix.advisorsync.R.drawable.rotate));
            armingDialog.setCancelable(false);
            armingDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(com.brivono.interlogix.advisorsync.R.drawable.rotate));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            try {
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns to the home screen without sending anything.
     */
    public void btnClose_Click(View view) {
        finish();
        // homeLayoutMode 1 selects RemoteHome and any other value selects RemoteHomeMixed; both
        // are opened with the stored home origin.
        if (AppGlobals.homeLayoutMode == 1) {
            Intent i = new Intent(this, RemoteHome.class);
            i.putExtra("ComingFrom", AppGlobals.homeOrigin);
            startActivity(i);
        } else {
            Intent i = new Intent(this, RemoteHomeMixed.class);
            i.putExtra("ComingFrom", AppGlobals.homeOrigin);
            startActivity(i);
        }
    }

    public void btnArmStay_Click(View v) {
        //Send arm stay
        DebugLog.logInfo("Keyfobhome", "Globals.autoKeyfob" + AppGlobals.autoKeyfob);
        // Like the away and night buttons, this sends its mode at once when autoKeyfob is set, and
        // otherwise opens the keypad screen with that mode as ComingFrom.
        if (AppGlobals.autoKeyfob == true) {
            startArming(AppGlobals.armStayMode);
        } else {
            Intent i = new Intent(this, SecurityKeypad_RemoteApp.class);
            i.putExtra("ComingFrom", AppGlobals.armStayMode);
            startActivity(i);
        }
    }

    public void btnArmAway_Click(View v) {
        //Send arm away
        if (AppGlobals.autoKeyfob == true) {
            startArming(AppGlobals.armAwayMode);
        } else {
            Intent i = new Intent(this, SecurityKeypad_RemoteApp.class);
            i.putExtra("ComingFrom", AppGlobals.armAwayMode);
            startActivity(i);
        }
    }

    public void btnArmNight_Click(View v) {
        //send Arm Night
        if (AppGlobals.autoKeyfob == true) {
            startArming(AppGlobals.armNightMode);
        } else {
            Intent i = new Intent(this, SecurityKeypad_RemoteApp.class);
            i.putExtra("ComingFrom", AppGlobals.armNightMode);
            startActivity(i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (armingDialog != null) {
            if (armingDialog.isShowing()) {
                armingDialog.dismiss();
            }
        }
        // Cancels the static countdown and records in AppGlobals that no arm timer is running.
        if (armCountdownTimer != null) {
            //Cancel the timer
            armCountdownTimer.cancel();
            armCountdownTimer = null;
            AppGlobals.armTimerRunning = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both dialogs are dismissed each time the activity is paused, so neither stays on screen
        // over another activity.
        if (armingDialog != null) {
            if (armingDialog.isShowing()) {
                armingDialog.dismiss();
            }
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void finish() {
        // Every exit route in this class calls finish, so the progress dialog is closed whenever
        // the screen ends this way.
        super.finish();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
