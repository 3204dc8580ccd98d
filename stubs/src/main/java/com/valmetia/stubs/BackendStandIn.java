/*
 * Stand-in for the app's REST backend (RetrofitClient.BASE_URL, http://203.0.113.10:8080), which
 * can't be had here. A small working replacement written from the app's callers: it keeps users,
 * bearer tokens, messages, redeem codes, feedback, orders, purchases, usage counts and
 * announcements in memory, seeded from backend-seed.json, and answers with the JSON shapes the
 * app's model classes read. An Alipay order it creates is only an order: paying is the Alipay
 * SDK's part, so an order stays unpaid here.
 *
 * Run: mvn -q -pl stubs exec:java [-Dexec.args=PORT]   (127.0.0.1, port 8080 by default)
 */
package com.valmetia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn {

    /** What a handler returns: an HTTP status and a JSON body. */
    private record Reply(int status, JsonElement body) {
        static Reply ok(JsonElement body) {
            return new Reply(200, body);
        }

        /** A business refusal: a 200 whose body says success false, with the message the app shows. */
        static Reply refuse(String message) {
            return new Reply(200, fail(200, message).body());
        }

        static Reply fail(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("code", status);
            body.addProperty("message", message);
            return new Reply(status, body);
        }
    }

    private static final class User {
        long id;
        String username;
        String password;
    }

    private static final class Skin {
        int id;
        String code;
        String name;
        double price;
        String unlock;
        int userCount;
    }

    private static final class Message {
        long id;
        String recipient;
        String type;
        String title;
        String content;
        String senderName;
        String sendTime;
        String actionUrl;
    }

    private static final class Announcement {
        int id;
        String title;
        String content;
        String coverImage;
        boolean enabled;
        int priority;
        String createdAt;
        String createdByUsername;
    }

    private static final class Purchase {
        String username;
        int skinId;
        String transactionId;
        long purchasedAt;
    }

    private static final class RedeemCode {
        String code;
        int skinId;
        String usedBy;
    }

    private static final class Order {
        String orderNo;
        String username;
        int skinId;
        String amount;
    }

    /** One line of feedback as the stand-in received it. */
    public record Feedback(String username, String content) {
    }

    private static final class Seed {
        List<User> users;
        List<Skin> skins;
        List<Purchase> purchases;
        List<RedeemCode> redeemCodes;
        List<Message> messages;
        List<Announcement> announcements;
    }

    private static final Gson GSON = new Gson();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Skin> skins;
    private final List<Purchase> purchases;
    private final Map<String, RedeemCode> redeemCodes = new HashMap<>();
    private final List<Message> messages;
    private final Map<String, Set<Long>> readMessages = new HashMap<>();
    private final List<Announcement> announcements;
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private long nextUserId;
    private final HttpServer server;

    private BackendStandIn(HttpServer server) throws IOException {
        this.server = server;
        Seed seed;
        try (var in = BackendStandIn.class.getResourceAsStream("/backend-seed.json")) {
            seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        seed.users.forEach(u -> users.put(u.username, u));
        nextUserId = seed.users.stream().mapToLong(u -> u.id).max().orElse(0) + 1;
        skins = seed.skins;
        purchases = new ArrayList<>(seed.purchases);
        seed.redeemCodes.forEach(c -> redeemCodes.put(c.code, c));
        messages = seed.messages;
        announcements = new ArrayList<>(seed.announcements);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts a freshly seeded stand-in on 127.0.0.1:port. */
    public static BackendStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        return new BackendStandIn(server);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStandIn backend = start(port);
        System.out.println("Backend stand-in listening on " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- State the tests look at -------------------------------------------------------------

    public synchronized List<Feedback> feedback() {
        return List.copyOf(feedback);
    }

    public synchronized int userCount(String skinCode) {
        return skinByCode(skinCode).userCount;
    }

    public synchronized boolean isRead(String username, long messageId) {
        return readMessages.getOrDefault(username, Set.of()).contains(messageId);
    }

    public synchronized boolean owns(String username, String skinCode) {
        return owns(username, skinByCode(skinCode).id);
    }

    /** Publishes a new enabled announcement at the end of the list. */
    public synchronized void addAnnouncement(String title, String content) {
        Announcement a = new Announcement();
        a.id = announcements.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        a.title = title;
        a.content = content;
        a.enabled = true;
        a.createdAt = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        a.createdByUsername = "admin";
        announcements.add(a);
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException e) {
            reply = Reply.fail(400, "请求格式错误: " + e.getMessage());
        }
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final Pattern MESSAGE = Pattern.compile("/api/messages/(\\d+)(/read)?");

    private synchronized Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JsonObject body = method.equals("POST") ? readBody(exchange) : new JsonObject();
        String route = method + " " + path;
        switch (route) {
            case "POST /api/auth/login":
                return login(body);
            case "POST /api/auth/register":
                return register(body);
            case "GET /api/skins/usage/counts":
                return usageCounts();
            case "GET /api/announcements/enabled":
                return enabledAnnouncements();
            default:
                break;
        }
        String username = tokens.get(bearer(exchange));
        if (username == null) {
            return Reply.fail(401, "未登录或令牌无效");
        }
        Matcher message = MESSAGE.matcher(path);
        if (message.matches()) {
            long id = Long.parseLong(message.group(1));
            if (message.group(2) != null) {
                return method.equals("POST") ? markRead(username, id) : Reply.fail(405, "不支持的请求");
            }
            return method.equals("GET") ? messageDetail(username, id) : Reply.fail(405, "不支持的请求");
        }
        switch (route) {
            case "DELETE /api/users/deactivate":
                return deactivate(username);
            case "POST /api/users/change-password":
                return changePassword(username, body);
            case "GET /api/messages":
                return messagePage(username, query(exchange));
            case "POST /api/redeem/code":
                return redeem(username, body);
            case "POST /api/feedback":
                return submitFeedback(username, body);
            case "GET /api/skins/purchased":
                return purchased(username);
            case "POST /api/skins/purchase":
                return purchase(username, body);
            case "POST /api/skins/usage":
                return recordUsage(body);
            case "POST /api/payment/alipay/create":
                return createAlipayOrder(username, body);
            default:
                return Reply.fail(404, "接口不存在: " + route);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (var reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static JsonObject success(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.addProperty("code", 200);
        body.addProperty("message", message);
        return body;
    }

    // ---- Users and tokens ---------------------------------------------------------------------

    private Reply login(JsonObject body) {
        User user = users.get(text(body, "username"));
        if (user == null) {
            return Reply.fail(401, "用户不存在");
        }
        if (!user.password.equals(text(body, "password"))) {
            return Reply.fail(401, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.username);
        JsonObject reply = success("登录成功");
        reply.addProperty("token", token);
        reply.addProperty("userId", String.valueOf(user.id));
        reply.addProperty("username", user.username);
        return Reply.ok(reply);
    }

    private Reply register(JsonObject body) {
        String username = text(body, "username");
        String password = text(body, "password");
        if (!username.matches("[A-Za-z0-9_]{4,20}")) {
            return Reply.fail(400, "用户名须为4-20位字母、数字或下划线");
        }
        if (password.length() < 6) {
            return Reply.fail(400, "密码长度不能少于6位");
        }
        if (users.containsKey(username)) {
            return Reply.fail(409, "用户名已存在");
        }
        User user = new User();
        user.id = nextUserId++;
        user.username = username;
        user.password = password;
        users.put(username, user);
        JsonObject reply = success("注册成功");
        reply.addProperty("userId", String.valueOf(user.id));
        reply.addProperty("username", username);
        return Reply.ok(reply);
    }

    private Reply deactivate(String username) {
        users.remove(username);
        tokens.values().removeIf(username::equals);
        purchases.removeIf(p -> p.username.equals(username));
        readMessages.remove(username);
        return Reply.ok(success("账户已注销"));
    }

    private Reply changePassword(String username, JsonObject body) {
        User user = users.get(username);
        String newPassword = text(body, "newPassword");
        if (!user.password.equals(text(body, "oldPassword"))) {
            return Reply.refuse("当前密码错误");
        }
        if (newPassword.length() < 6) {
            return Reply.fail(400, "密码长度不能少于6位");
        }
        user.password = newPassword;
        return Reply.ok(success("密码修改成功"));
    }

    // ---- Messages -----------------------------------------------------------------------------

    private List<Message> messagesOf(String username) {
        List<Message> own = new ArrayList<>();
        for (Message m : messages) {
            if (m.recipient.equals("*") || m.recipient.equals(username)) {
                own.add(m);
            }
        }
        own.sort(Comparator.comparing((Message m) -> OffsetDateTime.parse(m.sendTime)).reversed());
        return own;
    }

    private Reply messagePage(String username, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        int size = Integer.parseInt(query.getOrDefault("size", "10"));
        if (page < 0 || size < 1) {
            return Reply.fail(400, "分页参数错误");
        }
        List<Message> own = messagesOf(username);
        Set<Long> read = readMessages.getOrDefault(username, Set.of());
        JsonArray content = new JsonArray();
        for (Message m : own.subList(Math.min(page * size, own.size()), Math.min((page + 1) * size, own.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", m.id);
            item.addProperty("title", m.title);
            item.addProperty("preview", m.content.length() > 30 ? m.content.substring(0, 30) + "…" : m.content);
            item.addProperty("messageType", m.type);
            item.addProperty("sendTime", m.sendTime);
            item.addProperty("isRead", read.contains(m.id));
            item.addProperty("hasAction", m.actionUrl != null);
            content.add(item);
        }
        int totalPages = (own.size() + size - 1) / size;
        JsonObject pageable = new JsonObject();
        pageable.addProperty("offset", page * size);
        pageable.addProperty("pageNumber", page);
        pageable.addProperty("pageSize", size);
        pageable.addProperty("unpaged", false);
        pageable.addProperty("paged", true);
        JsonObject reply = new JsonObject();
        reply.add("content", content);
        reply.add("pageable", pageable);
        reply.addProperty("last", page >= totalPages - 1);
        reply.addProperty("totalElements", own.size());
        reply.addProperty("totalPages", totalPages);
        reply.addProperty("first", page == 0);
        reply.addProperty("size", size);
        reply.addProperty("number", page);
        reply.addProperty("numberOfElements", content.size());
        reply.addProperty("empty", content.isEmpty());
        return Reply.ok(reply);
    }

    private Message messageOf(String username, long id) {
        return messagesOf(username).stream().filter(m -> m.id == id).findFirst().orElse(null);
    }

    private Reply messageDetail(String username, long id) {
        Message m = messageOf(username, id);
        if (m == null) {
            return Reply.fail(404, "消息不存在");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", m.id);
        reply.addProperty("title", m.title);
        reply.addProperty("content", m.content);
        reply.addProperty("messageType", m.type);
        reply.addProperty("sendTime", m.sendTime);
        reply.addProperty("senderName", m.senderName);
        reply.addProperty("recipientId", users.get(username).id);
        reply.addProperty("recipientName", username);
        reply.addProperty("isRead", isRead(username, id));
        reply.addProperty("actionUrl", m.actionUrl);
        return Reply.ok(reply);
    }

    private Reply markRead(String username, long id) {
        if (messageOf(username, id) == null) {
            return Reply.fail(404, "消息不存在");
        }
        readMessages.computeIfAbsent(username, k -> new HashSet<>()).add(id);
        return Reply.ok(success("已标记为已读"));
    }

    // ---- Skins, codes, orders, purchases --------------------------------------------------------

    private Skin skinByCode(String code) {
        return skins.stream().filter(s -> s.code.equals(code)).findFirst().orElseThrow();
    }

    private Skin skinById(int id) {
        return skins.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    private Optional<Purchase> purchaseOf(String username, int skinId) {
        return purchases.stream().filter(p -> p.username.equals(username) && p.skinId == skinId).findFirst();
    }

    private boolean owns(String username, int skinId) {
        return purchaseOf(username, skinId).isPresent();
    }

    private Purchase grant(String username, int skinId, String transactionId) {
        Purchase purchase = new Purchase();
        purchase.username = username;
        purchase.skinId = skinId;
        purchase.transactionId = transactionId;
        purchase.purchasedAt = System.currentTimeMillis();
        purchases.add(purchase);
        return purchase;
    }

    private Reply usageCounts() {
        JsonArray reply = new JsonArray();
        for (Skin s : skins) {
            JsonObject item = new JsonObject();
            item.addProperty("skinId", String.valueOf(s.id));
            item.addProperty("skinName", s.name);
            item.addProperty("userCount", s.userCount);
            reply.add(item);
        }
        return Reply.ok(reply);
    }

    /** The app names a skin by its numeric id, as a string, the same id that the counts carry. */
    private Reply recordUsage(JsonObject body) {
        String id = text(body, "skinId");
        Skin skin = id.matches("\\d{1,9}") ? skinById(Integer.parseInt(id)) : null;
        if (skin == null) {
            return Reply.fail(404, "皮肤不存在");
        }
        skin.userCount++;
        return Reply.ok(success("已记录皮肤使用"));
    }

    private Reply purchased(String username) {
        JsonArray reply = new JsonArray();
        for (Purchase p : purchases) {
            if (p.username.equals(username)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", p.skinId);
                item.addProperty("skinId", skinById(p.skinId).code);
                item.addProperty("purchasedAt", p.purchasedAt);
                reply.add(item);
            }
        }
        return Reply.ok(reply);
    }

    private Reply redeem(String username, JsonObject body) {
        String code = text(body, "code");
        RedeemCode redeemCode = redeemCodes.get(code);
        String refusal = code.isEmpty() ? "兑换码不能为空"
            : redeemCode == null ? "兑换码不存在"
            : redeemCode.usedBy != null ? "兑换码已被使用" : null;
        if (refusal != null) {
            return Reply.refuse(refusal);
        }
        redeemCode.usedBy = username;
        Skin skin = skinById(redeemCode.skinId);
        if (!owns(username, skin.id)) {
            grant(username, skin.id, "redeem_" + code);
        }
        JsonObject reply = success("兑换成功");
        reply.addProperty("skinId", skin.id);
        reply.addProperty("skinName", skin.name);
        return Reply.ok(reply);
    }

    private Reply createAlipayOrder(String username, JsonObject body) {
        Skin skin = skinById(body.get("skinIntId").getAsInt());
        if (skin == null || !skin.unlock.equals("purchase")) {
            return Reply.fail(400, "该皮肤不可购买");
        }
        String amount = String.format("%.2f", skin.price);
        if (Double.parseDouble(text(body, "totalAmount")) != skin.price) {
            return Reply.fail(400, "订单金额与皮肤价格不符");
        }
        Order order = new Order();
        order.orderNo = "AP" + System.currentTimeMillis() + (orders.size() + 1);
        order.username = username;
        order.skinId = skin.id;
        order.amount = amount;
        orders.put(order.orderNo, order);
        JsonObject bizContent = new JsonObject();
        bizContent.addProperty("out_trade_no", order.orderNo);
        bizContent.addProperty("total_amount", amount);
        bizContent.addProperty("subject", text(body, "subject"));
        bizContent.addProperty("body", text(body, "body"));
        bizContent.addProperty("product_code", "QUICK_MSECURITY_PAY");
        // Alipay checks the sign parameter of an app-pay order string before it takes a payment.
        // This string names sign_type=RSA2 but carries no sign, so it has only the fields the app
        // reads from it.
        String orderInfo = "app_id=stand-in&biz_content=" + GSON.toJson(bizContent)
            + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
            + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "&version=1.0";
        JsonObject reply = success("订单已创建");
        reply.addProperty("orderNo", order.orderNo);
        reply.addProperty("data", orderInfo);
        return Reply.ok(reply);
    }

    /**
     * Records a purchase. An Alipay one names the user's order for the skin; Alipay reports a
     * payment to the real backend only, never to this stand-in, so such an order stays unpaid and
     * is refused. A WeChat share ("share_" transaction) unlocks a skin that sharing unlocks.
     */
    private Reply purchase(String username, JsonObject body) {
        Skin skin = skinById(body.get("skinId").getAsInt());
        String transactionId = text(body, "transactionId");
        if (skin == null) {
            return Reply.fail(404, "皮肤不存在");
        }
        if (text(body, "paymentMethod").equals("ALIPAY")) {
            Order order = orders.get(transactionId);
            boolean own = order != null && order.username.equals(username) && order.skinId == skin.id;
            return own ? Reply.fail(402, "订单未支付") : Reply.fail(400, "无效的购买凭证");
        }
        if (!text(body, "paymentMethod").equals("WECHAT_PAY") || !transactionId.startsWith("share_")
            || !skin.unlock.equals("share")) {
            return Reply.fail(400, "无效的购买凭证");
        }
        Purchase purchase = purchaseOf(username, skin.id).orElseGet(() -> grant(username, skin.id, transactionId));
        JsonObject reply = success("购买成功");
        reply.addProperty("transactionId", purchase.transactionId);
        reply.addProperty("purchasedAt", purchase.purchasedAt);
        return Reply.ok(reply);
    }

    // ---- Feedback and announcements -------------------------------------------------------------

    private Reply submitFeedback(String username, JsonObject body) {
        String content = text(body, "content");
        if (content.isEmpty()) {
            return Reply.fail(400, "反馈内容不能为空");
        }
        feedback.add(new Feedback(username, content));
        JsonObject reply = success("反馈已收到");
        reply.addProperty("id", feedback.size());
        return Reply.ok(reply);
    }

    private Reply enabledAnnouncements() {
        JsonArray reply = new JsonArray();
        for (Announcement a : announcements) {
            if (a.enabled) {
                reply.add(GSON.toJsonTree(a));
            }
        }
        return Reply.ok(reply);
    }
}
