package ui;

import android.os.SystemClock;

import app.ui.AppLog;

/** Measures the start of the main screen (begin in onCreate, end when it is shown) and logs the time. */
public class StartupTimer {

    private static long startedAt = 0L;
    private static long lastDuration = -1L;

    public static void begin() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public static void end() {
        if (startedAt <= 0L) return;
        lastDuration = SystemClock.elapsedRealtime() - startedAt;
        startedAt = 0L;
        AppLog.logInfo("STARTUP", "main screen ready in " + lastDuration + " ms");
    }

    /** The last measured start in ms, -1 if none. */
    public static long getLastDuration() {
        return lastDuration;
    }
}
