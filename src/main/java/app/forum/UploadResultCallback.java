package app.forum;

import android.os.Message;

/** Hands the result message of UploadTopUnreadTask to its fragment on the UI thread. */
class UploadResultCallback implements Runnable {
    final UploadTopUnreadTask task;
    final Message msg;

    UploadResultCallback(UploadTopUnreadTask task, Message msg) {
        this.task = task;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (this.task.fragment != null && this.msg != null) {
            this.task.fragment.handleMessage(this.msg);
        }
    }
}
