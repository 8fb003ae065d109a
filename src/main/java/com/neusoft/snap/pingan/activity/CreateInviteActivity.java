/*
 * Collects the details of a new invitation and submits them: a theme, a date, start and end times,
 * one invitee and a remark. Date and times come from two popups that share the window dimming.
 * Opening a popup dims the window, and each popup's dismiss listener restores the full alpha. One
 * time popup serves both the start and the end field, and isStartTime selects which field its save
 * button fills. The invitee comes back from ShowPersonActivity through onActivityResult. On
 * submit, the fields pass a chain of checks, the values are posted through
 * ApiClient.postWithTenant, and the server's code decides between finishing with a result toast
 * and staying with an error toast.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发起邀约
 */
public class CreateInviteActivity extends NmafFragmentActivity implements OnClickListener {
    private EditText themeEdit;//名称
    private TextView dateView, startTimeView, endTimeView;//start_time,end_time
    private TextView playersView;
    private EditText remarkEdit;//备注

    private View rootView;
    private View datePopupView;
    private PopupWindow datePopup;
    private DatePicker datePicker;

    private View timePopupView;
    private PopupWindow timePopup;
    private TimePicker timePicker;
    private TextView timeTitleView;
    /**
     * This is set by whichever time row was tapped last. It is read only when the shared time
     * popup's save button is pressed.
     */
    private boolean isStartTime;//是否是开始时间

    String createInviteUrl = CommonUtils.sessionKey + "mobile/inviteInfo/createInvite";

    /**
     * Index 0 holds the invitee id, which is the only part sent to the server. Index 1 holds the
     * name, which is only displayed. Both stay null until ShowPersonActivity returns a result.
     */
    private String[] invitees = new String[2];//参与人

