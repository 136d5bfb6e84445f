/*
 * Stateless converter that returns the response body as one String, shared through a single
 * instance.
 */
package com.dortarex.mixin.lib.okgo.convert;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the whole response body as text, in the charset the response names (UTF-8 if none).
 */
public class StringConvert implements Converter<String> {
    private static final StringConvert INSTANCE = new StringConvert();

    public static StringConvert create() {
        return INSTANCE;
    }

    @Override
    public String convertResponse(Response response) throws Exception {
        ResponseBody body = response.body();
        // A response without a body converts to null.
        if (body == null) return null;
        // Reads the whole body into memory; ResponseBody.string() also closes the body.
        return body.string();
    }
}
