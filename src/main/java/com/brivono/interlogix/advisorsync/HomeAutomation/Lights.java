/*
 * Lists every light in AppGlobals.lightList as a row with a status icon, on and off buttons and,
 * for dimmers, a seek bar, and sends switch or dim requests to the panel through PanelXmlClient.
 * onCreate turns each LightInfo into a LightRow that holds the drawables, enabled flags and level,
 * and LightAdapter binds those rows and attaches the control listeners. After a request is sent,
 * SendRequestTask shows a progress dialog and polls AppGlobals.panelResponse every 300 ms, then
 * turns the reply into AppGlobals.requestState and errorCode. A second timer in the listener polls
 * requestState and reacts, often by relaunching this screen. If the send fails or an exception is
 * thrown, the session is reset and the app goes to the keyfob splash screen.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Classes.LightInfo;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHomeMixed;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Lights extends ExitMenuActivity {

    /**
     * Each new SendRequestTask replaces this dialog, so it always belongs to the latest request.
     * onPause, onDestroy and the response poll dismiss it.
     */
    public ProgressDialog progressDialog;
    private PanelXmlClient apiClient = PanelXmlClient.getInstance();
    private int lastState = 0;
    /**
     * Counts the 300 ms ticks of the listener timer that waits on AppGlobals.requestState. It is
     * reset to 0 before each request and is shared by every row. When it reaches
     * AppGlobals.pollLimit, that timer stops.
     */
    private int pollCount = 0;
    /**
     * Comes from the ComingFrom extra in onCreate. It picks the plain or Mixed home screen in
     * btnClose_Click and is passed on each time this screen relaunches itself.
     */
    private String comingFrom = "";
    private Helper sessionManager = new Helper();
    private String statusMessage = "";
    /**
     * Built in onCreate on the main thread. Timer threads send it an empty message, and it toasts
     * the text for AppGlobals.errorCode unless that code is -1.
     */
    private Handler messageHandler;
    /**
     * Raw seek bar progress at the moment of the last release. The dimmer timer rounds it down to
     * a ten and stores it back into the row once the panel accepts the request.
     */
    private int dimmerProgress = 0;
    /**
     * Position of the row whose dimmer was released last, read from that row's progress label tag.
     * The dimmer timer uses it to update the matching LightRow.
     */
    private int selectedIndex;
    /**
     * Holds one LightRow per lightList entry, in the same order, built once in onCreate. The
     * adapter keeps this same list, so a changed row shows on its next bind.
     */
    private ArrayList<LightRow> rows = new ArrayList<>();
    private ListView listView;
    private LightAdapter adapter;

    /**
     * 0 gives 0, 1 to 9 give 10, and 99 gives 100. Any other value is cut down to a multiple of
     * ten, e.g. 47 gives 40.
     */
    private double roundToTen(double value, double _10x) {
        if (value < 10 && value != 0) {
            return 10;
        } else if (value == 99) {
            return 100;
        } else
            return 10 * Math.floor(value / 10);
    }

    /**
     * The back key does nothing here, so leaving goes through the close button's routing to a home
     * screen.
     */
    @Override
    public void onBackPressed() {
        // Ignore back key
    }

    public void btnClose_Click(View view) {
        // finish() only marks the screen to close, so starting the next screen after it still
        // works. Connection types 2 and 3 return to a keyfob home and types 4 and 5 to a remote
        // home; any other type just closes.
        this.finish();
        if (AppGlobals.connectionType == 2 || AppGlobals.connectionType == 3) {
            // The choice between the plain and Mixed home screen rests on this screen's own
            // ComingFrom extra. The extra handed on is AppGlobals.comingFrom, not this field.
            if (comingFrom.equals("KeyfobHome")) {
                Intent i = new Intent(this, KeyfobHome.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            } else {
                Intent i = new Intent(this, KeyfobHomeMixed.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            }
        } else if (AppGlobals.connectionType == 4 || AppGlobals.connectionType == 5) {
            if (comingFrom.equals("RemoteHome")) {
                Intent i = new Intent(this, RemoteHome.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            } else {
                Intent i = new Intent(this, RemoteHomeMixed.class);
                i.putExtra("ComingFrom", AppGlobals.comingFrom);
                startActivity(i);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing here keeps it from outliving the activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause while a request is pending removes the dialog, but the poll timers keep running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lights);
        overridePendingTransition(0, 0); //No animation
        RelativeLayout backView = (RelativeLayout) findViewById(R.id.settings_back);
        backView.setBackgroundResource(AppGlobals.backgroundResource);
        // Registers this screen as the app-wide current activity before the list is built.
        AppGlobals.currentActivity = this;
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras: every launch shown here puts a ComingFrom string, and
        // without extras getExtras returns null and onCreate throws.
        comingFrom = extras.getString("ComingFrom");
        // The count is refreshed from the list on every creation. If it is zero, the list is not
        // set up and only a toast is shown.
        AppGlobals.lightCount = AppGlobals.lightList.size();
        if (AppGlobals.lightCount > 0) {
            listView = (ListView) findViewById(R.id.eventList);

            // These settings let the buttons and seek bar inside a row take touches instead of the
            // row itself.
            listView.setItemsCanFocus(true);
            listView.setFocusable(false);
            listView.setFocusableInTouchMode(false);
            listView.setClickable(false);

            // On every change of scroll state, the first visible position and its pixel offset are
            // saved in AppGlobals. That lets a relaunch after a request reopen the list at the
            // same place.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    AppGlobals.lightsScrollPosition = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    // With no child views yet, the offset falls back to 0.
                    AppGlobals.lightsScrollOffset = (v == null) ? 0 : v.getTop();
                }
            });

            // Each light becomes a LightRow at the same position. A status other than "0", "1" or
            // "2" leaves the row at Java defaults: resource ids 0, every control disabled,
            // visibility 0 (View.VISIBLE) and level 0.
            for (int i = 0; i < AppGlobals.lightCount; i++) {
                LightInfo light = AppGlobals.lightList.get(i);
                LightRow row = new LightRow();
                row.label = light.name;
                row.position = i;
                if (light.status.equals("0")) { // Lamp is online
                    row.statusIcon = R.drawable.status_green;
                    // State "0" is the value the on button sends. So for a light in that state,
                    // only the off button is active and the dimmer can move; state "1" is the
                    // reverse, with the dimmer locked. Any other state leaves both buttons at
                    // their defaults.
                    if (light.state.equals("0")) {
                        row.onBackground = R.drawable.light_on_enabled;
                        row.onEnabled = false;
                        row.onClickable = false;
                        row.offBackground = R.drawable.light_off_disabled;
                        row.offEnabled = true;
                        row.offClickable = true;
                        row.dimmerEnabled = true;
                    } else if (light.state.equals("1") || light.status.equals("1")) {
                        row.onBackground = R.drawable.light_on_disabled;
                        row.onEnabled = true;
                        row.onClickable = true;
                        row.offBackground = R.drawable.light_off_enabled;
                        row.offEnabled = false;
                        row.offClickable = false;
                        row.dimmerEnabled = false;
                    }
                    // A dimLevel of "-1" marks a plain switch, so the bar and its percentage are
                    // hidden. Any other value must parse as an int, or onCreate throws
                    // NumberFormatException.
                    if (light.dimLevel.equals("-1")) { // This lamp is a switch, not a dimmer
                        row.dimmerVisibility = View.GONE;
                        row.labelVisibility = View.GONE;
                        row.dimmerEnabled = false;
                        row.level = 0;
                    } else {  // This lamp is a dimmer.
                        row.dimmerVisibility = View.VISIBLE;
                        row.labelVisibility = View.VISIBLE;
                        row.level = Integer.parseInt(light.dimLevel);
                    }
                } else if (light.status.equals("1")) {  // Lamp is not online
                    row.statusIcon = R.drawable.status_orange;
                    row.onEnabled = false;
                    row.onClickable = false;
                    row.onBackground = R.drawable.light_disabled_blurred;
                    row.offEnabled = false;
                    row.offClickable = false;
                    row.offBackground = R.drawable.light_disabled_blurred;
                    row.level = 0;
                    row.dimmerEnabled = false;
                    if (light.dimLevel.equals("-1")) { // This lamp is a switch, not a dimmer
                        row.dimmerVisibility = View.GONE;
                        row.labelVisibility = View.GONE;
                        row.level = 0;
                    } else { // This lamp is a dimmer.
                        row.dimmerVisibility = View.VISIBLE;
                        row.labelVisibility = View.VISIBLE;
                        row.level = Integer.parseInt(light.dimLevel);
                    }
                } else if (light.status.equals("2")) { // Lamp is faulted.
                    row.statusIcon = R.drawable.status_orange;

                    row.onEnabled = false;
                    row.onClickable = false;
                    row.onBackground = R.drawable.light_disabled_blurred;
                    row.offEnabled = false;
                    row.offClickable = false;
                    row.offBackground = R.drawable.light_disabled_blurred;
                    row.level = 0;
                    row.dimmerEnabled = false;
                    if (light.dimLevel.equals("-1")) { // This lamp is a switch, not a dimmer
                        row.dimmerVisibility = View.GONE;
                        row.labelVisibility = View.GONE;
                        row.level = 0;
                    } else { // This lamp is a dimmer.
                        row.dimmerVisibility = View.VISIBLE;
                        row.labelVisibility = View.VISIBLE;
                        row.level = Integer.parseInt(light.dimLevel);
                    }
                }
                rows.add(row);
            }
            adapter = new LightAdapter(this, rows);
            listView.setAdapter(adapter);
            // Restores the scroll place saved by the scroll listener. On a first visit this uses
            // whatever AppGlobals holds, 0 by default.
            listView.setSelectionFromTop(AppGlobals.lightsScrollPosition, AppGlobals.lightsScrollOffset);
        } else {
            // If AppGlobals.appContext is null, getString throws, and the toast is skipped without
            // an error.
            try {
                Toast.makeText(this, AppGlobals.appContext.getString(R.string.light_removed), Toast.LENGTH_SHORT).show();
            } catch (NullPointerException npe) {
            }
        }

        // Only messages sent from the poll timers reach this handler. An errorCode of -1 means
        // there is nothing to report.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (AppGlobals.errorCode != -1) {
                    statusMessage = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
                    Toast.makeText(Lights.this, statusMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Binds rows to list item views and wires each row's controls to panel requests. The holder
     * field is replaced on every bind and reread from view tags inside the listeners.
     */
    private class LightAdapter extends BaseAdapter {
        private final String adapterTag = "CustomAdapter";
        private Activity activity;
        private ArrayList<LightRow> rows;
        private LayoutInflater inflater = null;
        private ViewHolder holder = null;

        public LightAdapter(Activity owner, ArrayList<LightRow> rows) {
            activity = owner;
            this.rows = rows;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return rows.size();
        }

        /**
         * Returns the position itself; the row data is reached through the rows list.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each view is inflated and its holder cached in the view's tag only once. Every bind then
         * resets all visual properties, tags and listeners, because a recycled view may still
         * carry another row's state.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LightRow row = rows.get(position);

            View vi = convertView;
            if (vi == null) {
                vi = inflater.inflate(R.layout.lights_dimmer_row, parent, false); // Instantiate row item from custom xml list
                holder = new ViewHolder();

                holder.statusIcon = ((ImageView) vi.findViewById(R.id.lights_lamps_lightColor));
                holder.lampLabel = ((TextView) vi.findViewById(R.id.lights_txtView_lamp));
                holder.onButton = ((Button) vi.findViewById(R.id.lights_btn_lamp_on));
                holder.offButton = ((Button) vi.findViewById(R.id.lights_btn_lamp_off));
                holder.progressLabel = ((TextView) vi.findViewById(R.id.progress));
                holder.dimmerBar = ((SeekBar) vi.findViewById(R.id.lights_seekBar_dimmer));
                // The seek bar's tag points back to the holder, so its listener can reach the
                // percentage label of the row it belongs to.
                holder.dimmerBar.setTag(holder);
                holder.progressLabel.setTag(row.position);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // Set the status icon
            holder.statusIcon.setBackgroundResource(row.statusIcon);

            // Set the label
            holder.lampLabel.setText(row.label);

            // On button Settings
            holder.onButton.setBackgroundResource(row.onBackground);
            holder.onButton.setEnabled(row.onEnabled);
            holder.onButton.setClickable(row.onClickable);

            // Off button settings
            holder.offButton.setBackgroundResource(row.offBackground);
            holder.offButton.setEnabled(row.offEnabled);
            holder.offButton.setClickable(row.offClickable);

            // Setting the dimmer level
            holder.dimmerBar.setEnabled(row.dimmerEnabled);
            // The stored level is shown rounded through roundToTen. For example, 47 shows as 40, 5
            // as 10 and 99 as 100.
            holder.dimmerBar.incrementProgressBy(10);
            holder.dimmerBar.setProgress((int) roundToTen(row.level, 10));
            holder.dimmerBar.setVisibility(row.dimmerVisibility);
            holder.dimmerBar.setTag(holder);

            // Setting the percentage indicator
            holder.progressLabel.setText("" + (int) roundToTen(row.level, 10));
            holder.progressLabel.setVisibility(row.labelVisibility);
            // The label's tag is reset on every bind because a recycled view may still hold an
            // earlier row's position. The dimmer release reads this tag to find the lightList
            // entry.
            holder.progressLabel.setTag(row.position);

            // A new listener is set on every bind and replaces the one left by the view's earlier
            // row.
            holder.dimmerBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            holder = (ViewHolder) seekBar.getTag();
                            // Integer division cuts the live value down to a ten while dragging:
                            // for example, progress 57 shows as 50.
                            int level = progress / 10;
                            level *= 10;
                            holder.progressLabel.setText("" + level);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            try {
                                holder = (ViewHolder) seekBar.getTag();
                                // The row is found through the label tag, not the seek bar. The
                                // tag is kept current by getView on each bind.
                                selectedIndex = (int) holder.progressLabel.getTag();
                                LightInfo updateLightItem = AppGlobals.lightList.get(selectedIndex);
                                pollCount = 0;
                                // A request is sent only for an online lamp. For other lamps,
                                // nothing is sent and the bar stays where it was dropped.
                                if (updateLightItem.status.equals("0")) { // Lamp is online...
                                    String timeStamp = apiClient.currentTimestamp();
                                    String uniqueID = updateLightItem.uniqueId;
                                    String index = updateLightItem.index; // index
                                    int level = 0;

                                    // The level sent is the progress cut down to a ten. For
                                    // example, 99 sends 90 and 5 sends 0.
                                    level = seekBar.getProgress() / 10;
                                    level *= 10;
                                    dimmerProgress = seekBar.getProgress();
                                    // The timestamp doubles as the request key that
                                    // SendRequestTask uses to match the panel's reply.
                                    String requestResult = apiClient.setLightDimLevel(uniqueID, index,
                                            timeStamp, "" + level);
                                    if (requestResult.compareTo(AppGlobals.sendSuccess) == 0) {
                                        // SendRequestTask turns the reply into
                                        // AppGlobals.requestState. This timer checks that value
                                        // every 300 ms, starting after 300 ms, so a timeout comes
                                        // after about pollLimit × 300 ms.
                                        new SendRequestTask(timeStamp).execute();
                                        final Timer timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (AppGlobals.requestState == 1) {
                                                    timer.cancel();
                                                    AppGlobals.requestState = 0;
                                                    // The row keeps the level sent, so a rebind shows it.
                                                    rows.get(selectedIndex).level = dimmerProgress / 10 * 10;
                                                } else if (AppGlobals.requestState == 2) {
                                                    // On rejection the screen relaunches, so the bar
                                                    // returns to the level held in AppGlobals.lightList.
                                                    AppGlobals.requestState = 0;
                                                    timer.cancel();
                                                    finish();
                                                    Intent i = new Intent(Lights.this, Lights.class);
                                                    i.putExtra("ComingFrom", comingFrom);
                                                    startActivity(i);
                                                } else {
                                                    pollCount++;
                                                    if (pollCount == AppGlobals.pollLimit) {
                                                        pollCount = 0;
                                                        timer.cancel();
                                                        finish();
                                                        Intent i = new Intent(Lights.this, Lights.class);
                                                        i.putExtra("ComingFrom", comingFrom);
                                                        startActivity(i);
                                                        // Code 3 is the same code the response poll sets
                                                        // when no reply comes in time.
                                                        AppGlobals.errorCode = 3;
                                                    }
                                                }
                                            }
                                        }, 300, 300);
                                    } else {
                                        // If the send fails, the session is reset and the keyfob
                                        // splash opens with CLEAR_TOP and the EXIT extra.
                                        sessionManager.reset();
                                        Intent intent = new Intent(Lights.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        startActivity(intent);
                                    }
                                }
                            } catch (Exception ex) {
                                // Any exception on this path takes the same route as a failed
                                // send, for example a row index outside lightList or a null field.
                                sessionManager.reset();
                                Intent intent = new Intent(Lights.this, SplashScreen_Keyfob.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);
                                startActivity(intent);
                            }
                        }
                    });

            holder.onButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position comes from where the button sits in the list. A view
                            // that is no longer attached gives INVALID_POSITION, and then the
                            // click is ignored.
                            int clickedIndex = listView.getPositionForView(v);
                            holder = (ViewHolder) v.getTag();
                            if (clickedIndex != ListView.INVALID_POSITION) {
                                LightInfo updateLightItem = AppGlobals.lightList.get(clickedIndex);
                                try {
                                    pollCount = 0;
                                    String timeStamp = apiClient.currentTimestamp();
                                    String uniqueID = updateLightItem.uniqueId;
                                    String index = updateLightItem.index; // index
                                    // The on button sends switch value "0".
                                    String requestResult = apiClient.setLightSwitch(uniqueID, index, timeStamp, "0");
                                    if (requestResult.compareTo(AppGlobals.sendSuccess) == 0) {
                                        new SendRequestTask(timeStamp).execute();
                                        final Timer timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // On success the screen is relaunched so the row shows
                                                // the state in AppGlobals.lightList, which the panel's
                                                // light event updates; rejection or timeout only stop
                                                // polling.
                                                if (AppGlobals.requestState == 1) {
                                                    timer.cancel();
                                                    AppGlobals.requestState = 0;
                                                    finish();
                                                    Intent i = new Intent(Lights.this, Lights.class);
                                                    i.putExtra("ComingFrom", comingFrom);
                                                    startActivity(i);
                                                } else if (AppGlobals.requestState == 2) {
                                                    AppGlobals.requestState = 0;
                                                    timer.cancel();
                                                } else {
                                                    pollCount++;
                                                    if (pollCount == AppGlobals.pollLimit) {
                                                        pollCount = 0;
                                                        timer.cancel();
                                                        AppGlobals.errorCode = 3;
                                                    }
                                                }
                                            }
                                        }, 300, 300);
                                    } else {
                                        sessionManager.reset();
                                        Intent intent = new Intent(Lights.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        startActivity(intent);
                                        // System.exit ends the process right after the splash
                                        // screen is asked for.
                                        System.exit(0);
                                    }
                                } catch (Exception ex) {
                                    sessionManager.reset();
                                    Intent intent = new Intent(Lights.this, SplashScreen_Keyfob.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("EXIT", true);
                                    startActivity(intent);
                                    System.exit(0);
                                }
                            }
                        }
                    }
            );

            // Follows the same request and polling flow as the on button, but sends "1".
            holder.offButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int clickedIndex = listView.getPositionForView(v);
                            if (clickedIndex != ListView.INVALID_POSITION) {
                                LightInfo updateLightItem = AppGlobals.lightList.get(clickedIndex);
                                holder = (ViewHolder) v.getTag();
                                try {
                                    pollCount = 0;
                                    String timeStamp = apiClient.currentTimestamp();
                                    String uniqueID = updateLightItem.uniqueId;
                                    String index = updateLightItem.index; // index
                                    String requestResult = apiClient.setLightSwitch(uniqueID, index,
                                            timeStamp, "1");
                                    if (requestResult.compareTo(AppGlobals.sendSuccess) == 0) {
                                        new SendRequestTask(timeStamp).execute();
                                        final Timer timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (AppGlobals.requestState == 1) {
                                                    timer.cancel();
                                                    AppGlobals.requestState = 0;
                                                    finish();
                                                    Intent i = new Intent(Lights.this, Lights.class);
                                                    i.putExtra("ComingFrom", comingFrom);
                                                    startActivity(i);
                                                } else if (AppGlobals.requestState == 2) {
                                                    AppGlobals.requestState = 0;
                                                    timer.cancel();
                                                } else {
                                                    pollCount++;
                                                    if (pollCount == AppGlobals.pollLimit) {
                                                        pollCount = 0;
                                                        timer.cancel();
                                                        AppGlobals.errorCode = 3;
                                                    }
                                                }
                                            }
                                        }, 300, 300);
                                    } else {
                                        sessionManager.reset();
                                        Intent intent = new Intent(Lights.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        startActivity(intent);
                                        System.exit(0);
                                    }
                                } catch (Exception ex) {
                                    sessionManager.reset();
                                    Intent intent = new Intent(Lights.this, SplashScreen_Keyfob.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("EXIT", true);
                                    startActivity(intent);
                                    System.exit(0);
                                }
                            }
                        }
                    }
            );
            return vi;
        }
    }  //End of Adapter Class

    /**
     * Caches one row's child views so that recycled views skip findViewById.
     */
    private static class ViewHolder {
        public ImageView statusIcon;
        public TextView lampLabel;
        public SeekBar dimmerBar;
        public Button onButton;
        public Button offButton;
        public TextView progressLabel;
    } // End ViewHolder

    /**
     * Holds a row's display state, worked out once from LightInfo: drawable ids, enabled and
     * clickable flags, View visibility constants, the dim level from dimLevel and the row's
     * position in lightList.
     */
    private static class LightRow {
        int statusIcon;
        String label;
        int onBackground;
        int offBackground;
        boolean onEnabled;
        boolean offEnabled;
        boolean onClickable;
        boolean offClickable;
        int dimmerVisibility;
        boolean dimmerEnabled;
        int labelVisibility;
        int level;
        int position;
    }

    /**
     * Shows a modal progress dialog and polls for the panel's reply on its own timer. requestKey
     * is the request timestamp, used to pick this request's status out of the response.
     */
    private class SendRequestTask extends AsyncTask<String, Integer, String> {
        private String requestKey;
        private String response;
        Timer pollTimer = new Timer();

        public SendRequestTask(String key) {
            requestKey = key;
            // Creating the dialog here, before execute, means the dialog exists when onPreExecute
            // configures and shows it.
            progressDialog = new ProgressDialog(Lights.this);
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_req));
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.rotate));
            // The user cannot dismiss the dialog; only the response poll or a pause or destroy of
            // the activity closes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params) {
            try {
                TimerTask doPoll = new TimerTask() {
                    int i = 0;

                    @Override
                    public void run() {
                        // A panelResponse longer than two characters counts as a reply; an empty
                        // or shorter one keeps polling. After pollLimit empty ticks, the timer
                        // stops with errorCode 3 and posts a toast through messageHandler.
                        if (AppGlobals.panelResponse.length() > 2) {
                            pollTimer.cancel();
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            handleResponse(AppGlobals.panelResponse);
                        } else {
                            i++;
                            if (i == AppGlobals.pollLimit) {
                                i = 0;
                                pollTimer.cancel();
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                AppGlobals.errorCode = 3;
                                messageHandler.sendEmptyMessage(0);
                            }
                        }
                    }
                };
                // Setting the delay before looking at the return value
                pollTimer.scheduleAtFixedRate(doPoll, 300, 300);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Parses the status for requestKey and AppGlobals.responseTag, then maps it as follows. A
         * success status gives requestState 1. An empty status gives state 1 with errorCode 2 and
         * no toast. Any other status gives state 2 with its code toasted.
         */
        public void handleResponse(String result) {
            if (result != null) {
                pollTimer.cancel();
                response = apiClient.parseResponseStatus(AppGlobals.panelResponse, requestKey, AppGlobals.responseTag);
                // Clearing the shared reply buffer keeps the next request's poll from taking this
                // reply as its own.
                AppGlobals.panelResponse = "";
                try {
                    if (response.compareTo(AppGlobals.successStatus) == 0) {
                        AppGlobals.requestState = 1;
                        // The success status becomes the error code. If it does not parse as an
                        // int, the catch still leaves requestState at 1 but sets code 3 and shows
                        // a toast.
                        AppGlobals.errorCode = Integer.parseInt(response);
                    } else {
                        // State 2 is set before parsing. A non-numeric rejection status therefore
                        // still leaves state 2 while the catch sets code 3.
                        AppGlobals.requestState = 2;
                        if (response.equals("")) {
                            AppGlobals.requestState = 1;
                            AppGlobals.errorCode = 2;
                        } else {
                            AppGlobals.errorCode = Integer.parseInt(response);
                            messageHandler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppGlobals.errorCode = 3;
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Always receives null from doInBackground, so this call changes nothing.
            handleResponse(result);
        }
    }
}  // End of Light Activity
