/*
 * Stand-in for the SaCa cloud-push server (https://push.example:8083/CloudPush/): devices
 * register and get a token, aliases, per-device message passwords, and messages that are
 * pushed on the device's long connection (AccessNode) or kept until its next login.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PushServer {

    static final int OK = 2000;
    static final int FAILED = 4000;

    /** One registered app on one phone. */
    public static class Device {
        public final String token;
        public final String appKey;
        public final String uniqueId;
        public String alias;
        String verifyCode;
        final String password;
        final byte[] salt = new byte[8];
        /** messages not yet acknowledged, by id */
        public final Map<Long, JsonObject> pending = new LinkedHashMap<Long, JsonObject>();
        /** ids the device acknowledged */
        public final List<Long> acked = new ArrayList<Long>();
        Writer connection;

        Device(String appKey, String uniqueId) {
            this.token = UUID.randomUUID().toString().replace("-", "");
            this.appKey = appKey;
            this.uniqueId = uniqueId;
            this.password = Long.toHexString(new SecureRandom().nextLong());
            new SecureRandom().nextBytes(salt);
        }

        public synchronized boolean isConnected() {
            return connection != null;
        }

        /** Closes the device's long connection; what is sent next waits for its next login. */
        public synchronized void disconnect() throws IOException {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final AtomicLong messageIds = new AtomicLong(1000);
    private final Gson gson = new Gson();

    public synchronized Device device(String appKey, String uniqueId) {
        for (Device device : devices.values()) {
            if (device.appKey.equals(appKey) && device.uniqueId.equals(uniqueId)) {
                return device;
            }
        }
        return null;
    }

    public synchronized Device deviceByToken(String token) {
        return token == null ? null : devices.get(token);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<Device>(devices.values());
    }

    /**
     * Sends a message (TP type, TI title, CNTT content, EXT extras) to the devices of an app key
     * that have the given alias or token; encrypted with each device's password when encrypt.
     * Returns the message id, or -1 when no device matches.
     */
    public long send(String appKey, String aliasOrToken, int type, String title, String content,
            String extras, boolean encrypt) {
        long id = messageIds.incrementAndGet();
        boolean sent = false;
        for (Device device : devices()) {
            if (!device.appKey.equals(appKey)
                    || !(aliasOrToken.equals(device.alias) || aliasOrToken.equals(device.token))) {
                continue;
            }
            JsonObject message = new JsonObject();
            message.addProperty("AID", device.appKey);
            message.addProperty("TP", type);
            message.addProperty("ENC", encrypt ? 1 : 0);
            message.addProperty("TS", System.currentTimeMillis());
            message.addProperty("TI", encrypt ? encrypt(device, title) : title);
            message.addProperty("CNTT", encrypt ? encrypt(device, content) : content);
            if (extras != null) {
                message.addProperty("EXT", encrypt ? encrypt(device, extras) : extras);
            }
            synchronized (device) {
                device.pending.put(id, message);
                if (device.connection != null) {
                    write(device, line(id, message));
                }
            }
            sent = true;
        }
        StubServer.log("push " + id + " to " + aliasOrToken + (sent ? "" : ": no such device"));
        return sent ? id : -1;
    }

    /** A message line as the SDK reads it: the MsgId number first. */
    static String line(long id, JsonObject message) {
        return "{\"MsgId\":" + id + "," + message.toString().substring(1) + "\r\n";
    }

    static void write(Device device, String line) {
        try {
            device.connection.write(line);
            device.connection.flush();
        } catch (IOException e) {
            device.connection = null;
        }
    }

    private static String encrypt(Device device, String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(device.password.toCharArray())),
                    new PBEParameterSpec(device.salt, 100));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device acknowledged a message on its connection or through rest/anc/offlinemsg. */
    void ack(Device device, long id) {
        synchronized (device) {
            if (device.pending.remove(id) != null) {
                device.acked.add(id);
            }
        }
    }

    JsonObject handle(String path, JsonObject in) {
        JsonObject out = new JsonObject();
        out.addProperty("TS", System.currentTimeMillis());
        String appKey = string(in, "AID");
        String uniqueId = string(in, "UID");
        if (path.endsWith("rest/anc/login")) {
            if (appKey == null || uniqueId == null) {
                out.addProperty("COD", FAILED);
                return out;
            }
            Device device;
            synchronized (this) {
                device = device(appKey, uniqueId);
                if (device == null) {
                    device = new Device(appKey, uniqueId);
                    devices.put(device.token, device);
                }
                device.alias = string(in, "ANM") != null ? string(in, "ANM") : device.alias;
                device.verifyCode = Long.toHexString(new SecureRandom().nextLong());
            }
            out.addProperty("COD", OK);
            out.addProperty("DT", device.token);
            out.addProperty("VC", device.verifyCode);
            out.addProperty("ANE", "https://push.example:" + StubServer.ACCESS_NODE_PORT + "/anc");
            JsonArray offline = new JsonArray();
            synchronized (device) {
                if (device.connection == null) {
                    for (Map.Entry<Long, JsonObject> message : device.pending.entrySet()) {
                        offline.add(JsonParser.parseString(line(message.getKey(), message.getValue())));
                    }
                }
            }
            out.add("msgs", offline);
            StubServer.log("push login " + appKey + "/" + uniqueId + " -> " + device.token);
        } else if (path.endsWith("rest/anc/passwd")) {
            Device device = device(appKey, uniqueId);
            out.addProperty("COD", device == null ? FAILED : OK);
            if (device != null) {
                out.addProperty("PWD", device.password);
                out.addProperty("SALT", Base64.getEncoder().encodeToString(device.salt));
            }
        } else if (path.endsWith("rest/anc/deregister")) {
            Device device = device(appKey, uniqueId);
            synchronized (this) {
                if (device != null) {
                    devices.remove(device.token);
                }
            }
            out.addProperty("COD", device == null ? FAILED : OK);
            StubServer.log("push deregister " + appKey + "/" + uniqueId);
        } else if (path.endsWith("rest/aliasbind")) {
            Device device = deviceByToken(string(in, "token"));
            if (device != null) {
                device.alias = "set".equals(string(in, "action")) ? string(in, "alias") : null;
            }
            out.addProperty("COD", device == null ? FAILED : OK);
        } else if (path.endsWith("rest/anc/offlinemsg")) {
            Device device = deviceByToken(string(in, "DT"));
            if (device != null && in.has("msgIds")) {
                for (JsonElement id : in.getAsJsonArray("msgIds")) {
                    ack(device, id.getAsLong());
                }
            }
            out.addProperty("COD", device == null ? FAILED : OK);
        } else if (path.endsWith("rest/send")) {
            long id = send(string(in, "AID"), string(in, "to"), in.has("TP") ? in.get("TP").getAsInt() : 1,
                    string(in, "TI"), string(in, "CNTT"), string(in, "EXT"), in.has("ENC") && in.get("ENC").getAsInt() == 1);
            out.addProperty("COD", id < 0 ? FAILED : OK);
            out.addProperty("MsgId", id);
        } else {
            return null;
        }
        return out;
    }

    private static String string(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : null;
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                JsonElement body = JsonParser.parseReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
                JsonObject out = handle(request.getPathInfo(), body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
                if (out == null) {
                    response.sendError(404);
                    return;
                }
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(gson.toJson(out));
            }
        };
    }
}
