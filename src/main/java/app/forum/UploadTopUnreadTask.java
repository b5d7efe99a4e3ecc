/*
 * Background job that loads a chat's messages from the local database, starting from a begin date.
 * It stops when a row's time falls below a lower bound, when rows run out, or when 100 unread
 * items have been collected. It first snapshots the source fragment's lists and counters. Each row
 * then becomes a new message prepended to the pending list, after any earlier copy is removed;
 * pending and base are merged, and date, header and unread flags are recomputed. If anything was
 * loaded and the activity is alive, the outcome is posted to the UI thread as a LoadResult.
 * Otherwise the fragment is told directly that the upload finished.
 */
package app.forum;

import android.database.Cursor;
import android.os.Message;

import app.adapter.ChatMessage;
import app.adapter.MessageItem;
import app.session.NetClient;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;

import ru.talvovan.app_288000054297.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

class UploadTopUnreadTask implements Runnable {
    /**
     * This fragment receives finishUpload whenever no result is posted.
     */
    final ChatFragment fragment;
    /**
     * The fragment whose lists and counters are copied at the start of run. Through owner, it is
     * also the one that gets the posted result.
     */
    final ChatFragment sourceFragment;
    /**
     * The begin date is passed to the query. run returns at once if it is below minDate.
     */
    final int beginDate;
    final int minDate;
    private ChatFragment owner;
    /**
     * baseMessages copies the source's messages. pendingMessages starts from bottomMessages and
     * receives every loaded row at the front. mergedMessages holds what mergeLists produces.
     */
    private ArrayList<MessageItem> baseMessages;
    private ArrayList<MessageItem> pendingMessages;
    private ArrayList<MessageItem> mergedMessages;
    private int unreadCount;
    private int unreadTotal;
    private int fromDateBegin;
    private int unreadMinDate;

    /**
     * Index in mergedMessages of the first visible new or pending item, or -1. It is set only
     * while still negative.
     */
    private int firstUnreadIndex;

    private int userId;

    /**
     * Largest column 2 value seen, starting from the source's anchorIndex. maxFetchedDate does the
     * same for column 9, starting from anchorOffset.
     */
    private int maxFetchedId;

    private int maxFetchedDate;

    /**
     * Set when mergeLists drops a base item whose pair is already in pending.
     */
    private boolean wasDeduped;

    private int firstUnreadTime;

    /**
     * Set when the 100-unread cap stopped the read loop.
     */
    private boolean limitReached;

    /**
     * Number of rows turned into messages in this run. Zero means no result is posted.
     */
    private int loadedCount;

    /**
     * Ids and pairs of the items in mergedMessages, used to spot rows that are already loaded.
     */
    private HashSet<Integer> loadedIds;
    private SessionManager.IntPair.IntPairSet pairs;
    /**
     * The key from getFragmentKey, released through ListenerRegistry.unlock at the very end of
     * run.
     */
    private String lockKey;

    UploadTopUnreadTask(ChatFragment fragment, ChatFragment source, int beginDate, int minDate) {
        this.fragment = fragment;
        this.sourceFragment = source;
        this.beginDate = beginDate;
        this.minDate = minDate;
        this.unreadCount = 0;
        this.unreadTotal = 0;
        this.baseMessages = new ArrayList<>();
        this.pendingMessages = new ArrayList<>();
        this.mergedMessages = new ArrayList<>();
        this.firstUnreadIndex = -1;
        this.firstUnreadTime = -1;
        this.limitReached = false;
        this.lockKey = "";
    }

    /**
     * Rebuilds loadedIds and pairs from mergedMessages, reusing existing sets and skipping null
     * entries. When the list is empty the sets are left as they were, so they remain null if they
     * were never created.
     */
    private void buildIndexSets() {
        if (this.mergedMessages == null) {
            return;
        }
        int size = this.mergedMessages.size();
        if (size != 0) {
            if (this.loadedIds == null) {
                this.loadedIds = new HashSet<>();
            } else {
                this.loadedIds.clear();
            }

            if (this.pairs == null) {
                this.pairs = new SessionManager.IntPair.IntPairSet();
            } else {
                this.pairs.clear();
            }

            for (int i = 0; i < size; ++i) {
                MessageItem item = this.mergedMessages.get(i);
                if (item != null) {
                    this.loadedIds.add(item.msgId);
                    this.pairs.addPair(item.pairA, item.pairB);
                }
            }
        }

    }

