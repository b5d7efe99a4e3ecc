/*
 * Backs a list of forum message revisions, one row per ForumMessageItem. Each row shows a red
 * caption (formatted time plus, for a positive userId, the contact's title), a subject line and
 * the parsed message text. When highlightLast is set, the last row counts as the current entry: it
 * shows an extra caption layout and takes its time from totalCount instead of timeValue. Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.model.ElementFactory;
import app.model.UserContact;
import app.text.TextUtils2;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class ForumChangeHistoryAdapter extends BaseItemAdapter {
    /**
     * Caches the row's child views when it is inflated, so recycled rows skip the findViewById
     * lookups; the holder is stored as the row view's tag.
     */
    public final static class ViewHolder {
        LinearLayout captionLayout;
        TextView captionView;
        TextView subjectView;
        TextView textView;
    }

    private int selectedPosition = -1;
    /**
     * Read on every getView call; when true, only the final position is drawn as the current
     * entry.
     */
    public boolean highlightLast = false;
    /**
     * getCount and getItem read this list directly by index, so it must hold every position the
     * list asks for.
     */
    private List<ForumMessageItem> items;
    private final Activity activity;

    public ForumChangeHistoryAdapter(final Activity context, List<ForumMessageItem> objects) {
        super(context, R.layout.one_forum_msg_change_history_layout);
        this.activity = context;
        this.items = objects;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating all
        // rows as enabled.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Starts with the time formatted from seconds, then appends a space and the contact title only
     * when userId is positive; for example userId 0 gives just the formatted time.
     */
    private String buildCaption(ForumMessageItem item, int time){
        StringBuilder s = new StringBuilder();
        final String dt = TextUtils2.formatTimestampSeconds(time);
        s.append(dt);
        if (item.userId > 0) {
            UserContact contact = (UserContact) ElementFactory.getElement(item.userId, 2);
            s.append(" ").append(contact.getTitle());
        }
        return s.toString();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ForumMessageItem item = (ForumMessageItem) this.getItem(position);
        if (item == null) return convertView;

        // For example with three items and highlightLast true, only position 2 is the current
        // entry; with highlightLast false, no row is.
        final boolean currHistEntry = highlightLast && (position == getCount() - 1);

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(this.activity);
            // With a null root, the attach flag has no effect and the inflated row itself is
            // returned.
            convertView = inflater.inflate(R.layout.one_forum_msg_change_history_layout, null, true);

            LinearLayout captionLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgChangeCurrMsgCaption);
            TextView caption = (TextView) convertView.findViewById(R.id.oneForumMsgChangeCaption);
            TextView subjectView = (TextView) convertView.findViewById(R.id.oneForumMsgChangeSubject);
            TextView text = (TextView) convertView.findViewById(R.id.oneForumMsgChangeText);

            holder = new ViewHolder();
            holder.captionLayout = captionLayout;
            holder.captionView = caption;
            holder.subjectView = subjectView;
            holder.textView = text;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LinearLayout layout = holder.captionLayout;
        // Visibility is set in both branches because a recycled row may have been the current
        // entry before.
        if (currHistEntry) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }

        ViewUtils.applyDefaultStyle(holder.captionView, this.activity);
        // Set after the default style is applied, so this fixed red is the last color applied to
        // the caption.
        holder.captionView.setTextColor(Color.parseColor("#FF0000"));
        // The current entry's caption uses totalCount as its timestamp; every other row uses
        // timeValue.
        holder.captionView.setText(buildCaption(item, currHistEntry ? item.totalCount : item.timeValue));

        // An empty subject gives the bare label with no trailing space.
        final String topicCaption = (item.textField.length() > 0 ? "Тема: " + item.textField : "Тема:");
        ViewUtils.applyDefaultStyle(holder.subjectView, this.activity);
        ViewUtils.applyDefaultStyle(holder.textView, this.activity);
        holder.subjectView.setText(topicCaption);
        // Uses the text size read back from the view after styling, so the parsed text matches the
        // view's size.
        holder.textView.setText(TextUtils2.parseFormattedTextSimple(item.rawText, holder.textView.getTextSize(), context, 0, null));

        return convertView;
    }
}
