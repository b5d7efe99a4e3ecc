/*
 * Click handler that shows a notes confirmation dialog asking whether to delete the held note. It
 * passes a DeleteConfirmCallback that reads notesController and note back from this listener, so
 * those fields are package-visible and final.
 */
package app.contacts;

import android.view.View;

import app.adapter.Note;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class NoteDeleteClickListener implements View.OnClickListener {

    final NotesDesktopController notesController;
    final BaseActivity activity;
    final Note note;

    NoteDeleteClickListener(NotesDesktopController x, BaseActivity a, Note n) {
        notesController = x;
        activity = a;
        note = n;
    }

    @Override
    public void onClick(View v) {
        // The callback deletes only when the dialog reports choice 2.
        final ComplaintDialogButton dialog =
                new ComplaintDialogButton(
                        "Заметки",
                        "Удалить заметку?",
                        2,
                        -1
                );
        // The final argument is false; the dialog's outcome reaches the code only through the
        // callback.
        DialogActivity.showDialog(
                activity,
                dialog,
                new DeleteConfirmCallback(this),
                false
        );
    }
}
