package app.ui;

import java.util.HashMap;

/** Reads the avatar fields of an element's content (key/value pairs). */
public class MessageItem {

    /** Avatar tags of an element: the large and the small picture (null when absent). */
    public static class AvatarSpec {
        public String maxAvatarTag;
        public String minAvatarTag;
    }

    public static AvatarSpec parseAvatarSpec(HashMap<String, String> props) {
        AvatarSpec spec = new AvatarSpec();
        if (props != null) {
            spec.maxAvatarTag = emptyToNull(props.get("max_avatar_tag"));
            spec.minAvatarTag = emptyToNull(props.get("min_avatar_tag"));
        }
        return spec;
    }

    private static String emptyToNull(String s) {
        return s == null || s.trim().length() == 0 ? null : s;
    }
}
