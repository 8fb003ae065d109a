/*
 * Wraps Gson for converting objects to and from JSON, and builds flat JSON text by joining quoted
 * name-value pairs.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

public class JsonUtil {
    private final static String TAG = "JsonUtil";
    private final static String JSON_FORMAT = "\"%s\":\"%s\"";

    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new Gson();
        T t = null;
        try {
            // A malformed string is logged and yields null instead of throwing.
            t = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            CPLog.e(TAG, "fromJson", e);
        }
        return t;
    }

    public static String toJson(Object src) {
        Gson gson = new Gson();

        return gson.toJson(src);
    }

    /**
     * Name and value go between quotes as given, e.g. ("a", "1") gives "a":"1".
     */
    public static String getJsonStr(String name, String value) {
        return String.format(JSON_FORMAT, name, value);
    }

    public static String getAllJsonStr(String... list) {
        if (list == null)
            return "{}";

        String result = " ";
        for (String item : list) {
            result += item + ",";
        }

        // Drops the final comma and the leading space. Two pairs give {"a":"1","b":"2"}, and no
        // arguments give {}.
        return "{" + result.substring(0, result.length() - 1).trim() + "}";
    }
}
