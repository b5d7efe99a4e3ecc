package app.forum;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.adapter.ForumAdapter;
import app.adapter.ForumMessageItem;
import app.model.Element;
import app.model.ElementFactory;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.ContextMenuPopup;
import app.ui.JsonUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000054297.AddTalvovanMaterialActivity;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000054297.OneForumMessageActivity;

/** A channel's feed: its posts from the database, newer history fetched from the server, the pinned and favourite
 *  posts, and the public feed for users who are not logged in. Background tasks run one at a time and hand their
 *  results back as messages. */
public class ForumFragment extends BaseFragment {

    public static final int MSG_HISTORY_FETCHED = 170;
    public static final int MSG_PAGED = 174;
    public static final int MSG_POSTS_SYNCED = 175;
    public static final int MSG_BATCH = 177;
    public static final int MSG_UNAUTH_LOADED = 186;
    public static final int PAGE_SIZE = 40;
    /** How long after the last touch the user counts as reading (ms). */
    public static final long ACTIVE_WINDOW_MS = 60_000L;

    /** Feed work in progress while a feed is being torn down (the tasks stop when it is above zero). */
    public static volatile int instanceCount = 0;
    private static volatile long lastUserActivity = 0L;

    // ------------------------------------------------------------------ results of the tasks

    /** A channel whose history was fetched (error text when it failed). */
    public static class ChannelTarget {
        public final Element forum;
        public final String errorMessage;

        public ChannelTarget(Element forum, String errorMessage) {
            this.forum = forum;
            this.errorMessage = errorMessage;
        }
    }

    /** The public feed read for a user who is not logged in. */
    public static class ForumLoadRequest {
        public final String query;
        public final ArrayList<ForumMessageItem> messages;
        public final boolean isEnd;
        public final String errorText;

        public ForumLoadRequest(String query, ArrayList<ForumMessageItem> messages, boolean isEnd, String errorText) {
            this.query = query;
            this.messages = messages;
            this.isEnd = isEnd;
            this.errorText = errorText;
        }
    }

    /** A page of posts merged from the database and the pending ones. */
    public static class MessageBatch {
        public int startPage;
        public int boardId;
        public int topicId;
        public int userId;
        public int categoryId;
        public int maxRankA;
        public int maxRankB;
        public int reserved;
        public boolean filterEnabled;
        public ArrayList<ForumMessageItem> mergedItems;
        public ArrayList<ForumMessageItem> dbItems;
        public ArrayList<ForumMessageItem> pendingItems;
        public HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> filterMap;
        public boolean hasDuplicates;
        public int duplicateCount;
        public int visibleCount;
        public int pendingStarred;
        public int newCount;
        public int minPosition;
        public int firstVisibleIndex;
        public int firstVisibleId;
        public boolean limitReached;
        public boolean loadOlder;
        public String cacheKey;
        public final boolean complete;

        public MessageBatch(int boardId, int topicId, String cacheKey) {
            this.boardId = boardId;
            this.topicId = topicId;
            this.cacheKey = cacheKey;
            this.complete = false;
        }

        public MessageBatch(int startPage, int boardId, int topicId, int userId, int categoryId, int maxRankA, int maxRankB,
                            int reserved, boolean filterEnabled, ArrayList<ForumMessageItem> mergedItems,
                            ArrayList<ForumMessageItem> dbItems, ArrayList<ForumMessageItem> pendingItems,
                            HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> filterMap, boolean hasDuplicates,
                            int duplicateCount, int visibleCount, int pendingStarred, int newCount, int minPosition,
                            int firstVisibleIndex, int firstVisibleId, boolean limitReached, boolean loadOlder, String cacheKey) {
            this.startPage = startPage;
            this.boardId = boardId;
            this.topicId = topicId;
            this.userId = userId;
            this.categoryId = categoryId;
            this.maxRankA = maxRankA;
            this.maxRankB = maxRankB;
            this.reserved = reserved;
            this.filterEnabled = filterEnabled;
            this.mergedItems = mergedItems;
            this.dbItems = dbItems;
            this.pendingItems = pendingItems;
            this.filterMap = filterMap;
            this.hasDuplicates = hasDuplicates;
            this.duplicateCount = duplicateCount;
            this.visibleCount = visibleCount;
            this.pendingStarred = pendingStarred;
            this.newCount = newCount;
            this.minPosition = minPosition;
            this.firstVisibleIndex = firstVisibleIndex;
            this.firstVisibleId = firstVisibleId;
            this.limitReached = limitReached;
            this.loadOlder = loadOlder;
            this.cacheKey = cacheKey;
            this.complete = true;
        }
    }

