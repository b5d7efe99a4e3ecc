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

class MessageUploadTask implements Runnable {
    final int userId;
    final int msgId;
    private int uploadMode;
    final ChatFragment fragment;
    ChatFragment owner;
    final ChatFragment chatFragment;
    private int targetUserId;
    private int targetMsgId;
    private int targetIndex;
    private int targetDate;
    private boolean flagged;
    private int loadedCount;
    private int chatType;
    private int maxMessageId;
    private int maxMarkId;
    private int favCount;
    private int favTotal;
    private ArrayList<ChatMessage> savedList;
    private ArrayList<ChatMessage> pendingList;
    private ArrayList<ChatMessage> allMessages;
    private SessionManager.IntPair.IntPairSet seenIndex;
    private HashSet<Integer> seenKeys;
    private String sessionTag;
    final int uploadModeArg;

    MessageUploadTask(ChatFragment chatFragment, int i, int i2, ChatFragment chatFragment2, int i3) {
        this.chatFragment = chatFragment;
        this.userId = i;
        this.msgId = i2;
        this.fragment = chatFragment2;
        this.uploadModeArg = i3;
        this.favCount = 0;
        this.favTotal = 0;
        this.savedList = new ArrayList<>();
        this.pendingList = new ArrayList<>();
        this.allMessages = new ArrayList<>();
        this.sessionTag = "";
    }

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

    private void mergeLists(ArrayList<ChatMessage> arrayList, ArrayList<ChatMessage> arrayList2) {
        this.allMessages.clear();
        int i3 = 0;
        this.flagged = false;
        int i4 = -1;
        int i = -1;
        if (arrayList2 != null) {
            Collections.sort(arrayList2, new ChatFragment.MessageOrderComparator());
            for (int i5 = 0; i5 < arrayList2.size(); i5++) {
                ChatMessage chatMessage = arrayList2.get(i5);
                if (chatMessage != null && !chatMessage.local) {
                    i = chatMessage.date;
                    break;
                }
            }
        }
        if (arrayList != null) {
            Collections.sort(arrayList, new ChatFragment.MessageOrderComparator());
            if (arrayList.size() > 0) {
                i4 = arrayList.get(arrayList.size() - 1).date;
            }
        }
        if (i > 0 && i4 > 0) {
            if (i4 >= i) {
                // Ranges overlap: keep all pending messages and prepend saved ones up to the first pending date
                SessionManager.IntPair.IntPairSet intPairSet = new SessionManager.IntPair.IntPairSet();
                for (int i2 = 0; i2 < arrayList2.size(); i2++) {
                    ChatMessage chatMessage2 = arrayList2.get(i2);
                    this.allMessages.add(chatMessage2);
                    intPairSet.addPair(chatMessage2.userId, chatMessage2.messageId);
                }
                for (int size = arrayList.size() - 1; size >= 0; size--) {
                    ChatMessage chatMessage3 = arrayList.get(size);
                    if (chatMessage3.date <= i) {
                        if (intPairSet.containsPair(chatMessage3.userId, chatMessage3.messageId)) {
                            this.flagged = true;
                        } else {
                            this.allMessages.add(0, chatMessage3);
                        }
                    }
                }
                i3 = 1;
            } else {
                this.allMessages.addAll(arrayList);
                this.allMessages.addAll(arrayList2);
            }
        } else {
            if (arrayList != null) {
                this.allMessages.addAll(arrayList);
            }
            if (arrayList2 != null) {
                this.allMessages.addAll(arrayList2);
            }
        }
        if (i3 != 0) {
            Collections.sort(this.allMessages, new ChatFragment.MessageOrderComparator());
        }
    }

    private void sortAndMark() {
        this.favCount = 0;
        this.favTotal = 0;
        mergeLists(this.savedList, this.pendingList);
        if (this.allMessages != null && this.allMessages.size() != 0) {
            int i = -1;
            boolean z = false;
            for (int i2 = 0; i2 < this.allMessages.size(); i2++) {
                boolean z2;
                boolean z3;
                ChatMessage chatMessage = this.allMessages.get(i2);
                if (i != -1) {
                    // A new group starts when the direction changes or an hour has passed
                    z2 = chatMessage.outgoing != z;
                    if (!z2) {
                        z2 = chatMessage.date - i >= 3600;
                    }
                    z3 = !MessagesHistoryFragment.isSameDay(chatMessage.date, i);
                } else {
                    z3 = true;
                    z2 = true;
                }
                if (!chatMessage.deleted && (chatMessage.isFavorite() || chatMessage.isMarked())) {
                    this.favCount++;
                    this.favTotal++;
                }
                if (chatMessage.userId == this.userId && chatMessage.messageId == this.msgId) {
                    this.targetIndex = i2;
                    this.targetDate = chatMessage.date;
                }
                i = chatMessage.date;
                z = chatMessage.outgoing;
                chatMessage.showDate = z3;
                chatMessage.showHeader = z2;
            }
        }
    }

