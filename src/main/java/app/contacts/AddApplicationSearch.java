/*
 * Drives an application picker that swaps between two lists: installed applications sorted by
 * name, and results of a server search. bindViews stores the widgets and then runs setupViews,
 * which creates both adapters; search, handleMessage and updateLists rely on that having happened.
 * A search click builds query parameters and starts SearchTask in the background. SearchTask
 * parses the JSON reply into ApplicationItem objects and hands them back through appendResults,
 * which refills searchItems and shows the search list. Both adapters share one icon cache and one
 * group-name map, and handleMessage clears entries from them when an invalidation message arrives.
 */
package app.contacts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.adapter.ApplicationItem;
import app.adapter.ApplicationListAdapter;
import app.apps.AppListProvider;
import app.model.Element;
import app.sections.SectionSeeder;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.DrawableUtils;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import app.ui.ListenerRegistry;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Control panel for application search inside a list panel.
 */
public class AddApplicationSearch implements View.OnClickListener
{
  private ListView appsList = null;
  private ListView searchList = null;
  private LinearLayout statusLayout = null;
  private TextView statusText = null;
  private EditText searchInput = null;
  private ImageView clearButton = null;
  private LinearLayout searchButton = null;
  private ImageView searchIcon = null;
  private LinearLayout searchContainer = null;
  private LinearLayout loadingLayout = null;
  private ImageView loadingIcon = null;
  private ApplicationListAdapter appsAdapter = null;
  private ApplicationListAdapter searchAdapter = null;
  /**
   * Backing list of appsAdapter; each reload clears it and refills it from loadInstalledApps
   * rather than editing single entries.
   */
  private List<ApplicationItem> appsItems = new ArrayList<>();
  /**
   * Backing list of searchAdapter; it may end with an isMore placeholder entry, which
   * appendResults removes before adding another page.
   */
  private List<ApplicationItem> searchItems = new ArrayList<>();
  /**
   * Icon cache shared by both adapters, keyed by string; handleMessage removes entries while
   * holding a lock on this map.
   */
  private HashMap<String, Drawable> iconCache = new HashMap<>();
  /**
   * Maps an Element to the iconCache key, so handleMessage can invalidate a cached icon when it
   * receives an Element instead of a key.
   */
  private HashMap<Element, String> groupNames = new HashMap<>();
  private HashSet<String> pendingQueries = new HashSet<>();
  private BaseActivity mainActivity;

  public AddApplicationSearch(BaseActivity activity)
  {
    // Only stores the activity; no view exists until bindViews is called.
    mainActivity = activity;
  }

  /**
   * Build Solr GET parameters for the application search.
   *
   * @param search search string
   * @param offset starting offset
   * @return query string with leading '&'
   */
  public static String buildSearchParams(String search, int offset)
  {
    // Delegates with the active-root-group restriction switched on.
    return buildSearchParamsForGroup(search, offset, true);
  }

  /**
   * Build Solr GET parameters for the application search.
   *
   * @param search search string
   * @param offset starting offset
   * @param applyRootGroup <tt>false</tt> to search without restricting to the active root group
   * @return query string with leading '&'
   */
  public static String buildSearchParamsForGroup(String search, int offset, boolean applyRootGroup)
  {
    // A null or empty query yields "", which search treats as "no query" and answers with the
    // installed list; a whitespace-only query is not empty here and is sent as is.
    if (search == null || search.length() == 0)
      return "";
    String urlSearch = "";
    try {
      // URL-encodes the query as UTF-8, so "a b" becomes "&word=a+b".
      urlSearch = "&word="+ URLEncoder.encode(search, "utf-8");
    } catch (Exception e) {
      AppLog.logException(e);
      AppLog.logError("GSEARCH", "getSearchParams error " + e.getMessage());
      return "";
    }
    // Page size is fixed at 30, the same number parseResponse compares numfound against; e.g.
    // "mail" at offset 0 gives "&word=mail&mode=subjects&types=application&limit=30&offset=0".
    String result = String.format("%s&mode=subjects&types=application&limit=%d&offset=%d", urlSearch, 30, offset);
    if (applyRootGroup)
    {
      // root_group is appended only when an active group exists, so with none the search covers
      // everything.
      Element rootGroup = SectionSeeder.getActiveGroup();
      if (rootGroup != null)
        result = String.format("%s&root_group=%s", result, rootGroup.getTalvovanId());
    }
    return result;
  }

