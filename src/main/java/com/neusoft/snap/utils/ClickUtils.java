package com.neusoft.snap.utils;

import android.content.Context;
import android.provider.Settings;

import com.neusoft.nmaf.util.AppContextHolder;

import java.io.File;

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

    /**
     * The folder downloads go to: the app's external download folder, else its files folder.
     */
    public static String getDownloadDir() {
        Context context = AppContextHolder.getInstance().getContext();
        File dir = context.getExternalFilesDir("download");
        return (dir != null ? dir : new File(context.getFilesDir(), "download")).getAbsolutePath();
    }
}
