package app.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.ui.AppLog;

/**
 * The unread count on the launcher icon, for launchers that take the BADGE_COUNT_UPDATE broadcast
 * (since Android 8 the notifications' own numbers are shown instead).
 */
public class BadgeCounter {

    public static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void applyCount(Context context, int count) {
        if (context == null) return;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch != null ? launch.getComponent() : null;
        if (component == null) return;
        Intent intent = new Intent(ACTION);
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("BADGE", "badge broadcast failed", e);
        }
    }
}
