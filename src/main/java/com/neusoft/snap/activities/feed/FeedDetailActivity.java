/*
 * Shows one feed item with its comments and lets the viewer like, favorite, delete, comment on,
 * reply to and pick a best answer for it. onCreate reads the feed id and flags from the launching
 * intent, builds the views and calls loadFeed. On success loadFeed renders the feed through
 * showFeed and refreshCounts and, on the first load, chains into loadComments, which fills the
 * shared commentList that CommentAdapter draws from. The like, favorite, delete, comment and
 * best-answer actions each post a JSON body built by toHttpEntity, then update the icons, counters
 * and feedDetailVO flags in their callbacks. A global layout listener infers the soft keyboard
 * from the root view's height and swaps the bottom bar for the comment input. On leaving, a
 * broadcast sends the latest counts and flags back to the list that opened this screen, keyed by
 * the list position passed in.
 */
package com.neusoft.snap.activities.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.ImageShowActivity;
import com.neusoft.snap.activities.LocationMapActivity;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.contact.ContactsActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.reponse.CommentResponse;
import com.neusoft.snap.reponse.FeedDetailResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.mention.MentionHighlighter;
import com.neusoft.snap.utils.mention.MentionInputHelper;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.views.pulltorefresh.PullToRefreshBase;
import com.neusoft.snap.views.pulltorefresh.PullToRefreshScrollView;
import com.neusoft.snap.vo.CommentVO;
import com.neusoft.snap.vo.FeedDetailVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态详情页
 */
public class FeedDetailActivity extends NmafFragmentActivity implements View.OnClickListener {
    private SnapTitleBar titleBar;
    /**
     * Every response handler in this class writes these two fields, so they only hold the outcome
     * of the latest response; "0" is the success code checked everywhere. If a response has no
     * "code" key, getString throws and the previous request's code stays in place to decide the
     * branch.
     */
    private String resultCode = "", resultMessage = "";
    /**
     * Set from the intent extra "isPersonalStr"; it picks the broadcast sent on leaving and which
     * profile screen a tap on the author opens.
     */
    private boolean isFromPersonal = false;
    /**
     * Set from the intent extra "isFromContact"; together with isFromPersonal it selects
     * contactClickListener over authorClickListener in initViews.
     */
    private boolean isFromContact = false;
    /**
     * Relative API paths handed to ApiClient: the feed and comment-list paths are fetched with
     * getApi and an "id" parameter, the others are posted as JSON entities.
     */
    private String detailPath = "microblog/original";
    private String supportPath = "feed/support";
    private String cancelSupportPath = "feed/unsupport";
    private String favoritePath = "feed/favorite/declare";
    private String cancelFavoritePath = "feed/favorite/cancel";
    private String deleteFeedPath = "feed/delete";

    private String commentListPath = "comment/obtain";
    private String publishCommentPath = "comment/publish";
    private String deleteCommentPath = "comment/delete";
    private String adoptAnswerPath = "microblog/question/adopt";

    private Animation favorAnim, pushInAnim, pushOutAnim;
    private InputMethodManager inputMethodManager;
    private RequestParams requestParams;
    private JSONObject jsonParams;

    private String authorId = "";
    private String authorName = "";

    private FeedDetailResponse feedDetailResponse;
    private CommentResponse commentResponse;
    private List<CommentVO> commentList = new ArrayList<CommentVO>();
    /** 动态对象 */
    private FeedDetailVO feedDetailVO;
    /**
     * Kept in step with the comment-count views: loadComments sets it from the list size and
     * deleteComment decrements it.
     */
    private int commentAmount = 0;// 评论数
    /**
     * Seeded from the server string in refreshCounts, then moved by one locally on each successful
     * like or unlike, without refetching.
     */
    private int supportAmount = 0;

    /**
     * The comment whose delete, reply or best button was tapped last; deleteComment's success
     * handler removes this object from the list.
     */
    private CommentVO selectedComment;
    /** 动态id */
    private String feedId;

    /* 动态内容 */
    private RelativeLayout feedLayout;//动态
    private CircleImageView portraitView;//动态者头像
    private TextView nameView;//动态者名字
    private TextView timeView;//时间
    private TextView fromView;//来自
    private ImageView feedImage;//内容图片
    private ImageView feedFlag;//种类标志
    private TextView contentView, locationView, fileView;//内容 位置 文件
    private LinearLayout locationLayout;
    private RelativeLayout fileLayout;

    /* 最佳评论 */
    private RelativeLayout bestLayout;//最佳评论layout
    private CircleImageView bestPortrait;
    private TextView bestNameView, bestTimeView, bestContentView;

    /* 全部评论 */
    private RelativeLayout commentListLayout;//列出全部评论内容
    private StretchedListView commentListView;
    private CommentAdapter commentAdapter;
    private RelativeLayout commentHeader;
    private TextView commentCountTitle;
    /** 发布评论 */
    private RelativeLayout commentLayout;
    private EditText commentInput;
    private RelativeLayout inputLayout;// 留言框
    private TextView countView;// character count
    private Button atButton, topicButton, supportButton;
    /* 底部按钮 */
    private LinearLayout bottomLayout;
    private ImageView commentIcon, collectIcon, favorIcon;
    private TextView commentCountView, favorCountView;

    /** 删除面板 */
    private RelativeLayout panelLayout;
    private LinearLayout panelContent;
    private Button deleteCommentButton, cancelButton;//删除面板
    private View rootView;
    private PullToRefreshScrollView refreshScrollView;//整体滚动条
    private RelativeLayout progressBar;
    /**
     * Holds the "回复 name:" prefix written into the input when a reply is started.
     */
    private String replyText = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    /**
     * Chooses what the shared delete button in the panel does: the title bar's right button sets
     * true (delete the feed), a comment row's delete sets false (delete that comment).
     */
    private boolean deleteFeedMode = true;
    /**
     * When the launching intent passes "1", the keyboard opens once after the first comment load
     * and the flag drops to "0"; a missing extra leaves it null, which never equals "1".
     */
    private String commentFlag = "0";
    private String selectedCommentId = null;

    /**
     * Compared with getFeedType() to choose the flag icon and whether rows get the best-answer
     * button.
     */
    private String ordinaryFeedType = "Microblog_Published_Ordinary";
    private String questionFeedType = "Microblog_Published_Question";
    private String commendFeedType = "Microblog_Published_Commend";

    /**
     * Read by the layout listener when the keyboard closes; the @ button sets it false so leaving
     * for the contact picker keeps the typed text, and the next keyboard-open pass sets it back to
     * true.
     */
    private boolean clearInputOnLayout = true;// used to control, @is only for put in something,
    // and comment & reply is to clear and write something

