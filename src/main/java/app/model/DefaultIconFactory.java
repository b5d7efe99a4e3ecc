package app.model;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

/** Avatar/icon factory for elements and users: builds the avatar drawables and caches them per element. */
public class DefaultIconFactory {

    private static final HashMap<Element, Drawable> avatars = new HashMap<>();
    private static final HashMap<Element, Drawable> icons = new HashMap<>();

    private static Drawable build(Element element, boolean showStatus) {
        if (element == null) {
            return null;
        }
        Element.AvatarResult result = element.buildAvatar(null, showStatus, false, null);
        return result == null ? null : result.avatarDrawable;
    }

    /** Avatar with status overlays (cached). */
    public static Drawable getAvatar(Element element, boolean showStatus) {
        if (element == null) {
            return null;
        }
        synchronized (avatars) {
            Drawable d = avatars.get(element);
            if (d == null) {
                d = build(element, showStatus);
                if (d != null) {
                    avatars.put(element, d);
                }
            }
            return d;
        }
    }

    /** Icon without the status overlays (cached). */
    public static Drawable getIcon(Element element, boolean showStatus) {
        if (element == null) {
            return null;
        }
        synchronized (icons) {
            Drawable d = icons.get(element);
            if (d == null) {
                d = build(element, false);
                if (d != null) {
                    icons.put(element, d);
                }
            }
            return d;
        }
    }

    /** Freshly built icon (not cached). */
    public static Drawable createIcon(Element element, boolean showStatus) {
        return build(element, showStatus);
    }

    public static Drawable createUserIcon(UserContact user, boolean showStatus) {
        return build(user, showStatus);
    }

    /** Drops the cached drawables of the element; rebuilds the avatar at once when immediate. */
    public static void refreshAvatar(Element element, boolean immediate) {
        if (element == null) {
            return;
        }
        synchronized (icons) {
            icons.remove(element);
        }
        synchronized (avatars) {
            avatars.remove(element);
        }
        if (immediate) {
            getAvatar(element, true);
        }
    }

    public static void refresh(UserContact user, boolean immediate) {
        refreshAvatar(user, immediate);
    }
}
