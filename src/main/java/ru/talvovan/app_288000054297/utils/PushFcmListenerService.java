/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages get their notification tag, title
 * and body merged into the data map, which is then handed to PushTracker. A token refresh either
 * saves and registers the new token or unregisters push, depending on the authentication state.
 * Sent and send-error callbacks only log. Every callback catches exceptions so that they do not
 * escape the service.
 */
package ru.talvovan.app_288000054297.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.session.SessionManager;

import app.text.TextUtils2;

import java.util.Map;

import app.ui.AppLog;
import app.ui.PushTracker;

public class PushFcmListenerService extends FirebaseMessagingService {
    /**
     * Returns without writing when the map, the key or the value is null, so an absent
     * notification field adds no key.
     */
    private void putIfNotNull(Map<String,String>data,String key,String value)
    {
        if((data==null)||(key==null)||(value==null))
            return;
        data.put(key,value);
    }
    @Override
    public void onMessageReceived(RemoteMessage msg)
    {
        try {
            String sk = "msg is null";
            if(msg!=null) {
                try {
                    // Builds a log summary of the sender, id, type and sent time. If reading these
                    // fails, it falls back to the message's toString.
                    sk = String.format("from=%s,id=%s,type=%s,sent_time=%d", msg.getFrom(), msg.getMessageId(), msg.getMessageType(), msg.getSentTime());
                }catch (Exception ex1){
                    sk=msg.toString();
                }
            }
            AppLog.logInfo("PushKeep", "PushFcmListenerService onMessageReceived "+sk+" large="+String.valueOf(SessionManager.isLargeScreen()));
            AppLog.logService("PushFcmListenerService onMessageReceived "+sk);
            if (msg!=null) {
                final Map<String, String> data=msg.getData();
                final RemoteMessage.Notification notification=msg.getNotification();
                // The notification part's fields are added to the data map under three fixed keys,
                // so PushTracker receives them together with the data payload.
                if(notification!=null){
                    putIfNotNull(data, "notificationTagValue", notification.getTag());
                    putIfNotNull(data, "notificationTitleValue", notification.getTitle());
                    putIfNotNull(data, "notificationBodyValue", notification.getBody());
                }
                PushTracker.dispatchPushData(data,this);
            }else{
                // A null message is logged and not dispatched.
                AppLog.logService("PushFcmListenerService onMessageReceived !!! message=null");
            }
        }catch (Exception ex)
        {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("PushKeep","PushFcmListenerService.onMessageReceived except", ex);
            AppLog.logService("PushFcmListenerService.onMessageReceived except > "+ex.getMessage());
        }
    }

    @Override
    public void onMessageSent(String msg_id)
    {
        super.onMessageSent(msg_id);
        try{
            // A null message id is logged as "(no_msg)".
            String sk=String.format("push_msg_sent>msg=%s",TextUtils2.defaultIfNull(msg_id,"(no_msg)"));
            AppLog.logInfo("PushKeep",sk);
            AppLog.logService(sk);
        }catch (Exception ex)
        {

        }
    }
    @Override
    public void onNewToken(String token) {
        try {
            AppLog.logInfo("PushKeep","onTokenRefresh token changed large="+String.valueOf(SessionManager.isLargeScreen()));
            AppLog.logService("<newToken>");
            AppLog.logService("onTokenRefresh token changed");
            // After an authentication failure, push is unregistered and the new token is not
            // saved.
            if(SessionManager.isUserAuthFailed())
            {
                PushTracker.unregisterPush(this);
            }else {
                // A null token is saved as an empty string before registering, with the call
                // labelled as coming from a new token.
                PushTracker.saveToken(TextUtils2.defaultIfNull(token,""));
                PushTracker.registerPush(this,"service.Firebase.newToken");
            }
        }catch (Exception ex)
        {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("PushKeep","PushFcmListenerService.onTokenRefresh except", ex);
            AppLog.logService("PushFcmListenerService.onTokenRefresh except > "+ex.getMessage());
        }
    }
    @Override
    public void onSendError(String msg_id,Exception e) {
        super.onSendError(msg_id,e);
        try{
            // Missing ids and exceptions are logged as placeholder text, so the format never
            // receives a null from these two values.
            String sk=String.format("push_msg_send_error>msg=%s;e=%s",TextUtils2.defaultIfNull(msg_id,"(no_msg)"),
                    e==null?"(no_except)":e.getMessage());
            AppLog.logInfo("PushKeep",sk);
            AppLog.logService(sk);
        } catch (Exception ex){
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("PushKeep", "PushFcmListenerService.onSendError except", e);
            AppLog.logService("PushFcmListenerService.onSendError except > " + e.getMessage());
        }
    }
}
