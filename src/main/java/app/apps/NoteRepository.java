package app.apps;

import android.content.ContentValues;

import java.io.IOException;

import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.ImageBuffer;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.UrlParams;
import app.ui.EventBus;

/**
 * Notes on the desktops: note elements (type -10) in ELEMENTS with their versions in NOTES_HISTORY; colour
 * and position are the user's settings objects (3,66) and (3,69). Changes are sent as records of packet
 * index 1016; the server's records (1 = note version: id, date, state, length; text) are stored here.
 */
public class NoteRepository extends BaseManager {

    public static final int PACKET_NOTES = 1016;

    public NoteRepository() {
        queueType = 6;
        packetType = PACKET_NOTES;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** New empty note on a desktop at (sector, row, column); returns its id. */
    public static int createNote(int color, int desktopId, int sector, int row, int column) {
        int id = DatabaseHelper.getOneInt("SELECT MAX(EL_ID) FROM ELEMENTS WHERE EL_CAT_ID=-10", 0) + 1;
        StringBuilder content = new StringBuilder();
        UrlParams.append(content, "color", String.valueOf(color));
        String posKey = String.format("%d:-1:-1:-1:-1:%d:%d:%d", desktopId, sector, row, column);
        UrlParams.append(content, "pos", posKey);
        ContentValues v = new ContentValues();
        v.put("EL_ID", id);
        v.put("EL_CAT_ID", -10);
        v.put("EL_NAME", "");
        v.put("EL_DATE", now());
        v.put("EL_CONTENT", content.toString());
        v.put("EL_STATE", 0);
        DatabaseHelper.replaceToDb("ELEMENTS", null, v);
        // first version: an empty note (history dates count seconds from 2010-01-01, as NoteEditor's)
        DatabaseHelper.safeExec(DbQueries.NoteQueries.update(id, NetClient.getSessionSeconds() - 1262304000, 0, 1, 0, "", ""));
        BaseManager.sendRecord(PACKET_NOTES, 1, new int[]{id, color, desktopId, sector, row, column}, null);
        setNoteColor(id, color);
        setNotePosition(id, posKey);
        ElementFactory.getElement(id, -10).loadFromDb();
        return id;
    }

    public static void setNoteColor(int noteId, int color) {
        AttachmentHelper.open(MessageCodes.settingsKey(3, 66)).saveValue(String.valueOf(noteId), String.valueOf(color));
    }

    public static void setNotePosition(int noteId, String posKey) {
        AttachmentHelper.open(MessageCodes.settingsKey(3, 69)).saveValue(String.valueOf(noteId), posKey);
    }

    /** Deletes a note locally and on the server. */
    public static void removeNote(int noteId) {
        DbQueries.NoteDeleter.delete(noteId, NetClient.getSessionSeconds());
        BaseManager.sendRecord(PACKET_NOTES, 2, new int[]{noteId}, null);
        EventBus.post(99);
    }

    /** Asks the server for the notes changed since the newest stored version. */
    public static void requestSync() {
        int last = DatabaseHelper.getOneInt("SELECT MAX(NH_DATE) FROM NOTES_HISTORY", 0);
        BaseManager.sendRecord(PACKET_NOTES, 3, new int[]{last}, null);
    }

    /** Re-reads the notes and desktops. */
    public static void refreshAll() {
        ElementFactory.forType(-11).loadAll();
        ElementFactory.forType(-10).loadAll();
    }

    @Override
    protected void processPacket(SessionManager.NetRecord record, ImageBuffer buffer) throws IOException {
        int command = buffer.readInt();
        if (command == 1) {
            int noteId = buffer.readInt();
            int date = buffer.readInt();
            int state = buffer.readInt();
            int length = buffer.readInt();
            String text = readText(buffer);
            DatabaseHelper.safeExec(DbQueries.NoteQueries.update(noteId, date, state, 0, length, text, ""));
        } else if (command == 2) {
            DbQueries.NoteDeleter.delete(buffer.readInt(), buffer.readInt());
        }
    }

    @Override
    protected void processingDone() {
        refreshAll();
        EventBus.post(99);
    }
}
