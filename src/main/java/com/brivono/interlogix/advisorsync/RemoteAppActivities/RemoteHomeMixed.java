/*
 * Runs the remote app's home screen, which shows the arm state, five sensor-group tiles, and light
 * and lock icons, and whose button handlers open other screens. Requests go out through the
 * PanelXmlClient singleton, and replies land in the shared string AppGlobals.readData. Most inner
 * AsyncTasks poll that buffer every 300 ms with a Timer until a marker tag appears, then parse it
 * and publish a result code in an AppGlobals field, 1 for done and 2 for failed. Click handlers
 * run a second 300 ms timer that watches that code, then update the UI or move to another
 * activity. On first creation a chain runs: lights, then locks, then sensors. Several failures to
 * send a request end the app through the splash screen with an EXIT extra.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.LightInfo;
import com.brivono.interlogix.advisorsync.Classes.SessionManager;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Helper.ArmDisarmMenu;
import com.brivono.interlogix.advisorsync.Helper.ArmOption;
import com.brivono.interlogix.advisorsync.HomeAutomation.CameraScreen;
import com.brivono.interlogix.advisorsync.HomeAutomation.DealerInfo;
import com.brivono.interlogix.advisorsync.HomeAutomation.Doors;
import com.brivono.interlogix.advisorsync.HomeAutomation.Lights;
import com.brivono.interlogix.advisorsync.HomeAutomation.Thermostats;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.Menu.SettingsPopup;
import com.brivono.interlogix.advisorsync.PushNotifications.PushNotificationHandler;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.adapter.AagListAdapter;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.push.WifiConnector;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteHomeMixed extends ExitMenuActivity implements View.OnLongClickListener
{
    public static int listPosition = 0;
    public static int listOffset = 0;

    private GoogleCloudMessaging gcm;
    private com.microsoft.windowsazure.messaging.NotificationHub notificationHub;
    private String gcmSenderId = "YOUR_GCM_SENDER_ID";
    private String notificationHubName = "YOUR_NOTIFICATION_HUB_NAME";
    /**
     * Read once when the activity object is built, so AppGlobals.notificationHubConnection must
     * already be non-null by then; a null value makes construction throw before onCreate runs.
     * Only registerWithNotificationHub uses the trimmed string.
     */
    private String hubConnectionString = AppGlobals.notificationHubConnection.trim();
    /**
     * Spinner for the at-a-glance request only. Each AagRequestTask replaces it in its constructor
     * and shows it in onPreExecute. It is dismissed on a matching reply, on timeout or in onPause.
     */
    private ProgressDialog loadingDialog;
    private Handler messageHandler;
    /**
     * Shared spinner that CameraTask, ThermostatTask, LightsStatusTask, LightToggleTask and
     * DealerInfoTask each replace in their constructors, so after several requests this field
     * refers only to the newest dialog. Dismiss checks in the click-handler timers, onPause and
     * onDestroy reach only that newest one. The field stays null until the first such task is
     * built, hence the null checks.
     */
    private ProgressDialog progressDialog;
    private String comingFrom = "";
    private TextView modeText;

    View popupView;
    ImageView popupCloseButton;
    ImageView ataglanceCloseButton;
    RelativeLayout popupLayout;
    ImageButton lightImageButton;
    ImageButton cameraImageButton;

    private float screenDensity;

    /**
     * Guard for btnDoor_Click, so a second tap while a lock request is in flight does nothing.
     * Each outcome of that request clears it: ok, failed, timeout and a refused send. CameraTask's
     * "5" branch and the no-camera toast in btnCameraClick clear it as well.
     */
    private boolean doorBusy = false;
    /**
     * Singleton client that sends each panel request made here; onCreate points its handler at
     * this activity's main-thread handler.
     */
    private PanelXmlClient panelConnection = PanelXmlClient.getInstance();
    /**
     * Tick counter shared by the timers started in onCreate, btnDoor_Click, requestLockStatus,
     * btnLight_Click, btnThermostat_Click and btnCameraClick. It is reset to 0 only when one of
     * them reaches its limit, so a timer that ends on a result leaves its count for the next one.
     * The inner task classes declare their own pollCount, which hides this field inside them.
     */
    private int pollCount = 0;
    private int spareCounter = 0;
    private Button lightsButton;
    private Button doorStatusButton;
    private Button windowStatusButton;
    private Button motionStatusButton;
    private Button propertyStatusButton;
    private Button assetsStatusButton;

    private Button doorLockButton;

    private TextView doorStatusText;
    private TextView windowStatusText;
    private TextView motionStatusText;
    private TextView propertyStatusText;
    private TextView assetsStatusText;

    TextView ataglanceTitle ;
    ListView ataglanceList;

    private Button shieldButton;
    /**
     * Set in onCreate from the "param" entry that onSaveInstanceState writes as 1; it stays 0 on a
     * fresh start.
     */
    protected int savedParam;
    ArmDisarmMenu armDisarmMenu;
    SettingsPopup modeMenu;
    private Button modeButton;
    private Button armButton;


    /**
     * Reset before the thermostat and light-toggle paths leave for the splash screen after a
     * failed send.
     */
    private SessionManager sessionManager = new SessionManager();
    private TextView armStatusText;
    private TextView armHintText;
    private String toastMessage = "";
    /**
     * Id of the latest thermostat request. ThermostatTask.onResult reads this field, not its own
     * copy, to match the reply.
     */
    private String thermostatId = "";
    private PopupWindow modePopup = null;
    /**
     * Per-instance flag for requestSensorStatus. A new instance starts false, so each creation can
     * send one sensor request.
     */
    private boolean statusRequested = false;

    // Leaves the app when Wi-Fi gets disabled
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The key and values follow WifiManager. "wifi_state" is EXTRA_WIFI_STATE, and the
            // default 4 is WIFI_STATE_UNKNOWN, used when the extra is missing. Case 1 is
            // WIFI_STATE_DISABLED. Enabling, enabled and unknown states fall to default and do
            // nothing.
            switch (intent.getIntExtra("wifi_state", 4)) {
                case 1:
                    RemoteHomeMixed.this.finish();
                    Toast.makeText(AppGlobals.appContext,
                            "Mobile lost connection with panel.Please turn on the Wifi and try again.", Toast.LENGTH_LONG).show();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    RemoteHomeMixed.this.getParent().finish();
                    RemoteHomeMixed.this.finish();
                    System.exit(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tints the app popup from the colors of a drawable resource. Palette runs asynchronously, so
     * the callback reads popupView and popupLayout when it fires, not when this method is called.
     * Both must be set first, and a popup opened in between gets the colors instead. With no
     * vibrant swatch, the popup keeps its layout colors; with one, popupView takes the swatch RGB
     * and popupLayout its body-text color.
     */
    private void applyScreenPalette(final int imageForPalette) {
        final Bitmap    bitmap1 = BitmapFactory.decodeResource(getResources(), imageForPalette);

        final android.support.v7.graphics.Palette.PaletteAsyncListener callback1 = new android.support.v7.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(final android.support.v7.graphics.Palette paletteIs) {
                final android.support.v7.graphics.Palette.Swatch swatch1 = paletteIs.getVibrantSwatch();

                if (swatch1 != null) {
                    popupView.setBackgroundColor(swatch1.getRgb());

                    popupLayout.setBackgroundColor(swatch1.getBodyTextColor());
                }

                final android.support.v7.graphics.Palette.Swatch muted = paletteIs.getDarkVibrantSwatch();
            }
        };

        // generate(listener) computes the palette off the main thread and calls onGenerated back
        // on it, so the tint lands after the popup is already visible.
        android.support.v7.graphics.Palette.from(bitmap1).generate(callback1);
    }


    /**
     * Shows the at-a-glance list for one sensor group in a popup, using the given title. Errors
     * while building it are only printed.
     */
    private void showAtaglancePopup(final String title)
    {
        DebugLog.logInfo("clicked on AAG", "clicked on AAG");
        try {
            getApplicationContext();
            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = layoutInflater.inflate(R.layout.ataglance_screen_popup,
                    (ViewGroup) findViewById(R.id.popup_elementscreen));

            // The popup spans the full screen width and 75% of the height, taken from the system
            // display metrics. On a 1920-pixel-tall screen that is 1920*75/100 = 1440 pixels.
            // Multiplying first matters: heightPixels*(75/100) would be 0 in integer math. The
            // true argument makes the window focusable, so it takes key and touch input.
            final PopupWindow popupWindow = new PopupWindow(popupView, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels*75/100, true);

             popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
             // Dismisses on a touch outside the window and consumes it. Any other event returns
             // false, so the popup's own views still receive it.
             popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                 @Override
                 public boolean onTouch(View v, MotionEvent event) {
                     if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                         popupWindow.dismiss();
                         return true;
                     }
                     return false;
                 }
             });

            popupWindow.showAtLocation(popupView, Gravity.BOTTOM,  popupView.getTop() - 30, popupView.getTop());
            popupWindow.showAsDropDown(popupView);
            // Global flag that other code can read while the at-a-glance popup is open. The
            // dismiss listener below clears it, whether the close button, an outside touch or
            // anything else dismissed the popup.
            AppGlobals.aagPopupShowing = true;
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                  @Override
                  public void onDismiss() {
                          AppGlobals.aagPopupShowing = false;
                      }
                  });

            // popupLayout must be assigned before applyAtaglancePalette starts, since its
            // asynchronous callback colors this view.
            popupLayout = (RelativeLayout)popupView.findViewById(R.id.ll);
            applyAtaglancePalette(AppGlobals.backgroundResource);

            ataglanceCloseButton = (ImageView) popupView.findViewById(R.id.Application_Ataglance_close_button);
            ataglanceCloseButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    popupWindow.dismiss();
                }
            });
            ataglanceTitle = (TextView) popupView.findViewById(R.id.AtaglanceTitle);
            ataglanceTitle.setText(title);
            ataglanceList =(ListView) popupView.findViewById(R.id.AAG_listView);
            // The adapter is kept in AppGlobals and rebuilt each time the popup opens. The title
            // tells it which sensor group the list shows, and it is handed this activity and the
            // list view.
            AppGlobals.aagAdapter = new AagListAdapter(this.getApplicationContext() ,R.layout.list_item_card,title);
            AppGlobals.aagAdapter.setActivity(this);
            AppGlobals.aagAdapter.setListView(ataglanceList);
            ataglanceList.setAdapter(AppGlobals.aagAdapter);
            AppGlobals.aagAdapter.notifyDataSetChanged();
            AppGlobals.aagAdapter.notifyDataSetInvalidated();
        } catch (Exception e) {
            // A failure while inflating or wiring the popup is only printed. By this point the
            // window may already be showing, with a list that is only partly set up.
            e.printStackTrace();
        }
    }


    /**
     * Same tinting as applyScreenPalette, applied to the at-a-glance popup. It relies on
     * showAtaglancePopup having set popupView and popupLayout before the call.
     */
    private void applyAtaglancePalette(final int imageForPalette) {
        final Bitmap    bitmap1 = BitmapFactory.decodeResource(getResources(), imageForPalette);

        final android.support.v7.graphics.Palette.PaletteAsyncListener callback1 = new android.support.v7.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(final android.support.v7.graphics.Palette paletteIs) {
                final android.support.v7.graphics.Palette.Swatch swatch1 = paletteIs.getVibrantSwatch();

                if (swatch1 != null) {
                    popupView.setBackgroundColor(swatch1.getRgb());

                    popupLayout.setBackgroundColor(swatch1.getBodyTextColor());
                }

                final android.support.v7.graphics.Palette.Swatch muted = paletteIs.getDarkVibrantSwatch();
            }
        };

        android.support.v7.graphics.Palette.from(bitmap1).generate(callback1);
    }

    /**
     * Marks a sensor group as not configured: background alpha 120 of 255, about 47% opaque, and
     * white "N/A" text. The alpha goes on whatever drawable the button holds now; nothing here
     * changes that drawable.
     */
    public void showUnavailable(TextView text, Button but)
    {
        but.getBackground().setAlpha(120);
        text.setTextColor(Color.WHITE);
        text.setText("N/A");
    }

    /**
     * Dismissing both spinners here keeps them from staying attached to a window that is going to
     * the background. Either may still be null if its task never ran.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Returning false leaves a long press unhandled by this listener, so the view's normal click
     * handling still applies.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putInt("param", 1);
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers for push messages on an AsyncTask thread, because gcm.register blocks on the
     * network. It routes incoming notifications to PushNotificationHandler, gets a GCM
     * registration id for the sender id, and registers that id with the notification hub under the
     * tag stored in prefs. On any exception the tag is cleared to an empty string, so the next
     * onCreate for a supported panel takes the WifiConnectTask path instead. The returned
     * exception is not read.
     */
    public void registerWithNotificationHub()
    {

        new AsyncTask<Object, Object, Object>()
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                try
                {

                    com.microsoft.windowsazure.notifications.NotificationsManager.handleNotifications(AppGlobals.appContext, gcmSenderId, PushNotificationHandler.class);
                    gcm = GoogleCloudMessaging.getInstance(AppGlobals.appContext);
                    notificationHub = new com.microsoft.windowsazure.messaging.NotificationHub(notificationHubName, hubConnectionString, AppGlobals.appContext);

                    String registrationID = gcm.register(gcmSenderId);
                    String tagname = AppGlobals.prefs.getTag();
                    notificationHub.register(registrationID, tagname);
                }
                catch (Exception e)
                {
                    AppGlobals.prefs.setTag("");
                    e.printStackTrace();
                    return e;
                }
                return null;
            }
        }.execute(null, null, null);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Builds the screen, wires the panel handler and starts the first panel traffic. The
     * once-per-process flags in AppGlobals (lightHomeScreen, lightsRequested, lockStatusRequested)
     * decide whether the sensor request and the lights, locks, sensors chain run again when this
     * screen is created anew.
     */
    @Override
    public void onCreate(Bundle savedInstaceState) {

        super.onCreate(savedInstaceState);
        setContentView(R.layout.remote_home_screen_mixed);
        // Passing 0 for both animations makes the switch into this screen instant.
        overridePendingTransition(0, 0);
        // Published globally so other code, WifiConnectTask here for one, can reach the visible
        // activity.
        AppGlobals.currentActivity = this;
        AppGlobals.remoteHomeActive = true;

        RelativeLayout ll = (RelativeLayout)findViewById(R.id.settings_back);
        ll.setBackgroundResource(AppGlobals.backgroundResource);

        // The Intent must carry extras with a "ComingFrom" string. getExtras() returns null when
        // there are no extras, and a missing key leaves comingFrom null; either way a
        // NullPointerException follows, here or in the arm-state checks below.
        Bundle extras = getIntent().getExtras();
        comingFrom = extras.getString("ComingFrom");

        DebugLog.logInfo("RemoteHomeMixed", "HRDC LOG :: GLOBALS.ARM_STATUS: Remote home MIXED 212 600" + comingFrom);

        final DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

        screenDensity = metrics.density;

        if (savedInstaceState != null) {
            int myParam = savedInstaceState.getInt("param");
            savedParam = myParam;
        }

        // 3600000 ms is one hour (60 × 60 × 1000).
        AppGlobals.refreshInterval = 3600000L;

        doorStatusButton = (Button) findViewById(R.id.home_doorClosed);
        windowStatusButton = (Button) findViewById(R.id.home_windowClosed);
        motionStatusButton = (Button) findViewById(R.id.home_noMotion01);
        propertyStatusButton = (Button) findViewById(R.id.home_noChange);
        assetsStatusButton = (Button) findViewById(R.id.btn_noMotion02);
        armButton = (Button) findViewById(R.id.homeArm_btnDisArm);
        shieldButton = (Button) findViewById(R.id.btnShield);

        doorStatusText = (TextView) findViewById(R.id.txt_home_doorClosed);
        windowStatusText = (TextView) findViewById(R.id.txt_home_windowClosed);
        motionStatusText = (TextView) findViewById(R.id.txt_home_noMotion01);
        propertyStatusText = (TextView) findViewById(R.id.txt_home_noChange);
        assetsStatusText = (TextView) findViewById(R.id.txt_home_noMotion02);
        modeText = (TextView) findViewById(R.id.mode_text);

        modeMenu = new SettingsPopup(this);
        modeButton = (Button) findViewById(R.id.mode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeMenu.show();
            }
        });

        // Main-looper handler that the panel client posts to. Each bundle key acts as a flag whose
        // value must equal the key's own name, compared without case. One message can carry
        // several keys and so trigger several requests, each with a fresh timestamp from
        // currentTimestamp as its id.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                if (inputMessage != null) {
                    String updateAag = inputMessage.getData().getString("updateAAG");
                    String servicePlanStatus = inputMessage.getData().getString("Serviceplanstatus");
                    String advisorIp = inputMessage.getData().getString("AdvisorIP");
                    DebugLog.logInfo("RemoteHomeMixed", "updateAAG :  Serviceplanstatus  AdvisorIP " + updateAag + servicePlanStatus + advisorIp);

                    //update images and statuses etc after messages from panel
                    if (updateAag != null && updateAag.equalsIgnoreCase("updateAAG")) {
                        // Redraws the tiles from the globals the panel client updated, then asks
                        // for system info.
                        refreshStatusButtons();
                        String timestamp = panelConnection.currentTimestamp();
                        panelConnection.requestSystemInfo(timestamp);
                    }
                    if (advisorIp != null && advisorIp.equalsIgnoreCase("AdvisorIP")){
                        DebugLog.logInfo("RemoteHomeMixed", "send firmwareversion");
                        String timestamp = panelConnection.currentTimestamp();
                        panelConnection.requestCurrentVersions(timestamp);
                    }
                    if (servicePlanStatus != null && servicePlanStatus.equalsIgnoreCase("Serviceplanstatus")) {
                        String timestamp = panelConnection.currentTimestamp();
                        panelConnection.requestServicePlan(timestamp);
                    }

                }
            }

        };
        // Replaces whatever handler the singleton held, so panel messages now reach this instance.
        panelConnection.setHandler(handler);
        DebugLog.logInfo("RemoteHomeMixed", "Globals.LIGHT_HOME_SCREEN "+AppGlobals.lightHomeScreen);
        // Sent once per process, because the flag is global and set right after. onCreate already
        // runs on the UI thread, so runOnUiThread executes the runnable at once, before the rest
        // of onCreate.
        if (!AppGlobals.lightHomeScreen) {
            runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    String timestamp = panelConnection.currentTimestamp();
                    panelConnection.requestSensors(timestamp, "");
                    refreshStatusButtons();
                    AppGlobals.lightHomeScreen = true;
                }
            });
        }
        try {
            DebugLog.logInfo("getTag()", "Globals.appPrefs.getTag()" + AppGlobals.isHubPanel+AppGlobals.isCompactPanel+AppGlobals.isPartitionPanel+AppGlobals.prefs.getPanelVersion().trim()+AppGlobals.prefs.getTag()+"Globals.Pushnotificationreg "+AppGlobals.pushNotificationReg);
            // Push setup applies only to hub, compact or partition panels with a version of 196 or
            // higher. Example: " 201 " trims to 201 and qualifies; "195" is skipped; a non-numeric
            // version throws NumberFormatException, which the catch below swallows. An empty
            // stored tag starts WifiConnectTask; otherwise registration starts once per process,
            // marked by pushNotificationReg.
            if(AppGlobals.isHubPanel||AppGlobals.isCompactPanel||AppGlobals.isPartitionPanel){
                if(Integer.parseInt(AppGlobals.prefs.getPanelVersion().trim()) >= 196) {
                    DebugLog.logInfo("RemoteHomeMixed", AppGlobals.prefs.getTag().length()+" Globals.Pushnotificationreg "+AppGlobals.pushNotificationReg);
                    if(AppGlobals.prefs.getTag().length()<=0){
                        new WifiConnectTask().execute();
                    }
                    else if(AppGlobals.pushNotificationReg==0){
                        registerWithNotificationHub();
                        // Set right after the task starts, not after it succeeds. A failed
                        // registration instead clears the tag, which sends the next attempt
                        // through WifiConnectTask.
                        AppGlobals.pushNotificationReg=1;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // More than one partition selects the multi-partition shield image; with one or none, the
        // layout image stays.
        if(AppGlobals.partitionCount>1) {
            shieldButton.setBackgroundResource(R.drawable.for_shield_multipartition);
        }
        refreshStatusButtons();

        doorLockButton = (Button) findViewById(R.id.btnDoor);

        armStatusText = (TextView) findViewById(R.id.homeArm_txtView_side);
        armHintText = (TextView) findViewById(R.id.homeArm_txtView_down);
        DebugLog.logInfo("RemoteHomeMixed", "Coming from Globals.ARM_STATUS_PREVIOUS " + comingFrom + "Globals.ARM_STATUS_PREVIOUS " + AppGlobals.previousArmMode);
        // The arm label, button image and hint come from comingFrom first. previousArmMode is used
        // only when comingFrom matches none of the five modes, and if neither matches, the layout
        // defaults stay. Only away and disarm set the hint text. btnLock_Click and the arm menu
        // later compare this label against localized strings, so it decides where those buttons
        // lead.
        if (comingFrom.equals(AppGlobals.armMixed)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.mixed));
            armButton.setBackgroundResource(R.drawable.for_arm_mixed);

        } else if (comingFrom.equals(AppGlobals.armStay)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.stay));
            armButton.setBackgroundResource(R.drawable.for_arm_stay);
        } else if (comingFrom.equals(AppGlobals.armNight)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.night));
            armButton.setBackgroundResource(R.drawable.for_arm_night);
        } else if (comingFrom.equals(AppGlobals.armAway)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.away));
            armButton.setBackgroundResource(R.drawable.for_arm_away);
            armHintText.setText(AppGlobals.appContext.getString(R.string.press_to_disarm));
        } else if (comingFrom.equals(AppGlobals.armDisarm)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.disarm));
            armButton.setBackgroundResource(R.drawable.for_disarm);
            armHintText.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
        } else if (AppGlobals.previousArmMode.equals(AppGlobals.armMixed)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.mixed));
            armButton.setBackgroundResource(R.drawable.for_arm_mixed);

        } else if (AppGlobals.previousArmMode.equals(AppGlobals.armStay)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.stay));
            armButton.setBackgroundResource(R.drawable.for_arm_stay);
        } else if (AppGlobals.previousArmMode.equals(AppGlobals.armNight)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.night));
            armButton.setBackgroundResource(R.drawable.for_arm_night);
        } else if (AppGlobals.previousArmMode.equals(AppGlobals.armAway)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.away));
            armButton.setBackgroundResource(R.drawable.for_arm_away);
            armHintText.setText(AppGlobals.appContext.getString(R.string.press_to_disarm));
        } else if (AppGlobals.previousArmMode.equals(AppGlobals.armDisarm)) {
            armStatusText.setText(AppGlobals.appContext.getString(R.string.disarm));
            armButton.setBackgroundResource(R.drawable.for_disarm);
            armHintText.setText(AppGlobals.appContext.getString(R.string.press_to_arm));
        }


        doorLockButton = (Button) findViewById(R.id.btnDoor);
        // Returning true consumes the long press, so the platform does not also deliver a click
        // after it.
        doorLockButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }

        });

        // Uses the lock list already held in AppGlobals; fresh lock data arrives later through
        // requestLockStatus.
        updateDoorButton();

        lightsButton = (Button) findViewById(R.id.btnLights);

        // lightCount is recomputed from the list, because the loop below and later code use it as
        // the number of entries in lights.
        AppGlobals.lightCount = AppGlobals.lights.size();

        if (AppGlobals.lightCount == 0)
            lightsButton.setBackgroundResource(R.drawable.for_lights_off);
        else {
            int countLights = 0;
            LightInfo current;
            for (int i = 0; i < AppGlobals.lightCount; i++) {
                current = AppGlobals.lights.get(i);

                // Counts enabled lights whose state is "0". Example: three lights with states "0",
                // "1" and "0", the last one disabled, give a count of 1, so lightsOn becomes true
                // and the on image shows. A count of 0 selects the off image.
                if (!current.disabled.equals("1") && current.state.equals("0"))
                    countLights++;
            }
            if (countLights == 0){
                DebugLog.logInfo("lightslights.....","lights"+AppGlobals.lightCount+countLights);
                AppGlobals.lightsOn = false;
                lightsButton.setBackgroundResource(R.drawable.for_lights_off);
            }
            else{
                DebugLog.logInfo("lightslights","lights"+AppGlobals.lightCount+countLights);
                AppGlobals.lightsOn = true;
                lightsButton.setBackgroundResource(R.drawable.for_lights_on);
            }
        }

        // A long press opens the Lights screen with this class named in ComingFrom, or shows a
        // toast when the cached light list is empty.
        lightsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (AppGlobals.lightCount == 0) {
                    Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented),Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                    Intent intent = new Intent(RemoteHomeMixed.this, Lights.class);
                    intent.putExtra("ComingFrom", "RemoteHomeMixed");
                    startActivity(intent);
                }
                return true;
            }

        });

        armButton = (Button) findViewById(R.id.homeArm_btnDisArm);

        // Handler bound to the looper of the thread that builds it, the main thread here.
        // LightToggleTask sends it an empty message when a toggle fails with a non-empty code. It
        // then shows the text for whatever AppGlobals.errorCode holds at that moment, or nothing
        // when that is -1.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                DebugLog.logInfo("handler", "go to handle");
                if (AppGlobals.errorCode != -1) {
                    ErrorMessages errorMessages = ErrorMessages.getInstance();
                    toastMessage = errorMessages.getErrorMessage(AppGlobals.errorCode);
                    DebugLog.logInfo("handler", " in if go to handle");
                    Toast.makeText(RemoteHomeMixed.this, toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Starts the start-up chain once per process. LightsStatusTask parses the lights reply and
        // calls requestLockStatus, which in turn calls requestSensorStatus. lightsRequested is set
        // before sending, so a recreated screen skips this block.
        if (!AppGlobals.lightsRequested) {
            AppGlobals.lightsRequested = true;
            String timestamp = panelConnection.currentTimestamp();
            String reqStatus = panelConnection.requestLights(timestamp);
            if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                new LightsStatusTask(timestamp).execute();

                // Watches lightsResult every 300 ms after a 300 ms delay. A 1 redraws the lights
                // icon when lights exist, and a 2 just stops. Otherwise the timer gives up at 50
                // on the shared pollCount, about 50 × 300 = 15000 ms, and dismisses the spinner.
                // progressDialog is non-null here because the LightsStatusTask constructor created
                // it.
                final Timer timer = new Timer();

                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        if (AppGlobals.lightsResult == 1) {
                            timer.cancel();
                            // Resetting the code to 0 keeps a later watcher from reading this
                            // result as its own.
                            AppGlobals.lightsResult = 0;
                            AppGlobals.lightsRequested = true;
                            if (AppGlobals.lightCount == 0)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            else
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateLightsButton();
                                    }
                                });

                        } else if (AppGlobals.lightsResult == 2) {
                            AppGlobals.lightsResult = 0;
                            AppGlobals.lightsRequested = true;
                            timer.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                        } else {//poll 50 times
                            pollCount++;
                            if (pollCount == 50) {
                                pollCount = 0;
                                AppGlobals.lightsRequested = true;
                                timer.cancel();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                }, 300, 300);
            } else {
                // A refused send is treated as a lost session. The splash screen is started with
                // CLEAR_TOP and an EXIT extra, and System.exit ends the process.
                Intent i = new Intent(RemoteHomeMixed.this, SplashScreen_Keyfob.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
                System.exit(0);
            }
        }

        // The ids 1 and 2 are the menuItem values the listener below switches on.
        ArmOption mixedOption = new ArmOption(1, " ARM ");
        ArmOption disarmOption = new ArmOption(2, "DISARM");

        mixedOption.setHighlighted(false);
        disarmOption.setHighlighted(false);

        armDisarmMenu = new ArmDisarmMenu(this, 0);
        armDisarmMenu.addItem(mixedOption);

        armDisarmMenu.addItem(disarmOption);

        armDisarmMenu.setOnItemClickListener(new ArmDisarmMenu.ArmDisarmItemListener()
        {
            @Override
            public void onItemClick(ArmDisarmMenu source, int pos, int menuItem)
            {
                armDisarmMenu.selectItem(pos);
                DebugLog.logInfo("RemoteHomeMixed", "tvStatus RemoteHomeMixed: onItemclick" + armStatusText.getText());
                // ARM first sends a description request, so DescriptionTask can parse the product
                // name, then finishes this screen. A "stay" label goes to
                // RemoteArmScreenMultipartition with armStay, a "night" label to
                // SecurityKeypad_RemoteApp with armAway, and any other label to
                // RemoteArmScreenMultipartition with armMixed. The description task's timer keeps
                // polling after this activity has finished.
                if (menuItem == 1) {//For ARM MODE
                    String timestamp = panelConnection.currentTimestamp();
                    String reqStatus = panelConnection.requestDescription(timestamp);
                    if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                        new DescriptionTask(timestamp).execute();
                    }

                    if(armStatusText.getText().toString().equals(AppGlobals.appContext.getString(R.string.stay))) {
                        finish();
                        Intent intent = new Intent(RemoteHomeMixed.this, RemoteArmScreenMultipartition.class);
                        intent.putExtra("ComingFrom", AppGlobals.armStay);
                        startActivity(intent);
                    }
                    else if(armStatusText.getText().toString().equals(AppGlobals.appContext.getString(R.string.night))) {
                        finish();
                        Intent intent = new Intent(RemoteHomeMixed.this, SecurityKeypad_RemoteApp.class);
                        intent.putExtra("ComingFrom", AppGlobals.armAway);
                        startActivity(intent);
                    }
                    else
                    {
                        finish();
                        Intent intent = new Intent(RemoteHomeMixed.this, RemoteArmScreenMultipartition.class);
                        intent.putExtra("ComingFrom", AppGlobals.armMixed);
                        startActivity(intent);
                    }

                } else if (menuItem == 2) {
                    if (AppGlobals.isPartitionPanel) {
                        if (AppGlobals.multiPartitionDisarm) {
                            finish();
                            Intent intent = new Intent(RemoteHomeMixed.this, RemoteMultipartitionDisarm.class);
                            intent.putExtra("ComingFrom", AppGlobals.armDisarm);
                            startActivity(intent);
                        } else {
                            String timestamp = panelConnection.currentTimestamp();
                            String reqStatus = panelConnection.requestDescription(timestamp);
                            if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                                new DescriptionTask(timestamp).execute();
                            }

                            finish();
                            Intent intent = new Intent(RemoteHomeMixed.this, SecurityKeypad_RemoteApp.class);
                            intent.putExtra("ComingFrom", AppGlobals.armDisarm);
                            startActivity(intent);
                        }
                    } else {
                        String timestamp = panelConnection.currentTimestamp();
                        String reqStatus = panelConnection.requestDescription(timestamp);
                        if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                            new DescriptionTask(timestamp).execute();
                        }

                        finish();
                        Intent intent = new Intent(RemoteHomeMixed.this, SecurityKeypad_RemoteApp.class);
                        intent.putExtra("ComingFrom", AppGlobals.armDisarm);
                        startActivity(intent);
                    }
                }
            }
        });


    }


    /**
     * Redraws the five sensor-group buttons from AppGlobals. A configured group gets alpha 226 of
     * 255 (about 89% opaque). It shows the red image and red or yellow text when its state equals
     * alertState, otherwise the normal image and green (#008000) text. An unconfigured group
     * shows N/A.
     */
    private void refreshStatusButtons()
    {
        // Called from onCreate, onResume, the panel handler's updateAAG message and
        // SensorListTask, all on the UI thread, because it changes views. It reads only
        // AppGlobals, so it shows whatever the last parse stored.
        DebugLog.logInfo("RemoteHomeMixed", "aagUpdate");
        if (AppGlobals.doorSensorsConfigured)
        {
            doorStatusButton.getBackground().setAlpha(226);

            if (AppGlobals.doorState == AppGlobals.alertState)
            {
                doorStatusButton.setBackgroundResource(R.drawable.for_aag_doors_red);

                doorStatusText.setText(R.string.doors);
                doorStatusText.setTextColor(Color.RED);
            }
            else
            {
                doorStatusButton.setBackgroundResource(R.drawable.for_aag_doors);
                doorStatusText.setText(R.string.doors);
                doorStatusText.setTextColor(Color.parseColor("#008000"));
            }
        }
        else
        {
            showUnavailable(doorStatusText, doorStatusButton);

        }
        if (AppGlobals.windowSensorsConfigured)
        {
            windowStatusButton.getBackground().setAlpha(226);

            if (AppGlobals.windowState == AppGlobals.alertState)
            {
                windowStatusButton.setBackgroundResource(R.drawable.for_aag_windows_red);

                windowStatusText.setText(R.string.windows);
                windowStatusText.setTextColor(Color.RED);
            }
            else
            {
                windowStatusButton.setBackgroundResource(R.drawable.for_aag_windows);
                windowStatusText.setText(R.string.windows);
                windowStatusText.setTextColor(Color.parseColor("#008000"));
            }
        }
        else
        {
            showUnavailable(windowStatusText, windowStatusButton);

        }
        if (AppGlobals.motionSensorsConfigured)
        {
            motionStatusButton.getBackground().setAlpha(226);

            if (AppGlobals.motionState == AppGlobals.alertState)
            {
                motionStatusButton.setBackgroundResource(R.drawable.for_aag_nm_one_red);

                motionStatusText.setText(R.string.motion);
                motionStatusText.setTextColor(Color.YELLOW);
            }
            else
            {
                motionStatusButton.setBackgroundResource(R.drawable.for_aag_nm_one);
                motionStatusText.setText(R.string.motion);
                motionStatusText.setTextColor(Color.parseColor("#008000"));
            }
        }
        else
        {
            showUnavailable(motionStatusText, motionStatusButton);

        }
        if (AppGlobals.propertySensorsConfigured)
        {
            propertyStatusButton.getBackground().setAlpha(226);

            if (AppGlobals.propertyState == AppGlobals.alertState)
            {
                propertyStatusButton.setBackgroundResource(R.drawable.for_aag_nc_red);

                propertyStatusText.setText(R.string.property);
                propertyStatusText.setTextColor(Color.RED);
            }
            else
            {
                propertyStatusButton.setBackgroundResource(R.drawable.for_aag_nc);
                propertyStatusText.setText(R.string.property);
                propertyStatusText.setTextColor(Color.parseColor("#008000"));
            }

        }
        else
        {
            showUnavailable(propertyStatusText, propertyStatusButton);

        }
        if (AppGlobals.assetSensorsConfigured)
        {
            assetsStatusButton.getBackground().setAlpha(226);

            if (AppGlobals.assetState == AppGlobals.alertState)
            {
                assetsStatusButton.setBackgroundResource(R.drawable.for_aag_nm_two_red);

                assetsStatusText.setText(R.string.asserts);
                assetsStatusText.setTextColor(Color.YELLOW);
            }
            else
            {
                assetsStatusButton.setBackgroundResource(R.drawable.for_aag_nm_two);
                assetsStatusText.setText(R.string.asserts);
                assetsStatusText.setTextColor(Color.parseColor("#008000"));
            }
        }
        else
        {
            showUnavailable(assetsStatusText, assetsStatusButton);

        }
    }

    /**
     * Fetches the lock list and opens the Doors screen when locks exist. LocksStatusTask fills
     * locksResult, and this method's timer checks it every 300 ms. A 1 with no locks, or a 2,
     * shows the not-implemented toast; a 1 with locks finishes this screen and opens Doors.
     * Reaching AppGlobals.maxPollCount on the shared pollCount stops the timer and clears
     * doorBusy.
     */
    public void btnDoor_Click(View v) {
        if (!doorBusy) {
            doorBusy = true;
            String timestamp = panelConnection.currentTimestamp();
            String reqStatus = panelConnection.requestLocks(timestamp);
            if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                new LocksStatusTask(timestamp).execute();
                final Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        if (AppGlobals.locksResult == 1) {
                            timer.cancel();
                            AppGlobals.locksResult = 0;
                            if (AppGlobals.lockCount == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doorBusy = false;
                                        Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // This branch calls finish and startActivity straight from the
                                // timer thread, not through runOnUiThread.
                                doorBusy = false;
                                finish();
                                Intent intent = new Intent(RemoteHomeMixed.this, Doors.class);
                                intent.putExtra("ComingFrom", "RemoteHomeMixed");
                                startActivity(intent);
                            }
                        } else if (AppGlobals.locksResult == 2) {

                            AppGlobals.locksResult = 0;
                            timer.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doorBusy = false;
                                    Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_doorlock_not_implemented), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            pollCount++;
                            if (pollCount == AppGlobals.maxPollCount) {
                                pollCount = 0;
                                timer.cancel();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            doorBusy = false;
                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        } catch (Exception e) {
                                        }

                                    }
                                });
                            }
                        }
                    }
                }, 300, 300);
            } else {
                // The request was not sent, so no timer will clear the guard. It is cleared here
                // so the next tap can try again.
                doorBusy = false;
            }

        }
    }

    /**
     * Same rule as the lights loop in onCreate: the on image when at least one enabled light has
     * state "0", otherwise the off image, with lightsOn set to match. Called on the UI thread
     * after the start-up lights reply.
     */
    private void updateLightsButton() {
        if (AppGlobals.lightCount == 0)
            lightsButton.setBackgroundResource(R.drawable.for_lights_off);
        else {

            int countLights = 0;


            for (int i = 0; i < AppGlobals.lightCount; i++) {
                LightInfo       current = AppGlobals.lights.get(i);

                if (!current.disabled.equals("1")) {
                    if (current.state.equals("0"))
                        countLights++;
                }
            }

            if (countLights == 0) {
                DebugLog.logInfo("lightslights.....", "lights"+AppGlobals.lightCount+countLights);
                AppGlobals.lightsOn = false;
                lightsButton.setBackgroundResource(R.drawable.for_lights_off);
            } else {
                DebugLog.logInfo("lightslights", "lights"+AppGlobals.lightCount+countLights);
                AppGlobals.lightsOn = true;
                lightsButton.setBackgroundResource(R.drawable.for_lights_on);
            }
        }
    }

    /**
     * Second step of the start-up chain, called from LightsStatusTask.onResult on that task's
     * timer thread, and run once per process through lockStatusRequested. Whatever the outcome
     * (ok, failed or 50 empty ticks), it hands over to requestSensorStatus on the UI thread. Only
     * an ok reply with locks also redraws the door icon. A refused send exits the app, as the
     * lights request in onCreate does.
     */
    private void requestLockStatus() {

        if (!AppGlobals.lockStatusRequested) {
            AppGlobals.lockStatusRequested = true;
            String timestamp = panelConnection.currentTimestamp();
            String reqStatus = panelConnection.requestLocks(timestamp);
            if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                new LocksStatusTask(timestamp).execute();

                final Timer timer = new Timer();

                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (AppGlobals.locksResult == 1) {
                            timer.cancel();
                            AppGlobals.locksResult = 0;
                            AppGlobals.lockStatusRequested = true;
                            if (AppGlobals.lockCount == 0)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestSensorStatus();
                                    }
                                });
                            else {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDoorButton();
                                        requestSensorStatus();
                                    }
                                });
                            }

                        } else if (AppGlobals.locksResult == 2) {

                            AppGlobals.locksResult = 0;
                            AppGlobals.lockStatusRequested = true;
                            timer.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestSensorStatus();
                                }
                            });

                        } else {//poll 50 times
                            pollCount++;
                            if (pollCount == 50) {
                                pollCount = 0;
                                AppGlobals.lockStatusRequested = true;
                                timer.cancel();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestSensorStatus();
                                    }
                                });
                            }
                        }
                    }
                }, 300, 300);
            } else {
                Intent i = new Intent(RemoteHomeMixed.this, SplashScreen_Keyfob.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
                System.exit(0);
            }
        }
    }

    /**
     * Shows the locked image when at least one enabled lock has state "256", otherwise the
     * unlocked image. Example: a disabled lock in state "256" and an enabled one in state "0" give
     * a count of 0, so the icon shows unlocked. No locks at all also shows unlocked.
     */
    private void updateDoorButton() {
        if (AppGlobals.lockCount == 0)
            doorLockButton.setBackgroundResource(R.drawable.for_door_unlocked);
        else {

            int countDoor = 0;

            for (int i = 0; i < AppGlobals.lockCount; i++) {
                if(!AppGlobals.locks.get(i).disabled.equals("1")){
                    if(AppGlobals.locks.get(i).state.equals("256")){
                        countDoor++;
                    }
                }
            }
            DebugLog.logInfo("countDoor","countDoor"+countDoor);
            if (countDoor == 0) {
                doorLockButton.setBackgroundResource(R.drawable.for_door_unlocked);
            } else {
                doorLockButton.setBackgroundResource(R.drawable.for_door_locked);
            }
        }
    }

    // Requests the sensor list only once per activity
    public void requestSensorStatus() {
        // The request runs through runOnUiThread; the callers here already run on the UI thread,
        // where it executes at once. A refused send ends here with no retry, and statusRequested
        // stays true.
        if(!statusRequested) {
            statusRequested = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logInfo("tttt", "ttt" + AppGlobals.sensorState);
                    String timestamp = panelConnection.currentTimestamp();
                    String reqStatus = panelConnection.requestSensors(timestamp, "");

                    if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                        new SensorListTask(timestamp).execute();
                    }
                }
            });
        }
    }


    /**
     * Opens the doors at-a-glance list. The panel version must be strictly greater than
     * minAagFirmware; an equal or lower version does nothing and shows no message, and a
     * non-numeric version throws. The request id goes into AppGlobals.aagRequestId before
     * requestAag, which takes no id argument, and AagRequestTask accepts only a reply containing
     * that id.
     */
    public void btnDoorClosed_Click(View v) {
        if (Integer.parseInt(AppGlobals.prefs.getPanelVersion()) > AppGlobals.minAagFirmware) {
            if (AppGlobals.doorSensorsConfigured) {
                AppGlobals.aagRequestId = panelConnection.currentTimestamp();
                String reqStatus = panelConnection.requestAag();

                if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                    new AagRequestTask(AppGlobals.aagRequestId, getApplicationContext().getString(R.string.doors)).execute();
                }
            } else {
                Toast toast = Toast.makeText(this.getApplicationContext(), R.string.No_Door_sensors_configured, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Routes by the arm label set in onCreate. "away" goes to a disarm screen chosen as the menu's
     * DISARM item chooses, but without a description request. "disarm" goes to
     * RemoteArmScreenMultipartition with armMixed. Any other label, such as mixed, stay or night,
     * opens the ARM/DISARM menu anchored at the tapped view.
     */
    public void btnLock_Click(View v)
    {
        DebugLog.logInfo("RemoteHomeMixed", "tvStatus RemoteHomeMixed:"+armStatusText.getText());

        if(armStatusText.getText().toString().equals(AppGlobals.appContext.getString(R.string.away)))
        {
            if (AppGlobals.isPartitionPanel) {
                if (AppGlobals.multiPartitionDisarm) {
                    finish();
                    Intent intent = new Intent(RemoteHomeMixed.this, RemoteMultipartitionDisarm.class);
                    intent.putExtra("ComingFrom", AppGlobals.armDisarm);
                    startActivity(intent);
                } else {
                    finish();
                    Intent intent = new Intent(RemoteHomeMixed.this, SecurityKeypad_RemoteApp.class);
                    intent.putExtra("ComingFrom", AppGlobals.armDisarm);
                    startActivity(intent);
                }
            }                            else
            {
                finish();
                Intent intent = new Intent(RemoteHomeMixed.this, SecurityKeypad_RemoteApp.class);
                intent.putExtra("ComingFrom", AppGlobals.armDisarm);
                startActivity(intent);
            }
        }
        else if(armStatusText.getText().toString().equals(AppGlobals.appContext.getString(R.string.disarm)))
        {
            finish();
            Intent intent = new Intent(RemoteHomeMixed.this, RemoteArmScreenMultipartition.class);
            intent.putExtra("ComingFrom", AppGlobals.armMixed);
            startActivity(intent);
        }

        else {
            DebugLog.logInfo("RemoteHomeMixed", "tvStatus RemoteHomeMixed: else"+armStatusText.getText());
            armDisarmMenu.show(v);
        }
    }

    /**
     * Same flow as btnDoorClosed_Click for the motion group, titled with the motion string.
     */
    public void btnNoMotion01_Click(View v) {
        if (Integer.parseInt(AppGlobals.prefs.getPanelVersion()) > AppGlobals.minAagFirmware) {
            if (AppGlobals.motionSensorsConfigured) {
                AppGlobals.aagRequestId = panelConnection.currentTimestamp();
                String reqStatus = panelConnection.requestAag();

                if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                    new AagRequestTask(AppGlobals.aagRequestId, getApplicationContext().getString(R.string.motion)).execute();
                }
            } else {
                Toast toast = Toast.makeText(this.getApplicationContext(), R.string.No_Motion_sensors_configured, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Same flow as btnDoorClosed_Click for the property group, titled with the property string.
     */
    public void btnNoChange_Click(View v) {
        if (Integer.parseInt(AppGlobals.prefs.getPanelVersion()) > AppGlobals.minAagFirmware) {
            if (AppGlobals.propertySensorsConfigured) {
                AppGlobals.aagRequestId = panelConnection.currentTimestamp();
                String reqStatus = panelConnection.requestAag();

                if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                    new AagRequestTask(AppGlobals.aagRequestId, getApplicationContext().getString(R.string.property)).execute();
                }
            } else {
                Toast toast = Toast.makeText(this.getApplicationContext(), R.string.No_Property_sensors_configured, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Same flow as btnDoorClosed_Click for the assets group, titled with the asserts string
     * resource.
     */
    public void btnNoMotion02_Click(View v) {
        if (Integer.parseInt(AppGlobals.prefs.getPanelVersion()) > AppGlobals.minAagFirmware) {
            if (AppGlobals.assetSensorsConfigured) {
                AppGlobals.aagRequestId = panelConnection.currentTimestamp();
                String reqStatus = panelConnection.requestAag();

                if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                    new AagRequestTask(AppGlobals.aagRequestId, getApplicationContext().getString(R.string.asserts)).execute();
                }
            } else {
                Toast toast = Toast.makeText(this.getApplicationContext(), R.string.No_assets_sensors_configured, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Same flow as btnDoorClosed_Click for the windows group, titled with the windows string.
     */
    public void btnWindowClosed_Click(View v) {
        if (Integer.parseInt(AppGlobals.prefs.getPanelVersion()) > AppGlobals.minAagFirmware) {
            if (AppGlobals.windowSensorsConfigured) {
                AppGlobals.aagRequestId = panelConnection.currentTimestamp();
                String reqStatus = panelConnection.requestAag();

                if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                    new AagRequestTask(AppGlobals.aagRequestId, getApplicationContext().getString(R.string.windows)).execute();
                }
            } else {
                Toast toast = Toast.makeText(this.getApplicationContext(), R.string.No_windows_sensors_configured, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Fetches the lights and opens the Lights screen when any exist. No busy flag guards this
     * method, so each tap sends a request and starts its own timer, and all of them share
     * lightsResult and pollCount. Unlike the start-up timer, a 1 does not refresh the icon here.
     * The limit test uses >=, so a count already past maxPollCount still ends the timer on its
     * next tick.
     */
    public void btnLight_Click(View v) {

            String timestamp = panelConnection.currentTimestamp();
            String reqStatus = panelConnection.requestLights(timestamp);
            if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                new LightsStatusTask(timestamp).execute();
                final Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        if (AppGlobals.lightsResult == 1) {
                            timer.cancel();
                            AppGlobals.lightsResult = 0;
                            if (AppGlobals.lightCount == 0)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            else {

                                finish();
                                Intent intent = new Intent(RemoteHomeMixed.this, Lights.class);
                                intent.putExtra("ComingFrom", "RemoteHomeMixed");
                                startActivity(intent);
                            }
                        } else if (AppGlobals.lightsResult == 2) {

                            AppGlobals.lightsResult = 0;
                            timer.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented), Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            pollCount++;
                            if (pollCount >= AppGlobals.maxPollCount) {
                                pollCount = 0;
                                timer.cancel();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                }, 300, 300);
            }
        }

    public void btnapp_Click(View v) {
        showScreenPopup ();
    }

    /**
     * Fetches thermostats and opens the Thermostats screen. thermostatResult is set to 0 before
     * sending, so a code left by an earlier request cannot end this timer at once. A 1 sets
     * thermostatRequested, then either shows a toast when there are no thermostats or opens
     * Thermostats with thermostatCaller "RemoteMixed" and an int 0 as ComingFrom, where other
     * screens here get strings. A refused send resets the session and exits.
     */
    public void btnThermostat_Click(View v) {

        thermostatId = panelConnection.currentTimestamp();
        AppGlobals.thermostatResult = 0;
        String reqStatus = panelConnection.requestThermostats(thermostatId);
        if (reqStatus.equals(AppGlobals.statusOk)) {
            new ThermostatTask(thermostatId, comingFrom).execute();
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (AppGlobals.thermostatResult == 1) {
                        AppGlobals.thermostatResult = 0;
                        timer.cancel();
                        AppGlobals.thermostatRequested = 1;

                        if (AppGlobals.thermostatCount == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {

                            finish();
                            Intent intent = new Intent(RemoteHomeMixed.this, Thermostats.class);
                            AppGlobals.thermostatCaller = "RemoteMixed";

                            intent.putExtra("ComingFrom", 0);
                            startActivity(intent);
                        }
                    } else if (AppGlobals.thermostatResult == 2) {
                        AppGlobals.thermostatResult = 0;
                        timer.cancel();

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_thermostats_not_implemented), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        pollCount++;
                        if (pollCount >= AppGlobals.maxPollCount) {
                            pollCount = 0;
                            timer.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();

                                }
                            });
                        }
                    }
                }
            }, 300, 300);
        } else {
            sessionManager.reset();
            Intent intent = new Intent(this, SplashScreen_Keyfob.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);
            System.exit(0);
        }
    }

    /**
     * Finishes this screen and opens the partitions screen, without any panel request.
     */
    public void btnShield_Click(View v) {
            DebugLog.logInfo("RemoteHomeMixed", " shield btnShield_Click");
            finish();
            Intent intent = new Intent(RemoteHomeMixed.this, RemotePartitions.class);
            startActivity(intent);

    }

    /**
     * Fetches the camera list after clearing cameraResult. The timer acts only on 1: with no
     * cameras it shows a toast and clears doorBusy, otherwise it opens CameraScreen with
     * ComingFrom "RemoteHome". Any other value, 2 included, keeps counting until maxPollCount and
     * ends with the same toast. progressDialog is used here without a null check; CameraTask's
     * constructor has already set it.
     */
    public void btnCameraClick(View v) {

        String timestamp = panelConnection.currentTimestamp();
        AppGlobals.cameraResult = 0;
        String reqStatus = panelConnection.getCameras(timestamp);
        DebugLog.logInfo("RemoteHomeMixed status", " "+reqStatus);

        if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
            new CameraTask(timestamp).execute();
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    if (AppGlobals.cameraResult == 1) {
                        timer.cancel();

                        if (AppGlobals.cameraCount == 0)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_camera_not_implemented), Toast.LENGTH_SHORT).show();
                                    doorBusy = false;
                                }
                            });
                        else {

                            finish();
                            Intent intent = new Intent(RemoteHomeMixed.this, CameraScreen.class);
                            intent.putExtra("ComingFrom", "RemoteHome");
                            startActivity(intent);
                        }
                    } else {
                        pollCount++;
                        if (pollCount == AppGlobals.maxPollCount) {
                            pollCount = 0;
                            timer.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_camera_not_implemented), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }, 300, 300);
        }
    }

    /**
     * Shows the camera toast only; it sends no request.
     */
    public void btnCamera_Click(View v) {
        Toast.makeText(this, AppGlobals.appContext.getString(R.string.toast_camera_not_implemented), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the app popup at full width and 75% height, tinted from the background image as the
     * at-a-glance popup is. The camera button is enabled and shown for hub, partition or compact
     * panels with cameraMode 0. Those panel types with another mode keep the button's layout
     * state, and any other panel type disables and hides it. A long press on the light button
     * toggles all lights.
     */
    private void showScreenPopup ()
    {
        try {
            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            popupView = layoutInflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_elementscreen));

            final PopupWindow popupWindow = new  PopupWindow(popupView, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels*75/100, true);

            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
             popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                 @Override
                 public boolean onTouch(View v, MotionEvent event) {
                     if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                         popupWindow.dismiss();
                         return true;
                     }
                     return false;
                 }
             });

            popupWindow.showAtLocation(popupView, Gravity.BOTTOM,  popupView.getTop() - 30, popupView.getBottom());
            popupWindow.showAsDropDown(popupView);

            popupLayout = (RelativeLayout)popupView.findViewById(R.id.ll);
            applyScreenPalette(AppGlobals.backgroundResource);

            lightImageButton = (ImageButton)popupView.findViewById(R.id.Light_Image_Button);
            cameraImageButton = (ImageButton)popupView.findViewById(R.id.Camera_Imagebutton);
            if(AppGlobals.isHubPanel){
                if(AppGlobals.cameraMode == 0)
                {

                    cameraImageButton.setEnabled(true);
                    cameraImageButton.setVisibility(View.VISIBLE);
                }
            }
            else if(AppGlobals.isPartitionPanel){
                if(AppGlobals.cameraMode == 0)
                {

                    cameraImageButton.setEnabled(true);
                    cameraImageButton.setVisibility(View.VISIBLE);
                }
            }
            else if(AppGlobals.isCompactPanel){
                if(AppGlobals.cameraMode == 0)
                {

                    cameraImageButton.setEnabled(true);
                    cameraImageButton.setVisibility(View.VISIBLE);
                }
            }
            else{
                cameraImageButton.setEnabled(false);
                cameraImageButton.setVisibility(View.INVISIBLE);
            }

            popupCloseButton = (ImageView) popupView.findViewById(R.id.Application_close_button);
            popupCloseButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    popupWindow.dismiss();

                }
            });

            // Recomputed from the list because toggleLights loops up to lightCount.
            AppGlobals.lightCount= AppGlobals.lights.size();

            if(AppGlobals.lightCount == 0)//no lights
                lightImageButton.setBackgroundResource(R.drawable.for_lights_off);

            else
            {
                int countLights = 0;

                LightInfo current;
                for(int i = 0; i < AppGlobals.lightCount; i++)
                {
                    current = AppGlobals.lights.get(i);

                    // Lights count toward "off" when their state is "1" or they are disabled, and
                    // the icon is off only when all of them count. Example: states "1", "1" and a
                    // disabled light give 3 of 3, so the icon is off and lightsOn false. Change
                    // one to "0" and the count is 2, so the icon is on.
                    if(current.state.equals("1") || current.disabled.equalsIgnoreCase("1")) countLights++;
                }

                if(countLights == AppGlobals.lightCount)
                {
                    AppGlobals.lightsOn = false;
                    lightImageButton.setBackgroundResource(R.drawable.for_lights_off);
                }
                else
                {
                    AppGlobals.lightsOn = true;
                    lightImageButton.setBackgroundResource(R.drawable.for_lights_on);
                }
            }

            lightImageButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Any spinner still open from an earlier request is closed before the toggle
                    // starts new ones.
                    if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();

                    if(AppGlobals.lightCount== 0)
                        Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_lights_not_implemented), Toast.LENGTH_SHORT).show();
                    else toggleLights();

                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one switch command per light, each with the same value: "1" when lightsOn is true, "0"
     * otherwise; lightsOn itself is not updated here. Each request id is the current timestamp
     * with the index appended as text, so "12345" and index 2 give "123452", and the ids differ
     * within one pass. A refused send or an exception resets the session and exits.
     */
    private void toggleLights(){
        for(int i = 0; i < AppGlobals.lightCount; i++){
            LightInfo               current = AppGlobals.lights.get(i);
            String                  requestId = panelConnection.currentTimestamp() + i;
            String                  reqStatus = "";

            try{
                String              applianceDefinitionId = current.applianceDefinitionId;
                String              deviceModuleId = current.deviceModuleId;
                String              applianceState = current.state;

                if(AppGlobals.lightsOn)
                    reqStatus = panelConnection.setLightSwitch(applianceDefinitionId, deviceModuleId, requestId, "1");
                else
                    reqStatus = panelConnection.setLightSwitch(applianceDefinitionId, deviceModuleId, requestId, "0");

                if(reqStatus.compareTo(AppGlobals.statusOk) == 0)
                {

                    // Each light gets its own LightToggleTask, and each one replaces
                    // progressDialog with a new spinner that only that task dismisses.
                    new LightToggleTask(requestId).execute();

                    final Timer timer = new Timer();

                    // Every branch cancels the timer, so it runs once, 300 ms after scheduling,
                    // and the 30 ms period never comes into play. A 1 or 2 present at that moment
                    // is reset to 0.
                    timer.scheduleAtFixedRate(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            if(AppGlobals.lightSwitchResult == 1)
                            {
                                timer.cancel();
                                AppGlobals.lightSwitchResult = 0;
                            }
                            else if(AppGlobals.lightSwitchResult == 2)
                            {
                                AppGlobals.lightSwitchResult = 0;
                                timer.cancel();
                            }
                            else timer.cancel();
                        }
                    }, 300, 30);
                }
                else
                {
                    //sessionlost
                    sessionManager.reset();
                    Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    System.exit(0);
                }

            }
            catch(Exception exception)
            {
                sessionManager.reset();
                Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                System.exit(0);
            }
        }
    }

    /**
     * Finishes this screen and opens the emergency screen; onResume decides whether this button is
     * visible.
     */
    public void btnEmergency_Click(View v) {
        finish();
        Intent intent = new Intent(RemoteHomeMixed.this, EmergencyScreen_Remote.class);
        startActivity(intent);
    }

    /**
     * Opens dealer info. With no dealer name cached, it requests one and waits in DealerInfoTask,
     * which opens DealerInfo without finishing this screen. With a name cached, it finishes this
     * screen and opens DealerInfo at once. A refused request does nothing.
     */
    public void btnLogo_Click(View v) {
        if (AppGlobals.dealerName.length() == 0) {

            String reqStatus = panelConnection.requestDealer();

            if (reqStatus.compareTo(AppGlobals.statusOk) == 0) {
                // The timestamp is made after the request is sent, and DealerInfoTask ignores it;
                // the reply is matched by the "<Dealer>" tag alone.
                String timestamp = panelConnection.currentTimestamp();
                new DealerInfoTask(timestamp).execute();
            }
        } else {
            DebugLog.logInfo("RemoteHomeMixed", "button click event on LOGO button 22 ");
            finish();
            Intent intent = new Intent(RemoteHomeMixed.this, DealerInfo.class);
            startActivity(intent);
        }
    }

    /**
     * Redraws the tiles each time the screen returns. The emergency button is hidden for hub and
     * compact panels and shown for partition panels and any other type.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshStatusButtons();
        DebugLog.logInfo("RemoteHomeMixed", " Globals.appPrefs.getTag()  "+AppGlobals.prefs.getTag());

        Button mode = (Button) findViewById(R.id.mode);
        if(AppGlobals.isHubPanel){
            findViewById(R.id.btnEmergency).setVisibility(View.GONE);
        }
        else if(AppGlobals.isPartitionPanel){
            findViewById(R.id.btnEmergency).setVisibility(View.VISIBLE);
        }
        else if(AppGlobals.isCompactPanel){
            findViewById(R.id.btnEmergency).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.btnEmergency).setVisibility(View.VISIBLE);
        }

    }
    /**
     * Waits for the camera reply. doInBackground only schedules pollTimer and returns null at
     * once, so onPostExecute calls onResult(null), which does nothing; the real result comes from
     * the timer thread. The same holds for every task below that uses this pattern.
     */
    private class CameraTask extends AsyncTask<String, String, String>
    {
        private String cameraId;
        private String result;

        Timer pollTimer = new Timer();
        private int pollCount = 0;

        public CameraTask(String id)
        {
            cameraId = id;
            // Replaces the shared progressDialog, so onPreExecute shows a fresh spinner and
            // btnCameraClick's timer dismisses this one.
            progressDialog = new ProgressDialog(RemoteHomeMixed.this);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        DebugLog.logInfo("RemoteHomeMixed", "Inside CameraTask......" + AppGlobals.readData.length() + " Globals.readData "+ AppGlobals.readData);
                        // Since && binds tighter than ||, a tick accepts readData when it is over
                        // two characters and contains "camera", or when it contains status = "5"
                        // at any length.
                        if(AppGlobals.readData.length() > 2 && AppGlobals.readData.contains("camera") || AppGlobals.readData.contains("status = \"5\""))
                        {
                            DebugLog.logInfo("RemoteHomeMixed", "Inside CameraTask......" + AppGlobals.readData);
                            pollTimer.cancel();

                            DebugLog.logInfo("RemoteHomeMixed", "Inside CameraTask......" + AppGlobals.readData);
                            onResult(AppGlobals.readData);
                        }
                        else
                        {
                            // This task's own counter. At maxPollCount it only stops polling;
                            // btnCameraClick's timer handles the timeout message.
                            pollCount++;
                            if(pollCount == AppGlobals.maxPollCount)
                            {
                                pollTimer.cancel();
                            }
                        }
                    }
                };
             pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_camera_req));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
            progressDialog.setIndeterminate(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
        }

        @Override
        protected void onCancelled(){

        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        /**
         * Parses the reply against cameraId and sets cameraResult: resultOk, an empty result and
         * "5" all give 1, and any other value gives 2. With "5" it also shows the camera toast
         * here, and btnCameraClick's timer then sees 1 and acts on cameraCount too. readData is
         * not cleared here.
         */
        protected void onResult(String response)
        {
            if(response != null)
            {
                pollTimer.cancel();

                result = panelConnection.parseCameras(response, cameraId, AppGlobals.responseToken);
                DebugLog.logInfo("RemoteHomeMixed", "camera status:"+result);
                try
                {
                    if(result.compareTo(AppGlobals.resultOk) == 0)
                    {
                        AppGlobals.cameraResult = 1;
                    }
                    else
                    {
                        AppGlobals.cameraResult = 2;
                        if(result.equals(""))
                        {
                            AppGlobals.cameraResult = 1;
                        }
                        else if (result.equals("5"))
                        {
                            AppGlobals.cameraResult = 1;
                            runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(progressDialog.isShowing())progressDialog.dismiss();
                                    Toast.makeText(RemoteHomeMixed.this, AppGlobals.appContext.getString(R.string.toast_camera_not_implemented), Toast.LENGTH_SHORT).show();
                                    doorBusy = false;}
                            });

                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
                // Looper.prepare gives the timer thread this runs on a message queue. It throws if
                // that thread already has one, so it can succeed only once per thread.
                Looper.prepare();
            }
        }
    }

    /**
     * Waits for the thermostat reply. Any readData longer than two characters is parsed. While the
     * buffer stays that long, the tick count does not advance, so the maxPollCount limit counts
     * only ticks that find a near-empty buffer.
     */
    private class ThermostatTask extends AsyncTask<String, String, String>
    {
        private String mode = "";
        private String thermostatId;

        Timer pollTimer = new Timer();
        private int pollCount = 0;

        public ThermostatTask(String id, String mods)
        {
            thermostatId = id;
            mode = mods;
            progressDialog = new ProgressDialog(RemoteHomeMixed.this);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if(AppGlobals.readData.length() > 2)
                        {
                            onResult(AppGlobals.readData);
                        }
                        else
                        {
                            pollCount++;
                            if(pollCount ==  AppGlobals.maxPollCount)
                            {
                                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_theromstat_req));
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        }

        @Override
        protected void onCancelled(){

        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        protected void onResult(String response)
        {
            if(response != null)
            {
                // Matches against the activity's thermostatId field, which btnThermostat_Click set
                // to the same id this task received.
                String result = panelConnection.parseThermostatStatus(response, RemoteHomeMixed.this.thermostatId, AppGlobals.responseToken);
                // Cleared only when the result is ok or failed, so a reply meant for another task
                // stays in the buffer for that task.
                try
                {
                    if(result.compareTo(AppGlobals.resultOk) == 0)
                    {
                        //request succesfull, do not poll any more
                        AppGlobals.readData = "";
                        // thermostatResult 1 or 2 is the code btnThermostat_Click's timer waits
                        // for.
                        AppGlobals.thermostatResult = 1;
                        pollTimer.cancel();

                        if(progressDialog.isShowing())progressDialog.dismiss();
                    }
                    else if(result.equalsIgnoreCase(AppGlobals.resultFailed))
                    {
                        AppGlobals.readData = "";
                        AppGlobals.thermostatResult = 2;
                        pollTimer.cancel();
                        if(progressDialog.isShowing())progressDialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Waits for a reply containing "<Locks>", parses it with parseDoors and publishes locksResult
     * for btnDoor_Click or requestLockStatus, whichever started it. This task creates no dialog.
     */
    private class LocksStatusTask extends AsyncTask<String, String, String>
    {
        private String result;
        private String requestId;
        Timer pollTimer = new Timer();
        private int pollCount = 0;
        public LocksStatusTask(String id)
        {
            requestId = id;
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if(AppGlobals.readData.length() > 2 && AppGlobals.readData.contains("<Locks>"))
                        {

                            pollTimer.cancel();
                            onResult(AppGlobals.readData);
                        }
                        else
                        {
                            pollCount++;
                            if(pollCount == AppGlobals.maxPollCount)
                            {

                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled(){

        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        protected void onResult(String response)
        {
            if(response != null)
            {
                pollTimer.cancel();

                result = panelConnection.parseDoors(response, requestId, AppGlobals.responseToken);

                // readData is cleared whatever the parse result, so the next task starts from an
                // empty buffer.
                AppGlobals.readData = "";
                try
                {
                    // An ok result gives locksResult 1 and an errorCode parsed from resultOk.
                    // Anything else gives locksResult 2 and an errorCode of 2 for an empty result,
                    // or the parsed number otherwise. A non-numeric code throws
                    // NumberFormatException, caught below, after locksResult is already 2.
                    if(result.compareTo(AppGlobals.resultOk) == 0)
                    {
                        AppGlobals.locksResult = 1;
                        AppGlobals.errorCode = Integer.parseInt(result);
                    }
                    else
                    {
                        AppGlobals.locksResult = 2;
                        if(result.equals(""))
                        {
                            AppGlobals.errorCode = 2;
                        }
                        else
                        {
                            AppGlobals.errorCode = Integer.parseInt(result);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
        }
    }


    /**
     * First step of the start-up chain, and also used by btnLight_Click. It waits for "<Lights>",
     * parses the device list, publishes lightsResult as LocksStatusTask publishes locksResult,
     * then calls requestLockStatus. If no such reply arrives within maxPollCount ticks, onResult
     * never runs, and the chain's locks and sensor requests are not sent.
     */
    private class LightsStatusTask extends AsyncTask<String, String, String>
    {
        private String lightId;
        private String result;
        Timer pollTimer = new Timer();
        private int pollCount = 0;
        public LightsStatusTask(String id)
        {
            lightId = id;
            progressDialog = new ProgressDialog(RemoteHomeMixed.this);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if(AppGlobals.readData.length() > 2 && AppGlobals.readData.contains("<Lights>"))
                        {

                            pollTimer.cancel();
                            onResult(AppGlobals.readData);
                        }
                        else
                        {
                            pollCount++;
                            if(pollCount == AppGlobals.maxPollCount)
                            {
                                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled(){

        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        protected void onResult(String response)
        {
            if(response != null)
            {
                pollTimer.cancel();

                result = panelConnection.parseDeviceList(response, lightId, AppGlobals.responseToken);

                // Cleared whatever the outcome, as in LocksStatusTask.
                AppGlobals.readData = "";
                try
                {
                    if(result.compareTo(AppGlobals.resultOk) == 0)
                    {
                        AppGlobals.lightsResult = 1;
                        AppGlobals.errorCode = Integer.parseInt(result);
                    }
                    else
                    {
                        AppGlobals.lightsResult = 2;
                        if(result.equals(""))
                        {
                            AppGlobals.errorCode = 2;
                        }
                        else
                        {
                            AppGlobals.errorCode = Integer.parseInt(result);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
                // Gives this task's timer thread a Looper right before requestLockStatus, which
                // creates a LocksStatusTask and a Timer on that thread. It throws if the thread
                // already has a Looper.
                Looper.prepare();
                requestLockStatus();
            }
        }
    }

    /**
     * Started from onCreate when no push tag is stored. It connects through WifiConnector, using
     * the panel client's event handler, and sends the connect message. It returns 1 only when an
     * exception is thrown; no Wi-Fi or a failed connect also return 0. onPostExecute only logs a
     * non-zero result.
     */
    public class WifiConnectTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... ints) {
            try {
                if (AppGlobals.isWifiAvailable(AppGlobals.currentActivity)) {
                    WifiConnector wifiConnector = new WifiConnector(RemoteHomeMixed.this, PanelXmlClient.eventHandler);
                    if (wifiConnector.connect()) {
                        DebugLog.logInfo("SPLASHSCREEN", "SENDING CONNECT MESSAGE VIA WIFI CONNECTION");
                        try {
                            wifiConnector.sendConnectMessage();
                            return 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);
            if (value != 0)
                DebugLog.logInfo("Notification failed", "Notification failed");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }



    /**
     * Waits for the reply to one light switch command. toggleDialog keeps this task's own spinner,
     * because the next task in toggleLights replaces progressDialog. The first tick that finds
     * more than two characters in readData parses them. A tick that finds the buffer near-empty
     * stops polling and dismisses the spinner, so the task waits at most one 300 ms tick.
     */
    private class LightToggleTask extends AsyncTask<String, String, String>
    {
        private String lightId;
        private String result;
        private ProgressDialog toggleDialog;

        Timer pollTimer = new Timer();

        public LightToggleTask(String id)
        {
            lightId = id;
            progressDialog = new ProgressDialog(RemoteHomeMixed.this);
            toggleDialog = progressDialog;
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    int pollCount = 0;
                    @Override
                    public void run()
                    {
                        if(AppGlobals.readData.length() > 2)
                        {
                            pollTimer.cancel();
                            onResult(AppGlobals.readData);
                        }
                        else
                        {
                            pollCount++;
                            pollCount = 0;
                            pollTimer.cancel();
                            toggleDialog.dismiss();
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()

        {
            progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_req));
            progressDialog.setIndeterminate(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        protected void onResult(String response)
        {
            if(response != null)
            {
                pollTimer.cancel();
                toggleDialog.dismiss();

                // Parses AppGlobals.readData, the same text the timer passed in as response.
                result = panelConnection.parseResponseStatus(AppGlobals.readData, lightId, AppGlobals.responseToken);

                AppGlobals.readData = "";
                try
                {
                    // An ok or empty result gives lightSwitchResult 1. Any other code gives 2 and
                    // sends messageHandler an empty message, which shows a toast for
                    // AppGlobals.errorCode.
                    if(result.compareTo(AppGlobals.resultOk) == 0)
                    {
                        AppGlobals.lightSwitchResult = 1;
                    }
                    else
                    {
                        AppGlobals.lightSwitchResult = 2;

                        if(result.equals(""))
                        {
                            AppGlobals.lightSwitchResult = 1;
                        }
                        else
                        {
                            messageHandler.sendEmptyMessage(0);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Last step of the start-up chain. It waits for "<SnDispCategory>" and has parseSensorStatus
     * update the globals. Then, on the UI thread, it shows an "obtained sensors" toast and redraws
     * the tiles. The id passed in is not kept, and readData is not cleared here.
     */
    private class SensorListTask extends AsyncTask<String, String, String>
    {
        Timer pollTimer = new Timer();
        private int pollCount = 0;
        public SensorListTask(String id)
        {
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run() {
                        if (AppGlobals.readData.length() > 2 && AppGlobals.readData.contains("<SnDispCategory>")) {
                            pollTimer.cancel();
                            onResult(AppGlobals.readData);
                        } else {

                            pollCount++;
                            if (pollCount == AppGlobals.maxPollCount) {

                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled(){

        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        protected void onResult(String response)
        {
            if(response != null){
                panelConnection.parseSensorStatus(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "obtained sensors", Toast.LENGTH_LONG);
                        toast.show();
                        refreshStatusButtons();
                    }
                });
            }}

        @Override
        protected void onPreExecute() {

        }
    }


    /**
     * Waits for "<Dealer>" in readData, dismissing the spinner from the timer thread on a match or
     * at maxPollCount. The activity is not finished when DealerInfo opens, so this screen stays
     * underneath.
     */
    private class DealerInfoTask extends AsyncTask<String, String, String>
    {
        Timer       pollTimer = new Timer();
        private int pollCount = 0;

        public DealerInfoTask(String id)
        {
            progressDialog = new ProgressDialog(RemoteHomeMixed.this);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        DebugLog.logInfo("testing", "testing");
                        if(AppGlobals.readData.length() > 2 && AppGlobals.readData.contains("<Dealer>"))
                        {
                            pollTimer.cancel();
                            progressDialog.dismiss();
                            onResult(AppGlobals.readData);
                        }
                        else
                        {
                            pollCount++;
                            if(pollCount == AppGlobals.maxPollCount)
                            {
                                progressDialog.dismiss();
                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("Obtaining DealerInfo");
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
        }

        @Override
        protected void onCancelled(){
        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        protected void onResult(String response)
        {
            if(response != null)
            {
                // Parses readData rather than response; the timer passed readData in, so they hold
                // the same text. The buffer is cleared later, inside the UI runnable, just before
                // DealerInfo opens.
                panelConnection.parseDealerResponse(AppGlobals.readData);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppGlobals.readData = "";

                        Intent dealerView = new Intent(RemoteHomeMixed.this, DealerInfo.class);
                        startActivity(dealerView);
                    }
                });
            }
        }
    }


    /**
     * Waits for the at-a-glance reply for one sensor group. The constructor stores the id in
     * AppGlobals.aagRequestId again and creates loadingDialog. A candidate reply is over two
     * characters and contains "<AAG>", or contains "status=" at any length; it is accepted only if
     * it also contains the id.
     */
    private class AagRequestTask extends AsyncTask<String, String, String>
    {
        String title = "";
        private String result;
        Timer pollTimer = new Timer();
        private int pollCount = 0;

        public AagRequestTask(String id, String titlestr)
        {
            AppGlobals.aagRequestId = id;
            title = titlestr;
            loadingDialog = new ProgressDialog(RemoteHomeMixed.this);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if(AppGlobals.readData.length() > 2 && AppGlobals.readData.contains("<AAG>") || AppGlobals.readData.contains("status="))
                        {
                            // A candidate reply that carries another request id counts as an
                            // empty poll, so polling still stops after maxPollCount checks.
                            if(AppGlobals.readData.contains(AppGlobals.aagRequestId))
                            {

                                pollTimer.cancel();

                                if(loadingDialog != null) loadingDialog.dismiss();

                                onResult(AppGlobals.readData);
                            }
                            else
                            {
                                pollCount++;
                                if(pollCount == AppGlobals.maxPollCount)
                                {
                                    if(loadingDialog != null) loadingDialog.dismiss();

                                    pollTimer.cancel();
                                }
                            }
                        }
                        else
                        {
                            pollCount++;
                            if(pollCount == AppGlobals.maxPollCount)
                            {
                                if(loadingDialog != null) loadingDialog.dismiss();

                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                loadingDialog.setIndeterminate(false);
                loadingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(true);
                // The dialog is shown only while the activity is not finishing, since showing a
                // dialog on a finishing activity's window can fail.
                if (loadingDialog != null && !isFinishing()) loadingDialog.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        /**
         * Stores the title globally, parses the list for this id and clears readData. An ok result
         * opens the popup on the UI thread. Otherwise errorCode becomes 2 for an empty result or
         * the parsed code, and no message is shown from here.
         */
        protected void onResult(String res)
        {
            if(res != null)
            {
                pollTimer.cancel();
                if(loadingDialog != null) loadingDialog.dismiss();
                AppGlobals.aagTitle = title;
                result = panelConnection.parseAagList(res, AppGlobals.aagRequestId, AppGlobals.responseToken, title);

                AppGlobals.readData = "";
                try
                {
                    if(result.compareTo(AppGlobals.resultOk) == 0)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showAtaglancePopup(title);
                            }
                        });

                    }
                    else if(result.equals(""))
                    {
                        AppGlobals.errorCode = 2;
                    }
                    else
                    {
                        AppGlobals.errorCode = Integer.parseInt(result);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Started before the arm and disarm screens open. It waits for "<Description>" and passes the
     * reply to parseProductName; it shows nothing and does not clear readData. Its timer keeps
     * running after this activity finishes, since nothing cancels it on exit.
     */
    private class DescriptionTask extends AsyncTask<String, String, String>
    {
        Timer pollTimer = new Timer();
        private String itemId;
        private int pollCount = 0;

        public DescriptionTask(String id)
        {
            itemId = id;
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if(AppGlobals.readData.length() > 2 && AppGlobals.readData.contains("<Description>"))
                        {
                            pollTimer.cancel();
                            onResult(AppGlobals.readData);
                        }
                        else
                        {
                            pollCount++;
                            if(pollCount == AppGlobals.maxPollCount)
                            {
                                pollTimer.cancel();
                            }
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(task, 300, 300);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled(){
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onPostExecute(String result)
        {
            onResult(result);
        }

        protected void onResult(String response)
        {
            if(response != null)
            {
                panelConnection.parseProductName(response);
            }
        }
    }

}
