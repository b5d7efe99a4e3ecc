/*
 * Dialog choice callback that, when choice 2 is picked, deletes the listener's note through its
 * notes controller, then dismisses that controller's popup and sets it to null.
 */
package app.contacts;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class DeleteConfirmCallback implements ComplaintDialogButton.ChoiceListener {
    DeleteConfirmCallback(NoteDeleteClickListener o) {
        listener = o;
    }
    final NoteDeleteClickListener listener;

    @Override
    public void onChoiceSelected(ComplaintDialogButton dialog, int choice) {
        // Any other choice leaves the note and popup untouched.
        if (choice == 2) {
            listener.notesController.deleteNote(listener.note);
            BaseActivity.dismissPopup(listener.notesController.popup);
            listener.notesController.popup = null;
        }
    }
}
