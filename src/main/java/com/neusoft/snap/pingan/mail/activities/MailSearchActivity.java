/*
 * Searches the user's mail by sender, recipient, subject or all fields and shows the results in a
 * pull-to-refresh list with a load-more footer. Tab taps set searchType through selectTab, empty
 * the list and rerun the search when the trimmed query is not blank, and the search button does
 * the same without changing tab. loadMails posts searchType, the trimmed query and a lastTime
 * cursor taken from the sendTime of the list's first or last item, then appends every returned
 * item to the shared mailList that backs the adapter. The loading and hasMore flags are set in the
 * scroll listener and cleared in the reply callbacks, so a second load-more cannot start while one
 * is pending, and paging stops once a load-more returns no items.
 */
package com.neusoft.snap.pingan.mail.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.pingan.mail.adapter.MailListAdapter;
import com.neusoft.snap.pingan.mail.utils.MailUrls;
import com.neusoft.snap.pingan.mail.vo.ReceListVo;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名: MailSearchActivity
 */

public class MailSearchActivity extends NmafFragmentActivity implements View.OnClickListener {

	/**
	 * The search text is trimmed every time it is read, so a query made only of spaces counts as
	 * blank.
	 */
	private EditText searchInput;
	private TextView searchButton, senderTab, receTab, themeTab, allTab;

	/**
	 * 1 sender, 2 recipient, 3 subject, 4 all, matching selectTab; it starts at 1 and is sent
	 * as-is with every request.
	 */
	private int searchType = 1;

