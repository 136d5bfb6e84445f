/*
 * Before the app's own startup runs, this writes all five server settings so they point at the
 * local machine. It then builds a PKCS12 trust store from the bundled CA certificate and points
 * the JVM's default TLS trust properties at it. Both steps must come before super.onCreate so they
 * are already in place when AppContext starts.
 */
package com.dortarex.mixin;

import com.dortarex.mixin.config.SPConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * The app as Robolectric runs it in the tests and the start: before it starts, its stored settings "server_config"
 * point at this machine, so nothing reaches the server addresses built into config/ServerConfig
 * (the Links tab's pages are on the stand-in's one-way base), and the phone trusts the stand-in's CA
 * (assets/cacert130.crt) as a CA installed on it, which the call module's TLS checks against.
 */
public class TestAppContext extends AppContext {

    @Override
    public void onCreate() {
        // The push and tpn settings take a bare host, while the other three take a full URL with
        // scheme, port and trailing slash.
        SPConfig.saveServerConfig(this, SPConfig.oneWayHostKey, "https://127.0.0.1:4429/");
        SPConfig.saveServerConfig(this, SPConfig.twoWayHostKey, "https://127.0.0.1:4430/");
        SPConfig.saveServerConfig(this, SPConfig.pushHostKey, "127.0.0.1");
        SPConfig.saveServerConfig(this, SPConfig.tpnHostKey, "127.0.0.1");
        SPConfig.saveServerConfig(this, SPConfig.taianHostKey, "https://127.0.0.1:4429/");
        installServerCa();
        super.onCreate();
    }

    private void installServerCa() {
        try (InputStream in = getAssets().open("cacert130.crt")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store, and setCertificateEntry throws if the
            // store was never loaded.
            store.load(null, null);
            store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            // The system properties below take a file path rather than an in-memory KeyStore, so
            // the store is written to the cache directory first.
            File file = new File(getCacheDir(), "device-ca.p12");
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "device".toCharArray());
            }
            // These properties are read only when the default SSL context is first created, which
            // is one more reason this runs before super.onCreate.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "device");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            // A missing asset or unreadable certificate stops app startup here, instead of
            // surfacing later as a TLS handshake failure.
            throw new IllegalStateException(e);
        }
    }
}
