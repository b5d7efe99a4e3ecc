/*
 * Runs the app's main screen as a vertically paged set of tabs: start page, contacts, message
 * history, forums, services and marks. Which tabs appear depends on whether a registered user
 * exists or only guest homepage data is available. onCreate or onResume calls loadUserInterface,
 * which picks a start tab from preferences, saved homepage data or launch arguments, builds the
 * pager through initTabs, and restores a stack of visited positions that onBackPressed pops. The
 * list tabCodesList is shared state: its order defines pager positions, and most tab checks, badge
 * updates and tab switches resolve a code through it. Handler messages trigger badge refreshes,
 * tab rebuilds and guest-content reloads, and the action bar and options menu are rebuilt to match
 * the current tab.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.AlarmPanelHolder;
import app.adapter.MainTabsAdapter;
import apps.ForumActions;
import apps.ForumCounters;
import app.apps.MarkManager;
import app.contacts.MarkListPanel;
import app.contacts.MarksScreen;
import contacts.ShapeDrawables;
import app.contacts.TabBar;
import app.forum.BaseFragment;
import app.forum.TalvovanHomepageFragment;
import app.forum.ContactListFragment;
import app.forum.ForumsFragment;
import app.forum.MessagesHistoryFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import sections.MarkFilters;
import app.sections.SectionSeeder;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AnimationHelper;
import app.ui.ApiClient;
import app.ui.ApkUpdater;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.DrawableUtils;
import app.ui.HomepageState;
import app.ui.ImageUtils;
import app.ui.InnerLinkRouter;
import app.ui.LinkPatterns;
import app.ui.PrefsCache;
import ui.StartupTimer;
import app.ui.TextScaler;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000054297.utils.AppUpdater;
import ru.talvovan.app_288000054297.utils.VerticalViewPager;

public class ContactsMainMenuActivity extends BaseActivity implements View.OnClickListener {

    /**
     * vars
     */
    private TabHost tabHost;
    /**
     * Chooses whether getTabsHeight and initTabs consult tabsHelper or the older tabHost.
     */
    private boolean useNewTabs = true;
    private TabBar tabsHelper = null;
    private boolean loginClicked = false;
    /**
     * Written only by invalidateTab; onNewIntent skips selectTab when the resolved tab code
     * already equals this value.
     */
    private String currentTabCode = "";
    private ArrayList<String> tabCodes = new ArrayList<String>();
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private LinearLayout userLayout = null;
    private LinearLayout loginLayout = null;
    private BitmapDrawable appAboutDrawable = null;
    private ImageView loginImage = null;
    private TextView loginLabel = null;
    FragmentManager actionBarHolder = null;
    /**
     * True only while onResume re-runs initTabs; a finally block resets it even if that call
     * throws.
     */
    private boolean resuming = false;
    /**
     * Set when initTabs finishes, or when it finds no pager views. While true, initTabs only
     * re-lays out the tabs. Messages 12, 185 and 190, and the guest path of onResume, clear it so
     * the tab set is rebuilt.
     */
    public boolean tabsInited = false;
    /**
     * Set at the end of loadUserInterface. onResume uses it to choose between first-time guest
     * loading and re-initialising existing tabs, and isHistoryReady exposes it.
     */
    private boolean initialized = false;
    /**
     * Last homepage visibility applied in onResume, so the tabs helper is only told when
     * canShowHomepage changes.
     */
    private boolean startpageVisible = false;
    private AlarmPanelHolder contactsBadge = null;
    private RelativeLayout contactsBadgeLayout = null;
    private TextView contactsBadgeText = null;
    private AlarmPanelHolder messagesBadge = null;
    private RelativeLayout messagesBadgeLayout = null;
    private TextView messagesBadgeText = null;
    private AlarmPanelHolder forumsBadge = null;
    private RelativeLayout forumsBadgeLayout = null;
    private TextView forumsBadgeText = null;

    /**
     * Static map read by mapTabCode; keys are page codes and values are fragment codes.
     */
    private static HashMap<String, String /*fragment_code*/> TAB_CODE_BY_TITLE = new HashMap<String, String>();

    /**
     * pager
     */
    private TabLayout tabLayout;
    private ViewPager2 tabPager;
    private MainTabsAdapter tabAdapter;
    private View actionBarView = null;
    private ImageView addButtonImage = null;
    private TextView plusText = null;
    private TextView addText = null;
    private LinearLayout addLayout = null;
    /**
     * Earlier pager positions, most recent on top. onPageSelected pushes to it, onBackPressed pops
     * from it, and loadUserInterface rebuilds it from tabPageHistoryTag.
     */
    private Stack<Integer> tabHistory;
    /**
     * When false, the next onPageSelected records nothing and sets this back to true, so
     * programmatic moves (start tab, back navigation) are not pushed onto tabHistory.
     */
    private boolean historyEnabled;
    public boolean contentLoaded = false;
    // Состояние загрузки интерфейса, если показываем контент для неавторизованного
    private boolean unauthLoaded = false;
    /**
     * Tab codes in pager order; the index of a code here is its page position, and -1 means that
     * tab is absent for the current user.
     */
    private ArrayList<String> tabCodesList = new ArrayList<String>();         // Список кодов табов
    /**
     * Position that onPageSelected pushes as the previous page before replacing it with the newly
     * selected one.
     */
    private int currentTabIndex = -1;
    /**
     * Receives the value passed to onPageScrollStateChanged, which is the pager's scroll state,
     * not a page index.
     */
    private int pagerPosition = 0;
    /**
     * Serialized tab history taken from launch arguments or a new intent and parsed into
     * tabHistory by TextUtils2.parseIntStack.
     */
    private String tabPageHistoryTag = "";
    /**
     * The mediator and page callback are kept so a rebuild in initTabs can detach and unregister
     * the previous ones before attaching new ones.
     */
    private TabLayoutMediator tabMediator = null;
    private ViewPager2.OnPageChangeCallback pageCallback = null;

    /**
     * methods
     */
    public static boolean isTabsEnabledNow() {
        // A guest never gets tabs here; the homepage calls do not change the false result, and
        // only a registered user defers to ApiClient.isTabsEnabled.
        if (!NetClient.isRegisteredUserExists()) {
            if (HomepageState.isAvailable()) {
                HomepageState.hasHomepage();
            }
            return false;
        }
        return ApiClient.isTabsEnabled();
    }

    private boolean isSecondLaunch() {
        boolean launch = false;
        // A launcher MAIN intent reaching an activity that is not the root of its task means the
        // app was started again on top of an existing task. onResume finishes this copy in that
        // case. Because onCreate replaces the intent with an empty one after loading, a later
        // onResume no longer sees the launcher category.
        if (!isTaskRoot()
                && getIntent() != null
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            AppLog.logWarning("CMMAOnResume", "! second launch detected !");
            launch = true;
        } else {
            AppLog.logVerbose("CMMAOnResume", "standard launch");
        }
        return launch;
    }

    private void setupViews() {
        // The pager is switched to vertical paging right after lookup, before any adapter is
        // attached in initTabs.
        setContentView(R.layout.activity_contacts_main_menu_pager);
        tabPager = (ViewPager2) findViewById(R.id.contactsMainMenuPagerViewPager);
        VerticalViewPager.makeVertical(tabPager);
        tabLayout = (TabLayout) findViewById(R.id.contactsMainMenuPagerTabLayout);

        // Each view is looked up only if it is still null, so calling setupViews again reuses
        // earlier references.
        if (userLayout == null) {
            userLayout = (LinearLayout)findViewById(R.id.contactsMainMenuPagerUserLayout);
        }
        if (loginLayout == null) {
            loginLayout = (LinearLayout)findViewById(R.id.contactsMainMenuPagerLoginLayout);
        }
        if (loginImage == null) {
            loginImage = (ImageView)findViewById(R.id.contactsMainMenuPagerLoginImage);
        }
        if (loginLabel == null) {
            loginLabel = (TextView)findViewById(R.id.contactsMainMenuPagerLoginLabel);
        }

        // The login label stays hidden; a click on it is routed through onClick of this activity.
        loginLabel.setOnClickListener(this);
        TextScaler.setLargeTextSize(loginLabel);
        loginLabel.setVisibility(View.GONE);
    }

    public static boolean isCatalogsVisible() {
        // Catalogs appear only when every check passes: registered user, a non-empty parameter
        // string, a catalogs_visible entry equal to on, a client id and a user object. Any missing
        // piece returns false.
        if (!NetClient.isRegisteredUserExists()) {
            // Для неавторизованного скрываем каталоги
            return false;
        }
        String catalogsParamStr = ElementFactory.getCatalogsParams();
        if (catalogsParamStr == null || catalogsParamStr.length() == 0) {
            return false;
        }
        HashMap<String /*catalogs_visible*/, String /*on*/> catalogsParamDict = UrlParams.parse(catalogsParamStr);
        if (catalogsParamDict == null || catalogsParamDict.size() == 0) {
            return false;
        }
        // The value is trimmed and lower-cased before comparison, so " ON " from the parameters
        // counts as on. A missing key becomes the empty string and fails.
        String visibleValue = TextUtils2.trimWhitespace(TextUtils2.defaultIfNull(catalogsParamDict.get("catalogs_visible"), "")).toLowerCase();
        if (!visibleValue.equals("on")) {
            return false;
        }
        SessionManager.IntPair clientId = ElementFactory.getClientId();
        if (clientId == null) {
            return false;
        }
        UserContact userObject = NetClient.getUserObject();
        if (userObject == null) {
            return false;
        }
        // The final test is whether the current user is related to the element built from the
        // client id's major and minor parts.
        return UserContact.isRelatedTo(Element.buildTalvovanId(clientId.major, clientId.minor), userObject);
    }

    public static boolean canShowHomepage() {
        boolean result;
        // A guest depends on locally held homepage data; a registered user depends on ApiClient.
        // Either way the result is logged under the GUAC tag.
        if(!NetClient.isRegisteredUserExists()) {
            // Для неавторизованного проверяем наличие данных о контенте
            result = HomepageState.isAvailable() && HomepageState.hasHomepage();
        } else {
            result = ApiClient.hasHomepage();
        }

        AppLog.logWarning("GUAC", "canShowHomepage > " + result);
        return result;
    }

    @Override
    public String getPageLink() {
        // The checks run in this order and the first match wins, so at most one link is returned;
        // null means the current page is the marks tab or no tab is resolved.
        if (isContactsShown()) {
            return LinkPatterns.getContactsLink();
        } else if (isMessagesHistoryShown()) {
            return LinkPatterns.getMessagesHistoryLink();
        } else if (isForumsShown()) {
            return LinkPatterns.getForumsLink();
        } else if (isServicesShown()) {
            return LinkPatterns.getServicesLink();
        } else if (isStartpageShown()) {
            return LinkPatterns.getStartpageLink();
        } else {
            return null;
        }
    }

    @Override
    public String getStateDescription() {
        // Produces a string such as ContactsMainMenuActivity>description, using the current
        // fragment's description, for state logging.
        String tabState = BaseFragment.describeFragment(getCurrentFragment());
        return String.format("ContactsMainMenuActivity>%s", tabState);
    }

    public boolean isAddItemEnabled(int what) {
        // An item is enabled only when it is available and no lower-numbered add item is
        // available. For example, on the forums tab, 10003 is available while 10001 (contacts) and
        // 10002 are not, so 10003 is enabled. 10004 and 10005 are then disabled because 10003 is
        // available.
        if (!isMenuItemAvailable(what)) {
            return false;
        }
        switch (what) {
            case 10001:
                return true;
            case 10002:
                return !isAddItemEnabled(10001);
            case 10003:
                return !isMenuItemAvailable(10001)
                        && !isMenuItemAvailable(10002);
            case 10004:
                return !isMenuItemAvailable(10001)
                        && !isMenuItemAvailable(10002)
                        && !isMenuItemAvailable(10003);
            case 10005:
                return !isMenuItemAvailable(10001)
                        && !isMenuItemAvailable(10002)
                        && !isMenuItemAvailable(10003)
                        && !isMenuItemAvailable(10004);
            case 10006:
                return !isMenuItemAvailable(10001)
                        && !isMenuItemAvailable(10002)
                        && !isMenuItemAvailable(10003)
                        && !isMenuItemAvailable(10004)
                        && !isMenuItemAvailable(10005);
            default:
                return false;
        }
    }

    public boolean isItemVisibleAdd(int what) {
        // Visibility here is the reverse of isItemEnabledAdd: an item is marked visible when any
        // higher-numbered item is available. For example, on the services tab 10001 to 10005 are
        // visible because 10006 is available, and 10006 has no case so it stays false.
        boolean visible = false;
        switch (what) {
            case 10001:
                visible = isMenuItemAvailable(10002)
                        || isMenuItemAvailable(10003)
                        || isMenuItemAvailable(10004)
                        || isMenuItemAvailable(10005)
                        || isMenuItemAvailable(10006);
                break;

            case 10002:
                visible = isMenuItemAvailable(10003)
                        || isMenuItemAvailable(10004)
                        || isMenuItemAvailable(10005)
                        || isMenuItemAvailable(10006);
                break;

            case 10003:
                visible = isMenuItemAvailable(10004)
                        || isMenuItemAvailable(10005)
                        || isMenuItemAvailable(10006);
                break;

            case 10004:
                visible = isMenuItemAvailable(10005)
                                || isMenuItemAvailable(10006);
                break;

            case 10005:
                visible = isMenuItemAvailable(10006);
                break;

            default:
                break;
        }
        return visible;
    }

    public boolean isItemEnabledAdd(int what) {
        // Enabled when any lower-numbered item is available. 10001 has no case and stays false. On
        // the contacts tab, every item from 10002 to 10006 returns true because 10001 is
        // available.
        boolean enabled = false;
        switch (what) {
            case 10002:
                enabled = isMenuItemAvailable(10001);
                break;

            case 10003:
                enabled = isMenuItemAvailable(10002) || isMenuItemAvailable(10001);
                break;

            case 10004:
                enabled = isMenuItemAvailable(10003) || isMenuItemAvailable(10002) || isMenuItemAvailable(10001);
                break;

            case 10005:
                enabled = isMenuItemAvailable(10004) || isMenuItemAvailable(10003) || isMenuItemAvailable(10002) || isMenuItemAvailable(10001);
                break;

            case 10006:
                enabled = isMenuItemAvailable(10005) || isMenuItemAvailable(10004) || isMenuItemAvailable(10003) || isMenuItemAvailable(10002) || isMenuItemAvailable(10001);
                break;
        }
        return enabled;
    }

    @Override
    public boolean isMenuItemAvailable(int what) {
        // Codes 10001 to 10006 are this activity's add and sort items, tied to the tab currently
        // shown. Any other code is answered by BaseActivity.
        switch (what) {
            case 10001:
                return isContactsShown();
            case 10002:
                return false;
            case 10003:
                return isForumsShown();
            case 10004:
                // Mark-all-read is offered only on the forums tab and only while
                // getForumsUnreadCount reports at least one unread item.
                return isForumsShown() && getForumsUnreadCount() > 0;
            case 10005:
                return isForumsShown();
            case 10006:
                return isServicesShown();
            default:
                return super.isMenuItemAvailable(what);
        }
    }

    @Override
    public BaseActivity.OptionItem getMenuItem(int what) {
        BaseActivity.OptionItem optionItem = null;
        switch (what) {
            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10005:
            case 10006: {
                String iconRef = null;
                // 10004 has no icon. 10005 shows a tick only when isTickShown is true. Every other
                // add item gets the white plus icon.
                switch (what) {
                    case 10004:
                        break;
                    case 10005:
                        if (isTickShown()) {
                            iconRef = "vmg_menu_tick";
                        }
                        break;
                    default: {
                        iconRef = "vmg_plus_white";
                        break;
                    }
                }
                // The three flags come from the enable and visibility rules above, so the menu
                // reflects the tab that is current when the item is built.
                optionItem = createMenuItem(what, isAddItemEnabled(what), isItemEnabledAdd(what), isItemVisibleAdd(what), iconRef, null, false, false, false);
                break;
            }
            default:
                optionItem = super.getMenuItem(what);
                break;
        }
        return optionItem;
    }

    @Override
    public String getMenuItemTitle(int what) {
        switch (what) {
            case 10001:
                return "Добавить в контакты";
            case 10002:
                return "Добавить группу контактов";
            case 10003:
                return "Добавить канал";
            case 10004:
                return "Пометить все прочтенным";
            case 10005:
                return "Сортировка по времени";
            case 10006:
                return "Добавить сервис";
            default:
                return super.getMenuItemTitle(what);
        }
    }

    @Override
    public void fillMenuItems(ArrayList<Integer> items) {
        // Appends the six add item codes in ascending order; a null list is ignored.
        if (items == null) {
            return;
        }
        items.add(10001);
        items.add(10002);
        items.add(10003);
        items.add(10004);
        items.add(10005);
        items.add(10006);
    }

    @Override
    public String getMenuIconRef() {
        return "@drawable;vmg_menu_white";
    }

    @Override
    public boolean isMainMenuActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The startup timer starts before any setup; onResume ends it.
        StartupTimer.begin();

        super.onCreate(savedInstanceState);

        boolean resetIntent = false;

        // The common session area is initialised before setupViews and before any tab state is
        // read.
        SessionManager.getInstance().initCommonArea(this);

        setupViews();

        // The interface is built only when a registered user exists or guest homepage data is
        // already present. Otherwise onResume waits for the guest-result message or shows the
        // no-content screen.
        if (NetClient.isRegisteredUserExists() || HomepageState.isAvailable()) {
            resetIntent = true;
            this.loadUserInterface(savedInstanceState);

            Intent intent = getIntent();

            // own_url is honoured only on a fresh start, not when restoring saved state. Routing
            // to the inner link returns early, which skips the intent reset below.
            if( savedInstanceState == null ) {
                String ownUrl = BundleUtils.getExtraString(intent, "own_url", null);
                if( ownUrl != null ) {
                    AppLog.logStub("CMMA_CREATE", "own_url->" + ownUrl);
                    InnerLinkRouter.openInnerLink(TextUtils2.identity(ownUrl), this, true);
                    return;
                }
            }


            // When a notification intent was handled and there is combined last info but no main
            // last info, this activity finishes instead of staying on screen.
            if( NotificationResponseActivity.handleIntent(getIntent(), this, true) ) {
                AppLog.logStub("CMMA_CREATE", "intent processed");
                AppLog.logInfo("PINTENT", "onCreate processIntent last=" + TextUtils2.defaultIfNull(NotificationResponseActivity.getCombinedLastInfo(), "(null)"));
                if( NotificationResponseActivity.getCombinedLastInfo() != null ) {
                    if( !NotificationResponseActivity.hasMainLastInfo() ) {
                        finish();
                        return;
                    }
                }
            }
        }

        // Replacing the intent with an empty one stops later getIntent reads from seeing the
        // launch extras or the launcher category again.
        if (resetIntent) {
            setIntent(new Intent());
        }
    }

    public static String getTabTitle(String code) {
        // Returns a display title for a tab code; null, empty or unknown codes yield the empty
        // string. resolveTabCode relies on this to tell known codes apart.
        String res = "";
        if (code == null || code.length() == 0) {
            return res;
        }
        switch (code) {
            case "startpage_fragment_code": {
                // The start page tab is titled with the homepage title, which is empty when no
                // homepage can be shown.
                res = getStartpageCode();
                break;
            }
            case "services_fragment_code": {
                res = TextUtils2.getResString(R.string.action_services_name);
                break;
            }
            case "forums_fragment_code": {
                res = TextUtils2.getResString(R.string.action_forums_name);
                break;
            }
            case "contacts_fragment_code": {
                res = TextUtils2.getResString(R.string.action_contacts_name);
                break;
            }
            case "messages_history_fragment_code": {
                res = TextUtils2.getResString(R.string.action_messages_history_name);
                break;
            }
            case "all_marks_fragment_code": {
                res = TextUtils2.getResString(R.string.action_attention_on_name);
                break;
            }
        }
        return res;
    }

    public static String getStartpageCode() {
        // Despite its name, this returns the homepage title: ApiClient's for a registered user,
        // HomepageState's for a guest, and the empty string when canShowHomepage is false.
        if (canShowHomepage()) {
            /*Авторизованный*/
            if(NetClient.isRegisteredUserExists()) {
                return ApiClient.getHomepageTitle();
            } else {
                /*Неавторизованный*/
                if (HomepageState.isAvailable() && HomepageState.hasHomepage()) {
                    return HomepageState.getHomepageTitle();
                }
            }
        }
        return "";
    }

    public static String mapTabCode(String pageCode) {
        // A null or unmapped page code falls back to the contacts code.
        if (pageCode != null) {
            String mapped = TAB_CODE_BY_TITLE.get(pageCode);
            if (mapped != null) {
                return mapped;
            }
        }
        return "contacts_fragment_code";
    }

    public static String resolveTabCode(String pageCode) {
        // A value that already has a tab title is a known tab code and is returned unchanged.
        String pageTitle = getTabTitle(pageCode);
        if (pageTitle.length() > 0) {
            return pageCode;
        }
        // Fallback for unknown input: contacts for the special or default section types, otherwise
        // the start page when a homepage can be shown, otherwise services.
        String fallbackCode = SectionSeeder.isSpecialType() || SectionSeeder.isDefaultType() ?
                "contacts_fragment_code" :
                (canShowHomepage() ?
                        "startpage_fragment_code" :
                        "services_fragment_code");
        boolean matched = false;
        String matchedCode = null;
        // Older values may hold a localized tab title instead of a code; this maps each title back
        // to its code. Any other non-empty text sets matched but leaves matchedCode null, so the
        // fallback is used.
        if (pageCode != null && pageCode.length() > 0) {
            if (pageCode.equals(TextUtils2.getResString(R.string.action_brandpage_name))) {
                matchedCode = "startpage_fragment_code";
                matched= true;
            } else if (pageCode.equals(TextUtils2.getResString(R.string.action_contacts_name))) {
                matchedCode = "contacts_fragment_code";
                matched = true;
            } else if (pageCode.equals(TextUtils2.getResString(R.string.action_messages_history_name))) {
                matchedCode = "messages_history_fragment_code";
                matched = true;
            } else if (pageCode.equals(TextUtils2.getResString(R.string.action_forums_name))) {
                matchedCode = "forums_fragment_code";
                matched = true;
            } else if (pageCode.equals(TextUtils2.getResString(R.string.action_services_name))) {
                matchedCode = "services_fragment_code";
                matched = true;
            } else if (pageCode.equals(TextUtils2.getResString(R.string.action_attention_on_name))) {
                matchedCode = "all_marks_fragment_code";
                matched = true;
            } else {
                matched = true;
            }
        }
        if (matched && matchedCode != null) {
            // When the stored start-tab preference equals the title just matched, it is rewritten
            // to the code. For example, if the preference holds the contacts title, it becomes
            // contacts_fragment_code, and later calls take the early return.
            String oldCode = PrefsCache.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true);
            if (oldCode.equals(pageCode)) {
                PrefsCache.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", matchedCode, true);
            }
        }
        return matchedCode != null ? matchedCode : fallbackCode;
    }

    private View getTabView(int index) {
        View result = null;
        if (tabLayout != null) {
            // A missing tab or one without a custom view yields null; the exception is swallowed
            // so the badge updaters simply return.
            try {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                result = tab.getCustomView();
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    private MainTabsAdapter.TabFlags buildTabArgs(String tabKey, Bundle parameters) {
        MainTabsAdapter.TabFlags result = null;
        // A flag is set only when the parameter equals the string "true" exactly. Tabs other than
        // these three, or null input, give null, and initTabs stores that null in its map.
        if (tabKey != null && parameters != null) {
            switch (tabKey) {
                case "messages_history_fragment_code": {
                    result = new MainTabsAdapter.TabFlags();
                    result.scrollToUnreadMessages = BundleUtils.getString(
                            parameters,
                            "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY",
                            "").equals(String.valueOf(true));
                    break;
                }
                case "forums_fragment_code": {
                    result = new MainTabsAdapter.TabFlags();
                    result.scrollToUnreadForums = BundleUtils.getString(
                            parameters,
                            "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS",
                            "").equals(String.valueOf(true));
                    break;
                }
                case "all_marks_fragment_code": {
                    result = new MainTabsAdapter.TabFlags();
                    result.showActiveReminders = BundleUtils.getString(
                            parameters,
                            "NEED_TO_SHOW_ACTIVE_REMINDERS",
                            "").equals(String.valueOf(true));
                    break;
                }
            }
        }
        return result;
    }

    private void initTabs(Bundle args) {
        AppLog.logWarning("GUAC", "initTabs");

        // Repeat calls only re-lay out the helper's tabs; the tab set is rebuilt only after a
        // caller clears tabsInited.
        if( tabsInited ) {
            AppLog.logWarning("GUAC", "initTabs tabsInited=true");
            if( useNewTabs && tabsHelper != null ) {
                tabsHelper.layoutTabs();
            }
            return;
        }

        // Without pager views nothing can be built, yet the tabs are marked initialised so later
        // calls stop trying.
        if (tabPager == null || tabLayout == null) {
            tabsInited = true;
            return;
        }

        // The previous size is kept so the history cleanup below can detect that the tab set
        // shrank.
        int oldSize = tabCodesList.size();
        tabCodesList.clear();

        int tabsCount = 0;
        HashMap<String, MainTabsAdapter.TabFlags> tabArgs = new HashMap<String, MainTabsAdapter.TabFlags>();
        if (canShowHomepage()) {
            tabCodesList.add("startpage_fragment_code");
            tabsCount++;
        }

        // Для неавторизованного набор табов определяется по HomepageState
        if(!NetClient.isRegisteredUserExists()) {
            if(HomepageState.isAvailable()) {
                if(HomepageState.hasAuthorizedChannels()) {
                    tabCodesList.add("forums_fragment_code");
                    tabArgs.put("forums_fragment_code", buildTabArgs("forums_fragment_code", args));
                    tabsCount++;
                }
                if(HomepageState.hasServiceChannels()) {
                    tabCodesList.add("services_fragment_code");
                    tabsCount++;
                }
            }
        } else {
            tabCodesList.add("contacts_fragment_code");
            tabsCount++;
            tabCodesList.add("messages_history_fragment_code");
            tabCodesList.add("forums_fragment_code");
            tabCodesList.add("services_fragment_code");
            tabCodesList.add("all_marks_fragment_code");

            tabsCount += 1 /*messages_history*/
                    + 1 /*forums*/
                    + 1 /*services*/
                    + 1 /*all_marks*/;

            tabArgs.put("messages_history_fragment_code", buildTabArgs("messages_history_fragment_code", args));
            tabArgs.put("forums_fragment_code", buildTabArgs("forums_fragment_code", args));
            tabArgs.put("all_marks_fragment_code", buildTabArgs("all_marks_fragment_code", args));
        }

        AppLog.logWarning("GUAC", "initTabs tabsInited " + tabCodesList.toString());

        // With one tab or none, the tab strip is hidden and the single page fills the screen.
        tabLayout.setVisibility(tabsCount > 1 ? View.VISIBLE : View.GONE);

        tabAdapter = new MainTabsAdapter(getSupportFragmentManager(), getLifecycle(), this, tabCodesList, tabArgs);
        tabPager.setAdapter(tabAdapter);
        if (tabCodesList.size() > 1) {
            // ViewPager2 keeps this many pages on each side alive. With six tabs the limit is 5,
            // so every tab fragment stays created and reachable through getFragmentAt.
            tabPager.setOffscreenPageLimit(tabCodesList.size() - 1);
        }
        if (tabMediator != null) {
            tabMediator.detach();
        }
        // The configuration strategy leaves tabs empty because custom views from the adapter are
        // set on every tab after attach.
        tabMediator = new TabLayoutMediator(tabLayout, tabPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
            }
        });
        tabMediator.attach();

        if (pageCallback != null) {
            tabPager.unregisterOnPageChangeCallback(pageCallback);
        }
        pageCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged (int position) {
                super.onPageScrollStateChanged(position);

                pagerPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                // Before a new page becomes current, the page being left is pushed onto
                // tabHistory. When history is paused, the push is skipped once and recording
                // resumes.
                if (historyEnabled) {
                    tabHistory.push(currentTabIndex);
                } else {
                    historyEnabled = true;
                }
                currentTabIndex = position;

                // Every page change rebuilds the action bar, title and add button for the newly
                // selected tab.
                updateActionBar();
            }
        };
        tabPager.registerOnPageChangeCallback(pageCallback);
        // Recording starts enabled, so the first selection after a rebuild is recorded unless
        // loadUserInterface disables it again.
        historyEnabled = true;

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(tabAdapter.createTabView(i));
        }

        // When the tab set shrank, for example a guest losing the start page, every history entry
        // equal to position 0 is removed. The pager is then re-set to position 0 if it is already
        // there.
        if( oldSize > 0 && tabCodesList.size() < oldSize ) {
            if( tabHistory != null ) {
                int st;
                while( (st = tabHistory.lastIndexOf(0)) >= 0 ) {
                    tabHistory.remove(st);
                }
                if (tabPager.getCurrentItem() == 0) {
                    tabPager.setCurrentItem(0);
                }
            }
        }

        tabsInited = true;
    }

    public void updateTitle() {
        String code = "";
        // Reads the code at the pager's current position; with no pager or no tabs the title
        // becomes empty.
        if (tabPager != null && tabCodesList.size() > 0) {
            int current = tabPager.getCurrentItem();
            code = tabCodesList.get(current);
        }
        String title = getTabTitle(code);
        if (titleText != null){
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        }
    }

    private void updateActionBarButton() {
        if (rightActionBarLayout == null) {
            return;
        }

        // While notifications can be shown, the right action-bar area is hidden.
        if (SessionManager.canShowNotifications()) {
            rightActionBarLayout.setVisibility(View.GONE);
            return;
        }

        boolean contacts = isContactsShown();
        boolean messagesHistory = isMessagesHistoryShown();
        boolean forums = isForumsShown();
        boolean services = isServicesShown();
        boolean marks = isAllMarksShown();
        if (!contacts && !messagesHistory && !forums && !services && !marks) {
            rightActionBarLayout.setVisibility(View.GONE);
            return;
        }

        if (addLayout != null) {
            // Search mode applies on the contacts tab when catalogs are hidden or the section type
            // is default or unassigned, and always on the message history tab. It switches the
            // icon to search and the label to Поиск.
            boolean searchMode = (contacts && (isCatalogsVisible() == false || SectionSeeder.isDefaultType() || SectionSeeder.isUnassignedType())) || messagesHistory;
            if (addButtonImage != null) {
                if (searchMode) {
                    addButtonImage.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_add_btn_search"));
                    addButtonImage.setVisibility(View.VISIBLE);
                } else if (contacts || marks) {
                    addButtonImage.setVisibility(View.GONE);
                } else {
                    addButtonImage.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_plus_blue"));
                    addButtonImage.setVisibility(View.VISIBLE);
                }
            }
            if (addText != null) {
                String textValue = "";
                if (searchMode) {
                    textValue = "Поиск";
                } else if (contacts) {
                    textValue = "Справочник";
                } else if (marks) {
                    textValue = "Мои пометки";
                } else {
                    textValue = "Добавить";
                }

                addText.setText(textValue);
            }
            // The listener captures the tab booleans computed above, so a click acts on the tab
            // that was current at the last update, not at click time.
            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (forums) {
                        openCreateCommunity();
                    } else if (services) {
                        openAddApplication();
                    } else if (contacts) {
                        if (searchMode) {
                            openGlobalSearch();
                        } else {
                            openUsersCatalog(true);
                        }
                    } else if (messagesHistory) {
                        openUserMessagesSearch();
                    } else if (marks) {
                        openMyMarks();
                    }
                }
            });
        }

        rightActionBarLayout.setVisibility(View.VISIBLE);
    }

    private void updateAllMarksTab() {
        // Does nothing when the marks tab is absent or its custom view is not available yet.
        int tabId = tabCodesList.indexOf("all_marks_fragment_code");
        View tabView = tabId >= 0 ? this.getTabView(tabId) : null;
        if (tabView == null) {
            return;
        }

        ImageView iconImage = (ImageView)tabView.findViewById(R.id.tabWithNumberIndicatorImg);
        if (iconImage == null) {
            return;
        }
        ImageView alarmImage = (ImageView)tabView.findViewById(R.id.tabWithNumberAlarmImg);

        // The icon is one reference string of layers joined by semicolons, each with a drawable
        // name, scale, alignment and offset. %% produces a literal percent sign, and a Float
        // formatted with %s reads 0.512 for 0.512F.
        StringBuilder iconLayers = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.512F, 0.8F));
        iconLayers.append(";");
        iconLayers.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55F, 0.99200004F));

        boolean hasStars = Element.avatarInfos.size() > 0;
        iconLayers.append(";");
        iconLayers.append(String.format("@drawable;vmg_marks_favorite_star%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", hasStars ? "_enabled" : "", 3.2F, 2.048F));

        int counterTotal = Element.getCounterTotal();
        boolean hasCounter = counterTotal > 0;
        // showAlarm equals !showUnread. With a counter total of 3 and a left counter of 0, the
        // coloured clock is drawn into the icon. With a total of 0, the empty clock is drawn. Only
        // when both are positive is the separate animated alarm image used instead.
        boolean showUnread = hasCounter && Element.getLeftCounter() > 0;
        boolean showAlarm = !hasCounter || (hasCounter && !showUnread);
        if (showAlarm) {
            String alarmImageName = hasCounter ? "vmg_clock_color" : "vmg_clock_empty";
            iconLayers.append(";");
            iconLayers.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", alarmImageName, 3.0F, 1.92F));
        }

        // The flag layer uses the selected flag colour's icon while marks are started and a colour
        // is chosen, otherwise the plain tabs flag.
        int flagColor = MarkManager.isStarted() ? MarkFilters.FlagFilter.getSelectedColor() : 0;
        String flaglayer = "@drawable;" + (flagColor > 0 ? MarkListPanel.getFlagIconName(flagColor, false) : "vmg_tabs_flag");
        flaglayer += String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0F, 2.5600002F);
        iconLayers.append(";");
        iconLayers.append(flaglayer);

        // alarm
        if (alarmImage != null) {
            if (showUnread) {
                float dpiValue = ImageUtils.getDpiValue(this);
                float dpiRatio = ImageUtils.getDpi(this);

                RelativeLayout.LayoutParams alarmParams = (RelativeLayout.LayoutParams)alarmImage.getLayoutParams();
                // Margins are scaled from screen density values; the left margin is dpiValue × 10
                // / 400 pixels.
                alarmParams.setMargins((int)(dpiValue * 10.0F / 400.0F), 0, 0, (int)(dpiRatio * 5.0F / 400.0F));
                alarmImage.setLayoutParams(alarmParams);

                String alarmImageName = "vmg_clock_color";
                alarmImage.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;" + alarmImageName + "_scale=3.0f"));

                if (AnimationHelper.updateTarget(111, alarmImage, true, "allMarksAlarmsIcon", this) >= 0) {
                    alarmImage.setVisibility(View.VISIBLE);
                }
            } else {
                // When stopping the animation reports 0, pivot and rotation are reset so the
                // hidden image keeps no leftover rotation.
                int stopResult = AnimationHelper.updateTarget(111, alarmImage, false, "allMarksAlarmsIcon", this);
                if (stopResult == 0) {
                    alarmImage.setPivotX(0.0f);
                    alarmImage.setPivotY(0.0f);
                    alarmImage.setRotation(0.0f);
                }

                alarmImage.setVisibility(View.GONE);
            }
        }

        // Width and height are half the icon metrics divided by the base layer's scale factors.
        // For an icon width of 100, the width is (int)(50 / 0.512) = 97; for an icon height of
        // 100, the height is (int)(50 / 0.8) = 62.
        TextScaler.setImageSize(iconImage, (int)((int)(ImageUtils.getMetrics().iconWidth * 0.5F) / 0.512F), (int)((int)(ImageUtils.getMetrics().iconHeight * 0.5F) / 0.8F));
        iconImage.setScaleType(ImageView.ScaleType.FIT_XY);

        iconImage.setImageDrawable(ImageUtils.getDrawableByRef(iconLayers.toString()));
    }

    private void updateContactsBadge(int value, boolean forums) {
        int tabId = tabCodesList.indexOf("contacts_fragment_code");
        View tabView = tabId >= 0 ? this.getTabView(tabId) : null;
        if (tabView == null) {
            return;
        }

        // The badge views are fetched again on every call because tab views are replaced whenever
        // initTabs rebuilds the tabs.
        contactsBadgeLayout = (RelativeLayout)tabView.findViewById(R.id.tabWithNumberRelativeLayout);
        contactsBadgeText = (TextView)tabView.findViewById(R.id.tabWithNumberCountText);
        if (contactsBadge == null) {
            contactsBadge = new AlarmPanelHolder();
        }
        contactsBadge.layout = contactsBadgeLayout;
        contactsBadge.text = contactsBadgeText;
        contactsBadge.tag = "CMMA.TAB_CONTACTS_TAG";

        // When the flag is false, the badge animation is stopped and the badge hidden, whatever
        // the value. refreshBadges always passes 0 and false here.
        if (!forums) {
            AnimationHelper.updateTarget(333, contactsBadge, false, "tabContacts", this);
            contactsBadgeLayout.setVisibility(View.GONE);
            return;
        }

        // A positive count is formatted first; when formatting yields an empty string, the badge
        // is hidden rather than shown blank.
        if (value > 0) {
            String title = TextUtils2.formatCount(value);
            contactsBadgeText.setText(title);
            if (title.length() == 0) {
                AnimationHelper.updateTarget(333, contactsBadge, false, "tabContacts", this);
                contactsBadgeLayout.setVisibility(View.GONE);
            } else {
                if (forums) {
                    AnimationHelper.updateTarget(333, contactsBadge, true, "tabContacts", this);
                } else {
                    AnimationHelper.updateTarget(333, contactsBadge, false, "tabContacts", this);

                    contactsBadgeText.setTextColor(badgeTextColor);
                    GradientDrawable shape = new ShapeDrawables.CircleDrawable(badgeColor);
                    DrawableUtils.setBackground(contactsBadgeLayout, shape);
                    fitBadgeToText(contactsBadgeLayout, contactsBadgeText);
                    contactsBadgeLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            contactsBadgeLayout.setVisibility(View.GONE);
            AnimationHelper.updateTarget(333, contactsBadge, false, "tabContacts", this);
            contactsBadgeText.setText("");
        }
    }

    private void updateMessagesBadge(int value, boolean forums) {
        int tabId = tabCodesList.indexOf("messages_history_fragment_code");
        View tabView = tabId >= 0 ? this.getTabView(tabId) : null;
        if (tabView == null) {
            return;
        }

        // As with contacts, the badge views are re-fetched from the current tab view, and the
        // holder also records this activity.
        messagesBadgeLayout = (RelativeLayout)tabView.findViewById(R.id.tabWithNumberRelativeLayout);
        messagesBadgeText = (TextView)tabView.findViewById(R.id.tabWithNumberCountText);
        if (messagesBadge == null) {
            messagesBadge = new AlarmPanelHolder();
        }
        messagesBadge.layout = messagesBadgeLayout;
        messagesBadge.text = messagesBadgeText;
        messagesBadge.tag = "CMMA.TAB_MESSAGES_HISTORY_TAG";
        messagesBadge.activity = this;

        if (!forums) {
            AnimationHelper.updateTarget(333, messagesBadge, false, "tabMessages", this);
            messagesBadgeLayout.setVisibility(View.GONE);
            return;
        }

        // A positive count with a non-empty formatted title starts the animated badge when the
        // flag is set, or draws a static circle in the badge colours otherwise. Zero or below
        // hides the badge and clears its text.
        if (value > 0) {
            String title = TextUtils2.formatCount(value);
            messagesBadgeText.setText(title);
            if (title.length() == 0) {
                AnimationHelper.updateTarget(333, messagesBadge, false, "tabMessages", this);
                messagesBadgeLayout.setVisibility(View.GONE);
            } else {
                if (forums) {
                    AnimationHelper.updateTarget(333, messagesBadge, true, "tabMessages", this);
                } else {
                    AnimationHelper.updateTarget(333, messagesBadge, false, "tabMessages", this);

                    messagesBadgeText.setTextColor(badgeTextColor);
                    GradientDrawable shape = new ShapeDrawables.CircleDrawable(badgeColor);
                    DrawableUtils.setBackground(messagesBadgeLayout, shape);
                    fitBadgeToText(messagesBadgeLayout, messagesBadgeText);
                    messagesBadgeLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            AnimationHelper.updateTarget(333, messagesBadge, false, "tabMessages", this);
            messagesBadgeLayout.setVisibility(View.GONE);
            messagesBadgeText.setText("");
        }
    }

    @Override
    public void updateNewVersionIcon(String from) {
        if (newVersionLayout == null || newVersionText == null) {
            return;
        }
        // The holder is created lazily and dropped when no update is pending, so each call binds
        // it to the current views.
        if (newVersionHolder == null) {
            newVersionHolder = new AlarmPanelHolder();
        }
        newVersionHolder.layout = newVersionLayout;
        newVersionHolder.image = newVersionImage;
        newVersionHolder.text = newVersionText;
        newVersionHolder.tag = "CMMA.NEW_VERSION_ICON_TAG";
        newVersionHolder.activity = this;

        // An update counts as available when ApkUpdater.checkUpdate returns zero or more, or
        // AppUpdater has a pending update; the from argument is not used in this body.
        boolean hasupdate = ApkUpdater.checkUpdate() >= 0 || AppUpdater.hasPendingUpdate();
        boolean goodToStart = hasupdate;
        newVersionText.setText("");
        if (goodToStart) {
            AnimationHelper.updateTarget(333, newVersionHolder, true, "newVersionMainMenuIcon", this);
        } else {
            AnimationHelper.updateTarget(333, newVersionHolder, false, "newVersionMainMenuIcon", this);
            newVersionHolder = null;
            newVersionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // While the action bar is locked, the right-side view is not rebuilt, but the title and
        // add button are still refreshed below.
        if (!isActionBarLocked()) {
            if (rightActionBarLayout != null) {
                // The right area is cleared and re-inflated on every call, so the view fields
                // captured here always refer to the newest inflated views.
                rightActionBarLayout.removeAllViews();
                rightActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightActionBarLayout.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rightActionBarLayout.setLayoutParams(layoutParams);

                actionBarView = inflaterFor(this).inflate(R.layout.forums_action_bar_add_layout, null);
                addButtonImage = (ImageView) actionBarView.findViewById(R.id.forumsActionBarImageView);
                plusText = (TextView) actionBarView.findViewById(R.id.forumsActionBarPlusText);
                addText = (TextView) actionBarView.findViewById(R.id.forumsActionBarAddText);
                if (plusText != null) {
                    TextScaler.scaleText(plusText, this);
                    plusText.setText("");
                    plusText.setVisibility(View.INVISIBLE);
                }
                if (addText != null) {
                    TextScaler.scaleText(addText, this);
                }

                addLayout = (LinearLayout) actionBarView.findViewById(R.id.forumsActionBarAddForumLayout);
                // Setting a background drawable can replace a view's padding, so the padding is
                // read first and restored after the new background is applied.
                int paddingLeft = addLayout.getPaddingLeft();
                int paddingTop = addLayout.getPaddingTop();
                int paddingRight = addLayout.getPaddingRight();
                int paddingBottom = addLayout.getPaddingBottom();
                // свой экземпляр фона, чтобы не менять цвет у общего drawable
                GradientDrawable background = (GradientDrawable) ((GradientDrawable) addLayout.getBackground())
                        .getConstantState().newDrawable().mutate();
                background.setColor(Color.parseColor("#ECEBF9"));
                DrawableUtils.setBackground(addLayout, background);

                int leftPadding = TextScaler.dpToPx(5.0F, this);
                actionBarView.setPadding(leftPadding, 0, 0, 0);
                addLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                rightActionBarLayout.addView(actionBarView);
                rightActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
            }
            setRightActionBarShown(true);
        }
        // The title and button are refreshed after the view is rebuilt, because
        // updateActionBarButton writes into addButtonImage and addText.
        updateTitle();
        updateActionBarButton();
        if (rightActionBarLayout != null) {
            rightActionBarLayout.requestLayout();
            rightActionBarLayout.invalidate();
        }
    }

    @Override
    public void onTitleAction() {
        super.onTitleAction();
        Fragment pf = getCurrentFragment();
        // The title action is forwarded only when the contacts list fragment is current.
        if (pf != null && pf instanceof ContactListFragment) {
            ((ContactListFragment) pf).handleTitleAction();
        }
    }

    @Override
    public void onTitleClick() {
        if (SessionManager.canShowNotifications()) {
            return;
        }
        // A title click opens the homepage element only on the start page tab and only when
        // notifications are not being shown.
        if (isStartpageShown()) {
            Element homepageElement = ApiClient.getHomepageElement();
            if (homepageElement != null) {
                openElement(this, homepageElement);
            }
        }
    }

    @Override
    public void onDataChanged(String reason) {
        super.onDataChanged(reason);
        // Any data change refreshes every badge and redraws the marks tab icon.
        refreshAllBadges();
        updateAllMarksTab();
    }

    public int getTabsHeight() {
        // The height comes from the helper or from the tab widget, depending on useNewTabs; 0 when
        // the relevant object is absent.
        if (useNewTabs) {
            if (tabsHelper != null) {
                return tabsHelper.measureHeight();
            }
        } else {
            if (tabHost != null) {
                return tabHost.getTabWidget().getHeight();
            }
        }
        return 0;
    }

    public void openCreateCommunity () {
        Intent intent = new Intent(ContactsMainMenuActivity.this, ManageForumsActivity.class);
        startActivityLogged(ContactsMainMenuActivity.this, intent, "cmma:startCreateTalvovanCommunityActivity");
    }

    public void openAddApplication () {
        Intent intent = new Intent(ContactsMainMenuActivity.this, AddApplicationActivity.class);
        startActivityLogged(ContactsMainMenuActivity.this, intent, "cmma:startAddApplicationActivity");
    }

    public void openMyMarks() {
        openUserMarks(this, NetClient.getUserObject(), false);
    }

    public void openGlobalSearch() {
        Intent intent = new Intent(ContactsMainMenuActivity.this, GlobalSearchActivity.class);
        startActivityLogged(ContactsMainMenuActivity.this, intent, "cmma:startGlobalSearchActivity");
    }

    public void openUserMessagesSearch() {
        Intent intent = new Intent(ContactsMainMenuActivity.this, GlobalSearchActivity.class);
        BundleUtils.putExtraInt(intent, "global_search_type", 1);
        startActivityLogged(ContactsMainMenuActivity.this, intent, "cmma:startUserMessagesSearchActivity");
    }

    public void openUsersCatalog(boolean searchByGroups) {
        openCatalogWithElement(searchByGroups, null /*openGroupElement*/);
    }

    public void openCatalogWithElement (boolean searchByGroups, Element element) {
        // For default or unassigned section types, a group search opens global search with type 0
        // and a fixed checkbox string. A given element is passed as type:id, for example 2:15 for
        // type 2 and id 15.
        if (searchByGroups && (SectionSeeder.isDefaultType() || SectionSeeder.isUnassignedType())) {
            Intent intent = new Intent(ContactsMainMenuActivity.this, GlobalSearchActivity.class);
            BundleUtils.putExtraInt(intent, "global_search_type", 0);
            BundleUtils.putExtraString(intent, "global_checkbox_string", "1;0;0;");
            if (element != null) {
                String value = String.format("%d%s%d", element.getType(), ':', element.getId());
                BundleUtils.putExtraString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", value);
            }
            startActivityLogged(ContactsMainMenuActivity.this, intent, "cmma:startUsersCatalogActivity");
        } else {
            // Otherwise the users catalog opens, optionally preselecting the element's group
            // through its formatted id.
            Intent intent = new Intent(ContactsMainMenuActivity.this, UsersCatalogActivity.class);
            if (element != null) {
                BundleUtils.putExtraString(
                        intent,
                        "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT",
                        Element.formatElementId(element));
            }
            startActivityLogged(ContactsMainMenuActivity.this, intent, "cmma:startUsersCatalogActivity");
        }
    }

    public void openMessagesWithUser(int userId, boolean fromDefault) {
        // Non-positive user ids are ignored. The user element key is built with type 2, and the
        // activity mode is passed as a localized action string.
        if (userId > 0) {
            Intent intent = new Intent(this, OtherUserActivity.class);
            BundleUtils.putExtraString(intent, "bundle_param_element", Element.makeElementKey(2, userId));
            BundleUtils.putExtraBoolean(intent, "from_default", fromDefault);
            BundleUtils.putExtraString(intent, "user_activity", TextUtils2.getResStringFor(this, R.string.action_messages_with_user));
            startActivityLogged(this, intent, "cmma:user_msgs>" + userId);
        }
    }

    public void openForum(int forumId, int groupId, boolean fromDefault) {
        // Accepts a forum id of -1 or more with a group id of 0 or more. Nothing starts when
        // createForumIntent returns null.
        if (forumId >= -1 && groupId >= 0) {
            Intent intent = createForumIntent(this, forumId, groupId, fromDefault, "");
            if (intent != null) {
                startActivityLogged(this, intent, String.format("cmma:forum>%d:%d", groupId, forumId));
            }
        }
    }

    public void openUserInfo(int userId, boolean fromDefault) {
        if (userId > 0) {
            Intent intent = new Intent(this, OtherUserActivity.class);
            BundleUtils.putExtraString(intent, "bundle_param_element", Element.makeElementKey(2, userId));
            BundleUtils.putExtraBoolean(intent, "from_default", fromDefault);
            BundleUtils.putExtraString(intent, "user_activity", TextUtils2.getResStringFor(this, R.string.action_other_user_info));
            startActivityLogged(this, intent, "cmma:user_info>" + userId);
        }
    }

    public void openMarksWithUser(int userId, boolean fromDefault) {
        if (userId > 0) {
            Intent intent = new Intent(this, OtherUserActivity.class);
            BundleUtils.putExtraString(intent, "bundle_param_element", Element.makeElementKey(2, userId));
            BundleUtils.putExtraBoolean(intent, "from_default", fromDefault);
            BundleUtils.putExtraString(intent, "user_activity", TextUtils2.getResStringFor(this, R.string.action_marks_with_user));
            startActivityLogged(this, intent, "cmma:user_marks>" + userId);
        }
    }

    public synchronized void selectTab(final String tab, HashMap<String, String> params, boolean updateTabs, boolean scrollDown, String from) {
        if (tabPager != null && tabAdapter != null) {
            // Tab codes absent from tabCodesList, such as a tab not offered to a guest, are
            // ignored.
            int position = tabCodesList.indexOf(tab);
            if (position >= 0) {
                Bundle fragmentArguments = new Bundle();
                BundleUtils.putString(fragmentArguments, "tab_name", tab);
                if (tab.equals("startpage_fragment_code")) {
                }
                if (params != null) {
                    for (Map.Entry<String, String> eParam : params.entrySet()) {
                        BundleUtils.putString(fragmentArguments, eParam.getKey(), eParam.getValue());
                    }
                }
                BaseFragment pf = (BaseFragment) tabAdapter.getFragmentAt(position);

                // Scroll and reminder flags for the target tab are pushed to the adapter before
                // switching, so the fragment can read them when it becomes current.
                MainTabsAdapter.TabFlags tabFlags = buildTabArgs(tab, fragmentArguments);
                if (tabFlags != null) {
                    tabAdapter.setTabFlags(tab, tabFlags);
                }

                // Показать напоминания
                if (tab.equals("all_marks_fragment_code")) {
                    boolean needToShowActiveReminders = BundleUtils.getString(
                            fragmentArguments,
                            "NEED_TO_SHOW_ACTIVE_REMINDERS",
                            "").equals(String.valueOf(true));
                    if (needToShowActiveReminders) {
                        MarksScreen.setResetFilter(true);
                    }
                }

                // The switch is not animated; onPageSelected still records the previous page in
                // tabHistory.
                tabPager.setCurrentItem(position, false);
            }
        }
    }

    public boolean isForumsFragmentShown() {
        Fragment pf = getCurrentFragment();
        if (pf != null && pf instanceof ForumsFragment) {
            return true;
        }
        return false;
    }

    public boolean isMessagesOrCatalogShown() {
        Fragment pf = getCurrentFragment();
        if (pf != null) {
            return pf instanceof ContactListFragment
                    || pf instanceof MessagesHistoryFragment;
        }
        return false;
    }

    public Fragment getCurrentFragment() {
        if (tabPager != null && tabAdapter != null) {
            try {
                // Any exception from the adapter or pager is swallowed and reported as no current
                // fragment.
                return tabAdapter.getFragmentAt(tabPager.getCurrentItem());
            }
            catch (Exception ex) {
            }
        }
        return null;
    }

    public String getCurrentTabCode() {
        // Returns the first code whose tab is current, or the empty string when none matches.
        if (isContactsShown()) {
            return "contacts_fragment_code";
        } else if (isMessagesHistoryShown()) {
            return "messages_history_fragment_code";
        } else if (isForumsShown()) {
            return "forums_fragment_code";
        } else if (isServicesShown()) {
            return "services_fragment_code";
        } else if (isStartpageShown()) {
            return "startpage_fragment_code";
        } else if (isAllMarksShown()) {
            return "all_marks_fragment_code";
        }
        return "";
    }

    public boolean isHistoryReady() {
        return initialized;
    }

    public boolean isContactsShown () {
        // An absent tab gives indexOf -1, which never equals the pager's current item, so the
        // check is false.
        return tabPager != null && tabPager.getCurrentItem() == tabCodesList.indexOf("contacts_fragment_code");
    }

    public boolean isMessagesHistoryShown () {
        // Unlike the other checks, this one tests the current fragment's class instead of the
        // tab's position.
        Fragment pf = getCurrentFragment();
        if (pf != null) {
            return pf instanceof MessagesHistoryFragment;
        }
        return false;
    }

    public boolean isForumsShown () {
        return tabPager != null && tabPager.getCurrentItem() == tabCodesList.indexOf("forums_fragment_code");
    }

    public boolean isServicesShown() {
        return tabPager != null && tabPager.getCurrentItem() == tabCodesList.indexOf("services_fragment_code");
    }

    public boolean isStartpageShown() {
        return tabPager != null && tabPager.getCurrentItem() == tabCodesList.indexOf("startpage_fragment_code");
    }

    public boolean isAllMarksShown() {
        return tabPager != null && tabPager.getCurrentItem() == tabCodesList.indexOf("all_marks_fragment_code");
    }

    private boolean isTickShown() {
        if (isForumsShown()) {
            Fragment pf = getCurrentFragment();
            if (pf != null) {
                // The current fragment is cast to ForumsFragment whenever the forums tab is
                // current. The tick is shown unless custom sorting is active, and also whenever
                // another tab is current.
                ForumsFragment ff = (ForumsFragment) pf;
                return !ff.isCustomSorting();
            }
        }
        return true;
    }

    @Override
    public int getCatalogItemType() {
        // Maps the current tab to a catalog type: 1 message history, 2 forums, 3 marks, -10
        // services; other tabs defer to BaseActivity.
        if (isMessagesHistoryShown()) {
            return 1;
        } else if (isForumsShown()) {
            return 2;
        } else if (isAllMarksShown()) {
            return 3;
        } else if (isServicesShown()) {
            return -10;
        } else {
            return super.getCatalogItemType();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Only a successful result for request 10 is handled. A chosen item such as
            // contacts_main_menuforums_fragment_code has its prefix removed, and the remaining
            // code is selected.
            if (requestCode == 10 && resultCode == RESULT_OK) {
                String chosenAction = BundleUtils.getExtraString(data, "chosen_item_fragment", "");
                if (chosenAction.length() > 0) {
                    if (chosenAction.startsWith("contacts_main_menu")) {
                        String cc = chosenAction + "_click";
                        selectTab(
                                chosenAction.replace("contacts_main_menu", ""),
                                null, false, true, cc);
                    }
                }
            }
        }
    }

    public boolean handleBackNavigation() {
        return this.handleFragmentAction(0);
    }

    public boolean handleBackInFragment() {
        return this.handleFragmentAction(1);
    }

    public boolean handleFragmentAction(int what) {
        // What 1 scrolls the forums list to its first unread item, and what 0 scrolls message
        // history to its first unread position. Any other combination, or an exception, returns
        // false.
        boolean handled = false;
        try {
            Fragment pf = getCurrentFragment();
            if (pf != null) {
                if (what == 1 && pf instanceof ForumsFragment) {
                    ForumsFragment ff = (ForumsFragment) pf;
                    ff.scrollToFirstUnread();
                    handled = true;
                } else if (what == 0 && pf instanceof MessagesHistoryFragment) {
                    MessagesHistoryFragment gff = (MessagesHistoryFragment) pf;
                    gff.scrollToFirstUnreadPosition();
                    handled = true;
                }
            }
        } catch (Exception ex) {
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Without recorded history or a pager, back falls through to the default handling.
        if (tabHistory == null || tabHistory.size() == 0) {
            super.onBackPressed();
            return;
        }
        if (tabPager == null) {
            super.onBackPressed();
            return;
        }
        // History is paused so that the page change caused by the pop is not pushed back onto
        // tabHistory.
        historyEnabled = false;
        try {
            Integer position = tabHistory.pop();
            if (position != null) {
                tabPager.setCurrentItem(position, true);
                return;
            }
            historyEnabled = true;
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    public void refreshPager() {
        if (tabPager != null) {
            int position = tabPager.getCurrentItem();
            // Forces the current page to rebind by moving to the previous position and back.
            // Example: from position 3 it moves to 2 and then 3, which pushes 3 and then 2 onto
            // the history. Both entries are popped again, restoring the earlier size.
            int newPosition = position - 1;
            if (newPosition < 0) {
                newPosition = 0;
            }
            int historySize = tabHistory != null ? tabHistory.size() : 0;
            tabPager.setCurrentItem(newPosition, false);
            tabPager.setCurrentItem(position, false);
            if (tabHistory != null && newPosition != position) {
                while (tabHistory.size() > historySize) {
                    tabHistory.pop();
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BaseActivity handles messages first; only messages it does not claim reach the cases
        // below.
        if (super.handleMessage(msg)) {
            return true;
        }
        boolean handled = false;
        switch (msg.what) {
            case 1:
            case 3: {
                updateActionBarButton();
                break;
            }
            case 12: {
                // After guest content was loaded, the content and tab flags are cleared so
                // loadUserInterface rebuilds everything. Otherwise loadUserInterface returns at
                // once if content is already loaded.
                if (unauthLoaded) {
                    contentLoaded = false;
                    tabsInited = false;
                }
                loadUserInterface(null);
                break;
            }
            case 56: {
                refreshBadges(true, false, false, false);
                break;
            }
            // Message 80 reports a data change and then falls through to the contacts badge
            // refresh shared with 60.
            case 80:
                onDataChanged("cmma.ucb_changed");
                // без break: бейджи обновляются так же, как для 60
            case 60: {
                refreshBadges(false, false, true, false);
                break;
            }
            case 70: {
                refreshBadges(false, false, true, false);
                updateAllMarksTab();
                break;
            }
            case 99: {
                refreshBadges(false, true, false, false);
                break;
            }
            case 189:
                updateNewVersionIcon("virr");
                break;
            // Forces a full tab rebuild with launch arguments and refreshes the title; this is the
            // only case besides 185 that reports the message as handled.
            case 190: {
                tabsInited = false;
                initTabs(getLaunchArgs(null));
                updateTitle();
                handled = true;
                break;
            }
            case 64:
            case 67: {
                updateAllMarksTab();
                break;
            }
            case 65: {
                onDataChanged("cmma.reminders_changed");
                break;
            }
            case 66: {
                // Message 66 refreshes the forums badge only when its argument marks user
                // messages.
                if (msg.arg1 == MessageCodes.USER_MESSAGES_ARG) {
                    refreshBadges(false, true, false, false);
                }
                break;
            }
            case 185: {
                AppLog.logWarning("GUAC", "cmma:RM_UNAUTH_RESULT_RECEIVED > got msg");
                // A reload is needed when nothing was loaded yet, when guest data availability
                // differs from what was loaded, or when tabs are not initialised. It is also
                // needed when any of the start page, forums or services tabs no longer matches
                // HomepageState. Example: with forums listed but no authorized channels reported,
                // one tab differs and the UI reloads.
                boolean needToReload = false;
                boolean isDataAvailable = HomepageState.isAvailable();
                if(!contentLoaded) {
                    needToReload = true;
                } else {
                    /*контент был загружен ранее*/
                    needToReload = unauthLoaded != isDataAvailable;
                    if(!needToReload) {
                        needToReload = !tabsInited;
                        if(!needToReload) {
                            /*состояния загрузки совпадают, проверим что изменилось в HomepageState*/
                            boolean hasHomepageTab = tabCodesList.contains("startpage_fragment_code");
                            hasHomepageTab = hasHomepageTab != HomepageState.hasHomepage();
                            boolean hasForumsTab = tabCodesList.contains("forums_fragment_code");
                            hasForumsTab = hasForumsTab != HomepageState.hasAuthorizedChannels();
                            boolean hasServicesTab = tabCodesList.contains("services_fragment_code");
                            hasServicesTab = hasServicesTab != HomepageState.hasServiceChannels();

                            int countTabChanged = 0;
                            countTabChanged += hasHomepageTab ? 1 : 0;
                            countTabChanged += hasForumsTab ? 1 : 0;
                            countTabChanged += hasServicesTab ? 1 : 0;
                            if(countTabChanged > 0) {
                                needToReload = true;
                            }
                        }
                    }
                }
                AppLog.logWarning("GUAC", "cmma:RM_UNAUTH_RESULT_RECEIVED > needToReload = " + needToReload);
                // Guest data triggers a full rebuild in guest mode; without it the no-content
                // screen is shown instead.
                if(needToReload) {
                    if(isDataAvailable) {
                        unauthLoaded = true;
                        contentLoaded = false;
                        tabsInited = false;
                        loadUserInterface(null);
                    } else {
                        BaseActivity.showNoContent(this, false, "RM_UNAUTH_RESULT_RECEIVED no unauth content");
                    }
                }
                handled = true;
                break;
            }
        }
        return handled;
    }


    /**
     * handler methods
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean secondLaunch = isSecondLaunch();
        // A second launch finishes this copy, but the rest of onResume still runs.
        if (secondLaunch) {
            finish();
        }

        // Before the first load, a guest screen waits while homepage data is loading, builds once
        // data is available, and otherwise shows the no-content screen.
        if (!initialized) {
            if(HomepageState.isLoading()) {
                /*продолжим ожидание согласно RM_UNAUTH_RESULT_RECEIVED*/
            } else if(HomepageState.isAvailable()) {
                unauthLoaded = true;
                contentLoaded = false;
                tabsInited = false;
                loadUserInterface(null);
            }
            else {
                BaseActivity.showNoContent(this, false, "RM_UNAUTH_RESULT_RECEIVED no unauth content");
            }
        } else {
            // After the first load, initTabs is called again, which re-lays out the existing tabs.
            // The tabs helper is told when start page visibility has changed since the last
            // resume.
            resuming = true;
            try {
                AppLog.logInfo("CMMA", "onResume>initTabs");
                initTabs(getLaunchArgs(null));
                boolean visible = canShowHomepage();
                if (visible != startpageVisible) {
                    if (tabsInited && tabsHelper != null) {
                        tabsHelper.setTabVisibleByTag("startpage_fragment_code", visible);
                    }
                    startpageVisible = visible;
                }
            } finally {
                resuming = false;
            }
            updateTitle();
        }

        // Ends the timer begun in onCreate, so the measurement covers creation through the first
        // resume.
        StartupTimer.end();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // An own_url extra is routed as an inner link and nothing else is read; the finally
            // block still clears the intent.
            String ownUrl = BundleUtils.getExtraString(intent, "own_url", null);
            if( ownUrl != null ) {
                InnerLinkRouter.openInnerLink(TextUtils2.identity(ownUrl), this, false);
                return;
            }

            if( intent == null )
                return;

            if( NotificationResponseActivity.handleIntent(intent, this, false) ) {
                SessionManager.logEvent("PINTENT", "onNewIntent processIntent" );
                return;
            }

            HashMap<String,String> tabParams = new HashMap<String,String>();
            // The target tab comes from the intent extra, defaulting to the saved start-tab
            // preference. resolveTabCode turns it into a code, or a fallback code when it is
            // unknown.
            String tab = BundleUtils.getExtraString(intent, "start_tab_activity", PrefsCache.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true));
            tabPageHistoryTag = BundleUtils.getExtraString(intent, "TAB_PAGE_HISTORY_TAG", "");
            String tagMsgHistory = BundleUtils.getExtraString(intent, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", null);
            if (tagMsgHistory != null && tagMsgHistory.length() > 0) {
                tabParams.put("NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", tagMsgHistory);
            }
            String tagForums = BundleUtils.getExtraString(intent, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", null);
            if (tagForums != null && tagForums.length() > 0) {
                tabParams.put("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", tagForums);
            }
            tab = resolveTabCode(tab);
            if (!tab.equals(currentTabCode)) {
                selectTab(tab, tabParams, false, false, "onNewIntent");
            }
        } finally {
            // Clears the intent on every path, including early returns, so the same extras are not
            // handled twice.
            setIntent(new Intent());
        }
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        try {
            // The saved state marks the next launch as not the first. Its tab code and serialized
            // history use the same keys that loadUserInterface reads from launch arguments.
            BundleUtils.putFlag(outState, "first_launch_tag", false);

            String currentTab = null;
            // currentTab stays null when no tab matches, and that null is stored under the key.
            if (isStartpageShown()) {
                currentTab = "startpage_fragment_code";
            } else if (isContactsShown()) {
                currentTab = "contacts_fragment_code";
            } else if (isMessagesHistoryShown()) {
                currentTab = "messages_history_fragment_code";
            } else if (isForumsShown()) {
                currentTab = "forums_fragment_code";
            } else if (isServicesShown()) {
                currentTab = "services_fragment_code";
            } else if (isAllMarksShown()) {
                currentTab = "all_marks_fragment_code";
            }
            BundleUtils.putString(outState, "start_tab_activity", currentTab);

            String history = TextUtils2.joinIntStack(tabHistory);
            BundleUtils.putString(outState, "TAB_PAGE_HISTORY_TAG", history);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a configuration change the login image is resized for the new screen, and the
        // homepage fragment relays out its links when it is current.
        logTabs();
        resizeAboutImage();
        if (isStartpageShown()) {
            Fragment pf = getCurrentFragment();
            if (pf != null && pf instanceof TalvovanHomepageFragment) {
                ((TalvovanHomepageFragment) pf).updateLinks(true);
            }
        }
    }

    private void resizeAboutImage() {
        // Resizing applies only while the login layout is visible; the app_about bitmap is loaded
        // and set once, on first use.
        if (loginLayout.getVisibility() == View.VISIBLE) {
            if (appAboutDrawable == null) {
                appAboutDrawable = (BitmapDrawable) ImageUtils.getDrawableByName("drawable", "app_about");
                loginImage.setImageDrawable(appAboutDrawable);
            }

            Point size = getScreenSize();
            int maxWidth = size.x;
            int maxHeight = (int) (size.y * 0.5f);
            int width = appAboutDrawable.getBitmap().getWidth();
            int height = appAboutDrawable.getBitmap().getHeight();

            // The image is scaled down to fit the screen width and then half the screen height,
            // keeping the aspect ratio with integer division. Example: a 1200×800 bitmap on a
            // 1080×1920 screen becomes 1080×720, since 720 is within the 960 limit. A bitmap that
            // already fits keeps wrap_content.
            boolean resizeByWidth = width > maxWidth;
            if (resizeByWidth) {
                int newWidth = maxWidth;
                height = height * newWidth / width;
                width = newWidth;
            }
            boolean resizeByHeight = height > maxHeight;
            if (resizeByHeight) {
                int newHeight = maxHeight;
                width = width * newHeight / height;
                height = newHeight;
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)loginImage.getLayoutParams();
            if (resizeByWidth || resizeByHeight) {
                layoutParams.width = width;
                layoutParams.height = height;
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            loginImage.setLayoutParams(layoutParams);
        }
    }

    public void invalidateTab(String fragmentCode, String reason) {
        AppLog.logInfo("CMMA", String.format("invalidateTabByFragment \"%s\" reason=\"%s\"", TextUtils2.defaultIfNull(fragmentCode, "!null_fragment!"), TextUtils2.defaultIfNull(reason, "!null_reason!")));
        // A blank code is replaced by the code of the tab currently shown; if none matches, the
        // blank value is kept. The result is stored in currentTabCode before the action bar is
        // rebuilt.
        if (TextUtils2.isBlank(fragmentCode)) {
            if (isContactsShown()) {
                fragmentCode = "contacts_fragment_code";
            } else if (isMessagesHistoryShown()) {
                fragmentCode = "messages_history_fragment_code";
            } else if (isForumsShown()) {
                fragmentCode = "forums_fragment_code";
            } else if (isServicesShown()) {
                fragmentCode = "services_fragment_code";
            } else if (isStartpageShown()) {
                fragmentCode = "startpage_fragment_code";
            } else if (isAllMarksShown()) {
                fragmentCode = "all_marks_fragment_code";
            }
        }
        currentTabCode = fragmentCode;
        updateActionBar();
    }

    public void loadUserInterface(Bundle savedInstanceState) {
        // Runs once per load; callers that need a rebuild clear contentLoaded first.
        if (contentLoaded) {
            return;
        }
        prepareUserInterface();
        contentLoaded = true;

        if (loginLayout != null) {
            loginLayout.setVisibility(View.GONE);
        }
        if (userLayout != null) {
            userLayout.setVisibility(View.VISIBLE);
        }

        AppLog.logInfo("CMMA", "loadUserInterface>initTabs");

        HashMap<String, String> tabParams = new HashMap<String,String>();
        // Start tab precedence, lowest first: the saved preference, then the saved homepage's
        // start page, then start_tab_activity in the launch arguments.
        String startTabName = PrefsCache.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true);
        if (HomepageState.hasHomepage()) {
            HomepageState.Homepage savedHomepage = HomepageState.getHomepage();
            if (savedHomepage != null) {
                startTabName = savedHomepage.getStartPage();
            }
        }
        Bundle args = getLaunchArgs(savedInstanceState);
        if (args != null) {
            BundleUtils.putBoolean(args, "first_launch_tag", true);
            startTabName = BundleUtils.getString(args, "start_tab_activity", startTabName);
            BundleUtils.getString(args, "start_tab_activity", startTabName);
            tabPageHistoryTag = BundleUtils.getString(args, "TAB_PAGE_HISTORY_TAG", "");
            String tagMsgHistory = BundleUtils.getString(args, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", null);
            if (tagMsgHistory != null && tagMsgHistory.length() > 0) {
                tabParams.put("NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", tagMsgHistory);
            }
            String tagForums = BundleUtils.getString(args, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", null);
            if (tagForums != null && tagForums.length() > 0) {
                tabParams.put("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", tagForums);
            }
            String tagMarks = BundleUtils.getString(args, "NEED_TO_SHOW_ACTIVE_REMINDERS", null);
            if (tagMarks != null && tagMarks.equals(String.valueOf(true))) {
                tabParams.put("NEED_TO_SHOW_ACTIVE_REMINDERS", tagMarks);
            }

        }
        String startTabCode = resolveTabCode(startTabName);
        // A start page request when no homepage can be shown goes to contacts, overriding whatever
        // fallback resolveTabCode chose.
        if (startTabCode != null && startTabName.equals("startpage_fragment_code") && !canShowHomepage()) {
            startTabCode = "contacts_fragment_code";
        }

        // Tabs must be built before the start position is looked up, because tabCodesList is
        // filled by initTabs.
        initTabs(args);
        setActionBarShown(true);

        int newTabPosition = tabCodesList.indexOf(startTabCode);
        /*Восстанавливаем сохранённую историю табов*/
        Stack<Integer> arTabHistory = TextUtils2.parseIntStack(tabPageHistoryTag);
        tabHistory = arTabHistory;
        if(tabHistory == null || tabHistory.size() == 0) {
            tabHistory = new Stack<Integer>();
        }
        // History is paused so that moving to the start tab is not recorded as a visit to go back
        // from.
        historyEnabled = false;
        currentTabIndex = newTabPosition;
        tabPager.setCurrentItem(newTabPosition, false);
        initialized = true;
    }

    private void logTabs() {
        AppLog.logInfo(logTag, ">tabs:cmma");
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // The back button in the action bar opens the main menu dialog only after the interface
        // has loaded; before that it only logs a warning.
        if (id == R.id.contactsActionBarLayoutBtnBack) {
            if (contentLoaded) {
                MainMenuActivity.createMainMenuDialogForActivity(this, getMainMenuMode(), getCurrentTabCode(), getMainMenuExtras());
            } else {
                AppLog.logWarning("CMMA", "MainMenuActivity.createMainMenuDialogForActivity not loadedUserInteface");
            }
        } else if (id == R.id.contactsMainMenuLoginLabel) {
            loginClicked = false;
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean dispatchBackToFragment() {
        Fragment pf = getCurrentFragment();
        if (pf != null) {
            if (pf instanceof TalvovanHomepageFragment) {
                return ((TalvovanHomepageFragment)pf).sendOwnLog();
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemClicked(int what) {
        switch (what) {
            case 5:
                // Item 5 shows the menu overlay before BaseActivity handles the item.
                if (menuOverlay != null) {
                    menuOverlay.setVisibility(View.VISIBLE);
                }
                return super.onMenuItemClicked(what);
            case 10001:
                if (isContactsShown()) {
                    openUsersCatalog(false);
                }
                return true;
            case 10003:
                if (isForumsShown()) {
                    openCreateCommunity();
                }
                return true;
            case 10004:
                // Collects every forum that ForumCounters reports as unread while holding the
                // counters map's lock. The list, which stays null if none are found, is then
                // passed to ForumActions.markAllRead.
                if (isForumsShown() && getForumsUnreadCount() > 0) {
                    HashMap<Element, Integer> counters = ForumCounters.counters;
                    if (counters != null) {
                        synchronized (counters) {
                            ArrayList<Element> unreadForums = null;
                            HashMap<Element, Integer> currentCounters = ForumCounters.counters;
                            if (currentCounters != null) {
                                synchronized (currentCounters) {
                                    for (Map.Entry<Element, Integer> entry : ForumCounters.counters.entrySet()) {
                                        Element forum = entry.getKey();
                                        Integer count = entry.getValue();
                                        if (forum != null && count != null && ForumCounters.hasUnread(forum)) {
                                            if (unreadForums == null) {
                                                unreadForums = new ArrayList<Element>();
                                            }
                                            unreadForums.add(forum);
                                        }
                                    }
                                }
                            }
                            ForumActions.markAllRead(unreadForums);
                        }
                    }
                }
                return true;
            case 10005:
                // Toggles the forums fragment between custom and time sorting; the fragment is
                // fetched by the forums tab position.
                if (isForumsShown()) {
                    BaseFragment pf = (BaseFragment) tabAdapter.getFragmentAt(tabCodesList.indexOf("forums_fragment_code"));
                    if (pf != null && pf instanceof ForumsFragment) {
                        ForumsFragment ff = (ForumsFragment) pf;
                        ff.setSortingMode(!ff.isCustomSorting());
                    }
                }
                return true;
            case 10006:
                if (isServicesShown()) {
                    openAddApplication();
                }
                return true;
            default:
                return super.onMenuItemClicked(what);
        }
    }

    public void refreshAllBadges() {
        // Refreshes messages, forums and contacts together.
        refreshBadges(true, true, true, false);
    }

    public void refreshBadges(final boolean updateMessages, final boolean updateForums, final boolean updateContacts, final boolean forAllTabs) {
        // The work is posted to the UI thread, so callers on other threads can request a refresh;
        // each flag selects which badge is updated.
        postToUi(this, new Runnable() {
            @Override
            public void run() {
                if (updateMessages) {
                    int value = getMessagesUnreadCount();
                    AppLog.logInfo("TABNUMBER", "usermessages -> " + String.valueOf(value));
                    updateMessagesBadge(value, true);
                }
                if (updateForums) {
                    int value = getForumsUnreadCount();
                    // When any important forums exist, their count replaces the unread total and
                    // the badge is shown animated. Example: 12 unread with 2 important shows 2
                    // with animation, while 12 unread with none important shows 12 as a static
                    // badge.
                    int precedence = getImportantForumsCount();
                    boolean forums = precedence > 0;
                    if (forums) {
                        value = precedence;
                    }
                    AppLog.logInfo("TABNUMBER", "forummessages -> " + String.valueOf(value) + " important=" + String.valueOf(forums));
                    updateForumsBadge(value, forums);
                }
                if (updateContacts) {
                    updateContactsBadge(0, false);
                }
            }
        });
    }

    private void updateForumsBadge(int value, boolean forums) {
        int tabId = tabCodesList.indexOf("forums_fragment_code");
        View tabView = tabId >= 0 ? this.getTabView(tabId) : null;
        if (tabView == null) {
            return;
        }

        forumsBadgeLayout = (RelativeLayout)tabView.findViewById(R.id.tabWithNumberRelativeLayout);
        forumsBadgeText = (TextView)tabView.findViewById(R.id.tabWithNumberCountText);
        if (forumsBadge == null) {
            forumsBadge = new AlarmPanelHolder();
        }
        forumsBadge.layout = forumsBadgeLayout;
        forumsBadge.text = forumsBadgeText;
        forumsBadge.tag = "CMMA.TAB_FORUMS_TAG";
        forumsBadge.activity = this;

        // A count of zero or less stops the animation, hides the badge and clears its text before
        // any formatting is done.
        if (value <= 0) {
            AnimationHelper.updateTarget(333, forumsBadge, false, "tabForums", this);
            forumsBadgeLayout.setVisibility(View.GONE);
            forumsBadgeText.setText("");
            return;
        }

        String title = TextUtils2.formatCount(value);
        forumsBadgeText.setText(title);
        if (title.length() == 0) {
            AnimationHelper.updateTarget(333, forumsBadge, false, "tabForums", this);
            forumsBadgeLayout.setVisibility(View.GONE);
            return;
        }

        // Important counts use the animated badge. Plain counts stop the animation and draw a
        // static circle sized to the text in the badge colours.
        if (forums) {
            AnimationHelper.updateTarget(333, forumsBadge, true, "tabForums", this);
        } else {
            AnimationHelper.updateTarget(333, forumsBadge, false, "tabForums", this);

            forumsBadgeText.setTextColor(badgeTextColor);
            GradientDrawable shape = new ShapeDrawables.CircleDrawable(badgeColor);
            DrawableUtils.setBackground(forumsBadgeLayout, shape);
            fitBadgeToText(forumsBadgeLayout, forumsBadgeText);
            forumsBadgeLayout.setVisibility(View.VISIBLE);
        }
    }
}
