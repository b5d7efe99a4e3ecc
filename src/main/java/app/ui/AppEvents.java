package app.ui;

/** Short form for posting an app event without arguments. */
public class AppEvents {

    public static void send(int what) {
        EventBus.post(what, 0, 0, null);
    }
}
