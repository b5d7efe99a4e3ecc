/*
 * Screen for adding a service. It inflates its layout and passes the two list views, search field
 * and buttons, empty-state caption and preloader views to an AddApplicationSearch controller.
 * Preloader state changes and handler messages are then forwarded to that controller. The base
 * activity sees every message first, and the controller only gets those the base class does not
 * consume.
 */
package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.AddApplicationSearch;
import app.session.SessionManager;
import app.ui.ViewUtils;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Created in onCreate and null before then, so each callback below checks it before
	 * delegating.
	 */
	private AddApplicationSearch representationController;
	
	@Override
	public void initScreen() {
		super.initScreen();
		// The title is set before refreshHeader so that the redrawn header shows it.
		setHeaderTitle("Добавить сервис");
		refreshHeader();
	}
	
	@Override
	public void onPreloaderChanged(boolean isNowInProgress){
		if (representationController != null){
			representationController.setLoading(isNowInProgress);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// A true result from the base class ends handling, and the controller is not asked.
		if (super.handleMessage(msg)) return true;

		if (representationController != null){
			return representationController.handleMessage(msg);
		}
		
		// Reached only when a message arrives while the controller is still null. The message is
		// logged and reported as unhandled.
		SessionManager.logNullReference("addApplicationsRepresentationController", "handleMessage");
		
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated without a parent, so this root becomes the content view and both lookup styles
		// below search the same tree.
		View mainView = inflaterFor(this).inflate(R.layout.activity_add_application, null);
		setContentView(mainView);
				
		ListView availableAppsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		ListView currentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
		
		LinearLayout btnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
		ImageView imgSearch = (ImageView) findViewById(R.id.addApplicationImgSearch);
		EditText searchText = (EditText) findViewById(R.id.addApplicationSearchText);
		ImageView searchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
		
		ViewUtils.setMediumTextSize(searchText);
		
		LinearLayout nothingAvailableLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationNothingAvailableLayout);
		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
		TextView nothingAvailableCaption = (TextView) mainView.findViewById(R.id.addApplicationNothingAvailableCaption);
		
		LinearLayout activityPreloaderLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationActivityPreloaderLayout);
		ImageView activityPreloaderImageView = (ImageView) mainView.findViewById(R.id.addApplicationActivityPreloaderImageView);
		
		ViewUtils.setMediumTextSize(nothingAvailableCaption);

		// The controller is built after setContentView so every view passed to bindViews has
		// already been found.
		representationController = new AddApplicationSearch(this);
		representationController.bindViews(availableAppsListView, currentSearchListView, nothingAvailableLayout, nothingAvailableCaption, searchText, searchTextClearImage, btnSearch, imgSearch, nothingAvailableCaptionLayout, activityPreloaderLayout, activityPreloaderImageView);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public String getScreenName() {
		return "AddApplicationActivity";
	}
}
