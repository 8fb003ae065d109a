/*
 * Shows a grid of tabs above a pull-to-refresh WebView and loads the selected tab's URL into that
 * WebView. On creation it copies IM-path cookies from the persistent store into the WebView cookie
 * manager, builds the adapter from the intent's tab_type, and clicks the first tab 200 ms later.
 * Tabs tagged 7 or 8 instead start another instance of this activity with that tab_type. The flags
 * refreshing, loadFailed and clearHistoryPending are set by user actions and consumed by the
 * WebViewClient callbacks. Those callbacks use them to choose between the loading indicator, the
 * refresh header, the no-data tip and clearing history.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapNoDataTip;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.UnScrollGridView;
import com.neusoft.libuicustom.WebViewShareDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.jsbridge.SnapJsBridge;
import com.neusoft.snap.utils.PersistentCookieStore;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class CommonTabActivity extends NmafFragmentActivity implements OnTabSelectedListener<CommonDataInfo> {

    private SnapTitleBar titleBar;
    private UnScrollGridView tabsGrid;
    private PtrFrameLayout refreshLayout;
    private WebView webView;
    private SnapNoDataTip noDataTip;

    /**
     * Set when a pull starts and cleared in onPageFinished. While it is true the loading indicator
     * is skipped, because the pull header already shows progress.
     */
    private boolean refreshing;
    /**
     * Set by onReceivedError and consumed by onPageFinished. onPageFinished also runs after an
     * error, and without this flag it would show the failed page.
     */
    private boolean loadFailed;
    /**
     * Set on each in-place tab switch so the next history update empties the back stack, keeping
     * back navigation within the new tab.
     */
    private boolean clearHistoryPending;
    /**
     * URL of the last tab loaded in place, reloaded on pull; it is null until such a tab is
     * selected.
     */
    private String currentUrl;

    private CommonTabAdapter tabAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_tab_layout);

        initViews();
        initWebView();
        initListeners();
        initData();
    }

    private void initViews() {
        titleBar = findViewById(R.id.common_tab_title_bar);
        tabsGrid = findViewById(R.id.common_tab_tabs_layout);
        refreshLayout = findViewById(R.id.common_tab_refresh_layout);
        LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        refreshLayout.setHeaderView(headerView);
        refreshLayout.addPtrUIHandler(headerView);
        refreshLayout.setPullToRefresh(false);
        webView = findViewById(R.id.common_tab_webview);
        noDataTip = findViewById(R.id.common_tab_no_data_tip);
    }

    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        refreshLayout.setPtrHandler(new PtrHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshing = true;
                // Loads the tab's URL, so a pull returns to the tab's start page even after
                // in-page navigation.
                webView.loadUrl(currentUrl);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Pages are fetched without the cache on every load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(true);
        }
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        WebViewShareDialog share = new WebViewShareDialog();
        share.setWebView(webView);
        // Exposes SnapJsBridge to page scripts under the name "WebSnapBridge".
        webView.addJavascriptInterface(new SnapJsBridge(this, webView), "WebSnapBridge");

        // 移除系统默认注入的 JS 接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // During a pull the header already shows progress, so the loading indicator
                // appears only for tab loads and in-page navigation.
                if (!refreshing) {
                    showLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the page and shows the tip right away; onPageFinished repeats this and
                // then resets the flag.
                loadFailed = true;
                webView.setVisibility(View.GONE);
                noDataTip.showDefaultTip("点击刷新");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs whether or not a refresh is in progress, so an indicator started in
                // onPageStarted never stays up.
                hideLoading();
                if (refreshing) {
                    refreshing = false;
                    refreshLayout.refreshComplete();
                }
                if (loadFailed) {
                    webView.setVisibility(View.GONE);
                    noDataTip.showDefaultTip("点击刷新");
                    loadFailed = false;
                } else {
                    webView.setVisibility(View.VISIBLE);
                    noDataTip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing both substrings open in H5AppActivity while the current page
                // stays put. All other URLs load in this WebView. Returning true in both cases
                // stops the WebView from handling the URL itself.
                Log.d("url", url.toString());
                // 拦截URL处理
                if (url.contains("whhm") && url.contains("blog")) {
                    Intent in = new Intent(CommonTabActivity.this, H5AppActivity.class);
                    in.putExtra("H5_URL", url);
                    startActivity(in);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Clears history once per tab switch. The flag is reset first, so later updates
                // fall through to the default handling. If the WebView is null, the flag stays
                // set.
                if (clearHistoryPending) {
                    if (webView != null) {
                        clearHistoryPending = false;
                        webView.clearHistory();
                    }
                } else {
                    super.doUpdateVisitedHistory(view, url, isReload);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
        });
    }

    private void initData() {
        // Cookies are synced before any tab loads, so the first request already carries them.
        syncCookies();

        titleBar.setTitle(getIntent().getStringExtra("tab_title"));
        // tab_type defaults to 1 when the intent lacks it, and this activity itself receives tab
        // selections.
        tabAdapter = new CommonTabAdapter(getActivity(), getIntent().getIntExtra("tab_type", 1), this);
        tabsGrid.setAdapter(tabAdapter);

        // Delayed so the grid has laid out its children before the first one is clicked.
        // getChildAt takes a visible index, so adapter position 0 is converted by subtracting the
        // first visible position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabsGrid.getChildAt(0 - tabsGrid.getFirstVisiblePosition()).performClick();
            }
        }, 200);
    }

    @Override
    public void onSelected(CommonDataInfo info) {
        int tag = info.getTag();
        // Tags 7 and 8 start a new CommonTabActivity with the tag as tab_type and a matching
        // title, instead of loading a URL here.
        if (tag == 7) {
            Intent intent = new Intent(getActivity(), CommonTabActivity.class);
            intent.putExtra("tab_type", 7);
            intent.putExtra("tab_title", StringResources.getString(R.string.art_award_nj_art));
            getActivity().startActivity(intent);
            // Afterwards this screen re-clicks its own first tab, 200 ms later.
            openTabInNewActivity();
        } else if (tag == 8) {
            Intent intent = new Intent(getActivity(), CommonTabActivity.class);
            intent.putExtra("tab_type", 8);
            intent.putExtra("tab_title", StringResources.getString(R.string.art_award_jinling_art));
            getActivity().startActivity(intent);
            openTabInNewActivity();
        } else {
            // Any other tag loads in place, and history is cleared on the next update so that back
            // does not return to the previous tab.
            clearHistoryPending = true;
            currentUrl = info.getLoadUrl();
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first, and leaves the activity only when no history
        // remains.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Clicks the first tab of this activity's own grid after 200 ms, the same way initData does;
     * it does not start anything itself.
     */
    private void openTabInNewActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabsGrid.getChildAt(0 - tabsGrid.getFirstVisiblePosition()).performClick();
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released and the WebView destroyed after the base teardown.
        if (tabAdapter != null) {
            tabAdapter.release();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * 同步网页与本地的Cookie
     */
    public void syncCookies() {
        PersistentCookieStore store = new PersistentCookieStore(SnapApplication.getInstance());
        List<Cookie> websocket_cookies = new ArrayList<>();
        List<Cookie> store_cookies = store.getCookies();
        String imCookiePath = ApiUrls.getImCookiePath();
        Log.d("snap_im", "imCookiePath:" + imCookiePath);
        // Only cookies whose path exactly equals the IM cookie path are copied. A cookie with a
        // null path never matches, because equals is called on imCookiePath.
        for (Cookie cookie : store_cookies) {
            if (imCookiePath.equals(cookie.getPath())) {
                websocket_cookies.add(cookie);
                Log.d("snap_im", "websocket_cookie:" + cookie);
            }
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : websocket_cookies) {
            // Builds a string such as "sid=abc; domain=example.org" and registers it with the
            // cookie domain as the URL.
            String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
            cookieManager.setCookie(cookie.getDomain(), cookieString);
            Log.d("snap_im", "websocket_cookie_set:" + cookieString);
        }
        // On API 21 and up, flush persists the cookies. Older versions use CookieSyncManager,
        // which must be created before getInstance is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
    }
}
