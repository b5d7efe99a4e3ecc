/*
 * Shows a list of services in one of two modes chosen by SessionManager.canShowNotifications():
 * service channels from HomepageState, or app items from AppListProvider sorted with
 * ServiceComparator. loadServices rebuilds the shared services list in place and switches between
 * the list and the empty-state layout; setupViews, onResume and handleMessage all call it.
 * setupViews runs once per inflated root and builds the ServiceAdapter with listeners for opening,
 * moving and removing entries. Moves and removals act only in app-item mode: moves persist through
 * AppListProvider.saveOrder, and removals are confirmed through a dialog first.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ServiceAdapter;

import app.apps.AppListProvider;

import app.contacts.FontSettingsPanel;

import app.forum.BaseFragment;

import app.model.ElementFactory;

import app.model.Element;

import app.model.Forum;

import app.session.MessageCodes;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.AppLog;

import app.ui.BundleUtils;

import app.ui.HomepageState;

import app.ui.ListViewStyler;

import app.ui.SubscriptionActions;

import app.ui.TextScaler;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ServicesFragment extends BaseFragment implements View.OnClickListener
{
	private String tabName;
	private ListView servicesListView;
	private RelativeLayout noServicesLayout;
	private ServiceAdapter servicesAdapter;
	/**
	 * The same list object is kept for the fragment's life and refilled with clear/addAll, because
	 * it is handed to ServiceAdapter in setupViews and later changes are signalled with
	 * notifyDataSetChanged.
	 */
	private List<Object> services = new ArrayList<>();
	/**
	 * Guards setupViews so it runs once per root; onCreateView resets it to false whenever a fresh
	 * root is inflated.
	 */
	private boolean initialized = false;

	/**
	 * Orders nulls last; for two AppItems, a higher customPosition comes first, then ascending
	 * sortIndex, then name ignoring case.
	 */
	public static final class ServiceComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			if (lhs == null && rhs == null)
			{
				return 0;
			}
			else
			if (rhs == null)
			{
				return -1;
			}
			else
			if (lhs == null)
			{
				return 1;
			}

			if (lhs instanceof AppListProvider.AppItem && rhs instanceof AppListProvider.AppItem)
			{
				AppListProvider.AppItem a1 = (AppListProvider.AppItem)lhs;
				AppListProvider.AppItem a2 = (AppListProvider.AppItem)rhs;
				int customPos = a1.customPosition - a2.customPosition;
				if (customPos != 0)
				{
					// Negated so larger positions sort first: customPosition 5 against 2 gives 3,
					// returned as -3, so the item with 5 goes ahead.
					return -customPos;
				}
				int l1 = a1.sortIndex;
				int l2 = a2.sortIndex;
				int diff = l1 - l2;
				if (diff != 0)
				{
					return diff;
				}
				String s1 = a1.getName();
				String s2 = a2.getName();
				return s1.compareToIgnoreCase(s2);
			}

			// Any pair that is not two AppItems compares equal, so the stable Collections.sort
			// leaves those entries in their incoming order.
			return 0;
		}
	}

	@Override
	public void onClick(final View view)
	{

	}

	private void openAddService()
	{
		// Assumes the host is ContactsMainMenuActivity; any other host fails the cast.
		ContactsMainMenuActivity obj = (ContactsMainMenuActivity)getActivity();
		obj.openAddApplication();
	}

	/**
	 * Builds a fresh report list, then replaces the contents of services. When refresh is true it
	 * also notifies the adapter; setupViews passes false because it calls this before the adapter
	 * exists.
	 */
	private void loadServices(final boolean refresh)
	{
		BaseActivity.runForFragment(this,new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<Object> report = new ArrayList<>();

				if (SessionManager.canShowNotifications())
				{
					// In channel mode the forums are added as returned, with no ordering applied.
					ArrayList<Forum> forums = HomepageState.getServiceChannels();

					if (forums != null)
					{
						report.addAll(forums);
					}
				}
				else
				{
					HashSet<Object> set = AppListProvider.getAppList();

					if (set != null && set.size() > 0)
					{
						for (Object obj : set)
						{
							if (obj != null && obj instanceof AppListProvider.AppItem)
							{
								AppListProvider.AppItem appItem = (AppListProvider.AppItem)obj;

								// Items without a name are still listed; the gap is only logged
								// with the "type:id" pair.
								if (appItem.name == null || appItem.name.length() == 0)
								{
									AppLog.logError("Services",String.format("no name of app for %d:%d", appItem.elementType, appItem.elementId));
								}

								report.add(appItem);
								AppLog.logInfo("Services","added app -> " + appItem.toString());
							}
						}
					}

					// applyOrder runs before the sort, and the final order is whatever
					// ServiceComparator yields on the items afterwards.
					AppListProvider.applyOrder(report);
					Collections.sort(report, new ServiceComparator());
				}
				
				services.clear();
				services.addAll(report);

				// Visibility is updated even when refresh is false, so the first load also picks
				// list or empty layout.
				updateEmptyState();

				if (refresh && servicesAdapter != null)
				{
					servicesAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public static String getTabId()
	{
		return "main:services";
	}

	private void updateEmptyState()
	{
		// Both views may still be null if this runs before setupViews has found them, hence the
		// null checks.
		boolean available = (services != null) && (services.size() > 0);

		if (noServicesLayout != null)
			noServicesLayout.setVisibility(available ? View.GONE : View.VISIBLE);

		if (servicesListView != null)
			servicesListView.setVisibility(available ? View.VISIBLE : View.GONE);
	}

	public static ServicesFragment newInstance(String tabName)
	{
		Bundle args = new Bundle();
		// Read back under the same "tab_name" key in setupViews and onRestoreState.
		args.putString("tab_name",tabName);

		ServicesFragment instance = new ServicesFragment();
		instance.setArguments(args);

		return instance;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// When a cached root exists it is returned again without reinflating, so setupViews does
		// not rerun for it.
		View detachedView = getCachedView();

		if (detachedView == null)
		{
			View root = inflater.inflate(R.layout.fragment_services_list, container, false);
			initialized = false;
			setCachedView(root);
			setupViews(root, savedInstanceState);
		}
		else
		{
			detachView();
		}

		return getCachedView();
	}

	public void setupViews(View viewRoot, Bundle savedInstanceState)
	{
		if (initialized)
		{
			return;
		}

		if (viewRoot == null)
		{
			return;
		}

		// Arguments are resolved with the saved state; tabName falls back to an empty string when
		// the key is absent.
		Bundle fragArgs = resolveArguments(savedInstanceState);

		if (fragArgs != null)
		{
			tabName = BundleUtils.getString(fragArgs, "tab_name", "");
		}

		servicesListView = (ListView)viewRoot.findViewById(R.id.servicesView);
		servicesListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		servicesListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListViewStyler.style(servicesListView, getMainActivity(),true);

		noServicesLayout = (RelativeLayout)viewRoot.findViewById(R.id.noServicesLayout);

		LinearLayout noServicesCaptionViewLayout = (LinearLayout)viewRoot.findViewById(R.id.servicesNoServicesCaptionViewLayout);
		TextView noServicesCaptionView = (TextView)viewRoot.findViewById(R.id.servicesNoServicesCaptionView);
		TextScaler.applyTypeface(noServicesCaptionView, getMainActivity());
		float caption_font_size = FontSettingsPanel.getFontSize();
		TextScaler.setTextSize(noServicesCaptionView, caption_font_size);
		noServicesCaptionView.setIncludeFontPadding(false);
		TextScaler.applyStyle(noServicesCaptionView, getMainActivity());
		// Padding on every side equals the caption's text size in pixels, e.g. 36px text gives
		// 36px padding.
		int p1 = (int)noServicesCaptionView.getTextSize();
		noServicesCaptionViewLayout.setPadding(p1,p1,p1,p1);
		noServicesCaptionViewLayout.setBackground(null);

		LinearLayout noServicesAddServiceLayout = (LinearLayout)viewRoot.findViewById(R.id.servicesNoServicesAddServiceLayout);
		TextView noServicesAddServiceCaption = (TextView)viewRoot.findViewById(R.id.servicesNoServicesAddServiceText);
		TextScaler.applyTypeface(noServicesAddServiceCaption, getMainActivity());
		TextScaler.setTextSize(noServicesAddServiceCaption, caption_font_size);
		noServicesAddServiceCaption.setIncludeFontPadding(false);
		// Vertical padding is half the text size and horizontal twice that: 32px text gives p3 16
		// and p2 32.
		int p3 = (int)(noServicesAddServiceCaption.getTextSize() * 0.5f);
		int p2 = p3 * 2;
		noServicesAddServiceLayout.setPadding(p2,p3,p2,p3);

		View.OnClickListener clickNoServices = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAddService();
			}
		};

		noServicesAddServiceLayout.setOnClickListener(clickNoServices);
		noServicesAddServiceCaption.setOnClickListener(clickNoServices);
		// Hidden first; loadServices then shows it only if the list turns out empty.
		noServicesLayout.setVisibility(View.GONE);
		
		loadServices(false);

		// Each row's tag carries its item. An AppItem with an icon runs the icon's action;
		// otherwise an AppItem or Forum with a non-empty start URL opens WebAppUrlActivity, and
		// without one a toast and error log are shown.
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				Object e = view.getTag();

				if (e == null)
				{
					return;
				}

				if (e instanceof AppListProvider.AppItem)
				{
					final AppListProvider.AppItem item = (AppListProvider.AppItem)e;

					if (item.icon != null)
					{
						item.icon.execute(getMainActivity());
					}
					else
					{
						final String title = item.name;
						final String startUrl = item.startUrl;
						final String ownUrls = item.ownUrls;
						// Ids are passed as "type:id", e.g. type 3 and id 42 give "3:42".
						final String element_ids = String.format("%d:%d", item.elementType, item.elementId);

						if (startUrl != null && startUrl.length() > 0)
						{
							Intent view_intent = new Intent(getMainActivity(), WebAppUrlActivity.class);

							BundleUtils.putExtra(view_intent, "web_app_title_param", TextUtils2.defaultIfNull(title, ""));
							BundleUtils.putExtra(view_intent, "web_app_start_url_param", TextUtils2.defaultIfNull(startUrl, ""));
							BundleUtils.putExtra(view_intent, "web_app_own_urls_param", TextUtils2.defaultIfNull(ownUrls, ""));
							BundleUtils.putExtra(view_intent, "web_app_element_ids_param", TextUtils2.defaultIfNull(element_ids, ""));

							BaseActivity.launchActivity(ServicesFragment.this,view_intent, "sf:start_app");
						}
						else
						{
							Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.elementType, item.elementId), Toast.LENGTH_LONG).show();
							AppLog.logError("Services","! no startUrl for " + item.toString());
						}
					}
				}
				else
				if (e instanceof Forum)
				{
					Forum item = (Forum)e;
					final String title = item.getTitle();
					final String startUrl = item.getStartUrl();
					final String element_ids = String.format("%d:%d", item.getElementType(), item.getElementId());

					if (startUrl != null && startUrl.length() > 0)
					{
						Intent view_intent = new Intent(getMainActivity(), WebAppUrlActivity.class);

						BundleUtils.putExtra(view_intent, "web_app_title_param", TextUtils2.defaultIfNull(title, ""));
						BundleUtils.putExtra(view_intent, "web_app_start_url_param", TextUtils2.defaultIfNull(startUrl, ""));
						// Forums carry no own-URL list, so this extra is always empty.
						BundleUtils.putExtra(view_intent, "web_app_own_urls_param", TextUtils2.defaultIfNull("", ""));
						BundleUtils.putExtra(view_intent, "web_app_element_ids_param", TextUtils2.defaultIfNull(element_ids, ""));

						BaseActivity.launchActivity(ServicesFragment.this,view_intent, "sf:start_app");
					}
					else
					{
						Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.getElementType(), item.getElementId()), Toast.LENGTH_LONG).show();
						AppLog.logError("Services","! no startUrl for " + item.toString());
					}
				}
			}
		};

		// Ignored in channel mode. Direction 0 moves one step up, anything else one step down; an
		// item not in the list keeps index -1 and nothing changes.
		ServiceAdapter.MoveListener moveListener = new ServiceAdapter.MoveListener()
		{
			@Override
			public void onMove(final AppListProvider.AppItem item, int direction)
			{
				if (SessionManager.canShowNotifications())
				{
					return;
				}

				if (services == null || item == null)
				{
					return;
				}

				int index = services.indexOf(item);

				if (index >= 0)
				{
					// direction 0 moves the item up, anything else moves it down
					if (direction == 0)
					{
						index--;
					}
					else
					{
						index++;
					}
				}

				ArrayList<Object> reordered = new ArrayList<>();
				reordered.addAll(services);

				// Moving the first item up (index -1) or the last down (index equal to size) falls
				// outside the range and is a no-op.
				if (index >= 0 && index < reordered.size())
				{
					// Checked before removal, while the size still counts the item. In a list of
					// four, moving index 2 down gives 3, so the item is appended after removal.
					boolean end = (index == reordered.size() - 1);

					reordered.remove(item);

					if (end)
					{
						reordered.add(item);
					}
					else
					{
						// After removal the target index lands the item one step from its old
						// slot: moving index 2 up gives 1, remove, insert at 1.
						reordered.add(index, item);
					}

					// The new order is saved at once, even if the list views are gone and the
					// in-memory list is not updated below.
					AppListProvider.saveOrder(reordered);

					if (servicesListView != null && servicesAdapter != null)
					{
						// The shared list is swapped on the list view's thread so it changes
						// together with the adapter notification.
						servicesListView.post(new Runnable()
						{
							@Override
							public void run()
							{
								services.clear();
								services.addAll(reordered);
								servicesAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		};

		// Ignored in channel mode and for any reason other than 0. Both branches ask for
		// confirmation, and only choice 2 removes the entry.
		ServiceAdapter.RemoveListener removeListener = new ServiceAdapter.RemoveListener()
		{
			@Override
			public void onRemove(final AppListProvider.AppItem item, int reason)
			{
				if (SessionManager.canShowNotifications())
				{
					return;
				}

				if (item == null)
				{
					return;
				}

				if (reason == 0)
				{
					if (item.elementType == -3)
					{
						ComplaintDialogButton dlgButton = new ComplaintDialogButton("Сервисы","Удалить сервис?",2,-1);

						ComplaintDialogButton.ChoiceListener cListener2 = new ComplaintDialogButton.ChoiceListener()
						{
							@Override
							public void onChoiceSelected(ComplaintDialogButton button, int choice)
							{
								if (choice == 2)
								{
									if (servicesListView != null && servicesAdapter != null)
									{
										servicesListView.post(new Runnable()
										{
											@Override
											public void run()
											{
												// Items of element type -3 are only dropped from the
												// list after their launch time is stored; no follow
												// change is made for them.
												AppListProvider.saveLaunchTime(item);
												services.remove(item);
												servicesAdapter.notifyDataSetChanged();
											}
										});
									}
								}
							}
						};

						DialogActivity.showDialog(getMainActivity(), dlgButton, cListener2, false);
					}
					else
					{
						ComplaintDialogButton dlgButton = new ComplaintDialogButton("Сервисы","Удалить сервис?",2,-1);

						ComplaintDialogButton.ChoiceListener cListener1 = new ComplaintDialogButton.ChoiceListener()
						{
							@Override
							public void onChoiceSelected(ComplaintDialogButton button, int choice)
							{
								if (choice == 2)
								{
									// Other items are looked up as elements so the unfollow call
									// below can act on them.
									final Element e = ElementFactory.findElement(item.elementId, item.elementType);

									if (servicesListView != null && servicesAdapter != null)
									{
										servicesListView.post(new Runnable()
										{
											@Override
											public void run()
											{
												services.remove(item);
												servicesAdapter.notifyDataSetChanged();
											}
										});
									}

									// Called even when the list views are gone, so the unfollow
									// still happens without a local list update.
									SubscriptionActions.toggleServiceFollow(e, getMainActivity(), false,"Сервисы", true);
								}
							}
						};

						DialogActivity.showDialog(getMainActivity(), dlgButton, cListener1, false);
					}
				}
			}
		};

		// The extra click listener opens the tagged AppItem or Forum by id and type; this fragment
		// is also passed, though its own onClick does nothing.
		servicesAdapter = new ServiceAdapter(getMainActivity(), services, clickListener, moveListener, removeListener,new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view == null)
				{
					return;
				}

				Object e = view.getTag();

				if (e == null)
				{
					return;
				}

				int elementId = -1;
				int elementType = -1;

				if (e instanceof AppListProvider.AppItem)
				{
					AppListProvider.AppItem item = (AppListProvider.AppItem)e;
					elementId = item.elementId;
					elementType = item.elementType;
				}
				else
				if (e instanceof Forum)
				{
					Forum forum = (Forum)e;
					elementId = forum.getElementId();
					elementType = forum.getElementType();
				}
				
				// Both ids start at -1, so tags of other types, or negative ids, open nothing.
				if(elementId >= 0 && elementType >= 0)
				{
					BaseActivity.openElement(getMainActivity(), elementId, elementType);
				}
			}
		}, this);
		
		servicesListView.setDivider(null);
		servicesListView.setAdapter(servicesAdapter);
		
		ContactsMainMenuActivity obj = (ContactsMainMenuActivity)getActivity();

		// Each lifecycle hook passes its own reason: "services_create", "services_start" and
		// "services_resume".
		obj.invalidateTab(tabName,"services_create");

		initialized = true;
	}

	/**
	 * Only notifies the adapter with the current list; unlike loadServices it does not rebuild it.
	 */
	public void refreshAdapter()
	{
		BaseActivity.runForActivity(getMainActivity(),new Runnable()
		{
			@Override
			public void run()
			{
				if(servicesAdapter != null)
				{
					servicesAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		ContactsMainMenuActivity obj = (ContactsMainMenuActivity)getActivity();

		obj.invalidateTab(tabName,"services_resume");

		// Reloads on every resume; in channel mode HomepageState is also asked to load content.
		loadServices(true);

		if (SessionManager.canShowNotifications())
		{
			HomepageState.loadContent(true);
		}
	}

	@Override
	public boolean handleMessage(Message message)
	{
		// The base class handles messages first; if it consumes one, none of the cases below run.
		if (super.handleMessage(message))
		{
			return true;
		}

		switch (message.what)
		{
			case 66:
			{
				int code = message.arg1;
				// Message 66 reloads only for RELOAD_CODE or 333; other arg1 values are ignored.
				if (code == MessageCodes.RELOAD_CODE || code == 333)
				{
					loadServices(true);
				}

				return false;
			}
			case 3:
			{
				loadServices(true);
				return false;
			}
			// These messages only redraw rows from the current list without reloading it.
			case 64:
			case 65:
			case 67:
			case 86:
			case 192:
			{
				refreshAdapter();
				return false;
			}
			case 185:
			{
				// Message 185 reloads only in channel mode.
				if (SessionManager.canShowNotifications())
				{
					loadServices(true);
				}
				return false;
			}
		}

		// Every branch returns false, so this fragment never marks a message as consumed.
		return false;
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
		super.onRestoreState(savedInstanceState);

		if (savedInstanceState == null)
		{
			return;
		}

		BundleUtils.BundleValue v;

		v = BundleUtils.read(savedInstanceState, "tab_name", tabName);

		// tabName is replaced only when the key was actually present in the saved state.
		if (v != null && v.found)
		{
			tabName = v.value;
		}
	}

	@Override
	public void saveState(Bundle outState)
	{
		if (outState == null)
		{
			return;
		}

		try
		{
			// A null tabName is stored as an empty string; any exception while writing is
			// swallowed.
			BundleUtils.putString(outState, "tab_name", TextUtils2.defaultIfNull(tabName, ""));
		}
		catch (Exception ignored)
		{

		}
	}

	@Override
	public String getTabName()
	{
		// Returns the fixed tab id, not the tabName field taken from the arguments.
		return getTabId();
	}

	@Override
	public String describe()
	{
		return "ServicesFragment";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ContactsMainMenuActivity obj = (ContactsMainMenuActivity)getActivity();

		obj.invalidateTab(tabName,"services_start");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		SessionManager.getStoredLong("SF.onActivityCreated<", SessionManager.getStoredLong("SF.onActivityCreated>", 0L));
	}
}
