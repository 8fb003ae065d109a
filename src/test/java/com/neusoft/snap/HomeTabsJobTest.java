/*
 * Drives the app's main tab screens under Robolectric through the Screens helper and checks the
 * results against a shared stub server. Each test reads which activity is on top, which URL a
 * WebView last loaded and what the stub recorded. start() resets the static IM flags and the
 * stored token before each test, so every test begins as a logged-out guest. stop() closes the IM
 * connection after each test. Every test first walks the first-start guide as a guest through
 * toMainTabsAsGuest, and calls logIn when a screen sends it to LoginActivity; pull fakes a finger
 * drag to trigger pull-to-refresh.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.WenLianOrgIntroduceActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.webView.FeedbackActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.jsbridge.SnapJsBridge;
import com.neusoft.snap.nanjingwenlian.commontab.CommonTabActivity;
import com.neusoft.snap.nanjingwenlian.commontab.CommonTabData;
import com.neusoft.snap.nanjingwenlian.commontab.search.flowlayout.commonsearch.CommonSearchActivity;
import com.neusoft.snap.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stub.Portal;
import stub.StubServer;

/** The home, wisdom-art and network tabs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        // The tests both read this server's recorded state (tokens, organisations) and change it,
        // so any change must be put back before the test ends.
        server = StubServer.get();
        screens = AppSession.open();
        // the IM flags and the app's preferences are kept in statics across the tests of this process
        ImHelper.setLoggedIn(false);
        ImHelper.setImLogined(false);
        // An empty token makes the session a guest's; the home page's token check below depends on
        // it.
        AppPreferences.getInstance().setOhwyaaToken("");
    }

    @After
    public void stop() {
        // the IM socket is a static of the process: the next test starts without it
        ImHelper.close();
    }

    @Test
    public void homeTabShowsChannelsTheNoticeAndSearchesTheNews() throws Exception {
        toMainTabsAsGuest();
        // As a guest the home tab's WebView opens on the first entry of the main channel URLs.
        assertEquals(CommonTabData.mainUrls[0], loadedUrl("main_page_webview"));
        WebView home = (WebView) screens.find("main_page_webview");
        ((SnapJsBridge) shadowOf(home).getJavascriptInterface("WebSnapBridge")).snap_jsdk_getToken("");
        // Lets the bridge's reply run on the main looper before the loaded URL is read.
        screens.settle(500);
        assertEquals("a guest's page gets no token", "javascript:snap_jsdk_sendToken('{\"token\":\"\"}')", loadedUrl("main_page_webview"));
        assertTrue(screens.tap("文艺资讯"));
        // The tapped channel is the third entry, so mainUrls[2] rather than [1] is expected.
        assertEquals(CommonTabData.mainUrls[2], loadedUrl("main_page_webview"));

        assertTrue(screens.tap("btn_org"));
        assertTrue(screens.tap("南京市作家协会"));
        assertTrue(screens.top() instanceof WenLianOrgIntroduceActivity);
        assertEquals("南京市作家协会", ((TextView) screens.find("title")).getText().toString());
        assertTrue(((TextView) screens.find("org_introduce_tv")).getText().length() > 10);
        screens.back();
        // Goes back to the information tab, because the notice row lives there and not on the
        // organisation tab.
        assertTrue(screens.tap("btn_information"));

        assertTrue(screens.tap("notice_layout"));
        assertTrue(screens.top() instanceof H5AppActivity);
        assertTrue(loadedUrl("webview").startsWith("http://portal.example/microinfo/index/"));
        screens.back();

        assertTrue(screens.tap("搜索"));
        assertTrue("search needs a login", screens.top() instanceof LoginActivity);
        // logIn returns only once MainTabActivity is back on top, so the search button has to be
        // tapped again.
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("搜索"));
        assertTrue(screens.top() instanceof CommonSearchActivity);

        // A query with no match must show the no-result text; the next query then checks that it
        // hides again.
        screens.type("search_edit", "没有这篇");
        assertEquals(View.VISIBLE, screens.find("search_no_result_tv").getVisibility());
        screens.type("search_edit", "书画");
        assertEquals(2, ((ListView) screens.find("search_list")).getCount());
        assertEquals(View.GONE, screens.top().findViewById(com.artnchina.njwl.R.id.search_no_result_tv).getVisibility());
        // Child 0 is the first row the list has laid out, which is the newest matching article.
        TextView first = (TextView) ((ListView) screens.find("search_list")).getChildAt(0)
                .findViewById(com.artnchina.njwl.R.id.seacrh_blog_title_tv);
        assertEquals("newest first", "评金陵书画展的新意", first.getText().toString());

        assertTrue(screens.tap("评金陵书画展的新意"));
        assertTrue(screens.top() instanceof H5AppActivity);
        String url = loadedUrl("webview");
        assertTrue(url, url.startsWith("http://news.example/njwlmicro/blog/b3?urlToken="));
        // The token after the first '=' must map to the logged-in user in the stub portal's token
        // table; the path before it holds no '='.
        assertEquals("zhangsan", server.portal.tokens.get(url.substring(url.indexOf('=') + 1)));
    }

    @Test
    public void wisdomArtOpensChannelPagesAndLoadsTheUsersAppsOnPull() throws Exception {
        toMainTabsAsGuest();
        assertTrue(screens.tap("btn_wisdom_art"));
        assertTrue(screens.tap("红色文艺"));
        assertTrue(screens.top() instanceof CommonTabActivity);
        // Gives CommonTabActivity time to load its first channel before its URL is read.
        screens.settle(500);
        assertEquals(CommonTabData.redUrls[0], loadedUrl("common_tab_webview"));
        assertTrue(screens.tap("作品展示"));
        assertEquals(CommonTabData.redUrls[1], loadedUrl("common_tab_webview"));
        // The head's left button returns to MainTabActivity.
        assertTrue(screens.tap("left_layout"));
        assertTrue(screens.top() instanceof MainTabActivity);

        pull("wisdom_art_refresh_layout");
        // A guest's refresh must not drop the built-in entries.
        assertTrue("a guest's pull keeps the built-in entries", screens.find("红色文艺") != null);
        assertTrue(screens.tap("文艺社区"));
        assertTrue("the community needs a login", screens.top() instanceof LoginActivity);
        logIn("lisi", "ls123456");
        assertTrue(screens.tap("btn_wisdom_art"));
        pull("wisdom_art_refresh_layout");
        // Polls every 300 ms until the built-in entry is gone, and fails once 20 s have passed.
        for (long end = System.currentTimeMillis() + 20000; screens.find("红色文艺") != null; screens.settle(300)) {
            assertTrue("the user's apps replace the built-in entries within 20 s", System.currentTimeMillis() < end);
        }
        assertTrue(screens.tap("作品库"));
        assertTrue(screens.top() instanceof H5AppActivity);
        // The opened URL carries the user id and the app's own token.
        assertEquals("http://service.example/uniamms-search/works.html?userId=lisi&token=app_works", loadedUrl("webview"));
        assertEquals("作品库", ((TextView) screens.find("title")).getText().toString());
    }

    @Test
    public void networkTabListsAppsByOrganisationAndOpensThem() throws Exception {
        toMainTabsAsGuest();
        assertTrue(screens.tap("btn_network_wenlian"));
        assertTrue("the network tab needs a login", screens.top() instanceof LoginActivity);
        logIn("lisi", "ls123456");
        assertTrue(screens.tap("btn_network_wenlian"));
        // Gives the network tab time to load its organisations, apps and banner.
        screens.settle(1000);

        // This view group counts the banner's pictures; the settings the stub serves hold two.
        assertEquals("the settings' two banner pictures", 2,
                ((ViewGroup) screens.find("banner_view").findViewById(com.artnchina.njwl.R.id.viewGroup)).getChildCount());
        // the banner turns every 3 s; the page it leaves behind is taken off the pager
        screens.settle(4000);
        assertEquals("the shown page and its two neighbours", 3, ((ViewGroup) screens.find("pager_banner")).getChildCount());
        assertEquals("the nearest organisation first", "创作研究部", ((TextView) screens.find("orgNameTextView")).getText().toString());
        assertTrue(screens.find("作品库") != null);
        // The first organisation has no feedback app, while the second one checked below does.
        assertNull(screens.find("意见反馈"));
        assertEquals("lisi administers it", View.VISIBLE, screens.find("task_manage_layout").getVisibility());
        assertNull("and has no personal apps there", screens.find("task_add_layout"));

        // Opens the organisation picker and switches to the second organisation, whose apps and
        // admin rights differ.
        assertTrue(screens.tap("layoutOrg"));
        assertTrue(screens.tap("南京市文联"));
        assertEquals("南京市文联", ((TextView) screens.find("orgNameTextView")).getText().toString());
        assertNull(screens.find("作品库"));
        assertNull(screens.find("task_manage_layout"));

        assertTrue(screens.tap("项目申报"));
        assertEquals("http://service.example/uniamms-search/apply.html?userId=lisi&token=app_apply", loadedUrl("webview"));
        screens.back();
        assertTrue(screens.tap("意见反馈"));
        assertTrue(screens.top() instanceof FeedbackActivity);
        screens.back();
        assertTrue(screens.tap("添加应用"));
        assertEquals("https://cloud.example/snap-app-im/webim/mobile/personal/appcenter?username=lisi&rootid=njwl", loadedUrl("webview"));
        assertEquals("应用中心", ((TextView) screens.find("title")).getText().toString());

        // the chosen organisation gone from the list: the reload on return shows the first one left
        Portal.Org chosen = server.portal.orgs.remove(0);
        try {
            screens.back();
            // until polls the condition while settling, and fails with the message once 10 s have
            // passed.
            AppSession.until(screens, "the first organisation left within 10 s", 10000,
                    () -> "创作研究部".equals(((TextView) screens.find("orgNameTextView")).getText().toString()));
        } finally {
            server.portal.orgs.add(0, chosen);
        }
    }

    @Test
    public void aLoneBackLongAfterTheExitPromptPromptsAgain() throws Exception {
        toMainTabsAsGuest();
        assertTrue(screens.tap("btn_org"));
        MainTabActivity main = (MainTabActivity) screens.top();
        // Reads the activity's private flag by reflection, so the test waits for the lapse itself
        // instead of sleeping a fixed time.
        Field pressed = MainTabActivity.class.getDeclaredField("backPressedOnce");
        pressed.setAccessible(true);
        // each prompt lapses after 2 s, the first and the later ones alike
        for (int i = 0; i < 2; i++) {
            screens.back();
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            // Waits until the flag is back to false, which is what lets the next press prompt
            // again.
            AppSession.until(screens, "prompt " + (i + 1) + " lapses within 5 s", 5000, () -> !(Boolean) pressed.get(main));
        }
        // A third press after the last lapse counts as a first press, so it must only prompt.
        screens.back();
        assertFalse("a lone press only prompts", main.isFinishing());
        assertEquals(main, screens.top());
    }

    /** Drags the pull-to-refresh layout down well past its header, as a finger does. */
    private void pull(String id) throws Exception {
        View view = screens.find(id);
        // All events share one down time t, so the layout treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves 10 ms apart, each 30 px lower: from y 100 the last move reaches 100 +
            // 30 * 20 = 700, where the up event lands at t + 300.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 100 + 30 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 700, 0));
        // Gives the refresh and its network load time to finish before the caller checks the list.
        screens.settle(2000);
    }

    private String loadedUrl(String webViewId) {
        // The shadow reports the last string passed to loadUrl, javascript: URLs included, as the
        // home test relies on.
        return shadowOf((WebView) screens.find(webViewId)).getLastLoadedUrl();
    }

    /** First start: the guide, the main tabs as a guest, the privacy notice accepted. */
    private void toMainTabsAsGuest() throws Exception {
        screens.launch();
        AppSession.pastSplash(screens);
        // The taps are not asserted; the MainTabActivity check at the end shows whether the whole
        // walk worked.
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        // Accepts the privacy notice that appears about a second after the guide.
        screens.tap("确定");
        assertTrue(screens.top() instanceof MainTabActivity);
    }

    private void logIn(String user, String password) throws Exception {
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        // Login counts as done only when MainTabActivity is on top and the IM login flag is set;
        // it polls every 500 ms and fails after 20 s.
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
    }
}
