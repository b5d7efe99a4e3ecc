/*
 * Shows a forum's pinned messages as list rows, each with an author line, a one-line text preview,
 * and pin, flag, reminder and close controls. reload runs buildQuery through loadFromQuery, which
 * turns database rows into ForumMessageItem objects. It then orders them with sortMessages and
 * posts the new list to the UI through BaseActivity.runOnUi. updateData takes the same UI-thread
 * path for items built elsewhere. getView binds each row and tags its clickable views with a
 * TimedEntry, so the shared listeners can tell which message was touched.
 */
package app.adapter;

import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.apps.AttachmentHelper;
import app.apps.ChannelStorage;
import app.apps.MarkManager;
import app.contacts.FontSettingsPanel;
import app.forum.ForumFragment;
import app.model.Element;
import app.sections.DatabaseHelper;
import app.session.MessageCodes;
import app.session.SessionManager.IntPair;
import app.session.SessionManager.TimedEntry;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.TextScaler;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Backed by the caller's own list rather than ArrayAdapter's internal storage, which is why
 * getCount and getItem are overridden.
 */
public class PinnedMessageAdapter extends ArrayAdapter {

    /**
     * Text size in pixels of the first bound author or body TextView; -1 until getView sets it
     * once.
     */
    private int textSizePx;
    /**
     * Lazily loaded by settings(); stays null until sortMessages first needs the stored order.
     */
    private AttachmentHelper.AttachmentSettings settings;
    /**
     * The list passed to the constructor, cleared and refilled in place on the UI thread, so the
     * caller's reference sees every update.
     */
    private List<ForumMessageItem> messages;
    private BaseActivity activity;
    private Element session;
    /**
     * Channel/message id pairs of the current messages, replaced together with messages on every
     * reload or updateData.
     */
    private IntPair.IntPairSet messageKeys;
    /**
     * When true and there is at least one message, getCount reports a single row.
     */
    private boolean collapsed;
    private View.OnClickListener contentClickListener;
    private View.OnClickListener closeClickListener;
    /**
     * Run after each notifyDataSetChanged that follows a reload or updateData.
     */
    private Runnable onDataLoaded;
    private View.OnClickListener pinClickListener;

    public PinnedMessageAdapter(BaseActivity activity, List<ForumMessageItem> messages,
                                View.OnClickListener closeClickListener, View.OnClickListener contentClickListener,
                                Element session, Runnable onDataLoaded, View.OnClickListener pinClickListener) {
        super(activity, R.layout.pinned_forum_message_layout);
        textSizePx = -1;
        settings = null;
        messageKeys = null;
        collapsed = false;
        this.contentClickListener = null;
        this.closeClickListener = null;
        this.onDataLoaded = null;
        this.pinClickListener = null;
        this.messages = messages;
        this.messageKeys = new IntPair.IntPairSet();
        this.activity = activity;
        this.closeClickListener = closeClickListener;
        this.contentClickListener = contentClickListener;
        this.session = session;
        this.onDataLoaded = onDataLoaded;
        this.pinClickListener = pinClickListener;
    }