    private int deletedPosition = -1;
    private int supportPosition = -1;
    private int cancelSupportPosition = -1;
    private int favorPosition = -1;
    private int cancelFavorPosition = -1;
    private int commentPosition = -1;
    private int deleteCommentPosition = -1;
    /**
     * The feed's index in the list that opened this screen, from the intent extra "pos"; it is
     * echoed in every broadcast and in the delete result so the caller can update or drop that
     * row.
     */
    private int position = -1;// for list view position

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_text_layout);
        isFromContact = getIntent().getBooleanExtra("isFromContact", false);
        Log.e("detail==isContactList", isFromContact + "");
        feedId = getIntent().getStringExtra("id");
        // getStringExtra returns null when the caller passes no "comment" extra; the later
        // "1".equals check copes with that.
        commentFlag = getIntent().getStringExtra("comment");
        isFromPersonal = getIntent().getBooleanExtra("isPersonalStr", false);
        // Defaults to -1 when no position was passed.
        position = getIntent().getIntExtra("pos", -1);

        // Shared image options: empty URIs and failed loads show a transparent drawable, results
        // are cached in memory and on disk, and images are downsampled by powers of two and
        // decoded as RGB_565 to save memory.
        displayOptions = new DisplayImageOptions.Builder().showStubImage(0).showImageForEmptyUri(R.drawable.tranparent)
                .showImageOnFail(R.drawable.tranparent).cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();

        // load views
        initViews();
        // bind listeners
        bindListeners();
        initAnimations();
        // load data
        loadFeed(detailPath, feedId, true);
        favorAnim = AnimationUtils.loadAnimation(this, R.anim.anim_favor);//点赞动画

        // Fires on every layout pass of the window, so the input area and bottom bar follow the
        // keyboard whenever it opens or closes, whatever opened it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 监听根Activity底部点动态For评论按钮的高度的变化来判断软键盘的状态
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 100) {
                    // if more than 100 pixels, its probably a keyboard
                    commentHeader.setVisibility(View.VISIBLE);
                    commentLayout.setVisibility(View.VISIBLE);//显示评论列表

                    commentInput.setFocusable(true);//让editText得到焦点
                    commentInput.requestFocus();

                    bottomLayout.setVisibility(View.GONE);//隐藏底部条
                    inputLayout.setVisibility(View.VISIBLE);//显示留言框
                    // Re-armed while the keyboard is up, so a later close clears the input unless
                    // the @ button turns it off in between.
                    clearInputOnLayout = true;

                } else {
                    // With the keyboard closed the header follows the comment count, so an empty
                    // list shows no header.
                    if (commentList.size() == 0) {
                        commentHeader.setVisibility(View.GONE);
                    } else {
                        commentHeader.setVisibility(View.VISIBLE);
                    }

                    commentLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    inputLayout.setVisibility(View.GONE);
                    // Closing the keyboard discards a draft, except when the flag was turned off
                    // for the contact picker round trip.
                    if (clearInputOnLayout) {
                        commentInput.setText("");
                    }

                }
            }
        });
    }

    private void initViews() {
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        titleBar.hideRightLayout();
        // Same exit path as onBackPressed: send the state broadcast, set the result and finish.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFromPersonal) {
                    sendPersonalBroadcast(0);
                } else {
                    sendFeedDetailBackBroadcast(0);
                }
                Log.e("设置回调", "头部回调");
                Intent intent = new Intent();
                // The caller receives the result code -9 with an empty intent on every normal
                // exit; deleteFeed uses the same code with a position extra.
                setResult(-9, intent);
                finish();
            }
        });

        // This button is shown only when loadFeed finds the current user is the feed's author, so
        // feedDetailVO is loaded by the time it can be tapped.
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteFeedMode = true;//删除动态
                showPanel();
                deleteCommentButton.setText("删除动态");
            }
        });

        // 动态
        feedLayout = (RelativeLayout)findViewById(R.id.itemFeedLayout);
        feedLayout.setVisibility(View.GONE);
        portraitView = (CircleImageView)findViewById(R.id.portraitFeed);//动态者头像
        nameView = (TextView)findViewById(R.id.itemNameFeed);//动态者名称
        // Relies on onCreate having read the intent flags before initViews runs; moving initViews
        // earlier would always pick authorClickListener.
        if (isFromContact || isFromPersonal) {
            portraitView.setOnClickListener(contactClickListener);
            nameView.setOnClickListener(contactClickListener);
        } else {
            portraitView.setOnClickListener(authorClickListener);
            nameView.setOnClickListener(authorClickListener);
        }

        timeView = (TextView)findViewById(R.id.itemTimeTxt);//时间
        fromView = (TextView)findViewById(R.id.itemFromTxt);//来自
        feedImage = (ImageView)findViewById(R.id.imgFeed);
        feedFlag = (ImageView)findViewById(R.id.feedFlag);
        contentView = (TextView)findViewById(R.id.feedTxt);//发布内容
        locationView = (TextView)findViewById(R.id.locTxt);
        fileView = (TextView)findViewById(R.id.fileTxt);
        locationLayout = (LinearLayout)findViewById(R.id.locationLout);
        fileLayout = (RelativeLayout)findViewById(R.id.fileLout);

        // 最佳评论
        bestLayout = (RelativeLayout)findViewById(R.id.rl_best);
        bestPortrait = (CircleImageView)findViewById(R.id.cimg_bestanswer);//最佳回答者头像
        bestNameView = (TextView)findViewById(R.id.tv_name);//回答者名字
        bestTimeView = (TextView)findViewById(R.id.tv_time);//回答时间
        bestContentView = (TextView)findViewById(R.id.tv_content);//回答内容

        // 评论列表
        commentHeader = (RelativeLayout)findViewById(R.id.rl_head);
        commentCountTitle = (TextView)findViewById(R.id.tv_comment_cot);
        commentListLayout = (RelativeLayout)findViewById(R.id.rl_list);//评论列表
        // The list area is visible from the start, but the adapter is attached only after the
        // first comment load.
        commentListLayout.setVisibility(View.VISIBLE);//设置动态详情页一出来就显示评论列表
        commentListView = (StretchedListView)findViewById(R.id.mListView);//评论列表
        commentAdapter = new CommentAdapter();//评论adapter

        // 评论内容
        commentLayout = (RelativeLayout)findViewById(R.id.rl_com);
        commentInput = (EditText)findViewById(R.id.et_com);
        inputLayout = (RelativeLayout)findViewById(R.id.rl_input);
        countView = (TextView)findViewById(R.id.tv_count);
        atButton = (Button)findViewById(R.id.bt_at);//@button
        topicButton = (Button)findViewById(R.id.bt_topic);//topic button
        supportButton = (Button)findViewById(R.id.bt_support);// send comment button

        // 底部按钮栏，评论，收藏和点赞，以及对应的数量
        bottomLayout = (LinearLayout)findViewById(R.id.ll_bottom);
        commentIcon = (ImageView)findViewById(R.id.iv_comment);
        commentCountView = (TextView)findViewById(R.id.tv_comment);
        collectIcon = (ImageView)findViewById(R.id.iv_collect);
        favorIcon = (ImageView)findViewById(R.id.iv_favor);
        favorCountView = (TextView)findViewById(R.id.tv_favor);

        // 删除动态面板
        panelLayout = (RelativeLayout)findViewById(R.id.rl_panel);
        panelContent = (LinearLayout)findViewById(R.id.panelContent);
        deleteCommentButton = (Button)findViewById(R.id.bt_delete_comment);//删除动态按钮
        cancelButton = (Button)findViewById(R.id.bt_cancle);//取消按钮
        rootView = findViewById(R.id.activityRoot);//跟活动
        refreshScrollView = (PullToRefreshScrollView)findViewById(R.id.mScrollView);//下拉刷新的整体滚动条
        progressBar = (RelativeLayout)findViewById(R.id.progress_bar);
    }

    private void bindListeners() {
        deleteCommentButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        panelLayout.setOnClickListener(this);
        atButton.setOnClickListener(this);
        topicButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        findViewById(R.id.lay_collect).setOnClickListener(this);
        findViewById(R.id.lay_comment).setOnClickListener(this);
        findViewById(R.id.lay_favor).setOnClickListener(this);
        // Caps comment input at 70 characters and shows the count in countView; the watcher is an
        // inner class of ReleaseTrendsActivity, so Java needs an instance of that class to create
        // it.
        commentInput.addTextChangedListener(new ReleaseTrendsActivity().new TextLimitWatcher(commentInput, 70, countView));

        feedImage.setOnClickListener(this);
        // A pull refreshes only the comments, without the progress bar, and redraws the counters
        // from the cached feedDetailVO; the feed itself is not fetched again.
        refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadComments(commentListPath, feedId, false);
                refreshCounts();
            }
        });

        locationLayout.setOnClickListener(this);
    }

    private void initAnimations() {
        pushInAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        pushOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String content = data.getStringExtra("name");
            MentionInputHelper.insertMention(commentInput, 0, content);
            commentInput.setFocusable(true);
            commentInput.setFocusableInTouchMode(true);
            commentInput.requestFocus();
            showKeyboard();
            // Posting defers the scroll until after the pending layout, so the view scrolls to the
            // top after the keyboard has changed the size.
            refreshScrollView.post(new Runnable() {
                @Override
                public void run() {
                    refreshScrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    /**
     * Opens the author's personal home page using authorId and authorName, which showFeed fills;
     * before the feed loads both are empty strings.
     */
    private View.OnClickListener authorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("userId", authorId);
            intent.putExtra("userName", authorName);

            Log.e("----userId---", authorId);
            Log.e("----userName---", authorName);
            intent.setClass(FeedDetailActivity.this, PersonalNewHomePageActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Opens the author's contact detail page; messaging is turned off when the signed-in user's id
     * equals the author's, and the origin flags are passed along for the way back.
     */
    private View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            String currentUniqueId = UserConfigManager.getInstance().getUserId4();

            Intent intent = new Intent();
            intent.putExtra("userId", authorId);

            if (currentUniqueId.equals(authorId)) {
                intent.putExtra("canSendMsg", false);
            } else {
                intent.putExtra("canSendMsg", true);
            }

            if (isFromPersonal) {
                intent.putExtra("isFromPersonal", true);
            }

            if (isFromContact) {
                intent.putExtra("isRebackFromContact", true);
            }

            intent.setClass(FeedDetailActivity.this, ContactDetailInfoActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Fetches the feed by id. showProgress true marks the first load, which shows the progress bar
     * and chains into loadComments; false comes from adoptBestAnswer and only redraws the feed and
     * the existing rows.
     */
    private void loadFeed(String actionPath, String feedId, final boolean showProgress) {
        requestParams = new RequestParams();

        requestParams.put("id", feedId);

        ApiClient.getApi(actionPath, requestParams, new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (showProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                super.onSuccess(statusCode, jsonObject);

                try {
                    resultCode = jsonObject.getString("code");
                    resultMessage = jsonObject.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A missing or unparsable code leaves the previous value in resultCode, so the
                // branch depends on the last request that set it.
                if ("0".equals(resultCode)) {
                    Log.e("", "");
                    feedDetailResponse = new FeedDetailResponse();
                    feedDetailResponse.parseJson(jsonObject);
                    feedDetailVO = feedDetailResponse.getmFeedDetailVO();//获得动态对象

                    // The feed block turns visible before the null checks, so it stays visible
                    // even when nothing is filled in below.
                    feedLayout.setVisibility(View.VISIBLE);//显示当前feed

                    if (feedDetailVO != null) {
                        //显示当前feed
                        if (feedDetailVO.getUserName() != null && !"null".equals(feedDetailVO.getUserName())) {
                            showFeed(feedDetailVO);//初始化显示当前动态
                            refreshCounts();//刷新标签上的个数
                            // The delete entry in the title bar is offered only when the feed's
                            // user name matches the current user's, compared by name, not by id.
                            if (feedDetailVO.getUserName().equals(UserConfigManager.getInstance().getCurrentUser().getUserName())) {
                                titleBar.showRightLayout();
                            } else {
                                titleBar.hideRightLayout();
                            }
                            if (showProgress) {
                                // The outer class is named because the method parameter feedId is
                                // not final and so cannot be read inside this anonymous handler;
                                // both hold the same id.
                                loadComments(commentListPath, FeedDetailActivity.this.feedId, true);
                            } else {
                                // After adopting a best answer the rows are redrawn so the best
                                // buttons follow the new bestAnswerId.
                                commentAdapter.notifyDataSetChanged();
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(FeedDetailActivity.this, "动态为空", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }

                } else {
                    Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                Toast.makeText(FeedDetailActivity.this, "动态获取失败", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Fills the feed header from the parsed object and stores authorName and authorId for the
     * click listeners; several fields treat the server text "null" as missing.
     */
    private void showFeed(FeedDetailVO data) {
        if (data != null) {
            //头像  图片 名称
            imageLoader.displayImage(ApiUrls.getMiddleAvatarUrl(data.getUserId()), portraitView, displayOptions);

            authorName = data.getUserName();
            authorId = data.getUserId();
            nameView.setText(authorName);

            //时间  来自
            if ("null".equals(data.getCreateTime()) || data.getCreateTime() == null) {
                timeView.setText("");
            } else {
                timeView.setText(formatTime(data.getCreateTime()));
            }

            // Only the literal "null" hides the source label; any other value, including an empty
            // one, is shown.
            if ("null".equals(data.getScopeName())) {
                fromView.setVisibility(View.GONE);
                fromView.setText("");
            } else {
                fromView.setVisibility(View.VISIBLE);
                fromView.setText(data.getScopeName());
            }

            //图片
            if (data.getMthumbnailUrl() != null) {
                loadImage(data.getMthumbnailUrl(), feedImage);
            } else {
                feedImage.setVisibility(View.GONE);
            }

            //标签
            if (ordinaryFeedType.equals(data.getFeedType())) {
                feedFlag.setVisibility(View.GONE);
            } else if (questionFeedType.equals(data.getFeedType())) {
                feedFlag.setBackgroundResource(R.drawable.askwhy);
                feedFlag.setVisibility(View.VISIBLE);
            } else if (commendFeedType.equals(data.getFeedType())) {
                if ("p1".equals(data.getCommendType())) {
                    feedFlag.setBackgroundResource(R.drawable.popgood);
                } else if ("p2".equals(data.getCommendType())) {
                    feedFlag.setBackgroundResource(R.drawable.popcup);
                } else if ("p3".equals(data.getCommendType())) {
                    feedFlag.setBackgroundResource(R.drawable.popstar);
                } else if ("p4".equals(data.getCommendType())) {
                    feedFlag.setBackgroundResource(R.drawable.popsound);
                } else if ("p5".equals(data.getCommendType())) {
                    feedFlag.setBackgroundResource(R.drawable.popmoney);
                }
                feedFlag.setVisibility(View.VISIBLE);
            }

            if ("null".equals(data.getContent())) {
                contentView.setText("");
            } else {
                contentView.setText(data.getContent());
                // Highlighting runs after setText so it works on the text already in the view.
                MentionHighlighter.highlight(contentView, data.getContent(), null);
            }

            //含链接
            CharSequence text = contentView.getText();
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable)text;
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                style.clearSpans();
                for (URLSpan url : urls) {
                    FeedUrlSpan myURLSpan = new FeedUrlSpan(url.getURL());
                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                contentView.setText(style);
            }

            //位置  附件
            if (data.getPositionDes() != null && !"null".equals(data.getPositionDes())) {
                locationView.setText(data.getPositionDes());
            } else {
                locationLayout.setVisibility(View.GONE);
            }

            // The attachment row is hidden only when the name is null; the text "null" would be
            // shown.
            if (data.getAttachmentName() != null) {
                fileView.setText(data.getAttachmentName());
            } else {
                fileLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the comment, like and favorite indicators from feedDetailVO's string fields, and
     * seeds commentAmount and supportAmount from them; it does nothing while no feed is loaded.
     */
    private void refreshCounts() {
        if (feedDetailVO != null) {

            //评论
            if ("0".equals(feedDetailVO.getCommentAmount())) {
                commentIcon.setBackgroundResource(R.drawable.comment_green);
            } else {
                commentIcon.setBackgroundResource(R.drawable.comment_green);
            }
            // Null or "null" shows 0 and leaves commentAmount as it was. Any other value must be
            // numeric, or Integer.parseInt throws NumberFormatException.
            if ("null".equals(feedDetailVO.getCommentAmount()) || feedDetailVO.getCommentAmount() == null) {
                commentCountView.setText("0");
            } else {
                commentAmount = Integer.parseInt(feedDetailVO.getCommentAmount());
                commentCountView.setText(feedDetailVO.getCommentAmount());
            }
            // The list header mirrors the bottom bar's number.
            commentCountTitle.setText(commentCountView.getText());


            // Icon mapping: "false" (not liked) shows favor_blue, anything else shows favor_gray;
            // the like and unlike handlers set the same icons on success.
            if ("false".equals(feedDetailVO.getSupportFlag())) {
                if ("0".equals(feedDetailVO.getSupportAmount())) {
                    favorCountView.setText("赞");
                } else {
                    favorCountView.setText(feedDetailVO.getSupportAmount());
                }
                favorIcon.setBackgroundResource(R.drawable.favor_blue);
            } else {
                if ("0".equals(feedDetailVO.getSupportAmount())) {
                    favorCountView.setText("赞");
                } else {
                    favorCountView.setText(feedDetailVO.getSupportAmount());
                }
                favorIcon.setBackgroundResource(R.drawable.favor_gray);
            }
            // This block overrides the text chosen above. Null, "null" and zero show "赞",
            // otherwise the number; for example "3" sets supportAmount to 3 and shows "3", and a
            // like then shows "4".
            if ("null".equals(feedDetailVO.getSupportAmount()) || feedDetailVO.getSupportAmount() == null) {
                favorCountView.setText("赞");
            } else {
                supportAmount = Integer.parseInt(feedDetailVO.getSupportAmount());
                if (supportAmount == 0) {
                    favorCountView.setText("赞");
                } else {
                    favorCountView.setText(feedDetailVO.getSupportAmount());
                }
            }


            // Favorite icon: "false" shows favorite_gray, any other value favorite_yellow,
            // matching the favorite and unfavorite success handlers.
            if ("false".equals(feedDetailVO.getFavoriteFlag())) {
                collectIcon.setBackgroundResource(R.drawable.favorite_gray);
            } else {
                collectIcon.setBackgroundResource(R.drawable.favorite_yellow);
            }
        }
    }

    /**
     * Turns epoch milliseconds held in a string into display text using the device's default time
     * zone: a time on today's date gives "HH:mm", any other day "MM月dd日HH:mm". For example 14:07
     * today shows "14:07", and 14:07 on 3 March of another day shows "03月03日14:07". Null or "null"
     * gives an empty string, and a non-numeric string throws NumberFormatException.
     */
    public String formatTime(String time) {
        String str = "";
        if (time != null && !"null".equals(time)) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");//定义格式
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat format = new SimpleDateFormat("MM月dd日HH:mm");
            Date now = new Date();
            // The != compares references, and two separately formatted strings are distinct
            // objects, so the outcome rests on the equals comparison of the two day strings.
            if (sdf1.format(new Date(Long.parseLong(time))) != sdf1.format(now)
                    && !sdf1.format(new Date(Long.parseLong(time))).equals(sdf1.format(now))) {
                str = format.format(new Date(Long.parseLong(time)));
            } else {
                str = sdf.format(new Date(Long.parseLong(time)));
            }
        } else {
            str = "";
        }

        return str;
    }

    /**
     * Replaces the default link action: a tap starts H5AppActivity with the span's URL and
     * IS_FROM_HOME false, using getActivity() from the base class as the context.
     */
    private class FeedUrlSpan extends ClickableSpan {

        private String url;

        public FeedUrlSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(getActivity(), H5AppActivity.class);
            intent.putExtra("H5_URL", url);
            intent.putExtra("IS_FROM_HOME", false);
            startActivity(intent);
        }
    }

    /**
     * The listener overrides only call super, so this behaves like displayImage with the shared
     * options; a null URL shows the transparent empty-URI drawable.
     */
    private void loadImage(String url, ImageView iv) {
        imageLoader.displayImage(url, iv, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageuri, View view) {
                super.onLoadingStarted(imageuri, view);
            }

            @Override
            public void onLoadingFailed(String imageuri, View view, FailReason failReason) {
                super.onLoadingFailed(imageuri, view, failReason);
            }

            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                super.onLoadingComplete(arg0, arg1, arg2);
            }
        });
    }

    /**
     * Fetches all comments for the feed and replaces commentList with the parsed list.
     * showProgress true attaches the adapter and hides the progress bar on finish; false is the
     * refresh path, used by a pull and after publishing, which notifies the adapter and ends the
     * pull-to-refresh state.
     */
    private void loadComments(String actionPath, String feedId, final boolean showProgress) {
        requestParams = new RequestParams();
        requestParams.put("id", feedId);

        ApiClient.getApi(actionPath, requestParams, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                super.onSuccess(statusCode, jsonObject);
                try {
                    Log.e("刷新动态获取的数据", jsonObject.toString());
                    resultCode = jsonObject.getString("code");
                    resultMessage = jsonObject.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if ("0".equals(resultCode)) {
                    // Clearing empties the old list object before the field is pointed at the new
                    // one; the adapter reads the field on every call, so it sees the new list.
                    commentList.clear();
                    commentResponse = new CommentResponse();
                    commentResponse.parseJson(jsonObject);
                    commentList = commentResponse.getmCommentVOs();

                    // The best answer is taken out of commentList by showBestAnswer before the
                    // count is taken.
                    if (null != feedDetailVO && feedDetailVO.getBestAnswerId() != null) {// 最佳回答
                        showBestAnswer(commentList, feedDetailVO);
                        bestLayout.setVisibility(View.VISIBLE);
                    }
                    // Counted without the best answer, as the broadcasts send commentList.size().
                    commentAmount = commentList.size();
                    commentCountView.setText(commentAmount + "");
                    commentCountTitle.setText(commentAmount + "");

                    if (commentAmount != 0) {
                        commentIcon.setBackgroundResource(R.drawable.comment_green);
                    }
                    // Opens the keyboard once when the screen was launched to comment, then clears
                    // the flag so refreshes do not reopen it.
                    if ("1".equals(commentFlag)) {
                        showKeyboard();
                        commentFlag = "0";
                    }

                    // setAdapter binds the list on the first load; later loads only notify, since
                    // the adapter is already attached.
                    if (showProgress) {
                        commentListView.setAdapter(commentAdapter);
                    } else {
                        commentAdapter.notifyDataSetChanged();
                        refreshScrollView.onRefreshComplete();
                    }

                    if (commentList.size() > 0) {
                        commentHeader.setVisibility(View.VISIBLE);
                    } else {
                        commentHeader.setVisibility(View.GONE);
                    }

                } else {
                    Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                Toast.makeText(FeedDetailActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after success and failure alike, so the pull indicator or the progress bar
                // from loadFeed is always cleared.
                if (!showProgress) {
                    refreshScrollView.onRefreshComplete();
                }
                if (showProgress) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Searches the list for the comment whose id equals the feed's bestAnswerId, takes its avatar
     * URL and removes it so it is not shown twice; the break stops the loop right after the
     * removal. Name, time and text come from the feed's own best-answer fields. If no match is
     * found the avatar URL stays null and shows the empty-URI image. With an empty list nothing is
     * filled in, though the caller still makes the block visible.
     */
    private void showBestAnswer(List<CommentVO> comments, FeedDetailVO feed) {
        int total = comments.size();
        if (total > 0 && null != feed) {
            // find best answer
            String url = null;
            for (int i = 0; i < total; i++) {
                if (comments.get(i).getCommentId().equals(feed.getBestAnswerId())) {
                    url = comments.get(i).getUserAvatar();
                    comments.remove(comments.get(i));
                    break;
                }
            }

            loadImage(url, bestPortrait);// 头像
            bestNameView.setText(feed.getBestUserName());
            bestTimeView.setText(formatTime(feed.getBestAnswerTime()));
            bestContentView.setText(feed.getBestContent());
        } else {
            return;
        }
    }

    /**
     * Used right after a successful adopt: shows the chosen comment in the best-answer block and
     * removes it from commentList; the caller then notifies the adapter so its row disappears.
     */
    private void showBestComment(CommentVO comment) {
        if (comment != null) {
            loadImage(comment.getUserAvatar(), bestPortrait);
            bestNameView.setText(comment.getUserName());
            bestContentView.setText(comment.getContent());
            bestTimeView.setText(formatTime(comment.getCommentTime()));
            commentList.remove(comment);
        }
    }

    /**
     * Broadcasts the state back to the personal page. Type 0 carries the position, the like label
     * text, which is "赞" rather than a number at zero, the comment count without the best answer,
     * and the favorite and like flags. Type 1, after a delete, carries only the position. Nothing
     * is sent while no feed is loaded.
     */
    public void sendPersonalBroadcast(int flag) {
        Intent intent = new Intent("android.intent.action.personal_new");
        intent.putExtra("type", flag);
        if (feedDetailVO != null) {
            if (flag == 0) {
                String zanCount = favorCountView.getText().toString();
                Log.e("发送广播", "赞: " + zanCount + " 评论总数: " + commentList.size() + " 收藏状态:" + feedDetailVO.getFavoriteFlag()
                        + " 点赞状态 " + feedDetailVO.getSupportFlag());
                intent.putExtra("position", position);
                intent.putExtra("zanCount", zanCount);
                intent.putExtra("commentCount", String.valueOf(commentList.size()));
                intent.putExtra("favor", feedDetailVO.getFavoriteFlag());
                intent.putExtra("support", feedDetailVO.getSupportFlag());
            } else if (flag == 1) {
                intent.putExtra("position", position);
            }
            this.sendBroadcast(intent);
        }
    }

    /**
     * Same payload as sendPersonalBroadcast under the feed_detail_back action, used when the
     * screen was not opened from the personal page.
     */
    public void sendFeedDetailBackBroadcast(int flag) {
        Intent intent = new Intent("android.intent.action.feed_detail_back");
        intent.putExtra("type", flag);
        if (feedDetailVO != null) {
            if (flag == 0) {
                String zanCount = favorCountView.getText().toString();
                Log.e("发送广播", "赞: " + zanCount + " 评论总数: " + commentList.size() + " 收藏状态:" + feedDetailVO.getFavoriteFlag()
                        + " 点赞状态 " + feedDetailVO.getSupportFlag());
                intent.putExtra("position", position);
                intent.putExtra("zanCount", zanCount);
                intent.putExtra("commentCount", String.valueOf(commentList.size()));
                intent.putExtra("favor", feedDetailVO.getFavoriteFlag());
                intent.putExtra("support", feedDetailVO.getSupportFlag());
            } else if (flag == 1) {
                intent.putExtra("position", position);
            }
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_delete_comment) {// 删除动态或评论
            if (deleteFeedMode) {// 点击了删除动态
                // The panel closes at once, before the server replies; the outcome shows only as a
                // finish or a toast.
                deleteFeed(deleteFeedPath, feedDetailVO.getFeedId());
            } else {// 删除评论
                deleteComment(deleteCommentPath, selectedCommentId);
            }
            hidePanel();
        } else if (id == R.id.bt_cancle) {
            hidePanel();
        } else if (id == R.id.lay_comment) {// 点击评论按钮
            // The input must be focusable and focused before the keyboard is asked for, or the
            // typed text would go nowhere.
            commentInput.setFocusable(true);// 获得焦点
            commentInput.setFocusableInTouchMode(true);
            commentInput.requestFocus();
            showKeyboard();// 并显示软键盘
            refreshScrollView.post(new Runnable() {
                @Override
                public void run() {
                    refreshScrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
                }
            });
        } else if (id == R.id.lay_collect && feedDetailVO != null) {// 点击收藏按钮
            if ("false".equals(feedDetailVO.getFavoriteFlag())) {
                collectIcon.setBackgroundResource(R.drawable.favorite_yellow);
                collectIcon.startAnimation(favorAnim);
                favoriteFeed(favoritePath, feedDetailVO.getFeedId());
            } else {
                collectIcon.setBackgroundResource(R.drawable.favorite_gray);
                collectIcon.startAnimation(favorAnim);
                unfavoriteFeed(cancelFavoritePath, feedDetailVO.getFeedId());
            }
        } else if (id == R.id.lay_favor && feedDetailVO != null) {// 点击点赞按钮
            // The icon changes before the request; on success the handler switches it to the liked
            // icon and updates the count, while a transport failure leaves the icon as set here.
            if ("false".equals(feedDetailVO.getSupportFlag())) {
                favorIcon.setBackgroundResource(R.drawable.favor_blue);
                favorIcon.startAnimation(favorAnim);
                supportFeed(supportPath, feedDetailVO.getFeedId());
            } else {
                favorIcon.setBackgroundResource(R.drawable.favor_gray);
                favorIcon.startAnimation(favorAnim);
                unsupportFeed(cancelSupportPath, feedDetailVO.getFeedId());
            }
        } else if (id == R.id.bt_at) {// @按钮
            Intent intent = new Intent();
            intent.setClass(FeedDetailActivity.this, ContactsActivity.class);
            startActivityForResult(intent, 1);
            // Turned off before the contact picker opens so the layout pass that hides the
            // keyboard does not wipe the draft; the contact name comes back through
            // onActivityResult.
            clearInputOnLayout = false;// because insert mention will trigger onLayout changed, and clear the edit text
        } else if (id == R.id.bt_topic) {// #按钮，插入话题
            // Inserts a topic marker of type 1 with no text at the input.
            MentionInputHelper.insertMention(commentInput, 1, null);
        } else if (id == R.id.bt_support && feedDetailVO != null) {// 发送评论
            // The comment is posted against the feed's resourceId and resourceType, not feedId,
            // and the input is cleared right away; the success handler reloads the comments.
            hideKeyboard();
            publishComment(publishCommentPath, feedDetailVO.getResourceId(), commentInput.getText().toString().trim(),
                    feedDetailVO.getResourceType());
            commentInput.setText("");
        } else if (id == R.id.imgFeed) {// 点击内容图片
            Intent intent = new Intent();
            intent.setClass(FeedDetailActivity.this, ImageShowActivity.class);
            // Opens the full image URL; the inline view showed the thumbnail.
            intent.putExtra("imageUrl", feedDetailVO.getImageUrl());
            startActivity(intent);
        } else if (id == R.id.tv_delete) {
            deleteFeedMode = false;
            showPanel();
            deleteCommentButton.setText("删除评论");
            // Stores the comment for deleteComment's success handler, which removes this exact
            // object from the list.
            selectedComment = (CommentVO)v.getTag();
            selectedCommentId = selectedComment.getCommentId();
        } else if (id == R.id.tv_replay) {// replay
            showKeyboard();
            selectedComment = (CommentVO)v.getTag();
            // Overwrites any draft with a reply prefix and puts the cursor at the end. The reply
            // is sent as ordinary comment text; only the prefix names the replied user.
            replyText = "回复 " + selectedComment.getUserName() + ":";
            commentInput.setText(replyText);
            CharSequence text = commentInput.getText();
            if (text instanceof Spannable) {
                Selection.setSelection((Spannable)text, text.length());
            }
        } else if (id == R.id.btn_best) {// 设为最佳
            selectedComment = (CommentVO)v.getTag();
            selectedCommentId = selectedComment.getCommentId();
            // Posts the adopt request with the feed's resourceId as the question id and the tapped
            // comment as the answer.
            adoptBestAnswer(adoptAnswerPath, feedDetailVO.getResourceId(), selectedCommentId, selectedComment);
        } else if (id == R.id.rl_panel) {
            hidePanel();
        } else if (id == R.id.locationLout) {
            if (null != feedDetailVO) {
                Intent intent = new Intent();
                // The coordinates are strings on the feed and are converted with Double.valueOf
                // before being passed to the map screen.
                intent.putExtra("latitude", Double.valueOf(feedDetailVO.getLatitude()));
                intent.putExtra("longitude", Double.valueOf(feedDetailVO.getLongitude()));
                intent.putExtra("address", feedDetailVO.getPositionDes());
                intent.setClass(getActivity(), LocationMapActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.e("设置回调", "底部回调");
        Intent intent = new Intent();
        if (isFromPersonal) {
            sendPersonalBroadcast(0);
        } else {
            sendFeedDetailBackBroadcast(0);
        }
        setResult(-9, intent);
        finish();
    }

    /**
     * The panel is made visible before its slide-in animation starts so the animation is seen.
     */
    private void showPanel() {
        panelLayout.setVisibility(View.VISIBLE);
        panelContent.setVisibility(View.VISIBLE);
        panelContent.startAnimation(pushInAnim);
    }

    /**
     * Visibility is set to GONE before the slide-out animation starts on the panel content.
     */
    private void hidePanel() {
        panelLayout.setVisibility(View.GONE);
        panelContent.setVisibility(View.GONE);
        panelContent.startAnimation(pushOutAnim);
    }

    /**
     * Both this and hideKeyboard call toggleSoftInput with the same arguments, so each flips the
     * keyboard's current state; which one shows it depends on whether it is already up.
     */
    private void showKeyboard() {
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, 2);
    }

    private void hideKeyboard() {
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, 2);
    }

    /**
     * Posts {"feedId": id}. On code "0" it sets the favorite flag to "true" and the yellow icon;
     * an error code or a transport failure restores gray. The returned string is the resultCode
     * held when the method returns, and onClick ignores it.
     */
    private String favoriteFeed(String actionPath, String feedId) {
        jsonParams = new JSONObject();
        try {
            jsonParams.put("feedId", feedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");
                            if ("0".equals(resultCode)) {
                                Log.e("动态详情页", "收藏成功");
                                feedDetailVO.setFavoriteFlag("true");
                                collectIcon.setBackgroundResource(R.drawable.favorite_yellow);
                                favorPosition = position;

                            } else {
                                Log.e("动态详情页", "收藏失败");
                                Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                                collectIcon.setBackgroundResource(R.drawable.favorite_gray);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "收藏动态失败", Toast.LENGTH_SHORT).show();
                        collectIcon.setBackgroundResource(R.drawable.favorite_gray);
                    }

                    @Override
                    public void onFinish() {
                    }
                });

        return resultCode;
    }

    /**
     * Posts {"feedId": id}. On code "0" it sets the favorite flag to "false" and the gray icon; an
     * error code or a failure restores yellow.
     */
    private String unfavoriteFeed(String actionPath, String feedId) {
        jsonParams = new JSONObject();
        try {
            jsonParams.put("feedId", feedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");
                            if ("0".equals(resultCode)) {
                                Log.e("动态详情页", "取消收藏成功");
                                feedDetailVO.setFavoriteFlag("false");
                                collectIcon.setBackgroundResource(R.drawable.favorite_gray);
                                favorPosition = -1;
                                cancelFavorPosition = position;
                            } else {
                                Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                                collectIcon.setBackgroundResource(R.drawable.favorite_yellow);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "取消收藏动态失败", Toast.LENGTH_SHORT).show();
                        collectIcon.setBackgroundResource(R.drawable.favorite_yellow);
                    }

                    @Override
                    public void onFinish() {

                    }
                });

        return resultCode;
    }

    /**
     * Posts {"feedId": id}. On code "0" it sets the like flag to "true", shows the gray icon and
     * adds one to supportAmount.
     */
    private String supportFeed(String actionPath, String feedId) {
        jsonParams = new JSONObject();
        try {
            jsonParams.put("feedId", feedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");
                            if ("0".equals(resultCode)) {
                                Log.e("动态详情页", "点赞成功");
                                feedDetailVO.setSupportFlag("true");
                                favorIcon.setBackgroundResource(R.drawable.favor_gray);
                                supportAmount++;
                                // The label shows "赞" instead of 0; for example 0 becomes 1 and
                                // shows "1".
                                if (supportAmount == 0) {
                                    favorCountView.setText("赞");
                                } else {
                                    favorCountView.setText(supportAmount + "");
                                }

                                supportPosition = position;

                            } else {
                                Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                                favorIcon.setBackgroundResource(R.drawable.favor_blue);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "赞动态失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });

        return resultCode;
    }

    /**
     * Posts {"feedId": id}. On code "0" it sets the like flag to "false", shows the blue icon and
     * takes one off supportAmount.
     */
    private String unsupportFeed(String actionPath, String feedId) {
        jsonParams = new JSONObject();
        try {
            jsonParams.put("feedId", feedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");
                            if ("0".equals(resultCode)) {
                                Log.e("动态详情页", "取消点赞");
                                feedDetailVO.setSupportFlag("false");
                                favorIcon.setBackgroundResource(R.drawable.favor_blue);
                                supportAmount--;
                                // For example 1 becomes 0 and the label falls back to "赞".
                                if (supportAmount == 0) {
                                    favorCountView.setText("赞");
                                } else {
                                    favorCountView.setText(supportAmount + "");
                                }
                                supportPosition = -1;
                                cancelSupportPosition = position;
                            } else {
                                Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                                favorIcon.setBackgroundResource(R.drawable.favor_gray);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "取消赞动态失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                    }
                });

        return resultCode;
    }

    /**
     * Posts {"feedId": id}. On code "0" it broadcasts type 1 with the position, returns result -9
     * with the position in the extras and finishes; an error code only shows the server message.
     */
    private String deleteFeed(String actionPath, String feedId) {
        Log.e("deleteFeed===", feedId);
        jsonParams = new JSONObject();
        try {
            jsonParams.put("feedId", feedId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");
                            if ("0".equals(resultCode)) {
                                deletedPosition = position;

                                //return back for home page
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", deletedPosition);
                                intent.putExtras(bundle);
                                if (isFromPersonal) {
                                    sendPersonalBroadcast(1);
                                } else {
                                    sendFeedDetailBackBroadcast(1);
                                }
                                setResult(-9, intent);
                                finish();
                            } else {
                                Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "删除动态失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                    }
                });

        return resultCode;
    }

    /**
     * Posts commentedId, content and commentedType. On success it reloads the list through the
     * refresh path, which also ends the pull-to-refresh state; feedId here is the activity field.
     */
    private String publishComment(String actionPath, String commentedId, String content, String type) {
        jsonParams = new JSONObject();
        try {
            jsonParams.put("commentedId", commentedId);
            jsonParams.put("content", content);
            jsonParams.put("commentedType", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("发布评论", jsonParams.toString());
        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");
                            if ("0".equals(resultCode)) {
                                commentPosition = position;
                                loadComments(commentListPath, feedId, false);
                            } else {
                                Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "发布评论失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });

        return resultCode;
    }

    /**
     * Posts {"commentId": id}. On success it removes selectedComment, the object stored when the
     * delete was tapped, and lowers the count by one; with a null id the response is read but
     * nothing changes.
     */
    private String deleteComment(String actionPath, final String commentId) {
        jsonParams = new JSONObject();
        try {
            jsonParams.put("commentId", commentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");

                            if (commentId != null) {
                                if ("0".equals(resultCode)) {
                                    commentList.remove(selectedComment);
                                    commentAdapter.notifyDataSetChanged();
                                    // For example 3 becomes 2 and both count views show "2"; at 0
                                    // the bottom bar shows "0" and keeps the green icon.
                                    commentAmount--;
                                    commentCountView.setText(commentAmount + "");
                                    commentCountTitle.setText(commentAmount + "");
                                    if (commentAmount == 0) {
                                        commentCountView.setText("0");
                                        commentIcon.setBackgroundResource(R.drawable.comment_green);
                                    }
                                    deleteCommentPosition = position;
                                } else {
                                    Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "删除评论失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });

        return resultCode;
    }

    /**
     * Posts questionId and answerId. On success it moves the comment into the best-answer block,
     * then refetches the feed without the progress bar so bestAnswerId updates and the rows hide
     * their best buttons.
     */
    private String adoptBestAnswer(String actionPath, String questionId, String answerId, final CommentVO comment) {
        jsonParams = new JSONObject();
        try {
            jsonParams.put("questionId", questionId);
            jsonParams.put("answerId", answerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postEntity(this, actionPath, toHttpEntity(jsonParams), "application/json",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        super.onSuccess(statusCode, jsonObject);
                        try {
                            resultCode = jsonObject.getString("code");
                            resultMessage = jsonObject.getString("msg");
                            if ("0".equals(resultCode)) {
                                bestLayout.setVisibility(View.VISIBLE);
                                // Must run before notifyDataSetChanged so the adopted comment is
                                // already out of commentList when the rows redraw.
                                showBestComment(comment);
                                loadFeed(detailPath, feedId, false);
                                commentAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(FeedDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        resultCode = "-1";
                        Toast.makeText(FeedDetailActivity.this, "获得最佳评论失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });

        return resultCode;
    }

    /**
     * Serializes the JSON as a UTF-8 string entity so non-ASCII comment text keeps its encoding;
     * if the charset is rejected, null is returned.
     */
    private HttpEntity toHttpEntity(JSONObject jsonObject) {
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Caches one comment row's child views in the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    private final class CommentViewHolder {
        LinearLayout headerLayout;
        CircleImageView portraitView;
        TextView nameView;
        TextView timeView;
        TextView contentView;
        TextView replyView, deleteView;
        Button bestButton;
        View divider;
    }

    /**
     * Draws commentList straight from the activity field, so it reflects both the list reassigned
     * by loadComments and items removed in place.
     */
    private final class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return commentList.size();
        }

        @Override
        public Object getItem(int position) {
            return commentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; they are not stable once comments are removed.
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup p) {
            CommentViewHolder holder;

            // A new row is inflated only when the list offers none to recycle; otherwise the
            // holder stored in the tag is reused.
            if (v == null) {
                holder = new CommentViewHolder();
                v = LayoutInflater.from(FeedDetailActivity.this).inflate(R.layout.comment_item, null);
                holder.headerLayout = (LinearLayout)v.findViewById(R.id.layout_item_comment_header);
                holder.portraitView = (CircleImageView)v.findViewById(R.id.portraitFeed);
                holder.nameView = (TextView)v.findViewById(R.id.tv_name);
                holder.timeView = (TextView)v.findViewById(R.id.tv_time);
                holder.contentView = (TextView)v.findViewById(R.id.tv_content);
                holder.replyView = (TextView)v.findViewById(R.id.tv_replay);
                holder.deleteView = (TextView)v.findViewById(R.id.tv_delete);
                holder.bestButton = (Button)v.findViewById(R.id.btn_best);
                holder.divider = v.findViewById(R.id.view);
                v.setTag(holder);
            } else {
                holder = (CommentViewHolder)v.getTag();
            }

            // name
            holder.nameView.setText(commentList.get(position).getUserName());

            // time
            holder.timeView.setText(formatTime(commentList.get(position).getCommentTime()));

            // content
            holder.contentView.setText(commentList.get(position).getContent());
            // Highlighting runs after setText so it marks up the text already in the view.
            MentionHighlighter.highlight(holder.contentView, commentList.get(position).getContent(), null);
            imageLoader.displayImage(ApiUrls.getMiddleAvatarUrl(commentList.get(position).getUserId()), holder.portraitView,
                    displayOptions);
            // permit delete
            if (commentList.get(position).getUserName()
                    .equals(UserConfigManager.getInstance().getCurrentUser().getUserName())) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.deleteView.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }
            // Every bind resets listeners and tags, because a recycled row may belong to another
            // comment.
            holder.deleteView.setOnClickListener(FeedDetailActivity.this);
            holder.deleteView.setTag(commentList.get(position));
            // permit replay
            holder.replyView.setOnClickListener(FeedDetailActivity.this);
            holder.replyView.setTag(commentList.get(position));
            // 提问此处可以留言，设为最佳
            holder.bestButton.setOnClickListener(FeedDetailActivity.this);
            holder.bestButton.setTag(commentList.get(position));
            // The best button appears only on question feeds that have no best answer yet, and
            // only for the feed's author. feedDetailVO is set here because the adapter is attached
            // only on loadFeed's path with a non-null feed.
            if (feedDetailVO.getFeedType().equals(questionFeedType)) {
                if (null == feedDetailVO.getBestAnswerId()) {
                    if (feedDetailVO.getUserName()
                            .equals(UserConfigManager.getInstance().getCurrentUser().getUserName())) {
                        holder.bestButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.bestButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.bestButton.setVisibility(View.GONE);
                }
            } else {
                holder.bestButton.setVisibility(View.GONE);
            }

            // A new listener is set on each bind, capturing this row's position. Tapping the feed
            // author's own comment opens the contact detail page as contactClickListener does; any
            // other commenter opens the personal home page.
            holder.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userId = commentList.get(position).getUserId();
                    String userName = commentList.get(position).getUserName();

                    if (userId.equals(authorId)) {
                        String currentUniqueId = UserConfigManager.getInstance().getUserId4();

                        Intent intent = new Intent();
                        intent.putExtra("userId", authorId);

                        if (currentUniqueId.equals(authorId)) {
                            intent.putExtra("canSendMsg", false);
                        } else {
                            intent.putExtra("canSendMsg", true);
                        }

                        if (isFromPersonal) {
                            intent.putExtra("isFromPersonal", true);
                        }

                        if (isFromContact) {
                            intent.putExtra("isRebackFromContact", true);
                        }

                        intent.setClass(FeedDetailActivity.this, ContactDetailInfoActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("userId", userId);
                        intent.putExtra("userName", userName);
                        if (isFromContact) {
                            intent.putExtra("isFromContact", true);
                        }
                        Log.e("----userId---", commentList.get(position).getUserId());
                        Log.e("----userName---", commentList.get(position).getUserName());
                        intent.setClass(FeedDetailActivity.this, PersonalNewHomePageActivity.class);
                        startActivity(intent);
                    }
                }
            });
            // The last row gets the listview_bg background.
            if (position == getCount() - 1) {
                v.setBackgroundResource(R.drawable.listview_bg);
            }
            return v;
        }

    }
}
