/*
 * Opens a context menu for a favourited chat message when a view tagged with a
 * SessionManager.TimedEntry is clicked. The entry's major/minor pair is looked up in MarkManager
 * under the "msgs_with_user" kind. Mark, flag and reminder items are added only for a live
 * favourite mark. Move up and move down items depend on where the message sits in the fragment's
 * favoriteItems. A remove item is always added. Each item's listener holds a back-reference to
 * this object, and through it later listeners reach chatFragment and its activity.
 */
package app.forum;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.apps.MarkManager;
import app.contacts.MarkListPanel;
import app.session.SessionManager;
import app.ui.ContextMenuPopup;

import ru.talvovan.app_288000054297.BaseActivity;

class MessageMenuClickListener2 implements View.OnClickListener {
    final ChatFragment chatFragment;
    final BaseActivity activity;

    MessageMenuClickListener2(ChatFragment chatFragment, BaseActivity baseActivity) {
        this.chatFragment = chatFragment;
        this.activity = baseActivity;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Object tag = v.getTag();
        // Clicks on views without a TimedEntry tag do nothing, so a recycled or untagged view
        // never opens a menu.
        if ((tag == null) || !(tag instanceof SessionManager.TimedEntry)) {
            return;
        }
        SessionManager.TimedEntry entry = (SessionManager.TimedEntry) tag;
        MarkManager.MarkInfo markInfo = MarkManager.getMarkInfo(new MarkManager.MarkRecord(new SessionManager.IntPair(entry.major, entry.minor), "msgs_with_user"));
        // A mark counts only if it is a favourite, is marked, and has a key with at least one
        // positive part. A key of (0, 0) therefore hides the three mark items.
        boolean isFavourites = ( markInfo != null ) && markInfo.isFavorite && markInfo.isMarked &&
                ( markInfo.markKey != null ) && ( (markInfo.markKey.major > 0) || (markInfo.markKey.minor > 0 ) );
        int posInList =  this.chatFragment.indexOfMessage(entry.major, entry.minor);
        int listSize = this.chatFragment.favoriteItems.size();
        // If the message is not found and posInList is -1, both flags are false. In a list of 5
        // items, position 0 can only move down and position 4 can only move up.
        boolean canMoveUp = (posInList > 0);
        boolean canMoveDown = (posInList >= 0) && (posInList < listSize - 1);
        ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();
        if (isFavourites) {
            ContextMenuPopup.ContextMenuItem item = new ContextMenuPopup.ContextMenuItem(
                    String.format("@drawable;vmg_empty;%s", "vmg_main_menu_item_marks_group"),
                    "К пометке",
                    new FavoriteMenuClickListener(this, markInfo)
            );
            menuItems.add(item);
            ContextMenuPopup.ContextMenuItem item2 = new ContextMenuPopup.ContextMenuItem(
                    String.format("@drawable;vmg_empty;%s", MarkListPanel.getFlagIconName(MarkManager.getMarkColor(markInfo.markKey), false)),
                    "Установить флажок",
                    new FlagClickListener(this, markInfo, v)
            );
            menuItems.add(item2);
            // The reminder icon shows whether a reminder already exists for this mark key.
            String sIconName = MarkManager.hasReminder(markInfo.markKey) ? "vmg_clock_color" : "vmg_clock_empty";
            ContextMenuPopup.ContextMenuItem item3 = new ContextMenuPopup.ContextMenuItem(
                    String.format("@drawable;vmg_empty;%s", sIconName),
                    "Установить напоминание",
                    new ReminderClickListener(this, markInfo)
            );
            menuItems.add(item3);
        }
        if ( canMoveUp ) {
            ContextMenuPopup.ContextMenuItem item2 = new ContextMenuPopup.ContextMenuItem(
                    String.format("@drawable;vmg_empty;%s", "vmg_more_btn_up"),
                    "Подвинуть выше",
                    new MoveUpClickListener(this, entry)
            );
            menuItems.add(item2);
        }
        if ( canMoveDown ) {
            ContextMenuPopup.ContextMenuItem item2 = new ContextMenuPopup.ContextMenuItem(
                    String.format("@drawable;vmg_empty;%s", "vmg_more_btn_down"),
                    "Подвинуть ниже",
                    new MoveDownClickListener(this, entry)
            );
            menuItems.add(item2);
        }
        // The remove item is added even when markInfo is null. RemoveMarkListener then takes its
        // non-pinned branch.
        ContextMenuPopup.ContextMenuItem item = new ContextMenuPopup.ContextMenuItem(
            String.format("@drawable;vmg_empty;%s", "vmg_favorites_star_standard"),
            "Удалить из избранного",
            new UnmarkClickListener(this, markInfo, entry)
        );
        menuItems.add(item);

        // The popup is positioned against the full display size minus the top and bottom insets
        // reported by the activity.
        BaseActivity a = this.chatFragment.getMainActivity();
        Point display_size = a.getDisplaySize();
        ContextMenuPopup.show(menuItems, a, v, display_size.x, display_size.y, a.getTopInset(), a.getBottomInset(), false);
    }
}
