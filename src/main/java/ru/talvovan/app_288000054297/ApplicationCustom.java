/*
 * Application class that runs one-time startup work and tracks whether any activity is visible.
 * attachBaseContext hands the application to AppInitializer before onCreate runs. onCreate then
 * stores the application context in a static field, installs the crash handler and logs startup
 * state. It then sets up SSL sessions, seeded data, the API client, notification channels and the
 * alarm singleton, in that order. The class registers itself for activity lifecycle callbacks, so
 * onActivityStarted and onActivityStopped keep a static count of started activities that drives
 * isInForeground, the foreground and background log entries and the badge update.
 */
package ru.talvovan.app_288000054297;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.base.AppInitializer;
import app.base.BaseApplication;

import app.model.ElementFactory;

import app.sections.DatabaseHelper;
import app.sections.SectionSeeder;

import app.session.SessionManager;

import app.ui.ApiClient;
import app.ui.CrashHandler;
import app.ui.AppLog;
import app.ui.NotificationChannels;
import app.ui.NotificationDispatcher;

import ru.talvovan.app_288000054297.utils.Alarmer;
import ru.talvovan.app_288000054297.utils.CameraUtils;

public class ApplicationCustom extends BaseApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities between onStart and onStop, and is static so isInForeground needs no
     * instance. Example: A started (1), B started (2), A stopped (1) leaves the app in the
     * foreground.
     */
    private static int activeActivityCount = 0;
    /**
     * Written by onActivityStopped from the stopping activity's isChangingConfigurations and read
     * by the next onActivityStarted, so a rotation's stop-and-restart is not logged as going to
     * background and back.
     */
    private boolean changingConfigurations = false;
    private boolean resumePending = false;
    /**
     * Null until onCreate assigns it, so the static getters below return null when called earlier.
     */
    public static Context appContext = null;

    public static Context getAppContext() {
        return ApplicationCustom.appContext;
    }
    public static Resources.Theme getAppTheme() {
        if (ApplicationCustom.appContext == null) {
            return null;
        }
        return ApplicationCustom.appContext.getTheme();
    }

    /**
     * Lets callers pass a possibly null context; the fallback is itself null before onCreate runs.
     */
    public static Context getContextOrDefault(Context context) {
        return context != null ? context : getAppContext();
    }

    public static boolean isInForeground() {
        return ApplicationCustom.activeActivityCount > 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, as soon as the base context is attached.
        AppInitializer.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the getAppContext calls later in this method get a non-null context.
        ApplicationCustom.appContext = getApplicationContext();
        // Installed before the initialization calls below, so uncaught exceptions on threads
        // without their own handler go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this.getApplicationContext()));
        AppLog.logService("app start");

        AppLog.logWarning("ACOnCr", "app started");
        AppLog.logWarning("ACOnCr", DatabaseHelper.dumpState());
        AppLog.logWarning("ACOnCr", ElementFactory.getDebugInfo());

        // From here on the callbacks below maintain activeActivityCount.
        registerActivityLifecycleCallbacks(this);
        CameraUtils.clearAllTempFiles();

        SessionManager.initSsl();
        SectionSeeder.loadCustomInfo(getAppContext());
        SectionSeeder.initLimitedInfo(getAppContext());

        SectionSeeder.initDatabase(getAppContext(), "app_start");
        ApiClient.initialize();
        NotificationChannels.registerAllChannels(getAppContext());
        Alarmer.getInstance();

    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }


    @Override
    public void onActivityStarted(Activity activity) {
        // Only the change from zero to one started activity counts as coming to the foreground.
        ApplicationCustom.activeActivityCount++;
        if (ApplicationCustom.activeActivityCount == 1) {
            // Skipped when the previous stop was a configuration change, since the same screen is
            // just being recreated.
            if (!changingConfigurations) {

                AppLog.logInfo("APPCUST", String.format("app -> to foreground isActive=%s", SessionManager.isUsableNow()));

                if (resumePending) {
                    // Cleared before the call so a throwing resetSession is not retried on the
                    // next transition, and its exception is swallowed so the activity start is not
                    // interrupted.
                    resumePending=false;
                    try {
                        SessionManager.resetSession();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A null activity is ignored and does not decrement the count.
        if (activity!=null) {
            ApplicationCustom.activeActivityCount--;

            changingConfigurations = activity.isChangingConfigurations();

            // Going to background means no started activity is left and the stop was not a
            // configuration change; only then is the badge refreshed, with the reason tag app->bg.
            if (ApplicationCustom.activeActivityCount == 0 && !changingConfigurations) {
                AppLog.logInfo("APPCUST", String.format("app -> to background isActive=%s", SessionManager.isUsableNow()));

                // выставим счетчик
                NotificationDispatcher.updateBadgeCount("app->bg");
            }
        }
    }

}
