package app.adapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One saved version of a note in its change history (NoteArchiveAdapter): when, its name and its text. */
public class NoteItem {
    /** time of the change, seconds since 2010-01-01 UTC (NOTES_HISTORY.NH_DATE) */
    public final int time;
    public final String name;
    public final String text;

    public NoteItem(int time, String name, String text) {
        this.time = time;
        this.name = name;
        this.text = text;
    }

    public String getDateText() {
        if (time <= 0)
            return "";
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        return format.format(new Date((time + 1262304000L) * 1000L));
    }
}
