/*
 * Stand-in for the feed ("文联圈") part of the cloud's mobile API (https://cloud.example/co/mobile/):
 * posts with their comments, likes, favourites and #topics#, the lists (all, followed users',
 * favourites, one topic's, one user's), publishing, the detail and its actions, and the groups
 * and departments a post can be shown to. State lives in memory, seeded from the "feeds" key of
 * stubs/server/data.json; the caller is the user of the user center's session cookie.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Feed {

    /** the mobile API paths this class serves */
    static final String[] PATHS = { "/co/mobile/feed/*", "/co/mobile/microblog/*", "/co/mobile/comment/*" };
    static final int PAGE = 10;
    static final String QUESTION = "Microblog_Published_Question";
    private static final Pattern TOPIC = Pattern.compile("#([^#]+)#");

    /** One post ("microblog") and its feed entry. */
    public static class Post {
        public String feedId;
        public String resourceId;
        public String feedType;
        public String commendType;
        public String userId;
        public String content;
        public long createTime;
        /** "open", a group id (scope type "02") or a department id ("03") */
        public String scopeId = "open";
        public String scopeType;
        public String imageId;
        public String positionDes;
        public String longitude;
        public String latitude;
        public Set<String> supporters = new LinkedHashSet<String>();
        public Set<String> favoriters = new LinkedHashSet<String>();
        public List<Comment> comments = new ArrayList<Comment>();
        public String bestAnswerId;
    }

    public static class Comment {
        public String commentId;
        public String userId;
        public String content;
        public long commentTime;
    }

    /** A group of users a post can be shown to. */
    public static class Group {
        public String groupId;
        public String name;
        public List<String> members = new ArrayList<String>();
    }

    private static class Data {
        List<Post> posts = new ArrayList<Post>();
        List<Group> groups = new ArrayList<Group>();
        /** user id -> the users whose posts the "friends" list shows */
        Map<String, List<String>> follows = new LinkedHashMap<String, List<String>>();
    }

    private static class Seed {
        Data feeds = new Data();
    }

    private final Cloud cloud;
    /** newest first */
    public final List<Post> posts = new ArrayList<Post>();
    public final List<Group> groups = new ArrayList<Group>();
    public final Map<String, List<String>> follows = new LinkedHashMap<String, List<String>>();
    private int nextId;

    public Feed(Cloud cloud) {
        this.cloud = cloud;
        seed();
    }

    /** Starts again from the "feeds" key of stubs/server/data.json. */
    public synchronized void seed() {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            Data data = new Gson().fromJson(in, Seed.class).feeds;
            groups.clear();
            groups.addAll(data.groups);
            follows.clear();
            follows.putAll(data.follows);
            posts.clear();
            nextId = 0;
            for (Post post : data.posts) {
                // seeded posts an hour apart, the last one the newest
                post.createTime = System.currentTimeMillis() - (data.posts.size() - nextId) * 3600000L;
                post.feedId = "f" + ++nextId;
                post.resourceId = "m" + nextId;
                posts.add(0, post);
                for (Comment comment : post.comments) {
                    comment.commentId = "c" + nextId + "-" + post.comments.indexOf(comment);
                    comment.commentTime = post.createTime;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String session = cloud.session(request);
                JsonObject out;
                synchronized (Feed.this) {
                    out = session == null ? Cloud.answer(-1, "未登录")
                            : answer(request.getServletPath() + request.getPathInfo(), params(request),
                                    cloud.sessions.get(session));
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

    /** The query or form parameters, and the fields of a JSON body. */
    private static Map<String, String> params(HttpServletRequest request) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            params.put(entry.getKey(), entry.getValue()[0]);
        }
        String type = request.getContentType();
        if (type != null && type.startsWith("application/json")) {
            JsonElement body = JsonParser.parseReader(request.getReader());
            if (body.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().entrySet()) {
                    params.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return params;
    }

    private JsonObject answer(String path, Map<String, String> in, Cloud.User me) {
        path = path.substring("/co/mobile/".length());
        if ("feed/all/former".equals(path) || "feed/friends/former".equals(path)) {
            List<String> followed = follows.containsKey(me.id) ? follows.get(me.id) : new ArrayList<String>();
            List<Post> list = new ArrayList<Post>();
            for (Post post : visible(me)) {
                if (path.startsWith("feed/all") || followed.contains(post.userId)) {
                    list.add(post);
                }
            }
            return page(after(list, in.get("feedId")), 1, me);
        } else if ("feed/user".equals(path)) {
            List<Post> list = new ArrayList<Post>();
            for (Post post : visible(me)) {
                if (post.userId.equals(in.get("userId"))) {
                    list.add(post);
                }
            }
            return page(after(list, in.get("feedId")), 1, me);
        } else if ("feed/favorite".equals(path) || "feed/topic".equals(path)) {
            List<Post> list = new ArrayList<Post>();
            for (Post post : visible(me)) {
                if (path.endsWith("favorite") ? post.favoriters.contains(me.id) : topics(post).contains(in.get("topic"))) {
                    list.add(post);
                }
            }
            return page(list, number(in.get("page")), me);
        } else if (path.startsWith("microblog/") && path.endsWith("/publish")) {
            return publish(path, in, me);
        } else if ("microblog/obtain/groups".equals(path) || "microblog/obtain/departments".equals(path)) {
            return scopes(path.endsWith("groups"), me);
        }
        Post post = find(in.containsKey("feedId") ? in.get("feedId") : in.containsKey("id") ? in.get("id")
                : in.containsKey("questionId") ? in.get("questionId") : in.get("commentedId"), me);
        Comment comment = post == null ? null : comment(post, in.containsKey("commentId") ? in.get("commentId") : in.get("answerId"));
        if ("comment/delete".equals(path)) {
            post = null;
            for (Post each : posts) {
                Comment found = visible(each, me) ? comment(each, in.get("commentId")) : null;
                post = found != null ? each : post;
                comment = found != null ? found : comment;
            }
        }
        if (post == null) {
            return path.matches("feed/.*|microblog/.*|comment/.*") ? Cloud.answer(1, "动态不存在") : null;
        }
        if ("microblog/original".equals(path)) {
            JsonObject out = Cloud.answer(0, "");
            out.add("result", json(post, me));
            return out;
        } else if ("comment/obtain".equals(path)) {
            JsonArray list = new JsonArray();
            for (Comment each : post.comments) {
                list.add(json(each));
            }
            JsonObject out = Cloud.answer(0, "");
            out.add("result", list);
            return out;
        } else if ("feed/support".equals(path) || "feed/unsupport".equals(path)) {
            if (path.endsWith("/support") ? post.supporters.add(me.id) : post.supporters.remove(me.id)) {
                StubServer.log(path + " " + post.feedId + " by " + me.id);
            }
            return Cloud.answer(0, "");
        } else if ("feed/favorite/declare".equals(path) || "feed/favorite/cancel".equals(path)) {
            if (path.endsWith("declare") ? post.favoriters.add(me.id) : post.favoriters.remove(me.id)) {
                StubServer.log(path + " " + post.feedId + " by " + me.id);
            }
            return Cloud.answer(0, "");
        } else if ("feed/delete".equals(path)) {
            if (!post.userId.equals(me.id)) {
                return Cloud.answer(1, "只能删除自己的动态");
            }
            posts.remove(post);
            return Cloud.answer(0, "删除成功");
        } else if ("comment/publish".equals(path)) {
            String content = in.get("content") == null ? "" : in.get("content").trim();
            if (content.isEmpty()) {
                return Cloud.answer(1, "评论内容不能为空");
            }
            Comment added = new Comment();
            added.commentId = "c" + ++nextId;
            added.userId = me.id;
            added.content = content;
            added.commentTime = System.currentTimeMillis();
            post.comments.add(added);
            JsonObject out = Cloud.answer(0, "评论成功");
            out.add("result", json(added));
            return out;
        } else if ("comment/delete".equals(path)) {
            if (!comment.userId.equals(me.id) && !post.userId.equals(me.id)) {
                return Cloud.answer(1, "只能删除自己的评论");
            }
            post.comments.remove(comment);
            if (comment.commentId.equals(post.bestAnswerId)) {
                post.bestAnswerId = null;
            }
            return Cloud.answer(0, "删除成功");
        } else if ("microblog/question/adopt".equals(path)) {
            if (!QUESTION.equals(post.feedType) || !post.userId.equals(me.id) || comment == null) {
                return Cloud.answer(1, "不能采纳该回答");
            }
            post.bestAnswerId = comment.commentId;
            return Cloud.answer(0, "采纳成功");
        }
        return null;
    }

    private JsonObject publish(String path, Map<String, String> in, Cloud.User me) {
        String content = in.get("content") == null ? "" : in.get("content");
        if (content.trim().isEmpty() || content.length() > 140) {
            return Cloud.answer(1, "内容须为1到140个字");
        }
        Post post = new Post();
        post.feedType = "microblog/question/publish".equals(path) ? QUESTION
                : "microblog/commend/publish".equals(path) ? "Microblog_Published_Commend" : "Microblog_Published_Ordinary";
        post.commendType = in.get("commendLogo");
        post.userId = me.id;
        post.content = content;
        post.createTime = System.currentTimeMillis();
        post.imageId = in.get("imageId");
        post.positionDes = in.get("positionDes");
        post.longitude = in.get("longitude");
        post.latitude = in.get("latitude");
        String scope = in.get("scopeId");
        if (scope != null && !"open".equals(scope)) {
            post.scopeId = scope;
            post.scopeType = group(scope) != null ? "02" : cloud.dept(scope) != null ? "03" : null;
            if (post.scopeType == null) {
                return Cloud.answer(1, "可见范围不存在");
            }
        }
        post.feedId = "f" + ++nextId;
        post.resourceId = "m" + nextId;
        posts.add(0, post);
        StubServer.log("feed " + post.feedId + " by " + me.id + ": " + content);
        JsonObject result = new JsonObject();
        result.addProperty("feedId", post.feedId);
        result.addProperty("resourceId", post.resourceId);
        JsonObject out = Cloud.answer(0, "发布成功");
        out.add("result", result);
        return out;
    }

    /** The groups the user is in, or the user's department and those above it. */
    private JsonObject scopes(boolean ofGroups, Cloud.User me) {
        JsonArray list = new JsonArray();
        if (ofGroups) {
            for (Group group : groups) {
                if (group.members.contains(me.id)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("groupId", group.groupId);
                    item.addProperty("name", group.name);
                    list.add(item);
                }
            }
        } else {
            for (Cloud.Dept dept = cloud.dept(me.dept); dept != null; dept = dept.parentId == null ? null : cloud.dept(dept.parentId)) {
                JsonObject item = new JsonObject();
                item.addProperty("deptId", dept.id);
                item.addProperty("name", dept.name);
                list.add(item);
            }
        }
        JsonObject result = new JsonObject();
        result.add(ofGroups ? "groups" : "departments", list);
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /** The posts the user may see, newest first. */
    private List<Post> visible(Cloud.User me) {
        List<Post> list = new ArrayList<Post>();
        for (Post post : posts) {
            if (visible(post, me)) {
                list.add(post);
            }
        }
        return list;
    }

    private boolean visible(Post post, Cloud.User me) {
        if ("open".equals(post.scopeId) || post.userId.equals(me.id)) {
            return true;
        }
        if ("02".equals(post.scopeType)) {
            return group(post.scopeId) != null && group(post.scopeId).members.contains(me.id);
        }
        for (Cloud.Dept dept = cloud.dept(me.dept); dept != null; dept = dept.parentId == null ? null : cloud.dept(dept.parentId)) {
            if (dept.id.equals(post.scopeId)) {
                return true;
            }
        }
        return false;
    }

    private Group group(String id) {
        for (Group group : groups) {
            if (group.groupId.equals(id)) {
                return group;
            }
        }
        return null;
    }

    /** The visible post of this feed or resource id, or null. */
    private Post find(String id, Cloud.User me) {
        for (Post post : posts) {
            if ((post.feedId.equals(id) || post.resourceId.equals(id)) && visible(post, me)) {
                return post;
            }
        }
        return null;
    }

    private static Comment comment(Post post, String id) {
        for (Comment comment : post.comments) {
            if (comment.commentId.equals(id)) {
                return comment;
            }
        }
        return null;
    }

    private static List<String> topics(Post post) {
        List<String> topics = new ArrayList<String>();
        for (Matcher matcher = TOPIC.matcher(post.content); matcher.find(); ) {
            topics.add(matcher.group(1).trim());
        }
        return topics;
    }

    /** The posts after the one of this feed id (all when the cursor is empty). */
    private static List<Post> after(List<Post> list, String cursor) {
        for (int i = 0; cursor != null && !cursor.isEmpty() && i < list.size(); i++) {
            if (list.get(i).feedId.equals(cursor)) {
                return list.subList(i + 1, list.size());
            }
        }
        return cursor == null || cursor.isEmpty() ? list : new ArrayList<Post>();
    }

    private static int number(String page) {
        try {
            return Math.max(1, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Page number (from 1) of the list, PAGE posts a page. */
    private JsonObject page(List<Post> list, int number, Cloud.User me) {
        JsonArray result = new JsonArray();
        for (int i = (number - 1) * PAGE; i < Math.min(list.size(), number * PAGE); i++) {
            result.add(json(list.get(i), me));
        }
        JsonObject out = Cloud.answer(0, "");
        out.add("result", result);
        return out;
    }

    /** A post as the list (FeedListVO) and the detail (FeedDetailVO) read it. */
    private JsonObject json(Post post, Cloud.User me) {
        JsonObject out = new JsonObject();
        out.addProperty("feedId", post.feedId);
        out.addProperty("resourceId", post.resourceId);
        out.addProperty("resourceType", "Microblog");
        out.addProperty("feedType", post.feedType);
        out.addProperty("commendType", post.commendType);
        out.addProperty("userId", post.userId);
        out.addProperty("userName", name(post.userId));
        out.addProperty("content", post.content);
        out.addProperty("createTime", String.valueOf(post.createTime));
        out.addProperty("scopeId", post.scopeId);
        out.addProperty("scopeType", post.scopeType);
        out.addProperty("scopeName", "02".equals(post.scopeType) ? group(post.scopeId).name
                : "03".equals(post.scopeType) ? cloud.dept(post.scopeId).name : "null");
        if (post.imageId != null && cloud.files.containsKey(post.imageId)) {
            out.addProperty("imageId", post.imageId);
            out.addProperty("imageUrl", Cloud.imageUrl(post.imageId));
            out.addProperty("mthumbnailUrl", Cloud.imageUrl(post.imageId));
        }
        out.addProperty("positionDes", post.positionDes);
        out.addProperty("longitude", post.longitude);
        out.addProperty("latitude", post.latitude);
        out.addProperty("commentAmount", String.valueOf(post.comments.size() - (comment(post, post.bestAnswerId) == null ? 0 : 1)));
        out.addProperty("supportAmount", String.valueOf(post.supporters.size()));
        out.addProperty("supportFlag", String.valueOf(post.supporters.contains(me.id)));
        out.addProperty("favoriteFlag", String.valueOf(post.favoriters.contains(me.id)));
        Comment best = post.bestAnswerId == null ? null : comment(post, post.bestAnswerId);
        if (best != null) {
            out.addProperty("bestAnswer", best.content);
            out.addProperty("bestAnswerId", best.commentId);
            out.addProperty("bestUserName", name(best.userId));
            out.addProperty("bestContent", best.content);
            out.addProperty("bestAnswerTime", String.valueOf(best.commentTime));
        }
        return out;
    }

    private JsonObject json(Comment comment) {
        JsonObject out = new JsonObject();
        out.addProperty("commentId", comment.commentId);
        out.addProperty("userId", comment.userId);
        out.addProperty("userName", name(comment.userId));
        out.addProperty("content", comment.content);
        out.addProperty("commentTime", String.valueOf(comment.commentTime));
        return out;
    }

    private String name(String userId) {
        Cloud.User user = cloud.user(userId);
        return user == null ? userId : user.name;
    }
}
