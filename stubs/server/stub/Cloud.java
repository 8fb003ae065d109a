/*
 * Stand-in for the app's cloud (https://cloud.example): the user center's mobile API under
 * /co/mobile/ (login with a session cookie, user/obtain, logout) and the file server under
 * /snap-engine-file/ (multipart uploads). Users are seeded from stubs/server/data.json.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
        /** the device of the last login */
        public transient String devId;
    }

    /** One file the app uploaded. */
    public static class StoredFile {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public String field;
        public String name;
        public String contentType;
        public byte[] bytes;
        public String creator;
        public String tenantId;
    }

    private static class Data {
        List<User> users = new ArrayList<User>();
    }

    public final List<User> users;
    /** logged-in users, by session cookie value */
    public final Map<String, User> sessions = new LinkedHashMap<String, User>();
    /** uploaded files, by id */
    public final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();

    public Cloud() {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            users = new Gson().fromJson(in, Data.class).users;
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

    /** The user center's mobile API: path info login, user/obtain, logout. */
    HttpServlet userCenter() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getPathInfo();
                JsonObject out;
                if ("/login".equals(path)) {
                    out = login(request, response);
                } else if ("/user/obtain".equals(path)) {
                    out = obtain(request);
                } else if ("/logout".equals(path)) {
                    out = logout(request, response);
                } else {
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
        if (user.devId != null) {
            out.addProperty("devId", user.devId);
        }
        user.devId = request.getParameter("devId");
        StubServer.log("login " + user.id + " from " + user.devId);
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
        return out;
    }

    private synchronized JsonObject logout(HttpServletRequest request, HttpServletResponse response) {
        String session = session(request);
        if (session != null) {
            StubServer.log("logout " + sessions.remove(session).id);
        }
        Cookie cookie = new Cookie(SESSION_COOKIE, "");
        cookie.setPath("/co");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        return answer(0, "");
    }

    /** A user as the app reads it (PersonalInfoVO). */
    static JsonObject json(User user) {
        JsonObject out = new JsonObject();
        out.addProperty("userId", user.id);
        out.addProperty("userName", user.name);
        out.addProperty("mobilephone", user.mobile);
        out.addProperty("dept", user.dept);
        return out;
    }

    /**
     * The file server: file/upload (parts "mfiles", answers data [{fileId}]) and
     * mobile/file/voice/upload (part "mfile", answers data {fileId}); tenantId in the query.
     */
    HttpServlet fileServer() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                String path = request.getPathInfo();
                boolean voice = "/mobile/file/voice/upload".equals(path);
                if (!voice && !"/file/upload".equals(path)) {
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

    /** Keeps every file part of a multipart request; none when it is not multipart. */
    private List<StoredFile> upload(HttpServletRequest request) throws IOException, ServletException {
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

    private static byte[] read(InputStream in) throws IOException {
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

    private static JsonObject answer(int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        return out;
    }

    private static void write(HttpServletResponse response, JsonObject out) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(out.toString());
    }
}
