/*
 * Shows a team's home page: a list header with the team title, background image and the user's own
 * avatar, above a list of team feeds. loadTeamMain fetches the team info and the first feeds in
 * one request. It runs on create, on pull-to-refresh, on a new intent and on team events. Pulling
 * up runs loadFeeds with the id of the last shown feed as a cursor and appends the page that comes
 * back. feeds and lastFeedId are shared state: loadTeamMain replaces both and loadFeeds extends
 * them. The header buttons open the discussion and team info pages using the last loaded name.
 */
package com.neusoft.snap.activities.group.team;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.TeamMainAdapter;
import com.neusoft.snap.reponse.TeamMainFeedsResponse;
import com.neusoft.snap.reponse.TeamMainResponse;
import com.neusoft.snap.reponse.team.inner.TeamMainData;
import com.neusoft.snap.reponse.team.inner.TeamMainFeed;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.json.JSONObject;

/**
 * 文件名称：TeamMainActivity
 * 描述：团队主页界面
 */

public class TeamMainActivity extends TeamBaseActivity implements View.OnClickListener {

	private LinearLayout sendDiscussLayout;
	private ListView listView;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * The user's own avatar is loaded with memory and disk caching both off, so each display
	 * fetches it again.
	 */
	private DisplayImageOptions avatarOptions;
	/**
	 * The background is cached and decoded at a power-of-two sample size in RGB_565, which lowers
	 * the bitmap's memory use.
	 */
	private DisplayImageOptions bgOptions;

	private ImageView bgImage, backButton, teamInfoButton;
	private CircleImageView avatarView;
	private PtrClassicFrameLayout ptrLayout;
	private TextView titleView;

	/** listView 的适配器 */
	private TeamMainAdapter feedAdapter;

	/** 信息流数据 */
	private List<TeamMainFeed> feeds;

	/** 信息流中最后一个Feed的ID */
	private String lastFeedId;

	/** 团队名称 */
	private String teamName = "";

