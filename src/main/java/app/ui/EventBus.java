package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** App-wide events: a message (what, arg1, arg2, obj) goes to every registered UI handler and to the runnables subscribed to its what. */
public class EventBus {

    /** Delay of a scheduled (timer) event. */
    public static final long TIMER_DELAY_MS = 1000L;

    private static final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<Handler>();
    private static final HashMap<Integer, ArrayList<Runnable>> subscribers = new HashMap<Integer, ArrayList<Runnable>>();
    private static final HashMap<Integer, Object> timerTokens = new HashMap<Integer, Object>();
    private static Handler mainHandler;

    /** Creates the main-thread dispatcher (idempotent). */
    public static synchronized void ensureStarted() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    private static Handler main() {
        ensureStarted();
        return mainHandler;
    }

    // ---- registration

    /** Registers a UI handler; with an owner view it is unregistered when the view leaves the window. */
    public static void register(final Handler handler, View owner) {
        if (handler == null) return;
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
        if (owner != null) {
            owner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    unregister(handler);
                }
            });
        }
    }

    public static void unregister(Handler handler) {
        if (handler != null) {
            handlers.remove(handler);
        }
    }

    /** Runs action on the UI thread each time event is posted. */
    public static void subscribe(int event, Runnable action) {
        if (action == null) return;
        synchronized (subscribers) {
            ArrayList<Runnable> list = subscribers.get(event);
            if (list == null) {
                list = new ArrayList<Runnable>();
                subscribers.put(event, list);
            }
            if (!list.contains(action)) {
                list.add(action);
            }
        }
    }

    public static void unsubscribe(int event, Runnable action) {
        synchronized (subscribers) {
            ArrayList<Runnable> list = subscribers.get(event);
            if (list != null) {
                list.remove(action);
                if (list.isEmpty()) {
                    subscribers.remove(event);
                }
            }
        }
    }

    // ---- filling a message (the caller delivers it)

    public static void fill(Message msg, int what, int arg1, int arg2, Object obj) {
        if (msg == null) return;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
    }

    public static void fillMessage(Message msg, int what, int arg1, int arg2, Object obj) {
        fill(msg, what, arg1, arg2, obj);
    }

    public static void populate(Message msg, int what, int arg1, int arg2, Object obj) {
        fill(msg, what, arg1, arg2, obj);
    }

    // ---- posting

    /** Sends the event to every registered handler and runs its subscribers; callable from any thread. */
    public static void post(int what, int arg1, int arg2, Object obj) {
        for (Handler h : handlers) {
            Message.obtain(h, what, arg1, arg2, obj).sendToTarget();
        }
        final ArrayList<Runnable> actions;
        synchronized (subscribers) {
            ArrayList<Runnable> list = subscribers.get(what);
            actions = list != null ? new ArrayList<Runnable>(list) : null;
        }
        if (actions != null) {
            for (Runnable r : actions) {
                main().post(r);
            }
        }
    }

    /** Fills msg and posts the event it describes. */
    public static void post(Message msg, int what, int arg1, int arg2, Object obj) {
        fill(msg, what, arg1, arg2, obj);
        post(what, arg1, arg2, obj);
    }

    public static void post(int what) {
        post(what, 0, 0, null);
    }

    /** The flag goes in arg1 (1 / 0). */
    public static void post(int what, boolean flag) {
        post(what, flag ? 1 : 0, 0, null);
    }

    public static void postEvent(int what) {
        post(what, 0, 0, null);
    }

    public static void postEvent(int what, int arg1, int arg2, Object obj) {
        post(what, arg1, arg2, obj);
    }

    public static void send(int what, int arg1, int arg2, Object obj) {
        post(what, arg1, arg2, obj);
    }

    public static void sendEvent(int what) {
        post(what, 0, 0, null);
    }

    public static void sendEvent(int what, int arg1, int arg2, Object obj) {
        post(what, arg1, arg2, obj);
    }

    public static void sendMessage(int what) {
        post(what, 0, 0, null);
    }

    public static void sendEmpty(int what) {
        post(what, 0, 0, null);
    }

    /** A start notice of an operation (arg1 = 1). */
    public static void postStart(int what) {
        post(what, 1, 0, null);
    }

    /** A status change: arg1 = new status, arg2 = old status, obj = the source. */
    public static void postStatusChange(int what, int status, int oldStatus, Object source) {
        post(what, status, oldStatus, source);
    }

    /** Posts the event after TIMER_DELAY_MS; a pending one with the same what is replaced. */
    public static void scheduleTimer(final int what) {
        Handler h = main();
        Object token;
        synchronized (timerTokens) {
            token = timerTokens.get(what);
            if (token == null) {
                token = new Object();
                timerTokens.put(what, token);
            }
        }
        h.removeCallbacksAndMessages(token);
        h.postAtTime(new Runnable() {
            @Override
            public void run() {
                post(what, 0, 0, null);
            }
        }, token, android.os.SystemClock.uptimeMillis() + TIMER_DELAY_MS);
    }
}
