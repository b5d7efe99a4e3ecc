package app.adapter;

import app.model.Element;

/** One row of the forums/services list (ManageForumsView): a known element, a search result, or the "load more" row. */
public class ApplicationItem2 {
    private final Element application;
    private final int forumId;
    private final int forumType;
    private final String name;
    private final String description;
    private final String avatarKey;
    /** row without an element or a valid id: the "load more" row */
    public boolean moreItem;
    public boolean isLoadMore;
    public int loadMoreOffset;
    public String loadMoreQuery;

    public ApplicationItem2(Element element) {
        this(element, element != null ? element.getId() : -1, element != null ? element.getType() : -1,
             element != null ? element.getTitle() : "", null, null);
    }

    public ApplicationItem2(Element element, int forumId, int forumType, String name, String description, String avatarKey) {
        this.application = element;
        this.forumId = forumId;
        this.forumType = forumType;
        this.name = name == null ? "" : name;
        this.description = description;
        this.avatarKey = avatarKey;
        this.moreItem = element == null && forumId < 0;
        this.isLoadMore = this.moreItem;
    }

    public Element getApplication() {
        return application;
    }

    public int getId() {
        return forumId;
    }

    public int getForumId() {
        return forumId;
    }

    public int getType() {
        return forumType;
    }

    public int getForumType() {
        return forumType;
    }

    public String getName() {
        return name;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    /** second line: the search result's description, else the element's parent */
    public String getParentName() {
        if (description != null && description.length() > 0)
            return description;
        if (application != null && application.getParent() != null)
            return application.getParent().getTitle();
        return description;
    }
}
