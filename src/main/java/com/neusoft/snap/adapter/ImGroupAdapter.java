/*
 * Shows the user's IM groups as rows with name, member count, avatar and a badge for team groups,
 * and opens the group chat when a row is tapped. The adapter keeps its own list, which setGroups
 * refills from a caller's list. Type "3" marks a team group and changes the badge, the avatar
 * source and the extras sent to the chat screen. On tap the adapter records the chat id and type
 * in ImHelper's static fields before starting TalkGroupChatActivity.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * IM群组列表
 * ImGroupAdapter
 */
public class ImGroupAdapter extends BaseAdapter {

	private Context context;
	
	private LayoutInflater inflater;
	
	/**
	 * Owned list that is cleared and refilled in place but never replaced. getGroups therefore
	 * returns the same instance each time, and a caller that edits it changes the adapter's rows
	 * directly.
	 */
	private List<ReceivedMessageBodyBean> groups = new ArrayList<ReceivedMessageBodyBean>();

	ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	public ImGroupAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_default_group)
				.showImageForEmptyUri(R.drawable.icon_default_group)
				.showImageOnFail(R.drawable.icon_default_group)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();//构建完成
	}

	@Override
	public int getCount() {
		return getGroups().size();
	}

	public List<ReceivedMessageBodyBean> getGroups() {
		return groups;
	}

	/**
	 * Copies the given elements instead of keeping the caller's list, and a null argument just
	 * empties the adapter. Callers refresh the list view themselves afterwards.
	 */
	public void setGroups(List<ReceivedMessageBodyBean> groups) {
		this.groups.clear();
		if (groups != null) {
			this.groups.addAll(groups);
		}
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImGroupHolder holder = null;
		// Read before the recycle check because both the binding and the click listener use it.
		// The final local lets the listener capture this row's group.
		final ReceivedMessageBodyBean item = getGroups().get(position);
		if (convertView == null) {
			holder = new ImGroupHolder();
			convertView = inflater
					.inflate(R.layout.im_group_item, parent, false);
			holder.groupName = (TextView) convertView
					.findViewById(R.id.im_group_name);
			holder.memberCount = (TextView) convertView
					.findViewById(R.id.member_count);
			holder.unreadCount = (TextView) convertView
					.findViewById(R.id.group_unread_count);
			holder.groupImage = (ImageView) convertView
					.findViewById(R.id.im_group_img);
			holder.teamIcon = (ImageView) convertView.findViewById(R.id.item_group_list_team_icon);
			convertView.setTag(holder);
		} else {
			holder = (ImGroupHolder) convertView.getTag();
		}
		// 团队群组需要显示团队群组标识
		int teamGroupIconVisibility = TextUtils.equals(item.getType(), "3") ? View.VISIBLE : View.GONE;
		holder.teamIcon.setVisibility(teamGroupIconVisibility);

		holder.groupName.setText(item.getName());
		// Fills the count_person string resource with the group's member count.
		String count = context.getString(R.string.count_person,
				item.getCount());
		holder.memberCount.setText(count); // 设置组员（群成员）个数

		//不显示未读消息数
		holder.unreadCount.setVisibility(View.INVISIBLE);

		// A team group with a non-blank avatar uses the small-avatar URL for that avatar. Every
		// other group, including a team group with a blank avatar, uses the discussion-group
		// avatar looked up by group id.
		String imgUrl = StringUtils.isEqual(item.getType(), "3") && StringUtils.isNotBlank(item.getAvatar()) ?
				ApiUrls.getSmallAvatarUrl(item.getAvatar()) : ApiUrls.getDiscussionGroupAvatarUrl(item.getId());
		imageLoader.displayImage(imgUrl, holder.groupImage,
				displayOptions);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String chatType = "group";
				// Clears the group's new-message counter before opening the chat. The
				// notifyDataSetChanged after startActivity redraws the rows with that change.
				item.setNewMsgCtr(0);
				Intent intent = new Intent();
				intent.setClass(context, TalkGroupChatActivity.class);
				if ("3".equals(item.getType())) {
					intent.putExtra("team_group_flag", true);
					intent.putExtra("team_group_avatar", item.getAvatar());
					chatType = "teamGroup";
				}
				intent.putExtra("discussionGroupId", item.getId());
				intent.putExtra("name", item.getName());
				intent.putExtra("creatorId", item.getCreatorId());
				// These static fields record which chat is open. chatType is "teamGroup" for type
				// "3" and "group" otherwise.
				ImHelper.chatId = item.getId();
				ImHelper.chatType = chatType;
				context.startActivity(intent);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private final class ImGroupHolder {
		TextView groupName, memberCount, unreadCount;
		ImageView groupImage, teamIcon;
	}
}
