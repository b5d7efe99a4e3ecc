// Stand-in for the app's backend (test/start-command code, never part of the app): starts the HTTP side
// on HOST:PORT and the TCP session on HOST:PORT+1 -- the same split the app's setting (system property
// talvovan.server = "HOST:PORT", app.ui.AppConfig) uses -- and gives tests start/stop and user seeding.
package talvovan.server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's server stand-in. Start it with {@code java talvovan.server.TalvovanServer [HOST:]PORT
 * [--user=LOGIN:PASSWORD[:NAME]]... [--seed=FILE] [--version=CODE[:NAME]] [--apk=FILE]}; without a port it
 * reads the app's setting, the system property {@value #SERVER_PROPERTY}. A seed file has one entry a line:
 * {@code user LOGIN PASSWORD [NAME...]}, {@code contact LOGIN CONTACT_LOGIN [GROUP...]},
 * {@code channel OWNER_LOGIN NAME...}, {@code community OWNER_LOGIN NAME...}, {@code member LOGIN COMMUNITY_OR_CHANNEL_NAME...},
 * {@code homepage LOGIN TITLE... | CAPTION HREF[; CAPTION HREF]...};
 * blank lines and lines starting with # are skipped.
 */
public class TalvovanServer {

    /** The app's local-server setting (AppConfig.SERVER_PROPERTY): "HOST:PORT". */
    public static final String SERVER_PROPERTY = "talvovan.server";
    public static final String DEFAULT_HOST = "127.0.0.1";

    public final Store store = new Store();
    private final SessionServer session;
    private final HttpApi http;
    private final String host;

    private TalvovanServer(String host, int port) throws IOException {
        this.host = host;
        InetAddress bind = InetAddress.getByName(host);
        session = new SessionServer(store, bind, port == 0 ? 0 : port + 1);
        try {
            http = new HttpApi(store, session, bind, port);
        } catch (IOException e) {
            session.stop();
            throw e;
        }
        session.httpRoot = http.root();
    }

    /** Starts on 127.0.0.1: HTTP on port, the session on port + 1 (port 0: a free pair is chosen). */
    public static TalvovanServer start(int port) throws IOException {
        return start(DEFAULT_HOST, port);
    }

