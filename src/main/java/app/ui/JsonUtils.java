package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.model.Element;

/** Null-safe JSON helpers, flattening of JSON into key/value maps, and the parser of stored message bodies (Builder). */
public class JsonUtils {

    // ---- parsing

    /** The JSON object in text, or null if it is not one. */
    public static JSONObject parseObject(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (!t.startsWith("{")) return null;
        try {
            return new JSONObject(t);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The JSON array in text, or null if it is not one. */
    public static JSONArray parseArray(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (!t.startsWith("[")) return null;
        try {
            return new JSONArray(t);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- typed reads from a JSONObject (def when absent, null or of another type)

    public static String getString(JSONObject obj, String key, String def) {
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) return def;
        Object v = obj.opt(key);
        if (v == null) return def;
        return String.valueOf(v);
    }

    public static String getStringOrDefault(JSONObject obj, String key, String def) {
        return getString(obj, key, def);
    }

    public static String optString(JSONObject obj, String key, String def) {
        return getString(obj, key, def);
    }

    public static String optStringValue(JSONObject obj, String key, String def) {
        return getString(obj, key, def);
    }

    public static int getInt(JSONObject obj, String key, int def) {
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) return def;
        Object v = obj.opt(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof String) return parseInt((String) v, def);
        return def;
    }

    public static int optInt(JSONObject obj, String key, int def) {
        return getInt(obj, key, def);
    }

    public static boolean getBoolean(JSONObject obj, String key, boolean def) {
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) return def;
        Object v = obj.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        if (v instanceof String) {
            String s = ((String) v).trim().toLowerCase();
            if (s.equals("true") || s.equals("1") || s.equals("yes")) return true;
            if (s.equals("false") || s.equals("0") || s.equals("no")) return false;
        }
        return def;
    }

    public static JSONObject getObject(JSONObject obj, String key, JSONObject def) {
        if (obj == null || key == null) return def;
        JSONObject v = obj.optJSONObject(key);
        return v != null ? v : def;
    }

    public static JSONObject getJSONObject(JSONObject obj, String key, JSONObject def) {
        return getObject(obj, key, def);
    }

    public static JSONObject getJsonObject(JSONObject obj, String key, JSONObject def) {
        return getObject(obj, key, def);
    }

    public static JSONObject optJsonObject(JSONObject obj, String key, JSONObject def) {
        return getObject(obj, key, def);
    }

    public static JSONArray getArray(JSONObject obj, String key, JSONArray def) {
        if (obj == null || key == null) return def;
        JSONArray v = obj.optJSONArray(key);
        return v != null ? v : def;
    }

    public static JSONArray getJsonArray(JSONObject obj, String key, JSONArray def) {
        return getArray(obj, key, def);
    }

    public static JSONArray optJSONArray(JSONObject obj, String key, JSONArray def) {
        return getArray(obj, key, def);
    }

    /** The raw value (object, array, string, number, boolean) or def. */
    public static Object optValue(JSONObject obj, String key, Object def) {
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) return def;
        Object v = obj.opt(key);
        return v != null ? v : def;
    }

    // ---- flattened maps

