package app.text;

/** Normalises WebDAV paths/links: single slashes, no "." segments, ".." resolved, trailing slash kept. */
public class LinkNormalizer {

    public static String normalize(String link) {
        if (link == null) {
            return "";
        }
        String scheme = "";
        String rest = link.trim();
        int sep = rest.indexOf("://");
        if (sep >= 0) {
            int pathStart = rest.indexOf('/', sep + 3);
            if (pathStart < 0) {
                return rest + "/";
            }
            scheme = rest.substring(0, pathStart);
            rest = rest.substring(pathStart);
        }
        boolean trailing = rest.endsWith("/");
        java.util.ArrayDeque<String> parts = new java.util.ArrayDeque<>();
        for (String p : rest.split("/")) {
            if (p.length() == 0 || p.equals(".")) {
                continue;
            }
            if (p.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
                continue;
            }
            parts.addLast(p);
        }
        StringBuilder sb = new StringBuilder(scheme);
        for (String p : parts) {
            sb.append('/').append(p);
        }
        if (parts.isEmpty() || trailing) {
            sb.append('/');
        }
        return sb.toString();
    }
}
