/*
 * Keeps a push client's connection to its server: a long-lived socket that sends a hand-written
 * HTTP GET and then reads line-based JSON frames, plus one-shot HTTP or HTTPS requests for
 * register, unregister, password, alias and offline-acknowledgement calls. Results go to the
 * single ConnectionListener set through setOnConnectionListener. start, login, password,
 * unregister and stop do their work on new threads, so their callbacks arrive on those threads.
 * alias and offlines block the caller instead. The shared stoped flag and heartbeatTime link the
 * socket reading loop to heartbeat(): the loop refreshes the time on every line, and heartbeat()
 * marks the connection stopped once that time is too old. Set the listener before calling start or
 * login, because callbacks made while it is null are dropped.
 */
package com.neusoft.saca.cloudpush.sdk.http;

import com.google.gson.Gson;
import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.Exception.ConnectionException;
import com.neusoft.saca.cloudpush.sdk.Exception.InitHttpException;
import com.neusoft.saca.cloudpush.sdk.Exception.LoginException;
import com.neusoft.saca.cloudpush.sdk.Exception.LogoutException;
import com.neusoft.saca.cloudpush.sdk.Exception.UnRegisterException;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.message.AliasMessage;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.message.OfflineMessageResp;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;
import com.neusoft.saca.cloudpush.sdk.util.ZipUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * http长连接管理类
 * 
 */
public final class HTTPPersistentConnection {

	/**
	 * During the handshake, any line holding this prefix is treated as the status line, and only
	 * an exact match with CONNECT_MSG_SO counts as accepted.
	 */
	private static final String CONNECT_MSG_FLG = "{\"COD\":";

	private static final String CONNECT_MSG_SO = "{\"COD\":2000}";

	/**
	 * Passed to the listener's onMessage once the handshake succeeds, with CRLF appended.
	 */
	private static final String CONNECT_MSG = CONNECT_MSG_SO + "\r\n";

	/**
	 * A received line equal to this is a server heartbeat and is answered with HB_ACK_MSG.
	 */
	private static final String HEATBEAT_MSG_SO = "{ok:1}";
	
	private static final String _POST = "POST";

	private static final String _GET = "GET";
	/**
	 * 心跳
	 */
	public static final String HEATBEAT_MSG = HEATBEAT_MSG_SO + "\r\n";

	private static final String END_MSG_SO = "2\r\n\r\n\r\n";
	
	private static final String END_MSG = "\r\n";

	/**
	 * Written back for each heartbeat line. The trailing CRLF keeps the server's reader
	 * line-based.
	 */
	private static final String HB_ACK_MSG = "{\"hb\":1}\r\n";

	/**
	 * Filled with the message id and the current time in milliseconds, for example
	 * {"pr":{"id":"123", "ts":1700000000000}} for id 123.
	 */
	private static final String MSG_ACK_MSG = "{\"pr\":{\"id\":\"%s\", \"ts\":%d}}\r\n";

	private static final String TAG = "HTTPPersistentConnection";

	/**
	 * A line containing this is a push message. Its length is also used to cut the prefix off and
	 * reach the id.
	 */
	private static final String MSG_HEADER = "{\"MsgId\":";

	private static final String MSG_HEADER_2 = "{\\\"MsgId";

	/**
	 * The first line read from the socket must equal this exactly, or the handshake fails.
	 */
	private static final String CONNECTION_OK_FLG = "HTTP/1.1 200 OK";
	
	/**
	 * Lines containing this marker are decompressed with ZipUtil before the id is read and the ack
	 * is sent.
	 */
	private static final String MSG_HEADER_ZIP = "ZIP:";

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Connect and read timeouts apply only to the one-shot HttpURLConnection requests, not to the
	 * persistent socket.
	 */
	private static final int CONNECTION_TIME_OUT = 30 * 1000;

	private static final int READ_TIME_OUT = 25 * 1000;

	private static final String userAgent = "Neusoft Saca CloudPush SDK Agent/1.6.0";

