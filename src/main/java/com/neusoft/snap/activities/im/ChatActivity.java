/*
 * Runs a one-to-one chat screen. It loads the conversation from the local database and, when a
 * page of 20 rows comes up short, asks the IM topic connection for more history. It sends text,
 * URL, voice, image, file, location and video messages. The loading methods fill messageList and
 * post a what code to the handler built in initData: 0 for a full reload, 2 for an older page and
 * 10 for a clear and reload. The handler merges the rows into chatAdapter and sets lastRefreshTime
 * and nowTag as the cursors for the next pull. Annotated UI event methods handle incoming
 * messages, send acknowledgements, failures, cleared logs and friend changes, each filtered by
 * targetId and the "user" message type.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.PopupMenu;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskSelectCallback;
import com.neusoft.snap.adapter.ChatMessageAdapter;
import com.neusoft.snap.adapter.PhotoAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.ImageListLoader;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.AudioPlayerController;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler2;
import com.neusoft.snap.views.ptr.PtrHeaderView;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.belrorix.emoji.EmojiconEditText;
import com.belrorix.emoji.EmojiconListeners;
import com.belrorix.emoji.EmojiconsFragment;
import com.belrorix.emoji.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 一对一聊天主界面
 */
public class ChatActivity extends BaseChatActivity implements View.OnClickListener, EmojiconListeners.OnEmojiconClickListener, EmojiconsFragment.OnEmojiconBackspaceListener {

    /**
     * Sum in bytes of File.length() over the currently selected local photos. It is reset to zero
     * and recomputed on every selection change, and shown in the send-original label.
     */
    public long selectedTotalSize;
    /**
     * Key of the last entry copied in the selection loop, so it follows the iteration order of the
     * map that PhotoAdapter passes in.
     */
    public int lastSelectedKey;

    /**
     * User id of the chat partner, read from the "userId" extra. Every topic key, event filter and
     * outgoing message reads it, so it must be set before any listener is registered.
     */
    public String targetId = "";
    private String targetName = "";

    /**
     * Banner text built in initInputViews by formatting R.string.not_friend with targetName.
     */
    private String notFriendText = "";
    /**
     * Value of the "is_friend" extra. In friend-only mode it lets the input bar show even when
     * ContactHelper reports no friend relation.
     */
    private boolean isFriendExtra;
    private ConfirmDialog securityDialog;
    private PopupMenu moreMenu;
    private TextView cancelPicButton;
    private LinearLayout securityBarContainer;

