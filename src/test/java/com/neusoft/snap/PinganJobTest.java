package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.StartPageActivity;
import com.google.gson.JsonObject;
import com.neusoft.snap.pingan.activity.CreateProjectActivity;
import com.neusoft.snap.pingan.activity.ExpertActivity;
import com.neusoft.snap.pingan.activity.InviteActivity;
import com.neusoft.snap.pingan.activity.InviteCalenderActivity;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.activity.InviteListActivity;
import com.neusoft.snap.pingan.activity.MapActivity;
import com.neusoft.snap.pingan.activity.ModifyProjectActivity;
import com.neusoft.snap.pingan.activity.ProjectActivity;
import com.neusoft.snap.pingan.activity.ProjectListActivity;
import com.neusoft.snap.pingan.activity.PerfessionalBranchActivity;
import com.neusoft.snap.pingan.activity.PrefessionalBranchListActivity;
import com.neusoft.snap.pingan.activity.ProductActivity;
import com.neusoft.snap.pingan.activity.ProductListActivity;
import com.neusoft.snap.pingan.activity.ProductListSecondActivity;
import com.neusoft.snap.pingan.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Im;
import stub.StubServer;

/** The pingan jobs (products, branches...), through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PinganJobTest {

    private StubServer server;
    private Screens screens;
    private Application app;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
    }

    @Test
    public void productCategoryListDetailChatAndTokenSignedPage() throws Exception {
        logInAndOpen("zhangsan", "zs123456", ProductListActivity.class);
        assertTrue(screens.tap("支付结算类"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProductListSecondActivity);
        assertTrue(screens.find("电子汇票") != null);
        assertTrue("another category's product is not listed", screens.find("现金池") == null);

        assertTrue(screens.tap("对公结算卡"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProductActivity);
        assertEquals("一卡通办对公结算，转账汇款实时到账。", text("pingan_act_product_introduce"));
        assertEquals("李四", text("pingan_act_product_person"));
        screens.find("pingan_act_product_phone").performClick();
        Intent dial = shadowOf(screens.top()).getNextStartedActivity();
        assertEquals(Uri.parse("tel:13900000002"), dial.getData());

        assertTrue(screens.tap("pingan_act_product_more"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof WebViewActivity);
        String loaded = shadowOf((WebView) screens.find("pingan_webview")).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://partner.example/product/p1?query="));
        String token = loaded.substring(loaded.indexOf("urlToken=") + "urlToken=".length());
        assertEquals("zhangsan jrcs", server.pingan.tokens.get(token));
    }

    @Test
    public void branchListDetailAndMapWithItsMarker() throws Exception {
        logInAndOpen("lisi", "ls123456", PrefessionalBranchListActivity.class);
        assertTrue(screens.tap("音乐家协会"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof PerfessionalBranchActivity);
        assertEquals("南京市秦淮区中山南路1号", text("pingan_activity_branch_address"));
        assertEquals("025-84000002", text("pingan_activity_branch_phone"));

        assertTrue(screens.tap("pingan_activity_branch_map"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof MapActivity);
        assertEquals("the branch marker's window", "南京市秦淮区中山南路1号", text("pingan_map_txt"));
        Intent map = screens.top().getIntent();
        assertEquals(32.0415, map.getDoubleExtra("weidu", 0), 1e-9);
        assertEquals(118.7841, map.getDoubleExtra("jingdu", 0), 1e-9);
        assertTrue(screens.tap("pingan_activity_map_loc"));
        assertNotEquals("own place known", "请稍后，正在获取定位", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projectsByStateDetailProgressAndDelete() throws Exception {
        logInAndOpen("zhangsan", "zs123456", ProjectListActivity.class);
        assertTrue(screens.find("民乐进社区") != null);
        assertTrue(screens.tap("project_list_launch"));
        screens.settle(1000);
        assertTrue("only the projects zhangsan launched", screens.find("民乐进社区") == null);

        assertTrue(screens.tap("春季书画展"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProjectActivity);
        assertEquals("李四;", text("pingan_activity_project_players"));
        assertEquals("王五;", text("pingan_activity_project_report_persion"));
        assertTrue(screens.tap("pingan_act_project_right_lin"));
        assertTrue(screens.top() instanceof ModifyProjectActivity);
        screens.type("pingan_activity_modify_project_progress", "已收到100幅");
        screens.tap("pingan_head_txt_right");
        assertEquals("the stage is past its date", "延迟原因不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_activity_modify_project_reason", "作者交稿晚");
        screens.tap("pingan_activity_modify_project_stage_end_switch");
        screens.tap("pingan_head_txt_right");
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProjectListActivity);
        JsonObject project = server.pingan.projects.get(0).getAsJsonObject();
        assertEquals(2, project.get("currentStep").getAsInt());
        JsonObject stage = project.getAsJsonArray("stages").get(0).getAsJsonObject();
        assertEquals("已收到100幅", stage.get("progress").getAsString());
        assertEquals("作者交稿晚", stage.get("delayReason").getAsString());

        int before = server.pingan.projects.size();
        assertTrue(screens.tap("pingan_item_project_list_delete_lin"));
        assertTrue(screens.tap("pop_delete_project_ok"));
        screens.settle(1000);
        assertEquals("删除项目成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before - 1, server.pingan.projects.size());
        assertTrue(screens.find("春季书画展") == null);
    }

    @Test
    public void newProjectNeedsANameAndStartDate() throws Exception {
        logInAndOpen("lisi", "ls123456", ProjectListActivity.class);
        assertTrue(screens.tap("pingan_head_right_lin"));
        assertTrue(screens.top() instanceof CreateProjectActivity);
        screens.tap("pingan_head_txt_right");
        assertEquals("项目名称不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_activity_create_project_project_name", "诗词大会");
        screens.tap("pingan_head_txt_right");
        assertEquals("开始时间不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitesByStateDetailAgreeAndRefusers() throws Exception {
        logInAndOpen("zhangsan", "zs123456", InviteListActivity.class);
        assertTrue(screens.find("张三  年度工作总结") != null);
        assertTrue(screens.tap("invite_list_part"));
        screens.settle(1000);
        assertTrue("only those zhangsan is invited to", screens.find("张三  年度工作总结") == null);

        assertTrue(screens.tap("李四  书法作品评议会"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof InviteActivity);
        assertEquals("未处理", text("invite_state"));
        assertEquals("张三、王五", text("invite_invitees"));
        assertTrue(screens.tap("invite_refuse"));
        assertTrue(screens.tap("确定"));
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("invite_agree"));
        screens.settle(1000);
        JsonObject invite = server.pingan.invites.get(0).getAsJsonObject();
        assertEquals("1", invite.getAsJsonObject("answers").getAsJsonObject("zhangsan").get("type").getAsString());
    }

    @Test
    public void calendarListsTheSelectedDaysInvitations() throws Exception {
        JsonObject today = server.pingan.invites.get(1).getAsJsonObject().deepCopy();
        today.addProperty("inviteId", "today");
        today.addProperty("theme", "今日采风");
        today.addProperty("inviteDate", CommonUtils.getTodayDate());
        server.pingan.invites.add(today);
        try {
            logInAndOpen("lisi", "ls123456", InviteCalenderActivity.class);
            assertTrue(screens.find("张三  今日采风") != null);
            assertTrue(screens.tap("iv_right"));
            screens.settle(1000);
            assertTrue("another day", screens.find("张三  今日采风") == null);
        } finally {
            server.pingan.invites.remove(today);
        }
    }

    @Test
    public void expertQuestionGoesToTheUsersExpert() throws Exception {
        logInAndOpen("zhangsan", "zs123456", ExpertActivity.class);
        screens.settle(1500);
        assertEquals("wangwu", ((ExpertActivity) screens.top()).getChatId());
        assertTrue(screens.tap("btn_chat_send"));
        assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());

        screens.type("edit_user_comment", "对公账户怎么开？");
        assertTrue(screens.tap("btn_chat_send"));
        screens.settle(1500);
        boolean sent = false;
        for (Im.Sent message : server.im.sent) {
            sent |= message.userId.equals("zhangsan") && message.body.contains("对公账户怎么开？") && message.body.contains("wangwu");
        }
        assertTrue("the question went out on the app's IM channel to wangwu", sent);

    }

    /** Logs out as the settings screen does, so that the next test starts as a guest. */
    @After
    public void logOut() throws Exception {
        ImSessionManager.getInstance().logout(null);
        screens.settle(500);
        ImSessionManager.getInstance().releaseSession();
        ContactHelper.logoutToLogin(screens.top());
    }

    private String text(String id) {
        return ((TextView) screens.find(id)).getText().toString();
    }

    /** Logs in from the tabs, then opens the screen the network tab's app key opens. */
    private void logInAndOpen(String user, String password, Class<?> screen) throws Exception {
        screens.launch();
        screens.settle(2000);
        assertTrue(screens.top() instanceof StartPageActivity);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        screens.tap("btn_conversation");
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
        screens.top().startActivity(new Intent(screens.top(), screen));
        screens.settle(1500);
        assertTrue(screen.isInstance(screens.top()));
    }
}
