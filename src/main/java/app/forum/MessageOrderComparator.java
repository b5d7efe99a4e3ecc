package app.forum;

/** Orders the public (unauthorised) channel posts as the feed orders its posts. */
class MessageOrderComparator extends ForumFragment.MessageOrderComparator {
    final UnauthMessagesTask task;

    MessageOrderComparator(UnauthMessagesTask task) {
        this.task = task;
    }
}
