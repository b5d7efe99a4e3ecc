/*
 * Handles the answer from the confirmation dialog that UnmarkClickListener opens, and acts only on
 * choice id 2. If the mark key has a positive part, the message is treated as pinned. The mark's
 * send status is then updated against the chat's user element, and favourites are not touched.
 * Otherwise the entry's favourite flag is cleared in FavoriteStore and its favourite type is
 * cleared in MarkManager.
 */
package app.forum;

import app.adapter.ChatMessage;
import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.model.Element;
import app.model.ElementFactory;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class RemoveMarkListener implements ComplaintDialogButton.ChoiceListener {

    final UnmarkClickListener unmarkListener;

    RemoveMarkListener(UnmarkClickListener unmarkClickListener) {
        this.unmarkListener = unmarkClickListener;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton dlg, int choice_id) {
        switch (choice_id) {
            case 2: {
                // The same positive-key test as the menu, minus the favourite and marked flags.
                boolean isPinnedMessage =
                        ( this.unmarkListener.markInfo != null ) &&
                                ( this.unmarkListener.markInfo.markKey != null ) &&
                                ( (this.unmarkListener.markInfo.markKey.major > 0) || (this.unmarkListener.markInfo.markKey.minor > 0) );
                if ( isPinnedMessage ) {
                    try {
                        // The chat id is looked up as a type 2 element. The mark key and the
                        // entry's pair are both passed through.
                        Element chatContext = ElementFactory.getElement(this.unmarkListener.menuListener.chatFragment.chatId, 2);
                        MarkManager.updateMarkSendStatus(chatContext, this.unmarkListener.markInfo.markKey.major, this.unmarkListener.markInfo.markKey.minor, this.unmarkListener.entry.major, this.unmarkListener.entry.minor, "msgs_with_user");
                    } catch (Exception e) {
                        // Failures are logged and the method still returns here, so a pinned
                        // message never falls through to the favourite clearing.
                        AppLog.logException(e);
                        AppLog.logError("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                    }
                    return;
                }
                if ( this.unmarkListener.entry == null ) {
                    return;
                }
                // A value of 0 clears the favourite flag in the favourites folder. The MarkManager
                // type is cleared after that.
                FavoriteStore.updateFavorite(ChatMessage.FAVORITES_FOLDER, this.unmarkListener.entry.major, this.unmarkListener.entry.minor, 0);
                MarkManager.clearFavoriteType(this.unmarkListener.entry.major, this.unmarkListener.entry.minor, "msgs_with_user");


                break;
            }
            default: {
                break;
            }
        }
    }
}
