package apps;

import java.util.ArrayList;

import app.model.UserContact;
import app.session.ContactInfo;
import app.session.NetClient;

/** Background tasks of the contact list. */
public class AppTasks {

    /** User-info command type that asks the server for a user's status. */
    public static final int STATUS_REQUEST_TYPE = 11;

    /** Asks the server for the status of every user queued in UserContact.statusRequests. */
    public static final Runnable STATUS_REFRESH = new Runnable() {
        @Override
        public void run() {
            ArrayList<UserContact> users;
            synchronized (UserContact.statusRequests) {
                users = new ArrayList<>(UserContact.statusRequests);
                UserContact.statusRequests.clear();
            }
            NetClient client = NetClient.getInstance();
            if (client == null) {
                return;
            }
            for (UserContact user : users) {
                ContactInfo info = new ContactInfo();
                info.fill(user.getId(), STATUS_REQUEST_TYPE, new byte[0]);
                info.label = "status_request";
                client.addJob(info);
            }
        }
    };
}
