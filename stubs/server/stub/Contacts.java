/*
 * Stand-in for the contacts side of the app's backends: friendships, star marks and friend
 * requests on the IM server (/snap-app-im/friend/...), and the user center's user search
 * (/co/mobile/user/search/<page>). Seeded from the "friends" key of stubs/server/data.json:
 * pairs of friends, stars (owner, starred friend), requests (from, to, msg, time), the users
 * who want requests verified (friendSwitch 1) and each user's privacy toward non-friends.
 * A request, an accept or a delete is also pushed to the other user's friend-message topic.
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

public class Contacts {

    /** the paths this class serves, each mapped to its servlet */
    static final String[] PATHS = { "/snap-app-im/friend/*", "/co/mobile/user/search/*" };
    static final String FRIEND_TOPIC = "/user/exchange/amq.direct/friend-message";
    static final int PAGE_SIZE = 10;

    /** One friend request; confirm "0" until accepted, then "1". */
    public static class Request {
        public String from;
        public String to;
        public String msg;
        public long time;
        public String confirm = "0";
        /** read by the recipient (friend/setreadstate) */
        public boolean read;
    }

    /** What a user hides from non-friends (PersonalInfoVO's hide, hideMobile, notShowFields). */
    public static class Privacy {
        public int hide;
        public int hideMobile;
        public List<String> notShowFields = new ArrayList<String>();
    }

    private static class Data {
        List<List<String>> pairs = new ArrayList<List<String>>();
        List<List<String>> stars = new ArrayList<List<String>>();
        List<Request> requests = new ArrayList<Request>();
        List<String> verify = new ArrayList<String>();
        Map<String, Privacy> privacy = new LinkedHashMap<String, Privacy>();
    }

    private static class Seed {
        Data friends = new Data();
    }

    private final Cloud cloud;
    private final Im im;
    private final Data data;

    Contacts(Cloud cloud, Im im) {
        this.cloud = cloud;
        this.im = im;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            Seed seed = new Gson().fromJson(in, Seed.class);
            data = seed.friends != null ? seed.friends : new Data();
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        cloud.viewer = this::show;
    }

    public synchronized boolean friends(String a, String b) {
        for (List<String> pair : data.pairs) {
            if (pair.contains(a) && pair.contains(b) && !a.equals(b)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean starred(String owner, String friend) {
        return indexOf(data.stars, owner, friend) >= 0;
    }

    /** The requests sent to a user, newest first. */
    public synchronized List<Request> requestsTo(String userId) {
        List<Request> out = new ArrayList<Request>();
        for (Request request : data.requests) {
            if (request.to.equals(userId)) {
                out.add(request);
            }
        }
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    private static int indexOf(List<List<String>> list, String first, String second) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get(0).equals(first) && list.get(i).get(1).equals(second)) {
                return i;
            }
        }
        return -1;
    }

    private Request request(String from, String to) {
        for (Request request : data.requests) {
            if (request.from.equals(from) && request.to.equals(to)) {
                return request;
            }
        }
        return null;
    }

    /** user/obtain: adds the viewer's relation ("2" friends), star, friendSwitch and privacy. */
    private synchronized void show(Cloud.User self, Cloud.User user, JsonObject out) {
        boolean friend = friends(self.id, user.id);
        out.addProperty("relation", friend ? "2" : "0");
        out.addProperty("starFriend", starred(self.id, user.id));
        out.addProperty("friendSwitch", data.verify.contains(user.id) ? 1 : 0);
        Privacy privacy = data.privacy.get(user.id);
        if (privacy != null && !friend && !self.id.equals(user.id)) {
            out.addProperty("hide", privacy.hide);
            out.addProperty("hideMobile", privacy.hideMobile);
            out.add("notShowFields", new Gson().toJsonTree(privacy.notShowFields));
        }
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getRequestURI();
                Cloud.User self;
                if (path.startsWith(Im.PATH)) {
                    Im.ImSession session = im.session(request);
                    self = session == null ? null : session.user;
                    path = path.substring(Im.PATH.length());
                } else {
                    String session = cloud.session(request);
                    synchronized (cloud) {
                        self = session == null ? null : cloud.sessions.get(session);
                    }
                    path = path.substring("/co/mobile/".length());
                }
                if (self == null) {
                    Cloud.write(response, Cloud.answer(-1, "未登录"));
                    return;
                }
                JsonObject out = answer(self, path, request);
                if (out == null) {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                Cloud.write(response, out);
            }
        };
    }

    private JsonObject answer(Cloud.User self, String path, HttpServletRequest request) {
        String friendId = request.getParameter("friendId");
        if (path.startsWith("user/search/")) {
            return searchUsers(self, request.getParameter("q"), page(path));
        }
        switch (path) {
            case "friend/obtain/all":
                return allFriends(self);
            case "friend/unread":
                return unread(self);
            case "friend/setreadstate":
                return markRead(self);
            case "friend/obtain/reqs":
                return requests(self, request.getParameter("time"));
            case "friend/send/req":
                return sendRequest(self, friendId, request.getParameter("msg"));
            case "friend/accept":
                return accept(self, friendId);
            case "friend/delete/record":
                return deleteRecord(self, friendId);
            case "friend/delete":
                return deleteFriend(self, friendId);
            case "friend/set/star":
                return toggleStar(self, friendId);
            default:
                return null;
        }
    }

    private static int page(String path) {
        try {
            return Math.max(1, Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** A user as the friend list carries it (PersonalInfoVO) for this viewer. */
    private JsonObject person(Cloud.User self, Cloud.User user) {
        JsonObject out = Cloud.json(user);
        show(self, user, out);
        return out;
    }

    private synchronized JsonObject allFriends(Cloud.User self) {
        JsonArray friends = new JsonArray();
        for (Cloud.User user : cloud.users) {
            if (friends(self.id, user.id)) {
                friends.add(person(self, user));
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("friends", friends);
        return out;
    }

    private synchronized JsonObject unread(Cloud.User self) {
        JsonArray result = new JsonArray();
        for (Request request : requestsTo(self.id)) {
            Cloud.User from = cloud.user(request.from);
            if (!request.read && "0".equals(request.confirm) && from != null) {
                JsonObject item = new JsonObject();
                item.addProperty("friendId", from.id);
                item.addProperty("friendName", from.name);
                result.add(item);
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    private synchronized JsonObject markRead(Cloud.User self) {
        for (Request request : requestsTo(self.id)) {
            request.read = true;
        }
        return Cloud.answer(0, "");
    }

    /** The requests to the user older than time ("now" for the newest), a page at a time. */
    private synchronized JsonObject requests(Cloud.User self, String time) {
        long before = Long.MAX_VALUE;
        if (time != null && !"now".equals(time)) {
            try {
                before = Long.parseLong(time);
            } catch (NumberFormatException e) {
                return Cloud.answer(1, "时间格式错误");
            }
        }
        JsonArray result = new JsonArray();
        for (Request request : requestsTo(self.id)) {
            Cloud.User from = cloud.user(request.from);
            if (request.time < before && from != null && result.size() < PAGE_SIZE) {
                JsonObject item = new JsonObject();
                item.addProperty("friendId", from.id);
                item.addProperty("friendName", from.name);
                item.addProperty("confirm", request.confirm);
                item.addProperty("time", String.valueOf(request.time));
                JsonObject message = new JsonObject();
                message.addProperty("msg", request.msg);
                item.addProperty("message", message.toString());
                result.add(item);
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /**
     * A request to a user who verifies requests is kept for them; to any other user it makes the
     * two friends at once.
     */
    private JsonObject sendRequest(Cloud.User self, String friendId, String msg) {
        Cloud.User to = friendId == null ? null : cloud.user(friendId);
        String type;
        synchronized (this) {
            if (to == null) {
                return Cloud.answer(1, "用户不存在");
            }
            if (to.id.equals(self.id)) {
                return Cloud.answer(1, "不能添加自己为好友");
            }
            if (friends(self.id, to.id)) {
                return Cloud.answer(1, "你们已经是好友了");
            }
            Request request = request(self.id, to.id);
            if (request == null) {
                request = new Request();
                request.from = self.id;
                request.to = to.id;
                data.requests.add(request);
            }
            request.msg = msg;
            request.time = System.currentTimeMillis();
            request.read = false;
            if (data.verify.contains(to.id)) {
                type = "request";
            } else {
                request.confirm = "1";
                data.pairs.add(pair(self.id, to.id));
                type = "accept";
            }
        }
        StubServer.log("friend " + type + ": " + self.id + " -> " + to.id);
        notify(to.id, self.id, to.id, type);
        return Cloud.answer(0, "");
    }

    private JsonObject accept(Cloud.User self, String friendId) {
        synchronized (this) {
            Request request = friendId == null ? null : request(friendId, self.id);
            if (request == null) {
                return Cloud.answer(1, "好友请求不存在");
            }
            request.confirm = "1";
            if (!friends(self.id, friendId)) {
                data.pairs.add(pair(friendId, self.id));
            }
        }
        notify(friendId, self.id, friendId, "accept");
        return Cloud.answer(0, "");
    }

    private synchronized JsonObject deleteRecord(Cloud.User self, String friendId) {
        Request request = friendId == null ? null : request(friendId, self.id);
        if (request == null) {
            return Cloud.answer(1, "记录不存在");
        }
        data.requests.remove(request);
        return Cloud.answer(0, "");
    }

    private JsonObject deleteFriend(Cloud.User self, String friendId) {
        synchronized (this) {
            if (friendId == null || !friends(self.id, friendId)) {
                return Cloud.answer(1, "不是好友");
            }
            data.pairs.removeIf(pair -> pair.contains(self.id) && pair.contains(friendId));
            data.stars.removeIf(star -> star.contains(self.id) && star.contains(friendId));
        }
        notify(friendId, self.id, friendId, "delete");
        return Cloud.answer(0, "");
    }

    private synchronized JsonObject toggleStar(Cloud.User self, String friendId) {
        if (friendId == null || !friends(self.id, friendId)) {
            return Cloud.answer(1, "不是好友");
        }
        int index = indexOf(data.stars, self.id, friendId);
        if (index >= 0) {
            data.stars.remove(index);
            return Cloud.answer(0, "已取消星标好友");
        }
        data.stars.add(pair(self.id, friendId));
        return Cloud.answer(0, "已设为星标好友");
    }

    /** Users whose id, name or mobile number holds q, PAGE_SIZE a page. */
    private synchronized JsonObject searchUsers(Cloud.User self, String q, int page) {
        if (q == null || q.trim().isEmpty()) {
            return Cloud.answer(1, "请输入关键字");
        }
        List<JsonElement> found = new ArrayList<JsonElement>();
        for (Cloud.User user : cloud.users) {
            if (user.id.contains(q) || user.name.contains(q) || user.mobile.contains(q)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", user.id);
                item.addProperty("name", user.name);
                item.addProperty("dept", user.dept);
                found.add(item);
            }
        }
        JsonArray users = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
            users.add(found.get(i));
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("users", users);
        return out;
    }

    private static List<String> pair(String a, String b) {
        List<String> pair = new ArrayList<String>();
        pair.add(a);
        pair.add(b);
        return pair;
    }

    /** Tells userId's channel of a change between sender and recipient (ImManager's friend topic). */
    private void notify(String userId, String sender, String recipient, String type) {
        JsonObject body = new JsonObject();
        body.addProperty("sender", sender);
        body.addProperty("recipient", recipient);
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        body.add("message", message);
        im.push(userId, FRIEND_TOPIC, body);
    }
}
