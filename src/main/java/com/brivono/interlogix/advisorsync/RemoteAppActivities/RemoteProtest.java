/*
 * Shows the events that stopped an arm request and lets the user either cancel the request or go
 * on to the arm timer. onCreate reads the protest kind from the intent, sets the header and starts
 * LoadRowsTask, which turns each entry of AppGlobals.events into a row map on a worker thread and
 * hands it to the UI thread for the list adapter. Cancel opens a cancel session with the panel,
 * then CancelArmTask polls AppGlobals.pendingResponse and writes the outcome into
 * AppGlobals.cancelState. A second timer in btnCancel_Click watches that flag and opens the home
 * screen. The two timers communicate only through AppGlobals.cancelState.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The following is the class/activity behind the remote protest screen. It
 * inflates the arm_protest layout and displays the events that stopped the
 * arming of the panel. Cancel polls the panel for the answer to the cancel
 * request, continue moves on to the arm timer.
 */

public class RemoteProtest extends ExitMenuActivity {

    View[] rowViews = new View[AppGlobals.eventCount];
    /**
     * Loop counter owned by LoadRowsTask; it is an activity field, so after loading it equals
     * AppGlobals.eventCount.
     */
    int rowIndex = 0;
    int pollDelay = 2000;
    /**
     * Text of the last error toast, filled by the handler from ErrorMessages for
     * AppGlobals.pendingResultCode.
     */
    private String toastText = "";
    /**
     * Screen the user came from, read from the "ComingFrom" extra in onCreate and forwarded to
     * RemoteArmTimer on continue.
     */
    private String comingFrom = "";
    private ListView eventList;

    // initialize and fill list of events
    ArrayList<HashMap<String, String>> eventRows = new ArrayList<>();
    /**
     * Binds each eventRows map to an arm_protest_row view; LoadRowsTask.addRow appends rows and
     * calls notifyDataSetChanged after each one.
     */
    private SimpleAdapter listAdapter;

    // icon by event status
    private final Map<String, Integer> iconByStatus = new HashMap<>();

    /**
     * Shared panel client used to open the cancel session, read the panel's answer and parse its
     * events.
     */
    private PanelXmlClient controller = PanelXmlClient.getInstance();
    private Helper session = new Helper();
    /**
     * Counts 300 ms ticks of the cancel watch timer in btnCancel_Click; it is reset to zero when
     * the watch gives up.
     */
    private int retryCount = 0;
    /**
     * Created in onCreate on the UI thread; timer threads send it an empty message so the error
     * toast is shown on that thread.
     */
    Handler handler;
    /**
     * Sent to the home screen as "shortP_Protest" only when the panel confirms the cancel
     * (cancelState 1).
     */
    public int protestCode = 0;
    public String extraText = "";
    /**
     * Timestamp of the current cancel request, which CancelArmTask matches against the panel's
     * answer.
     */
    public String sessionId = "";

    /**
     * Created by CancelArmTask's constructor and shown in its onPreExecute; onPause, onDestroy and
     * the polling timer dismiss it.
     */
    private ProgressDialog progressDialog;
    private Button cancelButton;
    TextView protestHeader;

    private String protestStatus; // kind of protest shown: faults, zones or alarms

    /*
     * The following routine fill in the data structure 'Events' that display
     * each type of event in the list with its translated form
     */

    int[] iconResIds = {
            R.drawable.error_medium, R.drawable.error_medium, R.drawable.error_medium,
            R.drawable.error_medium, R.drawable.warning_medium
    };

    /**
     * Maps the numeric event codes 0 to 71 to display text; LoadRowsTask falls back to the raw
     * code for anything not found here.
     */
    private final Map<Integer, String> eventNames = new HashMap<>();

