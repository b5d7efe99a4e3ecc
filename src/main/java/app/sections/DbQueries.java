package app.sections;

import android.content.ContentValues;

import app.model.Element;
import app.session.NetClient;

/**
 * SQL of the local database: one nested class per table or screen, building the statements the screens
 * run (SELECT column orders are the ones their cursor readers expect) and doing the small writes.
 */
public class DbQueries {

    /** Text value as an SQL literal. */
    static String q(String value) {
        return QueryBuilder.quote(value);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // ---------------------------------------------------------------- marks shortcuts

    private static final String MARKS_ALIVE = "MRK_ORDER>=0";

    /**
     * Marks of an element (flag > 0 keeps that flag; reminderFilter 1 = a reminder ahead, 2 = a reminder due),
     * newer than maxMarkId or changed after maxDate unless all: the columns of MarkQueryBuilder.filteredMarksQuery.
     */
    public static String getAllMarksForElement(Element element, int maxDate, int maxMarkId, int flag, int reminderFilter, boolean all) {
        return MarkQueryBuilder.filteredMarksQuery(element, all ? -1 : maxDate, all ? -1 : maxMarkId, flag, reminderFilter, all);
    }

    /** Flags used by the marks of an element with their counts. */
    public static String getFlagsForElement(int elementId, int elementType) {
        return "SELECT MRK_FLAG, COUNT(*) FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_EL_ID=" + elementId
                + " AND MRK_EL_TYPE=" + elementType + " GROUP BY MRK_FLAG ORDER BY MRK_FLAG";
    }

    public static int getMarksCount(int elementType, int elementId) {
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_EL_TYPE=" + elementType
                + " AND MRK_EL_ID=" + elementId, 0);
    }

    /**
     * Marks of an element changed after maxMarkId / maxOrder (deleted ones included, for removal), as the mark
     * lists read them: id, created, modified, order, flag, reminder, text, mark key (ser, num), folder.
     */
    public static String getUpdatedMarksForElement(Element element, int maxMarkId, int maxDate, boolean reloadAll) {
        String columns = "SELECT MRK_INCREMENT_ID, MRK_DATE_CREATE, MRK_DATE_MODIFY, MRK_ORDER, MRK_FLAG, MRK_REMINDER, MRK_TEXT,"
                + " MRK_SER_ID, MRK_NUM_ID, MRK_FOLDER_ID FROM MARKS WHERE MRK_EL_TYPE=" + element.getType() + " AND MRK_EL_ID=" + element.getId();
        if (reloadAll) {
            return columns + " AND " + MARKS_ALIVE + " ORDER BY MRK_ORDER, MRK_INCREMENT_ID";
        }
        return columns + " AND (MRK_INCREMENT_ID>" + maxMarkId + " OR MRK_DATE_MODIFY>" + maxDate + ") ORDER BY MRK_INCREMENT_ID";
    }

    // ---------------------------------------------------------------- marks

    /** The MARKS table: SELECT * gives the row layout every mark screen reads. */
    public static class MarkQueryBuilder {

        /** Mark with this key. */
        public static String build(int serId, int numId) {
            return "SELECT * FROM MARKS WHERE MRK_SER_ID=" + serId + " AND MRK_NUM_ID=" + numId + " AND " + MARKS_ALIVE;
        }

        public static String forMark(int serId, int numId) {
            return build(serId, numId);
        }

        public static String markQuery(int serId, int numId) {
            return build(serId, numId);
        }

        public static String buildQuery(int serId, int numId) {
            return build(serId, numId);
        }

        /**
         * All marks (changes since maxDate / maxMarkId unless all): flag > 0 filters by flag, mode 1 = with a
         * future reminder, 2 = with a due reminder.
         */
        public static String buildMarkQuery(int maxDate, int maxMarkId, int flag, int mode, boolean all) {
            StringBuilder sb = new StringBuilder("SELECT * FROM MARKS WHERE ");
            if (all || (maxDate < 0 && maxMarkId < 0)) {
                sb.append(MARKS_ALIVE);
            } else {
                sb.append("(MRK_DATE_MODIFY>").append(maxDate).append(" OR MRK_INCREMENT_ID>").append(maxMarkId).append(')');
            }
            if (flag > 0) {
                sb.append(" AND MRK_FLAG=").append(flag);
            }
            if (mode == 1) {
                sb.append(" AND MRK_REMINDER>").append(now());
            } else if (mode == 2) {
                sb.append(" AND MRK_REMINDER>0 AND MRK_REMINDER<=").append(now());
            }
            return sb.toString();
        }

        public static String build(int maxDate, int maxMarkId, int flag, int mode, boolean all) {
            return buildMarkQuery(maxDate, maxMarkId, flag, mode, all);
        }

        public static String buildMarksQuery(int maxDate, int maxMarkId, int flag, int mode, boolean all) {
            return buildMarkQuery(maxDate, maxMarkId, flag, mode, all);
        }

        /** One mark by its increment id within an element. */
        public static String buildMarkQuery(int incrementId, int elementType, int elementId) {
            return "SELECT * FROM MARKS WHERE MRK_INCREMENT_ID=" + incrementId + " AND MRK_EL_TYPE=" + elementType
                    + " AND MRK_EL_ID=" + elementId;
        }

        public static String buildSingleMarkQuery(int incrementId, int elementType, int elementId) {
            return buildMarkQuery(incrementId, elementType, elementId);
        }

        /** Marks of an element ("type:id" owner) for the mark search: id, mark key, folder flag, element, folder, order, text, unread, reminder, flag. */
        public static String buildSearchQuery(Element element, int maxDate, int maxMarkId, int flag, int mode, boolean all) {
            StringBuilder sb = new StringBuilder("SELECT MRK_INCREMENT_ID, MRK_NUM_ID, 0, MRK_EL_ID, MRK_FOLDER_ID, MRK_ORDER,"
                    + " MRK_TEXT, MRK_SYNC, MRK_REMINDER, MRK_FLAG FROM MARKS WHERE " + MARKS_ALIVE);
            if (element != null) {
                sb.append(" AND MRK_EL_TYPE=").append(element.getType()).append(" AND MRK_EL_ID=").append(element.getId());
            }
            if (flag > 0) {
                sb.append(" AND MRK_FLAG=").append(flag);
            }
            if (!all && maxMarkId >= 0) {
                sb.append(" AND MRK_INCREMENT_ID>").append(maxMarkId);
            }
            return sb.toString();
        }

