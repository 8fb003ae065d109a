/* Stand-in for the Sina Weibo SDK: initialisation; keeps the app's registration. */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    /**
     * The registration given to install, or null before it.
     */
    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
