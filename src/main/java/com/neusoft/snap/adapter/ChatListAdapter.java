/*
 * Binds recent-conversation entries to list rows and handles taps and long presses on those rows.
 * getView fills a recycled row through its ViewHolder and stores the row's current bean under the
 * tag_msg key. The click and long-click listeners, attached once when a row is inflated, read that
 * tag back, so they always act on whatever entry the row shows now. A tap goes to
 * openConversation, which picks a screen from the bean's kind and, for group and person chats,
 * looks up the draft in the recent-chat store. A long press opens a dialog whose choices write to
 * that store or go through ImMessageHelper.
 */
package com.neusoft.snap.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.im.MeetingMsgListActivity;
import com.neusoft.snap.activities.im.OfficialAccountsDynamicListActivity;
import com.neusoft.snap.activities.im.SecurityChatActivity;
import com.neusoft.snap.activities.im.SystemWorkMsgChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.pingan.mail.activities.MailMainActivity;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.vo.RecentChatVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of a conversation list (the IM tab and the official-account list). Each entry is keyed by
 * target id followed by message type. A tap opens the conversation's screen; a long press offers
 * pinning it to the top and deleting it.
 */
public class ChatListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, start the conversation screens, reach SnapDBManager and build the
     * long-press Dialog.
     */
    private Context context;

    /**
     * Never null: it starts empty and setItems turns null into an empty list, so getCount and
     * getView need no null check.
     */
    private List<Map.Entry<String, ReceivedMessageBodyBean>> items =
            new ArrayList<Map.Entry<String, ReceivedMessageBodyBean>>();

    public ChatListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept as given, so the caller's later changes to it show on the next
     * notifyDataSetChanged. Null clears the rows.
     */
    public void setItems(List<Map.Entry<String, ReceivedMessageBodyBean>> items) {
        this.items = items == null ? new ArrayList<Map.Entry<String, ReceivedMessageBodyBean>>() : items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ReceivedMessageBodyBean getItem(int position) {
        // Only the entry's value is bound; the key plays no part in what a row shows or does.
        return items.get(position).getValue();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once the list is changed and
        // re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder lookups and the listeners are set up only when a row is first inflated; a
        // recycled row keeps both.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_im_fragment_list, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.talk_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.talk_content);
            holder.timeView = (TextView) convertView.findViewById(R.id.talk_time);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.talk_img);
            holder.unreadView = (TextView) convertView.findViewById(R.id.im_unread_icon);
            holder.failedView = convertView.findViewById(R.id.iv_status_talk_content);
            holder.teamView = convertView.findViewById(R.id.item_im_list_team_icon);
            holder.securityView = convertView.findViewById(R.id.security_icon);
            holder.positionView = (TextView) convertView.findViewById(R.id.talk_position);
            holder.topView = convertView.findViewById(R.id.item_im_list_top);
            convertView.setTag(holder);
            // Both listeners are shared by every row and carry no position; they depend on the
            // tag_msg tag that is set on each bind below.
            convertView.setOnClickListener(itemClickListener);
            convertView.setOnLongClickListener(itemLongClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ReceivedMessageBodyBean bean = getItem(position);
        // This tag has to be set on every bind, not only at inflation, or a recycled row would
        // open or act on the conversation it showed before.
        convertView.setTag(R.id.tag_msg, bean);

        String type = bean.getType();
        holder.nameView.setText(bean.getName());
        holder.contentView.setText(bean.getMessage().getMsg());
        Long time = bean.getTime();
        // The null check comes first so the Long is never unboxed when it is null; null and 0 both
        // leave the time blank.
        holder.timeView.setText(time == null || time == 0L ? "" : formatTime(time));

        // Only a person's chat shows the department; groups and notices leave it empty.
        String dept = bean.getDept();
        // TextUtils.equals also copes with a null type, which simply hides the department.
        boolean showDept = TextUtils.equals("user", type) && !TextUtils.isEmpty(dept);
        holder.positionView.setVisibility(showDept ? View.VISIBLE : View.GONE);
        holder.positionView.setText(showDept ? dept : "");

        // Every optional marker is set both ways on each bind, because a recycled row would
        // otherwise keep the previous entry's icons.
        holder.teamView.setVisibility(TextUtils.equals("teamGroup", type) ? View.VISIBLE : View.GONE);
        holder.securityView.setVisibility(TextUtils.equals("security", type) ? View.VISIBLE : View.GONE);
        // Local state 1 marks a last message that failed to send (2 is still sending, 0 sent).
        holder.failedView.setVisibility(bean.getLocalMsgStatus() == 1 ? View.VISIBLE : View.GONE);
        // A topFlag of 1 marks a pinned conversation, the same value the long-press dialog writes.
        holder.topView.setVisibility(bean.getTopFlag() == 1 ? View.VISIBLE : View.GONE);

        Integer unread = bean.getNewMsgCtr();
        // A missing unread counter is shown as 0.
        ContactHelper.setBadgeText(unread == null ? 0 : unread, holder.unreadView);

        String avatarUrl = MessageUtils2.getAvatarUrl(bean);
        if (TextUtils.isEmpty(avatarUrl)) {
            // Cancelling any pending load stops an image requested for the row's previous entry
            // from later replacing the default picture.
            ImageLoader.getInstance().cancelDisplayTask(holder.avatarView);
            holder.avatarView.setImageResource(R.drawable.icon_default_person_small);
        } else {
            ImageLoader.getInstance().displayImage(avatarUrl, holder.avatarView);
        }
        return convertView;
    }

    /**
     * Today's times show as hour and minute, earlier ones as month and day.
     */
    private String formatTime(long time) {
        // Both calendars use the default time zone, and both year and day of year must match. For
        // example, a message from 09:05 today shows "09:05", while one from 3 March of an earlier
        // year shows "03-03", even if that is the same day of the year.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        String pattern = today ? "HH:mm" : "MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The bean comes from the row's tag, which was set on the last bind.
            openConversation((ReceivedMessageBodyBean) v.getTag(R.id.tag_msg));
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            showLongClickDialog((ReceivedMessageBodyBean) v.getTag(R.id.tag_msg));
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * Opens the screen of the conversation: the notice lists for work, mail and meeting messages,
     * the official-account list or chat, the micro-app chat, the security chat, a group chat or a
     * person's chat. Group and person chats get back the draft saved for them.
     */
    private void openConversation(ReceivedMessageBodyBean bean) {
        String type = bean.getType();
        // The bean's userId serves as the target id for every kind of conversation, groups
        // included.
        String targetId = bean.getUserId();
        Intent intent = new Intent();
        // The order of these tests matters: the first one that matches decides the screen. Work,
        // mail and meeting notices are checked before any type comparison.
        if (MessageUtils2.isWorkMessage(bean)) {
            intent.setClass(context, SystemWorkMsgChatActivity.class);
            intent.putExtra("targetId", targetId);
            context.startActivity(intent);
        } else if (MessageUtils2.isMailMessage(bean)) {
            intent.setClass(context, MailMainActivity.class);
            context.startActivity(intent);
        } else if (MessageUtils2.isMeetingMessage(bean)) {
            intent.setClass(context, MeetingMsgListActivity.class);
            context.startActivity(intent);
        } else if (TextUtils.equals("public_account", type)) {
            intent.setClass(context, OfficialAccountsDynamicListActivity.class);
            context.startActivity(intent);
        } else if (MessageUtils2.isPublicAccountMessage(bean)) {
            ContactHelper.openOfficialAccountChat(context, targetId, bean.getName(), type, bean.getAvatar(), false);
        } else if (MessageUtils2.isMicroAppMessage(bean)) {
            ContactHelper.openMicroAppChat(context, targetId, bean.getName(), bean.getAvatar());
        } else if (TextUtils.equals("security", type)) {
            intent.setClass(context, SecurityChatActivity.class);
            intent.putExtra("userId", targetId);
            intent.putExtra("name", bean.getName());
            // ImHelper's static chat id and type are set before startActivity, so they already
            // name this conversation when the screen is created.
            ImHelper.chatId = targetId;
            ImHelper.chatType = type;
            context.startActivity(intent);
        } else if (TextUtils.equals("group", type) || TextUtils.equals("teamGroup", type)) {
            intent.setClass(context, TalkGroupChatActivity.class);
            // Only team groups get the flag and the avatar; plain groups open the same screen
            // without them.
            if (TextUtils.equals("teamGroup", type)) {
                intent.putExtra("team_group_flag", true);
                intent.putExtra("team_group_avatar", bean.getAvatar());
            }
            intent.putExtra("discussionGroupId", targetId);
            intent.putExtra("creatorId", bean.getCreatorId());
            intent.putExtra("name", bean.getName());
            // The draft may be null when none is stored.
            intent.putExtra("DRAFT", findDraft(targetId, type));
            ImHelper.chatId = targetId;
            ImHelper.chatType = type;
            context.startActivity(intent);
        } else {
            // Anything not matched above, including "user" and any unknown type, opens as a
            // person's chat. The avatar is built from the id, not taken from the bean.
            ContactHelper.ChatArgs args = new ContactHelper.ChatArgs();
            args.setUserId(targetId);
            args.setName(bean.getName());
            args.setAvatarUrl(ApiUrls.getSmallAvatarUrl(targetId));
            args.setDraft(findDraft(targetId, type));
            ContactHelper.openChat(context, args);
        }
    }

    /**
     * The draft is kept only in the recent-chat store, so it is read from there when the chat
     * opens. Null when there is none.
     */
    private String findDraft(String targetId, String type) {
        // Each call scans every stored recent chat. Matching on both id and type keeps drafts
        // apart for the same id under different types, and the first match wins.
        List<RecentChatVO> recents = SnapDBManager.getInstance(context).getAllRecentChats();
        for (RecentChatVO vo : recents) {
            if (TextUtils.equals(targetId, vo.getTargetId()) && TextUtils.equals(type, vo.getMsgType())) {
                return vo.getDraft();
            }
        }
        return null;
    }

    /**
     * Long press: pin or unpin the conversation, or delete it. Pinning is stored with the recent
     * chat and the lists re-sort on RefreshRecentMsg; deleting goes through ImMessageHelper, which
     * also tells the server and broadcasts ClearChatRecent.
     */
    private void showLongClickDialog(final ReceivedMessageBodyBean bean) {
        // A new dialog is built for each long press and is dismissed before either action runs.
        final Dialog dialog = new Dialog(context, R.style.long_click_style);
        View view = LayoutInflater.from(context).inflate(R.layout.im_long_click_dialog, null);
        TextView topTextView = (TextView) view.findViewById(R.id.im_message_setting);
        TextView deleteTextView = (TextView) view.findViewById(R.id.im_message_delete);
        // The pinned state is read once, when the dialog opens; it chooses both the label and the
        // direction of the toggle.
        final boolean isTop = bean.getTopFlag() == 1;
        topTextView.setText(isTop ? R.string.im_list_cancel_top : R.string.im_list_set_top);
        topTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Pinning stores 1 with the current time in milliseconds, and unpinning stores 0
                // with a time of 0. For example, a pinned entry becomes 0 and 0.
                int topFlag = isTop ? 0 : 1;
                long topTime = isTop ? 0L : System.currentTimeMillis();
                // The store is written first and the bean is then updated in place, so the row
                // already shows the new state before the lists reload on the broadcast.
                SnapDBManager.getInstance(context).updateRecentTop(bean.getUserId(), bean.getType(), topFlag, topTime);
                bean.setTopFlag(topFlag);
                bean.setTopTime(topTime);
                UIEventManager.getInstance().broadcast(new UIEvent(UIEventType.RefreshRecentMsg));
            }
        });
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The item list is not changed here; the row only goes away when the list is
                // refreshed from outside.
                ImMessageHelper.getInstance().clearChatRecent(bean.getUserId(), bean.getType());
            }
        });
        dialog.setContentView(view);
        // Tapping outside the dialog closes it and leaves the conversation unchanged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * It is static, so it holds no reference to the adapter; one holder is kept per inflated row.
     */
    static class ViewHolder {
        TextView nameView;
        TextView contentView;
        TextView timeView;
        ImageView avatarView;
        TextView unreadView;
        View failedView;
        View teamView;
        View securityView;
        TextView positionView;
        View topView;
    }
}
