package ui;

/** A user's position caption from the hierarchy position value ("post|department|..." or "post;department"). */
public class PositionFormatter {

    /** The non-empty parts joined with ", "; null for no value. */
    public static String format(String hierarchyPos) {
        if (hierarchyPos == null) return null;
        String[] parts = hierarchyPos.split("[|;]");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            String t = p.trim();
            if (t.length() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(t);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
