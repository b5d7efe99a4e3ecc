package app.text;

/** Text helpers for values read from database cursors. */
public class CursorUtils {

    /** Stored (bb-code) message text as plain one-line text. */
    public static String toPlainText(String stored) {
        if (stored == null) {
            return null;
        }
        String plain = BbCodeParser.stripToTextNoImages(stored);
        return plain.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').trim();
    }
}
