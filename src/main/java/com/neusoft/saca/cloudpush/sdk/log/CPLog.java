/*
 * Thin static wrapper over android.util.Log: each method forwards the tag, message and optional
 * Throwable unchanged, and init writes one debug line under the tag CPLog.
 */
package com.neusoft.saca.cloudpush.sdk.log;

import android.util.Log;

/**
 * android.util.Log版本的 日志
 */
public class CPLog {


    public static boolean debug = true;

    public static  void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static  void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static  void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static  void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static  void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void init() {
        Log.d("CPLog", "Log init starts.");
    }
}
