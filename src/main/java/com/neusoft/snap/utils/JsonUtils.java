/*
 * Reads values from org.json objects without throwing. Missing keys, nulls and conversion errors
 * turn into a default or null, and missing keys are logged through Log.d. The file also wraps Gson
 * for converting JSON text to and from objects. Every JSONException or Gson exception is printed
 * and swallowed, so callers only ever see the fallback value.
 */
package com.neusoft.snap.utils;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.neusoft.nmaf.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String getString(JSONObject object, String name) {
        // Returns "" when the key is absent and null when the key holds JSON null, as decided in
        // getStringOrDefault.
        return getStringOrDefault(object, name, "");
    }

    public static JSONArray getJSONArray(JSONObject jSONObject, String name) {
        // Both an absent key and an explicit JSON null give null. A value that is not an array
        // also ends in null through the catch.
        if (!jSONObject.has(name) || jSONObject.isNull(name)) {
            return null;
        }
        try {
            return jSONObject.getJSONArray(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getJSONObject(JSONObject jSONObject, String name) {
        // Only absence is checked here; a JSON null or non-object value throws in getJSONObject
        // and is turned into null.
        if (!jSONObject.has(name)) {
            return null;
        }
        try {
            return jSONObject.getJSONObject(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getJSONObjectAt(JSONArray jSONArray, int index) {
        // Out-of-range indexes return null instead of throwing. For example, index 3 on a
        // 3-element array is rejected.
        if (index < 0 || index >= jSONArray.length()) {
            return null;
        }
        try {
            return jSONArray.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getStringOrDefault(JSONObject jSONObject, String key, String defaultValue) {
        String result = defaultValue;
        if (jSONObject == null) {
            return result;
        }
        if (jSONObject.has(key)) {
            try {
                // An explicit JSON null returns null, not defaultValue, so callers can tell
                // "present but null" from "absent".
                if (jSONObject.isNull(key)) {
                    return null;
                }
                // toString gives the text form of any value type, for example the number 5 becomes
                // "5" and a nested object becomes its JSON text.
                return jSONObject.get(key).toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return result;
            }
        }
        Log.d("JsonStrNoKey", jSONObject + "key : “" + key + " is not find!”");
        return result;
    }

    public static boolean getBooleanOrDefault(JSONObject jSONObject, String key, boolean defaultValue) {
        boolean result = defaultValue;
        if (jSONObject == null) {
            return result;
        }
        if (jSONObject.has(key)) {
            try {
                // The value's text form is compared with "true", so a present key never yields
                // defaultValue. Any other present value gives whatever that comparison returns.
                return StringUtils.equalsIgnoreCase("true", "" + jSONObject.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return result;
            }
        }
        Log.d("JsonNoKey", jSONObject + "key : “" + key + "is not find!”");
        return result;
    }

    public static int getIntOrDefault(JSONObject jSONObject, String key, int defaultValue) {
        int result = defaultValue;
        if (jSONObject == null) {
            return result;
        }
        if (jSONObject.has(key)) {
            try {
                // A present value that getInt cannot turn into an int throws and falls back to
                // defaultValue.
                return jSONObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return result;
            }
        }
        Log.d("JsonIntNoKey", jSONObject + "key : “" + key + "is not find!”");
        return result;
    }

    public static Long getLong(JSONObject jSONObject, String key) {
        Long result = null;
        if (jSONObject == null) {
            return result;
        }
        if (jSONObject.has(key)) {
            try {
                // Unlike the other getters there is no default: absence, a null input object or a
                // conversion error all return null.
                return Long.valueOf(jSONObject.getLong(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return result;
            }
        }
        Log.d("JsonLongNoKey", jSONObject + "key : “" + key + "is not find!”");
        return result;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        T t = null;
        try {
            // A new Gson instance is built on each call. Malformed JSON or a type mismatch yields
            // null.
            t = new GsonBuilder().create().fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    // Returns null if the text is not a JSON array; on a later failure returns the elements parsed so far.
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        List<T> resultList = null;
        try {
            JSONArray array = new JSONArray(json);
            resultList = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each element is re-serialised to text and parsed by fromJson. An element Gson
                // cannot convert becomes a null entry rather than ending the loop.
                resultList.add(fromJson(array.get(i).toString(), clazz));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    public static String toJson(Object src) {
        // Both a null source and a serialisation failure return the empty object text "{}".
        String json = "{}";
        if (src == null) {
            return json;
        }
        try {
            return new GsonBuilder().create().toJson(src);
        } catch (Exception e) {
            e.printStackTrace();
            return json;
        }
    }
}
