/*
 * Backs a list of notes, one row per Note. Each row shows the drawable named by the note's image
 * ref and the note's name. If the layout has an animation image, its state depends on whether the
 * note's link element reports linked entries for kind 7. AnimationHelper.updateTarget returns a
 * page value that decides whether the indicator is shown, swapped to the alarm drawable or reset.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.model.Element;
import app.ui.AnimationHelper;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class NoteListAdapter extends ArrayAdapter {
    /**
     * Holds the row's child views so recycled rows skip lookups; animationImage may be null if the
     * layout lacks that view.
     */
    public final static class ViewHolder {
        ImageView colorImage;
        TextView nameView;
        ImageView animationImage;
    }

    /**
     * getCount and getItem index into this list directly.
     */
    private List<Note> notes;
    private final BaseActivity activity;

    public NoteListAdapter(BaseActivity context, List<Note> objects) {
        super(context, R.layout.one_note_layout);
        this.activity = context;
        this.notes = objects;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Note note = (Note) this.getItem(position);
        // A null entry returns the recycled view unchanged, or null when there is none.
        if (note == null) return convertView;

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(this.activity);
            convertView = inflater.inflate(R.layout.one_note_layout, null, true);

            TextView nameText = (TextView) convertView.findViewById(R.id.noteNameText);
            ImageView colorImage = (ImageView) convertView.findViewById(R.id.noteColorImage);
            ImageView imageAnimation = (ImageView) convertView.findViewById(R.id.noteAnimationImage);
            holder = new ViewHolder();
            holder.colorImage = colorImage;
            holder.nameView = nameText;
            holder.animationImage = imageAnimation;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, so a recycled row never keeps another note's image.
        holder.colorImage.setImageDrawable(ResourceUtils.getDrawableByRef(note.getImageRef()));

        ViewUtils.applyDefaultStyle(holder.nameView, this.activity);
        holder.nameView.setText(note.name);

        // The whole indicator block is skipped when the layout has no animation image.
        if(holder.animationImage != null) {
            Element.LinkElement le = note.linkElement;
            // A null link element or a zero count falls through to the branch that hides the
            // indicator.
            if(le != null && le.countLinked(7) > 0) {
                String ref = "noteInList";
                // The returned page decides what happens. A negative value leaves the view
                // untouched. Zero shows the indicator with its current drawable. A positive value
                // first swaps in the alarm drawable, so for example 2 replaces the image and then
                // shows it.
                int page = AnimationHelper.updateTarget(111, holder.animationImage, true, ref, this.activity);
                if(page >= 0) {
                    if (page > 0) {
                        holder.animationImage.setImageDrawable(ResourceUtils.getDrawableByRef("mark_alarm"));
                    }
                    BaseActivity.showAlarm(holder.animationImage);
                    holder.animationImage.setVisibility(View.VISIBLE);
                }
            } else {
                String ref = "noteInList";
                // Same target and ref as the shown branch, but with the flag false, so the helper
                // can stop this view.
                int page = AnimationHelper.updateTarget(111, holder.animationImage, false, ref, this.activity);
                // Only when the helper returns 0 are pivot and rotation reset to zero, so the view
                // is not left turned by an earlier animation.
                if(page == 0) {
                    holder.animationImage.setPivotX(0f);
                    holder.animationImage.setPivotY(0f);
                    holder.animationImage.setRotation(0f);
                }
                // Hidden whether or not the reset ran.
                holder.animationImage.setVisibility(View.GONE);
            }
        }


        return convertView;
    }
}