    /**
     * Fills eventNames and iconByStatus. onCreate calls it before starting LoadRowsTask, because
     * the row loader reads both maps and an empty iconByStatus would make the Integer unboxing
     * there throw.
     */
    public void loadEventNames() {
        this.eventNames.put(0, "None");
        this.eventNames.put(1, "Intrusion alarm");
        this.eventNames.put(2, "Tamper alarm");
        this.eventNames.put(3, "Panic alarm");
        this.eventNames.put(4, "Medical alarm");
        this.eventNames.put(5, "Auxiliary alarm");
        this.eventNames.put(6, "Technical alarm");
        this.eventNames.put(7, "Supervision alarm");
        this.eventNames.put(8, "Gas alarm");
        this.eventNames.put(9, "Water alarm");
        this.eventNames.put(10, "Firedoor alarm");
        this.eventNames.put(11, "Entry alarm");
        this.eventNames.put(12, "Code Tamper alarm");
        this.eventNames.put(13, "Active alarm input");
        this.eventNames.put(14, "Fire input");
        this.eventNames.put(15, "Panic input");
        this.eventNames.put(16, "Medical input");
        this.eventNames.put(17, "Glass input");
        this.eventNames.put(18, "Water input");
        this.eventNames.put(19, "Freeze input");
        this.eventNames.put(20, "Heat input");
        this.eventNames.put(21, "Smoke input");
        this.eventNames.put(22, "CO gas input");
        this.eventNames.put(23, "Natural gas input");
        this.eventNames.put(24, "Shock input");
        this.eventNames.put(25, "Sound input");
        this.eventNames.put(26, "Door input");
        this.eventNames.put(27, "Lock input");
        this.eventNames.put(28, "Anti-Mask input");
        this.eventNames.put(29, "Supervision long");
        this.eventNames.put(30, "Tamper");
        this.eventNames.put(31, "Technical input");
        this.eventNames.put(32, "Offline state");
        this.eventNames.put(33, "Generic fault");
        this.eventNames.put(34, "Battery fault");
        this.eventNames.put(35, "Mains (AC) fault");
        this.eventNames.put(36, "Fuse fault");
        this.eventNames.put(37, "Siren fault");
        this.eventNames.put(38, "Receiver fault");
        this.eventNames.put(39, "RF-Jam fault");
        this.eventNames.put(40, "Line fault");
        this.eventNames.put(41, "Integrity fault");
        this.eventNames.put(42, "FTC Fault");
        this.eventNames.put(43, "Supervision (short) fault");
        this.eventNames.put(44, "Detector Dirty fault");
        this.eventNames.put(45, "Not Confirmed Alarm");
        this.eventNames.put(46, "Entry start");
        this.eventNames.put(47, "Exit stop");
        this.eventNames.put(48, "EE sensor open");
        this.eventNames.put(49, "EE sensor close");
        this.eventNames.put(50, "Key-Switch state");
        this.eventNames.put(51, "Chime state");
        this.eventNames.put(52, "Display state");
        this.eventNames.put(53, "Disabled state");
        this.eventNames.put(54, "Bypassed state");
        this.eventNames.put(55, "Added state");
        this.eventNames.put(56, "Removed state");
        this.eventNames.put(57, "Duress state");
        this.eventNames.put(58, "Swinger shutdown");
        this.eventNames.put(59, "Fire alarm");
        this.eventNames.put(60, "Offline alarm");
        this.eventNames.put(61, "Reported event");
        this.eventNames.put(62, "Login started");
        this.eventNames.put(63, "Walk-Test active");
        this.eventNames.put(64, "User login/logout");
        this.eventNames.put(65, "Screen-saver on/off");
        this.eventNames.put(66, "Fire verify");
        this.eventNames.put(67, "Cross check");
        this.eventNames.put(68, "Weather alarm");
        this.eventNames.put(69, "Exit alarm");
        this.eventNames.put(70, "Silent Panic alarm");
        this.eventNames.put(71, "Audio verification partition indication");

        // Key "0" gives the error icon used for SECDEV events, key "1" the warning icon used for
        // every other type.
        this.iconByStatus.put("0", R.drawable.error_medium);
        this.iconByStatus.put("1", R.drawable.warning_medium);
    }

    /*
     * Method called when the cancel button is clicked
     */

