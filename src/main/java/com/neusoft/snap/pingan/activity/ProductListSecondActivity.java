/*
 * Shows a paged list of feature products for the category given by the "from" extra, packing three
 * products into each list row, with pull-to-refresh and load-more on scroll. onCreate reads the
 * extras, sets the title from the category, wires the list and its footer, then calls
 * loadProducts(1). Scrolling until the footer is the last visible row calls loadProducts(2), and
 * pulling down calls loadProducts(3). The scroll listener and the response handler share the
 * loading, hasMore and page fields, which keep load-more to one request at a time and choose the
 * next page. What back navigation does depends on the "where" extra.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.adapter.ProductAdapter;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  产品列表第二层界面
 */
public class ProductListSecondActivity extends NmafFragmentActivity{
	
	private PullToRefreshListViewGai listView;
	private ProductAdapter adapter;
	/**
	 * Each map is one list row holding up to three products under the keys "1" to "9"; it is
	 * passed to each new ProductAdapter, and load-more appends to it before notifyDataSetChanged.
	 */
	private List<HashMap<String, String>> products;
	private int fromType;//来自哪个第一层的界面
	private int whereFrom;//为1时返回键直接返回上一界面
	
	
	/**
	 * Built once from CommonUtils.sessionKey when the activity is constructed, so a later change
	 * to sessionKey does not reach this instance.
	 */
	private String productListUrl = CommonUtils.sessionKey  + "mobile/featureproduct/list";
	/**
	 * True while a request is pending; the scroll listener checks it so a second load-more is not
	 * sent.
	 */
	private boolean loading = false;
	/**
	 * Cleared when a load-more starts and set again on every response path of that request, so the
	 * scroll listener cannot trigger another load-more in between.
	 */
	private boolean hasMore = true;
	private View footerView;//尾部
	/**
	 * Next page number to request; it starts at 1 and advances only after a non-empty page arrives
	 * for flag 1 or 2.
	 */
	private int page = 1;
	private TextView footerText;
	private ProgressBar footerProgress;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_product_list_second);
		
		//初始化参数
		products = new ArrayList<HashMap<String,String>>();
		// Defaults to 0 when absent, which matches no case in initTitleBar and leaves the title
		// text as the layout has it.
		fromType = getIntent().getIntExtra("from", 0);
		whereFrom = getIntent().getIntExtra("where", 0);
		
		
		Log.e("传过来的数据", "from:" + fromType + "  where:" + whereFrom);
		
		//标题栏
		initTitleBar();
		//初始化列表
		initListView();
		//获取数据
		loadProducts(1);
		
	}
	/**
	 * 设置item的点击的回调
	 */
	private void setItemClickCallback(){
		// Registered only after the first non-empty load, because adapter is created there;
		// position indexes a row map in products.
		adapter.setOnItemClickListener(new ProductAdapter.OnProductClickListener() {
			@Override
			public void onItemClick(int position, String name, String id) {
				Log.e("回调的位置","position:" + position +" name: " + name + " id:" + id );
				Intent intent = new Intent();
				intent.putExtra("id", products.get(position).get(id));
				intent.putExtra("name", products.get(position).get(name));
				
				intent.setClass(ProductListSecondActivity.this, ProductActivity.class);
				startActivity(intent);
				
				
			}
		});
		
		
	}
	
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar(){
		TextView title = (TextView)findViewById(R.id.pingan_head_tittle);
		//返回键
		findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		
		//标题设置
		switch (fromType) {
		case 1:
			title.setText("支付结算类");
			break;
			
		case 2:
			title.setText("现金管理类");
			break;
		case 3:
			title.setText("优化财务报表类");
			break;
			
		case 4:
			title.setText("资金增值类");
			break;
			
		case 5:
			title.setText("进出口贸易融资类");
			break;
			
		case 6:
			title.setText("资本市场融资类");
			break;
			
		case 7:
			title.setText("特色类业务");
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 初始化listView
	 */
	private void initListView(){
		listView = (PullToRefreshListViewGai)findViewById(R.id.product_second_list);
		// 底部-加载更多
		footerView = getLayoutInflater().inflate(R.layout.listview_footer2,
				null);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.listview_foot_progress);
		footerText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		// The footer starts hidden and is shown only while loading more or after a further page
		// comes back empty.
		footerView.setVisibility(View.GONE);
		listView.addFooterView(footerView);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		
		// 设置滚动监听事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(AbsListView view,
									int scrollState) {
								
								// Forwarded first so the pull-to-refresh view keeps its own scroll
								// tracking.
								listView.onScrollStateChanged(view, scrollState);
								
								// 数据为空--不用继续下面代码了
								if (products.size() == 0) {
									return;
								}
								
								boolean isLastRow = false;
								
								// The footer counts as reached when its position equals the last
								// visible position; any exception from the lookup counts as not
								// reached.
								try {
									// 最后一条
									if (view.getPositionForView(footerView) == view
											.getLastVisiblePosition()) {
										isLastRow = true;
									}
								} catch (Exception e) {
									isLastRow = false;
								}
								
								
								
								if (isLastRow && hasMore) {
									footerText.setText(R.string.load_ing);		
									// 判断是否正在加载
									if (!loading) {
										loadProducts(2);
									}
								}
							}
							
							@Override
							public void onScroll(AbsListView view,
									int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
								listView.onScroll(view, firstVisibleItem,
										visibleItemCount, totalItemCount);
							}
						});
		
		//设置刷新的监听
		listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadProducts(3);
				
			}
		});
		
	}
	
	
	/**
	 * 更新界面的提示  0：正在获取   1：无数据   2：获取失败
	 */
	private void updateEmptyView(int state){
		View emptyView = findViewById(R.id.pingan_activity_product_second_list_lv_empty);
		TextView  emptyText = (TextView)findViewById(R.id.pingan_activity_product_second_list_txt_empty);
		if(state == 0){
			emptyText.setText("正在获取相关产品");
		}else if(state == 1){
			emptyText.setText("没有获取到相关产品");
		}else if(state == 2){
			emptyText.setText("获取相关产品失败");
		}
		
		// The empty view shows only while the adapter has no rows; state selects its text as in the
		// codes above.
		listView.setEmptyView(emptyView);
		
	}
	
	
	/**
	 * 获取产品列表   flag  1：首次加载     2：加载更多      3： 顶部刷新  
	 */
	private void loadProducts(final int flag){
		loading = true;
		// Flag 2 shows the footer and clears hasMore until a response arrives; flag 3 only stops
		// the refresh indicator, resets loading and sends no request.
		if (flag == 2) {
			footerView.setVisibility(View.VISIBLE);
			hasMore = false;
		}else if(flag == 3){
			//停止刷新
			listView.onRefreshComplete();
			loading = false;
			return;
		}
		
		
		RequestParams params = new RequestParams();
		params.put("type", String.valueOf(fromType));
		// Only read here; the response handler advances it after a successful page.
		params.put("page", page);
		Log.e("请求的数据","参数：" + params + "   url:" + productListUrl);
		ApiClient.postWithTenant(productListUrl, params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(int arg0, JSONObject arg1) {
				super.onSuccess(arg0, arg1);
				Log.e("支行列表",arg1.toString());
				try {
					JSONObject object = new JSONObject(arg1.toString());
					String code = object.getString("code");
					Log.e("code： ", code);
					// CommonUtils.isZero(code) decides success; any other code shows a toast and
					// resets the footer, the refresh indicator and the flags.
					if(CommonUtils.isZero(code)){
						JSONArray array = object.getJSONArray("data");
						//数据为空
						if(array.length() == 0){
							// On a first load with no items, an empty adapter is set so the empty
							// view shows the no-products text; on a later page the footer reports
							// that all data is loaded.
							if(flag == 1 || flag == 4 ){
								//提示无数据
								adapter = new ProductAdapter(ProductListSecondActivity.this, products);
								listView.setAdapter(adapter);
								updateEmptyView(1);
							}else {
								//已加载全部数据
								footerView.setVisibility(View.VISIBLE);
								footerProgress.setVisibility(View.GONE);
								footerText.setText(getResources().getString(R.string.already_load_data));
								hasMore = true;
								listView.onRefreshComplete();
							} 
				
							loading = false;
							
						}else {
							// 每行显示3个产品
							int len = array.length() / 3;
							if(array.length() % 3 > 0){
								len ++;
							}
							Log.e("数据返回成功 ", "len: "+len);
							for(int i = 0; i < len; i ++){
								HashMap<String, String> map = new HashMap<String, String>();
								for(int j = i * 3; j < (i + 1) * 3 && j < array.length(); j ++){
									JSONObject obj = (JSONObject)array.get(j);
									
									// j % 3 picks the slot within the row, so name, productId and
									// imgPath go to keys 1 to 3, 4 to 6 or 7 to 9.
									if(j % 3 == 0){
										map.put("1", obj.getString("name"));
										map.put("2", obj.getString("productId"));
										map.put("3", obj.getString("imgPath"));
									}else if(j % 3 == 1){
										map.put("4", obj.getString("name"));
										map.put("5", obj.getString("productId"));
										map.put("6", obj.getString("imgPath"));
									}else if(j % 3 == 2){
										map.put("7", obj.getString("name"));
										map.put("8", obj.getString("productId"));
										map.put("9", obj.getString("imgPath"));
									}
									
								}
								products.add(map);
								Log.e("data长度", "" + products.size());
							}
							
							// Flag 1 builds the adapter and registers the click callback; flag 2
							// only notifies the existing adapter, so it needs an earlier flag 1
							// load.
							if(flag == 1){
								adapter = new ProductAdapter(ProductListSecondActivity.this,products);
								listView.setAdapter(adapter);
								Log.e("获取数据之后", "设置回调:" + products.size());
								setItemClickCallback();
								
								page++;
							}else if(flag == 2){
								//加载更多
								page++;
								adapter.notifyDataSetChanged();
								footerView.setVisibility(View.GONE);
								
							} 
							hasMore = true;
							listView.onRefreshComplete();
							loading = false;
							
						}
						
					}else {
						//后台数据错误
						Toast.makeText(getApplicationContext(), "获取数据出错,后台正在努力中", Toast.LENGTH_SHORT).show();
						hasMore = true;
						footerView.setVisibility(View.GONE);
						listView.onRefreshComplete();
						loading = false;
						
					}
					
				} catch (JSONException e) {
					// Any missing field in an item ends parsing here; rows already added stay in
					// products, and the empty view shows the failure text.
					e.printStackTrace();
					Log.e("json解析错误","json解析错误");
					hasMore = true;
					footerView.setVisibility(View.GONE);
					updateEmptyView(2);
					loading = false;
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				hasMore = true;
				footerView.setVisibility(View.GONE);
				updateEmptyView(2);
				loading = false;
			}
	
		});
		
	}
	@Override
	public void onBackPressed() {
		// With where equal to 1 the normal back behaviour runs; otherwise ProductListActivity is
		// started with where = 2 and this activity finishes.
		if(whereFrom == 1  ){
			super.onBackPressed();
		}else {
			Intent intent = new Intent();
			intent.putExtra("where", 2);
			intent.setClass(this, ProductListActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	
	
	
}
