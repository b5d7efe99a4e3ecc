/*
 * Keeps one wake-up alarm scheduled through AlarmManager and, when its broadcast arrives, calls
 * MarkManager.rebuildAlarms. setAlarmAt turns an absolute time in seconds into delayMillis and
 * calls setAlarmAfterInterval, which records triggerSeconds, builds the PendingIntent and
 * registers it. createPendingIntent always uses request code 0, the same action and
 * FLAG_UPDATE_CURRENT, so each registration replaces the previous alarm instead of adding another.
 * All state lives in static fields shared by every caller, and the disabled flag makes both
 * scheduling and receiving return early.
 */
package ru.talvovan.app_288000054297.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.session.SessionManager;

import app.apps.MarkManager;

import java.util.HashMap;

import app.ui.AppLog;

import ru.talvovan.app_288000054297.ApplicationCustom;

@SuppressWarnings("deprecation")
public class Alarmer extends BroadcastReceiver {
    //----------------------------------------------------------------------------------------------
    public static int triggerSeconds;
    /**
     * Delay consumed by setAlarmAfterInterval; it is reset to 0 after scheduling, so a repeat call
     * without a new delay schedules nothing.
     */
    public static long delayMillis;

    /**
     * The PendingIntent from the most recent scheduling, replaced on each call of
     * setAlarmAfterInterval.
     */
    public static PendingIntent pendingIntent;
    public static HashMap<Runnable, Integer> callbacks = new HashMap<>();

    private static Alarmer instance = null;
    /**
     * When true, onReceive and setAlarmAfterInterval both return without doing anything.
     */
    private static boolean disabled = false;

    public static Runnable pendingRunnable = null;
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Only the action set in createPendingIntent leads to a rebuild; any other action is
            // ignored.
            if (action != null && action.equals("alarmer_receiver_intent")) {
                if (disabled) {
                    return;
                }
                MarkManager.rebuildAlarms(true, context);
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("ALARM", "Alarmer.onReceive except", e);
        }
    }
    //-----------------------------------------------------------------------------------------------
    public static Alarmer getInstance() {
        try {
            // Creates the instance on the first call and registers it with the application
            // context; later calls return the same object without registering again. The instance
            // is assigned before registration, so it is still returned if registerReceiver throws.
            if (instance == null) {
                instance = new Alarmer();
                IntentFilter intentFilter = new IntentFilter("alarm");
                ApplicationCustom.getAppContext().registerReceiver(instance, intentFilter);
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("ALARM", "Alarmer.getInstance except", e);
        }

        return instance;
    }
    //----------------------------------------------------------------------------------------------
    public static PendingIntent createPendingIntent() {
        Intent intent = new Intent(ApplicationCustom.getAppContext(), Alarmer.class);
        intent.setAction("alarmer_receiver_intent");
        PendingIntent sender = null;
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            // Android 12 requires an explicit mutability flag, and FLAG_UPDATE_CURRENT keeps
            // reusing the single request-code-0 intent, so a new alarm overrides the old one.
            sender = PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            sender = PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return sender;
    }
    //----------------------------------------------------------------------------------------------
    public static void setAlarmAfterInterval() {
        try {
            if (disabled) {
                return;
            }

            //-----------------------------------------

            if (delayMillis > 0L) {
                long currentTimeMillis = System.currentTimeMillis();
                // triggerSeconds is the absolute fire time in whole seconds; for example, now =
                // 10,500 ms with a delay of 2,000 ms gives 12,500 ms, stored as 12.
                triggerSeconds = (int) ((currentTimeMillis + delayMillis) / 1000L);
                long triggerTime = currentTimeMillis + delayMillis;

                pendingIntent = createPendingIntent();

                AlarmManager alarmManager = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
                // From API 23, setExactAndAllowWhileIdle lets the alarm fire on time even in Doze.
                // API 19 to 22 need setExact because set became inexact there, and older systems
                // treat set as exact.
                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
                else if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
                // Clearing the delay means each setAlarmAt call schedules exactly once.
                delayMillis = 0L;
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("ALARM", "setAlarmAfterInterval except", e);
        }
    }
    //----------------------------------------------------------------------------------------------
    public static void setAlarmAt(int timestampSeconds) {
        // A timestamp of zero or below schedules nothing.
        if (timestampSeconds > 0) {
            long currentMillis = System.currentTimeMillis();
            int currentSeconds = (int) (currentMillis / 1000L);

            long deltaSeconds = 0;
            if (timestampSeconds > 0) {
                // A time already past is moved to one second from now, so the alarm still fires
                // instead of being lost. For example, timestamp 100 at current second 120 gives
                // delta 1 (1000 ms), while 150 at 120 gives delta 30 (30000 ms).
                if (timestampSeconds <= currentSeconds) {
                    deltaSeconds = 1L;
                }
                else {
                    deltaSeconds = timestampSeconds - currentSeconds;
                }
            }

            if (deltaSeconds == 0L) {
                MarkManager.rebuildAlarms(true, ApplicationCustom.getAppContext());
            }
            else {
                delayMillis = deltaSeconds * 1000L;
                setAlarmAfterInterval();
            }
        }
    }
    //-----------------------------------------------------------------------------------------------
}
