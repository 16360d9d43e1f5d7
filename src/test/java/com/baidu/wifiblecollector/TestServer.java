/*
 * Connects Robolectric tests to a StubServer and to the app's own request flow. start launches the
 * server and points the app's URL and socket settings at it, so it must run before anything that
 * reads ServerUrls. reset clears static "instance" fields so singletons are rebuilt with the
 * current test's context. waitFor pumps the main looper while polling a condition. login replays
 * the app's send-code request and then its signed login request over OkHttp.
 */
package com.baidu.wifiblecollector;

import android.content.Context;
import android.util.Base64;

import com.baidu.wifiblecollector.net.RsaUtil;
import com.baidu.wifiblecollector.url.ServerUrls;

import stubs.server.StubServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Test helper: the stand-in server from stubs/server, with the app's settings pointed at it. */
public final class TestServer {

    private TestServer() {
    }

    /** Starts a fresh stand-in on free ports and points ServerUrls and ServerConfig at it. */
    public static StubServer start() throws Exception {
        // Port 0 for both listeners lets the system pick free ports, so tests never collide on a
        // fixed port; the chosen ports are read back on the next line.
        StubServer server = StubServer.start(0, 0, new File("stubs/server/data"), new File("target/stub-store"));
        AppRunner.pointAt("http://127.0.0.1:" + server.getHttpPort(), server.getSocketPort());
        return server;
    }

    /** Drops the named lazy singletons, which would keep a previous test's context. */
    public static void reset(Class<?>... singletons) {
        for (Class<?> c : singletons) {
            // Relies on each class keeping its singleton in a static field named instance.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets main-thread work posted by background network callbacks run before
            // the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is wall-clock time, not the looper's fake clock, because the server and
            // OkHttp run on real threads.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Signs in at the stand-in as LoginActivity does and returns the token. */
    public static String login(Context context, StubServer server, String phone) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The send-code call makes the server create a code for this phone, which codeFor reads
        // back below; the response body is closed unread.
        client.newCall(new Request.Builder().url(ServerUrls.sendCodeUrl + "phone=" + phone).build()).execute().close();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // Fields are joined in a fixed order with a fixed invite code, e.g.
        // "invite_code=ABCD1234&phone=13812345678&send_code=123456&time=<seconds>".
        String text = "invite_code=ABCD1234&phone=" + phone + "&send_code=" + server.codeFor(phone) + "&time=" + time;
        byte[] key = Base64.decode(RsaUtil.readPublicKeyPem(context), Base64.DEFAULT);
        String sign = Base64.encodeToString(RsaUtil.encryptWithPublicKey(text.getBytes(), key), Base64.NO_WRAP);
        // The Base64 signature can contain +, / and =, so it is URL-encoded before going into the
        // query.
        String url = ServerUrls.loginUrl + "sign=" + URLEncoder.encode(sign, "utf-8") + "&time=" + time;
        String body = client.newCall(new Request.Builder().url(url).build()).execute().body().string();
        // The token sits at data.token; a body without it throws JSONException.
        return new JSONObject(body).getJSONObject("data").getString("token");
    }
}
