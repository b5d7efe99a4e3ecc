package text;

/** Short one-line texts for panels: whitespace collapsed and trimmed. */
public class TextFormatter {

    public static String normalize(String s) {
        if (s == null) return "";
        return s.replaceAll("\\s+", " ").trim();
    }
}
