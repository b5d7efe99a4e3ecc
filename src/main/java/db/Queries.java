package db;

import app.sections.DbQueries;
import app.sections.QueryBuilder;

/** Statements of the reminder panel: marks with reminders and reminder objects. */
public class Queries {

    /** Rows of the MARKS table (the mark row layout). */
    public static class Marks {
        /** Marks with a reminder set. */
        public static String active() {
            return DbQueries.MarkQueryBuilder.remindersQuery();
        }

        /** The mark with this key. */
        public static String byId(int serId, int numId) {
            return DbQueries.MarkQueryBuilder.build(serId, numId);
        }

        /** Marks with a reminder on the element (type, id). */
        public static String forElement(int elementType, int elementId) {
            return "SELECT * FROM MARKS WHERE MRK_ORDER>=0 AND MRK_REMINDER>0 AND MRK_EL_TYPE=" + elementType + " AND MRK_EL_ID=" + elementId
                    + " ORDER BY MRK_REMINDER";
        }
    }

    /** Rows of PERIODIC_REMINDERS. */
    public static class Objects {
        public static String find(String objectId, String objectType) {
            return "SELECT * FROM PERIODIC_REMINDERS WHERE PR_OBJECT_ID=" + QueryBuilder.quote(objectId) + " AND PR_OBJECT_TYPE="
                    + QueryBuilder.quote(objectType);
        }
    }
}
