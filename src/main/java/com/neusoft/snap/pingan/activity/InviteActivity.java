/*
 * Drives one invitation screen from two sources in turn: readExtras copies the caller's values
 * into the fields, showInvite draws them at once, and loadDetail then replaces them with the
 * server's copy and draws again. The fields are the state every step reads and writes. showInvite
 * derives the status text and the visible buttons from inviteRule, inviteType, valid and expire. A
 * successful reply or cancel changes one of these locally and redraws instead of reloading. The
 * submitting flag keeps reply and cancel to one request at a time, and onBackPressed packs the
 * fields into the caller's result.
 */
package com.neusoft.snap.pingan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.utils.serHashMap;
import com.neusoft.snap.pingan.vo.RefuseInfo;
import com.neusoft.snap.utils.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 邀约详情
 * <p>
 * Shows one invitation and lets the user answer it. inviteRule "2" means the user is invited: while
 * inviteType is "0" (not answered) they can agree ("1") or refuse ("2") with a reason. Rule "1"
 * means the user sent it: they can cancel it (valid becomes "1") and see who refused.
 * <p>
 * The callers pass the invitation in two forms. The invitation list and the month calendar pass
 * the list row as a serHashMap "map" with its "Position" (the month calendar also "From" 1 and the
 * selected "Date"); they get back the row with newFlag "1" (read), inviteType and valid, plus
 * "isChange" and "Date". The day calendar passes "Id", "Theme", "Person", "Rule", "Type" and, for
 * rows that can still be answered, "Position"; it gets back "Position" and the new "Type" only
 * after an answer.
 */
public class InviteActivity extends NmafFragmentActivity implements View.OnClickListener {

    /**
     * Built when the activity object is created, from whatever CommonUtils.sessionKey holds then;
     * all three are posted through ApiClient.postWithTenant.
     */
    String inviteDetailUrl = CommonUtils.sessionKey + "mobile/inviteInfo/detail";
    String inviteReplyUrl = CommonUtils.sessionKey + "mobile/inviteInfo/reply";
    String inviteCancelUrl = CommonUtils.sessionKey + "mobile/inviteInfo/cancel";

    /** The list row, when the caller passed one; null for the day calendar. */
    private HashMap<String, String> inviteMap;
    /**
     * Row index in the caller's list, echoed back as "Position"; getInt gives 0 when the extra is
     * absent.
     */
    private int position;
    /**
     * Selected date from the month calendar, read only in the map form; otherwise null and
     * returned as null.
     */
    private String date;

    private String inviteId;
    private String theme;
    private String invitor;
    private String inviteDate;
    private String inviteRule;
    private String inviteType;
    /**
     * Only "1" counts as cancelled in showInvite, so this default shows the invitation as live.
     */
    private String valid = "0";
    /**
     * Only "0" counts as expired in showInvite, so this default treats the invitation as still
     * open.
     */
    private String expire = "1";
    private ArrayList<RefuseInfo> refuseList = new ArrayList<RefuseInfo>();

    /** Set once an answer or a cancellation went through. */
    private boolean isChange = false;
    /** Set once an answer went through; the day calendar only takes a result then. */
    private boolean typeChanged = false;
    /**
     * Set before a reply or cancel is posted and cleared in both of its callbacks; while it is
     * set, further reply and cancel calls return at once.
     */
    private boolean submitting = false;

