/*
 * Sends a friend request by posting friendId and msg to the send-friend URL, then translates the
 * reply into the callback. A code of "0" calls onSuccess. Any other code passes the server's msg
 * to onFailure. Transport failures pass a localized send-failed text. When callback is null the
 * outcome is dropped.
 */
package com.neusoft.snap.friend;

import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.StringResources;

import org.json.JSONObject;

public class FriendRequestServiceImpl implements FriendRequestService {

    @Override
    public void sendFriendRequest(String friendId, String msg, final FriendRequestCallback callback) {
        // The message is resolved up front and made final so the failure handler can use it.
        final String sendFailureMsg = StringResources.getString(R.string.send_friend_failed);
        RequestParams params = new RequestParams();
        params.put("friendId", friendId);
        params.put("msg", msg);

        ApiClient.postWithTenant(ApiUrls.getSendFriendReqUrl(), params, new JsonResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                String code = JsonUtils.getString(response, "code");
                // This local msg shadows the parameter and holds the server's reply, not the text
                // that was sent.
                String msg = JsonUtils.getString(response, "msg");
                if (TextUtils.equals("0", code)) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(msg);
                    }
                }
            }     @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (callback != null) {
                    // The raw error content is not shown; only the fixed send-failed text reaches
                    // the caller.
                    callback.onFailure(sendFailureMsg);
                }
            }

        });
    }
}
