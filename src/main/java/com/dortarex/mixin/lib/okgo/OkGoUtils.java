/*
 * Configures the shared OkGo client for TLS and turns request failures into AppException.
 * buildClients is the only place clients are made. It builds a one-way client with just the trust
 * manager, and a two-way client, installed in OkGo, that also has the key managers of a PKCS#12
 * keystore when one is given. initHttpClient, setClientCert, initForUser and logout all call it,
 * so the latest call decides whether a certificate is presented. The session id is added per
 * request by an interceptor, while the user id and User-Agent live in OkGo's common headers.
 */
package com.dortarex.mixin.lib.okgo;

import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okgo.request.BaseRequest;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okgo.request.PostRequest;
import com.dortarex.mixin.utils.CertUtil;
import com.dortarex.mixin.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's HTTP setup on top of OkGo. Every request trusts the server CA from the assets
 * (cacert130.crt) and carries the User-Agent, the stored session id ("sessionid" header) and the
 * user id ("userid" header). Two-way requests also present the user's client certificate once
 * it is loaded; one-way requests never do.
 */
public class OkGoUtils {
    private static final String TAG = "dds_net";
    /**
     * The password CertUtil.buildP12Cert gives the user's PKCS#12 file.
     */
    private static final String P12_PASSWORD = "123456";
    /**
     * Applied separately to connecting, reading and writing: 30 s each.
     */
    private static final long TIMEOUT_MILLIS = 30 * 1000L;
    private static final String HEADER_SESSION_ID = "sessionid";
    private static final String HEADER_USER_ID = "userid";

    /**
     * Set by buildClients, so initHttpClient must run before any one-way request is made.
     */
    private static OkHttpClient oneWayClient;

    /**
     * Builds the clients with the server CA and no client certificate.
     */
    public static void initHttpClient(AppContext appContext) {
        // Also drops a client certificate that an earlier call had set.
        buildClients(appContext, null);
    }

    /**
     * Rebuilds the clients so two-way requests present the certificate in this PKCS#12 stream.
     * An unreadable stream leaves them without one.
     */
    public static void setClientCert(AppContext appContext, InputStream p12) {
        buildClients(appContext, loadKeyStore(p12));
    }

    /**
     * Sets the clients up for a logged-in user: loads the user's stored client certificate
     * (CertUtil.getCertDir) and sends the user id. False when that certificate is missing or
     * unreadable; the clients are then left as they were.
     */
    public static boolean initForUser(AppContext appContext, String userId) {
        File p12File = CertUtil.getCertDir(appContext, userId);
        // Returns before anything is loaded, so a user without a stored certificate keeps the
        // current clients and headers.
        if (!p12File.exists()) {
            LogUtil.logError(TAG, "initForUser: no client certificate");
            return false;
        }
        KeyStore keyStore;
        try (InputStream in = new FileInputStream(p12File)) {
            // loadKeyStore gives null on a bad file or password, and an IOException from opening
            // or closing the file is treated the same way.
            keyStore = loadKeyStore(in);
        } catch (IOException e) {
            keyStore = null;
        }
        if (keyStore == null) {
            return false;
        }
        // The clients are rebuilt before the header is set, so userid is sent only once the
        // certificate is in place.
        buildClients(appContext, keyStore);
        setUserId(appContext, userId);
        return true;
    }

    public static void setUserId(AppContext appContext, String userId) {
        // Stored in OkGo's common headers, replacing any earlier user id.
        OkGo.getInstance().addCommonHeader(HEADER_USER_ID, userId);
    }

    public static void clearUserId(AppContext appContext) {
        OkGo.getInstance().removeCommonHeader(HEADER_USER_ID);
    }

    /**
     * Forgets the user on this side when the server ends the session: the user's client
     * certificate is deleted, calls are cancelled and the clients go back to the CA alone.
     */
    public static void logout(Context context, String userId) {
        // The certificate is deleted first. OkGo.logout then cancels calls and clears every header
        // but User-Agent, which drops userid too, and the rebuild with null leaves no key manager.
        CertUtil.deleteCertDir(context, userId);
        OkGo.getInstance().logout();
        buildClients(context, null);
    }

    public static GetRequest get(String url) {
        return OkGo.get(url);
    }

    public static PostRequest postRequest(String url, HttpParams params) {
        // Two-way by default.
        return postRequest(url, params, true);
    }

    /**
     * twoWay false sends the request without the user's client certificate.
     */
    public static PostRequest postRequest(String url, HttpParams params, boolean twoWay) {
        PostRequest request = OkGo.post(url).params(params);
        // Without an override the request is left to OkGo's client, which is the two-way one.
        if (!twoWay) {
            request.client(oneWayClient);
        }
        return request;
    }

    public static String postRequestSync(String url, HttpParams params) throws AppException {
        return postRequestSync(url, params, true);
    }

    /**
     * Posts on the calling thread and returns the body text. A status outside 2xx throws
     * AppException.forCode.
     */
    public static String postRequestSync(String url, HttpParams params, boolean twoWay) throws AppException {
        // executeChecked has already closed the response and thrown on a non-2xx status, so only
        // successful responses get here. The finally block closes the response whether reading the
        // body works or fails.
        Response response = executeChecked(postRequest(url, params, twoWay));
        try {
            return response.body().string();
        } catch (IOException e) {
            throw AppException.classifyNetwork(e);
        } finally {
            response.close();
        }
    }

