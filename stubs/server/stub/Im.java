/*
 * Stand-in for the IM server (https://cloud.example/snap-app-im/). Login is single sign-on with
 * the user center: mobile/login answers code -2 with the user center's authorize URL, whose ticket
 * the login callback redeems for an IM session (cookie on the path /snap-app-im/). The session's
 * HTTP calls: device/id/save, mobile/session/continue, user/msg/obtain. The message channel is
 * STOMP 1.1 over the SockJS websocket transport (chatdemo/chat/<server>/<session>/websocket),
 * open only to a live IM session: "o" on open, frames as a["..."] both ways, CONNECT answered
 * CONNECTED, subscriptions kept per connection, heartbeats (SEND /app/mobile-heartbeat) counted;
 * push() delivers a MESSAGE to a user's subscribed destination. A logout at the user center ends
 * the IM sessions it opened and closes their connections. Messages, groups and recent lists are
 * kept by Chat, which answers the /app/ requests and SENDs and the chat's HTTP paths.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Im {

    /** the IM server's path; its session cookie is set on exactly this path */
    static final String PATH = "/snap-app-im/";
    static final String SESSION_COOKIE = "IMSESSIONID";
    static final String HEARTBEAT = "/app/mobile-heartbeat";
    static final String OFFLINE = "/user/exchange/amq.direct/mobile-login-new";

    /** One IM login, opened by a ticket of the user center session ucSession. */
    public static class ImSession {
        public final String token = UUID.randomUUID().toString().replace("-", "");
        public final Cloud.User user;
        final String ucSession;
        /** the app's device id, given with the login callback */
        public String devId;
        /** the push channel's device id (device/id/save) */
        public String pushDeviceId;
        public String pushDeviceType;

        ImSession(Cloud.User user, String ucSession) {
            this.user = user;
            this.ucSession = ucSession;
        }
    }

    /** A user's new-message switches, "1" on and "0" off. */
    public static class Settings {
        public String notificationStatus = "1";
        public String sound = "1";
        public String vibration = "1";
    }

    /** A frame the app sent to an /app/ destination (heartbeats aside), in arrival order. */
    public static class Sent {
        public final String userId;
        public final String destination;
        public final String body;

        Sent(String userId, String destination, String body) {
            this.userId = userId;
            this.destination = destination;
            this.body = body;
        }
    }

    private final Cloud cloud;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final AtomicLong messageIds = new AtomicLong();
    /** live IM sessions, by cookie value */
    public final Map<String, ImSession> sessions = new LinkedHashMap<String, ImSession>();
    /** open channel connections */
    private final List<Connection> connections = new ArrayList<Connection>();
    /** new-message settings, by user id */
    public final Map<String, Settings> settings = new LinkedHashMap<String, Settings>();
    /** every SEND the app made on the channel, heartbeats aside */
    public final List<Sent> sent = new ArrayList<Sent>();
    /** messages, groups, unread counts and recent lists */
    public final Chat chat;

    Im(Cloud cloud) {
        this.cloud = cloud;
        this.chat = new Chat(this, cloud);
        cloud.onLogout = this::ended;
    }

    /** The open connections of a user (all users when userId is null). */
    public synchronized List<Connection> connections(String userId) {
        List<Connection> out = new ArrayList<Connection>();
        for (Connection connection : connections) {
            if (userId == null || connection.session.user.id.equals(userId)) {
                out.add(connection);
            }
        }
        return out;
    }

    /** The live IM sessions of a user. */
    public synchronized List<ImSession> sessions(String userId) {
        List<ImSession> out = new ArrayList<ImSession>();
        for (ImSession session : sessions.values()) {
            if (session.user.id.equals(userId)) {
                out.add(session);
            }
        }
        return out;
    }

    /**
     * Sends body (compact JSON) as a MESSAGE to every subscription of the user's connected
     * channels whose destination is this one. Returns how many were sent.
     */
    public int push(String userId, String destination, JsonElement body) {
        int count = 0;
        for (Connection connection : connections(userId)) {
            for (String subscription : connection.subscriptionsTo(destination)) {
                if (connection.message(subscription, destination, body)) {
                    count++;
                }
            }
        }
        StubServer.log("im: " + destination + " to " + userId + ": " + count + " sent");
        return count;
    }

    /** The user center ended session ucSession: so do the IM sessions it opened. */
    private void ended(String ucSession) {
        List<ImSession> ended = new ArrayList<ImSession>();
        synchronized (this) {
            for (ImSession session : sessions.values()) {
                if (session.ucSession.equals(ucSession)) {
                    ended.add(session);
                }
            }
            for (ImSession session : ended) {
                sessions.remove(session.token);
            }
        }
        for (ImSession session : ended) {
            StubServer.log("im: session of " + session.user.id + " ended");
            for (Connection connection : connections(session.user.id)) {
                if (connection.session == session) {
                    connection.close("logout");
                }
            }
        }
    }

    synchronized ImSession session(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (SESSION_COOKIE.equals(cookie.getName()) && sessions.containsKey(cookie.getValue())) {
                    return sessions.get(cookie.getValue());
                }
            }
        }
        return null;
    }

    /**
     * The session of a websocket handshake's cookie header, which the app writes as
     * "[name=value;name=value]"; a plain "name=value; name=value" is read too.
     */
    private synchronized ImSession session(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        String cookies = cookieHeader.trim();
        if (cookies.startsWith("[")) {
            cookies = cookies.substring(1);
        }
        if (cookies.endsWith("]")) {
            cookies = cookies.substring(0, cookies.length() - 1);
        }
        for (String cookie : cookies.split(";")) {
            int equals = cookie.indexOf('=');
            if (equals > 0 && SESSION_COOKIE.equals(cookie.substring(0, equals).trim())
                    && sessions.containsKey(cookie.substring(equals + 1).trim())) {
                return sessions.get(cookie.substring(equals + 1).trim());
            }
        }
        return null;
    }

    /** The IM server's HTTP API: mobile/login, mobile/login/callback, device/id/save, mobile/session/continue, user/msg/obtain. */
    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getPathInfo();
                JsonObject out;
                if ("/mobile/login".equals(path)) {
                    out = login(request);
                } else if ("/mobile/login/callback".equals(path)) {
                    out = callback(request, response);
                } else if ("/device/id/save".equals(path)) {
                    out = saveDevice(request);
                } else if ("/mobile/session/continue".equals(path)) {
                    out = session(request) == null ? Cloud.answer(-1, "未登录") : Cloud.answer(0, "");
                } else if ("/user/msg/obtain".equals(path)) {
                    out = msgSettings(request);
                } else if ((out = chat.http(path, session(request) == null ? null : session(request).user.id, request)) != null) {
                    // the chat side answered
                } else {
                    StubServer.log("no endpoint: " + request.getMethod() + " " + request.getRequestURI());
                    response.sendError(404);
                    return;
                }
                Cloud.write(response, out);
            }
        };
    }

    /** Already logged in: code 0; else code -2 with the user center's authorize URL. */
    private JsonObject login(HttpServletRequest request) throws IOException {
        ImSession session = session(request);
        if (session != null) {
            JsonObject out = Cloud.answer(0, "");
            out.add("result", Cloud.json(session.user));
            return out;
        }
        String origin = Cloud.origin(request);
        JsonObject result = new JsonObject();
        result.addProperty("redirectUrl", origin + "/co/mobile/sso/authorize?service="
                + URLEncoder.encode(origin + PATH + "mobile/login/callback", "UTF-8"));
        JsonObject out = Cloud.answer(-2, "未登录");
        out.add("result", result);
        return out;
    }

    /** Redeems the user center's ticket for an IM session; its cookie goes on the path /snap-app-im/. */
    private JsonObject callback(HttpServletRequest request, HttpServletResponse response) {
        String ucSession;
        Cloud.User user;
        synchronized (cloud) {
            ucSession = cloud.redeem(request.getParameter("ticket"));
            user = ucSession == null ? null : cloud.sessions.get(ucSession);
        }
        if (user == null) {
            StubServer.log("im: login refused: bad ticket");
            return Cloud.answer(-1, "登录失败");
        }
        ImSession session = new ImSession(user, ucSession);
        session.devId = request.getParameter("devId");
        synchronized (this) {
            sessions.put(session.token, session);
        }
        Cookie cookie = new Cookie(SESSION_COOKIE, session.token);
        cookie.setPath(PATH);
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
        StubServer.log("im: login " + user.id + " from " + session.devId);
        // a login from another device puts the user's other devices offline (mobile-login-new)
        for (ImSession other : sessions(user.id)) {
            if (other.devId != null && !other.devId.equals(session.devId)) {
                JsonObject kicked = new JsonObject();
                kicked.addProperty("devId", session.devId);
                for (Connection connection : connections(user.id)) {
                    for (String subscription : connection.session == other ? connection.subscriptionsTo(OFFLINE) : new ArrayList<String>()) {
                        connection.message(subscription, OFFLINE, kicked);
                    }
                }
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", Cloud.json(user));
        return out;
    }

    private synchronized JsonObject saveDevice(HttpServletRequest request) {
        ImSession session = session(request);
        if (session == null) {
            return Cloud.answer(-1, "未登录");
        }
        session.pushDeviceId = request.getParameter("deviceId");
        session.pushDeviceType = request.getParameter("deviceType");
        StubServer.log("im: push device of " + session.user.id + ": " + session.pushDeviceType + " " + session.pushDeviceId);
        return Cloud.answer(0, "");
    }

    /** The user's new-message switches (NewMsgNotifyVO). */
    private synchronized JsonObject msgSettings(HttpServletRequest request) {
        ImSession session = session(request);
        if (session == null) {
            return Cloud.answer(-1, "未登录");
        }
        Settings mine = settings.get(session.user.id);
        if (mine == null) {
            mine = new Settings();
            settings.put(session.user.id, mine);
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("data", gson.toJsonTree(mine));
        return out;
    }

    /** The channel: SockJS websocket transport at /<server>/<session>/websocket, for a live IM session. */
    WebSocketServlet channel() {
        return new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> {
                    String path = request.getHttpServletRequest().getPathInfo();
                    if (path == null || !path.matches("/[^/.]+/[^/.]+/websocket")) {
                        sendError(response, 404, "no such transport");
                        return null;
                    }
                    ImSession session = session(request.getHttpServletRequest().getHeader("Cookie"));
                    if (session == null) {
                        StubServer.log("im: channel refused: no IM session");
                        sendError(response, 403, "no IM session");
                        return null;
                    }
                    return new Connection(session, path.split("/")[2]);
                });
            }
        };
    }

    /**
     * Refuses the handshake and closes the connection: the app's websocket client only reports a
     * refused handshake once the connection ends.
     */
    private static void sendError(ServletUpgradeResponse response, int status,
            String message) {
        try {
            response.setHeader("Connection", "close");
            response.sendError(status, message);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** One STOMP frame: command, headers (first of each name), body. */
    static class Frame {
        String command;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        String body = "";

        /** Parses one frame's text (without its NUL); null for a heartbeat (end-of-lines only). */
        static Frame parse(String text) {
            int start = 0;
            while (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == '\r')) {
                start++;
            }
            if (start == text.length()) {
                return null;
            }
            Frame frame = new Frame();
            int end = text.indexOf("\n\n", start);
            String head = end < 0 ? text.substring(start) : text.substring(start, end);
            frame.body = end < 0 ? "" : text.substring(end + 2);
            String[] lines = head.split("\n");
            frame.command = strip(lines[0]);
            for (int i = 1; i < lines.length; i++) {
                String line = strip(lines[i]);
                int colon = line.indexOf(':');
                if (colon > 0 && !frame.headers.containsKey(line.substring(0, colon))) {
                    frame.headers.put(unescape(line.substring(0, colon)), unescape(line.substring(colon + 1)));
                }
            }
            return frame;
        }

        private static String strip(String line) {
            return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }

        /** STOMP 1.1 header escapes: \n, \c, \\. */
        private static String unescape(String value) {
            return value.replace("\\n", "\n").replace("\\c", ":").replace("\\\\", "\\");
        }
    }

    /** One open channel of an IM session. */
    @WebSocket
    public class Connection {
        public final ImSession session;
        /** the SockJS session id of the URL */
        public final String id;
        /** STOMP subscriptions of this connection: id -> destination */
        private final Map<String, String> subscriptions = new LinkedHashMap<String, String>();
        public volatile boolean connected;
        public volatile int heartbeats;
        public volatile long lastHeartbeat;
        private volatile Session socket;

        Connection(ImSession session, String id) {
            this.session = session;
            this.id = id;
        }

        public synchronized Map<String, String> subscriptions() {
            return new LinkedHashMap<String, String>(subscriptions);
        }

        synchronized List<String> subscriptionsTo(String destination) {
            List<String> out = new ArrayList<String>();
            if (connected) {
                for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
                    if (subscription.getValue().equals(destination)) {
                        out.add(subscription.getKey());
                    }
                }
            }
            return out;
        }

        @OnWebSocketConnect
        public void onOpen(Session socket) {
            this.socket = socket;
            synchronized (Im.this) {
                connections.add(this);
            }
            send("o");
        }

        @OnWebSocketClose
        public void onClose(int status, String reason) {
            synchronized (Im.this) {
                connections.remove(this);
            }
            if (connected) {
                StubServer.log("im: " + session.user.id + " disconnected (" + id + ")");
                chat.onlineChanged(session.user.id);
            }
            connected = false;
        }

        /** A SockJS message from the app: a JSON array of strings (or one string), each holding STOMP frames. */
        @OnWebSocketMessage
        public void onMessage(String text) {
            if (text.isEmpty()) {
                return;
            }
            List<String> parts = new ArrayList<String>();
            try {
                JsonElement json = JsonParser.parseString(text);
                if (json.isJsonArray()) {
                    for (JsonElement part : json.getAsJsonArray()) {
                        parts.add(part.getAsString());
                    }
                } else {
                    parts.add(json.getAsString());
                }
            } catch (RuntimeException e) {
                close("broken frame");
                return;
            }
            for (String part : parts) {
                for (String frame : part.split("\u0000", -1)) {
                    Frame parsed = Frame.parse(frame);
                    if (parsed != null) {
                        handle(parsed);
                    }
                }
            }
        }

        private void handle(Frame frame) {
            String command = frame.command;
            if ("CONNECT".equals(command) || "STOMP".equals(command)) {
                String versions = frame.headers.get("accept-version");
                if (versions != null && !versions.contains("1.1") && !versions.contains("1.0")) {
                    error("supported version: 1.1");
                    return;
                }
                connected = true;
                stomp("CONNECTED\nversion:1.1\nheart-beat:0,20000\nuser-name:" + session.user.id + "\n\n");
                StubServer.log("im: " + session.user.id + " connected (" + id + ")");
                chat.onlineChanged(session.user.id);
            } else if (!connected) {
                error("connect first");
            } else if ("SUBSCRIBE".equals(command)) {
                String subscription = frame.headers.get("id");
                String destination = frame.headers.get("destination");
                if (subscription == null || destination == null) {
                    error("SUBSCRIBE needs id and destination");
                    return;
                }
                synchronized (this) {
                    subscriptions.put(subscription, destination);
                }
                JsonElement answer = destination.startsWith("/app/") ? chat.requested(session.user.id, destination) : null;
                if (answer != null) {
                    message(subscription, destination, answer);
                }
            } else if ("UNSUBSCRIBE".equals(command)) {
                synchronized (this) {
                    subscriptions.remove(frame.headers.get("id"));
                }
            } else if ("SEND".equals(command)) {
                String destination = frame.headers.get("destination");
                if (HEARTBEAT.equals(destination)) {
                    heartbeats++;
                    lastHeartbeat = System.currentTimeMillis();
                } else {
                    synchronized (Im.this) {
                        sent.add(new Sent(session.user.id, destination, frame.body));
                    }
                    StubServer.log("im: " + session.user.id + " sent to " + destination);
                    chat.sent(session.user.id, destination, frame.body);
                }
            } else if ("DISCONNECT".equals(command)) {
                if (frame.headers.containsKey("receipt")) {
                    stomp("RECEIPT\nreceipt-id:" + frame.headers.get("receipt") + "\n\n");
                }
                close("disconnect");
            } else {
                error("unknown command " + command);
            }
        }

        /**
         * Sends a MESSAGE frame for the subscription, in the form the app parses: headers, a blank
         * line, the body as compact JSON, NUL. False when the channel is closed.
         */
        public boolean message(String subscription, String destination, JsonElement body) {
            String json = gson.toJson(body);
            return stomp("MESSAGE\ndestination:" + destination
                    + "\ncontent-type:application/json;charset=UTF-8"
                    + "\nsubscription:" + subscription
                    + "\nmessage-id:" + id + "-" + messageIds.incrementAndGet()
                    + "\ncontent-length:" + json.getBytes(StandardCharsets.UTF_8).length
                    + "\n\n" + json);
        }

        /** An ERROR frame, then the channel closes. */
        private void error(String message) {
            stomp("ERROR\nmessage:" + message + "\n\n");
            close(message);
        }

        /** One STOMP frame (NUL added) in a SockJS message frame. */
        private boolean stomp(String frame) {
            return send("a[" + quote(frame + "\u0000") + "]");
        }

        /** Sends SockJS close, then closes the socket. */
        void close(String reason) {
            send("c[3000," + quote(reason) + "]");
            Session socket = this.socket;
            if (socket != null) {
                socket.close(1000, reason);
            }
        }

        private synchronized boolean send(String text) {
            if (socket == null || !socket.isOpen()) {
                return false;
            }
            try {
                socket.getRemote().sendString(text);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * A JSON string literal as SockJS servers write it: quote, backslash and control characters
     * escaped (NUL as \u0000), everything else as is.
     */
    static String quote(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
