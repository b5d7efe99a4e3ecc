/*
 * Shows a list of NoteItem entries as recycled rows of one layout, each with a date, a labelled
 * caption, a labelled text and a drop-down button. When no view is being recycled, getView
 * inflates the layout and caches its six child views in a NoteViewHolder tag. On each call it then
 * reapplies the background, typefaces and texts and collapses the content area. The drop listener
 * is attached on each bind when one was supplied.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class NoteArchiveAdapter extends ArrayAdapter {
    private final Activity activity;
    private List<NoteItem> notes;
    private View.OnClickListener dropClickListener = null;

    public NoteArchiveAdapter(Activity activity, List<NoteItem> notes, View.OnClickListener dropClickListener) {
        super(activity, R.layout.note_archive_item_layout);

        this.activity = activity;
        this.dropClickListener = dropClickListener;
        this.notes = notes;
    }

    public static final class NoteViewHolder {
        TextView dateView;
        TextView captionView;
        TextView textView;
        ImageView dropButton;
        LinearLayout contentLayout;
        LinearLayout mainLayout;
    }

    /**
     * Writes the prefix, a colon and a space, then value, or defaultText when value is null or
     * empty; prefix P with value null and default D gives "P: D". A null label is skipped.
     */
    private void setLabeledText(TextView label, String prefix, String value, String defaultText) {
        if (label != null) {
            defaultText = prefix + ": " + (value == null || value.length() == 0 ? defaultText : value);
            label.setText(defaultText);
        }
    }

    @Override
    public int getCount() {
        // notes is kept by reference and must not be null.
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating all
        // rows as enabled.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteItem item = (NoteItem)getItem(position);
        if (item == null) {
            return convertView;
        }
        NoteViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(activity);
            convertView = inflater.inflate(R.layout.note_archive_item_layout, parent, false);

            // The bind below uses these views without null checks, so the layout must contain all
            // six ids.
            TextView dateView = convertView.findViewById(R.id.noteArchiveItemDate);
            TextView captionView = convertView.findViewById(R.id.noteArchiveItemCaption);
            TextView textView = convertView.findViewById(R.id.noteArchiveItemText);
            ImageView dropButton = convertView.findViewById(R.id.noteArchiveItemDropBtn);
            LinearLayout contentLayout = convertView.findViewById(R.id.noteArchiveItemContentLayout);
            LinearLayout mainLayout = convertView.findViewById(R.id.noteArchiveItemMainLayout);

            viewHolder = new NoteViewHolder();
            viewHolder.dateView = dateView;
            viewHolder.captionView = captionView;
            viewHolder.textView = textView;
            viewHolder.dropButton = dropButton;
            viewHolder.contentLayout = contentLayout;
            viewHolder.mainLayout = mainLayout;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NoteViewHolder)convertView.getTag();
        }

        // The cast needs the resource to be a nine-patch. The drawable is loaded again on every
        // bind.
        NinePatchDrawable drawableMsg = (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.drawable.msg_bg_in);
        DrawableUtils.setBackground(viewHolder.mainLayout, drawableMsg);

        TextScaler.setTypeface(viewHolder.dateView, activity);
        TextScaler.setTypeface(viewHolder.captionView, activity);
        TextScaler.setTypeface(viewHolder.textView, activity);

        viewHolder.dateView.setText(item.getDateText());
        viewHolder.dropButton.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_arrow_drop_down_scale=4f"));

        setLabeledText(viewHolder.captionView, "Имя", item.name, "<не задано>");
        setLabeledText(viewHolder.textView, "Текст", item.text, "<не задан>");
        // The content area is collapsed on every bind, so a row recycled from an expanded one
        // starts closed.
        viewHolder.contentLayout.setVisibility(View.GONE);

        // With no listener given, the button keeps whatever listener the view already had.
        if (dropClickListener != null) {
            viewHolder.dropButton.setOnClickListener(dropClickListener);
        }

        return convertView;
    }
}
