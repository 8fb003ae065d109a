/*
 * Lets the base class open the connection, then adds the app HTTP client's cookies that apply to
 * that URL. A cookie origin is built from the URL, unexpired cookies the RFC 6265 spec matches to
 * it are kept, and the spec's formatted headers are set on the request.
 */
package com.neusoft.snap.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The image loader's downloader. Images on the app's servers (avatars, thumbnails, files) are
 * served to the signed-in user only, so each request carries the session cookies of the app's
 * HTTP client.
 */
public class ContextImageDownloader extends BaseImageDownloader {

    private final CookieSpec cookieSpec = new RFC6265CookieSpecProvider().create(null);

    public ContextImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        CookieStore store = ApiClient.getClient().getCookieStore();
        URL target = connection.getURL();
        boolean secure = "https".equals(target.getProtocol());
        int port = target.getPort() >= 0 ? target.getPort() : (secure ? 443 : 80);
        // An empty path counts as "/", so cookies scoped to "/" still match a bare host URL.
        String path = target.getPath().length() == 0 ? "/" : target.getPath();
        CookieOrigin origin = new CookieOrigin(target.getHost(), port, path, secure);
        List<Cookie> cookies = new ArrayList<Cookie>();
        Date now = new Date();
        for (Cookie cookie : store.getCookies()) {
            if (!cookie.isExpired(now) && cookieSpec.match(cookie, origin)) {
                cookies.add(cookie);
            }
        }
        // With no match, no header is set and the request stays as the base class built it.
        if (!cookies.isEmpty()) {
            for (Header header : cookieSpec.formatCookies(cookies)) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
        return connection;
    }
}
