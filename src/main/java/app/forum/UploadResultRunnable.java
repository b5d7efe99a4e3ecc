package app.forum;

import android.os.Message;

/** Hands the result message of MessageUploadTask to its fragment on the UI thread. */
class UploadResultRunnable implements Runnable {
    final MessageUploadTask task;
    final Message msg;

    UploadResultRunnable(MessageUploadTask task, Message msg) {
        this.task = task;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (this.task.chatFragment != null && this.msg != null) {
            this.task.chatFragment.handleMessage(this.msg);
        }
    }
}
