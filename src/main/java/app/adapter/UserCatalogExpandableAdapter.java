/*
 * Adapts a list of catalog groups (CatalogEntry) and their members (CatalogUser) to an
 * ExpandableListView. getGroupView and getChildView inflate the same row layout, cache its
 * subviews in a ViewHolder kept as the row tag, and pass the row to bindItem. bindItem sets each
 * subview's content, visibility, tag and listener, based on whether the item is a user or a group
 * and whether it is a "more" placeholder. Taps go to the listeners given to the constructor, and
 * each clickable view carries its item as tag so one shared listener can tell rows apart. Rounded
 * avatars are kept in a caller-supplied map, and access to it is synchronized on the map itself.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import app.contacts.CatalogBrowser;
import app.contacts.FontSettingsPanel;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppLog;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class UserCatalogExpandableAdapter extends BaseExpandableListAdapter
{
	/**
	 * Holds subview references that are looked up once for each inflated row. A field stays null
	 * when that kind of row does not look it up, and bindItem skips any null field. Group rows
	 * fill dropDownIcon and dummyLayout but not infoLayout; child rows fill infoLayout but not the
	 * other two.
	 */
	public final static class ViewHolder
	{
		LinearLayout	layout		= null;

		ImageView		photo		= null;
		LinearLayout	infoLayout	= null;
		TextView		nameText	= null;
		TextView		companyText	= null;

		ImageView		statusIcon	= null;

		RelativeLayout inContactsLayout	= null;
		ImageView		inContactsIcon	= null;

		ImageView		alarmIcon	= null;
		ImageView		typingIcon	= null;
		RelativeLayout	unreadLayout	= null;
		TextView		unreadText	= null;

		LinearLayout	orgLayout	= null;

		RelativeLayout	menuLayout	= null;
		ImageView		menuButton	= null;

		LinearLayout	divider		= null;
		ImageView		dropDownIcon = null;
		LinearLayout	dummyLayout	= null;
	}

	/**
	 * Receives the group position when a group row that is not a "more" placeholder is tapped.
	 */
	public static interface ItemClickListener
	{
		public void onItemClick( int position );
	}

	/**
	 * Orders users with nulls last, "more" placeholders after every real user, and the rest by
	 * name. For example, a null, a more item and users "Boris" and "Anna" sort as Anna, Boris,
	 * more, null.
	 */
	public static final class UserComparator implements Comparator<CatalogUser>
	{
		private static int compareStrings( String str1, String str2 )
		{
			final int result;
			// Uses plain String.compareTo, so the order is case-sensitive by character code and
			// "Zoe" sorts before "anna".
			result = str1.compareTo( str2 );
			return result;
		}

		@Override
		public int compare( CatalogUser user1, CatalogUser user2 )
		{
			final int result;

			if ( user1 == null && user2 == null )
				result = 0;
			else if ( user2 == null )
				result = -1;
			else if ( user1 == null )
				result = 1;
			else if ( user1.isMoreItem() && user2.isMoreItem() )
				result = 0;
			else if ( user1.isMoreItem() )
				result = 1;
			else if ( user2.isMoreItem() )
				result = -1;
			else
				result = compareStrings( user1.getName(), user2.getName() );

			return result;
		}
	}

	private BaseActivity 		activity;
	private LayoutInflater		inflater		= null;

	/**
	 * Maps avatar reference to drawable. The caller supplies it and it may be null, in which case
	 * nothing is cached.
	 */
	private HashMap<String,Drawable> 				photoCache		= null;
	/**
	 * Holds group entries in display order. getGroup indexes this list directly, and getGroupCount
	 * treats null as empty.
	 */
	private ArrayList<CatalogEntry> groups;

	private OnClickListener menuClickListener = null;
	private OnClickListener contactClickListener = null;
	private ItemClickListener itemClickListener = null;
	private OnClickListener actionClickListener = null;
	private OnLongClickListener 	longClickListener = null;

	public UserCatalogExpandableAdapter( BaseActivity activity, ArrayList<CatalogEntry> groups, HashMap<String,Drawable> photoCache,
										 OnClickListener menuClickListener,
										 OnClickListener contactClickListener,
										 ItemClickListener itemClickListener,
										 OnClickListener actionClickListener,
										 OnLongClickListener longClickListener )
	{
		super();

		this.activity = activity;
		this.photoCache = photoCache;
		this.groups = groups;
		inflater = BaseActivity.inflaterFor( activity );

		this.menuClickListener = menuClickListener;
		this.contactClickListener = contactClickListener;
		this.itemClickListener = itemClickListener;
		this.actionClickListener = actionClickListener;
		this.longClickListener = longClickListener;
	}

	private static String getAvatarRef( CatalogUser user )
	{
		final String result;
		result = user.getAvatarRef();
		return result;
	}

	/**
	 * Returns null for a null cache or a null or empty reference. bindItem then builds the avatar
	 * from its element again.
	 */
	private static Drawable getCached( HashMap<String,Drawable> cache, String avatarRef )
	{
		final Drawable result;

		if ( cache == null || avatarRef == null || avatarRef.length() == 0 )
			result = null;
		else
			synchronized ( cache )
			{
				result = cache.get( avatarRef );
			}

		return result;
	}

	/**
	 * Stores only drawables whose result is flagged for rounding; every other avatar is rebuilt on
	 * each bind. The lock is the map itself, so any other code that guards the same map must lock
	 * the same object.
	 */
	private static void UCVA_set_drawable( HashMap<String,Drawable> cache, String avatarRef, Element.AvatarResult avatar )
	{
		if ( avatar.avatarNeedsRounding && cache != null )
			synchronized ( cache )
			{
				cache.put( avatarRef, avatar.avatarDrawable );
			}
	}

	/**
	 * Shared by every adapter instance and loaded on first use. Later binds reuse the same
	 * drawable.
	 */
	private static Drawable defaultIcon = null;

	/**
	 * Binds a new or recycled row for either a CatalogUser (child) or a CatalogEntry (group). Any
	 * other type, or a null holder or item, leaves the row untouched. Rows are reused, so each
	 * section below sets visibility, tags and listeners for both outcomes, not only when something
	 * is shown. Only the group click listener uses position, and children pass -1.
	 */
	private void bindItem( UserCatalogExpandableAdapter.ViewHolder holder, Object item, boolean dvVisible, boolean isGroupExpanded, int position )
	{
		if ( holder == null || item == null || !( item instanceof CatalogUser || item instanceof CatalogEntry ) )
			return;

		CatalogUser user;
		CatalogEntry entry;
		boolean isMore;

		if ( item instanceof CatalogUser )
		{
			user = (CatalogUser) item;
			entry = null;
			isMore = user.isMoreItem();
		}
		else
		{
			user = null;
			entry = (CatalogEntry) item;
			isMore = entry.isMoreItem();
		}

		if ( holder.dropDownIcon != null )
		{
			final boolean visible;

			// Only real groups get the arrow. It points down when the group is expanded and right
			// when collapsed, drawn at half the base image size.
			visible = !isMore && ! ( item instanceof CatalogUser );
			if ( visible )
			{
				StringBuilder sb = new StringBuilder();
				sb.append( "@drawable;vmg_contact_group" );
				sb.append( isGroupExpanded ? "_down" : "_right" );
				TextScaler.setImageSize( holder.dropDownIcon, (int)(ImageUtils.getInstance().baseWidth * 0.5f), (int)(ImageUtils.getInstance().baseHeight * 0.5f) );
				holder.dropDownIcon.setImageDrawable( ImageUtils.getDrawableByRef( sb.toString() ) );
			}
			holder.dropDownIcon.setVisibility( visible ? View.VISIBLE : View.GONE );
		}

		if ( holder.dummyLayout != null )
			holder.dummyLayout.setVisibility( isMore || !( item instanceof CatalogUser ) ? View.GONE : View.VISIBLE );

		if ( holder.statusIcon != null )
		{
			final boolean visible;
			visible = !isMore && item instanceof CatalogUser;
			// Visibility depends only on the row being a real user. The drawable, tag and
			// listeners are set only when that user also has a status.
			if ( visible && user != null && user.hasStatus() )
			{
				final CatalogUser xuser = user;

				// the status icon is shared and loaded once
				if ( defaultIcon == null )
				{
					String ref;
					ref = UserContact.buildEmptyIcon();
					defaultIcon = ImageUtils.getDrawableByRef( ref );
				}

				holder.statusIcon.setImageDrawable( defaultIcon );

				holder.statusIcon.setTag( xuser );
				holder.statusIcon.setOnClickListener( contactClickListener );
				holder.statusIcon.setOnLongClickListener( longClickListener );
			}
			holder.statusIcon.setVisibility( visible ? View.VISIBLE : View.GONE );
		}

		// This adapter hides the alarm, typing and unread indicators on every bind.
		if ( holder.alarmIcon != null )
			holder.alarmIcon.setVisibility( View.GONE );

		if ( holder.typingIcon != null )
			holder.typingIcon.setVisibility( View.GONE );

		if ( holder.unreadText != null )
			holder.unreadText.setVisibility( View.GONE );

		if ( holder.unreadLayout != null )
			holder.unreadLayout.setVisibility( View.GONE );

		boolean isLink;
		isLink = !isMore;
		if ( holder.inContactsLayout != null )
		{
			boolean visible = false;
			String icon_value = null;
			// The membership mark can appear only while SessionManager.canShowNotifications() is
			// false. Otherwise visible stays false and the mark is hidden.
			if ( !SessionManager.canShowNotifications() )
			{
				if ( user != null )
				{
					visible = !user.isMoreItem();
					if ( visible )
					{
						// The signed-in user's own row always shows the in-contacts mark. Another
						// user shows a mark only when they have no status, and hasFriendInSection
						// picks which mark.
						if ( user.getUserId() == NetClient.getSessionRvsId() )
							icon_value = "vmg_check_in_contacts";
						else
						{
							visible = !user.hasStatus();
							if ( visible )
							{
								if ( !UserContact.hasFriendInSection( user.getUserId() ) )
									icon_value = "vmg_check_not_in_contacts";
								else
									icon_value = "vmg_check_in_contacts";
							}
						}
					}
				}
				else if ( entry != null )
				{
					CatalogBrowser.MemberSelection sel;
					// For a group, the mark follows how its members split. If any are already in
					// contacts it shows the in-contacts mark; otherwise, if any are not, it shows
					// the not-in-contacts mark. For example, hasNotInContacts true with
					// isInContacts false shows the not-in-contacts mark, and both false hides the
					// mark.
					sel = CatalogBrowser.splitGroupMembers( entry );
					if ( sel != null )
					{
						boolean smp;
						boolean rvs;
						boolean fox;

						fox = sel.hasNotInContacts();
						rvs = sel.isInContacts();
						if ( rvs )
							icon_value = "vmg_check_in_contacts";
						else
						{
							smp = fox;
							if ( smp )
								icon_value = "vmg_check_not_in_contacts";
						}

						// The mark is visible when either flag is set.
						visible = smp = fox;
						if ( !visible )
							visible = smp = rvs;
					}
				}
			}
			if ( visible && icon_value != null )
			{
				String ref;
				// For "vmg_check_in_contacts" this builds
				// "@drawable;vmg_empty_scale=2f;vmg_check_in_contacts".
				ref = String.format( "@drawable;vmg_empty_scale=2f;%s", icon_value );
				holder.inContactsIcon.setImageDrawable( ImageUtils.getDrawableByRef( ref ) );
			}
			holder.inContactsIcon.setVisibility( visible ? View.VISIBLE : View.GONE );
			holder.inContactsLayout.setVisibility( visible ? View.VISIBLE : View.GONE );

			{
				int right_padding;
				// Group "more" placeholders get 8dp right padding, and every other row resets it
				// to 0.
				right_padding = ( !( item instanceof CatalogUser ) && isMore ) ? TextScaler.dpToPx(8, activity) : 0;
				holder.inContactsLayout.setPadding( 0, 0, right_padding, 0  );
			}

			{
				// One action listener serves both the layout and the icon, and the tag tells it
				// which user or group was hit.
				holder.inContactsIcon.setTag( item instanceof CatalogUser ? user : entry );
				holder.inContactsLayout.setTag( item instanceof CatalogUser ? user : entry );
				holder.inContactsLayout.setOnClickListener( actionClickListener );
				holder.inContactsIcon.setOnClickListener( actionClickListener );
			}
		}

		if ( holder.menuButton != null )
		{
			holder.menuButton.setTag( item instanceof CatalogUser ? user : entry );
			holder.menuButton.setOnClickListener( menuClickListener );
			// The menu shows on every row except placeholders.
			holder.menuButton.setVisibility( isLink ? View.VISIBLE : View.GONE );
		}

		if ( holder.menuLayout != null )
		{
			holder.menuLayout.setTag( item instanceof CatalogUser ? user : entry );
			holder.menuLayout.setOnClickListener( menuClickListener );
			holder.menuLayout.setVisibility( isLink ? View.VISIBLE : View.GONE );
		}

		if ( holder.photo != null )
		{
			boolean visible;
			visible = !isMore && item instanceof CatalogUser;
			if ( visible )
			{
				Drawable avatar;
				String avatarRef;

				avatarRef = getAvatarRef( (CatalogUser) item );

				// Looks in the cache first. On a miss it builds the avatar from the element for
				// this user's id, type and name, and caches it only if it needed rounding.
				avatar = getCached( photoCache, avatarRef );
				if ( avatar == null )
				{
					Element element;
					element = ElementFactory.getElement( user.getUserId(), user.getTypeId(), user.getName() );

					Element.AvatarResult avatarData;
					avatarData = element.getAvatarWith( avatarRef );
					avatar = avatarData.avatarDrawable;
					if ( avatarData.avatarNeedsRounding )
						UCVA_set_drawable( photoCache, avatarRef, avatarData );
				}

				holder.photo.setImageDrawable( avatar );
				holder.photo.setTag( item instanceof CatalogUser ? user : entry );
				holder.photo.setOnClickListener( contactClickListener );
				holder.photo.setOnLongClickListener( longClickListener );
			}
			holder.photo.setVisibility( visible ? View.VISIBLE : View.GONE );
		}

		final int tag_position;
		tag_position = position;
		final OnClickListener c_listener;
		// The captured position lets group rows report their index. The check drops the -1 that
		// children pass and ignores taps when no item listener was given.
		c_listener = new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( itemClickListener != null && tag_position >= 0 )
					itemClickListener.onItemClick( tag_position );
			}
		};

		if ( holder.orgLayout != null )
		{
			// A placeholder is centred horizontally as well as vertically.
			holder.orgLayout.setGravity( isMore ? Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL );

			if ( item instanceof CatalogUser )
			{
				holder.orgLayout.setTag( user );
				holder.orgLayout.setOnClickListener( contactClickListener );
			}
			else
			{
				holder.orgLayout.setTag( entry );
				// Taps on real groups go to the item listener by position. Users and placeholders
				// go to the contact listener, with the item as tag.
				holder.orgLayout.setOnClickListener( !isMore ? c_listener : contactClickListener );
			}

			holder.orgLayout.setOnLongClickListener( longClickListener );
		}

		boolean clickable = false;
		if ( holder.infoLayout != null )
		{
			// Only user rows and placeholders are made clickable and focusable.
			clickable = item instanceof CatalogUser || isMore;
			holder.infoLayout.setClickable( clickable );
			holder.infoLayout.setFocusable( clickable );

			// Real rows get a 10dp left indent; placeholders get none.
			if ( isMore )
				holder.infoLayout.setPadding( 0, 0, 0, 0 );
			else
			{
				final int left_padding;
				left_padding = TextScaler.dpToPx(10, activity);
				holder.infoLayout.setPadding( left_padding, 0, 0, 0 );
			}

			if ( item instanceof CatalogUser )
			{
				holder.infoLayout.setTag( user );
				holder.infoLayout.setOnClickListener( contactClickListener );
			}
			else
			{
				holder.infoLayout.setTag( entry );
				holder.infoLayout.setOnClickListener( !isMore ? c_listener : contactClickListener );
			}

			holder.infoLayout.setOnLongClickListener( longClickListener );
		}

		// The text is black by default and #4653C8 for real users. Placeholders switch to white
		// further down, drawn over their button background.
		String col_str = "#000000";
		if ( item instanceof CatalogUser && !isMore )
			col_str = "#4653C8";

		if ( holder.nameText != null )
		{
			DrawableUtils.setBackground( holder.nameText, null );
			TextScaler.setTypefaceRecursive( holder.nameText, activity );
			TextScaler.setTextSize( holder.nameText, FontSettingsPanel.getContactUserNameSize() );
			Typeface tf;
			tf = holder.nameText.getTypeface();

			if ( isMore )
			{
				holder.nameText.setTypeface( tf, Typeface.BOLD );
				holder.nameText.setText( "Ещё" );

				col_str = "#FFFFFF";

				Drawable back;
				if ( ( back = ImageUtils.loadDrawable( activity, R.drawable.create_talvovan_community_btn_more_rounded ) ) != null )
					DrawableUtils.setBackground( holder.nameText, back );

				int hpad;
				hpad = TextScaler.dpToPx(5, activity);
				// Horizontal padding is four times hpad. With hpad at 5dp, that gives 20dp left
				// and right and 5dp top and bottom.
				holder.nameText.setPadding( 4 * hpad, hpad, 4 * hpad, hpad );
			}
			else
			{
				String name;
				// Users get normal weight and groups get bold. The style is set on every bind
				// because a recycled row may still carry the other one.
				if ( item instanceof CatalogUser )
				{
					tf = holder.nameText.getTypeface();
					holder.nameText.setTypeface( tf, Typeface.NORMAL );
					name = ((CatalogUser)item).getName();
				}
				else
				{
					tf = holder.nameText.getTypeface();
					holder.nameText.setTypeface( tf, Typeface.BOLD );
					name = ((CatalogEntry)item).getName();
				}

				holder.nameText.setText( name );
				holder.nameText.setPadding( 0, 0, 0, 0 );
			}

			holder.nameText.setTextColor( Color.parseColor( col_str ) );

			clickable = item instanceof CatalogUser || isMore;
			holder.nameText.setClickable( clickable );
			holder.nameText.setFocusable( clickable );

			if ( item instanceof CatalogUser )
			{
				holder.nameText.setTag( user );
				holder.nameText.setOnClickListener( contactClickListener );
			}
			else
			{
				holder.nameText.setTag( entry );
				holder.nameText.setOnClickListener( !isMore ? c_listener : contactClickListener );
			}

			holder.nameText.setOnLongClickListener( longClickListener );
		}

		if ( holder.companyText != null )
		{
			// The company line shows only for real users, in the same colour as the name.
			if ( item instanceof CatalogUser && !isMore )
			{
				TextScaler.setTypefaceRecursive( holder.companyText, activity );
				TextScaler.setTextSize( holder.companyText, FontSettingsPanel.getContactOrgNameSize() );
				final String sval;
				if ( user != null )
				{
					sval = ((CatalogUser)item).getCompany();
					holder.companyText.setText( sval );
					holder.companyText.setTextColor( Color.parseColor( col_str ) );
					holder.companyText.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				holder.companyText.setText( "" );
				holder.companyText.setVisibility( View.GONE );
			}
		}

		if ( holder.divider != null )
			holder.divider.setVisibility( item instanceof CatalogUser && dvVisible ? View.VISIBLE : View.GONE );

		if ( holder.layout != null )
		{
			final String bg_color;
			// User rows and group rows get different background colours, so the two levels can be
			// told apart.
			bg_color = item instanceof CatalogUser ? "#F3F4F7" : "#d5dae4";
			holder.layout.setBackgroundColor( Color.parseColor( bg_color ) );
		}

		// Real users have their texts aligned by the contact-list helper. Every other row has its
		// margins reset to 0, so a recycled view does not keep margins set for an earlier user
		// row.
		if ( item instanceof CatalogUser && !isMore )
			ContactlistExpandableListAdapter.alignRowTexts( holder.infoLayout, holder.nameText, holder.companyText );
		else
			resetMargins( holder.nameText, holder.companyText );

		return;
	}

	public View createItemView( ViewGroup parent )
	{
		final View result;
		result = inflater.inflate( R.layout.contactlist_user_layout, parent, false );
		return result;
	}

	/**
	 * Sets all four margins of both texts to zero. Both views must sit in a LinearLayout, because
	 * their layout params are cast to LinearLayout.LayoutParams.
	 */
	public void resetMargins( TextView nameText, TextView companyText )
	{
		if ( nameText == null || companyText == null )
			return;

		ViewGroup.MarginLayoutParams nlp, clp;

		final int margin;
		margin = 0;

		nlp = (LinearLayout.LayoutParams) nameText.getLayoutParams();
		clp = (LinearLayout.LayoutParams) companyText.getLayoutParams();

		nlp.setMargins( margin, margin, margin, margin );
		nameText.setLayoutParams( nlp );

		clp.setMargins( margin, margin, margin, margin );
		companyText.setLayoutParams( clp );
	}

	@Override
	public Object getChild( int groupPosition, int childPosition )
	{
		final CatalogEntry cve;
		Object result;

		// A missing group, an empty group or an out-of-range child gives null, and callers treat
		// null as a missing row.
		cve = (CatalogEntry) getGroup( groupPosition );
		if ( cve == null )
			result = null;
		else
		{
			int count;
			count = cve.getChildCount();
			if ( count == 0 )
				result = null;
			else if ( childPosition < 0 || childPosition > count - 1 )
				result = null;
			else
			{
				// Logs an error when an in-range slot holds null.
				result = cve.getChildren().get( childPosition );
				if ( result == null )
					AppLog.logError( "UCVA", String.format( "!no %d child in group %d", childPosition, groupPosition ) );
			}
		}

		return result;
	}

	@Override public long getChildId( int groupPosition, int childPosition )
	{
		final CatalogUser cu;
		final long result;

		// The child id packs the user's type id and user id, and is 0 when there is no child.
		// Since hasStableIds returns true, the list relies on these ids to track rows.
		result = ( cu = (CatalogUser) getChild( groupPosition, childPosition ) ) != null ? SessionManager.pack( cu.getTypeId(), cu.getUserId() ) : 0;

		return result;
	}

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition )
	{
		// Children are never selectable; their taps are handled by the listeners on their
		// subviews.
		final boolean result = false;
		return result;
	}

	@Override
	public boolean hasStableIds()
	{
		final boolean result = true;
		return result;
	}

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent )
	{
		UserCatalogExpandableAdapter.ViewHolder holder;
		View result;

		CatalogUser user;
		user = (CatalogUser) getChild( groupPosition, childPosition );

		// A new row is inflated only when no recycled view is offered. The holder is kept as the
		// tag so reuse skips the lookups.
		if ( convertView == null )
		{
			result = createItemView( parent );
			holder = new UserCatalogExpandableAdapter.ViewHolder();

			holder.nameText = (TextView) result.findViewById( R.id.ContactsUserName );
			holder.companyText = (TextView) result.findViewById( R.id.ContactsUserCompany );
			holder.photo = (ImageView) result.findViewById( R.id.ContactsUserPhoto );
			holder.statusIcon = (ImageView) result.findViewById( R.id.ContactsUserStatus );
			holder.alarmIcon = (ImageView) result.findViewById( R.id.ContactsUserAlarmAnimationImg );
			holder.typingIcon = (ImageView) result.findViewById( R.id.ContactsUserTypingAnimationImg );
			holder.inContactsLayout = (RelativeLayout) result.findViewById( R.id.ContactsUserInContactsStatusLayout );
			holder.inContactsIcon = (ImageView) result.findViewById( R.id.ContactsUserInContactsStatusImage );
			holder.unreadText = (TextView) result.findViewById( R.id.ContactsUserUnreadMsgsAnimationText );
			holder.unreadLayout = (RelativeLayout) result.findViewById( R.id.ContactsUserUnreadMsgsAnimationLayout );
			holder.layout = (LinearLayout) result.findViewById( R.id.contactListUserLayout );
			holder.infoLayout = (LinearLayout) result.findViewById( R.id.contactListUserInfoLayout );
			holder.divider = (LinearLayout) result.findViewById( R.id.contactListUserInfoDivider );
			holder.orgLayout = (LinearLayout) result.findViewById( R.id.ContactsUserOrgLayout );
			holder.menuLayout = (RelativeLayout) result.findViewById( R.id.ContactsUserMenuImgBtnLayout );
			holder.menuButton = (ImageView) result.findViewById( R.id.ContactsUserMenuImgBtn );
			result.setTag( holder );
		}
		else
		{
			result = convertView;
			holder = (UserCatalogExpandableAdapter.ViewHolder) result.getTag();
		}

		if ( user != null )
		{
			// Children get no expansion arrow and pass -1 as position, and every child but the
			// last gets a divider.
			bindItem( holder, user, !isLastChild, false, -1 );
			result.setVisibility( View.VISIBLE );
		}
		else
		{
			// A null child is not bound; its row is hidden and an error is logged.
			result.setVisibility( View.GONE );
			AppLog.logError( "UCOUEA", String.format( "!child=null UsersCatalogOwnUsersExpandableAdapter.getChildView group=%d child=%d", groupPosition, childPosition ) );
		}

		// The parent is set visible each time a child row is drawn.
		if ( parent != null )
			parent.setVisibility( View.VISIBLE );

		return result;
	}

	@Override
	public int getChildrenCount( int groupPosition )
	{
		final CatalogEntry cve;
		int result;

		cve = (CatalogEntry) getGroup( groupPosition );
		// A null group reports 0 children.
		result = cve == null ? 0 : cve.getChildCount();

		return result;
	}

	@Override
	public Object getGroup( int groupPosition )
	{
		final Object result;
		result = groups.get( groupPosition );
		return result;
	}

	@Override
	public int getGroupCount()
	{
		final int result;
		result = groups == null ? 0 : groups.size();
		return result;
	}

	@Override
	public long getGroupId( int groupPosition )
	{
		final CatalogEntry ce;
		final long result;

		// The group id packs the entry's type id and entry id, and is 0 for a null group.
		result = ( ce = (CatalogEntry) getGroup( groupPosition ) ) != null ? SessionManager.pack( ce.getTypeId(), ce.getEntryId() ) : 0;

		return result;
	}

	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
	{
		UserCatalogExpandableAdapter.ViewHolder holder;
		View result;

		CatalogEntry entry;
		entry = (CatalogEntry) getGroup( groupPosition );

		if ( convertView == null )
		{
			result = createItemView( parent );
			holder = new UserCatalogExpandableAdapter.ViewHolder();

			holder.nameText = (TextView) result.findViewById( R.id.ContactsUserName );
			holder.companyText = (TextView) result.findViewById( R.id.ContactsUserCompany );
			holder.photo = (ImageView) result.findViewById( R.id.ContactsUserPhoto );
			holder.statusIcon = (ImageView) result.findViewById( R.id.ContactsUserStatus );
			holder.alarmIcon = (ImageView) result.findViewById( R.id.ContactsUserAlarmAnimationImg );
			holder.typingIcon = (ImageView) result.findViewById( R.id.ContactsUserTypingAnimationImg );
			holder.inContactsLayout = (RelativeLayout) result.findViewById( R.id.ContactsUserInContactsStatusLayout );
			holder.inContactsIcon = (ImageView) result.findViewById( R.id.ContactsUserInContactsStatusImage );
			holder.unreadText = (TextView) result.findViewById( R.id.ContactsUserUnreadMsgsAnimationText );
			holder.unreadLayout = (RelativeLayout) result.findViewById( R.id.ContactsUserUnreadMsgsAnimationLayout );
			holder.layout = (LinearLayout) result.findViewById( R.id.contactListUserLayout );
			holder.divider = (LinearLayout) result.findViewById( R.id.contactListUserInfoDivider );
			holder.orgLayout = (LinearLayout) result.findViewById( R.id.ContactsUserOrgLayout );
			holder.menuLayout = (RelativeLayout) result.findViewById( R.id.ContactsUserMenuImgBtnLayout );
			holder.menuButton = (ImageView) result.findViewById( R.id.ContactsUserMenuImgBtn );
			holder.dropDownIcon = (ImageView) result.findViewById( R.id.contactListUserDropDownImageView );
			holder.dummyLayout = (LinearLayout) result.findViewById( R.id.contactListDummyLay );
			result.setTag( holder );
		}
		else
		{
			result = convertView;
			holder = (UserCatalogExpandableAdapter.ViewHolder) result.getTag();
		}

		if ( entry != null )
		{
			// Passes the group position so the click listener can report which group was tapped.
			bindItem( holder, entry, false, isExpanded, groupPosition );
			result.setVisibility( View.VISIBLE );
		}
		else
		{
			result.setVisibility( View.GONE );
			AppLog.logError( "UCVA", String.format( "!group=null UserCatalogViewAdapter.getGroupView group=%d", groupPosition ) );
		}

		return result;
	}
}
