/*
 * Feeds an expandable main menu whose groups are MainMenuItems with optional child items, and both
 * levels are shown with the same row layout and ViewHolder. getGroupView and getChildView inflate
 * or recycle a row and then hand all binding to bindItem. bindItem shows new-event counters, check
 * marks, icons, captions and the expand arrow, and it starts or stops animations through
 * AnimationHelper under ids 333 and 111. Every target it starts or stops is also added to or
 * removed from checkedItems under the same id, so that map mirrors which targets were last
 * switched on. ScreenMetrics.layoutItem is called last, after the visibility of every view is
 * settled.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.model.Element;
import app.ui.AnimationHelper;
import app.ui.ImageUtils;
import app.ui.ScreenMetrics;
import app.ui.TextScaler;
import app.contacts.FontSettingsPanel;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.MainMenuActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Expandable list adapter for the main menu items and their groups.
**/
public class MainMenuAdapter extends BaseExpandableListAdapter
{
	/**
	 * One holder is created per inflated row. dropdownIcon is only looked up for group rows, and
	 * eventState and itemInfo are created lazily by bindItem and then reused on every rebind of
	 * the row.
	 */
	public static final class ViewHolder
	{
		public TextView captionView;
		public ImageView iconView;
		public ImageView alarmIcon;
		public ImageView checkView;
		public ImageView dropdownIcon;
		public LinearLayout dummyCaptionLayout;

		public RelativeLayout newEventsLayout;
		public TextView newEventsText;

		public LinearLayout dividerLayout;
		public LinearLayout bottomDividerLayout;

		public LinearLayout mainLayout;

		public NotificationIcon notificationIcon;

		public AlarmPanelHolder eventState;
		
		/**
		 * Animation target for the row's main icon; because the same object is kept per holder, it
		 * stays the same key in checkedItems across rebinds.
		 */
		public core.IconAnimTarget itemInfo;
	}
	
	/**
	 * Declares no methods; the adapter only stores the instance passed in.
	 */
	public interface MenuCallback
	{
	}
	
    /**
     * The inflater is fetched once here and reused for every row. The listeners and callback are
     * kept in fields.
     */
    public MainMenuAdapter(BaseActivity activity, List<? extends MainMenuItem> groups,
            View.OnClickListener clickListener, View.OnTouchListener touchListener 
            , MainMenuActivity.SwipeGestureListener menuListener
            , MenuCallback callback)
    {
        this.activity = activity;
        this.groups = groups;

        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.menuListener = menuListener;

        inflater = BaseActivity.inflaterFor(activity);
        
        this.callback = callback;
    }
 
    /**
     * Adds item to, or removes it from, the set stored under id, creating the set on first use and
     * putting it back into the map. A null item does nothing. For example, selecting x under 333
     * on an empty map leaves {333: {x}}, and deselecting an id with no set stores an empty set.
     * Access is synchronized on the map.
     */
    private void updateSelection(Object item, int id, boolean select)
    {
    	if (item == null)
    		return;
    	
    	if (checkedItems != null)
    		synchronized(checkedItems)
    		{
				HashSet<Object> checked = checkedItems.get(id);
				if (checked == null)
					checked = new HashSet<Object>();
				if (select)
					checked.add(item);
				else
					checked.remove(item);
				
				checkedItems.put(id, checked);
    		}    	
    }
	/**
	 * Public map from animation id (333 or 111 here) to the targets last switched on under that
	 * id; it is filled only through updateSelection.
	 */
	public HashMap<Integer, HashSet<Object> > checkedItems = new HashMap<Integer, HashSet<Object> >();

    @Override
    public int getGroupCount()
    {
        // A null group list is treated as empty.
        if (groups == null)
            return 0;
        
        return groups.size();
    }

