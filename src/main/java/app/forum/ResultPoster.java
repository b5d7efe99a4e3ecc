package app.forum;

import android.os.Message;

/** Hands the result message of MapLoadTask to its fragment on the UI thread. */
class ResultPoster implements Runnable {
    final MapLoadTask task;
    final Message msg;

    ResultPoster(MapLoadTask task, Message msg) {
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
