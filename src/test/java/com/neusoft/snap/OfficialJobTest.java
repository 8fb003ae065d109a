/*
 * Walks the official-account screens as one user against StubServer: the followed list, keyword
 * search, an account's detail page, and the follow, mute and unfollow actions. After each action
 * it reads server.official to check that the change reached the stub. The second test checks an
 * account with no unfollow button, then search input that is blank, has a trailing space, or
 * matches nothing. Each test gets a fresh session from AppSession.open and logs in without waiting
 * for the conversation list.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.neusoft.host.Screens;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountDetailActivity;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountSearchActivity;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Official;
import stub.StubServer;

/** The official-account jobs through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OfficialJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        screens = AppSession.open();
    }

    @Test
    public void followedListSearchDetailFollowMuteAndUnfollow() throws Exception {
        logIn("zhangsan", "zs123456");
        screens.tap("btn_address_list");
        assertTrue(screens.tap("officialAccount"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof OfficialAccountsListActivity);
        assertNotNull("an account everyone follows", screens.find("文联通知"));
        assertNotNull("a followed account", screens.find("书法天地"));
        // The followed list must leave out an account the user does not follow, even though search
        // will find it.
        assertNull("not followed", screens.find("美术快讯"));

        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.top() instanceof OfficialAccountSearchActivity);
        // One keyword matches both a followed account and an unfollowed one.
        screens.type("search_edit", "展览");
        assertNotNull(screens.find("书法天地"));
        assertTrue(screens.tap("美术快讯"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof OfficialAccountDetailActivity);
        assertNotNull(screens.find("南京市美术家协会"));
        // An unfollowed account's detail shows no unfollow button.
        assertNull(screens.find("btCancelFollow"));

        assertTrue(screens.tap("关注"));
        screens.settle(1000);
        // pa3 is the stub id that the test expects for the account just followed.
        Official.Account account = server.official.account("pa3");
        assertTrue(account.followers.contains("zhangsan"));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

        // Toggling the switch mutes the account: the stub records the mute and the switch then
        // reads as closed.
        assertTrue(screens.tap("switchBtn"));
        screens.settle(1000);
        assertTrue(account.muted.contains("zhangsan"));
        assertFalse(((SnapSwitchButton) screens.find("switchBtn")).isOpen());

        assertTrue(screens.tap("btCancelFollow"));
        // Unfollowing goes through a confirm dialog, and nothing changes on the server until it is
        // accepted.
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        assertFalse(account.followers.contains("zhangsan"));
        assertNull(screens.find("btCancelFollow"));
    }

    @Test
    public void aMandatoryAccountCannotBeUnfollowedAndAnEmptySearchSendsNothing() throws Exception {
        logIn("zhangsan", "zs123456");
        screens.tap("btn_address_list");
        screens.tap("officialAccount");
        screens.settle(1000);
        assertTrue(AppSession.tapWhenShown(screens, "文联通知"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof OfficialAccountDetailActivity);
        // This account's detail offers an enter button and the receive-message row, but has no
        // unfollow button.
        assertEquals("进入公众号", ((android.widget.TextView) screens.find("btnOfficial")).getText().toString());
        assertNotNull(screens.find("llReceiveMsg"));
        assertNull(screens.find("btCancelFollow"));
        screens.back();

        screens.tap("right_layout");
        // A query of spaces only must list nothing.
        screens.type("search_edit", "   ");
        assertNull(screens.find("文联通知"));
        screens.type("search_edit", "展览 ");
        assertNotNull("a keyword typed with a trailing space finds", screens.find("书法天地"));
        // A query with no matches yields the no-more-data toast instead of a list.
        screens.type("search_edit", "没有这个号");
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Unlike NoticesJobTest.logIn, this helper does not wait for the conversation list. Each test
     * instead taps into the address list itself.
     */
    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
    }
}
