/*
 * Logs each system connectivity-change broadcast and passes it on to the rest of the app as event
 * 51 on EventBus. register() must be called once to attach the receiver to the application
 * context. Later calls return the same instance and do not register it again. onReceive records a
 * debug snapshot of the broadcast extras and the current active network, then sends the event.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.session.NetClient;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Non-null means the receiver is already registered, so register() skips a second registration
     * for the same action.
     */
    private static ConnectivityReceiver instance;

    /**
     * Creates and registers the receiver on the first call only. It registers on the application
     * context, so the registration does not depend on any activity. It returns the shared
     * instance.
     */
    public static ConnectivityReceiver register() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            android.content.Context application = ApplicationCustom.getAppContext();
            application.registerReceiver(instance,
                    intentFilter);
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each extra is read in its own try block with a default value, so one missing or
        // unreadable extra does not stop the others from being read or the event from being sent.
        boolean noConnectivity = false;
        try {
            noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        } catch (Exception exception) {
        }
        NetworkInfo activeNetworkInfo = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
        } catch (Exception exception) {
        }
        NetworkInfo otherNetworkInfo = null;
        try {
            otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        } catch (Exception exception) {
        }
        String reason = null;
        try {
            reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        } catch (Exception exception) {
        }
        boolean failover = false;
        try {
            failover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        } catch (Exception exception) {
        }
        // Missing values are printed as [none], and NetClient.getIdleTime() is added as the sixth
        // field.
        AppLog.logDebug("NIR", "onReceive(): " + String.format("%s | %s | %s | %s | %s | %s", String.format("noConnectivity = %s", String.valueOf(noConnectivity)), String.format("ActiveNetworkInfo = %s", activeNetworkInfo == null ? "[none]" : activeNetworkInfo.toString()), String.format("OtherNetworkInfo = %s", otherNetworkInfo == null ? "[none]" : otherNetworkInfo.toString()), String.format("reason = %s", reason == null ? "[none]" : reason), String.format("failOver = %s", String.valueOf(failover)), NetClient.getIdleTime()));
        AppLog.logInfo("NIR", "send " + "RM_CONNECTIVITY_CHANGED");
        // Event 51 is sent for every broadcast, whether the network came up or went down, so
        // listeners must check the current state themselves.
        EventBus.sendMessage(51);
    }
}
