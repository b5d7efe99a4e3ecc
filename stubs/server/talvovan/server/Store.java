// Stand-in for the app's backend (test/start-command code, never part of the app): the data it keeps in
// memory -- users and their issued session passwords, contacts and groups, private messages, channels with
// posts and edit history, communities, marks/notes, notifications, uploads, push tokens, logs, complaints.
package talvovan.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Everything the stand-in holds; every method is synchronized on the store. */
public class Store {

    /** Catalog types (EL_CAT_ID) of the elements the catalog packets carry. */
    public static final int TYPE_ORG = 1;
    public static final int TYPE_USER = 2;
    public static final int TYPE_COMMUNITY = 4;
    public static final int TYPE_CONTACT_GROUP = -1;
    public static final int TYPE_SETTINGS = 7;
    public static final int TYPE_MARK_FOLDER = 13;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A registered user. */
    public static class User {
        public final int id;
        public String login;
        public String password;
        public String name;
        public String email = "";
        /** session password issued by the HTTP login and checked by the TCP key exchange */
        public String spwd;
        /** the client's random key, learnt from the login URL or the key exchange */
        public String srk = "";
        public String rights = "";
        /** the user's main organisation (a community of TYPE_ORG), 0 = none; gr_id of the user's catalog element */
        public int groupId = 0;
        public String presence = "offline";
        public int presenceTime = 0;
        public final Map<String, String> profile = new LinkedHashMap<String, String>();
        /** contact group name -> contact user ids */
        public final Map<String, Set<Integer>> contactGroups = new LinkedHashMap<String, Set<Integer>>();
        public final Map<String, Integer> groupIds = new LinkedHashMap<String, Integer>();
        public final Set<Integer> blacklist = new LinkedHashSet<Integer>();
        /** subject type:id -> followed */
        public final Set<String> follows = new LinkedHashSet<String>();
        public final Set<String> services = new LinkedHashSet<String>();
        public final List<String> pushTokens = new ArrayList<String>();
        public final List<Notification> notifications = new ArrayList<Notification>();
        public String homepage = "";
        /** settings objects (AttachmentHelper): code -> {date, text} */
        public final Map<Integer, Object[]> settings = new LinkedHashMap<Integer, Object[]>();
        /** marks: "ser:num" -> the 15 ints of a mark record; texts: "ser:num" -> {text, link type} */
        public final Map<String, int[]> marks = new LinkedHashMap<String, int[]>();
        public final Map<String, String[]> markTexts = new LinkedHashMap<String, String[]>();
        /** mark folders (catalog type 13): id -> {parent id, name} */
        public final Map<Integer, Object[]> markFolders = new LinkedHashMap<Integer, Object[]>();
        /** notes: id -> {color, desktop, sector, row, column, date, deleted (0/1)} */
        public final Map<Integer, int[]> notes = new LinkedHashMap<Integer, int[]>();
        /** answers to notification-centre events: "operation:status:comment" */
        public final List<String> eventAnswers = new ArrayList<String>();

        User(int id, String login, String password, String name) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.name = name;
            this.spwd = randomHex(16);
        }

        /** The 12-character talvovan id ("281" + zero padded id). */
        public String minitel() {
            return Store.minitel(TYPE_USER, id);
        }

