package app.apps;

import android.content.ContentValues;

import java.io.IOException;
import java.util.HashSet;

import app.model.Element;
import app.sections.DatabaseHelper;
import app.session.ImageBuffer;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppLog;
import app.ui.EventBus;

/**
 * Channel posts (FORUM_MESSAGES). Records of packet index 1011 from the server: command 1 = post (20 ints:
 * forum id, forum type, ser, num, server id, index, reply ser/num, root ser/num, author id/type, date,
 * sender, important, comments, status, edit date, pinned state, pinned date; then author name and text),
 * 2 = post deleted (forum id, forum type, ser, num). Posts written here are sent back with command 1.
 * Each stored or deleted post is announced with event 162 (forum id, forum type, no object); open feeds reload.
 */
public class ChannelStorage extends BaseManager {

    public static final int PACKET_POSTS = 1011;
    /** SERTABLE_INTPARAM sub type of a post marked favourite in its channel. */
    public static final int FAVORITE_SUB_TYPE = 114;

    /** Posts hidden in the map/thread view; null shows all. */
    public static AttachmentHelper.FilterPredicate channelFilter = null;
    /** Posts hidden in the channel history; null shows all. */
    public static AttachmentHelper.FilterPredicate messageFilter = null;

    public ChannelStorage() {
        queueType = 2;
        packetType = PACKET_POSTS;
    }

    // ---------------------------------------------------------------- writes

    static void storePost(int forumId, int forumCatId, int serId, int numId, int serverId, int index, int replySer, int replyNum,
                          int rootSer, int rootNum, int authorId, int authorType, int date, int senderId, int important, int comments,
                          int status, int editDate, int pinnedState, int pinnedDate, String authorName, String text, int operationId) {
        ContentValues v = new ContentValues();
        v.put("MSG_SERID", serId);
        v.put("MSG_NUMID", numId);
        v.put("MSG_SERVER_ID", serverId);
        v.put("MSG_INDEX", index);
        v.put("MSG_REPLY_SERID", replySer);
        v.put("MSG_REPLY_NUMID", replyNum);
        v.put("MSG_ROOT_SERID", rootSer);
        v.put("MSG_ROOT_NUMID", rootNum);
        v.put("MSG_AUTHOR_ID", authorId);
        v.put("MSG_AUTHOR_TYPE", authorType);
        v.put("MSG_DATE", date);
        v.put("MSG_SENDER_ID", senderId);
        v.put("MSG_IMPORTANT", important);
        v.put("MSG_COMMENTS", comments);
        v.put("MSG_AUTHOR_NAME", DatabaseHelper.removeZeroChars(authorName));
        v.put("MSG_TEXT", DatabaseHelper.removeZeroChars(text));
        v.put("FORUM_CAT_ID", forumCatId);
        v.put("FORUM_ID", forumId);
        v.put("MSG_STATUS", status);
        v.put("MSG_EDIT_DATE", editDate);
        v.put("MSG_PINNED_STATE", pinnedState);
        v.put("MSG_PINNED_DATE", pinnedDate);
        v.put("MSG_READ", authorId == NetClient.getSessionRvsId() ? 1 : 0);
        v.put("OPERATION_INCREMENT_ID", operationId);
        if (status != 2) {
            keepEarlierVersion(serId, numId, text);
        }
        DatabaseHelper.insertOrReplaceToDb("FORUM_MESSAGES", null, v);
    }

