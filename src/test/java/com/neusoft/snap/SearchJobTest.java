/*
 * Runs the contacts-tab search against the stub server as zhangsan. Each step types into a filter
 * field, settles while the search runs, checks a list adapter or a shown text and taps through to
 * the result screen. Each test starts from AppSession.open() and logs out afterwards, so each one
 * rests only on the stub's seeded users, groups and messages plus what the test itself adds. Those
 * additions are the two groups requested through server.im.chat and the reply sent in the
 * chat-record test. waitFor polls up to 10 s for a shown text.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.neusoft.host.Screens;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.search.SearchChatRecordActivity;
import com.neusoft.snap.activities.search.SearchChatRecordShowActivity;
import com.neusoft.snap.activities.search.SearchContactActivity;
import com.neusoft.snap.search.group.SearchGroupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The search job (contacts and groups, with their "more" pages, and chat records) and the add-friend picker, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        screens = AppSession.open();
        server = StubServer.get();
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
        // The list adapter holds three entries for this number fragment, and the 更多联系人 row opens
        // the full page, where 孙七 appears.
        assertEquals(3, ((ListView) screens.find("contactListView")).getAdapter().getCount());
        assertTrue(screens.tap("更多联系人"));
        assertTrue(screens.top() instanceof SearchContactActivity);
        assertNotNull(screens.find("孙七"));
        screens.back();

        // Searching a person's name also finds groups that have that person as a member.
        screens.type("filter_edit", "李四");
        screens.settle(2000);
        assertNotNull("a group with a matching member", screens.find("创作交流群"));
        screens.type("filter_edit", "创作");
        screens.settle(2000);
        assertTrue(AppSession.tapWhenShown(screens, "创作交流群"));
        // await waits until the group chat screen is on top.
        AppSession.await(screens, TalkGroupChatActivity.class);

        // a group message received (its history, now kept locally) is found and opens its chat
        waitFor("周五下午交流会，请准时参加");
        // Once the message has shown, going back and searching a word from it finds it under
        // 搜索聊天记录.
        screens.back();
        screens.type("filter_edit", "周五");
        assertTrue(AppSession.tapWhenShown(screens, "搜索聊天记录"));
        assertTrue(AppSession.tapWhenShown(screens, "周五下午交流会，请准时参加"));
        AppSession.await(screens, TalkGroupChatActivity.class);
    }

    @Test
    public void addFriendPickerFindsUsersAndOpensTheirDetails() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");
        // 添加 opens the member picker, which here serves as the add-friend search.
        assertTrue(screens.tap("添加"));
        assertTrue(screens.top() instanceof SelectMembersActivity);
        screens.type("addgroupmem_filter_edit", "孙");
        screens.settle(2000);
        assertTrue(AppSession.tapWhenShown(screens, "孙七"));
        AppSession.await(screens, ContactDetailInfoActivity.class);
    }

    @Test
    public void moreGroupsPageListsEveryMatchSearchesAgainAndOpensOne() throws Exception {
        // lisi makes two more groups with zhangsan: four of zhangsan's groups have 李四
        server.im.chat.requested("lisi", "/app/discussiongroup-create-lisi_zhangsan-1");
        // Together with the request above this gives zhangsan four groups with 李四, and only this
        // one also lists sunqi.
        server.im.chat.requested("lisi", "/app/discussiongroup-create-lisi_zhangsan_sunqi-1");
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");
        screens.type("filter_edit", "李四");
        screens.settle(2000);
        // The inline list shows only some of the matches, the message says three, so this group
        // shows up only on the 更多群组 page.
        assertNull("three inline", screens.find("李四、张三、孙七"));
        assertTrue(screens.tap("更多群组"));
        assertTrue(screens.top() instanceof SearchGroupActivity);
        screens.settle(1000);
        // The more page lists every match, so the adapter count is 4.
        assertEquals(4, ((ListView) screens.find("search_group_listview")).getAdapter().getCount());

        screens.type("search_group_search_edit", "孙七");
        screens.settle(2000);
        assertEquals(1, ((ListView) screens.find("search_group_listview")).getAdapter().getCount());
        // A name that matches no group shows the 无搜索结果 text instead of rows.
        screens.type("search_group_search_edit", "没有这个群");
        screens.settle(2000);
        assertNotNull(screens.find("无搜索结果"));
        screens.type("search_group_search_edit", "读书");
        screens.settle(2000);
        assertTrue(AppSession.tapWhenShown(screens, "读书会"));
        AppSession.await(screens, TalkGroupChatActivity.class);
    }

    @Test
    public void chatRecordsAreFoundInTheLocalDbAndOpenTheChatAtTheMessage() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");
        // Tapping 李四 opens his details first, and 发消息 from there opens the one-to-one chat.
        assertTrue(screens.tap("李四"));
        waitFor("发消息");
        assertTrue(screens.tap("发消息"));
        // Waits for the seeded question from 李四 before replying, so that two messages with 展览
        // exist.
        waitFor("明天的展览几点开始？");
        screens.type("edit_user_comment", "展览在三楼");
        screens.tap("btn_chat_send");
        screens.settle(1000);
        // Backs out screen by screen until the main tab is on top and its filter field is shown
        // again.
        while (!(screens.top() instanceof MainTabActivity)) {
            screens.back();
        }

        screens.type("filter_edit", "展览");
        screens.settle(2000);
        assertTrue(AppSession.tapWhenShown(screens, "搜索聊天记录"));
        assertTrue(screens.top() instanceof SearchChatRecordActivity);
        // two matches with 李四: one row that counts them, then each message
        assertTrue(screens.tap("2条相关的聊天记录"));
        assertTrue(screens.top() instanceof SearchChatRecordShowActivity);
        assertTrue(screens.tap("明天的展览几点开始？"));
        AppSession.await(screens, ChatActivity.class);
        // Opened at the earlier match, the chat also shows the later reply.
        assertNotNull(screens.find("展览在三楼"));
        screens.back();
        screens.back();

        // one match opens the chat at it: the earlier message is not shown
        screens.type("search_chat_record_search_edit", "三楼");
        screens.settle(1000);
        // Only the reply matches 三楼, so its row opens the chat at the reply and the earlier
        // question is not among the views.
        assertTrue(AppSession.tapWhenShown(screens, "展览在三楼"));
        AppSession.await(screens, ChatActivity.class);
        assertNull(screens.find("明天的展览几点开始？"));

        // a keyword that matches nothing: no rows
        screens.back();
        // Back on the search screen, a keyword with no match leaves no row for the reply.
        screens.type("search_chat_record_search_edit", "没有这句");
        screens.settle(1000);
        assertNull(screens.find("展览在三楼"));
    }

    private void waitFor(String text) throws Exception {
        // Polls for up to 10 s and fails with a message naming the text.
        AppSession.until(screens, text + " shown within 10 s", 10000, () -> screens.find(text) != null);
    }
}
