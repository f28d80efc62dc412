package com.brivono.interlogix.advisorsync.push.ssl;

import android.util.Base64;

import com.brivono.interlogix.advisorsync.logging.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Creates SSL context from a PKCS12 key store and a trusted certificate.
 */
public class SslContextFactory {
    /** singleton */
    private static SslContextFactory instance = null;

    /**
     * Private constructor.
     */
    private SslContextFactory() {

    }

    /**
     * Singleton instance.
     * 
     * @return singleton instance
     */
    public static SslContextFactory getInstance() {
        if (instance == null) {
            instance = new SslContextFactory();
        }

        return instance;
    }

    /**
     * Load PKCS12 certificate KeyStore.
     * 
     * @param inStream key store file input stream
     * @param password key store password
     * @return loaded key store
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private KeyStore loadPkcs12(InputStream inStream, final String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {

        KeyStore ks = null;
        FileInputStream fis = null;

        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(inStream, password.toCharArray());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return ks;
    }

    private KeyStore loadCertificateStore(String certContent) throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {

        InputStream in = new ByteArrayInputStream(certContent.getBytes());
        byte[] bytes = readPemBytes(in);
        ByteArrayInputStream certIs = new ByteArrayInputStream(bytes);

        CertificateFactory cert = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) cert.generateCertificate(certIs);
        String alias = certificate.getSubjectX500Principal().getName();

        // load the keystore
        KeyStore ks = null;
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // initialize an empty store
        ks.load(null);
        // importing the certificate
        ks.setCertificateEntry(alias, certificate);

        return ks;
    }

    /**
     * Create SSLContext from a PKCS12 key store and a PEM trust certificate.
     * 
     * @param keyStream PKCS12 key store stream
     * @param password key store and key password
     * @param certificateContent PEM encoded trust certificate
     * @return SSLContext
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     */
    public SSLContext
            createSslContext(InputStream keyStream, String password, String certificateContent)
                    throws IOException, KeyManagementException, KeyStoreException,
                    NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        // PKCS12 key store.
        final KeyStore keyStore = loadPkcs12(keyStream, password);

        final KeyManagerFactory kmfactory =
                KeyManagerFactory.getInstance("X509");
        kmfactory.init(keyStore, password.toCharArray());
        final KeyManager[] keyManagers = kmfactory.getKeyManagers();

        // Trust certificate key store
        final KeyStore trustStore = loadCertificateStore(certificateContent);

        final TrustManager[] trustManagers =
                new TrustManager[] { new PinnedTrustManager(trustStore) };

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, null);

        DebugLog.logInfo("SSLContext", "SSLContext " + sslContext);
        return sslContext;
    }

    byte[] readPemBytes(InputStream is) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();

            while (line != null) {
                if (!line.startsWith("--")) {
                    builder.append(line);
                }
                line = reader.readLine();
            }

            return Base64.decode(builder.toString(), Base64.DEFAULT);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
