/*
 * Lists incoming friend requests from the IM server's "friend/obtain/reqs" action and lets the
 * user accept a request, delete its record from a long-press dialog, or open the requester's
 * contact details. RequestListController owns the XListView and the paging cursor (requestTime and
 * isRefresh). loadRequests reads these fields, and its callback either clears the RequestAdapter's
 * list or appends to it. Paging is time-based: a refresh sends "now", and load-more sends the time
 * of the last item shown. A GetUnReadFriendRequest UI event causes a refresh when it carries a
 * non-empty friend list. After a successful accept, the code marks the item as confirmed,
 * broadcasts FriendMsgAccept, updates the local relation and opens a chat after a delay.
 */
package com.neusoft.snap.activities.friends;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SwipeLayout;
import com.neusoft.snap.vo.FriendRequestVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrorix.emoji.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友请求展示界面
 */
public class FriendRequestListActivity extends NmafFragmentActivity {
	/**
	 * Created together with the activity, but its init must wait until setContentView has run,
	 * because it looks up views.
	 */
	RequestListController listHolder = new RequestListController();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request_list);
		listHolder.init();
	}

	/**
	 * Reads the "friendlist" data as a list of strings and, when it holds at least one entry,
	 * resets the cursor to "now" and reloads the list from the newest requests.
	 */
	@UIEventHandler(UIEventType.GetUnReadFriendRequest)
	public void eventOnGetUnReadFriendRequest(UIEvent event) {
		List<String> friends = (List<String>) event.getData("friendlist");
		if (friends != null && friends.size() > 0) {
			if (listHolder != null) {
				listHolder.requestTime = "now";
				listHolder.isRefresh = true;
				// 获取好友请求列表
				loadRequests();
			}
		}
	}

	/**
	 * 获取好友请求
	 */
	public void loadRequests() {
		RequestParams params = new RequestParams();
		params.put("time", listHolder.requestTime);
		// Copies the mode when the call is made, so the callback merges this response as it was
		// requested even if another load changes listHolder.isRefresh in the meantime.
		final boolean isRefresh = listHolder.isRefresh;

		String action ="friend/obtain/reqs";
		ApiClient.getWithTenant(ApiUrls.getImUrl() + action, params, new JsonResponseHandler() {

			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					String code = JsonUtils.getString(response, "code");
					String msg = JsonUtils.getString(response, "msg");
					// Any code other than "0" shows a toast and returns before
					// notifyDataSetChanged, which leaves the list unchanged.
					if (code.equals("0")) {
						JSONArray array = JsonUtils.getJSONArray(response, "result");
						// A refresh clears the list before checking the array, so a refresh that
						// returns no results leaves the list empty.
						if (isRefresh) {
							listHolder.adapter.clearRequests();
						}
						if (array != null && array.length() > 0) {
							List<FriendRequestVO> requests = new ArrayList<FriendRequestVO>(array.length());
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array.getJSONObject(i);
								FriendRequestVO request = new FriendRequestVO();
								request.setFriendId(JsonUtils.getString(jsonObject, "friendId"));
								request.setFriendName(JsonUtils.getString(jsonObject, "friendName"));
								request.setConfirm(JsonUtils.getString(jsonObject, "confirm"));
								request.setTime(JsonUtils.getString(jsonObject, "time"));
								// The "message" field is itself a JSON string; if it fails to
								// parse, msg stays unset but the request is still added.
								String m = JsonUtils.getString(jsonObject, "message");
								try {
									JSONObject mJsonObject = new JSONObject(m);
									request.setMsg(JsonUtils.getString(mJsonObject, "msg"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								requests.add(request);
							}
							// Sorting uses FriendRequestVO's natural order and applies only within
							// this batch; load-more batches are appended after the items already
							// shown.
							Collections.sort(requests);
							listHolder.adapter.addRequests(requests);
						}
						listHolder.onLoadComplete();
					} else {
						ToastUtils.showToast(getActivity(), "获取失败");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This also runs when parsing throws partway through, redrawing whatever the
				// adapter holds at that point.
				listHolder.adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable error, String error_msg) {
				error.printStackTrace();
				ToastUtils.showToast(getActivity(), R.string.request_error);
			}

			@Override
			public void onFinish() {
				// Both the refresh and the load-more indicators are stopped whichever one started
				// this load, and the refresh time is updated.
				if (listHolder != null) {
					listHolder.finishLoading();
				}
				hideLoading();
			}
		});
	}

	class RequestListController implements XListView.XListViewListener {
		RequestAdapter adapter;
		XListView listView;
		SnapTitleBar titleBar;
		// 是否是刷新
		boolean isRefresh = true;
		/**
		 * The paging cursor: "now" for the newest requests, or the time of the last request shown
		 * when loading more.
		 */
		String requestTime = "now";

		public void init() {
			titleBar = (SnapTitleBar) FriendRequestListActivity.this.findViewById(R.id.title_bar);
			titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exit();
				}
			});

			listView = (XListView) findViewById(R.id.listView1);
			adapter = new RequestAdapter();
			listView.setAdapter(adapter);
			listView.setPullRefreshEnable(true);
			listView.setPullLoadEnable(true);
			listView.setAutoLoadEnable(false);
			listView.setXListViewListener(this);
			listView.setRefreshTime(DateUtils.formatDate(new Date()));

			listView.autoRefresh();
		}

		@Override
		public void onRefresh() {
			requestTime = "now";
			isRefresh = true;
			loadRequests();
		}

		@Override
		public void onLoadMore() {
			isRefresh = false;
			// The time of the last item becomes the cursor for the next page; with an empty list,
			// load-more behaves like a refresh but keeps isRefresh false, so nothing is cleared.
			if (adapter.getCount() > 0) {
				FriendRequestVO request = (FriendRequestVO) adapter.getItem(adapter.getCount() - 1);
				requestTime = request.getTime() + "";
			} else {
				requestTime = "now";
			}
			loadRequests();
		}

		/**
		 * load complete
		 */
		public void finishLoading() {
			listView.stopRefresh();
			listView.stopLoadMore();
			listView.setRefreshTime(DateUtils.formatDate(new Date()));
		}

		/**
		 * Called after each successful parse; it currently does nothing.
		 */
		public void onLoadComplete() {
		}
	}

	class RequestAdapter extends BaseAdapter {
		/**
		 * Holds the requests in the order they were added; the list and delete callbacks change it
		 * directly and then call notifyDataSetChanged.
		 */
		final List<FriendRequestVO> requests = new ArrayList<FriendRequestVO>();

		public void clearRequests() {
			requests.clear();
		}

		public void removeRequest(FriendRequestVO request) {
			requests.remove(request);
		}

		public void addRequests(List<FriendRequestVO> requestss) {
			requests.addAll(requestss);
		}

		@Override
		public int getCount() {
			return requests.size();
		}

		@Override
		public Object getItem(int position) {
			return requests.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final FriendRequestVO request = requests.get(position);
			ViewHolder holder;
			// The view holder is created only for new rows; recycled rows reuse theirs. The swipe
			// layout and the accept button are tagged again below on every bind, so their
			// listeners read the current request.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_friend_request_list, null);
				holder = new ViewHolder();
				holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl);
				holder.nameText = (TextView) convertView.findViewById(R.id.friend_name);
				holder.contentText = (EmojiconTextView) convertView.findViewById(R.id.friend_content);
				holder.timeText = (TextView) convertView.findViewById(R.id.friend_time);
				holder.avatarImage = (CircleImageView) convertView.findViewById(R.id.friend_img);
				holder.addFriendButton = (Button) convertView.findViewById(R.id.btn_add_friend);
				holder.isFriendButton = (Button) convertView.findViewById(R.id.btn_is_friend);
				holder.deleteButton = (TextView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
				holder.addFriendButton.setTag(R.id.tag_msg, request);
				convertView.setTag(R.id.tag_msg, request);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Swiping is turned off, so deleting is reached only through the long-press dialog.
			holder.swipeLayout.setSwipeEnabled(false);
			holder.swipeLayout.setTag(R.id.tag_msg, request);
			holder.swipeLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) { // 打开长点击弹出层,删除会话记录
					final Dialog dialog = new Dialog(FriendRequestListActivity.this, R.style.long_click_style);
					View view = LayoutInflater.from(FriendRequestListActivity.this).inflate(R.layout.im_long_click_dialog, null);
					TextView setDefaultTextView = (TextView) view.findViewById(R.id.im_message_setting); // 设置默认会话
					TextView deleteTextView = (TextView) view.findViewById(R.id.im_message_delete); // 删除会话记录

					setDefaultTextView.setVisibility(View.GONE);
					dialog.setContentView(view);

					// The delete click reads the request back from this tag, which ties the dialog
					// to the row that was long-pressed.
					deleteTextView.setTag(R.id.tag_msg, request);
					deleteTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							final ViewHolder holderTag = (ViewHolder) v.getTag();
							final FriendRequestVO request = (FriendRequestVO) v.getTag(R.id.tag_msg);
							if (request != null) {
								RequestParams params = new RequestParams();
								params.put("friendId", request.getFriendId());

								String action ="friend/delete/record";
								ApiClient.postWithTenant(ApiUrls.getImUrl() + action, params, new JsonResponseHandler() {

									@Override
									public void onStart() {
										showLoading();
									}

									@Override
									public void onSuccess(int statusCode, JSONObject response) {
										try {
											String code = JsonUtils.getString(response, "code");
											String msg = JsonUtils.getString(response, "msg");
											if (code.equals("0")) {
												// Removes the same object from the adapter's list,
												// so the row disappears without a reload.
												listHolder.adapter.removeRequest(request);
												listHolder.adapter.notifyDataSetChanged();
											} else {
												ToastUtils.showToast(getActivity(), R.string.operate_failed);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(Throwable error, String error_msg) {
										error.printStackTrace();
										ToastUtils.showToast(getActivity(), R.string.operate_failed);
									}

									@Override
									public void onFinish() {
										hideLoading();
									}
								});
							}
						}
					});

					dialog.show();
					return true;
				}
			});

			holder.contentText.setText(request.getMsg());
			holder.nameText.setText(request.getFriendName());

			String imgUrl = ApiUrls.getSmallAvatarUrl(request.getFriendId());
			ImageLoader.getInstance().displayImage(imgUrl, holder.avatarImage);

			// A confirm value of "0" shows the accept button; any other value shows the
			// already-friend button instead.
			if (request.getConfirm().equals("0")) {
				holder.addFriendButton.setVisibility(View.VISIBLE);
				holder.isFriendButton.setVisibility(View.INVISIBLE);
			} else {
				holder.addFriendButton.setVisibility(View.INVISIBLE);
				holder.isFriendButton.setVisibility(View.VISIBLE);
			}
			holder.addFriendButton.setTag(R.id.tag_msg, request);
			// One listener instance is shared by all rows; each click finds its request from the
			// view's tag.
			holder.addFriendButton.setOnClickListener(acceptListener);
			holder.swipeLayout.setOnClickListener(itemClickListener);

			return convertView;
		}

		/**
		 * 同意添加好友
         */
		final View.OnClickListener acceptListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holderTag = (ViewHolder) v.getTag();
				final FriendRequestVO request = (FriendRequestVO) v.getTag(R.id.tag_msg);
				if (request != null) {
					RequestParams params = new RequestParams();
					params.put("friendId", request.getFriendId());
					String action ="friend/accept";
					ApiClient.postWithTenant(ApiUrls.getImUrl() + action, params, new JsonResponseHandler() {
						@Override
						public void onStart() {
							showLoading();
						}

						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							try {
								String code = JsonUtils.getString(response, "code");
								String msg = JsonUtils.getString(response, "msg");
								if (code.equals("0")) {
									// Marking the request as confirmed in place lets the redraw
									// swap the buttons without asking the server again.
									request.setConfirm("1");
									listHolder.adapter.notifyDataSetChanged();
									final String friendId = request.getFriendId();
									final String friendName = request.getFriendName();
									final String welcomeMsg = getResources().getString(R.string.friend_welcome_msg);
									// Stores this friend as the current chat target in ImHelper's
									// static fields before the event is broadcast.
									ImHelper.chatId = friendId;
									ImHelper.chatType = "user";
									UIEvent uiEvent = new UIEvent();
									uiEvent.setType(UIEventType.FriendMsgAccept);
									UIEventManager.getInstance().broadcast(uiEvent);
									// Writes the relation value "2" for this friend into the local
									// database.
									SnapDBManager.getInstance(SnapApplication.appContext).updateRelation("2", friendId);
									// open the chat page after a short delay
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											// The chat arguments are built inside the runnable
											// from the friend id and name captured when accepting
											// succeeded.
											ContactHelper.ChatArgs chatArgs = new ContactHelper.ChatArgs();
											chatArgs.setAvatarUrl(ApiUrls.getSmallAvatarUrl(friendId));
											chatArgs.setUserId(friendId);
											chatArgs.setName(friendName);
											chatArgs.setFriend(true);
											ContactHelper.openChat(getActivity(), chatArgs);
										}
									}, 500);
								} else {
									ToastUtils.showToast(getActivity(), msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String error_msg) {
							error.printStackTrace();
							ToastUtils.showToast(getActivity(), R.string.accept_friend_failed);
						}

						@Override
						public void onFinish() {
							hideLoading();
						}
					});
				}
			}
		};

		final View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holderTag = (ViewHolder) v.getTag();
				final FriendRequestVO request = (FriendRequestVO) v.getTag(R.id.tag_msg);
				if (request != null) {
					if (request != null) {
						ContactHelper.ContactDetailArgs detailArgs = new ContactHelper.ContactDetailArgs();
						detailArgs.setUserId(request.getFriendId());
						// A confirm value of "1" opens the details as an existing contact; any
						// other value opens them as a non-contact.
						if (request.getConfirm().equals("1")) {
							detailArgs.setFromContact(true);
						} else {
							detailArgs.setFromContact(false);
						}
						ContactHelper.openContactDetail(getActivity(), detailArgs);
					}
				}
			}
		};

		private class ViewHolder {
			SwipeLayout swipeLayout;
			TextView nameText;
			EmojiconTextView contentText;
			TextView timeText;
			CircleImageView avatarImage;
			Button addFriendButton;
			Button isFriendButton;
			TextView deleteButton;
		}
	}

	/**
	 * Both the title bar's left button and the back key come here, so both end the activity
	 * through finish.
	 */
	private void exit() {
		finish();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
