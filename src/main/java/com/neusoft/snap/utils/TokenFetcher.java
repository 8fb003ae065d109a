package com.neusoft.snap.utils;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;

import org.json.JSONObject;

/**
 * Gets the current user's URL token, which H5 pages take as "urlToken". A token is kept in
 * AppPreferences for a day and handed out again without a request until then.
 */
public class TokenFetcher {

    public interface TokenCallback {
        void onStart();

        void onGetTokenSuccess(String token);

        void onGetTokenFailed(String message);
    }

    public static void fetchToken(final TokenCallback callback) {
        final AppPreferences preferences = AppPreferences.getInstance();
        String cached = preferences.getOhwyaaToken();
        // The stored time is the moment the token expires.
        if (!cached.isEmpty() && System.currentTimeMillis() < preferences.getOhwyaaTokenLastTime()) {
            callback.onGetTokenSuccess(cached);
            return;
        }
        ApiClient.postWithTenant(ApiUrls.getMobileUrl() + "token/obtain", new RequestParams(), new JsonResponseHandler() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onSuccess(JSONObject response) {
                String token = response.optString("token");
                if ("0".equals(response.optString("code")) && !token.isEmpty()) {
                    preferences.setOhwyaaToken(token);
                    preferences.setOhwyaaTokenLastTime(System.currentTimeMillis());
                    callback.onGetTokenSuccess(token);
                } else {
                    callback.onGetTokenFailed(response.optString("msg", "获取token失败"));
                }
            }

            @Override
            public void onFailure(Throwable error, String message) {
                callback.onGetTokenFailed("获取token失败");
            }
        });
    }
}
