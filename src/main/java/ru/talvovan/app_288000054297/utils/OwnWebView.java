package ru.talvovan.app_288000054297.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.LinkPatterns;

import java.util.HashMap;

import ru.talvovan.app_288000054297.BaseActivity;

/** The app's WebView: adds the auth token to the app's own urls, lets the owner intercept urls,
 *  and handles file choosing, downloads and geolocation requests for the page. */
public class OwnWebView extends WebView {

    public static final int REQUEST_FILE_CHOOSER = 7301;
    public static final int REQUEST_LOCATION = 7302;
    /** Event sent to the activity when a download started from the page has ended (obj = MyFile). */
    public static final int MSG_DOWNLOAD_DONE = 197;

    /** Decides which urls belong to the app (they get the auth token); by default the app's link patterns. */
    public static abstract class UrlChecker {
        public boolean isOurUrl(String url) {
            return url != null && LinkPatterns.matchesAny(url);
        }
    }

    /** Lets the owner handle a url instead of the view. */
    public interface UrlInterceptor {
        boolean shouldIntercept(String url);
    }

    public interface ErrorListener {
        void onError(WebView webView, String description, String failingUrl);
    }

    public interface ProgressListener {
        void onProgressChanged2(WebView webView, int progress);
    }

    public interface PageFinishedListener {
        void onPageFinished2(WebView webView, String url);
    }

    /** The outcome of a download started from the page. */
    public static class MyFile {
        public long downloadId;
        public boolean success;
        public String message;

        public MyFile(long downloadId, boolean success, String message) {
            this.downloadId = downloadId;
            this.success = success;
            this.message = message;
        }
    }

    public BaseActivity activity = null;
    public final HashMap<Long, String> downloadUrls = new HashMap<>();
    public boolean geoSettingsOpened = false;
    public boolean locationPending = false;

    private UrlChecker urlChecker = null;
    private UrlInterceptor urlInterceptor = null;
    private ErrorListener errorListener = null;
    private ProgressListener progressListener = null;
    private PageFinishedListener pageFinishedListener = null;
    private boolean needToAutoAddToken = false;
    private ValueCallback<Uri[]> fileCallback = null;
    private String geoOrigin = null;
    private GeolocationPermissions.Callback geoCallback = null;
    private BroadcastReceiver downloadReceiver = null;

    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOurUrlCheckerInterface(UrlChecker checker) {
        urlChecker = checker;
    }

    public void setUrlProcessedInterface(UrlInterceptor interceptor) {
        urlInterceptor = interceptor;
    }

    public void setWebViewErrorInterface(ErrorListener listener) {
        errorListener = listener;
    }

    public void setWebViewProgressInterface(ProgressListener listener) {
        progressListener = listener;
    }

    public void setWebViewPageFinishedInterface(PageFinishedListener listener) {
        pageFinishedListener = listener;
    }

    public void setNeedToAutoAddToken(boolean need) {
        needToAutoAddToken = need;
    }

    public boolean isActivityAvailable() {
        return BaseActivity.isAlive(activity);
    }

    private boolean isOurUrl(String url) {
        UrlChecker checker = urlChecker;
        return checker != null ? checker.isOurUrl(url) : url != null && LinkPatterns.matchesAny(url);
    }

    /** The url with the session's auth token when it is one of the app's urls and the token is wanted. */
    public String addAuthToken(String url) {
        if (url == null || !needToAutoAddToken || !isOurUrl(url)) {
            return url;
        }
        return TextUtils2.replaceQueryParam(url, "auth_token", SessionManager.getAuthToken());
    }

