package app.sections;

/** Schema changes applied by DatabaseHelper's upgrade path. */
public class TableSchema {

    /** Upgrade of version 57: the favourite-messages table added to older databases. */
    public static class Upgrade {
        public static String createStatement() {
            return "CREATE TABLE IF NOT EXISTS [FAVORITES] ([FAV_TYPE] INTEGER NOT NULL, [FAV_USER_ID] INTEGER NOT NULL,"
                    + " [FAV_MSG_ID] INTEGER NOT NULL, [FAV_STATUS] INTEGER, [FAV_LOGIN] TEXT, [FAV_ELEMENT_KEY] TEXT,"
                    + " [FAV_DATE] INTEGER,"
                    + " CONSTRAINT FAVORITES_KEY PRIMARY KEY (FAV_TYPE, FAV_USER_ID, FAV_MSG_ID))";
        }
    }
}