	/**
	 * Compared without regard to case against the server certificate's encoded public key, written
	 * as hex, in MyX509TrustManager.
	 */
	private static String PUB_KEY = "30820122300d06092a864886f70d01010105000382010f003082010a"
			+ "0282010100"
			+ "9a344c88941e300fc82f8f3df58e4aae"
			+ "77b0c4eb63387d48"
			+ "775eb3ef943d355a4dfc5ff41f733727343e9c56adb239ca9025a020e850470b85c0a37b5f60807f70d"
			+ "cae514ae3fc48b0eeb049b06320c0d4297ea208e0c0c60f362d01611add02de943c1d4a36964daadefeae"
			+ "9791310f7ed106c79f419ff40d9fe080c4c6f16254585066"
			+ "4105d4d871928edabc4d809168a5cc170b8446f688d538c5208dd431dc01a83fa8d60082869dd38e1d382"
			+ "be7c9a7cfeba2bebbaf368a8bc447a2b0d868530167499f588"
			+ "175704baf8a80f470d56c906b9d95d0a5cefac88293238661f18a19f81b8fee7e3d6c61fa0476a4ed51e4"
			+ "055426829a3d489bca0c307d288" + "50203" + "010001";

	/**
	 * Used as the target of every POST and GET helper here, and as the persistent socket's host,
	 * port and base path.
	 */
	private String url = null;

	private String deviceToken = null;

	private String verifyCode = null;

	/**
	 * Owned by the reading thread started in start(). logout() closes it from another thread to
	 * break a blocked read.
	 */
	private Socket anSocket = null;

	/**
	 * Read timeout of the persistent socket. If no line arrives for 3 minutes, readLine throws,
	 * and the connection ends as a ConnectionException.
	 */
	private static final int SOCKET_TIME_OUT = 3 * 60 * 1000;

	private static final int SOCKET_BUFFER_SIZE = 20480;

	private static final int MESSAGE_BUFFER_SIZE = 5120000;

	private static final String CHARSET_NAME = "utf8";

	/**
	 * 长链接状态 false:连接中, true:断开中或已断开
	 */
	private boolean stoped = true;

	/**
	 * Time the last line arrived from the server. doHeartbeat measures staleness from it.
	 */
	private Calendar heartbeatTime = Calendar.getInstance();

	/**
	 * Every callback helper below checks this for null, so events are silently skipped while no
	 * listener is set.
	 */
	private ConnectionListener onConnectionListener;

	public HTTPPersistentConnection(String url) {
		this.url = url;
	}

	/**
	 * Only the socket path uses deviceToken and verifyCode. The POST calls use url alone, so the
	 * shorter constructors are enough for them.
	 */
	public HTTPPersistentConnection(String url, String deviceToken) {
		this.url = url;
		this.deviceToken = deviceToken;
	}

	public HTTPPersistentConnection(String url, String deviceToken,
			String verifyCode) {
		this.url = url;
		this.deviceToken = deviceToken;
		this.verifyCode = verifyCode;
	}

