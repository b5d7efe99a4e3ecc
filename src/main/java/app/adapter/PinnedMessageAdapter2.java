/*
 * Keeps the list of pinned forum messages for one session and binds each message to a row with
 * mark, reminder and pin icons, an author header and the message text. buildPinnedQuery writes SQL
 * that left-joins FORUM_MESSAGES to SERTABLE_INTPARAM, either for a full load or for rows changed
 * since two high-water marks. loadPinned walks the rows, decides from two competing sources
 * whether each message is pinned, and adds or removes entries in an item list and a matching key
 * set. It also advances the high-water marks. refreshPinned runs this on copies and swaps them in
 * through runOnUi only when something changed, while setItems replaces both collections outright.
 * Each row's (channelId, messageId) pair is set as a tag on its clickable views so the click
 * listeners can identify the message.
 */
package app.adapter;

import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.apps.MarkManager;
import app.contacts.FontSettingsPanel;
import app.model.Element;
import app.session.SessionManager;
import app.session.SessionManager.IntPair;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.DrawableUtils;
import app.ui.JsonUtils;
import app.ui.TextScaler;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class PinnedMessageAdapter2 extends ArrayAdapter
{
    public static final class PinnedViewHolder
    {
        ImageView markFlagView;
        ImageView reminderView;
        ImageView pinView;
        ImageView closeView;
        LinearLayout closeLayout;
        TextView authorView;
        TextView textView;
        LinearLayout layoutView;
    }

    private BaseActivity activity;
    /**
     * The caller's list is stored by reference and mutated in place, so the caller sees every
     * change made here.
     */
    private ArrayList<ForumMessageItem> items;
    /**
     * Holds the (channelId, messageId) key of every entry in items and is used to detect
     * duplicates and removals; it must be changed together with items.
     */
    private IntPair.IntPairSet shownKeys = null;
    private View.OnClickListener onMarkClickListener = null;
    private View.OnClickListener onItemClickListener = null;
    /**
     * High-water marks, where -1 means nothing seen yet: lastPinnedTime is the largest serLabel
     * and lastPinnedStamp the largest buttonSerid that loadPinned has read.
     */
    private int lastPinnedTime = -1;
    private int lastPinnedStamp = -1;
    private Runnable onDataChanged = null;
    private String markType = null;
    private Element session;

    public PinnedMessageAdapter2(BaseActivity act,
                                 ArrayList<ForumMessageItem> objects,
                                 View.OnClickListener markListener,
                                 View.OnClickListener itemListener,
                                 Element sessionInfo,
                                 Runnable onDataChanged,
                                 String markType)
    {
        super(act, R.layout.pinned_forum_message_layout);
        this.items = objects;
        shownKeys = new IntPair.IntPairSet();
        activity = act;
        onMarkClickListener = markListener;
        onItemClickListener = itemListener;
        session = sessionInfo;
        this.onDataChanged = onDataChanged;
        this.markType = markType;
    }

    /**
     * Both variants keep only rows of the given category (sessionType) and forum (sessionIdx) with
     * MSG_STATUS 0, where the joined parameter row has SI_SUB_TYPE 113 or is absent. The IS NULL
     * branch keeps messages that have no parameter row at all. The update variant then takes rows
     * whose MSG_PINNED_DATE exceeds latestPinnedDate or whose SI_DATEMOD exceeds latestFixDate.
     * For example, with sessionType 3 and sessionIdx 42 the filter reads FORUM_CAT_ID=3 AND
     * FORUM_ID=42 AND MSG_STATUS=0.
     */
    public static String buildPinnedQuery(boolean updateOnly, int sessionType, int sessionIdx, int latestPinnedDate, int latestFixDate)
    {
        String valueField = String.format("%s.%s",
                "SERTABLE_INTPARAM", "SI_VALUE");
        String dateModField = String.format("%s.%s",
                "SERTABLE_INTPARAM", "SI_DATEMOD");
        String msgSerIdf = String.format("%s.%s",
                "FORUM_MESSAGES", "MSG_SERID");
        String ipSerIdf = String.format("%s.%s",
                "SERTABLE_INTPARAM", "SI_SERID");
        String msgNumIdf = String.format("%s.%s",
                "FORUM_MESSAGES", "MSG_NUMID");
        String ipNumIdf = String.format("%s.%s",
                "SERTABLE_INTPARAM", "SI_NUMID");
        // The incremental form is always built first and is replaced below when a full load is
        // requested.
        String query = String.format(
                "SELECT %s.*, %s, %s FROM %s LEFT JOIN %s ON"
                + " (%s) WHERE (%s) AND (%s) AND ((%s) OR (%s))",
                "FORUM_MESSAGES",
                valueField,
                dateModField,
                "FORUM_MESSAGES",
                "SERTABLE_INTPARAM",
                String.format("%s=%s AND %s=%s", msgSerIdf, ipSerIdf,
                        msgNumIdf, ipNumIdf),
                String.format("%s.%s=%d OR %s.%s IS NULL", "SERTABLE_INTPARAM",
                        "SI_SUB_TYPE", 113,
                        "SERTABLE_INTPARAM", "SI_SUB_TYPE"),
                String.format("%s.%s=%d AND %s.%s=%d AND %s.%s=%d",
                        "FORUM_MESSAGES",
                        "FORUM_CAT_ID", sessionType,
                        "FORUM_MESSAGES",
                        "FORUM_ID", sessionIdx,
                        "FORUM_MESSAGES",
                        "MSG_STATUS", 0),
                String.format("%s.%s>%d", "FORUM_MESSAGES",
                        "MSG_PINNED_DATE", latestPinnedDate),
                String.format("%s.%s>%d", "SERTABLE_INTPARAM",
                        "SI_DATEMOD", latestFixDate)
                );
        // A full load ignores the date bounds and instead takes rows with a positive
        // MSG_PINNED_STATE or a positive SI_VALUE.
        if (!updateOnly)
        {
            query = String.format(
                "SELECT %s.*, %s, %s FROM %s LEFT JOIN %s ON"
                + " (%s) WHERE (%s) AND (%s) AND ((%s) OR (%s))",
                "FORUM_MESSAGES",
                valueField,
                dateModField,
                "FORUM_MESSAGES",
                "SERTABLE_INTPARAM",
                String.format("%s=%s AND %s=%s", msgSerIdf, ipSerIdf,
                        msgNumIdf, ipNumIdf),
                String.format("%s.%s=%d OR %s.%s IS NULL", "SERTABLE_INTPARAM",
                        "SI_SUB_TYPE", 113,
                        "SERTABLE_INTPARAM", "SI_SUB_TYPE"),
                String.format("%s.%s=%d AND %s.%s=%d AND %s.%s=%d",
                        "FORUM_MESSAGES",
                        "FORUM_CAT_ID", sessionType,
                        "FORUM_MESSAGES",
                        "FORUM_ID", sessionIdx,
                        "FORUM_MESSAGES",
                        "MSG_STATUS", 0),
                String.format("%s.%s>0", "FORUM_MESSAGES",
                        "MSG_PINNED_STATE"),
                String.format("%s.%s>0", "SERTABLE_INTPARAM",
                        "SI_VALUE")
                );
        }
        SessionManager.logEvent("PINNED",
                String.format("forTime=%s query=%s",
                        String.valueOf(updateOnly), query));
        return query;
    }

    /**
     * Removes only the first entry whose channel and message ids match and skips null entries;
     * when nothing matches, the list is left unchanged.
     */
    public static void removeItem(List<ForumMessageItem> items, int cid, int mid)
    {
        for (int i=0;i<items.size();i++)
        {
            ForumMessageItem fmi = items.get(i);
            if ((fmi!=null)&&
                (fmi.channelId == cid)&&
                (fmi.messageId == mid))
            {
                items.remove(i); break;
            }
        }
    }

    /**
     * Returns the number of additions plus removals it made, and 0 for a null or empty query. It
     * changes the given items and shownKeys in place and also updates this adapter's high-water
     * marks directly. The cursor is closed in the finally block, but exceptions from the query or
     * from parsing are not caught here and reach the caller.
     */
    public int loadPinned(String query,
                           ArrayList<ForumMessageItem> items,
                           IntPair.IntPairSet shownKeys)
    {
        int changed = 0;
        if (query == null||query.length()==0) return changed;
        int sessionId = session.getId();
        int sessionType = session.getType();
        StringBuilder queryIds = new StringBuilder();
        int qidCount = 0;
        Cursor dbCursor = null;
        try
        {
            dbCursor = DatabaseHelper.rawQuery(query);
            if (dbCursor != null&&dbCursor.getCount()>0&&dbCursor.moveToFirst())
            {
                do
                {
                    // Columns are read by position, so they depend on the column order of
                    // FORUM_MESSAGES followed by SI_VALUE and SI_DATEMOD from the SELECT.
                    int channelId = dbCursor.getInt(0);
                    int msgIdx = dbCursor.getInt(1);
                    int userId = dbCursor.getInt(2);
                    int userNameRes = dbCursor.getInt(19);
                    int type = dbCursor.getInt(8);
                    String msgInfo = dbCursor.getString(15);
                    // The stored message info is parsed once to get the text, the optional headers
                    // and attachments, and the source, target and creation date copied into the
                    // item.
                    JsonUtils.Builder msgInfoBuilder = new JsonUtils.Builder();
                    msgInfoBuilder.parse(type, 2, msgInfo);
                    String messageText = msgInfoBuilder.getMessageText();
                    HashMap<String, String> headerMap = msgInfoBuilder.headers;
                    JsonUtils.HeaderInfo hi = null;
                    if (headerMap!=null) hi = new JsonUtils.HeaderInfo(headerMap);
                    HashMap<String, String> attachMap = msgInfoBuilder.attachments;
                    JsonUtils.AttachMap attachItem = null;
                    if (attachMap!=null) attachItem = new JsonUtils.AttachMap(attachMap);
                    String msgSource = msgInfoBuilder.source;
                    String msgTarget = msgInfoBuilder.target;
                    String mCDate = msgInfoBuilder.createDate;
                    int buttonType = dbCursor.getInt(17);
                    int buttonSerid = dbCursor.getInt(18);
                    int typeLabel = dbCursor.getInt(20);
                    int serLabel = dbCursor.getInt(21);
                    // When both sources have a positive id, the larger one decides. For example,
                    // serLabel 100 and buttonSerid 120 with buttonType 1 give pinned true from
                    // buttonType. If only buttonSerid is positive, buttonType decides. If only
                    // serLabel is positive, typeLabel decides. If neither is positive, the message
                    // is not pinned.
                    boolean pinned = false;
                    if ((serLabel>0)&&(buttonSerid>0))
                    {
                        if (buttonSerid>serLabel)
                            pinned = (buttonType>0);
                        else pinned = (typeLabel>0);
                    }
                    else
                    if (buttonSerid>0)
                        pinned = (buttonType>0);
                    else
                    if ((serLabel>0)&&
                        (typeLabel>0)) pinned = true;
                    // The marks advance for every row read, pinned or not, so the next incremental
                    // query starts after everything seen so far.
                    if ((buttonSerid>0)&&
                        ((lastPinnedStamp<0)||
                        (buttonSerid>lastPinnedStamp))) lastPinnedStamp = buttonSerid;
                    if ((serLabel>0)&&
                        ((lastPinnedTime<0)||
                        (serLabel>lastPinnedTime))) lastPinnedTime = serLabel;
                    if (pinned)
                    {
                        // Collects keys only for logging, as channelId:msgIdx entries separated by
                        // bars, such as 5:17|5:18|.
                        queryIds.append(String.format("%d:%d|", channelId, msgIdx));
                        qidCount += 1;
                        IntPair keyPair = new IntPair(channelId, msgIdx);
                        // A message that is already shown is not added again, so reloading an
                        // unchanged pinned row reports no change.
                        if (!shownKeys.contains(keyPair))
                        {
                            changed += 1;
                            items.add(new ForumMessageItem(userId,
                                    userNameRes,
                                    channelId,
                                    msgIdx,
                                    sessionId,
                                    -1,-1,-1,-1,
                                    type,-1,
                                    -1,0,0,
                                    0,"",
                                    messageText,false,
                                    sessionType,false,-1,hi,attachItem,
                                    msgSource,msgTarget,mCDate));
                            shownKeys.add(keyPair);
                        }
                    }
                    else
                    {
                        IntPair keyPair = new IntPair(channelId, msgIdx);
                        // Only messages that are currently shown are removed and counted; an
                        // unpinned row that was never shown changes nothing.
                        if (shownKeys.remove(keyPair))
                        {
                            removeItem(items, channelId, msgIdx);
                            changed += 1;
                        }
                    }
                }
                while (dbCursor.moveToNext());
            }
        }
        finally
        {
            if (dbCursor!=null)
            {
                dbCursor.close();
                dbCursor = null;
            }
        }
        AppLog.logInfo("PINNED",
                String.format("query=%s, count=%d, ids=%s",
                        query, qidCount, queryIds.toString()));
        return changed;
    }

    /**
     * Copies are taken on the calling thread, so the caller may go on changing its own
     * collections, while the live list and key set are replaced only inside the UI-thread
     * runnable. The high-water marks are set right away, before that swap runs.
     */
    public void setItems(List<ForumMessageItem> items, IntPair.IntPairSet keys,
                         int pType, int pStamp)
    {
        final ArrayList<ForumMessageItem> itemsCopy = new ArrayList<ForumMessageItem>();
        if (items!=null) itemsCopy.addAll(items);
        final IntPair.IntPairSet keysCopy = new IntPair.IntPairSet();
        if (keys!=null) keysCopy.addAll(keys);
        lastPinnedTime = pType;
        lastPinnedStamp = pStamp;
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run()
            {
                if (PinnedMessageAdapter2.this!=null)
                {
                    PinnedMessageAdapter2.this.items.clear();
                    PinnedMessageAdapter2.this.items.addAll(itemsCopy);
                    shownKeys.clear();
                    shownKeys.addAll(keysCopy);
                    // Listeners are told only after items and shownKeys have both been replaced,
                    // so they always see the two in step.
                    PinnedMessageAdapter2.this.notifyDataSetChanged();
                    if (onDataChanged!=null) onDataChanged.run();
                }
            }
        });
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A null entry is returned unbound with whatever convertView was passed.
        ForumMessageItem item = (ForumMessageItem)getItem(position);
        if (item==null) return convertView;
        PinnedViewHolder pvh = null;
        View itemView = null;
        if (convertView == null)
        {
            itemView = BaseActivity.inflaterFor(activity)
                    .inflate(R.layout.pinned_forum_message_layout,
                    parent, false);
            pvh = new PinnedViewHolder();
            pvh.markFlagView = (ImageView)itemView.findViewById(R.id.pinnedForumMsgMarkFlag);
            pvh.reminderView = (ImageView)itemView.findViewById(R.id.pinnedForumMsgMarkReminder);
            pvh.pinView = (ImageView)itemView.findViewById(R.id.pinnedForumMsgPinImg);
            pvh.closeView = (ImageView)itemView.findViewById(R.id.pinnedForumMsgCloseImg);
            pvh.closeLayout = (LinearLayout)itemView.findViewById(R.id.pinnedForumMsgCloseLayout);
            pvh.authorView = (TextView)itemView.findViewById(R.id.pinnedForumMsgAuthorName);
            pvh.textView = (TextView)itemView.findViewById(R.id.pinnedForumMsgText);
            pvh.layoutView = (LinearLayout)itemView.findViewById(R.id.pinnedForumMsgLayout);
            itemView.setTag(pvh);
        }
        else
        {
            itemView = convertView;
            // Recycled rows come only from this adapter's single layout, so the tag is always a
            // PinnedViewHolder.
            pvh = (PinnedViewHolder) convertView.getTag();
        }
        String pinnedMessageHeader = item.getHeaderText();
        // The line below keeps only the part of this text before the first [attachment] marker.
        String labelTextStr = item.stripRecipientPrefix(item.rawText);
        IntPair keyPair = new IntPair(item.channelId, item.messageId);
        boolean markFlag = false;
        boolean markReminder = false;
        // -1: нет напоминания, 0: еще не наступило, 1: время напоминания прошло
        int tElapsed = -1;
        int markColorId = -1;
        MarkManager.MarkInfo markInfo = null;
        // The mark lookup only goes ahead when the message is a marked favorite with a mark key.
        // Any exception is logged, and the row is then drawn with no flag, no reminder and default
        // icons.
        try
        {
            markInfo = MarkManager.getMarkInfo(new MarkManager.MarkRecord(item.channelId,
                    item.messageId, markType));
            if ((markInfo!=null)&&(markInfo.isFavorite))
            {
                if (markInfo.isMarked)
                {
                    IntPair markKey = markInfo.markKey;
                    if (markKey!=null)
                    {
                        Cursor dbCursor = null;
                        try
                        {
                            dbCursor = DatabaseHelper.rawQuery(
                                DbQueries.MarkQueryBuilder.buildQuery(markKey.major, markKey.minor));
                            // In the mark row, column 11 holds the color id, whose flag is shown
                            // when it is positive, and column 12 holds the reminder time in epoch
                            // seconds, where 0 or less means no reminder.
                            if (dbCursor != null&&dbCursor.getCount()>0&&dbCursor.moveToFirst())
                            {
                                markColorId = dbCursor.getInt(11);
                                markFlag = (markColorId>0);
                                int reminderTime = dbCursor.getInt(12);
                                markReminder = (reminderTime>0);
                                if (markReminder)
                                {
                                    // Compares in seconds: with a reminderTime of 1000 and a
                                    // current time of 1500, tElapsed becomes 1 and the clock is
                                    // shown as due.
                                    long currTime = System.currentTimeMillis()/1000;
                                    tElapsed = 0;
                                    if (reminderTime<=currTime) tElapsed = 1;
                                }
                            }
                        }
                        finally
                        {
                            if (dbCursor!=null)
                            {
                                dbCursor.close();
                                dbCursor = null;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            AppLog.logError("FPMA", "markFavoriteInfo");
        }
        // Icons are 3 × 5 dp = 15 dp square. The flag gets an extra 5 dp of bottom padding when a
        // reminder is shown under it, which makes it 20 dp tall.
        int pixelSize = TextScaler.dpToPx(5, activity);
        if (pvh.markFlagView!=null)
        {
            pvh.markFlagView.setVisibility(markFlag?View.VISIBLE:View.GONE);
            int padding = markReminder?pixelSize:0;
            LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(pixelSize*3,pixelSize*3+padding);
            pvh.markFlagView.setPadding(0, 0, 0, padding);
            pvh.markFlagView.setLayoutParams(pinParams);
            Drawable markDrawable = SearchItem.attentionIcon(markColorId);
            pvh.markFlagView.setImageDrawable(markDrawable);
        }
        if (pvh.reminderView!=null)
        {
            LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(pixelSize*3,pixelSize*3);
            Drawable clockIcon = SearchItem.clockIcon(tElapsed);
            pvh.reminderView.setImageDrawable(clockIcon);
            pvh.reminderView.setLayoutParams(pinParams);
            // The alarm animation target is switched on only for due reminders. Otherwise it is
            // switched off, and pivot and rotation are reset so a recycled icon is drawn upright.
            if (tElapsed>0)
            {
                AnimationHelper.updateTarget(111, pvh.reminderView, true, "allMarksAlarmsIcon", activity);
            }
            else
            {
                AnimationHelper.updateTarget(111, pvh.reminderView, false, "allMarksAlarmsIcon", activity);
                pvh.reminderView.setPivotX(0);
                pvh.reminderView.setPivotY(0);
                pvh.reminderView.setRotation(0);
            }
            pvh.reminderView.setVisibility(markReminder?View.VISIBLE:View.GONE);
        }
        if (pvh.pinView!=null)
        {
            // The pin is pushed down by 5 dp when a flag or a reminder is shown above it, and its
            // height grows by the same amount.
            int padding = (markFlag || markReminder) ? pixelSize : 0;
            LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(pixelSize*3,pixelSize*3+padding);
            pvh.pinView.setPadding(0, padding, 0, 0);
            pvh.pinView.setLayoutParams(pinParams);
            DrawableUtils.applyDefault(pvh.pinView, null);
        }
        if (pvh.authorView!=null)
        {
            pvh.authorView.setSingleLine(true);
            TextScaler.setTypefaceRecursive(pvh.authorView, activity);
            pvh.authorView.setTypeface(pvh.authorView.getTypeface(), Typeface.BOLD);
            // The author header is drawn bold, 2 units larger than the message text size from the
            // font settings.
            float headerTextSize = 2f+FontSettingsPanel.getMessagesTextSize();
            TextScaler.setTextSize(pvh.authorView, headerTextSize);
            pvh.authorView.setText(pinnedMessageHeader);
        }
        if (pvh.textView!=null)
        {
            TextScaler.setTypefaceRecursive(pvh.textView, activity);
            TextUtils2.StringScanner sScanner = new TextUtils2.StringScanner(labelTextStr);
            String labelTextStrLine = sScanner.readUntilString("[attachment]");
            float textSize = FontSettingsPanel.getMessagesTextSize();
            TextScaler.setTextSize(pvh.textView, textSize);
            // The text is parsed using the view's current pixel size, which the setTextSize call
            // above has just set.
            pvh.textView.setText(TextUtils2.parseFormattedText(labelTextStrLine, pvh.textView.getTextSize(), null));
            TextScaler.makeFocusable(pvh.textView);
        }
        if (pvh.closeView!=null)
        {
            // The close icon, its layout and the row body all carry the same key, so the mark
            // listener and the item listener can find the message from whichever view was clicked.
            pvh.closeView.setTag(keyPair);
            pvh.closeView.setOnClickListener(onMarkClickListener);
        }
        if (pvh.closeLayout!=null)
        {
            pvh.closeLayout.setTag(keyPair);
            pvh.closeLayout.setOnClickListener(onMarkClickListener);
        }
        if (pvh.layoutView!=null)
        {
            pvh.layoutView.setTag(keyPair);
            pvh.layoutView.setOnClickListener(onItemClickListener);
        }
        return itemView;
    }

    /**
     * Runs an incremental load against copies of items and shownKeys, so the live collections are
     * not touched while the query runs. lastPinnedTime is passed as the pinned-date bound and
     * lastPinnedStamp as the modification-date bound, and both start at -1, so the first call
     * matches any value above -1.
     */
    public void refreshPinned()
    {
            final ArrayList<ForumMessageItem> itemsCopy = new ArrayList<ForumMessageItem>();
            itemsCopy.addAll(items);
            final IntPair.IntPairSet keysCopy = new IntPair.IntPairSet();
            keysCopy.addAll(shownKeys);
            String pinnedQuery = buildPinnedQuery(true, session.getType(), session.getId(),
                    lastPinnedTime, lastPinnedStamp);
            int changed = loadPinned(pinnedQuery, itemsCopy, keysCopy);
            // The copies are swapped in only when rows were added or removed; otherwise the list
            // and the listeners are left alone.
            if (changed > 0)
            {
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (PinnedMessageAdapter2.this != null)
                        {
                            shownKeys.clear();
                            shownKeys.addAll(keysCopy);
                            items.clear();
                            items.addAll(itemsCopy);
                            PinnedMessageAdapter2.this.notifyDataSetChanged();
                            if (onDataChanged != null) onDataChanged.run();
                        }
                    }
                });
            }
    }
}
