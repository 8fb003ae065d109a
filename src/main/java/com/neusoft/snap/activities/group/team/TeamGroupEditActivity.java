/*
 * An Android screen for editing one text value of a team group, configured entirely by Intent
 * extras, which returns the edited text to the caller. onCreate runs three steps in order: view
 * lookup, then reading extras into fields and applying them to the views, then attaching
 * listeners. The listeners depend on the singleLine and length fields set in the second step.
 * Confirming validates the text, then finishes with RESULT_OK and the text. A group-exit event for
 * the same teamId opens a dialog.
 */
package com.neusoft.snap.activities.group.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.utils.DisplayUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TeamGroupEditActivity extends NmafFragmentActivity {
    EditText editText;
    SnapTitleBar titleBar;
    TextView tipView;
    Button clearButton;
    private String text;
    /**
     * Filled from the extras and compared with the group id of incoming exit events.
     */
    public String teamId = "";
    private String title = "";
    private String tip = "";
    /**
     * A value of zero turns off the matching check for both this and maxLength.
     */
    private int minLength = 0;
    private int maxLength = 0;
    boolean singleLine = true;
    boolean canBeEmpty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_group_name);
        initViews();
        initData();
        initListeners();
    }

    /**
     * Reacts only when the exiting group's id equals this screen's teamId. TextUtils.equals also
     * accepts null ids.
     */
    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
        String msg = (String) event.getData("group_exit_reason_msg");
        String groupID = (String) event.getData("groupId");
        if(TextUtils.equals(groupID, teamId)) {
            showGroupChangeInfoDialog(msg);
        }
    }

    private void initViews() {
        editText = (EditText)findViewById(R.id.edit_text);
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        tipView = (TextView)findViewById(R.id.edit_info_tip);
        clearButton = (Button)findViewById(R.id.button_clear);

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title_bar_title");
        tip = bundle.getString("edit_text_tip");
        // A missing boolean or int extra reads as false or 0, so single_line must be passed as
        // true explicitly to get single-line mode.
        singleLine = bundle.getBoolean("single_line");
        minLength = bundle.getInt("char_min");
        maxLength = bundle.getInt("char_max");
        text = bundle.getString("edit_text");
        teamId = bundle.getString("TEAM_TEAM_ID");
        canBeEmpty = bundle.getBoolean("edit_text_can_empty",false);

        editText.setText(text);
        titleBar.setTitle(title);
        if(singleLine) {
            editText.setSingleLine(true);
            clearButton.setVisibility(View.VISIBLE);
            tipView.setText(tip);
        }
        else {
            editText.setSingleLine(false);
            editText.setHeight(DisplayUtils.dip2px(getActivity(), 200.0F));
            clearButton.setVisibility(View.GONE);
            // For example, a starting text of 30 characters shows a remaining count of 170.
            String maxLen = "还可输入 " + (200-text.length()) + " 个字";
            tipView.setText(maxLen);
        }
        // LengthFilter truncates typed or pasted input at maxLength characters.
        if(maxLength != 0)
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        // Open the soft keyboard once the screen has been laid out
        final Timer timer = new Timer();
        // Waits 500 ms so the EditText is attached before the keyboard is requested.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
                // The task runs once, and cancelling ends the Timer's thread.
                timer.cancel();
            }
        }, 500);
    }

    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness check runs before the length check, so blank text shows the
                // "cannot be empty" message even when minLength is also unmet.
                if(StringUtils.isBlank(editText.getText().toString()) && !canBeEmpty) {
                    ToastUtils.showToast(getActivity(), title + "不能为空");
                }
                else if(minLength != 0 && editText.getText().length() < minLength) {
                    ToastUtils.showToast(getActivity(), title + "不能少于" + minLength + "个字");
                }
                else {
                    Intent intent = new Intent();
                    // The caller reads the edited text under the result_from_edit key.
                    intent.putExtra("result_from_edit", editText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        if(!singleLine) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // s already holds the changed text, so the count reflects each keystroke. For
                    // example, 12 characters shows 188.
                    String maxLen = "还可输入 " + (200-s.length()) + " 个字";
                    tipView.setText(maxLen);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is visible only in single-line mode.
                editText.setText("");
            }
        });
    }
}
