package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.CatalogRow;
import app.model.Element;
import app.model.ElementFactory;

/**
 * The user directory built from the local element tree under the root group (rootGroupId): the root and its
 * subgroups as expandable nodes, their users as child nodes, both paged with "more" rows; plus a local user search.
 */
public class CatalogNodes {

    /** talvovan id of the directory root (set by the catalog screen) */
    public static String rootGroupId;

    private static final int USER_TYPE = 2;
    private static final int DEPARTMENT_TYPE = 10;
    private static final int GROUPS_PAGE = 15;
    private static final int USERS_PAGE = 50;

    /** One node of the directory: the organization, a subgroup, a user or a "more" row. */
    public static class CatalogGroup {
        /** talvovan id of the element ("type:id" for departments); member id lists are built from it */
        public String key;
        public String id;
        public String name;
        public CatalogGroup parent;
        public ArrayList<CatalogGroup> children = new ArrayList<CatalogGroup>();

        public boolean isOrganization;
        public boolean isDepartment;
        public boolean isGroup;
        public boolean isUser;
        /** row that loads the next page of its parent's list */
        public boolean isMore;
        /** the element has no data yet: not shown, and its group cannot be handled as a whole */
        public boolean hidden;
        /** the list behind the node is incomplete ("more" rows) or the group's element is not loaded */
        public boolean locked;
        /** "more" rows: where the next page starts */
        public int offset;

        private final int type;
        private final int elementId;
        /** the element behind the node (null for "more" rows) */
        private Element element;

        CatalogGroup(int type, int elementId) {
            this.type = type;
            this.elementId = elementId;
        }

        public int getId() {
            return elementId;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return String.format("CatalogGroup{%d:%d %s%s}", type, elementId, name, isMore ? " more" : "");
        }
    }

    private static final Comparator<Element> BY_TITLE = new Comparator<Element>() {
        @Override
        public int compare(Element a, Element b) {
            return titleOf(a).compareToIgnoreCase(titleOf(b));
        }
    };

    private CatalogNodes() {
    }

    /** Number of subgroups of the root, or -1 when the local tree cannot be shown (no root or nothing under it). */
    public static int getGroupCount() {
        Element root = getRoot();
        if (root == null)
            return -1;
        int groups = subgroupsOf(root).size();
        if (groups == 0 && usersOf(root, true).size() == 0)
            return -1;
        return groups;
    }

    /** Number of distinct users in the local tree (0 when there is none). */
    public static int getNodeCount() {
        Element root = getRoot();
        if (root == null)
            return 0;
        return allUsers(root).size();
    }

    /** The top level: the root organization, then the first page of its subgroups, each with its first users. */
    public static ArrayList<CatalogGroup> getGroups() {
        ArrayList<CatalogGroup> result = new ArrayList<CatalogGroup>();
        Element root = getRoot();
        if (root == null)
            return result;
        CatalogGroup rootNode = groupNode(root, null, true);
        result.add(rootNode);
        result.addAll(loadChildren(0, GROUPS_PAGE, -1, false, true, rootNode));
        return result;
    }

    /**
     * One page of a node's list, with a trailing "more" row when entries remain.
     *
     * @param offset      first entry of the page
     * @param limit       page size
     * @param elementType only elements of this type, -1 for all
     * @param withFired   list the root's fired members too (users only)
     * @param groupsOnly  the page holds subgroups (each with its first users), else users
     * @param parent      node whose list is paged
     */
    public static ArrayList<CatalogGroup> loadChildren(int offset, int limit, int elementType, boolean withFired,
                                                       boolean groupsOnly, CatalogGroup parent) {
        ArrayList<CatalogGroup> result = new ArrayList<CatalogGroup>();
        if (parent == null)
            return result;
        Element owner = parent.element != null ? parent.element : Element.elementFromTalvovanId(parent.key);
        if (owner == null)
            return result;
        ArrayList<Element> list = groupsOnly ? subgroupsOf(owner) : usersOf(owner, withFired);
        if (elementType >= 0) {
            ArrayList<Element> filtered = new ArrayList<Element>();
            for (Element e : list) {
                if (e.getType() == elementType)
                    filtered.add(e);
            }
            list = filtered;
        }
        int from = Math.max(0, offset);
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        for (int i = from; i < to; i++) {
            Element e = list.get(i);
            result.add(groupsOnly ? groupNode(e, parent, false) : userNode(e, parent));
        }
        if (to < list.size())
            result.add(moreNode(parent, to, !groupsOnly));
        return result;
    }

    /** First page of the local user search. */
    public static ArrayList<CatalogRow> findUsers(String query, int offset, int limit) {
        return searchLocal(query, offset, limit);
    }

    /** Users of the local tree whose name holds the words, one page, with a trailing "more" row when more match. */
    public static ArrayList<CatalogRow> searchLocal(String query, int offset, int limit) {
        ArrayList<CatalogRow> result = new ArrayList<CatalogRow>();
        Element root = getRoot();
        if (root == null || query == null || query.trim().length() == 0)
            return result;
        String[] words = query.trim().toLowerCase(Locale.getDefault()).split("\\s+");
        ArrayList<Element> found = new ArrayList<Element>();
        for (Element user : allUsers(root)) {
            String title = titleOf(user).toLowerCase(Locale.getDefault());
            boolean match = true;
            for (String w : words) {
                if (!title.contains(w)) {
                    match = false;
                    break;
                }
            }
            if (match)
                found.add(user);
        }
        Collections.sort(found, BY_TITLE);
        int from = Math.max(0, offset);
        int to = limit > 0 ? Math.min(found.size(), from + limit) : found.size();
        for (int i = from; i < to; i++) {
            Element user = found.get(i);
            CatalogRow row = new CatalogRow(false, false, titleOf(user), groupTitleOf(user, root), null,
                    user.getId(), user.getType(), 0, i, query);
            row.isLocal = true;
            result.add(row);
        }
        if (to < found.size()) {
            CatalogRow more = new CatalogRow(false, false, "Ещё", null, null, -1, -1, 0, to, query);
            more.isMore = true;
            more.more = true;
            more.isLocal = true;
            more.placeholder = true;
            result.add(more);
        }
        return result;
    }

