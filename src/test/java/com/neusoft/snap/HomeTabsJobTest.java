package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.nanjingwenlian.commontab.CommonTabData;
import com.neusoft.snap.nanjingwenlian.commontab.search.flowlayout.commonsearch.CommonSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The home, wisdom-art and network tabs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
    }

    @Test
    public void homeTabShowsChannelsTheNoticeAndSearchesTheNews() throws Exception {
        toMainTabsAsGuest();
        assertEquals(CommonTabData.mainUrls[0], loadedUrl("main_page_webview"));
        assertTrue(screens.tap("文艺资讯"));
        assertEquals(CommonTabData.mainUrls[2], loadedUrl("main_page_webview"));

        assertTrue(screens.tap("notice_layout"));
        assertTrue(screens.top() instanceof H5AppActivity);
        assertTrue(loadedUrl("webview").startsWith("http://portal.example/microinfo/index/"));
        screens.back();

        assertTrue(screens.tap("搜索"));
        assertTrue("search needs a login", screens.top() instanceof LoginActivity);
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("搜索"));
        assertTrue(screens.top() instanceof CommonSearchActivity);

        screens.type("search_edit", "没有这篇");
        assertEquals(View.VISIBLE, screens.find("search_no_result_tv").getVisibility());
        screens.type("search_edit", "书画");
        assertEquals(2, ((ListView) screens.find("search_list")).getCount());
        assertEquals(View.GONE, screens.top().findViewById(com.artnchina.njwl.R.id.search_no_result_tv).getVisibility());
        TextView first = (TextView) ((ListView) screens.find("search_list")).getChildAt(0)
                .findViewById(com.artnchina.njwl.R.id.seacrh_blog_title_tv);
        assertEquals("newest first", "评金陵书画展的新意", first.getText().toString());

        assertTrue(screens.tap("评金陵书画展的新意"));
        assertTrue(screens.top() instanceof H5AppActivity);
        String url = loadedUrl("webview");
        assertTrue(url, url.startsWith("http://news.example/njwlmicro/blog/b3?urlToken="));
        assertEquals("zhangsan", server.portal.tokens.get(url.substring(url.indexOf('=') + 1)));
    }

    private String loadedUrl(String webViewId) {
        return shadowOf((WebView) screens.find(webViewId)).getLastLoadedUrl();
    }

    /** First start: the guide, the main tabs as a guest, the privacy notice accepted. */
    private void toMainTabsAsGuest() throws Exception {
        screens.launch();
        screens.settle(2000);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        assertTrue(screens.top() instanceof MainTabActivity);
    }

    private void logIn(String user, String password) throws Exception {
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
    }
}