    public static TalvovanServer start(String host, int port) throws IOException {
        if (port != 0) {
            return new TalvovanServer(host, port);
        }
        IOException last = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            int p;
            try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, InetAddress.getByName(host))) {
                p = probe.getLocalPort();
            }
            if (p >= 65534) {
                continue;
            }
            try {
                return new TalvovanServer(host, p);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("no free port pair");
    }

    public int getHttpPort() {
        return http.getPort();
    }

    public int getSessionPort() {
        return session.getPort();
    }

    /** The value for the app's setting (system property talvovan.server) that points the app at this server. */
    public String getSetting() {
        return host + ":" + getHttpPort();
    }

    /** Sets the app's setting in this JVM (for tests that run the app in the same process). */
    public TalvovanServer applySetting() {
        System.setProperty(SERVER_PROPERTY, getSetting());
        return this;
    }

    public SessionServer sessions() {
        return session;
    }

    public void stop() {
        http.stop();
        session.stop();
    }

    /** Registers a user (login is also the e-mail when it looks like one). */
    public Store.User registerUser(String login, String password) {
        return registerUser(login, password, login);
    }

    public Store.User registerUser(String login, String password, String name) {
        Store.User u = store.register(login, password, name);
        if (login.contains("@")) {
            synchronized (store) {
                u.email = login;
            }
        }
        session.broadcastCatalog(new Wire.CatalogPacket().element(u.id, Store.TYPE_USER, u.name, SessionServer.userContent(store, u)));
        return u;
    }

    /** Applies a seed file (see the class comment); returns the number of entries applied. */
    public int seed(java.nio.file.Path file) throws IOException {
        int n = 0;
        int lineNo = 0;
        for (String line : Files.readAllLines(file, java.nio.charset.StandardCharsets.UTF_8)) {
            lineNo++;
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            String[] w = t.split("\\s+", 3);
            if (w.length < 3) {
                throw new IOException(file + ":" + lineNo + ": too few words");
            }
            Store.User u = store.findUser(w[1]);
            switch (w[0]) {
                case "user": {
                    String[] rest = w[2].split("\\s+", 2);
                    registerUser(w[1], rest[0], rest.length > 1 ? rest[1] : w[1]);
                    break;
                }
                case "contact": {
                    String[] rest = w[2].split("\\s+", 2);
                    Store.User c = store.findUser(rest[0]);
                    if (u == null || c == null) {
                        throw new IOException(file + ":" + lineNo + ": unknown user");
                    }
                    store.addContact(u, c.id, rest.length > 1 ? rest[1] : null);
                    break;
                }
                case "channel":
                    if (u == null) {
                        throw new IOException(file + ":" + lineNo + ": unknown user " + w[1]);
                    }
                    store.createChannel(u, w[2], "");
                    break;
                case "homepage": {
                    // homepage LOGIN TITLE... | CAPTION HREF[; CAPTION HREF]...: the user's start page of links
                    String[] tl = w[2].split("\\|", 2);
                    if (u == null || tl.length < 2) {
                        throw new IOException(file + ":" + lineNo + ": homepage needs a user and links");
                    }
                    java.util.Map<String, String> h = new java.util.LinkedHashMap<String, String>();
                    h.put("homepage_type", "links");
                    h.put("homepage_title", tl[0].trim());
                    String[] links = tl[1].split(";");
                    for (int i = 0; i < links.length; i++) {
                        String link = links[i].trim();
                        h.put("link_name_" + i, link.substring(0, Math.max(0, link.lastIndexOf(' '))).trim());
                        h.put("link_href_" + i, link.substring(link.lastIndexOf(' ') + 1));
                    }
                    store.saveHomepage(u.minitel(), h);
                    break;
                }
                case "service": {
                    // service NAME... [| DESCRIPTION...]: a web service users may install
                    String[] nd = line.trim().substring(line.trim().indexOf(' ') + 1).split("\\|", 2);
                    store.addService(nd[0].trim(), nd.length > 1 ? nd[1].trim() : "");
                    break;
                }
                case "community":
                case "organisation":
                    if (u == null) {
                        throw new IOException(file + ":" + lineNo + ": unknown user " + w[1]);
                    }
                    Store.Community created = store.createCommunity(u, w[2], w[0].equals("community") ? Store.TYPE_COMMUNITY : Store.TYPE_ORG);
                    if (created.type == Store.TYPE_ORG && u.groupId == 0) {
                        u.groupId = created.id; // the user's main organisation: the directory the user browses
                    }
                    break;
                case "member": {
                    if (u == null) {
                        throw new IOException(file + ":" + lineNo + ": unknown user " + w[1]);
                    }
                    boolean found = false;
                    synchronized (store) {
                        for (Store.Community c : store.communities()) {
                            if (c.name.equals(w[2])) {
                                c.members.add(u.id);
                                if (c.type == Store.TYPE_ORG && u.groupId == 0) {
                                    u.groupId = c.id;
                                }
                                found = true;
                            }
                        }
                        for (Store.Channel ch : store.channels()) {
                            if (ch.name.equals(w[2])) {
                                ch.members.add(u.id);
                                ch.subscribers.add(u.id);
                                found = true;
                            }
                        }
                    }
                    if (!found) {
                        throw new IOException(file + ":" + lineNo + ": unknown community or channel " + w[2]);
                    }
                    break;
                }
                default:
                    throw new IOException(file + ":" + lineNo + ": unknown entry " + w[0]);
            }
            n++;
        }
        return n;
    }

    /** Sets the version the update check offers (and optionally the APK served for it). */
    public void setAppVersion(int versionCode, String versionName, byte[] apk) {
        synchronized (store) {
            store.appVersionCode = versionCode;
            store.appVersionName = versionName == null ? String.valueOf(versionCode) : versionName;
            store.apkData = apk;
        }
        session.pushVersionSettings();
    }

    public static void main(String[] args) throws Exception {
        String host = DEFAULT_HOST;
        int port = -1;
        TalvovanServer pending = null;
        java.util.List<String[]> users = new java.util.ArrayList<String[]>();
        int version = -1;
        String versionName = null;
        byte[] apk = null;
        java.util.List<String> seeds = new java.util.ArrayList<String>();
        for (String a : args) {
            if (a.startsWith("--user=")) {
                users.add(a.substring(7).split(":", 3));
            } else if (a.startsWith("--seed=")) {
                seeds.add(a.substring(7));
            } else if (a.startsWith("--version=")) {
                String[] v = a.substring(10).split(":", 2);
                version = Integer.parseInt(v[0]);
                versionName = v.length > 1 ? v[1] : null;
            } else if (a.startsWith("--apk=")) {
                apk = Files.readAllBytes(Paths.get(a.substring(6)));
            } else if (a.matches("\\d+")) {
                port = Integer.parseInt(a);
            } else if (a.matches("[^:\\s]+:\\d+")) {
                host = a.substring(0, a.lastIndexOf(':'));
                port = Integer.parseInt(a.substring(a.lastIndexOf(':') + 1));
            } else {
                System.err.println("usage: TalvovanServer [HOST:]PORT [--user=LOGIN:PASSWORD[:NAME]]... [--seed=FILE] [--version=CODE[:NAME]] [--apk=FILE]");
                System.exit(2);
            }
        }
        if (port < 0) {
            String setting = System.getProperty(SERVER_PROPERTY, "");
            if (setting.matches("[^:\\s]+:\\d+")) {
                host = setting.substring(0, setting.lastIndexOf(':'));
                port = Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1));
            } else {
                System.err.println("no port: give [HOST:]PORT or -D" + SERVER_PROPERTY + "=HOST:PORT");
                System.exit(2);
            }
        }
        pending = start(host, port);
        final TalvovanServer server = pending;
        for (String[] u : users) {
            Store.User user = server.registerUser(u[0], u.length > 1 ? u[1] : "", u.length > 2 ? u[2] : u[0]);
            System.out.println("user " + user.id + " " + user.login + " (" + user.minitel() + ")");
        }
        for (String f : seeds) {
            System.out.println("seed " + f + ": " + server.seed(Paths.get(f)) + " entries");
        }
        if (version >= 0 || apk != null) {
            server.setAppVersion(Math.max(version, 0), versionName, apk);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("server stand-in: HTTP http://" + server.getSetting() + "/ , session " + host + ":" + server.getSessionPort()
                + " ; app setting -D" + SERVER_PROPERTY + "=" + server.getSetting());
        Thread.currentThread().join();
    }
}
