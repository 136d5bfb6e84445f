/*
 * Holds the name/value and name/file pairs a request sends, with each key mapped to a list so one
 * name can repeat. GetRequest puts the text pairs in the query string, while BaseBodyRequest sends
 * them as a form and switches to multipart when any file is present. Both getters hand out the
 * live maps, so callers see and can change the stored contents.
 */
package com.dortarex.mixin.lib.okgo.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form fields and file parts of one request, in insertion order. A key may hold several values.
 */
public class HttpParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>();
    private final LinkedHashMap<String, List<File>> fileParamsMap = new LinkedHashMap<>();

    /**
     * isReplace defaults to true: the value replaces any earlier ones under the key; false adds
     * it beside them. A null key or value is not stored.
     */
    public void put(String key, String value, boolean... isReplace) {
        if (key == null || value == null) return;
        // With no flag passed, replace mode applies; e.g. put("a","1") then put("a","2",false)
        // leaves a=[1,2], and a later put("a","3") leaves a=[3].
        boolean replace = isReplace.length == 0 || isReplace[0];
        List<String> values = urlParamsMap.get(key);
        if (values == null) {
            values = new ArrayList<>();
            urlParamsMap.put(key, values);
        }
        if (replace) values.clear();
        values.add(value);
    }

    public void put(String key, int value, boolean... isReplace) {
        put(key, String.valueOf(value), isReplace);
    }

    public void put(String key, long value, boolean... isReplace) {
        put(key, String.valueOf(value), isReplace);
    }

    /**
     * A file makes the request a multipart upload.
     */
    public void put(String key, File file) {
        if (key == null || file == null) return;
        List<File> files = fileParamsMap.get(key);
        if (files == null) {
            files = new ArrayList<>();
            fileParamsMap.put(key, files);
        }
        // Files always accumulate under the key, because file puts have no replace mode.
        files.add(file);
    }

    public Map<String, List<String>> getUrlParams() {
        return urlParamsMap;
    }

    public Map<String, List<File>> getFileParams() {
        return fileParamsMap;
    }
}
