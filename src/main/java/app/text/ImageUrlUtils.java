package app.text;

import app.session.SessionManager;

/**
 * Image link keys: "#tvimg=major:minor:index" appended to (or standing for) an image url, so that a click
 * on an image of a message opens the gallery of that message at that image.
 */
public class ImageUrlUtils {

    public static final String MARKER = "#tvimg=";

    /** Key "major:minor" of the images of one message/element; prefix (when given) is put before it. */
    public static String buildImageKey(String prefix, int major, int minor) {
        return TextUtils2.defaultIfNull(prefix, "") + major + ":" + minor;
    }

    public static String build(String prefix, int kind, int id) {
        return buildImageKey(prefix, kind, id);
    }

    public static String buildBaseUrl(String prefix, int major, int minor) {
        return buildImageKey(prefix, major, minor);
    }

    /** Link to image index of the key. */
    public static String withIndex(String key, int index) {
        return MARKER + key + ":" + index;
    }

    public static String buildImageSuffix(String key, int index) {
        return withIndex(key, index);
    }

    /** "major:minor:index" from a link, or null when the link holds no image key. */
    public static String extractImageKey(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.lastIndexOf(MARKER);
        if (idx < 0) {
            return null;
        }
        String key = url.substring(idx + MARKER.length());
        return key.split(":").length == 3 ? key : null;
    }

    public static SessionManager.IntPair getKeyPair(String key) {
        String[] parts = TextUtils2.defaultIfNull(key, "").split(":");
        int major = parts.length > 0 ? TextUtils2.parseIntOrDefault(parts[0], -1) : -1;
        int minor = parts.length > 1 ? TextUtils2.parseIntOrDefault(parts[1], -1) : -1;
        return new SessionManager.IntPair(major, minor);
    }

    public static int getImageIndex(String key) {
        String[] parts = TextUtils2.defaultIfNull(key, "").split(":");
        return parts.length > 2 ? TextUtils2.parseIntOrDefault(parts[2], 0) : 0;
    }

    /** The url without the image key. */
    public static String stripImagePrefix(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.lastIndexOf(MARKER);
        return idx < 0 ? url : url.substring(0, idx);
    }
}
