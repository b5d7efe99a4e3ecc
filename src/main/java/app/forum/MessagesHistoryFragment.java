/*
 * Shows the user's message history as an expandable list with one group per local calendar day,
 * newest first, plus an empty-state panel and an alarms panel. loadHistory reads history rows,
 * push rows and draft rows from the local database into one flat item list, merges push data into
 * existing conversations, sorts and buckets the items by day, then swaps them into the shared
 * groups list and refreshes the adapter on the UI thread. setupViews, run from onCreateView, must
 * come first because it creates that list and the adapter. onResume and handler message 56 reload
 * from the database, while most other handled messages only redraw and re-expand. The tab name and
 * the one-shot scroll-to-unread flag travel through the fragment arguments and the saved-state
 * bundle.
 */
package app.forum;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.AlarmPanelHolder;
import app.adapter.MessageGroup;
import app.adapter.MessagesHistoryExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.contacts.DraftStore;
import app.contacts.FontSettingsPanel;
import app.ui.AlarmPanelHelper;
import app.ui.AppLog;
import app.ui.BitFlags;
import app.ui.BundleUtils;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import app.ui.TextScaler;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;

public class MessagesHistoryFragment extends BaseFragment implements View.OnClickListener {
    private ExpandableListView messagesListView;
    private List<MessageGroup> groups;
    private MessagesHistoryExpandableListAdapter historyAdapter;
    private ImageView alarmImage;
    private LinearLayout alarmsLayout, noMessagesLayout;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;
    /**
     * Returned by AlarmPanelHelper.bindAlarmsPanel and handed back to it on the next updateAlarm
     * call, so the panel binding carries over between refreshes.
     */
    private AlarmPanelHolder alarmController;
    /**
     * Highest sourceId among the history rows read by the latest loadHistory. It is reset to 0 at
     * the start of each load and in setupViews.
     */
    private int lastMessageId;
    /**
     * One-shot request. loadHistory's UI runnable clears it just before scrolling, so later
     * reloads keep the user's scroll position.
     */
    private boolean scrollToFirstUnread = false;
    private String tabName;

