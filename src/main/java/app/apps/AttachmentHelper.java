package app.apps;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.sections.DatabaseHelper;
import app.session.ImageBuffer;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AppLog;
import app.ui.EventBus;

/**
 * Settings objects of the user, one per code (flags, reminders, attention marks, blacklist, ...): key/value
 * sets stored in SEROBJ (SO_TYPE = code, SO_ID = user) and synchronised with the server as records of
 * packet index 1010 (code, user, date, text).
 */
public class AttachmentHelper extends BaseManager {

    public static final int PACKET_SETTINGS = 1010;

    private static final HashMap<Integer, AttachmentSettings> settingsByCode = new HashMap<>();
    private static final HashMap<Integer, Runnable> reloadCallbacks = new HashMap<>();

    /** Messages hidden by the user (channel key, message key); null when nothing is hidden. */
    public static FilterPredicate filterPredicate = null;

    public AttachmentHelper() {
        queueType = 1;
        packetType = PACKET_SETTINGS;
    }

    /** Decides whether a (series, number) message key passes a filter. */
    public static class FilterPredicate {
        private final SessionManager.IntPair.IntPairSet hidden = new SessionManager.IntPair.IntPairSet();

        public void hide(int serId, int numId) {
            hidden.addPair(serId, numId);
        }

        public boolean accepts(int serId, int numId) {
            return !hidden.containsPair(serId, numId);
        }

        public boolean matches(int serId, int numId) {
            return accepts(serId, numId);
        }
    }

    /** One settings object: key/value pairs, edited in place and saved (and sent) on commit. */
    public static class AttachmentSettings {
        private final int code;
        private final int ownerId;
        private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        private int editDepth = 0;
        private boolean dirty = false;

        public AttachmentSettings(int code, int ownerId) {
            this.code = code;
            this.ownerId = ownerId;
        }

        /** Code (slot) of the settings object. */
        public int getOwnerId() {
            return code;
        }

        /** Replaces the values with the ones of the stored text ("<key>value</key>..."). */
        public synchronized void load(String content, Object unused) {
            values.clear();
            if (content != null) {
                values.putAll(UrlParams.parse(content));
            }
            dirty = false;
        }

        private synchronized String serialize() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                UrlParams.append(sb, e.getKey(), e.getValue());
            }
            return sb.toString();
        }

        public synchronized String getString(String key, String def) {
            String v = values.get(key);
            return v != null ? v : def;
        }

        public String getValue(String key, String def) {
            return getString(key, def);
        }

        public int getInt(String key, int def) {
            return TextUtils2.parseIntOrDefault(getString(key, null), def);
        }

        public synchronized void putString(String key, String value) {
            if (value == null) {
                dirty |= values.remove(key) != null;
            } else if (!value.equals(values.get(key))) {
                values.put(key, value);
                dirty = true;
            }
            if (editDepth == 0) {
                commit();
            }
        }

        public void setString(String key, String value) {
            putString(key, value);
        }

        public synchronized void beginEdit() {
            editDepth++;
        }

        public synchronized void endEdit() {
            if (editDepth > 0) {
                editDepth--;
            }
            if (editDepth == 0 && dirty) {
                commit();
            }
        }

        /** Stores the values and sends them to the server. */
        public void commit() {
            String text;
            synchronized (this) {
                editDepth = 0;
                if (!dirty) {
                    return;
                }
                dirty = false;
                text = serialize();
            }
            int date = (int) (System.currentTimeMillis() / 1000L);
            store(code, ownerId > 0 ? ownerId : NetClient.getSessionRvsId(), date, text);
            sendRecord(PACKET_SETTINGS, 1, new int[]{code, date}, text);
            // the server sends the change only to the user's other sessions: tell this one's listeners here
            EventBus.post(66, 0, 0, this);
            Runnable r;
            synchronized (reloadCallbacks) {
                r = reloadCallbacks.get(code);
            }
            if (r != null) {
                r.run();
            }
        }

        /** Sets key to value and saves at once. */
        public void saveValue(String key, String value) {
            synchronized (this) {
                values.put(key, value);
                dirty = true;
            }
            commit();
        }

        /** Sets key back to its default value and saves. */
        public void resetValue(String key, String defaultValue) {
            saveValue(key, defaultValue);
        }
    }

    // ---------------------------------------------------------------- storage

    static void store(int code, int ownerId, int date, String text) {
        ContentValues v = new ContentValues();
        v.put("SO_ID", ownerId);
        v.put("SO_TYPE", code);
        v.put("SO_BASE_TYPE", 3);
        v.put("SO_SERMOD", date);
        v.put("SO_STATE", 0);
        v.put("SO_SERCNT", DatabaseHelper.removeZeroChars(text));
        DatabaseHelper.insertOrReplaceToDb("SEROBJ", null, v);
    }

    private static String loadText(int code) {
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT SO_SERCNT FROM SEROBJ WHERE SO_TYPE=" + code + " AND SO_ID=" + NetClient.getSessionRvsId());
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            AppLog.logWarning("SETTINGS", "load " + code + ": " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- access

    /** Settings object of the code, loaded from the database on first use. */
    public static AttachmentSettings getSettings(int code) {
        synchronized (settingsByCode) {
            AttachmentSettings s = settingsByCode.get(code);
            if (s == null) {
                s = new AttachmentSettings(code, NetClient.getSessionRvsId());
                s.load(loadText(code), null);
                settingsByCode.put(code, s);
            }
            return s;
        }
    }

    public static AttachmentSettings getSettings(String code) {
        return getSettings(TextUtils2.parseIntOrDefault(code, 0));
    }

    public static AttachmentSettings loadSettings(String code) {
        return getSettings(code);
    }

    public static AttachmentSettings open(int code) {
        return getSettings(code);
    }

    /** A fresh copy read from the database (not shared). */
    public static AttachmentSettings createSettings(int code) {
        AttachmentSettings s = new AttachmentSettings(code, NetClient.getSessionRvsId());
        s.load(loadText(code), null);
        return s;
    }

    /** Makes sure the settings object of the code exists (re-read from the database). */
    public static void initSettings(int code, int ownerId) {
        AttachmentSettings s = getSettings(code);
        s.load(loadText(code), null);
    }

    public static void setReloadCallback(int code, Runnable callback) {
        synchronized (reloadCallbacks) {
            if (callback == null) {
                reloadCallbacks.remove(code);
            } else {
                reloadCallbacks.put(code, callback);
            }
        }
    }

    // ---------------------------------------------------------------- records from the server

    /** Record: command (1 = store), code, date, text. */
    @Override
    protected void processPacket(SessionManager.NetRecord record, ImageBuffer buffer) throws IOException {
        int command = buffer.readInt();
        int code = buffer.readInt();
        int date = buffer.readInt();
        String text = readText(buffer);
        if (command != 1) {
            return;
        }
        store(code, NetClient.getSessionRvsId(), date, text);
        AttachmentSettings s;
        synchronized (settingsByCode) {
            s = settingsByCode.get(code);
        }
        if (s != null) {
            s.load(text, null);
            EventBus.post(66, 0, 0, s);
        }
        Runnable r;
        synchronized (reloadCallbacks) {
            r = reloadCallbacks.get(code);
        }
        if (r != null) {
            r.run();
        }
    }
}
