package ru.talvovan.app_288000054297.utils;

import android.os.AsyncTask;

import app.model.ElementFactory;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.ApkUpdater;
import app.ui.AppLog;
import app.ui.CacheManager;
import app.ui.PrefsCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ru.talvovan.app_288000054297.BaseActivity;

/** The app's own update: what the server's settings offer (version, minimal version, apk url), whether the
 *  user postponed it, and the apk download. */
public final class AppUpdater {
    private static final String PREFS = "app_update";
    /** How long "later" postpones a non-mandatory update (seconds). */
    public static final long POSTPONE_SECONDS = 24L * 3600L;

    public static String fileUrl = null;
    public static String fileName = null;
    private static int availableVersion = -1;
    private static int minimalVersion = -1;

    private AppUpdater() {
    }

    /** Re-reads the update settings the server sent (stored under the app's version key). */
    public static void refresh() {
        HashMap<String, String> settings = null;
        try {
            String stored = ElementFactory.getStoredString("RVS_SETTINGS_TYPE", ApkUpdater.getVersionKey(), "");
            if (stored != null && stored.length() > 0) {
                settings = UrlParams.parse(stored);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if (settings == null) {
            availableVersion = -1;
            minimalVersion = -1;
            fileUrl = null;
            fileName = null;
            return;
        }
        availableVersion = TextUtils2.parseIntOrDefault(settings.get("now_ver"), -1);
        minimalVersion = TextUtils2.parseIntOrDefault(settings.get("min_ver"), -1);
        fileUrl = settings.get("url");
        String name = settings.get("file");
        if (name == null || name.length() == 0) {
            name = fileUrl != null && fileUrl.lastIndexOf('/') >= 0 ? fileUrl.substring(fileUrl.lastIndexOf('/') + 1) : null;
        }
        if (name != null && (name.length() == 0 || name.contains("/") || name.contains("\\") || !name.endsWith(".apk"))) {
            name = null;
        }
        fileName = name;
    }

    /** A newer version than the installed one is offered. */
    public static boolean hasUpdate() {
        refresh();
        return availableVersion > ApkUpdater.getInstalledVersion() && fileUrl != null && fileUrl.length() > 0;
    }

    /** The installed version is below the minimal one: the update may not be postponed. */
    public static boolean isMandatoryUpdate() {
        refresh();
        return hasUpdate() && minimalVersion > ApkUpdater.getInstalledVersion();
    }

    /** The user's "later" has run out (or was never given). */
    public static boolean isPostponeExpired() {
        long until = PrefsCache.getLong(PREFS, "postpone_until", 0L, false);
        return System.currentTimeMillis() / 1000L >= until;
    }

    /** Postpones the offer of a non-mandatory update. */
    public static void postpone() {
        PrefsCache.putLong(PREFS, "postpone_until", System.currentTimeMillis() / 1000L + POSTPONE_SECONDS, false);
    }

    /** The offered apk is already downloaded and waits to be installed. */
    public static boolean hasPendingUpdate() {
        if (!hasUpdate() || fileName == null) {
            return false;
        }
        File dir = CacheManager.getCacheDir();
        File apk = dir != null ? new File(dir, fileName) : null;
        return apk != null && apk.isFile() && apk.length() > 0
                && PrefsCache.getInt(PREFS, "downloaded_version", -1, false) == availableVersion;
    }

    /** Today's date as yyyyMMdd (once-a-day actions). */
    public static String getDateStamp() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Download progress. */
    public interface ProgressListener {
        void onProgress(long loaded, long total);
    }

    /** Downloads the apk into the file; runs onReady (then install) or onFailed on the UI thread. */
    public static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        private final String url;
        private final File file;
        private final Runnable onReady;
        private final Runnable onFailed;
        private final BaseActivity activity;
        private final ProgressListener progressListener;
        private String error = null;

        public DownloadTask(String url, File file, Runnable onReady, Runnable onFailed, BaseActivity activity, ProgressListener progressListener) {
            this.url = url;
            this.file = file;
            this.onReady = onReady;
            this.onFailed = onFailed;
            this.activity = activity;
            this.progressListener = progressListener;
        }

        public void execute() {
            super.execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(60000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    error = String.format("Ошибка загрузки (%d)", code);
                    return false;
                }
                long total = conn.getContentLengthLong();
                long loaded = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (isCancelled()) {
                            return false;
                        }
                        out.write(buf, 0, n);
                        loaded += n;
                        publishProgress(loaded, total);
                    }
                }
                if (total > 0 && loaded != total) {
                    error = "Файл загружен не полностью";
                    return false;
                }
                PrefsCache.putInt(PREFS, "downloaded_version", availableVersion, false);
                return true;
            } catch (Exception e) {
                AppLog.logException(e);
                error = "Ошибка загрузки файла";
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (progressListener != null && values != null && values.length >= 2 && values[1] > 0) {
                progressListener.onProgress(values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (!BaseActivity.isAlive(activity)) {
                return;
            }
            if (ok != null && ok) {
                if (onReady != null) {
                    onReady.run();
                }
            } else {
                if (file != null && file.exists()) {
                    file.delete();
                }
                if (onFailed != null) {
                    onFailed.run();
                }
                if (error != null) {
                    android.widget.Toast.makeText(activity, error, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
