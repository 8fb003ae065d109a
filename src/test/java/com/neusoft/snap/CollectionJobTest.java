/*
 * Tests the collections jobs for wangwu against the stub server's seeded collections. Each test
 * opens the session itself and clears ImHelper's logged-in flag before and after, so a login left
 * from another test doesn't carry over. The list test lists, opens a detail, adds a remark and
 * deletes, restoring the stub's collections afterwards; the forward test sends a collected message
 * to a chat chosen in the member picker. shown reads collection ids from the list adapter in
 * order.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.account.CollectionActivity;
import com.neusoft.snap.activities.account.CollectionDetailActivity;
import com.neusoft.snap.activities.account.EditInfoActivity;
import com.neusoft.snap.reponse.CollectionResponse;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.activities.im.SelectHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.Im;
import stub.StubServer;

/** The collections job, through the app's screens, against the stub server's seeded collections. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        screens = AppSession.open();
        // the app keeps its IM prefs in a static field, past the test that logged in
        ImHelper.setLoggedIn(false);
    }

    @After
    public void loggedOut() {
        // Reset again so the next test starts logged out whatever this one left.
        ImHelper.setLoggedIn(false);
    }

    @Test
    public void listDetailRemarkAndDelete() throws Exception {
        // The list test deletes c6 and adds a remark; the copy is put back in finally, so those
        // changes don't stay in the stub's list.
        List<JsonObject> seeded = new ArrayList<JsonObject>(server.account.collections);
        try {
            collectionsOfWangwu();
        } finally {
            server.account.collections.clear();
            server.account.collections.addAll(seeded);
        }
    }

    private void collectionsOfWangwu() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("more_collection_layout"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof CollectionActivity);
        assertNotNull(screens.find("文联通知"));
        // Six seeded collections, page size five: c6 down to c2 show and c1 does not.
        assertEquals("one page of five, newest first", "c6 c5 c4 c3 c2", shown());

        // This text belongs to c6, the newest, which the delete below removes.
        assertTrue(screens.tap("年度总结请在月底前提交"));
        assertTrue(screens.top() instanceof CollectionDetailActivity);
        assertEquals("李四", text("collect_detail_title"));
        // With neither a group nor a position the field shows a single space.
        assertEquals("no group, and 李四 has no position", " ", text("collect_detail_position"));
        assertEquals("添加备注", text("collect_detail_remark"));

        screens.tap("right_layout");
        assertTrue(screens.tap("编辑备注"));
        assertTrue(screens.top() instanceof EditInfoActivity);
        screens.type("edit_info_et", "月底");
        screens.tap("right_layout");
        screens.settle(1000);
        assertEquals("备注：月底", text("collect_detail_remark"));
        // The remark lands on index 0 of the stub's list, the edited collection.
        assertEquals("月底", server.account.collections.get(0).getAsJsonArray("remarks").get(0).getAsString());

        screens.tap("right_layout");
        screens.tap("删除");
        screens.tap("btn_confirm");
        screens.settle(1500);
        assertTrue(screens.top() instanceof CollectionActivity);
        assertNull(screens.find("年度总结请在月底前提交"));
        // With c6 gone the page of five moves down by one and now ends at c1.
        assertEquals("c5 c4 c3 c2 c1", shown());
    }

    @Test
    public void forwardACollectedMessageToAChosenChat() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");
        screens.tap("more_collection_layout");
        screens.settle(1000);
        assertTrue(AppSession.tapWhenShown(screens, "年度总结请在月底前提交"));
        screens.tap("right_layout");
        assertTrue(screens.tap("发送给好友"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof SelectMembersActivity);
        assertTrue(screens.find("选择联系人") != null);
        ContactsInfoVO contact = new ContactsInfoVO();
        contact.setTargetId("zhangsan");
        contact.setTargetName("张三");
        // SelectHelper.selectOne puts 张三 into the picker directly instead of tapping a contact
        // row.
        SelectHelper.selectOne(contact);
        screens.settle(500);
        assertEquals("张三", text("tv_message"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(2000);
        assertTrue(screens.top() instanceof CollectionDetailActivity);
        boolean sent = false;
        // Polls for up to 10 s, settling 300 ms per round, over every frame the stub IM received;
        // the |= keeps sent true once any body names zhangsan and holds the text.
        for (long end = System.currentTimeMillis() + 10000; !sent && System.currentTimeMillis() < end; screens.settle(300)) {
            for (Im.Sent message : server.im.sent) {
                sent |= message.body.contains("zhangsan") && message.body.contains("年度总结请在月底前提交");
            }
        }
        assertTrue("the collected text goes to zhangsan's chat", sent);
    }

    /** The ids of the collections the list holds. */
    private String shown() {
        ListView list = (ListView) screens.find("collection_listview");
        StringBuilder ids = new StringBuilder();
        // Counts the adapter's items, not the drawn rows; ids join with single spaces and no
        // leading one, for example c6 c5 c4 c3 c2.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(i == 0 ? "" : " ").append(((CollectionResponse) list.getAdapter().getItem(i)).id);
        }
        return ids.toString();
    }

    private String text(String id) {
        // Throws if the view is missing or not a TextView; callers use it only on screens that
        // have it.
        return ((TextView) screens.find(id)).getText().toString();
    }

    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
    }
}
