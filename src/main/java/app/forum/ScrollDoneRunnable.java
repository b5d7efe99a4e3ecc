package app.forum;

/** Runs after the chat list scrolled to its bottom: the list may load the next page again. */
class ScrollDoneRunnable implements Runnable {
    final ScrollToBottomTask task;

    ScrollDoneRunnable(ScrollToBottomTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.request != null && this.task.request.forum != null) {
            this.task.request.forum.onScrollDone(this.task.request.reason);
        }
    }
}