  /**
   * Initialize controls.
   */
  private void setupViews()
  {
    // The loading panel starts hidden; setLoading is what shows it.
    if (loadingLayout != null)
      loadingLayout.setVisibility(View.GONE);
    BaseActivity.initSpinner(loadingIcon);

    if (clearButton != null)
    {
      // Clearing the text fires afterTextChanged with blank text, which switches back to the
      // installed list.
      clearButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (searchInput != null)
            searchInput.setText("");
        }
      });
      // Hidden until non-blank text is typed, as afterTextChanged decides.
      clearButton.setVisibility(View.GONE);
    }

    // Both lists get the same styling so switching between them does not change the look.
    appsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    appsList.setDivider(null);
    appsList.setScrollbarFadingEnabled(false);
    appsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
    ListViewStyler.apply(appsList, mainActivity, true);

    searchList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    searchList.setDivider(null);
    searchList.setScrollbarFadingEnabled(false);
    searchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
    ListViewStyler.apply(searchList, mainActivity, true);

    // Filled before the adapters are built so the first draw already shows the installed apps.
    appsItems.clear();
    appsItems.addAll(loadInstalledApps());

    // Row views wired with this listener carry an AppListProvider.AppItem as tag; any other tag is
    // ignored.
    View.OnClickListener onTopicClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view == null || view.getTag() == null)
          return;
        Object tag = view.getTag();
        if (!(tag instanceof AppListProvider.AppItem))
          return;
        AppListProvider.AppItem app = (AppListProvider.AppItem)tag;
        BaseActivity.openTopic(mainActivity, app.elementId, app.elementType);
      }
    };

    // Row views wired with this listener carry an ApplicationItem; the isMore placeholder opens
    // nothing and items without an AppItem are skipped.
    View.OnClickListener onAppClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view != null) {
          Object tag = view.getTag();
          if (tag instanceof ApplicationItem) {
            ApplicationItem item = (ApplicationItem)tag;
            if (item.isMore)
              return;
            AppListProvider.AppItem app = item.getAppItem();
            if (app != null) {
              int elementId = app.elementId;
              int elementType = app.elementType;
              BaseActivity.openTopic(mainActivity, elementId, elementType);
            }
          }
        }
      }
    };

    // Both adapters share listeners, icon cache and group map, so one invalidation in
    // handleMessage affects rows in both lists.
    appsAdapter = new ApplicationListAdapter(mainActivity, appsItems, onAppClick, iconCache, groupNames, onTopicClick);
    appsList.setAdapter(appsAdapter);
    searchAdapter = new ApplicationListAdapter(mainActivity, searchItems, onAppClick, iconCache, groupNames, onTopicClick);
    searchList.setAdapter(searchAdapter);

    // Button and icon both route to onClick, which dispatches on the view id.
    searchButton.setOnClickListener(this);
    searchIcon.setOnClickListener(this);
    DrawableUtils.apply(searchInput, null);
    searchInput.setSingleLine(true);
    searchInput.setText("");
    searchInput.setSingleLine(true);
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Only blank text changes the list; non-blank text does not search, which happens only on
        // a button click, and the switch back does not notify the adapter.
        boolean isEmpty = TextUtils2.isBlank((s != null) ? s.toString() : null);
        if (isEmpty)
          refreshLists(false, false);
        if (clearButton != null)
          clearButton.setVisibility((isEmpty) ? View.GONE : View.VISIBLE);
      }
    });

    float tscale = DisplayUtils.getTextScale();
    TextScaler.setTypefaceRecursive(statusText, mainActivity);
    TextScaler.setTextSize(statusText, tscale);
    // Padding equals the scaled text size in pixels, e.g. a 42 px text size gives 42 px on every
    // side.
    int padding = (int)statusText.getTextSize();
    searchContainer.setPadding(padding, padding, padding, padding);
    searchContainer.setBackground(null);

    // Shows the installed list at start, or the status panel if it is empty.
    refreshLists(false, false);
  }

  /**
   * Handle a broadcast message.
   *
   * @param msg message to process
   * @return <tt>true</tt> abort further processing
   */
  public boolean handleMessage(Message msg)
  {
    // Every path returns false, so this handler never aborts further processing.
    switch (msg.what)
    {
      case 66:
        // The installed list is rebuilt on the calling thread and only the swap into appsItems and
        // the notify run on the UI thread.
        if (msg.arg1 == MessageCodes.APPS_UPDATED || msg.arg1 == 333) {
          final ArrayList<ApplicationItem> snapshot = loadInstalledApps();
          BaseActivity.runOnUi(mainActivity, new Runnable() {
            @Override
            public void run() {
              appsItems.clear();
              appsItems.addAll(snapshot);
              if (appsAdapter != null)
                appsAdapter.notifyDataSetChanged();
            }
          });
        }
        break;
      case 86:
        if (msg.obj == null)
          break;
        // A String obj is the cache key itself; an Element is looked up in groupNames; any other
        // type leaves key null, so nothing is removed but rows are still redrawn.
        String key = null;
        if (msg.obj instanceof String)
        {
          key = (String)msg.obj;
        }
        else if (msg.obj instanceof Element && groupNames != null)
        {
          synchronized (groupNames) {
            key = groupNames.get((Element)msg.obj);
          }
        }
        if (key != null && iconCache != null && iconCache.containsKey(key))
        {
          synchronized (iconCache) {
            iconCache.remove(key);
          }
        }
        if (searchList != null) {
          try {
            // Rebinds each visible row by passing its current child view to getView as the view to
            // reuse; child index is the position minus firstVisible, e.g. positions 12..18 map to
            // children 0..6.
            int firstVisible = searchList.getFirstVisiblePosition();
            int lastVisible = searchList.getLastVisiblePosition();
            for (int i = firstVisible; i <= lastVisible; i++) {
              View child = searchList.getChildAt(i - firstVisible);
              searchList.getAdapter().getView(i, child, searchList);
            }
          } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("AARC", "AddApplicationActivity repaintAllVisible exception");
          }
        }
        if (appsList != null) {
          // Posting runs the notify on the UI thread after the current message has been handled.
          appsList.post(new Runnable() {
            @Override
            public void run() {
              if (appsAdapter != null)
                appsAdapter.notifyDataSetChanged();
            }
          });
          }
        return false;
    }
    return false;
  }

  public void setLoading(boolean loading)
  {
    // Does nothing unless both loading views were bound; toggles the spinner animation and the
    // panel together.
    if (loadingLayout != null && loadingIcon != null) {
      if (loading)
        AnimationHelper.updateTarget(444, loadingIcon, true, "aarc.load->show", mainActivity);
      else
        AnimationHelper.updateTarget(444, loadingIcon, false, "aarc.load->hide", mainActivity);
      loadingLayout.setVisibility((loading) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Must be called before any other method; setupViews uses appsList, searchList, searchButton,
   * searchIcon, searchInput, statusText and searchContainer without null checks.
   */
  public void bindViews(ListView appsList, ListView searchList,
                        LinearLayout statusLayout, TextView statusText,
                        EditText searchInput, ImageView clearButton,
                        LinearLayout searchButton, ImageView searchIcon,
                        LinearLayout searchContainer,
                        LinearLayout loadingLayout, ImageView loadingIcon)
  {
    this.appsList = appsList;
    this.searchList = searchList;
    this.statusLayout = statusLayout;
    this.statusText = statusText;
    this.searchInput = searchInput;
    this.clearButton = clearButton;
    this.searchButton = searchButton;
    this.searchIcon = searchIcon;
    this.searchContainer = searchContainer;
    this.loadingLayout = loadingLayout;
    this.loadingIcon = loadingIcon;
    setupViews();
  }

  public ArrayList<ApplicationItem> loadInstalledApps()
  {
    // A new list on every call; never null, possibly empty.
    ArrayList<ApplicationItem> result = new ArrayList<>();
    // Each AppItem from AppListProvider is wrapped without logo or parent name; the source is a
    // HashSet, so the sort below is what gives a stable order.
    HashSet<AppListProvider.AppItem> appList = AppListProvider.getAppListFor(AppListProvider.getHiddenAppGroups());
    if (appList != null && appList.size() > 0)
    {
      for (AppListProvider.AppItem appItem : appList)
        result.add(new ApplicationItem(appItem, null, null));
    }
    // Case-insensitive name order; see NameComparator.
    Collections.sort(result, new NameComparator());
    return result;
  }

  public void search(String search) {
    // Always requests the first page, offset 0.
    String params = buildSearchParams(search, 0);
    if (params.length() == 0)
    {
      // An empty query restores the installed list instead of calling the server.
      appsItems.clear();
      appsItems.addAll(loadInstalledApps());
      appsAdapter.notifyDataSetChanged();
      refreshLists(false, true);
      return;
    }
    // The URL is the filled session template followed by the parameters. The task is asynchronous
    // and its results replace the previous ones through appendResults(results, false).
    String url = SessionManager.fillTemplate(AppConfig.getSearchUrlTemplate());
    url += params;
    AppLog.logInfo("AARC", "solr=" + url);
    SearchTask task = new SearchTask(url, "Поиск", "search params="+params, mainActivity, search, this);
    task.execute();
  }


  /**
   * Click processing.
   *
   * @param v control
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    // Only the two search controls act; clicks from any other id are ignored.
    switch (v.getId()) {
      case R.id.addApplicationBtnSearch:
      case R.id.addApplicationImgSearch:
        EditText eSearch = searchInput;
        search(eSearch != null ? eSearch.getText().toString() : null);
        break;
      default:
        return;
    }
  }

  public void setStatus(boolean visible, String text)
  {
    // Needs both status views; when visible it hides both lists. When hidden it leaves list
    // visibility to the caller.
    if (this.statusLayout == null || statusText == null)
      return;
    this.statusText.setText(text);
    this.statusLayout.setVisibility((visible) ? View.VISIBLE : View.GONE);
    if (visible)
    {
      if (this.appsList != null)
        this.appsList.setVisibility(View.GONE);
      if (this.searchList != null)
        this.searchList.setVisibility(View.GONE);
    }
  }

  public void refreshLists(boolean search, boolean notifyDS) {
    updateLists(search, notifyDS, false);
  }

  public void updateLists(boolean search, boolean notifyDS, final boolean keepPosition)
  {
    // Does nothing before bindViews has set both lists.
    if (appsList == null || searchList == null)
      return;
    boolean showStatus = true;
    // Default status text for the installed mode; the search branch swaps in its own text.
    String statusChecked = "\u041D\u0435\u0442 \u0434\u043E\u0441\u0442\u0443\u043F\u043D\u044B\u0445 \u0441\u0435\u0440\u0432\u0438\u0441\u043E\u0432";
    if (search)
    {
      // In search mode the status shows only when there are no search items.
      showStatus = searchItems.size() == 0;
      statusChecked = "\u041D\u0435 \u043D\u0430\u0439\u0434\u0435\u043D\u043E \u043D\u0438 \u043E\u0434\u043D\u043E\u0433\u043E \u0441\u0435\u0440\u0432\u0438\u0441\u0430";
      appsList.setVisibility(View.GONE);
      searchList.setVisibility(View.VISIBLE);
      if (notifyDS)
      {
        BaseActivity.runOnUi(mainActivity, new Runnable() {
          @Override
          public void run() {
            if (searchAdapter != null)
              searchAdapter.notifyDataSetChanged();
            // keepPosition is true when a page is appended, so the user stays where they were; a
            // fresh result set scrolls to the top.
            if (!keepPosition)
              searchList.setSelection(0);
          }
        });
      }
    }
    else
    {
      // In installed mode the status shows only when no apps are installed.
      showStatus = appsItems.size() == 0;
      searchList.setVisibility(View.GONE);
      appsList.setVisibility(View.VISIBLE);
      if (notifyDS)
      {
        BaseActivity.runOnUi(mainActivity, new Runnable() {
          @Override
          public void run() {
            if (appsAdapter != null)
              appsAdapter.notifyDataSetChanged();
          }
        });
      }
    }
    // Runs last so that an empty state hides the list this method just made visible.
    setStatus(showStatus, statusChecked);
  }

  public void appendResults(ArrayList<ApplicationItem> results, boolean append)
  {
    // append=true keeps existing results but drops a trailing isMore placeholder, e.g. 30 items
    // plus placeholder plus 30 new items gives 60 items, plus a placeholder if the new page has
    // one.
    if (append)
    {
      int size = searchItems.size();
      if (size > 0 && searchItems.get(size - 1) != null && searchItems.get(size - 1).isMore)
        searchItems.remove(size - 1);
    }
    else
      searchItems.clear();
    if (results != null)
      searchItems.addAll(results);
    // Passes append as keepPosition, so only a fresh result set scrolls to the top.
    updateLists(true, true, append);
  }

  /**
   * Orders by AppItem name ignoring case, e.g. "Alpha" before "beta". A null ApplicationItem, or
   * one without an AppItem, sorts after all others, and two such entries compare equal.
   */
  public static final class NameComparator implements Comparator<ApplicationItem>
  {
    @Override
    public int compare(ApplicationItem lhs, ApplicationItem rhs)
    {
      if (lhs == null && rhs == null)
        return 0;
      if (rhs == null)
        return -1;
      if (lhs == null)
        return 1;
      AppListProvider.AppItem clhs = lhs.getAppItem();
      AppListProvider.AppItem crhs = rhs.getAppItem();
      if (clhs == null && crhs == null)
        return 0;
      if (crhs == null)
        return -1;
      if (clhs == null)
        return 1;
      return clhs.getName().compareToIgnoreCase(crhs.getName());
    }
  }

  /**
   * One search request: doInBackground fetches and parses, onPostExecute delivers the results to
   * owner or shows the error as a toast. searchError is "" on success and non-empty on any
   * failure.
   */
  public static class SearchTask extends BaseTask
  {
    private BaseActivity activity = null;
    private String searchError = "";
    private String title = "";
    private String searchParamsText = "";
    private String queryText = "";
    private ArrayList<ApplicationItem> results = new ArrayList<>();
    private AddApplicationSearch owner = null;
    private String url;
    private String sessionTag = null;

    public SearchTask(String _url, String _title, String _searchParams, BaseActivity _activity, String _query, AddApplicationSearch _owner)
    {
      url = _url;
      title = _title;
      searchParamsText = _searchParams;
      activity = _activity;
      queryText = _query;
      owner = _owner;
      // Taken at construction so the begin and end calls below use the same tag.
      sessionTag = _activity.getSessionTag();
    }

    @Override
    public boolean isActivityAlive() {
      return BaseActivity.isActivityUsable(activity);
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
      // Skips the network call once the activity is no longer usable; onPostExecute then also
      // returns early.
      if (!isActivityAlive())
        return null;

      HttpURLConnection urlConnection = null;
      // begin and end bracket the request; end sits in finally so it runs after errors too.
      ListenerRegistry.begin(sessionTag);
      try {
        URL solrServer = new URL(url);
        urlConnection = (HttpURLConnection)solrServer.openConnection();
        UserAgentHelper.applyUserAgent(urlConnection);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setUseCaches(false);
        // Reading the response code is what sends the request.
        int responseCode = urlConnection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK)
        {
          String response = TextUtils2.readStreamAsString(urlConnection.getInputStream());
          // parseResponse fills results and returns "" or an error text; a non-empty return is
          // logged along with the raw response.
          searchError = parseResponse(response);
          if (searchError != null && searchError.length() > 0)
          {
            AppLog.logError("AARC", String.format("search apps url=%s search_error=%s response=%s", url, searchError, response));
          }
        }
        else
        {
          // Any status other than 200 is an error carrying the code.
          searchError = "Неправильный код ответа = " + String.valueOf(responseCode);
          AppLog.logError("AARC", String.format("error=%s url=%s search_info=%s", searchError, url, searchParamsText));
          AppLog.logResponseHeaders(urlConnection);
        }
      } catch (IOException ioe) {
        AppLog.logException(ioe);
        AppLog.logErrorWithThrowable("AARC", String.format("exception sending %s url=%s", searchParamsText, url), ioe);
        // I/O failures get a message built with NetClient.getErrorOrDefault and the given default
        // suffix.
        searchError = "Ошибка поиска" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
      } finally {
        ListenerRegistry.end(sessionTag);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      if (!isActivityAlive())
        return;
      // Results are delivered only when no error was recorded; otherwise the toast shows the
      // message and the shown list stays unchanged.
      if (searchError.length() == 0)
      {
        if (owner != null)
          owner.appendResults(results, false);
      }
      else
        Toast.makeText(activity, searchError, Toast.LENGTH_LONG).show();
    }

    /**
     * Decode the response.
     *
     * @param data response
     * @return empty string if the method succeed, otherwise the error message
     */
    public String parseResponse(String data)
    {
      try {
        // Clears results first so a second parse does not duplicate entries.
        results.clear();
        JSONObject jsonRoot = new JSONObject(data);
        // A non-empty "error" field is returned as is, before any data is read.
        String error = JsonUtils.getString(jsonRoot, "error", "");
        if (error.length() > 0)
          return error;
        JSONArray jsonData = JsonUtils.getArray(jsonRoot, "data", null);
        int numfound = JsonUtils.getInt(jsonRoot, "numfound", 0);
        // Missing "data" or numfound of 0 leads to the error return in the else branch below.
        if (jsonData != null && numfound > 0)
        {
          for (int i=0; i<jsonData.length(); i++)
          {
            Object dataElemn = jsonData.get(i);
            if (!(dataElemn instanceof JSONObject))
              continue;
            JSONObject jsonElement = (JSONObject)dataElemn;
            String name = JsonUtils.getString(jsonElement, "name", "");
            String subname = JsonUtils.getString(jsonElement, "subname", "");
            String logoId = JsonUtils.getString(jsonElement, "avatar", "");
            String talvovanId = JsonUtils.getString(jsonElement, "id", "");
            String news = JsonUtils.getString(jsonElement, "forum", "");
            String parentName = JsonUtils.getString(jsonElement, "parent_name", "");
            int elementId;
            int elementType;
            // A non-empty "forum" value is parsed as the element id with a fixed type of 9; an
            // unparseable value gives -1 and the entry is skipped. Otherwise the "id" string is
            // split by Element.parseTalvovanId, whose major part is the type and minor part the
            // id.
            if (news.length() > 0)
            {
              elementId = TextUtils2.parseIntOrDefault(news, -1);
              elementType = 9;
            }
            else
            {
              SessionManager.IntPair types = Element.parseTalvovanId(talvovanId);
              elementId = types.minor;
              elementType = types.major;
            }
            // Entries with a negative id or type are dropped silently.
            if (elementId < 0 || elementType < 0)
              continue;
            AppListProvider.AppItem item = new AppListProvider.AppItem(name, subname, "", "", elementId, elementType, null);
            ApplicationItem appItem = new ApplicationItem(item, logoId, parentName);
            results.add(appItem);
          }
          // When more matches exist than the page size of 30, a placeholder is added whose
          // totalCount is the number of entries parsed, e.g. numfound 45 with 30 parsed gives a
          // placeholder with totalCount 30.
          if (numfound > 30)
          {
            // placeholder entry that marks more results being available
            ApplicationItem more = new ApplicationItem(null, "", "");
            more.isMore = true;
            more.totalCount = results.size();
            results.add(more);
          }
        }
        else
          return "Нет данных";
      } catch (Exception ex) {
        // Any exception while parsing, such as invalid JSON, is logged with the raw data and
        // reported as a format error.
        AppLog.logErrorWithThrowable("AARC", "error parseResponse()="+data, ex);
        return "Неправильный формат ответа";
      }
      return "";
    }

    @Override
    protected void onPreExecute() {
      // Resets state on the UI thread before the background work starts, so onPostExecute only
      // sees this run's outcome.
      searchError = "";
      results.clear();
    }
  }
}
