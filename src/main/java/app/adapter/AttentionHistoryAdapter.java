/*
 * Renders attention history entries as list rows, each showing a time, a text and an optional
 * icon. getCount and getItem read the list given to the constructor, and the ArrayAdapter's own
 * storage stays empty. getView inflates a row only when no recycled row is offered and keeps its
 * child views in a HistoryViewHolder stored as the row's tag. Each bind then picks an icon from
 * the entry's type and completed flag, scales it to three quarters of the base width and styles
 * both texts.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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
import app.ui.StatusMarkerEditor;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class AttentionHistoryAdapter extends ArrayAdapter
{
	/**
	 * The adapter keeps a reference to the caller's list rather than a copy, so later changes to
	 * that list show up on the next getCount or getView.
	 */
	private List<? extends AttentionHistoryItem> items;
	
	// View holder for the items
	public static final class HistoryViewHolder
	{
		TextView timeView;
		ImageView iconView;		
		TextView textView;
	}
	
	private final Activity activity;
	
	public AttentionHistoryAdapter(Activity activity, List<? extends AttentionHistoryItem> items)
	{
		super(activity, R.layout.remind_atton_history_item_layout);
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the list ask isEnabled for each position rather than treating
		// every row as enabled.
		return false;
	}
	
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result = convertView;
		HistoryViewHolder holder;
		
		AttentionHistoryItem item = (AttentionHistoryItem) getItem(position);
		// With no entry, the recycled view is returned as it is, which is null when none was
		// offered.
		if (item == null)
			return result;
		
		if (result == null)
		{
			LayoutInflater inflater = BaseActivity.inflaterFor(activity);
			result = inflater.inflate(R.layout.remind_atton_history_item_layout, parent, false);
			
			holder = new HistoryViewHolder();
			holder.iconView = (ImageView) result.findViewById(R.id.remAttonHistActionImg);
			holder.timeView = (TextView) result.findViewById(R.id.remAttonHistActionTime);
			holder.textView = (TextView) result.findViewById(R.id.remAttonHistActionText);

			// set view background
			NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.drawable.msg_bg_in);
			LinearLayout bckgrVg = (LinearLayout) result.findViewById(R.id.remAttonHistCommonLayoyut);
			DrawableUtils.applyBackground(bckgrVg, ninePatchDrawable);
			
			result.setTag(holder);
		} else
			holder = (HistoryViewHolder) result.getTag();
		
		boolean completed = item.completed;
		String source;
		
        // Types 0 and 1 choose between a normal and a gray icon by the completed flag, and for
        // type 1 the normal icon is named from the entry's status; any other type gets no icon.
        switch (item.type)
        {
		case 0:
			// set alarm icon
			source = completed ? "@drawable;vmg_alarm_gray" : "@drawable;vmg_alarm";
			break;
		case 1:
			// set reminder icon
			source = completed ? "@drawable;vmg_atton_gray" : StatusMarkerEditor.statusIconName(item.status);
			break;
		default:
			source = ""; 
        }

        // An empty source hides the icon with GONE, so the row takes up no space for it.
        if (source.length() > 0)
        {
        	holder.iconView.setVisibility(View.VISIBLE);
        	Drawable icon = ImageUtils.getDrawable(source);

        	int height = icon.getIntrinsicHeight();
            int width = icon.getIntrinsicWidth();
            
            float size = 3.0f / 4.0f;
            // The icon width becomes three quarters of the base width and the height keeps the
            // aspect ratio, multiplying before dividing to keep integer precision: with baseWidth
            // 64 and a 32 by 24 icon, needed is 48 and height is 24 * 48 / 32 = 36.
            int needed = (int) (ImageUtils.getInstance().baseWidth * size);
            
            height = height * needed / width;
            width = needed;
            TextScaler.setSize(holder.iconView, width, height);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.iconView.setImageDrawable(icon);
        } else
        	holder.iconView.setVisibility(View.GONE);	
        
		// Styling runs on every bind, not only at inflation, so recycled rows also get the current
		// style.
		TextScaler.applyStyle(holder.timeView, activity);
		TextScaler.applyStyle(holder.textView, activity);
		
		holder.timeView.setText(item.time);
		holder.textView.setText(item.text);
		
		return result;
	}
}
