/*
 * Builds java_websocket clients for the configured server address that pass every socket event to
 * one ImSocketListener and send a "cookie" header made from the stored cookie list. Each connect
 * variant picks a protocol draft (17, 10, 75 or 76) and overrides its handshake hook so the header
 * is rebuilt from the current cookies and the request is recorded through setHandshake.
 * createClient also sends that header as the client's extra headers, built once when the client is
 * created. The returned client has not been connected yet, so the caller must start it.
 */
package com.neusoft.nmaf.im;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.drafts.Draft_75;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 创建WebSocket工厂类
 */
public class ImWebSocketClientFactory {
	/**
	 * socket监听器
	 */
	public interface ImSocketListener {

		/**
		 * socket成功后回调
		 */
		public void onOpen();

		/**
		 * 消息回调
		 */
		public void onMessage(String message);

		/**
		 * 异常回调
		 */
		public void onError(Exception ex);

		/**
		 * 关闭回调
		 */
		public void onClose(int code, String reason, boolean remote);

	}

	/**
	 * Target address used by createClient; the cookie-only constructor fills it from
	 * Constant.getWebsocketUrl through getServerUrl.
	 */
	private URI uri = null;

	// 请求cookie
	private List<Cookie> cookies = null;

	// 握手请求
	private ClientHandshakeBuilder handshake = null;

	/**
	 * WebSocketClientFactory构造方法
	 *
	 * @param url    URL地址
	 * @param cookie 请求的Cookie信息
	 */
	public ImWebSocketClientFactory(URI url, List<Cookie> cookie) {
		this.setUri(url);
		this.setCookies(cookie);
	}

	/**
	 * WebSocketClientFactory构造方法
	 *
	 * @param cookie 请求的Cookie信息
	 */
	public ImWebSocketClientFactory(List<Cookie> cookie) {
		// URI.create throws IllegalArgumentException if the configured string is not a valid URI,
		// so construction fails before any client exists.
		this(URI.create(getServerUrl()), cookie);
	}

	/**
	 * 使用drafts.a协议的WebSocket
	 */
	public WebSocketClient connect(ImSocketListener listener) {
		WebSocketClient client = createClient(new Draft_17() {
			@Override
			public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {

				buildCookieHeader();

				// The header is built at handshake time, so cookies set through setCookies after
				// the client was created are still sent here.
				request.put("cookie", buildCookieHeader());

				setHandshake(request);

				// The superclass call still adds the draft's own handshake fields after the cookie
				// header is placed.
				return super.postProcessHandshakeRequestAsClient(request);
			}
		}, listener);

		return client;
	}

	/**
	 * Draft 10版的WebSocket
	 */
	public WebSocketClient connectDraft10(ImSocketListener listener) {
		WebSocketClient client = createClient(new Draft_10() {
			@Override
			public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {

				request.put("cookie", buildCookieHeader());
				setHandshake(request);
				return super.postProcessHandshakeRequestAsClient(request);
			}
		}, listener);

		return client;
	}

	/**
	 * 使用drafts.b协议的WebSocket
	 */
	public WebSocketClient connectDraftB(ImSocketListener listener) {
		WebSocketClient client = createClient(new Draft_75() {
			@Override
			public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) throws org.java_websocket.exceptions.InvalidHandshakeException {
				request.put("cookie", buildCookieHeader());

				setHandshake(request);
				return super.postProcessHandshakeRequestAsClient(request);
			}
		}, listener);

		return client;
	}

	/**
	 * 使用drafts.c协议的WebSocket
	 */
	public WebSocketClient connectDraftC(ImSocketListener listener) {
		WebSocketClient client = createClient(new Draft_76() {
			@Override
			public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {

				request.put("cookie", buildCookieHeader());

				setHandshake(request);
                return super.postProcessHandshakeRequestAsClient(request);
            }
        }, listener);

        return client;
    }

    protected WebSocketClient createClient(Draft draft, final ImSocketListener listener) {
	    // The extra-header map is computed once here, unlike the draft hooks, which recompute the
	    // header for each handshake.
	    WebSocketClient client = new WebSocketClient(uri, draft, Collections.singletonMap("cookie", buildCookieHeader()), 0) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {

                // Each callback only forwards to the listener, so all handling and threading
                // decisions belong to the ImSocketListener implementation.
                listener.onOpen();

            }

            @Override
            public void onMessage(String message) {

                listener.onMessage(message);

            }

            @Override
            public void onError(Exception ex) {

                listener.onError(ex);

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

                listener.onClose(code, reason, remote);

            }
        };

        return client;

    }

    /**
     * 构造Cookie请求头，格式为[name=value;name=value]
     */
    private String buildCookieHeader() {
	    // With no cookie list the header value is the empty string rather than "[]".
	    String cookieBuffer = "";
	    if (cookies != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            for (Cookie cookie : cookies) {

            // Only cookies whose path contains "snap-app-im" are included; all others are skipped.
            if (cookie.getPath().indexOf("snap-app-im") > -1) {
                    buffer.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
                }
            }
            // Turns the trailing ";" into "]": cookies a=1 and b=2 give "[a=1;b=2;" then
            // "[a=1;b=2]". If nothing matched, the buffer is just "[" (length 1), so "]" is
            // appended and the result is "[]".
            cookieBuffer = (buffer.length() > 1 ? buffer.replace(buffer.length() - 1, buffer.length(), "]") : buffer.append("]")).toString();
        }

        return cookieBuffer;

    }

    private static String getServerUrl() {
        return Constant.getWebsocketUrl();
    }

    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public void setHandshake(ClientHandshakeBuilder handshake) {
        this.handshake = handshake;
    }

}
