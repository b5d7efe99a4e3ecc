package app.adapter;

import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.model.Element;
import app.session.SessionManager;

/**
 * One private-chat message as MessageListAdapter shows it: ids, direction, time, text and delivery status,
 * plus the layout values the adapter caches on it.
 * Status: STATUS_SENDING/STATUS_ERROR/STATUS_BLOCKED below zero, then new (0), delivered (1), read (2).
 */
public class MessageItem {
    public static final int STATUS_BLOCKED = -3;
    public static final int STATUS_ERROR = -2;
    public static final int STATUS_SENDING = -1;
    public static final int STATUS_NEW = 0;
    public static final int STATUS_DELIVERED = 1;
    public static final int STATUS_READ = 2;
    /** a message still unsent after this many seconds is dropped from the list */
    public static final int SEND_TIMEOUT_SECONDS = 24 * 3600;

    /** a file attached to a message */
    public static class Attachment {
        public String fileName;
        public String extension;
        public String url;
        public String infoUrl;
        public String deleteUrl;
        public int sizeBytes;
    }

    // ids: sender and his message number (the pair keys marks and favourites), server row id, chat
    public int pairA;
    public int pairB;
    public int idMajor;
    public int idMinor;
    public int msgId;
    public int authorId;

    public boolean outgoing;
    public boolean hidden;
    public boolean read;
    public int time;
    public int date;
    public String text;
    public int status;
    public String extraA;
    public String extraB;

    // forwarded message: its original author and date
    public Element originalAuthor;
    public int originalSendDate;

    // quote: the quoted sender, message and date (parsed from the text by the adapter)
    public Element senderContact;
    public SessionManager.IntPair senderId;
    public int timestamp;

    // layout state kept by the adapter
    /** first message of its day: a date header is drawn above it */
    public boolean showDate;
    /** first message of a run from one sender: its bubble is drawn with a tail */
    public boolean showHeader;
    public boolean highlighted;
    public SpannableStringBuilder cachedBody;
    public SpannableStringBuilder cachedHeader;
    public ArrayList<Attachment> attachments;
    public int attachmentsWidth;
    public int availableWidth;
    public boolean expandable;
    public boolean expanded;
    public boolean expandedByDefault = true;
    public boolean hasImages;
    public ArrayList<String> imageUrls;
    public int lastLineWidth = -1;
    public int lineCount;
    public boolean textHidden;
    public int urlCount;

    public MessageItem(int senderId, int senderMessageId, int rowId, int chatId, boolean outgoing, boolean pending,
                       boolean deleted, int time, String text, int status, boolean hidden) {
        this.pairA = senderId;
        this.idMajor = senderId;
        this.pairB = senderMessageId;
        this.idMinor = senderMessageId;
        this.msgId = rowId;
        this.authorId = chatId;
        this.outgoing = outgoing;
        this.time = time;
        this.date = time;
        this.text = text == null ? "" : text;
        this.status = pending && status >= 0 ? STATUS_SENDING : status;
        this.hidden = hidden || deleted;
        this.read = outgoing || status >= STATUS_READ;
    }

    /** "HH:mm" for the bubble, or the day ("d MMMM yyyy") for the date header */
    public String formatDate(boolean day) {
        if (time <= 0)
            return "";
        SimpleDateFormat format = new SimpleDateFormat(day ? "d MMMM yyyy" : "HH:mm", Locale.getDefault());
        return format.format(new Date(time * 1000L));
    }

    public int getAttachmentCount() {
        return attachments == null ? 0 : attachments.size();
    }

    /** drawable ref of the delivery status shown after the time of an outgoing message */
    public String getStatusIconRef() {
        if (status == STATUS_BLOCKED || status == STATUS_ERROR)
            return "@drawable;vmg_status_message_error";
        if (status < 0)
            return "@drawable;vmg_status_message_sending";
        if (status >= STATUS_READ)
            return "@drawable;vmg_status_message_read";
        if (status == STATUS_DELIVERED)
            return "@drawable;vmg_status_message_delivered";
        return "@drawable;vmg_status_message_sent";
    }

    /** the server refused the message */
    public boolean isBlocked() {
        return status == STATUS_BLOCKED;
    }

    public boolean isSending() {
        return status == STATUS_SENDING;
    }

    public boolean isPending() {
        return outgoing && status < 0 && status != STATUS_BLOCKED;
    }

    /** an outgoing message that could not be sent within SEND_TIMEOUT_SECONDS */
    public boolean isExpired() {
        if (!isPending() || time <= 0)
            return false;
        long now = System.currentTimeMillis() / 1000L;
        return now - time > SEND_TIMEOUT_SECONDS;
    }

    public boolean isForwarded() {
        return originalAuthor != null;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** the text names the current user ([user=id] tag) */
    public boolean isMentioned() {
        if (outgoing || text == null)
            return false;
        int me = app.session.NetClient.getSessionRvsId();
        return me > 0 && text.contains("[user=" + me + "]");
    }

    /** incoming message not read yet */
    public boolean isNew() {
        return !outgoing && status >= STATUS_NEW && status < STATUS_READ;
    }

    public boolean isUnread() {
        return isNew() && !isServiceMessage();
    }

    /** system message (no human sender) */
    public boolean isServiceMessage() {
        return pairA <= 0;
    }

    /** a new width invalidates the measured text layout */
    public void setAvailableWidth(int width) {
        if (width != availableWidth) {
            availableWidth = width;
            lineCount = 0;
            lastLineWidth = -1;
            expandable = false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "msg %d:%d row=%d time=%d status=%d%s", pairA, pairB, msgId, time, status, outgoing ? " out" : "");
    }
}
