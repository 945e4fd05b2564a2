// Stand-in for the app's API server: users, SMS codes, sessions, orders, avatars and answers in memory; catalogue from catalog.json.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class StandInServer implements HttpHandler {
    private static final Gson GSON = new Gson();
    private static final int CODE_ERROR = 1;
    private static final int CODE_NOT_LOGIN = 401;
    private static final String[] CHART_NAMES = {"折线图", "柱状图", "饼图"};
    private static final Set<String> NEEDS_USER = Set.of("/UserApi/refresh", "/UserApi/update",
            "/UserApi/updatePassword", "/UserApi/uploadAvatar", "/ModuleApi/list", "/OrderApi/add",
            "/LibraryApi/list", "/LibraryApi/get", "/LibraryApi/recommend", "/RecordApi/submit",
            "/RecordApi/userLibRecords", "/RecordApi/standard");

    static class User {
        long id, createTime, updateTime;
        String nickname, phone, email, avatar;
        int sex, age, married, healthWeather;
        transient String password, invitationCode;
    }

    static class Order {
        long id, createTime, updateTime;
        String tradeNo;
        JsonObject module;
        int payState;
        transient long userId, moduleId;
    }

    /** One submit: the sums per factor and the StandardResult it answered. */
    static class Group {
        String token, endTime;
        long userId;
        Catalog.Library lib;
        Map<Long, Double> sums = new LinkedHashMap<>();
        JsonObject result;
        boolean abnormal;
    }

    /** Record.RecordAdd and Record as the app sends them (moduleId is not set by the app). */
    static class Add {
        long libraryId, factorId;
        List<Rec> recordList;
    }

    static class Rec {
        List<Integer> answerIndex;
        long questionId;
    }

    private final HttpServer server;
    private final Catalog catalog;
    private final Random random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();        // by phone
    private final Map<String, String> smsCodes = new HashMap<>();         // "register:phone" / "reset:phone"
    private final Map<String, String> lastSms = new HashMap<>();          // by phone
    private final Map<String, User> sessions = new HashMap<>();           // by SESSIONID
    private final Map<Long, Set<Long>> finishedFactors = new HashMap<>(); // by user id
    private final Map<String, byte[]> avatars = new HashMap<>();          // by path
    private final List<Order> orders = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private long userSeq = 1, orderSeq = 1, avatarSeq = 1;

    private StandInServer(Catalog catalog, int port) throws IOException {
        this.catalog = catalog;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(Catalog.load(), port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code "sent" to that phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    /** TEST ONLY, standing for the payment provider's notice: the order with this tradeNo is paid. */
    public synchronized void notifyPaid(String tradeNo) {
        for (Order o : orders) {
            if (o.tradeNo.equals(tradeNo)) o.payState = 1;
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in API server listening on http://127.0.0.1:" + s.getPort());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery(), new HashMap<>());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                if (path.startsWith("/avatar/") && avatars.containsKey(path)) {
                    byte[] image = avatars.get(path);
                    boolean png = image.length > 1 && image[0] == (byte) 0x89 && image[1] == 'P';
                    send(ex, 200, png ? "image/png" : "image/jpeg", image);
                } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                    send(ex, 200, "image/png", placeholderImage(path));
                } else if (path.equals("/ReportChart") || path.equals("/ReportChart/index.html")) {
                    String html = report(params, path.endsWith("index.html"));
                    send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                } else {
                    JsonObject reply = api(ex, path, params, body);
                    send(ex, reply == null ? 404 : 200, "application/json; charset=UTF-8",
                            GSON.toJson(reply == null ? error(404, "接口不存在") : reply).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=UTF-8",
                    GSON.toJson(error(500, "服务器错误")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject api(HttpExchange ex, String path, Map<String, String> p, byte[] body) {
        String token = sessionToken(ex);
        User user = token == null ? null : sessions.get(token);
        if (user == null && NEEDS_USER.contains(path)) {
            return error(CODE_NOT_LOGIN, "请先登录");
        }
        return switch (path) {
            case "/AlertApi/getAlert" -> reply(catalog.alert == null ? "" : catalog.alert, null);
            case "/UserApi/sendRegisterSms" -> sendSms(p.get("phone"), "register");
            case "/UserApi/sendResetSms" -> sendSms(p.get("phone"), "reset");
            case "/UserApi/register" -> register(ex, p);
            case "/UserApi/login" -> login(ex, p);
            case "/UserApi/refresh" -> reply("成功", user);
            case "/UserApi/update" -> update(user, body);
            case "/UserApi/updatePassword" -> updatePassword(user, p);
            case "/UserApi/resetPassword" -> resetPassword(p);
            case "/UserApi/uploadAvatar" -> uploadAvatar(user, body);
            case "/ModuleApi/list" -> {
                List<JsonObject> list = new ArrayList<>();
                for (Catalog.Module m : catalog.modules) list.add(moduleJson(m, user));
                yield listReply(list);
            }
            case "/OrderApi/add" -> addOrder(user, p);
            case "/LibraryApi/list" -> libraryList(user, p);
            case "/LibraryApi/get" -> {
                Catalog.Library lib = catalog.library(toLong(p.get("id")));
                yield lib == null ? error(CODE_ERROR, "问卷不存在") : reply("成功", libraryJson(lib, user));
            }
            case "/LibraryApi/recommend" -> {
                List<JsonObject> list = new ArrayList<>();
                for (Catalog.Library l : catalog.libraries) {
                    if (l.recommended && progress(user, l) < 100) list.add(libraryJson(l, user));
                }
                yield listReply(list);
            }
            case "/FactorApi/listByLib" -> {
                Catalog.Library lib = catalog.library(toLong(p.get("lib_id")));
                if (lib == null) yield error(CODE_ERROR, "问卷不存在");
                List<JsonObject> list = new ArrayList<>();
                for (Catalog.Factor f : lib.factors) list.add(factorJson(lib, f));
                yield listReply(list);
            }
            case "/RecordApi/submit" -> submit(user, body);
            case "/RecordApi/userLibRecords" -> userLibRecords(user, p);
            case "/RecordApi/standard" -> {
                for (Group g : groups) {
                    if (g.userId == user.id && g.token.equals(p.get("group_token"))) yield reply("成功", g.result);
                }
                yield error(CODE_ERROR, "没有找到该测评记录");
            }
            default -> null;
        };
    }

    // ---- account ----

    private JsonObject sendSms(String phone, String purpose) {
        if (!isPhone(phone)) return error(CODE_ERROR, "请输入正确的手机号码");
        boolean registered = users.containsKey(phone);
        if (purpose.equals("register") && registered) return error(CODE_ERROR, "该手机号已注册");
        if (purpose.equals("reset") && !registered) return error(CODE_ERROR, "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(purpose + ":" + phone, code);
        lastSms.put(phone, code);
        // No text message goes out here: the code is only printed to standard output and kept in
        // lastSms for lastSmsCode, where the real server sends it to the phone.
        System.out.println("[短信] 发送至 " + phone + "：您的验证码是 " + code + "，请勿告诉他人。");
        return reply("验证码已发送", null);
    }

    private JsonObject register(HttpExchange ex, Map<String, String> p) {
        String phone = p.get("phone");
        if (!isPhone(phone)) return error(CODE_ERROR, "请输入正确的手机号码");
        if (users.containsKey(phone)) return error(CODE_ERROR, "该手机号已注册");
        String code = p.get("sms_verify");
        if (code == null || !code.equals(smsCodes.get("register:" + phone))) return error(CODE_ERROR, "验证码错误");
        if (isEmpty(p.get("nickname"))) return error(CODE_ERROR, "请输入昵称");
        if (isEmpty(p.get("password"))) return error(CODE_ERROR, "请输入密码");
        smsCodes.remove("register:" + phone);
        User u = new User();
        u.id = userSeq++;
        u.phone = phone;
        u.nickname = p.get("nickname");
        u.password = p.get("password");
        u.sex = toInt(p.get("sex"));
        u.married = toInt(p.get("married"));
        u.invitationCode = p.get("invitation_code");
        u.createTime = u.updateTime = System.currentTimeMillis();
        users.put(phone, u);
        startSession(ex, u);
        return reply("注册成功", u);
    }

    private JsonObject login(HttpExchange ex, Map<String, String> p) {
        User u = users.get(p.get("account"));
        if (u == null || !u.password.equals(p.get("password"))) return error(CODE_ERROR, "账号或密码错误");
        startSession(ex, u);
        return reply("登录成功", u);
    }

    /** A new session ends the user's older ones: their later calls get "请先登录". */
    private void startSession(HttpExchange ex, User u) {
        sessions.values().removeIf(owner -> owner == u);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u);
        ex.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + token + "; Path=/");
    }

    private JsonObject update(User u, byte[] body) {
        JsonObject j;
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            j = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            j = null;
        }
        if (j == null) return error(CODE_ERROR, "资料格式错误");
        String nickname = text(j, "nickname");
        if (!isEmpty(nickname)) u.nickname = nickname;
        if (j.has("email")) u.email = text(j, "email");
        if (j.has("sex")) u.sex = j.get("sex").getAsInt();
        if (j.has("married")) u.married = j.get("married").getAsInt();
        if (j.has("age")) u.age = j.get("age").getAsInt();
        u.updateTime = System.currentTimeMillis();
        return reply("修改成功", u);
    }

    private JsonObject updatePassword(User u, Map<String, String> p) {
        if (!u.password.equals(p.get("old_password"))) return error(CODE_ERROR, "原密码错误");
        if (isEmpty(p.get("new_password"))) return error(CODE_ERROR, "请输入新密码");
        u.password = p.get("new_password");
        return reply("密码修改成功", null);
    }

    private JsonObject resetPassword(Map<String, String> p) {
        String phone = p.get("phone");
        User u = phone == null ? null : users.get(phone);
        if (u == null) return error(CODE_ERROR, "该手机号未注册");
        String code = p.get("sms_verify");
        if (code == null || !code.equals(smsCodes.get("reset:" + phone))) return error(CODE_ERROR, "验证码错误");
        if (isEmpty(p.get("password"))) return error(CODE_ERROR, "请输入密码");
        smsCodes.remove("reset:" + phone);
        u.password = p.get("password");
        return reply("密码重置成功", null);
    }

    private JsonObject uploadAvatar(User u, byte[] body) {
        if (body.length == 0) return error(CODE_ERROR, "图片为空");
        String path = "/avatar/" + u.id + "-" + (avatarSeq++) + ".png";
        avatars.put(path, body);
        u.avatar = path;
        return reply("头像上传成功", path);
    }

    // ---- modules, orders, libraries, factors ----

    private JsonObject moduleJson(Catalog.Module m, User u) {
        int unfinished = 0;
        for (Catalog.Library l : catalog.librariesOf(m.id)) {
            if (progress(u, l) < 100) unfinished++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("name", m.name);
        o.addProperty("fee", m.fee);
        o.addProperty("image", m.image);
        o.addProperty("forSex", m.forSex);
        o.addProperty("forMarried", m.forMarried);
        o.addProperty("isPaid", paidOrder(u, m.id) != null);
        o.addProperty("isExpired", false); // orders here never expire
        o.addProperty("activatedCount", unfinished);
        return o;
    }

    private Order paidOrder(User u, long moduleId) {
        for (Order o : orders) {
            if (o.userId == u.id && o.moduleId == moduleId && o.payState == 1) return o;
        }
        return null;
    }

    private JsonObject addOrder(User u, Map<String, String> p) {
        Catalog.Module m = catalog.module(toLong(p.get("mod_id")));
        if (m == null) return error(CODE_ERROR, "模块不存在");
        Order paid = paidOrder(u, m.id);
        if (paid != null) return reply("已购买", paid);
        Order o = new Order();
        o.id = orderSeq++;
        o.userId = u.id;
        o.moduleId = m.id;
        o.module = moduleJson(m, u);
        o.createTime = o.updateTime = System.currentTimeMillis();
        o.tradeNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", o.id);
        orders.add(o);
        return reply("下单成功", o);
    }

    /** Finished factors of the library / its factors × 100. */
    private int progress(User u, Catalog.Library l) {
        if (l.factors.isEmpty()) return 0;
        Set<Long> done = finishedFactors.getOrDefault(u.id, Set.of());
        int count = 0;
        for (Catalog.Factor f : l.factors) {
            if (done.contains(f.id)) count++;
        }
        return count * 100 / l.factors.size();
    }

    private JsonObject libraryJson(Catalog.Library l, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("name", l.name);
        o.addProperty("summary", l.summary);
        o.addProperty("intro", l.intro);
        o.addProperty("guide", l.guide);
        o.addProperty("comment", l.comment);
        o.addProperty("image", l.image);
        o.addProperty("bgColor", l.bgColor);
        o.addProperty("fontColor", l.fontColor);
        o.addProperty("type", l.type);
        o.addProperty("progress", progress(u, l));
        if (!l.factors.isEmpty()) o.addProperty("factorId", l.factors.get(0).id);
        return o;
    }

    /**
     * grouping 0: every library in activatedLibs. grouping 1: the recommended ones while any is
     * unfinished, the rest in otherLibs; then all of them. show_all "1" leaves finished ones out.
     */
    private JsonObject libraryList(User u, Map<String, String> p) {
        Catalog.Module m = catalog.module(toLong(p.get("mod_id")));
        if (m == null) return error(CODE_ERROR, "模块不存在");
        boolean showAll = !"1".equals(p.get("show_all"));
        List<Catalog.Library> activated = new ArrayList<>(), others = new ArrayList<>();
        for (Catalog.Library l : catalog.librariesOf(m.id)) {
            (m.grouping == 0 || l.recommended ? activated : others).add(l);
        }
        if (m.grouping == 1 && activated.stream().allMatch(l -> progress(u, l) == 100)) {
            activated.addAll(others);
            others.clear();
        }
        JsonArray activatedJson = new JsonArray(), othersJson = new JsonArray();
        for (Catalog.Library l : activated) {
            if (showAll || progress(u, l) < 100) activatedJson.add(libraryJson(l, u));
        }
        for (Catalog.Library l : others) {
            if (showAll || progress(u, l) < 100) othersJson.add(libraryJson(l, u));
        }
        if (activatedJson.isEmpty() && othersJson.isEmpty()) return reply("您已完成该模块下的所有测评", null);
        JsonObject data = new JsonObject();
        data.addProperty("grouping", m.grouping);
        data.add("activatedLibs", activatedJson);
        data.add("otherLibs", othersJson);
        return reply("成功", data);
    }

    private static JsonObject factorJson(Catalog.Library lib, Catalog.Factor f) {
        JsonArray questions = new JsonArray();
        for (Catalog.Question q : f.questions) {
            JsonObject o = new JsonObject();
            o.addProperty("id", q.id);
            o.addProperty("factorId", f.id);
            o.addProperty("content", q.content);
            o.addProperty("type", q.type);
            o.addProperty("isLastQuestion", q.isLastQuestion);
            o.addProperty("optionJson", GSON.toJson(q.options));
            questions.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("libId", lib.id);
        o.addProperty("displayMode", f.displayMode);
        o.addProperty("intro", f.intro);
        o.addProperty("questionCount", f.questions.size());
        o.add("questionList", questions);
        return o;
    }

    // ---- records ----

    private JsonObject submit(User u, byte[] body) {
        List<Add> adds;
        try {
            adds = GSON.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<List<Add>>() {}.getType());
        } catch (JsonParseException e) {
            adds = null;
        }
        if (adds == null || adds.isEmpty() || adds.get(0) == null) return error(CODE_ERROR, "没有可提交的答案");
        Catalog.Library lib = catalog.library(adds.get(0).libraryId);
        if (lib == null) return error(CODE_ERROR, "问卷不存在");
        Group g = new Group();
        for (Add add : adds) {
            if (add == null || add.recordList == null || add.recordList.isEmpty()) continue;
            Catalog.Factor f = add.libraryId == lib.id ? Catalog.factor(lib, add.factorId) : null;
            if (f == null) return error(CODE_ERROR, "题目不存在");
            double sum = 0;
            for (Rec r : add.recordList) {
                Catalog.Question q = r == null ? null : Catalog.question(f, r.questionId);
                if (q == null) return error(CODE_ERROR, "题目不存在");
                if (r.answerIndex == null || r.answerIndex.isEmpty()) return error(CODE_ERROR, "请至少选择一个选项");
                for (Integer i : new LinkedHashSet<>(r.answerIndex)) {
                    if (i == null || i < 0 || i >= q.options.size()) return error(CODE_ERROR, "答案无效");
                    sum += q.options.get(i).score;
                }
            }
            g.sums.merge(f.id, sum, Double::sum);
        }
        if (g.sums.isEmpty()) return error(CODE_ERROR, "没有可提交的答案");

        finishedFactors.computeIfAbsent(u.id, k -> new HashSet<>()).addAll(g.sums.keySet());
        boolean allFinished = progress(u, lib) == 100;
        JsonArray standards = new JsonArray();
        int worst = 0;
        for (Map.Entry<Long, Double> e : g.sums.entrySet()) {
            Catalog.Factor f = Catalog.factor(lib, e.getKey());
            Catalog.Standard s = Catalog.standardFor(f, e.getValue());
            if (s == null) continue;
            worst = Math.max(worst, s.scoreLevel);
            g.abnormal |= s.scoreLevel > s.normalLevel;
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("name", s.name);
            o.addProperty("image", s.image);
            o.addProperty("result", s.result);
            o.addProperty("advise", s.advise);
            o.addProperty("adviseImg", s.adviseImg);
            o.addProperty("scoreLevel", s.scoreLevel);
            o.addProperty("normalLevel", s.normalLevel);
            o.addProperty("tabTitle", f.name);
            o.addProperty("factorDescription", f.intro);
            o.addProperty("factorId", f.id);
            o.addProperty("libId", lib.id);
            o.addProperty("isAllFinish", allFinished);
            standards.add(o);
        }
        JsonObject result = new JsonObject();
        result.addProperty("hasChart", lib.hasChart);
        result.addProperty("hasExpert", lib.hasExpert);
        result.addProperty("hasChat", lib.hasChat);
        result.addProperty("hasExtend", lib.hasExtend);
        result.addProperty("hasRecommendLib", lib.hasRecommendLib);
        result.addProperty("extendLink", lib.extendLink);
        result.addProperty("recommendTips", lib.recommendTips);
        result.add("standards", standards);

        g.token = UUID.randomUUID().toString().replace("-", "");
        g.userId = u.id;
        g.lib = lib;
        g.endTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        g.result = result;
        groups.add(g);
        u.healthWeather = Math.min(4, worst);
        return reply("提交成功", result);
    }

    /** Newest first; mod_id narrows to one module, filter "1" keeps the abnormal groups only. */
    private JsonObject userLibRecords(User u, Map<String, String> p) {
        String modId = p.get("mod_id");
        boolean abnormalOnly = "1".equals(p.get("filter"));
        List<JsonObject> list = new ArrayList<>();
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group g = groups.get(i);
            if (g.userId != u.id || (!isEmpty(modId) && g.lib.moduleId != toLong(modId))
                    || (abnormalOnly && !g.abnormal)) continue;
            JsonObject o = libraryJson(g.lib, u);
            o.addProperty("groupToken", g.token);
            o.addProperty("endTime", g.endTime);
            list.add(o);
        }
        return listReply(list);
    }

    /** The report page: one row per submitted group (oldest first), one column per factor. */
    private String report(Map<String, String> p, boolean typed) {
        int chartType = typed ? toInt(p.get("chart_type")) : 0;
        if (chartType < 0 || chartType >= CHART_NAMES.length) chartType = 0;
        Catalog.Library lib = catalog.library(toLong(p.get("lib_id")));
        long userId = toLong(p.get("user_id"));
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>测评报告</title>"
                + "</head><body>\n");
        if (lib == null) return h.append("<p>没有找到该问卷</p>\n</body></html>\n").toString();
        h.append("<h1>").append(lib.name).append(" 测评报告 - ").append(CHART_NAMES[chartType]).append("</h1>\n");
        h.append("<table border=\"1\">\n<tr><th>时间</th>");
        for (Catalog.Factor f : lib.factors) h.append("<th>").append(f.name).append("</th>");
        h.append("</tr>\n");
        int rows = 0;
        for (Group g : groups) {
            if (g.userId != userId || g.lib != lib) continue;
            rows++;
            h.append("<tr><td>").append(g.endTime).append("</td>");
            for (Catalog.Factor f : lib.factors) {
                Double sum = g.sums.get(f.id);
                h.append("<td>").append(sum == null ? "" : number(sum)).append("</td>");
            }
            h.append("</tr>\n");
        }
        h.append("</table>\n");
        if (rows == 0) h.append("<p>暂无测评记录</p>\n");
        return h.append("</body></html>\n").toString();
    }

    // ---- helpers ----

    private static JsonObject reply(String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("message", message);
        if (data != null) o.add("data", GSON.toJsonTree(data));
        return o;
    }

    private static JsonObject listReply(List<JsonObject> items) {
        JsonObject o = reply("成功", items);
        o.addProperty("page", 1);
        o.addProperty("pageSize", items.size());
        o.addProperty("totalCount", items.size());
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String c = part.trim();
                if (c.startsWith("SESSIONID=")) return c.substring("SESSIONID=".length());
            }
        }
        return null;
    }

    private static Map<String, String> form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return into;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return into;
    }

    /** A plain square standing for a catalogue picture, its colour taken from the path. */
    private static byte[] placeholderImage(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String text(JsonObject j, String key) {
        JsonElement e = j.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
