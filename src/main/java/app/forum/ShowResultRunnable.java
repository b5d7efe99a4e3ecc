package app.forum;

import android.os.Message;

/** Hands the result message of UnauthMessagesTask to its fragment on the UI thread. */
class ShowResultRunnable implements Runnable {
    final UnauthMessagesTask task;
    final Message msg;

    ShowResultRunnable(UnauthMessagesTask task, Message msg) {
        this.task = task;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (this.task.outerFragment != null && this.msg != null) {
            this.task.outerFragment.handleMessage(this.msg);
        }
    }
}
