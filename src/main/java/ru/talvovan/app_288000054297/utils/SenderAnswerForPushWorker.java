/*
 * Background WorkManager job that sends one upstream Firebase Cloud Messaging message, addressed
 * to PushTracker.getTrackerId(). The message id and the "original_message_id" data come from the
 * job's input, and the outcome is logged.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.session.SessionManager;

import app.ui.PushTracker;
import app.ui.AppLog;

public class SenderAnswerForPushWorker extends Worker {
	public SenderAnswerForPushWorker(Context appContext, WorkerParameters params) {
		super(appContext, params);
	}

	@Override
	public ListenableWorker.Result doWork() {
		SessionManager.logEvent("WORKER", "SenderAnswerForPushWorker.doWork");
		boolean sent = false;
		String err;

		androidx.work.Data inputParams = getInputData();
		if (inputParams != null) {
			String id = inputParams.getString("message_id");
			String origId = inputParams.getString("original_message_id");
			// Both ids are required; if either is missing nothing is sent or logged and the job
			// reports failure.
			if (id != null && origId != null) {
				FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

				try {
					firebaseMessaging.send(new RemoteMessage.Builder(PushTracker.getTrackerId())
							.setMessageId(id)
							.addData("original_message_id", origId).build());
					err = "ok";
					sent = true;
				}
				catch (Exception e) {
					AppLog.logException(e);
					// err holds either "ok" or the exception message, and it feeds both log lines
					// below.
					err = e.getMessage();
				}

				String logMsg = String.format("SenderAnswerForPushWorker.answer_for_%s > %s",
						id,
						err);
				AppLog.logInfo("PushKeep", logMsg);
				AppLog.logService(String.format("sendAnswerWorker: m->%s = %s", id, err));
			}
		}

		// A failed send returns failure rather than retry, so WorkManager does not run this job
		// again.
		return sent ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
	}

}
