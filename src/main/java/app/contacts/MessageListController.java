/*
 * Loads message items from the local database into a ListView and reloads them when certain
 * handler messages arrive. attach must be called first: it stores the list, styles it, binds an
 * adapter over the shared items list, builds an optional element filter and runs the first reload.
 * reload resolves a group index, runs two raw queries, builds a ForumMessageItem for each cursor
 * row and swaps the result into items on the UI thread. handleMessage reloads on messages with
 * what 3 and arg1 9 that pass the filter, and getTitle formats a label from parentId and
 * parentIndex.
 */
package app.contacts;

import android.database.Cursor;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapter.ForumChangeHistoryAdapter;
import app.adapter.ForumMessageItem;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.DbQueries.ChannelQueries;
import app.sections.DbQueries.MessageIds;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import ru.talvovan.app_288000054297.BaseActivity;
import app.session.NetClient;

public class MessageListController {

    /**
     * Created in setupView, so it stays null until attach runs; reload and the UI runnable check
     * for null because of this.
     */
    private ForumChangeHistoryAdapter adapter;
    private BaseActivity activity;
    private int sourceType;
    private int sourceId;
    private int parentId;
    private int parentIndex;
    private ListView listView;
    /**
     * Stays null when sourceType or sourceId is negative, and then every qualifying message
     * triggers a reload.
     */
    private Element messageFilter = null;
    /**
     * Author group of the previous load. Starting at 0 means the first reload never returns early,
     * and a group of 0 never short-circuits later reloads either.
     */
    private int lastGroup = 0;
    /**
     * A negative value means reload looks it up from parentId and parentIndex. Once a non-negative
     * value is found it is kept for later calls.
     */
    private int groupIndex;

    /**
     * The same list instance is handed to the adapter, so it is refilled in place rather than
     * replaced.
     */
    private ArrayList<ForumMessageItem> items = new ArrayList<ForumMessageItem>();

    /**
     * intervalIn is stored as groupIndex; pass a negative value to have reload resolve it lazily.
     */
    public MessageListController(BaseActivity a, int sourceTypeIn, int sourceIdIn, int parentIdIn, int parentIndexIn, int intervalIn) {
        activity = a;
        sourceType = sourceTypeIn;
        sourceId = sourceIdIn;
        parentId = parentIdIn;
        parentIndex = parentIndexIn;
        groupIndex = intervalIn;
    }


    private void setupView() {
        // Disabled transcript mode stops the list from scrolling to the bottom by itself when data
        // changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setScrollbarFadingEnabled(false);
        listView.setDivider(null);
        ListViewStyler.style(listView, activity, true);
        adapter = new ForumChangeHistoryAdapter(activity, items);
        listView.setAdapter(adapter);
        // Both values must be non-negative for a filter to exist; for example sourceType -1 leaves
        // messageFilter null.
        if ((sourceType >= 0) && (sourceId >= 0)) {
            messageFilter = ElementFactory.create(sourceType, sourceId);
        }
        reload();
    }

