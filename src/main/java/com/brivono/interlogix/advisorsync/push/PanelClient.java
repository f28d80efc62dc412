package com.brivono.interlogix.advisorsync.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.customdialoguepop;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.push.ssl.SslContextFactory;
import com.brivono.interlogix.advisorsync.push.util.StreamUtils;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The cloud link the splash screen uses: the same TLS and framing as SslClient (one byte from the
 * server first, then TLS with the app's client key, trusting the app's CA), to the stored ping IP
 * on AppGlobals.localPort. Besides carrying PanelXmlClient's requests (send), it asks the cloud
 * for the panel's status, looks up a serial number and registers the app, and reports the answers
 * through AppGlobals.panelState:
 *
 * <pre>
 * get CPX.cloud.status                           status 0 online (panelState 5), 8 offline (offline handler)
 * get CPX.cloud.serial   &lt;serial&gt;20 or last 4&lt;/serial&gt;   status 0 found (13; payload &lt;SerialNo&gt;20 digits&lt;/SerialNo&gt;&lt;Firmware&gt;n&lt;/Firmware&gt;),
 *                                                 5 not found (108), 2 not unique (109), 8 panel offline (110)
 * set CPX.cloud.register &lt;serial/&gt;&lt;passcode/&gt;&lt;btName/&gt;&lt;deviceId/&gt;&lt;btAddress/&gt;&lt;password/&gt;
 *                                                 status 0 registered, 4 invalid passcode (111), 11 registered elsewhere
 * &lt;event source="CPX.cloud" type="offline|online"&gt;     the offline handler / panelState 5
 * </pre>
 *
 * Frames of other resources and the panel's events go on to the event handler as SslClient's do.
 */
public class PanelClient {

    private static final String TAG = "PanelClient";

    private final Context context;
    private final Handler uiHandler;
    private final Handler eventHandler;
    private Handler offlineHandler;
    private SSLSocket socket;
    private OutputStream output;
    private String statusKey = "", serialKey = "", registerKey = "";
    private String serial = "";
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public PanelClient(Context context, Handler uiHandler, Handler eventHandler) {
        this.context = context;
        this.uiHandler = uiHandler;
        this.eventHandler = eventHandler;
    }

    public void setOfflineHandler(Handler h) {
        offlineHandler = h;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean connect() throws IOException {
        try {
            String host = AppGlobals.prefs != null ? AppGlobals.prefs.getPingIp() : AppGlobals.localIp;
            socket = open(context, host, Integer.parseInt(AppGlobals.localPort));
            output = socket.getOutputStream();
            new Thread("PanelClientReader") {
                @Override
                public void run() {
                    read();
                }
            }.start();
            uiHandler.obtainMessage(1, 3, -1).sendToTarget();
            return true;
        } catch (IOException e) {
            uiHandler.obtainMessage(1, 0, -1).sendToTarget();
            throw e;
        } catch (Exception e) {
            DebugLog.logInfo(TAG, "connect failed " + e);
            uiHandler.obtainMessage(1, 0, -1).sendToTarget();
            return false;
        }
    }

    /**
     * A TLS link as SslClient makes it: the server's one byte first, then TLS over the same
     * socket with the app's client key (R.raw.client_mobile_local_new), trusting the app's CA
     * (R.raw.ca_local_new).
     */
    static SSLSocket open(Context context, String host, int port) throws Exception {
        Socket plain = new Socket(host, port);
        try {
            plain.getInputStream().read(new byte[1]);
            String ca = StreamUtils.readToString(context.getResources().openRawResource(R.raw.ca_local_new));
            SSLContext sslContext = SslContextFactory.getInstance().createSslContext(
                    context.getResources().openRawResource(R.raw.client_mobile_local_new), "", ca);
            SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, "", port, true);
            socket.startHandshake();
            socket.setKeepAlive(true);
            return socket;
        } catch (Exception e) {
            plain.close();
            throw e;
        }
    }

