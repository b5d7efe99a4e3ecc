package db;

import android.database.Cursor;

import app.sections.DatabaseHelper;

/** Query access to the local database for the reminder panel. */
public class Database {

    public static Cursor query(String sql) {
        return DatabaseHelper.rawQuery(sql);
    }
}
