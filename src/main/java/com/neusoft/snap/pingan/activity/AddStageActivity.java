/*
 * Lets the user fill in or edit a project stage (name, end date, aim, progress) and returns it to
 * the calling screen as an activity result. onCreate binds the views, prefills them from the
 * intent when the type extra is 2, and builds one date-picker popup that is reused for every date
 * tap. Tapping the date hides the keyboard, dims the window and opens the popup on the current
 * date text. Its save button writes a formatted date back into dateText, and any dismissal
 * restores full opacity. The header's right button runs submit, which validates the fields in a
 * fixed order and finishes with RESULT_OK and a bundle that includes an estimated row height.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.pingan.utils.CommonUtils;

/**
 * 项目阶段编辑页面
 */
public class AddStageActivity extends NmafFragmentActivity implements View.OnClickListener {

    /*** 保存项目阶段信息 ***/
    private TextView nameText, dateText, aimText, progressText;
    private PopupWindow popupWindow;
    private DatePicker datePicker;
    private View popupView, contentView;
    /**
     * Read from the "position" extra (default 1) and handed back unchanged in the result, so the
     * caller knows which stage entry to replace.
     */
    private int position;// 项目阶段位置
    /**
     * Read from the "type" extra (default 1); 2 means an existing stage is being edited, and the
     * value is echoed back in the result.
     */
    private int type;    // 阶段样式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pingan_activity_add_project_stage);
        // This is the page's own content view, attached to the window. It is used only as the anchor
        // view passed to showAtLocation when the date popup opens.
        contentView = findViewById(android.R.id.content);

        // initViews must run before initData, because initData writes into the TextViews that
        // initViews looks up.
        initViews();
        initData();

