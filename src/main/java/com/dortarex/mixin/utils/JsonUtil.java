/*
 * Thin wrappers that convert between JSON and maps, lists or objects with one shared Gson
 * instance.
 */
package com.dortarex.mixin.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Json 和 Map/List/对象之间的转换。数字按 Gson 的默认方式读成 Double。
 * 解析失败时抛出 Gson 的 JsonSyntaxException, 由调用方处理。
 */
public class JsonUtil {

    /**
     * disableHtmlEscaping writes characters such as <, >, & and = as they are instead of as
     * unicode escapes.
     */
    public static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static Map<String, Object> json2Map(String json) {
        // The anonymous TypeToken subclass keeps the generic type at run time; the JSON text null
        // returns null.
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    /**
     * 值都是字符串的 Json 对象; 数字和布尔值按文本读出
     */
    public static Map<String, String> stringJson2Map(String json) {
        // Gson reads a number or boolean into a String value as its text; a nested object or array
        // value makes it throw.
        return gson.fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public static List<Object> json2List(String json) {
        return gson.fromJson(json, new TypeToken<List<Object>>() {
        }.getType());
    }

    public static String map2Json(Map<String, ?> map) {
        return gson.toJson(map);
    }

    public static String object2Json(Object object) {
        return gson.toJson(object);
    }
}
