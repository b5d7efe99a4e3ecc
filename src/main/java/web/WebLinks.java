package web;

/** External links from message texts made openable: a scheme is added when missing, "www." links become https. */
public class WebLinks {

    public static String prepareExternalUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.length() == 0) return u;
        if (u.startsWith("//")) return "https:" + u;
        if (u.matches("^[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+:\\d+([/?#].*)?$")) return "https://" + u;
        if (u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return u;
        return "https://" + u;
    }
}
