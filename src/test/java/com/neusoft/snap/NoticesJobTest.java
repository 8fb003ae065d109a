/*
 * Drives official-account and micro-app message screens end to end against StubServer and checks
 * both what the screens show and what the stub server recorded. Each test logs in through logIn,
 * which waits for the conversation list, opens a chat from that list, and then pushes new messages
 * through server.notices.publish to see them appear live. The static helpers await, screen and
 * online are shared with other tests in the package. online flips the connectivity state that the
 * app reads, and it is always switched back before the server is expected to see a request.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.host.Screens;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.CollectionDetailActivity;
import com.neusoft.snap.activities.im.MicroAppChatActivity;
import com.neusoft.snap.activities.im.OfficialAccountsChatActivity;
import com.neusoft.snap.activities.im.OfficialAccountsDynamicListActivity;
import com.neusoft.snap.activities.officialAccounts.ArticleDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Official-account messages and micro-app messages through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class NoticesJobTest {

    /**
     * The shared stub server whose recorded state the assertions read back, such as collections
     * and notices.
     */
    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        // A fresh app session for each test; every helper below acts on this Screens instance.
        screens = AppSession.open();
    }

    /** Logs in and shows the conversation list, which comes from the server on every login. */
    static void logIn(Screens screens, String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
        // The conversation tab has to be selected before await can find a row in it.
        screens.tap("btn_conversation");
        // the service account everyone follows heads the recent list
        await(screens, "文联通知");
    }

    static String screen(Screens screens) {
        StringBuilder out = new StringBuilder();
        // Dumps the view tree of the top activity's decor view into one string, for use in
        // assertion messages.
        screens.print(screens.top().getWindow().getDecorView(), "", out);
        return out.toString();
    }

    /** Runs the app until a view with this text or id shows; fails after 15 s. */
    static void await(Screens screens, String key) throws Exception {
        // The deadline is 15000 ms from now. Each round settles 200 ms, so there are roughly 75
        // polls before the assertion fails with a dump of the screen.
        long end = System.currentTimeMillis() + 15000;
        while (screens.find(key) == null) {
            assertTrue(key + " in\n" + screen(screens), System.currentTimeMillis() < end);
            screens.settle(200);
        }
    }

    /** The device's network up (as it was) or gone. */
    static void online(boolean up) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes the status on the active NetworkInfo itself, so any later connectivity check the
        // app makes sees the new state. No new network object is installed.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        shadowOf(info).setConnectionStatus(up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** An account's single and multi-article cards, a pushed one, collecting an article, the subscriptions. */
    @Test
    public void accountMessagesArticlesAndSubscriptions() throws Exception {
        logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("文联通知"));
        AppSession.await(screens, OfficialAccountsChatActivity.class);
        await(screens, "年度文艺创作扶持申报开始");
        assertNotNull("multi-article card", screens.find("书画联展开幕"));
        // Pushes a single-article message to account pa1 with a null second argument, unlike the
        // micro-app pushes below, which name the user.
        server.notices.publish("pa1", null, json("{msg: '新春联欢会', publicAccountMsg: [{articleId: 'art9', title: '新春联欢会',"
                + " brief: '欢迎参加', url: 'http://news.example/njwlmicro/blog/b2', time: 1}]}"));
        await(screens, "新春联欢会");

        assertTrue(screens.tap("书画联展开幕"));
        AppSession.await(screens, ArticleDetailActivity.class);
        // offline the collection is not sent
        online(false);
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("off_account_collection"));
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        online(true);
        // The count is read after the offline attempt, so the check that follows proves that
        // exactly one item arrived from the online attempt.
        int kept = server.account.collections.size();
        assertTrue(screens.tap("right_layout"));
        // If the menu item is missing, the message shows the screen dump.
        assertTrue(screen(screens), screens.tap("off_account_collection"));
        // Gives the collect request time to reach the stub and return its success toast.
        screens.settle(1000);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(kept + 1, server.account.collections.size());
        // The test expects the newest collection at index 0 of the server's list.
        JsonObject item = server.account.collections.get(0);
        assertEquals("public_account_article", item.get("type").getAsString());
        // The message field is itself a JSON string, so it is parsed a second time. The article
        // opened above is expected to carry id art3.
        assertEquals("art3", json(item.get("message").getAsString()).getAsJsonObject("file").getAsJsonObject("content").get("articleId").getAsString());
        assertEquals("文联通知", item.get("senderName").getAsString());

        // Backs out of the article detail and then the account chat.
        screens.back();
        screens.back();
        assertTrue(screens.tap("订阅号"));
        AppSession.await(screens, OfficialAccountsDynamicListActivity.class);
        // The subscription list holds only followed accounts, so an unfollowed one must be absent.
        assertNull("not followed", screens.find("美术快讯"));
        assertTrue(screen(screens), screens.tap("书法天地"));
        AppSession.await(screens, OfficialAccountsChatActivity.class);
        assertNotNull(screen(screens), screens.find("楷书入门讲座"));

        // the collected article: its row and detail in mine's collections
        while (!(screens.top() instanceof MainTabActivity)) {
            screens.back();
        }
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("more_collection_layout"));
        // Waits for the collected article's brief to show in the collections list. That brief is
        // the same text checked on the detail screen below.
        await(screens, "联展在美术馆开幕");
        assertTrue(screens.tap("书画联展开幕"));
        AppSession.await(screens, CollectionDetailActivity.class);
        assertEquals("书画联展开幕", ((TextView) screens.find("collect_detail_file_top")).getText().toString());
        assertEquals("联展在美术馆开幕", ((TextView) screens.find("collect_detail_file_bottom")).getText().toString());
    }

    /** A micro app's messages, a pushed one, clearing the log; an empty log hides the clear button. */
    @Test
    public void microAppMessagesAndClearedLog() throws Exception {
        logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("考勤助手"));
        AppSession.await(screens, MicroAppChatActivity.class);
        await(screens, "打卡提醒");
        // This push names the user as well as the app id.
        server.notices.publish("app_kq", "zhangsan", json("{title: '加班登记', msg: '周六加班请登记'}"));
        await(screens, "周六加班请登记");

        // Opens the clear-log action, and the confirm dialog accepts it.
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        assertNull(screen(screens), screens.find("打卡提醒"));
        // With the log empty, the clear button itself is gone.
        assertNull("nothing left to clear", screens.find("right_layout"));
        screens.back();
        // Reopening the chat loads the log again, so an empty log here means the clear reached the
        // server and was not just applied locally.
        assertTrue(screens.tap("考勤助手"));
        AppSession.await(screens, MicroAppChatActivity.class);
        screens.settle(1000);
        assertNull("cleared on the server too", screens.find("周六加班请登记"));
        assertNull(screens.find("right_layout"));
        // A new push after the clear must bring the clear button back.
        server.notices.publish("app_kq", "zhangsan", json("{title: '值班安排', msg: '周日值班'}"));
        await(screens, "周日值班");
        assertNotNull("a new message can be cleared again", screens.find("right_layout"));
    }
}
