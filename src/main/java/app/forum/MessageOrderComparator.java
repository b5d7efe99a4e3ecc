package app.forum;

import app.adapter.ForumMessageItem;

import java.util.Comparator;

/** Orders the public (unauthorised) channel posts by time, then by server and message id. */
class MessageOrderComparator implements Comparator<ForumMessageItem> {
    final UnauthMessagesTask task;

    MessageOrderComparator(UnauthMessagesTask task) {
        this.task = task;
    }

    @Override
    public int compare(ForumMessageItem a, ForumMessageItem b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        int c = Integer.compare(a.timeValue, b.timeValue);
        if (c != 0) {
            return c;
        }
        c = Integer.compare(a.serverId, b.serverId);
        if (c != 0) {
            return c;
        }
        return Integer.compare(a.messageId, b.messageId);
    }
}
