/*
 * Binds a list whose elements are either NotificationDispatcher.NotificationEntry or
 * NotificationDispatcher.TypeState objects to rows that show one caption each. The list lives in
 * the adapter's own field and is read through the overridden getCount and getItem, because the
 * constructor passes no items to the ArrayAdapter superclass. getView inflates or recycles a row,
 * keeps its caption in a ResponseViewHolder stored as the row tag, fills in the text, and sets the
 * item's key as the caption's tag so the one shared click listener can tell which response was
 * tapped.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.ui.NotificationDispatcher;
import app.ui.TextScaler;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class NotificationResponseAdapter extends ArrayAdapter
{
    public static final class ResponseViewHolder
    {
        TextView captionView;
    }

    private final Activity activity;
    private List<Object> responses;
    private View.OnClickListener onItemClickListener = null;

    public NotificationResponseAdapter(Activity act, List<Object> items, View.OnClickListener onClickListener)
    {
        super(act, R.layout.one_notification_response_layout);
        activity = act;
        onItemClickListener = onClickListener;
        responses = items;
    }


    /**
     * Every item type maps to the same layout, so any recycled row can be reused for any item and
     * its tag can always be cast to ResponseViewHolder.
     */
    private int layoutForItem(int itemType)
    {
        return  R.layout.one_notification_response_layout;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return responses.size();
    }

    @Override
    public Object getItem(int position)
    {
        return responses.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object item = getItem(position);
        // A null item, or below it an item of neither supported type, is left unbound, and the
        // incoming convertView is returned as it is.
        if (item==null) return convertView;
        NotificationDispatcher.NotificationEntry nentry = null;
        NotificationDispatcher.TypeState tstate = null;
        if (item instanceof NotificationDispatcher.NotificationEntry)
            nentry = (NotificationDispatcher.NotificationEntry)item;
        else
        if (item instanceof NotificationDispatcher.TypeState)
            tstate = (NotificationDispatcher.TypeState)item;
        if ((nentry == null)&&(tstate == null)) return convertView;
        ResponseViewHolder nvh = null;
        View itemView = null;
        if (convertView == null)
        {
            int rLayout;
            if (nentry!=null) rLayout = layoutForItem(nentry.type);
            else rLayout = layoutForItem(tstate.type);
            itemView = BaseActivity.inflaterFor(activity)
                    .inflate(rLayout, null, true);
            TextView tView = null;
            tView = (TextView)itemView
                    .findViewById(R.id.notificationCaptionText);
            nvh = new ResponseViewHolder();
            nvh.captionView = tView;
            itemView.setTag(nvh);
        }
        else
        {
            itemView = convertView;
            nvh = (ResponseViewHolder)convertView.getTag();
        }

        if (nvh.captionView!=null)
        {
            TextView tView = nvh.captionView;
            // Style, text, tag and listener are all set on every bind because a recycled caption
            // still carries the previous item's values.
            TextScaler.applyDefaultStyle(tView, activity);
            String viewText = (nentry!=null)?nentry.getText():NotificationDispatcher.buildTextForItem(tstate, false);
            String viewKey = (nentry!=null)?nentry.getKey():NotificationDispatcher.buildKeyForItem(tstate);
            nvh.captionView.setText(viewText);

            nvh.captionView.setTag(viewKey);
            nvh.captionView.setOnClickListener(onItemClickListener);
        }
        return itemView;
    }
}
