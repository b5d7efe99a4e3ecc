package app.apps;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapter.ChatMessage;
import app.adapter.SearchItem;
import app.model.ContactGroups;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.QueryBuilder;
import app.session.ImageBuffer;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AlarmTimes;
import app.ui.AppLog;
import app.ui.EventBus;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.utils.Alarmer;

/**
 * Marks (bookmarks with text, flag, reminder and folder) on elements and messages, kept in MARKS; folders
 * are catalog elements of type 13. Every change is stored at once and sent to the server as a record of
 * packet index 1015; the server's records (1 = mark, 2 = mark deleted) are stored the same way.
 * A mark's key is (MRK_SER_ID, MRK_NUM_ID); local marks use (user id, increment id) until the server
 * sends its own. A mark may be linked to a message (link ser/num and type "msgs_with_user" / "feed_msgs").
 */
public class MarkManager extends BaseManager {

    public static final int PACKET_MARKS = 1015;
    /** Job kind of the mark attachments (see app.session.AttachmentSender). */
    public static final int MARK_JOB_KIND = 6;
    /** Flags (colours) in the order the pickers show them. */
    private static final int[] FLAG_ORDER = {0, 1, 2, 3, 4, 5};

    private static final String ALIVE = "MRK_ORDER>=0";

    /** The running manager. */
    public static MarkManager instance = null;

    /** Shows due reminders and sets the next alarm. */
    public static Runnable alarmCallback = new Runnable() {
        @Override
        public void run() {
            rebuildAlarms(false, ApplicationCustom.getAppContext());
        }
    };

    /** Asks the server for all marks again. */
    public static Runnable fullSyncCallback = new Runnable() {
        @Override
        public void run() {
            sendRecord(PACKET_MARKS, 3, new int[]{0}, null);
        }
    };

    public MarkManager() {
        instance = this;
        queueType = 4;
        packetType = PACKET_MARKS;
    }

    /** What is known about the mark of a message. */
    public static class MarkInfo {
        public boolean isFavorite;
        public boolean isMarked;
        /** Key of the mark, null when the message has none. */
        public SessionManager.IntPair markKey;
    }

    /** A message a mark is (or would be) linked to: its key and link type. */
    public static class MarkRecord {
        public SessionManager.IntPair markKey;
        public String type;
        public String url;

        public MarkRecord(SessionManager.IntPair key, String type) {
            this.markKey = key;
            this.type = TextUtils2.defaultIfNull(type, "");
            this.url = null;
        }

        public MarkRecord(int serId, int numId, String type) {
            this(new SessionManager.IntPair(serId, numId), type);
        }

        public boolean isValid() {
            return markKey != null && markKey.major > 0 && markKey.minor != 0 && type.length() > 0;
        }
    }

    // ---------------------------------------------------------------- state

    public static boolean isStarted() {
        return instance != null && instance.isRunning();
    }

    public static int getOwnerId() {
        return MARK_JOB_KIND;
    }

