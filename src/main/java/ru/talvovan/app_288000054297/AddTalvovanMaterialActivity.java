/*
 * Builds a form for posting material to one element, chosen by category and element ids in the
 * starting intent, and hands every form widget and action bar widget to one MaterialComposer
 * controller. onCreate resolves the element, looks up the views, creates the controller and passes
 * all views in a single bindViews call whose argument order must match the controller's
 * parameters. Afterwards the activity mostly forwards unhandled messages, activity results and
 * permission results to the controller. Each forwarder logs a null reference through
 * SessionManager when the controller is absent. invalidateActionBar builds the custom bar once and
 * refreshes the controller on every call.
 */
package ru.talvovan.app_288000054297;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.contacts.FontSettingsPanel;
import app.contacts.MaterialComposer;

import app.model.Element;
import app.model.ElementFactory;

import app.session.SessionManager;

import app.ui.ImageUtils;
import app.ui.BundleUtils;
import app.ui.ViewUtils;

/**
 * Holds no form state of its own; the controller field is the only state, set once in onCreate and
 * read by every forwarding method, so any of those methods running before onCreate takes the
 * logging branch.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {

	// die Kontroller der Vertretung dieser Aktivity
	private MaterialComposer representationController;


	// ************ Vorbereiteter cod der Seite ****************

	// invalidiert den ActionBar
	@Override
	public void invalidateActionBar(){
	// call base
		super.invalidateActionBar();
	// formen den ActionBar und anzeigen
		if(!isActionBarInitialized()){
			// All three containers must exist before the custom bar is built. If any is null,
			// building is skipped, yet the flag is still set below, so later calls do not try to
			// build again.
			if(defaultActionBarView!=null && this.customActionBarLayout!=null && actionBarView!=null){
			// unsichtbar machen
				defaultActionBarView.setVisibility(View.GONE);
			// cleaning
				this.customActionBarLayout.removeAllViews();
			// get layout
				final View l = BaseActivity.inflaterFor(this).inflate(R.layout.msg_form_action_bar_layout, null);
			// view
				final LinearLayout linearLayoutClickable = (LinearLayout)l.findViewById(
					R.id.AppBarUserClickableLayout);
				// Only the two hint containers are null-checked further down; the other looked-up
				// views are used directly, so the inflated layout must contain their ids.
				final LinearLayout leftUserNameHint = (LinearLayout)l.findViewById(
					R.id.AppBarUserLeftLayout);
				final LinearLayout rightUserNameHint = (LinearLayout)l.findViewById(
					R.id.AppBarUserRightLayout);
				// The back button stays hidden. It still gets the menu dots icon below, so making
				// it visible elsewhere would show that icon rather than a back arrow.
				final ImageButton BackBtn = (ImageButton)l.findViewById(R.id.AppBarBackBtn);
				BackBtn.setVisibility(View.GONE);
				// The drawable is resolved from a string reference through ImageUtils rather than
				// from a generated resource id.
				final Drawable icon = ImageUtils.getDrawableByRef("@drawable;vmg_menu_dots_icon");
				BackBtn.setImageDrawable(icon);
			// apply vars
				final ImageView userPhoto = (ImageView)l.findViewById(R.id.AppBarUserPhoto);
				// These four image views and the two text views below are not configured here;
				// they go to the controller in bindActionBar, which fills them.
				final ImageView userStatus = (ImageView)l.findViewById(R.id.AppBarUserStatus);
				final ImageView userAlarm = (ImageView)l.findViewById(R.id.AppBarUserAlarmAnimation);
				final ImageView userTyping = (ImageView)l.findViewById(R.id.AppBarUserTypingAnimation);
				final TextView UserName = (TextView)l.findViewById(R.id.AppBarUserName);
					// The recursive typeface is applied first and the bold style is layered on the
					// resulting typeface next; swapping the two steps could let the recursive call
					// replace the bold face.
					ViewUtils.setTypefaceRecursive(UserName, this);
					// The name and status sizes come from FontSettingsPanel, so both follow the
					// same size settings used for contact names and organisation names.
					ViewUtils.setTextSize(UserName, FontSettingsPanel.getContactUserNameSize());
				UserName.setTypeface(UserName.getTypeface(), Typeface.BOLD);
				// Any click listener left on the name view from the inflated layout is dropped
				// here.
				UserName.setOnClickListener(null);
				final TextView UserExStatus = (TextView)l.findViewById(R.id.AppBarUserExStatus);
					ViewUtils.setTypefaceRecursive(UserExStatus, this);
					ViewUtils.setTextSize(UserExStatus, FontSettingsPanel.getContactOrgNameSize());
			// horizontal padding
				final int padL = ViewUtils.dpToPx(5.0f, this);
				final int padR = ViewUtils.dpToPx(5.0f, this);
				actionBarView.setPadding(padL, 0, padR, 0);
			// Left
				if(leftUserNameHint!=null){
					// The hint containers are hidden and stripped of listeners, but they are still
					// passed to the controller, which receives them even though they start out
					// gone.
					leftUserNameHint.setOnClickListener(null);
					leftUserNameHint.setVisibility(View.GONE);
				}
			// Right
				if(rightUserNameHint!=null){
					// Same treatment as the left hint: no listener and no visibility until the
					// controller decides otherwise.
					rightUserNameHint.setOnClickListener(null);
					rightUserNameHint.setVisibility(View.GONE);
				}
			// add
				this.customActionBarLayout.addView(l);
			// make visible
				this.customActionBarLayout.setVisibility(View.VISIBLE);
				// Centers the inflated bar vertically inside the custom container so it lines up
				// with the system bar height.
				this.customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL); // vertical center fix
				// Only left padding is applied here; right padding stays at zero on this
				// container.
				this.customActionBarLayout.setPadding(padL, 0, 0, 0);
			// init
				if(representationController!=null){
					// The first argument is passed as null. setActive(true) runs before
					// refreshIfActive so that the refresh following the bind sees an active
					// controller and draws the new widgets.
					representationController.bindActionBar(null, userPhoto, userStatus, userAlarm, userTyping,
						linearLayoutClickable, leftUserNameHint, rightUserNameHint, UserName, UserExStatus);
				// activate contact
					representationController.setActive(true);
				// redraw
					representationController.refreshIfActive(); // refresh
				}else{
				// log
					SessionManager.logNullReference("addTalvovanMaterialRepresentationController",
						"abma.invalidateActionBarForActivity - init");
				}
			}
			// Set whether or not the bar was built, which turns every later call into
			// refresh-only.
			this.setActionBarInitialized(true);
		}
	// redraw
		if(representationController!=null){
			// Runs on every invalidation, not only the first, so data changes reach the action bar
			// widgets on each call.
			representationController.refreshIfActive(); // refresh
		}else{
		// log
			SessionManager.logNullReference("addTalvovanMaterialRepresentationController",
				"abma.invalidateActionBarForActivity - invalidate");
		}
	// force re-layout and redraw
		if(this.customActionBarLayout!=null){
			// requestLayout re-measures the bar after widgets may have changed size; invalidate
			// then forces a redraw of the current frame.
			this.customActionBarLayout.requestLayout();
			this.customActionBarLayout.invalidate();
		}
	}

	// procedure of input message to message queue
	@Override
	public boolean handleMessage(final Message msg){
	// handled
		if(super.handleMessage(msg)){
		// was handled
			return true;
		}else{
			// The controller's answer becomes this method's result, so a message neither side
			// handles returns false.
			if(representationController!=null){
				return representationController.handleMessage(msg);
			}else{
			// log
				SessionManager.logNullReference("addTalvovanMaterialRepresentationController",
					"AddTalvovanMaterialActivity.handleMessage");
				// No controller means the message stays unhandled; the null reference is logged
				// instead.
				return false;
			}
		}
	}

	// forwards activity results to the controller
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		// The base class receives the result first, then the same request code, result code and
		// data are passed unchanged to the controller.
		super.onActivityResult(requestCode, resultCode, data);
		if(representationController!=null){
			representationController.onActivityResult(requestCode, resultCode, data);
		}else{
		// log
			SessionManager.logNullReference("addTalvovanMaterialRepresentationController", "onActivityResult");
		}
	}

	// on click listener
	@Override
	public void onClick(View v){
	}

	// on create invoke
	@Override
	protected void onCreate(final Bundle savedInstanceState){
		// Base setup must run before the intent is read and the content view is set.
		super.onCreate(savedInstanceState);

	// структура
		Element ele = null;
		// Both ids default to -1 when missing. For example, an intent with an element id of 7 but
		// no category id yields ctId -1, the check fails and the element stays null.
		final Intent startIntent = this.getIntent();
		if(startIntent!=null){
		// read cod
			final int ctId = BundleUtils.getInt(startIntent, "ELEMENT_TO_POST_CAT_ID", -1);
			final int elId = BundleUtils.getInt(startIntent, "ELEMENT_TO_POST_EL_ID", -1);
			// Only strictly positive ids trigger a lookup; zero counts as absent just like the
			// default -1.
			if(ctId>0 && elId>0){
			// read cod
				ele = ElementFactory.findElement(elId, ctId);
			}
		}
		// When no element was found, either because the ids were invalid or because the lookup
		// returned null, a long toast is shown and the activity is asked to finish.
		if(ele==null){
		// hardcoded message
			Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
			// close
			this.finish();
		}

		// The layout must be set before any findViewById call below, or every lookup would return
		// null.
		this.setContentView(R.layout.activity_add_talvovan_material);

	// outer layout
		final ScrollView activityAddTalvovanMaterialScrollView = (ScrollView)this
				.findViewById(R.id.activityAddTalvovanMaterialScrollView);
		// The views are looked up in the same numbered section order used by the form layout and
		// by the bindViews argument list.
		final LinearLayout activityAddTalvovanMaterialTotalLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
	// 00. Тип
		final LinearLayout activityAddTalvovanMaterialTypeLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
		final LinearLayout activityAddTalvovanMaterialTypeCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
		final TextView activityAddTalvovanMaterialTypeCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
				// Every caption, radio button, check box, edit text and button label gets the
				// medium text size; layouts, the spinner and image views are left as inflated.
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialTypeCaptionTextView);
		// The radio group holds three material types; which one is checked is left to the layout
		// and the controller.
		final RadioGroup activityAddTalvovanMaterialTypeRadioGroup = (RadioGroup)this
				.findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
		final RadioButton activityAddTalvovanMaterialTypeNews = (RadioButton)this
				.findViewById(R.id.activityAddTalvovanMaterialTypeNews);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialTypeNews);
		final RadioButton activityAddTalvovanMaterialTypePressRelease = (RadioButton)this
				.findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialTypePressRelease);
		final RadioButton activityAddTalvovanMaterialTypeArticle = (RadioButton)this
				.findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialTypeArticle);
	// 10. Заголовок
		final LinearLayout activityAddTalvovanMaterialTitleLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
		final LinearLayout activityAddTalvovanMaterialTitleCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
		final TextView activityAddTalvovanMaterialTitleCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialTitleCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialTitleEditTextLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
		// The title edit text is only sized here; its content and validation belong to the
		// controller.
		final EditText activityAddTalvovanMaterialTitleEditText = (EditText)this
				.findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialTitleEditText);
	// 15. доп настройки
		final LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
		final LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
		final LinearLayout activityAddTalvovanMaterialCustomOptionsLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
		final LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
		// The top option check box and its hint text below are both passed to the controller,
		// which can relate the hint to the box state.
		final CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox = (CheckBox)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialCustomOptionTopCheckBox);
		final TextView activityAddTalvovanMaterialCustomOptionTopHintText = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialCustomOptionTopHintText);
		final LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
		// A second custom option check box shares the options container with the top option.
		final CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox = (CheckBox)this
				.findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
	// 20. Автор
		final LinearLayout activityAddTalvovanMaterialAuthorLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
		final LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
		final TextView activityAddTalvovanMaterialAuthorCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialAuthorCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
		final LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
		// The author spinner gets no adapter here; filling it is left to the controller after
		// binding.
		final Spinner activityAddTalvovanMaterialAuthorSpinner = (Spinner)this
				.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
		// The spinner image sits beside the spinner in the inner layout and is passed on without
		// any setup.
		final ImageView activityAddTalvovanMaterialAuthorSpinnerImg = (ImageView)this
				.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);
	// 25. Главное фото
		final LinearLayout activityAddTalvovanMaterialMainPhotoLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
		final LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
		final TextView activityAddTalvovanMaterialMainPhotoCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialMainPhotoCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
		// The add photo button is a layout rather than a Button, so clicks are handled by whoever
		// sets a listener on it, here the controller.
		final LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
		final TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
		final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
		final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
		final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
		// The preview image and its delete image are passed empty; the preview block is only
		// meaningful once a main photo has been chosen.
		final ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView = (ImageView)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
		final ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage = (ImageView)this
				.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);
	// 30. Текст сообщения
		final LinearLayout activityAddTalvovanMaterialMessageLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
		final LinearLayout activityAddTalvovanMaterialMessageCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
		final TextView activityAddTalvovanMaterialMessageCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialMessageCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialMessageEditTextLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
		// The message edit text receives the body of the material.
		final EditText activityAddTalvovanMaterialMessageEditText = (EditText)this
				.findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialMessageEditText);
	// 35. Очистить теги
		final LinearLayout activityAddTalvovanMaterialClearTagsLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
		final LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
		final LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
		// The clear tags check box is bound without a default; its initial state comes from the
		// layout.
		final CheckBox activityAddTalvovanMaterialClearTagsCheckBox = (CheckBox)this
				.findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialClearTagsCheckBox);
	// 40. Ссылка на источник
		final LinearLayout activityAddTalvovanMaterialSourceLinkLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
		final LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
		final TextView activityAddTalvovanMaterialSourceLinkCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialSourceLinkCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
		// The source link and source name fields below are two separate edit texts, each with its
		// own caption and wrapper layout.
		final EditText activityAddTalvovanMaterialSourceLinkEditText = (EditText)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialSourceLinkEditText);
	// 45. Наименование источника
		final LinearLayout activityAddTalvovanMaterialSourceNameLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
		final LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
		final TextView activityAddTalvovanMaterialSourceNameCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialSourceNameCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
		final EditText activityAddTalvovanMaterialSourceNameEditText = (EditText)this
				.findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialSourceNameEditText);
	// 50. Закрыть комментарии
		final LinearLayout activityAddTalvovanMaterialCloseCommentsLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
		final LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
		final LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
		// The close comments check box is bound like the clear tags one, with no listener set
		// here.
		final CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox = (CheckBox)this
				.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialCloseCommentsCheckBox);
	// 55. Время публикации
		final LinearLayout activityAddTalvovanMaterialPostTimeLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
		final LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
		final TextView activityAddTalvovanMaterialPostTimeCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialPostTimeCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
		final LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
		// Date and time are shown in two separate text views; the remove image next to them
		// belongs to the same values row.
		final TextView activityAddTalvovanMaterialPostTimeValuesDateTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialPostTimeValuesDateTextView);
		final TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialPostTimeValuesTimeTextView);
		// The remove image is bound alongside the date and time views so the controller can clear
		// a chosen publication time.
		final ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView = (ImageView)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
		final LinearLayout activityAddTalvovanMaterialPostTimeHintLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
		final LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
		final LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
		// The hint text for the publication time lives in its own hint block, separate from the
		// values row.
		final TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialPostTimeValuesTimeHintText);
	// 60. Вложения
		final LinearLayout activityAddTalvovanMaterialAttachmentsLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
		final LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
		final TextView activityAddTalvovanMaterialAttachmentsCaptionTextView = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialAttachmentsCaptionTextView);
		final LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
		final LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
		final TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
		// The names layout starts empty; it is the container where attachment names can be added
		// once attachments are picked.
		final LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
	// 65. Footer: действия
		final LinearLayout activityAddTalvovanMaterialCreateBtnLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
		// The add button layout and its label form the footer action that creates the post.
		final LinearLayout activityAddTalvovanMaterialAddBtnLayout = (LinearLayout)this
				.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
		final TextView activityAddTalvovanMaterialAddBtnLayoutText = (TextView)this
				.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
				ViewUtils.setMediumTextSize(activityAddTalvovanMaterialAddBtnLayoutText);

	// make controller
		representationController = new MaterialComposer(AddTalvovanMaterialActivity.this,
			ele, // element
			new MaterialComposer.ActionListener(){
			// requests the storage read permission
				@Override
				public void onAction(final int actionCode){
					// The action code doubles as the permission request code, so the answer
					// returns to onRequestPermissionsResult with the same code and the controller
					// can match it to the action it started.
					ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, actionCode);
				}
			});

	// initiate all views tr.kontroller
		representationController.bindViews(
		// field 0.0. Общий Блок тела
			activityAddTalvovanMaterialScrollView,
			activityAddTalvovanMaterialTotalLayout,
		// field 0.1. Тип
			activityAddTalvovanMaterialTypeLayout,
			activityAddTalvovanMaterialTypeCaptionLayout,
			activityAddTalvovanMaterialTypeCaptionTextView,
			activityAddTalvovanMaterialTypeRadioGroup,
			activityAddTalvovanMaterialTypeNews,
			activityAddTalvovanMaterialTypePressRelease,
			activityAddTalvovanMaterialTypeArticle,
		// field 1.0. Заголовок
			activityAddTalvovanMaterialTitleLayout,
			activityAddTalvovanMaterialTitleCaptionLayout,
			activityAddTalvovanMaterialTitleCaptionTextView,
			activityAddTalvovanMaterialTitleEditTextLayout,
			activityAddTalvovanMaterialTitleEditText,
		// field 1.1.5. допполнительные настройки
			activityAddTalvovanMaterialCustomOptionsTotalLayout,
			activityAddTalvovanMaterialCustomOptionsCaptionLayout,
			activityAddTalvovanMaterialCustomOptionsLayout,
			activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout,
			activityAddTalvovanMaterialCustomOptionTopCheckBox,
			activityAddTalvovanMaterialCustomOptionTopHintText,
			activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout,
			activityAddTalvovanMaterialCustomOptionVisibilityCheckBox,
		// field 2.0. Автор
			activityAddTalvovanMaterialAuthorLayout,
			activityAddTalvovanMaterialAuthorCaptionLayout,
			activityAddTalvovanMaterialAuthorCaptionTextView,
			activityAddTalvovanMaterialAuthorSpinnerOuterLayout,
			activityAddTalvovanMaterialAuthorSpinnerInnerLayout,
			activityAddTalvovanMaterialAuthorSpinner,
			activityAddTalvovanMaterialAuthorSpinnerImg,
		// field 2.1. Главное фото
			activityAddTalvovanMaterialMainPhotoLayout,
			activityAddTalvovanMaterialMainPhotoCaptionLayout,
			activityAddTalvovanMaterialMainPhotoCaptionTextView,
			activityAddTalvovanMaterialMainPhotoBtnLayout,
			activityAddTalvovanMaterialAddMainPhotoBtnLayout,
			activityAddTalvovanMaterialAddMainPhotoBtnLayoutText,
			activityAddTalvovanMaterialMainPhotoPreviewLayout,
			activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout,
			activityAddTalvovanMaterialMainPhotoPreviewImageLayout,
			activityAddTalvovanMaterialMainPhotoPreviewImageView,
			activityAddTalvovanMaterialMainPhotoPreviewDeleteImage,
		// field 3. Текст сообщенния
			activityAddTalvovanMaterialMessageLayout,
			activityAddTalvovanMaterialMessageCaptionLayout,
			activityAddTalvovanMaterialMessageCaptionTextView,
			activityAddTalvovanMaterialMessageEditTextLayout,
			activityAddTalvovanMaterialMessageEditText,
		// field 4. Очистить теги
			activityAddTalvovanMaterialClearTagsLayout,
			activityAddTalvovanMaterialClearTagsCaptionLayout,
			activityAddTalvovanMaterialClearTagsCheckBoxLayout,
			activityAddTalvovanMaterialClearTagsCheckBox,
		// field 5. Ссылка на источник
			activityAddTalvovanMaterialSourceLinkLayout,
			activityAddTalvovanMaterialSourceLinkCaptionLayout,
			activityAddTalvovanMaterialSourceLinkCaptionTextView,
			activityAddTalvovanMaterialSourceLinkEditTextLayout,
			activityAddTalvovanMaterialSourceLinkEditText,
		// field 6. Наименование источника
			activityAddTalvovanMaterialSourceNameLayout,
			activityAddTalvovanMaterialSourceNameCaptionLayout,
			activityAddTalvovanMaterialSourceNameCaptionTextView,
			activityAddTalvovanMaterialSourceNameEditTextLayout,
			activityAddTalvovanMaterialSourceNameEditText,
		// field 7. Закрыть комментарии
			activityAddTalvovanMaterialCloseCommentsLayout,
			activityAddTalvovanMaterialCloseCommentsCaptionLayout,
			activityAddTalvovanMaterialCloseCommentsCheckBoxLayout,
			activityAddTalvovanMaterialCloseCommentsCheckBox,
		// field 8.0. Дата/время публикации
			activityAddTalvovanMaterialPostTimeLayout,
			activityAddTalvovanMaterialPostTimeCaptionLayout,
			activityAddTalvovanMaterialPostTimeCaptionTextView,
			activityAddTalvovanMaterialPostTimeValuesLayout,
			activityAddTalvovanMaterialPostTimeDateTimeValuesLayout,
			activityAddTalvovanMaterialPostTimeValuesDateTextView,
			activityAddTalvovanMaterialPostTimeValuesTimeTextView,
			activityAddTalvovanMaterialPostTimeValuesRemoveImageView,
		// field 8.1. Подсказка с датой/временем публикации
			activityAddTalvovanMaterialPostTimeHintLayout,
			activityAddTalvovanMaterialPostTimeHintCaptionLayout,
			activityAddTalvovanMaterialPostTimeHintValueLayout,
			activityAddTalvovanMaterialPostTimeValuesTimeHintText,
		// field 9.0. Вложения
			activityAddTalvovanMaterialAttachmentsLayout,
			activityAddTalvovanMaterialAttachmentsCaptionLayout,
			activityAddTalvovanMaterialAttachmentsCaptionTextView,
			activityAddTalvovanMaterialAttachmentsBtnLayout,
			activityAddTalvovanMaterialAddAttachmentsBtnLayout,
			activityAddTalvovanMaterialAddAttachmentsBtnLayoutText,
			activityAddTalvovanMaterialAttachmentsNamesLayout,
		// field 10. post (create)
			activityAddTalvovanMaterialCreateBtnLayout,
			activityAddTalvovanMaterialAddBtnLayout,
			activityAddTalvovanMaterialAddBtnLayoutText);
	}

	// utility method for handling to the permissions result
	@Override
	public void onRequestPermissionsResult(final int actionCode, final String permissions[], final int[] grantResults){
		// The request code, permission array and grant results are passed on unchanged, letting
		// the controller decide what to do based on the action code it chose when asking.
		if(representationController!=null){
			representationController.onRequestPermissionsResult(actionCode, permissions, grantResults);
		}else{
		// log
			SessionManager.logNullReference("addTalvovanMaterialRepresentationController",
				"onRequestPermissionsResult");
		}
	}

	// on resume
	@Override
	public void onResume(){
		// Only the base behaviour runs; no extra work is tied to resuming.
		super.onResume();
	}

	// on start
	@Override
	public void onStart(){
		// Only the base behaviour runs; no extra work is tied to starting.
		super.onStart();
	}

	// информация для отладки
	@Override
	public String getDebugInfo(){
		// Prefixes the controller's description with the class name; with no controller the result
		// is "AddTalvovanMaterialActivity>no_info".
		return String.format("AddTalvovanMaterialActivity>%s",
			((representationController!=null)?representationController.describe():"no_info"));
	}
}
