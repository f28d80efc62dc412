/*
 * Opens a TLS connection to the panel at the local address held in AppGlobals, then runs a
 * background thread that splits incoming bytes into request, event and response frames by their
 * start and end markers and forwards each one to eventHandler or PanelXmlClient. Outgoing text
 * goes through sendRequest, which writes on an AsyncTask through the reader thread's output
 * stream, so connect (which calls startReader) must succeed before any send. Socket and parsing
 * state is shared through static AppGlobals fields such as plainSocket, sslSocket, readState and
 * lastMessage. Failures reach the UI as message what=1, arg1=0, and a finished connect as what=1,
 * arg1=3.
 */
package com.brivono.interlogix.advisorsync.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.push.ssl.KeystoreConfig;
import com.brivono.interlogix.advisorsync.push.ssl.SslContextFactory;
import com.brivono.interlogix.advisorsync.push.util.StreamUtils;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * One instance holds the loaded keystores and the current reader thread, and drives connect, send
 * and disconnect for the panel link.
 */
public class SslClient {

    // Debugging
    private final String tag = "SSLClient";
    public final Handler uiHandler; // Messages to send to UI layer
    private final Handler eventHandler; // To send buffered/parsed messages received from panel
    /**
     * Reset by the reader thread when the link drops and the app context is not the keyfob splash
     * screen.
     */
    private Helper statusHolder = new Helper();
    PanelXmlClient appController = PanelXmlClient.getInstance();
    /**
     * Loaded in the constructor and used in connect only to build an SSLSocketFactory; the
     * SSLContext that makes the live socket comes from SslContextFactory instead.
     */
    private KeyStore trustStore,clientKeyStore;
    /**
     * Passed to KeystoreConfig as the keystore password in connect.
     */
    private String keyPassword = "";
    public static boolean debugEnabled = false;
    public static boolean sslEnabled = true;
    /**
     * The active reader; SendTask writes through its output stream, so sending before startReader
     * has run has no stream to write to.
     */
    private ReaderThread reader;
    /**
     * Built in connect from the client key resource; its socket factory wraps the second plain
     * socket in TLS.
     */
    SSLContext sslContext;
    public static String lastStatus = "";