    /**
     * Registered in onCreate and again after each socket reconnect. Its key is the chat start
     * topic string followed by targetId, so it only answers for this partner.
     */
    private ImTopicListener chatStartListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            Log.d("Chat-Single", "单人莱特unsub////");
            return Constant.Topic.MOBILE_CHAT_START.getTopicStr() + targetId;
        }

        @Override
        public void onMessage(ImMessage im) {
            Log.d("单人聊天", "Starting...");
            // The delivered topic is compared with the rebuilt key, and only an exact match asks
            // imMessageManager to remove the topic, which makes the subscription one-shot.
            if (im.getTopic().equals(Constant.Topic.MOBILE_CHAT_START.getTopicStr() + targetId)) {
                imMessageManager.removeTopicWithSuffix(Constant.Topic.MOBILE_CHAT_START, targetId);
            }
        }

        @Override
        public void onStringMessage(String errmsg) {
        }
    };

    /**
     * Registered only in onDestroy. It uses the same one-shot pattern as chatStartListener, keyed
     * by the chat end topic plus targetId.
     */
    private ImTopicListener chatEndListener = new ImTopicListener() {

        @Override
        public String getTopic() {
            return Constant.Topic.MOBILE_CHAT_END.getTopicStr() + targetId;
        }

        @Override
        public void onMessage(ImMessage im) {
            if (im.getTopic().equals(Constant.Topic.MOBILE_CHAT_END.getTopicStr() + targetId)) {
                imMessageManager.removeTopicWithSuffix(Constant.Topic.MOBILE_CHAT_END, targetId);
            }
        }

        @Override
        public void onStringMessage(String errmsg) {

        }
    };

    /**
     * For the unread topic of this partner, it forwards the received body as msg.obj with what 0
     * to the handler, then removes the topic.
     */
    private ImTopicListener chatUnreadListener = new ImTopicListener() {

        @Override
        public String getTopic() {
            return Constant.Topic.MOBILE_CHAT_UNREAD.getTopicStr() + targetId;
        }

        @Override
        public void onMessage(ImMessage im) {

            if (!im.getTopic().equals(Constant.Topic.MOBILE_CHAT_UNREAD.getTopicStr() + targetId)) {
                return;
            }

            // If getBody or the send throws, the exception is printed and the removal call below
            // is skipped, so the topic stays subscribed.
            try {
                ReceivedMessageBodyBean response = im.getBody();

                Message msg = new Message();
                msg.what = 0;
                msg.obj = response;
                handler.sendMessage(msg);

                imMessageManager.removeTopicWithSuffix(Constant.Topic.MOBILE_CHAT_UNREAD, targetId);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onStringMessage(String errmsg) {

        }
    };

    /**
     * The key is built by RandomUtils.buildTopicKey from id=targetId and cursor="now". onMessage
     * rebuilds the same map, both to compare keys and to remove the topic by params.
     */
    private ImTopicListener chatHistoryListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            Map<String, String> map = new HashMap<>();
            map.put("id", targetId);
            map.put("cursor", "now");
            return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), map);
        }

        @Override
        public void onMessage(ImMessage im) {
            Map<String, String> map = new HashMap<>();
            map.put("id", targetId);
            map.put("cursor", "now");

            if (!im.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), map))) {
                return;
            }

            try {
                ReceivedMessageBodyBean response = im.getBody();
                // Every fetched item gets voice state 1 through its fmfb object before the list
                // reaches the adapter.
                for (ReceivedMessageBodyBean bodyBean : response.getDatas()) {
                    bodyBean.getMessage().getFmfb().setVoiceState(1);
                }
                List<ReceivedMessageBodyBean> tmpList = response.getDatas();
                // This path writes straight into the adapter instead of going through messageList
                // and the handler, then scrolls to the last row.
                chatAdapter.addMessages(tmpList);


                messageListView.setSelection(messageListView.getCount() - 1);

                imMessageManager.removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, map);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onStringMessage(String errmsg) {

        }
    };


    /**
     * Builds the title-bar dropdown on the first call and caches it. isEnablePan is read only
     * during that first build, so the file entry matches the setting at the first tap. The file
     * item opens the pair's shared files at root path id "0". The manage item passes isFriend as
     * it stands when the item is clicked.
     */
    PopupMenu getMoreMenu() {
        if (moreMenu == null) {
            moreMenu = new PopupMenu(getActivity());
            if (UserConfigManager.getInstance().isEnablePan()) {
                moreMenu.addItem(R.string.chat_file, R.drawable.micon_file, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent tmpIntent = new Intent(getActivity(), GroupFileActivity.class);
                        tmpIntent.putExtra(OnlineDiskUtils.targetUserId, targetId);
                        tmpIntent.putExtra(OnlineDiskUtils.personalId, UserConfigManager.getInstance().getCurrentUser().getUserId());
                        tmpIntent.putExtra(OnlineDiskUtils.msgType, "user");
                        tmpIntent.putExtra(OnlineDiskUtils.currentPathId, "0");
                        tmpIntent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.share_file));
                        startActivity(tmpIntent);
                    }
                });
            }
            moreMenu.addItem(R.string.chat_image, R.drawable.micon_image, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent tmpIntent = new Intent(getActivity(), GroupImageActivity.class);
                    tmpIntent.putExtra("targetUserId", targetId);
                    tmpIntent.putExtra("personalId", UserConfigManager.getInstance().getCurrentUser().getUserId());
                    tmpIntent.putExtra("type", "user");
                    startActivity(tmpIntent);
                }
            });
            moreMenu.addItem(R.string.chat_mgr, R.drawable.micon_group_mgr, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent tmpIntent = new Intent(getActivity(), ChatDetailInfoActivity.class);
                    tmpIntent.putExtra("targetUserId", targetId);
                    tmpIntent.putExtra("targetUserName", targetName);
                    tmpIntent.putExtra("isFriend", isFriend);
                    startActivity(tmpIntent);
                }
            });
            moreMenu.buildMenu();
        }
        return moreMenu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        // The "searchFlag" extra sets isInitialized. That makes loadInitialMessages read the rows
        // after the "time" extra, and makes the first display jump to the top row instead of the
        // bottom.
        targetId = getIntent().getStringExtra("userId");
        targetName = getIntent().getStringExtra("name");
        isInitialized = getIntent().getBooleanExtra("searchFlag", false);
        lastSendTime = getIntent().getLongExtra("time", 0);
        isFriendExtra = getIntent().getBooleanExtra("is_friend", false);
        // isFriend holds the friend relation with targetId. It drives the not-friend banner and
        // is passed on as the "isFriend" extra.
        isFriend = ContactHelper.isFriendRelation(targetId);
        newMessageCount = getIntent().getIntExtra("newMsgCtr", 0);
        // The adapter must exist before initViews, which attaches it to the ListView, and before
        // loadInitialMessages, whose handler messages fill it.
        chatAdapter = new ChatMessageAdapter(this, messageBuffer, targetId, "user");
        imMessageManager = ImManager.getInstance();
        // The start topic key is built from targetId, which is assigned above.
        imMessageManager.registerSubscriber(chatStartListener);
        dbManager = SnapDBManager.getInstance(SnapApplication.getInstance());
        gson = new com.google.gson.Gson();
        // Views are built before loading because the handler scrolls messageListView, and before
        // the draft is restored into inputEditText. Setting the draft fires the TextWatcher, so a
        // non-empty draft shows the send button right away.
        initViews();
        loadInitialMessages();

        inputEditText.setText(getIntent().getStringExtra("DRAFT"));

        // The conversation is marked read on entry, and again on exit in exitChat.
        MessageUtils2.markConversationRead(targetId, "user");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any hold-to-talk recording in progress is finished whenever the screen pauses.
        if (audioButton != null) {
            audioButton.finishRecording();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back handling runs first, then exitChat stops playback and marks the
        // conversation read.
        super.onBackPressed();
        exitChat();
    }

    /**
     * Shared by the back key and the title-bar left button. It stops voice playback only if
     * AudioPlayerController reports playing, marks the conversation read and finishes.
     */
    protected void exitChat() {
        if (AudioPlayerController.playing) {
            AudioPlayerController.instance.stop();
        }

        MessageUtils2.markConversationRead(targetId, "user");

        finish();
    }

    @UIEventHandler(UIEventType.WebSocketConnSuccess)
    public void eventOnSocketConnSuccess(UIEvent event) {
        // After a reconnect the start listener is registered again with the same targetId key.
        imMessageManager.registerSubscriber(chatStartListener);
    }

    /**
     * Runs on pull-to-refresh while isLoading is false. It reads local rows for the sorted pair
     * key and lastRefreshTime. Fewer than 20 rows set isLoading, so later pulls go straight to
     * loadServerHistory. Exactly 20 rows count as a full local page and are shown through what 2
     * without a server request.
     */
    private void loadOlderMessages() {
        String chatId = MessageUtils2.makeSortedPairKey(currentUserId, targetId);
        List<MessageVO> msgVOList = dbManager.getMessages(chatId, getMessageType(), lastRefreshTime);

        if (msgVOList.size() < 20) { //从服务器加载
            isLoading = true;

            final List<ReceivedMessageBodyBean> tmpList = convertMessages(msgVOList);
            Collections.sort(tmpList);
            if (tmpList.size() > 0) {
                // The time of the first row after sorting becomes the server cursor. With no local
                // rows, nowTag keeps its previous value.
                nowTag = String.valueOf(tmpList.get(0).getTime());
            }

            // When offline, the local rows are shown through the same what 2 path and no server
            // request is made.
            if (!ImHelper.isConnected()) {
                messageList = convertMessages(msgVOList);
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
                return;
            }

            final Map<String, String> params = new HashMap<>();
            params.put("id", targetId);
            params.put("cursor", nowTag);


            // The request is keyed by id and cursor. The listener compares against the same key,
            // so replies for another cursor are ignored.
            imMessageManager.subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params, new ImTopicListener() {
                @Override
                public String getTopic() {
                    return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
                }

                @Override
                public void onMessage(ImMessage im) {

                    if (!im.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params))) {
                        return;
                    }

                    try {
                        ReceivedMessageBodyBean response = im.getBody();

                        // Server rows are sorted and saved locally with type "user". The local
                        // rows from tmpList are then appended after them, and the handler sorts
                        // the combined list again after adding it.
                        messageList = response.getDatas();
                        Collections.sort(messageList);
                        // 保存拉取到的消息到本地
                        for (ReceivedMessageBodyBean message : messageList) {
                            message.setType("user");
                            ImMessageHelper.getInstance().saveMessage(message, "user", false);
                        }
                        messageList.addAll(tmpList);
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                        // The topic is removed after the first matching reply, so each pull opens
                        // exactly one subscription.
                        imMessageManager.removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onStringMessage(String s) {

                }
            });
        } else if (msgVOList.size() == 20) {
            messageList = convertMessages(msgVOList);
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }
    }

    /**
     * Used for pulls once isLoading is true. It skips the database and asks the server for the
     * page before nowTag, which the handler's case 2 moves forward after every page.
     */
    private void loadServerHistory() {
        final Map<String, String> params = new HashMap<>();
        params.put("id", targetId);
        params.put("cursor", nowTag);
        imMessageManager.subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params, new ImTopicListener() {
            @Override
            public String getTopic() {
                return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
            }

            @Override
            public void onMessage(ImMessage im) {

                if (!im.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params))) {
                    return;
                }

                try {
                    ReceivedMessageBodyBean response = im.getBody();

                    messageList = response.getDatas();

                    // 保存拉取到的消息到本地
                    Collections.sort(messageList);
                    for (ReceivedMessageBodyBean message : messageList) {
                        message.setType("user");
                        ImMessageHelper.getInstance().saveMessage(message, "user", false);
                    }

                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);

                    imMessageManager.removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onStringMessage(String s) {

            }
        });
    }

    /**
     * Also called by the handler's case 10 after lastRefreshTime has been reset to 0. It ends by
     * posting what 0, which replaces the adapter content.
     */
    private void loadInitialMessages() {
        String chatId = MessageUtils2.makeSortedPairKey(currentUserId, targetId);
        List<MessageVO> msgVOList = new ArrayList<MessageVO>();

        // With isInitialized the rows after lastSendTime are read. Otherwise rows are read by
        // lastRefreshTime, which is 0 on first open and after a clear.
        if (isInitialized) {
            msgVOList = dbManager.getMessagesAfter(chatId, getMessageType(), lastSendTime);
        } else {
            msgVOList = dbManager.getMessages(chatId, getMessageType(), lastRefreshTime);
        }

        if (msgVOList.size() < 20) { //从服务器加载
            // With isInitialized, a short local result is shown as it is, without asking the
            // server.
            if (isInitialized) {
                messageList = convertMessages(msgVOList);
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            } else {
                isLoading = true;

                final List<ReceivedMessageBodyBean> tmpList = convertMessages(msgVOList);
                Collections.sort(tmpList);
                if (tmpList.size() > 0) {
                    nowTag = String.valueOf(tmpList.get(0).getTime());
                } else {
                    nowTag = "now";
                }


                // When offline, the existing messageList object is cleared and refilled rather
                // than replaced.
                if (!ImHelper.isConnected()) {
                    messageList.clear();
                    messageList.addAll(tmpList);
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);

                    return;
                }

                final Map<String, String> params = new HashMap<>();
                params.put("id", targetId);
                params.put("cursor", nowTag);

                imMessageManager.subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params, new ImTopicListener() {
                    @Override
                    public String getTopic() {
                        return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
                    }

                    @Override
                    public void onMessage(ImMessage im) {
                        if (!im.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params))) {
                            return;
                        }

                        try {
                            ReceivedMessageBodyBean response = im.getBody();

                            // The server rows are saved, then the local rows are appended after
                            // them, and the combined list is posted as a full reload.
                            messageList = response.getDatas();
                            Collections.sort(messageList);
                            // 保存拉取到的消息到本地
                            for (ReceivedMessageBodyBean message : messageList) {
                                message.setType("user");
                                ImMessageHelper.getInstance().saveMessage(message, "user", false);
                            }
                            messageList.addAll(tmpList);
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessage(msg);

                            imMessageManager.removeTopicWithParams(Constant.Topic.MOBILE_CHAT_HISTORY, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onStringMessage(String s) {

                    }
                });
            }
        } else {
            // Twenty or more local rows are shown directly, without a server request.
            messageList = convertMessages(msgVOList);
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(targetName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitChat();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dropdown is anchored to the tapped view, offset 10 pixels down.
                getMoreMenu().showAsDropDown(v, 0, 10);
            }
        });
        updateConnectionTitle();

        messageListView = (ListView) findViewById(R.id.mListView);
        messageListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        messageListView.setAdapter(chatAdapter);

        refreshLayout = (PtrFrameLayout) findViewById(R.id.mlistview_frame);
        // Pull tuning: resistance 1.7, the refresh triggers at 1.2 times the header height,
        // closing takes 200 ms for the content and 300 ms for the header, and the header stays
        // visible while a load runs.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(300);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        final PtrHeaderView ptrClassicHeader = new PtrHeaderView(this);
        refreshLayout.setHeaderView(ptrClassicHeader);
        refreshLayout.addPtrUIHandler(new PtrHeaderView(this));
        refreshLayout.setPtrHandler(new PtrHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The first pull reads the database. Once a local page has come up short, every
                // later pull pages from the server.
                if (isLoading) {
                    loadServerHistory();
                } else {
                    loadOlderMessages();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
            }
        });

        initInputViews();
        initListTouch();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String userId = intent.getStringExtra("userId");
        // The same partner keeps this instance. A different or missing userId finishes this screen
        // and starts a new one, so no field or subscription of the old partner carries over.
        if (targetId.equals(userId)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }


    private void showLocalPhotos() {
        // Photos are loaded through ImageListLoader's callback. Each load resets the bottom bar to
        // the send-type row and replaces the PhotoAdapter.
        new ImageListLoader(ChatActivity.this).loadImages(new ImageListLoader.ImageLoadCallback() {
            @Override
            public void onImagesLoaded(ArrayList<String> list) {
                sendTypeLayout.setVisibility(View.VISIBLE);
                sendPicLayout.setVisibility(View.GONE);
                chatHelper = new PhotoAdapter(ChatActivity.this, list);
                photoList.setAdapter(chatHelper);

                chatHelper.setSelectionListener(new PhotoAdapter.OnPhotoSelectListener() {
                    @Override
                    public void onSelectionChanged(HashMap<Integer, String> selectedMap) {
                        Iterator<Map.Entry<Integer, String>> entries = selectedMap.entrySet().iterator();

                        // selectedImagePaths is rebuilt from scratch on each change, so deselected
                        // photos drop out.
                        selectedImagePaths.clear();
                        selectedTotalSize = 0;
                        while (entries.hasNext()) {
                            Map.Entry<Integer, String> entry = entries.next();
                            int key = entry.getKey();
                            String value = entry.getValue().toString();
                            if (!selectedImagePaths.containsKey(key)) {
                                selectedImagePaths.put(key, value);
                                lastSelectedKey = key;
                            }
                        }
                        // Example: three picks of 1,200,000, 800,000 and 0 bytes (a missing file
                        // reports length 0) give selectedTotalSize 2,000,000. That total is
                        // formatted by CommonUtils.formatSizeShort and appended to the
                        // send-original label, which shows the count 3.
                        if (selectedMap.size() != 0) {
                            sendTypeLayout.setVisibility(View.GONE);
                            sendPicLayout.setVisibility(View.VISIBLE);
                            String sendPictureStr = String.format(getResources().getString(R.string.local_pic_send), "" + selectedMap.size());
                            sendPicButton.setText(sendPictureStr);
                            String sendPictureTwoStr = String.format(getResources().getString(R.string.local_pic_send_two), "" + selectedMap.size());
                            for (Map.Entry<Integer, String> entry : selectedImagePaths.entrySet()) {
                                Log.d("ChatActivity", entry.getKey() + ":" + entry.getValue());
                                File f = new File(selectedImagePaths.get(entry.getKey()));
                                selectedTotalSize = f.length() + selectedTotalSize;
                            }
                            sendPicTwoText.setText(sendPictureTwoStr + "(共" + CommonUtils.formatSizeShort(selectedTotalSize) + ")");
                        } else {
                            // An empty selection brings back the send-type row.
                            sendTypeLayout.setVisibility(View.VISIBLE);
                            sendPicLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Wires the tiles of the attachment panel to onClick and builds the photo-strip send bar. The
     * tv_sec_chat tile is always visible, while the tv_pan tile follows isEnablePan.
     */
    private void initMoreMenuViews() {
        tipText = (TextView) findViewById(R.id.tv_picture);
        titleTextB = (TextView) findViewById(R.id.tv_camera);
        locationText = (TextView) findViewById(R.id.tv_location);
        nameText = (TextView) findViewById(R.id.tv_card);
        videoText = (TextView) findViewById(R.id.tv_video);
        hintText = (TextView) findViewById(R.id.tv_pan);
        timeText = (TextView) findViewById(R.id.tv_sec_chat);
        timeText.setVisibility(View.VISIBLE);
        if (UserConfigManager.getInstance().isEnablePan()) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }
        tipText.setOnClickListener(this);
        locationText.setOnClickListener(this);
        nameText.setOnClickListener(this);
        videoText.setOnClickListener(this);
        titleTextB.setOnClickListener(this);
        hintText.setOnClickListener(this);
        timeText.setOnClickListener(this);

        sendPicButton = (TextView) findViewById(R.id.chat_add_pic_send);
        sendPicTwoText = (TextView) findViewById(R.id.chat_add_pic_sendtwo);
        cancelPicButton = (TextView) findViewById(R.id.chat_add_pic_cancle);
        sendTypeLayout = (LinearLayout) findViewById(R.id.layout_send_type);
        sendPicLayout = (LinearLayout) findViewById(R.id.layout_send_pic);
        photoList = (RecyclerView) findViewById(R.id.id_list_chat_photo);
        // The recent-photo strip scrolls horizontally.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoList.setLayoutManager(linearLayoutManager);

        sendPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button sends compressed copies. sendPicTwoText below sends the original files.
                sendCompressedImages(selectedImagePaths);
                emojiLayout.setVisibility(View.GONE);
            }
        });

        sendPicTwoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the selected files uncompressed through sendImages.
                sendImages(selectedImagePaths);
                emojiLayout.setVisibility(View.GONE);
            }
        });

        // Cancel only hides the panel. selectedImagePaths keeps its entries until the next
        // selection change.
        cancelPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiLayout.setVisibility(View.GONE);
            }
        });
    }

    private void initEmojiFragment() {
        // replace() swaps in the emoji grid fragment instead of adding a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.newInstance(false)).commit();
    }

    private void initInputViews() {
        statusText = (TextView) findViewById(R.id.wait_user_comment);
        topLayout = (LinearLayout) findViewById(R.id.wait_user_container);
        securityBarContainer = (LinearLayout) findViewById(R.id.security_chat_bar_container);

        notFriendText = getResources().getString(R.string.not_friend);
        notFriendText = String.format(notFriendText, targetName);
        statusText.setText(notFriendText);
        // In friend-only mode, the not-friend banner replaces the input bar unless isFriend or
        // isFriendExtra is true. Outside that mode the input bar is always shown.
        if (UserConfigManager.getInstance().isFriendChatOnly()) {
            if (!isFriend && !isFriendExtra) {
                topLayout.setVisibility(View.VISIBLE);
                securityBarContainer.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.GONE);
                securityBarContainer.setVisibility(View.VISIBLE);
            }
        } else {
            topLayout.setVisibility(View.GONE);
            securityBarContainer.setVisibility(View.VISIBLE);
        }

        // onClick dispatches by id, so note the bindings: voiceToggleButton is btn_chat_emo,
        // voiceButton is btn_chat_keyboard, keyboardButton is btn_chat_voice, and emojiButton is
        // the send button btn_chat_send.
        voiceToggleButton = (Button) findViewById(R.id.btn_chat_emo);
        voiceToggleButton.setOnClickListener(this);
        moreButton = (Button) findViewById(R.id.btn_chat_add);
        moreButton.setOnClickListener(this);
        voiceButton = (Button) findViewById(R.id.btn_chat_keyboard);
        voiceButton.setOnClickListener(this);
        keyboardButton = (Button) findViewById(R.id.btn_chat_voice);
        keyboardButton.setOnClickListener(this);
        emojiButton = (Button) findViewById(R.id.btn_chat_send);
        emojiButton.setOnClickListener(this);
        // emojiLayout (layout_more) is shown together with either extraLayout (layout_emo) or
        // moreLayout (layout_add). Hiding emojiLayout alone is how the code closes the bottom
        // panel.
        emojiLayout = (LinearLayout) findViewById(R.id.layout_more);
        moreLayout = (LinearLayout) findViewById(R.id.layout_add);
        extraLayout = (LinearLayout) findViewById(R.id.layout_emo);

        initMoreMenuViews();

        initEmojiFragment();

        audioButton = (AudioRecorderButton) findViewById(R.id.btn_speak);
        audioButton.setFlag(1);
        audioButton.setAudioFinshRecoderListener(new AudioRecorderButton.RecordFinishListener() {
            @Override
            public void onRecordFinished(double second, String localUrl) {
                // The voice message is built from the local file path and the duration in seconds.
                // It is added to the adapter before sending so that a later send acknowledgement
                // finds it and replaces it in place.
                ReceivedMessageBodyBean resultBean = ImMessageHelper.getInstance().createVoiceMessage(
                        targetId, targetName, getMessageType(), localUrl, second);
                chatAdapter.addMessage(resultBean);
                messageListView.setSelection(messageListView.getCount() - 1);
                ImMessageHelper.getInstance().sendMessage(resultBean);
            }
        });

        inputEditText = (EmojiconEditText) findViewById(R.id.edit_user_comment);
        inputEditText.setOnClickListener(this);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text shows the send button in place of the attach button, and clearing the
                // field switches them back.
                if (!TextUtils.isEmpty(s)) {
                    emojiButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
                } else {
                    emojiButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initListTouch() {
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                emojiLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                // Returning false lets the ListView still scroll after the keyboard and panels are
                // hidden.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int i_1 = v.getId();

        if (i_1 == R.id.edit_user_comment) {

            // The scroll to the last row is posted 100 ms later rather than run inside the click.
            inputEditText.postDelayed(new Runnable() {
                public void run() {
                    messageListView.setSelection(messageListView.getCount() - 1);
                }
            }, 100L);
            if (emojiLayout.getVisibility() == View.VISIBLE) {
                moreLayout.setVisibility(View.GONE);
                emojiLayout.setVisibility(View.GONE);
            }

            moreLayout.setVisibility(View.GONE);
            return;

        } else if (i_1 == R.id.btn_chat_emo) {
            // Three states: a closed panel opens on the emoji grid after switchInputMode(true)
            // hides the keyboard; a panel showing the attach grid switches to emoji; a panel
            // already showing emoji closes.
            if (emojiLayout.getVisibility() == View.GONE) {
                switchInputMode(true);
                moreLayout.setVisibility(View.GONE);
                extraLayout.setVisibility(View.VISIBLE);
                emojiLayout.setVisibility(View.VISIBLE);
            } else if (moreLayout.getVisibility() == View.VISIBLE) {
                moreLayout.setVisibility(View.GONE);
                extraLayout.setVisibility(View.VISIBLE);
            } else {
                emojiLayout.setVisibility(View.GONE);
            }
        } else if (i_1 == R.id.btn_chat_add) {
            hideKeyboard();
            // The photo strip is reloaded on every tap, and the panel opens 50 ms after the
            // keyboard is hidden.
            showLocalPhotos();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    emojiLayout.setVisibility(View.VISIBLE);
                    moreLayout.setVisibility(View.VISIBLE);
                    extraLayout.setVisibility(View.GONE);
                }
            }, 50);
        } else if (i_1 == R.id.btn_chat_voice) {
            hideKeyboard();

            switchToVoiceInput();

        } else if (i_1 == R.id.btn_chat_keyboard) {
            switchInputMode(false);
        } else if (i_1 == R.id.btn_chat_send) {
            String chatContent = inputEditText.getText().toString();
            // Only the empty string is rejected, so whitespace-only text is sent. Length is
            // measured in chars against Constant.MAX_MSG_LENGTH.
            if (chatContent.equals("")) {
                Toast.makeText(ChatActivity.this, "发送内容不能为空!", Toast.LENGTH_SHORT).show();
                return;
            } else if (chatContent.length() > Constant.MAX_MSG_LENGTH){
                showMessageDialog(getString(R.string.tip_msg_max_length));
                return;
            }

            ReceivedMessageBodyBean resultBean;
            // Text containing a URL, as ClickUtils.containsUrl judges it, is sent as a URL message
            // instead of a plain text message.
            if (ClickUtils.containsUrl(chatContent)) {
                resultBean = ImMessageHelper.getInstance().createUrlMessage(targetId, targetName, getMessageType(), chatContent);
            } else {
                resultBean = ImMessageHelper.getInstance().createTextMessage(targetId, targetName, getMessageType(), chatContent);
            }

            // Order: show the message, scroll, send, then clear the field. Clearing fires the
            // TextWatcher, which brings the attach button back.
            chatAdapter.addMessage(resultBean);
            messageListView.setSelection(messageListView.getCount() - 1);
            ImMessageHelper.getInstance().sendMessage(resultBean);

            inputEditText.setText("");
        } else if (i_1 == R.id.tv_camera) {
            openCamera();
        } else if (i_1 == R.id.tv_picture) {
            openImageSelector();
        } else if (i_1 == R.id.tv_location) {
            openLocationSelector();
        } else if (i_1 == R.id.tv_card) {
            pickContactToSend();
        } else if (i_1 == R.id.tv_video) {
            openVideoRecorder();
        }else if (i_1 == R.id.tv_pan) {
            Intent intent = new Intent(ChatActivity.this, OnlineDiskActivity.class);
            intent.putExtra(OnlineDiskUtils.panSendMode, true);
            intent.putExtra(OnlineDiskUtils.currentPathId, "0");
            intent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.my_online_disk));
            // The selection callback is set statically on OnlineDiskUtils before the disk activity
            // starts. Each chosen file gets path "0" and is sent as its own message, then the
            // picker activities passed in are finished.
            OnlineDiskUtils.setCallback(new OnlineDiskSelectCallback(){
                @Override
                public void onSelect(List<FileVO> fileVOList, List<Activity> activities) {
                    for (FileVO file : fileVOList) {
                        file.setPath("0");

                        ReceivedMessageBodyBean resultBean = ImMessageHelper.getInstance().createFileMessage(
                                targetId, targetName, getMessageType(), file);
                        chatAdapter.addMessage(resultBean);
                        messageListView.setSelection(messageListView.getCount() - 1);
                        ImMessageHelper.getInstance().sendMessage(resultBean);

                        emojiLayout.setVisibility(View.GONE);
                    }
                    OnlineDiskUtils.finishActivities(activities);
                }
            });
            startActivity(intent);

        }else if(i_1 == R.id.tv_sec_chat){
            // Switching to a security chat goes through a confirmation dialog.
            ConfirmDialog dialog = getSecurityChatDialog();
            dialog.show();
        }
    }

    /**
     * Builds the dialog once. Confirming opens SecurityChatActivity with this chat's id and title,
     * "from" 4 and "tag" "private", then finishes this screen.
     */
    public ConfirmDialog getSecurityChatDialog() {
        if (securityDialog == null) {
            securityDialog = new ConfirmDialog(getActivity());
            securityDialog.setTitle(R.string.security_chat_tip_title);
            securityDialog.setMessage(R.string.security_chat_tip_content);
            securityDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SecurityChatActivity.class);
                    intent.putExtra("userId", getChatId());
                    intent.putExtra("name", getChatTitle());
                    intent.putExtra("from", 4);
                    intent.putExtra("tag", "private");
                    startActivity(intent);

                    finish();
                }
            });
        }
        return securityDialog;
    }

    @UIEventHandler(UIEventType.ReceivedSingleMsg)
    public void eventOnReceivedMsg(UIEvent uiEvent) {
        String receiveUserId = (String) uiEvent.getData("targetUserId");
        String messageType = (String) uiEvent.getData("message_type");

        // Only messages from this partner with the "user" type are added, and a null message is
        // skipped.
        if (TextUtils.equals(receiveUserId, getChatId()) && TextUtils.equals(messageType, getMessageType())) {
            ReceivedMessageBodyBean messageBodyBean = (ReceivedMessageBodyBean) uiEvent.getData("message");
            if (messageBodyBean != null) {
                chatAdapter.addMessage(messageBodyBean);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 camera photo, 2 single picked image, 3 disk file, 4 location, 66 album
        // list, 6 video. Codes 1, 2 and 66 send compressed images.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The camera photo path is taken from AppPreferences, not from the result
                    // Intent.
                    sendCompressedImage(AppPreferences.getInstance().getChatCameraPicPath());
                    break;
                case 2:
                    if (data != null) {
                        Uri uri = data.getData();
                        String path = FileUtils.getPathFromUri(uri);
                        // A URI that resolves to a blank path shows a toast and sends nothing.
                        if (StringUtils.isBlank(path)) {
                            Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        sendCompressedImage(path);
                    }
                    break;
                case 3:
                    // The file message is rebuilt from extras. The size stays a string, and the
                    // path comes from "pathId".
                    String fileId = data.getStringExtra("fileId");
                    String fileuId = data.getStringExtra("fileuId");
                    String fileName = data.getStringExtra("fileName");
                    String totalSizeStr = data.getStringExtra("totalSize");
                    String pathId = data.getStringExtra("pathId");
                    String fileType = data.getStringExtra("ext");

                    FileVO file = new FileVO();
                    file.setId(fileId);
                    file.setUid(fileuId);
                    file.setName(fileName);
                    file.setSizeInBytes(totalSizeStr);
                    file.setType(fileType);
                    file.setPath(pathId);

                    ReceivedMessageBodyBean resultBean = ImMessageHelper.getInstance().createFileMessage(
                            targetId, targetName, getMessageType(), file);
                    chatAdapter.addMessage(resultBean);
                    messageListView.setSelection(messageListView.getCount() - 1);
                    ImMessageHelper.getInstance().sendMessage(resultBean);

                    emojiLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    if (data != null) {
                        // Coordinates default to 0.0. A missing or empty place name aborts with a
                        // toast, and the provider is passed as "baidu".
                        double latitude = data.getDoubleExtra("latitude", 0.0);
                        double longitude = data.getDoubleExtra("longitude", 0.0);
                        String locationAddr = data.getStringExtra("address");
                        String locationName = data.getStringExtra("name");
                        if (locationName == null || locationName.equals("")) {
                            ToastUtils.showToast(getActivity(), R.string.unable_to_get_loaction);
                            return;
                        }

                        ReceivedMessageBodyBean resultBean1 = ImMessageHelper.getInstance().createLocationMessage(getChatId(), getChatTitle(), getMessageType(), latitude, longitude, locationAddr, locationName, "baidu");
                        chatAdapter.addMessage(resultBean1);
                        messageListView.setSelection(messageListView.getCount() - 1);
                        ImMessageHelper.getInstance().sendMessage(resultBean1);

                        emojiLayout.setVisibility(View.GONE);
                    }
                    break;
                case 66:
                    if (data != null) {
                        ArrayList<String> albumFiles = (ArrayList<String>) data.getSerializableExtra("outputList");
                        if (albumFiles != null && albumFiles.size() > 0) {
                            for (String filePath : albumFiles) {
                                sendCompressedImage(filePath);
                            }
                        }
                    }
                    break;
                case 6:
                    if (data != null) {
                        String videoUrl = data.getStringExtra("video_uri");
                        String videoScreenUrl = data.getStringExtra("video_screenshot");
                        ReceivedMessageBodyBean resultBean2 = ImMessageHelper.getInstance().createVideoMessage(targetId, targetName, getMessageType(), videoUrl, videoScreenUrl);
                        chatAdapter.addMessage(resultBean2);
                        messageListView.setSelection(messageListView.getCount() - 1);
                        ImMessageHelper.getInstance().sendMessage(resultBean2);
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled camera request shows the camera permission dialog. Other cancelled
            // requests do nothing.
            if(requestCode == 1){
                PermissionUtils.showCameraPermissionDialog(this);
            }
        } else if (resultCode == 7){
            // Result code 7 is handled for any request code. Each album path is sent through
            // sendImageMessage instead of the compressed path.
            ArrayList<String> albumFiles = (ArrayList<String>) data.getSerializableExtra("outputList");
            if (albumFiles != null && albumFiles.size() > 0) {
                for (String filePath : albumFiles) {
                    sendImageMessage(filePath);
                }
            }
        }
    }

    /**
     * Always shows the text field, hides btn_chat_keyboard and the record button, and shows
     * btn_chat_voice. true hides the keyboard and closes the attach grid 50 ms later, while false
     * shows the keyboard.
     */
    private void switchInputMode(boolean isVoiceInput) {
        inputEditText.setVisibility(View.VISIBLE);

        voiceButton.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.VISIBLE);
        audioButton.setVisibility(View.GONE);

        inputEditText.requestFocus();
        if (isVoiceInput) {
            hideKeyboard();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moreLayout.setVisibility(View.GONE);
                }
            }, 50);
        } else {
            showKeyboard();
        }
    }

    public void showKeyboard() {
        int softKeyboardMode = getWindow().getAttributes().softInputMode;
        // softInputMode holds state and adjust flags together, so this equality holds only when no
        // adjust flag is set. Nothing is shown if no view has focus.
        if (softKeyboardMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputEditText, 0);
        }
    }

    /**
     * Uses the edit field's window token, so it works whichever view has focus.
     */
    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    @Override
    protected void onStop() {
        // The draft is stored on every stop, an empty string included, together with a fresh
        // recent-chat snapshot.
        String draft = inputEditText.getText().toString();
        ImMessageHelper.getInstance().updateDraft(draft, buildRecentChat());
        super.onStop();
    }

    /**
     * Snapshot for the recent-chat entry: id, title, "user" type and avatar URL. The preview text
     * is set only when the adapter holds messages.
     */
    private RecentChatVO buildRecentChat() {
        RecentChatVO recentChatVO = new RecentChatVO();
        recentChatVO.setTargetId(getChatId());
        recentChatVO.setTargetName(getChatTitle());
        recentChatVO.setMsgType(getMessageType());
        recentChatVO.setAvatar(getAvatarUrl());
        List<ReceivedMessageBodyBean> shownMessages = chatAdapter.getMessages();
        if (shownMessages != null && !shownMessages.isEmpty()) {
            // The preview text comes from the newest message in the adapter, which holds every
            // loaded, received and sent message of this chat.
            recentChatVO.setMessage(Collections.max(shownMessages).getMessage().getMsg());
        }
        return recentChatVO;
    }

    @Override
    protected void onDestroy() {
        hideKeyboard();

        // The static ImHelper chat id and type are reset to empty strings when this screen is
        // destroyed.
        ImHelper.chatId = "";
        ImHelper.chatType = "";
        List<String> userIds = new ArrayList<String>();
        userIds.add(targetId);
        // The end listener is registered before super.onDestroy, keyed by the targetId still held.
        imMessageManager.registerSubscriber(chatEndListener);
        super.onDestroy();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Emoji grid callbacks edit inputEditText, so the TextWatcher reacts as it does to typing.
        EmojiconsFragment.backspace(inputEditText);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(inputEditText, emojicon);
    }


    @UIEventHandler(UIEventType.ClearChatLog)
    public void eventOnClearChatLog(UIEvent uiEvent) {
        String targetUserId = uiEvent.getString("targetId");
        String msgType = uiEvent.getString("messageType");

        // A match is posted as what 10, which empties the adapter and reloads with lastRefreshTime
        // 0.
        if (StringUtils.isEqual(targetUserId, targetId) && StringUtils.isEqual(msgType, getMessageType())) {
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Merges the server's copy of a sent message into the adapter list. The search runs from the
     * end because recent sends sit near the bottom. The first match under the bean's equals is
     * replaced; with no match, or an empty list, the copy is appended. The list is then sorted and
     * the adapter notified.
     */
    @UIEventHandler(UIEventType.ReceivedSendMsgAck)
    public void eventOnReceivedSendMsgAck(UIEvent uiEvent){
        String targetUserId = uiEvent.getString("targetUserId");
        String messageType = uiEvent.getString("message_type");
        boolean found = false;

        if(TextUtils.equals(messageType, getMessageType()) && TextUtils.equals(targetUserId, targetId)) {
            ReceivedMessageBodyBean resultBean = (ReceivedMessageBodyBean) uiEvent.getData("message");

            List<ReceivedMessageBodyBean> beanList = chatAdapter.getMessages();
            if(beanList != null) {
                int size = beanList.size();
                if (size > 0) {
                    for (int i = beanList.size() - 1; i >= 0; i--) {
                        if (resultBean.equals(beanList.get(i))) {
                            found = true;
                            beanList.set(i, resultBean);
                            break;
                        }
                    }

                    if (!found) {
                        beanList.add(resultBean);
                    }
                } else if (size == 0) {
                    beanList.add(resultBean);
                }

                Collections.sort(beanList);
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean canOperateMessage(ReceivedMessageBodyBean resultBean) {
        // Example with targetId "u2": a "user" message sent by u2, or addressed to u2, passes. A
        // message of another type fails even if u2 is involved.
        return StringUtils.isEqual(resultBean.getType(), getMessageType())
                && (StringUtils.isEqual(targetId, resultBean.getSender())
                || StringUtils.isEqual(resultBean.getRecipient(), targetId));
    }

    @UIEventHandler(UIEventType.UIChatMessageFailIconClick)
    public void eventOnUIChatMessageFailIconClick(UIEvent event) {
        ReceivedMessageBodyBean resultBean = (ReceivedMessageBodyBean) event.getData("message");
        if (canOperateMessage(resultBean) && MessageUtils2.isSentBySelf(resultBean)) {
            // Only messages whose local status is 1 open the dialog. Confirming passes
            // selectedMessage to deleteLocalSelectedMessage.
            if (resultBean.getLocalMsgStatus() == 1) {
                selectedMessage = resultBean;
                ConfirmDialog confirmDialog = getConfirmDialog();
                confirmDialog.setMessage(R.string.confirm_resend_message);
                confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedMessage != null) {
                            deleteLocalSelectedMessage();
                        }
                    }
                });
                confirmDialog.show();
            }
        }
    }

    @UIEventHandler(UIEventType.SendMsgFail)
    public void eventOnSendMsgFail(UIEvent event) {
        ReceivedMessageBodyBean resultBean = (ReceivedMessageBodyBean) event.getData("message");
        String errMsg = event.getString("errmsgstr");
        // A send failure for this chat shows the server's error text and posts what 10, which
        // reloads the conversation.
        if (canOperateMessage(resultBean) && MessageUtils2.isSentBySelf(resultBean)) {
            ToastUtils.showToast(getActivity(), errMsg);
            handler.sendEmptyMessage(10);
        }
    }

    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent uiEvent) {
        ReceivedMessageBodyBean messageBodyBean = (ReceivedMessageBodyBean) uiEvent.getData("data");

        String currentUserId = UserConfigManager.getInstance().getUserId4();

        // Matches a notice sent by the partner, or one sent by the current user to the partner.
        if (StringUtils.isEqual(messageBodyBean.getSender(), targetId)
                || (StringUtils.isEqual(messageBodyBean.getSender(), currentUserId)
                && StringUtils.isEqual(messageBodyBean.getRecipient(), targetId))) {
            // Outside friend-only mode the banner is never shown, so isFriend is left unchanged
            // there.
            if (UserConfigManager.getInstance().isFriendChatOnly()) {
                isFriend = true;
                topLayout.setVisibility(View.GONE);
                securityBarContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent uiEvent) {
        ReceivedMessageBodyBean messageBodyBean = (ReceivedMessageBodyBean) uiEvent.getData("data");

        String currentUserId = UserConfigManager.getInstance().getUserId4();

        if (StringUtils.isEqual(messageBodyBean.getSender(), targetId)
                || (StringUtils.isEqual(messageBodyBean.getSender(), currentUserId)
                && StringUtils.isEqual(messageBodyBean.getRecipient(), targetId))) {
            // Sets isFriend to false and shows the not-friend banner again in place of the input
            // bar, with the text rebuilt from targetName.
            if (UserConfigManager.getInstance().isFriendChatOnly()) {
                String notFriend = getActivity().getResources().getString(R.string.not_friend);
                isFriend = false;
                String notFriendTip = String.format(notFriend, targetName);
                topLayout.setVisibility(View.VISIBLE);
                securityBarContainer.setVisibility(View.GONE);
                statusText.setText(notFriendTip);
            }
        }
    }

    public String getAvatarUrl() {
        return ApiUrls.getUserAvatarUrl(getChatId());
    }

    @Override
    public String getMessageType() {
        return "user";
    }

    @Override
    public String getChatId() {
        return targetId;
    }

    @Override
    public String getChatTitle() {
        return targetName;
    }

    /**
     * Builds the handler that applies loaded pages to the adapter on the main looper. Cases 0 and
     * 10 share one body, 2 adds an older page, and 3 appends a single message from msg.obj.
     */
    @Override
    protected void initData() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                    case 10:
                        // For 10, the adapter is emptied, lastRefreshTime is reset to 0 and a
                        // fresh initial load is started, which later posts its own what 0. The
                        // code then falls through to the case 0 steps with the current
                        // messageList.
                        if (msg.what == 10) {
                            chatAdapter.getMessages().clear();
                            lastRefreshTime = 0;
                            loadInitialMessages();
                        }

                        chatAdapter.getMessages().clear();
                        chatAdapter.addMessages(messageList);
                        // After sorting, the first element's time becomes both lastRefreshTime and
                        // nowTag, the two cursors for the next pull.
                        Collections.sort(messageList);
                        if (messageList.size() > 0) {
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                        }

                        // An isInitialized entry shows the top row first; otherwise the list jumps
                        // to the bottom.
                        if (isInitialized) {
                            messageListView.setSelection(0);
                        } else {
                            messageListView.setSelection(messageListView.getCount() - 1);
                        }

                        break;
                    case 2:
                        chatAdapter.addMessages(messageList);
                        Collections.sort(messageList);
                        if (messageList.size() > 0) {
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                        }

                        // Ends the pull animation that started this page.
                        refreshLayout.refreshComplete();
                        // The expression reduces to messageList.size() - 1. Example: 45 rows after
                        // a page of 20 gives 45 - 25 - 1 = 19.
                        messageListView.setSelection(messageListView.getCount()
                                - (messageListView.getCount() - messageList.size()) - 1);
                        break;
                    case 3:
                        ReceivedMessageBodyBean obj = (ReceivedMessageBodyBean) msg.obj;
                        // Appends one message and scrolls to the bottom.
                        chatAdapter.addMessage(obj);
                        messageListView.setSelection(messageListView.getCount() - 1);
                        break;
                }
            }
        };
    }
}
