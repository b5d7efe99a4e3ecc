/*
 * Handles a click on a message by asking for confirmation in a dialog. Only choice 2 triggers
 * MarkManager.updateMarkSendStatus, called with the fragment's currentThread, the mark key's major
 * and minor, the message's channel and message ids, and "feed_msgs". The nested listener reads all
 * of this through the click listener it was given.
 */
package app.forum;

import android.view.View;

import app.adapter.ForumMessageItem;
import app.apps.MarkManager;
import app.ui.AppLog;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class RemoveFavClickListener implements View.OnClickListener {
	final ForumFragment fragment;
	final MarkManager.MarkInfo markInfo;
	final ForumMessageItem message;

	RemoveFavClickListener(ForumFragment fragment, MarkManager.MarkInfo markInfo, ForumMessageItem message) {
		this.fragment = fragment;
		this.markInfo = markInfo;
		this.message = message;
	}

	@Override
	public void onClick(View view) {
		ComplaintDialogButton dialog = new ComplaintDialogButton(
				"Переписка",
				"Убрать из избранного?",
				2,
				-1
		);
		DialogActivity.showDialog(fragment.getMainActivity(), dialog, new RemoveFavConfirmListener(this), false);
	}

	static class RemoveFavConfirmListener implements ComplaintDialogButton.ChoiceListener {
		final RemoveFavClickListener clickListener;

		RemoveFavConfirmListener(RemoveFavClickListener clickListener) {
			this.clickListener = clickListener;
		}

		@Override
		public void onChoiceSelected(ComplaintDialogButton dialog, int choice) {
			// Any other choice does nothing.
			if (choice == 2) {
				// Missing mark data is only logged as a warning. Exceptions from the update are
				// logged and not rethrown.
				if (clickListener.markInfo != null && clickListener.markInfo.markKey != null) {
					try {
						MarkManager.updateMarkSendStatus(clickListener.fragment.currentThread, clickListener.markInfo.markKey.major, clickListener.markInfo.markKey.minor, clickListener.message.channelId, clickListener.message.messageId, "feed_msgs");
					} catch (Exception e) {
						AppLog.logException(e);
						AppLog.logError("OFF", "MarksSubscriber.uiRemoveMark removeFromFav");
					}
				} else {
					AppLog.logWarning("OFF", "removeFromFav no mark info!!!");
				}
			}
		}
	}
}
