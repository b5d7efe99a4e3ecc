package app.forum;

/** A request to scroll a chat's list to its bottom (or to the message it waits for). */
class ScrollRequest {
    final ChatFragment forum;
    final String reason;
    final boolean requestFocus;

    ScrollRequest(ChatFragment forum, String reason, boolean requestFocus) {
        this.forum = forum;
        this.reason = reason;
        this.requestFocus = requestFocus;
    }
}
