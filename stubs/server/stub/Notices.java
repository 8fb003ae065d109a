/*
 * Stand-in for the IM server's notices: the messages official accounts send to their followers
 * (single and multi-article cards), the messages of micro apps, the work notices (sender "work")
 * and the meeting notices (sender "meeting") to one user; the meetings behind them are the teams'
 * (stub.Teams, meeting/listall). Seeded from the "notices" key of stubs/server/data.json. Chat asks
 * it first for the channel's history pages, read marks and recent list, and for clearing a micro
 * app's log; publish() pushes a new message to the connected users who receive it. Over HTTP:
 * panel-recent-public-account.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Notices {

    static final String[] PATHS = {Im.PATH + "panel-recent-public-account"};

    /** A sender that is no user: a micro app, "work" or "meeting". */
    public static class Sender {
        public String id;
        public String name;
    }

    /** A message as seeded: from an account (to its followers) or a sender (to the recipient). */
    private static class Notice {
        String id;
        String sender;
        String recipient;
        long time;
        JsonObject message;
    }

    private static class Seed {
        Data notices;
    }

    private static class Data {
        List<Sender> senders = new ArrayList<Sender>();
        List<Notice> messages = new ArrayList<Notice>();
    }

    private final Cloud cloud;
    private final Im im;
    private final Official official;
    public final List<Sender> senders;
    public final List<Chat.Record> records = new ArrayList<Chat.Record>();
    /** read or cleared up to: user + "/" + conversation -> time */
    private final Map<String, Long> read = new LinkedHashMap<String, Long>();
    private final Map<String, Long> cleared = new LinkedHashMap<String, Long>();

    public Notices(Cloud cloud, Im im, Official official, Account account) {
        this.cloud = cloud;
        this.im = im;
        this.official = official;
        Data data;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            data = new Gson().fromJson(in, Seed.class).notices;
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        senders = data.senders;
        for (Notice notice : data.messages) {
            records.add(record(notice.id, notice.sender, notice.recipient, notice.time, notice.message));
        }
        im.chat.notices = this;
        account.notices = this;
    }

    private Chat.Record record(String id, String sender, String recipient, long time, JsonObject message) {
        Chat.Record record = new Chat.Record();
        record.id = id;
        record.sender = sender;
        record.time = time;
        record.message = message.toString();
        Official.Account account = official.account(sender);
        if (account != null) {
            record.type = "public_account_" + account.type;
            record.senderName = account.name;
            record.recipient = sender;
            record.recipientName = account.name;
        } else {
            record.type = sender.equals("work") || sender.equals("meeting") ? "user" : "micro_app_msg";
            record.senderName = name(sender);
            record.recipient = recipient;
            Cloud.User user = cloud.user(recipient);
            record.recipientName = user == null ? recipient : user.name;
        }
        return record;
    }

    private String name(String senderId) {
        for (Sender sender : senders) {
            if (sender.id.equals(senderId)) {
                return sender.name;
            }
        }
        return senderId;
    }

    /** Whether the conversation with this id (an account or a sender) is one of these notices. */
    private boolean ours(String id) {
        return official.account(id) != null || !name(id).equals(id);
    }

    private boolean sees(Chat.Record record, String userId) {
        Official.Account account = official.account(record.sender);
        return account != null ? account.followedBy(userId) : record.recipient.equals(userId);
    }

    /**
     * A new message from an account (to its followers) or a sender (to the recipient), pushed on
     * the single-message channel to the connected ones among them.
     */
    public Chat.Record publish(String sender, String recipient, JsonObject message) {
        Chat.Record record;
        Set<String> to = new LinkedHashSet<String>();
        synchronized (this) {
            record = record(UUID.randomUUID().toString(), sender, recipient, System.currentTimeMillis(), message);
            records.add(record);
            for (Im.ImSession session : new ArrayList<Im.ImSession>(im.sessions.values())) {
                if (sees(record, session.user.id)) {
                    to.add(session.user.id);
                }
            }
        }
        StubServer.log("notice " + record.id + " from " + sender + " to " + to);
        for (String userId : to) {
            im.push(userId, Chat.SINGLE_MESSAGES, im.chat.json(record));
        }
        return record;
    }

    /** Chat's requests about these conversations: a history page, or a read mark (then null). */
    synchronized JsonElement requested(String userId, String destination) {
        for (String prefix : new String[] {"/app/mobile-chat-records-user-", "/app/mobile-chat-records-discussiongroup-"}) {
            if (destination.startsWith(prefix)) {
                String idAndCursor = destination.substring(prefix.length());
                int dash = idAndCursor.lastIndexOf('-');
                String id = idAndCursor.substring(0, Math.max(dash, 0));
                if (!ours(id)) {
                    return null;
                }
                String cursor = idAndCursor.substring(dash + 1);
                long before = "now".equals(cursor) ? Long.MAX_VALUE : Long.parseLong(cursor);
                Long clearedAt = cleared.get(userId + "/" + id);
                List<Chat.Record> page = new ArrayList<Chat.Record>();
                for (Chat.Record record : conversation(userId, id)) {
                    if (record.time < before && (clearedAt == null || record.time > clearedAt)) {
                        page.add(record);
                    }
                }
                JsonArray out = new JsonArray();
                for (Chat.Record record : page.subList(Math.max(0, page.size() - Chat.PAGE), page.size())) {
                    out.add(im.chat.json(record));
                }
                return out;
            }
        }
        if (destination.matches("/app/mobile-(discussiongroup-)?chating-(start|end)-.+")) {
            read.put(userId + "/" + destination.substring(destination.lastIndexOf('-') + 1), System.currentTimeMillis());
        }
        return null;
    }

    /** The user's messages of one conversation, oldest first. */
    private List<Chat.Record> conversation(String userId, String id) {
        List<Chat.Record> out = new ArrayList<Chat.Record>();
        for (Chat.Record record : records) {
            if (record.sender.equals(id) && sees(record, userId)) {
                out.add(record);
            }
        }
        return out;
    }

    /** A conversation's row of the recent lists: its last message, with the unread count. */
    private JsonObject recent(String userId, Chat.Record last, String id, String type, String name) {
        JsonObject entry = im.chat.json(last);
        entry.addProperty("userId", id);
        entry.addProperty("type", type);
        entry.addProperty("name", name);
        entry.addProperty("chatTime", last.time);
        Long readAt = read.get(userId + "/" + last.sender);
        int unread = 0;
        for (Chat.Record record : conversation(userId, last.sender)) {
            unread += readAt == null || record.time > readAt ? 1 : 0;
        }
        entry.addProperty("newMsgCtr", unread);
        return entry;
    }

    /**
     * Adds the user's notice conversations to the recent list: each sender's and each service
     * account's (type 0), and one "public_account" row for the subscription accounts (type 1).
     */
    synchronized void recent(String userId, JsonArray out) {
        Chat.Record subscriptions = null;
        for (Map.Entry<String, Chat.Record> last : lasts(userId).entrySet()) {
            Chat.Record record = last.getValue();
            if ("public_account_1".equals(record.type)) {
                subscriptions = subscriptions == null || record.time > subscriptions.time ? record : subscriptions;
            } else {
                out.add(recent(userId, record, last.getKey(), record.type, record.senderName));
            }
        }
        if (subscriptions != null) {
            out.add(recent(userId, subscriptions, "public_account", "public_account", "订阅号"));
        }
    }

    private Map<String, Chat.Record> lasts(String userId) {
        Map<String, Chat.Record> last = new LinkedHashMap<String, Chat.Record>();
        for (Chat.Record record : records) {
            if (sees(record, userId)) {
                last.put(record.sender, record);
            }
        }
        return last;
    }

    /** Clearing a micro app's or a notice sender's log (mobile/record/clear/single); else null. */
    synchronized JsonObject http(String path, String userId, HttpServletRequest request) {
        String id = request.getParameter("chatObjectId");
        if (userId == null || !"/mobile/record/clear/single".equals(path) || id == null || !ours(id)) {
            return null;
        }
        cleared.put(userId + "/" + id, System.currentTimeMillis());
        return Cloud.answer(0, "");
    }

    /** An article of a message the user received, as a collection keeps it; null if none. */
    synchronized JsonObject article(String userId, String articleId) {
        for (Chat.Record record : records) {
            JsonObject message = new com.google.gson.JsonParser().parse(record.message).getAsJsonObject();
            if (!message.has("publicAccountMsg") || !sees(record, userId)) {
                continue;
            }
            for (JsonElement each : message.getAsJsonArray("publicAccountMsg")) {
                JsonObject article = each.getAsJsonObject().deepCopy();
                if (articleId.equals(article.get("articleId").getAsString())) {
                    article.addProperty("pubAccountId", record.sender);
                    article.addProperty("pubAccountName", record.senderName);
                    article.addProperty("pubAccountAvatar", official.account(record.sender).avatar);
                    return article;
                }
            }
        }
        return null;
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Im.ImSession session = im.session(request);
                String path = request.getRequestURI().substring(Im.PATH.length());
                JsonObject out;
                synchronized (Notices.this) {
                    out = session == null ? Cloud.answer(-1, "未登录") : answer(session.user.id, path, request);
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

    JsonObject answer(String userId, String path, HttpServletRequest request) {
        if ("panel-recent-public-account".equals(path)) {
            JsonArray data = new JsonArray();
            for (Map.Entry<String, Chat.Record> last : lasts(userId).entrySet()) {
                if ("public_account_1".equals(last.getValue().type)) {
                    data.add(recent(userId, last.getValue(), last.getKey(), "public_account_1", last.getValue().senderName));
                }
            }
            JsonObject out = Cloud.answer(0, "");
            out.add("data", data);
            return out;
        }
        return null;
    }
}
