/*
 * Stand-in for the app's cloud (https://cloud.example): the user center's mobile API under
 * /co/mobile/ (login with a session cookie, the single sign-on ticket the IM server redeems,
 * user/obtain, the root department's name, logout), the tenant's settings (/co/sysconfig/queryall)
 * and the file server under /snap-engine-file/ (multipart uploads; feed images, served back). Users, departments,
 * settings and the files web pages offer (f1) are seeded from stubs/server/data.json.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class Cloud {

    static final String SESSION_COOKIE = "JSESSIONID";

    /** One account of the user center. */
    public static class User {
        public String id;
        public String name;
        public String password;
        public String mobile;
        public String dept;
        /** the other fields of the user's profile (gender, email, modifiedFields...) */
        public JsonObject profile = new JsonObject();
        /** the device of the last login */
        public transient String devId;
    }

    /** One department; the root has no parent. */
    public static class Dept {
        public String id;
        public String name;
        public String parentId;
    }

    /** One tenant setting, as sysconfig/queryall lists it. */
    public static class SysConfig {
        public String paramKey;
        public String paramValue;
    }

    /** One file the app uploaded. */
    public static class StoredFile {
        public String id = UUID.randomUUID().toString().replace("-", "");
        public String field;
        public String name;
        public String contentType;
        public byte[] bytes;
        public String creator;
        public String tenantId;
    }

    private static class Data {
        List<User> users = new ArrayList<User>();
        List<Dept> depts = new ArrayList<Dept>();
        List<SysConfig> config = new ArrayList<SysConfig>();
        List<JsonObject> files = new ArrayList<JsonObject>();
    }

    public final List<User> users;
    public final List<Dept> depts;
    /** the tenant's settings; a test or the user of the start may change them */
    public final List<SysConfig> config;
    /** logged-in users, by session cookie value */
    public final Map<String, User> sessions = new LinkedHashMap<String, User>();
    /** single sign-on tickets not yet redeemed: ticket -> the session that asked for it */
    private final Map<String, String> tickets = new LinkedHashMap<String, String>();
    /** told the session of each logout (the IM server ends its sessions of it) */
    Listener onLogout;
    /** uploaded files, by id */
    public final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();

    interface Listener {
        void ended(String session);
    }

    /** adds what self sees of another user to user/obtain's result (the friends' relation) */
    interface Viewer {
        void show(User self, User user, JsonObject out);
    }

    Viewer viewer;

    public Cloud() {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            Data data = new Gson().fromJson(in, Data.class);
            users = data.users;
            depts = data.depts;
            config = data.config;
            for (JsonObject seed : data.files) {
                StoredFile file = new StoredFile();
                file.id = seed.get("id").getAsString();
                file.name = seed.get("name").getAsString();
                file.contentType = seed.get("contentType").getAsString();
                file.bytes = seed.get("content").getAsString().getBytes("UTF-8");
                files.put(file.id, file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
    }

    /** The user whose id or mobile number this is, or null. */
    public synchronized User user(String idOrMobile) {
        for (User user : users) {
            if (user.id.equals(idOrMobile) || user.mobile.equals(idOrMobile)) {
                return user;
            }
        }
        return null;
    }

    /** The request's live session cookie value, or null. */
    synchronized String session(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (SESSION_COOKIE.equals(cookie.getName()) && sessions.containsKey(cookie.getValue())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** The department of this id or name, or null. */
    public synchronized Dept dept(String idOrName) {
        for (Dept dept : depts) {
            if (dept.id.equals(idOrName) || dept.name.equals(idOrName)) {
                return dept;
            }
        }
        return null;
    }

    /**
     * Redeems a single sign-on ticket once: the live session that asked for it, or null when the
     * ticket is unknown, already used or its session has ended.
     */
    synchronized String redeem(String ticket) {
        String session = ticket == null ? null : tickets.remove(ticket);
        return session != null && sessions.containsKey(session) ? session : null;
    }

    /** The user center's mobile API: path info login, sso/authorize, user/obtain, dept/root/name, logout. */
    HttpServlet userCenter() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getPathInfo();
                JsonObject out;
                if ("/login".equals(path)) {
                    out = login(request, response);
                } else if ("/sso/authorize".equals(path)) {
                    out = authorize(request);
                } else if ("/user/obtain".equals(path)) {
                    out = obtain(request);
                } else if ("/dept/root/name".equals(path)) {
                    out = rootDeptName(request);
                } else if ("/logout".equals(path)) {
                    out = logout(request, response);
                } else {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                write(response, out);
            }
        };
    }

    private synchronized JsonObject login(HttpServletRequest request, HttpServletResponse response) {
        User user = user(request.getParameter("username"));
        if (user == null || !user.password.equals(request.getParameter("password"))) {
            StubServer.log("login refused: " + request.getParameter("username"));
            return answer(1, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        Cookie cookie = new Cookie(SESSION_COOKIE, token);
        cookie.setPath("/co");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
        JsonObject out = answer(0, "登录成功");
        out.add("result", json(user));
        if (viewer != null) {
            viewer.show(user, user, out.getAsJsonObject("result"));
        }
        if (user.devId != null) {
            out.addProperty("devId", user.devId);
        }
        user.devId = request.getParameter("devId");
        StubServer.log("login " + user.id + " from " + user.devId);
        return out;
    }

    /**
     * Single sign-on for the IM server: a logged-in session gets a one-time ticket on the service
     * URL (the IM server's login callback), which the IM server redeems.
     */
    private synchronized JsonObject authorize(HttpServletRequest request) {
        String session = session(request);
        if (session == null) {
            return answer(-1, "未登录");
        }
        String service = request.getParameter("service");
        if (service == null || !service.startsWith(origin(request) + Im.PATH)) {
            return answer(1, "未知的服务");
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, session);
        JsonObject result = new JsonObject();
        result.addProperty("redirectUrl", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        JsonObject out = answer(0, "");
        out.add("result", result);
        return out;
    }

    /** "https://host[:port]" of the request, as the app addressed it. */
    static String origin(HttpServletRequest request) {
        int port = request.getServerPort();
        boolean standard = "https".equals(request.getScheme()) ? port == 443 : port == 80;
        return request.getScheme() + "://" + request.getServerName() + (standard ? "" : ":" + port);
    }

    /** The name of the top department above the user's (userId, else the session's user). */
    private synchronized JsonObject rootDeptName(HttpServletRequest request) {
        String session = session(request);
        if (session == null) {
            return answer(-1, "未登录");
        }
        String userId = request.getParameter("userId");
        User user = userId == null || userId.isEmpty() ? sessions.get(session) : user(userId);
        Dept dept = user == null ? null : dept(user.dept);
        if (dept == null) {
            return answer(1, "部门不存在");
        }
        while (dept.parentId != null && dept(dept.parentId) != null) {
            dept = dept(dept.parentId);
        }
        JsonObject out = answer(0, "");
        out.addProperty("name", dept.name);
        return out;
    }

    private synchronized JsonObject obtain(HttpServletRequest request) {
        String session = session(request);
        if (session == null) {
            return answer(-1, "未登录");
        }
        User self = sessions.get(session);
        String userId = request.getParameter("userId");
        User user = userId == null || userId.isEmpty() ? self : user(userId);
        if (user == null) {
            return answer(1, "用户不存在");
        }
        JsonObject out = answer(0, "");
        out.add("result", json(user));
        Dept dept = dept(user.dept);
        if (dept != null) {
            JsonObject info = new JsonObject();
            info.addProperty("parentDept", dept.parentId == null ? "" : dept(dept.parentId).name);
            info.addProperty("dept", dept.name);
            JsonArray infos = new JsonArray();
            infos.add(info);
            out.getAsJsonObject("result").add("deptInfos", infos);
        }
        if (viewer != null) {
            viewer.show(self, user, out.getAsJsonObject("result"));
        }
        return out;
    }

    private synchronized JsonObject logout(HttpServletRequest request, HttpServletResponse response) {
        String session = session(request);
        if (session != null) {
            StubServer.log("logout " + sessions.remove(session).id);
            tickets.values().removeIf(session::equals);
            if (onLogout != null) {
                onLogout.ended(session);
            }
        }
        Cookie cookie = new Cookie(SESSION_COOKIE, "");
        cookie.setPath("/co");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        return answer(0, "");
    }

    /** The tenant's settings: queryall answers the list of {paramKey, paramValue}. */
    HttpServlet sysconfig() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (!"/queryall".equals(request.getPathInfo())) {
                    response.sendError(404);
                    return;
                }
                String out;
                synchronized (Cloud.this) {
                    out = new Gson().toJson(config);
                }
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(out);
            }
        };
    }

    /** A user as the app reads it (PersonalInfoVO). */
    static JsonObject json(User user) {
        JsonObject out = new JsonObject();
        out.addProperty("userId", user.id);
        out.addProperty("userName", user.name);
        out.addProperty("mobilephone", user.mobile);
        out.addProperty("dept", user.dept);
        for (Map.Entry<String, JsonElement> field : user.profile.entrySet()) {
            out.add(field.getKey(), field.getValue());
        }
        return out;
    }

    /**
     * The file server: file/upload (parts "mfiles", answers data [{fileId}]) and
     * mobile/file/voice/upload (part "mfile", answers data {fileId}), served back by
     * mobile/file/voice/download?fileId=; tenantId in the query.
     */
    HttpServlet fileServer() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                String path = request.getPathInfo();
                if (path.startsWith("/image/") && "GET".equals(request.getMethod())) {
                    image(path.substring(path.lastIndexOf('/') + 1), response); // image/ID, image/obtain/ID, image/thumbnail/ID
                    return;
                } else if ("/mobile/file/voice/download".equals(path) || "/mobile/file/download".equals(path)) {
                    image(String.valueOf(request.getParameter("fileId")), response); // a kept voice file or an uploaded file, as it was sent
                    return;
                } else if ("/image/upload".equals(path)) {
                    write(response, imageUpload(request));
                    return;
                }
                boolean voice = "/mobile/file/voice/upload".equals(path);
                if (!voice && !"/file/upload".equals(path)) {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                List<StoredFile> stored = upload(request);
                if (stored.isEmpty()) {
                    write(response, answer(1, "没有文件"));
                    return;
                }
                JsonObject out = answer(0, "success");
                JsonArray data = new JsonArray();
                for (StoredFile file : stored) {
                    JsonObject item = new JsonObject();
                    item.addProperty("fileId", file.id);
                    data.add(item);
                }
                out.add("data", voice ? data.get(0) : data);
                write(response, out);
            }
        };
    }

    /** https://cloud.example/snap-engine-file/image/ID, where an uploaded image is served. */
    static String imageUrl(String id) {
        return "https://cloud.example/snap-engine-file/image/" + id;
    }

    /** image/upload (part "image"): answers data {imageId, url, the image's and its thumbnail's sizes}. */
    private JsonObject imageUpload(HttpServletRequest request) throws IOException, ServletException {
        for (StoredFile file : upload(request)) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
            if ("image".equals(file.field) && image != null) {
                JsonObject data = new JsonObject();
                data.addProperty("imageId", file.id);
                data.addProperty("url", imageUrl(file.id));
                data.addProperty("imageWidth", image.getWidth());
                data.addProperty("imageHeight", image.getHeight());
                data.addProperty("mthumbnailWidth", image.getWidth());
                data.addProperty("mthumbnailHeight", image.getHeight());
                JsonObject out = answer(0, "success");
                out.add("data", data);
                return out;
            }
        }
        return answer(1, "不是图片");
    }

    private synchronized void image(String id, HttpServletResponse response) throws IOException {
        StoredFile file = files.get(id);
        if (file == null) {
            response.sendError(404);
            return;
        }
        response.setContentType(file.contentType);
        response.getOutputStream().write(file.bytes);
    }

    /** Keeps every file part of a multipart request; none when it is not multipart. */
    List<StoredFile> upload(HttpServletRequest request) throws IOException, ServletException {
        List<StoredFile> stored = new ArrayList<StoredFile>();
        String type = request.getContentType();
        if (type == null || !type.startsWith("multipart/form-data")) {
            return stored;
        }
        request.setAttribute(org.eclipse.jetty.server.Request.MULTIPART_CONFIG_ELEMENT,
                new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        String creator = null;
        for (Part part : request.getParts()) {
            if (part.getSubmittedFileName() == null) {
                if ("creator".equals(part.getName())) {
                    creator = new String(read(part.getInputStream()), "UTF-8");
                }
                continue;
            }
            StoredFile file = new StoredFile();
            file.field = part.getName();
            file.name = part.getSubmittedFileName();
            file.contentType = part.getContentType();
            file.bytes = read(part.getInputStream());
            file.tenantId = request.getParameter("tenantId");
            stored.add(file);
        }
        synchronized (this) {
            for (StoredFile file : stored) {
                file.creator = creator;
                files.put(file.id, file);
                StubServer.log("file " + file.id + ": " + file.name + ", " + file.bytes.length + " bytes");
            }
        }
        return stored;
    }

    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    static JsonObject answer(int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        return out;
    }

    static void write(HttpServletResponse response, JsonObject out) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(out.toString());
    }
}
