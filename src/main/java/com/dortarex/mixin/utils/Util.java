/*
 * Sets to null the Context field of a platform-internal gesture object, only on devices whose
 * manufacturer string matches and only when that field holds this exact Context; every access is
 * reflective and any failure is printed and ignored.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

public class Util {

    /** 华为机型上清除GestureBoostManager持有的Context引用 **/
    public static void clearGestureBoostContext(Context context) {
        if (!"HUAWEI".equals(Build.MANUFACTURER))
            return;
        try {
            Class<?> clz = Class.forName("android.gestureboost.GestureBoostManager");
            Field instanceField = clz.getField("sGestureBoostManager");
            instanceField.setAccessible(true);
            Object instanceValue = instanceField.get(clz);
            Field contextField = clz.getField("mContext");
            contextField.setAccessible(true);
            Object contextValue = contextField.get(instanceValue);
            if (contextValue == context) {
                contextField.set(instanceValue, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
