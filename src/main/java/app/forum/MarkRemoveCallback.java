/*
 * Handles the answer to the dialog from MarkClickListener. Choice 2 with a mark key asks
 * MarkManager to update the mark's send status for this chat and message; other choices do
 * nothing.
 */
package app.forum;

import app.model.ElementFactory;
import app.apps.MarkManager;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class MarkRemoveCallback implements ComplaintDialogButton.ChoiceListener {
    final MarkClickListener clickListener;

    MarkRemoveCallback(MarkClickListener markClickListener) {
        this.clickListener = markClickListener;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton complaintDialogButton, int i) {
        if (i == 2) {
            // Unlike FavoriteRemoveCallback, there is no local-only fallback here: a missing mark
            // or key is just logged.
            if (this.clickListener.mark != null && this.clickListener.mark.markKey != null) {
                try {
                    MarkManager.updateMarkSendStatus(ElementFactory.obtain(this.clickListener.chatFragment.chatId, 2), this.clickListener.mark.markKey.major, this.clickListener.mark.markKey.minor, this.clickListener.message.userId, this.clickListener.message.messageId, "msgs_with_user");
                } catch (Exception e) {
                    // The exception is logged and not rethrown, so the dialog callback returns
                    // normally.
                    AppLog.logException(e);
                    AppLog.logError("OUMF", "MarksSubscriber.uiRemoveMark removeFromFav");
                }
            } else {
                AppLog.logWarning("OUMF", "removeFromFav no mark info!!!");
            }
        }
    }
}
