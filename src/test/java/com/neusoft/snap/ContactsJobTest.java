/*
 * Runs the contacts jobs through the app's screens against the stub server: the friend list with
 * its star and request badge, contact details with add, star and delete, the friend request list,
 * and phone-book matching. Each test logs in as one stub user and logs out after, and checks what
 * the screens show against the stub's friendships, stars and requests. Phone contacts are inserted
 * into Robolectric's content provider with addPhoneContact before the screen that lists them
 * opens. row climbs from a shown name to its list row so buttons in that row can be clicked.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.host.Screens;
import com.artnchina.njwl.R;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.contact.MobileContactsActivity;
import com.neusoft.snap.activities.friends.FriendRequestListActivity;
import com.neusoft.snap.activities.friends.FriendVerifyRequestActivity;
import com.neusoft.snap.activities.im.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The contacts jobs through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        screens = AppSession.open();
        server = StubServer.get();
    }

    @After
    public void end() throws Exception {
        // Logging out after each test lets the next one log in as a different user.
        AppSession.logOut(screens);
    }

    @Test
    public void contactsTabListsFriendsStarsTheRequestBadgeAndSearches() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_address_list"));
        screens.settle(1000);

        assertNotNull(screens.find("星标好友"));
        assertNotNull(screens.find("李四"));
        // The badge counts zhangsan's one pending request, whose sender 王五 shows in the badge row.
        assertEquals("1", ((TextView) screens.find("contactTabTxt")).getText().toString());
        assertNotNull("the requester in the badge row", screens.find("王五"));
        assertTrue(screens.tap("李四"));
        // The 认证 row shows only once 李四's details have loaded, so it is polled for up to 10 s.
        AppSession.until(screens, "certified 李四's 认证 row", 10000, () -> screens.find("formrow_certify") != null);
        screens.back();

        // Filtering on 王 keeps 王五 under a 联系人 heading and drops 李四.
        screens.type("filter_edit", "王");
        screens.settle(2000);
        assertNotNull(screens.find("联系人"));
        assertNotNull(screens.find("王五"));
        assertNull(screens.find("李四"));
    }

    @Test
    public void contactDetailAddsFriendsStarsAndDeletes() throws Exception {
        logIn("lisi", "ls123456");
        screens.tap("btn_address_list");
        // 赵六 is not lisi's friend, so the search finds him beyond the friend list.
        screens.type("filter_edit", "赵");
        screens.settle(2000);
        assertTrue(AppSession.tapWhenShown(screens, "赵六"));
        AppSession.await(screens, ContactDetailInfoActivity.class);
        assertNotNull("a non-friend's hidden mobile", screens.find("未公开"));
        assertNull("a hidden field", screens.find("formrow_work_email"));
        assertNull("not certified", screens.find("formrow_certify"));

        // 赵六 takes requests without verification: friends at once, and the chat opens
        assertTrue(screens.tap("加好友"));
        AppSession.await(screens, ChatActivity.class);
        // The stub records the friendship as soon as the request is made.
        assertTrue(server.contacts.friends("lisi", "zhaoliu"));
        screens.back();

        // Clearing the filter brings back the full friend list, which now holds 赵六.
        screens.type("filter_edit", "");
        AppSession.until(screens, "赵六 on the friend list", 5000, () -> screens.find("赵六") != null);
        assertTrue(AppSession.tapWhenShown(screens, "王五"));
        screens.settle(2000);
        // As a friend, 王五's mobile is shown instead of 未公开.
        assertNotNull("a friend's mobile", screens.find("13900000003"));
        assertNotNull("the department", screens.find("南京市文学艺术界联合会-创作研究部"));
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("设为星标好友"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        assertTrue(server.contacts.starred("lisi", "wangwu"));
        screens.back();
        // The list is polled until the 星标好友 section reappears with 王五.
        AppSession.until(screens, "王五 under 星标好友", 5000, () -> screens.find("星标好友") != null);
        assertTrue(screens.tap("王五"));
        screens.settle(2000);

        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("删除好友"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        assertEquals("已解除好友关系", ShadowToast.getTextOfLatestToast());
        // The toast and the stub agree the friendship is gone.
        assertFalse(server.contacts.friends("lisi", "wangwu"));

        // 王五 verifies requests: the request page, which wants a message
        assertTrue(screens.tap("加好友"));
        assertTrue(screens.top() instanceof FriendVerifyRequestActivity);
        // The request message starts filled with 我是 plus the sender's name.
        assertEquals("我是李四", ((TextView) screens.find("edit_msg")).getText().toString());
        screens.type("edit_msg", "");
        screens.tap("right_layout");
        // An empty message is refused with a toast and nothing is sent.
        assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
        screens.type("edit_msg", "李四想加你");
        screens.tap("right_layout");
        screens.settle(1000);
        assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());
        // The request is stored but does not make the two friends.
        assertEquals("李四想加你", server.contacts.requestsTo("wangwu").get(0).msg);
        assertFalse(server.contacts.friends("lisi", "wangwu"));
        screens.back();
        // Back on the list, 王五 is gone while 赵六 stays.
        AppSession.until(screens, "王五 off the friend list", 5000, () -> screens.find("王五") == null);
        assertNotNull(screens.find("赵六"));
    }

    @Test
    public void friendRequestsAreListedAcceptedIntoAChatAndDeleted() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_address_list");
        assertTrue(screens.tap("好友请求"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof FriendRequestListActivity);
        View name = screens.find("赵六");
        assertNotNull(screens.find("我是赵六"));
        assertNull("the code sets no time: no placeholder", screens.find("friend_time"));
        // Opening the request list marks every request to wangwu read on the stub.
        assertTrue(server.contacts.requestsTo("wangwu").stream().allMatch(request -> request.read));

        View row = name;
        // Climbs from the name to the row's root, whose id is sl, so that row's own buttons are
        // clicked.
        while (row.getId() != R.id.sl) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btn_add_friend).performClick();
        AppSession.await(screens, ChatActivity.class);
        assertTrue(server.contacts.friends("wangwu", "zhaoliu"));
        screens.back();
        // Back from the chat, the same row now shows the already-friends mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_is_friend).getVisibility());

        assertTrue(screens.press("我是赵六"));
        assertTrue(screens.tap("删除"));
        assertNull(screens.find("我是赵六"));
        // The long-press delete removes the request from the screen and from the stub.
        assertTrue(server.contacts.requestsTo("wangwu").stream().noneMatch(request -> request.from.equals("zhaoliu")));
    }

    @Test
    public void phoneContactsAreMatchedOnTheServerToAddOrChat() throws Exception {
        logIn("zhangsan", "zs123456");
        screens.tap("btn_address_list");
        // an empty address book: the permission hint, and the screen closes
        assertTrue(screens.tap("手机联系人"));
        assertTrue(screens.top() instanceof MobileContactsActivity);
        assertNotNull(screens.find("需要通讯录权限，请到设置中开启"));
        assertTrue(screens.tap("btn_cancel"));
        assertTrue(screens.top() instanceof MainTabActivity);

        // 李四's number belongs to a user who is already zhangsan's friend.
        addPhoneContact("李四", "13900000002");
        // A formatted number with +86, a space and dashes still matches 赵六, as the friendship
        // asserted below shows.
        addPhoneContact("老赵", "+86 139-0000-0004");
        // A number with no user still gets a row.
        addPhoneContact("老周", "13812345678");
        assertTrue(screens.tap("手机联系人"));
        screens.settle(1000);
        assertNotNull("a number with no user", screens.find("老周"));
        assertEquals(View.VISIBLE, row("李四").findViewById(R.id.item_right_text).getVisibility());
        // INVISIBLE rather than GONE: the add button keeps its place while the friend label shows.
        assertEquals(View.INVISIBLE, row("李四").findViewById(R.id.item_right_button).getVisibility());

        // 赵六 takes requests without verification: friends at once, and the chat opens
        row("老赵").findViewById(R.id.item_right_button).performClick();
        AppSession.await(screens, ChatActivity.class);
        assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
        assertTrue(server.contacts.friends("zhangsan", "zhaoliu"));
        screens.back();
        // After the add the row switches to the friend state, like 李四's.
        assertEquals(View.VISIBLE, row("老赵").findViewById(R.id.item_right_text).getVisibility());
        assertEquals(View.INVISIBLE, row("老赵").findViewById(R.id.item_right_button).getVisibility());
    }

    private static void addPhoneContact(String name, String number) {
        ContentValues row = new ContentValues();
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        // Inserts into Robolectric's contacts provider, where the phone contacts screen looks for
        // entries.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    /** The list row that shows this name. */
    private View row(String name) {
        // The name must be shown; the loop stops at the direct child of the ListView, which is the
        // row.
        View row = screens.find(name);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private void logIn(String user, String password) throws Exception {
        // AppSession.logIn starts as a guest and then logs in from the conversation tab.
        AppSession.logIn(screens, user, password);
    }
}
