/*
 * Handles the remove-from-favourites entry of the message context menu. If the item's pair is
 * still in the local favourites folder and a current user is set, it asks for confirmation. It
 * then hands itself to RemoveMarkCallback, which reads the captured mark info and message item
 * through this listener. Otherwise it shows a toast or does nothing.
 */
package app.forum;

import android.view.View;
import android.widget.Toast;

import app.adapter.ChatMessage;
import app.adapter.MessageItem;
import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.session.NetClient;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class RemoveFavoriteClickListener implements View.OnClickListener {
    final MarkManager.MarkInfo markInfo;
    final MessageItem msgItem;
    final MessageMenuClickListener menuListener;

    RemoveFavoriteClickListener(MessageMenuClickListener menuListener, MessageItem msgItem, MarkManager.MarkInfo markInfo) {
        this.menuListener = menuListener;
        this.msgItem = msgItem;
        this.markInfo = markInfo;
    }

    public void onClick(View view) {
        // The check runs at tap time, not when the menu was built. An entry that has left the
        // folder in the meantime therefore gets no dialog.
        if (FavoriteStore.isFavorite(ChatMessage.FAVORITES_FOLDER, this.msgItem.pairA, this.msgItem.pairB)) {
            if (NetClient.getUserObject() == null) {
                Toast.makeText(this.menuListener.fragment.getContext(), "Не задан текущий пользователь", Toast.LENGTH_LONG).show();
            } else {
                ComplaintDialogButton dialog = new ComplaintDialogButton("Переписка", "Убрать из избранного?", 2, -1);
                DialogActivity.showDialog(this.menuListener.fragment.getMainActivity(), dialog, new RemoveMarkCallback(this), false);
            }
        }
    }
}
