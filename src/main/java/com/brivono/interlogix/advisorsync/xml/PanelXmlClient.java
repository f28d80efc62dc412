/*
 * Sends the app's panel requests and takes in every frame the panel or cloud sends back, through
 * one shared singleton. Each request method builds XML with buildRequest, which carries the
 * session id learned from the hello. write then hands that XML to a Bluetooth, local TLS or cloud
 * link. Frames arrive on the main thread through eventHandler or handleResponse, and onFrame sorts
 * them into hello, reply and event. Replies fill the shared AppGlobals buffers, and the parse
 * methods later find a reply there by its timestamp key. Until a hello arrives, requests go out
 * with an empty session.
 */
package com.brivono.interlogix.advisorsync.xml;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivono.interlogix.advisorsync.Classes.LightInfo;
import com.brivono.interlogix.advisorsync.Classes.ThermostatInfo;
import com.brivono.interlogix.advisorsync.Classes.VideoSession;
import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.Alarm;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHomeMixed;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteAlarm;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.adapter.AagCard;
import com.brivono.interlogix.advisorsync.bluetooth.BluetoothConnector;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.SensorInfo;
import com.brivono.interlogix.advisorsync.model.SensorSettings;
import com.brivono.interlogix.advisorsync.push.PanelClient;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's one link to the panel's XML protocol (README, "Panel protocol"). Every request method
 * writes one request at once through the link of AppGlobals.connectionType, or whichever link is
 * up, and returns SENT ("0") when it was handed to a link, or NOT_SENT ("1") when there is none;
 * the reply arrives later in the shared reply buffers that the screens poll, and the parse methods
 * read back the status of the frame whose timestamp is their key (the attribute their third
 * argument names, else "status").
 *
 * Incoming frames:
 * - the hello: its session goes with every request; SESSION_VALUE goes to the static handler;
 * - every response (and a reply framed as a request) is written to all reply buffers; events
 *   never are; before a request, a reply older than one second is cleared from them;
 * - replies no screen parses are applied here: login (partitions, modes, exit time, user level),
 *   partitions, sensors (category flags, zone cache, sensor table; then "updateAAG" to the home
 *   handler), system info (preferences; then "AdvisorIP"), versions (plan, firmware; then
 *   "Serviceplanstatus"), service plan, push tag, video init (cameraStatus and the
 *   "cameras_record_data" CSV to the UI handler);
 * - events: armState (the partitions; a *_Home_Dummy screen gives way to the home), alarm (the
 *   alarm lists, the *_EVENT_PARTITIONS broadcast, Alarm or RemoteAlarm), at-a-glance zones (the
 *   zone cache, the category flags and "updateAAG"; the listed cards; then RefreshData), lights,
 *   locks and thermostats (the element replaces the cached record of its id).
 */
public class PanelXmlClient {

    private static final String TAG = "PanelXmlClient";

    /** Returned by the request methods: handed to a link / no link to hand it to. */
    public static final String SENT = "0";
    public static final String NOT_SENT = "1";

    /**
     * Created lazily by getInstance. resetGlobals clears this instance's fields instead of
     * replacing it, so the handlers set on it survive a reset.
     */
    private static PanelXmlClient instance;