    /**
     * Loads both stores from raw resources; any load error is only printed, so the object is still
     * built and a store may be left unloaded.
     */
    public SslClient(Context context, Handler uiHandler, Handler eventHandler) {
        this.uiHandler = uiHandler;
        this.eventHandler = eventHandler;

        try {
            trustStore = KeyStore.getInstance("");
            trustStore.load(context.getResources().openRawResource(R.raw.ca_local_new), "".toCharArray());

            // The client identity store is read as PKCS12 from the client_mobile_local_new
            // resource.
            clientKeyStore= KeyStore.getInstance("PKCS12");
            clientKeyStore.load(context.getResources().openRawResource(R.raw.client_mobile_local_new), "".toCharArray());
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole CA resource into a String through StreamUtils; connect passes this text to
     * KeystoreConfig as the key password.
     */
    private String readCertificate(Context context) throws IOException {
        InputStream keyStream = context.getResources().openRawResource(R.raw.ca_local_new);
        String keyStreamAsString = StreamUtils.readToString(keyStream);
        return keyStreamAsString;
    }

    /**
     * Logs the SSL socket's state, then hands the write to a SendTask so network I/O runs off the
     * calling thread. If AppGlobals.sslSocket is null, the logging throws, the catch posts what=1,
     * arg1=0 to the UI and nothing is sent.
     */
    public void sendRequest(String request) {
        try {
            DebugLog.logInfo(tag,"SSLClient send request "+request.length()+" chars");
            DebugLog.logInfo("SSL Client","isConnected"+AppGlobals.sslSocket.isConnected());
            DebugLog.logInfo("SSL Client","isClosed"+AppGlobals.sslSocket.isClosed());
            DebugLog.logInfo("SSL Client", "isBound" + AppGlobals.sslSocket.isBound());
            new SendTask().execute(request);
        } catch (Exception e) {
            uiHandler.obtainMessage(1, 0, -1).sendToTarget();
            e.printStackTrace();
        }
    }

    /**
     * Writes one string as platform-default-charset bytes and flushes it so the panel gets it at
     * once; a null or empty string is skipped through TextUtils.isEmpty, and a write error posts
     * what=1, arg1=0 to the UI.
     */
    private class SendTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            try {
                if(!TextUtils.isEmpty(params[0])) {
                    reader.output.write(params[0].getBytes());
                    reader.output.flush();
                }
            }catch(IOException e){
                uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Synchronized so two callers cannot interleave while replacing reader; the new thread reads
     * from AppGlobals.sslSocket, the socket connect just stored.
     */
    public synchronized void startReader(SSLSocket socket) {
        if (reader != null)
            reader = null;

        reader = new ReaderThread(AppGlobals.sslSocket);
        reader.start();
    }

    // Thread that reads and splits the data coming from the panel
    private class ReaderThread extends Thread {
        private SSLSocket socket;
        private InputStream input;
        private OutputStream output;

        /**
         * Gets both streams once; if either call throws, the exception is swallowed and the stream
         * fields stay null.
         */
        public ReaderThread(SSLSocket socket) {
            input = null;
            output = null;
            this.socket = socket;
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            } catch (IOException e) {
            }
            this.input = input;
            this.output = output;
        }



        @Override
        public void run() {

            String response="";
            // Each read adds at most AppGlobals.bufferSize bytes to text, decoded with the
            // platform default charset.
            byte[] byteArray = new byte[AppGlobals.bufferSize];
            DebugLog.logInfo(tag, "BEGIN wifilistening");
            StringBuilder text;
            int charCount = 0;
            try {
                while (true) {
                    text = new StringBuilder();
                    // Reads pile up in text until it holds at least one end marker; complete
                    // frames are then cut out, and any partial frame stays in text for the next
                    // read. The loop only ends by exception: a read returning -1 raises
                    // EOFException, which the IOException handler below takes.
                    while (true) {
                        if (-1 == (charCount = input.read(byteArray))) {
                            throw new EOFException("the panel closed the link");
                        }
                        text.append(new String(byteArray,0,charCount));
                        if (text.toString().contains(AppGlobals.requestEnd) || text.toString().contains(AppGlobals.eventEnd) || text.toString().contains(AppGlobals.responseEnd)) {

                            // Request branch: the frame runs from requestStart to the end of
                            // requestEnd. For example, with requestStart at index 4, requestEnd at
                            // index 20 and a 6-character requestEnd, substring(4, 26) is taken and
                            // deleted, so the bytes on either side join up.
                            if (text.toString().contains(AppGlobals.requestStart) && text.toString().contains(AppGlobals.requestEnd)) {
                                int end = text.indexOf(AppGlobals.requestEnd);
                                int start=text.indexOf(AppGlobals.requestStart);

                                if (end != -1) {
                                    String requestData = text.substring(start,end + AppGlobals.requestEnd.length());
                                    DebugLog.logInfo("READ Tread","READ THREAD: REQ: "+requestData);
                                    text.delete(start, end + AppGlobals.requestEnd.length());
                                    // readState picks the route: when it is 1, the request goes
                                    // straight to PanelXmlClient.handleResponse and the state
                                    // stays 1; when it is 0, the request goes to eventHandler as
                                    // what=1, the state becomes 1 and lastMessage is cleared.
                                    // Later requests then go to PanelXmlClient until readState is
                                    // set back to 0. With any other value the frame is removed and
                                    // dropped.
                                    if (AppGlobals.readState == 1) {
                                        AppGlobals.readState = 1;
                                        AppGlobals.lastMessage = requestData;
                                        DebugLog.logInfo("SSLClient", "RESPONSE: from panel through local client " + AppGlobals.lastMessage);
                                        PanelXmlClient.getInstance().handleResponse(AppGlobals.lastMessage );
                                    } else if (AppGlobals.readState == 0) {
                                        AppGlobals.readState = 1;
                                        AppGlobals.lastMessage = requestData;
                                        eventHandler.obtainMessage(1, requestData.length(), -1, requestData.getBytes()).sendToTarget();
                                        AppGlobals.lastMessage="";
                                    }
                                    // Drains every complete event frame left after the request as
                                    // what=3; the length check stops once only zero or one
                                    // character remains.
                                    while (text.toString().length() > 1 && text.toString().contains(AppGlobals.eventStart) && text.toString().contains(AppGlobals.eventEnd)) {
                                        int indexStart = text.indexOf(AppGlobals.eventStart);
                                        int indexEnd = text.indexOf(AppGlobals.eventEnd);
                                        String eventData = text.substring(indexStart, indexEnd + AppGlobals.eventEnd.length());
                                        text.delete(indexStart, indexEnd + AppGlobals.eventEnd.length());
                                        eventHandler.obtainMessage(3, eventData.length(), -1, eventData.getBytes()).sendToTarget();
                                    }

                                    // The response is cut from index 0, not from responseStart, so
                                    // any bytes in front of it go out with it as part of the
                                    // what=4 message. Only one response is taken here per pass.
                                    if (text.toString().length() > 1 && text.toString().contains(AppGlobals.responseStart) && text.toString().contains(AppGlobals.responseEnd)) {
                                        int indexEnd = text.indexOf(AppGlobals.responseEnd);
                                        response = text.substring(0, indexEnd + AppGlobals.responseEnd.length());
                                        text.delete(0, indexEnd + AppGlobals.responseEnd.length());
                                        eventHandler.obtainMessage(4, response.length(), -1, response.getBytes()).sendToTarget();
                                    }
                                }
                            }
                            // Also runs in the same pass after the request branch; the first event
                            // frame goes out as what=3 before the trailing request, event and
                            // response checks.
                            if (text.toString().contains(AppGlobals.eventStart) && text.toString().contains(AppGlobals.eventEnd)) {
                                int start = text.indexOf(AppGlobals.eventStart);
                                int end = text.indexOf(AppGlobals.eventEnd);
                                if (end != -1) {
                                    String event = text.substring(start, end + AppGlobals.eventEnd.length());
                                    DebugLog.logInfo("SSLClient","READ THREAD: EVENT: "+text);
                                    text.delete(start, end + AppGlobals.eventEnd.length());
                                    eventHandler.obtainMessage(3, event.length(), -1, event.getBytes()).sendToTarget();

                                    // A request found after an event is only stored in
                                    // AppGlobals.lastMessage; it is not sent to eventHandler or to
                                    // PanelXmlClient.
                                    if (text.toString().length() > 1 && text.toString().contains(AppGlobals.requestStart) && text.toString().contains(AppGlobals.requestEnd)) {
                                        int indexStart = text.indexOf(AppGlobals.requestStart);
                                        int indexEnd = text.indexOf(AppGlobals.requestEnd);
                                        String requestData = text.substring(indexStart, indexEnd + AppGlobals.requestEnd.length());
                                        DebugLog.logInfo("SSLClient","READ THREAD AGAIN: EVENT: "+requestData);
                                        text.delete(indexStart, indexEnd + AppGlobals.requestEnd.length());
                                        DebugLog.logInfo("SSLClient","AFTER DELETE AGAIN EVENT:"+text);
                                        AppGlobals.lastMessage=requestData;
                                    }
                                    while (text.toString().length() > 1 && text.toString().contains(AppGlobals.eventStart) && text.toString().contains(AppGlobals.eventEnd)) {
                                        int indexStart = text.indexOf(AppGlobals.eventStart);
                                        int indexEnd = text.indexOf(AppGlobals.eventEnd);
                                        String eventData = text.substring(indexStart, indexEnd + AppGlobals.eventEnd.length());
                                        DebugLog.logInfo("SSLClient","READ THREAD AGAIN: EVENT: "+eventData);
                                        text.delete(indexStart, indexEnd + AppGlobals.eventEnd.length());
                                        eventHandler.obtainMessage(3, eventData.length(), -1, eventData.getBytes()).sendToTarget();
                                    }

                                    if (text.toString().length() > 1 && text.toString().contains(AppGlobals.responseStart) && text.toString().contains(AppGlobals.responseEnd)) {
                                        int indexEnd = text.indexOf(AppGlobals.responseEnd);
                                        response = text.substring(0, indexEnd + AppGlobals.responseEnd.length());
                                        text.delete(0, indexEnd + AppGlobals.responseEnd.length());
                                        eventHandler.obtainMessage(4, response.length(), -1, response.getBytes()).sendToTarget();
                                    }
                                }
                            }
                            // Last check, for a response frame when no request or event frame came
                            // before it; it is again cut from index 0 through the end of
                            // responseEnd.
                            if (text.toString().contains(AppGlobals.responseStart) && text.toString().contains(AppGlobals.responseEnd)) {
                                int end = text.indexOf(AppGlobals.responseEnd);
                                if (end != -1) {
                                    String res = text.substring(0, end + AppGlobals.responseEnd.length());

                                    text.delete(0, end + AppGlobals.responseEnd.length());
                                    eventHandler.obtainMessage(4, res.length(), -1, res.getBytes()).sendToTarget();
                                }
                            }

                        }
                    }

                }
            } catch (IOException e) { // SSLException included
                // Any IOException, including EOF and SSL errors, ends the thread for good. A
                // context whose string form contains SplashScreen_Keyfob gets what=1, arg1=0; any
                // other context resets statusHolder instead, and no reconnect is made here.
                e.printStackTrace();
                if (AppGlobals.appContext.toString().contains("SplashScreen_Keyfob"))
                    uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                else
                    statusHolder.reset();
                e.printStackTrace();
            }

        }
    }



    /**
     * Takes host and port from the local values, probes the panel over plain TCP, builds the
     * SSLContext, opens a second plain socket and layers TLS over it, logs the server certificate,
     * then starts the reader. The four named network exceptions post what=1, arg1=0 and are
     * rethrown so the caller sees the cause; any other exception posts the same message and is
     * swallowed, so connect returns false.
     */
    public boolean connect() throws SocketException, SocketTimeoutException, UnknownHostException {
        boolean connectStatus = false;
        AppGlobals.serverHost = AppGlobals.localIp;
        AppGlobals.serverPort = AppGlobals.localPort;
        try {
            AppGlobals.plainSocket = new Socket(AppGlobals.serverHost, Integer.parseInt(AppGlobals.serverPort));
            // Writing zero bytes sends nothing; the one-byte read then blocks until the panel
            // sends a byte or ends the stream. Errors here are only reported to the UI, and the
            // method goes on to the TLS setup anyway.
            AppGlobals.plainSocket.getOutputStream().write(new byte[]{});
            byte[] buffer = new byte[1];
            AppGlobals.plainSocket.getInputStream().read(buffer);
                DebugLog.logInfo("read x509",""+buffer[0]);
        } catch (IOException e) {
            uiHandler.obtainMessage(1, 0, -1).sendToTarget();
            e.printStackTrace();
        }
                try {
                    // The key stream comes from the client resource and the key password from
                    // readCertificate; a failure in either SSLContext step is only printed,
                    // leaving sslContext as it was before.
                    KeystoreConfig keystoreCfg = new KeystoreConfig();
                    keystoreCfg.setKeyStream(AppGlobals.appContext.getResources().openRawResource(R.raw.client_mobile_local_new));
                    keystoreCfg.setPassword(keyPassword);
                    try {
                        keystoreCfg.setKeyPassword(readCertificate(AppGlobals.appContext));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        InputStream keyStream = keystoreCfg.getKeyStream();
                        sslContext = SslContextFactory.getInstance().createSslContext(keyStream, keystoreCfg.getPassword(), keystoreCfg.getKeyPassword());
                        sslContext.getProtocol();
                        sslContext.getProvider();
                        DebugLog.logInfo("TAG", "sslContext.getProtocol() : " + sslContext.getProtocol() + "  sslContext.getProvider() :  " + sslContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new SSLSocketFactory("TLS", clientKeyStore, "", trustStore, null, null);
                        DebugLog.logInfo("Globals.IP_VALUE", "Globals.IP_VALUE" + AppGlobals.serverHost);
                        DebugLog.logInfo("Globals.PORT_VALUEs", "Globals.PORT_VALUE" + AppGlobals.serverPort);

                        // Replaces the probe socket in AppGlobals.plainSocket; TLS is layered on
                        // this new socket, after the same one-byte read as the probe.
                        AppGlobals.plainSocket = new Socket(AppGlobals.serverHost, Integer.parseInt(AppGlobals.serverPort));
                        AppGlobals.plainSocket.getOutputStream().write(new byte[]{});
                        byte[] buffer = new byte[1];
                        AppGlobals.plainSocket.getInputStream().read(buffer);
                        DebugLog.logInfo("read x509", "" + buffer[0]);

                        DebugLog.logInfo("IP_VALUE", "IP_VALUE" + AppGlobals.serverHost + AppGlobals.serverPort);
                        try {
                            // autoClose=true ties the two sockets together, so closing the SSL
                            // socket also closes plainSocket. If creation fails, the error is
                            // printed and AppGlobals.sslSocket keeps its earlier value.
                            AppGlobals.sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(AppGlobals.plainSocket, "", Integer.parseInt(AppGlobals.serverPort), true);
                            String cipherSuites[]=AppGlobals.sslSocket.getSupportedCipherSuites();
                            if (cipherSuites!=null&&cipherSuites.length>0)
                            {
                                int len=cipherSuites.length;
                                for(int k=0;k<len;k++)
                                    DebugLog.logInfo("TAG", "CipherStr:"+cipherSuites[k]);
                            }
                        }catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        // getSession runs the TLS handshake if it has not yet happened.
                        SSLSession session=AppGlobals.sslSocket.getSession();
                        session.getPeerHost();
                        // Index 0 of the peer chain is the server's own certificate. If the peer
                        // is not verified, getPeerCertificates throws, the generic catch takes it
                        // and connect returns false.
                        X509Certificate serverCertificate=(X509Certificate)(AppGlobals.sslSocket.getSession().getPeerCertificates()[0]);

            DebugLog.logInfo("SSLClient", "X509.objSession.getPeerHost()" + session.getPeerHost());
            DebugLog.logInfo("SSLClient", "X509.objX509Server.toString()" + serverCertificate.toString());
            DebugLog.logInfo("SSLClient",""+serverCertificate.getPublicKey().toString());

            byte[] buf=serverCertificate.getSignature();
            DebugLog.logInfo("SSLClient", "X509.objX509Server.basignature()" + buf[0] + ":" + buf[1] + ":" + buf[2]);



            // Keep-alive lets the OS probe an idle link so that a dead panel connection eventually
            // shows up as a read error in the reader thread.
            AppGlobals.sslSocket.setKeepAlive(true);
                        startReader(AppGlobals.sslSocket);

                    // Success is posted as what=1 with arg1=3, after the reader thread has
                    // started.
                    uiHandler.obtainMessage(1, 3, -1).sendToTarget();
                    connectStatus = true;

                } catch (UnknownHostException e) {
                    uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                    e.printStackTrace();
                    throw e;
                } catch (ConnectException e1) {
                    uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                    e1.printStackTrace();
                    throw e1;
                } catch (SocketException se)
                {
                    uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                    se.printStackTrace();
                    throw se;
                } catch (SocketTimeoutException ste) {
                    uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                    ste.printStackTrace();
                    throw ste;
                } catch (Exception e) {
                    uiHandler.obtainMessage(1, 0, -1).sendToTarget();
                    e.printStackTrace();
                }

        return connectStatus;
    }



    /**
     * Closes only the plain socket, which tears down the transport under the TLS socket; errors
     * are printed and not passed on to the caller.
     */
    public void disconnect() {
        try {
            AppGlobals.plainSocket.close();
        }catch (UnknownHostException e)
        {
            e.printStackTrace();
        }catch(IOException e1)
        {e1.printStackTrace();}
    }
}
