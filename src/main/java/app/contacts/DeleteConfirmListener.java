/*
 * Receives the answer from the delete confirmation and starts a DeleteResourceTask only when the
 * choice is 2, the same value given to the dialog. The item's path and folder flag come from the
 * DeleteClickListener, and the session, connection and a fresh task id come from its browser.
 */
package app.contacts;

import app.ui.WebDavActions;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class DeleteConfirmListener implements ComplaintDialogButton.ChoiceListener {

    final DeleteClickListener owner;

    DeleteConfirmListener(DeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton btn, int choice) {
        if (choice == 2) {
            WebDavActions.DeleteResourceTask task = new WebDavActions.DeleteResourceTask(
                    owner.item.path, owner.owner.browser.sessionId,
                    owner.owner.browser.activity.getConnection(), owner.item.isFolder,
                    owner.owner.browser.newTaskId());
            task.execute();
        }
    }
}
