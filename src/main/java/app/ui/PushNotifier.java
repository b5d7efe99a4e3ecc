/*
 * Turns incoming push payloads into stored push rows and system notifications. handlePushMessage
 * is the entry point. An unread-counter push, whose tag equals unreadCountKey(), either clears
 * notifications or schedules a ShowNotificationTask. A type 4 "notify" push is stored by
 * addPushMessage, and a type 1542 "notify" push marks a message read. Those two paths end in
 * notifyUser, which queues a RefreshTask on JobQueue to resync subscribers. Most paths end by
 * calling PushTracker.finishPush with the next action. Per-sender state lives in the
 * DbQueries.ChatIds table, and loadUserInfo rebuilds it as a UserPushInfo.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import app.apps.MessageSubscriber;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;

public class PushNotifier {
    /**
     * -1 means not yet seeded. The first call to nextNotificationId() seeds it from the stored
     * maximum.
     */
    private static volatile int nextNotificationId = -1;

    /**
     * Runs on JobQueue. It does nothing once user authentication has failed. Otherwise it resyncs
     * all message subscribers and, when refreshAfter is set, reports the push action as finished.
     */
    private static class RefreshTask implements Runnable {
        private int userId;
        private String action;
        private Context context;
        private boolean refreshAfter;

        public RefreshTask(int userId, String action, Context context, boolean refreshAfter) {
            this.userId = userId;
            this.action = action;
            this.context = context;
            this.refreshAfter = refreshAfter;
        }

        @Override
        public void run() {
            if (SessionManager.isUserAuthFailed()) {
                return;
            }
            MessageSubscriber.resyncAll();
            if (this.refreshAfter) {
                PushTracker.finishPush(this.action, this.context, false);
            }
        }
    }

    /**
     * Collects one sender's pending pushes. messagesByKey maps SessionManager.pack(msgId, msgType)
     * to the message text, so each message is counted once. msgCount, maxMsgTime and the last
     * msgId and msgType follow the rows added.
     */
    public static class UserPushInfo {
        public int maxMsgTime = 1;
        public int msgCount = 0;
        public int notificationId = -1;
        public String senderName = "";
        public int userId = 0;
        public int msgId = 0;
        public int msgType = 0;
        public HashMap<Long, String> messagesByKey = new HashMap<>();
    }

    /**
     * Shows the unread-counter notification from the pushed title and text. Tapping it opens
     * ContactsMainMenuActivity carrying the push's own_url.
     */
    private static class ShowNotificationTask implements Runnable {
        private String tag;
        private String title;
        private String text;
        private String nextAction;
        private String ownUrl;
        private boolean isNewMessage;
        private Context context;
        private boolean refresh;

        public ShowNotificationTask(String tag, String title, String text, String nextAction, String ownUrl, Context context, boolean isNew, boolean refresh) {
            this.tag = tag;
            this.title = title;
            this.text = text;
            this.nextAction = nextAction;
            this.ownUrl = ownUrl;
            this.isNewMessage = isNew;
            this.context = context;
            this.refresh = refresh;
        }

        /**
         * Loads the drawable for getIconResId() and converts it to a bitmap. A load failure is
         * logged, and toBitmap then receives a null drawable.
         */
        public Bitmap buildLargeIcon() {
            Bitmap largeIcon = null;
            int iconId = getIconResId();
            if (iconId >= 0) {
                Context context = this.context;
                Drawable drawable = null;
                try {
                    drawable = ImageUtils.loadDrawable(context, iconId);
                } catch (Exception exception) {
                    AppLog.logException(exception);
                }
                largeIcon = ImageUtils.toBitmap(drawable, "pwu", false);
            }
            return largeIcon;
        }

        /**
         * Defaults to the app notification icon. For the unassigned section type it looks up
         * vmg_branded_application_icon by name, then branded_application_icon_original. It keeps
         * the default if neither gives a positive id or the lookup throws.
         */
        public int getIconResId() {
            int iconResId = R.drawable.vmg_app_icon_for_notifications;
            if (SectionSeeder.isUnassignedType()) {
                try {
                    if (this.context != null) {
                        int iconResId1 = ResourceHelper.getDrawableId(this.context, "vmg_branded_application_icon");
                        if (iconResId1 <= 0) {
                            iconResId1 = ResourceHelper.getDrawableId(this.context, "branded_application_icon_original");
                        }
                        if (iconResId1 > 0) {
                            iconResId = iconResId1;
                        }
                    }
                } catch (Exception exception) {
                }
            }
            return iconResId;
        }

        @Override
        public void run() {
            if (SessionManager.isUserAuthFailed()) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            NotificationCompat.Builder notificationBuilder;
            // From Android 8.0, notifications need a channel. New content uses the channel for key
            // -200, and other updates use the one for key -300.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (this.isNewMessage) {
                    notificationBuilder = new NotificationCompat.Builder(this.context, NotificationChannels.getChannelId(-200, false));
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this.context, NotificationChannels.getChannelId(-300, true));
                }
            } else {
                notificationBuilder = new NotificationCompat.Builder(this.context);
            }
            // The tint is black for the Rvs and InnerCom section types and #6C7496 for all others.
            String smallIconTint = "#000000";
            boolean useDarkTint = SectionSeeder.isRvsType() || SectionSeeder.isInnerComType();
            if (!useDarkTint) {
                smallIconTint = "#6C7496";
            }
            notificationBuilder.setLargeIcon(this.buildLargeIcon()).setSmallIcon(this.getIconResId()).setColor(Color.parseColor(smallIconTint)).setContentTitle(this.title).setContentText(this.text);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // Before Android 8.0, sound, vibration and lights are set on each notification, and
            // here only for new content. From 8.0 on, the channel controls them.
            if (this.isNewMessage && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
            }
            Intent contactsMainMenuActivityIntent;
            contactsMainMenuActivityIntent = new Intent(this.context, ContactsMainMenuActivity.class);
            BundleUtils.putStringExtra(contactsMainMenuActivityIntent, "own_url", ownUrl);
            contactsMainMenuActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means these notifications share one
            // PendingIntent, whose own_url extra is replaced by the latest one. Newer Android
            // versions require an explicit mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, contactsMainMenuActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);
            Notification notification = notificationBuilder.build();
            NotificationDispatcher.decorateNotification(this.context, notification.contentView, this.getIconResId(), this.getIconResId());
            // Posted under the push tag with id 0, so a later unread-counter push with the same
            // tag replaces this notification instead of adding a second one.
            notificationManager.notify(this.tag, 0, notification);
            if (this.refresh) {
                PushTracker.finishPush(this.nextAction, this.context, false);
            }
        }
    }

    /**
     * Stores one pushed message for a sender and triggers a refresh if it is new. A negative id,
     * an empty action or a negative message key returns without finishing the push. A message
     * already in the main database or already in the push table finishes the push at once and adds
     * nothing.
     */
    public static void addPushMessage(int userId, int msgTime, String pushAction, int msgId, int msgType, String message, String senderName, Context context) {
        if (userId < 0) {
            return;
        }
        if (pushAction == null || pushAction.length() == 0) {
            return;
        }
        if (msgId < 0 || msgType < 0) {
            return;
        }
        if (DbQueries.ElementQueries.isInMainDb(msgId, msgType)) {
            AppLog.logWarning("UMPUSHC", "addUserMessageFromPush:!no need to add push - msg is already received from server!");
            PushTracker.finishPush(pushAction, context, false);
            return;
        }
        if (DbQueries.ChatIds.containsMessage(msgId, msgType)) {
            AppLog.logWarning("UMPUSHC", "addUserMessageFromPush:!no need to add push - msg is already received from push!");
            PushTracker.finishPush(pushAction, context, false);
            return;
        }
        // Reuses the sender's existing notification id so all their messages share one
        // notification. A negative result means the sender has no row, and a new id is taken.
        int notificationId = DbQueries.ChatIds.findNotificationId(userId);
        boolean added = false;
        if (notificationId < 0) {
            notificationId = nextNotificationId();
        }
        BitFlags bitFlags = new BitFlags();
        bitFlags.setFlag(true);
        // Loaded before insertMessage, so the info holds only earlier rows and the new key is
        // checked against them.
        UserPushInfo pushInfo = loadUserInfo(userId);
        DbQueries.ChatIds.insertMessage(msgId, msgType, userId, msgTime, bitFlags.toInt(), message, notificationId, senderName);
        Long key = SessionManager.pack(msgId, msgType);
        if (pushInfo != null) {
            // A key already present leaves added false, and the push is finished without a new
            // notification.
            if (pushInfo.messagesByKey.get(key) == null) {
                pushInfo.messagesByKey.put(key, message);
                ++pushInfo.msgCount;
                if (msgTime > pushInfo.maxMsgTime) {
                    pushInfo.maxMsgTime = msgTime;
                }
                added = true;
            }
        } else {
            pushInfo = new UserPushInfo();
            pushInfo.maxMsgTime = msgTime;
            pushInfo.userId = userId;
            pushInfo.notificationId = notificationId;
            pushInfo.msgCount = 1;
            pushInfo.senderName = senderName;
            pushInfo.messagesByKey.put(key, message);
            added = true;
        }
        pushInfo.msgId = msgId;
        pushInfo.msgType = msgType;
        // pushInfo is used only to decide whether to notify. The stored state is the row inserted
        // above.
        if (added) {
            notifyUser(userId, pushAction, context);
        } else {
            PushTracker.finishPush(pushAction, context, false);
        }
    }

    public static void notifyUser(int userId, String nextAction, Context context) {
        postNotification(userId, nextAction, context, true);
    }

    /**
     * Returns early only when userId is negative and the action is empty, or when the dispatcher
     * has key (1, userId, 2) postponed. On those returns finishPush is not called here. Otherwise
     * a RefreshTask is queued with no delay.
     */
    public static void postNotification(int userId, String nextAction, Context context, boolean refresh) {
        if (userId < 0 && (nextAction == null || nextAction.length() == 0)) {
            return;
        }
        if (NotificationDispatcher.isPostponedByKey(1, userId, 2)) {
            return;
        }
        JobQueue.schedule(new RefreshTask(userId, nextAction, context, refresh), 0, context);
    }

    /**
     * Synchronized so that concurrent callers get different ids. With an empty table, queryInt
     * gives -1, the counter is seeded with 1000 and the first id is 1001, then 1002. With a stored
     * maximum of 1500, the next id is 1501.
     */
    public static synchronized int nextNotificationId() {
        if (nextNotificationId < 0) {
            nextNotificationId = DatabaseHelper.queryInt(DbQueries.ChatIds.maxNotificationIdQuery(), -1);
            if (nextNotificationId <= 0) {
                nextNotificationId = 1000;
            }
        }
        ++nextNotificationId;
        return nextNotificationId;
    }

    /**
     * With an Rvs id of 7 this gives "7_userunreadmessagesvalue". The value is compared with the
     * push tag and pull fields.
     */
    public static String unreadCountKey() {
        return String.format("%d_%s", NetClient.getRvsIdOrDefault(), "userunreadmessagesvalue");
    }

    /**
     * Returns null when the sender has no rows. Columns are read by index: 0 message id, 1 type, 3
     * time, 5 text, 6 notification id, 7 fault flag, 8 sender name. Rows with a nonzero column 7
     * set the notification id and name but are not counted. The last row read decides
     * notificationId and senderName. The cursor is closed in finally even if a read throws.
     */
    public static UserPushInfo loadUserInfo(int userId) {
        UserPushInfo info = null;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(DbQueries.ChatIds.selectByUserQuery(userId));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                while (true) {
                    if (info == null) {
                        info = new UserPushInfo();
                    }
                    int fault = cursor.getInt(7);
                    String senderName = cursor.getString(8);
                    int notificationId = cursor.getInt(6);
                    if (fault == 0) {
                        int mid = cursor.getInt(0);
                        int mtid = cursor.getInt(1);
                        int mtime = cursor.getInt(3);
                        String oid = cursor.getString(5);
                        ++info.msgCount;
                        Long key = SessionManager.pack(mid, mtid);
                        info.messagesByKey.put(key, oid);
                        // maxMsgTime starts at 1, so only a row time above 1 replaces it.
                        if (mtime > info.maxMsgTime) {
                            info.maxMsgTime = mtime;
                        }
                        info.msgId = mid;
                        info.msgType = mtid;
                    }
                    info.notificationId = notificationId;
                    info.senderName = senderName;
                    info.userId = userId;
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * True in the three cases handlePushMessage acts on: type 4 or 1542 with action "notify", or
     * an unread-counter key. Here the key is checked against pull, while handlePushMessage checks
     * tag.
     */
    public static boolean isNotifyPush(int type, String action, String pull) {
        return (type == 4 && action != null && action.equals("notify")) || (type == 1542 && action != null && action.equals("notify")) || (pull != null && pull.equals(unreadCountKey()));
    }

    /**
     * Takes the user and addressee from columns 2 and 3 of the push table. If there is no row, it
     * falls back to the main message table, and the addressee stays 0. It then removes the push
     * row, records the server change time, writes a read mark and refreshes that user.
     */
    public static void markMessageReadFromPush(String action, int msgId, int msgType, int msgTime, Context context) {
        if (msgId < 0 || msgType < 0) {
            AppLog.logError("UMPUSHC", String.format("markUserMessageAsReadFromPush:!no need to remove push - wrong %d:%d!", msgId, msgType));
            AppLog.logService(String.format("!no need to remove push - wrong %d:%d!", msgId, msgType));
            return;
        }
        int userId = -1;
        int addresseeId = 0;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(DbQueries.ChatIds.selectByMessageQuery(msgId, msgType));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                userId = cursor.getInt(2);
                addresseeId = cursor.getInt(3);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (userId <= 0) {
            AppLog.logInfo("UMPUSHC", String.format("markUserMessageAsReadFromPush:no msg %d:%d in push table", msgId, msgType));
            userId = DbQueries.ElementQueries.findUserIdForMessage(msgId, msgType);
        }
        if (userId <= 0) {
            AppLog.logWarning("UMPUSHC", String.format("markUserMessageAsReadFromPush:!no user in push/msgs for msg %d:%d!", msgId, msgType));
            AppLog.logService(String.format("markUserMessageAsReadFromPush:!no user for %d:%d", msgId, msgType));
            return;
        }
        boolean in_main_db = DbQueries.ElementQueries.isInMainDb(msgId, msgType);
        AppLog.logInfo("UMPUSHC", String.format("markUserMessageAsReadFromPush:remove push for u=%d in_main_db=%s", userId, String.valueOf(in_main_db)));
        AppLog.logService(String.format("remove push for u=%d in_main_db=%s", userId, String.valueOf(in_main_db)));
        // A message already in the main database has its push row deleted directly. Otherwise
        // removeMessage handles it.
        if (in_main_db) {
            DatabaseHelper.exec(DbQueries.ChatIds.deleteByMessageQuery(msgId, msgType));
        } else {
            DbQueries.ChatIds.removeMessage(msgId, msgType);
        }
        SessionManager.logServerModTime(msgTime, String.format("mrPush %d:%d u=%d", msgId, msgType, userId));
        // If the query throws, maxOpId stays 1 and the read mark uses 2. With a stored maximum of
        // 41, the new operation id is 42.
        int maxOpId = 1;
        try {
            String maxOpIdQuery = String.format("SELECT MAX(%s) FROM %s", "OPERATION_INCREMENT_ID", "MSGS");
            maxOpId = DatabaseHelper.queryInt(maxOpIdQuery, 1);
        } catch (Exception exception) {
        }
        DatabaseHelper.exec(DbQueries.ElementQueries.markReadQuery(userId, addresseeId, 1, 2, msgTime, maxOpId + 1));
        notifyUser(userId, action, context);
    }

    /**
     * jsonExtra is read without a null check on the unread-counter and type 4 paths, so callers
     * must pass a map. Types other than 4 and 1542, or actions other than "notify", do nothing
     * here.
     */
    public static void handlePushMessage(String nextAction, int msgId, int msgType, int type, String action, String tag, String title, String text, Map<String, String> jsonExtra, Context context) {
        if (tag != null && tag.equals(unreadCountKey())) {
            // Notifications 1 and 100 are cancelled for every unread-counter push, before its
            // flags are read.
            NotificationDispatcher.cancelNotificationById(1);
            NotificationDispatcher.cancelNotificationById(100);
            // Flags match "true" without regard to case. A missing value counts as false.
            boolean everythingRead = TextUtils2.defaultIfNull(jsonExtra.get("everythingRead"), "false").toLowerCase().equals("true");
            boolean addedSomethingNew = TextUtils2.defaultIfNull(jsonExtra.get("addedSomethingNew"), "false").toLowerCase().equals("true");
            int timerecv = TextUtils2.parseIntOrDefault(jsonExtra.get("timerecv"), -1);
            String own_url = TextUtils2.defaultIfNull(jsonExtra.get("own_url"), "");
            if (everythingRead) {
                NotificationDispatcher.cancelNotificationByTag(tag);
                PushTracker.finishPush(nextAction, context, false);
                return;
            }
            title = TextUtils2.toUtf8(title);
            text = TextUtils2.toUtf8(text);
            JobQueue.schedule(new ShowNotificationTask(tag, title, text, nextAction, own_url, context, addedSomethingNew, true), 0, context);
            return;
        }
        String tag_id = null;
        if (type == 4 && action != null && action.equals("notify")) {
            int senderId = TextUtils2.parseIntOrDefault(jsonExtra.get("senderid"), -1);
            int timerecv = TextUtils2.parseIntOrDefault(jsonExtra.get("timerecv"), -1);
            String message = TextUtils2.defaultIfNull(jsonExtra.get("message"), "");
            message = TextUtils2.toUtf8(message);
            // The stored text is JSON built from the sender id, the value 2 and the message, not
            // the raw message.
            JsonUtils.Builder jsonBuilder = new JsonUtils.Builder();
            jsonBuilder.add(senderId, 2, message);
            String dummyJson = jsonBuilder.build();
            String senderName = TextUtils2.defaultIfNull(jsonExtra.get("sendername"), "");
            senderName = TextUtils2.toUtf8(senderName);
            tag_id = String.format("addUserMessageFromPush u->%d msg->%d:%d", senderId, msgId, msgType);
            AppLog.logInfo("UMPUSHC", tag_id);
            // A missing timerecv is passed as -1, and a missing senderid as -1, which
            // addPushMessage rejects.
            addPushMessage(senderId, timerecv, nextAction, msgId, msgType, dummyJson, senderName, context);
        } else if (type == 1542 && action != null && action.equals("notify")) {
            tag_id = String.format("removeUserMessageFromPush msg->%d:%d", msgId, msgType);
            int timechange = TextUtils2.parseIntOrDefault(jsonExtra.get("timechange"), 0);
            AppLog.logInfo("UMPUSHC", tag_id);
            markMessageReadFromPush(nextAction, msgId, msgType, timechange, context);
        }
    }

    /**
     * Cancels one notification id per push-table row, from column 0. The manager is fetched once,
     * on the first row. The rows themselves stay in the table.
     */
    public static void removeAllPushNotifications() {
        final String tag = "UMPUSHC";
        AppLog.logInfo(tag, "removeAllPushNotifications start");
        Cursor cursor = null;
        NotificationManager notificationManager = null;
        try {
            cursor = DatabaseHelper.rawQuery(DbQueries.ChatIds.selectAllQuery());
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                while (true) {
                    int id_n = cursor.getInt(0);
                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    }
                    AppLog.logInfo(tag, "removeAllPushNotifications cancel id=" + String.valueOf(id_n));
                    notificationManager.cancel(id_n);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.logInfo(tag, "removeAllPushNotifications end");
    }

    /**
     * Cancels the sender's stored notification id, found through loadUserInfo. It logs a warning
     * when the sender has no rows.
     */
    public static void removeNotificationForUser(int userId) {
        final String tag = "UMPUSHC";
        AppLog.logInfo(tag, "removeNotificationForUser id=" + String.valueOf(userId));
        UserPushInfo info = loadUserInfo(userId);
        if (info != null) {
            NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(info.notificationId);
        } else {
            AppLog.logWarning(tag, "removeNotificationForUser no userinfo for id=" + String.valueOf(userId));
        }
    }
}
