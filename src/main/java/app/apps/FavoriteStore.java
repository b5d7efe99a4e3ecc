package app.apps;

import android.content.ContentValues;

import app.sections.DatabaseHelper;
import app.sections.TableSchema;

/** Favourite private messages (FAVORITES table): one row per (folder type, user, message). */
public class FavoriteStore {

    /** Creation of the favourites table (database upgrade of version 60). */
    public static class Storage {
        public static void prepare() {
            DatabaseHelper.exec(TableSchema.Upgrade.createStatement());
        }
    }

    /** Upgrade of version 61: the columns added after the table's first version. */
    public static void upgrade() {
        DatabaseHelper.addColumnToTable("FAVORITES", "FAV_DIRECTION", "INTEGER NULL");
        DatabaseHelper.addColumnToTable("FAVORITES", "FAV_PREVIEW", "TEXT NULL");
    }

    private static String key(int type, int userId, int msgId) {
        return "FAV_TYPE=" + type + " AND FAV_USER_ID=" + userId + " AND FAV_MSG_ID=" + msgId;
    }

    /** Stores a favourite message. */
    public static void save(int type, int userId, int msgId, int status, String login, String elementKey, int date, int direction, String preview) {
        ContentValues v = new ContentValues();
        v.put("FAV_TYPE", type);
        v.put("FAV_USER_ID", userId);
        v.put("FAV_MSG_ID", msgId);
        v.put("FAV_STATUS", status);
        v.put("FAV_LOGIN", login);
        v.put("FAV_ELEMENT_KEY", elementKey);
        v.put("FAV_DATE", date);
        v.put("FAV_DIRECTION", direction);
        v.put("FAV_PREVIEW", DatabaseHelper.removeZeroChars(preview));
        DatabaseHelper.insertOrReplaceToDb("FAVORITES", null, v);
    }

    /** The message is in the folder with a positive status. */
    public static boolean contains(int type, int userId, int msgId) {
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FAVORITES WHERE " + key(type, userId, msgId) + " AND FAV_STATUS>0", 0) > 0;
    }

    public static boolean isFavorite(int type, int userId, int msgId) {
        return contains(type, userId, msgId);
    }

    /** The message is favourite and has a mark of type "msgs_with_user". */
    public static boolean hasFavoriteMark(int type, int userId, int msgId) {
        return contains(type, userId, msgId) && MarkManager.isUserMessageMarked(userId, msgId);
    }

    public static void setStatus(int type, int userId, int msgId, int status) {
        DatabaseHelper.safeExec("UPDATE FAVORITES SET FAV_STATUS=" + status + " WHERE " + key(type, userId, msgId));
    }

    public static void setFavorite(int type, int userId, int msgId, int status) {
        setStatus(type, userId, msgId, status);
    }

    public static void updateFavorite(int type, int userId, int msgId, int status) {
        setStatus(type, userId, msgId, status);
    }
}
