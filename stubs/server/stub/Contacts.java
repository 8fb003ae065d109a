/*
 * Stand-in for the contacts side of the app's backends: friendships, star marks and friend
 * requests on the IM server (/snap-app-im/friend/...), and the user center's user search
 * (/co/mobile/user/search/<page>). Seeded from the "friends" key of stubs/server/data.json:
 * pairs of friends, stars (owner, starred friend), requests (from, to, msg, time), the users
 * who want requests verified (friendSwitch 1 on their profile, which user/set changes) and each
 * user's privacy toward non-friends.
 * Phone numbers from the device's address book are matched to users (/co/friend/mobiles).
 * Also the organisation from Cloud's departments and users: the user's departments
 * (dept/mydepts), a department's child departments and members (dept/organizations,
 * dept/employees/all|list), the outside organisations a user sees (dept/outer, seeded as
 * "outer": user -> root department ids); the certification the org pages check is Certify's. Group search
 * (group/search/<page>) reads the IM server's groups (Chat's), those seeded and those made since.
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet finds the caller from the IM session for paths under Im.PATH, or from the Cloud
 * session otherwise, strips that prefix, and passes the rest of the path to answer. An unknown
 * caller gets code -1, and a path that answer does not know gives a 404. Friend state lives in
 * data and is guarded by this object's monitor, while department and user lookups lock cloud.
 * Sending a request, accepting one and deleting a friend each release the monitor before notify
 * pushes to both users. The constructor installs show as cloud's viewer and sets friendSwitch 1 on
 * the profile of each user in the verify list.
 */
public class Contacts {

