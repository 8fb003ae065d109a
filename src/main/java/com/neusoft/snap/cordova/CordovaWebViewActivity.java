package com.neusoft.snap.cordova;

import android.os.Bundle;

import com.neusoft.snap.activities.webView.BaseWebViewActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemExposedJsApi;

/**
 * Web container of the pages built for the Cordova bridge (e.g. official-account articles). The
 * subclass decides what to load: it sets mUrl and the title, copies the IM cookies when the page
 * needs the session, and calls loadUrl. The page's cordova.js reaches the plugins that
 * res/xml/config.xml names through the WebView's native bridge (_cordovaNative).
 */
public class CordovaWebViewActivity extends BaseWebViewActivity implements CordovaInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        mWebView.addJavascriptInterface(new SystemExposedJsApi(new PluginManager(this, parser.getPluginEntries())),
                "_cordovaNative");
    }

    public void loadUrl(String url) {
        mUrl = url;
        mWebView.loadUrl(url);
    }
}