    /**
     * This is true from the moment a request is sent until its response or failure arrives. While
     * it is set, further submit taps are ignored without any message.
     */
    private boolean submitting = false;//防止重复提交

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_create_invite);
        Log.e("CreateInviteActivity", "onCreate");
        SnapApplication.bindInstance().clear();
        initView();
        initPopups();
    }

    private void initView() {
        Log.e("CreateInviteActivity", "initView1");
        // This is the window's decor view, attached with the content view. It is used
        // only as the anchor passed to showAtLocation.
        rootView = getWindow().getDecorView();
        ((TextView) findViewById(R.id.pingan_head_txt_tittle)).setText("发起邀约");
        findViewById(R.id.pingan_head_txt_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        themeEdit = (EditText) findViewById(R.id.pingan_activity_create_invite_name);
        dateView = (TextView) findViewById(R.id.pingan_activity_create_invite_date);
        startTimeView = (TextView) findViewById(R.id.pingan_activity_create_invite_start_time);
        endTimeView = (TextView) findViewById(R.id.pingan_activity_create_invite_end_time);
        playersView = (TextView) findViewById(R.id.pingan_activity_create_invite_players);
        remarkEdit = (EditText) findViewById(R.id.pingan_activity_create_invite_remark);

        playersView.setOnClickListener(this);
        findViewById(R.id.pingan_activity_create_invite_date_lin).setOnClickListener(this);
        findViewById(R.id.pingan_activity_create_invite_start_time_lin).setOnClickListener(this);
        findViewById(R.id.pingan_activity_create_invite_end_time_lin).setOnClickListener(this);

        findViewById(R.id.pingan_head_txt_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks go in order, and the first failure shows a toast. The trimmed theme must
                // be 1 to 99 characters long. Date, start and end must not be empty or equal to
                // CommonUtils.unsetText. CommonUtils.isTimeBefore must accept start before end. An
                // invitee name must be shown. The remark may be empty but must be under 500
                // characters.
                if (themeEdit.getText().toString().trim().length() > 0) {
                    if (themeEdit.getText().toString().trim().length() < 100) {
                        if (dateView.getText().toString().trim().length() > 0 && !dateView.getText().toString().trim().equals(CommonUtils.unsetText)) {
                            if (startTimeView.getText().toString().trim().length() > 0 && !startTimeView.getText().toString().trim().equals(CommonUtils.unsetText)) {
                                if (endTimeView.getText().toString().trim().length() > 0 && !endTimeView.getText().toString().trim().equals(CommonUtils.unsetText)) {
                                    if (CommonUtils.isTimeBefore(startTimeView.getText().toString().trim(), endTimeView.getText().toString().trim())) {
                                        if (playersView.getText().toString().trim().length() > 0) {
                                            if (remarkEdit.getText().toString().trim().length() < 500) {
                                                if (!submitting) {
                                                    submitInvite();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), "备注长度超过500,请重新输入", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), "参与人不能为空", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "结束时间不能为空", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "开始时间不能为空", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "日期不能为空", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "邀约主题长度超过100,请重新输入", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "邀约主题不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //初始化popups
    private void initPopups() {
        Log.e("CreateInviteActivity", "initPop1");
        //日期popup
        datePopupView = getLayoutInflater().inflate(R.layout.pingan_popwindow_select_date, null);
        // The fourth argument makes the popup focusable, so it takes key events while it is shown.
        // The dismiss listener undoes the dimming that setWindowAlpha(true) applied when the popup
        // opened.
        datePopup = new PopupWindow(datePopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        bindDismissListener(datePopup);
        datePicker = (DatePicker) datePopupView.findViewById(R.id.pop_date_select_date);
        //设置最小日期-不能小于当前时间
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        Log.e("CreateInviteActivity", "initDatePop设置标题");
        ((TextView) datePopupView.findViewById(R.id.pop_date_select_tittle)).setText("日期");
        datePopupView.findViewById(R.id.pop_date_save_date).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = datePicker.getYear();
                // DatePicker months are zero-based, so a picker value of 2 becomes month 3 here.
                // The reverse step is the month - 1 in onClick.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                dateView.setText(CommonUtils.formatDate(year, month, day));
                datePopup.dismiss();
            }
        });
        datePopupView.findViewById(R.id.pop_date_cancel_date).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                datePopup.dismiss();
            }
        });

        //时间popup
        timePopupView = getLayoutInflater().inflate(R.layout.pingan_popwindow_select_time, null);
        timePopup = new PopupWindow(timePopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        bindDismissListener(timePopup);
        // The back key dismisses the time popup. Returning false leaves the event unconsumed, so
        // other handlers still see it.
        timePopupView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (timePopup != null) {
                        Log.e("选择时间弹窗", "点击返回，消失弹窗");
                        timePopup.dismiss();
                    }
                }
                return false;
            }
        });
        timePicker = (TimePicker) timePopupView.findViewById(R.id.pop_time_select_time);
        timeTitleView = (TextView) timePopupView.findViewById(R.id.pop_time_select_tittle);
        timePopupView.findViewById(R.id.pop_time_save_time).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                String time = "";
                // Hour and minute are each padded to two digits. For example, 9 and 5 give
                // "09:05", 14 and 7 give "14:07", 8 and 30 give "08:30", and 14 and 30 give
                // "14:30".
                if (hour < 10 && minute < 10) {
                    time = "0" + hour + ":0" + minute;
                } else if (hour >= 10 && minute < 10) {
                    time = hour + ":0" + minute;
                } else if (hour < 10 && minute >= 10) {
                    time = "0" + hour + ":" + minute;
                } else {
                    time = hour + ":" + minute;
                }
                if (isStartTime) {
                    startTimeView.setText(time);
                } else {
                    endTimeView.setText(time);
                }
                timePopup.dismiss();
            }
        });
        timePopupView.findViewById(R.id.pop_time_cancel_time).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                timePopup.dismiss();
            }
        });
        Log.e("CreateInviteActivity", "initPop2");
    }

    //设置选择时间控件的值
    private void setTimePickerValue(String timeValue) {
        // This expects "hour:minute" text. Callers only pass text longer than four characters,
        // such as "09:05", so an empty or placeholder field leaves the picker unchanged.
        String[] times = timeValue.split(":");
        timePicker.setCurrentHour(Integer.parseInt(times[0]));
        timePicker.setCurrentMinute(Integer.parseInt(times[1]));
    }


    //设置窗口透明度变化
    private void setWindowAlpha(boolean change) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 0.4 dims the activity behind an open popup, and 1 restores it. The change takes effect
        // only once the attributes are set back on the window.
        if (change) {
            params.alpha = 0.4f;
            getWindow().setAttributes(params);
        } else {
            params.alpha = 1f;
            getWindow().setAttributes(params);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // themeEdit's window token stands for the whole activity window, so this hides the
        // keyboard whichever field opened it.
        imm.hideSoftInputFromWindow(themeEdit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pingan_activity_create_invite_date_lin:
                //选择日期
                hideKeyboard();
                // The popup is shown first, and the picker is then moved to any date already
                // chosen. Text of five characters or fewer is skipped. Longer text is split on "-"
                // into year, month and day, and the month is reduced by one for the zero-based
                // picker.
                datePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                setWindowAlpha(true);
                String chooseDate = dateView.getText().toString();
                if (chooseDate != null && chooseDate.length() > 5) {
                    String[] dateStrings = chooseDate.split("-");
                    int year = Integer.parseInt(dateStrings[0]);
                    int month = Integer.parseInt(dateStrings[1]);
                    int day = Integer.parseInt(dateStrings[2]);
                    datePicker.updateDate(year, month - 1, day);
                }
                break;
            case R.id.pingan_activity_create_invite_start_time_lin:
                //选择开始时间
                isStartTime = true;
                timeTitleView.setText("开始时间");
                // The picker is preset from the current start time only when that text looks like
                // a full "hh:mm" value. Otherwise the picker keeps its previous value.
                if (startTimeView.getText().toString().length() > 4) {
                    setTimePickerValue(startTimeView.getText().toString());
                }
                timePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                setWindowAlpha(true);
                break;
            case R.id.pingan_activity_create_invite_end_time_lin:
                //选择结束时间
                timeTitleView.setText("结束时间");
                isStartTime = false;
                if (endTimeView.getText().toString().length() > 4) {
                    setTimePickerValue(endTimeView.getText().toString());
                }
                timePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                setWindowAlpha(true);
                break;
            case R.id.pingan_activity_create_invite_players:
                Intent intent = new Intent();
                // The "from" extra of 1 and request code 1 identify this caller to
                // ShowPersonActivity. The answer is read in onActivityResult.
                intent.putExtra("from", 1);
                intent.setClass(this, ShowPersonActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any result with RESULT_OK fills invitees from the
        // "id" and "name" extras. A null name leaves the shown text unchanged while the id is
        // still replaced.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            invitees[0] = bundle.getString("id");
            invitees[1] = bundle.getString("name");
            if (invitees[1] != null) {
                playersView.setText(invitees[1]);
            }
        }
    }

    /**
     * 提交邀约
     */
    private void submitInvite() {
        // The flag is set before the request is built, and each callback path below clears it
        // again.
        submitting = true;
        RequestParams params = new RequestParams();
        params.put("theme", themeEdit.getText().toString().trim());
        params.put("date", dateView.getText().toString().trim());
        params.put("startTime", startTimeView.getText().toString().trim());
        params.put("endTime", endTimeView.getText().toString().trim());
        params.put("invitees", invitees[0]);
        params.put("remark", remarkEdit.getText().toString().trim());
        Log.e("创建邀约请求", "url:" + createInviteUrl + " 参与人:" + invitees[0]);

        ApiClient.postWithTenant(createInviteUrl, params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                // A loading dialog that cannot be cancelled blocks further input until a response
                // or failure hides it.
                showLoadingCanNotCelable();
                super.onStart();
            }

            @Override
            public void onSuccess(int status, JSONObject response) {
                super.onSuccess(status, response);
                try {
                    Log.e("创建邀约返回", response.toString());
                    JSONObject resultObject = new JSONObject(response.toString());
                    hideLoading();
                    String code = resultObject.getString("code");
                    // The flag is cleared before the branches, so every parsed code allows a new
                    // submit. Code 0 finishes with a success toast, and code 2 (partial conflict)
                    // also finishes as a success. Codes 1, 3 and 4 show a toast and keep the form.
                    // Any other code shows nothing.
                    submitting = false;
                    if (CommonUtils.isZero(code)) {
                        finishWithResult(0);
                    } else {
                        if (code.equals("1")) {
                            Toast.makeText(getApplicationContext(), "内部错误，创建邀约失败", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("2")) {
                            finishWithResult(2);
                        } else if (code.equals("3")) {
                            Toast.makeText(getApplicationContext(), "参与人全部冲突，创建邀约失败", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("4")) {
                            Toast.makeText(getApplicationContext(), "该时间段内你已有邀约，创建邀约失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that cannot be parsed still hides the loading dialog, clears the
                    // submitting flag and tells the user that creation failed.
                    hideLoading();
                    submitting = false;
                    Toast.makeText(getApplicationContext(), "创建邀约失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Log.e("创建邀约返回", "失败");
                // On network failure the form stays as it is, so the user can submit again.
                hideLoading();
                ToastUtils.showToast(CreateInviteActivity.this, "网络异常,创建邀约失败");
                submitting = false;
            }
        });
    }

    private void finishWithResult(int type) {
        Intent intent = new Intent();
        // Only types 0 and 2 attach a "toast" message. Every call returns RESULT_OK to the caller,
        // whichever type it is given.
        if (type == 0) {
            intent.putExtra("toast", "新建邀约成功");
        } else if (type == 2) {
            intent.putExtra("toast", "部分参与人冲突,新建邀约成功");
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    private void bindDismissListener(PopupWindow popupWindow) {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This runs on every dismissal, including save, cancel and the back key, so the
                // dimming never outlasts the popup.
                setWindowAlpha(false);
            }
        });
    }
}
