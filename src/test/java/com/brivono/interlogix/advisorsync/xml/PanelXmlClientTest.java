package com.brivono.interlogix.advisorsync.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.push.SslClient;
import com.brivono.interlogix.advisorsync.testing.X509KeyManagers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A request goes out through PanelXmlClient over the app's own TLS link (SslClient, with the
 * project's CA and client key) to a panel on 127.0.0.1, and its reply comes back through the
 * reply buffers into what the screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelXmlClientTest {

    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        server.close();
        if (AppGlobals.sslSocket != null) {
            AppGlobals.sslSocket.close();
        }
        AppGlobals.sslClient = null;
        AppGlobals.connectionType = 0;
        PanelXmlClient.resetGlobals();
    }

    @Test
    public void loginAndLightsOverTls() throws Exception {
        X509KeyManagers.install();
        Context context = RuntimeEnvironment.getApplication();
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final SSLContext panelTls = panelTls(context);
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                serve(panelTls, s);
                            }
                        }.start();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }
        }.start();

        AppGlobals.appContext = context;
        AppGlobals.localIp = "127.0.0.1";
        AppGlobals.localPort = String.valueOf(server.getLocalPort());
        if (AppGlobals.bufferSize <= 0) {
            AppGlobals.bufferSize = 2048;
        }
        AppGlobals.readState = 0;
        AppGlobals.connectionType = 3;
        AppGlobals.sslClient = new SslClient(context, new Handler(Looper.getMainLooper()), PanelXmlClient.eventHandler);
        assertTrue(AppGlobals.sslClient.connect());

        final PanelXmlClient client = PanelXmlClient.getInstance();
        waitFor(new Condition() {
            public boolean met() {
                return client.getSessionId().equals("S-1");
            }
        });

        final String key = client.currentTimestamp();
        assertEquals(PanelXmlClient.SENT, client.requestLogin("1234", key));
        waitFor(new Condition() {
            public boolean met() {
                return AppGlobals.lastResponse.contains(key);
            }
        });
        assertEquals("0", client.parseLoginResponse(AppGlobals.lastResponse, key, AppGlobals.responseKey));
        assertEquals(2, AppGlobals.partitionCount);
        assertEquals("2", AppGlobals.partitions[1].number);
        assertEquals(AppGlobals.modeAway, AppGlobals.partitions[1].armState);
        assertEquals(AppGlobals.modeMixed, AppGlobals.currentArmMode);

        final String lightsKey = client.currentTimestamp();
        assertEquals(PanelXmlClient.SENT, client.requestLights(lightsKey));
        waitFor(new Condition() {
            public boolean met() {
                return AppGlobals.panelResponse.contains("<Lights>") && AppGlobals.panelResponse.contains(lightsKey);
            }
        });
        assertEquals("0", client.parseDeviceList(AppGlobals.panelResponse, lightsKey, AppGlobals.responseTimeout));
        assertEquals(1, AppGlobals.lightCount);
        assertEquals("Porch", AppGlobals.lightList.get(0).name);
        assertEquals("-1", AppGlobals.lightList.get(0).dimLevel);
        assertEquals("", client.parseDeviceList(AppGlobals.panelResponse, key, AppGlobals.responseTimeout));
    }

    interface Condition {
        boolean met();
    }

    /** Runs the main looper (where the app's handlers live) until the condition holds. */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The panel's side: its key from the test resources, trusting the app's CA, asking for the app's certificate. */
    private static SSLContext panelTls(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(PanelXmlClientTest.class.getResourceAsStream("/certs/panel.p12"), new char[0]);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, new char[0]);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(
                context.getResources().openRawResource(com.brivono.interlogix.advisorsync.R.raw.ca_local_new)));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    /**
     * One connection: a byte first, then TLS on the same socket, the session hello, and one
     * response per request. SslClient leaves its first socket unused; that one times out.
     */
    private static void serve(SSLContext tls, Socket plain) {
        try {
            plain.getOutputStream().write(1);
            plain.setSoTimeout(3000);
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), true);
            s.setUseClientMode(false);
            s.setNeedClientAuth(true);
            s.startHandshake();
            s.setSoTimeout(0);
            OutputStream out = s.getOutputStream();
            out.write("<request timestamp=\"1\" session=\"S-1\"><set resource=\"CPX.session.open\"></set></request>".getBytes());
            InputStream in = s.getInputStream();
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[2048];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.append(new String(buffer, 0, n));
                int end;
                while ((end = text.indexOf("</request>")) != -1) {
                    String request = text.substring(0, end);
                    text.delete(0, end + "</request>".length());
                    out.write(answer(request).getBytes());
                }
            }
        } catch (Exception e) {
            // an abandoned or closed connection
        }
    }

    private static String answer(String request) {
        String key = group(request, "timestamp=\"([^\"]*)\"");
        String resource = group(request, "resource=\"([^\"]*)\"");
        String status = "5";
        String payload = "";
        if (resource.equals("CPX.Security.login")) {
            status = "1234".equals(group(request, "<code>([^<]*)</code>")) ? "0" : "4";
            payload = "<Partitions><Partition number=\"1\" name=\"1\" mode=\"STAY\"/>"
                    + "<Partition number=\"2\" name=\"2\" mode=\"AWAY\"/></Partitions><ExitTime>1</ExitTime>";
        } else if (resource.equals("CPX.HAZW.Lights")) {
            status = "0";
            payload = "<Lights><Light id=\"7\" index=\"1\" name=\"Porch\" status=\"0\" state=\"1\" dimLevel=\"-1\"/></Lights>";
        }
        return "<response timestamp=\"" + key + "\" session=\"S-1\" resource=\"" + resource + "\" status=\"" + status
                + "\">" + payload + "</response>";
    }

    private static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }
}
