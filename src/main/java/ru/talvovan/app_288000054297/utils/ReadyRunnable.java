package ru.talvovan.app_288000054297.utils;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.session.SessionManager;

import java.io.File;

import ru.talvovan.app_288000054297.BaseActivity;

/** Runs when the update apk is downloaded: restores the button and hands the apk to the package installer. */
class ReadyRunnable implements Runnable {
    final ApkDownloadClickListener listener;
    final File apkFile;

    ReadyRunnable(ApkDownloadClickListener listener, File apkFile) {
        this.listener = listener;
        this.apkFile = apkFile;
    }

    @Override
    public void run() {
        if (listener.progressBar != null) {
            listener.progressBar.setVisibility(View.INVISIBLE);
        }
        if (listener.downloadButton != null) {
            listener.downloadButton.setVisibility(View.VISIBLE);
        }
        Uri uri = SessionManager.getFileUri(apkFile, listener.activity);
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        BaseActivity.startActivitySafely(listener.activity, intent, "appUpdater:install");
    }
}
