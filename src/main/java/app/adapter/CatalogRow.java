package app.adapter;

/** One row of a user/element search or catalog list: a found element, a search-history line or a "more" row. */
public class CatalogRow {
    /** row of the search history block (header or a former query) */
    public boolean isHistory;
    /** title row of a block, not clickable as a result */
    public boolean isHeader;
    /** history query shown indented under the history header */
    public boolean isSecondary;

    public String caption;
    public String name;
    public String text;
    public String word;
    public String subCaption;
    public String company;
    public String avatarUrl;
    public String avatarKey;

    public int elementId;
    public int id;
    public int elementType;
    public int type;
    public String typeKey;
    public int searchType;

    /** search text the row was found with */
    public String keyword;
    public String extraParams;

    /** "load more" row and where the next page starts */
    public boolean isMore;
    public boolean more;
    public int nextOffset;
    public int offset;

    /** row built from the local database (no server round trip to continue it) */
    public boolean isLocal;
    /** row of an element that is not in the local cache (shown from the row's own fields) */
    public boolean external;
    public boolean inRoster;
    /** row offering to create a new element instead of showing one */
    public boolean createRow;
    /** empty filler row (keeps a list position while its page loads) */
    public boolean placeholder;

    public CatalogRow(boolean isHistory, boolean isHeader, String caption, String subCaption, String avatarUrl,
                      int elementId, int elementType, int searchType, int offset, String keyword) {
        this.isHistory = isHistory;
        this.isHeader = isHeader;
        this.isSecondary = isHistory && !isHeader;
        this.caption = caption;
        this.name = caption;
        this.text = caption;
        this.word = keyword;
        this.subCaption = subCaption;
        this.company = subCaption;
        this.avatarUrl = avatarUrl;
        this.avatarKey = avatarUrl;
        this.elementId = elementId;
        this.id = elementId;
        this.elementType = elementType;
        this.type = elementType;
        this.searchType = searchType;
        this.offset = offset;
        this.nextOffset = offset;
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        return String.format("CatalogRow{%d:%d %s%s}", elementType, elementId, caption, isMore ? " more" : "");
    }
}
