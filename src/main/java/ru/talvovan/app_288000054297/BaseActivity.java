package ru.talvovan.app_288000054297;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.adapter.AlarmPanelHolder;
import app.config.AuthConfig;
import app.forum.BaseFragment;
import app.model.Element;
import app.model.UserContact;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.ContextMenuPopup;
import app.ui.EventBus;
import app.ui.PrefsCache;
import app.ui.ResourceHelper;
import app.ui.SendReportDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;


/** Base of the app's activities: login dialog, main menu, options menu, app bar and navigation helpers. */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int REQUEST_MAIN_MENU = 10;
    public static final int REQUEST_REGISTER_USER = 1717;
    public static final int ICON_COLOR_LIGHT = Color.parseColor("#FFFFFF");
    public static final int ICON_COLOR_DARK = Color.parseColor("#283C54");
    public static final int TEXT_COLOR_LIGHT = Color.parseColor("#283C54");
    public static final int TEXT_COLOR_DARK = Color.parseColor("#FFFFFF");
    public static final int BORDER_COLOR = Color.parseColor("#C8C8C8");
    public static int colorActive = Color.parseColor("#E53935");
    public static int colorInactive = Color.parseColor("#9E9E9E");

    private static final String LOG_TAG = "BA";
    private static final String LOGIN_PREFS = "Last_Login_Info";
    private static final int ANIM_ALARM = 111;
    private static final int ANIM_LOADING = 222;

    // ------------------------------------------------------------------ login dialog (static: one at a time)
    public static Dialog authDialog = null;
    public static boolean authRequired = false;
    public static EditText editLogin = null;
    public static EditText editPassword = null;
    public static ImageView showPasswordImage = null;
    public static Button loginButton = null;
    public static Button loginWithGroupButton = null;
    public static LinearLayout loginPasswordPart = null;
    public static LinearLayout chooseOrgPart = null;
    public static TextView chooseOrgText = null;
    public static int chooseOrgTextColor = 0;
    public static RelativeLayout authLoadingLayout = null;
    public static RelativeLayout authLoadingWithGroupLayout = null;
    public static Spinner orgSpinner = null;
    public static ImageView orgSpinnerImage = null;
    public static LinearLayout orgSpinnerLayout = null;
    public static ArrayList<String> orgNames = new ArrayList<>();
    public static ArrayList<String> orgIds = new ArrayList<>();
    public static ArrayAdapter<String> orgAdapter = null;
    /** Handles the main menu's tag items (chosen fragments) for the activity that opened the menu. */
    public static MainMenuActivity.TagClickListener menuTagClickListener = null;

    private static BaseActivity visibleActivity = null;
    private static int activityCounter = 0;

    // ------------------------------------------------------------------ instance state
    public boolean loginInProgress = false;
    public boolean keyboardShown = false;
    public boolean focusBlocked = false;
    public String pendingCallUrl = null;
    public boolean skipResume = false;
    public boolean registerUserFlag = false;
    public boolean customContentView = false;
    public String logTag = LOG_TAG;
    public int badgeColor = Color.parseColor("#E53935");
    public int badgeTextColor = Color.WHITE;

    // app bar views (built in setContentView unless the activity draws its own)
    public RelativeLayout actionBarView = null;
    public RelativeLayout toolbarView = null;
    public RelativeLayout actionBarInner = null;
    public RelativeLayout titleBarLayout = null;
    public LinearLayout actionBarDefaultView = null;
    public LinearLayout defaultActionBarView = null;
    public TextView actionBarRoot = null;
    public LinearLayout customActionBarLayout = null;
    public LinearLayout actionBarContainer = null;
    public LinearLayout actionBarCustomContainer = null;
    public LinearLayout customTitleLayout = null;
    public LinearLayout rightActionBarLayout = null;
    public ImageButton backButton = null;
    public ImageButton moreButton = null;
    public TextView titleText = null;
    public TextView titleView = null;
    public View menuOverlay = null;
    public View overlayView = null;
    public RelativeLayout newVersionLayout = null;
    public ImageView newVersionImage = null;
    public TextView newVersionText = null;
    public AlarmPanelHolder newVersionHolder = null;

    private Handler handler = null;
    private final HashMap<Integer, HashSet<Object>> trackedAnimations = new HashMap<>();
    private final String activityKey;
    private boolean destroyedState = false;
    private boolean actionBarEnabled = true;
    private boolean customActionBarShown = false;
    private boolean customTitleShown = false;
    private boolean resumed = false;
    private final Point touchPoint = new Point(0, 0);
    private String screenTitle = null;

    public BaseActivity() {
        activityCounter++;
        activityKey = String.format("%s#%d", getClass().getSimpleName(), activityCounter);
    }

    /** One option of the app bar's "more" menu. */
    public static class OptionItem {
        public final int id;
        public boolean available;
        public boolean enabled;
        public boolean active;
        public String icon;
        public ArrayList<?> subItems;
        public boolean hidePopupAfterClick;
        public boolean ticked;
        public boolean sortSubItems;
        public boolean elementOption;
        public String caption;

        public OptionItem(int id, boolean available, boolean enabled, boolean active, String icon,
                          ArrayList<?> subItems, boolean hidePopupAfterClick, boolean ticked,
                          boolean sortSubItems, boolean elementOption) {
            this.id = id;
            this.available = available;
            this.enabled = enabled;
            this.active = active;
            this.icon = icon;
            this.subItems = subItems;
            this.hidePopupAfterClick = hidePopupAfterClick;
            this.ticked = ticked;
            this.sortSubItems = sortSubItems;
            this.elementOption = elementOption;
        }
    }

    // ================================================================== lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return dispatchMessage(msg);
            }
        });
        destroyedState = false;
        try {
            SessionManager.initForActivity(this);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** The screen's own set-up (its title) once its content stands. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        visibleActivity = this;
        try {
            EventBus.register(handler, getWindow().getDecorView());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if (skipResume) {
            skipResume = false;
            return;
        }
        invalidateActionBar();
        if (authRequired && !isAuthDialogShown(this) && !loginInProgress) {
            showAuth(this, false, "onResume authRequired");
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (visibleActivity == this) {
            visibleActivity = null;
        }
        try {
            EventBus.unregister(handler);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyedState = true;
        stopTrackedAnimations(trackedAnimations, activityKey);
        if (authDialog != null && authDialog.getContext() != null && findActivity(authDialog.getContext()) == this) {
            dismissAuthDialog(this, "onDestroy");
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint.set((int) ev.getRawX(), (int) ev.getRawY());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (onSpecialKey(event.getKeyCode())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAIN_MENU && resultCode == RESULT_OK && data != null && !isMainMenuActivity()) {
            String chosen = TextUtils2.defaultIfNull(data.getStringExtra("chosen_item_fragment"), "");
            if (chosen.length() > 0) {
                onMainMenuItemChosen(chosen);
            }
        } else if (requestCode == REQUEST_REGISTER_USER && resultCode == RESULT_OK) {
            showAuth(this, true, "register_user_result");
        }
    }

    /** A tab chosen in the main menu opens it on the main screen; "base_activity_" items open their screen. */
    public void onMainMenuItemChosen(String chosen) {
        if (chosen.startsWith("contacts_main_menu")) {
            String tab = chosen.replace("contacts_main_menu", "");
            if (this instanceof ContactsMainMenuActivity) {
                ((ContactsMainMenuActivity) this).selectTab(tab, null, false, true, chosen + "_click");
                return;
            }
            Intent intent = new Intent(this, ContactsMainMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("start_tab_activity", tab);
            startActivityLogged(this, intent, "ba:main_menu_item");
        } else if (chosen.startsWith("base_activity_")) {
            openMenuAction(chosen.substring("base_activity_".length()));
        }
    }

    /** The main menu's other items: the login, registration, a link, an element's card or an app screen. */
    public void openMenuAction(String action) {
        Class<?> screen = null;
        if (action.equals("show_auth_dialog")) {
            showAuth(this, true, "main_menu");
        } else if (action.equals("go_to_register")) {
            String registerLink = SessionManager.resolveUrl(AppConfig.getRegisterUrl()).replace("__APP_NAME__", AuthConfig.getAppName());
            Intent intent = new Intent(this, WebRegisterUserActivity.class);
            intent.putExtra("web_app_title_param", "Регистрация");
            intent.putExtra("web_app_start_url_param", registerLink);
            intent.putExtra("web_app_tag_for_log_param", "WEBREGUSER");
            intent.putExtra("web_app_register_user_param", true);
            startActivityForResultSafe(this, intent, REQUEST_REGISTER_USER, "ba:main_menu_register");
        } else if (action.startsWith("main_menu_admin_link=")) {
            try {
                org.json.JSONObject link = new org.json.JSONObject(action.substring("main_menu_admin_link=".length()));
                String url = link.optString("url", "");
                if (Boolean.parseBoolean(link.optString("open_in_app", "false"))) {
                    openAppUrl(url, this);
                } else if (url.length() > 0) {
                    startActivitySafe(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "ba:main_menu_link");
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } else if (action.startsWith("main_menu_element_info_")) {
            Element element = Element.elementFromId(action.substring("main_menu_element_info_".length()));
            if (element != null) {
                openInfo(this, element);
            }
        } else if (action.equals("main_menu_orgs_add_org") || action.equals("main_menu_communities_add_community")
                || action.equals("main_menu_element_org_add_community") || action.equals("main_menu_element_community_add_community")) {
            screen = CreateTalvovanCommunityActivity.class;
        } else if (action.equals("app_about") || action.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM")) {
            screen = AboutApplicationActivity.class;
        } else if (action.equals("app_settings")) {
            screen = ApplicationSettingsActivity.class;
        } else if (action.equals("app_catalogue")) {
            screen = UsersCatalogActivity.class;
        } else if (action.equals("global_search")) {
            screen = GlobalSearchActivity.class;
        } else if (action.equals("talvovan_notifications")) {
            screen = TalvovanNotificationsActivity.class;
        } else if (action.equals("attention_on")) {
            screen = AttentionOnActivity.class;
        } else if (action.equals("font_test")) {
            screen = FontTestActivity.class;
        }
        if (screen != null) {
            startActivityLogged(this, new Intent(this, screen), "ba:main_menu_" + action);
        }
    }

    // ================================================================== messages

    private boolean dispatchMessage(Message msg) {
        boolean handled = false;
        try {
            handled = handleMessage(msg);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        try {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseFragment && f.isAdded()) {
                    if (((BaseFragment) f).handleMessage(msg)) {
                        handled = true;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return handled;
    }

    /** Messages from the event bus; subclasses handle theirs and call super. */
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        if (msg.what == 181) {
            refreshActionBar();
        }
        return false;
    }

    public Handler getHandler() {
        return handler;
    }

    // ================================================================== app bar

    @Override
    public void setContentView(int layoutResID) {
        if (customContentView || isActionBarDisabled()) {
            super.setContentView(layoutResID);
            return;
        }
        View content = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(content);
    }

    @Override
    public void setContentView(View view) {
        if (customContentView || isActionBarDisabled() || view == null) {
            super.setContentView(view);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(buildActionBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        super.setContentView(root);
        applyActionBarStyle();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private View buildActionBar() {
        RelativeLayout bar = new RelativeLayout(this);
        bar.setBackgroundColor(Color.parseColor("#283C54"));
        actionBarView = bar;
        toolbarView = bar;
        actionBarInner = bar;
        titleBarLayout = bar;

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.HORIZONTAL);
        left.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bar.addView(left, leftParams);

        backButton = new ImageButton(this);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        int backId = ResourceHelper.getDrawableId(this, getBackIconName());
        if (backId != 0) {
            backButton.setImageResource(backId);
        }
        backButton.setContentDescription(isMainMenuActivity() ? "menu" : "back");
        backButton.setId(R.id.contactsActionBarLayoutBtnBack);
        backButton.setOnClickListener(this);
        left.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout defaultPart = new LinearLayout(this);
        defaultPart.setOrientation(LinearLayout.HORIZONTAL);
        defaultPart.setGravity(Gravity.CENTER_VERTICAL);
        actionBarDefaultView = defaultPart;
        defaultActionBarView = defaultPart;
        titleText = new TextView(this);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setSingleLine(true);
        titleText.setOnClickListener(this);
        titleView = titleText;
        actionBarRoot = titleText;
        defaultPart.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        left.addView(defaultPart, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        LinearLayout custom = new LinearLayout(this);
        custom.setOrientation(LinearLayout.HORIZONTAL);
        custom.setGravity(Gravity.CENTER_VERTICAL);
        custom.setVisibility(View.GONE);
        actionBarContainer = custom;
        actionBarCustomContainer = custom;
        customTitleLayout = custom;
        customActionBarLayout = custom;
        left.addView(custom, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        rightActionBarLayout = new LinearLayout(this);
        rightActionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);

        newVersionLayout = new RelativeLayout(this);
        newVersionLayout.setGravity(Gravity.CENTER_VERTICAL);
        newVersionLayout.setVisibility(View.GONE);
        newVersionImage = new ImageView(this);
        newVersionText = new TextView(this);
        newVersionText.setTextColor(Color.WHITE);
        newVersionLayout.addView(newVersionImage, new RelativeLayout.LayoutParams(dp(24), dp(24)));
        RelativeLayout.LayoutParams versionTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        newVersionLayout.addView(newVersionText, versionTextParams);
        left.addView(newVersionLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        moreButton = new ImageButton(this);
        moreButton.setBackgroundColor(Color.TRANSPARENT);
        int moreId = ResourceHelper.getDrawableId(this, "vmg_more_white");
        if (moreId != 0) {
            moreButton.setImageResource(moreId);
        }
        moreButton.setContentDescription("more");
        moreButton.setOnClickListener(this);
        moreButton.setId(View.generateViewId());
        RelativeLayout.LayoutParams moreParams = new RelativeLayout.LayoutParams(dp(48), dp(48));
        moreParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        moreParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.addView(moreButton, moreParams);

        // the screen's own buttons stand left of the options button, or at the right edge while it is hidden
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.LEFT_OF, moreButton.getId());
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightParams.alignWithParent = true;
        bar.addView(rightActionBarLayout, rightParams);
        return bar;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == backButton) {
            onAppBarBackClicked();
        } else if (v == moreButton) {
            showOptionsMenu(v);
        } else if (v == titleText) {
            onTitleAction();
        }
    }

    @Override
    public void onBackPressed() {
        if (dispatchBackToFragment()) {
            return;
        }
        super.onBackPressed();
    }

    /** The app bar's left icon: the main menu on main screens, back elsewhere. */
    public void onAppBarBackClicked() {
        if (isMainMenuActivity()) {
            openMainMenu();
        } else {
            onBackIconClick();
        }
    }

    public void onBackIconClick() {
        onBackPressed();
    }

    public void openMainMenu() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivityForResultTagged(this, intent, REQUEST_MAIN_MENU, "ba:main_menu");
    }

    public void onTitleAction() {
        onTitleClick();
    }

    public void onTitleClick() {
    }

    public boolean onSpecialKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MENU && moreButton != null && moreButton.getVisibility() == View.VISIBLE) {
            showOptionsMenu(moreButton);
            return true;
        }
        return false;
    }

    /* The app bar hooks come in two groups (each subclass overrides them under its own names):
     * building (invalidateActionBar .. setupHeader) ends by refreshing; refreshing (refreshActionBar ..
     * applyActionBarStyle) only updates what is shown and never builds again, so a screen may call any
     * refresh hook from its build hooks. updateTitle is a leaf of the build. */

    public void invalidateActionBar() {
        setupTitle();
    }

    public void setupTitle() {
        setupTitleBar();
    }

    public void setupTitleBar() {
        initToolbar();
    }

    public void initToolbar() {
        setupActionBar();
    }

    public void setupActionBar() {
        setupHeader();
    }

    public void setupHeader() {
        updateTitle();
        refreshActionBar();
    }

    /** Sets the app bar's title text; screens with a computed title override it. */
    public void updateTitle() {
        if (titleText != null && screenTitle != null) {
            titleText.setText(screenTitle);
        }
    }

    public void refreshActionBar() {
        refreshHeader();
    }

    public void refreshHeader() {
        refreshToolbar();
    }

    public void refreshToolbar() {
        updateHeader();
    }

    public void updateHeader() {
        updateTitleBar();
    }

    public void updateTitleBar() {
        updateToolbar();
    }

    public void updateToolbar() {
        updateActionBar();
    }

    public void updateActionBar() {
        updateActionBarViews();
    }

    public void updateActionBarViews() {
        refreshMoreButton();
        applyActionBarStyle();
    }

    public void applyActionBarStyle() {
        if (actionBarView != null) {
            actionBarView.setVisibility(actionBarEnabled ? View.VISIBLE : View.GONE);
        }
        if (actionBarDefaultView != null) {
            actionBarDefaultView.setVisibility(customActionBarShown ? View.GONE : View.VISIBLE);
        }
        if (actionBarContainer != null) {
            actionBarContainer.setVisibility(customActionBarShown || customTitleShown ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshContent() {
        refreshPager();
    }

    public void refreshPager() {
    }

    public void prepareUserInterface() {
        initScreen();
    }

    public void initScreen() {
        initLayout();
    }

    public void initLayout() {
    }

    public void setScreenTitle(String title) {
        setTitleText(title);
    }

    public void setTitleText(String title) {
        setToolbarTitle(title);
    }

    public void setToolbarTitle(String title) {
        setHeaderTitle(title);
    }

    public void setHeaderTitle(String title) {
        setActionBarTitle(title);
    }

    public void setActionBarTitle(String title) {
        setCaption(title);
    }

    public void setCaption(String title) {
        screenTitle = title;
        if (titleText != null) {
            titleText.setText(TextUtils2.defaultIfNull(title, ""));
        }
    }

    public void setActionBarEnabled(boolean enabled) {
        actionBarEnabled = enabled;
        applyActionBarStyle();
    }

    public void setActionBarShown(boolean shown) {
        setActionBarEnabled(shown);
    }

    /** Floating and translucent screens (dialogs, the side menu) get no app bar. */
    public boolean isActionBarDisabled() {
        if (getWindow() != null && getWindow().isFloating()) {
            return true;
        }
        android.content.res.TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    public boolean isActionBarHidden() {
        return !actionBarEnabled;
    }

    private boolean actionBarInitialized = false;

    public boolean isActionBarInitialized() {
        return actionBarInitialized;
    }

    /** Set once a screen has put its own views into the app bar (they are built only once). */
    public void setActionBarInitialized(boolean initialized) {
        actionBarInitialized = initialized;
    }

    public boolean isActionBarLocked() {
        return destroyedState;
    }

    /** The screen has no app bar to put a custom bar in (the custom bar is shown once a screen built it). */
    public boolean isCustomActionBarDisabled() {
        return isActionBarDisabled();
    }

    public void setCustomActionBarShown(boolean shown) {
        customActionBarShown = shown;
        applyActionBarStyle();
    }

    public void setCustomActionBarActive(boolean active) {
        setCustomActionBarShown(active);
    }

    public void setCustomTitleShown(boolean shown) {
        customTitleShown = shown;
        applyActionBarStyle();
    }

    public boolean isCustomTitleShown() {
        return customTitleShown;
    }

    public void setRightActionBarShown(boolean shown) {
        if (rightActionBarLayout != null) {
            rightActionBarLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** True for screens whose app-bar icon opens the main menu (the tabs screen). */
    public boolean isMainMenuActivity() {
        return false;
    }

    public String getMenuIconRef() {
        return isMainMenuActivity() ? "@drawable;vmg_menu_white" : "@drawable;vmg_ic_arrow_back";
    }

    /** Header click handler passed to the main menu: the header's tag is chosen like an item's. */
    public View.OnClickListener getMainMenuMode() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainMenuActivity.closeMenu("header");
                Object tag = v != null ? v.getTag() : null;
                if (tag != null) {
                    String chosen = tag.toString();
                    onMainMenuItemChosen(chosen.startsWith("base_activity_") ? chosen : "base_activity_" + chosen);
                }
            }
        };
    }

    /** Tag handler passed to the main menu: the menu closes and the chosen tab or screen opens. */
    public MainMenuActivity.TagClickListener getMainMenuExtras() {
        return new MainMenuActivity.TagClickListener() {
            @Override
            public void onTagClick(String tag) {
                if (tag != null && tag.length() > 0) {
                    MainMenuActivity.closeMenu("item");
                    onMainMenuItemChosen(MainMenuActivity.fragmentCodeForMenuId(tag, BaseActivity.this));
                }
            }
        };
    }

    // ================================================================== options ("more") menu

    /** Ids of the options this screen offers; the names are the same hook under the subclasses' names. */
    public void fillMenuItems(ArrayList<Integer> items) {
        collectOptionIds(items);
    }

    public void collectOptionIds(ArrayList<Integer> items) {
        addHiddenOptionIds(items);
    }

    public void addHiddenOptionIds(ArrayList<Integer> items) {
        addOptionIds(items);
    }

    public void addOptionIds(ArrayList<Integer> items) {
    }

    public OptionItem getMenuItem(int what) {
        return createOptionItem(what);
    }

    public OptionItem createOptionItem(int what) {
        return createOption(what);
    }

    public OptionItem createOption(int what) {
        return buildMenuPanel(what);
    }

    public OptionItem buildMenuPanel(int what) {
        boolean visible = isMenuItemAvailable(what);
        return buildOptionItem(what, visible, true, false, null);
    }

    public OptionItem buildOptionItem(int id, boolean available, boolean enabled, boolean active, String icon) {
        return new OptionItem(id, available, enabled, active, icon, null, true, false, false, false);
    }

    public OptionItem createMenuItem(int id, boolean available, boolean enabled, boolean active, String icon,
                                     ArrayList<?> subItems, boolean hidePopupAfterClick, boolean ticked, boolean sortSubItems) {
        return new OptionItem(id, available, enabled, active, icon, subItems, hidePopupAfterClick, ticked, sortSubItems, false);
    }

    public OptionItem createOptionItem(int id, boolean available, boolean enabled, boolean active, String icon,
                                       ArrayList<?> subItems, boolean hidePopupAfterClick, boolean ticked, boolean sortSubItems) {
        return createMenuItem(id, available, enabled, active, icon, subItems, hidePopupAfterClick, ticked, sortSubItems);
    }

    public OptionItem buildOption(int id, boolean available, boolean enabled, boolean active, String icon,
                                  ArrayList<?> subItems, boolean hidePopupAfterClick, boolean ticked, boolean sortSubItems,
                                  boolean elementOption) {
        return new OptionItem(id, available, enabled, active, icon, subItems, hidePopupAfterClick, ticked, sortSubItems, elementOption);
    }

    public boolean isMenuItemAvailable(int what) {
        return isOptionVisible(what);
    }

    public boolean isOptionVisible(int what) {
        return false;
    }

    public String getMenuItemTitle(int what) {
        return getOptionCaption(what);
    }

    public String getOptionCaption(int what) {
        return getOptionCaptionById(what);
    }

    public String getOptionCaptionById(int what) {
        return "";
    }

    public boolean onMenuItemClicked(int what) {
        return handleOptionClick(what);
    }

    public boolean handleOptionClick(int what) {
        return processOptionClick(what);
    }

    public boolean processOptionClick(int what) {
        return false;
    }

    /** The options currently offered (available ones only). */
    public ArrayList<OptionItem> collectOptions() {
        ArrayList<Integer> ids = new ArrayList<>();
        fillMenuItems(ids);
        ArrayList<OptionItem> result = new ArrayList<>();
        for (Integer id : ids) {
            if (id == null) {
                continue;
            }
            OptionItem item = getMenuItem(id);
            if (item != null && item.available) {
                item.caption = getMenuItemTitle(id);
                result.add(item);
            }
        }
        return result;
    }

    public void refreshMoreButton() {
        if (moreButton != null) {
            moreButton.setVisibility(collectOptions().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void showOptionsMenu(View anchor) {
        ArrayList<OptionItem> options = collectOptions();
        if (options.isEmpty()) {
            return;
        }
        ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<>();
        for (final OptionItem option : options) {
            items.add(new ContextMenuPopup.ContextMenuItem(option.icon, TextUtils2.defaultIfNull(option.caption, ""), option.enabled,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMenuItemClicked(option.id);
                            invalidateActionBar();
                        }
                    }));
        }
        Point size = getScreenSize();
        ContextMenuPopup.show(items, this, anchor, size.x, size.y, getMenuOffsetX(), getMenuOffsetY(), false);
    }

    // ================================================================== naming hooks (for logs)

    public String getScreenName() {
        return getScreenKey();
    }

    public String getScreenKey() {
        return getPageKey();
    }

    public String getPageKey() {
        return getTrackingName();
    }

    public String getTrackingName() {
        return getLogTag();
    }

    public String getLogTag() {
        return getDebugTag();
    }

    public String getDebugTag() {
        return getInstanceTag();
    }

    public String getInstanceTag() {
        return getClass().getSimpleName();
    }

    /** The tab or page code this screen shows, for logs and links (none by default). */
    public String getTabId() {
        return null;
    }

    public String getHelpTopic() {
        return getScreenName();
    }

    public String getElementKey() {
        return null;
    }

    public String getLinkPattern() {
        return getPageLink();
    }

    public String getCurrentObjectLink() {
        return getPageLink();
    }

    public Element getLinkedElement() {
        return null;
    }

    public String getTitleForElement(SessionManager.IntPair pair) {
        if (pair == null) {
            return "";
        }
        Element element = app.model.ElementFactory.getElement(pair.minor, pair.major);
        return element != null ? TextUtils2.defaultIfNull(element.getTitle(), "") : "";
    }

    public String getInfoForRVSID(SessionManager.IntPair id) {
        return id != null ? SessionManager.IntPair.pairToString(id.major, id.minor) : "";
    }

    public int getDefaultTab() {
        return 0;
    }

    /** The left app-bar icon's drawable name. */
    public String getBackIconName() {
        return isMainMenuActivity() ? "vmg_menu_white" : "vmg_ic_arrow_back";
    }

    /** Whether the options menu offers "send log" for this screen. */
    public boolean isSendLogAvailable() {
        return false;
    }

    public boolean isRegistrationFlow() {
        return registerUserFlag;
    }

    /** Whether a web view of this screen handles the url itself. */
    public boolean shouldIntercept(String url) {
        return false;
    }

    /** Lets the current tab handle Back first. */
    public boolean dispatchBackToFragment() {
        try {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseFragment && f.isVisible() && ((BaseFragment) f).canCloseOnBack()) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public boolean handleForumAction() {
        return false;
    }

    /** Whether this screen stays open when the given element, tab, marks, reminders or user change. */
    public boolean shouldRetainOnTabChange(int element, int category) {
        return true;
    }

    public boolean shouldRetainOnReminderChange(int element, int category, int folderId) {
        return true;
    }

    public boolean shouldRetainOnMarksChange(int element, int category) {
        return true;
    }

    public boolean shouldRetainOnUserChange(int userId) {
        return userId == NetClient.getSessionRvsId();
    }

    public void onPanelStateChanged(boolean opened) {
        invalidateActionBar();
    }

    public void reloadMarks() {
        onDataChanged("marks");
    }

    public void onSearchVisibilityChanged(boolean visible) {
        setCustomTitleShown(visible);
    }

    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            invalidateActionBar();
        }
    }

    public void onPreloaderChanged(boolean inProgress) {
        if (rightActionBarLayout != null) {
            rightActionBarLayout.setEnabled(!inProgress);
        }
    }

    public void onAction(int actionCode) {
        onMenuItemClicked(actionCode);
    }

    /** Shows the app bar's back icon (screens opened from outside the app keep it visible). */
    public void showHomeButton() {
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /** A step of a multi-step flow, for the log. */
    public void traceAction(String action) {
        AppLog.logInfo(getLogTag(), TextUtils2.defaultIfNull(action, ""));
    }

    /** An action chosen on an element in a list of this screen: by default its page opens. */
    public void onElementAction(Element element, int actionId) {
        onElementSelected(element, actionId);
    }

    public void onExitRequested() {
        finish();
    }

    public void onCloseRequested() {
        finish();
    }

    public void onNoteIdSelected(int id) {
        Intent intent = new Intent(this, OneNoteActivity.class);
        intent.putExtra("note_id", id);
        startActivityLogged(this, intent, "ba:onNoteIdSelected");
    }

    /** The size available to this screen's content. */
    public Point getSize() {
        return new Point(getContentWidth(), getContentAreaHeight());
    }

    /** Shows or hides the "new version" sign in the app bar. */
    public void updateNewVersionIcon(String from) {
        if (newVersionLayout != null) {
            newVersionLayout.setVisibility(ru.talvovan.app_288000054297.utils.AppUpdater.hasUpdate() ? View.VISIBLE : View.GONE);
        }
    }

    public String getDebugInfo() {
        return describe();
    }

    public String describe() {
        return getLogDescription();
    }

    public String getLogDescription() {
        return getStateDescription();
    }

    public String getStateDescription() {
        return describeState();
    }

    public String describeState() {
        return getDebugDescription();
    }

    public String getDebugDescription() {
        return getScreenName();
    }

    public String getCurrentClassInfo() {
        String info;
        try {
            info = getDebugInfo();
        } catch (Exception e) {
            info = null;
        }
        return String.format("%s[%s]", getClass().getSimpleName(), TextUtils2.defaultIfNull(info, ""));
    }

    public String getPageLink() {
        return null;
    }

    public int getCatalogItemType() {
        return 0;
    }

    public int getGlobalSearchType() {
        return 0;
    }

    /** A key unique to this activity instance (listener registry, caches, requests). */
    public String getActivityKey() {
        return activityKey;
    }

    public String getTaskKey() {
        return activityKey;
    }

    public String getRequestTag() {
        return activityKey;
    }

    public String getAccountId() {
        return activityKey;
    }

    public String getSessionTag() {
        return activityKey;
    }

    public String getOwnerKey() {
        return activityKey;
    }

    public String getCurrentPath() {
        return getClass().getName();
    }

    // ================================================================== state helpers

    public void saveState(Bundle outState) {
        saveInstanceState(outState);
    }

    public void saveInstanceState(Bundle outState) {
        saveInstanceBundle(outState);
    }

    public void saveInstanceBundle(Bundle outState) {
        saveActivityState(outState);
    }

    public void saveActivityState(Bundle outState) {
    }

    /** The saved state if there is one, else the launching intent's extras. */
    public Bundle getBundleFromIntent(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return savedInstanceState;
        }
        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        return extras != null ? extras : new Bundle();
    }

    public Bundle getLaunchArgs(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Bundle extrasOf(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Bundle getParams(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Bundle getParamsBundle(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Bundle getStartParams(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Bundle getStateBundle(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Bundle getStateOrExtras(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Bundle readExtras(Bundle savedInstanceState) {
        return getBundleFromIntent(savedInstanceState);
    }

    public Context getContext() {
        return this;
    }

    public BaseActivity getHostActivity() {
        return this;
    }

    public boolean isDestroyedState() {
        return destroyedState || isFinishing();
    }

    public boolean isActive() {
        return !isDestroyedState();
    }

    public boolean isActivityAlive() {
        return isActive();
    }

    public boolean isActivityVisibleNow() {
        return resumed;
    }

    public boolean isSessionInvalid() {
        return !NetClient.hasSession();
    }

    public boolean acceptsResult(String text) {
        return isActive();
    }

    /** Asks the screen whether it may be left; by default it may. */
    public boolean requestLeave(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
        return true;
    }

    public void closeWithFragmentCleanup() {
        finish();
    }

    public void onDataChanged(String reason) {
        refreshActionBar();
    }

    /** An element chosen in a list of this screen opens on its page. */
    public void openElement(Element element, int position) {
        openElementPage(element, position);
    }

    /** A mark's reminder changed on this screen: the app bar (alarm sign) and the data shown follow. */
    public void onMarkAlarmChanged(int markId, int alarmType, int alarmState, long alarmTime) {
        AppLog.logInfo(getLogTag(), String.format("mark %d alarm type=%d state=%d time=%d", markId, alarmType, alarmState, alarmTime));
        onDataChanged("mark_alarm");
    }

    public void onElementSelected(Element element, int actionId) {
        openElementPage(element, actionId);
    }

    public void openElementPage(Element element, int position) {
        openInfo(this, element);
    }

    public Element getItem(int position) {
        return null;
    }

    public void onFragmentVisibilityChanged(BaseFragment fragment, boolean visible) {
        if (visible) {
            invalidateActionBar();
        }
    }

    public void onTargetChanged(int animation, Object view, boolean add) {
        HashSet<Object> set = trackedAnimations.get(animation);
        if (add) {
            if (set == null) {
                set = new HashSet<>();
                trackedAnimations.put(animation, set);
            }
            set.add(view);
        } else if (set != null) {
            set.remove(view);
        }
    }

    public void onDialogDismissed() {
        invalidateActionBar();
    }

    public void onAuthDialogDismissed() {
        onDialogDismissed();
    }

    public void handleInnerUrl(String url) {
        if (url != null && url.length() > 0) {
            app.ui.InnerLinkRouter.openInnerLink(url, this, false);
        }
    }

    public void sendLog(String topic) {
        SendReportDialog.showReportDialog(this, String.format("%s>%s", getCurrentClassInfo(), TextUtils2.defaultIfNull(topic, "")), false);
    }

    public void sendScreenshot() {
        SendReportDialog.showReportDialog(this, String.format("%s>screenshot", getCurrentClassInfo()), true);
    }

    public void showMessage(String title, String message) {
        showMessageSafe(this, title, message);
    }

    public String getImageLinks(SessionManager.IntPair pair) {
        if (pair == null) {
            return "";
        }
        return SessionManager.IntPair.pairToString(pair.major, pair.minor);
    }

    /** The status text shown while a file operation of this screen runs (the screen's title). */
    public String getUploadContext() {
        return TextUtils2.defaultIfNull(screenTitle, getScreenName());
    }

    public String getConnection() {
        return getUploadContext();
    }

    public FragmentManager B() {
        return getSupportFragmentManager();
    }

    public FragmentManager getPagerFragmentManager() {
        return getSupportFragmentManager();
    }

    public Lifecycle getPagerLifecycle() {
        return getLifecycle();
    }

    public String getCurrentUserName() {
        UserContact user = NetClient.getUserObject();
        return user != null ? user.getTitle() : "";
    }

    public int getCurrentUserId() {
        return NetClient.getSessionRvsId();
    }

    public ArrayList<Element> getCurrentUserGroups() {
        ArrayList<Element> result = new ArrayList<>();
        Element group = NetClient.getActiveClient();
        if (group != null) {
            result.add(group);
        }
        return result;
    }

    public Object getAccountInfo() {
        return NetClient.getSession();
    }

    public Object getSession() {
        return NetClient.getSession();
    }

    public Object getDatabase() {
        return app.sections.DatabaseHelper.getInstance();
    }

    // ================================================================== counters (badges)

    public int getUnreadCount() {
        return NotificationCounters.unread();
    }

    public static int getImportantCount() {
        return NotificationCounters.important();
    }

    public static int getImportantNotificationsCount() {
        return NotificationCounters.important();
    }

    public static int getContactsCount() {
        return NotificationCounters.contacts();
    }

    public int getForumsUnreadCount() {
        return NotificationCounters.forums();
    }

    public int getForumUnreadCount() {
        return NotificationCounters.forums();
    }

    public int getForumNewCount() {
        return NotificationCounters.forums();
    }

    public int getImportantForumsCount() {
        return NotificationCounters.important();
    }

    public int getMessagesUnreadCount() {
        return NotificationCounters.messages();
    }

    public int getMessageCount() {
        return NotificationCounters.messages();
    }

    public int getForumMessageCount() {
        return NotificationCounters.forums();
    }

    public int getHistoryCount() {
        return NotificationCounters.messages();
    }

    public int getNotificationCount() {
        return NotificationCounters.unread();
    }

    public int getTalvovanNotificationCount() {
        return NotificationCounters.unread();
    }

    public int getPendingCounter() {
        return NotificationCounters.pending();
    }

    /** Badge counters read from the database (unread events kept by the notification dispatcher). */
    static class NotificationCounters {
        static int safe(java.util.concurrent.Callable<Integer> query) {
            try {
                Integer v = query.call();
                return v != null ? Math.max(0, v) : 0;
            } catch (Exception e) {
                AppLog.logException(e);
                return 0;
            }
        }

        static int unread() {
            return safe(new java.util.concurrent.Callable<Integer>() {
                public Integer call() {
                    return app.ui.NotificationDispatcher.getBadgeCount();
                }
            });
        }

        static int messages() {
            return safe(new java.util.concurrent.Callable<Integer>() {
                public Integer call() {
                    return app.sections.DbQueries.ChatIds.countUnread();
                }
            });
        }

        static int contacts() {
            return safe(new java.util.concurrent.Callable<Integer>() {
                public Integer call() {
                    return app.sections.DbQueries.ElementQueries.countUnread();
                }
            });
        }

        /** Unread channel events: everything counted in the badge that is not a chat or a contact. */
        static int forums() {
            return Math.max(0, unread() - messages() - contacts());
        }

        static int important() {
            return forums();
        }

        static int pending() {
            return unread();
        }
    }

    // ================================================================== geometry

    public Point getDisplaySize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public Point getScreenSize() {
        return getDisplaySize();
    }

    public Point getDisplayPoint() {
        return getDisplaySize();
    }

    public int getScreenWidth() {
        return getDisplaySize().x;
    }

    public int getScreenHeight() {
        return getDisplaySize().y;
    }

    public int getContentWidth() {
        return getScreenWidth();
    }

    public int getContentHeight() {
        return getContentAreaHeight();
    }

    public int getContentAreaHeight() {
        int height = getScreenHeight() - getTopInset() - getBottomInset();
        if (actionBarView != null && actionBarView.getVisibility() == View.VISIBLE) {
            height -= actionBarView.getHeight() > 0 ? actionBarView.getHeight() : dp(48);
        }
        return Math.max(0, height);
    }

    public int getMainWidth() {
        return getScreenWidth();
    }

    public int getMainX() {
        return 0;
    }

    public int getTopInset() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return Math.max(0, r.top);
    }

    public int getBottomInset() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int bottom = getScreenHeight() - r.bottom;
        return r.bottom > 0 ? Math.max(0, bottom) : 0;
    }

    public Point getTouchPoint() {
        return new Point(touchPoint);
    }

    public Point getLastTouchPoint() {
        return getTouchPoint();
    }

    public Point getMenuAnchor() {
        return getTouchPoint();
    }

    public Point getMenuOffset() {
        return new Point(getMenuOffsetX(), getMenuOffsetY());
    }

    public int getMenuOffsetX() {
        return getTopInset();
    }

    public int getMenuOffsetY() {
        return getBottomInset();
    }

    public int getMarginX() {
        return getTopInset();
    }

    public int getMarginY() {
        return getBottomInset();
    }

    public int getMenuWidth() {
        return getScreenWidth();
    }

    public int getMenuHeight() {
        return getScreenHeight();
    }

    public int getMenuMaxWidth() {
        return getScreenWidth();
    }

    public int getMenuMaxHeight() {
        return getScreenHeight();
    }

    public int getPopupWidth() {
        return getScreenWidth();
    }

    public int getPopupHeight() {
        return getScreenHeight();
    }

    public int getContextMenuTheme() {
        return getTopInset();
    }

    public int getContextMenuFontSize() {
        return getBottomInset();
    }

    public static int getListViewHeight(ListView list) {
        if (list == null) {
            return 0;
        }
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int total = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, list.getWidth()), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        return total + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }

    // ================================================================== keyboard

    public void beforeKeyboardShow(int delta) {
        keyboardShown = true;
    }

    public void beforeKeyboardHide(int delta) {
        keyboardShown = false;
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        hideKeyboard(this, focus != null ? focus : getWindow().getDecorView());
    }

    public void hideSoftKeyboard(View view) {
        hideKeyboard(this, view);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).keyboardShown = false;
        }
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        hideKeyboard(activity, view);
    }

    public static void showKeyboard(Activity activity, View view) {
        showKeyboard(activity, view, true);
    }

    public static void showKeyboard(Activity activity, View view, boolean requestFocus) {
        if (activity == null || view == null) {
            return;
        }
        if (activity instanceof BaseActivity && ((BaseActivity) activity).focusBlocked) {
            return;
        }
        if (requestFocus) {
            view.requestFocus();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).keyboardShown = true;
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        showKeyboard(activity, view, true);
    }

    public static void focusAndShowKeyboard(Activity activity, EditText edit) {
        if (edit == null) {
            return;
        }
        edit.requestFocus();
        edit.setSelection(edit.getText() != null ? edit.getText().length() : 0);
        showKeyboard(activity, edit, false);
    }

    public static void requestFieldFocus(View field) {
        if (field != null) {
            field.requestFocus();
        }
    }

    // ================================================================== liveness and threading

    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static boolean isAlive(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        return !(activity instanceof BaseActivity) || !((BaseActivity) activity).destroyedState;
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityAlive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityReady(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityUsable(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isValidActivity(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isAvailable(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isUsable(Activity activity) {
        return isAlive(activity);
    }

    public static boolean canShowToast(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityVisible() {
        return visibleActivity != null && isAlive(visibleActivity);
    }

    private static Activity ownerActivity(Object owner) {
        if (owner instanceof Activity) {
            return (Activity) owner;
        }
        if (owner instanceof Fragment) {
            return ((Fragment) owner).getActivity();
        }
        if (owner instanceof Context) {
            return findActivity((Context) owner);
        }
        return null;
    }

    /** Runs the task on the UI thread when its owner (activity, fragment, or none) is still usable. */
    public static void runOnUi(Object owner, Runnable task) {
        if (task == null) {
            return;
        }
        if (owner instanceof Fragment && !((Fragment) owner).isAdded()) {
            return;
        }
        Activity activity = ownerActivity(owner);
        if (activity != null) {
            if (isAlive(activity)) {
                activity.runOnUiThread(task);
            }
        } else if (owner == null || !(owner instanceof Activity || owner instanceof Fragment)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
        }
    }

    public static void runOnActivity(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void runForActivity(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void runForFragment(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void runIfAttached(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void runWhenAttached(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void postToUi(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void postToActivity(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void postToFragment(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void postIfUsable(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    public static void postWhenReady(Object owner, Runnable task) {
        runOnUi(owner, task);
    }

    // ================================================================== dialogs and popups

    public static void dismissDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                Activity owner = findActivity(dialog.getContext());
                if (owner == null || isAlive(owner)) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void dismissSafely(Dialog dialog) {
        dismissDialog(dialog);
    }

    public static void dismissPopup(PopupWindow popup) {
        if (popup == null) {
            return;
        }
        try {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** Before a popup covers the screen: the keyboard goes away. */
    public static void preparePopup(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            hideKeyboard(activity, focus);
        }
    }

    public static void dismissPopupSafely(PopupWindow popup) {
        dismissPopup(popup);
    }

    public static void showMessageSafe(Activity activity, String title, String message) {
        if (!isAlive(activity)) {
            return;
        }
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(TextUtils2.defaultIfNull(title, ""))
                    .setMessage(TextUtils2.defaultIfNull(message, ""))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void showDialog(Activity activity, String title, String message) {
        showMessageSafe(activity, title, message);
    }

    /** The state shown when there is nothing to show (no login and no public start page): the login. */
    public static void showNoContent(BaseActivity activity, boolean force, String reason) {
        AppLog.logInfo(LOG_TAG, String.format("showNoContent %s", TextUtils2.defaultIfNull(reason, "")));
        if (!NetClient.hasSession() || force) {
            showAuth(activity, force, reason);
        }
    }

    // ================================================================== inflaters

    public static LayoutInflater inflaterFor(Context context) {
        return LayoutInflater.from(context != null ? context : ApplicationCustom.getAppContext());
    }

    public static LayoutInflater getInflater(Context context) {
        return inflaterFor(context);
    }

    public static LayoutInflater inflaterOf(Context context) {
        return inflaterFor(context);
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return inflaterFor(context);
    }

    // ================================================================== animations and icons

    public static void applyAnimation(int animation, Object target, boolean add, HashMap<Integer, HashSet<Object>> attached) {
        if (target == null) {
            return;
        }
        AnimationHelper.updateTarget(animation, target, add, "ba", null);
        if (attached != null) {
            HashSet<Object> set = attached.get(animation);
            if (add) {
                if (set == null) {
                    set = new HashSet<>();
                    attached.put(animation, set);
                }
                set.add(target);
            } else if (set != null) {
                set.remove(target);
            }
        }
    }

    public static void trackAnimation(int animation, ImageView target, boolean add, HashMap<Integer, HashSet<Object>> attached) {
        applyAnimation(animation, target, add, attached);
    }

    public static void stopTrackedAnimations(HashMap<Integer, HashSet<Object>> attached, String tag) {
        if (attached == null) {
            return;
        }
        for (Map.Entry<Integer, HashSet<Object>> entry : attached.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                AnimationHelper.removeTargets(entry.getKey(), new ArrayList<Object>(entry.getValue()), tag);
                entry.getValue().clear();
            }
        }
    }

    public static void releaseListeners(HashMap<Integer, HashSet<Object>> attached, String tag) {
        stopTrackedAnimations(attached, tag);
    }

    public static void showAlarm(ImageView icon) {
        if (icon == null) {
            return;
        }
        int id = ResourceHelper.getDrawableId(icon.getContext(), "vmg_alarm");
        if (id != 0) {
            icon.setImageResource(id);
        }
        icon.setVisibility(View.VISIBLE);
        AnimationHelper.updateTarget(ANIM_ALARM, icon, true, "alarm", null);
    }

    public static void animateAlarmIcon(ImageView icon) {
        showAlarm(icon);
    }

    public static void startAlarmAnimation(ImageView icon) {
        showAlarm(icon);
    }

    public static void initLoaderImage(ImageView image) {
        if (image == null) {
            return;
        }
        int id = ResourceHelper.getDrawableId(image.getContext(), "vmg_loading");
        if (id != 0) {
            image.setImageResource(id);
        }
    }

    public static void initSpinner(ImageView image) {
        initLoaderImage(image);
    }

    public static void prepareLoadingImage(ImageView image) {
        initLoaderImage(image);
    }

    public static void prepareProgressIcon(ImageView image) {
        initLoaderImage(image);
    }

    public static void styleProgressIcon(ImageView image) {
        initLoaderImage(image);
    }

    public static void applyIconStyle(ImageView image) {
        if (image != null) {
            image.setColorFilter(ICON_COLOR_LIGHT);
        }
    }

    public static void startLoadingAnimation(ImageView image) {
        if (image == null) {
            return;
        }
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        image.startAnimation(rotate);
    }

    public static void resetProgressImage(ImageView image) {
        if (image != null) {
            image.clearAnimation();
        }
    }

    /** A loading overlay of the same height as the button it replaces. */
    public static void setupLoadingView(RelativeLayout layout, ImageView image, float height) {
        if (layout == null) {
            return;
        }
        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        if (lp != null && height > 0) {
            lp.height = (int) height;
            layout.setLayoutParams(lp);
        } else if (height > 0) {
            layout.setMinimumHeight((int) height);
        }
        initLoaderImage(image);
        if (image != null && height > 0) {
            ViewGroup.LayoutParams ilp = image.getLayoutParams();
            if (ilp != null) {
                ilp.width = (int) (height * 0.7f);
                ilp.height = (int) (height * 0.7f);
                image.setLayoutParams(ilp);
            }
        }
        layout.setVisibility(View.GONE);
    }

    public static void applyBadgeStyle(RelativeLayout layout, TextView text) {
        fitCircleToText(layout, text);
    }

    public void fitBadgeToText(RelativeLayout layout, TextView text) {
        fitCircleToText(layout, text);
    }

    /** Makes the badge a circle (or pill) just large enough for its number; its colours are the caller's. */
    public static void fitCircleToText(RelativeLayout layout, TextView text) {
        if (layout == null || text == null) {
            return;
        }
        text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int h = Math.max(text.getMeasuredHeight(), 1);
        int w = Math.max(text.getMeasuredWidth() + h / 2, h);
        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        if (lp != null) {
            lp.width = w;
            lp.height = h;
            layout.setLayoutParams(lp);
        }
        text.setGravity(Gravity.CENTER);
    }

    public static void showNewCountBadge(View container, TextView label, boolean show) {
        if (container != null) {
            container.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (label != null && show) {
            label.setText("new");
        }
    }

    public static void showCountBadgeSized(View container, int count, int size, boolean show) {
        if (container == null) {
            return;
        }
        container.setVisibility(show && count > 0 ? View.VISIBLE : View.GONE);
        if (size > 0) {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            if (lp != null) {
                lp.width = size;
                lp.height = size;
                container.setLayoutParams(lp);
            }
        }
        if (container instanceof TextView) {
            ((TextView) container).setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    // ================================================================== starting activities

    public static boolean startActivitySafely(Context context, Intent intent, String tag) {
        if (context == null || intent == null) {
            return false;
        }
        AppLog.logInfo(LOG_TAG, String.format("startActivity %s", TextUtils2.defaultIfNull(tag, "")));
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLog.logError(LOG_TAG, String.format("no activity for %s: %s", TextUtils2.defaultIfNull(tag, ""), e.getMessage()));
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    private static Context contextOf(Object owner) {
        if (owner instanceof Context) {
            return (Context) owner;
        }
        if (owner instanceof Fragment) {
            return ((Fragment) owner).getActivity();
        }
        return null;
    }

    public static void startActivityLogged(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivitySafe(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityChecked(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityForAction(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityForFragment(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityFrom(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityFromFragment(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityTagged(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityTracked(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityWithLog(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityWithTag(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startActivityWithReason(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startChildActivity(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startExternal(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startTrackedActivity(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startTrackedFromFragment(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void startWithTag(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    public static void launchActivity(Object owner, Intent intent, String tag) {
        startActivitySafely(contextOf(owner), intent, tag);
    }

    /** Starts for a result from an activity or a fragment (the fragment then receives it). */
    public static boolean startActivityForResultChecked(Object owner, Intent intent, int requestCode, String tag) {
        if (owner == null || intent == null) {
            return false;
        }
        AppLog.logInfo(LOG_TAG, String.format("startActivityForResult %d %s", requestCode, TextUtils2.defaultIfNull(tag, "")));
        try {
            if (owner instanceof Fragment) {
                if (!((Fragment) owner).isAdded()) {
                    return false;
                }
                ((Fragment) owner).startActivityForResult(intent, requestCode);
                return true;
            }
            if (owner instanceof Activity) {
                ((Activity) owner).startActivityForResult(intent, requestCode);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            AppLog.logError(LOG_TAG, String.format("no activity for %s: %s", TextUtils2.defaultIfNull(tag, ""), e.getMessage()));
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static void startActivityForResultTagged(Object owner, Intent intent, int requestCode, String tag) {
        startActivityForResultChecked(owner, intent, requestCode, tag);
    }

    public static void startActivityForResultSafe(Object owner, Intent intent, int requestCode, String tag) {
        startActivityForResultChecked(owner, intent, requestCode, tag);
    }

    public static void startActivityForResultFromActivity(Object owner, Intent intent, int requestCode, String tag) {
        startActivityForResultChecked(owner, intent, requestCode, tag);
    }

    public static void startActivityForResultFromFragment(Object owner, Intent intent, int requestCode, String tag) {
        startActivityForResultChecked(owner, intent, requestCode, tag);
    }

    public static void launchForResult(Object owner, Intent intent, int requestCode, String tag) {
        startActivityForResultChecked(owner, intent, requestCode, tag);
    }

    public static String backStackName(String name, boolean withKey) {
        String base = TextUtils2.defaultIfNull(name, "");
        return withKey ? String.format("%s@%d", base, System.identityHashCode(base)) : base;
    }

    public static void trace(String message) {
        AppLog.logVerbose(LOG_TAG, message);
    }

    public static void restart(Activity activity, boolean clearTask) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ContactsMainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | (clearTask ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        startActivitySafely(activity, intent, "ba:restart");
        if (!(activity instanceof ContactsMainMenuActivity)) {
            activity.finish();
        } else if (!NetClient.hasSession()) {
            // logged out: the main screen asks for the login again
            ((ContactsMainMenuActivity) activity).onLoginCompleted(false, "restart");
            showAuth((BaseActivity) activity, false, "restart no session");
        }
    }

    // ================================================================== navigation to element / user screens

    public static final int TAB_INFO = 0;
    public static final int TAB_FEED = 1;
    public static final int TAB_MESSAGES = 2;
    public static final int TAB_MARKS = 3;
    public static final int TAB_FILES = 4;

    private static String tabName(Context context, boolean user, int tab) {
        switch (tab) {
            case TAB_FEED:
                return TextUtils2.getStringFromContext(context, user ? R.string.action_forum_with_user : R.string.action_element_forums);
            case TAB_MESSAGES:
                return TextUtils2.getStringFromContext(context, user ? R.string.action_messages_with_user : R.string.action_element_messages);
            case TAB_MARKS:
                return TextUtils2.getStringFromContext(context, user ? R.string.action_marks_with_user : R.string.action_element_marks);
            case TAB_FILES:
                return "public_files_tab";
            default:
                return TextUtils2.getStringFromContext(context, user ? R.string.action_other_user_info : R.string.action_element_info);
        }
    }

    /** The intent of an element's (type != 2) or a user's (type 2) card opened on the given tab. */
    public static Intent buildElementIntent(Context context, int id, int type, int tab) {
        boolean user = type == 2;
        Intent intent = new Intent(context, user ? OtherUserActivity.class : OneElementActivity.class);
        intent.putExtra("bundle_param_element", Element.formatIdPair(type, id));
        intent.putExtra(user ? "user_activity" : "one_element_start_fragment", tabName(context, user, tab));
        return intent;
    }

    private static void openElementTab(Object owner, int id, int type, int tab, String tag) {
        Context context = contextOf(owner);
        if (context == null || id <= 0) {
            AppLog.logWarning(LOG_TAG, String.format("open %s: no context or id=%d", tag, id));
            return;
        }
        startActivitySafely(context, buildElementIntent(context, id, type, tab), tag);
    }

    public static void openInfo(Object owner, int id, int type) {
        openElementTab(owner, id, type, TAB_INFO, "ba:openInfo");
    }

    public static void openInfo(Object owner, Element element) {
        if (element != null) {
            openInfo(owner, element.getId(), element.getType());
        }
    }

    public static void openElementInfo(Object owner, Element element) {
        openInfo(owner, element);
    }

    public static void openUserInfo(Object owner, Element element) {
        openInfo(owner, element);
    }

    public static void showElementInfo(Object owner, Element element) {
        openInfo(owner, element);
    }

    public static void openForumInfo(Object owner, int id, int type) {
        openInfo(owner, id, type);
    }

    public static void showForumInfo(Object owner, int id, int type) {
        openInfo(owner, id, type);
    }

    public static void openTopicInfo(Object owner, int id, int type) {
        openInfo(owner, id, type);
    }

    public static void openElement(Object owner, int id, int type) {
        openInfo(owner, id, type);
    }

    public static void openElement(Object owner, int id, boolean newTask) {
        openInfo(owner, id, 2);
    }

    public static void openElement(Object owner, Element element) {
        openInfo(owner, element);
    }

    public static void openElement(Object owner, Element element, boolean newTask) {
        openInfo(owner, element);
    }

    /** A user's chat / card / marks opened from this screen (fromDefault: opened by default, not by the user). */
    public void openUserMessages(int userId, boolean fromDefault) {
        openElementTab(this, userId, 2, TAB_MESSAGES, fromDefault ? "ba:user_msgs_default" : "ba:user_msgs");
    }

    public void openContactChat(int userId, boolean fromDefault) {
        openUserMessages(userId, fromDefault);
    }

    public void openContactCard(int userId, boolean fromDefault) {
        openElementTab(this, userId, 2, TAB_INFO, fromDefault ? "ba:user_info_default" : "ba:user_info");
    }

    public void openUserMarks(int userId, boolean fromDefault) {
        openMarks(this, userId, 2, false);
    }

    public static void openGroup(Object owner, Element group) {
        openInfo(owner, group);
    }

    public static void openContact(Object owner, Element contact) {
        openInfo(owner, contact);
    }

    public static void openForum(Object owner, int id, int type) {
        openElementTab(owner, id, type, TAB_FEED, "ba:openForum");
    }

    public static void openForum(Object owner, Element element) {
        if (element != null) {
            openForum(owner, element.getId(), element.getType());
        }
    }

    public static void openForumById(Object owner, int id, int type) {
        openForum(owner, id, type);
    }

    public static void openTopic(Object owner, int id, int type) {
        openForum(owner, id, type);
    }

    public static void openChannel(Object owner, Element element) {
        openForum(owner, element);
    }

    public static void openElementChannel(Object owner, Element element) {
        openForum(owner, element);
    }

    public static void openUserForum(Object owner, Element user) {
        openForum(owner, user);
    }

    public static void openUserMessages(Object owner, int userId) {
        openElementTab(owner, userId, 2, TAB_MESSAGES, "ba:openUserMessages");
    }

    public static void openMarks(Object owner, int id, int type, boolean tryOpenReminder) {
        Context context = contextOf(owner);
        if (context == null || id <= 0) {
            return;
        }
        Intent intent = buildElementIntent(context, id, type, TAB_MARKS);
        if (tryOpenReminder) {
            intent.putExtra("marks_try_open_reminder", "1");
        }
        startActivitySafely(context, intent, "ba:openMarks");
    }

    public static void openMarks(Object owner, Element element, boolean tryOpenReminder) {
        if (element != null) {
            openMarks(owner, element.getId(), element.getType(), tryOpenReminder);
        }
    }

    public static void openMarksById(Object owner, int id, int type, boolean tryOpenReminder) {
        openMarks(owner, id, type, tryOpenReminder);
    }

    public static void openElementMarks(Object owner, Element element, boolean tryOpenReminder) {
        openMarks(owner, element, tryOpenReminder);
    }

    public static void openElementMarks(Object owner, int id, int type, boolean tryOpenReminder) {
        openMarks(owner, id, type, tryOpenReminder);
    }

    public static void openUserMarks(Object owner, Element user, boolean tryOpenReminder) {
        openMarks(owner, user, tryOpenReminder);
    }

    public static void openElementAlarm(Object owner, int type, int id) {
        openMarks(owner, id, type, true);
    }

    /** Opens the marks tab of the element at one of its mark folders. */
    public static void openMarksFolder(Object owner, Element element, int folderId, boolean tryOpenReminder) {
        Context context = contextOf(owner);
        if (context == null || element == null) {
            return;
        }
        Intent intent = buildElementIntent(context, element.getId(), element.getType(), TAB_MARKS);
        intent.putExtra("marks_folder_id", String.valueOf(folderId));
        if (tryOpenReminder) {
            intent.putExtra("marks_try_open_reminder", "1");
        }
        startActivitySafely(context, intent, "ba:openMarksFolder");
    }

    public static void openFolder(Object owner, Element element, int folderId, boolean tryOpenReminder) {
        openMarksFolder(owner, element, folderId, tryOpenReminder);
    }

    public static void openElementFolder(Object owner, Element element, int folderId, boolean tryOpenReminder) {
        openMarksFolder(owner, element, folderId, tryOpenReminder);
    }

    /** Opens the element's public files tab in the given folder mode, optionally at a start/current url. */
    public static void openFiles(Object owner, int id, int type, int mode, String startUrl, String currentUrl) {
        Context context = contextOf(owner);
        if (context == null || id <= 0) {
            return;
        }
        Intent intent = buildElementIntent(context, id, type, TAB_FILES);
        intent.putExtra("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
        intent.putExtra("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatIdPair(type, id));
        if (startUrl != null) {
            intent.putExtra("WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
        }
        if (currentUrl != null) {
            intent.putExtra("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
        }
        startActivitySafely(context, intent, "ba:openFiles");
    }

    public static void openFiles(Object owner, Element element, int mode, String startUrl, String currentUrl) {
        if (element != null) {
            openFiles(owner, element.getId(), element.getType(), mode, startUrl, currentUrl);
        }
    }

    public static void openFilesById(Object owner, int id, int type, int mode, String startUrl, String currentUrl) {
        openFiles(owner, id, type, mode, startUrl, currentUrl);
    }

    public static void openElementFiles(Object owner, Element element, int mode, String startUrl, String currentUrl) {
        openFiles(owner, element, mode, startUrl, currentUrl);
    }

    public static boolean canOpenFiles(int id, int type) {
        return id > 0 && app.ui.FeatureFlags.isWebDavEnabled();
    }

    public boolean isPublicFilesAllowed(int id, int type) {
        return canOpenFiles(id, type);
    }

    public static boolean isElementAvailable(int id, int type) {
        return id > 0 && type > 0;
    }

    public static boolean canModerate(BaseActivity activity) {
        return checkAccess(activity);
    }

    public static boolean checkAccess(BaseActivity activity) {
        return isAlive(activity) && NetClient.hasSession();
    }

    public static boolean isAuthorized(BaseActivity activity) {
        return NetClient.hasSession() && !SessionManager.isUserAuthFailed();
    }

    /** A WebDAV server's folder in the files screen. */
    public static void openWebDavServer(Object owner, String url, String login, String password, String path) {
        Context context = contextOf(owner);
        if (context == null || url == null) {
            return;
        }
        String start = url;
        if (path != null && path.length() > 0) {
            start = url.endsWith("/") || path.startsWith("/") ? url + path : url + "/" + path;
        }
        Intent intent = new Intent(context, WebDavPublicFilesActivity.class);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", start);
        intent.putExtra("WEBDAV_PUBLIC_FILES_CURRENT_URL", start);
        intent.putExtra("WEBDAV_PUBLIC_FILES_LOGIN", TextUtils2.defaultIfNull(login, ""));
        intent.putExtra("WEBDAV_PUBLIC_FILES_PASSWORD", TextUtils2.defaultIfNull(password, ""));
        startActivitySafely(context, intent, "ba:openWebDavServer");
    }

    /** A web application (service element) in the web-app screen. */
    public static void openApplication(Element app, BaseActivity activity) {
        if (app == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", TextUtils2.defaultIfNull(app.getTitle(), "Сервис"));
        intent.putExtra("web_app_element_ids_param", String.format("%d:%d", app.getType(), app.getId()));
        intent.putExtra("web_app_tag_for_log_param", String.format("app%d:%d", app.getType(), app.getId()));
        startActivitySafely(activity, intent, "ba:openApplication");
    }

    public static void openAppUrl(String url, BaseActivity activity) {
        if (url == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", "Приложение");
        intent.putExtra("web_app_start_url_param", url);
        intent.putExtra("web_app_tag_for_log_param", "app_url");
        startActivitySafely(activity, intent, "ba:openAppUrl");
    }

    private static Intent forumIntent(Context context, int id, int type, boolean fromDefault, String text, int serId, int numId) {
        Intent intent = buildElementIntent(context, id, type, TAB_FEED);
        intent.putExtra("from_default", fromDefault);
        if (!TextUtils2.isNullOrEmpty(text)) {
            intent.putExtra("forums_start_search_string", text);
        }
        if (serId >= 0 && numId >= 0) {
            intent.putExtra("forum_msg_ser_id", String.valueOf(serId));
            intent.putExtra("forum_msg_num_id", String.valueOf(numId));
        }
        return intent;
    }

    /** A channel's card opened on its feed (at a post, or searching for text, when given). */
    public static Intent createForumIntent(Context context, int id, int type, boolean newPost, String text, int serId, int numId) {
        return forumIntent(context, id, type, newPost, text, serId, numId);
    }

    public static Intent createForumIntent(Context context, int id, int type, boolean newPost, String text) {
        return forumIntent(context, id, type, newPost, text, -1, -1);
    }

    public static Intent buildOneForumIntent(Context context, int id, int type, boolean newPost, String text, int serId, int numId) {
        return forumIntent(context, id, type, newPost, text, serId, numId);
    }

    public static Intent buildRepostIntent(Context context, int id, int type, boolean newPost, String text, int serId, int numId) {
        return forumIntent(context, id, type, newPost, text, serId, numId);
    }

    public static Intent buildForumIntent(Context context, int id, int type, boolean newPost, String text) {
        return forumIntent(context, id, type, newPost, text, -1, -1);
    }

    public static Intent buildCommunityIntent(Context context, int id, int type, boolean newPost, String text) {
        return forumIntent(context, id, type, newPost, text, -1, -1);
    }

    public static String getCleanTextViewLink(String link) {
        if (link == null) {
            return "";
        }
        String s = link.trim();
        while (s.length() > 0 && ".,;:!?)\"'".indexOf(s.charAt(s.length() - 1)) >= 0) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static void showAccountDialog(BaseActivity activity, int id, int type) {
        openInfo(activity, id, type);
    }

    // ================================================================== login dialog

    public static boolean isAuthDialogShown(BaseActivity activity) {
        return authDialog != null && authDialog.isShowing();
    }

    /** Shows the login dialog over the activity (runs LoginDialogTask on the UI thread). */
    public static void showAuth(final BaseActivity activity, boolean force, String reason) {
        AppLog.logInfo(LOG_TAG, String.format("showAuth %s", TextUtils2.defaultIfNull(reason, "")));
        if (!isAlive(activity)) {
            authRequired = true;
            return;
        }
        if (isAuthDialogShown(activity)) {
            if (!force) {
                return;
            }
            dismissAuthDialog(activity, "showAuth force");
        }
        authRequired = false;
        runOnUi(activity, new LoginDialogTask(activity, null));
    }

    /** The organisation login variant of the dialog. */
    public static void showAuthWithOrg(BaseActivity activity, String orgInfo) {
        if (isAlive(activity)) {
            runOnUi(activity, new LoginDialogTask(activity, orgInfo));
        }
    }

    public static void dismissAuthDialog(BaseActivity activity, String reason) {
        AppLog.logInfo(LOG_TAG, String.format("dismissAuthDialog %s", TextUtils2.defaultIfNull(reason, "")));
        Dialog dialog = authDialog;
        authDialog = null;
        dismissDialog(dialog);
    }

    public static String getEnteredLogin() {
        return editLogin != null && editLogin.getText() != null ? TextUtils2.trimWhitespace(editLogin.getText().toString()) : "";
    }

    public static String getEnteredPassword() {
        return editPassword != null && editPassword.getText() != null ? editPassword.getText().toString() : "";
    }

    public static String getSelectedOrg() {
        if (orgSpinner == null) {
            return "";
        }
        int pos = orgSpinner.getSelectedItemPosition();
        if (pos >= 0 && pos < orgIds.size()) {
            return orgIds.get(pos);
        }
        return "";
    }

    public static boolean isPasswordVisible(TextView password) {
        return password != null && !(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    public static void updateShowPasswordIcon(ImageView icon, TextView password, boolean shown) {
        if (icon == null) {
            return;
        }
        int id = ResourceHelper.getDrawableId(icon.getContext(), shown ? "vmg_eye_closed" : "vmg_eye_open");
        if (id != 0) {
            icon.setImageResource(id);
        }
        icon.setContentDescription(shown ? "hide password" : "show password");
    }

    public static void setLoginLoading(boolean loading) {
        setLoading(loginButton, authLoadingLayout, loading);
    }

    public static void setLoginWithGroupLoading(boolean loading) {
        setLoading(loginWithGroupButton, authLoadingWithGroupLayout, loading);
    }

    private static void setLoading(Button button, RelativeLayout loadingLayout, boolean loading) {
        if (button != null) {
            button.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (loadingLayout.getChildCount() > 0 && loadingLayout.getChildAt(0) instanceof ImageView) {
                ImageView image = (ImageView) loadingLayout.getChildAt(0);
                if (loading) {
                    startLoadingAnimation(image);
                } else {
                    resetProgressImage(image);
                }
            }
        }
    }

    /** Back from the organisation choice to the login/password part. */
    public static void hideChooseOrgPart() {
        if (chooseOrgPart != null) {
            chooseOrgPart.setVisibility(View.GONE);
        }
        if (loginPasswordPart != null) {
            loginPasswordPart.setVisibility(View.VISIBLE);
        }
        if (loginButton != null) {
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the organisation choice the server asked for (status CHOOSE_GROUP). */
    public static void showChooseOrgPart(Map<String, String> response) {
        orgNames.clear();
        orgIds.clear();
        if (response != null) {
            String groups = TextUtils2.defaultIfNull(response.get("groups"), "");
            for (String entry : groups.split(";")) {
                if (entry.trim().length() == 0) {
                    continue;
                }
                int eq = entry.indexOf('=');
                String id = eq > 0 ? entry.substring(0, eq).trim() : entry.trim();
                String name = eq > 0 ? entry.substring(eq + 1).trim() : entry.trim();
                orgIds.add(id);
                orgNames.add(name);
            }
        }
        if (orgAdapter != null) {
            orgAdapter.notifyDataSetChanged();
        }
        if (loginPasswordPart != null) {
            loginPasswordPart.setVisibility(View.GONE);
        }
        if (loginButton != null) {
            loginButton.setVisibility(View.GONE);
        }
        if (chooseOrgPart != null) {
            chooseOrgPart.setVisibility(View.VISIBLE);
        }
        if (chooseOrgText != null) {
            chooseOrgText.setTextColor(chooseOrgTextColor);
        }
    }

    /** Keeps the login for the dialog (and the password for the automatic login when asked to). */
    public static void storeCredentials(boolean autoLogin, String login, String password, int talvovanId, String innerOrg, String rootElementMinitel) {
        SharedPreferences prefs = ApplicationCustom.getAppContext().getSharedPreferences(PrefsCache.prefsName(LOGIN_PREFS, false), 0);
        String pwd = TextUtils2.defaultIfNull(password, "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("login", TextUtils2.trimWhitespace(TextUtils2.defaultIfNull(login, "")));
        editor.putString("pwd", pwd.length() > 0 ? TextUtils2.HexCodec.xorHex(pwd, SessionManager.getSrk()) : "");
        editor.putBoolean("auto", autoLogin && pwd.length() > 0);
        editor.putInt("talvovan_id", talvovanId);
        editor.putString("inner_org", TextUtils2.defaultIfNull(innerOrg, ""));
        editor.putString("root_element_minitel", TextUtils2.defaultIfNull(rootElementMinitel, ""));
        editor.apply();
    }

    /** Forgets the saved password (the login stays for the dialog). */
    public static void clearSavedLogin() {
        SharedPreferences prefs = ApplicationCustom.getAppContext().getSharedPreferences(PrefsCache.prefsName(LOGIN_PREFS, false), 0);
        prefs.edit().putString("pwd", "").putBoolean("auto", false).apply();
    }

    public static void clearCredentials(String reason) {
        AppLog.logInfo(LOG_TAG, String.format("clearCredentials %s", TextUtils2.defaultIfNull(reason, "")));
        clearSavedLogin();
        PrefsCache.putString("last_logged_user", "spwd", "", false);
        PrefsCache.putBoolean("last_logged_user", "auto_denied", true, false);
        // the session in memory follows: no password, no automatic login
        NetClient.getSession().loadFromPrefs(false);
    }

    public static void clearIni(String reason) {
        AppLog.logInfo(LOG_TAG, String.format("clearIni %s", TextUtils2.defaultIfNull(reason, "")));
        PrefsCache.clearCache();
    }

    /**
     * Logs out on every device: the server is told to end the user's sessions (the session thread stops after
     * it), the saved password is forgotten and the login is shown again (unless silent).
     */
    public static void requestLogout(int reasonCode, boolean silent, Runnable onDone) {
        AppLog.logInfo(LOG_TAG, String.format("requestLogout code=%d silent=%s", reasonCode, String.valueOf(silent)));
        SessionManager.logoutRequested = true;
        try {
            NetClient client = NetClient.getInstance();
            if (NetClient.isOnline()) {
                client.addJob(new NetClient.OfflineAllJob());
            } else {
                client.setSession(null);
            }
            clearCredentials("logout");
            client.resetSession();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if (onDone != null) {
            onDone.run();
        }
        BaseActivity activity = visibleActivity;
        if (activity != null && isAlive(activity)) {
            activity.onLoginCompleted(false, "logout");
            if (!silent) {
                showAuth(activity, true, "logout");
            }
        } else {
            authRequired = true;
        }
    }

    /** Logs in with the saved login and password without showing the dialog. */
    public static void startAutoLogin(BaseActivity activity, String login, String password, int talvovanId, String rootInfo) {
        if (activity == null || activity.loginInProgress) {
            return;
        }
        activity.loginInProgress = true;
        new LoginTask(activity, login, password, talvovanId, rootInfo, false, null).execute(new Void[0]);
    }

    /** Called when a login finished (true) or the user logged out (false). */
    public void onLoginCompleted(boolean success, String reason) {
        AppLog.logInfo(LOG_TAG, String.format("onLoginCompleted %s %s", String.valueOf(success), TextUtils2.defaultIfNull(reason, "")));
        runOnUi(this, new Runnable() {
            @Override
            public void run() {
                onDataChanged("login");
            }
        });
    }

    /** The HTTP login (NetClient.checkPassword), then the session goes online. */
    public static class LoginTask extends AsyncTask<Void, Void, NetClient.AuthResult> {
        private final BaseActivity activity;
        private final String login;
        private final String password;
        private final int talvovanId;
        private final String group;
        private final boolean withGroup;
        private final String orgInfo;
        private NetClient.UserSession session;

        public LoginTask(BaseActivity activity, String login, String password, int talvovanId, String group, boolean withGroup, String orgInfo) {
            this.activity = activity;
            this.login = TextUtils2.trimWhitespace(TextUtils2.defaultIfNull(login, ""));
            this.password = TextUtils2.defaultIfNull(password, "");
            this.talvovanId = talvovanId;
            this.group = TextUtils2.defaultIfNull(group, "");
            this.withGroup = withGroup;
            this.orgInfo = orgInfo;
        }

        @Override
        protected NetClient.AuthResult doInBackground(Void... params) {
            try {
                session = new NetClient.UserSession();
                session.login = login;
                NetClient.AuthResult result = NetClient.checkPassword(login, password, group, session);
                if (result != null && result.code == 0) {
                    session.loginTime = System.currentTimeMillis() / 1000L;
                    session.autoLogin = true;
                    session.saveToPrefs();
                    SessionManager.setUserAuthFailed(false);
                    SessionManager.logoutRequested = false;
                    NetClient.getInstance().setSession(session);
                    SessionManager.getInstance().initUserArea(activity);
                    NetClient.getInstance().restart("login");
                }
                return result;
            } catch (Exception e) {
                AppLog.logException(e);
                NetClient.AuthResult failed = new NetClient.AuthResult();
                failed.code = NetClient.isNetworkAvailable() ? -4 : -3;
                return failed;
            }
        }

        @Override
        protected void onPostExecute(NetClient.AuthResult result) {
            if (activity != null) {
                activity.loginInProgress = false;
            }
            setLoginLoading(false);
            setLoginWithGroupLoading(false);
            if (result == null) {
                return;
            }
            if (result.code == 0) {
                storeCredentials(true, login, password, talvovanId, session.getInnerOrg(), withGroup ? group : session.getGroupMinitel());
                NetClient.saveLastUser(login);
                if (activity != null) {
                    dismissAuthDialog(activity, "login ok");
                    activity.onLoginCompleted(true, "login");
                }
                return;
            }
            if (result.code == -620) {
                showChooseOrgPart(result.response);
                return;
            }
            SessionManager.setUserAuthFailed(true);
            String message;
            if (result.code == -623 && result.errorMessage != null) {
                message = result.errorMessage;
            } else {
                message = NetClient.getErrorText(result.code);
            }
            if (activity != null && isAlive(activity)) {
                if (!isAuthDialogShown(activity)) {
                    showAuth(activity, false, "login failed");
                }
                Toast.makeText(activity, TextUtils2.defaultIfNull(message, "Ошибка входа"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
