/*
 * Edits one text value in one of three modes, chosen from the launching Intent's extras: a
 * collection remark when COLLECTION_DETAIL_ID is present, a group-application reject reason when
 * APPLY_GROUP_REFUSE_INFO is present, and otherwise a named profile field. onCreate finds the
 * views, wires the listeners and only then configures the mode. The mode fields collectionId,
 * applyId and applyGroup decide which submit method runs from both the title bar's right button
 * and the exit dialog. Each submit method checks the network and posts to a server URL; when the
 * response code is "0" it returns or broadcasts the new value and finishes.
 */
package com.neusoft.snap.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.util.RegexPatterns;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.utils.DisplayUtils;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.reponse.ApplyGroupResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：编辑界面，提供编辑个人信息字段、收藏备注和拒绝入群申请理由的功能
 */
public class EditInfoActivity extends NmafFragmentActivity {

	private SnapTitleBar titleBar;

	private EditText inputEditText;
	private TextView labelView;
	private Button clearButton;
	private TextView countView;
	private TextView tipView;

	/**
	 * Set only in profile-field mode and null in the other two, so the field-specific checks in
	 * this class never match there.
	 */
	private String fieldName;
	/**
	 * Starting text of the input; confirmExit compares the current input with it to decide whether
	 * anything changed.
	 */
	private String remark = "";
	private String collectionId; // 个人收藏备注点击传来的id
	private ApplyGroupResponse applyGroup; // 用于取得群组申请的id，若此id不为空，则是编辑拒绝信息
	/**
	 * Emptied for an application that is already finished, so that no submit branch fires in
	 * reject mode.
	 */
	private String applyId; // 申请  ID