    /**
     * Appends one draft item per qualifying draft row. Each draft's text has a trailing image
     * block turned into BBCode image tags. The list may be null, in which case nothing is read.
     */
    private void addDraftImages(ArrayList<MessageGroup.MessageItem> temporaryGroups) {
        if( temporaryGroups == null )
            return;

        DraftStore draftStore = DraftStore.getInstance();
        // Runs before the query so that drafts kept in an older form are in the table that the
        // query reads.
        draftStore.migrateLegacyDrafts();

        Cursor c = null;
        String selectQuery = DbQueries.DraftQueries.build(0, false);
        try {
            c = DatabaseHelper.rawQuery(selectQuery);
            // The getCount check keeps moveToFirst from running on an empty result. A null cursor
            // is skipped the same way.
            if ((c != null) && (c.getCount() > 0) && (c.moveToFirst())) {
                do {
                    int draftType = c.getInt(0);
                    int sourceId = c.getInt(1);
                    int dateAdded = c.getInt(3);
                    String draftText = c.getString(4);

                    if( draftText != null ) {
                        StringBuilder sb = new StringBuilder(draftText);

                        // a trailing <draft_images> block is turned into [url][img] tags after the text
                        String marker = "<draft_images>";
                        // The block is handled only when the text ends with the closing tag. Its
                        // start is the last opening tag, so an earlier literal occurrence of the
                        // marker stays in the visible text.
                        if (draftText.endsWith("</draft_images>")) {
                            int startIdx = draftText.lastIndexOf(marker);
                            if (startIdx >= 0) {
                                String imagesPart = draftText.substring(startIdx + marker.length(), draftText.length() - "</draft_images>".length());
                                // The default of -1 makes the loop below run zero times when no
                                // count parameter is present. In that case the block is still
                                // removed and only the preceding text remains.
                                int imagesCount = UrlParams.getIntParam(imagesPart, "draft_img_count", -1);

                                String strippedPart = draftText.substring(0, startIdx);
                                sb = new StringBuilder(strippedPart);
                                // When the text before the block is non-empty, every image tag is
                                // placed after a CRLF. For example, "Hi" with two URLs A and B
                                // becomes
                                // "Hi\r\n[url=A][img]A[/img][/url]\r\n[url=B][img]B[/img][/url]".
                                boolean firstImage = (strippedPart.length() == 0);

                                for (int i = 0; i < imagesCount; i++) {
                                    String imgUrl = UrlParams.getParam(imagesPart, String.format("img_%d", i), null);
                                    // Images whose URL parameter is empty are skipped but still
                                    // count toward imagesCount, so the indices can have gaps.
                                    if (imgUrl.length() == 0)
                                        continue;

                                    if (!firstImage)
                                        sb.append("\r\n");

                                    sb.append(String.format("[url=%s][img]%s[/img][/url]", imgUrl, imgUrl));
                                }
                            }
                        }

                        draftText = sb.toString();
                    }

                    // Only rows of draft type 2 with a positive source id become items. Other rows
                    // are read and formatted but dropped.
                    if( draftType == 2 && sourceId > 0 ) {
                        // The arguments follow the order loadHistory uses (kind, flags, user id,
                        // time, extra id, text). The source id and date are also stored negated in
                        // the kind and flags slots. The user id equals sourceId, which the
                        // adapter's dialog click handler can open.
                        MessageGroup.MessageItem mi = new MessageGroup.MessageItem(-sourceId, -dateAdded, sourceId, dateAdded, -1, draftText);
                        mi.isDraft = true;
                        temporaryGroups.add(mi);
                    }
                }
                while (c.moveToNext());
            }
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Merges push rows into the loaded items. A conversation already present in history is updated
     * in place rather than duplicated. A conversation not present is appended as a new item that
     * carries the sender name.
     */
    private void addPushMessages(ArrayList<MessageGroup.MessageItem> temporaryGroups, HashSet<Integer> conversationIds) {
        if( temporaryGroups == null )
            return;

        Cursor c = null;
        String selectQuery = DbQueries.ChatIds.build();
        try {
            c = DatabaseHelper.rawQuery(selectQuery);
            if ((c != null) && (c.getCount() > 0) && (c.moveToFirst())) {
                do {
                int kind = c.getInt(0);
                int flags = c.getInt(1);
                int conversationId = c.getInt(2);
                int dateAdded = c.getInt(3);
                String message = c.getString(4);
                String name = c.getString(5);
                boolean needAdd = true;

                // conversationIds holds only user ids from history rows. Items appended here are
                // not added to it, so later push rows for the same new conversation are not
                // matched against them.
                if( conversationIds.contains(conversationId) ) {
                    // The scan stops at the first non-draft item of this conversation. Drafts
                    // share the user id, so skipping them keeps a draft from being overwritten by
                    // push data.
                    for( int i = 0; i < temporaryGroups.size(); i++ ) {
                        MessageGroup.MessageItem mi = temporaryGroups.get(i);

                        if(mi == null)
                            continue;
                        if(mi.isDraft)
                            continue;
                        if( mi.userId != conversationId )
                            continue;

                        // message already exists in the loaded part of history. But... check its data:
                        if( (mi.kind != kind) || (mi.flags != flags) ) {
                            int itemTime = mi.time;
                            if( itemTime < dateAdded ) {
                            // newer message - take over its data:
                                AppLog.logInfo("MHA", String.format("push modify:u>%d(%d)", conversationId, dateAdded, mi.time));

                                mi.kind = kind;
                                mi.flags = flags;
                                mi.time = dateAdded;
                                // The overwrite clears the attachment id and the extra text,
                                // because those belonged to the replaced history message, and it
                                // marks the item as not needing a refresh.
                                mi.extraId = -1;
                                mi.text = message;
                                mi.extraText = null;
                                mi.mustRefresh = false;
                            }
                        }

                        // does not need to add - the conversation is already in the list
                        needAdd = false;
                        break;
                    }
                }

                if( needAdd ) {
                    MessageGroup.MessageItem mi = new MessageGroup.MessageItem(kind, flags, conversationId, dateAdded, -1, message, name);
                    AppLog.logInfo("MHA", String.format("push new:u>%d", conversationId, dateAdded));
                    temporaryGroups.add(mi);
                }
                } while (c.moveToNext());
            }
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Orders items newest first by their time in seconds, with null entries sorted to the end.
     * Example: times 50 and 80 give 80 - 50 = 30 > 0, so the item with time 80 comes first.
     */
    public final static class DescendingDateComparator implements Comparator<MessageGroup.MessageItem> {
        @Override
        public final int compare(MessageGroup.MessageItem a, MessageGroup.MessageItem b) {

            if((a == null) && (b == null))
                return 0;
            if( b == null )
                return -1;
            if( a == null )
                return 1;

            return b.time - a.time;
        }
    }

    /**
     * Compares two epoch-second timestamps by day, month and year in the device's default time
     * zone. A zero on either side means "no time yet" and never matches. Example: two times 3600
     * seconds apart within the same local day match, while the same clock time one day later does
     * not.
     */
    public static boolean isSameDay(int timeA, int timeB) {
        if( (timeA == 0) || (timeB == 0) )
            return false;

        java.util.Calendar calA = java.util.Calendar.getInstance();
        // The multiplication is done in long arithmetic through 1000L, so second values past about
        // 2.1 million do not overflow int when converted to milliseconds.
        calA.setTimeInMillis(timeA * 1000L);
        java.util.Calendar calB = java.util.Calendar.getInstance();
        calB.setTimeInMillis(timeB * 1000L);
        return (calA.get(java.util.Calendar.DAY_OF_MONTH) == calB.get(java.util.Calendar.DAY_OF_MONTH))
                && (calA.get(java.util.Calendar.MONTH) == calB.get(java.util.Calendar.MONTH))
                && (calA.get(java.util.Calendar.YEAR) == calB.get(java.util.Calendar.YEAR));
    }

    /**
     * Sorts the given list in place, newest first, then starts a new group whenever an item falls
     * on a different local day from the current group's first item. Because the list is sorted,
     * each day's items are contiguous. An empty or null input yields an empty list.
     */
    private ArrayList<MessageGroup> buildGroups(ArrayList<MessageGroup.MessageItem> temporaryGroups) {
        ArrayList<MessageGroup> result = new ArrayList<MessageGroup>();
        if( (temporaryGroups == null) || (temporaryGroups.size() == 0) ) {
            return result;
        }

        Collections.sort(temporaryGroups, new DescendingDateComparator());
        MessageGroup grp = null;
        // Starting at 0 makes isSameDay return false for the first item, so the first non-null
        // item always opens a group. An item with time 0 opens a group of its own.
        int grpDate = 0;

        for( int i = 0; i < temporaryGroups.size(); i ++ ) {
            MessageGroup.MessageItem item = temporaryGroups.get(i);
            if(item == null)
                continue;

            int itemTime = item.time;
            if( !isSameDay(grpDate, itemTime) ) {
                // надо создавать новую группу
                grpDate = itemTime;
                grp = new MessageGroup(itemTime);
                result.add(grp);
            }

            if( grp != null ) {
                grp.addItem(item);
            }
        }

        return result;
    }

    /**
     * Returns the flat list position of the first unread, non-draft item, where each group header
     * counts as a row before its items. It returns 0 when there is none. Example: groups [A: x, y]
     * and [B: z unread] give A=0, x=1, y=2, B=3, z=4, so the result is 4.
     */
    private int findFirstUnreadPosition()
    {
        if( (groups == null) || (groups.size() == 0) )
            return 0;

        // Starting at -1 makes the first header's increment land on position 0.
        int position = -1;

        for( int i = 0; i < groups.size(); i ++ ) {
            MessageGroup group = groups.get(i);
            if( group == null )
                continue;

            // we have gone through group-header
            position += 1;

            for( int k = 0; k < group.size(); k ++ ) {
                MessageGroup.MessageItem itm = group.getItem(k);
                if(itm == null)
                    continue;

                position += 1;

                boolean isUnread = !itm.isDraft && (itm.source.getUnreadCount(1) > 0);
                if(isUnread)
                {
                    return position;
                }
            }
        }

        return 0;
    }

    /**
     * Builds a one-line log summary in the form g"title" u<user>><time>[,v+] | per group, where
     * ,v+ marks a draft. Null groups and an empty list are reported explicitly so the output is
     * never blank.
     */
    private String describeGroups() {
        StringBuilder outBuilder = new StringBuilder();

        if( groups == null )
            outBuilder.append("groups=null");
        else {
            if( groups.size() == 0 )
                outBuilder.append("groups count=0");
            else {
                for( int i = 0; i < groups.size(); i ++ ) {
                    MessageGroup group = groups.get(i);
                    if( group == null ) {
                        outBuilder.append(String.format("g(null) at %d |", i));
                    }
                    else {
                        outBuilder.append(String.format("g\"%s\"", group.getTitle()));

                        int limit = group.size();
                        for( int k = 0; k < limit; k ++ ) {
                            MessageGroup.MessageItem itm = group.items.get(k);
                            if(itm != null) {
                                String draftMark = itm.isDraft ? ",v+" : "";
                                outBuilder.append(String.format(" u%d>%d%s", itm.userId, itm.time, draftMark));
                            }
                        }

                        outBuilder.append("|");
                    }
                }
            }
        }

        return outBuilder.toString();
    }

    /**
     * Rebuilds the history from the database. With useDispatcher the swap and the adapter refresh
     * are posted to the UI thread. Without it the list is swapped and the empty state is set
     * directly, and the adapter is not notified.
     */
    private void loadHistory(boolean useDispatcher) {
        AppLog.logInfo("msghist", "initHistory");
        lastMessageId = 0;
        ArrayList<MessageGroup.MessageItem> temporaryGroups = new ArrayList<>();
        HashSet<Integer> pushUserIds;
        boolean hasItems = false;
        pushUserIds = new HashSet<>();
        Cursor cursor = null;

        try {
            // Column order assumed below: kind, flags, user id, date, attachments, extra id, an
            // unused int, text, source id.
            cursor = DatabaseHelper.rawQuery(DbQueries.ElementQueries.build());
            // emptiness is decided by the built groups below
            hasItems = true;
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // читаем из базы
                    int kind = cursor.getInt(0);
                    int flags = cursor.getInt(1);
                    int userId = cursor.getInt(2);
                    int dateAdded = cursor.getInt(3);
                    int attachments = cursor.getInt(4);
                    int extraId = cursor.getInt(5);
                    cursor.getInt(6);
                    String text = cursor.getString(7);
                    int sourceId = cursor.getInt(8);

                    // Every history user id is collected here so addPushMessages can tell existing
                    // conversations from new ones.
                    pushUserIds.add(userId);
                    if (sourceId > lastMessageId)
                        lastMessageId = sourceId;

                    // The attachment id is kept only when attachments equals 0x02 and the row's
                    // user id differs from the session's own id. Otherwise the item stores -1.
                    extraId = ((attachments == 0x02) && (userId != NetClient.getSessionRvsId()))? extraId : -1;

                    JsonUtils.Builder jb = new JsonUtils.Builder();
                    jb.put(userId, 2, text);
                    text = jb.build();

                    MessageGroup.MessageItem mi = new MessageGroup.MessageItem(kind, flags, userId, dateAdded, extraId, text);
                    temporaryGroups.add(mi);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // The order matters. Push rows must be merged before drafts are appended, because
        // addPushMessages skips drafts when it matches conversations. Both must be added before
        // buildGroups sorts everything.
        addPushMessages(temporaryGroups, pushUserIds);
        addDraftImages(temporaryGroups);

        ArrayList<MessageGroup> newGroups = buildGroups(temporaryGroups);
        // An empty group list overrides the earlier true, so hasItems ends up false exactly when
        // no groups were built.
        if( newGroups == null || newGroups.size() <= 0)
            hasItems = false;

        // At this point groups still holds the previously displayed groups, because the
        // replacement happens below.
        AppLog.logInfo("msghist", String.format("gr_report=%s", describeGroups()));

        final boolean hasItemsX = hasItems;
        if(useDispatcher) {
            BaseActivity.runOnUi(this, new Runnable() {
                @Override

                public void run() {
                    // The list is cleared and refilled instead of reassigned, so this field keeps
                    // the same object that was passed to the adapter in setupViews.
                    groups.clear();
                    groups.addAll(newGroups);
                    setEmptyStateVisible(hasItemsX);
                    if( hasItemsX && (historyAdapter != null) ) {
                        historyAdapter.notifyDataSetChanged();
                        // Re-expansion follows each notify so that newly added day groups are
                        // open, since group clicks are consumed and users cannot expand them.
                        expandAllGroups();

                        if (scrollToFirstUnread) {
                            scrollToFirstUnread = false;
                            scrollToFirstUnreadPosition();
                        }
                    }
                }
            });
        }
        else
        {
            groups.clear();
            groups.addAll(newGroups);
            setEmptyStateVisible(hasItemsX);
        }
    }

    /**
     * Shows either the list or the "no messages" panel. Each view is null-checked separately, so
     * the call also works before setupViews has run.
     */
    private void setEmptyStateVisible(boolean hasItems) {
        if( messagesListView != null )
            messagesListView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        if( noMessagesLayout != null )
            noMessagesLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);

    }

    public static String getTabTag() {
        return "main:messages";
    }

    /**
     * The scroll flag is stored as a String in the arguments bundle. setupViews and onRestoreState
     * read it back from the same key.
     */
    public static MessagesHistoryFragment newInstance(String _tab_name, boolean NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY) {
        Bundle args = new Bundle();
        args.putString("tab_name", _tab_name);
        args.putString("NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", String.valueOf(NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY));
        MessagesHistoryFragment fragment = new MessagesHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void expandAllGroups() {
        if(messagesListView == null)
            return;
        if(historyAdapter == null)
            return;

        int limit = historyAdapter.getGroupCount();
        for(int i = 0; i < limit; i ++)
            messagesListView.expandGroup(i);
    }

    private boolean viewInitialized = false;
    /**
     * Runs once per cached root view. viewInitialized blocks repeat calls until onCreateView
     * inflates a new root and resets it.
     */
    public void setupViews(View rootView, Bundle savedInstanceState) {
        if(viewInitialized)
            return;
        if(rootView == null)
            return;

        lastMessageId = 0;

        messagesListView = (ExpandableListView) rootView.findViewById(R.id.messagesHistoryList);
        ListViewStyler.apply(messagesListView, this.getMainActivity(), true);
        alarmsLayout = (LinearLayout) rootView.findViewById(R.id.msgHistoryAlarmsLayout);
        alarmImage = (ImageView) rootView.findViewById(R.id.msgHistoryAlarmImage);
        alarmCaption = (TextView) rootView.findViewById(R.id.msgHistoryAlarmCaption);

        alarmAnimationLayout = (RelativeLayout) rootView.findViewById(R.id.msgHistoryAlarmAnimationLayout);
        alarmCountText = (TextView) rootView.findViewById(R.id.msgHistoryAlarmAnimationCountText);

        TextScaler.setTypefaceRecursive(alarmCaption, getMainActivity());
        alarmCaption.setIncludeFontPadding(false);
        TextScaler.setTextSize(alarmCaption, FontSettingsPanel.getContactGroupNameSize());

        TextScaler.setTypefaceRecursive(alarmCountText, getMainActivity());
        alarmCountText.setIncludeFontPadding(false);
        // The count badge uses five sixths of the message text size. For example, a size of 18
        // gives 15.
        TextScaler.setTextSize(alarmCountText, FontSettingsPanel.getMessagesTextSize() * 5f/ 6f);
        TextScaler.setDefaultPadding(alarmCountText, getMainActivity());
        alarmCountText.setText("0");

        alarmsLayout.setVisibility(View.GONE);

        noMessagesLayout = (LinearLayout)rootView.findViewById(R.id.messagesHistoryNoMessagesLayout);

        LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.messagesHistoryNoMessagesCaptionViewLayout);
        TextView textView = (TextView)rootView.findViewById(R.id.messagesHistoryNoMessagesCaptionView);

        TextScaler.setTypefaceRecursive(textView, getMainActivity());
        TextScaler.setTextSize(textView, FontSettingsPanel.getMessagesTextSize());
        textView.setIncludeFontPadding(false);
        TextScaler.setDefaultPadding(textView, getMainActivity());

        // The empty-state caption gets padding on all sides equal to its own text size in pixels,
        // so the padding scales with the font setting.
        int tPad = (int) textView.getTextSize();
        layout.setPadding(tPad, tPad, tPad, tPad);
        layout.setBackground(null);

        textView.setText("Сообщений нет");

        noMessagesLayout.setVisibility(View.GONE);

        // This list object is created once and shared. loadHistory later mutates it in place.
        groups = new ArrayList<MessageGroup>();
        addBinding(null, 1);

        historyAdapter = new MessagesHistoryExpandableListAdapter(
                this.getBaseActivity(),
                groups,
                new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both click handlers read an int tag from the clicked view,
                                // defaulting to -1. openDialog and openGroup ignore values that
                                // are not positive, so untagged views do nothing.
                                int index = TextUtils2.readTagInt(view, -1);
                                openDialog(index);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int index = TextUtils2.readTagInt(view, -1);
                                openGroup(index);
                            }
                        },
                messagesListView, this
        );

        Point screen = this.getScreenSize();
        // The screen width is passed to the adapter as the available width. onConfigurationChanged
        // updates it after rotation.
        historyAdapter.availWidth = screen.x;
        messagesListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        messagesListView.setGroupIndicator(null); // to disable indicator itself

        messagesListView.setAdapter(historyAdapter);
        // Returning true consumes every header click, so groups cannot be collapsed and stay as
        // expandAllGroups left them.
        messagesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

                return true;
            };
        });

