package app.forum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.adapter.ChatMessage;
import app.adapter.ElementArgsHolder;
import app.adapter.MessageItem;
import app.adapter.MessageListAdapter;
import app.apps.MessageSubscriber;
import app.contacts.DraftStore;
import app.model.Element;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.ListViewWithOverscroll;

/** The chat with one user (the messages tab of the user's card): the conversation from the database and push
 *  table, loaded and refreshed by background tasks one at a time, older pages on scrolling up, a kept draft, sending. */
public class ChatFragment extends BaseFragment {

    public static final int TASK_LOAD = 0;
    public static final int TASK_UPLOAD_TOP = 1;
    public static final int TASK_UPLOAD_TILL = 2;
    public static final int TASK_RELOAD = 4;
    /** Event carrying a task's result (arg1 = chat, arg2 = task kind). */
    public static final int MSG_RESULT = 169;
    /** Event: stored messages changed (new, status or deleted). */
    public static final int MSG_MESSAGES_CHANGED = 56;
    public static final int PAGE_SIZE = 40;

    // ------------------------------------------------------------------ results and helpers used by the tasks

    /** What a load/reload task found. */
    public static class LoadResult {
        public ArrayList allMessages;
        public ArrayList bottomMessages;
        public ArrayList pendingMessages;
        public boolean cancelled;
        public int endId = -1;
        public boolean flagged;
        public int lastError;
        public int lastSync = -1;
        public int lastUnreadId = -1;
        public int minFirstId;
        public int minLastId;
        public int newerCount;
        public int olderCount;
        public Runnable onComplete;
        public int scrollMode;
    }

    /** What an upload-till-message task found. */
    public static class UploadResult {
        public ArrayList allMessages;
        public ArrayList pendingMessages;
        public ArrayList savedMessages;
        public int anchorIndex;
        public int anchorOffset;
        public int fetchLimit;
        public int fetchOffset;
        public boolean hasDuplicates;
        public SessionManager.IntPair targetId;
        public int targetIndex = -1;
    }

    /** Outcome of removing or changing a message in the lists. */
    public static class MessageFlags {
        public boolean found;
        public boolean removed;
        /** something changed */
        public boolean canEdit;
        /** an unread message was removed or became read */
        public boolean canDelete;
        /** the message was in the second (pending/push) list */
        public boolean canShare;
    }

    /** Saved list position: first and last visible item and the item count. */
    public static class ScrollPosition2 {
        public int first;
        public int last;
        public int count;
    }

    /** Chat order: by time, then by row id, then by the sender's message id. */
    public static class MessageOrderComparator implements Comparator<MessageItem> {
        @Override
        public int compare(MessageItem a, MessageItem b) {
            if (a == b) {
                return 0;
            }
            if (a == null) {
                return -1;
            }
            if (b == null) {
                return 1;
            }
            int c = Integer.compare(a.time, b.time);
            if (c != 0) {
                return c;
            }
            c = Integer.compare(a.msgId, b.msgId);
            if (c != 0) {
                return c;
            }
            return Integer.compare(a.idMinor, b.idMinor);
        }
    }

    /** The last-opened-page key of a chat. */
    public static String messagesCacheKey(int userId) {
        return String.format("user_messages=%d", userId);
    }