    /**
     * Fills mergedMessages from base and pending, after sorting both in place with
     * MessageOrderComparator. The lists are interleaved only when pending has an unread item with
     * a positive time and base's last item has a positive time at or after it. In that case the
     * result is all of pending plus the base items not later than that unread time whose pair
     * pending lacks, then re-sorted. Example: base times 100, 200, 300 and first unread pending at
     * 250. Since 300 ≥ 250, 100 and 200 join and 300 is left out. If base ended at 200, the lists
     * would simply be concatenated.
     */
    private void mergeLists(ArrayList<MessageItem> base, ArrayList<MessageItem> pending) {
        this.mergedMessages.clear();
        boolean needsSort = false;
        this.wasDeduped = false;
        int lastBaseTime = -1;
        int firstUnreadPendingTime = -1;
        if (pending != null) {
            Collections.sort(pending, new ChatFragment.MessageOrderComparator());
            if (pending.size() > 0) {
                for (int i = 0; i < pending.size(); ++i) {
                    MessageItem item = pending.get(i);
                    // The first item that is not read sets the split time; read items before it do
                    // not.
                    if (item != null && !item.read) {
                        firstUnreadPendingTime = item.time;
                        break;
                    }
                }
            }
        }

        if (base != null) {
            Collections.sort(base, new ChatFragment.MessageOrderComparator());
            if (base.size() > 0) {
                lastBaseTime = base.get(base.size() - 1).time;
            }
        }

        if (firstUnreadPendingTime > 0 && lastBaseTime > 0) {
            if (lastBaseTime >= firstUnreadPendingTime) {
                // Put older base messages in front of the pending ones, skipping those already present.
                SessionManager.IntPair.IntPairSet pendingPairs = new SessionManager.IntPair.IntPairSet();

                for (int i = 0; i < pending.size(); ++i) {
                    MessageItem item = pending.get(i);
                    this.mergedMessages.add(item);
                    pendingPairs.addPair(item.pairA, item.pairB);
                }

                // Walking base backwards while inserting at index 0 keeps the added base items in
                // their sorted order, ahead of pending.
                for (int i = base.size() - 1; i >= 0; --i) {
                    MessageItem item = base.get(i);
                    if (item.time <= firstUnreadPendingTime) {
                        if (pendingPairs.containsPair(item.pairA, item.pairB)) {
                            this.wasDeduped = true;
                        } else {
                            this.mergedMessages.add(0, item);
                        }
                    }
                }

                needsSort = true;
            } else {
                this.mergedMessages.addAll(base);
                this.mergedMessages.addAll(pending);
            }
        } else {
            if (base != null) {
                this.mergedMessages.addAll(base);
            }

            if (pending != null) {
                this.mergedMessages.addAll(pending);
            }
        }

        if (needsSort) {
            Collections.sort(this.mergedMessages, new ChatFragment.MessageOrderComparator());
        }

    }

    /**
     * Resets both unread counters, rebuilds mergedMessages, and sets showDate and showHeader on
     * each item by comparing it with the item before. An item counts as unread when it is not
     * hidden and isNew or isPending; both counters grow together. Example: the previous item is at
     * 1000 and the current one at 4700, in the same direction. The gap of 3700 is at least 3600,
     * so a header is shown.
     */
    private void markFlags() {
        this.unreadCount = 0;
        this.unreadTotal = 0;
        this.mergeLists(this.baseMessages, this.pendingMessages);
        if (this.mergedMessages != null && this.mergedMessages.size() != 0) {
            int prevTime = -1;
            boolean prevOutgoing = false;
            for (int i = 0; i < this.mergedMessages.size(); ++i) {
                MessageItem item = this.mergedMessages.get(i);
                boolean showHeader;
                boolean showDate;
                if (prevTime != -1) {
                    // A new header starts when the direction changes or an hour has passed.
                    showHeader = item.outgoing != prevOutgoing;
                    if (!showHeader) {
                        showHeader = item.time - prevTime >= 3600;
                    }
                    showDate = !MessagesHistoryFragment.isSameDay(item.time, prevTime);
                } else {
                    // The first item always gets both a date line and a header.
                    showDate = true;
                    showHeader = true;
                }
                if (!item.hidden && (item.isNew() || item.isPending())) {
                    if (this.firstUnreadIndex < 0) {
                        this.firstUnreadIndex = i;
                        this.firstUnreadTime = item.time;
                    }
                    ++this.unreadCount;
                    ++this.unreadTotal;
                }
                // prevTime and prevOutgoing are taken from every item, hidden ones included.
                prevTime = item.time;
                prevOutgoing = item.outgoing;
                item.showDate = showDate;
                item.showHeader = showHeader;
            }
        }
    }

