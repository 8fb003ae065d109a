/*
 * Covers the account screens of the pingan module end to end: the splash, the profile completion
 * with an SMS code, the password change, the company sign-up, and the password reset. screens and
 * server come from PinganScreensBase. The SMS codes are read from server.pinganAccount.codes, so
 * the test always knows the right code. Each form is first submitted invalid to check the
 * client-side or server toast, and then submitted correctly. After each password change the test
 * logs in again to prove that only the new password works.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.pingan.activity.ChangePsdActivity;
import com.neusoft.snap.pingan.activity.PerfectInfActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pingan account extras, through the app's screens, against the stub server. */
public class PinganAccountJobTest extends PinganScreensBase {

    @Test
    public void advertThenFirstLoginProfileWithSmsCodeThenPasswordChange() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        assertTrue(screens.open("AdvertActivity"));
        // Settles in 300 ms steps for up to 8000 ms until the tabs are on top. The loop exits
        // silently on timeout, and the assertion below reports the failure.
        for (long end = System.currentTimeMillis() + 8000; !(screens.top() instanceof MainTabActivity) && System.currentTimeMillis() < end; ) {
            screens.settle(300);
        }
        assertTrue("the splash gives way to the tabs", screens.top() instanceof MainTabActivity);

        assertTrue(screens.open("PerfectInfActivity"));
        // Opened without a role extra, the profile screen shows the phone area that the role-3
        // launch at the end hides.
        assertTrue(screens.find("pingan_act_perfect_inf_show_phone") != null);
        screens.type("pingan_act_perfect_inf_job", "秘书长");
        screens.tap("提交");
        // Submitting without a phone number is refused on the device, before any request is made.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_act_perfect_inf_phone", "13900000001");
        assertTrue(screens.tap("获取验证码"));
        screens.settle(1000);
        String code = server.pinganAccount.codes.get("13900000001");
        // Types a code guaranteed to differ from the real one. If the stub issued 000000, the test
        // types 111111; for any other code it types 000000.
        screens.type("pingan_act_perfect_inf_phone_test", code.equals("000000") ? "111111" : "000000");
        screens.tap("提交");
        screens.settle(1000);
        assertEquals("手机验证码错误", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_act_perfect_inf_phone_test", code);
        screens.tap("提交");
        screens.settle(1000);
        assertTrue(screens.top() instanceof ChangePsdActivity);
        // A valid code saves the job title to the stub user's profile and moves on to the password
        // change screen.
        assertEquals("秘书长", server.cloud.user("zhangsan").profile.get("position").getAsString());

        screens.tap("确认修改");
        // The validations toast in order: first an empty old password, then a new password of
        // letters only that fails the format check, then a wrong old password that the server
        // rejects.
        assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_act_change_psd_old_psd", "zs000000");
        screens.type("pingan_act_change_psd_new_psd", "abcdefgh");
        screens.tap("确认修改");
        assertEquals("密码格式错误,密码为8到16位的数字加字母", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_act_change_psd_new_psd", "abc12345");
        screens.type("pingan_act_change_psd__re_new_psd", "abc12345");
        screens.tap("确认修改");
        screens.settle(1000);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_act_change_psd_old_psd", "zs123456");
        screens.tap("确认修改");
        screens.settle(1000);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // A successful change ends the session and returns to the login screen.
        AppSession.await(screens, LoginActivity.class);
        logIn("zhangsan", "zs123456");
        // The old password must now be refused, and the IM session must stay logged out.
        AppSession.until(screens, "the old password is refused", 10000, () -> screens.find("用户名或密码错误") != null);
        assertTrue(!ImHelper.isLoggedIn());
        // Dismisses the error dialog before the next login attempt.
        screens.tap("确定");
        logIn("zhangsan", "abc12345");
        AppSession.until(screens, "logged in with the new password", 20000, () -> screens.top() instanceof MainTabActivity && ImHelper.isLoggedIn());
        // Starts the profile screen directly with role 3, which must not show the phone area.
        screens.top().startActivity(new Intent(screens.top(), PerfectInfActivity.class).putExtra("role", 3));
        screens.settle(500);
        assertTrue("the phone area is for roles 2 and 4", screens.top() instanceof PerfectInfActivity && screens.find("pingan_act_perfect_inf_show_phone") == null);
    }

    @Test
    public void companySignUpWithSmsCodeAndAgreement() throws Exception {
        // A fresh launch goes through the splash and the guide pages to the login screen, and the
        // register screen is opened from there.
        screens.launch();
        AppSession.pastSplash(screens);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        assertTrue(screens.open("RegisterPinganActivity"));
        screens.tap("pingan_act_register_commit");
        assertEquals("公司名称不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_act_register_company_name", "金陵画院有限公司");
        // An 8-character code is refused. The form goes through later with the suffixed form typed
        // below.
        screens.type("pingan_act_register_company_num", "AB12cd34");
        screens.tap("pingan_act_register_commit");
        assertEquals("组织机构代码/统一社会信用代码不正确", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_act_register_company_num", "AB12cd34-X");
        screens.type("pingan_act_register_phone", "13700000001");
        assertTrue(screens.tap("获取验证码"));
        screens.settle(1000);
        screens.type("pingan_act_register_phone_test", server.pinganAccount.codes.get("13700000001"));
        screens.type("pingan_act_register_password", "abc12345");
        screens.type("pingan_act_register_re_password", "abc12345");
        screens.tap("pingan_act_register_commit");
        // Submitting before the agreement is read and accepted is refused with this toast.
        assertEquals("请阅读平安银行服务协议", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("服务协议"));
        assertTrue(screens.tap("同意"));
        screens.tap("pingan_act_register_commit");
        screens.settle(1000);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // The stub files the company under the phone number, which is also the login name used
        // below.
        assertEquals("金陵画院有限公司", server.pinganAccount.companies.get("13700000001").get("orgName").getAsString());
        screens.tap("btn_conversation");
        logIn("13700000001", "abc12345");
        AppSession.until(screens, "the company logs in", 20000, () -> screens.top() instanceof MainTabActivity && ImHelper.isLoggedIn());

        // the password found again by an SMS code, from the login screen
        AppSession.logOut(screens);
        assertTrue(screens.open("FindPsdActivity"));
        screens.type("pingan_act_find_psd_phone", "13700000001");
        assertTrue(screens.tap("获取验证码"));
        // Waits until the stub has a code for the phone, then types that code.
        AppSession.until(screens, "the code is sent", 10000, () -> server.pinganAccount.codes.containsKey("13700000001"));
        screens.type("pingan_act_find_psd_phone_test", server.pinganAccount.codes.get("13700000001"));
        screens.type("pingan_act_find_psd_new_psd", "xyz67890");
        screens.type("pingan_act_find_psd__re_new_psd", "xyz67890");
        screens.tap("pingan_act_find_psd_commit");
        // Polls for the success toast instead of reading it once, because the reset request
        // completes asynchronously.
        AppSession.until(screens, "重置密码成功", 10000, () -> "重置密码成功".equals(ShadowToast.getTextOfLatestToast()));
        AppSession.await(screens, LoginActivity.class);
        logIn("13700000001", "xyz67890");
        AppSession.until(screens, "logged in with the reset password", 20000, () -> screens.top() instanceof MainTabActivity && ImHelper.isLoggedIn());
    }

    /**
     * Only fills in the login form and taps login, without waiting. Each caller follows it with
     * AppSession.until.
     */
    private void logIn(String user, String password) throws Exception {
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
    }
}
