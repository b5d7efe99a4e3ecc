/*
 * Loads a page of forum message history from the local database on a background thread and hands
 * the result to the UI as one batch. run first copies the source fragment's lists, counters and
 * range map into its own fields. Unless startPosition is below limitPosition, it then reads
 * history rows, turns unknown rows into new items at the front of dbItems and records their
 * ranges. When any row was new, sortItems merges pendingItems with dbItems through mergeLists and
 * recomputes the counters, and the batch is posted with code 177. Nothing is posted when no new
 * row was read.
 */
package app.forum;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.adapter.ForumMessageItem;
import app.apps.AttachmentHelper;
import app.apps.ChannelStorage;
import app.session.NetClient;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;
import ru.talvovan.app_288000054297.BaseActivity;

class HistoryLoader implements Runnable {
    ForumFragment fragment;
    final ForumFragment forumFragment;
    /**
     * When true, a read item becomes the first visible item in sortItems only if it is also
     * pinned; the value is also carried as loadOlder in the batch.
     */
    final boolean olderOnly;
    final ForumFragment sourceFragment;
    /**
     * startPosition becomes the query's page and limitPosition becomes minPosition, the level
     * below which the database read stops.
     */
    final int startPosition;
    final int limitPosition;
    private int boardId;
    private boolean filterEnabled;
    private int topicId;
    private String cacheKey;
    private ArrayList<ForumMessageItem> dbItems;
    private int minPosition;
    /**
     * Starts from the fragment's hasMoreOld and is set by mergeLists when a pending item shares
     * channelId and messageId with a database item.
     */
    private boolean hasDuplicates;
    /**
     * Set when the database read stops after counting 100 read rows.
     */
    private boolean limitReached;
    private ArrayList<ForumMessageItem> pendingItems;
    private int categoryId;
    /**
     * Ranges keyed by a (hash, itemIndex) pair, copied from the fragment's itemSizeMap and
     * extended by addRange during the read.
     */
    private HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> filterMap;
    private int firstVisibleId;
    private int startPage;
    private int unreadCount;
    /**
     * Highest serverId and messageIdA among non-virtual merged items, starting from the fragment's
     * firstIndex and lastIndex.
     */
    private int maxRankA;
    private int maxRankB;
    private ArrayList<ForumMessageItem> mergedItems;
    private int visibleCount;
    private int firstVisibleIndex;
    private int userId;
    private boolean loadOlder;
    private int newCount;
    /**
     * Number of collapsed pending items that entered mergedItems; when only one list is non-empty,
     * it is the full collapsed count.
     */
    private int duplicateCount;

    HistoryLoader(final ForumFragment forumIn,
                  final boolean olderOnlyIn,
                  final ForumFragment sourceIn,
                  final int startIn,
                  final int limitIn) {
        this.forumFragment = forumIn;
        this.olderOnly = olderOnlyIn;
        this.sourceFragment = sourceIn;
        this.startPosition = startIn;
        this.limitPosition = limitIn;
        this.mergedItems = new ArrayList();
        this.dbItems = new ArrayList();
        this.pendingItems = new ArrayList();
        this.filterMap = new HashMap();
        this.visibleCount = 0;
        this.unreadCount = 0;
        this.firstVisibleIndex = -1;
        this.firstVisibleId = -1;
        this.limitReached = false;
        this.loadOlder = false;
        this.cacheKey = "";
    }

