package app.contacts;

import android.graphics.Point;
import android.view.View;

import app.adapter.WebDavItem;
import app.ui.ContextMenuPopup;
import app.ui.WebDavActions;

/** WebDAV item menu "properties": asks the server for the item's details and shows them at the touch point. */
class ResourceInfoListener implements View.OnClickListener {
    final ItemContextMenuListener owner;
    final WebDavItem item;

    ResourceInfoListener(ItemContextMenuListener owner, WebDavItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        ContextMenuPopup.dismissAll();
        if (item == null || item.path == null) {
            return;
        }
        Point p = owner.activity.getTouchPoint();
        new WebDavActions.GetUrlInfoTask(item.path, owner.browser.sessionId, v, p.x, p.y, true).execute();
    }
}
