package app.adapter;

import app.apps.AppListProvider;

/** One row of the service (web app) search/list: the app, its logo ref and its parent's name, or the "more results" row. */
public class ApplicationItem {
    private final AppListProvider.AppItem appItem;
    private final String avatarRef;
    private final String parentName;
    /** "more results" row (it carries no app) */
    public boolean moreItem;
    public boolean isMore;
    /** results already shown when this "more" row was added */
    public int totalCount;

    public ApplicationItem(AppListProvider.AppItem appItem, String avatarRef, String parentName) {
        this.appItem = appItem;
        this.avatarRef = avatarRef;
        this.parentName = parentName;
        this.moreItem = appItem == null;
        this.isMore = appItem == null;
    }

    public AppListProvider.AppItem getAppItem() {
        return appItem;
    }

    public String getAvatarRef() {
        return avatarRef;
    }

    /** name of the group the app belongs to; the app's own group title when the search gave none */
    public String getParentName() {
        if (parentName != null && parentName.length() > 0)
            return parentName;
        if (appItem != null && appItem.group != null)
            return appItem.group.getTitle();
        return parentName;
    }
}
