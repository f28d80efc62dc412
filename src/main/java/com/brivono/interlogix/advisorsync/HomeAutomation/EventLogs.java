/*
 * Shows the security panel's event log as a list and lets the user choose which event categories
 * the panel reports. On a first creation the screen asks the panel client for logs, sending a
 * comma-separated category list built from the stored NotificationSettings. A FetchEventsTask then
 * polls the shared AppGlobals.panelResponse until an event payload arrives, and records success or
 * failure in AppGlobals.eventsStatus and AppGlobals.errorCode. A 300 ms activity timer watches
 * that status; on success it finishes and restarts this screen with AppGlobals.eventsLoaded set,
 * so the new copy skips the request. LoadEventsTask then turns up to 20 entries of AppGlobals.logs
 * into list rows with readable event names. The filter popup saves changed settings to the
 * database and sends the same request again, and a refused request ends the process.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHomeMixed;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemotePartitions;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.NotificationSettings;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.EventSettingsDao;
import com.brivono.interlogix.advisorsync.sensors.SensorsListActivity;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class EventLogs extends ExitMenuActivity {
    private static final String TAG = EventLogs.class.getSimpleName();
    /**
     * Map keys shared by LoadEventsTask, which fills each row map, and the SimpleAdapter, which
     * binds them to the row's timestamp and partition views.
     */
    static String timestampKey = "timestamp";
    static String partitionKey = "partition";
    private Button eventsButton;
    /**
     * The status-watching task from the latest loadEvents or btnRefresh_Click call; onPause and
     * onDestroy cancel it so it cannot finish or restart the screen after the user has left.
     */
    private TimerTask refreshTask;
    private Button partitionsButton;
    private TextView partitionsText;
    /**
     * Timer that runs refreshTask. Each new request cancels the previous timer before replacing
     * it, so only one watcher polls AppGlobals.eventsStatus at a time.
     */
    private Timer timer;
    /**
     * Reassigned to the current row's icon on every getView call, so it holds no state between
     * rows.
     */
    ImageView cameraIcon;
    ImageView filterButton;
    /**
     * In-memory copy of the stored notification categories. onCreate loads it or creates it, and
     * the filter popup replaces it with the row re-read after saving. loadEvents and
     * btnRefresh_Click build the request's category list from it, so it must be non-null before
     * either runs.
     */
    NotificationSettings eventSettings;
    private AdvisorDatabase appManager;
    private EventSettingsDao settingsStore;
    private Handler uiHandler;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Loop state of LoadEventsTask.doInBackground, kept in fields and written only on the
     * background thread.
     */
    private int eventId;
    private ListView eventList;
    private SimpleAdapter eventAdapter;
    private SimpleDateFormat dateFormat;
    private Button sensorsButton;
    private int eventIndex = 0;
    private PanelXmlClient serviceClient = PanelXmlClient.getInstance();
    /**
     * Tick counter shared by both status watchers. At 100 ticks of 300 ms, about 30 seconds
     * without a result, the watch stops; the counter is reset only at that point.
     */
    private int pollCount = 0;
    /**
     * Written by uiHandler with the message for the current AppGlobals.errorCode.
     */
    private String lastEventText = "";
    /**
     * Number of rows LoadEventsTask builds: AppGlobals.eventLogCount capped at 20.
     */
    private int eventLogCount = 0;
    /**
     * Panel event code to display name, filled by buildEventNames before LoadEventsTask reads it
     * on its background thread.
     */
    private final Map<Integer, String> eventNames = new HashMap<>();
    String pendingQuery = "";
    /**
     * The adapter's backing list; each map is one row. The adapter holds this same list, so rows
     * added by appendRow show after notifyDataSetChanged. loadEvents clears it before a new
     * request.
     */
    private ArrayList<HashMap<String, String>> eventRows = new ArrayList<>();

    /**
     * Row keys for the camera flag and the recorded file id. getView reads them to choose the play
     * icon and to build the video request.
     */
    public String cameraTriggeredKey="CameraTriggered";
    public String cameraFileIdKey="CameraFileId";



    /**
     * Opens a modal popup with six checkboxes that mirror the given settings. Nothing is saved
     * while it is open; the changes are written and a new log request is sent only when the popup
     * is dismissed, by the close icon or otherwise.
     */
    private void showFilterDialog(final NotificationSettings settings) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View filterView = inflater.inflate(R.layout.dialog_events_filter, null);
        // Sized to 75% of the physical screen from the system display metrics, with integer
        // division: a 1080 x 1920 display gives an 810 x 1440 popup. Passing true makes it
        // focusable so the checkboxes receive touches.
        final PopupWindow window = new PopupWindow(filterView, Resources.getSystem().getDisplayMetrics().widthPixels * 75 / 100, Resources.getSystem().getDisplayMetrics().heightPixels * 75 / 100, true);
        window.setOutsideTouchable(false);
        window.setFocusable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Palette works out the background bitmap's colours asynchronously. When a vibrant swatch
        // exists, the dialog's main view takes its colour, which may happen after the popup is
        // already showing; otherwise the layout's own background stays.
        Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), AppGlobals.backgroundResource);
        android.support.v7.graphics.Palette.from(bitmapImage).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(android.support.v7.graphics.Palette palette) {
                android.support.v7.graphics.Palette.Swatch vibMuted = palette.getVibrantSwatch();
                if (vibMuted != null) {
                    filterView.findViewById(R.id.dialogMainView).setBackgroundColor(vibMuted.getRgb());
                }

                if (palette.getDarkVibrantSwatch() != null) {

                }
            }
        });
        ImageView ivCloseButton = (ImageView) filterView.findViewById(R.id.closeImageView);
        ivCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
            }
        });
        // Checkbox to setting pairs: all events with eventsEnabled, sensor activity with
        // historyEnabled, system configuration with silenced. The dismiss handler writes back the
        // same pairs, so any change here must be matched there.
        final CheckBox allEventsBox = (CheckBox) filterView.findViewById(R.id.notifyOnALLEventsCB);
        final CheckBox sensorBox = (CheckBox) filterView.findViewById(R.id.notifyOnSensorActivityCB);
        final CheckBox systemBox = (CheckBox) filterView.findViewById(R.id.notifyOnSystemconfigurationCB);
        allEventsBox.setChecked(settings.getEventsEnabled());
        sensorBox.setChecked(settings.getHistoryEnabled());
        systemBox.setChecked(settings.getSilenced());
        // The second group pairs users with pushEnabled, security alarms with autoSync and others
        // with notifyOthers.
        final CheckBox usersBox = (CheckBox) filterView.findViewById(R.id.notifyUsersCB);
        final CheckBox securityBox = (CheckBox) filterView.findViewById(R.id.notifySecurityAlarmsCB);
        final CheckBox othersBox = (CheckBox) filterView.findViewById(R.id.notifyOthersCB);
        usersBox.setChecked(settings.getPushEnabled());
        securityBox.setChecked(settings.getAutoSync());
        othersBox.setChecked(settings.getNotifyOthers());
        // Dismissal is the only save point: the checkbox states are copied into a clone, stored,
        // re-read, and then a fresh log request is started.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                DebugLog.logInfo(TAG, "sending a request to panel to update user settings...");
                try {
                    // The clone keeps the caller's object, which is the activity's eventSettings,
                    // unchanged until the store is updated. If cloning throws, the exception is
                    // caught and printed, and nothing is saved or requested.
                    NotificationSettings eventSettingsDetails = (NotificationSettings) settings.clone();
                    eventSettingsDetails.setEventsEnabled(allEventsBox.isChecked());
                    eventSettingsDetails.setHistoryEnabled(sensorBox.isChecked());
                    eventSettingsDetails.setSilenced(systemBox.isChecked());
                    eventSettingsDetails.setPushEnabled(usersBox.isChecked());
                    eventSettingsDetails.setAutoSync(securityBox.isChecked());
                    eventSettingsDetails.setNotifyOthers(othersBox.isChecked());
                    settingsStore.updateSettings(eventSettingsDetails);
                    // Re-reading from the store makes the field hold exactly what was persisted;
                    // loadEvents builds its request from this field, not from the local copy.
                    eventSettings = settingsStore.getSettings();
                    // Builds the category list in fixed order with commas: sensor activity 0,
                    // users 1, system configurations 2, security alarms 3, others 4, all events 5.
                    // For example, sensor activity and security alarms checked gives "0,3", and
                    // nothing checked gives "".
                    String notifyOn = "";
                    // Category 0 is always tested first, so the string is still empty here and
                    // both branches append "0" without a comma.
                    if (eventSettingsDetails.getHistoryEnabled()) {
                        if (TextUtils.isEmpty(notifyOn)) {
                            notifyOn = notifyOn + "0";
                        } else {
                            notifyOn = notifyOn + "0";
                        }
                    }
                    if (eventSettingsDetails.getPushEnabled()) { // Users
                        if (TextUtils.isEmpty(notifyOn)) {
                            notifyOn = notifyOn + "1";
                        } else {
                            notifyOn = notifyOn + ",1";
                        }
                    }
                    if (eventSettingsDetails.getSilenced()) { // System Configurations
                        if (TextUtils.isEmpty(notifyOn)) {
                            notifyOn = notifyOn + "2";
                        } else {
                            notifyOn = notifyOn + ",2";
                        }
                    }
                    if (eventSettingsDetails.getAutoSync()) { // Security Alarms
                        if (TextUtils.isEmpty(notifyOn)) {
                            notifyOn = notifyOn + "3";
                        } else {
                            notifyOn = notifyOn + ",3";
                        }
                    }
                    if (eventSettingsDetails.getNotifyOthers()) { // Others
                        if (TextUtils.isEmpty(notifyOn)) {
                            notifyOn = notifyOn + "4";
                        } else {
                            notifyOn = notifyOn + ",4";
                        }
                    }
                    if (eventSettingsDetails.getEventsEnabled()) { // All Events
                        if (TextUtils.isEmpty(notifyOn)) {
                            notifyOn = notifyOn + "5";
                        } else {
                            notifyOn = notifyOn + ",5";
                        }

                    }

                    DebugLog.logInfo(TAG, " notifyOn " + notifyOn);
                    // loadEvents overwrites its argument and rebuilds the same list from
                    // eventSettings, so this string only reaches the log. The call restarts the
                    // fetch with the new categories.
                    loadEvents(notifyOn);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        });
        // Centered over the screen, anchored to the title view, with offsets taken from that
        // view's top position.
        window.showAtLocation((View) findViewById(R.id.EventstitleView), Gravity.CENTER, findViewById(R.id.EventstitleView).getTop() - 30, findViewById(R.id.EventstitleView).getTop());
    }

    /**
     * Asks the panel client for logs of the selected categories. When the request is accepted, it
     * starts FetchEventsTask and a 300 ms watcher that acts on AppGlobals.eventsStatus. The
     * parameter is replaced at once, so callers may pass null; the list always comes from
     * eventSettings.
     */
    public void loadEvents(String notifyOn){
        DebugLog.logInfo(TAG, "getEvents");
        notifyOn = "";
        // Same category order and comma rule as in the filter dialog: all six flags set gives
        // "0,1,2,3,4,5".
        if (eventSettings.getHistoryEnabled()) {
            notifyOn = notifyOn + "0";
        }
        if (eventSettings.getPushEnabled()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "1";
            } else {
                notifyOn = notifyOn + ",1";
            }
        }
        if (eventSettings.getSilenced()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "2";
            } else {
                notifyOn = notifyOn + ",2";
            }
        }
        if (eventSettings.getAutoSync()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "3";
            } else {
                notifyOn = notifyOn + ",3";
            }
        }
        if (eventSettings.getNotifyOthers()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "4";
            } else {
                notifyOn = notifyOn + ",4";
            }
        }
        if (eventSettings.getEventsEnabled()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "5";
            } else {
                notifyOn = notifyOn + ",5";
            }

        }
        DebugLog.logInfo(TAG, " notifyOn " + notifyOn);
        // The same timestamp goes with the request and to FetchEventsTask, which passes it to
        // parseEventsResponse together with the session token.
        String timestamp = serviceClient.currentTimestamp();
        String notifyOnResponse = serviceClient.requestNmpLogs(timestamp,notifyOn);
        // Cleared so that a 1 or 2 left by an earlier fetch does not fire the new watcher on its
        // first tick.
        AppGlobals.eventsStatus = 0;
        //*******************************************request for Log batches*****************************//
        if (notifyOnResponse.compareTo(AppGlobals.requestOk) == 0)
        {
            // Old rows are dropped, and panelResponse is cleared so FetchEventsTask's poll only
            // sees a payload that arrives after this request.
            if (eventRows != null)
                eventRows.clear();
            AppGlobals.panelResponse="";
            FetchEventsTask fetchEventsTask = new FetchEventsTask(timestamp);
            fetchEventsTask.execute(new String[0]);

            // An earlier watcher is cancelled first so two watchers never race over the shared
            // status flag.
            if (timer != null)
                timer.cancel();
            final Timer loadTimer = new Timer();
            timer = loadTimer;
            // Runs on the Timer thread every 300 ms after a 300 ms delay. Status 1 means the logs
            // were parsed: it stops itself, resets the flag, finishes this screen and starts a new
            // copy with eventsLoaded set to 1, so that copy's onCreate shows AppGlobals.logs
            // without requesting them again.
            refreshTask = new TimerTask() {
                public void run() {
                    if (AppGlobals.eventsStatus == 1) {
                        loadTimer.cancel();
                        AppGlobals.eventsStatus = 0;
                        finish();
                        Intent i = new Intent(EventLogs.this, EventLogs.class);
                        startActivity(i);
                        AppGlobals.eventsLoaded = 1;
                    } else if (AppGlobals.eventsStatus == 2) {
                        AppGlobals.eventsStatus = 0;
                        loadTimer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                if (AppGlobals.errorCode == 2 || AppGlobals.errorCode == 1)
                                    Toast.makeText(EventLogs.this, AppGlobals.appContext.getString(R.string.error_event_logs_failed), Toast.LENGTH_SHORT).show();
                                else if (AppGlobals.errorCode == 4)
                                    Toast.makeText(EventLogs.this, AppGlobals.appContext.getString(R.string.event_log) +
                                            AppGlobals.appContext.getString(R.string.error_access_denied), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // No result yet. After 100 ticks of 300 ms, about 30 seconds, the watcher
                        // stops and sets errorCode 3 without showing a message.
                        pollCount++;
                        if (pollCount == 100) {
                            pollCount = 0;
                            loadTimer.cancel();
                            AppGlobals.errorCode = 3;
                        }
                    }
                }
            };
            // Starts the watcher; a timer cancelled by onPause never runs it again.
            timer.scheduleAtFixedRate(refreshTask, 300, 300);
        } else {
            // Any reply other than requestOk opens the keyfob splash screen with the Exit extra
            // and the clear-top flag, then System.exit(0) ends the whole process.
            Intent i = new Intent(EventLogs.this, SplashScreen_Keyfob.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("Exit", true);
            startActivity(i);
            System.exit(0);
        }
    }

    /**
     * Turns a string of seconds since the epoch into device-local text, in 24-hour or 12-hour
     * style following the device setting. For example, "90" becomes a Date of 90,000 ms. A
     * non-numeric or null string makes parseLong throw; the exception is caught and the input is
     * returned unchanged.
     */
    public String formatTimestamp(String timestamp) {
        String timestampString = "";
        try {
            // timestamp is in seconds
            Date date = new Date(Long.parseLong(timestamp) * 1000);
            // 24 HOUR FORMAT FORMAT CHECK
            if (android.text.format.DateFormat.is24HourFormat(this)) {
                // The 24-hour pattern ends with a space, so its output differs from the 12-hour
                // text in its trailing characters as well as in the hour.
                dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss ");
            } else {
                dateFormat = new SimpleDateFormat("MMM dd hh:mm:ss a"); // 12 HOUR CHECK
            }

            // Looks up the default zone's ID and applies it again, so the result is in the
            // device's current zone; the ID is also logged.
            String currTimeZone = TimeZone.getDefault().getID();
            DebugLog.logInfo("", currTimeZone);
            dateFormat.setTimeZone(TimeZone.getTimeZone(currTimeZone));
            timestampString = dateFormat.format(date);

        } catch (Exception e) {
            timestampString = timestamp;
        }
        return timestampString;
    }

    /**
     * Fills eventNames with the English label for each numeric panel event code. Not every code
     * has a label: 41, 42, 74 and 76, among others, have none, and LoadEventsTask then shows the
     * raw number. Each put replaces any earlier value, so running this on every onCreate gives the
     * same map.
     */
    public void buildEventNames() {
        eventNames.put(0, "None Event");
        eventNames.put(1, "Detector dirty Restore");
        eventNames.put(2, "AC Restoral By SuperBus Device");
        eventNames.put(3, "AC Restoral By network Device");
        eventNames.put(4, "AC Restoral By panel");
        eventNames.put(5, "Detector dirty");
        eventNames.put(6, "AC Trouble By SuperBus Device");
        eventNames.put(7, "AC Trouble By network Device");
        eventNames.put(8, "AC Trouble By panel Device");
        eventNames.put(9, "Burglar Alarm");
        eventNames.put(10, "Burglary Alarm on perimeter sensor");
        eventNames.put(11, "Burglary Alarm on interior sensor");
        eventNames.put(12, "Burglary Alarm on Entry/Exit sensor");
        eventNames.put(13, "Bypass");
        eventNames.put(14, "Cancel By User");
        eventNames.put(15, "Cancel By Key");
        eventNames.put(16, "Cancel By Remote");
        eventNames.put(17, "Detector Trouble Restore");
        eventNames.put(18, "Detector Supervision Restore network Device");
        eventNames.put(19, "Detector Supervision Restore By output");
        eventNames.put(20, "Burglar Alarm Restore");
        eventNames.put(21, "Burglary Perimeter Restoral");
        eventNames.put(22, "Burglary interior Restoral");
        eventNames.put(23, "Burglary Entry/Exit Restoral");
        eventNames.put(24, "Input in mask/Trouble when disarmed");
        eventNames.put(25, "Burglar Alarm Unbypass");
        eventNames.put(26, "Alarm confirmed");
        eventNames.put(27, "Alarm confirmed Restore");
        eventNames.put(28, "Sensor detector Supervision");
        eventNames.put(29, "Detector Supervision By network Device");
        eventNames.put(30, "Detector Supervision Output");
        eventNames.put(31, "31");
        eventNames.put(32, "Forced Arm By user");
        eventNames.put(33, "Forced Arm By key");
        eventNames.put(34, "Forced Arm By remote");
        eventNames.put(35, "Part Arm By User");
        eventNames.put(36, "Part Arm By Key");
        eventNames.put(37, "Arm Stay By Remote");
        eventNames.put(38, "Arm By User");
        eventNames.put(39, "Arm By Key");
        eventNames.put(40, "Arm By Remote");
        eventNames.put(43, "Area automatically armed");
        eventNames.put(44, "Exit Fault By user");
        eventNames.put(45, "Exit Fault By system");
        eventNames.put(46, "Wireless Device supervised");
        eventNames.put(47, "SuperBus Device polled");
        eventNames.put(48, "Network Device Fuse Restoral");
        eventNames.put(49, "Network Device polled");
        eventNames.put(50, "Panel fuse Restoral");
        eventNames.put(51, "Wireless Device lost");
        eventNames.put(52, "SuperBus Device Lost");
        eventNames.put(53, "Network Device fuse Trouble");
        eventNames.put(54, "Network Device Lost");
        eventNames.put(55, "Panel Fuse Trouble");
        eventNames.put(56, "Fire Alarm");
        eventNames.put(57, "Fire Zone bypass");
        eventNames.put(58, "Fire Cancel");
        eventNames.put(59, "Fire Trouble Restore");
        eventNames.put(60, "Fire Alarm Restore");
        eventNames.put(61, "Fire Supervision Long");
        eventNames.put(62, "Fire Trouble");
        eventNames.put(63, "Fire Alarm Unbypass");
        eventNames.put(64, "Gas Alarm");
        eventNames.put(65, "Gas Alarm bypass");
        eventNames.put(66, "Gas Cancel");
        eventNames.put(67, "Gas Supervision Restore");
        eventNames.put(68, "Gas Alarm Restore");
        eventNames.put(69, "Gas Zone Supervision");
        eventNames.put(70, "Gas Trouble");
        eventNames.put(71, "Gas Alarm Unbypass");
        eventNames.put(72, "Duress Alarm");
        eventNames.put(73, "Duress Alarm Restore");
        eventNames.put(75, "Service In");
        eventNames.put(77, "Service Out");
        eventNames.put(79, "Date/time change");
        eventNames.put(80, "Local programming start");
        eventNames.put(81, "Local programming stop");
        eventNames.put(82, "Line Trouble Restore");
        eventNames.put(83, "Line Trouble");
        eventNames.put(84, "Medical Alarm");
        eventNames.put(85, "Medical Alarm bypass");
        eventNames.put(86, "Madical Cancel");
        eventNames.put(87, "Medical Supervision Restore");
        eventNames.put(88, "Medical Alarm Restore");
        eventNames.put(89, "Medical Supervision long");
        eventNames.put(90, "Medical Trouble");
        eventNames.put(91, "Medical Alarm Unbypass");
        eventNames.put(92, "Loss of Destination polling");
        eventNames.put(93, "Restoral of Destination polling");
        eventNames.put(94, "Area automatically disarmed");
        eventNames.put(95, "Area early open");
        eventNames.put(96, "Disarm By User");
        eventNames.put(97, "Disarm By Key");
        eventNames.put(98, "Disarm By Remote");
        eventNames.put(100, "Disarm Alarm/ By user");
        eventNames.put(101, "Disarm from Alarm By key");
        eventNames.put(102, "Disarm from Alarm By remote");
        eventNames.put(104, "Area late close");
        eventNames.put(105, "Panic Alarm");
        eventNames.put(106, "Panic Silent Alarm");
        eventNames.put(107, "Panic Alarm bypass");
        eventNames.put(108, "Panic Cancel");
        eventNames.put(109, "Panic Trouble Restore");
        eventNames.put(110, "Panic Alarm Restore");
        eventNames.put(111, "Panic Silent Restoral");
        eventNames.put(112, "Panic Supervision");
        eventNames.put(113, "Panic Trouble");
        eventNames.put(114, "Panic Alarm Unbypass");
        eventNames.put(115, "Auxiliary Alarm");
        eventNames.put(116, "Auxiliary Bypass");
        eventNames.put(117, "Auxiliary Cancel");
        eventNames.put(118, "Auxiliary Trouble Restore");
        eventNames.put(119, "Auxiliary Restoral");
        eventNames.put(120, "Auxiliary Supervision");
        eventNames.put(121, "Auxiliary Trouble");
        eventNames.put(122, "Auxiliary Unbypass");
        eventNames.put(123, "Remote programming start");
        eventNames.put(124, "Automatic Destination test call");
        eventNames.put(125, "Panel power up");
        eventNames.put(126, "SuperBus Device CPU restart");
        eventNames.put(127, "Network Device CPU Restart");
        eventNames.put(128, "Remote programming success");
        eventNames.put(129, "Remote programming fail");
        eventNames.put(130, "Manual Destination test call");
        eventNames.put(131, "Tamper Alarm");
        eventNames.put(132, "SuperBus Device Tamper");
        eventNames.put(133, "Wireless Device Tamper");
        eventNames.put(134, "Network Device Tamper");
        eventNames.put(135, "Panel Tamper");
        eventNames.put(136, "Output Device Tamper");
        eventNames.put(137, "Tamper Alarm bypass");
        eventNames.put(138, "Sensor Test Exit");
        eventNames.put(139, "Tamper Alarm Restore");
        eventNames.put(140, "SuperBus Device Tamper Restore");
        eventNames.put(141, "Wireless Device Tamper restor");
        eventNames.put(142, "Network Device Tamper Restore");
        eventNames.put(143, "Panel Tamper Restore");
        eventNames.put(144, "Output Device Tamper Restore");
        eventNames.put(145, "Sensor Test Start");
        eventNames.put(147, "Tamper Alarm Unbypass");
        eventNames.put(148, "Sounder/Relay Alarm");
        eventNames.put(149, "SuperBus Device isolated");
        eventNames.put(150, "Wireless Device isolated");
        eventNames.put(151, "Network Device isolated");
        eventNames.put(152, "Sensor Isolated");
        eventNames.put(153, "SuperBus Device Trouble Restore");
        eventNames.put(154, "Wireless Device Trouble Restore");
        eventNames.put(155, "Network Device Trouble Restore");
        eventNames.put(156, "Sensor Device Trouble Restore");
        eventNames.put(157, "Output Device Trouble Restore");
        eventNames.put(158, "Sounder/Relay Restoral");
        eventNames.put(159, "SuperBus Device Trouble");
        eventNames.put(160, "Wireless Device Trouble");
        eventNames.put(161, "Network Device Trouble");
        eventNames.put(162, "Sensor Trouble");
        eventNames.put(163, "Output Device Trouble");
        eventNames.put(164, "SuperBus Device De-Isolated");
        eventNames.put(165, "Wireless Device De-Isolated");
        eventNames.put(166, "Network Device De-Isolated");
        eventNames.put(167, "Sensor De-Isolate");
        eventNames.put(168, "Water Alarm");
        eventNames.put(169, "Water Alarm Bypass");
        eventNames.put(170, "Water Cancel");
        eventNames.put(171, "Water Supervision Restore");
        eventNames.put(172, "Water Alarm Restore");
        eventNames.put(173, "Water Zone Supervision");
        eventNames.put(174, "Water Trouble");
        eventNames.put(175, "Water Alarm Unbypass");
        eventNames.put(176, "Walk test passed");
        eventNames.put(177, "Walk test Fault");
        eventNames.put(178, "RF Jamming Restore");
        eventNames.put(179, "RF Jamming Fault");
        eventNames.put(180, "Detector Low Battery Restore");
        eventNames.put(181, "Antena Tamper");
        eventNames.put(182, "Two Trip Error (cross-zoning)");
        eventNames.put(183, "Detector Low Battery");
        eventNames.put(184, "Communications Device Fault");
        eventNames.put(184, "Siren Fault");
        eventNames.put(185, "System Battery Trouble By Panel");
        eventNames.put(186, "Siren Fault Restore");
        eventNames.put(187, "Fail To Communicate Restore");
        eventNames.put(188, "System Battery Restoral  By panel");
        eventNames.put(189, "System Battery Restoral  By SuperBus Device");
        eventNames.put(190, "System Battery Restoral  By network Device");
        eventNames.put(191, "System Battery Restoral  By wireless Device");
        eventNames.put(192, "System Battery Restoral  By output Device");
        eventNames.put(193, "Fail to communicate");
        eventNames.put(194, "System Battery Trouble By panel");
        eventNames.put(195, "System Battery Trouble By SuperBus Device");
        eventNames.put(196, "System Battery Trouble By network Device");
        eventNames.put(197, "System Battery Trouble By wireless Device");
        eventNames.put(198, "System Battery Trouble");
        eventNames.put(200, "Freeze Alarm");
        eventNames.put(201, "Freeze Bypass");
        eventNames.put(202, "Freeze Trouble Restore");
        eventNames.put(203, "Freeze Restoral");
        eventNames.put(204, "Freeze Supervision");
        eventNames.put(205, "Freeze UnBypass");
        eventNames.put(206, "Output Activated");
        eventNames.put(207, "Output Restored");
        eventNames.put(208, "User Access Granted");
        eventNames.put(209, "User Access Denied");
        eventNames.put(210, "Engineer Reset OK.");
        eventNames.put(211, "Integrity Check Error (mem corrupt)");
        eventNames.put(212, "Watchdog Check Error (task locked)");
        eventNames.put(213, "Checksum");
        eventNames.put(214, "User added");
        eventNames.put(215, "User Deleted");
        eventNames.put(216, "PIN changed");
        eventNames.put(217, "User PIN Code Tamper Local");
        eventNames.put(218, "User PIN Code Tamper Remote");
        eventNames.put(219, "Zone not tested");
        eventNames.put(220, "Short Supervision Restore By sensor");
        eventNames.put(221, "Ouput dev Short Supervision Restore");
        eventNames.put(222, "Sensor Short Supervision");
        eventNames.put(223, "Output Device Short Supervision");
        eventNames.put(224, "Recovery proc");
        eventNames.put(225, "Autoarm Stopped By user");
        eventNames.put(226, "Autoarm Stopped By system");
        eventNames.put(227, "Swinger Trouble");
        eventNames.put(228, "Swinger Trouble Restore");
        eventNames.put(229, "Freeze detector Trouble");
        eventNames.put(230, "Partition Recent closed");
        eventNames.put(231, "Code Tamper Alarm");
        eventNames.put(232, "Antenna Tamper Restoral");
        eventNames.put(233, "Alarm Cancel");
        eventNames.put(234, "Burglary Supervision Restore");
        eventNames.put(235, "Fire Supervision Restore");
        eventNames.put(236, "Gas Supervision Restore");
        eventNames.put(237, "Medical Supervision Restore");
        eventNames.put(238, "Panic Supervision Restore");
        eventNames.put(239, "Auxiliary Supervision Restore");
        eventNames.put(240, "Water Supervision Restore");
        eventNames.put(241, "Freeze Supervision Restore");
        eventNames.put(242, "No Activity");
        eventNames.put(243, "Fail To Close");
        eventNames.put(244, "Fail To Open");
        eventNames.put(245, "No Usage");
        eventNames.put(246, "Part Armed Night - Arm By User");
        eventNames.put(247, "Part Armed Night - Arm By Key");
        eventNames.put(248, "Arm Night By Remote");
        eventNames.put(249, "Two-way Audio verification session in instant mode");
        eventNames.put(250, "Two-way Audio verification session in call back mode");
        eventNames.put(251, "Exit Fault");
        eventNames.put(252, "System Event");
        eventNames.put(253, "SD Card Low Memory");
        eventNames.put(254, "SD Card Memory OK");
        eventNames.put(255, "AdvisorSync Server Communication Fault");
        eventNames.put(256, "AdvisorSync Server Communication Restore");
        // onCreate logs eventNames.get(257).toString(), which would throw NullPointerException if
        // this entry were missing.
        eventNames.put(257, "User Recorded video");
        eventNames.put(258, "Sensor Open");
        eventNames.put(259, "Sensor Restore");
        // LoadEventsTask uses this map only for ids below 260; ids of 260 or more are shown as
        // their raw number.
        eventNames.put(260, "Max Event");


    }


    /**
     * Closes this screen and opens the home screen chosen by app type and partition count. A
     * keyfob app with one partition goes to KeyfobHome and with more to KeyfobHomeMixed; any other
     * app type goes to RemoteHome or RemoteHomeMixed. comingFrom is passed on. Back is disabled,
     * so this and the partitions button are the ways out.
     */
    public void btnClose_Click(View v) {
        finish();
        if (AppGlobals.appType.equalsIgnoreCase("keyfob")) {
            if (AppGlobals.partitionCount == 1) {
                Intent i = new Intent(EventLogs.this, KeyfobHome.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            } else {
                Intent i = new Intent(EventLogs.this, KeyfobHomeMixed.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            }
        } else {
            if (AppGlobals.partitionCount == 1) {
                Intent i = new Intent(EventLogs.this, RemoteHome.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            } else {
                Intent i = new Intent(EventLogs.this, RemoteHomeMixed.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            }
        }
    }

    /**
     * Replaces this screen with the partition list and passes no extras.
     */
    public void btnPartitions_Click(View v) {
        finish();
        Intent i = new Intent(this, RemotePartitions.class);
        startActivity(i);
    }

    /**
     * Sends the same log request as loadEvents, but keeps the current rows until the screen
     * restarts. On success, the restart is skipped when an alarm or keypad screen is current.
     */
    public void btnRefresh_Click(View v) {
        // to show response for get Events
        String timestamp = serviceClient.currentTimestamp();
        String notifyOn = "";
        if (eventSettings.getHistoryEnabled()) {
            notifyOn = notifyOn + "0";
        }
        if (eventSettings.getPushEnabled()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "1";
            } else {
                notifyOn = notifyOn + ",1";
            }
        }
        if (eventSettings.getSilenced()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "2";
            } else {
                notifyOn = notifyOn + ",2";
            }
        }
        if (eventSettings.getAutoSync()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "3";
            } else {
                notifyOn = notifyOn + ",3";
            }
        }
        if (eventSettings.getNotifyOthers()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "4";
            } else {
                notifyOn = notifyOn + ",4";
            }
        }
        if (eventSettings.getEventsEnabled()) {
            if (TextUtils.isEmpty(notifyOn)) {
                notifyOn = notifyOn + "5";
            } else {
                notifyOn = notifyOn + ",5";
            }
        }
        DebugLog.logInfo(TAG, " notifyOn " + notifyOn);
        String notifyOnResponse = serviceClient.requestNmpLogs(timestamp,notifyOn);
        // Reset for the same reason as in loadEvents, so the new watcher does not act on an old
        // result.
        AppGlobals.eventsStatus = 0;
        //*******************************************request for Log batches*****************************//
        if (notifyOnResponse.compareTo(AppGlobals.requestOk) == 0) {
            // Clears any earlier payload so the poll inside FetchEventsTask waits for the reply to
            // this request.
            AppGlobals.panelResponse="";
            FetchEventsTask fetchEventsTask = new FetchEventsTask(timestamp);
            fetchEventsTask.execute(new String[0]);

            // This uses its own Timer, which is also kept in timer so onPause cancels it.
            final Timer refreshTimer = new Timer();
            if (timer != null)
                timer.cancel();
            timer = refreshTimer;
            refreshTask = new TimerTask() {
                public void run() {
                    if (AppGlobals.eventsStatus == 1) {
                        refreshTimer.cancel();
                        AppGlobals.eventsStatus = 0;
                        // Tests the string form of the current activity for these names, so a
                        // successful refresh never covers an alarm or keypad screen. eventsLoaded
                        // is still set, so the next EventLogs creation displays the fetched logs
                        // without a new request.
                        if (!(AppGlobals.currentActivity.toString().contains("Alarm") || AppGlobals.currentActivity.toString().contains("RemoteAlarm") || AppGlobals.currentActivity.toString().contains("SecurityKeypad_Keyfob") || AppGlobals.currentActivity.toString().contains("SecurityKeypad_RemoteApp"))) {
                            finish();
                            Intent i = new Intent(EventLogs.this, EventLogs.class);
                            startActivity(i);
                        }
                        AppGlobals.eventsLoaded = 1;
                    } else if (AppGlobals.eventsStatus == 2) {
                        // Failure is handled as in loadEvents: the watcher stops and the message
                        // for codes 1, 2 or 4 is shown on the UI thread.
                        AppGlobals.eventsStatus = 0;
                        refreshTimer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                if (AppGlobals.errorCode == 2 || AppGlobals.errorCode == 1)
                                    Toast.makeText(EventLogs.this, AppGlobals.appContext.getString(R.string.error_event_logs_failed), Toast.LENGTH_SHORT).show();
                                else if (AppGlobals.errorCode == 4)
                                    Toast.makeText(EventLogs.this, AppGlobals.appContext.getString(R.string.event_log) + AppGlobals.appContext.getString(R.string.error_access_denied), Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        // About 30 seconds at 300 ms per tick before the watch stops with
                        // errorCode 3 and no message.
                        pollCount++;
                        if (pollCount == 100) {
                            pollCount = 0;
                            refreshTimer.cancel();
                            AppGlobals.errorCode = 3;
                        }
                    }

                }
            };
            // Scheduling on refreshTimer is the same as scheduling on timer, since both refer to
            // the same object.
            refreshTimer.scheduleAtFixedRate(refreshTask, 300, 300);
        } else {
            // A refused request ends the process exactly as in loadEvents.
            Intent i = new Intent(EventLogs.this, SplashScreen_Keyfob.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("Exit", true);
            startActivity(i);
            System.exit(0);
        }
    }

    /**
     * Swallows the back key, so the user leaves only through the on-screen buttons.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Builds the screen, makes sure stored settings exist, starts a log request unless this copy
     * follows a successful fetch, and wires the list adapter and buttons. It then runs
     * LoadEventsTask, which shows AppGlobals.logs as they are now.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_shield);
        overridePendingTransition(0, 0);
        sensorsButton = (Button) findViewById(R.id.btnSensors);
        eventsButton = (Button) findViewById(R.id.btnEvents);
        partitionsButton = (Button) findViewById(R.id.btnPartitions);
        partitionsText = (TextView) findViewById(R.id.txtPartitions);
        filterButton = (ImageView) findViewById(R.id.filter_button);
        progressBar = (ProgressBar) findViewById(R.id.getEvents);
        // The settings row comes from the database. When none exists, a default
        // NotificationSettings is inserted, so the rest of the screen can rely on eventSettings
        // being non-null.
        appManager = AdvisorDatabase.getInstance(AdvisorApp.getContext());
        settingsStore = appManager.getEventSettingsTable();
        eventSettings = settingsStore.getSettings();
        if (eventSettings == null) {
            eventSettings = new NotificationSettings();
            settingsStore.insertSettings(eventSettings);
        }
        // The panel version string is parsed as an int, and only versions above
        // minFilterPanelVersion show the filter and sensors buttons. A non-numeric version makes
        // parseInt throw out of onCreate.
        if (Integer.parseInt(AppGlobals.panelSettings.getPanelVersion()) > AppGlobals.minFilterPanelVersion) {
            filterButton.setVisibility(View.VISIBLE);
            sensorsButton.setVisibility(View.VISIBLE);
        } else {
            filterButton.setVisibility(View.INVISIBLE);
            sensorsButton.setVisibility(View.INVISIBLE);
        }
        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The popup receives the live settings object; the dismiss handler works on a
                // clone of it.
                if (eventSettings != null) {
                    DebugLog.logInfo(TAG, " eventSettingsDetailsBean.isNotifyOnAllEvents() : " + eventSettings.getEventsEnabled() + " eventSettingsDetailsBean.isnotifyOnUser : " + eventSettings.getPushEnabled());
                    showFilterDialog(eventSettings);
                }
            }
        });
        // The fetch runs unless eventsLoaded is set, and the flag is cleared at once. The copy of
        // this screen started after a successful fetch (which sets it) therefore only displays
        // AppGlobals.logs and does not request the logs again.
        if (AppGlobals.eventsLoaded == 0) {
            loadEvents(null);
        }
        AppGlobals.eventsLoaded = 0;
        // With one partition, the partition navigation is hidden, and LoadEventsTask also blanks
        // each row's partition text.
        if (AppGlobals.partitionCount == 1) {
            partitionsButton.setVisibility(View.GONE);
            eventsButton.setVisibility(View.GONE);
            partitionsText.setVisibility(View.GONE);
        } else {
            partitionsButton.setVisibility(View.VISIBLE);
            partitionsText.setVisibility(View.VISIBLE);
            eventsButton.setVisibility(View.VISIBLE);
        }
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.settings_back);
        mainLayout.setBackgroundResource(AppGlobals.backgroundResource);
        // The refresh watcher inspects this value before restarting the screen.
        AppGlobals.currentActivity = this;
        // Must run before LoadEventsTask is started below, because that task reads the map on its
        // background thread.
        buildEventNames();
        DebugLog.logInfo(TAG, "  map.get(257) " + eventNames.get(257).toString());
        eventList = (ListView) findViewById(R.id.eventList);
        // The four view ids receive the name, time, partition and info values; the camera values
        // are read from eventRows directly in getView.
        eventAdapter = new SimpleAdapter(this, eventRows, R.layout.security_shield_row,
                new String[]{"id", timestampKey, partitionKey, "txtinfo",cameraTriggeredKey,cameraFileIdKey},
                new int[]{R.id.txtEventId, R.id.txtTimeStamp, R.id.txtPartitions, R.id.txtInfo}) {

           @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
               // A camera flag of "0" hides the row's icon, and "2" shows the play icon for a
               // recorded clip.
               String cameraTriggered=eventRows.get(position).get(cameraTriggeredKey);
               cameraIcon=(ImageView)v.findViewById(R.id.shielddisplayicon);
               DebugLog.logInfo(TAG," cameraFileId : "+cameraTriggered);
                if(cameraTriggered!=null) {
                    if (cameraTriggered.equals("0")) {
                        cameraIcon.setVisibility(View.INVISIBLE);
                    } else if (cameraTriggered.equals("2")) {
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setBackgroundResource(R.drawable.ic_play);
                    }
                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only rows flagged "2" respond to a tap. They send a recorded-video
                        // request with the file id, the event name, the formatted time and the
                        // info text, with this screen as the caller.
                        if ("2".equals(eventRows.get(position).get(cameraTriggeredKey))) {
                            RecordedVideoRequest recordedVideoRequest = new RecordedVideoRequest();
                            recordedVideoRequest.sendRequest(eventRows.get(position).get(cameraFileIdKey), eventRows.get(position).get("id"), eventRows.get(position).get(timestampKey), eventRows.get(position).get("txtinfo"), "EventLogs", 0, EventLogs.this);
                        }
                    }
                });
                return v;
            }
        };
        eventList.setAdapter(eventAdapter);
        DebugLog.logInfo(TAG, "eventListView clicked setAd");
        // Runs on every creation. On a first creation the fetch has only just started, so the rows
        // come from whatever AppGlobals.logs held before; the restarted copy shows the new logs.
        LoadEventsTask loadEventtask = new LoadEventsTask();
        loadEventtask.execute();
        // Turns the current AppGlobals.errorCode into display text in lastEventText whenever a
        // message arrives; -1 leaves the text unchanged.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (AppGlobals.errorCode != -1) {
                    lastEventText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
                }
            }
        };

        sensorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logInfo(TAG, "btnSensors " + AppGlobals.panelSettings.isSensorNotificationsEnabled());
                // Sensor lists open only when sensor notifications are enabled in the panel
                // settings; otherwise a toast asks the user to enable them.
                if (AppGlobals.panelSettings.isSensorNotificationsEnabled()) {
                    Intent intent = new Intent(EventLogs.this, SensorsListActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(EventLogs.this, "Please enable sensor notifications in global settings to continue", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Dismisses the progress dialog and cancels the current watcher task; FetchEventsTask's own
     * timer is not touched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (refreshTask != null)
            refreshTask.cancel();
    }

    /**
     * Leaving the screen cancels both the watcher task and its timer, so a fetch finishing later
     * cannot finish or restart this screen. FetchEventsTask's poll keeps running until a payload
     * arrives or 50 ticks pass.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(refreshTask!=null)
            refreshTask.cancel();
        if(timer!=null)
            timer.cancel();
    }

    /*
     * This class is to load the Events into the list
     */
    private class LoadEventsTask extends AsyncTask<Void, HashMap<String, String>, Void> {
        @Override
        public void onPreExecute() {
        }

        /**
         * Copies AppGlobals.logs into row maps on a background thread and hands each row to the UI
         * thread with publishProgress. Any exception stops the loop and shows "Improper
         * response..". Rows already published stay in the list.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                DebugLog.logInfo("", "Globals.eventLogCount" + AppGlobals.eventLogCount);
                // Caps the rows at 20: 35 logs give 20 rows, 7 give 7, and a count of 0 or less
                // gives none.
                if (AppGlobals.eventLogCount > 20) {
                    eventLogCount = 20;
                } else {
                    eventLogCount = AppGlobals.eventLogCount;
                }
                if (AppGlobals.eventLogCount > 0) {
                    eventIndex = 0;
                    while (eventIndex < eventLogCount) {
                        HashMap<String, String> map = new HashMap<>();
                        DebugLog.logInfo(TAG, "Event Id:" + AppGlobals.logs[eventIndex].eventId);
                        // A missing id is written back into AppGlobals.logs as "252", which the
                        // map labels "System Event".
                        if (AppGlobals.logs[eventIndex].eventId == null) {
                            AppGlobals.logs[eventIndex].eventId = "252";
                        }
                        // A non-numeric id throws here, and the outer catch ends the loop with the
                        // toast.
                        eventId = Integer.parseInt(AppGlobals.logs[eventIndex].eventId);
                        // Ids below 260 show their label, or the raw id when no label exists: "9"
                        // shows "Burglar Alarm", while "42" shows "42". Ids of 260 or more always
                        // show the raw id.
                        if (eventId < 260) {
                            map.put("id", eventNames.get(eventId) != null ? eventNames.get(eventId) : AppGlobals.logs[eventIndex].eventId);
                        } else {
                            map.put("id", AppGlobals.logs[eventIndex].eventId);
                        }
                        // formatTimestamp already catches parse errors, so this catch is a second
                        // fallback to the raw value.
                        try {
                            map.put(timestampKey, formatTimestamp(AppGlobals.logs[eventIndex].timestamp));
                        } catch (Exception e) {
                            map.put(timestampKey, AppGlobals.logs[eventIndex].timestamp);
                        }
                        map.put(partitionKey, AppGlobals.logs[eventIndex].partition);
                        // A single-partition panel shows no partition number, so the value is
                        // blanked.
                        if (AppGlobals.partitionCount == 1) {
                            map.put(partitionKey, "");
                        }
                        // The camera keys are added only when present; getView then reads them as
                        // null and leaves the icon alone.
                        if (AppGlobals.logs[eventIndex].cameraTriggered != null) {
                            map.put(cameraTriggeredKey, AppGlobals.logs[eventIndex].cameraTriggered);
                        }
                        if (AppGlobals.logs[eventIndex].cameraFileId != null) {
                            map.put(cameraFileIdKey, AppGlobals.logs[eventIndex].cameraFileId);
                        }
                        DebugLog.logInfo(TAG, "Globals.logs[count].info" + AppGlobals.logs[eventIndex].info);
                        // A trailing "|" is removed once: "Zone 1|" becomes "Zone 1". A missing
                        // info value becomes an empty string.
                        if (AppGlobals.logs[eventIndex].info != null) {
                            // strip a trailing separator
                            if (AppGlobals.logs[eventIndex].info.endsWith("|")) {
                                map.put("txtinfo", AppGlobals.logs[eventIndex].info.substring(0, AppGlobals.logs[eventIndex].info.length() - 1));
                            } else {
                                map.put("txtinfo", AppGlobals.logs[eventIndex].info);
                            }
                        } else {
                            map.put("txtinfo", "");
                        }
                        // Hands the row to onProgressUpdate on the UI thread, so eventRows is only
                        // changed on that thread.
                        publishProgress(map);
                        eventIndex++;
                    }
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EventLogs.this, "Improper response..", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
            return null;
        }

        // This is called each time you call publishProgress()
        @Override
        protected void onProgressUpdate(HashMap<String, String>... progressValue) {
            // Called on the UI thread once for each publishProgress call, with that single row
            // map.
            appendRow(progressValue);
        }

        /**
         * Inflates a new standalone row and, for a single-partition panel, sets that view's
         * partition text to GONE.
         */
        protected void hidePartitionLabel(Void result) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = inflater.inflate(R.layout.security_shield_row, null);
            TextView v = (TextView) vi.findViewById(R.id.txtPartitions);
            if (AppGlobals.partitionCount == 1) {
                v.setVisibility(View.GONE);
            }
        }

        // Runs on the UI thread
        protected void appendRow(HashMap<String, String>... progressValue) {
            // Adds the row to the shared backing list and tells the adapter, so the list grows one
            // row at a time while the task runs.
            eventRows.add(progressValue[0]);
            eventAdapter.notifyDataSetChanged();
        }

        @Override
        // This is called in UI thread after work is complete
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after every row has been handed over.
            hidePartitionLabel(result);
        }
    }

    /*
     * This class is to fetch events from the server
     */
    private class FetchEventsTask extends AsyncTask<Object, Object, Object> {

        /**
         * The request timestamp, passed to parseEventsResponse so the reply can be checked against
         * the request it answers.
         */
        private String requestPayload;

        /**
         * One timer per task. It stops when a payload is handled or after 50 unanswered ticks.
         */
        private Timer pollTimer = new Timer();
        private int pollAttempts = 0;

        /**
         * Creates a new ProgressDialog in the activity field. The watchers call
         * progressDialog.isShowing() without a null check, and each request creates this task
         * before its watcher starts.
         */
        public FetchEventsTask(String timestamp) {

            this.requestPayload = timestamp;
            progressDialog = new ProgressDialog(EventLogs.this);
        }

        /**
         * Schedules the poll and returns null at once, so doInBackground ends immediately and the
         * real waiting happens on pollTimer's thread.
         */
        public String startStatusPolling(String... parameters) {


            try {
                TimerTask pollTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A payload counts only if it is longer than two characters and contains
                        // "<EventId>". handleResponse clears panelResponse and cancels the timer,
                        // so the same payload is handled only once.
                        if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains("<EventId>")) {
                            // we got the content
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            handleResponse(AppGlobals.panelResponse);
                        } else {
                            // 50 ticks of 300 ms, 15 seconds. The poll then stops without setting
                            // eventsStatus, so the activity watcher ends later through its own
                            // 30-second limit.
                            pollAttempts++;
                            // 15 sec timeout
                            if (pollAttempts == 50) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(pollTask, 300, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Parses the payload and reports the outcome through AppGlobals.eventsStatus, 1 for
         * success and 2 for failure, which the activity watcher acts on. A null response does
         * nothing.
         */
        public void handleResponse(String response) {

            if (response != null) {
                pollTimer.cancel();
                String eventReq = null;

                //******************this get the status of get actions****************
                eventReq = serviceClient.parseEventsResponse(response, requestPayload, AppGlobals.sessionToken);
                // Cleared right after parsing so no later poll tick sees this payload again.
                AppGlobals.panelResponse = "";
                if (eventReq.equals(AppGlobals.successResult)) {
                    AppGlobals.eventsStatus = 1;
                    DebugLog.logInfo("", "Events achived");
                } else {
                    // Failure: the spinner is hidden on the UI thread. On success it stays
                    // visible, because the screen is about to restart.
                    AppGlobals.eventsStatus = 2;
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //******************the below are the status messages
                    if (eventReq.equals("")) {
                        AppGlobals.errorCode = 2;
                    } else if (eventReq.equals("Error in xml")) {
                        AppGlobals.errorCode = 2;

                    } else {
                        try {
                            AppGlobals.errorCode = Integer.parseInt(eventReq);
                            DebugLog.logInfo("Login", "" + AppGlobals.errorCode);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        @Override
        public Object doInBackground(Object... params) {
            // execute(new String[0]) passes that String array itself as params, so the cast
            // succeeds.
            return startStatusPolling((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            // startStatusPolling always returns null, so this call hits handleResponse's null
            // check and does nothing. Results arrive through the poll instead.
            handleResponse((String) result);
        }

        @Override
        public void onPreExecute() {
            // Shows the spinner on the UI thread before polling starts. handleResponse hides it
            // only on failure.
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancelled() {
        }
    }


}