    public void run() {
        owner = sourceFragment;
        fromDateBegin = this.beginDate;
        unreadMinDate = this.minDate;
        if (owner.bottomMessages != null) {
            pendingMessages.addAll(this.sourceFragment.bottomMessages);
        }
        if (sourceFragment.messages2 != null) {
            // messages2 goes into mergedMessages only so that buildIndexSets can index it.
            // mergeLists clears the list again inside markFlags.
            mergedMessages.addAll(this.sourceFragment.messages2);
        }
        if (sourceFragment.messages != null) {
            baseMessages.addAll(this.sourceFragment.messages);
        }
        // markFlags resets these two counters to 0 before counting, so the copied values survive
        // only on paths that skip it.
        unreadCount = sourceFragment.fetchOffset;
        unreadTotal = sourceFragment.fetchLimit;
        userId = sourceFragment.chatId;
        maxFetchedId = sourceFragment.anchorIndex;
        maxFetchedDate = sourceFragment.anchorOffset;
        wasDeduped = sourceFragment.hasDuplicates;
        lockKey = sourceFragment.getFragmentKey();

        try {
            loadedCount = 0;
            limitReached = false;
            // With the begin date already below the bound, the read is skipped and loadedCount
            // stays 0. The outer finally still runs, so this path ends in finishUpload and unlock.
            if (fromDateBegin < unreadMinDate) {
                AppLog.logWarning("OUMF", "uploadMessagesTillTopUnreadWithinLimitAsyncTask doInBg fromDateBegin < unreadMinDate!");
                return;
            }

            String sqlQuery = DbQueries.ElementQueries.buildMessagesQuery(this.userId, this.fromDateBegin, -1);
            this.buildIndexSets();
            Cursor cursor = null;

            try {
                cursor = DatabaseHelper.rawQuery(sqlQuery);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int unreadLoaded = 0;
                    int time;

                    // The do-while tests the bound only after a row has been added. The first row
                    // whose time is below unreadMinDate is therefore still loaded before the loop
                    // ends.
                    do {
                        int chatPairMajor = cursor.getInt(0);
                        int chatPairMinor = cursor.getInt(1);
                        int msgId = cursor.getInt(2);
                        boolean isNewRead = cursor.getInt(4) == 2;
                        time = cursor.getInt(5);
                        String content = cursor.getString(6);
                        int mine = cursor.getInt(7);

                        // In the chat whose id equals the session's id, any non-negative mine
                        // value becomes 2; negative values are kept.
                        if (this.userId == NetClient.getSessionRvsId()) {
                            if (mine >= 0) {
                                mine = 2;
                            }
                        }

                        cursor.getInt(8);
                        int extra = cursor.getInt(9);
                        int currentMsgId = cursor.getInt(2);
                        if (currentMsgId > this.maxFetchedId) {
                            this.maxFetchedId = currentMsgId;
                        }

                        if (extra > this.maxFetchedDate) {
                            this.maxFetchedDate = extra;
                        }

                        // The row's content is wrapped by JsonUtils.Builder. Its built text
                        // becomes the message body, and its left and right parts become extraA and
                        // extraB.
                        JsonUtils.Builder builder = new JsonUtils.Builder();
                        builder.set(this.userId, 2, content);
                        String text = builder.build();
                        // A row already known by id or pair first has its old copy removed from
                        // mergedMessages and pendingMessages. The new item then replaces it
                        // instead of duplicating it. The log line fires only when both returned
                        // flags are set.
                        if (ChatFragment.containsMessage(this.loadedIds, this.pairs, msgId, chatPairMajor, chatPairMinor)) {
                            ChatFragment.MessageFlags flags = ChatFragment.deleteMsg(this.mergedMessages, this.pendingMessages, msgId, chatPairMajor, chatPairMinor, true);
                            if (flags.canEdit && flags.canShare) {
                                AppLog.logInfo("OUMF", String.format("%s > del push %d:%d", this.toString(), chatPairMajor, chatPairMinor));
                            }
                        }

                        MessageItem msg = new ChatMessage(chatPairMajor, chatPairMinor, msgId, this.userId, isNewRead, false, false, time, text, mine, false);
                        msg.extraA = builder.getLeft();
                        msg.extraB = builder.getRight();
                        // Each row is inserted at index 0, so pending holds rows in reverse read
                        // order until mergeLists sorts it.
                        this.pendingMessages.add(0, msg);
                        if (!msg.hidden && (msg.isNew() || msg.isPending())) {
                            ++unreadLoaded;
                        }

                        ++this.loadedCount;
                        // The loop breaks on reaching 100 unread items. Read or hidden rows still
                        // count toward loadedCount but not toward this cap.
                        if (unreadLoaded >= 100) {
                            this.limitReached = true;
                            break;
                        }
                    } while (time >= this.unreadMinDate && cursor.moveToNext());
                }

                AppLog.logWarning("OUMF", String.format("%s -> count=%d", toString(), cursor != null ? cursor.getCount() : -1));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            AppLog.logInfo("OUMF", String.format("%s doInBg>after_load_from_db", toString()));
            // Flags are rebuilt only after the cursor is closed, and only on the path that did not
            // return early.
            markFlags();
            AppLog.logInfo("OUMF", String.format("%s doInBg>after_sort", toString()));
        } finally {
            AppLog.logInfo("OUMF", String.format("%s doInBg<", toString()));
            ChatFragment.LoadResult result = null;
            try {
                if (loadedCount > 0) {
                    // Each list in the result is a fresh ArrayList filled from the task's lists.
                    // The result's pendingMessages takes baseMessages and its bottomMessages takes
                    // the task's pendingMessages, so match the fields by these assignments, not by
                    // name.
                    result = new ChatFragment.LoadResult();
                    result.pendingMessages = new ArrayList<>();
                    result.pendingMessages.addAll(baseMessages);
                    result.bottomMessages = new ArrayList<>();
                    result.bottomMessages.addAll(pendingMessages);
                    result.allMessages = new ArrayList<>();
                    result.allMessages.addAll(mergedMessages);
                    result.cancelled = wasDeduped;
                    result.minFirstId = maxFetchedId;
                    result.minLastId = maxFetchedDate;
                    result.olderCount = unreadCount;
                    result.newerCount = unreadTotal;
                    result.endId = firstUnreadIndex;
                    result.lastError = firstUnreadTime;
                } else {
                    AppLog.logInfo("OUMF", "!!!uploadMessagesTillTopUnreadWithinLimitAsyncTask noupload!!!");
                    result = null;
                }
            } finally {
                ChatFragment chatFragment;
                // A result is posted only while the owner's activity is alive. A built result with
                // a dead activity falls through to finishUpload, so the fragment hears back on
                // either path.
                if (result != null && (chatFragment = owner) != null
                        && BaseActivity.isActivityAlive(chatFragment.getMainActivity())) {
                    Message msg = new Message();
                    EventBus.populate(msg, ChatFragment.MSG_RESULT, this.userId, ChatFragment.TASK_UPLOAD_TOP, result);
                    BaseActivity.postToUi(owner.getMainActivity(), new UploadResultCallback(this, msg));
                } else {
                    this.fragment.finishUpload(ChatFragment.TASK_UPLOAD_TOP);
                }
                // Unlocking comes last, after either the post or finishUpload.
                ListenerRegistry.unlock(lockKey);
            }
        }
    }


}
