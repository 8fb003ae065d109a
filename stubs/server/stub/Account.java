/*
 * Stand-in for the account services of the app's cloud (https://cloud.example/co/mobile/):
 * registration and password reset by an SMS code (the SMS the server would send lands in `sms`
 * and the log), profile, privacy and new-message settings, the app version offered for
 * update, and the IM server's collections of messages and web logins confirmed by a scan. Accounts are Cloud's users; the rest is seeded from
 * stubs/server/data.json.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Account {

    /** One SMS the server sent. */
    public static class Sms {
        public String mobile;
        public String type;
        public String code;
    }

    private final Cloud cloud;
    private final Im im;
    private final Random random = new Random();
    /** every SMS sent, newest last */
    public final List<Sms> sms = new ArrayList<Sms>();
    /** proofs of a checked code (check/code's data), by proof: the mobile number */
    private final Map<String, String> proofs = new LinkedHashMap<String, String>();

    /** the fields of a profile its owner may change (data.json "profile") */
    private final JsonArray modifiedFields;

    /** the app version offered for update (data.json "appVersion": versionNum, updateInfo) */
    public final JsonObject appVersion;

    /** web logins confirmed by a scan of the web page's code: uid -> the user who confirmed it */
    public final Map<String, String> webLogins = new LinkedHashMap<String, String>();
    /** uploaded avatars (the file server's mobile/avatar/upload) by their id: a user's id or a photo's */
    public final Map<String, Cloud.StoredFile> avatars = new LinkedHashMap<String, Cloud.StoredFile>();
    /** when each of those avatars was uploaded (ms) */
    private final Map<String, Long> avatarDates = new LinkedHashMap<String, Long>();
    static final String USER_AVATAR = "_user_mobile_middle", GROUP_AVATAR = "_discussionGroup";
    /** the side of a member's square in a group's picture */
    static final int TILE = 30;
    /** collected messages, newest first (data.json "collections"; owner is the collecting user) */
    public final List<JsonObject> collections = new ArrayList<JsonObject>();
    /** the articles official accounts sent, collected too (stub.Notices) */
    Notices notices;
    static final int COLLECTION_PAGE = 5;

    public Account(Cloud cloud, Im im) {
        this.cloud = cloud;
        this.im = im;
        JsonObject data;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            data = new JsonParser().parse(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        modifiedFields = data.getAsJsonObject("profile").getAsJsonArray("modifiedFields");
        appVersion = data.getAsJsonObject("appVersion");
        for (JsonElement item : data.getAsJsonArray("collections")) {
            JsonObject collection = item.getAsJsonObject();
            collection.addProperty("senderPosition", position(cloud.user(collection.get("sender").getAsString())));
            collections.add(collection);
        }
        collections.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        synchronized (cloud) {
            for (Cloud.User user : cloud.users) {
                user.profile.add("modifiedFields", modifiedFields);
            }
        }
    }

    /** The code last sent to this number, or null. */
    public synchronized String lastCode(String mobile) {
        for (int i = sms.size() - 1; i >= 0; i--) {
            if (sms.get(i).mobile.equals(mobile)) {
                return sms.get(i).code;
            }
        }
        return null;
    }

    /** Serves the paths of its endpoints in the stub server's context. */
    void register(ServletContextHandler context) {
        ServletHolder holder = new ServletHolder(servlet());
        context.addServlet(new ServletHolder(download()), "/co/mobile/version/download/*");
        context.addServlet(new ServletHolder(avatar()), "/snap-engine-file/mobile/avatar/*");
        context.addServlet(new ServletHolder(avatar()), "/snap-engine-file/avatar/*");
        for (String path : new String[] { "/co/mobile/register/*", "/co/mobile/password/*",
                "/co/mobile/userprofile/*", "/co/mobile/user/set", "/co/mobile/version/*", "/snap-app-im/user/msg/set",
                "/snap-app-im/collection/*", "/snap-app-im/webim/2d/*" }) {
            context.addServlet(holder, path);
        }
    }

    /** The user center's mobile API beside Cloud's, and the IM server's user/msg/set: the path after /co/ or /snap-app-im/. */
    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getRequestURI().substring(request.getRequestURI().indexOf('/', 1) + 1);
                JsonObject out;
                if ("mobile/register/sms/code".equals(path)) {
                    out = sendCode(request);
                } else if ("mobile/register/check/code".equals(path)) {
                    out = checkCode(request);
                } else if ("mobile/register/mobile".equals(path)) {
                    out = register(request);
                } else if ("mobile/password/reset".equals(path)) {
                    out = reset(request);
                } else if ("mobile/userprofile/update".equals(path)) {
                    out = updateProfile(request);
                } else if ("mobile/user/set".equals(path)) {
                    out = privacy(request);
                } else if ("mobile/version/lastest".equals(path)) {
                    out = lastVersion(request);
                } else if ("user/msg/set".equals(path)) {
                    out = msgSettings(request);
                } else if ("webim/2d/writeauthrt".equals(path)) {
                    out = webLogin(request);
                } else if (path.startsWith("collection/")) {
                    out = collection(path.substring("collection/".length()), request);
                } else {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                Cloud.write(response, out);
            }
        };
    }

    /** type "register" needs a new number, "findpwd" a known one; the code goes out by SMS. */
    private synchronized JsonObject sendCode(HttpServletRequest request) {
        String mobile = request.getParameter("mobile");
        String type = request.getParameter("type");
        boolean known = mobile != null && cloud.user(mobile) != null;
        if ("register".equals(type) && known) {
            return Cloud.answer(1, "该手机号已注册");
        }
        if ("findpwd".equals(type) && !known) {
            return Cloud.answer(1, "该手机号未注册");
        }
        Sms sent = new Sms();
        sent.mobile = mobile;
        sent.type = type;
        sent.code = String.format("%06d", random.nextInt(1000000));
        sms.add(sent);
        StubServer.log("sms to " + mobile + ": verify code " + sent.code + " (" + type + ")");
        return Cloud.answer(0, "");
    }

    /** The last code sent to the number: data is a one-time proof that register/reset take as code. */
    private synchronized JsonObject checkCode(HttpServletRequest request) {
        String mobile = request.getParameter("mobile");
        String code = lastCode(String.valueOf(mobile));
        if (code == null || !code.equals(request.getParameter("code"))) {
            return Cloud.answer(1, "验证码错误");
        }
        String proof = UUID.randomUUID().toString().replace("-", "");
        proofs.put(proof, mobile);
        JsonObject out = Cloud.answer(0, "");
        out.addProperty("data", proof);
        return out;
    }

    /** True when the proof was given for this number; it is used up. */
    private boolean redeem(HttpServletRequest request) {
        String mobile = proofs.remove(String.valueOf(request.getParameter("code")));
        return mobile != null && mobile.equals(request.getParameter("mobile"));
    }

    private synchronized JsonObject register(HttpServletRequest request) {
        if (!redeem(request)) {
            return Cloud.answer(1, "验证码无效");
        }
        String mobile = request.getParameter("mobile");
        synchronized (cloud) {
            if (cloud.user(mobile) != null) {
                return Cloud.answer(1, "该手机号已注册");
            }
            Cloud.User user = new Cloud.User();
            user.id = mobile;
            user.mobile = mobile;
            user.name = request.getParameter("userName");
            user.password = request.getParameter("userPwd");
            user.dept = cloud.depts.get(0).name;
            user.profile.add("modifiedFields", modifiedFields);
            cloud.users.add(user);
        }
        StubServer.log("registered " + mobile + " (" + request.getParameter("userName") + ")");
        return Cloud.answer(0, "");
    }

    private synchronized JsonObject reset(HttpServletRequest request) {
        String password = request.getParameter("newpwd");
        if (password == null || !password.equals(request.getParameter("repeatpwd"))) {
            return Cloud.answer(1, "两次密码不一致");
        }
        if (!redeem(request)) {
            return Cloud.answer(1, "验证码无效");
        }
        synchronized (cloud) {
            Cloud.User user = cloud.user(request.getParameter("mobile"));
            if (user == null) {
                return Cloud.answer(1, "该手机号未注册");
            }
            user.password = password;
        }
        StubServer.log("password reset for " + request.getParameter("mobile"));
        return Cloud.answer(0, "");
    }

    /** Sets one field of the session user's profile, if it is one the user may change. */
    private JsonObject updateProfile(HttpServletRequest request) {
        String field = request.getParameter("fieldName");
        String value = request.getParameter("fieldValue");
        synchronized (cloud) {
            String session = cloud.session(request);
            if (session == null) {
                return Cloud.answer(-1, "未登录");
            }
            if (field == null || value == null || !modifiedFields.contains(new JsonPrimitive(field))) {
                return Cloud.answer(1, "不能修改该字段");
            }
            Cloud.User user = cloud.sessions.get(session);
            if ("name".equals(field)) {
                user.name = value;
            } else if ("mobilephone".equals(field)) {
                user.mobile = value;
            } else {
                user.profile.addProperty(field, value);
            }
            StubServer.log("profile of " + user.id + ": " + field + " = " + value);
        }
        return Cloud.answer(0, "");
    }

    /** Sets the session user's privacy switches hide, hideMobile and friendSwitch (0 or 1). */
    private JsonObject privacy(HttpServletRequest request) {
        synchronized (cloud) {
            String session = cloud.session(request);
            if (session == null) {
                return Cloud.answer(-1, "未登录");
            }
            Cloud.User user = cloud.sessions.get(session);
            for (String field : new String[] { "hide", "hideMobile", "friendSwitch" }) {
                String value = request.getParameter(field);
                if (value != null) {
                    user.profile.addProperty(field, "1".equals(value) ? 1 : 0);
                    StubServer.log("privacy of " + user.id + ": " + field + " = " + value);
                }
            }
        }
        return Cloud.answer(0, "");
    }

    /** Sets the IM session user's new-message switches notificationStatus, sound and vibration. */
    private JsonObject msgSettings(HttpServletRequest request) {
        synchronized (im) {
            Im.ImSession session = im.session(request);
            if (session == null) {
                return Cloud.answer(-1, "未登录");
            }
            Im.Settings mine = im.settings.get(session.user.id);
            if (mine == null) {
                mine = new Im.Settings();
                im.settings.put(session.user.id, mine);
            }
            String status = request.getParameter("notificationStatus");
            String sound = request.getParameter("sound");
            String vibration = request.getParameter("vibration");
            mine.notificationStatus = status != null ? status : mine.notificationStatus;
            mine.sound = sound != null ? sound : mine.sound;
            mine.vibration = vibration != null ? vibration : mine.vibration;
            StubServer.log("im: message settings of " + session.user.id + ": " + request.getQueryString());
        }
        return Cloud.answer(0, "");
    }

    /** The offered version when it is newer than currentVersion; else no version. */
    private JsonObject lastVersion(HttpServletRequest request) {
        JsonObject out = Cloud.answer(0, "");
        String offered = appVersion.get("versionNum").getAsString();
        StubServer.log("version check from " + request.getParameter("currentVersion") + ", offered " + offered);
        if (newer(offered, String.valueOf(request.getParameter("currentVersion")))) {
            JsonObject version = appVersion.deepCopy();
            version.addProperty("downloadUri", Cloud.origin(request) + "/co/mobile/version/download/njwl-" + offered + ".apk");
            out.add("version", version);
        }
        return out;
    }

    /** True when dotted version a is above b: "1.10" > "1.9" > "1.0". */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The offered version's package: only its own name; its bytes name the version (no real build). */
    private HttpServlet download() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String name = "/njwl-" + appVersion.get("versionNum").getAsString() + ".apk";
                if (!name.equals(request.getPathInfo())) {
                    response.sendError(404);
                    return;
                }
                byte[] bytes = ("njwl " + appVersion.get("versionNum").getAsString() + "\n").getBytes("UTF-8");
                response.setContentType("application/vnd.android.package-archive");
                response.setContentLength(bytes.length);
                response.getOutputStream().write(bytes);
                StubServer.log("download " + name);
            }
        };
    }

    /**
     * The file server's avatars: multipart mobile/avatar/upload {id, avatarType, name, image} keeps
     * the image under id; avatar/user/update {id} (JSON) makes a user's uploaded avatar current;
     * GET avatar/user/ID/small|middle|large|original serves it (one size for all);
     * avatar/obtain/uploaddates {avatarIdList} tells when avatars changed and GET
     * avatar/discussionGroup/ID serves a group's picture, made of its members' avatars.
     */
    private HttpServlet avatar() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws IOException, javax.servlet.ServletException {
                String path = request.getRequestURI().substring("/snap-engine-file/".length());
                JsonObject out;
                if ("mobile/avatar/upload".equals(path)) {
                    List<Cloud.StoredFile> stored = cloud.upload(request);
                    javax.servlet.http.Part id = stored.isEmpty() ? null : request.getPart("id");
                    if (id == null) {
                        out = Cloud.answer(1, "没有图片");
                    } else {
                        String avatarId = new String(Cloud.read(id.getInputStream()), "UTF-8");
                        synchronized (Account.this) {
                            avatars.put(avatarId, stored.get(0));
                            avatarDates.put(avatarId, System.currentTimeMillis());
                        }
                        StubServer.log("avatar " + avatarId + " uploaded");
                        out = Cloud.answer(0, "success");
                    }
                } else if ("avatar/user/update".equals(path)) {
                    String id = new JsonParser().parse(new InputStreamReader(request.getInputStream(), "UTF-8"))
                            .getAsJsonObject().get("id").getAsString();
                    boolean uploaded;
                    synchronized (Account.this) {
                        uploaded = avatars.containsKey(id);
                    }
                    StubServer.log(uploaded ? "avatar of " + id + " updated" : "no avatar uploaded for " + id);
                    out = uploaded ? Cloud.answer(0, "success") : Cloud.answer(1, "没有上传头像");
                } else if (path.startsWith("avatar/user/") && "GET".equals(request.getMethod())) {
                    String[] parts = path.split("/");
                    Cloud.StoredFile file;
                    synchronized (Account.this) {
                        file = parts.length == 4 ? avatars.get(parts[2]) : null;
                    }
                    if (file == null) {
                        response.sendError(404);
                        return;
                    }
                    response.setContentType(file.contentType);
                    response.getOutputStream().write(file.bytes);
                    return;
                } else if ("avatar/obtain/uploaddates".equals(path)) {
                    out = uploadDates(request.getParameter("avatarIdList"));
                } else if (path.startsWith("avatar/discussionGroup/") && "GET".equals(request.getMethod())) {
                    BufferedImage picture = groupPicture(path.substring("avatar/discussionGroup/".length()));
                    if (picture == null) {
                        response.sendError(404);
                        return;
                    }
                    response.setContentType("image/png");
                    ImageIO.write(picture, "png", response.getOutputStream());
                    return;
                } else {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                Cloud.write(response, out);
            }
        };
    }

    /**
     * When each avatar asked for was uploaded (those that were): "USER_user_mobile_middle" a user's
     * (or a team's avatar id), "GROUP_discussionGroup" the newest of those its picture shows.
     */
    private synchronized JsonObject uploadDates(String ids) {
        JsonArray data = new JsonArray();
        for (String imageId : ids == null ? new String[0] : ids.split(",")) {
            long date = 0;
            if (imageId.endsWith(USER_AVATAR)) {
                date = avatarDates.getOrDefault(imageId.substring(0, imageId.length() - USER_AVATAR.length()), 0L);
            } else if (imageId.endsWith(GROUP_AVATAR)) {
                for (String member : pictured(imageId.substring(0, imageId.length() - GROUP_AVATAR.length()))) {
                    date = Math.max(date, avatarDates.getOrDefault(member, 0L));
                }
            }
            if (date > 0) {
                JsonObject item = new JsonObject();
                item.addProperty("imageId", imageId);
                item.addProperty("uploadDate", String.valueOf(date));
                data.add(item);
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("data", data);
        return out;
    }

    /** The members a group's picture shows: its first four; none when there is no such group. */
    private List<String> pictured(String groupId) {
        synchronized (im.chat) {
            Chat.Group group = im.chat.group(groupId);
            List<String> members = group == null ? new ArrayList<String>() : group.members;
            return new ArrayList<String>(members.subList(0, Math.min(4, members.size())));
        }
    }

    /** A group's picture: its first four members' avatars two by two, a grey square for one without; null for no group. */
    private BufferedImage groupPicture(String groupId) throws IOException {
        List<String> members = pictured(groupId);
        if (members.isEmpty()) {
            return null;
        }
        BufferedImage picture = new BufferedImage(2 * TILE, 2 * TILE, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = picture.createGraphics();
        paint.setColor(Color.WHITE);
        paint.fillRect(0, 0, 2 * TILE, 2 * TILE);
        paint.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < members.size(); i++) {
            Cloud.StoredFile file;
            synchronized (this) {
                file = avatars.get(members.get(i));
            }
            BufferedImage avatar = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.bytes));
            if (avatar != null) {
                paint.drawImage(avatar, i % 2 * TILE, i / 2 * TILE, TILE, TILE, null);
            } else {
                paint.fillRect(i % 2 * TILE + 1, i / 2 * TILE + 1, TILE - 2, TILE - 2);
            }
        }
        paint.dispose();
        return picture;
    }

    /**
     * The IM user's collections: list (newest first, PAGE at a time, older than the time cursor),
     * save {id, type} of a message the user sent or received, remark/update {id, remarks}, delete {id}.
     */
    private JsonObject collection(String action, HttpServletRequest request) {
        Im.ImSession session = im.session(request);
        if (session == null) {
            return Cloud.answer(-1, "未登录");
        }
        String userId = session.user.id;
        synchronized (this) {
            if ("list".equals(action)) {
                String cursor = request.getParameter("time");
                long before = cursor == null ? Long.MAX_VALUE : Long.parseLong(cursor);
                JsonArray page = new JsonArray();
                for (JsonObject item : collections) {
                    if (page.size() < COLLECTION_PAGE && userId.equals(item.get("owner").getAsString())
                            && item.get("time").getAsLong() < before) {
                        page.add(item);
                    }
                }
                JsonObject out = Cloud.answer(0, "");
                out.add("result", page);
                return out;
            }
            if ("save".equals(action)) {
                return save(userId, request.getParameter("id"), request.getParameter("type"));
            }
            JsonObject item = null;
            for (JsonObject candidate : collections) {
                if (candidate.get("id").getAsString().equals(request.getParameter("id"))
                        && userId.equals(candidate.get("owner").getAsString())) {
                    item = candidate;
                }
            }
            if (item == null) {
                return Cloud.answer(1, "收藏不存在");
            }
            if ("delete".equals(action)) {
                collections.remove(item);
                StubServer.log("collection of " + userId + " deleted: " + item.get("id").getAsString());
                return Cloud.answer(0, "已删除");
            }
            if ("remark/update".equals(action)) {
                JsonArray remarks = new JsonArray();
                String remark = request.getParameter("remarks");
                if (remark != null && !remark.isEmpty()) {
                    remarks.add(remark);
                }
                item.add("remarks", remarks);
                StubServer.log("collection of " + userId + " remark: " + remark);
                return Cloud.answer(0, "备注已保存");
            }
        }
        return Cloud.answer(1, "未知的操作");
    }

    /** Collects a message the IM server carried (one of its chat records) with this id. */
    private JsonObject save(String userId, String id, String type) {
        Chat.Record message = null;
        synchronized (im.chat) {
            for (Chat.Record record : im.chat.records) {
                if (record.id.equals(id)) {
                    message = record;
                }
            }
        }
        JsonObject article = "public_account_article".equals(type) && notices != null ? notices.article(userId, id) : null;
        if (article == null && message == null) {
            return Cloud.answer(1, "消息不存在");
        }
        String sender = article != null ? article.get("pubAccountId").getAsString() : message.sender;
        JsonObject kept = new JsonObject();
        if (article != null) {
            // an article is kept as the collection list reads it: message.file.content
            JsonObject file = new JsonObject();
            file.add("content", article);
            kept.add("file", file);
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        item.addProperty("owner", userId);
        item.addProperty("type", type);
        item.addProperty("message", article != null ? kept.toString() : message.message);
        item.addProperty("sender", sender);
        Cloud.User user = cloud.user(sender);
        item.addProperty("senderName", user == null ? sender : user.name);
        item.addProperty("senderDept", user == null ? "" : user.dept);
        item.addProperty("senderPosition", position(user));
        if (message != null && "group".equals(message.type)) {
            item.addProperty("discussionGroupId", message.recipient);
            item.addProperty("discussionGroupName", message.recipientName);
        }
        item.addProperty("time", System.currentTimeMillis());
        item.add("remarks", new JsonArray());
        if (article != null) {
            item.addProperty("senderName", article.get("pubAccountName").getAsString());
            item.addProperty("introduce", article.get("brief").getAsString());
        }
        collections.add(0, item);
        StubServer.log("collection of " + userId + " saved: message " + id);
        return Cloud.answer(0, "收藏成功");
    }

    /** The user's position (the profile's pos), "" for none. */
    private static String position(Cloud.User user) {
        return user != null && user.profile.has("pos") ? user.profile.get("pos").getAsString() : "";
    }

    /** The IM user confirms the web page's login code uid once: the page is logged in as that user. */
    private synchronized JsonObject webLogin(HttpServletRequest request) {
        Im.ImSession session = im.session(request);
        if (session == null) {
            return Cloud.answer(-1, "未登录");
        }
        String uid = request.getParameter("uid");
        if (uid == null || uid.isEmpty() || webLogins.containsKey(uid)) {
            return Cloud.answer(1, "二维码已失效");
        }
        webLogins.put(uid, session.user.id);
        StubServer.log("web login " + uid + " confirmed by " + session.user.id + " (" + request.getParameter("authType") + ")");
        return Cloud.answer(0, "");
    }
}
