/*
 * Lets the user change their password, and in some cases makes them do so before they can go on.
 * The form checks the three password fields and then posts the old password and the
 * RsaUtils-encrypted new password to the change-password URL. When the server accepts the change,
 * relogin runs. relogin logs out of the IM session and then wipes local state through
 * resetLocalData, whatever the logout outcome. fromPage comes from the launching intent. It
 * decides whether leaving the screen just closes it or also forces this relogin.
 */
package com.neusoft.snap.pingan.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.config.UrlConfig;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactDao;
import com.neusoft.snap.db.dao.GroupDao;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.views.RsaUtils;
import com.neusoft.snap.utils.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePsdActivity extends NmafFragmentActivity {
    private EditText oldPsdEdit, newPsdEdit, rePsdEdit;
    private TextView showMsgView;
    private GroupDao groupDao;
    private ContactDao contactDao;
    /**
     * 1 means leaving the screen only closes it. Any other value routes the back button and the
     * header's left button through relogin, and it also shows showMsgView.
     */
    private int fromPage = 1;//1:返回时直接关闭 其他:返回时退出登录并重新登录

    //修改密码接口
    private String changePsdUrl = UrlConfig.getBaseUrl() + "profile-edit/changepwd/jsonp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_change_psd);
        groupDao = new GroupDao(getActivity());
        contactDao = new ContactDao(getActivity());
        // The value defaults to 1 when the launching intent has no "from" extra, so the screen is
        // optional by default.
        fromPage = getIntent().getIntExtra("from", 1);
        initViews();
    }

    private void initViews() {
        //头部
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText("修改密码");
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This repeats onBackPressed's branch so the header button and the hardware back
                // key behave the same.
                if (fromPage == 1) {
                    onBackPressed();
                } else {
                    //退出登录，重新登录
                    relogin();
                }
            }
        });

        oldPsdEdit = (EditText) findViewById(R.id.pingan_act_change_psd_old_psd);
        newPsdEdit = (EditText) findViewById(R.id.pingan_act_change_psd_new_psd);
        rePsdEdit = (EditText) findViewById(R.id.pingan_act_change_psd__re_new_psd);

        showMsgView = (TextView) findViewById(R.id.pingan_act_change_psd_show_msg);
        if (fromPage > 1) {
            showMsgView.setVisibility(View.VISIBLE);
        }

        // Combining TYPE_CLASS_TEXT with the password variation masks the typed characters.
        oldPsdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPsdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        rePsdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        findViewById(R.id.pingan_act_change_psd_commit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPsd, newPsd, rePsd;
                // Input is trimmed, so a field holding only spaces counts as empty.
                oldPsd = oldPsdEdit.getText().toString().trim();
                newPsd = newPsdEdit.getText().toString().trim();
                if (oldPsd.length() > 0) {
                    if (newPsd.length() > 0) {
                        // Checks run in a fixed order: old password not empty, then new password
                        // not empty, then CommonUtils.isPasswordValid, then the confirmation
                        // matches. Only the first failure is reported as a toast. The confirmation
                        // field is read only once the earlier checks pass.
                        if (CommonUtils.isPasswordValid(newPsd)) {
                            rePsd = rePsdEdit.getText().toString().trim();
                            if (newPsd.equals(rePsd)) {
                                //请求修改密码
                                requestChangePsd();
                            } else {
                                showToast("两次输入的密码不相同,请重新输入");
                            }
                        } else {
                            showToast("密码格式错误,密码为8到16位的数字加字母");
                        }
                    } else {
                        showToast("新密码不能为空");
                    }
                } else {
                    showToast("原密码不能为空");
                }
            }
        });

    }

    //请求修改密码
    private void requestChangePsd() {
        RequestParams params = new RequestParams();
        // The fields are read again here rather than taken from the checked locals. Only the new
        // password goes through RsaUtils.encrypt before it is sent.
        params.put("oldPwd", oldPsdEdit.getText().toString().trim());
        params.put("newPwd", RsaUtils.encrypt(newPsdEdit.getText().toString().trim()));
        Log.e("重置密码", "Params: oldPwd, newPwd");
        ApiClient.postWithTenant(changePsdUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int status, JSONObject response) {
                super.onSuccess(response);
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    Log.e("修改密码返回", response.toString());
                    // The server reports success through a "code" string that CommonUtils.isZero
                    // tests. On success relogin runs whatever the value of fromPage.
                    if (CommonUtils.isZero(jsonObject.getString("code"))) {
                        showToast("修改密码成功");
                        relogin();
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    } else {
                        // On any other code the server's "msg" text is shown to the user.
                        showToast(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed, and the user sees no message.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showToast("网络错误,修改密码失败");
            }
        });


    }

    private void showToast(String value) {
        Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        if (fromPage == 1) {
            super.onBackPressed();
        } else {
            //退出登录，重新登录
            relogin();
        }
    }

    /**
     * 退出登录，重新登录
     */
    private void relogin() {
        showLoading();
        // The loading indicator shown here is hidden in resetLocalData. Both callbacks call
        // resetLocalData, so the local cleanup and the jump to login happen even when logout
        // fails.
        ImSessionManager.getInstance().logout(new ImCallback() {
            @Override
            public void onSuccess(Object o) {
                resetLocalData();
            }

            @Override
            public void onFailure(int i, String s) {
                resetLocalData();
            }
        });
    }

    /**
     * 重置本地数据
     */
    private void resetLocalData() {
        hideLoading();
        //重置配置标识
        SharedPreferences buildPre = getActivity().getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor buildEditor = buildPre.edit();
        // The "group", "first" and "dept" flags in the "config" preferences are set back to true
        // before the session and data are dropped.
        buildEditor.putBoolean("group", true);
        buildEditor.putBoolean("first", true);
        buildEditor.putBoolean("dept", true);
        buildEditor.commit();

        ImSessionManager.getInstance().releaseSession();
        // The group and contact tables are cleared before SnapDBManager is released.
        groupDao.clearGroups();
        contactDao.clearContacts();
        SnapDBManager.getInstance(SnapApplication.getInstance()).release();
        // All activities are finished first, and then ContactHelper.logoutToLogin opens the login
        // flow.
        ActivityStack.getInstance().finishAll(this, true);
        ContactHelper.logoutToLogin(getActivity());
    }

}
