package app.apps;

import app.model.Element;

/** Checks on elements parsed from the catalog. */
public class ParseUtils {

    /** The element exists and is loaded and not deleted. */
    public static boolean isValidElement(Element element) {
        return element != null && element.getId() != 0 && !element.isStateDefault();
    }
}
