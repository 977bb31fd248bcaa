/*
 * A shared test helper that starts one StubServer on a free port, points the app at it, and offers
 * shortcuts that act on it directly over HTTP: posting forms, registering a phone number with a
 * fixed password, and signing a fresh user into the app's saved state. synchronized on get and
 * newPhone guards the static server and the counter.
 */
package com.fenvitro.bwc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.main.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** One StubServer per JVM on a free port, with Urls.baseUrl and bwc.server pointed at it; call get() from @BeforeClass, before the Application is created (App builds its upload zone from Urls.baseUrl). */
public final class TestServer {
    private static StubServer server;
    private static int phones;

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The system property is set only on the first start, while Urls.baseUrl is reassigned
            // on every call, so a test that changed baseUrl gets it back.
            System.setProperty("bwc.server", server.url());
        }
        Urls.baseUrl = server.url();
        return server;
    }

    /** A phone number no test has used yet. */
    public static synchronized String newPhone() {
        // The number is a base plus a time-derived part times 100 plus the counter. For nanoTime %
        // 1000000 of 123456 and a counter of 3, it is 13800000000 + 12345600 + 3 = 13812345603.
        return String.valueOf(13800000000L + System.nanoTime() % 1000000 * 100 + phones++);
    }

    /** Posts a form straight to the stand-in, as a client other than the app; returns the whole reply. */
    public static JSONObject post(String path, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        // fields alternates names and values, so an odd count throws
        // ArrayIndexOutOfBoundsException. Only the values are URL-encoded.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(get().url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers the phone with password "123456" and logs it in on the stand-in; returns the user. */
    public static JSONObject register(String phone) throws IOException {
        post(Urls.sendSmsUrl, "cus_login", phone);
        // lastCode reads the code produced by the send_sms post just before this call, so the two
        // posts must run in this order.
        post(Urls.registerUrl, "nickname", "测试" + phone.substring(7), "cus_login", phone, "cus_pass", "123456",
                "code", get().lastCode(phone));
        return post(Urls.loginUrl, "cus_login", phone, "cus_pass", "123456").getJSONObject("data");
    }

    /** A new user, saved and restored the way StartActivity does after a login. */
    public static JSONObject signIn() throws IOException {
        JSONObject user = register(newPhone());
        // commit writes synchronously, so the saved user_info is in place before setData runs and
        // before any screen reads it.
        App.preferences.edit().putString("user_info", user.toJSONString()).commit();
        UserInfo.getInstance().setData(user);
        return user;
    }
}