        // Arguments or saved state supply the scroll request and the tab name. Without them the
        // fields keep their defaults and tabName stays null.
        Bundle args = resolveArguments(savedInstanceState);
        if(args != null) {
            scrollToFirstUnread = BundleUtils.getString(args, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", "").length() > 0;
            tabName = BundleUtils.getString(args, "tab_name", "");
        }

        ContactsMainMenuActivity mainMenuActivity = (ContactsMainMenuActivity) getBaseActivity();
        mainMenuActivity.invalidateTab(tabName, "messagesHistoryActivity_create");

        viewInitialized = true;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Rebinds the alarms panel views through AlarmPanelHelper, passing the previous controller
     * back in. Tapping the panel opens the active alarms.
     */
    public void updateAlarm()
    {
        alarmController = AlarmPanelHelper.bindAlarmsPanel(
                this,
                null,
                alarmsLayout,
                alarmImage,
                alarmCaption,
                alarmController,
                alarmAnimationLayout,
                alarmCountText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        AlarmPanelHelper.openActiveAlarms(MessagesHistoryFragment.this);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity) getBaseActivity()).invalidateTab(tabName, "messagesHistoryActivity_resume");

        // Every resume reloads from the database, so drafts and pushes written while the fragment
        // was hidden appear. The alarm panel is refreshed after the reload is posted.
        loadHistory(true);
        updateAlarm();
    }

