/*
 * Exercises the mail screens through the PinganScreensBase helpers, and changes and inspects the
 * stub's mail state directly: the map of bound mailboxes and the list of mails. One test binds a
 * mailbox and checks the inbox and a mail's detail, then downloads the attachment, saves it to the
 * network disk and replies. Another stars, trashes, deletes for good and searches. A third writes
 * a mail with an album picture, sends it and keeps a draft. mail(id) finds a stub mail by its id,
 * and waitFor polls for a text to appear.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.neusoft.snap.config.AppPaths;

import com.neusoft.snap.pingan.mail.activities.MailChatListActivity;
import com.neusoft.snap.pingan.mail.activities.MailDetailActivity;
import com.neusoft.snap.pingan.mail.activities.MailMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The mail jobs, through the app's screens, against the stub server. */
public class MailJobTest extends PinganScreensBase {

    @Test
    public void bindAMailboxThenTheInboxListsAndAnAttachmentIsDownloadedOrSavedToTheDisk() throws Exception {
        // Unbinding first makes the screen show its bind popup.
        server.mail.bound.remove("zhangsan");
        logInAndOpen("zhangsan", "zs123456", MailMainActivity.class);
        waitFor("mail_popwindow_login");
        // closed before binding: its popup goes with it, and the screen below shows no popup
        screens.back();
        assertNull(screens.find("mail_popwindow_login"));
        // Reopens the mail screen from whatever activity is now on top, to show the popup comes
        // back.
        screens.top().startActivity(new Intent(screens.top(), MailMainActivity.class));
        waitFor("mail_popwindow_login");
        assertTrue("the bind popup", screens.tap("mail_popwindow_login"));
        // A login tap with an empty name must only give a toast.
        assertEquals("请输入邮箱名", ShadowToast.getTextOfLatestToast());
        screens.type("mail_popwindow_name", "zhangsan@company.example");
        screens.type("mail_popwindow_psd", "wrong");
        screens.tap("mail_popwindow_login");
        screens.settle(1000);
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        screens.type("mail_popwindow_psd", "mail1234");
        screens.tap("mail_popwindow_login");
        screens.settle(1500);
        // A successful bind is recorded in the stub's map, keyed by the app user.
        assertEquals("zhangsan@company.example", server.mail.bound.get("zhangsan"));
        assertTrue(screens.find("春季书画展布展安排") != null);
        assertTrue(screens.find("年度总结材料") != null);
        assertTrue("lisi's mail is not listed", screens.find("会议通知") == null);
        assertTrue("the preview is plain text", screens.find("请于周五前确认展位。") != null);
        assertTrue(screens.tap("春季书画展布展安排"));
        screens.settle(1500);
        // The detail of this mail shows no attachment count and no 更多 or 隐藏 rows.
        assertTrue("no attachment count, 更多 or the rows 详情 shows", screens.find("activity_mail_detail_option_num") == null
                && screens.find("更多") == null && screens.find("隐藏") == null);
        assertEquals("邮件详情", text("head_common_mid_txt"));
        assertTrue("the chat with the mail's people", screens.tap("聊天"));
        assertTrue(screens.top() instanceof MailChatListActivity);
        assertTrue(screens.find("聊天") != null && screens.find("李四") != null);
        screens.back();
        screens.back();

        assertTrue(screens.tap("年度总结材料"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof MailDetailActivity);
        StringBuilder shown = new StringBuilder();
        // print writes the view tree as text, one view a line, so the WebView's text can be
        // checked as the user would read it.
        screens.print(screens.top().getWindow().getDecorView(), "", shown);
        assertTrue("the body's text shows", shown.toString().contains("activity_mail_detail_webview WebView \"附件为总结模板。\"\n"));
        // Opening the mail marks it read in the stub.
        assertTrue("read", mail("m2").get("isRead").getAsBoolean());
        assertTrue("the attachment, no delete icon", screens.find("总结模板") != null && screens.find("item_mail_file_delete") == null);

        assertTrue(screens.tap("总结模板"));
        assertTrue(screens.tap("下载"));
        screens.settle(1500);
        // The download lands in the app's download folder, named after the attachment plus its
        // extension.
        File saved = new File(AppPaths.getDownloadDir(), "总结模板.docx");
        assertEquals("2026年度总结：展览六场。", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // screens.outside collects intents sent out of the app; the last one opens the saved file
        // for viewing.
        Intent open = screens.outside.get(screens.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());

        assertTrue(screens.tap("总结模板"));
        assertTrue(screens.tap("存网盘"));
        screens.settle(1000);
        assertEquals("保存网盘成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.disk.space("zhangsan").files.stream().anyMatch(item -> "总结模板.docx".equals(item.name)));

        // the reply goes to the sender, 王五
        assertTrue(screens.tap("回复"));
        // Tapped twice: the second tap acts on what the first one brings up, which holds the same
        // label.
        assertTrue(screens.tap("回复"));
        waitFor("王五,");
        assertEquals("王五,", text("activity_mail_write_rece"));
        screens.type("activity_mail_write_content", "收到。");
        screens.tap("发送");
        screens.settle(1000);
        assertEquals("邮件发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue("the mail replied to stays in the inbox", mail("m2").get("sendState") == null);
        // The reply becomes a stub mail stored in wangwu's box that holds the typed text.
        assertTrue("in wangwu's mailbox", server.mail.mails.asList().stream().anyMatch(mail -> mail.toString().contains("\"box\":\"wangwu@company.example\"")
                && mail.toString().contains("收到。")));
    }

    @Test
    public void starTrashDeleteAndSearch() throws Exception {
        // Binding up front skips the bind popup.
        server.mail.bound.put("zhangsan", "zhangsan@company.example");
        JsonObject summary = mail("m2");
        // A copy is kept so the mail can be put back after it is deleted for good below, since the
        // search steps need it.
        JsonObject kept = summary.deepCopy();
        // One unread mail makes the unread count shown in the head something to compare.
        mail("m1").addProperty("isRead", false);
        logInAndOpen("zhangsan", "zs123456", MailMainActivity.class);
        waitFor("年度总结材料");
        String unread = text("head_common_mid_num");
        assertTrue("an already read mail", screens.tap("年度总结材料"));
        screens.settle(1000);
        screens.back();
        assertEquals("the unread count stays", unread, text("head_common_mid_num"));

        // The row whose 标星 is tapped is m2, the newest, so its isStar flag shows the result.
        assertTrue("the first row is the newest", screens.tap("标星"));
        assertTrue(!summary.get("isStar").getAsBoolean());
        screens.tap("item_mail_list_star_lin");
        assertTrue(summary.get("isStar").getAsBoolean());
        assertTrue(screens.find("只看标星") != null && screens.tap("activity_mail_main_star"));
        assertTrue("only starred", screens.find("春季书画展布展安排") == null && screens.find("年度总结材料") != null);
        // The second tap turns the star-only filter off again.
        screens.tap("activity_mail_main_star");

        assertTrue(screens.tap("item_mail_list_delete"));
        // The first delete only sets isDelete; the mail stays in the stub list and shows under
        // 已删除.
        assertTrue("in the trash", summary.get("isDelete").getAsBoolean());
        assertTrue(screens.find("年度总结材料") == null);
        assertTrue(screens.tap("更多"));
        assertTrue("the more screen's head and push switch", "更多".equals(text("head_common_mid_txt")) && screens.find("邮件推送") != null);
        assertTrue(screens.tap("已删除"));
        assertTrue(screens.find("年度总结材料") != null && screens.find("春季书画展布展安排") == null);
        assertTrue(screens.tap("item_mail_list_delete"));
        // Deleting from the trash removes the mail from the stub list itself.
        assertTrue("deleted for good", !server.mail.mails.contains(summary));
        server.mail.mails.add(kept);

        assertTrue(screens.tap("更多"));
        assertTrue(screens.tap("收件箱"));
        assertTrue(screens.tap("activity_mail_main_search"));
        // Searching with an empty field must only give a toast.
        screens.tap("搜索");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        screens.type("activity_mail_search_txt", "李四");
        screens.tap("搜索");
        screens.settle(1000);
        assertTrue("by sender", screens.find("春季书画展布展安排") != null && screens.find("年度总结材料") == null);
        assertNull("rows found: no empty text", screens.find("activity_mail_search_empty_txt"));
        // Switches the search field from sender to subject; no subject holds the name.
        screens.tap("主题");
        screens.settle(1000);
        assertTrue("no title holds it", screens.find("春季书画展布展安排") == null);
        assertEquals("没有搜索到相关邮件数据", text("activity_mail_search_empty_txt"));
    }

    @Test
    public void writeWithAPictureSendAndKeepADraft() throws Exception {
        // Writes a 32 by 24 PNG into the public pictures folder, so the album picker has one
        // picture to offer.
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(album, "booth.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.mail.bound.put("zhangsan", "zhangsan@company.example");
        logInAndOpen("zhangsan", "zs123456", MailMainActivity.class);

        assertTrue(screens.tap("activity_mail_main_write_mail"));
        assertNull("a new mail quotes none", screens.find("activity_mail_write_head_webview"));
        screens.tap("发送");
        assertEquals("收件人不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("添加收件人"));
        assertTrue(screens.tap("李四"));
        assertTrue(screens.tap("确定(1)"));
        screens.type("activity_mail_write_theme", "展位图");
        screens.tap("发送");
        assertEquals("邮件内容不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("activity_mail_write_content", "见附件。");
        assertTrue(screens.tap("相册"));
        // ☐ is the mark of an unchecked picture in the picker.
        waitFor("☐");
        assertTrue(screens.tap("☐"));
        // The done label counts the chosen pictures against the most allowed, 1 of 9 here.
        assertTrue(screens.tap("完成(1/9)"));
        screens.settle(1500);
        assertTrue(screens.find("删除") != null);
        screens.tap("发送");
        screens.settle(1000);
        assertEquals("邮件发送成功", ShadowToast.getTextOfLatestToast());
        JsonObject received = null;
        // Keeps the last stub mail in lisi's box whose title holds the subject; lisi's copy must
        // have no sendState.
        for (JsonElement mail : server.mail.mails) {
            if (String.valueOf(mail.getAsJsonObject().get("box")).contains("lisi@") && String.valueOf(mail.getAsJsonObject().get("title")).contains("展位图")) {
                received = mail.getAsJsonObject();
            }
        }
        assertTrue("in lisi's inbox", received != null && !received.has("sendState"));
        // The attachment name is the picture's file name without its extension.
        assertEquals("booth", received.getAsJsonArray("attachments").get(0).getAsJsonObject().get("attName").getAsString());

        assertTrue(screens.tap("更多"));
        assertTrue(screens.tap("已发送"));
        assertTrue(screens.find("展位图") != null);
        assertTrue(screens.tap("activity_mail_main_write_mail"));
        screens.type("activity_mail_write_theme", "布展草稿");
        // Cancelling a mail with content offers to save it as a draft.
        assertTrue(screens.tap("取消"));
        assertTrue(screens.tap("保存草稿"));
        assertEquals("邮件保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("更多"));
        assertTrue(screens.tap("草稿箱"));
        assertTrue(screens.find("布展草稿") != null && screens.find("展位图") == null);
    }

    private JsonObject mail(String mailId) {
        for (JsonElement mail : server.mail.mails) {
            if (mailId.equals(mail.getAsJsonObject().get("mailId").getAsString())) {
                return mail.getAsJsonObject();
            }
        }
        // Returns null when no stub mail has the id.
        return null;
    }

    private void waitFor(String text) throws Exception {
        // Polls every 200 ms for up to 5 s and returns quietly on timeout; the caller's next step
        // is what fails.
        for (long end = System.currentTimeMillis() + 5000; screens.find(text) == null && System.currentTimeMillis() < end; ) {
            screens.settle(200);
        }
    }
}
