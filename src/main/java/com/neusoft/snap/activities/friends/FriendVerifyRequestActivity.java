/*
 * Builds the screen where the user writes a verification message for either a friend request or a
 * request to join a group. The screen's mode comes from the intent: a userId extra selects the
 * friend flow, and otherwise a groupId extra selects the group flow. The title bar's right action
 * sends the message. Friend requests go through ContactHelper.queryWithNetworkCheck with a
 * callback. Group requests are posted to the group apply-join URL through ApiClient. A successful
 * send closes the screen, and failures are shown as toasts.
 */
package com.neusoft.snap.activities.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.friend.FriendRequestService;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证申请界面
 */

public class FriendVerifyRequestActivity extends NmafFragmentActivity {
    private EditText messageEdit;
    private TextView hintText;
    private SnapTitleBar titleBar;
    private String userId;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_verify_request);
        // initViews must run before bindIntentData, because bindIntentData writes into titleBar,
        // hintText and messageEdit. The click listeners read userId and groupId only when tapped,
        // so they can be attached before those fields are set.
        initViews();
        setClickListeners();
        bindIntentData();

    }

    private void bindIntentData(){
        Intent intent = getIntent();
        // At most one id is stored. If both extras are present, userId wins and groupId stays
        // null. If neither is present, the title and hint keep their layout defaults and the send
        // action does nothing.
        if(intent.hasExtra("userId")){
            userId = intent.getStringExtra("userId");
            titleBar.setTitle(getString(R.string.friend_verify));
            hintText.setText(getString(R.string.friend_verify_request_tip));
        } else if(intent.hasExtra("groupId")){
            groupId = intent.getStringExtra("groupId");
            titleBar.setTitle(getString(R.string.group_verify));
            hintText.setText(getString(R.string.group_verify_request_tip));
        }


        // This line runs in both modes and prefills the editable message with the current user's
        // name formatted into the string resource.
        String userName = UserConfigManager.getInstance().getCurrentUser().getUserName();

        messageEdit.setText(getString(R.string.friend_verify_request_msg, userName));
    }

    private void setClickListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendVerifyRequestActivity.this.finish();
            }
        });

        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msgContent = messageEdit.getText().toString();
                // The mode is decided again at click time, from whichever id field is non-empty,
                // with userId checked first.
                if(!TextUtils.isEmpty(userId)){
                    // An empty message blocks only the friend request; the group branch sends
                    // whatever text is in the box.
                    if (!TextUtils.isEmpty(msgContent)) {
                        String message = messageEdit.getText().toString();
                        ContactHelper.queryWithNetworkCheck(userId, message, new FriendRequestService.FriendRequestCallback() {
                            @Override
                            public void onSuccess() {
                                ToastUtils.showToast(getActivity(), StringResources.getString(R.string.add_friend_request_sended));
                                FriendVerifyRequestActivity.this.finish();
                            }

                            @Override
                            public void onFailure(String msg) {
                                ToastUtils.showToast(getActivity(), msg);
                            }
                        });

                    } else {
                        ToastUtils.showToast(FriendVerifyRequestActivity.this,"说点什么吧");
                    }
                } else if(!TextUtils.isEmpty(groupId)){
                    sendGroupRequest();
                }

            }
        });
    }

    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        hintText = (TextView) findViewById(R.id.verify_friend_hint);
        messageEdit = (EditText) findViewById(R.id.edit_msg);
    }


    /**
     * 申请加入群组
     */
    private void sendGroupRequest(){
        // The network check comes before any request is built, so no loading indicator is shown
        // when offline.
        if(!(NetworkUtils.isNetworkAvailable())){
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }
        RequestParams p = new RequestParams();
        p.put("groupId",groupId);
        // The group type is fixed, so this screen only ever applies to join groups of the
        // "teamGroup" kind.
        p.put("groupType","teamGroup");
        p.put("message", messageEdit.getText().toString());
        ApiClient.postWithTenant(ApiUrls.getGroupApplyJoinUrl(), p, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The loading indicator is hidden before parsing, so a malformed response cannot
                // leave it on screen.
                hideLoading();
                try {
                    ToastUtils.showToast(FriendVerifyRequestActivity.this,response.getString("msg"));
                    // The server's msg is always toasted, but the screen closes only when code is
                    // the string "0". If either key is missing, getString throws and the catch
                    // leaves the screen open.
                    if(TextUtils.equals("0",response.getString("code"))){
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorMsg) {
                hideLoading();
                // A transport failure shows a fixed message instead of the server text.
                ToastUtils.showToast(FriendVerifyRequestActivity.this, "加入群组申请失败");
            }
        });
    }

}
