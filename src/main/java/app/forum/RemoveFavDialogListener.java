/*
 * Handles the answer to the remove-from-favorites confirmation dialog, and only button value 2
 * acts. For a marked favorite it updates the mark's send status for the forum element. Otherwise
 * it stores the message element for the forum and clears its favorite type.
 */
package app.forum;

import app.apps.ChannelStorage;
import app.apps.MarkManager;
import app.model.Element;
import app.model.ElementFactory;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class RemoveFavDialogListener implements ComplaintDialogButton.ChoiceListener {
    final RemoveFavListener removeFavListener;

    RemoveFavDialogListener(RemoveFavListener removeFavListener) {
        this.removeFavListener = removeFavListener;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton dialog, int btn) {
        // Any other button value does nothing.
        if (btn == 2) {

            RemoveFavListener removeFavListener = this.removeFavListener;
            if (removeFavListener.favorite) {
                if (removeFavListener.markInfo != null && this.removeFavListener.markInfo.markKey != null) {
                    // Failures are logged and not rethrown, so the dialog callback returns
                    // normally.
                    try {
                        Element element = ElementFactory.fromForum(this.removeFavListener.menuListener.forum.forumId, this.removeFavListener.menuListener.forum.forumSerId);
                        MarkManager.updateMarkSendStatus(element, this.removeFavListener.markInfo.markKey.major, this.removeFavListener.markInfo.markKey.minor, this.removeFavListener.pair.major, this.removeFavListener.pair.minor, "feed_msgs");
                    } catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.logError("OFF", "MarksSubscriber.uiRemoveMark removeFromFav0");
                    }

                } else {
                    AppLog.logWarning("OFF", "removeFromFav0 dialog no mark info!!!");
                }
            } else if (this.removeFavListener.pair == null) {
                return;
            } else {
                ChannelStorage.storeElement(this.removeFavListener.pair.major, removeFavListener.pair.minor, this.removeFavListener.menuListener.forum.forumSerId, this.removeFavListener.menuListener.forum.forumId);
                MarkManager.clearFavoriteType(this.removeFavListener.pair.major, this.removeFavListener.pair.minor, "feed_msgs");
            }
        }

    }
}
