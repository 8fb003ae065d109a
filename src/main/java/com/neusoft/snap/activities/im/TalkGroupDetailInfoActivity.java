/*
 * Shows a chat group's details and lets the user act on it: a member grid, the group name and
 * avatar, a QR code, a mute switch, clearing the chat and quitting. onCreate builds the views,
 * then loadGroupMembers asks the IM session for the member list and fetches the mute status over
 * HTTP. The member reply stores the members, posts the count to the handler and calls
 * loadGroupInfo, whose reply sets creatorId and groupType and triggers loadMemberGrid.
 * groupChangeListener turns live group-change events into handler messages that rename, reload,
 * remove a member or show a notice. The member list, the grid items and the IDs read lazily from
 * the launching Intent are shared by the inner DetailViews and the listeners.
 */
package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapIconTextGridView.GridItem;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.account.QRCodeActivity;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.GroupNotifyVO;
import com.neusoft.snap.vo.GroupQRCodeVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkGroupDetailInfoActivity extends NmafFragmentActivity {

	/**
	 * Shown member count. It is static, so every instance of this activity shares it. Handler
	 * message 5 sets it and message 4 lowers it by one, never below zero.
	 */
	private static int memberCount = 0;
	/**
	 * Label text for the members row; the handler appends the count to it in full-width
	 * parentheses.
	 */
	String membersTitle;

	final int requestCode = 11;
	/**
	 * True while a quit request is in flight. While it is set, handler message 2 shows no
	 * group-change notice. A failed quit resets it.
	 */
	boolean quitting = false;
	private Gson gson = new Gson();
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final DetailViews views = new DetailViews();
	private String groupId = null;
	private String creatorId = null;
	private String groupName = null;
	/**
	 * Group type from the group-info reply. The empty default matches neither "1" nor "2", so
	 * until the reply arrives no type title is set and no add cell is added.
	 */
	private String groupType = "";
	private ImManager imSession;
	View qrCodeLayout;
	LinearLayout noNotifyLayout;
	CheckBox noNotifyCheckBox;
	/**
	 * Mute state as last confirmed by the server: true when the server reports status 0. The mute
	 * row always requests the opposite of this value.
	 */
	private boolean noNotify;
	/**
	 * Listener for the current member-list request, kept so that a new request or onDestroy can
	 * unregister it.
	 */
	private ImTopicListener groupUsersListener;

	/**
	 * 获取群成员
	 */
	private void loadGroupMembers() {
		// Without a network, the member list, the mute status and the chained group-info load are
		// all skipped, so the scroll content stays hidden.
		if (!NetworkUtils.isNetworkAvailable()) {
			Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}
		List<String> param = new ArrayList<String>();
		param.add(getGroupId());
		// Only one member-list listener stays registered at a time; a reload first drops the
		// previous one.
		if (groupUsersListener != null)
			imSession.unregisterSubscriber(groupUsersListener);
		imSession.subscribe(Constant.Topic.GET_GROUP_USERS.getTopicStr(), param, groupUsersListener = new ImTopicListener() {
			@Override
			public String getTopic() {
				return Constant.Topic.GET_GROUP_USERS.getTopicStr() + groupId;
			}

			@Override
			public void onStringMessage(String message) {

			}

			@Override
			public void onMessage(ImMessage message) {
				// Replies for other groups are ignored. A match stores the members, then loads
				// group info on the UI thread, which builds the grid from those members.
				if (message.getTopic().equals(Constant.Topic.GET_GROUP_USERS.getTopicStr() + getGroupId())) {
					final List<ReceivedMessageBodyBean> members = message.getBody().getDatas();
					views.setMembers(members);
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadGroupInfo();
						}

					});
					// Message 5 carries the member count. For example, 8 members make the row read
					// "title（8）".
					Message msg = handler.obtainMessage(5, members.size());
					handler.sendMessage(msg);
					// Unregisters after the first matching reply, so each call handles exactly one
					// member list.
					imSession.unregisterSubscriber(this);
				}
			}
		});
		// The mute status is fetched in parallel with the member subscription.
		ImHelper.getHttpClient().post(ApiUrls.getGroupMsgObtainUrl(groupId), null, new JsonResponseHandler() {

			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(JSONObject response) {
				hideLoading();
				GroupNotifyVO groupNotifyVO = gson.fromJson(response.toString(), GroupNotifyVO.class);
				if (TextUtils.equals(groupNotifyVO.code, "0")) {
					// Server status 0 means muted; the checkbox and the noNotify field are set
					// together from it.
					noNotifyCheckBox.setChecked(noNotify = (groupNotifyVO.data.status == 0));
				} else {
					ToastUtils.showToast(TalkGroupDetailInfoActivity.this, groupNotifyVO.msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				hideLoading();
				ToastUtils.showToast(TalkGroupDetailInfoActivity.this, getString(R.string.request_error));
			}
		});
	}

	/**
	 * 获取群信息
	 */
	private void loadGroupInfo() {
		RequestParams params = new RequestParams();
		// The group id is sent as "groupList". The reply's data array may hold several groups, and
		// only the entry whose id equals groupId is used.
		params.put("groupList", getGroupId());
		ImHelper.getHttpClient().post(ApiUrls.getGroupBasicUrl(), params, new JsonResponseHandler() {

			@Override
			public void onStart() {
				showLoading();
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				hideLoading();
				// Content hidden in initViews is shown once any reply arrives, even one whose code
				// is not "0".
				views.scrollLayout.setVisibility(View.VISIBLE);
				try {
					if ("0".equals(response.getString("code"))) {
						try {
							JSONArray datas = response.getJSONArray("data");
							for (int i = 0; i < datas.length(); i++) {
								JSONObject group = (JSONObject) datas.get(i);
								if (StringUtils.isEqual(groupId, JsonUtils.getString(group, "id"))) {
									// The server's creator id replaces the one taken from the
									// Intent. The exit button text, already chosen in initViews
									// from the Intent value, is not updated.
									creatorId = JsonUtils.getString(group, "creatorId");
									groupType = JsonUtils.getString(group, "type");
									// Runs on the UI thread after setMembers, so the grid is built
									// from the member list just received.
									views.loadMemberGrid();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				hideLoading();
			}
		});
	}

	/**
	 * Falls back to the "creatorId" Intent extra only while no value is set; loadGroupInfo later
	 * overwrites it.
	 */
	public String getCreatorId() {
		if (creatorId == null)
			creatorId = getIntent().getStringExtra("creatorId");
		return creatorId;
	}

	/**
	 * Read lazily from the "groupId" extra and cached. Every topic string and request here depends
	 * on it.
	 */
	public String getGroupId() {
		if (groupId == null)
			groupId = getIntent().getStringExtra("groupId");
		return groupId;
	}

	public String getGroupName() {
		if (groupName == null)
			groupName = getIntent().getStringExtra("groupName");

		return groupName;
	}

	/**
	 * Keeps the Intent extra and the field in step, then updates the shown name.
	 */
	public void setGroupName(String groupName) {
		getIntent().putExtra("groupName", groupName);
		this.groupName = groupName;
		views.setTitle(this.groupName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_group_detail_info);
		imSession = ImManager.getInstance();
		membersTitle = getString(R.string.view_all_group_members);
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_group)
				.showImageForEmptyUri(R.drawable.icon_default_group).showImageOnFail(R.drawable.icon_default_group).cacheInMemory(true).cacheOnDisk(true).build();

		// initViews must run before loadGroupMembers, because the reply handlers use the views and
		// noNotifyCheckBox that it looks up.
		views.initViews();
		loadGroupMembers();
		// Registered for the activity's lifetime and removed in onDestroy.
		imSession.registerSubscriber(groupChangeListener);

	}

	@Override
	protected void onDestroy() {
		// Both IM listeners are removed so that no reply reaches this activity after destruction.
		// Open dialogs are dismissed so their windows do not outlive it.
		imSession.unregisterSubscriber(groupChangeListener);
		if (groupUsersListener != null)
			imSession.unregisterSubscriber(groupUsersListener);
		views.dismissDialogs();
		super.onDestroy();
	}

	/**
	 * 在主线程处理群变更消息，弱引用持有 Activity
	 */
	static class ActivityHandler extends Handler {

		/**
		 * Weak reference: a message still queued after the activity has been collected is dropped
		 * instead of keeping the activity alive.
		 */
		WeakReference<TalkGroupDetailInfoActivity> activityRef;

		ActivityHandler(TalkGroupDetailInfoActivity outer) {
			activityRef = new WeakReference<TalkGroupDetailInfoActivity>(outer);
		}

		@Override
		public void handleMessage(Message msg) {

			TalkGroupDetailInfoActivity activity = activityRef.get();

			if (activity != null) {
				// Codes: 1 renames using the String obj; 2 shows a notice using the String obj; 3
				// reloads members; 4 removes the member whose id is obj; 5 sets the count to the
				// Integer obj.
				switch (msg.what) {
				case 1:
					activity.setGroupName((String) msg.obj);
					break;
				case 2:
					String message = (String) msg.obj;
					if (!activity.quitting)
						activity.showGroupChangeInfoDialog(message);
					break;
				case 3:
					activity.loadGroupMembers();
					break;
				case 4:
					String id = (String) msg.obj;
					activity.views.removeMember(id);
					// The count drops only when above zero. For example, 5 becomes 4 and the row
					// reads "title（4）", while 0 is left as it is and the text is not rewritten.
					if (memberCount > 0) {
						memberCount--;
						activity.views.membersRow.setText(activity.membersTitle + "（" + memberCount + "）");
					}
					break;
				case 5:
					// Replaces the count with the size of the member list just received.
					memberCount = (Integer) msg.obj;
					activity.views.membersRow.setText(activity.membersTitle + "（" + memberCount + "）");
					break;
				}
			}

		}
	}

	/**
	 * 群监听 Handler
	 */
	private Handler handler = new ActivityHandler(this);
	/**
	 * Listens for changes to this group and only posts handler messages. All view changes
	 * therefore happen on the handler's thread, the main thread on which the activity was created.
	 */
	private ImTopicListener groupChangeListener = new ImTopicListener() {
		@Override
		public String getTopic() {
			return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + getGroupId();
		}

		@Override
		public void onStringMessage(String rawString) {

		}

		@Override
		public void onMessage(ImMessage message) {
			// The topic is the change prefix plus the group id. Events for other groups are
			// ignored, and types other than the three handled here do nothing.
			if (message.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
				String type = message.getBody().getType();
				String value = message.getBody().getValue();

				// A dissolved group always produces notice message 2, whatever the value.
				if (type.equals("dissolved")) {
					// 如果群被解散
					String content = getString(R.string.title_group_dissolved);
					Message msg = handler.obtainMessage(2, content);
					handler.sendMessage(msg);
				} else if (type.equals("user")) {
					// 如果群成员改变
					if (StringUtils.isBlank(value)) {
						// 重新获取群成员
						Message msgremove = handler.obtainMessage(3);
						// With no user id given, the whole member list is fetched again through
						// message 3.
						handler.sendMessage(msgremove);

					} else if (ContactHelper.isSelfId(value)) {
						// 否则是自己被移除
						String content = getString(R.string.title_group_removed);
						Message msg = handler.obtainMessage(2, content);
						handler.sendMessage(msg);
					} else {
						// 退出的是别人,直接从界面移除该人的头像
						Message msgremove = handler.obtainMessage(4, value);
						handler.sendMessage(msgremove);
					}
				} else if (type.equals("name")) {
					// 如果群名称更改
					if (!value.isEmpty()) {
						// Empty names are dropped; a non-empty name renames through message 1.
						Message msg = handler.obtainMessage(1, value);
						handler.sendMessage(msg);
					}
				}
			}
		}
	};

	/**
	 * 群成员Views
	 */
	private class DetailViews {

		SnapTitleBar titleBar;
		ImageView leftImage;
		TextView titleText;

		LinearLayout groupNameRow;
		ImageView groupAvatar;
		TextView groupNameText;
		SnapFormRow imageRow;
		SnapFormRow fileRow;
		SnapFormRow clearChatRow;
		SnapFormRow membersRow;
		RelativeLayout scrollLayout;
		SnapIconTextGridView membersGrid;
		Button exitButton;
		ConfirmDialog clearChatDialog = null;
		ConfirmDialog quitDialog = null;
		/**
		 * Cells shown in membersGrid: up to 11 member cells plus an optional add cell.
		 * loadMemberGrid and removeMember lock on this list.
		 */
		final List<GridItem> gridItems = new ArrayList<GridItem>();

		/**
		 * Member list from the last member reply. setMembers replaces it and removeMember shrinks
		 * it.
		 */
		private List<ReceivedMessageBodyBean> members = new ArrayList<ReceivedMessageBodyBean>();;

		/**
		 * grid点击事件
		 */
		GridItem.ItemClickListener gridItemClickListener = new GridItem.ItemClickListener() {
			@Override
			public void onItemClick(View view, GridItem item) {
				// Each member cell's tag is its ReceivedMessageBodyBean, set in loadMemberGrid.
				// The add cell has its own listener and never reaches here.
				ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) item.getTag();
				// 点击头像查看个人信息
				ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
				args.setFromContact(false);
				args.setUserId(data.getId());
				ContactHelper.openContactDetail(getActivity(), args);
			}
		};

		void setTitle(String title) {
			groupNameText.setText(title);
		}

		public void initViews() {
			scrollLayout = (RelativeLayout) findViewById(R.id.rl_scroll);
			// Hidden until loadGroupInfo gets a reply.
			scrollLayout.setVisibility(View.GONE);
			titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
			leftImage = (ImageView) findViewById(R.id.left_image);
			titleText = (TextView) findViewById(R.id.title2);

			groupNameRow = (LinearLayout) findViewById(R.id.formrow_group_name);
			groupAvatar = (ImageView) findViewById(R.id.group_detail_avatar);
			groupNameText = (TextView) findViewById(R.id.group_detail_name);
			imageRow = (SnapFormRow) findViewById(R.id.formrow_group_image);
			fileRow = (SnapFormRow) findViewById(R.id.formrow_group_file);
			// The group file row shows only when isEnablePan returns true.
			if (UserConfigManager.getInstance().isEnablePan()) {
				fileRow.setVisibility(View.VISIBLE);
			} else {
				fileRow.setVisibility(View.GONE);
			}
			clearChatRow = (SnapFormRow) findViewById(R.id.formrow_clear_chatlog);
			membersRow = (SnapFormRow) findViewById(R.id.formrow_view_all_groups_members);
			// getGroupName here also caches the Intent's name in the groupName field that the
			// members row passes on.
			setTitle(getGroupName());

			membersGrid = (SnapIconTextGridView) findViewById(R.id.gridview_groups_members);
			exitButton = (Button) findViewById(R.id.btnExitGroup);
			/*二维码*/
			qrCodeLayout = findViewById(R.id.group_detail_qrcode_layout);
			qrCodeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent qrCodeIntent = new Intent(TalkGroupDetailInfoActivity.this, QRCodeActivity.class);
					qrCodeIntent.putExtra("QR_CODE_IS_PERSONAL", false);
					GroupQRCodeVO groupQRCodeVO = new GroupQRCodeVO();
					groupQRCodeVO.groupId = getGroupId();
					groupQRCodeVO.groupName = getGroupName();
					groupQRCodeVO.avatarId = getGroupId();
					// The member count comes from the loaded list, so it is 0 if the members have
					// not arrived yet. The group id doubles as the avatar id, and the type is
					// always "1".
					groupQRCodeVO.groupMemberCount = members.size();
					groupQRCodeVO.groupType = "1";
					qrCodeIntent.putExtra("QR_CODE_GROUP_INFO", groupQRCodeVO);
					startActivity(qrCodeIntent);
				}
			});
			/*消息免打扰*/
			noNotifyLayout = (LinearLayout) findViewById(R.id.group_detail_no_notify_layout);
			noNotifyCheckBox = (CheckBox) findViewById(R.id.group_detail_no_notify_chk);
			noNotifyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetworkUtils.isNetworkAvailable()) {
						// Requests the opposite of the confirmed state; the checkbox changes only
						// once the server accepts.
						updateNoNotify(groupId, !noNotify);
					} else {
						ToastUtils.showToast(TalkGroupDetailInfoActivity.this, getString(R.string.network_error));
					}
				}
			});
			titleBar.setLeftLayoutClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					back();

				}
			});

			leftImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					back();

				}
			});
			// 判断是否是群创建者 群主才能解散群
			if (ContactHelper.isSelfId(getCreatorId()))
				exitButton.setText(R.string.group_delete_and_exit); // "删除并退出"
			else
				exitButton.setText(R.string.group_exit); // "退出"

			groupNameRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 群组名称改名
					ContactHelper.openRenameGroup(getActivity(), getGroupId(), getGroupName());

				}
			});

			exitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 退出群操作
					getQuitGroupDialog().show();
				}
			});

			imageRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GroupImageActivity.class);
					intent.putExtra("groupId", groupId);
					intent.putExtra("type", "group");
					startActivity(intent);
				}
			});
			fileRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 群文件
					Intent intent = new Intent(getActivity(), GroupFileActivity.class);
					intent.putExtra(OnlineDiskUtils.creatorId, getCreatorId());
					intent.putExtra(OnlineDiskUtils.groupId, groupId);
					intent.putExtra(OnlineDiskUtils.msgType, "group");
					intent.putExtra(OnlineDiskUtils.currentPathId, "0");
					intent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.share_group_file));
					startActivity(intent);
				}
			});
			clearChatRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getClearChatDialog().show();
				}
			});
			membersRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactHelper.openTalkGroupMembers(getActivity(), groupId, groupName, creatorId);
				}

			});

			// Member avatars use no loading stub and a default person icon for empty or failed
			// URLs. They are cached in memory and on disk, scaled by in-sample, and decoded as
			// RGB_565, which uses half the bytes per pixel of ARGB_8888.
			DisplayImageOptions options = new DisplayImageOptions.Builder() //
					.showStubImage(0) //
					.showImageForEmptyUri(R.drawable.icon_default_person_small) //
					.showImageOnFail(R.drawable.icon_default_person_small) //
					.cacheInMemory() //
					.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT) //
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			membersGrid.setImageLoader(new SnapIconTextGridView.ImageLoader() {
				@Override
				public void loadImageUrl(String url, ImageView imageView) {

					ImageLoader.getInstance().displayImage(url, imageView, options);
				}

				@Override
				public void loadImage(ImageView imageView) {
					// Cancels the pending display task for that view, so a late image does not
					// land in it.
					ImageLoader.getInstance().cancelDisplayTask(imageView);
				}
			});
		}

		private void updateNoNotify(final String groupId, final boolean noNotify) {
			// Muting sends status "0" and unmuting sends "1", the same mapping loadGroupMembers
			// reads back.
			ImHelper.getHttpClient().post(ApiUrls.getGroupMsgSetStatusUrl(groupId, noNotify ? "0" : "1"), null, new JsonResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						String code = response.getString("code");
						String msg = response.getString("msg");
						if (TextUtils.equals(code, "0")) {
							// On code "0", the checkbox, TalkGroupManager's stored status and the
							// noNotify field all take the new value. Any other code shows the
							// server's msg and changes nothing.
							noNotifyCheckBox.setChecked(noNotify);
							TalkGroupManager.getInstance().updateNotifyStatus(groupId, noNotify);
							TalkGroupDetailInfoActivity.this.noNotify = noNotify;
						} else {
							ToastUtils.showToast(TalkGroupDetailInfoActivity.this, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String errorResponse) {
					ToastUtils.showToast(TalkGroupDetailInfoActivity.this, R.string.nethaserr);
				}
			});
		}

		public ConfirmDialog getClearChatDialog() {
			// Built once and reused; dismissDialogs closes it if it is showing.
			if (clearChatDialog == null) {
				clearChatDialog = new ConfirmDialog(getActivity());
				clearChatDialog.setMessage(R.string.confirm_clear_chatlog);
				clearChatDialog.setOnConfirmListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 清除群聊天记录操作
						showLoading();
						// Clearing goes through forwardRequest with the group id and type "group".
						// The loading indicator is hidden on both outcomes.
						ImMessageHelper.getInstance().forwardRequest(getGroupId(), "group", new ImCallback() {

							@Override
							public void onSuccess(Object sendObject) {
								hideLoading();
								ToastUtils.showToast(getActivity(), R.string.clear_chat_log_success);

							}

							@Override
							public void onFailure(int c, String msg) {
								hideLoading();
								ToastUtils.showToast(getActivity(), msg);

							}

						});
					}
				});
			}
			return clearChatDialog;
		}

		public ConfirmDialog getQuitGroupDialog() {
			if (quitDialog == null) {
				// The message depends on whether the current user is the creator, decided when the
				// dialog is first built.
				quitDialog = new ConfirmDialog(getActivity());
				// 判断是否是群创建者 群主才能解散群
				if (ContactHelper.isSelfId(getCreatorId()))
					quitDialog.setMessage(R.string.confirm_delete_group);
				else
					quitDialog.setMessage(R.string.confirm_exit_group);
				quitDialog.setOnConfirmListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Set before the request, so a change notice that arrives during the quit
						// is not shown by the handler.
						quitting = true;
						// 退出群操作
						List<String> param = new ArrayList<String>();
						param.add(getGroupId());
						// The quit is sent as a QUIT_GROUP subscription with the group id as its
						// parameter; this listener handles the reply.
						imSession.subscribe(Constant.Topic.QUIT_GROUP.getTopicStr(), param, new ImTopicListener() {
							@Override
							public String getTopic() {
								return Constant.Topic.QUIT_GROUP.getTopicStr() + getGroupId();
							}

							@Override
							public void onStringMessage(String message) {

							}

							@Override
							public void onMessage(ImMessage message) {
								// Only this group's quit reply counts. A code other than "0" is a
								// failed quit: it is shown, and the group and its history stay.
								if (!message.getTopic().equals(Constant.Topic.QUIT_GROUP.getTopicStr() + getGroupId())) {
									return;
								}
								if (!"0".equals(message.getBody().getCode())) {
									imSession.unregisterSubscriber(this);
									quitting = false;
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.showToast(getActivity(), getString(R.string.operate_failed));
										}
									});
									return;
								}
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// 群主解散群 其他人退出群
										if (ContactHelper.isSelfId(getCreatorId())) {
											ToastUtils.showToast(getActivity(), "解散群组成功");
										} else {
											ToastUtils.showToast(getActivity(), "退出群组成功");
										}

										// Local messages for the group are deleted and the screen is
										// closed once the quit has succeeded.
										SnapDBManager.getInstance(getApplicationContext()).deleteGroupMessages(groupId);
										finish();
									}
								});
								// Unregistered on the success path too, so one confirm handles one
								// reply.
								imSession.unregisterSubscriber(this);
								if (message.getTopic().equals(Constant.Topic.QUIT_GROUP.getTopicStr() + getGroupId())) {
									if (ContactHelper.isSelfId(getCreatorId())) {

									} else {

									}

								}

							}
						});

					}
				});
			}
			return quitDialog;
		}

		public void dismissDialogs() {
			// Only dialogs that are showing are dismissed; ones never built stay null.
			if (quitDialog != null && quitDialog.isShowing()) {
				quitDialog.dismiss();
			}
			if (clearChatDialog != null && clearChatDialog.isShowing()) {
				clearChatDialog.dismiss();
			}
		}

		/**
		 * 返回群成员的id列表
		 * 
		 */
		public ArrayList<String> getMemberIds() {
			ArrayList<String> ids = new ArrayList<String>();
			// Null or empty members give an empty list. The result is used as the exclusion list
			// when adding members.
			if (members != null && members.size() > 0) {
				for (ReceivedMessageBodyBean bean : members) {
					ids.add(bean.getId());
				}
			}
			return ids;
		}

		public void addAddButton() {
			// The add cell is added only after at least one member cell, and always last.
			if (gridItems.size() != 0) { // 不为空

				GridItem addItem = new GridItem();
				addItem.setText(getString(R.string.add_group_member));
				addItem.setIcon(R.drawable.icon_add);
				addItem.setViewTypeOverride(Integer.valueOf(10));
				addItem.setClickListener(new GridItem.ItemClickListener() {

					@Override
					public void onItemClick(View view, GridItem item) {
						ContactHelper.SelectArgs args = new ContactHelper.SelectArgs();
						// Passes the creator id as the name and the group name as the remark, and
						// excludes current members from selection.
						args.setName(getCreatorId());
						args.setExcludeUserIds(getMemberIds());
						args.setGroupId(getGroupId());
						args.setRemark(getGroupName());
						ContactHelper.startAddMemberSelect(getActivity(), args);
						// Also refreshes the cached image for this group's avatar URL.
						ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(groupId));

					}
				});
				gridItems.add(addItem);
			}

		}

		public void loadMemberGrid() {

			// Cells are built on a worker thread and handed to the UI thread, which replaces
			// gridItems and refreshes the grid.
			new Thread(new Runnable() {
				@Override
				public void run() {

					final List<GridItem> built = new ArrayList<GridItem>();
					// Reads members under the gridItems lock, the same lock removeMember holds
					// while deleting from the list.
					synchronized (gridItems) {
						// At most 11 members are shown. For example, a type "1" group with 15
						// members gets 11 member cells plus the add cell, 12 in all.
						for (int i = 0; i < members.size() && i < 11; i++) {
							ReceivedMessageBodyBean item = members.get(i);
							GridItem gridItem = new GridItem();
							built.add(gridItem);
							gridItem.setViewTypeOverride(Integer.valueOf(10));
							gridItem.setTag(item);
							gridItem.setIcon(ApiUrls.getLargeAvatarUrl(item.getId()));
							gridItem.setText(item.getName());
							gridItem.setClickListener(gridItemClickListener);

						}
					}

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Replacing rather than appending keeps repeat calls from duplicating
							// cells; the add cell is appended after this.
							gridItems.clear();
							gridItems.addAll(built);
							// 一加载的时候就获取到群组的头像显示
							imageLoader.displayImage(ApiUrls.getDiscussionGroupAvatarUrl(getGroupId()), groupAvatar, displayOptions);
							// 根据群类型设置标题并决定是否显示添加按钮
							if (groupType.equals("2")) {
								views.titleText.setText(getString(R.string.group_company));
								// 如果是自己创建的群才能添加
								if (StringUtils.isEqual(creatorId, UserConfigManager.getInstance().getUserId4())) {
									views.addAddButton();
								}
							} else if (groupType.equals("1")) {
								views.titleText.setText(getString(R.string.group_normal));

								views.addAddButton();
							}

							// 加载grid
							membersGrid.clearItems();
							membersGrid.addItems(gridItems);
							membersGrid.notifyDataChanged();
						}
					});
				};
			}).start();
		}

		public void setMembers(List<ReceivedMessageBodyBean> members) {
			// Stores the reference without copying it, so removeMember later removes from this
			// same list.
			this.members = members;
		}

		public void removeMember(final String id) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Searches by id under the gridItems lock and removes only the first match.
					if (members != null) {
						boolean shouldRefresh = false;
						synchronized (gridItems) {
							for (int i = 0; i < members.size(); i++) {
								if (StringUtils.isEqual(id, members.get(i).getId())) {
									members.remove(i);
									shouldRefresh = true;
									break;
								}
							}
						}
						// After a removal, the full member list is fetched again; an id that is
						// not found changes nothing.
						if (shouldRefresh) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadGroupMembers();
								}
							});
						}

					}
				}
			}).start();
		}
	}
}
