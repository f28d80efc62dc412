/*
 * Shows why an arm request was protested and lets the user either accept it and go on to the arm
 * timer, or cancel the arm. onCreate picks a header from the protestStatus extra and starts
 * LoadEventsTask. That task turns each entry of AppGlobals.events into a row map on a background
 * thread and hands it to the UI thread for the list. Cancelling opens a panel session and starts
 * CancelArmTask, whose timer waits for a panel reply and writes the outcome into
 * AppGlobals.cancelArmState. A second timer in btnCancel_Click polls that value and picks the next
 * screen, and timer threads report error codes through refreshHandler.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class KeyfobProtest extends ExitMenuActivity {

	/**
	 * Shared by CancelArmTask, which creates and shows it, and by onPause and onDestroy, which
	 * dismiss it if it is still showing.
	 */
	private ProgressDialog progressDialog;

	private SimpleAdapter eventAdapter;
	private ListView eventList;
	/**
	 * Index of the event being turned into a row; reset to 0 at the start of each load and
	 * advanced only by LoadEventsTask.
	 */
	int rowIndex =0;
	View[]				rowViews = new View[AppGlobals.eventCount];
	int STABLE_PIN_MS = 2000;
	/**
	 * Receives the message text for AppGlobals.errorCode each time refreshHandler handles a
	 * message.
	 */
	private String alarmText = "";
	private String comingFrom = "";
	TextView protestHeader;
	private String protestStatus;
	/**
	 * Created in onCreate on the UI thread; timer threads set AppGlobals.errorCode first and then
	 * post an empty message, so the lookup runs on the UI thread.
	 */
	Handler refreshHandler;
	private PanelXmlClient sessionClient = PanelXmlClient.getInstance();
	/**
	 * Sent to the home screen as the shortP_Protest extra after a cancel, whether it succeeded or
	 * timed out.
	 */
	public int shortProtest=0;
	public String pendingCode="";
	/**
	 * Timestamp from the client, used both to open the cancel session and as the code
	 * CancelArmTask passes when decoding the reply.
	 */
	public String sessionToken = "";
	private Helper sessionCleaner = new Helper();
    /**
     * Counts 300 ms ticks of the cancel-state poll; it is reset to 0 only when it reaches
     * AppGlobals.maxPollCount, not when a cancel succeeds.
     */
    private int pollCount = 0;
    /**
     * Type code to display name, filled by loadIconsAndNames for codes 0 to 71.
     */
    private final Map<Integer, String> alarmNames = new HashMap<Integer, String>();
    /**
     * Icon per row kind: key "0" is used for SECDEV sources, key "1" for every other source type.
     */
    private final Map<String, Integer> iconByType = new HashMap<String, Integer>();
    /**
     * Backing list of the SimpleAdapter; rows are added to it only on the UI thread, through
     * onProgressUpdate.
     */
    ArrayList<HashMap<String,String>> eventRows;

    public KeyfobProtest(){
        eventRows = new ArrayList<HashMap<String,String>>();
    }
    
	/**
	 * The back key does nothing here, so this screen is left through the Continue and Cancel
	 * handlers.
	 */
	@Override
	public void onBackPressed(){
		return;
	}
	
	/**
	 * Builds the list of type/sensor icons and display names used throughout
	 * this screen.
	 */
	public void loadIconsAndNames() {
        // onCreate calls this before starting LoadEventsTask, because the task reads both maps for
        // every row.
        iconByType.put("0", R.drawable.error_medium);
        iconByType.put("1", R.drawable.warning_medium);
        alarmNames.put(0, "None");
        alarmNames.put(1, "Intrusion alarm");
        alarmNames.put(2, "Tamper alarm");
        alarmNames.put(3, "Panic alarm");
        alarmNames.put(4, "Medical alarm");
        alarmNames.put(5, "Auxiliary alarm");
        alarmNames.put(6, "Technical alarm");
        alarmNames.put(7, "Supervision alarm");
        alarmNames.put(8, "Gas alarm");
        alarmNames.put(9, "Water alarm");
        alarmNames.put(10, "Firedoor alarm");
        alarmNames.put(11, "Entry alarm");
        alarmNames.put(12, "Code Tamper alarm");
        alarmNames.put(13, "Active alarm input");
        alarmNames.put(14, "Fire input");
        alarmNames.put(15, "Panic input");
        alarmNames.put(16, "Medical input");
        alarmNames.put(17, "Glass input");
        alarmNames.put(18, "Water input");
        alarmNames.put(19, "Freeze input");
        alarmNames.put(20, "Heat input");
        alarmNames.put(21, "Smoke input");
        alarmNames.put(22, "CO gas input");
        alarmNames.put(23, "Natural gas input");
        alarmNames.put(24, "Shock input");
        alarmNames.put(25, "Sound input");
        alarmNames.put(26, "Door input");
        alarmNames.put(27, "Lock input");
        alarmNames.put(28, "Anti-Mask input");
        alarmNames.put(29, "Supervision long");
        alarmNames.put(30, "Tamper");
        alarmNames.put(31, "Technical input");
        alarmNames.put(32, "Offline state");
        alarmNames.put(33, "Generic fault");
        alarmNames.put(34, "Battery fault");
        alarmNames.put(35, "Mains (AC) fault");
        alarmNames.put(36, "Fuse fault");
        alarmNames.put(37, "Siren fault");
        alarmNames.put(38, "Receiver fault");
        alarmNames.put(39, "RF-Jam fault");
        alarmNames.put(40, "Line fault");
        alarmNames.put(41, "Integrity fault");
        alarmNames.put(42, "FTC Fault");
        alarmNames.put(43, "Supervision (short) fault");
        alarmNames.put(44, "Detector Dirty fault");
        alarmNames.put(45, "Not Confirmed Alarm");
        alarmNames.put(46, "Entry start");
        alarmNames.put(47, "Exit stop");
        alarmNames.put(48, "EE sensor open");
        alarmNames.put(49, "EE sensor close");
        alarmNames.put(50, "Key-Switch state");
        alarmNames.put(51, "Chime state");
        alarmNames.put(52, "Display state");
        alarmNames.put(53, "Disabled state");
        alarmNames.put(54, "Bypassed state");
        alarmNames.put(55, "Added state");
        alarmNames.put(56, "Removed state");
        alarmNames.put(57, "Duress state");
        alarmNames.put(58, "Swinger shutdown");
        alarmNames.put(59, "Fire alarm");
        alarmNames.put(60, "Offline alarm");
        alarmNames.put(61, "Reported event");
        alarmNames.put(62, "Login started");
        alarmNames.put(63, "Walk-Test active");
        alarmNames.put(64, "User login/logout");
        alarmNames.put(65, "Screen-saver on/off");
        alarmNames.put(66, "Fire verify");
        alarmNames.put(67, "Cross check");
        alarmNames.put(68, "Weather alarm");
        alarmNames.put(69, "Exit alarm");
        alarmNames.put(70, "Silent Panic alarm");
        alarmNames.put(71, "Audio verification partition indication");
	}

    int[] alarmIcons = new int[]{
            R.drawable.warning_medium, R.drawable.error_medium, R.drawable.error_medium,
            R.drawable.error_medium, R.drawable.warning_medium,
    };

	/**
	 * Opens a cancel session with a fresh timestamp. If the client's reply equals
	 * AppGlobals.sessionOk, the cancel goes ahead; any other reply closes the app.
	 */
	public void btnCancel_Click(View v){
	    sessionToken= sessionClient.currentTimestamp();
        if(sessionClient.cancelSession(sessionToken).compareTo(AppGlobals.sessionOk) == 0 ){
            // CancelArmTask reports only through AppGlobals.cancelArmState, set from its own timer
            // thread, so this method never reads the task's result.
            new CancelArmTask(sessionToken).execute(new String[0]);

            final Timer timer = new Timer();
            // Checks cancelArmState every 300 ms after a 300 ms delay. A value of 1 returns home
            // and 2 only closes this screen. Any other value, including 10 for a new protest,
            // counts toward the timeout.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {

                    if(AppGlobals.cancelArmState == 1){
                        // Reset to 0 before leaving, so a later cancel does not see this outcome.
                        AppGlobals.cancelArmState =0;
                        timer.cancel();
                        finish();
                        Intent i;
                        // A single partition goes to KeyfobHome; more than one goes to
                        // KeyfobHomeMixed.
                        if (AppGlobals.partitionCount == 1) {
                            i = new Intent(KeyfobProtest.this, KeyfobHome.class);
                        }
                        else{
                            i = new Intent(KeyfobProtest.this, KeyfobHomeMixed.class);
                        }
                        i.putExtra("ComingFrom", AppGlobals.homeComingFrom);
                        i.putExtra("shortP_Protest", shortProtest);
                        startActivity(i);
                    }

                    else if (AppGlobals.cancelArmState == 2){
                        AppGlobals.cancelArmState =0;
                        timer.cancel();
                        finish();
                    }

                    else
                    {
                        pollCount++;
                       // With maxPollCount of, say, 20, this fires after about 20 × 300 ms = 6 s
                       // without state 1 or 2.
                       if(pollCount == AppGlobals.maxPollCount) {
                           pollCount = 0;
                           AppGlobals.cancelArmState =0;
                           timer.cancel();
                           // Error code 3 is posted to refreshHandler before this screen closes
                           // and the home screen opens, just as on success.
                           AppGlobals.errorCode = 3;
                           refreshHandler.sendEmptyMessage(0);
                            finish();
                            Intent i;
                            if (AppGlobals.partitionCount == 1) {
                                i = new Intent(KeyfobProtest.this, KeyfobHome.class);
                            }
                            else{
                                i = new Intent(KeyfobProtest.this, KeyfobHomeMixed.class);
                            }
                            i.putExtra("ComingFrom", AppGlobals.homeComingFrom);
                            i.putExtra("shortP_Protest", shortProtest);
                            startActivity(i);
                       }

                    }

                }}, 300, 300);
        }
        else{
            //close app
            sessionCleaner.reset();
            // The session could not be opened: helper state is reset, the splash screen is brought
            // to the top with EXIT set to true, and the process ends with System.exit(0).
            Intent a = new Intent(this, SplashScreen_Keyfob.class);
            a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.putExtra("EXIT", true);
            startActivity(a);
            System.exit(0);

        }
	}
	
	/**
	 * Accepts the protest: closes this screen and opens KeyfobArmTimer with the ComingFrom value
	 * this screen was opened with.
	 */
	public void btnContinue_Click(View v){
		DebugLog.logInfo("----", "----");
	
		finish();
		Intent i = new Intent(this, KeyfobArmTimer.class);
		i.putExtra("ComingFrom", comingFrom);
		// Forwards the latest status the keypad or a cancel reply set, not the one this screen
		// was opened with.
		i.putExtra("protestStatus", AppGlobals.protestStatus);
		startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arm_protest);
        AppGlobals.currentActivity = this;

        RelativeLayout Settings_background = (RelativeLayout) findViewById(R.id.settings_back);
        Settings_background.setBackgroundResource(AppGlobals.backgroundResource);
		
		Intent intent = getIntent();

		loadIconsAndNames();
		// Both extras are read without a null check, and protestStatus is compared with equals. A
		// status matching none of the three keeps the header text from the layout.
		comingFrom = intent.getExtras().getString("ComingFrom");
		protestStatus = intent.getExtras().getString("protestStatus");

		protestHeader = (TextView) findViewById(R.id.protest_header);
		if (protestStatus.equals(AppGlobals.protestActiveFaults) )
			protestHeader.setText(AppGlobals.appContext.getString(R.string.protest_active_faults));
		else if (protestStatus.equals(AppGlobals.protestActiveZones) )
			protestHeader.setText(AppGlobals.appContext.getString(R.string.protest_active_zones));
		else if (protestStatus.equals(AppGlobals.protestAlarms) )
			protestHeader.setText(AppGlobals.appContext.getString(R.string.protest_alarms));

        // Prepare Event list
        eventList = (ListView) findViewById(R.id.eventList);
        // Keys are bound by position. image goes to btnLogo and sensorNum to the status view. id
        // (the alarm name) goes to the partition view, partition (source type) to the location
        // view, and timestamp (the partition label) to the advisor name view.
        eventAdapter = new SimpleAdapter
                (
                        this,
                        eventRows, R.layout.arm_protest_row,
                        new String[]{"image", "sensorNum", "id", "partition", "timestamp"},
                        new int[]{R.id.btnLogo, R.id.armProtest_txtView_status, R.id.armProtest_txtView_partition,
                                R.id.armProtest_txtView_location, R.id.armProtest_txtView_advisorname}
                );
        eventList.setAdapter(eventAdapter);
        eventList.setAdapter(eventAdapter);

        // Load the events
        new LoadEventsTask().execute();

		//Create handler to receive refresh message from worker thread
		refreshHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// A code of -1 is skipped, and alarmText keeps its previous value.
				if (AppGlobals.errorCode != -1)
					alarmText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
			}
		};

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Dismissed here as well as in onDestroy. Otherwise the dialog stays until CancelArmTask's
		// timer sees a reply or times out.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}


    /**
     * Builds one row map per event in doInBackground and publishes each as soon as it is built, so
     * rows appear one at a time; the pre and post hooks do nothing.
     */
    class LoadEventsTask extends AsyncTask<Void, HashMap<String, String>, Void> {
        @Override
        public void onPreExecute() {
        }

        /**
         * Runs on the background thread and only reads AppGlobals and the two maps; the list and
         * adapter are changed only in addEventRow.
         */
        protected Void loadEventRows(Void ... nullVoid){
            rowIndex = 0;
            while(rowIndex < AppGlobals.eventCount){
                HashMap<String, String> eventRow = new HashMap<String, String>();

                try {
                    // Example: typeCode "3" gives "Panic alarm". "72", a code with no name, or a
                    // non-numeric code such as "x" shows the raw string.
                    int typecode = Integer.parseInt(AppGlobals.events[rowIndex].typeCode);
                    String typestring;
                    if(typecode < 72){
                         typestring = alarmNames.get(typecode) != null ? alarmNames.get(typecode) : AppGlobals.events[rowIndex].typeCode;
                        eventRow.put("id", typestring);
                    }
                    else {
                        eventRow.put("id", AppGlobals.events[rowIndex].typeCode);
                    }
                }catch(Exception e){
                    eventRow.put("id", AppGlobals.events[rowIndex].typeCode);
                }

                // With one partition the label is blank; otherwise it reads " Partition : "
                // followed by the event's partition.
                if (AppGlobals.partitionCount == 1) {
                    eventRow.put("timestamp", "");
                }
                else{
                    eventRow.put("timestamp", " Partition : "+ AppGlobals.events[rowIndex].partition);
                }

                // Source types are compared ignoring case. For every kind, panels whose version
                // exceeds minVersionForSensorNames show the sensor's name. Older panels show
                // securityDeviceLabel for SECDEV and "Sensor : n:" for the rest.
                if (AppGlobals.events[rowIndex].sourceType.equalsIgnoreCase("SECDEV")) {
                    eventRow.put("partition", "");
                    // The panel version must parse as an integer; unlike the type code, this parse
                    // is outside the try.
                    if (Integer.parseInt(AppGlobals.panelInfo.getVersion()) > AppGlobals.minVersionForSensorNames) {
                        eventRow.put("sensorNum", AppGlobals.events[rowIndex].sensorName + ":");
                    } else {
                        eventRow.put("sensorNum", AppGlobals.securityDeviceLabel + ":");
                    }
                    // The drawable resource id is stored as text because SimpleAdapter binds
                    // values from the string map.
                    eventRow.put("image", Integer.toString(iconByType.get("0")));

                } else if (AppGlobals.events[rowIndex].sourceType.equalsIgnoreCase("SN")) {
                    eventRow.put("partition", "");
                    if (Integer.parseInt(AppGlobals.panelInfo.getVersion()) > AppGlobals.minVersionForSensorNames) {
                        eventRow.put("sensorNum", AppGlobals.events[rowIndex].sensorName + ":");
                    } else {
                        eventRow.put("sensorNum", "Sensor : " + AppGlobals.events[rowIndex].sensorNumber + ":");
                    }
                    eventRow.put("image", Integer.toString(iconByType.get("1")));

                } else {
                    eventRow.put("partition", "");
                    // For source types other than SECDEV and SN, the partition column shows the
                    // source type itself.
                    eventRow.put("partition", AppGlobals.events[rowIndex].sourceType);
                    if (Integer.parseInt(AppGlobals.panelInfo.getVersion()) > AppGlobals.minVersionForSensorNames) {
                        eventRow.put("sensorNum", AppGlobals.events[rowIndex].sensorName + ":");
                    } else {
                        eventRow.put("sensorNum", "Sensor : " + AppGlobals.events[rowIndex].sensorNumber + ":");
                    }
                    eventRow.put("image", Integer.toString(iconByType.get("1")));
                }

                // Hands the row to onProgressUpdate on the UI thread; rowIndex is then advanced
                // for the next event.
                publishProgress(eventRow);
                rowIndex++;

            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadEventRows(params);
        }

        /**
         * Appends the row and refreshes the list; it runs on the UI thread, the only place
         * eventRows changes.
         */
        protected void addEventRow(HashMap<String,String>... eventRow){
            eventRows.add(eventRow[0]);
            eventAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgressUpdate(HashMap<String, String>... eventRow){
            addEventRow(eventRow);
        }

        protected void onLoadDone(Void nullVoid){
        }

        @Override
        protected void onPostExecute(Void nullVoid){
            onLoadDone(nullVoid);
        }

    }

	/**
	 * Waits for the panel's reply to the cancel and turns it into AppGlobals.cancelArmState.
	 * doInBackground only schedules a timer and returns, so decoding happens on the timer thread.
	 */
	private class CancelArmTask extends AsyncTask {

	    private String code;
		private String response;
        /**
         * Polls AppGlobals.responseStream. It is cancelled when a reply arrives, in
         * handleResponse, or after maxPollCount empty ticks.
         */
        Timer pollTimer = new Timer();
        private int pollAttempts = 0;

		public CancelArmTask(String code) {
            this.code = code;
			// Stored in the activity's field so onPause and onDestroy can dismiss it.
			progressDialog = new ProgressDialog(KeyfobProtest.this);
		}

        public String pollForResponse(String... params){

            try {
                final TimerTask panelPoller = new TimerTask() {
                public void run() {
                    // A stream longer than 2 characters counts as a reply; shorter content keeps
                    // the poll waiting.
                    if (AppGlobals.responseStream.length() > 2) {
                        // cancelArm is sent with a new timestamp and "1" before the reply is
                        // decoded.
                        sessionClient.cancelArm(sessionClient.currentTimestamp(),"1");
                        pollTimer.cancel();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        handleResponse(AppGlobals.responseStream);
                    }

                    else{
                    pollAttempts++;
                    // On timeout the dialog closes and polling stops without setting
                    // cancelArmState. btnCancel_Click's own counter then takes the error code 3
                    // path.
                    if (pollAttempts ==AppGlobals.maxPollCount) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        pollTimer.cancel();

                        }
                    }
                }
            };
            pollTimer.scheduleAtFixedRate(panelPoller,300,300);

    } catch (Exception e) {
        e.printStackTrace();
    }

    return null;
    }

        public void handleResponse(String stream){
            if(stream!=null) {
                pollTimer.cancel();

                // Maps the panel reply onto cancelArmState. responseSuccess gives 1. One of the
                // three protest statuses gives 10 and is saved as protestStatus. Anything else
                // gives 2 with an error code: 2 for an empty reply, otherwise the reply parsed as
                // an integer, so such replies must be numeric.
                response = sessionClient.getResponseStatus(AppGlobals.responseStream, code, AppGlobals.sessionKey);
                if (response.compareTo(AppGlobals.responseSuccess) == 0) {
                    AppGlobals.responseStream="";
                    AppGlobals.cancelArmState =1;
                    AppGlobals.responseStream = "";
                } else if (response.compareTo(AppGlobals.protestActiveFaults) == 0 || response.compareTo(AppGlobals.protestActiveZones) == 0 || response.compareTo(AppGlobals.protestAlarms) == 0) {
                    AppGlobals.responseStream = "";
                    AppGlobals.protestStatus = response;
                    AppGlobals.cancelArmState =10;
                    // For a new protest the reply is also passed to parseEvents with the same code
                    // and session key.
                    sessionClient.parseEvents(stream, code, AppGlobals.sessionKey);

                }

                else
                {
                    AppGlobals.responseStream="";
                    AppGlobals.cancelArmState =2;
                    if(response.equals("")){
                        AppGlobals.errorCode= 2;
                        // refreshHandler turns the stored error code into alarmText on the UI
                        // thread.
                        refreshHandler.sendEmptyMessage(0);
                    }
                    else {
                        AppGlobals.errorCode = Integer.parseInt(response);
                        refreshHandler.sendEmptyMessage(0);
                    }

                }
            }
        }
        @Override
        public Object doInBackground(Object[] params) {
            return pollForResponse((String[]) params);
        }


		@Override
		public void onCancelled() {

		}

		@Override
		public void onPostExecute(Object result) {

            // pollForResponse returns null, so the null check in handleResponse skips all work on
            // this path.
            handleResponse((String) result);

		}

		@Override
		public void onPreExecute() {
			//open progress dialog
			progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_cancel_arm));
            progressDialog.setIndeterminate(true);
            // The rotate drawable replaces the default spinner. The user cannot dismiss the
            // dialog; it closes only from the poll timer, onPause or onDestroy.
            progressDialog.setIndeterminateDrawable(getResources()
                    .getDrawable(com.brivono.interlogix.advisorsync.R.drawable.rotate));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
		}

		
	}
	
}
