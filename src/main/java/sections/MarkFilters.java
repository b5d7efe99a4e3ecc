package sections;

import app.sections.DatabaseHelper;

/** Filters of the marks screens. */
public class MarkFilters {

    /** Flag (colour) filter. */
    public static class FlagFilter {
        /** Flag of the most recently changed flagged mark (0 when no mark has a flag): shown on the marks tab. */
        public static int getSelectedColor() {
            return DatabaseHelper.getOneInt("SELECT MRK_FLAG FROM MARKS WHERE MRK_ORDER>=0 AND MRK_FLAG>0 ORDER BY MRK_DATE_MODIFY DESC LIMIT 1", 0);
        }
    }
}
