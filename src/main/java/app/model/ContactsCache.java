package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.ui.AppLog;

/**
 * Snapshot of the contact list: the user's contact groups (type -1) in their list order (priority, then name),
 * rebuilt on invalidate. The groups hold their users (Element.BindingElement "childs").
 */
public class ContactsCache {

    private final ArrayList<Element> all = new ArrayList<>();
    private final ArrayList<Element> contacts = new ArrayList<>();

    public ContactsCache() {
    }

    /** Order of the contact groups: by priority, then by name. */
    public static final Comparator<Element> GROUP_ORDER = new Comparator<Element>() {
        private final Comparator<Element> byName = Element.getComparator();

        @Override
        public int compare(Element a, Element b) {
            int c = Integer.compare(a.priority, b.priority);
            return c != 0 ? c : byName.compare(a, b);
        }
    };

    /** Rebuilds the snapshot; reason is logged. */
    public synchronized void invalidate(String reason) {
        AppLog.logVerbose("CCACHE", "invalidate " + reason);
        all.clear();
        contacts.clear();
        ElementFactory.forType(-1).loadAll();
        ElementFactory.forType(-1).collectInto(all);
        Collections.sort(all, GROUP_ORDER);
        for (Element group : all) {
            if (group.getParentLinkCount() > 0) {
                contacts.add(group);
            }
        }
    }

    /** All contact groups. */
    public synchronized ArrayList<Element> getAll() {
        return new ArrayList<>(all);
    }

    /** The contact groups that hold users. */
    public synchronized ArrayList<Element> getContacts() {
        return new ArrayList<>(contacts);
    }
}
