package core;

import android.database.Cursor;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.JsonUtils;

/** Access to the stored private chats. */
public class Messenger {

    /** The stored messages of the chats. */
    public static final History history = new History();

    public static class History {
        /** Text of the newest stored message of the chat with userId, "" if there is none. */
        public String getLastMessage(int userId) {
            Cursor c = null;
            try {
                c = DatabaseHelper.rawQuery(DbQueries.ElementQueries.latestMessagesQuery(userId, 1, -1));
                if (c != null && c.moveToFirst()) {
                    JsonUtils.Builder body = new JsonUtils.Builder();
                    body.parse(userId, 2, c.getString(6));
                    String text = body.getText();
                    return text != null ? text : "";
                }
            } catch (Exception e) {
                app.ui.AppLog.logException(e);
            } finally {
                if (c != null) c.close();
            }
            return "";
        }
    }
}
