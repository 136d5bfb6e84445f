/*
 * Builds one device id string by joining ANDROID_ID, the manufacturer and the model with '|'.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息
 */
public class DeviceInfoUtil {

    /**
     * 设备标识: ANDROID_ID 加厂商和型号, 如 "9774d56d682e549c|Xiaomi|MI 8"
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes an empty first part, so the result always has at least two '|'
        // separators.
        return (androidId == null ? "" : androidId) + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
    }
}