    /** The pinned and favourite posts of a channel. */
    public static class PagedResult {
        public String cacheKey;
        public int mapId;
        public int mapZoom;
        public ArrayList<ForumMessageItem> extraItems;
        public ArrayList<ForumMessageItem> loadedItems;
        public HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> itemsByKey;
        public ArrayList<ForumMessageItem> sortedItems;
        public List<ForumMessageItem> pinnedItems;
        public SessionManager.IntPair.IntPairSet pinnedKeys;
        public int maxPinnedY;
        public int maxOtherY;
        public List<ForumMessageItem> favoriteItems;
        public SessionManager.IntPair.IntPairSet favoriteKeys;
        public boolean hasOverlap;
        public int overlapCount;
        public int visibleCount;
        public int highlightCount;
        public boolean loadComplete;
        public int maxA;
        public int maxB;
        public int reserved;
        public int pendingId;
        public int targetX;
        public int targetY;
        public int selectedIndex;
        public boolean showFavorites;
        public boolean isRefresh;
        public Runnable callback;
        public SessionManager.IntPair targetKey;

        public PagedResult(String cacheKey, int mapId, int mapZoom, ArrayList<ForumMessageItem> extraItems,
                           ArrayList<ForumMessageItem> loadedItems,
                           HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> itemsByKey,
                           ArrayList<ForumMessageItem> sortedItems, List<ForumMessageItem> pinnedItems,
                           SessionManager.IntPair.IntPairSet pinnedKeys, int maxPinnedY, int maxOtherY,
                           List<ForumMessageItem> favoriteItems, SessionManager.IntPair.IntPairSet favoriteKeys,
                           boolean hasOverlap, int overlapCount, int visibleCount, int highlightCount, boolean loadComplete,
                           int maxA, int maxB, int reserved, int pendingId, int targetX, int targetY, int selectedIndex,
                           boolean showFavorites, boolean isRefresh, Runnable callback, SessionManager.IntPair targetKey) {
            this.cacheKey = cacheKey;
            this.mapId = mapId;
            this.mapZoom = mapZoom;
            this.extraItems = extraItems;
            this.loadedItems = loadedItems;
            this.itemsByKey = itemsByKey;
            this.sortedItems = sortedItems;
            this.pinnedItems = pinnedItems;
            this.pinnedKeys = pinnedKeys;
            this.maxPinnedY = maxPinnedY;
            this.maxOtherY = maxOtherY;
            this.favoriteItems = favoriteItems;
            this.favoriteKeys = favoriteKeys;
            this.hasOverlap = hasOverlap;
            this.overlapCount = overlapCount;
            this.visibleCount = visibleCount;
            this.highlightCount = highlightCount;
            this.loadComplete = loadComplete;
            this.maxA = maxA;
            this.maxB = maxB;
            this.reserved = reserved;
            this.pendingId = pendingId;
            this.targetX = targetX;
            this.targetY = targetY;
            this.selectedIndex = selectedIndex;
            this.showFavorites = showFavorites;
            this.isRefresh = isRefresh;
            this.callback = callback;
            this.targetKey = targetKey;
        }
    }

    /** The post at the top of the list when the feed was left (forumId:forumCatId), its offset, the public-feed id. */
    public static class ScrollPosition {
        public int forumId = -1;
        public int forumCatId = -1;
        public int expanded = 0;
        public int unauthId = -1;
    }

