package app.contacts;

/** Loads the next page of members behind a catalog group's "more" user row (CatalogBrowser tree view). */
public class GroupLoadTask extends CatalogBrowser.SubgroupUsersTask2 {

    /**
     * @param groupKey     key (minitel) of the group whose members are paged
     * @param firedMembers whether fired members are listed too (as on the shown page)
     * @param offset       where the next page starts
     * @param progressTag  request key the result is matched by
     */
    public GroupLoadTask(String groupKey, boolean firedMembers, int offset, String progressTag) {
        super(groupKey, firedMembers, ForumLoadTask.withPrivateSubgroups(), Math.max(0, offset), progressTag);
    }
}
