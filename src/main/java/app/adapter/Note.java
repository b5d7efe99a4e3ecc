package app.adapter;

import app.model.Element;
import app.model.ElementFactory;

/** A note placed on a notes desktop: its id, colour, content, place on the desktop and the link element behind it. */
public class Note {
    /** element type of notes (LinkElement) in the element tree */
    public static final int NOTE_TYPE = -10;
    public static final String FORMAT_TEXT = "text";
    public static final String FORMAT_URL = "url";
    /** colour index of the icon used for link notes (see the $note_image resolver) */
    public static final int COLOR_WWW = -1;

    public int id;
    public int color;
    /** stored content of the note */
    public String value;
    /** caption shown under the note */
    public String text;
    public String name;
    public String title;
    /** how the content is opened: FORMAT_TEXT or FORMAT_URL */
    public String format;
    public Element.LinkElement linkElement;
    public Element element;
    /** desktop position: posI as given by the link, posJ = page, posK = row, posL = column */
    public int posI;
    public int posJ = -1;
    public int posK = -1;
    public int posL = -1;

    public Note(int id, int color, String value, int posI) {
        this.id = id;
        this.color = color;
        this.value = value == null ? "" : value;
        this.posI = posI;
        Element e = ElementFactory.getElement(id, NOTE_TYPE);
        if (e instanceof Element.LinkElement)
            this.linkElement = (Element.LinkElement) e;
        this.element = e;
        this.format = formatOf(this.value);
        String caption = e != null ? e.getTitle() : null;
        if (caption == null || caption.trim().length() == 0)
            caption = firstLine(this.value);
        this.text = caption;
        this.name = caption;
        this.title = caption;
    }

    private static String firstLine(String value) {
        if (value == null)
            return "";
        String[] lines = value.split("\\r?\\n");
        for (String line : lines) {
            if (line.trim().length() > 0)
                return line.trim();
        }
        return "";
    }

    static boolean looksLikeUrl(String value) {
        if (value == null)
            return false;
        String v = value.trim().toLowerCase();
        if (v.length() == 0 || v.contains(" ") || v.contains("\n"))
            return false;
        return v.startsWith("http://") || v.startsWith("https://") || v.startsWith("www.");
    }

    /** a note whose whole content is one link opens as that link, any other note as text */
    static String formatOf(String value) {
        return looksLikeUrl(value) ? FORMAT_URL : FORMAT_TEXT;
    }

    /** the stored content of the note with this id ("" when the note is unknown) */
    public static String getText(int noteId) {
        Element e = ElementFactory.getElement(noteId, NOTE_TYPE);
        if (e instanceof Element.LinkElement) {
            String raw = ((Element.LinkElement) e).rawString;
            return raw == null ? "" : raw;
        }
        return "";
    }

    /** the link a link note opens */
    public static String buildNoteUrl(int noteId) {
        return getText(noteId).trim();
    }

    public static boolean isFormatSupported(String format, String value) {
        if (FORMAT_URL.equals(format))
            return looksLikeUrl(value);
        return FORMAT_TEXT.equals(format);
    }

    public static String getFormatName(String format) {
        if (FORMAT_TEXT.equals(format))
            return "текст";
        if (FORMAT_URL.equals(format))
            return "ссылка";
        return format == null ? "" : format;
    }

    public static boolean isUrlOpenable(String format, String value) {
        return FORMAT_URL.equals(format) && looksLikeUrl(value);
    }

    /** icon of the note on a desktop page: its colour, or the link icon for link notes */
    public String getDrawableRef() {
        int colorIndex = FORMAT_URL.equals(format) ? COLOR_WWW : color;
        return "$note_image;@drawable;notecolor=" + colorIndex;
    }

    /** icon of the note in the notes list */
    public String getImageRef() {
        return getDrawableRef();
    }

    public String describe() {
        return String.format("note id=%d color=%d page=%d row=%d column=%d caption=%s", id, color, posJ, posK, posL, text);
    }

    @Override
    public String toString() {
        return describe();
    }
}
