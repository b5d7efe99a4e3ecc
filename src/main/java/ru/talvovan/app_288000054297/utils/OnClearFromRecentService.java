/*
 * Runs a service that only logs its lifecycle. When the app's task is removed from the recents
 * list, it logs the removal and stops itself.
 */
package ru.talvovan.app_288000054297.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.ui.AppLog;

public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug("ClearFromRecentService","Service Destroyed");
        AppLog.logWarning("ClearFromRecentService","application destroyed");
        AppLog.logService("app destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug("ClearFromRecentService","Service Started");
        AppLog.logService("service started");
        // START_NOT_STICKY tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            AppLog.logError("ClearFromRecentService", "END");
            AppLog.logWarning("ClearFromRecentService","application removed");
            AppLog.logService("app removed");
            // The service stops itself once the task is gone. Any exception thrown here is logged
            // instead of propagated.
            stopSelf();
        }catch (Exception ex)
        {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("ClearFromRecentService","OnClearFromRecentService.onTaskRemoved except",ex);
        }
    }
}
