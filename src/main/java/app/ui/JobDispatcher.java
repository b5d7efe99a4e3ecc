package app.ui;

import android.os.Handler;

import app.session.Job;

/** Makes the result of a queued job known app-wide: event 15 on the EventBus (arg1 = error code, obj = job), and to an extra handler. */
public class JobDispatcher {

    public static final int EVENT_JOB_DONE = 15;

    public static void dispatch(final Job job, final Handler extra) {
        if (job == null) return;
        job.onComplete(new Runnable() {
            @Override
            public void run() {
                EventBus.post(EVENT_JOB_DONE, job.errorCode, 0, job);
                if (extra != null && extra != job.getHandler()) {
                    extra.obtainMessage(EVENT_JOB_DONE, job.errorCode, 0, job).sendToTarget();
                }
            }
        });
    }
}
