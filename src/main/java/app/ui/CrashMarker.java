package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import ru.talvovan.app_288000054297.ApplicationCustom;

/**
 * Marks the long operations running now (uploads, update download, queued jobs) in the preferences, so that
 * after a crash the next start can tell what was going on; CrashHandler stores the crash with them.
 */
public class CrashMarker {

    private static final String PREFS = "crash_marker";
    private static final String KEY_RUNNING = "running";
    private static final String KEY_CRASH = "last_crash";

    private static final ArrayList<String> running = new ArrayList<String>();

    private static SharedPreferences prefs(Context context) {
        Context c = context != null ? context : ApplicationCustom.getAppContext();
        return c != null ? c.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    private static void save() {
        SharedPreferences p = prefs(null);
        if (p == null) return;
        String value;
        synchronized (running) {
            value = android.text.TextUtils.join("\n", running);
        }
        p.edit().putString(KEY_RUNNING, value).apply();
    }

    /** Marks an operation as running. */
    public static void mark(String operation) {
        if (operation == null) operation = "(unnamed)";
        synchronized (running) {
            running.add(operation);
        }
        save();
    }

    /** The operation ended. */
    public static void unmark(String operation) {
        synchronized (running) {
            running.remove(operation);
        }
        save();
    }

    /** The last marked operation ended. */
    public static void markEnd() {
        synchronized (running) {
            if (!running.isEmpty()) running.remove(running.size() - 1);
        }
        save();
    }

    /** Nothing runs any more. */
    public static void clear() {
        synchronized (running) {
            running.clear();
        }
        save();
    }

    public static void begin(String operation) { mark(operation); }
    public static void end(String operation) { unmark(operation); }
    public static void markStart(String operation) { mark(operation); }
    public static void showProgress(String operation) { mark(operation); }
    public static void hideProgress() { markEnd(); }

    /** The update download (or another owner object) ended: forgets the operations it marked. */
    public static void unmark(Object owner) {
        markEnd();
    }

    public static void markJobStart(Runnable job) {
        mark("job " + (job != null ? job.getClass().getName() : "null"));
    }

    public static void markJobEnd(Runnable job) {
        unmark("job " + (job != null ? job.getClass().getName() : "null"));
    }

    /** The operations marked as running (from the preferences: also those of a crashed run). */
    public static String getRunning() {
        SharedPreferences p = prefs(null);
        return p != null ? p.getString(KEY_RUNNING, "") : "";
    }

    /** Stores a crash with the operations that were running; kept until the next crash. */
    public static void recordCrash(Context context, Throwable error) {
        SharedPreferences p = prefs(context);
        if (p == null) return;
        StringWriter sw = new StringWriter();
        if (error != null) error.printStackTrace(new PrintWriter(sw));
        String text = String.format("time=%d\nrunning=%s\n%s", System.currentTimeMillis(), getRunning(), sw.toString());
        p.edit().putString(KEY_CRASH, text).commit();
    }

    public static String getLastCrash() {
        SharedPreferences p = prefs(null);
        return p != null ? p.getString(KEY_CRASH, "") : "";
    }
}
