/*
 * Stand-in for the app's online disk (https://cloud.example/co/pan/): the personal disk of the
 * logged-in user under /co/pan/ and the shared disks of a chat pair (user1, user2) or a group
 * (groupId) under /co/pan/gfile/, each a space of folders and files with a quota; the folder
 * shares that chat cards open (fileDirShare/getShare) and the batch save into one's own disk.
 * File contents are kept by Cloud's file store. Seeded from the "disk" key of
 * stubs/server/data.json.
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
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Disk {

    static final String ROOT = "0";
    static final int NO_FOLDER = -4004, PARENT_MISSING = -4005, MOVE_INTO_SELF = -4007, SAME_NAME = -4008,
            NO_PERMISSION = -4009, NOT_FOUND = -4015, OVER_QUOTA = -4017;

    /** A folder; parent ROOT is the top of its space. */
    public static class Folder {
        public String id;
        public String name;
        public String parent = ROOT;
        public String creator;
    }

    /** A file: id in its space, uid of its content in Cloud's file store. */
    public static class Item {
        public String id;
        public String uid;
        public String name;
        public String parent = ROOT;
        public String creator;
        public String uploadTime;
        public long size;
        /** seed only: the text the file holds */
        public transient String content;
    }

    /** One space: a user ("zhangsan"), a chat pair ("lisi,zhangsan") or a group ("group:ID"). */
    public static class Space {
        public String owner;
        public long sizeLimit;
        public List<String> admins = new ArrayList<String>();
        public final List<Folder> dirs = new ArrayList<Folder>();
        public final List<Item> files = new ArrayList<Item>();

        public long used() {
            long used = 0;
            for (Item item : files) {
                used += item.size;
            }
            return used;
        }
    }

    /** A folder a user shared in a chat. */
    public static class Share {
        public String shareId;
        public String owner;
        public String dirId;
    }

    private final Cloud cloud;
    public final Map<String, Space> spaces = new LinkedHashMap<String, Space>();
    public final List<Share> shares = new ArrayList<Share>();
    private long defaultLimit;
    private int nextId = 1;

    public Disk(Cloud cloud) {
        this.cloud = cloud;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/data.json")), "UTF-8")) {
            JsonObject disk = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("disk");
            defaultLimit = disk.get("sizeLimit").getAsLong();
            Gson gson = new Gson();
            for (JsonElement element : disk.getAsJsonArray("spaces")) {
                JsonObject seed = element.getAsJsonObject();
                Space space = space(seed.get("owner").getAsString());
                if (seed.has("sizeLimit")) {
                    space.sizeLimit = seed.get("sizeLimit").getAsLong();
                }
                if (seed.has("admins")) {
                    space.admins.addAll(Arrays.asList(gson.fromJson(seed.get("admins"), String[].class)));
                }
                for (JsonElement dir : seed.getAsJsonArray("dirs")) {
                    space.dirs.add(gson.fromJson(dir, Folder.class));
                }
                for (JsonElement file : seed.getAsJsonArray("files")) {
                    Item item = gson.fromJson(file, Item.class);
                    byte[] bytes = file.getAsJsonObject().get("content").getAsString().getBytes("UTF-8");
                    add(space, item, store(item.name, bytes, item.creator));
                }
            }
            shares.addAll(Arrays.asList(gson.fromJson(disk.get("shares"), Share[].class)));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
    }

    /** The space of this owner, made empty with the default quota on first use. */
    public synchronized Space space(String owner) {
        Space space = spaces.get(owner);
        if (space == null) {
            space = new Space();
            space.owner = owner;
            space.sizeLimit = defaultLimit;
            spaces.put(owner, space);
        }
        return space;
    }

    private Cloud.StoredFile store(String name, byte[] bytes, String creator) {
        Cloud.StoredFile stored = new Cloud.StoredFile();
        stored.name = name;
        stored.bytes = bytes;
        stored.creator = creator;
        synchronized (cloud) {
            cloud.files.put(stored.id, stored);
        }
        return stored;
    }

    /** Keeps a file from elsewhere (a mail's attachment) in the root of the user's disk. */
    synchronized Item keep(String owner, String name, byte[] bytes) {
        Item item = new Item();
        item.name = name;
        item.creator = owner;
        return add(space(owner), item, store(name, bytes, owner));
    }

    private Item add(Space space, Item item, Cloud.StoredFile stored) {
        item.id = String.valueOf(nextId++);
        item.uid = stored.id;
        item.size = stored.bytes.length;
        if (item.uploadTime == null) {
            item.uploadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        space.files.add(item);
        return item;
    }

    /** Serves /co/pan/* (the user's own disk) and /co/pan/gfile/* (a chat pair's or group's). */
    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                String path = request.getPathInfo() == null ? "" : request.getPathInfo();
                request.setAttribute(org.eclipse.jetty.server.Request.MULTIPART_CONFIG_ELEMENT,
                        new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
                String session = cloud.session(request);
                Cloud.User user = session == null ? null : cloud.sessions.get(session);
                if ("/download".equals(path) || "/gfile/download".equals(path)) {
                    download(request, response, user);
                    return;
                }
                JsonObject out;
                if (user == null) {
                    out = answer(NO_PERMISSION, "未登录");
                } else if (path.startsWith("/gfile/")) {
                    String owner = shared(request, user);
                    out = owner == null ? answer(NO_PERMISSION, "没有权限")
                            : act(path.substring("/gfile".length()), request, user, space(owner));
                } else if ("/fileDirShare/getShare".equals(path)) {
                    out = share(request);
                } else if ("/fileDirShare/share".equals(path)) {
                    out = shareFolder(request, user);
                } else if ("/uploadfile/batch".equals(path)) {
                    out = saveBatch(request, user);
                } else {
                    out = act(path, request, user, space(user.id));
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

    /** The shared space named by groupId or user1/user2 that the user belongs to, else null. */
    private String shared(HttpServletRequest request, Cloud.User user) {
        String group = request.getParameter("groupId");
        if (group != null && !group.isEmpty()) {
            return "group:" + group;
        }
        String user1 = request.getParameter("user1"), user2 = request.getParameter("user2");
        if (user1 != null && user2 != null) {
            boolean member = user.id.equals(user1) || user.id.equals(user2);
            return !member ? null : user1.compareTo(user2) < 0 ? user1 + "," + user2 : user2 + "," + user1;
        }
        // without either, the space the entries named by id belong to, among those the user may use
        String ids = value(request, "ids", value(request, "pathIds", value(request, "id", request.getParameter("pathId"))));
        synchronized (this) {
            for (Space space : spaces.values()) {
                boolean member = space.owner.equals(user.id) || space.owner.startsWith("group:")
                        || Arrays.asList(space.owner.split(",")).contains(user.id);
                String first = ids == null ? null : ids.split(",")[0];
                if (member && first != null && (item(space, first) != null || folder(space, first) != null)) {
                    return space.owner;
                }
            }
        }
        return null;
    }

    private synchronized JsonObject act(String action, HttpServletRequest request, Cloud.User user, Space space)
            throws IOException, ServletException {
        switch (action) {
            case "/filelist": {
                String parentId = value(request, "parentId", ROOT);
                if (!ROOT.equals(parentId) && folder(space, parentId) == null) {
                    return answer(NO_FOLDER, "文件夹不存在");
                }
                return listing(space, parentId, null);
            }
            case "/search":
                return listing(space, null, value(request, "k", ""));
            case "/simpleupload":
                return upload(request, user, space);
            case "/uploadfile":
            case "/uploadimage": {
                // a file of the user's own disk (id) sent in a chat: a copy of its own (uid) in the pair's or group's space, within its quota
                Item source = item(space(user.id), request.getParameter("id"));
                if (source == null) {
                    return answer(NOT_FOUND, "文件不存在");
                }
                if (space.used() + source.size > space.sizeLimit) {
                    return answer(OVER_QUOTA, "超出网盘限制");
                }
                Item copy = new Item();
                copy.name = source.name;
                copy.parent = value(request, "pathId", ROOT);
                copy.creator = user.id;
                JsonObject out = answer(0, "");
                out.addProperty("uid", add(space, copy, store(copy.name, cloud.files.get(source.uid).bytes, user.id)).uid);
                return out;
            }
            case "/createdir": {
                String parentId = value(request, "parentId", ROOT);
                String name = decoded(request, "dirName");
                if (!ROOT.equals(parentId) && folder(space, parentId) == null) {
                    return answer(PARENT_MISSING, "父文件夹不存在");
                }
                if (taken(space, parentId, name)) {
                    return answer(SAME_NAME, "文件名相同");
                }
                Folder folder = new Folder();
                folder.id = String.valueOf(nextId++);
                folder.name = name;
                folder.parent = parentId;
                folder.creator = user.id;
                space.dirs.add(folder);
                return answer(0, "");
            }
            case "/rename":
            case "/renamedir": {
                boolean dir = "/renamedir".equals(action);
                String name = decoded(request, dir ? "dirName" : "filename");
                Folder folder = dir ? folder(space, request.getParameter("pathId")) : null;
                Item item = dir ? null : item(space, request.getParameter("id"));
                if (folder == null && item == null) {
                    return answer(NOT_FOUND, "文件不存在");
                }
                if (taken(space, dir ? folder.parent : item.parent, name)) {
                    return answer(SAME_NAME, "文件名相同");
                }
                if (dir) {
                    folder.name = name;
                } else {
                    item.name = name;
                }
                return answer(0, "");
            }
            case "/move":
            case "/mmove":
                return moveFiles(space, value(request, "ids", request.getParameter("id")), request.getParameter("pathId"));
            case "/movedir":
            case "/mmovedir":
                return moveFolders(space, value(request, "pathIds", request.getParameter("pathId")),
                        request.getParameter("parentId"));
            case "/delete":
            case "/mdelete":
                return delete(space, user, value(request, "ids", request.getParameter("id")), false);
            case "/deletedir":
            case "/mdeletedir":
                return delete(space, user, value(request, "pathIds", request.getParameter("pathId")), true);
            case "/fileInfo": {
                Item item = item(space, request.getParameter("id"));
                if (item == null) {
                    return answer(NOT_FOUND, "文件不存在");
                }
                JsonObject out = answer(0, "");
                out.add("file", json(item));
                return out;
            }
            default:
                return null;
        }
    }

    /** The folder's entries, or with keyword every entry of the space whose name holds it. */
    private JsonObject listing(Space space, String parentId, String keyword) {
        JsonObject out = answer(0, "");
        out.addProperty("sizeLimit", space.sizeLimit);
        out.addProperty("totalUsed", space.used());
        out.add("admins", new Gson().toJsonTree(space.admins));
        JsonArray dirs = new JsonArray(), files = new JsonArray();
        for (Folder folder : space.dirs) {
            if (keyword == null ? folder.parent.equals(parentId) : folder.name.contains(keyword)) {
                JsonObject dir = new JsonObject();
                int amount = 0;
                for (Item item : space.files) {
                    amount += item.parent.equals(folder.id) ? 1 : 0;
                }
                dir.addProperty("id", folder.id);
                dir.addProperty("name", folder.name);
                dir.addProperty("parent", folder.parent);
                dir.addProperty("owner", folder.creator);
                dir.addProperty("creator", folder.creator);
                dir.addProperty("creatorName", name(folder.creator));
                dir.addProperty("fileAmount", String.valueOf(amount));
                dir.addProperty("orderNumber", folder.id);
                dirs.add(dir);
            }
        }
        for (Item item : space.files) {
            if (keyword == null ? item.parent.equals(parentId) : item.name.contains(keyword)) {
                files.add(json(item));
            }
        }
        out.add("dir", dirs);
        out.add("file", files);
        return out;
    }

    private JsonObject json(Item item) {
        JsonObject file = new JsonObject();
        String type = item.name.contains(".") ? item.name.substring(item.name.lastIndexOf('.') + 1).toLowerCase() : "";
        file.addProperty("id", item.id);
        file.addProperty("uid", item.uid);
        file.addProperty("name", item.name);
        file.addProperty("path", item.parent);
        file.addProperty("type", type);
        file.addProperty("sizeInBytes", String.valueOf(item.size));
        file.addProperty("uploadTime", item.uploadTime);
        file.addProperty("creator", item.creator);
        file.addProperty("owner", item.creator);
        file.addProperty("publisherName", name(item.creator));
        file.addProperty("description", name(item.creator)); // the detail shows it as the creator
        file.addProperty("compressed", "0");
        file.addProperty("preview", "0");
        file.addProperty("isImage", Arrays.asList("jpg", "jpeg", "png", "gif", "bmp").contains(type) ? "1" : "0");
        return file;
    }

    /** simpleupload: the parts "mfiles" into the folder pathId, within the quota; the (last) file kept is answered as "file". */
    private JsonObject upload(HttpServletRequest request, Cloud.User user, Space space) throws IOException, ServletException {
        List<Cloud.StoredFile> stored = cloud.upload(request);
        String pathId = value(request, "pathId", ROOT);
        if (stored.isEmpty()) {
            return answer(NOT_FOUND, "没有文件");
        }
        if (!ROOT.equals(pathId) && folder(space, pathId) == null) {
            return answer(NO_FOLDER, "文件夹不存在");
        }
        long size = 0;
        for (Cloud.StoredFile file : stored) {
            size += file.bytes.length;
        }
        if (space.used() + size > space.sizeLimit) {
            return answer(OVER_QUOTA, "超出网盘限制");
        }
        JsonObject out = answer(0, "");
        for (Cloud.StoredFile file : stored) {
            Item item = new Item();
            item.name = file.name;
            item.parent = pathId;
            item.creator = user.id;
            add(space, item, file);
            StubServer.log("disk " + space.owner + ": uploaded " + file.name + " into " + pathId);
            out.add("file", json(item));
        }
        return out;
    }

    private JsonObject moveFiles(Space space, String ids, String pathId) {
        if (ids == null || (!ROOT.equals(pathId) && folder(space, pathId) == null)) {
            return answer(NO_FOLDER, "文件夹不存在");
        }
        for (String id : ids.split(",")) {
            Item item = item(space, id);
            if (item == null) {
                return answer(NOT_FOUND, "文件不存在");
            }
            item.parent = pathId;
        }
        return answer(0, "");
    }

    private JsonObject moveFolders(Space space, String ids, String parentId) {
        if (ids == null || (!ROOT.equals(parentId) && folder(space, parentId) == null)) {
            return answer(NO_FOLDER, "文件夹不存在");
        }
        for (String id : ids.split(",")) {
            Folder folder = folder(space, id);
            if (folder == null) {
                return answer(NO_FOLDER, "文件夹不存在");
            }
            for (String at = parentId; !ROOT.equals(at); at = folder(space, at).parent) {
                if (at.equals(id)) {
                    return answer(MOVE_INTO_SELF, "不能移动到自己或自己的子文件夹中");
                }
            }
            folder.parent = parentId;
        }
        return answer(0, "");
    }

    /** Deletes files (by uid) or folders with what they hold; in a shared space only one's own, unless an admin. */
    private JsonObject delete(Space space, Cloud.User user, String ids, boolean dirs) {
        if (ids == null) {
            return answer(NOT_FOUND, "文件不存在");
        }
        boolean mayAll = space.owner.equals(user.id) || space.admins.contains(user.id);
        for (String id : ids.split(",")) {
            Folder folder = dirs ? folder(space, id) : null;
            Item item = dirs ? null : item(space, id);
            if (folder == null && item == null) {
                return answer(NOT_FOUND, "文件不存在");
            }
            if (!mayAll && !user.id.equals(dirs ? folder.creator : item.creator)) {
                return answer(NO_PERMISSION, "没有权限");
            }
            if (dirs) {
                removeFolder(space, folder);
            } else {
                space.files.remove(item);
            }
        }
        return answer(0, "");
    }

    private void removeFolder(Space space, Folder folder) {
        space.dirs.remove(folder);
        space.files.removeIf(item -> item.parent.equals(folder.id));
        for (Folder child : new ArrayList<Folder>(space.dirs)) {
            if (child.parent.equals(folder.id)) {
                removeFolder(space, child);
            }
        }
    }

    /** fileDirShare/share {dirId, shareToId, shareType}: shares one of the user's folders; the card carries its shareId. */
    private synchronized JsonObject shareFolder(HttpServletRequest request, Cloud.User user) {
        if (folder(space(user.id), value(request, "dirId", ROOT)) == null) {
            return answer(NOT_FOUND, "文件不存在");
        }
        Share share = new Share();
        share.shareId = "s" + nextId++;
        share.owner = user.id;
        share.dirId = request.getParameter("dirId");
        shares.add(share);
        JsonObject out = answer(0, "");
        out.addProperty("shareId", share.shareId);
        return out;
    }

    /** fileDirShare/getShare: a folder of a share, the shared one or one below it. */
    private synchronized JsonObject share(HttpServletRequest request) {
        Share share = null;
        for (Share each : shares) {
            share = each.shareId.equals(request.getParameter("shareId")) ? each : share;
        }
        if (share == null) {
            return answer(NOT_FOUND, "分享不存在");
        }
        Space space = space(share.owner);
        String dirId = value(request, "dirId", share.dirId);
        for (String at = dirId; !at.equals(share.dirId); at = folder(space, at).parent) {
            if (ROOT.equals(at) || folder(space, at) == null) {
                return answer(NO_PERMISSION, "没有权限");
            }
        }
        return listing(space, dirId, null);
    }

    /** uploadfile/batch: copies files (by id or uid, from any space) into the user's disk, within the quota. */
    private synchronized JsonObject saveBatch(HttpServletRequest request, Cloud.User user) {
        Space mine = space(user.id);
        JsonArray wanted = JsonParser.parseString(value(request, "params", "[]")).getAsJsonArray();
        List<Item> sources = new ArrayList<Item>();
        long size = 0;
        for (JsonElement element : wanted) {
            JsonObject one = element.getAsJsonObject();
            Item source = null;
            for (Space space : spaces.values()) {
                source = source != null ? source : item(space, one.get("id").getAsString());
            }
            sources.add(source);
            size += source == null ? 0 : source.size;
        }
        if (mine.used() + size > mine.sizeLimit) {
            return answer(OVER_QUOTA, "超出网盘限制");
        }
        JsonObject out = answer(0, "");
        JsonArray data = new JsonArray();
        for (int i = 0; i < sources.size(); i++) {
            JsonObject one = wanted.get(i).getAsJsonObject();
            String parentId = one.has("parentId") ? one.get("parentId").getAsString() : ROOT;
            Item source = sources.get(i);
            JsonObject result = new JsonObject();
            if (source == null || taken(mine, parentId, source.name)) {
                result.addProperty("errcode", source == null ? NOT_FOUND : SAME_NAME);
            } else {
                Item copy = new Item();
                copy.name = source.name;
                copy.parent = parentId;
                copy.creator = user.id;
                add(mine, copy, cloud.files.get(source.uid));
                result.addProperty("errcode", 0);
            }
            data.add(result);
        }
        out.add("data", data);
        return out;
    }

    /** download {id=uid}: the content of a file the user may read (own or shared disk, or a share). */
    private void download(HttpServletRequest request, HttpServletResponse response, Cloud.User user) throws IOException {
        String uid = request.getParameter("id");
        boolean allowed = request.getParameter("shareId") != null;
        synchronized (this) {
            for (Space space : spaces.values()) {
                boolean member = user != null && (space.owner.equals(user.id)
                        || Arrays.asList(space.owner.split(",")).contains(user.id) || space.owner.startsWith("group:"));
                allowed |= member && item(space, uid) != null;
            }
        }
        Cloud.StoredFile file;
        synchronized (cloud) {
            file = cloud.files.get(uid);
        }
        if (!allowed || file == null) {
            response.sendError(404);
            return;
        }
        response.setContentType("application/octet-stream");
        response.setContentLength(file.bytes.length);
        response.getOutputStream().write(file.bytes);
    }

    private static Folder folder(Space space, String id) {
        for (Folder folder : space.dirs) {
            if (folder.id.equals(id)) {
                return folder;
            }
        }
        return null;
    }

    /** The file of this uid (or id). */
    private static Item item(Space space, String id) {
        for (Item item : space.files) {
            if (item.uid.equals(id) || item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static boolean taken(Space space, String parentId, String name) {
        for (Folder folder : space.dirs) {
            if (folder.parent.equals(parentId) && folder.name.equals(name)) {
                return true;
            }
        }
        for (Item item : space.files) {
            if (item.parent.equals(parentId) && item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private String name(String userId) {
        Cloud.User user = userId == null ? null : cloud.user(userId);
        return user == null ? "" : user.name;
    }

    private static String value(HttpServletRequest request, String key, String otherwise) {
        String value = request.getParameter(key);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    /** A name the app sent URL-encoded once more than the query itself. */
    private static String decoded(HttpServletRequest request, String key) throws IOException {
        return URLDecoder.decode(value(request, key, ""), "UTF-8");
    }

    static JsonObject answer(int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("errcode", String.valueOf(code));
        out.addProperty("errmsg", msg);
        return out;
    }
}
