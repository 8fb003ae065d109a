/*
 * Shows a paged list of feed items for one of three categories (followed people, all, favourites),
 * picked from a drop-down panel in the header. Every load goes through loadFeeds with state "0"
 * (first load or category switch), "1" (pull-to-refresh) or "2" (load more when the footer scrolls
 * into view). Its callbacks rebuild or extend the static feedList that FeedListAdapter displays,
 * and set the footer text and hasMore. The loading flag stops overlapping load-mores, feedType
 * records the current category, and a FeedReceiver registered in onStart patches or removes single
 * items when a detail screen broadcasts back.
 */
package com.neusoft.snap.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.feed.ReleaseTrendsActivity;
import com.neusoft.snap.adapter.FeedListAdapter;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FeedListVO;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedListFragment extends BaseFragment implements
		View.OnClickListener, Animation.AnimationListener {
	private LinearLayout panelLayout;
	private TextView focusFeedText;
	private TextView favoriteFeedText;
	private TextView allFeedText;
	private ImageView transImg;
	private PullToRefreshListViewGai listView;
	private RelativeLayout loadingLayout;
	/**
	 * Static, so every instance of this fragment shares it; initData replaces it, and the adapter,
	 * the scroll listener and FeedReceiver all act on the list it holds at that moment.
	 */
	public static ArrayList<FeedListVO> feedList;
	private ArrayList<FeedListVO> fetchedList;// 每次请求获取到的动态列表
	private FeedListAdapter adapter;
	private RelativeLayout leftLayout;
	private Button backButton;
	private RelativeLayout rightLayout;
	private Button rightButton;
	private RelativeLayout midLayout;
	private ImageView arrowImg;
	private TextView titleText;
	/**
	 * True while the category panel is open; onClick flips it together with the panel, the overlay
	 * and the arrow image.
	 */
	private boolean panelExpanded;

	private Animation fadeInAnim;
	private Animation fadeOutAnim;
	private Animation arrowAnim;

	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerMoreText;

	private FeedReceiver receiver;

	private String focusUrl = "feed/friends/former";// 请求获取关注的人的动态
	private String allUrl = "feed/all/former";// 请求获取全部动态
	private String favoriteUrl = "feed/favorite";// 请求获取我收藏的动态

	/**
	 * Holds one of focusType, allType or favoriteType; the scroll, refresh and activity-result
	 * handlers all pick their URL from it.
	 */
	private String feedType = "2"; // 动态区

	private final String focusType = "1";// 关注的人的动态

	private final String allType = "2";// 全部动态

	private final String favoriteType = "3"; // 我收藏的动态

	// 记录动态的页码数
	private int page = 1;

	/**
	 * Becomes false once a page arrives with fewer than 10 items, which stops the scroll listener
	 * from requesting more.
	 */
	private boolean hasMore = true;
	/**
	 * Set at the start of loadFeeds and cleared in onFinish, so a second load-more is not sent
	 * while one is pending.
	 */
	private boolean loading = false;
	/**
	 * Lets the full-screen loadingLayout show only until the first state "0" response succeeds.
	 */
	private boolean firstLoad;

	private FeedListReponse response;
	View rootView;
	Intent intent = new Intent();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.feed_list_fragment, container,
				false);
		// Views must exist before initData, because loadFeeds shows loadingLayout when the request
		// starts and its callbacks fill listView and the footer.
		initViews(rootView);
		initData();
		initAnimations();
		Analytics.recordEvent("MEDIA_CIRCLE");
		return rootView;
	}

	private void initViews(View rootView) {

		panelLayout = (LinearLayout) rootView.findViewById(R.id.panelLayout);
		focusFeedText = (TextView) rootView.findViewById(R.id.focusFeedTxt);// 我关注的人
		focusFeedText.setOnClickListener(this);
		favoriteFeedText = (TextView) rootView.findViewById(R.id.favoriteFeedTxt);// 我收藏的
		arrowImg = (ImageView) rootView.findViewById(R.id.headMidArrow);// 下拉菜单中的箭头
		favoriteFeedText.setOnClickListener(this);
		allFeedText = (TextView) rootView.findViewById(R.id.allFeedTxt);// 全部动态
		allFeedText.setOnClickListener(this);
		transImg = (ImageView) rootView.findViewById(R.id.transImg);// 半透明图片
		transImg.setOnClickListener(this);

		listView = (PullToRefreshListViewGai) rootView
				.findViewById(R.id.PullListFeed);
		loadingLayout = (RelativeLayout) rootView
				.findViewById(R.id.progress_bar);

		footerView = LayoutInflater.from(context).inflate(
				R.layout.listview_footer2, null);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.listview_foot_progress);
		footerMoreText = (TextView) footerView
				.findViewById(R.id.listview_foot_more);
		// The footer is both the status text ("loading" or "all loaded") and the trigger for
		// load-more, which checks whether it is the last visible row.
		listView.addFooterView(footerView);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Returning on an empty list also keeps loadFeeds("2") from reading
				// feedList.get(-1) for the last feed id.
				if (feedList.size() == 0) {
					return;
				}

				boolean loadMore = false;
				try {

					// Any exception here leaves loadMore false, so no request is sent.
					loadMore = view.getPositionForView(footerView) == view
							.getLastVisiblePosition();
				} catch (Exception e) {
				}

				// The footer shows the loading text whenever it is reached while hasMore is true,
				// but a request starts only if none is pending; the current feedType picks the
				// URL.
				if (loadMore && hasMore) {
					footerMoreText.setText(R.string.load_ing);
					footerProgress.setVisibility(View.VISIBLE);
					if (!loading) {
						if (TextUtils.equals(feedType, focusType)) {
							loadFeeds("2", focusUrl);
						} else if (TextUtils.equals(feedType, allType)) {

							loadFeeds("2", allUrl);
						} else if (TextUtils.equals(feedType, favoriteType)) {

							loadFeeds("2", favoriteUrl);
						}
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);

			}
		});

		listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull reloads the current category from its first page with state "1".
				if (TextUtils.equals(feedType, focusType)) {

					loadFeeds("1", focusUrl);
				} else if (TextUtils.equals(feedType, allType)) {

					loadFeeds("1", allUrl);
				} else if (TextUtils.equals(feedType, favoriteType)) {

					loadFeeds("1", favoriteUrl);
				}
			}
		});
		leftLayout = (RelativeLayout) rootView
				.findViewById(R.id.feedheadLeftLout);// 左边整个布局返回
		leftLayout.setOnClickListener(this);
		backButton = (Button) rootView.findViewById(R.id.feed_back_btn);// 左边整个布局返回
		backButton.setOnClickListener(this);
		rightLayout = (RelativeLayout) rootView
				.findViewById(R.id.headRightLout);// 跳转到发布页面
		rightLayout.setOnClickListener(this);
		rightButton = (Button) rootView.findViewById(R.id.headRightBtn);// 跳转到发布页面
		rightButton.setOnClickListener(this);
		// 获取中间布局的view
		midLayout = (RelativeLayout) rootView.findViewById(R.id.headMidLayout);
		titleText = (TextView) rootView.findViewById(R.id.headMidTxt);
		midLayout.setOnClickListener(this);// 改变动态数据显示
	}

	public Activity getHostActivity() {
		return getActivity();
	}

	/**
	 * 动画
	 */
	private void initAnimations() {
		fadeInAnim = AnimationUtils.loadAnimation(context,
				R.anim.anim_feed_panel);
		fadeInAnim.setAnimationListener(this);
		fadeOutAnim = AnimationUtils.loadAnimation(context,
				R.anim.anim_feed_panel_disapear);
		fadeOutAnim.setAnimationListener(this);

		arrowAnim = AnimationUtils.loadAnimation(context, R.anim.arrow_romate);
		arrowAnim.setAnimationListener(this);
	}

	/**
	 * 初始化
	 * 
	 */
	private void initData() {
		firstLoad = true;
		feedList = new ArrayList<FeedListVO>();
		fetchedList = new ArrayList<FeedListVO>();
		feedType = allType;
		loadFeeds("0", allUrl);
	}

	/**
	 * 动态列表中获取动态
	 * 
	 * @param state
	 *            "0" 首次加载，"1" 下拉刷新，"2" 加载更多
	 * @param url
	 *            请求地址
	 */
	private void loadFeeds(final String state, String url) {
		loading = true;
		// Captures the category at request time; onSuccess and onFinish compare it with feedType,
		// so a load-more answer that arrives after the user switched category is not appended.
		final String requestType = feedType;
		RequestParams feedParams = new RequestParams();
		// 加载更多时传入最后一条动态的id
		if (focusUrl.equals(url) || allUrl.equals(url)) {
			// Load-more sends the id of the last displayed feed as a cursor; states "0" and "1"
			// send no feedId and get the newest page.
			if ("2".equals(state)) {
				feedParams.put(
						"feedId",
						feedList.get(feedList.size() - 1)
								.getFeedId());
			}
		} else if (favoriteUrl.equals(url)) {
			// The favorite feed pages by number. State "2" advances page, while "0" and "1" reset
			// it to 1. For example, a refresh followed by two
			// load-mores sends pages 1, 2, 3.
			if ("2".equals(state)) {

				page++;
			} else {

				page = 1;
			}

			feedParams.put("page", String.valueOf(page));
		}
		response = new FeedListReponse();
		ApiClient.getApi(url, feedParams, new JsonResponseHandler() {
			@Override
			public void onStart() {
				// The overlay appears only before the first successful load; refreshes and
				// load-mores rely on the list's own indicators.
				if (firstLoad)
					loadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject result) {
				response.parseJson(result);
				Log.e("返回的数据", result.toString());
				// Only result "0" changes the list; any other value leaves feedList, hasMore and
				// the footer as they were.
				if ("0".equals(response.getResult())) {

					fetchedList = response.getFeedList();
					if (null != fetchedList) {

						// A first load or category switch builds a new adapter; a page shorter
						// than 10 (say 7 items) is taken as the whole list, so the footer shows
						// "all loaded" and hasMore turns false.
						if ("0".equals(state)) {

							feedList.clear();
							feedList.addAll(fetchedList);
							adapter = new FeedListAdapter(context, feedList,
									0);
							listView.setAdapter(adapter);
							firstLoad = false;
							hasMore = true;
							footerMoreText.setText(R.string.load_ing);
							if (fetchedList.size() < 10) {
								footerMoreText
										.setText(R.string.already_load_data);
								footerProgress.setVisibility(View.GONE);
								hasMore = false;
							}
						} else if ("1".equals(state)) {
							// A refresh replaces the contents in place and keeps the existing
							// adapter, which is told to redraw.
							feedList.clear();
							feedList.addAll(fetchedList);
							hasMore = true;
							footerMoreText.setText(R.string.load_ing);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else if (TextUtils.equals(requestType, feedType)) {

							feedList.addAll(fetchedList);
							adapter.notifyDataSetChanged();

						}
					}
				}

			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				// On failure only a toast is shown; the list and hasMore stay as they were.
				Toast.makeText(context,
						context.getString(R.string.failure), Toast.LENGTH_SHORT)
						.show();

			}

			@Override
			public void onFinish() {
				loadingLayout.setVisibility(View.GONE);

				// Both refresh and load-more call onRefreshComplete so the pull-to-refresh view
				// leaves its refreshing state.
				if ("1".equals(state)) {
					listView.onRefreshComplete();
				} else if ("2".equals(state)) {

					listView.onRefreshComplete();
				}
				Log.e("页面数据条数", "tenList" + ": " + (null != fetchedList ? fetchedList.size() : 0));
				if (null != fetchedList) {
					// A load-more page shorter than 10, e.g. 4 items, ends paging for this
					// category: the footer shows "all loaded" and the scroll listener stops
					// asking.
					if (fetchedList.size() < 10
							&& "2".equals(state)
							&& TextUtils.equals(requestType, feedType)) {

						footerMoreText.setText(R.string.already_load_data);
						footerProgress.setVisibility(View.GONE);
						hasMore = false;
					}
					// loading is reset only inside this null check, so a finish with no list ever
					// fetched leaves it true.
					loading = false;
				}

			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button and its surrounding layout both close the host activity.
		case R.id.feed_back_btn:// 点击左边部分返回首页

			getHostActivity().finish();
			break;
		case R.id.feedheadLeftLout:// 点击左边部分返回首页

			getHostActivity().finish();
			break;

		// Both publish controls start ReleaseTrendsActivity with request code 1; its result is
		// handled in onActivityResult.
		case R.id.headRightBtn:// 点击可以跳转到发布页面
			intent.setClass(getHostActivity(), ReleaseTrendsActivity.class);
			startActivityForResult(intent, 1);

			break;
		case R.id.headRightLout:// 点击可以跳转到发布页面
			intent.setClass(getHostActivity(), ReleaseTrendsActivity.class);
			startActivityForResult(intent, 1);
			break;

		// Tapping the translucent overlay closes the panel in the same way as tapping the title a
		// second time.
		case R.id.transImg:// 半透明图片点击事件
			transImg.setVisibility(View.GONE);// 关闭半透明图片
			panelLayout.setVisibility(View.GONE);// 关闭切换动态的布局

			arrowImg.setBackgroundResource(R.drawable.arrow_down);
			panelExpanded = false;
			panelLayout.startAnimation(fadeOutAnim);
			break;

		case R.id.headMidLayout:// 切换动态时布局
			// Opening shows the panel and the overlay and points the arrow up; closing reverses
			// all three.
			if (!panelExpanded) {
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(fadeInAnim);
				panelExpanded = true;
				transImg.setVisibility(View.VISIBLE);
				arrowImg.setBackgroundResource(R.drawable.arrow_up);

			} else {
				panelLayout.setVisibility(View.GONE);
				panelLayout.startAnimation(fadeOutAnim);
				panelExpanded = false;
				transImg.setVisibility(View.GONE);
				arrowImg.setBackgroundResource(R.drawable.arrow_down);

			}
			break;
		case R.id.focusFeedTxt:// 关注的动态
			panelLayout.setVisibility(View.GONE);
			arrowImg.setBackgroundResource(R.drawable.arrow_down);
			panelLayout.startAnimation(fadeOutAnim);
			transImg.setVisibility(View.GONE);
			// feedType is set before loadFeeds because loadFeeds reads it as requestType; state
			// "0" then rebuilds the adapter for the new category.
			feedType = focusType;
			loadFeeds("0", focusUrl);
			titleText.setText(getString(R.string.focus_feed));
			panelExpanded = false;

			break;

		case R.id.favoriteFeedTxt:// 我收藏的

			panelLayout.setVisibility(View.GONE);
			arrowImg.setBackgroundResource(R.drawable.arrow_down);
			panelLayout.startAnimation(fadeOutAnim);
			transImg.setVisibility(View.GONE);
			feedType = favoriteType;
			loadFeeds("0", favoriteUrl);
			titleText.setText(getString(R.string.favorite_feed));
			panelExpanded = false;

			break;

		case R.id.allFeedTxt:// 全部动态
			panelLayout.setVisibility(View.GONE);
			arrowImg.setBackgroundResource(R.drawable.arrow_down);
			panelLayout.startAnimation(fadeOutAnim);
			transImg.setVisibility(View.GONE);
			feedType = allType;
			loadFeeds("0", allUrl);
			titleText.setText(getString(R.string.all_feed));
			panelExpanded = false;

			break;

		default:
			break;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registers only once; the receiver is kept across stop and start and unregistered in
		// onDestroy.
		if (receiver == null) {
			Log.e("onStart list", "开始广播");
			registerFeedReceiver();
		} else {
			Log.e("onStart list", "广播已存在");
		}

	}

	private void registerFeedReceiver() {
		receiver = new FeedReceiver();
		IntentFilter filter = new IntentFilter();
		// Only this action reaches FeedReceiver, so detail screens must broadcast it to update the
		// list.
		filter.addAction("android.intent.action.feed_detail_back");
		getActivity().registerReceiver(receiver, filter);
	}
	@Override
	public void onStop() {
		super.onStop();
		
	}

	@Override
	public void onDestroy() {
		Log.e("onDestroy list", "停止广播");
		// Pairs with the single registration made in onStart.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 通过一个广播更新动态：type 为 0 时更新评论、点赞、收藏数据，为 1 时删除该动态
	 */
	public class FeedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", 2);
			int position = intent.getIntExtra("position", 0);
			Log.e("=FeedReceiver=type=", type + "");
			Log.e("=FeedReceiver=position=", position + "");
			if (feedList == null || position < 0 || position >= feedList.size()) {
				return;
			}
			if (type == 0) {
				feedList.get(position).setCommentAmount(
						intent.getStringExtra("commentCount"));
				feedList.get(position).setSupportAmount(
						intent.getStringExtra("zanCount"));
				feedList.get(position).setFavoriteFlag(
						intent.getStringExtra("favor"));
				feedList.get(position).setSupportFlag(
						intent.getStringExtra("support"));
			} else if (type == 1) {
				// Removing shifts later items down by one, so positions held by other screens for
				// later items no longer match.
				feedList.remove(position);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 收到发布页面的返回结果后，刷新列表
		if (resultCode == -10) {
			// 更新当前页面动态的数据
			if (feedType.equals(allType)) {
				// 全部动态
				loadFeeds("1", allUrl);
				titleText.setText("全部动态");
				feedType = allType;
			} else if (feedType.equals(focusType)) {

				loadFeeds("1", focusUrl);
				titleText.setText(R.string.focus_feed);
				feedType = focusType;
			} else if (feedType.equals(favoriteType)) {

				loadFeeds("1", favoriteUrl);
				titleText.setText(R.string.favorite_feed);
				feedType = favoriteType;
			}

		}

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the arrow animation changes the arrow when it ends: up while the panel is
		// collapsed, down while it is open; the panel fades leave it alone.
		if (animation == arrowAnim) {
			if (!panelExpanded) {
				arrowImg.setBackgroundResource(R.drawable.arrow_up);
			} else {
				arrowImg.setBackgroundResource(R.drawable.arrow_down);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
