package app.base;

import android.content.Context;

import ru.talvovan.app_288000054297.ApplicationCustom;

/** First step of the app's start (from attachBaseContext): the app context is usable before onCreate. */
public final class AppInitializer {
    private static boolean installed = false;

    private AppInitializer() {
    }

    public static boolean isInstalled() {
        return installed;
    }

    /** Makes the application context reachable for code that runs before Application.onCreate (providers, receivers). */
    public static void install(ApplicationCustom app) {
        if (app == null) {
            return;
        }
        Context context = app.getBaseContext();
        if (ApplicationCustom.appContext == null && context != null) {
            ApplicationCustom.appContext = context;
        }
        installed = true;
    }
}