    /**
     * Moves the list to the first unread message, or to the top when none is found. On Lollipop
     * and later, setSelectionFromTop with offset 0 puts the row flush with the list's top edge.
     */
    public void scrollToFirstUnreadPosition() {
        AppLog.logInfo("MHA", "scrollToFirstUnreadPosition");
        int position = findFirstUnreadPosition();

        if( position < 0  )
            position = 0;

        AppLog.logInfo("MHA", "scrollToFirstUnreadPosition pos=" + position);

        if(messagesListView != null) {
            if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                messagesListView.setSelectionFromTop(position, 0);
            else
                messagesListView.setSelection(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ((ContactsMainMenuActivity) getBaseActivity()).invalidateTab(tabName, "messagesHistoryActivity_start");
    }

    @Override
    protected void onRestoreState(Bundle outState) {
        super.onRestoreState(outState);
        if( outState == null )
            return;

        BundleUtils.BundleValue b;

        // The default mirrors the current field, so a missing key leaves the value unchanged. Only
        // a found entry overwrites it, and a non-empty string counts as set.
        b = BundleUtils.getValue(outState, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", scrollToFirstUnread ? String.valueOf(true) : "");
        if( b!= null && b.found) {
            scrollToFirstUnread = b.value.length() > 0;
        }

        b = BundleUtils.getValue(outState, "tab_name", tabName);
        if( b!= null && b.found) {
            tabName = b.value;
        }
    }

    public void openDialog(int holderUserId) {
        if( holderUserId > 0 )
            ((ContactsMainMenuActivity) getBaseActivity()).openUserMessages(holderUserId, true);
    }

    public void openGroup(int groupId) {
        if(groupId > 0)
            ((ContactsMainMenuActivity) getBaseActivity()).openUserInfo(groupId, true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only the tab name is written. A null name is stored as an empty string, and any exception
     * from the bundle write is swallowed so that saving state cannot throw.
     */
    @Override
    public void saveState(Bundle outState) {
        if( outState == null )
            return;

        try {
            BundleUtils.putString(outState, "tab_name", TextUtils2.defaultIfNull(tabName, ""));
        } catch (Exception e) {
        }
    }

    @Override
    public String getTabName() {
        return MessagesHistoryFragment.getTabTag();
    }

    @Override
    public String describe() {
        return "MessagesHistoryActivity";
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // The base class gets the first chance at the message. If it reports the message as
        // handled, nothing below runs.
        boolean rq_wnd = super.handleMessage(msg);

        if(rq_wnd)
            return rq_wnd;

        switch (msg.what) {
            // These codes fall through to the common tail, which refreshes the adapter and
            // re-expands the groups without reading the database again. Codes 64 and 65 also
            // refresh the alarm panel.
            case 3:
            case 9:
            case 64:
            case 65:
            case 67:
                break;

            case 86:
                if (msg.obj instanceof String) {
                    String itemId = (String) msg.obj;
                    // A redraw happens only when the item id in the message is one the adapter
                    // currently tracks as selected. Other ids are ignored.
                    if (historyAdapter != null && historyAdapter.selectedIds.contains(itemId)) {
                        historyAdapter.notifyDataSetChanged();
                        expandAllGroups();
                    }
                }
                return false;

            case 60:
                updateAlarm();
                return false;

            case 56:
                boolean flag0 = BitFlags.isFlagSet( msg.arg1, 0);
                boolean flags1or2 = BitFlags.isFlagSet( msg.arg1, 1) | BitFlags.isFlagSet( msg.arg1, 2);
                boolean flag3 = BitFlags.isFlagSet( msg.arg1, 3);
                // A full database reload happens when any of flag indices 0 to 3 is reported set
                // in arg1. Other flag combinations leave the list unchanged.
                if(flag0 || flags1or2 || flag3) {
                    loadHistory(true);
                }
                return false;

            default:
                return false;
        }

        if((msg.what == 65) || (msg.what == 64)) {
            updateAlarm();
        }

        if( historyAdapter == null )
            return false;

        historyAdapter.notifyDataSetChanged();
        expandAllGroups();

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first stored value is used as the default for the second lookup. Neither result is
        // kept by this method.
        long stime = SessionManager.getStoredLong("MHA.onActivityCreated>", 0);
        SessionManager.getStoredLong("MHA.onActivityCreated<", stime);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( historyAdapter != null ) {
            // The new screen width is taken right away. The redraw is posted to the UI thread and
            // checks the adapter again when it runs.
            Point s = this.getScreenSize();
            historyAdapter.availWidth = s.x;

            BaseActivity.runOnUi(this, new Runnable() {
                @Override
                public void run() {
                    if( historyAdapter != null ) {
                        historyAdapter.notifyDataSetChanged();
                        expandAllGroups();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The inflated root is cached and reused across view recreation, so setupViews runs only for a
     * freshly inflated root. An existing cached view goes through detachView before it is returned
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getCachedView() == null)
        {
            View rootView = inflater.inflate(R.layout.activity_messages_history, container, false);
            // Resetting the guard here lets setupViews bind the new root even if a previous root
            // was already initialized.
            viewInitialized = false;
            setCachedView(rootView);
            setupViews(rootView, savedInstanceState);
        }
        else
        {
            detachView();
        }

        return getCachedView();
    }
}
