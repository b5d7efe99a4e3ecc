package app.ui;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sections.DatabaseHelper;
import app.sections.SectionSeeder;

/** URLs of the app's own server and the session servers, with the local-server setting talvovan.server=HOST:PORT. */
public class AppConfig {

    /** The one local-server setting: a Java system property holding "HOST:PORT". */
    public static final String SERVER_PROPERTY = "talvovan.server";

    /** Domain of the app's own HTTP hosts; URLs on it follow the local-server setting. */
    public static final String OWN_DOMAIN = "portal.example";
    public static final String ROOT = "https://link.portal.example/registry/";
    public static final String FILES_ROOT = "https://cdn.communicator.portal.example";
    private static final String SETTINGS_ELEMENT = "RVS_URLS";

    /** Session placeholders filled by SessionManager.fillTemplate. */
    private static final String SESSION =
            "&user_id=__USER_ID__&session_id=__SESSION_ID__&auth_token=__AUTH_TOKEN__&area=__AREA__&app=__APP_NAME__";

    private static final Pattern HOST_PORT = Pattern.compile("^\\s*([^\\s:/]+|\\[[0-9a-fA-F:]+\\]):(\\d{1,5})\\s*$");
    private static final Pattern OWN_URL = Pattern.compile("^https?://([a-zA-Z0-9.-]*\\.)?" + Pattern.quote(OWN_DOMAIN) + "(:\\d+)?(?=/|$|\\?)");

    // ---- local server setting ----

    private static Matcher localServer() {
        String value = System.getProperty(SERVER_PROPERTY);
        if (value == null) {
            return null;
        }
        Matcher m = HOST_PORT.matcher(value);
        if (!m.matches()) {
            return null;
        }
        int port = Integer.parseInt(m.group(2));
        return port > 0 && port < 65535 ? m : null;
    }

    public static boolean hasLocalServer() {
        return localServer() != null;
    }

    /** http://HOST:PORT of the local server, or null when the setting is absent. */
    public static String getLocalHttpRoot() {
        Matcher m = localServer();
        return m == null ? null : "http://" + m.group(1) + ":" + m.group(2);
    }

    /** The servers the session tries: the configured ones, or only HOST:PORT+1 of the setting. */
    public static Map<String, Integer> sessionServers(Map<String, Integer> configured) {
        Matcher m = localServer();
        if (m == null) {
            return configured;
        }
        Map<String, Integer> local = new LinkedHashMap<String, Integer>();
        local.put(m.group(1), Integer.parseInt(m.group(2)) + 1);
        return local;
    }

    /** Moves a URL on the app's own hosts to the local server when the setting is present. */
    public static String localize(String url) {
        if (url == null) {
            return null;
        }
        String root = getLocalHttpRoot();
        if (root == null) {
            return url;
        }
        Matcher m = OWN_URL.matcher(url);
        return m.find() ? root + url.substring(m.end()) : url;
    }

    private static String url(String key, String defaultTemplate) {
        String template = defaultTemplate;
        try {
            template = DatabaseHelper.extractParam(SETTINGS_ELEMENT, key, defaultTemplate);
        } catch (Throwable t) {
            // no settings database yet: keep the built-in template
        }
        if (template == null || template.length() == 0) {
            template = defaultTemplate;
        }
        return localize(template);
    }

    private static String module(String name) {
        return ROOT + "?module=" + name;
    }

    // ---- login and registration ----

    /** Login: format args srk, login, hex password, site, extra query. */
    public static String getUrlTemplate() {
        return url("login", module("login") + "&srk=%s&login=%s&password=%s&site=%s&app=__APP_NAME__%s");
    }

    /** Login through an organisation or community: format args method (with &minitel=), srk, login, hex password. */
    public static String getUrlTemplateFor(boolean byEntity) {
        if (!byEntity) {
            return getUrlTemplate();
        }
        return url("login_entity", module("login") + "&method=%s&srk=%s&login=%s&password=%s&app=__APP_NAME__");
    }

    public static String getForgotPasswordUrl() {
        return url("forgot_password", module("forgot_password"));
    }

    public static String getRegisterUrl() {
        return url("register_page", module("register_page") + "&app=__APP_NAME__");
    }

    public static String getRegistrationUrl() {
        return url("register", module("register") + "&time=__TIME__&key=__KEY__&area=__AREA__");
    }

    public static String getRegionsUrl() {
        return url("geo_regions", module("geo") + "&items=regions&country_id=__COUNTRY_ID__");
    }

    public static String getRegionItemsUrl(boolean provinces) {
        return url(provinces ? "geo_provinces" : "geo_cities",
                module("geo") + "&items=" + (provinces ? "provinces" : "cities") + "&region_id=__REGION_ID__");
    }

    public static String getCitiesUrl() {
        return url("geo_part_cities", module("geo") + "&items=cities&region_id=__REGION_ID__&region_part_id=__REGION_PART_ID__");
    }

