/*
 * Stand-in for the IM server's teleconference API (https://cloud.example/snap-app-im/conference/):
 * create keeps a conference (id, host, type voice|video, invited members) and sends each member
 * the invite on the channel's voice-conference destination; obtain answers the caller's oldest
 * unanswered invite (asked after login, for invites sent while away); cancel marks the caller's
 * invites answered. The caller is the user of the IM session cookie.
 */
package stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Conference {

    static final String PATH = Im.PATH + "conference/";
    static final String DESTINATION = "/user/exchange/amq.direct/voice-conference";

    /** One conference; pending holds the members who have not answered its invite yet. */
    public static class Call {
        public final String id;
        public final String host;
        public final String type;
        public final Set<String> pending = new LinkedHashSet<String>();

        Call(String id, String host, String type) {
            this.id = id;
            this.host = host;
            this.type = type;
        }
    }

    private final Im im;
    public final List<Call> calls = new ArrayList<Call>();

    public Conference(Im im) {
        this.im = im;
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Im.ImSession session = im.session(request);
                String path = request.getPathInfo();
                JsonObject out;
                if (session == null) {
                    out = Cloud.answer(-1, "未登录");
                } else if ("/create".equals(path)) {
                    out = create(session.user.id, request);
                } else if ("/obtain".equals(path)) {
                    out = obtain(session.user.id);
                } else if ("/cancel".equals(path)) {
                    out = cancel(session.user.id);
                } else {
                    response.sendError(404);
                    return;
                }
                Cloud.write(response, out);
            }
        };
    }

    private JsonObject create(String host, HttpServletRequest request) {
        String id = request.getParameter("conferenceId");
        String type = request.getParameter("type");
        String members = request.getParameter("userIdList");
        if (id == null || members == null || !("voice".equals(type) || "video".equals(type))) {
            return Cloud.answer(1, "参数错误");
        }
        Call call = new Call(id, host, type);
        for (String member : members.split(",")) {
            if (!member.trim().isEmpty() && !member.trim().equals(host)) {
                call.pending.add(member.trim());
            }
        }
        synchronized (this) {
            calls.add(call);
        }
        StubServer.log("conference: " + host + " opened " + type + " " + id + " for " + call.pending);
        for (String member : call.pending) {
            im.push(member, DESTINATION, invite(call));
        }
        return Cloud.answer(0, "");
    }

    /** data is the invite as JSON text ("{}" when there is none), as ContactHelper reads it. */
    private synchronized JsonObject obtain(String userId) {
        JsonObject invite = new JsonObject();
        for (Call call : calls) {
            if (call.pending.contains(userId)) {
                StubServer.log("conference: " + userId + " asked, invited to " + call.id);
                invite = invite(call);
                break;
            }
        }
        JsonObject out = Cloud.answer(0, "");
        out.addProperty("data", invite.toString());
        return out;
    }

    private synchronized JsonObject cancel(String userId) {
        for (Call call : calls) {
            call.pending.remove(userId);
        }
        return Cloud.answer(0, "");
    }

    private static JsonObject invite(Call call) {
        JsonObject invite = new JsonObject();
        invite.addProperty("conferenceId", call.id);
        invite.addProperty("conferenceType", call.type);
        return invite;
    }
}