    // ---- tree

    private static Element getRoot() {
        String key = rootGroupId;
        if (key == null || key.length() == 0)
            return null;
        Element root = Element.elementFromTalvovanId(key);
        if (root == null || root.isStateDefault())
            return null;
        return root;
    }

    private static ArrayList<Element> linksOf(Element element) {
        ArrayList<Element> result = new ArrayList<Element>();
        Collection<Element> links = element.getParentLinks().getAll();
        if (links != null) {
            for (Element e : links) {
                if (e != null)
                    result.add(e);
            }
        }
        return result;
    }

    /** Subgroups (groups, sections, departments) directly under the element, apps left out, by title. */
    private static ArrayList<Element> subgroupsOf(Element element) {
        ArrayList<Element> result = new ArrayList<Element>();
        for (Element e : linksOf(element)) {
            int type = e.getType();
            boolean group = type == 1 || type == 4 || type == DEPARTMENT_TYPE;
            if (group && e != element && !e.isStateDefault() && !Element.isApp(e))
                result.add(e);
        }
        Collections.sort(result, BY_TITLE);
        return result;
    }

    /** Users directly under the element by title; with withFired the element's fired members follow. */
    private static ArrayList<Element> usersOf(Element element, boolean withFired) {
        ArrayList<Element> result = new ArrayList<Element>();
        for (Element e : linksOf(element)) {
            if (e.getType() == USER_TYPE)
                result.add(e);
        }
        Collections.sort(result, BY_TITLE);
        if (withFired) {
            ArrayList<Element> fired = firedMembersOf(element);
            fired.removeAll(result);
            Collections.sort(fired, BY_TITLE);
            result.addAll(fired);
        }
        return result;
    }

    /** Users listed in the group's "fired_members" property (JSON array of {user_guid}). */
    private static ArrayList<Element> firedMembersOf(Element element) {
        ArrayList<Element> result = new ArrayList<Element>();
        String value = element.getProperty("fired_members", null);
        if (value == null)
            return result;
        try {
            JSONArray array = JsonUtils.parseArray(value);
            if (array == null)
                return result;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null)
                    continue;
                int userId = JsonUtils.getInt(item, "user_guid", -1);
                if (userId > 0) {
                    Element user = ElementFactory.getElement(userId, USER_TYPE);
                    if (user != null && !result.contains(user))
                        result.add(user);
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return result;
    }

    /** Users of the root (fired members included) and of its subgroups, each once. */
    private static LinkedHashSet<Element> allUsers(Element root) {
        LinkedHashSet<Element> result = new LinkedHashSet<Element>(usersOf(root, true));
        for (Element group : subgroupsOf(root))
            result.addAll(usersOf(group, false));
        return result;
    }

    /** Name of the first subgroup of the root that holds the user, else the root's. */
    private static String groupTitleOf(Element user, Element root) {
        for (Element group : subgroupsOf(root)) {
            if (group.containsChild(user))
                return titleOf(group);
        }
        return titleOf(root);
    }

    // ---- nodes

    private static CatalogGroup groupNode(Element element, CatalogGroup parent, boolean organization) {
        CatalogGroup node = new CatalogGroup(element.getType(), element.getId());
        node.element = element;
        node.key = keyOf(element);
        node.id = node.key;
        node.name = titleOf(element);
        node.parent = parent;
        node.locked = element.isStateDefault();
        if (organization) {
            node.isOrganization = true;
        } else {
            String kind = element.getProperty("group_in_org_type", "").toLowerCase(Locale.getDefault());
            if (element.getType() == DEPARTMENT_TYPE || kind.equals("отдел") || kind.equals("филиал"))
                node.isDepartment = true;
            else
                node.isGroup = true;
        }
        node.children.addAll(loadChildren(0, USERS_PAGE, -1, organization, false, node));
        return node;
    }

    private static CatalogGroup userNode(Element element, CatalogGroup parent) {
        CatalogGroup node = new CatalogGroup(element.getType(), element.getId());
        node.element = element;
        node.key = keyOf(element);
        node.id = node.key;
        node.name = titleOf(element);
        node.parent = parent;
        node.isUser = true;
        node.hidden = element.isStateDefault();
        return node;
    }

    private static CatalogGroup moreNode(CatalogGroup parent, int offset, boolean users) {
        CatalogGroup node = new CatalogGroup(0, -1);
        node.name = "Ещё";
        node.parent = parent;
        node.isMore = true;
        node.isUser = users;
        node.locked = true;
        node.offset = offset;
        return node;
    }

    /** talvovan id of the element; types without one (departments) get "type:id". */
    private static String keyOf(Element element) {
        String key = element.getTalvovanId();
        if (key == null || key.length() == 0)
            key = Element.formatIdPair(element.getType(), element.getId());
        return key;
    }

    private static String titleOf(Element element) {
        if (element == null)
            return "";
        String title = element.getDefaultTitle();
        if (title == null || title.trim().length() == 0)
            title = element.getTitle();
        return title == null ? "" : title;
    }
}
