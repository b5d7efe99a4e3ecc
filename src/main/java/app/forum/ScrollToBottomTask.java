/*
 * Scrolls the forum's message list once it and its adapter exist, then reports adapter status and
 * posts a completion runnable. The target row is the pending row index if one is set, otherwise
 * the last row. A stored position, a pending row or the plain bottom each choose a different
 * scroll offset.
 */
package app.forum;

import ru.talvovan.app_288000054297.BaseActivity;

class ScrollToBottomTask implements Runnable {
    final ScrollRequest request;

    ScrollToBottomTask(ScrollRequest scrollRequest) {
        this.request = scrollRequest;
    }

    @Override
    public void run() {
        try {
            if (this.request.forum.messageList != null && this.request.forum.adapter != null) {
                int itemCount = this.request.forum.adapter.getCount();
                boolean msgToScrollToExists = this.request.forum.pendingBranchMode >= 0;
                // A pending index of 4 scrolls to row 4 whatever the count; with none pending and
                // 30 items the target is row 29, and with an empty adapter it is -1.
                int position = msgToScrollToExists ? this.request.forum.pendingBranchMode : itemCount - 1;
                boolean requestFocus = this.request.requestFocus;
                if (requestFocus) {
                    BaseActivity mainActivity = this.request.forum.getMainActivity();
                    if (mainActivity != null && mainActivity.focusBlocked) {
                        requestFocus = false;
                    }
                }

                if (requestFocus) {
                    this.request.forum.messageList.requestFocusFromTouch();
                }

                // The pending index is cleared before scrolling so only one run uses it.
                this.request.forum.pendingBranchMode = -1;
                // A stored position applies its saved expiry value as the offset and is then
                // dropped so later runs do not reuse it.
                if (this.request.forum.savedPosition > 0 && this.request.forum.savedOffset > 0 || this.request.forum.savedUnauthId > 0) {
                    this.request.forum.scrollToPosition(position, this.request.forum.savedExpiry, "scrollToBottom storedPosition");
                    this.request.forum.dropStoredPosition("scrollToBottom " + this.request.reason);
                } else if (msgToScrollToExists) {
                    this.request.forum.scrollToPosition(position, 0, "scrollToBottom msgToScrollToExists");
                } else {
                    int offset = this.request.forum.messageList.getYForScrollingToBottom();
                    this.request.forum.scrollToPosition(position, offset, "scrollToBottom toBottom");
                }
            }
        } finally {
            // Status is reported even if scrolling throws, though the completion post below is
            // then skipped.
            this.request.forum.showAdapterStatus("scrollToBottom");
        }

        if (this.request.forum.messageList != null) {
            this.request.forum.messageList.post(new ScrollDoneRunnable(this));
        }
    }
}
