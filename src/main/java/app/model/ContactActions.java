package app.model;

import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import app.session.ContactInfo;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.UrlParams;
import app.ui.AppLog;

/**
 * Changes of the contact list and of directory groups: applied to the local element links at once and
 * sent to the server as user-info commands (ContactInfo) on the session.
 */
public class ContactActions {

    /** Command types of the contact-list user-info records. */
    public static final int CMD_ADD_CONTACT = 20;
    public static final int CMD_REMOVE_CONTACT = 21;
    public static final int CMD_ADD_TO_GROUP = 22;
    public static final int CMD_REMOVE_FROM_GROUP = 23;
    public static final int CMD_CREATE_GROUP = 24;
    public static final int CMD_DELETE_GROUP = 25;
    public static final int CMD_MOVE_GROUP = 26;
    public static final int CMD_ADD_GROUPS = 27;
    public static final int CMD_REMOVE_GROUPS = 28;
    public static final int CMD_REMOVE_MEMBERS = 29;
    public static final int CMD_RENAME_GROUP = 30;

    /** Builds the command, hands it to the session and returns it (null when there is no session). */
    private static ContactInfo send(int userId, int type, StringBuilder params, Object owner, Runnable onDone) {
        ContactInfo info = new ContactInfo();
        info.fill(userId, type, params.toString().getBytes(StandardCharsets.UTF_8));
        info.label = "contacts:" + type;
        if (owner instanceof Handler) {
            info.setHandler((Handler) owner);
        } else {
            info.owner = owner;
        }
        if (onDone != null) {
            info.onComplete(onDone);
        }
        NetClient client = NetClient.getInstance();
        if (client == null || !client.addJob(info)) {
            AppLog.logWarning("CONTACTS", "not sent: " + info);
        }
        return info;
    }

    private static Runnable asRunnable(Object o) {
        return o instanceof Runnable ? (Runnable) o : null;
    }