        /** Marks in a folder (category 13) for copying: key, element and text. */
        public static String buildQuery(Element.ParentedElement folder, int maxDate, int maxMarkId, boolean all) {
            return "SELECT MRK_SER_ID, MRK_NUM_ID, MRK_INCREMENT_ID, MRK_FOLDER_ID, MRK_FLAG, MRK_REMINDER, MRK_TEXT FROM MARKS WHERE "
                    + MARKS_ALIVE + " AND MRK_FOLDER_ID=" + (folder == null ? 0 : folder.getId())
                    + (all || maxMarkId < 0 ? "" : " AND MRK_INCREMENT_ID>" + maxMarkId);
        }

        /** Marks of the element changed after maxMarkId or maxDate. */
        public static String changedMarksQuery(Element element, int maxMarkId, int maxDate, boolean header) {
            return getUpdatedMarksForElement(element, maxMarkId, maxDate, false);
        }

        /**
         * Marks of the element under the list's filters, changed after maxMarkId / maxDate unless all (deleted ones
         * included then, for removal): flag > 0 keeps that flag; reminderFilter 1 = a reminder ahead, 2 = a reminder
         * due. Columns: id, created, modified, order, flag, reminder, text, folder, mark key (ser, num).
         */
        public static String filteredMarksQuery(Element element, int maxDate, int maxMarkId, int flag, int reminderFilter, boolean all) {
            StringBuilder sb = new StringBuilder("SELECT MRK_INCREMENT_ID, MRK_DATE_CREATE, MRK_DATE_MODIFY, MRK_ORDER, MRK_FLAG, MRK_REMINDER,"
                    + " MRK_TEXT, MRK_FOLDER_ID, MRK_SER_ID, MRK_NUM_ID FROM MARKS WHERE ");
            if (all || (maxDate < 0 && maxMarkId < 0)) {
                sb.append(MARKS_ALIVE);
            } else {
                sb.append("(MRK_INCREMENT_ID>").append(maxMarkId).append(" OR MRK_DATE_MODIFY>").append(maxDate).append(')');
            }
            if (element != null) {
                sb.append(" AND MRK_EL_TYPE=").append(element.getType()).append(" AND MRK_EL_ID=").append(element.getId());
            }
            if (flag > 0) {
                sb.append(" AND MRK_FLAG=").append(flag);
            }
            if (reminderFilter == 1) {
                sb.append(" AND MRK_REMINDER>").append(now());
            } else if (reminderFilter == 2) {
                sb.append(" AND MRK_REMINDER>0 AND MRK_REMINDER<=").append(now());
            }
            return sb.append(" ORDER BY MRK_INCREMENT_ID").toString();
        }

        public static String markIdsQuery(int folderId, int elementId) {
            return "SELECT MRK_INCREMENT_ID, MRK_SER_ID, MRK_NUM_ID FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_FOLDER_ID=" + folderId
                    + " AND MRK_EL_ID=" + elementId;
        }

        /** Marks of an element. */
        public static String marksQuery(int elementType, int elementId) {
            return "SELECT * FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_EL_TYPE=" + elementType + " AND MRK_EL_ID=" + elementId
                    + " ORDER BY MRK_ORDER, MRK_INCREMENT_ID";
        }

        /** Text of the mark with this key (null when there is none). */
        public static String markText(int elementType, int elementId, int serId, int numId) {
            return DatabaseHelper.getOneString("SELECT MRK_TEXT FROM MARKS WHERE MRK_EL_TYPE=" + elementType + " AND MRK_EL_ID=" + elementId
                    + " AND MRK_SER_ID=" + serId + " AND MRK_NUM_ID=" + numId, null);
        }

        /** Marks with a reminder. */
        public static String remindersQuery() {
            return "SELECT * FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_REMINDER>0 ORDER BY MRK_REMINDER";
        }

        /** Reminder and modification date of the marks of an element. */
        public static String selectReminders(int elementType, int elementId) {
            return "SELECT MRK_REMINDER, MRK_DATE_MODIFY FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_EL_TYPE=" + elementType
                    + " AND MRK_EL_ID=" + elementId + " AND MRK_REMINDER>0";
        }

        public static String buildStatusQuery() {
            return "SELECT DISTINCT MRK_FLAG FROM MARKS WHERE " + MARKS_ALIVE + " ORDER BY MRK_FLAG";
        }

        public static String buildTypesQuery() {
            return "SELECT MRK_FLAG, COUNT(*) FROM MARKS WHERE " + MARKS_ALIVE + " GROUP BY MRK_FLAG ORDER BY MRK_FLAG";
        }

        public static String buildFilterQuery() {
            return "SELECT MRK_INCREMENT_ID, MRK_REMINDER FROM MARKS WHERE " + MARKS_ALIVE;
        }

        /** Creation date and reminder of the marks with reminders. */
        public static String buildAlarmsQuery() {
            return "SELECT MRK_DATE_CREATE, MRK_REMINDER FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_REMINDER>0";
        }

        /** Mark history rows: element, mark, dates, order, text, flag, reminder, folder, key. */
        public static String buildHistoryQuery() {
            return "SELECT MRK_EL_TYPE, MRK_EL_ID, MRK_INCREMENT_ID, MRK_DATE_MODIFY, MRK_DATE_CREATE, MRK_ORDER, MRK_TEXT,"
                    + " MRK_FLAG, MRK_REMINDER, MRK_FOLDER_ID, MRK_SER_ID, MRK_NUM_ID FROM MARKS WHERE " + MARKS_ALIVE
                    + " ORDER BY MRK_DATE_MODIFY DESC";
        }

        public static int countAll() {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE " + MARKS_ALIVE, 0);
        }

        public static int countAllMarks() {
            return countAll();
        }

