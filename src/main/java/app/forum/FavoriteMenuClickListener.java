/*
 * Opens the mark editing screen for a message's mark. It reads the mark row from the database by
 * its major and minor key and passes selected columns to MarkListPanel, showing a long toast when
 * no row is found.
 */
package app.forum;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.contacts.MarkListPanel;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.apps.MarkManager;
import app.ui.AppLog;

class FavoriteMenuClickListener implements View.OnClickListener {
    final MessageMenuClickListener2 menuListener;
    final MarkManager.MarkInfo mark;

    FavoriteMenuClickListener(MessageMenuClickListener2 messageMenuClickListener2, MarkManager.MarkInfo markInfo) {
        this.menuListener = messageMenuClickListener2;
        this.mark = markInfo;
    }

    @Override
    public void onClick(View view) {
        // Missing mark info is only logged; the user sees no toast in this case.
        if (this.mark == null || this.mark.markKey == null) {
            AppLog.logWarning("OUMF", "to mark2 no mark info!!!");
            return;
        }
        Cursor cursor = null;
        boolean z = false;
        try {
            // The column positions read below must match the column order produced by
            // MarkQueryBuilder.
            cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.build(this.mark.markKey.major, this.mark.markKey.minor));
            if (!(cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst())) {
                z = true;
                MarkListPanel.startMarkEditActivityForIds(this.menuListener.chatFragment.getMainActivity(), cursor.getInt(2), this.mark.markKey.major, this.mark.markKey.minor, cursor.getInt(11), cursor.getInt(12), cursor.getInt(8), cursor.getString(13), cursor.getInt(14), cursor.getInt(5), cursor.getInt(4), "user_messages_favorite_menu", "");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // z stays false for a null cursor, an empty result or a failed moveToFirst; an exception
        // skips the toast because it leaves the method.
        if (!z) {
            Toast.makeText(this.menuListener.chatFragment.getMainActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
        }
    }
}