    /**
     * Rebuilds mergedItems from collapsed primary items and sorted secondary items, dropping a
     * primary item that shares channelId and messageId with a secondary one. Example: secondary
     * (1,5),(1,6) and collapsed (1,4),(1,6): the backward pass finds (1,6) present and sets
     * hasDuplicates, inserts (1,4) at the front and counts it, and the final sort orders all
     * three.
     */
    private void mergeLists(ArrayList<ForumMessageItem> primary, ArrayList<ForumMessageItem> secondary) {
        // Returns before clearing when instanceCount is positive, so mergedItems keeps what it
        // held, here the fragment's copied messages2.
        if (ForumFragment.instanceCount > 0) {
            return;
        }
        this.mergedItems.clear();
        boolean sorted = false;
        this.hasDuplicates = false;
        this.duplicateCount = 0;
        ArrayList<ForumMessageItem> collapsed = ForumFragment.collapseMessages(primary);
        boolean hasSecondary = false;
        if (secondary != null) {
            Collections.sort(secondary, new ForumFragment.MessageOrderComparator());
            hasSecondary = secondary.size() > 0;
        }
        boolean hasPrimary = (collapsed != null && collapsed.size() > 0);
        if (hasSecondary && hasPrimary) {
            SessionManager.IntPair.IntPairSet pairSet = new SessionManager.IntPair.IntPairSet();
            for (int i = 0; i < secondary.size(); ++i) {
                // The same check stops the merge midway, leaving mergedItems partly filled.
                if (ForumFragment.instanceCount > 0) {
                    return;
                }
                ForumMessageItem item = secondary.get(i);
                this.mergedItems.add(item);
                pairSet.addPair(item.channelId, item.messageId);
            }
            // Walking backwards while inserting at index 0 keeps the kept primary items in their
            // collapsed order ahead of the secondary ones until the final sort.
            for (int i = collapsed.size() - 1; i >= 0; --i) {
                ForumMessageItem item = collapsed.get(i);
                if (pairSet.containsPair(item.channelId, item.messageId)) {
                    this.hasDuplicates = true;
                } else {
                    this.mergedItems.add(0, item);
                    this.duplicateCount++;
                }
            }
            sorted = true;
        } else {
            if (collapsed != null) {
                this.mergedItems.addAll(collapsed);
                this.duplicateCount = collapsed.size();
            }
            if (secondary != null) {
                this.mergedItems.addAll(secondary);
            }
        }
        if (sorted) {
            Collections.sort(this.mergedItems, new ForumFragment.MessageOrderComparator());
        }
    }

    /**
     * Merges pending items into database items, then walks the result once to set each item's
     * isPublic flag, raise the rank maxima and count read items. visibleCount and unreadCount are
     * reset, but firstVisibleIndex is not, so it is set only while still -1.
     */
    public void sortItems() {
        mergeLists(pendingItems, dbItems);
        this.visibleCount = 0;
        this.unreadCount = 0;
        if (this.mergedItems == null || this.mergedItems.size() == 0) {
            return;
        }
        int previousTimestamp = -1;
        for (int index = 0; index < this.mergedItems.size(); ++index) {
            ForumMessageItem item = this.mergedItems.get(index);
            // The first item and each item whose timeValue falls on a different day from the
            // previous item's are marked public.
            boolean isPublic = previousTimestamp < 0 || !MessagesHistoryFragment.isSameDay(item.timeValue, previousTimestamp);
            previousTimestamp = item.timeValue;
            if (!item.virtual) {
                if (item.serverId > this.maxRankA) {
                    this.maxRankA = item.serverId;
                }
                if (item.messageIdA > this.maxRankB) {
                    this.maxRankB = item.messageIdA;
                }
            }
            item.isPublic = isPublic;
            if (item.isRead()) {
                // With olderOnly the first read item counts only if pinned; otherwise the first
                // read item wins, and its index and timeValue are kept.
                if (this.firstVisibleIndex < 0 && (this.olderOnly ? item.isPinned() : true)) {
                    this.firstVisibleIndex = index;
                    this.firstVisibleId = item.timeValue;
                }
                // visibleCount counts every read item, unreadCount only the read ones that are
                // also pinned.
                ++this.visibleCount;
                if (item.isPinned()) {
                    ++this.unreadCount;
                }
            }
        }
    }

