package app.ui;

import android.os.Handler;
import android.os.Looper;

/** The shared handler of the main (UI) thread. */
public class MainHandler {

    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
