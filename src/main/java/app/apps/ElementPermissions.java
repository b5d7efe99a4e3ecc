package app.apps;

import app.model.AccountManager;
import app.model.Element;
import app.model.ElementFactory;

/** Whether the user may open an element's page. */
public class ElementPermissions {

    /** Own elements, subscribed channels and stored (not deleted) catalog elements are accessible. */
    public static boolean canAccess(int type, int id) {
        if (AccountManager.isOwnerOf(type, id)) {
            return true;
        }
        Element element = ElementFactory.find(id, type);
        if (element == null || element.isStateDefault()) {
            return false;
        }
        return !element.isHidden() || ChannelUtils.isSubscribed(element);
    }
}
