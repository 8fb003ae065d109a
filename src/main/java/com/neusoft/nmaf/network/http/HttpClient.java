/*
 * Sends GET and POST requests over HttpURLConnection in two ways. One queues the request on a
 * lazily built thread pool and reports through a ResponseCallback and a RequestHandle; the other
 * blocks the caller's thread and returns the body as text. Both go through connect, which builds
 * the URL, adds matching cookies from the shared store, writes any POST body from RequestParams or
 * an HttpEntity, waits for the status and stores Set-Cookie values. On the async path the callback
 * turns status, headers and body into a Runnable on the worker, and the handle posts it to the
 * main thread. The pool and its size change only under this object's lock.
 */
package com.neusoft.nmaf.network.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * HTTP(S) client of the app over HttpURLConnection. The asynchronous calls run on worker threads
 * and report to their callback on the main thread; the *Sync calls block and return the body.
 * Cookies of the cookie store go with each request and the answer's Set-Cookie are kept in it.
 * GET sends the parameters in the query; POST (post and request) sends them as a form.
 */
public class HttpClient {

    /**
     * Milliseconds, used for both the connect and the read timeout, so a silent server fails the
     * request instead of holding a worker thread.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Bound to the main looper, so the reports the handles post run on the UI thread whatever
     * thread built this client.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One RFC 6265 spec does all the cookie work: it formats the Cookie header, matches stored
     * cookies to an origin, and parses and validates Set-Cookie values.
     */
    private final CookieSpec cookieSpec = new RFC6265CookieSpecProvider().create(null);
    /**
     * When null, requests carry no cookies, answers' cookies are dropped and reset does nothing.
     */
    private CookieStore cookieStore;
    /**
     * Read only when the pool is built, so a change made before then just sizes the first pool.
     */
    private int maxConnections = 10;
    /**
     * Built by executor() and set back to null by shutdown, both under this object's lock.
     */
    private ThreadPoolExecutor executor;

    public RequestHandle get(String url, ResponseCallback callback) {
        return get(url, null, callback);
    }

    public RequestHandle get(String url, RequestParams params, ResponseCallback callback) {
        return submit("GET", url, params, null, null, callback);
    }

    public RequestHandle post(String url, ResponseCallback callback) {
        return post(url, null, callback);
    }

    public RequestHandle post(String url, RequestParams params, ResponseCallback callback) {
        return submit("POST", url, params, null, null, callback);
    }

    public RequestHandle post(Context context, String url, RequestParams params, ResponseCallback callback) {
        return post(url, params, callback);
    }

    /** Posts the entity as the body, with contentType, or else the entity's own type. */
    public RequestHandle post(Context context, String url, HttpEntity entity, String contentType,
            ResponseCallback callback) {
        return submit("POST", url, null, entity, contentType, callback);
    }

    /** A POST, as post. */
    public RequestHandle request(String url, ResponseCallback callback) {
        return post(url, null, callback);
    }

    public RequestHandle request(String url, RequestParams params, ResponseCallback callback) {
        return post(url, params, callback);
    }

    public RequestHandle request(Context context, String url, RequestParams params, ResponseCallback callback) {
        return post(url, params, callback);
    }

    /** Blocks for the answer; a status other than 2xx is thrown as HttpResponseException. */
    public String getSync(String url) throws IOException {
        return getSync(url, null);
    }

    public String getSync(String url, RequestParams params) throws IOException {
        return execute("GET", url, params);
    }

    public String postSync(String url, RequestParams params) throws IOException {
        return execute("POST", url, params);
    }

    /** A blocking POST, as postSync. */
    public String requestSync(String url) throws IOException {
        return requestSync(url, null);
    }

