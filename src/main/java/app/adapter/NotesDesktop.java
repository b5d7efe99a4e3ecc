package app.adapter;

/** Layout of a notes desktop: pages (sectors) of 4 rows by 4 cells, each cell holding at most one note. */
public class NotesDesktop {
    public static final int ROWS = 4;
    public static final int COLUMNS = 4;

    /** one row of a page: a note (or null) per column */
    public static class PageRow {
        public final Object[] notes = new Object[COLUMNS];

        public boolean isFull() {
            for (Object note : notes) {
                if (note == null)
                    return false;
            }
            return true;
        }
    }

    /** one page (sector) of the desktop */
    public static class PageItem {
        public final int sectorIndex;
        public final PageRow[] rows = new PageRow[ROWS];

        public PageItem(int sectorIndex) {
            this.sectorIndex = sectorIndex;
            for (int i = 0; i < ROWS; i++)
                rows[i] = new PageRow();
        }

        /** places the note at (row, column) when that cell exists and is free */
        public boolean put(int row, int column, Object note) {
            if (row < 0 || row >= ROWS || column < 0 || column >= COLUMNS)
                return false;
            if (rows[row].notes[column] != null)
                return false;
            rows[row].notes[column] = note;
            return true;
        }

        /** places the note into the first free cell, row by row */
        public boolean putFirstFree(Object note) {
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLUMNS; c++) {
                    if (put(r, c, note))
                        return true;
                }
            }
            return false;
        }

        public int count() {
            int n = 0;
            for (PageRow row : rows) {
                for (Object note : row.notes) {
                    if (note != null)
                        n++;
                }
            }
            return n;
        }
    }
}
