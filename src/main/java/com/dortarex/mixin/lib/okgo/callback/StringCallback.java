/*
 * Callback for a request whose body is read as text; only onSuccess must be implemented.
 */
package com.dortarex.mixin.lib.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of an asynchronous request, called on the main thread. response is null when no
 * response arrived.
 */
public abstract class StringCallback {
    public abstract void onSuccess(String body, Call call, Response response);

    /**
     * Does nothing by default.
     */
    public void onError(Call call, Response response, Exception e) {
    }
}
