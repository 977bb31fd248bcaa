/*
 * Robolectric tests that drive HttpRequester against the shared test server, a small JDK
 * HttpServer that sends malformed or failing replies, and a port with nothing listening. Each test
 * gives HttpRequester a Callback that records 0 on success or the failure code in a list. It then
 * idles the main looper through until() until that code and the expected toast or dialog state
 * appear. The static URLs come from the class setup, so it must run before any test.
 */
package com.fenvitro.bwc.common2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.login.LoginActivity;
import com.fenvitro.bwc.login.StartActivity;
import com.fenvitro.bwc.login.StartActivityTest;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import stubserver.StubServer;

import static com.fenvitro.bwc.login.StartActivityTest.next;
import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the session end on code 99, and the failure codes and toasts of HttpAsynPostRequest; job 21: a download. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    /**
     * Held statically so that stop() can shut it down after the last test.
     */
    private static HttpServer bad;
    private static String badUrl;
    /**
     * Points at a port whose socket has already been closed, so nothing listens there and requests
     * to it fail to connect.
     */
    private static String deadUrl;

    /** A server that answers /error with 500, /html, /nocode and /empty with such 200 bodies, /short with 10 of 100 bytes. */
    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
        // chosen port is read back below.
        bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only /html and /nocode get a body; /empty, /short and /error fall through to the
            // empty string.
            String body = path.equals("/html") ? "<html></html>" : path.equals("/nocode") ? "{\"msg\":\"\"}" : "";
            // A length of -1 tells HttpServer there is no body. /short declares 100 bytes but only
            // 10 are written before close, so the client sees a transfer cut short rather than an
            // error status.
            ex.sendResponseHeaders(path.equals("/error") ? 500 : 200, path.equals("/short") ? 100 : body.isEmpty() ? -1 : body.length());
            ex.getResponseBody().write(path.equals("/short") ? new byte[10] : body.getBytes());
            ex.getResponseBody().flush();
            ex.close();
        });
        bad.start();
        // The trailing slash lets the cases append a path such as "html" directly.
        badUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
        // try-with-resources frees the port as soon as its number is taken.
        try (ServerSocket closed = new ServerSocket(0)) {
            deadUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    @AfterClass
    public static void stop() {
        bad.stop(0);
    }

    /**
     * Failure codes in these tests are 1, -1 or -2, so the 0 added on success cannot be mistaken
     * for a failure.
     */
    private static HttpRequester.Callback into(List<Integer> codes) {
        return new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                codes.add(0);
            }

            @Override
            public void onFailure(int code) {
                codes.add(code);
            }
        };
    }

    @Test
    public void unknownUtokenEndsTheSession() throws Exception {
        JSONObject user = TestServer.signIn();
        // A utoken the server does not know, saved where the launcher restores the user from, so
        // MainActivity's first request carries it.
        user.put("utoken", "unknown");
        App.preferences.edit().putString("user_info", user.toJSONString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartActivityTest.launch()).setup().get();

        // The rejected token sends the app back to StartActivity before any login screen.
        Intent start = next();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity.class, start).setup();
        until(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The saved user must be gone and MainActivity finishing before StartActivity, with
        // nothing saved, opens LoginActivity.
        assertFalse(App.preferences.contains("user_info"));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void failuresGiveTheirCodeAndToast() throws Exception {
        HttpRequester http = new HttpRequester(Robolectric.buildActivity(LoginActivity.class).setup().get());
        List<Integer> codes = new CopyOnWriteArrayList<>();
        HttpRequester.Callback callback = into(codes);
        // Each row is URL, expected callback code and expected toast. For example, the real login
        // URL with an unregistered phone returns code 1 and the server's message. The three bad
        // 200 bodies all map to -1 with one toast, and the 500 maps to -1 with another.
        String[][] cases = {
                {Urls.baseUrl + Urls.loginUrl, "1", "该手机号未注册"},
                {badUrl + "empty", "-1", "返回的数据类型有误"},
                {badUrl + "html", "-1", "返回的数据类型有误"},
                {badUrl + "nocode", "-1", "返回的数据类型有误"},
                {badUrl + "error", "-1", "请求服务器失败"}};
        for (String[] c : cases) {
            // A fresh phone for each case, so the real login always meets an unregistered number.
            FormBody.Builder form = new FormBody.Builder().add("cus_login", TestServer.newPhone()).add("cus_pass", "1");
            http.HttpAsynPostRequest(c[0], form, true, callback);
            // Both the callback and the toast come from the reply posted to the main looper, so
            // the test waits for both.
            until(() -> codes.size() == 1 && c[2].equals(ShadowToast.getTextOfLatestToast()));
            // remove(0) empties the list, so the next case's size() == 1 check waits for that
            // case's own callback.
            assertEquals(Integer.valueOf(c[1]), codes.remove(0));
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network HttpRequester takes its offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        http.HttpAsynPostRequest(Urls.baseUrl + Urls.loginUrl, new FormBody.Builder(), true, callback);
        // No until() here: the toast and the -2 code are checked at once, so this path answers
        // without any request.
        assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(-2), codes.get(0));
    }

    /** The upload token request fails (no JSON, no server): the dialog closes with a toast and onFailure(-1). */
    @Test
    public void uploadTokenFailureClosesTheDialog() throws Exception {
        HttpRequester http = new HttpRequester(Robolectric.buildActivity(LoginActivity.class).setup().get());
        File image = new File(App.cacheDir, "token.png");
        // A 10-byte file is enough to start an upload; only the token request is under test.
        Files.write(image.toPath(), new byte[10]);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        try {
            for (String[] c : new String[][]{{badUrl, "返回的数据类型有误"}, {deadUrl, "请求服务器失败"}}) {
                // Moves the token request to the bad server's root (an empty 200 body) and then to
                // the closed port.
                Urls.baseUrl = c[0];
                http.uploadFilesToQiniu(Collections.singletonList(image), new FormBody.Builder(), true, into(codes));
                // The progress dialog the upload just opened, captured before the failure closes
                // it.
                Dialog progress = ShadowDialog.getLatestDialog();
                // startsWith is used, so only the beginning of the toast text is checked.
                until(() -> codes.size() == 1 && !progress.isShowing() && ShadowToast.getTextOfLatestToast().startsWith(c[1]));
                assertEquals(Integer.valueOf(-1), codes.remove(0));
            }
        } finally {
            // Runs even when an assertion fails, so later tests get TestServer.get() called after
            // baseUrl was changed.
            TestServer.get();
        }
    }

    /** Each failure (error status, broken transfer, no server) closes the dialog with onFailure(-1); then a good download. */
    @Test
    public void downloadWritesTheFileOrFailsWithTheDialogClosed() throws Exception {
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "proof.png");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The good seed file comes last, so whatever the failed attempts left at path is
        // overwritten before the final byte check.
        String[] urls = {badUrl + "error", badUrl + "short", deadUrl, TestServer.get().url() + "seed/proof.png"};
        for (String url : urls) {
            List<Integer> codes = new CopyOnWriteArrayList<>();
            new HttpRequester(screen).downloadFile(url, path.getPath(), into(codes));
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog is already showing when downloadFile returns, before any reply.
            assertTrue(progress.isShowing());
            until(() -> codes.size() == 1 && !progress.isShowing());
            // url == urls[3] compares references, which holds because url is that same array
            // element; only the seed download expects 0.
            assertEquals(url == urls[3] ? 0 : -1, (int) codes.get(0));
        }
        // The saved file must match the stub server's seed resource byte for byte, proving the
        // last download wrote the whole body.
        assertArrayEquals(StubServer.class.getResourceAsStream("/stubserver/seed/proof.png").readAllBytes(), Files.readAllBytes(path.toPath()));
    }
}
