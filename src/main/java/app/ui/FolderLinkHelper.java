package app.ui;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/** Links of WebDAV folders and files: parsing into server + path segments, building, comparing. */
public class FolderLinkHelper {

    /** A folder or file link held as base url (scheme://host[:port][/root]) and decoded path segments. */
    public static class FolderLinkBuilder {
        private String base = "";
        private final ArrayList<String> segments = new ArrayList<String>();
        private boolean trailingSlash = false;

        public FolderLinkBuilder() {
        }

        /** Takes a url ("https://host/a/b/") or a server path ("/a/b", encoded or not). */
        public void parse(String urlOrPath) {
            segments.clear();
            trailingSlash = false;
            if (urlOrPath == null) return;
            String s = urlOrPath.trim();
            int scheme = s.indexOf("://");
            String path = s;
            if (scheme > 0) {
                int slash = s.indexOf('/', scheme + 3);
                base = slash >= 0 ? s.substring(0, slash) : s;
                path = slash >= 0 ? s.substring(slash) : "";
            }
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            trailingSlash = path.endsWith("/");
            for (String seg : path.split("/")) {
                if (seg.length() > 0) segments.add(decode(seg));
            }
        }

        /** The webdav root everything is appended to (segments are cleared). */
        public void setBaseUrl(String url) {
            segments.clear();
            trailingSlash = true;
            if (url == null) {
                base = "";
                return;
            }
            String u = url.trim();
            while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
            base = u;
        }

        /** The folder of url: the url itself when it ends with "/", else the folder holding the file. */
        public void setUrl(String url) {
            parse(url);
            if (!trailingSlash && !segments.isEmpty()) {
                segments.remove(segments.size() - 1);
            }
            trailingSlash = true;
        }

        /** Replaces the path, keeping the server. */
        public void setPath(String path) {
            String b = base;
            parse(path);
            base = b;
        }

        public void append(String name) {
            if (name == null) return;
            for (String seg : name.split("/")) {
                if (seg.length() > 0) segments.add(seg);
            }
            trailingSlash = false;
        }

        public void appendSegment(String name) {
            append(name);
            trailingSlash = true;
        }

        /** The encoded server path ("/a/b%20c"). */
        public String getPath() {
            StringBuilder sb = new StringBuilder();
            for (String seg : segments) sb.append('/').append(encode(seg));
            if (sb.length() == 0 || trailingSlash) sb.append('/');
            return sb.toString();
        }

        public String toUrl() {
            return base + getPath();
        }

        /** The url of folder (its own url when built from a folder). */
        public String build(FolderLinkBuilder folder) {
            return folder != null ? folder.toUrl() : toUrl();
        }

        /** A key that is the same for the same folder however it was written. */
        public String getKey() {
            StringBuilder sb = new StringBuilder(base.toLowerCase(Locale.ROOT));
            for (String seg : segments) sb.append('/').append(seg);
            return sb.toString();
        }

        /** The last name (decoded, or as in a url). */
        public String getLastName(boolean decoded) {
            if (segments.isEmpty()) return "";
            String last = segments.get(segments.size() - 1);
            return decoded ? last : encode(last);
        }

        /** Name to show for the folder ("Файлы" for the root). */
        public String getTitle() {
            return segments.isEmpty() ? "Файлы" : segments.get(segments.size() - 1);
        }

        /** True if this link lies inside folder (or is it, when includeSame). */
        public boolean isInside(FolderLinkBuilder folder, boolean includeSame) {
            if (folder == null) return false;
            if (base.length() > 0 && folder.base.length() > 0 && !base.equalsIgnoreCase(folder.base)) return false;
            if (segments.size() < folder.segments.size()) return false;
            for (int i = 0; i < folder.segments.size(); i++) {
                if (!segments.get(i).equals(folder.segments.get(i))) return false;
            }
            return includeSame || segments.size() > folder.segments.size();
        }
    }

    /** True if both links name the same folder. */
    public static boolean isSameFolder(String a, String b) {
        if (a == null || b == null) return false;
        FolderLinkBuilder x = new FolderLinkBuilder();
        x.parse(a);
        FolderLinkBuilder y = new FolderLinkBuilder();
        y.parse(b);
        return x.getKey().equals(y.getKey());
    }

    static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }
}
