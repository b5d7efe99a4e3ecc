/*
 * Provides the screen for editing a single mark by building a MarkEditView controller from start
 * parameters and forwarding events to it. onCreate reads ids, flag, reminder, text and folder from
 * the start bundle, then builds the controller with listener callbacks and binds all the layout
 * views to it. After that, lifecycle, keyboard, menu, back, message and result events are passed
 * to the controller. Each forwarder checks the controller for null first and logs a null reference
 * when it is missing. saveState writes the same bundle keys that onCreate reads, so the values
 * survive recreation.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;
import app.contacts.MarkEditView;

import app.model.Element;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import app.tabs.SizeProvider;

import java.util.ArrayList;

import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

/**
 * Acts as a thin host: almost every behaviour is passed to representationController, and the
 * activity itself only keeps the start parameters needed to rebuild the controller.
 */
public class MarkEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned once in onCreate; every forwarding method tolerates null so calls arriving before
     * that assignment are logged rather than crashing.
     */
    private MarkEditView representationController;
    /**
     * -1 marks an id that was not supplied; getInstanceTag and the modify result both depend on
     * this value.
     */
    private int markIncrementId = -1;
    private int markSerId = -1;
    private int markNumId = -1;
    private int elementIndex = -1;
    private int elementType = -1;
    private int folderId = -1;
    private int markFlag = 0;
    private int markReminder = 0;
    private String periodicReminder = null;
    private int markDateModify = 0;
    /**
     * Holds the text the screen was opened with; the editable text lives in the EditText handed to
     * the controller, not here.
     */
    private String markText = "";

    /**
     * Builds the per-mark instance tag, for example mark_id 42 gives "mark=42" and an unset id
     * gives "mark=-1".
     */
    public static String markTag(int mark_id) {
        return String.format("mark=%d", Integer.valueOf(mark_id));
    }

    @Override
    public String getDebugDescription() {
        // Only the mark ids, element pair and folder are included; flag, reminder and text are
        // left out of the description.
        return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", Integer.valueOf(this.markIncrementId), Integer.valueOf(this.markSerId), Integer.valueOf(this.markNumId), Integer.valueOf(this.elementType), Integer.valueOf(this.elementIndex), Integer.valueOf(this.folderId));
    }

    @Override
    public String getInstanceTag() {
        // Before onCreate reads the extras this is "mark=-1", so the tag changes once the start
        // parameters are applied.
        return markTag(this.markIncrementId);
    }

    @Override
    public void invalidateActionBar() {
        // The base class runs first; the custom bar below is only rebuilt on top of whatever it
        // set up.
        super.invalidateActionBar();
        if (!isActionBarDisabled()) {
            View defaultActionBar = this.defaultActionBarView;
            // All three containers must exist; if any is missing the custom bar is skipped but the
            // label refresh further down still runs.
            if (defaultActionBar != null && this.customActionBarLayout != null && toolbarView != null) {
                defaultActionBar.setVisibility(View.GONE);
                // Clearing first keeps repeated invalidations from stacking several inflated bars
                // inside the same container.
                this.customActionBarLayout.removeAllViews();
                View actionBar = BaseActivity.inflaterFor(this).inflate(ru.talvovan.app_288000054297.R.layout.msg_form_action_bar_layout, null);
                View userClickableLayout = (LinearLayout) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserClickableLayout);
                View userLeftLayout = (LinearLayout) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserLeftLayout);
                View userRightLayout = (LinearLayout) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserRightLayout);
                ((ImageButton) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarBackBtn)).setVisibility(View.GONE);
                ImageView userPhoto = (ImageView) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserPhoto);
                ImageView userStatus = (ImageView) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserStatus);
                ImageView userAlarmAnimation = (ImageView) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserAlarmAnimation);
                ((ImageView) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserTypingAnimation)).setVisibility(View.GONE);
                TextView nameView = (TextView) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserName);
                ViewUtils.setTypefaceRecursive(nameView, this);
                ViewUtils.setTextSize(nameView, FontSettingsPanel.getTitleTextSize());
                // Must follow setTypefaceRecursive, which sets the font family; BOLD is then
                // derived from that current typeface so both the family and the weight are kept.
                nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                // Click handling is removed so tapping the title does nothing on this screen.
                nameView.setOnClickListener(null);
                TextView exStatusView = (TextView) actionBar.findViewById(ru.talvovan.app_288000054297.R.id.AppBarUserExStatus);
                ViewUtils.setTypefaceRecursive(exStatusView, this);
                ViewUtils.setTextSize(exStatusView, FontSettingsPanel.getSubtitleTextSize());
                // 5 dp converted to pixels for the current density; the same left value is reused
                // for the custom layout padding below.
                int paddingLeft = ViewUtils.dpToPx(5.0F, this);
                int paddingRight = ViewUtils.dpToPx(5.0F, this);
                toolbarView.setPadding(paddingLeft, 0, paddingRight, 0);
                if (userClickableLayout != null) {
                    userClickableLayout.setOnClickListener(null);
                }
                if (userLeftLayout != null) {
                    userLeftLayout.setVisibility(View.GONE);
                }
                if (userRightLayout != null) {
                    userRightLayout.setVisibility(View.GONE);
                }
                this.customActionBarLayout.addView(actionBar);
                this.customActionBarLayout.setVisibility(View.VISIBLE);
                this.customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                this.customActionBarLayout.setPadding(paddingLeft, 0, 0, 0);
                MarkEditView markEditView = this.representationController;
                if (markEditView != null) {
                    // The controller receives the title and subtitle views so it can fill them
                    // itself; setBindingDone then marks the labels as attached before the first
                    // refresh.
                    markEditView.bindLabels(nameView, exStatusView);
                    this.representationController.setBindingDone(true);
                    this.representationController.refreshLabels();
                } else {
                    SessionManager.logNullReference("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            // Called whenever the action bar is enabled, even when one of the containers was null
            // and no custom bar was inflated.
            setCustomActionBarShown(true);
        }
        // Runs on every invalidation, so labels are refreshed even when the bar was not rebuilt;
        // after a rebuild refreshLabels therefore runs twice.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.refreshLabels();
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        // A new layout pass and redraw are requested so the swapped-in bar is measured and shown
        // at once.
        View customLayout = this.customActionBarLayout;
        if (customLayout != null) {
            customLayout.requestLayout();
            this.customActionBarLayout.invalidate();
        }
    }

    @Override
    public BaseActivity.OptionItem createOptionItem(int id) {
        String imageRes;
        // Only the four ids this screen registers are built here; any other id is handed to the
        // base implementation.
        switch (id) {
            case 10022:
            case 10023:
            case 10024:
            case 10025:
                // The four state checks are read before the icon is picked, and buildOptionItem
                // receives them together with the chosen image.
                boolean allowed = isOptionAllowed(id);
                boolean suppress = isOptionSuppressed(id);
                boolean primary = isPrimaryOptionVisible(id);
                boolean secondary = isSecondaryOptionVisible(id);
                imageRes = null;
                switch (id) {
                    case 10022:
                        imageRes = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
                        break;
                    case 10023:
                        imageRes = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
                        break;
                    case 10024:
                        imageRes = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
                        break;
                    case 10025:
                        imageRes = "@drawable;vmg_empty_scale=2f;vmg_app_close";
                        break;
                }
                // A suppressed option shows the tick icon instead of its own image.
                if (suppress) {
                    imageRes = "vmg_menu_tick";
                }
                return buildOptionItem(id, allowed, primary, secondary, imageRes);
            default:
                return super.createOptionItem(id);
        }
    }

    @Override
    public void collectOptionIds(ArrayList<Integer> result) {
        // A null list is ignored. super is not called, so this class adds only these four ids, in
        // this order.
        if (result != null) {
            result.add(10022);
            result.add(10023);
            result.add(10024);
            result.add(10025);
        }
    }

    /**
     * onBackPressed is overridden to go to the controller, so this gives the done listener a way
     * to reach the platform back behaviour that closes the activity.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * An option must be visible before it can be allowed.
     */
    public boolean isOptionAllowed(int item_id) {
        if (!isOptionVisible(item_id)) {
            return false;
        }
        switch (item_id) {
            case 10022:
                return true;
            case 10023:
                // true ^ x is the negation of x, so 10023 is allowed only while 10022 is hidden;
                // with both visible, 10022 is allowed and 10023 is not.
                return true ^ isOptionVisible(10022);
            case 10024:
            case 10025:
                return true;
            default:
                return false;
        }
    }

    public boolean isOptionSuppressed(int option_id) {
        return false;
    }

    /**
     * Only 10023 can be primary, and only while 10022 is visible; for example, with both visible
     * this returns true for 10023 and false for every other id.
     */
    public boolean isPrimaryOptionVisible(int option_id) {
        if (option_id != 10023) {
            return false;
        }
        return isOptionVisible(10022);
    }

    /**
     * Mirrors the primary rule: 10022 is secondary only while 10023 is visible, so with both
     * visible each of the pair gets exactly one role.
     */
    public boolean isSecondaryOptionVisible(int option_id) {
        if (option_id != 10022) {
            return false;
        }
        return isOptionVisible(10023);
    }

    @Override
    public boolean isOptionVisible(int item_id) {
        // The controller can turn an option on, but a false answer falls back to the base class,
        // so the controller cannot hide an option the base class shows.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            boolean visible = markEditView.isMenuEnabled(item_id);
            if (visible) {
                return visible;
            }
            return super.isOptionVisible(item_id);
        }
        SessionManager.logNullReference("markRepresentationController", "isOptionVisible");
        return super.isOptionVisible(item_id);
    }

    @Override
    public boolean processOptionClick(int item_id) {
        // The controller gets the first chance to handle the click; unhandled ids fall through to
        // the base class.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            boolean done = markEditView.onMenuAction(item_id);
            if (done) {
                return done;
            }
            return super.processOptionClick(item_id);
        }
        SessionManager.logNullReference("markRepresentationController", "processOptionClick");
        return super.processOptionClick(item_id);
    }

    @Override
    public String getOptionCaptionById(int id) {
        // A null caption from the controller means it has no title for the id, so the base caption
        // is used; this fallback also applies when the controller is missing.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            String caption = markEditView.getMenuTitle(id);
            if (caption != null) {
                return caption;
            }
        } else {
            SessionManager.logNullReference("markRepresentationController", "getOptionCaptionById");
        }
        return super.getOptionCaptionById(id);
    }

    @Override
    public void onBackIconClick() {
        // The toolbar back icon is sent to the controller's onBackPressed; the base class is not
        // called.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onBackPressed();
        } else {
            SessionManager.logNullReference("markRepresentationController", "onBackIconClick");
        }
    }

    @Override
    public void beforeKeyboardHide(int delta) {
        // The base handling runs first, then the controller is told through onResumeAction with
        // the same delta.
        super.beforeKeyboardHide(delta);
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onResumeAction(delta);
        } else {
            SessionManager.logNullReference("markRepresentationController", "beforeKeyboardHide");
        }
    }

    @Override
    public void beforeKeyboardShow(int delta) {
        // Counterpart of beforeKeyboardHide: showing the keyboard maps to the controller's
        // onPauseAction after the base handling.
        super.beforeKeyboardShow(delta);
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onPauseAction(delta);
        } else {
            SessionManager.logNullReference("markRepresentationController", "beforeKeyboardShow");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the hardware back key alone does not close the screen; the base
        // behaviour runs only through superOnBackPressed.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onKeyBack();
        } else {
            SessionManager.logNullReference("markRepresentationController", "onBackPressed");
        }
    }

    /**
     * Required by View.OnClickListener; no clicks are handled by the activity itself.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onResume() {
        // The base class resumes first, so the controller's onResume sees an activity that has
        // finished resuming.
        super.onResume();
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onResume();
        } else {
            SessionManager.logNullReference("markRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        // The controller's onShow is tied to onStart, not onResume, so it runs each time the
        // screen becomes visible again.
        super.onStart();
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onShow();
        } else {
            SessionManager.logNullReference("markRepresentationController", "onStart");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The base class updates its configuration before the controller is given the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onConfigChanged(newConfig);
        } else {
            SessionManager.logNullReference("markRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into a local view so the later lookups can use either the
        // activity or this root view.
        View contextActivity = BaseActivity.inflaterFor(this).inflate(ru.talvovan.app_288000054297.R.layout.activity_mark_edit_layout, null);
        setContentView(contextActivity);
        LinearLayout markFlagLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkFlagLayout);
        ImageView imageFlag = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkFlagColor);
        TextView textFlag = (TextView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkFlagText);
        ImageView imageFlagDown = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkFlagDropdownImg);
        LinearLayout markReminderLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkReminderLayout);
        ImageView imageReminder = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkReminder);
        TextView textReminder = (TextView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkReminderText);
        ImageView imageReminderDown = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkReminderDropdownImg);
        // This local EditText hides the String field markText, so the field is reached through
        // this.markText further down.
        EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkText);
        LinearLayout markSearchLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkSearchLayout);
        ImageView imageSearch = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkSearchImg);
        LinearLayout markEditSearchLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchLayout);
        ImageView searchBtnDefault = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchBtnDefault);
        LinearLayout searchNavigationLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchNavigationLayout);
        ImageView prevBtn = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchNavigationPrevBtn);
        ImageView nextBtn = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchNavigationNextBtn);
        TextView navigationText = (TextView) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchNavigationText);
        LinearLayout closeSearchLay = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchCloseLay);
        ImageView closeSearch = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchClose);
        EditText searchEditText = (EditText) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchText);
        ImageView searchBtn = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.markEditSearchBtn);
        ScrollView scrollView = (ScrollView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditScrollView);
        LinearLayout markReminderLayoutFix = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView markReminderFix = (ImageView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkAlarmImg);
        TextView markReminderFixConfirm = (TextView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkAlarmProlongBtn);
        TextView markReminderFixCancel = (TextView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkAlarmCancelBtn);
        ScrollView attachmentsScroll = (ScrollView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout attachmentsLayout = (FlowLayout) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditAttachmentsLayout);
        LinearLayout addImgLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditAddImgLayout);
        TextView addImgBtn = (TextView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditAddImgBtn);
        TextView markReminderText = (TextView) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkAlarmCaption);
        Button buttonSave = (Button) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditBtnSave);
        Button buttonDelete = (Button) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditBtnDelete);
        Button buttonCancel = (Button) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditBtnCancel);
        LinearLayout buttonLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditBtnLayout);
        RelativeLayout rl = (RelativeLayout) contextActivity.findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditTextLayout);
        Spinner spinnerFlagMark = (Spinner) contextActivity.findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditFlagSpinner);
        Spinner spinnerDataAlarm = (Spinner) contextActivity.findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditAlarmSpinner);
        LinearLayout favoriteLayout = (LinearLayout) contextActivity.findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditFavoriteLayout);
        ImageView favoriteImg = (ImageView) contextActivity.findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditFavoriteImg);
        LinearLayout goToMessageLayout = (LinearLayout) contextActivity.findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkGoToMessageLayout);
        TextView goToMessageBtn = (TextView) contextActivity.findViewById(ru.talvovan.app_288000054297.R.id.activityMarkEditMarkGoToMesssageBtn);
        // Fields are reset before reading the bundle, so with no start parameters the screen runs
        // with these defaults. periodicReminder stays null in that case but becomes "" when extras
        // exist.
        this.markIncrementId = -1;
        this.markSerId = -1;
        this.markNumId = -1;
        this.elementIndex = -1;
        this.elementType = -1;
        this.folderId = -1;
        this.markFlag = 0;
        this.markReminder = 0;
        this.periodicReminder = null;
        this.markText = "";
        String searchString = "";
        // Saved state is passed in as well, and the keys read here match those written by
        // saveState, so a recreated activity restores the same mark.
        Bundle extras = getStartParams(savedInstanceState);
        if (extras != null) {
            this.markIncrementId = BundleUtils.getInt(extras, "mark_increment_id", -1);
            this.markSerId = BundleUtils.getInt(extras, "mark_ser_id", -1);
            this.markNumId = BundleUtils.getInt(extras, "mark_num_id", -1);
            // The element is stored as one string and split into a major and a minor part, which
            // become elementType and elementIndex.
            SessionManager.IntPair elementId = Element.parseElementId(BundleUtils.getString(extras, "bundle_param_element", ""));
            this.elementType = elementId.major;
            this.elementIndex = elementId.minor;
            this.markFlag = BundleUtils.getInt(extras, "mark_flag", 0);
            this.markReminder = BundleUtils.getInt(extras, "mark_reminder", 0);
            this.markDateModify = BundleUtils.getInt(extras, "mark_date_modify", 0);
            this.markText = BundleUtils.getString(extras, "mark_text", "");
            this.folderId = BundleUtils.getInt(extras, "mark_folder_id", -1);
            // The search text is held only in a local and goes to openSearch at the end; it is not
            // kept in a field or saved by saveState.
            searchString = BundleUtils.getString(extras, "mark_search_text", "");
            this.periodicReminder = BundleUtils.getString(extras, "mark_periodic_reminder", "");
        }
        // The field values are copied into locals and passed to the constructor, which receives
        // them as they are at this point.
        int incrementId = this.markIncrementId;
        int serId = this.markSerId;
        int numId = this.markNumId;
        int elemType = this.elementType;
        int elemIndex = this.elementIndex;
        int flag = this.markFlag;
        int reminder = this.markReminder;
        String periodic = this.periodicReminder;
        int dateModify = this.markDateModify;
        // Search text from the controller leads to a global search screen rather than being
        // handled here.
        MarkEditView.OnTextActionListener searchListener = new MarkEditView.OnTextActionListener() {
            @Override
            public void onTextAction(String text) {
                MarkEditActivity.this.openGlobalSearch(text);
            }
        };
        MarkEditView.OnAlarmChangedListener alarmListener = new MarkEditView.OnAlarmChangedListener() {
            @Override
            public void onAlarmChanged(int alarmId, int alarmType, int alarmState, long alarmTime) {
                MarkEditActivity.this.onMarkAlarmChanged(alarmId, alarmType, alarmState, alarmTime);
            }
        };
        // Cancel closes the activity directly with finish, without calling the controller's back
        // handling again.
        MarkEditView.OnCancelListener cancelListener = new MarkEditView.OnCancelListener() {
            @Override
            public void onCancel() {
                MarkEditActivity.this.finish();
            }
        };
        // Done goes through superOnBackPressed, because calling onBackPressed here would send the
        // event straight back to the controller.
        MarkEditView.OnDoneListener doneListener = new MarkEditView.OnDoneListener() {
            @Override
            public void onDone() {
                MarkEditActivity.this.superOnBackPressed();
            }
        };
        // Each modification may set a new activity result carrying the new increment id.
        MarkEditView.OnMarkModifiedListener modifiedListener = new MarkEditView.OnMarkModifiedListener() {
            @Override
            public void onMarkModified(int newIncrementId) {
                MarkEditActivity.this.setModifyResult(newIncrementId);
            }
        };
        // The size provider calls getDisplaySize each time it is asked, so the controller always
        // sees the current display size, for example after rotation.
        this.representationController = new MarkEditView(this, incrementId, serId, numId, elemIndex, elemType, flag, reminder, periodic, dateModify, this.markText, this.folderId, searchListener, alarmListener, cancelListener, doneListener, modifiedListener, new SizeProvider() {
            @Override
            public Point getSize() {
                return MarkEditActivity.this.getDisplaySize();
            }
        });
        // Runs after the assignment, so every forwarding method now finds a controller. It also
        // comes before bindViews, so the views are bound after the controller has been told about
        // the mark.
        this.representationController.notifyMarkChanged();
        this.representationController.bindViews(markFlagLayout, imageFlag, textFlag, imageFlagDown, markReminderLayout, imageReminder, textReminder, imageReminderDown, markText, scrollView, buttonSave, buttonDelete, buttonCancel, markReminderLayoutFix, markReminderFix, markReminderText, markReminderFixConfirm, markReminderFixCancel, attachmentsScroll, attachmentsLayout, addImgLayout, spinnerDataAlarm, spinnerFlagMark, rl, searchEditText, markEditSearchLayout, searchBtnDefault, searchNavigationLayout, prevBtn, nextBtn, navigationText, closeSearchLay, closeSearch, markSearchLayout, imageSearch, searchBtn, addImgBtn, buttonLayout, favoriteLayout, favoriteImg, goToMessageLayout, goToMessageBtn);
        // Runs last, once the search views are bound; an empty string comes through when no search
        // text was supplied.
        this.representationController.openSearch(searchString);
    }

    private void openGlobalSearch(String search) {
        // A null search becomes "", so the search screen always receives a string extra together
        // with the fixed search type.
        Intent gls = new Intent(this, GlobalSearchActivity.class);
        String search2 = TextUtils2.defaultIfNull(search, "");
        BundleUtils.putIntExtra(gls, "global_search_type", 3);
        BundleUtils.putStringExtra(gls, "global_search_string", search2);
        // The log message also records the search text that was sent.
        BaseActivity.startActivityWithLog(this, gls, "mea:goto global_search from mark_edit t=" + search2);
    }

    private void setModifyResult(int newIncrementId) {
        // Ids of zero or below leave the current result as it is. For example, 57 sets RESULT_OK
        // with mark_edit_increment_id_param=57, and a later call with 60 replaces it, because
        // setResult keeps only the last value.
        if (newIncrementId > 0) {
            SessionManager.logEvent("MARKINCRID", "setModifyResult");
            Intent data = new Intent();
            BundleUtils.putIntExtra(data, "mark_edit_increment_id_param", newIncrementId);
            setResult(RESULT_OK, data);
        }
    }

    @Override
    public String getInfoForRVSID(SessionManager.IntPair id) {
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            // Looks up the text for the given id pair through the controller; with no controller
            // this returns "" after logging.
            return markEditView.getMessageText(id);
        }
        SessionManager.logNullReference("markRepresentationController", "getInfoForRVSID");
        return "";
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; only messages it does not consume reach the
        // controller, and false is returned when there is no controller.
        if (super.handleMessage(msg)) {
            return true;
        }
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            return markEditView.handleMessage(msg);
        }
        SessionManager.logNullReference("markRepresentationController", "handleMessage");
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first, then the controller receives the same request and
        // result codes.
        super.onActivityResult(requestCode, resultCode, data);
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onActivityResult(requestCode, resultCode, data);
        } else {
            SessionManager.logNullReference("markRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The results go straight to the controller; the base implementation is not called.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            SessionManager.logNullReference("markRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The controller is told of focus changes after the base class has handled them.
        super.onWindowFocusChanged(hasFocus);
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            markEditView.onFocusChanged(hasFocus);
        } else {
            SessionManager.logNullReference("markRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public boolean requestLeave(Runnable onDone) {
        // The controller's saveThen decides whether leaving can go ahead and receives onDone to
        // run. Only when there is no controller does the base class decide, and no null reference
        // is logged in that case.
        MarkEditView markEditView = this.representationController;
        if (markEditView != null) {
            return markEditView.saveThen(onDone);
        }
        return super.requestLeave(onDone);
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is ignored. The keys mirror those read in onCreate, with the element pair
        // formatted back into one string and null strings stored as "".
        if (outState != null) {
            // If any put throws, the exception is swallowed and the puts after it are skipped, so
            // the bundle may be only partly filled.
            try {
                BundleUtils.putInt(outState, "mark_increment_id", this.markIncrementId);
                BundleUtils.putInt(outState, "mark_ser_id", this.markSerId);
                BundleUtils.putInt(outState, "mark_num_id", this.markNumId);
                BundleUtils.putString(outState, "bundle_param_element", Element.formatIdPair(this.elementType, this.elementIndex));
                BundleUtils.putInt(outState, "mark_flag", this.markFlag);
                BundleUtils.putInt(outState, "mark_reminder", this.markReminder);
                BundleUtils.putString(outState, "mark_periodic_reminder", TextUtils2.defaultIfNull(this.periodicReminder, ""));
                // These are the field values read at start; this class does not change them later,
                // so the saved values are the ones the screen opened with, not the edited text.
                BundleUtils.putInt(outState, "mark_date_modify", this.markDateModify);
                BundleUtils.putString(outState, "mark_text", TextUtils2.defaultIfNull(this.markText, ""));
                BundleUtils.putInt(outState, "mark_folder_id", this.folderId);
            } catch (Exception ex) {
            }
        }
    }
}
