/*
 * Turns a list of elements into rows for a blacklist screen, where only UserContact elements get a
 * row built from blacklist_user_layout. getView reuses recycled rows through a ViewHolder kept in
 * the row's tag. It then fills the avatar, the styled name and the menu views, tagging each with
 * the contact so the three caller-supplied click listeners can tell which contact was tapped.
 * Padding and divider margin are converted from dp once and cached in fields. The item list is
 * kept in this class rather than passed to the superclass, so count and items come from the
 * overridden getCount and getItem.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.contacts.FontSettingsPanel;
import app.model.DefaultIconFactory;
import app.model.Element;
import app.model.UserContact;
import app.ui.AppLog;
import app.ui.ContactNameFormatter;
import app.ui.TextScaler;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class BlacklistAdapter extends ArrayAdapter
{
	/**
	 * Half of this value, 5 dp, becomes the row's top and bottom padding in getPaddingPx.
	 */
	private static float BASE_DP = 10.0f;

	private List<Element> items; 
	private LayoutInflater inflater;
	private BaseActivity activity;
	
	private OnClickListener avatarClickListener;
	private OnClickListener nameClickListener;
	private OnClickListener menuClickListener;
	
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	/**
	 * Both pixel sizes start at -1, meaning not yet computed; their getters convert on the first
	 * call and reuse the result afterwards.
	 */
	private int paddingPx = -1;
	private int marginPx = -1;
	
	public BlacklistAdapter( BaseActivity activity
			, List<Element> items
			, OnClickListener avatarClickListener
			, OnClickListener nameClickListener
			, OnClickListener menuClickListener )
	{
		super(activity, R.layout.blacklist_user_layout);
		this.items = items;
		this.inflater = BaseActivity.inflaterFor(activity);
		this.activity = activity;
		this.avatarClickListener = avatarClickListener;
		this.nameClickListener = nameClickListener;
		this.menuClickListener = menuClickListener;
	}

	/**
	 * Gives 20 dp in pixels, the base left margin of the divider before the avatar width is added.
	 */
	public int getMarginPx() 
	{
		if ( this.marginPx < 0 ) 
		{
			this.marginPx = TextScaler.dpToPx(20.0f, this.activity);
		}
		return this.marginPx;
	}
	
	public int getPaddingPx() 
	{
		if ( this.paddingPx < 0 ) 
		{
			this.paddingPx = TextScaler.dpToPx(0.5f * BASE_DP, this.activity);
		}
		return this.paddingPx;
	}
	
	/**
	 * A null list is reported as empty, so the list shows no rows.
	 */
	public int getCount() 
	{
        if(items == null) return 0;
        return items.size();
    }

    public Object getItem(int position) 
    {
        if ( items == null ) return null;
        return items.get(position);
    }

    /**
     * Only UserContact items report their element id; any other item, or a null list, gives 0.
     */
    public long getItemId(int position)
    {
        Object o = getItem(position);
        if ( (o != null) && (o instanceof UserContact) )
        {
        	Element el = (Element)o;
        	return el.getId();
        }
        return 0;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		UserContact userContact;
		Object o = this.getItem(position);
		// Non-contact elements get no row of their own; the view passed in is returned as given.
		if ( (o != null) && (o instanceof UserContact) )
		{
			userContact = (UserContact)o;
		}
		else
		{
			return convertView;
		}
		
		// New rows are inflated and their child views looked up once; recycled rows take the
		// holder stored in their tag.
		if ( convertView == null ) 
		{
			convertView = BaseActivity.inflaterFor(activity).inflate(R.layout.blacklist_user_layout, parent, false);
			// Initialize the views
			LinearLayout totalLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
			LinearLayout nameTextLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);
			TextView nameText = (TextView) convertView.findViewById(R.id.blacklistUserNameText);
			RelativeLayout menuLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
			ImageView menuImgBtn = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);
			LinearLayout dividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);
			// Holder pattern
			holder = new ViewHolder();
			holder.totalLayout = totalLayout;
			holder.avatar = avatar;
			holder.nameTextLayout = nameTextLayout;
			holder.nameText = nameText;
			holder.menuLayout = menuLayout;
			holder.menuButton = menuImgBtn;
			holder.dividerLayout = dividerLayout;
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each part is bound only when the layout provided that view, so a layout lacking one of
		// them still works.
		if ( holder.avatar != null )
		{
			// Init avatar
			Drawable avatarDrawable = DefaultIconFactory.getAvatar(userContact, true);
			holder.avatar.setImageDrawable(avatarDrawable);
			// The contact is put in the tag so the avatar listener can read it back from the
			// clicked view.
			holder.avatar.setTag(userContact);
			holder.avatar.setOnClickListener(this.avatarClickListener);
		}
		
		if ( holder.nameText != null )
		{
			// Style is applied on every bind, so a recycled row also picks up the current contact
			// name size setting.
			TextScaler.applyStyle(holder.nameText, this.activity, FontSettingsPanel.getContactUserNameSize());
			holder.nameText.setText(ContactNameFormatter.format(userContact));
			holder.nameText.setTextColor(Color.parseColor("#000000"));
			holder.nameText.setTag(userContact);
			holder.nameText.setOnClickListener(this.nameClickListener);
		}
		
		if ( holder.nameTextLayout != null )
		{
			holder.nameTextLayout.setTag(userContact);
			holder.nameTextLayout.setOnClickListener(this.nameClickListener);
		}

		if ( holder.menuLayout != null )
		{
			holder.menuLayout.setTag(userContact);
			holder.menuLayout.setOnClickListener(this.menuClickListener);
		}
		
		if ( holder.menuButton != null )
		{
			holder.menuButton.setTag(userContact);
			holder.menuButton.setOnClickListener(this.menuClickListener);
		}
		
		if ( holder.totalLayout != null )
		{
			holder.totalLayout.setPadding(0, this.getPaddingPx(), 0, this.getPaddingPx());
		}
		
		int last = this.getCount();
		// Show the divider if it isn't the last item.
		boolean showDivider = (last > 1) && (position != (last-1));
		try
		{
			if ( holder.dividerLayout != null )
			{
				holder.dividerLayout.setVisibility(showDivider == true ? View.VISIBLE : View.GONE);
				if ( showDivider == true ) 
				{
					// The divider is shifted right past the avatar: at 2 pixels per dp, 40 px plus
					// a 96 px avatar gives a 136 px left margin.
					int margin = this.getMarginPx();
					if ( holder.avatar != null )
					{
						holder.avatar.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						margin += holder.avatar.getMeasuredWidth();
					}
					// The cast needs the divider to sit in a RelativeLayout; if it fails, the
					// exception is logged and the divider keeps its earlier margin.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.dividerLayout.getLayoutParams();
					layoutParams.setMargins(margin, 0, 0, 0);
					holder.dividerLayout.setLayoutParams(layoutParams);
				}
			}
		}
		catch ( Exception e )
		{
			AppLog.logException(e);
		}
		
		return convertView;
	}

	/**
	 * Ids come from getItemId, which uses each contact's element id.
	 */
	@Override
	public boolean hasStableIds() { return true; }
	
	/**
	 * Caches the row's child views so recycled rows skip findViewById; any field may be null if
	 * the layout lacks that view.
	 */
	public final static class ViewHolder
	{
		LinearLayout dividerLayout;
		LinearLayout totalLayout;
		ImageView avatar;
		RelativeLayout menuLayout;
		ImageView menuButton;
		LinearLayout nameTextLayout;
		TextView nameText;
	}
}
