/*
 * Runs a homepage settings form for a host activity. bindViews stores the supplied views and calls
 * setupViews, which styles them, hides the optional sections, fills the services and start page
 * spinners and wires every click handler. The user edits caption and title text, may turn on a
 * custom start page (a typed URL or a service from the services list), adds, reorders and deletes
 * link rows, picks a background image from camera or gallery and picks a text colour. saveSettings
 * runs validateForm, turns the form into a parameter map with collectSettings and, after a
 * confirmation dialog, starts SaveHomepageTask, which uploads the background first and then posts
 * the map as multipart form data. LoadBackgroundTask builds the scroll view's background off the
 * UI thread and is restarted from onActivityResult, handleMessage and the clear button. The shared
 * flags updating and saving silence listeners during resetForm and block a second save.
 */
package app.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Element;
import app.model.HomepageConfig;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.ColorPickerDialog;
import app.ui.DisplayUtils;
import app.ui.DrawableUtils;
import app.ui.BitmapLoader;
import app.ui.ImageResults;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;
import app.ui.ResourceHelper;
import app.ui.ScrollHelper;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.CameraUtils;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class HomepageEditController {
	/**
	 * Default label colour. setupViews and resetForm apply it, and textColor starts from it until
	 * the colour picker replaces it.
	 */
	public static int blackColor = Color.parseColor("#000000") ;
	private static final String CLASS_TAG = "EditAdmSPContr" ;

	/**
	 * Start page spinner position 0 is selectable only while the custom start page box is checked;
	 * see the adapter's isEnabled.
	 */
	private static final int SPECIAL_CHOICE_CUSTOM_URL = 0 ;
	/**
	 * Position that updateServiceVisibility and resetForm select when position 0 may not be used.
	 */
	private static final int SPECIAL_CHOICE_HOME = 1 ;

	private static final String URLPARAMETER_USERID = "user_id" ;

	/**
	 * Key under which collectSettings puts the picked background drawable. SaveHomepageTask swaps
	 * that drawable for the URL returned by the upload before posting the form.
	 */
	private static final String HOMEPAGE_PARAM_USER_BACKGROUND_IMAGE = "userBackgroundImage" ;

	/**
	 * getResultCode maps this request code to 2, which onActivityResult treats as a
	 * multi-selection result.
	 */
	private static final int ACTIONCODE_REQUEST_SELECT_ATTACH_PICTURE = 12 ;
	/**
	 * Request code openGalleryPicker passes; getResultCode maps it to 1, a single selection.
	 */
	private static final int ACTIONCODE_REQUEST_SELECT_FILE = 115 ;


	/**
	 * Set at the end of resetForm. While it is true resetForm returns at once, so a reset happens
	 * at most once per controller.
	 */
	private boolean hasChanges = false ;
	private BaseActivity activity = null;
	private ScrollView scrollView = null;

	private LinearLayout headerLayout =  null ;
	private LinearLayout iconLayout =  null ;
	private ImageView iconView =  null ;
	private TextView titleView =  null ;

	private LinearLayout captionRow =  null ;
	private EditText captionEdit =  null ;
	private LinearLayout captionTitleRow =  null ;
	private TextView captionTitleView =  null ;

	private LinearLayout valueRow =  null ;
	private EditText valueEdit =  null ;

	private LinearLayout checksLayout =  null ;
	private CheckBox checkBoxFirst =  null ;
	private CheckBox checkBoxSecond =  null ;

	private CheckBox customStartPageCheck =  null ;
	private LinearLayout startPageLayout =  null ;
	private TextView startPageTitleView =  null ;
	private RadioGroup startPageGroup =  null ;
	private RadioButton startPageRadio =  null ;
    private RadioButton customUrlRadio =  null ;

    private LinearLayout customUrlLayout = null ;
    private TextView customUrlTitleView = null ;
    private LinearLayout customUrlInputLayout = null ;
    private EditText customUrlEdit = null ;

    private RadioButton serviceRadio =  null ;
	private LinearLayout urlLayout =  null ;
	private TextView urlTitleView =  null ;
	private LinearLayout servicesLayout =  null ;
	private Spinner servicesSpinner =  null ;
	private ImageView servicesArrowView =  null ;

	private LinearLayout bgLayout =  null ;
	private TextView bgTitleView =  null ;
	private LinearLayout sectionLayout =  null ;
    LinearLayout moreLayout =  null ;
    TextView moreTitleView =  null ;
    LinearLayout attachLayout = null ;
    TextView attachTitleView = null ;
	LinearLayout bgPreviewLayout = null ;
	ImageView bgClearView = null ;
	private LinearLayout colorLayout = null ;
	private TextView colorTitleView = null ;

	private LinearLayout textColorLayout = null ;
	private TextView textColorTitleView = null ;
	/**
	 * Colour chosen in the colour picker; applyTextColor copies it to the labels.
	 */
	private int textColor = blackColor ;

	private LinearLayout urlsContainer = null ;
	private LinearLayout addUrlView = null ;
	private LinearLayout addUrlLayout = null ;
	private TextView addUrlTitleView = null ;

	/**
	 * Source LoadBackgroundTask decodes when no image has been picked. handleMessage with code 86
	 * reloads only for a string equal to this field.
	 */
	private String pendingBackgroundUri = null ;

	private Spinner startPageSpinner =  null ;
    private ImageView startPageArrowView =  null ;


	/**
	 * Backing list of servicesAdapter. refreshServices and setupViews clear and refill it in
	 * place, so the adapter keeps pointing at the same list.
	 */
	private ArrayList<Element> services =  new ArrayList<Element>() ;
	/**
	 * Start page spinner labels. Their positions must line up with startPageCodes in
	 * collectSettings.
	 */
	private ArrayList<String> startPageItems =  new ArrayList<String>() ;

    private ArrayAdapter servicesAdapter = null ;
    /**
     * Image the user picked in onActivityResult, or null. collectSettings sends it, the clear
     * button nulls it, and the preview row shows only while it is set.
     */
    private BitmapDrawable backgroundDrawable = null ;
    /**
     * Drawable LoadBackgroundTask last put on the scroll view. prepareBackground returns it
     * unchanged when it is non-null, so callers null it before loadBackground to force a rebuild.
     */
    private Drawable loadedBackground = null ;

    /**
     * True while resetForm changes widgets; the click listeners return early so they don't react
     * to those programmatic changes.
     */
    private boolean updating = false ;
    /**
     * True from SaveHomepageTask.onPreExecute until its onPostExecute; saveSettings refuses to
     * start another save meanwhile.
     */
    private boolean saving = false ;
    /**
     * Button size taken from the first measured caption edit and reused for every later row; -1
     * means nothing has been measured yet.
     */
    private int urlRowHeight = -1 ;

    public HomepageEditController() {
    }


	/**
	 * Inflates one link row, fills it with bindUrlRow, wires its up, down and delete buttons and
	 * appends it to urlsContainer. A null entry is accepted only with scroll2View true and gives a
	 * blank row. Returns false when nothing was added: null entry without scroll2View, no
	 * container, or a dead activity.
	 */
	private boolean addUrlRow ( HomepageConfig.UrlEntry urlEntry, boolean scroll2View )
	{
		if ( ( urlEntry == null ) && ( ! scroll2View ) )
			return false ;
		if ( this.urlsContainer == null )
			return false ;
		if ( ! BaseActivity.isAlive ( this.activity ) ) {
			return false ;
		}

		// Inflated without a parent, so addView below gives the row the container's default layout
		// params.
		View urlLayout = BaseActivity.inflaterFor ( this.activity ).inflate ( R.layout.startpage_edit_url_layout, null ) ;

		String urlCaption = null ;
		String urlValue = null ;
		if ( urlEntry != null ) {
			urlCaption = TextUtils2.defaultIfNull ( urlEntry.caption, "" ) ;
			urlValue = TextUtils2.defaultIfNull ( urlEntry.value, "" ) ;
		} else {
			urlCaption = "" ;
			urlValue = "" ;
		}

		// bindUrlRow measures only when the cached height is negative and returns the height it
		// used; a non-positive result leaves the cache unchanged.
		final int newHeight = bindUrlRow ( this.activity, urlLayout, urlCaption, urlValue, this.urlRowHeight ) ;
		if ( newHeight > 0 ) {
			this.urlRowHeight = newHeight ;
		}

		// Each button's tag holds its row, so moveUrlRow can find the row from the clicked button
		// even after rows have been reordered. Directions are 0 for up, 1 for down and -1 for
		// delete.
		final ImageView upBtn = ( ImageView ) urlLayout.findViewById ( R.id.startpageEditUrlBtnUp ) ;
		if ( upBtn != null ) {
			upBtn.setTag ( urlLayout ) ;
			upBtn.setOnClickListener ( new OnClickListener() {
				@Override
				public void onClick ( View view )
				{
					if (  view != null ) {
						HomepageEditController.this.moveUrlRow( view, 0 ) ;
					}
				}
			} ) ;
		}

		final ImageView downBtn = ( ImageView ) urlLayout.findViewById ( R.id.startpageEditUrlBtnDown ) ;
		if ( downBtn != null ) {
			downBtn.setTag ( urlLayout ) ;
			downBtn.setOnClickListener ( new OnClickListener() {
				@Override
				public void onClick ( View view )
				{
					if (  view != null ) {
						HomepageEditController.this.moveUrlRow( view, 1 ) ;
					}
				}
			} ) ;
		}

		final ImageView deleteBtn = ( ImageView ) urlLayout.findViewById ( R.id.startpageEditUrlBtnDelete ) ;
		if ( deleteBtn != null ) {
			deleteBtn.setTag ( urlLayout ) ;
			deleteBtn.setOnClickListener ( new OnClickListener() {
				@Override
				public void onClick ( View view )
				{
					if (  view != null ) {
						HomepageEditController.this.moveUrlRow( view, -1 ) ;
					}
				}
			} ) ;
		}

		// New rows always go to the end of the list.
		this.urlsContainer.addView ( urlLayout ) ;
		return true ;
	}

	/**
	 * Copies textColor onto each label view that was bound; called after the colour picker returns
	 * and from resetForm.
	 */
	private void applyTextColor ( )
	{
		if ( this.titleView != null )
			this.titleView.setTextColor ( this.textColor ) ;

		if ( this.captionTitleView != null )
			this.captionTitleView.setTextColor ( this.textColor ) ;
		if ( this.checkBoxFirst != null )
			this.checkBoxFirst.setTextColor ( this.textColor ) ;
		if ( this.checkBoxFirst != null )
			this.checkBoxFirst.setTextColor ( this.textColor ) ;
		if ( this.checkBoxSecond != null )
			this.checkBoxSecond.setTextColor ( this.textColor ) ;
		if ( this.customStartPageCheck != null )
			this.customStartPageCheck.setTextColor ( this.textColor ) ;
		if ( this.startPageTitleView != null )
			this.startPageTitleView.setTextColor ( this.textColor ) ;
		if ( this.startPageRadio != null )
			this.startPageRadio.setTextColor ( this.textColor ) ;
		if ( this.customUrlRadio != null )
			this.customUrlRadio.setTextColor ( this.textColor ) ;
		if ( this.customUrlTitleView != null )
			this.customUrlRadio.setTextColor ( this.textColor ) ;


		if ( this.serviceRadio != null )
			this.serviceRadio.setTextColor ( this.textColor ) ;
		if ( this.urlTitleView != null )
			this.urlTitleView.setTextColor ( this.textColor ) ;
		if ( this.bgTitleView != null )
			this.bgTitleView.setTextColor ( this.textColor ) ;

		if ( this.moreTitleView != null )
			this.moreTitleView.setTextColor ( this.textColor ) ;

		if ( this.colorTitleView != null )
		{
			colorTitleView.setTextColor ( textColor ) ;
		}
	}

	private void finishActivity ( )
	{
		if ( this.activity != null )
			this.activity.finish ( ) ;
	}

	/**
	 * Checks the form in three steps and stops at the first failure, posting a toast and a scroll
	 * to the offending widget on the UI thread and returning false. First, a checked custom URL
	 * radio needs non-blank text. Second, a checked service radio needs a spinner position inside
	 * the services list. Third, each link row needs both fields filled or both blank.
	 */
	private boolean validateForm ( )
	{
		if ( ( this.customStartPageCheck != null ) && ( this.customStartPageCheck.isChecked() ) )
		{
			if ( ( this.customUrlRadio != null ) && ( this.customUrlRadio.isChecked() ) )
			{
				if ( ( this.customUrlEdit != null ) && ( TextUtils2.isBlank ( ( this.customUrlEdit.getText().toString() ) ) ) )
				{
			        BaseActivity.runOnUi(this.activity, new Runnable() {

			            @Override
			            public void run() {
			        		Toast.makeText(HomepageEditController.this.activity,
			        			"Введите URL домашней страницы", Toast.LENGTH_LONG).show() ;
			        		ScrollHelper.scrollTo(HomepageEditController.this.scrollView, HomepageEditController.this.customUrlRadio);
			            }
			        });
					return false ;
				}
			}
		}

		if ( ( this.customStartPageCheck != null ) && ( this.customStartPageCheck.isChecked() ) )
		{
			if ( ( this.serviceRadio != null ) && ( this.serviceRadio.isChecked() ) )
			{
				if ( this.servicesSpinner != null )
				{
					int serviceIdx = this.servicesSpinner.getSelectedItemPosition ( ) ;
					// With three services the valid positions are 0 to 2; an empty list or no
					// selection gives a position outside that range and fails.
					if ( ( serviceIdx < 0 ) || ( serviceIdx > this.services.size() - 1 ) )
					{
				        BaseActivity.runOnUi(this.activity, new Runnable() {

				            @Override
				            public void run() {
				        		Toast.makeText(HomepageEditController.this.activity,
				        			"Выберите стартовый сервис", Toast.LENGTH_LONG).show() ;
				        		ScrollHelper.scrollTo(HomepageEditController.this.scrollView, HomepageEditController.this.serviceRadio);
				            }
				        });
						return false ;
					}
				}
			}
		}

		if ( this.urlsContainer == null )
			return true ;

		// Rows are checked top to bottom, so the message refers to the first bad row.
		for ( int i = 0 ; i < this.urlsContainer.getChildCount() ; i++ )
		{
			final View row = this.urlsContainer.getChildAt ( i ) ;
			if ( row == null )
				continue ;

			final EditText caption = ( EditText ) row.findViewById ( R.id.startpageEditUrlUrlCaptionEdit ) ;
			boolean emptyCaption = false ;
			if ( caption != null )
				emptyCaption = TextUtils2.isBlank ( caption.getText().toString() ) ;

			final EditText value = ( EditText ) row.findViewById ( R.id.startpageEditUrlUrlValueEdit ) ;
			boolean emptyValue = false ;
			if ( value != null )
				emptyValue = TextUtils2.isBlank ( value.getText().toString() ) ;

			// True only when exactly one field is blank. A row with both fields blank passes here,
			// and collectSettings later drops it because its value is blank.
			if ( emptyCaption != emptyValue )
			{
				EditText invalidField = null ;
				String message = "" ;
				if ( emptyCaption )
				{
					invalidField = caption ;
					message = "Введите название ссылки" ;
				}
				else if ( emptyValue )
				{
					invalidField = value ;
					message = "Введите значение ссылки" ;
				}

				final String errorText = message ;
		        BaseActivity.runOnUi(this.activity, new Runnable() {

		            @Override
		            public void run() {
		        		Toast.makeText(HomepageEditController.this.activity,
		        			errorText, Toast.LENGTH_LONG).show() ;
		        		ScrollHelper.scrollTo(HomepageEditController.this.scrollView, row);
		            }
		        });
				return false ;
			}
		}

		return true ;
	}

    /**
     * Styles the caption and value edits of a link row, sets their texts and, when the passed
     * height is negative, measures the caption edit to get one. A positive height then sizes the
     * up, down and delete buttons as squares of that side. Returns that height, or -1 for a null
     * row. For example, a cached 48 skips measuring, makes each button 48 by 48 and returns 48.
     */
    public static int bindUrlRow ( BaseActivity activity, View row, String caption, String value, int height ) {
        if ( row == null )
            return -1 ;

        EditText edit = ( EditText ) row.findViewById ( R.id.startpageEditUrlUrlCaptionEdit ) ;
        if ( edit != null )
        {
            TextScaler.applyDefaultStyle ( edit, activity ) ;
            edit.setBackground ( null ) ;
            // Measuring runs only for the first row; later rows reuse the cached height and skip
            // this layout pass.
            if ( height < 0 )
            {
                edit.measure ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) ;
                height = edit.getMeasuredHeight() ;
            }

            edit.setText ( caption ) ;
        }

        edit = ( EditText ) row.findViewById ( R.id.startpageEditUrlUrlValueEdit ) ;
        if ( edit != null )
        {
            TextScaler.applyDefaultStyle ( edit, activity ) ;
            edit.setBackground ( null ) ;
            edit.setText ( value ) ;
        }

        if ( height > 0 )
        {
            ImageView image = ( ImageView ) row.findViewById ( R.id.startpageEditUrlBtnUp ) ;
            ImageView image2 = ( ImageView ) row.findViewById ( R.id.startpageEditUrlBtnDown ) ;
            ImageView image3 = ( ImageView ) row.findViewById ( R.id.startpageEditUrlBtnDelete ) ;
            if ( image != null )
                ImageUtils.setViewSize ( image, height, height ) ;
            if ( image2 != null )
                ImageUtils.setViewSize ( image2, height, height ) ;
            if ( image3 != null )
                ImageUtils.setViewSize ( image3, height, height ) ;
        }

        return height ;
    }
	private HashMap<String, Object> collectSettings ( )
	{
		// the form as homepage_save takes it; the background goes as its drawable (SaveHomepageTask uploads it)
		final HashMap<String, Object> settings = new HashMap<String, Object>() ;
		if ( this.captionEdit != null )
			settings.put ( "application_name", this.captionEdit.getText().toString().trim() ) ;
		if ( this.valueEdit != null )
			settings.put ( "homepage_title", this.valueEdit.getText().toString().trim() ) ;

		String homepageType = "" ;
		String homepageUrl = "" ;
		// homepage_type stays empty while the custom start page box is unchecked. With the box
		// checked it becomes "links", or "url" when the custom URL radio is on or a valid service
		// is selected. For example, with the service radio on and spinner position 1, homepage_url
		// is the app_url property of services.get(1).
		if ( isCustomStartPageChecked() ) {
			homepageType = "links" ;
			if ( ( this.customUrlRadio != null ) && this.customUrlRadio.isChecked() && ( this.customUrlEdit != null ) ) {
				homepageType = "url" ;
				homepageUrl = this.customUrlEdit.getText().toString().trim() ;
			} else if ( ( this.serviceRadio != null ) && this.serviceRadio.isChecked() && ( this.servicesSpinner != null ) ) {
				final int serviceIdx = this.servicesSpinner.getSelectedItemPosition() ;
				if ( ( serviceIdx >= 0 ) && ( serviceIdx < this.services.size() ) ) {
					homepageType = "url" ;
					homepageUrl = this.services.get ( serviceIdx ).getProperty ( "app_url", "" ) ;
				}
			}
		}
		// These two keys are put in every case, so the returned map always has at least two
		// entries.
		settings.put ( "homepage_type", homepageType ) ;
		settings.put ( "homepage_url", homepageUrl ) ;

		// Indexed by start page spinner position in the same order as startPageItems; position 2,
		// for example, sends messages_history_fragment_code. A position outside the array sends no
		// start_page key.
		final String[] startPageCodes = { "startpage_fragment_code", "contacts_fragment_code",
			"messages_history_fragment_code", "forums_fragment_code", "services_fragment_code" } ;
		if ( this.startPageSpinner != null ) {
			final int startIdx = this.startPageSpinner.getSelectedItemPosition() ;
			if ( ( startIdx >= 0 ) && ( startIdx < startPageCodes.length ) )
				settings.put ( "start_page", startPageCodes [ startIdx ] ) ;
		}

		if ( this.urlsContainer != null ) {
			// Numbering counts kept rows only. Rows A, a row with a blank value, then B give
			// link_name_0 and link_href_0 for A and link_name_1 and link_href_1 for B.
			int linkIdx = 0 ;
			for ( int i = 0 ; i < this.urlsContainer.getChildCount() ; i++ ) {
				final View row = this.urlsContainer.getChildAt ( i ) ;
				final EditText caption = ( EditText ) row.findViewById ( R.id.startpageEditUrlUrlCaptionEdit ) ;
				final EditText value = ( EditText ) row.findViewById ( R.id.startpageEditUrlUrlValueEdit ) ;
				if ( ( caption == null ) || ( value == null ) || TextUtils2.isBlank ( value.getText().toString() ) )
					continue ;
				settings.put ( "link_name_" + linkIdx, caption.getText().toString().trim() ) ;
				settings.put ( "link_href_" + linkIdx, value.getText().toString().trim() ) ;
				linkIdx++ ;
			}
		}

		// The drawable itself goes into the map; SaveHomepageTask uploads it and replaces it with
		// a URL.
		if ( this.backgroundDrawable != null )
			settings.put ( HOMEPAGE_PARAM_USER_BACKGROUND_IMAGE, this.backgroundDrawable ) ;

		return settings ;
	}

	/**
	 * Sends the settings in the background. onPreExecute shows progress and marks the owner as
	 * saving. doInBackground uploads the background, then posts the form. onPostExecute either
	 * finishes the activity or offers a retry dialog. Each failing step sets errorMessage and
	 * returns, so a blank errorMessage after doInBackground means success.
	 */
	public static class SaveHomepageTask extends BaseTask
	{
	    private HomepageEditController owner = null ;
		private HashMap<String, Object> params = null ;
		/**
		 * Null or blank after a run means success; onPostExecute shows any other text in the retry
		 * dialog.
		 */
		private String errorMessage = null ;
		/**
		 * When true, a successful save finishes the activity; a retry passes the same value to the
		 * new task.
		 */
		private boolean reopenOnError = true ;
		/**
		 * URL of the uploaded background; doInBackground sends it in place of the drawable.
		 */
		private String uploadedBackgroundUrl = null ;

        public SaveHomepageTask ( final HomepageEditController owner, final HashMap<String, Object> params, final boolean reopenOnError )
	    {
	        this.owner = owner ;
			this.params = params ;
			this.reopenOnError = reopenOnError ;
	    }

		/**
		 * Returns one fixed generic message for any code; the server's own text goes only to the
		 * log in doInBackground.
		 */
		private String unknownErrorText ( final String code )
		{
			String errMsg = "Неизвестная ошибка" ;
			return errMsg ;
		}

		/**
		 * Flattens the JSON reply into key and value strings and copies the first non-empty value
		 * whose key contains "error" into the result under "error". HashMap iteration has no fixed
		 * order, so when several keys match, which one wins is unspecified. An empty result means
		 * no error. A reply that is not valid JSON yields an error entry.
		 */
		private HashMap<String, String> parseResponse ( final String response )
		{
			HashMap<String, String> result = new HashMap<String, String>() ;

			try {
				final JSONObject jObject = new JSONObject ( response ) ;
				final HashMap<String, String> map = new HashMap<String, String>() ;
				JsonUtils.flattenJson ( null, jObject, map ) ;
				for ( final Map.Entry<String, String> entry : map.entrySet() ) {
					final String key = entry.getKey() ;
					final String value = entry.getValue() ;
					if ( ( key != null ) && key.contains ( "error" ) && ! TextUtils2.isNullOrEmpty ( value ) ) {
						result.put ( "error", value ) ;
						break ;
					}
				}
			} catch ( final JSONException e ) {
				AppLog.logErrorWithThrowable (CLASS_TAG, "subscribe error parseResponse()=" + response, e ) ;
				result.put ( "error", "Неправильный формат ответа" ) ;
			}

			return result ;
		}

		/**
		 * True while the owner and its activity are alive; both doInBackground and onPostExecute
		 * stop early otherwise.
		 */
		@Override
		public boolean		isAttached	()
		{
			final boolean result = ( owner != null ) && BaseActivity.isAlive ( owner.activity ) ;
			return result ;
		}

		/**
		 * Returns true at once when the map has no background. Otherwise it converts the
		 * drawable's bitmap to JPEG at quality 100, first scaling it so the longer side is at most
		 * 1600 px. It posts the result as multipart part file0 to the templated upload URL and
		 * expects status 200 with JSON status 0 and a files[0].full URL, which it stores in
		 * uploadedBackgroundUrl. Each failure sets errorMessage and returns false.
		 */
		private boolean uploadBackground ( )
		{
			if ( ! this.params.containsKey ( HOMEPAGE_PARAM_USER_BACKGROUND_IMAGE ) )
				return true ;

			final Object userBackgroundImageObj = this.params.get ( HOMEPAGE_PARAM_USER_BACKGROUND_IMAGE ) ;
			if ( ! ( userBackgroundImageObj instanceof BitmapDrawable ) ) {
				this.errorMessage = "Неправильный формат фонового изображения" ;
				return false ;
			}

			final BitmapDrawable bgDrawable = ( BitmapDrawable ) userBackgroundImageObj ;

			final Bitmap bitmap = bgDrawable.getBitmap() ;
			if ( bitmap == null  ) {
				this.errorMessage = "Ошибка преобразования фонового изображения" ;
				return false ;
			}

			String ext = "jpg" ;
			String contentType = "image/jpeg" ;

			final byte[] imgData;
			try {
				Bitmap newImage = bitmap ;
				final int h = bitmap.getHeight() ;
				final int w = bitmap.getWidth() ;
				final int maxInitSide = 1600 ;
				// Scaling keeps the aspect ratio with integer division. A 4000 by 3000 bitmap
				// becomes 1600 by 1200 (3000*1600/4000). A 1000 wide by 2000 high one becomes 800
				// by 1600. A square goes through the else branch and becomes 1600 by 1600.
				if ( Math.max( h, w ) > maxInitSide ) {
					final int newW;
					final int newH;
					if ( w > h ) {
						newW = maxInitSide ;
						newH = h * maxInitSide / w ;
					} else {
						newW = w * maxInitSide / h ;
						newH = maxInitSide ;
					}
					newImage = Bitmap.createScaledBitmap ( bitmap, newW, newH, true ) ;
				}

				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				newImage.compress ( Bitmap.CompressFormat.JPEG, 100, bos ) ;
				imgData = bos.toByteArray();

			} catch ( final Exception e ) {
				AppLog.logException( e ) ;
				AppLog.logErrorWithThrowable (CLASS_TAG, "exception while scaling img", e ) ;
				this.errorMessage = "Ошибка преобразования изображения" ;
				return false ;
			}

			final String url = SessionManager.fillTemplate( AppConfig.getBgUploadTemplate() ) ;
			if ( TextUtils2.isBlank( url ) ) {
				this.errorMessage = "Нет ссылки для отправки изображения" ;
				return false ;
			}

			DataOutputStream dos = null ;
			HttpURLConnection conn = null ;

			try {
				final URL urlObject = new URL( url ) ;
				conn = ( HttpURLConnection ) urlObject.openConnection();
				UserAgentHelper.applyUserAgent ( conn ) ;
				conn.setDoOutput( true ) ;
				// Redirects are not followed, so a 3xx reply ends in the non-200 branch below.
				conn.setInstanceFollowRedirects( false ) ;
				conn.setRequestMethod( "POST" ) ;
				conn.setUseCaches( false ) ;

				// The boundary includes the current time, so it differs per request. The same
				// string goes into the Content-Type header, the opening delimiter and the closing
				// delimiter, which gets an extra trailing "--".
				final String multipartSeparator = String.format ( "----bimv%sbgdtre%d",
					"1.11.77.2", System.currentTimeMillis() ) ;
				conn.setRequestProperty ( "Content-Type", "multipart/form-data; boundary=" + multipartSeparator ) ;
				dos = new DataOutputStream ( conn.getOutputStream() );
				dos.writeBytes ( String.format( "--%s\r\n", multipartSeparator ) ) ;

				dos.writeBytes ( String.format( "Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"\r\n",
					String.format( "bg_image_0.%s", ext ) ) ) ;
				dos.writeBytes ( String.format( "Content-Type: %s\r\n\r\n", contentType ) ) ;
				dos.write ( imgData ) ;
				dos.writeBytes ( String.format( "\r\n--%s--\r\n", multipartSeparator ) ) ;
				dos.flush();
				dos.close();
				dos = null ;

				final int status = conn.getResponseCode();
				if ( status == 200 ) {
					final String serverResponse = TextUtils2.readStreamAsString( conn.getInputStream() ) ;
					final HashMap<String, String> map = new HashMap<String, String>() ;
					JsonUtils.flattenJson ( null, new JSONObject ( serverResponse ), map ) ;
					final int serverStatus = JsonUtils.getIntValue ( map, "status" ) ;
					final String serverUrl = JsonUtils.getStringValue( map, "files[0].full", null ) ;
					// Success needs both status 0 and a non-empty URL. Otherwise every flattened
					// key containing "error" contributes its value, joined by ", ", and a generic
					// format message is used when none is found.
					if ( ( serverStatus == 0 ) && ( ! TextUtils2.isNullOrEmpty ( serverUrl ) ) ) {
						this.uploadedBackgroundUrl = serverUrl ;
						return true ;
					}
					final StringBuilder sb = new StringBuilder ( ) ;

					for ( final Map.Entry<String, String> entry : map.entrySet() ) {
						final String key = entry.getKey() ;
						if ( ! key.contains( "error" ) )
							continue ;

						final String value = entry.getValue() ;
						if ( sb.length() > 0 )
							sb.append ( ", " ) ;
						sb.append ( value ) ;
					}
					String error = sb.toString() ;
					if ( TextUtils2.isNullOrEmpty ( error ) )
						error = "Неправильный формат ответа при отправке изображения" ;
					AppLog.logError ( CLASS_TAG, String.format ( "sending bg image error = %s url=%s", error, url ) ) ;
					AppLog.logError ( CLASS_TAG, String.format ( "sending bg image response with error = %s", serverResponse ) ) ;

					this.errorMessage = error ;
					return false ;

				} else {
					final String response = conn.getResponseMessage() ;
					this.errorMessage = String.format ( "Неправильный код ответа при отправке изображения - %d", status ) ;
					AppLog.logError ( CLASS_TAG, String.format( "sending bg image error url=%s error=%s response=%s",
						url, response, status ) ) ;
					AppLog.logResponseHeaders ( conn ) ;

					return false ;
				}

			} catch ( final JSONException e ) {
				AppLog.logException( e ) ;
				AppLog.logErrorWithThrowable (CLASS_TAG, String.format( "json exception sending bg image post urlimg=%s", url ), e ) ;
			} catch ( final IOException e ) {
				AppLog.logException( e ) ;
				AppLog.logErrorWithThrowable (CLASS_TAG, String.format( "sending bg image ioexception post urlimg=%s", url ), e ) ;
			} catch ( final Exception e ) {
				AppLog.logException( e ) ;
				AppLog.logErrorWithThrowable (CLASS_TAG, String.format( "sending bg image exception post urlimg=%s", url ), e ) ;
			}

			this.errorMessage = "Ошибка при отправке изображения на сервер" ;
			return false ;
		}

		/**
		 * Uploads the background before building the form, because the form needs the uploaded URL
		 * in place of the drawable. It always returns null; the outcome travels in errorMessage to
		 * onPostExecute.
		 */
		@Override
		protected Void doInBackground ( final Void ... params )
		{
            if ( ! isAttached() )
                return null ;

			if ( ! uploadBackground() )
				return null ;

            // A blank save URL stops the run before any connection is opened.
            String url = AppConfig.getHomepageSaveUrl() ;
            if ( TextUtils2.isBlank( url ) )
            {
            	this.errorMessage = "Нет ссылки для отправки данных" ;
                return null ;
            }

            DataOutputStream dos = null ;
            HttpURLConnection conn = null ;
            try {
                URL urlObject;
                urlObject = new URL( url ) ;
                conn = ( HttpURLConnection ) urlObject.openConnection();
    			UserAgentHelper.applyUserAgent ( conn ) ;
                conn.setDoOutput ( true ) ;
                conn.setRequestMethod ( "POST" ) ;
                conn.setRequestProperty ( "charset","utf-8" ) ;
                conn.setUseCaches( false ) ;

                final String separator = String.format( "----bimv%seasc%d", "1.11.77.2",
                		System.currentTimeMillis() ) ;
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + separator ) ;

                dos = new DataOutputStream ( conn.getOutputStream() );
                boolean isFirst = true ;
                int validValuesCount = 0 ;
                if ( ( this.params != null ) && ( this.params.size() > 0 ) ){
                    // The opening delimiter is written once. Every later part is preceded by CRLF
                    // and the delimiter, and every value is written followed by CRLF. writeBytes
                    // keeps only the low byte of each char, so part headers and keys depend on
                    // ASCII text, while values go through toUtf8Bytes.
                    dos.writeBytes ( String.format( "--%s\r\n", separator ) ) ;
                    HashMap<String, String> writeMap = new HashMap<String, String>() ;
                    for ( Map.Entry<String, Object> entry : this.params.entrySet() ) {
                    	final String name = entry.getKey() ;
                    	final Object rawValue = entry.getValue() ;

                    	if ( name == null )
                    		continue ;

                    	// The background key takes the uploaded URL, and other entries are kept
                    	// only when their value is a String. Entries that end up null are left out
                    	// of writeMap.
                    	String value = null ;
                    	if ( name.equals ( HOMEPAGE_PARAM_USER_BACKGROUND_IMAGE ) ) {
                    		value = this.uploadedBackgroundUrl ;
                    	} else if ( ( rawValue != null ) && ( rawValue instanceof String ) ) {
                    		value = ( String ) rawValue ;
                    	}

						if ( value != null )
							writeMap.put ( name, value ) ;
                    }

                    // user_id and session_id go into every request and overwrite any form entries
                    // with the same names.
                    writeMap.put( URLPARAMETER_USERID, String.valueOf( NetClient.getSessionRvsId() ) ) ;
                    writeMap.put ( "session_id", String.valueOf( NetClient.getInstance().getJobCounter() ) ) ;

                    for ( Map.Entry<String, String> entry : writeMap.entrySet() ) {
                    	String key = entry.getKey() ;
                    	String value = entry.getValue() ;
                        if ( ( key == null ) || ( value == null ) )
                            continue ;

                        if ( ! isFirst ){
                            dos.writeBytes ( String.format( "\r\n--%s\r\n", separator ) ) ;
                        }

                        isFirst = false ;

                        dos.writeBytes ( String.format( "Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key ) ) ;
                        final byte[] sendArray = TextUtils2.toUtf8Bytes ( value + "\r\n" ) ;
                        dos.write ( sendArray, 0, sendArray.length ) ;
                        validValuesCount++ ;
                    }

                    if ( validValuesCount == 0 )
                    {
                    	this.errorMessage = "Пустые значения данных" ;
                        return null ;
                    }

                    dos.writeBytes ( String.format( "\r\n--%s--\r\n", separator ) ) ;

                    dos.flush();
                    dos.close();
                    dos = null ;

                    int status = conn.getResponseCode();
                    // Any status other than 200 counts as a failure; the status and response
                    // headers go only to the log.
                    if ( status != 200 ) {
                        this.errorMessage = "Ошибка соединения с сервером" ;
                        AppLog.logError ( CLASS_TAG, String.format ( "error change homepage params code=%d url=%s",
                        	status, url ) ) ;
                        AppLog.logResponseHeaders ( conn ) ;
                        return null ;
                    }

                    String response = TextUtils2.readStreamAsString ( conn.getInputStream() ) ;

                    if ( ( response == null ) || ( response.length() == 0 ) )
                    {
                    	this.errorMessage = "Не удалось получить ответ" ;
                        AppLog.logError ( CLASS_TAG, String.format ( "error change homepage params, empty response, url=%s", url ) ) ;
                        AppLog.logResponseHeaders ( conn ) ;
                        return null ;
                    }

                    // A 200 reply can still fail: parseResponse reports an error key in the JSON
                    // or a body that does not parse.
                    HashMap<String, String> resultMap = parseResponse ( response ) ;
                    final String error = resultMap.get ( "error" ) ;
                    if ( ( error != null ) && ( error.length() > 0 ) )
                    {
                    	this.errorMessage = unknownErrorText ( error ) ;
                        AppLog.logError ( CLASS_TAG, String.format ( "error change homepage params, url=%s, error in response=%s, response=%s",
                        	url, error, response ) ) ;
                        return null ;
                    }
                }
                else
                {
                	this.errorMessage = "Нет данных" ;
                    return null ;
                }
            }
            catch ( IOException ex )
            {
                AppLog.logException ( ex ) ;
            	AppLog.logErrorWithThrowable ( CLASS_TAG, String.format ( "ioexception change homepageparams url=%s", url ), ex ) ;
            	// The message adds NetClient's error text, or the given default text when
            	// NetClient has none.
            	this.errorMessage = "Ошибка отправки"
            		+ NetClient.getErrorOrDefault ( " - не удалось сделать запрос на сервер" ) ;
                return null ;
            }
            catch ( Exception ex )
            {
                AppLog.logException ( ex ) ;
            	AppLog.logErrorWithThrowable ( CLASS_TAG, String.format ( "exception change homepageparams url=%s", url ), ex ) ;
            	this.errorMessage = "Ошибка отправки данных" ;
                return null ;
            }

			return null ;
		}

		/**
		 * Clears the saving flag and ends the progress shown in onPreExecute before handling the
		 * result. Success finishes the activity when reopenOnError is set. Failure shows a dialog
		 * where choice 2 starts a fresh task with the same params and flag, choice -3 finishes the
		 * activity without saving, and any other choice does nothing.
		 */
		@Override
		protected void onPostExecute ( final Void arg0 )
		{
            if ( ! isAttached() )
                return ;

            this.owner.saving = false ;
		    ListenerRegistry.endProgress ( ) ;
            final BaseActivity activity = this.owner.activity ;

			if ( TextUtils2.isBlank ( this.errorMessage ) )
			{
				if ( this.reopenOnError )
				    this.owner.finishActivity ( ) ;
			}
			else
			{
				final ComplaintDialogButton dialog =
					new ComplaintDialogButton ( "Настройка",
						String.format( "При отправке данных произошла ошибка:\r\n%s\r\nПовторить попытку? (в случае отказа данные будут утеряны)",
							this.errorMessage ),
						2,
                        -3 ) ;
				DialogActivity.showDialog ( activity, dialog, new ComplaintDialogButton.ChoiceListener(){
					@Override
					public void onChoiceSelected ( final ComplaintDialogButton dialog, final int choice )
					{
					    switch ( choice ) {
                            case -3:
								SaveHomepageTask.this.owner.finishActivity ( ) ;
                                break ;
                            case 2:
                                // The retry creates a new task instance instead of running this
                                // one again; its onPreExecute clears the error and the uploaded
                                // URL.
                                new SaveHomepageTask ( SaveHomepageTask.this.owner, SaveHomepageTask.this.params,
                                	SaveHomepageTask.this.reopenOnError ).execute() ;
                                break ;
                        }
					}
				}, true ) ;
			}
		}

		/**
		 * Resets the state of this run, so a stale error or URL cannot leak into the result.
		 */
		@Override
		protected void onPreExecute ( )
		{
		    ListenerRegistry.startProgress ( "Отправка данных", null ) ;
			this.owner.saving = true ;
			this.errorMessage = null ;
			this.uploadedBackgroundUrl = null ;
		}
	}


	/**
	 * False when no checkbox was bound.
	 */
	private boolean isCustomStartPageChecked ( )
	{
		if ( this.customStartPageCheck == null )
			return false ;
		return this.customStartPageCheck.isChecked() ;
	}

    /**
     * Prepares the bound views. It styles labels with the default style and black text, unchecks
     * the boxes and hides the custom URL input, service radio, service section and background
     * preview. It loads services into the services spinner, fills the start page spinner, removes
     * all link rows and wires the radio, checkbox, arrow, attach, clear, colour and add-link
     * handlers. It adds no link row; resetForm adds the first one.
     */
    private void setupViews ( )
    {
        if ( this.scrollView != null )
            this.scrollView.setScrollbarFadingEnabled ( false ) ;

        if ( this.iconView != null )
        {
        	boolean setOk = false ;
        	// The icon is set only when SectionSeeder.isUnassignedType is true. It prefers the
        	// branded drawable resource. Failing that, it pads the original branded bitmap to a
        	// square: the bitmap's larger side when both sides are under the limit, otherwise the
        	// limit. A 120 by 80 bitmap under the limit becomes 120 by 120. Any exception is
        	// swallowed, and the default icon below is used when nothing was set.
        	int maxSize = TextScaler.dpToPx ( 150.0f, this.activity ) ;
        	int realSize = maxSize ;
        	if ( SectionSeeder.isUnassignedType() ) {
                try
                {
                	Drawable drawable = null ;
                	if ( ResourceHelper.getDrawableId ( this.activity, "vmg_branded_application_icon" ) > 0 )
                		drawable = ImageUtils.getDrawableByRef (
                			"@drawable;vmg_empty;vmg_branded_application_icon" ) ;
                	else if ( ResourceHelper.getDrawableId ( this.activity, "branded_application_icon_original" ) > 0 ) {
                        final Bitmap bmp = ImageUtils.toBitmap (
                        	ImageUtils.getDrawableByRef ( "@drawable;branded_application_icon_original" ),
                        	"branded_application_icon_original", false ) ;
                        if ( bmp != null )
                        {
                        	int iconSize = maxSize ;
                        	if ( ( bmp.getWidth() < maxSize ) && ( bmp.getHeight() < maxSize ) )
                            	iconSize = Math.max ( bmp.getWidth(), bmp.getHeight() ) ;
                            final Bitmap newbmp = ImageUtils.padToSize ( bmp, iconSize, iconSize ) ;
                            if ( newbmp != null )
                            {
                                drawable = new BitmapDrawable ( ImageUtils.getResources2(), newbmp ) ;
                                realSize = iconSize ;
                            }
                        }
                	}

                	if ( drawable != null )
                	{
                		this.iconView.setImageDrawable ( drawable ) ;
                		setOk = true ;
                	}
                }
                catch ( Exception ex )
                {
                	// ignore
                }
        	}
        	TextScaler.setImageSize ( this.iconView, realSize, realSize ) ;
        	if ( ! setOk )
        		this.iconView.setImageDrawable ( ImageUtils.getDrawableByRef ( "@drawable;vmg_empty;vmg_main_menu_item_about" ) ) ;
        	this.iconView.setScaleType( ImageView.ScaleType.FIT_XY ) ;
        }

        // Shared by the three radios; each click reruns updateUrlVisibility to show the matching
        // sub-section.
        final OnClickListener radioListener = new OnClickListener() {
            @Override
            public void onClick ( final View view )
            {
            	if ( HomepageEditController.this.updating )
            		return ;
            	if ( view == null )
            		return ;

            	updateUrlVisibility ( ) ;
            }
        } ;

		// Toggling the custom start page box shows or hides the start page section and may move
		// the start page spinner off position 0.
		final OnClickListener customCheckListener = new OnClickListener() {
			@Override
			public void onClick ( final View view ) {
				if ( HomepageEditController.this.updating )
					return ;
				if ( view == null )
					return ;
				updateServiceVisibility ( ) ;
			}
		} ;

		if ( this.titleView != null )
        {
                TextScaler.applyDefaultStyle ( this.titleView, this.activity ) ;
                this.titleView.setTextColor ( blackColor ) ;
        }

        if ( this.captionEdit != null )
        {
    		TextScaler.applyDefaultStyle ( this.captionEdit, this.activity ) ;
    		this.captionEdit.setBackground ( null ) ;
        }

        if ( this.captionTitleView != null )
        {
                TextScaler.applyDefaultStyle ( this.captionTitleView, this.activity ) ;
                this.captionTitleView.setTextColor ( blackColor ) ;
        }

        if ( this.valueEdit != null )
        {
    		TextScaler.applyDefaultStyle ( this.valueEdit, this.activity ) ;
    		this.valueEdit.setBackground ( null ) ;
        }

        if ( this.checkBoxFirst != null )
        {
        	this.checkBoxFirst.setChecked ( false ) ;
    		TextScaler.applyDefaultStyle ( this.checkBoxFirst, this.activity ) ;
            this.checkBoxFirst.setTextColor ( blackColor ) ;
        }

        if ( this.checkBoxSecond != null )
        {
        	this.checkBoxSecond.setChecked ( false ) ;
    		TextScaler.applyDefaultStyle ( this.checkBoxSecond, this.activity ) ;
            this.checkBoxSecond.setTextColor ( blackColor ) ;
        }

        if ( this.customStartPageCheck != null )
        {
        	this.customStartPageCheck.setChecked ( false ) ;
    		TextScaler.applyDefaultStyle ( this.customStartPageCheck, this.activity ) ;
            this.customStartPageCheck.setTextColor ( blackColor ) ;
            this.customStartPageCheck.setOnClickListener ( customCheckListener ) ;
        }

        if ( this.startPageTitleView != null )
        {
                TextScaler.applyDefaultStyle ( this.startPageTitleView, this.activity ) ;
                this.startPageTitleView.setTextColor ( blackColor ) ;
        }

        if ( this.startPageRadio != null )
        {
    		TextScaler.applyDefaultStyle ( this.startPageRadio, this.activity ) ;
    		this.startPageRadio.setTextColor ( blackColor ) ;
            this.startPageRadio.setOnClickListener ( radioListener ) ;
        }

        if ( this.customUrlRadio != null )
        {
    		TextScaler.applyDefaultStyle ( this.customUrlRadio, this.activity ) ;
    		this.customUrlRadio.setTextColor ( blackColor ) ;
            this.customUrlRadio.setOnClickListener ( radioListener ) ;
        }
        if ( this.customUrlLayout != null )
        {
        	this.customUrlLayout.setVisibility ( View.GONE ) ;
        }

        if ( this.customUrlTitleView != null )
        {
    		TextScaler.applyDefaultStyle ( this.customUrlRadio, this.activity ) ;
    		this.customUrlRadio.setTextColor ( blackColor ) ;
        }

        if ( this.customUrlEdit != null )
        {
    		TextScaler.applyDefaultStyle ( this.customUrlEdit, this.activity ) ;
    		this.customUrlEdit.setBackground ( null ) ;
        }

        if ( this.serviceRadio != null )
        {
        	// The service radio stays hidden until updateServiceVisibility finds at least one
        	// service.
        	this.serviceRadio.setVisibility ( View.GONE ) ;
    		TextScaler.applyDefaultStyle ( this.serviceRadio, this.activity ) ;
            this.serviceRadio.setTextColor ( blackColor ) ;
            this.serviceRadio.setOnClickListener ( radioListener ) ;
        }

        if ( this.urlLayout != null )
        {
        	this.urlLayout.setVisibility ( View.GONE ) ;
        }

        if ( this.urlTitleView != null )
        {
                TextScaler.applyDefaultStyle ( this.urlTitleView, this.activity ) ;
                this.urlTitleView.setTextColor ( blackColor ) ;
        }

        // Text size for both spinners' rows, read once here and captured by the adapters below.
        final float contextNameSize = FontSettingsPanel.getContactUserNameSize() * 1.f;

        this.services.clear();

        this.services.addAll ( this.loadServices() ) ;

        if ( this.servicesSpinner != null )
        {
	        // The adapter wraps the services list itself, so clearing and refilling that list and
	        // calling notifyDataSetChanged updates the spinner. Rows show getDisplayName, not the
	        // toString text ArrayAdapter would use.
	        this.servicesAdapter = new ArrayAdapter<Element> ( this.activity,
                    android.R.layout.simple_spinner_item,
                    this.services ) {
                        @Override
                        public View getDropDownView ( int position, View cnvtView, ViewGroup prnt )
                        {
                            final View view = super.getDropDownView ( position, cnvtView, prnt ) ;
                            if ( view == null )
                                return cnvtView ;
                            // The cast relies on simple_spinner_item being a single TextView.
                            final TextView tv = ( TextView ) view ;
                            view.setBackgroundColor ( Color.TRANSPARENT ) ;
                            tv.setEllipsize ( TextUtils.TruncateAt.END ) ;
                            tv.setSingleLine ( true ) ;
                            int paddingValue = TextScaler.dpToPx ( 5, HomepageEditController.this.activity ) ;
                            TextScaler.setTypefaceRecursive ( tv, HomepageEditController.this.activity ) ;
                            // Left padding is twice the vertical padding; the right padding keeps
                            // its current value.
                            tv.setPadding ( paddingValue * 2,
                                    paddingValue, tv.getPaddingRight(),
                                    paddingValue ) ;
                            TextScaler.setTextSize ( tv, contextNameSize ) ;
                            tv.setTextColor ( Color.BLACK ) ;
                            if ( ( position >= 0 ) && ( position < HomepageEditController.this.services.size() ) )
                            {
                            	final Element elem = HomepageEditController.this.services.get(position);
                            	tv.setText ( elem.getDisplayName() ) ;
                            }
                            return view ;
                        }
                        @Override
                        public View getView ( int position, View cnvtView, ViewGroup prnt )
                        {
                            final View view = super.getView ( position, cnvtView, prnt ) ;
                            if ( view == null )
                                return cnvtView ;
                            final TextView tv = ( TextView ) view ;
                            view.setBackgroundColor ( Color.TRANSPARENT ) ;
                            tv.setEllipsize ( TextUtils.TruncateAt.END ) ;
                            tv.setSingleLine ( true ) ;
                            TextScaler.setTypefaceRecursive ( tv, HomepageEditController.this.activity ) ;
                            TextScaler.setTextSize ( tv, contextNameSize ) ;
                            int paddingValue = TextScaler.dpToPx ( 5, HomepageEditController.this.activity ) ;
                            tv.setPadding ( paddingValue * 2, paddingValue,
                            	tv.getPaddingRight(), paddingValue ) ;
                            tv.setTextColor ( Color.BLACK ) ;

                            if ( ( position >= 0 ) && ( position < HomepageEditController.this.services.size() ) )
                            {
                            	final Element elem = HomepageEditController.this.services.get(position);
                            	tv.setText ( elem.getDisplayName() ) ;
                            }
                            return view ;
                        }
                        @Override
                        public boolean isEnabled ( int position )
                        {
                            // Every service row can be selected.
                            return true ;
                        }
            } ;

            this.servicesSpinner.setAdapter ( this.servicesAdapter ) ;
            this.servicesSpinner.setSelection ( 0 ) ;
        }

        if ( this.servicesArrowView != null )
        {
        	this.servicesArrowView.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick ( final View view ) {
	            	if ( HomepageEditController.this.updating )
	            		return ;

	            	if ( HomepageEditController.this.servicesSpinner != null )
	            		HomepageEditController.this.servicesSpinner.performClick ( ) ;
				}
			} ) ;
        }

        if ( this.bgTitleView != null )
        {
                TextScaler.applyDefaultStyle ( this.bgTitleView, this.activity ) ;
                this.bgTitleView.setTextColor ( blackColor ) ;
        }

        // The order must match startPageCodes in collectSettings, where position 0 is the homepage
        // entry and so on.
        this.startPageItems.add ( "Домашняя страница" ) ;
        this.startPageItems.add ( "Контакты" ) ;
        this.startPageItems.add ( "Переписка" ) ;
        this.startPageItems.add ( "Каналы" ) ;
        this.startPageItems.add ( "Сервисы" ) ;

        if ( this.startPageSpinner != null )
        {
	        final ArrayAdapter<String> startPageAdapter = new ArrayAdapter<String> ( this.activity,
                    android.R.layout.simple_spinner_item,
                    this.startPageItems ) {
                        @Override
                        public View getDropDownView ( int position, View cnvtView, ViewGroup prnt )
                        {
                            final View view = super.getDropDownView ( position, cnvtView, prnt ) ;
                            if ( view == null )
                                return cnvtView ;
                            final TextView tv = ( TextView ) view ;
                            view.setBackgroundColor ( Color.TRANSPARENT ) ;
                            tv.setEllipsize ( TextUtils.TruncateAt.END ) ;
                            tv.setSingleLine ( true ) ;
                            int paddingValue = TextScaler.dpToPx ( 5, HomepageEditController.this.activity ) ;
                            TextScaler.setTypefaceRecursive ( tv, HomepageEditController.this.activity ) ;
                            tv.setPadding ( paddingValue * 2,
                                    paddingValue, tv.getPaddingRight(),
                                    paddingValue ) ;
                            TextScaler.setTextSize ( tv, contextNameSize ) ;
                            // Position 0 is drawn grey while it is disabled, that is, while the
                            // custom start page box is unchecked.
                            tv.setTextColor ( isEnabled(position) ? Color.BLACK : Color.GRAY ) ;
                            if ( ( position >= 0 ) && ( position < HomepageEditController.this.startPageItems.size() ) )
                            {
                            	final String value = HomepageEditController.this.startPageItems.get(position);
                            	tv.setText ( value ) ;
                            }
                            return view ;
                        }
                        @Override
                        public View getView ( int position, View cnvtView, ViewGroup prnt )
                        {
                            final View view = super.getView ( position, cnvtView, prnt ) ;
                            if ( view == null )
                                return cnvtView ;
                            final TextView tv = ( TextView ) view ;
                            view.setBackgroundColor ( Color.TRANSPARENT ) ;
                            tv.setEllipsize ( TextUtils.TruncateAt.END ) ;
                            tv.setSingleLine ( true ) ;
                            TextScaler.setTypefaceRecursive ( tv, HomepageEditController.this.activity ) ;
                            TextScaler.setTextSize ( tv, contextNameSize ) ;
                            int paddingValue = TextScaler.dpToPx ( 5, HomepageEditController.this.activity ) ;
                            tv.setPadding ( paddingValue * 2, paddingValue,
                            	tv.getPaddingRight(), paddingValue ) ;
                            tv.setTextColor ( Color.BLACK ) ;

                            if ( ( position >= 0 ) && ( position < HomepageEditController.this.startPageItems.size() ) )
                            {
                            	final String value = HomepageEditController.this.startPageItems.get(position);
                            	tv.setText ( value ) ;
                            }
                            return view ;
                        }
                        // Position 0 can be picked only while the custom start page box is
                        // checked; updateServiceVisibility moves the selection off it when the box
                        // is unchecked.
                        @Override
                        public boolean isEnabled ( int position )
                        {
                            return ( position == SPECIAL_CHOICE_CUSTOM_URL ) ?
                            	isCustomStartPageChecked() : true ;
                        }
            } ;

            this.startPageSpinner.setAdapter ( startPageAdapter ) ;
            // Starts at position 0; resetForm and updateServiceVisibility move it to
            // SPECIAL_CHOICE_HOME while the box is unchecked.
            this.startPageSpinner.setSelection ( 0 ) ;
        }

        if ( this.startPageArrowView != null )
        {
        	this.startPageArrowView.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick ( final View view )
				{
	            	if ( HomepageEditController.this.updating )
	            		return ;

	            	if ( HomepageEditController.this.startPageSpinner != null )
	            		HomepageEditController.this.startPageSpinner.performClick ( ) ;
				}
			} ) ;
        }

        // Link rows are rebuilt from scratch; resetForm adds the first blank one.
        if ( this.urlsContainer != null )
        	this.urlsContainer.removeAllViews() ;

        if ( this.moreTitleView != null )
        {
        	TextScaler.applyDefaultStyle ( this.moreTitleView, this.activity ) ;
            this.moreTitleView.setTextColor ( blackColor ) ;
        }

        if ( ( this.attachLayout != null )
        	&& ( this.attachTitleView != null ) )
        {
        	TextScaler.applyDefaultStyle ( this.attachTitleView, this.activity ) ;

    		// Opens a popup with camera and gallery items. Reflection finds PopupMenu's private
    		// mPopup helper and calls setForceShowIcon(true) on it so the item icons show; if that
    		// fails the exception is logged and the popup shows without icons. The gallery item
    		// does anything only on JELLY_BEAN or later. Without read storage permission it asks
    		// for it with request code 21, and onRequestPermissionsResult then opens the gallery.
    		final OnClickListener attachLinstener = new OnClickListener() {
				@Override
				public void onClick ( final View view )
				{
		            final PopupMenu popup = new PopupMenu ( HomepageEditController.this.activity, view, Gravity.BOTTOM ) ;
		            // force the popup to show menu item icons
		            try {
		                final Field[] fields = PopupMenu.class.getDeclaredFields() ;
		                for ( final Field field : fields ) {
		                    if ( "mPopup".equals ( field.getName() ) ) {
		                        field.setAccessible ( true ) ;
		                        final Object menuPopupHelper = field.get ( popup ) ;
		                        final Class<?> setForceIcons = Class.forName ( menuPopupHelper.getClass().getName() ) ;
		                        final Method setForceIcon = setForceIcons.getMethod ( "setForceShowIcon", boolean.class ) ;
		                        setForceIcon.invoke ( menuPopupHelper, true ) ;
		                        break;
		                    }
		                }
		            } catch ( final Exception mainEx ) {
		            	AppLog.logException ( mainEx ) ;
		            }
		            popup.getMenuInflater().inflate ( R.menu.attach_file_messages_menu, popup.getMenu() ) ;
					TextScaler.scaleMenuTitles ( popup.getMenu(), HomepageEditController.this.activity ) ;
		            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		                @Override
		                public boolean onMenuItemClick(MenuItem item) {
		                    if ( item != null ) {
		                    	final int itemId = item.getItemId() ;
		                    	if ( itemId == R.id.action_camera_attach ) {
		                    		HomepageEditController.this.openCameraPicker ( ) ;
		                    	} else if ( ( itemId == R.id.action_gallery_attach ) && SessionManager.isSdkAtLeast ( Build.VERSION_CODES.JELLY_BEAN ) ) {
		                    		if ( ContextCompat.checkSelfPermission ( HomepageEditController.this.activity,
		                    			Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
		                    			AppLog.logInfo ( CLASS_TAG, "need get permissions" ) ;
		                    			ActivityCompat.requestPermissions ( HomepageEditController.this.activity,
		                    				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 21 ) ;
		                    		} else {
		                    			HomepageEditController.this.openGalleryPicker ( ) ;
		                    		}
		                    	}
		                    }
		                    return true ;
		                }
		            } ) ;
		            popup.show() ;
				}
        	} ;

        	this.attachLayout.setOnClickListener ( attachLinstener ) ;
            this.attachTitleView.setOnClickListener ( attachLinstener ) ;
        }

		if ( ( this.bgPreviewLayout != null )
			&& ( this.bgClearView != null ) ) {
			this.bgPreviewLayout.setVisibility ( View.GONE ) ;

        	// Drops both the picked and the cached background, hides the preview and reloads, so
        	// prepareBackground falls back to the pending URI or the app_bg resource.
        	final OnClickListener clearListener = new OnClickListener() {
				@Override
				public void onClick ( final View v ) {
					HomepageEditController.this.backgroundDrawable = null ;
					HomepageEditController.this.loadedBackground = null ;
					HomepageEditController.this.updateBackgroundVisibility() ;
					loadBackground() ;
				}
			} ;
			this.bgClearView.setOnClickListener ( clearListener ) ;
		}

        if ( this.textColorLayout != null )
        {
            if ( this.textColorTitleView != null )
            {
            	TextScaler.applyDefaultStyle ( this.textColorTitleView, this.activity ) ;

        		// Seeds the picker with colorTitleView's current colour and applies only callbacks
        		// with request id 0. Nothing happens when colorTitleView is not bound.
        		final OnClickListener textColorLinstener = new OnClickListener() {
    				@Override
    				public void onClick ( final View view )
    				{
    					if ( HomepageEditController.this.colorTitleView != null )
    					{
    						final int color = HomepageEditController.this.colorTitleView.getCurrentTextColor() ;
    						ColorPickerDialog.showDialog ( HomepageEditController.this.activity, color,
    							new ColorPickerDialog.ColorCallback() {
        							@Override
        							public void onColorPicked ( final int requestId, final int color ) {
        								if ( requestId != 0 )
        									return ;
        								HomepageEditController.this.textColor = color ;
        								applyTextColor ( ) ;
        							}

    					} ) ;
    					}
    				}
            	} ;

            	this.textColorLayout.setOnClickListener ( textColorLinstener ) ;
        		this.textColorTitleView.setOnClickListener ( textColorLinstener ) ;
            }
        }

        if ( this.colorTitleView != null )
        {
    		TextScaler.applyDefaultStyle ( this.colorTitleView, this.activity ) ;
            this.colorTitleView.setTextColor ( blackColor ) ;
        }

        if ( ( this.addUrlLayout != null )
        		&& ( this.addUrlTitleView != null ) )
        {
        	// Appends a blank row at the end and scrolls to the add-link view below the rows.
        	final OnClickListener addUrlListener = new OnClickListener() {
				@Override
				public void onClick ( final View view )
				{
					HomepageEditController.this.addUrlRow ( null, true ) ;
					ScrollHelper.scrollTo ( HomepageEditController.this.scrollView,
						HomepageEditController.this.addUrlView ) ;
				}
        	} ;

        	this.addUrlLayout.setOnClickListener ( addUrlListener ) ;
    		TextScaler.setMediumTextSize ( this.addUrlTitleView ) ;
            this.addUrlTitleView.setOnClickListener ( addUrlListener ) ;
        }
    }

    /**
     * The custom URL input is visible only while its radio is checked. The service section is
     * visible only while its radio is checked and at least one service is loaded.
     */
    private void updateUrlVisibility ( )
    {
    	boolean isCustomChecked = false ;
    	if ( this.customUrlRadio != null )
    		isCustomChecked = this.customUrlRadio.isChecked() ;
    	boolean isServiceChecked = false ;
		if ( ( this.serviceRadio != null ) && ( this.services.size() > 0 ) )
			isServiceChecked = this.serviceRadio.isChecked() ;

		if ( this.customUrlLayout != null ) {
			this.customUrlLayout.setVisibility ( isCustomChecked ? View.VISIBLE : View.GONE ) ;
		}
		if ( this.urlLayout != null ) {
			this.urlLayout.setVisibility ( isServiceChecked ? View.VISIBLE : View.GONE ) ;
		}
    }

	/**
	 * The preview row follows backgroundDrawable: visible only while the user has picked an image.
	 */
	private void updateBackgroundVisibility ( ) {
		if ( this.bgPreviewLayout != null )
			this.bgPreviewLayout.setVisibility ( ( this.backgroundDrawable != null ) ? View.VISIBLE : View.GONE ) ;
	}


	/**
	 * Shows the start page section only while the custom box is checked, and the service radio
	 * only while services exist. When the box is unchecked and the spinner sits on disabled
	 * position 0, it moves the selection to SPECIAL_CHOICE_HOME.
	 */
	private void updateServiceVisibility ( )	{
		final boolean isCustomChecked = isCustomStartPageChecked() ;
		if ( this.startPageLayout != null )
			this.startPageLayout.setVisibility ( isCustomChecked ? View.VISIBLE : View.GONE ) ;

		if ( this.serviceRadio != null ) {
			final boolean isServiceChecked = ( this.services.size() > 0 ) ;
			this.serviceRadio.setVisibility ( isServiceChecked ? View.VISIBLE : View.GONE ) ;
		}

		if ( ( this.startPageSpinner != null ) && ( ! isCustomChecked ) && ( this.startPageSpinner.getSelectedItemPosition() == SPECIAL_CHOICE_CUSTOM_URL ) ) {
			this.startPageSpinner.setSelection ( SPECIAL_CHOICE_HOME ) ;
		}
	}

	/**
	 * Builds the scroll view background off the UI thread and applies it in onPostExecute, caching
	 * it as the owner's loadedBackground. Progress starts in onPreExecute and ends in a finally
	 * block.
	 */
	public static class LoadBackgroundTask extends BaseTask
	{
	    private HomepageEditController owner = null ;
		private Drawable background = null ;

        public LoadBackgroundTask ( final HomepageEditController owner )
	    {
	        this.owner = owner ;
	    }

		/**
		 * Picks the first available source: the cached loadedBackground as is, then the picked
		 * drawable, then a bitmap decoded from pendingBackgroundUri, then the app_bg resource. A
		 * newly chosen drawable is constrained to a square bound whose side is the display's
		 * longer side; a 1080 by 1920 display gives a 1920 by 1920 bound.
		 */
		private void prepareBackground ( ) {

			this.background = this.owner.loadedBackground ;

			if ( this.background == null ) {
				Drawable drawable = this.owner.backgroundDrawable ;
				if ( drawable == null ) {
					if ( this.owner.pendingBackgroundUri != null ) {
						Bitmap bitmap =
							BitmapLoader.loadBitmap ( null, this.owner.pendingBackgroundUri ) ;
						if ( bitmap != null ) {
			        		drawable = new BitmapDrawable ( this.owner.activity.getResources(), bitmap ) ;
						}
					}
					if ( drawable == null ) {
						drawable = ImageUtils.getDrawable ( this.owner.activity, R.drawable.app_bg ) ;
					}
				}

				Point displaySize = DisplayUtils.getActivityDisplaySize ( this.owner.activity ) ;

				int maxSide = Math.max ( displaySize.x, displaySize.y ) ;
				this.background = ImageUtils.constrainDrawableBySize ( drawable,
					maxSide, maxSide ) ;
			}
		}

		@Override
		public boolean		isAttached	()
		{
			final boolean result = ( this.owner != null ) && BaseActivity.isAlive ( this.owner.activity ) ;
			return result ;
		}

		@Override
		protected Void doInBackground ( final Void ... params )
		{
            if ( ! isAttached() )
                return null ;

			prepareBackground() ;

			return null ;
		}

		@Override
		protected void onPostExecute( final Void arg0 )
		{
			try {
	            // Returning inside the try still runs the finally block, so the progress started
	            // in onPreExecute always ends.
	            if ( ! isAttached() )
	                return ;

	            if ( this.owner.scrollView != null ) {
					DrawableUtils.setBackgroundDrawable ( this.owner.scrollView, this.background ) ;
	            }

				// Cached, so the next task returns this drawable unless a caller nulls
				// loadedBackground first.
				this.owner.loadedBackground = this.background ;

			} finally {
				ListenerRegistry.endProgress() ;
			}
		}

		@Override
		protected void onPreExecute () {
		    ListenerRegistry.startProgress ( "Загрузка фона", null ) ;
			this.background = null ;
		}
	}

	/**
	 * Starts a new task on every call; callers null loadedBackground beforehand when the image has
	 * to be rebuilt.
	 */
	private void loadBackground ( ) {
		new LoadBackgroundTask( this ).execute() ;
	}

	/**
	 * Puts the form back to defaults: boxes unchecked, empty texts, preview hidden, background
	 * reloaded, one blank link row and the start page on home. It runs only while hasChanges is
	 * false and then sets it, so only the first call has an effect. updating silences the
	 * listeners, and the finally block clears it even if a step throws.
	 */
	private void resetForm ( )
	{
		if ( this.hasChanges )
			return ;

		this.updating = true ;
		try	{

			this.pendingBackgroundUri = "" ;
			if ( this.checkBoxFirst != null )
				this.checkBoxFirst.setChecked ( false ) ;
			if ( this.checkBoxSecond != null )
				this.checkBoxSecond.setChecked ( false ) ;
			if ( this.customStartPageCheck != null )
				this.customStartPageCheck.setChecked ( false ) ;
			if ( this.customStartPageCheck != null )
				this.customStartPageCheck.setChecked ( false ) ;

			updateUrlVisibility ( ) ;

			if ( this.captionEdit != null )
			{
				this.captionEdit.setTextColor ( blackColor ) ;
				this.captionEdit.setText ( Html.fromHtml ( "" ) ) ;
			}
			if ( this.valueEdit != null )
			{
				this.valueEdit.setTextColor ( blackColor ) ;
				this.valueEdit.setText ( "" ) ;
			}

	        if ( this.bgPreviewLayout != null )
	        	this.bgPreviewLayout.setVisibility ( View.GONE ) ;

	        applyTextColor ( ) ;

			// loadedBackground is not cleared here, so an already cached background is reapplied
			// without rebuilding.
			loadBackground ( ) ;

			if ( this.urlsContainer != null )
				this.urlsContainer.removeAllViews() ;
			// A null entry with scroll2View true is the only null form addUrlRow accepts; it gives
			// the blank row.
			addUrlRow ( null, true ) ;

			updateUrlVisibility ( ) ;

			if ( this.startPageSpinner != null ) {
				this.startPageSpinner.setSelection ( SPECIAL_CHOICE_HOME ) ;
			}

			// Runs after the box was unchecked, so the start page section is hidden and position 0
			// is avoided.
			updateServiceVisibility ( ) ;

			this.hasChanges = true ;
		} finally {
			this.updating = false ;
		}
	}

	/**
	 * Takes the row from the button's tag. Direction -1 asks for confirmation and removes the row
	 * on choice 2. Directions 0 and 1 move the row one place by removing and re-adding it. With
	 * rows A, B, C, moving B down gives index 1 to 2: removing B leaves A, C, and adding at 2
	 * gives A, C, B. Moving past either end returns quietly. Bad input falls through to the
	 * warning at the end.
	 */
	private void moveUrlRow ( final View btnView, final int direction )
	{
		String warnMsg = null ;

		if ( this.urlsContainer == null )
		{
			warnMsg = "moveUrlView ! no urls layout" ;
		}
		else if ( btnView == null )
		{
			warnMsg = "moveUrlView ! no btnView" ;
		}
		else
		{

			final Object tag = btnView.getTag() ;
			if ( ( tag == null ) || ! ( tag instanceof View ) )
			{
				warnMsg = "moveUrlView ! wrong tag" ;
			}
			else
			{
				final View movingView = ( View ) tag ;

				if ( direction == -1 )
				{
					final ComplaintDialogButton dialog = new ComplaintDialogButton (
						"Стартовая страница", "Удалить ссылку?",
						2,
                        -3 ) ;

					DialogActivity.showDialog ( HomepageEditController.this.activity, dialog, new ComplaintDialogButton.ChoiceListener() {
						@Override
						public void onChoiceSelected ( final ComplaintDialogButton dialog, final int choice ) {
							if ( choice == 2 ) {
				                // The index is looked up again when the choice arrives, because
				                // rows may have moved or been removed while the dialog was open.
				                final int idx = HomepageEditController.this.urlsContainer.indexOfChild ( movingView ) ;
				                if ( idx >= 0 ) {
				                	HomepageEditController.this.urlsContainer.removeView ( movingView ) ;
				                    // Moves focus to the add-link view so it does not stay on the
				                    // removed row.
				                    if ( HomepageEditController.this.addUrlView != null )
				                    	HomepageEditController.this.addUrlView.requestFocus() ;
				                } else {
				                	AppLog.logWarning ( CLASS_TAG, "moveUrlView ! no delete child" ) ;
				                }
							}
						}
					}, false ) ;

					return ;

				}	else if ( ( direction == 0 ) || ( direction == 1 ) ) {
					final int idx = this.urlsContainer.indexOfChild ( movingView ) ;
					if ( idx >= 0 ) {
						final int newIdx = idx + ( ( direction == 0 ) ? -1 : 1 ) ;
						if ( ( newIdx < 0 ) || ( newIdx >= this.urlsContainer.getChildCount() ) )
							return ;

						this.urlsContainer.removeView ( movingView ) ;
						this.urlsContainer.addView ( movingView, newIdx ) ;

						return ;
					}	else {
						warnMsg = "moveUrlView ! no child to move" ;
					}
				}	else {
					warnMsg = "moveUrlView ! wrong direction = " + direction ;
				}
			}
		}

		// Reached only on the invalid-input paths; the successful paths have already returned.
		AppLog.logWarning ( CLASS_TAG, warnMsg ) ;
	}

	private void	openCameraPicker ( ) {
		CameraUtils.openCameraForActivity ( this.activity, CLASS_TAG, "Настройка" ) ;
	}

	/**
	 * Request code 115, which getResultCode maps to 1, a single-image result.
	 */
	private void	openGalleryPicker	()	{
		CameraUtils.openGalleryActivityOptions ( this.activity, HomepageEditController.ACTIONCODE_REQUEST_SELECT_FILE,
			CLASS_TAG, false ) ;
	}

	/**
	 * Remembers the selected service, loads a fresh list, then on the UI thread swaps the list
	 * contents, notifies the adapter and reselects the same service by indexOf, which depends on
	 * Element equality. When it is gone, position 0 is selected.
	 */
	private void refreshServices ( )
	{
		Element selectedService = null ;
		if ( this.servicesSpinner != null )
		{
			int idx = this.servicesSpinner.getSelectedItemPosition() ;
			if ( ( idx >= 0 ) && ( idx < this.services.size() ) )
				selectedService = this.services.get ( idx ) ;
		}

		final ArrayList<Element> newServices = loadServices ( ) ;

		final Element previousService = selectedService ;
        BaseActivity.runOnUi(this.activity, new Runnable() {

            @Override
            public void run() {

        		HomepageEditController.this.services.clear() ;
        		HomepageEditController.this.services.addAll( newServices ) ;

        		if ( HomepageEditController.this.servicesAdapter != null )
        			HomepageEditController.this.servicesAdapter.notifyDataSetChanged() ;

        		updateUrlVisibility() ;

				int idx = previousService != null ? HomepageEditController.this.services.indexOf ( previousService ) : -1 ;
				if ( idx < 0 )
					idx = 0 ;

				if ( HomepageEditController.this.servicesSpinner != null )
					HomepageEditController.this.servicesSpinner.setSelection ( idx ) ;
            }
        });
	}

    /**
     * Returns the children that Element.appsByElement lists for the parent element, only when
     * SectionSeeder.isUnassignedType is true; otherwise, or when nothing is found, the list is
     * empty. The children come from a HashSet, so their order is not fixed between loads.
     */
    private ArrayList<Element> loadServices() {
        final ArrayList<Element> result = new ArrayList<Element>() ;
        if ( SectionSeeder.isUnassignedType()) {
            final Element parent = Element.elementFromId ( "" ) ;

            if ( ( parent != null ) && ( Element.appsByElement != null ) ) {
                final HashSet<Element> children = Element.appsByElement.get(parent) ;
                if ( children != null )
                    result.addAll(children) ;
            }
        }
        return result ;
    }

    /**
     * Returns true only when the caller may finish right away. It returns false while a save runs
     * (with a toast), when validation fails, or once the confirmation dialog is shown. In the
     * dialog, choice 2 starts SaveHomepageTask with reopenOnError true, choice -3 finishes without
     * saving, and any other choice, -1 included, keeps the page open.
     */
    public boolean	saveSettings ( )
	{
		if ( this.saving )
		{
			Toast.makeText ( this.activity, "Идет отправка данных", Toast.LENGTH_LONG ).show() ;
			return false ;
		}

		if ( ! validateForm() )
			return false ;

		final HashMap<String, Object> settings = collectSettings() ;

		if ( ( settings == null ) || ( settings.size() == 0 ) )
			return true ;

		final ComplaintDialogButton dialog = new ComplaintDialogButton ( "Настройка",
				"Вы собираетесь покинуть страницу настроек.\r\nСохранить изменения?",
				2,
                -3,
                -1 ) ;

		DialogActivity.showDialog ( this.activity, dialog, new ComplaintDialogButton.ChoiceListener() {
			@Override
			public void onChoiceSelected ( final ComplaintDialogButton dialog, final int choice )
			{
				switch ( choice )
				{
				    case 2 :
				    	new SaveHomepageTask ( HomepageEditController.this, settings, true ).execute() ;
				    	return ;
				    case -3 :
				    	HomepageEditController.this.finishActivity ( ) ;
				}
			}
		}, false ) ;

		return false ;
	}

	public boolean handleMessage ( final Message message )
	{
		// 3 refreshes the service list, 86 reloads the background for the pending image uri
		final int what = message.what ;
		if ( what == 3 ) {
			refreshServices ( ) ;
		} else if ( what == 86 ) {
			final Object obj = message.obj ;
			if ( obj instanceof String ) {
				final String uri = ( String ) obj ;
				// Reloads only for the pending URI and only while no image has been picked, since
				// a picked image comes first in prepareBackground anyway. The method always
				// returns false.
				if ( uri.equals ( this.pendingBackgroundUri ) && ( this.backgroundDrawable == null ) ) {
					this.loadedBackground = null ;
					loadBackground ( ) ;
				}
			}
		}
		return false ;
	}

	/**
	 * Ignores results that getResultCode does not map to a positive code. It loads the returned
	 * image URIs, keeps only the first one, decodes it into backgroundDrawable and reloads the
	 * background. A decode failure is logged and leaves any earlier pick in place, but the reload
	 * and the preview update still run.
	 */
	public void onActivityResult ( final int requestCode, final int resultCode, final Intent data )
	{
		final int code = getResultCode ( requestCode, resultCode ) ;
		if ( code <= 0 )
			return ;

		Uri bgUri = null ;
		String bgUriType = null ;
		final LinkedHashMap<Object, String> urisMap = new LinkedHashMap<Object, String>() ;
		// Code 2 (request 12) allows multiple selection, but the loop below keeps only the first
		// image; LinkedHashMap keeps the order the URIs were added.
		final boolean multiSelection = code == 2 ;
		String error = ImageResults.errorMessage ( ImageResults.loadImageUris ( this.activity, urisMap, data, multiSelection, 12 ) ) ;
		// An empty error text means the URIs were loaded.
		if ( error.length() == 0 ) {
			for ( final Map.Entry<Object, String> imgEntry : urisMap.entrySet() ) {
				final Uri uri = ( Uri ) imgEntry.getKey() ;
				final String type = imgEntry.getValue();
				bgUri = uri ;
				bgUriType = type ;
				break ;
			}
			if ( ( bgUri == null ) || ( bgUriType == null ) )
				error = "Не удалось получить изображение" ;
		}

		if ( error.length() > 0 )
			Toast.makeText ( this.activity, error, Toast.LENGTH_LONG ).show() ;
		else {
			try {
				final Bitmap bitmap = BitmapFactory.decodeStream ( this.activity.getContentResolver().openInputStream( bgUri ) ) ;
				if ( bitmap != null ) {
	        		this.backgroundDrawable = new BitmapDrawable ( this.activity.getResources(), bitmap ) ;
				}
            } catch ( final Exception e ) {
                AppLog.logException( e ) ;
                AppLog.logError( CLASS_TAG, String.format ( "error when loading bgdrawable, uri=%s, type=%s",
                	( bgUri == null ) ? "(null)" : bgUri.toString(), TextUtils2.defaultIfNull ( bgUriType, "(null)" ) ) ) ;
            }


    		// The cache is cleared so prepareBackground rebuilds from the new drawable instead of
    		// reusing the old one.
    		this.loadedBackground = null ;
			loadBackground() ;
	        updateBackgroundVisibility() ;
		}
	}

	/**
	 * Finishes directly only when saveSettings says so; otherwise the dialog or the save task
	 * finishes the activity later.
	 */
	public void onBackPressed ( ) {
		if ( saveSettings ( ) ) {
			finishActivity ( ) ;
		}
	}

	public void onResume ( ) {
	}

	/**
	 * Request code 21 matches the gallery menu item's permission request. The permission is
	 * checked again with checkSelfPermission; grantResults is not read.
	 */
	public void onRequestPermissionsResult ( final int requestCode, final String[] permissions, final int[] grantResults )
	{
		AppLog.logInfo(CLASS_TAG, "onRequestPermissionsResult");
		if (requestCode == 21 )
		{
			AppLog.logInfo(CLASS_TAG, "onRequestPermissionsResult code is ok");
			if ( SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN) )
			{
				if ( ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE) ==
					PackageManager.PERMISSION_GRANTED )
				{
					openGalleryPicker() ;
				}
				else
				{
					AppLog.logWarning(CLASS_TAG, "onRequestPermissionsResult ! permission denied !");
					Toast.makeText(this.activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show() ;
				}
			}
		}
	}

	/**
	 * Public entry to resetForm; only the first call has an effect.
	 */
	public void reset ( )
	{
		resetForm ( ) ;
	}

	/**
	 * Maps a result to 1 for request 115 and 2 for request 12, and to -1 for any other request or
	 * for a result other than RESULT_OK. For example, a cancelled pick gives -1, and
	 * onActivityResult returns.
	 */
	public int getResultCode ( final int requestCode, final int resultCode )
	{
	    switch ( resultCode ) {
            case Activity.RESULT_OK:
            	if ( requestCode == ACTIONCODE_REQUEST_SELECT_FILE )
            		return 1 ;
            	else if ( requestCode == ACTIONCODE_REQUEST_SELECT_ATTACH_PICTURE )
            		return 2 ;
            	return -1 ;
            default:
                break ;
        }

		return -1 ;
	}

	/** After a rotation the form is laid out again for the new width. */
	public void onConfigurationChanged() {
		if ( this.scrollView != null ) {
			this.scrollView.requestLayout();
			this.scrollView.invalidate();
		}
	}

	/**
	 * Builds the same map saveSettings would send and reports whether it has any entries.
	 */
	public boolean hasUnsavedChanges() {
		final HashMap<String, Object> settings = collectSettings() ;
		return ( settings != null ) && ( settings.size() > 0 ) ;
	}

	/**
	 * Stores the activity and every view the controller works on, then runs setupViews. The other
	 * methods read these fields, so this must be called first.
	 */
	public void bindViews(BaseActivity activity, ScrollView scrollView, LinearLayout headerLayout, LinearLayout iconLayout, ImageView iconView, TextView titleView, LinearLayout captionRow, EditText captionEdit, LinearLayout captionTitleRow, TextView captionTitleView, LinearLayout valueRow, EditText valueEdit, LinearLayout checksLayout, CheckBox checkBoxFirst, CheckBox checkBoxSecond, CheckBox customStartPageCheck, LinearLayout startPageLayout, TextView startPageTitleView, RadioGroup startPageGroup, RadioButton startPageRadio, RadioButton customUrlRadio, LinearLayout customUrlLayout, TextView customUrlTitleView, LinearLayout customUrlInputLayout, EditText customUrlEdit, RadioButton serviceRadio, LinearLayout urlLayout, TextView urlTitleView, LinearLayout servicesLayout, Spinner servicesSpinner, ImageView servicesArrowView, LinearLayout bgLayout, TextView bgTitleView, LinearLayout sectionLayout, Spinner startPageSpinner, ImageView startPageArrowView, LinearLayout moreLayout, TextView moreTitleView, LinearLayout attachLayout, TextView attachTitleView, LinearLayout bgPreviewLayout, ImageView bgClearView, LinearLayout colorLayout, TextView colorTitleView, LinearLayout textColorLayout, TextView textColorTitleView, LinearLayout urlsContainer, LinearLayout addUrlView, LinearLayout addUrlLayout, TextView addUrlTitleView) {
		this.activity = activity;

		this.scrollView = scrollView;
		this.headerLayout = headerLayout;
		this.iconLayout = iconLayout;
		this.iconView = iconView;
		this.titleView = titleView;
		this.captionRow = captionRow;
		this.captionEdit = captionEdit;
		this.captionTitleRow = captionTitleRow;
		this.captionTitleView = captionTitleView;
		this.valueRow = valueRow;
		this.valueEdit = valueEdit;
		this.checksLayout = checksLayout;
		this.checkBoxFirst = checkBoxFirst;
		this.checkBoxSecond = checkBoxSecond;
		this.customStartPageCheck = customStartPageCheck;
		this.startPageLayout = startPageLayout;
		this.startPageTitleView = startPageTitleView;
		this.startPageGroup = startPageGroup;
		this.startPageRadio = startPageRadio;
		this.customUrlRadio = customUrlRadio;
		this.customUrlLayout = customUrlLayout;
		this.customUrlTitleView = customUrlTitleView;
		this.customUrlInputLayout = customUrlInputLayout;
		this.customUrlEdit = customUrlEdit;
		this.serviceRadio = serviceRadio;
		this.urlLayout = urlLayout;
		this.urlTitleView = urlTitleView;
		this.servicesLayout = servicesLayout;
		this.servicesSpinner = servicesSpinner;
		this.servicesArrowView = servicesArrowView;
		this.bgLayout = bgLayout;
		this.bgTitleView = bgTitleView;
		this.sectionLayout = sectionLayout;
		this.startPageSpinner = startPageSpinner;
		this.startPageArrowView = startPageArrowView;
		this.moreLayout = moreLayout;
		this.moreTitleView = moreTitleView;
		this.attachLayout = attachLayout;
		this.attachTitleView = attachTitleView;
		this.bgPreviewLayout = bgPreviewLayout;
		this.bgClearView = bgClearView;
		this.colorLayout = colorLayout;
		this.colorTitleView = colorTitleView;
		this.textColorLayout = textColorLayout;
		this.textColorTitleView = textColorTitleView;
		this.urlsContainer = urlsContainer;
		this.addUrlView = addUrlView;
		this.addUrlLayout = addUrlLayout;
		this.addUrlTitleView = addUrlTitleView;

		// Runs last, after every field has been assigned, because setupViews reads all of them.
		this.setupViews();
	}
}
