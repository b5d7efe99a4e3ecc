package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Where the notes desk puts notes (PageBuilder): at their page/row/column, else in the first free cell; deleted ones not at all. */
@RunWith(RobolectricTestRunner.class)
public class NotesRulesTest {

    private static Note note(int id, int page, int row, int column) {
        Note n = new Note(id, 0, "note " + id, 0);
        n.element.setStateOpen(); // a live note (state 1 = deleted)
        n.posJ = page;
        n.posK = row;
        n.posL = column;
        return n;
    }

    @Test
    public void notesLieAtTheirCellsOthersFillTheFirstFreeOnes() {
        PageBuilder.clearCache();
        Note placed = note(1, 1, 2, 3);
        Note clash = note(2, 1, 2, 3);       // same cell: the first free cell of its page
        Note unplaced = note(3, -1, -1, -1);  // no position: the first free cell of the first page
        Note badRow = note(4, 0, 7, 0);       // no such row: the first free cell of its page
        List<NotesDesktop.PageItem> pages = PageBuilder.build(Arrays.asList(placed, clash, unplaced, badRow));
        assertEquals(2, pages.size());
        assertSame(placed, pages.get(1).rows[2].notes[3]);
        assertSame(clash, pages.get(1).rows[0].notes[0]);
        assertSame(unplaced, pages.get(0).rows[0].notes[0]);
        assertSame(badRow, pages.get(0).rows[0].notes[1]);
    }

    @Test
    public void fullPagesOverflowAndDeletedNotesAreLeftOut() {
        PageBuilder.clearCache();
        List<Note> notes = new ArrayList<>();
        for (int i = 0; i < NotesDesktop.ROWS * NotesDesktop.COLUMNS + 1; i++) {
            notes.add(note(100 + i, -1, -1, -1));
        }
        assertEquals(2, PageBuilder.build(notes).size());
        notes.get(0).element.setStateDefault(); // deleted
        List<NotesDesktop.PageItem> pages = PageBuilder.build(notes);
        assertEquals(1, pages.size());
        assertEquals(NotesDesktop.ROWS * NotesDesktop.COLUMNS, pages.get(0).count());
    }
}
