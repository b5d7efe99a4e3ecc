/*
 * Shows the remove-favorite confirmation for a message that already has a mark. When the user
 * answers, MarkRemoveCallback reads the mark and the message back through this listener's fields.
 */
package app.forum;

import android.view.View;

import app.adapter.ChatMessage;
import app.apps.MarkManager;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class MarkClickListener implements View.OnClickListener {
    final ChatFragment chatFragment;
    final ChatMessage message;
    final MarkManager.MarkInfo mark;

    MarkClickListener(ChatFragment chatFragment, MarkManager.MarkInfo markInfo, ChatMessage chatMessage) {
        this.chatFragment = chatFragment;
        this.mark = markInfo;
        this.message = chatMessage;
    }

    @Override
    public void onClick(View view) {
        // The tap itself changes nothing; all work waits for the dialog answer.
        DialogActivity.showDialog(this.chatFragment.getMainActivity(), new ComplaintDialogButton("Переписка", "Убрать из избранного?", 2, -1), new MarkRemoveCallback(this), false);
    }
}