    private static String ids(Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object o : items) {
                String id = null;
                if (o instanceof Element) {
                    id = Element.formatElementId((Element) o);
                } else if (o != null) {
                    id = o.toString();
                }
                if (id != null) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(id);
                }
            }
        }
        return sb.toString();
    }

    private static Element contactGroupNamed(String name) {
        for (Element g : ElementFactory.forType(-1).getMap().values()) {
            if (g != null && name != null && name.equals(g.getTitle())) {
                return g;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- contacts

    public static ContactInfo addContactFromElement(UserContact contact, Element.BindingElement group, Object owner, Object onDone) {
        if (contact == null) {
            return null;
        }
        if (group != null) {
            contact.addChild(group, false);
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", group == null ? "" : Element.formatElementId(group));
        return send(contact.getId(), CMD_ADD_CONTACT, p, owner, asRunnable(onDone));
    }

    public static ContactInfo addContactByName(UserContact contact, String groupName, Object owner, Object onDone) {
        if (contact == null) {
            return null;
        }
        Element group = contactGroupNamed(groupName);
        if (group != null) {
            contact.addChild(group, false);
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group_name", groupName);
        return send(contact.getId(), CMD_ADD_CONTACT, p, owner, asRunnable(onDone));
    }

    public static ContactInfo addContactToGroup(int userId, Element.BindingElement group, Object owner, Object onDone) {
        Element user = ElementFactory.getElement(userId, 2);
        if (group != null && user != null) {
            user.addChild(group, false);
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", group == null ? "" : Element.formatElementId(group));
        return send(userId, CMD_ADD_TO_GROUP, p, owner, asRunnable(onDone));
    }

    public static ContactInfo addContactToGroupNamed(int userId, String groupName, Object owner, Object onDone) {
        Element user = ElementFactory.getElement(userId, 2);
        Element group = contactGroupNamed(groupName);
        if (group != null && user != null) {
            user.addChild(group, false);
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group_name", groupName);
        return send(userId, CMD_ADD_TO_GROUP, p, owner, asRunnable(onDone));
    }

    public static ContactInfo removeContact(UserContact contact, Object owner, Object onDone) {
        if (contact == null) {
            return null;
        }
        return removeContactById(contact.getId(), owner, onDone);
    }

    public static ContactInfo removeContactById(int userId, Object owner, Object onDone) {
        Element user = ElementFactory.find(userId, 2);
        if (user != null) {
            for (Element g : new ArrayList<>(ElementFactory.forType(-1).getMap().values())) {
                if (g != null && user.getChildLinks().getAll().contains(g)) {
                    Element.removeLink(g, user);
                }
            }
        }
        return send(userId, CMD_REMOVE_CONTACT, new StringBuilder(), owner, asRunnable(onDone));
    }

    public static ContactInfo removeUserFromGroup(Element user, Element group, Object owner, Object onDone) {
        if (user == null) {
            return null;
        }
        if (group != null) {
            Element.removeLink(group, user);
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", group == null ? "" : Element.formatElementId(group));
        return send(user.getId(), CMD_REMOVE_FROM_GROUP, p, owner, asRunnable(onDone));
    }

    // ---------------------------------------------------------------- groups

    public static ContactInfo createContactGroup(String name, SessionManager.IntPair source, ArrayList<?> members, Object owner, Object onDone) {
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "name", name);
        if (source != null) {
            UrlParams.append(p, "source", Element.formatIdPair(source.major, source.minor));
        }
        UrlParams.append(p, "members", ids(members));
        return send(NetClient.getSessionRvsId(), CMD_CREATE_GROUP, p, owner, asRunnable(onDone));
    }

    public static ContactInfo deleteGroup(Element group, Object owner, Object onDone) {
        if (group == null) {
            return null;
        }
        for (Element user : new ArrayList<>(ElementFactory.forType(2).getMap().values())) {
            if (user != null && user.getChildLinks().getAll().contains(group)) {
                Element.removeLink(group, user);
            }
        }
        group.setStateDefault();
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", Element.formatElementId(group));
        return send(NetClient.getSessionRvsId(), CMD_DELETE_GROUP, p, owner, asRunnable(onDone));
    }

    /** Moves a contact group up/down, one step or to the end of the list. */
    public static ContactInfo moveGroup(Element group, boolean up, boolean toEnd, Object owner, Object onDone) {
        if (group == null) {
            return null;
        }
        int step = toEnd ? 1000000 : 1;
        group.priority = up ? group.priority - step : group.priority + step;
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", Element.formatElementId(group));
        UrlParams.append(p, "direction", up ? "up" : "down");
        UrlParams.append(p, "to_end", toEnd ? "1" : "0");
        return send(NetClient.getSessionRvsId(), CMD_MOVE_GROUP, p, owner, asRunnable(onDone));
    }

    /** Renames a contact group; the server refuses a blank or taken name and sends the list back. */
    public static ContactInfo renameGroup(Element group, String name, Object owner, Object onDone) {
        if (group == null) {
            return null;
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", Element.formatElementId(group));
        UrlParams.append(p, "name", name);
        return send(NetClient.getSessionRvsId(), CMD_RENAME_GROUP, p, owner, asRunnable(onDone));
    }

    public static ContactInfo addGroups(Object target, HashSet<?> groups, Object owner, Object onDone) {
        Element element = target instanceof Element ? (Element) target : null;
        if (element != null && groups != null) {
            for (Object g : groups) {
                if (g instanceof Element) {
                    element.addChild((Element) g, false);
                }
            }
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "element", element == null ? "" : Element.formatElementId(element));
        UrlParams.append(p, "groups", ids(groups));
        return send(element == null ? 0 : element.getId(), CMD_ADD_GROUPS, p, owner, asRunnable(onDone));
    }

    public static ContactInfo removeGroups(Object target, HashSet<?> groups, Object owner, Object onDone) {
        Element element = target instanceof Element ? (Element) target : null;
        if (element != null && groups != null) {
            for (Object g : groups) {
                if (g instanceof Element) {
                    Element.removeLink((Element) g, element);
                }
            }
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "element", element == null ? "" : Element.formatElementId(element));
        UrlParams.append(p, "groups", ids(groups));
        return send(element == null ? 0 : element.getId(), CMD_REMOVE_GROUPS, p, owner, asRunnable(onDone));
    }

    public static ContactInfo removeMembers(Object group, HashSet<?> userIds, Object owner, Object onDone) {
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", String.valueOf(group));
        UrlParams.append(p, "users", ids(userIds));
        return send(NetClient.getSessionRvsId(), CMD_REMOVE_MEMBERS, p, owner, asRunnable(onDone));
    }

    public static ContactInfo removeUsers(Object groupId, SessionManager.IntPair group, ArrayList<?> userIds, Object owner, Object onDone) {
        Element groupElement = group == null ? null : ElementFactory.find(group.minor, group.major);
        if (groupElement != null && userIds != null) {
            for (Object id : userIds) {
                if (id instanceof Integer) {
                    Element user = ElementFactory.find((Integer) id, 2);
                    if (user != null) {
                        Element.removeLink(groupElement, user);
                    }
                }
            }
        }
        StringBuilder p = new StringBuilder();
        UrlParams.append(p, "group", group == null ? String.valueOf(groupId) : Element.formatIdPair(group.major, group.minor));
        UrlParams.append(p, "users", ids(userIds));
        return send(NetClient.getSessionRvsId(), CMD_REMOVE_MEMBERS, p, owner, asRunnable(onDone));
    }
}
