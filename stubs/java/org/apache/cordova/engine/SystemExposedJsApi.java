/* Stand-in for Apache Cordova (no plain jar of it is served): the native bridge a page's cordova.js
 * calls (the WebView's _cordovaNative interface), handing each exec to the page's plugins; the
 * bridge secret is left out. */
package org.apache.cordova.engine;

import android.webkit.JavascriptInterface;

import org.apache.cordova.PluginManager;

public class SystemExposedJsApi {

    private final PluginManager pluginManager;

    public SystemExposedJsApi(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @JavascriptInterface
    public void exec(String service, String action, String callbackId, String arguments) {
        pluginManager.exec(service, action, callbackId, arguments);
    }
}
