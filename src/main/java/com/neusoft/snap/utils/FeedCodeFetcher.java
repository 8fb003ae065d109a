package com.neusoft.snap.utils;

import android.content.Context;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.RequestParams;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a feed action (support, favorite and their cancels) and waits for its result code.
 */
public class FeedCodeFetcher {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Posts feedId to the mobile API path and returns the answer's "code"; "-1" when the request
     * fails. The request runs on a worker thread, as the main thread may not use the network, and
     * the caller waits for it.
     */
    public static String requestFeedCode(Context context, final String path, final String feedId) {
        try {
            return executor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    RequestParams params = new RequestParams();
                    params.put("feedId", feedId);
                    String answer = ApiClient.getClient().postSync(ApiUrls.getMobileUrl() + path, params);
                    return new JSONObject(answer).optString("code", "-1");
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }
}
