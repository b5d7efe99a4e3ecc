package app.model;

import java.util.HashSet;

import app.sections.SectionSeeder;
import app.session.NetClient;
import app.text.TextUtils2;
import core.GroupSource;

/** The logged-in account: its user, organisation, sections and the organisation's member roster. */
public class AccountManager {

    /** Members (users, type 2) of the current organisation; null outside organisation editions. */
    public static HashSet<Element> roster = new HashSet<>();
    /** Fired members of the current organisation. */
    private static final HashSet<Element> firedMembers = new HashSet<>();
    /** All sections (type 4) of the current organisation. */
    private static final HashSet<Element> allSections = new HashSet<>();
    /** Source of the organisation's groups (set by the organisation screens). */
    public static GroupSource groupSource = null;

    /** Current organisation (inner org of the session) or, without one, the root group. */
    public static Element getCurrent() {
        if (!NetClient.hasSession()) {
            return null;
        }
        String innerOrg = NetClient.getSession().getInnerOrg();
        if (!TextUtils2.isBlank(innerOrg)) {
            Element org = Element.elementFromTalvovanId(innerOrg);
            if (org != null) {
                return org;
            }
        }
        return SectionSeeder.getRootGroup();
    }

    public static Element getCurrentElement() {
        return getCurrent();
    }

    public static Element getOrgElement() {
        return getCurrent();
    }

    public static Element getCurrentUser() {
        return NetClient.hasSession() ? NetClient.getUserObject() : null;
    }

    public static Element getSelf() {
        return getCurrentUser();
    }

    /** Name of the element parameter that marks membership in the current organisation. */
    public static String getMembershipParamKey() {
        Element current = getCurrent();
        return current == null ? "is_member" : String.format("is_member_%d_%d", current.getType(), current.getId());
    }

    public static boolean isCurrentOrganization(int type, int id) {
        Element current = getCurrent();
        return current != null && current.getType() == type && current.getId() == id;
    }

    public static boolean isOrganization(Element element) {
        return element != null && element.getType() == 1 && element.isCompany();
    }

    public static boolean isFirmElement(Element element) {
        return isOrganization(element) || (element != null && element.isOrgType());
    }

    /** The element is the current organisation or the logged-in user. */
    public static boolean isOwner(Element element) {
        if (element == null) {
            return false;
        }
        return isOwnerOf(element.getType(), element.getId());
    }

    public static boolean isOwnerOf(int type, int id) {
        if (isCurrentOrganization(type, id)) {
            return true;
        }
        return type == 2 && id > 0 && id == NetClient.getSessionRvsId();
    }

    /** "id,id,..." of users that left the organisation: they leave the roster. */
    public static void registerFiredMembers(String ids) {
        synchronized (roster) {
            firedMembers.clear();
            if (ids != null) {
                firedMembers.addAll(ContactGroups.parseElements(2, ids, ","));
            }
            roster.removeAll(firedMembers);
        }
    }

    /** "id,id,..." of all sections of the organisation: their users form the roster. */
    public static void registerAllSections(String ids) {
        synchronized (roster) {
            allSections.clear();
            roster.clear();
            if (ids == null) {
                return;
            }
            allSections.addAll(ContactGroups.parseElements(4, ids, ","));
            for (Element user : ElementFactory.forType(2).getMap().values()) {
                for (Element section : allSections) {
                    if (user.getChildLinks().getAll().contains(section)) {
                        roster.add(user);
                        break;
                    }
                }
            }
            roster.removeAll(firedMembers);
        }
    }
}
