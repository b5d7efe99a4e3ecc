/*
 * Builds and shows the context menu for a favorite forum message. The clicked view's tag carries
 * the message's id pair, which is used in two ways. First, it looks up mark info, which decides
 * whether the mark items for MarkOpenListener, FlagListener and ReminderListener are offered.
 * Second, it finds the message's index in the forum's favorite list, which decides the move items.
 * Each item gets its own listener that holds this object and reaches the forum fragment through
 * it. The menu is shown at the activity's last touch point.
 */
package app.forum;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.apps.MarkManager;
import app.apps.MarkManager.MarkInfo;
import app.contacts.MarkListPanel;
import app.session.SessionManager;
import app.ui.ContextMenuPopup;

import ru.talvovan.app_288000054297.BaseActivity;

class MessageMenuListener implements View.OnClickListener {
    final ForumFragment forum;

    MessageMenuListener(ForumFragment forum) {
        this.forum = forum;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Object tag = view.getTag();
            // Views without an id-pair tag are ignored, so no menu appears for them.
            if (tag != null && tag instanceof SessionManager.IntPair) {
                SessionManager.IntPair pair = (SessionManager.IntPair) tag;
                MarkInfo markInfo = MarkManager.getMarkInfo(new MarkManager.MarkRecord(new SessionManager.IntPair(pair.major, pair.minor), "feed_msgs"));
                // Mark items are offered only for a favorite, marked entry whose key has at least
                // one positive part; a key of (0,0) counts as no mark.
                boolean favorite = markInfo != null && markInfo.isFavorite && markInfo.isMarked && markInfo.markKey != null && (markInfo.markKey.major > 0 || markInfo.markKey.minor > 0);
                ArrayList<ContextMenuPopup.ContextMenuItem> menu = new ArrayList();
                if (favorite) {
                    ContextMenuPopup.ContextMenuItem p = new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Открыть пометку", new MarkOpenListener(this, markInfo));
                    String flagName = MarkListPanel.getFlagIconName(MarkManager.getMarkColor(markInfo.markKey), false);
                    ContextMenuPopup.ContextMenuItem fl = new ContextMenuPopup.ContextMenuItem(String.format("@drawable;vmg_empty;%s", flagName), "Установить флажок", new FlagListener(this, markInfo, view));
                    boolean markHasReminder = MarkManager.hasReminder(markInfo.markKey);
                    String reminderIconName = markHasReminder ? "vmg_clock_color" : "vmg_clock_empty";
                    ContextMenuPopup.ContextMenuItem reminder = new ContextMenuPopup.ContextMenuItem(String.format("@drawable;vmg_empty;%s", reminderIconName), "Установить напоминание", new ReminderListener(this, markInfo));
                    menu.add(p);
                    menu.add(fl);
                    menu.add(reminder);
                }

                // Index -1 means the message is not in the favorites list. With three favorites,
                // index 0 gets only the move-down item, index 2 only move-up, index 1 both, and -1
                // neither.
                int iFavMsg = this.forum.indexOfMessage(pair, this.forum.favoriteMessages);
                boolean moveUp = iFavMsg > 0;
                boolean moveDown = iFavMsg >= 0 && iFavMsg < this.forum.favoriteMessages.size() - 1;
                if (moveUp) {
                    menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_up", "Подвинуть выше", new MoveUpListener(this, pair)));
                }

                if (moveDown) {
                    menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_down", "Подвинуть ниже", new MoveDownListener(this, pair)));
                }

                // The remove item is always added; the favorite flag tells its listener which
                // removal path to take.
                menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_favorites_star_standard", "Удалить из избранного", new RemoveFavListener(this, favorite, markInfo, pair)));
                BaseActivity mainActivity = this.forum.getMainActivity();
                Point touchPoint = mainActivity.getTouchPoint();
                ContextMenuPopup.show(menu, mainActivity, view, touchPoint.x, touchPoint.y, mainActivity.getContentWidth(), mainActivity.getContentHeight(), false);
            }
        }
    }
}
