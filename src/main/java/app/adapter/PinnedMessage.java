package app.adapter;

/** A pinned message of a chat as PinnedMessageAdapter3 lists it: the message key (group, message), its time and text. */
public class PinnedMessage {
    public int groupId;
    public int messageId;
    public int time;
    public String text;

    public PinnedMessage(int groupId, int messageId, int time, String text) {
        this.groupId = groupId;
        this.messageId = messageId;
        this.time = time;
        this.text = text == null ? "" : text;
    }
}
