/*
 * Hosts the app's main screen as tab fragments in one container: each fragment is added hidden on
 * first use, and switching tabs hides the current one and shows the chosen one. Tabs sit in the
 * tabs list in creation order, and selectedIndex and position index into that list; only position
 * is saved and restored across recreation. onCreate builds the information tab and, for a
 * logged-in user, the conversation and contact tabs. It then runs start-up work: the network
 * receiver, conference and wake-up intents, session keep-alive, QR web login, the screen-lock
 * flag, the feature guide and the privacy dialog.
 */
package com.neusoft.snap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.UpdateChecker;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.fragments.ContactsFragment;
import com.neusoft.snap.fragments.ImListFragment;
import com.neusoft.snap.fragments.InformationFragment;
import com.neusoft.snap.fragments.LiteraryFederationFragment;
import com.neusoft.snap.fragments.MainPageFragment;
import com.neusoft.snap.fragments.OrgFragment;
import com.neusoft.snap.nanjingwenlian.commontab.wisdomart.WisdomArtFragment;
import com.neusoft.snap.receivers.SnapReceiver;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUtil;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.libuicustom.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 应用主页的容器
 */
public class MainTabActivity extends NmafFragmentActivity implements View.OnClickListener {

    /**
     * Fragment of the tab last chosen by selectTab. It is static so other code can read it without
     * a reference to this activity, and onDestroy resets it only if it still belongs to this
     * instance.
     */
    public static Fragment currentFragment;

    private UpdateChecker updateChecker = null;

    /**
     * Read by onBackPressed and eventOnH5ReturnHome. When it is null, onBackPressed goes straight
     * to the two-press exit and eventOnH5ReturnHome does nothing.
     */
    private InformationFragment mainFragment;
    private ImListFragment conversationFragment;
    private ContactsFragment addressListFragment;
    private OrgFragment orgFragment;
    private LiteraryFederationFragment networkFragment;
    /**
     * Created by the first wake-up intent and reused for later ones.
     */
    private ShareMessageHandler messageHandler;
    private WisdomArtFragment wisdomArtFragment;

    /**
     * True between a first back press and either the second press or the timer reset 2000 ms
     * later; the reset writes it from the Timer thread.
     */
    private Boolean backPressedOnce = false;

    private Timer exitTimer;
    private Boolean exitTimerFired = false;

    /**
     * Index into tabs of the selected tab. selectTab keeps it in step with selectedIndex, and it
     * is saved under the key position.
     */
    private int position = 0;

    public TextView settingTabText;
    public static TextView imTabText;
    public static TextView contactTabText;

    private ImageView guideImage;
    /**
     * Next guide step: 1 shows the second image, 2 shows the third, and 3 dismisses the guide for
     * good.
     */
    private Integer guideStep = 0x01;

    private SnapReceiver snapReceiver;

    /**
     * The MainPageFragment behind the information button; onResume, onPause and onNewIntent pass
     * calls to it once it exists.
     */
    private MainPageFragment informationFragment;
    /**
     * Starts at -1, which isValidIndex rejects, so the first selectTab has no previous tab to
     * hide.
     */
    private int selectedIndex;
    private List<TabHolder> tabs;

