package app.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import app.sections.DatabaseHelper;
import app.text.TextUtils2;

/** Registry of the elements of one catalog type (a "node"): id -> element, loaded from the ELEMENTS table. */
public class ContactGroups {

    /** Receives the logged-in user when the catalogs are (re)initialised. */
    public interface Callback {
        void accept(UserContact user);
    }

    private final int typeId;
    private final TreeMap<Integer, Element> map = new TreeMap<>();
    public ContactGroups(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }

    /** Snapshot of the known elements, id -> element. */
    public synchronized Map<Integer, Element> getMap() {
        return new TreeMap<>(map);
    }

    /** Element with this id, created (and loaded from the database) when not yet known. */
    public synchronized Element getElement(int id) {
        Element e = map.get(id);
        if (e == null) {
            e = ElementFactory.instantiate(id, this);
            map.put(id, e);
            e.loadFromDb();
        }
        return e;
    }

    public synchronized Element getById(int id) {
        return getElement(id);
    }

    public synchronized Element getGroup(int id) {
        return id > 0 ? getElement(id) : null;
    }

    /** Known element with this id, or null. */
    public synchronized Element findById(int id) {
        return map.get(id);
    }

    public synchronized void clear() {
        map.clear();
    }

    /** Loads every stored (not deleted) element of this type. */
    public synchronized void loadAll() {
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT EL_ID FROM ELEMENTS WHERE EL_CAT_ID=" + typeId + " AND EL_STATE=0");
            if (c != null && c.moveToFirst()) {
                do {
                    getElement(c.getInt(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private synchronized ArrayList<Element> liveElements() {
        ArrayList<Element> list = new ArrayList<>();
        for (Element e : map.values()) {
            if (e != null && !e.isStateDefault()) {
                list.add(e);
            }
        }
        return list;
    }

    public void addAllTo(HashSet<Element> target) {
        target.addAll(liveElements());
    }

    public void collectInto(Collection<? super Element> target) {
        target.addAll(liveElements());
    }

    public void fillInto(Collection<? super Element> target) {
        target.addAll(liveElements());
    }

    @SuppressWarnings("unchecked")
    public void fillList(Collection<?> target) {
        ((Collection<Element>) target).addAll(liveElements());
    }

    /** Top-level elements (without a parent) of this type. */
    public void collectChildren(ArrayList<? super Element> target) {
        for (Element e : liveElements()) {
            if (e.getParent() == null) {
                target.add(e);
            }
        }
    }

    /** The contact-list groups (type -1): reloaded for the logged-in user. */
    public static class UserGroups extends ContactGroups implements Callback {
        private UserContact owner;

        public UserGroups(int typeId) {
            super(typeId);
        }

        @Override
        public void accept(UserContact user) {
            owner = user;
            loadAll();
        }

        public UserContact getOwner() {
            return owner;
        }
    }

    // ---------------------------------------------------------------- id strings

    /** "type:id" -> element (null when malformed). */
    public static Element elementFromString(String value) {
        if (TextUtils2.isBlank(value)) {
            return null;
        }
        Element.IdPair pair = Element.parseIdPair(value.trim());
        if (pair.id <= 0 && pair.type == 0) {
            return null;
        }
        return ElementFactory.getElement(pair.id, pair.type);
    }

    /** Ids separated by sep (each "id" or "type:id") -> elements, of type when the type is not given. */
    public static HashSet<Element> parseElements(int type, String value, String sep) {
        HashSet<Element> result = new HashSet<>();
        if (TextUtils2.isBlank(value)) {
            return result;
        }
        for (String part : value.split(java.util.regex.Pattern.quote(sep))) {
            String p = part.trim();
            if (p.length() == 0) {
                continue;
            }
            Element e;
            if (p.indexOf(':') >= 0) {
                e = elementFromString(p);
            } else {
                int id = TextUtils2.parseIntOrDefault(p, 0);
                e = id != 0 ? ElementFactory.getElement(id, type) : null;
            }
            if (e != null) {
                result.add(e);
            }
        }
        return result;
    }

    public static HashSet<Element> parseGroups(int type, String value, String sep) {
        return parseElements(type, value, sep);
    }
}
