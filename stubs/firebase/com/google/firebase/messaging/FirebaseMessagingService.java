// Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging is not served by the
// registry here). It holds only the callbacks that the app overrides; nothing calls them but the app's
// own code and its tests, since no FCM connection exists on this machine.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onNewToken(String token) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
