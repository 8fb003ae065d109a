/*
 * Shows a paged list of professional teams fetched from the server and opens a detail screen for
 * the tapped row. onCreate builds the views and calls loadBranches in mode 1 for the first page.
 * Scrolling to the footer calls it in mode 2 to append the next page, and pull-to-refresh calls it
 * in mode 3. The shared page counter starts at 1 and advances after each non-empty page, while
 * canLoadMore and loading gate further scroll-triggered requests. Each row is a map with brankId,
 * brhName and simIntroduce keys, read by both the adapter and the click handler.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.adapter.BranchAdapter;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefessionalBranchListActivity extends NmafFragmentActivity {
	private PullToRefreshListViewGai branchListView;
	private BranchAdapter branchAdapter;
	private List<HashMap<String, String>> branches;
	private View footerView;
	private TextView footerText;
	private ProgressBar footerProgress;
	/**
	 * Next page number to request. It is incremented only when a page returns at least one item,
	 * so after an empty page the same page number is requested on the next scroll.
	 */
	private int page;
	String branchUrl = CommonUtils.sessionKey+"mobile/branch/pro_bank_info/list";
	private boolean loading = false;
	/**
	 * Cleared when a mode-2 request starts and set again on any parsed response or failure, so
	 * another scroll to the bottom cannot start a second page request meanwhile.
	 */
	private boolean canLoadMore = true;	//判断加载是否完成
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_branch_list);
		branches = new ArrayList<HashMap<String,String>>();
		page = 1;
		initViews();
		loadBranches(1);
		
		branchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				//列表第0项为下拉刷新头部
				if(position >= 1 && branches.size()> (position-1)){
					Intent intent = new Intent();
					intent.putExtra("brankId", branches.get(position-1).get("brankId"));
					intent.putExtra("brhName", branches.get(position-1).get("brhName"));
					intent.setClass(PrefessionalBranchListActivity.this,PerfessionalBranchActivity.class);
					startActivity(intent);
				}
				
			}
		});
	}
	
	/**
	 * A value of 0 shows the fetching text and 1 the no-results text; any other value leaves the
	 * text unchanged. The view is registered as the list's empty view, so the list shows it only
	 * while it has no rows.
	 */
	private void showEmptyView(int what){
		View emptyView = findViewById(R.id.pingan_activity_branch_list_lv_empty);
		TextView emptyViewText = (TextView) findViewById(R.id.pingan_activity_branch_list_txt_empty);
		//正在获取专业团队列表
		if(what==0){
			emptyViewText.setText("正在获取专业团队");
		}else if(what==1){
			//没有查询到专业团队
			emptyViewText.setText("没有查询到专业团队");
		}
		branchListView.setEmptyView(emptyView);
	}
	
	private void initViews(){
		//设置标题
		final TextView title = (TextView) findViewById(R.id.pingan_head_tittle);
		title.setText("专业团队");
		//隐藏右侧按钮
		findViewById(R.id.pingan_head_right_lin).setVisibility(View.INVISIBLE); 
		findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		//支行列表
		branchListView = (PullToRefreshListViewGai) findViewById(R.id.prefessional_branch_list);
		// The footer is hidden until a mode-2 load starts, and it is added before any adapter is
		// set on the list.
		footerView = getLayoutInflater().inflate(R.layout.listview_footer2, null);
		footerProgress=(ProgressBar)footerView.findViewById(R.id.listview_foot_progress);
		footerText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		footerView.setVisibility(View.GONE);
		branchListView.addFooterView(footerView);
		branchListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		branchListView.setOnScrollListener(new AbsListView.OnScrollListener() { 
			  public void onScrollStateChanged(AbsListView view,
                                               int scrollState) {
				  // Forwards the event so the pull-to-refresh list still tracks scroll state while
				  // this listener is installed.
				  branchListView.onScrollStateChanged(view, scrollState);
				 
				 if (branches.size() == 0 ) {  //列表为空时不加载更多
						return;
					}
				boolean loadMore = false;
				try{
					// More data is wanted only when the footer is the last visible row; any
					// exception counts as not being at the bottom.
					if(view.getPositionForView(footerView) == view.getLastVisiblePosition()){
						loadMore = true;
					}
				}catch(Exception e){
					loadMore = false;
				}

				
				//上拉加载
				if (loadMore && canLoadMore) {
					Log.e("专业支行", "上啦加载;" + loading);
					// The footer text changes on every qualifying scroll, even while a load is
					// already running.
					footerText.setText(R.string.load_ing);
					if(!loading){
						Log.e("专业支行", "上啦加载,请求数据");
						loadBranches(2);
					}
				}
			  } 
			  public void onScroll(AbsListView view, int firstVisibleItem,
                                   int visibleItemCount, int totalItemCount) {
				  branchListView.onScroll(view, firstVisibleItem,
		                    visibleItemCount, totalItemCount);
			} 
		});
		
		//支行列表下拉刷新
		branchListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// In mode 3, loadBranches returns before building a request, so a pull only closes
				// the refresh header and the rows stay as they are.
				loadBranches(3);
				Log.e("专业支行", "下拉刷新");
			}
		});
	}
	
	//请求专业团队列表
	private void loadBranches(final int what){
		//请求开始，置为加载中
		loading = true;
		Log.e("专业支行", "请求数据:"+branchUrl);
		// Mode 2 shows the footer and blocks further scroll loads until a response or failure
		// arrives.
		if (what== 2) {
			footerView.setVisibility(View.VISIBLE);
			canLoadMore = false;
		} else if (what== 3) {
			branchListView.onRefreshComplete();
			loading = false;
			return;
		}
		RequestParams params = new RequestParams();
		params.put("page", page);
		ApiClient.postWithTenant(branchUrl, params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The fetching text is only visible while the list is empty, because showEmptyView
				// registers it as the empty view.
				showEmptyView(0);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				Log.e("支行列表", response.toString());
				try {
					JSONObject json = new JSONObject(response.toString());
					if(CommonUtils.isZero(json.getString("code"))){
						JSONArray jobs = json.getJSONArray("data");
						// For an empty data array, mode 1 shows the no-results text. Mode 2 keeps
						// the footer visible with the already-loaded text and hides its spinner.
						// The page counter is not advanced in either case.
						if(jobs.length()==0){
							//假如返回到列表项为0
							if(what== 1){
								showEmptyView(1);
							}else if(what== 2){
								//没有加载到数据
								footerView.setVisibility(View.VISIBLE);
								footerProgress.setVisibility(View.GONE);
								footerText.setText(getResources().getString(R.string.already_load_data));
								canLoadMore = true;
								branchListView.onRefreshComplete();
							}
							loading = false;
							return;
						}
						// Each element's id is stored under brankId. A missing key throws
						// JSONException, caught below, and any items already added stay in the
						// list.
						for(int i=0;i<jobs.length();i++){
							JSONObject jsonItem = (JSONObject) jobs.get(i);
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("brankId", jsonItem.getString("id"));
							item.put("brhName", jsonItem.getString("brhName"));
							item.put("simIntroduce", jsonItem.getString("simIntroduce"));
							branches.add(item);
						}
						//分页页数+1
						page++;
						// A mode-2 load can only start on a non-empty list, so branchAdapter was
						// already created by mode 1. The adapter wraps the shared branches list,
						// so the rows appended above appear after notifyDataSetChanged.
						if(what== 2){
							branchAdapter.notifyDataSetChanged();
							footerView.setVisibility(View.GONE);
						 //设置列表的适配器
						}else if(what== 1){
							branchAdapter = new BranchAdapter(PrefessionalBranchListActivity.this, branches);
							branchListView.setAdapter(branchAdapter);
							footerView.setVisibility(View.GONE);
						}
					}
					//请求结束后允许再次加载
					canLoadMore = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				//请求出错后允许再次加载
				canLoadMore = true;
				footerView.setVisibility(View.GONE);
			}
		});
		//刷新完成
		branchListView.onRefreshComplete();
		loading = false;
	}
}
