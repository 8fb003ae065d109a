package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.artnchina.njwl.R;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.RecentChatVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Feed;
import stub.Im;
import stub.StubServer;

/** Sharing out of the app and into a chat, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    private StubServer server;
    private Screens screens;
    private Application app;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
        // the IM flags are kept in a static across the tests of this process
        ImHelper.setLoggedIn(false);
        ImHelper.setImLogined(false);
    }

    @After
    public void stop() {
        // the IM socket is a static of the process: the next test starts without it
        ImHelper.close();
    }

    @Test
    public void appGoesOutBySmsAndAPageToAChosenChat() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("left_layout"));
        assertTrue(screens.tap("more_share"));
        assertTrue(screens.tap("短信"));
        Intent sms = screens.outside.get(screens.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains("http://portal.example/odata/njwl/index.html"));
        screens.back();

        assertTrue(screens.tap("notice_layout"));
        assertTrue(screens.js("WebSnapBridge.snap_jsdk_share", "{\"title\":\"会员年审\",\"url\":\"http://news.example/njwlmicro/blog/b4\"}"));
        assertTrue(screens.tap("转发"));
        chooseChat("lisi", "李四");
        assertTrue(sentTo("lisi", "http://news.example/njwlmicro/blog/b4"));
        // the page's own menu forwards its link as well
        assertTrue(screens.tap("更多"));
        assertTrue(screens.tap("转发"));
        chooseChat("wangwu", "王五");
        assertTrue(sentTo("wangwu", "portal_microinfo"));
    }

    @Test
    public void pageGoesToWeiboAndToTheFeed() throws Exception {
        logIn("lisi", "ls123456");
        assertTrue(screens.tap("notice_layout"));
        assertTrue(screens.js("WebSnapBridge.snap_jsdk_share", "{\"title\":\"会员年审\",\"url\":\"http://news.example/njwlmicro/blog/b4\"}"));
        assertTrue(screens.tap("微博"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        assertTrue(screens.js("WebSnapBridge.snap_jsdk_share", "{\"title\":\"会员年审\",\"url\":\"http://news.example/njwlmicro/blog/b4\"}"));
        assertTrue(screens.tap("文联圈"));
        assertEquals("确定把文章分享到文联圈", ((TextView) screens.find("tv_message")).getText().toString());
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1500);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        Feed.Post post = server.feed.posts.get(0);
        assertEquals("lisi", post.userId);
        assertEquals("http://news.example/njwlmicro/blog/b4", post.content);
    }

    @Test
    public void fileSharedFromAnotherAppReachesAChosenChat() throws Exception {
        logIn("wangwu", "ww123456");
        // from the device's Download folder
        assertTrue(screens.share("章程.pdf"));

        chooseChat("zhangsan", "张三");
        // handed to the send path: kept as the chat's latest message while its file goes up
        RecentChatVO recent = null;
        for (RecentChatVO chat : SnapDBManager.getInstance(app).getAllRecentChats()) {
            recent = "zhangsan".equals(chat.getTargetId()) ? chat : recent;
        }
        assertEquals(app.getString(R.string.msg_body_file), recent.getMessage());
        // the file goes up to the disk, then the message naming it goes out
        for (long end = System.currentTimeMillis() + 10000; !sentTo("zhangsan", "章程.pdf") && System.currentTimeMillis() < end; ) {
            screens.settle(500);
        }
        assertTrue(sentTo("zhangsan", "章程.pdf"));
    }

    /** The chat picker opens; the user picks one chat and confirms the dialog naming it. */
    private void chooseChat(String userId, String name) throws Exception {
        screens.settle(1000);
        assertTrue(screens.top().getClass().getName(), screens.top() instanceof SelectMembersActivity);
        assertTrue(screens.find("选择联系人") != null);
        ContactsInfoVO contact = new ContactsInfoVO();
        contact.setTargetId(userId);
        contact.setTargetName(name);
        SelectHelper.selectOne(contact);
        screens.settle(500);
        assertEquals(name, ((TextView) screens.find("tv_message")).getText().toString());
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(3000);
    }

    /** Whether a message holding text went to the user over the IM channel. */
    private boolean sentTo(String userId, String text) {
        for (Im.Sent sent : server.im.sent) {
            String body = sent.body.replace("\\", "");
            if (body.contains("\"recipient\":\"" + userId + "\"") && body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Logged in, on the home tab. */
    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
        assertTrue(screens.tap("btn_information"));
    }
}
