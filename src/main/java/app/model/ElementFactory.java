package app.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.sections.DatabaseHelper;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.EventBus;
import app.ui.AppLog;

/** Creates and caches the catalog elements, one ContactGroups registry per element type. */
public class ElementFactory {

    private static final HashMap<Integer, ContactGroups> nodes = new HashMap<>();

    /** Registry of the users (type 2). */
    public static ContactGroups registry = forType(2);
    /** Registry of the groups and organisations (type 1). */
    public static ContactGroups groups = forType(1);
    /** Registry of the users, read by owner id. */
    public static ContactGroups elements = registry;

    /** Registry of one element type (created on first use). */
    public static ContactGroups forType(int type) {
        // its own lock, not the class's: a thread holding a registry (loading an element) comes here while
        // afterCatalogChanged, holding the class, waits for that registry
        synchronized (nodes) {
            ContactGroups node = nodes.get(type);
            if (node == null) {
                node = type == -1 ? new ContactGroups.UserGroups(type) : new ContactGroups(type);
                nodes.put(type, node);
            }
            return node;
        }
    }

    private static ArrayList<ContactGroups> allNodes() {
        synchronized (nodes) {
            return new ArrayList<>(nodes.values());
        }
    }

    /** The element class that stands for each catalog type. */
    static Element instantiate(int id, ContactGroups node) {
        switch (node.getTypeId()) {
            case 2:
                return new UserContact(id, node);
            case -1:
                return new Element.BindingElement(id, node);
            case 4:
                return new Element.TaskElement(id, node);
            case 7:
                return new Element.SettingsElement(id, node);
            case 13:
                return new Element.Category(id, node);
            case -10:
                return new Element.LinkElement(id, node);
            case -11:
                return new Element.NoteElement(id, node);
            case 9:
                return new Element.ExtraInfoElement(id, node);
            default:
                return new Element(id, node);
        }
    }

    public static void init() {
        forType(-1);
        forType(2);
        forType(7).loadAll();
    }

    /** Re-reads every cached element from the database (the instances stay: the session holds its user's). */
    public static synchronized void reset() {
        for (ContactGroups node : allNodes()) {
            for (Element e : new ArrayList<>(node.getMap().values())) {
                e.loadFromDb();
            }
        }
    }

    /** Re-reads the cached elements after a catalog packet changed the database. */
    public static synchronized void afterCatalogChanged() {
        for (ContactGroups node : allNodes()) {
            for (Element e : new ArrayList<>(node.getMap().values())) {
                e.loadFromDb();
            }
        }
        forType(-1).loadAll(); // contact groups the packet added
        loadLinks();
        EventBus.post(63); // the contact list may have changed
    }

