package app.model;

import app.apps.ElementCounter;
import app.session.SessionManager;
import app.text.TextUtils2;

/** A channel/service entry of the home page configuration (minitel id, title, photo, start url). */
public class Forum {

    private String minitel = "";
    private String title = "";
    private String secondName = "";
    private String photo = null;
    private String url = null;
    private int elementType = -1;
    private int elementId = -1;

    public Forum() {
    }

    /** Sets the minitel (talvovan) id and the element (type, id) it stands for. */
    public void setMinitel(String minitel) {
        this.minitel = TextUtils2.defaultIfNull(minitel, "");
        SessionManager.IntPair ids = Element.parseTalvovanId(this.minitel);
        elementType = ids.major;
        elementId = ids.minor;
    }

    public String getKey() {
        return minitel;
    }

    public int getElementId() {
        return elementId;
    }

    public int getElementType() {
        return elementType;
    }

    public void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }

    public String getTitle() {
        return title;
    }

    /** Display name: the title, with the second name when there is one. */
    public String getName() {
        return TextUtils2.isBlank(secondName) ? title : title + " " + secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = TextUtils2.defaultIfNull(secondName, "");
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStartUrl() {
        return url;
    }

    /** Unread messages of the channel element, 0 when it is not known locally. */
    public int getUnreadCount() {
        if (elementId < 0 || elementType < 0) {
            return 0;
        }
        Element element = ElementFactory.find(elementId, elementType);
        return element == null ? 0 : ElementCounter.countUnread(element);
    }

    @Override
    public String toString() {
        return getName();
    }
}
