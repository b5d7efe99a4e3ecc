// Stand-in for the app's backend (test/start-command code, never part of the app): the TCP session
// server -- the handshake and RSA key exchange of the client's NetClient.HelloJob (checked against the
// spwd the HTTP login issued), the AES-CTR stream cipher in both directions, idle ping, keep-alive,
// fast re-online, presence, subscriptions, catalog (1006) records, record store-and-forward, logout.
package talvovan.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

/** Accepts session connections and runs one thread per connected client. */
public class SessionServer {

    /** Protocol version the client announces (NetClient.protocolVersion). */
    public static final int PROTOCOL_VERSION = 0x0402;

    private final Store store;
    private final ServerSocket serverSocket;
    private final KeyPair keys;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    /** web session id -> user id, for the fast re-online of a session */
    private final Map<Integer, Integer> issuedSessions = new ConcurrentHashMap<Integer, Integer>();
    /** web session id -> the subscriptions of that session (restored by a fast re-online) */
    private final Map<Integer, Set<Integer>> sessionSubscriptions = new ConcurrentHashMap<Integer, Set<Integer>>();
    private final Thread acceptThread;
    private volatile boolean running = true;
    /** http://HOST:PORT of the HTTP side (for the URLs the catalog carries) */
    volatile String httpRoot = "";

    public SessionServer(Store store, InetAddress bind, int port) throws IOException {
        this.store = store;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keys = gen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException("RSA not available", e);
        }
        serverSocket = new ServerSocket(port, 50, bind);
        store.onNotify = (u, n) -> pushCatalog(u.id, new Wire.CatalogPacket()
                .element(n.id, Store.TYPE_COMMUNITY, n.text, notificationContent(n)));
        acceptThread = new Thread(this::acceptLoop, "talvovan-session-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.close();
        }
        sessions.clear();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Session s = new Session(socket);
                sessions.add(s);
                Thread t = new Thread(s, "talvovan-session-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    static void log(String text) {
        if (Boolean.getBoolean("talvovan.server.quiet")) {
            return;
        }
        System.out.println("[stand-in session] " + text);
    }

