package app.adapter;

import app.model.Element;

/** Name of a category (mark folder) as shown in a category path. */
public class CategoryNameFormatter {
    /** the category's title, its default title when it has none, "" for no category */
    public static String nameOf(Element element) {
        if (element == null)
            return "";
        String title = element.getTitle();
        if (title == null || title.trim().length() == 0)
            title = element.getDefaultTitle();
        return title == null ? "" : title.trim();
    }
}
