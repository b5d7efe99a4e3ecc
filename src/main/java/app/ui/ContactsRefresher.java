package app.ui;

import android.content.Context;

import app.session.NetClient;

/**
 * Brings the contact list up to date from outside the screens (a push, the device boot): with a logged-in
 * user the session is (re)started so the server sends the current contacts and statuses, and the contact
 * screens are told to reload (event 63).
 */
public class ContactsRefresher {

    public static final int EVENT_CONTACTS_CHANGED = 63;
    private static final int SESSION_RUNNING = 1;

    /** After a push: starts the session if it is not running (or always when force). */
    public static void refreshContacts(String reason, Context context, boolean force) {
        if (NetClient.getSessionRvsId() <= 0) return;
        NetClient client = NetClient.getInstance();
        if (force || client.getStatus() != SESSION_RUNNING) {
            client.restart("contacts refresh: " + reason);
        }
        EventBus.post(EVENT_CONTACTS_CHANGED, 0, 0, reason);
    }

    /** From a service (boot): restarts the session when asked and tells the screens when notify. */
    public static void refresh(Context context, String reason, boolean restartSession, boolean notify) {
        if (NetClient.getSessionRvsId() <= 0) {
            AppLog.logInfo("CONTACTS", "no user, no refresh: " + reason);
            return;
        }
        if (restartSession) {
            NetClient.getInstance().restart(reason);
        }
        if (notify) {
            EventBus.post(EVENT_CONTACTS_CHANGED, 0, 0, reason);
        }
    }
}