	/** 团队创建人id */
	private String creatorId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_main);
		initViews();
		initListeners();
		initData();
	}

	/** 初始化数据 */
	private void initData() {
		// teamId is the base class's field; onNewIntent replaces it when this instance is reused
		// for another team.
		teamId = getIntent().getStringExtra("TEAM_TEAM_ID");

		// 显示listView
		feedAdapter = new TeamMainAdapter(this);
		feedAdapter.setTeamId(teamId);
		listView.setAdapter(feedAdapter);

		// 显示自己头像
		String avatarName = UserConfigManager.getInstance().getCurrentUser().getUserId();
		String avatarUrl = ApiUrls.getSmallAvatarUrl(avatarName);
		// The discuss prompt shows the current user's small avatar, not the team's.
		imageLoader.displayImage(avatarUrl, avatarView, avatarOptions);

		// 加载团队主页
		boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
		if (isNetworkAvailable) {
			loadTeamMain();
		} else {
			ToastUtils.showToast(this, getString(R.string.network_error));
		}
	}

	private void initListeners() {
		backButton.setOnClickListener(this);
		teamInfoButton.setOnClickListener(this);
		sendDiscussLayout.setOnClickListener(this);

		ptrLayout.setLastUpdateTimeRelateObject(this);

		// The header instance is both the refresh header and a UI handler, so it receives pull
		// progress; a second instance serves as the load-more footer.
		final LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
		ptrLayout.setHeaderView(headerView);
		ptrLayout.addPtrUIHandler(headerView);

		LoadingHeaderView loadingFooter = new LoadingHeaderView(getActivity());
		ptrLayout.setFooterView(loadingFooter);

		ptrLayout.setPtrHandler(new PtrHandler() {

			@Override
			public void onLoadMore(PtrFrameLayout frame) {
				// Pages from the last feed id; a null or empty cursor makes loadFeeds send no
				// feedId and replace the list instead.
				loadFeeds(lastFeedId);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadTeamMain();
			}

			@Override
			public boolean checkCanDoLoadMore(final PtrFrameLayout frame, final View content, final View footer) {
				// The base check is handed listView instead of the supplied content view, so the
				// pull test is made against the list.
				return super.checkCanDoLoadMore(frame, listView, footer);
			}

			@Override
			public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
				return super.checkCanDoRefresh(frame, listView, header);
			}
		});
	}

	private void initViews() {
		// 头像显示参数
		avatarOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.build();

		// 背景显示参数
		bgOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.team_main_ptr_layout);
		listView = (ListView) findViewById(R.id.team_main_listview);

		// 添加ListView头部
		View header = LayoutInflater.from(TeamMainActivity.this).inflate(R.layout.team_main_listview_header, listView, false);

		bgImage = (ImageView) header.findViewById(R.id.team_main_bg_layout);
		sendDiscussLayout = (LinearLayout) header.findViewById(R.id.team_main_send_discuss_layout);
		avatarView = (CircleImageView) header.findViewById(R.id.team_main_send_discuss_img);

		titleView = (TextView) header.findViewById(R.id.team_main_title);
		backButton = (ImageView) header.findViewById(R.id.team_main_back);
		teamInfoButton = (ImageView) header.findViewById(R.id.team_main_team_info);

		listView.addHeaderView(header);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance switches to the new team and reloads; the old feeds stay on screen
		// until the response arrives.
		teamId = intent.getStringExtra("TEAM_TEAM_ID");
		feedAdapter.setTeamId(teamId);
		loadTeamMain();
	}

	/** 加载团队主页 */
	private void loadTeamMain() {
		RequestParams params = new RequestParams();
		params.put("teamId", teamId);
		ApiClient.postWithTenant(ApiUrls.getTeamHomeUrl(), params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(JSONObject response) {
				// 刷新完成
				ptrLayout.refreshComplete();

				TeamMainResponse teamMainResponse = JsonUtils.fromJson(response.toString(), TeamMainResponse.class);
				// code is compared as the string "0"; a response that fails to parse gives null
				// and falls through to the error toast.
				if (teamMainResponse != null && TextUtils.equals(teamMainResponse.code, "0")) {// 成功
					if (teamMainResponse.data != null && !teamMainResponse.data.isEmpty()) {
						// Only the first data entry is used.
						TeamMainData teamMainData = teamMainResponse.data.get(0);

						// 显示团队信息
						showTeamInfo(teamMainData);

						List<TeamMainFeed> feeds = teamMainData.feeds;
						listView.setAdapter(feedAdapter);
						TeamMainActivity.this.feeds = feeds;
						feedAdapter.setFeeds(feeds);

						if (feeds != null && !feeds.isEmpty()) {
							// lastFeedId becomes non-empty only when feeds holds items, and
							// loadFeeds' append branch relies on that; an empty result resets it
							// to "" so the next pull-up replaces the list.
							lastFeedId = TeamMainActivity.this.feeds.get(feeds.size() - 1).id;
						} else {
							lastFeedId = "";
						}
					}
				} else {
					ToastUtils.showToast(TeamMainActivity.this, getString(R.string.request_error));
				}

				// On success the loading indicator is hidden after the views are updated, and on
				// failure it is hidden straight away.
				hideLoading();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// 刷新完成
				ptrLayout.refreshComplete();
				hideLoading();
				ToastUtils.showToast(TeamMainActivity.this, getString(R.string.request_error));
			}
		});
	}

	/** 显示标题和背景 */
	private void showTeamInfo(TeamMainData teamMainData) {
		// Both values are stored even when empty; the title is only shown and changed for a
		// non-empty name, so an empty name leaves the previous title.
		teamName = teamMainData.teamName;
		creatorId = teamMainData.creatorId;
		// 标题
		if (!TextUtils.isEmpty(teamName)) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(teamName);
		}

		// 背景
		if (!TextUtils.isEmpty(teamMainData.avatar)) {
			// avatar is turned into the original-size image url; when it is empty, the previous
			// background stays.
			String bgAvatarUrl = ApiUrls.getOriginalAvatarUrl(teamMainData.avatar);
			imageLoader.displayImage(bgAvatarUrl, bgImage, bgOptions);
		}
	}

	/** 加载滑动Feed信息列表 */
	private void loadFeeds(final String lastFeedId) {
		// The parameter shadows the lastFeedId field, so the field is written through
		// TeamMainActivity.this below; with no cursor the request omits feedId.
		RequestParams params = new RequestParams();
		params.put("teamId", teamId);
		if (!TextUtils.isEmpty(lastFeedId)) {
			params.put("feedId", lastFeedId);
		}

		ApiClient.postWithTenant(ApiUrls.getTeamFeedsUrl(), params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// 刷新完成
				ptrLayout.refreshComplete();

				TeamMainFeedsResponse teamMainFeedsResponse = JsonUtils.fromJson(response.toString(), TeamMainFeedsResponse.class);
				if (teamMainFeedsResponse != null && TextUtils.equals(teamMainFeedsResponse.code, "0")) {// 成功
					// An empty page changes nothing, and the cursor stays where it was, so a later
					// pull-up asks for the same page again.
					if (teamMainFeedsResponse.feeds != null && !teamMainFeedsResponse.feeds.isEmpty()) {
						List<TeamMainFeed> addFeeds = teamMainFeedsResponse.feeds;
						if (addFeeds != null && !addFeeds.isEmpty()) {
							if (TextUtils.isEmpty(lastFeedId)) {
								// With no cursor, the response replaces the list and the cursor
								// moves to its last item.
								feeds = addFeeds;
								TeamMainActivity.this.lastFeedId = feeds.get(feeds.size() - 1).id;
							} else {
								// Reached only with a non-empty cursor, which is set only after a
								// non-empty feeds list was stored, so feeds is not null here; for
								// example, ten held feeds plus five returned leave fifteen, with
								// the cursor at the fifteenth id.
								feeds.addAll(addFeeds);
								TeamMainActivity.this.lastFeedId = feeds.get(feeds.size() - 1).id;
							}

							feedAdapter.setFeeds(feeds);
						}

					}
				} else {
					ToastUtils.showToast(TeamMainActivity.this, getString(R.string.request_error));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// 刷新完成
				ptrLayout.refreshComplete();
				// Unlike loadTeamMain, paging never shows or hides the loading indicator.
				ToastUtils.showToast(TeamMainActivity.this, getString(R.string.request_error));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 返回点击事件
			case R.id.team_main_back:
				finish();
				break;

			// 点击发表按钮的事件
			case R.id.team_main_send_discuss_layout:
				Intent intent = new Intent(this, TeamSendDiscussActivity.class);
				intent.putExtra("TEAM_TEAM_ID", teamId);
				// teamName and creatorId hold their "" defaults until loadTeamMain has succeeded.
				intent.putExtra("TEAM_TEAM_NAME", teamName);
				intent.putExtra("creatorId", creatorId);
				startActivity(intent);
				break;

			// 点击团队信息图标
			case R.id.team_main_team_info:
				Intent intent1 = new Intent(this, TeamInfoActivity.class);
				intent1.putExtra("TEAM_TEAM_NAME", teamName);
				intent1.putExtra("TEAM_TEAM_ID", teamId);
				startActivity(intent1);
				break;

			default:
				break;
		}
	}

	/** 当前群被解散或者被删除时的处理 **/
	@UIEventHandler(UIEventType.GroupExitMsg)
	public void eventOnGroupExit(UIEvent event) {
		String message = (String) event.getData("group_exit_reason_msg");
		final String groupId = (String) event.getData("groupId");
		if (TextUtils.equals(groupId, teamId)) { // 只显示本团队的提示框
			showGroupChangeInfoDialog(message);
		}
	}

	/** 当前群人员变动明细更改后 **/
	@UIEventHandler(UIEventType.GroupMemChangeMsg)
	public void eventOnGroupNameChanged(UIEvent event) {
		String groupId = (String) event.getData("groupId");
		// Reloads only when the member-change event names this team.
		if (TextUtils.equals(groupId, teamId)) { // 本团队刷新页面
			loadTeamMain();
		}
	}

	/** 修改团队名称后更新主页标题 */
	@UIEventHandler(UIEventType.UpdateTeamMainMsg)
	public void eventOnUpdateMain(UIEvent event) {
		// There is no team id check, so any UpdateTeamMainMsg, such as the one
		// TeamInfoEditActivity broadcasts after a rename, reloads the current team.
		loadTeamMain();
	}
}
