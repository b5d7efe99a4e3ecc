package core;

import android.content.Context;
import android.content.pm.PackageInfo;

import ru.talvovan.app_288000054297.ApplicationCustom;

/** The installed app's version (versionName), "" when unknown. */
public class AppInfo {

    public static String getVersion() {
        Context c = ApplicationCustom.getAppContext();
        if (c == null) return "";
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }
}
