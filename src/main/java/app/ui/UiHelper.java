package app.ui;

import android.content.Context;
import android.widget.RemoteViews;

/** Look of the app's custom notification views; remembers the layout last styled (for diagnostics). */
public class UiHelper {

    private static volatile String savedLayoutName = "";

    /** Puts the app icon into the notification's standard icon slots. */
    public static void applyNotificationStyle(Context context, RemoteViews views, int iconRes, int smallIconRes) {
        if (views == null) return;
        try {
            if (iconRes != 0) views.setImageViewResource(android.R.id.icon, iconRes);
            if (smallIconRes != 0 && smallIconRes != iconRes) views.setImageViewResource(android.R.id.icon1, smallIconRes);
            if (context != null) {
                savedLayoutName = context.getResources().getResourceEntryName(views.getLayoutId());
            }
        } catch (Exception e) {
            savedLayoutName = "layout " + views.getLayoutId();
        }
    }

    public static String getSavedLayoutName() {
        return savedLayoutName;
    }
}
