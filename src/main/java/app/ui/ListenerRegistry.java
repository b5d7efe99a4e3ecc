package app.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of running operations and status texts behind the app's busy indicator: every change posts
 * event 18 (arg1 = 1 while something runs, obj = the status text to show).
 */
public class ListenerRegistry {

    public static final int EVENT_BUSY_CHANGED = 18;

    /** True while at least one operation or status is registered. */
    public static volatile boolean enabled = false;

    private static final Object lock = new Object();
    // running operations: key -> nesting count
    private static final LinkedHashMap<Object, Integer> active = new LinkedHashMap<Object, Integer>();
    // status texts in the order shown (the last one is displayed)
    private static final ArrayList<String> statuses = new ArrayList<String>();
    private static final HashSet<String> locks = new HashSet<String>();
    private static String defaultStatus;
    private static String progressMessage;
    // key of the operation that set progressMessage, if any
    private static Object progressKey;
    private static Runnable cancelAction;

    private static final ThreadLocal<Deque<Object>> threadKeys = new ThreadLocal<Deque<Object>>() {
        @Override
        protected Deque<Object> initialValue() {
            return new ArrayDeque<Object>();
        }
    };

    // ---- operations

    /** Registers a running operation (nested registrations of one key are counted). */
    public static void register(Object key) {
        if (key == null) return;
        synchronized (lock) {
            Integer n = active.get(key);
            active.put(key, n == null ? 1 : n + 1);
        }
        threadKeys.get().push(key);
        changed();
    }

    /** Ends one registration of key. */
    public static void unregister(Object key) {
        if (key == null) return;
        synchronized (lock) {
            Integer n = active.get(key);
            if (n != null) {
                if (n <= 1) active.remove(key);
                else active.put(key, n - 1);
            }
        }
        threadKeys.get().remove(key);
        changed();
    }

    /** Ends the last operation registered by this thread. */
    public static void unregister() {
        Object key = threadKeys.get().peek();
        if (key != null) {
            unregister(key);
        }
    }

    public static boolean isRegistered(Object key) {
        synchronized (lock) {
            return key != null && active.containsKey(key);
        }
    }

    public static void begin(String key) { register(key); }
    public static void end(String key) { unregister(key); }
    public static void beginLoad(String key) { register(key); }
    public static void endLoad(String key) { unregister(key); }
    public static void beginRequest(String key) { register(key); }
    public static void endRequest(String key) { unregister(key); }
    public static void acquireSession(String key) { register(key); }
    public static void releaseSession(String key) { unregister(key); }
    public static void registerKey(String key) { register(key); }
    public static void unregisterKey(String key) { unregister(key); }
    public static void onTaskStart(String key) { register(key); }
    public static void onTaskEnd(String key) { unregister(key); }
    public static void markStart(String key) { register(key); }
    public static void markEnd() { unregister(); }
    public static void startProgress(String key) { register(key); }
    public static void stopProgress(String key) {
        synchronized (lock) {
            if (key != null && key.equals(progressKey)) {
                progressMessage = null;
                progressKey = null;
            }
        }
        unregister(key);
    }

    /** Starts an operation with its own progress message. */
    public static void startProgress(String key, String message) {
        synchronized (lock) {
            progressMessage = message;
            progressKey = key;
        }
        register(key);
    }

    /** Marks key as locked (one holder at a time); returns false if it already was. */
    public static boolean lock(String key) {
        if (key == null) return false;
        boolean added;
        synchronized (lock) {
            added = locks.add(key);
        }
        if (added) register(key);
        return added;
    }

    public static void unlock(String key) {
        if (key == null) return;
        boolean removed;
        synchronized (lock) {
            removed = locks.remove(key);
        }
        if (removed) unregister(key);
    }

    public static boolean isLocked(String key) {
        synchronized (lock) {
            return locks.contains(key);
        }
    }

    // ---- progress

    public static void showProgress(String key) { register(key); }
    public static void hideProgress(String key) { unregister(key); }
    public static void hideProgress() { unregister(); }

    public static void endProgress() {
        Object key;
        synchronized (lock) {
            key = progressKey;
            progressMessage = null;
            progressKey = null;
            cancelAction = null;
        }
        if (key != null) unregister(key);
        else changed();
    }

    /** Shows a progress message without a key of its own. */
    public static void showProgressMessage(String message) {
        synchronized (lock) {
            progressMessage = message;
            progressKey = null;
        }
        changed();
    }

    /** Shows a progress message that the user can cancel (see cancelProgress). */
    public static void showCancelableProgress(String message, Runnable onCancel) {
        synchronized (lock) {
            progressMessage = message;
            progressKey = null;
            cancelAction = onCancel;
        }
        changed();
    }

    /** Runs and clears the cancel action of a cancelable progress; false if there was none. */
    public static boolean cancelProgress() {
        Runnable r;
        synchronized (lock) {
            r = cancelAction;
            cancelAction = null;
            progressMessage = null;
        }
        if (r == null) return false;
        r.run();
        changed();
        return true;
    }

    /** Clears every progress: operations, message and cancel action (statuses stay). */
    public static void hideAllProgress() {
        synchronized (lock) {
            active.clear();
            locks.clear();
            progressMessage = null;
            cancelAction = null;
        }
        threadKeys.get().clear();
        changed();
    }

    // ---- status texts

    public static void showStatus(String text) {
        if (text == null) return;
        synchronized (lock) {
            statuses.add(text);
        }
        changed();
    }

    public static void hideStatus(String text) {
        if (text == null) return;
        synchronized (lock) {
            statuses.remove(text);
        }
        changed();
    }

    public static void showDefaultStatus(String text) {
        synchronized (lock) {
            defaultStatus = text;
        }
        changed();
    }

    public static void hideDefaultStatus() {
        synchronized (lock) {
            defaultStatus = null;
        }
        changed();
    }

    /** Forgets everything. */
    public static void reset() {
        synchronized (lock) {
            active.clear();
            locks.clear();
            statuses.clear();
            defaultStatus = null;
            progressMessage = null;
            cancelAction = null;
        }
        threadKeys.get().clear();
        changed();
    }

    /** The text to show: the latest status, else the progress message, else the default status, else the latest operation key text. */
    public static String getStatusText() {
        synchronized (lock) {
            if (!statuses.isEmpty()) return statuses.get(statuses.size() - 1);
            if (progressMessage != null) return progressMessage;
            if (defaultStatus != null) return defaultStatus;
            String last = null;
            for (Map.Entry<Object, Integer> e : active.entrySet()) {
                if (e.getKey() instanceof String) last = (String) e.getKey();
            }
            return last;
        }
    }

    public static boolean isBusy() {
        synchronized (lock) {
            return !active.isEmpty() || !statuses.isEmpty() || progressMessage != null || defaultStatus != null;
        }
    }

    private static void changed() {
        boolean busy = isBusy();
        enabled = busy;
        EventBus.post(EVENT_BUSY_CHANGED, busy ? 1 : 0, 0, getStatusText());
    }
}
