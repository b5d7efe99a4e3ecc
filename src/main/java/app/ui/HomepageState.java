/*
 * Keeps process-wide static state for a home page shown before sign-in, and fills it from one HTTP
 * GET keyed by a minitel value. loadContent resolves the minitel once, caches it, and queues a
 * Runnable that starts an UnauthorizedContentTask. That task's doInBackground fetches and parses
 * the JSON into its own fields, and onPostExecute copies them into the statics, refills the shared
 * lists in place and posts event 185. isAvailable, needsRefresh and the getters read that state
 * afterwards, and reset clears most of it between sessions. The nested Homepage and HomepageLink
 * classes hold the parsed page layout and link entries.
 */
package app.ui;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Element;
import app.model.ElementFactory;
import app.model.Forum;
import app.sections.SectionSeeder;
import app.session.SessionManager;
import app.text.TextUtils2;

public class HomepageState {

    /**
     * Channels parsed from the response's user_channels object. getAuthorizedChannels hands out
     * this same list, and onPostExecute refills it in place, so callers holding the reference see
     * each new result.
     */
    private static ArrayList<Forum> authorizedChannels = new ArrayList<Forum>();
    /**
     * Same as the channel list, but filled from user_services and returned by getServiceChannels.
     */
    private static ArrayList<Forum> serviceChannels = new ArrayList<Forum>();

    /**
     * Parsed home page, or null when the response asked for none or its settings could not produce
     * one; hasHomepage tests exactly this.
     */
    private static Homepage homepage = null;
    /**
     * Application name from the pwa block. reset does not clear it, so it lasts until the next
     * completed fetch overwrites it.
     */
    private static String appName = null;
    /**
     * Key from the response's auk field; buildAuthToken produces a token only while it is
     * non-empty.
     */
    private static String authKey = null;
    /**
     * Menu links parsed from menu_extra_links. Each completed fetch replaces them in place, and
     * the list is left empty when the response has none.
     */
    private static ArrayList<HomepageLink> extraLinks = new ArrayList<HomepageLink>();


    /**
     * True from the moment loadContent queues a fetch until onPostExecute runs. While it is true,
     * further loadContent calls return at once.
     */
    private static boolean minitelLoading = false;
    /**
     * Set when no minitel can be found. While it is true loadContent does nothing, and only reset
     * clears it.
     */
    private static boolean contentFailed = false;

    /**
     * Time in milliseconds of the last fetch that finished without a request error message. 0
     * means none yet, which needsRefresh treats specially.
     */
    private static long lastFetchTime = 0;
    /**
     * Cached minitel used to build the request. Once resolved it is reused by later loads, and
     * reset leaves it as it is.
     */
    private static String minitel = null;
    /**
     * Copied from the response's enable_unauthorized_view flag; isAvailable returns false whenever
     * this is false.
     */
    private static boolean unauthorizedViewEnabled = false;
    /**
     * Task currently running: fetchRunnable sets it and onPostExecute clears it. A non-null value
     * makes loadContent return early.
     */
    private static UnauthorizedContentTask fetchTask = null;

    /**
     * Built on the first load that has a minitel and reused afterwards. It reads the static
     * minitel when it runs, not when it is queued.
     */
    private static Runnable fetchRunnable = null;

    /**
     * Error code paired with errorMessage. -1 with a null message is the no-error state that
     * clearError restores.
     */
    private static int errorCode = -1;
    private static String errorMessage = null;

    /**
     * Clears fetched content and the failure flag so the next loadContent starts over. minitel,
     * appName, extraLinks and the error pair are left untouched.
     */
    public static void reset() {
        lastFetchTime = 0;
        unauthorizedViewEnabled = false;
        homepage = null;
        authKey = null;
        contentFailed = false;
        authorizedChannels.clear();
        serviceChannels.clear();
    }

    public static boolean hasServiceChannels() {
        return serviceChannels.size() > 0;
    }

    public static boolean hasAuthorizedChannels() {
        return authorizedChannels.size() > 0;
    }

    public static boolean hasHomepage() {
        return homepage != null;
    }

