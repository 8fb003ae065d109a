/*
 * Shows the chat screen for one official or subscription account. It reads the target account from
 * the launching Intent, opens a chat session for it over the IM connection, and fills a ListView
 * from the local SQLite store and, when connected, from server history topics. Every history path
 * puts its result in the shared messageList and posts a what code to the Handler built in
 * initData. That Handler copies the list into the adapter, records the earliest time as
 * lastRefreshTime and nowTag, and positions the list. Pulling the list down loads older pages, and
 * live messages for this account come in through a UI event.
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
import com.neusoft.libuicustom.CustomDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.Constant;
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
import com.neusoft.snap.activities.officialAccounts.OfficialAccountDetailActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.views.ptr.PtrHeaderView;
import com.neusoft.snap.vo.MessageVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公众号或订阅号聊天页面
 */
public class OfficialAccountsChatActivity extends BaseChatActivity {

    private ListView listView;
    private PtrFrameLayout ptrFrame;
    /**
     * 聊天目标人
     */
    private String targetUserId = "";
    /**
     * 聊天目标人的姓名（用于显示TITLE）
     */
    private String targetUserName = "";
    /**
     * 目标账号头像
     */
    private String targetAvatar = "";
    /**
     * 公众号或订阅号类型
     */
    private String accountType = "";
    /**
     * 历史标志
     */
    private boolean historyFlag = false;

    /**
     * Views must exist before loadIntentData sets the title and adapter, and marking the
     * conversation read comes after it because getChatId and getMessageType return the fields that
     * loadIntentData fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_officail_accounts_chat);
        initViews();
        initListeners();
        loadIntentData();
        // 标记对话成已读
        MessageUtils2.markConversationRead(getChatId(), getMessageType());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ends the session while targetUserId still holds the old account, before setIntent and
        // loadIntentData replace it.
        endGroupChatSession();
        setIntent(intent);
        // Clears the time cursor left by the previous account, so loadHistory queries with 0 as on
        // a first open.
        lastRefreshTime = 0L;
        loadIntentData();
        // 标记对话成已读
        MessageUtils2.markConversationRead(getChatId(), getMessageType());
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.mListView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ptrFrame = (PtrFrameLayout) findViewById(R.id.mlistview_frame);
    }

    public void initListeners() {
        // 左侧点击事件
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 标记对话成已读
                MessageUtils2.markConversationRead(getChatId(), getMessageType());
                finish();
            }
        });

        // 右侧点击事件
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail page for the account currently shown, using the id read from
                // the Intent.
                OfficialAccountDetailActivity.start(getActivity(), getChatId());
            }
        });

        ptrFrame = (PtrFrameLayout) findViewById(R.id.mlistview_frame);
        ptrFrame.setResistance(1.7f);
        ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrame.setDurationToClose(200);
        ptrFrame.setDurationToCloseHeader(300);
        ptrFrame.setPullToRefresh(false);
        // The header stays shown during a refresh and is closed only by refreshComplete in the
        // Handler's case 1, so a refresh path that never posts what=1 leaves it open.
        ptrFrame.setKeepHeaderWhenRefresh(true);
        PtrHeaderView header = new PtrHeaderView(this);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // isLoading is set once a local query has returned fewer than 20 rows; after that,
                // older pages come from the server group history instead of the local store.
                if (isLoading) {
                    loadGroupHistory();
                } else {
                    loadMoreHistory();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View headerView) {
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, headerView);
            }
        });
    }

    /**
     * 获取上个页面传过来的数据
     */
    public void loadIntentData() {
        // The dialog only warns; loading goes on, and loadHistory falls back to local rows when
        // the IM link is down.
        if (!NetworkUtils.isNetworkAvailable()) {
            showErrorDialog(getString(R.string.network_error));
        }

        // getChatId and getMessageType return targetUserId and accountType, so every later query,
        // session call and event filter depends on these extras.
        targetUserId = getIntent().getStringExtra("targetUserId");
        targetUserName = getIntent().getStringExtra("targetUserName");
        targetAvatar = getIntent().getStringExtra("officail_accounts_avatar");
        accountType = getIntent().getStringExtra("officail_accounts_type");
        historyFlag = getIntent().getBooleanExtra("officail_accounts_history_flag", false);
        titleBar.setTitle(targetUserName);
        updateConnectionTitle();

        // The adapter is rebuilt over messageBuffer on each call, so a new Intent gets an adapter
        // bound to the new account id and type.
        startGroupChatSession();
        // 设置Adapter
        chatAdapter = new ChatMessageAdapter(this, messageBuffer, targetUserId, accountType);
        listView.setAdapter(chatAdapter);
        // 初始化加载数据
        loadHistory();
        Analytics.recordEventWithValue("NEUSOFT_SUBSCRIBE_NUMBER", "subscribeNumberType", targetUserName);
    }

