package app.apps;

import java.io.IOException;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.ImageBuffer;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppLog;
import app.ui.EventBus;

/**
 * Private messages (MSGS). Records of packet index 1013: command 1 = message (sender, message id, chat,
 * addressee, direction, date, status, type; text), 2 = status change (message id, type, status). Messages
 * sent here are stored with status 0 and sent as command 1 (chat, local id, reply-to, urgent; text).
 */
public class MessageSubscriber extends BaseManager {

    public static final int PACKET_MESSAGES = 1013;

    /** The running subscriber (the last one created). */
    public static MessageSubscriber instance = null;
    /** Sending is paused (no session): the screens show a progress mark. */
    public static boolean suspended = false;

    private static int requestCounter = 0;
    private int incrementId = 0;

    /** Outcome of sendMessage, posted as message 105 (arg1 = request code). */
    public static class SendResult {
        public int requestCode;
        public int messageId;
        /** Error text, null when the message was queued. */
        public String message;
    }

    public MessageSubscriber() {
        instance = this;
        queueType = 3;
        packetType = PACKET_MESSAGES;
    }

    /** Next local message id (negative ids are local, replaced by the server's). */
    public synchronized int nextIncrementId() {
        if (incrementId == 0) {
            incrementId = Math.min(0, DatabaseHelper.getOneInt("SELECT MIN(MSG_NUM_ID) FROM MSGS", 0));
        }
        return --incrementId;
    }

    /**
     * Stores an outgoing message to chat chatId and sends it; returns the request code of the result
     * message (105), or -1 when nothing was sent.
     */
    public static int sendMessage(int chatId, String text, boolean urgent, int replyTo, boolean postResult) {
        if (chatId <= 0 || text == null) {
            return -1;
        }
        int requestCode = ++requestCounter;
        MessageSubscriber sub = instance;
        int localId = sub != null ? sub.nextIncrementId() : -requestCode;
        int op = DatabaseHelper.getOneInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM MSGS", 0) + 1;
        int now = (int) (System.currentTimeMillis() / 1000L);
        DbQueries.ElementQueries.insertMessage(NetClient.getSessionRvsId(), localId, chatId, chatId, 2, now, text, 0, 0, op);
        boolean sent = sendRecord(PACKET_MESSAGES, 1, new int[]{chatId, localId, replyTo, urgent ? 1 : 0}, text);
        suspended = !sent || !NetClient.isOnline();
        if (postResult) {
            SendResult result = new SendResult();
            result.requestCode = requestCode;
            result.messageId = localId;
            result.message = sent ? null : "Сообщение будет отправлено при подключении";
            EventBus.post(105, requestCode, 0, result);
        }
        return requestCode;
    }

    /** Asks the server to send the messages again (after a push told of missed ones). */
    public static void resyncMessages(boolean onDisk) {
        int last = DatabaseHelper.getOneInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM MSGS", 0);
        if (!onDisk) {
            sendRecord(PACKET_MESSAGES, 3, new int[]{last}, null);
        }
        EventBus.post(56, 1, 0, null);
    }

    /** Asks for every message again; the senders of pushed messages get their new-message notification (type 1). */
    public static void resyncAll() {
        sendRecord(PACKET_MESSAGES, 3, new int[]{0}, null);
        java.util.ArrayList<app.model.Element> senders = new java.util.ArrayList<app.model.Element>();
        android.database.Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery(DbQueries.ChatIds.build());
            if (c != null && c.moveToFirst()) {
                do {
                    app.model.Element sender = app.model.ElementFactory.getElement(c.getInt(2), 2);
                    if (sender != null) {
                        senders.add(sender);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        app.ui.NotificationDispatcher.getInstance().setElementsForTypeAndRefresh(1, senders);
        EventBus.post(56, 1, 0, null);
    }

    @Override
    public boolean initTables() {
        if (!super.initTables()) {
            return false;
        }
        operationIncrement = DatabaseHelper.getOneInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM MSGS", 0);
        return true;
    }

    @Override
    protected void processPacket(SessionManager.NetRecord record, ImageBuffer buffer) throws IOException {
        int command = buffer.readInt();
        if (command == 1) {
            int userId = buffer.readInt();
            int msgId = buffer.readInt();
            int chatId = buffer.readInt();
            int addresseeId = buffer.readInt();
            int direction = buffer.readInt();
            int date = buffer.readInt();
            int status = buffer.readInt();
            int msgType = buffer.readInt();
            String text = readText(buffer);
            // one transaction (under the helper's lock, as its writes take it): a reader never sees the message gone between the delete and the insert
            synchronized (DatabaseHelper.class) {
                android.database.sqlite.SQLiteDatabase db = DatabaseHelper.getWritableDb();
                db.beginTransaction();
                try {
                    if (direction == 2) {
                        // the server's copy of one of our messages replaces the local one
                        DatabaseHelper.safeExec("DELETE FROM MSGS WHERE MSG_NUM_ID<0 AND MSG_CHAT_ID=" + chatId + " AND MSG_TEXT=" + app.sections.QueryBuilder.quote(text));
                    }
                    DbQueries.ElementQueries.insertMessage(userId, msgId, chatId, addresseeId, direction, date, text, status, msgType, nextOperationId());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            DbQueries.ChatIds.removeMessage(msgId, msgType);
        } else if (command == 2) {
            int msgId = buffer.readInt();
            int msgType = buffer.readInt();
            int status = buffer.readInt();
            DatabaseHelper.safeExec("UPDATE MSGS SET MSG_STATUS=" + status + ", OPERATION_INCREMENT_ID=" + nextOperationId()
                    + " WHERE MSG_NUM_ID=" + msgId + " AND MSG_TYPE=" + msgType);
        } else {
            AppLog.logWarning("MSGSUB", "unknown command " + command);
        }
    }

    @Override
    protected void processingDone() {
        suspended = false;
        EventBus.post(56, 1, 0, null);
    }
}
