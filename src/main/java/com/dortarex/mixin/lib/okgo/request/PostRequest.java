/*
 * Sends a POST whose body is the form or multipart body BaseBodyRequest builds from its params.
 */
package com.dortarex.mixin.lib.okgo.request;

import okhttp3.Request;

public class PostRequest extends BaseBodyRequest<PostRequest> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected Request generateRequest(Request.Builder builder) {
        return builder.post(generateRequestBody()).build();
    }
}
