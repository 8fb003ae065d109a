/*
 * Runs the chat screen for one discussion group or team group, selected by the "team_group_flag"
 * extra. onCreate reads the group from the intent, builds the views and calls loadLatestMessages.
 * That method reads the local database and, when it finds fewer than 20 rows and the client is
 * connected, also asks the IM server for history. Every loader, topic listener and @UIEventHandler
 * method hands its result to the Handler built in initData, under what codes 0, 1, 2, 5, 6 and 10,
 * so all list and title changes run on that Handler's thread. The code shares state through
 * messageList, nowTag, lastRefreshTime and isLoading, which steer each later pull to refresh.
 * onStop saves the draft text, and onDestroy announces the chat end and unregisters the listeners.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.neusoft.snap.activities.group.team.TeamInfoActivity;
import com.neusoft.snap.activities.group.team.TeamMainActivity;
import com.neusoft.snap.activities.group.team.TeamMeetListActivity;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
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
import com.neusoft.snap.views.MentionSpan;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHeaderView;
import com.neusoft.snap.views.ptr.PtrHandler2;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.neusoft.snap.vo.SelectBaseVO;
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

public class TalkGroupChatActivity extends BaseChatActivity implements android.view.View.OnClickListener,
        EmojiconListeners.OnEmojiconClickListener, EmojiconsFragment.OnEmojiconBackspaceListener {

    /**
     * ImManager singleton, set in onCreate before any subscription; every history, chat start/end
     * and group change topic goes through it.
     */
    private ImManager imClient;
    /**
     * Id from the "discussionGroupId" extra. It is the chat id, the "id" of history requests, the
     * suffix of every per-group topic key and the recipient stamped on downloaded messages.
     */
    public String groupId = "";
    /**
     * Read from the intent and passed to the group detail screen, the member picker and the group
     * file screen, and set on every outgoing text message.
     */
    private String creatorId = "";
    /**
     * Title shown in the bar and stamped as recipient name on messages; a "name" change event
     * replaces it through setGroupTitle.
     */
    private String groupName = "";
    /**
     * Stays "group" unless the intent sets team_group_flag, then "teamGroup"; it is returned as
     * the message type, keys the database queries and decides whether the team menu and team
     * avatar are used.
     */
    private String chatType = "group";
    /**
     * Avatar id from the intent; attached to outgoing text messages and used by getGroupAvatar for
     * team groups when not blank.
     */
    private String teamAvatar = "";
    /**
     * Cleared when a voice recording finishes. In handler case 1, one echoed own message that has
     * a non-empty fmfb id and selfFlag false is then dropped instead of shown, and the flag goes
     * back to true.
     */
    private boolean skipEchoedMessage = true;
    private int messageOffset = 0;
    /**
     * Sum in bytes of the lengths of the currently selected photo files; reset to 0 and recomputed
     * on each selection change and shown on the send-originals button.
     */
    public long totalPhotoSize;

    @Override
    protected void onNewIntent(Intent intent) {
        // The id is read from the new intent and compared with this.groupId. If they match, the base
        // class handles the new intent. Otherwise this screen closes and the intent is started as
        // a new activity.
        String groupId = intent.getStringExtra("discussionGroupId");
        // StringUtils.isEqual compares the incoming id with this screen's id, so only an intent
        // for the same group reuses this instance.
        if (StringUtils.isEqual(groupId, this.groupId)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    /**
     * The null check lets this run whether or not the title bar has been looked up yet; handler
     * case 5 also calls it when the group is renamed.
     */
    public void setGroupTitle(String name) {
        this.groupName = name;
        if (titleBar != null) {
            titleBar.setTitle(groupName);
        }
    }


    /**
     * Fills the list when the screen opens or after a reset by case 10. In search mode
     * (isInitialized) it loads rows after lastSendTime; otherwise it loads the page keyed on
     * lastRefreshTime, which is 0 on a fresh start. Results go to the handler as what 0, which
     * replaces the list.
     */
    private void loadLatestMessages() {
        List<MessageVO> voList;
        if (isInitialized) {
            voList = dbManager.getMessagesAfter(groupId, getMessageType(), lastSendTime);
        } else {
            voList = dbManager.getMessages(groupId, getMessageType(), lastRefreshTime);
        }

        // A page of 20 or more rows is shown from the database alone. Below 20 the cache is
        // treated as exhausted, and outside search mode the server is asked for more.
        if (voList.size() < 20) {
            if (isInitialized) {
                messageList = convertMessages(voList);
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            } else {
                // From here on the local cache counts as used up, so onRefreshBegin goes straight
                // to fetchGroupHistory instead of reading the database again.
                isLoading = true;
                final List<ReceivedMessageBodyBean> cachedList = convertMessages(voList);
                // Sorting by the bean's own ordering puts the message used as the server cursor at
                // index 0; handler case 0 reads index 0 the same way for lastRefreshTime.
                Collections.sort(cachedList);
                if (cachedList.size() > 0) {
                    nowTag = String.valueOf(cachedList.get(0).getTime());
                } else {
                    // With nothing cached the server is asked from the "now" cursor instead of a
                    // timestamp.
                    nowTag = "now";
                }

                // Offline, only the cached rows are shown; they are copied into messageList
                // because the handler reads that field.
                if (!ImHelper.isConnected()) {
                    messageList.clear();
                    messageList.addAll(cachedList);
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                } else {
                    // The same params map builds the subscription, the topic key and the removal,
                    // so all three must see the same id and cursor. Example: id "g1", cursor
                    // "1500" gives one key used to match the reply.
                    final Map<String, String> params = new HashMap<>();
                    params.put("id", groupId);
                    params.put("cursor", nowTag);

                    imClient.subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params, new ImTopicListener() {
                        @Override
                        public String getTopic() {
                            return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params);
                        }

                        @Override
                        public void onMessage(ImMessage message) {
                            // Replies to other history requests share the base topic; only the one
                            // whose key was built from these exact params is handled here.
                            if (message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params))) {
                                try {
                                    // Server rows replace messageList. Each row is stamped with
                                    // this chat's type, id and name before being saved, so later
                                    // database reads for this group find it.
                                    messageList = message.getBody().getDatas();
                                    for (ReceivedMessageBodyBean bean : messageList) {
                                        bean.setType(chatType);
                                        bean.setRecipient(groupId);
                                        bean.setRecipientName(groupName);
                                        ImMessageHelper.getInstance().saveMessage(bean, chatType, false);
                                    }
                                    // The cached rows are appended after the server rows, so the
                                    // handler gets both in one list and sorts it there.
                                    messageList.addAll(cachedList);

                                    final Message msg = new Message();
                                    msg.what = 0;
                                    handler.sendMessage(msg);

                                    // The topic is removed once the reply has been handled, so
                                    // this listener answers a single request. If parsing throws,
                                    // the exception is only printed and the handler gets no
                                    // message.
                                    imClient.removeTopicWithParams(Constant.Topic.MOBILE_GROUP_HISTORY, params);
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

            }

        } else {
            // Enough local rows: the database page replaces messageList and the handler shows it
            // with no server call.
            messageList = convertMessages(voList);
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    /**
     * Pull-to-refresh path while isLoading is false. It reads the next database page keyed on
     * lastRefreshTime and sends results as what 2, which adds them and ends the refresh animation.
     */
    private void loadOlderMessages() {
        List<MessageVO> voList = dbManager.getMessages(groupId, getMessageType(), lastRefreshTime);
        // A short page means the local cache ends here, so isLoading is set and the server is
        // asked for what lies before the oldest cached row.
        if (voList.size() < 20) {
            isLoading = true;

            final List<ReceivedMessageBodyBean> cachedList = convertMessages(voList);
            Collections.sort(cachedList);
            if (cachedList.size() > 0) {
                // With no cached rows nowTag keeps the cursor left by the previous load, so the
                // server continues from there.
                nowTag = String.valueOf(cachedList.get(0).getTime());
            }

            // Offline, a fresh unsorted list of the cached rows is handed to the handler, which
            // sorts it itself.
            if (!ImHelper.isConnected()) {
                messageList = convertMessages(voList);
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            } else {
                final Map<String, String> params = new HashMap<>();
                params.put("id", groupId);
                params.put("cursor", nowTag);
                imClient.subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params, new ImTopicListener() {
                    @Override
                    public String getTopic() {
                        return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params);
                    }

                    @Override
                    public void onMessage(ImMessage message) {
                        if (message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params))) {
                            try {
                                messageList = message.getBody().getDatas();
                                for (ReceivedMessageBodyBean bean : messageList) {
                                    bean.setType(chatType);
                                    bean.setRecipient(groupId);
                                    bean.setRecipientName(groupName);
                                    ImMessageHelper.getInstance().saveMessage(bean, chatType, false);
                                }
                                // Server rows first, then the short cached page; handler case 2
                                // sorts and adds the combined list.
                                messageList.addAll(cachedList);

                                final Message msg = new Message();
                                msg.what = 2;
                                handler.sendMessage(msg);

                                imClient.removeTopicWithParams(Constant.Topic.MOBILE_GROUP_HISTORY, params);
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

        } else if (voList.size() == 20) {
            messageList = convertMessages(voList);
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }
    }

    /**
     * Server-only page fetch used once isLoading is true. It asks for history before the current
     * nowTag, saves each row locally and sends the rows as what 2. Case 2 then moves nowTag to the
     * first sorted row, so the next pull continues further back.
     */
    private void fetchGroupHistory() {
        final Map<String, String> params = new HashMap<>();
        params.put("id", groupId);
        params.put("cursor", nowTag);

        imClient.subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params, new ImTopicListener() {
            @Override
            public String getTopic() {
                return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params);
            }

            @Override
            public void onMessage(ImMessage message) {
                if (message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params))) {
                    try {
                        messageList = message.getBody().getDatas();
                        for (ReceivedMessageBodyBean bean : messageList) {
                            bean.setType(chatType);
                            bean.setRecipient(groupId);
                            bean.setRecipientName(groupName);
                            ImMessageHelper.getInstance().saveMessage(bean, chatType, false);
                        }
                        // Unlike the two loaders above, no cached rows are merged; the list holds
                        // just the server page.
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);

                        imClient.removeTopicWithParams(Constant.Topic.MOBILE_GROUP_HISTORY, params);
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
    protected void onPause() {
        // The base class pauses first. Any recording still running is then ended, so it does not
        // continue while the screen is not in front.
        super.onPause();

        if (audioButton != null) {
            // finishRecording may end in the record-finished listener set in initInputBar, which
            // sends a voice message.
            audioButton.finishRecording();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before initTitleBarAndList looks up its views.
        setContentView(R.layout.activity_talkgroup_chat);

        imClient = ImManager.getInstance();

        getWindow().setBackgroundDrawableResource(android.R.color.white);

        groupId = getIntent().getStringExtra("discussionGroupId");
        // Count of unread messages passed in by the caller, held in the base class field.
        newMessageCount = getIntent().getIntExtra("newMsgCtr", 0);
        creatorId = getIntent().getStringExtra("creatorId");
        groupName = getIntent().getStringExtra("name");

        if (getIntent().getBooleanExtra("team_group_flag", false)) {
            chatType = "teamGroup";
        }

        // "searchFlag" opens the chat at a point in time: loadLatestMessages then reads rows after
        // the "time" extra, and case 0 scrolls to the top instead of the bottom.
        isInitialized = getIntent().getBooleanExtra("searchFlag", false);
        lastSendTime = getIntent().getLongExtra("time", 0);
        teamAvatar = getIntent().getStringExtra("team_group_avatar");

        // The adapter wraps the base class buffer and knows this chat's id and type; it exists
        // before the list view is bound to it.
        chatAdapter = new ChatMessageAdapter(this, messageBuffer, groupId, chatType);
        dbManager = SnapDBManager.getInstance(SnapApplication.getInstance());
        gson = new com.google.gson.Gson();

        // Views must exist before loading, because the handler scrolls messageListView and the
        // draft is written into inputEditText on the next lines.
        initTitleBarAndList();

        loadLatestMessages();
        // Restores the text saved by onStop through updateDraft and passed back in the "DRAFT"
        // extra.
        inputEditText.setText(getIntent().getStringExtra("DRAFT"));
        MessageUtils2.markConversationRead(groupId, chatType);

        // Only the group change listener is registered here; incoming group messages also arrive
        // through the ReceivedGroupMsg UI event.
        imClient.registerSubscriber(groupChangeListener);
        // Announces that this chat is open; eventOnSocketConnSuccess repeats it after a reconnect.
        startChatSession();
    }


    private TextView fileEntry;
    private TextView meetEntry;
    private TextView logEntry;

    /**
     * Builds the title bar, the team menu, the message list and pull to refresh, then the input
     * bar. It must run after chatType and groupName are read, because visibility and title depend
     * on them.
     */
    private void initTitleBarAndList() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveChat();
            }
        });

        setGroupTitle(groupName);

        // Team groups open the team info screen; plain groups open the group detail with the
        // creator id.
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.equals(chatType, "teamGroup")) {
                    TeamInfoActivity.start(TalkGroupChatActivity.this, groupId, groupName);
                } else {
                    ContactHelper.openTalkGroupDetail(getActivity(), groupId, groupName, creatorId);
                }
            }
        });
        updateConnectionTitle();

        // The team menu row and its shadow line show only for team groups. Example: a plain
        // "group" chat hides the row, and with it the file, meeting and log entries.
        int menuModuleVisibility = TextUtils.equals(chatType, "teamGroup")
                ? View.VISIBLE : View.GONE;
        View menuMainLayout = findViewById(R.id.talk_group_menu_layout);
        View menuMainShadowLine = findViewById(R.id.talk_group_shadow_line);

        fileEntry = (TextView) findViewById(R.id.talk_group_team_main_file);
        meetEntry = (TextView) findViewById(R.id.talk_group_team_main_meet);
        logEntry = (TextView) findViewById(R.id.talk_group_team_main_log);

        menuMainLayout.setVisibility(menuModuleVisibility);
        menuMainShadowLine.setVisibility(menuModuleVisibility);

        // The file entry needs both a team group and the online disk enabled for the user. The
        // meeting and log entries only need a team group.
        int fileModuleVisibility = TextUtils.equals(chatType, "teamGroup") &&
                UserConfigManager.getInstance().isEnablePan() ? View.VISIBLE : View.GONE;
        fileEntry.setVisibility(fileModuleVisibility);
        meetEntry.setVisibility(menuModuleVisibility);
        logEntry.setVisibility(menuModuleVisibility);

        messageListView = (ListView) findViewById(R.id.mListView);
        messageListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        messageListView.setAdapter(chatAdapter);

        refreshLayout = (PtrFrameLayout) findViewById(R.id.mlistview_frame);
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(300);
        // With pull-to-refresh off, loading starts on release rather than as soon as the header
        // passes the 1.2 header-height threshold set above.
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setHeaderView(new PtrHeaderView(this));
        refreshLayout.addPtrUIHandler(new PtrHeaderView(this));

        refreshLayout.setPtrHandler(new PtrHandler2() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh may start only when the list content is scrolled to its top.
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // isLoading picks the source. Once the local cache ran short, pulls go only to the
                // server with nowTag; before that they read the next database page.
                if (isLoading) {
                    fetchGroupHistory();
                } else {
                    loadOlderMessages();
                }
            }
        });

        // initInputBar calls initMediaMenu, which registers clicks on fileEntry, meetEntry and
        // logEntry, so those must already be found above.
        initInputBar();
        initListTouchListener();
    }

    /**
     * Loads the device image paths and shows them in the horizontal photo strip, with the type bar
     * visible. The selection listener keeps this activity's selectedImagePaths and totalPhotoSize
     * in line with the strip's selection.
     */
    private void showPhotoPicker() {
        ImageListLoader imageListLoader = new ImageListLoader(this);
        imageListLoader.loadImages(new ImageListLoader.ImageLoadCallback() {
            @Override
            public void onImagesLoaded(ArrayList<String> imagePaths) {
                sendTypeLayout.setVisibility(View.VISIBLE);
                sendPicLayout.setVisibility(View.GONE);
                chatHelper = new PhotoAdapter(TalkGroupChatActivity.this, imagePaths);
                photoList.setAdapter(chatHelper);
                chatHelper.setSelectionListener(new PhotoAdapter.OnPhotoSelectListener() {
                    @Override
                    public void onSelectionChanged(HashMap<Integer, String> selectedImagePaths) {
                        // Inside this listener the unqualified selectedImagePaths is the callback
                        // parameter; the qualified TalkGroupChatActivity.this field is cleared and
                        // refilled from it, each key copied once.
                        Iterator<Map.Entry<Integer, String>> it = selectedImagePaths.entrySet().iterator();
                        TalkGroupChatActivity.this.selectedImagePaths.clear();
                        // The total is recomputed from zero on each change, so deselecting a photo
                        // lowers it.
                        totalPhotoSize = 0;

                        while (it.hasNext()) {
                            Map.Entry<Integer, String> entry = it.next();
                            Integer keyInteger = entry.getKey();
                            String imagePath = entry.getValue().toString();

                            if (!TalkGroupChatActivity.this.selectedImagePaths.containsKey(keyInteger)) {
                                TalkGroupChatActivity.this.selectedImagePaths.put(keyInteger, imagePath);
                            }
                        }

                        // With anything selected, the type bar is swapped for the two send
                        // buttons. sendPicButton sends compressed copies, and sendPicTwoText sends the
                        // originals and shows their total size.
                        if (selectedImagePaths.size() != 0) {
                            sendTypeLayout.setVisibility(View.GONE);
                            sendPicLayout.setVisibility(View.VISIBLE);

                            String sendPictureStr = getResources().getString(R.string.local_pic_send);
                            // The selection count is formatted into the localized button text,
                            // e.g. 3 selected photos puts "3" into the placeholder.
                            sendPictureStr = String.format(sendPictureStr, selectedImagePaths.size() + "");
                            sendPicButton.setText(sendPictureStr);

                            String sendPictureTwoStr = getResources().getString(R.string.local_pic_send_two);
                            sendPictureTwoStr = String.format(sendPictureTwoStr, selectedImagePaths.size() + "");

                            for (Map.Entry<Integer, String> entry : TalkGroupChatActivity.this.selectedImagePaths.entrySet()) {
                                File file = new File(TalkGroupChatActivity.this.selectedImagePaths.get(entry.getKey()));
                                Log.d("pic_debug", "file.length():" + file.length());
                                // File.length() gives bytes, and 0 for a file that cannot be read,
                                // so such a photo adds nothing. Example: two files of 1,200,000
                                // and 800,000 bytes give 2,000,000.
                                totalPhotoSize += file.length();
                                Log.d("pic_debug", "entry.getKey():" + entry.getKey());
                            }

                            // The formatted total is appended in brackets after the send-originals
                            // text.
                            sendPicTwoText.setText(sendPictureTwoStr + "(共" + CommonUtils.formatSizeShort(totalPhotoSize) + ")");
                        } else {
                            sendTypeLayout.setVisibility(View.VISIBLE);
                            sendPicLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the attachment grid and the photo send bar and routes the grid and team menu
     * entries to onClick. The online disk entry shows only when the disk is enabled for the user.
     */
    private void initMediaMenu() {
        pictureText = (TextView) findViewById(R.id.tv_picture);
        cameraText = (TextView) findViewById(R.id.tv_camera);
        locationText = (TextView) findViewById(R.id.tv_location);
        timeText = (TextView) findViewById(R.id.tv_card);
        videoText = (TextView) findViewById(R.id.tv_video);
        nameText = (TextView) findViewById(R.id.tv_pan);

        if (UserConfigManager.getInstance().isEnablePan()) {
            nameText.setVisibility(View.VISIBLE);
        } else {
            nameText.setVisibility(View.GONE);
        }

        pictureText.setOnClickListener(this);
        locationText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        videoText.setOnClickListener(this);
        cameraText.setOnClickListener(this);
        nameText.setOnClickListener(this);
        fileEntry.setOnClickListener(this);
        meetEntry.setOnClickListener(this);
        logEntry.setOnClickListener(this);

        sendPicButton = (TextView) findViewById(R.id.chat_add_pic_send);
        sendPicTwoText = (TextView) findViewById(R.id.chat_add_pic_sendtwo);
        tipText = (TextView) findViewById(R.id.chat_add_pic_cancle);


        sendTypeLayout = (LinearLayout) findViewById(R.id.layout_send_type);
        sendPicLayout = (LinearLayout) findViewById(R.id.layout_send_pic);
        photoList = (RecyclerView) findViewById(R.id.id_list_chat_photo);
        // A horizontal layout manager makes the photo strip scroll sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TalkGroupChatActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoList.setLayoutManager(linearLayoutManager);

        sendPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the selected paths through the base class compressed sender and closes the
                // bottom panel.
                sendCompressedImages(selectedImagePaths);
                emojiLayout.setVisibility(View.GONE);
            }
        });

        sendPicTwoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the selected paths uncompressed; this is the button that shows the total
                // size.
                sendImages(selectedImagePaths);
                emojiLayout.setVisibility(View.GONE);
            }
        });

        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the panel; the selection and the send bar are left as they are.
                emojiLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Binds the input bar buttons, then builds the attachment grid, the emoji panel, the voice
     * recorder and the text box. In this code emojiLayout is the outer bottom panel, moreLayout
     * holds the attachment grid and extraLayout the emoji grid.
     */
    private void initInputBar() {
        emojiButton = (Button) findViewById(R.id.btn_chat_emo);
        emojiButton.setOnClickListener(this);
        moreButton = (Button) findViewById(R.id.btn_chat_add);
        moreButton.setOnClickListener(this);
        keyboardButton = (Button) findViewById(R.id.btn_chat_keyboard);
        voiceButton = (Button) findViewById(R.id.btn_chat_voice);
        voiceButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        voiceToggleButton = (Button) findViewById(R.id.btn_chat_send);
        voiceToggleButton.setOnClickListener(this);
        emojiLayout = (LinearLayout) findViewById(R.id.layout_more);
        moreLayout = (LinearLayout) findViewById(R.id.layout_add);
        extraLayout = (LinearLayout) findViewById(R.id.layout_emo);

        initMediaMenu();

        initEmojiPanel();

        audioButton = (AudioRecorderButton) findViewById(R.id.btn_speak);
        audioButton.setFlag(2);
        audioButton.setAudioFinshRecoderListener(new AudioRecorderButton.RecordFinishListener() {
            @Override
            public void onRecordFinished(double audioTime, String filePath) {
                skipEchoedMessage = false;
                ReceivedMessageBodyBean bean = ImMessageHelper.getInstance().createVoiceMessage(groupId, groupName, getMessageType(), filePath, audioTime);
                chatAdapter.addMessage(bean);
                messageListView.setSelection(messageListView.getCount() - 1);

                ImMessageHelper.getInstance().sendMessage(bean);
            }
        });

        inputEditText = (EmojiconEditText) findViewById(R.id.edit_user_comment);
        inputEditText.setOnClickListener(this);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text swaps the more button for the send button; clearing the text swaps them
                // back.
                if (!TextUtils.isEmpty(s)) {
                    voiceToggleButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
                } else {
                    voiceToggleButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Typing "@" opens the member picker through this filter.
        inputEditText.setFilters(new InputFilter[]{new MentionInputFilter()});
    }

    /**
     * Runs on every text input. When the inserted text is exactly a half- or full-width "@", it
     * opens the group member picker in select mode for one person, excluding the current user. The
     * input itself is returned unchanged, so the "@" still lands in the box before the picker
     * returns.
     */
    private class MentionInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest, int dstart, int dend) {
            if (charSequence.toString().equalsIgnoreCase("@") ||
                    charSequence.toString().equalsIgnoreCase("＠")) {
                Context context = getActivity();

                Intent intent = new Intent();
                intent.setClass(context, TalkGroupMemActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("creatorId", creatorId);
                intent.putExtra("groupName", groupName);
                intent.putExtra("myTitle", context.getString(R.string.title_select_at_people));
                SelectHelper.setSelectMode(intent);

                List<String> listExcludeId = new ArrayList<String>();
                // The list starts empty, so the current user id is always added and the picker
                // never offers the user to themselves.
                if (!listExcludeId.contains(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
                    listExcludeId.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
                }
                intent.putStringArrayListExtra("myExcludeUserIds", (ArrayList<String>) listExcludeId);
                intent.putExtra("myMaxSelectMembers", 1);

                // Runs when a member is chosen: the first selection is taken as a contact,
                // inserted as a mention, and the picker screens are closed.
                SelectHelper.setListener(new ImSelectCallback() {
                    @Override
                    public void onSelected(List<SelectBaseVO> list, List<Activity> activities) {
                        SelectBaseVO vo = list.get(0);

                        ContactsInfoVO contactsInfoVO = (ContactsInfoVO) vo;
                        insertMention(contactsInfoVO);
                        finishActivities(activities);
                    }
                });

                context.startActivity(intent);
            }
            return charSequence;

        }
    }

    /**
     * Collects the contacts stored on the MentionSpans in the text box, in the order getSpans
     * returns them. It returns an empty list when the text holds no spans or is not a
     * SpannableStringBuilder, and a contact named twice appears twice.
     */
    List<ContactsInfoVO> getMentionedContacts() {
        List<ContactsInfoVO> fromEditText = new ArrayList<>();
        Editable editable = inputEditText.getText();
        if (editable instanceof SpannableStringBuilder) {
            SpannableStringBuilder builder = (SpannableStringBuilder) editable;
            MentionSpan[] spans = builder.getSpans(0, builder.length(), MentionSpan.class);
            if (spans != null && spans.length > 0) {
                for (MentionSpan span : spans) {
                    ContactsInfoVO contactsInfoVO = (ContactsInfoVO) span.getContact();
                    fromEditText.add(contactsInfoVO);
                }
            }
        }
        return fromEditText;
    }

    private void insertMention(ContactsInfoVO vo) {
        String userName = vo.getUserName();
        boolean neededMentionChar = false;
        int cursorPos = inputEditText.getSelectionStart();

        // An empty box always needs the "@" prefix, inserted at the current cursor.
        if (inputEditText.getText().length() == 0) {
            neededMentionChar = true;
        } else {
            if (inputEditText != null) {
                String str = inputEditText.getText().toString();
                if (str != null) {
                    // With existing text the cursor is first moved to the end, so the mention is
                    // always appended.
                    inputEditText.setSelection(str.length());
                }
            }
            cursorPos = inputEditText.getSelectionStart();
            if ((cursorPos - 1) >= 0) {
                char last_input = inputEditText.getText().charAt(cursorPos - 1);
                // If the last character is already an "@" (the one typed to open the picker) only
                // the name is added. Example: "hi @" becomes "hi @Li", while "hi" becomes "hi@Li".
                if (last_input == '@' || last_input == '＠') {
                    neededMentionChar = false;
                } else {
                    neededMentionChar = true;
                }
            }
        }

        if (neededMentionChar) {
            inputEditText.getText().insert(cursorPos, "@" + userName);
        } else {
            inputEditText.getText().insert(cursorPos, userName);
        }

        // The new contact joins those already marked, and every span is rebuilt on a fresh copy of
        // the text.
        List<ContactsInfoVO> localContacts = getMentionedContacts();
        localContacts.add(vo);

        String source = String.valueOf(inputEditText.getText());
        // A leftover trailing "@" is dropped and a space is appended, so the next typed character
        // falls outside the last span.
        if (source.endsWith("@") || source.endsWith("＠")) {
            source = source.substring(0, source.length() - 1);
        }
        source += " ";
        SpannableString ss = new SpannableString(source);
        for (ContactsInfoVO contact : localContacts) {
            String contactName = contact.getUserName();
            String mention = "@" + contactName;
            String mentionChinese = "＠" + contactName;

            String[] mentions = new String[]{mention, mentionChinese};
            // Each contact gets one span on the first occurrence of its "@name", half-width tried
            // before full-width. Example: in "hi @Li " the span for Li covers characters 3 to 6.
            for (String mentionStr : mentions) {
                if (!source.contains(mentionStr)) {
                    continue;
                }
                if (source.indexOf(mentionStr) + mentionStr.length() > source.length()) {
                    continue;
                }
                MentionSpan span = new MentionSpan();
                span.setContact(contact);
                span.setMentionText(mentionStr);
                span.setColor(getResources().getColor(R.color.text_black));
                span.setTextSize(inputEditText.getTextSize());
                ss.setSpan(span, source.indexOf(mentionStr), source.indexOf(mentionStr) + mentionStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
        }

        // The rebuilt spannable replaces the text while keeping the cursor state.
        inputEditText.setTextKeepState(ss);
    }

    private void initEmojiPanel() {
        // Emoji clicks and backspace from this fragment come back through onEmojiconClicked and
        // onEmojiconBackspaceClicked below.
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.newInstance(false)).commit();
    }

    private void initListTouchListener() {
        // Touching the list closes the keyboard and the bottom panel. Returning false leaves the
        // touch to the list, so scrolling still works.
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                emojiLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * One handler for the team menu, the input bar buttons and the attachment grid, chosen by view
     * id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk_group_team_main_file:
                // Opens the group file screen at root path "0" with message type "group", for team
                // groups as well.
                Intent layoutIntent = new Intent(getActivity(), GroupFileActivity.class);
                layoutIntent.putExtra(OnlineDiskUtils.creatorId, creatorId);
                layoutIntent.putExtra(OnlineDiskUtils.groupId, groupId);
                layoutIntent.putExtra(OnlineDiskUtils.msgType, "group");
                layoutIntent.putExtra(OnlineDiskUtils.currentPathId, "0");
                layoutIntent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.share_group_file));
                startActivity(layoutIntent);
                break;
            case R.id.talk_group_team_main_meet:
                Intent meetIntent = new Intent(TalkGroupChatActivity.this, TeamMeetListActivity.class);
                meetIntent.putExtra("TEAM_TEAM_ID", groupId);
                startActivity(meetIntent);
                break;
            case R.id.talk_group_team_main_log:
                Intent logIntent = new Intent(TalkGroupChatActivity.this, TeamMainActivity.class);
                logIntent.putExtra("TEAM_TEAM_ID", groupId);
                logIntent.putExtra("TEAM_TEAM_NAME", groupName);
                startActivity(logIntent);
                break;
            case R.id.edit_user_comment:
                // The jump to the last row is delayed 100 ms; the bottom panel is closed at once.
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
                break;
            case R.id.btn_chat_add:
                // The keyboard is hidden and the photo strip loaded first. 50 ms later the panel
                // opens with the attachment grid and the emoji grid hidden.
                hideKeyboard();
                showPhotoPicker();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emojiLayout.setVisibility(View.VISIBLE);
                        moreLayout.setVisibility(View.VISIBLE);
                        extraLayout.setVisibility(View.GONE);
                    }
                }, 50L);
                break;
            case R.id.btn_chat_voice:
                hideKeyboard();
                switchToVoiceInput();
                break;
            case R.id.btn_chat_keyboard:
                switchToTextInput(false);
                break;
            case R.id.btn_chat_emo:
                // A closed panel opens on the emoji grid; an open panel showing attachments
                // switches to emojis; an open panel already on emojis closes.
                if (emojiLayout.getVisibility() == View.GONE) {
                    switchToTextInput(true);
                    moreLayout.setVisibility(View.GONE);
                    extraLayout.setVisibility(View.VISIBLE);
                    emojiLayout.setVisibility(View.VISIBLE);
                } else {
                    if (moreLayout.getVisibility() == View.VISIBLE) {
                        moreLayout.setVisibility(View.GONE);
                        extraLayout.setVisibility(View.VISIBLE);
                    } else {
                        emojiLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.btn_chat_send:
                String content = inputEditText.getText().toString();
                // Empty text gets a toast, and text longer than Constant.MAX_MSG_LENGTH gets a
                // dialog; neither is sent.
                if (content.equals("")) {
                    Toast.makeText(this, "发送内容不能为空!", Toast.LENGTH_LONG).show();
                } else {
                    if (content.length() > Constant.MAX_MSG_LENGTH) {
                        showMessageDialog(getString(R.string.tip_msg_max_length));
                    } else {
                        ReceivedMessageBodyBean bean;
                        // Text that ClickUtils finds to contain a URL is sent as a URL message,
                        // otherwise as plain text.
                        if (ClickUtils.containsUrl(content)) {
                            bean = ImMessageHelper.getInstance().createUrlMessage(groupId, groupName, getMessageType(), content);
                        } else {
                            bean = ImMessageHelper.getInstance().createTextMessage(groupId, groupName, getMessageType(), content);
                        }
                        bean.setCreatorId(creatorId);

                        List<ContactsInfoVO> contactsInfoVOs = getMentionedContacts();
                        // Mentioned user ids are deduplicated before being set on the message.
                        // Example: Li mentioned twice gives one id in referUserIdList.
                        if (contactsInfoVOs.size() > 0) {
                            List<String> userIds = new ArrayList<String>();
                            for (ContactsInfoVO vo : contactsInfoVOs) {
                                if (!userIds.contains(vo.getUserId())) {
                                    userIds.add(vo.getUserId());
                                }
                            }
                            bean.setReferUserIdList(userIds);
                        }

                        bean.setAvatar(teamAvatar);
                        // Sent first, then added to the list and scrolled to; the box is cleared
                        // only after a send, so rejected text stays.
                        ImMessageHelper.getInstance().sendMessage(bean);
                        chatAdapter.addMessage(bean);
                        messageListView.setSelection(messageListView.getCount() - 1);
                        inputEditText.setText("");
                    }
                }
                break;
            case R.id.tv_camera:
                openCamera();
                break;
            case R.id.tv_picture:
                openImageSelector();
                break;
            case R.id.tv_location:
                openLocationSelector();
                break;
            case R.id.tv_card:
                pickContactToSend();
                break;
            case R.id.tv_video:
                openVideoRecorder();
                break;
            case R.id.tv_pan:
                Intent intent = new Intent();
                intent.setClass(TalkGroupChatActivity.this, OnlineDiskActivity.class);
                intent.putExtra(OnlineDiskUtils.panSendMode, true);
                intent.putExtra(OnlineDiskUtils.currentPathId, "0");
                intent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.my_online_disk));

                // The callback runs when files are picked in the online disk. Each file gets path
                // "0" and is sent as its own file message, then the disk screens are closed.
                OnlineDiskUtils.setCallback(new OnlineDiskSelectCallback() {
                    @Override
                    public void onSelect(List<FileVO> list, List<Activity> activities) {
                        for (FileVO fileVO : list) {
                            fileVO.setPath("0");
                            ReceivedMessageBodyBean bean = ImMessageHelper.getInstance().createFileMessage(groupId, groupName, getMessageType(), fileVO);
                            chatAdapter.addMessage(bean);
                            messageListView.setSelection(messageListView.getCount() - 1);

                            ImMessageHelper.getInstance().sendMessage(bean);
                            emojiLayout.setVisibility(View.GONE);
                        }
                        OnlineDiskUtils.finishActivities(activities);
                    }
                });

                startActivity(intent);
                break;
        }
    }

    /**
     * Sends whatever a picker or recorder returned. An OK result is dispatched by request code; a
     * cancelled camera request (code 1) shows the camera permission dialog; result code 7 sends
     * the returned paths as uncompressed images.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // image picked from the gallery
                case 2:
                    if (data != null) {
                        // The gallery URI is turned into a file path; a blank path shows a toast
                        // instead of sending.
                        path = FileUtils.getPathFromUri(data.getData());
                        if (StringUtils.isBlank(path)) {
                            Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                        } else {
                            sendCompressedImage(path);
                        }
                    }
                    break;
                // photo taken with the camera
                case 1:
                    // The camera writes to a path kept in AppPreferences, so the path is read from
                    // there rather than from the result intent.
                    path = AppPreferences.getInstance().getChatCameraPicPath();
                    sendCompressedImage(path);
                    break;
                // file chosen from the online disk
                case 3: {
                    // The online disk returns the file's fields as separate extras, which are
                    // copied into a FileVO for the file message.
                    String fileId = data.getStringExtra("fileId");
                    String uid = data.getStringExtra("fileuId");
                    String fileName = data.getStringExtra("fileName");
                    String fileSize = data.getStringExtra("totalSize");
                    String path1 = data.getStringExtra("pathId");
                    String ext = data.getStringExtra("ext");

                    FileVO fileVO = new FileVO();
                    fileVO.setId(fileId);
                    fileVO.setUid(uid);
                    fileVO.setName(fileName);
                    fileVO.setSizeInBytes(fileSize);
                    fileVO.setType(ext);
                    fileVO.setPath(path1);

                    ReceivedMessageBodyBean bean = ImMessageHelper.getInstance().createFileMessage(groupId, groupName, getMessageType(), fileVO);
                    chatAdapter.addMessage(bean);
                    messageListView.setSelection(messageListView.getCount() - 1);

                    ImMessageHelper.getInstance().sendMessage(bean);
                    emojiLayout.setVisibility(View.GONE);
                    break;
                }

                // location chosen
                case 4:
                    if (data != null) {
                        // Coordinates default to 0 when missing. A location without a name is not
                        // sent, and a toast says it could not be resolved.
                        double latitude = data.getDoubleExtra("latitude", 0);
                        double longitude = data.getDoubleExtra("longitude", 0);
                        String address = data.getStringExtra("address");
                        String name = data.getStringExtra("name");

                        if (name != null && !name.equals("")) {
                            ReceivedMessageBodyBean locationBean = ImMessageHelper.getInstance().createLocationMessage(getChatId(), getChatTitle(), getMessageType(), latitude, longitude, address, name, "baidu");
                            chatAdapter.addMessage(locationBean);
                            messageListView.setSelection(messageListView.getCount() - 1);

                            ImMessageHelper.getInstance().sendMessage(locationBean);
                            emojiLayout.setVisibility(View.GONE);
                        } else {
                            ToastUtils.showToast(getActivity(), R.string.unable_to_get_loaction);
                        }

                    }
                    break;
                // video recorded
                case 6:
                    if (data != null) {
                        // The recorder returns a local video path and a screenshot path; both go
                        // into the video message.
                        String local_video_path = data.getStringExtra("video_uri");
                        String local_video_screenshot = data.getStringExtra("video_screenshot");
                        ReceivedMessageBodyBean videoBean = ImMessageHelper.getInstance().createVideoMessage(getChatId(), getChatTitle(), getMessageType(), local_video_path, local_video_screenshot);
                        chatAdapter.addMessage(videoBean);
                        messageListView.setSelection(messageListView.getCount() - 1);
                        ImMessageHelper.getInstance().sendMessage(videoBean);

                    }
                    break;
                // several images selected
                case 66:
                    if (data != null) {
                        // Each path in "outputList" is sent as its own compressed image, in list
                        // order.
                        ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("outputList");
                        if (list != null && list.size() > 0) {
                            for (String path1 : list) {
                                sendCompressedImage(path1);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 1) {
                PermissionUtils.showCameraPermissionDialog(this);
            }
        } else if (resultCode == 7) {
            if (data != null) {
                ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("outputList");
                if (list != null && list.size() > 0) {
                    for (String path1 : list) {
                        sendImageMessage(path1);
                    }
                }
            }
        }
    }

    /**
     * Switches the input bar from voice to text. From the emoji button the keyboard stays hidden
     * and the attachment grid is closed 50 ms later, so the emoji grid can show; otherwise the
     * keyboard is asked for.
     */
    private void switchToTextInput(boolean fromEmo) {
        inputEditText.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.GONE);
        voiceButton.setVisibility(View.VISIBLE);
        audioButton.setVisibility(View.GONE);
        inputEditText.requestFocus();
        if (fromEmo) {
            hideKeyboard();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moreLayout.setVisibility(View.GONE);
                }
            }, 50L);
        } else {
            showKeyboard();
        }
    }

    public void showKeyboard() {
        // The keyboard is shown only when softInputMode equals SOFT_INPUT_STATE_HIDDEN exactly and
        // some view has focus. The comparison is ==, so a mode that also carries adjust flags does
        // not match.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEditText, 0);
            }
        }
    }

    public void hideKeyboard() {
        // Uses the text box's window token, so it works whichever view holds focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * Tells the server that this group chat is open by subscribing to the chat start topic with
     * the group id. The reply removes the listener by its group suffix, so each call is answered
     * once.
     */
    private void startChatSession() {
        List<String> gids = new ArrayList<>();
        gids.add(groupId);
        imClient.subscribe(Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr(), gids, new ImTopicListener() {
            @Override
            public String getTopic() {
                return Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr() + groupId;
            }

            @Override
            public void onStringMessage(String error) {

            }

            @Override
            public void onMessage(ImMessage message) {
                if (message.getTopic().startsWith(Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr())) {
                    imClient.removeTopicWithSuffix(Constant.Topic.MOBILE_GROUP_CHAT_START, groupId);
                }
            }
        });
    }

    /**
     * Forwards a message arriving on this group's receive topic to the handler as what 1. The key
     * is built from groupId when the manager asks, so it matches only once groupId is set.
     */
    private ImTopicListener receiveGroupMsgListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId;
        }

        @Override
        public void onMessage(ImMessage message) {
            if (message.getTopic().equals(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId)) {
                ReceivedMessageBodyBean bean = message.getBody();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = bean;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onStringMessage(String error) {

        }
    };

    /**
     * Reacts to changes of this group. Type "dissolved" and type "user" naming the current user
     * both show the change dialog through what 6; type "name" with a non-empty value renames the
     * title through what 5. Any other type is ignored.
     */
    private ImTopicListener groupChangeListener = new ImTopicListener() {

        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
        }

        @Override
        public void onMessage(ImMessage message) {
            if (message.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
                String groupInfoChanged = message.getBody().getType();
                // The body's value field carries the user id for "user" changes and the new group
                // name for "name" changes.
                String username = message.getBody().getValue();
                if (groupInfoChanged.equals("dissolved")) {
                    String chatTitleTip = getString(R.string.title_group_dissolved);
                    Message msg = handler.obtainMessage(6, chatTitleTip);
                    handler.sendMessage(msg);
                } else if (groupInfoChanged.equals("user") && (!username.isEmpty()) && username.equals(currentUserId)) {
                    String chatTitleTip = getString(R.string.title_group_removed);
                    Message msg = handler.obtainMessage(6, chatTitleTip);
                    handler.sendMessage(msg);
                } else if (groupInfoChanged.equals("name") && (!username.isEmpty())) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = username;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onStringMessage(String error) {

        }
    };

    /**
     * Clears the global current chat id and type, so other code no longer treats this group as
     * open.
     */
    @Override
    protected void onDestroy() {
        hideKeyboard();

        ImHelper.chatId = "";
        ImHelper.chatType = "";

        // 500 ms later the chat end is announced and both group listeners are unregistered; the
        // end listener unregisters itself when its reply arrives. This runs after the activity is
        // destroyed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> gids = new ArrayList<>();
                gids.add(groupId);
                imClient.subscribe(Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr(), gids, new ImTopicListener() {
                    @Override
                    public String getTopic() {
                        return Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr() + groupId;
                    }

                    @Override
                    public void onMessage(ImMessage message) {
                        imClient.unregisterSubscriber(this);
                    }

                    @Override
                    public void onStringMessage(String error) {

                    }
                });

                imClient.unregisterSubscriber(receiveGroupMsgListener);
                imClient.unregisterSubscriber(groupChangeListener);
            }

        }, 500);

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // The base class handles back first; leaveChat then stops audio, marks the group read and
        // calls finish.
        super.onBackPressed();
        leaveChat();
    }

    /**
     * Stops any voice message still playing and marks the conversation read again, so messages
     * received while the screen was open are not counted as unread, then closes the screen.
     */
    protected void leaveChat() {
        if (AudioPlayerController.playing) {
            AudioPlayerController.instance.stop();
        }

        MessageUtils2.markConversationRead(groupId, chatType);

        finish();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Deletes from the text box as the emoji panel's backspace key.
        EmojiconsFragment.backspace(inputEditText);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the clicked emoji into the text box.
        EmojiconsFragment.input(inputEditText, emojicon);
    }

    @UIEventHandler(UIEventType.WebSocketConnSuccess)
    public void eventOnSocketConnSuccess(UIEvent event) {
        // A new socket connection re-sends the chat start announcement for this group.
        startChatSession();
    }

    @UIEventHandler(UIEventType.ClearChatLog)
    public void eventOnClearChatLog(UIEvent event) {
        // A clear of this group's log, for the same message type, reloads the list from scratch
        // through what 10.
        String targetId = event.getString("targetId");
        String messageType = event.getString("messageType");
        if(StringUtils.isEqual(targetId, groupId) && StringUtils.isEqual(messageType, getMessageType())) {
            handler.sendEmptyMessage(10);
        }
    }

    @UIEventHandler(UIEventType.ReceivedGroupMsg)
    public void eventOnReceivedGroupMsg(UIEvent event) {
        // ImManager keeps one listener per group topic, so this group's messages come as this event
        // and, as in receiveGroupMsgListener, go to the handler as what 1.
        if (StringUtils.isEqual(event.getString("targetUserId"), groupId) && event.getData("message") != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = event.getData("message");
            handler.sendMessage(msg);
        }
    }

    @UIEventHandler(UIEventType.ReceivedSendMsgAck)
    public void eventOnReceivedSendMsgAck(UIEvent event) {
        String targetUserId = event.getString("targetUserId");
        String messageType = event.getString("message_type");
        if(TextUtils.equals(messageType, getMessageType()) &&
           TextUtils.equals(targetUserId, groupId)) {
            ReceivedMessageBodyBean recMsg = (ReceivedMessageBodyBean) event.getData("message");
           List<ReceivedMessageBodyBean> dataList = chatAdapter.getMessages();
            if(dataList != null) {
               int totalCnt = dataList.size();
                if(totalCnt > 0) {
                    boolean foundItemById = false;
                    for(int ii = dataList.size() - 1; ii >= 0; ii--) {
                        if(recMsg.equals( dataList.get(ii) )) {
                            foundItemById = true;
                            dataList.set(ii, recMsg);
                            break;
                        }
                    }
                    if(!foundItemById) {
                        dataList.add(recMsg);
                    }
                } else if(totalCnt == 0) {
                    dataList.add(recMsg);
                }
                // Sorting after an append puts the acknowledged message at its place by time order
                // rather than at the end.
                Collections.sort(dataList);
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @UIEventHandler(UIEventType.UIChatMessageFailIconClick)
    public void eventOnUIChatMessageFailIconClick(UIEvent event) {
        ReceivedMessageBodyBean recMsg = (ReceivedMessageBodyBean) event.getData("message");
        if (canOperateMessage(recMsg) && MessageUtils2.isSentBySelf(recMsg)) {
            Log.d("snap_im_test", "eventOnUIChatMessageFailIconClick:" + recMsg);
            if( recMsg.getLocalMsgStatus() == 1) {
                selectedMessage = recMsg;

                ConfirmDialog confirmDialog = getConfirmDialog();
                confirmDialog.setMessage(R.string.confirm_resend_message);
                confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedMessage != null) {
                            // On confirm, the base class deleteLocalSelectedMessage handles the
                            // remembered message.
                            deleteLocalSelectedMessage();
                        }
                    }
                });
                confirmDialog.show();
            }
        }
    }

    @Override
    protected boolean canOperateMessage(ReceivedMessageBodyBean recMsg) {
        return StringUtils.isEqual(recMsg.getType(), chatType)
                && StringUtils.isEqual(recMsg.getRecipient(), groupId);
    }


    @UIEventHandler(UIEventType.SendMsgFail)
    public void eventOnSendMsgFail(UIEvent event) {
        ReceivedMessageBodyBean recMsg = (ReceivedMessageBodyBean) event.getData("message");
        String errMsgStr = event.getString("errmsgstr");
        if (canOperateMessage(recMsg) && MessageUtils2.isSentBySelf(recMsg)) {
            ToastUtils.showToast(getActivity(), errMsgStr);
            handler.sendEmptyMessage(10);
        }
    }


    @UIEventHandler(UIEventType.UIChatAvatarLongClick)
    public void eventOnUIChatAvatarLongClick(UIEvent event) {
        ReceivedMessageBodyBean recMsg = (ReceivedMessageBodyBean) event.getData("message");
        if (StringUtils.isEqual(recMsg.getType(), chatType)
                && StringUtils.isEqual(recMsg.getRecipient(), groupId)
                && !(MessageUtils2.isSentBySelf(recMsg))) {
            ContactsInfoVO vo = new ContactsInfoVO();
            vo.setUserId(recMsg.getSender());
            vo.setUserName(recMsg.getSenderName());
            insertMention(vo);
        }
    }

    /**
     * Team groups with a non-blank team avatar use its small image URL; all other cases use the
     * discussion group avatar looked up by group id.
     */
    public String getGroupAvatar() {
        if (StringUtils.isEqual(chatType, "teamGroup") && StringUtils.isNotBlank(teamAvatar)) {
            return ApiUrls.getSmallAvatarUrl(teamAvatar);
        }
        return  ApiUrls.getDiscussionGroupAvatarUrl(groupId);
    }

    @Override
    public String getMessageType() {
        return chatType;
    }

    @Override
    public String getChatId() {
        return groupId;
    }

    @Override
    public String getChatTitle() {
        return groupName;
    }

    /**
     * Creates the Handler that every loader, listener and event funnels into, so list changes
     * happen on the thread that creates it. Each what code chooses one update, as the case
     * comments say.
     */
    @Override
    protected void initData() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // replace the list with the loaded messages
                    case 0:
                        // The adapter's list is emptied, then messageList is added. The first
                        // sorted message then sets lastRefreshTime and nowTag, the cursors for the
                        // next pull to refresh.
                        chatAdapter.getMessages().clear();
                        chatAdapter.addMessages(messageList);
                        Collections.sort(messageList);
                        if (messageList.size() > 0) {
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                        }
                        if (isInitialized) {
                            // Search mode opens at the first row; otherwise the view jumps to the
                            // last row.
                            messageListView.setSelection(0);
                        } else {
                            messageListView.setSelection(messageListView.getCount() - 1);
                        }
                        break;
                    // older messages loaded by pull to refresh
                    case 2:
                        // The page is added without clearing, and the cursors move to the page's
                        // first sorted message, so the next pull goes further back.
                        chatAdapter.addMessages(messageList);
                        Collections.sort(messageList);
                        if (messageList.size() > 0) {
                            lastRefreshTime = messageList.get(0).getTime();
                            nowTag = String.valueOf(messageList.get(0).getTime());
                        }
                        refreshLayout.refreshComplete();
                        // The expression simplifies to messageList.size() - 1. Example: 50 rows
                        // after adding a 20-row page selects row 19.
                        messageListView.setSelection(messageListView.getCount() - (messageListView.getCount() - messageList.size()) - 1);
                        break;
                    // new message received
                    case 1:
                        ReceivedMessageBodyBean recMsg = (ReceivedMessageBodyBean) msg.obj;
                        // Messages from others are always shown. Own messages with an empty fmfb
                        // id are shown. Own messages with an fmfb id are shown only when selfFlag
                        // is false and skipEchoedMessage is true; if skipEchoedMessage is false,
                        // one is skipped and the flag reset.
                        if (!recMsg.getSender().equals(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
                            chatAdapter.addMessage(recMsg);
                        } else {
                            if (TextUtils.isEmpty(recMsg.getMessage().getFmfb().getId())) {
                                chatAdapter.addMessage(recMsg);
                            } else {
                                if(!recMsg.getMessage().getFmfb().isSelfFlag()) {
                                    if(skipEchoedMessage) {
                                        chatAdapter.addMessage(recMsg);
                                    } else {
                                        skipEchoedMessage = true;
                                    }
                                }
                            }
                        }
                        // Every what 1 message, shown or not, scrolls the list to its last row.
                        messageListView.setSelection(messageListView.getCount() - 1);
                        break;
                    // group renamed
                    case 5:
                        String newNickname = (String) msg.obj;
                        setGroupTitle(newNickname);
                        break;
                    // group dissolved or current user removed
                    case 6:
                        String message = (String) msg.obj;
                        showGroupChangeInfoDialog(message);
                        break;
                    // reload the chat log from scratch
                    case 10:
                        chatAdapter.getMessages().clear();
                        // lastRefreshTime goes back to 0 so the database is read from the start;
                        // isInitialized is left as is, so a search-mode screen reloads from
                        // lastSendTime.
                        lastRefreshTime = 0;
                        loadLatestMessages();
                        break;
                }
            }
        };
    }

    @Override
    protected void onStop() {
        // Saves the box text as this chat's draft each time the screen stops, together with a
        // summary of the conversation.
        ImMessageHelper.getInstance().updateDraft(inputEditText.getText().toString(), buildRecentChatVO());
        super.onStop();
    }

    /**
     * Builds the recent chat entry for the draft from this chat's id, title, type, avatar and
     * creator.
     */
    private RecentChatVO buildRecentChatVO() {
        RecentChatVO recentChatVO = new RecentChatVO();
        recentChatVO.setTargetId(getChatId());
        recentChatVO.setTargetName(getChatTitle());
        recentChatVO.setMsgType(getMessageType());
        recentChatVO.setAvatar(getGroupAvatar());
        recentChatVO.setDiscussionGroupId(groupId);
        recentChatVO.setCreatorId(creatorId);

        List<ReceivedMessageBodyBean> shownList = chatAdapter.getMessages();
        if (!(shownList == null || shownList.isEmpty())) {
            // The preview is taken from the newest message shown in the adapter. It stays unset
            // when nothing is shown.
            recentChatVO.setMessage(Collections.max(shownList).getMessage().getMsg());
        }
        return recentChatVO;
    }

}
