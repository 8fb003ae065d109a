/*
 * Builds a JSON body and POSTs it as application/json to the URL held in buffer. json is created
 * lazily, and putString and putInt add entries to that single object. post reads the URL through
 * replaceBuffer(null), which leaves the buffer unchanged, so the URL must be set first with
 * replaceBuffer(url). The URL goes to postEntityRaw without any base prefix.
 */
package com.neusoft.snap.utils;

import com.neusoft.nmaf.network.http.ResponseCallback;
import com.neusoft.snap.SnapApplication;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParams {
	public JSONObject json;
	public StringBuffer buffer;
	
	/**
	 * A null argument returns the buffer untouched, and any other string replaces its whole
	 * contents.
	 */
	public StringBuffer replaceBuffer(String bufferIn) {
		if (buffer == null) buffer = new StringBuffer();
		
		if (bufferIn == null) {
			return buffer;
		} else {
			return buffer.replace(0, buffer.length(), bufferIn);
		}
	}
	
	public JSONObject getJson() {
		if (json == null) {
			json = new JSONObject();
		}
		
		return json;
	}
	
	/**
	 * A JSONException is printed and swallowed, and the same shared object is returned either way.
	 */
	public JSONObject putString(String key, String value) {
		try {
			getJson().put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getJson();
	}
	
	public JSONObject putInt(String key, int value) {
		try {
			getJson().put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getJson();
	}
	
	public void post(ResponseCallback callback) {
		ApiClient.postEntityRaw(SnapApplication.appContext
				, replaceBuffer(null).toString()
				, toHttpEntity()
				, "application/json"
				, callback);
	}
	
	/**
	 * The body is encoded as UTF-8; if the charset exception is caught, null is returned as the
	 * entity.
	 */
	public HttpEntity toHttpEntity() {
    	StringEntity entity = null;
        try {
			entity = new StringEntity(getJson().toString(), "UTF-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}
        return entity;
    }
}
