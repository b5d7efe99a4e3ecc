/*
 * A WorkManager worker that sends the current push token, its type and its parameters from
 * PushTracker to the server through ServerRequestTokenWorker. The worker's result is the request's
 * result. When user authentication has failed, it instead cancels the work registered under its
 * own request name and reports success. An exception leaves success false, so the worker reports
 * failure.
 */
package ru.talvovan.app_288000054297.utils;

import scheduling.WorkScheduler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.session.SessionManager;

import app.ui.PushTracker;
import app.ui.AppLog;

public class UpdateTokenWorker extends Worker {
    public UpdateTokenWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }
    /**
     * cancelWork receives this name, so the token work has to be scheduled under the same string
     * for it to be cancelled.
     */
    public static String getTokenRequestName() {
        return String.format("%s.updatetokenworkerrequest", "ru.talvovan.app_288000054297");
    }
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        SessionManager.logEvent("TOKENTEST", "UpdateTokenWorker.doWork");

        boolean success = false;

        try {
            // Cancelling and then reporting success stops further token attempts for a user whose
            // authentication failed.
            if(SessionManager.isUserAuthFailed()) {
                WorkScheduler.getInstance().cancelWork(UpdateTokenWorker.getTokenRequestName());
                AppLog.logDebug("TOKENTEST", "updateWorker authFailed");
                success = true;
            } else {
                success = ServerRequestTokenWorker.makeRequestToServer(true, PushTracker.getToken(), PushTracker.getTokenType(), false, PushTracker.getTokenParams());
            }
        } catch (Exception e) {

        }
        return success ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }
}
