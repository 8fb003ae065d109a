/*
 * Stores per-user screen lock flags in a private SharedPreferences file, shared through static
 * fields. init must run first, and until it succeeds every getter returns false and every setter
 * does nothing. Each key is the user id followed by a fixed suffix, which keeps each user's flags
 * separate.
 */
package com.neusoft.snap.security.screenlock.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存与锁屏相关的设置数据
 */
public class ScreenLockPrefs {
    /**
     * Both fields are set together by init and stay null if it fails.
     */
    protected static SharedPreferences prefs;
    protected static SharedPreferences.Editor editor;

    public static void init(Context context) {
        try {
            // Repeated calls keep the first preferences and editor.
            if (isReady()) {
                return;
            }
            prefs = context.getSharedPreferences("SnapUserSecurity", Context.MODE_PRIVATE);
            editor = prefs.edit();
        } catch (Exception e) {
        }
    }

    public static boolean isReady() {
        return prefs != null && editor != null;
    }

    /**
     * 是否设置锁屏密码
     */
    public static boolean hasSetScreenLock(String userId) {
        return editor != null && prefs.getBoolean(userId + "hasSetScreenLock", false);
    }

    /**
     * 设置是否设置了锁屏密码
     */
    public static void setHasSetScreenLock(String userId, boolean value) {
        // commit writes synchronously before returning, and the same shared editor is reused for
        // every write.
        if (editor != null) {
            editor.putBoolean(userId + "hasSetScreenLock", value);
            editor.commit();
        }
    }

    /**
     * 指纹是否启用
     */
    public static boolean hasStartFingerPrint(String userId) {
        return editor != null && prefs.getBoolean(userId + "hasStartFingerPrint", false);
    }

    /**
     * 设置是否设置了指纹
     */
    public static void setStartFingerPrint(String userId, boolean value) {
        if (editor != null) {
            editor.putBoolean(userId + "hasStartFingerPrint", value);
            editor.commit();
        }
    }

    /**
     * 是否首次设置锁屏密码
     */
    public static void setFirstSetScreenLock(String userId, boolean value) {
        if (editor != null) {
            editor.putBoolean(userId + "firstSetScreenLock", value);
            editor.commit();
        }
    }


}