    @Override
    public void loadUrl(String url) {
        if (url != null && !url.startsWith("javascript:")) {
            url = addAuthToken(url);
        }
        super.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(false);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        CookieManager.getInstance().setAcceptCookie(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request != null && request.getUrl() != null ? request.getUrl().toString() : null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pageFinishedListener != null) {
                    pageFinishedListener.onPageFinished2(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request == null || request.isForMainFrame()) {
                    String description = error != null && error.getDescription() != null ? error.getDescription().toString() : "";
                    String failing = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
                    if (errorListener != null) {
                        errorListener.onError(view, description, failing);
                    }
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressListener != null) {
                    progressListener.onProgressChanged2(view, newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return startFileChooser(callback, params);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                requestGeolocation(origin, callback);
            }
        });

        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                startDownload(url, userAgent, contentDisposition, mimeType));
    }

    private boolean handleUrl(String url) {
        if (url == null) {
            return false;
        }
        if (urlInterceptor != null && urlInterceptor.shouldIntercept(url)) {
            return true;
        }
        if (needToAutoAddToken && isOurUrl(url)) {
            String withToken = addAuthToken(url);
            if (!withToken.equals(url)) {
                super.loadUrl(withToken);
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ file chooser

    private boolean startFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (!isActivityAvailable()) {
            return false;
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        Intent intent = params != null ? params.createIntent() : new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (!BaseActivity.startActivityForResultChecked(activity, Intent.createChooser(intent, "Выбор файла"), REQUEST_FILE_CHOOSER, "ownWebView:fileChooser")) {
            fileCallback = null;
            return false;
        }
        return true;
    }

    /** The page's file choice; true when the result was this view's. (WebView has a hidden onActivityResult.) */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER) {
            return false;
        }
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        if (callback != null) {
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
        return true;
    }

    // ------------------------------------------------------------------ geolocation

    private void requestGeolocation(String origin, GeolocationPermissions.Callback callback) {
        geoOrigin = origin;
        geoCallback = callback;
        locationPending = true;
        if (!isActivityAvailable()) {
            finishGeolocation(false, false);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        continueWithLocationEnabled();
    }

    private void continueWithLocationEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (enabled) {
            finishGeolocation(true, false);
        } else if (isActivityAvailable()) {
            geoSettingsOpened = true;
            BaseActivity.startActivitySafely(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), "ownWebView:locationSettings");
        } else {
            finishGeolocation(false, false);
        }
    }

    /** Answers the page's pending location request. */
    public void finishGeolocation(boolean allow, boolean remember) {
        GeolocationPermissions.Callback callback = geoCallback;
        String origin = geoOrigin;
        geoCallback = null;
        geoOrigin = null;
        locationPending = false;
        if (callback != null && origin != null) {
            callback.invoke(origin, allow, remember);
        }
    }

    /** The location permission answer; true when the request was this view's. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION) {
            return false;
        }
        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            continueWithLocationEnabled();
        } else {
            finishGeolocation(false, false);
        }
        return true;
    }

    // ------------------------------------------------------------------ downloads

    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null || url == null) {
                return;
            }
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            long id = dm.enqueue(request);
            downloadUrls.put(id, url);
            registerDownloadReceiver();
        } catch (Exception e) {
            AppLog.logException(e);
            notifyDownload(new MyFile(-1, false, "Ошибка при скачивании файла"));
        }
    }

    private void registerDownloadReceiver() {
        if (downloadReceiver != null) {
            return;
        }
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (!downloadUrls.containsKey(id)) {
                    return;
                }
                boolean success = false;
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                int col = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                success = col >= 0 && c.getInt(col) == DownloadManager.STATUS_SUCCESSFUL;
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
                notifyDownload(new MyFile(id, success, success ? null : "Ошибка при скачивании файла"));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(downloadReceiver, filter);
        }
    }

    private void notifyDownload(MyFile file) {
        BaseActivity a = activity;
        if (a != null && a.getHandler() != null) {
            Message msg = a.getHandler().obtainMessage(MSG_DOWNLOAD_DONE, file);
            a.getHandler().sendMessage(msg);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (downloadReceiver != null) {
            try {
                getContext().unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            downloadReceiver = null;
        }
        super.onDetachedFromWindow();
    }
}
