/*
 * Drives WebServiceClient against an HttpServer on a free local port, which records each request
 * and answers with JSON that the test has queued. A proxy records every listener callback. A fixed
 * user ID, secret and token go into shared preferences before the session is made, and the first
 * test expects those values back in the credentials. The tests cover the signed form body and how
 * the error code in the body picks success, failure or logout. They also cover
 * ProgressiveFileEntity's offset and progress reporting, which needs no server.
 */
package com.norraria.lib.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norraria.GridApplication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sends real requests through WebServiceClient to a local server on 127.0.0.1 (ephemeral port).
 * QuietApp keeps GridApplication (needed by ALog) from starting its own session at the default endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebLayerTest.QuietApp.class)
public class WebLayerTest {

    public static class QuietApp extends GridApplication {
        /**
         * An empty onCreate means the application does none of its own start-up, so setUp creates
         * and shares the session itself.
         */
        @Override
        public void onCreate() {
        }
    }

    private HttpServer server;
    /**
     * The handler hands out these answers in order, one per request, so each test queues its
     * answer before making the call; with the queue empty, poll gives null and the handler throws.
     */
    private final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<String>();
    /**
     * Each entry is the request path, a space, then the raw form body; entries are added on server
     * threads, hence the lock.
     */
    private final List<String> bodies = new ArrayList<String>();
    private final List<String> calls = new ArrayList<String>();
    private final List<Object[]> callArgs = new ArrayList<Object[]>();
    private WebServiceClient client;
    private DeviceObject device;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", (HttpExchange ex) -> {
            synchronized (bodies) {
                bodies.add(ex.getRequestURI().getPath() + " " + new String(readAll(ex.getRequestBody()), "UTF-8"));
            }
            byte[] out = replies.poll().getBytes("UTF-8");
            // The status is 200 every time, so success or failure can only come from the error
            // code in the JSON body.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();

        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(WebSession.GLOBAL_PREFS, Context.MODE_PRIVATE).edit()
                .putString("userID", "7").putString("sessionID", "s3cret").putString("accTok", "tok").commit();
        WebSession session = new WebSession("http://127.0.0.1:" + server.getAddress().getPort() + "/api/", ctx);
        WebSession.setSharedSession(session);
        client = new WebServiceClient(session);
        // The dynamic proxy implements every listener method by recording its name and arguments,
        // so calls and callArgs grow together and share indexes.
        client.setListener((WebServiceClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebServiceClientListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    callArgs.add(args);
                    return null;
                }));
        device = new DeviceObject();
        device.setComputerID("42");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void signedRequestSendsVersionCredentialsAndPayloadWithSignature() throws Exception {
        replies.add("{\"result\":{},\"error\":{\"code\":200,\"message\":\"OK\"}}");
        client.getDeviceInfo(device);
        awaitCall("gotDeviceInfo");

        String body = bodies.get(0);
        assertTrue(body.startsWith("/api/device/info "));
        Map<String, String> form = new HashMap<String, String>();
        // The body is form-encoded: split at & into pairs, then at the first = only, so that a
        // value may itself contain =, then URL-decode the value.
        for (String pair : body.substring(body.indexOf(' ') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("1.0.0", form.get("version"));
        assertEquals("{\"device_id\":\"42\"}", form.get("payload"));
        JsonObject creds = JsonParser.parseString(form.get("credentials")).getAsJsonObject();
        assertEquals("tok", creds.get("access_token").getAsString());
        int time = creds.get("time").getAsInt();
        // The expected signature is md5 of secret, dash, user ID plus time added as numbers,
        // colon, md5 of the payload text; with time 1000 the outer input is s3cret-1007: followed
        // by the payload's hash.
        assertEquals(md5("s3cret-" + (7 + time) + ":" + md5(form.get("payload"))),
                creds.get("signature").getAsString());
    }

    @Test
    public void onlyErrorCode200IsSuccessAnd401InTheBodyLogsOut() throws Exception {
        replies.add("{\"result\":{\"last_backup\":\"Tue, 15 Nov 2022 08:12:31 GMT\"},\"error\":{\"code\":200}}");
        client.getDeviceInfo(device);
        awaitCall("gotDeviceInfo");
        // Argument 1 of gotDeviceInfo is the response; its last_backup text must come back parsed
        // into a Date at exactly that instant in epoch milliseconds.
        assertEquals(1668499951000L, ((DeviceInfoFlowResponse) callArgs.get(0)[1]).getLast_backup().getTime());

        replies.add("{\"result\":{},\"error\":{\"code\":500,\"message\":\"no\"}}");
        client.getDeviceInfo(device);
        awaitCall("failedToGetDeviceInfo");
        // Error code 500 in the body must lead to the failure callback but no logout.
        assertFalse(calls.contains("triggerLogout"));

        replies.add("{\"result\":null,\"error\":{\"code\":401,\"message\":\"expired\"}}");
        client.getDeviceInfo(device);
        awaitCall("triggerLogout");
        // The index of triggerLogout in calls finds its arguments in callArgs; its first argument
        // must be false.
        assertEquals(Boolean.FALSE, callArgs.get(calls.indexOf("triggerLogout"))[0]);
    }

    @Test
    public void progressiveFileEntitySendsFromTheOffsetAndReportsDeltas() throws Exception {
        File f = File.createTempFile("upload", ".bin");
        byte[] data = new byte[20000];
        // The bytes count up and wrap every 256, so content read from offset 0 instead of 5000
        // would not match.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(data);
        fos.close();

        final long[] reported = new long[1];
        ProgressiveFileEntity entity = new ProgressiveFileEntity(f, "", new UploadProgressListener() {
            public void uploadProgressed(long bytes) {
                reported[0] += bytes;
            }
        }, 5000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        assertEquals(15000, entity.getContentLength());
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 5000, 20000), out.toByteArray());
        assertEquals(15000, reported[0]);
        f.delete();
    }

    private void awaitCall(String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!calls.contains(name) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Unlike SignInTest's await, this fails at the 10 s deadline and lists the callbacks seen
        // so far.
        assertTrue(name + " not called; calls: " + calls, calls.contains(name));
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // Pads to 32 hex digits, because BigInteger drops leading zeros that an md5 hex string
        // keeps.
        return String.format("%032x", new BigInteger(1, d));
    }
}
