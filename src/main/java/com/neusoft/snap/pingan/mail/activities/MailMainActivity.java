/*
 * Shows one mail folder (inbox, sent, drafts or deleted, chosen by mailType) as a pull-to-refresh
 * list with a load-more footer, and opens search, compose, detail and folder-picker screens
 * through intents. On start it asks the server whether a mailbox is bound. If none is bound, a
 * login popup over a dimmed window collects account and password. Otherwise it loads the unread
 * count and the list, asking the server to fetch new mail first while the application's activity
 * count is still zero. Every list request goes through loadMailList, which uses the first or last
 * mail's time as a cursor and the loading and hasMore flags to decide when another page may start.
 * In the inbox a switch swaps mailList with starredList so only starred mails show, and delete and
 * star results update both lists while it is on.
 */
package com.neusoft.snap.pingan.mail.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.pingan.mail.adapter.MailListAdapter;
import com.neusoft.snap.pingan.mail.utils.MailUrls;
import com.neusoft.snap.pingan.mail.views.CommonHead;
import com.neusoft.snap.pingan.mail.views.CommonHead.LeftClickListener;
import com.neusoft.snap.pingan.mail.views.CommonHead.RightClickListener;
import com.neusoft.snap.pingan.mail.vo.ReceListVo;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 邮箱主页
 */
public class MailMainActivity extends NmafFragmentActivity {

    /** 头部 */
    private CommonHead titleBar;
    /** 主页的列表 */
    private PullToRefreshListViewGai listView;
    /** 列表的footer */
    private View footerView;
    /** 列表footer的文字 */
    private TextView footerText;
    /** 列表footer的进度条 */
    private ProgressBar footerProgress;
    

    /** 显示的邮件的bean */
    private List<ReceListVo> mailList;
    /** 开启只显示标星邮件时，暂存原来完整的邮件列表 */
    private List<ReceListVo> starredList;

    /** 列表的适配器 */
    private MailListAdapter mailAdapter;
    /** 只显示标星邮件的开关 */
    private SnapSwitchButton starSwitch;
    /** 只显示标星邮件的开关所在的布局 */
    private LinearLayout showStarLayout;

    /** 主页用于加载的layout */
    private View rootView;
    /** 主页登陆窗口 */
    private View loginPopupView;
    /**
     * Login popup shown over the dimmed window when the server reports that no mailbox is bound
     * yet.
     */
    private PopupWindow loginPopup;
    /**
     * 登陆按钮
     */
    private SnapColorButton loginButton;

    /** 邮件的类型,默认是收件箱 (1收件箱 2已发送 3草稿箱 4已删除) */
    private int mailType = 1;

