package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Map;
import java.util.UUID;

import app.sections.DatabaseHelper;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.utils.SenderAnswerForPushWorker;
import ru.talvovan.app_288000054297.utils.ServerRequestTokenWorker;

/**
 * Push messages: the FCM token and its registration on the server (ServerRequestTokenWorker), the routing of
 * a received push to PushNotifier / UrlPushNotifier, and the delivery answer for a handled push
 * (SenderAnswerForPushWorker). Push data keys: action, operation, tag, title, text (or message), next_action
 * (the id to answer), msg_id, msg_type, type, notif_center ("1" for notification-centre pushes); a
 * notification part comes in as notificationTagValue / notificationTitleValue / notificationBodyValue.
 */
public class PushTracker {

    private static final String PREFS = "push_tracker";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LAST_TOKEN = "last_token";
    private static final String KEY_REGISTER_TIME = "register_time";

    private static SharedPreferences prefs() {
        Context c = ApplicationCustom.getAppContext();
        return c != null ? c.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    private static String read(String key) {
        SharedPreferences p = prefs();
        return p != null ? p.getString(key, "") : "";
    }

    // ---- token

    /** The current FCM token ("" if none). */
    public static String getToken() {
        return read(KEY_TOKEN);
    }

    /** The token registered before the current one (sent so the server can replace it). */
    public static String getTokenType() {
        return read(KEY_LAST_TOKEN);
    }

    /** The sender id the token belongs to. */
    public static String getTokenParams() {
        return getSenderId();
    }

    /** The FCM sender (project number) from the "PUSH" settings element. */
    public static String getSenderId() {
        try {
            String id = DatabaseHelper.extractParam("PUSH", "sender_id", "");
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Address of upstream messages to the app's FCM sender. */
    public static String getTrackerId() {
        return getSenderId() + "@fcm.googleapis.com";
    }

    /** Stores a new token; the previous one is kept as the last token. */
    public static void saveToken(String token) {
        SharedPreferences p = prefs();
        if (p == null) return;
        String current = p.getString(KEY_TOKEN, "");
        SharedPreferences.Editor ed = p.edit();
        if (current.length() > 0 && !current.equals(token)) {
            ed.putString(KEY_LAST_TOKEN, current);
        }
        ed.putString(KEY_TOKEN, token != null ? token : "").apply();
    }

    /** When the token was registered on the server (ms, 0 after unregistering). */
    public static void saveRegisterTime(long time) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putLong(KEY_REGISTER_TIME, time).apply();
    }

    public static long getRegisterTime() {
        SharedPreferences p = prefs();
        return p != null ? p.getLong(KEY_REGISTER_TIME, 0L) : 0L;
    }

    /** Forgets the token (it stays as the last token, to be unregistered). */
    public static void clear() {
        SharedPreferences p = prefs();
        if (p == null) return;
        String current = p.getString(KEY_TOKEN, "");
        SharedPreferences.Editor ed = p.edit();
        if (current.length() > 0) ed.putString(KEY_LAST_TOKEN, current);
        ed.putString(KEY_TOKEN, "").putLong(KEY_REGISTER_TIME, 0L).apply();
    }

    // ---- registration on the server

    private static void enqueueTokenRequest(Context context, boolean register, String token, String lastToken) {
        Context c = context != null ? context.getApplicationContext() : ApplicationCustom.getAppContext();
        if (c == null) return;
        Data input = new Data.Builder()
                .putBoolean("register_token", register)
                .putString("token", token)
                .putString("last_token", lastToken)
                .putBoolean("on_device_boot", false)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServerRequestTokenWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(ServerRequestTokenWorker.getWorkTag())
                .build();
        WorkManager.getInstance(c).enqueueUniqueWork(ServerRequestTokenWorker.getWorkTag(), ExistingWorkPolicy.REPLACE, request);
    }

    /** Registers the current token on the server. */
    public static void registerPush(Context context, String reason) {
        String token = getToken();
        AppLog.logInfo("PushKeep", "registerPush " + reason + (token.length() == 0 ? " (no token)" : ""));
        if (token.length() == 0) return;
        enqueueTokenRequest(context, true, token, getTokenType());
    }

    /** Removes the token (the current or the last one) from the server. */
    public static void unregisterPush(Context context) {
        String token = getToken().length() > 0 ? getToken() : getTokenType();
        if (token.length() == 0) return;
        enqueueTokenRequest(context, false, token, token);
    }

    /** Brings the server registration in line: registers a current token, else unregisters the last one. */
    public static void update(Context context) {
        if (getToken().length() > 0) {
            registerPush(context, "update");
        } else if (getTokenType().length() > 0) {
            unregisterPush(context);
        }
    }

    // ---- received pushes

    private static String first(Map<String, String> data, String... keys) {
        for (String k : keys) {
            String v = data.get(k);
            if (v != null && v.length() > 0) return v;
        }
        return null;
    }

    private static int number(Map<String, String> data, String key) {
        String v = data.get(key);
        if (v == null) return -1;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Hands a received push to the notifier it belongs to. */
    public static void dispatchPushData(Map<String, String> data, Context context) {
        if (data == null || data.isEmpty()) return;
        String action = first(data, "action", "operation");
        String operation = first(data, "operation", "action");
        String tag = first(data, "tag", "notificationTagValue");
        String title = first(data, "title", "notificationTitleValue");
        String text = first(data, "text", "message", "notificationBodyValue");
        String nextAction = data.get("next_action");
        boolean notifCenter = "1".equals(data.get("notif_center"));
        if (UrlPushNotifier.isPushMessage(action, notifCenter, tag)) {
            UrlPushNotifier.handlePush(action, operation, tag, title, text, data, context);
        } else {
            PushNotifier.handlePushMessage(nextAction, number(data, "msg_id"), number(data, "msg_type"),
                    number(data, "type"), action, tag, title, text, data, context);
        }
    }

    /**
     * A push was handled: answers the push nextAction names (its message id) with a delivery message;
     * failed marks an answer that reports the push as not shown.
     */
    public static void finishPush(String nextAction, Context context, boolean failed) {
        if (nextAction == null || nextAction.length() == 0) return;
        Context c = context != null ? context.getApplicationContext() : ApplicationCustom.getAppContext();
        if (c == null) return;
        Data input = new Data.Builder()
                .putString("message_id", UUID.randomUUID().toString())
                .putString("original_message_id", nextAction)
                .putBoolean("failed", failed)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SenderAnswerForPushWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(c).enqueue(request);
    }
}
