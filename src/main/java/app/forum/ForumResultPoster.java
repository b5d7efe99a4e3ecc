package app.forum;

import android.os.Message;

/** Hands the result message of HistoryRequest to its fragment on the UI thread. */
class ForumResultPoster implements Runnable {
    final HistoryRequest task;
    final Message msg;

    ForumResultPoster(HistoryRequest task, Message msg) {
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
