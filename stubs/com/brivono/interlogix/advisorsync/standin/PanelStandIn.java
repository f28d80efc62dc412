package com.brivono.interlogix.advisorsync.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the alarm panel, a device that can't be had here (and for the cloud server in front
 * of it). A small JDK-only server on 127.0.0.1 that keeps the panel's state and answers the app's
 * requests from it; it pushes event frames when its state changes. Tests and the start command run
 * it in-process. It also serves a short motion-JPEG stream over plain HTTP ({@link #videoUrl()}).
 *
 * <p>It speaks the protocol of the README's "Panel protocol". Per connection it writes one byte
 * (0x01), then runs a server-side TLS handshake on the same socket (key and chain from panel.p12;
 * client certificates must chain to the same CA); a connection that never starts TLS (the app's
 * probe) is closed after 15 s. One port serves both roles, local (SslClient) and cloud
 * (PanelClient); {@link #serve} runs the protocol without TLS on given streams (the Bluetooth
 * serial link). Any session value is accepted. On a link, a response is written at least 350 ms
 * after the previous one (the app's 300 ms pollers), and any frame at least 50 ms after the
 * previous frame (SslClient's reader must not get a response and an event in one read).
 *
 * <p>The cloud is always online and knows two panels (SERIAL, SERIAL2), each with its installer
 * passcode, both answering from the one state below; registering records the deviceId ("" admits
 * any device). Motion zones protest only for AWAY. Thermostat limits are F 35..95, C 2..34, and
 * modes 3..5 are only for CT100/CT32. https://HOST:10406 and :10407 (TLS, panel.p12) serve a
 * recorded clip's frames at its playback address; other addresses there get 404. A zone event goes
 * to the links that see the zone.
 */
public class PanelStandIn {

    /** The loopback address it listens on: 127.0.0.1, or another 127.x address (-Dstandin.host) so that runs side by side don't meet. */
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");

    // ---- configuration: the panel's first values ----
    public static final String SERIAL = "10230045670089001234";
    public static final String INSTALLER_PASSCODE = "87654321";
    /** A second panel the cloud knows, for a second site. */
    public static final String SERIAL2 = "10230045670089002468";
    public static final String INSTALLER_PASSCODE2 = "24681357";
    public static final String FIRMWARE = "200";
    /** The system description the panel reports. */
    public static final String DESCRIPTION = "Advisor One";
    /** User 1 "Master", partitions 1 and 2. */
    public static final String MASTER_PIN = "1234";
    /** User 2 "Family", partition 1 only (a one-partition home). */
    public static final String USER_PIN = "5678";
    /** User 3 "Guest", partition 1, at the lowest user level (no video record or play). */
    public static final String GUEST_PIN = "2468";
    public static final int EXIT_MINUTES = 1;
    /** Between two responses on a link (the 300 ms pollers must see each); any other two frames: SHORT_GAP_MS. */
    static final long FRAME_GAP_MS = 350, SHORT_GAP_MS = 50;
    static final int HANDSHAKE_TIMEOUT_MS = 15000;
    static final long LOCK_MS = 30000;
    static final String[] CATEGORY = {"", "", "DOORS", "WINDOWS", "MOTION", "PROPERTY", "ASSETS"};
    static final String[] RESOLUTIONS = {"LOW", "MEDIUM", "HIGH"};
    /** The playback ports of recorded clips (the app alternates between them). */
    static final int[] CLIP_PORTS = {10406, 10407};
    static final String KEYSTORE_FILE = "stubs/com/brivono/interlogix/advisorsync/standin/panel.p12";

    // ---- state records (getters hand out copies) ----
    static class Rec implements Cloneable {
        Rec copy() {
            try {
                return (Rec) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Partition extends Rec {
        public int number;
        public String mode = "DISARM";
        public long exitUntil;
    }

    public static class Zone extends Rec {
        public int number, type, partition;
        public String name;
        public boolean open, bypassed;
        public boolean notifyEnabled = true, notifyOnOpen = true, notifyOnClose, notifyOnTamper, notifyByEmail, notifyByText = true, notifyByPush;
    }

    public static class Light extends Rec {
        public String id, index, name, status = "0";
        public boolean on;
        /** -1 for a switch, else the dim level 0..100. */
        public int level;
    }

    public static class Lock extends Rec {
        public String id, section, name, status = "0", lockMode;
    }

    public static class Thermostat extends Rec {
        public String id, name, model, status = "0", tempScale = "1", mode = "1", fanMode = "0", capability = "0";
        public int temperature, heatSetpoint, coolSetpoint;
    }

    public static class Camera extends Rec {
        public String id, channel, name, mac, status = "0", resolution = "MEDIUM";
        long recordingUntil;
    }

    public static final class Alarm {
        public final String type, name;
        public final int partition, zone;

        Alarm(String type, int partition, int zone, String name) {
            this.type = type;
            this.partition = partition;
            this.zone = zone;
            this.name = name;
        }
    }

    public static final class LogEntry {
        public final int eventId, partition, category;
        public final long time;
        public final String info, fileId;

        LogEntry(int eventId, int partition, int category, long time, String info, String fileId) {
            this.eventId = eventId;
            this.partition = partition;
            this.category = category;
            this.time = time;
            this.info = info;
            this.fileId = fileId;
        }
    }

    static final class User {
        final int number;
        final String pin, name, level;
        final List<Integer> partitions;

        User(int number, String pin, String name, String level, Integer... partitions) {
            this.number = number;
            this.pin = pin;
            this.name = name;
            this.level = level;
            this.partitions = Arrays.asList(partitions);
        }
    }

    static final class Clip {
        final String id, camera, as, rs;

        Clip(int number, Camera c) {
            this.id = "clip-" + number;
            this.camera = c.id;
            this.as = "" + number;
            this.rs = c.channel;
        }
    }

    // ---- state ----
    private final Map<Integer, Partition> partitions = new LinkedHashMap<>();
    private final Map<Integer, Zone> zones = new LinkedHashMap<>();
    private final Map<String, Light> lights = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, Thermostat> thermostats = new LinkedHashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final List<Alarm> alarms = new ArrayList<>();
    private final List<LogEntry> log = new ArrayList<>();
    private final List<Clip> clips = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Set<String> registered = new LinkedHashSet<>();
    private boolean globalNotify = true;
    private int failedLogins, clipCount;
    private long lockedUntil;
    private final String btMac = "00:0F:7C:12:34:56", msisdn = "+15550100";
    private String plan = "VIDEO";
    private final String panelVersion = "2.0.0";
    private final String[] dealer = {"Loopback Security", "555-0100", "www.example.com"};

    // ---- server ----
    private static final Random RANDOM = new Random();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private SSLContext tls;
    private ScheduledExecutorService timer;
    private MotionJpegServer video, clipVideo;
    /** While a request is answered, the events for its own link wait here until its response is queued. */
    private Link holding;
    private final List<String> held = new ArrayList<>();

    public PanelStandIn() {
        firstValues();
    }

    private void firstValues() {
        for (int n = 1; n <= 2; n++) {
            Partition p = new Partition();
            p.number = n;
            partitions.put(n, p);
        }
        users.add(new User(1, MASTER_PIN, "Master", "3", 1, 2));
        users.add(new User(2, USER_PIN, "Family", "1", 1));
        users.add(new User(3, GUEST_PIN, "Guest", "0", 1));
        zone(1, "Front door", 2, 1);
        zone(2, "Back door", 2, 1);
        zone(3, "Living room window", 3, 1);
        zone(4, "Hallway motion", 4, 1);
        zone(5, "Basement water", 5, 1);
        zone(6, "Garage door", 2, 2);
        zone(7, "Garage motion", 4, 2);
        zone(8, "Safe", 6, 2);
        light("101", "1", "Porch light", false, -1);
        light("102", "2", "Living room lamp", true, 60);
        light("103", "3", "Kitchen", false, 100);
        lock("201", "1", "Front door lock", "256");
        lock("202", "1", "Back door lock", "0");
        addThermostat("301", "Hallway", "CT100");
        Camera c = new Camera();
        c.id = "401";
        c.channel = "1";
        c.name = "Front porch";
        c.mac = "00:0F:7C:00:04:01";
        cameras.put(c.id, c);
        long now = now();
        log.add(new LogEntry(125, 0, 2, now - 3 * 3600000, "Panel power up", ""));
        log.add(new LogEntry(40, 1, 1, now - 2 * 3600000, "Master", ""));
        log.add(new LogEntry(258, 1, 0, now - 110 * 60000, "Front door", ""));
        log.add(new LogEntry(259, 1, 0, now - 109 * 60000, "Front door", ""));
        log.add(new LogEntry(98, 1, 1, now - 3600000, "Master", ""));
        clips.add(new Clip(++clipCount, c));
        log.add(new LogEntry(257, 0, 4, now - 1800000, c.name, "clip-" + clipCount));
    }

    private void zone(int n, String name, int type, int partition) {
        Zone z = new Zone();
        z.number = n;
        z.name = name;
        z.type = type;
        z.partition = partition;
        zones.put(n, z);
    }

    private void light(String id, String index, String name, boolean on, int level) {
        Light l = new Light();
        l.id = id;
        l.index = index;
        l.name = name;
        l.on = on;
        l.level = level;
        lights.put(id, l);
    }

    private void lock(String id, String section, String name, String mode) {
        Lock l = new Lock();
        l.id = id;
        l.section = section;
        l.name = name;
        l.lockMode = mode;
        locks.put(id, l);
    }

    // ---- public API: life cycle ----

    /** Listens on 127.0.0.1:port (0 = any free port) and starts the video servers. */
    public synchronized PanelStandIn start(int port) throws IOException {
        tls = tlsContext();
        InetAddress host = InetAddress.getByName(HOST);
        server = new ServerSocket(port, 50, host);
        video = new MotionJpegServer();
        video.start(target -> true, new ServerSocket(0, 10, host));
        clipVideo = new MotionJpegServer();
        clipVideo.start(this::isClip, tls.getServerSocketFactory().createServerSocket(CLIP_PORTS[0], 10, host),
                tls.getServerSocketFactory().createServerSocket(CLIP_PORTS[1], 10, host));
        final ServerSocket listening = server;
        daemon(() -> {
            while (!listening.isClosed()) {
                try {
                    Link l = new Link(listening.accept(), null, null);
                    links.add(l);
                    l.start();
                } catch (IOException e) {
                    // closed by stop(), or a failed accept
                }
            }
        }, "standin-accept");
        return this;
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Link l : links) l.close();
        if (video != null) video.stop();
        if (clipVideo != null) clipVideo.stop();
        if (timer != null) timer.shutdownNow();
        timer = null;
    }

    public synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    public synchronized int videoPort() {
        return video == null ? -1 : video.port();
    }

    /** The motion-JPEG stream (multipart/x-mixed-replace, a few generated frames). */
    public String videoUrl() {
        return "http://" + HOST + ":" + videoPort() + "/video.mjpg";
    }

    /** Runs the protocol without TLS on the given streams (the Bluetooth serial link). */
    public void serve(InputStream in, OutputStream out) {
        Link l = new Link(null, in, out);
        links.add(l);
        l.start();
    }

    // ---- public API: test hooks ----

    public synchronized void openZone(int n) {
        Zone z = zones.get(n);
        if (z == null || z.open) return;
        z.open = true;
        addLog(258, z.partition, 0, z.name, "");
        zoneEvent(z);
        intrusion(z);
    }

    public synchronized void closeZone(int n) {
        Zone z = zones.get(n);
        if (z == null || !z.open) return;
        z.open = false;
        addLog(259, z.partition, 0, z.name, "");
        zoneEvent(z);
    }

    /** Raises an alarm (FIRE, PANIC, MEDICAL, AUXILIARY, TAMPER or BURGLARY) on a partition. */
    public synchronized void raiseAlarm(String type, int partition) {
        String t = alarmType(type);
        if (t == null || !partitions.containsKey(partition)) throw new IllegalArgumentException(type + " " + partition);
        raise(t, partition, null);
    }

    /** Takes a light off the panel (as when its module is removed). */
    public synchronized void removeLight(String id) {
        lights.remove(id);
    }

    /** Adds a thermostat of the given model (CT20, CT30, CT32, CT100) at 70 F, heat 68, cool 76. */
    public synchronized void addThermostat(String id, String name, String model) {
        Thermostat t = new Thermostat();
        t.id = id;
        t.name = name;
        t.model = model;
        t.temperature = 70;
        t.heatSetpoint = 68;
        t.coolSetpoint = 76;
        thermostats.put(t.id, t);
    }

    /** The service plan the panel reports (VIDEO, VIDEOPLUS or STANDARD). */
    public synchronized void setServicePlan(String servicePlan) {
        plan = servicePlan;
    }

    /**
     * The panel's side of SMS mode: takes a command text "PIN as|aa|an|da all" and returns the
     * reply text from its state.
     */
    public synchronized String smsCommand(String text) {
        String[] w = text.trim().split("\\s+");
        User u = userByPin(w[0]);
        if (u == null) return "Command Rejected, Invalid PIN";
        String mode = w.length < 2 ? "" : w[1].equals("as") ? "STAY" : w[1].equals("aa") ? "AWAY"
                : w[1].equals("an") ? "NIGHT" : w[1].equals("da") ? "DISARM" : "";
        if (mode.isEmpty()) return "Command Rejected";
        String status = doArm(null, u, mode, u.partitions, false)[0];
        if (status.equals("12")) return "Command Rejected, Zones Open";
        if (status.equals("14")) return "Command Rejected, Alarm Active";
        return mode.equals("DISARM") ? "DISARMED" : "ARMED " + mode;
    }

    // ---- public API: state getters (copies) ----

    public synchronized String armMode(int n) {
        return partitions.get(n).mode;
    }

    public synchronized Zone zone(int n) {
        Zone z = zones.get(n);
        return z == null ? null : (Zone) z.copy();
    }

    public synchronized Light light(String id) {
        Light l = lights.get(id);
        return l == null ? null : (Light) l.copy();
    }

    public synchronized Lock lock(String id) {
        Lock l = locks.get(id);
        return l == null ? null : (Lock) l.copy();
    }

    public synchronized Thermostat thermostat(String id) {
        Thermostat t = thermostats.get(id);
        return t == null ? null : (Thermostat) t.copy();
    }

    public synchronized Camera camera(String id) {
        Camera c = cameras.get(id);
        return c == null ? null : (Camera) c.copy();
    }

    public synchronized List<Alarm> alarms() {
        return new ArrayList<>(alarms);
    }

    /** The event log, newest first. */
    public synchronized List<LogEntry> log() {
        List<LogEntry> l = new ArrayList<>(log);
        Collections.reverse(l);
        return l;
    }

    public synchronized boolean isRegistered(String deviceId) {
        return registered.contains(deviceId);
    }

    public synchronized boolean globalNotify() {
        return globalNotify;
    }

    // ---- requests ----
    private static final String REQUEST_END = "</request>";
    private static final Pattern HEAD = Pattern.compile("<request\\b([^>]*)>");
    private static final Pattern VERB = Pattern.compile(
            "<(get|set)\\s+resource\\s*=\\s*\"([^\"]*)\"[^>]*?(?:/>|>(.*?)</\\1\\s*>)", Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<(\\w+)[^>]*?(?:/>|>([^<]*)</\\1\\s*>)");
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private void handle(Link l, String frame) {
        String key = "";
        Matcher head = HEAD.matcher(frame);
        if (head.find()) {
            Matcher a = ATTR.matcher(head.group(1));
            while (a.find()) if (a.group(1).equals("timestamp")) key = unesc(a.group(2));
        }
        Matcher verb = VERB.matcher(frame);
        if (!verb.find()) {
            l.send(response(l, key, "", "10", ""));
            return;
        }
        String res = verb.group(2);
        Map<String, String> p = new HashMap<>();
        if (verb.group(3) != null) {
            Matcher m = PARAM.matcher(verb.group(3));
            while (m.find()) p.put(m.group(1), m.group(2) == null ? "" : unesc(m.group(2).trim()));
        }
        synchronized (this) {
            String[] r;
            holding = l;
            try {
                r = answer(l, verb.group(1).equals("set"), res, p);
            } catch (RuntimeException e) {
                r = r("10", "");
            }
            holding = null;
            l.send(response(l, key, res, r[0], r[1]));
            for (String e : held) l.send(e);
            held.clear();
        }
    }

    private static String[] r(String status, String payload) {
        return new String[]{status, payload};
    }

    /** {status, payload}. Runs under the state lock. */
    private String[] answer(Link l, boolean set, String res, Map<String, String> p) {
        if (res.startsWith("CPX.cloud.")) {
            switch (res) {
                case "CPX.cloud.status":
                    return r("0", "");
                case "CPX.cloud.serial": {
                    String s = serialOf(p.getOrDefault("serial", ""));
                    if (s == null) return r("5", "");
                    return r("0", tag("SerialNo", s) + tag("Firmware", FIRMWARE));
                }
                case "CPX.cloud.register":
                    return register(p);
                default:
                    return r("5", "");
            }
        }
        switch (res) {
            case "CPX.session.open":
                return r("0", "");
            case "CPX.session.close":
                l.user = null;
                l.pendingMode = null;
                return r("0", "");
            case "CPX.mobile.register":
                return register(p);
            case "CPX.mobile.auth":
                return r(registered.contains(p.getOrDefault("deviceId", "")) || registered.contains("") ? "0" : "11", "");
            case "CPX.mobile.login":
                return r(registered.isEmpty() ? "11" : "0", "");
            case "CPX.mobile.pushTag":
                return r("0", tag("PushTag", "tag-" + SERIAL));
            case "CPX.system.serviceReset":
                failedLogins = 0;
                lockedUntil = 0;
                l.pendingMode = null;
                return r("0", "");
            case "CPX.Security.login":
                return login(l, p.getOrDefault("code", ""));
        }
        if (l.user == null) return r("4", "");
        switch (res) {
            case "CPX.Security.arm": {
                List<Integer> parts = userPartitions(l.user, p.get("partitions"));
                String mode = mode(p.get("mode"));
                if (parts == null) return r("4", "");
                if (mode == null) return r("1", "");
                return doArm(l, l.user, mode, parts, "1".equals(p.get("force")));
            }
            case "CPX.Security.bypass":
                if (l.pendingMode == null) return r("1", "");
                return doArm(l, l.user, l.pendingMode, l.pendingParts, true);
            case "CPX.Security.arm.cancelSession":
                return r("0", "");
            case "CPX.Security.arm.cancel":
                return cancelArm(l);
            case "CPX.Security.alarms.confirm": {
                List<Integer> gone = new ArrayList<>();
                for (Alarm a : new ArrayList<>(alarms)) {
                    if (l.user.partitions.contains(a.partition)) {
                        alarms.remove(a);
                        if (!gone.contains(a.partition)) gone.add(a.partition);
                    }
                }
                for (int n : gone) {
                    addLog(26, n, 3, l.user.name, "");
                    broadcast(event("CPX.Security", "alarmRestore", "partitions=\"" + n + "\"", ""));
                }
                return r("0", "");
            }
            case "CPX.Security.faults.confirm":
                return r("0", "");   // no troubles are modelled, so there is none to confirm
            case "CPX.Security.emergency": {
                List<Integer> parts = userPartitions(l.user, p.get("partitions"));
                String type = alarmType(p.getOrDefault("type", ""));
                if (parts == null) return r("4", "");
                if (type == null) return r("1", "");
                for (int n : parts) raise(type, n, null);
                return r("0", "");
            }
            case "CPX.Security.partitions":
                return r("0", tag("PrtExitTime", "" + EXIT_MINUTES) + partitionsXml(l.user.partitions));
            case "CPX.Security.sensors":
                return r("0", sensors(l.user, p.getOrDefault("filter", "")));
            case "CPX.Security.AtAGlance": {
                StringBuilder b = new StringBuilder("<AAG>");
                for (Zone z : zones.values()) {
                    if (l.user.partitions.contains(z.partition)) b.append(cardXml(z));
                }
                return r("0", b.append("</AAG>").toString());
            }
            case "CPX.Security.sensor.notify": {
                Zone z = zones.get(number(p.get("id")));
                if (z == null) z = zones.get(number(p.get("zone")));
                if (z == null || !l.user.partitions.contains(z.partition)) return r("5", "");
                if (p.containsKey("enabled")) z.notifyEnabled = bool(p.get("enabled"));
                if (p.containsKey("notifyOnOpen")) z.notifyOnOpen = bool(p.get("notifyOnOpen"));
                if (p.containsKey("notifyOnClose")) z.notifyOnClose = bool(p.get("notifyOnClose"));
                if (p.containsKey("notifyOnTamper")) z.notifyOnTamper = bool(p.get("notifyOnTamper"));
                if (p.containsKey("notifyByEmail")) z.notifyByEmail = bool(p.get("notifyByEmail"));
                if (p.containsKey("notifyByText")) z.notifyByText = bool(p.get("notifyByText"));
                if (p.containsKey("notifyByPush")) z.notifyByPush = bool(p.get("notifyByPush"));
                return r("0", "");
            }
            case "CPX.Security.sensor.notify.global":
                if (!p.containsKey("enabled")) return r("1", "");
                globalNotify = bool(p.get("enabled"));
                return r("0", "");
            case "CPX.Security.log":
                return r("0", eventLog(l.user, p.getOrDefault("categories", "")));
            case "CPX.HAZW.Lights":
                return set ? setLight(p) : r("0", list("Lights", lights.values(), this::lightXml));
            case "CPX.HAZW.Locks":
                return set ? setLock(p) : r("0", list("Locks", locks.values(), this::lockXml));
            case "CPX.HAZW.Thermostats":
                return r("0", list("Thermostats", thermostats.values(), this::thermostatXml));
            case "CPX.HAZW.Thermostat": {
                Thermostat t = thermostats.get(p.getOrDefault("id", ""));
                if (t == null) return r("5", "");
                return set ? setThermostat(t, p) : r("0", list("Thermostats", Collections.singletonList(t), this::thermostatXml));
            }
            case "CPX.ppm.camera.list": {
                if (cameras.isEmpty() || !plan.contains("VIDEO")) return r("5", "");
                StringBuilder b = new StringBuilder("<Cameras>");
                for (Camera c : cameras.values()) {
                    b.append("<camera id=\"").append(c.id).append("\" channel=\"").append(c.channel).append("\" name=\"")
                            .append(esc(c.name)).append("\" streamUrl=\"").append(esc(streamUrl(c))).append("\"/>");
                }
                return r("0", b.append("</Cameras>").toString());
            }
            case "CPX.ppm.camera.resolution": {
                Camera c = cameraAt(p.get("index"));
                String res2 = p.get("resolution");
                if (c == null) return r("5", "");
                if (res2 != null && !Arrays.asList(RESOLUTIONS).contains(res2)) return r("1", "");
                if (res2 != null) c.resolution = res2;
                return r("0", "");
            }
            case "CPX.ppm.video.init": {
                Camera c = p.containsKey("camera") ? cameras.get(p.get("camera")) : null;
                for (Camera k : cameras.values()) {
                    if (c == null && (k.mac.equalsIgnoreCase(p.getOrDefault("cmac", "")) || k.id.equals(p.get("cmac")))) c = k;
                }
                if (c == null && !p.containsKey("camera") && !cameras.isEmpty()) c = cameras.values().iterator().next();
                if (c == null) return r("5", "");
                String st = c.status.equals("0") ? "0" : "1";
                return r(st, "<Record status=\"" + st + "\" host=\"" + c.id + "\" detail=\"" + esc(c.name) + "\" summary=\""
                        + c.resolution + "\" extra=\"" + c.channel + "\" info=\"" + esc(streamUrl(c)) + "\"/>");
            }
            case "CPX.ppm.video.record": {
                Camera c = null;
                for (Camera k : cameras.values()) if (k.channel.equals(p.get("channel"))) c = k;
                if (c == null || !c.status.equals("0")) return r("5", "");
                if (c.recordingUntil > now()) return r("8", "");
                c.recordingUntil = now() + 10000;
                clips.add(new Clip(++clipCount, c));
                addLog(257, 0, 4, c.name, "clip-" + clipCount);
                return r("0", "");
            }
            case "CPX.ppm.camera.recordFile": {
                Camera c = cameraAt(p.get("index"));
                return file(c == null ? null : c.id);
            }
            case "CPX.ppm.video.playback":
                return file(p.getOrDefault("fileId", ""));
            case "CPX.system.info":
                return r("0", "<SystemInfo>" + tag("AioBTMAC", btMac) + tag("AioIP", HOST) + tag("SerialNo", SERIAL)
                        + tag("Firmware", FIRMWARE) + tag("Msisdn", msisdn) + "</SystemInfo>");
            case "CPX.system.versions":
                return r("0", "<CurrentVersions>" + tag("Panel", panelVersion) + tag("Firmware", FIRMWARE)
                        + tag("ServicePlan", plan) + "</CurrentVersions>");
            case "CPX.system.servicePlan":
                return r("0", "<ServicePlan plan=\"" + plan + "\" cameraRestriction=\"0\"/>");
            case "CPX.system.description":
                return r("0", tag("Description", DESCRIPTION));
            case "CPX.system.dealer":
                return r("0", "<Dealer>" + tag("Name", dealer[0]) + tag("Phone", dealer[1]) + tag("Web", dealer[2]) + "</Dealer>");
            default:
                return r("5", "");
        }
    }

    private String[] register(Map<String, String> p) {
        String serial = p.getOrDefault("serial", "").isEmpty() ? SERIAL : serialOf(p.get("serial"));
        if (serial == null) return r("5", "");
        if (!(serial.equals(SERIAL2) ? INSTALLER_PASSCODE2 : INSTALLER_PASSCODE).equals(p.get("passcode"))) return r("4", "");
        registered.add(p.getOrDefault("deviceId", ""));
        addLog(214, 0, 2, p.getOrDefault("btName", "mobile"), "");
        return r("0", tag("SerialNo", serial));
    }

    private String[] login(Link l, String pin) {
        if (now() < lockedUntil) return r("6", "");
        User u = userByPin(pin);
        if (u == null) {
            if (++failedLogins >= 3) {
                lockedUntil = now() + LOCK_MS;
                failedLogins = 0;
            }
            addLog(209, 0, 1, "", "");
            return r("4", "");
        }
        failedLogins = 0;
        l.user = u;
        l.pendingMode = null;
        addLog(208, 0, 1, u.name, "");
        return r("0", partitionsXml(u.partitions) + tag("ExitTime", "" + EXIT_MINUTES) + tag("UserLevel", u.level));
    }

    /** Arms or disarms; l may be null (SMS). */
    private String[] doArm(Link l, User u, String mode, List<Integer> parts, boolean force) {
        if (mode.equals("DISARM")) {
            for (int n : parts) disarm(n, u.name);
            if (l != null) l.pendingMode = null;
            armEvent();
            return r("0", "");
        }
        StringBuilder protest = new StringBuilder();
        for (Alarm a : alarms) if (parts.contains(a.partition)) protest.append(alarmEventXml(a));
        if (protest.length() > 0) return r("14", "<Events>" + protest + "</Events>");
        List<Zone> open = new ArrayList<>();
        for (Zone z : zones.values()) {
            if (parts.contains(z.partition) && counts(z, mode)) {
                open.add(z);
                protest.append("<Event code=\"13\" typeCode=\"13\" partition=\"").append(z.partition)
                        .append("\" sourceType=\"SN\" type=\"SN\" sensorNumber=\"").append(z.number)
                        .append("\" sensorName=\"").append(esc(z.name)).append("\"/>");
            }
        }
        if (!open.isEmpty() && !force) {
            if (l != null) {
                l.pendingMode = mode;
                l.pendingParts = parts;
            }
            return r("12", "<Events>" + protest + "</Events>");
        }
        for (Zone z : open) {
            z.bypassed = true;
            addLog(13, z.partition, 0, z.name, "");
        }
        for (int n : parts) {
            Partition p = partitions.get(n);
            p.mode = mode;
            p.exitUntil = now() + EXIT_MINUTES * 60000L;
            scheduleExitEnd(p);
            addLog(force ? 34 : mode.equals("STAY") ? 37 : mode.equals("NIGHT") ? 248 : 40, n, 1, u.name, "");
        }
        if (l != null) l.pendingMode = null;
        armEvent();
        return r("0", "");
    }

    private void disarm(int n, String who) {
        Partition p = partitions.get(n);
        boolean hadAlarm = alarms.removeIf(a -> a.partition == n);
        p.mode = "DISARM";
        p.exitUntil = 0;
        for (Zone z : zones.values()) if (z.partition == n) z.bypassed = false;
        addLog(hadAlarm ? 102 : 98, n, 1, who, "");
        if (hadAlarm) broadcast(event("CPX.Security", "alarmRestore", "partitions=\"" + n + "\"", ""));
    }

    private String[] cancelArm(Link l) {
        if (l.pendingMode != null) {
            l.pendingMode = null;
            addLog(16, 0, 1, l.user.name, "");
            return r("0", "");
        }
        boolean armed = false;
        List<Integer> inExit = new ArrayList<>();
        for (int n : l.user.partitions) {
            Partition p = partitions.get(n);
            if (p.exitUntil > now()) inExit.add(n);
            else if (!p.mode.equals("DISARM")) armed = true;
        }
        if (inExit.isEmpty()) return r(armed ? "18" : "0", "");
        for (int n : inExit) disarm(n, l.user.name);
        addLog(16, 0, 1, l.user.name, "");
        armEvent();
        return r("0", "");
    }

    private void scheduleExitEnd(Partition p) {
        final long until = p.exitUntil;
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(run -> {
                Thread t = new Thread(run, "standin-timer");
                t.setDaemon(true);
                return t;
            });
        }
        timer.schedule(() -> {
            synchronized (PanelStandIn.this) {
                if (p.exitUntil != until) return;
                p.exitUntil = 0;
                armEvent();
                for (Zone z : zones.values()) if (z.partition == p.number) intrusion(z);
            }
        }, until - now(), TimeUnit.MILLISECONDS);
    }

    /** The serial of the panel that s names (its serial, or its last 4 digits), or null. */
    private static String serialOf(String s) {
        for (String serial : new String[]{SERIAL, SERIAL2}) {
            if (s.length() == 4 ? serial.endsWith(s) : serial.equals(s)) return serial;
        }
        return null;
    }

    /** An open zone that counts against the mode: not bypassed, and a motion zone only for AWAY. */
    private static boolean counts(Zone z, String mode) {
        return z.open && !z.bypassed && (z.type != 4 || mode.equals("AWAY"));
    }

    /** An open zone in a partition that is armed and out of its exit delay trips a burglary alarm. */
    private void intrusion(Zone z) {
        Partition p = partitions.get(z.partition);
        if (!counts(z, p.mode) || p.mode.equals("DISARM") || p.exitUntil > now()) return;
        for (Alarm a : alarms) if (a.zone == z.number) return;
        raise("BURGLARY", z.partition, z);
    }

    private void raise(String type, int partition, Zone z) {
        Alarm a = new Alarm(type, partition, z == null ? 0 : z.number, z == null ? "" : z.name);
        alarms.add(a);
        int id = type.equals("FIRE") ? 56 : type.equals("PANIC") ? 105 : type.equals("MEDICAL") ? 84
                : type.equals("AUXILIARY") ? 115 : type.equals("TAMPER") ? 131
                : z == null ? 9 : z.type == 2 ? 12 : z.type == 3 ? 10 : z.type == 4 ? 11 : 9;
        addLog(id, partition, 3, z == null ? type : z.name, "");
        broadcast(event("CPX.Security", "alarm", "alarmType=\"" + type + "\" partitions=\"" + partition + "\"",
                "<Alarms><Alarm type=\"" + type + "\" code=\"" + alarmCode(type) + "\" partition=\"" + partition
                        + "\" zone=\"" + a.zone + "\" name=\"" + esc(a.name) + "\"/></Alarms>"));
    }

    private String[] setLight(Map<String, String> p) {
        Light li = lights.get(p.getOrDefault("id", ""));
        if (li == null) return r("5", "");
        String sw = p.get("switch"), level = p.get("level");
        if (sw != null) {
            if (!sw.equals("0") && !sw.equals("1")) return r("1", "");
            li.on = sw.equals("0");
            if (li.on && li.level == 0) li.level = 100;
        } else if (level != null && li.level >= 0) {
            int v = Integer.parseInt(level);
            if (v < 0 || v > 100) return r("1", "");
            li.level = v;
            li.on = v > 0;
        } else {
            return r("1", "");
        }
        addLog(li.on ? 206 : 207, 0, 4, li.name, "");
        broadcast(event("CPX.HAZW.Lights", "light", "", lightXml(li)));
        return r("0", "");
    }

    private String[] setLock(Map<String, String> p) {
        Lock lo = locks.get(p.getOrDefault("id", ""));
        if (lo == null) return r("5", "");
        String mode = p.getOrDefault("mode", "");
        if (!mode.equals("0") && !mode.equals("256")) return r("1", "");
        lo.lockMode = mode;
        addLog(mode.equals("256") ? 206 : 207, 0, 4, lo.name, "");
        broadcast(event("CPX.HAZW.Locks", "lock", "", lockXml(lo)));
        return r("0", "");
    }

    private String[] setThermostat(Thermostat t, Map<String, String> p) {
        if (!t.status.equals("0")) return r("1", "");
        boolean full = t.model.equals("CT100") || t.model.equals("CT32");
        String heat = p.get("heatSetpoint"), cool = p.get("coolSetpoint"), v;
        if (heat != null || cool != null) {
            int sp = convert(Integer.parseInt(heat != null ? heat : cool), fahrenheit(p.getOrDefault("tempScale", t.tempScale)), fahrenheit(t.tempScale));
            if (fahrenheit(t.tempScale) ? sp < 35 || sp > 95 : sp < 2 || sp > 34) return r("1", "");
            if (heat != null) t.heatSetpoint = sp;
            else t.coolSetpoint = sp;
        } else if ((v = p.get("tempScale")) != null) {
            if (!v.equals("0") && !v.equals("1")) return r("1", "");
            boolean f = fahrenheit(t.tempScale), to = v.equals("1");
            t.temperature = convert(t.temperature, f, to);
            t.heatSetpoint = convert(t.heatSetpoint, f, to);
            t.coolSetpoint = convert(t.coolSetpoint, f, to);
            t.tempScale = v;
        } else if ((v = p.get("mode")) != null || (v = p.get("energySaving")) != null) {
            int m = Integer.parseInt(v);
            if (m < 0 || m > 5 || (m >= 3 && !full) || (p.containsKey("energySaving") && m < 4)) return r("1", "");
            t.mode = "" + m;
        } else if ((v = p.get("fanMode")) != null) {
            if (!v.equals("0") && !v.equals("1")) return r("1", "");
            t.fanMode = v;
        } else {
            return r("1", "");
        }
        broadcast(event("CPX.HAZW.Thermostats", "thermostat", "", thermostatXml(t)));
        return r("0", "");
    }

    private String[] file(String fileId) {
        Clip clip = null;
        for (Clip c : clips) if (c.id.equals(fileId) || c.camera.equals(fileId)) clip = c;
        if (clip == null) return r("5", tag("File", "5,,"));
        return r("0", tag("File", "0," + cameras.get(clip.camera).name + "," + clip.id)
                + "<Playback as=\"" + clip.as + "\" rs=\"" + clip.rs + "\"/>");
    }

    /** A clip's playback address: /play.mp4 with its as and rs numbers. */
    private synchronized boolean isClip(String target) {
        for (Clip c : clips) {
            if (target.startsWith("/play.mp4?") && c.as.equals(param(target, "as")) && c.rs.equals(param(target, "rs"))) return true;
        }
        return false;
    }

    private static String param(String target, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(target);
        return m.find() ? m.group(1) : "";
    }

    // ---- payload pieces ----

    private String partitionsXml(List<Integer> nums) {
        StringBuilder b = new StringBuilder("<Partitions>");
        for (int n : nums) {
            Partition p = partitions.get(n);
            b.append("<Partition number=\"").append(n).append("\" name=\"").append(n).append("\" mode=\"").append(p.mode)
                    .append("\" exit=\"").append(Math.max(0, (p.exitUntil - now() + 999) / 1000)).append("\"/>");
        }
        return b.append("</Partitions>").toString();
    }

    private String sensors(User u, String filter) {
        List<String> wanted = filter.trim().isEmpty() ? null : Arrays.asList(filter.replace(" ", "").split(","));
        StringBuilder cats = new StringBuilder(), list = new StringBuilder("<Sensors>");
        for (int type = 2; type < CATEGORY.length; type++) {
            if (wanted != null && !wanted.contains("" + type)) continue;
            int count = 0;
            boolean open = false;
            for (Zone z : zones.values()) {
                if (z.type != type || !u.partitions.contains(z.partition)) continue;
                count++;
                open |= z.open;
                list.append(sensorAttrs(z)).append(" enabled=\"").append(z.notifyEnabled)
                        .append("\" notifyOnOpen=\"").append(z.notifyOnOpen).append("\" notifyOnClose=\"").append(z.notifyOnClose)
                        .append("\" notifyOnTamper=\"").append(z.notifyOnTamper).append("\" notifyByEmail=\"").append(z.notifyByEmail)
                        .append("\" notifyByText=\"").append(z.notifyByText).append("\" notifyByPush=\"").append(z.notifyByPush)
                        .append("\"/>");
            }
            if (count > 0) {
                cats.append("<SnDispCategory>").append(tag("Type", "" + type)).append(tag("Name", CATEGORY[type]))
                        .append(tag("Status", open ? "OPEN" : "NORMAL")).append(tag("Count", "" + count)).append("</SnDispCategory>");
            }
        }
        return cats + list.append("</Sensors>").toString();
    }

    private String eventLog(User u, String categories) {
        List<String> cats = Arrays.asList(categories.replace(" ", "").split(","));
        boolean all = categories.trim().isEmpty() || cats.contains("5");
        StringBuilder b = new StringBuilder("<EventLog>");
        int count = 0;
        for (int i = log.size() - 1; i >= 0 && count < 50; i--) {
            LogEntry e = log.get(i);
            if ((e.partition != 0 && !u.partitions.contains(e.partition)) || !(all || cats.contains("" + e.category))) continue;
            count++;
            b.append("<Event>").append(tag("EventId", "" + e.eventId)).append(tag("Time", "" + e.time / 1000))
                    .append(tag("Partition", "" + e.partition)).append(tag("Info", e.info))
                    .append(tag("CameraTriggered", e.fileId.isEmpty() ? "0" : "2")).append(tag("CameraFileId", e.fileId))
                    .append("</Event>");
        }
        return b.append("</EventLog>").toString();
    }

    private String lightXml(Light l) {
        return "<Light id=\"" + l.id + "\" index=\"" + l.index + "\" name=\"" + esc(l.name) + "\" status=\"" + l.status
                + "\" state=\"" + (l.on ? "0" : "1") + "\" dimLevel=\"" + l.level + "\"/>";
    }

    private String lockXml(Lock l) {
        return "<Lock id=\"" + l.id + "\" section=\"" + l.section + "\" name=\"" + esc(l.name) + "\" status=\"" + l.status
                + "\" lockMode=\"" + l.lockMode + "\"/>";
    }

    private String thermostatXml(Thermostat t) {
        return "<Thermostat id=\"" + t.id + "\" name=\"" + esc(t.name) + "\" model=\"" + t.model + "\" status=\"" + t.status
                + "\" temperature=\"" + t.temperature + "\" tempScale=\"" + t.tempScale + "\" mode=\"" + t.mode
                + "\" heatSetpoint=\"" + t.heatSetpoint + "\" coolSetpoint=\"" + t.coolSetpoint + "\" fanMode=\"" + t.fanMode
                + "\" capability=\"" + t.capability + "\"/>";
    }

    private String alarmEventXml(Alarm a) {
        String source = a.zone > 0 ? "SN" : "SECDEV";
        return "<Event code=\"" + alarmCode(a.type) + "\" typeCode=\"" + alarmCode(a.type) + "\" partition=\"" + a.partition
                + "\" sourceType=\"" + source + "\" type=\"" + source + "\" sensorNumber=\"" + a.zone + "\" sensorName=\""
                + esc(a.name.isEmpty() ? a.type : a.name) + "\"/>";
    }

    private static <T> String list(String tag, Iterable<T> items, Function<T, String> xml) {
        StringBuilder b = new StringBuilder("<" + tag + ">");
        for (T t : items) b.append(xml.apply(t));
        return b.append("</").append(tag).append(">").toString();
    }

    /** To the links whose user sees the zone's partition (all before login). */
    private void zoneEvent(Zone z) {
        for (Link l : links) {
            if (l.user == null || l.user.partitions.contains(z.partition)) {
                deliver(l, event("CPX.Security.AtAGlance", "zone", "", sensorAttrs(z) + "/>" + cardXml(z)));
            }
        }
    }

    private static String cardXml(Zone z) {
        return "<Card sensorId=\"" + z.number + "\" sensorType=\"" + z.type + "\" title=\"" + esc(z.name) + "\" subtitle=\"Zone "
                + z.number + "\" status=\"" + (z.open ? "OPEN" : "NORMAL") + "\"/>";
    }

    /** A zone's {@code <Sensor} tag and its state attributes, left open for more. */
    private String sensorAttrs(Zone z) {
        return "<Sensor id=\"" + z.number + "\" zone=\"" + z.number + "\" name=\"" + esc(z.name) + "\" type=\"" + z.type
                + "\" partition=\"" + z.partition + "\" state=\"" + (z.open ? "OPEN" : "NORMAL") + "\" armed=\""
                + (partitions.get(z.partition).mode.equals("DISARM") ? "0" : "1") + "\" bypassed=\"" + (z.bypassed ? "1" : "0") + "\"";
    }

    /** The partitions each link's user sees (all of them before login). */
    private void armEvent() {
        for (Link l : links) {
            deliver(l, event("CPX.Security", "armState", "",
                    partitionsXml(l.user == null ? new ArrayList<>(partitions.keySet()) : l.user.partitions)));
        }
    }

    private void broadcast(String frame) {
        for (Link l : links) deliver(l, frame);
    }

    private void deliver(Link l, String frame) {
        if (l == holding) held.add(frame);
        else l.send(frame);
    }

    private static String event(String source, String type, String attrs, String payload) {
        return "<event source=\"" + source + "\" type=\"" + type + "\" timestamp=\"" + now() / 1000 + "\""
                + (attrs.isEmpty() ? "" : " " + attrs) + ">" + payload + "</event>";
    }

    private static String response(Link l, String key, String res, String status, String payload) {
        // The camera list's "not available" is matched by the app with spaces around '='.
        String st = res.equals("CPX.ppm.camera.list") && status.equals("5") ? "status = \"5\"" : "status=\"" + status + "\"";
        return "<response timestamp=\"" + esc(key) + "\" session=\"" + l.session + "\" resource=\"" + esc(res) + "\" "
                + st + ">" + payload + "</response>";
    }

    // ---- small helpers ----

    private void addLog(int id, int partition, int category, String info, String fileId) {
        log.add(new LogEntry(id, partition, category, now(), info, fileId));
    }

    private User userByPin(String pin) {
        for (User u : users) if (u.pin.equals(pin)) return u;
        return null;
    }

    /** The partitions of a CSV that the user may use (empty = all the user's), or null if one is not the user's. */
    private static List<Integer> userPartitions(User u, String csv) {
        if (csv == null || csv.trim().isEmpty()) return u.partitions;
        List<Integer> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            int n = Integer.parseInt(s.trim());
            if (!u.partitions.contains(n)) return null;
            if (!out.contains(n)) out.add(n);
        }
        return out;
    }

    private Camera cameraAt(String index) {
        int i = Integer.parseInt(index == null ? "0" : index.trim());
        return i < 0 || i >= cameras.size() ? null : new ArrayList<>(cameras.values()).get(i);
    }

    private String streamUrl(Camera c) {
        return videoUrl() + "?camera=" + c.id;
    }

    private static String mode(String s) {
        String m = s == null ? "" : s.toUpperCase();
        for (String k : new String[]{"DISARM", "STAY", "AWAY", "NIGHT"}) if (m.contains(k)) return k;
        return null;
    }

    private static String alarmType(String s) {
        String t = s.toUpperCase();
        return t.contains("FIRE") ? "FIRE" : t.contains("PANIC") || t.contains("POLICE") ? "PANIC" : t.contains("MED") ? "MEDICAL"
                : t.contains("AUX") ? "AUXILIARY" : t.contains("TAMPER") ? "TAMPER" : t.contains("BURGLAR") ? "BURGLARY" : null;
    }

    private static String alarmCode(String type) {
        switch (type) {
            case "TAMPER": return "2";
            case "PANIC": return "3";
            case "MEDICAL": return "4";
            case "AUXILIARY": return "5";
            case "FIRE": return "59";
            default: return "1";
        }
    }

    private static boolean fahrenheit(String scale) {
        return scale.equals("1") || scale.equalsIgnoreCase("F");
    }

    private static int convert(int t, boolean fromF, boolean toF) {
        if (fromF == toF) return t;
        return (int) Math.round(toF ? t * 9 / 5.0 + 32 : (t - 32) * 5 / 9.0);
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean bool(String s) {
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** TLS with panel.p12 (class path, else the file under stubs/), trusting the CA at the end of its chain. */
    private static SSLContext tlsContext() throws IOException {
        InputStream res = PanelStandIn.class.getResourceAsStream("panel.p12");
        try (InputStream in = res != null ? res : new FileInputStream(KEYSTORE_FILE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, new char[0]);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, new char[0]);
            Certificate[] chain = ks.getCertificateChain(ks.aliases().nextElement());
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("ca", chain[chain.length - 1]);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** One connection: TLS (or given streams), the hello, a reader that splits on </request>, a paced writer. */
    final class Link {
        final Socket raw;
        InputStream in;
        /** Set together with queuing the hello, so that the hello is the link's first frame. */
        volatile OutputStream out;
        private final OutputStream plainOut;
        Socket sock;
        final String session = String.format("%08X", RANDOM.nextInt());
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile boolean closed;
        User user;
        /** Mode and partitions of a protested arm request (null: none). */
        String pendingMode;
        List<Integer> pendingParts;
        Thread writer;

        Link(Socket raw, InputStream in, OutputStream out) {
            this.raw = raw;
            this.in = in;
            this.plainOut = out;
        }

        void start() {
            daemon(this::run, "standin-link");
        }

        void send(String frame) {
            if (!closed && out != null) queue.add(frame);
        }

        private void run() {
            try {
                OutputStream o = plainOut;
                if (raw != null) {
                    sock = raw;
                    raw.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                    raw.getOutputStream().write(1);
                    raw.getOutputStream().flush();
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), true);
                    ssl.setUseClientMode(false);
                    ssl.setWantClientAuth(true);
                    ssl.startHandshake();
                    raw.setSoTimeout(0);
                    sock = ssl;
                    in = ssl.getInputStream();
                    o = ssl.getOutputStream();
                }
                synchronized (PanelStandIn.this) {
                    out = o;
                    writer = daemon(this::writeLoop, "standin-writer");
                    send("<request timestamp=\"" + now() + "\" session=\"" + session
                            + "\"><set resource=\"CPX.session.open\"></set></request>");
                }
                Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
                StringBuilder text = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) != -1) {
                    text.append(buf, 0, n);
                    int end;
                    while ((end = text.indexOf(REQUEST_END)) >= 0) {
                        int stop = end + REQUEST_END.length();
                        int begin = text.lastIndexOf("<request", end);
                        String frame = begin < 0 ? "" : text.substring(begin, stop);
                        text.delete(0, stop);
                        handle(this, frame);
                    }
                }
            } catch (IOException e) {
                // unfinished probes, failed handshakes and closed links end quietly
            } finally {
                close();
            }
        }

        private void writeLoop() {
            long last = 0, lastResponse = 0;
            try {
                while (!closed) {
                    String frame = queue.take();
                    boolean response = frame.startsWith("<response");
                    long wait = Math.max(last + SHORT_GAP_MS, response ? lastResponse + FRAME_GAP_MS : 0) - now();
                    if (wait > 0) Thread.sleep(wait);
                    out.write(frame.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    last = now();
                    if (response) lastResponse = last;
                }
            } catch (InterruptedException | IOException e) {
                close();
            }
        }

        void close() {
            closed = true;
            links.remove(this);
            try {
                if (sock != null) sock.close();
                else {
                    if (in != null) in.close();
                    if (plainOut != null) plainOut.close();
                }
            } catch (IOException e) {
                // already closed
            }
            if (writer != null && writer != Thread.currentThread()) writer.interrupt();
        }
    }
}
