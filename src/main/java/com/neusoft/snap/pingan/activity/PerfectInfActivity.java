/*
 * Runs the profile completion screen. It collects name, job, email and work phone, plus a mobile
 * number and SMS code for roles 2 and 4. A verify-code request that succeeds starts a 90-second
 * countdown: a Timer thread posts messages to a main-thread Handler, and the codeSending and
 * codeRequested flags block repeat requests. On submit, a successful reply sends role 3 to
 * ExpertActivity (after saving the edited user locally, with the group extras), and every other
 * role goes to ChangePsdActivity. Both the header back button and the system back key log out of
 * IM, reset local data and return to login.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.google.gson.GsonBuilder;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactDao;
import com.neusoft.snap.db.dao.GroupDao;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.vo.PersonalInfoVO;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善资料
 */
public class PerfectInfActivity extends NmafFragmentActivity implements View.OnClickListener {

    private EditText nameEdit;// 姓名
    private EditText jobEdit;// 职务
    private EditText emailEdit;// email
    private EditText jobPhoneEdit;// 工作电话
    private LinearLayout phoneLayout;
    private EditText phoneEdit;// 手机号码
    private TextView getCodeView;// 获取验证码
    private EditText codeEdit;// 验证码
    private Button commitButton;// 提交

    /**
     * Created only in requestVerifyCode's success path, just before startCountdown schedules on
     * it. The timer and its task are both cancelled and nulled when the countdown reaches zero or
     * the activity is destroyed.
     */
    private Timer countdownTimer;// 计时器
    private TimerTask countdownTask;// 计时任务
    /**
     * Filled only when role is 3 or 4, and forwarded to ExpertActivity only for role 3.
     */
    private String groupId, groupName, createId;// 群组信息

    private GroupDao groupDao;
    private ContactDao contactDao;
    /**
     * Both URLs are built once, at field initialisation, from ApiUrls.getUserUrl().
     */
    private String updateProfileUrl = ApiUrls.getUserUrl() + "mobile/userprofile/updateforfirst";
    private String sendCodeUrl = ApiUrls.getUserUrl() + "register/sendPhoneCode.ajax";


    // 是否发送验证码
    private boolean codeSending = false; // true表示倒计时中
    /**
     * Set true before the code request is posted. It goes back to false on a non-zero reply code,
     * a JSON error, a network failure or the end of the countdown, so while it is true further
     * taps send nothing.
     */
    private boolean codeRequested = false;// true表示已发起验证码请求
    /**
     * Reset to 90 on each successful code request. The timer thread decrements it and the main
     * thread reads it.
     */
    private int countdownSeconds = 90;
    /**
     * The initial 3 is always replaced in onCreate by the intent extra, whose default is 2.
     */
    private int role = 3;// 用户角色

    /**
     * Built without an explicit Looper, so it handles messages on the thread that constructs the
     * activity. That lets timer ticks change the views safely.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // "获取验证码"按钮显示倒计时时间
                case 1: {
                    // The value is read when the message is handled, not when it was posted.
                    // Example: the first tick lowers 90 to 89 and shows "再次获取89秒". The tick that
                    // lowers 1 to 0 lands in the else branch, which resets the flags and the label
                    // and stops the timer.
                    if (countdownSeconds > 0) {
                        Log.e("点击获取验证码", "获取时间：" + countdownSeconds);
                        codeSending = true;
                        getCodeView.setText("再次获取" + countdownSeconds + "秒");
                    } else {
                        codeSending = false;
                        codeRequested = false;
                        getCodeView.setText("获取验证码");
                        // Restores the colour that requestVerifyCode switched to gray when the
                        // countdown started.
                        getCodeView.setBackgroundColor(getResources().getColor(R.color.pingan_orange));
                        if (countdownTask != null) {
                            countdownTask.cancel();
                            countdownTask = null;
                        }
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }
                    }
                }
                break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_perfect_inf);

        Intent intent = getIntent();
        // Roles 2 and 4 show the phone area and must give a phone number and a code on submit.
        role = intent.getIntExtra("role", 2);// 从前一个页面传来的角色
        if (role == 3 || role == 4) {
            groupId = intent.getStringExtra("GroupId");// 群组ID
            groupName = intent.getStringExtra("GroupName");// 群组名称
            createId = intent.getStringExtra("CreateId");// 创建者ID
        }

        // The DAOs are used only by finishLogout, to clear cached groups and contacts.
        groupDao = new GroupDao(getActivity());
        contactDao = new ContactDao(getActivity());

        initViews();
    }

    /**
     * 装载控件
     */
    private void initViews() {

        ((TextView) findViewById(R.id.pingan_head_tittle)).setText("完善资料");
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.pingan_act_perfect_inf_name);
        jobEdit = (EditText) findViewById(R.id.pingan_act_perfect_inf_job);
        emailEdit = (EditText) findViewById(R.id.pingan_act_perfect_inf_email);
        jobPhoneEdit = (EditText) findViewById(R.id.pingan_act_perfect_inf_job_phone);
        phoneEdit = (EditText) findViewById(R.id.pingan_act_perfect_inf_phone);
        codeEdit = (EditText) findViewById(R.id.pingan_act_perfect_inf_phone_test);
        getCodeView = (TextView) findViewById(R.id.pingan_act_perfect_inf_get_phone_test);
        phoneLayout = (LinearLayout) findViewById(R.id.pingan_act_perfect_inf_show_phone);
        commitButton = (Button) findViewById(R.id.pingan_act_perfect_inf_commit);