    private TextView themeText;
    private TextView invitorText;
    private TextView dateText;
    private TextView timeText;
    private TextView inviteesText;
    private TextView remarkText;
    private TextView stateText;
    private TextView refusesText;
    private View agreeButton;
    private View refuseButton;
    private View cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        initHead();
        initViews();
        // readExtras must run before showInvite so that the first draw uses the caller's values;
        // loadDetail answers later and redraws with the server's.
        readExtras();
        showInvite();
        loadDetail();
    }

    private void initHead() {
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText("邀约详情");
        findViewById(R.id.pingan_head_right_lin).setVisibility(View.INVISIBLE);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        themeText = (TextView) findViewById(R.id.invite_theme);
        invitorText = (TextView) findViewById(R.id.invite_invitor);
        dateText = (TextView) findViewById(R.id.invite_date);
        timeText = (TextView) findViewById(R.id.invite_time);
        inviteesText = (TextView) findViewById(R.id.invite_invitees);
        remarkText = (TextView) findViewById(R.id.invite_remark);
        stateText = (TextView) findViewById(R.id.invite_state);
        refusesText = (TextView) findViewById(R.id.invite_refuses);
        agreeButton = findViewById(R.id.invite_agree);
        refuseButton = findViewById(R.id.invite_refuse);
        cancelButton = findViewById(R.id.invite_cancel);

        refusesText.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // A serHashMap under "map" selects the list form; without it, the day calendar's separate
        // extras are read.
        serHashMap serializableMap = (serHashMap) bundle.getSerializable("map");
        if (serializableMap != null) {
            inviteMap = serializableMap.getMap();
            inviteId = inviteMap.get("inviteId");
            theme = inviteMap.get("theme");
            invitor = inviteMap.get("invitor");
            inviteDate = inviteMap.get("inviteDate");
            inviteRule = inviteMap.get("inviteRule");
            inviteType = inviteMap.get("inviteType");
            // A missing key keeps the field's default instead of storing null.
            if (inviteMap.get("valid") != null) {
                valid = inviteMap.get("valid");
            }
            if (inviteMap.get("expire") != null) {
                expire = inviteMap.get("expire");
            }
            position = bundle.getInt("Position");
            date = bundle.getString("Date");
        } else {
            inviteId = bundle.getString("Id");
            theme = bundle.getString("Theme");
            invitor = bundle.getString("Person");
            // The day calendar sends ints, which are turned into the same strings the map form
            // uses: Rule 2 and Type 0 become "2" and "0". A missing key gives "0", which
            // showInvite treats as an invitation the user sent.
            inviteRule = String.valueOf(bundle.getInt("Rule"));
            inviteType = String.valueOf(bundle.getInt("Type"));
            position = bundle.getInt("Position");
        }
    }

    /**
     * Fills the views from the fields and shows the actions the state allows.
     */
    private void showInvite() {
        themeText.setText(theme);
        invitorText.setText(invitor);
        dateText.setText(inviteDate);

        boolean cancelled = "1".equals(valid);
        boolean expired = "0".equals(expire);
        boolean invited = "2".equals(inviteRule);
        // Cancellation outranks any answer: valid "1" with inviteType "1" shows 已取消, not 同意. An
        // unanswered invitation reads 未处理 for the invitee and 待确认 for the sender.
        if (cancelled) {
            stateText.setText("已取消");
        } else if ("1".equals(inviteType)) {
            stateText.setText("同意");
        } else if ("2".equals(inviteType)) {
            stateText.setText("拒绝");
        } else if (invited) {
            stateText.setText("未处理");
        } else {
            stateText.setText("待确认");
        }
        // Expiry is appended to the status, e.g. 未处理(已过期), except on a cancelled invitation.
        if (expired && !cancelled) {
            stateText.setText(stateText.getText() + "(已过期)");
        }

        // Example: inviteRule "2", inviteType "0", valid "0" and expire "1" show both answer
        // buttons; after any answer, or once the invitation is cancelled or expired, they go away.
        boolean canAnswer = invited && "0".equals(inviteType) && !cancelled && !expired;
        agreeButton.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        refuseButton.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        // Only the sender of a live invitation that has not expired can cancel it.
        cancelButton.setVisibility(!invited && !cancelled && !expired ? View.VISIBLE : View.GONE);

        // refuseList is empty until loadDetail fills it, so the refusal link first shows after the
        // detail arrives.
        if (!invited && refuseList.size() > 0) {
            refusesText.setText("查看拒绝人(" + refuseList.size() + ")");
            refusesText.setVisibility(View.VISIBLE);
        } else {
            refusesText.setVisibility(View.GONE);
        }
    }

    /**
     * 加载邀约详情。The server also marks the invitation read for this user.
     */
    private void loadDetail() {
        RequestParams params = new RequestParams();
        params.put("inviteId", inviteId);
        ApiClient.postWithTenant(inviteDetailUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                // A non-zero code or a missing data object leaves the screen as drawn from the
                // extras, with no message shown.
                if (!CommonUtils.isZero(response.optString("code"))) {
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    return;
                }
                // Each field falls back to its current value when the key is absent, so a partial
                // response keeps what the caller passed.
                theme = data.optString("theme", theme);
                invitor = data.optString("invitor", invitor);
                inviteDate = data.optString("inviteDate", inviteDate);
                inviteRule = data.optString("inviteRule", inviteRule);
                inviteType = data.optString("inviteType", inviteType);
                valid = data.optString("valid", valid);
                expire = data.optString("expire", expire);
                // These three views are filled only here, so they stay blank until the detail
                // loads; missing times show as " - ".
                timeText.setText(data.optString("startTime") + " - " + data.optString("endTime"));
                inviteesText.setText(data.optString("invitees"));
                remarkText.setText(data.optString("remark"));

                // Cleared first so that a repeated load replaces the refusals instead of adding to
                // them.
                refuseList.clear();
                JSONArray refuses = data.optJSONArray("refuses");
                if (refuses != null) {
                    for (int i = 0; i < refuses.length(); i++) {
                        JSONObject item = refuses.optJSONObject(i);
                        if (item != null) {
                            RefuseInfo info = new RefuseInfo();
                            info.setName(item.optString("name"));
                            info.setReason(item.optString("reason"));
                            refuseList.add(info);
                        }
                    }
                }
                showInvite();
            }

            @Override
            public void onFailure(Throwable error, String s) {
                super.onFailure(error, s);
                // The values from the extras stay on screen, and the load is not retried.
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.invite_agree) {
            // Agreeing sends an empty reason; only refusing asks for one.
            reply("1", "");
        } else if (id == R.id.invite_refuse) {
            showRefuseDialog();
        } else if (id == R.id.invite_cancel) {
            cancelInvite();
        } else if (id == R.id.invite_refuses) {
            openRefuseList();
        }
    }

    /**
     * Asks for the refusal reason; an empty reason is refused with a toast.
     */
    private void showRefuseDialog() {
        final EditText reasonEdit = new EditText(this);
        reasonEdit.setHint("请输入拒绝理由");
        new AlertDialog.Builder(this)
                .setTitle("拒绝邀约")
                .setView(reasonEdit)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A reason of only spaces trims to empty and is rejected; the dialog has
                        // already closed by then, so the user must tap refuse again.
                        String reason = reasonEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(reason)) {
                            Toast.makeText(getApplicationContext(), "请输入拒绝理由", Toast.LENGTH_SHORT).show();
                        } else {
                            reply("2", reason);
                        }
                    }
                })
                .show();
    }

    /**
     * 回复邀约：type "1" 同意，"2" 拒绝
     */
    private void reply(final String type, String reason) {
        if (submitting) {
            return;
        }
        submitting = true;
        RequestParams params = new RequestParams();
        params.put("inviteId", inviteId);
        params.put("type", type);
        params.put("reason", reason);
        ApiClient.postWithTenant(inviteReplyUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                submitting = false;
                if (CommonUtils.isZero(response.optString("code"))) {
                    // On success the new answer is applied locally and the screen is redrawn,
                    // which hides the answer buttons; no reload follows.
                    inviteType = type;
                    isChange = true;
                    typeChanged = true;
                    showInvite();
                    Toast.makeText(getApplicationContext(), "1".equals(type) ? "已同意邀约" : "已拒绝邀约", Toast.LENGTH_SHORT).show();
                } else {
                    // The server's msg is shown when present, otherwise 操作失败; the state is left
                    // unchanged.
                    Toast.makeText(getApplicationContext(), response.optString("msg", "操作失败"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String s) {
                super.onFailure(error, s);
                submitting = false;
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 取消邀约（发起人）
     */
    private void cancelInvite() {
        if (submitting) {
            return;
        }
        submitting = true;
        RequestParams params = new RequestParams();
        params.put("inviteId", inviteId);
        ApiClient.postWithTenant(inviteCancelUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                submitting = false;
                if (CommonUtils.isZero(response.optString("code"))) {
                    // Cancelling sets only valid, so showInvite now shows 已取消 and hides the cancel
                    // button; typeChanged stays false, so the day calendar gets no result for it.
                    valid = "1";
                    isChange = true;
                    showInvite();
                    Toast.makeText(getApplicationContext(), "已取消邀约", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), response.optString("msg", "操作失败"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String s) {
                super.onFailure(error, s);
                submitting = false;
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * RefuseListActivity reads the first element of the "list" extra as the whole list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openRefuseList() {
        // The list is wrapped as the single element of an outer list; the refusals are those of
        // the last successful loadDetail.
        ArrayList list = new ArrayList();
        list.add(refuseList);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", list);
        Intent intent = new Intent(this, RefuseListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Hands the state back in the form the caller reads (see the class comment). The day calendar
     * writes the returned type into the row at "Position", so it gets a result only after an
     * answer.
     */
    @Override
    public void onBackPressed() {
        // The map form always gets a result, even when nothing changed, so its list can mark the
        // row read; the day calendar gets one only after an answer.
        if (inviteMap != null || typeChanged) {
            Intent data = new Intent();
            data.putExtra("Position", position);
            // The string type goes back as an int; for example, after a refusal Type is 2.
            data.putExtra("Type", Integer.parseInt(inviteType));
            data.putExtra("isChange", isChange);
            data.putExtra("Date", date);
            if (inviteMap != null) {
                // newFlag "1" lets the list show the row as read, and inviteType and valid carry
                // any answer or cancellation back into the row.
                inviteMap.put("newFlag", "1");
                inviteMap.put("inviteType", inviteType);
                inviteMap.put("valid", valid);
                serHashMap serializableMap = new serHashMap();
                serializableMap.setMap(inviteMap);
                data.putExtra("map", serializableMap);
            }
            // The result is set before super.onBackPressed finishes the activity, since a result
            // set after finishing does not reach the caller.
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }
}
