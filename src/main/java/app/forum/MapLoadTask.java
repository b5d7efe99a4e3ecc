/*
 * Loads one page of forum messages from the local database and hands the assembled result back to
 * the fragment. run() snapshots the fragment's ids, cached messages and saved scroll position,
 * then reads message rows, stopping early once enough rows, the target and the saved position are
 * covered. sortItems() then merges those rows with the cached messages and works out counters and
 * the index to select. Pinned and favorite lists are loaded afterwards unless the compact add
 * panel is shown. Every pass ends in the finally block, which packs all state into a
 * ForumFragment.PagedResult, closes the ListenerRegistry load opened for the fragment key, and
 * either posts message 0xae to the UI thread or asks the owner to run its pending task; extraItems
 * and loadedItems are only ever appended to, so an instance serves one run.
 */
package app.forum;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.adapter.ForumMessageItem;
import app.adapter.PinnedMessageAdapter;
import app.adapter.PinnedMessageAdapter2;
import app.apps.ChannelStorage;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;
import ru.talvovan.app_288000054297.BaseActivity;

/**
 * The constructor only stores its arguments. run() copies them and the fragment's current state
 * into the working fields below, so the fragment is read once, at the start of the pass.
 */
class MapLoadTask implements Runnable {
    /**
     * Receives side effects: its anchorIndex is lowered while rows are read, and
     * runPendingTask(0xae) is called on it when no result can be posted or the result cannot be
     * built.
     */
    final ForumFragment owner;
    /**
     * Source of the ids, cached messages and scroll position read at the start of run(), and the
     * host whose activity receives the result.
     */
    final ForumFragment fragment;
    final boolean refresh;
    final Runnable onFinished;
    final boolean showFavs;
    final boolean targetFlag;
    /**
     * host, isRefresh and callback are set from fragment, refresh and onFinished at the start of
     * run(). host is what the finally block checks before posting.
     */
    ForumFragment host;
    boolean isRefresh;
    Runnable callback;
    private int forumId, forumSerId, rootSerId, rootNumId;
    private boolean useFilter;
    private int pendingId;
    /**
     * Seeded from the fragment's firstIndex and lastIndex, replaced with database maxima once the
     * query runs, then raised further by any larger id on a non-virtual item in sortItems().
     */
    private int maxServerId, maxMessageIdA;
    /**
     * Cleared to -1 by sortItems() as soon as an item with this pair is found, so the result
     * carries -1 here when the target was located.
     */
    private int targetChannelId, targetMessageId;
    private boolean hasTarget;
    private boolean showFavorites;
    /**
     * loadedItems holds rows read by this pass and extraItems the fragment's cached messages.
     * mergeItems() combines them into sortedItems, whose indexes the selection fields refer to.
     */
    private ArrayList<ForumMessageItem> loadedItems = new ArrayList<>();
    private ArrayList<ForumMessageItem> extraItems = new ArrayList<>();
    private ArrayList<ForumMessageItem> sortedItems = new ArrayList<>();
    private List<ForumMessageItem> pinnedItems = new ArrayList<>();
    private SessionManager.IntPair.IntPairSet pinnedKeys = new SessionManager.IntPair.IntPairSet();
    /**
     * Largest positive pin marks seen in loadPinned(); -1 means no row had a positive mark.
     */
    private int maxPinnedY = -1;
    private int maxOtherY = -1;
    private List<ForumMessageItem> favoriteItems = new ArrayList<>();
    private SessionManager.IntPair.IntPairSet favoriteKeys = new SessionManager.IntPair.IntPairSet();
    private int visibleCount = 0;
    private int highlightCount = 0;
    private boolean loadComplete = false;
    /**
     * Indexes into sortedItems, where -1 means not found. The finally block picks the first of
     * selectedIndex, targetIndex and firstFavIndex that is set.
     */
    private int selectedIndex = -1;
    private int firstFavIndex = -1;
    private int targetIndex = -1;
    private boolean hasOverlap = false;
    private int overlapCount = 0;
    private long startTime = 0;
    private ForumFragment.ScrollPosition position = null;
    /**
     * Filled by ForumFragment.addRange, only for rows that carry both parent ids.
     */
    private HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> itemsByKey = new HashMap();
    private String cacheKey = "";
    /**
     * Mirrors compactAddPanel. When true, no scroll position is loaded and the pinned and favorite
     * loads are skipped, leaving those lists empty in the result.
     */
    private boolean skipPosition = false;
    /**
     * Built only while the fragment is loading more, and dropped again in the finally block once a
     * saved position has been matched.
     */
    private SessionManager.IntPair targetKey = null;

