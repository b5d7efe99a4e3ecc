// Stand-in for the app's backend (test/start-command code, never part of the app): the HTTP side --
// the endpoints of the app's AppConfig templates (http://HOST:PORT/registry/?module=NAME&...), answering
// in the formats the client code parses: login (<edit> key/values), registration, geo lists, catalog
// lookups and searches, members, channels (history access, join, state, create), follows, communities,
// uploads and their files, homepage, complaints, logs, counters, push tokens and the APK download.
package talvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/** The HTTP endpoints; one handler dispatching on the module parameter (and /files/, /apk/ paths). */
public class HttpApi {

    /** Secret the registration form signs its time with (RegisterUserActivity.buildRegistrationUrl). */
    static final String REGISTRATION_SECRET = "YOUR_APP_SECRET4YOUR_APP_SECRET";

    private final Store store;
    private final SessionServer sessions;
    private final HttpServer server;
    private final String host;

    public HttpApi(Store store, SessionServer sessions, InetAddress bind, int port) throws IOException {
        this.store = store;
        this.sessions = sessions;
        this.server = HttpServer.create(new InetSocketAddress(bind, port), 50);
        this.host = bind.getHostAddress().contains(":") ? "[" + bind.getHostAddress() + "]" : bind.getHostAddress();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "talvovan-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://HOST:PORT of this server (what the app's setting points at). */
    public String root() {
        return "http://" + host + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ================================================================ request parsing

    /** A parsed request: query and body parameters (form or multipart) and uploaded files. */
    static class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final List<FilePart> files = new ArrayList<FilePart>();
        byte[] body = new byte[0];

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One file of a multipart body. */
    static class FilePart {
        String field;
        String fileName;
        String contentType;
        byte[] data;
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Splits a multipart/form-data body into text fields and files. */
    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            int end = next < 0 ? body.length : next;
            // part = CRLF headers CRLF CRLF content CRLF
            int p = start;
            while (p < end && (body[p] == '\r' || body[p] == '\n')) {
                p++;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p);
            if (headerEnd < 0 || headerEnd > end) {
                pos = next;
                continue;
            }
            String headers = new String(body, p, headerEnd - p, StandardCharsets.UTF_8);
            int cs = headerEnd + 4;
            int ce = end;
            if (ce - 2 >= cs && body[ce - 2] == '\r' && body[ce - 1] == '\n') {
                ce -= 2;
            }
            byte[] content = new byte[Math.max(0, ce - cs)];
            System.arraycopy(body, cs, content, 0, content.length);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (fileName != null) {
                FilePart f = new FilePart();
                f.field = name;
                f.fileName = decode(fileName);
                f.contentType = headerValue(headers, "Content-Type");
                f.data = content;
                req.files.add(f);
            } else if (name != null) {
                String value = new String(content, StandardCharsets.UTF_8);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                req.params.put(name, value);
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        String lower = headers.toLowerCase(Locale.ROOT);
        int i = -1;
        String key = param + "=\"";
        int from = 0;
        while (true) {
            int at = lower.indexOf(key, from);
            if (at < 0) {
                return null;
            }
            // "name=" must not be the tail of "filename="
            if (param.equals("name") && at > 0 && Character.isLetter(lower.charAt(at - 1))) {
                from = at + 1;
                continue;
            }
            i = at;
            break;
        }
        int s = i + key.length();
        int e = headers.indexOf('"', s);
        return e < 0 ? headers.substring(s) : headers.substring(s, e);
    }

    private static String headerValue(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) {
                return line.substring(c + 1).trim();
            }
        }
        return null;
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        req.path = ex.getRequestURI().getPath();
        parseQuery(ex.getRequestURI().getRawQuery(), req.params);
        req.body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && req.body.length > 0) {
            String lower = ct.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/form-data")) {
                int b = lower.indexOf("boundary=");
                if (b >= 0) {
                    String boundary = ct.substring(b + 9).trim();
                    if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                        boundary = boundary.substring(1, boundary.length() - 1);
                    }
                    parseMultipart(req.body, boundary, req);
                }
            } else if (lower.startsWith("application/x-www-form-urlencoded") && !req.bodyText().trim().startsWith("{")) {
                parseQuery(req.bodyText().trim(), req.params);
            }
        }
        return req;
    }

    // ================================================================ answers

    static class Answer {
        int code = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;

        static Answer json(Object value) {
            Answer a = new Answer();
            a.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
            return a;
        }

        static Answer json(int code, Object value) {
            Answer a = json(value);
            a.code = code;
            return a;
        }

        static Answer text(String contentType, String text) {
            Answer a = new Answer();
            a.contentType = contentType;
            a.body = text.getBytes(StandardCharsets.UTF_8);
            return a;
        }

        static Answer bytes(String contentType, byte[] data) {
            Answer a = new Answer();
            a.contentType = contentType;
            a.body = data;
            return a;
        }

        static Answer status(int code, String text) {
            Answer a = text("text/plain; charset=utf-8", text);
            a.code = code;
            return a;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req req = parse(ex);
            a = route(req);
            SessionServer.log(String.format(Locale.ROOT, "http %s %s module=%s -> %d", req.method, req.path,
                    req.get("module"), a.code));
        } catch (Exception e) {
            a = Answer.status(500, "server error: " + e);
            e.printStackTrace();
        }
        ex.getResponseHeaders().set("Content-Type", a.contentType);
        ex.sendResponseHeaders(a.code, a.body.length == 0 ? -1 : a.body.length);
        if (a.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(a.body);
            }
        }
        ex.close();
    }

    private Answer route(Req req) {
        if (req.path.startsWith("/files/")) {
            return file(req);
        }
        if (req.path.startsWith("/apk/")) {
            return apk(req);
        }
        if (req.path.startsWith("/app/")) {
            return servicePage(req);
        }
        if (req.path.startsWith("/settings/")) {
            return settingsPage(req);
        }
        String module = req.get("module");
        switch (module) {
            case "login":
                return login(req);
            case "register":
                return register(req);
            case "register_page":
                return registerPage(req);
            case "forgot_password":
                return forgotPassword(req);
            case "geo":
                return geo(req);
            case "email_check":
                return emailCheck(req);
            case "catalog":
                return catalog(req);
            case "members":
                return members(req);
            case "search":
                return search(req);
            case "forum_history":
                return forumHistory(req);
            case "channel_state":
                return channelState(req);
            case "channel_join":
                return channelJoin(req);
            case "channel_create":
                return channelCreate(req);
            case "follow":
                return follow(req, false);
            case "service_install":
                return follow(req, true);
            case "can_add_group":
                return canAddGroup(req);
            case "community_create":
                return communityCreate(req);
            case "community_rename":
                return communityRename(req);
            case "community_invite":
                return communityInvite(req);
            case "upload":
                return upload(req);
            case "upload_delete":
                return uploadDelete(req);
            case "homepage":
                return homepage(req);
            case "homepage_save":
                return homepageSave(req);
            case "element_settings":
                return elementSettings(req);
            case "complaint":
                return complaint(req);
            case "logs":
                return logs(req);
            case "counter":
                return counter(req);
            case "push_token":
                return pushToken(req);
            default:
                return Answer.status(404, "unknown module " + module);
        }
    }

    // ================================================================ authorization

    /**
     * The user of a request: user_id plus a valid auth_token (SessionManager.buildAuthToken: "s" + md5 of
     * passHash + id + passHash + time, "-", time, "-", id; passHash = xorHex(spwd, srk) in lower case) or a
     * session_id this server gave that user's TCP session. Null when neither holds.
     */
    Store.User authorize(Req req) {
        String token = req.get("auth_token");
        int userId = req.getInt("user_id", 0);
        if (token.length() > 0 && !token.startsWith("__")) {
            String[] parts = token.split("-");
            if (parts.length == 3) {
                int tokenUser;
                try {
                    tokenUser = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    tokenUser = 0;
                }
                Store.User u = store.user(tokenUser);
                if (u != null && (userId == 0 || userId == u.id) && u.srk.length() > 0) {
                    String passHash = Store.xorHex(u.spwd, u.srk).toLowerCase(Locale.ROOT);
                    String expected = "s" + Store.md5Hex(passHash + u.id + passHash + parts[1]);
                    if (expected.equals(parts[0])) {
                        return u;
                    }
                }
            }
        }
        int sessionId = req.getInt("session_id", 0);
        if (userId > 0 && sessionId > 0 && sessions.ownsSession(userId, sessionId)) {
            return store.user(userId);
        }
        return null;
    }

    private static Answer denied() {
        return Answer.json(403, Json.obj("status", "false", "error", "authorization required"));
    }

    // ================================================================ login and registration

    static String hexToString(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static String edit(Map<String, String> values) {
        StringBuilder sb = new StringBuilder("<edit>");
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(SessionServer.esc(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        return sb.append("</edit>").toString();
    }

    /** module=login: srk, login, password (hex of UTF-8), site, [method with minitel]; answer <edit>...</edit>. */
    private Answer login(Req req) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        String password = hexToString(req.get("password"));
        Store.User u = store.findUser(req.get("login"));
        if (u == null || password == null || !u.password.equals(password.trim())) {
            out.put("status", "ERROR");
            out.put("error_message", "Неверный логин или пароль");
            return Answer.text("text/xml; charset=utf-8", edit(out));
        }
        String method = req.get("method");
        String minitel = req.get("minitel");
        Store.Community group = null;
        if (method.startsWith("get_") || method.startsWith("inner_get_")) {
            // the client asks which organisations / communities the user may enter
            int kind = method.contains("compan") ? Store.TYPE_ORG : Store.TYPE_COMMUNITY;
            StringBuilder list = new StringBuilder();
            for (Store.Community c : store.communities()) {
                if (c.type == kind && c.members.contains(u.id)) {
                    list.append(list.length() > 0 ? "," : "").append(c.minitel());
                }
            }
            out.put("status", list.length() > 0 ? "CHOOSE_GROUP" : "ERROR_NO_GROUP");
            out.put("groups", list.toString());
            return Answer.text("text/xml; charset=utf-8", edit(out));
        }
        if (minitel.length() > 0) {
            group = store.communityByMinitel(minitel);
            if (group == null || !group.members.contains(u.id)) {
                out.put("status", "WRONG_GROUP");
                out.put("error_message", "Пользователь не состоит в этой группе");
                return Answer.text("text/xml; charset=utf-8", edit(out));
            }
        }
        String srk = req.get("srk");
        synchronized (store) {
            if (srk.length() == 32) {
                u.srk = srk;
            }
        }
        out.put("status", "OK");
        out.put("rvsid", String.valueOf(u.id));
        out.put("gr_id", String.valueOf(group == null ? u.groupId : group.id));
        out.put("inner_orgid", group == null ? "" : group.minitel());
        out.put("group_minitel", group == null ? "" : group.minitel());
        out.put("spwd", u.spwd);
        out.put("rights", u.rights);
        out.put("name", u.name);
        return Answer.text("text/xml; charset=utf-8", edit(out));
    }

    /** module=register (POST form reg[...]; time and key signed with the app secret): JSON result / errors. */
    private Answer register(Req req) {
        long time;
        try {
            time = Long.parseLong(req.get("time"));
        } catch (NumberFormatException e) {
            time = -1;
        }
        if (time <= 0 || !Store.md5Hex(REGISTRATION_SECRET + time).equals(req.get("key").toLowerCase(Locale.ROOT))) {
            return Answer.json(Json.obj("result", "false", "errors", Json.obj("key", "Неверная подпись запроса")));
        }
        String email = req.get("reg[email]");
        String password = req.get("reg[password]");
        String first = req.get("reg[name]");
        String last = req.get("reg[familia]");
        Map<String, Object> errors = new LinkedHashMap<String, Object>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", "Неверный адрес электронной почты");
        } else if (store.findUser(email) != null) {
            errors.put("email", "Пользователь с таким адресом уже зарегистрирован");
        }
        if (password.length() < 6) {
            errors.put("password", "Пароль должен быть не короче 6 символов");
        }
        if (first.length() == 0) {
            errors.put("name", "Укажите имя");
        }
        if (!errors.isEmpty()) {
            return Answer.json(Json.obj("result", "false", "errors", errors));
        }
        Store.User u = store.register(email, password, (first + " " + last).trim());
        synchronized (store) {
            u.email = email;
            for (Map.Entry<String, String> e : req.params.entrySet()) {
                if (e.getKey().startsWith("reg[") && !e.getKey().equals("reg[password]")) {
                    u.profile.put(e.getKey().substring(4, e.getKey().length() - 1), e.getValue());
                }
            }
        }
        sessions.broadcastCatalog(new Wire.CatalogPacket().element(u.id, Store.TYPE_USER, u.name, SessionServer.userContent(store, u)));
        return Answer.json(Json.obj("result", "true", "id", u.id));
    }

    /**
     * module=register_page: GET the web registration form; its POST (email, pwd, name) registers the user and
     * answers {error_code, error_text, data{email, pwd}}, which the page hands to window.mobileAjax.response.
     */
    private Answer registerPage(Req req) {
        if (!"POST".equals(req.method)) {
            String action = root() + "/registry/?module=register_page";
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Регистрация</title></head><body>"
                    + "<h3>Регистрация</h3><form id=\"f\">"
                    + "<p><input name=\"email\" type=\"email\" placeholder=\"E-mail\"></p>"
                    + "<p><input name=\"name\" placeholder=\"Имя\"></p>"
                    + "<p><input name=\"pwd\" type=\"password\" placeholder=\"Пароль\"></p>"
                    + "<p><button type=\"submit\">Зарегистрироваться</button></p><p id=\"err\"></p></form>"
                    + "<script>document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                    + "var x=new XMLHttpRequest();x.open('POST','" + action + "');"
                    + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                    + "x.onload=function(){var r=JSON.parse(x.responseText);"
                    + "if(r.error_code==0&&window.mobileAjax){window.mobileAjax.response(x.responseText);}"
                    + "else{document.getElementById('err').textContent=r.error_text;}};"
                    + "var d=new FormData(document.getElementById('f'));var q=[];d.forEach(function(v,k){"
                    + "q.push(encodeURIComponent(k)+'='+encodeURIComponent(v));});x.send(q.join('&'));};</script>"
                    + "</body></html>";
            return Answer.text("text/html; charset=utf-8", html);
        }
        String email = req.get("email");
        String pwd = req.get("pwd");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Answer.json(Json.obj("error_code", 1, "error_text", "Неверный адрес электронной почты"));
        }
        if (store.findUser(email) != null) {
            return Answer.json(Json.obj("error_code", 2, "error_text", "Пользователь с таким адресом уже зарегистрирован"));
        }
        if (pwd.length() < 6) {
            return Answer.json(Json.obj("error_code", 3, "error_text", "Пароль должен быть не короче 6 символов"));
        }
        Store.User u = store.register(email, pwd, req.get("name"));
        synchronized (store) {
            u.email = email;
        }
        sessions.broadcastCatalog(new Wire.CatalogPacket().element(u.id, Store.TYPE_USER, u.name, SessionServer.userContent(store, u)));
        return Answer.json(Json.obj("error_code", 0, "error_text", "", "data", Json.obj("email", email, "pwd", pwd)));
    }

    /** module=forgot_password: the page, and its POST (email) which records a reset notification for the user. */
    private Answer forgotPassword(Req req) {
        String email = req.get("email");
        if (email.length() == 0) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Восстановление пароля</title></head><body>"
                    + "<form method=\"post\" action=\"" + root() + "/registry/?module=forgot_password\">"
                    + "<p><input name=\"email\" placeholder=\"E-mail\"></p><p><button>Восстановить</button></p></form></body></html>";
            return Answer.text("text/html; charset=utf-8", html);
        }
        Store.User u = store.findUser(email);
        if (u == null) {
            return Answer.text("text/html; charset=utf-8", "<html><body>Пользователь не найден</body></html>");
        }
        store.notify(u, "password_reset", "Запрошено восстановление пароля", "");
        return Answer.text("text/html; charset=utf-8", "<html><body>Инструкции отправлены на " + SessionServer.esc(email) + "</body></html>");
    }

    /** module=geo: items=regions|provinces|cities as <select><option value=..>...</select>. */
    private Answer geo(Req req) {
        String items = req.get("items");
        int parent;
        if (items.equals("regions")) {
            parent = req.getInt("country_id", -1);
        } else if (items.equals("cities") && req.get("region_part_id").length() > 0) {
            parent = req.getInt("region_part_id", -1);
        } else {
            parent = req.getInt("region_id", -1);
        }
        StringBuilder sb = new StringBuilder("<select><option value=\"\">Не выбрано</option>");
        for (String[] row : Geo.children(items, parent)) {
            sb.append("<option value=\"").append(row[0]).append("\">").append(SessionServer.esc(row[1])).append("</option>");
        }
        sb.append("</select>");
        return Answer.text("text/html; charset=utf-8", sb.toString());
    }

    /** module=email_check&email=...: {"user":{...}} when registered, {"error":...} otherwise. */
    private Answer emailCheck(Req req) {
        Store.User u = store.findUser(req.get("email"));
        if (u == null) {
            return Answer.json(Json.obj("error", "user not found"));
        }
        return Answer.json(Json.obj("user", Json.obj("id", u.id, "minitel", u.minitel()), "site_online", ""));
    }

    // ================================================================ catalog, members, search

    /** module=catalog: a search (word=...) or the lookup of a minitel / unique name ({talvovan_id, name}). */
    private Answer catalog(Req req) {
        if (req.params.containsKey("word")) {
            return search(req);
        }
        String minitel = req.get("minitel");
        String uniq = req.get("talvovan_uniqname");
        if (minitel.length() > 0) {
            int[] m = Store.parseMinitel(minitel);
            if (m != null) {
                String name = nameOf(m[0], m[1]);
                if (name != null) {
                    return Answer.json(Json.obj("status", "true", "talvovan_id", minitel, "name", name, "talvovan_uniqname", ""));
                }
            }
            return Answer.json(Json.obj("status", "false", "error", "not found"));
        }
        if (uniq.length() > 0) {
            Store.User u = store.findUser(uniq);
            if (u != null) {
                return Answer.json(Json.obj("status", "true", "talvovan_id", u.minitel(), "name", u.name, "talvovan_uniqname", u.login));
            }
            for (Store.Community c : store.communities()) {
                if (c.name.equalsIgnoreCase(uniq) || c.uniqueName.equalsIgnoreCase(uniq)) {
                    return Answer.json(Json.obj("status", "true", "talvovan_id", c.minitel(), "name", c.name, "talvovan_uniqname", c.uniqueName));
                }
            }
            for (Store.Channel ch : store.channels()) {
                if (ch.name.equalsIgnoreCase(uniq)) {
                    return Answer.json(Json.obj("status", "true", "talvovan_id", ch.minitel(), "name", ch.name, "talvovan_uniqname", ch.name));
                }
            }
            return Answer.json(Json.obj("status", "false", "error", "not found"));
        }
        return Answer.json(Json.obj("status", "false", "error", "no minitel"));
    }

    private String nameOf(int type, int id) {
        if (type == Store.TYPE_USER) {
            Store.User u = store.user(id);
            return u == null ? null : u.name;
        }
        Store.Community c = store.community(id);
        if (c != null) {
            return c.name;
        }
        Store.Channel ch = store.channel(id);
        return ch == null ? null : ch.name;
    }

    private static Map<String, Object> userItem(Store.User u) {
        return Json.obj("minitel", u.minitel(), "name", u.name, "photo_url", "");
    }

    /** module=members&minitel=...: info, members (paged by offset / items_on_page) and subgroups. */
    private Answer members(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String minitel = req.get("minitel");
        Store.Community c = store.communityByMinitel(minitel);
        List<Store.User> all = new ArrayList<Store.User>();
        String name;
        if (c != null) {
            name = c.name;
            for (Integer id : c.members) {
                Store.User u = store.user(id);
                if (u != null) {
                    all.add(u);
                }
            }
        } else {
            Store.Channel ch = store.channelByMinitel(minitel);
            if (ch == null) {
                return Answer.json(Json.obj("error", "group not found"));
            }
            name = ch.name;
            for (Integer id : ch.members) {
                Store.User u = store.user(id);
                if (u != null) {
                    all.add(u);
                }
            }
        }
        int offset = Math.max(0, req.getInt("offset", 0));
        int pageSize = req.getInt("items_on_page", 50);
        if (pageSize <= 0) {
            pageSize = 50;
        }
        List<Object> members = Json.list();
        for (int i = offset; i < all.size() && i < offset + pageSize; i++) {
            members.add(userItem(all.get(i)));
        }
        boolean lastPage = offset + pageSize >= all.size();
        return Answer.json(Json.obj(
                "info", Json.obj("name", name, "minitel", minitel),
                "members", members,
                "members_last_page", lastPage,
                "subgroups", Json.obj("groups", Json.list(), "branches", Json.list(), "departments", Json.list()),
                "subgroups_last_page", true));
    }

    private static boolean matches(String text, String word) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(word);
    }

    /**
     * module=search (and catalog with word=...): {numfound, data[{name, subname, avatar, id, numFound, forum}]}
     * over users, communities and channels (mode=subjects, types=user narrows), private messages of the user
     * (mode=messages, one item per other user) and channel posts (mode=walls, one item per channel);
     * scope=apps or types=application searches the services.
     */
    private Answer search(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String word = req.get("word").toLowerCase(Locale.ROOT);
        String mode = req.get("mode");
        int limit = req.getInt("limit", 30);
        int offset = Math.max(0, req.getInt("offset", 0));
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        if (word.length() > 0 && (req.get("scope").equals("apps") || req.get("types").equals("application"))) {
            for (Store.Service s : store.services()) {
                if (matches(s.name, word) || matches(s.description, word)) {
                    found.add(Json.obj("name", s.name, "subname", s.description, "avatar", "", "id", s.minitel(), "numFound", "1"));
                }
            }
        } else if (word.length() > 0) {
            if (mode.equals("messages")) {
                Map<Integer, Integer> perUser = new LinkedHashMap<Integer, Integer>();
                for (Store.Message m : store.messagesOf(me.id)) {
                    if (matches(m.text, word)) {
                        int other = m.from == me.id ? m.to : m.from;
                        perUser.merge(other, 1, Integer::sum);
                    }
                }
                for (Map.Entry<Integer, Integer> e : perUser.entrySet()) {
                    Store.User u = store.user(e.getKey());
                    if (u != null) {
                        found.add(Json.obj("name", u.name, "subname", u.login, "avatar", "", "id", u.minitel(),
                                "numFound", String.valueOf(e.getValue())));
                    }
                }
            } else if (mode.equals("walls")) {
                for (Store.Channel ch : store.channels()) {
                    int n = 0;
                    synchronized (store) {
                        for (Store.Post p : ch.posts) {
                            if (!p.deleted && (matches(p.text, word) || matches(p.title, word))) {
                                n++;
                            }
                        }
                    }
                    if (n > 0 && (ch.open || ch.members.contains(me.id))) {
                        found.add(Json.obj("name", ch.name, "subname", ch.description, "avatar", "", "id", ch.minitel(),
                                "numFound", String.valueOf(n), "forum", String.valueOf(ch.id)));
                    }
                }
            } else {
                String types = req.get("types");
                for (Store.User u : store.users()) {
                    if (matches(u.name, word) || matches(u.login, word) || matches(u.email, word)) {
                        found.add(Json.obj("name", u.name, "subname", u.login, "avatar", "", "id", u.minitel(), "numFound", "1"));
                    }
                }
                if (!types.equals("user")) {
                    for (Store.Community c : store.communities()) {
                        if (matches(c.name, word)) {
                            found.add(Json.obj("name", c.name, "subname", "", "avatar", "", "id", c.minitel(), "numFound", "1"));
                        }
                    }
                    for (Store.Channel ch : store.channels()) {
                        if (matches(ch.name, word) || matches(ch.description, word)) {
                            found.add(Json.obj("name", ch.name, "subname", ch.description, "avatar", "", "id", ch.minitel(), "numFound", "1"));
                        }
                    }
                }
            }
        }
        List<Object> page = Json.list();
        for (int i = offset; i < found.size() && page.size() < limit; i++) {
            page.add(found.get(i));
        }
        return Answer.json(Json.obj("numfound", found.size(), "data", page));
    }

    // ================================================================ channels

    private Store.Channel channelParam(Req req, String name) {
        return store.channelByMinitel(req.get(name));
    }

    /** module=forum_history&channel=...: whether the user may read the channel ({can_view}); posts come over the session. */
    private Answer forumHistory(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        Store.Channel ch = channelParam(req, "channel");
        int[] user = Store.parseMinitel(req.get("channel"));
        if (ch == null && user != null && user[0] == Store.TYPE_USER && store.user(user[1]) != null) {
            return Answer.json(Json.obj("can_view", true, "posts", 0)); // a user's forum (the user card's tab): open to every user
        }
        if (ch == null) {
            return Answer.json(Json.obj("can_view", false, "error", "channel not found"));
        }
        boolean canView;
        synchronized (store) {
            canView = ch.open || ch.members.contains(me.id) || ch.subscribers.contains(me.id);
        }
        return Answer.json(Json.obj("can_view", canView, "posts", ch.posts.size()));
    }

    /** module=channel_state&minitel=...: the entry actions open to the user ({actions{join|leave}}). */
    private Answer channelState(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        Store.Channel ch = channelParam(req, "minitel");
        if (ch == null) {
            return Answer.json(Json.obj("error", "channel not found"));
        }
        Map<String, Object> actions = new LinkedHashMap<String, Object>();
        synchronized (store) {
            if (ch.members.contains(me.id)) {
                if (ch.ownerId != me.id) {
                    actions.put("leave", "Выйти");
                }
            } else {
                actions.put("join", ch.open ? "Вступить" : "Подать заявку");
            }
        }
        return Answer.json(Json.obj("actions", actions));
    }

    /** module=channel_join&minitel&join&subscribe: joins / leaves, subscribes / unsubscribes ({result, notice}). */
    private Answer channelJoin(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        Store.Channel ch = channelParam(req, "minitel");
        if (ch == null) {
            return Answer.json(Json.obj("result", false, "notice", "channel not found"));
        }
        boolean join = req.get("join").equals("1");
        boolean subscribe = req.get("subscribe").equals("1");
        String notice;
        boolean result;
        synchronized (store) {
            if (join) {
                if (ch.members.contains(me.id)) {
                    result = false;
                    notice = "already member";
                } else if (!ch.open) {
                    Store.User owner = store.user(ch.ownerId);
                    if (owner != null) {
                        store.notify(owner, "join_request", me.name + " просит принять в канал " + ch.name, ch.minitel());
                    }
                    result = true;
                    notice = "request sent";
                } else {
                    ch.members.add(me.id);
                    if (subscribe) {
                        ch.subscribers.add(me.id);
                    }
                    result = true;
                    notice = "joined successfully";
                }
            } else if (req.get("join").equals("0") && ch.members.contains(me.id)) {
                if (ch.ownerId == me.id) {
                    result = false;
                    notice = "access denied";
                } else {
                    ch.members.remove(me.id);
                    if (!subscribe) { // the leave dialog's "keep the subscription" sends subscribe=1
                        ch.subscribers.remove(me.id);
                    }
                    result = true;
                    notice = "left successfully";
                }
            } else if (subscribe) {
                result = ch.subscribers.add(me.id);
                notice = "subscribed successfully";
            } else {
                result = ch.subscribers.remove(me.id);
                notice = "unsubscribed successfully";
            }
        }
        pushChannel(ch);
        return Answer.json(Json.obj("result", result, "notice", notice));
    }

    /** Tells every catalog subscriber about a changed channel. */
    private void pushChannel(Store.Channel ch) {
        for (Store.User u : store.users()) {
            Wire.CatalogPacket p = new Wire.CatalogPacket()
                    .element(ch.id, Store.TYPE_COMMUNITY, ch.name, SessionServer.channelContent(ch, u));
            if (ch.subscribers.contains(u.id)) {
                p.link(ch.id, Store.TYPE_COMMUNITY, u.id, Store.TYPE_USER, 1);
            } else {
                p.deleteLink(ch.id, Store.TYPE_COMMUNITY, u.id, Store.TYPE_USER);
            }
            sessions.pushCatalog(u.id, p);
        }
    }

    /** module=channel_create: GET the form page; POST name, description, [closed] creates the channel. */
    private Answer channelCreate(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String name = req.get("name");
        if (!"POST".equals(req.method) && name.length() == 0) {
            String action = root() + "/registry/?" + rebuildQuery(req);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Новый канал</title></head><body>"
                    + "<form id=\"f\"><p><input name=\"name\" placeholder=\"Название\"></p>"
                    + "<p><textarea name=\"description\" placeholder=\"Описание\"></textarea></p>"
                    + "<p><label><input type=\"checkbox\" name=\"closed\" value=\"1\">Закрытый</label></p>"
                    + "<p><button type=\"submit\">Создать</button></p><p id=\"err\"></p></form>"
                    + "<script>document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                    + "var x=new XMLHttpRequest();x.open('POST','" + action + "');"
                    + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                    + "x.onload=function(){if(window.mobileAjax){window.mobileAjax.response(x.responseText);}"
                    + "else{document.getElementById('err').textContent=x.responseText;}};"
                    + "var d=new FormData(document.getElementById('f'));var q=[];d.forEach(function(v,k){"
                    + "q.push(encodeURIComponent(k)+'='+encodeURIComponent(v));});x.send(q.join('&'));};</script>"
                    + "</body></html>";
            return Answer.text("text/html; charset=utf-8", html);
        }
        if (name.length() == 0) {
            return Answer.json(Json.obj("result", false, "error", "Укажите название канала"));
        }
        for (Store.Channel other : store.channels()) {
            if (other.name.equalsIgnoreCase(name)) {
                return Answer.json(Json.obj("result", false, "error", "Канал с таким названием уже есть"));
            }
        }
        Store.Channel ch = store.createChannel(me, name, req.get("description"));
        synchronized (store) {
            ch.open = !req.get("closed").equals("1");
        }
        pushChannel(ch);
        return Answer.json(Json.obj("result", true, "id", ch.id, "minitel", ch.minitel(), "name", ch.name));
    }

    private static String rebuildQuery(Req req) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : req.params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    /** module=follow / service_install: subject_id, type (user|company|group), follow|install 1/0 ({status, error}). */
    private Answer follow(Req req, boolean service) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String type = req.get("type");
        int subjectId = req.getInt("subject_id", -1);
        boolean on = req.get(service ? "install" : "follow").equals("1");
        boolean exists;
        if (type.equals("user")) {
            exists = store.user(subjectId) != null;
        } else if (service) {
            exists = store.service(subjectId) != null;
        } else {
            exists = store.community(subjectId) != null || store.channel(subjectId) != null;
        }
        if (!exists) {
            return Answer.json(Json.obj("status", "false", "error", "subject not found"));
        }
        String key = type + ":" + subjectId;
        boolean changed;
        synchronized (store) {
            java.util.Set<String> set = service ? me.services : me.follows;
            changed = on ? set.add(key) : set.remove(key);
        }
        if (!changed) {
            return Answer.json(Json.obj("status", "false", "error", on ? "already subscribed" : "not subscribed"));
        }
        if (service) {
            // the user's catalog gets the service as installed (with its page) or removed (without)
            Store.Service s = store.service(subjectId);
            sessions.pushCatalog(me.id, new Wire.CatalogPacket().element(s.id, Store.TYPE_COMMUNITY, s.name, sessions.serviceContent(s, on)));
        }
        if (!service && on && type.equals("user")) {
            Store.User target = store.user(subjectId);
            store.notify(target, "follow", me.name + " подписался на ваши обновления", me.minitel());
        }
        return Answer.json(Json.obj("status", "true"));
    }

    /** module=can_add_group&entity_id=...: whether the user may add a group inside that entity ({result}). */
    private Answer canAddGroup(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        Store.Community c = store.community(req.getInt("entity_id", -1));
        boolean can;
        synchronized (store) {
            can = c != null && (c.ownerId == me.id || c.members.contains(me.id));
        }
        return Answer.json(Json.obj("result", can));
    }

    // ================================================================ communities

    /** module=community_create (multipart title, description, closed_community, ..., optional logo): {company{...}}. */
    private Answer communityCreate(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String title = req.get("title");
        if (title.length() == 0) {
            title = req.get("full_name");
        }
        if (title.length() == 0) {
            return Answer.json(Json.obj("error", "empty title")); // the codes CreateTalvovanCommunityActivity.translateError knows
        }
        for (Store.Community other : store.communities()) {
            if (other.name.equalsIgnoreCase(title)) {
                return Answer.json(Json.obj("error", "failed to create community or organization"));
            }
        }
        int type = req.get("is_company").equals("1") ? Store.TYPE_ORG : Store.TYPE_COMMUNITY;
        Store.Community c = store.createCommunity(me, title, type);
        String photoId = "";
        if (!req.files.isEmpty()) {
            FilePart f = req.files.get(0);
            Store.Upload up = store.putUpload(me.id, "logo", f.fileName, f.contentType, f.data);
            photoId = up.path;
        }
        pushCommunity(c);
        return Answer.json(Json.obj("company", Json.obj("id", String.valueOf(c.id), "minitel", c.minitel(), "photo_id", photoId)));
    }

    private void pushCommunity(Store.Community c) {
        Wire.CatalogPacket p = new Wire.CatalogPacket()
                .element(c.id, c.type, c.name, "<owner>" + c.ownerId + "</owner><minitel>" + c.minitel() + "</minitel>");
        synchronized (store) {
            for (Integer m : c.members) {
                p.link(c.id, c.type, m, Store.TYPE_USER, 0);
            }
        }
        sessions.broadcastCatalog(p);
    }

    /** module=community_rename: community_id and name (query or form) -> {status, unique_name | error}. */
    private Answer communityRename(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        Store.Community c = store.community(req.getInt("community_id", -1));
        String name = req.get("name");
        if (c == null) {
            return Answer.json(Json.obj("status", "false", "error", "group not found"));
        }
        if (c.ownerId != me.id) {
            return Answer.json(Json.obj("status", "false", "error", "access denied"));
        }
        // the errors ChangeTalvovanCommunityNameActivity.translateServerError knows
        if (name.length() < 3 || name.length() > 64) {
            return Answer.json(Json.obj("status", "false", "error", name.length() < 3 ? "the unique name is too short" : "the unique name is too long"));
        }
        if (!name.matches("[A-Za-z0-9_.-]+")) {
            return Answer.json(Json.obj("status", "false", "error", "invalid unique name"));
        }
        for (Store.Community other : store.communities()) {
            if (other != c && other.uniqueName.equalsIgnoreCase(name)) {
                return Answer.json(Json.obj("status", "false", "error", "the unique name is already in use"));
            }
        }
        synchronized (store) {
            c.uniqueName = name; // the community's address; its display name stays
        }
        pushCommunity(c);
        return Answer.json(Json.obj("status", "true", "unique_name", name));
    }

    /** module=community_invite (POST to, from, users=id,id): invites each user ({users{id{result}}}). */
    private Answer communityInvite(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        Store.Community c = store.community(req.getInt("to", -1));
        if (c == null) {
            return Answer.json(Json.obj("error", "group not found"));
        }
        if (!c.members.contains(me.id)) {
            return Answer.json(Json.obj("error", "access denied"));
        }
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        for (String s : req.get("users").split(",")) {
            if (s.trim().length() == 0) {
                continue;
            }
            Store.User u = store.findUser(s.trim());
            boolean ok = false;
            if (u != null && !c.members.contains(u.id)) {
                synchronized (store) {
                    ok = c.invited.add(u.id);
                }
                if (ok) {
                    store.notify(u, "invite", me.name + " приглашает вас в сообщество " + c.name, c.minitel());
                }
            }
            results.put(s.trim(), Json.obj("result", ok ? "true" : "false"));
        }
        return Answer.json(Json.obj("users", results));
    }

    // ================================================================ uploads and files

    /**
     * module=upload&kind=...: stores the posted files. kind=file|share answers {status:"success", name, size,
     * info_url, direct_url, delete_url}; kind=image|attachment|homepage_bg answers {status:0, files[{full}]}.
     */
    private Answer upload(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String kind = req.get("kind");
        if (req.files.isEmpty()) {
            if (kind.equals("file") || kind.equals("share")) {
                return Answer.json(Json.obj("status", "error", "errorText", "Нет файла"));
            }
            return Answer.json(Json.obj("status", 1, "error", "no file"));
        }
        List<Object> files = Json.list();
        Store.Upload first = null;
        for (FilePart f : req.files) {
            Store.Upload up = store.putUpload(me.id, kind, f.fileName, f.contentType, f.data);
            if (first == null) {
                first = up;
            }
            files.add(Json.obj("full", root() + up.path, "name", up.name, "size", up.data.length));
        }
        if (kind.equals("file") || kind.equals("share")) {
            if (first.data.length == 0) {
                return Answer.json(Json.obj("status", "error", "errorText", "Пустой файл"));
            }
            return Answer.json(Json.obj("status", "success",
                    "name", encode(first.name),
                    "size", first.data.length,
                    "info_url", root() + first.path + "?info=1",
                    "direct_url", root() + first.path,
                    "delete_url", root() + "/registry/?module=upload_delete&url=" + encode(root() + first.path)));
        }
        return Answer.json(Json.obj("status", 0, "files", files));
    }

    /** module=upload_delete&url=...: removes the user's own upload ({status}). */
    private Answer uploadDelete(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String url = req.get("url");
        int at = url.indexOf("/files/");
        String path = at < 0 ? url : url.substring(at);
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        boolean ok = store.deleteUpload(path, me.id);
        return Answer.json(ok ? Json.obj("status", "success") : Json.obj("status", "error", "error", "file not found"));
    }

    /** GET /files/...: the stored bytes, or with info=1 a JSON description. */
    private Answer file(Req req) {
        Store.Upload up = store.upload(req.path);
        if (up == null) {
            return Answer.status(404, "no such file");
        }
        if (req.get("info").equals("1")) {
            return Answer.json(Json.obj("name", up.name, "size", up.data.length, "content_type", up.contentType,
                    "owner", up.ownerId, "direct_url", root() + up.path));
        }
        return Answer.bytes(up.contentType, up.data);
    }

    /** GET /app/ID: the web page of a service. */
    private Answer servicePage(Req req) {
        String id = req.path.substring(5);
        Store.Service s = id.matches("\\d{1,9}") ? store.service(Integer.parseInt(id)) : null;
        if (s == null) {
            return Answer.status(404, "no such service");
        }
        return Answer.bytes("text/html; charset=utf-8", ("<html><head><title>" + s.name + "</title></head><body><h1>" + s.name
                + "</h1><p>" + s.description + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * module=element_settings&minitel=...: the page where that element's settings are edited, offered to the user
     * for itself and to the owner of a community or organisation ({result:"true", settings_href}), else {result:"false"}.
     */
    private Answer elementSettings(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String minitel = req.get("minitel");
        Store.Community c = store.communityByMinitel(minitel);
        if (!minitel.equals(me.minitel()) && (c == null || c.ownerId != me.id)) {
            return Answer.json(Json.obj("result", "false"));
        }
        return Answer.json(Json.obj("result", "true", "settings_href", root() + "/settings/" + minitel));
    }

    /** GET /settings/MINITEL: the settings page of a user or a community. */
    private Answer settingsPage(Req req) {
        String minitel = req.path.substring(10);
        int[] m = Store.parseMinitel(minitel);
        Store.User u = m != null && m[0] == Store.TYPE_USER ? store.user(m[1]) : null;
        Store.Community c = u == null ? store.communityByMinitel(minitel) : null;
        if (u == null && c == null) {
            return Answer.status(404, "no such element");
        }
        return Answer.bytes("text/html; charset=utf-8", ("<html><head><title>Настройки</title></head><body><h1>Настройки: "
                + (u != null ? u.name : c.name) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** GET /apk/NAME: the APK the server's settings offer for the update (404 when none is configured). */
    private Answer apk(Req req) {
        byte[] data = store.apkData;
        if (data == null || !req.path.equals("/apk/" + store.apkName)) {
            return Answer.status(404, "no update package");
        }
        return Answer.bytes("application/vnd.android.package-archive", data);
    }

    // ================================================================ homepage

    /** module=homepage&minitel=...: the homepage configuration saved for that minitel, with the owner's channels. */
    private Answer homepage(Req req) {
        String minitel = req.get("minitel");
        Map<String, String> saved = store.homepage(minitel);
        int[] m = Store.parseMinitel(minitel);
        if (m == null) {
            return Answer.json(Json.obj("status", false, "error", "wrong minitel"));
        }
        Map<String, Object> channels = new LinkedHashMap<String, Object>();
        synchronized (store) {
            for (Store.Channel ch : store.channels()) {
                boolean belongs = m[0] == Store.TYPE_USER
                        ? ch.subscribers.contains(m[1]) || ch.members.contains(m[1])
                        : ch.communityId == m[1];
                if (belongs) {
                    channels.put(String.valueOf(ch.id), Json.obj("minitel", ch.minitel(), "title", ch.name, "photo", ""));
                }
            }
        }
        Map<String, Object> pwa = new LinkedHashMap<String, Object>();
        pwa.put("application_name", saved.getOrDefault("application_name", ""));
        pwa.put("enable_unauthorized_view", !saved.isEmpty());
        pwa.put("use_homepage", saved.containsKey("homepage_type"));
        pwa.put("homepage_type", saved.getOrDefault("homepage_type", "links"));
        pwa.put("homepage_url", saved.getOrDefault("homepage_url", ""));
        pwa.put("homepage_title", saved.getOrDefault("homepage_title", ""));
        pwa.put("start_page", saved.getOrDefault("start_page", ""));
        pwa.put("bg_image", saved.getOrDefault("userBackgroundImage", ""));
        List<Object> links = Json.list();
        for (int i = 0; saved.containsKey("link_href_" + i); i++) {
            links.add(Json.obj("href", saved.get("link_href_" + i), "name", saved.getOrDefault("link_name_" + i, ""),
                    "open_in_app", 1, "link_visibility", 3));
        }
        pwa.put("homepage_links", links);
        pwa.put("menu_extra_links", Json.list());
        return Answer.json(Json.obj("status", true, "result", Json.obj(
                "auk", "", "user_channels", channels, "user_services", Json.obj(), "pwa", pwa)));
    }

    /** module=homepage_save (multipart: the homepage parameters, user_id, session_id): stores them in place of the last ones. */
    private Answer homepageSave(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String minitel = req.get("minitel");
        if (minitel.length() == 0) {
            minitel = me.minitel();
        }
        Map<String, String> values = new LinkedHashMap<String, String>(req.params);
        values.remove("module");
        values.remove("user_id");
        values.remove("session_id");
        values.remove("auth_token");
        store.saveHomepage(minitel, values);
        if (minitel.equals(me.minitel())) {
            // the user's own start page: the settings element the logged-in app reads (ApiClient)
            sessions.pushCatalog(me.id, new Wire.CatalogPacket().element(3, Store.TYPE_SETTINGS, "RVS_HOMEPAGE",
                    SessionServer.homepageSettings(store.homepage(minitel))));
        }
        return Answer.json(Json.obj("status", "true", "minitel", minitel));
    }

    // ================================================================ reports, counters, push

    /** module=complaint (multipart subject_id, subject_type, complain_type, complain_text, techinfo_json). */
    private Answer complaint(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        if (req.get("subject_id").length() == 0 || req.get("complain_type").length() == 0) {
            return Answer.json(400, Json.obj("status", "false", "error", "subject_id and complain_type required"));
        }
        Map<String, String> c = new LinkedHashMap<String, String>(req.params);
        for (String sessionParam : new String[]{"module", "user_id", "session_id", "auth_token", "area", "app"}) {
            c.remove(sessionParam);
        }
        c.put("from", String.valueOf(me.id));
        c.put("time", String.valueOf(Store.now()));
        store.addComplaint(c);
        return Answer.json(Json.obj("status", "true"));
    }

    /** module=logs&token=... (multipart: the zipped log file and its subject): kept as an upload. */
    private Answer logs(Req req) {
        if (req.files.isEmpty()) {
            return Answer.status(400, "no file");
        }
        FilePart f = req.files.get(0);
        Store.Upload up = store.putUpload(0, "logs", f.fileName, f.contentType, f.data);
        store.addLog(req.get("subject") + " " + up.path + " (" + f.data.length + " bytes)");
        return Answer.status(200, "OK " + up.path);
    }

    /** module=counter&counter_id&target: counts a visit. */
    private Answer counter(Req req) {
        int n = store.count(req.get("counter_id") + ":" + req.get("target"));
        return Answer.status(200, String.valueOf(n));
    }

    /** module=push_token (POST JSON {action, token, expires, lasttoken, ...}): registers (expires > 0) or drops the token; a registered token replaces lasttoken. */
    private Answer pushToken(Req req) {
        Store.User me = authorize(req);
        if (me == null) {
            return denied();
        }
        String app = req.get("app");
        if (app.length() == 0 || app.startsWith("__")) {
            return Answer.json(412, Json.obj("status", "false", "error", "unknown app id"));
        }
        Map<String, String> body = Json.readFlat(req.bodyText());
        String token = body.getOrDefault("token", "");
        int expires;
        try {
            expires = Integer.parseInt(body.getOrDefault("expires", "0"));
        } catch (NumberFormatException e) {
            expires = 0;
        }
        if (token.length() == 0) {
            return Answer.json(400, Json.obj("status", "false", "error", "no token"));
        }
        synchronized (store) {
            me.pushTokens.remove(token);
            if (expires > 0) {
                me.pushTokens.remove(body.getOrDefault("lasttoken", ""));
                me.pushTokens.add(token);
            }
        }
        return Answer.json(Json.obj("status", "true", "registered", expires > 0));
    }
}
