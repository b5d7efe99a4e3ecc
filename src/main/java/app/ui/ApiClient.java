package app.ui;

import java.util.ArrayList;

import app.model.AccountManager;
import app.model.Element;
import app.sections.DatabaseHelper;
import app.sections.SectionSeeder;
import app.session.NetClient;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;

/** The logged-in user's app configuration: current group and the homepage settings (element RVS_HOMEPAGE). */
public class ApiClient {

    private static final String SETTINGS_ELEMENT = "RVS_HOMEPAGE";
    private static final String DEFAULT_TITLE = "Домашняя страница";

    private static boolean enabled = false;
    private static String type = "";
    private static String title = null;
    private static String appName = null;
    private static boolean tabsEnabled = true;
    private static ArrayList<HomepageState.HomepageLink> links = new ArrayList<HomepageState.HomepageLink>();

    private static String param(String key, String def) {
        try {
            String v = DatabaseHelper.extractParam(SETTINGS_ELEMENT, key, def);
            return v == null ? def : v.trim();
        } catch (Throwable t) {
            return def;
        }
    }

    private static int loadedDate = Integer.MIN_VALUE;

    /** Reads the settings again when the server changed the settings element. */
    public static void refresh() {
        int date;
        try {
            date = DatabaseHelper.getElementDate(SETTINGS_ELEMENT);
        } catch (Throwable t) {
            return;
        }
        if (date != loadedDate) {
            initialize();
            if (date > 0) {
                EventBus.postEvent(190); // the main screen lays its tabs out again (the start page came or changed)
            }
        }
    }

    /** Reads the homepage settings (at start; later reads follow changes of the settings element). */
    public static void initialize() {
        try {
            loadedDate = DatabaseHelper.getElementDate(SETTINGS_ELEMENT);
        } catch (Throwable t) {
            loadedDate = Integer.MIN_VALUE;
        }
        enabled = "1".equals(param("enabled", "0"));
        type = param("type", "").toLowerCase();
        title = param("title", "");
        appName = param("app", "");
        tabsEnabled = !"0".equals(param("tabs", "1"));
        links = parseLinks(param("links", ""));
    }

    /** links: "title|href" items separated by ';'. */
    private static ArrayList<HomepageState.HomepageLink> parseLinks(String spec) {
        ArrayList<HomepageState.HomepageLink> result = new ArrayList<HomepageState.HomepageLink>();
        if (spec == null || spec.length() == 0) {
            return result;
        }
        int n = 0;
        for (String item : spec.split(";")) {
            int bar = item.indexOf('|');
            if (bar <= 0 || bar == item.length() - 1) {
                continue;
            }
            String caption = item.substring(0, bar).trim();
            String href = item.substring(bar + 1).trim();
            result.add(new HomepageState.HomepageLink(String.valueOf(++n), href, caption, true,
                    HomepageState.HomepageLink.VISIBILITY_AUTHORIZED_ONLY));
        }
        return result;
    }

    public static boolean isHomepageEnabled() {
        refresh();
        return enabled;
    }

    public static boolean isHomePageEnabled() {
        return isHomepageEnabled();
    }

    public static boolean isLinksHomepage() {
        refresh();
        return "links".equals(type);
    }

    public static boolean isAppUrlHomepage() {
        refresh();
        return "url".equals(type);
    }

    public static boolean hasHomepage() {
        refresh();
        if (!enabled) {
            return false;
        }
        if (isLinksHomepage()) {
            return links.size() > 0;
        }
        return isAppUrlHomepage() && appName != null && appName.length() > 0;
    }

    public static boolean isTabsEnabled() {
        refresh();
        return tabsEnabled;
    }

    /** Key of the web app shown as homepage. */
    public static String getAppName() {
        refresh();
        return appName;
    }

    public static String getHomepageTitle() {
        refresh();
        return title == null || title.length() == 0 ? DEFAULT_TITLE : title;
    }

    public static ArrayList<HomepageState.HomepageLink> getCachedLinks() {
        refresh();
        return links;
    }

    public static String getStartPageCaption(String key) {
        if ("startpage_fragment_code".equals(key)) {
            return getHomepageTitle();
        }
        return ContactsMainMenuActivity.getTabTitle(key);
    }

    /** The group the user works in. */
    public static Element getCurrentGroup() {
        return SectionSeeder.getActiveGroup();
    }

    /** The entity the app is shown for: the current organisation in the inner edition, else the group. */
    public static Element getCurrentElement() {
        if (SectionSeeder.isRvsType()) {
            Element current = AccountManager.getCurrent();
            if (current != null) {
                return current;
            }
        }
        return getCurrentGroup();
    }

    public static Element getHomepageElement() {
        return getCurrentElement();
    }

    /** The logged-in user's element. */
    public static Element getCurrentUserId() {
        return NetClient.getUserObject();
    }

    /** Name of the user's organisation as known from the catalog, else the last one the site gave. */
    public static String fetchBrandName() {
        Element e = getCurrentElement();
        if (e != null) {
            String t = e.getTitle();
            if (t != null && t.trim().length() > 0) {
                return t.trim();
            }
        }
        return HomepageState.getAppName();
    }
}
