/*
 * Parses a JSON string into an instance of the given class with Gson, reading in lenient mode so
 * relaxed syntax such as unquoted names or single-quoted strings is accepted. Syntax and I/O
 * errors are logged and turned into a null result, so callers must check for null.
 */
package com.dortarex.mixin.service;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.dortarex.mixin.utils.LogUtil;

import java.io.StringReader;

public class ProtocolFactory {

    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            Gson gson = new Gson();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            jsonReader.setLenient(true);
            T result = gson.fromJson(jsonReader, classOfT);
            return result;
        } catch (JsonIOException | JsonSyntaxException e) {
            LogUtil.logError("dds_error", e.toString());
            return null;
        }

    }
}
