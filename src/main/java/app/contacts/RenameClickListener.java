package app.contacts;

import android.view.View;

import app.adapter.WebDavItem;
import app.text.TextUtils2;
import app.ui.ContextMenuPopup;
import app.ui.FolderDialogs;
import app.ui.WebDavActions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** WebDAV item menu "rename": asks for a new name (blank and taken names refused) and renames the item on the server. */
class RenameClickListener implements View.OnClickListener {
    final ItemContextMenuListener owner;
    final WebDavItem item;

    RenameClickListener(ItemContextMenuListener owner, WebDavItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        ContextMenuPopup.dismissAll();
        if (item == null || item.path == null) {
            return;
        }
        final String oldName = TextUtils2.defaultIfNull(item.name, "");
        FolderDialogs.showRenameDialog(owner.browser.activity, item.isFolder ? "Переименовать папку" : "Переименовать файл",
                oldName, new RenameValidator(this, owner.browser.getItemNames()), new FolderDialogs.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        String newName = TextUtils2.trimWhitespace(name);
                        if (newName.equals(oldName)) {
                            return true;
                        }
                        new WebDavActions.RenameResourceTask(item.path, renamedPath(item.path, newName), owner.browser.sessionId,
                                owner.browser.newTaskId()).execute();
                        return true;
                    }
                });
    }

    /** The same path with its last segment replaced by the (url-encoded) new name; folders keep their trailing slash. */
    static String renamedPath(String path, String newName) {
        boolean folder = path.endsWith("/");
        String p = folder ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        String parent = slash >= 0 ? p.substring(0, slash + 1) : "";
        String encoded;
        try {
            encoded = URLEncoder.encode(newName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            encoded = newName;
        }
        return parent + encoded + (folder ? "/" : "");
    }
}
