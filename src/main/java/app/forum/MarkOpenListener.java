/*
 * Opens the mark editor for a message's stored mark when its menu item is clicked. The click
 * builds a query from the two parts of the mark key and reads the first matching row. It passes
 * that row's columns to the mark list panel's editor launcher, with the forum's main activity as
 * context. If no row matches, a long toast is shown instead.
 */
package app.forum;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.apps.MarkManager.MarkInfo;
import app.contacts.MarkListPanel;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.AppLog;

class MarkOpenListener implements View.OnClickListener {
    final MessageMenuListener menuListener;
    final MarkInfo markInfo;

    MarkOpenListener(MessageMenuListener menuListener, MarkInfo markInfo) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        MarkInfo localMarkInfo = this.markInfo;
        // Without mark info or a key there is nothing to query, so only a warning is logged and no
        // toast appears.
        if (localMarkInfo != null && localMarkInfo.markKey != null) {
            boolean found = false;
            Cursor cursor = null;

            try {
                String DbQuery = DbQueries.MarkQueryBuilder.forMark(this.markInfo.markKey.major, this.markInfo.markKey.minor);
                cursor = DatabaseHelper.rawQuery(DbQuery);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Columns are read by fixed index, so these numbers must match the column
                    // order of the query built above.
                    int markId = cursor.getInt(2);
                    int flags0 = cursor.getInt(11);
                    int flags1 = cursor.getInt(12);
                    int markColorFlag = cursor.getInt(8);
                    String markText = cursor.getString(13);
                    int markCreationDt = cursor.getInt(14);
                    int markModificationDt = cursor.getInt(5);
                    int markModificationDtMillis = cursor.getInt(4);
                    MarkListPanel.startMarkEditActivityForIds(this.menuListener.forum.getMainActivity(), markId, this.markInfo.markKey.major, this.markInfo.markKey.minor, flags0, flags1, markColorFlag, markText, markCreationDt, markModificationDt, markModificationDtMillis, "forum_messages_favorite_menu", "");
                    found = true;
                }
            } finally {
                // The cursor is closed even if reading a column or starting the editor throws; in
                // that case the exception skips the toast below.
                if (cursor != null) {
                    cursor.close();
                }

            }

            if (!found) {
                Toast.makeText(this.menuListener.forum.getMainActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
            }

        } else {
            AppLog.logWarning("OFF", "openMark no mark info!!!");
        }
    }
}
