package app.ui;

import android.content.Context;

/** Default uncaught-exception handler: logs the crash, leaves a crash marker for the next start, then lets the system handler finish. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            AppLog.logErrorWithThrowable("CRASH", "uncaught exception in thread " + (thread != null ? thread.getName() : "?"), error);
            CrashMarker.recordCrash(context, error);
        } catch (Throwable ignored) {
            // the crash is being reported already
        }
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, error);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
