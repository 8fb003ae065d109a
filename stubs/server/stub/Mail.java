/*
 * Stand-in for the mail client server the app's mail screens call
 * (http://mailserver.example/mailclient/mail/...): binding a mailbox to the app user, the unread
 * count, the inbox list, a mail's content (which marks it read), its attachment list and the app
 * users it names (whom a reply goes to); star, trash and delete; the sent and draft lists; writing
 * (attachments uploaded into a pending mail, then sent: each recipient's mailbox gets its copy, or
 * kept as a draft); search; an attachment's download or its copy into the user's disk. Mailboxes
 * and mails are seeded from the "mail" key of stubs/server/data.json; state lives in memory.
 * Answers carry retcode/retmsg ("0" is success).
 * A mail sits in the mailbox named by "box" (the seeded ones: toMail); a sent mail or a draft has
 * "sendState" send or draft, a mail still being written "new".
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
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
    /** whether new mail is pushed to each app user (MailMoreActivity's switch) */
    public final Map<String, Boolean> remind = new LinkedHashMap<String, Boolean>();
    /** uploaded attachments' bytes, by attachment id */
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final Cloud cloud;
    private final Disk disk;
    private int nextId = 100;

    public Mail(Cloud cloud, Disk disk) {
        this.cloud = cloud;
        this.disk = disk;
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
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                request.setAttribute(org.eclipse.jetty.server.Request.MULTIPART_CONFIG_ELEMENT,
                        new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
                JsonObject out;
                synchronized (Mail.this) {
                    if ("/attachment/rest/download".equals(request.getPathInfo())) {
                        byte[] bytes = attachment(request.getParameter("attId"));
                        if (bytes == null) {
                            response.sendError(404);
                        } else {
                            response.setContentType("application/octet-stream");
                            response.getOutputStream().write(bytes);
                        }
                        return;
                    }
                    out = "/attachment/rest/upload".equals(request.getPathInfo()) ? upload(request) : answer(request.getPathInfo(), request);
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

    private JsonObject answer(String path, HttpServletRequest request) throws IOException {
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
        if (path.endsWith("/rest/getContent") || "/attachment/rest/getMailAttachmentList".equals(path)) {
            JsonObject mail = Pingan.find(mails, "mailId", request.getParameter("mailId"));
            if (mail == null) {
                return code(3, "邮件不存在");
            }
            JsonObject out = code(0, "");
            if (path.endsWith("/getContent")) {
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
        if ("/receiver/rest/getMailUserList".equals(path)) {
            JsonObject mail = Pingan.find(mails, "mailId", request.getParameter("mailId"));
            if (mail == null) {
                return code(3, "邮件不存在");
            }
            // the app users the mail names (its sender, recipients and copies, by profile email)
            // but the owner of the mailbox it sits in
            JsonArray data = new JsonArray();
            String addresses = "," + Pingan.text(mail, "fromMail") + "," + Pingan.text(mail, "toMail") + "," + Pingan.text(mail, "ccMail") + ",";
            for (Cloud.User user : cloud.users) {
                if (!email(user).isEmpty() && addresses.contains("," + email(user) + ",") && !email(user).equals(box(mail))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("userId", user.id);
                    item.addProperty("name", user.name);
                    item.addProperty("email", email(user));
                    data.add(item);
                }
            }
            JsonObject out = code(0, "");
            out.addProperty("totalNum", data.size());
            out.add("data", data);
            return out;
        }
        String ids = "," + request.getParameter("mailIds") + ",";
        // star, trash and delete name the mails alone
        if ("/receiver/rest/setReceiveStar".equals(path) || "/receiver/rest/deleteReceive".equals(path)) {
            for (JsonElement item : mails) {
                JsonObject mail = item.getAsJsonObject();
                if (ids.contains("," + Pingan.text(mail, "mailId") + ",")) {
                    mail.addProperty(path.endsWith("Star") ? "isStar" : "isDelete", !path.endsWith("Star") || "1".equals(request.getParameter("isStar")));
                }
            }
            return code(0, "");
        }
        if ("/receiver/rest/delete".equals(path) || "/sender/rest/delete".equals(path)) {
            for (int i = mails.size() - 1; i >= 0; i--) {
                JsonObject mail = mails.get(i).getAsJsonObject();
                if (ids.contains("," + Pingan.text(mail, "mailId") + ",")) {
                    mails.remove(i);
                }
            }
            return code(0, "");
        }
        if ("/attachment/rest/deleteAttachment".equals(path)) {
            for (JsonElement mail : mails) {
                JsonArray attachments = attachments(mail.getAsJsonObject());
                for (int i = attachments.size() - 1; i >= 0; i--) {
                    if (("," + request.getParameter("attIds") + ",").contains("," + Pingan.text(attachments.get(i), "id") + ",")) {
                        files.remove(Pingan.text(attachments.remove(i), "id"));
                    }
                }
            }
            return code(0, "");
        }
        String account = bound.get(userId);
        if (account == null) {
            return code(2, "未绑定邮箱");
        }
        List<JsonObject> inbox = box(account, "");
        if ("/sender/rest/sendMail".equals(path) || "/sender/rest/saveMailDraft".equals(path)) {
            return send(request, account, path.endsWith("sendMail"));
        }
        if ("/userconfig/rest/setUserConfig".equals(path)) {
            remind.put(userId, "1".equals(request.getParameter("colValue")));
            return code(0, "");
        }
        if ("/attachment/rest/attMongoToPan".equals(path)) {
            byte[] bytes = attachment(request.getParameter("attId"));
            JsonObject item = attachmentOf(request.getParameter("attId"));
            if (bytes == null) {
                return code(3, "附件不存在");
            }
            disk.keep(userId, Pingan.text(item, "attName") + "." + Pingan.text(item, "attType"), bytes);
            return code(0, "");
        }
        if ("/receiver/rest/searchMailReceive".equals(path)) {
            String[] fields = new String[][] {{"fromName", "fromMail"}, {"toName", "toMail"}, {"title"},
                    {"fromName", "fromMail", "toName", "toMail", "title", "content"}}[Integer.parseInt(request.getParameter("searchType")) - 1];
            String word = request.getParameter("searchStr");
            String lastTime = request.getParameter("lastTime");
            JsonArray data = new JsonArray();
            for (JsonObject mail : sorted(inbox)) {
                boolean found = false;
                for (String field : fields) {
                    found |= Pingan.text(mail, field).contains(word);
                }
                if (found && !mail.get("isDelete").getAsBoolean() && (lastTime == null || lastTime.isEmpty() || Pingan.text(mail, "sendTime").compareTo(lastTime) < 0)) {
                    data.add(row(mail, userId));
                }
            }
            JsonObject out = code(0, "");
            out.addProperty("totalNum", data.size());
            out.add("data", data);
            return out;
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
            out.addProperty("sendNum", box(account, "send").size());
            out.addProperty("draftNum", box(account, "draft").size());
            out.addProperty("isRemindFlag", Boolean.TRUE.equals(remind.get(userId)));
            return out;
        }
        if ("/receiver/rest/getList".equals(path) || "/sender/rest/getList".equals(path)) {
            if (path.startsWith("/sender")) {
                inbox = box(account, request.getParameter("sendState"));
            }
            boolean deleted = "1".equals(request.getParameter("isDelete"));
            boolean starred = "1".equals(request.getParameter("isStar"));
            String lastTime = request.getParameter("lastTime");
            String pullType = request.getParameter("pullType");
            JsonArray data = new JsonArray();
            for (JsonObject mail : sorted(inbox)) {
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

    /** The mails of a mailbox: its inbox (sendState "") or its sent mails or drafts. */
    private List<JsonObject> box(String account, String sendState) {
        List<JsonObject> box = new ArrayList<JsonObject>();
        for (JsonElement mail : mails) {
            if (box(mail.getAsJsonObject()).equals(account) && Pingan.text(mail, "sendState").equals(sendState)) {
                box.add(mail.getAsJsonObject());
            }
        }
        return box;
    }

    private static String box(JsonObject mail) {
        return mail.has("box") ? Pingan.text(mail, "box") : Pingan.text(mail, "toMail");
    }

    private static List<JsonObject> sorted(List<JsonObject> mails) {
        mails.sort((a, b) -> Pingan.text(b, "sendTime").compareTo(Pingan.text(a, "sendTime")));
        return mails;
    }

    /**
     * The mail being written, kept in the sender's mailbox: a new one, a draft (its mailId), or
     * the reply or forward of a mail that is neither (named by that mail's mailId) until it is sent.
     */
    private JsonObject writing(String mailId, String account) {
        JsonObject mail = Pingan.find(mails, "mailId", mailId);
        String replyOf = mail != null && !Arrays.asList("new", "draft").contains(Pingan.text(mail, "sendState")) ? mailId : "";
        if (!replyOf.isEmpty()) {
            mail = null;
            for (JsonObject item : box(account, "new")) {
                mail = replyOf.equals(Pingan.text(item, "replyOf")) ? item : mail;
            }
        }
        if (mail == null || mailId.isEmpty() || !box(mail).equals(account)) {
            mail = new JsonObject();
            mail.addProperty("mailId", "m" + nextId++);
            mail.addProperty("box", account);
            mail.addProperty("sendState", "new");
            mail.addProperty("replyOf", replyOf);
            mail.add("attachments", new JsonArray());
            mails.add(mail);
        }
        return mail;
    }

    /** attachment/rest/upload: the file part goes into the mail being written; code/msg, mailId, attId. */
    private JsonObject upload(HttpServletRequest request) throws IOException, ServletException {
        String account = bound.get(request.getParameter("userId"));
        javax.servlet.http.Part part = request.getPart("file");
        JsonObject out = new JsonObject();
        if (account == null || part == null) {
            out.addProperty("code", "2");
            out.addProperty("msg", account == null ? "未绑定邮箱" : "没有附件");
            return out;
        }
        JsonObject mail = writing(String.valueOf(request.getParameter("mailId")), account);
        String name = part.getSubmittedFileName();
        byte[] bytes = read(part.getInputStream());
        JsonObject item = new JsonObject();
        item.addProperty("id", "a" + nextId++);
        item.addProperty("attName", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        item.addProperty("attType", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        item.addProperty("attSize", String.valueOf(bytes.length));
        item.addProperty("source", "0");
        item.addProperty("panUrl", "");
        attachments(mail).add(item);
        files.put(Pingan.text(item, "id"), bytes);
        StubServer.log("mail: attachment " + name + " (" + bytes.length + " bytes) in " + Pingan.text(mail, "mailId"));
        out.addProperty("code", "0");
        out.addProperty("msg", "");
        out.addProperty("mailId", Pingan.text(mail, "mailId"));
        out.addProperty("attId", Pingan.text(item, "id"));
        return out;
    }

    /** sendMail or saveMailDraft: the mail keeps its fields; a sent one reaches each recipient's mailbox. */
    private JsonObject send(HttpServletRequest request, String account, boolean send) {
        JsonObject mail = writing(String.valueOf(request.getParameter("mailId")), account);
        Cloud.User user = cloud.user(request.getParameter("userId"));
        mail.addProperty("fromName", user == null ? account : user.name);
        mail.addProperty("fromMail", account);
        for (String key : new String[] {"toName", "toMail", "ccName", "ccMail", "title", "content"}) {
            mail.addProperty(key, request.getParameter(key) == null ? "" : request.getParameter(key));
        }
        mail.addProperty("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        mail.addProperty("isRead", true);
        mail.addProperty("isStar", false);
        mail.addProperty("isDelete", false);
        mail.addProperty("sendState", send ? "send" : "draft");
        List<String> to = new ArrayList<String>(Arrays.asList((Pingan.text(mail, "toMail") + "," + Pingan.text(mail, "ccMail")).split(",")));
        to.removeAll(Arrays.asList(""));
        for (String recipient : send ? to : new ArrayList<String>()) {
            JsonObject copy = mail.deepCopy();
            copy.addProperty("mailId", "m" + nextId++);
            copy.addProperty("box", recipient);
            copy.remove("sendState");
            copy.addProperty("isRead", false);
            mails.add(copy);
            StubServer.log("mail: " + account + " sent \"" + Pingan.text(mail, "title") + "\" to " + recipient);
        }
        return code(0, "");
    }

    private JsonObject attachmentOf(String attId) {
        for (JsonElement mail : mails) {
            JsonObject item = Pingan.find(attachments(mail.getAsJsonObject()), "id", attId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** An attachment's bytes: uploaded, or a seeded one's "body" text. */
    private byte[] attachment(String attId) throws IOException {
        JsonObject item = attachmentOf(attId);
        return item == null ? null : files.containsKey(attId) ? files.get(attId) : Pingan.text(item, "body").getBytes("UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A mail as the lists read it. */
    private JsonObject row(JsonObject mail, String userId) {
        JsonObject row = new JsonObject();
        for (String key : new String[] {"mailId", "title", "fromName", "fromMail", "sendTime", "toMail", "toName", "ccName", "ccMail"}) {
            row.addProperty(key, Pingan.text(mail, key));
        }
        // the list previews the body as plain text
        row.addProperty("content", Pingan.text(mail, "content").replaceAll("<[^>]*>", ""));
        row.addProperty("updateTime", Pingan.text(mail, "sendTime"));
        row.add("isRead", mail.get("isRead"));
        row.add("isStar", mail.get("isStar"));
        row.addProperty("userId", userId);
        row.addProperty("hasAttachment", attachments(mail).size() > 0);
        row.addProperty("attachmentNum", attachments(mail).size());
        row.addProperty("headerHtml", "");
        row.addProperty("fromUserId", userIds(Pingan.text(mail, "fromMail")));
        row.addProperty("toUserId", userIds(Pingan.text(mail, "toMail")));
        row.addProperty("ccUserId", userIds(Pingan.text(mail, "ccMail")));
        return row;
    }

    /** The ids of the app users whose profile email is one of these addresses, comma separated. */
    private String userIds(String addresses) {
        StringBuilder ids = new StringBuilder();
        for (Cloud.User user : cloud.users) {
            if (!email(user).isEmpty() && ("," + addresses + ",").contains("," + email(user) + ",")) {
                ids.append(ids.length() > 0 ? "," : "").append(user.id);
            }
        }
        return ids.toString();
    }

    private static String email(Cloud.User user) {
        return user.profile.has("email") ? user.profile.get("email").getAsString() : "";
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
