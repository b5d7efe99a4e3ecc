/*
 * Reacts to taps on a message's favourite control in a chat fragment. The view's tag must be a
 * MessageItem with both pair halves positive, and the mark for that pair is then looked up. If a
 * usable favourite mark exists, a two-entry popup offers to open the mark (MarkOpenClickListener)
 * or remove it from favourites (RemoveFavoriteClickListener). If not, and the pair is still in the
 * local favourites folder and a current user exists, a confirmation dialog is shown, and
 * FavoriteStarCallback handles its answer.
 */
package app.forum;

import android.graphics.Point;
import android.view.View;
import android.widget.Toast;

import app.adapter.ChatMessage;
import app.adapter.MessageItem;
import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.session.NetClient;
import app.ui.ContextMenuPopup;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

import java.util.ArrayList;

class MessageMenuClickListener implements View.OnClickListener {
    final ChatFragment fragment;

    MessageMenuClickListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        if (view != null) {
            Object tag = view.getTag();
            boolean hasMark = false;
            // Views without a MessageItem tag are ignored; the instanceof check alone already
            // rejects a null tag.
            if (tag != null && tag instanceof MessageItem) {
                MessageItem msgItem = (MessageItem) tag;
                // Items with a zero or negative half get no reaction at all.
                if (msgItem.pairA > 0 && msgItem.pairB > 0) {
                    MarkManager.MarkInfo markInfo = MarkManager.getMarkInfo(new MarkManager.MarkRecord(msgItem.pairA, msgItem.pairB, "msgs_with_user"));
                    // A mark counts only if it is flagged favourite and marked and its key is not
                    // 0:0. For example, key 0:5 passes and 0:0 does not.
                    if (markInfo != null && markInfo.isFavorite && markInfo.isMarked && markInfo.markKey != null && (markInfo.markKey.major > 0 || markInfo.markKey.minor > 0)) {
                        hasMark = true;
                    }

                    if (hasMark) {
                        ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<>();
                        items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Открыть пометку", new MarkOpenClickListener(this, markInfo)));
                        items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_favorites_star_scale=2.75f", "Удалить из избранного", new RemoveFavoriteClickListener(this, msgItem, markInfo)));
                        BaseActivity act = this.fragment.getMainActivity();
                        Point screenSize = act.getScreenSize();
                        // The popup is placed using both the activity's screen-size point and its
                        // separate width and height values.
                        ContextMenuPopup.show(items, act, view, screenSize.x, screenSize.y, act.getScreenWidth(), act.getScreenHeight(), false);
                    } else {
                        // Items that are not in the favourites folder get no popup and no dialog.
                        if (FavoriteStore.isFavorite(ChatMessage.FAVORITES_FOLDER, msgItem.pairA, msgItem.pairB)) {
                            // The user check happens here, before the dialog opens. Without a
                            // current user, only a toast is shown.
                            if (NetClient.getUserObject() == null) {
                                Toast.makeText(this.fragment.getContext(), "Не задан текущий пользователь", Toast.LENGTH_LONG).show();
                            } else {
                                ComplaintDialogButton dialogBtn = new ComplaintDialogButton("Переписка", "Убрать из избранного?", 2, -1);
                                DialogActivity.showDialog(this.fragment.getMainActivity(), dialogBtn, new FavoriteStarCallback(this, msgItem), false);
                            }
                        }
                    }
                }
            }
        }
    }
}
