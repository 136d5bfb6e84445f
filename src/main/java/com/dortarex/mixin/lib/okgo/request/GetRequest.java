/*
 * Builds a GET whose params are appended to the url as query parameters, after any query the url
 * already has.
 */
package com.dortarex.mixin.lib.okgo.request;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Sends its params in the query string.
 */
public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request generateRequest(Request.Builder builder) {
        Map<String, List<String>> urlParams = params.getUrlParams();
        if (!urlParams.isEmpty()) {
            // HttpUrl.get throws IllegalArgumentException on a malformed url, and the execute
            // methods turn it into an IOException; e.g. a=1 and a=2 give ?a=1&a=2.
            HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, List<String>> entry : urlParams.entrySet()) {
                for (String value : entry.getValue()) {
                    httpUrl.addQueryParameter(entry.getKey(), value);
                }
            }
            builder.url(httpUrl.build());
        }
        return builder.get().build();
    }
}
