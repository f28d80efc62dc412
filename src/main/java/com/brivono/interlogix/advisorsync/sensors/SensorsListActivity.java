/*
 * Shows the current panel's active sensors in a list. Each row has a toggle that sets the sensor's
 * armed flag and a long-press popup of notification choices, and every change is pushed to the
 * panel. A change goes out through PanelXmlClient.setSensorNotify with a timestamp as the request
 * id. If the client reports the request as sent, a SensorUpdateTask polls the shared
 * AppGlobals.panelResponse string until a reply naming that id arrives or the poll limit is
 * reached. Success saves the settings to the sensor table and reloads the list through
 * onSensorUpdated; each failure goes through revertToggle.
 */
package com.brivono.interlogix.advisorsync.sensors;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.EventLogs;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemotePartitions;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.SensorSettings;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.SensorDao;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SensorsListActivity extends ExitMenuActivity implements View.OnClickListener {

    private Button closeButton;
    private Button eventsButton;
    private Button partitionsButton;

    private ListView sensorsListView;

    /**
     * Database handle and its sensor table, set in onCreate and used again by onSensorUpdated to
     * save and reload.
     */
    private AdvisorDatabase sensorManager;
    private SensorDao sensorStore;

    /**
     * Loaded in onCreate and replaced in onSensorUpdated. It can be null, which the adapter treats
     * as an empty list.
     */
    private ArrayList<SensorSettings> sensors; //array list for active sensors
    private String logTag = SensorsListActivity.class.getSimpleName();
    private SensorAdapter adapter;
    private PanelXmlClient panelClient = PanelXmlClient.getInstance();
    /**
     * Set to this in onCreate. The adapter, popup and task use it as their Context, so it must be
     * set before any row is drawn or any task is built.
     */
    private SensorsListActivity activity;


    /**
     * Keeps its own reference to the list, which updateSensors replaces. Rows are built from the
     * SensorSettings objects in that list, so edits to those objects show on the next redraw.
     */
    private class SensorAdapter extends BaseAdapter {

        private ArrayList<SensorSettings> sensors;

        public SensorAdapter(ArrayList<SensorSettings> sensors) {
            this.sensors = sensors;
        }

        public SensorSettings getSensorAt(int position) {
            return this.sensors.get(position);
        }

        /**
         * Swapping the list and calling notifyDataSetChanged makes the ListView redraw every
         * visible row from the new data.
         */
        public void updateSensors (ArrayList<SensorSettings> sensors){
            this.sensors = sensors;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, so the ListView draws nothing instead of failing.
            return this.sensors != null ? this.sensors.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return getSensorAt(i);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SensorSettings sensor = getSensorAt(position);
            // Inflates only when the ListView has no recycled row to reuse. A recycled row still
            // carries its old listeners, which the lines below replace so they act on this
            // position's sensor.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.sensors_list_row, parent, false);
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.sensorNameTextView);
            final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.sensorToggle);

            String sensorName = "";
            // A null or empty name shows as blank text.
            if (!TextUtils.isEmpty(sensor.getName())) sensorName = sensor.getName();

            nameTextView.setText(sensorName);
            // The toggle mirrors the stored armed flag, so any redraw after a revert or reload
            // resets it from the data.
            toggle.setChecked(sensor.getArmed());
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.logInfo(logTag, "sending a request to panel to update user settings # isEnabled:"+toggle.isChecked());
                    // Writes the new state onto the list's sensor object before sending. The
                    // request therefore carries it, and revertToggle can flip it back on failure.
                    sensor.setArmed(toggle.isChecked());
                    // The timestamp is the request id that the poller later looks for in the panel
                    // reply.
                    String requestId = panelClient.currentTimestamp();
                    String status = panelClient.setSensorNotify(requestId, sensor, AppGlobals.currentPanel.getRequestKey());
                    DebugLog.logInfo(logTag, "Sending sensor settings request - status: "+status);
                    // Only a "sent" status starts polling. Any other status fails at once, without
                    // waiting.
                    if (status.equalsIgnoreCase(AppGlobals.requestSentStatus)) {
                        new SensorUpdateTask(requestId, sensor, toggle, true).execute(new Void[0]);
                    } else {
                        revertToggle(true, sensor, toggle);
                    }
                }
            });
            toggle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and flip the toggle.
                    if (toggle.isChecked()) {
                        showSensorSettingsDialog(sensor);
                    } else {
                        Toast.makeText(activity, "Please enable the toggle button to access settings", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
            return convertView;
        }
    }

    /**
     * Builds a popup of six checkboxes seeded from the sensor's settings. The changed values are
     * sent only when the popup is dismissed.
     */
    private void showSensorSettingsDialog(final SensorSettings sensor) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_sensor_settings, null);
        // Sizes the popup to 75% of the screen; integer math multiplies before dividing. For
        // example, 1080 x 1920 pixels gives 1080*75/100 = 810 by 1920*75/100 = 1440.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels*75/100;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels*75/100;

        // Focusable so the checkboxes and the back key receive input while the popup is open.
        final PopupWindow window = new PopupWindow(dialogLayout, width, height, true);
        window.setOutsideTouchable(false);
        window.setFocusable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // tint the dialog with a color taken from the background image
        android.support.v7.graphics.Palette.from(BitmapFactory.decodeResource(this.getResources(), AppGlobals.backgroundResource)).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(android.support.v7.graphics.Palette palette) {
                // Palette generation runs in the background and calls back later. The popup may
                // therefore show before its color is applied, and it keeps its layout background
                // when the image has no vibrant swatch.
                android.support.v7.graphics.Palette.Swatch vibrant = palette.getVibrantSwatch();
                if (vibrant != null) {
                    dialogLayout.findViewById(R.id.dialogMainView).setBackgroundColor(vibrant.getRgb());
                }

                if (palette.getDarkVibrantSwatch() != null) {
                }
            }
        });
        ImageView closeImageView = (ImageView) dialogLayout.findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });

        final CheckBox notifyOnOpenBox = (CheckBox) dialogLayout.findViewById(R.id.notifyOnOpenCB);
        final CheckBox notifyOnCloseBox = (CheckBox) dialogLayout.findViewById(R.id.notifyOnCloseCB);
        final CheckBox notifyOnTamperBox = (CheckBox) dialogLayout.findViewById(R.id.notifyOnTamperCB);

        // Seeding from the stored values means an unchanged box resends the same value on
        // dismissal.
        notifyOnOpenBox.setChecked(sensor.getNotifyOnOpen());
        notifyOnCloseBox.setChecked(sensor.getNotifyOnClose());
        notifyOnTamperBox.setChecked(sensor.getNotifyOnTamper());

        final CheckBox notifyByEmailBox = (CheckBox) dialogLayout.findViewById(R.id.notifyByEmailCB);
        final CheckBox notifyByTextBox = (CheckBox) dialogLayout.findViewById(R.id.notifyByTextCB);
        final CheckBox notifyByPushBox = (CheckBox) dialogLayout.findViewById(R.id.notifyByPushCB);

        notifyByEmailBox.setChecked(sensor.getNotifyByEmail());
        notifyByTextBox.setChecked(sensor.getNotifyByText());
        notifyByPushBox.setChecked(sensor.getNotifyByPush());

        // Runs on every dismissal, including the close icon, so each close sends a request even
        // when no box changed.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                DebugLog.logInfo(logTag, "sending a request to panel to update user settings...");
                // Works on a field-by-field copy, so the sensor in the list stays as stored until
                // the panel confirms. On success, onSensorUpdated saves this copy.
                SensorSettings updatedSettings = (SensorSettings) sensor.clone();
                updatedSettings.setNotifyOnOpen(notifyOnOpenBox.isChecked());
                updatedSettings.setNotifyOnClose(notifyOnCloseBox.isChecked());
                updatedSettings.setNotifyOnTamper(notifyOnTamperBox.isChecked());
                updatedSettings.setNotifyByEmail(notifyByEmailBox.isChecked());
                updatedSettings.setNotifyByText(notifyByTextBox.isChecked());
                updatedSettings.setNotifyByPush(notifyByPushBox.isChecked());

                String requestId = panelClient.currentTimestamp();
                String status = panelClient.setSensorNotify(requestId, updatedSettings, AppGlobals.currentPanel.getRequestKey());
                DebugLog.logInfo(logTag, "Sending sensor settings request - status: "+status);
                if (status.equalsIgnoreCase(AppGlobals.requestSentStatus)) {
                    // A null toggle and fromToggle false make the outcome handlers skip all toggle
                    // work, leaving only the toast and, on success, the save and reload.
                    new SensorUpdateTask(requestId, updatedSettings, null, false).execute(new Void[0]);
                } else {
                    revertToggle(false, updatedSettings, null);
                }
            }
        });

        window.showAtLocation((View) findViewById(R.id.titleView), Gravity.CENTER, findViewById(R.id.titleView).getTop()-30, findViewById(R.id.titleView).getTop());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loaded layout must contain every view id looked up below, or those lookups return
        // null.
        setContentView(R.layout.activity_sensor_notifications);
        LinearLayout layout = (LinearLayout) findViewById(R.id.Sensornotificationbackground);

        layout.setBackgroundResource(AppGlobals.backgroundResource);

        this.activity = this;

        sensorManager = AdvisorDatabase.getInstance(AdvisorApp.getAppContext());
        sensorStore = sensorManager.getSensorsTable();
        // Requires AppGlobals.currentPanel to be set before this screen opens.
        sensors = sensorStore.getActiveSensors(AppGlobals.currentPanel.getPanelId());

        String arraySize = "0";
        // Logs "0" when the query returns null.
        if (sensors != null) arraySize = ""+sensors.size();
        DebugLog.logInfo(logTag, "activeSensorsAL: "+arraySize);

        closeButton = (Button) findViewById(R.id.btnClose);
        sensorsListView = (ListView) findViewById(R.id.sensorsListView);
        eventsButton = (Button) findViewById(R.id.btnEvents);
        partitionsButton = (Button) findViewById(R.id.btnPartitions);

        closeButton.setOnClickListener(this);
        eventsButton.setOnClickListener(this);
        partitionsButton.setOnClickListener(this);
        adapter = new SensorAdapter(sensors);
        sensorsListView.setAdapter(adapter);

        // The button is hidden only when the panel reports exactly one partition. Any other count,
        // zero included, shows it.
        if(AppGlobals.partitionCount==1)
        {
            partitionsButton.setVisibility(View.GONE);
        }
        else
        {
            partitionsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnEvents:
                // Finishing after starting the next screen removes this one from the back stack,
                // so Back does not return here.
                startActivity(new Intent(activity, EventLogs.class));
                finish();
                break;
            case R.id.btnPartitions:
                startActivity(new Intent(activity, RemotePartitions.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress dialog and polls the shared response string on a Timer. doInBackground only
     * schedules the timer and returns null, so onPostExecute hands handleResponse a null response
     * and its empty branch runs. The real outcome comes from the timer task.
     */
    private class SensorUpdateTask extends AsyncTask {
        private ProgressDialog progressDialog;
        private Timer pollTimer = new Timer();
        /**
         * Counts timer runs that found no matching reply.
         */
        private int pollCount = 0;
        private String requestId;
        private SensorSettings settings;
        private ToggleButton toggle;
        private boolean fromToggle;

        public SensorUpdateTask(String requestId, SensorSettings settings, ToggleButton toggle, boolean fromToggle) {
            this.requestId = requestId;
            this.settings = settings;
            this.toggle = toggle;
            this.fromToggle = fromToggle;
            // Created here, so activity must already be set.
            this.progressDialog = new ProgressDialog(activity);
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                pollTimer.cancel();

                //dismiss the dilog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // checkSensorSettings reads AppGlobals.panelResponse rather than the response
                // argument. It must therefore run before that global is cleared just below.
                String ret_code = panelClient.checkSensorSettings(AppGlobals.panelResponse, requestId, AppGlobals.responseStatusKey);
                DebugLog.logInfo(logTag, "sensors response status:" +ret_code);

                // Clearing the global stops later polls, including those of other tasks, from
                // matching this reply again.
                AppGlobals.panelResponse = "";
                try {
                    if(ret_code.compareTo(AppGlobals.successCode) == 0)
                    {// senser updated succesfully
                        // Called from the timer thread, so every view and toast change is posted
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSensorUpdated(fromToggle, settings, toggle);
                            }
                        });
                    }
                    else {
                        // An empty code is recorded as error 2; any other code is parsed as a
                        // number. A non-numeric code throws, and the catch below records error 3
                        // and reverts.
                        if (ret_code.equals("")) {
                            AppGlobals.errorCode = 2;
                        } else {
                            AppGlobals.errorCode = Integer.parseInt(ret_code);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                revertToggle(fromToggle, settings, toggle);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppGlobals.errorCode = 3;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            revertToggle(fromToggle, settings, toggle);
                        }
                    });
                }
            } else {  // if response is not received
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setIndeterminate(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            // Skips showing while the activity is finishing, since its window is going away.
            if(!activity.isFinishing()){
                progressDialog.show();
            }
        }

        protected String startPolling (Void... params) {
            try {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A match needs more than two characters, this request's id and "status=".
                        // A reply to any other request counts as a miss.
                        if ((AppGlobals.panelResponse.length() > 2) && (AppGlobals.panelResponse.contains(requestId)) && (AppGlobals.panelResponse.contains("status="))) {
                            pollTimer.cancel();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            handleResponse(AppGlobals.panelResponse);
                        } else {
                            pollCount++;
                            // Uses ==, and the timer is cancelled here, so the limit fires once.
                            // For example, a limit of 10 means giving up after about 10 x 300 ms =
                            // 3 seconds.
                            if (pollCount == AppGlobals.maxPollCount) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                pollTimer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        revertToggle(fromToggle, settings, toggle);
                                    }
                                });
                            }
                        }
                    }
                };
                // First run after 300 ms, then every 300 ms at a fixed rate, on the Timer's own
                // thread.
                pollTimer.scheduleAtFixedRate(timerTask, 300, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected String doInBackground(Object[] objects) {
            // The cast holds because every execute call in this class passes new Void[0].
            return startPolling((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }
    }

    /**
     * Saves the confirmed settings, then reloads the whole list from the table so the rows show
     * stored data. On the toggle path, it also sets the toggle to the confirmed armed value.
     */
    private void onSensorUpdated(boolean fromToggle, SensorSettings settings, ToggleButton toggle) {
        Toast.makeText(activity, "Updated sensor settings successfully", Toast.LENGTH_LONG).show();
        // update database with this data
        sensorStore.updateSensor(settings);
        // Reloading replaces the list objects, so the adapter no longer refers to the sensor
        // instances the listeners were built with.
        sensors = sensorStore.getActiveSensors(AppGlobals.currentPanel.getPanelId());
        adapter.updateSensors(sensors);
        if (fromToggle && toggle != null) toggle.setChecked(settings.getArmed());
    }

    /**
     * Shows the failure toast on every path, whether it came from the toggle or from the popup.
     */
    private void revertToggle(boolean fromToggle, SensorSettings settings, ToggleButton toggle) {
        Toast.makeText(activity, "Unable to update sensor settings to panel, please try again...", Toast.LENGTH_LONG).show();
        if (fromToggle && toggle != null) {
            // Flips armed back to the value before the tap, which the tap stored in the sensor.
            // For example, a tap that turned it on ends with armed false and the rows redrawn.
            // The dialog path passes no toggle, so only the toast shows.
            settings.setArmed(!settings.getArmed());
            adapter.notifyDataSetChanged();
        }
    }
}
