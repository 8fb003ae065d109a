/*
 * Shows a paged list of feed items for one topic, which is read from the "topic" intent extra and
 * fetched from the "feed/topic" endpoint. onCreate finds the list and the progress overlay, starts
 * the first load in initLists, and then wires the back buttons, footer and list listeners in
 * initViews. Every load goes through loadFeeds with a mode string: "0" for the first load, "1" for
 * pull-to-refresh and "2" for the next page when the footer scrolls into view. The fields page,
 * hasMore and loading are shared between the scroll listener and the network callbacks to decide
 * whether another page is requested.
 */
package com.neusoft.snap.activities.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.FeedListAdapter;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FeedListVO;

import java.util.ArrayList;

import org.json.JSONObject;

public class TopicActivity extends NmafFragmentActivity implements View.OnClickListener {
	public ArrayList<FeedListVO> feedList;
	private TextView headText;
	private LinearLayout backLayout;
	private Button backButton;
	private Button addTalkButton;
	private FeedListAdapter adapter;
	private PullToRefreshListViewGai listView;
	/**
	 * Holds the page most recently returned by the server; onFinish reads it to decide whether
	 * paging has ended.
	 */
	private ArrayList<FeedListVO> resultList;
	/**
	 * Cleared in onFinish after a short page and set back to true only by a refresh.
	 */
	private boolean hasMore = true;
	/**
	 * The 1-based page number last requested; an append increments it before sending and onFailure
	 * takes it back.
	 */
	private int page = 1;
	/**
	 * Set at the start of every load and cleared in onFinish when resultList is non-null; while it
	 * is set, reaching the footer starts no append.
	 */
	private boolean loading = false;
	private String url = "feed/topic";
	private String topic;
	private RelativeLayout progressLayout;
	private FeedListReponse response;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerMoreText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feed_topic_list);
		listView = (PullToRefreshListViewGai)findViewById(R.id.PullListFeed);
		progressLayout = (RelativeLayout) findViewById(R.id.progress_bar);
		Intent intent = getIntent();
		topic = intent.getStringExtra("topic");
		initLists();
		initViews();
	}
	
	private void initLists() {
		feedList = new ArrayList<FeedListVO>();
		resultList = new ArrayList<FeedListVO>();
		loadFeeds("0"); // 初始加载数据0,刷新加载1,添加加载2
	}
	
	private void initViews() {
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		headText = (TextView) findViewById(R.id.head_text);
		headText.setText("话题：" + topic);
		addTalkButton = (Button) findViewById(R.id.btn_add_talk);
		addTalkButton.setVisibility(View.GONE);
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		footerView = this.getLayoutInflater().inflate(R.layout.listview_footer2, null);
        footerProgress = (ProgressBar)footerView.findViewById(R.id.listview_foot_progress);
        footerMoreText = (TextView)footerView.findViewById(R.id.listview_foot_more);
        listView.addFooterView(footerView);
        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
        	public void onRefresh() {
        		loadFeeds("1");
        	}
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
        	public void onScrollStateChanged(AbsListView view, int scrollState) {
        		listView.onScrollStateChanged(view, scrollState);
        		// The end check is skipped while the list is empty, so an empty result never
        		// triggers paging.
        		if(feedList.size() != 0){
        			boolean scrollEnd = false;
        			try {
        				// Reaching the end means the footer row is the last visible position; if
        				// getPositionForView throws, the list is treated as not at the end.
        				if(view.getPositionForView(footerView) == view.getLastVisiblePosition()){
        					scrollEnd = true;
        				}
        			} catch(Exception e){
        				scrollEnd = false;
        			}
        			if(scrollEnd){
        				if(hasMore){
        					// The footer switches to its loading state whenever the end is reached
        					// with more pages left, but a request is sent only when no load is
        					// running.
        					footerMoreText.setText(R.string.load_ing);
        					footerProgress.setVisibility(View.VISIBLE);
        					if(loading == false){
        						loadFeeds("2");
        					}
        				}
        			}
        		}
        	}
        	
        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        		listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        	}
        });
	}
	
	private void loadFeeds(final String mode) {
		loading = true;
		RequestParams params = new RequestParams();
		params.put("topic", topic);
		// With the initial load on page 1, the first append increments page to 2 and sends "2". A
		// refresh resets page to 1 and hasMore to true. The initial load sends "1" without
		// changing page.
		if("2".equals(mode)){
			page++;
			params.put("page", String.valueOf(page));
		}else if("1".equals(mode)){
			page = 1;
			hasMore = true;
			params.put("page", String.valueOf(page));
		}else if("0".equals(mode)){
			params.put("page", "1");
		}
		// A new response object is created for each request and read by that request's onSuccess.
		response = new FeedListReponse();
		ApiClient.getApi(url, params, new JsonResponseHandler(){
			public void onStart(){
				progressLayout.setVisibility(View.VISIBLE);
			}
			
			public void onSuccess(int errorCode, JSONObject bodyJson) {
				response.parseJson(bodyJson);
				// Only a result of "0" changes the list; any other result leaves the shown items
				// as they were.
				if("0".equals(response.getResult())){
					resultList = response.getFeedList(); //获得结果集合
					if(resultList != null){
						if("0".equals(mode) || adapter == null){
							feedList.clear();
							feedList.addAll(resultList);
							// The initial load creates the adapter, or the first load that
							// succeeds when it failed. Refresh and append then call
							// notifyDataSetChanged on this instance.
							adapter = new FeedListAdapter(TopicActivity.this, feedList, 1);
							listView.setAdapter(adapter);
						}else if("1".equals(mode)){
							feedList.clear();
							feedList.addAll(resultList);
							adapter.notifyDataSetChanged();
						} else {
							feedList.addAll(resultList);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			
			public void onFailure(Throwable error, String error_msg) {
				Toast.makeText(TopicActivity.this,"您的网络好像有问题哦", Toast.LENGTH_SHORT).show();
				// Undoing the increment makes the next append ask for the same page again: if page
				// 3 fails, page returns to 2 and the next scroll requests 3.
				if("2".equals(mode)){
					page--;
				}
			}
			
			public void onFinish(){
				progressLayout.setVisibility(View.GONE);
				if(resultList != null){
					// onRefreshComplete runs only for refresh and append, the modes started from
					// the list; the initial load relies on the progress overlay instead.
					if("1".equals(mode)||"2".equals(mode)){
						listView.onRefreshComplete();
					}
					// A page with fewer than 10 items, such as 7, is taken as the last page. After
					// that hasMore stays false until a refresh, and reaching the end loads nothing.
					if(resultList.size()<10){
						footerMoreText.setText(R.string.already_load_data);
						footerProgress.setVisibility(View.GONE);
						hasMore = false;
					}
					loading = false;
				}
			}
		});
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.back_layout:
			finish();
			break;
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