    public void btnCancel_Click(View v) {
        // Disabled at once so a second tap cannot open a second cancel session while the first is
        // being polled.
        cancelButton.setEnabled(false);
        // The timestamp becomes the session id. CancelArmTask uses it as cancelSessionId to match the
        // panel's response.
        sessionId = controller.currentTimestamp();
        // Only a reply equal to AppGlobals.cancelSuccess starts polling; any other reply takes the
        // else branch, which resets the session and ends the app.
        if (controller.cancelSession(sessionId).compareTo(AppGlobals.cancelSuccess) == 0) {
            // CancelArmTask polls for the panel's answer and stores the outcome in
            // AppGlobals.cancelState, which the timer below reads.
            new CancelArmTask(sessionId).execute();
            // Checks AppGlobals.cancelState every 300 ms after a first 300 ms delay; it runs on
            // the Timer's own thread, not the UI thread.
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // State 1 means the panel reported the cancel as done; the protest code goes
                    // to the home screen along with the usual ComingFrom extra.
                    if (AppGlobals.cancelState == 1) {
                        // Cleared before leaving so the next cancel does not see a stale result.
                        AppGlobals.cancelState = 0;
                        timer.cancel();
                        finish();
                        Intent intent;
                        // homeLayoutMode 1 picks RemoteHome and any other value picks
                        // RemoteHomeMixed; each branch below makes the same choice.
                        if (AppGlobals.homeLayoutMode == 1) {
                            intent = new Intent(RemoteProtest.this, RemoteHome.class);
                        } else {
                            intent = new Intent(RemoteProtest.this, RemoteHomeMixed.class);
                        }
                        intent.putExtra("ComingFrom", AppGlobals.lastComingFrom);
                        intent.putExtra("shortP_Protest", protestCode);
                        startActivity(intent);
                    } else if (AppGlobals.cancelState == 2) {
                        AppGlobals.cancelState = 0;
                        timer.cancel();
                        finish();
                        Intent intent;
                        if (AppGlobals.homeLayoutMode == 1) {
                            intent = new Intent(RemoteProtest.this, RemoteHome.class);
                        } else {
                            intent = new Intent(RemoteProtest.this, RemoteHomeMixed.class);
                        }
                        intent.putExtra("ComingFrom", AppGlobals.lastComingFrom);
                        startActivity(intent);
                    } else {
                        // Any other state, including 0 while no answer has arrived, counts as one
                        // more tick.
                        retryCount++;
                        // Gives up after AppGlobals.maxPollTicks ticks; with 300 ms ticks, a limit
                        // of 100 would mean about 30 seconds.
                        if (retryCount == AppGlobals.maxPollTicks) {
                            retryCount = 0;
                            timer.cancel();
                            // The handler looks up result code 3 in ErrorMessages and shows it as
                            // a toast before the home screen opens.
                            AppGlobals.pendingResultCode = 3;
                            handler.sendEmptyMessage(0);
                            finish();
                            Intent intent;
                            if (AppGlobals.homeLayoutMode == 1) {
                                intent = new Intent(RemoteProtest.this, RemoteHome.class);
                            } else {
                                intent = new Intent(RemoteProtest.this, RemoteHomeMixed.class);
                            }
                            intent.putExtra("ComingFrom", AppGlobals.lastComingFrom);
                            startActivity(intent);

                        }
                    }
                }
            }, 300, 300);
        } else {
            // The cancel session was refused, so the local session is reset and the whole app is
            // shut down.
            this.session.reset();

            // Brings the splash screen to the top of a cleared stack with EXIT set to true;
            // System.exit then ends the process.
            Intent intent = new Intent(this, SplashScreen_Keyfob.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);
            System.exit(0);
        }
    }

    /*
     * Method called when the continue button is clicked.
     */

    public void btnContinue_Click(View v) {
        // Reads protestStatus from AppGlobals, which the keypad and CancelArmTask set, not the
        // protestStatus extra received in onCreate.
        finish();
        // Finishes first, then opens the arm timer with the same ComingFrom value this screen
        // received.
        Intent i = new Intent(this, RemoteArmTimer.class);
        i.putExtra("ComingFrom", comingFrom);
        i.putExtra("protestStatus", AppGlobals.protestStatus);
        startActivity(i);
    }

    /**
     * Back is ignored, so the user must pick Cancel or Continue to leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.arm_protest);
        // Zero animations make the switch to this screen instant.
        overridePendingTransition(0, 0);
        // Registers this screen as the current activity in the global state.
        AppGlobals.currentActivity = this;
        RelativeLayout customTitleBar = findViewById(R.id.settings_back);
        customTitleBar.setBackgroundResource(AppGlobals.backgroundResource);

        this.loadEventNames();
        Intent intent = getIntent();
        // getExtras() is used without a check, so the launching intent must carry extras with
        // ComingFrom and protestStatus.
        this.comingFrom = intent.getExtras().getString("ComingFrom");
        this.protestStatus = intent.getExtras().getString("protestStatus");
        cancelButton = findViewById(R.id.btnCancel);

        protestHeader = findViewById(R.id.protest_header);

        // protestStatus must be non-null here; a value that matches none of the three statuses
        // leaves the header text as the layout set it.
        if (protestStatus.equals(AppGlobals.statusFaults)) {
            protestHeader.setText(AppGlobals.appContext.getString(R.string.protest_active_faults));
        } else if (protestStatus.equals(AppGlobals.statusZones)) {
            protestHeader.setText(AppGlobals.appContext.getString(R.string.protest_active_zones));
        } else if (protestStatus.equals(AppGlobals.statusAlarms)) {
            protestHeader.setText(AppGlobals.appContext.getString(R.string.protest_alarms));
        }

        eventList = findViewById(R.id.eventList);
        // Keys and view ids pair up by position: "image" to btnLogo, "SersorNum" to the status
        // text, "id" to the partition text, "partition" to the location text and "timestamp" to
        // the advisor name text.
        listAdapter = new SimpleAdapter(this, eventRows, R.layout.arm_protest_row, new String[]{
                "image", "SersorNum", "id", "partition", "timestamp"
        }, new int[]
                {
                        R.id.btnLogo, R.id.armProtest_txtView_status, R.id.armProtest_txtView_partition,
                        R.id.armProtest_txtView_location, R.id.armProtest_txtView_advisorname
                });
        eventList.setAdapter(listAdapter);
        // Starts filling the list; rows appear one at a time as the task publishes them.
        new LoadRowsTask().execute();

        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // -1 means there is no error to report, so no toast is shown.
                if (AppGlobals.pendingResultCode != -1) {
                    toastText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.pendingResultCode);
                    Toast.makeText(RemoteProtest.this, toastText, Toast.LENGTH_SHORT).show();

                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is also dismissed on pause, so it is gone whenever the screen leaves the
        // foreground.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
     * The following class inherits from AsyncTask and does the work of parsing
     * thru all the causes of an automatic canceling of the arm and adds each
     * of them as a row to the event list
     */

    class LoadRowsTask extends AsyncTask<Void, HashMap<String, String>, Void> {

        // initialize and fill list of events
        protected Void loadRows(Void... params) {

            // Runs on the worker thread; each pass builds one row map and publishes it, so the UI
            // thread adds rows in event order.
            for (rowIndex = 0; rowIndex < AppGlobals.eventCount; rowIndex++) {

                // create "map" for entry
                HashMap<String, String> map = new HashMap<>();
                try {
                    // Parses the event code as a number, e.g. "2" looks up "Tamper alarm"; a
                    // non-numeric code throws, is caught below, and the raw string is shown.
                    int index = Integer.parseInt(AppGlobals.events[rowIndex].code);
                    // Codes from 72 up have no name and keep their raw text, e.g. "80" shows as
                    // "80".
                    if (index < 72) {
                        // put data to row form of hashmap
                        map.put(
                                "id",
                                eventNames.get(Integer.parseInt(AppGlobals.events[rowIndex].code)) != null ? eventNames
                                        .get(Integer.parseInt(AppGlobals.events[rowIndex].code))
                                        : AppGlobals.events[rowIndex].code);
                    } else {
                        map.put("id", AppGlobals.events[rowIndex].code);
                    }
                } catch (Exception E) {
                    map.put("id", AppGlobals.events[rowIndex].code);
                }

                // homeLayoutMode 1 leaves the last column empty; any other mode shows the event's
                // partition there, e.g. "Partition : 2".
                if (AppGlobals.homeLayoutMode == 1) {
                    map.put("timestamp", "");
                } else {
                    map.put("timestamp", "Partition : " + AppGlobals.events[rowIndex].partition);
                }

                // The type decides the label and icon: SECDEV rows get the error icon and, on
                // older panels, the default sensor label; SN and all other types get the warning
                // icon and, on older panels, "Sensor : " plus the sensor name.
                if (AppGlobals.events[rowIndex].type.equalsIgnoreCase("SECDEV")) {
                    map.put("partition", "");
                    // The panel version is parsed as an integer and only versions above
                    // AppGlobals.minVersionCode show the sensor number, e.g. with a minimum of 5,
                    // version "6" shows it and "5" does not.
                    if (Integer.parseInt(AppGlobals.panelInfo.getVersion()) > AppGlobals.minVersionCode) {
                        map.put("SersorNum", AppGlobals.events[rowIndex].sensorNumber + ":");
                    } else {
                        map.put(
                                "SersorNum", AppGlobals.defaultSensorLabel + ":");
                    }
                    // The drawable id is stored as a string because every value in a SimpleAdapter
                    // row here is a string.
                    map.put("image", Integer.toString(iconByStatus.get("0")));

                } else if (AppGlobals.events[rowIndex].type.equalsIgnoreCase("SN")) {
                    map.put("partition", "");
                    if (Integer.parseInt(AppGlobals.panelInfo.getVersion()) > AppGlobals.minVersionCode) {
                        map.put("SersorNum", AppGlobals.events[rowIndex].sensorNumber + ":");
                    } else {
                        map.put(
                                "SersorNum", "Sensor : " + AppGlobals.events[rowIndex].sensorName + ":");
                    }
                    map.put("image", Integer.toString(iconByStatus.get("1")));
                } else {
                    map.put("partition", "");

                    if (Integer.parseInt(AppGlobals.panelInfo.getVersion()) > AppGlobals.minVersionCode) {
                        map.put("SersorNum", AppGlobals.events[rowIndex].sensorNumber + ":");
                    } else {
                        map.put(
                                "SersorNum", "Sensor : " + AppGlobals.events[rowIndex].sensorName + ":");
                    }
                    map.put("image", Integer.toString(iconByStatus.get("1")));
                }
                // Hands the map to onProgressUpdate on the UI thread, since eventRows and the
                // adapter are changed only there.
                publishProgress(map);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
        }

        protected void onRowsLoaded(Void result) {
        }

        /**
         * Adds the published row and refreshes the list; it runs on the UI thread through
         * onProgressUpdate.
         */
        protected void addRow(HashMap<String, String>... values) {

            eventRows.add(values[0]);
            listAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Delegates to loadRows; the task returns no value, so onPostExecute has nothing to
            // act on.
            return loadRows(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onRowsLoaded(result);
        }

        @Override
        protected void onProgressUpdate(HashMap<String, String>... values) {
            addRow(values);
        }
    }

    /*
     * The CancelArmTask class inherits from the AsyncTask and is used to poll
     * the panel for its answer to the cancel request and to handle that answer
     */
    private class CancelArmTask extends AsyncTask<String, Void, String> {

        /**
         * Polling timer; it is cancelled when an answer arrives, when ticks reach the limit, or in
         * handleResult.
         */
        Timer timer = new Timer();
        private String cancelSessionId;
        /**
         * Counts ticks of this task's own poll timer, separately from retryCount in
         * btnCancel_Click.
         */
        private int ticks = 0;
        private String result;

        /* constructor, takes the session id of the cancel request */

        public CancelArmTask(String sessionId) {
            this.cancelSessionId = sessionId;

            // Builds the dialog in the activity's field so onPause and onDestroy can dismiss it.
            progressDialog = new ProgressDialog(RemoteProtest.this);
        }

        /* polls until the panel's answer arrives or the maximum of ticks is reached */

        public String startPolling(String... args) {
            // Schedules the poll and returns null at once, so onPostExecute calls
            // handleResult(null), which does nothing; the real answer is handled from the timer
            // thread.
            try {
                TimerTask tt = new TimerTask() {
                    public void run() {

                        // A response longer than two characters counts as the panel's answer;
                        // anything shorter keeps polling.
                        if (AppGlobals.pendingResponse.length() > 2) {
                            /* we got an answer, stop timer */
                            timer.cancel();
                            DebugLog.logInfo("RemoteProtest", "status of cancel " + result);
                            // Sends cancelArm with a fresh timestamp and "1" once the answer is
                            // in, before the answer is parsed.
                            controller
                                    .cancelArm(controller.currentTimestamp(), "1");
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Parses the answer on the timer thread; the outcome reaches the UI
                            // only through AppGlobals.cancelState and the handler.
                            handleResult(AppGlobals.pendingResponse);
                            return;
                        }

                        // Still haven't get the response, check if max tick, if
                        // yes, stop
                        ticks++;
                        // At the limit the dialog is closed and polling stops without setting
                        // cancelState; the watch timer in btnCancel_Click counts separately and
                        // gives up on its own.
                        if (ticks == AppGlobals.maxPollTicks) {

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            timer.cancel();

                        }
                    }
                };
                timer.scheduleAtFixedRate(tt, 300, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /*
         * handles the panel's answer to the cancel request
         */

        public void handleResult(String result) {
            // A null result comes from onPostExecute, because startPolling returns null, and it is
            // ignored.
            if (result != null) {
                timer.cancel();// cancel timer

                // Extracts the status of the response for this cancel session and auth token.
                this.result = controller.getResponseStatus(AppGlobals.pendingResponse, this.cancelSessionId,
                        AppGlobals.authToken);
                // Done: cancelState 1 makes the watch timer open the home screen with the protest
                // code.
                if (this.result.compareTo(AppGlobals.statusDone) == 0) {
                    AppGlobals.pendingResponse = "";
                    AppGlobals.cancelState = 1;
                    AppGlobals.pendingResponse = "";
                } else if (this.result.compareTo(AppGlobals.statusFaults) == 0
                        || this.result.compareTo(AppGlobals.statusZones) == 0
                        || this.result.compareTo(AppGlobals.statusAlarms) == 0) {

                    // A new protest: its kind is saved for btnContinue_Click, cancelState becomes
                    // 10, and controller.parseEvents parses the response's events.
                    AppGlobals.protestStatus = this.result;
                    AppGlobals.cancelState = 10;
                    controller.parseEvents(AppGlobals.pendingResponse, this.cancelSessionId, AppGlobals.authToken);
                    AppGlobals.pendingResponse = "";

                } else {
                    // Any other status counts as an error: cancelState 2 sends the user home and
                    // the handler shows a toast.
                    AppGlobals.pendingResponse = "";
                    AppGlobals.cancelState = 2;
                    // An empty status maps to error code 2; otherwise the status text itself is
                    // the error code, e.g. "7" gives code 7.
                    if (this.result.equals("")) {
                        AppGlobals.pendingResultCode = 2;
                        handler.sendEmptyMessage(0);
                    } else {
                        AppGlobals.pendingResultCode = Integer.parseInt(this.result);
                        handler.sendEmptyMessage(0);
                    }
                }

            }

        }

        // EXECUTION OF THREAD

        @Override
        public String doInBackground(String[] params) {
            // Only starts the poll timer; the work happens on the Timer thread, not in this
            // background call.
            return startPolling(params);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPostExecute(String result) {
            handleResult(result);

        }

        @Override
        public void onPreExecute() {
            // Shown before polling starts and not cancelable by back or an outside touch, so it
            // stays until the answer arrives, the tick limit is reached or the activity pauses.
            progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_cancel_arm));
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();
        }
    }

}
