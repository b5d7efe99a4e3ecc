/*
 * Hosts the screen for editing the administrator's home-page settings and delegates all editing
 * logic to a HomepageEditController. onCreate inflates the layout, looks up every editable view
 * and passes them to the controller in one positional bindViews call. After that, messages,
 * activity and permission results, configuration changes, resume and back navigation are all
 * forwarded to the controller. setupTitle replaces the standard title with a two-line custom bar
 * once, tracked by the base class's custom-title flag. Each forwarding method logs through
 * SessionManager instead of failing when the controller does not exist.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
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

import app.contacts.FontSettingsPanel;
import app.contacts.HomepageEditController;

import app.session.SessionManager;

import app.ui.ImageUtils;
import app.ui.TextScaler;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate; every other callback checks it for null and logs instead of
     * dereferencing it.
     */
    private HomepageEditController controller;

    public static String screenKey() {
        return "main:editadminstartpage";
    }

    @Override
    public String getScreenKey() {
        return screenKey();
    }

    @Override
    public void setupTitle() {
        super.setupTitle();
        // The custom bar is built only while the flag is unset, so repeated setupTitle calls do
        // not add it again.
        if (!isCustomTitleShown()) {
            // If any of the three base views is missing, nothing is built, yet the flag is still
            // set below, so later calls do not retry building the bar.
            if (titleView != null && customTitleLayout != null && titleBarLayout != null) {
                titleView.setVisibility(View.GONE);
                // Clears any earlier custom content so the inflated bar is the only child.
                customTitleLayout.removeAllViews();
                LayoutInflater inflater = BaseActivity.inflaterFor(this);
                View titleChatCustomView = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                ImageButton backBtn = (ImageButton) titleChatCustomView.findViewById(R.id.AppBarBackBtn);
                // The shared action-bar layout's back button is hidden on this screen.
                backBtn.setVisibility(View.GONE);
                backBtn.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_menu_dots_icon"));
                ImageView userPhotoImgView = (ImageView) titleChatCustomView.findViewById(R.id.AppBarUserPhoto);
                if (userPhotoImgView != null) {
                    // The photo's parent container is hidden, not just the image, so its whole
                    // slot leaves the bar; the instanceof test also rejects a null parent.
                    ViewParent viewParent = userPhotoImgView.getParent();
                    if (viewParent != null && viewParent instanceof View) {
                        ((View) viewParent).setVisibility(View.GONE);
                    }
                }
                TextView titleChatTextView = (TextView) titleChatCustomView.findViewById(R.id.AppBarUserName);
                TextScaler.setTypefaceRecursive(titleChatTextView, this);
                TextScaler.setTextSize(titleChatTextView, FontSettingsPanel.getContactUserNameSize());
                // Bold is applied after the recursive typeface call and reuses the typeface that
                // call set, so the style is layered on top instead of being overwritten.
                titleChatTextView.setTypeface(titleChatTextView.getTypeface(), Typeface.BOLD);
                titleChatTextView.setText("Настройки");
                TextView titleChatExTextView = (TextView) titleChatCustomView.findViewById(R.id.AppBarUserExStatus);
                TextScaler.setTypefaceRecursive(titleChatExTextView, this);
                TextScaler.setTextSize(titleChatExTextView, FontSettingsPanel.getContactOrgNameSize());
                // Both margins are 5 dp in pixels; the custom layout's left padding below is twice
                // that, 10 dp, while the title bar gets 5 dp on each side.
                int customViewMarginLeft = TextScaler.dpToPx(5f, this);
                int customViewMarginRight = TextScaler.dpToPx(5f, this);
                titleChatExTextView.setText("Домашняя страница");
                titleBarLayout.setPadding(customViewMarginLeft, 0, customViewMarginRight, 0);
                customTitleLayout.addView(titleChatCustomView);
                customTitleLayout.setVisibility(View.VISIBLE);
                customTitleLayout.setGravity(Gravity.CENTER_VERTICAL);
                customTitleLayout.setPadding(customViewMarginLeft * 2, 0, 0, 0);
            }
            setCustomTitleShown(true);
        }
        // Runs on every call, not only the first, so the bar is re-measured and redrawn each time
        // the title is set up.
        if (customTitleLayout != null) {
            customTitleLayout.requestLayout();
            customTitleLayout.invalidate();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class goes first; only unconsumed messages reach the controller, and with no
        // controller the message is logged and reported as unhandled.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            SessionManager.logNullReference("editAdminStartpageController", "editadminstartpage.handleMessage");
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed straight to the controller; with no controller the result is only
        // logged.
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            SessionManager.logNullReference("editAdminStartpageController", "editadminstartpage.onActivityResult");
        }
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            // With unsaved changes the controller takes over the back press and the activity stays
            // open. Otherwise, or with no controller, the press falls through to
            // super.onBackPressed().
            if (controller.hasUnsavedChanges()) {
                controller.onBackPressed();
                return;
            }
        } else {
            SessionManager.logNullReference("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded after the base class has applied the new configuration.
        if (controller != null) {
            controller.onConfigurationChanged();
        } else {
            SessionManager.logNullReference("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the lookups below; findViewById returns null for any id missing from this
        // layout, and bindViews receives that null unchanged.
        setContentView(R.layout.activity_edit_admin_startpage);

        // Page-level scroll and layout containers, the app icon and the info text field.
        ScrollView scrollView = (ScrollView) findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout editLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout appLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView appIcon = (ImageView) findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView infoTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout infoContainer = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText infoEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        // Page name field, then the platform availability and home-page-use check boxes.
        LinearLayout pageNameLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView appNameTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout contactNameContainer = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText appNameEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout availableContainer = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox androidCheck = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox iOSCheck = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox homePageAdminCheck = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        // Home-page type group: one radio button per type, plus the URL field and application
        // spinner sections tied to those types.
        LinearLayout startPageTypeLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView startPageTypeTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup startPageTypeRadio = (RadioGroup) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton startPageStandardRadio = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton startPageUrlRadio = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout startPageUrlLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView startPageUrlTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout startPageUrlEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText startPageUrlEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton startPageAppRadio = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout startPageAppLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView startPageAppTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout startPageAppSpinnerLayout =
                (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner startPageAppSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView startPageAppSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);

        // Start-tab caption, spinner and its icon.
        LinearLayout mainTabsLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView mainTabsTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout mainTabsSpinnerLayout =
                (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner mainTabsSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView mainTabsSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);

        // Background-image caption, pick button and cancel button.
        LinearLayout backgroundImageLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView backgroundImageTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout backgroundImageBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView backgroundImageBtnTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout backgroundImageCancelBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView backgroundImageCancelBtnImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);

        // Font-colour caption and button.
        LinearLayout fontColorLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView fontColorTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout fontColorBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView fontColorBtnTitle = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);

        // Container for the link rows; the add-link button views follow.
        LinearLayout linksLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLinksLayout);

        LinearLayout addLinkLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout addLinkBtnLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView addLinkText = (TextView) findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

        // The controller is created only after every view has been looked up, so bindViews
        // receives the complete set.
        this.controller = new HomepageEditController();
        // Arguments are positional, and many share a type such as LinearLayout, TextView or
        // EditText. A reordering here compiles without error yet binds the wrong views, so the
        // order must match the bindViews parameter list exactly.
        this.controller.bindViews(
                this,
                scrollView,
                editLayout,
                appLayout,
                appIcon,
                infoTitle,
                infoContainer,
                infoEdit,
                pageNameLayout,
                appNameTitle,
                contactNameContainer,
                appNameEdit,
                availableContainer,
                androidCheck,
                iOSCheck,
                homePageAdminCheck,
                startPageTypeLayout,
                startPageTypeTitle,
                startPageTypeRadio,
                startPageStandardRadio,
                startPageUrlRadio,
                startPageUrlLayout,
                startPageUrlTitle,
                startPageUrlEditLayout,
                startPageUrlEdit,
                startPageAppRadio,
                startPageAppLayout,
                startPageAppTitle,
                startPageAppSpinnerLayout,
                startPageAppSpinner,
                startPageAppSpinnerImg,
                mainTabsLayout,
                mainTabsTitle,
                mainTabsSpinnerLayout,
                mainTabsSpinner,
                mainTabsSpinnerImg,
                backgroundImageLayout,
                backgroundImageTitle,
                backgroundImageBtnLayout,
                backgroundImageBtnTitle,
                backgroundImageCancelBtnLayout,
                backgroundImageCancelBtnImg,
                fontColorLayout,
                fontColorTitle,
                fontColorBtnLayout,
                fontColorBtnTitle,
                linksLayout,
                addLinkLay,
                addLinkBtnLay,
                addLinkText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the controller; with no controller they are logged and
        // dropped.
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            SessionManager.logNullReference("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after super.onResume(), so the base class finishes resuming before the
        // controller updates its views.
        if (controller != null) {
            controller.onResume();
        } else {
            SessionManager.logNullReference("editAdminStartpageController", "editadminstartpage.onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackIconClick() {
        if (controller != null) {
            controller.onBackPressed();
        } else {
            SessionManager.logNullReference("editAdminStartpageController", "onBackIconClick");
        }
    }

    @Override
    public String getScreenName() {
        return "ActivityEditAdminStartpage";
    }
}
