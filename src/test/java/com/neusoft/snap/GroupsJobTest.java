package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.GroupListActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Chat;
import stub.StubServer;

/** The group and team jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobTest {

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
    public void groupListFilterAndCreate() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("读书会");
        assertTrue(screens.find("创作交流群") != null);
        screens.type("imGroupSearchEdt", "dsh");
        screens.settle(500);
        assertNull(screens.find("创作交流群"));
        assertTrue(screens.find("读书会") != null);
        screens.type("imGroupSearchEdt", "");
        screens.settle(500);

        assertTrue(screens.tap("创建"));
        assertTrue(screens.tap("create_group_btn"));
        waitFor("李四");
        assertTrue(screens.tap("李四"));
        assertTrue(screens.tap("确定(1)"));
        waitFor("张三、李四");
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        Chat.Group created = server.im.chat.groups.get(server.im.chat.groups.size() - 1);
        assertEquals(Arrays.asList("zhangsan", "lisi"), created.members);
        assertTrue(server.im.chat.requested("lisi", "/app/discussiongroup-obtain").toString().contains(created.id));
        screens.back();
        assertTrue(screens.top() instanceof GroupListActivity);
        assertEquals("2人", text(row("张三、李四"), "member_count"));

        // a group is made by one of its members, of at least two
        assertEquals("-1", server.im.chat.requested("lisi", "/app/discussiongroup-create-zhangsan_wangwu-1").getAsJsonObject().get("code").getAsString());
        assertEquals("-1", server.im.chat.requested("lisi", "/app/discussiongroup-create-lisi-1").getAsJsonObject().get("code").getAsString());
    }

    /** The list row showing this text. */
    private View row(String text) {
        View view = screens.find(text);
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown text of the row's view of this id name. */
    private String text(View row, String idName) {
        return ((TextView) row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()))).getText().toString();
    }

    private void dump() {
        StringBuilder out = new StringBuilder("== " + screens.top().getClass().getName() + "\n");
        screens.print(screens.top().getWindow().getDecorView(), "", out);
        System.out.println(out);
    }

    private void waitFor(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screens.find(text) == null) {
            assertTrue(text + " shown within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
    }

    /** First start as a guest, then a log-in from the conversation tab. */
    private void logIn(String user, String password) throws Exception {
        screens.launch();
        screens.settle(2000);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        screens.tap("btn_conversation");
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
        screens.settle(1000);
    }
}