	/**
	 * 开启socket连接
	 */
	public void start(final boolean isNeedRetry) {
		// Refuses a second connection while one is marked running. connectSocketServer clears the
		// flag only after the new thread starts.
		if (!stoped) {
			CPLog.v(TAG,
					"persistent connection is started, no need create again.");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Reset before connecting so a heartbeat() check during the handshake does
						// not measure from an earlier connection's time.
						heartbeatTime = Calendar.getInstance();
						connectSocketServer();
					} catch (InitHttpException e) {
						// Init and connection failures are logged with the url and forwarded to
						// the listener. The finally block in connectSocketServer has already fired
						// onConnectionClosed by then.
						onError(onConnectionListener, e,
								"http client init error, url=" + url);
					} catch (ConnectionException e) {
						String errorMessage = "http connection error, url="
								+ url;
						onError(onConnectionListener, e, errorMessage);

					} 
				}
			}).start();
		}
	}

	private void onError(ConnectionListener listener, BaseException e,
			String errorMessage) {
		// A null message skips only the log line. The listener is still told.
		if (errorMessage != null) {
			CPLog.e(TAG, errorMessage, e);
		}
		if (listener != null) {
			listener.onError(e);
		}
	}

	private void onSuccessful(ConnectionListener listener,
			ConnectionType connectionType, String serverMessage) {
		if (listener != null) {
			listener.onSuccessful(connectionType, serverMessage);
		}
	}

	private void onMessage(ConnectionListener listener, String message) {
		if (listener != null) {
			listener.onMessage(message);
		}
	}

	private void onOfflineMsg(ConnectionListener listener, String message) {
		if (listener != null) {
			listener.onOfflineMsg(message);
		}
	}

	private void onSuccessful(ConnectionListener listener,
			ConnectionType connectionType) {
		if (listener != null) {
			// Same as the three-argument form, with an empty server message.
			listener.onSuccessful(connectionType, "");
		}
	}

	private static class MyX509TrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// Checks only the leaf certificate. A non-empty chain whose key does not match throws
			// only when CommonUtil.isSslVerify reports verification on for the app context. An
			// empty chain always throws.
			if (chain.length > 0) {
				X509Certificate cerServer = chain[0];
				RSAPublicKey pubServer = (RSAPublicKey) cerServer
						.getPublicKey();
				// BigInteger with signum 1 reads the encoded key as an unsigned number, and
				// toString(16) gives lowercase hex. A DER encoding starts with byte 0x30, so no
				// leading zero is lost before the comparison.
				String s = new BigInteger(1, pubServer.getEncoded())
						.toString(16);
				boolean needVerify = CommonUtil
						.isSslVerify(SacaCloudPush.getContext());
				if (!PUB_KEY.equalsIgnoreCase(s)) {

					if (needVerify) {
						throw new CertificateException(
								"checkServerTrusted: error public key.");
					}
				}
			} else {
				throw new CertificateException(
						"checkServerTrusted: X509Certificate is empty");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {

			return new X509Certificate[0];
		}

	}

	private static class TrustAnyHostnameVerifier implements HostnameVerifier {
		/**
		 * Uses the platform's default hostname check when verification is on. Otherwise it accepts
		 * every host.
		 */
		public boolean verify(String hostname, SSLSession session) {
			boolean needVerify = CommonUtil.isSslVerify(SacaCloudPush
					.getContext());
			if (needVerify) {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(
						hostname, session);
			} else {
				return true;
			}
		}
	}

	/**
	 * Opens and connects the request before returning, so the caller can only write a body and
	 * read the response. Headers passed in are applied after the defaults and replace any default
	 * with the same name.
	 */
	private HttpURLConnection initHttp(String url, String method,
			Map<String, String> header) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url)
				.openConnection();
		urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
		urlConnection.setReadTimeout(READ_TIME_OUT);
		urlConnection.setRequestMethod(method);
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.addRequestProperty("Connection", "Keep-Alive");
		urlConnection.setRequestProperty("User-Agent", userAgent);

		if (header != null && !header.isEmpty()) {
			for (Map.Entry<String, String> hs : header.entrySet()) {
				urlConnection.setRequestProperty(hs.getKey(), hs.getValue());
			}
		}
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		// Request headers cannot be changed after connect(), so every property must be set above
		// this line.
		urlConnection.connect();
		return urlConnection;
	}

	/**
	 * Builds a fresh SSLContext with the key-pinning trust manager for each request, then sets up
	 * the connection the same way initHttp does.
	 */
	private HttpsURLConnection initHttps(String url, String method,
			Map<String, String> header) throws IOException,
			KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] tm = { new MyX509TrustManager() };
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, tm, new java.security.SecureRandom());
		SSLSocketFactory ssf = sslContext.getSocketFactory();

		HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url)
				.openConnection();
		urlConnection.setHostnameVerifier(new TrustAnyHostnameVerifier());
		urlConnection.setSSLSocketFactory(ssf);
		urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
		urlConnection.setReadTimeout(READ_TIME_OUT);
		urlConnection.setRequestMethod(method);
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.addRequestProperty("Connection", "Keep-Alive");
		urlConnection.setRequestProperty("User-Agent", userAgent);

		if (header != null && !header.isEmpty()) {
			for (Map.Entry<String, String> hs : header.entrySet()) {
				urlConnection.setRequestProperty(hs.getKey(), hs.getValue());
			}
		}

		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);

		urlConnection.connect();
		return urlConnection;
	}

	public String get(String url, Map<String, String> map,
			Map<String, String> header) {
		String result = null;
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			if (isHttps(url)) {
				connection = initHttps(initParams(url, map), _GET, header);
			} else {
				connection = initHttp(initParams(url, map), _GET, header);
			}
			is = connection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(is,DEFAULT_CHARSET));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				buffer.append(line);
			}
			is.close();
			if (connection != null) {
				connection.disconnect();
			}
			result = buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	public String get(String url) {
		// Chains down to the three-argument get with no parameters and no extra headers.
		return get(url, null);
	}

	public String get(String url, Map<String, String> map) {
		return get(url, map, null);
	}

	public String httpPost(String url, String data, Map<String, String> headmap) {
		// Writes data as UTF-8 and returns the response lines joined without separators. Null
		// data, a connection failure or an error status is printed and returns null. loginServer,
		// setAlias and offlineMsgOK read that null as failure.
		String result = null;
		HttpURLConnection urlConnection = null;
		OutputStream out = null;
		InputStream is = null;
		try {
			if (isHttps(url)) {
				urlConnection = initHttps(url, _POST, headmap);
			} else {
				urlConnection = initHttp(url, _POST, headmap);
			}
			out = urlConnection.getOutputStream();
			out.write(data.getBytes(DEFAULT_CHARSET));
			out.flush();
			out.close();
			is = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, DEFAULT_CHARSET));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				buffer.append(line);
			}
			is.close();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			result = buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
			closeQuietly(is);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	public String httpPost(String url, Map<String, String> header) {
		// The map is form-encoded into the body by map2Url, while Content-Type stays
		// application/json. An empty map gives a null body, so the call returns null.
		return httpPost(url, map2Url(header), null);
	}

	public String httpPost(String url, Map<String, String> header, Map<String, String> headmap) {
		return httpPost(url, map2Url(header), headmap);
	}

	public String initParams(String url, Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		if (url.indexOf("?") == -1) {
			sb.append("?");
		} else if (!url.endsWith("?") && !url.endsWith("&")) {
			sb.append("&");
		}

		sb.append(map2Url(map));
		return sb.toString();
	}

	public String map2Url(Map<String, String> paramToMap) {
		// Keys are written as given, and only values are URL-encoded as UTF-8. Null or blank
		// values leave just "key=". For example, {a=" x", b=null} gives "a=+x&b=" in the map's
		// iteration order. An empty or null map returns null rather than "".
		if (paramToMap == null || paramToMap.isEmpty()) {
			return null;
		}

		StringBuffer url = new StringBuffer();
		boolean isfist = true;
		for (Map.Entry<String, String> kv : paramToMap.entrySet()) {
			if (isfist) {
				isfist = false;
			} else {
				url.append("&");
			}
			url.append(kv.getKey()).append("=");
			String value = kv.getValue();
			if (value != null && !"".equals(value.trim())) {
				try {
					url.append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return url.toString();
	}

	private boolean isHttps(String url) {
		// The prefix test is case-sensitive, so a url starting with "HTTPS" takes the plain HTTP
		// path.
		return url.startsWith("https");
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				CPLog.e(TAG, "close error.", e);
			}
		}
	}

	private void register(final RegInfo reg, final boolean unReg,
			final boolean passwd) {
		// Runs loginServer on a new thread. Every failure reaches the listener's onError with the
		// same message naming the url.
		new Thread(new Runnable() {
			public void run() {

				try {
					loginServer(reg, unReg, passwd);
				} catch (LoginException e) {
					String errorMessage = "device login error, url=" + url;
					onError(onConnectionListener, e, errorMessage);
				} catch (UnRegisterException e) {
					String errorMessage = "device login error, url=" + url;
					onError(onConnectionListener, e, errorMessage);
				} catch (BaseException e) {
					String errorMessage = "device login error, url=" + url;
					onError(onConnectionListener, e, errorMessage);
				}
			}
		}).start();
	}

	public void login(RegInfo regInfo) {
		// Plain login: not an unregister, and reported as LOGIN.
		register(regInfo, false, false);
	}
	
	public boolean alias(AliasMessage aliasMessage){
		// Runs synchronously on the caller's thread and blocks until the HTTP round trip ends.
		return setAlias(aliasMessage);
	}
	
	public boolean offlines(OfflineMessageResp offlineMessageResp){
		// Also synchronous. It returns true only when the server answers with code 2000.
		return offlineMsgOK(offlineMessageResp);
	}

	public void password(RegInfo regInfo) {
		// Same request as login, but success is reported as ConnectionType.PASSWORD.
		register(regInfo, false, true);
	}

	public void unregister(RegInfo reg) {
		// Success is reported as UNREGISTER, and failures are raised as UnRegisterException.
		register(reg, true, false);
	}
	
	private String InputStreamTOString(InputStream in) throws IOException {

		  ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		  byte[] data = new byte[4096];
		  int count = -1;
		  while((count = in.read(data,0,4096)) != -1)
		   outStream.write(data, 0, count);

		  return new String(outStream.toByteArray());
		 }

	/**
	 * 登录推送服务器
	 * 
	 * @throws LoginException
	 * @throws UnRegisterException 
	 */
	private void loginServer(RegInfo reg, boolean unReg, boolean passwd) throws LoginException, UnRegisterException {
		CPLog.d(TAG, "start login server." + url);
		Gson gson = new Gson();
		// The whole RegInfo is sent as the JSON body to url.
		String postdata = gson.toJson(reg);
		try {
			CPLog.d(TAG, "start login server postdata=" + postdata);
			String serverMsg = httpPost(url, postdata, null);
			

			// httpPost swallows transport errors and returns null, so null here is the only sign
			// that the request itself failed.
			if (serverMsg == null) {
				if(unReg){
					throw new UnRegisterException("unRegister error.");
				}else{
					throw new LoginException("Register error");
				}
			}
			// PASSWORD replaces LOGIN when passwd is set, and UNREGISTER replaces either when
			// unReg is set.
			ConnectionType connectionType = ConnectionType.LOGIN;
			if (passwd) {
				connectionType = ConnectionType.PASSWORD;
			}
			AckMessage ackMessage = JsonUtil.fromJson(serverMsg,	AckMessage.class);
			CPLog.d(TAG, "receiver msg : " + serverMsg);
			if(unReg){
				connectionType = ConnectionType.UNREGISTER;
				// Any reply that does not parse, or has a code other than 2000, is raised with the
				// raw server text as its message.
				if (ackMessage == null || ackMessage.getCode() != 2000) {
					throw new UnRegisterException(serverMsg);
				}else{
					ackMessage.setAppKey(reg.getAppKey());
					onSuccessful(onConnectionListener, connectionType,	JsonUtil.toJson(ackMessage));
				}
			}else{
				if (ackMessage == null || ackMessage.getCode() != 2000) {
					throw new LoginException(serverMsg);
				}else{
					//处理离线消息
					List<CloudPushMessage> mlist = ackMessage.getOfflineMsgs();
					// Each offline message goes to onMessage one by one, and then a single
					// onOfflineMsg carries all their ids. The list is cleared so the success
					// payload does not repeat the messages.
					if(mlist != null){
						int mSize = mlist.size();
						OfflineMessageResp resps = new OfflineMessageResp();
						for(int j = 0;j < mSize;j++){
							onMessage(onConnectionListener, JsonUtil.toJson(mlist.get(j)));
							resps.addMessageId(mlist.get(j).getMessageId());
						}
						onOfflineMsg(onConnectionListener,JsonUtil.toJson(resps));
						ackMessage.setOfflineMsgs(null);
					}
					// The app key comes from the request, not from the server, before the ack is
					// passed to onSuccessful.
					ackMessage.setAppKey(reg.getAppKey());
					onSuccessful(onConnectionListener, connectionType,	JsonUtil.toJson(ackMessage));
				}
			}
			
		} catch (Exception e) {
			// This block also catches the LoginException and UnRegisterException thrown above. It
			// rewraps them with the same message, so the caller always sees the exception type
			// chosen by unReg.
			CPLog.e(TAG, "Exception", e);
			if(unReg){
				throw new UnRegisterException(e.getMessage());
			}else{
				throw new LoginException(e.getMessage());
			} 
		}
		CPLog.v(TAG, "login successed.");
	}

	private void errorResponse(String responseLine) {
		CPLog.e(TAG, responseLine);
		stop();
	}

	public void setOnConnectionListener(
			ConnectionListener onConnectionListener) {
		this.onConnectionListener = onConnectionListener;
	}

	/**
	 * 发送应答
	 */
	public int sendAck() {
		return 0;
	}

	/**
	 * 检查心跳是否超时
	 */
	public boolean heartbeat() {
		// Returns false without checking the time once the connection is stopped.
		if (!stoped) {
			return doHeartbeat();
		} else {
			return false;
		}
	}

	private boolean doHeartbeat() {
		// Elapsed whole minutes come from integer division. For example, 4m59s gives 4 and returns
		// true, while 5m00s gives 5, marks the connection stopped and returns false. The socket is
		// not closed here: the reading loop notices the flag only after its next line arrives.
		Calendar now = Calendar.getInstance();
		long times = (now.getTimeInMillis() - heartbeatTime.getTimeInMillis())
				/ 60000;
		if (times > 4) {
			stoped = true;
			return false;
		} else {
			return true;
		}
	}

	public void stop() {
		// Asynchronous: it returns before the socket is closed.
		logout();
	}

	public boolean isStoped() {
		return stoped;
	}

	/**
	 * 关闭长连接
	 */
	private void logout() {
		// Closing the socket makes the reading thread's blocked readLine throw. That ends
		// connectSocketServer through its finally block, which fires onConnectionClosed. With no
		// socket, stoped is left unchanged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				CPLog.i(TAG, "device " + deviceToken + " logout");
				if (anSocket != null) {
					stoped = true;
					try {
						anSocket.close();
						anSocket = null;
						CPLog.v(TAG, "logout success.");
					} catch (IOException e) {
						onError(onConnectionListener,
								new LogoutException(e.getMessage()),
								"logout error.");
					}
				}
			}
		}).start();
	}

	private String getPushServerURL(String url) {
		// Adds a trailing slash when one is missing. For example, "/push" becomes "/push/"
		// followed by the device token, a slash and the verify code.
		url = url.lastIndexOf("/") < url.length() - 1 ? url + "/" : url;
		return url + deviceToken + "/" + verifyCode;
	}

	/**
	 * 将参数拼接到URL上生成GET请求地址
	 */
	private String changeToGetUrl(String url, Map<String, String> requestParams) {
		if (!StringUtil.isEmpty(url)) {
			if (requestParams == null || requestParams.size() <= 0) {
				requestParams = new HashMap<String, String>();
			}
			requestParams.put("_current_time_", new Date().getTime() + "");
			int index = url.indexOf("?");
			StringBuilder sb = new StringBuilder(100);
			for (Iterator<Map.Entry<String, String>> iter = requestParams
					.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				if (!StringUtil.isEmpty(key)) {

					String value = entry.getValue();
					value = StringUtil.isEmpty(value) ? "" : value;
					try {
						sb.append(key)
								.append("=")
								.append(URLEncoder
										.encode(value, DEFAULT_CHARSET))
								.append("&");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			sb.deleteCharAt(sb.length() - 1);
			if (index == -1) {
				url = url + "?" + sb.toString();
			} else {
				url = url + "&" + sb.toString();
			}

		}
		return url;
	}

	/**
	 * Returns an unconnected socket. https urls use a TLS factory with the key-pinning trust
	 * manager. Keep-alive, 20480-byte buffers and the 3-minute read timeout are set before the
	 * connect. Any failure becomes InitHttpException.
	 */
	private Socket createSocket() throws InitHttpException {
		try {
			Socket s = null;
			String scheme = new URL(url).getProtocol();

			if ("https".equals(scheme)) {
				SSLContext sc = SSLContext.getInstance("TLS");
				TrustManager[] tm = { new MyX509TrustManager() };
				sc.init(null, tm, new java.security.SecureRandom());
				SSLSocketFactory ssf = sc.getSocketFactory();
				s = (SSLSocket) ssf.createSocket();
			} else {
				SocketFactory factory = SocketFactory.getDefault();
				s = factory.createSocket();
			}
			s.setKeepAlive(true);
			s.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
			s.setSendBufferSize(SOCKET_BUFFER_SIZE);
			s.setSoTimeout(SOCKET_TIME_OUT);
			return s;
		} catch (Exception e) {
			CPLog.e(TAG, "set http client param error: ", e);
			throw new InitHttpException(e.getMessage());
		}
	}

	private void connectSocketServer() throws ConnectionException, InitHttpException {
		// Marked running before any network work, so start() will not launch a second reader while
		// this one connects.
		stoped = false;
		InputStream inputStream = null;
		BufferedWriter buw = null;
		BufferedReader bufferedReader = null;
		CPLog.d(TAG, "start socket connect server " + url);
		try {

			// Drops any socket left from an earlier run before creating the new one.
			if (anSocket != null) {
				anSocket.close();
				anSocket = null;
			}
			anSocket = createSocket();
			URL tmpUrl = new URL(url);
			String host = tmpUrl.getHost();
			int port = tmpUrl.getPort();
			// getPort is -1 when the url has no explicit port, so the scheme's default (80 or 443)
			// is used.
			if (port == -1) {
				port = tmpUrl.getDefaultPort();
			}
			String path = tmpUrl.getPath();
			SocketAddress socketAddress = new InetSocketAddress(host, port);
			// Connect timeout of 30 seconds, separate from the 3-minute read timeout.
			anSocket.connect(socketAddress, 30 * 1000);

			if (!anSocket.isConnected()) {
				String errorMessage = "socket connect to server: " + host
						+ ", port:" + port + " error.";
				CPLog.e(TAG, errorMessage);
				stoped = false;
				anSocket.close();
				if (onConnectionListener != null) {
					onConnectionListener
							.onError(new ConnectionException(errorMessage));
				}
				// An early return still runs the finally block, which sets stoped and calls
				// onConnectionClosed.
				return;
			}

			buw = writeSocket(anSocket, host, getPushServerURL(path));
			inputStream = anSocket.getInputStream();

			// No charset is given, so the platform default decodes the server's lines.
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			
			int i = 0;
			while (i < 20) {
				line = bufferedReader.readLine();
				if (line != null) {

					if (i > 0) {
						if (line.contains(CONNECT_MSG_FLG)) {
							if (CONNECT_MSG_SO.equals(line)) {
								heartbeatTime = Calendar.getInstance();
								onSuccessful(onConnectionListener,	ConnectionType.CONNECTION);
								CPLog.v(TAG, "socket persistent connection ok");
								if (onConnectionListener != null) {
									// After onSuccessful, the listener also gets CONNECT_MSG
									// through onMessage.
									onConnectionListener.onMessage(CONNECT_MSG);
								}
								break;
							} else {
								CPLog.v(TAG,"socket persistent connection error");
								throw new ConnectionException(line);
							}

						} else if (i == 19){
							CPLog.v(TAG,"socket persistent connection error");
							throw new ConnectionException(line);
						}
					} else if (!CONNECTION_OK_FLG.equals(line)) {
						CPLog.v(TAG, "socket persistent connection error");
						throw new ConnectionException(line);
					} 
				}
				i++;
			}
			// Ends on end of stream, or when the flag is found set after a line arrives. Every
			// line refreshes heartbeatTime, even one that matches neither branch.
			while (true) {
				line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				if (stoped) {
					CPLog.v(TAG,"socket persistent connection stoped");
					break;
				}
				heartbeatTime = Calendar.getInstance();
				if (HEATBEAT_MSG_SO.equals(line)) {
					writeAck(bufferedReader, buw, HB_ACK_MSG);
					CPLog.d(TAG, "socket persistent heartbeat ok");
					if (onConnectionListener != null) {
						onConnectionListener.onMessage(HEATBEAT_MSG);
					}
				} else if (line.indexOf(MSG_HEADER) >= 0
						|| line.indexOf(MSG_HEADER_ZIP) >= 0) {
					// The slice assumes the prefix starts the line. For example,
					// {"MsgId":123,"Body":"x"} yields 123,"Body":"x"}, which the ack call then
					// cuts at the first comma to give the id 123.
					String messageID = line.substring(MSG_HEADER.length());
					CPLog.d(TAG, "\u6536\u5230\u7684\u4fe1\u606f=" + line
							+ ", size=" + line.length());
					if(line.indexOf(MSG_HEADER_ZIP)>=0){
						// 解压缩
						line = ZipUtil.decompress(line);
						messageID = line.substring(MSG_HEADER.length());
						CPLog.d(TAG, "解压后的信息大小：" + line.length() + ", 内容 : "+line);
					}
					// The ack is flushed before the listener sees the message, so the server is
					// acknowledged even if the listener is slow.
					writeAck(bufferedReader, buw, String.format(MSG_ACK_MSG,
							messageID.substring(0, messageID.indexOf(",")),
							Calendar.getInstance().getTimeInMillis()));
					if (onConnectionListener != null) {
						onConnectionListener.onMessage(line);
					}
				}
			}
			// Normal shutdown closes the reader, the stream, the writer and the socket. The
			// finally block then repeats the socket close only if the socket is still set.
			bufferedReader.close();
			stoped = true;
			inputStream.close();
			buw.close();
			if(anSocket != null){
				anSocket.close();
				anSocket = null;
			}
		} catch (MalformedURLException e) {
			// IO failures, including the read timeout and a socket closed by logout, become
			// ConnectionException. It propagates after the finally block, so onConnectionClosed
			// fires before start() reports onError.
			throw new ConnectionException(e.getMessage());
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		} finally {
			// Runs on every exit, so the connection is always marked stopped and the listener
			// always gets onConnectionClosed.
			stoped = true;
			if (anSocket != null) {
				try {
					anSocket.close();
				} catch (IOException e) {
					CPLog.e(TAG, "finnaly: socket close error.", e);
				}
				anSocket = null;
			}
			if (onConnectionListener != null) {
				onConnectionListener.onConnectionClosed();
			}
			CPLog.v(TAG, "persistent connection closed.");
		}
	}

	private void writeAck(BufferedReader bufferedReader,
			BufferedWriter bufferedWriter, String ack) throws IOException {
		// Flushed at once, because the writer is buffered and the server waits for the ack line.
		bufferedWriter.write(ack);
		bufferedWriter.flush();
	}

	private BufferedWriter writeSocket(Socket soc, String host, String path)
			throws IOException {
		BufferedWriter buw = new BufferedWriter(new OutputStreamWriter(
				soc.getOutputStream()));

		String firstLine = "GET " + path + " HTTP/1.1" + "\r\n";
		String hostLine = "Host:" + host + "\r\n";
		buw.write(firstLine
				+ hostLine
				+ "Content-Type: application/json;charset=utf-8\r\n"
				+ "Accept: application/json\r\n" + "Connection:Keep-Alive\r\n"
				+ "User-Agent:" + userAgent + "\r\n" + "\r\n");
		buw.flush();
		return buw;
	}
	
	private OutputStream writeSocket2(Socket soc, String host, String path)
			throws IOException {
		
		OutputStream out = soc.getOutputStream();
		
		String firstLine = "GET " + path + " HTTP/1.1" + "\r\n";
		String hostLine = "Host:" + host + "\r\n";
		String msg = firstLine
				+ hostLine
				+ "Content-Type: application/json;charset=utf-8\r\n"
				+ "Accept: application/json\r\n" + "Connection:Keep-Alive\r\n"
				+ "User-Agent:" + userAgent + "\r\n" + "\r\n";
		out.write(msg.getBytes(CHARSET_NAME));
		out.flush();
		return out;
	}
	
	private void writeAck2(OutputStream out) throws IOException{
		out.write("O".getBytes(CHARSET_NAME));
		out.flush();
	}
	
	private boolean setAlias(AliasMessage aliasMessage) {
		// Returns the reply's ok() value. It returns false on a null reply, a reply that does not
		// parse, or any exception.
		CPLog.d(TAG, "start alias set server." + url);
		Gson gson = new Gson();
		String postdata = gson.toJson(aliasMessage);
		AliasMessage aliasMessageResp = null;
		try {
			String serverMsg = httpPost(url, postdata, null);
			//处理应答
			if (serverMsg != null) {
				aliasMessageResp = JsonUtil.fromJson(serverMsg,	AliasMessage.class);
				
				if (aliasMessageResp != null) {
					CPLog.d(TAG, "receiver msg : " + serverMsg);
					return aliasMessageResp.ok();
				}
			}
		} catch (Exception e) {
			CPLog.e(TAG, "Exception", e);
		}
		return false;
	}
	private boolean offlineMsgOK(OfflineMessageResp offlineMessageResp) {
		// Returns true only for a reply with code 2000. Every other outcome, including an
		// exception, gives false.
		CPLog.d(TAG, "start offlineMsgOK set server." + url);
		Gson gson = new Gson();
		String postdata = gson.toJson(offlineMessageResp);
		try {
			String serverMsg = httpPost(url, postdata, null);
			//处理应答
			if (serverMsg != null) {
				AckMessage ackMessage = JsonUtil.fromJson(serverMsg,	AckMessage.class);
				
				if (ackMessage != null && ackMessage.getCode() == 2000) {
					CPLog.d(TAG,"set offline OK.");
					return true;
				}else{
					CPLog.d(TAG,"set offline Error.");
					return false;
				}
			}
		} catch (Exception e) {
			CPLog.e(TAG, "Exception", e);
		}
		return false;
	}
}
