// Stand-in for the app's back-end server, which cannot be had: the API under
// http://<any host>:8080/supervision/supervisionApp/..., the update service (POST /app.php?act=401 and the APK
// it points at) and the image hosts (GET /pic/<n>.jpg). A small JDK HTTP server answering by path whatever the
// host (requests reach it through -Dhttp.proxyHost/-Dhttp.proxyPort), keeping its data in memory, seeded from
// seed.json beside this file. Run: java ... server.StubServer PORT; tests: StubServer.start(port) / stop().
package server;

import cn.calmezo.order_register.util.Crypto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    private static final String API = "/supervision/supervisionApp/";
    private static volatile String lastResetCode;

    private final HttpServer http;
    private final JsonObject version;
    private final JsonArray expressCompanies, areas, sites, users, agentCfgs, customers, bills;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>(); // site code -> verification code
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;

    /** Who a session id stands for: an account (user and its site) or a site login (site only). */
    private static class Session {
        JsonObject user, site;
    }

    /** One part of a multipart/form-data body. */
    private static class Part {
        String name, filename;
        byte[] data;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]));
        System.out.println("StubServer listening on 127.0.0.1:" + server.port());
    }

    /** Starts a server with fresh data from seed.json; port 0 picks a free port (see port()). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** The code made by the last sites/sendPwdVc (also served at GET /stub/lastCode). */
    public static String lastResetCode() {
        return lastResetCode;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The bills held so far (a copy): the seed's and those received. */
    public synchronized JsonArray bills() {
        return bills.deepCopy();
    }

    /** The sites held so far (a copy): the seed's and those added. */
    public synchronized JsonArray sites() {
        return sites.deepCopy();
    }

    /** The carrier companies held so far (a copy): the seed's and those added. */
    public synchronized JsonArray agentCfgs() {
        return agentCfgs.deepCopy();
    }

    private StubServer(int port) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(readSeed(), StandardCharsets.UTF_8)).getAsJsonObject();
        version = seed.getAsJsonObject("latestVersion");
        expressCompanies = seed.getAsJsonArray("expressCompanies");
        areas = seed.getAsJsonArray("areas");
        sites = seed.getAsJsonArray("sites");
        users = seed.getAsJsonArray("users");
        agentCfgs = seed.getAsJsonArray("agentCfgs");
        customers = seed.getAsJsonArray("agreementCustomers");
        bills = seed.getAsJsonArray("bills");
        for (Map.Entry<String, JsonElement> picture : seed.getAsJsonObject("pictures").entrySet()) {
            // Every seeded picture is made here as a flat 100×120 JPEG of one colour rather than a
            // photograph, so faces and images the app loads from the seed show only a coloured
            // block.
            pictures.put(picture.getKey(), solidJpeg(picture.getValue().getAsString()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** A placeholder picture: a face-sized JPEG of one colour ("#RRGGBB"). */
    private static byte[] solidJpeg(String colour) throws IOException {
        BufferedImage image = new BufferedImage(100, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 100, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] readSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("stub.seed", "stubs/server/seed.json")));
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith(API)) {
                send(ex, 200, "application/json;charset=UTF-8", api(path.substring(API.length()), ex, query, body));
            } else if (path.equals("/app.php")) {
                query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                send(ex, 200, "application/json;charset=UTF-8", checkUpdate(query));
            } else if (path.equals("/apk/" + str(version, "apkName"))) {
                // The body served as the update package is one line of UTF-8 text naming the
                // version, not an Android package archive, so an install of the download cannot
                // succeed even though the Content-Type names an APK.
                byte[] apk = ("stand-in update package " + str(version, "versionName") + "\n").getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (pictures.containsKey(path.substring(1))) {
                send(ex, 200, "image/jpeg", pictures.get(path.substring(1)));
            } else if (path.equals("/stub/lastCode")) {
                send(ex, 200, "text/plain", String.valueOf(lastResetCode).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "application/json;charset=UTF-8", reply(3, "服务器错误: " + e, null));
        } finally {
            ex.close();
        }
    }

    private Object api(String p, HttpExchange ex, Map<String, String> query, byte[] raw) {
        // the envelope: a JSON body, or the multipart part "jsonMsg" beside file parts
        JsonObject envelope = new JsonObject();
        List<Part> files = new ArrayList<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            for (Part part : parseMultipart(raw, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
                if ("jsonMsg".equals(part.name)) {
                    envelope = JsonParser.parseString(new String(part.data, StandardCharsets.UTF_8)).getAsJsonObject();
                } else {
                    files.add(part);
                }
            }
        } else if (new String(raw, StandardCharsets.UTF_8).trim().startsWith("{")) {
            envelope = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonElement msgBody = envelope.get("msgBody");
        JsonObject b = msgBody != null && msgBody.isJsonObject() ? msgBody.getAsJsonObject() : new JsonObject();

        switch (p) {
            case "login":
                return login(b, false);
            case "siteLogin":
                return login(b, true);
            case "sites/sendPwdVc":
                return sendPwdVc(b);
            case "sites/resetPwd":
                return resetPwd(b);
        }
        String sessionId = p.startsWith("privilege/") ? p.substring("privilege/".length())
                : query.containsKey("sessionId") ? query.get("sessionId") : str(envelope, "sessionId");
        Session s = sessions.get(sessionId);
        if (s == null) {
            return reply(2, "登录已失效，请重新登录", null);
        }
        String siteId = str(s.site, "id");
        String method = ex.getRequestMethod();
        if (p.startsWith("privilege/")) {
            return reply(1, "", new JsonPrimitive(s.user != null && bool(s.user, "privilege")));
        }
        switch (p) {
            case "agentCfgs":
                if ("GET".equals(method)) {
                    return reply(1, "", select(agentCfgs, "siteId", siteId));
                }
                return addAgentCfg(s, obj(b, "agentCfg"));
            case "agentCfgs/mod": {
                JsonObject cfg = find(select(agentCfgs, "siteId", siteId), "id", str(obj(b, "agentCfg"), "id"));
                String name = str(obj(b, "agentCfg"), "name");
                if (cfg == null) {
                    return reply(3, "承运公司不存在", null);
                } else if (name == null || name.trim().isEmpty()) {
                    return reply(3, "承运公司名称不能为空", null);
                }
                find(agentCfgs, "id", str(cfg, "id")).addProperty("name", name.trim());
                return reply(1, "修改成功", null);
            }
            case "agentCfgs/del":
                return remove(agentCfgs, siteId, query.get("id"), "承运公司不存在");
            case "expressCompanies":
                return reply(1, "", expressCompanies);
            case "areas/municipal":
                return reply(1, "", areas);
            case "sites":
                if ("GET".equals(method)) {
                    JsonArray list = new JsonArray();
                    for (JsonElement e : sites) {
                        if (siteId.equals(str(e.getAsJsonObject(), "parentSiteId"))) {
                            list.add(siteEntry(e.getAsJsonObject()));
                        }
                    }
                    return reply(1, "", list);
                }
                return addSite(s, obj(b, "site"));
            case "sites/refreshSiteAndUsers/v2": {
                JsonObject site = find(sites, "id", query.get("siteId"));
                if (site == null) {
                    return reply(3, "网点不存在", null);
                }
                JsonArray list = new JsonArray();
                for (JsonElement e : users) {
                    JsonObject user = e.getAsJsonObject();
                    if (str(site, "id").equals(str(user, "siteId")) && num(user, "status") != 3) {
                        JsonObject entry = counts("operatorUserId", str(user, "id"), "userBillCount");
                        entry.add("user", pub(user));
                        list.add(entry);
                    }
                }
                JsonObject out = new JsonObject();
                out.add("siteInfo", siteEntry(site));
                out.add("users", list);
                return reply(1, "", out);
            }
            case "sites/siteAndUser":
                return saveSiteAndUser(s, obj(b, "site"), obj(b, "user"));
            case "users":
                return updateUser(s, obj(b, "user"));
            case "users/v2":
                return addEmployee(s, obj(b, "user"));
            case "users/userDeparture": {
                JsonObject user = find(select(users, "siteId", siteId), "id", query.get("id"));
                if (user == null) {
                    return reply(3, "员工不存在", null);
                }
                find(users, "id", query.get("id")).addProperty("status", 3);
                return reply(1, "操作成功", null);
            }
            case "users/resetPwd": {
                JsonObject user = find(users, "account", query.get("account"));
                if (user == null || !siteId.equals(str(user, "siteId"))) {
                    return reply(3, "员工不存在", null);
                }
                user.addProperty("pwd", lastFour(str(user, "account")));
                return reply(1, "密码已重置为手机号后四位", null);
            }
            case "users/modPwd": {
                String pwd = Crypto.decrypt(str(b, "pwd"));
                if (pwd.isEmpty()) {
                    return reply(3, "新密码无效", null);
                }
                (s.user != null ? s.user : s.site).addProperty("pwd", pwd);
                return reply(1, "密码修改成功", null);
            }
            case "users/getUserBillCount":
                if (find(users, "id", query.get("userId")) == null) {
                    return reply(3, "员工不存在", null);
                }
                return reply(1, "", counts("operatorUserId", query.get("userId"), "userBillCount"));
            case "users/getBillCount":
                return reply(1, "", s.user != null ? counts("operatorUserId", str(s.user, "id"), "userBillCount")
                        : counts("siteId", siteId, "userBillCount"));
            case "pic":
                if (files.isEmpty()) {
                    return reply(3, "请选择图片", null);
                }
                JsonObject url = new JsonObject();
                url.addProperty("url", storePicture(files.get(0)));
                return reply(1, "上传成功", url);
            case "bill":
            case "bills": {
                if (s.user != null && !bool(s.user, "privilege")) {
                    return reply(3, "该账号没有提交订单的权限", null);
                }
                JsonArray received = msgBody != null && msgBody.isJsonArray() ? msgBody.getAsJsonArray() : new JsonArray();
                if (msgBody != null && msgBody.isJsonObject()) {
                    received.add(msgBody);
                }
                for (Part file : files) {
                    storePicture(file);
                }
                for (JsonElement e : received) {
                    JsonObject bill = e.getAsJsonObject().deepCopy();
                    bill.addProperty("operatorUserId", s.user != null ? str(s.user, "id") : null);
                    bill.addProperty("siteId", siteId);
                    bill.addProperty("day", LocalDate.now().toString());
                    bills.add(bill);
                }
                return reply(1, "上传成功", null);
            }
            case "agreementCustomers/add":
            case "agreementCustomers/edit":
                return saveCustomer(s, b, files, p.endsWith("add"));
            case "agreementCustomers/load":
                return reply(1, "", select(customers, "siteId", siteId));
            case "agreementCustomers/delete":
                return remove(customers, siteId, query.get("id"), "客户不存在");
        }
        if (p.startsWith("sites/")) {
            JsonObject site = find(sites, "id", p.substring("sites/".length()));
            return site == null ? reply(3, "网点不存在", null) : reply(1, "", siteEntry(site));
        }
        return reply(3, "未知的请求: " + p, null);
    }

    private JsonObject login(JsonObject b, boolean siteLogin) {
        String name = str(b, "userName");
        JsonObject holder = siteLogin ? find(sites, "siteCode", name) : find(users, "account", name);
        if (holder == null) {
            return reply(3, siteLogin ? "网点代码不存在" : "用户名不存在", null);
        }
        if (!Crypto.encryptForRequest(str(holder, "pwd")).equals(str(b, "userPwd"))) {
            return reply(3, "密码错误", null);
        }
        Session s = new Session();
        s.user = siteLogin ? null : holder;
        s.site = siteLogin ? holder : find(sites, "id", str(holder, "siteId"));
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, s);
        JsonObject out = new JsonObject();
        out.addProperty("sessionId", sessionId);
        out.add("site", pub(s.site));
        if (!siteLogin) {
            out.addProperty("privilege", bool(holder, "privilege"));
            out.add("user", pub(holder));
            out.add("agentCfgs", select(agentCfgs, "siteId", str(s.site, "id")));
        }
        return reply(1, "登录成功", out);
    }

    private JsonObject sendPwdVc(JsonObject b) {
        JsonObject site = find(sites, "siteCode", str(b, "userName"));
        if (site == null) {
            return reply(3, "网点代码不存在", null);
        } else if (!str(site, "leaderTel").equals(str(b, "leaderTel"))) {
            return reply(3, "网点代码与负责人电话不匹配", null);
        }
        // The six-digit code is only kept in resetCodes and lastResetCode and printed on standard
        // output; nothing is delivered to the leader's telephone, so a run reads it through
        // lastResetCode() or GET /stub/lastCode before calling sites/resetPwd.
        lastResetCode = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(str(site, "siteCode"), lastResetCode);
        System.out.println("StubServer: code for site " + str(site, "siteCode") + " is " + lastResetCode);
        return reply(1, "验证码已发送", null);
    }

    private JsonObject resetPwd(JsonObject b) {
        for (Iterator<Map.Entry<String, String>> it = resetCodes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(str(b, "vc"))) {
                it.remove();
                // A matching code resets the password to the fixed "111111" rather than to
                // anything the user chose, and the code is removed, so each code works once.
                find(sites, "siteCode", entry.getKey()).addProperty("pwd", "111111");
                return reply(1, "密码已重置为111111，请登录后修改密码", null);
            }
        }
        return reply(3, "验证码错误", null);
    }

    private JsonObject addAgentCfg(Session s, JsonObject in) {
        String name = str(in, "name");
        if (name == null || name.trim().isEmpty()) {
            return reply(3, "承运公司名称不能为空", null);
        } else if (find(select(agentCfgs, "siteId", str(s.site, "id")), "name", name.trim()) != null) {
            return reply(3, "承运公司已存在", null);
        }
        JsonObject cfg = new JsonObject();
        cfg.addProperty("id", newId());
        cfg.addProperty("type", 1);
        cfg.addProperty("name", name.trim());
        cfg.add("expressCompanyId", null);
        cfg.addProperty("loginSiteId", str(s.site, "id"));
        cfg.addProperty("siteId", str(s.site, "id"));
        cfg.addProperty("createTime", String.valueOf(System.currentTimeMillis()));
        cfg.addProperty("operatorId", operatorId(s));
        agentCfgs.add(cfg);
        return reply(1, "添加成功", cfg);
    }

    private JsonObject addSite(Session s, JsonObject in) {
        if (isBlank(str(in, "name")) || isBlank(str(in, "leaderTel"))) {
            return reply(3, "网点名称和负责人电话不能为空", null);
        }
        JsonObject site = in.deepCopy();
        site.addProperty("id", newId());
        site.addProperty("siteCode", newId());
        site.addProperty("pwd", "111111");
        site.addProperty("parentSiteId", str(s.site, "id"));
        site.addProperty("parentLeaderId", str(s.site, "leaderId"));
        JsonObject leader = find(users, "account", str(in, "leaderTel"));
        if (leader != null) {
            site.addProperty("leaderId", str(leader, "id"));
            site.addProperty("leaderName", str(leader, "name"));
        }
        site.addProperty("status", 2);
        site.addProperty("createTime", System.currentTimeMillis());
        sites.add(site);
        return reply(1, "添加成功，网点代码 " + str(site, "siteCode") + "，初始密码 111111", pub(site));
    }

    private JsonObject updateUser(Session s, JsonObject in) {
        if (s.user == null) {
            return reply(3, "请使用员工账号登录后提交", null);
        }
        for (String key : new String[]{"name", "tel", "nation", "birthday", "nativePlace", "idNum", "headPicUrl", "gender"}) {
            if (in.has(key) && !in.get(key).isJsonNull()) {
                s.user.add(key, in.get(key));
            }
        }
        String pwd = Crypto.decrypt(str(in, "pwd"));
        if (!pwd.isEmpty()) {
            s.user.addProperty("pwd", pwd);
        }
        s.user.addProperty("status", 2);
        return reply(1, "提交成功", pub(s.user));
    }

    /**
     * A site leader completing the profile: the site's own fields and the leader's ID card saved
     * together; the leader becomes the site's leader of record, and a password sent replaces the old.
     */
    private JsonObject saveSiteAndUser(Session s, JsonObject siteIn, JsonObject userIn) {
        if (s.user == null || num(s.user, "role") != 1) {
            return reply(3, "只有网点负责人可以提交网点信息", null);
        } else if (!str(s.site, "id").equals(str(siteIn, "id"))) {
            return reply(3, "网点不存在", null);
        } else if (isBlank(str(siteIn, "name")) || isBlank(str(siteIn, "leaderTel"))) {
            return reply(3, "网点名称和负责人电话不能为空", null);
        }
        for (String key : new String[]{"name", "addr", "area1Id", "area2Id", "area3Id", "siteType", "companyId",
                "companyName", "leaderTel", "officeTel", "corporation", "corporationTel", "corporationIdNum"}) {
            if (siteIn.has(key) && !siteIn.get(key).isJsonNull()) {
                s.site.add(key, siteIn.get(key));
            }
        }
        updateUser(s, userIn);
        s.site.addProperty("leaderId", str(s.user, "id"));
        s.site.addProperty("leaderName", str(s.user, "name"));
        s.site.addProperty("leaderIdNum", str(s.user, "idNum"));
        JsonObject out = new JsonObject();
        out.add("site", pub(s.site));
        out.add("user", pub(s.user));
        return reply(1, "提交成功", out);
    }

    private JsonObject addEmployee(Session s, JsonObject in) {
        String tel = str(in, "tel");
        if (tel == null || !tel.matches("1\\d{10}")) {
            return reply(3, "员工手机号格式不正确", null);
        } else if (find(users, "account", tel) != null) {
            return reply(3, "该手机号已被注册", null);
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", newId());
        user.addProperty("account", tel);
        user.addProperty("pwd", lastFour(tel));
        user.addProperty("privilege", true);
        user.addProperty("tel", tel);
        user.addProperty("siteId", isBlank(str(in, "siteId")) ? str(s.site, "id") : str(in, "siteId"));
        user.addProperty("operatorId", operatorId(s));
        user.addProperty("role", 0);
        user.addProperty("status", 0);
        user.addProperty("gender", 0);
        user.addProperty("operatorType", in.has("operatorType") ? in.get("operatorType").getAsInt() : 2);
        user.addProperty("createTime", System.currentTimeMillis());
        users.add(user);
        return reply(1, "添加成功，初始密码为手机号后四位", pub(user));
    }

    private JsonObject saveCustomer(Session s, JsonObject in, List<Part> files, boolean add) {
        JsonObject customer = add ? new JsonObject()
                : find(select(customers, "siteId", str(s.site, "id")), "id", str(in, "id"));
        String idNum = str(in, "idNum");
        if (customer == null) {
            return reply(3, "客户不存在", null);
        } else if (isBlank(str(in, "name"))) {
            return reply(3, "姓名不能为空", null);
        } else if (idNum == null || idNum.length() != 18) {
            return reply(3, "身份证号码格式有误", null);
        }
        if (add) {
            customer.addProperty("id", newId());
            customer.addProperty("siteId", str(s.site, "id"));
            customer.addProperty("createTime", System.currentTimeMillis());
            customer.addProperty("headPicUrl", files.isEmpty() ? null : storePicture(files.get(0)));
            customers.add(customer);
        } else {
            customer = find(customers, "id", str(in, "id"));
            if (in.has("headPicUrl")) {
                customer.addProperty("headPicUrl", str(in, "headPicUrl"));
            }
        }
        // An edit changes only the fields it carries.
        for (String key : new String[]{"name", "nation", "birthday", "nativePlace", "idNum", "tel", "remarks"}) {
            if (add || in.has(key)) {
                customer.addProperty(key, str(in, key));
            }
        }
        String gender = str(in, "gender");
        if (add || in.has("gender")) {
            customer.addProperty("gender", isBlank(gender) ? 0 : Integer.parseInt(gender));
        }
        return reply(1, add ? "添加成功" : "修改成功", customer);
    }

    private JsonObject remove(JsonArray list, String siteId, String id, String missing) {
        for (Iterator<JsonElement> it = list.iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (siteId.equals(str(o, "siteId")) && id != null && id.equals(str(o, "id"))) {
                it.remove();
                return reply(1, "删除成功", null);
            }
        }
        return reply(3, missing, null);
    }

    /** The update check (not enveloped): a newer version when version_code is below the seed's. */
    private JsonObject checkUpdate(Map<String, String> query) {
        JsonObject out = new JsonObject();
        String code = query.get("version_code");
        if (code != null && code.matches("\\d+") && Integer.parseInt(code) < num(version, "versionCode")) {
            out.addProperty("updateLevel", num(version, "updateLevel"));
            out.addProperty("msg", "发现新版本");
            out.addProperty("versionCode", num(version, "versionCode"));
            out.addProperty("versionName", str(version, "versionName"));
            out.addProperty("description", str(version, "description"));
            // The download host is fixed as update.example whatever host the check came in on; the
            // download still reaches this server only because handle matches the /apk/ path on any
            // host once requests go through the proxy.
            out.addProperty("apkUrl", "http://update.example/apk/" + str(version, "apkName"));
        } else {
            out.addProperty("updateLevel", 0);
            out.addProperty("msg", "已是最新版本");
        }
        return out;
    }

    /** {site, siteBillCount, siteBillCountToday} */
    private JsonObject siteEntry(JsonObject site) {
        JsonObject entry = counts("siteId", str(site, "id"), "siteBillCount");
        JsonObject out = pub(site);
        int employees = 0;
        for (JsonElement e : users) {
            if (str(site, "id").equals(str(e.getAsJsonObject(), "siteId")) && num(e.getAsJsonObject(), "status") != 3) {
                employees++;
            }
        }
        out.addProperty("courierCount", employees);
        entry.add("site", out);
        return entry;
    }

    /** {<prefix>: all bills whose key is value, <prefix>Today: those received today} */
    private JsonObject counts(String key, String value, String prefix) {
        int total = 0, today = 0;
        for (JsonElement e : bills) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                total++;
                if (LocalDate.now().toString().equals(str(e.getAsJsonObject(), "day"))) {
                    today++;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty(prefix, total);
        out.addProperty(prefix + "Today", today);
        return out;
    }

    /**
     * The app uploads its pictures in its own form: the first two bytes of every 5,000-byte block
     * swapped (ImageUtils.swapBytesToFile). The swap is undone here, so the picture served is the JPEG.
     */
    private String storePicture(Part part) {
        String url = "pic/" + newId() + ".jpg";
        byte[] data = part.data.clone();
        for (int i = 0; i + 1 < data.length; i += 5000) {
            byte first = data[i];
            data[i] = data[i + 1];
            data[i + 1] = first;
        }
        pictures.put(url, data);
        return url;
    }

    private String operatorId(Session s) {
        return s.user != null ? str(s.user, "id") : str(s.site, "leaderId");
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    private static String lastFour(String account) {
        return account.substring(Math.max(0, account.length() - 4));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JsonObject reply(int result, String message, JsonElement msgBody) {
        JsonObject out = new JsonObject();
        out.addProperty("result", result);
        out.addProperty("message", message);
        out.add("msgBody", msgBody);
        return out;
    }

    /** A copy without what only the server keeps (plain password, privilege flag). */
    private static JsonObject pub(JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.remove("pwd");
        copy.remove("privilege");
        return copy;
    }

    private static JsonArray select(JsonArray list, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                out.add(pub(e.getAsJsonObject()));
            }
        }
        return out;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        String s = str(o, key);
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private static boolean bool(JsonObject o, String key) {
        return "true".equals(str(o, key));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // not a form pair (e.g. a JSON body): skipped
                    }
                }
            }
        }
        return out;
    }

    /** Splits a multipart/form-data body on its boundary into named parts. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // past the boundary and its CRLF ("--" ends the body)
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = attribute(headers, "name");
            part.filename = attribute(headers, "filename");
            part.data = Arrays.copyOfRange(body, headEnd + blank.length, next - 2); // less the CRLF before it
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
