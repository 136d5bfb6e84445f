/*
 * Runs one blocking OkHttp call for a GlideUrl and gives Glide the response body stream. Glide
 * calls loadData on a worker thread and cleanup once it is done, and cancel can arrive from
 * another thread.
 */
package com.dortarex.mixin.lib.okglide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a GlideUrl with OkHttp, sending the url's headers, and hands Glide the body stream.
 */
public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    private final OkHttpClient client;
    private final GlideUrl url;
    /**
     * volatile because cancel reads it from a thread other than the one running loadData.
     */
    private volatile Call call;
    private ResponseBody responseBody;

    public OkHttpStreamFetcher(OkHttpClient client, GlideUrl url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder builder = new Request.Builder().url(url.toStringUrl());
        for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
            // addHeader keeps any earlier value with the same name rather than replacing it.
            builder.addHeader(header.getKey(), header.getValue());
        }
        call = client.newCall(builder.build());
        // Blocks until the response headers arrive. A call cancelled meanwhile throws an
        // IOException here.
        Response response = call.execute();
        responseBody = response.body();
        // A non-2xx status or a missing body closes the response, which frees the connection, and
        // then fails the load with the status code.
        if (!response.isSuccessful() || responseBody == null) {
            response.close();
            throw new IOException("Request failed with code: " + response.code());
        }
        return responseBody.byteStream();
    }

    @Override
    public void cleanup() {
        if (responseBody != null) {
            // Closing the body also closes the stream handed to Glide. The body is null when
            // execute threw before any response arrived.
            responseBody.close();
        }
    }

    @Override
    public String getId() {
        // Only the url's cache key is used, so the same url shares one cached image whichever
        // headers were sent.
        return url.getCacheKey();
    }

    @Override
    public void cancel() {
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }
}
