/*
 * Shows one group join request carried in the launching intent and lets the viewer approve it or
 * go on to refuse it. onCreate binds the views, then wires the listeners, then reads the intent,
 * so showRequestStatus finds its views already set. Approving posts the request id with status "1"
 * to the group-apply update endpoint; a success code broadcasts RefreshGroupApplyList and closes
 * the screen. Refusing hands the same request object to EditInfoActivity. A RefreshGroupApplyList
 * event that carries an ApplyGroupResponse redraws the screen from that data.
 */
package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.activities.account.EditInfoActivity;
import com.neusoft.snap.reponse.ApplyGroupResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupRequestDetailActivity extends NmafFragmentActivity {
    private SnapTitleBar titleBar;
    private LinearLayout applyLayout;
    private TextView applyReasonText;
    private LinearLayout refuseLayout;
    private TextView refuseReasonText;
    private View buttonLayout;
    private Button applyButton;
    private Button refuseButton;
    /**
     * The request on screen. It stays null when the intent has no APPLY_GROUP_REFUSE_INFO extra,
     * and then both buttons do nothing.
     */
    private ApplyGroupResponse applyGroupResponse;

    /**
     * Order matters: loadIntentData calls showRequestStatus, which touches the fields that
     * bindViews fills. The click listeners read applyGroupResponse only when clicked, so they can
     * be set before it is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_request_detail);
        bindViews();
        setListeners();
        loadIntentData();
    }

    private void loadIntentData() {
        applyGroupResponse = (ApplyGroupResponse) getIntent().getSerializableExtra("APPLY_GROUP_REFUSE_INFO");
        if (applyGroupResponse != null) {
            showRequestStatus(applyGroupResponse);
        }
    }

    /**
     * The apply reason is always shown, with a placeholder when the message is empty. The action
     * buttons are hidden first, so only status "0" brings them back. Statuses "2" and "5" show the
     * refusal reason, with a placeholder when rejectMessage is empty; "1", "3" and "4" hide it.
     * Any other status, including null, leaves the refusal block as it already was, so a redraw
     * from an event can keep an earlier refusal visible.
     */
    private void showRequestStatus(ApplyGroupResponse response) {
        applyLayout.setVisibility(View.VISIBLE);
        applyReasonText.setText(TextUtils.isEmpty(response.message) ? "无申请理由" : response.message);
        buttonLayout.setVisibility(View.GONE);
        if (TextUtils.equals(response.status, "0")) {
            refuseLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(response.status, "1")) {
            refuseLayout.setVisibility(View.GONE);
        } else if (TextUtils.equals(response.status, "2")) {
            refuseLayout.setVisibility(View.VISIBLE);
            refuseReasonText.setText(TextUtils.isEmpty(response.rejectMessage) ? "无拒绝理由" : response.rejectMessage);
        } else if (TextUtils.equals(response.status, "3")) {
            refuseLayout.setVisibility(View.GONE);
        } else if (TextUtils.equals(response.status, "4")) {
            refuseLayout.setVisibility(View.GONE);
        } else if (TextUtils.equals(response.status, "5")) {
            refuseLayout.setVisibility(View.VISIBLE);
            refuseReasonText.setText(TextUtils.isEmpty(response.rejectMessage) ? "无拒绝理由" : response.rejectMessage);
        }
    }

    private void setListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyGroupResponse != null) {
                    approveApply(applyGroupResponse.applyId);
                }
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyGroupResponse != null) {
                    // Refusal is not sent from here. The request is passed on under the same extra
                    // key this screen reads, and this screen stays open.
                    Intent intent = new Intent(GroupRequestDetailActivity.this, EditInfoActivity.class);
                    intent.putExtra("APPLY_GROUP_REFUSE_INFO", applyGroupResponse);
                    startActivity(intent);
                }
            }
        });
    }

    private void bindViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.apply_group_title_bar);
        applyLayout = (LinearLayout) findViewById(R.id.request_detail_apply_layout);
        applyReasonText = (TextView) findViewById(R.id.request_detail_apply_et);
        refuseLayout = (LinearLayout) findViewById(R.id.request_detail_refuse_layout);
        refuseReasonText = (TextView) findViewById(R.id.request_detail_refuse_et);
        buttonLayout = findViewById(R.id.request_detail_btn_layout);
        applyButton = (Button) findViewById(R.id.request_detail_apply_btn);
        refuseButton = (Button) findViewById(R.id.request_detail_refuse_btn);
    }

    /**
     * When offline, a toast is shown and no request is made. Otherwise the body is applyId, status
     * "1" and an empty message.
     */
    private void approveApply(String applyId) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, this.getString(R.string.network_error));
            return;
        } else {
            RequestParams params = new RequestParams();

            params.put("applyId", applyId);
            params.put("status", "1");
            params.put("message", "");

            ApiClient.postWithTenant(ApiUrls.getGroupApplyUpdateUrl(), params, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // The server msg is toasted for every reply that parses, whether or not it
                    // succeeded; only code "0" notifies other screens and closes this one. A reply
                    // without msg or code throws JSONException, which is only printed, so the
                    // screen stays open with loading hidden.
                    hideLoading();
                    try {
                        ToastUtils.showToast(GroupRequestDetailActivity.this, response.getString("msg"));
                        if (TextUtils.equals("0", response.getString("code"))) {
                            // The event is sent without data; eventOnRefreshGroupApplyList redraws
                            // only when data is attached.
                            UIEvent event = new UIEvent();
                            event.setType(UIEventType.RefreshGroupApplyList);
                            UIEventManager.getInstance().broadcast(event);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A failed request only hides loading; no message is shown.
                    hideLoading();
                }
            });
        }
    }

    /**
     * Redraws from the ApplyGroupResponse attached to the event without replacing
     * applyGroupResponse, so the buttons keep acting on the request from the intent.
     */
    @UIEventHandler(UIEventType.RefreshGroupApplyList)
    public void eventOnRefreshGroupApplyList(UIEvent event) {
        ApplyGroupResponse data = (ApplyGroupResponse)event.getData("ApplyGroupResponse");
        if (data != null) {
            showRequestStatus(data);
        }
    }
}
