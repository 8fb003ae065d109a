package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.search.SearchContactActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The search job (contacts and groups, with the "more" page) and the add-friend picker, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    private Screens screens;

    @Before
    public void start() throws Exception {
        StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
    }

    @After
    public void end() throws Exception {
        AppSession.logOut(screens);
    }

    @Test
    public void searchFindsContactsWithMoreAndGroupsByNameOrMember() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");

        screens.type("filter_edit", "1390");
        screens.settle(2000);
        assertEquals(3, ((ListView) screens.find("contactListView")).getAdapter().getCount());
        assertTrue(screens.tap("更多联系人"));
        assertTrue(screens.top() instanceof SearchContactActivity);
        assertNotNull(screens.find("孙七"));
        screens.back();

        screens.type("filter_edit", "李四");
        screens.settle(2000);
        assertNotNull("a group with a matching member", screens.find("创作交流群"));
        screens.type("filter_edit", "创作");
        screens.settle(2000);
        assertTrue(screens.tap("创作交流群"));
        AppSession.await(screens, TalkGroupChatActivity.class);
    }

    @Test
    public void addFriendPickerFindsUsersAndOpensTheirDetails() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");
        assertTrue(screens.tap("添加"));
        assertTrue(screens.top() instanceof SelectMembersActivity);
        screens.type("addgroupmem_filter_edit", "孙");
        screens.settle(2000);
        assertTrue(screens.tap("孙七"));
        AppSession.await(screens, ContactDetailInfoActivity.class);
    }
}
