/*
 * Builds a client-mode MINA SSL filter from a CA certificate stream and a PKCS12 client key store.
 * The one key store supplies both the client's own key material and the CA that servers are
 * checked against. Every checked setup failure is logged or printed and becomes a null result
 * rather than an exception.
 */
package com.dortarex.mixin.longconn.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.filter.ssl.SslFilter;

/**
 * ssl安全
 */
public class SslUtil {

    /**
     * Reads the CA first and closes it; closing the buffered wrapper also closes inputStream.
     * keyInputStream is left open for the caller to close. A null password throws
     * NullPointerException, which is not caught here and reaches the caller.
     */
    public static SslFilter createSslFilter(InputStream inputStream, InputStream keyInputStream, String password) {
        SslFilter sslFilter = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(inputStream);
            Certificate ca = certificateFactory.generateCertificate(caInput);
            caInput.close();

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keyInputStream, password.toCharArray());
            keyStore.setCertificateEntry("ca", ca);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, password.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            sslFilter = new SslFilter(sslContext);
            // Client mode makes the filter start the handshake as the connecting side instead of
            // waiting for a peer's hello.
            sslFilter.setUseClientMode(true);
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | IOException e) {
            Log.e(SslUtil.class.getSimpleName(), e.toString());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sslFilter;
    }
}
