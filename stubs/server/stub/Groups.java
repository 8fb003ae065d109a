/*
 * Stand-in for the IM server's group side beyond the chat (stub.Chat keeps the groups and their
 * messages): creating a group (the /app/discussiongroup-create-{ids}-{type} request, or the HTTP
 * api/group/create, each member told on /topic/discussiongroup-obtain-), and the join requests of
 * group/apply/* seeded from the "groupApplies" key of data.json: a request waits for the group's
 * creator, who approves (the applicant becomes a member) or refuses with a reason; either side may
 * delete it.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Groups {

    static final String[] PATHS = { "/snap-app-im/group/apply/*", "/snap-app-im/group/basic", "/snap-app-im/group/msg/*",
            "/snap-app-im/group/invite", "/snap-app-im/api/group/create" };
    static final String NEW_GROUPS = "/topic/discussiongroup-obtain-";
    static final String CREATE = "/app/discussiongroup-create-";
    static final int PAGE_SIZE = 20;

    /** A join request; state "pending", "accepted" or "refused". */
    public static class Apply {
        public String applyId;
        public String applyUserId;
        public String groupId;
        public String groupType = "group";
        public String message = "";
        public String rejectMessage = "";
        public String state = "pending";
        /** the creator has seen it */
        public boolean read;
    }

    private static class Seed {
        List<Apply> groupApplies = new ArrayList<Apply>();
    }

    private final Cloud cloud;
    private final Im im;
    private final Chat chat;
    public final List<Apply> applies;
    /** the groups each user muted: "user/group" */
    public final Set<String> muted = new HashSet<String>();
    private int next = 1;

    Groups(Cloud cloud, Im im) {
        this.cloud = cloud;
        this.im = im;
        this.chat = im.chat;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            Seed seed = new Gson().fromJson(in, Seed.class);
            applies = seed.groupApplies != null ? seed.groupApplies : new ArrayList<Apply>();
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        chat.groupJobs = this;
    }

    /** An /app/ request Chat does not answer: a new group ({ids} joined by "_"); else null. */
    JsonElement requested(String userId, String destination) {
        if (!destination.startsWith(CREATE)) {
            return null;
        }
        String[] parts = destination.substring(CREATE.length()).split("-");
        return create(userId, parts[0].split("_"), null);
    }

    /** A new group of the known users among ids (the creator one of them), named name or else after up to three of them. */
    private JsonObject create(String userId, String[] idList, String name) {
        List<String> ids = new ArrayList<String>();
        for (String id : idList) {
            if (cloud.user(id) != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        if (!ids.contains(userId) || ids.size() < 2) {
            JsonObject out = Cloud.answer(-1, "创建群组失败");
            out.addProperty("code", "-1");
            return out;
        }
        Chat.Group group = new Chat.Group();
        group.id = "g" + System.nanoTime();
        group.creatorId = userId;
        group.members.addAll(ids);
        List<String> names = new ArrayList<String>();
        for (String id : ids.subList(0, Math.min(3, ids.size()))) {
            names.add(cloud.user(id).name);
        }
        group.name = name == null || name.isEmpty() ? String.join("、", names) : name;
        chat.groups.add(group);
        StubServer.log("im: group " + group.id + " created by " + userId + ": " + ids);
        for (String member : ids) {
            im.push(member, NEW_GROUPS, created(group));
        }
        JsonObject out = created(group);
        out.addProperty("code", "0");
        out.addProperty("discussionGroupId", group.id);
        out.addProperty("discussionGroupName", group.name);
        return out;
    }

    /** A new group as its members are told of it (GET_NEW_GROUPS). */
    JsonObject created(Chat.Group group) {
        JsonObject out = new JsonObject();
        out.addProperty("id", group.id);
        out.addProperty("name", group.name);
        out.addProperty("type", group.type);
        out.addProperty("creatorId", group.creatorId);
        out.addProperty("count", group.members.size());
        out.addProperty("userIdList", new Gson().toJson(group.members));
        JsonObject message = new JsonObject();
        message.addProperty("type", "system");
        message.addProperty("subType", "group_create");
        message.addProperty("msg", group.name);
        out.addProperty("message", message.toString());
        return out;
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Im.ImSession session = im.session(request);
                String path = request.getRequestURI().substring(Im.PATH.length());
                JsonObject out;
                if (session == null) {
                    out = Cloud.answer(-1, "未登录");
                } else {
                    synchronized (chat) {
                        out = answer(session.user.id, path, request);
                    }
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

    private JsonObject answer(String userId, String path, HttpServletRequest request) {
        if ("group/apply/unread".equals(path)) {
            JsonObject data = new JsonObject();
            data.addProperty("count", unread(userId));
            JsonObject out = Cloud.answer(0, "");
            out.add("data", data);
            return out;
        } else if ("group/apply/list".equals(path)) {
            return list(userId, request.getParameter("page"));
        } else if ("group/msg/obtain".equals(path) || "group/msg/set".equals(path)) {
            String groupId = request.getParameter("groupId");
            Chat.Group group = chat.group(groupId);
            if (group == null || !group.members.contains(userId)) {
                return Cloud.answer(1, "不在该群中");
            } else if (path.endsWith("set") && "0".equals(request.getParameter("status"))) {
                muted.add(userId + "/" + groupId);
            } else if (path.endsWith("set")) {
                muted.remove(userId + "/" + groupId);
            }
            JsonObject data = new JsonObject();
            data.addProperty("status", muted.contains(userId + "/" + groupId) ? 0 : 1);
            JsonObject out = Cloud.answer(0, "");
            out.add("data", data);
            return out;
        } else if ("group/invite".equals(path)) {
            Chat.Group group = chat.group(request.getParameter("discussionGroupId"));
            String ids = request.getParameter("ids");
            if (group == null || !group.members.contains(userId) || ids == null || ids.isEmpty()) {
                return Cloud.answer(1, "添加群组成员失败");
            }
            for (String id : ids.split(",")) {
                if (cloud.user(id) != null) {
                    add(group, id);
                }
            }
            return Cloud.answer(0, "");
        } else if ("api/group/create".equals(path)) {
            // {creatorId, ids, type, groupName}: a group of the session's user and ids (comma separated)
            JsonObject out = create(userId, (userId + "," + request.getParameter("ids")).split(","), request.getParameter("groupName"));
            out.add("data", out.deepCopy());
            return out;
        } else if ("group/basic".equals(path)) {
            return basic(request.getParameter("groupList"));
        } else if ("group/apply/join".equals(path)) {
            return apply(userId, request.getParameter("groupId"), request.getParameter("groupType"), request.getParameter("message"));
        }
        Apply apply = apply(request.getParameter("applyId"));
        if (apply == null || !(ownerOf(apply, userId) || apply.applyUserId.equals(userId))) {
            return "group/apply/update".equals(path) || "group/apply/delete".equals(path) ? Cloud.answer(1, "申请不存在") : null;
        } else if ("group/apply/delete".equals(path)) {
            applies.remove(apply);
            return Cloud.answer(0, "已删除");
        } else if ("group/apply/update".equals(path)) {
            Chat.Group group = chat.group(apply.groupId);
            if (!ownerOf(apply, userId) || !"pending".equals(apply.state)) {
                return Cloud.answer(1, "无权处理该申请");
            } else if ("1".equals(request.getParameter("status"))) {
                apply.state = "accepted";
                add(group, apply.applyUserId);
                return Cloud.answer(0, "已同意");
            } else if ("2".equals(request.getParameter("status"))) {
                apply.state = "refused";
                apply.rejectMessage = request.getParameter("message") == null ? "" : request.getParameter("message");
                return Cloud.answer(0, "已拒绝");
            }
            return Cloud.answer(1, "状态有误");
        }
        return null;
    }

    /** The groups of ids (comma separated) as a group card shows them: id, name, count, creatorId, userList. */
    private JsonObject basic(String ids) {
        JsonArray data = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Chat.Group group = chat.group(id);
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("name", group == null ? "" : group.name);
            row.addProperty("type", "1");
            row.addProperty("count", group == null ? 0 : group.members.size());
            row.add("creatorId", group == null ? null : new com.google.gson.JsonPrimitive(group.creatorId));
            row.add("userList", new Gson().toJsonTree(group == null ? new ArrayList<String>() : group.members));
            data.add(row);
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("data", data);
        return out;
    }

    /** A join request waits for the group's creator, who is told the unread count on the apply-message queue. */
    public JsonObject join(String userId, String groupId, String groupType, String message) {
        synchronized (chat) {
            return apply(userId, groupId, groupType, message);
        }
    }

    private JsonObject apply(String userId, String groupId, String groupType, String message) {
        Chat.Group group = chat.group(groupId);
        if (group == null) {
            return Cloud.answer(1, "该群已解散");
        } else if (group.members.contains(userId)) {
            return Cloud.answer(0, "已在群中");
        }
        Apply apply = new Apply();
        apply.applyId = "a" + next++ + "-" + System.nanoTime();
        apply.applyUserId = userId;
        apply.groupId = groupId;
        apply.groupType = "teamGroup".equals(groupType) ? groupType : "group";
        apply.message = message == null ? "" : message;
        applies.add(0, apply);
        JsonObject count = new JsonObject();
        count.addProperty("count", unread(group.creatorId));
        im.push(group.creatorId, "/user/exchange/amq.direct/apply-message", count);
        // the group card's apply screen takes code 0 as joined; a team's request screen as sent
        return Cloud.answer("teamGroup".equals(apply.groupType) ? 0 : 1, "申请已发送");
    }

    /** The user joins the group, which now shows in the user's group list; the other members are told {type: "user", value: ""} (reload the members). */
    private void add(Chat.Group group, String userId) {
        if (group != null && !group.members.contains(userId)) {
            JsonObject change = new JsonObject();
            change.addProperty("type", "user");
            change.addProperty("value", "");
            for (String member : group.members) {
                im.push(member, Chat.GROUP_CHANGES + group.id, change);
            }
            group.members.add(userId);
            im.push(userId, NEW_GROUPS, created(group));
        }
    }

    /**
     * The requests to the user's groups and the user's own, newest first, PAGE_SIZE a page; the
     * status as the viewer sees it (creator: 0 pending, 1 approved, 2 refused; applicant: 3, 4, 5).
     */
    private JsonObject list(String userId, String page) {
        List<Apply> mine = new ArrayList<Apply>();
        for (Apply apply : applies) {
            if (ownerOf(apply, userId) || apply.applyUserId.equals(userId)) {
                mine.add(apply);
            }
        }
        int from = Math.max(0, (page == null ? 0 : Integer.parseInt(page) - 1)) * PAGE_SIZE;
        JsonArray data = new JsonArray();
        for (Apply apply : mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE_SIZE, mine.size()))) {
            boolean owner = ownerOf(apply, userId);
            apply.read |= owner;
            Chat.Group group = chat.group(apply.groupId);
            JsonObject row = new JsonObject();
            row.addProperty("applyId", apply.applyId);
            row.addProperty("applyUserId", apply.applyUserId);
            row.addProperty("applyUserName", cloud.user(apply.applyUserId).name);
            row.addProperty("groupId", apply.groupId);
            row.addProperty("groupName", group == null ? "" : group.name);
            row.addProperty("groupType", apply.groupType);
            row.addProperty("message", apply.message);
            row.addProperty("rejectMessage", apply.rejectMessage);
            int status = Arrays.asList("pending", "accepted", "refused").indexOf(apply.state);
            row.addProperty("status", String.valueOf(owner ? status : status + 3));
            data.add(row);
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("data", data);
        return out;
    }

    /** The pending requests to the user's groups not yet listed to the user. */
    private int unread(String userId) {
        int count = 0;
        for (Apply apply : applies) {
            count += ownerOf(apply, userId) && !apply.read && "pending".equals(apply.state) ? 1 : 0;
        }
        return count;
    }

    private boolean ownerOf(Apply apply, String userId) {
        Chat.Group group = chat.group(apply.groupId);
        return group != null && group.creatorId.equals(userId);
    }

    private Apply apply(String applyId) {
        for (Apply apply : applies) {
            if (apply.applyId.equals(applyId)) {
                return apply;
            }
        }
        return null;
    }
}
