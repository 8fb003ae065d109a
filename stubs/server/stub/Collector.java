/*
 * Stand-in for the Neusoft analytics collector (ci.collector.example) and its codeless manager
 * socket (ci.analytics.example): it keeps each uploaded batch and each view tree a device sends.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a POST endpoint, a GET endpoint and a WebSocket endpoint that share the records and
 * viewTrees lists. A POST parses its body as a JSON array, Base64-decoding it first when the path
 * ends in mbandroid2collect.action, and appends each element while holding the records lock. A GET
 * to a path ending in autotrack echoes the current release and the ut parameter. Code reading the
 * lists from other threads must lock them the same way.
 */
public class Collector {

    /** every record uploaded, in arrival order */
    public final List<JsonObject> records = new ArrayList<JsonObject>();
    /** every view-tree message ("type":"3") of the codeless socket */
    public final List<JsonObject> viewTrees = new ArrayList<JsonObject>();
    /** what autotrack answers as "release"; set by a test or the user of the start */
    public volatile String release = "0";
    /** while true, uploads are answered 503, as by a collector that is down */
    public volatile boolean down;

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (down) {
                    response.sendError(503);
                    return;
                }
                String body = read(request.getInputStream());
                if (request.getPathInfo().endsWith("mbandroid2collect.action")) {
                    body = new String(Base64.getMimeDecoder().decode(body), "UTF-8");
                }
                JsonArray batch = JsonParser.parseString(body).getAsJsonArray();
                synchronized (records) {
                    for (int i = 0; i < batch.size(); i++) {
                        records.add(batch.get(i).getAsJsonObject());
                    }
                }
                StubServer.log("analytics: " + batch.size() + " records");
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write("{\"result\":\"ok\"}");
            }

            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (!request.getPathInfo().endsWith("autotrack")) {
                    response.sendError(404);
                    return;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("release", release);
                answer.addProperty("ut", request.getParameter("ut"));
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(answer.toString());
            }
        };
    }

    WebSocketServlet codelessSocket() {
        return new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setMaxTextMessageSize(16 * 1024 * 1024);
                factory.setCreator((request, response) -> new CodelessSocket());
            }
        };
    }

    /** The manager side: a device that says hello ("type":"1") is asked to stream ("2"/"5"). */
    @WebSocket
    public class CodelessSocket {
        @OnWebSocketMessage
        public void onMessage(Session session, String text) throws IOException {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String type = message.get("type").getAsString();
            if ("1".equals(type)) {
                session.getRemote().sendString("{\"type\":\"2\",\"code\":\"5\"}");
            } else if ("3".equals(type)) {
                synchronized (viewTrees) {
                    viewTrees.add(message);
                }
            }
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
