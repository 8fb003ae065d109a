package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity;
import com.neusoft.snap.activities.im.MeetingMsgListActivity;
import com.neusoft.snap.activities.im.MicroAppChatActivity;
import com.neusoft.snap.activities.im.OfficialAccountsChatActivity;
import com.neusoft.snap.activities.im.OfficialAccountsDynamicListActivity;
import com.neusoft.snap.activities.im.SystemWorkMsgChatActivity;
import com.neusoft.snap.activities.officialAccounts.ArticleDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Official-account messages, micro-app messages, work and meeting notices through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class NoticesJobTest {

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

    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
        screens.tap("btn_conversation");
        // the recent list comes from the server: the service account everyone follows heads it
        await("文联通知");
    }

    private String screen() {
        StringBuilder out = new StringBuilder();
        screens.print(screens.top().getWindow().getDecorView(), "", out);
        return out.toString();
    }

    /** Runs the app until a view with this text or id shows; fails after 15 s. */
    private void await(String key) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (screens.find(key) == null) {
            assertTrue(key + " in\n" + screen(), System.currentTimeMillis() < end);
            screens.settle(200);
        }
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /**
     * One session of zhangsan's (a later login in the same process may show no recent list): an
     * account's messages, a micro app's, the work notices and the meetings.
     */
    @Test
    public void accountMicroAppWorkAndMeetingNoticesFromTheConversationList() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("文联通知"));
        AppSession.await(screens, OfficialAccountsChatActivity.class);
        await("年度文艺创作扶持申报开始");
        assertNotNull("multi-article card", screens.find("书画联展开幕"));

        server.notices.publish("pa1", null, json("{msg: '新春联欢会', publicAccountMsg: [{articleId: 'art9', title: '新春联欢会',"
                + " brief: '欢迎参加', url: 'http://news.example/njwlmicro/blog/b2', time: 1}]}"));
        await("新春联欢会");

        assertTrue(screens.tap("书画联展开幕"));
        AppSession.await(screens, ArticleDetailActivity.class);
        assertTrue(screens.tap("right_layout"));
        assertTrue(screen(), screens.tap("off_account_collection"));
        screens.settle(1000);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        JsonObject kept = server.account.collections.get(0);
        assertEquals("public_account_article", kept.get("type").getAsString());
        assertEquals("art3", kept.getAsJsonObject("articleVO").get("articleId").getAsString());
        assertEquals("文联通知", kept.get("senderName").getAsString());

        screens.back();
        screens.back();
        assertTrue(screens.tap("订阅号"));
        AppSession.await(screens, OfficialAccountsDynamicListActivity.class);
        assertNull("not followed", screens.find("美术快讯"));
        assertTrue(screen(), screens.tap("书法天地"));
        AppSession.await(screens, OfficialAccountsChatActivity.class);
        assertNotNull(screen(), screens.find("楷书入门讲座"));
        screens.back();
        screens.back();

        assertTrue(screens.tap("考勤助手"));
        AppSession.await(screens, MicroAppChatActivity.class);
        await("打卡提醒");
        server.notices.publish("app_kq", "zhangsan", json("{title: '加班登记', msg: '周六加班请登记'}"));
        await("周六加班请登记");

        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        assertNull(screen(), screens.find("打卡提醒"));
        screens.back();
        assertTrue(screens.tap("考勤助手"));
        AppSession.await(screens, MicroAppChatActivity.class);
        assertNull("cleared on the server too", screens.find("周六加班请登记"));
        screens.back();

        assertTrue(screens.tap("工作通知"));
        AppSession.await(screens, SystemWorkMsgChatActivity.class);
        screens.settle(2000);
        assertNotNull(screen(), screens.find("意见邀约"));
        assertTrue(screens.tap("项目管理"));
        assertEquals("ProjectListActivity", screens.top().getClass().getSimpleName());
        screens.back();
        assertTrue(screens.tap("意见邀约"));
        assertEquals("InviteListActivity", screens.top().getClass().getSimpleName());
        screens.back();
        assertTrue(screens.tap("办公审批"));
        AppSession.await(screens, H5AppActivity.class);
        assertEquals("http://news.example/njwlmicro/index/2?userId=zhangsan&token=token123456&redirect=%2Ftodo",
                screens.top().getIntent().getStringExtra("H5_URL"));
        screens.back();
        screens.back();

        assertTrue(screens.tap("会议通知"));
        AppSession.await(screens, MeetingMsgListActivity.class);
        assertNotNull(screen(), screens.find("季度创作座谈会"));
        assertNotNull(screens.find("年度工作总结会"));
        assertTrue(screens.tap("title"));
        assertTrue(screens.tap("待参加"));
        assertNull(screen(), screens.find("季度创作座谈会"));
        assertTrue(screens.tap("title"));
        assertTrue(screens.tap("已结束"));
        assertNull(screens.find("年度工作总结会"));
        assertTrue(screens.tap("季度创作座谈会"));
        AppSession.await(screens, TeamDiscussDetailActivity.class);
        assertNotNull(screen(), screens.find("创作交流"));
        assertTrue(server.notices.meetings.get(0).readers.contains("zhangsan"));
        AppSession.logOut(screens);
    }
}
