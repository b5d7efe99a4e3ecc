package app.contacts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.adapter.WebDavItem;
import app.ui.ContextMenuPopup;

/** WebDAV item menu "copy link": puts the item's url on the system clipboard. */
class CopyUrlListener implements View.OnClickListener {
    final ItemContextMenuListener owner;
    final WebDavItem item;

    CopyUrlListener(ItemContextMenuListener owner, WebDavItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        ContextMenuPopup.dismissAll();
        if (item == null || item.url == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(item.name != null ? item.name : "url", item.url));
            Toast.makeText(owner.activity, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
        }
    }
}