    /** What the database sync of the posts found. */
    public static class SyncRequest {
        public ArrayList<ForumMessageItem> existingPosts;
        public ArrayList<ForumMessageItem> pendingPosts;
        public ArrayList<ForumMessageItem> displayPosts;
        public boolean fromCache;
        public int forumId;
        public int forumSerId;
        public int userId;
        public int lastSeen;
        public int maxMsgId;
        public int maxPostId;
        public int reserved;
        public boolean showDeleted;
        public int scrollPos;
        public int totalCount;
        public int readCount;
        public int unreadCount;
        public boolean hasErrors;
        public int forwardCount;
        public int selectedIndex;
        public int focusForumId;
        public int focusMsgId;
        public ScrollPosition filter;
        public HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> markMap;
        public String searchQuery;
        public Runnable onDone;
        public int removedCount;
        public boolean hasSelection;
        public boolean hasAnchor;

        public SyncRequest(ArrayList<ForumMessageItem> existingPosts, ArrayList<ForumMessageItem> pendingPosts,
                           ArrayList<ForumMessageItem> displayPosts, boolean fromCache, int forumId, int forumSerId,
                           int userId, int lastSeen, int maxMsgId, int maxPostId, int reserved, boolean showDeleted,
                           int scrollPos, int totalCount, int readCount, int unreadCount, boolean hasErrors,
                           int forwardCount, int selectedIndex, int focusForumId, int focusMsgId, ScrollPosition filter,
                           HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> markMap, String searchQuery,
                           Runnable onDone, int removedCount, boolean hasSelection) {
            this.existingPosts = existingPosts;
            this.pendingPosts = pendingPosts;
            this.displayPosts = displayPosts;
            this.fromCache = fromCache;
            this.forumId = forumId;
            this.forumSerId = forumSerId;
            this.userId = userId;
            this.lastSeen = lastSeen;
            this.maxMsgId = maxMsgId;
            this.maxPostId = maxPostId;
            this.reserved = reserved;
            this.showDeleted = showDeleted;
            this.scrollPos = scrollPos;
            this.totalCount = totalCount;
            this.readCount = readCount;
            this.unreadCount = unreadCount;
            this.hasErrors = hasErrors;
            this.forwardCount = forwardCount;
            this.selectedIndex = selectedIndex;
            this.focusForumId = focusForumId;
            this.focusMsgId = focusMsgId;
            this.filter = filter;
            this.markMap = markMap;
            this.searchQuery = searchQuery;
            this.onDone = onDone;
            this.removedCount = removedCount;
            this.hasSelection = hasSelection;
        }
    }

    /** Feed order: by time, then by server id, then by message id. */
    public static class MessageOrderComparator implements Comparator<ForumMessageItem> {
        @Override
        public int compare(ForumMessageItem a, ForumMessageItem b) {
            if (a == b) {
                return 0;
            }
            if (a == null) {
                return -1;
            }
            if (b == null) {
                return 1;
            }
            int c = Integer.compare(a.timeValue, b.timeValue);
            if (c != 0) {
                return c;
            }
            c = Integer.compare(a.serverId, b.serverId);
            if (c != 0) {
                return c;
            }
            return Integer.compare(a.messageId, b.messageId);
        }
    }

    // ------------------------------------------------------------------ static helpers used by the tasks and others

    /** The last-opened-page key of a channel's feed. */
    public static String forumKey(int type, int id) {
        return String.format("%d:%d=feed", type, id);
    }

    /** The settings key of a feed's pinned-post order. */
    public static String feedKey(int type, int id) {
        return String.format("feed_order_%d_%d", type, id);
    }

    /** Old-style forums (no channel code) have no history on the server. */
    public static boolean isSpecialAccount(Element forum) {
        if (forum == null) {
            return true;
        }
        String code = forum.getChannelCode();
        return code == null || code.length() == 0;
    }

    /** The user touched the app recently and it is in front. */
    public static boolean isUserActive() {
        return ApplicationCustom.isInForeground() && System.currentTimeMillis() - lastUserActivity < ACTIVE_WINDOW_MS;
    }

