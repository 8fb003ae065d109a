/*
 * Shows and edits one team's profile. It reads the team id and name from the launching intent,
 * fetches the team details from the server, and binds them into the avatar, name, introduction,
 * leader, member grid, notification switch and dismiss button. teamInfo stays null until that
 * fetch succeeds, and isNotAdmin treats null as non-admin, so editing stays blocked until the data
 * arrives and shows the current user as an admin. Row taps either open other screens, some for a
 * result written back in onActivityResult, or send a server request whose success updates the
 * view. UI events for an exit, rename or member change of this same team refresh the screen.
 */
package com.neusoft.snap.activities.group.team;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.UnScrollGridView;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.account.QRCodeActivity;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;
import com.neusoft.snap.adapter.TeamMemberAdapter;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig;
import com.neusoft.snap.reponse.TeamInfoResponse;
import com.neusoft.snap.reponse.team.inner.TeamInfo;
import com.neusoft.snap.reponse.team.inner.TeamInfoMember;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ImageSourceDialogFragment;
import com.neusoft.snap.vo.GroupQRCodeVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamInfoActivity extends TeamBaseActivity implements View.OnClickListener, TempImageConfig.PathCallback {

    /**
     * Launches this screen for one team; the extra keys here are the ones initData reads back.
     */
    public static void start(Activity activity, String teamId, String teamName) {
        Intent intent = new Intent(activity, TeamInfoActivity.class);
        intent.putExtra("TEAM_TEAM_ID", teamId);
        intent.putExtra("TEAM_TEAM_NAME", teamName);
        activity.startActivity(intent);
    }

    private SnapTitleBar titleBar;
    private View photoLayout;
    private LinearLayout picLayout;
    private ImageView picImage;
    private ImageView picArrow;
    private LinearLayout nameLayout;
    private TextView nameText;
    private ImageView nameArrow;
    private LinearLayout introduceLayout;
    private TextView introduceText;
    private ImageView introduceArrow;
    private LinearLayout qrcodeLayout;
    private TextView clearLayout;
    private ImageView leaderImage;
    private TextView leaderName;
    private LinearLayout memberLayout;
    private UnScrollGridView memberGrid;
    private TextView memberNum;
    private LinearLayout msgNotifyLayout;
    private CheckBox msgNotifyCheck;
    private SnapColorButton dismissButton;

    private TeamMemberAdapter memberAdapter;

    /**
     * Null until loadTeamInfo succeeds; each handler that dereferences it checks for null first,
     * or is reached only after such a check.
     */
    private TeamInfo teamInfo;
    private String teamName;
    private String currentUserId;
    /**
     * Mirrors the server's notification state: true when notifyStatus is 0, and changed only after
     * the server accepts a switch request.
     */
    private boolean notifyEnabled;

    private ImageSourceDialogFragment photoDialog;

    /**
     * Server id of the team avatar, taken from the loaded team info. onPathResult fills it with a
     * random UUID if it is still empty when the first new photo is picked.
     */
    private String avatarId;
    
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created lazily by getClearChatDialog and then reused, so its listener is attached only once.
     */
    private ConfirmDialog clearChatDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_info);

        // Views must be looked up before listeners are bound to them, and initData runs last
        // because its network callbacks write into those views.
        initViews();
        bindListeners();
        initData();
    }

    private void initData() {
        // The dialog reports the chosen image path back through onPathResult, because this
        // activity is its callback.
        photoDialog = new ImageSourceDialogFragment();
        photoDialog.setCallback(this);

        currentUserId = UserConfigManager.getInstance().getUserId4();
        Intent intent = getIntent();
        teamId = intent.getStringExtra("TEAM_TEAM_ID");
        teamName = intent.getStringExtra("TEAM_TEAM_NAME");
    
        // Without a network the screen keeps only the intent values and teamInfo stays null, so
        // the taps that need it do nothing.
        if (NetworkUtils.isNetworkAvailable()) {
        	loadTeamInfo();
        } else {
        	ToastUtils.showToast(this, getString(R.string.network_error));
        }
    }

    private void refreshAdminViews() {
    	// Edit arrows are hidden for non-admins, and also before teamInfo has loaded, because
    	// isNotAdmin returns true while it is null.
    	int visible = isNotAdmin() ? View.GONE : View.VISIBLE;
        picArrow.setVisibility(visible);
        nameArrow.setVisibility(visible);
        introduceArrow.setVisibility(visible);
    }

    private void bindListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        photoLayout.setOnClickListener(this);
        picImage.setOnClickListener(this);
        leaderImage.setOnClickListener(this);
        leaderName.setOnClickListener(this);
        picLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        introduceLayout.setOnClickListener(this);
        qrcodeLayout.setOnClickListener(this);
        clearLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        msgNotifyLayout.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An entry with an empty userId is the placeholder that setMembers appends for
				// admins, so tapping it starts the add-member flow instead of opening a profile.
				TeamInfoMember member = (TeamInfoMember) parent.getAdapter().getItem(position);
				if (member != null) {
					if (TextUtils.isEmpty(member.userId)) {
						shareTeamCard();
					} else {
						Intent intent = new Intent(TeamInfoActivity.this, ContactDetailInfoActivity.class);
						intent.putExtra("userId", member.userId);
						startActivity(intent);
					}
				}		
			}
		});
    }

    private void showDismissDialog() {
        // A fresh dialog is built on each tap; both buttons dismiss it, and confirm dismisses it
        // even when the network check fails.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getString(R.string.dismiss_team));
        dialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if (NetworkUtils.isNetworkAvailable()) {
		    		dismissTeam();
		    	} else {
		    		ToastUtils.showToast(TeamInfoActivity.this, getString(R.string.network_error));
		    	}
		        dialog.dismiss();
			}
		});
        dialog.setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        dialog.show();
    }
    
    /**
     * Opens the contact picker for adding members. The current member ids are passed as
     * exclusions, so people already in the team are left out, and the team avatar cache entry is
     * refreshed.
     */
    private void shareTeamCard() {
    	ContactHelper.SelectArgs args = new ContactHelper.SelectArgs();
    	args.setName(teamInfo.creatorId);
    	args.setExcludeUserIds(collectMemberIds());
    	args.setGroupId(teamInfo.teamId);
    	args.setRemark(teamInfo.teamName);
    	ContactHelper.startAddMemberSelect(getActivity(), args);
    	ClickUtils.refreshImageCache(ApiUrls.getTeamAvatarUrl(teamId));
    }
    
    /**
     * Returns an empty list when the team has no members; ids are copied as given, with no
     * de-duplication.
     */
    private ArrayList<String> collectMemberIds() {
    	ArrayList<String> userIds = new ArrayList<String>();
		List<TeamInfoMember> members = teamInfo.members;
		if (members != null && !members.isEmpty()) {
			for (TeamInfoMember member : members) {
				userIds.add(member.userId);
			}
		}
		return userIds;
    }

    private void initViews() {
    	titleBar = (SnapTitleBar) findViewById(R.id.team_info_title_bar);
        photoLayout = findViewById(R.id.team_info_photo_layout);
        picLayout = (LinearLayout) findViewById(R.id.team_info_pic_layout);
        picImage = (ImageView) findViewById(R.id.team_info_pic);
        picArrow = (ImageView) findViewById(R.id.team_info_pic_arrow);
        nameLayout = (LinearLayout) findViewById(R.id.team_info_name_layout);
        nameText = (TextView) findViewById(R.id.team_info_name);
        nameArrow = (ImageView) findViewById(R.id.team_info_name_arrow);
        introduceLayout = (LinearLayout) findViewById(R.id.team_info_introduce_layout);
        introduceText = (TextView) findViewById(R.id.team_introduce_name);
        introduceArrow = (ImageView) findViewById(R.id.team_introduce_name_arrow);
        qrcodeLayout = (LinearLayout) findViewById(R.id.team_info_qrcode_layout);
        clearLayout = (TextView) findViewById(R.id.team_info_clear_layout);
        leaderImage = (ImageView) findViewById(R.id.team_info_leader_img);
        leaderName = (TextView) findViewById(R.id.team_info_leader_name);
        memberLayout = (LinearLayout) findViewById(R.id.team_info_member_layout);
        memberGrid = (UnScrollGridView) findViewById(R.id.team_info_member_pic_gridview);
        memberNum = (TextView) findViewById(R.id.team_info_member_num);
        msgNotifyLayout = (LinearLayout) findViewById(R.id.team_info_msg_notify_layout);
        msgNotifyCheck = (CheckBox) findViewById(R.id.team_info_msg_notify);
        dismissButton = (SnapColorButton) findViewById(R.id.team_info_dismiss);
        // The adapter starts empty and is filled by setMembers once the team info is bound.
        memberAdapter = new TeamMemberAdapter(this);
        memberGrid.setAdapter(memberAdapter);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 101 comes back from the name editor and 102 from the introduction editor; 102 is
    	// only started after teamInfo has been checked for null, so writing to it here is reached
    	// only with data loaded.
    	if(resultCode == Activity.RESULT_OK){
    		if(requestCode == 101 && data != null){
    			teamName = data.getStringExtra("TEAM_TEAM_NAME");
    			nameText.setText(teamName);
    		}else if(requestCode == 102 && data != null){
    			teamInfo.introduce = data.getStringExtra("TEAM_INFO_TEAEM_INTRODUCE");
    			introduceText.setText(teamInfo.introduce);
    		}
    	}
        // Forwarded for every request code and result, so the photo dialog can receive its own
        // camera or gallery results through the same activity.
        photoDialog.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.team_info_qrcode_layout:
			if(teamInfo == null) return;
			Intent intent1 = new Intent(this, QRCodeActivity.class);
			intent1.putExtra("QR_CODE_IS_PERSONAL", false);
			GroupQRCodeVO vo = new GroupQRCodeVO();
			vo.groupId = teamId;
			vo.groupName = teamName;
			vo.avatarId = avatarId;
			vo.groupMemberCount = teamInfo.memberCount;
			// The group type code is sent to the QR screen exactly as written here.
			vo.groupType = "3";
			intent1.putExtra("QR_CODE_GROUP_INFO", vo);
			startActivity(intent1);
			break;
		case R.id.team_info_photo_layout:
			Intent intent2 = new Intent(getActivity(), GroupImageActivity.class);
			intent2.putExtra("groupId", teamId);
			intent2.putExtra("type", "group");
			startActivity(intent2);
			break;
		case R.id.team_info_pic:
			if(teamInfo == null) return;
			ArrayList<String> picUrls = new ArrayList<String>();
			String avatarUrl = ApiUrls.getAvatarUrl(teamInfo.avatar);
			// An empty avatar id falls back to the team's default avatar URL, the same rule that
			// bindTeamInfo uses for the header image.
			picUrls.add(teamInfo.avatar.isEmpty() ? ApiUrls.getTeamAvatarUrl(teamId) : avatarUrl);
			String[] picUrlArray = picUrls.toArray(new String[picUrls.size()]);
            Intent i = new Intent(getActivity(), ImagePagerActivity.class);
            i.putExtra("image_urls", picUrlArray);
            i.putExtra("position", 0);
            startActivity(i);
			break;
		case R.id.team_info_pic_layout:
			// Non-admins, including everyone before teamInfo loads, get no photo picker.
			if(isNotAdmin()) return;
			showPhotoPicker();
			break;
		case R.id.team_info_name_layout:
			//权限判断
			if(isNotAdmin()) return;
			Intent intent3 = new Intent(this, TeamInfoEditActivity.class);
			intent3.putExtra("TEAM_TEAM_ID", teamId);
			intent3.putExtra("TEAM_TEAM_NAME", teamName);
			intent3.putExtra("TEAM_AVATAR", avatarId);
			startActivityForResult(intent3, 101);
			break;
		case R.id.team_info_introduce_layout:
			//权限判断
			if(teamInfo == null || isNotAdmin()) return;
			Intent intent4 = new Intent(this, TeamInfoEditActivity.class);
			intent4.putExtra("TEAM_TEAM_ID", teamId);
			intent4.putExtra("TEAM_TEAM_NAME", teamName);
			intent4.putExtra("TEAM_AVATAR", avatarId);
			intent4.putExtra("TEAM_INFO_TEAEM_INTRODUCE", teamInfo.introduce);
			startActivityForResult(intent4, 102);
			break;
		case R.id.team_info_clear_layout:
			getClearChatDialog().show();
			break;
		case R.id.team_info_leader_img:
		case R.id.team_info_leader_name:
			if(teamInfo == null) return;
			Intent intent7 = new Intent(this, ContactDetailInfoActivity.class);
			intent7.putExtra("userId", teamInfo.creatorId);
			startActivity(intent7);
			break;
		case R.id.team_info_member_layout:
			if(teamInfo == null) return;
			Intent intent8 = new Intent(TeamInfoActivity.this, TeamGroupMemActivity.class);
			intent8.putExtra("TEAM_TEAM_ID", teamId);
			intent8.putExtra("creatorId", teamInfo.creatorId);
			intent8.putExtra("TEAM_TEAM_NAME", teamName);
			startActivity(intent8);
			break;
		case R.id.team_info_msg_notify_layout:
	        if (NetworkUtils.isNetworkAvailable()) {
	        	// Requests the opposite of the current state. The checkbox is not flipped here; it
	        	// changes only after the server answers with code 0.
	        	setMsgNotify(teamId, !notifyEnabled);
	        } else {
	        	ToastUtils.showToast(TeamInfoActivity.this, getString(R.string.network_error));
	        }
			break;
		case R.id.team_info_dismiss:
			showDismissDialog();
			break;
		}
	}

    private void setMsgNotify(final String teamId, final boolean notify) {
        // The URL flag is "0" to enable and "1" to disable, matching bindTeamInfo reading
        // notifyStatus 0 as enabled.
        ImHelper.getHttpClient().request(ApiUrls.getTeamNotifyUrl(teamId, notify ? "0" : "1"), null, new JsonResponseHandler() {
        	@Override
			public void onSuccess(JSONObject json) {
				try {
					String code = json.getString("code");
					String msg = json.getString("msg");
					if (TextUtils.equals(code, "0")) {
						// 保存数据
				    	msgNotifyCheck.setChecked(notify);
				    	// The checkbox, the shared group record and the local flag are all updated
				    	// together, so the next tap asks for the opposite of what was confirmed.
				    	TalkGroupManager.getInstance().updateNotifyStatus(teamId, notify);
				    	notifyEnabled = notify;
					} else {
						// 设置失败
						ToastUtils.showToast(TeamInfoActivity.this, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
		        // The checkbox is left as it was, so the displayed state still matches the last
		        // confirmed one.
		        ToastUtils.showToast(TeamInfoActivity.this, "网络出现问题，开关设置失败");
			}
        });
    }

    private void showPhotoPicker() {
        // Showing a fragment that is already added would fail, so a second tap while the picker is
        // open is ignored.
        if (photoDialog.isAdded()) {
            return;
        }
        photoDialog.show(getSupportFragmentManager(), "change_photo");
    }

	@Override
	public void onPathResult(final String path) {
		if(!TextUtils.isEmpty(path)){
			// Reuses the existing avatar id when there is one, so a new photo replaces the same
			// server avatar rather than creating another id.
			if(TextUtils.isEmpty(avatarId)){
				avatarId = UUID.randomUUID().toString(); 
			}
			ImageUtils2.uploadAvatarWithId(new File(path), avatarId, new ImageUtils2.UploadCallback() {
				@Override
				public void onStart() {
					showLoading();
				}
				@Override
				public void onSuccess(String avatarId) {
					hideLoading();
					BitmapFactory.Options options = new BitmapFactory.Options();  
					// This decodes sampled down to about the preview's size, then applies the
					// file's rotation so the preview is upright.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					int reqWidth = picImage.getWidth();
					int reqHeight = picImage.getHeight();
					options.inSampleSize = 1;
					// Doubles the sample size while the image halved once more would still cover
					// the view. Example: a 4000x3000 photo in a 200x150 view steps 1, 2, 4, 8, 16
					// and stops, because 4000/32 = 125 is below 200, so it decodes at about
					// 250x187. If the view has not been laid out yet and reports 0, the loop is
					// skipped and the full image is decoded.
					while (reqWidth > 0 && reqHeight > 0
							&& options.outWidth / (options.inSampleSize * 2) >= reqWidth
							&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
						options.inSampleSize *= 2;
					}
					options.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(path, options);
					bm = ImageUtils2.rotateBitmap(path, bm);
					picImage.setImageBitmap(bm);
					// The image file is uploaded first; this second request then links that avatar
					// id to the team on the server.
					uploadAvatar(avatarId);
				}
				@Override
				public void onFailure(String content) {
					hideLoading();
					ToastUtils.showToast(getActivity(), content);
				}
				@Override
				public void onFinish() {
					
				}
			});
		}
        // Runs whether or not a path came back, and allows state loss so closing it still works if
        // the activity state has already been saved.
        photoDialog.dismissAllowingStateLoss();
	}

    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
    	String message = (String) event.getData("group_exit_reason_msg");
    	String groupId = (String) event.getData("groupId");
    	// Events for other groups are ignored; only this team's exit shows the dialog.
    	if (TextUtils.equals(groupId, teamId)) {
    		showGroupChangeInfoDialog(message);
    	}
    }

    private void uploadAvatar(final String avatarId) {
    	RequestParams params = new RequestParams();
    	params.put("teamId", teamId);
    	params.put("avatar", avatarId);
    	ApiClient.postWithTenant(ApiUrls.getUpdateTeamAvatarUrl(), params, new JsonResponseHandler() {
    		@Override
    		public void onStart() {
    			showLoading();
    		}

    		@Override
    		public void onSuccess(JSONObject json) {
    			hideLoading();
    			try {
    				String code = json.getString("code");
    				// On code 0 the avatar caches are cleared, the stored team avatar is updated,
    				// other screens are told to refresh, and the method returns early. Any other
    				// code, or a response that fails to parse, falls through to the failure toast
    				// below.
    				if (TextUtils.equals(code, "0")) {
    					// 保存数据
    					ToastUtils.showToast(TeamInfoActivity.this, getString(R.string.edit_team_pic_suc));
    					ClickUtils.refreshImageCache(ApiUrls.getTeamAvatarUrl(teamId));
    					ContactHelper.clearImCache(avatarId);
    					MessageUtils2.setTeamGroupAvatar(teamId, avatarId);
    					//更新 顶部 群名
    					UIEvent uiEvent = new UIEvent();
    					uiEvent.putData("TEAM_TEAM_NAME", teamName);
    					uiEvent.setType(UIEventType.UpdateTeamMainMsg);
    					UIEventManager.getInstance().broadcast(uiEvent);
    					return;
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			// 上传失败
    			ToastUtils.showToast(TeamInfoActivity.this, getString(R.string.edit_team_pic_failed));
    		}

    		@Override
    		public void onFailure(Throwable error, String content) {
    			hideLoading();
                ToastUtils.showToast(TeamInfoActivity.this, getString(R.string.edit_team_pic_failed));
    		}
    	});
    }

    private void loadTeamInfo() {
    	RequestParams params = new RequestParams();
    	params.put("teamId", teamId);
    	ApiClient.postWithTenant(ApiUrls.getTeamInfoUrl(), params, new JsonResponseHandler() {
    		@Override
    		public void onStart() {
    			showLoading();
    		}

    		@Override
    		public void onSuccess(JSONObject json) {
    			hideLoading();
    			TeamInfoResponse response = JsonUtils.fromJson(json.toString(), TeamInfoResponse.class);
    			// A non-zero code or an empty data list is ignored without a message. Only the
    			// first team in the list is bound.
    			if (response != null && TextUtils.equals(response.code, "0")) {
    				if (response.data != null && !response.data.isEmpty()) {
    					bindTeamInfo(response.data.get(0));
					}
    			}
    		}

    		@Override
    		public void onFailure(Throwable error, String content) {
    			hideLoading();
                ToastUtils.showToast(TeamInfoActivity.this, getString(R.string.request_error));
    		}
    	});
    }

    private void bindTeamInfo(TeamInfo teamInfo) {
    	this.teamInfo = teamInfo;
    	this.teamName = teamInfo.teamName;
    	
    	// Runs after teamInfo is assigned, since the admin check reads the admin list from it.
    	refreshAdminViews();
        // Only the creator sees the dismiss button. It is left visible but disabled when
        // dissolveStatus is false.
        if (TextUtils.equals(currentUserId, teamInfo.creatorId)) {
        	if (teamInfo.dissolveStatus) {
        		dismissButton.setVisibility(View.VISIBLE);
        	} else {
                dismissButton.setEnabled(false);
                dismissButton.setVisibility(View.VISIBLE);
        	}
        }

        avatarId = teamInfo.avatar;
        String avatarUrl = ApiUrls.getAvatarUrl(teamInfo.avatar);
        // Uses the team's default avatar URL when no custom avatar id is set.
        avatarUrl = teamInfo.avatar.isEmpty() ? ApiUrls.getTeamAvatarUrl(teamId) : avatarUrl;
        imageLoader.displayImage(avatarUrl, picImage);
        nameText.setText(teamInfo.teamName);
        introduceText.setText(teamInfo.introduce);
        String leaderIcon = ApiUrls.getAvatarUrl(teamInfo.creatorId);
        imageLoader.displayImage(leaderIcon, leaderImage);
        leaderName.setText(teamInfo.creatorName);
        setMembers(teamInfo.members);
        String memberCount = "(" + teamInfo.memberCount + ")";
        memberNum.setText(memberCount);
        notifyEnabled = (teamInfo.notifyStatus == 0);
        msgNotifyCheck.setChecked(notifyEnabled);
    }
    
    private boolean isNotAdmin() {
    	// Treats a missing team, a missing or empty admin list, or a current user outside that
    	// list as non-admin.
    	return (teamInfo == null
    			|| teamInfo.adminUserIds == null 
    			|| teamInfo.adminUserIds.isEmpty() 
    			|| !teamInfo.adminUserIds.contains(currentUserId));
    }

    private void setMembers(List<TeamInfoMember> members) {
    	if (members == null) {
    		members = new ArrayList<TeamInfoMember>();
    	}
    	// Caps the grid at 15 cells. With 20 members a non-admin sees 15, while an admin sees 14
    	// plus the add cell. With exactly 14 an admin also ends up with 15.
    	if (members.size() > 14) {
    		if (isNotAdmin()) {
                members = members.subList(0, 15);
    		} else {
                members = members.subList(0, 14);
    		}
    	}
    	if (!isNotAdmin()) {
    		// 管理员在末尾追加一个空成员，作为添加按钮
    		members = new ArrayList<TeamInfoMember>(members);
    		members.add(members.size(), new TeamInfoMember());
    	}
    	memberAdapter.setMembers(members);
    }

    private void dismissTeam() {
    	RequestParams params = new RequestParams();
    	params.put("teamId", teamId);
    	ApiClient.postWithTenant(ApiUrls.getDismissTeamUrl(), params, new JsonResponseHandler() {
    		@Override
    		public void onStart() {
    			showLoading();
    		}

    		@Override
    		public void onSuccess(JSONObject json) {
    			hideLoading();
    			try {
    				String code = json.getString("code");
    				// On success the screen is closed, but the server message is still read and
    				// shown as a toast; on any other code only that message is shown.
    				if (TextUtils.equals(code, "0")) {
    					// 解散成功
    					finish();
    				}
    				String msg = json.getString("msg");
    				ToastUtils.showToast(TeamInfoActivity.this, msg);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}

    		@Override
    		public void onFailure(Throwable error, String content) {
    			hideLoading();
                ToastUtils.showToast(TeamInfoActivity.this, content);
    		}
    	});
    }

    @UIEventHandler(UIEventType.GroupNameChangeMsg)
    public void eventOnGroupNameChange(UIEvent event) {
    	String groupId = (String) event.getData("groupId");
    	String newName = (String) event.getData("group_new_name");
    	if (TextUtils.equals(groupId, teamId)) {
    		// An empty new name leaves the current text untouched.
    		if (!TextUtils.isEmpty(newName) && nameText != null) {
                nameText.setText(newName);
    		}
    	}
    }

    @UIEventHandler(UIEventType.GroupMemChangeMsg)
    public void eventOnGroupMemChange(UIEvent event) {
    	String groupId = (String) event.getData("groupId");
    	// A member change of this team reloads everything, so the count, grid and admin state are
    	// rebuilt from the server.
    	if (TextUtils.equals(groupId, teamId)) {
    	    if (NetworkUtils.isNetworkAvailable()) {
    	    	loadTeamInfo();
    	    } else {
    	    	ToastUtils.showToast(TeamInfoActivity.this, getString(R.string.request_error));
    	    }
    	}
    }
    
    public ConfirmDialog getClearChatDialog() {
    	if (clearChatDialog == null) {
    		clearChatDialog =  new ConfirmDialog(getActivity());
    		clearChatDialog.setMessage(R.string.confirm_clear_chatlog);
    		clearChatDialog.setOnConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
		            showLoading();
		            // Clears the chat log for this team. The loading indicator is shown before the
		            // request and hidden in both callbacks.
		            ImMessageHelper.getInstance().forwardRequest(teamId, "teamGroup", new ImCallback() {
							@Override
							public void onSuccess(Object object) {
								hideLoading();
								ToastUtils.showToast(getActivity(), R.string.clear_chat_log_success);
							}
							@Override
							public void onFailure(int code, final String errorMsg) {
								hideLoading();
								ToastUtils.showToast(getActivity(), errorMsg);
							}
		            });
		        }
            });
    	}
		return clearChatDialog;
    }
    
}
