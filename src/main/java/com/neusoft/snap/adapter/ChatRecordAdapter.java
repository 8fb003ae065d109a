/*
 * Lists chat-history search results and opens the matching conversation when a row is tapped.
 * getView shows each message's peer name and its avatar, loaded through ImageLoader. It then shows
 * either a count of matching records or the message text with the keyword colored green. It also
 * stores the message under the R.id.tag_msg key so the single click listener can read it back.
 * updateData replaces the list and the keyword together, so highlighting and the search string
 * sent on click follow the same query.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.search.SearchChatRecordShowActivity;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrorix.emoji.EmojiconTextView;

import java.util.List;

public class ChatRecordAdapter extends BaseAdapter {
	private List<ReceivedMessageBodyBean> messages;

	private Context context;
	/**
	 * Search term, used both to highlight single-message rows and as the "searchStr" extra when a
	 * grouped row is opened.
	 */
	private String keyword;

	public ChatRecordAdapter(Context context, List<ReceivedMessageBodyBean> messages, String keyword) {
		this.context = context;
		this.messages = messages;
		this.keyword = keyword;
	}

	/**
	 * notifyDataSetChanged makes the list view call getView again, so visible rows are rebound
	 * with the new highlight.
	 */
	public void updateData(List<ReceivedMessageBodyBean> messages, String keyword) {
		this.keyword = keyword;
		this.messages = messages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReceivedMessageBodyBean item = messages.get(position);
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its default tag, so findViewById runs
		// only once per inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_record, null);
			holder.contentView = convertView.findViewById(R.id.talk_content);
			holder.nameView = convertView.findViewById(R.id.talk_name);
			holder.avatarView = convertView.findViewById(R.id.talk_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String name = MessageUtils2.getPeerName(item);
		holder.nameView.setText(name);
		// A count above 1 means the entry stands for several matching records, so only the number
		// and a fixed suffix are shown instead of the message text.
		if (item.getMsgCount() > 1) {
			holder.contentView.setText(item.getMsgCount() + "条相关的聊天记录");
		} else {
			String msg = item.getMessage().getMsg();
			// Case-insensitive match of the first occurrence only: for msg "Hello World" and
			// keyword "wor", index is 6 and the span covers 6 to 9, coloring "Wor" in its original
			// casing.
			int index = msg.toLowerCase().indexOf(keyword.toLowerCase());
			if(index > -1){
				SpannableStringBuilder stringBuilder=new SpannableStringBuilder(msg);
				ForegroundColorSpan colorSpan2=new ForegroundColorSpan(Color.GREEN);
				stringBuilder.setSpan(colorSpan2, index, index + keyword.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.contentView.setText(stringBuilder);
			} else {
				holder.contentView.setText(msg);
			}
		}

		String url = MessageUtils2.getAvatarUrl(item);

		ImageLoader.getInstance().displayImage(url, holder.avatarView);

		// Stored under an id key, separate from the ViewHolder default tag, so both live on the
		// same recycled view.
		convertView.setTag(R.id.tag_msg, item);
		convertView.setOnClickListener(itemClickListener);
		return convertView;
	}

	class ViewHolder {
		CircleImageView avatarView;
		TextView nameView;
		EmojiconTextView contentView;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ReceivedMessageBodyBean item = (ReceivedMessageBodyBean) v.getTag(R.id.tag_msg);
			if (item != null) {
				String targetUserId = MessageUtils2.getPeerId(item);
				String targetUserName = MessageUtils2.getPeerName(item);
				String msgType = item.getType();
				String avatar = item.getAvatar();
				String creatorId = item.getCreatorId();
				long time = item.getTime();
				// Grouped result: opens the search detail screen for that peer and message type,
				// passing the current keyword along.
				if (item.getMsgCount() > 1) {
					Intent intent = new Intent();
					intent.setClass(context, SearchChatRecordShowActivity.class);
					intent.putExtra("targetUserId", targetUserId);
					intent.putExtra("targetUserName", targetUserName);
					intent.putExtra("message_type", msgType);
					intent.putExtra("searchStr", keyword);
					context.startActivity(intent);
				} else {
					// Single result: opens the conversation at the message's timestamp. "user"
					// opens a one-to-one chat with the peer's small avatar, while "group" and
					// "teamGroup" open a group chat with the item's avatar and creator. Any other
					// type does nothing.
					if (TextUtils.equals("user", msgType)) {
						ContactHelper.ChatArgs itemForFullChat = new ContactHelper.ChatArgs();
						itemForFullChat.setAvatarUrl(ApiUrls.getSmallAvatarUrl(targetUserId));
						itemForFullChat.setUserId(targetUserId);
						itemForFullChat.setName(targetUserName);
						ContactHelper.openChatWithTime(context, itemForFullChat, time);
					} else if (TextUtils.equals("group", msgType)
							|| TextUtils.equals("teamGroup", msgType)) {
						ContactHelper.openTalkGroupChat(context, targetUserId, targetUserName, msgType, avatar,
								creatorId, time);
					}
				}
			}
		}
	};
}
