// Stand-in for Firebase Cloud Messaging's entry point (firebase-messaging is not served by the registry
// here). There is no FCM connection on this machine: upstream messages are kept in an in-memory outbox.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final List<RemoteMessage> outbox = new ArrayList<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void send(RemoteMessage message) {
        if (message.getMessageId() == null)
            throw new IllegalArgumentException("Missing 'messageId'");
        outbox.add(message);
    }
}
