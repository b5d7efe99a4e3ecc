/*
 * Hosts a WebDAV file browser screen. onCreate restores the root URL, current URL, path history
 * and settings index from saved state and resolves the URLs through FeatureFlags. It then builds a
 * WebdavBrowser and hands it the layout's views. Lifecycle callbacks forward to that controller:
 * start calls onDataChanged, resume calls refresh, pause calls cancelAll and a configuration
 * change calls onLayoutChanged. Back presses go to its goBack first. saveInstanceState writes the
 * same four keys that onCreate reads, so the key names in both places must stay in step.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.WebdavBrowser;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.BundleUtils;
import app.ui.FeatureFlags;
import app.ui.WebDavActions;

import java.util.Stack;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only in onCreate; every other callback copies it to a local and does nothing with it
     * while it is null.
     */
    private WebdavBrowser webDavPublicFilesController = null;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        // Runs on each action bar invalidation, so the caption and action bar views are reapplied
        // every time.
        setCaption(TextUtils2.getStringFromContext(this, R.string.web_dav_public_files_caption));
        updateActionBarViews();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; the controller gets only those the base did not
        // consume, and with no controller the message counts as unhandled.
        if (super.handleMessage(msg)) return true;

        WebdavBrowser controller = webDavPublicFilesController;
        return (controller != null) && controller.handleMessage(msg);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The base class always sees the result; WebDavActions is consulted only while the WebDAV
        // feature flag is on.
        if (FeatureFlags.isWebDavEnabled()) {
            WebDavActions.handleActivityResult(requestCode, resultCode, data, webDavPublicFilesController);
        }
    }

    @Override
    public void onBackPressed() {
        final WebdavBrowser c = webDavPublicFilesController;
        if (c != null) {
            // A true from goBack consumes the press here; false falls through to the base handling
            // below.
            if (c.goBack())
                return;
        } else {
            // A null controller is logged and the press goes straight to the base handling.
            SessionManager.logNullReference("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final WebdavBrowser c = webDavPublicFilesController;
        if (c != null) c.onLayoutChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LayoutInflater inflater = getInflater(this);
        setContentView(inflater.inflate(R.layout.activity_webdav_public_files_layout, null));

        String rootUrl = null;
        String currentUrl = null;
        Stack<String> pathHistory = null;
        int settings = -1;

        // With no bundle, all four values keep their nulls and -1.
        final Bundle bundle = getStateBundle(savedInstanceState);
        if (bundle != null) {
            rootUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // The root URL read on the line above is the fallback, so a state with no current URL
            // opens at the start folder.
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", rootUrl);
            // The history is stored as a single string; an absent key hands "" to
            // parseStringStack.
            pathHistory = TextUtils2.parseStringStack(BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", ""));
            settings = BundleUtils.getInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }

        if (!FeatureFlags.isWebDavEnabled())
            finish();

        // A missing or negative settings index ends the activity.
        if (settings < 0)
            finish();

        // Both URLs go through resolveUrl with the same settings index; only a null root URL leads
        // to finish, and a null current URL is passed on as is.
        rootUrl = FeatureFlags.resolveUrl(rootUrl, settings);
        if (rootUrl == null)
            finish();

        currentUrl = FeatureFlags.resolveUrl(currentUrl, settings);

        final LinearLayout webDavPublicFilesListTotalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
        final LinearLayout webDavPublicFilesListViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);
        final LinearLayout webDavPublicFilesListViewUpFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        final LinearLayout webDavPublicFilesListViewCopyMoveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        final ListView webDavPublicFilesListView = (ListView) findViewById(R.id.webdavPublicFilesListView);
        final LinearLayout webDavPublicFilesNoItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
        final LinearLayout webDavPublicFilesNoItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        final TextView webDavPublicFilesNoItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        final TextView webDavPublicFilesCurrentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        final ImageView webDavPublicFilesMenuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);
        final LinearLayout webDavPublicFilesNoItems2Layout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
        final LinearLayout webDavPublicFilesNoItems2CaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        final TextView webDavPublicFilesNoItems2CaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        final RelativeLayout webDavPublicFilesUploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        final ImageView webDavPublicFilesUploadFileImg = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);
        final LinearLayout webDavPublicFilesPreloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
        final ImageView webDavPublicFilesPreloaderImageView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);

        final String userName = FeatureFlags.getUserName();

        // The remaining constructor arguments are passed as null or -1.
        WebdavBrowser c = new WebdavBrowser(this, userName, rootUrl, currentUrl, pathHistory, null, null, -1, -1, -1);
        webDavPublicFilesController = c;
        // The views are passed positionally, so this order must match the parameter list of
        // bindViews.
        c.bindViews(webDavPublicFilesListTotalLayout, webDavPublicFilesListViewLayout,
                webDavPublicFilesListViewUpFolderLayout, webDavPublicFilesListViewCopyMoveLayout,
                webDavPublicFilesListView,
                webDavPublicFilesNoItemsLayout, webDavPublicFilesNoItemsCaptionLayout, webDavPublicFilesNoItemsCaptionText,
                webDavPublicFilesCurrentTabCaptionText, webDavPublicFilesMenuBtn,
                webDavPublicFilesNoItems2Layout, webDavPublicFilesNoItems2CaptionTextLayout, webDavPublicFilesNoItems2CaptionText,
                webDavPublicFilesUploadFileImgLayout, webDavPublicFilesUploadFileImg,
                webDavPublicFilesPreloaderLayout, webDavPublicFilesPreloaderImageView);
    }

    @Override
    protected void onPause() {
        super.onPause();

        final WebdavBrowser c = webDavPublicFilesController;
        if (c != null) {
            // Pending work is cancelled whenever the screen leaves the foreground; onResume calls
            // refresh to load again.
            c.cancelAll();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // When the feature is on, WebDavActions sees the permission result first, and a true from
        // it skips the base handling.
        if (FeatureFlags.isWebDavEnabled() && WebDavActions.handlePermissionResult(requestCode, permissions, grantResults, this))
            return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        final WebdavBrowser c =webDavPublicFilesController;
        if (c != null) c.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        final WebdavBrowser c =webDavPublicFilesController;
        // onStart runs before onResume, so onDataChanged is called before the refresh in onResume.
        if (c != null) c.onDataChanged();
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        if (bundle == null) return;

        String webDavStartUrl = null;
        String webDavCurrentUrl = null;
        Stack<String> webDavPathHistory = null;
        int webDavSettingIndex = -1;

        final WebdavBrowser c = webDavPublicFilesController;
        if (c != null) {
            webDavStartUrl = c.rootUrl;
            webDavCurrentUrl = c.currentUrl;
            webDavPathHistory = c.pathHistory;
            // The index is saved only once the list has loaded. Example: if the activity is
            // recreated before loading finishes, -1 is saved and the next onCreate reaches the
            // settings check and calls finish.
            if (c.listLoaded)
                webDavSettingIndex = c.sessionId;
        }

        try {
            // Null URLs are stored as empty strings, and any exception while writing is swallowed,
            // so saving state does not throw.
            BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", TextUtils2.defaultIfNull(webDavStartUrl, ""));
            BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", TextUtils2.defaultIfNull(webDavCurrentUrl, ""));
            BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", TextUtils2.joinStringStack(webDavPathHistory));
            BundleUtils.putInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webDavSettingIndex);
        } catch (Exception ex) {
            //ignore
        }
    }

    @Override
    public String describe() {
        String startUrl = null;
        String currentUrl = null;
        final WebdavBrowser c = webDavPublicFilesController;
        if (c != null) {
            startUrl = c.rootUrl;
            currentUrl = c.currentUrl;
        }

        // With no controller this yields
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
                TextUtils2.defaultIfNull(startUrl, "(null)"),
                TextUtils2.defaultIfNull(currentUrl, "(null)"));
    }
}