    /**
     * Reports whether the pre-sign-in content can be shown. It is never shown for the special
     * section type. Otherwise it is shown only when the response enabled the unauthorized view and
     * delivered at least one of a home page, a channel or a service. For example,
     * enable_unauthorized_view true with an empty result yields false.
     */
    public static boolean isAvailable() {
        boolean result;

        if (SectionSeeder.isSpecialType() == true) {
            return false;
        }

        result = unauthorizedViewEnabled;

        if (result == true) {
            result = hasHomepage() == true || hasAuthorizedChannels() == true || hasServiceChannels() == true;
        }

        // Obtains the DbHelper singleton only when channels will be shown; the returned instance
        // is not kept.
        if (result == true && hasAuthorizedChannels() == true) {
            DbHelper.getInstance();
        }

        return result;
    }

    /**
     * An error counts only when the code is zero or above and the message is not blank. So
     * setError(-1, text) leaves hasError false, and so does a blank message with any code.
     */
    public static boolean hasError() {
        boolean result = false;

        if (errorCode >= 0 && TextUtils2.isBlank(errorMessage) == false) {
            result = true;
        }

        return result;
    }

    public static void clearError() {
        errorCode = -1;
        errorMessage = null;
    }

    public static void setError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    public static HomepageState.Homepage getHomepage() {
        return homepage;
    }

    /**
     * Returns the live shared list, not a copy, so its contents change when a fetch completes.
     */
    public static ArrayList<HomepageState.HomepageLink> getExtraLinks() {
        return extraLinks;
    }

    public static boolean isLoading() {
        return minitelLoading;
    }

    /**
     * Starts a fetch with no delay; see loadContent.
     */
    public static void load() {
        loadContent(false);
    }

