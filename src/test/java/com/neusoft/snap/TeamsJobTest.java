/*
 * Runs the team jobs end to end: creating a team, posting, liking, commenting on and deleting a
 * discussion, editing the team's info, muting, admin changes, removing a member, handing over
 * ownership and holding meetings. Every step goes through the screens and is checked against the
 * stub server's chat, teams, cloud and account records. Each test gets a new Screens from
 * AppSession.open and logs in a seeded user; openTeam brings zhangsan to the seeded team 书画团队. The
 * screens load asynchronously, so waitFor and several inline loops poll for a text, picture or
 * toast until a deadline. rowButton climbs from a shown text to its list row to reach a button in
 * that row.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity;
import com.neusoft.snap.activities.group.team.TeamGroupMemActivity;
import com.neusoft.snap.activities.group.team.TeamInfoActivity;
import com.neusoft.snap.activities.group.team.TeamMainActivity;
import com.neusoft.snap.activities.group.team.TeamMeetEditActivity;
import com.neusoft.snap.activities.group.team.TeamMeetListActivity;
import com.neusoft.snap.activities.group.team.TeamMeetingReadActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Chat;
import stub.StubServer;
import stub.Teams;

/** The team jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TeamsJobTest {

    private StubServer server;
    private Screens screens;

    /**
     * Runs before each test, so each test starts from a newly opened app on the shared server.
     */
    @Before
    public void start() throws Exception {
        server = StubServer.get();
        screens = AppSession.open();
    }

    @Test
    public void createTeamPostLikeCommentDelete() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("创作交流群");
        assertTrue(screens.tap("创建"));
        // The team box is ticked before the first create tap, which is refused with a toast
        // because no name has been entered yet.
        assertTrue(screens.tap("create_group_team_chk"));
        assertTrue(screens.tap("create_group_btn"));
        assertEquals("您还没输入团队名称", ShadowToast.getTextOfLatestToast());
        // Each text field opens an edit page; typing into edit_text and tapping right_layout saves
        // the text back.
        assertTrue(screens.tap("create_group_team_name_txt"));
        screens.type("edit_text", "青年书法团队");
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("create_group_team_introduce_txt"));
        screens.type("edit_text", "临帖与创作");
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("create_group_btn"));
        waitFor("李四");
        assertTrue(screens.tap("李四"));
        // The button's label counts the members chosen, here the single pick 李四.
        assertTrue(screens.tap("确定(1)"));
        waitFor("青年书法团队");
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        // The new team is the last group the chat server holds, with its creator listed before the
        // one invited member.
        Chat.Group group = server.im.chat.groups.get(server.im.chat.groups.size() - 1);
        assertEquals("3", group.type);
        assertEquals(Arrays.asList("zhangsan", "lisi"), group.members);
        assertEquals("临帖与创作", server.teams.team(group.id).introduce);
        // Seeing the group id in lisi's group-list requests shows that the invited member receives
        // the team.
        assertTrue(server.im.chat.requested("lisi", "/app/discussiongroup-obtain").toString().contains(group.id));

        // the team's home: post a discussion (an empty one is refused)
        assertTrue(screens.tap("talk_group_team_main_log"));
        assertTrue(screens.top() instanceof TeamMainActivity);
        assertTrue(screens.tap("team_main_send_discuss_layout"));
        // Sending with nothing entered records no post for this team.
        assertTrue(screens.tap("right_layout"));
        assertEquals(0, server.teams.posts.stream().filter(p -> p.teamId.equals(group.id)).count());
        // the emoji grid shows once 表情 is tapped
        assertNull(screens.find("\uD83D\uDE00"));
        assertTrue(screens.tap("team_send_discuss_emo"));
        // The emoji is found by its text once the grid shows.
        assertTrue(screens.tap("\uD83D\uDE00"));
        assertTrue(screens.tap("team_send_discuss_emo"));
        screens.type("team_send_et", "本周临《兰亭序》");
        // @ a member (picked from the team's members) and a picture of the album
        assertTrue(screens.tap("team_send_discuss_at"));
        waitFor("李四");
        assertTrue(screens.tap("李四"));
        // A mention is added as "@" plus the name and a trailing space after the typed text.
        assertEquals("本周临《兰亭序》@李四 ", ((TextView) screens.find("team_send_et")).getText().toString());
        assertTrue(screens.tap("team_send_discuss_photo"));
        assertTrue(screens.tap("sele_img_photo_btn"));
        pickFirstPicture();
        // The done button's label counts one picture picked out of up to nine.
        assertTrue(screens.tap("完成(1/9)"));
        assertTrue(screens.tap("right_layout"));
        waitFor("本周临《兰亭序》@李四 ");
        assertTrue(screens.top() instanceof TeamMainActivity);
        // post is the server's own record, so the later checks on its likes, comments and deletion
        // see the changes the screens make.
        Teams.Post post = server.teams.posts.get(0);
        assertEquals("zhangsan", post.userId);
        // The post's imgList names a file already uploaded to the cloud store.
        assertTrue(server.cloud.files.containsKey(post.imgList));
        ViewGroup images = (ViewGroup) screens.find("item_team_main_imgs_layout");
        // Polls until the first image view has a drawable; the assertion in the body fails once 10
        // s have passed.
        for (long end = System.currentTimeMillis() + 10000; ((ImageView) images.getChildAt(0)).getDrawable() == null; screens.settle(300)) {
            assertTrue("the post's picture is shown within 10 s", System.currentTimeMillis() < end);
        }
        assertEquals(80, ((ImageView) images.getChildAt(0)).getDrawable().getIntrinsicWidth()); // as the stub serves it
        // the mention reaches 李四: the team chat's notice of the discussion names him
        assertTrue(server.im.chat.unread("lisi", group.id, "group") == 1);
        assertEquals("lisi", server.im.chat.records.get(server.im.chat.records.size() - 1).referUserIdList);
        // the poster's conversation list names the team; its chat opened from there has the team's menu and the notice
        while (!(screens.top() instanceof MainTabActivity)) {
            screens.back();
        }
        assertTrue(screens.tap("btn_conversation"));
        waitFor("青年书法团队");
        assertEquals("本周临《兰亭序》@李四 ", ((TextView) rowButton("青年书法团队", "talk_content")).getText().toString());
        assertTrue(screens.tap("青年书法团队"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        waitFor("张三有了新的讨论");
        // This discussion notice lists no referred users, while the meeting notice in the meeting
        // test lists two.
        assertEquals("", ((TextView) screens.find("team_referUsers")).getText().toString());
        assertTrue(screens.tap("talk_group_team_main_log"));
        waitFor("本周临《兰亭序》@李四 ");

        // like from the feed, then comment, unlike and delete in the detail
        assertTrue(screens.tap("item_team_main_praise_layout"));
        // One like from the feed row sets the count to 1 and adds zhangsan to the post's likes.
        assertEquals("1", ((TextView) screens.find("item_team_main_praise_num")).getText().toString());
        assertTrue(post.likes.contains("zhangsan"));
        assertTrue(screens.tap("本周临《兰亭序》@李四 "));
        assertTrue(screens.top() instanceof TeamDiscussDetailActivity);
        screens.type("team_detail_praise_comment", "写得好");
        assertTrue(screens.tap("team_detail_publish"));
        // the comment row sits below the post's picture
        ListView comments = (ListView) screens.find("team_detail_listview");
        // Each pass scrolls to the second-to-last row, just above the footer, so the new comment
        // row is laid out where find can reach it.
        for (long end = System.currentTimeMillis() + 10000; screens.find("写得好") == null; screens.settle(300)) {
            assertTrue("the comment is shown within 10 s", System.currentTimeMillis() < end);
            comments.setSelection(comments.getCount() - 2); // above the list's footer
        }
        assertEquals("写得好", post.comments.get(0).content);
        // Scrolling back to the top brings the header, with its comment count, into view.
        comments.setSelection(0);
        screens.settle(300);
        assertEquals("1", ((TextView) screens.find("team_detail_header_comment_num")).getText().toString());
        // A second like, from the detail header, removes the like.
        assertTrue(screens.tap("team_detail_header_praise_num_layout"));
        assertTrue(post.likes.isEmpty());
        assertTrue(screens.tap("删除动态"));
        assertTrue(screens.tap("btn_confirm"));
        // Confirming the delete removes the post from the server and returns to the team's home,
        // which no longer shows it.
        assertNull(server.teams.post(post.id));
        assertTrue(screens.top() instanceof TeamMainActivity);
        assertNull(screens.find("本周临《兰亭序》@李四 "));

        // the creator dismisses the team: gone for lisi too
        assertTrue(screens.tap("team_main_team_info"));
        assertTrue(screens.top() instanceof TeamInfoActivity);
        waitFor("青年书法团队");
        // Only the creator sees the dismiss button; confirming removes both the chat group and the
        // team record.
        assertTrue(screens.tap("team_info_dismiss"));
        assertTrue(screens.tap("btn_confirm"));
        assertNull(server.im.chat.group(group.id));
        assertNull(server.teams.team(group.id));
        // The team also drops out of lisi's group-list requests.
        assertTrue(!server.im.chat.requested("lisi", "/app/discussiongroup-obtain").toString().contains(group.id));
    }

    /**
     * Works on the seeded team t1 as its creator zhangsan, up to handing the team over to wangwu.
     */
    @Test
    public void teamInfoEditMuteAdminsRemoveTransfer() throws Exception {
        openTeam();
        assertTrue(screens.tap("详情"));
        assertTrue(screens.top() instanceof TeamInfoActivity);
        waitFor("书画创作与交流");

        assertTrue(screens.tap("team_info_name_layout"));
        // An empty name is refused on the page with a toast; two spaces pass that check but the
        // server refuses them, and the edit page stays open.
        screens.type("team_info_edit_et", "");
        assertTrue(screens.tap("right_layout"));
        assertEquals("团队名称不能为空", ShadowToast.getTextOfLatestToast());
        // a name the server refuses (blank once trimmed) leaves the page open with its answer
        screens.type("team_info_edit_et", "  ");
        assertTrue(screens.tap("right_layout"));
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        assertNotNull(screens.find("team_info_edit_et"));
        screens.type("team_info_edit_et", "书画研习团队");
        assertTrue(screens.tap("right_layout"));
        // The name is kept on the chat group, while the introduction, set next, is kept on the
        // team record.
        assertEquals("书画研习团队", server.im.chat.group("t1").name);
        assertEquals("书画研习团队", ((TextView) screens.find("team_info_name")).getText().toString());
        assertTrue(screens.tap("team_info_introduce_layout"));
        screens.type("team_info_edit_et", "每月一次研习");
        assertTrue(screens.tap("right_layout"));
        assertEquals("每月一次研习", server.teams.team("t1").introduce);
        waitFor("每月一次研习");

        // the avatar: a picture of the album, uploaded and kept as the team's, also in the group list
        assertTrue(screens.tap("team_info_pic_layout"));
        assertTrue(screens.tap("sele_img_photo_btn"));
        pickFirstPicture();
        assertTrue(screens.tap("确定"));
        // Polls for up to 30 s for the success toast; a failure message names the latest toast
        // shown.
        for (long end = System.currentTimeMillis() + 30000; !ShadowToast.showedToast("团队头像修改成功"); screens.settle(300)) {
            assertTrue("the avatar is uploaded within 30 s, not: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
        }
        String avatar = server.teams.team("t1").avatar;
        // The new avatar's key is both stored with the account's avatars and sent in zhangsan's
        // group list.
        assertTrue(server.account.avatars.containsKey(avatar));
        assertTrue(server.im.chat.requested("zhangsan", "/app/discussiongroup-obtain").toString().contains(avatar));

        assertTrue(screens.tap("team_info_msg_notify_layout"));
        // Muting adds zhangsan to the team's muted list and unchecks the notify box.
        assertTrue(server.teams.team("t1").muted.contains("zhangsan"));
        assertTrue(!((CheckBox) screens.find("team_info_msg_notify")).isChecked());

        // members: 赵六 made admin, no longer admin, then removed
        assertTrue(screens.tap("team_info_member_layout"));
        assertTrue(screens.top() instanceof TeamGroupMemActivity);
        waitFor("赵六");
        // The menu button is clicked inside 赵六's own row; each action first reopens that menu.
        rowButton("赵六", "btn_team_group_manager").performClick();
        assertTrue(screens.tap("设为管理员"));
        assertTrue(server.teams.team("t1").admins.contains("zhaoliu"));
        rowButton("赵六", "btn_team_group_manager").performClick();
        assertTrue(screens.tap("取消管理员"));
        assertTrue(!server.teams.team("t1").admins.contains("zhaoliu"));
        rowButton("赵六", "btn_team_group_manager").performClick();
        assertTrue(screens.tap("移出团队"));
        assertTrue(screens.tap("btn_confirm"));
        // After 赵六 is removed, the members stay in their order: the creator, then wangwu.
        assertEquals(Arrays.asList("zhangsan", "wangwu"), server.im.chat.group("t1").members);

        // ownership to 王五
        waitFor("王五");
        assertTrue(screens.tap("btn_team_group_creator_transfer"));
        assertTrue(screens.tap("王五"));
        // Picking 王五 and then tapping right_layout hands the team over, which the server records
        // as the new creatorId.
        assertTrue(screens.tap("right_layout"));
        assertEquals("wangwu", server.im.chat.group("t1").creatorId);
        assertEquals("群主转让成功", ShadowToast.getTextOfLatestToast());
        // no longer the creator: the team info offers no 解散团队
        while (!(screens.top() instanceof MainTabActivity)) {
            screens.back();
        }
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("书画研习团队");
        assertTrue(screens.tap("书画研习团队"));
        assertTrue(screens.tap("详情"));
        waitFor("每月一次研习");
        // Having handed the team over, zhangsan no longer gets the dismiss button.
        assertNull(screens.find("team_info_dismiss"));
    }

    @Test
    public void meetingCreateReadEdit() throws Exception {
        openTeam();
        assertTrue(screens.tap("talk_group_team_main_meet"));
        assertTrue(screens.top() instanceof TeamMeetListActivity);
        waitFor("月度例会");
        // On the meeting list, right_layout opens a new meeting; on the edit page it saves, and
        // saving without a name shows a toast.
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.top() instanceof TeamMeetEditActivity);
        assertTrue(screens.tap("right_layout"));
        assertEquals("请输入会议名称", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("ll_meet_edit_name"));
        screens.type("edit_text", "讲座筹备会");
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("meet_edit_date_layout"));
        // The date and time go in unpadded and come back zero-padded as "2027-03-15 09:30".
        assertTrue(screens.type("datePicker", "2027-3-15"));
        assertTrue(screens.type("timePicker", "9:30"));
        assertTrue(screens.tap("right_layout"));
        assertEquals("2027-03-15 09:30", ((TextView) screens.find("tv_meet_edit_time")).getText().toString());
        assertTrue(screens.tap("ll_meet_edit_pos"));
        screens.type("edit_text", "文联二楼");
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("meet_edit_member_layout"));
        waitFor("王五");
        assertTrue(screens.tap("王五"));
        assertTrue(screens.tap("确定(1)"));
        assertTrue(screens.tap("right_layout"));
        Teams.Post meeting = server.teams.posts.get(0);
        assertEquals("讲座筹备会", meeting.meetingName);
        // The meeting's members start with its creator, followed by the invited member.
        assertEquals(Arrays.asList("zhangsan", "wangwu"), meeting.members);
        // The expected time is parsed with SimpleDateFormat in the JVM's default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-03-15 09:30").getTime(), meeting.meetingTime);
        assertTrue(screens.top() instanceof TeamMeetListActivity);
        waitFor("讲座筹备会");

        // who has read it: the creator, not yet 王五
        assertTrue(screens.tap("讲座筹备会"));
        assertTrue(screens.top() instanceof TeamDiscussDetailActivity);
        waitFor("编辑会议");
        assertTrue(screens.tap("read_members_rl"));
        assertTrue(screens.top() instanceof TeamMeetingReadActivity);
        waitFor("王五");
        // readers is copied to an ArrayList so it compares equal to a List; only the creator has
        // read the meeting so far.
        assertEquals(Arrays.asList("zhangsan"), new java.util.ArrayList<String>(meeting.readers));
        screens.back();

        // edit the place; the time stays
        assertTrue(screens.tap("编辑会议"));
        assertTrue(screens.top() instanceof TeamMeetEditActivity);
        waitFor("文联二楼");
        assertTrue(screens.tap("ll_meet_edit_pos"));
        screens.type("edit_text", "文联三楼");
        assertTrue(screens.tap("right_layout"));
        // The first tap saves the place's edit page and the second saves the meeting itself.
        assertTrue(screens.tap("right_layout"));
        assertEquals("文联三楼", meeting.place);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-03-15 09:30").getTime(), meeting.meetingTime);
        assertTrue(screens.top() instanceof TeamDiscussDetailActivity);

        // the team's home lists it among the feeds
        while (!(screens.top() instanceof TalkGroupChatActivity)) {
            screens.back();
        }
        assertTrue(screens.tap("talk_group_team_main_log"));
        waitFor("讲座筹备会");

        // the team's chat, opened from the conversation list, tells of the meeting and its edit; a notice opens it
        while (!(screens.top() instanceof MainTabActivity)) {
            screens.back();
        }
        assertTrue(screens.tap("btn_conversation"));
        waitFor("书画团队");
        // The conversation row opens the team chat, where both the meeting's publish notice and
        // its update notice show.
        assertTrue(screens.tap("书画团队"));
        waitFor("张三更新了会议通知");
        assertTrue(screens.find("张三发布了会议通知") != null);
        // The meeting notice lists both members as "@张三@王五".
        assertEquals("@张三@王五", ((TextView) screens.find("team_referUsers")).getText().toString());
        assertTrue(screens.tap("team_layout"));
        assertTrue(screens.top() instanceof TeamDiscussDetailActivity);
        waitFor("编辑会议");
        assertEquals("讲座筹备会", ((TextView) screens.find("team_dynam_one")).getText().toString());
    }

    /** A member who neither created an active meeting nor manages the team gets no edit button in its detail. */
    @Test
    public void meetingDetailHasNoEditButtonForOthers() throws Exception {
        // zhaoliu is a member of 书画团队 who neither created 月度例会 nor manages the team.
        AppSession.logIn(screens, "zhaoliu", "zl123456");
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("书画团队");
        assertTrue(screens.tap("书画团队"));
        assertTrue(screens.tap("talk_group_team_main_meet"));
        waitFor("月度例会");
        assertTrue(screens.tap("月度例会"));
        assertTrue(screens.top() instanceof TeamDiscussDetailActivity);
        waitFor("下月展览安排");
        // No right_layout button means the edit action is missing.
        assertNull(screens.find("right_layout"));
    }

    /** Picks the album's picture in the picture selector that is open. */
    private void pickFirstPicture() throws Exception {
        // Polls for up to 5 s until the selector's first GridView lists at least one picture, then
        // clicks the first one.
        GridView grid = null;
        for (long end = System.currentTimeMillis() + 5000; grid == null || grid.getCount() == 0; screens.settle(200)) {
            assertTrue("the album lists the picture", System.currentTimeMillis() < end);
            grid = screens.first(GridView.class);
        }
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        screens.settle(500);
    }

    /** zhangsan opens the seeded team 书画团队's chat from his group list. */
    private void openTeam() throws Exception {
        // Logs in as zhangsan, then opens the group list from the address-list tab.
        AppSession.logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("书画团队");
        assertTrue(screens.tap("书画团队"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
    }

    /** The view of this id name in the list row that shows the text. */
    private View rowButton(String text, String idName) {
        // The text must be shown inside an AdapterView row; the climb stops at the view whose
        // parent is the AdapterView, and that row is searched for the id resolved by name in the
        // app's package.
        View row = screens.find(text);
        while (!(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        return row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()));
    }

    /**
     * Polls every 300 ms, failing with the text's name once 10 s have passed without the text
     * being shown.
     */
    private void waitFor(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screens.find(text) == null) {
            assertTrue(text + " shown within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
    }
}
