/*
 * Lets the user turn an already chosen set of members into either an ordinary group or a team
 * group. The selected and excluded user id lists arrive as intent extras. A checkbox switches team
 * mode on or off, recolours the team name and introduction rows, and decides whether tapping them
 * does anything. The name and introduction are edited in TeamGroupEditActivity, started for result
 * with request codes 101 and 102, and written back in onActivityResult. The create button passes
 * the lists to ContactHelper, either as a team group with name and introduction or as a group of
 * type "1".
 */
package com.neusoft.snap.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.group.team.TeamGroupEditActivity;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.ToastUtils;

import java.util.ArrayList;

public class CreateGroupActivity extends NmafFragmentActivity implements View.OnClickListener {

    private SnapTitleBar titleBar;
    private CheckBox teamCheckBox;
    private TextView teamNameLabel, teamNameText, introduceLabel, introduceText;
    private Button createButton;
    /**
     * This field starts false and mirrors the checkbox. onClick reads it to gate the two editors
     * and to choose which create call runs.
     */
    private boolean teamEnabled;


    /**
     * Both initial empty lists are replaced in readIntentExtras. getStringArrayListExtra returns
     * null when an extra is absent, so these fields can end up null.
     */
    ArrayList<String> selectedUserIds = new ArrayList<>();
    ArrayList<String> excludeUserIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_group_activity);
        initViews();
        setListeners();
        readIntentExtras();
    }

    private void readIntentExtras() {
        SelectHelper.pushActivity(this);
        selectedUserIds = getIntent().getStringArrayListExtra("mySelectUserIds");
        excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
    }

    private void setListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateGroupActivity.this.finish();
            }
        });

        teamCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is copied into a field because onClick has no other access to
                // it.
                teamEnabled = isChecked;
                int textColor;
                if (teamEnabled) {
                    // Enabled rows turn black and disabled rows take the hint colour. The rows
                    // stay clickable, but onClick ignores them while team mode is off.
                    textColor = ContextCompat.getColor(CreateGroupActivity.this, R.color.common_text_color_black);
                } else {
                    textColor = ContextCompat.getColor(CreateGroupActivity.this, R.color.search_hint_color);
                }

                teamNameLabel.setTextColor(textColor);
                teamNameText.setTextColor(textColor);
                introduceLabel.setTextColor(textColor);
                introduceText.setTextColor(textColor);
            }
        });

        // 使这个监听生效的是下面的这个接口
        teamNameLabel.setOnClickListener(this);
        // Every row view and the create button share this activity's onClick, which dispatches on
        // view id.
        teamNameText.setOnClickListener(this);
        introduceLabel.setOnClickListener(this);
        introduceText.setOnClickListener(this);

        createButton.setOnClickListener(this);
    }


    /**
     * 初始化界面
     */
    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.create_group_top_title_bar);
        teamCheckBox = (CheckBox) findViewById(R.id.create_group_team_chk);
        teamNameLabel = (TextView) findViewById(R.id.create_group_team_name_txt);
        teamNameText = (TextView) findViewById(R.id.create_group_team_name_et);
        introduceLabel = (TextView) findViewById(R.id.create_group_team_introduce_txt);
        introduceText = (TextView) findViewById(R.id.create_group_team_introduce_et);

        createButton = (Button) findViewById(R.id.create_group_btn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped. Code 101 comes from openNameEditor and 102
        // from openIntroEditor, and both read the edited text from the "result_from_edit" extra.
        if (RESULT_OK == resultCode) {
            if (101 == requestCode) {
                teamNameText.setText(data.getStringExtra("result_from_edit"));
            } else if (102 == requestCode) {
                introduceText.setText(data.getStringExtra("result_from_edit"));
            }
        }
    }


    /**
     * @param v 类型 {@link android.view.View}
     */
    @Override
    public void onClick(View v) {
        // 拦截快速重复点击
        if (ClickUtils.isFastDoubleClick()) {
            // The early return applies to every view, so two quick taps on create cannot start two
            // creations.
            return;
        }

        switch (v.getId()) {
            case R.id.create_group_btn:
                if (teamEnabled) {
                    String teamName = teamNameText.getText().toString();
                    // Only the team name is required. A blank or whitespace-only name stops
                    // creation, while the introduction may be empty.
                    if (StringUtils.isBlank(teamName)) {
                        ToastUtils.showToast(getActivity(), "您还没输入团队名称");
                    } else {
                        ContactHelper.createTeamGroup(getActivity(), selectedUserIds, excludeUserIds, "", teamName, introduceText.getText().toString());

                    }
                } else {
                    ContactHelper.startCreateGroupOfType(getActivity(), selectedUserIds, excludeUserIds, "1");
                }

                break;
            // The label and its value share a case, so tapping either one opens the same editor.
            case R.id.create_group_team_introduce_et:
            case R.id.create_group_team_introduce_txt:
                if (teamEnabled) {
                    openIntroEditor();
                }
                break;
            case R.id.create_group_team_name_et:
            case R.id.create_group_team_name_txt:
                if (teamEnabled) {
                    openNameEditor();
                }
                break;
        }
    }

    /**
     * 打开团队简介编辑界面
     */
    private void openIntroEditor() {
        Intent intent = new Intent(this, TeamGroupEditActivity.class);
        Bundle b = new Bundle();
        b.putString("title_bar_title", "团队简介");
        b.putString("edit_text_tip", "输入团队简介，不超过200个字");
        // The editor starts from the current trimmed introduction, allows multiple lines and caps
        // input at 200 characters.
        b.putString("edit_text", introduceText.getText().toString().trim());
        b.putBoolean("single_line", false);
        b.putInt("char_max", 200);
        intent.putExtras(b);
        startActivityForResult(intent, 102);
    }

    private void openNameEditor() {
        Intent intent = new Intent(this, TeamGroupEditActivity.class);
        Bundle b = new Bundle();
        b.putString("title_bar_title", "团队名称");
        b.putString("edit_text_tip", "输入团队名称，不超过16个字");
        b.putString("edit_text", teamNameText.getText().toString().trim());
        b.putBoolean("single_line", true);
        // The name editor is single-line with a 16-character cap. Request code 101 routes its
        // result to teamNameText.
        b.putInt("char_max", 16);
        intent.putExtras(b);
        startActivityForResult(intent, 101);
    }

}
