/*
 * Opens the edit screen for the mark attached to a favourite message when its context-menu entry
 * is tapped. DbQueries.MarkQueryBuilder turns the mark key into a query. The first returned row is
 * read column by column, and its values go to MarkListPanel.startMarkEditActivityForIds along with
 * the key. If no row can be read, a long toast is shown instead. A missing mark or key only logs a
 * warning.
 */
package app.forum;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.apps.MarkManager;
import app.contacts.MarkListPanel;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.AppLog;

class MarkOpenClickListener implements View.OnClickListener {
    final MarkManager.MarkInfo markInfo;
    final MessageMenuClickListener menuListener;

    MarkOpenClickListener(MessageMenuClickListener menuListener, MarkManager.MarkInfo markInfo) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
    }

    public void onClick(View view) {
        if (this.markInfo != null && this.markInfo.markKey != null) {
            boolean found = false;
            Cursor cursor = null;

            // found becomes true only after a first row is actually read. A null cursor, an empty
            // result or a failed moveToFirst all end in the toast.
            try {
                String query = DbQueries.MarkQueryBuilder.build(this.markInfo.markKey.major, this.markInfo.markKey.minor);
                cursor = DatabaseHelper.rawQuery(query);
                if (cursor != null) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        if (cursor.moveToFirst()) {
                            found = true;
                            // Columns are read by fixed index, so these positions must match the
                            // select list the query builder produces.
                            String title = cursor.getString(13);
                            int flags = cursor.getInt(14);
                            int markId = cursor.getInt(2);
                            int time = cursor.getInt(5);
                            int state = cursor.getInt(4);
                            int kind = cursor.getInt(8);
                            int end = cursor.getInt(12);
                            int start = cursor.getInt(11);
                            // Watch the argument order: start (column 11) is passed before end
                            // (column 12), even though end is read first.
                            MarkListPanel.startMarkEditActivityForIds(this.menuListener.fragment.getMainActivity(), markId, this.markInfo.markKey.major, this.markInfo.markKey.minor, start, end, kind, title, flags, time, state, "user_messages_favorite_menu", "");
                        }
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if starting the edit activity
                // throws.
                if (cursor != null) {
                    cursor.close();
                }

            }

            if (!found) {
                Toast.makeText(this.menuListener.fragment.getMainActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
            }

        } else {
            AppLog.logWarning("OUMF", "openMark no mark info!!!");
        }
    }
}
