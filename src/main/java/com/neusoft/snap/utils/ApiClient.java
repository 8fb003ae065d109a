/*
 * Static helpers send GET or POST requests through one shared HttpClient. Relative paths are
 * prefixed with a base URL from ApiUrls (mobile, pfile, static or file server), while the Raw and
 * WithTenant variants use the URL as given. getClient creates the client lazily, and on every call
 * it attaches a PersistentCookieStore if none is set and sets the maximum connections to 200. The
 * tenant variants add the tenantId from AppPreferences as a parameter or as a query string.
 */
package com.neusoft.snap.utils;

import android.content.Context;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.HttpClient;
import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.ResponseCallback;
import com.neusoft.snap.SnapApplication;

import org.apache.http.HttpEntity;

public class ApiClient {
	
	private static HttpClient client = null;
	
	/**
	 * Every helper goes through here, so the cookie store and connection limit are reapplied on
	 * each request.
	 */
	public synchronized static HttpClient getClient() {
		if (client == null) {
			client = new HttpClient();
		}
		
		initCookieStore();
		client.setMaxConnections(200);
		return client;
	}
	
	/**
	 * Reads client without a null check, so it must run only after getClient has created the
	 * client.
	 */
	private static void initCookieStore() {
		if (!client.hasCookieStore()) {
			client.setCookieStore(new PersistentCookieStore(SnapApplication.getInstance()));
		}
	}
	
	public static void getApi(String url, RequestParams params, ResponseCallback callback) {
		getClient().get(toApiUrl(url), params, callback);
	}
	
	public static void getApi(String url, ResponseCallback callback) {
		getClient().get(toApiUrl(url), callback);
	}
	public static RequestHandle getWithTenant(String url, RequestParams params, ResponseCallback callback) {
		params = withTenantParams(params);
		return getClient().get(url, params, callback);
	}
	/**
	 * Despite its name, this sends a GET to the pfile base URL.
	 */
	public static void postPortalApi(String url, RequestParams params, ResponseCallback callback) {
		getClient().get(toPortalUrl(url), params, callback);
	}
	
	public static void postEntity(Context context, String url, HttpEntity entity, 
			String contentType, ResponseCallback callback) {
		getClient().post(context, toApiUrl(url), entity, contentType, callback);
	}
	
	public static void postEntityRaw(Context context, String url, HttpEntity entity, 
			String contentType, ResponseCallback callback) {
		getClient().post(context, url, entity, contentType, callback);
	}
	
	
	public static void postTenantApi(Context context, String url, RequestParams params
			, ResponseCallback callback) {
		// Example: "/up" becomes the file server URL followed by "/up?tenantId=" and the tenant
		// ID; params are still sent as the POST body.
		url = url + "?tenantId="+AppPreferences.getInstance().getTenantId();
    	getClient().post(context, ApiUrls.getFileServerUrl() + url
    			, params
    			, callback);
	}
	
	public static void postApiNoParams(String url,ResponseCallback callback){
		 getClient().post(toApiUrl(url), callback);
	}
	
	/**
	 * This also sends a GET, to the static base URL.
	 */
	public static void postFileApi(String url, RequestParams params, ResponseCallback callback) {
		getClient().get(toFileUrl(url), params, callback);
	}
	
	/**
	 * Sends a POST and returns the handle so the caller can cancel it.
	 */
	public static RequestHandle getPortalApiHandle(String url, RequestParams params, ResponseCallback callback) {
		return getClient().post(toPortalUrl(url), params, callback);
	}
	
	public static RequestHandle getFileApiHandle(String url, RequestParams params, ResponseCallback callback) {
		return getClient().post(toFileUrl(url), params, callback);
	}
	
	public static void getRaw(String url, RequestParams params, ResponseCallback callback) {
		getClient().get(url, params, callback);
	}
	
	/**
	 * Used by UploadManager; the URL is not prefixed, so callers pass a full address.
	 */
	public static RequestHandle postWithTenant(String url, RequestParams params
			, ResponseCallback callback) {
		params = withTenantParams(params);
    	return getClient().post(url, params, callback);
	}
	
	private static String toApiUrl(String url) {
		return ApiUrls.getMobileUrl() + url;
	}
	
	public static String toPortalUrl(String url) {
		return ApiUrls.getPfileUrl() + url;
	}
	
	public static String toFileUrl(String url) {
		return ApiUrls.getStaticUrl() + url;
	}
	
	public static void shutdown() {
		getClient().shutdown();
	}
	
	/**
	 * A null params gets a new object, and an existing tenantId is left as it is rather than
	 * overwritten.
	 */
	public static RequestParams withTenantParams(RequestParams params) {
		if (params == null) params = new RequestParams();
		if (!params.has("tenantId")) {
			params.put("tenantId", AppPreferences.getInstance().getTenantId());
		}
		return params;
	}
}
