package app.adapter;

/** An entry of the marks/reminders history of a user's chat (OtherUserMessagesFragment), shown by AttentionHistoryAdapter. */
public class HistoryEntry extends AttentionHistoryItem {
    public HistoryEntry(int type, String time, String text, int status, boolean removed) {
        super(type, time, text, status, removed);
    }
}
