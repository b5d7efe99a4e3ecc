package app.adapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.model.Element;
import app.model.ElementFactory;

/** One day of the conversations history (MessagesHistoryFragment): its date and the conversations last active that day. */
public class MessageGroup {

    /** the last message (or draft) of one conversation */
    public static class MessageItem {
        public int kind;
        public int flags;
        public int userId;
        public int time;
        public int extraId;
        public String text;
        public String extraText;
        /** conversation partner's name as the push row gave it (null when read from the history table) */
        public String name;
        public boolean isDraft;
        /** the row must be redrawn from the database on the next refresh */
        public boolean mustRefresh;
        /** the conversation partner */
        public Element source;

        public MessageItem(int kind, int flags, int userId, int time, int extraId, String text) {
            this(kind, flags, userId, time, extraId, text, null);
        }

        public MessageItem(int kind, int flags, int userId, int time, int extraId, String text, String name) {
            this.kind = kind;
            this.flags = flags;
            this.userId = userId;
            this.time = time;
            this.extraId = extraId;
            this.text = text;
            this.name = name;
            this.source = ElementFactory.getElement(userId, CatalogUser.USER_TYPE, name);
        }

        /** key of the row in the adapter's selection */
        public String getKey() {
            return (isDraft ? "d" : "m") + userId;
        }
    }

    private final int time;
    public final ArrayList<MessageItem> items = new ArrayList<>();

    public MessageGroup(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }

    public void addItem(MessageItem item) {
        if (item != null)
            items.add(item);
    }

    public MessageItem getItem(int index) {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** "Сегодня", "Вчера" or the date of the group */
    public String getTitle() {
        if (time <= 0)
            return "";
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time * 1000L);
        Calendar today = Calendar.getInstance();
        if (sameDay(day, today))
            return "Сегодня";
        today.add(Calendar.DAY_OF_MONTH, -1);
        if (sameDay(day, today))
            return "Вчера";
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(time * 1000L));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
