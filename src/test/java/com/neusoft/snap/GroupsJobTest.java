/*
 * Five tests drive the group and team screens under Robolectric: the group list, its search and
 * creation, join requests, the group detail settings, the QR card and dissolving a group. Before
 * each test, start fetches the stub server and the app's screens, and each test then logs in
 * through AppSession. The tests tap views by id name or shown text and then check the shown views
 * along with the stub's groups, members, applies and mutes. A call to server.im.chat.requested
 * acts as another user's client, and its JSON reply supplies codes and new group ids. The private
 * helpers find a list row by its text, read a view inside that row, and poll until some text
 * appears.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.neusoft.host.Screens;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.EditInfoActivity;
import com.neusoft.snap.activities.account.QRCodeActivity;
import com.neusoft.snap.activities.im.ApplyGroupActivity;
import com.neusoft.snap.activities.im.GroupListActivity;
import com.neusoft.snap.activities.im.GroupRequestDetailActivity;
import com.neusoft.snap.activities.im.TalkGroupDetailInfoActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Chat;
import stub.Groups;
import stub.StubServer;

/** The group and team jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobTest {

    /**
     * The stub backend; its chat and groups parts hold state that the tests read and change
     * directly.
     */
    private StubServer server;
    /**
     * Handle on the running app's activities, used to find, tap and type into views and to step
     * back.
     */
    private Screens screens;

    @Before
    public void start() throws Exception {
        // Both the server and the screens are fetched before every test.
        server = StubServer.get();
        screens = AppSession.open();
    }

    @Test
    public void groupListFilterAndCreate() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("创作交流群");
        // Searching for "czjl" must keep 创作交流群 and drop 读书会 from the list.
        screens.type("imGroupSearchEdt", "czjl");
        screens.settle(500);
        assertTrue(screens.find("创作交流群") != null);
        assertNull(screens.find("读书会"));
        // Clearing the search restores the full list before the create flow starts.
        screens.type("imGroupSearchEdt", "");
        screens.settle(500);

        assertTrue(AppSession.tapWhenShown(screens, "创建"));
        assertTrue(screens.tap("create_group_btn"));
        waitFor("李四");
        assertTrue(screens.tap("李四"));
        // The confirm label counts the picked members, so one pick gives 确定(1).
        assertTrue(screens.tap("确定(1)"));
        // The new group's default name joins its members' names in member order, creator first.
        waitFor("张三、李四");
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        // The last group in the stub's list is taken as the one just created.
        Chat.Group created = server.im.chat.groups.get(server.im.chat.groups.size() - 1);
        assertEquals(Arrays.asList("zhangsan", "lisi"), created.members);
        assertTrue(server.im.chat.requested("lisi", "/app/discussiongroup-obtain").toString().contains(created.id));
        screens.back();
        assertTrue(screens.top() instanceof GroupListActivity);
        // Back on the list, the member_count view in the new group's row reads 2人.
        assertEquals("2人", text(row("张三、李四"), "member_count"));

        // a group is made by one of its members, of at least two
        assertEquals("-1", server.im.chat.requested("lisi", "/app/discussiongroup-create-zhangsan_wangwu-1").getAsJsonObject().get("code").getAsString());
        // A group holding only the requester is also refused with -1.
        assertEquals("-1", server.im.chat.requested("lisi", "/app/discussiongroup-create-lisi-1").getAsJsonObject().get("code").getAsString());
    }

    @Test
    public void joinRequestsApplyRefuseApproveDelete() throws Exception {
        logIn("zhangsan", "zs123456");
        // the applicant: a group card of zhaoliu's group opens the apply screen
        String cardGroup = server.im.chat.requested("zhaoliu", "/app/discussiongroup-create-zhaoliu_wangwu-1").getAsJsonObject().get("id").getAsString();
        // The Intent is built by hand with the extras a group card carries: groupId, GROUP_TYPE
        // "1" and the group name.
        Intent card = new Intent(screens.top(), ApplyGroupActivity.class);
        card.putExtra("groupId", cardGroup);
        card.putExtra("GROUP_TYPE", "1");
        card.putExtra("groupName", "赵六、王五");
        screens.top().startActivity(card);
        screens.settle(1500);
        // The apply screen shows 2人, one for each member named in the create path.
        assertEquals("2人", ((TextView) screens.find("apply_group_member")).getText().toString());
        assertTrue(screens.tap("加入群组"));
        // Index 0 is read as the request just sent, the first apply made in this test.
        Groups.Apply sent = server.groups.applies.get(0);
        assertEquals("zhangsan", sent.applyUserId);
        assertEquals(cardGroup, sent.groupId);
        assertEquals("pending", sent.state);
        assertTrue("a pending request opens no chat", screens.top() instanceof ApplyGroupActivity);
        screens.back();
        // Backs out as many screens as the flow stacked, until the main tab is on top.
        while (!(screens.top() instanceof MainTabActivity)) {
            screens.back();
        }

        // the owner: zhaoliu's request to 创作交流群, refused with a reason
        server.groups.join("zhaoliu", "g1", "group", "我是赵六，想加入");
        Groups.Apply refused = server.groups.applies.get(0);
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("创作交流群");
        // The owner's list shows a badge of 1 for zhaoliu's pending request.
        assertEquals("1", ((TextView) screens.find("group_request_unread_count")).getText().toString());
        assertTrue(screens.tap("入群申请"));
        waitFor("赵六申请加入");
        assertTrue(screens.tap("赵六申请加入"));
        assertTrue(screens.top() instanceof GroupRequestDetailActivity);
        assertTrue(screens.find("我是赵六，想加入") != null);
        assertTrue(screens.tap("拒绝"));
        // Refusing asks for a reason on an EditInfoActivity, and right_layout submits that reason.
        assertTrue(screens.top() instanceof EditInfoActivity);
        screens.type("edit_info_et", "人数已满");
        assertTrue(screens.tap("right_layout"));
        // refused is the stub's own Apply object, so its state and reason are read straight from
        // it.
        assertEquals("refused", refused.state);
        assertEquals("人数已满", refused.rejectMessage);
        // the detail shows the reason and no longer offers 同意 or 拒绝
        waitFor("人数已满");
        assertTrue(screens.top() instanceof GroupRequestDetailActivity);
        assertNull(screens.find("同意"));
        // A join to an unknown group id returns code 1.
        assertEquals(1, server.groups.join("zhaoliu", "no-group", "group", "").get("code").getAsInt());

        // zhaoliu asks again: approved from the list, he is a member
        server.groups.join("zhaoliu", "g1", "group", "再次申请");
        while (!(screens.top() instanceof GroupListActivity)) {
            screens.back();
        }
        assertTrue(screens.tap("入群申请"));
        waitFor("同意");
        assertTrue(screens.tap("同意"));
        waitFor("已同意");
        // Approval from the list makes zhaoliu a member of g1 in the stub.
        assertTrue(server.im.chat.group("g1").members.contains("zhaoliu"));

        // a long press deletes the refused request
        assertTrue(screens.press("已拒绝"));
        assertTrue(screens.tap("删除"));
        assertTrue(!server.groups.applies.contains(refused));
        // The quotes make the check match the JSON string "g1" itself rather than part of another
        // id.
        assertTrue(server.im.chat.requested("zhaoliu", "/app/discussiongroup-obtain").toString().contains("\"g1\""));
    }

    @Test
    public void groupDetailMuteRenameQuit() throws Exception {
        logIn("zhangsan", "zs123456");
        // The group's default name, 李四、张三、王五, follows the member order in this path.
        String id = server.im.chat.requested("lisi", "/app/discussiongroup-create-lisi_zhangsan_wangwu-1").getAsJsonObject().get("id").getAsString();
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("李四、张三、王五");
        assertTrue(screens.tap("李四、张三、王五"));
        assertTrue(screens.tap("详情"));
        waitFor("查看全部群成员（3）");

        assertTrue(screens.tap("group_detail_no_notify_layout"));
        // The stub records a mute as "user/groupId".
        assertTrue(server.groups.muted.contains("zhangsan/" + id));
        assertTrue(((CheckBox) screens.find("group_detail_no_notify_chk")).isChecked());

        assertTrue(screens.tap("群名称"));
        // With an empty name, 完成 leaves the server's name unchanged.
        screens.type("groupname", "");
        assertTrue(AppSession.tapWhenShown(screens, "完成"));
        assertEquals("李四、张三、王五", server.im.chat.group(id).name);
        screens.type("groupname", "诗歌小组");
        assertTrue(screens.tap("完成"));
        assertEquals("诗歌小组", server.im.chat.group(id).name);
        while (!(screens.top() instanceof TalkGroupDetailInfoActivity)) {
            screens.back();
        }

        // a quit the server refuses is shown, and the screen stays
        server.im.chat.group(id).members.remove("zhangsan");
        assertTrue(screens.tap("删除并退出"));
        assertTrue(screens.tap("btn_confirm"));
        AppSession.until(screens, "the refusal shows within 5 s", 5000, () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screens.top() instanceof TalkGroupDetailInfoActivity);
        // Putting him back at index 1 restores the order lisi, zhangsan, wangwu, which the final
        // members check relies on.
        server.im.chat.group(id).members.add(1, "zhangsan");

        // not the creator: 删除并退出 leaves the group
        assertTrue(screens.tap("删除并退出"));
        assertTrue(screens.tap("btn_confirm"));
        AppSession.until(screens, "the detail closes within 5 s", 5000, () -> !(screens.top() instanceof TalkGroupDetailInfoActivity));
        assertEquals("退出群组成功", ShadowToast.getTextOfLatestToast());
        // After the quit, the remaining members keep their order.
        assertEquals(Arrays.asList("lisi", "wangwu"), server.im.chat.group(id).members);
    }

    @Test
    public void groupDetailAddRemoveQrCardDissolve() throws Exception {
        // This time the user logged in is lisi, the creator of the group made next.
        logIn("lisi", "ls123456");
        String id = server.im.chat.requested("lisi", "/app/discussiongroup-create-lisi_zhangsan-1").getAsJsonObject().get("id").getAsString();
        assertTrue(screens.tap("btn_address_list"));
        assertTrue(screens.tap("talk_group"));
        waitFor("李四、张三");
        assertTrue(screens.tap("李四、张三"));
        assertTrue(screens.tap("详情"));
        waitFor("查看全部群成员（2）");

        // the grid's add cell opens the picker; zhangsan's member list has the new one
        waitFor("添加群成员");
        assertTrue(screens.tap("添加群成员"));
        waitFor("王五");
        assertTrue(screens.tap("王五"));
        assertTrue(screens.tap("确定(1)"));
        // The new member is appended at the end of the member list.
        assertEquals(Arrays.asList("lisi", "zhangsan", "wangwu"), server.im.chat.group(id).members);
        assertTrue(server.im.chat.requested("zhangsan", "/app/discussiongroup-member-obtain-" + id).toString().contains("wangwu"));
        // Reopening the detail from the chat makes the header count show 3.
        while (!(screens.top() instanceof TalkGroupChatActivity)) {
            screens.back();
        }
        assertTrue(screens.tap("详情"));
        waitFor("查看全部群成员（3）");

        // the group's QR card holds the group and opens its join screen when scanned
        assertTrue(screens.tap("group_detail_qrcode_layout"));
        assertTrue(screens.top() instanceof QRCodeActivity);
        // On the card, qrcode_second_line shows the group name and qrcode_name shows the member
        // count.
        assertEquals("李四、张三", ((TextView) screens.find("qrcode_second_line")).getText().toString());
        assertEquals("3人", ((TextView) screens.find("qrcode_name")).getText().toString());
        // The QR image is decoded with ZXing: its pixels are copied into an int array, read as a
        // luminance source, binarized and decoded by MultiFormatReader.
        Bitmap code = ((BitmapDrawable) ((ImageView) screens.find("qrcode_qrcode")).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String card = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The decoded text must start with "GroupQRCard," and hold the group id, and on failure
        // the assertion shows that text.
        assertTrue(card, card.startsWith("GroupQRCard,") && card.contains(id));
        screens.back();

        // the creator removes a member from the member list
        assertTrue(screens.tap("查看全部群成员（3）"));
        waitFor("王五");
        // Clicking the view itself reaches the right_layout inside 王五's row.
        row("王五").findViewById(R.id.right_layout).performClick();
        assertTrue(screens.tap("btn_confirm"));
        assertEquals(Arrays.asList("lisi", "zhangsan"), server.im.chat.group(id).members);
        assertTrue(!server.im.chat.requested("zhangsan", "/app/discussiongroup-member-obtain-" + id).toString().contains("wangwu"));
        screens.back();

        // and dissolves the group: gone from zhangsan's groups
        waitFor("查看全部群成员（2）");
        assertTrue(screens.tap("解散群"));
        assertTrue(screens.tap("btn_confirm"));
        AppSession.until(screens, "the detail closes within 5 s", 5000, () -> !(screens.top() instanceof TalkGroupDetailInfoActivity));
        assertEquals("解散群组成功", ShadowToast.getTextOfLatestToast());
        // Once dissolved, the group is no longer in the stub, so group(id) gives null.
        assertNull(server.im.chat.group(id));
        assertTrue(!server.im.chat.requested("zhangsan", "/app/discussiongroup-obtain").toString().contains(id));
    }

    /** The list row showing this text. */
    private View row(String text) {
        // Climbs parent by parent from the view with this text until the next parent is an
        // AdapterView, so the result is the whole list item.
        View view = screens.find(text);
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown text of the row's view of this id name. */
    private String text(View row, String idName) {
        // Turns the id name into a resource id within the app's package, then reads that
        // TextView's text inside the row.
        return ((TextView) row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()))).getText().toString();
    }

    private void waitFor(String text) throws Exception {
        // Polls on wall-clock time for up to 10 s, letting the screens settle 300 ms between
        // looks, and fails with the text named.
        long end = System.currentTimeMillis() + 10000;
        while (screens.find(text) == null) {
            assertTrue(text + " shown within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
    }

    /** First start as a guest, then a log-in from the conversation tab. */
    private void logIn(String user, String password) throws Exception {
        // Hands the log-in to AppSession with this test's screens.
        AppSession.logIn(screens, user, password);
    }
}
