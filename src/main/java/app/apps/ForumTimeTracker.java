package app.apps;

import app.sections.DatabaseHelper;

/** Read state of channel posts: marks posts read and remembers the read position of each channel. */
public class ForumTimeTracker {

    /** The post (ser, num) of the channel is still unread. */
    public static boolean isMarked(int forumId, int forumCatId, int serId, int numId) {
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId
                + " AND MSG_SERID=" + serId + " AND MSG_NUMID=" + numId + " AND MSG_READ=0", 0) > 0;
    }

    /** Marks the post with this server id read and tells the server. */
    public static void markRead(int serverId) {
        DatabaseHelper.safeExec("UPDATE FORUM_MESSAGES SET MSG_READ=1 WHERE MSG_SERVER_ID=" + serverId);
        BaseManager.sendRecord(ChannelStorage.PACKET_POSTS, 6, new int[]{serverId}, null);
    }

    /** Remembers the last read post (date and key) of the channel. */
    public static void updateReadPosition(int forumId, int forumCatId, int date, int serId, int numId) {
        DatabaseHelper.Params.setString("READ_POSITION_" + forumCatId + "_" + forumId, date + ":" + serId + ":" + numId);
    }
}
