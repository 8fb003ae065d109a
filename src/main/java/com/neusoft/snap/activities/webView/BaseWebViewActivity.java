/*
 * Hosts an H5 page in a WebView, with a title bar, a share dialog, file-upload bridging and cookie
 * copying. onCreate reads intent extras, then creates views and settings, then wires listeners.
 * That order matters because initListener uses titleBar, mWebView and mWebViewDialog, which
 * initView creates. Upload requests from the page are kept as pending callbacks and served by a
 * system content picker; onActivityResult answers them and clears them. synMainCookies and
 * synImCookies copy stored HTTP cookies for one path into the WebView's cookie manager; neither is
 * called within this class.
 */
package com.neusoft.snap.activities.webView;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.WebViewShareDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.snap.utils.PersistentCookieStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * h5容器基类，包含webview相关的设置
 */
public class BaseWebViewActivity extends NmafFragmentActivity {
    protected SnapTitleBar titleBar;
    protected WebView mWebView;
    /**
     * Set from the "H5_COOKIEIM_FLAG" extra and kept for subclasses.
     */
    protected boolean imCookieFlag = false;
    /**
     * Both come from extras. mTitle is shown only when mTitleFixFlag is true.
     */
    protected String mUrl = "", mTitle = "";
    /**
     * When true, the title bar keeps mTitle; when false, it follows the loaded page's title.
     */
    protected boolean mTitleFixFlag = false;
    /**
     * 返回时刷新任务中心
     */
    protected boolean mReturnRefreshTaskFlag = false;
    private WebViewShareDialog mWebViewDialog;
    /**
     * Pending callback for the older openFileChooser forms. It is answered once and then nulled.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for onShowFileChooser. It receives an array and is nulled after it is
     * answered.
     */
    private ValueCallback<Uri[]> mUploadMessage2;
    /**
     * A single request code serves both callbacks; onActivityResult tells them apart by which one
     * is non-null.
     */
    private static int FILECHOOSER_RESULTCODE = 1;
    protected WebSettings mWebSettings;
    /**
     * 是否是直接从主页中启动
     */
    protected boolean mIsFromHome;

    /**
     * 是否是直接从IM中启动
     */
    protected boolean mIsFromIM;

