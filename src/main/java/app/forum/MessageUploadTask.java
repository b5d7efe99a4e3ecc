/*
 * Runs in the background to load a chat's messages from the database up to a given user/message id
 * pair and hand a rebuilt list back to the chat screen. run copies the owner fragment's three
 * lists and its counters, then reads query rows into the pending list until one row past the
 * target. sortAndMark then merges the saved and pending lists through mergeLists and sets each
 * message's date and header flags. A result is posted to the UI thread through
 * UploadResultRunnable only when rows were read and the target is in the merged list; otherwise
 * the fragment is told to run its next queued task.
 */
package app.forum;

import android.database.Cursor;
import android.os.Message;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.adapter.ChatMessage;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.CrashMarker;
import app.ui.EventBus;
import app.ui.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.talvovan.app_288000054297.BaseActivity;

/**
 * Each instance carries the state of one run: run appends the owner's lists to savedList and
 * pendingList without clearing them first.
 */
class MessageUploadTask implements Runnable {
    final int userId;
    final int msgId;
    /**
     * Copied from uploadModeArg at the start of run and passed to MessageQueryBuilder as its
     * second argument.
     */
    private int uploadMode;
    final ChatFragment fragment;
    /**
     * Set to fragment in run and used to post the result; chatFragment is the one asked to run its
     * next task when nothing is posted.
     */
    ChatFragment owner;
    final ChatFragment chatFragment;
    private int targetUserId;
    private int targetMsgId;
    private int targetIndex;
    private int targetDate;
    /**
     * Starts from the fragment's hasDuplicates. mergeLists then resets it and sets it true when a
     * saved message in the overlapping range has the same id pair as a pending one.
     */
    private boolean flagged;
    private int loadedCount;
    private int chatType;
    /**
     * The highest row id (column 2) and mark id (column 9) seen, seeded from the fragment's
     * anchorIndex and anchorOffset, so they never fall below the values the fragment already
     * holds.
     */
    private int maxMessageId;
    private int maxMarkId;
    /**
     * Seeded from fetchOffset and fetchLimit in run, but sortAndMark zeroes both and counts
     * non-deleted favorite or marked messages, so once it has run both hold the same count.
     */
    private int favCount;
    private int favTotal;
    /**
     * savedList and pendingList are the inputs to mergeLists. allMessages first holds the owner's
     * messages2 for buildIndex and deleteMsg, and mergeLists then replaces its contents with the
     * merged result.
     */
    private ArrayList<ChatMessage> savedList;
    private ArrayList<ChatMessage> pendingList;
    private ArrayList<ChatMessage> allMessages;
    /**
     * Lookup sets of row ids and id pairs, built from allMessages by buildIndex and passed to
     * ChatFragment.containsMessage. Both stay null if allMessages is empty on the first build.
     */
    private SessionManager.IntPair.IntPairSet seenIndex;
    private HashSet<Integer> seenKeys;
    private String sessionTag;
    final int uploadModeArg;

    MessageUploadTask(ChatFragment chatFragment, int userId, int msgId, ChatFragment fragment, int uploadModeArg) {
        this.chatFragment = chatFragment;
        this.userId = userId;
        this.msgId = msgId;
        this.fragment = fragment;
        this.uploadModeArg = uploadModeArg;
        this.favCount = 0;
        this.favTotal = 0;
        this.savedList = new ArrayList<>();
        this.pendingList = new ArrayList<>();
        this.allMessages = new ArrayList<>();
        this.sessionTag = "";
    }

    /**
     * Rebuilds both lookup sets from allMessages, reusing existing sets by clearing them and
     * skipping null entries. When allMessages is empty, the sets are left as they were rather than
     * cleared.
     */
    private void buildIndex() {
        if (allMessages != null) {
            int size = allMessages.size();
            if (size != 0) {
                if (this.seenKeys == null) {
                    this.seenKeys = new HashSet<>();
                } else {
                    this.seenKeys.clear();
                }
                if (this.seenIndex == null) {
                    this.seenIndex = new SessionManager.IntPair.IntPairSet();
                } else {
                    this.seenIndex.clear();
                }
                for (int index = 0; index < size; index++) {
                    ChatMessage chatMessage = allMessages.get(index);
                    if (chatMessage != null) {
                        this.seenKeys.add(Integer.valueOf(chatMessage.rowId));
                        this.seenIndex.addPair(chatMessage.userId, chatMessage.messageId);
                    }
                }
            }
        }
    }