    /**
     * Note the argument order: tabId is compared with FORUM_CAT_ID and entityId with FORUM_ID, and
     * rows with MSG_STATUS 2 are left out. For example, buildQuery(3, 17) yields SELECT * FROM
     * FORUM_MESSAGES WHERE FORUM_ID=17 AND FORUM_CAT_ID=3 AND MSG_STATUS<>2.
     */
    public static String buildQuery(int tabId, int entityId) {
        return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s<>%d", new Object[]{
                "FORUM_MESSAGES", "FORUM_ID", entityId, "FORUM_CAT_ID", tabId, "MSG_STATUS", 2
        });
    }

    /**
     * Resolves the settings store once and caches it in the field; later calls return the same
     * object.
     */
    private AttachmentHelper.AttachmentSettings settings() {
        if (settings == null) {
            int settingsId = MessageCodes.resolve(3, 410);
            settings = AttachmentHelper.getSettings(settingsId);
        }
        return settings;
    }

    /**
     * Moves the first item whose channelId and messageId match item to position index, and returns
     * false if any argument is invalid or no item matches. The index must already be within the
     * list before removal. For [A,B,C], moving C to 0 removes it at 2 and inserts it, giving
     * [C,A,B]. Moving A to 2 leaves [B,C] after removal; index then equals the size, so A is
     * appended, giving [B,C,A].
     */
    private boolean moveToIndex(IntPair item, int index, ArrayList<ForumMessageItem> list) {
        if (item == null || item.major < 0 || item.minor < 0 || list == null || list.size() == 0 || index < 0 || index > list.size() - 1)
            return false;
        int removedIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            ForumMessageItem candidate = list.get(i);
            if (candidate != null && candidate.channelId == item.major && candidate.messageId == item.minor) {
                removedIndex = i;
                break;
            }
        }
        if (removedIndex < 0) return false;
        ForumMessageItem removed = list.remove(removedIndex);
        if (index == list.size()) {
            list.add(removed);
        } else {
            list.add(index, removed);
        }
        return true;
    }

    /**
     * Removes only the first entry matching both ids, skipping nulls; it does nothing if there is
     * no match.
     */
    public static void removeItem(List<ForumMessageItem> list, int channelId, int messageId) {
        for (int i = 0; i < list.size(); i++) {
            ForumMessageItem item = list.get(i);
            if (item != null && item.channelId == channelId && item.messageId == messageId) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Null-tolerant because any view looked up in getView may be missing from the layout.
     */
    private void setGroupClickListener(ViewGroup group, View.OnClickListener listener) {
        if (group == null) return;
        group.setOnClickListener(listener);
    }

    /**
     * The TimedEntry tag is how the shared listener learns which message's view was clicked.
     */
    private void setViewClickListener(View view, TimedEntry entry, View.OnClickListener listener) {
        if (view == null) return;
        view.setTag(entry);
        view.setOnClickListener(listener);
    }

    private void setGroupTagClick(ViewGroup group, TimedEntry entry, View.OnClickListener listener) {
        if (group == null) return;
        group.setTag(entry);
        group.setOnClickListener(listener);
    }

    /**
     * Sorts ascending by timeValue with null entries last, then moves the messages named in the
     * stored order to the front. It does nothing for null lists or lists of one item.
     */
    private void sortMessages(ArrayList<ForumMessageItem> list) {
        if (list == null || list.size() <= 1) return;
        Collections.sort(list, new Comparator<ForumMessageItem>() {
            public int compare(ForumMessageItem left, ForumMessageItem right) {
                if (left == null && right == null) return 0;
                if (right == null) return -1;
                if (left == null) return 1;
                return left.timeValue - right.timeValue;
            }
        });
        // Stored order moves the listed messages to the front
        String orderStr = settings().getString(ForumFragment.feedKey(session.getType(), session.getId()), "");
        // destIndex advances only after a successful move, so listed messages take consecutive
        // front slots in listed order. If the entries parse to (5,9) and (7,2) and both are
        // present, (5,9) goes to 0, (7,2) to 1, and the rest keep time order. Entries that fail to
        // parse or are absent are skipped without leaving a gap.
        String[] parts = orderStr.split(";");
        if (parts != null && parts.length > 0) {
            int destIndex = 0;
            for (int i = 0; i < parts.length; i++) {
                IntPair pair = app.model.Element.parseElementId(parts[i]);
                if (pair.major >= 0 && pair.minor >= 0 && moveToIndex(pair, destIndex, list)) {
                    destIndex++;
                }
            }
        }
    }

    /**
     * Appends each allowed row whose id pair is not yet in seen to output, and adds the pair to
     * seen. A row that is not allowed but whose pair is already in seen has its item removed from
     * output afterwards. It returns the number of additions plus removals, or 0 for a null or
     * empty query.
     */
    public int loadFromQuery(String sql, List<ForumMessageItem> output, IntPair.IntPairSet seen) {
        int changed = 0;
        if (sql == null || sql.length() == 0) return changed;

        int sessionId = session.getId();
        int sessionType = session.getType();
        int count = 0;
        StringBuilder trace = new StringBuilder();
        Cursor cursor = null;
        IntPair.IntPairSet toRemove = new IntPair.IntPairSet();
        try {
            // Columns are read by position, so this depends on the column order that SELECT *
            // returns for FORUM_MESSAGES.
            cursor = DatabaseHelper.rawQuery(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int channelId = cursor.getInt(0);
                    int messageId = cursor.getInt(1);
                    int totalCount = cursor.getInt(9);
                    int aggregateCount = cursor.getInt(10);
                    IntPair currentPair = new IntPair(channelId, messageId);
                    // The seen check keeps a message that appears in several rows from being added
                    // twice.
                    if (ChannelStorage.isMessageAllowed(session, channelId, messageId)) {
                        if (!seen.contains(currentPair)) {
                            int authorId = cursor.getInt(2);
                            int timestamp = cursor.getInt(19);
                            int binding = cursor.getInt(8);
                            String body = cursor.getString(15);
                            JsonUtils.Builder builder = new JsonUtils.Builder();
                            builder.parse(binding, 2, body);
                            String jsonText = builder.getText();
                            JsonUtils.HeaderInfo header = builder.headers != null ? new JsonUtils.HeaderInfo(builder.headers) : null;
                            JsonUtils.AttachMap attachMap = builder.attachments != null ? new JsonUtils.AttachMap(builder.attachments) : null;
                            final String firstExtra = builder.firstExtra;
                            final String secondExtra = builder.secondExtra;
                            final String thirdExtra = builder.thirdExtra;
                            changed++;
                            // The many -1, 0 and false arguments fill the item's fields that this
                            // query does not supply.
                            ForumMessageItem item = new ForumMessageItem(authorId, timestamp, channelId, messageId, sessionId, -1, -1, -1, -1, binding, totalCount, aggregateCount, 0, 0, 0, "", jsonText, false, sessionType, false, -1, header, attachMap, firstExtra, secondExtra, thirdExtra);
                            output.add(item);
                            seen.add(currentPair);
                            String token = String.format("%d:%d|", channelId, messageId);
                            trace.append(token);
                            count++;
                        }
                    } else if (seen.contains(currentPair)) {
                        // Previously loaded messages that are no longer allowed get removed below
                        toRemove.add(currentPair);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even if parsing a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Removal is done after the cursor loop so output is not changed while rows are still
        // being read.
        for (IntPair pair : (AbstractCollection<IntPair>) toRemove) {
            if (pair == null) continue;
            removeItem(output, pair.major, pair.minor);
            changed++;
        }

        // Logs the query, the number of items added and their channel:message ids, for example
        // 4:12|4:15| for two items.
        AppLog.debug("FAVORITE", String.format("query=%s, count=%d, ids=%s", new Object[]{sql, count, trace.toString()}));
        return changed;
    }

    /**
     * Builds the new list and keys separately and swaps them in only on the UI thread, so the
     * adapter never reads a half-filled list. Because the key set starts empty, removal in
     * loadFromQuery can only hit a pair added earlier from the same cursor.
     */
    public void reload() {
        ArrayList<ForumMessageItem> novelMessages = new ArrayList<>();
        IntPair.IntPairSet novelKeys = new IntPair.IntPairSet();
        String sql = buildQuery(session.getType(), session.getId());
        loadFromQuery(sql, novelMessages, novelKeys);
        sortMessages(novelMessages);
        BaseActivity.runOnUi(activity, new Runnable() {
            public void run() {
                messages.clear();
                messages.addAll(novelMessages);
                messageKeys.clear();
                messageKeys.addAll(novelKeys);
                if (PinnedMessageAdapter.this != null) {
                    PinnedMessageAdapter.this.notifyDataSetChanged();
                    if (onDataLoaded != null) {
                        onDataLoaded.run();
                    }
                }
            }
        });
    }

    /**
     * With three messages and collapsed set, this returns 1, so only position 0 is shown.
     */
    public int getCount() {
        int rawCount = messages.size();
        if (rawCount > 0 && collapsed) {
            return 1;
        }
        return rawCount;
    }

    /**
     * Unlike ArrayAdapter's own getItem, this reads the backing list directly, so position must be
     * below messages.size().
     */
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Reuses a row through its ViewHolder and re-tags every clickable view with this message's
     * TimedEntry. It then shows the flag and reminder icons from the message's mark state and
     * fills in the author and body text. A null item returns convertView unchanged.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ForumMessageItem item = (ForumMessageItem) getItem(position);
        if (item == null) return convertView;

        ViewHolder holder;
        if (convertView == null) {
            convertView = BaseActivity.inflaterOf(activity).inflate(R.layout.pinned_forum_message_layout, parent, false);
            holder = new ViewHolder();
            holder.totalLayout = (LinearLayout) convertView.findViewById(R.id.pinnedForumMsgTotalLayout);
            holder.pinImage = (ImageView) convertView.findViewById(R.id.pinnedForumMsgPinImg);
            holder.reminderImage = (ImageView) convertView.findViewById(R.id.pinnedForumMsgMarkReminder);
            holder.flagImage = (ImageView) convertView.findViewById(R.id.pinnedForumMsgMarkFlag);
            holder.closeImage = (ImageView) convertView.findViewById(R.id.pinnedForumMsgCloseImg);
            holder.closeLayout = (LinearLayout) convertView.findViewById(R.id.pinnedForumMsgCloseLayout);
            holder.authorText = (TextView) convertView.findViewById(R.id.pinnedForumMsgAuthorName);
            holder.messageText = (TextView) convertView.findViewById(R.id.pinnedForumMsgText);
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.pinnedForumMsgLayout);
            holder.imagesLayout = (LinearLayout) convertView.findViewById(R.id.pinnedMsgImgsLayout);
            holder.textLayout = (LinearLayout) convertView.findViewById(R.id.pinnedMsgTextLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        messages.size();
        new View.OnClickListener() {
            public void onClick(View v) {
                onCollapseChanged(false);
            }
        };

        // Built fresh for each bind, so a recycled row never keeps the previous message's tag.
        TimedEntry timedEntry = new TimedEntry(item.channelId, item.messageId, item.totalCount);

        // Clears any listener left on the outer layout, so only the inner views respond to clicks.
        setGroupClickListener(holder.totalLayout, null);
        setViewClickListener(holder.pinImage, timedEntry, pinClickListener);
        setViewClickListener(holder.reminderImage, timedEntry, pinClickListener);
        setViewClickListener(holder.flagImage, timedEntry, pinClickListener);
        setViewClickListener(holder.authorText, timedEntry, contentClickListener);
        setViewClickListener(holder.messageText, timedEntry, contentClickListener);
        setGroupTagClick(holder.messageLayout, timedEntry, contentClickListener);
        setGroupTagClick(holder.imagesLayout, timedEntry, pinClickListener);
        setGroupTagClick(holder.textLayout, timedEntry, contentClickListener);
        setViewClickListener(holder.closeImage, timedEntry, closeClickListener);
        setGroupTagClick(holder.closeLayout, timedEntry, closeClickListener);

        boolean tag = false; // hasMark
        boolean tag2 = false; // showReminder
        int tag3 = 0; // mark color
        int tag4 = -1; // reminder state
        try {
            MarkManager.MarkInfo markInfo = null;
            IntPair key = null;
            // Marks are looked up only for messages the channel still allows; otherwise the flag
            // and reminder stay hidden.
            if (ChannelStorage.isMessageAllowed(item.getChannel(), item.channelId, item.messageId)) {
                MarkManager.MarkRecord record = new MarkManager.MarkRecord(item.channelId, item.messageId, "feed_msgs");
                markInfo = MarkManager.getMarkInfo(record);
            }
            if (markInfo != null && markInfo.markKey != null) {
                tag = true;
                tag2 = true;
                key = markInfo.markKey;
                tag3 = 0;
                // The mark colour comes from pairCountsA under the mark key and defaults to 0,
                // which shows the gray flag.
                Integer pairValA = Element.pairCountsA.get(key);
                if (pairValA != null) {
                    tag3 = pairValA;
                }
                Integer pairValB = Element.pairCountsB.get(markInfo.markKey);
                if (pairValB != null && pairValB > 0) {
                    // A positive value in pairCountsB is compared with the current time in epoch
                    // seconds: it gives 1 once that time is reached and 0 before. For example, a
                    // stored 1000 when the clock reads 2000 gives 1. The max with
                    // getMarkNotification can then only raise the state.
                    tag4 = (pairValB <= (System.currentTimeMillis()/1000)) ? 1 : 0;
                }
                tag4 = Math.max(tag4, MarkManager.getMarkNotification(key.major, key.minor));
            }
        } catch (Exception ex) {
            // A failed lookup is logged, and the defaults set above are kept, so the row still
            // renders with no flag or reminder.
            AppLog.warn("FFMA", "markIDsWithBoolean");
            AppLog.error(ex);
        }

        if (holder.pinImage != null) holder.pinImage.setVisibility(View.VISIBLE);
        if (holder.flagImage != null) {
            // Colour codes 1 to 5 select a coloured flag drawable; any other value uses the gray
            // one.
            if (tag) {
                String flagId = "vmg_atton_gray";
                if (tag3 == 1) flagId = "vmg_atton_blue";
                else if (tag3 == 2) flagId = "vmg_atton_black";
                else if (tag3 == 3) flagId = "vmg_atton_yellow";
                else if (tag3 == 4) flagId = "vmg_atton_red";
                else if (tag3 == 5) flagId = "vmg_atton_green";
                String format = String.format("$user_image;@drawable;vmg_empty_scale=%sf;%s", String.valueOf(3.1f), flagId);
                holder.flagImage.setImageDrawable(ImageUtils.getDrawable(format));
                holder.flagImage.setVisibility(View.VISIBLE);
            } else {
                holder.flagImage.setVisibility(View.GONE);
            }
        }

        if (holder.reminderImage != null) {
            // The reminder shows only for a marked message with a state of 0 or above. The
            // animation plays only when the state is above 0, as in the 2000-versus-1000 case.
            if (tag2 && tag4 >= 0) {
                boolean playReminder = false;
                if (tag4 > 0) playReminder = true;
                String iconId2 = "vmg_alarm_inactive";
                if (tag4 >= 0) iconId2 = "vmg_alarm";
                String format3 = String.format("$user_image;@drawable;vmg_empty_scale=3f;%s", iconId2);
                holder.reminderImage.setImageDrawable(ImageUtils.getDrawable(format3));
                if (playReminder) {
                    AnimationHelper.updateTarget(111, holder.reminderImage, true, "user_msgs_fav_reminder", activity);
                } else {
                    // When not animating, pivot and rotation are reset, so a recycled row shows
                    // the icon upright.
                    AnimationHelper.updateTarget(111, holder.reminderImage, false, "user_msgs_fav_reminder", activity);
                    holder.reminderImage.setPivotX(0f);
                    holder.reminderImage.setPivotY(0f);
                    holder.reminderImage.setRotation(0f);
                }
                holder.reminderImage.setVisibility(View.VISIBLE);
            } else {
                // The same reset applies when hiding, so the view is upright if it is shown again
                // later.
                holder.reminderImage.setVisibility(View.GONE);
                holder.reminderImage.setPivotX(0f);
                holder.reminderImage.setPivotY(0f);
                holder.reminderImage.setRotation(0f);
            }
        }

        String authorStr = item.getHeaderText();
        String bodyStr = item.stripRecipientPrefix(item.rawText);

        TextView authorTv = holder.authorText;
        if (authorTv != null) {
            authorTv.setSingleLine(true);
            authorTv.setEllipsize(TextUtils.TruncateAt.END);
            TextScaler.applyFont(authorTv, activity);
            authorTv.setIncludeFontPadding(false);
            // Passing the current typeface keeps the font set by applyFont and only adds bold.
            authorTv.setTypeface(authorTv.getTypeface(), Typeface.BOLD);
            TextScaler.setTextSize(authorTv, FontSettingsPanel.getMessagesTextSize());
            authorTv.setText(authorStr);
            // Only the first bound view sets textSizePx; later rows leave it alone.
            if (textSizePx < 0) textSizePx = (int) authorTv.getTextSize();
        }
        // Static, so the 30dp-to-pixel conversion is done once and shared by every adapter
        // instance.
        if (pinIconSizePx < 0) pinIconSizePx = TextScaler.dpToPx(30f, activity);

        TextView bodyTv = holder.messageText;
        if (bodyTv != null) {
            TextScaler.applyFont(bodyTv, activity);
            TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(bodyStr);
            // Only the text before the first [attachment] marker is previewed.
            String text = scanner.readUntilString("[attachment]");
            // The size must be set before parseFormattedText, because that call receives
            // bodyTv.getTextSize().
            TextScaler.setTextSize(bodyTv, FontSettingsPanel.getMessagesTextSize());
            bodyTv.setSingleLine(true);
            bodyTv.setEllipsize(TextUtils.TruncateAt.END);
            bodyTv.setText(TextUtils2.parseFormattedText(text, bodyTv.getTextSize(), null));
            TextScaler.refresh(bodyTv);
            bodyTv.setVisibility(View.VISIBLE);
            if (textSizePx < 0) textSizePx = (int) bodyTv.getTextSize();
        }

        if (holder.totalLayout != null) holder.totalLayout.requestLayout();
        return convertView;
    }

    public void onCollapseChanged(boolean collapsed) {

    }

    /**
     * Copies the inputs into new collections before posting, so later changes by the caller to
     * newItems or keys do not reach the adapter. Null arguments leave the adapter empty.
     */
    public void updateData(List<ForumMessageItem> newItems, IntPair.IntPairSet keys) {
        ArrayList<ForumMessageItem> novelMessages = new ArrayList<>();
        IntPair.IntPairSet novelKeys = new IntPair.IntPairSet();
        if (newItems != null) {
            novelMessages.addAll(newItems);
        }
        if (keys != null) {
            novelKeys.addAll(keys);
        }
        BaseActivity.runOnUi(activity, new Runnable() {
            public void run() {
                if (PinnedMessageAdapter.this != null) {
                    messages.clear();
                    messages.addAll(novelMessages);
                    messageKeys.clear();
                    messageKeys.addAll(novelKeys);
                    PinnedMessageAdapter.this.notifyDataSetChanged();
                    if (onDataLoaded != null) {
                        onDataLoaded.run();
                    }
                }
            }
        });
    }

    /**
     * Holds the row's views found once at inflation, so rebinding skips findViewById. Any field
     * may be null, which is why every binding checks for it.
     */
    public static final class ViewHolder {
        LinearLayout totalLayout;
        ImageView pinImage;
        ImageView reminderImage;
        ImageView flagImage;
        ImageView closeImage;
        LinearLayout closeLayout;
        TextView authorText;
        TextView messageText;
        LinearLayout messageLayout;
        LinearLayout imagesLayout;
        LinearLayout textLayout;
    }

    static {
        // -1 means not yet computed; getView fills in the value on its first call.
        pinIconSizePx = -1;
    }
    public static int pinIconSizePx;
}