    /** Records that a post (msg) answers another (parent). */
    public static void addRange(int channelId, int messageId, int parentChannelId, int parentMessageId,
                                HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> answers) {
        if (answers == null || parentChannelId <= 0 || parentMessageId <= 0) {
            return;
        }
        SessionManager.IntPair key = new SessionManager.IntPair(parentChannelId, parentMessageId);
        SessionManager.IntPair.IntPairSet set = answers.get(key);
        if (set == null) {
            set = new SessionManager.IntPair.IntPairSet();
            answers.put(key, set);
        }
        set.addPair(channelId, messageId);
    }

    /** Forgets that a post answered another (the post changed or went away). */
    public static void updateItemSize(int channelId, int messageId, int parentChannelId, int parentMessageId,
                                      HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> answers) {
        if (answers == null) {
            return;
        }
        SessionManager.IntPair key = new SessionManager.IntPair(parentChannelId, parentMessageId);
        SessionManager.IntPair.IntPairSet set = answers.get(key);
        if (set == null) {
            return;
        }
        set.remove(new SessionManager.IntPair(channelId, messageId));
        if (set.isEmpty()) {
            answers.remove(key);
        }
    }

    /** The post with the same channel and message id (or the same server id). */
    public static ForumMessageItem findMessage(ArrayList<ForumMessageItem> list, int serverId, int channelId, int messageId, String body) {
        if (list == null) {
            return null;
        }
        for (ForumMessageItem item : list) {
            if (item == null) {
                continue;
            }
            if (item.channelId == channelId && item.messageId == messageId) {
                return item;
            }
            if (serverId > 0 && item.serverId == serverId) {
                return item;
            }
        }
        return null;
    }

    /** Copies a post's stored fields onto the item shown; true when something changed. */
    public static boolean applyMessageFields(ForumMessageItem item, int serverId, int messageIdA, int channelId, int messageId,
                                             int forumId2, int repostCount, int likeCount, int replyCount, int childCount,
                                             int userId, int timeValue, int totalCount, int messageState, int mediaCount,
                                             int flagsValue, String textField, String rawText, boolean isPublic,
                                             int forumIdValue, boolean hasAttachment, int likesCount,
                                             JsonUtils.HeaderInfo repostData, JsonUtils.AttachMap newsData,
                                             String sourceText, String sourceTextAlt, String sourceLabel) {
        if (item == null) {
            return false;
        }
        boolean changed = item.serverId != serverId || item.messageIdA != messageIdA || item.channelId != channelId
                || item.messageId != messageId || item.forumId2 != forumId2 || item.repostCount != repostCount
                || item.likeCount != likeCount || item.replyCount != replyCount || item.childCount != childCount
                || item.userId != userId || item.timeValue != timeValue || item.totalCount != totalCount
                || item.messageState != messageState || item.mediaCount != mediaCount
                || !TextUtils2.stringsEqual(item.textField, textField) || !TextUtils2.stringsEqual(item.rawText, rawText)
                || item.isPublic != isPublic || item.forumIdValue != forumIdValue || item.hasAttachment != hasAttachment
                || item.likesCount != likesCount || !TextUtils2.stringsEqual(item.sourceText, sourceText)
                || !TextUtils2.stringsEqual(item.sourceTextAlt, sourceTextAlt) || !TextUtils2.stringsEqual(item.sourceLabel, sourceLabel);
        if (!changed) {
            return false;
        }
        item.serverId = serverId;
        item.messageIdA = messageIdA;
        item.channelId = channelId;
        item.messageId = messageId;
        item.forumId2 = forumId2;
        item.repostCount = repostCount;
        item.likeCount = likeCount;
        item.replyCount = replyCount;
        item.childCount = childCount;
        item.userId = userId;
        item.timeValue = timeValue;
        item.totalCount = totalCount;
        item.messageState = messageState;
        item.mediaCount = mediaCount;
        item.flagsValue = flagsValue;
        item.textField = textField;
        item.rawText = rawText;
        item.isPublic = isPublic;
        item.forumIdValue = forumIdValue;
        item.hasAttachment = hasAttachment;
        item.likesCount = likesCount;
        item.repostData = repostData;
        item.newsData = newsData;
        item.sourceText = sourceText;
        item.sourceTextAlt = sourceTextAlt;
        item.sourceLabel = sourceLabel;
        item.bodySpannable = null;
        item.headerSpannable = null;
        item.bodyText = null;
        item.headerText = null;
        return true;
    }

