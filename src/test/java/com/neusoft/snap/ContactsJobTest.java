package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The contacts jobs through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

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
    public void contactsTabListsFriendsStarsTheRequestBadgeAndSearches() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_address_list"));
        screens.settle(1000);

        assertNotNull(screens.find("星标好友"));
        assertNotNull(screens.find("李四"));
        assertEquals("1", ((TextView) screens.find("contactTabTxt")).getText().toString());
        assertNotNull("the requester in the badge row", screens.find("王五"));

        screens.type("filter_edit", "王");
        screens.settle(2000);
        assertNotNull(screens.find("联系人"));
        assertNotNull(screens.find("王五"));
        assertNull(screens.find("李四"));
    }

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
