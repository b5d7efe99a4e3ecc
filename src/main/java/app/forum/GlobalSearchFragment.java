/*
 * Drives a search screen that lists past queries while the box is blank and, on submit, runs
 * either a server search over HTTP or a local marks query, chosen by the integer search type.
 * initViews wires the lists, checkboxes and text box. runSearch builds the query through
 * buildSearchParams and then starts a MarkLoader for type 3 or an UrlSearchTask for the other
 * types. Replies come back through handleMessage: the network tasks post a SearchResult as message
 * 173, and MarkLoader posts page messages tagged with its loader id. Both paths end in
 * updateLists, which swaps the history list and the results list on the UI thread. Paging uses a
 * trailing "more" row that launches OffsetSearchTask, whose reply is accepted only while its
 * request id is still held in requestIds.
 */
package app.forum;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.CatalogRow;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.adapter.SearchResultAdapter;
import app.apps.MarkManager;
import app.contacts.GlobalSearchController;
import app.contacts.MarkListPanel;
import app.model.AccountManager;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DbQueries;
import app.sections.SearchHistory;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.ContextMenuPopup;
import app.ui.CursorMapper;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import app.ui.ListenerRegistry;
import app.ui.MarkLoader;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.MarkEditActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class GlobalSearchFragment extends BaseFragment implements View.OnClickListener
{
	private ViewGroup parentContainer = null;
	/**
	 * History list, shown while the query is blank; updateLists toggles it against
	 * currentSearchList, so after a UI-thread pass only one of the two is visible.
	 */
	private ListView lastQueriesList = null;
	private ListView currentSearchList = null;
	private LinearLayout nothingFoundLayout = null;
	private TextView nothingFoundCaption = null;
	private ImageView clearImage = null;
	private EditText searchText = null;

	/**
	 * Backing lists owned by the two SearchResultAdapters; they are changed in place (clear then
	 * addAll) under their own monitor, so the adapters keep seeing the same instances.
	 */
	private ArrayList<CatalogRow> lastQueryItems = new ArrayList<>();
	private ArrayList<CatalogRow> currentSearchItems = new ArrayList<>();

	private SearchResultAdapter lastQueriesAdapter = null;
	private SearchResultAdapter currentSearchAdapter = null;

	private HorizontalScrollView checkBoxScroll = null;
	private CheckBox userCheckBox = null;
	private CheckBox companyCheckBox = null;
	private CheckBox groupCheckBox = null;

	/**
	 * Rows for mark search (type 3), shared with markAdapter; each accepted page message replaces
	 * the whole contents.
	 */
	private ArrayList<SearchItem> markItems = new ArrayList<>();
	private MarkListAdapter markAdapter = null;

	/**
	 * Holds the id returned by the current MarkLoader.start(). Page messages whose arg1 differs
	 * are dropped, so setting this to -1 discards anything still arriving from a cancelled loader.
	 */
	private int markLoaderId = -1;
	private int lastLoadId = -1;
	private MarkLoader markLoader = null;

	/**
	 * Both maps are handed to each SearchResultAdapter. They are cleared whenever a new result set
	 * is shown, and message 86 evicts a single entry by key or by element.
	 */
	private HashMap<String, Drawable> drawableCache = new HashMap<>();
	private HashMap<Element, String> avatarKeys = new HashMap<>();

	/**
	 * Starts at -1 until read from the arguments. Type 0 shows the entity checkboxes and sends
	 * mode=subjects, 1 sends mode=messages, 2 sends mode=walls, and 3 searches marks locally.
	 */
	public int searchType = -1;
	/**
	 * Pending query to run once after start; it is only set from a non-empty argument or saved
	 * value, and resumePendingSearch clears it before running.
	 */
	private String searchString = null;
	private Element defaultElement = null;

	/**
	 * Checkbox flags in the form "u;o;g;", each 1 or 0, for example "1;0;1;"; initViews parses
	 * this form and saveState writes it.
	 */
	private String checkBoxString = "";
	private boolean viewsInitialized = false;

	/**
	 * Ids of paging requests still in flight; a non-empty set blocks a new "more" fetch, and
	 * runSearch empties it so late paging replies are dropped.
	 */
	private HashSet<String> requestIds = new HashSet<>();

	/**
	 * With no text view the search string stays null, which makes runSearch fall back to the
	 * history list.
	 */
	private void submitSearch()
	{
		String searchString = null;
		if (searchText != null)
		{
			searchString = searchText.getText().toString();
		}
		runSearch(searchString);
	}

	/**
	 * Builds the id from this fragment's toString and the current millis. If that id is already
	 * pending, the base is appended again (for example "F_100" becomes "F_100F_100") until it is
	 * unused, then the id is recorded so handleMessage can match the reply.
	 */
	private String newRequestId()
	{
		String baseId = String.format("%s_%d", toString(), System.currentTimeMillis());
		String requestId = baseId;

		while (requestIds.contains(requestId))
		{
			requestId = String.format("%s%s", requestId, baseId);
		}
		requestIds.add(requestId);

		return requestId;
	}

	/**
	 * Same as buildSearchParamsFull with logSearch set, so root_group is appended whenever an
	 * active group exists.
	 */
	public static String buildSearchParams(String searchString, int searchType, int offset, String addParams)
	{
		return buildSearchParamsFull(searchString, searchType, offset, addParams, true);
	}

	/**
	 * Returns "" for a null or empty string, which runSearch treats as a request to show history.
	 * Example: "cat", type 0, offset 0, addParams "&types=user" gives
	 * "&word=cat&mode=subjects&limit=30&offset=0&types=user", followed by "&root_group=<id>" when
	 * logSearch is set and an active group exists.
	 */
	public static String buildSearchParamsFull(String searchString, int searchType, int offset, String addParams,
											   boolean logSearch)
	{
		if ((searchString == null) || (searchString.length() == 0))
		{
			return ("");
		}

		String result = "";

		// marks search passes the raw string through
		if (searchType == 3)
		{
			// The raw text becomes the MarkLoader query, so type 3 gets no encoding, mode, paging
			// or root_group parameters.
			result = searchString;
		}
		else
		{
			try
			{
				// UTF-8 URL encoding, so a space becomes "+"; on failure the method returns "" and
				// the caller shows history instead of sending a query.
				result = String.format("&word=%s", URLEncoder.encode(searchString, "utf-8"));
			}
			catch (Exception e)
			{
				AppLog.logException(e);
				AppLog.logError("GSEARCH", String.format("getSearchParams error %s", e.getMessage()));
				return ("");
			}

			switch (searchType)
			{
				case 0:
					result = String.format("%s&mode=subjects", result);
					break;
				case 1:
					String addInnerOrgParam = "";
					// Only for messages search under these section types is the current user's id
					// sent as inner_orgid, and only when it is positive; otherwise nothing is
					// added.
					if (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType())
					{
						Element currentUser = AccountManager.getCurrentUser();
						if (currentUser != null)
						{
							int currentOrgId = currentUser.getId();
							if (currentOrgId > 0)
							{
								addInnerOrgParam = String.format("&inner_orgid=%d", currentOrgId);
							}
						}
					}
					result = String.format("%s&mode=messages%s", result, addInnerOrgParam);
					break;
				case 2:
					result = String.format("%s&mode=walls", result);
					break;
				default:
					break;
			}

			// The page size of 30 matches the threshold at which UrlSearchTask.parseResponse
			// appends its "more" row.
			result = String.format("%s&limit=%d&offset=%d", result, 30, offset);
			if (addParams != null && addParams.length() > 0)
			{
				result = String.format("%s%s", result, addParams);
			}

			// logSearch only controls whether root_group is added; every other parameter is built
			// the same way either way.
			if (logSearch)
			{
				Element root = SectionSeeder.getActiveGroup();
				if (root != null)
				{
					String rootGroupGlobalId = root.getGlobalId();
					result = String.format("%s&root_group=%s", result, rootGroupGlobalId);
				}
			}
		}
		return (result);
	}

	/**
	 * submitSearch reads the text box, not searchString, so this relies on initViews having
	 * already put the initial string into the box. Posting defers the run to a later pass of the
	 * UI message queue. Clearing the field first stops a second onStart from running the same
	 * query again.
	 */
	private void resumePendingSearch()
	{
		if (searchString != null)
		{
			if (searchText != null)
			{
				searchText.post(new Runnable()
				{
					@Override
					public void run()
					{
						searchString = null;
						submitSearch();
					}
				});
			}
		}
	}

	/**
	 * Stores the four inputs under the same keys that initViews reads and saveState writes.
	 * default_element is parsed later with Element.parseIdPair, and a zero id leaves no default
	 * element.
	 */
	public static GlobalSearchFragment newInstance(int search_type, String search_string, String checkbox_string,
												   String default_element)
	{
		Bundle args = new Bundle();
		args.putInt("search_fragment_type", search_type);
		args.putString("search_fragment_search_string", search_string);
		args.putString("search_fragment_checkbox_string", checkbox_string);
		args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", default_element);
		GlobalSearchFragment fragment = new GlobalSearchFragment();

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * The keyboard is shown 300 ms later, and only if the main activity is present when the delay
	 * is scheduled.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		notifyTextChanged(getTag());
		notifyActionListener();

		if (searchText != null)
		{
			if (getMainActivity() != null)
			{
				searchText.postDelayed(new Runnable()
									   {
										   @Override
										   public void run()
										   {
											   BaseActivity.showKeyboard(getMainActivity(), searchText, true);
										   }
									   }
						, 300);
			}
		}
	}

	/**
	 * Adds a paging reply to the shown results. A trailing "more" row is dropped first because the
	 * reply brings its own when more remain. Example: 30 rows plus "more" and a reply of 30 rows
	 * plus "more" give 60 rows plus "more". The image caches are cleared so every row binds its
	 * avatar again.
	 */
	public void appendSearchResults(ArrayList<CatalogRow> resultItems)
	{
		drawableCache.clear();
		avatarKeys.clear();

		// cut more item
		int lastItemIndex = currentSearchItems.size() - 1;
		if (lastItemIndex >= 0)
		{
			CatalogRow moreItem = currentSearchItems.get(lastItemIndex);
			if (moreItem != null)
			{
				if (moreItem.isMore)
				{
					currentSearchItems.remove(lastItemIndex);
				}
			}
		}

		ArrayList<CatalogRow> displayItems = new ArrayList<>();
		displayItems.addAll(currentSearchItems);
		if (resultItems != null)
		{
			displayItems.addAll(resultItems);
		}

		updateLists(true, true, false, displayItems, markItems);
	}

	/**
	 * Comma-joins filters, treating a null source as empty and leaving it unchanged for an empty
	 * type. Example: ("user", "group") gives "user,group", and (null, "group") gives "group".
	 */
	public String appendTypeFilter(String source, String type)
	{
		String filter = TextUtils2.defaultIfNull(source, "");
		if (type != null && type.length() > 0)
		{
			if (filter.length() > 0)
			{
				filter = String.format("%s,%s", filter, type);
			}
			else
			{
				filter = type;
			}
		}

		return filter;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		notifyTextChanged(getTag());
		notifyActionListener();
		resumePendingSearch();
	}

	/**
	 * For type 0 the argument is ignored and rebuilt from the boxes, for example "1;0;0;" when
	 * only the first is checked; other types return the argument unchanged.
	 */
	public String getCheckboxString(String checkBoxString)
	{
		if (searchType == 0)
		{
			int userPH = 0;
			if (userCheckBox != null)
			{
				if (userCheckBox.isChecked())
				{
					userPH = 1;
				}
			}

			int orgPH = 0;
			if (companyCheckBox != null)
			{
				if (companyCheckBox.isChecked())
				{
					orgPH = 1;
				}
			}

			int groupPH = 0;
			if (groupCheckBox != null)
			{
				if (groupCheckBox.isChecked())
				{
					groupPH = 1;
				}
			}

			checkBoxString = String.format("%s;%s;%s;", (userPH > 0 ? "1" : "0"), (orgPH > 0 ? "1" : "0"),
					(groupPH > 0 ? "1" : "0"));
		}

		return checkBoxString;
	}

	/**
	 * Returns "" when the text view is missing, because the exception from the null field is
	 * swallowed.
	 */
	public String getSearchText()
	{
		String searchTextStr = "";
		try
		{
			searchTextStr = searchText.getEditableText().toString();
		}
		catch (Exception e)
		{
			// ignore
		}
		return searchTextStr;
	}

	/**
	 * Loads the saved queries for this type's name. If there are any, a header row comes first,
	 * then one row per query, all marked as history so the row handler reruns them and
	 * openResultItem ignores them. With no saved queries the list is empty.
	 */
	public ArrayList<CatalogRow> buildSearchHistory()
	{
		ArrayList<CatalogRow> items = new ArrayList<>();

		ArrayList<String> first = new ArrayList<>();
		String searchTypeName = GlobalSearchController.searchTypeName(searchType);
		SearchHistory.load(searchTypeName, first, 0);
		if (first.size() > 0)
		{
			items.add(new CatalogRow(true, true, "История поисковых запросов:", "", "", -1, -1,
					searchType, -1, null));

			for (int i = 0; i < first.size(); i++)
			{
				items.add(new CatalogRow(true, false, first.get(i), "", "", -1, -1,
						searchType, -1, null));
			}
		}

		return items;
	}

	/**
	 * Writes the type, the current box text, the checkbox flags (type 0 only, otherwise ""), and
	 * the default element as "type:id". Any exception is swallowed, so the bundle may hold only
	 * the keys written before the failure.
	 */
	@Override
	public void saveState(Bundle outBundle)
	{
		if (outBundle == null)
		{
			return;
		}

		try
		{
			BundleUtils.putInt(outBundle, "search_fragment_type", searchType);
			BundleUtils.putString(outBundle, "search_fragment_search_string", getSearchText());

			boolean usersSearch = (searchType == 0);
			int userPH = 0;
			int orgPH = 0;
			int groupPH = 0;
			String checkBoxString = "";
			if (usersSearch)
			{
				if (userCheckBox != null)
				{
					if (userCheckBox.isChecked())
					{
						userPH = 1;
					}
					else
					{
						userPH = 0;
					}
				}
				//
				if (companyCheckBox != null)
				{
					if (companyCheckBox.isChecked())
					{
						orgPH = 1;
					}
					else
					{
						orgPH = 0;
					}
				}
				//
				if (groupCheckBox != null)
				{
					if (groupCheckBox.isChecked())
					{
						groupPH = 1;
					}
					else
					{
						groupPH = 0;
					}
				}
				checkBoxString = String.format("%s;%s;%s;", (userPH > 0 ? "1" : "0"), (orgPH > 0 ? "1" : "0"),
						(groupPH > 0 ? "1" : "0"));
			}

			BundleUtils.putString(outBundle, "search_fragment_checkbox_string", checkBoxString);

			if (defaultElement != null)
			{
				// The char ':' is formatted through %s, so element type 2 with id 15 becomes
				// "2:15", the form parseIdPair reads back.
				String defaultElementString = String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId());
				BundleUtils.putString(outBundle, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElementString);
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Each key replaces the current value only when it is present in the bundle. An empty search
	 * string becomes null so no pending search runs. The default element is kept only when the
	 * parsed id is non-zero and is cleared otherwise.
	 */
	@Override
	protected void onRestoreState(Bundle savedState)
	{
		super.onRestoreState(savedState);

		if (savedState == null)
		{
			return;
		}

		BundleUtils.BundleValue bundleValue;

		// type
		bundleValue = BundleUtils.readIntValue(savedState, "search_fragment_type", searchType);
		if (bundleValue != null)
		{
			if (bundleValue.found)
			{
				searchType = bundleValue.intValue;
			}
		}

		// search_string
		bundleValue = BundleUtils
				.readStringValue(savedState, "search_fragment_search_string", searchString);
		if (bundleValue != null)
		{
			if (bundleValue.found)
			{
				String searchStringValue = bundleValue.stringValue;
				if (searchStringValue.length() > 0)
				{
					searchString = searchStringValue;
				}
				else
				{
					searchString = null;
				}
			}
		}

		// checkbox
		bundleValue = BundleUtils
				.readStringValue(savedState, "search_fragment_checkbox_string", checkBoxString);
		if (bundleValue != null)
		{
			if (bundleValue.found)
			{
				checkBoxString = bundleValue.stringValue;
			}
		}

		// default element
		String defaultElementString = "";
		if (defaultElement != null)
		{
			defaultElementString = Element.formatIdOf(defaultElement);
		}
		bundleValue = BundleUtils
				.readStringValue(savedState, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElementString);
		if (bundleValue != null)
		{
			if (bundleValue.found)
			{
				Element.IdPair idParts = Element.parseIdPair(bundleValue.stringValue);
				if (Element.isNonZeroId(idParts))
				{
					defaultElement = ElementFactory.getElement(idParts.id, idParts.type);
				}
				else
				{
					defaultElement = null;
				}
			}
		}
	}

	/**
	 * Only type 0 builds a filter, from the checked boxes. Example: user and group checked give
	 * "&types=user,group"; nothing checked gives "", so no types filter is sent. Under isRvsType
	 * the second box sends "fired" instead of "company".
	 */
	public String buildTypesParam()
	{
		String typesParam = "";
		if (searchType == 0)
		{
			String allTypes = "";
			if (userCheckBox != null)
			{
				if (userCheckBox.isChecked())
				{
					allTypes = appendTypeFilter(allTypes, "user");
				}
			}

			if (companyCheckBox != null)
			{
				if (companyCheckBox.isChecked())
				{
					allTypes = appendTypeFilter(allTypes, (SectionSeeder.isRvsType() ? "fired" : "company"));
				}
			}

			if (groupCheckBox != null)
			{
				if (groupCheckBox.isChecked())
				{
					allTypes = appendTypeFilter(allTypes, "group");
				}
			}

			if (allTypes.length() > 0)
			{
				typesParam = String.format("&types=%s", allTypes);
			}
		}
		return typesParam;
	}

	/**
	 * Runs once per inflated view: the guard stops a second wiring, and a null view leaves the
	 * fragment uninitialized.
	 */
	public void initViews(View view, Bundle savedInstanceState)
	{
		if (viewsInitialized)
		{
			return;
		}

		if (view == null)
		{
			return;
		}

		lastQueriesList = (ListView) view.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
		currentSearchList = (ListView) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
		checkBoxScroll = (HorizontalScrollView) view.findViewById(R.id.fragmentGlobalSearchCBScroll);
		checkBoxScroll.setScrollbarFadingEnabled(false);
		checkBoxScroll.setHorizontalScrollBarEnabled(true);

		String initialSearchString = "";
		// These fields are reset before the arguments are read, so any key missing from the
		// arguments leaves its default.
		checkBoxString = "";
		searchString = null;
		defaultElement = null;

		Bundle args = resolveArguments(savedInstanceState);
		if (args != null)
		{
			searchType = BundleUtils.getIntOrDefault(args, "search_fragment_type", -1);
			initialSearchString = BundleUtils.getStringOrDefault(args, "search_fragment_search_string", "");
			checkBoxString = BundleUtils.getStringOrDefault(args, "search_fragment_checkbox_string", "");

			String defaultElementString = BundleUtils.getStringOrDefault(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", "");
			Element.IdPair defaultElementParts = Element.parseIdPair(defaultElementString);
			if (Element.isNonZeroId(defaultElementParts))
			{
				defaultElement = ElementFactory.getElement(defaultElementParts.id, defaultElementParts.type);
			}
		}

		// Only a non-empty initial string becomes a pending search for resumePendingSearch.
		if (initialSearchString.length() > 0)
		{
			searchString = initialSearchString;
		}

		boolean usersSearch = (searchType == 0);

		if (usersSearch)
		{
			userCheckBox = (CheckBox) view.findViewById(R.id.fragmentGlobalSearchFirstCheckBox);
			companyCheckBox = (CheckBox) view
					.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
			groupCheckBox = (CheckBox) view.findViewById(R.id.fragmentGlobalSearchThirdCheckBox);

			userCheckBox.setText((SectionSeeder.isRvsType() ? "Сотрудники" : "Пользователи"));
			companyCheckBox
					.setText((SectionSeeder.isRvsType() ? "Бывшие" : "Организации"));
			groupCheckBox.setText((SectionSeeder.isRvsType() ? "Группы" : "Сообщества"));

			userCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
			companyCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
			groupCheckBox.setTextColor(Color.parseColor("#FFFFFF"));

			BaseActivity mainActivity = getMainActivity();
			ViewUtils.setTypefaceRecursive(userCheckBox, mainActivity);
			ViewUtils.setSmallTextSize(userCheckBox);
			ViewUtils.setTypefaceRecursive(companyCheckBox, mainActivity);
			ViewUtils.setSmallTextSize(companyCheckBox);
			ViewUtils.setTypefaceRecursive(groupCheckBox, mainActivity);
			ViewUtils.setSmallTextSize(groupCheckBox);

			// Without saved flags, isRvsType starts the first and third boxes checked, and
			// otherwise all start unchecked. A saved string such as "0;1;0;" is read in order, and
			// missing fields count as 0.
			boolean organizationFlag = false;
			boolean userFlag = SectionSeeder.isRvsType();
			boolean groupFlag = SectionSeeder.isRvsType();

			if (checkBoxString.length() > 0)
			{
				TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(checkBoxString);
				userFlag = scanner.readIntUntilString(";", 0) == 1;
				organizationFlag = scanner.readIntUntilString(";", 0) == 1;
				groupFlag = scanner.readIntUntilString(";", 0) == 1;
			}

			userCheckBox.setChecked(userFlag);
			companyCheckBox.setChecked(organizationFlag);
			groupCheckBox.setChecked(groupFlag);
		}

		// Only type 0 shows the checkbox strip; other types never look up the boxes, so those
		// fields stay null, and every reader checks for that.
		checkBoxScroll
				.setVisibility((usersSearch ? LinearLayout.VISIBLE : LinearLayout.GONE));

		// last queries list
		lastQueriesList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		lastQueriesList.setDivider(null);
		lastQueriesList.setScrollbarFadingEnabled(false);
		lastQueriesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListViewStyler.applyListStyle(lastQueriesList, getMainActivity(), true);

		// current search list
		currentSearchList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		currentSearchList.setDivider(null);
		currentSearchList.setScrollbarFadingEnabled(false);
		currentSearchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListViewStyler.applyListStyle(currentSearchList, getMainActivity(), true);

		// buttons
		LinearLayout searchButton = (LinearLayout) view
				.findViewById(R.id.fragmentGlobalSearchBtnSearch);
		ImageView searchImage = (ImageView) view
				.findViewById(R.id.fragmentGlobalSearchImgSearch);

		searchButton.setOnClickListener(this);
		searchImage.setOnClickListener(this);

		// clear button
		clearImage = (ImageView) view.findViewById(R.id.fragmentGlobalSearchTextClearImage);
		// The clear button starts hidden for a blank initial string, and the text watcher keeps
		// its visibility in step afterwards.
		if (clearImage != null)
		{
			clearImage.setOnClickListener(new View.OnClickListener()
										  {
											  @Override
											  public void onClick(View v)
											  {
												  if (searchText != null)
												  {
													  searchText.setText("");
												  }
											  }
										  }

			);

			clearImage
					.setVisibility((TextUtils2.isBlank(initialSearchString) ? LinearLayout.GONE : LinearLayout.VISIBLE));
		}

		// The clear listener reads searchText at click time, so assigning it after the listener is
		// attached is enough.
		searchText = (EditText) view.findViewById(R.id.fragmentGlobalSearchSearchText);
		DrawableUtils.applyInputStyle(searchText, null);
		ViewUtils.setMediumTextSize(searchText);
		searchText.setText(initialSearchString);
		searchText.setSelection(initialSearchString.length());
		searchText.setSingleLine(true);
		searchText.setOnClickListener(new View.OnClickListener()
									  {
										  @Override
										  public void onClick(View v)
										  {
											  searchText.postDelayed(new Runnable()
																	 {
																		 @Override
																		 public void run()
																		 {
																			 BaseActivity.showKeyboard(getMainActivity(), searchText, true);
																		 }
																	 }
													, 100); // Reopen keyboard
										  }
									  }

		);


		searchText.addTextChangedListener(new TextWatcher()
										  {
											  @Override
											  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
											  {
											  }

											  @Override
											  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
											  {
											  }

											  @Override
											  public void afterTextChanged(Editable editable)
											  {
												  String text = null;
												  if (editable != null)
												  {
													  text = editable.toString();
												  }
												  boolean empty = TextUtils2.isBlank(text);
												  if (empty)
												  {
													  showSearchHistory();
												  }

												  if (clearImage != null)
												  {
													  clearImage.setVisibility((empty ? LinearLayout.GONE : LinearLayout.VISIBLE));
												  }
											  }
										  }
		);

		nothingFoundLayout = (LinearLayout) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
		nothingFoundCaption = (TextView) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundCaption);

		ViewUtils.setMediumTextSize(nothingFoundCaption);
		setNothingFoundVisible(false);

		// Given to the results adapter only, as its second listener; it opens the tapped row's
		// topic.
		View.OnClickListener searchButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					CatalogRow catalogRow = (CatalogRow) v.getTag();
					openResultItem(catalogRow);
				}
			}
		};

		// Shared row handler for both adapters. It tells three kinds of row apart: a "more" row
		// fetches the next page, a history row reruns its query, and a result row opens a screen
		// that depends on the search type.
		View.OnClickListener menuButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					CatalogRow catalog = (CatalogRow) v.getTag();
					if (catalog != null)
					{
						if (catalog.isMore)
						{
							// A new page is fetched only when no paging request is pending, so
							// repeated taps on "more" do not fetch the same page twice; runSearch
							// clears the set to unblock it.
							int PH_CANT_LAUNCH = 0;
							if (requestIds.size() > 0)
							{
								PH_CANT_LAUNCH = -1;
							}

							if (PH_CANT_LAUNCH >= 0)
							{
								final int offset = catalog.nextOffset;
								final String word = catalog.keyword;
								final int searchType = catalog.searchType;
								final String addParams = catalog.extraParams;
								// The arguments line up with the constructor: the row's keyword is
								// the search text, extraParams is the types filter, and the new
								// request id lands in the task's keyword field, which comes back
								// as SearchResult.requestKey.
								new GlobalSearchFragment.OffsetSearchTask("Поиск", String.format("offset=%d,word=%s,searchType=%d,addParams=%s", offset, word, searchType, addParams), GlobalSearchFragment.this, word, addParams, offset, newRequestId()).execute();
							}
						}
						else if (catalog.isHistory)
						{
							// The history header row does nothing when tapped.
							if (catalog.isHeader)
							{
								return;
							}

							// Fills the box with the cursor at the end, then searches; setText
							// also fires the watcher, which for non-blank text only shows the
							// clear button.
							final String historyString = catalog.text;
							if (searchText != null)
							{
								searchText.setText(historyString);
								if (historyString != null)
								{
									searchText.setSelection(historyString.length());
								}
							}
							runSearch(historyString);
						}
						else
						{
							// Type 0 opens the topic. Type 1 opens the message list with the user
							// (element type 2 with the row's id), passing the keyword so that
							// screen starts filtered. Type 2 builds a forum intent and stops if
							// none comes back. Type 3 rows use the mark adapter and never reach
							// here.
							if (searchType == 0)
							{
								openResultItem(catalog);
							}
							else if (searchType == 1)
							{
								Intent intent = new Intent(getActivity(), OtherUserActivity.class);
								//
								BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatIdPair(
										2, catalog.elementId));
								//
								String title = TextUtils2.getStringFromProvider(GlobalSearchFragment.this, R.string.action_messages_with_user);
								BundleUtils.putStringExtra(intent, "user_activity", title);
								//
								BundleUtils.putStringExtra(intent, "messages_start_search_string", catalog.keyword);
								BundleUtils.putBooleanExtra(intent, "from_default", true);

								String activityAction = String.format("gsf:glob_search user_msgs u=%s w=%s", catalog.elementId, TextUtils2.defaultIfNull(catalog.keyword, "(null)"));
								BaseActivity.startTrackedActivity(GlobalSearchFragment.this.getActivity(), intent, activityAction);
							}
							else if (searchType == 2)
							{
								final int elementType = catalog.elementType;
								final int forumId = catalog.elementId;


								Intent intent = BaseActivity.buildForumIntent(getActivity(), forumId, elementType, true, catalog.keyword);
								if (intent == null)
								{
									return;
								}

								String activityAction = TextUtils2.defaultIfNull(catalog.keyword, "(null)");
								activityAction = String.format("gsf:glob_search forum %d:%d t=%s", forumId, elementType, activityAction);
								BaseActivity.startTrackedActivity(getActivity(), intent, activityAction);
							}
						}
					}
				}
			}
		};

		// The history adapter gets no second listener, and it shares the image caches with the
		// results adapter.
		lastQueriesAdapter = new SearchResultAdapter(getMainActivity(), lastQueryItems, menuButtonListener, null, drawableCache, avatarKeys);
		lastQueriesList.setAdapter(lastQueriesAdapter);

		// Exactly one of markAdapter and currentSearchAdapter is created, so code that tests them
		// for null follows the search type.
		if (searchType == 3)
		{
			// Owned and system marks get no menu. Other marks get rename, go to folder (only when
			// the mark has an element), and delete after confirmation.
			final View.OnClickListener markMenuButtonListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View iconView)
				{
					if (iconView != null)
					{
						final SearchItem searchItem = (SearchItem) iconView.getTag();
						if (searchItem != null)
						{
							if (searchItem.isOwned)
							{
								return;
							}
							if (searchItem.isSystem)
							{
								return;
							}
							//
							final Element category = searchItem.element;

							ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();
							menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty"
									, TextUtils2.getAppString(R.string.action_mark_change_name)
									, new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									if (category == null)
									{
										return;
									}
									MarkListPanel.startMarkEditForElement(getMainActivity(), searchItem, category.getId(), category.getType(), "emrc_popup:change_mark");
								}
							}));
							if (category != null)
							{
								menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open"
										, TextUtils2.getAppString(R.string.action_mark_go_to_folder)
										, new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{
										if (category == null)
										{
											return;
										}
										MarkListPanel.goToMarkFolder(getMainActivity(), searchItem);
									}
								}));
							}
							menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete"
									, TextUtils2.getAppString(R.string.action_mark_delete_name)
									, new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									String title = "Пометка";
									String message = "Удалить пометку?";
									ComplaintDialogButton dialog = new ComplaintDialogButton(title, message,
											2, -1);

									DialogActivity.showDialog(getMainActivity(), dialog, new ComplaintDialogButton.ChoiceListener()
													   {
														   @Override
														   public void onChoiceSelected(ComplaintDialogButton source,
																						int choiceId)
														   {
															   // Only the choice value given when the dialog was
															   // built removes the mark; any other choice leaves
															   // it.
															   if (choiceId == 2)
															   {
																   try
																   {
																	   MarkManager.deleteMarkByIncrement(searchItem.element, searchItem.type);
																   }
																   catch (Exception e)
																   {
																	   AppLog.logException(e);
																	   AppLog.logError("GSF", "MarksSubscriber.uiRemoveMark();");
																   }

																   // Remove from list
																   if (markItems != null)
																   {
																	   synchronized (markItems)
																	   {
																		   markItems.remove(searchItem);
																		   if (markAdapter != null)
																		   {
																			   markAdapter.notifyDataSetChanged();
																		   }
																	   }
																   }
															   }
														   }
													   }
											, false);
								}
							}));
							BaseActivity mainActivity = getMainActivity();
							Point screenSize = mainActivity.getScreenSize();

							ContextMenuPopup.show(menuItems, mainActivity, iconView, screenSize.x, screenSize.y
									, mainActivity.getPopupWidth(), mainActivity.getPopupHeight(), false);
						}
					}
				}
			};

			// Rows flagged as read start a fresh MarkLoader for the row's stored query and badge
			// count; other rows open the mark editor with the mark's fields, but only when the
			// mark has an element with a non-negative id and type.
			final MarkListAdapter.OnMarkListener markClickListener = new MarkListAdapter.OnMarkListener()
			{
				@Override
				public void onMark(SearchItem searchItem)
				{
					if (searchItem != null)
					{
						int elementId = -1;
						if (searchItem.isRead)
						{
							// The old loader is cancelled and its id reset, so its late pages fail
							// the id check in handleMessage.
							if (markLoader != null)
							{
								markLoader.cancel();
							}
							markLoaderId = -1;

							String query;
							query = DbQueries.MarkQueryBuilder.build(-1, -1, -1, -1, true);

							// The subtitle holds the query the row came from; it is copied onto
							// every mapped row so later taps reuse the same query.
							final String capturedQuery = searchItem.subtitle;

							markLoader = new MarkLoader(capturedQuery, query, "MRK_TEXT", GlobalSearchFragment.this.getHandler(), 30, searchItem.badgeCount, new CursorMapper()
							{
								@Override
								public Object map(Cursor cursor)
								{
									if (cursor == null)
									{
										return null;
									}

									// Reads fixed column positions of the MarkQueryBuilder query,
									// so a change in that query's column order must be matched
									// here; columns 3, 6 and 9 are not read.
									int markId = cursor.getInt(0);
									int markNumId = cursor.getInt(1);
									int incrementId = cursor.getInt(2);
									int createdOn = cursor.getInt(7);
									int elementType = cursor.getInt(4);
									int elementId = cursor.getInt(5);
									int modifiedOn = cursor.getInt(8);
									int flagStyle = cursor.getInt(10);
									int reminderAt = cursor.getInt(11);
									int markValue = cursor.getInt(12);
									String text = cursor.getString(13);
									int size = cursor.getInt(14);
									//

									final Element category = ElementFactory.getElement(elementId, elementType);

									final SearchItem searchItem = new SearchItem(category, incrementId, text, reminderAt, markValue, flagStyle, createdOn, modifiedOn, size, -1, false, false, markId, markNumId);

									searchItem.subtitle = capturedQuery;

									return searchItem;
								}
							});

							// The id returned here is what page messages carry in arg1.
							markLoaderId = markLoader.start();
						}
						else
						{
							int elementType = -1;
							final Element category = searchItem.element;
							if (category != null)
							{
								elementId = category.getId();
								elementType = searchItem.element.getType();
							}
							if (elementId < 0)
							{
								return;
							}
							if (elementType < 0)
							{
								return;
							}

							Intent intent = new Intent(getMainActivity(), MarkEditActivity.class);
							BundleUtils.putStringExtra(intent, "bundle_param_element"
									, Element.formatIdPair(elementType, elementId));
							BundleUtils.putIntExtra(intent, "mark_ser_id", searchItem.ownerId);
							BundleUtils.putIntExtra(intent, "mark_num_id", searchItem.chatId);
							BundleUtils.putIntExtra(intent, "mark_increment_id", searchItem.type);
							BundleUtils.putIntExtra(intent, "mark_flag", searchItem.flagStyle);
							BundleUtils.putIntExtra(intent, "mark_reminder", searchItem.reminderAt);
							String markPeriod = MarkManager.getMarkPeriod(searchItem.ownerId, searchItem.chatId);
							BundleUtils.putStringExtra(intent, "mark_periodic_reminder", TextUtils2
									.defaultIfNull(markPeriod, ""));
							BundleUtils.putIntExtra(intent, "mark_date_modify", searchItem.endTime);
							BundleUtils.putStringExtra(intent, "mark_text", searchItem.text);
							BundleUtils.putStringExtra(intent, "mark_search_text", searchItem.subtitle);

							//
							String action = String.format("gsf:global_search:mark e=%d:%d inc=%d", elementType, elementId, searchItem.type);
							BaseActivity.startTrackedFromFragment(GlobalSearchFragment.this, intent, action);
							//
						}
					}
				}
			};

			// Opens the element's topic; a mark without an element, or with a negative id or type,
			// is ignored.
			final MarkListAdapter.OnMarkListener onMarkPictureListener = new MarkListAdapter.OnMarkListener()
			{
				@Override
				public void onMark(SearchItem searchItem)
				{
					if (searchItem != null)
					{
						int elementId = -1;
						int elementType = -1;
						final Element category = searchItem.element;
						if (category != null)
						{
							elementId = category.getId();
							elementType = searchItem.element.getType();
						}
						if (elementId < 0)
						{
							return;
						}
						if (elementType < 0)
						{
							return;
						}

						BaseActivity.openTopic(getMainActivity(), elementId, elementType);
					}
				}
			};

			// Finds the menu button inside the long-pressed row and reuses the mark menu anchored
			// to it; the press counts as handled even when the button is not found.
			View.OnLongClickListener markLongListener = new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View rowLayout)
				{
					if (rowLayout != null)
					{
						ImageView iconView = null;
						try
						{
							iconView = (ImageView) rowLayout.findViewById(R.id.oneMarkMenuBtn);
						}
						catch (Exception e)
						{
							// ignore
						}
						if (iconView != null)
						{
							markMenuButtonListener.onClick(iconView);
						}
						return true;
					}

					return false;
				}
			};

			markAdapter = new MarkListAdapter(getMainActivity(), markItems, markMenuButtonListener
					, markClickListener, onMarkPictureListener, null, markLongListener, null, this, true);
			currentSearchList.setAdapter(markAdapter);
		}
		else
		{
			currentSearchAdapter = new SearchResultAdapter(getMainActivity(), currentSearchItems, menuButtonListener, searchButtonListener, drawableCache, avatarKeys);
			currentSearchList.setAdapter(currentSearchAdapter);
		}

		// The screen always starts on the history list; a pending query replaces it later through
		// resumePendingSearch.
		showSearchHistory();

		// request focus in search text
		searchText.requestFocus();

		// Set only after full wiring, so an early return for a null view lets a later call try
		// again.
		viewsInitialized = true;
	}

	@Override
	public String describe()
	{
		String typeName = GlobalSearchController.searchTypeName(searchType);
		return String.format("GlobalSearchFragment>%s", typeName);
	}

	/**
	 * Clearing requestIds first makes any outstanding paging reply unknown, so handleMessage drops
	 * it, and it also unblocks the "more" row. Params come out empty for a blank query, which
	 * shows history instead. A non-null query is saved to history before the search starts.
	 */
	public void runSearch(String searchString)
	{
		requestIds.clear();

		// fill params
		String typesParam = buildTypesParam();

		String urlParams;
		urlParams = buildSearchParams(searchString, searchType, 0, typesParam);

		if (urlParams.length() == 0)
		{
			showSearchHistory();
			return;
		}

		if (searchString != null)
		{
			String searchTypeName = GlobalSearchController.searchTypeName(searchType);
			SearchHistory.save(searchTypeName, searchString);
		}

		if (searchType == 3)
		{
			// Both ids are reset before cancelling, so pages still arriving from the previous
			// loader fail the id check.
			markLoaderId = -1;
			lastLoadId = -1;

			if (markLoader != null)
			{
				markLoader.cancel();
			}

			if (markAdapter != null)
			{
				// Clearing happens on the UI thread because markItems backs the adapter.
				BaseActivity.runOnUi(getMainActivity(), new Runnable()
				{
					@Override
					public void run()
					{
						if (markItems != null)
						{
							synchronized (markItems)
							{
								markItems.clear();
								if (markAdapter != null)
								{
									markAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});

			}

			// One loader is created and then reused through updateQuery; a tap on a read mark may
			// already have replaced it, and updateQuery then points that loader at this query.
			if (markLoader == null)
			{
				String query;
				query = DbQueries.MarkQueryBuilder.build(-1, -1, -1, -1, true);

				markLoader = new MarkLoader(urlParams, query, "MRK_TEXT", getHandler(), 30, -1, new CursorMapper()
				{
					@Override
					public Object map(Cursor cursor)
					{
						if (cursor == null)
						{
							return null;
						}

						int markId = cursor.getInt(0);
						int markNumId = cursor.getInt(1);
						int incrementId = cursor.getInt(2);
						int createdOn = cursor.getInt(7);
						int elementType = cursor.getInt(4);
						int elementId = cursor.getInt(5);
						int modifiedOn = cursor.getInt(8);
						int flagStyle = cursor.getInt(10);
						int reminderAt = cursor.getInt(11);
						int markValue = cursor.getInt(12);
						String text = cursor.getString(13);
						int size = cursor.getInt(14);
						//

						final Element category = ElementFactory.getElement(elementId, elementType);

						SearchItem searchItem = new SearchItem(category, incrementId, text, reminderAt, markValue, flagStyle, createdOn, modifiedOn, size, -1, false, false, markId, markNumId);

						searchItem.subtitle = urlParams;

						return searchItem;
					}
				});
			}
			else
			{
				markLoader.updateQuery(urlParams);
			}

			markLoaderId = markLoader.start();
		}
		else
		{
			// The filled base URL gets the params appended, for example base plus
			// "&word=cat&mode=walls&limit=30&offset=0".
			String url = SessionManager.fillTemplate(AppConfig.getBaseUrl());
			url = url + urlParams;

			AppLog.logInfo("GSF", String.format("solr=%s", url));

			// typesParam goes in as the task's keyword and becomes the "more" row's extraParams,
			// so later pages keep the same filter. No request id is set, so the reply arrives with
			// a null requestKey and replaces the results.
			UrlSearchTask sendTask = new UrlSearchTask(url, "Поиск", String.format("search params=%s", urlParams), GlobalSearchFragment.this, searchString, typesParam);
			sendTask.execute();
		}
	}

	public void showSearchHistory()
	{
		ArrayList<CatalogRow> displayItems = buildSearchHistory();

		updateLists(false, true, true, displayItems, markItems);
	}

	public void openResultItem(final CatalogRow catalogRow)
	{
		if (catalogRow != null)
		{
			if (catalogRow.isHistory)
			{
				return;
			}

			int elementId = catalogRow.elementId;
			int elementType = catalogRow.elementType;
			BaseActivity.openTopic(getMainActivity(), elementId, elementType);
		}
	}

	/**
	 * true hides both lists and shows the caption; false only hides the caption and leaves the
	 * lists alone, since updateLists re-shows a list when items exist.
	 */
	public void setNothingFoundVisible(boolean visible)
	{
		if ((nothingFoundLayout != null) && (nothingFoundCaption != null))
		{
			if (visible)
			{
				if (lastQueriesList != null)
				{
					lastQueriesList.setVisibility(LinearLayout.GONE);
					lastQueriesList.requestLayout();
				}

				if (currentSearchList != null)
				{
					currentSearchList.setVisibility(LinearLayout.GONE);
					currentSearchList.requestLayout();
				}
			}

			nothingFoundCaption.setText("Ничего не найдено");
			nothingFoundLayout.setVisibility((visible ? LinearLayout.VISIBLE : LinearLayout.GONE));
		}
	}

	/**
	 * showResults false puts rowItems into the history list and shows it; true fills the results
	 * or mark list. With runOnUi false the data is copied without notifying an adapter or changing
	 * the results visibility; every call in this class passes true.
	 */
	public void updateLists(final boolean showResults, final boolean runOnUi, final boolean scrollTop
			, final ArrayList<CatalogRow> rowItems, final ArrayList<SearchItem> searchItems)
	{
		if ((lastQueriesList != null) && (currentSearchList != null))
		{
			if (!showResults)
			{
				currentSearchList.setVisibility(LinearLayout.GONE);
				currentSearchList.requestLayout();

				lastQueriesList.setVisibility(LinearLayout.VISIBLE);
				lastQueriesList.requestLayout();

				if (!runOnUi)
				{
					if (lastQueryItems != null)
					{
						synchronized (lastQueryItems)
						{
							lastQueryItems.clear();
							lastQueryItems.addAll(rowItems);
						}
					}
				}
				else
				{
					BaseActivity.runOnUi(getMainActivity(), new Runnable()
					{
						@Override
						public void run()
						{
							if (lastQueryItems != null)
							{
								synchronized (lastQueryItems)
								{
									lastQueryItems.clear();
									lastQueryItems.addAll(rowItems);
									if (lastQueriesAdapter != null)
									{
										lastQueriesAdapter.notifyDataSetChanged();
									}
								}
							}

							if (scrollTop)
							{
								lastQueriesList.setSelection(0);
							}
						}
					});
				}
			}
			else
			{
				// hasItems is tested on the list that matches the type. Only when it is true does
				// the results list replace history, so an empty result leaves the history list or
				// the nothing-found panel in place.
				boolean hasItems;
				if (searchType == 3)
				{
					hasItems = ((searchItems != null) && (searchItems.size() > 0));
				}
				else
				{
					hasItems = ((rowItems != null) && (rowItems.size() > 0));
				}

				if (!runOnUi)
				{
					if (searchType == 3)
					{
						if (markItems != null)
						{
							synchronized (markItems)
							{
								markItems.clear();
								markItems.addAll(searchItems);
							}
						}
					}
					else
					{
						if (currentSearchItems != null)
						{
							synchronized (currentSearchItems)
							{
								currentSearchItems.clear();
								currentSearchItems.addAll(rowItems);
							}
						}
					}
				}
				else
				{
					final boolean PH_hasItems = hasItems;
					BaseActivity.runOnUi(getMainActivity(), new Runnable()
					{
						@Override
						public void run()
						{
							if (PH_hasItems)
							{

								lastQueriesList.setVisibility(LinearLayout.GONE);
								lastQueriesList.requestLayout();

								currentSearchList.setVisibility(LinearLayout.VISIBLE);
								currentSearchList.requestLayout();
							}

							if (searchType == 3)
							{
								if (markItems != null)
								{
									synchronized (markItems)
									{
										markItems.clear();
										markItems.addAll(searchItems);
										if (markAdapter != null)
										{
											markAdapter.notifyDataSetChanged();
										}
									}
								}
							}
							else
							{
								if (currentSearchItems != null)
								{
									synchronized (currentSearchItems)
									{
										currentSearchItems.clear();
										currentSearchItems.addAll(rowItems);
										if (currentSearchAdapter != null)
										{
											currentSearchAdapter.notifyDataSetChanged();
										}
									}
								}
							}

							if (scrollTop)
							{
								currentSearchList.setSelection(0);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Replaces the results with a copy of the new items; a null or empty reply shows the
	 * nothing-found panel, which hides both lists.
	 */
	public void showResults(final ArrayList<CatalogRow> resultItems, final boolean scrollTop)
	{
		drawableCache.clear();
		avatarKeys.clear();

		ArrayList<CatalogRow> displayItems = new ArrayList<>();
		if (resultItems != null)
		{
			displayItems.addAll(resultItems);
		}

		boolean hasItems = ((resultItems != null) && (resultItems.size() != 0));
		setNothingFoundVisible(!hasItems);

		updateLists(true, true, scrollTop, displayItems, markItems);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		int msgWhat = msg.what;
		switch (msgWhat)
		{
			// obj is either a cache key string or an Element mapped to its key through avatarKeys.
			// That cached drawable is evicted, then each visible row is rebound through the
			// adapter with its existing child view, so rows redraw without a full notify. A null
			// obj does nothing.
			case 86:
			{
				String postKey = null;
				if (msg.obj != null)
				{
					if (msg.obj instanceof String)
					{
						postKey = (String) msg.obj;
					}
					else if (msg.obj instanceof Element)
					{
						if (avatarKeys != null)
						{
							synchronized (avatarKeys)
							{
								postKey = avatarKeys.get(((Element) msg.obj));
							}
						}
					}

					if (postKey != null)
					{
						if (drawableCache != null)
						{
							if (drawableCache.containsKey(postKey))
							{
								synchronized (drawableCache)
								{
									drawableCache.remove(postKey);
								}
							}
						}
					}

					if (currentSearchList != null)
					{
						try
						{
							int x1 = currentSearchList.getFirstVisiblePosition();
							int x2 = currentSearchList.getLastVisiblePosition();
							// Child views are indexed from the first visible row, so positions 5
							// to 12 map to children 0 to 7.
							for (int i = x1; i <= x2; i++)
							{
								View v1 = currentSearchList.getChildAt(i - x1);
								currentSearchList.getAdapter().getView(i, v1, currentSearchList);
							}
						}
						catch (Exception e)
						{
							AppLog.logException(e);
							AppLog.logError("GSEARCH", "GlobalSearchFragment repaintAllVisible exception");
						}
					}
				}
			}
			break;

			case 3:
			{
				if (markAdapter != null)
				{
					markAdapter.notifyDataSetChanged();
				}
			}
			break;

			case MarkLoader.MSG_PAGE:
			case MarkLoader.MSG_LAST_PAGE:
			{
				// Pages are handled only for mark search and only from the current loader id; any
				// other page is reported as not handled.
				if (searchType != 3)
				{
					return false;
				}

				if (msg.arg1 != markLoaderId)
				{
					return false;
				}

				// A positive arg2 merges pages: rows already shown stay in front, minus any that
				// reappear in the new page. Example: shown [A, B] and page [B, C] give [A, B, C].
				// Otherwise the page replaces the list.
				boolean hasTotal = (msg.arg2 > 0);

				ArrayList<SearchItem> resultItems = null;

				if (msg.obj != null)
				{
					if (msg.obj instanceof ArrayList)
					{
						resultItems = new ArrayList<>();

						ArrayList<?> returnItems = (ArrayList<?>) msg.obj;
						for (int i = 0; i < returnItems.size(); i++)
						{
							Object item = returnItems.get(i);

							if (item instanceof SearchItem)
							{
								resultItems.add((SearchItem) item);
							}
						}
					}
				}

				if (hasTotal)
				{
					if (markItems != null)
					{
						if (markItems.size() > 0)
						{
							// keep already shown items in front of the loaded ones
							ArrayList<SearchItem> updateItems = new ArrayList<>();
							updateItems.addAll(markItems);

							if (resultItems == null)
							{
								resultItems = new ArrayList<>();
							}

							for (int i = 0; i < resultItems.size(); i++)
							{
								SearchItem item = resultItems.get(i);
								if (updateItems.contains(item))
								{
									updateItems.remove(item);
								}
							}

							resultItems.addAll(0, updateItems);
						}
					}
				}

				boolean hasResults = ((resultItems != null) && (resultItems.size() > 0));
				setNothingFoundVisible(!hasResults);

				// currentSearchItems is passed only to fill the parameter; for type 3 updateLists
				// reads only the mark items.
				updateLists(true, true, true, currentSearchItems, resultItems);
				return true;
			}

			case 173:
			{
				if (msg.obj != null)
				{
					if (msg.obj instanceof SearchResult)
					{
						SearchResult searchResult = (SearchResult) msg.obj;
						// A reply for a different search type is ignored, so each fragment only
						// takes replies for its own type.
						if (searchResult.searchType == searchType)
						{
							if ((searchResult.errorMessage != null) && (searchResult.errorMessage.length() > 0))
							{
								// On error the request id is released and a toast shown; the shown
								// list is left unchanged.
								if (searchResult.requestKey != null)
									requestIds.remove(searchResult.requestKey);
								Toast.makeText(getMainActivity(), searchResult.errorMessage, Toast.LENGTH_SHORT).show();
							}
							else
							{
								if (searchResult.requestKey != null)
								{
									// A paging reply is appended only if its id was still pending,
									// so a reply that runSearch has orphaned is dropped; a reply
									// without an id replaces the results.
									if (requestIds.remove(searchResult.requestKey))
									{
										appendSearchResults(searchResult.items);
									}
								}
								else
								{
									showResults(searchResult.items, true);
								}
							}
							return true;
						}
					}
				}
			}
			break;

			default:
				break;
		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle saved)
	{
		super.onActivityCreated(saved);

		SessionManager.updateStoredLong("GSF.onActivityCreated<", SessionManager.updateStoredLong("GSF.onActivityCreated>", 0L));
	}

	/**
	 * Both the search button and the search icon submit the box's text.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			switch (viewId)
			{
				case R.id.fragmentGlobalSearchBtnSearch:
				case R.id.fragmentGlobalSearchImgSearch:
				{
					submitSearch();
				}
				break;

				default:
				{
				}
				break;
			}
		}
	}

	/**
	 * The layout is inflated and wired once, then cached; later calls detach the cached view and
	 * return it, so list contents and listeners survive view recreation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getCachedView() == null)
		{
			// Inflate the layout for this fragment
			parentContainer = container;
			View mainView = inflater.inflate(R.layout.fragment_global_search_tab, container, false);

			viewsInitialized = false;
			setCachedView(mainView);

			initViews(mainView, savedInstanceState);
		}
		else
		{
			detachView();
		}

		return getCachedView();
	}

	/**
	 * Payload of message 173, posted by both tasks even on error. requestKey is set only by
	 * OffsetSearchTask, which is how handleMessage tells a page append from a fresh result.
	 */
	public static class SearchResult
	{
		public String errorMessage = null;
		public ArrayList<CatalogRow> items = new ArrayList<>();
		public int searchType = -1;
		public String requestKey = null;

		public SearchResult(String errorText, ArrayList<CatalogRow> resultItems, int searchType)
		{
			errorMessage = errorText;
			items = resultItems;
			this.searchType = searchType;
		}
	}

	/**
	 * Fetches the first page with a GET on a background thread, parses it there, and posts a
	 * SearchResult after completion. The session key is held around the request.
	 */
	public static class UrlSearchTask extends BaseTask
	{
		private String m_url = "";
		private String resultMessage = "";
		private String title = "";
		private String searchTag = "";
		private String searchString = "";
		private ArrayList<CatalogRow> resultItems = new ArrayList<>();
		private int resultSearchType = -1;
		private String sessionKey = null;
		private String keyword = null;

		public UrlSearchTask(String url, String title, String searchTag, GlobalSearchFragment fragment, String searchString, String keyword)
		{
			this.m_url = url;
			this.title = title;
			this.searchTag = searchTag;
			// The type is captured at creation, so handleMessage can drop the reply if the
			// fragment's type differs.
			this.resultSearchType = (fragment != null ? fragment.searchType : -1);
			this.searchString = searchString;
			this.sessionKey = fragment.getFragmentKey();
			this.keyword = keyword;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			ListenerRegistry.acquireSession(sessionKey);
			try
			{
				String url = m_url;

				try
				{
					HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();

					UserAgentHelper.applyUserAgent(con);
					con.setRequestMethod("GET");
					con.setRequestProperty("charset", "utf-8");
					con.setUseCaches(false);

					int responseCode = con.getResponseCode();
					// Any non-200 code becomes an error message, and the body is not read.
					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						InputStream responseStream = con.getInputStream();
						String responseData = TextUtils2.readStreamAsString(responseStream);

						resultMessage = parseResponse(responseData);

						if ((resultMessage != null) && (resultMessage.length() > 0))
						{
							AppLog.logError("GSEARCH", String.format("error url=%s result=%s", url, responseData));
						}
					}
					else
					{
						resultMessage = String.format("Неправильный код ответа = %d", responseCode);
						AppLog.logError("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultMessage, url, searchTag));
						AppLog.logResponseHeaders(con);
					}
				}
				catch (IOException e)
				{
					// Only IOException is caught here; JSON errors are handled inside
					// parseResponse.
					AppLog.logException(e);
					AppLog.logErrorWithThrowable("GSEARCH", String.format("exception sending %s post url=%s", searchTag, m_url), e);

					resultMessage = String.format("Ошибка отправки%s", NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер"));
				}

				return null;
			}
			finally
			{
				ListenerRegistry.releaseSession(sessionKey);
			}
		}

		@Override
		protected void onPostExecute(Void array)
		{
			// Items are posted alongside any error; handleMessage ignores them when the error text
			// is non-empty.
			SearchResult searchResult = new SearchResult(resultMessage, resultItems, resultSearchType);
			EventBus.post(173, 0, 0, searchResult);
		}

		/**
		 * Returns "" on success. A server "error" field is returned as is; missing data or a zero
		 * numfound gives a fixed no-data message; any parse exception gives a format error
		 * message. Rows with a "forum" field become type 9 with the forum id; others split their
		 * global id into a major type and a minor id. Rows with a negative id or type are skipped.
		 */
		public String parseResponse(String responseData)
		{
			String errorMessage = "";

			try
			{
				resultItems.clear();

				JSONObject src = new JSONObject(responseData);
				errorMessage = JsonUtils.getString(src, "error", "");
				if (errorMessage.length() > 0)
				{
					return (errorMessage);
				}

				JSONArray itemsArray = JsonUtils.getArray(src, "data", null);
				int numFound = JsonUtils.getInt(src, "numfound", 0);

				if ((itemsArray != null) && (numFound > 0))
				{
					for (int i = 0; i < itemsArray.length(); i++)
					{
						Object itemObject = itemsArray.get(i);
						if (itemObject instanceof JSONObject)
						{
							JSONObject item = (JSONObject) itemObject;

							String name = JsonUtils.getString(item, "name", "");
							String details = JsonUtils.getString(item, "subname", "");
							String imageUrl = JsonUtils.getString(item, "avatar", "");
							String idString = JsonUtils.getString(item, "id", "");
							String numFoundString = JsonUtils.getString(item, "numFound", "");

							int type;
							int dbId;

							String forumIdStr = JsonUtils.getString(item, "forum", "");
							if (forumIdStr.length() > 0)
							{
								dbId = TextUtils2.parseIntOrDefault(forumIdStr, -1);
								type = 9;
							}
							else
							{
								SessionManager.IntPair parts = Element.parseGlobalId(idString);
								dbId = parts.minor;
								type = parts.major;
							}

							int searchItemNumFound = TextUtils2.parseIntOrDefault(numFoundString, -1);
							if ((dbId >= 0) && (type >= 0))
							{
								CatalogRow catalogRow = new CatalogRow(false, false, name, details, imageUrl, dbId, type, resultSearchType, searchItemNumFound, searchString);
								resultItems.add(catalogRow);
							}
						}
					}

					// More than 30 hits adds a "more" row whose offset is the count of rows kept.
					// Example: numfound 75 with 30 rows kept gives offset 30.
					if (numFound > 30)
					{
						CatalogRow moreItem = new CatalogRow(false, false, "", "", "", -1, -1, resultSearchType, 0, searchString);
						moreItem.isMore = true;
						moreItem.nextOffset = resultItems.size();
						// keyword here is the types filter from runSearch, carried forward so the
						// next page keeps the same filter.
						moreItem.extraParams = keyword;
						resultItems.add(moreItem);
					}
				}
				else
				{
					errorMessage = "Нет данных";
				}
			}
			catch (Exception e)
			{
				AppLog.logException(e);
				AppLog.logErrorWithThrowable("GSEARCH", String.format("error parseResponse()=%s", responseData), e);

				errorMessage = "Неправильный формат ответа";
			}

			return (errorMessage);
		}

		@Override
		protected void onPreExecute()
		{
			// Cleared before each run, so an unchanged "" means success.
			resultMessage = "";
		}
	}

	/**
	 * Fetches a later page for a "more" row. It builds its own URL from the base, the offset and
	 * the carried filter, and returns its request id as requestKey.
	 */
	public static class OffsetSearchTask extends BaseTask
	{
		private String resultMessage = "";
		private String title = "";
		private String searchTag = "";
		private String searchString = "";
		private ArrayList<CatalogRow> resultItems = new ArrayList<>();
		private int resultSearchType = -1;
		private String sessionKey = null;
		private int resultOffset = 0;
		private String extraParams = null;
		private String keyword = null;

		public OffsetSearchTask(String title, String searchTag, GlobalSearchFragment fragment, String searchString, String extraParams, int offset, String keyword)
		{
			this.title = title;
			this.searchTag = searchTag;
			this.resultSearchType = (fragment != null ? fragment.searchType : -1);
			this.searchString = searchString;
			this.sessionKey = fragment.getFragmentKey();
			this.extraParams = extraParams;
			resultOffset = offset;
			this.keyword = keyword;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Uses beginRequest and endRequest around the fetch, with the same session key as the
			// first-page task.
			ListenerRegistry.beginRequest(sessionKey);
			try
			{
				String url = "";

				try
				{
					url = AppConfig.getBaseUrl();
					url = SessionManager.fillTemplate(url);
					// buildSearchParams adds root_group again, as on the first page.
					url = url + GlobalSearchFragment.buildSearchParams(searchString, resultSearchType, resultOffset, extraParams);

					HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();

					UserAgentHelper.applyUserAgent(con);
					con.setRequestMethod("GET");
					con.setRequestProperty("charset", "utf-8");
					con.setUseCaches(false);

					int responseCode = con.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						InputStream responseStream = con.getInputStream();
						String responseData = TextUtils2.readStreamAsString(responseStream);

						resultMessage = parseResponse(responseData);

						if ((resultMessage != null) && (resultMessage.length() > 0))
						{
							AppLog.logError("GSEARCH", String.format("error url=%s result=%s", url, responseData));
						}
					}
					else
					{
						resultMessage = String.format("Неправильный код ответа = %d", responseCode);
						AppLog.logError("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultMessage, url, searchTag));
						AppLog.logResponseHeaders(con);
					}
				}
				catch (IOException e)
				{
					AppLog.logException(e);
					AppLog.logErrorWithThrowable("GSEARCH", String.format("exception sending %s post url=%s", searchTag, url), e);

					resultMessage = String.format("Ошибка отправки%s", NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер"));
				}

				return null;
			}
			finally
			{
				ListenerRegistry.endRequest(sessionKey);
			}
		}

		@Override
		protected void onPostExecute(Void array)
		{
			SearchResult searchResult = new SearchResult(resultMessage, resultItems, resultSearchType);
			// Echoes the request id so handleMessage only appends the reply while that id is still
			// pending.
			searchResult.requestKey = keyword;
			EventBus.post(173, 0, 0, searchResult);
		}

		public String parseResponse(String responseData)
		{
			String errorMessage = "";

			try
			{
				resultItems.clear();

				JSONObject src = new JSONObject(responseData);
				errorMessage = JsonUtils.getString(src, "error", "");
				if (errorMessage.length() > 0)
				{
					return (errorMessage);
				}

				JSONArray itemsArray = JsonUtils.getArray(src, "data", null);
				int numFound = JsonUtils.getInt(src, "numfound", 0);

				if ((itemsArray != null) && (numFound > 0))
				{
					for (int i = 0; i < itemsArray.length(); i++)
					{
						Object itemObject = itemsArray.get(i);
						if (itemObject instanceof JSONObject)
						{
							JSONObject item = (JSONObject) itemObject;

							String name = JsonUtils.getString(item, "name", "");
							String details = JsonUtils.getString(item, "subname", "");
							String imageUrl = JsonUtils.getString(item, "avatar", "");
							String idString = JsonUtils.getString(item, "id", "");
							String numFoundString = JsonUtils.getString(item, "numFound", "");

							int type;
							int dbId;

							String forumIdStr = JsonUtils.getString(item, "forum", "");
							if (forumIdStr.length() > 0)
							{
								dbId = TextUtils2.parseIntOrDefault(forumIdStr, -1);
								type = 9;
							}
							else
							{
								SessionManager.IntPair parts = Element.parseGlobalId(idString);
								dbId = parts.minor;
								type = parts.major;
							}

							int searchItemNumFound = TextUtils2.parseIntOrDefault(numFoundString, -1);
							if ((dbId >= 0) && (type >= 0))
							{
								CatalogRow catalogRow = new CatalogRow(false, false, name, details, imageUrl, dbId, type, resultSearchType, searchItemNumFound, searchString);
								resultItems.add(catalogRow);
							}
						}
					}

					// The offset accumulates across pages. Example: offset 30 with 30 rows against
					// numfound 75 gives 60, so a "more" row is added; at offset 60 with 15 rows
					// the next offset is 75, which is not below 75, so none is added.
					int nextOffset = resultOffset + resultItems.size();
					if (numFound > nextOffset)
					{
						CatalogRow moreItem = new CatalogRow(false, false, "", "", "", -1, -1, resultSearchType, 0, searchString);
						moreItem.isMore = true;
						moreItem.nextOffset = nextOffset;
						moreItem.extraParams = extraParams;
						resultItems.add(moreItem);
					}
				}
				else
				{
					errorMessage = "Нет данных";
				}
			}
			catch (Exception e)
			{
				AppLog.logException(e);
				AppLog.logErrorWithThrowable("GSEARCH", String.format("error parseResponse()=%s", responseData), e);

				errorMessage = "Неправильный формат ответа";
			}

			return (errorMessage);
		}

		@Override
		protected void onPreExecute()
		{
			resultMessage = "";
		}
	}
}
