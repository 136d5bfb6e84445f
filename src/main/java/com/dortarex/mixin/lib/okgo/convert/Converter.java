/*
 * Pluggable conversion step that RxAdapter applies to each successful response.
 */
package com.dortarex.mixin.lib.okgo.convert;

import okhttp3.Response;

/**
 * Turns a successful response into the value a request delivers.
 */
public interface Converter<T> {
    T convertResponse(Response response) throws Exception;
}
