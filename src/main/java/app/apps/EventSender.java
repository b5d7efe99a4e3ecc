package app.apps;

import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.text.UrlParams;
import app.ui.AppLog;
import app.ui.EventBus;

/**
 * Events of the notification centre (task elements, type 4): the user's answers are written into the
 * element's content (status) and sent as records of packet index 1014 (event id, status; comment).
 */
public class EventSender extends BaseManager {

    public static final int PACKET_EVENTS = 1014;

    public EventSender() {
        queueType = 5;
        packetType = 0;
    }

    /** Answers the event operationId (its task element's id, which the server also knows it by) with status and an optional comment. */
    public static void sendEvent(int operationId, int status, String comment) {
        String content = DatabaseHelper.getOneString("SELECT EL_CONTENT FROM ELEMENTS WHERE EL_CAT_ID=4 AND EL_ID=" + operationId, null);
        if (content != null) {
            String updated = UrlParams.setParam(content, "status", String.valueOf(status));
            DatabaseHelper.safeExec("UPDATE ELEMENTS SET EL_CONTENT=" + app.sections.QueryBuilder.quote(updated)
                    + " WHERE EL_CAT_ID=4 AND EL_ID=" + operationId);
            Element element = ElementFactory.find(operationId, 4);
            if (element != null) {
                element.loadFromDb();
            }
        } else {
            AppLog.logWarning("EVENTS", "no event " + operationId);
        }
        sendRecord(PACKET_EVENTS, 1, new int[]{operationId, status}, comment);
        EventBus.post(99);
    }

    /** Re-reads the events (task elements) after their rows changed. */
    public static void reload(Object unused, boolean onDisk, String reason) {
        AppLog.logInfo("EVENTS", "reload " + reason + " onDisk=" + onDisk);
        ElementFactory.forType(4).loadAll();
        EventBus.post(99);
    }
}
