/*
 * Parses JSON into a given class with Gson, reading and writing java.util.Date values as numeric
 * Unix timestamps in milliseconds. Any parse failure is logged and returns null instead of
 * throwing.
 */
package com.dortarex.mixin.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * @describe Json解析的工具类
 * Date序列化为Unix时间戳
 */

public class GsonUtil {

    /**
     * 转成特定的bean
     *
     * @param jsonStr json字符串
     * @param cls     类
     * @param <T>     自动转换
     * @return bean
     */
    /**
     * 解析json
     */
    public static <T> T fromJson(String jsonStr, Class<T> cls) {
        Gson gson;
        T result = null;
        try {
            // A Gson with the Date adapters below is used.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .create();
            // A new Gson is built on each call; registering both adapters under Date.class covers
            // both reading and writing.
            result = gson.fromJson(jsonStr, cls);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "解析json出错-json:InputStream" + jsonStr);
        }
        // Null when parsing threw, for example on malformed JSON or a type mismatch.
        return result;
    }


    /**
     * 默认格式的序列化
     */
    private static class DateSerializer implements JsonSerializer<java.util.Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // A Date 1500 ms after the epoch serializes to the JSON number 1500.
            return new JsonPrimitive(src.getTime());
        }
    }

    /**
     * 默认格式的反序列化
     */
    private static class DateDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return deserializeDate(json, typeOfT, context);
        }

        public java.util.Date deserializeDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A non-primitive value such as an object throws here, and fromJson catches it and
            // returns null.
            return new Date(json.getAsJsonPrimitive().getAsLong());
        }
    }
}
