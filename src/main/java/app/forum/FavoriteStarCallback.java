/*
 * Handles the answer to the remove-from-favourites dialog that MessageMenuClickListener opens for
 * a message item. On choice 2 it looks up the mark for the item's pair under "msgs_with_user". If
 * there is a favourite, marked entry with a non-zero key, it passes that key to
 * MarkManager.updateMarkSendStatus together with a new element for the fragment's chat. Otherwise
 * it clears the item locally.
 */
package app.forum;

import app.adapter.ChatMessage;
import app.adapter.MessageItem;
import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.model.Element;
import app.model.ElementFactory;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class FavoriteStarCallback implements ComplaintDialogButton.ChoiceListener {
    final MessageItem msgItem;
    final MessageMenuClickListener menuListener;

    FavoriteStarCallback(MessageMenuClickListener menuListener, MessageItem msgItem) {
        this.menuListener = menuListener;
        this.msgItem = msgItem;
    }

    public void onChoiceSelected(ComplaintDialogButton dialog, int choice) {
        // Only choice 2 does anything; any other choice leaves everything unchanged.
        if (choice == 2) {
            if (this.msgItem == null) {
                AppLog.logWarning("OUMF", "favstar no msgItem!");
            } else {
                MarkManager.MarkInfo markInfo = MarkManager.getMarkInfo(new MarkManager.MarkRecord(this.msgItem.pairA, this.msgItem.pairB, "msgs_with_user"));
                boolean hasMark = false;
                // This is the same test MessageMenuClickListener uses: both flags must be set and
                // at least one key half must be positive. A key of 0:3 passes, but 0:0 counts as
                // no mark.
                if (markInfo != null && markInfo.isFavorite && markInfo.isMarked && markInfo.markKey != null && (markInfo.markKey.major > 0 || markInfo.markKey.minor > 0)) {
                    hasMark = true;
                }

                if (hasMark) {
                    try {
                        Element element = ElementFactory.createElement(this.menuListener.fragment.chatId, 2);
                        MarkManager.updateMarkSendStatus(element, markInfo.markKey.major, markInfo.markKey.minor, this.msgItem.pairA, this.msgItem.pairB, "msgs_with_user");
                    } catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.logError("OUMF", "MarksSubscriber.uiRemoveMark favstar click");
                    }
                } else {
                    // With no usable mark, the favourite flag in the favourites folder is first
                    // set to 0, and then the mark's favourite type is cleared.
                    FavoriteStore.setFavorite(ChatMessage.FAVORITES_FOLDER, this.msgItem.pairA, this.msgItem.pairB, 0);
                    MarkManager.clearFavoriteType(this.msgItem.pairA, this.msgItem.pairB, "msgs_with_user");
                }

            }
        }
    }
}
