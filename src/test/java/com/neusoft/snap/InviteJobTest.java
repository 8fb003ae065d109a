/*
 * Exercises the invitation screens through the login-and-open, text and screens helpers of
 * PinganScreensBase, against the stub's invitation list. One test filters the list by state,
 * refuses an invitation with a reason and checks the answer the stub stored. It then opens a
 * launched invitation's refusers and creates a new invitation, hitting each validation toast along
 * the way. The calendar test adds a copy of a stored invitation dated today and removes it in a
 * finally block, so the shared list stays as it was for later tests. pickTime wraps the popup
 * steps that set a start or end time.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.neusoft.snap.pingan.activity.InviteActivity;
import com.neusoft.snap.pingan.activity.InviteCalenderActivity;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.activity.InviteListActivity;
import com.neusoft.snap.pingan.activity.RefuseListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pingan invitation jobs, through the app's screens, against the stub server. */
public class InviteJobTest extends PinganScreensBase {

    @Test
    public void invitesByStateDetailAgreeRefusersAndCreate() throws Exception {
        logInAndOpen("lisi", "ls123456", InviteListActivity.class);
        assertTrue(screens.find("李四  书法作品评议会") != null);
        // Switches the list to the invitations lisi takes part in; the one lisi launched then
        // leaves the list.
        assertTrue(screens.tap("invite_list_part"));
        screens.settle(1000);
        assertTrue("only those lisi is invited to", screens.find("李四  书法作品评议会") == null);

        assertTrue(screens.tap("张三  年度工作总结"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof InviteActivity);
        assertEquals("未处理", text("invite_state"));
        assertEquals("李四", text("invite_invitees"));
        assertTrue(screens.tap("invite_refuse"));
        // Confirming the refusal with an empty reason must only give a toast and store nothing.
        assertTrue(screens.tap("确定"));
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("invite_refuse"));
        assertTrue("the dialog's field has no id and no text: the empty key finds it", screens.type("", "另有安排"));
        assertTrue(screens.tap("确定"));
        screens.settle(1000);
        // The stub keeps each answer under the user's name in the invitation's answers; the
        // refused one is the second entry, and type "2" marks a refusal.
        JsonObject answer = server.pingan.invites.get(1).getAsJsonObject().getAsJsonObject("answers").getAsJsonObject("lisi");
        assertEquals("2", answer.get("type").getAsString());
        assertEquals("另有安排", answer.get("reason").getAsString());
        assertEquals("拒绝", text("invite_state"));

        screens.back();
        assertTrue(screens.top() instanceof InviteListActivity);
        assertTrue(screens.tap("invite_list_launch"));
        screens.settle(1000);
        // tapWhenShown waits for the row to appear before tapping it, since the launched list
        // reloads from the stub.
        assertTrue(AppSession.tapWhenShown(screens, "李四  书法作品评议会"));
        screens.settle(1500);
        assertTrue("the invitor may cancel", screens.find("invite_cancel") != null);
        // The label carries the refusal count, one here.
        assertTrue(screens.tap("查看拒绝人(1)"));
        assertTrue(screens.top() instanceof RefuseListActivity);
        assertEquals("王五", text("pingan_item_left_txt"));
        assertEquals("外出采风", text("pingan_item_right_txt"));

        screens.back();
        // Two backs: from the refusers to the invitation, then to the list, where the create
        // button lives.
        screens.back();
        assertTrue(screens.tap("pingan_head_right_lin"));
        screens.type("pingan_activity_create_invite_name", "篆刻交流");
        assertTrue(screens.tap("pingan_activity_create_invite_date_lin"));
        assertTrue(screens.type("pop_date_select_date", "2027-01-20"));
        assertTrue(screens.tap("确定"));
        pickTime("pingan_activity_create_invite_start_time_lin", "14:00");
        // An end time before the start time must be rejected before the empty-invitees check is
        // reached.
        pickTime("pingan_activity_create_invite_end_time_lin", "09:30");
        screens.tap("pingan_head_txt_right");
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
        pickTime("pingan_activity_create_invite_end_time_lin", "16:30");
        screens.tap("pingan_head_txt_right");
        assertEquals("参与人不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.find("参与人") != null);
        assertTrue(screens.tap("pingan_activity_create_invite_players"));
        // The contact picker's confirm label counts the chosen people, one after picking a single
        // contact.
        assertTrue(screens.tap("img_icon"));
        assertTrue(screens.tap("张三"));
        assertTrue(screens.tap("确定(1)"));
        assertTrue(screens.tap("确定"));
        screens.tap("pingan_head_txt_right");
        screens.settle(1500);
        assertTrue(screens.top() instanceof InviteListActivity);
        // New invitations are appended, so the last entry of the stub list is the one just
        // created.
        JsonObject created = server.pingan.invites.get(server.pingan.invites.size() - 1).getAsJsonObject();
        assertEquals("篆刻交流", created.get("theme").getAsString());
        assertEquals("2027-01-20", created.get("inviteDate").getAsString());
        assertEquals("14:00", created.get("startTime").getAsString());
        assertEquals("zhangsan", created.getAsJsonArray("invitees").get(0).getAsString());
        assertTrue(screens.find("李四  篆刻交流") != null);
    }

    /** Opens the time popup from the row, sets its picker and saves it. */
    private void pickTime(String row, String time) throws Exception {
        assertTrue(screens.tap(row));
        assertTrue(screens.type("pop_time_select_time", time));
        assertTrue(screens.tap("确定"));
    }

    @Test
    public void calendarListsTheSelectedDaysInvitations() throws Exception {
        // A deep copy leaves the stored invitation as it was; the new id and today's date make it
        // a separate entry that the calendar's default day shows.
        JsonObject today = server.pingan.invites.get(1).getAsJsonObject().deepCopy();
        today.addProperty("inviteId", "today");
        today.addProperty("theme", "今日采风");
        today.addProperty("inviteDate", CommonUtils.getTodayDate());
        server.pingan.invites.add(today);
        try {
            logInAndOpen("lisi", "ls123456", InviteCalenderActivity.class);
            assertTrue(screens.find("张三  今日采风") != null);
            // Moves the calendar to another day, whose list must not hold today's invitation.
            assertTrue(screens.tap("iv_right"));
            screens.settle(1000);
            assertTrue("another day", screens.find("张三  今日采风") == null);
        } finally {
            server.pingan.invites.remove(today);
        }
    }
}
