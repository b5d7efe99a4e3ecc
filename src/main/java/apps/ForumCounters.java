package apps;

import java.util.HashMap;

import app.apps.ElementCounter;
import app.model.Element;

/** Unread counters of the channels, as the main screen's menu reads them. */
public class ForumCounters {

    /** Unread posts per tracked channel (the counters of ElementCounter). */
    public static HashMap<Element, Integer> counters = ElementCounter.counts;

    public static boolean hasUnread(Element forum) {
        return ElementCounter.countUnread(forum) > 0;
    }
}
