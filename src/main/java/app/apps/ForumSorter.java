package app.apps;

import java.util.ArrayList;
import java.util.Comparator;

import app.model.ContactGroups;
import app.model.Element;
import app.model.Forum;
import app.sections.DatabaseHelper;

/** User order of the channel list: pinned first, then the stored order, then by title. */
public class ForumSorter {

    private static final String ORDER_KEY = "FORUM_ORDER";

    /** Sorts by the order prepared by prepare(). */
    public static class ForumSortComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            Element ea = a instanceof Element ? (Element) a : null;
            Element eb = b instanceof Element ? (Element) b : null;
            boolean pa = ea != null && ElementCounter.isPinned(ea);
            boolean pb = eb != null && ElementCounter.isPinned(eb);
            if (pa != pb) {
                return pa ? -1 : 1;
            }
            int oa = ea != null ? ElementCounter.countOf(ea).order : 0;
            int ob = eb != null ? ElementCounter.countOf(eb).order : 0;
            if (oa != ob) {
                return ob - oa;
            }
            return titleOf(a).compareToIgnoreCase(titleOf(b));
        }

        private static String titleOf(Object o) {
            if (o instanceof Element) {
                return Element.getTitleOrEmpty((Element) o);
            }
            if (o instanceof Forum) {
                return ((Forum) o).getTitle();
            }
            return String.valueOf(o);
        }
    }

    /** Gives the listed channels their stored order (first stored = largest order). */
    public static void prepare(ArrayList<?> items) {
        String stored = DatabaseHelper.Params.getString(ORDER_KEY, "");
        String[] ids = stored.length() == 0 ? new String[0] : stored.split(",");
        for (Object o : items) {
            if (o instanceof Element) {
                ElementCounter.countOf((Element) o).order = 0;
            }
        }
        for (int i = 0; i < ids.length; i++) {
            Element e = ContactGroups.elementFromString(ids[i]);
            if (e != null) {
                ElementCounter.countOf(e).order = ids.length - i;
            }
        }
    }

    /** Stores the order of the list as it is now. */
    public static void reorder(ArrayList<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (o instanceof Element) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(Element.formatElementId((Element) o));
            }
        }
        DatabaseHelper.Params.setString(ORDER_KEY, sb.toString());
        prepare(items);
    }
}
