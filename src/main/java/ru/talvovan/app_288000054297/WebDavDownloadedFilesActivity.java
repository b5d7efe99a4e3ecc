/*
 * Shows the list of downloaded files through a DownloadsController, which owns the list,
 * delete-all and empty-state views. onCreate inflates the layout, creates the controller and binds
 * those views to it. onResume calls the controller's onStart and onStop calls its onStop, so it
 * runs while the screen is in front.
 */
package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.DownloadsController;

import app.session.SessionManager;

import app.text.TextUtils2;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener {

    private DownloadsController downloadsController;

    /**
     * Each action bar invalidation sets the caption from string resources and then refreshes the
     * content.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        setActionBarTitle(TextUtils2.getStringFromContext(this, R.string.web_dav_downloaded_files_caption));

        refreshContent();
    }

    /**
     * The base class gets messages first. The controller only sees the messages it leaves, and
     * false is returned when there is no controller.
     */
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (downloadsController != null) {
            return downloadsController.handleMessage(msg);
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.handleMessage");
        }
        return false;
    }

    /**
     * Empty body, so clicks routed to this listener have no effect.
     */
    public void onClick(final View control) {

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = inflaterFor(this);

        setContentView(inflater.inflate(R.layout.activity_webdav_downloaded_files_layout, null));

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);
        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);
        LinearLayout deleteAllFilesLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView deleteAllFilesCaption = (TextView) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
        ListView listView = (ListView) findViewById(R.id.webdavDownloadedFilesListView);
        LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        // Created only after setContentView, so the views found above exist when they are passed
        // to bindViews.
        downloadsController = new DownloadsController(this);
        downloadsController.bindViews(totalLayout, listViewLayout, deleteAllFilesLayout, deleteAllFilesCaption,
                listView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText);
    }

    /**
     * The controller's onStart is called from onResume, so it runs on every resume and is paired
     * with the onStop call below.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (downloadsController != null) {
            downloadsController.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (downloadsController != null) {
            downloadsController.onStop();
        }
    }

    @Override
    public String describe() {
        return "WebDavDownloadedFilesActivity>main";
    }
}