        /** Marks whose reminder is due at time now. */
        public static int countDue(int now) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_REMINDER>0 AND MRK_REMINDER<=" + now, 0);
        }

        public static int countMarks(int elementType, int elementId) {
            return getMarksCount(elementType, elementId);
        }

        public static int countFolderMarks(int elementType, int elementId, int folderId) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE " + MARKS_ALIVE + " AND MRK_EL_TYPE=" + elementType
                    + " AND MRK_EL_ID=" + elementId + " AND MRK_FOLDER_ID=" + folderId, 0);
        }
    }

    /** Marks by increment id. */
    public static class Marks {
        public static String select(String columns, int incrementId) {
            return "SELECT " + columns + " FROM MARKS WHERE MRK_INCREMENT_ID=" + incrementId;
        }
    }

    /** Mark lists for the notification actions. */
    public static class MarkBuilder {
        public static String allReminders() {
            return MarkQueryBuilder.remindersQuery();
        }

        public static String forElement(int elementType, int elementId) {
            return MarkQueryBuilder.marksQuery(elementType, elementId);
        }
    }

    /** The PERIODIC_REMINDERS table (repeating reminders of marks and elements). */
    public static class MarkEntrySql {

        public static String buildQuery(String objectId, String objectType) {
            return "SELECT * FROM PERIODIC_REMINDERS WHERE PR_OBJECT_ID=" + q(objectId) + " AND PR_OBJECT_TYPE=" + q(objectType);
        }

        public static String selectRemindersSql() {
            return "SELECT PR_OBJECT_ID, PR_OBJECT_TYPE, PR_ELEMENT_MINITEL, PR_CAPTION, PR_NEXT_LAUNCH_TIME, PR_LAST_LAUNCH_TIME,"
                    + " PR_PERIODIC_VALUE, PR_PERIODIC_ENABLED FROM PERIODIC_REMINDERS WHERE PR_PERIODIC_ENABLED>0 ORDER BY PR_NEXT_LAUNCH_TIME";
        }

        public static String selectNotificationKeysSql() {
            return "SELECT PR_OBJECT_ID, PR_OBJECT_TYPE, PR_ELEMENT_MINITEL FROM PERIODIC_REMINDERS WHERE PR_PERIODIC_ENABLED>0";
        }

        public static String selectByElementSql(String elementMinitel) {
            return "SELECT PR_OBJECT_ID, PR_OBJECT_TYPE, PR_ELEMENT_MINITEL FROM PERIODIC_REMINDERS WHERE PR_PERIODIC_ENABLED>0"
                    + " AND PR_ELEMENT_MINITEL=" + q(elementMinitel);
        }

        public static String updateLaunchTimesSql(String objectId, String objectType, long nextLaunch, long lastLaunch) {
            return "UPDATE PERIODIC_REMINDERS SET PR_NEXT_LAUNCH_TIME=" + nextLaunch + ", PR_LAST_LAUNCH_TIME=" + lastLaunch
                    + " WHERE PR_OBJECT_ID=" + q(objectId) + " AND PR_OBJECT_TYPE=" + q(objectType);
        }

        public static boolean hasReminder(String objectId, String objectType) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PERIODIC_REMINDERS WHERE PR_PERIODIC_ENABLED>0 AND PR_OBJECT_ID="
                    + q(objectId) + " AND PR_OBJECT_TYPE=" + q(objectType), 0) > 0;
        }

        public static int countAll() {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PERIODIC_REMINDERS", 0);
        }

        public static int countActive() {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PERIODIC_REMINDERS WHERE PR_PERIODIC_ENABLED>0", 0);
        }

        public static int countByElement(String elementMinitel) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PERIODIC_REMINDERS WHERE PR_ELEMENT_MINITEL=" + q(elementMinitel), 0);
        }

        public static int countForElement(String elementMinitel) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PERIODIC_REMINDERS WHERE PR_PERIODIC_ENABLED>0 AND PR_ELEMENT_MINITEL="
                    + q(elementMinitel), 0);
        }
    }

    // ---------------------------------------------------------------- private messages (MSGS) and push messages

    /** The MSGS table (private messages received from the server). */
    public static class ElementQueries {

        /** A message row as the chat readers take it: sender, message id, row id (grows with every insert),
         *  chat, direction, date, text, status, type, operation. */
        private static final String ROW = "SELECT MSG_USER_ID, MSG_NUM_ID, ROWID, MSG_CHAT_ID, MSG_DIRECTION, MSG_DATE, MSG_TEXT,"
                + " MSG_STATUS, MSG_TYPE, OPERATION_INCREMENT_ID FROM MSGS";

        /** Latest message of every chat (history list). */
        public static String build() {
            // one MAX() only: SQLite then takes the other columns from the row holding it
            return "SELECT MSG_DIRECTION, MSG_STATUS, MSG_CHAT_ID, MAX(MSG_DATE), 0, MSG_NUM_ID, MSG_TYPE, MSG_TEXT,"
                    + " OPERATION_INCREMENT_ID FROM MSGS GROUP BY MSG_CHAT_ID ORDER BY MSG_DATE DESC";
        }

        public static String selectAll() {
            return ROW + " ORDER BY MSG_DATE";
        }

        /** Messages of a chat from date fromDate on (limit < 0: all). */
        public static String buildMessagesQuery(int chatId, int fromDate, int limit) {
            return ROW + " WHERE MSG_CHAT_ID=" + chatId + " AND MSG_DATE>=" + fromDate + " ORDER BY MSG_DATE"
                    + (limit > 0 ? " LIMIT " + limit : "");
        }

        /** Newest messages of a chat first. */
        public static String latestMessagesQuery(int chatId, int limit, int beforeOperation) {
            return ROW + " WHERE MSG_CHAT_ID=" + chatId
                    + (beforeOperation > 0 ? " AND OPERATION_INCREMENT_ID<" + beforeOperation : "")
                    + " ORDER BY MSG_DATE DESC, MSG_NUM_ID DESC" + (limit > 0 ? " LIMIT " + limit : "");
        }

        /** Messages of a chat stored or changed after the last row and operation seen. */
        public static String changedMessagesQuery(int chatId, int lastRowId, int lastOperation) {
            return ROW + " WHERE MSG_CHAT_ID=" + chatId + " AND (ROWID>" + lastRowId
                    + " OR OPERATION_INCREMENT_ID>" + lastOperation + ") ORDER BY MSG_DATE";
        }

        /** Unread incoming messages of a chat. */
        public static String messagesQuery(int chatId) {
            return ROW + " WHERE MSG_CHAT_ID=" + chatId + " AND MSG_DIRECTION=1 AND MSG_STATUS<2 ORDER BY MSG_DATE";
        }

        /** Message text and its author's name. */
        public static String messageTextQuery(int chatId, int msgId, int msgType) {
            return "SELECT MSG_USER_ID, MSG_NUM_ID, MSG_DATE, MSG_TEXT, EL_NAME FROM MSGS LEFT JOIN ELEMENTS ON EL_CAT_ID=2 AND EL_ID=MSG_USER_ID"
                    + " WHERE MSG_CHAT_ID=" + chatId + " AND MSG_NUM_ID=" + msgId + " AND MSG_TYPE=" + msgType;
        }

        /** Marks the chat's incoming messages up to upToDate as read (status fromStatus -> toStatus). */
        public static String markReadQuery(int chatId, int addresseeId, int fromStatus, int toStatus, int upToDate, int operationId) {
            return "UPDATE MSGS SET MSG_STATUS=" + toStatus + ", OPERATION_INCREMENT_ID=" + operationId + " WHERE MSG_CHAT_ID=" + chatId
                    + " AND MSG_DIRECTION=1 AND MSG_STATUS<=" + fromStatus + " AND MSG_DATE<=" + upToDate
                    + (addresseeId > 0 ? " AND MSG_ADDRESSEE_ID=" + addresseeId : "");
        }

        public static boolean isInMainDb(int msgId, int msgType) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_NUM_ID=" + msgId + " AND MSG_TYPE=" + msgType, 0) > 0;
        }

        public static int findUserIdForMessage(int msgId, int msgType) {
            return DatabaseHelper.getOneInt("SELECT MSG_CHAT_ID FROM MSGS WHERE MSG_NUM_ID=" + msgId + " AND MSG_TYPE=" + msgType, -1);
        }

        public static int countUnread() {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_DIRECTION=1 AND MSG_STATUS<2", 0);
        }

        public static int getLastDate(int chatId) {
            return DatabaseHelper.getOneInt("SELECT MAX(MSG_DATE) FROM MSGS WHERE MSG_CHAT_ID=" + chatId, 0);
        }

        /** Adds or replaces a message. */
        public static void insertMessage(int userId, int msgId, int chatId, int addresseeId, int direction, int date, String text,
                                         int status, int msgType, int operationId) {
            ContentValues v = new ContentValues();
            v.put("MSG_USER_ID", userId);
            v.put("MSG_NUM_ID", msgId);
            v.put("MSG_CHAT_ID", chatId);
            v.put("MSG_ADDRESSEE_ID", addresseeId);
            v.put("MSG_DIRECTION", direction);
            v.put("MSG_DATE", date);
            v.put("MSG_TEXT", DatabaseHelper.removeZeroChars(text));
            v.put("MSG_STATUS", status);
            v.put("MSG_TYPE", msgType);
            v.put("OPERATION_INCREMENT_ID", operationId);
            DatabaseHelper.insertOrReplaceToDb("MSGS", null, v);
        }

        /** Notification row for a new catalog element. */
        public void addNotification(int elementId, int catalogId) {
            ContentValues v = new ContentValues();
            v.put("EN_EL_ID", elementId);
            v.put("EN_CAT_ID", catalogId);
            v.put("EN_DATE", now());
            v.put("EN_SHOWN", 0);
            DatabaseHelper.insertOrReplaceToDb("ELEMENT_NOTIFICATIONS", null, v);
        }
    }

    /** Catalog element notifications (ELEMENT_NOTIFICATIONS). */
    public static final ElementQueries elementQueries = new ElementQueries();

    /** Not yet shown notifications of new catalog elements: id and name. */
    public static class ImportantNotifications {
        public static String selectQuery() {
            return "SELECT EN_EL_ID, EL_NAME, EN_CAT_ID FROM ELEMENT_NOTIFICATIONS LEFT JOIN ELEMENTS ON EL_ID=EN_EL_ID AND EL_CAT_ID=EN_CAT_ID"
                    + " WHERE EN_SHOWN=0 ORDER BY EN_DATE DESC";
        }
    }

    /** Messages received by push before the session delivered them (PUSH_MSGS). */
    public static class ChatIds {

        /** Latest push message of every sender. */
        public static String build() {
            return "SELECT PM_MSG_TYPE, PM_FLAGS, PM_USER_ID, MAX(PM_DATE), PM_TEXT, PM_SENDER_NAME FROM PUSH_MSGS WHERE PM_FAULT=0"
                    + " GROUP BY PM_USER_ID ORDER BY PM_DATE DESC";
        }

        public static String chatQuery(int userId) {
            return "SELECT PM_MSG_ID, PM_MSG_TYPE, PM_DATE, PM_TEXT, PM_SENDER_NAME FROM PUSH_MSGS WHERE PM_USER_ID=" + userId + " ORDER BY PM_DATE";
        }

        public static String chatMessageQuery(int userId, int msgId, int msgType) {
            return "SELECT PM_MSG_ID, PM_MSG_TYPE, PM_DATE, PM_TEXT, PM_SENDER_NAME FROM PUSH_MSGS WHERE PM_USER_ID=" + userId
                    + " AND PM_MSG_ID=" + msgId + " AND PM_MSG_TYPE=" + msgType;
        }

        public static String selectByUserQuery(int userId) {
            return "SELECT * FROM PUSH_MSGS WHERE PM_USER_ID=" + userId + " ORDER BY PM_DATE";
        }

        public static String selectByMessageQuery(int msgId, int msgType) {
            return "SELECT * FROM PUSH_MSGS WHERE PM_MSG_ID=" + msgId + " AND PM_MSG_TYPE=" + msgType;
        }

        public static String selectAllQuery() {
            return "SELECT DISTINCT PM_NOTIFICATION_ID FROM PUSH_MSGS";
        }

        public static String deleteByMessageQuery(int msgId, int msgType) {
            return "DELETE FROM PUSH_MSGS WHERE PM_MSG_ID=" + msgId + " AND PM_MSG_TYPE=" + msgType;
        }

        public static String maxNotificationIdQuery() {
            return "SELECT MAX(PM_NOTIFICATION_ID) FROM PUSH_MSGS";
        }

        public static boolean containsMessage(int msgId, int msgType) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PUSH_MSGS WHERE PM_MSG_ID=" + msgId + " AND PM_MSG_TYPE=" + msgType, 0) > 0;
        }

        public static int findNotificationId(int userId) {
            return DatabaseHelper.getOneInt("SELECT PM_NOTIFICATION_ID FROM PUSH_MSGS WHERE PM_USER_ID=" + userId + " LIMIT 1", -1);
        }

        public static int countUnread() {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PUSH_MSGS WHERE PM_FAULT=0", 0);
        }

        public static int getLastDate(int userId) {
            return DatabaseHelper.getOneInt("SELECT MAX(PM_DATE) FROM PUSH_MSGS WHERE PM_USER_ID=" + userId, 0);
        }

        public static void insertMessage(int msgId, int msgType, int userId, int date, int flags, String text, int notificationId, String senderName) {
            ContentValues v = new ContentValues();
            v.put("PM_MSG_ID", msgId);
            v.put("PM_MSG_TYPE", msgType);
            v.put("PM_USER_ID", userId);
            v.put("PM_DATE", date);
            v.put("PM_FLAGS", flags);
            v.put("PM_TEXT", DatabaseHelper.removeZeroChars(text));
            v.put("PM_NOTIFICATION_ID", notificationId);
            v.put("PM_FAULT", 0);
            v.put("PM_SENDER_NAME", DatabaseHelper.removeZeroChars(senderName));
            DatabaseHelper.insertOrReplaceToDb("PUSH_MSGS", null, v);
        }

        public static void removeMessage(int msgId, int msgType) {
            DatabaseHelper.safeExec(deleteByMessageQuery(msgId, msgType));
        }
    }

    // ---------------------------------------------------------------- drafts

    /** The DRAFTS table. */
    public static class Drafts {
        public static String selectQuery(int catId, boolean withEmpty) {
            return "SELECT * FROM DRAFTS" + (withEmpty ? "" : " WHERE DRAFT_TEXT IS NOT NULL AND DRAFT_TEXT<>''")
                    + (catId > 0 ? (withEmpty ? " WHERE " : " AND ") + "DRAFT_CAT_ID=" + catId : "") + " ORDER BY DRAFT_DATE DESC";
        }

        public static String getText(int catId, int elementId, int type) {
            return DatabaseHelper.getOneString("SELECT DRAFT_TEXT FROM DRAFTS WHERE DRAFT_CAT_ID=" + catId + " AND DRAFT_EL_ID=" + elementId
                    + " AND (DRAFT_TYPE=" + type + " OR DRAFT_TYPE IS NULL)", null);
        }

        public static void save(int catId, int elementId, int type, int date, String text, String action) {
            ContentValues v = new ContentValues();
            v.put("DRAFT_CAT_ID", catId);
            v.put("DRAFT_EL_ID", elementId);
            v.put("DRAFT_TYPE", type);
            v.put("DRAFT_DATE", date);
            v.put("DRAFT_TEXT", DatabaseHelper.removeZeroChars(text));
            v.put("DRAFT_ACTION", action);
            DatabaseHelper.insertOrReplaceToDb("DRAFTS", null, v);
        }

        public static void delete(int catId, int elementId, int type) {
            DatabaseHelper.deleteFromDb("DRAFTS", "DRAFT_CAT_ID=? AND DRAFT_EL_ID=?",
                    new String[]{String.valueOf(catId), String.valueOf(elementId)});
        }
    }

    public static class DraftQueries {
        public static String build(int catId, boolean withEmpty) {
            return Drafts.selectQuery(catId, withEmpty);
        }
    }

    // ---------------------------------------------------------------- channels (FORUM_MESSAGES)

    /** The FORUM_MESSAGES table (channel posts); POST gives the row layout the feed readers expect. */
    public static class ChannelQueries {

        /** The columns of FORUM_MESSAGES in their order, but 14 and 15 as the readers take them: the post's subject and body. */
        private static final String POST = "SELECT MSG_SERID, MSG_NUMID, MSG_SERVER_ID, MSG_INDEX, MSG_REPLY_SERID, MSG_REPLY_NUMID,"
                + " MSG_ROOT_SERID, MSG_ROOT_NUMID, MSG_AUTHOR_ID, MSG_DATE, MSG_EDIT_DATE, MSG_STATUS, MSG_IMPORTANT, MSG_COMMENTS, "
                + subjectOf("MSG_TEXT") + ", " + bodyOf("MSG_TEXT") + ", FORUM_CAT_ID, FORUM_ID, MSG_AUTHOR_TYPE, MSG_SENDER_ID,"
                + " MSG_PINNED_STATE, MSG_PINNED_DATE, MSG_READ, OPERATION_INCREMENT_ID FROM FORUM_MESSAGES";

        private static String thread(int rootSerId, int rootNumId) {
            return rootSerId > 0 && rootNumId > 0 ? " AND MSG_ROOT_SERID=" + rootSerId + " AND MSG_ROOT_NUMID=" + rootNumId : "";
        }

        /** Posts of a channel (within a thread when root ids are given), oldest first, limit > 0 keeps the newest. */
        public static String buildQuery(int forumId, int forumCatId, int rootSerId, int rootNumId, int limit) {
            String where = "FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId + " AND MSG_STATUS<>2" + thread(rootSerId, rootNumId);
            if (limit > 0) {
                return "SELECT * FROM (" + POST + " WHERE " + where + " ORDER BY MSG_DATE DESC LIMIT " + limit
                        + ") ORDER BY MSG_DATE";
            }
            return POST + " WHERE " + where + " ORDER BY MSG_DATE";
        }

        /** A post as it stands now. */
        public static String buildQuery(int serId, int numId) {
            return selectMessage(serId, numId);
        }

        public static String buildAllQuery() {
            return POST + " WHERE MSG_STATUS<>2 ORDER BY MSG_DATE";
        }

        /** Posts of a channel page by page (pageSize 50), authorId > 0 keeps that author's posts. */
        public static String buildHistoryQuery(int forumId, int forumCatId, int authorId, int categoryId, int page, int limit) {
            int pageSize = limit > 0 ? limit : 50;
            return POST + " WHERE FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId + " AND MSG_STATUS<>2"
                    + (authorId > 0 ? " AND MSG_AUTHOR_ID=" + authorId : "")
                    + (categoryId > 0 ? " AND MSG_INDEX=" + categoryId : "")
                    + " ORDER BY MSG_DATE DESC LIMIT " + pageSize + " OFFSET " + (Math.max(0, page) * pageSize);
        }

        /** Key and date of the newest posts of a channel. */
        public static String buildRecentQuery(int forumId, int forumCatId, int rootSerId, int rootNumId, int limit) {
            return "SELECT MSG_SERID, MSG_NUMID, MSG_DATE FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId
                    + " AND MSG_STATUS<>2" + thread(rootSerId, rootNumId) + " ORDER BY MSG_DATE DESC" + (limit > 0 ? " LIMIT " + limit : "");
        }

        /** Date of the post (serId, numId) in the channel, 0 when absent. */
        public static int getPositionDate(int serId, int numId, int forumId, int forumCatId, int rootSerId, int rootNumId) {
            return DatabaseHelper.getOneInt("SELECT MSG_DATE FROM FORUM_MESSAGES WHERE MSG_SERID=" + serId + " AND MSG_NUMID=" + numId
                    + " AND FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId + thread(rootSerId, rootNumId), 0);
        }

        public static int getMaxServerId(int forumId, int forumCatId, int rootSerId, int rootNumId) {
            return DatabaseHelper.getOneInt("SELECT MAX(MSG_SERVER_ID) FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId + " AND FORUM_CAT_ID="
                    + forumCatId + thread(rootSerId, rootNumId), 0);
        }

        public static int getMaxMessageIdA(int forumId, int forumCatId, int rootSerId, int rootNumId) {
            return DatabaseHelper.getOneInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId
                    + " AND FORUM_CAT_ID=" + forumCatId + thread(rootSerId, rootNumId), 0);
        }

        /** Server id of a post, the key of its earlier versions (FORUM_MSG_CHANGES); -1 when absent. */
        public static int findGroupIndex(int serId, int numId) {
            return DatabaseHelper.getOneInt("SELECT MSG_SERVER_ID FROM FORUM_MESSAGES WHERE MSG_SERID=" + serId + " AND MSG_NUMID=" + numId, -1);
        }

        public static String selectMessage(int serId, int numId) {
            return POST + " WHERE MSG_SERID=" + serId + " AND MSG_NUMID=" + numId;
        }

        public static String selectPost(int serId, int numId) {
            return selectMessage(serId, numId);
        }

        /** A text with a subject, as ChannelStorage.savePost writes it: "[b]subject[/b]\r\n" and the body. */
        private static String hasSubject(String column) {
            return "substr(" + column + ", 1, 3)='[b]' AND instr(" + column + ", '[/b]' || char(13, 10))>0";
        }

        static String subjectOf(String column) {
            return "CASE WHEN " + hasSubject(column) + " THEN substr(" + column + ", 4, instr(" + column + ", '[/b]' || char(13, 10))-4) ELSE '' END";
        }

        static String bodyOf(String column) {
            return "CASE WHEN " + hasSubject(column) + " THEN substr(" + column + ", instr(" + column + ", '[/b]' || char(13, 10))+6) ELSE " + column + " END";
        }

        public static boolean isReceivedFromServer(int serId, int numId) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE MSG_SERID=" + serId + " AND MSG_NUMID=" + numId, 0) > 0;
        }

        private static String importantUnread(int forumId, int forumCatId) {
            return "FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId
                    + " AND MSG_IMPORTANT>0 AND MSG_READ=0 AND MSG_STATUS<>2";
        }

        /** Unread important posts of a channel: key and date. */
        public static String importantEventsQuery(int forumId, int forumCatId) {
            return "SELECT MSG_SERID, MSG_NUMID, MSG_DATE " + importantUnread(forumId, forumCatId) + " ORDER BY MSG_DATE";
        }

        /** First unread important post of a channel. */
        public static String forumImportant(int forumId, int forumCatId) {
            return "SELECT MSG_SERID, MSG_NUMID, MSG_DATE " + importantUnread(forumId, forumCatId) + " ORDER BY MSG_DATE LIMIT 1";
        }

        /** Newest unread important post and the count of them. */
        public static String importantQuery(int forumId, int forumCatId) {
            return "SELECT MAX(MSG_NUMID), COUNT(*) " + importantUnread(forumId, forumCatId);
        }

        /** One important post: key, date, text, author name. */
        public static String importantMessageQuery(int forumId, int forumCatId, int serId, int numId) {
            return "SELECT MSG_SERID, MSG_NUMID, MSG_DATE, MSG_TEXT, MSG_AUTHOR_NAME FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId
                    + " AND FORUM_CAT_ID=" + forumCatId + " AND MSG_SERID=" + serId + " AND MSG_NUMID=" + numId;
        }

        /** Unread posts per channel (minImportance 1: only important ones). */
        public static String unreadCountsQuery(int minImportance) {
            return "SELECT FORUM_ID, FORUM_CAT_ID, COUNT(*) FROM FORUM_MESSAGES WHERE MSG_READ=0 AND MSG_STATUS<>2"
                    + (minImportance > 0 ? " AND MSG_IMPORTANT>=" + minImportance : "") + " GROUP BY FORUM_ID, FORUM_CAT_ID";
        }
    }

    /** Earlier versions of a post (FORUM_MSG_CHANGES) by its server id. */
    public static class MessageIds {
        /** Versions, oldest first: server id, ser, num, four unused, author, date of the version, subject, body. */
        public static String buildQuery(int serverId) {
            return "SELECT CH_SERVER_ID, CH_SERID, CH_NUMID, 0, 0, 0, 0, CH_AUTHOR_ID, CH_DATE, " + ChannelQueries.subjectOf("CH_TEXT") + ", "
                    + ChannelQueries.bodyOf("CH_TEXT")
                    + " FROM FORUM_MSG_CHANGES WHERE CH_SERVER_ID=" + serverId + " ORDER BY CH_DATE, ROWID";
        }

        /** Change stamp of a post's versions: how many were kept. */
        public static int getAuthorGroup(int serverId) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MSG_CHANGES WHERE CH_SERVER_ID=" + serverId, 0);
        }
    }

    public static class MessageQueryBuilder {
        /** Posts of a channel not yet sent (MSG_STATUS 1 = to send), mode > 0 limits to that index. */
        public static String build(int forumId, int mode, int limit) {
            return "SELECT * FROM FORUM_MESSAGES WHERE FORUM_ID=" + forumId + " AND MSG_STATUS=1" + (mode > 0 ? " AND MSG_INDEX=" + mode : "")
                    + " ORDER BY MSG_DATE" + (limit > 0 ? " LIMIT " + limit : "");
        }
    }

    /** Channel posts received by push (PUSH_EVENTS). */
    public static class EventQueries {
        public static boolean isReceivedFromPush(int serId, int numId) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PUSH_EVENTS WHERE EV_SERID=" + serId + " AND EV_NUMID=" + numId, 0) > 0;
        }

        public static void saveEvent(int serId, int numId, int forumId, int forumCatId, int date) {
            ContentValues v = new ContentValues();
            v.put("EV_SERID", serId);
            v.put("EV_NUMID", numId);
            v.put("EV_FORUM_ID", forumId);
            v.put("EV_FORUM_CAT_ID", forumCatId);
            v.put("EV_DATE", date);
            DatabaseHelper.insertOrReplaceToDb("PUSH_EVENTS", null, v);
        }

        public static String unreadCountsQuery() {
            return "SELECT EV_FORUM_ID, EV_FORUM_CAT_ID, COUNT(*) FROM PUSH_EVENTS GROUP BY EV_FORUM_ID, EV_FORUM_CAT_ID";
        }
    }

    // ---------------------------------------------------------------- settings objects (SEROBJ, SERTABLE_INTPARAM)

    /** Change history of the settings objects of one element (reminder/attention codes). */
    public static class HistoryQuery {
        public static String build(int objectId, int reminderCode, int attentionCode) {
            return "SELECT SO_ID, SO_TYPE, SO_SERMOD, SO_SERCNT, SO_TAGS FROM SEROBJ WHERE SO_ID=" + objectId + " AND SO_TYPE IN ("
                    + reminderCode + ", " + attentionCode + ") ORDER BY SO_SERMOD DESC";
        }
    }

    public static class SettingsSql {
        /** Statement reading column of the settings object (type, owner). */
        public static String buildKey(String column, int type, int ownerId) {
            return "SELECT " + column + " FROM SEROBJ WHERE SO_TYPE=" + type + " AND SO_ID=" + ownerId;
        }
    }

    /** Stores the int parameter (type) of a message key, e.g. its read or pinned mark. */
    public static class UpdateQuery {
        private final int serId;
        private final int type;
        private final int numId;

        private UpdateQuery(int serId, int type, int numId) {
            this.serId = serId;
            this.type = type;
            this.numId = numId;
        }

        public static UpdateQuery of(int serId, int type, int numId) {
            return new UpdateQuery(serId, type, numId);
        }

        public String toSql() {
            return "INSERT OR REPLACE INTO SERTABLE_INTPARAM (SI_SERID, SI_NUMID, SI_SUB_TYPE, SI_VALUE, SI_DATEMOD) VALUES ("
                    + serId + ", " + numId + ", " + type + ", 1, " + now() + ")";
        }
    }

    /** The counts of the notification centre's tabs (TabsController) and the unread new-contact notifications. */
    public static class ContactsTable {
        /** Unseen (status 0) notifications of the tab "all". */
        public static int getTopInset() {
            return countUnseen(app.forum.NotificationsFragment.MODE_ALL);
        }

        /** Unseen notifications of the tab "important". */
        public static int getBottomInset() {
            return countUnseen(app.forum.NotificationsFragment.MODE_IMPORTANT);
        }

        /** Unseen notifications of the tab "needs an answer". */
        public static int getSideInset() {
            return countUnseen(app.forum.NotificationsFragment.MODE_NEED_ANSWER);
        }

        private static int countUnseen(int mode) {
            int count = 0;
            for (app.adapter.EventRenderer e : app.forum.NotificationsFragment.loadEvents()) {
                if (e.status == 0 && app.forum.NotificationsFragment.matchesMode(e, mode)) {
                    count++;
                }
            }
            return count;
        }

        /** Not yet shown notifications about users (new contacts). */
        public static int countUnread() {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM ELEMENT_NOTIFICATIONS WHERE EN_SHOWN=0 AND EN_CAT_ID=2", 0);
        }
    }

    // ---------------------------------------------------------------- catalog elements and links

    /** Statements on the ELEMENTS rows of one element. */
    public static class RequestBuilder {
        private final int id;
        private final int type;

        private RequestBuilder(int id, int type) {
            this.id = id;
            this.type = type;
        }

        public static RequestBuilder forElement(int id, int type) {
            return new RequestBuilder(id, type);
        }

        public static RequestBuilder of(int id, int type) {
            return new RequestBuilder(id, type);
        }

        public String select(String column) {
            return "SELECT " + column + " FROM ELEMENTS WHERE EL_ID=" + id + " AND EL_CAT_ID=" + type;
        }

        public String getColumn(String column) {
            return select(column);
        }

        public String param(String column) {
            return select(column);
        }

        public String build(String column) {
            return select(column);
        }

        /** Largest value of a column of ELEMENTS. */
        public static String columnQuery(String column) {
            return "SELECT MAX(" + column + ") FROM ELEMENTS";
        }
    }

    public static class ElementQuery {
        public static RequestBuilder byIds(int id, int type) {
            return RequestBuilder.forElement(id, type);
        }
    }

    public static class LinkBuilder {
        public static String columnQuery(String column) {
            return "SELECT MAX(" + column + ") FROM LINKS";
        }
    }

    /** Notes (type -10): the latest stored version of a note. */
    public static class LinkQuery {
        public static String byId(int noteId) {
            return "SELECT * FROM NOTES_HISTORY WHERE NH_NOTE_ID=" + noteId + " ORDER BY NH_DATE DESC LIMIT 1";
        }
    }

    // ---------------------------------------------------------------- notes

    public static class NoteQueries {
        /** Stores a new version of a note (encoded and plain text). */
        public static String update(int noteId, int date, int state, int kind, int length, String encodedText, String plainText) {
            return "INSERT OR REPLACE INTO NOTES_HISTORY (NH_NOTE_ID, NH_DATE, NH_STATE, NH_KIND, NH_LENGTH, NH_AUTHOR_ID, NH_TEXT, NH_SYNC,"
                    + " NH_PLAIN_TEXT) VALUES (" + noteId + ", " + date + ", " + state + ", " + kind + ", " + length + ", "
                    + NetClient.getSessionRvsId() + ", " + q(encodedText) + ", 0, " + q(plainText) + ")";
        }
    }

    public static class NoteDeleter {
        /** Versions of a note, newest first. */
        public static String getNoteQuery(int noteId) {
            return "SELECT * FROM NOTES_HISTORY WHERE NH_NOTE_ID=" + noteId + " ORDER BY NH_DATE DESC";
        }

        /** Marks the note element deleted (state 1) at time date. */
        public static void delete(int noteId, int date) {
            DatabaseHelper.safeExec("UPDATE ELEMENTS SET EL_STATE=1, EL_DATE=" + date + " WHERE EL_CAT_ID=-10 AND EL_ID=" + noteId);
        }
    }

    public static class NoteKeys {
        /** Statement removing the stored versions of a note. */
        public static String keyFor(int noteId) {
            return "DELETE FROM NOTES_HISTORY WHERE NH_NOTE_ID=" + noteId;
        }
    }

    // ---------------------------------------------------------------- image cache, downloads

    /** Images waiting to be uploaded (IMAGE_CACHE: key, server url, data, file name, result). */
    public static class AvatarQueries {
        public static String toKey(String key) {
            return "SELECT * FROM IMAGE_CACHE WHERE IC_KEY=" + q(key);
        }

        public static String getLocalKey(String key) {
            return toKey(key);
        }

        public static String toDeleteKey(String key) {
            return "DELETE FROM IMAGE_CACHE WHERE IC_KEY=" + q(key);
        }

        /** Statement dropping an uploaded image (its link was replaced by the server url). */
        public static String getCachePath(String key) {
            return "DELETE FROM IMAGE_CACHE WHERE IC_KEY=" + q(key) + " AND IC_SERVER_URL IS NOT NULL AND IC_SERVER_URL<>''";
        }

        public static void storeResult(String key, String serverUrl, int httpCode, String error) {
            ContentValues v = new ContentValues();
            v.put("IC_SERVER_URL", serverUrl);
            v.put("IC_HTTP_CODE", httpCode);
            v.put("IC_ERROR", error);
            v.put("IC_DATE", now());
            DatabaseHelper.updateInDb("IMAGE_CACHE", v, "IC_KEY=?", new String[]{key});
        }
    }

    /** The DOWNLOADS table: WebDAV downloads (remote 1) and uploads (remote 0). */
    public static class DownloadsTable {
        public void insert(String key, int remote, String attachUid, int state, String streamUid, String url, long date) {
            ContentValues v = new ContentValues();
            v.put("DL_KEY", key);
            v.put("DL_REMOTE", remote);
            v.put("DL_ATTACH_UID", attachUid);
            v.put("DL_STATE", state);
            v.put("DL_STREAM_UID", streamUid);
            v.put("DL_URL", url);
            v.put("DL_DATE", date);
            DatabaseHelper.insertOrReplaceToDb("DOWNLOADS", null, v);
        }

        /** New state (state < 0 keeps it) and date. */
        public void updateState(String key, int remote, int state, long date) {
            ContentValues v = new ContentValues();
            if (state >= 0) {
                v.put("DL_STATE", state);
            }
            v.put("DL_DATE", date);
            DatabaseHelper.updateInDb("DOWNLOADS", v, "DL_KEY=? AND DL_REMOTE=?", new String[]{key, String.valueOf(remote)});
        }

        public void delete(String key, int remote) {
            DatabaseHelper.deleteFromDb("DOWNLOADS", "DL_KEY=? AND DL_REMOTE=?", new String[]{key, String.valueOf(remote)});
        }

        public void deleteAll() {
            DatabaseHelper.deleteFromDb("DOWNLOADS", null, null);
        }

        public String selectAll() {
            return "SELECT * FROM DOWNLOADS ORDER BY DL_DATE DESC";
        }
    }

    public static final DownloadsTable downloadsTable = new DownloadsTable();

    /** Lookups of downloaded files by their cache key. */
    public static class FileQueries {
        /** Remote path, folder, server and the path prefix not shown, of the downloaded file named "key_...". */
        public String selectByKey(String key) {
            return "SELECT DF_URL, DF_FOLDER, DF_SERVER, DF_PREFIX FROM DOWNLOADED_FILES WHERE DF_KEY=" + q(key);
        }

        /** Records the downloaded file named "key_...": it came from url (folder, server). */
        public void insert(String key, String url, String folder, String server) {
            ContentValues v = new ContentValues();
            v.put("DF_KEY", key);
            v.put("DF_URL", url);
            v.put("DF_FOLDER", folder);
            v.put("DF_SERVER", server);
            v.put("DF_PREFIX", "");
            DatabaseHelper.insertOrReplaceToDb("DOWNLOADED_FILES", null, v);
        }
    }

    public static final FileQueries queries = new FileQueries();
}
