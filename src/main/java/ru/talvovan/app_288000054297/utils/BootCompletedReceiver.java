package ru.talvovan.app_288000054297.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the device boot broadcast to AfterDeviceBootService. */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AfterDeviceBootService.class);
        service.setAction(intent.getAction());
        context.startService(service);
    }
}
