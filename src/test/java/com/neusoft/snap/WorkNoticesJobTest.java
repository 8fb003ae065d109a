/*
 * Covers the work-notice and meeting-notice screens, using the login, wait, screen-dump and online
 * helpers from NoticesJobTest. Each work-notice entry is checked by the screen it opens. One entry
 * opens an app page whose URL carries the user and the token got through the JS bridge, and the
 * offline message is checked last. Meeting notices are filtered by status through the title menu,
 * and an offline filter change must keep the current list. A tap opens a meeting's detail, which
 * the stub server records as read.
 */
package com.neusoft.snap;

import static com.neusoft.snap.NoticesJobTest.await;
import static com.neusoft.snap.NoticesJobTest.online;
import static com.neusoft.snap.NoticesJobTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity;
import com.neusoft.snap.activities.im.MeetingMsgListActivity;
import com.neusoft.snap.activities.im.SystemWorkMsgChatActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stub.StubServer;
import stub.Teams;

/** The work notices and the meeting notices through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class WorkNoticesJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        screens = AppSession.open();
    }

    /** Each work notice opens its page: the project list, the invite list, an app's page with the user and token. */
    @Test
    public void workNoticesOpenTheirPages() throws Exception {
        NoticesJobTest.logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("工作通知"));
        AppSession.await(screens, SystemWorkMsgChatActivity.class);
        // The list fills from the server after the screen opens, so the test waits for an entry
        // before tapping any.
        await(screens, "意见邀约");
        assertTrue(screens.tap("项目管理"));
        // The opened screen is identified only by its simple class name, not by instanceof.
        assertEquals("ProjectListActivity", screens.top().getClass().getSimpleName());
        screens.back();
        assertTrue(screens.tap("意见邀约"));
        assertEquals("InviteListActivity", screens.top().getClass().getSimpleName());
        screens.back();
        // the user's URL token, once the app's page has asked for one through the JS bridge
        assertTrue(screens.tap("办公审批"));
        AppSession.await(screens, H5AppActivity.class);
        assertTrue(screens.js("WebSnapBridge.snap_jsdk_getToken", ""));
        AppSession.until(screens, "a URL token within 10 s", 10000, () -> !AppPreferences.getInstance().getOhwyaaToken().isEmpty());
        String token = AppPreferences.getInstance().getOhwyaaToken();
        assertEquals("zhangsan", server.portal.tokens.get(token));
        screens.back();
        assertTrue(screens.tap("办公审批"));
        AppSession.await(screens, H5AppActivity.class);
        assertEquals("http://news.example/njwlmicro/index/2?userId=zhangsan&token=" + token + "&redirect=%2Ftodo",
                screens.top().getIntent().getStringExtra("H5_URL"));
        screens.back();
        screens.back();

        // offline the screen says so
        online(false);
        assertTrue(screens.tap("工作通知"));
        AppSession.await(screens, SystemWorkMsgChatActivity.class);
        assertNotNull(screen(screens), screens.find("网络不可用，请检查网络设置"));
        online(true);
    }

    /** The meetings of the user's teams: all, to come, done; offline none load; a tap opens the detail, read. */
    @Test
    public void meetingNoticesByStatusAndDetail() throws Exception {
        NoticesJobTest.logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("会议通知"));
        AppSession.await(screens, MeetingMsgListActivity.class);
        await(screens, "季度创作座谈会");
        assertNotNull(screens.find("月度例会"));
        // The title opens the status menu; the to-attend filter must hide the first meeting and
        // keep the second.
        assertTrue(screens.tap("title"));
        assertTrue(screens.tap("待参加"));
        screens.settle(1000);
        assertNull(screen(screens), screens.find("季度创作座谈会"));
        assertNotNull(screens.find("月度例会"));

        // Offline, choosing the ended filter only toasts the network message and leaves the
        // previous list; back online, the same choice loads the ended meetings, which exclude the
        // second one.
        online(false);
        assertTrue(screens.tap("title"));
        assertTrue(screens.tap("已结束"));
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNotNull("the list stays", screens.find("月度例会"));
        online(true);
        assertTrue(screens.tap("title"));
        assertTrue(screens.tap("已结束"));
        screens.settle(1000);
        assertNull(screens.find("月度例会"));

        // The stub post with id m2 is the meeting tapped below; its readers set and its time are
        // checked once the detail has opened.
        Teams.Post meeting = server.teams.posts.stream().filter(p -> p.id.equals("m2")).findFirst().get();
        assertTrue(screens.tap("季度创作座谈会"));
        AppSession.await(screens, TeamDiscussDetailActivity.class);
        await(screens, "创作交流");
        assertTrue(meeting.readers.contains("zhangsan"));
        // The shown date must be the meeting's own time formatted as MM-dd HH:mm in the JVM's
        // default time zone, not the time it was posted or read.
        assertEquals("the meeting's own time", new SimpleDateFormat("MM-dd HH:mm").format(new Date(meeting.time)),
                ((TextView) screens.find("team_dynam_date")).getText().toString());
    }
}
