package app.ui;

import java.util.HashMap;

import app.model.ElementFactory;
import app.text.UrlParams;

/** A newer app version announced in the server settings (now_ver, upd_msg) for the store upgrade prompt. */
public class UpgradeInfo {

    private static String pendingVersion;
    private static String message;
    private static boolean loaded = false;

    /** Reads the settings again. */
    public static synchronized void refresh() {
        pendingVersion = null;
        message = null;
        String stored = ElementFactory.getStoredString("RVS_SETTINGS_TYPE", ApkUpdater.getVersionKey(), "");
        if (stored != null && stored.length() > 0) {
            HashMap<String, String> settings = UrlParams.parse(stored);
            String ver = settings.get("now_ver");
            int v = parse(ver);
            if (v > ApkUpdater.getInstalledVersion()) {
                pendingVersion = ver.trim();
                message = settings.get("upd_msg");
            }
        }
        loaded = true;
    }

    private static int parse(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The newer version, or null if there is none. */
    public static synchronized String getPendingVersion() {
        if (!loaded) refresh();
        return pendingVersion;
    }

    /** The upgrade prompt for version ("" without a version). */
    public static synchronized String getUpgradeMessage(String version) {
        if (version == null || version.length() == 0) return "";
        if (!loaded) refresh();
        if (message != null && message.trim().length() > 0) return message.trim();
        return String.format("Доступна новая версия приложения (%s)", version);
    }
}
