package app.ui;

/** State of the user's server area session: when the session service was last started after a login. */
public class BdbServerArea {

    /** Event posted when the session service has started (arg1 = 1). */
    public static final int EVENT_SERVICE_STARTED = 41;

    private static volatile long startedAt = 0L;

    /** Records the start of the session service and tells the screens. */
    public static void notifyServiceStarted() {
        startedAt = System.currentTimeMillis();
        EventBus.postStart(EVENT_SERVICE_STARTED);
    }

    public static boolean isServiceStarted() {
        return startedAt > 0L;
    }

    public static long getStartedAt() {
        return startedAt;
    }
}
