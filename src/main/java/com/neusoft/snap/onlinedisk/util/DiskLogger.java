package com.neusoft.snap.onlinedisk.util;

import android.util.Log;

/**
 * Error log of the online disk code, under one logcat tag.
 */
public class DiskLogger {

    private static final String TAG = "OnlineDisk";

    /**
     * @param where the method reporting
     */
    public static void log(String where, String message) {
        Log.e(TAG, where + ": " + message);
    }
}
