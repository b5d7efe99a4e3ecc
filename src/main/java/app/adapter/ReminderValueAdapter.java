/*
 * Shows a list of reminder value strings in a spinner-like control. getView draws the field and
 * getDropDownView draws list rows, and both call bindRow. bindRow reuses rows through a ViewHolder
 * and sets top and bottom padding from where the row is shown and whether it is last.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class ReminderValueAdapter extends ArrayAdapter {
    private final BaseActivity activity;
    private ArrayList<String> values;

    public ReminderValueAdapter(BaseActivity aActivity, ArrayList<String> aValues) {
        super(aActivity, R.layout.one_reminder_value_item);
        activity = aActivity;
        this.values = aValues;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the control shows no rows.
        if (values == null) {
            return 0;
        }
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        if (values == null) {
            // With a null list getItem returns null, and getRowView then returns the recycled view
            // unchanged.
            return null;
        }
        return values.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, false);
    }

    private View getRowView(int aPosition, View aConvertView, ViewGroup aParent, boolean aInTitle) {
        String item = (String) getItem(aPosition);
        if (item == null) {
            return aConvertView;
        }
        boolean isLastPosition = isLastPosition(aPosition);
        return bindRow(activity, item, aConvertView, aParent, aInTitle, isLastPosition);
    }

    /**
     * aInField is true when drawing the field itself. A null value or missing text view leaves the
     * row's padding and text as they were.
     */
    public View bindRow(BaseActivity aActivity, String aValue, View aConvertView, ViewGroup aParent, boolean aInField, boolean aIsLastPosition) {
        View v = aConvertView;
        ViewHolder viewHolder;
        if (v == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(aActivity);
            v = inflater.inflate(R.layout.one_reminder_value_item, aParent, false);
            TextView textView = (TextView) v.findViewById(R.id.oneReminderValueText);
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.oneReminderValueLayout);
            viewHolder = new ViewHolder();
            viewHolder.text = textView;
            viewHolder.layout = layout;
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        if (aValue != null && viewHolder.text != null) {
            if (viewHolder.layout != null) {
                int paddTop = TextScaler.dpToPx(3.0f, aActivity);
                // The top padding is always 3 dp. The bottom padding is also 3 dp in the field and
                // on the last drop-down row, and 0 on other rows. With three values, drop-down
                // rows 0 and 1 get a bottom padding of 0, and row 2 gets 3 dp.
                int paddBottom = aIsLastPosition ? paddTop : (aInField ? paddTop : 0);
                viewHolder.layout.setPadding(viewHolder.layout.getPaddingLeft(), paddTop, viewHolder.layout.getPaddingRight(), paddBottom);
            }
            TextScaler.applyDefaultStyle(viewHolder.text, aActivity);
            viewHolder.text.setText(aValue);
        }
        return v;
    }

    /**
     * Compares with getCount() - 1, so for an empty list, where the result is -1, no position
     * counts as last.
     */
    public boolean isLastPosition (int aPosition) {
        return aPosition == getCount() - 1;
    }

    /**
     * Child views of one value row, found once at inflation and reused when the row is recycled.
     */
    public static final class ViewHolder {
        LinearLayout layout;
        TextView text;
    }

}
