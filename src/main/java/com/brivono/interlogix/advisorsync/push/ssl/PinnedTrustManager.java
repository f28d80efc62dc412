package com.brivono.interlogix.advisorsync.push.ssl;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket trust manager that does standard trust validation using the system
 * trust store, and additionally performs pinned trust validation: it checks
 * whether server's certificate chain is signed by a specific pinned certificate.
 */
public class PinnedTrustManager implements X509TrustManager {
    /** Key store containing pinned trust certificate chain. */
    private final KeyStore keyStore;
    /** System default trust manager. */
    private final X509TrustManager defaultTrustManager;

    /**
     * Constructor.
     * 
     * @param keyStore key store holding the pinned certificate.
     */
    public PinnedTrustManager(final KeyStore keyStore)
            throws KeyStoreException, NoSuchAlgorithmException {

        this.keyStore = keyStore;

        // initialize default trust manager that uses system defaults
        final TrustManagerFactory factory =
                TrustManagerFactory.getInstance("X509");
        factory.init((KeyStore) null);
        this.defaultTrustManager =
                (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        // ignore
    }

    /**
     * {@inheritDoc} Checks whether {@code chain} is trusted according to trust
     * manager, if not checks if it is trusted according to pinned certificate.
     * 
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {

        try {
            // check if it is trusted according to default TrustManager
            this.defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            // check pinned certificate chain
            try {
                Certificate cert =
                        this.keyStore
                                .getCertificate("1.2.840.113549.1.9.1=#160b636373407574632e636f6d,CN=ccs.brivono.com,OU=INTERLOGIX,O=UTC,L=AH,ST=MN,C=US");

                for (int i = 0; i < chain.length; i++) {
                    // check if it is valid
                    chain[i].checkValidity();

                    try {
                        // get the pinned certificate public key
                        PublicKey publicKey = cert.getPublicKey();
                        // verify that the pin public key certificate is the one
                        // that signed the chains certificates
                        chain[i].verify(publicKey);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        throw new CertificateException(e.getMessage());
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                        throw new CertificateException(e.getMessage());
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                        throw new CertificateException(e.getMessage());
                    } catch (SignatureException e) {
                        e.printStackTrace();
                        throw new CertificateException(e.getMessage());
                    }
                }
            } catch (Exception e) {
                throw ce;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