    /** Keeps the stored text of a published post (FORUM_MSG_CHANGES) when a different text replaces it. */
    private static void keepEarlierVersion(int serId, int numId, String text) {
        android.database.Cursor c = DatabaseHelper.rawQuery("SELECT MSG_SERVER_ID, MSG_AUTHOR_ID, MSG_DATE, MSG_EDIT_DATE, MSG_AUTHOR_NAME, MSG_TEXT"
                + " FROM FORUM_MESSAGES WHERE MSG_SERID=" + serId + " AND MSG_NUMID=" + numId);
        try {
            if (c != null && c.moveToFirst() && c.getInt(0) > 0 && c.getString(5) != null
                    && !c.getString(5).equals(DatabaseHelper.removeZeroChars(text))) {
                ContentValues old = new ContentValues();
                old.put("CH_SERVER_ID", c.getInt(0));
                old.put("CH_SERID", serId);
                old.put("CH_NUMID", numId);
                old.put("CH_AUTHOR_ID", c.getInt(1));
                old.put("CH_DATE", c.getInt(3) > 0 ? c.getInt(3) : c.getInt(2));
                old.put("CH_AUTHOR_NAME", c.getString(4));
                old.put("CH_TEXT", c.getString(5));
                DatabaseHelper.insertOrReplaceToDb("FORUM_MSG_CHANGES", null, old);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static int nextLocalOperation() {
        return DatabaseHelper.getOneInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM FORUM_MESSAGES", 0) + 1;
    }

    private static int nextLocalNumber(int forumId, int forumCatId) {
        return Math.max(1, DatabaseHelper.getOneInt("SELECT MAX(MSG_NUMID) FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId
                + " AND FORUM_CAT_ID=" + forumCatId, 0) + 1);
    }

    /**
     * Writes a post (new when editId is 0, else the edited one) into the channel, marked to send (status 1),
     * and sends it. The source fields tell what a repost/reply comes from.
     */
    public static void savePost(Element forum, String subject, String text, int sourceAuthorId, int sourceForumId,
                                int sourceTopicFlag, int sourceFlag, int editId, int editTopicId, boolean subscribed, int authorId) {
        if (forum == null) {
            return;
        }
        String body = (subject == null || subject.length() == 0) ? text : String.format("[b]%s[/b]\r\n%s", subject, text);
        int now = (int) (System.currentTimeMillis() / 1000L);
        // an edited post is named as OneForumMessageActivity gets it: editId its ser, editTopicId its num
        int serId = editId > 0 ? editId : NetClient.getSessionRvsId();
        int numId = editId > 0 ? editTopicId : nextLocalNumber(forum.getId(), forum.getType());
        int op = nextLocalOperation();
        // the post is the session user's (authorId is the source post's author: 0 for a new post)
        // a reply's source: PostComposer holds the replied post's ser in sourceAuthorId, its num in sourceForumId (as loadDraft reads them back)
        storePost(forum.getId(), forum.getType(), serId, numId, 0, sourceTopicFlag, sourceAuthorId > 0 ? sourceAuthorId : 0,
                sourceForumId > 0 ? sourceForumId : 0, 0, 0, NetClient.getSessionRvsId(), 2, now, NetClient.getSessionRvsId(), sourceFlag, 0,
                1, editId > 0 ? now : 0, 0, 0, "", body, op);
        if (subscribed && !ChannelUtils.isSubscribed(forum)) {
            ChannelUtils.updateFollowState(forum, true);
        }
        sendRecord(PACKET_POSTS, 1, new int[]{forum.getId(), forum.getType(), serId, numId, editId > 0 ? numId : 0, sourceAuthorId, sourceForumId,
                sourceTopicFlag, sourceFlag, authorId}, body);
        EventBus.post(162, forum.getId(), forum.getType(), null);
    }

    /** Saves a material (JSON content) of a channel with its trigger dates and sends it. */
    public static void saveMaterial(Element forum, String content, int createDate, int triggerDate, int materialId) {
        if (forum == null) {
            return;
        }
        int numId = materialId > 0 ? materialId : nextLocalNumber(forum.getId(), forum.getType());
        storePost(forum.getId(), forum.getType(), NetClient.getSessionRvsId(), numId, materialId, 0, 0, 0, 0, 0,
                NetClient.getSessionRvsId(), 2, createDate, NetClient.getSessionRvsId(), 0, 0, 1, triggerDate, 0, 0, "", content,
                nextLocalOperation());
        sendRecord(PACKET_POSTS, 3, new int[]{forum.getId(), forum.getType(), numId, createDate, triggerDate}, content);
    }

    /** Clears the channel favourite flag of a post. */
    public static void storeElement(int serId, int numId, int forumCatId, int forumId) {
        DatabaseHelper.safeExec("INSERT OR REPLACE INTO SERTABLE_INTPARAM (SI_SERID, SI_NUMID, SI_SUB_TYPE, SI_VALUE, SI_DATEMOD) VALUES ("
                + serId + ", " + numId + ", " + FAVORITE_SUB_TYPE + ", 0, " + (System.currentTimeMillis() / 1000L) + ")");
        sendRecord(PACKET_POSTS, 4, new int[]{forumId, forumCatId, serId, numId}, null);
    }

    // ---------------------------------------------------------------- reads

    /** The post is favourite (channel flag or a "feed_msgs" mark). */
    public static boolean isFavorite(int forumId, int forumCatId, int serId, int numId) {
        if (DatabaseHelper.getOneInt("SELECT SI_VALUE FROM SERTABLE_INTPARAM WHERE SI_SERID=" + serId + " AND SI_NUMID=" + numId
                + " AND SI_SUB_TYPE=" + FAVORITE_SUB_TYPE, 0) > 0) {
            return true;
        }
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_ORDER>=0 AND MRK_FAVORITE>0 AND MRK_LINK_SER_ID=" + serId
                + " AND MRK_LINK_NUM_ID=" + numId + " AND MRK_LINK_TYPE='feed_msgs'", 0) > 0;
    }

    public static boolean isFavoriteMessage(int forumCatId, int forumId, int serId, int numId) {
        return isFavorite(forumId, forumCatId, serId, numId);
    }

    /** The post exists, is not deleted and passes the message filter. */
    public static boolean isMessageAllowed(Element channel, int serId, int numId) {
        if (messageFilter != null && !messageFilter.accepts(serId, numId)) {
            return false;
        }
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE MSG_SERID=" + serId + " AND MSG_NUMID=" + numId
                + " AND MSG_STATUS<>2" + (channel == null ? "" : " AND FORUM_ID=" + channel.getId() + " AND FORUM_CAT_ID=" + channel.getType()), 0) > 0;
    }

    /** Offset of the first post not yet stored (where the history loading continues). */
    public static int getHistoryStart(Element forum) {
        if (forum == null) {
            return 0;
        }
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=" + forum.getId() + " AND FORUM_CAT_ID="
                + forum.getType(), 0);
    }

