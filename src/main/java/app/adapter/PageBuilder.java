package app.adapter;

import java.util.ArrayList;
import java.util.List;

/** Lays the notes of a desktop out into pages by their sector/row/column positions (NotesDesktop grid). */
public class PageBuilder extends NotesDesktop {
    private static String cachedKey = null;
    private static ArrayList<PageItem> cachedPages = null;

    public static synchronized void clearCache() {
        cachedKey = null;
        cachedPages = null;
    }

    private static String keyOf(List<Note> notes) {
        StringBuilder sb = new StringBuilder();
        for (Note note : notes) {
            if (note == null)
                continue;
            sb.append(note.id).append(':').append(note.posJ).append(',').append(note.posK).append(',')
              .append(note.posL).append(',').append(note.color).append(',').append(note.text).append(';');
        }
        return sb.toString();
    }

    /**
     * Builds the pages: a note goes to page posJ, row posK, column posL; a note without a valid or free
     * position goes to the first free cell (of its page, else of any page, else of a new page at the end).
     * Deleted notes are left out. There is always at least one page.
     */
    public static synchronized ArrayList<PageItem> build(List<Note> notes) {
        // notes deleted since the list was read (their element set to the deleted state) are left out
        ArrayList<Note> live = new ArrayList<>();
        if (notes != null) {
            for (Note note : notes) {
                if (note != null && (note.element == null || !note.element.isStateDefault()))
                    live.add(note);
            }
        }
        notes = live;
        String key = keyOf(notes);
        if (cachedPages != null && key.equals(cachedKey))
            return new ArrayList<>(cachedPages);

        int pageCount = 1;
        for (Note note : notes) {
            if (note != null && note.posJ >= 0 && note.posJ + 1 > pageCount)
                pageCount = note.posJ + 1;
        }
        ArrayList<PageItem> pages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++)
            pages.add(new PageItem(i));

        ArrayList<Note> unplaced = new ArrayList<>();
        for (Note note : notes) {
            if (note == null)
                continue;
            if (note.posJ < 0 || !pages.get(note.posJ).put(note.posK, note.posL, note))
                unplaced.add(note);
        }
        for (Note note : unplaced) {
            boolean placed = note.posJ >= 0 && pages.get(note.posJ).putFirstFree(note);
            for (int i = 0; !placed && i < pages.size(); i++)
                placed = pages.get(i).putFirstFree(note);
            if (!placed) {
                PageItem page = new PageItem(pages.size());
                page.putFirstFree(note);
                pages.add(page);
            }
        }
        cachedKey = key;
        cachedPages = pages;
        return new ArrayList<>(pages);
    }
}
