package app.model;

import java.util.ArrayList;
import java.util.Collections;

import app.ui.AppLog;

/** Snapshot of the user's contacts (type 2 elements linked to contact groups), rebuilt on invalidate. */
public class ContactsCache {

    private final ArrayList<Element> all = new ArrayList<>();
    private final ArrayList<Element> contacts = new ArrayList<>();

    public ContactsCache() {
    }

    /** Rebuilds the snapshot; reason is logged. */
    public synchronized void invalidate(String reason) {
        AppLog.logVerbose("CCACHE", "invalidate " + reason);
        all.clear();
        contacts.clear();
        ElementFactory.forType(2).collectInto(all);
        for (Element e : all) {
            if (e instanceof UserContact && ((UserContact) e).isInContacts()) {
                contacts.add(e);
            }
        }
        Collections.sort(all, Element.getComparator());
        Collections.sort(contacts, Element.getComparator());
    }

    /** All known users. */
    public synchronized ArrayList<Element> getAll() {
        return new ArrayList<>(all);
    }

    /** The users that are in the contact list. */
    public synchronized ArrayList<Element> getContacts() {
        return new ArrayList<>(contacts);
    }
}