    /**
     * Queues a background fetch unless one is already pending or running, or an earlier failure to
     * find a minitel blocks it. With delay true the job goes through JobQueue.enqueueDelayed with
     * 5000 instead of JobQueue.enqueue.
     */
    public static void loadContent(boolean delay) {
        AppLog.logWarning("GUAC", "start");
        // Both flags must be clear: a queued or running fetch sets minitelLoading, and a missing
        // minitel sets contentFailed until reset.
        if (minitelLoading == false && contentFailed == false) {
            // A task that has started but not yet published its result also blocks a second one.
            if (fetchTask != null) {
                return;
            }

            // Resolves the minitel only the first time. It uses the brand title when the custom
            // flag is set. Otherwise it takes the current element's value, falling back to the
            // root group when there is no current element.
            if (minitel == null) {
                if (SectionSeeder.customFlag) {
                    minitel = SectionSeeder.brandTitle;
                } else {
                    Element element = ApiClient.getCurrentElement();
                    if (element == null) {
                        element = SectionSeeder.getRootGroup();
                    }
                    if (element != null) {
                        minitel = element.getMinitel();
                    }
                }
            }

            // Only a non-empty minitel starts a fetch; null or empty falls through to the failure
            // branch below.
            if (minitel != null && minitel.length() != 0) {
                minitelLoading = true;
                contentFailed = false;

                // Created once, so later loads requeue the same Runnable.
                if (fetchRunnable == null) {
                    fetchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Checked again at run time because the job may run later than it was
                            // queued, especially on the delayed path.
                            if (minitel != null) {
                                fetchTask = new UnauthorizedContentTask(minitel);
                                fetchTask.execute();
                            }
                        }
                    };
                }

                if (delay == false) {
                    JobQueue.enqueue(fetchRunnable);
                } else {
                    JobQueue.enqueueDelayed(fetchRunnable, 5000);
                }
            }
            else {
                // Without a minitel no request can be built. So the shared content is cleared,
                // contentFailed blocks further loads, and the event that a completed fetch posts
                // is sent anyway, so listeners still learn of the outcome.
                AppLog.logWarning("GUAC", "!no minitel!");
                minitelLoading = false;
                contentFailed = true;
                unauthorizedViewEnabled = false;
                authKey = null;
                lastFetchTime = 0;
                authorizedChannels.clear();
                serviceChannels.clear();

                EventBus.postEvent(185);
            }
        }
    }

    /**
     * Returns true for the special section type. Otherwise it returns false when nothing has been
     * fetched yet (lastFetchTime 0) or the content is available. It returns true only when an
     * earlier fetch succeeded but left nothing showable.
     */
    public static boolean needsRefresh() {
        boolean result = true;

        if (SectionSeeder.isSpecialType() == true) {
            result = true;
        }
        else if (lastFetchTime <= 0 || isAvailable() == true) {
            result = false;
        }

        return result;
    }

    /**
     * Falls back to the same fixed default title that Homepage.getTitle uses for a blank title, so
     * callers get a non-null string either way.
     */
    public static String getHomepageTitle() {
        return HomepageState.hasHomepage() == true ? HomepageState.getHomepage().getTitle() : "Домашняя страница";
    }

    public static String getAppName() {
        return appName;
    }

    public static ArrayList<Forum> getAuthorizedChannels() {
        return authorizedChannels;
    }

    /**
     * Returns null unless hasError holds; otherwise it passes the code and message to
     * SessionManager.buildAuthToken and returns its result.
     */
    public static String getErrorText() {
        String res = null;

        if (HomepageState.hasError() == true) {
            res = SessionManager.buildAuthToken(errorCode, errorMessage);
        }

        return res;
    }

    public static ArrayList<Forum> getServiceChannels() {
        return serviceChannels;
    }

    /**
     * Returns null while authKey is null or empty. Otherwise it passes an app name and the key to
     * SessionManager.buildPseudoAuthToken.
     */
    public static String buildAuthToken() {
        String res = null;

        if (authKey != null && authKey.length() != 0) {
            // The app name is a fixed string with its "org.example." prefix removed, so it is
            // never empty and the check below always passes.
            String  appname = "org.example.app_000000000000".replace("org.example.", "");
            if (appname != null && appname.length() != 0) {
                res = SessionManager.buildPseudoAuthToken(appname, authKey);
            }
        }

        return res;
    }

    /**
     * Parsed home page settings: either a list of links with an optional background image, or a
     * single URL, plus an optional start page and title. The enclosing class's parser sets the
     * private fields directly, which Java allows for nested classes, so there are no setters.
     */
    public static class Homepage {
        /**
         * Value parseType returns for any unrecognized name; the parser builds no page for it.
         */
        private static final int TYPE_UNKNOWN = -1;
        private static final int TYPE_LINKS = 0;
        private static final int TYPE_URL = 1;

        private int type;
        private String url;
        private String startPage;
        private ArrayList<HomepageState.HomepageLink> links;
        private String bgImage;
        private String title;

        /**
         * Starts with TYPE_UNKNOWN and every value null; a page built by the parser always has its
         * type set afterwards.
         */
        public Homepage() {
            this.type = HomepageState.Homepage.TYPE_UNKNOWN;
            this.url = null;
            this.startPage = null;
            this.links = null;
            this.bgImage = null;
            this.title = null;
        }

        /**
         * Maps the type name case-insensitively: "URL" and "url" give TYPE_URL, "Links" gives
         * TYPE_LINKS, and null or any other text gives TYPE_UNKNOWN.
         */
        public static int parseType(String d) {
            int res = HomepageState.Homepage.TYPE_UNKNOWN;

            if (d != null) {
                String lower = d.toLowerCase();
                if (lower.equals("url")) {
                    res = HomepageState.Homepage.TYPE_URL;
                }
                else if (lower.equals("links")) {
                    res = HomepageState.Homepage.TYPE_LINKS;
                }
            }

            return res;
        }

        public String getBgImage() {
            return bgImage;
        }

        /**
         * Never returns a blank title: a null or blank title, as TextUtils2.isBlank decides, is
         * replaced by the fixed default.
         */
        public String getTitle() {
            String result = title;
            if (TextUtils2.isBlank(title)==true) {
                result = "Домашняя страница";
            }
            return result;
        }

        /**
         * Null for a URL page; for a links page built by the parser it holds at least one entry.
         */
        public ArrayList<HomepageState.HomepageLink> getLinks() {
            return links;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getStartPage() {
            return startPage;
        }
    }

    /**
     * One link in the home page grid or the extra menu. It carries an id used for ordering, a
     * target href, a display title, whether the link opens inside the app, and a visibility level.
     */
    public static class HomepageLink {
        /**
         * Visibility levels. isVisible treats 3 and above as shown in both states, and treats 0,
         * which parseVisibility returns for unknown text, as hidden in both.
         */
        public static final int VISIBILITY_UNAUTHORIZED_ONLY = 1;
        public static final int VISIBILITY_AUTHORIZED_ONLY = 2;
        public static final int VISIBILITY_BOTH = 3;

        public ArrayList<HomepageState.HomepageLink> children;
        public ArrayList<HomepageState.HomepageLink> extraChildren;
        public String id;
        public String href;
        public String title;
        public boolean openInApp;
        public int visibility;

        /**
         * The single-letter parameters map in order to href, title, openInApp and visibility; both
         * child lists start null.
         */
        public HomepageLink(String id, String h, String n, boolean oia, int v) {
            this.children = null;
            this.extraChildren = null;
            this.id = id;
            this.href = h;
            this.title = n;
            this.openInApp = oia;
            this.visibility = v;
        }

        /**
         * Turns the menu's show text into a level. The empty string, which the parser passes when
         * show is absent, means VISIBILITY_BOTH. "authorized" and "unauthorized" in any case map
         * to their own levels. null and any other text give 0.
         */
        public static int parseVisibility(String d) {
            int res = 0;

            if (d != null) {
                if (d.equals("")) {
                    res = HomepageState.HomepageLink.VISIBILITY_BOTH;
                } else {
                    d = d.toLowerCase();
                    if (d.equals("authorized")) {
                        res = HomepageState.HomepageLink.VISIBILITY_AUTHORIZED_ONLY;
                    } else if (d.equals("unauthorized")) {
                        res = HomepageState.HomepageLink.VISIBILITY_UNAUTHORIZED_ONLY;
                    }
                }
            }

            return res;
        }

        /**
         * Worked cases: level 1 is visible only when unauth is true, level 2 only when it is
         * false, level 3 in both states, and 0 in neither.
         */
        public boolean isVisible(boolean unauth) {
            boolean res = false;

            if (unauth == true) {
                res = visibility == HomepageState.HomepageLink.VISIBILITY_UNAUTHORIZED_ONLY || visibility > HomepageState.HomepageLink.VISIBILITY_AUTHORIZED_ONLY;
            } else {
                res = visibility >= HomepageState.HomepageLink.VISIBILITY_AUTHORIZED_ONLY;
            }

            return res;
        }

        /**
         * Two links are equal when openInApp, href and title match. id, visibility and the child
         * lists are not compared, so the same link at another position still counts as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HomepageState.HomepageLink link = (HomepageState.HomepageLink) o;

            if (link.openInApp != openInApp) return false;
            if (!TextUtils2.stringsEqual(href, link.href)) return false;
            if (!TextUtils2.stringsEqual(title, link.title)) return false;
            return true;
        }
    }

    /**
     * Fetches the pre-sign-in content for one minitel in the background. Parsed values go into the
     * task's own fields, and onPostExecute copies all of them into the shared static state at
     * once, including defaults for anything the response lacked.
     */
    public static class UnauthorizedContentTask extends BaseTask {
        private String minitel;
        /**
         * Stays false unless the pwa block enables the unauthorized view.
         */
        private boolean unauthorizedViewEnabledResult;
        private HomepageState.Homepage resultHomepage;
        private String resultAppName;
        private String authKey;
        private ArrayList<Forum> channels;
        private ArrayList<Forum> services;
        /**
         * Stays null when no extra menu links were parsed; onPostExecute then leaves the shared
         * list empty.
         */
        private ArrayList<HomepageState.HomepageLink> resultExtraLinks;
        /**
         * User-facing message set only by request failures in doInBackground; parse failures leave
         * it null.
         */
        private String error;

        public UnauthorizedContentTask(String minitels) {
            this.unauthorizedViewEnabledResult = false;
            this.resultHomepage = null;
            this.resultAppName = null;
            this.authKey = null;
            this.channels = new ArrayList<Forum>();
            this.services = new ArrayList<Forum>();
            this.resultExtraLinks = null;

            this.minitel = minitels;
        }

        /**
         * Builds a Forum from one channel entry, returning null when the entry is null or has no
         * minitel. The title comes from title and is replaced by names["1"] when present.
         * names["2"] becomes the second name, and url falls back to start_url.
         */
        private Forum parseChannel(JSONObject json) {
            Forum res = null;

            if (json != null) {
                String minitel = JsonUtils.getString(json, "minitel", null);

                if (minitel != null) {
                    Forum  d = new Forum();
                    String title;
                    String photo;
                    String url;

                    d.setMinitel(minitel);

                    photo = JsonUtils.getString(json, "photo", null);
                    d.setPhoto(photo);

                    title = JsonUtils.getString(json, "title", null);
                    d.setTitle(title);

                    JSONObject names = JsonUtils.getObject(json, "names", null);
                    String name1 = null;
                    String name2 = null;
                    String name0 = null;
                    if (names != null) {
                        name0 = JsonUtils.getString(names, "1", null);
                        if (name0 != null) {
                            d.setTitle(name0);
                        }

                        name1 = name0;

                        name2 = JsonUtils.getString(names, "2", null);
                        d.setSecondName(name2);
                    }

                    url = JsonUtils.getString(json, "url", null);
                    if (url == null) {
                        url = JsonUtils.getString(json, "start_url", null);
                    }

                    // When the Forum reports a non-negative element type and id, the matching
                    // existing element gets the photo, the plain title and the name properties.
                    // name0 and name1 hold the same value.
                    if (d.getElementId() >= 0 && d.getElementType() >= 0) {
                        Element element = ElementFactory.findElement(d.getElementType(), d.getElementId());

                        if (element != null) {
                            element.setDefaultAvatar(photo);
                            element.setTitle(title);
                            element.setProperty("name0", name0);
                            element.setProperty("name1", name1);
                            element.setProperty("name2", name2);
                        }
                    }

                    d.setUrl(url);

                    res = d;
                }
            }

            return res;
        }

        /**
         * Parses the response into the task fields. Any exception stops parsing at that point and
         * is swallowed, leaving whatever was already collected. This includes org.json's
         * JSONException from malformed text or from a keyed entry that is not an object.
         */
        private void parseResponse(String response) {
            JSONObject data;

            if (response != null && response.length() != 0) {
                try {
                    data = new JSONObject(response);

                    // Only a true status is parsed; otherwise the error field, or "(empty)" when
                    // it is absent, is logged.
                    if (JsonUtils.getBoolean(data, "status", false) == true) {
                        JSONObject result = JsonUtils.getObject(data, "result", null);

                        if (result != null) {
                            this.authKey = JsonUtils.getString(result, "auk", null);

                            // Entries are taken in the order JSONObject.keys() yields, which
                            // org.json does not tie to the order in the text, and the keys
                            // themselves are dropped.
                            JSONObject channels = JsonUtils.getObject(result, "user_channels", null);
                            if (channels != null) {
                                Iterator<String> keys;

                                keys = channels.keys();

                                if (keys != null) {
                                    while(keys.hasNext() == true) {
                                        String key = keys.next();

                                        if (key != null) {
                                            // getJSONObject throws for a value that is not an
                                            // object, which ends the whole parse through the outer
                                            // catch.
                                            JSONObject json = channels.getJSONObject(key);
                                            Forum  d = parseChannel(json);

                                            if (d != null) {
                                                this.channels.add(d);
                                            }
                                        }
                                    }
                                }
                            }

                            JSONObject services = JsonUtils.getObject(result, "user_services", null);
                            if (services != null) {
                                Iterator<String> keys;

                                keys = services.keys();

                                if (keys != null) {
                                    while(keys.hasNext() == true) {
                                        String key = keys.next();

                                        if (key != null) {
                                            JSONObject json = services.getJSONObject(key);
                                            Forum  d = parseChannel(json);

                                            if (d != null) {
                                                this.services.add(d);
                                            }
                                        }
                                    }
                                }
                            }

                            // The pwa block carries the app name, the unauthorized-view switch,
                            // the home page settings and, further down, the extra menu links.
                            JSONObject pwa = JsonUtils.getObject(result, "pwa", null);
                            if (pwa != null) {
                                this.resultAppName = JsonUtils.getString(pwa, "application_name", null);

                                // The flag is stored and tested in one step; the home page is
                                // parsed only when both this flag and use_homepage are true.
                                if ((this.unauthorizedViewEnabledResult = JsonUtils.getBoolean(pwa, "enable_unauthorized_view", false)) == true) {
                                    if (JsonUtils.getBoolean(pwa, "use_homepage", false) == true) {
                                        HomepageState.Homepage homepage = null;
                                        int homepageType;
                                        String homepage_url;
                                        String start_page = null;
                                        String homepage_title = null;

                                        // An unknown type (-1) skips the switch and leaves
                                        // homepage null, so start_page and homepage_title are read
                                        // only for a known type.
                                        homepageType = HomepageState.Homepage.parseType(JsonUtils.getString(pwa, "homepage_type", null));
                                        if (homepageType >= 0) {
                                            switch (homepageType) {
                                                case HomepageState.Homepage.TYPE_LINKS:
                                                    {
                                                        JSONArray linksArray;

                                                        // homepage_links may be an object keyed by ids or an
                                                        // array; the object form is tried first.
                                                        String bg_image = JsonUtils.getString(pwa, "bg_image", null);

                                                        JSONObject links = JsonUtils.getObject(pwa, "homepage_links", null);
                                                        ArrayList<HomepageState.HomepageLink> linksList = new ArrayList<HomepageState.HomepageLink>();

                                                        if (links != null) {
                                                            Iterator<String> keys;

                                                            keys = links.keys();
                                                            if (keys != null) {
                                                                while(keys.hasNext() == true) {
                                                                    String key = keys.next();
                                                                    if (key!=null) {
                                                                        JSONObject json = links.getJSONObject(key);
                                                                        if (json!=null) {
                                                                            String href;
                                                                            String name;
                                                                            boolean openInApp;
                                                                            int visibility;

                                                                            href = JsonUtils.getString(json, "href", null);
                                                                            if (href!=null) {
                                                                                name = JsonUtils.getString(json, "name", null);
                                                                                // open_in_app counts as true only for the integer 1;
                                                                                // when it is absent the default -1 makes it false.
                                                                                openInApp = JsonUtils.getInt(json, "open_in_app", -1) == 1;
                                                                                // Unlike the extra menu links, the level here is
                                                                                // read as an integer and not passed through
                                                                                // parseVisibility; it defaults to VISIBILITY_BOTH.
                                                                                visibility = JsonUtils.getInt(json, "link_visibility", HomepageState.HomepageLink.VISIBILITY_BOTH);
                                                                                if (name != null) {
                                                                                    // The object key becomes the link id, which the
                                                                                    // comparator uses for ordering.
                                                                                    HomepageState.HomepageLink hl = new HomepageState.HomepageLink(key, href, name, openInApp, visibility);
                                                                                    linksList.add(hl);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            if (linksList.size() > 0) {
                                                                // Sorting by numeric key gives a defined order that
                                                                // keys() does not.
                                                                Collections.sort(linksList, new HomepageLinkComparator());
                                                            }
                                                        } else if ((linksArray = JsonUtils.getArray(pwa,"homepage_links", null)) != null) {
                                                            int i;
                                                            for (i = 0; i < linksArray.length(); i++) {
                                                                try {
                                                                    JSONObject json= linksArray.getJSONObject(i);
                                                                    if (json!=null) {
                                                                        String href;
                                                                        String name;
                                                                        boolean openInApp;
                                                                        int visibility;

                                                                        href = JsonUtils.getString(json, "href", null);
                                                                        if (href!=null) {
                                                                            name = JsonUtils.getString(json, "name", null);
                                                                            openInApp = JsonUtils.getInt(json, "open_in_app", -1) == 1;
                                                                            try {
                                                                                visibility = JsonUtils.getInt(json, "link_visibility", HomepageState.HomepageLink.VISIBILITY_BOTH);
                                                                                if (name!=null) {
                                                                                    HomepageState.HomepageLink hl = new HomepageState.HomepageLink(String.valueOf(i), href, name, openInApp, visibility);
                                                                                    linksList.add(hl);
                                                                                }
                                                                            } catch (Exception ex) {
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                catch (Exception ex) {
                                                                }
                                                            }
                                                        }

                                                        // A links page is created only when at least one
                                                        // link has both href and name; otherwise homepage
                                                        // stays null.
                                                        if (linksList.size() > 0) {
                                                            homepage = new HomepageState.Homepage();
                                                            homepage.type = HomepageState.Homepage.TYPE_LINKS;
                                                            homepage.links = new ArrayList<HomepageState.HomepageLink>();
                                                            homepage.links.addAll(linksList);
                                                            homepage.bgImage = bg_image;
                                                        }
                                                    }
                                                    break;

                                                case HomepageState.Homepage.TYPE_URL:
                                                    // A URL page needs homepage_url; without it no page
                                                    // is created.
                                                    homepage_url = JsonUtils.getString(pwa, "homepage_url", null);
                                                    if (homepage_url != null) {
                                                        homepage = new HomepageState.Homepage();
                                                        homepage.type = HomepageState.Homepage.TYPE_URL;
                                                        homepage.url = homepage_url;
                                                    }
                                                    break;
                                            }

                                            // Read for any known type, but applied only when a
                                            // page was actually built.
                                            start_page = JsonUtils.getString(pwa, "start_page", null);
                                            homepage_title = JsonUtils.getString(pwa, "homepage_title", null);
                                        }

                                        if (homepage != null) {
                                            homepage.startPage = start_page;
                                            homepage.title = homepage_title;
                                        }

                                        this.resultHomepage = homepage;
                                    }
                                }
                            }

                            // Extra menu links follow the same object-or-array pattern as the home
                            // page links, and they are read whether or not the unauthorized view
                            // is enabled. Visibility comes from the show text through
                            // parseVisibility, so an absent show means both states.
                            JSONObject extraLinks = JsonUtils.getObject(pwa, "menu_extra_links", null);
                            ArrayList<HomepageState.HomepageLink> extraLinksList = new ArrayList<HomepageState.HomepageLink>();

                            if (extraLinks != null) {
                                Iterator<String> keys;

                                keys = extraLinks.keys();
                                if (keys != null) {
                                    while(keys.hasNext() == true) {
                                        String key = keys.next();
                                        if (key!=null) {
                                            JSONObject json = extraLinks.getJSONObject(key);
                                            if (json!=null) {
                                                String href;
                                                String name;
                                                boolean openInApp;

                                                href = JsonUtils.getString(json, "href", null);
                                                if (href!=null) {
                                                    name = JsonUtils.getString(json, "name", null);
                                                    openInApp = JsonUtils.getInt(json, "open_in_app", -1) == 1;
                                                    int visibility = HomepageState.HomepageLink.parseVisibility(JsonUtils.getString(json, "show", ""));

                                                    if (name != null) {
                                                        HomepageState.HomepageLink hl = new HomepageState.HomepageLink(key, href, name, openInApp, visibility);
                                                        extraLinksList.add(hl);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if (extraLinksList.size() > 0) {
                                    Collections.sort(extraLinksList, new HomepageLinkComparator());
                                }
                            } else {
                                // Array form: indexes become ids, array order is kept, and bad
                                // items are skipped one by one.
                                JSONArray linksArray = JsonUtils.getArray(pwa, "menu_extra_links", null);

                                if (linksArray != null) {
                                    int i;
                                    for (i = 0; i < linksArray.length(); i++) {
                                        try {
                                            JSONObject json= linksArray.getJSONObject(i);
                                            if (json!=null) {
                                                try {
                                                    String href;
                                                    String name;

                                                    href = JsonUtils.getString(json, "href", null);
                                                    if (href!=null) {
                                                        name = JsonUtils.getString(json, "name", null);
                                                        boolean openInApp = JsonUtils.getInt(json, "open_in_app", -1) == 1;
                                                        int visibility = HomepageState.HomepageLink.parseVisibility(JsonUtils.getString(json, "show", ""));

                                                        if (name!=null) {
                                                            HomepageState.HomepageLink hl = new HomepageState.HomepageLink(String.valueOf(i), href, name, openInApp, visibility);
                                                            extraLinksList.add(hl);
                                                        }
                                                    }
                                                } catch(Exception ex) {
                                                }
                                            }
                                        } catch(Exception ex) {
                                        }
                                    }
                                }
                            }

                            // The task field stays null when nothing was parsed, which
                            // onPostExecute treats as an empty menu.
                            if (extraLinksList.size() > 0) {
                                this.resultExtraLinks = new ArrayList<HomepageState.HomepageLink>();
                                this.resultExtraLinks.addAll(extraLinksList);
                            }
                        }
                    }
                    else {
                        String errorText = JsonUtils.getString(data, "error", "(empty)");
                        AppLog.logError("UCC", String.format("status not true reason=\"%s\"", errorText));
                    }
                } catch(Exception e2) {
                }
            }
        }

        /**
         * Fills the URL template from AppConfig with the minitel and the sanitized section name,
         * then sends a GET. It parses the body only for HTTP 200 with a non-empty body. Without a
         * minitel or a template it returns at once with error still null.
         */
        @Override
        protected Void doInBackground(Void... paramVarArgs) {
            URL url = null;
            String urlPlain = "";
            HttpURLConnection httpConn = null;
            String response = null;
            Void result = null;

            if (this.minitel != null && this.minitel.length() != 0) {
                urlPlain = AppConfig.getUnauthorizedContentUrl();
                if (urlPlain != null && urlPlain.length() != 0) {
                    // Both placeholders are replaced as plain text, with no URL encoding applied
                    // here.
                    urlPlain = urlPlain.replace("__CONTENT_MINITEL__", this.minitel);
                    urlPlain = urlPlain.replace("__APP_NAME__", SectionSeeder.sanitizedName());

                    try {
                        url = new URL(urlPlain);
                        httpConn = (HttpURLConnection) url.openConnection();

                        UserAgentHelper.applyUserAgent(httpConn);
                        httpConn.setRequestMethod("GET");
                        httpConn.setRequestProperty("charset", "utf-8");
                        httpConn.setUseCaches(false);

                        // getResponseCode sends the request; a network failure throws and ends in
                        // the catch below, which sets an error message.
                        int responseCode = httpConn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream inputS = httpConn.getInputStream();
                            response = TextUtils2.readStreamAsString(inputS);

                            AppLog.logWarning("GUAC", "response received");

                            if (response != null && response.length() != 0) {
                                parseResponse(response);
                                // Returning here skips the header logging that the failure paths
                                // reach.
                                return result;
                            }
                            else {
                                AppLog.logError("UCC", String.format("GetUnathorizedContentAsyncTask>no response, url=%s", urlPlain));
                                error = "Нет ответа от сервера";
                            }
                        }
                        else {
                            error = "Неправильный ответ от сервера";
                            AppLog.logError("UCC", String.format("GetUnathorizedContentAsyncTask>responseCode not ok=%d url=%s", responseCode, urlPlain));
                        }
                        // Reached only after a non-200 code or an empty body, and logs the headers
                        // for diagnosis.
                        AppLog.logResponseHeaders(httpConn);
                    } catch(Exception e) {
                        AppLog.logException(e);
                        AppLog.logError("UCC", String.format("GetUnathorizedContentAsyncTask doInBg except %s > %s", urlPlain, e.getMessage()));
                        error = "Ошибка выполнения запроса файла";
                    }
                }
            }

            return result;
        }

        /**
         * Publishes the task's results into the shared static state and clears the loading flags
         * so a new load can start. lastFetchTime advances only when no request error was recorded,
         * but the other values are copied either way. So a failed request replaces earlier content
         * with the task's defaults: view disabled, no home page and empty lists.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            minitelLoading = false;
            fetchTask = null;

            if (error == null || error.length() == 0) {
                lastFetchTime = System.currentTimeMillis();
            }

            unauthorizedViewEnabled = unauthorizedViewEnabledResult;
            homepage = resultHomepage;
            appName = resultAppName;
            HomepageState.authKey = this.authKey;

            if (authorizedChannels != null) {
                // The shared lists are refilled in place under their own locks rather than
                // replaced, so references returned by the getters keep showing the current data.
                synchronized (authorizedChannels) {
                    authorizedChannels.clear();
                    authorizedChannels.addAll(this.channels);
                }
            }

            if (serviceChannels != null) {
                synchronized (serviceChannels) {
                    serviceChannels.clear();
                    serviceChannels.addAll(this.services);
                }
            }

            if (extraLinks != null) {
                synchronized (extraLinks) {
                    extraLinks.clear();
                    if (resultExtraLinks != null) {
                        extraLinks.addAll(resultExtraLinks);
                    }
                }
            }

            AppLog.logWarning("GUAC", "RM_UNAUTH_RESULT_RECEIVED");
            // The same event loadContent posts when no minitel is found.
            EventBus.postEvent(185);
        }

        // Nulls last, then links with numeric ids in ascending order before the rest.
        private class HomepageLinkComparator implements Comparator<HomepageState.HomepageLink> {
            /**
             * Collections.sort is stable, so ties keep their input order. Non-null links come
             * before null ones, and links with a non-null id come before those without. Ids that
             * parse as integers come before those that do not, in ascending order. For ids "10",
             * "2" and "x" the result is "2", "10", "x", since 2 - 10 is negative; two non-numeric
             * ids compare as 0.
             */
            @Override
            public int compare(HomepageState.HomepageLink lhs, HomepageState.HomepageLink rhs) {
                int result = 0;

                if (lhs != null || rhs != null) {
                    if (lhs == null) {
                        result = 1;
                    }
                    else {
                        if (rhs == null) {
                            result = -1;
                        }
                        else {
                            if (lhs.id != null || rhs.id != null) {
                                if (rhs.id == null) {
                                    result = -1;
                                }
                                else {
                                    if (lhs.id == null) {
                                        result = 1;
                                    }
                                    else {
                                        // An id that does not parse comes back as -1, so an id of
                                        // "-1" sorts with the non-numeric ones.
                                        int lhsId = TextUtils2.parseIntOrDefault(lhs.id, -1);
                                        int rhsId = TextUtils2.parseIntOrDefault(rhs.id, -1);

                                        if (lhsId != -1 || rhsId != -1) {
                                            if (rhsId == -1) {
                                                result = -1;
                                            }
                                            else {
                                                if (lhsId == -1) {
                                                    result = 1;
                                                }
                                                else {
                                                    result = lhsId - rhsId;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return result;
            }
        }
    }
}
