package app.ui;

import java.util.HashMap;

import app.model.Element;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;

/** Content strings (EL_CONTENT) of elements by talvovan id, read from the database once. */
public class ElementContentCache {

    private static final HashMap<String, String> cache = new HashMap<String, String>();

    /** The stored content of the element, or null if it is unknown. */
    public static String getContent(String talvovanId) {
        if (talvovanId == null || talvovanId.length() == 0) return null;
        synchronized (cache) {
            if (cache.containsKey(talvovanId)) return cache.get(talvovanId);
        }
        String content = null;
        Element e = Element.elementFromTalvovanId(talvovanId);
        if (e != null) {
            String query = DbQueries.ElementQuery.byIds(e.getId(), e.getType()).select("EL_CONTENT");
            content = DatabaseHelper.getOneString(query, null);
        }
        synchronized (cache) {
            cache.put(talvovanId, content);
        }
        return content;
    }

    /** Forgets a changed element (or all with null). */
    public static void invalidate(String talvovanId) {
        synchronized (cache) {
            if (talvovanId == null) cache.clear();
            else cache.remove(talvovanId);
        }
    }
}