    public static void markAllRead(Element forum) {
        if (forum == null) {
            return;
        }
        DatabaseHelper.safeExec("UPDATE FORUM_MESSAGES SET MSG_READ=1 WHERE FORUM_ID=" + forum.getId() + " AND FORUM_CAT_ID=" + forum.getType());
        DatabaseHelper.safeExec("DELETE FROM PUSH_EVENTS WHERE EV_FORUM_ID=" + forum.getId() + " AND EV_FORUM_CAT_ID=" + forum.getType());
        sendRecord(PACKET_POSTS, 5, new int[]{forum.getId(), forum.getType(), (int) (System.currentTimeMillis() / 1000L)}, null);
        ElementCounter.refresh();
    }

    /** Marks the channel's posts up to date as read. */
    public static void updateLastRead(int forumId, int forumCatId, int date) {
        DatabaseHelper.safeExec("UPDATE FORUM_MESSAGES SET MSG_READ=1 WHERE FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId
                + " AND MSG_DATE<=" + date);
        DatabaseHelper.Params.setInt("LAST_READ_" + forumCatId + "_" + forumId, date);
    }

    /** Recounts the channels (all tracked ones when elements is empty). */
    public static void refresh(HashSet<Element> elements) {
        ElementCounter.refresh();
        EventBus.post(99);
    }

    /** Reloads after the stored data changed (onDisk: from another process/notification). */
    public static void reload(Object unused, boolean onDisk) {
        AppLog.logInfo("CHANNELS", "reload onDisk=" + onDisk);
        refresh(new HashSet<Element>());
    }

    // ---------------------------------------------------------------- records from the server

    @Override
    protected void processPacket(SessionManager.NetRecord record, ImageBuffer buffer) throws IOException {
        int command = buffer.readInt();
        if (command == 1) {
            int[] f = new int[20];
            for (int i = 0; i < f.length; i++) {
                f[i] = buffer.readInt();
            }
            String authorName = readText(buffer);
            String text = readText(buffer);
            storePost(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15],
                    f[16], f[17], f[18], f[19], authorName, text, nextOperationId());
            EventBus.post(162, f[0], f[1], null);
        } else if (command == 2) {
            int forumId = buffer.readInt();
            int forumCatId = buffer.readInt();
            int serId = buffer.readInt();
            int numId = buffer.readInt();
            DatabaseHelper.safeExec("UPDATE FORUM_MESSAGES SET MSG_STATUS=2, OPERATION_INCREMENT_ID=" + nextOperationId()
                    + " WHERE FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId + " AND MSG_SERID=" + serId + " AND MSG_NUMID=" + numId);
            EventBus.post(162, forumId, forumCatId, null);
        }
    }

    @Override
    protected void processingDone() {
        refresh(new HashSet<Element>());
    }

    @Override
    public boolean initTables() {
        if (!super.initTables()) {
            return false;
        }
        operationIncrement = DatabaseHelper.getOneInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM FORUM_MESSAGES", 0);
        return true;
    }
}
