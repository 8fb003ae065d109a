/*
 * Shows one project's details and its list of stages, and opens the stage editor for the current
 * stage. onCreate reads Id, Name, Type and Launch from the intent and shows the status.
 * loadProjectInfo then posts the project id, fills the text fields, builds the steps list and its
 * adapter, and reveals the edit button when the server marks the project editable. The edit button
 * reads currentStep, editable and steps, which only that response sets, and starts
 * ModifyProjectActivity for a result; a successful result is passed back to this activity's caller
 * with its toast text. A static instance field exposes the current activity.
 */
package com.neusoft.snap.pingan.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.adapter.ProjectAdapter;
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
 * 项目详情界面
 */
public class ProjectActivity extends NmafFragmentActivity {
	/**
	 * Set in onCreate and cleared in onDestroy while it still points to this instance.
	 */
	public static ProjectActivity instance = null;

	// 控件
	private TextView nameText;
	private TextView statusText;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView promoterText;// 发起人
	private TextView playersText;// 参与人
	private TextView reportersText;// 汇报人
	private TextView remarkText;
	private TextView editButton;//编辑按钮

	// 中间进度界面
	private MyListView stepList;
	private ProjectAdapter stepAdapter;
	private List<HashMap<String, String>> steps;

	// 项目id
	private String projectId;
	
	//当前步骤
	private String currentStep;
	
	private int projectType = 0;//项目状态 (1：正常     2:  完成    3:中止)
	
	// url
	String infoUrl = CommonUtils.sessionKey + "mobile/project/info";
	