        initPopupWindow();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.pingan_head_txt_tittle);
        titleText.setText("项目阶段");
        findViewById(R.id.pingan_head_txt_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        nameText = (TextView) findViewById(R.id.pingan_activity_add_stage_name);
        dateText = (TextView) findViewById(R.id.pingan_activity_add_stage_date);
        aimText = (TextView) findViewById(R.id.pingan_activity_add_stage_aim);
        progressText = (TextView) findViewById(R.id.pingan_activity_add_stage_progress);
        findViewById(R.id.pingan_head_txt_right).setOnClickListener(this);
        dateText.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = this.getIntent();
        type = intent.getIntExtra("type", 1);
        position = intent.getIntExtra("position", 1);
        // Only the edit case prefills; any other type leaves the layout's initial text, which
        // submit then validates.
        if (type == 2) {//如果是修改阶段数据
            // 获取上一页面传送的数据
            nameText.setText(intent.getStringExtra("name"));
            dateText.setText(intent.getStringExtra("date"));
            aimText.setText(intent.getStringExtra("aim"));
            progressText.setText(intent.getStringExtra("progress"));
        }
    }

    /**
     * 初始化日期PopupWindow
     */
    private void initPopupWindow() {
        popupView = getLayoutInflater().inflate(R.layout.pingan_popwindow_select_date, null);
        // The last argument makes the popup focusable, so it takes key input while shown.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Registered once here; the listener restores full window opacity whenever the popup
        // closes, whether by save, cancel or any other dismissal.
        setPopupDismissListener(popupWindow);
        datePicker = (DatePicker) popupView.findViewById(R.id.pop_date_select_date);
        // Sets the minimum to one second before now, so days before today cannot be picked while
        // today stays selectable.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        TextView titleText = (TextView) popupView.findViewById(R.id.pop_date_select_tittle);
        titleText.setText("选择日期");

        popupView.findViewById(R.id.pop_date_save_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int year = datePicker.getYear();
                // DatePicker months are zero-based, so a picker month of 0 becomes 1 before
                // formatting.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();

                // The text written here is what submit validates and what the date tap parses back
                // when the popup is reopened.
                dateText.setText(CommonUtils.formatDate(year, month, day));
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.pop_date_cancel_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's token from this window will do; nameText's is used to hide the soft keyboard
        // before the popup appears.
        imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0); // 强制隐藏键盘
    }

    /**
     * 控制背景半透明
     *
     * @param bFlag 是否半透明
     */
    private void setBackgroundAlpha(boolean bFlag) {
        // Changes the alpha of the whole activity window: 0.4 dims the page behind the popup and 1
        // restores it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (bFlag) {
            params.alpha = 0.4f;
            getWindow().setAttributes(params);
        } else {
            params.alpha = 1f;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pingan_head_txt_right:
                submit();
                break;
            case R.id.pingan_activity_add_stage_date:
                // 隐藏键盘
                hideKeyboard();
                // The popup is centred on the page's content view, and the window is dimmed only
                // after it is shown.
                popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                setBackgroundAlpha(true);

                String date = dateText.getText().toString();
                // Only text longer than five characters is parsed, and it must split on '-' into
                // numeric year, month and day; shorter text leaves the picker at its current date.
                if (date != null && date.length() > 5) {
                    String[] ymd = date.split("-");
                    int year = Integer.parseInt(ymd[0]);
                    int month = Integer.parseInt(ymd[1]);
                    int day = Integer.parseInt(ymd[2]);
                    // Converts the stored one-based month back to the picker's zero-based month,
                    // e.g. a month of 3 becomes 2.
                    datePicker.updateDate(year, month - 1, day);
                }

                break;
            default:
                break;
        }
    }

    /**
     * 提交新阶段
     */
    private void submit() {
        String name = nameText.getText().toString().trim();
        String date = dateText.getText().toString().trim();
        String aim = aimText.getText().toString().trim();
        String progress = progressText.getText().toString().trim();
        // Checks run in this order and stop at the first failure with a toast: name 1 to 49
        // characters, a date other than CommonUtils.unsetText, aim 1 to 249 characters, progress
        // at most 249 characters (it may be empty). All lengths are measured after trimming.
        if (name.length() > 0) {
            if (name.length() < 50) {
                if (date.length() > 0 && !date.equals(CommonUtils.unsetText)) {
                    if (aim.length() > 0) {
                        if (aim.length() < 250) {
                            if (progress.length() < 250) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("type", type);
                                bundle.putInt("position", position);
                                //赋值阶段高度参数
                                int aimLines = aimText.getLineCount();
                                int progressLines = progressText.getLineCount();
                                // A line count of 0, as returned when the view has no layout yet,
                                // is treated as one line.
                                aimLines = aimLines == 0 ? 1 : aimLines;
                                progressLines = progressLines == 0 ? 1 : progressLines;
                                //aim length
                                if (aim.length() < 16) {//控件宽度为一行显示字符15个
                                    aimLines = 1;
                                } else if (aim.length() > 15 && aim.length() < aimLines * 15) {
                                    aimLines = (aim.length() / 15) + 1;
                                }
                                //progress length
                                if (progress.length() < 16) {//控件宽度为一行显示字符15个
                                    progressLines = 1;
                                } else if (progress.length() > 15 && progress.length() < progressLines * 15) {
                                    progressLines = (progress.length() / 15) + 1;
                                }
                                // Example: an aim of 20 characters (2 lines) and a progress of 10
                                // characters (1 line) give a height of 3.
                                bundle.putInt("height", aimLines + progressLines);
                                bundle.putString("name", nameText.getText().toString().trim());
                                bundle.putString("date", dateText.getText().toString().trim());
                                bundle.putString("aim", aimText.getText().toString().trim());
                                bundle.putString("progress", progressText.getText().toString().trim());
                                intent.putExtras(bundle);
                                // The caller reads type, position, height and the four trimmed
                                // strings from these extras.
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "阶段进度不能超过250个字", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "阶段目标不能超过250个字", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "阶段目标不能为空", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "阶段结束时间不能为空", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "阶段名称不能超过50个字", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "阶段名称不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置PopupWindow关闭监听
     *
     * @param popupWindow
     */
    private void setPopupDismissListener(PopupWindow popupWindow) {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                setBackgroundAlpha(false);
            }
        });
    }

}
