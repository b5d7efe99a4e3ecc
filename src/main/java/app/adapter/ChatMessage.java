package app.adapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.apps.FavoriteStore;
import app.apps.MarkManager;

/**
 * A private-chat message as the chat loading tasks (LoadFromDbTask, ReloadChangedTask, MessageUploadTask) build it
 * from MSGS rows: a MessageItem under the names those tasks use, plus what they parse out of the stored body.
 */
public class ChatMessage extends MessageItem {
    /** key of chat messages in marks and favourites */
    public static final String MARK_SCOPE = "msgs_with_user";
    /** favourites folder of chat messages */
    public static final int FAVORITES_FOLDER = 123;

    public int userId;
    public int localId;
    public int messageId;
    public int rowId;
    public boolean isOwn;
    public boolean isPending;
    public boolean local;
    public boolean deleted;
    public boolean isHidden;
    public String content;

    /** the list is scrolled to keep this message in place (the date/sender header flags are MessageItem's) */
    public boolean isScrollAnchor;

    // parsed from the stored JSON body (JsonUtils.Builder)
    public String parsedMeta;
    public String parsedPayload;
    public ArrayList<String> links;
    /** raw attachment fields of the body (the adapter's file list is MessageItem.attachments) */
    public HashMap<String, String> attachments;

    public ChatMessage(int senderId, int senderMessageId, int rowId, int chatId, boolean outgoing, boolean pending,
                       boolean deleted, int time, String text, int status, boolean hidden) {
        super(senderId, senderMessageId, rowId, chatId, outgoing, pending, deleted, time, text, status, hidden);
        this.userId = senderId;
        this.localId = senderMessageId;
        this.messageId = senderMessageId;
        this.rowId = rowId;
        this.isOwn = outgoing;
        this.isPending = pending;
        this.local = pending;
        this.deleted = deleted;
        this.isHidden = hidden || deleted;
        this.content = this.text;
    }

    /** one-line start of the text for marks and favourites */
    public String getPreview() {
        String value = content == null ? "" : content.replace("\r", " ").replace("\n", " ").trim();
        if (value.length() > 100)
            value = value.substring(0, 100) + "…";
        return value;
    }

    public boolean isFavorite() {
        return FavoriteStore.isFavorite(FAVORITES_FOLDER, userId, messageId);
    }

    public boolean isMarked() {
        return MarkManager.getMarkInfo(new MarkManager.MarkRecord(userId, messageId, MARK_SCOPE)) != null;
    }

    public boolean isService() {
        return isServiceMessage();
    }

    /** a system message not read yet */
    public boolean isServiceUnread() {
        return isServiceMessage() && !outgoing && status >= STATUS_NEW && status < STATUS_READ;
    }
}
