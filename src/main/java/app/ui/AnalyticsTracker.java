package app.ui;

/** Reports user actions (file operations, link follows) as app events on the EventBus. */
public class AnalyticsTracker {

    /** Posts action event what with its arguments and data. */
    public static void postEvent(int what, int arg1, int arg2, Object data) {
        EventBus.post(what, arg1, arg2, data);
    }

    /** Posts action event what without data. */
    public static void trackEvent(int what) {
        EventBus.post(what, 0, 0, null);
    }
}