    @Override
    public void run() {
        // The fragment's state is copied first so the read and merge work on the loader's own
        // lists; the new ArrayLists hold the same item objects.
        this.fragment = this.sourceFragment;
        this.startPage = this.startPosition;
        this.minPosition = this.limitPosition;
        this.loadOlder = this.olderOnly;
        this.boardId = this.sourceFragment.forumId;
        this.topicId = this.sourceFragment.forumSerId;
        this.userId = this.sourceFragment.rootSerId;
        this.categoryId = this.sourceFragment.rootNumId;
        this.maxRankA = this.sourceFragment.firstIndex;
        this.maxRankB = this.sourceFragment.lastIndex;
        this.filterEnabled = this.sourceFragment.filterEnabled;
        if (this.sourceFragment.messages2 != null) {
            this.mergedItems.addAll(this.sourceFragment.messages2);
        }
        if (this.sourceFragment.dbMessages != null) {
            this.dbItems.addAll(this.sourceFragment.dbMessages);
        }
        if (this.sourceFragment.messages != null) {
            this.pendingItems.addAll(this.sourceFragment.messages);
        }
        if (this.sourceFragment.itemSizeMap != null) {
            this.filterMap.putAll(this.sourceFragment.itemSizeMap);
        }
        this.visibleCount = this.sourceFragment.lowerBound;
        this.unreadCount = this.sourceFragment.pendingStarred;
        this.hasDuplicates = this.sourceFragment.hasMoreOld;
        this.duplicateCount = this.sourceFragment.bottomCount;
        this.cacheKey = this.sourceFragment.getFragmentKey();
        ListenerRegistry.register(this.cacheKey);
        try {
            this.newCount = 0;
            // When startPosition is below limitPosition no query runs, newCount stays 0 and the
            // finally block posts nothing.
            boolean fromCache = this.startPosition < this.limitPosition;
            if (!fromCache) {
                String query = DbQueries.ChannelQueries.buildHistoryQuery(this.boardId, this.topicId, this.userId, this.categoryId, this.startPage, -1);
                // A new item's own-message flag is true when its uid equals this session id.
                int rvsId = NetClient.getSessionRvsId();
                this.limitReached = false;
                Cursor cursor = null;
                try {
                    cursor = DatabaseHelper.rawQuery(query);
                    // Columns are read by position, so the query's column order must match these
                    // indices.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        int readCount = 0;
                        do {
                            int hash = cursor.getInt(0);
                            int itemIndex = cursor.getInt(1);
                            int itemId = cursor.getInt(2);
                            int isLocal = cursor.getInt(19);
                            AttachmentHelper.FilterPredicate filter;
                            // rows rejected by the active filter are skipped
                            if (filterEnabled && (filter = ChannelStorage.messageFilter) != null && !filter.accepts(hash, itemIndex)) continue;
                            int rootId = cursor.getInt(3);
                            int timeA = cursor.getInt(4);
                            int timeB = cursor.getInt(5);
                            int rankA = cursor.getInt(6);
                            int rankB = cursor.getInt(7);
                            int uid = cursor.getInt(8);
                            int level = cursor.getInt(9);
                            int status = cursor.getInt(10);
                            int accessMask = cursor.getInt(11);
                            int replyId = cursor.getInt(12);
                            int msgNum = cursor.getInt(13);
                            String subject = cursor.getString(14);
                            String body = cursor.getString(15);
                            int rubricId = cursor.getInt(16);
                            int attachFlag = cursor.getInt(17);
                            JsonUtils.Builder parser = new JsonUtils.Builder();
                            // The body is parsed with the row's uid; the text becomes the item's
                            // label, and headers and attachments are wrapped only when present.
                            parser.parse(uid, 2, body);
                            String rubricLabel = parser.getText();
                            JsonUtils.HeaderInfo header = parser.headers != null ? new JsonUtils.HeaderInfo(parser.headers) : null;
                            JsonUtils.AttachMap attachMap = parser.attachments != null ? new JsonUtils.AttachMap(parser.attachments) : null;
                            String messageKey = parser.messageKey;
                            String secondaryKey = parser.secondaryKey;
                            String extraKey = parser.extraKey;
                            // A row already in dbItems, matched by id, hash, index and messageKey,
                            // is not added again; only its read state counts.
                            ForumMessageItem existing = ForumFragment.findMessage(this.dbItems, itemId, hash, itemIndex, messageKey);
                            boolean isRead = false;
                            if (existing != null) {
                                isRead = existing.isRead();
                                if (isRead) {
                                    ++readCount;
                                }
                            } else {
                                existing = new ForumMessageItem(itemId, isLocal, hash, itemIndex, rootId, timeA, timeB, rankA, rankB, uid, level, status, accessMask, replyId, msgNum, subject, rubricLabel, false, rubricId, uid == rvsId, attachFlag, header, attachMap, messageKey, secondaryKey, extraKey);
                                // New items go to the front of dbItems; newCount later decides
                                // whether sortItems runs and a batch is posted.
                                this.dbItems.add(0, existing);
                                ++this.newCount;
                                isRead = existing.isRead();
                                if (isRead) {
                                    ++readCount;
                                }
                            }
                            // Ranges are recorded only when both rank values are positive: once
                            // for the time pair and once for the rank pair.
                            if (rankA > 0 && rankB > 0) {
                                ForumFragment.addRange(hash, itemIndex, timeA, timeB, this.filterMap);
                                ForumFragment.addRange(hash, itemIndex, rankA, rankB, this.filterMap);
                            }
                            // Read rows, new or existing, are counted, so one call reads at most
                            // 100 read rows that pass the filter.
                            if (readCount >= 100) {
                                this.limitReached = true;
                                break;
                            }
                            // A row whose level is below minPosition is still fully processed
                            // before the loop ends.
                            if (level < this.minPosition) break;
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                AppLog.logInfo("OFF", String.format("%s doInBg>after_load_from_db", this.toString()));
                if (this.newCount > 0) {
                    this.sortItems();
                    AppLog.logInfo("OFF", String.format("%s doInBg>after_sort", this.toString()));
                }
            }
        } finally {
            // Runs even when the read throws, so a batch still reaches the UI if new items were
            // created before the failure.
            if (this.newCount > 0) {
                // the short batch is posted if building the full one fails
                ForumFragment.MessageBatch batch = new ForumFragment.MessageBatch(this.boardId, this.topicId, this.cacheKey);
                try {
                    batch = new ForumFragment.MessageBatch(
                            this.startPage,
                            this.boardId,
                            this.topicId,
                            this.userId,
                            this.categoryId,
                            this.maxRankA,
                            this.maxRankB,
                            0,
                            this.filterEnabled,
                            this.mergedItems,
                            this.dbItems,
                            this.pendingItems,
                            this.filterMap,
                            this.hasDuplicates,
                            this.duplicateCount,
                            this.visibleCount,
                            this.unreadCount,
                            this.newCount,
                            this.minPosition,
                            this.firstVisibleIndex,
                            this.firstVisibleId,
                            this.limitReached,
                            this.loadOlder,
                            this.cacheKey
                    );
                } finally {
                    // Posting sits in finally so a result is reported even if the full batch
                    // constructor throws; a live activity gets message 177 through
                    // LoadResultPoster on its UI thread.
                    if (this.fragment != null && BaseActivity.isAlive(this.fragment.getMainActivity())) {
                        Message msg = new Message();
                        EventBus.fill(msg, 177, 0, 0, batch);
                        BaseActivity.runOnUi(this.fragment.getMainActivity(), new LoadResultPoster(this, msg));
                    } else {
                        // Without a live activity, forumFragment is told through notifyResult with
                        // the same code.
                        this.forumFragment.notifyResult(177);
                    }
                }
            }
            AppLog.logInfo("OFF", String.format("%s doInBg<", this.toString()));
        }
    }

}