    /** The feed without duplicates and without answers whose post is in the list (they are shown under it). */
    public static ArrayList<ForumMessageItem> collapseMessages(ArrayList<ForumMessageItem> items) {
        ArrayList<ForumMessageItem> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        SessionManager.IntPair.IntPairSet present = new SessionManager.IntPair.IntPairSet();
        for (ForumMessageItem item : items) {
            if (item != null) {
                present.addPair(item.channelId, item.messageId);
            }
        }
        SessionManager.IntPair.IntPairSet taken = new SessionManager.IntPair.IntPairSet();
        for (ForumMessageItem item : items) {
            if (item == null || taken.containsPair(item.channelId, item.messageId)) {
                continue;
            }
            boolean isAnswer = item.repostCount > 0 && item.likeCount > 0
                    && !(item.repostCount == item.channelId && item.likeCount == item.messageId);
            if (isAnswer && present.containsPair(item.repostCount, item.likeCount)) {
                continue;
            }
            taken.addPair(item.channelId, item.messageId);
            result.add(item);
        }
        return result;
    }

    public static Fragment newInstance(String caption, String elementKey) {
        ForumFragment f = new ForumFragment();
        Bundle b = new Bundle();
        b.putString("forum_caption", TextUtils2.defaultIfNull(caption, ""));
        b.putString("bundle_param_element", TextUtils2.defaultIfNull(elementKey, ""));
        f.setArguments(b);
        return f;
    }

    // ------------------------------------------------------------------ state the tasks read and write

    public Element currentThread = null;
    public int forumId = -1;
    public int forumSerId = -1;
    public int rootSerId = -1;
    public int rootNumId = -1;
    public int firstIndex = -1;
    public int lastIndex = -1;
    public int lowerBound = 0;
    public int bottomCount = 0;
    public int branchStart = -1;
    public int branchEnd = -1;
    public int selectedIndex = -1;
    public int anchorIndex = -1;
    public int pendingStarred = 0;
    public boolean filterEnabled = false;
    public boolean hasMoreOld = false;
    public boolean isLoadingMore = false;
    public boolean compactAddPanel = false;
    /** posts stored in the database */
    public ArrayList<ForumMessageItem> dbMessages = new ArrayList<>();
    /** posts being sent */
    public ArrayList<ForumMessageItem> messages = new ArrayList<>();
    /** the posts shown, in order */
    public ArrayList<ForumMessageItem> messages2 = new ArrayList<>();
    /** answers of each post */
    public HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> itemSizeMap = new HashMap<>();
    /** the favourite posts, in the user's order */
    public ArrayList<SessionManager.IntPair> favoriteMessages = new ArrayList<>();

    private final ArrayList<ForumMessageItem> shown = new ArrayList<>();
    private final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();
    private boolean taskRunning = false;
    /** a merge of the stored posts is queued and not started yet */
    private volatile boolean mergeQueued = false;
    private boolean destroyed = false;
    /** paused since the feed was last shown (the composer or another screen was in front) */
    private boolean wasPaused = false;
    private ListView listView = null;
    private ForumAdapter adapter = null;
    private String caption = "";

    @Override
    public String getFragmentKey() {
        return forumKey(forumSerId, forumId);
    }