        getCodeView.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        // Other roles leave the phone area as the layout defines it.
        if (role == 2 || role == 4) {
            phoneLayout.setVisibility(View.VISIBLE);// 显示手机号输入区域
        }
    }


    /**
     * 计时方法，内部执行会触发发送信息
     */
    public void startCountdown() {
        // Runs on the Timer's background thread. It only decrements the counter and posts message
        // 1, and stops posting once the counter is 0.
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                if (countdownSeconds > 0) {
                    countdownSeconds--;
                    Message msg = countdownHandler.obtainMessage();
                    msg.what = 1;
                    countdownHandler.sendMessage(msg);
                }
            }
        };
        // First run with no delay, then once every 1000 ms. countdownTimer must already be set,
        // which requestVerifyCode does right before this call.
        countdownTimer.schedule(countdownTask, 0, 1000);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.pingan_head_left_lin:
                // 返回登录界面并注销账号
                logout();
                break;
            case R.id.pingan_act_perfect_inf_get_phone_test: {
                String phone = phoneEdit.getText().toString().trim();
                if (phone.length() > 0) {
                    if (CommonUtils.isPhoneNumber(phone)) {
                        // Taps during a running countdown are ignored.
                        if (codeSending == false) {
                            int tryMaxCount = 5;
                            // requestVerifyCode sets codeRequested true before it returns, so the
                            // loop calls it at most once per tap. If a request is already pending,
                            // it does not call it at all.
                            for (int i = 1; !codeRequested && i < tryMaxCount + 1; i++) {
                                // 获取验证码
                                requestVerifyCode();
                            }
                        }
                    } else {
                        showToast("手机号输入错误");
                    }
                } else {
                    showToast("手机号码不能为空");
                }
            }
            break;
            case R.id.pingan_act_perfect_inf_commit: {
                String email = emailEdit.getText().toString().trim();
                // For roles 2 and 4 only emptiness is checked here; the phone format is not
                // checked again. Email stays optional for every role, but when present it must
                // pass CommonUtils.isEmail.
                if (role == 2 || role == 4)
                {
                    String phone = phoneEdit.getText().toString().trim();
                    if (phone.length() > 0) {
                        String code = codeEdit.getText().toString().trim();
                        if (code.length() > 0) {
                            if (email.length() > 0) { // 邮箱验证格式
                                if (CommonUtils.isEmail(email)) {
                                    submitInfo();
                                } else {
                                    showToast("邮箱错误");
                                }
                            } else {
                                submitInfo();
                            }
                        } else {
                            showToast("手机验证码不能为空");
                        }
                    } else {
                        showToast("手机号码不能为空");
                    }
                } else {
                    if (email.length() > 0) { // 邮箱验证格式
                        if (CommonUtils.isEmail(email)) {
                            submitInfo();
                        } else {
                            showToast("邮箱错误");
                        }
                    } else {
                        submitInfo();
                    }

                }
            }
            break;
        }

    }


    @Override
    public void onBackPressed() {
        logout();
    }


    /**
     * 请求获取验证码
     */
    private void requestVerifyCode() {
        // Set before posting so that taps are blocked while the request is in flight.
        codeRequested = true;
        RequestParams params = new RequestParams();
        params.put("phoneNum", phoneEdit.getText().toString().trim());
        ApiClient.postWithTenant(sendCodeUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject data) {
                super.onSuccess(data);
                try {
                    JSONObject json = new JSONObject(data.toString());
                    Log.e("验证码返回", data.toString());
                    String code = json.getString("code");
                    if (CommonUtils.isZero(code)) {
                        // onDestroy has already cancelled the old timer and would never see a new
                        // one, so no countdown is started for a destroyed screen.
                        if (isDestroyed()) {
                            return;
                        }
                        // A new Timer is needed each time because the previous one was cancelled,
                        // and a cancelled Timer cannot schedule tasks again.
                        countdownTimer = new Timer();
                        getCodeView.setBackgroundColor(getResources().getColor(R.color.pingan_orange_gray));
                        countdownSeconds = 90;
                        // 开始执行计时器
                        startCountdown();
                    } else { // 失败
                        // Cleared so the user can ask again; the server's msg text is shown.
                        codeRequested = false;
                        showToast(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A malformed reply also clears the flag, but shows no message.
                    codeRequested = false;
                    return;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                codeRequested = false;
            }

        });
    }


    /**
     * 提交注册信息
     */
    private void submitInfo() {
        // 拼装参数
        RequestParams params = new RequestParams();
        // Every field is sent even when empty. Mobile and code carry whatever the fields hold,
        // even for roles whose phone area is not shown.
        params.put("role", String.valueOf(role));
        params.put("mobilephone", phoneEdit.getText().toString().trim());
        params.put("phoneVerification", codeEdit.getText().toString().trim());
        params.put("username", nameEdit.getText().toString().trim());
        params.put("position", jobEdit.getText().toString().trim());
        params.put("telephone", jobPhoneEdit.getText().toString().trim());
        params.put("email", emailEdit.getText().toString().trim());

        // 执行网络请求
        Log.e("完善资料", "url:" + updateProfileUrl);
        ApiClient.postWithTenant(updateProfileUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject data) {
                super.onSuccess(data);
                try {
                    JSONObject json = new JSONObject(data.toString());
                    Log.e("注册返回", data.toString());
                    String code = json.getString("code");
                    if (CommonUtils.isZero(code)) {
                        showToast("完善资料成功");
                        Intent intent = new Intent();
                        // Only role 3 saves the user locally and forwards the group extras. Role 4
                        // goes to ChangePsdActivity like role 2, with from set to 2.
                        if (role == 3) {
                            // 拿群组的ID，名称，创建人信息
                            intent.putExtra("GroupId", groupId);
                            intent.putExtra("GroupName", groupName);
                            intent.putExtra("CreateId", createId);
                            saveUserInfo();
                            intent.setClass(PerfectInfActivity.this, ExpertActivity.class);
                        } else {
                            intent.putExtra("from", 2);
                            intent.setClass(PerfectInfActivity.this, ChangePsdActivity.class);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        // Removes this screen so that back from the next screen does not return
                        // here.
                        finish();
                    } else { // 失败
                        // A non-zero code keeps the user here and shows the server's msg.
                        showToast(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showToast("网络错误,完善资料失败");
            }
        });
    }

    /**
     * 保存信息到本地
     */
    private void saveUserInfo() {
        // 获取当前用户信息
        PersonalInfoVO vo = UserConfigManager.getInstance().getCurrentUser();
        // 更新用户vo的信息
        if (role == 2 || role == 4) {
            vo.setMobilephone(phoneEdit.getText().toString().trim());
        }
        String email = emailEdit.getText().toString().trim();
        String jobPhone = jobPhoneEdit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        String job = jobEdit.getText().toString().trim();

        if (email.length() > 0) {
            vo.setEmail(email);
        }
        if (jobPhone.length() > 0) {
            vo.setTelephone(jobPhone);
        }
        if (name.length() > 0) {
            vo.setUserName(name);
        }
        if (job.length() > 0) {
            vo.setPos(job);
        }
        // 更新当前用户信息
        String userJson = new GsonBuilder().create().toJson(vo);
        UserConfigManager.getInstance().saveCurrentUser(userJson);
    }


    // 简化Toast
    private void showToast(String msg) {
        // Uses the application context, so a toast shown just before finish still appears.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so that no more ticks are posted for a finished activity.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }


    /**
     * 注销返回登录界面
     */
    private void logout() {
        // finishLogout runs whether the IM logout succeeds or fails, so the user always reaches
        // the login screen.
        showLoading();
        ImSessionManager.getInstance().logout(new ImCallback() {

            @Override
            public void onSuccess(Object result) {
                finishLogout();
            }

            @Override
            public void onFailure(int code, String message) {
                finishLogout();
            }
        });
    }

    /**
     * 回到登录界面
     */
    private void finishLogout() {
        hideLoading();
        // 将第一次登陆标记初始为true
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("config",
                getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Sets the first-login flags in the "config" preferences back to true; commit writes them
        // synchronously.
        editor.putBoolean("group", true);
        editor.putBoolean("first", true);
        editor.putBoolean("dept", true);
        editor.commit();

        // Releases the IM session and clears cached groups and contacts before SnapDBManager is
        // released. It then finishes the activity stack and opens the login screen.
        ImSessionManager.getInstance().releaseSession();
        groupDao.clearGroups();
        contactDao.clearContacts();
        SnapDBManager.getInstance(SnapApplication.getInstance()).release();
        ActivityStack.getInstance().finishAll(PerfectInfActivity.this, true);
        ContactHelper.logoutToLogin(getActivity());
    }
}