    /** The file name a content uri shows to the user. */
    public static String getDisplayName(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (resolver != null) {
            Cursor c = null;
            try {
                c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(0);
                    if (name != null && name.length() > 0) {
                        return name;
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /** Whether a message (row id, or sender and message id) was seen already; records it as seen. */
    public static boolean containsMessage(HashSet<Integer> rowIds, SessionManager.IntPair.IntPairSet pairs, int rowId, int userId, int msgId) {
        boolean seen = false;
        if (rowIds != null && rowId > 0) {
            seen = !rowIds.add(rowId);
        }
        if (pairs != null && msgId > 0) {
            if (pairs.containsPair(userId, msgId)) {
                seen = true;
            } else {
                pairs.addPair(userId, msgId);
            }
        }
        return seen;
    }

    private static boolean matches(MessageItem m, int rowId, int userId, int msgId) {
        if (m == null) {
            return false;
        }
        if (rowId > 0 && m.msgId == rowId) {
            return true;
        }
        return msgId > 0 && m.idMajor == userId && m.idMinor == msgId;
    }

    private static boolean isUnread(MessageItem m) {
        return !m.outgoing && !m.read;
    }

    /** Removes a message from both lists (remove=true) or marks it deleted in the first list (remove=false). */
    public static MessageFlags deleteMsg(ArrayList<? extends MessageItem> all, ArrayList<? extends MessageItem> pending,
                                         int rowId, int userId, int msgId, boolean remove) {
        MessageFlags flags = new MessageFlags();
        if (all != null) {
            for (int i = all.size() - 1; i >= 0; i--) {
                MessageItem m = all.get(i);
                if (!matches(m, rowId, userId, msgId)) {
                    continue;
                }
                flags.found = true;
                if (isUnread(m)) {
                    flags.canDelete = true;
                }
                if (remove) {
                    all.remove(i);
                    flags.removed = true;
                } else {
                    m.hidden = true;
                    if (m instanceof ChatMessage) {
                        ((ChatMessage) m).deleted = true;
                        ((ChatMessage) m).isHidden = true;
                    }
                }
                flags.canEdit = true;
            }
        }
        if (pending != null) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                MessageItem m = pending.get(i);
                if (!matches(m, rowId, userId, msgId)) {
                    continue;
                }
                flags.found = true;
                flags.canShare = true;
                if (remove) {
                    pending.remove(i);
                    flags.removed = true;
                    flags.canEdit = true;
                }
            }
        }
        return flags;
    }

    /** Changes the status (and text, when given) of a message in the list. */
    public static MessageFlags alterStatusMsg(ArrayList<ChatMessage> list, int rowId, int userId, int msgId, int status, String text) {
        MessageFlags flags = new MessageFlags();
        if (list == null) {
            return flags;
        }
        for (ChatMessage m : list) {
            if (!matches(m, rowId, userId, msgId)) {
                continue;
            }
            flags.found = true;
            flags.canShare = true;
            boolean wasUnread = isUnread(m);
            if (m.status != status) {
                m.status = status;
                m.read = m.outgoing || status >= MessageItem.STATUS_READ;
                flags.canEdit = true;
            }
            if (text != null && text.length() > 0 && !text.equals(m.text)) {
                m.text = text;
                m.content = text;
                flags.canEdit = true;
            }
            if (wasUnread && !isUnread(m)) {
                flags.canDelete = true;
            }
        }
        return flags;
    }

    /** Adds the chat's messages that arrived by push (PUSH_MSGS) and are not in the lists yet; returns how many. */
    public static int loadAllMessagesFromPushTable(int userId, ArrayList<ChatMessage> pushList, ArrayList<ChatMessage> allList) {
        int added = 0;
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery(DbQueries.ChatIds.chatQuery(userId));
            if (c != null && c.moveToFirst()) {
                do {
                    int msgId = c.getInt(0);
                    int date = c.getInt(2);
                    String text = c.getString(3);
                    boolean known = false;
                    if (allList != null) {
                        for (ChatMessage m : allList) {
                            if (matches(m, -1, userId, msgId)) {
                                known = true;
                                break;
                            }
                        }
                    }
                    if (known) {
                        continue;
                    }
                    ChatMessage m = new ChatMessage(userId, msgId, -1, userId, false, false, false, date, text, MessageItem.STATUS_NEW, false);
                    if (pushList != null) {
                        pushList.add(m);
                    }
                    if (allList != null) {
                        allList.add(m);
                    }
                    added++;
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (added > 0 && allList != null) {
            Collections.sort(allList, new MessageOrderComparator());
        }
        return added;
    }

    // ------------------------------------------------------------------ state read and written by the tasks

    public int chatId = -1;
    /** messages kept from the database */
    public ArrayList<ChatMessage> messages = new ArrayList<>();
    /** messages that came by push or are being sent */
    public ArrayList<ChatMessage> bottomMessages = new ArrayList<>();
    /** everything shown, in order */
    public ArrayList<ChatMessage> messages2 = new ArrayList<>();
    public int fetchOffset = 0;
    public int fetchLimit = 0;
    public int anchorIndex = 0;
    public int anchorOffset = 0;
    public boolean hasDuplicates = false;
    public int lastMessageId = -1;
    public ArrayList<SessionManager.IntPair> favoriteItems = new ArrayList<>();

    // list view state used by the scroll task
    public ListViewWithOverscroll messageList = null;
    public MessageListAdapter adapter = null;
    public int pendingBranchMode = -1;
    public int savedPosition = -1;
    public int savedOffset = -1;
    public int savedUnauthId = -1;
    public int savedExpiry = 0;

    private final ArrayList<MessageItem> shown = new ArrayList<>();
    private final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();
    private boolean taskRunning = false;
    private boolean loadingOlder = false;
    private EditText input = null;
    private boolean restoringDraft = false;

    public static ChatFragment newInstance(int userId, ElementArgsHolder.ArgsBuilder args) {
        ChatFragment f = new ChatFragment();
        Bundle b = new Bundle();
        b.putString("bundle_param_element", Element.formatIdPair(2, userId));
        if (args != null && args.msgNumId > 0) {
            b.putInt("chat_target_msg_id", args.msgNumId);
        }
        f.setArguments(b);
        return f;
    }

    @Override
    public String getFragmentKey() {
        return messagesCacheKey(chatId);
    }

    public Context getHostContext() {
        Context c = getActivity();
        return c != null ? c : ApplicationCustom.getAppContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = resolveArguments(savedInstanceState);
        if (b != null) {
            SessionManager.IntPair p = Element.parseElementId(b.getString("bundle_param_element", ""));
            chatId = p.minor;
            lastMessageId = b.getInt("chat_target_msg_id", -1);
        }
        Context ctx = getActivity();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        messageList = new ListViewWithOverscroll(ctx, (AttributeSet) null);
        messageList.setDivider(null);
        messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(ctx);
        input = new EditText(ctx);
        input.setHint("Сообщение");
        Button send = new Button(ctx);
        send.setText("Отправить");
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        inputRow.addView(send);
        root.addView(inputRow);

        BaseActivity activity = getMainActivity();
        adapter = new MessageListAdapter(activity, messageList, shown, new SessionManager.IntPair.IntPairSet(), null,
                new MessageMenuClickListener2(this, activity), null, chatId, null, null, null, null);
        adapter.listWidth = getResources().getDisplayMetrics().widthPixels; // the list spans the screen: the bubbles leave room for the time and status
        messageList.setAdapter(adapter);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (first == 0 && total > 0 && visible < total) {
                    loadOlder();
                }
            }
        });

        restoreDraft();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!restoringDraft) {
                    saveDraft();
                }
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTyped();
            }
        });

        enqueueTask(new LoadFromDbTask(this, this, PAGE_SIZE));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadChanged();
    }

    @Override
    public void onPause() {
        saveDraft();
        super.onPause();
    }

    // ------------------------------------------------------------------ draft and sending

    private void restoreDraft() {
        if (input == null || chatId <= 0) {
            return;
        }
        String draft = DraftStore.getInstance().getDraftText(chatId);
        restoringDraft = true;
        input.setText(TextUtils2.defaultIfNull(draft, ""));
        restoringDraft = false;
    }

    /** Keeps what is typed as the chat's draft (an empty field clears it). */
    void saveDraft() {
        if (input == null || chatId <= 0) {
            return;
        }
        String text = input.getText() != null ? input.getText().toString() : "";
        if (text.trim().length() == 0) {
            DraftStore.getInstance().deleteDraft(chatId);
        } else {
            DraftStore.getInstance().saveDraft(chatId, text, (int) (System.currentTimeMillis() / 1000L));
        }
    }

    /** Sends the typed text; an empty message is refused. */
    void sendTyped() {
        if (input == null) {
            return;
        }
        String text = input.getText() != null ? input.getText().toString().trim() : "";
        if (text.length() == 0) {
            Toast.makeText(getHostContext(), "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatId <= 0) {
            Toast.makeText(getHostContext(), "Не задан собеседник", Toast.LENGTH_SHORT).show();
            return;
        }
        int result = MessageSubscriber.sendMessage(chatId, text, false, -1, true);
        if (result < 0) {
            Toast.makeText(getHostContext(), "Сообщение не отправлено", Toast.LENGTH_LONG).show();
            return;
        }
        DraftStore.getInstance().deleteDraft(chatId);
        restoringDraft = true;
        input.setText("");
        restoringDraft = false;
        reloadChanged();
    }

    // ------------------------------------------------------------------ tasks (one at a time)

    private void enqueueTask(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        startNextTask();
    }

    private void startNextTask() {
        Runnable next;
        synchronized (pendingTasks) {
            if (taskRunning || pendingTasks.isEmpty()) {
                return;
            }
            next = pendingTasks.poll();
            taskRunning = true;
        }
        final Runnable task = next;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    AppLog.logException(e);
                    BaseActivity.runOnUi(getMainActivity(), new Runnable() {
                        @Override
                        public void run() {
                            runNextPendingTask(-1);
                        }
                    });
                }
            }
        }, "chat-task").start();
    }

    /** A task has finished (with or without a result): the next one may run. */
    public void runNextPendingTask(int finishedKind) {
        synchronized (pendingTasks) {
            taskRunning = false;
        }
        if (finishedKind == TASK_UPLOAD_TOP) {
            loadingOlder = false;
        }
        startNextTask();
    }

    public void finishUpload(int kind) {
        runNextPendingTask(kind);
    }

    /** Reads what changed in the stored messages (an empty chat is loaded afresh: the reload compares with what is shown). */
    public void reloadChanged() {
        if (chatId > 0) {
            enqueueTask(bottomMessages.isEmpty() ? new LoadFromDbTask(this, this, PAGE_SIZE) : new ReloadChangedTask(this, this, null));
        }
    }

    /** Loads the page before the oldest message shown. */
    void loadOlder() {
        if (loadingOlder || messages2.isEmpty()) {
            return;
        }
        loadingOlder = true;
        int oldest = messages2.get(0).time;
        enqueueTask(new UploadTopUnreadTask(this, this, oldest, 0));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (msg.what == MSG_RESULT && msg.arg1 == chatId) {
            if (msg.obj instanceof LoadResult) {
                applyLoadResult((LoadResult) msg.obj);
            } else if (msg.obj instanceof UploadResult) {
                applyUploadResult((UploadResult) msg.obj);
            }
            runNextPendingTask(msg.arg2);
            return true;
        }
        if (msg.what == MSG_MESSAGES_CHANGED) {
            reloadChanged();
        }
        return false;
    }

    private static ArrayList<ChatMessage> chatMessages(List<?> list) {
        ArrayList<ChatMessage> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof ChatMessage) {
                    result.add((ChatMessage) o);
                }
            }
        }
        return result;
    }

    void applyLoadResult(LoadResult r) {
        if (r.cancelled && r.allMessages == null) {
            return;
        }
        if (r.pendingMessages != null) {
            messages = chatMessages(r.pendingMessages);
        }
        if (r.bottomMessages != null) {
            bottomMessages = chatMessages(r.bottomMessages);
        }
        if (r.allMessages != null) {
            messages2 = chatMessages(r.allMessages);
        }
        anchorIndex = r.minFirstId;
        anchorOffset = r.minLastId;
        fetchOffset = r.olderCount;
        fetchLimit = r.newerCount;
        refreshList(r.endId >= 0 ? r.endId : -1);
        if (r.onComplete != null) {
            r.onComplete.run();
        }
    }

    void applyUploadResult(UploadResult r) {
        if (r.savedMessages != null) {
            messages = chatMessages(r.savedMessages);
        }
        if (r.pendingMessages != null) {
            bottomMessages = chatMessages(r.pendingMessages);
        }
        if (r.allMessages != null) {
            messages2 = chatMessages(r.allMessages);
        }
        anchorIndex = r.anchorIndex;
        anchorOffset = r.anchorOffset;
        fetchOffset = r.fetchOffset;
        fetchLimit = r.fetchLimit;
        hasDuplicates = r.hasDuplicates;
        refreshList(r.targetIndex);
    }

    /** Shows messages2 and scrolls to the given index, or to the bottom. */
    void refreshList(int scrollTo) {
        shown.clear();
        for (ChatMessage m : messages2) {
            if (!m.isHidden) {
                shown.add(m);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (messageList != null) {
            pendingBranchMode = scrollTo;
            messageList.post(new ScrollToBottomTask(new ScrollRequest(this, "refreshList", false)));
        }
    }

    // ------------------------------------------------------------------ scrolling

    public void scrollToPosition(int position, int offset, String reason) {
        if (messageList == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        int p = Math.max(0, Math.min(position, adapter.getCount() - 1));
        messageList.setSelectionFromTop(p, offset);
    }

    public void dropStoredPosition(String reason) {
        savedPosition = -1;
        savedOffset = -1;
        savedUnauthId = -1;
        savedExpiry = 0;
    }

    public void showAdapterStatus(String reason) {
        AppLog.logVerbose("OUMF", String.format("%s %s shown=%d", getFragmentKey(), TextUtils2.defaultIfNull(reason, ""), shown.size()));
    }

    public void onScrollDone(String reason) {
        showAdapterStatus("scrollDone " + TextUtils2.defaultIfNull(reason, ""));
    }

    public ScrollPosition2 loadSavedPosition() {
        ScrollPosition2 p = new ScrollPosition2();
        if (messageList != null) {
            p.first = messageList.getFirstVisiblePosition();
            p.last = messageList.getLastVisiblePosition();
            p.count = messageList.getCount();
        } else {
            p.first = -1;
            p.last = -1;
            p.count = 0;
        }
        return p;
    }

    // ------------------------------------------------------------------ favourites

    public int indexOfMessage(int major, int minor) {
        for (int i = 0; i < favoriteItems.size(); i++) {
            SessionManager.IntPair p = favoriteItems.get(i);
            if (p != null && p.major == major && p.minor == minor) {
                return i;
            }
        }
        return -1;
    }

    /** Moves a favourite message one place up (-1) or down (+1) in the favourites list. */
    public void moveFavorite(int major, int minor, int direction) {
        int i = indexOfMessage(major, minor);
        int j = i + direction;
        if (i < 0 || j < 0 || j >= favoriteItems.size()) {
            return;
        }
        Collections.swap(favoriteItems, i, j);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
