package app.adapter;

/** One event of a mark's history as AttentionHistoryAdapter lists it: a reminder (type 0) or a flag (type 1) set or removed. */
public class AttentionHistoryItem {
    public int type;
    /** formatted time of the event */
    public String time;
    public String text;
    /** flag (status marker) that was set */
    public int status;
    /** the reminder/flag was removed: shown greyed */
    public boolean completed;

    public AttentionHistoryItem(int type, String time, String text, int status, boolean completed) {
        this.type = type;
        this.time = time == null ? "" : time;
        this.text = text == null ? "" : text;
        this.status = status;
        this.completed = completed;
    }
}
