/*
 * Manages a channel screen: one list holds the user's channels, built from ChannelUtils, and a
 * second list holds paged results from a search box that queries the configured search URL. The
 * host calls bindViews once with every widget; that styles them, wires click and text listeners
 * and fills the channel list. After that, search, onClick, handleMessage and the two tasks decide
 * which list is visible. LoadForumsTask fetches a first page and replaces the results through
 * showSearchResults, while SearchTask fetches later pages and appends them through
 * onSearchFinished. Later pages are matched against ids in pendingRequests, which a new search
 * empties so that late pages from an older query are dropped.
 */
package app.contacts;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.ApplicationItem2;
import app.adapter.ApplicationListAdapter2;
import app.apps.ChannelUtils;
import app.model.Element;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.MessageCodes;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import app.ui.ListenerRegistry;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Receives clicks from the add-channel button and the search button; item and icon clicks in the
 * lists go to listeners built in setupViews.
 */
public class ManageForumsView implements View.OnClickListener {
    /**
     * Callback for the add-channel button; requestAddChannel calls it only when a non-null
     * listener was passed to the constructor.
     */
    public static interface ChannelAddListener {
        void onAddChannel();
    }

    private BaseActivity activity;
    private ChannelAddListener listener;
    private LinearLayout addButtonLayout = null;
    private TextView addButtonPlusText = null;
    private TextView addButtonCaptionText = null;
    private ListView forumsList = null;
    private ListView searchResultsList = null;
    private EditText searchInput = null;
    private ImageView clearSearchButton = null;
    private LinearLayout errorLayout = null;
    private TextView errorText = null;
    private LinearLayout searchLayout = null;
    private LinearLayout searchButtonLayout = null;
    private ImageView searchIcon = null;
    private LinearLayout loadingLayout = null;
    private ImageView loadingIcon = null;

    /**
     * Rows of the channel list; the list object is kept and only its contents replaced, because
     * forumsAdapter holds this same instance.
     */
    private ArrayList<ApplicationItem2> forums = new ArrayList<ApplicationItem2>();
    /**
     * Rows of the search list, under the same rule with searchAdapter; a trailing row with
     * isLoadMore set stands for the next page.
     */
    private ArrayList<ApplicationItem2> searchResults = new ArrayList<ApplicationItem2>();
    private ApplicationListAdapter2 forumsAdapter = null;
    private ApplicationListAdapter2 searchAdapter = null;
    /**
     * Icon drawables keyed by URL, shared by both adapters; emptied on each new first page and
     * entry by entry on message 86, where handleMessage locks it before removing.
     */
    private HashMap<String,Drawable> iconCache = new HashMap<String,Drawable>();
    /**
     * Maps an Element to its icon URL, so that message 86 can find the cache entry to drop when it
     * carries an Element instead of a URL.
     */
    private HashMap<Element,String> iconUrls = new HashMap<Element,String>();
    /**
     * Ids of next-page requests still in flight; while it is non-empty a page is loading, and
     * further load-more clicks are ignored.
     */
    private HashSet<String> pendingRequests = new HashSet<String>();

