package app.contacts;

import android.graphics.Point;
import android.view.View;

import app.adapter.WebDavItem;
import app.text.TextUtils2;
import app.ui.ContextMenuPopup;

import java.util.ArrayList;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Opens the context menu for a file or folder row when that row is tapped. The WebDavItem is read
 * from the tapped view's tag. Each menu entry gets its own listener holding this object and the
 * item, and those listeners reach the browser and activity through its two fields. The popup is
 * shown with the activity's screen size, menu theme and font size.
 */
class ItemContextMenuListener implements View.OnClickListener {

    final WebdavBrowser browser;
    final BaseActivity activity;

    ItemContextMenuListener(WebdavBrowser browser, BaseActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        Object tag = view.getTag();
        // Views without a WebDavItem tag, untagged ones included, open no menu.
        if (tag != null && tag instanceof WebDavItem) {
            WebDavItem item = (WebDavItem) tag;
            ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<ContextMenuPopup.ContextMenuItem>();
            items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy_html", TextUtils2.getAppString(R.string.action_webdav_item_copy_url), new CopyUrlListener(this, item)));
            items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy", TextUtils2.getAppString(R.string.action_webdav_item_copy_resource), new CopyResourceListener(this, item)));
            items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", TextUtils2.getAppString(R.string.action_webdav_item_cut_resource), new CutResourceListener(this, item)));
            items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_webdav_item_rename), new RenameClickListener(this, item)));
            // Read-only items get no delete entry, so DeleteClickListener is only reached for
            // writable items. Its title uses the same folder or file wording as the later
            // confirmation prompt.
            if (!item.readOnly) {
                final String deleteTitle = item.isFolder ? "Удалить папку" : "Удалить файл";
                items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", deleteTitle, new DeleteClickListener(this, item)));
            }
            items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", TextUtils2.getAppString(R.string.action_webdav_item_resource_info), new ResourceInfoListener(this, item)));
            // The screen size and the tapped view are handed to ContextMenuPopup.show along with
            // the entry list.
            Point p = activity.getScreenSize();
            ContextMenuPopup.show(items, activity, view, p.x, p.y,
                    activity.getContextMenuTheme(), activity.getContextMenuFontSize(), false);
        }
    }
}
