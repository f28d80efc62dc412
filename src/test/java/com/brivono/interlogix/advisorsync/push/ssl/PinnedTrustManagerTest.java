/*
 * Builds a PinnedTrustManager over a KeyStore that holds only the CA from the raw resource
 * ca_local_new. It checks that the PanelStandIn certificate from panel.p12 passes
 * checkServerTrusted and that the certificate in /certs/foreign.pem is rejected with
 * CertificateException. Each chain is a single leaf certificate, so acceptance depends on the
 * manager checking that leaf against the pinned CA itself.
 */
package com.brivono.interlogix.advisorsync.push.ssl;

import static org.junit.Assert.assertThrows;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The pinned trust manager accepts a panel certificate that the app's own CA signed, and no other. */
@RunWith(RobolectricTestRunner.class)
public class PinnedTrustManagerTest {

    private static X509Certificate certificate(InputStream in) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    @Test
    public void acceptsOnlyChainsSignedByThePinnedCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        X509Certificate ca = certificate(context.getResources().openRawResource(R.raw.ca_local_new));
        KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore; without it, setCertificateEntry throws
        // KeyStoreException.
        pinned.load(null, null);
        pinned.setCertificateEntry(ca.getSubjectX500Principal().getName(), ca);
        PinnedTrustManager trustManager = new PinnedTrustManager(pinned);

        KeyStore keys = KeyStore.getInstance("PKCS12"); // the stand-in panel's key and certificate
        // panel.p12 opens with an empty password, and its first alias is taken as the panel's
        // entry.
        keys.load(PanelStandIn.class.getResourceAsStream("panel.p12"), new char[0]);
        X509Certificate panel = (X509Certificate) keys.getCertificate(keys.aliases().nextElement());
        trustManager.checkServerTrusted(new X509Certificate[] {panel}, "RSA");

        X509Certificate foreign = certificate(getClass().getResourceAsStream("/certs/foreign.pem"));
        assertThrows(CertificateException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[] {foreign}, "RSA"));
    }
}