    /**
     * Puts every leaf of json into map as a string, keyed by its path: nested objects with ".",
     * array items with "[i]" (e.g. "files[0].full"); prefix (may be null) goes before every key.
     */
    public static void flatten(String prefix, JSONObject json, HashMap<String, String> map) {
        if (json == null || map == null) return;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            String path = (prefix == null || prefix.length() == 0) ? k : prefix + "." + k;
            flattenValue(path, json.opt(k), map);
        }
    }

    private static void flattenValue(String path, Object v, HashMap<String, String> map) {
        if (v instanceof JSONObject) {
            flatten(path, (JSONObject) v, map);
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                flattenValue(path + "[" + i + "]", a.opt(i), map);
            }
        } else if (v == null || v == JSONObject.NULL) {
            map.put(path, "");
        } else {
            map.put(path, String.valueOf(v));
        }
    }

    public static void flattenJson(String prefix, JSONObject json, HashMap<String, String> map) {
        flatten(prefix, json, map);
    }

    public static void parseInto(String prefix, JSONObject json, HashMap<String, String> map) {
        flatten(prefix, json, map);
    }

    public static String getString(HashMap<String, String> map, String key, String def) {
        if (map == null || key == null) return def;
        String v = map.get(key);
        return v != null ? v : def;
    }

    public static String getStringValue(HashMap<String, String> map, String key, String def) {
        return getString(map, key, def);
    }

    /** The int at key of a flattened map, -1 when absent or not a number. */
    public static int getInt(HashMap<String, String> map, String key) {
        return parseInt(getString(map, key, null), -1);
    }

    public static int getIntValue(HashMap<String, String> map, String key) {
        return getInt(map, key);
    }

    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    private static boolean parseBool(String s) {
        if (s == null) return false;
        String t = s.trim().toLowerCase();
        return t.equals("1") || t.equals("true") || t.equals("yes");
    }

    // ---- forwarded material types (message number of a forwarded header)

    /** Name of a forwarded item's type for headers ("" if unknown). */
    public static String getTypeName(int messageNumber) {
        switch (messageNumber) {
            case 0: return "Сообщение";
            case 1: return "Материал";
            case 2: return "Комментарий";
            case 3: return "Новость";
            default: return "";
        }
    }

    /** The type in the instrumental case, for "Поделиться %s". */
    public static String getShareTypeName(int messageNumber) {
        switch (messageNumber) {
            case 0: return "сообщением";
            case 1: return "материалом";
            case 2: return "комментарием";
            case 3: return "новостью";
            default: return "записью";
        }
    }

    // ---- forwarded content of a message (repost header / news attachment), read from a flat map

    /** Fields of a forwarded item shared by HeaderInfo (repost) and AttachMap (news). */
    private abstract static class ForwardInfo {
        public final HashMap<String, String> values;
        public String body;
        public String description;
        public String fullText;
        public String imageUrl;
        public String senderName;
        public String sourceUrl;
        public int commentCount;
        public int messageNumber;
        public int publishTime;
        public boolean commentsDisabled;
        public boolean hasMore;
        public boolean locked;

        ForwardInfo(HashMap<String, String> map) {
            values = map != null ? map : new HashMap<String, String>();
            body = getString(values, "body", "");
            description = getString(values, "description", "");
            fullText = values.get("full_text");
            imageUrl = getString(values, "image_url", "");
            senderName = getString(values, "sender_name", "");
            sourceUrl = getString(values, "source_url", "");
            commentCount = parseInt(values.get("comment_count"), 0);
            messageNumber = parseInt(values.get("msg_num"), -1);
            publishTime = parseInt(values.get("publish_time"), 0);
            commentsDisabled = parseBool(values.get("comments_disabled"));
            hasMore = parseBool(values.get("has_more"));
            locked = parseBool(values.get("locked"));
        }

        /** Number of attachments ("attach_count", else the count of "attachments[i]" entries). */
        public int getAttachmentCount() {
            int n = parseInt(values.get("attach_count"), -1);
            if (n >= 0) return n;
            n = 0;
            for (String k : values.keySet()) {
                if (k.startsWith("attachments[") && k.indexOf(']') == k.length() - 1) n++;
            }
            return n;
        }

        /** The sender element, from its talvovan id ("sender"). */
        public Element getSender() {
            String id = values.get("sender");
            if (id == null || id.length() == 0) return null;
            return Element.elementFromTalvovanId(id);
        }

        public String getAuthorName() {
            return getString(values, "author", senderName);
        }

        public String getCategory() {
            return getString(values, "category", "");
        }

        public String getPrimaryLine() {
            return getString(values, "line1", "");
        }

        public String getSecondaryLine() {
            return getString(values, "line2", "");
        }

        public String getTertiaryLine() {
            return getString(values, "line3", "");
        }
    }

    /** A reposted message: its header fields. */
    public static class HeaderInfo extends ForwardInfo {
        public int createTime;
        public String linkId;
        /** author's gender: 1 male, 2 female, 0 unknown */
        public int gender;
        /** author's avatar key ("" if none) */
        public String avatarKey;

        public HeaderInfo(HashMap<String, String> map) {
            super(map);
            createTime = parseInt(values.get("create_time"), 0);
            linkId = getString(values, "link_id", "");
            gender = parseInt(values.get("gender"), 0);
            avatarKey = getString(values, "avatar", "");
        }

        /** The author of the reposted message. */
        public Element getContact() {
            return getSender();
        }
    }

    /** A forwarded news item / material. */
    public static class AttachMap extends ForwardInfo {
        public AttachMap(HashMap<String, String> map) {
            super(map);
        }
    }

    // ---- stored message body

    /**
     * Parser of a stored message body. Format 2 bodies are either plain text or a JSON object:
     * {"text": ..., "header": {repost fields}, "news": {news fields}, "source", "source_alt", "type",
     *  "speaker": {"info","path","post"}, "left", "right", "meta": {...}, "payload", "links": [...],
     *  "attachments": {...}, "target", "created"}; any other format is plain text.
     */
    public static class Builder {
        public int ownerId;
        public int format;
        public String source;
        public String text = "";

        /** All leaves of the body, flattened (null for plain text). */
        public HashMap<String, String> values;
        /** Repost header fields (null if none). */
        public HashMap<String, String> headers;
        public HashMap<String, String> headerFields;
        /** News/attachment fields (null if none). */
        public HashMap<String, String> attachments;
        public HashMap<String, String> attachFields;

        // source link / alternative source link / type label of the message, under their several names
        public String messageKey;
        public String secondaryKey;
        public String extraKey;
        public String firstExtra;
        public String secondExtra;
        public String thirdExtra;
        public String attachUrl;
        public String videoUrl;
        public String extraText;
        public String backgroundColor;
        public String textColor;
        public String secondaryColor;

        public String speakerInfo;
        public String speakerPath;
        public String speakerPost;
        public String target;
        public String createDate;

        private String left;
        private String right;
        private String meta;
        private String payload;
        private ArrayList<String> links = new ArrayList<String>();

        public Builder() {
        }

        /** Parses a body stored by ownerId in the given format. */
        public void parse(int ownerId, int format, String body) {
            this.ownerId = ownerId;
            this.format = format;
            this.source = body;
            this.text = body != null ? body : "";
            values = null;
            headers = headerFields = null;
            attachments = attachFields = null;
            links = new ArrayList<String>();
            setKeys(null, null, null);
            speakerInfo = speakerPath = speakerPost = target = createDate = null;
            left = right = meta = payload = null;

            if (format != 2) return;
            JSONObject json = parseObject(body);
            if (json == null) return;

            values = new HashMap<String, String>();
            flatten(null, json, values);
            text = getString(json, "text", "");
            JSONObject h = json.optJSONObject("header");
            if (h != null) {
                headers = new HashMap<String, String>();
                flatten(null, h, headers);
                headerFields = headers;
            }
            JSONObject n = json.optJSONObject("news");
            if (n != null) {
                attachments = new HashMap<String, String>();
                flatten(null, n, attachments);
                attachFields = attachments;
            }
            setKeys(getString(json, "source", null), getString(json, "source_alt", null), getString(json, "type", null));
            JSONObject sp = json.optJSONObject("speaker");
            if (sp != null) {
                speakerInfo = getString(sp, "info", null);
                speakerPath = getString(sp, "path", null);
                speakerPost = getString(sp, "post", null);
            }
            target = getString(json, "target", null);
            createDate = getString(json, "created", null);
            left = getString(json, "left", null);
            right = getString(json, "right", null);
            JSONObject m = json.optJSONObject("meta");
            meta = m != null ? m.toString() : getString(json, "meta", null);
            payload = getString(json, "payload", null);
            JSONArray l = json.optJSONArray("links");
            if (l != null) {
                for (int i = 0; i < l.length(); i++) {
                    String s = l.optString(i, null);
                    if (s != null) links.add(s);
                }
            }
        }

        private void setKeys(String first, String second, String third) {
            messageKey = firstExtra = attachUrl = backgroundColor = first;
            secondaryKey = secondExtra = videoUrl = textColor = second;
            extraKey = thirdExtra = extraText = secondaryColor = third;
        }

        public void add(int ownerId, int format, String body) {
            parse(ownerId, format, body);
        }

        public void addField(int ownerId, int format, String body) {
            parse(ownerId, format, body);
        }

        public void append(int ownerId, int format, String body) {
            parse(ownerId, format, body);
        }

        public void load(int ownerId, int format, String body) {
            parse(ownerId, format, body);
        }

        public void put(int ownerId, int format, String body) {
            parse(ownerId, format, body);
        }

        public void set(int ownerId, int format, String body) {
            parse(ownerId, format, body);
        }

        /** The text of the message. */
        public String getText() {
            return text;
        }

        public String build() {
            return text;
        }

        public String buildText() {
            return text;
        }

        public String getMessageText() {
            return text;
        }

        public String getLeft() {
            return left;
        }

        public String getRight() {
            return right;
        }

        public String getMeta() {
            return meta;
        }

        public String getPayload() {
            return payload;
        }

        /** Attachment fields of the message (empty if none). */
        public HashMap<String, String> getAttachments() {
            HashMap<String, String> r = new HashMap<String, String>();
            if (values != null) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if (e.getKey().startsWith("attachments")) r.put(e.getKey(), e.getValue());
                }
            }
            return r;
        }

        /** Links of the message (empty if none). */
        public ArrayList<String> getLinks() {
            return links;
        }
    }
}
