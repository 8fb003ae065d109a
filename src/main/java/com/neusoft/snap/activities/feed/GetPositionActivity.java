/*
 * Shows a list of groups or departments fetched from the server and returns the id of the tapped
 * entry to the caller. The intent's "positiontype" extra picks the title, the URL and the JSON key
 * used to read the reply. loadPositions fills the list from an asynchronous API reply, and the
 * item listener sets RESULT_OK with "positionflag" and closes the screen. With no network the
 * screen shows a toast and closes at once.
 */
package com.neusoft.snap.activities.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.adapter.SelectableMapAdapter;
import com.neusoft.snap.reponse.PositionResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPositionActivity extends NmafFragmentActivity {
	private ListView positionListView;
	private List<Map<String, String>> positions;
	private final String groupsUrl = "microblog/obtain/groups";
	private final String departmentsUrl = "microblog/obtain/departments";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_positon);
		// loadPositions returns true only when the network check fails, so the activity finishes
		// right away; otherwise it stays open until the reply arrives.
		boolean flag = loadPositions();
		if (flag) {
			finish();
		}
	}

	/**
	 * 初始化标题并请求列表，无网络时返回true
	 */
	public boolean loadPositions() {
		TextView selecttitle = (TextView) this.findViewById(R.id.selecttitle);
		positionListView = (ListView) this.findViewById(R.id.positionlistview);

		// 判断跳转的页面类型 true-群，false-部门
		boolean positiontype = this.getIntent().getBooleanExtra("positiontype", true);
		String url = null;
		// key names the array in the reply that PositionResponse.getList reads, so it must match
		// the URL chosen in the same branch.
		final String key;
		if (positiontype) {
			selecttitle.setText(getResources().getString(R.string.choosepublicqun));
			key = "groups";
			url = groupsUrl;
		} else {
			selecttitle.setText(getResources().getString(R.string.choosepublicbumen));
			url = departmentsUrl;
			key = "departments";
		}

		if (!NetworkUtils.isNetworkAvailable()) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
			return true;
		}else{
			// 发送请求查询群或部门
			ApiClient.getApi(url, null, new JsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject responseJson) {
					try {
						// A nonzero code leaves the list empty with no message; the screen stays
						// open until exit is tapped.
						if (responseJson.getInt("code") == 0) {
							positions = PositionResponse.getList(responseJson, key);
							positionListView.setAdapter(new SelectableMapAdapter(GetPositionActivity.this, positions, null));
							positionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									Intent data = new Intent();
									// Group entries carry "groupId" and department entries carry
									// "deptId"; whichever key is present supplies the returned id.
									data.putExtra("positionflag", positions.get(position).containsKey("groupId") ? positions.get(position).get("groupId") : positions.get(position).get("deptId"));
									setResult(Activity.RESULT_OK, data);
									finish();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Failures are ignored, so the list simply stays empty.
				@Override
				public void onFailure(Throwable arg0, String arg1) {
				}
			});
			return false;
		}
	}

	public void exit(View v) {
		finish();
	}
}
