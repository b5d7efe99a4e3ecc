package app.adapter;

/** A person of the user directory (catalog) shown as a child row of a CatalogEntry, or the entry's "more" row. */
public class CatalogUser {
    /** element type of users in the element tree */
    public static final int USER_TYPE = 2;

    private final boolean hidden;
    private final String minitel;
    private final String photoUrl;
    private final String name;
    private final String firstName;
    private final String lastName;
    private final boolean moreItem;
    private final String parentKey;
    private int offset;
    private final int id;

    public CatalogUser(boolean hidden, String minitel, String photoUrl, String name, String firstName, String lastName,
                       boolean moreItem, String parentKey, int offset) {
        this.hidden = hidden;
        this.minitel = minitel;
        this.photoUrl = photoUrl;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.moreItem = moreItem;
        this.parentKey = parentKey;
        this.offset = offset;
        this.id = parseId(minitel);
    }

    static int parseId(String value) {
        if (value == null)
            return -1;
        try {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /** numeric id of the user's account, -1 when the directory entry has none */
    public int getId() {
        return id;
    }

    public int getUserId() {
        return id;
    }

    public int getType() {
        return USER_TYPE;
    }

    public int getTypeId() {
        return USER_TYPE;
    }

    /** directory key of the user */
    public String getKey() {
        return minitel;
    }

    public String getParentKey() {
        return parentKey;
    }

    /** 0 = "more" row, 1 = directory person without an account, 2 = person with an account */
    public int getKind() {
        if (moreItem)
            return 0;
        return id > 0 ? 2 : 1;
    }

    /** full name; built from first and last name when the directory gives no display name */
    public String getName() {
        if (name != null && name.trim().length() > 0)
            return name;
        StringBuilder sb = new StringBuilder();
        if (lastName != null && lastName.trim().length() > 0)
            sb.append(lastName.trim());
        if (firstName != null && firstName.trim().length() > 0) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(firstName.trim());
        }
        if (sb.length() == 0 && minitel != null)
            sb.append(minitel);
        return sb.toString();
    }

    /** second line of the row: the person's first/last name when the display name differs */
    public String getCompany() {
        if (name == null || name.trim().length() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        if (firstName != null && firstName.trim().length() > 0)
            sb.append(firstName.trim());
        if (lastName != null && lastName.trim().length() > 0) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(lastName.trim());
        }
        String value = sb.toString();
        return value.equals(name.trim()) ? "" : value;
    }

    public String getAvatarRef() {
        return photoUrl;
    }

    public int getOffset() {
        return offset;
    }

    /** users with an account have an online status (and a chat) */
    public boolean hasStatus() {
        return !moreItem && id > 0;
    }

    /** fired/hidden member shown only on request */
    public boolean isHidden() {
        return hidden;
    }

    public boolean isMoreItem() {
        return moreItem;
    }

    public boolean isLoadMore() {
        return moreItem;
    }

    /** a long press on the "more" row makes the next tap reload the member list from its start */
    public void onLongPress() {
        if (moreItem)
            offset = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CatalogUser))
            return false;
        CatalogUser other = (CatalogUser) o;
        return moreItem == other.moreItem && (minitel == null ? other.minitel == null : minitel.equals(other.minitel));
    }

    @Override
    public int hashCode() {
        return (minitel == null ? 0 : minitel.hashCode()) * 31 + (moreItem ? 1 : 0);
    }

    @Override
    public String toString() {
        return String.format("CatalogUser{%s %s}", minitel, getName());
    }
}
