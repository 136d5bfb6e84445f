/*
 * Keeps one shared instance holding the current OkHttpClient, the common headers and a main-looper
 * Handler. OkGoUtils replaces the client whenever certificates change, and get and post start new
 * requests. The client and the handler are created lazily under the instance lock, and the headers
 * are guarded by their own lock, so each can be used from any thread. Cancelling goes through the
 * current client's dispatcher.
 */
package com.dortarex.mixin.lib.okgo;

import android.os.Handler;
import android.os.Looper;

import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okgo.request.PostRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Process-wide HTTP entry point: holds the OkHttpClient every request runs on, the headers sent
 * with every request, and a main-thread handler for callbacks.
 */
public class OkGo {
    private static OkGo instance;

    private OkHttpClient okHttpClient;
    private final Map<String, String> commonHeaders = new LinkedHashMap<>();
    private Handler delivery;

    private OkGo() {
    }

    /**
     * synchronized so that two threads calling this first at the same moment still get the same
     * instance.
     */
    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    /**
     * A plain client is made on first use when OkGoUtils has not set one yet, so Glide can load
     * before the app's client exists.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public synchronized void setOkHttpClient(OkHttpClient client) {
        this.okHttpClient = client;
    }

    public synchronized Handler getDelivery() {
        if (delivery == null) {
            // Bound to the main looper, so anything posted to it runs on the UI thread whichever
            // thread created it.
            delivery = new Handler(Looper.getMainLooper());
        }
        return delivery;
    }

    public void addCommonHeader(String key, String value) {
        synchronized (commonHeaders) {
            // Replaces the value of an existing key. LinkedHashMap keeps the order in which keys
            // were first added.
            commonHeaders.put(key, value);
        }
    }

    public void removeCommonHeader(String key) {
        synchronized (commonHeaders) {
            commonHeaders.remove(key);
        }
    }

    /**
     * A copy, so a request can be built while another thread changes the headers.
     */
    public Map<String, String> getCommonHeaders() {
        synchronized (commonHeaders) {
            return new LinkedHashMap<>(commonHeaders);
        }
    }

    /**
     * Cancels queued and running calls whose request carries this tag. All clients made from
     * this one share its dispatcher, so their calls are found too.
     */
    public void cancelTag(Object tag) {
        // A null tag returns at once, so calls that carry no tag are never cancelled here.
        if (tag == null) return;
        OkHttpClient client = getOkHttpClient();
        // queuedCalls and runningCalls return lists copied at call time, so cancelling while
        // iterating is allowed.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public void cancelAll() {
        // Cancels queued and running calls alike, on every client that shares this dispatcher.
        getOkHttpClient().dispatcher().cancelAll();
    }

    /**
     * Ends the user's HTTP session on this side: every call is cancelled and only the User-Agent
     * stays among the common headers.
     */
    public void logout() {
        cancelAll();
        synchronized (commonHeaders) {
            // User-Agent is read before the clear and put back afterwards, so later requests still
            // send it while every other header, such as userid, is dropped.
            String userAgent = commonHeaders.get("User-Agent");
            commonHeaders.clear();
            if (userAgent != null) {
                commonHeaders.put("User-Agent", userAgent);
            }
        }
    }
}
