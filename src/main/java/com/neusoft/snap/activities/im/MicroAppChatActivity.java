/*
 * Shows the conversation with one micro-app account named by the intent extras, filling the list
 * first from the local database and then from the IM server's history topic when fewer than 20
 * local rows exist. loadIntentData rebuilds the adapter and starts loading, and it needs initViews
 * and initListeners to have run so that titleBar and listView exist. Every result, local or
 * remote, lands in the shared messageList and is applied by the Handler built in initData. Code 0
 * replaces the list, 1 adds an older page, 2 adds one message and 10 reloads the whole chat.
 * Pull-down paging and the incoming-message and clear-log events all feed that same Handler, and
 * nowTag and lastRefreshTime carry the paging cursor between loads.
 */
package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.adapter.ChatMessageAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler2;
import com.neusoft.snap.views.ptr.PtrHeaderView;
import com.neusoft.snap.vo.MessageVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen for micro_app_msg conversations; paging state and the handler come from
 * BaseChatActivity and are filled in here.
 */
public class MicroAppChatActivity extends BaseChatActivity {
    private ListView listView;
    private PtrFrameLayout refreshLayout2;
    private String targetUserId = "";
    private String targetUserName = "";
    private String officialAccountAvatar = "";
    /**
     * Fixed type string that getMessageType returns; the adapter, database queries and event
     * filters all compare against it.
     */
    private String messageType = "micro_app_msg";
    private boolean historyLoaded = false;
    /**
     * Built lazily by getClearLogDialog, so every tap on the right title button reuses one dialog.
     */
    protected ConfirmDialog clearLogDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must exist before loadIntentData, because it sets the title and attaches the
        // adapter to listView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_app_chat);
        initViews();
        initListeners();
        loadIntentData();
        // Marks the conversation read only after loading has been started for the id and type
        // taken from the intent.
        MessageUtils2.markConversationRead(getChatId(), getMessageType());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent may name a different target, so the cursor is reset to 0 before reloading,
        // the same value that case 10 uses.
        lastRefreshTime = 0L;
        loadIntentData();
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.mListView);
        // 去掉阴影
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The refresh frame is looked up here and again in initListeners; both lookups return the
        // same view.
        refreshLayout2 = (PtrFrameLayout) findViewById(R.id.mlistview_frame);
    }

    public void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button marks the chat read again before closing, so messages added
                // while the screen was open count as read.
                MessageUtils2.markConversationRead(getChatId(), getMessageType());
                MicroAppChatActivity.this.finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the lazily built confirm dialog; the actual clearing starts only when the
                // user confirms.
                MicroAppChatActivity.this.getClearLogDialog().show();
            }
        });
        // 下啦刷新设置
        refreshLayout2 = (PtrFrameLayout) findViewById(R.id.mlistview_frame);
        refreshLayout2.setResistance(1.7f);
        refreshLayout2.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout2.setDurationToClose(200);
        refreshLayout2.setDurationToCloseHeader(300);
        // With pull-to-refresh off, the refresh starts on release past 1.2 header heights rather
        // than while still dragging.
        refreshLayout2.setPullToRefresh(false);
        refreshLayout2.setKeepHeaderWhenRefresh(true);
        refreshLayout2.setHeaderView(new PtrHeaderView(MicroAppChatActivity.this));
        refreshLayout2.addPtrUIHandler(new PtrHeaderView(MicroAppChatActivity.this));
        refreshLayout2.setPtrHandler(new PtrHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the list cannot scroll up any further, so pulling
                // in the middle of the list just scrolls.
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // isLoading is set once a local query has returned fewer than 20 rows, so later
                // pulls skip the database and go straight to the server history with the current
                // nowTag.
                if (MicroAppChatActivity.this.isLoading) {
                    loadRemoteHistory();
                } else {
                    loadOlderMessages();
                }
            }
        });
    }

    public void loadIntentData() {
        // Extras missing from the intent leave these fields null, and a null id then flows into
        // every query and topic built below.
        targetUserId = getIntent().getStringExtra("targetUserId");
        targetUserName = getIntent().getStringExtra("targetUserName");
        officialAccountAvatar = getIntent().getStringExtra("officail_accounts_avatar");
        titleBar.setTitle(targetUserName);
        // initData runs first so the handler exists before notifyChatStart and loadChatHistory can
        // post to it.
        initData();
        notifyChatStart();

        // A fresh adapter is made over messageBuffer on every call, so onNewIntent and the case-10
        // reload each replace the list's adapter.
        chatAdapter = new ChatMessageAdapter(MicroAppChatActivity.this, messageBuffer, targetUserId, "micro_app_msg");
        listView.setAdapter(chatAdapter);
        loadChatHistory();
    }

    public ConfirmDialog getClearLogDialog() {
        if (clearLogDialog == null) {
            clearLogDialog = new ConfirmDialog(getActivity());
            clearLogDialog.setMessage(R.string.confirm_clear_chatlog);
            clearLogDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLoading();
                    // Sends the clear request for this target and type; the adapter rows are
                    // emptied later by the ClearChatLog event through case 10, not by this
                    // callback.
                    ImMessageHelper.getInstance().forwardRequest(targetUserId, "micro_app_msg", new ImCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            hideLoading();
                            // On success only the title-bar clear button is hidden and a toast is
                            // shown.
                            onChatMessagesEmpty();
                            ToastUtils.showToast(getActivity(), R.string.clear_chat_log_success);
                        }

                        @Override
                        public void onFailure(int status, String msg) {
                            // 失败时返回status和msg
                            hideLoading();
                            // On failure the message text from the server is shown as is.
                            ToastUtils.showToast(getActivity(), msg);
                        }
                    });
                }
            });
        }
        return clearLogDialog;
    }

    @Override
    protected void onDestroy() {
        // These static fields are cleared before the end notice is sent, so other code reading
        // ImHelper.chatId no longer sees this chat as open.
        ImHelper.chatId = "";
        ImHelper.chatType = "";
        notifyChatEnd();
        super.onDestroy();
    }


    /**
     * 加载聊天记录
     */
    public void loadChatHistory() {
        // 先从数据库中获取聊天记录
        List<MessageVO> list = SnapDBManager.getInstance(getApplicationContext()).getMessages(targetUserId, getMessageType(), lastRefreshTime);
        // Fewer than 20 local rows means the database cannot fill a screen, so the server is asked
        // for the rest. For example, 7 local rows lead to a server request, while 20 or more are
        // shown straight away.
        if (list.size() < 20) { // 数据不足20
            // 向IM发送请求
            isLoading = true;
            // 转移到最新的消息记录
            final List<ReceivedMessageBodyBean> converted = this.convertMessages(list);
            // Sorting puts the row whose time becomes the server cursor at index 0; with no local
            // rows the cursor is the literal "now".
            Collections.sort(converted);
            if (converted.size() > 0) {
                nowTag = String.valueOf(converted.get(0).getTime());
            } else {
                nowTag = "now";
            }
            // Offline, the screen shows only the local rows, through the same case 0 that the
            // online path uses.
            if (!ImHelper.isConnected()) {
                messageList.clear();
                messageList.addAll(converted);
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            } else {
                final Map<String, String> params = new HashMap<>();
                // The request carries the chat id and the cursor; both go into the topic key, so a
                // reply for another chat or cursor fails the check in onMessage.
                params.put("id", getChatId());
                params.put("cursor", nowTag);
                ImManager.getInstance().subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(),
                        params, new ImTopicListener() {
                            @Override
                            public String getTopic() {
                                return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
                            }

                            @Override
                            public void onMessage(ImMessage msg) {
                                if (msg.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params))) {
                                    try {
                                        // messageList is replaced by the server page, and each row
                                        // is saved to the database before the local rows are
                                        // appended after it.
                                        messageList = msg.getBody().getDatas();
                                        for (ReceivedMessageBodyBean bean : messageList) {
                                            ImMessageHelper.getInstance().saveMessage(bean, getMessageType(), false);
                                        }

                                        messageList.addAll(converted);
                                        Message message = new Message();
                                        message.what = 0;
                                        handler.sendMessage(message);

                                        // The one-shot subscription is removed only after the
                                        // reply has been handled; a reply that throws leaves the
                                        // topic registered and posts nothing.
                                        ImManager.getInstance().removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, params);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onStringMessage(String reason) {
                            }
                        });
            }
        } else { // 数据足够20条
            // Enough local rows: they are shown without asking the server, and isLoading is left
            // unchanged.
            messageList = this.convertMessages(list);
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }
    }


    private void notifyChatStart() {
        List<String> params = new ArrayList<>();
        params.add(targetUserId);
        // Tells the server that this chat is open; the reply body is ignored.
        ImManager.getInstance().subscribe(Constant.Topic.MOBILE_CHAT_START.getTopicStr(), params, new ImTopicListener() {
            @Override
            public String getTopic() {
                // The key is the topic string plus the target id, the same suffix that
                // removeTopicWithSuffix uses to drop it.
                return Constant.Topic.MOBILE_CHAT_START.getTopicStr() + targetUserId;
            }

            @Override
            public void onMessage(ImMessage msg) {

            }

            @Override
            public void onStringMessage(String reason) {
                // A failed start notice removes its topic for the target id from ImManager.
                ImManager.getInstance().removeTopicWithSuffix(Constant.Topic.MOBILE_CHAT_START, targetUserId);
            }
        });
    }

    private void notifyChatEnd() {
        List<String> params = new ArrayList<>();
        params.add(targetUserId);
        // Sends the matching close notice from onDestroy, with the same key scheme as
        // notifyChatStart.
        ImManager.getInstance().subscribe(Constant.Topic.MOBILE_CHAT_END.getTopicStr(), params, new ImTopicListener() {
            @Override
            public String getTopic() {
                return Constant.Topic.MOBILE_CHAT_END.getTopicStr() + targetUserId;
            }

            @Override
            public void onMessage(ImMessage msg) {

            }

            @Override
            public void onStringMessage(String reason) {
                // A failed end notice removes its topic for the target id, the same way as
                // the start notice.
                ImManager.getInstance().removeTopicWithSuffix(Constant.Topic.MOBILE_CHAT_END, targetUserId);
            }
        });
    }

    /**
     * 接收到新消息
     */
    @UIEventHandler(UIEventType.ReceivedSingleMsg)
    public void eventOnReceivedMsg(UIEvent event) {

        String chatId = (String) event.getData("targetUserId");
        String messageType = (String) event.getData("message_type");

        // Events for other chats or other message types are ignored. For example, a message for
        // the same id but with type single_msg is dropped here.
        if (!TextUtils.equals(chatId, getChatId()) || !TextUtils.equals(messageType, getMessageType())) {
            return;
        }

        ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) event.getData("message");
        if (message != null) {
            // The message is added to the adapter directly, without the handler. The clear button
            // is shown because the chat now has content.
            chatAdapter.addMessage(message);
            if (titleBar != null) {
                titleBar.showRightLayout();
            }
        }
    }

    @Override
    protected void initData() {
        // Built on the thread that runs initData, the main thread here, so list and adapter
        // updates posted from IM callbacks run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ReceivedMessageBodyBean data;
                switch (msg.what) {
                    // Sent by eventOnClearChatLog. It empties the adapter and resets
                    // lastRefreshTime to 0 before reloading the chat from the intent extras. The
                    // reload's history then arrives as case 0.
                    case 10: // 查询历史聊天记录
                        chatAdapter.getMessages().clear();
                        lastRefreshTime = 0L;
                        loadIntentData();
                        break;
                    case 0:
                        // Case 0 replaces all rows. The time of messageList's first element after
                        // sorting becomes both lastRefreshTime and nowTag, the cursor for the next
                        // page.
                        chatAdapter.getMessages().clear();
                        chatAdapter.addMessages(messageList);
                        Collections.sort(messageList);
                        if (messageList.size() > 0) {
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                            if (titleBar != null) {
                                titleBar.showRightLayout();
                            }
                        } else {
                            // An empty result hides the clear button through onChatMessagesEmpty.
                            onChatMessagesEmpty();
                        }

                        // isInitialized picks the scroll target: the top of the list when set,
                        // otherwise the newest row at the bottom.
                        if (isInitialized) {
                            listView.setSelection(0);
                        } else {
                            listView.setSelection(listView.getCount() - 1);
                        }
                        break;
                    case 1:
                        // Case 1 adds an older page to the rows already shown and moves the cursor
                        // to that page's first element.
                        chatAdapter.addMessages(messageList);
                        Collections.sort(messageList);
                        if (messageList.size() > 0) {
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                        }
                        // Ends the pull-down animation on every case-1 path, including the
                        // fallback posts from failed replies.
                        refreshLayout2.refreshComplete();
                        // This reduces to messageList.size() - 1. For example, with 50 rows and a
                        // page of 20, the selection is 19, the last row of the new page.
                        listView.setSelection(listView.getCount() - (listView.getCount() - messageList.size()) - 1);
                        break;
                    case 2:
                        // 接收到远程消息进行处理
                        data = (ReceivedMessageBodyBean) msg.obj;
                        // Case 2 appends one message taken from msg.obj and scrolls to the bottom.
                        chatAdapter.addMessage(data);
                        listView.setSelection(listView.getCount() - 1);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 向下滚动加载
     */
    public void loadOlderMessages() {

        // 先从数据库中获取聊天记录
        List<MessageVO> list = SnapDBManager.getInstance(getApplicationContext()).getMessages(targetUserId, getMessageType(), lastRefreshTime);
        // Paging repeats the 20-row test, this time against rows older than lastRefreshTime.
        if (list.size() < 20) {// 数据不足20
            // 向IM发送请求
            isLoading = true;
            // 转移到最新的消息记录
            final List<ReceivedMessageBodyBean> converted = this.convertMessages(list);
            Collections.sort(converted);
            // An empty local page leaves nowTag where the previous load put it, unlike
            // loadChatHistory, which falls back to "now".
            if (converted.size() > 0) {
                nowTag = String.valueOf(converted.get(0).getTime());
            }

            if (!ImHelper.isConnected()) {
                // Offline, only the local page is shown, converted again from list and posted as
                // case 1.
                messageList = this.convertMessages(list);
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            } else {
                final Map<String, String> params = new HashMap<>();
                params.put("id", targetUserId);
                params.put("cursor", nowTag);
                //加载离线消息传递参数
                ImManager.getInstance().subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(),
                        params, new ImTopicListener() {
                            @Override
                            public String getTopic() {
                                return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
                            }

                            @Override
                            public void onMessage(ImMessage msg) {
                                if (msg.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params))) {
                                    try {
                                        messageList = msg.getBody().getDatas();
                                        Collections.sort(messageList);
                                        for (ReceivedMessageBodyBean bean : messageList) {
                                            // Each server row is stamped with this chat's type
                                            // before saving, so later database queries by type can
                                            // find it.
                                            bean.setType(getMessageType());
                                            ImMessageHelper.getInstance().saveMessage(bean, getMessageType(), false);
                                        }
                                        // Server rows come first and local rows follow, the same
                                        // order that loadChatHistory uses.
                                        messageList.addAll(converted);
                                        Message message = new Message();
                                        message.what = 1;
                                        handler.sendMessage(message);

                                        ImManager.getInstance().removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, params);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // An unreadable page still ends the refresh, with the local
                                        // rows alone, as offline.
                                        messageList = converted;
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            }

                            @Override
                            public void onStringMessage(String msg) {
                            }
                        });

            }
        } else if (list.size() == 20) {
            messageList = this.convertMessages(list);
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    private void loadRemoteHistory() {
        final Map<String, String> params = new HashMap<>();
        // Skips the database and asks the server for the page before nowTag; this path is used
        // once isLoading is set.
        params.put("id", targetUserId);
        params.put("cursor", nowTag);
        //加载离线消息传递参数
        ImManager.getInstance().subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(),
                params, new ImTopicListener() {
                    @Override
                    public String getTopic() {
                        return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
                    }

                    @Override
                    public void onMessage(ImMessage msg) {
                        if (msg.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params))) {
                            try {
                                messageList = msg.getBody().getDatas();
                                for (ReceivedMessageBodyBean bean : messageList) {
                                    // The row's recipient fields are copied from its sender, and
                                    // its type is set to micro_app_msg before it is saved under
                                    // the inner message's type.
                                    bean.setType(bean.getMessage().getType());
                                    bean.setRecipient(bean.getSender());
                                    bean.setRecipientName(bean.getSenderName());
                                    bean.setType("micro_app_msg");
                                    ImMessageHelper.getInstance().saveMessage(bean, bean.getMessage().getType(), false);
                                }
                                // Unlike loadOlderMessages, no local rows are merged into the page
                                // here.
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);

                                ImManager.getInstance().removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An unreadable page still ends the refresh, with no rows added.
                                messageList = new ArrayList<>();
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }

                    @Override
                    public void onStringMessage(String msg) {
                    }
                });
    }

    @Override
    protected boolean canOperateMessage(ReceivedMessageBodyBean bean) {
        // A row belongs here only when its type matches and this target is its sender or its
        // recipient. For example, type micro_app_msg sent by the target returns true, while a row
        // between two other users returns false.
        return StringUtils.isEqual(bean.getType(), getMessageType()) &&
                (StringUtils.isEqual(targetUserId, bean.getSender()) || StringUtils.isEqual(bean.getRecipient(), targetUserId));
    }

    @Override
    public String getMessageType() {
        return messageType;
    }

    @Override
    public String getChatId() {
        return targetUserId;
    }

    @Override
    public String getChatTitle() {
        return targetUserName;
    }

    /**
     * 清空与某个单人聊天记录
     */
    @UIEventHandler(UIEventType.ClearChatLog)
    public void eventOnClearChatLog(UIEvent event) {
        // The event names the chat by targetId and messageType, which are different keys from the
        // ReceivedSingleMsg event.
        String targetId = event.getString("targetId");
        String messageType = event.getString("messageType");

        if (!StringUtils.isEqual(targetId, targetUserId) || !StringUtils.isEqual(messageType, getMessageType())) {
            return;
        }

        // The clear is routed through the handler as case 10, which empties the adapter and
        // reloads from the intent.
        handler.sendEmptyMessage(10);
    }

    @Override
    protected void onChatMessagesEmpty() {
        // Hiding the right layout removes the clear-log button while there is nothing left to
        // clear.
        if (titleBar != null) {
            titleBar.hideRightLayout();
        }
    }
}
