package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity;
import com.neusoft.snap.activities.group.team.TeamMainActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Chat;
import stub.StubServer;
import stub.Teams;

/** The team jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TeamsJobTest {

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
    public void createTeamPostLikeCommentDelete() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("创作交流群");
        assertTrue(screens.tap("创建"));
        assertTrue(screens.tap("create_group_team_chk"));
        assertTrue(screens.tap("create_group_btn"));
        assertEquals("您还没输入团队名称", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("create_group_team_name_txt"));
        screens.type("edit_text", "青年书法团队");
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("create_group_team_introduce_txt"));
        screens.type("edit_text", "临帖与创作");
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("create_group_btn"));
        waitFor("李四");
        assertTrue(screens.tap("李四"));
        assertTrue(screens.tap("确定(1)"));
        waitFor("青年书法团队");
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        Chat.Group group = server.im.chat.groups.get(server.im.chat.groups.size() - 1);
        assertEquals("3", group.type);
        assertEquals(Arrays.asList("zhangsan", "lisi"), group.members);
        assertEquals("临帖与创作", server.teams.team(group.id).introduce);
        assertTrue(server.im.chat.requested("lisi", "/app/discussiongroup-obtain").toString().contains(group.id));

        // the team's home: post a discussion (an empty one is refused)
        assertTrue(screens.tap("talk_group_team_main_log"));
        assertTrue(screens.top() instanceof TeamMainActivity);
        assertTrue(screens.tap("team_main_send_discuss_layout"));
        assertTrue(screens.tap("right_layout"));
        assertEquals(0, server.teams.posts.stream().filter(p -> p.teamId.equals(group.id)).count());
        screens.type("team_send_et", "本周临《兰亭序》");
        assertTrue(screens.tap("right_layout"));
        waitFor("本周临《兰亭序》");
        assertTrue(screens.top() instanceof TeamMainActivity);
        Teams.Post post = server.teams.posts.get(0);
        assertEquals("zhangsan", post.userId);

        // like from the feed, then comment, unlike and delete in the detail
        assertTrue(screens.tap("item_team_main_praise_layout"));
        assertEquals("1", ((TextView) screens.find("item_team_main_praise_num")).getText().toString());
        assertTrue(post.likes.contains("zhangsan"));
        assertTrue(screens.tap("本周临《兰亭序》"));
        assertTrue(screens.top() instanceof TeamDiscussDetailActivity);
        screens.type("team_detail_praise_comment", "写得好");
        assertTrue(screens.tap("team_detail_publish"));
        waitFor("写得好");
        assertEquals("写得好", post.comments.get(0).content);
        assertEquals("1", ((TextView) screens.find("team_detail_header_comment_num")).getText().toString());
        assertTrue(screens.tap("team_detail_header_praise_num_layout"));
        assertTrue(post.likes.isEmpty());
        assertTrue(screens.tap("删除动态"));
        assertTrue(screens.tap("btn_confirm"));
        assertNull(server.teams.post(post.id));
        assertTrue(screens.top() instanceof TeamMainActivity);
        assertNull(screens.find("本周临《兰亭序》"));
    }

    private void waitFor(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screens.find(text) == null) {
            assertTrue(text + " shown within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
    }
}