    MapLoadTask(ForumFragment owner, ForumFragment fragment, boolean refresh, Runnable onFinished, boolean showFavs,
            boolean targetFlag) {
        this.owner = owner;
        this.fragment = fragment;
        this.refresh = refresh;
        this.onFinished = onFinished;
        this.showFavs = showFavs;
        this.targetFlag = targetFlag;
    }

    /**
     * Checks the saved scroll position against up to 100 recent rows of the current forum. A
     * position date of zero or less gives false straight away. Walking from the last cursor row
     * backwards, a row dated after the position date ends the search with false, and the first row
     * dated earlier returns true. A row with the same date returns true only if it is the saved
     * row itself. Example: position date 500, with rows from the end dated 500 (a different row)
     * then 480, gives true at 480.
     */
    private boolean hasLastPosition() {
        AppLog.logInfo("OFFR", String.format("%s lastpos>", this.toString()));

        // The outer finally pairs the entry and exit log lines on every return path.
        try {
            if (this.hasPosition()) {
                int savedA = this.position.forumId;
                int savedB = this.position.forumCatId;

                int maxDate = DbQueries.ChannelQueries.getPositionDate(savedA, savedB, this.forumId, this.forumSerId, this.rootSerId, this.rootNumId);
                if (maxDate <= 0) return false;

                String query = DbQueries.ChannelQueries.buildRecentQuery(
                        this.forumId, this.forumSerId, this.rootSerId, this.rootNumId, 100);

                Cursor cursor = null;
                try {
                    cursor = DatabaseHelper.rawQuery(query);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToLast()) {
                        do {
                            int rowA = cursor.getInt(0);
                            int rowB = cursor.getInt(1);
                            int rowDate = cursor.getInt(2);

                            if (rowDate > maxDate) break;

                            if (rowDate < maxDate) {
                                return true;
                            }

                            if (rowA == savedA && rowB == savedB) {
                                return true;
                            }
                        } while (cursor.moveToPrevious());
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }

            return false;
        } finally {
            AppLog.logInfo("OFFR", String.format("%s lastpos<", this.toString()));
        }
    }

    /**
     * A position counts only when both stored ids are zero or greater; a null position never
     * counts.
     */
    private boolean hasPosition() {
        if (this.position == null) return false;
        return this.position.forumId >= 0 && this.position.forumCatId >= 0;
    }

    /**
     * Matches only when a target was requested for this run.
     */
    private boolean isTarget(int channelId, int messageId) {
        return this.hasTarget && this.targetChannelId == channelId && this.targetMessageId == messageId;
    }

    private boolean isAtPosition(int channelId, int messageId) {
        return this.hasPosition()
                && this.position.forumId == channelId
                && this.position.forumCatId == messageId;
    }

    /**
     * Rebuilds sortedItems from the cached messages, collapsed first, and the rows just read.
     * grouped is sorted in place, so the caller's list keeps that order too. When both sides have
     * items, a cached item whose key also appears among the new rows is dropped and sets
     * hasOverlap, while each kept cached item raises overlapCount. Example: new (1,5),(1,6) and
     * cached (1,4),(1,5) give (1,4),(1,5),(1,6) after the final sort, with hasOverlap true and
     * overlapCount 1.
     */
    private void mergeItems(ArrayList<ForumMessageItem> base, ArrayList<ForumMessageItem> grouped) {
        this.sortedItems.clear();
        this.hasOverlap = false;
        this.overlapCount = 0;

        ArrayList<ForumMessageItem> flat = ForumFragment.collapseMessages(base);

        if (grouped != null) Collections.sort(grouped, new ForumFragment.MessageOrderComparator());

        boolean needSort = false;
        boolean hasGrouped = grouped != null && grouped.size() > 0;
        boolean hasFlat = flat != null && flat.size() > 0;

        if (hasGrouped && hasFlat) {
            needSort = true;
            SessionManager.IntPair.IntPairSet groupedKeys = new SessionManager.IntPair.IntPairSet();

            for (int i = 0; i < grouped.size(); i++) {
                ForumMessageItem it = grouped.get(i);
                this.sortedItems.add(it);
                groupedKeys.addPair(it.channelId, it.messageId);
            }

            // Walking backwards while inserting at index 0 keeps the cached items in their
            // original relative order ahead of the new rows.
            for (int i = flat.size() - 1; i >= 0; i--) {
                ForumMessageItem it = flat.get(i);
                if (groupedKeys.containsPair(it.channelId, it.messageId)) {
                    this.hasOverlap = true;
                    continue;
                }
                this.sortedItems.add(0, it);
                this.overlapCount++;
            }
        } else {
            // On this path at most one list is non-empty, so it keeps its own order with no final
            // sort: grouped was sorted above, and flat stays as collapseMessages returned it.
            // overlapCount is simply the cached count.
            if (flat != null) {
                this.sortedItems.addAll(flat);
                this.overlapCount = flat.size();
            }
            if (grouped != null) this.sortedItems.addAll(grouped);
        }

        if (needSort) {
            Collections.sort(this.sortedItems, new ForumFragment.MessageOrderComparator());
        }
    }

    /**
     * Rebuilds favoriteItems from the favorites query. A row is kept only while ChannelStorage
     * still reports it as a favorite and its channel/message pair has not been added yet, so the
     * first row per pair supplies the item. A pair that was added and then shows up in a row no
     * longer marked favorite is collected, and its item is removed after the cursor is closed.
     */
    private void loadFavorites() {
        this.favoriteItems.clear();
        this.favoriteKeys.clear();

        String query = PinnedMessageAdapter.buildQuery(this.forumSerId, this.forumId);
        // A null or empty query leaves both collections empty.
        if (query == null || query.length() == 0) return;

        SessionManager.IntPair.IntPairSet staleKeys = new SessionManager.IntPair.IntPairSet();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(query);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Stops reading as soon as ForumFragment.instanceCount is positive. The cursor
                    // is still closed by the finally, but stale entries are not removed and the
                    // favorites read so far stay in the list.
                    if (ForumFragment.instanceCount > 0) return;

                    int channelId = cursor.getInt(0);
                    int messageId = cursor.getInt(1);
                    int voiceFlag = cursor.getInt(9);
                    int lastAccessFlag = cursor.getInt(10);
                    SessionManager.IntPair key = new SessionManager.IntPair(channelId, messageId);

                    if (!ChannelStorage.isFavorite(this.forumSerId, this.forumId, channelId, messageId)) {
                        if (this.favoriteKeys.contains(key)) staleKeys.add(key);

                    } else if (!this.favoriteKeys.contains(key)) {
                        int date = cursor.getInt(2);
                        int extra = cursor.getInt(19);
                        int rvsId = cursor.getInt(8);
                        String rawData = cursor.getString(15);

                        JsonUtils.Builder parsed = new JsonUtils.Builder();
                        parsed.parse(rvsId, 2, rawData);

                        String text = parsed.getText();
                        // Headers and attachments are wrapped in new holders only when the parser
                        // produced them; otherwise the item gets null.
                        JsonUtils.HeaderInfo headers = parsed.headers != null
                                ? new JsonUtils.HeaderInfo(parsed.headers) : null;
                        JsonUtils.AttachMap attach = parsed.attachments != null
                                ? new JsonUtils.AttachMap(parsed.attachments) : null;

                        // Fields that the main message query fills from columns are set to -1, 0
                        // or "" here, while the forum ids come from this task.
                        ForumMessageItem item = new ForumMessageItem(
                                date, extra, channelId, messageId,
                                this.forumId, -1, -1, -1, -1,
                                rvsId, voiceFlag, lastAccessFlag,
                                0, 0, 0, "",
                                text, false, this.forumSerId, false, -1,
                                headers, attach, parsed.backgroundColor, parsed.textColor, parsed.secondaryColor);

                        this.favoriteItems.add(item);
                        this.favoriteKeys.add(key);
                        String.format("%d:%d|", channelId, messageId);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Each stale pair removes its item from favoriteItems, but its key stays in favoriteKeys.
        for (SessionManager.IntPair stale : staleKeys) {
            if (stale != null) {
                PinnedMessageAdapter.removeItem(this.favoriteItems, stale.major, stale.minor);
            }
        }
    }

    /**
     * Rebuilds pinnedItems from the pinned query. Each row's two pin marks decide whether it is
     * pinned, and items are added once per channel/message pair. A later unpinned row for a pair
     * already added removes both the item and its key, so the last row for a pair decides whether
     * it stays.
     */
    private void loadPinned() {
        this.pinnedItems.clear();
        this.pinnedKeys.clear();
        this.maxPinnedY = -1;
        this.maxOtherY = -1;

        String query = PinnedMessageAdapter2.buildPinnedQuery(false, this.forumSerId, this.forumId, -1, -1);
        if (query == null || query.length() == 0) return;

        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(query);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int channelId = cursor.getInt(0);
                    int messageId = cursor.getInt(1);
                    int date = cursor.getInt(2);
                    // Column 19 is read both as the item's extra value and, below, as spPId.
                    int extra = cursor.getInt(19);
                    int rvsId = cursor.getInt(8);
                    String rawData = cursor.getString(15);

                    JsonUtils.Builder parsed = new JsonUtils.Builder();
                    parsed.parse(rvsId, 2, rawData);

                    String text = parsed.getText();
                    JsonUtils.HeaderInfo headers = parsed.headers != null
                            ? new JsonUtils.HeaderInfo(parsed.headers) : null;
                    JsonUtils.AttachMap attach = parsed.attachments != null
                            ? new JsonUtils.AttachMap(parsed.attachments) : null;

                    int spCId = cursor.getInt(17);
                    int spY = cursor.getInt(18);
                    int spPId = cursor.getInt(19);
                    int spCY = cursor.getInt(20);

                    boolean isPinned = false;

                    // the newer of the two pin marks decides which flag applies
                    if (spCY > 0 && spY > 0) {
                        // Example: spY 120 and spCY 100 use spCId, so an spCId of 3 pins the row,
                        // while equal marks fall to spPId. With only one mark positive, that
                        // mark's flag is used; with neither positive, the row stays unpinned.
                        if (spY > spCY) {
                            isPinned = spCId > 0;
                        } else {
                            isPinned = spPId > 0;
                        }
                    } else if (spY > 0) {
                        isPinned = spCId > 0;
                    } else if (spCY > 0) {
                        isPinned = spPId > 0;
                    }

                    // Track the largest positive value of each mark across all rows, pinned or
                    // not.
                    if (spY > 0 && (this.maxOtherY < 0 || spY > this.maxOtherY)) {
                        this.maxOtherY = spY;
                    }
                    if (spCY > 0 && (this.maxPinnedY < 0 || spCY > this.maxPinnedY)) {
                        this.maxPinnedY = spCY;
                    }

                    if (isPinned) {
                        String.format("%d:%d|", channelId, messageId);
                        SessionManager.IntPair key = new SessionManager.IntPair(channelId, messageId);
                        if (!this.pinnedKeys.contains(key)) {
                            ForumMessageItem item = new ForumMessageItem(
                                    date, extra, channelId, messageId,
                                    this.forumId, -1, -1, -1, -1,
                                    rvsId, -1, -1,
                                    0, 0, 0, "",
                                    text, false, this.forumSerId, false, -1,
                                    headers, attach, parsed.backgroundColor, parsed.textColor, parsed.secondaryColor);
                            this.pinnedItems.add(item);
                            this.pinnedKeys.add(key);
                        }
                    } else {
                        // Removing the key first means removeItem runs only for pairs that were
                        // added earlier.
                        SessionManager.IntPair key = new SessionManager.IntPair(channelId, messageId);
                        if (this.pinnedKeys.remove(key)) {
                            PinnedMessageAdapter2.removeItem(this.pinnedItems, channelId, messageId);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Merges extraItems and loadedItems into sortedItems, then walks it once to set per-item day
     * breaks, raise the id maxima, count read items, and find the saved position and the target.
     * An empty merge returns with all counters and indexes reset.
     */
    public void sortItems() {
        this.mergeItems(this.extraItems, this.loadedItems);
        this.visibleCount = 0;
        this.highlightCount = 0;
        this.firstFavIndex = -1;
        this.selectedIndex = -1;
        this.targetIndex = -1;

        if (this.sortedItems == null || this.sortedItems.size() == 0) return;

        int posChannelId = -1, posMessageId = -1, posIndex = -1;
        boolean hasC = false;
        boolean hasBC = false;

        if (this.hasPosition()) {
            posChannelId = this.position.forumId;
            posMessageId = this.position.forumCatId;
            posIndex = this.position.unauthId;
        }

        // hasC uses the saved list index alone. hasBC needs both saved ids strictly positive,
        // which is stricter than hasPosition(), so a position with a zero id can still match by
        // index only.
        hasC = posIndex >= 0;
        hasBC = posChannelId > 0 && posMessageId > 0;

        int prevDate = -1;

        for (int i = 0; i < this.sortedItems.size(); i++) {
            ForumMessageItem item = this.sortedItems.get(i);

            // True for the first item and whenever an item falls on a different day from the one
            // before it. For example, dates on Monday, Monday and Tuesday give true, false, true.
            boolean sameDate = prevDate < 0
                    ? true
                    : !MessagesHistoryFragment.isSameDay(item.timeValue, prevDate);
            prevDate = item.timeValue;

            if (!item.virtual) {
                if (item.serverId > this.maxServerId) this.maxServerId = item.serverId;
                if (item.messageIdA > this.maxMessageIdA) this.maxMessageIdA = item.messageIdA;
            }

            item.isPublic = sameDate;

            // firstFavIndex is the first read item; visibleCount counts read items and
            // highlightCount counts those that are also pinned.
            if (item.isRead()) {
                if (this.firstFavIndex < 0) this.firstFavIndex = i;
                this.visibleCount++;
                if (item.isPinned()) this.highlightCount++;
            }

            // For each item the saved pair is tried before the saved index, and the first item
            // matching either one wins. So with pair (7,42) and index 3, an earlier item whose
            // savedIndex is 3 is selected ahead of a later (7,42).
            if (this.selectedIndex < 0 && (hasBC || hasC)) {
                boolean match = hasBC && item.channelId == posChannelId && item.messageId == posMessageId;

                if (hasC && !match) {
                    match = item.savedIndex == posIndex;
                }

                if (match) {
                    if (this.hasPosition()) {
                        item.wasLoaded = this.position.expanded > 0;
                    }
                    this.selectedIndex = i;
                }
            }

            // The target pair is checked even when no target was requested. Clearing both ids
            // makes the first match final and leaves -1 in the ids passed to the result.
            if (this.targetIndex < 0
                    && item.channelId == this.targetChannelId
                    && item.messageId == this.targetMessageId) {
                this.targetIndex = i;
                this.targetChannelId = -1;
                this.targetMessageId = -1;
            }
        }
    }

    /**
     * Snapshots fragment state, reads the forum's rows and builds the derived lists. A result is
     * always delivered through the finally block, even after the early return for a forum id below
     * -1 or an exception while loading, which still propagates afterwards.
     */
    @Override
    public void run() {
        this.host = this.fragment;
        this.isRefresh = this.refresh;
        this.callback = this.onFinished;
        this.forumId = this.fragment.forumId;
        this.forumSerId = this.fragment.forumSerId;
        this.rootSerId = this.fragment.rootSerId;
        this.rootNumId = this.fragment.rootNumId;
        this.useFilter = this.fragment.filterEnabled;
        this.pendingId = this.fragment.anchorIndex;
        // These fragment values reach the result only on the early return; otherwise the database
        // maxima replace them.
        this.maxServerId = this.fragment.firstIndex;
        this.maxMessageIdA = this.fragment.lastIndex;
        this.targetChannelId = this.fragment.branchStart;
        this.targetMessageId = this.fragment.branchEnd;

        // Cached messages become extraItems, which are merged with the new rows in sortItems().
        if (this.fragment.messages != null)
            this.extraItems.addAll(this.fragment.messages);

        this.showFavorites = this.showFavs;
        this.hasTarget = this.targetFlag;

        // With the compact add panel shown no scroll position is used, so selection falls back to
        // the target or the first read item.
        this.position = this.fragment.compactAddPanel
                ? null
                : this.fragment.loadScrollPosition();

        this.cacheKey = this.fragment.getFragmentKey();
        this.skipPosition = this.fragment.compactAddPanel;

        if (this.fragment.isLoadingMore) {
            this.targetKey = new SessionManager.IntPair(this.targetChannelId, this.targetMessageId);
        }

        // Every beginLoad here is matched by an endLoad in the finally block, on both the normal
        // path and the path where building the result fails.
        ListenerRegistry.beginLoad(this.cacheKey);

        this.startTime = System.currentTimeMillis();
        this.firstFavIndex = -1;
        this.selectedIndex = -1;
        this.targetIndex = -1;

        try {
            this.visibleCount = 0;
            this.highlightCount = 0;
            this.loadComplete = false;

            // Ids below -1 load nothing, but the finally block still posts an empty result.
            if (this.forumId < -1) return;

            boolean needTarget = this.hasTarget;
            // The saved position only extends the read when hasLastPosition() confirms it among
            // the recent rows.
            boolean needPos = this.hasPosition();

            if (needPos) {
                needPos = this.hasLastPosition();
            }

            String query;
            boolean singleZoom;

            // An id of -1 reads all channels in cursor order. Any other id reads one forum with
            // each row prepended, which reverses the cursor order, and enables the 40-row early
            // stop.
            if (this.forumId == -1) {
                query = DbQueries.ChannelQueries.buildAllQuery();
                singleZoom = false;
            } else {
                query = DbQueries.ChannelQueries.buildQuery(
                        this.forumId, this.forumSerId, this.rootSerId, this.rootNumId, -1);
                singleZoom = true;
            }

            this.maxServerId = DbQueries.ChannelQueries.getMaxServerId(
                    this.forumId, this.forumSerId, this.rootSerId, this.rootNumId);
            this.maxMessageIdA = DbQueries.ChannelQueries.getMaxMessageIdA(
                    this.forumId, this.forumSerId, this.rootSerId, this.rootNumId);

            int resultCount = 0;
            boolean foundTarget = false;
            boolean foundPos = false;
            boolean posRowLogged = false;

            this.firstFavIndex = -1;
            this.selectedIndex = -1;
            this.targetIndex = -1;

            // Each item whose presColor column equals this id gets its own-session flag set.
            int sessionRvsId = NetClient.getSessionRvsId();
            new LinkedHashMap<>();
            Cursor cursor = null;

            int chId;
            int msgId;
            int itemAId;
            int itemBId;
            int wrapperId;
            int forumId;
            int parentId;
            int parentAId;
            int parentBId;
            int presColor;
            int voiceFlag;
            String rawText;
            String time;
            int lastAccessFlag;
            int chromeFlag;

            try {
                cursor = DatabaseHelper.rawQuery(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        chId = cursor.getInt(0);
                        msgId = cursor.getInt(1);
                        forumId = cursor.getInt(2);
                        parentId = cursor.getInt(19);

                        // Rows rejected by the active channel filter are skipped before anything
                        // else is read, and they do not count toward the 40-row limit.
                        if (this.useFilter && ChannelStorage.channelFilter != null
                                && !ChannelStorage.channelFilter.accepts(chId, msgId)) continue;

                        itemAId = cursor.getInt(3);
                        itemBId = cursor.getInt(4);
                        wrapperId = cursor.getInt(5);
                        parentAId = cursor.getInt(6);
                        parentBId = cursor.getInt(7);
                        presColor = cursor.getInt(8);
                        voiceFlag = cursor.getInt(9);
                        lastAccessFlag = cursor.getInt(10);

                        // The owner's anchorIndex ends as the smallest lastAccessFlag among
                        // accepted rows. pendingId was captured before this loop, so the result
                        // carries the earlier value.
                        if (this.owner.anchorIndex < 0) {
                            this.owner.anchorIndex = lastAccessFlag;
                        } else if (lastAccessFlag < this.owner.anchorIndex) {
                            this.owner.anchorIndex = lastAccessFlag;
                        }

                        chromeFlag = cursor.getInt(11);
                        int attFlag = cursor.getInt(12);
                        int reactFlag = cursor.getInt(13);
                        time = cursor.getString(14);
                        rawText = cursor.getString(15);
                        int editFlag = cursor.getInt(16);
                        int stampFlag = cursor.getInt(17);

                        JsonUtils.Builder parsed = new JsonUtils.Builder();
                        parsed.parse(presColor, 2, rawText);

                        String text = parsed.getText();
                        JsonUtils.HeaderInfo headers = parsed.headers != null
                                ? new JsonUtils.HeaderInfo(parsed.headers) : null;
                        JsonUtils.AttachMap attach = parsed.attachments != null
                                ? new JsonUtils.AttachMap(parsed.attachments) : null;

                        ForumMessageItem item = new ForumMessageItem(
                                forumId, parentId, chId, msgId,
                                itemAId, itemBId, wrapperId, parentAId, parentBId,
                                presColor, voiceFlag, lastAccessFlag,
                                chromeFlag, attFlag, reactFlag, time,
                                text, false, editFlag,
                                presColor == sessionRvsId, stampFlag, headers, attach,
                                parsed.backgroundColor, parsed.textColor, parsed.secondaryColor);

                        // Ranges are recorded only for rows carrying both parent ids, and are
                        // stored under the row's own channel/message key.
                        if (parentAId > 0 && parentBId > 0) {
                            ForumFragment.addRange(chId, msgId,
                                    itemBId, wrapperId, this.itemsByKey);
                            ForumFragment.addRange(chId, msgId,
                                    parentAId, parentBId, this.itemsByKey);
                        }

                        if (singleZoom) {
                            this.loadedItems.add(0, item);
                        } else {
                            this.loadedItems.add(item);
                        }

                        resultCount++;

                        if (needTarget && !foundTarget)
                            foundTarget = this.isTarget(chId, msgId);

                        if (needPos && !foundPos)
                            foundPos = this.isAtPosition(chId, msgId);

                        // past 40 rows, keep reading only while the target or the saved position
                        // (plus one more row after it) is still missing
                        if (singleZoom && resultCount >= 40) {
                            // Example with no target and a saved position found at row 10: at row
                            // 40 foundPos is true but posRowLogged is false, so reading continues
                            // and row 41 stops. A position or target that is never found keeps the
                            // loop reading every row.
                            boolean stop = !needTarget || foundTarget;
                            if (stop && needPos) {
                                if (!foundPos) {
                                    stop = false;
                                } else if (!posRowLogged) {
                                    posRowLogged = true;
                                    stop = false;
                                }
                            }
                            if (stop) break;
                        }
                    } while (cursor.moveToNext());
                }

                AppLog.logInfo("OFFR", String.format("%s doInBg>after_load_from_db", this.toString()));
                // Sorting runs before the pinned and favorite loads, which do not touch
                // sortedItems.
                this.sortItems();
                AppLog.logInfo("OFFR", String.format("%s doInBg>after_sort", this.toString()));

                // Both extra loads are skipped together when skipPosition is set, leaving their
                // lists empty in the result.
                if (!this.skipPosition) {
                    this.loadPinned();
                    AppLog.logInfo("OFFR", String.format("%s doInBg>after_load_pinned", this.toString()));
                }

                if (!this.skipPosition) {
                    this.loadFavorites();
                    AppLog.logInfo("OFFR", String.format("%s doInBg>after_load_favorite", this.toString()));
                }
            } finally {
                if (cursor != null) cursor.close();
            }

        } finally {
            // Selection prefers the matched saved position, then the target, then the first read
            // item, and otherwise -1.
            int selActive = this.selectedIndex >= 0 ? 1 : 0;
            int firstFavIdx = this.firstFavIndex >= 0 ? this.firstFavIndex : -1;
            int selectedIdx = selActive != 0
                    ? this.selectedIndex
                    : (this.targetIndex >= 0 ? this.targetIndex : firstFavIdx);

            // Once a saved position is matched, targetKey is not passed on.
            if (this.selectedIndex >= 0) {
                this.targetKey = null;
            }

            ForumFragment.PagedResult result;
            // If building the result throws, the load is still closed and the owner's pending task
            // runs before the error propagates.
            try {
                result = new ForumFragment.PagedResult(
                        this.cacheKey,
                        this.forumSerId,
                        this.forumId,
                        this.extraItems,
                        this.loadedItems,
                        this.itemsByKey,
                        this.sortedItems,
                        this.pinnedItems,
                        this.pinnedKeys,
                        this.maxPinnedY,
                        this.maxOtherY,
                        this.favoriteItems,
                        this.favoriteKeys,
                        this.hasOverlap,
                        this.overlapCount,
                        this.visibleCount,
                        this.highlightCount,
                        this.loadComplete,
                        this.maxServerId,
                        this.maxMessageIdA,
                        0,
                        this.pendingId,
                        this.targetChannelId,
                        this.targetMessageId,
                        selectedIdx,
                        this.showFavorites,
                        this.isRefresh,
                        this.callback,
                        this.targetKey);
            } catch (Throwable e) {
                ListenerRegistry.endLoad(this.cacheKey);
                this.owner.runPendingTask(0xae);
                throw e;
            }

            ListenerRegistry.endLoad(this.cacheKey);

            // The result is posted to the UI thread only while the host's activity is alive.
            // Otherwise no result is delivered and the owner's pending task runs instead.
            if (this.host != null && BaseActivity.isAlive(this.host.getMainActivity())) {
                Message msg = new Message();
                EventBus.fillMessage(msg, 0xae, 0, 0, result);
                BaseActivity.postToUi(this.host.getMainActivity(),
                        new ResultPoster(this, msg));
            } else {
                this.owner.runPendingTask(0xae);
            }

            AppLog.logInfo("OFFR", String.format("%s doInBg<", this.toString()));
        }
    }
}
