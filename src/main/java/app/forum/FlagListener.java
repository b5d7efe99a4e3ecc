package app.forum;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.apps.MarkManager;
import app.apps.MarkManager.MarkInfo;
import app.contacts.MarkListPanel;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.BaseActivity;

/** Channel post menu item "set flag": opens the post's mark in the mark editor, where its flag is chosen. */
class FlagListener implements View.OnClickListener {
    final MessageMenuListener menuListener;
    final MarkInfo markInfo;
    final View anchor;

    FlagListener(MessageMenuListener menuListener, MarkInfo markInfo, View anchor) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View v) {
        openMarkEditor(this.menuListener.forum.getMainActivity(), this.markInfo, "forum_messages_favorite_flag");
    }

    /** Opens the mark editor for a favourite message's mark; tells the user when the mark is gone. */
    static void openMarkEditor(BaseActivity activity, MarkManager.MarkInfo markInfo, String reason) {
        if (activity == null) {
            return;
        }
        if (markInfo == null || markInfo.markKey == null) {
            AppLog.logWarning("OFF", String.format("%s no mark info!!!", reason));
            return;
        }
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.forMark(markInfo.markKey.major, markInfo.markKey.minor));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                MarkListPanel.startMarkEditActivityForIds(activity, cursor.getInt(2), markInfo.markKey.major, markInfo.markKey.minor,
                        cursor.getInt(11), cursor.getInt(12), cursor.getInt(8), cursor.getString(13), cursor.getInt(14),
                        cursor.getInt(5), cursor.getInt(4), reason, "");
                found = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!found) {
            Toast.makeText(activity, "Пометка не найдена", Toast.LENGTH_LONG).show();
        }
    }
}