	/**
	 * Maps profile field keys to their titles; filled only in profile-field mode.
	 */
	private HashMap<String, String> fieldLabels = new HashMap<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        findViews();
        setListeners();
        // Runs last because it writes into the views found by findViews, and its setText calls
        // already fire the text watcher added in setListeners.
        loadIntentData();
	}

	private void loadIntentData() {
		Intent data = getIntent();
		// Extras are checked in a fixed order: a collection id wins over reject info, and anything
		// else falls through to profile-field editing.
		if (data.hasExtra("COLLECTION_DETAIL_ID")) {
			titleBar.getTitleView().setText("编辑备注");
			collectionId = data.getStringExtra("COLLECTION_DETAIL_ID");
			remark = data.getStringExtra("COLLECTION_DETAIL_REMARK");
			inputEditText.setText(remark);
		}else if (data.hasExtra("APPLY_GROUP_REFUSE_INFO")) {
			titleBar.setRightLayoutText("发送");
			labelView.setVisibility(View.VISIBLE);
			applyGroup = (ApplyGroupResponse) data.getSerializableExtra("APPLY_GROUP_REFUSE_INFO");
			// If the extra is null, only the send label and the label view are changed, and the
			// title and input keep their defaults.
			if (applyGroup != null) {
				applyId = applyGroup.applyId;
				titleBar.setTitle("拒绝申请");
				inputEditText.setSingleLine(false);
				inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
				clearButton.setVisibility(View.GONE);
				// Status "2" is the value submitRejectReason sends for a rejection. For "2" or "5"
				// the stored reject message is shown read-only, the send label is blanked and
				// applyId is emptied, so with applyGroup set the right button matches no branch.
				if (TextUtils.equals(applyGroup.status, "2")|| TextUtils.equals(applyGroup.status,"5")) {
					applyId = "";
					inputEditText.setEnabled(false);
					remark = applyGroup.rejectMessage;
					inputEditText.setText(remark);
					titleBar.setRightLayoutText("");
				}
			}
		}else {
			initFieldLabels();
			fieldName = data.getStringExtra("edit_field_name");
			remark = data.getStringExtra("edit_field_value");
			// A missing or unknown field name falls back to the generic title.
			if (!TextUtils.isEmpty(fieldName) && fieldLabels.containsKey(fieldName)) {
				titleBar.getTitleView().setText(fieldLabels.get(fieldName));
			}else {
				titleBar.getTitleView().setText("修改");
			}
			inputEditText.setText(remark);
			// Phone-like fields get a number keyboard and a 25-character cap. None of the
			// following branches matches them, so this filter stays in place.
			if (TextUtils.equals(fieldName, "mobilephone") || TextUtils.equals(fieldName, "telephone") || TextUtils.equals(fieldName, "fax")) {
				inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
			}
			if (TextUtils.equals(fieldName, "name")) {
				inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
				tipView.setText("最多支持20个字");
			}else if (TextUtils.equals(fieldName, "email")|| TextUtils.equals(fieldName, "company")) { // 邮箱
				inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
				tipView.setText("最多支持40个字");
			}else if (TextUtils.equals(fieldName, "workPlace") || TextUtils.equals(fieldName, "introduce")) { // 工作地点
				inputEditText.setSingleLine(false);
				inputEditText.setHeight(DisplayUtils.dip2px(getActivity(), 200.0F));
				clearButton.setVisibility(View.GONE);
				inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
			}
		}
		// The 120 matches the LengthFilter set for these fields; for example, an existing
		// 30-character signature shows 还可输入 90 个字. In the other modes fieldName is null, so
		// countView is never made visible here.
		if (TextUtils.equals(fieldName, "introduce") || TextUtils.equals(fieldName, "workPlace")) { // 个人签名、工作地点
			countView.setVisibility(View.VISIBLE);
			String valueEx = "还可输入 "+ (120 - remark.length()) +" 个字";
			countView.setText(valueEx);
		}
	}

	private void initFieldLabels() {
		fieldLabels.put("name", "用户名");
		fieldLabels.put("mobilephone", "手机号");
		fieldLabels.put("introduce", "个人签名");
		fieldLabels.put("telephone", "工作电话");
		fieldLabels.put("email", "电子邮件");
		fieldLabels.put("gender", "性别");
		fieldLabels.put("workPlace", "工作地点");
		fieldLabels.put("fax", "传真");
		fieldLabels.put("company", "公司");
	}

	private void setListeners() {
		titleBar.getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});

		titleBar.getRightLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dispatches in the same order as loadIntentData: remark, then reject reason, then
				// profile field. A finished application (applyGroup set, applyId empty) matches
				// nothing, so the click is ignored.
				if (!TextUtils.isEmpty(collectionId)) {
					submitRemark();
				}else if (!TextUtils.isEmpty(applyId)) {
					submitRejectReason(); // 提交拒绝理由
				}else if (applyGroup == null) {
					submitFieldEdit();
				}
			}
		});

		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The count always uses 120, the cap for introduce and workPlace, and is updated
				// in every mode; for example, 5 typed characters gives 115.
				String value = "还可输入 "+ (120 - s.length()) +" 个字";
				countView.setText(value);
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputEditText.setText("");
			}
		});
	}

	private void confirmExit() {
		// TextUtils.equals compares the remark string with the Editable's characters, so unchanged
		// text exits at once and any change asks whether to save.
		if (TextUtils.equals(remark, inputEditText.getText())) {
			finish();
		}else {
			final ConfirmDialog confirmDialog = new ConfirmDialog(EditInfoActivity.this);
			confirmDialog.setTitle("保存");
			confirmDialog.setMessage("确定保存修改?");
			confirmDialog.setCancelText("取消");
			confirmDialog.setConfirmText("确定");
			confirmDialog.setOnConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming reuses the send button's dispatch, so the screen closes only if
					// the chosen request later reports code "0".
					if (!TextUtils.isEmpty(collectionId)) {
						submitRemark();
					}else if (!TextUtils.isEmpty(applyId)) {
						submitRejectReason(); // 提交拒绝理由
					}else if (applyGroup == null) {
						submitFieldEdit();
					}
				}
			});
			confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel discards the edit and closes without sending anything.
					finish();
				}
			});
			confirmDialog.show();
		}
	}

	private void findViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.edit_info_title_bar);
		inputEditText = (EditText) findViewById(R.id.edit_info_et);
		labelView = (TextView) findViewById(R.id.edit_info_lable); 
		clearButton = (Button) findViewById(R.id.edit_info_clear);
		countView = (TextView) findViewById(R.id.edit_info_text_count);
		tipView = (TextView) findViewById(R.id.edit_info_tip);
	}

	private void submitFieldEdit() {

		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtils.showToast(this, getResources().getString(R.string.network_error));
		}else {
			final String value = inputEditText.getText().toString();
			// An empty name is refused, but an empty value for any other field skips validation
			// and is sent, which lets the user clear that field.
			if (TextUtils.equals(fieldName, "name") && TextUtils.isEmpty(value)) {
				ToastUtils.showToast(this, "请输入内容");
			}else {
				if (TextUtils.isEmpty(value) || validateValue(value)) {
					RequestParams params = new RequestParams();
					params.put("fieldName", fieldName);
					params.put("fieldValue", value);
					// Goes through the shared IM HTTP client, while the remark and reject submits
					// use ApiClient.postWithTenant.
					ImHelper.getHttpClient().request(ApiUrls.getModifyUserInfoUrl(), params, new JsonResponseHandler() {
						@Override
						public void onStart() {
							showLoading();
						}
						@Override
						public void onSuccess(JSONObject data) {
							hideLoading();
							try {
								// Only code "0" hands the new value and field name back with
								// RESULT_OK; other codes leave the screen open without a message.
								if (TextUtils.equals("0", data.getString("code"))) {
									Intent intent = new Intent();
									intent.putExtra("edit_field_value", value);
									intent.putExtra("edit_field_name", fieldName);
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onFailure(Throwable error, String content) {
							hideLoading();
							ToastUtils.showToast(EditInfoActivity.this, getResources().getString(R.string.network_error));
						}
					});
				}
			}
		}
	}

	/**
	 * Shows a toast and returns false at the first failing rule. Fields with no rule here, such as
	 * company, workPlace, introduce and gender, always pass.
	 */
	private boolean validateValue(String value) {
		if (TextUtils.equals(fieldName, "name")) { //（昵称）汉字、字母、数字、“_”“-”“.”符号
			// Accepts any run, including an empty one, of characters in 4E00–9FA5 or FE30–FFA0,
			// ASCII letters, digits, '-', '_' and '.'; for example, 张三_01 passes and "a b" fails
			// on the space.
			if (!value.matches("^([\\u4E00-\\u9FA5]|[\\uFE30-\\uFFA0]|[a-zA-Z0-9-_.])*$")) {
				ToastUtils.showToast(this, "只允许输入汉字、字母、数字、“_”“-”“.”符号");
				return false;
			}
		}else if (TextUtils.equals(fieldName, "email")) { //（邮箱）邮箱格式校验
			if (!RegexPatterns.EMAIL_ADDRESS.matcher(value).matches()) {
				ToastUtils.showToast(this, "邮件格式不正确");
				return false;
			}
		}else if (TextUtils.equals(fieldName, "mobilephone")) { // （手机号码）
			// Requires exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits. For
			// example, 15912345678 and 16912345678 pass and 12912345678 fails.
			if (!value.matches("[1][3-9]\\d{9}")) {
				ToastUtils.showToast(this, "手机号码格式不正确");
				return false;
			}
		}else if (TextUtils.equals(fieldName, "telephone") || TextUtils.equals(fieldName, "fax")) {
			// Accepts 1 to 20 digits, parentheses or hyphens; for example, (010)-12345678 passes
			// and 010 1234 fails on the space.
			if (!value.matches("^[0-9()-]{1,20}$")) {
				ToastUtils.showToast(this, "号码格式不正确");
				return false;
			}
		}
		return true;
	}

	/**
	 * 提交备注
	 */
	private void submitRemark() {
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtils.showToast(this, getResources().getString(R.string.network_error));
		}else {
			// The remark is sent even when empty, so a remark can be cleared.
			final String value = inputEditText.getText().toString();
			RequestParams params = new RequestParams();
			params.put("id", collectionId);
			params.put("remarks", value);
			ApiClient.postWithTenant(ApiUrls.getEditCollectionRemarkUrl(), params, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(JSONObject data) {
                    hideLoading();
                    try {
                        // The server's msg is shown whatever the code, so failures are reported
                        // here too.
                        ToastUtils.showToast(EditInfoActivity.this, data.getString("msg"));
                        if (TextUtils.equals("0", data.getString("code"))) {
                            Intent intent = new Intent();
                            // On success the new remark goes back to the caller and an
                            // EditCollectRemark event is broadcast before the screen closes.
                            intent.putExtra("COLLECTION_DETAIL_REMARK", value);
                            UIEvent uiEvent = new UIEvent();
                            uiEvent.setType(UIEventType.EditCollectRemark);
                            UIEventManager.getInstance().broadcast(uiEvent);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    hideLoading();
                    ToastUtils.showToast(EditInfoActivity.this, getResources().getString(R.string.network_error));
                }
            });
		}
	}

	/**
	 * 提交拒绝理由
	 */
	private void submitRejectReason() {
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtils.showToast(this, getResources().getString(R.string.network_error));
		}else {
			RequestParams params = new RequestParams();
			params.put("applyId", applyId);
			params.put("status", "2"); // 2：拒绝
			params.put("message", inputEditText.getText());
			ApiClient.postWithTenant(ApiUrls.getHandleGroupApplyUrl(), params, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(JSONObject data) {
                    hideLoading();
                    try {
                        ToastUtils.showToast(EditInfoActivity.this, data.getString("msg"));
                        if (TextUtils.equals("0", data.getString("code"))) {
                            // 通知更新列表
                            UIEvent uiEvent = new UIEvent();
                            uiEvent.setType(UIEventType.RefreshGroupApplyList);
                            // Marks the shared applyGroup object as rejected in place and attaches
                            // it under the key ApplyGroupResponse to the RefreshGroupApplyList
                            // event.
                            applyGroup.status = "2";
                            applyGroup.rejectMessage = inputEditText.getText().toString();
                            uiEvent.putData("ApplyGroupResponse", applyGroup);
                            UIEventManager.getInstance().broadcast(uiEvent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A failed request only hides the loading indicator, with no toast, and the
                    // screen stays open.
                    hideLoading();
                }
            });
		}
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}
}
