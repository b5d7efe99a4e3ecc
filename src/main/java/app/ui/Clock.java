package app.ui;

/** User activity clock for the presence status: the user counts as idle after IDLE_SECONDS without activity. */
public class Clock {

    public static final long IDLE_SECONDS = 300L;

    private static volatile long lastActivity = System.currentTimeMillis();

    /** Records user activity now. */
    public static void mark() {
        lastActivity = System.currentTimeMillis();
    }

    /** A screen came to the front: counts as activity. */
    public static void update() {
        mark();
    }

    /** Starts the measure again from now. */
    public static void reset() {
        mark();
    }

    /** Whole seconds since the last activity. */
    public static long getIdleSeconds() {
        long d = System.currentTimeMillis() - lastActivity;
        return d > 0 ? d / 1000L : 0L;
    }

    public static boolean isIdle() {
        return getIdleSeconds() >= IDLE_SECONDS;
    }
}
