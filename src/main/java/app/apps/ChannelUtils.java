package app.apps;

import java.util.HashMap;
import java.util.HashSet;

import app.model.ContactGroups;
import app.model.Element;
import app.sections.DatabaseHelper;
import app.ui.AppLog;
import app.ui.EventBus;

/**
 * Channel subscriptions of the user: kept in PARAMS ("type:id" list) and sent to the server as records of
 * packet index 1012 (command 1 subscribe / 2 unsubscribe, element type, element id).
 */
public class ChannelUtils {

    public static final int PACKET_CHANNELS = 1012;
    private static final String KEY = "SUBSCRIBED_CHANNELS";

    /** What is known about one subscription. */
    public static class ChannelEntry {
        public final Element element;
        public boolean follow;
        public int since;

        public ChannelEntry(Element element, boolean follow, int since) {
            this.element = element;
            this.follow = follow;
            this.since = since;
        }
    }

    /** Subscribed channels. */
    public static HashMap<Element, ChannelEntry> channelEntries = new HashMap<>();
    /** Same map, read by the screens that list the channel sources. */
    public static HashMap<Element, ChannelEntry> channelMap = channelEntries;

    /** Re-reads the subscriptions and the counters. */
    public static Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshSubscriptions();
        }
    };

    /** Reads the stored subscriptions. */
    public static void refreshSubscriptions() {
        HashMap<Element, ChannelEntry> fresh = new HashMap<>();
        String stored = DatabaseHelper.Params.getString(KEY, "");
        for (String part : stored.split(",")) {
            String[] f = part.split("@");
            Element e = ContactGroups.elementFromString(f[0]);
            if (e != null) {
                int since = f.length > 1 ? app.text.TextUtils2.parseIntOrDefault(f[1], 0) : 0;
                fresh.put(e, new ChannelEntry(e, true, since));
            }
        }
        synchronized (ChannelUtils.class) {
            channelEntries = fresh;
            channelMap = fresh;
        }
    }

    private static synchronized void save() {
        StringBuilder sb = new StringBuilder();
        for (ChannelEntry entry : channelEntries.values()) {
            if (!entry.follow) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Element.formatElementId(entry.element)).append('@').append(entry.since);
        }
        DatabaseHelper.Params.setString(KEY, sb.toString());
    }

    public static synchronized HashSet<Element> getChannels() {
        return new HashSet<>(channelEntries.keySet());
    }

    public static synchronized boolean isSubscribed(Element element) {
        ChannelEntry entry = element == null ? null : channelEntries.get(element);
        return entry != null && entry.follow;
    }

    /** Subscribes (or unsubscribes) locally and tells the server. */
    public static void updateFollowState(Element element, boolean follow) {
        if (element == null) {
            return;
        }
        synchronized (ChannelUtils.class) {
            if (follow) {
                channelEntries.put(element, new ChannelEntry(element, true, (int) (System.currentTimeMillis() / 1000L)));
            } else {
                channelEntries.remove(element);
            }
            save();
        }
        if (!BaseManager.sendRecord(PACKET_CHANNELS, follow ? 1 : 2, new int[]{element.getType(), element.getId()}, null)) {
            AppLog.logWarning("CHANNELS", "follow state not sent for " + element);
        }
        ElementCounter.refresh();
        EventBus.post(99); // the channel lists re-read their channels
    }

    public static void addToChannel(Element element, boolean follow) {
        updateFollowState(element, follow);
    }

    /** The element has a web app that can be opened. */
    public static boolean hasOpenableApp(Element element) {
        return element != null && element.getProperty("app_url", "").length() > 0;
    }

    public static boolean isAccessible(int id, int type) {
        return ElementPermissions.canAccess(type, id);
    }
}