    public static int nextIncrementId() {
        return DatabaseHelper.getOneInt("SELECT MAX(MRK_INCREMENT_ID) FROM MARKS", 0) + 1;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static String keyWhere(int serId, int numId) {
        return "MRK_SER_ID=" + serId + " AND MRK_NUM_ID=" + numId;
    }

    private static String linkWhere(int linkSer, int linkNum, String type) {
        return "MRK_LINK_SER_ID=" + linkSer + " AND MRK_LINK_NUM_ID=" + linkNum + " AND MRK_LINK_TYPE=" + QueryBuilder.quote(TextUtils2.defaultIfNull(type, ""));
    }

    /** Sends the stored row of the mark to the server. */
    private static void sendMark(int incrementId) {
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT MRK_SER_ID, MRK_NUM_ID, MRK_EL_TYPE, MRK_EL_ID, MRK_ORDER, MRK_FLAG, MRK_REMINDER, MRK_FOLDER_ID,"
                    + " MRK_LINK_SER_ID, MRK_LINK_NUM_ID, MRK_FAVORITE, MRK_TEXT, MRK_LINK_TYPE FROM MARKS WHERE MRK_INCREMENT_ID=" + incrementId);
            if (c != null && c.moveToFirst()) {
                StringBuilder text = new StringBuilder();
                UrlParams.append(text, "text", TextUtils2.defaultIfNull(c.getString(11), ""));
                UrlParams.append(text, "link_type", TextUtils2.defaultIfNull(c.getString(12), ""));
                int[] fields = new int[11];
                for (int i = 0; i < 11; i++) {
                    fields[i] = c.getInt(i);
                }
                if (sendRecord(PACKET_MARKS, 1, fields, text.toString())) {
                    DatabaseHelper.safeExec("UPDATE MARKS SET MRK_SYNC=0 WHERE MRK_INCREMENT_ID=" + incrementId);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        postChanged();
    }

    /** Tells the screens that marks or folders changed (3 with catalog 13) and that alarms may have (60). */
    private static void postChanged() {
        EventBus.post(3, 13, 0, null);
        EventBus.post(60);
    }

    private static int incrementOf(int serId, int numId) {
        return DatabaseHelper.getOneInt("SELECT MRK_INCREMENT_ID FROM MARKS WHERE " + keyWhere(serId, numId), -1);
    }

    // ---------------------------------------------------------------- create / update / delete

    /** Stores a new mark on element and returns its increment id. */
    public static int createMark(Element element, String text, Integer flag, Integer alarm, Element.ParentedElement folder,
                                 String data, boolean favorite, String linkType, SessionManager.IntPair linkKey, Object unused) {
        return insertMark(element, text, flag == null ? 0 : flag, alarm == null ? 0 : alarm, folder, data, favorite, linkType, linkKey, null, null);
    }

    /** Stores a new mark (its text with the [img] tags of its attachments) and an optional periodic schedule. */
    public static int createMarkInternal(Element element, String attachments, int flag, String schedule, int alarm,
                                         Element.ParentedElement folder, String data, boolean favorite, Object a, Object b, Object c) {
        int id = insertMark(element, attachments, flag, Math.max(alarm, 0), folder, data, favorite, null, null, null, schedule);
        if (schedule != null && schedule.length() > 0) {
            saveMarkLinkForElement(element, NetClient.getSessionRvsId(), id, schedule);
        }
        return id;
    }

    private static int insertMark(Element element, String text, int flag, int alarm, Element.ParentedElement folder, String data,
                                  boolean favorite, String linkType, SessionManager.IntPair linkKey, String attachments, String schedule) {
        int id = nextIncrementId();
        int now = now();
        ContentValues v = new ContentValues();
        v.put("MRK_SER_ID", NetClient.getSessionRvsId());
        v.put("MRK_NUM_ID", id);
        v.put("MRK_INCREMENT_ID", id);
        v.put("MRK_OWNER_ID", NetClient.getSessionRvsId());
        v.put("MRK_EL_TYPE", element == null ? 0 : element.getType());
        v.put("MRK_EL_ID", element == null ? 0 : element.getId());
        v.put("MRK_KIND", linkKey != null ? 1 : 0);
        v.put("MRK_DATE_CREATE", now);
        v.put("MRK_DATE_MODIFY", now);
        v.put("MRK_SYNC", 1);
        v.put("MRK_ORDER", id);
        v.put("MRK_FLAG", flag);
        v.put("MRK_REMINDER", alarm);
        v.put("MRK_TEXT", DatabaseHelper.removeZeroChars(TextUtils2.defaultIfNull(text, "")));
        v.put("MRK_FOLDER_ID", folder == null ? 0 : folder.getId());
        v.put("MRK_ATTACHMENTS", attachments);
        v.put("MRK_LINK_SER_ID", linkKey == null ? 0 : linkKey.major);
        v.put("MRK_LINK_NUM_ID", linkKey == null ? 0 : linkKey.minor);
        v.put("MRK_LINK_TYPE", TextUtils2.defaultIfNull(linkType, ""));
        v.put("MRK_FAVORITE", favorite ? 1 : 0);
        v.put("MRK_DATA", data);
        v.put("MRK_SCHEDULE", schedule);
        v.put("MRK_NOTIFIED", 0);
        DatabaseHelper.insertOrReplaceToDb("MARKS", null, v);
        sendMark(id);
        if (alarm > 0) {
            rebuildAlarms(false, ApplicationCustom.getAppContext());
        }
        return id;
    }

    /** Changes text / flag / reminder (null = unchanged) of the mark with this increment id. */
    public static void updateMarkState(Element element, int incrementId, String text, Integer flag, Integer alarm) {
        ContentValues v = new ContentValues();
        if (text != null) {
            v.put("MRK_TEXT", DatabaseHelper.removeZeroChars(text));
        }
        if (flag != null) {
            v.put("MRK_FLAG", flag);
        }
        if (alarm != null) {
            v.put("MRK_REMINDER", alarm);
            v.put("MRK_NOTIFIED", 0);
        }
        v.put("MRK_DATE_MODIFY", now());
        v.put("MRK_SYNC", 1);
        DatabaseHelper.updateInDb("MARKS", v, "MRK_INCREMENT_ID=?", new String[]{String.valueOf(incrementId)});
        sendMark(incrementId);
        if (alarm != null) {
            rebuildAlarms(false, ApplicationCustom.getAppContext());
        }
    }

    /** Marks the mark deleted (order -1) and sends the deletion. */
    public static void deleteMarkByIncrement(Element element, int incrementId) {
        DatabaseHelper.safeExec("UPDATE MARKS SET MRK_ORDER=-1, MRK_SYNC=1, MRK_DATE_MODIFY=" + now() + " WHERE MRK_INCREMENT_ID=" + incrementId);
        int numId = DatabaseHelper.getOneInt("SELECT MRK_NUM_ID FROM MARKS WHERE MRK_INCREMENT_ID=" + incrementId, incrementId);
        sendRecord(PACKET_MARKS, 2, new int[]{numId}, null);
        postChanged();
    }

    public static void deleteMark(Element element, int incrementId) {
        deleteMarkByIncrement(element, incrementId);
    }

    public static void removeMark(Element element, int incrementId) {
        deleteMarkByIncrement(element, incrementId);
    }

    /** Sets the favourite state of mark (ser, num) and its link to a message. */
    public static void addFavoriteForElement(Element element, int serId, int numId, boolean favorite, SessionManager.IntPair linkKey,
                                             Object unused1, String linkType, Object unused2, Object unused3) {
        int id = incrementOf(serId, numId);
        if (id < 0) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("MRK_FAVORITE", favorite ? 1 : 0);
        if (linkKey != null) {
            v.put("MRK_LINK_SER_ID", linkKey.major);
            v.put("MRK_LINK_NUM_ID", linkKey.minor);
            v.put("MRK_KIND", 1);
        }
        if (linkType != null) {
            v.put("MRK_LINK_TYPE", linkType);
        }
        v.put("MRK_SYNC", 1);
        v.put("MRK_DATE_MODIFY", now());
        DatabaseHelper.updateInDb("MARKS", v, "MRK_INCREMENT_ID=?", new String[]{String.valueOf(id)});
        sendMark(id);
    }

    /** The mark (ser, num) linked to message (linkSer, linkNum) of linkType is no longer favourite. */
    public static void updateMarkSendStatus(Element element, int serId, int numId, int linkSer, int linkNum, String linkType) {
        int id = incrementOf(serId, numId);
        if (id < 0) {
            return;
        }
        DatabaseHelper.safeExec("UPDATE MARKS SET MRK_FAVORITE=0, MRK_SYNC=1, MRK_SEND_STATUS='unfavorite', MRK_DATE_MODIFY=" + now()
                + " WHERE MRK_INCREMENT_ID=" + id + " AND " + linkWhere(linkSer, linkNum, linkType));
        if ("msgs_with_user".equals(linkType)) {
            FavoriteStore.setStatus(ChatMessage.FAVORITES_FOLDER, linkSer, linkNum, 0); // the private message leaves the favourites folder too
        }
        sendMark(id);
    }

    /** Clears the favourite state of every mark linked to the message. */
    public static void clearFavoriteType(int linkSer, int linkNum, String linkType) {
        DatabaseHelper.safeExec("UPDATE MARKS SET MRK_FAVORITE=0, MRK_SYNC=1, MRK_DATE_MODIFY=" + now() + " WHERE " + linkWhere(linkSer, linkNum, linkType));
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT MRK_INCREMENT_ID FROM MARKS WHERE " + linkWhere(linkSer, linkNum, linkType));
            if (c != null && c.moveToFirst()) {
                do {
                    ids.add(c.getInt(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (int id : ids) {
            sendMark(id);
        }
        postChanged();
    }

    /** Stores the periodic reminder (schedule text) of mark (ser, num); an empty text removes it. */
    public static void saveMarkLinkForElement(Element element, int serId, int numId, String schedule) {
        AlarmTimes.ensureTable();
        String objectId = String.format("mark=%d:%d", serId, numId);
        if (TextUtils2.isBlank(schedule)) {
            DatabaseHelper.safeExec("DELETE FROM PERIODIC_REMINDERS WHERE PR_OBJECT_ID=" + QueryBuilder.quote(objectId) + " AND PR_OBJECT_TYPE='mark'");
        } else {
            long next = AlarmTimes.computeNextTime(schedule, System.currentTimeMillis());
            ContentValues v = new ContentValues();
            v.put("PR_OBJECT_ID", objectId);
            v.put("PR_OBJECT_TYPE", "mark");
            v.put("PR_ELEMENT_MINITEL", element == null ? "" : element.getTalvovanId());
            v.put("PR_CAPTION", DatabaseHelper.getOneString("SELECT MRK_TEXT FROM MARKS WHERE " + keyWhere(serId, numId), ""));
            v.put("PR_NEXT_LAUNCH_TIME", next);
            v.put("PR_LAST_LAUNCH_TIME", 0);
            v.put("PR_PERIODIC_VALUE", schedule);
            v.put("PR_PERIODIC_ENABLED", 1);
            DatabaseHelper.insertOrReplaceToDb("PERIODIC_REMINDERS", null, v);
        }
        rebuildAlarms(false, ApplicationCustom.getAppContext());
    }

    // ---------------------------------------------------------------- folders (type 13)

    public static ContactGroups getElementCatalog() {
        return ElementFactory.forType(13);
    }

    /** Creates a folder named name under parent (a folder, or the element the marks belong to) and returns it. */
    public static Element.ParentedElement createElementRecord(String name, Element parent) {
        int id = DatabaseHelper.getOneInt("SELECT MAX(EL_ID) FROM ELEMENTS WHERE EL_CAT_ID=13", 0) + 1;
        StringBuilder content = new StringBuilder();
        if (parent != null) {
            UrlParams.append(content, "parent", parent.getIdString());
        }
        ContentValues v = new ContentValues();
        v.put("EL_ID", id);
        v.put("EL_CAT_ID", 13);
        v.put("EL_NAME", DatabaseHelper.removeZeroChars(name));
        v.put("EL_DATE", now());
        v.put("EL_CONTENT", content.toString());
        v.put("EL_STATE", 0);
        DatabaseHelper.replaceToDb("ELEMENTS", null, v);
        sendRecord(PACKET_MARKS, 5, new int[]{id, parent == null ? 0 : parent.getId()}, name);
        postChanged();
        return (Element.ParentedElement) ElementFactory.getElement(id, 13);
    }

    private static void storeFolderParent(Element folder, Element parent) {
        StringBuilder content = new StringBuilder();
        if (parent != null) {
            UrlParams.append(content, "parent", parent.getIdString());
        }
        ContentValues v = new ContentValues();
        v.put("EL_CONTENT", content.toString());
        v.put("EL_DATE", now());
        DatabaseHelper.updateInDb("ELEMENTS", v, "EL_CAT_ID=13 AND EL_ID=?", new String[]{String.valueOf(folder.getId())});
        folder.loadFromDb();
        sendRecord(PACKET_MARKS, 6, new int[]{folder.getId(), parent == null ? 0 : parent.getId()}, null);
        postChanged();
    }

    /** Moves folder into target (a folder, or the element the marks belong to). */
    public static void moveFolder(Element.ParentedElement folder, Element target) {
        if (folder == null || folder == target) {
            return;
        }
        for (Element p = target; p != null && p.getType() == 13; p = p.getParent()) {
            if (p.equals(folder)) {
                return;
            }
        }
        storeFolderParent(folder, target);
    }

    public static void moveElement(Element.ParentedElement folder, Element.ParentedElement target) {
        moveFolder(folder, target);
    }

    /** Moves the mark into folder folderId (0 = top). */
    public static void setMarkFolder(Element element, int incrementId, int folderId) {
        DatabaseHelper.safeExec("UPDATE MARKS SET MRK_FOLDER_ID=" + folderId + ", MRK_SYNC=1, MRK_DATE_MODIFY=" + now()
                + " WHERE MRK_INCREMENT_ID=" + incrementId);
        sendMark(incrementId);
    }

    private static ArrayList<Element> subfolders(Element folder) {
        ArrayList<Element> result = new ArrayList<>();
        getElementCatalog().loadAll();
        for (Element e : getElementCatalog().getMap().values()) {
            if (e != null && !e.isStateDefault() && folder != null && folder.equals(e.getParent())) {
                result.add(e);
            }
        }
        return result;
    }

    /** (sub folders, marks) inside a folder, counted through all levels. */
    public static Point computeFolderSize(Element.ParentedElement folder) {
        Point p = new Point(0, 0);
        if (folder == null) {
            return p;
        }
        p.y += DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE " + ALIVE + " AND MRK_FOLDER_ID=" + folder.getId(), 0);
        for (Element sub : subfolders(folder)) {
            p.x++;
            Point inner = computeFolderSize((Element.ParentedElement) sub);
            p.x += inner.x;
            p.y += inner.y;
        }
        return p;
    }

    /** Deletes a folder with its sub folders and marks. */
    public static void deleteFolder(Element element, Element.ParentedElement folder) {
        if (folder == null) {
            return;
        }
        for (Element sub : subfolders(folder)) {
            deleteFolder(element, (Element.ParentedElement) sub);
        }
        DatabaseHelper.safeExec("UPDATE MARKS SET MRK_ORDER=-1, MRK_SYNC=1, MRK_DATE_MODIFY=" + now() + " WHERE MRK_FOLDER_ID=" + folder.getId());
        DatabaseHelper.safeExec("UPDATE ELEMENTS SET EL_STATE=1 WHERE EL_CAT_ID=13 AND EL_ID=" + folder.getId());
        folder.setStateDefault();
        sendRecord(PACKET_MARKS, 7, new int[]{folder.getId()}, null);
        postChanged();
    }

    /** Number of folders above this one. */
    public static int countNestedDepth(Element.ParentedElement folder) {
        int depth = 0;
        for (Element p = folder == null ? null : folder.getParent(); p != null && p.getType() == 13 && depth < 64; p = p.getParent()) {
            depth++;
        }
        return depth;
    }

    // ---------------------------------------------------------------- lists

    /**
     * Adds to list the folder rows the mark list shows inside node (the element itself or a folder): the folders
     * whose parent it is; folders the list already holds are skipped.
     */
    public static void appendMarks(Element node, List<SearchItem> list) {
        if (node == null || list == null) {
            return;
        }
        Element.ParentedElement parent = node.getType() == 13 ? (Element.ParentedElement) node : null;
        for (Element sub : subfolders(node)) {
            boolean listed = false;
            for (SearchItem item : list) {
                if (item != null && item.isOwned && item.categoryId == sub.getId()) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                list.add(new SearchItem(node, -1, sub.getDefaultTitle(), -1, -1, 0, 0, 0, sub.getId(), parent == null ? 0 : parent.getId(),
                        true, false, -1, -1));
            }
        }
    }

    /** Gives the items their stored order (marks) or list position (folders). */
    public static void assignSortPositions(Element node, List<SearchItem> items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            SearchItem item = items.get(i);
            if (item == null) {
                continue;
            }
            int stored = item.type > 0
                    ? DatabaseHelper.getOneInt("SELECT MRK_ORDER FROM MARKS WHERE MRK_INCREMENT_ID=" + item.type, -1) : -1;
            item.sortOrder = stored >= 0 ? stored : i;
        }
    }

    /** Stores the order of the marks as shown. */
    public static void saveMarkOrder(Element node, ArrayList<SearchItem> items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            SearchItem item = items.get(i);
            if (item != null && item.type > 0) {
                item.sortOrder = i;
                DatabaseHelper.safeExec("UPDATE MARKS SET MRK_ORDER=" + i + ", MRK_SYNC=1 WHERE MRK_INCREMENT_ID=" + item.type);
            }
        }
        sendRecord(PACKET_MARKS, 4, new int[]{node == null ? 0 : node.getType(), node == null ? 0 : node.getId(), items.size()}, null);
    }

    // ---------------------------------------------------------------- reads

    /** Mark info of the message in record. */
    public static MarkInfo getMarkInfo(MarkRecord record) {
        MarkInfo info = new MarkInfo();
        if (record == null || record.markKey == null) {
            return info;
        }
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT MRK_SER_ID, MRK_NUM_ID, MRK_FAVORITE FROM MARKS WHERE " + ALIVE + " AND "
                    + linkWhere(record.markKey.major, record.markKey.minor, record.type));
            if (c != null && c.moveToFirst()) {
                info.isMarked = true;
                info.markKey = new SessionManager.IntPair(c.getInt(0), c.getInt(1));
                info.isFavorite = c.getInt(2) > 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }

    /** The message the mark (ser, num) is linked to; null for unknown marks. */
    public static MarkRecord getMsgRecForMark(SessionManager.IntPair markKey) {
        if (markKey == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT MRK_LINK_SER_ID, MRK_LINK_NUM_ID, MRK_LINK_TYPE, MRK_DATA FROM MARKS WHERE "
                    + keyWhere(markKey.major, markKey.minor));
            if (c != null && c.moveToFirst()) {
                MarkRecord rec = new MarkRecord(c.getInt(0), c.getInt(1), c.getString(2));
                rec.url = c.getString(3);
                return rec;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /** Mark (ser, num) is on element (type, id) and linked to a message. */
    public static boolean isLinkedMark(int serId, int numId, int elementType, int elementId) {
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE " + keyWhere(serId, numId) + " AND MRK_EL_TYPE=" + elementType
                + " AND MRK_EL_ID=" + elementId + " AND MRK_LINK_SER_ID>0", 0) > 0;
    }

    public static boolean isFavorite(int serId, int numId) {
        return DatabaseHelper.getOneInt("SELECT MRK_FAVORITE FROM MARKS WHERE " + ALIVE + " AND " + keyWhere(serId, numId), 0) > 0;
    }

    /** A private message has a mark. */
    public static boolean isUserMessageMarked(int userId, int msgId) {
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE " + ALIVE + " AND " + linkWhere(userId, msgId, "msgs_with_user"), 0) > 0;
    }

    public static int getMarkColor(SessionManager.IntPair key) {
        return key == null ? 0 : DatabaseHelper.getOneInt("SELECT MRK_FLAG FROM MARKS WHERE " + keyWhere(key.major, key.minor), 0);
    }

    public static boolean hasReminder(SessionManager.IntPair key) {
        if (key == null) {
            return false;
        }
        return DatabaseHelper.getOneInt("SELECT MRK_REMINDER FROM MARKS WHERE " + keyWhere(key.major, key.minor), 0) > 0
                || getMarkPeriod(key.major, key.minor) != null;
    }

    /** Periodic reminder schedule of mark (ser, num), null when it has none. */
    public static String getMarkPeriod(int serId, int numId) {
        if (!DatabaseHelper.tableExists("PERIODIC_REMINDERS")) {
            return null;
        }
        String v = DatabaseHelper.getOneString("SELECT PR_PERIODIC_VALUE FROM PERIODIC_REMINDERS WHERE PR_OBJECT_TYPE='mark' AND PR_OBJECT_ID="
                + QueryBuilder.quote(String.format("mark=%d:%d", serId, numId)), null);
        return TextUtils2.isBlank(v) ? null : v;
    }

    public static String getAlarmText(int serId, int numId) {
        return getMarkPeriod(serId, numId);
    }

    /** 1 when a reminder notification of mark (ser, num) is shown, else 0. */
    public static int getMarkNotification(int serId, int numId) {
        try {
            NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || !SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
                return 0;
            }
            String marker = String.format("objid=mark=%d:%d,", serId, numId);
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                String tag = sbn == null ? null : sbn.getTag();
                if (tag != null && tag.contains(marker)) {
                    return 1;
                }
            }
        } catch (Exception e) {
            AppLog.logWarning("MARKS", "notification check: " + e.getMessage());
        }
        return 0;
    }

    // ---------------------------------------------------------------- flags and pickers

    public static int getFlagAt(int position) {
        return position >= 0 && position < FLAG_ORDER.length ? FLAG_ORDER[position] : 0;
    }

    public static int getFlagPosition(int flag) {
        for (int i = 0; i < FLAG_ORDER.length; i++) {
            if (FLAG_ORDER[i] == flag) {
                return i;
            }
        }
        return 0;
    }

    public static int getMarkType(int position) {
        return getFlagAt(position);
    }

    public static int toSortType(int position) {
        return getFlagAt(position);
    }

    public static int toAccessType(int flag) {
        return getFlagPosition(flag);
    }

    // ---------------------------------------------------------------- reminders

    /**
     * Shows the notifications of due mark reminders and periodic reminders and sets the alarm for the next
     * one. Each mark reminder is shown once (force is kept for the callers).
     */
    public static void rebuildAlarms(boolean force, Context context) {
        long nowMillis = System.currentTimeMillis();
        int now = (int) (nowMillis / 1000L);
        NotificationManager nm = context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT MRK_SER_ID, MRK_NUM_ID, MRK_EL_TYPE, MRK_EL_ID, MRK_TEXT, MRK_INCREMENT_ID FROM MARKS WHERE "
                    + ALIVE + " AND MRK_REMINDER>0 AND MRK_REMINDER<=" + now + " AND MRK_NOTIFIED=0");
            if (c != null && c.moveToFirst()) {
                do {
                    Element element = ElementFactory.obtain(c.getInt(3), c.getInt(2));
                    String objectId = String.format("mark=%d:%d", c.getInt(0), c.getInt(1));
                    AlarmTimes.showNotification(nm, objectId, "mark", element == null ? "" : element.getTalvovanId(),
                            TextUtils2.defaultIfNull(c.getString(4), ""), true);
                    DatabaseHelper.safeExec("UPDATE MARKS SET MRK_NOTIFIED=1 WHERE MRK_INCREMENT_ID=" + c.getInt(5));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("MARKS", "rebuildAlarms", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        long nextPeriodic = 0;
        if (DatabaseHelper.tableExists("PERIODIC_REMINDERS")) {
            AlarmTimes.processDueReminders(nowMillis);
            nextPeriodic = DatabaseHelper.getOneInt("SELECT MIN(PR_NEXT_LAUNCH_TIME) FROM PERIODIC_REMINDERS WHERE PR_PERIODIC_ENABLED>0"
                    + " AND PR_NEXT_LAUNCH_TIME>" + now, 0);
        }
        int nextMark = DatabaseHelper.getOneInt("SELECT MIN(MRK_REMINDER) FROM MARKS WHERE " + ALIVE + " AND MRK_REMINDER>" + now, 0);
        long next = nextMark > 0 ? nextMark : 0;
        if (nextPeriodic > now && (next == 0 || nextPeriodic < next)) {
            next = nextPeriodic;
        }
        if (next > 0) {
            Alarmer.setAlarmAt((int) next);
        }
        EventBus.post(60);
    }

    /** Requests the marks changed since the last stored one (all with onDisk). */
    public static void scheduleSync(boolean onDisk) {
        int last = onDisk ? 0 : DatabaseHelper.getOneInt("SELECT MAX(MRK_DATE_MODIFY) FROM MARKS", 0);
        sendRecord(PACKET_MARKS, 3, new int[]{last}, null);
        postChanged();
    }

    // ---------------------------------------------------------------- records from the server

    /**
     * Command 1 = mark: ser, num, owner, element type, element id, kind, created, modified, order, flag,
     * reminder, folder, link ser, link num, favourite; then text and link type. Command 2 = deleted: ser, num.
     */
    @Override
    protected void processPacket(SessionManager.NetRecord record, ImageBuffer buffer) throws IOException {
        int command = buffer.readInt();
        if (command == 1) {
            int[] f = new int[15];
            for (int i = 0; i < f.length; i++) {
                f[i] = buffer.readInt();
            }
            String text = readText(buffer);
            String linkType = readText(buffer);
            int id = incrementOf(f[0], f[1]);
            boolean reminderChanged = id <= 0
                    || DatabaseHelper.getOneInt("SELECT MRK_REMINDER FROM MARKS WHERE " + keyWhere(f[0], f[1]), 0) != f[10];
            ContentValues v = new ContentValues();
            v.put("MRK_SER_ID", f[0]);
            v.put("MRK_NUM_ID", f[1]);
            v.put("MRK_INCREMENT_ID", id > 0 ? id : nextIncrementId());
            v.put("MRK_OWNER_ID", f[2]);
            v.put("MRK_EL_TYPE", f[3]);
            v.put("MRK_EL_ID", f[4]);
            v.put("MRK_KIND", f[5]);
            v.put("MRK_DATE_CREATE", f[6]);
            v.put("MRK_DATE_MODIFY", f[7]);
            v.put("MRK_SYNC", 0);
            v.put("MRK_ORDER", f[8]);
            v.put("MRK_FLAG", f[9]);
            v.put("MRK_REMINDER", f[10]);
            v.put("MRK_FOLDER_ID", f[11]);
            v.put("MRK_LINK_SER_ID", f[12]);
            v.put("MRK_LINK_NUM_ID", f[13]);
            v.put("MRK_FAVORITE", f[14]);
            v.put("MRK_TEXT", DatabaseHelper.removeZeroChars(text));
            v.put("MRK_LINK_TYPE", linkType);
            if (reminderChanged) {
                v.put("MRK_NOTIFIED", 0);
            }
            if (id > 0) {
                DatabaseHelper.updateInDb("MARKS", v, "MRK_INCREMENT_ID=?", new String[]{String.valueOf(id)});
            } else {
                DatabaseHelper.insertOrReplaceToDb("MARKS", null, v);
            }
        } else if (command == 2) {
            int serId = buffer.readInt();
            int numId = buffer.readInt();
            DatabaseHelper.safeExec("UPDATE MARKS SET MRK_ORDER=-1, MRK_SYNC=0 WHERE " + keyWhere(serId, numId));
        }
    }

    @Override
    protected void processingDone() {
        rebuildAlarms(false, ApplicationCustom.getAppContext());
    }
}
