/*
 * Shows the details of a one-to-one chat. onCreate builds a two-entry member list, the current
 * user first and then the target user from the intent. DetailViewHolder turns that list into grid
 * cells on a background thread and hands them to the grid on the UI thread. Each member cell opens
 * that user's contact details. An optional add cell starts group creation with the target user.
 * The clear-chat row shows a lazily created confirmation dialog that calls
 * ImMessageHelper.forwardRequest for the target user, and onDestroy dismisses the dialog if it is
 * still showing.
 */
package com.neusoft.snap.activities.im;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapIconTextGridView.GridItem;
import com.neusoft.libuicustom.SnapIconTextGridView.GridItem.ItemClickListener;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ContactHelper.ContactDetailArgs;
import com.neusoft.snap.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChatDetailInfoActivity extends NmafFragmentActivity {
    
	/**
	 * Created along with the activity, but its views are bound only when onCreate calls initViews.
	 */
	private final DetailViewHolder controller = new DetailViewHolder();
	private String targetUserId = null;
	private String targetUserName = null;
	/**
	 * Overwritten from the intent on every call to checkIsFriend.
	 */
	private boolean isFriend = false;//intent中的isFriend信息
	
	 /**
     * 接收Handler信息容器
     * */
    private Handler handler = new ActivityHandler(this);
	
    /**
     * Caches the extra on the first non-null read. If the extra is missing, the intent is read
     * again on every call.
     */
    public String getTargetUserId(){
    	if(targetUserId==null){
    		targetUserId = this.getIntent().getStringExtra("targetUserId");
    	}
    	return targetUserId;
    }
    public String getTargetUserName(){
    	if(targetUserName==null){
    		targetUserName = this.getIntent().getStringExtra("targetUserName");
    	}
    	return targetUserName;
    }
	
    /**
     * Unlike the name and id getters, this reads the intent every time. loadMembers calls it from
     * its background thread.
     */
    public boolean checkIsFriend(){
    	isFriend = this.getIntent().getBooleanExtra("isFriend",false);
    	return isFriend;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chat_detail_info);
		controller.initViews();
		List<ChatMemberItem> memberItems = new ArrayList<ChatMemberItem>();
		ChatMemberItem user = new ChatMemberItem();
		// The current user's cell uses the first entry of their avatar list.
		user.setAvatar(UserConfigManager.getInstance().getCurrentUser().getAvatars().get(0));
		user.setUserName(UserConfigManager.getInstance().getCurrentUser().getUserName());
		user.setUserId(UserConfigManager.getInstance().getCurrentUser().getUserId());
		memberItems.add(user);
		ChatMemberItem target = new ChatMemberItem();
		// The target's avatar URL is built from the user id, not from a stored avatar value.
		target.setAvatar(ApiUrls.getLargeAvatarUrl(getTargetUserId()));
		target.setUserName(getTargetUserName());
		target.setUserId(getTargetUserId());
		memberItems.add(target);
		controller.loadMembers(memberItems);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing first keeps a showing dialog from staying attached to the activity's window
		// after it is destroyed.
		controller.dismissClearDialog();
		super.onDestroy();
	}
	 /**
	  * One grid member. Each instance is set as its cell's tag, so a click can recover the user
	  * id.
	  */
	 class ChatMemberItem {
	    	String userId;
			String userName;
			String avatar;
			public String getUserId() {
				return userId;
			}
			public void setUserId(String userId) {
				this.userId = userId;
			}
			public String getUserName() {
				return userName;
			}
			public void setUserName(String userName) {
				this.userName = userName;
			}
			public String getAvatar() {
				return avatar;
			}
			public void setAvatar(String avatar) {
				this.avatar = avatar;
			}
	  }
	
	private class DetailViewHolder {
        
		SnapTitleBar titleBar;
		SnapFormRow clearChatRow;
		SnapIconTextGridView membersGrid;
		/**
		 * Created on first use by getClearDialog and reused after that.
		 */
		protected ConfirmDialog clearDialog = null;
		
		public void initViews(){
			titleBar = ((SnapTitleBar)findViewById(R.id.title_bar));
            clearChatRow = (SnapFormRow)findViewById(R.id.formrow_clear_chatlog);
            membersGrid = (SnapIconTextGridView)findViewById(R.id.gridview_groups_members);
            
            titleBar.setLeftLayoutClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					ChatDetailInfoActivity.this.back();
				}});
            
            clearChatRow.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					//获取清除聊天记录确认对话框
					getClearDialog().show();
				}});
            
            // One options object is shared by every avatar load in the grid.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(0).showImageForEmptyUri(R.drawable.icon_default_person_small)
					.showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory().cacheOnDisc()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
            // loadImage only cancels the pending display task for that image view.
            membersGrid.setImageLoader(new SnapIconTextGridView.ImageLoader() {

				@Override
				public void loadImageUrl(String avatarUrl, ImageView imageView) {
					ImageLoader.getInstance().displayImage(avatarUrl, imageView, options);
				}
				@Override
				public void loadImage(ImageView imageView) {
					ImageLoader.getInstance().cancelDisplayTask(imageView);
				}});
		}
		
		/**
		 * Confirming shows the loading indicator and sends the request for the target user with
		 * the type "user". Both outcomes hide the indicator. A failure shows the error message the
		 * callback received.
		 */
		public ConfirmDialog getClearDialog() {
			if(clearDialog==null){
				clearDialog = new ConfirmDialog(getActivity());
				clearDialog.setMessage(R.string.confirm_clear_chatlog);
				clearDialog.setOnConfirmListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						showLoading();
						ImMessageHelper.getInstance().forwardRequest(getTargetUserId(), "user", new ImCallback(){

							@Override
                            public void onSuccess(Object response) {
                                hideLoading();
                                ToastUtils.showToast(getActivity(), R.string.clear_chat_log_success);
                            }

                            @Override
                            public void onFailure(int statusCode, String errorMsg) {
                                hideLoading();
                                ToastUtils.showToast(getActivity(), errorMsg);
                            }});
					}});
			}
			return clearDialog;
		}
		
		/**
		 * Does nothing when the dialog was never created or is not showing.
		 */
		public void dismissClearDialog() {
			if(clearDialog!=null&&clearDialog.isShowing())clearDialog.dismiss();
		}
		
		/**
		 * Stores the list, then builds the cells on a new thread. With the two-entry list from
		 * onCreate, that gives two member cells and possibly one add cell.
		 */
		public void loadMembers(final List<ChatMemberItem> items) {
			memberItems = items;
			new Thread(new Runnable(){

				@Override
				public void run() {
					final List<GridItem> item = new ArrayList<SnapIconTextGridView.GridItem>();
					// No more than 32 member cells are built, however long the list is.
					for(int i=0;i<items.size() && i<32; ++i){
						final ChatMemberItem memberItem = items.get(i);
						GridItem gridItem = new GridItem();
						item.add(gridItem);
						gridItem.setTag(memberItem);
						gridItem.setIcon(memberItem.getAvatar());
						gridItem.setText(memberItem.getUserName());
						gridItem.setClickListener(memberClickListener);
					}
					//添加一个＋
					if(UserConfigManager.getInstance().isFriendChatOnly()){
						if(checkIsFriend()){
							GridItem gridItem = new GridItem();
							gridItem.setText(getString(R.string.txt_create_group));
							gridItem.setIcon(new Integer(R.drawable.icon_add));
							gridItem.setViewTypeOverride(0);
							gridItem.setClickListener(new ItemClickListener() {
								
								@Override
								public void onItemClick(View v, GridItem item) {
									ArrayList<String> userIds = new ArrayList<String>();
									userIds.add(getTargetUserId());
									// The target's id is passed as both of the id lists that
									// startCreateGroup takes.
									ContactHelper.startCreateGroup(getActivity(), userIds,userIds);
								}
							});
							item.add(gridItem);
						}
					}else{
						GridItem gridItem = new GridItem();
						gridItem.setText(getString(R.string.txt_create_group));
						gridItem.setIcon(new Integer(R.drawable.icon_add));
						gridItem.setViewTypeOverride(0);
						gridItem.setClickListener(new ItemClickListener() {
							
							@Override
							public void onItemClick(View v, GridItem item) {
								ArrayList<String> userIds = new ArrayList<String>();
								userIds.add(getTargetUserId());
								ContactHelper.startCreateGroup(getActivity(), userIds,userIds);
							}
						});
						item.add(gridItem);
					}
					// The grid is changed only on the UI thread: it is cleared, refilled and then
					// notified, in that order.
					getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							membersGrid.clearItems();
							membersGrid.addItems(item);
							membersGrid.notifyDataChanged();
						} 
					});
				}
			}).start();
		}
		/**
		 * Casts the tag back to ChatMemberItem and opens that user's contact details with
		 * fromContact set to false.
		 */
		ItemClickListener memberClickListener = new ItemClickListener(){

			@Override
			public void onItemClick(View v, GridItem item) {
				ChatMemberItem memberItem = (ChatMemberItem)item.getTag();
				ContactDetailArgs args = new ContactDetailArgs();
				args.setFromContact(false);
				args.setUserId(memberItem.getUserId());
				ContactHelper.openContactDetail(ChatDetailInfoActivity.this.getActivity(), args);
			}};
			
		
		/**
		 * Holds the list most recently passed to loadMembers.
		 */
		List<ChatMemberItem> memberItems = new ArrayList<ChatMemberItem>();
		
		
	}
	
	
	/**
	 * Holds the activity only through a weak reference, so pending messages do not keep a finished
	 * activity alive. No message type is acted on.
	 */
	static class ActivityHandler extends Handler {
        WeakReference<ChatDetailInfoActivity> activityRef;

        ActivityHandler(ChatDetailInfoActivity activity) {
            this.activityRef = new WeakReference<ChatDetailInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatDetailInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            default:
                // 没有进行任何操作
            }
           
        }
	}
}