    @Override
    public void run() {
        this.owner = this.fragment;
        this.uploadMode = this.uploadModeArg;
        this.targetUserId = this.userId;
        this.targetMsgId = this.msgId;
        this.targetIndex = -1;
        this.targetDate = -1;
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
        CrashMarker.begin(this.sessionTag);
        try {
            this.loadedCount = 0;
            if (this.targetUserId >= 0 && this.targetMsgId >= 0) {
                String buildElementsQuery = DbQueries.MessageQueryBuilder.build(this.chatType, this.uploadMode, -1);
                buildIndex();
                Cursor rawQuery2 = null;
                try {
                    AppLog.logWarning("OUMF_UMTI", String.format("searching %d:%d , query=%s", Integer.valueOf(this.userId), Integer.valueOf(this.msgId), buildElementsQuery));
                    rawQuery2 = DatabaseHelper.rawQuery2(buildElementsQuery);
                    if (rawQuery2 != null && rawQuery2.getCount() > 0 && rawQuery2.moveToFirst()) {
                        int i = 0;
                        while (true) {
                            int i2 = rawQuery2.getInt(0);
                            int i3 = rawQuery2.getInt(1);
                            int i4 = rawQuery2.getInt(2);
                            boolean z = rawQuery2.getInt(4) == 2;
                            int i6 = rawQuery2.getInt(5);
                            String string = rawQuery2.getString(6);
                            int i7 = rawQuery2.getInt(7);
                            if (this.chatType == NetClient.getSessionRvsId() && i7 >= 0) {
                                i7 = 2;
                            }
                            rawQuery2.getInt(8);
                            int i8 = rawQuery2.getInt(9);
                            Object[] objArr = new Object[3];
                            objArr[0] = Integer.valueOf(i2);
                            objArr[1] = Integer.valueOf(i3);
                            objArr[2] = TextUtils2.formatDateTimeSeconds(i6);
                            AppLog.logWarning("OUMF_UMTI", "loaded msg = " + String.format("%d:%d > %s", objArr));
                            int i9 = rawQuery2.getInt(2);
                            if (i9 > this.maxMessageId) {
                                this.maxMessageId = i9;
                            }
                            if (i8 > this.maxMarkId) {
                                this.maxMarkId = i8;
                            }
                            JsonUtils.Builder builder = new JsonUtils.Builder();
                            builder.parse(this.chatType, 2, string);
                            String text = builder.getText();
                            if (ChatFragment.containsMessage(this.seenKeys, this.seenIndex, i4, i2, i3)) {
                                ChatFragment.MessageFlags deleteMsg = ChatFragment.deleteMsg(this.allMessages, this.pendingList, i4, i2, i3, true);
                                if (deleteMsg.found && deleteMsg.removed) {
                                    AppLog.logInfo("OUMF", String.format("%s > del push %d:%d", toString(), Integer.valueOf(i2), Integer.valueOf(i3)));
                                }
                            }
                            ChatMessage chatMessage = new ChatMessage(i2, i3, i4, this.chatType, z, false, false, i6, text, i7, false);
                            chatMessage.attachments = builder.getAttachments();
                            chatMessage.links = builder.getLinks();
                            this.pendingList.add(0, chatMessage);
                            if (!chatMessage.deleted && !chatMessage.isFavorite()) {
                                chatMessage.isMarked();
                            }
                            this.loadedCount++;
                            // Stop one row after the target message has been loaded
                            if (i != 0) {
                                break;
                            }
                            i = (i2 == this.targetUserId && i3 == this.targetMsgId) ? 1 : 0;
                            if (!rawQuery2.moveToNext()) {
                                break;
                            }
                        }
                    }
                    AppLog.logWarning("OUMF", String.format("%s -> count=%d", toString(), Integer.valueOf(rawQuery2 != null ? rawQuery2.getCount() : -1)));
                } finally {
                    if (rawQuery2 != null) {
                        rawQuery2.close();
                    }
                }
                AppLog.logInfo("OUMF", String.format("%s doInBg>after_load_from_db", toString()));
                sortAndMark();
                AppLog.logInfo("OUMF", String.format("%s doInBg>after_sort", toString()));
            } else {
                AppLog.logWarning("OUMF_UMTI", String.format("uploadMessagesTillIdsAsyncTask doInBg wrong id - %d:%d!", Integer.valueOf(this.targetUserId), Integer.valueOf(this.targetMsgId)));
            }
        } finally {
            ChatFragment.UploadResult result = null;
            try {
                AppLog.logInfo("OUMF", String.format("%s end<", toString()));
                if (this.loadedCount > 0) {
                    if (this.targetIndex >= 0) {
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
                if (result != null && this.owner != null && BaseActivity.isActive(this.owner.getMainActivity())) {
                    Message message = new Message();
                    EventBus.fillMessage(message, 169, this.chatType, 2, result);
                    BaseActivity.postToUi(this.owner.getMainActivity(), new UploadResultRunnable(this, message));
                } else {
                    this.chatFragment.runNextPendingTask(2);
                }
                CrashMarker.end(this.sessionTag);
            }
        }
    }
}
