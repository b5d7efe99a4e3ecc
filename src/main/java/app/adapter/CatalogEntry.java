package app.adapter;

import java.util.ArrayList;
import java.util.Iterator;

import app.session.SessionManager;

/** A group node of the user directory (root, department, branch, group) with its loaded members, or a "more" row. */
public class CatalogEntry {
    /** element type of directory groups */
    public static final int GROUP_TYPE = 1;
    /** members asked for per page */
    public static final int PAGE_SIZE = 50;

    private static final String KIND_ROOT = "корень";
    private static final String KIND_DEPARTMENT = "отдел";
    private static final String KIND_BRANCH = "филиал";
    private static final String KIND_GROUP = "группа";
    private static final String KIND_MORE = "еще";

    public final String name;
    private final boolean hidden;
    private final String minitel;
    private final String parentId;
    private final String kind;
    private final String subgroupKey;
    private final int id;

    private ArrayList<CatalogUser> members;
    private boolean hasMore;
    private int itemCount = -1;
    private int position;
    private String description;
    private boolean loadAll;

    public CatalogEntry(boolean hidden, String name, String minitel, String parentId, String kind, String subgroupKey) {
        this.hidden = hidden;
        this.name = name == null ? "" : name;
        this.minitel = minitel;
        this.parentId = parentId;
        this.kind = kind;
        this.subgroupKey = subgroupKey;
        this.id = CatalogUser.parseId(minitel);
    }

    public int getId() {
        return id;
    }

    public int getEntryId() {
        return id;
    }

    public int getTypeId() {
        return GROUP_TYPE;
    }

    /** 0 = "more" row, 1 = root, 2 = department, 3 = branch, 4 = group, 5 = other node */
    public int getType() {
        if (KIND_MORE.equals(kind))
            return 0;
        if (KIND_ROOT.equals(kind))
            return 1;
        if (KIND_DEPARTMENT.equals(kind))
            return 2;
        if (KIND_BRANCH.equals(kind))
            return 3;
        if (KIND_GROUP.equals(kind))
            return 4;
        return 5;
    }

    public Object getMinitel() {
        return minitel;
    }

    /** directory key of the node; a "more" row has none and answers with the kind of subgroups it continues */
    public String getKey() {
        if (minitel != null && minitel.length() > 0)
            return minitel;
        return subgroupKey;
    }

    public String getParentKey() {
        return parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public SessionManager.IntPair getGroupId() {
        return new SessionManager.IntPair(GROUP_TYPE, id);
    }

    /** the parent node as an element key */
    public SessionManager.IntPair getGroupPair() {
        return new SessionManager.IntPair(GROUP_TYPE, CatalogUser.parseId(parentId));
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getGroupName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLoadMore() {
        return KIND_MORE.equals(kind);
    }

    public boolean isMoreItem() {
        return KIND_MORE.equals(kind);
    }

    /** members arrived (at least their first page) */
    public boolean hasData() {
        return members != null;
    }

    /** more member pages are announced but not loaded yet */
    public boolean isLoading() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setShowMore(boolean showMore) {
        this.hasMore = showMore;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** where the next page starts */
    public int getOffset() {
        if (isLoadMore())
            return position;
        return members == null ? 0 : members.size();
    }

    public int getLimit() {
        return loadAll ? Integer.MAX_VALUE : PAGE_SIZE;
    }

    /** loaded members */
    public int getCount() {
        return members == null ? 0 : members.size();
    }

    /** members the node holds (count given by the server, else the loaded ones) */
    public int getTotalCount() {
        if (itemCount >= 0)
            return itemCount;
        return getCount();
    }

    public ArrayList<CatalogUser> getMembers() {
        if (members == null)
            members = new ArrayList<>();
        return members;
    }

    public Iterator<CatalogUser> userIterator() {
        return getMembers().iterator();
    }

    /** child rows: the members, then a "more" row while pages remain */
    public ArrayList<CatalogUser> getChildren() {
        ArrayList<CatalogUser> children = new ArrayList<>(getMembers());
        if (hasMore)
            children.add(new CatalogUser(hidden, minitel, null, "еще", null, null, true, parentId, getCount()));
        return children;
    }

    public int getChildCount() {
        return getCount() + (hasMore ? 1 : 0);
    }

    /** replaces the members with a first page */
    public void setMembers(ArrayList<? extends CatalogUser> list, boolean more, String token) {
        members = new ArrayList<>();
        addMembers(list, more, token);
    }

    /** appends the next page of members (a user already present is not added twice) */
    public void addMembers(ArrayList<? extends CatalogUser> list, boolean more, String token) {
        ArrayList<CatalogUser> target = getMembers();
        if (list != null) {
            for (CatalogUser user : list) {
                if (user != null && !user.isMoreItem() && !target.contains(user))
                    target.add(user);
            }
        }
        hasMore = more;
        if (!more)
            loadAll = false;
    }

    /** a long press on the "more" row asks the next load for all remaining items at once */
    public void onLongPress() {
        if (isLoadMore() || hasMore)
            loadAll = true;
    }

    @Override
    public String toString() {
        return String.format("CatalogEntry{%s %s %s}", kind, minitel, name);
    }
}