    /**
     * Both inputs are sorted in place with MessageOrderComparator before anything else. The
     * overlap test compares the last saved date with the date of the first pending message that is
     * not local. A date of -1 (null or empty list, or no non-local pending message) or 0 on either
     * side means plain concatenation, saved first, with no final sort.
     */
    private void mergeLists(ArrayList<ChatMessage> saved, ArrayList<ChatMessage> pending) {
        this.allMessages.clear();
        int needSort = 0;
        this.flagged = false;
        int lastSavedDate = -1;
        int firstPendingDate = -1;
        if (pending != null) {
            Collections.sort(pending, new ChatFragment.MessageOrderComparator());
            for (int index = 0; index < pending.size(); index++) {
                ChatMessage chatMessage = pending.get(index);
                if (chatMessage != null && !chatMessage.local) {
                    firstPendingDate = chatMessage.date;
                    break;
                }
            }
        }
        if (saved != null) {
            Collections.sort(saved, new ChatFragment.MessageOrderComparator());
            if (saved.size() > 0) {
                lastSavedDate = saved.get(saved.size() - 1).date;
            }
        }
        if (firstPendingDate > 0 && lastSavedDate > 0) {
            if (lastSavedDate >= firstPendingDate) {
                // Ranges overlap: keep all pending messages and prepend saved ones up to the first pending date
                SessionManager.IntPair.IntPairSet pendingIds = new SessionManager.IntPair.IntPairSet();
                // pending is non-null here, because firstPendingDate can become positive only
                // inside the pending branch above.
                for (int index = 0; index < pending.size(); index++) {
                    ChatMessage pendingMessage = pending.get(index);
                    this.allMessages.add(pendingMessage);
                    pendingIds.addPair(pendingMessage.userId, pendingMessage.messageId);
                }
                // Walking saved from the end and inserting at index 0 keeps the retained saved
                // messages in sorted order. Example: saved dates 100, 200 and 300 with a first
                // non-local pending date of 250 keep 100 and 200 and drop 300. A saved message
                // whose id pair is already pending is dropped as well and sets flagged.
                for (int savedIndex = saved.size() - 1; savedIndex >= 0; savedIndex--) {
                    ChatMessage savedMessage = saved.get(savedIndex);
                    if (savedMessage.date <= firstPendingDate) {
                        if (pendingIds.containsPair(savedMessage.userId, savedMessage.messageId)) {
                            this.flagged = true;
                        } else {
                            this.allMessages.add(0, savedMessage);
                        }
                    }
                }
                needSort = 1;
            } else {
                // Every saved message is dated before the first non-local pending message, so
                // saved and then pending are appended without a re-sort.
                this.allMessages.addAll(saved);
                this.allMessages.addAll(pending);
            }
        } else {
            if (saved != null) {
                this.allMessages.addAll(saved);
            }
            if (pending != null) {
                this.allMessages.addAll(pending);
            }
        }
        if (needSort != 0) {
            Collections.sort(this.allMessages, new ChatFragment.MessageOrderComparator());
        }
    }

    /**
     * Merges the lists, then walks the merged list once to set showDate and showHeader, count
     * favorites and find the target. Each message is compared with the one before it, and the
     * first message gets both flags.
     */
    private void sortAndMark() {
        this.favCount = 0;
        this.favTotal = 0;
        mergeLists(this.savedList, this.pendingList);
        if (this.allMessages != null && this.allMessages.size() != 0) {
            int prevDate = -1;
            boolean prevOutgoing = false;
            for (int index = 0; index < this.allMessages.size(); index++) {
                boolean showHeader;
                boolean showDate;
                ChatMessage chatMessage = this.allMessages.get(index);
                if (prevDate != -1) {
                    // A new group starts when the direction changes or an hour has passed
                    showHeader = chatMessage.outgoing != prevOutgoing;
                    if (!showHeader) {
                        // Example: two incoming messages at 1000 and 4600 differ by 3600, so the
                        // second starts a new group; at 4599 it would not.
                        showHeader = chatMessage.date - prevDate >= 3600;
                    }
                    // The date line is shown whenever MessagesHistoryFragment.isSameDay reports a
                    // different day from the previous message.
                    showDate = !MessagesHistoryFragment.isSameDay(chatMessage.date, prevDate);
                } else {
                    showDate = true;
                    showHeader = true;
                }
                if (!chatMessage.deleted && (chatMessage.isFavorite() || chatMessage.isMarked())) {
                    this.favCount++;
                    this.favTotal++;
                }
                // If the target pair occurs more than once, the last occurrence sets targetIndex.
                // If it is absent, targetIndex stays -1 from run and no result is built.
                if (chatMessage.userId == this.userId && chatMessage.messageId == this.msgId) {
                    this.targetIndex = index;
                    this.targetDate = chatMessage.date;
                }
                prevDate = chatMessage.date;
                prevOutgoing = chatMessage.outgoing;
                chatMessage.showDate = showDate;
                chatMessage.showHeader = showHeader;
            }
        }
    }