    /** the paths this class serves, each mapped to its servlet */
    static final String[] PATHS = { "/snap-app-im/friend/*", "/co/mobile/user/search/*", "/co/mobile/dept/mydepts",
            "/co/mobile/dept/organizations", "/co/mobile/dept/employees/*", "/co/mobile/dept/outer", "/snap-app-im/group/search/*",
            "/co/friend/mobiles" };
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
        Map<String, List<String>> outer = new LinkedHashMap<String, List<String>>();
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
        for (String id : data.verify) {
            cloud.user(id).profile.addProperty("friendSwitch", 1);
        }
    }

    /** True when the user has 好友验证 on. */
    private static boolean verifies(Cloud.User user) {
        return user.profile.has("friendSwitch") && user.profile.get("friendSwitch").getAsInt() == 1;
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
        out.addProperty("friendSwitch", verifies(user) ? 1 : 0);
        if (self == user) {
            out.addProperty("hasOuters", data.outer.containsKey(self.id));
        }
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
                    path = path.substring(path.startsWith("/co/mobile/") ? "/co/mobile/".length() : "/co/".length());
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
            return searchUsers(self, request.getParameter("q"), page(path), false);
        }
        if (path.startsWith("friend/search/")) {
            return searchUsers(self, request.getParameter("q"), page(path), true);
        }
        if (path.startsWith("group/search/")) {
            return searchGroups(self, request.getParameter("q"), page(path));
        }
        String deptId = request.getParameter("deptId");
        switch (path) {
            case "dept/mydepts":
                return myDepts(self);
            case "dept/organizations":
                return organization(self, deptId, number(request, "page"), number(request, "size"));
            case "dept/employees/all":
                return employees(self, deptId, 1, Integer.MAX_VALUE);
            case "dept/employees/list":
                return employees(self, deptId, number(request, "page"), number(request, "size"));
            case "dept/outer":
                return outer(self);
            case "friend/mobiles":
                return mobiles(self, request.getParameter("contacts"));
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

    /** A positive number parameter; 1 when missing or wrong. */
    private static int number(HttpServletRequest request, String name) {
        try {
            return Math.max(1, Integer.parseInt(request.getParameter(name)));
        } catch (NumberFormatException e) {
            return 1;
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

    /** The users whose mobile number is among the comma-separated contacts, with the viewer's relation. */
    private synchronized JsonObject mobiles(Cloud.User self, String contacts) {
        List<String> numbers = Arrays.asList(contacts == null ? new String[0] : contacts.split(","));
        JsonArray friends = new JsonArray();
        for (Cloud.User user : cloud.users) {
            if (numbers.contains(user.mobile)) {
                JsonObject item = new JsonObject();
                item.addProperty("userId", user.id);
                item.addProperty("userName", user.name);
                item.addProperty("mobilephone", user.mobile);
                item.addProperty("relation", friends(self.id, user.id) ? "2" : "0");
                item.addProperty("friendSwitch", verifies(user) ? 1 : 0);
                friends.add(item);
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
            if (verifies(to)) {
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

    /** Users (only friends, for friend/search) whose id, name or mobile number holds q, PAGE_SIZE a page. */
    private synchronized JsonObject searchUsers(Cloud.User self, String q, int page, boolean friendsOnly) {
        if (q == null || q.trim().isEmpty()) {
            return Cloud.answer(1, "请输入关键字");
        }
        List<JsonElement> found = new ArrayList<JsonElement>();
        for (Cloud.User user : cloud.users) {
            if ((user.id.contains(q) || user.name.contains(q) || user.mobile.contains(q))
                    && (!friendsOnly || friends(self.id, user.id))) {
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

    private Cloud.Dept root(Cloud.Dept dept) {
        while (dept != null && dept.parentId != null && cloud.dept(dept.parentId) != null) {
            dept = cloud.dept(dept.parentId);
        }
        return dept;
    }

    private List<Cloud.Dept> children(Cloud.Dept dept) {
        List<Cloud.Dept> out = new ArrayList<Cloud.Dept>();
        for (Cloud.Dept child : cloud.depts) {
            if (dept.id.equals(child.parentId)) {
                out.add(child);
            }
        }
        return out;
    }

    private List<Cloud.User> members(Cloud.Dept dept) {
        List<Cloud.User> out = new ArrayList<Cloud.User>();
        for (Cloud.User user : cloud.users) {
            if (dept.id.equals(user.dept) || dept.name.equals(user.dept)) {
                out.add(user);
            }
        }
        return out;
    }

    private JsonObject dept(Cloud.Dept dept) {
        JsonObject out = new JsonObject();
        out.addProperty("deptId", dept.id);
        out.addProperty("name", dept.name);
        out.addProperty("memberCount", members(dept).size());
        out.addProperty("childDeptsCount", children(dept).size());
        return out;
    }

    private JsonObject myDepts(Cloud.User self) {
        JsonArray result = new JsonArray();
        synchronized (cloud) {
            Cloud.Dept dept = cloud.dept(self.dept);
            if (dept != null) {
                result.add(dept(dept));
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /** A department (the user's root one when deptId is empty) with a page of its child departments. */
    private JsonObject organization(Cloud.User self, String deptId, int page, int size) {
        JsonObject organization;
        synchronized (cloud) {
            Cloud.Dept dept = deptId == null || deptId.isEmpty() ? root(cloud.dept(self.dept)) : cloud.dept(deptId);
            if (dept == null) {
                return Cloud.answer(1, "部门不存在");
            }
            organization = dept(dept);
            JsonArray childDepts = new JsonArray();
            List<Cloud.Dept> children = children(dept);
            for (int i = (page - 1) * size; i < children.size() && i < page * size; i++) {
                childDepts.add(dept(children.get(i)));
            }
            organization.add("childDepts", childDepts);
        }
        JsonObject result = new JsonObject();
        result.add("organizations", organization);
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /** A page of a department's members as this user sees them; isOutSideOrg when it is not in the user's organisation. */
    private JsonObject employees(Cloud.User self, String deptId, int page, int size) {
        JsonArray members = new JsonArray();
        boolean outside;
        List<Cloud.User> users = new ArrayList<Cloud.User>();
        JsonObject info = new JsonObject();
        synchronized (cloud) {
            Cloud.Dept dept = deptId == null ? null : cloud.dept(deptId);
            if (dept == null) {
                return Cloud.answer(1, "部门不存在");
            }
            outside = root(dept) != root(cloud.dept(self.dept));
            List<Cloud.User> all = members(dept);
            for (int i = (page - 1) * size; i < all.size() && i / size < page; i++) {
                users.add(all.get(i));
            }
            info.addProperty(outside ? "orgRoot" : "parentDept", dept.parentId == null ? "" : cloud.dept(dept.parentId).name);
            info.addProperty("dept", dept.name);
        }
        for (Cloud.User user : users) {
            JsonObject member = person(self, user);
            JsonArray infos = new JsonArray();
            infos.add(info);
            member.add(outside ? "outerDepts" : "deptInfos", infos);
            members.add(member);
        }
        JsonObject out = Cloud.answer(0, "");
        out.addProperty("isOutSideOrg", outside);
        out.add("members", members);
        return out;
    }

    /** The outside organisations the user sees, each with its departments. */
    private JsonObject outer(Cloud.User self) {
        JsonArray result = new JsonArray();
        List<String> roots;
        synchronized (this) {
            roots = data.outer.containsKey(self.id) ? new ArrayList<String>(data.outer.get(self.id)) : new ArrayList<String>();
        }
        synchronized (cloud) {
            for (String id : roots) {
                Cloud.Dept root = cloud.dept(id);
                if (root == null) {
                    continue;
                }
                JsonObject org = dept(root);
                JsonArray depts = new JsonArray();
                for (Cloud.Dept child : children(root)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", child.id);
                    item.addProperty("name", child.name);
                    depts.add(item);
                }
                org.add("mydepts", depts);
                result.add(org);
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /**
     * The user's groups whose name holds q, or with members whose name holds q (matchedMembers),
     * PAGE_SIZE a page.
     */
    private JsonObject searchGroups(Cloud.User self, String q, int page) {
        if (q == null || q.trim().isEmpty()) {
            return Cloud.answer(1, "请输入关键字");
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        List<Chat.Group> groups;
        synchronized (im.chat) {
            groups = new ArrayList<Chat.Group>(im.chat.groups);
        }
        for (Chat.Group group : groups) {
            if (!group.members.contains(self.id)) {
                continue;
            }
            JsonArray matched = new JsonArray();
            for (String id : group.members) {
                Cloud.User member = cloud.user(id);
                if (member != null && member.name.contains(q)) {
                    matched.add(member.name);
                }
            }
            if (group.name.contains(q) || matched.size() > 0) {
                JsonObject item = new JsonObject();
                item.addProperty("groupId", group.id);
                item.addProperty("groupName", group.name);
                item.addProperty("groupType", "group");
                item.addProperty("groupMemberAmount", group.members.size());
                item.addProperty("groupCreator", group.creatorId);
                item.add("matchedMembers", group.name.contains(q) ? new JsonArray() : matched);
                found.add(item);
            }
        }
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
            result.add(found.get(i));
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("groups", result);
        return out;
    }

    private static List<String> pair(String a, String b) {
        List<String> pair = new ArrayList<String>();
        pair.add(a);
        pair.add(b);
        return pair;
    }

    /**
     * Tells userId's channel of a change between sender and recipient (ImManager's friend topic),
     * and the sender's own channels, which the app reads as its own change.
     */
    private void notify(String userId, String sender, String recipient, String type) {
        JsonObject body = new JsonObject();
        body.addProperty("sender", sender);
        body.addProperty("recipient", recipient);
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        body.add("message", message);
        im.push(userId, FRIEND_TOPIC, body);
        im.push(sender, FRIEND_TOPIC, body);
    }
}
