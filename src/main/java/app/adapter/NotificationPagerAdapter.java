/*
 * Supplies the pages and tab headers for a ViewPager2 of notification lists. The constructor
 * copies a list of tab ids, and each page position maps to one id. createFragment builds a
 * NotificationsFragment for that id and records it in a map keyed by id, and getExistingFragment
 * reads the map back. createTabView builds the matching header view and takes its caption from a
 * fixed title table by the same position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.contacts.FontSettingsPanel;
import app.contacts.TabsController;
import app.forum.NotificationsFragment;
import app.ui.DrawableUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class NotificationPagerAdapter extends FragmentStateAdapter
{
	private static String[] tabTitles = new String[] { "Все", "Важные", "Нужен ответ" };

	private static int[] tabIndices = new int[] { 0, 1, 2 };
	public static int tabCount = tabIndices.length;

	private Context context;

	private ArrayList<String> tabIds = new ArrayList<String>();

	/**
	 * Holds the last fragment created for each tab id. A second createFragment call for the same
	 * id replaces the earlier entry.
	 */
	HashMap<String,NotificationsFragment> fragments = new HashMap<String,NotificationsFragment>();

	public NotificationPagerAdapter( FragmentManager fm, Lifecycle lifecycle, Context context, ArrayList<String> ids )
	{
		super( fm, lifecycle );

		this.context = context;

		// A null list leaves the adapter with no pages, so getItemCount returns 0.
		if ( ids != null )
			tabIds.addAll( ids );
	}

	@Override
	public Fragment createFragment( int position )
	{
		final Fragment result;

		// Positions outside 0..size-1 yield null instead of reaching ArrayList.get and throwing.
		if ( position < 0 || position > tabIds.size() - 1 )
			result = null;
		else
		{
			String id;
			id = tabIds.get( position );
			NotificationsFragment nf;
			// The fragment receives the tab index that TabsController reports for the id, not the
			// pager position.
			nf = NotificationsFragment.newInstance( TabsController.indexOfTab( id ) );
			fragments.put( id, nf );
			result = nf;
		}

		return result;
	}

	public Fragment getExistingFragment( int position )
	{
		Fragment result;

		if ( position < 0 || position > tabIds.size() - 1 )
			result = null;
		else
		{
			String id;
			id = tabIds.get( position );
			// Returns null when no fragment has been created yet for this position's id.
			result = (Fragment) fragments.get( id );
		}

		return result;
	}

	@Override
	public int getItemCount()
	{
		return tabIds.size();
	}

	public View createTabView( int position )
	{
		View result;

		result = LayoutInflater.from( context ).inflate( R.layout.talvovan_notification_tab_layout, null );
		TextView tv;
		tv = (TextView) result.findViewById( R.id.talvovanNotificationTabCaption );
		if ( tv != null )
		{
			TextScaler.setTypefaceRecursive(tv, context);
			// The caption is five sixths of the message text size, so 18 becomes 15.
			TextScaler.setTextSize(tv, FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f);
			tv.setText( tabTitles[ position ] );
			tv.setTextColor( Color.parseColor( "#ffffff" ) );
		}
		RelativeLayout rl;
		rl = (RelativeLayout) result.findViewById( R.id.talvovanNotificationCircleLayout );
		if ( rl != null )
		{
			tv.setPadding(0, 0, TextScaler.dpToPx(5, context), 0);
			tv = (TextView) result.findViewById( R.id.talvovanNotificationTabCount );
			if ( tv != null )
			{
				TextScaler.setTypefaceRecursive(tv, context);
				TextScaler.setTextSize(tv, FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f);
				tv.setTextColor( Color.parseColor( "#46647e" ) );
				// The badge text is the position plus ten, so the third tab shows "12". The circle
				// is then sized to fit that text.
				tv.setText( String.valueOf( position + 10 ) );

				BaseActivity.fitCircleToText( rl, tv );

				TabsController.CircleDrawable cd;
				cd = new TabsController.CircleDrawable( TabsController.colorForIndex( position ) );
				DrawableUtils.setBackground( rl, cd );
			}

			// The badge layout is set to GONE once it has been filled in.
			rl.setVisibility( View.GONE );
		}

		return result;
	}
}
