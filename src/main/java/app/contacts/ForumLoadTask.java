package app.contacts;

import app.sections.SectionSeeder;

/** Loads the next page of subgroups behind a catalog group's "more" row (CatalogBrowser tree view). */
public class ForumLoadTask extends CatalogBrowser.SubgroupUsersTask {

    /**
     * @param groupId       key of the group whose subgroups are paged
     * @param subgroupTypes subgroup types the shown page was requested with (the "more" row's key)
     * @param selectedTypes subgroup types selected now; used when the row carries none
     * @param firedMembers  whether fired members are listed too (as on the shown page)
     * @param offset        where the next page starts
     * @param progressTag   request key the result is matched by
     */
    public ForumLoadTask(String groupId, String subgroupTypes, String selectedTypes, boolean firedMembers,
                         int offset, String progressTag) {
        super(groupId, firedMembers, withPrivateSubgroups(), Math.max(0, offset),
                subgroupTypes != null ? subgroupTypes : selectedTypes, progressTag);
    }

    /** Private subgroups are asked for the same way the root request does (branch and RVS sections). */
    static boolean withPrivateSubgroups() {
        return SectionSeeder.isBranchType() || SectionSeeder.isRvsType();
    }
}
