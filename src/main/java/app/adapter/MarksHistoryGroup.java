package app.adapter;

import java.util.ArrayList;
import java.util.Comparator;

/** One day of the marks history (MarksHistoryAdapter): its date and the marks changed that day. */
public class MarksHistoryGroup {
    /** marks newest first (by end time, then start time) */
    public static final class MarkGroupComparator implements Comparator<SearchItem> {
        @Override
        public int compare(SearchItem a, SearchItem b) {
            if (a == null && b == null)
                return 0;
            if (a == null)
                return 1;
            if (b == null)
                return -1;
            int ta = a.endTime > 0 ? a.endTime : a.startTime;
            int tb = b.endTime > 0 ? b.endTime : b.startTime;
            return Integer.compare(tb, ta);
        }
    }

    /** the group's date (seconds since the epoch), also its stable id */
    public final int id;
    private final ArrayList<SearchItem> items = new ArrayList<>();

    public MarksHistoryGroup(int id) {
        this.id = id;
    }

    public void add(SearchItem item) {
        if (item != null)
            items.add(item);
    }

    public SearchItem getChildAt(int index) {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    public int getChildCount() {
        return items.size();
    }
}
