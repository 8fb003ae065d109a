/*
 * Stand-in for the mail client server the app's mail screens call
 * (http://mailserver.example/mailclient/mail/...): binding a mailbox to the app user, the unread
 * count, the inbox list, a mail's content (which marks it read) and its attachment list. Mailboxes and mails are seeded from the "mail" key of
 * stubs/server/data.json; state lives in memory. Answers carry retcode/retmsg ("0" is success).
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Mail {

    /** mailboxes: account, pwd */
    public final JsonArray accounts;
    /** mails: mailId, toMail (the mailbox), fromName, fromMail, title, content, sendTime, isRead, isStar, isDelete, attachments */
    public final JsonArray mails;
    /** the mailbox each app user bound: userId -> account */
    public final Map<String, String> bound = new LinkedHashMap<String, String>();

    public Mail() {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            JsonObject data = new Gson().fromJson(in, JsonObject.class).getAsJsonObject("mail");
            accounts = data.getAsJsonArray("accounts");
            mails = data.getAsJsonArray("mails");
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                JsonObject out;
                synchronized (Mail.this) {
                    out = answer(request.getPathInfo(), request);
                }
                if (out == null) {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                Cloud.write(response, out);
            }
        };
    }

    private JsonObject answer(String path, HttpServletRequest request) {
        String userId = request.getParameter("userId");
        if ("/userconfig/rest/saveUserConfig".equals(path)) {
            JsonObject account = Pingan.find(accounts, "account", request.getParameter("account"));
            if (account == null || !Pingan.text(account, "pwd").equals(request.getParameter("pwd"))) {
                return code(1, "邮箱或密码错误");
            }
            bound.put(userId, Pingan.text(account, "account"));
            StubServer.log("mail: " + userId + " bound " + bound.get(userId));
            return code(0, "");
        }
        if ("/userconfig/rest/isFirstLoginMailbox".equals(path)) {
            JsonObject out = code(0, "");
            out.addProperty("isFirst", bound.containsKey(userId) ? "0" : "1");
            return out;
        }
        if ("/receiver/rest/getContent".equals(path) || "/attachment/rest/getMailAttachmentList".equals(path)) {
            JsonObject mail = Pingan.find(mails, "mailId", request.getParameter("mailId"));
            if (mail == null) {
                return code(3, "邮件不存在");
            }
            JsonObject out = code(0, "");
            if (path.startsWith("/receiver")) {
                mail.addProperty("isRead", true);
                JsonArray content = new JsonArray();
                content.add(Pingan.text(mail, "content"));
                out.add("data", content);
            } else {
                JsonArray attachments = new JsonArray();
                for (JsonElement attachment : attachments(mail)) {
                    JsonObject item = attachment.getAsJsonObject().deepCopy();
                    item.addProperty("mailId", Pingan.text(mail, "mailId"));
                    attachments.add(item);
                }
                out.addProperty("attachmentNum", attachments.size());
                out.add("data", attachments);
            }
            return out;
        }
        String account = bound.get(userId);
        if (account == null) {
            return code(2, "未绑定邮箱");
        }
        List<JsonObject> inbox = new ArrayList<JsonObject>();
        for (JsonElement mail : mails) {
            if (Pingan.text(mail, "toMail").equals(account)) {
                inbox.add(mail.getAsJsonObject());
            }
        }
        if ("/receiver/rest/receive".equals(path)) {
            return code(0, "");
        }
        if ("/sender/rest/getMailNum".equals(path)) {
            int unread = 0;
            for (JsonObject mail : inbox) {
                unread += mail.get("isRead").getAsBoolean() || mail.get("isDelete").getAsBoolean() ? 0 : 1;
            }
            JsonObject out = code(0, "");
            out.addProperty("noReadNum", unread);
            out.addProperty("isRemindFlag", false);
            return out;
        }
        if ("/receiver/rest/getList".equals(path)) {
            boolean deleted = "1".equals(request.getParameter("isDelete"));
            boolean starred = "1".equals(request.getParameter("isStar"));
            String lastTime = request.getParameter("lastTime");
            String pullType = request.getParameter("pullType");
            JsonArray data = new JsonArray();
            inbox.sort((a, b) -> Pingan.text(b, "sendTime").compareTo(Pingan.text(a, "sendTime")));
            for (JsonObject mail : inbox) {
                String time = Pingan.text(mail, "sendTime");
                boolean inPage = lastTime == null || lastTime.isEmpty()
                        || ("1".equals(pullType) ? time.compareTo(lastTime) > 0 : time.compareTo(lastTime) < 0);
                if (mail.get("isDelete").getAsBoolean() == deleted && (!starred || mail.get("isStar").getAsBoolean()) && inPage) {
                    data.add(row(mail, userId));
                }
            }
            JsonObject out = code(0, "");
            out.addProperty("totalNum", data.size());
            out.add("data", data);
            return out;
        }
        return null;
    }

    /** A mail as the lists read it. */
    private static JsonObject row(JsonObject mail, String userId) {
        JsonObject row = new JsonObject();
        for (String key : new String[] {"mailId", "title", "fromName", "fromMail", "sendTime", "toMail", "content"}) {
            row.addProperty(key, Pingan.text(mail, key));
        }
        row.add("isRead", mail.get("isRead"));
        row.add("isStar", mail.get("isStar"));
        row.addProperty("userId", userId);
        row.addProperty("toName", "");
        row.addProperty("ccName", "");
        row.addProperty("ccMail", "");
        row.addProperty("hasAttachment", attachments(mail).size() > 0);
        row.addProperty("attachmentNum", attachments(mail).size());
        row.addProperty("headerHtml", "");
        row.addProperty("fromUserId", "");
        row.addProperty("toUserId", userId);
        row.addProperty("ccUserId", "");
        return row;
    }

    /** A mail's attachments: id, attName, attSize, attType, source, panUrl. */
    private static JsonArray attachments(JsonObject mail) {
        return mail.has("attachments") ? mail.getAsJsonArray("attachments") : new JsonArray();
    }

    static JsonObject code(int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("retcode", String.valueOf(code));
        out.addProperty("retmsg", msg);
        return out;
    }
}