    /** 是否正在加载数据 */
    private boolean loading = false;
    /** 是否还有更多数据 */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mail_main);

        // An inflated copy of the layout that is never attached to the window.
        rootView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.activity_mail_main,
                null);

        // mailList is handed to the adapter in initContentView, so the rest of the class only
        // clears and refills this object and calls notifyDataSetChanged rather than assigning a
        // new list; both lists must exist before the listeners that copy between them are set up.
        mailList = new ArrayList<ReceListVo>();
        starredList = new ArrayList<ReceListVo>();

        initContentView();
    }

    /**
     * 初始化控件
     */
    private void initContentView() {

        // 顶部
        titleBar = (CommonHead) findViewById(R.id.activity_mail_main_head);
        // The title starts with an empty count; loadUnreadCount fills it in once the server
        // answers.
        setTitleByType("");
        titleBar.setLeftClick(new LeftClickListener() {

            @Override
            public void onLeftClick() {
                onBackPressed();

            }
        });
        titleBar.setRightClick(new RightClickListener() {

            @Override
            public void onRightClick() {
                Intent intent = new Intent();
                intent.setClass(MailMainActivity.this, MailMoreActivity.class);
                // Request code 1 marks the folder picker; onActivityResult reads the chosen type
                // and count from its result.
                startActivityForResult(intent, 1);

            }
        });

        // 搜索栏目
        findViewById(R.id.activity_mail_main_search).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MailMainActivity.this, MailSearchActivity.class));
            }
        });
        
        // 下拉刷新、加载更多列表
        initListView();


        // 仅显示标星开关
        showStarLayout = (LinearLayout) findViewById(R.id.activity_mail_main_show_star);
        starSwitch = (SnapSwitchButton) findViewById(R.id.activity_mail_main_star);
        // The switch starts off, so mailList holds the full list and starredList is empty.
        starSwitch.showClosed();
        starSwitch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The switch only acts in the inbox; in other folders taps change nothing.
                if (mailType == 1) {
                    // Turning off: the full list stashed in starredList goes back into mailList,
                    // and the stash is emptied.
                    if (starSwitch.isOpen()) {
                        starSwitch.setSwitchOpen(false);
                        clearMailList();
                        mailList.addAll(starredList);
                        clearStarredList();
                        mailAdapter.notifyDataSetChanged();
                        showEmptyView(1);
                    } else {
                        // Turning on: collect the starred mails, then swap so mailList shows only
                        // those and starredList keeps the full list. For example, mails A*, B, C*
                        // give mailList [A, C] and starredList [A, B, C], with the same objects in
                        // both.
                        starSwitch.setSwitchOpen(true);
                        buildStarredList();
                        // mailList is cleared before it is refilled, so its full contents are
                        // saved in temp first and then moved into starredList.
                        List<ReceListVo> temp = new ArrayList<ReceListVo>();
                        temp.addAll(mailList);
                        clearMailList();
                        mailList.addAll(starredList);
                        clearStarredList();
                        starredList.addAll(temp);
                        mailAdapter.notifyDataSetChanged();
                        // Passing 1 sets the empty text to the no-data message, which shows if the
                        // filter leaves no mail.
                        showEmptyView(1);
                    }
                }

            }
        });

        // 登录页面
        initLoginPopup();

        // 得到列表的适配器
        mailAdapter = new MailListAdapter(this, mailList, mailType);
        listView.setAdapter(mailAdapter);
        // 设置按钮的点击效果
        mailAdapter.setOnItemActionListener(new MailListAdapter.OnItemActionListener() {

            @Override
            public void onDelete(int position) {
                // 开始删除邮件
                Log.e("点击删除邮件", "返回的位置:" + position);
                deleteMail(position);
            }

            @Override
            public void onStar(int position) {
                // 更新星标
                Log.e("点击标星邮件", "返回的位置:" + position);
                toggleStar(position);
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The detail screen gets the mail object, the folder type and its index; request
                // code 2 lets onActivityResult mark that mail read when it returns.
                bundle.putSerializable("vo", (Serializable) mailList.get(position));
                bundle.putInt("type", mailType);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                intent.setClass(MailMainActivity.this, MailDetailActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        // 写邮件
        findViewById(R.id.activity_mail_main_write_mail).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The compose screen is opened with 0 under mailType, and no result is awaited.
                bundle.putInt("mailType", 0);
                intent.putExtras(bundle);
                intent.setClass(MailMainActivity.this, MailWriteActivity.class);
                startActivity(intent);
            }
        });

        // Runs last because its response either fills the list through the adapter or shows the
        // login popup, and both must already be set up.
        firstLoginMail();
    }

    /**
     * 初始化listView
     */
    private void initListView() {

        listView = (PullToRefreshListViewGai) findViewById(R.id.activity_mail_mian_list);

        // footer布局
        footerView = getLayoutInflater().inflate(R.layout.listview_footer2, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
        footerText = (TextView) footerView.findViewById(R.id.listview_foot_more);

        // The footer stays hidden until a load-more request finds no more mail.
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                listView.onScrollStateChanged(view, scrollState);

                // 初始化数据才去加载更新的数据
                if (mailList.size() == 0 || starSwitch.isOpen()) {
                    // Load-more is skipped while the list is empty, before the first load has
                    // filled it, and while the starred filter is on, since the filtered list is
                    // built locally.
                    return;
                }

                boolean scrollEnd = false;
                try {
                    // The footer is the last view in the list, so its position matching the last
                    // visible position means the user has reached the end; any exception is
                    // treated as not at the end.
                    if (view.getPositionForView(footerView) == view.getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                }

                // The footer text and spinner are set even if a load is already running; loading
                // only stops a second request from starting.
                if (scrollEnd && hasMore) {
                    footerText.setText(R.string.load_ing);
                    footerProgress.setVisibility(View.VISIBLE);
                    if (!loading) {
                        // Type 2 asks for the next page, using the last mail's time as lastTime.
                        loadMailList(2);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.e("下拉刷新", starSwitch.isOpen() + "");
                // With the filter on, the refresh ends at once, because mailList then holds a
                // local starred subset.
                if (starSwitch.isOpen()) {
                    listView.onRefreshComplete();
                } else {
                    // Type 1 first asks the server to fetch new mail and then prepends the newer
                    // mails through loadMailList(1).
                    pushMails(1);
                }
            }
        });
    }

    /**
     * listView无数据时显示此view，type 0为正在获取 1为无数据
     */
    private void showEmptyView(int type) {
        View emptyLayout = findViewById(R.id.activity_mail_main_empty_lin);
        TextView emptyText = (TextView) findViewById(R.id.activity_mail_main_empty_txt);

        // Any other type leaves the text as it was; the empty view is set again on every call, and
        // the list shows it whenever mailList is empty.
        if (type == 0) {
            emptyText.setText("正在获取相关邮箱数据");
        } else if (type == 1) {
            emptyText.setText("没有查询到相关邮箱数据");
        }

        listView.setEmptyView(emptyLayout);
    }

    /**
     * 设置标题标文
     */
    private void setTitleByType(String num) {
        // Folders 1 to 3 show the count passed in; folder 4 changes only the text and leaves the
        // count view as it was; any other value changes nothing.
        switch (mailType) {
        case 1:
            titleBar.setMidTxt("收件箱");
            titleBar.setMidNumVisible(true);
            titleBar.setMidNum(num);
            break;
        case 2:
            titleBar.setMidTxt("已发送");
            titleBar.setMidNumVisible(true);
            titleBar.setMidNum(num);
            break;
        case 3:
            titleBar.setMidTxt("草稿箱");
            titleBar.setMidNumVisible(true);
            titleBar.setMidNum(num);
            break;
        case 4:
            titleBar.setMidTxt("已删除");
            break;
        default:
            break;
        }
    }

    private void initLoginPopup() {

        loginPopupView = getLayoutInflater().inflate(R.layout.mail_login_popwindow, null);
        // The last constructor argument makes the popup focusable so its text fields can take
        // keyboard input; setFocusable below sets the same flag.
        loginPopup = new PopupWindow(loginPopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // However the popup is closed, its dismiss listener restores full window opacity.
        setPopupDismissListener(loginPopup);

        loginPopup.setFocusable(true);
        // Touches on the popup's root view close it; the inner form consumes its own touches
        // below, so only touches outside the form dismiss it.
        loginPopupView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loginPopup.dismiss();
                return true;
            }
        });

        final EditText nameInput = (EditText) loginPopupView.findViewById(R.id.mail_popwindow_name);
        final EditText psdInput = (EditText) loginPopupView.findViewById(R.id.mail_popwindow_psd);

        ImageView nameDelete = (ImageView) loginPopupView.findViewById(R.id.mail_popwindow_name_delete);
        ImageView psdDelete = (ImageView) loginPopupView.findViewById(R.id.mail_popwindow_psd_delete);

        loginButton = (SnapColorButton) loginPopupView.findViewById(R.id.mail_popwindow_login);

        loginPopupView.findViewById(R.id.mail_popwindow_view).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        nameDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                nameInput.setText("");
            }
        });

        psdDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                psdInput.setText("");
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled at once so repeated taps cannot send several logins;
                // every failure path enables it again.
                loginButton.setEnabled(false);
                // Both fields are trimmed before the check and before sending, so input made only
                // of spaces counts as empty.
                if (nameInput.getText().toString().trim().equals("")) {
                    ToastUtils.showToast(MailMainActivity.this, "请输入邮箱名");
                    loginButton.setEnabled(true);
                } else if (psdInput.getText().toString().trim().equals("")) {
                    ToastUtils.showToast(MailMainActivity.this, "请输入邮箱密码");
                    loginButton.setEnabled(true);
                } else {
                    login(nameInput.getText().toString().trim(), psdInput.getText().toString().trim());
                }
            }
        });
    }

    private void setPopupDismissListener(PopupWindow popup) {
        popup.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                setWindowAlpha(false);
            }
        });
    }

    /**
     * 改变页面的透明度
     */
    private void setWindowAlpha(boolean is) {
        // An alpha of 0.4 dims the whole activity window behind the popup, and 1.0 restores it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (is) {
            params.alpha = 0.4f;
            getWindow().setAttributes(params);
        } else {
            params.alpha = 1.0f;
            getWindow().setAttributes(params);
        }
    }

    /**
     * 首次登陆
     */
    private void firstLoginMail() {

        String url = MailUrls.firstLoginMailboxUrl;

        RequestParams params = new RequestParams();
        // The same user id from UserConfigManager is posted with every mailbox request in this
        // screen.
        params.put("userId", UserConfigManager.getInstance().getUserId4());

        ApiClient.postWithTenant(url, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                super.onSuccess(statusCode, json);

                try {
                    // MailUrls.isZero decides success from retcode; any other code leaves the
                    // screen as it is, with no message.
                    if (MailUrls.isZero(json.getString("retcode"))) {

                        // 如果是首次登陆，则弹出登陆窗口，否则加载数据
                        if (json.getString("isFirst").equals("0")) {
                            // An isFirst of "0" means a mailbox is already bound, so the count and
                            // list load directly.
                            loadUnreadCount();
                            Log.e("获取的状态码", "" + SnapApplication.getInstance().getActivityCount());
                            // The application-wide activity count gates the server fetch: only
                            // when it is 0 is it set to 1 and pushMails run, so while it stays 1,
                            // later visits load the stored list without asking for a fetch.
                            if (SnapApplication.getInstance().getActivityCount() == 0) {
                                SnapApplication.getInstance().setActivityCount(1);
                                pushMails(0);
                            } else {
                                loadMailList(0);
                            }
                        } else {
                            // The popup is anchored to the window's decor view, which is on screen
                            // and has a window token.
                            loginPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                            // The window is dimmed after the popup shows; the popup's dismiss
                            // listener undoes it.
                            setWindowAlpha(true);
                        }
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A network failure only shows a toast; neither the list nor the popup appears.
                ToastUtils.showToast(MailMainActivity.this, "初始化数据失败");
            }
        });
    }

    /**
     * 登陆邮箱
     * 
     * @param username
     * @param psd
     */
    private void login(String username, String psd) {
        RequestParams params = new RequestParams();
        // Account and password are posted with the user id, and a zero retcode means the mailbox
        // is now bound.
        params.put("userId", UserConfigManager.getInstance().getUserId4());
        params.put("account", username);
        params.put("pwd", psd);

        Log.e("登录邮箱", MailUrls.saveUserConfigUrl);
        
        ApiClient.postWithTenant(MailUrls.saveUserConfigUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                super.onSuccess(statusCode, json);

                Log.e("登录邮箱返回的数据:", json.toString());

                try {
                    if (MailUrls.isZero(json.getString("retcode"))) {
                        // On success the popup closes, which also restores opacity through its
                        // listener, and data loads as for a bound mailbox but always with a server
                        // fetch first.
                        loginPopup.dismiss();
                        ToastUtils.showToast(MailMainActivity.this, "绑定邮箱成功");
                        // 刷新数据
                        loadUnreadCount();
                        pushMails(0);
                    } else {
                        loginButton.setEnabled(true);
                        // The server's retmsg is shown as the reason, and the button is usable
                        // again.
                        ToastUtils.showToast(MailMainActivity.this, json.getString("retmsg"));
                    }
                } catch (JSONException e) {
                    ToastUtils.showToast(MailMainActivity.this, "后台异常");
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                loginButton.setEnabled(true);
                Log.e("登录邮箱失败:", String.valueOf(error.getMessage()));
            }
        });
    }

    /**
     * 获取邮件推送
     */
    private void pushMails(final int type) {
        // Shows a loading overlay that the user cannot cancel; both callbacks hide it again.
        showLoadingCanNotCelable();

        RequestParams params = new RequestParams();
        params.put("userId", UserConfigManager.getInstance().getUserId4());

        
        Log.e("邮件推送", MailUrls.receiveUrl+"   "+params.toString());
        
        ApiClient.postWithTenant(MailUrls.receiveUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                super.onSuccess(statusCode, json);

                Log.e("是否推送邮件:", json.toString());

                hideLoading();

                try {
                    if (MailUrls.isZero(json.getString("retcode"))) {
                        // The list is read only after the server has fetched new mail, with the
                        // same type so the caller's cursor choice carries through.
                        loadMailList(type);
                    } else {
                        /** 显示获取异常或者无数据 */
                        showEmptyView(1);
                        ToastUtils.showToast(MailMainActivity.this, "获取邮件异常,无法接收邮件");
                        // Type 1 came from a pull-down, so the refresh header must be reset; type
                        // 0 has no refresh in progress.
                        if (type == 1) {
                            listView.onRefreshComplete();
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                hideLoading();
                showEmptyView(1);
                ToastUtils.showToast(MailMainActivity.this, "获取邮件失败,无法接收邮件");
                if (type == 1) {
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * 获取用户未读邮件数量
     */
    private void loadUnreadCount() {
        RequestParams params = new RequestParams();
        params.put("userId", UserConfigManager.getInstance().getUserId4());

        ApiClient.postWithTenant(MailUrls.mailNumUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                super.onSuccess(statusCode, json);

                Log.e("获取邮箱个数返回的数据:", json.toString());

                try {
                    if (MailUrls.isZero(json.getString("retcode"))) {
                        titleBar.setMidNumVisible(true);
                        // noReadNum becomes the title count as text; onActivityResult later lowers
                        // it as unread mails come back read.
                        int number = json.getInt("noReadNum");
                        titleBar.setMidNum(String.valueOf(number));
                        json.getBoolean("isRemindFlag");
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * 请求邮件列表数据
     * 
     * @param type
     *            0初次查询 1为下拉 2为上拉
     */
    private void loadMailList(final int type) {

        // Set before the request and cleared in every response branch, so the scroll listener does
        // not start a second load while this one runs.
        loading = true;

        RequestParams params = new RequestParams();
        params.put("userId", UserConfigManager.getInstance().getUserId4());

        /** lastTime: 0或列表为空时为空, 1取第一封邮件时间, 2取最后一封邮件时间 */
        if (type == 0 || mailList.isEmpty()) {
            // With no mail shown there is no cursor, so a pull-down or load-more also starts
            // without a time.
            params.put("lastTime", "");
        } else if (type == 1) {
            // Pull-down uses the mail at index 0 as the cursor.
            params.put("lastTime", mailList.get(0).getSendTime());
        } else if (type == 2) {
            // Load-more uses the mail at the end of the list as the cursor.
            params.put("lastTime", mailList.get(mailList.size() - 1).getSendTime());
        }

        /** 收件箱、已删除按isDelete查询，已发送、草稿箱按sendState查询 */
        if (mailType == 1) {
            // The inbox asks for undeleted mail with isStar "0"; showing only starred mail is done
            // locally by the switch.
            params.put("isDelete", "0");
            params.put("isStar", "0");
        } else if (mailType == 4) {
            params.put("isDelete", "1");
        } else if (mailType == 2) {
            params.put("sendState", "send");
        } else if (mailType == 3) {
            params.put("sendState", "draft");
        }

        // 0初次查询 1为下拉 2为上拉
        if (type == 0) {
            // An initial load sends an empty pullType; pull-down and load-more send "1" and "2".
            params.put("pullType", "");
        } else {
            params.put("pullType", String.valueOf(type));
        }

        String url = MailUrls.receiverListUrl;
        // Sent and drafts come from the sender list URL; inbox and deleted use the receiver list
        // URL.
        if (mailType == 2 || mailType == 3) {
            // 获取发件箱列表
            url = MailUrls.senderListUrl;
        }

        
        Log.e("请求邮箱数据", url+"   "+params.toString());
        
        ApiClient.postWithTenant(url, params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // Each request start sets the fetching text, which is only visible while the list
                // is empty.
                showEmptyView(0);
            }

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                super.onSuccess(statusCode, json);

                Log.e("邮件主页返回的数据:" + mailType, json.toString());

                try {
                    if (MailUrls.isZero(json.getString("retcode"))) {

                        // 获取json的数组
                        JSONArray array = json.getJSONArray("data");

                        Log.e("获取的json数组", array.length() + "");

                        // 如果是下拉，数据就往前面加。否则往列表后面加
                        if (json.getInt("totalNum") > 0) {
                            // totalNum decides whether any mail came back; the loop then reads
                            // every entry of the data array.
                            for (int index = 0; index < array.length(); index++) {
                                JSONObject tempJson = array.getJSONObject(index);
                                ReceListVo vo = new ReceListVo();
                                vo.setMailId(tempJson.getString("mailId"));
                                vo.setTitle(tempJson.getString("title"));
                                vo.setUserId(tempJson.getString("userId"));
                                vo.setFromName(tempJson.getString("fromName"));

                                // 如果是收件箱，则解析的时候根据条件解析
                                if (mailType == 1 || mailType == 4) {
                                    // Inbox and deleted items carry sender address, read and star
                                    // flags and a sendTime.
                                    vo.setFromMail(tempJson.getString("fromMail"));
                                    vo.setIsRead(tempJson.getBoolean("isRead"));
                                    vo.setIsStar(tempJson.getBoolean("isStar"));
                                    vo.setSendTime(tempJson.getString("sendTime"));
                                } else {
                                    // Sent and draft items are shown as read and unstarred, and
                                    // their updateTime is stored as sendTime, so it becomes the
                                    // lastTime cursor for these folders.
                                    vo.setFromMail("");
                                    vo.setIsRead(true);
                                    vo.setIsStar(false);
                                    vo.setSendTime(tempJson.getString("updateTime"));
                                }

                                vo.setToName(tempJson.getString("toName"));
                                vo.setToMail(tempJson.getString("toMail"));
                                vo.setCcName(tempJson.getString("ccName"));
                                vo.setCcMail(tempJson.getString("ccMail"));
                                vo.setHasAttachment(tempJson.getBoolean("hasAttachment"));
                                vo.setContent(tempJson.getString("content"));
                                vo.setAttachmentNum(tempJson.getInt("attachmentNum"));
                                vo.setHeaderHtml(tempJson.getString("headerHtml"));
                                vo.setFromUserId(tempJson.getString("fromUserId"));
                                vo.setToUserId(tempJson.getString("toUserId"));
                                vo.setCcUserId(tempJson.getString("ccUserId"));

                                if (type == 1) {
                                    // Each pulled item is inserted at the front, so the array
                                    // order is reversed: data [A, B, C] on a list [X] gives [C, B,
                                    // A, X].
                                    mailList.add(0, vo);
                                } else {
                                    // Initial and load-more results are appended in array order
                                    // after any mails already shown.
                                    mailList.add(vo);
                                }
                            }

                            Log.e("加载数据", mailList.size() + " ");

                            mailAdapter.notifyDataSetChanged();

                            Log.e("加载数据完成", mailList.size() + " ");

                            // Any page with data sets hasMore back to true, so load-more is
                            // allowed again even after an earlier empty page.
                            hasMore = true;
                            listView.onRefreshComplete();
                            loading = false;
                            footerView.setVisibility(View.GONE);
                        } else {
                            // With no mail returned, the no-data text shows if the list is empty.
                            showEmptyView(1);

                            // Only an empty load-more page marks the end: the footer shows the
                            // already-loaded text without a spinner, and hasMore stays false until
                            // a page with data or a failure sets it true.
                            if (type == 2) {
                                footerView.setVisibility(View.VISIBLE);
                                footerProgress.setVisibility(View.GONE);
                                footerText.setText(getResources().getString(R.string.already_load_data));
                                hasMore = false;
                            }

                            listView.onRefreshComplete();
                            loading = false;
                        }
                    } else {
                        // A nonzero retcode ends any refresh and clears loading before the
                        // server's message is shown.
                        listView.onRefreshComplete();
                        loading = false;
                        ToastUtils.showToast(MailMainActivity.this, json.getString("retmsg"));
                        showEmptyView(1);
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field stops parsing; refresh and loading are still
                    // reset so a later load can start.
                    showEmptyView(1);
                    listView.onRefreshComplete();
                    loading = false;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                Log.e("请求邮件主页数据失败:" + mailType, String.valueOf(error.getMessage()));

                showEmptyView(1);

                // A failed request hides the footer and allows load-more again.
                hasMore = true;
                footerView.setVisibility(View.GONE);
                loading = false;
                listView.onRefreshComplete();
            }
        });
    }

    /***
     * 删除邮件
     * 
     * @param position
     */
    private void deleteMail(final int position) {

        RequestParams params = new RequestParams();

        // mailIds carries the id of the single mail at this position.
        params.put("mailIds", mailList.get(position).getMailId());

        // The inbox uses deleteReceiveUrl, sent and drafts use deleteSenderUrl, and the deleted
        // folder uses deleteReceiverUrl and also sends the user id.
        String url = MailUrls.deleteReceiveUrl;
        if (mailType == 2 || mailType == 3) {
            url = MailUrls.deleteSenderUrl;
        } else if (mailType == 4) {
            url = MailUrls.deleteReceiverUrl;
            params.put("userId", UserConfigManager.getInstance().getUserId4());
        }

        ApiClient.postWithTenant(url, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);

                Log.e("删除邮件返回的数据", json.toString());

                try {
                    if (MailUrls.isZero(json.getString("retcode"))) {

                        // 如果更新了星标邮件，则要处理
                        if (starSwitch.isOpen()) {
                            // With the filter on, the mail is also taken out of the stashed full
                            // list, so it stays gone after the switch is turned off.
                            updateStarredList(2, mailList.get(position));
                        }

                        // The item at this position is then removed from the visible list.
                        mailList.remove(position);
                        mailAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(MailMainActivity.this, json.getString("retmsg"));
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                ToastUtils.showToast(MailMainActivity.this, "删除邮件出错");
            }
        });
    }

    /**
     * 更新邮件标星状态
     * 
     * @param position
     */
    private void toggleStar(final int position) {

        RequestParams params = new RequestParams();

        params.put("mailIds", mailList.get(position).getMailId());

        // 收件标星状态 0取消 1标星
        if (mailList.get(position).getIsStar()) {
            // The request asks for the opposite of the current state: a starred mail sends "0", an
            // unstarred one "1".
            params.put("isStar", "0");
        } else {
            params.put("isStar", "1");
        }

        // The same receive star URL is used whichever folder is shown.
        ApiClient.postWithTenant(MailUrls.setReceiveStarUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);

                Log.e("标星邮件返回的数据", json.toString());

                try {
                    if (MailUrls.isZero(json.getString("retcode"))) {

                        // The local flag is flipped only after the server confirms the change.
                        if (mailList.get(position).getIsStar()) {
                            mailList.get(position).setIsStar(false);

                            // 如果更新了星标邮件，则要处理
                            if (starSwitch.isOpen()) {
                                // Under the filter an unstarred mail must leave the visible list;
                                // its entry in the full list is marked unstarred first, so it
                                // shows correctly once the switch is turned off.
                                updateStarredList(1, mailList.get(position));
                                mailList.remove(position);
                            }
                        } else {
                            // A newly starred mail keeps its place; it joins the starred view the
                            // next time the switch is turned on.
                            mailList.get(position).setIsStar(true);
                        }

                        mailAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(MailMainActivity.this, json.getString("retmsg"));
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                // The flag is unchanged after a failure, so an unstarred mail means starring
                // failed and a starred one means unstarring failed.
                if (!mailList.get(position).getIsStar()) {
                    ToastUtils.showToast(MailMainActivity.this, "邮件标星出错");
                } else {
                    ToastUtils.showToast(MailMainActivity.this, "邮件取消标星出错");
                }

            }
        });
    }

    /**
     * 当开启了只显示标星邮件后，更新标星列表邮件
     * 
     * @param type
     *            1为取消标星 2为删除
     * @param vo
     */
    private void updateStarredList(int type, ReceListVo vo) {

        // Acts only while the switch is on, when starredList holds the full list.
        if (starSwitch.isOpen()) {
            for (int i = 0; i < starredList.size(); i++) {
                // Matches by mail id and stops at the first match; type 1 clears its star flag,
                // and any other type removes the entry.
                if (starredList.get(i).getMailId().equals(vo.getMailId())) {
                    if (type == 1) {
                        starredList.get(i).setIsStar(false);
                    } else {
                        starredList.remove(i);
                    }
                    return;
                }
            }
        }
    }

    /**
     * 开启了星标开关时，创建starredList
     */
    private void buildStarredList() {
        // Clears first so earlier contents are not duplicated, then keeps the starred mails in
        // list order as the same objects held by mailList.
        clearStarredList();
        for (int i = 0; i < mailList.size(); i++) {
            if (mailList.get(i).getIsStar()) {
                starredList.add(mailList.get(i));
            }
        }
    }

    /**
     * 清空mailList
     */
    private void clearMailList() {
        if (mailList != null) {
            mailList.clear();
        }
    }

    /**
     * 清空starredList
     */
    private void clearStarredList() {
        if (starredList != null) {
            starredList.clear();
        }
    }

    private void setShowStarVisible(boolean is) {
        if (is) {
            showStarLayout.setVisibility(View.VISIBLE);
        } else {
            showStarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The folder picker returns the chosen type, or the current one when the extra is
                // absent.
                int type = data.getIntExtra("type", mailType);

                Log.e("更多页面返回的数据", type + "");

                // The star switch row is hidden unless the inbox was chosen.
                setShowStarVisible(false);

                String num = "";
                if (type < 4) {
                    // Folders below 4 also return a count for the title; the deleted folder shows
                    // none.
                    num = data.getStringExtra("num");
                    // 如果为收件箱则显示星标开关
                    if (type == 1) {
                        setShowStarVisible(true);
                    }
                }

                // This call still uses the previous mailType; when the folder changes, the call
                // after mailType is set gives the new title.
                setTitleByType(num);

                if (type != mailType) {

                    Log.e("清空界面邮件列表数据", mailList.size() + "");
                    // A different folder clears the shown mail before the new list loads, so
                    // loadMailList(0) starts from an empty list.
                    clearMailList();
                    mailAdapter.notifyDataSetChanged();

                    // When the inbox is chosen or the filter was on, the switch is shown closed
                    // and the stash dropped, so no earlier mail stays in starredList.
                    if (type == 1 || starSwitch.isOpen()) {
                        starSwitch.showClosed();
                        clearStarredList();
                    }

                    mailType = type;
                    setTitleByType(num);
                    loadMailList(0);
                }
            } else if (requestCode == 2 && mailType == 1) {
                // The detail screen returns the index under pos, 0 if absent, and isOk, true if
                // absent.
                int pos = data.getIntExtra("pos", 0);
                boolean isOk = data.getBooleanExtra("isOk", true);

                if (isOk) {
                    // The unread state is read before it changes, so the title count is lowered
                    // only for a mail that was unread; for example a count of 3 becomes 2.
                    boolean wasUnread = !mailList.get(pos).getIsRead();
                    if (!mailList.get(pos).getIsRead()) {
                        mailList.get(pos).setIsRead(isOk);
                        mailAdapter.notifyDataSetChanged();
                    }

                    // The unread count in the title is lowered by one when an unread mail returns
                    // as read, and never goes below zero.
                    if (wasUnread && titleBar.getMidNum() > 0) {
                        int num = titleBar.getMidNum() - 1;
                        titleBar.setMidNum(String.valueOf(num));
                    }
                }
            }
        }
    }

}
