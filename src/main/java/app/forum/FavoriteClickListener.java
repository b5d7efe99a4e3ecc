/*
 * Handles a tap on a chat message's favorite control. With add set and a message present, it
 * checks whether the message is already a favorite and reads its current mark. An already-favorite
 * message gets a confirmation dialog, and its FavoriteRemoveCallback does the removal. Otherwise
 * the message is saved to FavoriteStore, and then either a new mark is created or the existing
 * mark key is reused for the favorite.
 */
package app.forum;

import android.view.View;
import android.widget.Toast;

import app.model.Element;
import app.model.ElementFactory;
import app.adapter.ChatMessage;
import app.session.NetClient;
import app.session.SessionManager;
import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.ui.Group;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class FavoriteClickListener implements View.OnClickListener {
    final boolean add;
    final ChatFragment chatFragment;
    final ChatMessage message;

    FavoriteClickListener(ChatFragment chatFragment, boolean z, ChatMessage chatMessage) {
        this.chatFragment = chatFragment;
        this.add = z;
        this.message = chatMessage;
    }

    @Override
    public void onClick(View view) {
        if (this.add && this.message != null) {
            boolean alreadyFavorite = FavoriteStore.contains(ChatMessage.FAVORITES_FOLDER, this.message.userId, this.message.messageId);
            // Without a current user the click stops here with a long toast, before anything is
            // saved.
            if (NetClient.getUserObject() == null) {
                Toast.makeText(this.chatFragment.getHostContext(), "Не задан текущий пользователь", Toast.LENGTH_LONG).show();
                return;
            }
            String login = NetClient.getUserObject().getLogin();
            String elementKey = Element.buildElementKey(2, this.chatFragment.chatId);
            String preview = this.message.getPreview();
            // The mark is read once here, so the dialog callback and the add path both act on the
            // state seen at click time.
            MarkManager.MarkInfo markInfo = MarkManager.getMarkInfo(new MarkManager.MarkRecord(new SessionManager.IntPair(this.message.userId, this.message.messageId), "msgs_with_user"));
            if (alreadyFavorite) {
                DialogActivity.showDialog(this.chatFragment.getMainActivity(), new ComplaintDialogButton("Переписка", "Убрать из избранного?", 2, -1), new FavoriteRemoveCallback(this, markInfo), false);
                return;
            }
            // Direction is stored as 2 for an outgoing message and 1 otherwise; the upload task
            // reads the same column value 2 back as outgoing.
            FavoriteStore.save(ChatMessage.FAVORITES_FOLDER, this.message.userId, this.message.messageId, 1, login, elementKey, this.message.date, this.message.outgoing ? 2 : 1, preview);
            Element element = ElementFactory.obtain(this.chatFragment.chatId, 2);
            SessionManager.IntPair intPair = new SessionManager.IntPair(this.message.userId, this.message.messageId);
            // A new mark is created when there is no mark info, when the message is not marked, or
            // when no mark key exists. Only a marked message that has a key reuses that key in
            // addFavoriteForElement below.
            if (markInfo == null || !markInfo.isMarked || markInfo.markKey == null) {
                if (this.message == null) {
                    return;
                }
                String c = Group.buildMarkData("Пометка", "", "msgs_with_user", "", this.message.outgoing, element.getIdPair(), intPair, null, this.message.date, 0);
                MarkManager.createMark(element, this.message.content, null, null, null, c, true, "msgs_with_user", intPair, null);
                return;
            }
            MarkManager.addFavoriteForElement(element, markInfo.markKey.major, markInfo.markKey.minor, true, intPair, null, "msgs_with_user", null, null);
        }
    }
}
