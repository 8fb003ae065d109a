/*
 * Stand-in for the IM server's teams: a team is a group of stub.Chat of type "3" with an
 * introduction, an avatar, admins and each member's notification switch; its feed holds the
 * members' discussions and meetings, each with likes and comments; a meeting has a time, a place,
 * its members and who of them has read it. Seeded from the "teams" key of data.json.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Teams {

    static final String[] PATHS = { "/snap-app-im/team/*", "/snap-app-im/discussion/*", "/snap-app-im/comment/*",
            "/snap-app-im/meeting/*", "/snap-app-im/group/creator/*" };
    static final int PAGE_SIZE = 10;

    /** A team's own data beside its group (id, name, creator and members are the group's). */
    public static class Team {
        public String id;
        public String name;
        public String creatorId;
        public List<String> members = new ArrayList<String>();
        public String introduce = "";
        public String avatar = "";
        public List<String> admins = new ArrayList<String>();
        /** the members who turned the team's notifications off */
        public Set<String> muted = new LinkedHashSet<String>();
    }

    /** A discussion (text, imgList) or a meeting (name, theme, place, time, members) of a team. */
    public static class Post {
        public String id;
        public String teamId;
        public String type = "discussion";
        public String userId;
        public long time;
        public String text = "";
        public String imgList = "";
        public String meetingName;
        public String theme = "";
        public String place;
        public long meetingTime;
        public long modifyTime;
        /** "1" valid, "0" cancelled */
        public String meetingSwitch = "1";
        public List<String> members = new ArrayList<String>();
        public Set<String> readers = new LinkedHashSet<String>();
        public Set<String> likes = new LinkedHashSet<String>();
        public List<Comment> comments = new ArrayList<Comment>();
    }

    public static class Comment {
        public String commenter;
        public String content;
        public long time;
    }

    private static class Seed {
        Data teams = new Data();
    }

    private static class Data {
        List<Team> groups = new ArrayList<Team>();
        List<Post> posts = new ArrayList<Post>();
    }

    private final Cloud cloud;
    private final Im im;
    private final Chat chat;
    private final Groups groups;
    public final List<Team> teams;
    /** newest first */
    public final List<Post> posts;
    private final Gson gson = new Gson();

    Teams(Cloud cloud, Im im, Groups groups) {
        this.cloud = cloud;
        this.im = im;
        this.chat = im.chat;
        this.groups = groups;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            Seed seed = gson.fromJson(in, Seed.class);
            Data data = seed.teams != null ? seed.teams : new Data();
            teams = data.groups;
            posts = data.posts;
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        for (Team team : teams) {
            Chat.Group group = new Chat.Group();
            group.id = team.id;
            group.name = team.name;
            group.creatorId = team.creatorId;
            group.members.addAll(team.members);
            group.type = "3";
            chat.groups.add(group);
        }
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
        if ("team/create".equals(path)) {
            return create(userId, request.getParameter("name"), request.getParameter("introduce"),
                    request.getParameter("avatar"), request.getParameter("ids"));
        } else if ("discussion/detail".equals(path)) {
            return detail(userId, post(request.getParameter("discussionId")), request.getParameter("page"));
        } else if ("discussion/support".equals(path) || "discussion/support/cancel".equals(path)) {
            Post post = post(request.getParameter("resourceId"));
            if (post == null || !member(post.teamId, userId)) {
                return Cloud.answer(1, "该动态已删除");
            } else if (path.endsWith("cancel")) {
                post.likes.remove(userId);
            } else {
                post.likes.add(userId);
            }
            return Cloud.answer(0, "");
        } else if ("comment/add".equals(path)) {
            return comment(userId, post(request.getParameter("commentedId")), request.getParameter("content"));
        } else if ("discussion/delete".equals(path)) {
            Post post = post(request.getParameter("discussionId"));
            if (post == null || !(post.userId.equals(userId) || manages(team(post.teamId), userId))) {
                return Cloud.answer(1, "无权删除");
            }
            posts.remove(post);
            return Cloud.answer(0, "删除成功");
        } else if ("meeting/listall".equals(path)) {
            return meetingNotices(userId, request.getParameter("status"), request.getParameter("page"), request.getParameter("size"));
        } else if (path.startsWith("meeting/") && !"meeting/create".equals(path) && !"meeting/list".equals(path)) {
            return meeting(userId, path, post(request.getParameter("meetingId")), request);
        }
        String teamId = request.getParameter("group/creator/transfer".equals(path) ? "groupId" : "teamId");
        Team team = team(teamId);
        if (team == null || !member(teamId, userId)) {
            // a team's card may be seen by one who is not in it
            return "team/detail".equals(path) && team != null ? info(userId, team) : Cloud.answer(1, "团队不存在或您不在该团队中");
        } else if ("team/members".equals(path)) {
            JsonArray data = new JsonArray();
            for (String member : chat.group(teamId).members) {
                JsonObject row = new JsonObject();
                row.addProperty("userId", member);
                row.addProperty("userName", cloud.user(member).name);
                row.addProperty("dept", cloud.user(member).dept);
                row.addProperty("teamAdmin", team.admins.contains(member));
                data.add(row);
            }
            return answer(data, "data");
        } else if ("team/home".equals(path)) {
            JsonObject home = new JsonObject();
            home.addProperty("teamName", chat.group(teamId).name);
            home.addProperty("creatorId", chat.group(teamId).creatorId);
            home.addProperty("avatar", team.avatar);
            home.add("feeds", feeds(userId, teamId, null));
            JsonArray data = new JsonArray();
            data.add(home);
            return answer(data, "data");
        } else if ("team/feeds".equals(path)) {
            return answer(feeds(userId, teamId, request.getParameter("feedId")), "feeds");
        } else if ("team/info".equals(path) || "team/detail".equals(path)) {
            return info(userId, team);
        } else if ("team/notify/set".equals(path)) {
            if ("1".equals(request.getParameter("notifyStatus"))) {
                team.muted.add(userId);
            } else {
                team.muted.remove(userId);
            }
            return Cloud.answer(0, "");
        } else if ("discussion/create".equals(path)) {
            return discuss(userId, team, request.getParameter("content"), request.getParameter("referUsers"));
        } else if ("meeting/create".equals(path)) {
            Post meeting = new Post();
            meeting.id = "m" + System.nanoTime();
            meeting.teamId = teamId;
            meeting.type = "meeting";
            meeting.userId = userId;
            meeting.time = System.currentTimeMillis();
            JsonObject out = edit(meeting, request);
            if (out.get("code").getAsInt() == 0) {
                posts.add(0, meeting);
                meetingNotice(userId, meeting, "create");
            }
            return out;
        } else if ("meeting/list".equals(path)) {
            return meetings(teamId, request.getParameter("page"), request.getParameter("size"));
        }
        return manage(userId, path, team, request);
    }

    /** What only the creator (or an admin, for the team's name and introduction) may do. */
    private JsonObject manage(String userId, String path, Team team, HttpServletRequest request) {
        Chat.Group group = chat.group(team.id);
        String target = request.getParameter("userId");
        if ("team/detail/update".equals(path) || "team/avatar/update".equals(path)) {
            String name = request.getParameter("name");
            if (!manages(team, userId)) {
                return Cloud.answer(1, "只有群主和管理员可以修改");
            } else if (request.getParameter("avatar") != null) {
                team.avatar = group.avatar = request.getParameter("avatar");
            } else if (name != null) {
                JsonObject out = chat.rename(userId, team.id, name.trim());
                return out.get("code").getAsInt() == 0 ? Cloud.answer(0, "修改成功") : out;
            } else {
                team.introduce = request.getParameter("introduce") == null ? "" : request.getParameter("introduce");
            }
            return Cloud.answer(0, "修改成功");
        } else if (!userId.equals(group.creatorId)) {
            return Cloud.answer(1, "只有群主可以操作");
        } else if ("team/dismiss".equals(path)) {
            chat.requested(userId, "/app/discussiongroup-quit-" + team.id);
            teams.remove(team);
            return Cloud.answer(0, "团队已解散");
        } else if (target == null || !group.members.contains(target) || target.equals(userId)) {
            return Cloud.answer(1, "该成员不在团队中");
        } else if ("team/member/setadmin".equals(path) && !team.admins.contains(target)) {
            team.admins.add(target);
        } else if ("team/member/canceladmin".equals(path)) {
            team.admins.remove(target);
        } else if ("team/member/remove".equals(path)) {
            chat.requested(userId, "/app/discussiongroup-" + team.id + "-remove-" + target);
            team.admins.remove(target);
        } else if ("group/creator/transfer".equals(path)) {
            group.creatorId = target;
            team.admins.remove(target);
        } else {
            return null;
        }
        StubServer.log("team " + team.id + ": " + path + " " + target + " by " + userId);
        return Cloud.answer(0, "");
    }

    /** A new team: the creator and the chosen users, with a name (required) and an introduction. */
    private JsonObject create(String userId, String name, String introduce, String avatar, String ids) {
        List<String> members = new ArrayList<String>(Arrays.asList(userId));
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (cloud.user(id.trim()) != null && !members.contains(id.trim())) {
                members.add(id.trim());
            }
        }
        if (name == null || name.trim().isEmpty()) {
            return Cloud.answer(1, "您还没输入团队名称");
        }
        Chat.Group group = new Chat.Group();
        group.id = "t" + System.nanoTime();
        group.name = name.trim();
        group.creatorId = userId;
        group.members.addAll(members);
        group.type = "3";
        chat.groups.add(group);
        Team team = new Team();
        team.id = group.id;
        team.introduce = introduce == null ? "" : introduce;
        team.avatar = avatar == null ? "" : avatar;
        teams.add(team);
        for (String member : members) {
            im.push(member, Groups.NEW_GROUPS, groups.created(group));
        }
        StubServer.log("team " + group.id + " created by " + userId + ": " + members);
        JsonObject data = new JsonObject();
        data.addProperty("discussionGroupId", group.id);
        data.addProperty("discussionGroupName", group.name);
        JsonObject out = Cloud.answer(0, "创建成功");
        out.add("data", data);
        return out;
    }

    /** A discussion: content is {text, imgList}; one of them must be given. */
    private JsonObject discuss(String userId, Team team, String content, String referUsers) {
        Post post = content == null ? null : gson.fromJson(content, Post.class);
        if (post == null || (blank(post.text) && blank(post.imgList))) {
            return Cloud.answer(1, "发表内容不能为空");
        }
        post.id = "d" + System.nanoTime();
        post.teamId = team.id;
        post.type = "discussion";
        post.userId = userId;
        post.time = System.currentTimeMillis();
        posts.add(0, post);
        if (!blank(referUsers)) {
            StubServer.log("team " + team.id + ": " + userId + " mentioned " + referUsers);
        }
        // the team's chat tells of it ("有了新的讨论"); the mentioned members are its referUserIdList
        JsonObject msgJson = new JsonObject();
        msgJson.addProperty("content", content);
        msgJson.addProperty("referUsers", blank(referUsers) ? "" : referUsers);
        tell(userId, team.id, "discussion", post.id, post.text, msgJson);
        return Cloud.answer(0, "发表成功");
    }

    private JsonObject comment(String userId, Post post, String content) {
        if (post == null || !member(post.teamId, userId)) {
            return Cloud.answer(1, "该动态已删除");
        } else if (blank(content)) {
            return Cloud.answer(1, "评论内容不能为空");
        }
        Comment comment = new Comment();
        comment.commenter = userId;
        comment.content = content;
        comment.time = System.currentTimeMillis();
        post.comments.add(0, comment);
        JsonObject out = Cloud.answer(0, "");
        out.add("comment", comment(comment));
        return out;
    }

    /** A post with PAGE_SIZE of its comments (page from 1); a deleted one is an empty discussion. */
    private JsonObject detail(String userId, Post post, String page) {
        JsonObject out = Cloud.answer(0, "");
        if (post == null || !member(post.teamId, userId)) {
            out.add("discussion", new JsonObject());
            return out;
        }
        if ("meeting".equals(post.type) && post.members.contains(userId)) {
            post.readers.add(userId);
        }
        JsonObject detail = feed(userId, post);
        detail.addProperty("createTime", post.time);
        if ("meeting".equals(post.type)) {
            detail.add("bodyParameter", new JsonParser().parse(detail.get("bodyParameter").getAsString()));
        }
        int from = Math.max(0, (page == null ? 0 : Integer.parseInt(page) - 1)) * PAGE_SIZE;
        JsonArray comments = new JsonArray();
        for (Comment comment : post.comments.subList(Math.min(from, post.comments.size()), Math.min(from + PAGE_SIZE, post.comments.size()))) {
            comments.add(comment(comment));
        }
        detail.add("comments", comments);
        out.add("discussion", detail);
        return out;
    }

    /** The team's posts after the one of id cursor (all when null), newest first, PAGE_SIZE of them. */
    private JsonArray feeds(String userId, String teamId, String cursor) {
        JsonArray out = new JsonArray();
        boolean after = cursor == null || cursor.isEmpty();
        for (Post post : posts) {
            if (after && post.teamId.equals(teamId) && out.size() < PAGE_SIZE) {
                out.add(feed(userId, post));
            }
            after |= post.id.equals(cursor);
        }
        return out;
    }

    private JsonObject feed(String userId, Post post) {
        Cloud.User author = cloud.user(post.userId);
        JsonObject out = new JsonObject();
        out.addProperty("id", post.id);
        out.addProperty("teamId", post.teamId);
        out.addProperty("discussId", post.id);
        out.addProperty("feedType", post.type);
        out.addProperty("createTime", String.valueOf(post.time));
        out.addProperty("sourceUserId", post.userId);
        out.addProperty("sourceUserName", author.name);
        out.addProperty("sourceUserPosition", "");
        out.addProperty("sourceUserCompany", company(author.dept));
        out.addProperty("sourceUserDept", author.dept);
        out.addProperty("likeStatus", post.likes.contains(userId));
        out.addProperty("likeCount", post.likes.size());
        out.addProperty("commentCount", post.comments.size());
        if ("meeting".equals(post.type)) {
            out.addProperty("bodyParameter", meetingContent(post).toString());
        } else {
            JsonObject content = new JsonObject();
            content.addProperty("text", post.text);
            content.addProperty("imgList", post.imgList);
            JsonObject body = new JsonObject();
            body.add("content", content);
            out.addProperty("bodyParameter", body.toString());
        }
        return out;
    }

    private JsonObject meetingContent(Post meeting) {
        JsonObject out = new JsonObject();
        out.addProperty("meetingId", meeting.id);
        out.addProperty("meetingName", meeting.meetingName);
        out.addProperty("theme", meeting.theme);
        out.addProperty("place", meeting.place);
        out.addProperty("contentDisplay", meeting.theme);
        out.addProperty("userId", meeting.userId);
        out.addProperty("userName", cloud.user(meeting.userId).name);
        out.addProperty("time", meeting.meetingTime);
        out.addProperty("createTime", meeting.time);
        out.addProperty("modifyTime", meeting.modifyTime == 0 ? meeting.time : meeting.modifyTime);
        boolean over = meeting.meetingTime < System.currentTimeMillis();
        out.addProperty("meetingSwitch", "0".equals(meeting.meetingSwitch) ? "0" : over ? "2" : "1");
        out.addProperty("meetingSwitchNow", out.get("meetingSwitch").getAsString());
        out.add("members", gson.toJsonTree(meeting.members));
        out.add("readedMembers", gson.toJsonTree(meeting.readers));
        return out;
    }

    /** meeting/detail, update, notification (cancel or restore) and read/status of one meeting. */
    private JsonObject meeting(String userId, String path, Post meeting, HttpServletRequest request) {
        if (meeting == null || !"meeting".equals(meeting.type) || !member(meeting.teamId, userId)) {
            return Cloud.answer(1, "会议不存在");
        } else if ("meeting/detail".equals(path)) {
            JsonObject out = Cloud.answer(0, "");
            out.add("meeting", meetingRow(meeting));
            return out;
        } else if ("meeting/read/status".equals(path)) {
            JsonArray data = new JsonArray();
            for (String member : meeting.members) {
                JsonObject row = new JsonObject();
                row.addProperty("memberId", member);
                row.addProperty("memberName", cloud.user(member).name);
                row.addProperty("readedStatus", meeting.readers.contains(member) ? "1" : "0");
                data.add(row);
            }
            return answer(data, "data");
        } else if (!meeting.userId.equals(userId) && !manages(team(meeting.teamId), userId)) {
            return Cloud.answer(1, "只有发起人可以修改会议");
        } else if ("meeting/notification".equals(path)) {
            meeting.meetingSwitch = "0".equals(request.getParameter("meetingSwitch")) ? "0" : "1";
            meetingNotice(userId, meeting, "0".equals(meeting.meetingSwitch) ? "cancel" : "update");
            return Cloud.answer(0, "");
        } else if ("meeting/update".equals(path)) {
            JsonObject out = edit(meeting, request);
            if (out.get("code").getAsInt() == 0) {
                meetingNotice(userId, meeting, "update");
            }
            return out;
        }
        return null;
    }

    /**
     * The team's chat tells of a meeting created, updated or cancelled (operation): its msgJson is
     * the meeting's content with who did it and the members' names.
     */
    private void meetingNotice(String userId, Post meeting, String operation) {
        JsonObject msgJson = meetingContent(meeting);
        msgJson.addProperty("teamId", meeting.teamId);
        msgJson.addProperty("userId", userId);
        msgJson.addProperty("userName", cloud.user(userId).name);
        msgJson.addProperty("operation", operation);
        msgJson.add("memberNames", meetingRow(meeting).get("memberNames"));
        tell(userId, meeting.teamId, "meeting", meeting.id, meeting.meetingName, msgJson);
    }

    /** A message of the type to the team's chat; msgJson's referUsers, when it has them, are its mentioned members. */
    private void tell(String userId, String teamId, String type, String id, String msg, JsonObject msgJson) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("id", id);
        message.addProperty("msg", msg);
        message.addProperty("msgJson", msgJson.toString());
        JsonObject body = new JsonObject();
        body.addProperty("recipient", teamId);
        body.addProperty("message", message.toString());
        if (msgJson.has("referUsers")) {
            body.add("referUserIdList", msgJson.get("referUsers"));
        }
        chat.send(userId, "group", body.toString());
    }

    /** Sets a meeting's fields from the request (an update keeps what it does not give): a name, a place and a time are required. */
    private JsonObject edit(Post meeting, HttpServletRequest request) {
        String name = request.getParameter("meetingName");
        String place = or(request.getParameter("place"), meeting.place);
        String time = or(request.getParameter("time"), meeting.meetingTime == 0 ? null : String.valueOf(meeting.meetingTime));
        if (blank(name) || blank(place) || blank(time) || !time.matches("\\d+")) {
            return Cloud.answer(1, blank(name) ? "请输入会议名称" : blank(place) ? "请输入会议地点" : "请选择会议时间");
        }
        meeting.meetingName = name;
        meeting.place = place;
        meeting.meetingTime = Long.parseLong(time);
        meeting.theme = request.getParameter("theme") == null ? "" : request.getParameter("theme");
        meeting.modifyTime = System.currentTimeMillis();
        String members = or(request.getParameter("members"), String.join(",", meeting.members));
        meeting.members.clear();
        for (String id : members.split(",")) {
            if (member(meeting.teamId, id) && !meeting.members.contains(id)) {
                meeting.members.add(id);
            }
        }
        meeting.readers.retainAll(meeting.members);
        meeting.readers.add(meeting.userId);
        for (String member : meeting.members) {
            StubServer.log("team " + meeting.teamId + ": meeting " + meeting.id + " sent to " + member);
        }
        return Cloud.answer(0, "");
    }

    private JsonObject meetings(String teamId, String page, String size) {
        int count = size == null ? PAGE_SIZE : Integer.parseInt(size);
        int from = Math.max(0, (page == null ? 0 : Integer.parseInt(page) - 1)) * count;
        List<Post> all = new ArrayList<Post>();
        for (Post post : posts) {
            if (post.teamId.equals(teamId) && "meeting".equals(post.type)) {
                all.add(post);
            }
        }
        JsonArray out = new JsonArray();
        for (Post meeting : all.subList(Math.min(from, all.size()), Math.min(from + count, all.size()))) {
            out.add(meetingRow(meeting));
        }
        return answer(out, "meetings");
    }

    /**
     * The meeting notices: the meetings of the user's teams that the user is invited to, newest
     * first; status -1 all, 3 to come, 2 done.
     */
    private JsonObject meetingNotices(String userId, String status, String page, String size) {
        List<Post> mine = new ArrayList<Post>();
        for (Post post : posts) {
            String state = "meeting".equals(post.type) ? meetingContent(post).get("meetingSwitch").getAsString() : null;
            if (state != null && member(post.teamId, userId) && post.members.contains(userId) && ("-1".equals(status)
                    || "3".equals(status) && "1".equals(state) || "2".equals(status) && "2".equals(state))) {
                mine.add(post);
            }
        }
        int count = Integer.parseInt(size);
        int from = Math.max(0, Integer.parseInt(page) - 1) * count;
        JsonArray out = new JsonArray();
        for (Post meeting : mine.subList(Math.min(from, mine.size()), Math.min(from + count, mine.size()))) {
            out.add(meetingRow(meeting));
        }
        return answer(out, "meetings");
    }

    private JsonObject meetingRow(Post meeting) {
        JsonObject out = new JsonObject();
        out.addProperty("teamId", meeting.teamId);
        out.addProperty("discussionId", meeting.id);
        out.addProperty("meetingName", meeting.meetingName);
        out.addProperty("theme", meeting.theme);
        out.addProperty("userName", cloud.user(meeting.userId).name);
        out.addProperty("place", meeting.place);
        out.addProperty("time", String.valueOf(meeting.meetingTime));
        out.addProperty("createTime", String.valueOf(meeting.time));
        out.addProperty("meetingSwitch", meetingContent(meeting).get("meetingSwitch").getAsString());
        out.add("members", gson.toJsonTree(meeting.members));
        List<String> names = new ArrayList<String>();
        for (String member : meeting.members) {
            names.add(cloud.user(member).name);
        }
        out.add("memberNames", gson.toJsonTree(names));
        return out;
    }

    private JsonObject info(String userId, Team team) {
        Chat.Group group = chat.group(team.id);
        JsonObject out = new JsonObject();
        out.addProperty("teamId", team.id);
        out.addProperty("teamName", group.name);
        out.addProperty("introduce", team.introduce);
        out.addProperty("avatar", team.avatar);
        out.addProperty("creatorId", group.creatorId);
        out.addProperty("creatorName", cloud.user(group.creatorId).name);
        List<String> admins = new ArrayList<String>(Arrays.asList(group.creatorId));
        admins.addAll(team.admins);
        out.add("adminUserIds", gson.toJsonTree(admins));
        JsonArray members = new JsonArray();
        for (String member : group.members) {
            JsonObject row = new JsonObject();
            row.addProperty("userId", member);
            row.addProperty("name", cloud.user(member).name);
            members.add(row);
        }
        out.add("members", members);
        out.addProperty("memberCount", group.members.size());
        out.addProperty("notifyStatus", team.muted.contains(userId) ? 1 : 0);
        out.addProperty("dissolveStatus", userId.equals(group.creatorId));
        JsonArray data = new JsonArray();
        data.add(out);
        return answer(data, "data");
    }

    private JsonObject comment(Comment comment) {
        JsonObject out = new JsonObject();
        out.addProperty("commenter", comment.commenter);
        out.addProperty("commenterName", cloud.user(comment.commenter).name);
        out.addProperty("content", comment.content);
        out.addProperty("time", comment.time);
        return out;
    }

    /** The top department above the given one: the author's organisation. */
    private String company(String deptName) {
        Cloud.Dept dept = cloud.dept(deptName);
        while (dept != null && dept.parentId != null && cloud.dept(dept.parentId) != null) {
            dept = cloud.dept(dept.parentId);
        }
        return dept == null ? "" : dept.name;
    }

    private static JsonObject answer(JsonArray rows, String key) {
        JsonObject out = Cloud.answer(0, "");
        out.add(key, rows);
        return out;
    }

    private boolean member(String teamId, String userId) {
        Chat.Group group = chat.group(teamId);
        return team(teamId) != null && group != null && group.members.contains(userId);
    }

    private boolean manages(Team team, String userId) {
        return team != null && (userId.equals(chat.group(team.id).creatorId) || team.admins.contains(userId));
    }

    /** The given value, or the kept one when none is given. */
    private static String or(String given, String kept) {
        return blank(given) ? kept : given;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public Team team(String id) {
        for (Team team : teams) {
            if (team.id.equals(id)) {
                return team;
            }
        }
        return null;
    }

    public Post post(String id) {
        for (Post post : posts) {
            if (post.id.equals(id)) {
                return post;
            }
        }
        return null;
    }
}
