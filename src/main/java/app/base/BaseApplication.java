package app.base;

import android.app.Application;
import android.content.Context;

/** Base of the app's Application: keeps the running instance reachable before onCreate. */
public class BaseApplication extends Application {
    private static BaseApplication instance = null;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }
}
