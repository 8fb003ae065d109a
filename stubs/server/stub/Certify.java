/*
 * Stand-in for the cloud's member certification service (https://cloud.example/co/mobile/auth/
 * and dict/tree): the dictionaries of the forms, and each user's applications, member (per
 * association, status 0 in review, 1 certified) and worker (authentication 2 in review, 1
 * certified). Seeded from stubs/server/data.json "certification"; reviews are decided by the
 * tests or the user of the start through `applications`.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Certify {

    /** One application: kind "member" (orgId the association) or "worker"; its fields as sent. */
    public static class Application {
        public String userId;
        public String kind;
        public String orgId;
        public int status;
        public transient JsonObject fields = new JsonObject();
    }

    private final Cloud cloud;
    /** the dictionaries by type: [{dictCode, dictName, dictPcode}] */
    private final JsonObject dicts;
    public final List<Application> applications = new ArrayList<Application>();

    public Certify(Cloud cloud) {
        this.cloud = cloud;
        JsonObject data;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            data = new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("certification");
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        dicts = data.getAsJsonObject("dicts");
        for (JsonElement item : data.getAsJsonArray("applications")) {
            JsonObject seed = item.getAsJsonObject();
            Application application = new Application();
            application.userId = seed.get("userId").getAsString();
            application.kind = seed.get("kind").getAsString();
            application.orgId = seed.has("orgId") ? seed.get("orgId").getAsString() : null;
            application.status = seed.get("status").getAsInt();
            applications.add(application);
        }
        Cloud.Viewer contacts = cloud.viewer;
        // user/obtain (and login) carry the user's worker state, as auth/obtain gives it
        cloud.viewer = (self, user, out) -> {
            contacts.show(self, user, out);
            synchronized (this) {
                Application worker = find(user.id, "worker", null);
                out.addProperty("authentication", String.valueOf(worker == null ? 0 : worker.status));
            }
        };
    }

    void register(ServletContextHandler context) {
        ServletHolder holder = new ServletHolder(servlet());
        context.addServlet(holder, "/co/mobile/auth/*");
        context.addServlet(holder, "/co/mobile/dict/*");
    }

    /** auth/obtain, auth/user/info, auth/association/user/update, auth/literary/user/update, dict/tree. */
    private HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getRequestURI().substring("/co/mobile/".length());
                JsonObject out;
                if ("dict/tree".equals(path)) {
                    out = Cloud.answer(0, "");
                    JsonElement dict = dicts.get(String.valueOf(request.getParameter("dictType")));
                    out.add("model", dict == null ? new JsonArray() : dict);
                } else {
                    String session;
                    Cloud.User user;
                    synchronized (cloud) {
                        session = cloud.session(request);
                        user = session == null ? null : cloud.sessions.get(session);
                    }
                    out = user == null ? Cloud.answer(-1, "未登录") : answer(path, user, request);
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

    private synchronized JsonObject answer(String path, Cloud.User user, HttpServletRequest request) {
        if ("auth/obtain".equals(path)) {
            Application worker = find(user.id, "worker", null);
            JsonObject out = Cloud.answer(0, "");
            out.addProperty("authentication", worker == null ? 0 : worker.status);
            return out;
        }
        if ("auth/user/info".equals(path)) {
            JsonArray states = new JsonArray();
            for (Application application : applications) {
                if (application.userId.equals(user.id) && "member".equals(application.kind)) {
                    JsonObject state = new JsonObject();
                    state.addProperty("orgId", application.orgId);
                    state.addProperty("status", application.status);
                    states.add(state);
                }
            }
            JsonObject out = Cloud.answer(0, "");
            out.add("wenlianAuthc", states);
            return out;
        }
        boolean member = "auth/association/user/update".equals(path);
        if (!member && !"auth/literary/user/update".equals(path)) {
            return null;
        }
        String orgId = request.getParameter(member ? "orgDict" : "userOrgDict");
        if (find(user.id, member ? "member" : "worker", member ? orgId : null) != null) {
            return Cloud.answer(1, "已提交过认证申请");
        }
        Application application = new Application();
        application.userId = user.id;
        application.kind = member ? "member" : "worker";
        application.orgId = orgId;
        application.status = member ? 0 : 2;
        for (String name : request.getParameterMap().keySet()) {
            application.fields.addProperty(name, request.getParameter(name));
        }
        applications.add(application);
        StubServer.log("certification of " + user.id + ": " + application.kind + " " + orgId + " in review");
        return Cloud.answer(0, "提交成功，请等待审核");
    }

    private Application find(String userId, String kind, String orgId) {
        for (Application application : applications) {
            if (application.userId.equals(userId) && application.kind.equals(kind)
                    && (orgId == null || orgId.equals(application.orgId))) {
                return application;
            }
        }
        return null;
    }
}
