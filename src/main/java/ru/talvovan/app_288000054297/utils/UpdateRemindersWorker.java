/*
 * A WorkManager worker that logs a warning and an analytics event, then reports success. The catch
 * branch logs any exception with its message and reports failure.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.session.SessionManager;

import app.ui.AppLog;

public class UpdateRemindersWorker extends Worker {
    public UpdateRemindersWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        AppLog.logWarning("URWORKER", "UpdateRemindersWorker.doWork start");
        SessionManager.logEvent("URWORKER", "UpdateRemindersWorker.doWork");
        try {
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("URWORKER", String.format("!!! doWork except %s", e.getMessage()), e);
            return ListenableWorker.Result.failure();
        }
    }
}
