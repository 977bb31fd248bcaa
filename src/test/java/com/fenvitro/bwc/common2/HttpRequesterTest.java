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
import java.nio.file.Files;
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

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    @Test
    public void unknownUtokenEndsTheSession() throws Exception {
        JSONObject user = TestServer.signIn();
        user.put("utoken", "unknown");
        App.preferences.edit().putString("user_info", user.toJSONString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartActivityTest.launch()).setup().get();

        Intent start = next();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity.class, start).setup();
        until(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(App.preferences.contains("user_info"));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void failuresGiveTheirCodeAndToast() throws Exception {
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/empty") ? 200 : 500, -1);
            ex.close();
        });
        bad.start();
        String badUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
        HttpRequester http = new HttpRequester(Robolectric.buildActivity(LoginActivity.class).setup().get());
        List<Integer> codes = new CopyOnWriteArrayList<>();
        HttpRequester.Callback callback = new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                codes.add(0);
            }

            @Override
            public void onFailure(int code) {
                codes.add(code);
            }
        };
        String[][] cases = {
                {Urls.baseUrl + Urls.loginUrl, "1", "该手机号未注册"},
                {badUrl + "empty", "-1", "返回的数据类型有误"},
                {badUrl + "error", "-1", "请求服务器失败"}};
        try {
            for (String[] c : cases) {
                FormBody.Builder form = new FormBody.Builder().add("cus_login", TestServer.newPhone()).add("cus_pass", "1");
                http.HttpAsynPostRequest(c[0], form, true, callback);
                until(() -> codes.size() == 1 && c[2].equals(ShadowToast.getTextOfLatestToast()));
                assertEquals(Integer.valueOf(c[1]), codes.remove(0));
            }
        } finally {
            bad.stop(0);
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        http.HttpAsynPostRequest(Urls.baseUrl + Urls.loginUrl, new FormBody.Builder(), true, callback);
        assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(-2), codes.get(0));
    }

    @Test
    public void downloadWritesTheFileAndCallsBack() throws Exception {
        String url = TestServer.get().url() + "seed/proof.png";
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "proof.png");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        new HttpRequester(screen).downloadFile(url, path.getPath(), new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                done[0] = true;
            }

            @Override
            public void onFailure(int code) {
            }
        });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        until(() -> done[0] && !progress.isShowing());
        assertArrayEquals(StubServer.class.getResourceAsStream("/stubserver/seed/proof.png").readAllBytes(), Files.readAllBytes(path.toPath()));
    }
}