    public ManageForumsView(BaseActivity activity, ChannelAddListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void requestAddChannel() {
        ChannelAddListener l = listener;
        if (l != null) {
            l.onAddChannel();
        }
    }

    /**
     * Builds an id from this object's toString and the current time in milliseconds, and records
     * it as pending before returning it.
     */
    private String newRequestId() {
        String prefix = toString();
        long timestamp = System.currentTimeMillis();
        String baseId = String.format("%s_%d", prefix, timestamp);
        String requestId = baseId;

        // keep the id unique among requests still pending
        while (pendingRequests.contains(requestId)) {
            // Example: with base X_1000 already pending the id becomes X_1000X_1000, then
            // X_1000X_1000X_1000, until one is free.
            requestId = String.format("%s%s", requestId, baseId);
        }

        pendingRequests.add(requestId);
        return requestId;
    }

    /**
     * Search parameters for the usual case, scoped to the active group when there is one.
     */
    public static String buildSearchParams(String query, int offset) {
        return buildSearchQuery(query, offset, true);
    }

    /**
     * Returns a query-string suffix starting with an ampersand, or an empty string for a null or
     * empty query or an encoding failure; callers take the empty string to mean no search. Page
     * size is fixed at 30. Example: query a b at offset 30 with no active group gives
     * &word=a+b&limit=30&offset=30&mode=subjects, since URLEncoder turns a space into a plus.
     */
    public static String buildSearchQuery(String query, int offset, boolean applyActiveGroup) {
        if (query == null || query.length() == 0) {
            return "";
        }

        String searchQuery;
        try {
            String escapedQuery = URLEncoder.encode(query, "utf-8");
            searchQuery = String.format("&word=%s&limit=%d&offset=%d", escapedQuery, 30, offset);
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logError("MFRC", String.format("getSearchParams error %s", ex.getMessage()));
            return "";
        }
        searchQuery += "&mode=subjects";

        if (applyActiveGroup) {
            Element activeGroup = SectionSeeder.getActiveGroup();
            if (activeGroup != null) {
                searchQuery = String.format("%s&root_group=%s", searchQuery, activeGroup.getServerId());
            }
        }

        return searchQuery;
    }

    /**
     * Runs from bindViews after all fields are set; only loadingLayout and clearSearchButton are
     * null-checked here, so the other widgets must be non-null.
     */
    private void setupViews() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        BaseActivity.prepareLoadingImage(loadingIcon);

        addButtonPlusText.setIncludeFontPadding(false);
        addButtonCaptionText.setIncludeFontPadding(false);
        if (clearSearchButton != null) {
            // Clearing the text fires the TextWatcher below, which brings back the channel list
            // and hides this button again.
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchInput != null) {
                        searchInput.setText("");
                    }
                }
            });
            clearSearchButton.setVisibility(View.GONE);
        }

        float contactUserNameSize = FontSettingsPanel.getContactUserNameSize();
        TextScaler.setTypefaceRecursive(addButtonPlusText, activity);
        TextScaler.setTypefaceRecursive(addButtonCaptionText, activity);
        // The plus sign is drawn at one and a half times the contact name size, so a size of 16
        // becomes 24.
        TextScaler.setTextSize(addButtonPlusText, contactUserNameSize * 1.5f);
        TextScaler.setTextSize(addButtonCaptionText, contactUserNameSize);
        addButtonPlusText.setText("+");
        addButtonPlusText.setTypeface(addButtonPlusText.getTypeface(), Typeface.BOLD);
        addButtonCaptionText.setText(" Создать новый канал");

        // Copies the background through its constant state and mutates the copy, so recoloring it
        // does not change other views sharing that drawable; the cast below requires the layout's
        // background to be a GradientDrawable.
        Drawable addButtonBackground = addButtonLayout.getBackground().getConstantState().newDrawable().mutate();
        int colorAccent = ImageUtils.getColor(activity, R.color.colorPrimary);
        ((GradientDrawable)addButtonBackground).setColor(colorAccent);
        DrawableUtils.setBackground(addButtonLayout, addButtonBackground);
        // All three parts of the add button send clicks to onClick, which maps each of their ids
        // to requestAddChannel.
        addButtonLayout.setOnClickListener(this);
        addButtonPlusText.setOnClickListener(this);
        addButtonCaptionText.setOnClickListener(this);

        forumsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        forumsList.setDivider(null);
        forumsList.setScrollbarFadingEnabled(false);
        forumsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewStyler.apply(forumsList, activity, true);

        searchResultsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchResultsList.setDivider(null);
        searchResultsList.setScrollbarFadingEnabled(false);
        searchResultsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewStyler.apply(searchResultsList, activity, true);

        // Fills the channel rows before the adapter is created so its first draw already shows
        // them.
        forums.clear();
        forums.addAll(loadChannels());

        View.OnClickListener onItemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    Object obj = v.getTag();
                    if (obj instanceof ApplicationItem2) {
                        ApplicationItem2 item = (ApplicationItem2)obj;
                        if (item.isLoadMore) {
                            // Ignores load-more while any page is still pending, so one page
                            // cannot be requested and appended twice.
                            if (pendingRequests.size() > 0) {
                                return;
                            }

                            int offset = item.loadMoreOffset;
                            String query = item.loadMoreQuery;
                            // The next page starts at the offset stored on the load-more row, for
                            // the query that produced it; the new id lets onSearchFinished drop
                            // the page if another search starts meanwhile.
                            new ManageForumsView.SearchTask("Поиск", String.format("offset=%d,word=%s", offset, query), activity, query, ManageForumsView.this, offset, newRequestId()).execute(new Void[0]);
                        } else {
                            BaseActivity.openForum(activity, item.getForumId(), item.getForumType());
                        }
                    }
                }
            }
        };

        // Icon taps open the forum info screen instead of the forum itself.
        View.OnClickListener onIconClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    Object obj = v.getTag();
                    if (obj instanceof ApplicationItem2) {
                        ApplicationItem2 item = (ApplicationItem2)obj;
                        BaseActivity.showForumInfo(activity, item.getForumId(), item.getForumType());
                    }
                }
            }
        };

        // Both adapters get the same listeners and the same icon maps, so an icon loaded for one
        // list is reused by the other.
        forumsAdapter = new ApplicationListAdapter2(activity, forums, onItemClick, onIconClick, iconCache, iconUrls);
        forumsList.setAdapter(forumsAdapter);
        searchAdapter = new ApplicationListAdapter2(activity, searchResults, onItemClick, onIconClick, iconCache, iconUrls);
        searchResultsList.setAdapter(searchAdapter);

        float messagesTextSize = FontSettingsPanel.getMessagesTextSize();
        TextScaler.setTypefaceRecursive(errorText, activity);
        TextScaler.setTextSize(errorText, messagesTextSize);
        // Padding equals the error text size in pixels, so it grows with the messages font
        // setting.
        int padding = (int)errorText.getTextSize();
        searchLayout.setPadding(padding, padding, padding, padding);
        searchLayout.setBackground(null);
        searchButtonLayout.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        DrawableUtils.setBackground(searchInput, null);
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
                // Only blank text reverts to the channel list; typing does not search by itself, a
                // search starts only from the search button or icon.
                boolean hasText = !TextUtils2.isBlank(s != null ? s.toString() : null);
                if (!hasText) {
                    // Switches visibility back without reloading, since updateData is false and
                    // forums still holds its rows.
                    updateList(false, false, forums);
                }

                if (clearSearchButton != null) {
                    clearSearchButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
                }
            }
        });
        // Shows the channel list and, if it has no rows, the empty message.
        updateList(false, false, forums);
    }

    /**
     * Receives a later page from SearchTask. The id must still be pending; if search cleared the
     * set or the id was already consumed, the page is discarded.
     */
    public void onSearchFinished(final ArrayList<ApplicationItem2> before, String requestId) {
        if (!pendingRequests.remove(requestId)) {
            return;
        }

        if (searchResultsList == null) {
            return;
        }

        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                // drop the previous "load more" item before appending the next page
                int count = searchResults.size();
                if (count > 0) {
                    ApplicationItem2 last = searchResults.get(count - 1);
                    if (last != null && last.isLoadMore) {
                        searchResults.remove(count - 1);
                    }
                }

                // Example: 30 rows plus a load-more row become 30 rows, then 60 with the new page,
                // plus a fresh load-more row if SearchTask added one.
                if (before != null) {
                    searchResults.addAll(before);
                }

                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Reacts to app messages by code; every path returns false.
     */
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            // Message 3 only redraws the channel list, without reloading its rows.
            case 3:
                refreshForumsList();
                return false;
            // Message 66 reloads the channel rows from ChannelUtils, but only when arg1 says
            // channels changed; other arg1 values break out and return false.
            case 66:
                if (msg.arg1 == MessageCodes.CHANNELS_CHANGED) {
                    BaseActivity.runOnUi(this, new Runnable() {
                        @Override
                        public void run() {
                            forums.clear();
                            forums.addAll(loadChannels());
                            if (forumsAdapter != null) {
                                forumsAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                    return false;
                }
                break;
            // Message 86 carries either an icon URL or an Element whose URL is looked up in
            // iconUrls; the matching cached drawable is dropped so that the row loads it again.
            case 86:
                if (msg.obj != null) {
                    String url = null;
                    if (msg.obj instanceof String) {
                        url = (String)msg.obj;
                    } else if (msg.obj instanceof Element && iconUrls != null) {
                        synchronized(iconUrls) {
                            url = iconUrls.get((Element)msg.obj);
                        }
                    }

                    if (url != null && iconCache != null && iconCache.containsKey(url)) {
                        synchronized(iconCache) {
                            iconCache.remove(url);
                        }
                    }

                    if (searchResultsList != null) {
                        try {
                            int firstPosition = searchResultsList.getFirstVisiblePosition();
                            int lastPosition = searchResultsList.getLastVisiblePosition();

                            // Rebinds each visible search row in place through the adapter,
                            // reusing its current child view. Example: first visible 5 and last
                            // visible 8 give child indexes 0 to 3.
                            for(int i = firstPosition; i <= lastPosition; ++i) {
                                int listViewIndex = i - firstPosition;
                                View child = searchResultsList.getChildAt(listViewIndex);
                                ListAdapter adapter = searchResultsList.getAdapter();
                                adapter.getView(i, child, searchResultsList);
                            }
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                            AppLog.logError("MFRC", "ManageForumsActivity repaintAllVisible exception");
                        }
                    }

                    // The channel list is refreshed by a posted notifyDataSetChanged rather than
                    // rebinding rows one by one.
                    if (forumsList != null) {
                        forumsList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (forumsAdapter != null) {
                                    forumsAdapter.notifyDataSetChanged();
                                }

                            }
                        });
                    }
                }
        }

        return false;
    }

    /**
     * Starts or stops the loading animation and shows or hides its layout; does nothing unless
     * both views were bound.
     */
    public void setLoading(boolean loading) {
        if (loadingLayout != null && loadingIcon != null) {
            if (loading) {
                AnimationHelper.updateTarget(444, loadingIcon, true, "mfrc.load->show", activity);
            } else {
                AnimationHelper.updateTarget(444, loadingIcon, false, "mfrc.load->hide", activity);
            }

            loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Several ids share one branch because the button layout, its icon and its text each
        // accept clicks.
        switch (v.getId()) {
            case R.id.manageForumsAddBtnCaptionText:
            case R.id.manageForumsAddBtnLayout:
            case R.id.manageForumsAddBtnPlusText:
                requestAddChannel();
                break;
            case R.id.manageForumsBtnSearch:
            case R.id.manageForumsImgSearch:
                // Reads the current input; search treats a null or empty query as a request to
                // show the channel list.
                String query = searchInput != null ? searchInput.getText().toString() : null;
                search(query);
                break;
        }

    }

    /**
     * Must run before any other method that touches the widgets; it stores them and only then runs
     * setupViews, which relies on these fields.
     */
    public void bindViews(LinearLayout addButtonLayout, TextView addButtonPlusText, TextView addButtonCaptionText, ListView forumsList,
            ListView searchResultsList, EditText searchInput, ImageView clearSearchButton, LinearLayout errorLayout, TextView errorText,
            LinearLayout searchLayout, LinearLayout searchButtonLayout, ImageView searchIcon, LinearLayout loadingLayout, ImageView loadingIcon) {
        this.addButtonLayout = addButtonLayout;
        this.addButtonPlusText = addButtonPlusText;
        this.addButtonCaptionText = addButtonCaptionText;
        this.forumsList = forumsList;
        this.searchResultsList = searchResultsList;
        this.searchInput = searchInput;
        this.clearSearchButton = clearSearchButton;
        this.errorLayout = errorLayout;
        this.errorText = errorText;
        this.searchLayout = searchLayout;
        this.searchButtonLayout = searchButtonLayout;
        this.searchIcon = searchIcon;
        this.loadingLayout = loadingLayout;
        this.loadingIcon = loadingIcon;
        setupViews();
    }

    /**
     * Builds one row per channel Element; a null or empty set gives an empty list. Row order
     * follows HashSet iteration, so it is not fixed.
     */
    public ArrayList<ApplicationItem2> loadChannels() {
        ArrayList<ApplicationItem2> list = new ArrayList<ApplicationItem2>();
        HashSet<Element> set = ChannelUtils.getChannels();

        if (set != null && set.size() > 0) {
            Iterator iterator = set.iterator();

            while(iterator.hasNext()) {
                Element element = (Element)iterator.next();
                list.add(new ApplicationItem2(element));
            }
        }

        return list;
    }

    /**
     * Posts the redraw through the list view, so the adapter is notified on the UI thread even
     * when called from elsewhere.
     */
    public void refreshForumsList() {
        if (forumsList != null) {
            forumsList.post(new Runnable() {
                @Override
                public void run() {
                    if (forumsAdapter != null) {
                        forumsAdapter.notifyDataSetChanged();
                    }

                }
            });
        }
    }

    /**
     * Starts a new first-page search. Clearing pendingRequests first makes onSearchFinished reject
     * pages from earlier queries and lets load-more clicks through again.
     */
    public void search(String query) {
        pendingRequests.clear();
        String searchParams = buildSearchParams(query, 0);
        if (searchParams.length() == 0) {
            // An empty query reloads the channels and passes isSearch false, so the channel list
            // is shown instead of results.
            updateList(false, true, loadChannels());
        } else {
            // The final URL is the filled search template followed directly by the parameters,
            // which always begin with an ampersand.
            String url = SessionManager.fillTemplate(AppConfig.getSearchUrl()) + searchParams;
            AppLog.logInfo("MFRC", "solr=" + url);
            (new ManageForumsView.LoadForumsTask(url, "Поиск", "search params=" + searchParams, activity, query, this)).execute(new Void[0]);
        }
    }

    /**
     * Sets the message text every time but only ever hides the lists, never shows them, which is
     * why updateList sets list visibility before calling it.
     */
    public void setEmptyMessage(boolean visible, String text) {
        if (errorLayout != null && errorText != null) {
            errorText.setText(text);
            errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                if (forumsList != null) {
                    forumsList.setVisibility(View.GONE);
                }

                if (searchResultsList != null) {
                    searchResultsList.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * isSearch picks which list is shown and which empty message applies; updateData also replaces
     * that list's rows on the UI thread and redraws.
     */
    public void updateList(boolean isSearch, boolean updateData, final ArrayList<ApplicationItem2> list) {
        if (forumsList != null && searchResultsList != null) {
            String text;
            boolean empty;
            if (isSearch) {
                // Search emptiness is judged from the incoming list, so an empty result shows the
                // not-found message.
                empty = list.size() == 0;
                text = "Не найдено ни одного канала";
                forumsList.setVisibility(View.GONE);
                searchResultsList.setVisibility(View.VISIBLE);
                if (updateData) {
                    BaseActivity.runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            searchResults.clear();
                            searchResults.addAll(list);
                            if (searchAdapter != null) {
                                searchAdapter.notifyDataSetChanged();
                            }

                            // Scrolls back to the top because this replaces the whole result list
                            // with a first page.
                            searchResultsList.setSelection(0);
                        }
                    });
                }
            } else {
                // Channel emptiness is judged from forums as it stands now, before the posted
                // replacement runs.
                empty = forums.size() == 0;
                text = "Нет доступных каналов";
                searchResultsList.setVisibility(View.GONE);
                forumsList.setVisibility(View.VISIBLE);
                if (updateData) {
                    BaseActivity.runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            forums.clear();
                            forums.addAll(list);
                            if (forumsAdapter != null) {
                                forumsAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                }
            }

            setEmptyMessage(empty, text);
        }
    }

    /**
     * Shows a fresh first page: the icon maps are emptied first, and a null result becomes an
     * empty list, which shows the not-found message.
     */
    public void showSearchResults(ArrayList<ApplicationItem2> result) {
        iconCache.clear();
        iconUrls.clear();
        if (result == null) {
            result = new ArrayList<ApplicationItem2>();
        }

        updateList(true, true, result);
    }

    /**
     * Fetches the first page of a search from a prebuilt URL and hands it to showSearchResults;
     * any error ends in a toast and leaves the current list as it is.
     */
    public static class LoadForumsTask extends BaseTask {
        private BaseActivity activity;
        private ManageForumsView owner;
        private String url = "";
        private String title = "";
        private String errorMessage = "";
        private String queryLabel = "";
        private String query = "";
        private ArrayList<ApplicationItem2> results = new ArrayList<ApplicationItem2>();
        /**
         * Account id read at construction and registered with ListenerRegistry only for the length
         * of the request.
         */
        private String accountId = null;

        public LoadForumsTask(String url, String title, String queryLabel, BaseActivity activity, String query, ManageForumsView owner) {
            this.url = url;
            this.title = title;
            this.queryLabel = queryLabel;
            this.activity = activity;
            this.query = query;
            this.owner = owner;
            if (owner != null && owner.activity != null) {
                accountId = owner.activity.getAccountId();
            }

        }

        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected void onPreExecute() {
            // Each run starts with no error text and no rows.
            errorMessage = "";
            results.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the request when the activity is gone; onPostExecute checks the same condition
            // and then does nothing either.
            if (!isActivityAlive()) {
                return null;
            }
            // Registered before the request and unregistered in finally, so the pair holds even
            // when the request throws.
            ListenerRegistry.register(accountId);
            try {
                URL netUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) netUrl.openConnection();
                UserAgentHelper.applyUserAgent(con);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String reply = TextUtils2.readStreamAsString(con.getInputStream());
                    // parseResponse fills results and returns an empty string on success,
                    // otherwise an error text.
                    errorMessage = parseResponse(reply);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        AppLog.logError("MFRC", String.format("parse error=%s url=%s text=%s", new Object[] {errorMessage, url, reply}));
                    }
                } else {
                    errorMessage = ("Неправильный код ответа = " + String.valueOf(responseCode));
                    AppLog.logError("MFRC", String.format("responseCode error=%s url=%s search_info=%s", new Object[] {errorMessage,url,queryLabel}));
                    AppLog.logResponseHeaders(con);
                }
            } catch (IOException ex) {
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("MFRC", String.format("exception sending %s url=%s", queryLabel, url), ex);
                errorMessage = ("Ошибка поиска" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер") );
            }
            finally {
                ListenerRegistry.unregister(accountId);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty errorMessage means success; any other text is shown as a long toast and the
            // results are not used.
            if (isActivityAlive()) {
                if (errorMessage.length() == 0) {
                    if (owner != null) {
                        owner.showSearchResults(results);
                    }
                } else {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }

            }
        }

        /**
         * Parses the JSON reply into rows. Returns the server's error field when set, a no-data
         * text when data is missing or numfound is zero or less, a format text on any exception,
         * and an empty string otherwise.
         */
        public String parseResponse(String text) {
            try {
                results.clear();
                JSONObject root = new JSONObject(text);
                String error = JsonUtils.optString(root, "error", "");
                if (error.length() > 0) {
                    return error;
                } else {
                    JSONArray arr = JsonUtils.optJSONArray(root, "data", (JSONArray)null);
                    int numFound = JsonUtils.optInt(root, "numfound", 0);
                    if (arr != null && numFound > 0) {
                        int i;
                        for(i = 0; i < arr.length(); ++i) {
                            Object obj = arr.get(i);
                            if (obj instanceof JSONObject) {
                                JSONObject item = (JSONObject)obj;
                                String name = JsonUtils.optString(item, "name", "");
                                String description = JsonUtils.optString(item, "subname", "");
                                String icon = JsonUtils.optString(item, "avatar", "");
                                String hyperId = JsonUtils.optString(item, "id", "");
                                String countStr = JsonUtils.optString(item, "numFound", "");
                                String forumStr = JsonUtils.optString(item, "forum", "");
                                int forumId = -1;
                                int typeId = -1;
                                if (forumStr.length() > 0) {
                                    // plain forum entries are of type 9
                                    typeId = 9;
                                    // A forum value that does not parse gives -1, and the row is
                                    // skipped below.
                                    forumId = TextUtils2.parseInt(forumStr, -1);
                                } else {
                                    // Without a forum value, the id field is split into type and
                                    // forum id by Element.parseHyperId.
                                    SessionManager.IntPair idPair = Element.parseHyperId(hyperId);
                                    forumId = idPair.minor;
                                    typeId = idPair.major;
                                }

                                TextUtils2.parseInt(countStr, -1);
                                // Rows with a negative forum id or type are left out.
                                if (forumId >= 0 && typeId >= 0) {
                                    ApplicationItem2 sr = new ApplicationItem2(null, forumId, typeId, name, description, icon);
                                    results.add(sr);
                                }
                            }
                        }

                        // More pages exist when numfound exceeds the page size of 30. The next
                        // offset is the number of rows kept, so skipped rows lower it; numfound 75
                        // with 30 rows kept gives offset 30.
                        if (numFound > 30) {
                            ApplicationItem2 more = new ApplicationItem2(null, -1, -1, "", "", "");
                            more.isLoadMore = true;
                            more.loadMoreOffset = results.size();
                            more.loadMoreQuery = query;
                            results.add(more);
                        }

                        return "";
                    } else {
                        return "Нет данных";
                    }
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("MFRC", "error parseResponse()=" + text, ex);
                return "Неправильный формат ответа";
            }
        }
    }

    /**
     * Fetches a later page at a given offset and passes it, with its request id, to
     * onSearchFinished.
     */
    public static class SearchTask extends BaseTask {
        private BaseActivity activity;
        private ManageForumsView owner;
        private String title = "";
        private String errorMessage = "";
        private String queryLabel = "";
        private String query = "";
        private int offset = 0;
        private ArrayList<ApplicationItem2> results = new ArrayList<ApplicationItem2>();
        private String accountId = null;
        /**
         * Id from newRequestId; it is removed from pendingRequests on both success and error,
         * otherwise load-more would stay blocked.
         */
        private String requestId = null;

        public SearchTask(String title, String queryLabel, BaseActivity activity, String query, ManageForumsView owner, int offset, String requestId) {
            this.title = title;
            this.queryLabel = queryLabel;
            this.activity = activity;
            this.query = query;
            this.owner = owner;
            if (owner != null && owner.activity != null) {
                accountId = owner.activity.getAccountId();
            }

            this.offset = offset;
            this.requestId = requestId;
        }

        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            results.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isActivityAlive()) {
                return null;
            }
            ListenerRegistry.register(accountId);
            String sUrl = "";
            try {
                // The URL is built inside the try so that a malformed result is caught as an
                // IOException and logged with what was built so far.
                sUrl = AppConfig.getSearchUrl();
                sUrl = SessionManager.fillTemplate(sUrl);
                // Rebuilds the parameters with the stored offset, so the page is scoped to
                // whichever group is active when this request runs.
                String params2 = buildSearchParams(query, offset);
                sUrl = sUrl + params2;
                URL url = new URL(sUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(con);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String reply = TextUtils2.readStreamAsString(con.getInputStream());
                    errorMessage = parseResponse(reply);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        AppLog.logError("MFRC", String.format("parse error=%s url=%s text=%s", new Object[] {errorMessage, sUrl, reply}));
                    }
                } else {
                    errorMessage = ("Неправильный код ответа = " + String.valueOf(responseCode));
                    AppLog.logError("MFRC", String.format("responseCode error=%s url=%s search_info=%s", new Object[] {errorMessage,sUrl,queryLabel}));
                    AppLog.logResponseHeaders(con);
                }
            } catch (IOException ex) {
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("MFRC", String.format("exception sending %s url=%s", queryLabel, sUrl), ex);
                errorMessage = ("Ошибка поиска" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер"));
            }
            finally {
                ListenerRegistry.unregister(accountId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isActivityAlive()) {
                if (errorMessage.length() == 0) {
                    if (owner != null) {
                        // onSearchFinished removes the id from pendingRequests as it accepts the
                        // page.
                        owner.onSearchFinished(results, requestId);
                    }
                } else {
                    if (owner != null) {
                        // On error the id is removed here so that load-more clicks are accepted
                        // again.
                        owner.pendingRequests.remove(requestId);
                    }
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }

            }
        }

        /**
         * Same parsing rules as LoadForumsTask.parseResponse; only the load-more offset is
         * computed differently.
         */
        public String parseResponse(String text) {
            try {
                results.clear();
                JSONObject root = new JSONObject(text);
                String error = JsonUtils.optString(root, "error", "");
                if (error.length() > 0) {
                    return error;
                } else {
                    JSONArray arr = JsonUtils.optJSONArray(root, "data", (JSONArray)null);
                    int numFound = JsonUtils.optInt(root, "numfound", 0);
                    if (arr != null && numFound > 0) {
                        int i;
                        for(i = 0; i < arr.length(); ++i) {
                            Object obj = arr.get(i);
                            if (obj instanceof JSONObject) {
                                JSONObject item = (JSONObject)obj;
                                String name = JsonUtils.optString(item, "name", "");
                                String description = JsonUtils.optString(item, "subname", "");
                                String link = JsonUtils.optString(item, "avatar", "");
                                String hyperId = JsonUtils.optString(item, "id", "");
                                String countStr = JsonUtils.optString(item, "numFound", "");
                                String forumStr = JsonUtils.optString(item, "forum", "");
                                int forumId = -1;
                                int typeId = -1;
                                if (forumStr.length() > 0) {
                                    // plain forum entries are of type 9
                                    typeId = 9;
                                    forumId = TextUtils2.parseInt(forumStr, -1);
                                } else {
                                    SessionManager.IntPair idPair = Element.parseHyperId(hyperId);
                                    forumId = idPair.minor;
                                    typeId = idPair.major;
                                }

                                TextUtils2.parseInt(countStr, -1);
                                if (forumId >= 0 && typeId >= 0) {
                                    ApplicationItem2 sr = new ApplicationItem2(null, forumId, typeId, name, description,link);
                                    results.add(sr);
                                }
                            }
                        }

                        // The next offset adds the rows kept on this page to the page's start.
                        // Example: offset 30 with 30 rows kept and numfound 75 gives 60 and a
                        // load-more row; at offset 60 with 15 kept it gives 75, which is not above
                        // 75, so no row is added.
                        int nextOffset = offset + results.size();
                        if (numFound > nextOffset) {
                            ApplicationItem2 more = new ApplicationItem2(null, -1, -1, "", "", "");
                            more.isLoadMore = true;
                            more.loadMoreOffset = nextOffset;
                            more.loadMoreQuery = query;
                            results.add(more);
                        }

                        return "";
                    } else {
                        return "Нет данных";
                    }
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("MFRC", "error parseResponse()=" + text, ex);
                return "Неправильный формат ответа";
            }
        }
    }
}