    public String requestSync(String url, RequestParams params) throws IOException {
        return execute("POST", url, params);
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public boolean hasCookieStore() {
        return cookieStore != null;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /** How many requests run at once; the others wait their turn. */
    public synchronized void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        if (executor != null && executor.getMaximumPoolSize() != maxConnections) {
            // Growing raises the maximum first and shrinking lowers the core first, because
            // ThreadPoolExecutor rejects a core size above the maximum; going from 10 to 20 with
            // the core set first would throw IllegalArgumentException.
            if (maxConnections > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(maxConnections);
                executor.setCorePoolSize(maxConnections);
            } else {
                executor.setCorePoolSize(maxConnections);
                executor.setMaximumPoolSize(maxConnections);
            }
        }
    }

    /** Forgets the session: clears the cookie store, so the next login starts a new one. */
    public void reset() {
        if (cookieStore != null) {
            cookieStore.clear();
        }
    }

    /**
     * Stops the worker threads; requests not yet answered are dropped without a report. A later
     * request starts new workers.
     */
    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private synchronized ThreadPoolExecutor executor() {
        if (executor == null) {
            // Core equals maximum because with an unbounded LinkedBlockingQueue the pool never
            // grows past its core size: extra tasks wait in the queue.
            executor = new ThreadPoolExecutor(maxConnections, maxConnections, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            // Lets even core threads end after 30 idle seconds, so an idle client holds no
            // threads.
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    private RequestHandle submit(final String method, final String url, final RequestParams params,
            final HttpEntity entity, final String contentType, final ResponseCallback callback) {
        // The handle exists before the task is queued, so cancel works while the request still
        // waits for a thread.
        final RequestHandle handle = new RequestHandle(mainHandler, callback);
        handle.future = executor().submit(new Runnable() {
            @Override
            public void run() {
                // A request cancelled while queued ends here with no onStart and no network use;
                // cancel has already posted onCancel and onFinish.
                if (handle.isCancelled()) {
                    return;
                }
                handle.sendStart();
                HttpURLConnection connection = null;
                Runnable answer;
                try {
                    connection = connect(method, url, params, entity, contentType, handle);
                    int status = connection.getResponseCode();
                    // The callback reads the body here on the worker, before the finally
                    // disconnects; it hands back a Runnable for the main thread.
                    answer = callback.answer(status, headers(connection), body(connection),
                            connection.getContentLength(), handle);
                } catch (Exception e) {
                    // Any exception, from a malformed URL to a timeout or an error thrown by
                    // answer, becomes the callback's failure report.
                    answer = callback.failure(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Sent after disconnecting; sendAnswer drops it if the request was cancelled
                // meanwhile.
                handle.sendAnswer(answer);
            }
        });
        return handle;
    }

    private String execute(String method, String url, RequestParams params) throws IOException {
        // No handle is passed, so the blocking path reports no progress and cannot be cancelled.
        HttpURLConnection connection = connect(method, url, params, null, null, null);
        try {
            int status = connection.getResponseCode();
            InputStream body = body(connection);
            String text = body == null ? "" : readText(body);
            // Integer division groups statuses: 204 gives 2 and returns the possibly empty text,
            // while 404 gives 4 and throws with the status and body in the message.
            if (status / 100 != 2) {
                throw new HttpResponseException(status, "HTTP " + status + " " + text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    /** Opens the connection, sends the request with its cookies and body, keeps the answer's cookies. */
    private HttpURLConnection connect(String method, String url, RequestParams params, HttpEntity entity,
            String contentType, RequestHandle handle) throws IOException {
        // Only GET puts the params in the query; for POST they go in the body.
        if ("GET".equals(method) && params != null) {
            url = params.appendTo(url);
        }
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        if (handle != null) {
            // Stored before any network call so RequestHandle.cancel can disconnect a request that
            // is still connecting or sending.
            handle.connection = connection;
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(method);
        CookieOrigin origin = origin(target);
        List<Cookie> cookies = cookies(origin);
        if (!cookies.isEmpty()) {
            for (Header header : cookieSpec.formatCookies(cookies)) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
        if ("POST".equals(method)) {
            long length;
            if (entity != null) {
                // An explicit contentType wins; the entity's own type is used only when none was
                // given.
                if (contentType == null && entity.getContentType() != null) {
                    contentType = entity.getContentType().getValue();
                }
                length = entity.getContentLength();
            } else {
                if (params == null) {
                    params = new RequestParams();
                }
                // In this branch the params' own type replaces any passed one, so a multipart body
                // carries the boundary it was written with.
                contentType = params.contentType();
                length = params.contentLength();
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            connection.setDoOutput(true);
            // A known length, such as 7 for "a=1&b=2", is sent as Content-Length and the body must
            // then be exactly that long; -1 switches to chunked transfer with the default chunk
            // size.
            if (length >= 0) {
                connection.setFixedLengthStreamingMode(length);
            } else {
                connection.setChunkedStreamingMode(0);
            }
            // Wrapped so each write reports progress; closing the wrapper closes the connection's
            // stream and ends the body.
            OutputStream out = new ProgressStream(connection.getOutputStream(), length, handle);
            try {
                if (entity != null) {
                    entity.writeTo(out);
                } else {
                    params.writeTo(out);
                }
            } finally {
                out.close();
            }
        }
        // Forces the request out and the status and headers in, so Set-Cookie values are stored
        // before the caller gets the connection; later getResponseCode calls return the cached
        // code.
        connection.getResponseCode();
        keepCookies(connection, origin);
        return connection;
    }

    private static CookieOrigin origin(URL url) {
        boolean secure = "https".equals(url.getProtocol());
        int port = url.getPort() >= 0 ? url.getPort() : (secure ? 443 : 80);
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        return new CookieOrigin(url.getHost(), port, path, secure);
    }

    /** The unexpired cookies of the store that go to this origin. */
    private List<Cookie> cookies(CookieOrigin origin) {
        List<Cookie> matching = new ArrayList<Cookie>();
        if (cookieStore != null) {
            Date now = new Date();
            for (Cookie cookie : cookieStore.getCookies()) {
                // Expired cookies stay in the store but are not sent; match applies the spec's
                // domain, path and secure rules.
                if (!cookie.isExpired(now) && cookieSpec.match(cookie, origin)) {
                    matching.add(cookie);
                }
            }
        }
        return matching;
    }

    private void keepCookies(HttpURLConnection connection, CookieOrigin origin) {
        if (cookieStore == null) {
            return;
        }
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // Names are compared ignoring case; the null key of the status line fails
            // equalsIgnoreCase and is skipped.
            if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) {
                continue;
            }
            for (String value : field.getValue()) {
                try {
                    // One value may parse to several cookies, each validated against the origin
                    // before it is stored; a rejected one ends only that value, not the other
                    // Set-Cookie values.
                    for (Cookie cookie : cookieSpec.parse(new BasicHeader("Set-Cookie", value), origin)) {
                        cookieSpec.validate(cookie, origin);
                        cookieStore.addCookie(cookie);
                    }
                } catch (MalformedCookieException e) {
                    // a cookie the origin may not set is ignored, as a browser does
                }
            }
        }
    }

    private static Header[] headers(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The null key holds the status line, which is not a header.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[headers.size()]);
    }

    /** The answer's body; the error stream for a 4xx or 5xx; null when there is none. */
    private static InputStream body(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character that spans two reads
            // intact.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Reports the bytes of the body sent so far to the request's onProgress. */
    private static class ProgressStream extends FilterOutputStream {
        private final long total;
        private final RequestHandle handle;
        /**
         * Bytes passed on so far; total is the announced length, or -1 for a chunked body.
         */
        private long written;

        ProgressStream(OutputStream out, long total, RequestHandle handle) {
            super(out);
            this.total = total;
            this.handle = handle;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Passes the whole slice on at once, where FilterOutputStream's own version writes one
            // byte at a time.
            out.write(b, off, len);
            written += len;
            // The handle is null for the blocking calls.
            if (handle != null) {
                handle.sendProgress(written, total);
            }
        }

        @Override
        public void write(int b) throws IOException {
            // Single bytes go through the array path so they are counted too.
            write(new byte[] {(byte) b}, 0, 1);
        }
    }
}
