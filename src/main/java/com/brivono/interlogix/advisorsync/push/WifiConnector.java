package com.brivono.interlogix.advisorsync.push;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * Fetches the push-notification tag over a link of its own to the panel on the local WiFi
 * (AppGlobals.localIp:localPort, TLS as SslClient). The connect message is
 * <code>get CPX.mobile.pushTag</code> with the app's deviceId; the panel answers
 * <code>&lt;PushTag&gt;tag&lt;/PushTag&gt;</code>. That reply goes to the handler given (PanelXmlClient's,
 * which stores the tag with setTag) and the link is closed; the hello and events of this link
 * are not handed on.
 */
public class WifiConnector {

    private static final String TAG = "WifiConnector";

    private final Activity activity;
    private final Handler handler;
    private SSLSocket socket;
    private String key = "";

    public WifiConnector(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public boolean connect() throws Exception {
        socket = PanelClient.open(activity, AppGlobals.localIp, Integer.parseInt(AppGlobals.localPort));
        final Handler sink = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String frame = new String((byte[]) msg.obj);
                if (msg.what == 4 && frame.contains("timestamp=\"" + key + "\"")) {
                    handler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
                    close();
                }
            }
        };
        new Thread("WifiConnectorReader") {
            @Override
            public void run() {
                try {
                    PanelXmlClient.readFrames(socket.getInputStream(), sink);
                } catch (IOException e) {
                    DebugLog.logInfo(TAG, "link closed " + e);
                    close();
                }
            }
        }.start();
        return true;
    }

    public void sendConnectMessage() throws Exception {
        key = PanelXmlClient.getInstance().currentTimestamp();
        String request = PanelXmlClient.getInstance().buildRequest("get", "CPX.mobile.pushTag", key,
                "deviceId", AppGlobals.deviceId);
        socket.getOutputStream().write(request.getBytes());
        socket.getOutputStream().flush();
    }

    /** Closed off the main thread, since closing a TLS socket writes to it. */
    private void close() {
        new Thread("WifiConnectorClose") {
            @Override
            public void run() {
                try {
                    socket.close();
                } catch (IOException e) {
                    DebugLog.logInfo(TAG, "close " + e);
                }
            }
        }.start();
    }
}
