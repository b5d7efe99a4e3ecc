package app.ui;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import app.model.Element;
import app.session.SessionManager;

/**
 * The app's own links (on AppConfig.OWN_DOMAIN or the local server):
 * <ul>
 * <li>"/contacts", "/dialogs", "/feeds", "/apps", "/marks", "/home", "/settings", "/search" - a main section;</li>
 * <li>"/{talvovan id}[/{section}[/{serId}/{numId}]]" - an element page, section one of dialog, feed, info, app
 * (info by default), a feed post given by its two ids;</li>
 * <li>"/{unique name}[/{section}]" - the same for an element known by its unique name;</li>
 * <li>any other page of the site - opened as a web app with the user's token.</li>
 * </ul>
 */
public class LinkPatterns {

    public static final List<String> GLOBAL_SECTIONS = Arrays.asList(
            "contacts", "dialogs", "feeds", "apps", "marks", "home", "settings", "search");
    public static final List<String> ELEMENT_SECTIONS = Arrays.asList("dialog", "feed", "info", "app");

    private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(
            "help", "registry", "static", "api", "files", "auth", "login", "logout"));
    private static final Pattern TALVOVAN_ID = Pattern.compile("^\\d{12}$");
    private static final Pattern UNIQ_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_.-]{2,63}$");

    /** What a link of the app points to. */
    public static class LinkMatch {
        public String url;
        /** main section name, for section links */
        public String globalSection;
        public String sectionKey;
        /** element page section (dialog, feed, info, app), for element links */
        public String minitelSection;
        public int elementId = -1;
        public int typeId = -1;
        public int forumSerId = -1;
        public int forumNumId = -1;
        public boolean hasUniqName = false;
        public String uniqName;

        public boolean isGlobal() {
            return globalSection != null;
        }

        public boolean isSectionLink() {
            return isGlobal();
        }

        public boolean isMinitel() {
            return minitelSection != null;
        }

        public boolean isElementLink() {
            return isMinitel();
        }

        /** Another page of the site: shown in the app's web view. */
        public boolean isWebApp() {
            return !isGlobal() && !isMinitel();
        }

        /** A site page that needs the user's auth token. */
        public boolean isAuthLink() {
            return isWebApp();
        }
    }

    // ---- recognizing links

    private static boolean isOwnHost(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        String own = AppConfig.OWN_DOMAIN;
        if (host.equals(own) || host.endsWith("." + own)) return true;
        String local = AppConfig.getLocalHttpRoot();
        if (local != null) {
            Uri l = Uri.parse(local);
            return host.equalsIgnoreCase(l.getHost()) && uri.getPort() == l.getPort();
        }
        return false;
    }

    /** What url points to, or null when it is not a link of the app. */
    public static LinkMatch parse(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.startsWith("//")) u = "https:" + u;
        Uri uri;
        try {
            uri = Uri.parse(u);
        } catch (Exception e) {
            return null;
        }
        if (!isOwnHost(uri)) return null;

        LinkMatch m = new LinkMatch();
        m.url = u;
        List<String> segs = uri.getPathSegments();
        if (segs == null || segs.isEmpty()) return m;
        String first = segs.get(0);

        if (segs.size() == 1 && GLOBAL_SECTIONS.contains(first.toLowerCase())) {
            m.globalSection = first.toLowerCase();
            m.sectionKey = m.globalSection;
            return m;
        }

        boolean byId = TALVOVAN_ID.matcher(first).matches();
        boolean byName = !byId && UNIQ_NAME.matcher(first).matches()
                && !RESERVED.contains(first.toLowerCase()) && !GLOBAL_SECTIONS.contains(first.toLowerCase());
        if (!byId && !byName) return m;

        String section = segs.size() > 1 ? segs.get(1).toLowerCase() : "info";
        if (!ELEMENT_SECTIONS.contains(section)) return m;
        if (segs.size() > 4 || (segs.size() > 2 && !section.equals("feed"))) return m;

        if (byId) {
            SessionManager.IntPair ids = Element.parseTalvovanId(first);
            if (ids == null || ids.major < 0 || ids.minor < 0) return m;
            m.typeId = ids.major;
            m.elementId = ids.minor;
        } else {
            m.hasUniqName = true;
            m.uniqName = first;
        }
        if (segs.size() == 4) {
            try {
                m.forumSerId = Integer.parseInt(segs.get(2));
                m.forumNumId = Integer.parseInt(segs.get(3));
            } catch (NumberFormatException e) {
                return emptyMatch(m.url);
            }
        } else if (segs.size() == 3) {
            return emptyMatch(m.url);
        }
        m.minitelSection = section;
        return m;
    }

    private static LinkMatch emptyMatch(String url) {
        LinkMatch m = new LinkMatch();
        m.url = url;
        return m;
    }

    public static LinkMatch match(String url) {
        return parse(url);
    }

    /** True for links of the app's site. */
    public static boolean matchesAny(String url) {
        return parse(url) != null;
    }

    /** Links that are not plain web addresses: the app's own, mail, phone, local images, in-app commands. */
    public static boolean isSpecialLink(String url) {
        if (url == null) return false;
        String u = url.trim();
        String lower = u.toLowerCase();
        return matchesAny(u) || lower.startsWith("mailto:") || lower.startsWith("tel:")
                || lower.startsWith("localbuf://") || lower.startsWith("file://") || u.startsWith("Talvovan");
    }

    /** Regular expression of the app's links. */
    public static String getDefaultPattern() {
        return "https?://([A-Za-z0-9-]+\\.)*" + Pattern.quote(AppConfig.OWN_DOMAIN) + "(:\\d+)?(/\\S*)?";
    }

    // ---- section tests

    private static boolean isGlobal(String url, String section) {
        LinkMatch m = parse(url);
        return m != null && section.equals(m.globalSection);
    }

    private static boolean isElementSection(String url, String section) {
        LinkMatch m = parse(url);
        return m != null && section.equals(m.minitelSection);
    }

    public static boolean isContactsUrl(String url) { return isGlobal(url, "contacts"); }
    public static boolean isMessagesUrl(String url) { return isGlobal(url, "dialogs"); }
    public static boolean isForumsUrl(String url) { return isGlobal(url, "feeds"); }
    public static boolean isAppsUrl(String url) { return isGlobal(url, "apps"); }
    public static boolean isMarksUrl(String url) { return isGlobal(url, "marks"); }
    public static boolean isSettingsUrl(String url) { return isGlobal(url, "settings"); }
    public static boolean isSearchUrl(String url) { return isGlobal(url, "search"); }

    public static boolean isMessagesSectionUrl(String url) { return isElementSection(url, "dialog"); }
    public static boolean isForumsSectionUrl(String url) { return isElementSection(url, "feed"); }
    public static boolean isAppsSectionUrl(String url) { return isElementSection(url, "app"); }
    public static boolean isNewInfoUrl(String url) { return isElementSection(url, "info"); }

    // ---- building links

    private static String root() {
        return AppConfig.localize("https://" + AppConfig.OWN_DOMAIN + "/");
    }

    private static String section(String name) {
        return root() + name;
    }

    public static String getContactsLink() { return section("contacts"); }
    public static String getContactsUrl() { return section("contacts"); }
    public static String getMessagesHistoryLink() { return section("dialogs"); }
    public static String getMessagesUrl() { return section("dialogs"); }
    public static String getForumsLink() { return section("feeds"); }
    public static String getChannelsUrl() { return section("feeds"); }
    public static String getServicesLink() { return section("apps"); }
    public static String getServicesUrl() { return section("apps"); }
    public static String getStartpageLink() { return section("home"); }
    public static String getMarksUrl() { return section("marks"); }
    public static String getSearchUrl() { return section("search"); }

    /** The help page of the settings screen. */
    public static String getSettingsHelp() {
        return section("help/settings");
    }

    /** The link of an element's page section (dialog, feed, info, app). */
    public static String buildLink(Element element, String section) {
        if (element == null) return null;
        String id = element.getTalvovanId();
        if (id == null || id.length() == 0) return null;
        return section(id + "/" + (section != null ? section : "info"));
    }
}
