package com.brivono.interlogix.advisorsync.Globals;

import android.widget.Chronometer;

import com.brivono.interlogix.advisorsync.Classes.CameraSettings;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * The older name of the shared state, still used by a few screens. It extends AppGlobals, so a
 * name both classes know is one field: a value set through one class is read through the other.
 * Only what AppGlobals lacks, or holds with another type, is declared here.
 */
public class Globals extends AppGlobals {

    public static Chronometer activeTimer;
    public static String alarmCodeTamper = "CODE_TAMPER";
    public static String alarmEntry = "ENTRY";
    public static String alarmExit = "EXIT";
    public static int alarmIndex;
    public static String alarmIntrusion = "INTRUSION";
    public static List<String> alarmList = AppGlobals.alarmTypes; // the same list as AppGlobals'
    public static List<String> alarmPartitionList = AppGlobals.alarmPartitions; // the same list as AppGlobals'
    public static String alarmRequestCommand = "DISARM";
    public static String alarmRequestOptions = "";
    public static boolean alarmScreenDismissed;
    public static String alarmSupervision = "SUPERVISION";
    public static String alarmTechnical = "TECHNICAL";
    public static boolean alertsEnabled;
    public static List<AppGlobals.CameraRecord> cameraList = new ArrayList<>();
    public static CameraSettings cameraSettings = new CameraSettings();
    public static int currentMode;
    public static Object currentSession;
    public static String dealerWeb = "";
    public static String eventsAvailable = "12";
    public static String eventsPending = "14";
    public static String eventsUpdated = "13";
    public static boolean forceKeypad;
    public static boolean gActiveScreenVideo;
    public static int isArmed;
    public static boolean keypadRequested;
    public static boolean lightsRefresh;
    public static int navigationState;
    public static PanelXmlClient panelApi = PanelXmlClient.getInstance();
    public static PanelXmlClient panelClient = PanelXmlClient.getInstance();
    public static String partForAlarmAuxi = "";
    public static String partForAlarmFire = "";
    public static String passcode = "";
    public static Object pendingRequest;
    public static TimerTask pollTask;
    public static String pressToAbortText = "";
    public static boolean refreshNeeded;
    public static String responseFormat = "status";
    public static int retryCounter;
    public static boolean securityHomeScreen;
    public static String selectedSiteId = "";
    public static boolean showHome;
    public static boolean showLights;
    public static boolean showSecurity;
    public static boolean syncRunning;

    /** AppGlobals.refreshState, and the same for this class's alarm index. */
    public static void refreshState() {
        AppGlobals.refreshState();
        alarmIndex = Math.max(0, Math.min(alarmIndex, alarmList.size() - 1));
    }
}
