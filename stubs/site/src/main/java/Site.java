/*
 * Stand-in for the county medical council's website, which can't be reached from here: a small
 * working replacement of its mobile API (api/mobile/*.php and the image paths it hands out), served
 * over HTTPS on localhost. State lives in memory, seeded from seed.json; uploaded files are kept in
 * the work folder and served back at their paths. Text messages can't be sent from here, so the
 * sign-up code is printed on the console instead.
 *
 * Usage: Site <port> <stub folder> <work folder>. It makes a self-signed certificate for localhost
 * and 127.0.0.1 with keytool at start and writes the trust store that clients use to
 * <work folder>/truststore.p12 (password changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Site {
    private static final String PASS = "changeit";
    private static final String SIGN_IN = "لطفاً وارد حساب شوید؛ نشست شما منقضی شده یا معتبر نیست.";

    private final Path base, work;
    private final JSONObject db;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    /** An answer with a 4xx status and a message for the user. */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One uploaded file part. */
    private record Upload(String field, String name, byte[] data) { }

    /** A parsed request: query, fields (JSON body or multipart text parts), files and signed-in user. */
    private record Request(String method, Map<String, String> query, JSONObject in, List<Upload> files, String token, JSONObject user) { }

    private Site(Path base, Path work) throws Exception {
        this.base = base;
        this.work = work;
        this.db = new JSONObject(Files.readString(base.resolve("seed.json")));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Site site = new Site(Paths.get(args[1]), Paths.get(args[2]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificate(site.work)));
        server.createContext("/", site::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stub site on https://localhost:" + port + " (trust store " + site.work.resolve("truststore.p12") + ")");
    }

    private static SSLContext certificate(Path work) throws Exception {
        // Each start begins fresh: uploads and certificates of an earlier run are dropped.
        if (Files.exists(work)) try (Stream<Path> old = Files.walk(work)) { old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        Files.createDirectories(work);
        Path keys = work.resolve("keystore.p12"), cert = work.resolve("site.cer"), trust = work.resolve("truststore.p12");
        keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", "site", "-keystore", keys.toString(), "-storepass", PASS, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "site", "-file", cert.toString(), "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed");
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        try (exchange) {
            if (!path.startsWith("api/mobile/")) { file(exchange, path); return; }
            try {
                JSONObject out = route(path.substring("api/mobile/".length()), request(exchange));
                send(exchange, 200, out.put("ok", true));
            } catch (Fail fail) {
                send(exchange, fail.status, new JSONObject().put("ok", false).put("message", fail.getMessage()));
            } catch (Exception error) {
                error.printStackTrace();
                send(exchange, 400, new JSONObject().put("ok", false).put("message", "درخواست نامعتبر است."));
            }
        }
    }

    private JSONObject route(String path, Request r) throws Exception {
        return switch (path) {
            case "home.php" -> home();
            case "detail.php" -> detail(r.query().getOrDefault("type", ""), number(r.query().get("id")));
            case "app_version.php" -> version();
            case "login.php" -> login(r.in());
            case "logout.php" -> { signedIn(r); tokens.remove(r.token()); yield message("از حساب خارج شدید."); }
            case "me.php" -> me(signedIn(r));
            case "register_send_code.php" -> sendCode(r.in().optString("phone").trim());
            case "register_verify_code.php" -> verifyCode(r.in().optString("phone"), r.in().optString("code").trim());
            case "register_create.php" -> register(r);
            case "complaint_submit.php" -> complaint(r);
            case "feedback_submit.php" -> feedback(r);
            case "service_request_submit.php" -> serviceRequest(r);
            case "admin/dashboard.php" -> dashboard(signedIn(r));
            case "admin/module.php" -> module(r);
            case "admin/action.php" -> action(r);
            case "admin/settings.php" -> settings(r);
            case "admin/user_access.php" -> userAccess(r);
            default -> throw new Fail(404, "مسیر درخواستی یافت نشد.");
        };
    }

    // ---- public content

    private JSONObject home() {
        JSONObject out = new JSONObject();
        for (String key : List.of("news", "services", "doctors", "gallery")) {
            JSONArray list = new JSONArray();
            for (JSONObject item : items(key)) {
                if (item.optBoolean("active", true)) list.put(pick(item, "id", "title", "summary", "image"));
            }
            out.put(key, list);
        }
        JSONArray feedback = new JSONArray();
        for (JSONObject f : items("feedback")) if (f.optBoolean("approved")) feedback.put(pick(f, "full_name", "message", "score"));
        return out.put("feedback", feedback);
    }

    private JSONObject detail(String type, int id) {
        String list = switch (type) {
            case "news" -> "news";
            case "service" -> "services";
            case "doctor" -> "doctors";
            case "gallery" -> "gallery";
            default -> throw new Fail(404, "نوع محتوا نامعتبر است.");
        };
        JSONObject item = find(list, id);
        if (item == null || !item.optBoolean("active", true)) throw new Fail(404, "مورد درخواستی یافت نشد.");
        return new JSONObject().put("item", new JSONObject(item.toString()));
    }

    private JSONObject version() {
        return new JSONObject().put("version_code", number(setting("app_version_code"))).put("version_name", setting("app_version_name"))
                .put("apk_url", setting("app_apk_url")).put("notes", setting("app_notes"));
    }

    // ---- accounts

    private JSONObject login(JSONObject in) {
        JSONObject user = userByPhone(in.optString("phone").trim());
        if (user == null || !user.getString("password").equals(in.optString("password"))) throw new Fail(401, "شماره همراه یا رمز عبور نادرست است.");
        if (!user.optBoolean("is_active")) throw new Fail(403, "حساب کاربری شما غیرفعال است.");
        return session(user);
    }

    private JSONObject session(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getInt("id"));
        return new JSONObject().put("token", token).put("user", publicUser(user));
    }

    private JSONObject me(JSONObject user) {
        JSONArray mine = new JSONArray();
        for (JSONObject c : items("complaints")) {
            if (c.getInt("user_id") == user.getInt("id")) mine.put(pick(c, "id", "subject", "tracking_code", "status"));
        }
        return new JSONObject().put("user", publicUser(user)).put("complaints", mine);
    }

    private JSONObject sendCode(String phone) {
        if (!phone.matches("09\\d{9}")) throw new Fail(422, "شماره همراه معتبر نیست.");
        if (userByPhone(phone) != null) throw new Fail(409, "این شماره همراه قبلاً ثبت‌نام کرده است.");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        verified.remove(phone);
        System.out.println("پیامک به " + phone + ": کد تایید " + code);
        return message("کد تایید ارسال شد.").put("phone", phone);
    }

    private JSONObject verifyCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) throw new Fail(422, "کد تایید نادرست است.");
        codes.remove(phone);
        verified.add(phone);
        return message("شماره همراه تایید شد.");
    }

    private JSONObject register(Request r) throws Exception {
        JSONObject in = r.in();
        String phone = in.optString("phone"), name = in.optString("full_name").trim(), type = in.optString("membership_type");
        if (!verified.contains(phone)) throw new Fail(422, "ابتدا شماره همراه را تایید کنید.");
        if (name.isEmpty()) throw new Fail(422, "نام و نام خانوادگی را وارد کنید.");
        if (in.optString("password").length() < 8) throw new Fail(422, "رمز عبور باید حداقل ۸ کاراکتر باشد.");
        if (!type.equals("member") && !type.equals("citizen")) throw new Fail(422, "نوع عضویت نامعتبر است.");
        boolean member = type.equals("member");
        if (member && (in.optString("medical_number").isBlank() || in.optString("specialty").isBlank())) throw new Fail(422, "شماره نظام پزشکی و تخصص را کامل کنید.");
        String image = "";
        for (Upload upload : r.files()) if (upload.field().equals("profile_image")) image = store("profiles", upload);
        JSONObject user = new JSONObject().put("id", ++nextId).put("phone", phone).put("password", in.optString("password")).put("full_name", name)
                .put("national_id", in.optString("national_id")).put("email", in.optString("email")).put("role", type).put("is_active", true)
                .put("permissions", new JSONArray()).put("specialty", member ? in.optString("specialty").trim() : "").put("image", image);
        db.getJSONArray("users").put(user);
        verified.remove(phone);
        if (member) {
            db.getJSONArray("doctors").put(new JSONObject().put("id", ++nextId).put("title", name).put("summary", user.getString("specialty"))
                    .put("body", "شماره نظام پزشکی: " + in.optString("medical_number").trim()).put("image", image));
        }
        return session(user).put("message", "حساب کاربری ایجاد شد.");
    }

    // ---- forms

    private JSONObject complaint(Request r) throws Exception {
        JSONObject user = signedIn(r), in = r.in();
        for (String key : List.of("subject", "against_name", "against_place", "description")) {
            if (in.optString(key).isBlank()) throw new Fail(422, "لطفاً تمام فیلدهای شکایت را کامل کنید.");
        }
        JSONArray documents = new JSONArray();
        for (Upload upload : r.files()) if (upload.field().equals("documents[]")) documents.put(store("complaints", upload));
        int id = ++nextId;
        String code = "CMP-" + (10000 + id);
        db.getJSONArray("complaints").put(new JSONObject().put("id", id).put("user_id", user.getInt("id")).put("subject", in.getString("subject").trim())
                .put("against_name", in.getString("against_name").trim()).put("against_place", in.getString("against_place").trim())
                .put("description", in.getString("description").trim()).put("documents", documents).put("status", "submitted")
                .put("assigned", "").put("tracking_code", code));
        return message("شکایت شما ثبت شد.").put("tracking_code", code);
    }

    private JSONObject feedback(Request r) {
        JSONObject user = signedIn(r);
        String text = r.in().optString("message").trim();
        if (text.isEmpty()) throw new Fail(422, "متن نظر را وارد کنید.");
        db.getJSONArray("feedback").put(new JSONObject().put("id", ++nextId).put("user_id", user.getInt("id")).put("full_name", user.getString("full_name"))
                .put("message", text).put("score", Math.max(0, Math.min(5, r.in().optInt("score", 0)))).put("approved", false));
        return message("نظر شما ثبت شد و پس از تایید مدیریت نمایش داده می‌شود.");
    }

    private JSONObject serviceRequest(Request r) throws Exception {
        JSONObject service = find("services", number(r.in().optString("service_id")));
        if (service == null || !service.optBoolean("active", true)) throw new Fail(404, "خدمت یافت نشد.");
        String scope = service.optString("access_scope", "public");
        JSONObject user = scope.equals("public") ? r.user() : signedIn(r);
        if (user != null && !scope.equals("public") && !scope.equals("authenticated")) {
            String role = user.getString("role");
            if (!role.equals("super_admin") && !role.equals(scope)) throw new Fail(403, "این خدمت برای نقش حساب شما در دسترس نیست.");
        }
        String phone = r.in().optString("requester_phone").trim();
        if (user == null && phone.isEmpty()) throw new Fail(422, "شماره همراه را وارد کنید.");
        JSONObject values = new JSONObject();
        JSONArray fields = service.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = "field_" + field.getInt("id");
            Upload upload = null;
            for (Upload u : r.files()) if (u.field().equals(key)) upload = u;
            String value = field.getString("type").equals("image") ? (upload == null ? "" : store("requests", upload)) : r.in().optString(key).trim();
            if (field.optBoolean("required") && value.isEmpty()) throw new Fail(422, "تکمیل «" + field.getString("label") + "» الزامی است.");
            values.put(key, value);
        }
        int id = ++nextId;
        String code = "SRV-" + (10000 + id);
        db.getJSONArray("requests").put(new JSONObject().put("id", id).put("service_id", service.getInt("id")).put("user_id", user == null ? 0 : user.getInt("id"))
                .put("requester_phone", user == null ? phone : user.getString("phone")).put("values", values).put("tracking_code", code));
        return message("درخواست شما ثبت شد.").put("tracking_code", code);
    }

    // ---- admin

    private JSONObject dashboard(JSONObject user) {
        JSONArray modules = new JSONArray();
        for (JSONObject m : items("modules")) if (allowed(user, m.getString("key"))) modules.put(m);
        if (modules.isEmpty()) throw new Fail(403, "برای این حساب دسترسی مدیریتی تعریف نشده است.");
        int members = 0;
        for (JSONObject u : items("users")) if (u.getString("role").equals("member")) members++;
        JSONObject stats = new JSONObject().put("users", db.getJSONArray("users").length()).put("members", members)
                .put("complaints", db.getJSONArray("complaints").length()).put("services", db.getJSONArray("services").length());
        return new JSONObject().put("user", publicUser(user)).put("stats", stats).put("modules", modules);
    }

    private JSONObject module(Request r) {
        String module = r.query().getOrDefault("module", "");
        permit(r, module);
        JSONArray out = new JSONArray();
        switch (module) {
            case "users" -> { for (JSONObject u : items("users")) out.put(row(u.getInt("id"), u.getString("full_name"), u.getString("phone") + " | " + roleLabel(u.getString("role")),
                    u.optBoolean("is_active") ? "فعال" : "غیرفعال", "toggle").put("active", u.optBoolean("is_active"))); }
            case "complaints" -> { for (JSONObject c : items("complaints")) out.put(row(c.getInt("id"), c.getString("subject"), c.getString("tracking_code") + " | " + ownerName(c),
                    c.getString("status"), "complaint_status").put("assigned", c.optString("assigned"))); }
            case "services" -> { for (JSONObject s : items("services")) out.put(row(s.getInt("id"), s.getString("title"), s.optString("summary"),
                    s.optBoolean("active", true) ? "فعال" : "غیرفعال", "toggle").put("active", s.optBoolean("active", true))); }
            case "feedback" -> { for (JSONObject f : items("feedback")) out.put(row(f.getInt("id"), f.getString("full_name"), f.getString("message"),
                    f.optBoolean("approved") ? "تایید و نمایش" : "در انتظار تایید", "toggle").put("active", f.optBoolean("approved"))); }
            default -> throw new Fail(404, "بخش مدیریتی یافت نشد.");
        }
        return new JSONObject().put("items", out);
    }

    private JSONObject action(Request r) {
        JSONObject in = r.in();
        String module = in.optString("module"), action = in.optString("action");
        permit(r, module);
        if (action.equals("complaint_status") && module.equals("complaints")) {
            String status = in.optString("status");
            if (!List.of("submitted", "review", "closed").contains(status)) throw new Fail(422, "وضعیت نامعتبر است.");
            target("complaints", in.optInt("id")).put("status", status);
            return message("وضعیت شکایت ذخیره شد.");
        }
        String flag = switch (module) {
            case "users" -> "is_active";
            case "services" -> "active";
            case "feedback" -> "approved";
            default -> "";
        };
        if (!action.equals("toggle") || flag.isEmpty()) throw new Fail(422, "عملیات نامعتبر است.");
        JSONObject item = target(module, in.optInt("id"));
        item.put(flag, !item.optBoolean(flag, flag.equals("active")));
        return message("وضعیت ذخیره شد.");
    }

    private JSONObject settings(Request r) {
        permit(r, "site_settings");
        if (r.method().equals("POST")) {
            JSONObject values = r.in().optJSONObject("values");
            for (JSONObject s : items("settings")) if (values != null && values.has(s.getString("key"))) s.put("value", values.getString(s.getString("key")));
            return message("تنظیمات سایت ذخیره شد.");
        }
        return new JSONObject().put("values", db.getJSONArray("settings"));
    }

    private JSONObject userAccess(Request r) {
        permit(r, "users");
        boolean save = r.method().equals("POST");
        JSONObject user = target("users", save ? r.in().optInt("user_id") : number(r.query().get("user_id")));
        if (save) {
            String role = r.in().optString("role");
            if (items("roles").stream().noneMatch(x -> x.getString("key").equals(role))) throw new Fail(422, "نقش انتخاب‌شده نامعتبر است.");
            JSONArray permissions = new JSONArray(), asked = r.in().optJSONArray("permissions");
            for (JSONObject m : items("modules")) {
                for (int i = 0; asked != null && i < asked.length(); i++) if (m.getString("key").equals(asked.optString(i))) permissions.put(m.getString("key"));
            }
            user.put("role", role).put("is_active", r.in().optBoolean("is_active")).put("permissions", permissions);
        }
        JSONArray catalog = new JSONArray();
        for (JSONObject m : items("modules")) catalog.put(new JSONObject().put("key", m.getString("key")).put("label", m.getString("title")));
        JSONObject out = new JSONObject().put("user", pick(user, "id", "full_name", "phone", "role", "is_active")).put("roles", db.getJSONArray("roles"))
                .put("permission_catalog", catalog).put("permissions", user.getJSONArray("permissions"));
        return save ? out.put("message", "نقش و دسترسی‌ها ذخیره شد.") : out;
    }

    private void permit(Request r, String module) {
        if (!allowed(signedIn(r), module)) throw new Fail(403, "به این بخش مدیریتی دسترسی ندارید.");
    }

    private static boolean allowed(JSONObject user, String module) {
        String role = user.getString("role");
        return role.equals("super_admin") || (role.equals("staff") && user.getJSONArray("permissions").toList().contains(module));
    }

    // ---- helpers

    private JSONObject signedIn(Request r) {
        if (r.user() == null) throw new Fail(401, SIGN_IN);
        return r.user();
    }

    private List<JSONObject> items(String list) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = db.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private JSONObject find(String list, int id) {
        for (JSONObject item : items(list)) if (item.optInt("id") == id) return item;
        return null;
    }

    private JSONObject target(String list, int id) {
        JSONObject item = find(list, id);
        if (item == null) throw new Fail(404, "مورد درخواستی یافت نشد.");
        return item;
    }

    private JSONObject userByPhone(String phone) {
        for (JSONObject u : items("users")) if (u.getString("phone").equals(phone)) return u;
        return null;
    }

    private String setting(String key) {
        for (JSONObject s : items("settings")) if (s.getString("key").equals(key)) return s.getString("value");
        return "";
    }

    private String roleLabel(String role) {
        for (JSONObject r : items("roles")) if (r.getString("key").equals(role)) return r.getString("label");
        return role;
    }

    private String ownerName(JSONObject complaint) {
        JSONObject owner = find("users", complaint.getInt("user_id"));
        return owner == null ? "" : owner.getString("full_name");
    }

    private static JSONObject publicUser(JSONObject user) {
        return pick(user, "id", "full_name", "phone", "role", "specialty", "permissions");
    }

    private static JSONObject row(int id, String title, String subtitle, String state, String action) {
        return new JSONObject().put("id", id).put("title", title).put("subtitle", subtitle).put("state", state).put("action", action);
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject out = new JSONObject();
        for (String key : keys) if (from.has(key)) out.put(key, from.get(key));
        return out;
    }

    private static JSONObject message(String text) {
        return new JSONObject().put("message", text);
    }

    private static int number(String text) {
        try { return Integer.parseInt(text == null ? "" : text.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private String store(String folder, Upload upload) throws Exception {
        String path = "uploads/" + folder + "/" + (++nextId) + "-" + upload.name().replaceAll("[^\\p{L}\\p{N}._-]", "_");
        Path file = work.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, upload.data());
        return path;
    }

    // ---- HTTP

    private Request request(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        JSONObject in = new JSONObject();
        List<Upload> files = new ArrayList<>();
        if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9), in, files);
        else if (body.length > 0) in = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Integer id = tokens.get(token);
        JSONObject user = id == null ? null : find("users", id);
        if (user != null && !user.optBoolean("is_active")) user = null;
        return new Request(exchange.getRequestMethod(), query, in, files, token, user);
    }

    /** Splits a multipart body into text fields (into in) and file parts. */
    private static void multipart(byte[] body, String boundary, JSONObject in, List<Upload> files) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int split = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(data, start, split - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, split + 4, next);
            String name = header(headers, "name"), file = header(headers, "filename");
            if (file == null) in.put(name, new String(content, StandardCharsets.UTF_8));
            else files.add(new Upload(name, file, content));
            at = next;
        }
    }

    private static String header(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void file(HttpExchange exchange, String path) throws java.io.IOException {
        Path found = null;
        for (Path root : List.of(work, base)) {
            Path candidate = root.resolve(path).normalize();
            if (path.startsWith("uploads/") && candidate.startsWith(root) && Files.isRegularFile(candidate)) { found = candidate; break; }
        }
        if (found == null) { send(exchange, 404, new JSONObject().put("ok", false).put("message", "فایل یافت نشد.")); return; }
        byte[] data = Files.readAllBytes(found);
        String name = found.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws java.io.IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }
}
