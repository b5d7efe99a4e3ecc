package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.forum.MessagesHistoryFragment;
import app.model.Element;
import app.text.BbCodeParser;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * The conversations history (messages_history tab): one group per day (its title), under it the
 * conversations last active that day with the partner's photo and name, the time and the start of the last
 * message or draft. A row's tag is the partner's user id: the row opens the chat (dialogClickListener), the
 * photo the partner's card (userClickListener). Groups are always shown expanded.
 */
public class MessagesHistoryExpandableListAdapter extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final List<MessageGroup> groups;
    private final View.OnClickListener dialogClickListener;
    private final View.OnClickListener userClickListener;
    private final ExpandableListView listView;
    private final MessagesHistoryFragment fragment;
    private final LayoutInflater inflater;

    /** width the rows may use (set by the fragment from the screen size) */
    public int availWidth;
    /** ids (as text) of the users whose conversations are shown: a change for one of them redraws the list */
    public HashSet<String> selectedIds = new HashSet<>();

    public MessagesHistoryExpandableListAdapter(BaseActivity activity, List<MessageGroup> groups,
                                                View.OnClickListener dialogClickListener, View.OnClickListener userClickListener,
                                                ExpandableListView listView, MessagesHistoryFragment fragment) {
        this.activity = activity;
        this.groups = groups;
        this.dialogClickListener = dialogClickListener;
        this.userClickListener = userClickListener;
        this.listView = listView;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        MessageGroup group = (MessageGroup) getGroup(groupPosition);
        return group == null ? 0 : group.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (groups != null && groupPosition >= 0 && groupPosition < groups.size()) ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MessageGroup group = (MessageGroup) getGroup(groupPosition);
        return group == null ? null : group.getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        MessageGroup group = (MessageGroup) getGroup(groupPosition);
        return group == null ? groupPosition : group.getTime();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        MessageGroup.MessageItem item = (MessageGroup.MessageItem) getChild(groupPosition, childPosition);
        if (item == null)
            return childPosition;
        return ((long) (item.isDraft ? 1 : 0) << 32) | (item.userId & 0xffffffffL);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.messages_history_group_layout, parent, false);
        TextView date = (TextView) row.findViewById(R.id.msgHistoryGroupDateText);
        MessageGroup group = (MessageGroup) getGroup(groupPosition);
        if (date != null)
            date.setText(group == null ? "" : group.getTitle());
        if (!isExpanded && listView != null)
            listView.expandGroup(groupPosition);
        return row;
    }

    private static final class ChildHolder {
        View totalLayout;
        ImageView photo;
        ImageView draftImage;
        TextView name;
        TextView time;
        TextView text;
        View bottomLine;
    }

    private static void hide(View row, int id) {
        View v = row.findViewById(id);
        if (v != null)
            v.setVisibility(View.GONE);
    }

    private View createChildRow(ViewGroup parent) {
        View row = inflater.inflate(R.layout.marks_history_one_entry_layout, parent, false);
        ChildHolder h = new ChildHolder();
        h.totalLayout = row.findViewById(R.id.marksHistoryEntryTotalLayout);
        h.photo = (ImageView) row.findViewById(R.id.marksHistoryEntryElementPhotoImg);
        h.draftImage = (ImageView) row.findViewById(R.id.marksHistoryEntryUserDraftStatusImg);
        h.name = (TextView) row.findViewById(R.id.marksHistoryEntryElementName);
        h.time = (TextView) row.findViewById(R.id.marksHistoryEntryMarkTime);
        h.text = (TextView) row.findViewById(R.id.marksHistoryEntryMarkText);
        h.bottomLine = row.findViewById(R.id.marksHistoryEntryBottomLine);
        // parts of the marks row that a conversation does not have
        for (int id : new int[] {R.id.marksHistoryEntryElementMarkFavoriteImg, R.id.marksHistoryEntryElementMarkFlagImg,
                R.id.marksHistoryEntryElementMarkAlarmImg, R.id.marksHistoryEntryUserStatusImg,
                R.id.marksHistoryEntryUserAlarmAnimationImg, R.id.marksHistoryEntryUserTypingAnimationImg,
                R.id.marksHistoryEntryMarkImageRelativeLay, R.id.marksHistoryEntryReminderLayout,
                R.id.marksHistoryEntryMenuBtnLayout})
            hide(row, id);
        row.setTag(h);
        return row;
    }

    /** one line of plain text from a stored message */
    static String previewOf(String text) {
        if (text == null)
            return "";
        String plain = BbCodeParser.stripToText(text);
        if (plain == null)
            plain = text;
        plain = plain.replace('\r', ' ').replace('\n', ' ').trim();
        return plain.length() > 200 ? plain.substring(0, 200) : plain;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = (convertView != null && convertView.getTag() instanceof ChildHolder) ? convertView : createChildRow(parent);
        ChildHolder h = (ChildHolder) row.getTag();
        MessageGroup.MessageItem item = (MessageGroup.MessageItem) getChild(groupPosition, childPosition);
        if (item == null) {
            row.setVisibility(View.GONE);
            return row;
        }
        row.setVisibility(View.VISIBLE);
        Element partner = item.source;
        String name = item.name;
        if ((name == null || name.length() == 0) && partner != null)
            name = partner.getTitle();
        Integer userTag = Integer.valueOf(item.userId);

        if (h.name != null) {
            h.name.setText(name == null ? "" : name);
            h.name.setTypeface(Typeface.DEFAULT_BOLD);
            if (availWidth > 0)
                h.name.setMaxWidth(availWidth * 2 / 3);
        }
        if (h.time != null)
            h.time.setText(item.time > 0
                    ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Math.abs(item.time) * 1000L)) : "");
        if (h.text != null) {
            String preview = previewOf(item.text);
            h.text.setText(item.isDraft ? "Черновик: " + preview : preview);
            h.text.setTextColor(Color.parseColor(item.isDraft ? "#A00000" : "#5A6478"));
        }
        if (h.draftImage != null) {
            h.draftImage.setVisibility(item.isDraft ? View.VISIBLE : View.GONE);
            if (item.isDraft)
                h.draftImage.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_status_message_sending"));
        }
        if (h.photo != null) {
            Drawable avatar = null;
            if (partner != null) {
                Element.AvatarResult result = partner.getAvatarWith(null);
                avatar = result != null ? result.avatarDrawable : null;
            }
            h.photo.setImageDrawable(avatar);
            h.photo.setTag(userTag);
            h.photo.setOnClickListener(userClickListener);
        }
        View clickable = h.totalLayout != null ? h.totalLayout : row;
        clickable.setTag(userTag);
        clickable.setOnClickListener(dialogClickListener);
        clickable.setBackgroundColor(Color.parseColor("#F3F4F7"));
        selectedIds.add(String.valueOf(item.userId));
        if (h.bottomLine != null)
            h.bottomLine.setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