    private void reload() {

        // The lookup result is cached in the field, so it runs only until it first returns a
        // non-negative index.
        if (groupIndex < 0) {
            groupIndex = ChannelQueries.findGroupIndex(parentId, parentIndex);
        }
        // When no group is found, the list is emptied on the calling thread and neither query
        // runs.
        if (groupIndex < 0) {
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        final ArrayList<ForumMessageItem> newItems = new ArrayList<ForumMessageItem>();
        newItems.addAll(items);
        Cursor cursor = null;
        // Computed from groupIndex and compared with lastGroup to decide whether the queries need
        // to run again.
        final int messageAuthorGroup = DbQueries.MessageIds.getAuthorGroup(groupIndex);
        // Nothing changed since the last load
        if ((lastGroup > 0) && (lastGroup == messageAuthorGroup)) {
            return;
        }
        // Recorded before the queries run, so the next call with the same positive group returns
        // at the check above.
        lastGroup = messageAuthorGroup;

        newItems.clear();
        // Each built item gets a boolean argument that is true when its marginIndex column equals
        // this id.
        final int sessionRvsId = NetClient.getSessionRvsId();
        String sqlQuery = MessageIds.buildQuery(groupIndex);
        try
        {
            cursor = DatabaseHelper.rawQuery(sqlQuery);
            // An empty or null cursor adds no rows but still lets the second query run.
            if (cursor != null && (cursor.getCount() > 0 && cursor.moveToFirst()))
            {
                do {
                    int serverId = cursor.getInt(0);
                    int channelTypeId = cursor.getInt(1);
                    int originGlobalId = cursor.getInt(2);
                    int marginIndex = cursor.getInt(7);
                    int forumDisplayMode = cursor.getInt(8);
                    String jsonData = cursor.getString(9);
                    String extraData = cursor.getString(10);

                    JsonUtils.Builder builderHeader = new JsonUtils.Builder();
                    // The parse result supplies the display text, optional header and attachment
                    // fields, and three speaker strings.
                    builderHeader.parse(marginIndex, 2, extraData);

                    String text = builderHeader.buildText();
                    JsonUtils.HeaderInfo headerInfo = null;
                    JsonUtils.AttachMap attachMap = null;
                    // Header and attachment objects are built only when the parser produced those
                    // fields; otherwise null is passed.
                    if (builderHeader.headerFields != null) {
                        headerInfo = new JsonUtils.HeaderInfo(builderHeader.headerFields);
                    }
                    if (builderHeader.attachFields != null) {
                        attachMap = new JsonUtils.AttachMap(builderHeader.attachFields);
                    }
                    boolean isTextHidden = false;
                    String speakerInfo = builderHeader.speakerInfo;
                    String speakerPost = builderHeader.speakerPost;
                    String speakerPath = builderHeader.speakerPath;

                    // Rows from this query get -1 in the second argument, zero counts and
                    // positions, sourceType as item type, and sourceId in the slot the second
                    // query fills with likeCount.
                    newItems.add(
                            new ForumMessageItem(
                                    serverId,
                                    -1,
                                    channelTypeId,
                                    originGlobalId,
                                    sourceType, //itemType,
                                    0, //childCount
                                    0, //replyCount
                                    0, //repostCount
                                    0, //viewCount
                                    marginIndex,
                                    forumDisplayMode,
                                    0, //posX
                                    0, // posY
                                    0, // isRead
                                    0, // attachCount
                                    jsonData,
                                    text,
                                    isTextHidden,
                                    sourceId,
                                    marginIndex == sessionRvsId,
                                    0, //expand
                                    headerInfo,
                                    attachMap,
                                    speakerInfo,
                                    speakerPost,
                                    speakerPath
                            )
                    );
                } while (cursor.moveToNext());
            }
        }

        finally {
            // The finally block closes the cursor even if building a row throws, before the
            // variable is reused for the second query.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Stays null unless the second query yields at least one row; it only decides
        // highlightLast.
        ForumMessageItem lastItem = null;
        String sqlQuery2 = ChannelQueries.buildQuery(parentId, parentIndex);
        try {
            cursor = DatabaseHelper.rawQuery(sqlQuery2);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int serverId = cursor.getInt(0);
                    int channelTypeId = cursor.getInt(1);
                    int originGlobalId = cursor.getInt(2);
                    // Constructor arguments here begin originGlobalId, fkeyMessage, serverId,
                    // channelTypeId, while the first query passes serverId, -1, channelTypeId,
                    // originGlobalId.
                    int fkeyMessage = cursor.getInt(19);
                    int itemType = cursor.getInt(3);
                    int childCount = cursor.getInt(4);
                    int replyCount = cursor.getInt(5);
                    int repostCount = cursor.getInt(6);
                    int viewCount = cursor.getInt(7);
                    int marginIndex = cursor.getInt(8);
                    int forumDisplayMode = cursor.getInt(9);
                    int posX = cursor.getInt(10);
                    int posY = cursor.getInt(11);
                    int isRead = cursor.getInt(12);
                    int attachCount = cursor.getInt(13);
                    String jsonData = cursor.getString(14);
                    String extraData = cursor.getString(15);
                    int likeCount = cursor.getInt(16);
                    int expand = cursor.getInt(17);

                    JsonUtils.Builder builderHeader = new JsonUtils.Builder();
                    builderHeader.parse(marginIndex, 2, extraData);

                    String text = builderHeader.buildText();
                    JsonUtils.HeaderInfo headerInfo = null;
                    JsonUtils.AttachMap attachMap = null;
                    if (builderHeader.headerFields != null) {
                        headerInfo = new JsonUtils.HeaderInfo(builderHeader.headerFields);
                    }
                    if (builderHeader.attachFields != null) {
                        attachMap = new JsonUtils.AttachMap(builderHeader.attachFields);
                    }
                    boolean isTextHidden = false;
                    String speakerInfo = builderHeader.speakerInfo;
                    String speakerPost = builderHeader.speakerPost;
                    String speakerPath = builderHeader.speakerPath;

                    lastItem = new ForumMessageItem(
                                    originGlobalId,
                                    fkeyMessage,
                                    serverId,
                                    channelTypeId,
                                    itemType,
                                    childCount,
                                    replyCount,
                                    repostCount,
                                    viewCount,
                                    marginIndex,
                                    forumDisplayMode,
                                    posX,
                                    posY,
                                    isRead,
                                    attachCount,
                                    jsonData,
                                    text,
                                    isTextHidden,
                                    likeCount,
                                    marginIndex == sessionRvsId,
                                    expand,
                                    headerInfo,
                                    attachMap,
                                    speakerInfo,
                                    speakerPost,
                                    speakerPath
                            );
                    // Appended after the first query's rows, so the list shows group messages
                    // first and then channel items, each in cursor order.
                    newItems.add(lastItem);
                }
                  while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        if (adapter != null) {
            // This flag is set before the UI swap below, so it is already updated when the adapter
            // is notified.
            adapter.highlightLast = (lastItem == null) ? false: true;
        }

        // The finished newItems list is captured by the runnable, and the shared items list is
        // replaced and the adapter notified only on the UI thread.
        BaseActivity.runOnUi(activity, new Runnable() {
                @Override
                public void run() {
                    items.clear();
                    items.addAll(newItems);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

    }

    /**
     * Always returns false, whether or not a reload happened.
     */
    public boolean handleMessage(Message msg) {
        if ((msg.what == 3) && (msg.arg1 == 9)) {
            boolean hasEvent = true;
            // With a filter, the message object must be non-null and contain or equal the filter
            // element; without one, every what 3 / arg1 9 message reloads.
            if (messageFilter != null) {
                hasEvent = ((msg.obj != null) && Element.containsOrEquals(msg.obj, messageFilter));
            }
            if (hasEvent) {
                reload();
            }
        }
        return false;
    }


    public String getTitle() {
        String result = "Сообщение №";
        // parentId values 1 to 4 become the letters A to D, and any other value is written as a
        // number. For example, parentId 2 and parentIndex 5 give "Сообщение №B5", while parentId 7
        // and parentIndex 3 give "Сообщение №73".
        switch (parentId) {
            case 1:
                result += "A";
                break;
            case 2:
                result += "B";
                break;
            case 3:
                result += "C";
                break;
            case 4:
                result += "D";
                break;
            default:
                result += String.valueOf(parentId);
                break;
        }
        result += String.valueOf(parentIndex);
        return result;
    }


    /**
     * listView is assigned before setupView because setupView configures it. Calling attach again
     * builds a new adapter and reloads.
     */
    public void attach(ListView v) {
        listView = v;
        setupView();
    }



}
