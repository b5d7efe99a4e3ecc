/*
 * Downloads an update package into the app cache directory when the button is tapped, and shows
 * progress while it runs. onClick reads the URL and file name from AppUpdater, prepares a fresh
 * file, then hides the button, shows the progress bar and starts AppUpdater.DownloadTask. The task
 * gets a ReadyRunnable, a Runnable that restores the button, and a listener that updates the bar.
 * Each setup failure ends in a long toast with a message, while exceptions are only logged.
 */
package ru.talvovan.app_288000054297.utils;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.ui.AppLog;
import app.ui.CacheManager;
import ru.talvovan.app_288000054297.BaseActivity;

class ApkDownloadClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final TextView downloadButton;
    final CircularProgressBar progressBar;
    final ScrollView scrollView;
    final TextView statusView;

    ApkDownloadClickListener(final BaseActivity activity, final TextView downloadButton, final CircularProgressBar progressBar, final ScrollView scrollView, final TextView statusView) {
        this.activity = activity;
        this.downloadButton = downloadButton;
        this.progressBar = progressBar;
        this.scrollView = scrollView;
        this.statusView = statusView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // s holds the failure message. Each break D jumps to the toast after the block, while the
        // started download and the catch both return before reaching it.
        String s = "";
        D:
        {
            if (AppUpdater.fileUrl == null || AppUpdater.fileUrl.length() == 0) {
                s = "Нет ссылки на обновление";
                break D;
            }
            File cacheDir = CacheManager.getCacheDir();
            if (cacheDir == null) {
                s = "Нет доступа к папке";
                break D;
            }
            try {
                String fileName = AppUpdater.fileName;
                // An empty or missing AppUpdater.fileName falls back to a fixed default name.
                if (fileName == null || fileName.length() == 0)
                    fileName = "dload.apk";
                File apkFile = new File(cacheDir, fileName);
                // Rejects names that resolve outside cacheDir. For example, "../x.apk"
                // canonicalizes to the parent directory and fails the check.
                if (!isInsideDir(cacheDir, apkFile))
                {
                    s = "Не удалось создать файл";
                    break D;
                }
                // Any earlier file is deleted first, so createNewFile below can succeed and the
                // download starts from an empty file.
                if (apkFile.exists())
                {
                    if (!apkFile.delete())
                    {
                        s = "Не удалось удалить предыдущий файл";
                        break D;
                    }
                }
                // createNewFile returns false if the file already exists, for example if it
                // reappeared after the delete.
                if (!apkFile.createNewFile())
                {
                    s = "Не удалось создать файл";
                    break D;
                }

                downloadButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                AppUpdater.DownloadTask task = new AppUpdater.DownloadTask(AppUpdater.fileUrl, apkFile,
                        new ReadyRunnable(this, apkFile), new Runnable() {
                    // Hides and zeroes the progress bar and shows the button again. Errors here
                    // are logged and not rethrown.
                    @Override
                    public void run() {
                        try {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                                progressBar.setPercentRatio(0.0f);
                            }
                            if (downloadButton != null)
                                downloadButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                },
                        activity,
                        new AppUpdater.ProgressListener() {
                            @Override
                            public void onProgress(long loaded, long total) {
                                try {
                                    // Float division gives the fraction, for example 512 of 2048
                                    // bytes gives 0.25. A total of 0 yields NaN or Infinity rather
                                    // than throwing, and any exception is swallowed.
                                    if (progressBar != null)
                                        progressBar.setPercentRatio(1.0f * loaded / total);
                                } catch (Exception e) {
                                }
                            }
                        });
                task.execute();
                return;
            } catch (Exception e) {
                // This covers IOException from canonical path resolution or file creation. No
                // toast is shown in this case.
                AppLog.logException(e);
                return;
            }
        }
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator keeps "/cache2/a"
     * from matching base "/cache", and the length check rejects the directory itself.
     */
    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix) && path.length() > prefix.length();
    }
}
