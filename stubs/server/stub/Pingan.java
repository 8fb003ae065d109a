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
    }

    /** The user server's pingan paths, mapped under /co/mobile/ (path info featureproduct/..., branch/...). */
    HttpServlet mobile() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                JsonObject out;
                synchronized (Pingan.this) {
                    out = answer(request.getRequestURI().substring("/co/mobile/".length()), request);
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
                return null;
        }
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
