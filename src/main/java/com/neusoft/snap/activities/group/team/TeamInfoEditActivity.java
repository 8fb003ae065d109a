/*
 * Edits either a team's introduction or its name on one screen, and the mode depends on whether
 * the launching intent carries an introduction extra. onCreate binds the views and wires the
 * listeners first, then reads the intent, which sets the limit, hint, counter and title for the
 * mode. Leaving by the title bar or by system back goes through confirmExit. It closes at once
 * when the text is unchanged, and otherwise offers to save. Saving posts to the team update API
 * and hands the new text back to the caller as the activity result.
 */
package com.neusoft.snap.activities.group.team;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.utils.DisplayUtils;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件名称：TeamInfoEditActivity
 * 描述：团队信息编辑页面
 */

public class TeamInfoEditActivity extends TeamBaseActivity {
	private SnapTitleBar titleBar;
	private EditText editText;
	private Button clearButton;
	private TextView countText;

	/**
	 * The original values from the intent; confirmExit compares the current text against whichever
	 * one the mode uses.
	 */
	private String teamName, introduce;

	/** true: mode is team's introduce; false: mode is team's name*/
	private boolean isIntroduceMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_info_edit);

		titleBar = (SnapTitleBar) findViewById(R.id.team_info_edit_title_bar);
		editText = (EditText) findViewById(R.id.team_info_edit_et);
		clearButton = (Button) findViewById(R.id.team_info_edit_clear);
		countText = (TextView) findViewById(R.id.team_info_text_count);
		bindListeners();
		initFromIntent();
	}

	@UIEventHandler(UIEventType.GroupExitMsg)
	public void eventOnGroupExit(UIEvent event) {
		String message = (String) event.getData("group_exit_reason_msg");
		final String groupId = (String) event.getData("groupId");
		// teamId is set in initFromIntent, and exit events naming any other team are ignored.
		if (TextUtils.equals(groupId, teamId)) {// 只显示本团队的提示框
			showGroupChangeInfoDialog(message);
		}
	}

	private void bindListeners() {
		// 返回点击事件
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
		// 发送点击事件
		titleBar.setRightLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
				// Submitting is refused up front when offline, so this path only reaches
				// submitEdit with a network.
				if (isNetworkAvailable) {
					submitEdit();
				} else {
					ToastUtils.showToast(TeamInfoEditActivity.this, getString(R.string.network_error));
				}
			}
		});
		// 清空点击事件
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		// 设置文本变化监听器
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts against the 200-character limit of introduction mode; for example, 150
				// characters typed gives 还可输入 50 个字. In name mode the counter is hidden, so its
				// text is never seen.
				String text = "还可输入 " + (200 - s.length()) + " 个字";
				countText.setText(text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void initFromIntent() {
		Intent intent = getIntent();

		teamId = intent.getStringExtra("TEAM_TEAM_ID");
		teamName = intent.getStringExtra("TEAM_TEAM_NAME");

		// 判断Intent传值，如果有团队介绍就是介绍编辑，否则就是名称编辑
		isIntroduceMode = intent.hasExtra("TEAM_INFO_TEAEM_INTRODUCE");
		// Only the presence of the introduce extra decides the mode, even when the introduction is
		// empty.
		if (isIntroduceMode) {
			introduce = intent.getStringExtra("TEAM_INFO_TEAEM_INTRODUCE");
			editText.setText(introduce);
			titleBar.setTitle("编辑团队介绍");
			// Introduction mode uses a 200 dp tall, multi-line, top-aligned box with a live
			// counter and no clear button.
			editText.setSingleLine(false);
			editText.setHeight(DisplayUtils.dip2px(getActivity(), 200f));
			editText.setHint("输入团队简介,不超过200个字");
			editText.setGravity(Gravity.TOP);
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
			clearButton.setVisibility(View.GONE);
			countText.setVisibility(View.VISIBLE);

			String text = "还可输入 " + (200 - introduce.length()) + " 个字";
			countText.setText(text);
		} else {
			editText.setSingleLine(true);
			editText.setText(teamName);
			titleBar.setTitle("编辑团队名称");
			clearButton.setVisibility(View.VISIBLE);
			editText.setHint("输入团队名称,不超过16个字");
			// Typed input is cut at 16 characters, matching the hint.
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			countText.setVisibility(View.GONE);
		}
	}

	private void confirmExit() {
		String str = isIntroduceMode ? introduce : teamName;

		// 没有变更内容直接退出
		if (TextUtils.equals(str, editText.getText())) {
			finish();
			return;
		}

		// 有变更提示用户是否需要保存
		final ConfirmDialog dialog = new ConfirmDialog(TeamInfoEditActivity.this);
		dialog.setTitle("保存");
		dialog.setMessage("确定保存修改?");
		dialog.setCancelText("取消");
		dialog.setConfirmText("确定");
		dialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming only starts the save; submitEdit calls finish only on success, so the
				// page stays open until then.
				dialog.dismiss();
				submitEdit();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				// Cancelling discards the edit and closes the page without setting a result.
				TeamInfoEditActivity.this.finish();
			}
		});
		dialog.show();
	}

	/** 提交修改内容 */
	private void submitEdit() {
		String text = editText.getText().toString();

		// 内容不可以为空
		if (TextUtils.isEmpty(text)) {
			ToastUtils.showToast(TeamInfoEditActivity.this, (isIntroduceMode ? "团队简介" : "团队名称") + "不能为空");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("teamId", teamId);
		// Only the field for the current mode is sent, together with teamId.
		if (isIntroduceMode) {
			params.put("introduce", text);
		} else {
			params.put("name", text);
		}

		ApiClient.postWithTenant(ApiUrls.getTeamDetailUpdateUrl(), params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(JSONObject json) {
				hideLoading();
				// A non-zero code means the server rejected the change: its msg is shown and the
				// page stays open for another try.
				if (json.optInt("code") != 0) {
					ToastUtils.showToast(TeamInfoEditActivity.this, json.optString("msg"));
					return;
				}
				try {
					// 将用户输入的文字带回上个页面
					Intent intent = new Intent();
					if (isIntroduceMode) {
						// The result uses the same extra key the caller used to choose the mode,
						// so the caller reads it back under that key.
						intent.putExtra("TEAM_INFO_TEAEM_INTRODUCE", editText.getText().toString());
					} else {
						String name = editText.getText().toString();
						intent.putExtra("TEAM_TEAM_NAME", name);
						// 修改名称成功后发送消息，更新团队主页标题栏
						UIEvent event = new UIEvent();
						event.putData("TEAM_TEAM_NAME", name);
						event.setType(UIEventType.UpdateTeamMainMsg);
						// TeamMainActivity handles this event by reloading the team home page,
						// which refreshes its title.
						UIEventManager.getInstance().broadcast(event);
					}

					setResult(RESULT_OK, intent);
					// getString throws JSONException when msg is absent; the catch only logs it,
					// so finish is skipped even though the result is already set.
					ToastUtils.showToast(TeamInfoEditActivity.this, json.getString("msg"));
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				hideLoading();
				ToastUtils.showToast(TeamInfoEditActivity.this, errorResponse);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// System back goes through the same unsaved-changes check as the title bar's back button.
		confirmExit();
	}
}
