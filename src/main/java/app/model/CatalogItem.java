package app.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/** Node of the catalog tree shown in the directory and the side menu: an element with its child nodes. */
public class CatalogItem {

    /** Kinds of node. */
    public static final int KIND_EMPTY = 0;
    public static final int KIND_GROUP = 1;
    public static final int KIND_USER = 2;

    /** Child nodes; also iterates over itself once (callers use it as a set or as an iterator). */
    public static class ChildSet extends HashSet<CatalogItem> implements Iterator<CatalogItem> {
        private transient Iterator<CatalogItem> cursor;

        @Override
        public boolean hasNext() {
            if (cursor == null) {
                cursor = super.iterator();
            }
            return cursor.hasNext();
        }

        @Override
        public CatalogItem next() {
            if (cursor == null) {
                cursor = super.iterator();
            }
            return cursor.next();
        }
    }

    private final CatalogItem parent;
    private final Element element;
    private final HashSet<CatalogItem> children = new HashSet<>();

    private CatalogItem(CatalogItem parent, Element element) {
        this.parent = parent;
        this.element = element;
    }

    public static CatalogItem create(CatalogItem parent, Element element) {
        CatalogItem item = new CatalogItem(parent, element);
        if (parent != null) {
            parent.addChild(item);
        }
        return item;
    }

    public static CatalogItem ofElement(CatalogItem parent, Element element) {
        return create(parent, element);
    }

    /** One top-level node per element. */
    public static HashSet<CatalogItem> fromElements(Collection<? extends Element> elements) {
        HashSet<CatalogItem> result = new HashSet<>();
        if (elements != null) {
            for (Element e : elements) {
                if (e != null) {
                    result.add(create(null, e));
                }
            }
        }
        return result;
    }

    /** One node per group with its member users (type 2) as child nodes. */
    public static HashSet<CatalogItem> fromGroups(HashSet<Element> groups) {
        HashSet<CatalogItem> result = new HashSet<>();
        if (groups == null) {
            return result;
        }
        for (Element group : groups) {
            if (group == null) {
                continue;
            }
            CatalogItem node = create(null, group);
            if (!(group instanceof UserContact)) {
                for (Element child : ElementFactory.forType(2).getMap().values()) {
                    if (child != null && child.getChildLinks().getAll().contains(group)) {
                        create(node, child);
                    }
                }
            }
            result.add(node);
        }
        return result;
    }

    public void addChild(CatalogItem child) {
        if (child != null && child != this) {
            children.add(child);
        }
    }

    public ChildSet getChildren() {
        ChildSet set = new ChildSet();
        set.addAll(children);
        return set;
    }

    public Element getElement() {
        return element;
    }

    /** The element the node stands for (group, organisation or user). */
    public Element getGroup() {
        return element;
    }

    public int getKind() {
        if (element == null || element.getId() <= 0) {
            return KIND_EMPTY;
        }
        return element instanceof UserContact ? KIND_USER : KIND_GROUP;
    }

    /** Depth in the tree (0 for top-level nodes). */
    public int getLevel() {
        int level = 0;
        for (CatalogItem p = parent; p != null; p = p.parent) {
            level++;
        }
        return level;
    }
}
