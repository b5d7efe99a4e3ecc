package app.contacts;

import android.view.View;

import app.adapter.WebDavItem;
import app.ui.ContextMenuPopup;

/** WebDAV item menu "cut": keeps the item in the browser's clipboard row until it is pasted (moved) into a folder. */
class CutResourceListener implements View.OnClickListener {
    final ItemContextMenuListener owner;
    final WebDavItem item;

    CutResourceListener(ItemContextMenuListener owner, WebDavItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        ContextMenuPopup.dismissAll();
        if (item == null || item.path == null) {
            return;
        }
        WebdavBrowser browser = owner.browser;
        browser.clipboardEntry = new WebdavBrowser.ClipboardEntry(item.path, item.name, false, true);
        browser.updateClipboardRow(browser.clipboardEntry);
    }
}
