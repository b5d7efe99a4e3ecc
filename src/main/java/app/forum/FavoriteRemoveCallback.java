/*
 * Acts on the answer to the remove-favorite dialog opened by FavoriteClickListener, using the mark
 * info captured at click time. Choice 2 either clears the favorite locally or updates the mark's
 * send status through MarkManager; any other choice does nothing.
 */
package app.forum;

import app.adapter.ChatMessage;
import app.model.ElementFactory;
import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class FavoriteRemoveCallback implements ComplaintDialogButton.ChoiceListener {
    final FavoriteClickListener clickListener;
    final MarkManager.MarkInfo mark;

    FavoriteRemoveCallback(FavoriteClickListener favoriteClickListener, MarkManager.MarkInfo markInfo) {
        this.clickListener = favoriteClickListener;
        this.mark = markInfo;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton complaintDialogButton, int i) {
        if (i == 2) {
            if (this.clickListener.message == null) {
                return;
            }
            // A key whose major and minor are both zero or below counts as unusable: 0:0 or -1:0
            // take this branch, while 5:0 goes on to the update path. An unusable mark only resets
            // the local store status to 0 and clears the favorite type.
            if (this.mark == null || !this.mark.isFavorite || !this.mark.isMarked || this.mark.markKey == null || (this.mark.markKey.major <= 0 && this.mark.markKey.minor <= 0)) {
                FavoriteStore.setStatus(ChatMessage.FAVORITES_FOLDER, this.clickListener.message.userId, this.clickListener.message.messageId, 0);
                MarkManager.clearFavoriteType(this.clickListener.message.userId, this.clickListener.message.messageId, "msgs_with_user");
                return;
            }
            try {
                MarkManager.updateMarkSendStatus(ElementFactory.obtain(this.clickListener.chatFragment.chatId, 2), this.mark.markKey.major, this.mark.markKey.minor, this.clickListener.message.userId, this.clickListener.message.messageId, "msgs_with_user");
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.logError("OUMF", "MarksSubscriber.uiRemoveMark pinned removeFromFav");
            }
        }
    }
}
