/*
 * Shows one alarm from a shared alarm list as a full-screen page, with its type label, logo,
 * partitions, an abort prompt and arrows to step to the neighbouring alarms. The alarm button
 * either opens the keypad activity or, when auto keyfob is on, sends an arm-state request for the
 * partitions straight away through dispatchAlarm. After a successful send, AlarmCommandTask polls
 * the shared reply field, parses it and writes an outcome code into Globals.isArmed. A second
 * timer in dispatchAlarm reads that code, sends alarm or fault confirmations and moves on to the
 * acknowledgement screen, or gives up after its own poll limit. Almost all state passes through
 * static Globals fields, so both timers depend on each other only through those values.
 */
package com.brivono.interlogix.advisorsync.EmergencyAlarm;

import static com.brivono.interlogix.advisorsync.logging.DebugLog.logInfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteAlarm;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteAlrmAcknowledged;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteArmTimer;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.model.SensorInfo;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses the "ComingFrom" intent extra as the alarm type. That value picks the label, logo and
 * back-key behaviour and is passed on to every activity started from here.
 */
public class EmergencyAlarmScreen extends ExitMenuActivity {

    private Button alarmLogoButton;
    private TextView emergencyTypeText;
    String tag = EmergencyAlarmScreen.class.getSimpleName();

    private Button emergencyButton;
    private Button logoButton;
    private Handler handler;
    public ProgressDialog progressDialog;
    /**
     * Holds the alarm type string read in onResume. Each equals call on it depends on onResume
     * having run first.
     */
    private String comingFrom = "";
    private TableRow alarmRow;
    private TextView partitionText;
    private TextView countText;
    private Button rightButton;
    private Button leftButton;
    private TextView pressText;
    private TextView partitionMpText;
    /**
     * Counts the 300 ms ticks of the outcome watcher in dispatchAlarm. It is reset only when it
     * reaches Globals.maxPollCount.
     */
    private int counter = 0;
    /**
     * Holds the timestamp used as the request key for the current arm-state request. It is
     * replaced on every dispatchAlarm call.
     */
    private String sessionKey = "";
    private PanelXmlClient alarmManager = PanelXmlClient.getInstance();
    /**
     * Holds the comma separated partition ids sent with the request. dispatchAlarm rebuilds it on
     * each call.
     */
    private String partitionList = "";
    /**
     * The task and timer that redraw the abort prompt. They are created only for non-fire alarms,
     * so both may stay null.
     */
    private TimerTask refreshTask;
    private Timer refreshTimer;
    private ViewFlipper flipper;

    // Returns the comma separated partition numbers in ascending order, "1" when none are given
    private String formatPartitions(String partition) {
        String formattedList = "";
        String[] partitions;
        ArrayList<Integer> intList = new ArrayList<>();
        // An empty input returns "1" early. Otherwise each piece must be a plain integer, because
        // Integer.parseInt throws NumberFormatException on text such as " 2" or "a".
        if (!partition.equals("")) {
            partitions = partition.split(",");
            for (int i = 0; i < partitions.length; i++) {
                intList.add(Integer.parseInt(partitions[i]));
            }
        } else {
            formattedList = "1";
            return formattedList;
        }
        // Sorts numerically, not as text. For example "10,2,1" becomes [1, 2, 10] and then
        // "1,2,10".
        Collections.sort(intList);
        for (int i = 0; i < intList.size(); i++) {
            // The first value is appended without a comma, and each later value gets a leading
            // comma.
            if (!formattedList.equalsIgnoreCase("")) {
                formattedList = formattedList + "," + intList.get(i);
            } else {
                formattedList = formattedList + intList.get(i);
            }
        }
        return formattedList;
    }

