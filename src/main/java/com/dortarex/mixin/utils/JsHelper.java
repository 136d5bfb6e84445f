/*
 * Gives WebView JavaScript two calls through @JavascriptInterface: the user id from the AppContext
 * singleton, and opening IDCardActivity.
 */
package com.dortarex.mixin.utils;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.daian.IDCardActivity;

public class JsHelper {
    private AppContext context = AppContext.getInstance();

    @JavascriptInterface
    public long getUserID() {
        return context.getUserId();
    }

    @JavascriptInterface
    public void getIDCardInfo() {
        Intent intent = new Intent(context, IDCardActivity.class);
        // The new-task flag is needed because an application context, not an activity, starts the
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