        public Set<Integer> allContacts() {
            Set<Integer> all = new LinkedHashSet<Integer>();
            for (Set<Integer> g : contactGroups.values()) {
                all.addAll(g);
            }
            return all;
        }
    }

    /** A private message between two users. */
    public static class Message {
        public int id;
        public int from;
        public int to;
        public String text;
        public int time;
        public boolean delivered;
        public boolean read;
    }

    /** A channel (forum) with its posts. */
    public static class Channel {
        public int id;
        public String name;
        public String description = "";
        public int ownerId;
        public int communityId = 0;
        public boolean open = true;
        public int created;
        public final Set<Integer> subscribers = new LinkedHashSet<Integer>();
        public final Set<Integer> members = new LinkedHashSet<Integer>();
        /** per-user list position set through channel_state */
        public final Map<Integer, Integer> positions = new LinkedHashMap<Integer, Integer>();
        public final List<Post> posts = new ArrayList<Post>();

        public String minitel() {
            return Store.minitel(TYPE_COMMUNITY, id);
        }
    }

    /** One version of a post's text. */
    public static class Edition {
        public int time;
        public int editorId;
        public String text;
    }

    /** A channel post; editions[0] is the original. */
    public static class Post {
        public int id;
        public int channelId;
        public int authorId;
        public String title = "";
        public String text;
        public int time;
        public boolean deleted;
        /** (ser, num): the post's key in the client's FORUM_MESSAGES; ser = author id */
        public int ser;
        public int num;
        public int replySer;
        public int replyNum;
        public final List<Edition> editions = new ArrayList<Edition>();
    }

    /** A community or organisation. */
    public static class Community {
        public int id;
        public int type;
        public String name;
        /** the unique address community_rename sets ("" until then) */
        public String uniqueName = "";
        public int ownerId;
        public final Set<Integer> members = new LinkedHashSet<Integer>();
        public final Set<Integer> invited = new LinkedHashSet<Integer>();

        public String minitel() {
            return Store.minitel(type, id);
        }
    }

    /** A notification for a user. */
    public static class Notification {
        public int id;
        public int time;
        public String kind;
        public String text;
        public String link = "";
        public boolean seen;
        /** the user's answer to the event (EVENTS_PACKET status), 0 = none */
        public int answer;
    }

    /** A stored upload. */
    public static class Upload {
        public String path;
        public String name;
        public String contentType;
        public int ownerId;
        public String kind;
        public byte[] data;
    }

    /** A record a client sent over the session (kept per packet index). */
    public static class SessionRecord {
        public int fromUser;
        public int time;
        public int code;
        public byte[] payload;
        /** mark text (part 63) of a parts frame */
        public String text;
    }

    /** Told of every new notification (the session server delivers it). */
    public volatile java.util.function.BiConsumer<User, Notification> onNotify = null;

    /** Settings of the stand-in itself (update check). */
    public int appVersionCode = 1;
    public String appVersionName = "1.0";
    public String apkName = "talvovan.apk";
    /** bytes of the APK offered by the update check (null: no package to download) */
    public byte[] apkData = null;
    /** minimum version the update may replace, and the message shown with it */
    public int minVersionCode = 0;
    public String updateMessage = "";
    /** name of the settings element the app reads its version settings from (ApkUpdater.getVersionKey) */
    public String versionKey = "portal.example";
    /** the WebDAV server the settings element WEBDAV names: url, login, password (null: no files server) */
    public volatile String[] webdav = null;

    private final AtomicInteger userIds = new AtomicInteger(1000);
    private final AtomicInteger ids = new AtomicInteger(1);
    private final AtomicInteger operations = new AtomicInteger(1);
    private final AtomicInteger sessionIds = new AtomicInteger(5000);

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final List<Message> messages = new ArrayList<Message>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
    private final Map<Integer, Community> communities = new LinkedHashMap<Integer, Community>();
    private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    private final List<String> logs = new ArrayList<String>();
    private final List<Map<String, String>> complaints = new ArrayList<Map<String, String>>();
    private final Map<Integer, List<SessionRecord>> records = new LinkedHashMap<Integer, List<SessionRecord>>();
    private final Map<String, Integer> counters = new LinkedHashMap<String, Integer>();
    private final Map<String, Map<String, String>> homepages = new LinkedHashMap<String, Map<String, String>>();

    // ---------------------------------------------------------------- ids

    public static String minitel(int type, int id) {
        String prefix;
        switch (type) {
            case TYPE_ORG:
                prefix = "287";
                break;
            case TYPE_USER:
                prefix = "281";
                break;
            case TYPE_COMMUNITY:
                prefix = "288";
                break;
            default:
                return "";
        }
        StringBuilder sb = new StringBuilder(prefix);
        String digits = String.valueOf(id);
        for (int i = prefix.length() + digits.length(); i < 12; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }

    /** {type, id} of a 12-character talvovan id, or null. */
    public static int[] parseMinitel(String minitel) {
        if (minitel == null || minitel.length() < 12) {
            return null;
        }
        try {
            int t = Integer.parseInt(minitel.substring(2, 3));
            int type = t == 1 ? TYPE_USER : t == 7 ? TYPE_ORG : t == 8 ? TYPE_COMMUNITY : t;
            return new int[]{type, Integer.parseInt(minitel.substring(3))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02X", x & 0xFF));
        }
        return sb.toString();
    }

    public static String md5Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UTF-8 bytes of value xor-ed with the UTF-8 bytes of key (repeated), as upper-case hex (the client's xorHex). */
    public static String xorHex(String value, String key) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        if (k.length > 0) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ k[i % k.length]);
            }
        }
        return hex(data);
    }

    public int nextId() {
        return ids.getAndIncrement();
    }

    public int nextOperation() {
        return operations.getAndIncrement();
    }

    public int nextSessionId() {
        return sessionIds.incrementAndGet();
    }

    // ---------------------------------------------------------------- users

    public synchronized User register(String login, String password, String name) {
        if (login == null || login.trim().length() == 0) {
            throw new IllegalArgumentException("login required");
        }
        if (findUser(login) != null) {
            throw new IllegalArgumentException("login already registered: " + login);
        }
        User u = new User(userIds.incrementAndGet(), login.trim(), password == null ? "" : password,
                name == null || name.trim().length() == 0 ? login.trim() : name.trim());
        u.contactGroups.put("Контакты", new LinkedHashSet<Integer>());
        u.groupIds.put("Контакты", nextId());
        users.put(u.id, u);
        return u;
    }

    /** By login (case-insensitive), e-mail, numeric id or talvovan id. */
    public synchronized User findUser(String key) {
        if (key == null) {
            return null;
        }
        String k = key.trim();
        for (User u : users.values()) {
            if (u.login.equalsIgnoreCase(k) || (u.email.length() > 0 && u.email.equalsIgnoreCase(k))) {
                return u;
            }
        }
        int[] m = parseMinitel(k);
        if (m != null && m[0] == TYPE_USER) {
            return users.get(m[1]);
        }
        try {
            return users.get(Integer.parseInt(k));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    /** Adds a contact to a group of the owner's list (created on demand); false when already there. */
    public synchronized boolean addContact(User owner, int contactId, String group) {
        String g = group == null || group.length() == 0 ? "Контакты" : group;
        Set<Integer> set = owner.contactGroups.get(g);
        if (set == null) {
            set = new LinkedHashSet<Integer>();
            owner.contactGroups.put(g, set);
            owner.groupIds.put(g, nextId());
        }
        return set.add(contactId);
    }

    public synchronized boolean removeContact(User owner, int contactId) {
        boolean removed = false;
        for (Set<Integer> set : owner.contactGroups.values()) {
            removed |= set.remove(contactId);
        }
        return removed;
    }

    // ---------------------------------------------------------------- messages

    public synchronized Message addMessage(int from, int to, String text) {
        Message m = new Message();
        m.id = nextId();
        m.from = from;
        m.to = to;
        m.text = text;
        m.time = now();
        messages.add(m);
        return m;
    }

    public synchronized List<Message> messagesOf(int userId) {
        List<Message> out = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.from == userId || m.to == userId) {
                out.add(m);
            }
        }
        return out;
    }

    public synchronized List<Message> undelivered(int userId) {
        List<Message> out = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.to == userId && !m.delivered) {
                out.add(m);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- channels

    public synchronized Channel createChannel(User owner, String name, String description) {
        Channel c = new Channel();
        c.id = nextId();
        c.name = name;
        c.description = description == null ? "" : description;
        c.ownerId = owner.id;
        c.created = now();
        c.members.add(owner.id);
        c.subscribers.add(owner.id);
        channels.put(c.id, c);
        return c;
    }

    public synchronized Channel channel(int id) {
        return channels.get(id);
    }

    public synchronized Channel channelByMinitel(String minitel) {
        int[] m = parseMinitel(minitel);
        if (m != null) {
            return channels.get(m[1]);
        }
        try {
            return channels.get(Integer.parseInt(minitel.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized List<Channel> channels() {
        return new ArrayList<Channel>(channels.values());
    }

    public synchronized Post addPost(Channel c, User author, String title, String text) {
        Post p = new Post();
        p.id = nextId();
        p.channelId = c.id;
        p.authorId = author.id;
        p.title = title == null ? "" : title;
        p.text = text == null ? "" : text;
        p.time = now();
        p.ser = author.id;
        p.num = p.id;
        Edition e = new Edition();
        e.time = p.time;
        e.editorId = author.id;
        e.text = p.text;
        p.editions.add(e);
        c.posts.add(p);
        return p;
    }

    public synchronized Post findPost(int postId) {
        for (Channel c : channels.values()) {
            for (Post p : c.posts) {
                if (p.id == postId) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Replaces a post's text, keeping the old version in its history. */
    public synchronized Post editPost(Post p, User editor, String text) {
        p.text = text == null ? "" : text;
        Edition e = new Edition();
        e.time = now();
        e.editorId = editor.id;
        e.text = p.text;
        p.editions.add(e);
        return p;
    }

    // ---------------------------------------------------------------- communities

    public synchronized Community createCommunity(User owner, String name, int type) {
        Community c = new Community();
        c.id = nextId();
        c.type = type;
        c.name = name;
        c.ownerId = owner.id;
        c.members.add(owner.id);
        communities.put(c.id, c);
        return c;
    }

    public synchronized Community community(int id) {
        return communities.get(id);
    }

    /** A web service (app) users may install: a community-type element whose page the stand-in serves at /app/ID. */
    public static class Service {
        public int id;
        public String name;
        public String description;

        public String minitel() {
            return Store.minitel(TYPE_COMMUNITY, id);
        }
    }

    private final Map<Integer, Service> services = new LinkedHashMap<Integer, Service>();

    public synchronized Service addService(String name, String description) {
        Service s = new Service();
        s.id = nextId();
        s.name = name;
        s.description = description;
        services.put(s.id, s);
        return s;
    }

    public synchronized Service service(int id) {
        return services.get(id);
    }

    public synchronized List<Service> services() {
        return new ArrayList<Service>(services.values());
    }

    public synchronized Community communityByMinitel(String minitel) {
        int[] m = parseMinitel(minitel);
        return m == null ? null : communities.get(m[1]);
    }

    public synchronized List<Community> communities() {
        return new ArrayList<Community>(communities.values());
    }

    // ---------------------------------------------------------------- notifications, uploads, logs

    public synchronized Notification notify(User u, String kind, String text, String link) {
        Notification n = new Notification();
        n.id = nextId();
        n.time = now();
        n.kind = kind;
        n.text = text;
        n.link = link == null ? "" : link;
        u.notifications.add(n);
        java.util.function.BiConsumer<User, Notification> l = onNotify;
        if (l != null) {
            l.accept(u, n);
        }
        return n;
    }

    public synchronized Upload putUpload(int ownerId, String kind, String name, String contentType, byte[] data) {
        Upload up = new Upload();
        String safe = name == null || name.length() == 0 ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        up.path = "/files/" + nextId() + "/" + safe;
        up.name = name == null || name.length() == 0 ? "file" : name;
        up.contentType = contentType == null ? "application/octet-stream" : contentType;
        up.ownerId = ownerId;
        up.kind = kind;
        up.data = data;
        uploads.put(up.path, up);
        return up;
    }

    public synchronized Upload upload(String path) {
        return uploads.get(path);
    }

    public synchronized boolean deleteUpload(String path, int ownerId) {
        Upload up = uploads.get(path);
        if (up == null || up.ownerId != ownerId) {
            return false;
        }
        uploads.remove(path);
        return true;
    }

    public synchronized Collection<Upload> uploads() {
        return new ArrayList<Upload>(uploads.values());
    }

    public synchronized void addLog(String text) {
        logs.add(text);
    }

    public synchronized List<String> logs() {
        return new ArrayList<String>(logs);
    }

    public synchronized void addComplaint(Map<String, String> complaint) {
        complaints.add(new LinkedHashMap<String, String>(complaint));
    }

    public synchronized List<Map<String, String>> complaints() {
        return new ArrayList<Map<String, String>>(complaints);
    }

    public synchronized int count(String counterKey) {
        Integer v = counters.get(counterKey);
        int n = v == null ? 1 : v + 1;
        counters.put(counterKey, n);
        return n;
    }

    public synchronized void keepRecord(int index, SessionRecord r) {
        List<SessionRecord> list = records.get(index);
        if (list == null) {
            list = new ArrayList<SessionRecord>();
            records.put(index, list);
        }
        list.add(r);
    }

    public synchronized List<SessionRecord> records(int index) {
        List<SessionRecord> list = records.get(index);
        return list == null ? new ArrayList<SessionRecord>() : new ArrayList<SessionRecord>(list);
    }

    // ---------------------------------------------------------------- homepages

    public synchronized Map<String, String> homepage(String minitel) {
        Map<String, String> h = homepages.get(minitel);
        return h == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(h);
    }

    public synchronized void saveHomepage(String minitel, Map<String, String> values) {
        homepages.put(minitel, new LinkedHashMap<String, String>(values));
    }
}