    /**
     * Queues one request (PanelXmlClient's send path for connection types 4 and 5); it is written
     * in order off the calling thread, and a failed write is reported as state 0.
     */
    public void send(final String xml) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    output.write(xml.getBytes());
                    output.flush();
                } catch (IOException e) {
                    uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                }
            }
        });
    }

    public void requestStatus() {
        statusKey = PanelXmlClient.getInstance().currentTimestamp();
        send(PanelXmlClient.getInstance().buildRequest("get", "CPX.cloud.status", statusKey));
    }

    public void sendSerialNumber(String serial) {
        AppGlobals.panelState = 0;
        serialKey = PanelXmlClient.getInstance().currentTimestamp();
        send(PanelXmlClient.getInstance().buildRequest("get", "CPX.cloud.serial", serialKey, "serial", serial));
    }

    public void sendRegistration(String passcode, String serial) {
        this.serial = serial;
        AppGlobals.registrationStatus = 0;
        registerKey = PanelXmlClient.getInstance().currentTimestamp();
        send(PanelXmlClient.getInstance().buildRequest("set", "CPX.cloud.register", registerKey, "serial", serial,
                "passcode", passcode, "btName", AppGlobals.bluetoothDeviceName, "deviceId", AppGlobals.deviceId,
                "btAddress", AppGlobals.bluetoothAddress, "password", AppGlobals.prefs.getStrongPassword()));
    }

    /** Reader thread: the cloud's own replies are handled here, every other frame is handed on. */
    private void read() {
        final Handler sink = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String frame = new String((byte[]) msg.obj);
                if (!handleCloudReply(frame)) {
                    eventHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
                }
            }
        };
        try {
            PanelXmlClient.readFrames(socket.getInputStream(), sink);
        } catch (IOException e) {
            DebugLog.logInfo(TAG, "link lost " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            DebugLog.logInfo(TAG, "close " + e);
        }
        uiHandler.obtainMessage(1, 0, -1).sendToTarget();
    }

    private boolean handleCloudReply(String frame) {
        if (frame.startsWith(AppGlobals.eventStart) && attr(frame, "source").equals("CPX.cloud")) {
            if (attr(frame, "type").equals("online")) {
                AppGlobals.panelState = 5;
            } else {
                offline(attr(frame, "type"));
            }
            return true;
        }
        if (!frame.startsWith(AppGlobals.responseStart)) {
            return false;
        }
        String key = attr(frame, "timestamp");
        String status = attr(frame, "status");
        if (key.equals(statusKey)) {
            if (status.equals("0")) {
                AppGlobals.panelState = 5;
            } else {
                offline(status);
            }
        } else if (key.equals(serialKey)) {
            if (status.equals("0")) {
                AppGlobals.fullSerial = text(frame, "SerialNo");
                String firmware = text(frame, "Firmware");
                AppGlobals.serialStatus = firmware.matches("[0-9]+") ? Integer.parseInt(firmware) : 0;
                AppGlobals.panelState = 13;
            } else {
                AppGlobals.panelState = status.equals("2") ? 109 : status.equals("8") ? 110 : 108;
            }
        } else if (key.equals(registerKey)) {
            if (status.equals("4")) {
                AppGlobals.panelState = 111;
            } else if (status.equals("11")) {
                popup("Thismobileappisalreadyregisteredtopanel");
            } else if (status.equals("0")) {
                AppGlobals.registrationStatus = 1;
                AppGlobals.prefs.setAiSerialNo(serial);
                AppGlobals.prefs.setFirstRun(false);
                popup("RegistrationSuccessful");
            }
        } else {
            return false;
        }
        return true;
    }

    private void offline(String why) {
        PanelXmlClient.post(offlineHandler, "Panel_is_in_offline", why);
    }

    private void popup(String state) {
        Intent intent = new Intent(AppGlobals.appContext, customdialoguepop.class);
        intent.putExtra("ComingFrom", state);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppGlobals.appContext.startActivity(intent);
    }

    private static String attr(String frame, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(frame.substring(0, frame.indexOf('>') + 1));
        return m.find() ? m.group(1) : "";
    }

    private static String text(String frame, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(frame);
        return m.find() ? m.group(1) : "";
    }
}
