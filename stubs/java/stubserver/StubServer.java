/*
 * Stand-in for the app's server, which is not part of this project: answers every endpoint in
 * com.fenvitro.bwc.api.Urls plus the Qiniu SDK's form upload, on 127.0.0.1 only, with users,
 * platforms (seeded from platforms.csv), orders, forwards, messages, feedback and uploaded files
 * kept in memory. The SMS gateway is replaced by printing each code and by lastCode(phone).
 * The back office is replaced by /admin/advance?tid=N[&to=S] and /admin/authnum?id=N&authnum=M.
 * Start: java stubserver.StubServer [port] (default 8080).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    private static final String ACCESS_KEY = "stub-access-key";
    private static final String SECRET_KEY = "stub-secret-key";
    private static final String BUCKET = "bwc";
    private static final int ORDER_PAGE = 10, MEMBER_PAGE = 6, ROW_PAGE = 5;
    /** The back office's moves: from each status, the statuses it may go to (the first is the default). */
    private static final Map<String, String> MOVES = new HashMap<>();
    private static final Map<String, String> NOTICES = new HashMap<>();

    static {
        MOVES.put("0", "1");
        MOVES.put("1", "2");
        MOVES.put("2", "43");
        MOVES.put("4", "5");
        NOTICES.put("0", "您的订单%s已提交，请尽快付款");
        NOTICES.put("1", "您的订单%s已付款，正在财务审核");
        NOTICES.put("2", "您的订单%s正在广告审核");
        NOTICES.put("3", "您的订单%s需要修改，请重新编辑");
        NOTICES.put("4", "您的订单%s已推送给所选平台");
        NOTICES.put("5", "您的订单%s已结束");
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>(); // by phone
    private final Map<String, String> codes = new HashMap<>(); // phone -> last SMS code
    private final Map<String, User> sessions = new HashMap<>(); // utoken -> user
    private final Map<String, Platform> platforms = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Forward> forwards = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> uploadKeys = new HashMap<>(); // key -> {cus_id, act}
    private int nextId = 1;

    private static class User {
        String id, phone, pass, nickname, avatar = "", sex = "0", region = "";
    }

    private static class Platform {
        String id, name, pro, city, authtime, avatar, video;
        int authnum;
    }

    private static class Order {
        int tid;
        String no, userId, money, status = "0", isAllow = "0", content;
        String startdate, enddate, starttime, endtime;
        int fansnum;
        List<Platform> platforms;
        List<String> imgs;
    }

    private static class Forward {
        int id, tid, fansnum;
        Platform platform;
        String verifyStatus = "0", verifyTime, passTime = "";
    }

    private static class Message {
        int id;
        String userId, content, time, status, isRead = "0";
    }

    /** An answer with a non-zero code; msg is what the app toasts. */
    public static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(executor);
        loadPlatforms();
    }

    /** Starts a server on the port (0 picks a free one). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:port/", the value for Urls.baseUrl. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The last SMS code made for the phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Moves order tid as the back office would: to the default next status, or to "to" when given. */
    public synchronized String advance(String tid, String to) {
        Order o = null;
        for (Order each : orders) {
            if (String.valueOf(each.tid).equals(tid)) {
                o = each;
            }
        }
        if (o == null) {
            throw fail("订单不存在");
        }
        String moves = MOVES.get(o.status);
        String next = empty(to) && moves != null ? moves.substring(0, 1) : to;
        if (moves == null) {
            throw fail("订单状态" + o.status + "不能由后台推进");
        } else if (next.length() != 1 || !moves.contains(next)) {
            throw fail("订单不能从状态" + o.status + "改为" + next);
        }
        move(o, next);
        return next;
    }

    /** Changes a platform's head count, and with it the price of any order that picks it. */
    public synchronized void setAuthnum(String id, int authnum) {
        platform(id).authnum = authnum;
    }

    /** The bytes kept under an upload key, or null. */
    public synchronized byte[] keptFile(String key) {
        return files.get(key);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on " + server.url());
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.equals("/index.php")) {
                Map<String, String> params = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                sendJson(ex, 200, envelope(query.get("g") + "/" + query.get("m") + "/" + query.get("a"), params));
            } else if (path.startsWith("/admin/")) {
                query.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                sendJson(ex, 200, envelope(path.substring(1), query));
            } else if (path.equals("/") && "POST".equals(ex.getRequestMethod()) && type != null
                    && type.startsWith("multipart/form-data")) {
                upload(ex, multipart(readAll(ex.getRequestBody()), type));
            } else if ("GET".equals(ex.getRequestMethod())) {
                byte[] body = file(path.substring(1));
                if (body == null) {
                    sendJson(ex, 404, new JSONObject(Collections.<String, Object>singletonMap("error", "file not found")));
                } else {
                    send(ex, 200, "application/octet-stream", body);
                }
            } else {
                sendJson(ex, 404, new JSONObject(Collections.<String, Object>singletonMap("error", "not found")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, new JSONObject(Collections.<String, Object>singletonMap("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private JSONObject envelope(String endpoint, Map<String, String> params) {
        JSONObject reply = new JSONObject(true);
        try {
            JSONObject data;
            synchronized (this) {
                data = call(endpoint, params);
            }
            reply.put("code", 0);
            reply.put("msg", "成功");
            reply.put("data", data);
        } catch (Fail f) {
            reply.put("code", f.code);
            reply.put("msg", f.getMessage());
            reply.put("data", new JSONObject());
        }
        return reply;
    }

    private JSONObject call(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "api/customer/send_sms":
                return sendSms(p, false);
            case "api/customer/repass_send_sms":
                return sendSms(p, true);
            case "api/customer/register":
                return register(p);
            case "api/customer/login":
                return login(p);
            case "api/customer/repass_verify":
                checkCode(known(need(p, "cus_login", "请输入手机号")).phone, p.get("code"));
                return new JSONObject();
            case "api/customer/repass_reset":
                return resetPassword(p);
            case "api/customer/user_set":
                return userSet(user(p), p);
            case "api/customer/error_log":
                return errorLog(user(p), p);
            case "api/customer/message_list":
                return messageList(user(p), p);
            case "api/task/task_list":
                return taskList(user(p), p);
            case "api/task/task_info":
                return orderJson(order(user(p), p));
            case "api/task/edit_task":
                return editTask(order(user(p), p), p);
            case "api/task/create_task":
                return createTask(user(p), p);
            case "api/task/get_member":
                return getMember(user(p), p);
            case "api/task/get_money":
                user(p);
                return result("money", price(platformList(p.get("uids"))));
            case "api/task/do_list":
                return doList(order(user(p), p), p);
            case "api/task/auth_user_list":
                return authUserList(order(user(p), p), p);
            case "api/task/get_auth_img":
                return authImg(order(user(p), p), p);
            case "api/task/get_auth_video":
                return authVideo(order(user(p), p), p);
            case "api/task/user_list":
                return userList(order(user(p), p), p);
            case "upload/upload/qiniu_uptoken":
                return upToken(user(p), p);
            case "admin/advance":
                return result("status", advance(p.get("tid"), p.get("to")));
            case "admin/authnum":
                setAuthnum(p.get("id"), number(p.get("authnum")));
                return platformJson(platform(p.get("id")), true);
            default:
                throw new Fail(404, "接口不存在");
        }
    }

    // ---- accounts ----

    private JSONObject sendSms(Map<String, String> p, boolean reset) {
        String phone = need(p, "cus_login", "请输入手机号");
        if (reset) {
            known(phone);
        } else if (users.containsKey(phone)) {
            throw fail("该手机号已注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[短信] " + phone + " 的验证码：" + code);
        return new JSONObject();
    }

    private JSONObject register(Map<String, String> p) {
        for (String field : new String[]{"nickname", "cus_login", "cus_pass", "code"}) {
            need(p, field, "请填写完整信息");
        }
        String phone = p.get("cus_login");
        if (users.containsKey(phone)) {
            throw fail("该手机号已注册");
        }
        checkCode(phone, p.get("code"));
        codes.remove(phone);
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.phone = phone;
        u.pass = p.get("cus_pass");
        u.nickname = p.get("nickname");
        users.put(phone, u);
        return result("cus_id", u.id);
    }

    private JSONObject login(Map<String, String> p) {
        User u = known(need(p, "cus_login", "请输入手机号"));
        if (!u.pass.equals(need(p, "cus_pass", "请输入密码"))) {
            throw fail("密码错误");
        }
        String utoken = UUID.randomUUID().toString().replace("-", "");
        sessions.put(utoken, u);
        JSONObject data = userJson(u);
        data.put("utoken", utoken);
        return data;
    }

    private JSONObject resetPassword(Map<String, String> p) {
        User u = known(need(p, "cus_login", "请输入手机号"));
        checkCode(u.phone, p.get("code"));
        u.pass = need(p, "cus_pass", "请输入新密码");
        codes.remove(u.phone);
        return new JSONObject();
    }

    private JSONObject userSet(User u, Map<String, String> p) {
        boolean changed = false;
        if (!empty(p.get("nickname"))) {
            u.nickname = p.get("nickname");
            changed = true;
        }
        if (!empty(p.get("sex"))) {
            u.sex = p.get("sex");
            changed = true;
        }
        if (!empty(p.get("region"))) {
            u.region = p.get("region");
            changed = true;
        }
        if (!changed) {
            throw fail("没有要修改的内容");
        }
        return userJson(u);
    }

    private JSONObject errorLog(User u, Map<String, String> p) {
        JSONObject entry = new JSONObject();
        for (String field : new String[]{"device_name", "content", "app_version", "device_version", "times"}) {
            entry.put(field, p.get(field));
        }
        need(p, "content", "请填写反馈内容");
        entry.put("cus_id", u.id);
        entry.put("time", now());
        feedback.add(entry);
        return new JSONObject();
    }

    private JSONObject messageList(User u, Map<String, String> p) {
        int lastId = number(p.get("lastid"));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && rows.size() < ROW_PAGE; i--) {
            Message m = messages.get(i);
            if (m.userId.equals(u.id) && (lastId == 0 || m.id < lastId)) {
                JSONObject row = new JSONObject(true);
                row.put("id", String.valueOf(m.id));
                row.put("content", m.content);
                row.put("time", m.time);
                row.put("status", m.status);
                row.put("is_read", m.isRead);
                rows.add(row);
                m.isRead = "1";
            }
        }
        return result("result", rows);
    }

    // ---- orders ----

    private JSONObject taskList(User u, Map<String, String> p) {
        int lastId = number(p.get("lastid"));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0 && rows.size() < ORDER_PAGE; i--) {
            Order o = orders.get(i);
            if (o.userId.equals(u.id) && (lastId == 0 || o.tid < lastId)) {
                rows.add(orderJson(o));
            }
        }
        return result("result", rows);
    }

    private JSONObject createTask(User u, Map<String, String> p) {
        List<Platform> chosen = platformList(p.get("uids"));
        String content = need(p, "content", "请填写内容");
        for (String field : new String[]{"startdate", "enddate", "starttime", "endtime"}) {
            need(p, field, "请选择转发日期和时间");
        }
        String price = price(chosen);
        if (!samePrice(p.get("money"), price)) {
            return result("newmoney", price);
        }
        Order o = new Order();
        o.tid = nextId++;
        o.no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", o.tid);
        o.userId = u.id;
        o.money = price;
        o.content = content;
        o.startdate = p.get("startdate");
        o.enddate = p.get("enddate");
        o.starttime = p.get("starttime");
        o.endtime = p.get("endtime");
        o.platforms = chosen;
        for (Platform pl : chosen) {
            o.fansnum += pl.authnum;
        }
        o.imgs = strings(p.get("imgs"));
        orders.add(o);
        notice(o);
        JSONObject data = result("tid", String.valueOf(o.tid));
        data.put("order", o.no);
        data.put("money", o.money);
        return data;
    }

    /** Only an order the back office sent back (status "3") can be edited; it then goes to 广告审核 again. */
    private JSONObject editTask(Order o, Map<String, String> p) {
        if (!o.status.equals("3")) {
            throw fail("订单当前状态不能修改");
        }
        o.content = need(p, "content", "请填写内容");
        if (!empty(p.get("imgs"))) {
            o.imgs = strings(p.get("imgs"));
        }
        move(o, "2");
        return orderJson(o);
    }

    private void move(Order o, String status) {
        o.status = status;
        if (status.equals("4")) {
            for (Platform pl : o.platforms) {
                Forward f = new Forward();
                f.id = nextId++;
                f.tid = o.tid;
                f.platform = pl;
                f.fansnum = pl.authnum;
                f.verifyTime = now();
                forwards.add(f);
            }
            o.isAllow = "1";
        } else if (status.equals("5")) {
            for (Forward f : forwards(o)) {
                f.verifyStatus = "1";
                f.passTime = now();
            }
        }
        notice(o);
    }

    private void notice(Order o) {
        Message m = new Message();
        m.id = nextId++;
        m.userId = o.userId;
        m.status = o.status;
        m.content = String.format(NOTICES.get(o.status), o.no);
        m.time = now();
        messages.add(m);
    }

    private JSONObject orderJson(Order o) {
        List<Forward> done = forwards(o);
        int doneFans = 0;
        for (Forward f : done) {
            doneFans += f.fansnum;
        }
        JSONObject row = new JSONObject(true);
        row.put("tid", String.valueOf(o.tid));
        row.put("order", o.no);
        row.put("usernum", String.valueOf(o.platforms.size()));
        row.put("fansnum", String.valueOf(o.fansnum));
        row.put("money", o.money);
        row.put("balance", o.money);
        row.put("status", o.status);
        row.put("imgs", o.imgs);
        row.put("content", o.content);
        row.put("do_usernum", String.valueOf(done.size()));
        row.put("do_fansnum", String.valueOf(doneFans));
        row.put("is_allow", o.isAllow);
        return row;
    }

    // ---- platforms and forwards ----

    private JSONObject getMember(User u, Map<String, String> p) {
        int[] range = range(p.get("num"));
        String pro = p.get("pro"), city = p.get("city");
        List<JSONObject> rows = new ArrayList<>();
        for (Platform pl : platforms.values()) {
            if ((empty(pro) || pl.pro.equals(pro)) && (empty(city) || pl.city.equals(city))
                    && pl.authnum >= range[0] && pl.authnum < range[1]) {
                rows.add(platformJson(pl, false));
            }
        }
        return page(rows, p.get("page"), MEMBER_PAGE);
    }

    /** The head-count filter of R.array.platform_nums: "" any, "N以下" below N, "A-B" from A to below B, "N以上" N and more. */
    private static int[] range(String num) {
        if (empty(num)) {
            return new int[]{0, Integer.MAX_VALUE};
        }
        Matcher m = Pattern.compile("(\\d+)以下|(\\d+)-(\\d+)|(\\d+)以上").matcher(num.trim());
        if (!m.matches()) {
            throw fail("人数范围有误");
        }
        if (m.group(1) != null) {
            return new int[]{0, Integer.parseInt(m.group(1))};
        } else if (m.group(2) != null) {
            return new int[]{Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        }
        return new int[]{Integer.parseInt(m.group(4)), Integer.MAX_VALUE};
    }

    /** The price rule: 0.01 yuan per head, the sum of the chosen platforms' authnum. */
    private static String price(List<Platform> chosen) {
        long heads = 0;
        for (Platform pl : chosen) {
            heads += pl.authnum;
        }
        return BigDecimal.valueOf(heads, 2).toPlainString();
    }

    private static boolean samePrice(String money, String price) {
        try {
            return money != null && new BigDecimal(money.trim()).compareTo(new BigDecimal(price)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private JSONObject doList(Order o, Map<String, String> p) {
        List<JSONObject> rows = new ArrayList<>();
        for (Forward f : forwards(o)) {
            JSONObject row = platformRow(f.platform);
            row.put("fansnum", String.valueOf(f.fansnum));
            row.put("verify_time", f.verifyTime);
            rows.add(row);
        }
        return page(rows, p.get("page"), ROW_PAGE);
    }

    private JSONObject authUserList(Order o, Map<String, String> p) {
        List<JSONObject> rows = new ArrayList<>();
        for (Platform pl : o.platforms) {
            JSONObject row = platformRow(pl);
            row.put("authnum", String.valueOf(pl.authnum));
            row.put("authtime", pl.authtime);
            rows.add(row);
        }
        return page(rows, p.get("page"), ROW_PAGE);
    }

    private JSONObject authImg(Order o, Map<String, String> p) {
        for (Forward f : forwards(o)) {
            if (f.platform.id.equals(p.get("uid"))) {
                JSONObject data = platformRow(f.platform);
                data.put("authfile", url("seed/proof.png"));
                data.put("authnum", String.valueOf(f.fansnum));
                data.put("verify_time", f.verifyTime);
                data.put("pass_time", f.passTime);
                return data;
            }
        }
        throw fail("该平台暂无转发记录");
    }

    private JSONObject authVideo(Order o, Map<String, String> p) {
        for (Platform pl : o.platforms) {
            if (pl.id.equals(p.get("uid"))) {
                return result("authfile", url(pl.video));
            }
        }
        throw fail("该平台不在订单中");
    }

    private JSONObject userList(Order o, Map<String, String> p) {
        int lastId = number(p.get("lastid"));
        List<JSONObject> rows = new ArrayList<>();
        for (Forward f : forwards(o)) {
            if (f.id > lastId && rows.size() < ROW_PAGE) {
                JSONObject row = platformRow(f.platform);
                row.put("id", String.valueOf(f.id));
                row.put("fansnum", String.valueOf(f.fansnum));
                row.put("verify_status", f.verifyStatus);
                rows.add(row);
            }
        }
        return result("result", rows);
    }

    private List<Forward> forwards(Order o) {
        List<Forward> list = new ArrayList<>();
        for (Forward f : forwards) {
            if (f.tid == o.tid) {
                list.add(f);
            }
        }
        return list;
    }

    private JSONObject platformRow(Platform pl) {
        JSONObject row = new JSONObject(true);
        row.put("uid", pl.id);
        row.put("avatar", url(pl.avatar));
        row.put("user_nicename", pl.name);
        return row;
    }

    private JSONObject platformJson(Platform pl, boolean withRegion) {
        JSONObject row = new JSONObject(true);
        row.put("id", pl.id);
        row.put("user_nicename", pl.name);
        row.put("avatar", url(pl.avatar));
        row.put("authnum", String.valueOf(pl.authnum));
        row.put("authtime", pl.authtime);
        if (withRegion) {
            row.put("pro", pl.pro);
            row.put("city", pl.city);
        }
        return row;
    }

    /** One page of rows from the token (the offset; "" or "0" first): result, page (the next token), lastnum (rows after it). */
    private static JSONObject page(List<JSONObject> rows, String token, int size) {
        int from = Math.min(number(token), rows.size());
        int to = Math.min(from + size, rows.size());
        JSONObject data = result("result", new ArrayList<>(rows.subList(from, to)));
        data.put("page", String.valueOf(to));
        data.put("lastnum", String.valueOf(rows.size() - to));
        return data;
    }

    private void loadPlatforms() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/platforms.csv");
        if (in == null) {
            throw new IOException("stubserver/platforms.csv is not on the class path");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("id,")) {
                continue;
            }
            String[] f = line.split(",", -1);
            Platform pl = new Platform();
            pl.id = f[0].trim();
            pl.name = f[1].trim();
            pl.pro = f[2].trim();
            pl.city = f[3].trim();
            pl.authnum = Integer.parseInt(f[4].trim());
            pl.authtime = f[5].trim();
            pl.avatar = f[6].trim();
            pl.video = f[7].trim();
            platforms.put(pl.id, pl);
            nextId = Math.max(nextId, Integer.parseInt(pl.id) + 1);
        }
        reader.close();
    }

    // ---- uploads (the Qiniu stand-in) ----

    private JSONObject upToken(User u, Map<String, String> p) {
        String act = empty(p.get("act")) ? "file" : p.get("act");
        String key = act + "/" + UUID.randomUUID().toString().replace("-", "");
        uploadKeys.put(key, new String[]{u.id, act});
        JSONObject policy = new JSONObject(true);
        policy.put("scope", BUCKET + ":" + key);
        policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject data = result("name", key);
        data.put("uptoken", ACCESS_KEY + ":" + sign(encoded) + ":" + encoded);
        return data;
    }

    /** The SDK's form upload: parts file, key, token, crc32. Answers as Qiniu does, {"hash","key"} or {"error"}. */
    private void upload(HttpExchange ex, Map<String, byte[]> parts) throws Exception {
        byte[] file = parts.get("file");
        String token = text(parts.get("token")), key = text(parts.get("key")), crc = text(parts.get("crc32"));
        JSONObject policy = token == null ? null : policy(token);
        if (file == null || policy == null) {
            sendJson(ex, 401, new JSONObject(Collections.<String, Object>singletonMap("error", "bad token")));
            return;
        }
        String scope = policy.getString("scope");
        // With no key part, the key comes only from a scope of the form bucket:key, so a scope
        // naming just the bucket ends in "key doesn't match with scope" below; Qiniu instead
        // accepts such an upload and stores the file under its hash.
        if (key == null && scope.contains(":")) {
            key = scope.substring(scope.indexOf(':') + 1);
        }
        CRC32 crc32 = new CRC32();
        crc32.update(file);
        String error = null;
        if (key == null || (scope.contains(":") && !scope.equals(BUCKET + ":" + key)) || !scope.startsWith(BUCKET)) {
            error = "key doesn't match with scope";
        } else if (crc != null && !crc.equals(String.valueOf(crc32.getValue()))) {
            error = "crc32 not match";
        }
        if (error != null) {
            sendJson(ex, error.startsWith("key") ? 403 : 406, new JSONObject(Collections.<String, Object>singletonMap("error", error)));
            return;
        }
        synchronized (this) {
            files.put(key, file);
            String[] owner = uploadKeys.remove(key);
            if (owner != null && owner[1].equals("cus_set_avatar")) {
                for (User u : users.values()) {
                    if (u.id.equals(owner[0])) {
                        u.avatar = url(key);
                    }
                }
            }
        }
        JSONObject reply = new JSONObject(true);
        // The hash is the URL-safe Base64 of the file's plain SHA-1, unlike Qiniu, whose hash puts
        // a prefix byte before the SHA-1 and, for files over 4 MB, takes the SHA-1 of the blocks'
        // SHA-1s instead.
        reply.put("hash", Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(file)));
        reply.put("key", key);
        sendJson(ex, 200, reply);
    }

    /** The token's policy when the token was minted here and has not expired, else null. */
    private static JSONObject policy(String token) {
        String[] t = token.split(":");
        if (t.length != 3 || !t[0].equals(ACCESS_KEY) || !t[1].equals(sign(t[2]))) {
            return null;
        }
        try {
            JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8));
            return policy != null && policy.getString("scope") != null
                    && policy.getLongValue("deadline") >= System.currentTimeMillis() / 1000 ? policy : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A kept upload, or a seeded placeholder under seed/. */
    private byte[] file(String key) throws IOException {
        synchronized (this) {
            if (files.containsKey(key)) {
                return files.get(key);
            }
        }
        InputStream in = key.startsWith("seed/") && !key.contains("..") ? StubServer.class.getResourceAsStream("/stubserver/" + key) : null;
        return in == null ? null : readAll(in);
    }

    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the boundary's CRLF
            int headerEnd = indexOf(body, blank, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd);
            if (next < 0) {
                break;
            }
            Matcher n = name.matcher(new String(body, start, headerEnd - start, StandardCharsets.UTF_8));
            if (n.find()) {
                parts.put(n.group(1), Arrays.copyOfRange(body, headerEnd + blank.length, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- helpers ----

    private User user(Map<String, String> p) {
        User u = p.get("utoken") == null ? null : sessions.get(p.get("utoken"));
        if (u == null) {
            throw new Fail(99, "登录已过期，请重新登录");
        }
        return u;
    }

    private User known(String phone) {
        User u = users.get(phone);
        if (u == null) {
            throw fail("该手机号未注册");
        }
        return u;
    }

    private void checkCode(String phone, String code) {
        if (empty(code) || !code.equals(codes.get(phone))) {
            throw fail("验证码错误");
        }
    }

    private Order order(User u, Map<String, String> p) {
        for (Order o : orders) {
            if (String.valueOf(o.tid).equals(p.get("tid")) && o.userId.equals(u.id)) {
                return o;
            }
        }
        throw fail("订单不存在");
    }

    private Platform platform(String id) {
        Platform pl = id == null ? null : platforms.get(id);
        if (pl == null) {
            throw fail("平台不存在");
        }
        return pl;
    }

    /** The platforms of a JSON array of ids, e.g. ["3","8"]. */
    private List<Platform> platformList(String uids) {
        List<Platform> list = new ArrayList<>();
        for (String id : strings(uids)) {
            list.add(platform(id));
        }
        if (list.isEmpty()) {
            throw fail("请选择平台");
        }
        return list;
    }

    private static List<String> strings(String jsonArray) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = empty(jsonArray) ? new JSONArray() : JSON.parseArray(jsonArray);
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
        } catch (RuntimeException e) {
            throw fail("参数格式有误");
        }
        return list;
    }

    private JSONObject userJson(User u) {
        JSONObject data = new JSONObject(true);
        data.put("cus_id", u.id);
        data.put("cus_login", u.phone);
        data.put("nickname", u.nickname);
        data.put("avatar", u.avatar);
        data.put("sex", u.sex);
        data.put("region", u.region);
        return data;
    }

    private String url(String path) {
        return path.startsWith("http") ? path : url() + path;
    }

    private static String need(Map<String, String> p, String key, String msg) {
        if (empty(p.get(key))) {
            throw fail(msg);
        }
        return p.get(key);
    }

    private static int number(String s) {
        try {
            return empty(s) ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw fail("参数格式有误");
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Fail fail(String msg) {
        return new Fail(1, msg);
    }

    private static JSONObject result(String key, Object value) {
        JSONObject data = new JSONObject(true);
        data.put(key, value);
        return data;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        send(ex, status, "application/json", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