    @Override
    protected void onDestroy() {
        // Clears the static current-chat markers in ImHelper before the session end is sent.
        ImHelper.chatId = "";
        ImHelper.chatType = "";
        endGroupChatSession();
        super.onDestroy();
    }

    /**
     * Loads the first page: local rows for this account and type at lastRefreshTime, plus one page
     * of server group history from cursor nowTag when the store has fewer than 20 rows and the
     * link is up; the result is posted as what=0.
     */
    public void loadHistory() {
        List<MessageVO> list = SnapDBManager.getInstance(getApplicationContext()).getMessages(targetUserId, getMessageType(), lastRefreshTime);
        // 20 rows count as a full page; fewer sets isLoading so later pull-downs use
        // loadGroupHistory.
        if (list.size() < 20) {
            isLoading = true;
            final List<ReceivedMessageBodyBean> localList = convertMessages(list);
            Collections.sort(localList);
            if (localList.size() > 0) {
                // After sorting, the first row's time becomes the server cursor; with no local
                // rows the cursor is the literal "now".
                nowTag = String.valueOf(localList.get(0).getTime());
            }else{
                nowTag = "now";
            }
            if (!ImHelper.isConnected()) {
                // Offline, only the local rows are shown; messageList is emptied and refilled in
                // place.
                messageList.clear();
                messageList.addAll(localList);
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            } else {
                final Map<String, String> params = new HashMap<>();
                    params.put("id", getChatId());
                    params.put("cursor", nowTag);
                    // The listener key is built from the topic and params, so onMessage reacts
                    // only to the reply for this id and cursor pair.
                    ImManager.getInstance().subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params, new ImTopicListener() {
                        @Override
                        public String getTopic() {
                            return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params);
                        }

                        @Override
                        public void onMessage(ImMessage message) {
                            if (message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params))) {
                                try {
                                    // The server page replaces messageList, and each row is
                                    // written to the store before the local rows are appended
                                    // behind it.
                                    messageList = message.getBody().getDatas();
                                    // 更新SQLite
                                    for (ReceivedMessageBodyBean receivedMessageBodyBean : messageList) {
                                        ImMessageHelper.getInstance().saveMessage(receivedMessageBodyBean, getMessageType(), false);
                                    }

                                    messageList.addAll(localList);
                                    Message msg = new Message();
                                    msg.what = 0;
                                    handler.sendMessage(msg);
                                    // 移除当前订阅频道
                                    ImManager.getInstance().removeTopicWithParams(Constant.Topic.MOBILE_GROUP_HISTORY, params);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onStringMessage(String error) {

                        }
                    });
            }
        } else {
            // A full local page is shown without asking the server, and isLoading keeps its
            // previous value.
            messageList = convertMessages(list);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * 开始群聊会话
     */
    private void startGroupChatSession() {
        // Sends the session start for this account; replies are ignored, and an error unregisters
        // the listener by the same topic-plus-id suffix that getTopic returns.
        List<String> list = new ArrayList<>();
        list.add(targetUserId);
        ImManager.getInstance().subscribe(Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr(), list, new ImTopicListener() {
            @Override
            public String getTopic() {
                return Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr() + targetUserId;
            }

            @Override
            public void onMessage(ImMessage message) {
            }

            @Override
            public void onStringMessage(String error) {
                // 如果出错注销该监听
                ImManager.getInstance().removeTopicWithSuffix(Constant.Topic.MOBILE_GROUP_CHAT_START, targetUserId);
            }
        });
    }

    /**
     * 结束群聊会话
     */
    private void endGroupChatSession() {
        // Mirrors startGroupChatSession with the end topic; onNewIntent calls it before the id
        // changes and onDestroy before the activity goes.
        List<String> list = new ArrayList<>();
        list.add(targetUserId);
        ImManager.getInstance().subscribe(Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr(), list, new ImTopicListener() {
            @Override
            public String getTopic() {
                return Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr() + targetUserId;
            }

            @Override
            public void onMessage(ImMessage message) {
            }

            @Override
            public void onStringMessage(String error) {
                // 如果出错注销该监听
                ImManager.getInstance().removeTopicWithSuffix(Constant.Topic.MOBILE_GROUP_CHAT_END, targetUserId);
            }
        });
    }

    /**
     * The local targetUserId hides the field; a message is added straight to the adapter only when
     * both the event's account id and message type match this chat.
     */
    @UIEventHandler(UIEventType.ReceivedSingleMsg)
    public void eventOnReceivedMsg(UIEvent event) {
        String targetUserId = (String) event.getData("targetUserId");
        String message_type = (String) event.getData("message_type");
        if (TextUtils.equals(targetUserId, getChatId()) && TextUtils.equals(message_type, getMessageType())) {
            ReceivedMessageBodyBean bodyBean = (ReceivedMessageBodyBean) event.getData("message");
            if (bodyBean != null) {
                chatAdapter.addMessage(bodyBean);
            }
        }
    }

    @Override
    protected void initData() {
        // Message codes: 10 reloads the Intent data, 0 replaces the shown list with messageList, 1
        // adds an older page after a pull-down, 2 appends the single message carried in msg.obj.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // No break follows, so after clearing and reloading, the case 0 steps also run
                    // with whatever messageList holds at that moment.
                    case 10:
                        chatAdapter.getMessages().clear();
                        lastRefreshTime = 0L;
                        loadIntentData();
                    case 0:
                        chatAdapter.getMessages().clear();
                        chatAdapter.addMessages(messageList);
                        // 排序
                        Collections.sort(messageList);
                        // 记录最早一条消息的时间
                        if (messageList.size() > 0) {
                            // The first row's time feeds both cursors: lastRefreshTime for the
                            // next local query and nowTag for the next server request; an empty
                            // list leaves both unchanged.
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                        }
                        // With isInitialized set the list jumps to the top, otherwise to the last
                        // row at the bottom.
                        if (isInitialized) {
                            listView.setSelection(0);
                        } else {
                            listView.setSelection(listView.getCount() - 1);
                        }
                        break;
                    case 1:
                        chatAdapter.addMessages(messageList);
                        // 排序
                        Collections.sort(messageList);
                        // 记录最早一条消息的时间
                        if (messageList.size() > 0) {
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                        }
                        ptrFrame.refreshComplete();
                        // 跳转到上次看过的位置
                        listView.setSelection(listView.getCount() - (listView.getCount() - messageList.size()) - 1);
                        break;
                    case 2:// 添加单条消息
                        ReceivedMessageBodyBean bodyBean = (ReceivedMessageBodyBean) msg.obj;
                        chatAdapter.addMessage(bodyBean);
                        // A single new message is followed by a jump to the last row.
                        listView.setSelection(listView.getCount() - 1);
                        break;
                }
            }
        };
    }

    /**
     * Loads the next older page after a pull-down while isLoading is false: local rows first, then
     * server chat history from nowTag when fewer than 20 exist and the link is up; results go out
     * as what=1. Unlike loadHistory, an empty local result keeps the previous nowTag.
     */
    public void loadMoreHistory() {
        List<MessageVO> list = SnapDBManager.getInstance(getApplicationContext()).getMessages(targetUserId, getMessageType(), lastRefreshTime);
        if (list.size() < 20) {
            isLoading = true;
            final List<ReceivedMessageBodyBean> localList = convertMessages(list);
            Collections.sort(localList);
            if (localList.size() > 0) {
                nowTag = String.valueOf(localList.get(0).getTime());
            }
            if (!ImHelper.isConnected()) {
                // Offline, messageList becomes a fresh unsorted conversion of the same rows; case
                // 1 sorts it.
                messageList = convertMessages(list);
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            } else {
                final Map<String, String> params = new HashMap<>();
                params.put("id", targetUserId);
                params.put("cursor", nowTag);
                ImManager.getInstance().subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params, new ImTopicListener() {
                    @Override
                    public String getTopic() {
                        return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
                    }

                    @Override
                    public void onMessage(ImMessage message) {
                        if (message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params))) {
                            try {
                                messageList = message.getBody().getDatas();
                                // 排序
                                Collections.sort(messageList);

                                // 更新SQLite
                                for (ReceivedMessageBodyBean receivedMessageBodyBean : messageList) {
                                    // Each server row is stamped with this chat's type before
                                    // saving, so later local queries by type find it.
                                    receivedMessageBodyBean.setType(getMessageType());
                                    ImMessageHelper.getInstance().saveMessage(receivedMessageBodyBean, getMessageType(), false);
                                }

                                // The local rows from this query are appended behind the server
                                // page, and case 1 sorts the combined list.
                                messageList.addAll(localList);
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                                // 移除当前订阅频道
                                ImManager.getInstance().removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onStringMessage(String error) {
                    }
                });
            }
        } else {
            // Only an exactly full page of 20 rows is posted here.
            if (list.size() == 20) {
                messageList = convertMessages(list);
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 获取群聊天记录
     */
    private void loadGroupHistory() {
        // Fetches an older page from the server only, used once isLoading is set; no local rows
        // are merged, so messageList holds just this page.
        final Map<String, String> params = new HashMap<>();
        params.put("id", targetUserId);
        params.put("cursor", nowTag);

        ImManager.getInstance().subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params, new ImTopicListener() {
            @Override
            public String getTopic() {
                return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params);
            }

            @Override
            public void onMessage(ImMessage message) {
                if (message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params))) {
                    try {
                        messageList = message.getBody().getDatas();
                        // 更新SQLite
                        for (ReceivedMessageBodyBean receivedMessageBodyBean : messageList) {
                            // Each row takes its type from its inner message and its sender as
                            // recipient, then is saved under that inner type.
                            receivedMessageBodyBean.setType(receivedMessageBodyBean.getMessage().getType());
                            receivedMessageBodyBean.setRecipient(receivedMessageBodyBean.getSender());
                            receivedMessageBodyBean.setRecipientName(receivedMessageBodyBean.getSenderName());
                            ImMessageHelper.getInstance().saveMessage(receivedMessageBodyBean, receivedMessageBodyBean.getMessage().getType(), false);
                        }
                        // Posting what=1 adds the page, moves the cursors to its earliest row and
                        // closes the pull-down header.
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                        // 移除当前订阅频道
                        ImManager.getInstance().removeTopicWithParams(Constant.Topic.MOBILE_GROUP_HISTORY, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStringMessage(String error) {
            }
        });
    }

    @Override
    protected boolean canOperateMessage(ReceivedMessageBodyBean msg) {
        // A message belongs to this chat when its type equals accountType and the account is
        // either its sender or its recipient.
        return StringUtils.isEqual(msg.getType(), getMessageType()) && (StringUtils.isEqual(targetUserId, msg.getSender()) || StringUtils.isEqual(msg.getRecipient(), targetUserId));
    }

    @Override
    public String getMessageType() {
        return accountType;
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
     * setCancelable(false) leaves the confirm button, which dismisses the dialog, as the way to
     * close it.
     */
    public void showErrorDialog(String errorStr) {
        final CustomDialog exitDialog = new CustomDialog(getActivity());
        exitDialog.setCancelable(false);
        exitDialog.setMessage(errorStr);
        exitDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }
}
