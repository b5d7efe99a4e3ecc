/*
 * Opens the soft keyboard for the edit field and activity held by a DialogShowListener when it
 * runs.
 */
package app.ui;

import ru.talvovan.app_288000054297.BaseActivity;

class DelayedFocusRunnable implements Runnable {
    final DialogShowListener listener;
    DelayedFocusRunnable(DialogShowListener paramDialogShowListener) {
        listener = paramDialogShowListener;
    }

    public void run() {
        BaseActivity.showKeyboard(listener.activity, listener.editText);
    }
}
