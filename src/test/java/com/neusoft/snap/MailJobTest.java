package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.neusoft.snap.pingan.mail.activities.MailDetailActivity;
import com.neusoft.snap.pingan.mail.activities.MailMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The mail jobs, through the app's screens, against the stub server. */
public class MailJobTest extends PinganScreensBase {

    @Test
    public void bindAMailboxThenTheInboxLists() throws Exception {
        server.mail.bound.remove("zhangsan");
        logInAndOpen("zhangsan", "zs123456", MailMainActivity.class);

        assertTrue("the bind popup", screens.tap("mail_popwindow_login"));
        assertEquals("请输入邮箱名", ShadowToast.getTextOfLatestToast());
        screens.type("mail_popwindow_name", "zhangsan@company.example");
        screens.type("mail_popwindow_psd", "wrong");
        screens.tap("mail_popwindow_login");
        screens.settle(1000);
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        screens.type("mail_popwindow_psd", "mail1234");
        screens.tap("mail_popwindow_login");
        screens.settle(1500);
        assertEquals("zhangsan@company.example", server.mail.bound.get("zhangsan"));
        assertTrue(screens.find("春季书画展布展安排") != null);
        assertTrue(screens.find("年度总结材料") != null);
        assertTrue("lisi's mail is not listed", screens.find("会议通知") == null);

        assertTrue(screens.tap("年度总结材料"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof MailDetailActivity);
        WebView body = (WebView) screens.find("activity_mail_detail_webview");
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("附件为总结模板。"));
        assertTrue("read", server.mail.mails.get(1).getAsJsonObject().get("isRead").getAsBoolean());
        assertTrue(screens.find("总结模板.docx") != null);
    }
}
