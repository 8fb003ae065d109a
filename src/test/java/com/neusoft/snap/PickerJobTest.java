/*
 * Tests the member picker in select mode, reached from group creation and from adding members to
 * an existing group, and checks the final member lists held by server.im.chat. Picks come from
 * three sources: the friend list, an organisation's member screen, and a filtered search. The
 * confirm button's label shows how many users are picked. The expected member lists depend on the
 * order of the picks, with the creator or the existing members listed first.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.neusoft.host.Screens;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.im.TalkGroupDetailInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stub.Chat;
import stub.StubServer;

/** The member picker in select mode, as group creation and adding group members use it. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobTest {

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
    public void pickedFriendsOrgMembersAndFoundUsersMakeTheGroup() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");
        screens.tap("talk_group");
        assertTrue(screens.tap("创建"));
        assertTrue(screens.tap("create_group_btn"));
        assertTrue(screens.top() instanceof SelectMembersActivity);
        screens.settle(1000);
        // The confirm button stays disabled until at least one member is picked.
        assertFalse("nobody picked: at least one is needed", screens.find("确定").isEnabled());

        assertTrue(screens.tap("李四"));
        // the organisation in select mode: oneself is excluded, a member is picked and handed back
        assertTrue(screens.tap("部门"));
        assertTrue(screens.top() instanceof OrganizationListActivity);
        // Tapping oneself in the organisation list must neither pick nor leave the list screen.
        screens.tap("张三");
        assertTrue(screens.top() instanceof OrganizationListActivity);
        assertTrue(screens.tap("赵六"));
        screens.back();
        assertTrue(screens.top() instanceof SelectMembersActivity);
        // Two picks so far, 李四 and 赵六, so the label reads 确定(2).
        assertTrue(screens.find("确定(2)") != null);

        screens.type("addgroupmem_filter_edit", "孙");
        // The filter search runs asynchronously, so the test waits before a found user is tapped.
        screens.settle(2000);
        assertTrue(AppSession.tapWhenShown(screens, "孙七"));
        assertTrue(screens.tap("确定(3)"));
        AppSession.await(screens, TalkGroupChatActivity.class);
        // The group just created is taken to be the last one in the stub's list.
        Chat.Group created = server.im.chat.groups.get(server.im.chat.groups.size() - 1);
        // The creator comes first, followed by the picks in the order they were made.
        assertEquals(Arrays.asList("zhangsan", "lisi", "zhaoliu", "sunqi"), created.members);
    }

    @Test
    public void addingGroupMembersExcludesThoseInTheGroupAndInvitesThePicked() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");
        screens.tap("talk_group");
        screens.settle(1000);
        assertTrue(AppSession.tapWhenShown(screens, "创作交流群"));
        assertTrue(screens.tap("详情"));
        AppSession.await(screens, TalkGroupDetailInfoActivity.class);
        // The member count in this label confirms the group has loaded before the grid is used.
        AppSession.until(screens, "members within 10 s", 10000, () -> screens.find("查看全部群成员（3）") != null);
        // the grid's last tile, after the members, adds members
        GridView grid = (GridView) screens.find("gridview_groups_members");
        // The view for the last position is built straight from the adapter and clicked. This
        // avoids relying on whether that tile is currently laid out.
        grid.getAdapter().getView(grid.getCount() - 1, null, grid).performClick();
        screens.settle(1000);
        assertTrue(screens.top() instanceof SelectMembersActivity);

        assertTrue(screens.tap("李四"));
        // 李四 is already a member, so tapping leaves the label without a count.
        assertTrue("a member already: not picked", screens.find("确定") != null);
        screens.type("addgroupmem_filter_edit", "赵");
        screens.settle(2000);
        assertTrue(AppSession.tapWhenShown(screens, "赵六"));
        assertTrue(screens.tap("确定(1)"));
        screens.settle(1000);
        // The new member is appended after the three existing ones.
        assertEquals(Arrays.asList("zhangsan", "lisi", "wangwu", "zhaoliu"), server.im.chat.group("g1").members);
    }
}
