package display;

import app.contacts.MenuPanel;

/** Side-menu icon names for homepage links by the kind of address. */
public class StringUtils {

    /** Drawable name of the menu icon for a link (the app's section links get their section icon). */
    public static String getIconForUrl(String url) {
        return MenuPanel.resolveIconKey(url, 0);
    }
}
