/*
 * Reports connectivity from the active NetworkInfo of ConnectivityManager. Each method reads it
 * afresh, and a missing manager or network counts as offline.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkHelper {

    /** getNetworkType 的返回值 */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    private static NetworkInfo getActiveNetwork(Context context) {
        // The service is looked up through the application context, whatever kind of Context is
        // passed.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 0 无网络, 1 WiFi, 2 移动网络(及其它)
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) return NETWORK_NONE;
        // Anything connected that is not Wi-Fi, such as mobile, Ethernet or VPN, is reported as
        // NETWORK_MOBILE.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return NETWORK_WIFI;
        return NETWORK_MOBILE;
    }

    public static boolean isWifi(Context context) {
        return getNetworkType(context) == NETWORK_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Unlike getNetworkType, this checks TYPE_MOBILE exactly, so Ethernet gives 2 from
        // getNetworkType but false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