    /** Sessions of a user that finished the key exchange. */
    public List<Session> sessionsOf(int userId) {
        List<Session> out = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.user != null && s.user.id == userId && s.secured) {
                out.add(s);
            }
        }
        return out;
    }

    /** Whether the web session id was given to that user's session. */
    public boolean ownsSession(int userId, int webSessionId) {
        Integer owner = issuedSessions.get(webSessionId);
        return owner != null && owner == userId;
    }

    /** Sends a catalog packet to the user's sessions that subscribed to the catalog. */
    public void pushCatalog(int userId, Wire.CatalogPacket packet) {
        pushRecord(userId, packet.toRecord(store.nextOperation(), Store.now()));
    }

    public boolean isOnline(int userId) {
        return !sessionsOf(userId).isEmpty();
    }

    /** Sends a record to every secured session of the user that subscribed to its packet index. */
    public int pushRecord(int userId, byte[] recordPayload) {
        int code = ((recordPayload[12] & 0xFF) << 24) | ((recordPayload[13] & 0xFF) << 16)
                | ((recordPayload[14] & 0xFF) << 8) | (recordPayload[15] & 0xFF);
        int index = Wire.subIndex(code);
        int sent = 0;
        for (Session s : sessionsOf(userId)) {
            if (s.subscriptions.contains(index) && s.sendRecord(recordPayload)) {
                sent++;
            }
        }
        return sent;
    }

    /** Sends a catalog packet to every user with a catalog subscription (e.g. a changed user element). */
    public void broadcastCatalog(Wire.CatalogPacket packet) {
        byte[] rec = packet.toRecord(store.nextOperation(), Store.now());
        for (Session s : sessions) {
            if (s.secured && s.subscriptions.contains(Wire.CATALOG_PACKET)) {
                s.sendRecord(rec);
            }
        }
    }

    /** The catalog a user sees: users, the user's contact groups and contacts, communities and channels. */
    Wire.CatalogPacket catalogFor(Store.User me) {
        Wire.CatalogPacket p = new Wire.CatalogPacket();
        p.catalog(Store.TYPE_USER, "users", "");
        p.catalog(Store.TYPE_ORG, "groups", "");
        p.catalog(Store.TYPE_COMMUNITY, "communities", "");
        p.element(1, Store.TYPE_SETTINGS, store.versionKey, versionSettings(store));
        Map<String, String> homepage = store.homepage(me.minitel());
        if (!homepage.isEmpty()) {
            p.element(3, Store.TYPE_SETTINGS, "RVS_HOMEPAGE", homepageSettings(homepage));
        }
        // the user's notes desktop (type -11, id 0: the main desktop; "txt" = base64 of its cp1251 name, empty = default)
        p.element(0, -11, "", "txt=");
        String[] dav = store.webdav;
        if (dav != null) {
            // the files server of FeatureFlags: settings element named WEBDAV with url_0, login_0, password_0
            p.element(2, Store.TYPE_SETTINGS, "WEBDAV", "<name>WEBDAV</name><url_0>" + esc(dav[0]) + "</url_0><login_0>"
                    + esc(dav[1]) + "</login_0><password_0>" + esc(dav[2]) + "</password_0>");
        }
        for (Store.User u : store.users()) {
            p.element(u.id, Store.TYPE_USER, u.name, userContent(store, u));
        }
        synchronized (store) {
            int priority = 0;
            for (Map.Entry<String, Set<Integer>> g : me.contactGroups.entrySet()) {
                int gid = me.groupIds.get(g.getKey());
                p.element(gid, Store.TYPE_CONTACT_GROUP, g.getKey(), groupContent(me, g.getValue(), priority++));
                for (Integer contact : g.getValue()) {
                    p.link(gid, Store.TYPE_CONTACT_GROUP, contact, Store.TYPE_USER, 0);
                }
            }
        }
        for (Store.Service s : store.services()) {
            p.element(s.id, Store.TYPE_COMMUNITY, s.name, serviceContent(s, me.services.contains("group:" + s.id)));
        }
        for (Store.Community c : store.communities()) {
            p.element(c.id, c.type, c.name, "<owner>" + c.ownerId + "</owner><minitel>" + c.minitel() + "</minitel>");
            for (Integer m : c.members) {
                p.link(c.id, c.type, m, Store.TYPE_USER, 0);
            }
        }
        synchronized (store) {
            for (Store.Notification n : me.notifications) {
                p.element(n.id, Store.TYPE_COMMUNITY, n.text, notificationContent(n));
            }
            for (Map.Entry<Integer, Object[]> f : me.markFolders.entrySet()) {
                p.element(f.getKey(), Store.TYPE_MARK_FOLDER, (String) f.getValue()[1], folderContent((Integer) f.getValue()[0]));
            }
        }
        for (Store.Channel ch : store.channels()) {
            p.element(ch.id, Store.TYPE_COMMUNITY, ch.name, channelContent(ch, me));
            if (ch.subscribers.contains(me.id)) {
                p.link(ch.id, Store.TYPE_COMMUNITY, me.id, Store.TYPE_USER, 1);
            }
        }
        return p;
    }

    /**
     * The version settings element (type 7) ApkUpdater and UpgradeInfo read: its content names the element
     * (">KEY<") and holds, escaped in RVS_SETTINGS_TYPE, now_ver, min_ver, url and upd_msg.
     */
    String versionSettings(Store s) {
        String inner;
        synchronized (s) {
            String url = s.apkData == null ? "" : httpRoot + "/apk/" + s.apkName;
            inner = "<now_ver>" + s.appVersionCode + "</now_ver><min_ver>" + s.minVersionCode + "</min_ver><ver_name>"
                    + esc(s.appVersionName) + "</ver_name><url>" + esc(url) + "</url><upd_msg>" + esc(s.updateMessage) + "</upd_msg>";
        }
        return "<name>" + esc(s.versionKey) + "</name><RVS_SETTINGS_TYPE>" + esc(inner) + "</RVS_SETTINGS_TYPE>";
    }

    /**
     * The settings element RVS_HOMEPAGE (ApiClient) of a start page as homepage_save stores it: enabled with a
     * homepage_type (links|url), its title, app (the url of a url page, else the background image), tabs 0 (the
     * start tab is this page, not the organisation's feed: MainTabsAdapter), and links as "title|href;..." from
     * link_name_N / link_href_N.
     */
    static String homepageSettings(Map<String, String> h) {
        StringBuilder links = new StringBuilder();
        for (int i = 0; h.containsKey("link_href_" + i); i++) {
            links.append(h.getOrDefault("link_name_" + i, "")).append('|').append(h.get("link_href_" + i)).append(';');
        }
        String type = h.getOrDefault("homepage_type", "");
        String app = type.equals("url") ? h.getOrDefault("homepage_url", "") : h.getOrDefault("userBackgroundImage", "");
        return "<name>RVS_HOMEPAGE</name><enabled>" + (type.length() > 0 ? 1 : 0) + "</enabled><type>" + esc(type) + "</type><title>"
                + esc(h.getOrDefault("homepage_title", "")) + "</title><app>" + esc(app) + "</app><tabs>0</tabs><links>"
                + esc(links.toString()) + "</links>";
    }

    /** Tells the catalog subscribers that the version settings changed. */
    public void pushVersionSettings() {
        broadcastCatalog(new Wire.CatalogPacket().element(1, Store.TYPE_SETTINGS, store.versionKey, versionSettings(store)));
    }

    /**
     * The catalog element of a service: the app fields Element.isApp and AppListProvider read; an installed one has
     * its page on this server (app_url: listed on the services tab), one not installed has none.
     */
    String serviceContent(Store.Service s, boolean installed) {
        return "<minitel>" + s.minitel() + "</minitel><is_app>true</is_app><app_name>" + esc(s.name) + "</app_name><app_description>"
                + esc(s.description) + "</app_description>" + (installed ? "<app_url>" + esc(httpRoot + "/app/" + s.id) + "</app_url>" : "");
    }

    static String userContent(Store store, Store.User u) {
        // the communities (type 4) the user belongs to, as UserContact reads them: the sections list of the editions rvs and
        // innercom (under the key of a session without a group), else the first as the main one, then the others
        List<String> communities = new ArrayList<String>();
        for (Store.Community c : store.communities()) {
            if (c.type == Store.TYPE_COMMUNITY && c.members.contains(u.id)) {
                communities.add(String.valueOf(c.id));
            }
        }
        return "<login>" + esc(u.login) + "</login><minitel>" + u.minitel() + "</minitel><email>" + esc(u.email)
                + "</email><status>" + esc(u.presence) + "</status><status_time>" + u.presenceTime + "</status_time>"
                + (u.groupId > 0 ? "<gr_id>" + u.groupId + "</gr_id><inner_orgs>" + u.groupId + "</inner_orgs>" : "")
                + "<section_list_>" + String.join(",", communities) + "</section_list_>"
                + (communities.isEmpty() ? "" : "<main_community_id>" + communities.remove(0) + "</main_community_id><other_communities>"
                + String.join(",", communities) + "</other_communities>");
    }

    static String channelContent(Store.Channel ch, Store.User me) {
        return "<forum>1</forum><minitel>" + ch.minitel() + "</minitel><owner>" + ch.ownerId + "</owner><description>"
                + esc(ch.description) + "</description><subscribed>" + (ch.subscribers.contains(me.id) ? 1 : 0)
                + "</subscribed><posts>" + ch.posts.size() + "</posts>";
    }

    /**
     * A notification-centre event (task element, type 4): pending (status 0) until seen or answered (status = the
     * answer). It carries the event the app's EventRenderer shows: a join request or an invitation asks yes / no
     * (EVENT_DIALOG_YESNO, needs an answer), a password reset is important, the others are text (EVENT_HTMLTEXT).
     */
    static String notificationContent(Store.Notification n) {
        String event;
        if (n.kind.equals("join_request") || n.kind.equals("invite")) {
            event = "<type>EVENT_DIALOG_YESNO</type><need_answer>1</need_answer><DIALOGMSG>" + esc(n.text)
                    + "</DIALOGMSG><BTNYES>Принять</BTNYES><BTNNO>Отклонить</BTNNO><RESULTYES>Принято</RESULTYES><RESULTNO>Отклонено</RESULTNO>";
        } else {
            event = "<type>EVENT_HTMLTEXT</type><HTMLTEXT>" + esc(n.text) + "</HTMLTEXT>"
                    + (n.kind.equals("password_reset") ? "<important>1</important>" : "");
        }
        int status = n.answer != 0 ? n.answer : (n.seen ? 1 : 0);
        return "<status>" + status + "</status><kind>" + esc(n.kind) + "</kind><link>" + esc(n.link)
                + "</link><time>" + n.time + "</time><sid>" + esc(n.kind) + "</sid>" + event;
    }

    static String folderContent(int parent) {
        return parent > 0 ? "<parent>" + Store.TYPE_MARK_FOLDER + ":" + parent + "</parent>" : "";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Updates a user's presence and tells the users with a catalog subscription. */
    void setPresence(Store.User u, String status) {
        synchronized (store) {
            u.presence = status;
            u.presenceTime = Store.now();
        }
        broadcastCatalog(new Wire.CatalogPacket().element(u.id, Store.TYPE_USER, u.name, userContent(store, u)));
    }

    /** One connected client. */
    public class Session implements Runnable {
        private final Socket socket;
        private Wire.In in;
        private Wire.Out out;
        final int sessionId;
        volatile Store.User user;
        volatile boolean secured = false;
        final Set<Integer> subscriptions = java.util.Collections.synchronizedSet(new LinkedHashSet<Integer>());
        int clientVersion;

        Session(Socket socket) {
            this.socket = socket;
            this.sessionId = store.nextSessionId();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** Queues and flushes one record frame; false when the connection is gone. */
        boolean sendRecord(byte[] payload) {
            synchronized (this) {
                try {
                    out.frame(Wire.CMD_RECORD, payload);
                    out.flush();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }

        private void send(int cmd) throws IOException {
            synchronized (this) {
                out.writeByte(cmd);
                out.flush();
            }
        }

        private void send(int cmd, int value) throws IOException {
            synchronized (this) {
                out.writeByte(cmd);
                out.writeInt(value);
                out.flush();
            }
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                in = new Wire.In(new BufferedInputStream(socket.getInputStream()));
                out = new Wire.Out(new BufferedOutputStream(socket.getOutputStream()));
                if (hello()) {
                    loop();
                }
            } catch (EOFException | SocketException e) {
                // client went away
            } catch (IOException e) {
                log("session " + sessionId + " ended: " + e.getMessage());
            } finally {
                sessions.remove(this);
                close();
                Store.User u = user;
                if (u != null && secured && !isOnline(u.id)) {
                    setPresence(u, "offline");
                }
                log("session " + sessionId + " closed" + (u == null ? "" : " (user " + u.id + ")"));
            }
        }

        /** The handshake of NetClient.HelloJob: 5 ints out, 3 ints in, then the key exchange. */
        private boolean hello() throws IOException {
            synchronized (this) {
                out.writeInt(PROTOCOL_VERSION);     // protocol of the server
                out.writeInt(0);                    // reserved
                out.writeInt(sessionId);            // web session id (used by the fast re-online)
                out.writeInt(0);                    // reserved
                out.writeInt(Store.now());          // server time in seconds
                out.flush();
            }
            int protocol = in.readInt();
            int rvsId = in.readInt();
            clientVersion = in.readInt();
            Store.User u = store.user(rvsId);
            if (protocol != PROTOCOL_VERSION || u == null) {
                log(String.format(Locale.ROOT, "session %d refused: protocol=0x%04x user=%d", sessionId, protocol, rvsId));
                send(Wire.CMD_ERROR, Wire.ERR_NEED_AUTHORIZATION);
                return false;
            }
            // authSecure: 0x01, the client's int, then 0x06 + our public key
            send(Wire.CMD_OK);
            in.readInt();
            byte[] pub = keys.getPublic().getEncoded();
            synchronized (this) {
                out.writeByte(Wire.CMD_PUBLIC_KEY);
                out.writeInt(pub.length);
                out.write(pub);
                out.flush();
            }
            byte[] wrapped = in.readBlock();
            byte[] plain;
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                plain = rsa.doFinal(wrapped);
            } catch (GeneralSecurityException e) {
                log("session " + sessionId + ": key block not readable: " + e.getMessage());
                send(Wire.CMD_ERROR, Wire.ERR_KEY_EXCHANGE);
                return false;
            }
            byte[] sessionKey = checkKeyBlock(u, plain);
            if (sessionKey == null) {
                log("session " + sessionId + ": wrong session password for user " + u.id);
                send(Wire.CMD_ERROR, Wire.ERR_NEED_AUTHORIZATION);
                return false;
            }
            synchronized (this) {
                out.writeByte(Wire.CMD_KEY_ACCEPTED);
                out.writeInt(u.id);
                out.flush();
                in.cipher = new Wire.StreamCipher(sessionKey, false);
                out.cipher = new Wire.StreamCipher(sessionKey, true);
            }
            user = u;
            secured = true;
            issuedSessions.put(sessionId, u.id);
            sessionSubscriptions.put(sessionId, subscriptions);
            log("session " + sessionId + " secured for user " + u.id + " (" + u.login + ")");
            return true;
        }

        /**
         * The key block the client wraps: (spwd xor srk) bytes, the srk as 16 bytes, the 16-byte session key
         * and a zero byte. Returns the session key when the spwd matches the one issued to the user.
         */
        private byte[] checkKeyBlock(Store.User u, byte[] plain) {
            String spwd = u.spwd;
            if (spwd == null || spwd.length() == 0) {
                return null;
            }
            byte[] pw = spwd.getBytes(StandardCharsets.UTF_8);
            if (plain.length != pw.length + 33 || plain[plain.length - 1] != 0) {
                return null;
            }
            byte[] xored = Arrays.copyOfRange(plain, 0, pw.length);
            byte[] srkBytes = Arrays.copyOfRange(plain, pw.length, pw.length + 16);
            String upper = Store.hex(srkBytes);
            String[] candidates = {u.srk, upper, upper.toLowerCase(Locale.ROOT)};
            for (String srk : candidates) {
                if (srk == null || srk.length() != 32 || !srk.equalsIgnoreCase(upper)) {
                    continue;
                }
                if (Store.xorHex(spwd, srk).equalsIgnoreCase(Store.hex(xored))) {
                    synchronized (store) {
                        u.srk = srk;
                    }
                    return Arrays.copyOfRange(plain, pw.length + 16, pw.length + 32);
                }
            }
            return null;
        }

        /** Commands of a secured session. */
        private void loop() throws IOException {
            while (!socket.isClosed()) {
                int cmd = in.readByte();
                switch (cmd) {
                    case Wire.CMD_OK:
                        send(Wire.CMD_OK);                       // idle ping
                        break;
                    case Wire.CMD_KEEP_ALIVE:
                        send(Wire.CMD_KEEP_ALIVE, in.readInt()); // echo the stamp
                        break;
                    case Wire.CMD_FAST_ONLINE: {
                        int webSessionId = in.readInt();
                        // the client resumes a session it had: an id this server issued to the same user
                        Integer owner = issuedSessions.get(webSessionId);
                        if (owner != null && owner == user.id) {
                            Set<Integer> old = sessionSubscriptions.get(webSessionId);
                            if (old != null) {
                                synchronized (this) {
                                    subscriptions.addAll(old);
                                }
                            }
                            send(Wire.CMD_OK);
                        } else {
                            send(Wire.CMD_ERROR, -5);
                        }
                        break;
                    }
                    case Wire.CMD_CONTROL:
                        if (!control(in.readBlock())) {
                            return;
                        }
                        break;
                    case Wire.CMD_USER_INFO:
                        userInfo(in.readBlock());
                        break;
                    case Wire.CMD_RECORD:
                        record(in.readBlock());
                        break;
                    case Wire.CMD_PARTS:
                        parts(in.readBlock());
                        break;
                    default:
                        log("session " + sessionId + ": unknown command " + cmd);
                        send(Wire.CMD_ERROR, Wire.ERR_UNEXPECTED_COMMAND);
                        return;
                }
            }
        }

        /** 0x02 frame: int command, arg1, arg2. Returns false when the session ends. */
        private boolean control(byte[] payload) throws IOException {
            Wire.Reader r = new Wire.Reader(payload);
            int command = r.readInt();
            int arg1 = r.readInt();
            int arg2 = r.readInt();
            switch (command) {
                case Wire.CTL_LOGOUT:
                    send(Wire.CMD_LOGOUT_DONE);
                    secured = false;
                    if (!isOnline(user.id)) {
                        setPresence(user, "offline");
                    }
                    log("session " + sessionId + ": logout of user " + user.id);
                    return false;
                case Wire.CTL_SUBSCRIBE:
                    synchronized (this) {
                        subscriptions.add(arg1);
                    }
                    send(Wire.CMD_ACK, 0);
                    afterSubscribe(arg1, arg2);
                    return true;
                default:
                    send(Wire.CMD_ERROR, Wire.ERR_UNEXPECTED_COMMAND);
                    return false;
            }
        }

        /** Streams what a subscription covers: the catalog, the user's messages, or the user's own stored records. */
        private void afterSubscribe(int index, int fromOperation) {
            if (index == Wire.CATALOG_PACKET) {
                sendRecord(catalogFor(user).toRecord(store.nextOperation(), Store.now()));
                return;
            }
            if (index == Wire.MESSAGES_PACKET) {
                for (Store.Message m : store.messagesOf(user.id)) {
                    if (sendRecord(messageRecord(m, user.id)) && m.to == user.id) {
                        markDelivered(m);
                    }
                }
                return;
            }
            if (index == Wire.POSTS_PACKET) {
                return; // posts come with the history requests of the channels
            }
            if (index == SETTINGS_PACKET || index == MARKS_PACKET || index == NOTES_PACKET) {
                for (byte[] rec : syncRecords(user, index)) {
                    sendRecord(rec);
                }
                return;
            }
            // records of other indexes (notes, marks, ...) the user stored: synchronised to this device
            for (Store.SessionRecord rec : store.records(index)) {
                if (rec.fromUser == user.id && rec.code != 0) {
                    sendRecord(rec.payload);
                }
            }
        }

        /** 0x0A frame: user id, type, length, data. Type 1 is the user's own presence, 10 typing, 20-30 contacts. */
        private void userInfo(byte[] payload) throws IOException {
            Wire.Reader r = new Wire.Reader(payload);
            int userId = r.readInt();
            int type = r.readInt();
            int len = r.readInt();
            byte[] data = r.readBytes(len);
            String text = new String(data, StandardCharsets.UTF_8);
            if (type == 1) {
                if (userId != user.id) {
                    send(Wire.CMD_ACK, Wire.ERR_NEED_AUTHORIZATION);
                    return;
                }
                send(Wire.CMD_ACK, 0);
                setPresence(user, text);
                return;
            }
            if (type == 10) {
                Store.User target = store.user(userId);
                send(Wire.CMD_ACK, target == null ? ERR_NO_SUCH_USER : 0);
                if (target != null) {
                    // typing state: a record of the messages index, command 4 (from user, state bytes)
                    Wire.Builder body = new Wire.Builder().putInt(4).putInt(user.id).putInt(data.length).putBytes(data);
                    pushRecord(target.id, Wire.record(0, 1, user.id, Wire.makeCode(2, Wire.MESSAGES_PACKET), Store.now(), 0, body.toBytes()));
                }
                return;
            }
            if (type >= 20 && type <= 30) {
                send(Wire.CMD_ACK, contactCommand(userId, type, text));
                return;
            }
            send(Wire.CMD_ACK, Wire.ERR_UNEXPECTED_COMMAND);
        }

        /** The contact-list commands of ContactActions; answers 0 or an error code, then pushes the new list. */
        private int contactCommand(int userId, int type, String params) {
            Store.User me = user;
            int result = 0;
            Set<String> before = contactLinks(me);
            synchronized (store) {
                String group = tag(params, "group");
                String groupName = tag(params, "group_name");
                String targetGroup = groupName.length() > 0 ? groupName : groupNameOf(me, group);
                switch (type) {
                    case 20: // add contact (into a group or the default one)
                    case 22: // add to group
                        if (store.user(userId) == null) {
                            result = ERR_NO_SUCH_USER;
                        } else {
                            store.addContact(me, userId, targetGroup);
                        }
                        break;
                    case 21: // remove contact everywhere
                        store.removeContact(me, userId);
                        break;
                    case 23: { // remove from one group
                        Set<Integer> set = me.contactGroups.get(targetGroup);
                        if (set != null) {
                            set.remove(userId);
                        }
                        break;
                    }
                    case 24: { // create group with members
                        String name = tag(params, "name");
                        if (name.length() == 0 || me.contactGroups.containsKey(name)) {
                            result = ERR_BAD_VALUE;
                            break;
                        }
                        me.contactGroups.put(name, new LinkedHashSet<Integer>());
                        me.groupIds.put(name, store.nextId());
                        for (int id : userIds(tag(params, "members"))) {
                            if (store.user(id) != null) {
                                store.addContact(me, id, name);
                            }
                        }
                        break;
                    }
                    case 25: { // delete group
                        String name = groupNameOf(me, group);
                        if (name == null || me.contactGroups.remove(name) == null) {
                            result = ERR_BAD_VALUE;
                        } else {
                            deletedGroups.add(me.groupIds.remove(name));
                        }
                        break;
                    }
                    case 26: { // move group up / down / to an end
                        String name = groupNameOf(me, group);
                        if (name == null) {
                            result = ERR_BAD_VALUE;
                            break;
                        }
                        moveGroup(me, name, "up".equals(tag(params, "direction")), "1".equals(tag(params, "to_end")));
                        break;
                    }
                    case 27: // add element to groups
                    case 28: { // remove element from groups
                        int[] el = pair(tag(params, "element"));
                        int contact = el == null ? userId : el[1];
                        for (String g : tag(params, "groups").split(",")) {
                            String name = groupNameOf(me, g.trim());
                            if (name == null) {
                                continue;
                            }
                            if (type == 27) {
                                store.addContact(me, contact, name);
                            } else {
                                me.contactGroups.get(name).remove(contact);
                            }
                        }
                        break;
                    }
                    case 29: { // remove members from a group
                        String name = groupNameOf(me, group);
                        if (name == null) {
                            result = ERR_BAD_VALUE;
                            break;
                        }
                        for (int id : userIds(tag(params, "users"))) {
                            me.contactGroups.get(name).remove(id);
                        }
                        break;
                    }
                    case 30: { // rename group (blank or taken names refused)
                        String name = groupNameOf(me, group);
                        String newName = tag(params, "name");
                        if (name == null || newName.length() == 0 || me.contactGroups.containsKey(newName)) {
                            result = ERR_BAD_VALUE;
                            break;
                        }
                        Map<String, Set<Integer>> copy = new java.util.LinkedHashMap<String, Set<Integer>>(me.contactGroups);
                        me.contactGroups.clear();
                        for (Map.Entry<String, Set<Integer>> g : copy.entrySet()) {
                            me.contactGroups.put(g.getKey().equals(name) ? newName : g.getKey(), g.getValue());
                        }
                        me.groupIds.put(newName, me.groupIds.remove(name));
                        break;
                    }
                    default:
                        result = Wire.ERR_UNEXPECTED_COMMAND;
                }
            }
            pushContacts(me, before);
            return result;
        }

        /** 0x21 frame: parts [int id][int len][bytes]; part 1 is a record, 63 a mark text. */
        private void parts(byte[] payload) throws IOException {
            Wire.Reader r = new Wire.Reader(payload);
            byte[] rec = null;
            String markText = null;
            while (r.remaining() >= 8) {
                int id = r.readInt();
                int len = r.readInt();
                byte[] part = r.readBytes(len);
                if (id == 1) {
                    rec = part;
                } else if (id == 63) {
                    markText = new String(part, StandardCharsets.UTF_8);
                }
            }
            Store.SessionRecord keep = new Store.SessionRecord();
            keep.fromUser = user.id;
            keep.time = Store.now();
            keep.code = rec != null && rec.length >= 24 ? readInt(rec, 12) : 0;
            keep.payload = payload;
            keep.text = markText;
            store.keepRecord(Wire.subIndex(keep.code), keep);
            send(Wire.CMD_ACK, 0);
        }

        /**
         * 0x1F frame: a record, 6-int header + body (WIRE.md); a payload written by BaseManager.sendRecord without
         * the header is recognised by its layout. Messages, posts and history requests are served; other
         * indexes are kept for the user's other sessions.
         */
        private void record(byte[] payload) throws IOException {
            int[] kind = classify(payload);
            int index = kind[0];
            Wire.Reader r = new Wire.Reader(payload);
            r.readBytes(kind[1]);
            if (index == Wire.HISTORY_REQUEST) {
                int limit = readInt(payload, 4);
                int channelId = readInt(payload, 8);
                int start = readInt(payload, 16);
                send(Wire.CMD_ACK, 0);
                sendHistory(channelId, Math.max(0, start), limit <= 0 ? 40 : limit);
                return;
            }
            if (index == Wire.MESSAGES_PACKET) {
                messageCommand(r);
                return;
            }
            if (index == Wire.POSTS_PACKET) {
                postCommand(r);
                return;
            }
            if (kind[1] == 24 && dataCommand(index, payload, r)) {
                return;
            }
            if (payload.length < 24) {
                send(Wire.CMD_ERROR, Wire.ERR_BAD_FRAME);
                return;
            }
            Store.SessionRecord rec = new Store.SessionRecord();
            rec.fromUser = user.id;
            rec.time = Store.now();
            rec.code = readInt(payload, 12);
            rec.payload = payload;
            store.keepRecord(Wire.subIndex(rec.code), rec);
            send(Wire.CMD_ACK, 0);
        }

        // ---------------------------------------------------------------- private messages (1013)

        private void messageCommand(Wire.Reader r) throws IOException {
            int command = r.readInt();
            if (command == 1) {
                int chatId = r.readInt();
                r.readInt();             // local id of the sender's copy
                r.readInt();             // reply-to
                r.readInt();             // urgent
                String text = new String(r.readBytes(r.readInt()), StandardCharsets.UTF_8);
                Store.User target = store.user(chatId);
                if (target == null) {
                    send(Wire.CMD_ACK, ERR_NO_SUCH_USER);
                    return;
                }
                if (target.blacklist.contains(user.id)) {
                    send(Wire.CMD_ACK, ERR_ACCESS_DENIED);
                    return;
                }
                Store.Message m = store.addMessage(user.id, target.id, text);
                send(Wire.CMD_ACK, 0);
                pushRecord(user.id, messageRecord(m, user.id));
                if (target.id != user.id && pushRecord(target.id, messageRecord(m, target.id)) > 0) {
                    markDelivered(m);
                }
            } else if (command == 2) {
                // the reader reports a status (read): message id, type, status
                int msgId = r.readInt();
                r.readInt();
                int status = r.readInt();
                send(Wire.CMD_ACK, 0);
                for (Store.Message m : store.messagesOf(user.id)) {
                    if (m.id == msgId && m.to == user.id) {
                        synchronized (store) {
                            m.read = status >= 3;
                        }
                        pushRecord(m.from, statusRecord(m));
                    }
                }
            } else if (command == 3) {
                send(Wire.CMD_ACK, 0);
                for (Store.Message m : store.messagesOf(user.id)) {
                    sendRecord(messageRecord(m, user.id));
                }
            } else {
                send(Wire.CMD_ACK, Wire.ERR_UNEXPECTED_COMMAND);
            }
        }

        private void markDelivered(Store.Message m) {
            boolean changed;
            synchronized (store) {
                changed = !m.delivered;
                m.delivered = true;
            }
            if (changed) {
                pushRecord(m.from, statusRecord(m));
            }
        }

        // ---------------------------------------------------------------- channel posts (1011)

        private void postCommand(Wire.Reader r) throws IOException {
            int command = r.readInt();
            if (command == 1 || command == 3) {
                int forumId = r.readInt();
                r.readInt();                                   // forum type
                int serId = command == 1 ? r.readInt() : user.id;
                int numId = r.readInt();
                int editId = 0;
                int replySer = 0;
                int replyNum = 0;
                if (command == 1) {
                    editId = r.readInt();
                    replySer = r.readInt();                    // source author: the replied post's ser
                    replyNum = r.readInt();                    // source forum: its num
                    r.readInt();                               // source topic flag
                    r.readInt();                               // source flag
                    r.readInt();                               // author id
                } else {
                    r.readInt();                               // create date
                    r.readInt();                               // trigger date
                    editId = findPost(forumId, user.id, numId) != null ? numId : 0;
                }
                String text = new String(r.readBytes(r.readInt()), StandardCharsets.UTF_8);
                Store.Channel ch = store.channel(forumId);
                if (ch == null) {
                    send(Wire.CMD_ACK, ERR_NO_SUCH_CHANNEL);
                    return;
                }
                boolean allowed;
                synchronized (store) {
                    allowed = ch.members.contains(user.id) || (ch.open && ch.subscribers.contains(user.id));
                }
                if (!allowed) {
                    send(Wire.CMD_ACK, ERR_ACCESS_DENIED);
                    return;
                }
                Store.Post p;
                if (editId > 0) {
                    p = findPost(forumId, serId, editId);
                    if (p == null || p.authorId != user.id) {
                        send(Wire.CMD_ACK, p == null ? ERR_NO_SUCH_POST : ERR_ACCESS_DENIED);
                        return;
                    }
                    store.editPost(p, user, text);
                } else {
                    p = store.addPost(ch, user, command == 3 ? "material" : "", text);
                    synchronized (store) {
                        p.ser = user.id;
                        p.num = findPost(forumId, user.id, numId) == null && numId > 0 ? numId : p.id;
                        p.replySer = replySer;
                        p.replyNum = replyNum;
                    }
                    for (Integer sub : new ArrayList<Integer>(ch.subscribers)) {
                        Store.User su = store.user(sub);
                        if (su != null && su.id != user.id) {
                            store.notify(su, "channel_post", user.name + " в канале «" + ch.name + "»", ch.minitel());
                        }
                    }
                }
                send(Wire.CMD_ACK, 0);
                broadcastPost(ch, p);
            } else if (command == 4) {
                r.readInt();
                r.readInt();
                r.readInt();
                r.readInt();
                send(Wire.CMD_ACK, 0);
            } else if (command == 5) {
                int forumId = r.readInt();
                r.readInt();
                int date = r.readInt();
                Store.Channel ch = store.channel(forumId);
                if (ch != null) {
                    synchronized (store) {
                        ch.positions.put(user.id, date);
                    }
                }
                send(Wire.CMD_ACK, ch == null ? ERR_NO_SUCH_CHANNEL : 0);
            } else {
                send(Wire.CMD_ACK, Wire.ERR_UNEXPECTED_COMMAND);
            }
        }

        private Store.Post findPost(int channelId, int ser, int num) {
            Store.Channel ch = store.channel(channelId);
            if (ch == null) {
                return null;
            }
            synchronized (store) {
                for (Store.Post p : ch.posts) {
                    if (p.ser == ser && p.num == num) {
                        return p;
                    }
                }
            }
            return null;
        }

        /** A page of a channel's history, newest first: skips start posts and sends up to limit. */
        private void sendHistory(int channelId, int start, int limit) {
            Store.Channel ch = store.channel(channelId);
            if (ch == null) {
                return;
            }
            List<Store.Post> posts;
            synchronized (store) {
                if (!(ch.open || ch.members.contains(user.id) || ch.subscribers.contains(user.id))) {
                    return;
                }
                posts = new ArrayList<Store.Post>(ch.posts);
            }
            int sent = 0;
            for (int i = posts.size() - 1 - start; i >= 0 && sent < limit; i--, sent++) {
                sendRecord(postRecord(ch, posts.get(i)));
            }
        }
        /**
         * Records of the data managers (WIRE.md header + BaseManager body: command, int fields, text):
         * settings objects (1010), channel subscriptions (1012), event answers (1014), marks and folders (1015),
         * notes (1016) and the note deletion (index 61). Returns false for other indexes.
         */
        private boolean dataCommand(int index, byte[] payload, Wire.Reader r) throws IOException {
            Store.User me = user;
            switch (index) {
                case SETTINGS_PACKET: {
                    int command = r.readInt();
                    int code = r.readInt();
                    int date = r.readInt();
                    String text = readText(r);
                    if (command != 1) {
                        send(Wire.CMD_ACK, Wire.ERR_UNEXPECTED_COMMAND);
                        return true;
                    }
                    synchronized (store) {
                        me.settings.put(code, new Object[]{date, text});
                    }
                    send(Wire.CMD_ACK, 0);
                    pushToOthers(me.id, settingsRecord(code, date, text));
                    return true;
                }
                case CHANNELS_PACKET: {
                    int command = r.readInt();
                    r.readInt();                          // element type
                    int id = r.readInt();
                    Store.Channel ch = store.channel(id);
                    if (ch == null) {
                        send(Wire.CMD_ACK, ERR_NO_SUCH_CHANNEL);
                        return true;
                    }
                    synchronized (store) {
                        if (command == 1) {
                            ch.subscribers.add(me.id);
                        } else {
                            ch.subscribers.remove(me.id);
                        }
                    }
                    send(Wire.CMD_ACK, 0);
                    pushCatalog(me.id, new Wire.CatalogPacket().element(ch.id, Store.TYPE_COMMUNITY, ch.name, channelContent(ch, me)));
                    return true;
                }
                case EVENTS_PACKET: {
                    int command = r.readInt();
                    int operation = r.readInt();
                    int status = r.readInt();
                    String comment = readText(r);
                    synchronized (store) {
                        me.eventAnswers.add(operation + ":" + status + ":" + comment);
                        for (Store.Notification n : me.notifications) {
                            if (n.id == operation) {
                                n.answer = status;
                                n.seen = true;
                            }
                        }
                    }
                    send(Wire.CMD_ACK, command == 1 ? 0 : Wire.ERR_UNEXPECTED_COMMAND);
                    return true;
                }
                case MARKS_PACKET:
                    markCommand(me, r);
                    return true;
                case NOTES_PACKET:
                    noteCommand(me, r);
                    return true;
                case NOTE_DELETE: {
                    // 4 flag bytes, then the note id
                    r.readInt();
                    deleteNote(me, r.readInt());
                    send(Wire.CMD_ACK, 0);
                    return true;
                }
                default:
                    return false;
            }
        }

        private void markCommand(Store.User me, Wire.Reader r) throws IOException {
            int command = r.readInt();
            switch (command) {
                case 1: {
                    int[] f = new int[11];
                    for (int i = 0; i < f.length; i++) {
                        f[i] = r.readInt();
                    }
                    String params = readText(r);
                    String key = f[0] + ":" + f[1];
                    int now = Store.now();
                    int[] mark;
                    synchronized (store) {
                        int[] old = me.marks.get(key);
                        // ser, num, owner, element type, element id, kind, created, modified, order, flag,
                        // reminder, folder, link ser, link num, favourite
                        mark = new int[]{f[0], f[1], me.id, f[2], f[3], 0, old == null ? now : old[6], now, f[4], f[5],
                                f[6], f[7], f[8], f[9], f[10]};
                        me.marks.put(key, mark);
                        me.markTexts.put(key, new String[]{tag(params, "text"), tag(params, "link_type")});
                    }
                    send(Wire.CMD_ACK, 0);
                    pushToOthers(me.id, markRecord(me, key));
                    return;
                }
                case 2: {
                    int num = r.readInt();
                    String key = me.id + ":" + num;
                    boolean had;
                    synchronized (store) {
                        int[] m = me.marks.get(key);
                        had = m != null;
                        if (m != null) {
                            m[8] = -1;
                            m[7] = Store.now();
                        }
                    }
                    send(Wire.CMD_ACK, had ? 0 : ERR_BAD_VALUE);
                    if (had) {
                        pushToOthers(me.id, markDeletedRecord(me.id, num));
                    }
                    return;
                }
                case 3: {
                    int since = r.readInt();
                    send(Wire.CMD_ACK, 0);
                    List<String> keys;
                    synchronized (store) {
                        keys = new ArrayList<String>(me.marks.keySet());
                    }
                    for (String key : keys) {
                        int[] m = me.marks.get(key);
                        if (m != null && m[7] >= since) {
                            sendRecord(markRecord(me, key));
                        }
                    }
                    return;
                }
                case 4: {
                    r.readInt();
                    r.readInt();
                    r.readInt();
                    send(Wire.CMD_ACK, 0);
                    return;
                }
                case 5:
                case 6: {
                    int id = r.readInt();
                    int parent = r.readInt();
                    String name = command == 5 ? readText(r) : null;
                    Object[] folder;
                    synchronized (store) {
                        folder = me.markFolders.get(id);
                        if (folder == null) {
                            folder = new Object[]{parent, name == null ? "" : name};
                        } else {
                            folder = new Object[]{parent, name == null ? folder[1] : name};
                        }
                        me.markFolders.put(id, folder);
                    }
                    send(Wire.CMD_ACK, 0);
                    pushToOthersCatalog(me.id, new Wire.CatalogPacket()
                            .element(id, Store.TYPE_MARK_FOLDER, (String) folder[1], folderContent(parent)));
                    return;
                }
                case 7: {
                    int id = r.readInt();
                    boolean had;
                    synchronized (store) {
                        had = me.markFolders.remove(id) != null;
                        for (int[] m : me.marks.values()) {
                            if (m[11] == id) {
                                m[8] = -1;
                            }
                        }
                    }
                    send(Wire.CMD_ACK, had ? 0 : ERR_BAD_VALUE);
                    pushToOthersCatalog(me.id, new Wire.CatalogPacket().deleteElement(id, Store.TYPE_MARK_FOLDER));
                    return;
                }
                default:
                    send(Wire.CMD_ACK, Wire.ERR_UNEXPECTED_COMMAND);
            }
        }

        private void noteCommand(Store.User me, Wire.Reader r) throws IOException {
            int command = r.readInt();
            if (command == 1) {
                int id = r.readInt();
                int[] n = new int[]{r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), Store.now(), 0};
                synchronized (store) {
                    me.notes.put(id, n);
                }
                send(Wire.CMD_ACK, 0);
            } else if (command == 2) {
                deleteNote(me, r.readInt());
                send(Wire.CMD_ACK, 0);
            } else if (command == 3) {
                send(Wire.CMD_ACK, 0);
                for (byte[] rec : syncRecords(me, NOTES_PACKET)) {
                    sendRecord(rec);
                }
            } else {
                send(Wire.CMD_ACK, Wire.ERR_UNEXPECTED_COMMAND);
            }
        }

        private void deleteNote(Store.User me, int noteId) {
            int now = Store.now();
            synchronized (store) {
                int[] n = me.notes.get(noteId);
                if (n == null) {
                    n = new int[]{0, 0, 0, 0, 0, now, 1};
                    me.notes.put(noteId, n);
                }
                n[5] = now;
                n[6] = 1;
            }
            pushToOthers(me.id, noteDeletedRecord(noteId, now));
        }

        /** Sends a record to the user's other sessions (this one already holds the change). */
        private void pushToOthers(int userId, byte[] rec) {
            int index = Wire.subIndex(readInt(rec, 12));
            for (Session s : sessionsOf(userId)) {
                if (s != this && s.subscriptions.contains(index)) {
                    s.sendRecord(rec);
                }
            }
        }

        private void pushToOthersCatalog(int userId, Wire.CatalogPacket p) {
            pushToOthers(userId, p.toRecord(store.nextOperation(), Store.now()));
        }

    }

    /** Packet indexes of the data managers (AttachmentHelper, ChannelUtils, EventSender, MarkManager, NoteRepository). */
    static final int SETTINGS_PACKET = 1010;
    static final int CHANNELS_PACKET = 1012;
    static final int EVENTS_PACKET = 1014;
    static final int MARKS_PACKET = 1015;
    static final int NOTES_PACKET = 1016;
    /** Note deletion record of NotesDesktopController (code makeCode(4, 61)). */
    static final int NOTE_DELETE = 61;

    static String readText(Wire.Reader r) throws IOException {
        int len = r.readInt();
        return new String(r.readBytes(len), StandardCharsets.UTF_8);
    }

    static byte[] settingsRecord(int code, int date, String text) {
        byte[] t = Wire.utf8(text);
        Wire.Builder b = new Wire.Builder().putInt(1).putInt(code).putInt(date).putInt(t.length).putBytes(t);
        return Wire.record(0, 1, code, Wire.makeCode(2, SETTINGS_PACKET), date, 0, b.toBytes());
    }

    static byte[] markRecord(Store.User me, String key) {
        int[] m;
        String[] texts;
        synchronized (me) {
            m = me.marks.get(key).clone();
            texts = me.markTexts.get(key);
        }
        Wire.Builder b = new Wire.Builder().putInt(1);
        for (int v : m) {
            b.putInt(v);
        }
        byte[] text = Wire.utf8(texts == null ? "" : texts[0]);
        byte[] link = Wire.utf8(texts == null ? "" : texts[1]);
        b.putInt(text.length).putBytes(text).putInt(link.length).putBytes(link);
        return Wire.record(0, 1, m[1], Wire.makeCode(2, MARKS_PACKET), m[7], 0, b.toBytes());
    }

    static byte[] markDeletedRecord(int ser, int num) {
        Wire.Builder b = new Wire.Builder().putInt(2).putInt(ser).putInt(num);
        return Wire.record(0, 1, num, Wire.makeCode(2, MARKS_PACKET), Store.now(), 0, b.toBytes());
    }

    static byte[] noteDeletedRecord(int noteId, int date) {
        Wire.Builder b = new Wire.Builder().putInt(2).putInt(noteId).putInt(date);
        return Wire.record(0, 1, noteId, Wire.makeCode(2, NOTES_PACKET), date, 0, b.toBytes());
    }

    /** What a new session of the user receives for a data index: the settings, the marks, the note deletions. */
    List<byte[]> syncRecords(Store.User me, int index) {
        List<byte[]> out = new ArrayList<byte[]>();
        synchronized (store) {
            if (index == SETTINGS_PACKET) {
                for (Map.Entry<Integer, Object[]> e : me.settings.entrySet()) {
                    out.add(settingsRecord(e.getKey(), (Integer) e.getValue()[0], (String) e.getValue()[1]));
                }
            } else if (index == MARKS_PACKET) {
                for (String key : me.marks.keySet()) {
                    out.add(markRecord(me, key));
                }
            } else if (index == NOTES_PACKET) {
                for (Map.Entry<Integer, int[]> e : me.notes.entrySet()) {
                    if (e.getValue()[6] == 1) {
                        out.add(noteDeletedRecord(e.getKey(), e.getValue()[5]));
                    }
                }
            }
        }
        return out;
    }

    /** Error codes of answers (negative; the job fails with them). */
    static final int ERR_NO_SUCH_USER = -20;
    static final int ERR_NO_SUCH_CHANNEL = -21;
    static final int ERR_NO_SUCH_POST = -22;
    static final int ERR_ACCESS_DENIED = -23;
    static final int ERR_BAD_VALUE = -24;

    /** Ids of contact groups deleted since the last catalog push (sent as element deletions). */
    private final List<Integer> deletedGroups = new CopyOnWriteArrayList<Integer>();

    /**
     * {packet index, header length}: a 6-int header with a known index, or a header-less body as
     * BaseManager.sendRecord writes it (command, int fields, int text length, text) recognised by its layout.
     */
    static int[] classify(byte[] p) {
        if (p.length >= 24) {
            int index = Wire.subIndex(readInt(p, 12));
            if (index == Wire.MESSAGES_PACKET || index == Wire.POSTS_PACKET || index == Wire.HISTORY_REQUEST
                    || index == Wire.CATALOG_PACKET) {
                return new int[]{index, 24};
            }
        }
        if (p.length >= 8) {
            int command = readInt(p, 0);
            int[][] layouts = {
                    {Wire.MESSAGES_PACKET, 1, 4}, {Wire.MESSAGES_PACKET, 2, 3}, {Wire.MESSAGES_PACKET, 3, 1},
                    {Wire.POSTS_PACKET, 1, 10}, {Wire.POSTS_PACKET, 3, 5}, {Wire.POSTS_PACKET, 4, 4}, {Wire.POSTS_PACKET, 5, 3},
            };
            for (int[] l : layouts) {
                int lenAt = 4 + 4 * l[2];
                if (command == l[1] && p.length >= lenAt + 4 && readInt(p, lenAt) == p.length - lenAt - 4) {
                    return new int[]{l[0], 0};
                }
            }
        }
        return new int[]{p.length >= 24 ? Wire.subIndex(readInt(p, 12)) : 0, p.length >= 24 ? 24 : 0};
    }

    /** A message record (MessageSubscriber command 1) as the viewer sees it. */
    public static byte[] messageRecord(Store.Message m, int viewer) {
        int direction = viewer == m.from ? 2 : 1;
        int chat = viewer == m.from ? m.to : m.from;
        int status = m.read ? 3 : m.delivered ? 2 : 1;
        byte[] text = Wire.utf8(m.text);
        Wire.Builder b = new Wire.Builder().putInt(1).putInt(m.from).putInt(m.id).putInt(chat).putInt(m.to).putInt(direction)
                .putInt(m.time).putInt(status).putInt(0).putInt(text.length).putBytes(text);
        return Wire.record(0, 1, m.id, Wire.makeCode(2, Wire.MESSAGES_PACKET), m.time, 0, b.toBytes());
    }

    /** A status change record (MessageSubscriber command 2) for the sender. */
    static byte[] statusRecord(Store.Message m) {
        int status = m.read ? 3 : m.delivered ? 2 : 1;
        Wire.Builder b = new Wire.Builder().putInt(2).putInt(m.id).putInt(0).putInt(status);
        return Wire.record(0, 1, m.id, Wire.makeCode(2, Wire.MESSAGES_PACKET), Store.now(), 0, b.toBytes());
    }

    /** A post record (ChannelStorage command 1: 20 ints, author name, text). */
    public byte[] postRecord(Store.Channel ch, Store.Post p) {
        Store.User author = store.user(p.authorId);
        byte[] name = Wire.utf8(author == null ? "" : author.name);
        byte[] text = Wire.utf8(p.deleted ? "" : p.text);
        int index;
        int editDate;
        synchronized (store) {
            index = ch.posts.indexOf(p);
            editDate = p.editions.size() > 1 ? p.editions.get(p.editions.size() - 1).time : 0;
        }
        Wire.Builder b = new Wire.Builder().putInt(1)
                .putInt(ch.id).putInt(Store.TYPE_COMMUNITY).putInt(p.ser).putInt(p.num).putInt(p.id).putInt(index)
                .putInt(p.replySer).putInt(p.replyNum).putInt(0).putInt(0)
                .putInt(p.authorId).putInt(Store.TYPE_USER).putInt(p.time).putInt(p.authorId).putInt(0).putInt(0)
                .putInt(p.deleted ? 2 : 0).putInt(editDate).putInt(0).putInt(0)
                .putInt(name.length).putBytes(name).putInt(text.length).putBytes(text);
        return Wire.record(0, 1, p.id, Wire.makeCode(2, Wire.POSTS_PACKET), p.time, 0, b.toBytes());
    }

    /** Sends a post to the members and subscribers of its channel. */
    void broadcastPost(Store.Channel ch, Store.Post p) {
        byte[] rec = postRecord(ch, p);
        Set<Integer> to = new LinkedHashSet<Integer>();
        synchronized (store) {
            to.addAll(ch.members);
            to.addAll(ch.subscribers);
        }
        for (Integer id : to) {
            pushRecord(id, rec);
        }
    }

    // ---------------------------------------------------------------- contact list helpers

    private static String tag(String params, String name) {
        String open = "<" + name + ">";
        int s = params.indexOf(open);
        if (s < 0) {
            return "";
        }
        int e = params.indexOf("</" + name + ">", s);
        String v = e < 0 ? params.substring(s + open.length()) : params.substring(s + open.length(), e);
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    /** "type:id" -> {type, id}, or null. */
    private static int[] pair(String s) {
        int c = s.indexOf(':');
        if (c <= 0) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(s.substring(0, c).trim()), Integer.parseInt(s.substring(c + 1).trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** User ids of a comma list of "2:id" or plain ids. */
    private static List<Integer> userIds(String list) {
        List<Integer> out = new ArrayList<Integer>();
        for (String s : list.split(",")) {
            String t = s.trim();
            if (t.length() == 0) {
                continue;
            }
            int[] p = pair(t);
            try {
                out.add(p != null ? p[1] : Integer.parseInt(t));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /** The name of the user's contact group given as "-1:id" (or its name), or null. */
    private static String groupNameOf(Store.User me, String group) {
        if (group == null || group.length() == 0) {
            return me.contactGroups.isEmpty() ? null : me.contactGroups.keySet().iterator().next();
        }
        int[] p = pair(group);
        for (Map.Entry<String, Integer> e : me.groupIds.entrySet()) {
            if ((p != null && e.getValue() == p[1]) || e.getKey().equals(group)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static void moveGroup(Store.User me, String name, boolean up, boolean toEnd) {
        List<String> order = new ArrayList<String>(me.contactGroups.keySet());
        int i = order.indexOf(name);
        order.remove(i);
        int target = toEnd ? (up ? 0 : order.size()) : Math.max(0, Math.min(order.size(), up ? i - 1 : i + 1));
        order.add(target, name);
        Map<String, Set<Integer>> copy = new java.util.LinkedHashMap<String, Set<Integer>>(me.contactGroups);
        me.contactGroups.clear();
        for (String g : order) {
            me.contactGroups.put(g, copy.get(g));
        }
    }

    /** A contact group's element content: owner, place in the list, member ids (read by Element.BindingElement). */
    private static String groupContent(Store.User me, Set<Integer> members, int priority) {
        StringBuilder childs = new StringBuilder();
        for (Integer c : members) {
            childs.append(childs.length() > 0 ? "," : "").append(c);
        }
        return "<owner>" + me.id + "</owner><priority>" + priority + "</priority><childs>" + childs + "</childs>";
    }

    /** "groupId:userId" for every contact link of the user. */
    private Set<String> contactLinks(Store.User me) {
        Set<String> links = new LinkedHashSet<String>();
        synchronized (store) {
            for (Map.Entry<String, Set<Integer>> g : me.contactGroups.entrySet()) {
                for (Integer c : g.getValue()) {
                    links.add(me.groupIds.get(g.getKey()) + ":" + c);
                }
            }
        }
        return links;
    }

    /** Pushes the user's contact groups (with their order as priority) and the link changes since before. */
    void pushContacts(Store.User me, Set<String> before) {
        Wire.CatalogPacket p = new Wire.CatalogPacket();
        for (Integer gid : deletedGroups) {
            p.deleteElement(gid, Store.TYPE_CONTACT_GROUP);
        }
        deletedGroups.clear();
        Set<String> after = contactLinks(me);
        for (String l : before) {
            if (!after.contains(l)) {
                String[] ids = l.split(":");
                p.deleteLink(Integer.parseInt(ids[0]), Store.TYPE_CONTACT_GROUP, Integer.parseInt(ids[1]), Store.TYPE_USER);
            }
        }
        synchronized (store) {
            int priority = 0;
            for (Map.Entry<String, Set<Integer>> g : me.contactGroups.entrySet()) {
                p.element(me.groupIds.get(g.getKey()), Store.TYPE_CONTACT_GROUP, g.getKey(), groupContent(me, g.getValue(), priority++));
            }
        }
        for (String l : after) {
            if (!before.contains(l)) {
                String[] ids = l.split(":");
                p.link(Integer.parseInt(ids[0]), Store.TYPE_CONTACT_GROUP, Integer.parseInt(ids[1]), Store.TYPE_USER, 0);
            }
        }
        pushCatalog(me.id, p);
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