	private PullToRefreshListViewGai mailListView;
	private MailListAdapter mailAdapter;
	private View footerView;
	/**
	 * The same list object is handed to the adapter, so loadMails adds to it and then calls
	 * notifyDataSetChanged instead of giving the adapter a new list.
	 */
	private List<ReceListVo> mailList;
	private TextView footerText;
	private ProgressBar footerProgress;
	/**
	 * True while a load-more request is pending; only the scroll listener checks it, and every
	 * reply path sets it back to false.
	 */
	private boolean loading = false;
	/**
	 * Becomes false only when a load-more returns no items, and true again after any reply that
	 * brings items.
	 */
	private boolean hasMore = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_search);
		// Created before initListView, because the adapter is built around this list.
		mailList = new ArrayList<ReceListVo>();
		bindViews();
		initListView();
	}

	private void bindViews() {
		searchInput = (EditText) findViewById(R.id.activity_mail_search_txt);
		searchButton = (TextView) findViewById(R.id.activity_mail_search_btn);
		senderTab = (TextView) findViewById(R.id.activity_mail_search_sender);
		receTab = (TextView) findViewById(R.id.activity_mail_search_rece);
		themeTab = (TextView) findViewById(R.id.activity_mail_search_theme);
		allTab = (TextView) findViewById(R.id.activity_mail_search_all);

		senderTab.setOnClickListener(this);
		receTab.setOnClickListener(this);
		themeTab.setOnClickListener(this);
		allTab.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		findViewById(R.id.activity_mail_search_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void initListView() {
		mailListView = (PullToRefreshListViewGai) findViewById(R.id.activity_mail_search_lv);
		mailAdapter = new MailListAdapter(this, mailList, 1);
		mailListView.setAdapter(mailAdapter);

		// The footer stays hidden until a load-more finds no more items, or while one is in
		// progress.
		footerView = getLayoutInflater().inflate(R.layout.listview_footer2, null);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		footerText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		footerView.setVisibility(View.GONE);

		mailListView.addFooterView(footerView);
		mailListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		mailListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mailListView.onScrollStateChanged(view, scrollState);
				// An empty list never triggers load-more, which also keeps loadMails(2) from
				// reading the last item of an empty list.
				if (mailList.size() != 0) {
					boolean isLastRow = false;
					try {
						// The bottom is reached when the footer's position equals the last visible
						// position; any exception here counts as not at the bottom.
						isLastRow = view.getPositionForView(footerView) == view.getLastVisiblePosition();
					} catch (Exception e) {
					}
					// The loading text and spinner show each time the bottom is reached with more
					// items possible, but a new request goes out only when none is pending.
					if (isLastRow && hasMore) {
						footerText.setText(R.string.load_ing);
						footerProgress.setVisibility(View.VISIBLE);
						if (!loading) {
							loading = true;
							loadMails(2);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mailListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		mailListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull refresh sends the first item's sendTime as the cursor, and its results
				// are appended to the end of the list like any other load.
				loadMails(1);
			}
		});
	}

	/**
	 * @param type
	 *            0设置正在搜索的界面 1设置当没有搜索到数据时的界面 2设置搜索出错时的界面
	 */
	private void showEmptyState(int type) {
		// Only sets the message text and registers the empty view with the list; the list decides
		// when to display it.
		View emptyView = findViewById(R.id.activity_mail_search_empty_lin);
		TextView emptyText = (TextView) findViewById(R.id.activity_mail_search_empty_txt);

		if (type == 0) {
			emptyText.setText("正在搜索相关邮件数据");
		} else if (type == 1) {
			emptyText.setText("没有搜索到相关邮件数据");
		} else if (type == 2) {
			emptyText.setText("邮件搜索失败");
		}
		mailListView.setEmptyView(emptyView);
	}

	/**
	 * @param type
	 *            1发件人 2收件人 3主题 4全部
	 */
	private void selectTab(int type) {
		// Each case stores the type and draws the chosen tab white on green with the other three
		// green on the outline background; any other value changes nothing.
		switch (type) {
		case 1:
			searchType = 1;
			senderTab.setTextColor(getResources().getColor(R.color.white));
			senderTab.setBackgroundColor(getResources().getColor(R.color.pan_text_green));
			receTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			receTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			themeTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			themeTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			allTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			allTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			break;
		case 2:
			searchType = 2;
			receTab.setTextColor(getResources().getColor(R.color.white));
			receTab.setBackgroundColor(getResources().getColor(R.color.pan_text_green));
			senderTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			senderTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			themeTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			themeTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			allTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			allTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			break;
		case 3:
			searchType = 3;
			themeTab.setTextColor(getResources().getColor(R.color.white));
			themeTab.setBackgroundColor(getResources().getColor(R.color.pan_text_green));
			receTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			receTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			senderTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			senderTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			allTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			allTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			break;
		case 4:
			searchType = 4;
			allTab.setTextColor(getResources().getColor(R.color.white));
			allTab.setBackgroundColor(getResources().getColor(R.color.pan_text_green));
			receTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			receTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			themeTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			themeTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			senderTab.setTextColor(getResources().getColor(R.color.pan_text_green));
			senderTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_search_bg));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_mail_search_sender:
			selectTab(1);
			searchType = 1;
			clearMailList();
			// Switching tab always empties the list, but searches again only when the query has
			// text.
			if (searchInput.getText().toString().trim().length() > 0) {
				loadMails(0);
			}
			break;
		case R.id.activity_mail_search_rece:
			selectTab(2);
			searchType = 2;
			clearMailList();
			if (searchInput.getText().toString().trim().length() > 0) {
				loadMails(0);
			}
			break;
		case R.id.activity_mail_search_theme:
			selectTab(3);
			searchType = 3;
			clearMailList();
			if (searchInput.getText().toString().trim().length() > 0) {
				loadMails(0);
			}
			break;
		case R.id.activity_mail_search_all:
			selectTab(4);
			searchType = 4;
			clearMailList();
			if (searchInput.getText().toString().trim().length() > 0) {
				loadMails(0);
			}
			break;
		case R.id.activity_mail_search_btn:
			// A blank query keeps the current results and only shows a prompt.
			if (searchInput.getText().toString().trim().length() > 0) {
				clearMailList();
				loadMails(0);
			} else {
				ToastUtils.showToast(this, "请输入搜索内容");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Notifies the adapter only when something was removed; an empty list is left alone.
	 */
	private void clearMailList() {
		if (mailList.size() > 0) {
			mailList.clear();
			mailAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @param loadType
	 *            0新搜索 1下拉刷新 2加载更多
	 */
	private void loadMails(final int loadType) {
		RequestParams reqParams = new RequestParams();
		reqParams.put("userId", UserConfigManager.getInstance().getUserId4());
		reqParams.put("searchType", searchType);
		reqParams.put("searchStr", searchInput.getText().toString().trim());
		// New searches send an empty cursor; a refresh uses the first item's sendTime and a
		// load-more uses the last item's.
		if (loadType == 0) {
			reqParams.put("lastTime", "");
		} else if (loadType == 1) {
			reqParams.put("lastTime", mailList.isEmpty() ? "" : mailList.get(0).getSendTime());
		} else if (loadType == 2) {
			// Safe to index here only because load-more starts solely from the scroll listener
			// after its non-empty check.
			reqParams.put("lastTime", mailList.get(mailList.size() - 1).getSendTime());
		}
		ApiClient.postWithTenant(MailUrls.searchMailReceiveUrl, reqParams, new JsonResponseHandler() {

			@Override
			public void onStart() {
				// Shows the searching text before the request starts; it is visible only while the
				// list is empty.
				showEmptyState(0);
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject object) {
				super.onSuccess(statusCode, object);
				Log.e("搜索邮件返回的数据:", object.toString());
				try {
					if (MailUrls.isZero(object.getString("retcode"))) {
						// totalNum decides between adding items and the no-result path; the data
						// array is read only when totalNum is positive.
						if (object.getInt("totalNum") > 0) {
							JSONObject item;
							JSONArray data = object.getJSONArray("data");
							// A missing or mistyped key throws JSONException, which skips the rest
							// of the success path; items already added stay in the list without an
							// adapter refresh, and only loading is reset.
							for (int i = 0; i < data.length(); i++) {
								item = data.getJSONObject(i);
								ReceListVo vo = new ReceListVo();
								vo.setMailId(item.getString("mailId"));
								vo.setTitle(item.getString("title"));
								vo.setUserId(item.getString("userId"));
								vo.setFromName(item.getString("fromName"));
								vo.setFromMail(item.getString("fromMail"));
								vo.setIsRead(item.getBoolean("isRead"));
								vo.setIsStar(item.getBoolean("isStar"));
								vo.setSendTime(item.getString("sendTime"));
								vo.setToName(item.getString("toName"));
								vo.setToMail(item.getString("toMail"));
								vo.setCcName(item.getString("ccName"));
								vo.setCcMail(item.getString("ccMail"));
								vo.setHasAttachment(item.getBoolean("hasAttachment"));
								vo.setContent(item.getString("content"));
								vo.setAttachmentNum(item.getInt("attachmentNum"));
								vo.setHeaderHtml(item.getString("headerHtml"));
								vo.setFromUserId(item.getString("fromUserId"));
								vo.setToUserId(item.getString("toUserId"));
								vo.setCcUserId(item.getString("ccUserId"));
								mailList.add(vo);
							}

							mailAdapter.notifyDataSetChanged();

							Log.e("加载数据完成", mailList.size() + " ");
							// Getting items reopens paging and hides the footer that a previous
							// end-of-results may have shown.
							hasMore = true;
							mailListView.onRefreshComplete();
							loading = false;
							footerView.setVisibility(View.GONE);
						} else {
							// An empty list gets the no-result empty view; otherwise the current
							// results stay and a message says nothing more matched.
							checkEmptyResult();
							// Only a load-more marks the end of results and shows the footer text;
							// a new search or refresh with no items leaves hasMore as it was.
							if (loadType == 2) {
								footerView.setVisibility(View.VISIBLE);
								footerProgress.setVisibility(View.GONE);
								footerText.setText(getResources().getString(R.string.already_load_data));
								hasMore = false;
							}
							mailListView.onRefreshComplete();
							loading = false;
						}
					} else {
						// A non-zero retcode shows retmsg and ends the refresh header and footer
						// loading.
						mailListView.onRefreshComplete();
						loading = false;
						footerView.setVisibility(View.GONE);
						ToastUtils.showToast(MailSearchActivity.this, object.getString("retmsg"));
					}
				} catch (JSONException e) {
					// Only the loading flag is reset here, so a refresh header started by this
					// request is left running.
					loading = false;
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				ToastUtils.showToast(MailSearchActivity.this, "邮件搜索失败");
				mailListView.onRefreshComplete();
				loading = false;
				footerView.setVisibility(View.GONE);
				// After a failure the empty view shows the failure text, visible only if the list
				// has no items.
				showEmptyState(2);
			}
		});
	}

	/**
	 * Called only after a reply with zero retcode and no items.
	 */
	private void checkEmptyResult() {
		if (mailList.size() == 0) {
			showEmptyState(1);
		} else {
			ToastUtils.showToast(this, "没有搜索到相关邮件数据");
		}
	}

}
