/*
 * Walks the account jobs through the app's own screens against the shared stub server: registering
 * by SMS code with each validation toast, resetting a password, editing a profile (email, name, QR
 * card, gender), and uploading an avatar that a later login sees. Screens from AppSession.open
 * drive taps, typing and waits by view id or text. Since StubServer.get returns shared state and
 * ImHelper keeps its login flag in a static, @Before and @After reset the flag and lisi's extra
 * profile fields, and tests that change a stub user restore it in finally. loggedIn and the
 * polling loops wait on real time with fixed limits.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.artnchina.njwl.R;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.EditInfoActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.account.QRCodeActivity;
import com.neusoft.snap.activities.account.SetPwdActivity;
import com.neusoft.snap.activities.account.UserInfoActivity;
import com.neusoft.snap.activities.account.VerifyCodeActivity;
import com.neusoft.snap.activities.account.WeChatQRActivity;
import com.neusoft.snap.activities.account.WenLianRegisteActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.vo.RecentChatVO;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Cloud;
import stub.StubServer;

/** The account jobs (register, reset password, my profile), through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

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
        // Reset again after the test, so the next one starts logged out even if this one failed.
        ImHelper.setLoggedIn(false);
        // Removes the fields the avatar test adds, so other tests see lisi without type and post.
        server.cloud.user("lisi").profile.remove("type");
        server.cloud.user("lisi").profile.remove("pos");
    }

    @Test
    public void registerByAnSmsCodeThenLogIn() throws Exception {
        toLogin();
        // tap returns whether it found and tapped the view, so a missing view fails here.
        assertTrue(screens.tap("login_register"));
        assertTrue(screens.top() instanceof WenLianRegisteActivity);
        // The form is sent empty first, so the toast must be the one about the empty name.
        screens.tap("registe_next");
        assertEquals("真实姓名不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("registe_name", "赵六");
        screens.type("registe_tele_num", "14812345678");
        screens.tap("registe_next");
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        screens.type("registe_tele_num", "13900000001");
        screens.tap("registe_next");
        // This number passes the format check but the stub already has it, so the toast says it is
        // registered.
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());

        screens.type("registe_tele_num", "13800001111");
        screens.tap("registe_next");
        assertTrue(screens.top() instanceof VerifyCodeActivity);
        // The stub keeps the last code it sent to each number.
        String code = server.account.lastCode("13800001111");
        // Types a code that differs from the real one either way: 000001 if the real code is
        // 000000, else 000000.
        screens.type("verify_code_et", code.equals("000000") ? "000001" : "000000");
        screens.tap("verify_code_btn");
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        screens.type("verify_code_et", code);
        screens.tap("verify_code_btn");
        assertTrue(screens.top() instanceof SetPwdActivity);

        screens.type("set_pwd_one_pwd_et", "abc123");
        screens.type("set_pwd_two_pwd_et", "abc124");
        screens.tap("set_pwd_finish_btn");
        assertEquals("新密码和确认密码不匹配", ShadowToast.getTextOfLatestToast());
        // Matching but digits-only, so the rule requiring letters and digits of 6 to 20 characters
        // refuses it.
        screens.type("set_pwd_one_pwd_et", "123456");
        screens.type("set_pwd_two_pwd_et", "123456");
        screens.tap("set_pwd_finish_btn");
        assertEquals("请输入字母和数字长度6-20位密码", ShadowToast.getTextOfLatestToast());
        screens.type("set_pwd_one_pwd_et", "abc123");
        screens.type("set_pwd_two_pwd_et", "abc123");
        screens.tap("set_pwd_finish_btn");
        // A finished registration logs in, so this waits for the main tabs and the IM login.
        loggedIn();
        Cloud.User user = server.cloud.user("13800001111");
        assertEquals("赵六", user.name);
        // The stub user must hold the name and password typed on the screens.
        assertEquals("abc123", user.password);
    }

    @Test
    public void resetThePasswordByAnSmsCode() throws Exception {
        Cloud.User wangwu = server.cloud.user("wangwu");
        String old = wangwu.password;
        try {
            // begun from the login screen a logout left as the only screen: it finishes as the main tabs open
            AppSession.logIn(screens, "zhangsan", "zs123456");
            AppSession.logOut(screens);
            assertTrue(screens.tap("login_forget_pwd"));
            // A number the stub does not know gets the not-registered toast.
            screens.type("registe_tele_num", "13800009999");
            screens.tap("registe_next");
            assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());
            screens.type("registe_tele_num", wangwu.mobile);
            screens.tap("registe_next");
            // The code sent to wangwu's own mobile moves the flow on to the password screen.
            screens.type("verify_code_et", server.account.lastCode(wangwu.mobile));
            screens.tap("verify_code_btn");
            screens.type("set_pwd_one_pwd_et", "new123");
            screens.type("set_pwd_two_pwd_et", "new123");
            screens.tap("set_pwd_finish_btn");
            loggedIn();
            assertEquals("new123", wangwu.password);
        } finally {
            // Restores the password so later logins with the old password still work.
            wangwu.password = old;
        }
    }

    @Test
    public void editTheProfileFromMyPage() throws Exception {
        try {
            profileOfWangwu();
        } finally {
            // Runs even if an assertion fails midway, undoing email, gender and name on the shared
            // stub user.
            server.cloud.user("wangwu").profile.remove("email");
            server.cloud.user("wangwu").profile.remove("gender");
            server.cloud.user("wangwu").name = "王五";
        }
    }

    private void profileOfWangwu() throws Exception {
        toLogin();
        screens.type("loginusername", "wangwu");
        screens.type("loginpassword", "ww123456");
        screens.tap("loginBtn");
        loggedIn();
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("acount_manage"));
        // settle lets the info screen load before the checks.
        screens.settle(1000);
        assertTrue(screens.top() instanceof UserInfoActivity);
        assertEquals("王五", text("detail_info_name"));
        // 头像 once, on its row; no company row (value or 修改) nor post value for wangwu (type 0)
        assertEquals(R.id.detail_info_head_img_tv, screens.find("头像").getId());
        assertTrue(screens.find("detail_info_company") == null && screens.find("detail_info_company_arrow") == null
                && screens.find("postName") == null);
        // 修改 only on rows wangwu may edit: none on his phone, one on his email
        assertTrue(screens.find("detail_info_phone_arrow") == null && screens.find("detail_info_email_arrow") != null);

        assertTrue(screens.tap("detail_info_email_layout"));
        assertTrue(screens.top() instanceof EditInfoActivity);
        assertTrue("no refusal's label, no counter", screens.find("拒绝理由") == null && screens.find("edit_info_text_count") == null);
        screens.type("edit_info_et", "wangwu.example");
        screens.back();
        // The text has no @, so confirming must be refused with the email-format toast.
        screens.tap("btn_confirm");
        assertEquals("邮件格式不正确", ShadowToast.getTextOfLatestToast());
        screens.type("edit_info_et", "ww@example.com");
        screens.back();
        screens.tap("btn_confirm");
        screens.settle(1000);
        assertTrue(screens.top() instanceof UserInfoActivity);
        assertEquals("ww@example.com", text("detail_info_email"));
        Cloud.User wangwu = server.cloud.user("wangwu");
        // The new email must reach the stub user's profile, not only the screen.
        assertEquals("ww@example.com", wangwu.profile.get("email").getAsString());

        // the name editor opens with the name; the new one reaches the server, "mine" and my QR card
        assertTrue(screens.tap("detail_info_name_layout"));
        assertEquals("王五", text("edit_info_et"));
        screens.type("edit_info_et", "王五一");
        screens.back();
        screens.tap("btn_confirm");
        screens.settle(1000);
        assertEquals("王五一", text("detail_info_name"));
        assertEquals("王五一", wangwu.name);

        assertTrue(screens.tap("detail_info_qrcode_layout"));
        assertTrue(screens.top() instanceof QRCodeActivity);
        assertEquals("王五一", text("qrcode_name"));
        // Reads the QR bitmap's pixels row by row into one int array so RGBLuminanceSource can
        // decode it; the text must name the user and the tenant.
        Bitmap card = ((BitmapDrawable) ((ImageView) screens.find("qrcode_qrcode")).getDrawable()).getBitmap();
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        assertEquals("QRCard,wangwu," + AppPreferences.getInstance().getTenantId(), new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels)))).getText());
        screens.back();

        screens.tap("detail_info_sex_layout");
        screens.tap("detail_info_sex_woman");
        // Choosing a gender is expected to save it; the stub stores it as 女.
        screens.back();
        screens.settle(1000);
        assertEquals("女", wangwu.profile.get("gender").getAsString());
        assertEquals("mine shows the new name", "王五一", text("tv_account"));
    }

    @Test
    public void uploadAnAvatarFromTheAlbumAndOpenTheWeChatCard() throws Exception {
        // Type 1 and a post make lisi's info page show the post row; @After removes both.
        server.cloud.user("lisi").profile.addProperty("type", 1);
        server.cloud.user("lisi").profile.addProperty("pos", "秘书");
        AppSession.logIn(screens, "lisi", "ls123456");
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("acount_manage"));
        screens.settle(1000);
        // lisi of type 1: his post row, no sign or work-place row (value or 修改)
        AppSession.until(screens, "the post row shows 秘书", 10000, () -> screens.find("秘书") != null);
        assertEquals(R.id.postName, screens.find("秘书").getId());
        for (String id : new String[] {"detail_info_sign", "detail_info_sign_arrow", "detail_info_address", "detail_info_address_arrow"}) {
            assertTrue(id, screens.find(id) == null);
        }
        assertTrue(AppSession.tapWhenShown(screens, "user_info_avatar_layout"));
        assertTrue(screens.tap("sele_img_photo_btn"));
        // Taps red.jpg once the album lists it, settling 200 ms between tries, for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !screens.tap("red.jpg"); screens.settle(200)) {
            assertTrue("the album lists the picture", System.currentTimeMillis() < end);
        }
        assertTrue(screens.tap("确定"));
        // Waits for the success toast, settling 300 ms between checks, for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; !"头像修改成功".equals(ShadowToast.getTextOfLatestToast()); screens.settle(300)) {
            assertTrue("the avatar is uploaded within 10 s", System.currentTimeMillis() < end);
        }
        assertTrue(screens.top() instanceof UserInfoActivity);
        Bitmap shown = ((BitmapDrawable) ((ImageView) screens.find("detail_info_head_img")).getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth()); // the cropped square of the picture
        assertTrue(server.account.avatars.containsKey("lisi"));
        screens.back();
        screens.settle(1000);
        Bitmap mine = ((BitmapDrawable) ((ImageView) screens.find("acount_img")).getDrawable()).getBitmap();
        assertEquals("my page shows the new avatar", 60, mine.getWidth());
        // The centre pixel of the 60-pixel square must be strongly red with little green.
        assertTrue("of the red picture", Color.red(mine.getPixel(30, 30)) > 0xc0 && Color.green(mine.getPixel(30, 30)) < 0x40);

        assertTrue(screens.tap("mine_bottom_wechat"));
        assertTrue(screens.top() instanceof WeChatQRActivity);
        screens.tap("left_layout");
        // left_layout closes the WeChat card.
        assertFalse(screens.top() instanceof WeChatQRActivity);

        // zhangsan's next login learns of the changed avatar: his lists' upload times, and 创作交流群's
        // picture (张三, 李四, 王五 two by two) holds lisi's red square
        AppSession.logOut(screens);
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_conversation");
        // avatarTime returns "" for a chat not yet listed, so the digit match fails until both
        // upload times have synced.
        AppSession.until(screens, "the upload times synced", 10000, () -> avatarTime("lisi").matches("\\d+") && avatarTime("g1").matches("\\d+"));
        AppSession.until(screens, "lisi's red square in the group's picture", 10000, this::groupPictureShowsLisi);
    }

    private boolean groupPictureShowsLisi() {
        View row = screens.find("创作交流群");
        // Climbs from the group's name label to the first ancestor that holds the list row's
        // picture.
        while (row.findViewById(R.id.talk_img) == null) {
            row = (View) row.getParent();
        }
        Drawable shown = ((ImageView) row.findViewById(R.id.talk_img)).getDrawable();
        Bitmap picture = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        // Samples the top-right tile of a two-by-two picture, e.g. (75, 25) in a 100 by 100
        // bitmap; a non-bitmap drawable gives 0, which fails the red check, so the caller keeps
        // polling.
        int lisi = picture == null ? 0 : picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 4);
        return Color.red(lisi) > 0xc0 && Color.green(lisi) < 0x40;
    }

    /** The avatar upload time the conversation list keeps for this chat. */
    private static String avatarTime(String targetId) {
        // The first conversation with the target id; "" if none, which callers treat as not synced
        // yet.
        for (RecentChatVO chat : SnapDBManager.getInstance(RuntimeEnvironment.getApplication()).getAllRecentChats()) {
            if (targetId.equals(chat.getTargetId())) {
                return String.valueOf(chat.getAvatarUploadTime());
            }
        }
        return "";
    }

    private String text(String id) {
        // Assumes the view is a TextView; a missing view throws rather than returning null.
        return ((TextView) screens.find(id)).getText().toString();
    }

    private void toLogin() throws Exception {
        // From launch: past the splash and the guide pages, confirm the dialog, then the
        // conversation tab, which shows the login screen when no one is logged in.
        screens.launch();
        AppSession.pastSplash(screens);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        screens.tap("btn_conversation");
        assertTrue(screens.top() instanceof LoginActivity);
    }

    private void loggedIn() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Both must hold: the main tabs on top and the IM login flag set, checked every 500 ms for
        // up to 20 s.
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
    }
}
