/*
 * Base of the fluent request builders: the setters store url, tag, headers, params, client and
 * timeouts, and return the subclass type so calls can chain. getCall turns that state into an
 * OkHttp Call and lets the subclass add the method and body. Every way of running the request goes
 * through getCall: execute blocks, execute with a StringCallback enqueues and posts results
 * through OkGo's delivery, and transform hands the builder to an RxAdapter. Because getCall reads
 * the fields each time it runs, changes made after one call affect the next.
 */
package com.dortarex.mixin.lib.okgo.request;

import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.lib.okgo.callback.StringCallback;
import com.dortarex.mixin.lib.okgo.convert.Converter;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;

/**
 * One request being set up: url, tag, headers, params, timeouts and the client it runs on
 * (OkGo's when none is given). Timeouts are in milliseconds; 0 keeps the client's.
 */
@SuppressWarnings("unchecked")
public abstract class BaseRequest<R extends BaseRequest> {
    protected final String url;
    protected Object tag;
    protected OkHttpClient client;
    /**
     * params() replaces this object rather than merging into it; it starts empty, so subclasses
     * never see null.
     */
    protected HttpParams params = new HttpParams();
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected long readTimeout;
    /**
     * Only timeout() sets this; there is no separate setter for it.
     */
    protected long writeTimeout;
    protected long connectTimeout;

    public BaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Becomes the OkHttp Request's tag in getCall.
     */
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /**
     * A second value for the same key replaces the first.
     */
    public R header(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /**
     * null keeps the request without params.
     */
    public R params(HttpParams params) {
        if (params != null) this.params = params;
        return (R) this;
    }

    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    public R readTimeout(long millis) {
        this.readTimeout = millis;
        return (R) this;
    }

    public R connectTimeout(long millis) {
        this.connectTimeout = millis;
        return (R) this;
    }

    /**
     * Sets the connect, read and write timeouts together.
     */
    public R timeout(long millis) {
        this.connectTimeout = millis;
        this.readTimeout = millis;
        this.writeTimeout = millis;
        return (R) this;
    }

    /**
     * Adds method and body to a builder that already holds url, tag and headers.
     */
    protected abstract Request generateRequest(Request.Builder builder);

    /**
     * Headers common to all requests go first; the request's own headers replace them.
     */
    public Call getCall() {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        for (Map.Entry<String, String> entry : OkGo.getInstance().getCommonHeaders().entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        // The subclass adds the method and body last, after the url and headers are in place;
        // GetRequest may replace the url here with one that carries the query.
        Request request = generateRequest(builder);
        OkHttpClient httpClient = client != null ? client : OkGo.getInstance().getOkHttpClient();
        // Any positive timeout derives a one-off client from the base one through newBuilder,
        // which keeps its other settings; e.g. readTimeout(5000) gives a client with a 5 s read
        // timeout and the other timeouts unchanged.
        if (readTimeout > 0 || writeTimeout > 0 || connectTimeout > 0) {
            OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
            if (readTimeout > 0) clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            if (writeTimeout > 0) clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            if (connectTimeout > 0) clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            httpClient = clientBuilder.build();
        }
        return httpClient.newCall(request);
    }

    /**
     * Runs the request on the calling thread. A url OkHttp cannot parse fails as an IOException.
     */
    public Response execute() throws IOException {
        Call call;
        try {
            call = getCall();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return call.execute();
    }

    /**
     * Runs the request in the background and reports the body text or the failure on the main
     * thread. A status outside 2xx is a failure.
     */
    public void execute(final StringCallback callback) {
        final Call call;
        try {
            call = getCall();
        } catch (IllegalArgumentException e) {
            // The failure is still posted, so the callback gets onError on the main thread even
            // when no call was made; call and response are null here.
            deliverError(callback, null, null, new IOException(e));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, call, null, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // isSuccessful covers codes 200 to 299; e.g. a 404 closes the response and reports
                // an IOException naming the code and url.
                if (!response.isSuccessful()) {
                    response.close();
                    deliverError(callback, call, response, new IOException("HTTP " + response.code() + " " + url));
                    return;
                }
                final String body;
                try {
                    // The body is read here on OkHttp's background thread, so only the finished
                    // String is posted to the main thread.
                    body = StringConvert.create().convertResponse(response);
                } catch (Exception e) {
                    deliverError(callback, call, response, e);
                    return;
                }
                OkGo.getInstance().getDelivery().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(body, call, response);
                    }
                });
            }
        });
    }

    /**
     * Every error path goes through here, so onError runs through the delivery and never on
     * OkHttp's thread.
     */
    private static void deliverError(final StringCallback callback, final Call call,
                                     final Response response, final Exception e) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, response, e);
            }
        });
    }

    /**
     * Hands the request to an adapter, which decides how it runs (for RxAdapter: an Observable).
     */
    public <T> Observable<T> transform(Converter<T> converter, RxAdapter<T> adapter) {
        // The adapter receives this builder itself, not a built Call, so it calls getCall only
        // when it runs.
        return adapter.adapt(this, converter);
    }
}
