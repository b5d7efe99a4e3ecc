/*
 * Handles a tap on the delete entry of an item's context menu. It builds a prompt naming the
 * item's decoded path, opens a confirmation dialog through DialogActivity and passes the answer to
 * a DeleteConfirmListener, which reaches the item and browser back through this object.
 */
package app.contacts;

import android.view.View;

import app.adapter.WebDavItem;
import app.text.TextUtils2;
import app.ui.FolderLinkHelper;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class DeleteClickListener implements View.OnClickListener {

    final ItemContextMenuListener owner;
    final WebDavItem item;

    DeleteClickListener(ItemContextMenuListener owner, WebDavItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // A listener built without an item does nothing, so no dialog opens.
        if(item == null) {
            return;
        }
        FolderLinkHelper.FolderLinkBuilder b = new FolderLinkHelper.FolderLinkBuilder();
        // The path is passed through FolderLinkBuilder and then URL-decoded, so the prompt shows
        // readable text instead of the form stored in item.path.
        b.setPath(item.path);
        String path = TextUtils2.urlDecode(b.getPath());
        String message = String.format("%s \"%s\"?",
                item.isFolder ? "Удалить папку" : "Удалить файл", path);
        ComplaintDialogButton dialog = new ComplaintDialogButton(
                "Общие файлы", message,
                2, -1);
        // The confirm listener reads item and owner.browser from this object only when the user
        // answers.
        DialogActivity.showDialog(owner.browser.activity, dialog, new DeleteConfirmListener(this), false);
    }
}