    /** The channel this feed shows. */
    public Element getPageModel() {
        return currentThread;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = resolveArguments(savedInstanceState);
        if (b != null) {
            caption = b.getString("forum_caption", "");
            SessionManager.IntPair p = Element.parseElementId(b.getString("bundle_param_element", ""));
            forumSerId = p.major;
            forumId = p.minor;
        }
        currentThread = forumId > 0 ? ElementFactory.getElement(forumId, forumSerId) : null;
        synchronized (pendingTasks) {
            if (destroyed && taskRunning && instanceCount > 0) {
                instanceCount--; // the view is back: the task still running is this feed's again
            }
            destroyed = false;
        }
        listView = new ListView(getActivity());
        listView.setDivider(null);
        listView.addHeaderView(writePanel(), null, false);
        // the post's menu button gets the adapter's second listener (ForumMessageItem.bindViews' clickTree)
        adapter = new ForumAdapter(getMainActivity(), shown, null, postMenu, null, null, null, null,
                null, null, new SessionManager.IntPair.IntPairSet(), itemSizeMap, null, null, null, null, this);
        adapter.availableWidth = getScreenSize().x; // the posts are laid out to the screen's width
        listView.setAdapter(adapter);
        reload(true);
        return listView;
    }

    /** Merges the channel's stored posts into the feed (once, however many stores are announced before it runs). */
    private void mergeStoredPosts() {
        if (!mergeQueued) {
            mergeQueued = true;
            enqueueTask(new Runnable() {
                @Override
                public void run() {
                    mergeQueued = false;
                    // history pages come newest first: merge every stored post, not only the newer ones
                    firstIndex = -1; // as a fresh feed
                    new LoadPostsTask(ForumFragment.this, ForumFragment.this, null, false).run();
                }
            });
        }
    }

