/*
 * Hosts the add-channel screen: onCreate inflates the layout, collects its views and hands them to
 * a ManageForumsView controller, which drives the screen from then on. The activity forwards
 * visibility changes to the controller's loading state and passes it any message the base class
 * does not handle. The controller's add callback opens a web screen at the create-channel address,
 * after the session template has been filled in.
 */
package ru.talvovan.app_288000054297;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.ManageForumsView;
import app.session.SessionManager;
import app.ui.AppConfig;
import app.ui.BundleUtils;
import app.ui.ViewUtils;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {
	
    /**
     * Created in onCreate; until then handleMessage logs a null reference and visibility changes
     * are ignored.
     */
    private ManageForumsView representationController;
	@Override
	public void initScreen() {
		super.initScreen();
        setHeaderTitle("Добавить канал");
       
        refreshHeader();
	}

	/**
	 * The visibility flag is passed straight through as the controller's loading state.
	 */
	@Override
	public void onVisibilityChanged(boolean b) {		
		if (representationController != null) { 
		    representationController.setLoading(b);
		}
	}

	@Override
	public void onClick(View v) {
		
	}

	/**
	 * The base class gets the first chance; only unhandled messages reach the controller, and
	 * false is returned when the controller is null.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;	
		}
		else {
			if (representationController != null) {
				return representationController.handleMessage(msg);
			}
			else {
				SessionManager.logNullReference("manageForumsRepresentationController", "handleMessage");
				return false;
			}
		}
		
	}	
	
	@Override
	public String getTrackingName() {
		return "ManageForumsActivity";
	}	

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	LayoutInflater inflater = getInflater(this);
        // Inflated without a parent, which is why InflateParams is suppressed. Some views are
        // looked up on this root and others through the activity; after setContentView both search
        // the same content.
        View inflated = inflater.inflate(R.layout.activity_manage_forums, null);
        setContentView(inflated);
        
        LinearLayout addButtonLayout = (LinearLayout)findViewById(R.id.manageForumsAddBtnLayout);
        TextView addBtnPlusText = (TextView)findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addBtnCaptionText = (TextView)findViewById(R.id.manageForumsAddBtnCaptionText);
        ListView availableForumsListView = (ListView)findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentSearchListView = (ListView)findViewById(R.id.manageForumsCurrentSearchListView);
        LinearLayout nothingAvailableLayout = (LinearLayout)inflated.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = (LinearLayout)inflated.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView)inflated.findViewById(R.id.manageForumsNothingAvailableCaption);
        LinearLayout searchButtonLayout = (LinearLayout)inflated.findViewById(R.id.manageForumsBtnSearch);
        ImageView searchImage = (ImageView)inflated.findViewById(R.id.manageForumsImgSearch);
        EditText searchText = (EditText)inflated.findViewById(R.id.manageForumsSearchText);
        ImageView searchTextClearImage = (ImageView)inflated.findViewById(R.id.manageForumsSearchTextClearImage);
        LinearLayout preloaderLayout = (LinearLayout)inflated.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImage = (ImageView)inflated.findViewById(R.id.manageForumsActivityPreloaderImageView);
        
        ViewUtils.setMediumTextSize(addBtnPlusText);
        ViewUtils.setMediumTextSize(addBtnCaptionText);
        ViewUtils.setMediumTextSize(nothingAvailableCaption);
        ViewUtils.setMediumTextSize(searchText);
        
        // When the controller asks to add a channel, the create-channel URL from AppConfig is
        // filled from the session template and opened in WebAddTalvovanOrgCommunityActivity with a
        // title, a log tag, no extra own URLs, and the token and error-dialog flags off.
        representationController = new ManageForumsView(this, new ManageForumsView.ChannelAddListener() {
			@Override
			public void onAddChannel() {
				String createNewChannelStartUrl = AppConfig.getCreateChannelUrl();
				
				String url = SessionManager.fillTemplate(createNewChannelStartUrl);
				
				String title = "Создать новый канал";
				
				String tag = "WEBNEWCHANNEL";
				
				Intent intent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
				
				BundleUtils.putString(intent, "web_app_title_param", title);
				BundleUtils.putString(intent, "web_app_start_url_param", url);
				BundleUtils.putString(intent, "web_app_tag_for_log_param", tag);
				BundleUtils.putString(intent, "web_app_own_urls_param", "");
				BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
				BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
				BundleUtils.putString(intent, "web_app_back_is_arrow_param", "true");
				
				startActivitySafely(ManageForumsActivity.this, intent, "mfa:onAddNewClick>createNewChannel");
			}
        });
        
        // Views are passed to the controller by position, so this argument order must match
        // bindViews; the call comes after the controller is created.
        representationController.bindViews(addButtonLayout, addBtnPlusText, addBtnCaptionText, availableForumsListView, currentSearchListView, searchText, searchTextClearImage, nothingAvailableLayout, nothingAvailableCaption, nothingAvailableCaptionLayout, searchButtonLayout, searchImage, preloaderLayout, preloaderImage);
	}
}
