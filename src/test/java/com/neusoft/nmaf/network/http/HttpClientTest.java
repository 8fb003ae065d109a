/*
 * Drives HttpClient against the stub server's cloud with a fresh cookie store per test.
 * Asynchronous calls report through a Recorder that logs callbacks in order, and each test waits
 * on the host until a callback condition holds before asserting; synchronous getSync and postSync
 * calls are checked directly. The tests cover JSON answers versus HTTP and connection failures, a
 * login cookie that the server maps to a session until logout clears it on both sides, and a
 * multipart upload the stub stores by field, name, creator and tenant.
 */
package com.neusoft.nmaf.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.neusoft.host.AndroidHost;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.Cloud;
import stub.StubServer;

/**
 * HttpClient against the stub cloud: JSON answers and failures on the main thread, the session
 * cookie of a login, and a multipart upload.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private static final String MOBILE = "https://cloud.example/co/mobile/";

    private StubServer server;
    private AndroidHost host;
    private HttpClient client;

    /** Records what a JsonResponseHandler was told, in order. */
    private static class Recorder extends JsonResponseHandler {
        final List<String> calls = new ArrayList<String>();
        JSONObject json;
        Throwable error;
        /**
         * Stays -1 unless the status-and-headers onFailure overload is called.
         */
        int failedStatus = -1;
        /**
         * Stays -1 until a progress report has bytesWritten equal to totalSize; for a 300 byte
         * body only the call at 300 sets it.
         */
        long sent = -1;

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            calls.add("success " + statusCode);
            json = response;
        }

        /**
         * This overload records only the status and not a call, so calls holds one failure entry
         * per failed request, from the Throwable overload.
         */
        @Override
        protected void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            failedStatus = statusCode;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            calls.add("failure");
            this.error = error;
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            if (bytesWritten == totalSize) {
                sent = totalSize;
            }
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }

        boolean finished() {
            return calls.contains("finish");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.get();
        host = new AndroidHost(RuntimeEnvironment.getApplication());
        client = new HttpClient();
        // Each test starts with an empty cookie store, so session checks begin logged out.
        client.setCookieStore(new BasicCookieStore());
    }

    @Test
    public void answersAndFailuresReachTheirCallbacksOnTheMainThread() throws Exception {
        final Recorder refused = new Recorder();
        // A wrong password is still an HTTP 200 with code 1 in the JSON, so it ends in onSuccess,
        // not onFailure.
        client.post(MOBILE + "login", login("lisi", "wrong"), refused);
        final Recorder missing = new Recorder();
        client.get(MOBILE + "no/such/endpoint", missing);
        final Recorder unreachable = new Recorder();
        // Port 1 gives a refused connection: there is no HTTP status, so only the Throwable
        // failure is recorded.
        client.get("https://cloud.example:1/co/mobile/user/obtain", unreachable);
        // The three requests are in flight together; until checks the condition for up to 10000
        // ms.
        host.until("three answers", 10000, () -> refused.finished() && missing.finished() && unreachable.finished());

        assertEquals("[start, success 200, finish]", refused.calls.toString());
        assertEquals(1, refused.json.getInt("code"));
        assertEquals("用户名或密码错误", refused.json.getString("msg"));

        assertEquals("[start, failure, finish]", missing.calls.toString());
        // A 404 reaches both failure overloads: the Throwable one with an HttpResponseException
        // carrying the status, and the status one.
        assertEquals(404, ((HttpResponseException) missing.error).getStatusCode());
        assertEquals(404, missing.failedStatus);

        assertEquals("[start, failure, finish]", unreachable.calls.toString());
        assertTrue(unreachable.error instanceof ConnectException);

        // onSuccess(JSONObject) is reached by callers that override only it
        final JSONObject[] answer = new JSONObject[1];
        client.request(MOBILE + "user/obtain", null, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }
        });
        host.until("the plain onSuccess", 10000, () -> answer[0] != null);
        // Without a session cookie user/obtain answers code -1.
        assertEquals(-1, answer[0].getInt("code"));
    }

    @Test
    public void theSessionCookieOfALoginGoesWithLaterCallsUntilLogout() throws Exception {
        assertEquals(-1, new JSONObject(client.getSync(MOBILE + "user/obtain")).getInt("code"));

        JSONObject login = new JSONObject(client.postSync(MOBILE + "login", login("13900000001", "zs123456")));
        assertEquals(0, login.getInt("code"));
        assertEquals("zhangsan", login.getJSONObject("result").getString("userId"));
        // The login's session cookie has path /co, which covers the /co/mobile/ addresses of the
        // later calls.
        Cookie session = client.getCookieStore().getCookies().get(0);
        assertEquals("/co", session.getPath());
        assertEquals("zhangsan", server.cloud.sessions.get(session.getValue()).id);

        final Recorder obtained = new Recorder();
        RequestParams params = new RequestParams();
        params.put("userId", "zhangsan");
        client.get(MOBILE + "user/obtain", params, obtained);
        host.until("user/obtain", 10000, obtained::finished);
        assertEquals(0, obtained.json.getInt("code"));
        assertEquals("张三", obtained.json.getJSONObject("result").getString("userName"));

        final Recorder logout = new Recorder();
        client.post(MOBILE + "logout", logout);
        host.until("logout", 10000, logout::finished);
        assertEquals(0, logout.json.getInt("code"));
        // Logout must end the session on the server and drop the cookie from the client's store;
        // the last sync call then gets -1 again.
        assertNull(server.cloud.sessions.get(session.getValue()));
        assertTrue(client.getCookieStore().getCookies().isEmpty());
        assertEquals(-1, new JSONObject(client.getSync(MOBILE + "user/obtain")).getInt("code"));
    }

    @Test
    public void aMultipartUploadIsStoredByTheFileServer() throws Exception {
        // createTempFile adds a generated part to the name, so the stored name is checked against
        // file.getName().
        File file = File.createTempFile("note", ".txt");
        byte[] content = "文联 upload test\n".getBytes("UTF-8");
        Files.write(file.toPath(), content);
        RequestParams params = new RequestParams();
        params.put("creator", "zhangsan");
        params.put("needCompress", false);
        params.put("mfiles", file);

        final Recorder upload = new Recorder();
        client.post("https://cloud.example/snap-engine-file/file/upload?tenantId=t1", params, upload);
        host.until("the upload", 10000, upload::finished);

        assertEquals("[start, success 200, finish]", upload.calls.toString());
        // The multipart body wraps the file bytes in boundaries and part headers and carries the
        // other fields, so its total exceeds the file length.
        assertTrue("the whole body was reported sent", upload.sent > content.length);
        assertEquals(0, upload.json.getInt("code"));
        // The fileId in the first element of data is the key under which the stub keeps the stored
        // file.
        Cloud.StoredFile stored = server.cloud.files.get(upload.json.getJSONArray("data").getJSONObject(0).getString("fileId"));
        assertArrayEquals(content, stored.bytes);
        assertEquals(file.getName(), stored.name);
        assertEquals("mfiles", stored.field);
        assertEquals("zhangsan", stored.creator);
        assertEquals("t1", stored.tenantId);
    }

    /**
     * Builds login form fields with a fixed device id and app name; only the username and password
     * vary.
     */
    private static RequestParams login(String username, String password) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        params.put("devId", "test-device");
        params.put("appName", "njwl");
        return params;
    }
}
