/*
 * Registers a security provider so that KeyManagerFactory.getInstance("X509") succeeds on the JVM,
 * with each factory instance passing every call to its own SunX509 factory.
 */
package com.brivono.interlogix.advisorsync.testing;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * Android names its key manager factory "X509" (push/ssl/SslContextFactory asks for it); the JVM
 * under Robolectric has the same factory as "SunX509" only. install() registers "X509" as a
 * provider that hands each call on to "SunX509".
 */
public final class X509KeyManagers {

    private X509KeyManagers() {
    }

    public static synchronized void install() {
        // Checking by provider name means repeated calls add the provider only once.
        if (Security.getProvider("X509KeyManagers") == null) {
            Provider provider = new Provider("X509KeyManagers", "1.0", "KeyManagerFactory X509 as SunX509") {
            };
            // The provider names Spi by class name and the security framework creates it by
            // reflection, which is why Spi is public and static and has a public no-argument
            // constructor.
            provider.put("KeyManagerFactory.X509", Spi.class.getName());
            // addProvider puts it last in preference order, so a provider already offering "X509"
            // would be chosen first.
            Security.addProvider(provider);
        }
    }

    public static final class Spi extends KeyManagerFactorySpi {
        private final KeyManagerFactory sun;

        public Spi() throws NoSuchAlgorithmException {
            sun = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            sun.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            sun.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            // Called before either init, this fails as the SunX509 factory does.
            return sun.getKeyManagers();
        }
    }
}
