/*
 * Drives one user through starting a voice conference from the network tab, then checks, as the
 * invited member, that the invite arrives after login and joins the same channel. The test creates
 * the screens object, and the @After hook uses the same one to log out whatever session is left.
 * The stub server records each conference call. The test compares the recorded call's id, type and
 * pending members with the channel the app opened.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.snap.activities.teleconfrence.ChannelActivity;
import com.neusoft.snap.activities.teleconfrence.TeleconfrenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stub.Conference;
import stub.StubServer;

/** The teleconference: members chosen, the conference created, the call; the invite reaching the other user. */
@RunWith(RobolectricTestRunner.class)
public class TeleconferenceJobTest {

    private Screens screens;

    @After
    public void logOut() throws Exception {
        AppSession.logOut(screens);
    }

    @Test
    public void voiceConferenceInvitesTheChosenMember() throws Exception {
        screens = AppSession.open();
        StubServer server = StubServer.get();
        AppSession.logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.tap("btn_network_wenlian"));
        // The conference entry is found only once an organization is shown; when it is missing,
        // the test opens the organization picker and chooses one first, so it works either way.
        if (screens.find("语音会议") == null) {
            assertTrue(screens.tap("layoutOrg"));
            assertTrue(screens.tap("南京市文联"));
        }
        assertTrue(screens.tap("语音会议"));
        assertTrue(screens.top() instanceof TeleconfrenceActivity);

        // nobody chosen yet: a tip, no conference
        assertTrue(screens.tap("开始会议"));
        assertEquals("请添加会议人员", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.top() instanceof TeleconfrenceActivity);

        assertTrue(screens.tap("添加会议成员"));
        assertTrue(screens.tap("李四"));
        // The confirm button's label carries the count of chosen members, so tapping it by this
        // text also checks that exactly one member was selected.
        assertTrue(screens.tap("确定(1)"));
        assertTrue(screens.top() instanceof TeleconfrenceActivity);
        assertTrue(screens.tap("btn_start_tele_confrence"));
        AppSession.await(screens, ChannelActivity.class);
        // The channel id the app put in the intent is kept for two checks: against the server's
        // call record, and against the channel the invited member later joins.
        String channel = screens.top().getIntent().getStringExtra("EXTRA_CHANNEL_ID");
        assertEquals("会议中，共1人", ((TextView) screens.find("channel_status")).getText().toString());
        // Call creation reaches the stub server asynchronously, so the test polls for up to 5 s
        // before reading the last recorded call.
        AppSession.until(screens, "created within 5 s", 5000, () -> !server.conference.calls.isEmpty());
        Conference.Call call = server.conference.calls.get(server.conference.calls.size() - 1);
        assertEquals(channel, call.id);
        assertEquals("voice", call.type);
        // The pending set holds the invited members who have not yet answered; here that is only
        // the one chosen member.
        assertEquals(Collections.singleton("lisi"), call.pending);
        assertTrue(screens.tap("channel_hangup"));

        // lisi logs in later, on the login screen the logout left: the invite waited for him on the
        // main tabs, accepting joins the same channel
        AppSession.logOut(screens);
        screens.type("loginusername", "lisi");
        screens.type("loginpassword", "ls123456");
        assertTrue(screens.tap("loginBtn"));
        AppSession.until(screens, "the invite within 10 s", 10000, () -> screens.find("zhangsan邀请您加入电话会议") != null);
        assertTrue(screens.tap("接受"));
        AppSession.await(screens, ChannelActivity.class);
        assertEquals(channel, screens.top().getIntent().getStringExtra("EXTRA_CHANNEL_ID"));
        // call is the same object read from the server before, so its pending set is empty only if
        // the acceptance reached the server.
        assertTrue("answered", call.pending.isEmpty());
        assertTrue(screens.tap("channel_hangup"));
    }
}
