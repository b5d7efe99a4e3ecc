package app.apps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.session.BaseJob;
import app.session.ImageBuffer;
import app.session.Job;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.sections.SectionSeeder;
import app.ui.AppLog;

/** Ties the data managers to the session: routes records to their receivers, subscribes them, ends record bursts. */
public class AppsController {

    private static final String TAG = "APPS";

    /** Control command: subscribe to a packet index (arg1) from an operation id (arg2). */
    public static final int CMD_SUBSCRIBE = 45;

    /** A manager that stores records of one packet index. */
    public interface RecordReceiver {
        /** Called on the session thread; data is positioned just after the 24-byte record header. */
        void onRecord(SessionManager.NetRecord record, ImageBuffer data) throws IOException;

        /** Called after the records of a burst were delivered. */
        void onRecordsDone();
    }

    private static final Map<Integer, RecordReceiver> receivers = new LinkedHashMap<Integer, RecordReceiver>();
    private static final Set<Integer> pendingDone = new HashSet<Integer>();
    private static final Set<Integer> subscribed = new HashSet<Integer>();
    private static Set<Integer> fastOnlineSubscriptions = null;
    public static volatile long connectedAt = 0;

    /** Ends the current burst of records: every receiver that got records hears onRecordsDone(). */
    public static final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<RecordReceiver> done = new ArrayList<RecordReceiver>();
            synchronized (receivers) {
                for (Integer index : pendingDone) {
                    RecordReceiver r = receivers.get(index);
                    if (r != null) {
                        done.add(r);
                    }
                }
                pendingDone.clear();
            }
            for (RecordReceiver r : done) {
                try {
                    r.onRecordsDone();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    };

    public static void registerReceiver(int packetIndex, RecordReceiver receiver) {
        synchronized (receivers) {
            receivers.put(packetIndex, receiver);
        }
        // a manager that starts after the session subscribed the others is subscribed on its own
        if (NetClient.isOnline() && !isSubscribed(packetIndex)) {
            final int index = packetIndex;
            final BaseJob sub = new BaseJob(MessageCodes.makeCode(0, index), NetClient.getSessionRvsId());
            sub.buffer.writeCommand(Job.CMD_CONTROL);
            sub.buffer.putCommand(CMD_SUBSCRIBE, index, 0);
            sub.onComplete(new Runnable() {
                @Override
                public void run() {
                    if (sub.errorCode == 0) {
                        synchronized (receivers) {
                            subscribed.add(index);
                        }
                    }
                }
            });
            NetClient.getInstance().addJob(sub);
        }
    }

    public static void unregisterReceiver(int packetIndex) {
        synchronized (receivers) {
            receivers.remove(packetIndex);
            subscribed.remove(packetIndex);
        }
    }

    public static boolean isSubscribed(int packetIndex) {
        synchronized (receivers) {
            return subscribed.contains(packetIndex);
        }
    }

    /** Hands one record to the receiver of its packet index (the index part of the record code). */
    public static void dispatchRecord(SessionManager.NetRecord record, ImageBuffer data) {
        final int index = MessageCodes.subIndex(record.code);
        RecordReceiver r;
        synchronized (receivers) {
            r = receivers.get(index);
            if (r != null) {
                pendingDone.add(index);
            }
        }
        if (r == null) {
            AppLog.logWarning(TAG, "no receiver for record " + record.describe());
            return;
        }
        try {
            r.onRecord(record, data);
        } catch (Exception e) {
            AppLog.logErrorWithThrowable(TAG, "record " + record.describe(), e);
        }
    }

    public static void onConnected(NetClient client) {
        connectedAt = System.currentTimeMillis();
        synchronized (receivers) {
            subscribed.clear();
        }
        AppLog.logInfo(TAG, "connected " + NetClient.serverAddress);
    }

    /** Subscribes every registered receiver; the server then streams their records. */
    public static void onSessionReady(NetClient client) throws IOException, InterruptedException {
        ArrayList<Integer> indexes;
        synchronized (receivers) {
            indexes = new ArrayList<Integer>(receivers.keySet());
        }
        for (Integer index : indexes) {
            if (isSubscribed(index)) {
                continue;
            }
            BaseJob sub = new BaseJob(MessageCodes.makeCode(0, index), NetClient.getSessionRvsId());
            sub.owner = client;
            sub.buffer.writeCommand(Job.CMD_CONTROL);
            sub.buffer.putCommand(CMD_SUBSCRIBE, index, 0);
            sub.execute(client);
            sub.release();
            if (sub.errorCode == 0) {
                synchronized (receivers) {
                    subscribed.add(index);
                }
            } else {
                AppLog.logWarning(TAG, String.format("subscribe %d refused: %d", index, sub.errorCode));
            }
        }
    }

    /** Records the login of the session's user. */
    public static void onLoggedIn(NetClient client) {
        NetClient.UserSession user = client.getUserSession();
        if (user != null && user.rvsId > 0) {
            user.loginTime = System.currentTimeMillis() / 1000;
            user.rootElement = SectionSeeder.getRootGroup();
            user.saveToPrefs();
            NetClient.saveLastUser(String.valueOf(user.rvsId));
        }
        NetClient.syncRvsId();
    }

    public static void onOffline() {
        synchronized (receivers) {
            subscribed.clear();
        }
        pollTask.run();
        AppLog.logInfo(TAG, "offline");
    }

    /** Remembers the subscriptions, which the server keeps for a fast reconnect of this session. */
    public static void prepareFastOnline() {
        synchronized (receivers) {
            fastOnlineSubscriptions = new HashSet<Integer>(subscribed);
        }
    }

    /** After a fast reconnect the server restored the subscriptions of the session. */
    public static void restoreFastOnline() {
        synchronized (receivers) {
            if (fastOnlineSubscriptions != null) {
                subscribed.addAll(fastOnlineSubscriptions);
            }
        }
    }
}
