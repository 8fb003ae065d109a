/*
 * Checks the app's web pages through its screens against the stub server. The first test covers
 * the app-center page loading with the IM session cookie and its title, a file chooser, a download
 * handoff and the share menu. The second covers page scripts calling the JS bridge and the Cordova
 * plugin. The third checks the share menu surviving an activity recreate. Each test logs in from
 * the network tab; @Before resets static IM flags and the stored URL token, and @After logs out,
 * because those statics outlive one test in this process. Robolectric shadows expose the WebView's
 * callbacks and the started activities, so tests call callbacks directly and read the intents they
 * produce.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.officialAccounts.ArticleDetailActivity;
import com.neusoft.snap.activities.webView.CommunityActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.onlinedisk.detail.FileDetailActivity;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.vo.FileVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.Im;
import stub.StubServer;

/** The web pages and their bridges, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobTest {

    private StubServer server;
    private Screens screens;
    /**
     * Filled by the file-chooser callback in the first test; it is a field because the anonymous
     * callback cannot assign a local variable.
     */
    private Uri[] chosen;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        screens = AppSession.open();
        // the IM flags and the app's preferences are kept in statics across the tests of this process
        ImHelper.setLoggedIn(false);
        ImHelper.setImLogined(false);
        // Clearing the stored URL token makes each test start with none, so a token seen later
        // comes from that test's own login.
        AppPreferences.getInstance().setOhwyaaToken("");
    }

    @After
    public void stop() throws Exception {
        // the IM socket and its subscriptions are statics of the process: the next test's user logs in anew
        AppSession.logOut(screens);
    }

    @Test
    public void pageOpensWithTheImSessionTitleShareMenuFileChooserAndDownload() throws Exception {
        logInFromTheNetworkTab("zhangsan", "zs123456");
        assertTrue(screens.tap("添加应用"));
        assertTrue(screens.top() instanceof H5AppActivity);
        WebView webView = (WebView) screens.find("webview");
        assertEquals("https://cloud.example/snap-app-im/webim/mobile/personal/appcenter?username=zhangsan&rootid=njwl",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("应用中心", ((TextView) screens.find("title")).getText().toString());
        // The page's cookie for the webim path must carry the token of the user's most recent IM
        // session on the stub server, tying the page to the same login.
        String cookies = CookieManager.getInstance().getCookie("https://cloud.example/snap-app-im/webim/mobile/");
        List<Im.ImSession> sessions = server.im.sessions("zhangsan");
        assertTrue(cookies, cookies.contains("IMSESSIONID=" + sessions.get(sessions.size() - 1).token));

        Activity page = screens.top();
        // Calling the chrome client's file chooser directly must make the page start a chooser
        // intent for a result; the callback stores whatever Uri array comes back.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen = value;
            }
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        // Delivering RESULT_OK with a data Uri back to the page must hand exactly that Uri to the
        // callback, as the first element.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0]);

        String download = "https://cloud.example/snap-engine-file/file/download/7";
        // A download the page starts is handed to an outside viewer as an ACTION_VIEW intent with
        // the same URL, rather than being downloaded in the app.
        shadowOf(webView).getDownloadListener().onDownloadStart(download, "", "", "application/pdf", 10);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(download, view.getDataString());

        assertTrue(screens.tap("更多"));
        assertTrue(screens.tap("微信好友"));
        // The share goes through WeChat, whose reply comes back through the app's entry screen and
        // raises the success toast; afterwards the page must still be on top.
        assertEquals("WeChat answers through the app's entry screen", "发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.top() instanceof H5AppActivity);

        // Back out of the page, then the community entry on the wisdom-art tab must open its own
        // webview screen on the community URL.
        assertTrue(screens.tap("left_layout"));
        assertTrue(screens.tap("btn_wisdom_art"));
        assertTrue(screens.tap("文艺社区"));
        assertTrue(screens.top() instanceof CommunityActivity);
        assertEquals("https://cloud.example/snap-app-im/webim/mobile/community", shadowOf((WebView) screens.find("webview")).getLastLoadedUrl());
    }

    @Test
    public void pagesCallTheJsBridgeAndTheCordovaPlugin() throws Exception {
        logInFromTheNetworkTab("wangwu", "ww123456");
        assertTrue(screens.tap("btn_information"));
        WebView home = (WebView) screens.find("main_page_webview");
        // screens.js calls a bridge method as a page script would; the bridge answers by loading a
        // javascript: URL that passes the token to snap_jsdk_sendToken.
        assertTrue(screens.js("WebSnapBridge.snap_jsdk_getToken", ""));
        String js = shadowOf(home).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:snap_jsdk_sendToken('{\"token\":\""));
        // The token is cut from between the first :" and the closing "} of that URL, and the stub
        // portal must map it back to the logged-in user.
        assertEquals("wangwu", server.portal.tokens.get(js.substring(js.indexOf(":\"") + 2, js.indexOf("\"}"))));

        // A plain URL pushed through the bridge opens in a webview screen. An object with
        // parameter and title opens H5AppActivity, and its title bar must show the percent-encoded
        // title decoded.
        assertTrue(screens.js("WebSnapBridge.snap_jsdk_push", "\"http://news.example/njwlmicro/blog/b1\""));
        assertEquals("http://news.example/njwlmicro/blog/b1", shadowOf((WebView) screens.find("webview")).getLastLoadedUrl());
        screens.back();
        assertTrue(screens.js("WebSnapBridge.snap_jsdk_push", "{\"parameter\":\"http://news.example/njwlmicro/blog/b2\",\"title\":\"%E8%B5%84%E8%AE%AF\"}"));
        assertTrue(screens.top() instanceof H5AppActivity);
        assertEquals("资讯", ((TextView) screens.find("title")).getText().toString());

        // A share requested by the page and sent to QQ must end with the success toast.
        assertTrue(screens.js("WebSnapBridge.snap_jsdk_share", "{\"title\":\"金陵书画展开幕\",\"brief\":\"展出作品二百余件\",\"url\":\"http://news.example/njwlmicro/blog/b2\"}"));
        assertTrue(screens.tap("QQ"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // fileDownload builds a FileVO from the page's fields, and the two asserts show how. The
        // name joins fileName and fileType with a dot. The relative download path gets the file
        // server's base URL in front.
        assertTrue(screens.js("WebSnapBridge.fileDownload", "{\"fileId\":\"f1\",\"fileName\":\"章程\",\"fileType\":\"pdf\",\"fileDownloadUrl\":\"/snap-engine-file/mobile/file/download?fileId=f1\",\"fileSize\":\"16\"}"));
        assertTrue(screens.top() instanceof FileDetailActivity);
        FileVO file = (FileVO) screens.top().getIntent().getSerializableExtra("file");
        assertEquals("章程.pdf", file.getName());
        assertEquals("http://fileserver.example/snap-engine-file/mobile/file/download?fileId=f1", file.getDownloadUrl());
        assertTrue(screens.tap("下载"));
        // The download runs in the background, so the latest toast is polled for up to 10 s.
        AppSession.until(screens, "the page's file downloaded", 10000, () -> "文件下载成功".equals(ShadowToast.getTextOfLatestToast()));
        screens.back();

        // an official account's article page: its cordova.js calls the plugin config.xml names
        screens.back();
        assertTrue(screens.tap("btn_conversation"));
        // The official account's conversation and its article arrive from the server, so each is
        // awaited for up to 15 s before it is tapped.
        AppSession.until(screens, "文联通知", 15000, () -> screens.find("文联通知") != null);
        assertTrue(screens.tap("文联通知"));
        AppSession.until(screens, "书画联展开幕", 15000, () -> screens.find("书画联展开幕") != null);
        assertTrue(screens.tap("书画联展开幕"));
        AppSession.await(screens, ArticleDetailActivity.class);
        // The exec string gives service, action, callback id and a JSON array of arguments. The
        // first argument's sel picks the bridge function, here push, so the plugin must open
        // H5AppActivity on the parameter URL.
        assertTrue(screens.js("_cordovaNative.exec", "SnapCallBridge htmlParameterData SnapCallBridge1 "
                + "[{\"sel\":\"snap_jsdk_push\",\"parameter\":\"http://news.example/njwlmicro/blog/b3\"}]"));
        assertTrue(screens.top() instanceof H5AppActivity);
        assertEquals("http://news.example/njwlmicro/blog/b3", shadowOf((WebView) screens.find("webview")).getLastLoadedUrl());
        screens.back();
        // A share through the plugin, sent to Weibo, is checked by the last line logged under
        // WbShareHandler, which must name the shared URL.
        assertTrue(screens.js("_cordovaNative.exec", "SnapCallBridge htmlParameterData SnapCallBridge2 "
                + "[{\"sel\":\"snap_jsdk_share\",\"parameter\":{\"title\":\"评论\",\"url\":\"http://news.example/njwlmicro/blog/b3\"}}]"));
        assertTrue(screens.tap("微博"));
        List<ShadowLog.LogItem> weibo = ShadowLog.getLogsForTag("WbShareHandler");
        assertEquals("share sent: http://news.example/njwlmicro/blog/b3", weibo.get(weibo.size() - 1).msg);
    }

    @Test
    public void shareMenuStaysOpenWhenThePhoneTurns() throws Exception {
        logInFromTheNetworkTab("zhangsan", "zs123456");
        assertTrue(screens.tap("添加应用"));
        assertTrue(screens.tap("更多"));
        // the phone turns: the page and its open share menu are made anew
        screens.top().recreate();
        screens.settle(1000);
        assertTrue(screens.top() instanceof H5AppActivity);
        assertTrue(screens.tap("微信好友"));
        List<ShadowLog.LogItem> wechat = ShadowLog.getLogsForTag("WXAPI");
        assertTrue("the page's link is shared", wechat.get(wechat.size() - 1).msg
                .endsWith(" https://cloud.example/snap-app-im/webim/mobile/personal/appcenter?username=zhangsan&rootid=njwl"));
    }

    /** Logged in, on the network tab. */
    private void logInFromTheNetworkTab(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
        assertTrue(screens.tap("btn_network_wenlian"));
    }
}
