package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Base of the app's background tasks: doInBackground runs on a shared executor, the result is handed to the UI thread while the owner is alive. */
public abstract class BaseTask {

    private static final AtomicInteger threadCounter = new AtomicInteger();

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BaseTask-" + threadCounter.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private static Handler mainHandler;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private volatile boolean finished = false;
    private volatile Thread worker;

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Called on the calling (UI) thread before the background work starts. */
    protected void onPreExecute() {
    }

    /** The background work. */
    protected abstract Void doInBackground(Void... params);

    /** Called on the UI thread with the result, only if the task was not cancelled and its owner is alive. */
    protected void onPostExecute(Void result) {
    }

    /** Called on the UI thread instead of onPostExecute when the task was cancelled. */
    protected void onCancelled(Void result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    // Liveness hooks: subclasses override the one that fits their owner; all must hold for the result to be delivered.

    public boolean isActive() {
        return true;
    }

    public boolean isActivityAlive() {
        return true;
    }

    public boolean isAttached() {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    public boolean canRun() {
        return true;
    }

    public boolean isActivityValid() {
        return true;
    }

    public boolean isContextAlive() {
        return true;
    }

    public boolean isActivityActive() {
        return true;
    }

    /** True if the activity exists and is neither finishing nor destroyed. */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** True while every liveness hook holds. */
    public final boolean isOwnerAlive() {
        return isActive() && isActivityAlive() && isAttached() && isReady() && canRun()
                && isActivityValid() && isContextAlive() && isActivityActive();
    }

    /** Starts the task once: onPreExecute here, doInBackground on the executor, then the result on the UI thread. */
    public final BaseTask execute(final Void... params) {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("BaseTask can be executed only once");
        }
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                Void result = null;
                Throwable failure = null;
                try {
                    if (!cancelled.get()) {
                        result = doInBackground(params);
                    }
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    worker = null;
                }
                if (failure != null) {
                    AppLog.logErrorWithThrowable("BaseTask", "doInBackground failed in " + BaseTask.this.getClass().getName(), failure);
                }
                final Void finalResult = result;
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finish(finalResult);
                    }
                });
            }
        });
        return this;
    }

    private void finish(Void result) {
        finished = true;
        if (cancelled.get()) {
            onCancelled(result);
        } else if (isOwnerAlive()) {
            onPostExecute(result);
        }
    }

    /** Requests cancellation; the running work is interrupted if mayInterrupt. Returns false if the task had already finished. */
    public final boolean cancel(boolean mayInterrupt) {
        if (finished) {
            return false;
        }
        cancelled.set(true);
        Thread t = worker;
        if (mayInterrupt && t != null) {
            t.interrupt();
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean isFinished() {
        return finished;
    }
}