	private boolean editable = false;//是否可以编辑
	/**
	 * Parsed from currentExplainer in the response and passed on to the editor as isDelayMan.
	 */
	private int delayExplainer = 1;//  当前说明人标识
	private int launchType = 1;//启动的类型
	private int rowHeight;// 行高

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_project);

		instance = this;
		
		// 获取行高
		SharedPreferences sp = getSharedPreferences(
				CommonUtils.sharedPrefName, 0);
		int itemHeight = sp.getInt(CommonUtils.windowItemKey,
				50);
		// The row height is 84% of the stored item height; with the default of 50 this gives (int)
		// 42.0 = 42.
		rowHeight = (int) (itemHeight
				* 0.84);
		Log.e("屏幕高度", " 行高:" + rowHeight);
		// 初始化集合
		steps = new ArrayList<HashMap<String, String>>();

		// 初始化控件
		initViews();
		Log.e("初始化view", "成功");

		projectId = getIntent().getStringExtra("Id");
		nameText.setText(getIntent().getStringExtra("Name"));
		// Type and Launch must be numeric strings; Integer.parseInt throws on null or on other
		// text, and onCreate then fails.
		projectType = Integer.parseInt(getIntent().getStringExtra("Type"));
		launchType = Integer.parseInt(getIntent().getStringExtra("Launch"));
		
		//设置状态显示  (1：正常     2:  完成    3:中止)
		if(projectType == 1){
			statusText.setText("正常");
		}else if(projectType == 2){
			statusText.setText("完成");
		}else if(projectType == 3){
			statusText.setText("中止");
		}
		
		
		loadProjectInfo();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// 标题头
		findViewById(R.id.pingan_act_project_left_lin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onBackPressed();
					}
				});
		
		 //编辑项目
        editButton = (TextView) findViewById(R.id.pingan_act_project_right_lin);
        // Hidden until the response reports projectStats as 1.
        editButton.setVisibility(View.INVISIBLE);  //  设置不显示
        editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("点击编辑项目", "点击编辑项目 ");
				// Only a normal project (type 1) that the server marked editable opens the editor;
				// in every other case the click does nothing.
				if(projectType == 1 && editable){
					//获取当前步骤      position从0开始     step 从1开始
					int position = Integer.parseInt(currentStep);
                    Log.e("当前阶段", "step: " + position + "  Data:" + steps.size());
                    String dateStr = steps.get(position - 1).get("date");
					//点击跳转进入编辑项目
                    Intent intent = new Intent();
                    intent.putExtra("id", projectId); //项目id
                    intent.putExtra("step", currentStep);//步骤信息
                    intent.putExtra("name", steps.get(position - 1).get("name"));//项目步骤名称
                    intent.putExtra("date", dateStr);//步骤日期
                    intent.putExtra("launch", launchType);  //   启动类型
                    intent.putExtra("aim", steps.get(position - 1).get("aim"));
                    intent.putExtra("progress", steps.get(position - 1).get("progress"));
                    intent.putExtra("isDelayMan", delayExplainer);
                    intent.putExtra("reason", steps.get(position - 1).get("reason"));
                    intent.setClass(ProjectActivity.this, ModifyProjectActivity.class);
                    // Request code 1 is the one onActivityResult checks for.
                    startActivityForResult(intent, 1);
                    
				}
			}
		});

		// 基本信息
		nameText = (TextView) findViewById(R.id.pingan_activity_project_project_name);
		statusText = (TextView) findViewById(R.id.pingan_activity_project_project_status);
		startTimeText = (TextView) findViewById(R.id.pingan_activity_project_start_time);
		endTimeText = (TextView) findViewById(R.id.pingan_activity_project_end_time);
		promoterText = (TextView) findViewById(R.id.pingan_activity_project_promoter);
		playersText = (TextView) findViewById(R.id.pingan_activity_project_players);
		reportersText = (TextView) findViewById(R.id.pingan_activity_project_report_persion);
		remarkText = (TextView) findViewById(R.id.pingan_activity_project_remark);

		// 中间进度界面
		stepList = (MyListView) findViewById(R.id.pingan_activity_project_lv);

	}

	/**
	 * 获取项目的详情
	 */
	private void loadProjectInfo() {
		RequestParams params = new RequestParams();
		params.put("proId", projectId);

		Log.e("项目详情", "url:" + infoUrl + " ID:" + projectId);
		ApiClient.postWithTenant(infoUrl, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int arg0, JSONObject arg1) {
				super.onSuccess(arg0, arg1);

				try {
					JSONObject object = new JSONObject(arg1.toString());

					Log.e("单个项目获取数据", arg1.toString());
					String code = object.getString("code");
					// A non-zero code is ignored: no field is filled and no message is shown.
					if (CommonUtils.isZero(code)) {
						JSONObject info = object.getJSONObject("data");
						// 基本信息

						int edit = Integer.parseInt( info.getString("projectStats"));
						currentStep = info.getString("currentStep");
						startTimeText.setText(info.getString("startDate"));
						endTimeText.setText(info.getString("endDate"));
						remarkText.setText(info.getString("remark"));
						promoterText.setText(info.getString("createPer"));
						delayExplainer = Integer.parseInt(info.getString("currentExplainer"));
						StringBuffer sb = new StringBuffer();
						JSONArray array = info.getJSONArray("players");
						// Each name is followed by ";", so ["A","B"] becomes "A;B;"; the buffer is
						// emptied before it is reused for the reporters.
						for (int i = 0; i < array.length(); i++) {
							sb.append(array.get(i) + ";");
						}
						playersText.setText(sb.toString());
						sb.delete(0, sb.length());
						array = info.getJSONArray("reporters");
						for (int i = 0; i < array.length(); i++) {
							sb.append(array.get(i) + ";");
						}
						reportersText.setText(sb.toString());

						// 中间步骤
						array = info.getJSONArray("projectStageInfoVOs");
						// Stages are added in server order, and the edit button reads them by
						// currentStep - 1.
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = (JSONObject) array.get(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("name", obj.getString("name"));
							map.put("step", obj.getString("proStaSeq"));
							map.put("date", obj.getString("proStageDate"));
							map.put("aim", obj.getString("target"));
							map.put("progress", obj.getString("progress"));
							map.put("type", obj.getString("proStaStatus"));
							map.put("delayDate", obj.getString("delayDate"));
							map.put("person", obj.getString("explainer"));
							map.put("reason", obj.getString("delayReason"));
							steps.add(map);
						}
						if(edit == 1){
							editable = true;
							editButton.setVisibility(View.VISIBLE);
						}

						stepAdapter = new ProjectAdapter(ProjectActivity.this,
								steps);
						stepList.setAdapter(stepAdapter);

						// 强制给nameText获取焦点
						 nameText.setFocusable(true);   
		                 nameText.setFocusableInTouchMode(true);
		                 nameText.requestFocus();
		                 nameText.requestFocusFromTouch();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				// On a network failure only a toast is shown, and the edit button stays hidden.
				Toast.makeText(getApplicationContext(), "获取数据失败",
						Toast.LENGTH_SHORT).show();
			}

		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is read without a null check, so a RESULT_OK from the editor must come with an
		// intent; its toast text becomes this activity's result before it finishes.
		if(resultCode == Activity.RESULT_OK  && requestCode == 1){
			
			//提示
			Intent intent = new Intent();
			intent.putExtra("toast", data.getStringExtra("toast"));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

}
