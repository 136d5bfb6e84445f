// Stand-in for com.tencent.smtt.sdk.QbSdk (the X5/TBS web engine; native and downloaded at run time, a renderer).
// Plain: no X5 core is loaded, so initialising reports that the system view is used.
package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        /** isX5 is false when the system web view stays in use. */
        void onViewInitFinished(boolean isX5);
    }

    private static final Map<String, Object> settings = new HashMap<>();

    public static void initX5Environment(Context context, PreInitCallback callback) {
        // Calls back at once here; the X5 SDK answers later, once its core loads.
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public static void initTbsSettings(Map<String, Object> map) {
        settings.putAll(map);
    }
}
