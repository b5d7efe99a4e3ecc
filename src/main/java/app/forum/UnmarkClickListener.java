/*
 * Click listener for the menu's remove item. It shows a confirmation dialog with a title, a
 * question and the values 2 and -1. The 2 is also the only choice id that RemoveMarkListener acts
 * on. The menu listener, mark info and entry are stored for RemoveMarkListener to read.
 */
package app.forum;

import android.view.View;

import app.apps.MarkManager;
import app.session.SessionManager;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class UnmarkClickListener implements View.OnClickListener {
    final MessageMenuClickListener2 menuListener;
    final MarkManager.MarkInfo markInfo;
    final SessionManager.TimedEntry entry;

    UnmarkClickListener(MessageMenuClickListener2 messageMenuClickListener, MarkManager.MarkInfo markInfo, SessionManager.TimedEntry entry) {
        this.menuListener = messageMenuClickListener;
        this.markInfo = markInfo;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        ComplaintDialogButton dlg = new ComplaintDialogButton(
                "Переписка",
                "Убрать из избранного?",
                2,
                -1
        );
        // The dialog opens on the chat fragment's main activity. RemoveMarkListener reads this
        // object's fields when a choice is made.
        DialogActivity.showDialog(this.menuListener.chatFragment.getMainActivity(), dlg, new RemoveMarkListener(this), false);
    }
}
