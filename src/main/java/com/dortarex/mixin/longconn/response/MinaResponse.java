/*
 * Base type of the long-connection payload classes, with static helpers that turn a ResponseMsg's
 * data map back into JSON and then into a typed object using Gson and a TypeToken. Empty or
 * unconvertible data yields null instead of an exception.
 */
package com.dortarex.mixin.longconn.response;

import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.LogUtil;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Mina响应的参数解析
 */
public abstract class MinaResponse implements Serializable {

    /**
     * Returns null when the data is not a LinkedTreeMap or map2Json throws, so callers must check
     * the result.
     */
    private static String getJson(ResponseMsg msg) {
        String json = null;
        try {
            json = JsonUtil.map2Json((LinkedTreeMap) msg.getData());//获得到data的json字符串
        } catch (Exception e) {
            // data may carry message keys, so it is not written to the log
            LogUtil.logError("dds_error", "failed to convert response data", "MinaResponse");
        }
        return json;
    }

    public static <E> E responseMsgToObject(ResponseMsg msg, TypeToken<E> typeToken) {
        String json = getJson(msg);
        if (TextUtils.isEmpty(json)) return null;
        return JsonUtil.gson.fromJson(json, typeToken.getType());
    }

    public static <E> E jsonToObject(String json, TypeToken<E> typeToken) {
        if (TextUtils.isEmpty(json)) return null;
        Type type = typeToken.getType();
        return JsonUtil.gson.fromJson(json, type);
    }
}
