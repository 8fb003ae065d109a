/*
 * Stand-in for the pingan backend the app's pingan screens call on the user server
 * (https://cloud.example/co/mobile/...: featured products, professional branches) and for the
 * partner's token service (http://10.203.146.126/rest/user/app/token, reached through the JVM's
 * http proxy setting, which points at this server). Seeded from the "pingan" key of
 * stubs/server/data.json; state lives in memory.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Pingan {

    static final int PAGE_SIZE = 10;

    private final Cloud cloud;
    private final JsonObject data;
    /** products: productId, type, name, imgPath, contactId, contactName, telephone, introduce, url */
    public final JsonArray products;
    /** branches: id, brhName, simIntroduce, introduce, phone, adress, brhImgPath, brhUrl, longitude, latitude */
    public final JsonArray branches;
    /**
     * projects: id, projectName, startDate, endDate, remark, creator, players and reporters (user
     * ids), currentStep (1-based), projectStats (1 running, 2 finished, 3 stopped), stages (name,
     * endDate, target, progress, status 0 open / 1 done, delayReason, explainer)
     */
    public final JsonArray projects;
    /**
     * invitations: inviteId, invitorId, theme, inviteDate, startTime, endTime, invitees (user
     * ids), remark, valid ("1" once cancelled), answers (userId -> {type 1 agree / 2 refuse,
     * reason}), readers (user ids who opened it)
     */
    public final JsonArray invites;
    /** tokens the token service gave out: token -> "userId groupId" */
    public final Map<String, String> tokens = new LinkedHashMap<String, String>();

    public Pingan(Cloud cloud) {
        this.cloud = cloud;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            data = new Gson().fromJson(in, JsonObject.class).getAsJsonObject("pingan");
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        products = data.getAsJsonArray("products");
        branches = data.getAsJsonArray("branches");
        projects = data.getAsJsonArray("projects");
        invites = data.getAsJsonArray("invites");
    }

    /** The user server's pingan paths, under /co/mobile/ (featureproduct/..., branch/...) and /co/AdInfo/. */
    HttpServlet mobile() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                JsonObject out;
                synchronized (Pingan.this) {
                    out = answer(request.getRequestURI().substring("/co/".length()).replaceFirst("^mobile/", ""), request);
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

    private JsonObject answer(String path, HttpServletRequest request) {
        switch (path) {
            case "featureproduct/list":
                JsonArray ofType = new JsonArray();
                for (JsonElement product : products) {
                    if (text(product, "type").equals(request.getParameter("type"))) {
                        ofType.add(product);
                    }
                }
                return ok(page(ofType, request));
            case "featureproduct/getProductDetail":
                JsonObject product = find(products, "productId", request.getParameter("id"));
                return product == null ? code(1, "产品不存在") : ok(product);
            case "branch/pro_bank_info/list":
                return ok(page(branches, request));
            case "branch/pro_bank_info/getSingleBranch":
                JsonObject branch = find(branches, "id", request.getParameter("id"));
                return branch == null ? code(1, "分会不存在") : ok(branch);
            default:
                if (path.startsWith("AdInfo/adInfo/") || path.startsWith("quickQA/")) {
                    Cloud.User me = cloud.sessions.get(cloud.session(request));
                    return me == null ? code(-1, "未登录") : service(path.substring(path.indexOf('/') + 1), me, request);
                }
                if (path.startsWith("inviteInfo/")) {
                    Cloud.User me = cloud.sessions.get(cloud.session(request));
                    return me == null ? code(-1, "未登录") : invite(path.substring("inviteInfo/".length()), me, request);
                }
                if (path.startsWith("project/")) {
                    Cloud.User me = cloud.sessions.get(cloud.session(request));
                    return me == null ? code(-1, "未登录") : project(path.substring("project/".length()), me, request);
                }
                return null;
        }
    }

    /** The projects of the logged-in user: list, info, add, update, delete. */
    private JsonObject project(String action, Cloud.User me, HttpServletRequest request) {
        if ("add".equals(action)) {
            JsonObject project = new JsonObject();
            project.addProperty("id", "pro" + (projects.size() + 1) + System.nanoTime() % 1000);
            for (String key : new String[] {"projectName", "startDate", "endDate", "remark"}) {
                project.addProperty(key, request.getParameter(key));
            }
            project.addProperty("creator", me.id);
            project.add("players", ids(request.getParameter("players")));
            project.add("reporters", ids(request.getParameter("reporters")));
            project.addProperty("currentStep", 1);
            project.addProperty("projectStats", 1);
            JsonArray stages = new Gson().fromJson(request.getParameter("projectStageData"), JsonArray.class);
            if (stages == null || stages.size() == 0 || project.get("players").getAsJsonArray().size() == 0) {
                return code(1, "参数错误");
            }
            for (JsonElement stage : stages) {
                stage.getAsJsonObject().addProperty("status", 0);
            }
            project.add("stages", stages);
            projects.add(project);
            StubServer.log("project " + project.get("id").getAsString() + " by " + me.id);
            return code(0, "");
        }
        if ("list".equals(action)) {
            int type = Integer.parseInt(request.getParameter("type"));
            JsonArray mine = new JsonArray();
            for (JsonElement item : projects) {
                JsonObject project = item.getAsJsonObject();
                boolean launched = text(project, "creator").equals(me.id);
                boolean plays = project.getAsJsonArray("players").contains(new com.google.gson.JsonPrimitive(me.id));
                boolean reports = project.getAsJsonArray("reporters").contains(new com.google.gson.JsonPrimitive(me.id));
                if (type == 1 ? launched : type == 2 ? plays : type == 3 ? reports : launched || plays || reports) {
                    JsonObject row = new JsonObject();
                    row.add("id", project.get("id"));
                    row.add("projectName", project.get("projectName"));
                    row.addProperty("projectStats", text(project, "projectStats"));
                    row.addProperty("launcher", launched ? "0" : "1");
                    mine.add(row);
                }
            }
            return ok(page(mine, request));
        }
        JsonObject project = find(projects, "id", request.getParameter("proId"));
        if (project == null) {
            return code(1, "项目不存在");
        }
        boolean launched = text(project, "creator").equals(me.id);
        if ("delete".equals(action)) {
            if (!launched) {
                return code(2, "只有发起人可以删除");
            }
            projects.remove(project);
            return code(0, "");
        }
        JsonArray stages = project.getAsJsonArray("stages");
        int step = project.get("currentStep").getAsInt();
        if ("update".equals(action)) {
            if (!"1".equals(text(project, "projectStats")) || !String.valueOf(step).equals(request.getParameter("currentStep"))) {
                return code(3, "项目已变更");
            }
            JsonObject stage = stages.get(step - 1).getAsJsonObject();
            stage.addProperty("target", request.getParameter("target"));
            stage.addProperty("progress", request.getParameter("progress"));
            String reason = request.getParameter("delayReason");
            if (reason != null && !reason.isEmpty()) {
                stage.addProperty("delayReason", reason);
                stage.addProperty("explainer", me.name);
                stage.addProperty("delayDate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
            }
            if ("3".equals(request.getParameter("projectStatus"))) {
                project.addProperty("projectStats", 3);
            } else if ("1".equals(request.getParameter("stageFinish"))) {
                stage.addProperty("status", 1);
                project.addProperty("currentStep", Math.min(step + 1, stages.size()));
                project.addProperty("projectStats", step == stages.size() ? 2 : 1);
            }
            return code(0, "");
        }
        if (!"info".equals(action)) {
            return null;
        }
        JsonObject info = new JsonObject();
        for (String key : new String[] {"projectStats", "currentStep", "startDate", "endDate", "remark"}) {
            info.addProperty(key, text(project, key));
        }
        info.addProperty("createPer", names(ids(text(project, "creator"))).get(0).getAsString());
        info.addProperty("currentExplainer", launched ? "0" : "1");
        info.add("players", names(project.getAsJsonArray("players")));
        info.add("reporters", names(project.getAsJsonArray("reporters")));
        JsonArray vos = new JsonArray();
        for (int i = 0; i < stages.size(); i++) {
            JsonObject stage = stages.get(i).getAsJsonObject();
            JsonObject vo = new JsonObject();
            vo.addProperty("name", text(stage, "name"));
            vo.addProperty("proStaSeq", String.valueOf(i + 1));
            vo.addProperty("proStageDate", text(stage, "endDate"));
            vo.addProperty("target", text(stage, "target"));
            vo.addProperty("progress", text(stage, "progress"));
            // the app reads 1 not started, 2 done, 3 current with a delay reason, 4 current
            vo.addProperty("proStaStatus", "1".equals(text(stage, "status")) ? "2" : i + 1 != step ? "1"
                    : text(stage, "delayReason").isEmpty() ? "4" : "3");
            vo.addProperty("delayDate", text(stage, "delayDate"));
            vo.addProperty("explainer", text(stage, "explainer"));
            vo.addProperty("delayReason", text(stage, "delayReason"));
            vos.add(vo);
        }
        info.add("projectStageInfoVOs", vos);
        return ok(info);
    }

    /**
     * The ad and the user's service role (roles: userId -> role 1 staff, 2 served by one expert,
     * 3 or 4 served by a group of product managers; expert, orgName, productMgrs, groupInfo):
     * adInfo/getMaxUpdTimeAdInfo, adInfo/creategroup {groupid, groupname, creatorid} and
     * getquickaqInfo {role}, which names the expert.
     */
    private JsonObject service(String action, Cloud.User me, HttpServletRequest request) {
        JsonObject role = data.getAsJsonObject("roles").getAsJsonObject(me.id);
        if (role == null) {
            role = new JsonObject();
            role.addProperty("role", "1");
            data.getAsJsonObject("roles").add(me.id, role);
        }
        if ("adInfo/getMaxUpdTimeAdInfo".equals(action)) {
            JsonObject out = new JsonObject();
            out.add("adinfo", data.get("advert"));
            out.addProperty("role", text(role, "role"));
            out.addProperty("orgName", text(role, "orgName"));
            out.addProperty("existTeam", role.has("groupInfo") ? "1" : "0");
            out.add("productMgrs", role.has("productMgrs") ? role.get("productMgrs") : new JsonArray());
            if (role.has("groupInfo")) {
                out.add("groupInfo", role.get("groupInfo"));
            }
            return ok(out);
        }
        if ("adInfo/creategroup".equals(action)) {
            JsonObject group = new JsonObject();
            for (String key : new String[] {"groupid", "groupname", "creatorid"}) {
                group.addProperty(key, request.getParameter(key));
            }
            role.add("groupInfo", group);
            return code(0, "");
        }
        if ("getquickaqInfo".equals(action)) {
            Cloud.User expert = cloud.user(text(role, "expert"));
            if (!"2".equals(request.getParameter("role")) || expert == null) {
                return code(1, "没有客户经理");
            }
            JsonObject manager = Cloud.json(expert);
            manager.addProperty("user_id", expert.id);
            manager.addProperty("name", expert.name);
            JsonObject out = new JsonObject();
            out.add("customerMgrVO", manager);
            return ok(out);
        }
        return null;
    }

    /** The invitations of the logged-in user: list, detail, reply, cancel, createInvite. */
    private JsonObject invite(String action, Cloud.User me, HttpServletRequest request) {
        if ("createInvite".equals(action)) {
            JsonObject invite = new JsonObject();
            invite.addProperty("inviteId", "inv" + (invites.size() + 1) + System.nanoTime() % 1000);
            invite.addProperty("invitorId", me.id);
            invite.addProperty("inviteDate", request.getParameter("date"));
            for (String key : new String[] {"theme", "startTime", "endTime", "remark"}) {
                invite.addProperty(key, request.getParameter(key));
            }
            invite.add("invitees", ids(request.getParameter("invitees")));
            invite.addProperty("valid", "0");
            invite.add("answers", new JsonObject());
            invite.add("readers", new JsonArray());
            invites.add(invite);
            return code(0, "");
        }
        if ("inviteInMonth".equals(action)) {
            JsonArray days = new JsonArray();
            for (JsonElement item : invites) {
                String date = day(text(item, "inviteDate"));
                boolean mine = text(item, "invitorId").equals(me.id)
                        || item.getAsJsonObject().getAsJsonArray("invitees").contains(new com.google.gson.JsonPrimitive(me.id));
                JsonElement dayOfMonth = new com.google.gson.JsonPrimitive(Integer.parseInt(date.substring(date.lastIndexOf('-') + 1)));
                if (mine && date.startsWith(request.getParameter("year_month") + "-") && !days.contains(dayOfMonth)) {
                    days.add(dayOfMonth);
                }
            }
            return ok(days);
        }
        if ("list".equals(action)) {
            String type = request.getParameter("type");
            String date = request.getParameter("date");
            JsonArray mine = new JsonArray();
            for (JsonElement item : invites) {
                JsonObject invite = item.getAsJsonObject();
                boolean invited = invite.getAsJsonArray("invitees").contains(new com.google.gson.JsonPrimitive(me.id));
                boolean launched = text(invite, "invitorId").equals(me.id);
                boolean wanted = "1".equals(type) ? launched : "2".equals(type) ? invited : launched || invited;
                if (wanted && (date == null || day(date).equals(day(text(invite, "inviteDate"))))) {
                    mine.add(inviteRow(invite, me));
                }
            }
            return ok(page(mine, request));
        }
        JsonObject invite = find(invites, "inviteId", request.getParameter("inviteId"));
        if (invite == null) {
            return code(1, "邀约不存在");
        }
        JsonObject row = inviteRow(invite, me);
        if ("detail".equals(action)) {
            if (!invite.getAsJsonArray("readers").contains(new com.google.gson.JsonPrimitive(me.id))) {
                invite.getAsJsonArray("readers").add(me.id);
            }
            row.addProperty("startTime", text(invite, "startTime"));
            row.addProperty("endTime", text(invite, "endTime"));
            row.addProperty("remark", text(invite, "remark"));
            StringBuilder names = new StringBuilder();
            for (JsonElement name : names(invite.getAsJsonArray("invitees"))) {
                names.append(names.length() == 0 ? "" : "、").append(name.getAsString());
            }
            row.addProperty("invitees", names.toString());
            JsonArray refuses = new JsonArray();
            for (Map.Entry<String, JsonElement> answer : invite.getAsJsonObject("answers").entrySet()) {
                if ("2".equals(text(answer.getValue(), "type"))) {
                    JsonObject refuse = new JsonObject();
                    refuse.addProperty("name", cloud.user(answer.getKey()).name);
                    refuse.addProperty("reason", text(answer.getValue(), "reason"));
                    refuses.add(refuse);
                }
            }
            row.add("refuses", refuses);
            return ok(row);
        }
        if ("1".equals(text(invite, "valid")) || "0".equals(text(row, "expire"))) {
            return code(2, "邀约已取消或已过期");
        }
        if ("reply".equals(action) && "2".equals(text(row, "inviteRule"))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("type", request.getParameter("type"));
            answer.addProperty("reason", request.getParameter("reason"));
            invite.getAsJsonObject("answers").add(me.id, answer);
            return code(0, "");
        }
        if ("cancel".equals(action) && "1".equals(text(row, "inviteRule"))) {
            invite.addProperty("valid", "1");
            return code(0, "");
        }
        return code(3, "无权操作");
    }

    /**
     * An invitation as the lists show it to me: inviteRule 1 mine, 2 I am invited; inviteType my
     * answer (0 none); newFlag 1 once read; expire 0 when its day has passed.
     */
    private JsonObject inviteRow(JsonObject invite, Cloud.User me) {
        JsonObject row = new JsonObject();
        for (String key : new String[] {"inviteId", "invitorId", "theme", "inviteDate", "valid"}) {
            row.addProperty(key, text(invite, key));
        }
        row.addProperty("invitor", names(ids(text(invite, "invitorId"))).get(0).getAsString());
        row.addProperty("startToEnd", text(invite, "startTime") + "-" + text(invite, "endTime"));
        boolean launched = text(invite, "invitorId").equals(me.id);
        row.addProperty("inviteRule", launched ? "1" : "2");
        JsonElement answer = invite.getAsJsonObject("answers").get(me.id);
        row.addProperty("inviteType", answer == null ? "0" : text(answer, "type"));
        row.addProperty("newFlag", invite.getAsJsonArray("readers").contains(new com.google.gson.JsonPrimitive(me.id)) ? "1" : "0");
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        row.addProperty("expire", text(invite, "inviteDate").compareTo(today) < 0 ? "0" : "1");
        return row;
    }

    /** A date "yyyy-MM-dd" or "yyyy-M-d" as "yyyy-M-d". */
    static String day(String date) {
        String[] parts = date.split("-");
        return parts.length != 3 ? date
                : Integer.parseInt(parts[0]) + "-" + Integer.parseInt(parts[1]) + "-" + Integer.parseInt(parts[2]);
    }

    /** "id;id;" as the app joins picked people, as an array of ids. */
    static JsonArray ids(String joined) {
        JsonArray out = new JsonArray();
        for (String id : joined == null ? new String[0] : joined.split(";")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    /** The users' names, the id where no such user. */
    private JsonArray names(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            Cloud.User user = cloud.user(id.getAsString());
            out.add(user == null ? id.getAsString() : user.name);
        }
        return out;
    }

    /**
     * The partner's token service: a token for userId and groupId when sign is the lower-case
     * md5 of userId + groupId + that group's secret, else code 1.
     */
    HttpServlet tokenService() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String userId = request.getParameter("userId");
                String groupId = request.getParameter("groupId");
                JsonElement secret = groupId == null ? null : data.getAsJsonObject("signSecrets").get(groupId);
                JsonObject out;
                if (userId == null || secret == null
                        || !md5(userId + groupId + secret.getAsString()).equals(request.getParameter("sign"))) {
                    out = code(1, "签名错误");
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    synchronized (Pingan.this) {
                        tokens.put(token, userId + " " + groupId);
                    }
                    StubServer.log("pingan token for " + userId + " in " + groupId);
                    out = code(0, "");
                    out.addProperty("token", token);
                }
                Cloud.write(response, out);
            }
        };
    }

    /** The items of the 1-based "page" parameter, PAGE_SIZE a page. */
    static JsonArray page(JsonArray items, HttpServletRequest request) {
        int page = Math.max(1, Integer.parseInt(request.getParameter("page")));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < items.size() && i < page * PAGE_SIZE; i++) {
            out.add(items.get(i));
        }
        return out;
    }

    static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement item : items) {
            if (text(item, key).equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    static String text(JsonElement item, String key) {
        JsonElement value = item.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The pingan answers carry the code as a string ("0" is success). */
    static JsonObject code(int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", String.valueOf(code));
        out.addProperty("msg", msg);
        return out;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject out = code(0, "");
        out.add("data", data);
        return out;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
