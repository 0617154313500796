// Stand-in for the patrol back end, which can't be had here: a small HTTP server on 127.0.0.1
// answering the app's /oauth, /app and /appPay calls from in-memory state seeded by data.json.
package com.ralrevik.stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Map<String, JSONObject> users = new LinkedHashMap<>();      // by userId, with "md5" and "signIn"
    final Map<String, String> tokens = new HashMap<>();               // token -> userId
    final Map<String, JSONObject> orders = new LinkedHashMap<>();     // by id
    final Map<String, JSONObject> payments = new HashMap<>();         // by out_trade_no
    final JSONObject devices;
    final List<JSONObject> dispatch = new ArrayList<>();
    final List<JSONObject> tracks = new ArrayList<>();
    final Path filesDir;
    final String base;
    int counter;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        String data;
        if (args.length > 1) {
            data = Files.readString(Path.of(args[1]));
        } else {
            try (InputStream in = StubServer.class.getResourceAsStream("/data.json")) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(new JSONObject(data), server.getAddress().getPort());
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stub server on " + stub.base + " files in " + stub.filesDir);
    }

    StubServer(JSONObject seed, int port) throws Exception {
        base = "http://127.0.0.1:" + port;
        filesDir = Files.createTempDirectory("stub-server-files");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (var list = Files.list(filesDir)) {
                list.forEach(f -> f.toFile().delete());
                Files.delete(filesDir);
            } catch (Exception ignored) {
            }
        }));
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            u.put("md5", md5(u.getString("password"))).remove("password");
            u.put("signIn", false);
            users.put(u.getString("userId"), u);
        }
        devices = seed.getJSONObject("devices");
        for (Object o : seed.getJSONArray("orders")) {
            JSONObject order = (JSONObject) o;
            for (String key : new String[] {"entryImages", "evidenceImages"}) {
                JSONArray urls = new JSONArray();
                for (Object name : order.getJSONArray(key)) {
                    urls.put(seedImage((String) name));
                }
                order.put(key, urls);
            }
            order.put("paid", false);
            orders.put(order.getString("id"), order);
        }
        for (Object o : seed.getJSONArray("dispatchRecords")) {
            dispatch.add((JSONObject) o);
        }
        // Seeded track points carry only the time of day: they are put on the day the server starts.
        String today = LocalDate.now().toString();
        for (Object o : seed.getJSONArray("tracks")) {
            JSONObject t = (JSONObject) o;
            tracks.add(t.put("time", today + " " + t.getString("time")));
        }
    }

    /** A small coloured PNG for a seeded image name; full URLs are kept as they are. */
    String seedImage(String name) throws Exception {
        if (name.startsWith("http")) return name;
        Path file = filesDir.resolve(name);
        if (!Files.exists(file)) {
            BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x404040 | (name.hashCode() & 0xBFBFBF)));
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.WHITE);
            for (int i = 0; i < 160; i += 20) g.fillRect(i, 100, 10, 10);
            g.dispose();
            ImageIO.write(img, "png", file.toFile());
        }
        return base + "/files/" + name;
    }

    /** One request: method, collapsed path, query and form/multipart parameters, uploaded files. */
    static class Req {
        String method, path, token;
        final Map<String, List<String>> params = new HashMap<>();
        final List<Object[]> files = new ArrayList<>();   // {field name, file name, bytes}

        String p(String key) {
            List<String> v = params.get(key);
            return v == null ? "" : v.get(0).trim();
        }

        List<String> all(String key) {
            return params.getOrDefault(key, new ArrayList<>());
        }

        void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            // "//app/.." would read as a host name: take the path from the request text itself.
            URI uri = ex.getRequestURI();
            String raw = uri.isAbsolute() ? uri.getRawPath() : uri.toString().replaceFirst("[?#].*", "");
            r.path = URLDecoder.decode(raw, StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.token = auth == null ? "" : auth.replaceFirst("^Bearer ", "").trim();
            parseForm(r, ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
                parseMultipart(r, body, boundary.group(1));
            } else {
                parseForm(r, new String(body, StandardCharsets.UTF_8));
            }
            if (r.method.equals("GET") && r.path.startsWith("/files/")) {
                String name = r.path.substring(7);
                Path file = filesDir.resolve(name);
                if (name.matches("[A-Za-z0-9._-]+") && Files.isRegularFile(file)) {
                    send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "no such file".getBytes());
                }
                return;
            }
            Object answer;
            synchronized (this) {
                answer = route(r);
            }
            if (answer instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) answer);
            } else if (answer == null) {
                send(ex, 404, "application/json;charset=utf-8", fail("404", "no such call: " + r.method + " " + r.path));
            } else {
                send(ex, 200, "application/json;charset=utf-8", answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=utf-8", fail("500", String.valueOf(e)));
        }
    }

    Object route(Req r) throws Exception {
        String userId = null;
        if (r.path.startsWith("/app/") || r.path.startsWith("/appPay/")
                || r.path.equals("/oauth/CurrentUser") || r.path.equals("/oauth/Logout")) {
            userId = tokens.get(r.token);
            if (userId == null) return fail("600", "登录已过期");
        }
        JSONObject user = userId == null ? null : users.get(userId);
        switch (r.method + " " + r.path) {
            case "POST /oauth/Login": return login(r);
            case "GET /oauth/CurrentUser": return ok(new JSONObject().put("userInfo", userInfo(user)));
            case "GET /oauth/Logout":
                tokens.remove(r.token);
                return ok(null);
            case "GET /app/appOperate/getCheckInStatus": return ok(user.getBoolean("signIn"));
            case "POST /app/appOperate/signIn": return signIn(r, user);
            case "POST /app/appOperate/appUserGPSReportFrequency": return ok(user.getInt("gpsFrequency"));
            case "POST /app/appOperate/reportTrack": return reportTrack(r, userId);
            case "POST /app/appOperate/getTrack": return getTrack(r);
            case "GET /app/appOperate/getDeviceMessage": {
                JSONObject device = devices.optJSONObject(r.p("id"));
                return device == null ? fail("500", "设备不存在") : ok(device);
            }
            case "POST /app/appOperate/updateOrder": return updateOrder(r);
            case "POST /app/appParking/getImagesByPid": {
                JSONObject order = orders.get(r.p("orderId"));
                if (order == null) return fail("500", "订单不存在");
                String type = r.p("type");
                if (!type.equals("1") && !type.equals("2")) return fail("500", "图片类型错误");
                return ok(order.getJSONArray(type.equals("1") ? "entryImages" : "evidenceImages"));
            }
            case "POST /app/appPay/QRCodePayment": return qrCode(r);
            case "POST /app/appPay/scanCodeToPay": return scanCodeToPay(r);
            case "POST /appPay/payPoll": {
                JSONObject pay = payments.get(r.p("out_trade_no"));
                if (pay == null || !pay.getString("transaction_id").equals(r.p("transaction_id"))) {
                    return fail("500", "支付单不存在");
                }
                return pay.getBoolean("paid") ? ok(pay) : fail("6002", "等待用户付款");
            }
            case "POST /stub/confirmPayment": {
                JSONObject pay = payments.get(r.p("out_trade_no"));
                if (pay == null) return fail("500", "支付单不存在");
                pay.put("paid", true).put("paidTime", now());
                for (Object id : pay.getJSONArray("orders")) {
                    orders.get((String) id).put("paid", true);
                }
                return ok(pay);
            }
            case "GET /app/appOperate/getDispatchRecord": {
                JSONArray list = new JSONArray();
                for (JSONObject d : dispatch) {
                    if (d.getString("userId").equals(userId)) list.put(d);
                }
                return ok(list);
            }
            default: return null;
        }
    }

    JSONObject login(Req r) throws Exception {
        if (!r.p("grant_type").equals("password")) return fail("500", "不支持的授权方式");
        for (JSONObject u : users.values()) {
            if (u.getString("userAccount").equals(r.p("username"))
                    && u.getString("md5").equalsIgnoreCase(r.p("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.getString("userId"));
                return ok(new JSONObject().put("token", token));
            }
        }
        return fail("500", "用户名或密码错误");
    }

    JSONObject userInfo(JSONObject u) {
        JSONObject info = new JSONObject();
        for (String key : new String[] {"userId", "userAccount", "userName", "managerType", "gender", "isValid",
                "status", "createdTime", "modifiedTime", "dispatchStatus"}) {
            info.put(key, u.get(key));
        }
        info.put("signInStatus", u.getBoolean("signIn"));
        info.put("positionIds", new JSONArray().put(new JSONObject().put("name", u.getString("position"))));
        return info;
    }

    JSONObject signIn(Req r, JSONObject user) {
        if (parseCoord(r.p("longitude"), 180) == null || parseCoord(r.p("latitude"), 90) == null) {
            return fail("500", "位置无效");
        }
        boolean in = user.getBoolean("signIn");
        switch (r.p("signType")) {
            case "0":
                if (in) return fail("500", "已签到，请勿重复签到");
                break;
            case "1":
                if (!in) return fail("500", "尚未签到，无法签出");
                break;
            default:
                return fail("500", "签到类型错误");
        }
        user.put("signIn", !in);
        return ok(now());
    }

    JSONObject reportTrack(Req r, String userId) {
        Double lng = parseCoord(r.p("longitude"), 180), lat = parseCoord(r.p("latitude"), 90);
        if (lng == null || lat == null) return fail("500", "位置无效");
        JSONObject point = new JSONObject().put("userId", userId).put("latitude", lat).put("longitude", lng)
                .put("address", String.format("%.5f,%.5f", lat, lng)).put("time", now());
        tracks.add(point);
        return ok(point);
    }

    JSONObject getTrack(Req r) {
        LocalDateTime start, end;
        try {
            start = LocalDateTime.parse(r.p("startTime"), TIME);
            end = LocalDateTime.parse(r.p("endTime"), TIME);
        } catch (Exception e) {
            return fail("500", "时间格式错误");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : tracks) {
            LocalDateTime time = LocalDateTime.parse(t.getString("time"), TIME);
            if (t.getString("userId").equals(r.p("userId")) && !time.isBefore(start) && !time.isAfter(end)) {
                found.add(new JSONObject().put("latitude", t.getDouble("latitude"))
                        .put("longitude", t.getDouble("longitude"))
                        .put("address", t.getString("address")).put("time", t.getString("time")));
            }
        }
        found.sort((a, b) -> a.getString("time").compareTo(b.getString("time")));
        return ok(new JSONArray(found));
    }

    JSONObject updateOrder(Req r) throws Exception {
        JSONObject order = orders.get(r.p("orderId"));
        if (order == null) return fail("500", "订单不存在");
        if (r.p("plate").isEmpty()) return fail("500", "车牌不能为空");
        order.put("licenceplate", r.p("plate"));
        if (!r.p("carType").isEmpty()) order.put("cartype", r.p("carType"));
        if (!r.p("carColor").isEmpty()) order.put("licenceplatecolor", r.p("carColor"));
        for (Object[] f : r.files) {
            if (!f[0].equals("file")) continue;
            Matcher ext = Pattern.compile("\\.[A-Za-z0-9]{1,5}$").matcher((String) f[1]);
            String name = "upload-" + (++counter) + (ext.find() ? ext.group().toLowerCase() : ".jpg");
            Files.write(filesDir.resolve(name), (byte[]) f[2]);
            order.getJSONArray("evidenceImages").put(base + "/files/" + name);
        }
        return ok(order);
    }

    /** The orders named by the repeated "list" query parameter, or a refusal message. */
    Object pickOrders(Req r) {
        List<String> ids = r.all("list");
        if (ids.isEmpty()) return "未选择订单";
        BigDecimal sum = BigDecimal.ZERO;
        for (String id : ids) {
            JSONObject order = orders.get(id);
            if (order == null) return "订单不存在: " + id;
            if (order.getBoolean("paid")) return "订单已支付: " + id;
            sum = sum.add(new BigDecimal(order.getString("receivables")));
        }
        return sum.setScale(2);
    }

    Object qrCode(Req r) throws Exception {
        Object sum = pickOrders(r);
        if (sum instanceof String) return fail("500", (String) sum);
        String link = base + "/pay?orders=" + String.join(",", r.all("list")) + "&amount=" + sum;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300, hints);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    JSONObject scanCodeToPay(Req r) {
        Object sum = pickOrders(r);
        if (sum instanceof String) return fail("500", (String) sum);
        if (!r.p("code").matches("\\d{18}")) return fail("500", "付款码无效");
        String tradeNo = "T" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (++counter);
        JSONObject pay = new JSONObject().put("transaction_id", UUID.randomUUID().toString().replace("-", ""))
                .put("out_trade_no", tradeNo).put("amount", sum.toString())
                .put("orders", new JSONArray(r.all("list"))).put("paid", false);
        payments.put(tradeNo, pay);
        return fail("6002", "等待用户付款").put("data", new JSONObject()
                .put("transaction_id", pay.getString("transaction_id")).put("out_trade_no", tradeNo));
    }

    static Double parseCoord(String s, double limit) {
        try {
            double v = Double.parseDouble(s);
            return Math.abs(v) <= limit ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static JSONObject ok(Object data) {
        JSONObject o = new JSONObject().put("code", "200").put("msg", "成功");
        return data == null ? o : o.put("data", data);
    }

    static JSONObject fail(String code, String msg) {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static void parseForm(Req r, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts between "--boundary" lines, each with its headers and content. */
    static void parseMultipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (name != null && filename == null) {
                r.add(name, new String(content, StandardCharsets.UTF_8));
            } else if (name != null) {
                r.files.add(new Object[] {name, filename, content});
            }
            pos = next;
        }
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void send(HttpExchange ex, int status, String type, Object body) {
        try {
            byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }
}
