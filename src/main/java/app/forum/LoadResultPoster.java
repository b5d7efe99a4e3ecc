package app.forum;

import android.os.Message;

/** Hands the result message of HistoryLoader to its fragment on the UI thread. */
class LoadResultPoster implements Runnable {
    final HistoryLoader task;
    final Message msg;

    LoadResultPoster(HistoryLoader task, Message msg) {
        this.task = task;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (this.task.forumFragment != null && this.msg != null) {
            this.task.forumFragment.handleMessage(this.msg);
        }
    }
}
