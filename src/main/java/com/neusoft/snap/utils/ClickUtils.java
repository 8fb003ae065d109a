package com.neusoft.snap.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Small device and UI helpers shared by the screens.
 */
public class ClickUtils {

    /**
     * The device's ANDROID_ID, "" when the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
