/*
 * Shows a home page made of a title bar, a tab grid, a notice banner and a WebView that displays
 * the selected tab's page. onCreateView builds everything in a fixed order: the views are looked
 * up first, because initWebView, initListeners and initGrid all use those fields. Tab selection
 * arrives through onSelected, which stores the tab's URL in pageUrl and loads it. Pull-to-refresh
 * loads pageUrl again, and the tap-to-retry tip reloads whatever page the WebView currently holds.
 * The WebViewClient reads two shared flags, refreshing and loadFailed, to choose between the
 * loading overlay, the pull header, the page and the error tip.
 */
package com.neusoft.snap.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapNoDataTip;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.UnScrollGridView;
import com.neusoft.libuicustom.WebViewShareDialog;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.jsbridge.SnapJsBridge;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.nanjingwenlian.commontab.CommonDataInfo;
import com.neusoft.snap.nanjingwenlian.commontab.CommonTabAdapter;
import com.neusoft.snap.nanjingwenlian.commontab.OnTabSelectedListener;
import com.neusoft.snap.nanjingwenlian.commontab.search.flowlayout.commonsearch.CommonSearchActivity;
import com.neusoft.snap.utils.AppInitializer;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MainPageFragment extends BaseFragment implements OnTabSelectedListener<CommonDataInfo> {
    private SnapTitleBar titleBar;// 标示顶部


    protected String currentTab = "now";

    private UnScrollGridView gridView;//grid对象
    private WebView webView;
    private SnapNoDataTip noDataTip;

    private RelativeLayout noticeLayout;

    private CircleImageView noticeIcon;
    private TextView noticeTitle;
    private TextView noticeContent;

    //加载失败标志
    private boolean loadFailed = false;

    private CommonTabAdapter gridAdapter;

    private PtrFrameLayout refreshLayout;
    /**
     * True only from the moment a pull gesture starts a load until onPageFinished; while it is
     * set, page loads skip the full-screen loading indicator because the pull header already shows
     * progress.
     */
    private boolean refreshing = false;
    private View dividerLine;

    //grid图片对象
    private DisplayImageOptions imageOptions;

    /**
     * URL of the last selected tab; it stays null until onSelected runs, and pull-to-refresh loads
     * it unchanged.
     */
    private String pageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_page_layout, container, false);

        AppInitializer.init();

        //初始化视图
        initViews(rootView);

        //初始化webview
        initWebView();

        //初始化监听器
        initListeners();

        //初始GRID对象
        initGrid();

        return rootView;
    }

    //初始化视图
    private void initViews(View rootView) {

        titleBar = (SnapTitleBar) rootView.findViewById(R.id.main_page_title_bar);
        gridView = (UnScrollGridView) rootView.findViewById(R.id.main_page_grid_layout);

        refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.main_page_pull_refresh_layout);
        // The same header view is installed as the visible header and registered as a UI handler,
        // so it receives the pull and refresh state changes it has to draw.
        LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        refreshLayout.setHeaderView(headerView);
        refreshLayout.addPtrUIHandler(headerView);
        refreshLayout.setPullToRefresh(false);

        dividerLine = rootView.findViewById(R.id.divider_line);

        webView = (WebView) rootView.findViewById(R.id.main_page_webview);
        noDataTip = (SnapNoDataTip) rootView.findViewById(R.id.main_page_no_data_tip);

        noticeLayout = (RelativeLayout) rootView.findViewById(R.id.notice_layout);
        noticeIcon = (CircleImageView) rootView.findViewById(R.id.notice_icon_img);
        noticeIcon.setDrawType(1);
        noticeTitle = (TextView) rootView.findViewById(R.id.notice_title_tv);
        noticeContent = (TextView) rootView.findViewById(R.id.notice_content_tv);

    }

    //初始化WebView
    private void initWebView() {
        //设置无缓存
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);//适应屏幕
        // LOAD_NO_CACHE makes each load fetch from the network, so tab switches and pulls show
        // current content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(true);
        }


        settings.setDomStorageEnabled(true);

        WebViewShareDialog dialog = new WebViewShareDialog();
        dialog.setWebView(webView);


        //设置交互
        webView.addJavascriptInterface(new SnapJsBridge(context, webView), "WebSnapBridge");

        //去除access漏洞的警告
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        //加web监听器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A pull-to-refresh already shows its own header, so the loading overlay is raised
                // only for other loads.
                if (!refreshing) {
                    showLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This only flags the failure and shows the tip. onPageFinished reads the flag,
                // shows the error state again and then resets it, so the next load starts clean.
                loadFailed = true;
                webView.setVisibility(View.GONE);
                noDataTip.showDefaultTip("点击刷新");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for successful and failed loads alike: the overlay is hidden and any
                // pending pull refresh is completed before the page or the tip is chosen.
                hideLoading();
                if (refreshing) {
                    refreshing = false;
                    refreshLayout.refreshComplete();
                }

                // Example: a tab load fails, onReceivedError sets loadFailed, and here the WebView
                // stays hidden, the tip shows and loadFailed goes back to false. Tapping the tip
                // reloads; if that load finishes without error, the else branch shows the page
                // again.
                if (loadFailed) {
                    webView.setVisibility(View.GONE);
                    noDataTip.showDefaultTip("点击刷新");
                    loadFailed = false;
                } else {
                    webView.setVisibility(View.VISIBLE);
                    noDataTip.setVisibility(View.GONE);
                }
            }

            // Cancelling the handler stops the load on any certificate error, so such pages are
            // not rendered.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 不接受证书错误
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The hit test describes the element last touched. A link or linked image tapped
                // by the user opens in a separate H5AppActivity with an empty title, while other
                // navigations, such as redirects or script-driven loads, stay in this WebView.
                // Returning true in both branches means the WebView does not continue the original
                // navigation by itself.
                if (view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || view.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    //H5APP启动
                    Intent ToH5Intent = new Intent(getActivity(), H5AppActivity.class);
                    ToH5Intent.putExtra("H5_URL", url);
                    ToH5Intent.putExtra("H5_TITLE", "");
                    getActivity().startActivity(ToH5Intent);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        //加调解器
        webView.setWebChromeClient(new WebChromeClient() {
        });

    }

    //初始化各监听器
    private void initListeners() {

        //标题栏
         titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user's own page when logged in; otherwise it opens the login screen.
                if (ImHelper.isLoggedIn()) {
                    ContactHelper.openFragmentPage(getActivity(), MineFragment.class, null);
                } else {
                    //打开登录界面
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });

         titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search also requires a login; without one, the login screen opens instead.
                if (ImHelper.isLoggedIn()) {
                    openSearch();
                } else {
                    //打开登录界面
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });

        //加刷新监听
        refreshLayout.setPtrHandler(new PtrHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The flag is set before loadUrl so that onPageStarted for this load sees it and
                // skips the overlay; onPageFinished clears it and ends the pull animation.
                refreshing = true;
                webView.loadUrl(pageUrl);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Whether a pull may start is left to PtrContentChecker, which is given the frame,
                // content and header views.
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
            }
        });

        //公告点击事件
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击跳转
                Intent toHtml = new Intent(context, H5AppActivity.class);
                // Opens a fixed notice page in H5AppActivity, independent of the selected tab.
                toHtml.putExtra("H5_URL",
                        "http://portal.example/microinfo/index/%E9%A6%96%E9%A1%B5%E9%80%9A%E7%9F%A5%E5%85%AC%E5%91%8A?groupId=portal_microinfo");
                startActivity(toHtml);
            }
        });

        //点击刷新跟踪事件
        noDataTip.setTipsClickListener(new SnapNoDataTip.OnTipClickListener() {
            @Override
            public void onTipClick() {
                // reload repeats the WebView's current page rather than pageUrl, so it also covers
                // a page reached by in-place navigation.
                if (webView != null) {
                    webView.reload();
                }
            }
        });

    }

    /**
     * 打开搜索界面，跳转到常用搜索界面
     */
    private void openSearch() {
        final Intent intent = new Intent(getActivity(), CommonSearchActivity.class);
        startActivity(intent);
    }

    //初始化TAB栏
    private void initGrid() {
        // The adapter is given this fragment as its OnTabSelectedListener; onSelected below is
        // where a tab's URL reaches the WebView.
        gridAdapter = new CommonTabAdapter(getActivity(), 0,this);

        gridView.setAdapter(gridAdapter);

        //默认刷新第一个
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // 0 - firstVisiblePosition is the child index of item 0. With the grid at the top
                // it is 0. If item 0 were scrolled off, say with first visible position 2, the
                // index is -2, getChildAt returns null and no click happens. The 500 ms delay
                // leaves time for the grid to lay out children after setAdapter.
                if (gridView != null && gridView.getChildAt(0 - gridView.getFirstVisiblePosition()) != null) {
                    gridView.getChildAt(0 - gridView.getFirstVisiblePosition()).performClick();
                }
            }
        }, 500);


        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .showImageOnLoading(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public void onSelected(CommonDataInfo data) {
        // A null selection is ignored, leaving pageUrl and the current page as they were.
        if (data!=null){
            pageUrl = data.getLoadUrl();
            webView.loadUrl(pageUrl);
        }
    }

    public void reloadPage() {
        if (webView != null) {
            // clearCache(true) also removes disk files, so the reload fetches every resource
            // again.
            webView.clearCache(true);
            webView.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume to the WebView so page activity resumes along with the
        // screen.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the fragment's pause to the WebView so page activity pauses along with the
        // screen.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The WebView is detached from its parent before destroy() and before
            // super.onDestroyView(), so the view hierarchy no longer refers to a destroyed view.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroyView();
    }

}
