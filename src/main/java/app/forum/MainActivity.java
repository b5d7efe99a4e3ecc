package app.forum;

import android.os.Message;

import ru.talvovan.app_288000054297.BaseActivity;

/** Delivers a chat task's result message to its chat fragment on the activity's UI thread. */
final class MainActivity {
    private MainActivity() {
    }

    static void addMessage(BaseActivity activity, ChatFragment fragment, Message msg) {
        if (fragment == null || msg == null) {
            return;
        }
        if (!BaseActivity.isAlive(activity) || !fragment.isAdded()) {
            fragment.runNextPendingTask(msg.arg2);
            return;
        }
        fragment.handleMessage(msg);
    }
}
