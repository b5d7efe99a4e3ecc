/*
 * Builds a one-line text report of every network the ConnectivityManager knows about each time
 * this broadcast arrives, and passes it with NetClient.getIdleTime() to AppLog.logDebug under the
 * tag NCR. The receiver keeps no state and changes nothing. Any exception is caught and handed to
 * AppLog, so a failure never escapes onReceive.
 */
package ru.talvovan.app_288000054297.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import app.session.NetClient;
import app.session.SessionManager;

import app.ui.AppLog;

// Класс для получения сообщений о переключении подключения к сети

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            StringBuilder connectSb = new StringBuilder();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // getAllNetworks and the per-Network getNetworkInfo exist only from API 21, so
                // older systems fall back to getAllNetworkInfo below.
                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    if (networks != null && networks.length > 0) {
                        for (int i = 0; i < networks.length; ++i) {
                            NetworkInfo info = connectivityManager.getNetworkInfo(networks[i]);
                            // Each entry gets its index as a prefix; for example, the second
                            // network yields "network 1 : " followed by its NetworkInfo text. A
                            // null info is still written as " info null", so a gap stays visible
                            // in the log.
                            connectSb.append(String.format("network %s", String.valueOf(i))).append(info != null ?
                                    String.format(" : %s", info.toString()) :
                                    " info null"
                            );
                        }
                    }
                    else {
                        connectSb.append("!no AvailableNetworks!");
                    }
                }
                else {
                    NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                    if (networkInfos != null && networkInfos.length > 0) {
                        for (int i = 0; i < networkInfos.length; ++i) {
                            NetworkInfo networkInfo = networkInfos[i];
                            if (networkInfo != null) {
                                // Unlike the newer branch, this one skips null entries and writes
                                // no index, so the output is only the joined NetworkInfo strings.
                                connectSb.append(String.format(" : %s", networkInfo.toString()));
                            }
                        }
                    }
                    else {
                        connectSb.append("!no AvailableNetworks!");
                    }
                }
            }
            else {
                connectSb.append("!no ConnectivityManager!");
            }

            // The idle time follows a " | " separator and is logged even when no manager or no
            // network was found.
            AppLog.logDebug("NCR", connectSb.append(" | ").append(NetClient.getIdleTime()).toString());
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("NCR", "NetworkChangeReceiver.onReceive except", e);
        }
    }
}