    public int getChildrenCount(int groupPosition)
    {
        MainMenuItem group = (MainMenuItem) getGroup(groupPosition);
        if (group == null || group.children == null)
            return 0;

        return group.children.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        if (groups == null)
            return null;

        // Out-of-range positions give null instead of throwing, and every caller here checks for
        // null.
        if (groupPosition >= 0 && groupPosition < groups.size())
            return groups.get(groupPosition);

        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        MainMenuItem group = (MainMenuItem) getGroup(groupPosition);
        // This also covers a missing group, since getChildrenCount returns 0 when the group is
        // null.
        if ((getChildrenCount(groupPosition) == 0))
            return null;

        // The children are copied into an ArrayList so they can be read by index. An index outside
        // the list throws inside the try, and the swallowed exception leaves result as null.
        List<MainMenuItem> list = new ArrayList<MainMenuItem>();
        list.addAll(group.children);

        MainMenuItem result = null;
        try
        {
            result = list.get(childPosition);
        }
        catch (Exception e)
        {
        }

        return result;        
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        MainMenuItem group = (MainMenuItem) getGroup(groupPosition);
        // Missing groups or children get id 0.
        if (group == null)
            return 0;

        MainMenuItem item = (MainMenuItem) getChild(groupPosition,
                childPosition);
        if (item == null)
            return 0;

        return item.id;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        MainMenuItem item = (MainMenuItem) getChild(groupPosition, childPosition);
        // With no child item, the recycled view is returned unchanged, even if it is null.
        if (item == null)
            return convertView;

        View view = convertView;
        ViewHolder holder = null;

        // Child rows never look up the dropdown image, so their holder's dropdownIcon stays null
        // and bindItem shows no arrow for them.
        if (convertView == null)
        {
            view = inflater.inflate(R.layout.mainmenu_item_layout, parent,
                    false);

            holder = new ViewHolder();

            TextView captionView = (TextView) view.findViewById(R.id.mainMenuItemCaption);
            ImageView iconView = (ImageView) view.findViewById(R.id.mainMenuItemIcon);
            ImageView alarmIcon = (ImageView) view.findViewById(R.id.mainMenuItemAlarmIcon);
            ImageView checkImg = (ImageView) view.findViewById(R.id.mainMenuItemCheckImg);
            LinearLayout dummyCaptionLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDummyCaptionLayout);

            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemMainLayout);
            LinearLayout dividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDividerLayout);
            LinearLayout bottomDividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemBottomDividerLayout);

            RelativeLayout newEventsLayout = (RelativeLayout) view.findViewById(R.id.mainMenuItemNewEventsLayout);
            TextView newEventsText = (TextView) view.findViewById(R.id.mainMenuItemNewEventsText);

            holder.dividerLayout = dividerLayout;
            holder.bottomDividerLayout = bottomDividerLayout;

            holder.mainLayout = mainLayout;

            holder.captionView = captionView;
            holder.iconView = iconView;
            holder.checkView = checkImg;
            holder.dummyCaptionLayout = dummyCaptionLayout;

            holder.alarmIcon = alarmIcon;

            holder.newEventsLayout = newEventsLayout;
            holder.newEventsText = newEventsText;

            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();
        
        // Children are bound as non-group, non-expanded rows with group position -1.
        bindItem(item, holder, false, false, -1);

        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent)
    {
        MainMenuItem item = (MainMenuItem) getGroup(groupPosition);
        if (item == null)
            return convertView;

        View view;
        ViewHolder holder;
        
        if (convertView == null)
        {
            view = inflater.inflate(R.layout.mainmenu_item_layout, parent,
                    false);
            holder = new ViewHolder();

            TextView captionView = (TextView) view.findViewById(R.id.mainMenuItemCaption);
            ImageView iconView = (ImageView) view.findViewById(R.id.mainMenuItemIcon);
            ImageView alarmIcon = (ImageView) view.findViewById(R.id.mainMenuItemAlarmIcon);
            ImageView checkImg = (ImageView) view.findViewById(R.id.mainMenuItemCheckImg);
            LinearLayout dummyCaptionLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDummyCaptionLayout);

            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemMainLayout);
            LinearLayout dividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDividerLayout);
            LinearLayout bottomDividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemBottomDividerLayout);

            RelativeLayout newEventsLayout = (RelativeLayout) view.findViewById(R.id.mainMenuItemNewEventsLayout);
            TextView newEventsText = (TextView) view.findViewById(R.id.mainMenuItemNewEventsText);

            ImageView dropdownIcon = (ImageView) view.findViewById(R.id.mainMenuItemDropdownImage);

            holder.dividerLayout = dividerLayout;
            holder.bottomDividerLayout = bottomDividerLayout;

            holder.mainLayout = mainLayout;

            holder.captionView = captionView;
            holder.iconView = iconView;
            holder.checkView = checkImg;
            holder.dummyCaptionLayout = dummyCaptionLayout;

            holder.alarmIcon = alarmIcon;

            holder.newEventsLayout = newEventsLayout;
            holder.newEventsText = newEventsText;

            holder.dropdownIcon = dropdownIcon;

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        bindItem(item, holder, true, isExpanded, groupPosition);
        
        return view;
    }
   
    public void bindItem(MainMenuItem item, ViewHolder holder, boolean isGroup, boolean expanded,
    		int groupPosition)
    {
        // Called before any field of the item is read below.
        item.prepareForDisplay();
        // Stores the item on the main layout so code that holds the layout can reach the bound
        // item.
        if (holder.mainLayout != null)
            holder.mainLayout.setTag(item);

        if (holder.itemInfo == null)
        	holder.itemInfo = new core.IconAnimTarget();

        // itemInfo is refilled on every bind because a recycled row may now show a different item.
        holder.itemInfo.image = holder.iconView;
        holder.itemInfo.tag = item.type;
        holder.itemInfo.activity = activity;
        
        // check for the notifications menu item
        boolean isTalvovanItem = item.type != null && item.type.equals("talvovan_notifications");
        boolean isMyMarks = item.type != null && item.type.equals("my_attention_on"); // $NON-NLS-1$
        boolean isMyEntries = item.type != null && item.type.equals("attention_on"); // $NON-NLS-1$

        boolean showNew = false;

        // The new-events panel is handled only when the layout provides both of its views.
        if (holder.newEventsLayout != null && holder.newEventsText != null)
        {
            if (holder.eventState == null)
                holder.eventState = new AlarmPanelHolder();

            holder.eventState.layout = holder.newEventsLayout;
            holder.eventState.text = holder.newEventsText;
            holder.eventState.type = item.type;
            holder.eventState.activity = activity;

            // check unread notifications
            if (isTalvovanItem)
                showNew = activity.getTalvovanNotificationCount() > 0;
            else
                // check unread entries or marks
                showNew = (isMyMarks || isMyEntries) && (isMyMarks ? Element.getRightCounter() : Element.getDiffCounter()) > 0;
                
            if (showNew)
            {
                TextScaler.applyFont(holder.newEventsText, activity);

                holder.newEventsText.setIncludeFontPadding(false);
                // size
                float textSize = FontSettingsPanel.getMessagesTextSize();
                // The badge text is five sixths of the messages text size, so a size of 18 gives
                // 15.
                float mainSize = textSize * 5.0f / 6.0f;
                TextScaler.setTextSize(holder.newEventsText, mainSize);

                TextScaler.applyTextColor(holder.newEventsText, activity);

                // The panel holder is animated under id 333 and recorded in checkedItems under the
                // same id.
                AnimationHelper.updateTarget(333, holder.eventState, true, "mainMenuItem", null);
                updateSelection(holder.eventState, 333, true);
            }
            else
            {
                AnimationHelper.updateTarget(333, holder.eventState, false, "mainMenuItem", null);
                updateSelection(holder.eventState, 333, false);

                // Only this branch sets the panel's visibility; the branch that shows new events
                // leaves it as it was.
                holder.newEventsLayout.setVisibility(View.GONE);
            }
        }
        
        Drawable icon;

        // True only for an expanded group row with children whose showArrowCollapsed is set and
        // showArrowExpanded is not. In that case the expanded variants of checked, icon name and
        // caption are used below.
        boolean showChecked = isGroup && expanded && item.children != null && item.showArrowCollapsed && !item.showArrowExpanded;
        
        // check item
        if (holder.checkView != null)
        {
        	boolean hasCheckedImage = showChecked ? item.expandedChecked
        											: item.checked;
        	if (hasCheckedImage)
        	{
        	    // set checked image
        	    icon = ImageUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"); // $NON-NLS-1$
        	    holder.checkView.setImageDrawable(icon);
        	}
        	
            holder.checkView.setVisibility(hasCheckedImage ? View.VISIBLE : View.GONE);
        }
        
        // get main menu icon
        if (holder.iconView != null)
        {
            if (holder.alarmIcon != null)
            {
            	boolean showIcon;
            	String imageName;

                {
                	// When showChecked holds, the expanded icon name alone decides. With no name,
                	// a placeholder image is used and showIcon is false, so the icon later becomes
                	// INVISIBLE and keeps its space instead of collapsing.
                	boolean hasIcon = item.iconName != null && item.iconName.length() > 0;
                	if (showChecked)
                		// show checked icon
                		hasIcon = item.expandedIconName != null && item.expandedIconName.length() > 0;
                    
                	if (hasIcon)
            	    {
                		// icon name
            			imageName = showChecked ? item.expandedIconName : item.iconName;
            	        showIcon = true;
            	    }
            	    else
            	    {
            	    	// empty image
            	    	imageName = "@drawable;vmg_empty_scale=2f"; // $NON-NLS-1$
            	        showIcon = hasIcon;				            	        
            	    }
                }

                boolean defaultIcon;

            	// For the notifications item, any notifications replace the default icon. With
            	// unread items, the item's own icon is shown and animated; otherwise the animation
            	// stops and a warning icon is shown. With no notifications, only the animation of
            	// the target found in the icon view's tag, if any, is stopped, and the default
            	// icon is used.
            	if (isTalvovanItem)
            	{
        			core.IconAnimTarget info;
                    if (activity.getTalvovanNotificationCount() > 0)
                    {                    
                        if (activity.getUnreadCount() > 0)
                        {
                            // set notification icon
                            icon = ImageUtils.getDrawable(imageName);
                            holder.iconView.setImageDrawable(icon);
                            
                            AnimationHelper.updateTarget(333, holder.itemInfo, true, "mainMenuItemTalvovanNotif", null);
                            updateSelection(holder.itemInfo, 333, true);
                        }
                        else
                        {
                            AnimationHelper.updateTarget(333, holder.itemInfo, false, "mainMenuItemTalvovanNotif", null);
                            updateSelection(holder.itemInfo, 333, false);

                            // set warning icon
                            icon = ImageUtils.getDrawable("@drawable;vmg_menu_warning_yellow_scale=2f"); // $NON-NLS-1$
                            holder.iconView.setImageDrawable(icon);
                        }

                        defaultIcon = false;
                    }
                    else
                    {
            			info = (core.IconAnimTarget) holder.iconView.getTag();
            			if (info != null)
            			{
            				AnimationHelper.updateTarget(333, info, false, "mainMenuItemTalvovanNotif", null);
            				updateSelection(info, 333, false);
            			}

                        defaultIcon = true;
                    }

                    holder.iconView.setVisibility(View.VISIBLE);
            	}else
                {
        			// For every other type, the icon's animation under 333 is stopped and the
        			// default icon is used.
        			AnimationHelper.updateTarget(333, holder.itemInfo, false, "mainMenuItem", null);
        			updateSelection(holder.itemInfo, 333, false);

        			defaultIcon = true;
                }

                if (isMyMarks || isMyEntries)
                {
                    // check unread entries or marks
                	showNew = (isMyMarks ? Element.getRightCounter() : Element.getDiffCounter()) > 0;

                    if (showNew)
                    {
                    	// show flag icon with clock
                    	// set alarm icon
                    	icon = ImageUtils.getDrawable("@drawable;vmg_alarm_scale=2f"); // $NON-NLS-1$
                        holder.alarmIcon.setImageDrawable(icon);

                        // The alarm icon is recorded and made visible only when updateTarget
                        // returns a non-negative value.
                        if (AnimationHelper.updateTarget(111, holder.alarmIcon, true, "mainMenuItemMarks", null) >= 0)
                        {
                            updateSelection(holder.alarmIcon, 111, true);
                        
                            holder.alarmIcon.setVisibility(View.VISIBLE);
                        }
                        
                        // set flag icon
                        icon = ImageUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock"); // $NON-NLS-1$
                        holder.iconView.setImageDrawable(icon);
                        
                        defaultIcon = false;
                    }
                }
                else
                	showNew = false;

                if (!showNew)
                {
                    // When updateTarget returns 0, the alarm icon's pivot and rotation are reset
                    // to 0, so a recycled row does not keep a leftover rotation.
                    if (AnimationHelper.updateTarget(111, holder.alarmIcon, false, "mainMenuItemDropAlarms", null) == 0)
                    {
                        updateSelection(holder.alarmIcon, 111, false);
                    
                        holder.alarmIcon.setPivotX(0);
                        holder.alarmIcon.setPivotY(0);
                        holder.alarmIcon.setRotation(0);
                    }

                    // hide alarm icon 
                    holder.alarmIcon.setVisibility(View.GONE);
                }

                // set menu icon
                if (defaultIcon)
                {
                    icon = ImageUtils.getDrawable(imageName);
                    holder.iconView.setImageDrawable(icon);

                    holder.iconView.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
        
        // The arrow shows only for items with children whose flag for the current expansion state,
        // as chosen by isItemVisible, is set.
        boolean hasChildrenVisible = item.children != null && isItemVisible(item, expanded);
        
        // set layout
        if (holder.captionView != null)
        {
            // item caption text
            String text = showChecked ? item.expandedCaption
            							: item.getCaption();
            
            holder.captionView.setText(text);
        }

        // The bottom divider is always hidden here.
        if (holder.bottomDividerLayout != null)
            holder.bottomDividerLayout.setVisibility(View.GONE);

        // setup expand/collapse icon        
        if (holder.dropdownIcon != null)
        {
            boolean showDrop = hasChildrenVisible;

            if (showDrop)
            {
                // set arrow icon
            	Drawable ico = ImageUtils.getDrawable("@drawable;vmg_online_status_down");

                // A mutated copy of the shared drawable means changes to this row's image do not
                // affect other users of the same drawable.
                Drawable drawable = ico.getConstantState().newDrawable().mutate();
                holder.dropdownIcon.setImageDrawable(drawable);

                holder.dropdownIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                int w = holder.dropdownIcon.getMeasuredWidth();
                // With the pivot at the centre of the measured size, the 180 degree rotation for
                // an expanded group turns the arrow in place.
                holder.dropdownIcon.setPivotX(w * 0.5f);
                
                int h = holder.dropdownIcon.getMeasuredHeight();
                holder.dropdownIcon.setPivotY(h * 0.5f);

                // set rotation
                holder.dropdownIcon.setRotation(expanded ? 180 : 0);
            }
            holder.dropdownIcon.setVisibility(showDrop ? View.VISIBLE : View.GONE);            
        }     
        
        // The dummy caption layout is hidden here, yet it is still passed to layoutItem when the
        // row is checked.
        if (holder.dummyCaptionLayout != null)
            holder.dummyCaptionLayout.setVisibility(View.GONE);

        // This uses the same rule as the check image: when false, null is passed for both the
        // dummy layout and the check view, so the layout leaves them out.
        boolean hasDummyImage = showChecked ? item.expandedChecked
        									: item.checked;
        // set layout metrics         									
        ScreenMetrics.layoutItem(holder.dividerLayout, holder.mainLayout, holder.iconView,
                holder.alarmIcon, holder.captionView, hasDummyImage ? holder.dummyCaptionLayout
                : null, hasDummyImage ? holder.checkView : null,
                holder.dropdownIcon, activity, item.layoutLevel, item.layoutPosition, item.layoutStyle, false); 
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every child row can be selected.
        return true;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        MainMenuItem item = (MainMenuItem) getGroup(groupPosition);
        if (item == null)
            return 0;
    	
    	return item.id;
    }

    /**
     * Ids come from item.id, and missing items give 0.
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * A null item counts as visible; otherwise the flag for the current expansion state decides.
     */
    public boolean isItemVisible(MainMenuItem item, boolean isGroupExpanded)
    {
    	if (item == null)
    		return true;
    	
    	return isGroupExpanded ? item.showArrowExpanded : item.showArrowCollapsed;    	
    }
    
    // callbacks
    MenuCallback callback;

    View.OnClickListener clickListener;
    View.OnTouchListener touchListener;
    MainMenuActivity.SwipeGestureListener menuListener;

    // main layout items
    private List<? extends MainMenuItem> groups;

    // other layout items
    private LayoutInflater inflater;

    // activity
    private BaseActivity activity;
}
