/*
 * Applies a confirmed removal from the context menu. On choice 2 it creates an element for the
 * fragment's chat and passes two things captured by RemoveFavoriteClickListener to
 * MarkManager.updateMarkSendStatus: the mark key and the message pair.
 */
package app.forum;

import app.apps.MarkManager;
import app.model.Element;
import app.model.ElementFactory;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class RemoveMarkCallback implements ComplaintDialogButton.ChoiceListener {
    final RemoveFavoriteClickListener listener;

    RemoveMarkCallback(RemoveFavoriteClickListener listener) {
        this.listener = listener;
    }

    public void onChoiceSelected(ComplaintDialogButton dialog, int choice) {
        if (choice == 2) {
            // Unlike FavoriteStarCallback, there is no fallback that clears the local favourite.
            // Without a key, only a warning is logged.
            if (this.listener.markInfo != null && this.listener.markInfo.markKey != null) {
                try {
                    Element element = ElementFactory.createElement(this.listener.menuListener.fragment.chatId, 2);
                    MarkManager.updateMarkSendStatus(element, this.listener.markInfo.markKey.major, this.listener.markInfo.markKey.minor, this.listener.msgItem.pairA, this.listener.msgItem.pairB, "msgs_with_user");
                } catch (Exception e) {
                    AppLog.logException(e);
                    AppLog.logError("OUMF", "MarksSubscriber.uiRemoveMark removeFromMark3");
                }

            } else {
                AppLog.logWarning("OUMF", "removeFromMark3 no mark info!!!");
            }
        }

    }
}