    /** Links the elements as the LINKS table holds them (element 1 above element 2); deleted links (tag -1) are undone. */
    public static void loadLinks() {
        android.database.Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT LINK_EL_ID_1, LINK_CAT_ID_1, LINK_EL_ID_2, LINK_CAT_ID_2, LINK_TAG FROM LINKS");
            if (c != null && c.moveToFirst()) {
                do {
                    Element parent = getElement(c.getInt(0), c.getInt(1));
                    Element child = getElement(c.getInt(2), c.getInt(3));
                    if (c.getInt(4) < 0) {
                        child.unlinkFrom(parent);
                    } else {
                        Element.linkElements(parent, child, false);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // ---------------------------------------------------------------- lookups, all (id, type)

    public static Element getElement(int id, int type) {
        return forType(type).getElement(id);
    }

    public static Element getElement(int id, int type, String title) {
        Element e = getElement(id, type);
        if (e != null && title != null && TextUtils2.isBlank(e.getTitle())) {
            e.setTitle(title);
        }
        return e;
    }

    public static Element get(int id, int type) {
        return getElement(id, type);
    }

    public static Element obtain(int id, int type) {
        return getElement(id, type);
    }

    public static Element getOrCreate(int id, int type) {
        return getElement(id, type);
    }

    public static Element getOrCreate(int id, int type, String title) {
        return getElement(id, type, title);
    }

    public static Element create(int id, int type) {
        return getElement(id, type);
    }

    public static Element create(int id, int type, String title) {
        return getElement(id, type, title);
    }

    public static Element createElement(int id, int type) {
        return getElement(id, type);
    }

    public static Element createElement(int id, int type, String title) {
        return getElement(id, type, title);
    }

    public static Element createContact(int id, int type) {
        return getElement(id, type);
    }

    public static Element byId(int id, int type) {
        return getElement(id, type);
    }

    /** The element (id, type): its one caller, AppListProvider.toGroup, passes the id first. */
    public static Element fromTypeAndId(int id, int type) {
        return getElement(id, type);
    }

    public static Element getElementByType(int id, int type) {
        return getElement(id, type);
    }

    /** A forum (channel) element, type 5. */
    public static Element fromForum(int forumId, int forumSerId) {
        return forumId > 0 ? getElement(forumId, 5) : null;
    }

    /** Known or stored element, or null when it exists nowhere. */
    public static Element find(int id, int type) {
        ContactGroups node = forType(type);
        Element e = node.findById(id);
        if (e != null) {
            return e;
        }
        int stored = DatabaseHelper.getOneInt("SELECT COUNT(*) FROM ELEMENTS WHERE EL_CAT_ID=" + type + " AND EL_ID=" + id, 0);
        return stored > 0 ? node.getElement(id) : null;
    }

    /** Search rows carry (type, id, caption). */
    public static Element find(int type, int id, String title) {
        Element e = find(id, type);
        if (e == null && id > 0) {
            e = getElement(id, type, title);
        }
        return e;
    }

    public static Element findElement(int id, int type) {
        return find(id, type);
    }

    public static Element findElement(int id, int type, String title) {
        Element e = find(id, type);
        if (e == null && id > 0) {
            e = getElement(id, type, title);
        }
        return e;
    }

    /** "type:id" -> element. */
    public static Element fromString(String value) {
        return ContactGroups.elementFromString(value);
    }

    public static ContactGroups getById(int type) {
        return forType(type);
    }

    public static ContactGroups getByType(int type) {
        return forType(type);
    }

    public static ContactGroups getGroups(int type) {
        return forType(type);
    }

    public static ContactGroups getGroupsByType(int type) {
        return forType(type);
    }

    public static ContactGroups getGroupsOfType(int type) {
        return forType(type);
    }

    public static ContactGroups getRootGroups(int type) {
        return forType(type);
    }

    public static ContactGroups getCategory(int type) {
        return forType(type);
    }

    // ---------------------------------------------------------------- id lists

    /** Ids separated by ',' -> elements of type, added to target. */
    public static void parseInto(HashSet<Element> target, String ids, int type) {
        target.addAll(ContactGroups.parseElements(type, ids, ","));
    }

    public static void parseElements(Collection<Element> target, String ids, int type) {
        target.addAll(ContactGroups.parseElements(type, ids, ","));
    }

    public static void fillFromIds(ArrayList<Element> target, String ids, int type) {
        target.addAll(ContactGroups.parseElements(type, ids, ","));
    }

    /** Ids of the elements in order, separated by ','. */
    public static String serializeOrder(List<? extends Element> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Element e : list) {
                if (e == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(e.getId());
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- settings elements (type 7)

    /** Parameter param of the settings element whose content names elementName. */
    public static String getStoredString(String param, String elementName, String def) {
        return DatabaseHelper.extractParam(elementName, param, def);
    }

    public static String getHomepageJson() {
        return DatabaseHelper.getElementContent("HOMEPAGE");
    }

    public static String getCatalogsParams() {
        return DatabaseHelper.getElementContent("CATALOGS");
    }

    /** (type, id) of the logged-in user, null when nobody is logged in. */
    public static SessionManager.IntPair getClientId() {
        int id = NetClient.getSessionRvsId();
        return id > 0 ? new SessionManager.IntPair(2, id) : null;
    }

    public static synchronized String describeState() {
        StringBuilder sb = new StringBuilder("ElementFactory:");
        for (ContactGroups node : allNodes()) {
            sb.append(' ').append(node.getTypeId()).append('=').append(node.getMap().size());
        }
        return sb.toString();
    }

    public static String getDebugInfo() {
        String state = describeState();
        AppLog.logVerbose("ELFACT", state);
        return state;
    }
}
