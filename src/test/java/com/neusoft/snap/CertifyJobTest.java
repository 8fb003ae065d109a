/*
 * Walks the certification screens as a logged-in user and checks them against the stub server's
 * certify data. memberStatesAndTheWorkerForm checks the state each association shows and the
 * worker form's first two field checks. The two submission tests fill a whole form, submit it and
 * read the last application the stub server recorded. Each then removes that application in a
 * finally block, even when an assertion fails, so a later test does not meet it. ImHelper's
 * logged-in flag is cleared both before and after each test.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.certify.CertifyEditActivity;
import com.neusoft.snap.certify.CertifyResultActivity;
import com.neusoft.snap.certify.MemCertifyInfo.MemCertifyInfoActivity;
import com.neusoft.snap.certify.MemCertifyState.MemCertifyStateActivity;
import com.neusoft.snap.certify.WorkerCertifyInfo.WorkerCertifyInfoActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Certify;
import stub.StubServer;

/** The certification job: member states from the server, the worker form's checks. */
@RunWith(RobolectricTestRunner.class)
public class CertifyJobTest {

    /**
     * Read after a submission for the last recorded application, and changed in the finally
     * blocks.
     */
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
        // Only the flag is cleared; no logout goes through the screens here.
        ImHelper.setLoggedIn(false);
    }

    @Test
    public void memberStatesAndTheWorkerForm() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");
        // The path to certification runs from the information tab through the left layout; each
        // tap needs the screen the one before it opened.
        assertTrue(screens.tap("more_certify_layout"));

        assertTrue(screens.tap("certify_up"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof MemCertifyStateActivity);
        // wangwu already has an application in review, so tapping a different association shows a
        // dialog that refuses a second certification.
        assertTrue(screens.tap("南京市作家协会"));
        assertEquals("您当前有处于审核中的认证，无法进行其他认证", text("tv_message"));
        screens.tap("btn_confirm");
        // The association under review opens the result screen instead. The two backs return to
        // the screen that holds certify_down.
        assertTrue("the association in review", screens.tap("南京市戏剧家协会"));
        assertTrue(screens.top() instanceof CertifyResultActivity);
        screens.back();
        screens.back();

        assertTrue(screens.tap("certify_down"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof WorkerCertifyInfoActivity);
        // Submitting an empty form shows a toast for the name. Once the name is set, the next
        // toast is for the sex, so the fields are checked one at a time in this order.
        screens.tap("worker_certify_info_submit");
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        screens.tap("worker_certify_info_name_layout");
        assertTrue(screens.top() instanceof CertifyEditActivity);
        screens.type("certify_edit_et", "王五");
        // right_layout confirms the edit screen and writes the text into the form's name row.
        screens.tap("right_layout");
        assertEquals("王五", text("worker_certify_info_name"));
        screens.tap("worker_certify_info_submit");
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workerFormIsSubmittedThenInReview() throws Exception {
        try {
            workerFormOfWangwu();
        } finally {
            // Runs even if the flow failed, and removes only wangwu's worker applications.
            server.certify.applications.removeIf(a -> "wangwu".equals(a.userId) && "worker".equals(a.kind));
        }
    }

    private void workerFormOfWangwu() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");
        screens.tap("more_certify_layout");
        screens.tap("certify_down");
        screens.settle(1000);
        assertTrue(screens.top() instanceof WorkerCertifyInfoActivity);
        screens.tap("worker_certify_info_name_layout");
        screens.type("certify_edit_et", "王五");
        screens.tap("right_layout");
        screens.tap("worker_certify_info_sex_layout");
        // Picking this entry from the sex dictionary is what sends userSexDict "2", checked below.
        assertTrue("the sex dictionary", screens.tap("女"));
        assertTrue(screens.tap("worker_certify_info_institution_layout"));
        screens.settle(1000);
        // The institution list fills from the server's answer, so tapWhenShown polls for the row
        // before tapping it.
        assertTrue(AppSession.tapWhenShown(screens, "南京市美术馆"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof WorkerCertifyInfoActivity);
        assertEquals("南京市美术馆", text("worker_certify_info_institution"));
        screens.tap("worker_certify_info_id_layout");
        screens.type("certify_edit_et", "320102199001011234");
        screens.tap("right_layout");
        screens.tap("worker_certify_info_submit");
        // The first confirm answers the dialog before sending. The second, polled for up to 10 s,
        // closes the result notice and leaves the result screen on top.
        assertTrue(screens.tap("确定"));
        screens.settle(1000);
        assertTrue(AppSession.tapWhenShown(screens, "btn_confirm"));
        assertTrue(screens.top() instanceof CertifyResultActivity);
        // The last entry is the application just sent: its kind is worker, and its orgId belongs
        // to the institution picked above.
        Certify.Application sent = server.certify.applications.get(server.certify.applications.size() - 1);
        assertEquals("worker", sent.kind);
        assertEquals("wydw_msg", sent.orgId);
        assertEquals("2", sent.fields.get("userSexDict").getAsString());
        screens.back();
        // Once an application exists, opening the worker form again only gives the in-review
        // toast.
        assertTrue(screens.tap("certify_down"));
        screens.settle(1000);
        assertEquals("您的申请正在审核，请耐心等待!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberFormWithPhotosIsSubmittedThenInReview() throws Exception {
        try {
            memberFormOfLisi();
        } finally {
            // Removes only lisi's applications to the org this member flow submits to.
            server.certify.applications.removeIf(a -> "lisi".equals(a.userId) && "njwl_write".equals(a.orgId));
        }
    }

    private void memberFormOfLisi() throws Exception {
        logIn("lisi", "ls123456");
        screens.tap("btn_information");
        screens.tap("left_layout");
        screens.tap("more_certify_layout");
        screens.tap("certify_up");
        screens.settle(1000);
        assertTrue(AppSession.tapWhenShown(screens, "南京市作家协会"));
        assertTrue(screens.top() instanceof MemCertifyInfoActivity);
        screens.tap("mem_certify_info_submit");
        // With no photo, submitting stops at the photo toast before any other field is checked.
        assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());

        screens.tap("mem_certify_info_photo_layout");
        screens.tap("sele_img_photo_btn");
        pickTheFirstPicture();
        assertTrue(screens.tap("确定"));
        // Polls every 300 ms, for up to 10 s, until the photo view appears once the upload has
        // finished.
        for (long end = System.currentTimeMillis() + 10000; screens.find("mem_certify_info_photo_iv") == null; screens.settle(300)) {
            assertTrue("the photo is uploaded within 10 s", System.currentTimeMillis() < end);
        }
        screens.tap("mem_certify_info_name_layout");
        screens.type("certify_edit_et", "李四");
        screens.tap("right_layout");
        screens.tap("mem_certify_info_id_layout");
        screens.type("certify_edit_et", "320102199001011234");
        screens.tap("right_layout");
        screens.tap("mem_certify_info_sex_layout");
        assertTrue(screens.tap("男"));
        screens.tap("mem_certify_info_nation_layout");
        assertTrue(screens.tap("汉族"));
        screens.tap("mem_certify_info_birth_day_layout");
        // right_layout accepts the date picker's default, so no date is typed.
        screens.tap("right_layout");
        screens.tap("mem_certify_info_polity_layout");
        assertTrue(screens.tap("群众"));
        screens.tap("mem_certify_info_birth_place_layout");
        // Province, city and district are picked in three taps; this choice is sent as
        // hometownDict "320102".
        assertTrue(screens.tap("江苏省"));
        assertTrue(screens.tap("南京市"));
        assertTrue(screens.tap("玄武区"));
        screens.tap("mem_certify_info_address_layout");
        screens.tap("江苏省");
        screens.tap("无锡市");
        screens.tap("梁溪区");
        screens.tap("mem_certify_info_job_title_layout");
        screens.tap("文学创作");
        screens.tap("一级作家");
        screens.tap("mem_certify_info_institution_layout");
        assertTrue(screens.tap("文联系统"));
        screens.tap("mem_certify_info_submit");
        // With every field filled, the qualification material is the only check left. The job
        // title row joins its two picks with a hyphen.
        assertEquals("请上传资质材料", ShadowToast.getTextOfLatestToast());
        assertEquals("文学创作-一级作家", text("mem_certify_info_job_title"));
        screens.tap("mem_certify_info_data_layout");
        screens.tap("add_photo_btn");
        screens.tap("sele_img_photo_btn");
        pickTheFirstPicture();
        screens.settle(2000);
        screens.back();
        // The data row shows how many pictures were added, here one.
        assertEquals("1张", text("mem_certify_info_data"));
        screens.tap("mem_certify_info_submit");
        assertTrue(screens.tap("确定"));
        screens.settle(1000);
        assertTrue(AppSession.tapWhenShown(screens, "btn_confirm"));
        assertTrue(screens.top() instanceof CertifyResultActivity);
        Certify.Application sent = server.certify.applications.get(server.certify.applications.size() - 1);
        assertEquals("member", sent.kind);
        assertEquals("320102", sent.fields.get("hometownDict").getAsString());
        // Two pictures were uploaded, the photo and one material picture, so the server has
        // recorded at least two.
        assertTrue(server.account.avatars.size() >= 2);
        // left_layout leaves the result screen for the state list, where the new application shows
        // as in review.
        screens.tap("left_layout");
        screens.settle(1000);
        assertTrue(screens.top() instanceof MemCertifyStateActivity);
        assertEquals("审核中", ((TextView) screens.find("item_mem_certify_state")).getText().toString());
    }

    private void pickTheFirstPicture() throws Exception {
        // Retries the tap every 200 ms until the album lists red.jpg, and fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; !screens.tap("red.jpg"); screens.settle(200)) {
            assertTrue("the album lists the picture", System.currentTimeMillis() < end);
        }
    }

    private String text(String id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) screens.find(id)).getText().toString();
    }

    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
    }
}