    public void dispatchAlarm() {
        // The timestamp doubles as the session key. AlarmCommandTask receives it as requestKey
        // and passes it to parseResponseStatus and parseEvents with the panel's reply.
        sessionKey = alarmManager.currentTimestamp();
        // Pending partitions are used once and then cleared, so the next dispatch falls back to
        // every panel partition.
        if (Globals.hasPendingPartitions) {
            partitionList = Globals.pendingPartitions;
            Globals.pendingPartitions = "";
            Globals.hasPendingPartitions = false;
        } else {
            partitionList = "";
            // Joins the ids of the first partitionCount partitions, each followed by a comma. For
            // example, ids 1 and 2 give "1,2,".
            for (int i = 0; i < Globals.partitionCount; i++) {
                partitionList = partitionList + Globals.partitions[i].id + ",";
            }

            // Drops the trailing comma, so "1,2," becomes "1,2". With a partitionCount of 0,
            // substring(0, -1) throws StringIndexOutOfBoundsException, so at least one partition
            // is required.
            partitionList = partitionList.substring(0,
                    partitionList.length() - 1);
            Globals.pendingPartitions = "";
            Globals.hasPendingPartitions = false;
        }
        // compareTo returning 0 means the returned status string equals requestSuccess. Only then
        // are the command task and the outcome watcher started.
        if (alarmManager.requestArmState(Globals.alarmRequestCommand, sessionKey,
                partitionList, Globals.alarmRequestOptions).compareTo(Globals.requestSuccess) == 0) {
            new AlarmCommandTask(sessionKey, comingFrom).execute();
            final Timer timer = new Timer();
            // Waits for the command task to report the outcome, or gives up after the poll limit
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // Code 1 is what handleResponse writes when the parsed status equals
                    // responseSuccess.
                    if (Globals.isArmed == 1) {
                        timer.cancel();
                        finish();
                        if (Globals.partitionCount == 1) {}
                        Intent intent = new Intent(
                                EmergencyAlarmScreen.this,
                                RemoteAlrmAcknowledged.class);
                        intent.putExtra("ComingFrom", comingFrom);
                        startActivity(intent);
                        // Resets the code to 0 so the next request's watcher does not see this
                        // outcome.
                        Globals.isArmed = 0;
                    } else if (Globals.isArmed == 10) {
                        alarmManager.confirmAlarms(alarmManager
                                .currentTimestamp());
                        timer.cancel();
                        finish();
                        if (Globals.partitionCount == 1) {
                        }
                        Intent intent = new Intent(
                                EmergencyAlarmScreen.this,
                                RemoteAlrmAcknowledged.class);
                        intent.putExtra("ComingFrom", comingFrom);
                        startActivity(intent);
                        Globals.isArmed = 0;
                    } else if (Globals.isArmed == 11) {
                        alarmManager
                                .confirmFaults(alarmManager.currentTimestamp());
                        timer.cancel();
                        finish();
                        if (Globals.partitionCount == 1) {

                        }
                        Intent intent = new Intent(
                                EmergencyAlarmScreen.this,
                                RemoteAlrmAcknowledged.class);
                        intent.putExtra("ComingFrom", comingFrom);
                        startActivity(intent);
                        Globals.isArmed = 0;
                    } else if (Globals.isArmed == 2) {
                        Globals.isArmed = 0;
                        timer.cancel();
                        finish();
                    } else {
                        counter++;
                        if (counter == Globals.maxPollCount) {
                            counter = 0;
                            timer.cancel();
                            logInfo("--GLOBALS.ERRORCODE--", "GLOBALS.ERRORCODE" + Globals.errorCode);
                            // Error code 3 is set before messaging the handler, because
                            // handleMessage reads Globals.errorCode when it runs.
                            Globals.errorCode = 3;
                            handler.sendEmptyMessage(0);
                            finish();
                        }

                    }
                }
            }, 300, 300);

        } else {
            // When the request itself is not accepted, this restarts the splash activity with
            // CLEAR_TOP and the EXIT extra. It then ends the whole process.
            Intent intent = new Intent(
                    EmergencyAlarmScreen.this, SplashScreen_Keyfob.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);
            System.exit(0);
        }
    }

    public void btnAlarm_Click(View v) {

        logInfo(tag, " Globals.autoKeyfob " + Globals.autoKeyfob
                + "Globals.appPrefs.getAutoKeyfob() "
                + Globals.prefs.isAutoKeyfob());
        // The keypad is skipped only when neither forceKeypad nor keypadRequested is set and the
        // auto keyfob preference is on. Every other combination opens SecurityKeypad_RemoteApp
        // with the same alarm type.
        if (!Globals.forceKeypad && !Globals.keypadRequested) {
            if (Globals.prefs.isAutoKeyfob()) {
                dispatchAlarm();
            } else {
                finish();
                Intent intent = new Intent(EmergencyAlarmScreen.this,
                        SecurityKeypad_RemoteApp.class);
                intent.putExtra("ComingFrom", comingFrom);
                startActivity(intent);
            }
        } else {
            finish();
            Intent intent = new Intent(EmergencyAlarmScreen.this,
                    SecurityKeypad_RemoteApp.class);
            intent.putExtra("ComingFrom", comingFrom);
            startActivity(intent);
        }

    }

    public void btnEmergency_Click(View v) {

    }

    public void btnLeft_Click(View v) {
        // Steps back only from an index above 0. This screen is not finished here, so it stays in
        // the back stack under the new RemoteAlarm.
        if (Globals.alarmIndex > 0) {
            Globals.alarmIndex--;
            Intent intent = new Intent(EmergencyAlarmScreen.this,
                    RemoteAlarm.class);
            // Passes the previous alarm's type as the new screen's "ComingFrom" value.
            intent.putExtra("ComingFrom", Globals.alarmList.get(Globals.alarmIndex));
            startActivity(intent);
        }
        logInfo("RemoteAlarm", "left array"
                + Globals.alarmList.size() + "---count---"
                + countText + "---temcount---" + Globals.alarmIndex);
    }

    public void btnLogo_Click(View v) {

    }

    public void btnRight_Click(View v) {
        // Increments the shared index before reading the list. This screen is finished first, so
        // the next alarm replaces it.
        if (Globals.alarmIndex != Globals.alarmList.size()) {
            Globals.alarmIndex++;
            finish();
            Intent intent = new Intent(EmergencyAlarmScreen.this,
                    RemoteAlarm.class);
            intent.putExtra("ComingFrom", Globals.alarmList.get(Globals.alarmIndex));
            startActivity(intent);
        }

        logInfo("RemoteAlarm", "array"
                + Globals.alarmList.size() + "---count---"
                + countText + Globals.alarmIndex);
    }

    @Override
    public void finish() {
        // Cancels the abort-prompt task after the superclass call, so no more text updates run
        // once this screen is closing.
        super.finish();
        logInfo("finish", "finish");
        if (refreshTask != null) {
            refreshTask.cancel();

        }

    }

    @Override
    public void onBackPressed() {

        // The back key works only for a duress alarm. For every other type the press is consumed
        // and nothing happens.
        if (comingFrom.equals(Globals.alarmDuress)) {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the alarm is shown. Views are looked up in onResume, not
        // here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.alarm);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the prompt refresh and closes a dialog still on screen, so nothing keeps drawing
        // into a destroyed activity.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(0, 0);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.settings_back);
        layout.setBackgroundResource(Globals.backgroundResource);
        // getExtras() must be non-null, so every intent that opens this screen has to carry a
        // "ComingFrom" extra.
        comingFrom = getIntent().getExtras().getString("ComingFrom");
        // Cancels the shared poll task of RemoteArmTimer, so its polling does not run while this
        // screen is in front.
        if (RemoteArmTimer.pollTask != null) {
            RemoteArmTimer.pollTask.cancel();
        }

        Globals.currentActivity = this;
        // Created in onResume on the main thread, so messages sent from the timer threads are
        // handled on the UI thread.
        handler = new Handler() {
            private String lastMessage = "";

            @Override
            public void handleMessage(Message msg) {
                logInfo("Error code", "Globals.ERRORCODE" + Globals.errorCode);
                if (Globals.errorCode != -1) {
                    lastMessage = ErrorMessages.getInstance().getErrorMessage(
                            Globals.errorCode);
                }

            }

        };

        // Marks the alarm screen as shown and not dismissed in the shared flags that other code
        // reads.
        Globals.alarmScreenActive = true;
        Globals.alarmScreenDismissed = false;

        emergencyButton = (Button) findViewById(R.id.btnEmergency);
        emergencyButton.setVisibility(View.GONE);
        logoButton = (Button) findViewById(R.id.btnLogo);
        logoButton.setVisibility(View.GONE);
        alarmRow = (TableRow) findViewById(R.id.tableRowAlarm);
        alarmLogoButton = (Button) findViewById(R.id.alarm_logo);
        emergencyTypeText = (TextView) findViewById(R.id.typeOfEmergency);
        countText = (TextView) findViewById(R.id.count);
        rightButton = (Button) findViewById(R.id.right);
        leftButton = (Button) findViewById(R.id.left);
        Globals.refreshState();

        pressText = (TextView) findViewById(R.id.txtView_press);
        partitionMpText = (TextView) findViewById(R.id.armScreen_mp_txtView_partition);

        // onResume can run many times, so the previous refresh timer is cancelled before a new one
        // may be made. Otherwise the timers would stack.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // Fire alarms get no abort prompt refresh. For other types the prompt is redrawn every 5
        // s, starting after 400 ms, from Globals.pressToAbortText.
        if (!comingFrom.equalsIgnoreCase(Globals.alarmFire)) {
            pressText.setText("PRESS TO ABORT");
            partitionMpText.setText("PRESS TO ABORT");
            pressText.setText(Globals.pressToAbortText);
            partitionMpText.setText(Globals.pressToAbortText);
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer thread, so the setText calls are posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            partitionMpText.setText(Globals.pressToAbortText);
                            pressText.setText(Globals.pressToAbortText);
                        }
                    });
                }
            };
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, 400, 5000);
        }
        // Both arrows are hidden for one alarm or none. The next two checks then hide the right
        // arrow on the last index and the left arrow on index 0. For example, with 3 alarms at
        // index 2 only the left arrow shows.
        if (Globals.alarmList.size() <= 1) {
            rightButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
        }
        if (Globals.alarmIndex == Globals.alarmList.size() - 1) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }
        if (Globals.alarmIndex == 0) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }

        logInfo("RemoteAlarm", "array"
                + Globals.alarmList + "---count---"
                + Globals.alarmIndex + comingFrom);
        // The first matching branch sets the label and logo. If no branch matches, the layout's
        // defaults stay.
        if (comingFrom.equals("PANIC_Single")) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.panic));
            alarmLogoButton.setBackgroundResource(R.drawable.fire_logo);
        } else if (comingFrom.equals(Globals.alarmExit)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.exit));
            alarmLogoButton.setBackgroundResource(R.drawable.police_logo);
        } else if (comingFrom.equals(Globals.alarmEntry)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.entry));
            alarmLogoButton.setBackgroundResource(R.drawable.police_logo);
        } else if (comingFrom.equals(Globals.alarmPanic)) {
            // When findPartition returns a record, its state is appended to the panic label.
            // Otherwise the plain label is shown.
            SensorInfo zoneInfo = PanelXmlClient.getInstance().findPartition("3");
            if (zoneInfo != null) {
                emergencyTypeText.setText(Globals.appContext
                        .getString(R.string.panic)
                        + zoneInfo.getState());
            } else {
                emergencyTypeText.setText(Globals.appContext.getString(R.string.panic));
            }

            alarmLogoButton.setBackgroundResource(R.drawable.police_logo);

        } else if (comingFrom.equals(Globals.alarmAuxiliary)) {
            logInfo("", "partForAlarm_auxi"
                    + Globals.partForAlarmAuxi);
            emergencyTypeText.setText(Globals.appContext.getString(R.string.auxiliary));
            alarmLogoButton.setBackgroundResource(R.drawable.auxiliary_logo);
        } else if (comingFrom.equals(Globals.alarmFire)) {
            logInfo("", "partForAlarm_fire"
                    + Globals.partForAlarmFire);

            // Same pattern as the panic branch: the returned state is appended to the fire label
            // when the lookup succeeds.
            SensorInfo zoneInfo = PanelXmlClient.getInstance().findPartition("59");
            if (zoneInfo != null) {
                emergencyTypeText.setText(Globals.appContext
                        .getString(R.string.fire)
                        + zoneInfo.getState());
            } else {
                emergencyTypeText.setText(Globals.appContext.getString(R.string.fire));
            }

            alarmLogoButton.setBackgroundResource(R.drawable.fire_logo);

        } else if (comingFrom.equals(Globals.alarmExit)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.exit));
            alarmLogoButton.setBackgroundResource(R.drawable.general);
        } else if (comingFrom.equals(Globals.alarmIntrusion)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.intrusion));
            alarmLogoButton.setBackgroundResource(R.drawable.police_logo);
        } else if (comingFrom.equals(Globals.alarmCodeTamper)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.codetamper));
            alarmLogoButton.setBackgroundResource(R.drawable.code_tamper);
        } else if (comingFrom.equals(Globals.alarmTamper)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.tamper));
            alarmLogoButton.setBackgroundResource(R.drawable.police_logo);
        } else if (comingFrom.equals(Globals.alarmMedical)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.medical));
            alarmLogoButton.setBackgroundResource(R.drawable.medical);
        } else if (comingFrom.equals(Globals.alarmWater)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.water));
            alarmLogoButton.setBackgroundResource(R.drawable.wateralarm);
        } else if (comingFrom.equals(Globals.alarmGas)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.gas));
            alarmLogoButton.setBackgroundResource(R.drawable.gas);
        } else if (comingFrom.equals(Globals.alarmSupervision)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.supervision));
            alarmLogoButton.setBackgroundResource(R.drawable.general);
        } else if (comingFrom.equals(Globals.alarmTechnical)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.technical));
            alarmLogoButton.setBackgroundResource(R.drawable.technical);
        } else if (comingFrom.equals(Globals.alarmDuress)) {
            emergencyTypeText.setText(Globals.appContext.getString(R.string.state_duress));
            alarmLogoButton.setBackgroundResource(R.drawable.police_logo);
        }

        partitionText = (TextView) findViewById(R.id.txtView_partition);
        // With pending partitions, shows the current alarm's own partition string, sorted by
        // formatPartitions. Otherwise it lists every panel partition in stored order.
        if (Globals.hasPendingPartitions) {
            partitionText.setText(Globals.appContext
                    .getString(R.string.partitions)
                    + ": "
                    + formatPartitions(Globals.alarmPartitionList.get(Globals.alarmIndex)));
        } else {
            String partitionList = "";
            for (int i = 0; i < Globals.partitionCount; i++) {
                partitionList = partitionList
                        + Globals.partitions[i].id + ",";
            }
            // Strips the trailing comma left by the loop. As in dispatchAlarm, this needs
            // partitionCount of at least 1.
            partitionList = partitionList.substring(0,
                    partitionList.length() - 1);
            partitionText.setText(Globals.appContext
                    .getString(R.string.partitions) + ": "
                    + partitionList);
        }

        // A single-partition panel hides the partition line.
        if (Globals.partitionCount == 1) {
            partitionText.setVisibility(View.GONE);
        } else {
            partitionText.setVisibility(View.VISIBLE);
        }

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // Starts cycling the flipper's child views, fading in and out between them.
        flipper.startFlipping();
        flipper.setInAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), android.R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), android.R.anim.fade_out));

    }

    /**
     * Runs one arm-state request's reply handling. It polls Globals.pollResponse on its own Timer
     * and turns the parsed status into the Globals.isArmed and Globals.errorCode values that the
     * watcher in dispatchAlarm reacts to.
     */
    private class AlarmCommandTask extends AsyncTask<String, String, String> {

        private String response;

        /**
         * Each task instance owns its own Timer. Cancelling it in poll or handleResponse stops
         * only this task's polling.
         */
        Timer pollTimer = new Timer();

        int retryCount = 0;
        private String mode = "";
        /**
         * Counts empty polls for this task only, separate from the activity's counter field.
         */
        private int pollCount = 0;
        /**
         * The session key the request was sent with. The parsers receive it together with the
         * reply.
         */
        private String requestKey;

        // Polls for the panel response every 300 ms until it arrives or the poll limit is reached
        public String poll(String... urls) {

            try {

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {

                        // A reply longer than 2 characters counts as arrived. Shorter strings,
                        // such as an empty one, count as still waiting.
                        if (Globals.pollResponse.length() > 2) {
                            pollTimer.cancel();
                            handleResponse(Globals.pollResponse);
                        } else {
                            pollCount++;
                            // At the limit the dialog is closed and polling stops without setting
                            // isArmed, so the watcher in dispatchAlarm reaches its own limit and
                            // reports error 3.
                            if (pollCount == Globals.maxPollCount) {

                                if (progressDialog != null
                                        && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                pollTimer.cancel();
                            }
                        }

                    }
                };
                pollTimer.scheduleAtFixedRate(timerTask, 300, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns right after scheduling, so the background step ends at once while the timer
            // keeps polling on its own thread.
            return null;
        }

        public AlarmCommandTask(String requestKey, String mode) {
            this.requestKey = requestKey;
            this.mode = mode;
            // The dialog is stored in the activity's field so that onDestroy and poll can dismiss
            // it.
            progressDialog = new ProgressDialog(EmergencyAlarmScreen.this);
        }

        public void handleResponse(String reply) {
            if (reply != null) {
                pollTimer.cancel();
                // Parses Globals.pollResponse, which is the same string as reply when this is
                // called from the poll timer.
                response = alarmManager.parseResponseStatus(Globals.pollResponse,
                        requestKey, Globals.responseFormat);
                // Clears the shared reply so the next poll, or the next request, does not read
                // this reply again.
                Globals.pollResponse = "";
                try {
                    // Each status except the empty one is parsed as an integer error code. A
                    // non-numeric status throws and falls into the catch, which sets error code 3.
                    if (response.compareTo(Globals.responseSuccess) == 0) {
                        Globals.isArmed = 1;
                        Globals.errorCode = Integer.parseInt(response);
                        logInfo("Login", "if" + Globals.errorCode);
                    } else if (response.compareTo(Globals.eventsAvailable) == 0
                            || response.compareTo(Globals.eventsUpdated) == 0
                            || response.compareTo(Globals.eventsPending) == 0) {

                        alarmManager.parseEvents(reply,
                                requestKey, Globals.responseFormat);
                        Globals.lastResponse = response;
                        // eventsUpdated maps to 11, and eventsAvailable or eventsPending map to
                        // 10. This is what makes the watcher confirm faults or alarms.
                        Globals.isArmed = (response.compareTo(Globals.eventsUpdated) == 0) ? 11 : 10;
                        Globals.errorCode = Integer.parseInt(response);
                        logInfo("Login", "else if" + Globals.errorCode);
                    } else {
                        Globals.isArmed = 2;
                        // An empty status becomes error code 2 and is reported through the
                        // handler. A non-empty failure status becomes its own integer error code.
                        if (response.equals("")) {
                            logInfo("Login in", "else IS_ARMED = 2" + Globals.errorCode);
                            Globals.errorCode = 2;
                            handler.sendEmptyMessage(0);
                        } else {
                            Globals.errorCode = Integer.parseInt(response);
                            logInfo("Login in", "else" + Globals.errorCode);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Globals.errorCode = 3;
                    handler.sendEmptyMessage(0);
                }

            }
        }

        @Override
        public String doInBackground(String... urls) {
            // Always returns null, because poll does.
            return poll(urls);
        }

        @Override
        public void onPostExecute(String reply) {
            // Receives the null from doInBackground, so handleResponse returns without doing
            // anything. The real handling comes from the poll timer.
            handleResponse(reply);
        }

        @Override
        public void onPreExecute() {
            // Picks the dialog text by mode: the two DISARM modes get one message, every alarm
            // type gets the restore-alarm message, and any other mode gets the default.
            if (mode.equals("DISARM") || mode.equals("MIXED_DISARM")) {
                progressDialog.setMessage(Globals.appContext
                        .getString(R.string.dialog_arming));
            } else if (mode.equals(Globals.alarmFire)
                    || mode.equals(Globals.alarmCodeTamper)
                    || mode.equals(Globals.alarmTamper)
                    || mode.equals(Globals.alarmMedical)
                    || mode.equals(Globals.alarmGas)
                    || mode.equals(Globals.alarmSupervision)
                    || mode.equals(Globals.alarmTechnical)
                    || mode.equals(Globals.alarmDuress)
                    || mode.equals(Globals.alarmWater)
                    || mode.equals(Globals.alarmPanic)
                    || mode.equals(Globals.alarmEntry)
                    || mode.equals(Globals.alarmExit)
                    || mode.equals(Globals.alarmIntrusion)
                    || mode.equals(Globals.alarmAuxiliary)
                    || mode.equals("PANIC_Single")) {
                progressDialog.setMessage(Globals.appContext
                        .getString(R.string.dialog_restore_alarm));
            } else {
                progressDialog.setMessage(Globals.appContext
                        .getString(R.string.dialog_disarming));
            }

            progressDialog.setIndeterminate(true);
            progressDialog
                    .setIndeterminateDrawable(getResources().getDrawable(
                            R.drawable.rotate));
            // The dialog cannot be cancelled by the user. It is dismissed only in poll at the
            // limit or in onDestroy.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }



    }
}
