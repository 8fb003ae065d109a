package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.adapter.ChatListAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.vo.RecentChatVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversation tab: every recent chat from the recent-chat store (people, groups, security
 * chats, official accounts, micro apps and the work, mail and meeting notices), pinned ones first,
 * then newest first. The store is written by the IM layer (recent list after connecting, received
 * and offline messages); this list reloads from it and follows the IM events.
 */
public class ImListFragment extends BaseFragment {

    /**
     * The conversations shown, keyed by target id followed by message type, e.g. "u1user". Static,
     * so other screens can look up a conversation without this tab.
     */
    private static ConcurrentHashMap<String, ReceivedMessageBodyBean> recentMessages =
            new ConcurrentHashMap<String, ReceivedMessageBodyBean>(30);

    private ListView listView;
    private ChatListAdapter adapter;

    public static ConcurrentHashMap<String, ReceivedMessageBodyBean> getRecentMessages() {
        return recentMessages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_im_list, container, false);
        listView = (ListView) view.findViewById(R.id.im_list);
        listView.setEmptyView(view.findViewById(R.id.im_list_empty));
        // Avatars are loaded only while the list is not flung.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        adapter = new ChatListAdapter(getActivity());
        listView.setAdapter(adapter);
        loadRecentChats();
        return view;
    }

    /**
     * Chat screens clear their unread counts in the store, so the list reloads whenever it shows
     * again: on resume, and when its tab is selected again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            loadRecentChats();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadRecentChats();
        }
    }

    /**
     * 从本地数据库加载最近会话
     */
    private void loadRecentChats() {
        if (adapter == null || getActivity() == null) {
            return;
        }
        List<RecentChatVO> recentChats = SnapDBManager.getInstance(getActivity()).getAllRecentChats();
        List<ReceivedMessageBodyBean> beans = new ArrayList<ReceivedMessageBodyBean>();
        for (RecentChatVO entry : recentChats) {
            beans.add(toBean(entry));
        }
        MessageUtils2.refreshMessageMap(recentMessages, beans);
        refreshList();
    }

    /**
     * One stored conversation as the adapter shows it. The sender is the conversation target, so
     * avatars resolve to the other side. A pending draft or an @-mention is shown before the text.
     */
    private ReceivedMessageBodyBean toBean(RecentChatVO entry) {
        ReceivedMessageBodyBean item = new ReceivedMessageBodyBean();
        item.setUserId(entry.getTargetId());
        item.setName(entry.getTargetName());
        String text = entry.getMessage();
        if (!TextUtils.isEmpty(entry.getDraft())) {
            text = getString(R.string.im_list_draft) + entry.getDraft();
        } else if (entry.isShowAtMe()) {
            text = getString(R.string.im_list_at_me) + text;
        }
        item.getMessage().setMsg(text);
        item.setTime(entry.getTime());
        item.setType(entry.getMsgType());
        item.setNewMsgCtr(entry.getNewMsgCount());
        item.setDiscussionGroupId(entry.getDiscussionGroupId());
        item.setCreatorId(entry.getCreatorId());
        item.setDept(entry.getDept());
        item.setLocalMsgStatus(entry.getLocalSendState());
        item.setSender(entry.getTargetId());
        item.setSenderName(entry.getTargetName());
        item.setAvatar(entry.getAvatar());
        item.setTopTime(entry.getTopTime());
        item.setTopFlag(entry.getTopFlag());
        return item;
    }

    /**
     * 重新排序并刷新列表
     */
    private void refreshList() {
        if (adapter == null) {
            return;
        }
        List<Map.Entry<String, ReceivedMessageBodyBean>> sortedRecentList = MessageUtils2.sortByTopAndTime(recentMessages);
        adapter.setItems(sortedRecentList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The IM layer stores a received message before it broadcasts it, so the store is read again.
     * A message this user sent from another device is not stored; it is added from the event.
     */
    private void mergeReceived(UIEvent event) {
        loadRecentChats();
        ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) event.getData("message");
        String targetId = event.getString("targetUserId");
        String type = event.getString("message_type");
        // Official-account messages show under the one official-account conversation, which
        // comes from the store.
        if (bean == null || TextUtils.isEmpty(targetId) || TextUtils.equals("public_account_1", type)) {
            return;
        }
        String key = targetId + type;
        if (!recentMessages.containsKey(key)) {
            ReceivedMessageBodyBean item = new ReceivedMessageBodyBean();
            item.setUserId(targetId);
            item.setType(type);
            item.setName(bean.getName());
            item.setSender(targetId);
            item.setSenderName(bean.getName());
            item.setMessage(bean.getMessage());
            item.setTime(bean.getTime());
            item.setNewMsgCtr(bean.getNewMsgCtr());
            item.setDiscussionGroupId(TextUtils.isEmpty(bean.getDiscussionGroupId()) ? targetId : bean.getDiscussionGroupId());
            item.setCreatorId(bean.getCreatorId());
            item.setAvatar(bean.getAvatar());
            recentMessages.put(key, item);
            refreshList();
        }
    }

    @UIEventHandler(UIEventType.RefreshImList)
    public void eventOnRefreshImList(UIEvent event) {
        loadRecentChats();
    }

    /**
     * A conversation's pin changed here or in another list: sort again.
     */
    @UIEventHandler(UIEventType.RefreshRecentMsg)
    public void eventOnRefreshRecent(UIEvent event) {
        refreshList();
    }

    @UIEventHandler(UIEventType.ReceivedSingleMsg)
    public void eventOnReceivedSingleMsg(UIEvent event) {
        mergeReceived(event);
    }

    @UIEventHandler(UIEventType.ReceivedGroupMsg)
    public void eventOnReceivedGroupMsg(UIEvent event) {
        mergeReceived(event);
    }

    @UIEventHandler(UIEventType.ReceivedSecurityMsg)
    public void eventOnReceivedSecurityMsg(UIEvent event) {
        mergeReceived(event);
    }

    @UIEventHandler(UIEventType.NewGroupMsg)
    public void eventOnNewGroup(UIEvent event) {
        mergeReceived(event);
    }

    /**
     * The last message of a conversation was deleted or cleared; the store already holds the new
     * last message.
     */
    @UIEventHandler(UIEventType.RefreshRecentChatLastMsg)
    public void eventOnRefreshLastMsg(UIEvent event) {
        loadRecentChats();
    }

    /**
     * The conversation was read elsewhere: its unread count is cleared.
     */
    @UIEventHandler(UIEventType.RecentAllRead)
    public void eventOnRecentAllRead(UIEvent event) {
        String targetId = event.getString("targetUserId");
        String type = event.getString("message_type");
        SnapDBManager.getInstance(getActivity()).clearNewMsgCount(targetId, type);
        ReceivedMessageBodyBean item = recentMessages.get(targetId + type);
        if (item != null) {
            item.setNewMsgCtr(0);
            refreshList();
        }
    }

    /**
     * The server reports the conversation pinned or unpinned on another device.
     */
    @UIEventHandler(UIEventType.RecentTopMsg)
    public void eventOnRecentTop(UIEvent event) {
        String targetId = event.getString("targetUserId");
        String type = event.getString("message_type");
        ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) event.getData("message");
        if (bean == null) {
            return;
        }
        SnapDBManager.getInstance(getActivity()).updateRecentTop(targetId, type, bean.getTopFlag(), bean.getTopTime());
        ReceivedMessageBodyBean item = recentMessages.get(targetId + type);
        if (item != null) {
            item.setTopFlag(bean.getTopFlag());
            item.setTopTime(bean.getTopTime());
            refreshList();
        }
    }

    @UIEventHandler(UIEventType.DeleteRecentMsg)
    public void eventOnDeleteRecent(UIEvent event) {
        recentMessages.remove(event.getString("targetUserId") + event.getString("message_type"));
        refreshList();
    }

    @UIEventHandler(UIEventType.ClearChatRecent)
    public void eventOnClearChatRecent(UIEvent event) {
        recentMessages.remove(event.getString("targetId") + event.getString("messageType"));
        refreshList();
    }

    @UIEventHandler(UIEventType.GroupNameChangeMsg)
    public void eventOnGroupNameChange(UIEvent event) {
        String groupId = event.getString("groupId");
        String name = event.getString("group_new_name");
        SnapDBManager.getInstance(getActivity()).updateRecentTargetName(groupId, name);
        for (String type : new String[]{"group", "teamGroup"}) {
            ReceivedMessageBodyBean item = recentMessages.get(groupId + type);
            if (item != null) {
                item.setName(name);
                item.setSenderName(name);
            }
        }
        refreshList();
    }
}
