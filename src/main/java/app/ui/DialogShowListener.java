/*
 * When a dialog appears, posts a DelayedFocusRunnable on the edit field's queue 300 ms later, so
 * the keyboard opens for that field after the dialog is shown.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000054297.BaseActivity;

class DialogShowListener implements DialogInterface.OnShowListener {
    final EditText editText;

    final BaseActivity activity;

    DialogShowListener(EditText argEditText, BaseActivity argBaseActivity) {
        editText = argEditText;
        activity = argBaseActivity;
    }
    public void onShow(DialogInterface dialog) {
        editText.postDelayed(new DelayedFocusRunnable(this), 300L);
    }
}
