/*
 * Enum singleton that picks one vendor push channel from Build.BRAND and forwards calls to it.
 * Huawei or Honor get the HMS channel and Xiaomi the MiPush channel; any other brand gets the FCM
 * channel only when Google Play services are available. initPush must run first because it creates
 * the shared impl. Until then, or on other brands without Play services, impl stays null and each
 * forwarding method does nothing.
 */
package com.dortarex.mixin.otherpush;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public enum PushManager {

    INSTANCE;

    /**
     * The chosen channel, shared by every caller of INSTANCE; each initPush call that matches a
     * brand or finds Play services replaces it.
     */
    private IOtherPush impl;

    public void initPush(Application context) {
        if ("HUAWEI".equalsIgnoreCase(Build.BRAND) || "honor".equalsIgnoreCase(Build.BRAND)) {
            impl = new OtherPushHwImpl();
            impl.initPush(context);
        } else if ("xiaomi".equalsIgnoreCase(Build.BRAND)) {
            impl = new OtherPushXmImpl();
            impl.initPush(context);
        } else {
            if (isGmsAvailable(context)) {
                impl = new OtherPushFcmImpl();
                impl.initPush(context);
            }
        }
    }

    /**
     * Repeats the case-insensitive brand test from initPush and, for other brands, checks Play
     * services again before connecting.
     */
    public void connectPush(Activity context) {
        if ("HUAWEI".equalsIgnoreCase(Build.BRAND) || "honor".equalsIgnoreCase(Build.BRAND)) {
            if (impl != null) {
                impl.connectPush(context);
            }
        } else if ("xiaomi".equalsIgnoreCase(Build.BRAND)) {
            if (impl != null) {
                impl.connectPush(context);
            }
        } else {
            if (isGmsAvailable(context)) {
                if (impl != null) {
                    impl.connectPush(context);
                }
            }
        }
    }

    public void fetchToken(Activity context, ICallBack cb) {
        if (impl != null) {
            impl.fetchToken(context, cb);
        }
    }

    public void unregisterPush() {
        if (impl != null) {
            impl.unregisterPush();
        }
    }

    public void queryPushState() {
        if (impl != null) {
            impl.queryPushState();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code gives false, whether or not
     * the user could resolve it.
     */
    public boolean isGmsAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                return false;
            } else {
                return false;
            }
        }
    }
}
