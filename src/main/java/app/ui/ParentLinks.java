package app.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import app.model.Element;

/**
 * The links of an element to the elements below it (ParentLinks) and to the elements above it (ChildLinks,
 * with a main one). addLink/removeLink answer like Map.put/remove: the element already there / removed, or null.
 */
public class ParentLinks {

    private final LinkedHashMap<Element, Element> links = new LinkedHashMap<Element, Element>();

    public ParentLinks() {
    }

    /** Adds a link; returns the element if it was linked already, else null. */
    public synchronized Element addLink(Element e) {
        if (e == null) return null;
        return links.put(e, e);
    }

    /** Removes a link; returns the element if it was linked, else null. */
    public synchronized Element removeLink(Element e) {
        return e == null ? null : links.remove(e);
    }

    public synchronized boolean containsLink(Element e) {
        return e != null && links.containsKey(e);
    }

    public synchronized int count() {
        return links.size();
    }

    /** A copy of the linked elements (the caller may change it). */
    public synchronized HashSet<Element> getAll() {
        return new HashSet<Element>(links.keySet());
    }

    /** A copy of the linked elements in the order they were linked. */
    public synchronized ArrayList<Element> getItems() {
        return new ArrayList<Element>(links.keySet());
    }

    public synchronized ArrayList<Element> values() {
        return getItems();
    }

    /** The elements an element belongs to, one of them the main one. */
    public static class ChildLinks {
        private final LinkedHashMap<Element, Element> links = new LinkedHashMap<Element, Element>();
        private Element main;

        public ChildLinks() {
        }

        /** Adds a link (as the main one when asked or when there is none); returns the element if it was linked already. */
        public synchronized Element addLink(Element e, boolean setAsMain) {
            if (e == null) return null;
            Element previous = links.put(e, e);
            if (setAsMain || main == null) main = e;
            return previous;
        }

        /** Removes a link; the first remaining one becomes main if the main one goes. */
        public synchronized Element removeLink(Element e) {
            if (e == null) return null;
            Element removed = links.remove(e);
            if (removed != null && removed == main) {
                main = links.isEmpty() ? null : links.keySet().iterator().next();
            }
            return removed;
        }

        public synchronized boolean containsLink(Element e) {
            return e != null && links.containsKey(e);
        }

        public synchronized int count() {
            return links.size();
        }

        /** A copy of the linked elements in the order they were added. */
        public synchronized ArrayList<Element> getAll() {
            return new ArrayList<Element>(links.keySet());
        }

        public synchronized ArrayList<Element> values() {
            return getAll();
        }

        public synchronized ArrayList<Element> toList() {
            return getAll();
        }

        public synchronized HashSet<Element> toSet() {
            return new HashSet<Element>(links.keySet());
        }

        public synchronized Element getFirst() {
            return links.isEmpty() ? null : links.keySet().iterator().next();
        }

        public synchronized Element getMain() {
            return main;
        }
    }
}