    /**
     * The body as a stream, which the caller closes. With params the url is posted to, without
     * it is fetched with GET.
     */
    public static InputStream getInputStream(String url, HttpParams params) throws AppException {
        // A non-2xx status throws before any stream is returned. The response stays open until the
        // caller closes the stream.
        BaseRequest<?> request = params == null ? get(url) : postRequest(url, params);
        return executeChecked(request).body().byteStream();
    }

    private static Response executeChecked(BaseRequest<?> request) throws AppException {
        Response response;
        try {
            response = request.execute();
        } catch (SocketTimeoutException e) {
            throw AppException.forSocket(e);
        } catch (IOException e) {
            throw AppException.classifyNetwork(e);
        }
        if (!response.isSuccessful()) {
            // Closed here because the caller never sees this response, and an unclosed response
            // would hold its connection.
            response.close();
            throw AppException.forCode(response.code());
        }
        return response;
    }

    private static KeyStore loadKeyStore(InputStream p12) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Any failure, including a wrong password or a corrupt file, is logged and gives null,
            // which callers treat as having no client certificate.
            keyStore.load(p12, P12_PASSWORD.toCharArray());
            return keyStore;
        } catch (Exception e) {
            LogUtil.logError(TAG, "client certificate not loaded: " + e);
            return null;
        }
    }

    /**
     * Trusts the CA file CertUtil.prepareHttpsCert copies from the assets; the platform's CAs
     * when it cannot be read.
     */
    private static X509TrustManager serverTrustManager(Context context) throws Exception {
        KeyStore trustStore = null;
        File caFile = CertUtil.prepareHttpsCert(context);
        // A missing file skips this block, leaving trustStore null.
        if (caFile.exists()) {
            try (InputStream in = new FileInputStream(caFile)) {
                Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) creates an empty store, which must be done before an entry can
                // be set. The CA under alias ca is then its only certificate.
                trustStore.load(null, null);
                trustStore.setCertificateEntry("ca", ca);
            } catch (Exception e) {
                LogUtil.logError(TAG, "server CA not loaded: " + e);
                trustStore = null;
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // init with a null store uses the platform's default trust anchors, so a missing or
        // unreadable CA falls back to them instead of failing.
        factory.init(trustStore);
        // The first X509TrustManager is taken, and OkHttp is later given the same instance that
        // the SSLContext uses.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    /**
     * Both clients come from OkGo's, so they share its dispatcher (cancelTag and cancelAll reach
     * every call) and connection pool. keyStore null: no client certificate.
     */
    private static synchronized void buildClients(Context context, KeyStore keyStore) {
        // The interceptor keeps this context for the client's whole life, so the application
        // context is preferred over an activity. The given context is used only when it has none.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        OkGo okGo = OkGo.getInstance();
        // Set on every build, so the header is present from the first initHttpClient on.
        okGo.addCommonHeader("User-Agent", AppContext.getInstance().getUserAgent());
        // Starts from OkGo's current client, so the dispatcher and connection pool carry over from
        // one rebuild to the next. The timeouts are set again each time.
        OkHttpClient.Builder base = okGo.getOkHttpClient().newBuilder()
                .connectTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // Clearing drops the session interceptor added by the previous build, so repeated rebuilds
        // do not stack copies of it.
        base.interceptors().clear();
        base.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Read for each request, so a new session id takes effect without a rebuild. A
                // sessionid header the request already has is not replaced.
                String sessionId = SPConfig.getMixinSessionId(appContext);
                if (!TextUtils.isEmpty(sessionId) && request.header(HEADER_SESSION_ID) == null) {
                    request = request.newBuilder().header(HEADER_SESSION_ID, sessionId).build();
                }
                return chain.proceed(request);
            }
        });
        try {
            X509TrustManager trustManager = serverTrustManager(appContext);
            // Built first, while the builder has no key managers. Changing the builder afterwards
            // does not alter this already-built client.
            oneWayClient = base.sslSocketFactory(sslContext(null, trustManager).getSocketFactory(), trustManager).build();
            KeyManager[] keyManagers = null;
            // Without a keystore keyManagers stays null, and SSLContext.init then presents no
            // client certificate.
            if (keyStore != null) {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key password has to equal the store password used in loadKeyStore.
                factory.init(keyStore, P12_PASSWORD.toCharArray());
                keyManagers = factory.getKeyManagers();
            }
            okGo.setOkHttpClient(base.sslSocketFactory(sslContext(keyManagers, trustManager).getSocketFactory(), trustManager).build());
        } catch (Exception e) {
            LogUtil.logError(TAG, "https setup failed: " + e);
            // Both clients get whatever socket factory the builder holds at this point: the
            // previous client's, or the one-way factory if the failure came after it was set.
            oneWayClient = base.build();
            okGo.setOkHttpClient(oneWayClient);
        }
    }

    private static SSLContext sslContext(KeyManager[] keyManagers, X509TrustManager trustManager) throws Exception {
        // TLS lets the provider negotiate the protocol version. A null SecureRandom in init uses
        // the default source.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
        return sslContext;
    }
}