    @Override
    public void onPause() {
        wasPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) { // the activity lets go of the event bus while paused: posts stored meanwhile (event 162) were missed
            wasPaused = false;
            mergeStoredPosts();
        }
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        synchronized (pendingTasks) {
            if (taskRunning) {
                instanceCount++;
            }
            pendingTasks.clear();
            mergeQueued = false; // a queued merge is dropped with the queue
        }
        super.onDestroyView();
    }

    /** Reads the feed from the database and, for a logged-in user, asks the server for newer history. */
    public void reload(boolean fetchHistory) {
        if (currentThread == null) {
            return;
        }
        enqueueTask(new LoadPostsTask(this, this, null, true));
        if (fetchHistory && app.session.NetClient.hasSession()) {
            enqueueTask(new HistoryRequest(this, this, currentThread, 0, PAGE_SIZE, 0, null));
        }
        enqueueTask(new MapLoadTask(this, this, false, null, true, false));
    }

    private void enqueueTask(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        startNextTask();
    }

    private void startNextTask() {
        Runnable next;
        synchronized (pendingTasks) {
            if (taskRunning || destroyed || pendingTasks.isEmpty()) {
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
                            runPendingTask(-1);
                        }
                    });
                } finally {
                    releaseIfDestroyed(); // a destroyed feed gets no answer on its handler
                }
            }
        }, "feed-task").start();
    }

    /** A task has finished: the next one may run. */
    public void runPendingTask(int finishedCode) {
        releaseIfDestroyed();
        synchronized (pendingTasks) {
            taskRunning = false;
        }
        startNextTask();
    }

    /** The task a destroyed feed left running is over: other feeds' tasks merge their posts again. */
    private void releaseIfDestroyed() {
        synchronized (pendingTasks) {
            if (destroyed && taskRunning) {
                taskRunning = false;
                if (instanceCount > 0) {
                    instanceCount--;
                }
            }
        }
    }

    public void notifyResult(int code) {
        runPendingTask(code);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        Object o = msg.obj;
        switch (msg.what) {
            case MSG_POSTS_SYNCED:
                if (o instanceof SyncRequest) {
                    applySync((SyncRequest) o);
                    runPendingTask(msg.what);
                    return true;
                }
                return false;
            case MSG_BATCH:
                if (o instanceof MessageBatch && ((MessageBatch) o).boardId == forumId) {
                    applyBatch((MessageBatch) o);
                    runPendingTask(msg.what);
                    return true;
                }
                return false;
            case MSG_HISTORY_FETCHED:
                if (o instanceof ChannelTarget && ((ChannelTarget) o).forum == currentThread) {
                    ChannelTarget t = (ChannelTarget) o;
                    if (t.errorMessage != null && getActivity() != null) {
                        Toast.makeText(getActivity(), t.errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        enqueueTask(new LoadPostsTask(this, this, null, false));
                    }
                    runPendingTask(msg.what);
                    return true;
                }
                return false;
            case 162: // posts of a channel stored (written here or come from the server)
                if (o == null && msg.arg1 == forumId && msg.arg2 == forumSerId) {
                    mergeStoredPosts();
                    return true;
                }
                return false;
            case MSG_PAGED:
                if (o instanceof PagedResult) {
                    applyPaged((PagedResult) o);
                    runPendingTask(msg.what);
                    return true;
                }
                return false;
            case MSG_UNAUTH_LOADED:
                if (o instanceof ForumLoadRequest) {
                    ForumLoadRequest r = (ForumLoadRequest) o;
                    if (r.errorText != null && getActivity() != null) {
                        Toast.makeText(getActivity(), r.errorText, Toast.LENGTH_LONG).show();
                    } else if (r.messages != null) {
                        messages2 = new ArrayList<>(r.messages);
                        hasMoreOld = !r.isEnd;
                        refreshRangeAll();
                    }
                    runPendingTask(msg.what);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    void applySync(SyncRequest r) {
        if (r.existingPosts != null) {
            dbMessages = new ArrayList<>(r.existingPosts);
        }
        if (r.pendingPosts != null) {
            messages = new ArrayList<>(r.pendingPosts);
        }
        ArrayList<ForumMessageItem> display = new ArrayList<>(dbMessages);
        display.addAll(messages);
        Collections.sort(display, new MessageOrderComparator());
        messages2 = collapseMessages(display);
        if (r.markMap != null) {
            itemSizeMap.clear();
            itemSizeMap.putAll(r.markMap);
        }
        firstIndex = Math.max(firstIndex, r.maxMsgId);
        lastIndex = Math.max(lastIndex, r.maxPostId);
        for (ForumMessageItem item : dbMessages) {
            firstIndex = Math.max(firstIndex, item.serverId);
        }
        refreshRangeAll();
        if (r.onDone != null) {
            r.onDone.run();
        }
    }

    void applyBatch(MessageBatch b) {
        if (!b.complete) {
            return;
        }
        if (b.dbItems != null) {
            dbMessages = new ArrayList<>(b.dbItems);
        }
        if (b.pendingItems != null) {
            messages = new ArrayList<>(b.pendingItems);
        }
        if (b.mergedItems != null) {
            messages2 = new ArrayList<>(b.mergedItems);
        }
        if (b.filterMap != null) {
            itemSizeMap.clear();
            itemSizeMap.putAll(b.filterMap);
        }
        hasMoreOld = !b.limitReached;
        firstIndex = Math.max(firstIndex, b.maxRankA);
        lastIndex = Math.max(lastIndex, b.maxRankB);
        refreshRangeAll();
    }

    void applyPaged(PagedResult r) {
        if (r.favoriteItems != null) {
            favoriteMessages.clear();
            for (ForumMessageItem item : r.favoriteItems) {
                if (item != null) {
                    favoriteMessages.add(new SessionManager.IntPair(item.channelId, item.messageId));
                }
            }
        }
        if (r.callback != null) {
            r.callback.run();
        }
    }

    /** Shows messages2 again (sizes and answers may have changed). */
    public void refreshRangeAll() {
        shown.clear();
        for (ForumMessageItem item : messages2) {
            if (item != null && !item.hidden) {
                shown.add(item);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // ------------------------------------------------------------------ user actions

    /** Above the posts: write a post or add a material (with a photo) to the channel. */
    private View writePanel() {
        LinearLayout panel = new LinearLayout(getActivity());
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        String[] captions = {"Написать сообщение", "Добавить материал"};
        for (int i = 0; i < captions.length; i++) {
            final boolean material = i == 1;
            TextView button = new TextView(getActivity());
            button.setText(captions[i]);
            button.setPadding(pad, pad, pad, pad);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentThread == null) {
                        return;
                    }
                    Intent intent;
                    if (material) {
                        intent = new Intent(getActivity(), AddTalvovanMaterialActivity.class);
                        intent.putExtra("ELEMENT_TO_POST_CAT_ID", currentThread.getType());
                        intent.putExtra("ELEMENT_TO_POST_EL_ID", currentThread.getId());
                    } else {
                        intent = postIntent(OneForumMessageActivity.class, 0, null);
                    }
                    startActivity(intent);
                }
            });
            panel.addView(button);
        }
        return panel;
    }

    /** A screen on a post of this channel (none: a new post); actionType is OneForumMessageActivity's forum_action_type. */
    private Intent postIntent(Class<?> screen, int actionType, ForumMessageItem post) {
        Intent intent = new Intent(getActivity(), screen);
        intent.putExtra("bundle_param_element", Element.formatIdPair(currentThread.getType(), currentThread.getId()));
        intent.putExtra("forum_action_type", actionType);
        if (post != null) {
            intent.putExtra("forum_msg_ser_id", post.channelId);
            intent.putExtra("forum_msg_num_id", post.messageId);
        }
        return intent;
    }

    /** A post's menu: answer it, edit one's own post, see the post's earlier versions. */
    private final View.OnClickListener postMenu = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof ForumMessageItem) || currentThread == null) {
                return;
            }
            final ForumMessageItem post = (ForumMessageItem) view.getTag();
            ArrayList<ContextMenuPopup.ContextMenuItem> menu = new ArrayList<>();
            menu.add(menuItem("Ответить", OneForumMessageActivity.class, 2, post));
            if (post.userId == NetClient.getSessionRvsId()) {
                menu.add(menuItem("Редактировать", OneForumMessageActivity.class, 1, post));
            }
            menu.add(menuItem("История изменений", ForumOneMsgChangesActivity.class, 0, post));
            BaseActivity activity = getMainActivity();
            Point touch = activity.getTouchPoint();
            ContextMenuPopup.show(menu, activity, view, touch.x, touch.y, activity.getContentWidth(), activity.getContentHeight(), false);
        }

        private ContextMenuPopup.ContextMenuItem menuItem(String caption, final Class<?> screen, final int actionType, final ForumMessageItem post) {
            return new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", caption, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContextMenuPopup.dismissAll();
                    startActivity(postIntent(screen, actionType, post));
                }
            });
        }
    };

    public void onUserActivity(String reason) {
        lastUserActivity = System.currentTimeMillis();
    }

    /** The app bar's action on a feed: reload it and fetch the newest history. */
    public void handleAction() {
        reload(true);
    }

    /** The text of one post of the feed. */
    public String formatMessage(SessionManager.IntPair pair) {
        if (pair == null) {
            return "";
        }
        for (ForumMessageItem item : messages2) {
            if (item != null && item.channelId == pair.major && item.messageId == pair.minor) {
                return TextUtils2.defaultIfNull(item.rawText, TextUtils2.defaultIfNull(item.textField, ""));
            }
        }
        return "";
    }

    /** The post at the top of the list now. */
    public ScrollPosition loadScrollPosition() {
        ScrollPosition p = new ScrollPosition();
        if (listView != null && !shown.isEmpty()) {
            int first = listView.getFirstVisiblePosition();
            if (first >= 0 && first < shown.size()) {
                ForumMessageItem item = shown.get(first);
                p.forumId = item.channelId;
                p.forumCatId = item.messageId;
                View v = listView.getChildAt(0);
                p.expanded = v != null ? v.getTop() : 0;
            }
        }
        return p;
    }

    public int indexOfMessage(SessionManager.IntPair pair, List<SessionManager.IntPair> list) {
        if (pair == null || list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            SessionManager.IntPair p = list.get(i);
            if (p != null && p.major == pair.major && p.minor == pair.minor) {
                return i;
            }
        }
        return -1;
    }

    /** Moves a favourite post one place up (-1) or down (+1). */
    public void moveFavorite(SessionManager.IntPair pair, int direction) {
        int i = indexOfMessage(pair, favoriteMessages);
        int j = i + direction;
        if (i < 0 || j < 0 || j >= favoriteMessages.size()) {
            return;
        }
        Collections.swap(favoriteMessages, i, j);
        refreshRangeAll();
    }
}
