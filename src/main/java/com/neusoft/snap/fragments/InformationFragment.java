/*
 * Shows the information home page in a WebView with JavaScript, DOM storage and zoom enabled, and
 * exposes a SnapJsBridge to its pages as WebSnapBridge. onCreateView sets up the WebView, the
 * title bar and the error tip, then loads ApiUrls.getInformationUrl(). Links on the same http or
 * https host stay in the WebView, and other links go to the system with ACTION_VIEW. A load error
 * swaps the WebView for a tip that reloads on click. The hosting screen calls handleBackPress to
 * walk back through the WebView history.
 */
package com.neusoft.snap.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapNoDataTip;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.WebViewShareDialog;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.jsbridge.SnapJsBridge;
import com.neusoft.snap.utils.AppInitializer;

public class InformationFragment extends com.neusoft.nmaf.base.BaseFragment {

    private WebView webView;
    /**
     * onReceivedError sets this, and onPageFinished reads and clears it, because onPageFinished
     * still runs after a failed load; without the flag it would show the WebView over the error
     * tip.
     */
    private boolean hasError = false; //标记当前页面是否显示出错的页面
    private SnapTitleBar titleBar;
    private SnapNoDataTip noDataTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        AppInitializer.init();

        initWebView(view);
        initListeners();
        loadHomePage(view);
        return view;
    }


    /**
     * Returns true when it used the back press to go back one page. Otherwise it clears the
     * WebView cache, disk files included, and returns false so the caller handles the press.
     */
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }else {
            if(webView != null){
                webView.clearCache(true);
            }
            return false;
        }


    }

    public void setNetworkStatusVisible(boolean visible) {
    }


    @SuppressWarnings("deprecation")
    public void initWebView(View view) {
        titleBar = (SnapTitleBar) view.findViewById(R.id.title_bar);
        noDataTip = (SnapNoDataTip) view.findViewById(R.id.no_data_tip);
        webView = (WebView) view.findViewById(R.id.fragment_inf_webview);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setSupportZoom(true);// 支持缩放
        webSetting.setUseWideViewPort(true);// 将图片调整到适合webview的大小
        webSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSetting.setDisplayZoomControls(true);
        }
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebViewShareDialog webShareDialog = new WebViewShareDialog();
        webShareDialog.setWebView(webView);
        // The bridge is added before any page loads, so scripts on the home page can already call
        // it.
        webView.addJavascriptInterface(new SnapJsBridge(context,webView), "WebSnapBridge");
        // Removes any interfaces registered under these three names from this WebView.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading();

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;
                webView.setVisibility(View.GONE);
                noDataTip.showDefaultTip("点击刷新");
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
                if (hasError){
                    webView.setVisibility(View.GONE);
                    noDataTip.showDefaultTip("点击刷新");
                    hasError = false;
                }else {
                    webView.setVisibility(View.VISIBLE);
                    noDataTip.setVisibility(View.GONE);
                }

            }



            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch returns true, so the WebView never navigates on its own. Example: a
                // link to another path on the home host loads here, while a mailto link or a link
                // to another host goes to ACTION_VIEW; if no app can handle it, the exception is
                // printed and the tap does nothing.
                if (isInformationHost(url)) {
                    view.loadUrl(url);// 根据传入的参数再去加载新的网页
                    return true; // 表示当前WebView可以处理打开新网页的请求，不用借助系统浏览器
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

        });

    }

    private boolean isInformationHost(String url) {
        if (url == null) {
            return false;
        }
        // Compares only scheme and host, ignoring case; port and path are ignored, so http and
        // https on the home host both match. A null URL, a non-web scheme or a URL without a host
        // returns false.
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = target.getHost();
        String homeHost = Uri.parse(ApiUrls.getInformationUrl()).getHost();
        return host != null && host.equalsIgnoreCase(homeHost);
    }

    public void initListeners(){
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users open MineFragment; everyone else is sent to LoginActivity.
                if (ImHelper.isLoggedIn()) {
                    ContactHelper.openFragmentPage(getActivity(),
                            MineFragment.class, null);
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        noDataTip.setTipsClickListener(new SnapNoDataTip.OnTipClickListener() {
            @Override
            public void onTipClick() {
                if (webView != null){
                    // reload repeats the current request, which after a failure is the page that
                    // failed.
                    webView.reload();
                }
            }
        });

    }

    /**
     * 显示主页面
     * @param view
     */
    public void loadHomePage(View view){

        webView.loadUrl(ApiUrls.getInformationUrl());

    }

}