    /** The e-mail to check is appended. */
    public static String getEmailCheckUrl() {
        return url("email_check", module("email_check") + "&email=");
    }

    // ---- catalog, search, channels ----

    public static String getBaseUrl() {
        return url("catalog", module("catalog") + "&minitel=__MINITEL__" + SESSION);
    }

    public static String getServerHost() {
        return url("members", module("members") + "&minitel=__MINITEL__" + SESSION);
    }

    public static String getSearchUrl() {
        return url("search", module("search") + SESSION);
    }

    public static String getSearchUrlTemplate() {
        return url("search_apps", module("search") + "&scope=apps" + SESSION);
    }

    public static String getForumHistoryUrl() {
        return url("forum_history", module("forum_history") + "&channel=__CHANNEL_MINITEL__" + SESSION);
    }

    public static String changePositionUrlTemplate() {
        return url("channel_state", module("channel_state") + "&minitel=__MINITEL__" + SESSION);
    }

    public static String entryActionUrlTemplate() {
        return url("channel_join", module("channel_join")
                + "&minitel=__MINITEL__&join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__" + SESSION);
    }

    public static String getCreateChannelUrl() {
        return url("channel_create", module("channel_create") + SESSION);
    }

    public static String getSubscribeUrlTemplate() {
        return url("follow", module("follow") + "&subject_id=__SUBJECT_ID__&type=__TYPE__&follow=__FOLLOW_VALUE__" + SESSION);
    }

    public static String getServiceUrlTemplate() {
        return url("service_install", module("service_install")
                + "&subject_id=__SUBJECT_ID__&type=__TYPE__&install=__FOLLOW_VALUE__" + SESSION);
    }

    public static String getCanAddGroupUrl() {
        return url("can_add_group", module("can_add_group") + "&entity_id=__ENTITY_ID__" + SESSION);
    }

    /** Create a community. */
    public static String getPrimaryUrl() {
        return url("community_create", module("community_create") + SESSION);
    }

    /** Rename a community. */
    public static String getSecondaryUrl() {
        return url("community_rename", module("community_rename") + "&community_id=__COMMUNITY_ID__&name=__NAME__" + SESSION);
    }

    /** Invite users into a community. */
    public static String getTertiaryUrl() {
        return url("community_invite", module("community_invite") + SESSION);
    }

    // ---- uploads and files ----

    public static String getUploadUrl() {
        return url("upload_file", module("upload") + "&kind=file" + SESSION);
    }

    public static String getFileUploadUrl() {
        return url("upload_share", module("upload") + "&kind=share" + SESSION);
    }

    public static String getImageUploadUrl() {
        return url("upload_image", module("upload") + "&kind=image" + SESSION);
    }

    /** Upload of images embedded in a message being sent (answer: JSON status, files[0].full). */
    public static String isSpecialBuild() {
        return url("upload_attachment", module("upload") + "&kind=attachment" + SESSION);
    }

    public static String getBgUploadTemplate() {
        return url("upload_homepage_bg", module("upload") + "&kind=homepage_bg" + SESSION);
    }

    public static String getDeleteUrl(String fileUrl) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(fileUrl == null ? "" : fileUrl, "utf-8");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return url("upload_delete", module("upload_delete") + SESSION) + "&url=" + encoded;
    }

    /** An attachment or file reference made absolute (relative paths live on the files host). */
    public static String resolveUrl(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        String result = url;
        if (url.startsWith("//")) {
            result = "https:" + url;
        } else if (url.startsWith("/")) {
            result = FILES_ROOT + url;
        }
        return localize(result);
    }

    // ---- homepage, reports, notifications ----

    public static String getUnauthorizedContentUrl() {
        return url("homepage", module("homepage") + "&minitel=__CONTENT_MINITEL__&app=__APP_NAME__");
    }

    public static String getHomepageSaveUrl() {
        return url("homepage_save", module("homepage_save"));
    }

    public static String getComplaintTemplate() {
        return url("complaint", module("complaint") + SESSION);
    }

    /** Upload of log reports; the caller adds the token. */
    public static String getUrl() {
        return url("logs", module("logs"));
    }

    public static String getCounterUrl() {
        return url("counter", module("counter") + "&counter_id=__COUNTER_ID__&target=__TARGET_ID__");
    }

    /** Push token registration: format args user id, session id (and the destination user id for inner modes). */
    public static String getServerUrlTemplate() {
        boolean inner = false;
        try {
            inner = SectionSeeder.isRvsType() || SectionSeeder.isInnerComType();
        } catch (Throwable t) {
            // sections not loaded: plain mode
        }
        String template = module("push_token") + "&user_id=%1$d&session_id=%2$d&auth_token=__AUTH_TOKEN__&app=__APP_NAME__";
        if (inner) {
            template += "&dst_id=%3$d";
        }
        return url(inner ? "push_token_inner" : "push_token", template);
    }
}