    /**
     * Receives the frames of every transport: Message(what 1 request-framed, 3 event, 4
     * response; obj = the frame's bytes). Bound to the main looper.
     */
    public static Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Frames are sorted by their content in onFrame, so the what code (1, 3 or 4) is not
            // used here. A message whose obj is not a byte array is dropped.
            if (msg.obj instanceof byte[]) {
                getInstance().onFrame(new String((byte[]) msg.obj));
            }
        }
    };

    /** The sink RemoteHome hands to WifiConnector: eventHandler. */
    public static Handler handler = eventHandler;

    /** Kept for the callers that cancel them; nothing schedules them here. */
    public static Timer armTimer;
    public static Timer refreshTimer;

    /**
     * Gets SESSION_VALUE from onHello. While it is null, post drops the message.
     */
    private Handler staticHandler;
    /**
     * The home screen's handler, which gets the updateAAG, AdvisorIP and Serviceplanstatus
     * notices. Notices posted while it is null are lost.
     */
    private Handler homeHandler;
    /**
     * Gets a RefreshData message on each at-a-glance event.
     */
    private Handler responseHandler;
    /**
     * Gets the cameras_record_data CSV of a video init reply.
     */
    private Handler uiHandler;

    /**
     * The last value currentTimestamp handed out. Keeping it makes keys strictly increase even
     * within one millisecond.
     */
    private long lastStamp = 0;
    /**
     * The last key handed out, which requestAag reuses as its own.
     */
    private String lastKey = "";
    /**
     * The time deliver last filled the buffers, or 0 once write has cleared them. It is volatile
     * so that a write on another thread sees the main thread's latest value.
     */
    private volatile long replyTime = 0;
    /**
     * Set by the hello; cleared only by resetGlobals or setConnected.
     */
    private volatile boolean connected = false;
    /**
     * Empty until a hello arrives. buildRequest puts it into every request, so a request sent
     * before the hello carries session="".
     */
    private String sessionId = "";
    /**
     * null means the value has not been read yet: the getters load it lazily from the preferences.
     * resetSite stores "" instead, so the old value is not reloaded.
     */
    private String siteId;
    private String siteName;
    private String siteAddress;
    /** The <Sensor .../> element each cached zone was last reported with. */
    private final Map<String, String> sensors = new HashMap<String, String>();
    /** The category of the at-a-glance cards last listed (null: all). */
    private String aagListType;

    /**
     * Only getInstance creates the instance.
     */
    private PanelXmlClient() {
    }

    /**
     * Synchronized, so that two threads calling at once cannot create two instances.
     */
    public static synchronized PanelXmlClient getInstance() {
        if (instance == null) {
            instance = new PanelXmlClient();
        }
        return instance;
    }

    /**
     * Drops the session and what the panel told: the reply buffers, the cached lists, the
     * reader state, connection mode 1 (set by the hello: a logout has a session to close) and the
     * site read from the settings, so the next link starts with a fresh hello on the site in use.
     */
    public static void resetGlobals() {
        PanelXmlClient client = getInstance();
        // With no session, requests carry an empty session until the next hello sets it again.
        client.sessionId = "";
        client.connected = false;
        client.siteId = null;
        client.siteName = null;
        client.siteAddress = null;
        AppGlobals.connectionMode = 0;
        // With the zone cache empty, findPartition returns null until the next sensors reply or
        // at-a-glance event fills it.
        client.sensors.clear();
        // Clearing every buffer keeps a polling screen from reading a reply of the old link as an
        // answer.
        setBuffers("");
        // onHello sets this back to 1.
        AppGlobals.readState = 0;
        AppGlobals.sessionId = "";
        // Only the counts are zeroed here. The arrays and lists they count stay until the next
        // parse replaces them.
        AppGlobals.partitionCount = 0;
        AppGlobals.currentArmMode = "";
        AppGlobals.lightCount = 0;
        AppGlobals.thermostatCount = 0;
        AppGlobals.eventCount = 0;
        AppGlobals.eventLogCount = 0;
        AppGlobals.cameraListCount = 0;
        AppGlobals.dealerInfo = "";
    }

    // ------------------------------------------------------------------ handlers and session

    public void setStaticHandler(Handler h) {
        staticHandler = h;
    }

    /**
     * The home handler. Notices for it are simply dropped while it is null, because post checks
     * for null.
     */
    public void setHandler(Handler h) {
        homeHandler = h;
    }

    public void setResponseHandler(Handler h) {
        responseHandler = h;
    }

    public void setUiHandler(Handler h) {
        uiHandler = h;
    }

    /** A request-framed chunk from SslClient's reader thread: handled on the main thread. */
    public void handleResponse(final String frame) {
        // Posting to eventHandler moves the frame onto the main looper, the same thread that
        // eventHandler's own messages run on. That way onFrame and the shared state it writes are
        // touched from one thread.
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                onFrame(frame);
            }
        });
    }

    /**
     * Example: two calls in the same millisecond, both reading 1000, return "1000" and then
     * "1001". A clock set back also gets lastStamp + 1, so keys never repeat within this instance.
     */
    public synchronized String currentTimestamp() {
        long now = System.currentTimeMillis();
        if (now <= lastStamp) {
            now = lastStamp + 1;
        }
        lastStamp = now;
        lastKey = String.valueOf(now);
        return lastKey;
    }

    public boolean isConnected() {
        // True from the first hello until a reset or setConnected(false). No socket is checked
        // here.
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSiteId() {
        // Read from the preferences once. Without preferences, "" is cached and kept until
        // setSiteId or resetGlobals clears it, so a preference set later is not seen.
        if (siteId == null) {
            siteId = AppGlobals.prefs != null ? AppGlobals.prefs.getAiSerialNo() : "";
        }
        return siteId;
    }

    public String getSiteName() {
        if (siteName == null) {
            siteName = AppGlobals.prefs != null ? AppGlobals.prefs.getSiteName() : "";
        }
        return siteName;
    }

    public String getSiteAddress() {
        if (siteAddress == null) {
            // The site address is the preferences' IP value.
            siteAddress = AppGlobals.prefs != null ? AppGlobals.prefs.getIp() : "";
        }
        return siteAddress;
    }

    public void setSiteId(String id) {
        // Unlike setSiteName, the id is only held in memory, not stored in the preferences.
        siteId = id;
    }

    public void setSiteName(String name) {
        siteName = name;
        // The name is also written to the preferences, so it survives the lazy cache.
        if (AppGlobals.prefs != null) {
            AppGlobals.prefs.setSiteName(name);
        }
    }

    /** Leaves the site in use without touching its row: no current serial, and a first run, so the splash registers a new panel. */
    public void resetSite() {
        // Empty strings rather than null, so the getters return "" instead of reloading the old
        // site from the preferences.
        siteId = "";
        siteName = "";
        siteAddress = "";
        if (AppGlobals.prefs != null) {
            // Clearing the stored serial and setting first run together make the splash screen
            // treat the app as unregistered.
            AppGlobals.prefs.setAiSerialNo("");
            AppGlobals.prefs.setFirstRun(true);
        }
    }

    /** The zone of that number among the sensors the panel last listed, or null. */
    public SensorInfo findPartition(String zoneId) {
        // The cache is keyed by the zone attribute, not by the sensor id. Sensors replies and
        // at-a-glance events both fill it.
        String e = sensors.get(zoneId);
        if (e == null) {
            return null;
        }
        SensorInfo sensor = new SensorInfo();
        // number gives 0 when the id is missing or not numeric.
        sensor.setSensorId(number(attr(e, "id")));
        sensor.setZone(attr(e, "zone"));
        sensor.setName(attr(e, "name"));
        sensor.setState(attr(e, "state"));
        // The area is taken from the element's partition attribute.
        sensor.setArea(attr(e, "partition"));
        return sensor;
    }

    // ------------------------------------------------------------------ login manager

    public String newSessionId() {
        // Only a fresh request key. The real session id comes from the panel's hello.
        return currentTimestamp();
    }

    public String firstLogin(String key, String host, String port, String account, String credential) {
        // Sends exactly the same request as login.
        return login(key, host, port, account, credential);
    }

    /** Installer/account login of the auto-login path; the reply lands in receivedResponse. */
    public String login(String key, String host, String port, String account, String credential) {
        return send("set", "CPX.mobile.login", key, "account", account, "credential", credential);
    }

    // ------------------------------------------------------------------ requests: session

    public String sendStrongPassRequest(String key, String btName, String deviceId, String btAddress, String strongPwd) {
        return send("set", "CPX.mobile.auth", key, "btName", btName, "deviceId", deviceId,
                "btAddress", btAddress, "password", strongPwd);
    }

    public String registerDevice(String key, String btName, String deviceId, String btAddress, String strongPwd,
                                 String serial, String passcode) {
        // The values pass through escape in buildRequest, so a password containing & or < is sent
        // as an entity.
        return send("set", "CPX.mobile.register", key, "btName", btName, "deviceId", deviceId,
                "btAddress", btAddress, "password", strongPwd, "serial", serial, "passcode", passcode);
    }

    public String requestLogin(String pin, String key) {
        // The PIN is sent as the code element.
        return send("set", "CPX.Security.login", key, "code", pin);
    }

    public String buildLogoutRequest(String key) {
        // Sends the close request at once and returns SENT or NOT_SENT, not the XML.
        return send("set", "CPX.session.close", key);
    }

    public String requestServiceReset(String key) {
        return send("set", "CPX.system.serviceReset", key);
    }

    // ------------------------------------------------------------------ requests: security

    public String requestArmState(String mode, String key, String partitions, String code) {
        // Example: mode "Stay Mode" with partitions "1,2" sends
        // <mode>STAY</mode><partitions>1,2</partitions><force>0</force>. Partitions "abc" would
        // send an empty partitions element instead.
        return send("set", "CPX.Security.arm", key, "mode", wireMode(mode), "partitions", partitionList(partitions),
                "code", code, "force", "0");
    }

    public String forceArm(String mode, String key, String deviceKey) {
        // Sends no code and force 1. deviceKey goes through partitionList, so only a digit CSV is
        // kept; anything else becomes empty.
        return send("set", "CPX.Security.arm", key, "mode", wireMode(mode), "partitions", partitionList(deviceKey),
                "code", "", "force", "1");
    }

    public String buildBypassRequest(String key) {
        return send("set", "CPX.Security.bypass", key);
    }

    public String cancelSession(String key) {
        return send("set", "CPX.Security.arm.cancelSession", key);
    }

    public String cancelArm(String key, String value) {
        // value is sent as given, apart from escaping.
        return send("set", "CPX.Security.arm.cancel", key, "value", value);
    }

    public String confirmAlarms(String key) {
        return send("set", "CPX.Security.alarms.confirm", key);
    }

    public String confirmFaults(String key) {
        return send("set", "CPX.Security.faults.confirm", key);
    }

    public String requestEmergency(String type, String key, String partitions) {
        // FIRE is checked first, so "FIRE_PANIC" maps to FIRE. "Medical" contains MEDIC and
        // becomes AUXILIARY, and "Police" becomes PANIC. An unknown type such as "SOS" goes
        // upper-cased as it is, and null sends an empty type.
        String t = type == null ? "" : type.toUpperCase();
        String wire = t.contains("FIRE") ? "FIRE" : t.contains("AUX") || t.contains("MEDIC") ? "AUXILIARY"
                : t.contains("PANIC") || t.contains("POLICE") ? "PANIC" : t;
        return send("set", "CPX.Security.emergency", key, "type", wire, "partitions", partitionList(partitions));
    }

    public String buildPartitionsRequest(String key) {
        return send("get", "CPX.Security.partitions", key);
    }

    public String requestSensors(String key, String filter) {
        // filter is sent as given; this method does not check it.
        return send("get", "CPX.Security.sensors", key, "filter", filter);
    }

    /** At-a-glance list; its key is the last currentTimestamp() the caller took. */
    public String requestAag() {
        // The caller must take currentTimestamp first to have a key to match the reply with.
        // Otherwise the request reuses whatever key was handed out last.
        return send("get", "CPX.Security.AtAGlance", lastKey);
    }

    public String requestNmpLogs(String key, String categories) {
        return send("get", "CPX.Security.log", key, "categories", categories);
    }

    public String setSensorNotify(String key, SensorSettings s, String requestKey) {
        // requestKey goes in the panel element. Each boolean goes through flag, giving "1" or "0",
        // and the sensor id is sent as its decimal text.
        return send("set", "CPX.Security.sensor.notify", key, "id", String.valueOf(s.getSensorId()),
                "zone", s.getZone(), "panel", requestKey, "enabled", flag(s.getArmed()),
                "notifyOnOpen", flag(s.getNotifyOnOpen()), "notifyOnClose", flag(s.getNotifyOnClose()),
                "notifyOnTamper", flag(s.getNotifyOnTamper()),
                "notifyByEmail", flag(s.getNotifyByEmail()), "notifyByText", flag(s.getNotifyByText()),
                "notifyByPush", flag(s.getNotifyByPush()));
    }

    public String setSensorNotify(String key, boolean global, String imei) {
        // The global overload uses its own resource and carries only the enabled flag and the
        // IMEI.
        return send("set", "CPX.Security.sensor.notify.global", key, "enabled", flag(global), "imei", imei);
    }

    // ------------------------------------------------------------------ requests: home automation

    public String requestLights(String key) {
        return send("get", "CPX.HAZW.Lights", key);
    }

    public String setLightSwitch(String id, String index, String key, String value) {
        // Switching and dimming are separate set requests on the same resource. Each sends only
        // the field it changes: switch here, level in setLightDimLevel.
        return send("set", "CPX.HAZW.Lights", key, "id", id, "index", index, "switch", value);
    }

    public String setLightDimLevel(String id, String index, String key, String level) {
        return send("set", "CPX.HAZW.Lights", key, "id", id, "index", index, "level", level);
    }

    public String requestLocks(String key) {
        return send("get", "CPX.HAZW.Locks", key);
    }

    public String setDoorLockMode(String deviceId, String sectionId, String key, String mode) {
        return send("set", "CPX.HAZW.Locks", key, "id", deviceId, "section", sectionId, "mode", mode);
    }

    public String requestThermostats(String key) {
        return send("get", "CPX.HAZW.Thermostats", key);
    }

    public String requestThermostatStatus(String key, String model, String id) {
        return send("get", "CPX.HAZW.Thermostat", key, "id", id, "model", model);
    }

    public String setHeatSetpoint(String key, String model, String id, int setpoint, String tempScale) {
        // The setpoint is sent as integer text (72 becomes "72"), followed by the scale it is in.
        return thermostat(key, model, id, "heatSetpoint", String.valueOf(setpoint), "tempScale", tempScale);
    }

    public String setCoolSetpoint(String key, String model, String id, int setpoint, String tempScale) {
        return thermostat(key, model, id, "coolSetpoint", String.valueOf(setpoint), "tempScale", tempScale);
    }

    public String setThermostatMode(String key, String model, String id, int mode) {
        return thermostat(key, model, id, "mode", String.valueOf(mode));
    }

    public String setThermostatEnergySaving(String key, String model, String id, int mode) {
        return thermostat(key, model, id, "energySaving", String.valueOf(mode));
    }

    public String setThermostatCoolEnergySaving(String key, String model, String id, int mode) {
        return thermostat(key, model, id, "energySaving", String.valueOf(mode));
    }

    public String setThermostatFanMode(String key, String model, String id, String fanMode) {
        return thermostat(key, model, id, "fanMode", fanMode);
    }

    public String setThermostatTemperatureScale(String key, String model, String id, int scale) {
        return thermostat(key, model, id, "tempScale", String.valueOf(scale));
    }

    private String thermostat(String key, String model, String id, String... params) {
        // Puts the id and model pairs in front of the caller's pairs. Example: params {"mode","2"}
        // become {"id",id,"model",model,"mode","2"}, which is six strings and three elements.
        String[] all = new String[params.length + 4];
        all[0] = "id";
        all[1] = id;
        all[2] = "model";
        all[3] = model;
        System.arraycopy(params, 0, all, 4, params.length);
        return send("set", "CPX.HAZW.Thermostat", key, all);
    }

    // ------------------------------------------------------------------ requests: cameras

    public String getCameras(String key) {
        return send("get", "CPX.ppm.camera.list", key);
    }

    public String setCameraResolution(String key, int position) {
        // The resolution comes from the preferences. position only chooses the camera index.
        String resolution = AppGlobals.prefs != null ? AppGlobals.prefs.getResolutionType() : "";
        return send("set", "CPX.ppm.camera.resolution", key, "index", String.valueOf(position), "resolution", resolution);
    }

    public String requestCameraRecordFile(String key, int cameraIndex) {
        return send("get", "CPX.ppm.camera.recordFile", key, "index", String.valueOf(cameraIndex));
    }

    public String buildCameraRecordRequest(String key, String session, String channel) {
        return send("set", "CPX.ppm.video.record", key, "channel", channel);
    }

    public String buildOnDemandRecordingRequest(String key, String fileId, String code) {
        return send("get", "CPX.ppm.video.playback", key, "fileId", fileId, "code", code);
    }

    /** Starts the live stream of a camera: VideoSession's init request, camera MAC as cmac. */
    public String sendXml(String cameraId) {
        VideoSession video = new VideoSession();
        video.clientIp = AppGlobals.prefs != null ? AppGlobals.prefs.getLocalIp() : "";
        video.macAddress = cameraId;
        // Takes a fresh key into requestTimestamp. The init reply itself is picked out by its
        // resource in onResponse, not by this key.
        AppGlobals.requestTimestamp = currentTimestamp();
        // VideoSession builds its own XML, so buildRequest's framing and session are not added
        // here. write still chooses the link.
        return write(video.buildInitRequest()) ? SENT : NOT_SENT;
    }

    // ------------------------------------------------------------------ requests: system

    public String requestSystemInfo(String key) {
        return send("get", "CPX.system.info", key);
    }

    public String requestCurrentVersions(String key) {
        return send("get", "CPX.system.versions", key);
    }

    public String requestServicePlan(String key) {
        return send("get", "CPX.system.servicePlan", key);
    }

    public String requestDescription(String key) {
        return send("get", "CPX.system.description", key);
    }

    public String requestDealer() {
        // This method takes its own key, so the caller has none to match the reply with.
        // parseDealerResponse reads the first reply's status instead.
        return send("get", "CPX.system.dealer", currentTimestamp());
    }

    // ------------------------------------------------------------------ parse: status

    public String parseResponseStatus(String reply, String key, String attr) {
        // Each of these status methods finds the frame keyed by key and returns its status, or the
        // attribute that attr names. Example: for <response timestamp="17" status="3">, key "17"
        // gives "3" and key "18" gives "", which means not arrived or already cleared.
        return status(reply, key, attr);
    }

    public String getResponseStatus(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    public String getCancelStatus(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    public String confirmCancelStatus(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    public String fetchArmResult(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    public String parseArmResponse(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    /** Reads an arm reply (despite its name it sends nothing). */
    public String sendCommand(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    public String checkSensorSettings(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    public String checkGlobalSensorSettings(String reply, String key, String attr) {
        return status(reply, key, attr);
    }

    /**
     * An empty attr always falls back to the status attribute.
     */
    public String parseAagStatus(String reply, String key) {
        return status(reply, key, "");
    }

    public String parseCameraRecordFile(String reply, String key) {
        return status(reply, key, "");
    }

    public String parseRegistrationResponse(String reply, String key, String passcode) {
        return status(reply, key, "");
    }

    /** Login status; on success the partitions and arm mode of the payload are taken over. */
    public String parseLoginResponse(String reply, String key, String attr) {
        // The partitions are taken over only on status 0. onResponse already applied the same
        // login reply when it arrived, so these values are written a second time.
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        if ("0".equals(status)) {
            applyPartitions(frame);
        }
        return status;
    }

    /** The protest list of an arm reply (open zones, troubles, alarms) into AppGlobals.events. */
    public String parseEvents(String reply, String key, String attr) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        // Without a matching frame, the previous event list stays as it was.
        if (frame == null) {
            return status;
        }
        List<String> items = elements(frame, "Event");
        // The array is replaced whatever the status is. A frame with no Event elements leaves an
        // empty array and an event count of 0.
        AppGlobals.events = new AppGlobals.EventRecord[items.size()];
        for (int i = 0; i < items.size(); i++) {
            String e = items.get(i);
            AppGlobals.EventRecord event = new AppGlobals.EventRecord();
            event.code = attr(e, "code");
            // typeCode falls back to code when it is absent: <Event code="12"/> gives typeCode
            // "12".
            event.typeCode = attr(e, "typeCode").length() > 0 ? attr(e, "typeCode") : event.code;
            event.type = attr(e, "type");
            event.partition = attr(e, "partition");
            event.sourceType = attr(e, "sourceType");
            event.sensorName = attr(e, "sensorName");
            event.sensorNumber = attr(e, "sensorNumber");
            AppGlobals.events[i] = event;
        }
        AppGlobals.eventCount = items.size();
        return status;
    }

    // ------------------------------------------------------------------ parse: lists

    public String parseDeviceList(String reply, String key, String attr) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        // On a refusal or a missing frame, the cached lights stay as they were.
        if (frame != null && "0".equals(status)) {
            List<LightInfo> lights = new ArrayList<LightInfo>();
            for (String e : elements(frame, "Light")) {
                lights.add(light(e, new LightInfo()));
            }
            // The same list object goes to all three names. An in-place change through any of
            // them, such as a light event, is therefore seen through all of them.
            AppGlobals.lights = lights;
            AppGlobals.lightsList = lights;
            AppGlobals.lightList = lights;
            AppGlobals.lightCount = lights.size();
        }
        return status;
    }

    public String parseDoors(String reply, String key, String attr) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        // As with lights, the old locks stay unless the status is 0.
        if (frame != null && "0".equals(status)) {
            List<AppGlobals.DoorRecord> doors = new ArrayList<AppGlobals.DoorRecord>();
            for (String e : elements(frame, "Lock")) {
                doors.add(lock(e, new AppGlobals.DoorRecord()));
            }
            AppGlobals.doorList = doors;
            // One list object is shared by all five names, and the three counts hold the same
            // size.
            AppGlobals.doorLocks = doors;
            AppGlobals.doorLocksList = doors;
            AppGlobals.doors = doors;
            AppGlobals.locks = doors;
            AppGlobals.doorCount = doors.size();
            AppGlobals.doorLockCount = doors.size();
            AppGlobals.lockCount = doors.size();
        }
        return status;
    }

    public String parseThermostatStatus(String reply, String key, String attr) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        if (frame != null && "0".equals(status)) {
            List<ThermostatInfo> list = new ArrayList<ThermostatInfo>();
            for (String e : elements(frame, "Thermostat")) {
                // Calls the element-reading thermostat overload, not the request builder of the
                // same name.
                list.add(thermostat(e, new ThermostatInfo()));
            }
            AppGlobals.thermostatList = list;
            AppGlobals.thermostatCount = list.size();
        }
        return status;
    }

    /** A thermostat command's reply; the thermostat it reports replaces the cached one. */
    public String parseThermostatChange(String reply, String key, String attr) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        if (frame != null && "0".equals(status)) {
            // Only cached thermostats with a matching id change; a thermostat id that is not
            // cached is ignored.
            for (String e : elements(frame, "Thermostat")) {
                updateThermostat(e);
            }
        }
        return status;
    }

    public String parseCameras(String reply, String key, String attr) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        // Unlike the other lists, the cameras are replaced whenever the frame is found. On a
        // refusal, elements(null) yields nothing, so the list becomes empty and both counts become
        // 0.
        if (frame != null) {
            List<AppGlobals.CameraRecord> cameras = new ArrayList<AppGlobals.CameraRecord>();
            for (String e : elements("0".equals(status) ? frame : null, "camera")) { // a refusal lists none
                AppGlobals.CameraRecord camera = new AppGlobals.CameraRecord();
                camera.cameraId = attr(e, "id");
                camera.channel = attr(e, "channel");
                camera.displayName = attr(e, "name");
                // displayName and name both take the name attribute.
                camera.name = attr(e, "name");
                camera.streamUrl = attr(e, "streamUrl");
                cameras.add(camera);
            }
            AppGlobals.cameras = cameras;
            Globals.cameraList = cameras;
            AppGlobals.cameraListCount = cameras.size();
            AppGlobals.cameraCount = cameras.size();
        }
        return status;
    }

    /** Event log entries, newest first, into AppGlobals.logs. */
    public String parseEventsResponse(String reply, String key, String attr) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        if (frame != null && "0".equals(status)) {
            // Log entries carry child elements such as <EventId>, so their contents are read with
            // elementTexts, not their attributes.
            List<String> items = elementTexts(frame, "Event");
            AppGlobals.logs = new AppGlobals.LogRecord[items.size()];
            for (int i = 0; i < items.size(); i++) {
                String e = items.get(i);
                AppGlobals.LogRecord log = new AppGlobals.LogRecord();
                log.eventId = text(e, "EventId");
                log.timestamp = text(e, "Time");
                log.partition = text(e, "Partition");
                log.info = text(e, "Info");
                log.cameraTriggered = text(e, "CameraTriggered");
                log.cameraFileId = text(e, "CameraFileId");
                AppGlobals.logs[i] = log;
            }
            AppGlobals.eventLogCount = items.size();
        }
        return status;
    }

    /**
     * At-a-glance cards of the category the title names (doors, windows, motion, property, assets):
     * the sensors that are not NORMAL, the rows AagListAdapter fills.
     */
    public String parseAagList(String reply, String key, String attr, String title) {
        String frame = frame(reply, key);
        String status = statusOf(frame, attr);
        if (frame != null && "0".equals(status)) {
            // Remembered so that later at-a-glance events filter cards by the same category. A
            // title that matches no category gives null, which keeps cards of every category.
            aagListType = aagType(title);
            // Cleared only on status 0, so a refusal leaves the old cards. Example: the title for
            // doors maps to "2", and only cards with sensorType="2" that are not NORMAL are kept.
            AppGlobals.aagCards.clear();
            for (String e : elements(frame, "Card")) {
                AagCard card = aagCard(e, aagListType);
                if (card != null) {
                    AppGlobals.aagCards.add(card);
                }
            }
        }
        return status;
    }

    /** The card of a <Card .../> element of that category (any when null); null when NORMAL or of another. */
    private static AagCard aagCard(String e, String type) {
        // Example: with type "3", an element with sensorType="3" and status="normal" gives null,
        // because the comparison ignores case. With type null, any sensorType passes.
        if ((type != null && !type.equals(attr(e, "sensorType"))) || attr(e, "status").equalsIgnoreCase("NORMAL")) {
            return null;
        }
        AagCard card = new AagCard();
        card.sensorId = attr(e, "sensorId");
        card.sensorType = attr(e, "sensorType");
        card.status = attr(e, "status");
        card.title = attr(e, "title");
        card.subtitle = attr(e, "subtitle");
        return card;
    }

    /** A zone event's card replaces its sensor's listed card, joins the list, or leaves it when NORMAL. */
    private void updateCard(String e) {
        List<AagCard> cards = AppGlobals.aagCards;
        int at = 0;
        // A linear search by sensorId. When no card matches, at ends equal to the list size.
        while (at < cards.size() && !cards.get(at).sensorId.equals(attr(e, "sensorId"))) {
            at++;
        }
        if (at < cards.size()) {
            // The old card is removed first, so a sensor that returns to NORMAL drops out of the
            // list.
            cards.remove(at);
        }
        AagCard card = aagCard(e, aagListType);
        if (card != null) {
            // Inserting at the same index keeps the list order. A new sensor's card goes at the
            // end, because at equals the size then.
            cards.add(at, card);
        }
    }

    // ------------------------------------------------------------------ parse: camera texts

    /** Record request status as the text VideoActivity compares. */
    public String parseStatus(String reply, String key) {
        String status = status(reply, key, "");
        if ("0".equals(status)) {
            return AppGlobals.recordStartedText;
        } else if ("8".equals(status)) {
            return AppGlobals.BUSY_TEXT;
        } else if ("5".equals(status)) {
            return AppGlobals.CAMERA_OFFLINE_TEXT;
        } else if ("2".equals(status)) {
            return AppGlobals.RECORDING_FAILURE_TEXT;
        } else if (status.length() > 0) {
            return AppGlobals.UNABLE_TO_RECORD_TEXT;
        }
        return "";
    }

    /** Playback reply as "status,clipName,clipInfo"; the clip's stream numbers go to the panel details. */
    public String parseFileResponse(String reply, String key) {
        String frame = frame(reply, key);
        String status = statusOf(frame, "");
        // With no frame, elements(null) is empty and the stream numbers stay as they were. With
        // several Playback elements, the last one wins.
        for (String e : elements(frame, "Playback")) {
            AppGlobals.panelInfo.asNumber = attr(e, "as");
            AppGlobals.panelInfo.rsNumber = attr(e, "rs");
        }
        String file = frame == null ? null : text(frame, "File");
        if (file != null && file.length() > 0) {
            return file;
        }
        // With no File text, the status is padded to three fields: status "5" gives "5, , ".
        return status + ", , ";
    }

    // ------------------------------------------------------------------ parse: system data

    public String parseDealerResponse(String reply) {
        // text returns the Dealer element's inner XML, or null when there is none. null leaves the
        // old dealer values in place.
        String dealer = text(reply, "Dealer");
        if (dealer != null) {
            Globals.dealerName = nonNull(text(dealer, "Name"));
            Globals.dealerPhone = nonNull(text(dealer, "Phone"));
            Globals.dealerWeb = nonNull(text(dealer, "Web"));
            AppGlobals.dealerName = Globals.dealerName;
            AppGlobals.dealerPhone = Globals.dealerPhone;
            // dealerInfo holds the name, phone and web address on three lines.
            AppGlobals.dealerInfo = Globals.dealerName + "\n" + Globals.dealerPhone + "\n" + Globals.dealerWeb;
        }
        // Reads the status of the first reply frame in the text, whatever its timestamp.
        return ownStatus(reply);
    }

    /** System info: the panel's Bluetooth MAC, local IP, serial, firmware and phone number go to the preferences. */
    public String parseAdvisorIp(String reply) {
        String info = text(reply, "SystemInfo");
        if (info != null && AppGlobals.prefs != null) {
            String mac = text(info, "AioBTMAC");
            String ip = text(info, "AioIP");
            String serial = text(info, "SerialNo");
            String firmware = text(info, "Firmware");
            String msisdn = text(info, "Msisdn");
            // Each field is written only when it is present and non-empty, so a partial reply
            // keeps the other stored values.
            if (mac != null && mac.length() > 0) {
                AppGlobals.prefs.setMac(mac);
                // The same MAC is stored both as the panel MAC and as its Bluetooth MAC.
                AppGlobals.prefs.setBtMac(mac);
            }
            if (ip != null && ip.length() > 0) {
                AppGlobals.prefs.setLocalIp(ip);
            }
            if (serial != null && serial.length() > 0) {
                AppGlobals.prefs.setCurrentAiSerialNo(serial);
            }
            if (firmware != null && firmware.length() > 0) {
                AppGlobals.prefs.setPanelVersion(firmware);
                // number parses a whole integer: "1234" gives 1234, while "1.2" fails to parse and
                // gives 0.
                AppGlobals.firmwareVersion = number(firmware);
            }
            if (msisdn != null && msisdn.length() > 0) {
                AppGlobals.prefs.setMsisdn(msisdn);
                // The phone number is copied into all four globals.
                AppGlobals.panelPhoneNumber = AppGlobals.panelNumber = AppGlobals.smsTag = AppGlobals.smsSender = msisdn;
            }
        }
        return ownStatus(reply);
    }

    public String parseExitTime(String reply) {
        // PrtExitTime is read first. applyPartitions then overwrites it if the frame also has an
        // ExitTime element.
        String exit = text(reply, "PrtExitTime");
        if (exit != null && exit.length() > 0) {
            AppGlobals.exitTime = exit;
        }
        applyPartitions(reply);
        return ownStatus(reply);
    }

    public String parseProductName(String reply) {
        // A self-closing <Description/> gives "", so the product name is set to empty. An absent
        // element leaves the name as it was.
        String name = text(reply, "Description");
        if (name != null) {
            AppGlobals.panelProductName = AppGlobals.panelName = name;
        }
        return ownStatus(reply);
    }

    /**
     * Versions or service-plan reply: firmware and the video/standard/video-plus plan flags (the
     * Remote homes read them as advisorPanel/keyfobPanel/remotePanel, the mixed one as
     * isHubPanel/isPartitionPanel/isCompactPanel, and cameraMode).
     */
    public String parseServicePlan(String reply) {
        String firmware = text(reply, "Firmware");
        if (firmware != null && firmware.length() > 0 && AppGlobals.prefs != null) {
            AppGlobals.prefs.setPanelVersion(firmware);
            AppGlobals.firmwareVersion = number(firmware);
        }
        String plan = text(reply, "ServicePlan");
        // The plan may come as the element's text or as a plan attribute on its opening tag. A
        // non-empty attribute wins.
        Matcher tag = Pattern.compile("<ServicePlan\\b([^>]*)>").matcher(reply);
        if (tag.find() && attr(tag.group(1), "plan").length() > 0) {
            plan = attr(tag.group(1), "plan");
            String restriction = attr(tag.group(1), "cameraRestriction");
            // A missing cameraRestriction gives 0 for both the restriction and the camera mode.
            AppGlobals.cameraRestriction = AppGlobals.cameraMode = restriction.length() > 0 ? Integer.parseInt(restriction) : 0;
        }
        // For VIDEOPLUS, VIDEO or STANDARD (any case), exactly one of the three flag groups is set
        // true. Any other plan sets all three false, and no plan at all leaves them as they were.
        if (plan != null && plan.length() > 0) {
            AppGlobals.videoPlusPlan = AppGlobals.remotePanel = AppGlobals.isCompactPanel = plan.equalsIgnoreCase("VIDEOPLUS");
            AppGlobals.videoPlan = AppGlobals.advisorPanel = AppGlobals.isHubPanel = plan.equalsIgnoreCase("VIDEO");
            AppGlobals.standardPlan = AppGlobals.keyfobPanel = AppGlobals.isPartitionPanel = plan.equalsIgnoreCase("STANDARD");
        }
        return ownStatus(reply);
    }

    /**
     * Sensors reply: the category flags the home screens read, the zone cache behind
     * findPartition, and the sensor table SensorsListActivity lists.
     */
    public String parseSensorStatus(String reply) {
        List<String> categories = elementTexts(reply, "SnDispCategory");
        // The category flags change only when the reply lists categories.
        if (!categories.isEmpty()) {
            applyCategories(categories);
        }
        // Only Sensor tags inside the Sensors element count. When that element is absent, text
        // returns null and elements(null) returns an empty list.
        List<String> items = elements(text(reply, "Sensors"), "Sensor");
        // All four counts get the number of sensors, including zero.
        AppGlobals.sensorCount = AppGlobals.stayArmCount = AppGlobals.stayZoneCount = AppGlobals.stayOptionCount = items.size();
        // An empty list leaves the zone cache and the sensor table as they were, although the
        // counts are already 0.
        if (!items.isEmpty()) {
            String panelId = panelId();
            ArrayList<SensorSettings> settings = new ArrayList<SensorSettings>();
            // Cleared before refilling, so zones the panel no longer lists drop out of the cache.
            sensors.clear();
            for (String e : items) {
                // Keyed by zone, so when two sensors share a zone, the later one is kept.
                sensors.put(attr(e, "zone"), e);
                SensorSettings s = new SensorSettings();
                s.setSensorId(number(attr(e, "id")));
                s.setName(attr(e, "name"));
                s.setZone(attr(e, "zone"));
                s.setType(attr(e, "type"));
                s.setPartition(attr(e, "partition"));
                // Only "true", in any case, counts as armed: Boolean.parseBoolean gives false for
                // "1".
                s.setArmed(Boolean.parseBoolean(attr(e, "enabled")));
                s.setGroupId(panelId);
                settings.add(s);
            }
            // A failed sync is only logged. The flags and the cache are already updated, and the
            // status is still returned.
            try {
                AdvisorDatabase.getInstance(AdvisorApp.getAppContext()).getSensorsTable().syncSensors(settings, panelId);
            } catch (Exception e) {
                DebugLog.logInfo(TAG, "sensor sync failed " + e);
            }
        }
        return ownStatus(reply);
    }

    /** The zone cache entry of a <Sensor .../> element. */
    /** The category flags from the cached zones, as a sensors reply sets them. */
    private void applyZoneStates() {
        // The arrays have seven slots so that category numbers 2 to 6 index them directly; slots 0
        // and 1 stay false.
        boolean[] configured = new boolean[7];
        boolean[] alarm = new boolean[7];
        for (String e : sensors.values()) {
            int type = number(attr(e, "type"));
            if (type >= 2 && type <= 6) {
                configured[type] = true;
                // The |= means one non-NORMAL sensor marks its whole category. Example: three door
                // sensors (type 2) with one OPEN leave alarm[2] true.
                alarm[type] |= !attr(e, "state").equalsIgnoreCase("NORMAL");
            }
        }
        setCategories(configured, alarm);
    }

    /** The sensor-category flags: configured when it has sensors, alarm status when not NORMAL. */
    private static void applyCategories(List<String> categories) {
        boolean[] configured = new boolean[7];
        boolean[] alarm = new boolean[7];
        for (String category : categories) {
            int type = number(text(category, "Type"));
            if (type >= 2 && type <= 6) {
                // Plain = rather than |=, so a later category entry of the same type overwrites an
                // earlier one.
                configured[type] = number(text(category, "Count")) > 0;
                String state = nonNull(text(category, "Status"));
                // An empty Status counts as no alarm.
                alarm[type] = state.length() > 0 && !state.equalsIgnoreCase("NORMAL");
            }
        }
        setCategories(configured, alarm);
    }

    /**
     * Category numbers map to 2 doors, 3 windows, 4 motion, 5 property and 6 assets. aagType maps
     * the card titles onto the same numbers.
     */
    private static void setCategories(boolean[] configured, boolean[] alarm) {
        AppGlobals.hasDoorSensors = AppGlobals.doorsConfigured = AppGlobals.doorSensorsConfigured = configured[2];
        AppGlobals.hasWindowSensors = AppGlobals.windowsConfigured = AppGlobals.windowSensorsConfigured = configured[3];
        AppGlobals.hasMotionSensors = AppGlobals.motionConfigured = AppGlobals.motionSensorsConfigured = configured[4];
        AppGlobals.hasPropertySensors = AppGlobals.propertyConfigured = AppGlobals.propertySensorsConfigured = configured[5];
        AppGlobals.hasAssetSensors = AppGlobals.assetsConfigured = AppGlobals.assetSensorsConfigured = configured[6];
        AppGlobals.aagDoorStatus = AppGlobals.aagDoorsStatus = AppGlobals.doorState = AppGlobals.doorStatus = aagState(alarm[2]);
        AppGlobals.aagWindowStatus = AppGlobals.aagWindowsStatus = AppGlobals.windowState = AppGlobals.windowStatus = aagState(alarm[3]);
        AppGlobals.aagMotionStatus = AppGlobals.aagNmStatus = AppGlobals.motionState = AppGlobals.motionStatus = aagState(alarm[4]);
        AppGlobals.aagPropertyStatus = AppGlobals.propertyState = AppGlobals.propertyStatus = aagState(alarm[5]);
        AppGlobals.aagAssetStatus = AppGlobals.aagNc2Status = AppGlobals.assetState = AppGlobals.assetStatus = aagState(alarm[6]);
    }

    // ------------------------------------------------------------------ incoming frames

    /** One frame of any transport, on the main thread. */
    void onFrame(String text) {
        // Trimmed so that whitespace around a frame does not defeat the startsWith checks.
        String frame = text.trim();
        DebugLog.logInfo(TAG, "frame " + frame);
        if (frame.startsWith("<event")) {
            onEvent(frame);
        } else if (frame.startsWith("<request") && frame.contains("\"CPX.session.open\"")) {
            onHello(frame);
        } else if (frame.contains("<response") || frame.startsWith("<request")) {
            onResponse(frame);
        }
    }

    private void onHello(String frame) {
        sessionId = attr(frame, "session");
        connected = true;
        AppGlobals.connectionMode = 1;
        AppGlobals.sessionId = sessionId;
        AppGlobals.readState = 1;
        post(staticHandler, "SESSION_VALUE", sessionId);
    }

    private void onResponse(String frame) {
        // The buffers are filled first, so pollers see every reply as it came, whichever resource
        // it names.
        deliver(frame);
        String resource = attr(frame, "resource");
        String status = attr(frame, "status");
        // A refused login leaves the partitions untouched.
        if (resource.equals("CPX.Security.login") && status.equals("0")) {
            applyPartitions(frame);
        } else if (resource.equals("CPX.Security.partitions")) {
            parseExitTime(frame);
        } else if (resource.equals("CPX.Security.sensors")) {
            parseSensorStatus(frame);
            // Posted after parsing, so the home screen reads the new category flags.
            post(homeHandler, "updateAAG", "updateAAG");
        } else if (resource.equals("CPX.system.info")) {
            parseAdvisorIp(frame);
            post(homeHandler, "AdvisorIP", "AdvisorIP");
        } else if (resource.equals("CPX.system.versions")) {
            parseServicePlan(frame);
            post(homeHandler, "Serviceplanstatus", "Serviceplanstatus");
        } else if (resource.equals("CPX.system.servicePlan")) {
            parseServicePlan(frame);
        } else if (resource.equals("CPX.mobile.pushTag")) {
            String tag = text(frame, "PushTag");
            if (tag != null && tag.length() > 0 && AppGlobals.prefs != null) {
                AppGlobals.prefs.setTag(tag);
            }
        } else if (resource.equals("CPX.ppm.video.init")) {
            // Example: status 0 with <Record host="h"> gives "0,h, , , , ": always six fields,
            // with " " for an empty one. Commas inside a value become spaces so the field count
            // stays at six.
            Matcher record = Pattern.compile("<Record\\b([^>]*)>").matcher(frame);
            String fields = record.find() ? record.group(1) : "";
            AppGlobals.cameraStatus = status;
            StringBuilder csv = new StringBuilder(status);
            for (String name : new String[] {"host", "detail", "summary", "extra", "info"}) {
                String value = attr(fields, name);
                csv.append(',').append(value.length() > 0 ? value.replace(',', ' ') : " ");
            }
            post(uiHandler, "cameras_record_data", csv.toString());
        }
    }

    private void onEvent(String frame) {
        String source = attr(frame, "source");
        String type = attr(frame, "type");
        if (source.equals("CPX.Security") && type.equals("alarm")) {
            onAlarm(attr(frame, "alarmType"), attr(frame, "partitions"));
        } else if (source.equals("CPX.Security") && type.equals("armState")) {
            applyPartitions(frame);
            // Runs after applyPartitions because it needs the new currentArmMode.
            leaveDummyHome();
        } else if (source.equals("CPX.Security.AtAGlance")) {
            for (String e : elements(frame, "Sensor")) {
                // These entries update the zone cache by zone without clearing it, unlike a
                // sensors reply.
                sensors.put(attr(e, "zone"), e);
            }
            for (String e : elements(frame, "Card")) {
                updateCard(e);
            }
            // The flags are recomputed from the whole cache, not only from the zones in this
            // event.
            applyZoneStates();
            post(homeHandler, "updateAAG", "updateAAG");
            if (responseHandler != null) {
                Message msg = responseHandler.obtainMessage();
                Bundle data = new Bundle();
                data.putBoolean("RefreshData", true);
                msg.setData(data);
                responseHandler.sendMessage(msg);
            }
        } else if (source.equals("CPX.HAZW.Lights")) {
            for (String e : elements(frame, "Light")) {
                String id = attr(e, "id");
                // lightLists removes duplicates, so a list held under several names is updated
                // only once.
                for (List<LightInfo> list : lightLists()) {
                    for (LightInfo l : list) {
                        if (id.equals(l.uniqueId)) {
                            light(e, l);
                        }
                    }
                }
            }
        } else if (source.equals("CPX.HAZW.Locks") && AppGlobals.doorList != null) {
            for (String e : elements(frame, "Lock")) {
                for (AppGlobals.DoorRecord door : AppGlobals.doorList) {
                    if (attr(e, "id").equals(door.deviceId)) {
                        lock(e, door);
                    }
                }
            }
        } else if (source.equals("CPX.HAZW.Thermostats")) {
            for (String e : elements(frame, "Thermostat")) {
                updateThermostat(e);
            }
        }
    }

    /** An alarm the panel reports: the alarm lists, the partitions broadcast and the alarm screen. */
    private void onAlarm(String alarmType, String partitions) {
        Activity current = AppGlobals.currentActivity;
        String screen = current == null ? "" : current.getClass().getSimpleName();
        // Whether the keyfob or the remote alarm screen and labels are used is decided by the
        // simple class name of the screen in front.
        boolean keyfob = screen.contains("Keyfob") || screen.equals("Alarm") || screen.equals("AutoLogin")
                || screen.equals("EmergencyScreen");
        alarmType = alarmType.toUpperCase();
        String label = alarmLabel(alarmType, keyfob);
        // Alarms are appended, not replaced, so several can be queued. The current index points at
        // the newest one.
        AppGlobals.alarmTypes.add(label);
        AppGlobals.alarmPartitions.add(partitions);
        AppGlobals.hasPendingPartitions = true;
        AppGlobals.currentAlarmIndex = AppGlobals.currentIndex = AppGlobals.alarmTypes.size() - 1;
        AppGlobals.isMixedPartitions = AppGlobals.partitionCount > 1;
        // FIRE is tested first, so "FIRE_TAMPER" maps to FIRE. Any type that is not fire, panic or
        // tamper, MEDICAL included, uses the AUXI broadcast.
        String action = alarmType.contains("FIRE") ? "FIRE" : alarmType.contains("PANIC") ? "PANIC"
                : alarmType.contains("TAMPER") ? "TAMPER" : "AUXI";
        AppGlobals.appContext.sendBroadcast(new Intent("com.brivono.interlogix.advisorsync." + action + "_EVENT_PARTITIONS"));
        Intent intent = new Intent(AppGlobals.appContext, keyfob ? Alarm.class : RemoteAlarm.class);
        intent.putExtra("ComingFrom", label);
        // The activity is started from the application context, outside any activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppGlobals.appContext.startActivity(intent);
    }

    private static String alarmLabel(String t, boolean keyfob) {
        // CODETAMPER is tested before TAMPER, which it contains, and AUX before MEDICAL. Example:
        // "CODE_TAMPER" gets the code-tamper label and "AUX_MEDICAL" the auxiliary one. An
        // unmatched type is labelled intrusion.
        if (t.contains("CODETAMPER") || t.contains("CODE_TAMPER")) {
            return keyfob ? AppGlobals.alarmTypeCodeTamper : AppGlobals.typeCodeTamper;
        } else if (t.contains("TAMPER")) {
            return keyfob ? AppGlobals.alarmTypeTamper : AppGlobals.typeTamper;
        } else if (t.contains("FIRE")) {
            return keyfob ? AppGlobals.alarmTypeFire : AppGlobals.typeFire;
        } else if (t.contains("PANIC")) {
            return keyfob ? AppGlobals.alarmTypePanic : AppGlobals.typePanic;
        } else if (t.contains("AUX")) {
            return keyfob ? AppGlobals.alarmTypeAuxiliary : AppGlobals.typeAuxi;
        } else if (t.contains("MEDICAL")) {
            return keyfob ? AppGlobals.alarmTypeMedical : AppGlobals.typeMedical;
        } else if (t.contains("ENTRY")) {
            return keyfob ? AppGlobals.alarmTypeEntry : AppGlobals.typeEntry;
        } else if (t.contains("EXIT")) {
            return keyfob ? AppGlobals.alarmTypeExit : AppGlobals.typeExit;
        } else if (t.contains("WATER")) {
            return keyfob ? AppGlobals.alarmTypeWater : AppGlobals.typeWater;
        } else if (t.contains("GAS")) {
            return keyfob ? AppGlobals.alarmTypeGas : AppGlobals.typeGas;
        } else if (t.contains("SUPERVISION")) {
            return keyfob ? AppGlobals.alarmTypeSupervision : AppGlobals.typeSupervision;
        } else if (t.contains("TECHNICAL")) {
            return keyfob ? AppGlobals.alarmTypeTechnical : AppGlobals.typeTechnical;
        } else if (t.contains("DURESS")) {
            return keyfob ? AppGlobals.alarmTypeDuress : AppGlobals.typeDuress;
        }
        return keyfob ? AppGlobals.alarmTypeIntrusion : AppGlobals.typeIntrusion;
    }

    /** Once the arm mode is known, a *_Home_Dummy screen gives way to the real home screen. */
    private void leaveDummyHome() {
        Activity current = AppGlobals.currentActivity;
        // Nothing happens until an arm mode is known, which applyPartitions sets only when the
        // frame lists partitions.
        if (current == null || AppGlobals.currentArmMode.length() == 0) {
            return;
        }
        String name = current.getClass().getSimpleName();
        Class<?> home = null;
        if (name.equals("Keyfob_Home_Dummy")) {
            // Exactly one partition opens the single home; any other count, 0 included, opens the
            // mixed one.
            home = AppGlobals.partitionCount == 1 ? KeyfobHome.class : KeyfobHomeMixed.class;
        } else if (name.equals("Remote_Home_Dummy")) {
            home = AppGlobals.partitionCount == 1 ? RemoteHome.class : RemoteHomeMixed.class;
        }
        if (home != null) {
            Intent intent = new Intent(current, home);
            intent.putExtra("ComingFrom", AppGlobals.currentArmMode);
            current.startActivity(intent);
            // The dummy screen is finished so that Back does not return to it.
            current.finish();
        }
    }

    /** The partitions of a login, partitions or arm-state frame (modes, exit time), and a login's user level. */
    private void applyPartitions(String frame) {
        if (frame == null) {
            return;
        }
        String exit = text(frame, "ExitTime");
        if (exit != null && exit.length() > 0) {
            AppGlobals.exitTime = exit;
        }
        String level = text(frame, "UserLevel");
        if (level != null && level.length() > 0) {
            AppGlobals.sessionInfo.userLevel = level;
        }
        List<String> items = elements(frame, "Partition");
        // Without Partition elements, the exit time and user level still apply, but the partition
        // state is kept.
        if (items.isEmpty()) {
            return;
        }
        AppGlobals.PartitionRecord[] partitions = new AppGlobals.PartitionRecord[items.size()];
        String common = null;
        boolean mixed = false;
        for (int i = 0; i < items.size(); i++) {
            // The partition number also serves as its id and name.
            String number = attr(items.get(i), "number");
            String mode = modeConstant(attr(items.get(i), "mode"));
            AppGlobals.PartitionRecord p = new AppGlobals.PartitionRecord();
            p.id = number;
            p.number = number;
            p.partitionNumber = number;
            p.name = number;
            p.armState = mode;
            p.armStatus = mode;
            p.armedMode = mode;
            p.status = mode;
            partitions[i] = p;
            // Example: modes STAY and STAY leave currentArmMode as the stay constant, while STAY
            // and DISARM set it to modeMixed.
            if (common == null) {
                common = mode;
            } else if (!common.equals(mode)) {
                mixed = true;
            }
        }
        AppGlobals.partitions = partitions;
        AppGlobals.partitionStatus = partitions;
        AppGlobals.partitionCount = partitions.length;
        AppGlobals.multiPartition = AppGlobals.multiPartitionDisarm = partitions.length > 1;
        // One partition gives layout 1; two or more give layout 2.
        AppGlobals.homeScreenType = AppGlobals.homeLayoutMode = partitions.length == 1 ? 1 : 2;
        AppGlobals.currentArmMode = mixed ? AppGlobals.modeMixed : common;
        AppGlobals.comingFrom = AppGlobals.homeComingFrom = AppGlobals.homeOrigin = AppGlobals.homeScreenTag = AppGlobals.lastComingFrom
                = AppGlobals.returnHome = AppGlobals.comingFromArmTimer = AppGlobals.keyfobComingFrom = AppGlobals.currentArmMode;
    }

    // ------------------------------------------------------------------ reply buffers

    /** Every screen polls its own buffer, so each reply is written to all of them. */
    private void deliver(String frame) {
        // The time is recorded so that write can drop this reply once it is more than a second
        // old.
        replyTime = System.currentTimeMillis();
        setBuffers(frame);
    }

    private static void setBuffers(String frame) {
        AppGlobals.readData = frame;
        AppGlobals.panelResponse = frame;
        AppGlobals.lastResponse = frame;
        AppGlobals.pendingResponse = frame;
        AppGlobals.pollResult = frame;
        AppGlobals.responseBuffer = frame;
        AppGlobals.receivedResponse = frame;
        AppGlobals.pollResponse = frame;
        AppGlobals.responseStream = frame;
        AppGlobals.cpxResponse = frame;
    }

    // ------------------------------------------------------------------ sending

    private String send(String verb, String resource, String key, String... params) {
        return write(buildRequest(verb, resource, key, params)) ? SENT : NOT_SENT;
    }

    /** A request frame in this link's session: params are name, value pairs, the values escaped. */
    public String buildRequest(String verb, String resource, String key, String... params) {
        StringBuilder xml = new StringBuilder();
        // Example: key "42" in session "s1" for get CPX.HAZW.Locks builds <request timestamp="42"
        // session="s1"><get resource="CPX.HAZW.Locks"></get></request>.
        xml.append("<request timestamp=\"").append(escape(key)).append("\" session=\"").append(escape(sessionId))
                .append("\"><").append(verb).append(" resource=\"").append(resource).append("\">");
        // Parameters are read in pairs, so an unpaired last name is dropped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            xml.append('<').append(params[i]).append('>').append(escape(params[i + 1])).append("</")
                    .append(params[i]).append('>');
        }
        xml.append("</").append(verb).append("></request>");
        return xml.toString();
    }

    /**
     * Hands a request to the link of AppGlobals.connectionType (2 Bluetooth, 3 local TLS, 4/5
     * cloud), else to whichever link is up. A reply older than a second is dropped from the
     * buffers first, so a poller cannot take it for the answer to this request.
     */
    private boolean write(String xml) {
        // Example: for a reply delivered at t=1000, a write at 2500 clears the buffers, while a
        // write at 1800 keeps them. A reply under a second old therefore still waits to be read.
        if (replyTime != 0 && System.currentTimeMillis() - replyTime > 1000) {
            replyTime = 0;
            setBuffers("");
        }
        try {
            int type = AppGlobals.connectionType;
            BluetoothConnector bluetooth = AppGlobals.bluetoothConnector;
            PanelClient cloud = AppGlobals.panelClient;
            // Bluetooth counts as up only when its state is 3.
            boolean bluetoothUp = bluetooth != null && bluetooth.getState() == 3;
            boolean cloudUp = cloud != null && cloud.isConnected();
            boolean localUp = AppGlobals.sslClient != null && AppGlobals.sslSocket != null
                    && AppGlobals.sslSocket.isConnected() && !AppGlobals.sslSocket.isClosed();
            DebugLog.logInfo(TAG, "send " + xml.length() + " chars");
            // The preferred link goes first, then local TLS, cloud and Bluetooth in that order.
            // Example: with type 2 and Bluetooth down, the request goes to local TLS, else cloud;
            // with no link up, false is returned.
            if (type == 2 && bluetoothUp) {
                bluetooth.write(xml.getBytes());
            } else if ((type == 4 || type == 5) && cloudUp) {
                // cloud.send only queues the XML, so a failed cloud write is reported later by
                // PanelClient and not by this return value.
                cloud.send(xml);
            } else if (localUp) {
                AppGlobals.sslClient.sendRequest(xml);
            } else if (cloudUp) {
                cloud.send(xml);
            } else if (bluetoothUp) {
                bluetooth.write(xml.getBytes());
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            DebugLog.logInfo(TAG, "send failed " + e);
            return false;
        }
    }

    /**
     * Reads a transport's stream and hands each complete frame to the sink as SslClient does
     * (what 1 request-framed, 3 event, 4 response). Returns at the end of the stream.
     */
    public static void readFrames(InputStream input, Handler sink) throws IOException {
        String[][] kinds = {
                {AppGlobals.requestStart, AppGlobals.requestEnd, "1"},
                {AppGlobals.eventStart, AppGlobals.eventEnd, "3"},
                {AppGlobals.responseStart, AppGlobals.responseEnd, "4"}};
        StringBuilder text = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(input);
        // Falls back to 2048 chars when no positive buffer size is set.
        char[] buffer = new char[AppGlobals.bufferSize > 0 ? AppGlobals.bufferSize : 2048];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
            while (true) {
                String[] kind = null;
                int start = -1;
                // The kind whose start marker comes earliest wins, so frames are handed on in
                // stream order.
                for (String[] k : kinds) {
                    int at = text.indexOf(k[0]);
                    if (at != -1 && (start == -1 || at < start)) {
                        start = at;
                        kind = k;
                    }
                }
                int end = kind == null ? -1 : text.indexOf(kind[1], start);
                // The end marker is searched for from the frame's start. An incomplete frame waits
                // for the next read.
                if (end == -1) {
                    break;
                }
                String frame = text.substring(start, end + kind[1].length());
                // Deletes through the frame's end, which also drops any text that came before its
                // start marker.
                text.delete(0, end + kind[1].length());
                // arg1 holds the frame length in chars, and obj holds its bytes.
                sink.obtainMessage(Integer.parseInt(kind[2]), frame.length(), -1, frame.getBytes()).sendToTarget();
            }
        }
    }

    // ------------------------------------------------------------------ XML reading

    /** The response (or request-framed reply) in reply whose timestamp equals key, or null. */
    private static String frame(String reply, String key) {
        if (reply == null || key == null) {
            return null;
        }
        // The pattern matches response and request opening tags, with their attributes in group 2,
        // so the timestamp is compared on each tag in turn.
        Matcher m = Pattern.compile("<(response|request)\\b([^>]*)>").matcher(reply);
        while (m.find()) {
            if (key.equals(attr(m.group(2), "timestamp"))) {
                int end = reply.indexOf("</" + m.group(1) + ">", m.end());
                // The length of "</" plus the tag name plus ">": "response" is 8 + 3 = 11, the
                // length of "</response>". With no closing tag, the frame runs to the end of the
                // reply.
                return reply.substring(m.start(), end == -1 ? reply.length() : end + m.group(1).length() + 3);
            }
        }
        return null;
    }

    /** The status of the first reply frame in reply, whatever its key. */
    private static String ownStatus(String reply) {
        Matcher m = Pattern.compile("<(response|request)\\b([^>]*)>").matcher(reply == null ? "" : reply);
        // An empty or null reply gives "".
        return m.find() ? attr(m.group(2), "status") : "";
    }

    private static String status(String reply, String key, String attr) {
        return statusOf(frame(reply, key), attr);
    }

    /** The status of a reply frame: the attribute attr names, else "status"; "" without a frame. */
    private static String statusOf(String frame, String attr) {
        if (frame == null) {
            return "";
        }
        // Only the opening tag is searched, so status attributes of inner elements are never read.
        String head = frame.substring(0, frame.indexOf('>') + 1);
        String value = attr != null && attr.length() > 0 ? attr(head, attr) : "";
        // Example: attr "result" absent gives the status attribute; attr null or "" uses status
        // directly.
        return value.length() > 0 ? value : attr(head, "status");
    }

    /** The value of an attribute in the first tag of text ("" when absent); spaces around = are allowed. */
    private static String attr(String text, String name) {
        if (text == null) {
            return "";
        }
        // Only the first tag is searched, up to the first '>'.
        int close = text.indexOf('>');
        String head = close == -1 ? text : text.substring(0, close);
        // The name must come at the start or after whitespace, so looking up "status" does not
        // match inside "armStatus=".
        Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(head);
        return m.find() ? unescape(m.group(1)) : "";
    }

    /** The text inside the first <tag>..</tag>, or null. */
    private static String text(String xml, String tag) {
        if (xml == null) {
            return null;
        }
        // Non-greedy and DOTALL, so the first element wins even across lines. Inner XML is
        // returned raw, and plain text is unescaped.
        Matcher m = Pattern.compile("<" + tag + "\\s*>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        if (m.find()) {
            return m.group(1).contains("<") ? m.group(1) : unescape(m.group(1));
        }
        // A self-closing <tag/> gives "", which callers can tell apart from null for an absent
        // tag.
        return Pattern.compile("<" + tag + "\\s*/>").matcher(xml).find() ? "" : null;
    }

    /** The opening tags (with attributes) of every <tag .../> element. */
    private static List<String> elements(String xml, String tag) {
        List<String> found = new ArrayList<String>();
        if (xml != null) {
            // The name must be followed by whitespace or '>', so <Sensor matches but <Sensors does
            // not. Each result is the attribute part of the tag (trailing '/' included), or ""
            // when it has none.
            Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>").matcher(xml);
            while (m.find()) {
                found.add(m.group(1) == null ? "" : m.group(1));
            }
        }
        return found;
    }

    /** The contents of every <tag>..</tag> element. */
    private static List<String> elementTexts(String xml, String tag) {
        List<String> found = new ArrayList<String>();
        if (xml != null) {
            // Only tags without attributes match here, since just whitespace may come before the
            // '>'.
            Matcher m = Pattern.compile("<" + tag + "\\s*>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
            while (m.find()) {
                found.add(m.group(1));
            }
        }
        return found;
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // The & is replaced first; otherwise the &lt; produced next would become &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String value) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and is not turned into "<".
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    // ------------------------------------------------------------------ helpers

    private static LightInfo light(String e, LightInfo l) {
        String id = attr(e, "id");
        String index = attr(e, "index");
        // The element's id fills all four id fields, so events can match a light on uniqueId.
        l.uniqueId = l.deviceId = l.address = l.applianceDefinitionId = id;
        l.index = l.areaId = l.deviceModuleId = index;
        l.name = attr(e, "name");
        l.status = attr(e, "status");
        l.state = l.level = attr(e, "state");
        l.dimLevel = attr(e, "dimLevel");
        // A status of "1" marks the light disabled.
        l.disabled = "1".equals(l.status) ? "1" : "0";
        // A dimLevel of "-1" marks a plain switch; any other value, empty included, marks a
        // dimmer.
        l.deviceType = "-1".equals(l.dimLevel) ? "switch" : "dimmer";
        return l;
    }

    private static AppGlobals.DoorRecord lock(String e, AppGlobals.DoorRecord d) {
        // Also used on a cached record by lock events, so every field is overwritten.
        d.deviceId = attr(e, "id");
        d.sectionId = attr(e, "section");
        d.name = attr(e, "name");
        d.status = attr(e, "status");
        d.lockMode = d.lockState = d.state = attr(e, "lockMode");
        d.deviceType = "256";
        d.disabled = "1".equals(d.status) ? "1" : "0";
        return d;
    }

    private static ThermostatInfo thermostat(String e, ThermostatInfo t) {
        t.id = attr(e, "id");
        t.name = attr(e, "name");
        t.model = attr(e, "model");
        t.status = attr(e, "status");
        t.temperature = attr(e, "temperature");
        t.tempScale = attr(e, "tempScale");
        t.mode = attr(e, "mode");
        t.heatSetpoint = attr(e, "heatSetpoint");
        t.coolSetpoint = attr(e, "coolSetpoint");
        t.fanMode = attr(e, "fanMode");
        t.capability = attr(e, "capability");
        return t;
    }

    private static void updateThermostat(String e) {
        // Nothing happens until a thermostat list has been parsed.
        if (AppGlobals.thermostatList != null) {
            for (ThermostatInfo t : AppGlobals.thermostatList) {
                if (attr(e, "id").equals(t.id)) {
                    thermostat(e, t);
                }
            }
        }
    }

    private static List<List<LightInfo>> lightLists() {
        List<List<LightInfo>> lists = new ArrayList<List<LightInfo>>();
        // contains compares by equals, so the same list held under several names is visited once.
        for (List<LightInfo> list : Arrays.asList(AppGlobals.lights, AppGlobals.lightsList, AppGlobals.lightList)) {
            if (list != null && !lists.contains(list)) {
                lists.add(list);
            }
        }
        return lists;
    }

    /** The mode constant of a wire mode (STAY, AWAY, NIGHT, DISARM). */
    private static String modeConstant(String wire) {
        // STAY is tested before AWAY and NIGHT. Anything else, the empty string included, maps to
        // disarm.
        String w = wire.toUpperCase();
        if (w.contains("STAY")) {
            return AppGlobals.modeStay;
        } else if (w.contains("AWAY")) {
            return AppGlobals.modeAway;
        } else if (w.contains("NIGHT")) {
            return AppGlobals.modeNight;
        }
        return AppGlobals.modeDisarm;
    }

    /** A caller's mode (constant or ComingFrom label) as one of STAY, AWAY, NIGHT, DISARM. */
    private static String wireMode(String mode) {
        // Example: "Away Mode" gives AWAY, null gives DISARM, and a constant equal to modeNight
        // gives NIGHT.
        String m = mode == null ? "" : mode.toUpperCase();
        if (m.equals(AppGlobals.modeStay.toUpperCase()) || m.contains("STAY")) {
            return "STAY";
        } else if (m.equals(AppGlobals.modeAway.toUpperCase()) || m.contains("AWAY")) {
            return "AWAY";
        } else if (m.equals(AppGlobals.modeNight.toUpperCase()) || m.contains("NIGHT")) {
            return "NIGHT";
        }
        return "DISARM";
    }

    /** A partition CSV is sent as it is; anything else (ids, codes) means all partitions. */
    private static String partitionList(String value) {
        // "1,2" passes unchanged, while "1, 2" (with a space) or "" becomes "".
        return value != null && value.matches("[0-9]+(,[0-9]+)*") ? value : "";
    }

    private static String aagType(String title) {
        // The title is compared with the app's localized strings, ignoring case. i + 2 makes the
        // result the same category number that setCategories uses.
        if (title == null || AppGlobals.appContext == null) {
            return null;
        }
        int[] names = {R.string.doors, R.string.windows, R.string.motion, R.string.property, R.string.asserts};
        for (int i = 0; i < names.length; i++) {
            if (title.equalsIgnoreCase(AppGlobals.appContext.getString(names[i]))) {
                return String.valueOf(i + 2);
            }
        }
        return null;
    }

    /** A category's at-a-glance status: aagAlarmStatus when a sensor of it is not normal, else 0. */
    private static int aagState(boolean alarm) {
        return alarm ? AppGlobals.aagAlarmStatus : 0;
    }

    private static String panelId() {
        // Falls back to the stored serial when no current panel id is set.
        if (AppGlobals.currentPanel != null && AppGlobals.currentPanel.getPanelId() != null) {
            return AppGlobals.currentPanel.getPanelId();
        }
        return AppGlobals.prefs != null ? AppGlobals.prefs.getAiSerialNo() : "";
    }

    /** A message to a screen's handler carrying one string (a notice's key as its own value). */
    public static void post(Handler target, String key, String value) {
        // A null target is skipped, which lets callers post before a screen has set its handler.
        if (target != null) {
            Message msg = target.obtainMessage();
            Bundle data = new Bundle();
            data.putString(key, value);
            msg.setData(data);
            target.sendMessage(msg);
        }
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    private static int number(String value) {
        try {
            // Trims first, so " 7 " gives 7. null or non-numeric input gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
