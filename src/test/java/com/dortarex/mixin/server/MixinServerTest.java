/*
 * Starts a MixinServer in a temporary folder and calls it over HTTPS with a TLS context that
 * trusts only the CA file the app ships and offers no client certificate. The same kind of form
 * POST is answered on the one-way base URL but has to fail with an IOException on the two-way
 * base. setUp builds the trust context before each test, and tearDown stops the server after it.
 */
package com.dortarex.mixin.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The server stand-in's two bases: the two-way base takes no call without a client certificate from its CA.
 */
public class MixinServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MixinServer server;
    private SSLContext trustingTheAppsCa;

    @Before
    public void setUp() throws Exception {
        server = MixinServer.start(tmp.getRoot(), "127.0.0.1", 0, 0);
        // the CA the app ships (assets/cacert130.crt), and no client key
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory store, which has to happen before any entry
        // can be set.
        trusted.load(null, null);
        try (InputStream in = new FileInputStream("src/main/assets/cacert130.crt")) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        trustingTheAppsCa = SSLContext.getInstance("TLS");
        // A null key manager array leaves the context with no client key to present, which is
        // exactly what the two-way base must refuse.
        trustingTheAppsCa.init(null, trust.getTrustManagers(), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void twoWayCallWithoutClientCertificateIsRefused() throws Exception {
        // the same client is answered on the one-way base ...
        String oneWay = post(server.oneWayUrl() + "v1/user/validName", "username=alice01");
        // The reply text is the assertion message, so a failure shows what the server actually
        // sent.
        assertTrue(oneWay, oneWay.contains("\"errCode\":\"0\""));
        // ... and gets no answer from the two-way base
        try {
            // Any IOException counts as refused, including the read timeout below firing because
            // no answer came.
            String reply = post(server.twoWayUrl() + "v1/user/login", "username=alice01&pwd=x");
            fail("answered without a client certificate: " + reply);
        } catch (IOException expected) {
            // the TLS handshake or the first read fails
        }
    }

    private String post(String url, String form) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // The socket factory is set on this one connection, so JVM-wide defaults stay untouched.
        connection.setSSLSocketFactory(trustingTheAppsCa.getSocketFactory());
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // With doOutput set, HttpURLConnection sends the request as a POST; closing the output
        // stream finishes the body before the response is read.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws on an HTTP error status, so only a successful reply is read. The
        // bytes are collected in full before decoding as UTF-8, so a character split across two
        // reads is not broken.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
