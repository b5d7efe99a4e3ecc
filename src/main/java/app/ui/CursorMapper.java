package app.ui;

import android.database.Cursor;

/** Turns the current row of a query cursor into the object a loader hands back (MarkLoader rows). */
public interface CursorMapper {

    /** Maps the cursor's current row; null skips the row. */
    Object map(Cursor cursor);
}
