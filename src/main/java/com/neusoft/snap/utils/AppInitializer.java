package com.neusoft.snap.utils;

import android.webkit.CookieManager;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.AppContextHolder;

import org.apache.http.cookie.Cookie;

/**
 * Prepares the web tabs before their first page loads: the IM session cookies of the app's
 * cookie store are copied into the WebView cookie manager, so the pages open signed in.
 */
public class AppInitializer {

    public static void init() {
        PersistentCookieStore store = new PersistentCookieStore(AppContextHolder.getInstance().getContext());
        String imCookiePath = ApiUrls.getImCookiePath();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : store.getCookies()) {
            if (imCookiePath.equals(cookie.getPath())) {
                cookieManager.setCookie(cookie.getDomain(),
                        cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain());
            }
        }
        cookieManager.flush();
    }
}
