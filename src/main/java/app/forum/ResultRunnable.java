package app.forum;

import android.os.Message;

/** Hands the result message of LoadPostsTask to its fragment on the UI thread. */
class ResultRunnable implements Runnable {
    final LoadPostsTask task;
    final Message msg;

    ResultRunnable(LoadPostsTask task, Message msg) {
        this.task = task;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (this.task.owner != null && this.msg != null) {
            this.task.owner.handleMessage(this.msg);
        }
    }
}
