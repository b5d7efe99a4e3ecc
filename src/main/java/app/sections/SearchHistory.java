package app.sections;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import app.text.TextUtils2;

/** Recent search queries per search type (SEARCH_HISTORY), newest first, at most 20 kept per type. */
public class SearchHistory {

    private static final int KEEP = 20;

    /** Stores a query (again at the top when it was already there). */
    public static void save(String searchType, String text) {
        String t = TextUtils2.trimWhitespace(text);
        if (t.length() == 0) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("SH_TYPE", searchType);
        v.put("SH_TEXT", DatabaseHelper.removeZeroChars(t));
        v.put("SH_DATE", System.currentTimeMillis());
        DatabaseHelper.insertOrReplaceToDb("SEARCH_HISTORY", null, v);
        DatabaseHelper.safeExec("DELETE FROM SEARCH_HISTORY WHERE SH_TYPE=" + QueryBuilder.quote(searchType)
                + " AND SH_TEXT NOT IN (SELECT SH_TEXT FROM SEARCH_HISTORY WHERE SH_TYPE=" + QueryBuilder.quote(searchType)
                + " ORDER BY SH_DATE DESC LIMIT " + KEEP + ")");
    }

    /** Adds the stored queries of the type, newest first, skipping the first offset ones. */
    public static void load(String searchType, ArrayList<String> target, int offset) {
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT SH_TEXT FROM SEARCH_HISTORY WHERE SH_TYPE=" + QueryBuilder.quote(searchType)
                    + " ORDER BY SH_DATE DESC LIMIT " + KEEP + " OFFSET " + Math.max(0, offset));
            if (c != null && c.moveToFirst()) {
                do {
                    target.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
