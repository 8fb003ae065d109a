package com.neusoft.sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * One HTTP or HTTPS request to the collector (the scheme comes from the URL).
 */
public class HttpsClient {

	private static final int TIMEOUT = 30000;

	private String url;

	public HttpsClient(String url) {
		this.url = url;
	}

	/**
	 * Sends data as the request body.
	 * @return "ok" when the server answered 200, else "fail"
	 */
	public String requestHttp(Context context, String data, String method) {
		return request(data, method) != null ? "ok" : "fail";
	}

	/**
	 * @return the server's JSON answer, or null when the request failed
	 */
	public JSONObject requestHttpCodeLess(Context context, String data, String method) {
		String body = request(data, method);
		if (body == null) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			Utils.logger("e", "HttpsClient bad answer from " + url, e);
			return null;
		}
	}

	/**
	 * @return the answer's body when the status is 200, else null
	 */
	private String request(String data, String method) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Utils.logger("e", "HttpsClient " + url + " answered " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Utils.logger("e", "HttpsClient request " + url + " error", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