    @Override
    public void run() {
        // The target fields are reset on each run; targetIndex -1 means not found for the result
        // check in the finally block.
        this.owner = this.fragment;
        this.uploadMode = this.uploadModeArg;
        this.targetUserId = this.userId;
        this.targetMsgId = this.msgId;
        this.targetIndex = -1;
        this.targetDate = -1;
        // addAll copies references, not messages: the ChatMessage objects are shared with the
        // fragment, so the showDate and showHeader writes in sortAndMark land on them too.
        if (this.owner.bottomMessages != null) {
            this.pendingList.addAll(this.owner.bottomMessages);
        }
        if (this.owner.messages2 != null) {
            this.allMessages.addAll(this.owner.messages2);
        }
        if (this.owner.messages != null) {
            this.savedList.addAll(this.owner.messages);
        }
        this.favCount = this.fragment.fetchOffset;
        this.favTotal = this.fragment.fetchLimit;
        this.chatType = this.fragment.chatId;
        this.maxMessageId = this.fragment.anchorIndex;
        this.maxMarkId = this.fragment.anchorOffset;
        this.flagged = this.fragment.hasDuplicates;
        this.sessionTag = this.fragment.getFragmentKey();
        // Paired with CrashMarker.end in the innermost finally, so the marker is ended even when
        // loading throws.
        CrashMarker.begin(this.sessionTag);
        try {
            this.loadedCount = 0;
            // A negative id in the target pair skips loading and leaves loadedCount at 0, so no
            // result is posted.
            if (this.targetUserId >= 0 && this.targetMsgId >= 0) {
                String query = DbQueries.MessageQueryBuilder.build(this.chatType, this.uploadMode, -1);
                // The index is built from messages2 before any row is read, so rows added in this
                // loop are not checked against each other.
                buildIndex();
                Cursor cursor = null;
                try {
                    AppLog.logWarning("OUMF_UMTI", String.format("searching %d:%d , query=%s", Integer.valueOf(this.userId), Integer.valueOf(this.msgId), query));
                    cursor = DatabaseHelper.rawQuery(query);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        int targetLoaded = 0;
                        while (true) {
                            int senderId = cursor.getInt(0);
                            int senderMsgId = cursor.getInt(1);
                            int rowId = cursor.getInt(2);
                            boolean outgoing = cursor.getInt(4) == 2;
                            int time = cursor.getInt(5);
                            String body = cursor.getString(6);
                            int status = cursor.getInt(7);
                            // For the chat whose id equals NetClient.getSessionRvsId, any
                            // non-negative status is replaced by 2; negative statuses are kept.
                            if (this.chatType == NetClient.getSessionRvsId() && status >= 0) {
                                status = 2;
                            }
                            cursor.getInt(8);
                            int markId = cursor.getInt(9);
                            AppLog.logWarning("OUMF_UMTI", "loaded msg = " + String.format("%d:%d > %s", Integer.valueOf(senderId), Integer.valueOf(senderMsgId), TextUtils2.formatDateTimeSeconds(time)));
                            int loadedRowId = cursor.getInt(2);
                            // maxMessageId and maxMarkId only grow: a row with a smaller id leaves
                            // them unchanged.
                            if (loadedRowId > this.maxMessageId) {
                                this.maxMessageId = loadedRowId;
                            }
                            if (markId > this.maxMarkId) {
                                this.maxMarkId = markId;
                            }
                            JsonUtils.Builder builder = new JsonUtils.Builder();
                            builder.parse(this.chatType, 2, body);
                            String text = builder.getText();
                            // For a row already known by row id or id pair, ChatFragment.deleteMsg
                            // gets both allMessages and pendingList. A fresh ChatMessage is then
                            // built from the database row whether or not a copy was removed.
                            if (ChatFragment.containsMessage(this.seenKeys, this.seenIndex, rowId, senderId, senderMsgId)) {
                                ChatFragment.MessageFlags flags = ChatFragment.deleteMsg(this.allMessages, this.pendingList, rowId, senderId, senderMsgId, true);
                                if (flags.found && flags.removed) {
                                    AppLog.logInfo("OUMF", String.format("%s > del push %d:%d", toString(), Integer.valueOf(senderId), Integer.valueOf(senderMsgId)));
                                }
                            }
                            ChatMessage chatMessage = new ChatMessage(senderId, senderMsgId, rowId, this.chatType, outgoing, false, false, time, text, status, false);
                            chatMessage.attachments = builder.getAttachments();
                            chatMessage.links = builder.getLinks();
                            // Inserting at index 0 reverses cursor order within pendingList; this
                            // does not affect the outcome, because mergeLists sorts pending before
                            // use.
                            this.pendingList.add(0, chatMessage);
                            if (!chatMessage.deleted && !chatMessage.isFavorite()) {
                                chatMessage.isMarked();
                            }
                            this.loadedCount++;
                            // Stop one row after the target message has been loaded
                            if (targetLoaded != 0) {
                                break;
                            }
                            // Example: with rows A, B (target), C and D, A leaves targetLoaded at
                            // 0 and B sets it to 1. C is added on the next pass and the loop then
                            // breaks, giving loadedCount 3. If the target never appears, every row
                            // is read.
                            targetLoaded = (senderId == this.targetUserId && senderMsgId == this.targetMsgId) ? 1 : 0;
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                    AppLog.logWarning("OUMF", String.format("%s -> count=%d", toString(), Integer.valueOf(cursor != null ? cursor.getCount() : -1)));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                AppLog.logInfo("OUMF", String.format("%s doInBg>after_load_from_db", toString()));
                sortAndMark();
                AppLog.logInfo("OUMF", String.format("%s doInBg>after_sort", toString()));
            } else {
                AppLog.logWarning("OUMF_UMTI", String.format("uploadMessagesTillIdsAsyncTask doInBg wrong id - %d:%d!", Integer.valueOf(this.targetUserId), Integer.valueOf(this.targetMsgId)));
            }
        } finally {
            // The result is assembled in a finally block, so it is still built when a later step
            // throws after rows were read and the target was found.
            ChatFragment.UploadResult result = null;
            try {
                AppLog.logInfo("OUMF", String.format("%s end<", toString()));
                if (this.loadedCount > 0) {
                    if (this.targetIndex >= 0) {
                        // The result gets fresh lists, so later changes to the task's own lists do
                        // not reach it.
                        result = new ChatFragment.UploadResult();
                        (result.savedMessages = new ArrayList<>()).addAll(this.savedList);
                        (result.pendingMessages = new ArrayList<>()).addAll(this.pendingList);
                        (result.allMessages = new ArrayList<>()).addAll(this.allMessages);
                        result.hasDuplicates = this.flagged;
                        result.anchorIndex = this.maxMessageId;
                        result.anchorOffset = this.maxMarkId;
                        result.targetIndex = this.targetIndex;
                        result.fetchOffset = this.favCount;
                        result.fetchLimit = this.favTotal;
                        result.targetId = new SessionManager.IntPair(this.targetUserId, this.targetMsgId);
                    }
                } else {
                    AppLog.logWarning("OUMF", "!!!uploadMessagesTillIdsAsyncTask noupload!!!");
                }
            } finally {
                // Posting needs a result, an owner and an active activity. The message is packed
                // by EventBus.fillMessage with MSG_RESULT, the chat id and TASK_UPLOAD_TILL, and
                // is delivered by UploadResultRunnable on the UI thread.
                if (result != null && this.owner != null && BaseActivity.isActive(this.owner.getMainActivity())) {
                    Message message = new Message();
                    EventBus.fillMessage(message, ChatFragment.MSG_RESULT, this.chatType, ChatFragment.TASK_UPLOAD_TILL, result);
                    BaseActivity.postToUi(this.owner.getMainActivity(), new UploadResultRunnable(this, message));
                } else {
                    // The fragment's task queue moves on here whenever no result is posted,
                    // including after a failed or empty load.
                    this.chatFragment.runNextPendingTask(ChatFragment.TASK_UPLOAD_TILL);
                }
                // Runs after either the posting branch or the queue branch, even if that branch
                // throws.
                CrashMarker.end(this.sessionTag);
            }
        }
    }
}
