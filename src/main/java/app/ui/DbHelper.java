package app.ui;

import org.json.JSONObject;

import java.net.URLEncoder;

import app.adapter.ForumMessageItem;
import app.model.Element;
import app.sections.DatabaseHelper;
import app.session.SessionManager;

/**
 * Helpers of the channel screens: single values from the database, the channel history request and the
 * reading of one message of its answer. A message is a JSON object: server_id, channel_id, msg_id,
 * user_id, time (seconds), subject, body (a stored message body, see JsonUtils.Builder), replies,
 * comments, reposts, likes, media, flags, state, public, has_attach, local_id.
 */
public class DbHelper {

    private static DbHelper instance;

    private DbHelper() {
    }

    /** The helper (the database is opened by the application). */
    public static synchronized DbHelper getInstance() {
        if (instance == null) instance = new DbHelper();
        return instance;
    }

    /** The first column of the first row of sql, or def. */
    public static String getOneString(String sql, String def) {
        return DatabaseHelper.getOneString(sql, def);
    }

    /**
     * The history request of channel (talvovan id): limit messages older than maxDate seconds (0: now),
     * skipping skip messages of that same second.
     */
    public static String buildForumUrl(String channel, int limit, int skip, long maxDate) {
        String c = channel != null ? channel : "";
        try {
            c = URLEncoder.encode(c, "UTF-8");
        } catch (Exception ignored) {
            // keep the raw key
        }
        String url = AppConfig.getForumHistoryUrl().replace("__CHANNEL_MINITEL__", c);
        url = SessionManager.fillTemplate(url);
        return url + "&limit=" + limit + "&skip=" + skip + "&max_date=" + maxDate;
    }

    /** One message of a channel history answer, or null when it has no ids. */
    public static ForumMessageItem parseMessage(JSONObject m, String channel) {
        if (m == null) return null;
        int channelId = JsonUtils.getInt(m, "channel_id", -1);
        int msgId = JsonUtils.getInt(m, "msg_id", -1);
        if (channelId < 0 || msgId < 0) return null;
        int forumId = -1;
        if (channel != null) {
            SessionManager.IntPair ids = Element.parseTalvovanId(channel);
            if (ids != null) forumId = ids.minor;
        }
        int userId = JsonUtils.getInt(m, "user_id", -1);
        JsonUtils.Builder body = new JsonUtils.Builder();
        body.parse(userId, 2, JsonUtils.getString(m, "body", ""));
        JsonUtils.HeaderInfo header = body.headers != null ? new JsonUtils.HeaderInfo(body.headers) : null;
        JsonUtils.AttachMap news = body.attachments != null ? new JsonUtils.AttachMap(body.attachments) : null;
        ForumMessageItem item = new ForumMessageItem(
                JsonUtils.getInt(m, "server_id", -1),
                -1,
                channelId,
                msgId,
                forumId,
                JsonUtils.getInt(m, "reposts", 0),
                JsonUtils.getInt(m, "likes", 0),
                JsonUtils.getInt(m, "replies", 0),
                JsonUtils.getInt(m, "comments", 0),
                userId,
                JsonUtils.getInt(m, "time", 0),
                JsonUtils.getInt(m, "total", 0),
                JsonUtils.getInt(m, "state", 0),
                JsonUtils.getInt(m, "media", 0),
                JsonUtils.getInt(m, "flags", 0),
                JsonUtils.getString(m, "subject", ""),
                body.getText(),
                JsonUtils.getBoolean(m, "public", true),
                forumId,
                JsonUtils.getBoolean(m, "has_attach", false),
                JsonUtils.getInt(m, "likes", 0),
                header,
                news,
                body.messageKey,
                body.secondaryKey,
                body.extraKey);
        item.savedIndex = JsonUtils.getInt(m, "local_id", -1);
        return item;
    }
}
