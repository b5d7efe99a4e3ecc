/*
 * Service that does its work only for a start intent whose action is ACTION_BOOT_COMPLETED or
 * ACTION_REBOOT. It then refreshes contacts through ContactsRefresher and rebuilds alarms through
 * MarkManager. If the cached preference load_with_device_ini_param is true, it also calls
 * NotificationDispatcher.setElementsForTypeAndRefresh with 6. Any other action, or a null intent,
 * is only logged, and every exception inside onStartCommand is caught and logged.
 */
package ru.talvovan.app_288000054297.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.apps.MarkManager;
import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.ContactsRefresher;
import app.ui.NotificationDispatcher;
import app.ui.AppLog;
import app.ui.PrefsCache;

public class AfterDeviceBootService extends Service {    // Работает после перезагрузки устройства
    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent){
        // Returning null means the service can be started but never bound.
        return null;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug("BOOT", "AfterDeviceBootService destroyed");
    }
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The system may pass a null intent when it restarts a sticky service, so the action
            // is read with a null check.
            String action = (intent != null) ? intent.getAction() : null;
            if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_REBOOT))) {
                AppLog.logDebug("BOOT", "AfterDeviceBootService Started ");
                AppLog.logService("adbs after device boot run");

                ContactsRefresher.refresh(this, "service.afterDeviceBootService", true, true);
                // Alarms are rebuilt here because AlarmManager registrations do not survive a
                // device restart.
                MarkManager.rebuildAlarms(false, this);

                if (PrefsCache.getBoolean("App_Settings_Prefs_File", "load_with_device_ini_param", false, true)) {
                    SessionManager.logEvent("BOOT", "create notification from service");
                    NotificationDispatcher.getInstance().setElementsForTypeAndRefresh(6, null);
                }
            }
            else {
                AppLog.logDebug("BOOT", "AfterDeviceBootService not started action=" + TextUtils2.defaultIfNull(action, "null"));
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("BOOT", "AfterDeviceBootService.onStartCommand except", e);
        }
        // The base Service implementation returns a sticky start mode. If the process is killed,
        // the system may restart the service with a null intent, which takes the logging-only
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }
    //----------------------------------------------------------------------------------------------
}
