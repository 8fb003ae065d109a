/*
 * Passes screen lifecycle hooks and custom events to the analytics SDK only while the static
 * enabled flag is true. When the flag is false, every method returns without doing anything.
 */
package com.neusoft.snap.utils;

import android.content.Context;

import com.neusoft.sdk.NeuService;

import java.util.HashMap;

public class Analytics {
    private static boolean enabled = false;

    public static void onResume(Context context) {
        if (enabled) {
            NeuService.onResume(context);
        }
    }

    public static void onPause(Context context) {
        if (enabled) {
            NeuService.onPause(context);
        }
    }

    public static void recordEvent(String eventId) {
        if (enabled) {
            NeuService.eventCustom(eventId);
        }
    }

    public static void recordEventWithValue(String eventId, String key, String value) {
        if (enabled) {
            // The single key/value pair travels as a one-entry attribute map attached to the event
            // id.
            HashMap<String, Object> map = new HashMap<>();
            map.put(key, value);
            NeuService.eventCustom(eventId, map);
        }
    }
}
