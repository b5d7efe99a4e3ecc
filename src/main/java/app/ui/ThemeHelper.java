package app.ui;

import androidx.appcompat.app.AppCompatDelegate;

/** Applies the user's day/night mode (an AppCompatDelegate MODE_NIGHT_* value) to the app. */
public class ThemeHelper {

    public static void apply(int nightMode) {
        switch (nightMode) {
            case AppCompatDelegate.MODE_NIGHT_NO:
            case AppCompatDelegate.MODE_NIGHT_YES:
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
            case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
                    AppCompatDelegate.setDefaultNightMode(nightMode);
                }
                break;
            default:
                AppLog.logWarning("THEME", "unknown night mode " + nightMode);
        }
    }
}