    /**
     * From the "snap_webview_clear_cache" extra. When true, the WebView loads with LOAD_NO_CACHE.
     */
    protected boolean mClearCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_base);
        // initData must run first, because initView reads mTitleFixFlag, mIsFromIM and
        // mClearCache.
        initData();
        initView();
        initListener();
    }

    private void initData(){
        Intent intent = this.getIntent();
        mUrl = intent.getStringExtra("H5_URL");
        mTitle = intent.getStringExtra("H5_TITLE");
        mTitleFixFlag = intent.getBooleanExtra("H5_TITLE_FIX_FLAG", false);
        mReturnRefreshTaskFlag = intent.getBooleanExtra("H5_RETURN_REFRESH_FLAG", false);
        imCookieFlag = intent.getBooleanExtra("H5_COOKIEIM_FLAG", false);
        if(intent.hasExtra("IS_FROM_HOME")){
            mIsFromHome = intent.getBooleanExtra("IS_FROM_HOME", false);
        }
        if(intent.hasExtra("IS_FROM_IM")){
            mIsFromIM = intent.getBooleanExtra("IS_FROM_IM", false);
        }
        mClearCache = intent.getBooleanExtra("snap_webview_clear_cache", false);
    }

    private void initListener(){
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avoids adding the same dialog fragment a second time when the share control is
                // tapped repeatedly.
                if (!mWebViewDialog.isAdded()) {
                    mWebViewDialog.show(getSupportFragmentManager(), "webview_dialog");
                }
            }
        });
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike onBackPressed, this control never steps back through web history. It
                // leaves the screen, after opening the main tab when launched from home.
                if (mIsFromHome) {
                    ContactHelper.openMainTab(getActivity());
                    finish();
                } else {
                    if (getActivity() != null) {
                        if(mReturnRefreshTaskFlag){
                            sendRefreshTaskMsg();
                        }
                        getActivity().finish();
                    }
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            // The openFileChooser overloads carry no @Override because they are not public
            // WebChromeClient API; older WebView versions call them by signature. This form always
            // asks for images.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                chooseFile("image/*");
            }

            // Ignores acceptType and offers every file type.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                chooseFile("*/*");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                if (TextUtils.isEmpty(acceptType)) {
                    acceptType = "*/*";
                }
                chooseFile(acceptType);
            }

            // Returning true tells the WebView that this activity will answer filePathCallback,
            // which onActivityResultNew does.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mUploadMessage2 != null) {
                    mUploadMessage2.onReceiveValue(null);
                }
                mUploadMessage2 = filePathCallback;
                chooseFile("*/*");
                return true;
            }

        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading();
                // The back arrow is enabled only while the WebView has history to go back to.
                titleBar.getLeftImage().setEnabled(mWebView.canGoBack());
                // Blanks the title during loading unless it is fixed; onPageFinished fills it in
                // again.
                if(!mTitleFixFlag){
                    titleBar.setTitle("");
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                titleBar.getLeftImage().setEnabled(mWebView.canGoBack());
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                hideLoading();
                if(!mTitleFixFlag) {
                    // Reads the page title 100 ms after the page finishes and puts it in the title
                    // bar.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            titleBar.setTitle(view.getTitle());
                        }
                    }, 100);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to whichever app handles ACTION_VIEW for the URL. If none exists,
                // the download is skipped.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w("snap_webview", "no app to view download", e);
                }
            }
        });

    }

    public void initView() {
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        if(mTitleFixFlag){
            titleBar.setTitle(mTitle);
        }
        if (mIsFromIM) {
            titleBar.setRightLayoutDrawable(ContextCompat.getDrawable(this,R.drawable.ticon_chat_add_group));
        }

        mWebView = (WebView)findViewById(R.id.webview);
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        // setDisplayZoomControls exists only from API 11, so older versions skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mWebSettings.setDisplayZoomControls(true);
        }
        //开启本地DOM存储
        mWebSettings.setDomStorageEnabled(true);
        if(mClearCache){
            mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // The share dialog gets the WebView, and its forward action sends the current page URL.
        mWebViewDialog = new WebViewShareDialog();
        mWebViewDialog.setWebView(mWebView);
        mWebViewDialog.setOnForwardListener(new WebViewShareDialog.OnForwardListener() {
            @Override
            public void onForward() {
                // The page's link goes as a text message to the chats chosen in the picker.
                ContactHelper.forwardMessageToContacts(getActivity(), null, null,
                        ImMessageHelper.getInstance().createTextMessage("", "", "", mWebView.getUrl()));
            }
        });
    }

    /**
     * The chooser result returns to onActivityResult with FILECHOOSER_RESULTCODE, whichever
     * callback is pending.
     */
    private void chooseFile(String acceptType) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptType);
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    /**
     * 主站的cookie可能需要转给H5环境使用
     */
    public void synMainCookies(){
        PersistentCookieStore store = new PersistentCookieStore(SnapApplication.getInstance());
        List<Cookie> imCookies = new ArrayList<>();
        List<Cookie> cookies = store.getCookies();
        String imCookiePath = ApiUrls.getUserPath();
        Log.d("snap_im", "imCookiePath:" + imCookiePath);

        for (Cookie cookie : cookies) {
            if(imCookiePath.equals(cookie.getPath())) {
                imCookies.add(cookie);
                Log.d("snap_im", "websocket_cookie:" + cookie.getName());
            }
        }
        // 初始化cookiesyncmanager
        CookieSyncManager.createInstance(this.getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Existing session cookies are removed before copying, so the WebView keeps only
        // persistent cookies plus the copied ones.
        cookieManager.removeSessionCookie();

        for (Cookie cookie : imCookies) {
            // Builds "name=value; domain=d", for example "sid=42; domain=host.example", and sets
            // it against the cookie's domain.
            StringBuilder sbCookie = new StringBuilder();
            sbCookie.append(cookie.getName());
            sbCookie.append("=");
            sbCookie.append(cookie.getValue());
            sbCookie.append("; domain=");
            sbCookie.append(cookie.getDomain());
            String cookieValue = sbCookie.toString();
            cookieManager.setCookie(cookie.getDomain(), cookieValue);
            Log.d("snap_im", "websocket_cookie_set:" + cookie.getName() + "; domain=" + cookie.getDomain());
        }
        // Flushes the copied cookies so a page loaded afterwards sends them.
        CookieSyncManager.getInstance().sync();
    }

    public void synImCookies() {
        PersistentCookieStore store = new PersistentCookieStore(SnapApplication.getInstance());
        List<Cookie> imCookies = new ArrayList<>();
        List<Cookie> cookies = store.getCookies();
        String imCookiePath = ApiUrls.getImPath();
        Log.d("snap_im", "imCookiePath:"+imCookiePath);

        for (Cookie cookie : cookies) {
            if(imCookiePath.equals(cookie.getPath())) {
                imCookies.add(cookie);
                Log.d("snap_im", "websocket_cookie:"+cookie.getName());
            }
        }
        // 初始化cookiesyncmanager
        CookieSyncManager.createInstance(this.getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();

        for (Cookie cookie : imCookies) {
            StringBuilder sbCookie = new StringBuilder();
            sbCookie.append(cookie.getName());
            sbCookie.append("=");
            sbCookie.append(cookie.getValue());
            sbCookie.append("; domain=");
            sbCookie.append(cookie.getDomain());
            String cookieValue = sbCookie.toString();
            cookieManager.setCookie(cookie.getDomain(), cookieValue);
            Log.d("snap_im", "websocket_cookie_set:"+cookie.getName() + "; domain=" + cookie.getDomain());
        }
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onBackPressed() {
        // Web history comes first. Only when it is empty does back send the optional refresh, open
        // the main tab when launched from home, and finish.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (getActivity() != null) {
                if(mReturnRefreshTaskFlag){
                    sendRefreshTaskMsg();
                }
                if(mIsFromHome) {
                    ContactHelper.openMainTab(getActivity());
                }
                finish();
            }
        }
    }

    /**
     * 发送刷新任务消息给任务中心
     */
    public void sendRefreshTaskMsg(){
        // Broadcasts ReturnFromH5Center, so listeners for that UI event can reload the task list.
        UIEvent uiEvent = new UIEvent();
        uiEvent.setType(UIEventType.ReturnFromH5Center);
        UIEventManager.getInstance().broadcast(uiEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // When neither callback is pending, this result belongs to no upload and is ignored.
            if (null == mUploadMessage && null == mUploadMessage2) {
                return;
            }
            if (null != mUploadMessage2){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){// 5.0+
                    onActivityResultNew(resultCode, data);
                }
            } else {
                // A cancelled pick or missing data answers the page with null and clears the
                // callback, so a later upload can start.
                Uri result = data == null || resultCode != RESULT_OK ? null
                        : data.getData();
                if (result == null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                } else {
                    String path = FileUtils.getPathFromUri(result);
                    if (TextUtils.isEmpty(path)) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }else {
                        Uri uri = Uri.fromFile(new File(path));
                        mUploadMessage.onReceiveValue(uri);
                        mUploadMessage = null;
                    }
                }
            }
        }
    }

    /**
     * A cancelled or empty result passes null. Multi-select fills one Uri per ClipData item, for
     * example three picked files give a length-3 array. A non-null data string is checked
     * afterwards and replaces that array with a single Uri.
     */
    private void onActivityResultNew(int resultCode, Intent data){
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        mUploadMessage2.onReceiveValue(results);
        mUploadMessage2 = null;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and the reference dropped before the activity's own teardown.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
