package app.ui;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;

import app.sections.DatabaseHelper;
import app.text.UrlParams;

/**
 * The files (WebDAV) feature: the servers configured in the "WEBDAV" settings element (tagged params url_N, login_N,
 * password_N; enabled, common_files, users_folder, groups_folder, org_folder), the credentials the user entered,
 * and the mapping between links and server paths.
 */
public class FeatureFlags {

    private static final String SETTINGS = "WEBDAV";

    /** One WebDAV server (or one set of credentials when its url is empty). */
    public static class ServerConfig {
        private final String url;
        private final String type;
        private final String login;
        private final String password;

        public ServerConfig(String url, String type, String login, String password) {
            this.url = normalizeRoot(url);
            this.type = type != null ? type : "webdav";
            this.login = login != null ? login : "";
            this.password = password != null ? password : "";
        }

        /** The server's WebDAV root url, ending with "/" ("" for bare credentials). */
        public String getUrl() {
            return url;
        }

        public String getRootUrl() {
            return url;
        }

        /** Where folder links start (the root url). */
        public String getBaseUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }
    }

    /** A link resolved to a configured server: the server url, its credentials and the path inside it. */
    public static class ServerVars {
        private final ServerConfig config;
        private final String path;

        ServerVars(ServerConfig config, String path) {
            this.config = config;
            this.path = path;
        }

        public String getUrl() {
            return config.getUrl();
        }

        public String getLogin() {
            return config.getLogin();
        }

        public String getPassword() {
            return config.getPassword();
        }

        public String getPath() {
            return path;
        }
    }

    /** What a clicked link is: a WebDAV link (http(s) url, webdav:// / webdavs:// converted) and the server it belongs to (-1: unknown). */
    public static class WebDavLinkInfo {
        public boolean isWebDav;
        public int settingIndex = -1;
        public String url;
    }

    private static final ArrayList<ServerConfig> added = new ArrayList<ServerConfig>();

    // ---- settings

    /** The stored content of the settings element ("" when absent). */
    private static String settings() {
        try {
            String content = DatabaseHelper.getElementContent(SETTINGS);
            return content != null ? content : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String param(String content, String name, String def) {
        String v = UrlParams.extract(content, name, def);
        return v != null ? v : def;
    }

    private static String param(String name, String def) {
        return param(settings(), name, def);
    }

    private static String normalizeRoot(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.length() > 0 && !u.endsWith("/")) u = u + "/";
        return u;
    }

    /** The configured servers, in settings order. */
    private static ArrayList<ServerConfig> servers() {
        ArrayList<ServerConfig> list = new ArrayList<ServerConfig>();
        String content = settings();
        for (int i = 0; i < 32; i++) {
            String url = param(content, "url_" + i, "");
            if (url.length() == 0) break;
            list.add(new ServerConfig(url, "webdav", param(content, "login_" + i, ""), param(content, "password_" + i, "")));
        }
        return list;
    }

    public static int getServerCount() {
        return servers().size();
    }

    public static boolean hasServers() {
        return getServerCount() > 0;
    }

    public static ServerConfig getServerConfig(int index) {
        ArrayList<ServerConfig> list = servers();
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static ServerConfig getServerConfig() {
        return getServerConfig(0);
    }

    /** Remembers credentials entered by the user for this session; they are tried after the configured ones. */
    public static void addServerConfig(ServerConfig config) {
        if (config == null) return;
        synchronized (added) {
            for (ServerConfig c : added) {
                if (c.getLogin().equals(config.getLogin()) && c.getPassword().equals(config.getPassword())
                        && c.getUrl().equals(config.getUrl())) {
                    return;
                }
            }
            added.add(config);
        }
    }

    /** All credentials to try on an unauthorized answer: the configured servers', then the entered ones. */
    public static int getCredentialCount() {
        synchronized (added) {
            return getServerCount() + added.size();
        }
    }

    public static ServerConfig getCredential(int index) {
        ArrayList<ServerConfig> list = servers();
        if (index >= 0 && index < list.size()) return list.get(index);
        synchronized (added) {
            int i = index - list.size();
            return i >= 0 && i < added.size() ? added.get(i) : null;
        }
    }

    public static boolean isWebDavEnabled() {
        return hasServers() && !"0".equals(param("enabled", "1"));
    }

    public static boolean isWebdavEnabled() {
        return isWebDavEnabled();
    }

    public static boolean isFilesEnabled() {
        return isWebDavEnabled();
    }

    public static boolean isCommonFilesEnabled() {
        return isFilesEnabled() && !"0".equals(param("common_files", "1"));
    }

    public static String getUsersFolder() {
        return param("users_folder", "users");
    }

    public static String getGroupsFolder() {
        return param("groups_folder", "groups");
    }

    public static String getOrganizationFolder() {
        return param("org_folder", "org");
    }

    /** Login on the first server ("" without servers). */
    public static String getUserName() {
        ServerConfig c = getServerConfig();
        return c != null ? c.getLogin() : "";
    }

    // ---- links and paths

    private static String toHttp(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.startsWith("webdavs://")) return "https://" + u.substring("webdavs://".length());
        if (u.startsWith("webdav://")) return "http://" + u.substring("webdav://".length());
        return u;
    }

    private static boolean inside(String url, ServerConfig c) {
        if (url == null || c == null || c.getUrl().length() == 0) return false;
        String root = c.getUrl();
        String u = url.endsWith("/") ? url : url + "/";
        return u.startsWith(root) || u.equalsIgnoreCase(root);
    }

    private static int serverIndexOf(String url) {
        ArrayList<ServerConfig> list = servers();
        for (int i = 0; i < list.size(); i++) {
            if (inside(url, list.get(i))) return i;
        }
        return -1;
    }

    public static WebDavLinkInfo parseLink(String url) {
        WebDavLinkInfo info = new WebDavLinkInfo();
        String u = toHttp(url);
        info.url = u;
        if (u == null) return info;
        boolean davScheme = url.trim().startsWith("webdav://") || url.trim().startsWith("webdavs://");
        info.settingIndex = serverIndexOf(u);
        info.isWebDav = davScheme || info.settingIndex >= 0;
        return info;
    }

    /** The link if it lies on server index, else null. */
    public static String findSetting(String link, int index) {
        String u = toHttp(link);
        return inside(u, getServerConfig(index)) ? u : null;
    }

    /** The server and path a link points into, or null when no configured server holds it. */
    public static ServerVars findServerVars(String url) {
        String u = toHttp(url);
        int i = serverIndexOf(u);
        if (i < 0) return null;
        return new ServerVars(getServerConfig(i), resolvePath(u, i));
    }

    /** The server path (starting with "/") of a url on server index; a path is returned as it is; null if the url is on another server. */
    public static String resolvePath(String url, int index) {
        if (url == null) return null;
        String u = toHttp(url);
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            return u;
        }
        ServerConfig c = getServerConfig(index);
        if (c == null) return null;
        if (!inside(u, c)) return null;
        try {
            String p = URI.create(u).getRawPath();
            return p == null || p.length() == 0 ? "/" : p;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** An absolute url on server index for a url or path ("/x" from the host, "x" under the root); the root for null. */
    public static String resolveUrl(String pathOrUrl, int index) {
        ServerConfig c = getServerConfig(index);
        String root = c != null ? c.getUrl() : "";
        if (pathOrUrl == null || pathOrUrl.length() == 0) return root;
        String u = toHttp(pathOrUrl);
        if (u.startsWith("http://") || u.startsWith("https://") || root.length() == 0) return u;
        try {
            return URI.create(root).resolve(u).toString();
        } catch (IllegalArgumentException e) {
            return root + u;
        }
    }

    /** Decoded last segment of a path; "Файлы" for the root. */
    public static String getDisplayName(String path) {
        if (path == null) return "";
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int i = p.lastIndexOf('/');
        String seg = i >= 0 ? p.substring(i + 1) : p;
        if (seg.length() == 0) return "Файлы";
        try {
            return URLDecoder.decode(seg.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return seg;
        }
    }
}
