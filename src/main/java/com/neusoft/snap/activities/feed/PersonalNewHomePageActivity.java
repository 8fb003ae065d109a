/*
 * Shows one user's feed as a pull-to-refresh list with load-more paging. onCreate reads "userId"
 * (and "userName" for another user) from the intent, builds the views, and loadInitialData starts
 * the first request. loadFeeds serves the first load, pull-to-refresh and load-more, and its
 * handler replaces or appends to feedList according to the type string. A broadcast receiver
 * registered in onStart and removed in onDestroy patches or removes items in feedList by position.
 * Header taps toggle a transparent overlay and the arrow image; the right button opens
 * ReleaseTrendsActivity, and a result code of -10 triggers a refresh.
 */
package com.neusoft.snap.activities.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.FeedListAdapter;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FeedListVO;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 个人动态主页
 */
public class PersonalNewHomePageActivity extends NmafFragmentActivity implements View.OnClickListener, Animation.AnimationListener {
	/**
	 * Held per instance, so each page keeps its own list; loadInitialData creates it on each
	 * create.
	 */
	public ArrayList<FeedListVO> feedList;
	private SnapTitleBar titleBar;
	private ImageView arrowImage;//标题箭头
	private ImageView transImage;//透明底图
	private RelativeLayout leftLayout;
	private Button backButton;
	private RelativeLayout rightLayout;
	private Button rightButton;
	private PullToRefreshListViewGai feedListView;
	private FeedListAdapter feedAdapter;
	private TextView midTextView;
	private RelativeLayout midLayout;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerMoreText;
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private Animation arrowAnimation;
	private boolean headerExpanded;
	private RelativeLayout loadingProgress;
	private FeedListReponse feedResponse;
	/**
	 * The last page received; onFinish reads its size to decide whether paging stops.
	 */
	private ArrayList<FeedListVO> feeds;
	private FeedReceiver feedReceiver;
	private String feedUrl = "feed/user";
	private int pageIndex = 1;
	private boolean canLoadMore = true;//默认可以进行上拉加载
	/**
	 * True until the first adapter is set; onStart of a request shows the full-screen progress
	 * only while it holds.
	 */
	private boolean firstLoad;
	/**
	 * Set at the start of each request and cleared in onFinish; the scroll listener skips
	 * load-more while it is true, so one bottom scroll starts at most one request.
	 */
	private boolean loading = false;
	/**
	 * One intent is reused for each launch of the compose screen.
	 */
	Intent intent = new Intent();
	private String userId = "";
	/**
	 * Your own feed keeps this default title; another user's page replaces it with the intent's
	 * "userName".
	 */
	private String userName = "我";
	private boolean fromContact = false;//是否从联系人进入

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_new_home_page);
		userId = this.getIntent().getStringExtra("userId");
		fromContact = this.getIntent().getBooleanExtra("isFromContact", false);
		Log.e("NewHome==isFromContact", fromContact + "");
		if (!userId.equals(UserConfigManager.getInstance().getUserId4())) {
			userName = this.getIntent().getStringExtra("userName");
		}
		initViews();
		loadInitialData();
		initAnimations();

	}

	private void initViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//标题箭头
		arrowImage = (ImageView) findViewById(R.id.headMidArrow);
		//透明底图
		transImage = (ImageView) findViewById(R.id.transImg);
		transImage.setOnClickListener(PersonalNewHomePageActivity.this);
		feedListView = (PullToRefreshListViewGai) findViewById(R.id.PullListFeed);
		loadingProgress = (RelativeLayout) findViewById(R.id.progress_bar);
		footerView = currentActivity().getLayoutInflater().inflate(R.layout.listview_footer2, null);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		// The footer doubles as the load-more indicator, and the scroll listener finds it by
		// position to detect the end of the list.
		feedListView.addFooterView(footerView);
		feedListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		//定义listView的滑动监听器
		feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so that the pull-to-refresh view keeps tracking its own header state.
				feedListView.onScrollStateChanged(view, scrollState);
				Log.e("上拉加载","上拉加载");
				// An empty list never triggers load-more, because loadFeeds("2") reads the feedId
				// of the last item.
				if (feedList.size() != 0) {
					boolean scrollEnd = false;// 判断ListView是否已滑动到底部
					try {
						// The end is reached when the footer is the last visible row; if
						// getPositionForView throws, scrollEnd stays false and nothing loads.
						if (view.getPositionForView(footerView) == view.getLastVisiblePosition()) {
							scrollEnd = true;
						} else {
							scrollEnd = false;
						}
					} catch (Exception e) {
					}

					Log.e("上拉加载","scrollEnd:" + scrollEnd + " ableToPull:" + canLoadMore);
					if (scrollEnd && canLoadMore) {
						footerMoreText.setText(R.string.load_ing);
						footerProgress.setVisibility(View.VISIBLE);
						if (loading==false){
							//加载更多
							loadFeeds("2",feedUrl);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				feedListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		feedListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//刷新时重新获取
				loadFeeds("1", feedUrl);
			}
		});

		//左侧点击的组件
		leftLayout = (RelativeLayout) this.findViewById(R.id.feedheadLeftLout);
		leftLayout.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.feed_back_btn);
		backButton.setOnClickListener(this);
		//右侧点击的组件
		rightLayout = (RelativeLayout) this.findViewById(R.id.headRightLout);
		rightLayout.setOnClickListener(this);
		rightLayout.setVisibility(View.INVISIBLE);
		//右侧点击的按钮
		rightButton = (Button) findViewById(R.id.headRightBtn);
		rightButton.setOnClickListener(this);
		//头部中间的点击区域
		midLayout = (RelativeLayout) this.findViewById(R.id.headMidLayout);
		midTextView = (TextView) findViewById(R.id.headMidTxt);
		midLayout.setOnClickListener(this);
	}

	public Activity currentActivity() {
		return this.getActivity();
	}

	private void initAnimations() {
		slideInAnimation = AnimationUtils.loadAnimation(currentActivity(), R.anim.anim_feed_panel);
		slideInAnimation.setAnimationListener(this);
		slideOutAnimation = AnimationUtils.loadAnimation(currentActivity(), R.anim.anim_feed_panel_disapear);
		slideOutAnimation.setAnimationListener(this);
		arrowAnimation = AnimationUtils.loadAnimation(currentActivity(), R.anim.arrow_romate);
		arrowAnimation.setAnimationListener(this);
	}

	private void loadInitialData() {
		titleBar.setTitle(userName);
		midTextView.setText(userName);
		firstLoad = true;
		// Both lists are created on each create; the adapter wraps feedList, so refresh and
		// load-more change that same list in place and then notify the adapter.
		feedList = new ArrayList<FeedListVO>();
		feeds = new ArrayList<FeedListVO>();
		loadFeeds("0",feedUrl);
	}

	//type: 0为首次加载 1为刷新 2为加载更多
	private void loadFeeds(final String type, final String url) {
		loading = true;
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		if ("2".equals(type)){
			//加载更多时传当前列表最后一条的feedId
			params.put("feedId", feedList.get(feedList.size() - 1).getFeedId());
		}else{
			params.put("feedId", "");
		}
		// A fresh response object per request, so replies to overlapping requests are parsed
		// separately.
		feedResponse = new FeedListReponse();
		ApiClient.getApi(url, params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				//首次加载时显示加载进度
				if (firstLoad) {
					loadingProgress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSuccess(int statusCode, JSONObject responseJson) {
				feedResponse.parseJson(responseJson);
				Log.e("返回的数据",responseJson.toString());
				if ("0".equals(feedResponse.getResult())) {
					// feeds is overwritten here, and onFinish later reads its size to end paging.
					feeds = feedResponse.getFeedList();
					if (feeds != null) {
						Log.e("返回的数据tenList====== ", feeds.size() + "");
						if ("0".equals(type)) {
							feedList.clear();
							feedList.addAll(feeds);
							feedAdapter = new FeedListAdapter(currentActivity(), feedList, 0, true, fromContact);
							feedListView.setAdapter(feedAdapter);
							firstLoad = false;
							// Pages hold up to 10 items: a first load of 7 marks the footer as
							// fully loaded and stops load-more, while exactly 10 leaves it on.
							if (feeds.size() < 10) {
								footerMoreText.setText(R.string.already_load_data);
								footerProgress.setVisibility(View.GONE);
								canLoadMore = false;
							}
						} else {
							if ("1".equals(type)) {
								//刷新：重新填充数据
								feedList.clear();
								feedList.addAll(feeds);
								// A refresh turns load-more back on only when it returns a full
								// page of 10 or more.
								canLoadMore = feeds.size() >= 10;
								if (feedAdapter!=null){
									feedAdapter.notifyDataSetChanged();
								} else {
									feedAdapter = new FeedListAdapter(currentActivity(), feedList, 0, true, fromContact);
									feedListView.setAdapter(feedAdapter);
									firstLoad = false;
								}
							} else {
								//上拉加载
								feedList.addAll(feeds);
								// Load-more only starts while feedList is non-empty, which happens
								// after the first load or a refresh has set feedAdapter.
								feedAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.e("加载失败", String.valueOf(arg1), arg0);
				// Only a load-more failure changes the footer text; every failure shows the toast.
				if ("2".equals(type)) {
					footerMoreText.setText(R.string.failure);
					footerProgress.setVisibility(View.GONE);
				}
				Toast.makeText(currentActivity(), getString(R.string.failure),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Hiding the progress here is harmless when it was never shown, since onStart
				// shows it only for the first load.
				loadingProgress.setVisibility(View.GONE);
				// Ends the pull-to-refresh header state after a refresh or a load-more; the first
				// load never started it.
				if ("1".equals(type) || "2".equals(type)) {
					//界面的加载状态更新
					feedListView.onRefreshComplete();
				}

				Log.e("页面数据条数", "tenList: " + (feeds != null ? feeds.size() : 0));
				if (feeds!=null){
					// The first load sets the footer in onSuccess; here, a load-more page of 4
					// items sets "already loaded" and ends paging.
					if (feeds.size() < 10 && "2".equals(type)) {
						footerMoreText.setText(R.string.already_load_data);
						footerProgress.setVisibility(View.GONE);
						canLoadMore = false;
					}

					loading = false;
				}

			}


		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//返回按键
			case R.id.feed_back_btn:
			case R.id.feedheadLeftLout:
				currentActivity().finish();
				break;
			//右上角按钮
			case R.id.headRightBtn:
			case R.id.headRightLout:
				// 启动发布动态界面
				intent.setClass(currentActivity(), ReleaseTrendsActivity.class);
				// Request code 1 is not checked on return; onActivityResult looks only at
				// resultCode.
				startActivityForResult(intent, 1);
				break;
			//透明底图，点击后收起
			case R.id.transImg:
				transImage.setVisibility(View.GONE);
				arrowImage.setBackgroundResource(R.drawable.arrow_down);
				// Tapping the overlay always collapses the header, whatever headerExpanded was.
				headerExpanded = false;
				break;
			//头部的文字层面
			case R.id.headMidLayout:
				// The header text toggles the overlay and the arrow together, keeping
				// headerExpanded in step with what is shown.
				if (!headerExpanded) {
					headerExpanded = true;
					transImage.setVisibility(View.VISIBLE);
					arrowImage.setBackgroundResource(R.drawable.arrow_up);
				} else {
					headerExpanded = false;
					transImage.setVisibility(View.GONE);
					arrowImage.setBackgroundResource(R.drawable.arrow_down);
				}
				break;
			default:
				break;

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered once per instance, so later onStart calls after returning to
		// the screen reuse it.
		if (feedReceiver == null) {
			Log.e("onStart list", "开始广播");
			registerFeedReceiver();
		} else {
			Log.e("onStart list", "广播已存在");
		}
	}

	private void registerFeedReceiver() {
		feedReceiver = new FeedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.personal_new");
		registerReceiver(feedReceiver, filter);
	}

	@Override
	public void onDestroy() {
		Log.e("onDestroy list", "停止广播");
		// Paired with the registration in onStart; onDestroy is the only place it is removed.
		unregisterReceiver(feedReceiver);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("删除动态返回","resultCode " + resultCode);
		// Any request whose result code is -10 reloads the list as a refresh.
		if (resultCode == -10) {
			loadFeeds("1", feedUrl);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// 动画结束时改变箭头朝向
		if (animation == arrowAnimation) {
			if (!headerExpanded) {
				arrowImage.setBackgroundResource(R.drawable.arrow_up);
			} else {
				arrowImage.setBackgroundResource(R.drawable.arrow_down);
			}
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	// 广播接收者
	public class FeedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// type为0更新计数，为1删除，其余不修改数据
			int type = intent.getIntExtra("type", 2);
			int position = intent.getIntExtra("position", 0);
			Log.e("=FeedReceiver=type=", type + "");
			Log.e("=FeedReceiver=position=", position + "");
			// Out-of-range positions are ignored, for example position 5 on a 3-item list, so get
			// and remove never go past the list.
			boolean inRange = feedList != null && position >= 0 && position < feedList.size();
			if (type == 0 && inRange) {// 更新评论、点赞、收藏状态
				feedList.get(position).setCommentAmount(intent.getStringExtra("commentCount"));
				feedList.get(position).setSupportAmount(intent.getStringExtra("zanCount"));
				feedList.get(position).setFavoriteFlag(intent.getStringExtra("favor"));
				feedList.get(position).setSupportFlag(intent.getStringExtra("support"));
			} else if (type == 1 && inRange) {// 删除
				feedList.remove(position);
			}

			// The adapter is null until the first load or refresh succeeds; in that case the list
			// changes wait for the next adapter to show them.
			if (feedAdapter != null) {
				feedAdapter.notifyDataSetChanged();
			}
		}
	}
}
