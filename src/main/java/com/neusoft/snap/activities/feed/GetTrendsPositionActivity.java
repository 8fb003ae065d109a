/*
 * Lets the user choose who can see a post (everyone, one group or one department) and returns that
 * choice to the caller. positionFlag holds the current choice, either "open" for everyone or a
 * group or department id. defaultFlag marks when "open" is the active choice, and scopeType
 * records which kind of list was opened last. moreQun and moreBumen fetch a list into a dialog,
 * and tapping an entry updates these fields and swaps the "all" box's background. exit, also
 * reached by Back while the dialog is hidden, returns the id, name and scopeType as RESULT_OK.
 */
package com.neusoft.snap.activities.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.adapter.SelectableMapAdapter;
import com.neusoft.snap.reponse.PositionResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.NetworkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择动态的公开范围：全部、群或部门
 */
public class GetTrendsPositionActivity extends NmafFragmentActivity {
	private ListView positionListView;
	/**
	 * Holds "open" while "all" is the active choice and is cleared when a list entry is tapped;
	 * finishWithResult falls back to it when it is given no id.
	 */
	private String defaultFlag = null;
	private CheckBox allCheckBox;
	private Dialog positionDialog;
	private String positionFlag = null;
	private String positionName;
	private List<Map<String, String>> positions;
	private final String openFlag = "open";
	private final int defaultType = 1;
	private final String groupsUrl = "microblog/obtain/groups";
	private final String departmentsUrl = "microblog/obtain/departments";
	/**
	 * Stays null until moreQun or moreBumen runs, so a choice of "all" made without opening a list
	 * returns a null scopeType.
	 */
	private String scopeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_info);

		initDialog();
	}

	public void initDialog() {
		positionDialog = new Dialog(this, R.style.TipDialog);
		positionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		positionDialog.setContentView(R.layout.selection_dialog);
		// 取消按钮的监听
		TextView cancleBtn = (TextView) positionDialog.findViewById(R.id.cancel_btn);
		positionListView = (ListView) positionDialog.findViewById(R.id.positionlistview);
		cancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				positionDialog.dismiss();
			}
		});
		// A flag passed in by the caller restores an earlier choice; without one, "all" is
		// preselected.
		positionFlag = this.getIntent().getStringExtra("positionFlag");
		allCheckBox = (CheckBox) findViewById(R.id.positionall);
		// 初始化参数
		if (positionFlag == null) {
			positionFlag = openFlag;
			defaultFlag = openFlag;
		}
		// The box starts checked only when the restored choice is "open"; a restored group or
		// department id leaves it unchecked.
		allCheckBox.setChecked(positionFlag.equals(openFlag));
	}

	public void setAll(View v) {
		// Does nothing if "all" is already the active choice, so repeated taps leave the state
		// unchanged.
		if (!openFlag.equals(defaultFlag)) {
			defaultFlag = openFlag;
			positionFlag = openFlag;
			allCheckBox.setBackgroundResource(R.drawable.select);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes a chosen id from a child screen straight back to this screen's caller; a canceled
		// result or a missing id is ignored.
		if (Activity.RESULT_OK == resultCode && data.getStringExtra("positionflag") != null) {
			finishWithResult(data.getStringExtra("positionflag"));
		}
	}

	public void finishWithResult(String positionFlag) {
		Intent data = new Intent();
		if (positionFlag == null) {
			positionFlag = defaultFlag;
		}
		data.putExtra("positionflag", positionFlag);
		data.putExtra("scopeType", scopeType);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * 选择群
	 */
	public void moreQun(View view) {
		// scopeType is set before the request, so it records the list that was opened even if the
		// user then cancels the dialog.
		scopeType = "02";
		TextView selecttitle = (TextView) positionDialog.findViewById(R.id.selecttitle);
		selecttitle.setText(getResources().getString(R.string.choosepublicqun));
		requestPositions(groupsUrl, "groups");
	}

	/**
	 * 选择部门
	 */
	public void moreBumen(View view) {
		scopeType = "03";
		TextView selecttitle = (TextView) positionDialog.findViewById(R.id.selecttitle);
		selecttitle.setText(getResources().getString(R.string.choosepublicbumen));

		requestPositions(departmentsUrl, "departments");
	}

	public void exit(View v) {
		Intent data = new Intent();
		// positionName is set only when a list entry is tapped.
		data.putExtra("positionflag", positionFlag);
		data.putExtra("positionName", positionName);
		data.putExtra("scopeType", scopeType);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	public void requestPositions(String url, String key) {
		fetchPositions(url, key);
	}

	public void fetchPositions(String url, final String key) {
		if (!NetworkUtils.isNetworkAvailable()) {
			CommonUtils.showConfirmDialog(this, getResources().getString(R.string.network_error));
		} else {
			ApiClient.getApi(url, null, new JsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject responseJson) {
					try {
						// A reply that arrives after the screen was closed shows nothing.
						if (responseJson.getInt("code") == 0 && !isFinishing()) {
							positions = PositionResponse.getList(responseJson, key);
							// The current positionFlag goes to the adapter so that the entry
							// chosen earlier can be shown as selected.
							SelectableMapAdapter adapter = new SelectableMapAdapter(GetTrendsPositionActivity.this, positions, positionFlag);
							positionListView.setAdapter(adapter);
							positionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Clearing defaultFlag lets a later setAll take effect again
									// and stops finishWithResult from falling back to "open".
									defaultFlag = null;
									positionFlag = positions.get(position).containsKey("groupId") ? positions.get(position).get("groupId") : positions.get(position).get("deptId");
									positionName = positions.get(position).get("name");
									allCheckBox.setBackgroundResource(R.drawable.notselect);
									positionDialog.dismiss();
								}
							});
							// The dialog opens only after a successful reply, so a nonzero code
							// leaves the screen as it was.
							positionDialog.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					// A failed request only shows a toast; the dialog is not opened.
					Toast.makeText(GetTrendsPositionActivity.this, getResources().getString(R.string.getdataunsuccess), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open dialog; a second Back returns the current choice as RESULT_OK
		// rather than canceling.
		if (positionDialog.isShowing()) {
			positionDialog.dismiss();
		} else {
			exit(null);
		}
	}
}
