package adapter;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.NotificationResponseAdapter;
import app.ui.NotificationDispatcher;

import ru.talvovan.app_288000054297.NotificationResponseActivity;

/**
 * The notification centre's list when notifications of several types are pending: one group per type
 * (its title), the type's notifications as children; a child is drawn like a row of NotificationResponseAdapter
 * and tapping it hands the notification's key to the click listener.
 */
public class NotificationGroupAdapter extends BaseExpandableListAdapter {
    private final NotificationResponseActivity activity;
    private final List<Object> types;
    private final View.OnClickListener onItemClickListener;

    public NotificationGroupAdapter(NotificationResponseActivity activity, List<Object> types, View.OnClickListener onItemClickListener) {
        this.activity = activity;
        this.types = types;
        this.onItemClickListener = onItemClickListener;
    }

    private int typeAt(int groupPosition) {
        Object value = getGroup(groupPosition);
        return value instanceof Integer ? (Integer) value : -1;
    }

    private List<Object> childrenOf(int groupPosition) {
        ArrayList<Object> result = new ArrayList<>();
        int type = typeAt(groupPosition);
        if (type >= 0) {
            List<NotificationDispatcher.TypeState> items = NotificationDispatcher.getSortedItems(type);
            if (items != null)
                result.addAll(items);
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        return types == null ? 0 : types.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (types != null && groupPosition >= 0 && groupPosition < types.size()) ? types.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<Object> children = childrenOf(groupPosition);
        return (childPosition >= 0 && childPosition < children.size()) ? children.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return typeAt(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((long) typeAt(groupPosition) << 32) | (childPosition & 0xffffffffL);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
        title.setPadding(pad, pad, pad, pad / 2);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(NotificationDispatcher.getTypeTitleShort(typeAt(groupPosition)));
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // one-row adapter over this child: draws it exactly like the single-type list does
        ArrayList<Object> single = new ArrayList<>();
        Object child = getChild(groupPosition, childPosition);
        if (child != null)
            single.add(child);
        NotificationResponseAdapter rows = new NotificationResponseAdapter(activity, single, onItemClickListener);
        View reusable = (convertView != null && convertView.getTag() instanceof NotificationResponseAdapter.ResponseViewHolder) ? convertView : null;
        View view = single.isEmpty() ? null : rows.getView(0, reusable, parent);
        return view != null ? view : new View(activity);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
