/*
 * Stand-in for the IM server's official-account ("公众号") API
 * (https://cloud.example/snap-app-im/publicaccount/...): the followed list, the search in pages,
 * an account's detail, follow and unfollow, and the notifications switch. State lives in memory,
 * seeded from the "officialAccounts" key of stubs/server/data.json; the caller is the user of the
 * IM session cookie.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Official {

    static final String PATH = Im.PATH + "publicaccount/";
    static final int PAGE = 10;

    /** One account; type "1" is followed by choice, any other type is followed by everyone. */
    public static class Account {
        public String id;
        public String type;
        public String name;
        public String introduction;
        public String organization;
        public String avatar;
        public Set<String> followers = new LinkedHashSet<String>();
        /** followers who turned the account's notifications off */
        public Set<String> muted = new LinkedHashSet<String>();

        boolean followedBy(String userId) {
            return !"1".equals(type) || followers.contains(userId);
        }
    }

    private static class Seed {
        List<Account> officialAccounts = new ArrayList<Account>();
    }

    private final Im im;
    public final List<Account> accounts;

    public Official(Im im) {
        this.im = im;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            accounts = new Gson().fromJson(in, Seed.class).officialAccounts;
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
    }

    public synchronized Account account(String id) {
        for (Account account : accounts) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Im.ImSession session = im.session(request);
                JsonObject out;
                synchronized (Official.this) {
                    out = session == null ? Cloud.answer(-1, "未登录")
                            : answer(session.user.id, request.getRequestURI().substring(PATH.length()), request);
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

    private JsonObject answer(String self, String path, HttpServletRequest request) {
        if (path.equals("followed")) {
            JsonArray data = new JsonArray();
            for (Account account : accounts) {
                if (account.followedBy(self)) {
                    data.add(row(account));
                }
            }
            return ok(data);
        }
        if (path.startsWith("search/")) {
            String q = request.getParameter("q") == null ? "" : request.getParameter("q");
            int page = Integer.parseInt(path.substring("search/".length()));
            JsonArray data = new JsonArray();
            int found = 0;
            for (Account account : accounts) {
                if (account.name.contains(q) || account.introduction.contains(q)) {
                    if (found >= (page - 1) * PAGE && found < page * PAGE) {
                        data.add(row(account));
                    }
                    found++;
                }
            }
            return ok(data);
        }
        String id = request.getParameter(path.equals("detail") || path.equals("notification/update")
                ? "publicAccountId" : "followedId");
        Account account = id == null ? null : account(id);
        if (account == null) {
            return Cloud.answer(1, "公众号不存在");
        }
        JsonObject data = new JsonObject();
        switch (path) {
            case "detail":
                data = row(account);
                data.addProperty("organization", account.organization);
                data.addProperty("followStatus", account.followedBy(self) ? "1" : "0");
                data.addProperty("notificationStatus", account.muted.contains(self) ? "0" : "1");
                return ok(data);
            case "follow":
                account.followers.add(self);
                account.muted.remove(self);
                data.addProperty("status", "1");
                return ok(data);
            case "unfollow":
                if (!"1".equals(account.type)) {
                    return Cloud.answer(1, "该公众号不能取消关注");
                }
                account.followers.remove(self);
                data.addProperty("status", "0");
                return ok(data);
            case "notification/update":
                if (!account.followedBy(self)) {
                    return Cloud.answer(1, "未关注该公众号");
                }
                if ("0".equals(request.getParameter("status"))) {
                    account.muted.add(self);
                } else {
                    account.muted.remove(self);
                }
                return ok(data);
            default:
                return null;
        }
    }

    private static JsonObject row(Account account) {
        JsonObject row = new JsonObject();
        row.addProperty("id", account.id);
        row.addProperty("type", account.type);
        row.addProperty("avatar", account.avatar);
        row.addProperty("introduction", account.introduction);
        row.addProperty("name", account.name);
        return row;
    }

    private static JsonObject ok(com.google.gson.JsonElement data) {
        JsonObject out = Cloud.answer(0, "成功");
        out.add("data", data);
        return out;
    }
}
