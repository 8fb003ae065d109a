/*
 * Stand-in for the IM server's chat side, behind Im's channel and HTTP API. It keeps every message
 * (one-to-one, group and security), each user's unread counts, deleted conversations and the
 * groups seeded under "groups" in data.json. A SEND to /app/chat or /app/discussiongroup-chat is
 * stored and delivered to the recipients' subscriptions and back to the sender (the app's send
 * receipt); a SUBSCRIBE to an /app/ request destination is answered once on that subscription
 * (recent list, group list and members, history pages, read marks, delivery confirmations, a
 * member's quit or removal, which tells the group on its change topic). Messages a user was
 * not connected for wait as unpushed until mobile/record/unpushed/* hands them out. The history
 * seeded under "messages" in data.json counts as delivered and unread.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class Chat {

    static final String SINGLE_MESSAGES = "/user/exchange/amq.direct/mobile-messages";
    static final String GROUP_MESSAGES = "/topic/discussiongroup-messages-";
    static final String GROUP_CHANGES = "/topic/discussiongroup-change-";
    static final String SECURITY_MESSAGES = "/user/exchange/amq.direct/security-mobile-messages";
    static final int PAGE = 20;
    /** a message may be recalled this long after it was sent */
    static final long RECALL_MILLIS = 120000;

    /** One message: type "user", "group" or "security"; message is the app's JSON text ({msg, file}). */
    public static class Record {
        public String id;
        public String type;
        public String sender;
        public String senderName;
        public String recipient;
        public String recipientName;
        public long time;
        public String message;
        public String referUserIdList;
        /** users it still has to reach */
        transient Set<String> unpushed = new LinkedHashSet<String>();
    }

    /** A group chat of data.json's "groups". */
    public static class Group {
        public String id;
        public String name;
        public String creatorId;
        public List<String> members = new ArrayList<String>();
        /** "1" a plain group, "3" a team (stub.Teams) */
        public String type = "1";
        /** a team's uploaded avatar id (team/avatar/update) */
        public String avatar = "";
    }

    private static class Data {
        List<Group> groups = new ArrayList<Group>();
        /** chat history the server starts with: id, type, sender, recipient, time, message */
        List<Record> messages = new ArrayList<Record>();
        /** users signed in on the web panel: online beside any app channel */
        List<String> panelOnline = new ArrayList<String>();
    }

    private final Im im;
    private final Cloud cloud;
    /** answers the group requests this class does not (stub.Groups) */
    Groups groupJobs;
    /** answers for the official accounts' and notice senders' conversations (stub.Notices) */
    Notices notices;
    private final Gson gson = new Gson();
    public final List<Record> records = new ArrayList<Record>();
    public final List<Group> groups;
    /** unread counts: user -> conversation key (target id + type) -> count */
    private final Map<String, Map<String, Integer>> unread = new LinkedHashMap<String, Map<String, Integer>>();
    /** deleted conversations: user -> conversation key -> time of deletion */
    private final Map<String, Map<String, Long>> deleted = new LinkedHashMap<String, Map<String, Long>>();
    /** cleared chat logs: user -> conversation key -> time of clearing */
    private final Map<String, Map<String, Long>> cleared = new LinkedHashMap<String, Map<String, Long>>();
    /** messages a user deleted from their own log: user -> record id -> true */
    private final Map<String, Map<String, Boolean>> hidden = new LinkedHashMap<String, Map<String, Boolean>>();
    /** the one-to-one chats users have open ("user>peer"), from mobile-chating-start to -end */
    private final Set<String> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

    Chat(Im im, Cloud cloud) {
        this.im = im;
        this.cloud = cloud;
        Data data;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            data = gson.fromJson(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        groups = data.groups;
        panelOnline.addAll(data.panelOnline);
        // the seeded history: already delivered, unread by its recipients
        for (Record record : data.messages) {
            record.senderName = name(record.sender);
            record.recipientName = "group".equals(record.type) ? group(record.recipient).name : name(record.recipient);
            record.unpushed = new LinkedHashSet<String>();
            for (String member : "group".equals(record.type) ? group(record.recipient).members : java.util.Arrays.asList(record.recipient)) {
                if (!member.equals(record.sender)) {
                    counts(unread, member).put(target(record, member) + record.type, unread(member, target(record, member), record.type) + 1);
                }
            }
            records.add(record);
        }
    }

    public synchronized Group group(String id) {
        for (Group group : groups) {
            if (group.id.equals(id)) {
                return group;
            }
        }
        return null;
    }

    /** The unread count of a user's conversation with target (a user or group id) of that type. */
    public synchronized int unread(String userId, String target, String type) {
        Integer count = counts(unread, userId).get(target + type);
        return count == null ? 0 : count;
    }

    /**
     * Stores and delivers a message from the user, as a SEND of the app: body {message, recipient,
     * id, referUserIdList} to /app/chat (type "user"), /app/discussiongroup-chat ("group") or
     * /app/mobile-security-chat ("security"). Null when the recipient is unknown.
     */
    public Record send(String userId, String type, String body) {
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        Record record = new Record();
        record.id = in.has("id") && !in.get("id").isJsonNull() ? in.get("id").getAsString() : UUID.randomUUID().toString();
        record.type = type;
        record.sender = userId;
        record.senderName = name(userId);
        record.recipient = in.get("recipient").getAsString();
        record.message = in.get("message").getAsString();
        record.referUserIdList = in.has("referUserIdList") ? in.get("referUserIdList").getAsString() : null;
        record.time = System.currentTimeMillis();
        List<String> to = new ArrayList<String>();
        synchronized (this) {
            if ("group".equals(type)) {
                Group group = group(record.recipient);
                if (group == null || !group.members.contains(userId)) {
                    StubServer.log("im: " + userId + " is in no group " + record.recipient);
                    return null;
                }
                record.recipientName = group.name;
                to.addAll(group.members);
            } else {
                if (cloud.user(record.recipient) == null) {
                    StubServer.log("im: no user " + record.recipient);
                    return null;
                }
                record.recipientName = name(record.recipient);
                to.add(record.recipient);
                to.add(userId);
            }
            for (String member : to) {
                if (!member.equals(userId)) {
                    record.unpushed.add(member);
                    Map<String, Integer> counts = counts(unread, member);
                    String key = target(record, member) + type;
                    counts.put(key, unread(member, target(record, member), type) + 1);
                }
            }
            records.add(record);
        }
        StubServer.log("im: " + type + " message " + record.id + " from " + userId + " to " + record.recipient);
        for (String member : to) {
            deliver(record, member);
        }
        return record;
    }

    /** Pushes the record to the user's subscription of its type's destination. */
    private void deliver(Record record, String userId) {
        String destination = "group".equals(record.type) ? GROUP_MESSAGES + record.recipient
                : "security".equals(record.type) ? SECURITY_MESSAGES : SINGLE_MESSAGES;
        im.push(userId, destination, json(record));
    }

    /** The conversation a record belongs to, seen by the user: the peer, or the group. */
    private static String target(Record record, String userId) {
        if ("group".equals(record.type)) {
            return record.recipient;
        }
        return record.sender.equals(userId) ? record.recipient : record.sender;
    }

    private boolean sees(Record record, String userId) {
        if ("group".equals(record.type)) {
            Group group = group(record.recipient);
            return group != null && group.members.contains(userId);
        }
        return record.sender.equals(userId) || record.recipient.equals(userId);
    }

    /**
     * A record as the app parses it (ReceivedMessageParser.populateBody). A team's records are of
     * type "teamGroup", as the app keys team chats, and a group record names its conversation and
     * its creator.
     */
    JsonObject json(Record record) {
        JsonObject out = new JsonObject();
        Group group = "group".equals(record.type) ? group(record.recipient) : null;
        out.addProperty("id", record.id);
        out.addProperty("type", group != null && "3".equals(group.type) ? "teamGroup" : record.type);
        out.addProperty("sender", record.sender);
        out.addProperty("senderName", record.senderName);
        out.addProperty("recipient", record.recipient);
        out.addProperty("recipientName", record.recipientName);
        out.addProperty("time", record.time);
        out.addProperty("message", record.message);
        // whether the recipient has the chat with the sender open
        out.addProperty("state", open.contains(record.recipient + ">" + record.sender) ? "open" : "close");
        if ("group".equals(record.type)) {
            out.addProperty("discussionGroupId", record.recipient);
            out.addProperty("discussionGroupName", record.recipientName);
            out.addProperty("name", record.recipientName);
            out.addProperty("creatorId", group == null ? null : group.creatorId);
        }
        if (record.referUserIdList != null) {
            out.addProperty("referUserIdList", record.referUserIdList);
        }
        return out;
    }

    private String name(String userId) {
        Cloud.User user = cloud.user(userId);
        return user == null ? userId : user.name;
    }

    private static <T> Map<String, T> counts(Map<String, Map<String, T>> all, String userId) {
        Map<String, T> mine = all.get(userId);
        if (mine == null) {
            mine = new LinkedHashMap<String, T>();
            all.put(userId, mine);
        }
        return mine;
    }

    /** A SEND of the app's channel to an /app/ destination other than the heartbeat. */
    void sent(String userId, String destination, String body) {
        if (secureSent(userId, destination, body)) {
            return;
        }
        if ("/app/chat".equals(destination)) {
            send(userId, "user", body);
        } else if ("/app/discussiongroup-chat".equals(destination)) {
            send(userId, "group", body);
        } else if (destination.startsWith("/app/recent-delete-")) {
            // recent-delete-{id}-{type}-{deviceType}
            String[] parts = destination.substring("/app/recent-delete-".length()).split("-");
            if (parts.length >= 2) {
                String type = "teamGroup".equals(parts[1]) ? "group" : parts[1];
                synchronized (this) {
                    counts(deleted, userId).put(parts[0] + type, System.currentTimeMillis());
                    counts(unread, userId).remove(parts[0] + type);
                }
            }
        }
    }

    /**
     * A SUBSCRIBE of the app to an /app/ request destination: the answer for this subscription, or
     * null when the destination asks for nothing here.
     */
    public synchronized JsonElement requested(String userId, String destination) {
        JsonElement secure = secureRequested(userId, destination);
        if (secure != null) {
            return secure;
        }
        JsonElement notice = notices == null ? null : notices.requested(userId, destination);
        if (notice != null) {
            return notice;
        } else if ("/app/panel-mobile-recent".equals(destination)) {
            return recent(userId);
        } else if ("/app/discussiongroup-obtain".equals(destination)) {
            JsonArray out = new JsonArray();
            for (Group group : groups) {
                if (group.members.contains(userId)) {
                    out.add(json(group));
                }
            }
            return out;
        } else if (destination.startsWith("/app/discussiongroup-member-obtain-")) {
            Group group = group(destination.substring("/app/discussiongroup-member-obtain-".length()));
            JsonArray out = new JsonArray();
            for (String member : group == null || !group.members.contains(userId) ? new ArrayList<String>() : group.members) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", member);
                entry.addProperty("name", name(member));
                out.add(entry);
            }
            return out;
        } else if (destination.startsWith("/app/discussiongroup-quit-")) {
            return leave(userId, destination.substring("/app/discussiongroup-quit-".length()), userId);
        } else if (destination.matches("/app/discussiongroup-.+-remove-.+")) {
            // discussiongroup-{gId}-remove-{uId}
            String ids = destination.substring("/app/discussiongroup-".length());
            int remove = ids.lastIndexOf("-remove-");
            return leave(userId, ids.substring(0, remove), ids.substring(remove + "-remove-".length()));
        } else if (destination.startsWith("/app/mobile-chat-records-user-")) {
            return history(userId, "user", destination.substring("/app/mobile-chat-records-user-".length()));
        } else if (destination.startsWith("/app/mobile-chat-records-discussiongroup-")) {
            return history(userId, "group", destination.substring("/app/mobile-chat-records-discussiongroup-".length()));
        } else if (read(destination, "/app/mobile-chating-start-", "/app/mobile-chating-end-", "/app/mobile-unread-user-")) {
            String peer = destination.substring(destination.lastIndexOf('-') + 1);
            counts(unread, userId).remove(peer + "user");
            if (destination.startsWith("/app/mobile-chating-start-")) {
                open.add(userId + ">" + peer);
            } else if (destination.startsWith("/app/mobile-chating-end-")) {
                open.remove(userId + ">" + peer);
            }
            return new JsonArray();
        } else if (read(destination, "/app/mobile-discussiongroup-chating-start-", "/app/mobile-discussiongroup-chating-end-",
                "/app/mobile-unread-discussiongroup-")) {
            counts(unread, userId).remove(destination.substring(destination.lastIndexOf('-') + 1) + "group");
            return new JsonArray();
        } else if (destination.startsWith("/app/remove-unpushed-")) {
            // remove-unpushed-{recordId}-{type}
            String recordId = destination.substring("/app/remove-unpushed-".length(), destination.lastIndexOf('-'));
            for (Record record : records) {
                if (record.id.equals(recordId)) {
                    record.unpushed.remove(userId);
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("code", "0");
            return out;
        }
        return groupJobs == null ? null : groupJobs.requested(userId, destination);
    }

    /**
     * The member leaves the group: by the user's own quit (the creator's quit dissolves it) or
     * removed by its creator. Every member is told on the group's change topic ({type: "user",
     * value: member} or {type: "dissolved"}). Answers {code} to the asking subscription.
     */
    private JsonObject leave(String userId, String groupId, String member) {
        Group group = group(groupId);
        JsonObject out = new JsonObject();
        boolean allowed = group != null && group.members.contains(member)
                && (userId.equals(member) || userId.equals(group.creatorId));
        out.addProperty("code", allowed ? "0" : "1");
        if (!allowed) {
            return out;
        }
        JsonObject change = new JsonObject();
        if (member.equals(group.creatorId)) {
            groups.remove(group);
            change.addProperty("type", "dissolved");
        } else {
            change.addProperty("type", "user");
            change.addProperty("value", member);
        }
        for (String told : new ArrayList<String>(group.members)) {
            im.push(told, GROUP_CHANGES + groupId, change);
        }
        group.members.remove(member);
        StubServer.log("im: " + change.get("type").getAsString() + " in group " + groupId + ": " + member);
        return out;
    }

    /** A member renames the group (group/edit/name); every member is told {type: "name", value}. */
    public synchronized JsonObject rename(String userId, String groupId, String name) {
        Group group = group(groupId);
        if (group == null || !group.members.contains(userId) || name == null || name.isEmpty()) {
            return Cloud.answer(1, "修改失败");
        }
        group.name = name;
        JsonObject change = new JsonObject();
        change.addProperty("type", "name");
        change.addProperty("value", name);
        for (String member : group.members) {
            im.push(member, GROUP_CHANGES + groupId, change);
        }
        return Cloud.answer(0, "");
    }

    private static boolean read(String destination, String... prefixes) {
        for (String prefix : prefixes) {
            if (destination.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** A group as the group list gives it (id, name, type "1", creatorId, count). */
    private JsonObject json(Group group) {
        JsonObject out = new JsonObject();
        out.addProperty("id", group.id);
        out.addProperty("name", group.name);
        out.addProperty("type", group.type);
        out.addProperty("creatorId", group.creatorId);
        out.addProperty("count", group.members.size());
        out.addProperty("avatar", group.avatar);
        return out;
    }

    /**
     * The user's conversations, newest first: the last message of each, with its unread count;
     * a deleted conversation comes back with its next message.
     */
    JsonArray recent(String userId) {
        Map<String, Record> last = new LinkedHashMap<String, Record>();
        for (Record record : records) {
            if (sees(record, userId) && !"security".equals(record.type)) {
                String key = target(record, userId) + record.type;
                Long deletedAt = counts(deleted, userId).get(key);
                if (deletedAt == null || record.time > deletedAt) {
                    last.remove(key);
                    last.put(key, record);
                }
            }
        }
        List<Record> ordered = new ArrayList<Record>(last.values());
        JsonArray out = new JsonArray();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Record record = ordered.get(i);
            String target = target(record, userId);
            JsonObject entry = json(record);
            entry.addProperty("userId", target);
            entry.addProperty("name", "group".equals(record.type) ? record.recipientName : name(target));
            entry.addProperty("chatTime", record.time);
            entry.addProperty("newMsgCtr", unread(userId, target, record.type));
            out.add(entry);
        }
        if (notices != null) {
            notices.recent(userId, out);
        }
        return out;
    }

    /** One page of a conversation ("{id}-{cursor}"): the PAGE messages before the cursor ("now" or a time), oldest first. */
    private JsonArray history(String userId, String type, String idAndCursor) {
        int dash = idAndCursor.lastIndexOf('-');
        String target = idAndCursor.substring(0, dash);
        String cursor = idAndCursor.substring(dash + 1);
        long before = "now".equals(cursor) ? Long.MAX_VALUE : Long.parseLong(cursor);
        List<Record> page = new ArrayList<Record>();
        for (Record record : records) {
            Long clearedAt = counts(cleared, userId).get(target + type);
            if (record.type.equals(type) && sees(record, userId) && target(record, userId).equals(target) && record.time < before
                    && (clearedAt == null || record.time > clearedAt) && !counts(hidden, userId).containsKey(record.id)) {
                page.add(record);
            }
        }
        JsonArray out = new JsonArray();
        for (Record record : page.subList(Math.max(0, page.size() - PAGE), page.size())) {
            out.add(json(record));
        }
        return out;
    }

    /**
     * mobile/record/single|group/images {contact}: the pictures of the conversation the user still
     * sees, newest first, each its message's file with the time it was sent.
     */
    private JsonObject images(String userId, String type, String target) {
        Long clearedAt = counts(cleared, userId).get(target + type);
        JsonArray result = new JsonArray();
        for (int i = records.size() - 1; i >= 0; i--) {
            Record record = records.get(i);
            if (!record.type.equals(type) || !sees(record, userId) || !target(record, userId).equals(target)
                    || (clearedAt != null && record.time <= clearedAt) || counts(hidden, userId).containsKey(record.id)) {
                continue;
            }
            JsonElement file = new JsonParser().parse(record.message).getAsJsonObject().get("file");
            if (file != null && file.isJsonObject() && file.getAsJsonObject().has("from")
                    && "image".equals(file.getAsJsonObject().get("from").getAsString())) {
                JsonObject image = file.getAsJsonObject().deepCopy();
                image.addProperty("time", record.time);
                result.add(image);
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /**
     * The chat side of the IM HTTP API, for a logged-in user (else code -1): mobile/refresh/all,
     * mobile/record/unpushed/single|group|remove, mobile/record/delete|recall|clear/single|group
     * (recordId, chatObjectId), mobile/record/single|group/images (contact), group/edit/name. Null for another path.
     */
    synchronized JsonObject http(String path, String userId, HttpServletRequest request) {
        JsonObject noticeAnswer = notices == null ? null : notices.http(path, userId, request);
        if (noticeAnswer != null) {
            return noticeAnswer;
        } else if (userId == null) {
            return path.startsWith("/mobile/re") || path.startsWith("/group/edit") ? Cloud.answer(-1, "未登录") : null;
        } else if ("/mobile/refresh/all".equals(path)) {
            JsonObject out = Cloud.answer(0, "");
            out.add("data", new JsonObject());
            return out;
        } else if ("/mobile/record/unpushed/single".equals(path) || "/mobile/record/unpushed/group".equals(path)) {
            boolean group = path.endsWith("group");
            JsonArray data = new JsonArray();
            for (Record record : records) {
                if ((group ? "group" : "user").equals(record.type) && record.unpushed.contains(userId)) {
                    data.add(json(record));
                    if (!group) {
                        record.unpushed.remove(userId);
                    }
                }
            }
            JsonObject out = Cloud.answer(0, "");
            out.add("data", data);
            return out;
        } else if (path.startsWith("/mobile/record/delete/") || path.startsWith("/mobile/record/recall/")) {
            Record record = null;
            for (Record each : records) {
                if (each.id.equals(request.getParameter("recordId")) && sees(each, userId)) {
                    record = each;
                }
            }
            if (record == null) {
                return Cloud.answer(1, "消息不存在");
            } else if (path.startsWith("/mobile/record/delete/")) {
                counts(hidden, userId).put(record.id, true);
                return Cloud.answer(0, "");
            } else if (!record.sender.equals(userId) || System.currentTimeMillis() - record.time > RECALL_MILLIS) {
                return Cloud.answer(1, "超过2分钟的消息不能撤回");
            }
            // the recalled message becomes a system notice under the same id, delivered again
            JsonObject notice = new JsonObject();
            notice.addProperty("type", "system");
            notice.addProperty("subType", "recall");
            notice.addProperty("msg", "");
            record.message = notice.toString();
            for (String member : "group".equals(record.type) ? group(record.recipient).members
                    : java.util.Arrays.asList(record.recipient, record.sender)) {
                deliver(record, member);
            }
            return Cloud.answer(0, "");
        } else if (path.startsWith("/mobile/record/clear/")) {
            String type = path.endsWith("group") ? "group" : "user";
            counts(cleared, userId).put(request.getParameter("chatObjectId") + type, System.currentTimeMillis());
            return Cloud.answer(0, "");
        } else if ("/mobile/record/single/images".equals(path) || "/mobile/record/group/images".equals(path)) {
            return images(userId, path.contains("/group/") ? "group" : "user", request.getParameter("contact"));
        } else if ("/group/edit/name".equals(path)) {
            return rename(userId, request.getParameter("discussionGroupId"), request.getParameter("discussionGroupName"));
        } else if ("/mobile/record/unpushed/remove".equals(path)) {
            // groupLastRecordIds: groupId:recordId,... -- everything up to that record has reached the user
            String ids = request.getParameter("groupLastRecordIds");
            for (String pair : ids == null || ids.isEmpty() ? new String[0] : ids.split(",")) {
                String groupId = pair.substring(0, pair.indexOf(':'));
                for (Record record : records) {
                    if ("group".equals(record.type) && record.recipient.equals(groupId)) {
                        record.unpushed.remove(userId);
                    }
                }
            }
            return Cloud.answer(0, "");
        }
        return null;
    }

    // ---- secure chat (SecurityChatActivity): presence, invites, burn after reading ----

    static final String ONLINE_CHANGE = "/topic/online-change-";
    /** what the invitee's conversation shows of an invite */
    static final String INVITE_TEXT = "邀请你进行密聊";
    /** users signed in on the web panel (data.json "panelOnline"), which the stub has no client of */
    private final Set<String> panelOnline = new LinkedHashSet<String>();
    /** invites not yet taken up: "inviter>invitee" */
    private final Set<String> invites = new LinkedHashSet<String>();

    /** Online: an app channel of the user is connected, or the user is signed in on the web panel. */
    public boolean online(String userId) {
        for (Im.Connection connection : im.connections(userId)) {
            if (connection.connected) {
                return true;
            }
        }
        synchronized (this) {
            return panelOnline.contains(userId);
        }
    }

    /** The user signs in to (or out of) the web panel; whoever watches the user is told. */
    public void panel(String userId, boolean signedIn) {
        synchronized (this) {
            if (signedIn) {
                panelOnline.add(userId);
            } else {
                panelOnline.remove(userId);
            }
        }
        onlineChanged(userId);
    }

    /** Tells every subscription of /topic/online-change-{user} whether the user is online now: 1, or 0. */
    void onlineChanged(String userId) {
        String destination = ONLINE_CHANGE + userId;
        JsonPrimitive state = new JsonPrimitive(online(userId) ? 1 : 0);
        for (Im.Connection connection : im.connections(null)) {
            for (String subscription : connection.subscriptionsTo(destination)) {
                connection.message(subscription, destination, state);
            }
        }
        StubServer.log("im: " + userId + (state.getAsInt() == 1 ? " online" : " offline"));
    }

    /**
     * The secure chat's requests: panel-ask-users-{id-id..} answers [{id, name, online 1|0}];
     * mobile-security-chat-open-{peer} (the user joined: an invite from the peer is taken up) and
     * -close-{peer} answer {code}. Null for another destination.
     */
    private JsonElement secureRequested(String userId, String destination) {
        if (destination.startsWith("/app/panel-ask-users-")) {
            JsonArray out = new JsonArray();
            for (String id : destination.substring("/app/panel-ask-users-".length()).split("-")) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id);
                entry.addProperty("name", name(id));
                entry.addProperty("online", online(id) ? 1 : 0);
                out.add(entry);
            }
            return out;
        } else if (destination.startsWith("/app/mobile-security-chat-open-")) {
            invites.remove(destination.substring("/app/mobile-security-chat-open-".length()) + ">" + userId);
        } else if (!destination.startsWith("/app/mobile-security-chat-close-")) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", "0");
        return out;
    }

    /**
     * The secure chat's SENDs: a message to /app/mobile-security-chat is stored and delivered as
     * the others; an invite (mobile-security-chat-invite-{invitee}) reaches the invitee as a
     * security message from the inviter, once until taken up; the recipient's confirmation
     * (security-chat-record-confirm-{id}) burns the message on the server. False for another destination.
     */
    private boolean secureSent(String userId, String destination, String body) {
        if ("/app/mobile-security-chat".equals(destination)) {
            send(userId, "security", body);
        } else if (destination.startsWith("/app/mobile-security-chat-invite-")) {
            String invitee = destination.substring("/app/mobile-security-chat-invite-".length());
            Record invite = new Record();
            synchronized (this) {
                if (cloud.user(invitee) == null || !invites.add(userId + ">" + invitee)) {
                    return true;
                }
                invite.id = UUID.randomUUID().toString();
                invite.type = "security";
                invite.sender = userId;
                invite.senderName = name(userId);
                invite.recipient = invitee;
                invite.recipientName = name(invitee);
                invite.time = System.currentTimeMillis();
                JsonObject message = new JsonObject();
                message.addProperty("msg", INVITE_TEXT);
                invite.message = message.toString();
                invite.unpushed.add(invitee);
                records.add(invite);
            }
            StubServer.log("im: " + userId + " invites " + invitee + " to a secure chat");
            deliver(invite, invitee);
        } else if (destination.startsWith("/app/security-chat-record-confirm-")) {
            String recordId = destination.substring("/app/security-chat-record-confirm-".length());
            synchronized (this) {
                for (Record record : new ArrayList<Record>(records)) {
                    if (record.id.equals(recordId) && "security".equals(record.type) && record.recipient.equals(userId)) {
                        records.remove(record);
                        StubServer.log("im: security message " + recordId + " read by " + userId + ", burnt");
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
