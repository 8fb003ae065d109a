/*
 * Stand-in for the federation's portal and news sites (http://news.example, http://portal.example)
 * and the user center's home-page API under https://cloud.example/co/mobile/: the news channels'
 * pages (njwlmicro/index/<channel>, microinfo/index/<channel>), each post's page
 * (njwlmicro/blog/<id>), the banner pictures the settings name (microinfo/banner/<n>.png), the
 * news search (microinfo/list), the URL token of the logged-in user (token/obtain) and the
 * micro-app list of the user's organisations (microapp/list). Posts and organisations are seeded
 * from the "microinfo" and "microapps" keys of stubs/server/data.json.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Portal {

    /** One news post of a channel. */
    public static class Post {
        public String blogId;
        public String channel;
        public String groupId;
        public String blogTitle;
        public String authorName;
        public String content;
        public long createTime;
    }

    /** One micro app of an organisation's app center. */
    public static class App {
        public String appId;
        public String name;
        public String introduction;
        public String redirectUri;
        public String typeName;
        public String typePriority;
    }

    /** An organisation's app center: its apps, its administrators and its members' departments. */
    public static class Org {
        public String orgId;
        public String orgName;
        public boolean personal;
        public List<String> admins = new ArrayList<String>();
        public List<App> apps = new ArrayList<App>();
    }

    private static class Data {
        List<Post> microinfo = new ArrayList<Post>();
        List<Org> microapps = new ArrayList<Org>();
    }

    public final List<Post> posts;
    public final List<Org> orgs;
    /** URL tokens handed out by token/obtain: token -> user id */
    public final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private final Cloud cloud;

    public Portal(Cloud cloud) {
        this.cloud = cloud;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            Data data = new Gson().fromJson(in, Data.class);
            posts = data.microinfo;
            orgs = data.microapps;
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
    }

    /** The home-page API under /co/mobile/: microinfo/list, token/obtain, microapp/list. */
    HttpServlet api() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getServletPath() + request.getPathInfo();
                JsonObject out;
                if (path.endsWith("/microinfo/list")) {
                    out = search(request.getParameter("query"), request.getParameter("groupId"));
                } else if (path.endsWith("/token/obtain")) {
                    out = token(request);
                } else if (path.endsWith("/microapp/list")) {
                    out = microApps(request);
                } else {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                Cloud.write(response, out);
            }
        };
    }

    /** The posts of the group whose title holds the query, as the search lists them. */
    synchronized JsonObject search(String query, String groupId) {
        JsonArray data = new JsonArray();
        for (Post post : posts) {
            if (post.groupId.equals(groupId) && query != null && !query.isEmpty() && post.blogTitle.contains(query)) {
                JsonObject item = new JsonObject();
                item.addProperty("blogTitle", post.blogTitle);
                item.addProperty("authorName", post.authorName);
                item.addProperty("blogURL", "http://news.example/njwlmicro/blog/" + post.blogId);
                item.addProperty("createTime", post.createTime);
                data.add(item);
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("data", data);
        return out;
    }

    private synchronized JsonObject token(HttpServletRequest request) {
        String session = cloud.session(request);
        if (session == null) {
            return Cloud.answer(-1, "未登录");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, cloud.sessions.get(session).id);
        JsonObject out = Cloud.answer(0, "");
        out.addProperty("token", token);
        return out;
    }

    /** The app centers of the organisations above the user's department, the nearest first. */
    private synchronized JsonObject microApps(HttpServletRequest request) {
        String session = cloud.session(request);
        if (session == null) {
            return Cloud.answer(-1, "未登录");
        }
        Cloud.User user = cloud.sessions.get(session);
        JsonArray result = new JsonArray();
        for (Cloud.Dept dept = cloud.dept(user.dept); dept != null; dept = dept.parentId == null ? null : cloud.dept(dept.parentId)) {
            for (Org org : orgs) {
                if (org.orgId.equals(dept.id)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("orgId", org.orgId);
                    item.addProperty("orgName", org.orgName);
                    item.addProperty("admin", org.admins.contains(user.id));
                    item.addProperty("personal", org.personal);
                    item.add("appList", new Gson().toJsonTree(org.apps));
                    result.add(item);
                }
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /**
     * The news sites' pages: a channel (njwlmicro/index/<channel>, microinfo/index/<channel>) lists
     * its posts with links to them, njwlmicro/blog/<id> shows one post.
     */
    HttpServlet pages() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getPathInfo() == null ? "" : URLDecoder.decode(request.getPathInfo(), "UTF-8");
                if (path.matches("/banner/\\d+\\.png")) {
                    // a banner picture of the settings' SLIDE_PICTURES: one plain colour a number
                    BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
                    Graphics2D paint = image.createGraphics();
                    paint.setColor(Color.getHSBColor(path.hashCode() % 10 / 10f, 0.5f, 0.9f));
                    paint.fillRect(0, 0, 64, 32);
                    paint.dispose();
                    response.setContentType("image/png");
                    ImageIO.write(image, "png", response.getOutputStream());
                    return;
                }
                StringBuilder body = new StringBuilder();
                synchronized (Portal.this) {
                    for (Post post : posts) {
                        if (path.equals("/index/" + post.channel) && post.groupId.equals(request.getParameter("groupId"))) {
                            body.append("<p><a href=\"http://news.example/njwlmicro/blog/").append(post.blogId).append("\">")
                                    .append(post.blogTitle).append("</a> ").append(post.authorName).append("</p>");
                        } else if (path.equals("/blog/" + post.blogId)) {
                            path = post.blogTitle;
                            body.append("<p>").append(post.authorName).append("</p><p>").append(post.content).append("</p>");
                        }
                    }
                }
                if (body.length() == 0) {
                    StubServer.log("no page: " + request.getRequestURL());
                    response.sendError(404);
                    return;
                }
                response.setContentType("text/html;charset=UTF-8");
                response.getWriter().write("<html><head><title>" + path.replace("/index/", "") + "</title></head><body>"
                        + body + "</body></html>");
            }
        };
    }
}
