/*
 * Lets the user create a project: a name, start and end dates, a remark, a participant and a
 * reporter picked in ShowPersonActivity, and an ordered stage list built in AddStageActivity.
 * Tapping the header's right button validates the form and posts it to the server. Both dates come
 * from one shared popup DatePicker, whose save handler fills the start or end field according to
 * dateTarget, set just before the popup opens. Child screens report back through onActivityResult
 * with request codes 1 (stage editor), 2 (participant) and 3 (reporter), which fill stageList and
 * participantIds. On a zero result code the activity returns RESULT_OK with a toast message to its
 * caller and finishes.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.pingan.adapter.ProjectStageAdapter;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.views.MyListView;
import com.neusoft.snap.utils.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建项目Activity
 */
public class CreateProjectActivity extends NmafFragmentActivity implements
		OnClickListener {
	private EditText projectNameEdit;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView playersText;
	private LinearLayout playersLayout;
	private TextView reportPersonText;
	private LinearLayout reportPersonLayout;
	private EditText remarkEdit;
	private View rootView;

	private LinearLayout addStageLayout;// 新增阶段布局

	private View datePopView;
	private PopupWindow datePopup;// 日期选择器
	private DatePicker datePicker;
	private TextView dateTitleText;// 日期选择标题
	/**
	 * Set in onClick right before the popup is shown and read by the save handler; any value other
	 * than 1 or 2 leaves both date fields unchanged.
	 */
	private int dateTarget;// 选择器作用目标(1：开始日期，2：结束日期)

	/**
	 * Evaluated once when the activity instance is created, from the CommonUtils.sessionKey prefix
	 * plus the fixed path.
	 */
	private String projectAddUrl = CommonUtils.sessionKey + "mobile/project/add";
	/**
	 * Each slot stays null until the matching selection returns RESULT_OK in onActivityResult;
	 * validation checks the displayed names, not these ids, and submitProject sends them as
	 * players and reporters.
	 */
	private String[] participantIds = new String[2];// 0：项目参与人，1：项目汇报人

	private MyListView stageListView;
	private ProjectStageAdapter stageAdapter;
	/**
	 * Each entry maps name, date, aim, progress and height to strings, and list order is stage
	 * order; the adapter was given this same list, so each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, String>> stageList;

	/**
	 * True from the start of submitProject until a response callback runs; the submit branch in
	 * onClick skips submitProject while it is true, so repeated taps send no duplicate posts.
	 */
	private boolean submitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_create_project);
		// Clears shared state held by SnapApplication on entry; onDestroy clears it again together
		// with the group and pending contact collections.
		SnapApplication.bindInstance().clear();
		initView();
		// Must follow initView, because the popup's save handler writes into the date texts that
		// initView looks up.
		initDatePopup();
		initStageList();
	}

	private void initView() {
		((TextView) findViewById(R.id.pingan_head_txt_tittle)).setText("新建项目");
		findViewById(R.id.pingan_head_txt_left).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// The decor view is the anchor used to show the date popup centred over the whole window.
		rootView = getWindow().getDecorView();
		projectNameEdit = (EditText) findViewById(R.id.pingan_activity_create_project_project_name);
		startTimeText = (TextView) findViewById(R.id.pingan_activity_create_project_start_time);
		endTimeText = (TextView) findViewById(R.id.pingan_activity_create_project_end_time);
		playersText = (TextView) findViewById(R.id.pingan_activity_create_project_players_txt);
		reportPersonText = (TextView) findViewById(R.id.pingan_activity_create_project_report_person_txt);
		addStageLayout = (LinearLayout) findViewById(R.id.pingan_activity_create_project_add_stage);
		remarkEdit = (EditText) findViewById(R.id.pingan_activity_create_project_remark);

		playersLayout = (LinearLayout) findViewById(R.id.pingan_activity_create_project_players_lin);
		reportPersonLayout = (LinearLayout) findViewById(R.id.pingan_activity_create_project_report_person_lin);

		findViewById(R.id.pingan_activity_create_invite_end_time_lin)
				.setOnClickListener(this);
		findViewById(R.id.pingan_activity_create_invite_start_time_lin)
				.setOnClickListener(this);
		playersLayout.setOnClickListener(this);
		reportPersonLayout.setOnClickListener(this);
		findViewById(R.id.pingan_head_txt_right).setOnClickListener(this);
		addStageLayout.setOnClickListener(this);
	}

	/**
	 * 初始化日期选择器
	 */
	private void initDatePopup() {
		datePopView = CreateProjectActivity.this.getLayoutInflater().inflate(
				R.layout.pingan_popwindow_select_date, null);
		// The last argument makes the popup focusable, so it receives touch and key input while
		// shown.
		datePopup = new PopupWindow(datePopView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// popWindow消失监听方法
		datePopup.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				Log.e("时间选择器消失", "改变背景颜色");
				// Runs on every dismissal, whether from save or cancel, and undoes the dimming
				// that onClick applies before showing the popup.
				setWindowAlpha(false);
			}
		});
		datePicker = (DatePicker) datePopView
				.findViewById(R.id.pop_date_select_date);
		// Blocks dates before the current moment, so neither project date can be picked in the
		// past.
		datePicker.setMinDate(System.currentTimeMillis() - 1000);
		Log.e("CreateInviteActivity", "initDatePop设置标题");
		dateTitleText = (TextView) datePopView
				.findViewById(R.id.pop_date_select_tittle);
		datePopView.findViewById(R.id.pop_date_save_date).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						int year = datePicker.getYear();
						// DatePicker months are zero-based, so one is added before formatting;
						// updatePickerDate performs the reverse step.
						int month = datePicker.getMonth() + 1;
						int day = datePicker.getDayOfMonth();
						switch (dateTarget) {
						case 1:
							startTimeText.setText(CommonUtils.formatDate(year,
									month, day));
							break;
						case 2:
							endTimeText.setText(CommonUtils.formatDate(year,
									month, day));
							break;
						}
						datePopup.dismiss();
					}
				});
		datePopView.findViewById(R.id.pop_date_cancel_date)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						datePopup.dismiss();
					}
				});
	}

	/**
	 * 设置窗口背景
	 * 
	 * @param isDark
	 *            是否变暗
	 */
	private void setWindowAlpha(boolean isDark) {
		// Changes the alpha of the whole activity window, not of the popup.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (isDark) {
			lp.alpha = 0.4f;
			getWindow().setAttributes(lp);
		} else {
			lp.alpha = 1.0f;
			getWindow().setAttributes(lp);
		}
	}

	/**
	 * 更新日期选择器显示的日期
	 */
	private void updatePickerDate(String showingDate) {
		// Expects year, month and day separated by "-" in that order, as written back into the
		// date fields by the save handler.
		String[] dateStr = showingDate.split("-");
		int showingYear = Integer.parseInt(dateStr[0]);
		int showingMonth = Integer.parseInt(dateStr[1]);
		int showingDay = Integer.parseInt(dateStr[2]);
		// Converts the one-based month from the text back to DatePicker's zero-based month.
		datePicker.updateDate(showingYear, showingMonth - 1, showingDay);
	}

	// 隐藏软键盘
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The name field's window token identifies this activity's window, so the open keyboard
		// closes whichever field has focus.
		imm.hideSoftInputFromWindow(projectNameEdit.getWindowToken(), 0);
	}

	/**
	 * 初始化阶段列表
	 */
	private void initStageList() {
		stageListView = (MyListView) findViewById(R.id.pingan_activity_create_project_stage_lv);
		stageList = new ArrayList<HashMap<String, String>>();
		stageAdapter = new ProjectStageAdapter(this, stageList);
		stageListView.setAdapter(stageAdapter);
		stageListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Mode 2 reopens the editor prefilled with the tapped stage, and the result later
				// overwrites that same position.
				openStageEditor(2, position);
			}

		});
		stageAdapter
				.setStageDeleteListener(new ProjectStageAdapter.OnStageDeleteListener() {
					@Override
					public void onStageDelete(int position) {
						// The position reported by the adapter is used directly as the stageList
						// index.
						stageList.remove(position);
						stageAdapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pingan_activity_create_invite_end_time_lin:
			dateTitleText.setText("结束日期");
			// Both date rows share the one popup, so dateTarget tells the save handler which text
			// to fill.
			dateTarget = 2;
			String showingDate = endTimeText.getText().toString().trim();
			// Text of five characters or fewer, such as an empty field, leaves the picker on its
			// current date instead of parsing the field.
			if (showingDate != null && showingDate.length() > 5) {
				updatePickerDate(showingDate);
			}
			setWindowAlpha(true);
			datePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			break;
		case R.id.pingan_activity_create_invite_start_time_lin:
			hideKeyboard();
			dateTitleText.setText("开始日期");
			dateTarget = 1;
			showingDate = startTimeText.getText().toString().trim();
			if (showingDate != null && showingDate.length() > 5) {
				updatePickerDate(showingDate);
			}
			setWindowAlpha(true);
			datePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			break;
		case R.id.pingan_activity_create_project_add_stage:
			// The current size is the index a new stage will take; with two stages, for example,
			// the editor is sent position 2.
			openStageEditor(1, stageList.size());
			break;
		case R.id.pingan_activity_create_project_players_lin:
			Intent playersIntent = new Intent();
			// The from extra tells ShowPersonActivity which role is being chosen, and the request
			// code of the same number routes its result in onActivityResult.
			playersIntent.putExtra("from", 2);// 2.项目参与人 3.项目汇报人
			playersIntent.setClass(CreateProjectActivity.this,
					ShowPersonActivity.class);
			startActivityForResult(playersIntent, 2);// 选择好人之后,回到主页面
			break;
		case R.id.pingan_activity_create_project_report_person_lin:
			Intent reportPersonintent = new Intent();
			reportPersonintent.putExtra("from", 3);
			reportPersonintent.setClass(CreateProjectActivity.this,
					ShowPersonActivity.class);
			startActivityForResult(reportPersonintent, 3);
			break;
		// Checks run in this order and the first failure shows its own toast; only when all pass
		// is the project submitted. Each isDateOnOrBefore call puts the date that must not be
		// earlier first: end before start, first stage before start, and project end before the
		// last stage.
		case R.id.pingan_head_txt_right:
			// 参数检查：
			// 1.项目名称不能为空，且小于100字
			if (projectNameEdit.getText().toString().trim().length() > 0) {
				if (projectNameEdit.getText().toString().trim().length() < 100) {
					// 2.开始结束时间不能为空
					if (startTimeText.getText().toString().trim().length() > 0
							&& !startTimeText.getText().toString().trim()
									.equals(CommonUtils.unsetText)) {
						if (endTimeText.getText().toString().trim().length() > 0
								&& !endTimeText.getText().toString().trim()
										.equals(CommonUtils.unsetText)) {
							// 3.结束时间不能小于开始时间
							if (CommonUtils.isDateOnOrBefore(endTimeText
									.getText().toString().trim(), startTimeText
									.getText().toString().trim())) {
								// 4.参与人和汇报人不能为空
								if (playersText.getText().toString().trim()
										.length() > 0) {
									if (reportPersonText.getText().toString()
											.trim().length() > 0) {
										// 5.备注长度不能超过500
										if (remarkEdit.getText().toString()
												.trim().length() < 500) {
											// 6.阶段数不少于2，并小于10
											if (stageList.size() > 1) {
												// Together with the previous check this allows 2 to
												// 9 stages: nine pass, ten show the limit toast. The
												// stage-order check below has no else branch because
												// checkStageDates shows its own toast on failure.
												if (stageList.size() < 10) {
													// 7.项目第一阶段日期应在项目开始日期之后
													if (CommonUtils.isDateOnOrBefore(
															stageList.get(0).get(
																	"date"),
															startTimeText
																	.getText()
																	.toString()
																	.trim())) {
														// 8.后面阶段的日期顺序需正确
														if (checkStageDates()) {
															// 9.所有阶段中的最后一个阶段的日期不能大于项目结束日期
															if (CommonUtils
																	.isDateOnOrBefore(
																			endTimeText
																					.getText()
																					.toString()
																					.trim(),
																			stageList
																					.get(stageList
																							.size() - 1)
																					.get("date"))) {
																// 10.可以提交
																if (!submitting)
																	submitProject();
															} else {
																Toast.makeText(
																		getApplicationContext(),
																		"项目最后阶段日期不能大于项目结束日期",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													} else {
														Toast.makeText(
																getApplicationContext(),
																"项目阶段一日期不能小于开始日期",
																Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast.makeText(
															getApplicationContext(),
															"项目阶段不能超过十个",
															Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												Toast.makeText(
														getApplicationContext(),
														"项目阶段不能小于两个",
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											Toast.makeText(
													getApplicationContext(),
													"备注长度超过500,请重新输入",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(getApplicationContext(),
												"汇报人不能为空",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(getApplicationContext(),
											"参与人不能为空", Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"结束日期不能小于开始日期",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"结束时间不能为空", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "开始时间不能为空",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "项目名称长度超过100,请重新输入",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "项目名称不能为空",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/** 开启添加阶段界面(1:新增 2:修改) */
	private void openStageEditor(int mode, int position) {
		// onActivityResult reads type and position back from the editor's result, so it knows
		// whether to append or to overwrite that index; mode 2 also sends the stage's current
		// fields to prefill the editor.
		Intent addStageIntent = new Intent();
		addStageIntent.putExtra("type", mode);
		addStageIntent.putExtra("position", position);
		if (mode == 2) {
			addStageIntent.putExtra("name", stageList.get(position)
					.get("name"));
			addStageIntent.putExtra("date", stageList.get(position)
					.get("date"));
			addStageIntent.putExtra("aim", stageList.get(position).get(
					"aim"));
			addStageIntent.putExtra("progress",
					stageList.get(position).get("progress"));
		}
		addStageIntent.setClass(CreateProjectActivity.this,
				AddStageActivity.class);
		startActivityForResult(addStageIntent, 1);
	}

	/**
	 * 检查阶段日期顺序是否正确
	 */
	private boolean checkStageDates() {
		// Compares each adjacent pair with the later stage first, and isOk turns true only when
		// the last pair (index stageNum - 2) passes. For three stages, i=0 checks stage 1 against
		// stage 0 and i=1 checks stage 2 against stage 1; any failing pair stops the loop with a
		// toast and false. With fewer than two stages the loop never runs and false returns
		// silently, but onClick only calls this with at least two.
		boolean isOk = false;
		int stageNum = stageList.size();
		for (int i = 0; i < stageNum - 1; i++) {
			if (CommonUtils.isDateOnOrBefore(stageList.get(i + 1).get("date"),
					stageList.get(i).get("date"))) {
				Log.e("时间排序正确", "位置: " + i);
				if (i == (stageNum - 2)) {
					isOk = true;
					Log.e("时间排序正确,并且是最后一个", "位置: " + i + "  isOk:" + isOk);
					break;
				}
			} else {
				Toast.makeText(getApplicationContext(), "项目阶段时间内时间错乱",
						Toast.LENGTH_SHORT).show();
				isOk = false;
				break;
			}
		}
		Log.e("时间排序正确", "返回");
		return isOk;
	}

	private void submitProject() {
		// Set before any request work so that a second tap during the request is skipped by
		// onClick.
		submitting = true;
		RequestParams reqParams = new RequestParams();
		reqParams.put("projectName", projectNameEdit.getText().toString()
				.trim());
		reqParams.put("startDate", startTimeText.getText().toString().trim());
		reqParams.put("endDate", endTimeText.getText().toString().trim());
		reqParams.put("players", participantIds[0]);
		reqParams.put("reporters", participantIds[1]);
		// Each stage map becomes one object, with the stage date sent as endDate and the aim sent
		// as target.
		JSONArray stageArray = new JSONArray();
		JSONObject object;
		try {
			for (int i = 0; i < stageList.size(); i++) {
				object = new JSONObject();
				object.put("name", stageList.get(i).get("name").toString());
				object.put("endDate", stageList.get(i).get("date").toString());
				object.put("target", stageList.get(i).get("aim").toString());
				object.put("progress", stageList.get(i).get("progress")
						.toString());
				stageArray.put(object);
			}
		} catch (JSONException e) {
		}
		Log.e("项目阶段数据", stageArray.toString());
		// The stages travel as one JSON array string under projectStageData, alongside the plain
		// form fields.
		reqParams.put("projectStageData", stageArray.toString());
		reqParams.put("remark", remarkEdit.getText().toString().trim());
		Log.e("创建项目",
				"项目名称："
						+ projectNameEdit.getText().toString()
								.trim() + "url:" + projectAddUrl + " 参与人："
						+ participantIds[0] + " 汇报人：" + participantIds[1]);

		// Both callbacks clear submitting, so the user can submit again after a failure.
		ApiClient.postWithTenant(projectAddUrl, reqParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							JSONObject result = new JSONObject(
									response.toString());
							Log.e("创建项目返回", response.toString());
							String errorCode = result.getString("code");
							submitting = false;
							// A zero code means success: the caller receives RESULT_OK with a
							// toast extra and this screen closes; any other code shows the generic
							// failure toast and leaves the form as it was.
							if (CommonUtils.isZero(errorCode)) {
								// 成功
								Intent intent = new Intent();
								intent.putExtra("toast", "新建项目成功");
								CreateProjectActivity.this.setResult(
										RESULT_OK, intent);
								CreateProjectActivity.this.finish();
							} else {
								showCreateResult(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						submitting = false;
						showCreateResult(0);
					}
				});

	}

	/**
	 * 显示创建结果提示
	 * 
	 * @param result
	 *            1：成功，其他：失败
	 */
	private void showCreateResult(int result) {
		// Any value other than 1 yields the failure text; this activity only ever passes 0.
		String contentString = result == 1 ? "创建项目成功" : "创建项目失败,请重试";
		Toast.makeText(getApplicationContext(), contentString,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// Clears the same shared SnapApplication collections on exit, so their contents do not
		// outlive this screen.
		SnapApplication.bindInstance().clear();
		SnapApplication.getGroupContacts().clear();
		SnapApplication.getPendingContacts().clear();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled child screens change nothing; the request code then decides which kind of
		// result this is.
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			if (requestCode == 2) {// 参与人
				// Stores the id for submission and shows the name; it is the name text that the
				// empty check in onClick inspects.
				participantIds[0] = extras.getString("id");
				playersText.setText(extras.getString("name"));
			} else if (requestCode == 3) {
				participantIds[1] = extras.getString("id");
				reportPersonText.setText(extras.getString("name"));
			} else if (requestCode == 1) {
				int type = extras.getInt("type");
				int position = extras.getInt("position");
				String name = extras.getString("name");
				String date = extras.getString("date");
				String aim = extras.getString("aim");
				String progress = extras.getString("progress");
				// The editor's height extra, reduced by 2, is stored with the stage as a string
				// under the height key.
				int height = extras.getInt("height") - 2;

				if (type == 1) {
					// 新增
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("name", name);
					hashMap.put("date", date);
					// Blank aim or progress is stored as 暂无, so every stage map holds text for
					// both keys that submitProject sends.
					if (aim.length() > 0) {
						hashMap.put("aim", aim);
					} else {
						hashMap.put("aim", "暂无");
					}
					if (progress.length() > 0) {
						hashMap.put("progress", progress);
					} else {
						hashMap.put("progress", "暂无");
					}
					hashMap.put("height", String.valueOf(height));
					stageList.add(hashMap);
				} else if (type == 2) {
					// 修改
					stageList.get(position).put("name", name);
					stageList.get(position).put("date", date);
					if (aim.length() > 0) {
						stageList.get(position).put("aim", aim);
					} else {
						stageList.get(position).put("aim", "暂无");
					}
					if (progress.length() > 0) {
						stageList.get(position).put("progress", progress);
					} else {
						stageList.get(position).put("progress", "暂无");
					}
					stageList.get(position).put("height", String.valueOf(height));
				}
				// Runs after both an add and an edit, so the list view shows the change.
				stageAdapter.notifyDataSetChanged();
			}
		}
	}
}
