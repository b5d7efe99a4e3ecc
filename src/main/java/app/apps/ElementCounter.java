package app.apps;

import java.util.HashMap;
import java.util.HashSet;

import app.model.AccountManager;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;

/**
 * Unread counters of channels (FORUM_MESSAGES) and chats (MSGS), the channels the user tracks (gets
 * counters/notifications for) and the pinned ones. Pins and tracking are kept in PARAMS.
 */
public class ElementCounter {

    private static final String PINNED_KEY = "PINNED_ELEMENTS";

    /** Counter state of one element. */
    public static class Counter {
        /** Position in the user's own order (larger first); 0 when unordered. */
        public int order;
        public int unread;
        public int important;
    }

    /** Unread posts of every tracked element, refreshed by refresh(). */
    public static HashMap<Element, Integer> counts = new HashMap<>();
    /** Tracked elements (subscribed channels and the user's own elements). */
    public static HashSet<Element> selected = new HashSet<>();

    private static final HashMap<Element, Counter> counters = new HashMap<>();
    private static final HashSet<Element> pinned = new HashSet<>();
    private static boolean pinsLoaded = false;

    private static String channelWhere(Element e) {
        return "FORUM_ID=" + e.getId() + " AND FORUM_CAT_ID=" + e.getType() + " AND MSG_STATUS<>2";
    }

    /** Unread posts of a channel, or unread messages of a chat with a user. */
    public static int countUnread(Element e) {
        if (e == null) {
            return 0;
        }
        if (e.getType() == 2) {
            return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_CHAT_ID=" + e.getId()
                    + " AND MSG_DIRECTION=1 AND MSG_STATUS<2", 0);
        }
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE " + channelWhere(e)
                + " AND MSG_READ=0 AND MSG_REPLY_NUMID=0", 0);
    }

    /** Unread comments (replies) of a channel. */
    public static int countUnreadSecondary(Element e) {
        if (e == null || e.getType() == 2) {
            return 0;
        }
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE " + channelWhere(e)
                + " AND MSG_READ=0 AND MSG_REPLY_NUMID>0", 0);
    }

    /** Posts and comments unread, plus posts announced by push. */
    public static int countUnreadAll(Element e) {
        if (e == null) {
            return 0;
        }
        int pushed = DatabaseHelper.getOneInt("SELECT COUNT(*) FROM PUSH_EVENTS WHERE EV_FORUM_ID=" + e.getId()
                + " AND EV_FORUM_CAT_ID=" + e.getType(), 0);
        return countUnread(e) + countUnreadSecondary(e) + pushed;
    }

    public static int countImportantUnread(Element e) {
        if (e == null || e.getType() == 2) {
            return 0;
        }
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE " + channelWhere(e)
                + " AND MSG_READ=0 AND MSG_IMPORTANT>0", 0);
    }

    /** Unread posts; onlyTracked = 0 for channels the user does not track. */
    public static int countPrimary(Element e, boolean onlyTracked) {
        return onlyTracked && !isTracked(e) ? 0 : countUnread(e);
    }

    public static int countSecondary(Element e, boolean onlyTracked) {
        return onlyTracked && !isTracked(e) ? 0 : countUnreadSecondary(e);
    }

    /** Count shown for an element in lists (users: unread chat messages). */
    public static int countFor(Element e) {
        return countUnread(e);
    }

    /** The element's counter (created on first use). */
    public static synchronized Counter countOf(Element e) {
        Counter c = counters.get(e);
        if (c == null) {
            c = new Counter();
            counters.put(e, c);
        }
        return c;
    }

    /** Unread posts, with the comments when withSecondary. */
    public static int countOf(Element e, boolean withSecondary) {
        return countUnread(e) + (withSecondary ? countUnreadSecondary(e) : 0);
    }

    /** Counter value as a number (for the element's counters by type). */
    public static Long counterValue(Element e) {
        Integer v;
        synchronized (ElementCounter.class) {
            v = counts.get(e);
        }
        return v == null ? null : Long.valueOf(v.longValue());
    }

    public static boolean isTracked(Element e) {
        if (e == null) {
            return false;
        }
        synchronized (ElementCounter.class) {
            return selected.contains(e) || ChannelUtils.isSubscribed(e);
        }
    }

    private static synchronized void loadPins() {
        if (pinsLoaded) {
            return;
        }
        pinsLoaded = true;
        String stored = DatabaseHelper.Params.getString(PINNED_KEY, "");
        for (String id : stored.split(",")) {
            Element e = app.model.ContactGroups.elementFromString(id);
            if (e != null) {
                pinned.add(e);
            }
        }
    }

    public static synchronized boolean isPinned(Element e) {
        loadPins();
        return e != null && pinned.contains(e);
    }

    public static synchronized void setPinned(Element e, boolean pin) {
        if (e == null) {
            return;
        }
        loadPins();
        if (pin) {
            pinned.add(e);
        } else {
            pinned.remove(e);
        }
        StringBuilder sb = new StringBuilder();
        for (Element p : pinned) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Element.formatElementId(p));
        }
        DatabaseHelper.Params.setString(PINNED_KEY, sb.toString());
    }

    /** Re-reads the tracked elements and their unread counts. */
    public static void refresh() {
        HashSet<Element> tracked = new HashSet<>(ChannelUtils.getChannels());
        for (Element e : ElementFactory.forType(4).getMap().values()) {
            if (AccountManager.isOwner(e)) {
                tracked.add(e);
            }
        }
        HashMap<Element, Integer> fresh = new HashMap<>();
        for (Element e : tracked) {
            if (e == null) {
                continue;
            }
            int unread = countUnread(e);
            fresh.put(e, unread);
            Counter c = countOf(e);
            c.unread = unread;
            c.important = countImportantUnread(e);
        }
        synchronized (ElementCounter.class) {
            selected = tracked;
            counts = fresh;
        }
    }
}