    /**
     * Runs the deferred wake-up action. It holds the activity only weakly, so a delayed message
     * still queued after the activity is gone finds null and does nothing.
     */
    private static class ShareMessageHandler extends Handler {
        private WeakReference<Activity> activityRef;
        public ShareMessageHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Bundle data = msg.getData();
            ReceivedMessageBodyBean shareDataBean = null;
            if (data != null) {
                shareDataBean = (ReceivedMessageBodyBean) data.getSerializable("shareDataBean");
            }
            // 0x01 forwards the shared message for a logged-in user, and 0x02 sends a logged-out
            // user to login with the same extras. Both cases need a shareDataBean in the extras.
            switch (what) {
                case 0x01:
                    if (shareDataBean != null && activityRef.get() != null) {
                        ContactHelper.forwardMessageToGroups(activityRef.get(), null, null,shareDataBean);
                    }
                    break;
                case 0x02:
                    if (shareDataBean != null && activityRef.get() != null) {
                        ContactHelper.logoutToLoginWithExtras(activityRef.get(), data);
                    }
                    break;
            }
        }
    }

    /**
     * Pairs a tab button id with its fragment; the button view is looked up on first use and then
     * cached.
     */
    private class TabHolder {
        private int tabId;
        private Button tabButton;
        private Fragment tabFragment;

        int getTabId() {
            return tabId;
        }

        void setTabId(int id) {
            tabId = id;
        }

        Button getButton() {
            if (tabButton == null) {
                tabButton = (Button) findViewById(tabId);
            }
            return tabButton;
        }

        Fragment getFragment() {
            return tabFragment;
        }

        void setFragment(Fragment fragment) {
            tabFragment = fragment;
        }
    }

    /**
     * Acts only on intents flagged wake_up_main_activity. The message is posted 300 ms later, so
     * the forward or the logout runs after the current onCreate or onNewIntent has returned.
     */
    private void handleWakeUpIntent(Intent intent) {
        boolean isPush = intent.getBooleanExtra("wake_up_main_activity", false);
        if (isPush) {
            if (messageHandler == null) {
                messageHandler = new ShareMessageHandler(getActivity());
            }
            Message msg = new Message();
            msg.setData(getIntent().getExtras());
            if (ImHelper.isLoggedIn()) {
                msg.what = 0x01;
                messageHandler.sendMessageDelayed(msg, 300);
            } else {
                msg.what = 0x02;
                messageHandler.sendMessageDelayed(msg, 300);
            }
        }
    }

    /**
     * Subscribes once to the group-history topic for a fixed id with the cursor now. It takes the
     * newest entry and rebroadcasts it as a ReceivedSingleMsg UI event for that public account.
     */
    private void requestGroupHistory() {
        final Map<String, String> params = new HashMap<>();
        params.put("id", "5be5767bfa09c8294a56dd3c");
        params.put("cursor", "now");
        ImManager.getInstance().subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params, new ImTopicListener() {
            @Override
            public void onMessage(ImMessage msg) {
                // The listener can receive other topics; only the key built from the same topic
                // and params counts as the reply to this request.
                if (msg.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params))) {
                    try {
                        List<ReceivedMessageBodyBean> dataBeans = msg.getBody().getDatas();
                        if (dataBeans != null && dataBeans.size() > 0) {
                            // Only the last element of datas is broadcast. With a null or empty
                            // list nothing is sent, but the subscription is still removed.
                            ReceivedMessageBodyBean messageBodyBean = dataBeans.get(dataBeans.size() - 1);
                            UIEvent event = new UIEvent();
                            event.setType(UIEventType.ReceivedSingleMsg);
                            event.putData("targetUserId", "5be5767bfa09c8294a56dd3c");//公共号id
                            event.putData("message_type", "public_account_0");
                            event.putData("message", messageBodyBean);
                            event.putData("unpushMsg", false);
                            UIEventManager.getInstance().broadcast(event);
                        }
                        // Unsubscribing after the first matching reply makes this a one-shot
                        // request. The call sits inside the try, so an exception while reading the
                        // body leaves the subscription in place.
                        ImManager.getInstance().removeTopicWithParams(Constant.Topic.MOBILE_GROUP_HISTORY, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStringMessage(String errMsg) {

            }

            @Override
            public String getTopic() {
                // Must match the key tested in onMessage; both are built from the same topic
                // string and params map.
                return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), params);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        // The two static tab labels are shared with other classes; onDestroy clears them only if
        // they still point at this layout's views.
        imTabText = (TextView) this.findViewById(R.id.imTabTxt);
        contactTabText = (TextView) this.findViewById(R.id.contactTabTxt);
        settingTabText = (TextView) this.findViewById(R.id.settingTabTxt);

        // Both must be ready before the simulated click below adds the first tab.
        selectedIndex = -1;
        tabs = new ArrayList<>();

        // 新功能导览
        guideImage = (ImageView) findViewById(R.id.ivGuide);
        guideImage.setOnClickListener(this);
        if (!isGuideShown()) {
            guideImage.setVisibility(View.GONE);
        }

        // Triggers the information button's click. When that reaches onTabClicked, the information
        // tab is added first and takes index 0, so the conversation and contact tabs below become
        // 1 and 2.
        findViewById(R.id.btn_information).performClick();
        if (ImHelper.isLoggedIn()) {
            conversationFragment = new ImListFragment();
            addressListFragment = new ContactsFragment();
            addTab(tabs, R.id.btn_conversation, conversationFragment);
            addTab(tabs, R.id.btn_address_list, addressListFragment);

            requestGroupHistory();
        }

        //注册网络相关广播
        registerSnapReceiver();

        // A non-empty conferenceId from the launching intent is rebroadcast at once as a
        // ConferenceMsg event.
        conferenceId = getIntent().getStringExtra("conferenceId");
        conferenceType = getIntent().getStringExtra("conferenceType");
        if (conferenceId != null && !conferenceId.equals("")) {
            broadcastConference(conferenceId, conferenceType);
        } else if (ImHelper.isLoggedIn()) {
            // an invite waiting at login: the check at the socket's connection ran on the closing login screen
            ContactHelper.checkConferenceMsg();
        }

        // position is still 0 here, because onRestoreInstanceState runs after onCreate. If the
        // click above already selected index 0, selectTab returns without a new transaction.
        selectTab(position);
        // Created here so that back presses have a timer to schedule their reset task on.
        exitTimer = new Timer();
        updateChecker = new UpdateChecker(getActivity());
        updateChecker.onRelease();

        if (ImHelper.isLoggedIn()) {
            continueSession();
        }
        // Marks the main screen as loaded; SplashActivity clears this flag before it routes the
        // user.
        AppPreferences.getInstance().setMainLoaded(true);
        String value = AppPreferences.getInstance().getWebLoginValue();
        // 扫码登录到使用手机
        if (!TextUtils.isEmpty(value)) {
            // A pending web-login value from a QR scan opens the result screen for the pc side.
            QrcodeLoginResultActivity.start2(SnapApplication.getInstance(), value, "pc");
        }
        ContactHelper.checkServerNotifications();
        checkScreenLock();
        // Handles a wake-up request carried by the launching intent; later requests arrive through
        // onNewIntent.
        handleWakeUpIntent(getIntent());
        // 隐私政策弹窗
        if (shouldShowPrivacyPolicy()) {
            // The dialog cannot be closed with back or an outside touch. Only its confirm button
            // records acceptance, so the dialog comes back on every creation until then.
            showPrivacyPolicyDialog();
        }
    }


    /**
     * 锁屏相关
     */
    private void checkScreenLock() {
        // Either lock type sets the inherited mFromBackground flag to true; nothing here clears
        // it.
        if (FingerPrintUtil.isFingerPrintLockEnabled() || FingerPrintUtil.isScreenLockEnabled()) {
            mFromBackground = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because handleWakeUpIntent reads its message data from
        // getIntent() rather than from its parameter.
        setIntent(intent);
        if (informationFragment != null) {
            // A new intent reloads the information page, if that page has been created.
            informationFragment.reloadPage();
        }
        handleWakeUpIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the selected tab index. The tabs rebuilt in onCreate may be fewer than before,
        // and selectTab then ignores an index past the end.
        position = savedInstanceState.getInt("position");
        selectTab(position);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the tab index that onRestoreInstanceState reads back.
        outState.putInt("position", this.position);
    }

    public void continueSession() {
        //保持心跳
        ImHelper.getHttpClient().request(ApiUrls.getImUrl() + "mobile/session/continue", new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Each first back press arms a new task. When it runs 2000 ms later on the Timer thread, the
     * next press counts as a first press again.
     */
    private TimerTask createExitTask() {
        return new TimerTask() {
            @Override
            public void run() {
                backPressedOnce = false;
                exitTimerFired = true;
            }
        };
    }

    /**
     * Cancels pending reset tasks and drops the timer, leaving exitTimer null.
     */
    private void cancelExitTimer() {
        Log.d("snap", "destory the timer of MainTabActivity");
        if (exitTimer != null) {
            exitTimer.cancel();
            exitTimer.purge();
            exitTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity's resume and pause are passed directly to the information fragment once it
        // exists.
        if (informationFragment != null) {
            informationFragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (informationFragment != null) {
            informationFragment.onPause();
        }
    }

    String conferenceId;
    String conferenceType;

    /**
     * Posts a ConferenceMsg UI event carrying the id and type to registered handlers.
     */
    public void broadcastConference(String topicId, String topicType) {
        UIEvent event = new UIEvent();
        event.setType(UIEventType.ConferenceMsg);
        event.putData("conferenceId", topicId);
        event.putData("conferenceType", topicType);
        UIEventManager.getInstance().broadcast(event);
    }

    @Override
    public void onBackPressed() {
        // The main fragment gets the press first while it is visible; if it consumes the press,
        // nothing else happens.
        if (mainFragment == null || mainFragment.isHidden() || !mainFragment.handleBackPress()) {
            // Two presses within 2000 ms exit. A press at 0 ms shows the toast and schedules the
            // reset for 2000 ms; a press at 1500 ms then exits, while a press at 2500 ms counts as
            // a new first press.
            if (!backPressedOnce) {
                backPressedOnce = true;
                ToastUtils.showToast(this, getString(R.string.press_again_and_exit));
                // Each first press schedules its own reset; exitTimerFired records that the
                // last one has run.
                exitTimerFired = false;
                exitTimer.schedule(createExitTask(), 2000);
            } else {
                // After the normal back handling, the IM session is ended and the task is moved to
                // the background.
                super.onBackPressed();
                // 用户主动点击推出
                ImSessionManager.getInstance().exitApp();

                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        cancelExitTimer();
        // The static fields are cleared only if they still hold this instance's views or fragment,
        // so a newer MainTabActivity that replaced them keeps its values.
        if (imTabText == findViewById(R.id.imTabTxt)) {
            imTabText = null;
        }
        if (contactTabText == findViewById(R.id.contactTabTxt)) {
            contactTabText = null;
        }
        if (isValidIndex(selectedIndex) && currentFragment == tabs.get(selectedIndex).getFragment()) {
            currentFragment = null;
        }
        super.onDestroy();
        // snapReceiver is null only if registration failed before the receiver was created.
        if (snapReceiver != null) {
            this.unregisterReceiver(snapReceiver);
        }
    }

    /**
     * Adds the fragment to the shared container hidden and appends it to tabs, so a tab's index is
     * its order of creation. For example, org clicked after the three start-up tabs gets index 3.
     * commitAllowingStateLoss lets this run even after the state has been saved.
     */
    private void addTab(List<TabHolder> tabs, int tabId, Fragment fragment) {
        TabHolder tab = new TabHolder();
        tab.setTabId(tabId);
        tab.setFragment(fragment);
        tabs.add(tab);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.main_fragment_content, tab.getFragment());
        transaction.hide(tab.getFragment());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Linear search that returns -1 for an id not yet added; selectTab treats -1 as invalid.
     */
    private int indexOfTab(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabId() == tabId) {
                return i;
            }
        }

        return -1;
    }

    private boolean isValidIndex(int index) {
        return (index >= 0 && index < tabs.size());
    }

    /**
     * Hides the previous fragment and shows the new one in a single transaction, and moves the
     * selected state from the old button to the new one. Invalid indexes and reselecting the
     * current tab are ignored. selectedIndex, position and currentFragment are updated together
     * after the commit.
     */
    private void selectTab(int selected) {
        if (isValidIndex(selected)) {
            if (selectedIndex != selected) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (isValidIndex(selectedIndex)) {
                    TabHolder current = tabs.get(selectedIndex);
                    current.getButton().setSelected(false);
                    transaction.hide(current.getFragment());
                }

                TabHolder selectedTab = tabs.get(selected);
                selectedTab.getButton().setSelected(true);
                transaction.show(selectedTab.getFragment());
                transaction.commitAllowingStateLoss();

                selectedIndex = selected;
                position = selected;
                currentFragment = selectedTab.getFragment();
            }
        }
    }

    /**
     * The information, org and wisdom art tabs are open to everyone. The address list,
     * conversation and network tabs need a login, and without one any other click opens
     * LoginActivity instead. Each fragment is created and added on its first click only, then
     * selected by its button id.
     */
    public void onTabClicked(View view) {
        if (view.getId() == R.id.btn_information) {
            if (informationFragment == null) {
                informationFragment = new MainPageFragment();
                addTab(tabs, R.id.btn_information, informationFragment);
            }
            selectTab(indexOfTab(view.getId()));
        } else if (view.getId() == R.id.btn_org) {
            if (orgFragment == null) {
                orgFragment = new OrgFragment();
                addTab(tabs, R.id.btn_org, orgFragment);
            }
            selectTab(indexOfTab(view.getId()));
        } else if (view.getId() == R.id.btn_wisdom_art) {
            if (wisdomArtFragment == null) {
                wisdomArtFragment = new WisdomArtFragment();
                addTab(tabs, R.id.btn_wisdom_art, wisdomArtFragment);
            }
            selectTab(indexOfTab(view.getId()));
        } else if (ImHelper.isLoggedIn()) {
            if (view.getId() == R.id.btn_address_list) {
                if (addressListFragment == null) {
                    addressListFragment = new ContactsFragment();
                    addTab(tabs, R.id.btn_address_list, addressListFragment);
                }
            } else if (view.getId() == R.id.btn_conversation) {
                if (conversationFragment == null) {
                    conversationFragment = new ImListFragment();
                    addTab(tabs, R.id.btn_conversation, conversationFragment);
                }
            } else if (view.getId() == R.id.btn_network_wenlian) {
                if (networkFragment == null) {
                    networkFragment = new LiteraryFederationFragment();
                    addTab(tabs, R.id.btn_network_wenlian, networkFragment);
                }
            }
            // An id that matches none of the branches and was never added gives -1, so the
            // selection stays unchanged.
            selectTab(indexOfTab(view.getId()));    //切换Fragment
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shows the settings tab marker on RefreshMicroBlog. DisMissMicroBlog hides it with INVISIBLE,
     * so the marker keeps its space in the layout.
     */
    @UIEventHandler(UIEventType.RefreshMicroBlog)
    public void showSettingRedPoint(UIEvent event) {
        settingTabText.setVisibility(View.VISIBLE);
    }

    @UIEventHandler(UIEventType.DisMissMicroBlog)
    public void dismissSettingRedPoint(UIEvent event) {
        settingTabText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivGuide:
                onGuideClicked();
                break;
            default:
                break;
        }
    }

    /**
     * 功能导览图片点击
     */
    private void onGuideClicked() {
        // guideStep grows on every click, so clicks after the guide is gone fall to default.
        switch (guideStep) {
            case 1:
                guideImage.setImageResource(R.drawable.guide02);
                break;
            case 2:
                guideImage.setImageResource(R.drawable.guide03);
                break;
            case 3:
                SharedPreferences sharedPreferences = getSharedPreferences("neusoft-start", Activity.MODE_PRIVATE);
                // Storing false makes isGuideShown return false on later launches, so the guide
                // stays hidden.
                sharedPreferences.edit().putBoolean("guide", false).apply();
                guideImage.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        guideStep++;
    }

    /**
     * 是否第一次运行本app
     *
     * @return
     */
    private boolean isGuideShown() {
        // Defaults to true, so the guide shows until onGuideClicked stores false. SplashActivity
        // reads a different key, start, from the same preferences file.
        SharedPreferences sharedPreferences = getSharedPreferences("neusoft-start", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("guide", true);
    }

    @UIEventHandler(UIEventType.H5ReturnHome)
    public void eventOnH5ReturnHome(UIEvent event) {
        // Only the value "1" hides the network status; any other value, including a missing one,
        // shows it. Nothing happens unless the main fragment exists and is visible.
        String isHome = event.getString("return_home");
        if (mainFragment != null && !mainFragment.isHidden()) {
            if (TextUtils.equals("1", isHome)) {
                mainFragment.setNetworkStatusVisible(false);
            } else {
                mainFragment.setNetworkStatusVisible(true);
            }
        }
    }

    /**
     * 注册网络相关广播
     */
    private void registerSnapReceiver() {
        try {
            IntentFilter ift = new IntentFilter();
            // 网络状态变化
            ift.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Listens for connectivity changes and a service-destroyed action. If registration
            // throws, the error is only printed.
            ift.addAction("com.neusoft.SnapService.Destory");
            snapReceiver = new SnapReceiver();
            this.registerReceiver(snapReceiver, ift);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean shouldShowPrivacyPolicy() {
        return !AppPreferences.getInstance().isPrivacyPolicyAccepted();
    }

    private void showPrivacyPolicyDialog() {
        // The policy text is formatted with the app name. The link span then runs from the first 《
        // to one past the last 》, covering both brackets: with 《 at 4 and 》 at 9, the span is 4 to
        // 10.
        String policyTxt = String.format(getString(R.string.privacy_policy_content), getString(R.string.app_name));
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder(policyTxt);
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getString(R.string.privacy_policy_title));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        int start = 0;
        int end = 0;
        try {
            start = policyTxt.indexOf("《");
            end = 1 + policyTxt.lastIndexOf("》");
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the linked title opens the static policy page in H5AppActivity.
                H5AppActivity.gotoActivity(getActivity(), ApiUrls.getStaticPageOneUrl(), "");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn in the theme green without an underline.
                ds.setColor(getResources().getColor(R.color.wenlian_theme_color_green));
                ds.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        dialog.setMessage(messageBuilder);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored, so shouldShowPrivacyPolicy returns false on later starts.
                AppPreferences.getInstance().setPrivacyPolicyAccepted(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
