/*
 * Activity that shows one element from a category as a set of swipeable tabs (messages, optional
 * feed, public files, marks, info) hosted by an ElementTabsController. onCreate hands the bundle
 * from getBundleFromIntent to setupFromBundle, which rebuilds the element ids, per-tab argument
 * builders and start parameters, then builds the controller with callbacks that read this
 * activity's state. After that, back presses, touches, menus, messages, action-bar drawing and
 * option captions go to the controller first, with BaseActivity as fallback. The numeric option
 * codes between 10023 and 10033 form ordered groups: the visible/available/active/ticked/disabled
 * helpers at the end of the file decide how each one appears in the menu panel.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.ElementArgsHolder;
import app.apps.ElementCounter;
import app.apps.ElementPermissions;
import app.contacts.ElementTabsController;
import app.contacts.FontSettingsPanel;
import app.forum.BaseFragment;
import app.forum.ForumFragment;
import app.forum.MessagesFragment;
import app.forum.OneElementInfoFragment;
import app.forum.OtherUserMarksFragment;
import app.forum.OtherUserPublicFilesFragment;
import app.model.Element;
import app.model.ElementFactory;
import session.NumberUtils;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.FeatureFlags;
import app.ui.MenuItemModel;
import app.ui.TextScaler;
import app.ui.WebDavActions;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000054297.utils.VerticalViewPager;

/**
 * Owns the element ids and the current Element; elementController is only created once
 * setupFromBundle gets past its early exits, so most methods below check it for null before use.
 */
public class OneElementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag passed to AppLog for errors raised while restoring the screen.
     */
    private static final String TAG_NAME = "OEA";
    /**
     * Element id within its category; -1 means not yet read or not valid.
     */
    private int elementId = -1;
    /**
     * Category of the element; -1 means unknown, and 2 is treated throughout as the external-user
     * category with a different tab set.
     */
    private int categoryId = -1;
    public ElementTabsController elementController;
    /**
     * Filled lazily by the FragmentManagerProvider given to the controller, so the support
     * fragment manager is only looked up on first request.
     */
    FragmentManager fragmentManager = null;
    private ViewPager2 viewPager = null;
    /**
     * Identifies this screen to the controller, built as "one_element=<category>:<element>".
     */
    private String screenTag = "";
    /**
     * Element loaded from ElementFactory for the current ids; stays null when the ids are invalid
     * or the lookup returns nothing.
     */
    private Element currentElement = null;
    /**
     * Set at the very end of setupFromBundle so a second call does not rebuild the controller over
     * the first.
     */
    private boolean initialized = false;

    /**
     * Zero counts as a valid id; only the -1 sentinel or other negatives fail, e.g. category 0
     * with element 5 passes.
     */
    public boolean hasValidIds() {
        return categoryId >= 0 && elementId >= 0;
    }

    /**
     * Restores the ids, builds an argument builder per tab plus a flat string map of start
     * parameters, then creates the controller, sets up the pager, launches the start fragment and
     * draws the action bar. Returns early if already initialized or if no element could be loaded.
     */
    private void setupFromBundle(Bundle savedInstanceState) {
        if (initialized) {
            return;
        }
        // Resetting the ids first means a null bundle leaves them at -1, which the validity check
        // below turns into finish().
        elementId = -1;
        categoryId = -1;
        // String form of the start parameters; launchFragment receives this map, while the per-tab
        // ArgsBuilder objects go to the controller constructor.
        HashMap<String, String> params = new HashMap<>();
        boolean firstLaunch = true;
        String startFragment = null;
        ArrayList<String> availableFragmentsList = null;
        ArrayList<String> affectingFragmentsList = null;
        String pagerStateTag = "";
        boolean publicFiles = false;
        boolean hasFeed = false;
        HashMap<Integer, ElementArgsHolder.ArgsBuilder> argsBuilders = null;

        // With no bundle, every value keeps its default and the activity closes at the checks
        // after this block.
        if (savedInstanceState != null) {
            firstLaunch = BundleUtils.getBoolean(savedInstanceState, "one_element_first_launch", true);
            // The element key holds both ids as one formatted pair: major becomes the category and
            // minor the element.
            SessionManager.IntPair pair = Element.parseElementId(BundleUtils.getString(savedInstanceState, "bundle_param_element", ""));
            categoryId = pair.major;
            elementId = pair.minor;
            startFragment = BundleUtils.getString(savedInstanceState, "one_element_start_fragment", "");
            // Loading only with valid ids keeps ElementFactory from being asked for category or
            // element -1.
            if (hasValidIds()) {
                loadCurrentElement();
            }
            // Category 2 skips the whole tab-argument block, so argsBuilders and both fragment
            // lists reach the controller as null.
            boolean isExternal = (categoryId == 2);
            if (currentElement != null) {
                hasFeed = currentElement.isFeedEnabled();
            }
            // Public files need the WebDAV feature flag and the per-element permission check
            // together.
            publicFiles = (FeatureFlags.isWebDavEnabled()
                    && isPublicFilesAllowed(elementId, categoryId));
            // Carries the folder-mode value over from the bundle into params unchanged.
            BundleUtils.copyBundleParam(savedInstanceState, params, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            // Re-encodes the parsed ids so params holds the element key even if the bundle text
            // was formatted differently.
            params.put("bundle_param_element", Element.formatIdPair(categoryId, elementId));
            // The default here is null, so the guard below also handles a missing key; both parts
            // must be positive, so a pair like 3:0 is dropped.
            SessionManager.IntPair infoPair = Element.parseElementId(BundleUtils.getString(savedInstanceState, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if (infoPair != null && infoPair.major > 0 && infoPair.minor > 0) {
                params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatIdPair(infoPair.major, infoPair.minor));
            }
            // Every tab's builder gets this same id string, e.g. "5:17" style pairing of category
            // and element.
            String defaultMarkElementId = Element.formatIdPair(categoryId, elementId);
            if (!isExternal) {
                // Keys 0 to 3 are the tab slots: messages, public files, marks, info, in the order
                // they are put below.
                HashMap<Integer, ElementArgsHolder.ArgsBuilder> holderMap = new HashMap<>();
                availableFragmentsList = new ArrayList<>();
                affectingFragmentsList = new ArrayList<>();
                // readInt yields -1 for a missing key, which the >= 0 checks below treat as
                // absent.
                int startMsgSerId = readInt(savedInstanceState, "forum_msg_ser_id");
                int startMsgNumId = readInt(savedInstanceState, "forum_msg_num_id");
                int startRootSerId = readInt(savedInstanceState, "forum_msg_root_ser_id");
                int startRootNumId = readInt(savedInstanceState, "forum_msg_root_num_id");
                String startSearchString = readString(savedInstanceState, "forums_start_search_string");
                // Builder for the messages/forum tab, carrying the message and root ids to scroll
                // to and an optional search text.
                ElementArgsHolder.ArgsBuilder messagesHolder = new ElementArgsHolder.ArgsBuilder(
                        false, defaultMarkElementId, startFragment, "", "", -1,
                        startMsgSerId, startMsgNumId, startRootSerId, startRootNumId, startSearchString);
                // The messages builder is tagged with the feed tab name rather than the messages
                // tab name.
                messagesHolder.startTab = "feed_tab";
                messagesHolder.scrollToMsgFromMark = readBoolean(
                        savedInstanceState, "scroll_to_msg_from_corresponding_mark");
                // Message ids go into params only as a complete pair; with ser 4 and num -1
                // neither key is written.
                if (messagesHolder.msgSerId >= 0 && messagesHolder.msgNumId >= 0) {
                    params.put("forum_msg_ser_id", String.valueOf(messagesHolder.msgSerId));
                    params.put("forum_msg_num_id", String.valueOf(messagesHolder.msgNumId));
                }
                // Same pairing rule for the root message ids.
                if (messagesHolder.rootSerId >= 0 && messagesHolder.rootNumId >= 0) {
                    params.put("forum_msg_root_ser_id", String.valueOf(messagesHolder.rootSerId));
                    params.put("forum_msg_root_num_id", String.valueOf(messagesHolder.rootNumId));
                }
                // readString returns "" rather than null, so this key is written whenever the
                // bundle was non-null, possibly as an empty string.
                if (messagesHolder.searchText != null) {
                    params.put("forums_start_search_string", String.valueOf(messagesHolder.searchText));
                }
                // Booleans are stored as "true"/"false" text because params holds only strings.
                params.put("from_default", String.valueOf(BundleUtils.getBoolean(savedInstanceState, "from_default", false)));
                params.put("scroll_to_msg_from_corresponding_mark", String.valueOf(messagesHolder.scrollToMsgFromMark));
                // Slot 0 for messages; the tab name list below decides what the pager offers.
                holderMap.put(0, messagesHolder);
                availableFragmentsList.add("messages_tab");
                // The feed tab is listed only when the loaded element has its feed enabled.
                if (hasFeed) {
                    availableFragmentsList.add("feed_tab");
                    affectingFragmentsList.add("feed_tab");
                }
                // Marks tab state: reminder text, search text and folder, each defaulting to "" or
                // -1 when absent.
                String reminderText = readString(savedInstanceState, "marks_try_open_reminder");
                String marksSearchString = readString(savedInstanceState, "marks_search_string");
                int savedFolderId = readInt(savedInstanceState, "marks_folder_id");
                ElementArgsHolder.ArgsBuilder marksHolder = new ElementArgsHolder.ArgsBuilder(
                        false, defaultMarkElementId, startFragment,
                        reminderText, marksSearchString, savedFolderId, -1, -1, -1, -1, "");
                // The start-mark ids are set after construction because the constructor has no
                // parameters for them.
                marksHolder.markIncrementId = readInt(savedInstanceState, "start_mark_increment_id");
                marksHolder.markSerId = readInt(savedInstanceState, "start_mark_ser_id");
                marksHolder.markNumId = readInt(savedInstanceState, "start_mark_num_id");
                // Unlike the message ids, marks values are written unconditionally, so a missing
                // folder shows up in params as "-1".
                params.put("marks_try_open_reminder", marksHolder.reminderText);
                params.put("marks_search_string", marksHolder.marksSearch);
                params.put("marks_folder_id", String.valueOf(marksHolder.folderId));
                params.put("start_mark_increment_id", String.valueOf(marksHolder.markIncrementId));
                params.put("start_mark_ser_id", String.valueOf(marksHolder.markSerId));
                params.put("start_mark_num_id", String.valueOf(marksHolder.markNumId));
                // Builder for the public-files tab; mode 1 and the three WebDAV URLs are set on it
                // after construction.
                ElementArgsHolder.ArgsBuilder filesHolder = new ElementArgsHolder.ArgsBuilder(
                        false, defaultMarkElementId, "", "", "", -1, -1, -1, -1, -1, "");
                filesHolder.mode = 1;
                // URL defaults are null, so params below may hold null values for these keys.
                filesHolder.startUrl = BundleUtils.getString(savedInstanceState, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                filesHolder.currentUrl = BundleUtils.getString(savedInstanceState, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                filesHolder.topParentUrl = BundleUtils.getString(savedInstanceState, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                params.put("WEBDAV_USER_PUBLIC_FILES_START_URL", filesHolder.startUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", filesHolder.currentUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", filesHolder.topParentUrl);
                // Builder for the info tab; it only carries the element id and start fragment.
                ElementArgsHolder.ArgsBuilder infoHolder = new ElementArgsHolder.ArgsBuilder(
                        false, defaultMarkElementId, startFragment, "", "", -1, -1, -1, -1, -1, "");
                // Saved pager history tag; an empty string is passed on when nothing was saved.
                pagerStateTag = BundleUtils.getString(savedInstanceState, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
                // The files builder always occupies slot 1, even when its tab is not listed as
                // available below.
                filesHolder.startTab = "public_files_tab";
                holderMap.put(1, filesHolder);
                // The public-files tab is listed only when notifications cannot be shown and
                // public files are allowed.
                if (!SessionManager.canShowNotifications() && publicFiles) {
                    availableFragmentsList.add("public_files_tab");
                    affectingFragmentsList.add("public_files_tab");
                }
                // Marks tab is always available here; whether it is also an affecting tab depends
                // on the notification check.
                marksHolder.startTab = "marks_tab";
                holderMap.put(2, marksHolder);
                availableFragmentsList.add("marks_tab");
                if (!SessionManager.canShowNotifications()) {
                    affectingFragmentsList.add("marks_tab");
                }
                // The info tab is added last and is both available and affecting in every
                // non-external case.
                infoHolder.startTab = "info_tab";
                holderMap.put(3, infoHolder);
                availableFragmentsList.add("info_tab");
                affectingFragmentsList.add("info_tab");
                argsBuilders = holderMap;
            }
        }
        // finish() does not stop this method; with invalid ids currentElement is still null, so
        // the next check is what returns.
        if (!hasValidIds()) {
            AppLog.logError(TAG_NAME, String.format(
                    "not valid start el/cat_id el_id=%s cat_id=%d => close activity",
                    elementId, categoryId));
            finish();
        }
        // Also covers valid ids whose lookup returned no element.
        if (currentElement == null) {
            AppLog.logError(TAG_NAME, "!!!element==null!!! bundle=" + BundleUtils.bundleToString(savedInstanceState));
            finish();
            return;
        }
        // Runs only once an element exists, before any views are wired.
        SessionManager.archiveMessage(currentElement);
        // For example category 5 and element 17 give "one_element=5:17".
        screenTag = String.format("one_element=%d:%d", categoryId, elementId);
        viewPager = null;
        // The pager and tab views come from the layout set in onCreate, so setContentView must run
        // before this method.
        viewPager = (ViewPager2) findViewById(R.id.activityOneElementPagerViewPager);
        VerticalViewPager.applyPager2Settings(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOneElementPagerTabLayout);
        LinearLayout openAppLayout = (LinearLayout) findViewById(R.id.activityOneElementPagerOpenAppLayout);
        TextView openAppCaption = (TextView) findViewById(R.id.activityOneElementPagerOpenAppCaption);
        LinearLayout editTextLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextLayout);
        EditText editText = (EditText) findViewById(R.id.oneElementPopupEditText);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextBottomLayout);
        // Local copies passed to the controller constructor.
        Element element = currentElement;
        String tag = screenTag;
        // Back button goes to onAppBarBackClicked; tapping the user area opens the info fragment
        // by its caption, but only when it is not already on screen.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                switch (v.getId()) {
                    case R.id.AppBarBackBtn:
                        onAppBarBackClicked();
                        break;
                    case R.id.AppBarUserClickableLayout:
                    case R.id.AppBarUserLeftLayout:
                    case R.id.AppBarUserRightLayout:
                    case R.id.AppBarUserName:
                        if (!isInfoFragmentShown()) {
                            elementController.launchFragment(
                                    TextUtils2.getStringFromContext(OneElementActivity.this, R.string.action_element_info),
                                    null, false);
                            break;
                        }
                        break;
                }
            }
        };
        // Supplies the support fragment manager, caching it in the field on first call.
        ElementTabsController.FragmentManagerProvider fragmentManagerProvider = new ElementTabsController.FragmentManagerProvider() {
            @Override
            public FragmentManager provideFragmentManager() {
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                return fragmentManager;
            }
        };
        // Reports the screen width in pixels, used by the controller for tab sizing.
        ElementTabsController.WidthProvider widthProvider = new ElementTabsController.WidthProvider() {
            @Override
            public int getWidth() {
                return getScreenSize().x;
            }
        };
        ElementTabsController.Condition shownCondition = new ElementTabsController.Condition() {
            @Override
            public boolean isAvailable() {
                return isElementFragmentShown();
            }
        };
        // Tab 0 is enabled only while the current element has its feed enabled; every other index,
        // or a null element, counts as enabled.
        ElementTabsController.ItemEnabledCheck enabledCheck = new ElementTabsController.ItemEnabledCheck() {
            @Override
            public boolean isEnabled(int tabIndex) {
                if (currentElement != null && tabIndex == 0) {
                    return currentElement.isFeedEnabled();
                }
                return true;
            }
        };
        // The condition objects below defer to this activity's fragment-type checks, so the
        // controller sees the fragment that is current when it asks.
        ElementTabsController.Condition unreadCondition = new ElementTabsController.Condition() {
            @Override
            public boolean isAvailable() {
                return hasUnreadItems();
            }
        };
        ElementTabsController.Condition infoCondition = new ElementTabsController.Condition() {
            @Override
            public boolean isAvailable() {
                return isInfoFragmentShown();
            }
        };
        ElementTabsController.Condition marksCondition = new ElementTabsController.Condition() {
            @Override
            public boolean isAvailable() {
                return isMarksFragmentShown();
            }
        };
        ElementTabsController.Condition messagesCondition = new ElementTabsController.Condition() {
            @Override
            public boolean isAvailable() {
                return isMessagesFragmentShown();
            }
        };

        // The controller receives the views, callbacks, start tab index, per-tab builders and tab
        // lists built above; this activity is passed both as context and as the pager host.
        elementController = new ElementTabsController(
                this, null, element, tag,
                R.id.oneElementFragmentContent, null, null,
                openAppLayout, openAppCaption,
                onClickListener, fragmentManagerProvider,
                widthProvider, shownCondition, enabledCheck,
                unreadCondition, infoCondition, marksCondition, messagesCondition,
                this, viewPager, tabLayout,
                resolveStartTab(startFragment),
                argsBuilders, availableFragmentsList, affectingFragmentsList,
                pagerStateTag, publicFiles, hasFeed,
                editTextLayout, editText, bottomLayout);
        // The pager must be set up before any fragment is launched into it.
        elementController.setupPager(null, -1);
        elementController.updateMoreButton();

        // An empty start fragment falls back to the info fragment, selected by its localized
        // caption.
        if (startFragment != null && startFragment.length() > 0) {
            elementController.launchFragment(startFragment, params, firstLaunch);
        } else {
            elementController.launchFragment(
                    TextUtils2.getStringFromContext(this, R.string.action_element_info),
                    params, firstLaunch);
        }
        // Called only after elementController exists, so the action bar is bound to the controller
        // on first draw.
        invalidateActionBar();
        // Reached only on the full path; the early returns above leave the flag false.
        initialized = true;
    }

    /**
     * ElementFactory is asked only for valid ids; otherwise the element is cleared to null.
     */
    private void loadCurrentElement() {
        currentElement = hasValidIds()
                ? ElementFactory.getCategory(categoryId).getElement(elementId)
                : null;
    }

    /**
     * Null bundle gives false; otherwise a missing key also gives false.
     */
    private boolean readBoolean(Bundle bundle, String key) {
        return bundle != null && BundleUtils.getBoolean(bundle, key, false);
    }

    /**
     * Null bundle or missing key both give -1, the shared "absent" value for ids and folders.
     */
    private int readInt(Bundle bundle, String key) {
        return bundle != null ? BundleUtils.getInt(bundle, key, -1) : -1;
    }

    /**
     * Null bundle or missing key give "", never null.
     */
    private String readString(Bundle bundle, String key) {
        return bundle != null ? BundleUtils.getString(bundle, key, "") : "";
    }

    /**
     * Maps a fragment caption to a tab index, comparing against localized strings. Category 2 uses
     * its own caption set, e.g. the marks caption gives 3; other categories give 0 for forums or
     * messages, 2 for marks, 3 for info. Unknown or empty captions give 0.
     */
    public int resolveStartTab(String startFragment) {
        if (startFragment != null && startFragment.length() != 0) {
            if (categoryId == 2) {
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_messages_with_user))) return 0;
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_forum_with_user))) return 1;
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_marks_with_user))) return 3;
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_other_user_info))) return 4;
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_reminders_with_user))) return 0;
            } else {
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_element_forums))) return 0;
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_element_marks))) return 2;
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_element_info))) return 3;
                if (startFragment.equals(TextUtils2.getStringFromContext(this, R.string.action_element_messages))) return 0;
            }
        }
        return 0;
    }

    /**
     * Sets the pager layout before setupFromBundle, which looks up views by id. The value returned
     * by the first getStoredLong call is passed as the default for the second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long startTime = SessionManager.getStoredLong("OEA.create>", 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_element_pager);
        setupFromBundle(getBundleFromIntent(savedInstanceState));
        SessionManager.getStoredLong("OEA.create<", startTime);
    }

    /**
     * Re-launches a fragment on an already open screen from the new intent's extras, without
     * reloading the element or rebuilding the controller.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // Rebuilt from scratch, so values from an earlier launch are not carried over.
        HashMap<String, String> params = new HashMap<>();
        SessionManager.IntPair pair = Element.parseElementId(
                BundleUtils.getIntentString(intent, "bundle_param_element", ""));
        int catId = pair.major;
        String startFragment = BundleUtils.getIntentString(intent, "one_element_start_fragment", "");
        String reminderText = BundleUtils.getIntentString(intent, "marks_try_open_reminder", "");
        // The reminder text is always written, possibly as "", while the marks search below is
        // written only when non-empty.
        params.put("marks_try_open_reminder", reminderText);
        String marksSearch = BundleUtils.getIntentString(intent, "marks_search_string", "");
        if (marksSearch.length() > 0) {
            params.put("marks_search_string", marksSearch);
        }
        // Copies the raw intent values for the element and forum keys into params as they are.
        BundleUtils.copyIntentParam(intent, params, "bundle_param_element");
        BundleUtils.copyIntentParam(intent, params, "marks_folder_id");
        BundleUtils.copyIntentParam(intent, params, "forum_msg_ser_id");
        BundleUtils.copyIntentParam(intent, params, "forum_msg_num_id");
        BundleUtils.copyIntentParam(intent, params, "forum_msg_root_ser_id");
        BundleUtils.copyIntentParam(intent, params, "forum_msg_root_num_id");
        BundleUtils.copyIntentParam(intent, params, "forums_start_search_string");
        // firstLaunch is passed as true here, unlike a restored bundle where it may be false; with
        // no controller the call is only logged.
        if (elementController != null) {
            if (startFragment != null && startFragment.length() > 0) {
                elementController.launchFragment(startFragment, params, true);
            } else {
                elementController.launchFragment(
                        TextUtils2.getStringFromContext(this, R.string.action_element_info),
                        params, true);
            }
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.onNewIntent");
        }
    }

    @Override
    public void onResume() {
        long startTime = SessionManager.getStoredLong("OEA.resume>", 0);
        super.onResume();
        SessionManager.getStoredLong("OEA.resume<", startTime);
    }

    /**
     * Each touch or key interaction is reported to a forum fragment when that is the current tab.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).onUserActivity("onUserInteraction");
            }
        }
    }

    /**
     * Writes first-launch as false so a later restore hands false on to launchFragment, then
     * stores the id pair and lets the controller save its own state.
     */
    @Override
    public void saveActivityState(Bundle outState) {
        // Any exception while saving is swallowed, so the activity keeps running with whatever was
        // written before the failure.
        if (outState == null) return;
        try {
            BundleUtils.putBoolean(outState, "one_element_first_launch", false);
            BundleUtils.putString(outState, "bundle_param_element",
                    Element.formatIdPair(categoryId, elementId));
            if (elementController != null) {
                elementController.saveState(outState, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Request 3113 with RESULT_OK and a positive increment id is passed to the marks fragment;
     * request 118 goes to WebDavActions with the public-files presenter whatever the result code.
     * Either is ignored if a different fragment is current.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 3113 && resultCode == RESULT_OK) {
            int id = BundleUtils.getIntentInt(intent, "mark_edit_increment_id_param", -1);
            SessionManager.logEvent("MARKINCRID", "onActivityResult id=" + String.valueOf(id));
            if (id > 0 && elementController != null) {
                Fragment fragment = elementController.getCurrentFragment();
                if (fragment != null && fragment instanceof OtherUserMarksFragment) {
                    ((OtherUserMarksFragment) fragment).changeFilterVisibility(id);
                }
            }
        } else if (requestCode == 118 && elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                WebDavActions.handleActivityResult(requestCode, resultCode, intent,
                        ((OtherUserPublicFilesFragment) fragment).presenter);
            }
        }
    }

    /**
     * A visible overlay is closed first; otherwise the controller may consume the press, and only
     * an unhandled press (or no controller) reaches the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            closeWithFragmentCleanup();
            return;
        }
        if ((elementController != null ? !elementController.handleBack() : true)) {
            super.onBackPressed();
        }
    }

    /**
     * Empty: clicks are handled by the listener built in setupFromBundle and by elementController.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Tab widths depend on screen width, so they are recomputed after rotation or resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (elementController != null) {
            elementController.updateTabWidths();
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.onConfigurationChanged");
        }
    }

    /**
     * Only press and release are checked, so moves inside or outside the popup pass through
     * untouched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (elementController != null && elementController.isPopupShown()) {
                Rect rect = elementController.getPopupRect();
                // a touch outside the popup closes it
                if (rect != null && !rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    // Returning true consumes the event, so the view under the touch does not also
                    // react to it.
                    closeWithFragmentCleanup();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The controller's popup is hidden before the base class cleanup runs.
     */
    @Override
    public void closeWithFragmentCleanup() {
        if (elementController != null) {
            elementController.hidePopup(null, false, null, null);
        }
        super.closeWithFragmentCleanup();
    }

    /**
     * Unless custom action bars are disabled, replaces the default bar with an inflated user-style
     * bar whose clickable parts forward to elementController, then binds those views to the
     * controller.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (!isCustomActionBarDisabled()) {
            View defaultBar = this.defaultActionBarView;
            // All three containers must exist; otherwise the bar is not rebuilt but is still
            // marked active below.
            if (defaultBar != null && this.customActionBarLayout != null && actionBarContainer != null) {
                defaultBar.setVisibility(View.GONE);
                this.customActionBarLayout.removeAllViews();
                // A new view is inflated on each call, and removeAllViews above drops the previous
                // one.
                View view = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout = (LinearLayout) view.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = (LinearLayout) view.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = (LinearLayout) view.findViewById(R.id.AppBarUserRightLayout);
                ((ImageButton) view.findViewById(R.id.AppBarBackBtn)).setVisibility(View.GONE);
                ImageView userPhoto = (ImageView) view.findViewById(R.id.AppBarUserPhoto);
                ImageView userStatus = (ImageView) view.findViewById(R.id.AppBarUserStatus);
                ImageView draftImage = (ImageView) view.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmAnimation = (ImageView) view.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingAnimation = (ImageView) view.findViewById(R.id.AppBarUserTypingAnimation);
                // Draft and typing indicators start hidden; the controller may show them after
                // binding.
                draftImage.setVisibility(View.GONE);
                typingAnimation.setVisibility(View.GONE);
                TextView userName = (TextView) view.findViewById(R.id.AppBarUserName);
                // Title and subtitle follow the user's font settings; the title is then forced
                // bold on top of the applied typeface.
                TextScaler.applyTypeface(userName, this);
                TextScaler.applyTextSize(userName, FontSettingsPanel.getTitleTextSize());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // The controller is set directly as click listener, so taps on the name and
                // layouts reach its own onClick.
                userName.setOnClickListener(elementController);
                TextView exStatus = (TextView) view.findViewById(R.id.AppBarUserExStatus);
                TextScaler.applyTypeface(exStatus, this);
                TextScaler.applyTextSize(exStatus, FontSettingsPanel.getSubtitleTextSize());
                // 5 dp converted to pixels for the current density, e.g. 10 px at density 2.
                int leftPadding = TextScaler.dpToPx(5.0F, this);
                int rightPadding = TextScaler.dpToPx(5.0F, this);
                actionBarContainer.setPadding(leftPadding, 0, rightPadding, 0);
                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(elementController);
                }
                // Side layouts are wired but hidden; the controller decides if they appear.
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(elementController);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(elementController);
                    rightLayout.setVisibility(View.GONE);
                }
                this.customActionBarLayout.addView(view);
                this.customActionBarLayout.setVisibility(View.VISIBLE);
                this.customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                this.customActionBarLayout.setPadding(leftPadding, 0, 0, 0);
                // The controller receives the new views before refreshActionBar so the refresh
                // draws into them.
                if (elementController != null) {
                    elementController.bindActionBarViews(null, userPhoto, userStatus, draftImage, alarmAnimation,
                            typingAnimation, clickableLayout, leftLayout, rightLayout, userName, exStatus);
                    elementController.setActionBarEnabled(true);
                    elementController.refreshActionBar();
                } else {
                    SessionManager.logNullReference("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            setCustomActionBarActive(true);
        }
        // This refresh runs on every call, including when the custom bar was not rebuilt.
        if (elementController != null) {
            elementController.refreshActionBar();
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        // Forces the bar to be measured and drawn again after its children changed.
        View barLayout = this.customActionBarLayout;
        if (barLayout != null) {
            barLayout.requestLayout();
            this.customActionBarLayout.invalidate();
        }
    }

    /**
     * True only when a forum fragment is current and took the action; otherwise callers see false.
     */
    @Override
    public boolean handleForumAction() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).handleAction();
                return true;
            }
        }
        return false;
    }

    /**
     * Link comes from the controller; "" is returned when there is none.
     */
    @Override
    public String getCurrentObjectLink() {
        if (elementController != null) {
            return elementController.getCurrentLink();
        }
        SessionManager.logNullReference("elementRepresentationController", "element.getCurrentObjectLink");
        return "";
    }

    /**
     * Search type 3 while the marks fragment is shown; every other state uses the base class
     * value.
     */
    @Override
    public int getGlobalSearchType() {
        if (elementController != null) {
            if (isMarksFragmentShown()) {
                return 3;
            }
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    /**
     * True only when the current forum fragment's page model has a positive count from
     * ElementCounter.
     */
    public boolean hasUnreadItems() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                Element element = ((ForumFragment) fragment).getPageModel();
                if (element != null && ElementCounter.countOf(element, true) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "Element fragment" here means a forum fragment is the current tab.
     */
    public boolean isElementFragmentShown() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof ForumFragment;
            }
        }
        return false;
    }

    /**
     * Only a forum fragment can format the title; any other state returns null.
     */
    @Override
    public String getTitleForElement(SessionManager.IntPair pair) {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                return ((ForumFragment) fragment).formatMessage(pair);
            }
        }
        return null;
    }

    public boolean isMessagesFragmentShown() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof MessagesFragment;
            }
        }
        return false;
    }

    public boolean isMarksFragmentShown() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof OtherUserMarksFragment;
            }
        }
        return false;
    }

    public boolean isInfoFragmentShown() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof OneElementInfoFragment;
            }
        }
        return false;
    }

    public boolean isPublicFilesFragmentShown() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof OtherUserPublicFilesFragment;
            }
        }
        return false;
    }

    /**
     * While a forum fragment is shown and the current element has a positive count, this element
     * is removed from the total. E.g. base total 3 becomes 2; a base of 0 would give -1, which is
     * raised to 0.
     */
    @Override
    public int getUnreadCount() {
        int count = super.getUnreadCount();
        if (isElementFragmentShown()) {
            Element element = currentElement;
            if (element != null) {
                HashMap<Element, Integer> counts = ElementCounter.counts;
                if (counts != null) {
                    // A missing map entry counts as 0, so an element without a count changes
                    // nothing.
                    if (NumberUtils.orDefault(counts.get(element), 0).intValue() > 0) {
                        count--;
                    }
                    if (count < 0) {
                        count = 0;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Flag 1 is the only value refreshFragmentByCode acts on.
     */
    public boolean refreshCurrentFragment() {
        return refreshFragmentByCode(1);
    }

    /**
     * Refreshes the whole range of a current forum fragment for flag 1; other flags, other
     * fragments or any exception give false.
     */
    public boolean refreshFragmentByCode(int flags) {
        try {
            if (elementController != null) {
                Fragment fragment = elementController.getCurrentFragment();
                if (fragment != null) {
                    if (flags == 1 && fragment instanceof ForumFragment) {
                        ((ForumFragment) fragment).refreshRangeAll();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Launches the forums tab by its localized caption, with no extra parameters and not as a
     * first launch.
     */
    public void switchToForumsTab() {
        if (elementController != null) {
            elementController.launchFragment(
                    TextUtils2.getStringFromContext(this, R.string.action_element_forums), null, false);
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.switchToForumsTab");
        }
    }

    /**
     * True only when both ids match the ones this screen was opened for.
     */
    public boolean matchesCategoryAndElement(int category, int element) {
        return categoryId == category && elementId == element;
    }

    /**
     * Same comparison as matchesCategoryAndElement.
     */
    public boolean isSameElement(int category, int element) {
        return categoryId == category && elementId == element;
    }

    /**
     * Returns false only while a forum fragment is shown for exactly this element and category;
     * any other case returns true.
     */
    @Override
    public boolean shouldRetainOnTabChange(int element, int category) {
        if (!isElementFragmentShown()) {
            return true;
        }
        return !(element == elementId && category == categoryId);
    }

    /**
     * For this element, returns false only when the current marks fragment already shows the given
     * folder; no marks fragment, another folder or another element give true.
     */
    @Override
    public boolean shouldRetainOnReminderChange(int element, int category, int folderId) {
        if (element == elementId && category == categoryId) {
            OtherUserMarksFragment marksFragment = getMarksFragment();
            if (marksFragment == null) {
                return true;
            }
            return marksFragment.getCurrentFolderId() != folderId;
        }
        return true;
    }

    /**
     * Returns false only while the messages fragment is shown for this element and category.
     */
    @Override
    public boolean shouldRetainOnMarksChange(int element, int category) {
        if (!isMessagesFragmentShown()) {
            return true;
        }
        return !(element == elementId && category == categoryId);
    }

    /**
     * Returns false only while the info fragment is shown, the category is 2 and the element id
     * equals the given user id.
     */
    @Override
    public boolean shouldRetainOnUserChange(int userId) {
        if (!isInfoFragmentShown()) {
            return true;
        }
        return !(elementId == userId && categoryId == 2);
    }

    /**
     * A caption from the controller wins; a null caption or no controller falls back to the base
     * class.
     */
    @Override
    public String getOptionCaption(int action) {
        if (elementController != null) {
            String title = elementController.getActionTitle(action);
            if (title != null) {
                return title;
            }
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.getOptionCaptionById");
        }
        return super.getOptionCaption(action);
    }

    /**
     * Returns the current fragment only when it is a marks fragment, else null.
     */
    public OtherUserMarksFragment getMarksFragment() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment != null && fragment instanceof OtherUserMarksFragment) {
                return (OtherUserMarksFragment) fragment;
            }
        }
        return null;
    }

    /**
     * On page 0 the previous index is clamped to 0, so both setCurrentItem calls hit the same page
     * and the tabs are not refreshed; on page 2, the pager goes to 1 and back to 2 and the tabs
     * are refreshed twice.
     */
    @Override
    public void refreshPager() {
        ViewPager2 pager = viewPager;
        if (pager != null) {
            int currentItem = pager.getCurrentItem();
            int previousItem = currentItem - 1;
            if (previousItem < 0) {
                previousItem = 0;
            }
            // switching away and back forces the current page to be rebound
            viewPager.setCurrentItem(previousItem, false);
            viewPager.setCurrentItem(currentItem, false);
            if (elementController != null && previousItem != currentItem) {
                elementController.refreshTabs();
                elementController.refreshTabs();
            }
        }
    }

    /**
     * Panel state changes are forwarded as they are; with no controller nothing happens.
     */
    @Override
    public void onPanelStateChanged(boolean state) {
        if (elementController != null) {
            elementController.onPanelStateChanged(state);
        }
    }

    /**
     * Acts only when the marks fragment is current, where it opens that fragment's create-folder
     * dialog.
     */
    @Override
    public void reloadMarks() {
        if (elementController != null) {
            Fragment fragment = elementController.getCurrentFragment();
            if (fragment instanceof OtherUserMarksFragment) {
                ((OtherUserMarksFragment) fragment).showCreateFolderDialog();
            }
        }
    }

    /**
     * The controller gets the first chance at an option; the base class sees it only when the
     * controller does not handle it.
     */
    @Override
    public boolean handleOptionClick(int actionCode) {
        boolean handled = false;
        if (elementController != null) {
            handled = elementController.onActionClick(actionCode);
        } else {
            SessionManager.logNullReference("elementRepresentationController", "element.processOptionClick");
        }
        if (!handled) {
            handled = super.handleOptionClick(actionCode);
        }
        return handled;
    }

    /**
     * Order is reversed from option clicks: the base class handles the message first, and the
     * controller only sees messages it left unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }
        if (elementController != null) {
            return elementController.handleMessage(message);
        }
        SessionManager.logNullReference("elementRepresentationController", "element.handleMessage");
        return false;
    }

    /**
     * An option is visible if either the controller enables it or the base class shows it; the
     * controller's false alone does not hide it.
     */
    @Override
    public boolean isOptionVisible(int actionCode) {
        if (elementController != null) {
            boolean visible = elementController.isActionEnabled(actionCode);
            if (!visible) {
                visible = super.isOptionVisible(actionCode);
            }
            return visible;
        }
        SessionManager.logNullReference("elementRepresentationController", "element.isOptionVisible");
        return super.isOptionVisible(actionCode);
    }

    /**
     * This screen reports no linked element.
     */
    @Override
    public Element getLinkedElement() {
        return null;
    }

    /**
     * Debug text names the current fragment, or "???" before the controller exists.
     */
    @Override
    public String getDebugTag() {
        return String.format("OneElementActivity>%s",
                elementController != null ? BaseFragment.describe(elementController.getCurrentFragment()) : "???");
    }

    /**
     * Adds five option codes to the caller's list; a null list is ignored.
     */
    @Override
    public void addHiddenOptionIds(ArrayList<Integer> ids) {
        if (ids == null) return;
        ids.add(10033);
        ids.add(10023);
        ids.add(10024);
        ids.add(10025);
        ids.add(10026);
    }

    /**
     * Only the listed codes get a panel built here, from the helper checks below; other codes go
     * to the base class. Code 10033 also gets a sorted set of sub-items.
     */
    @Override
    public OptionItem buildMenuPanel(int actionId) {
        switch (actionId) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033:
                break;
            default:
                return super.buildMenuPanel(actionId);
        }

        // The four states are computed once and passed to createOptionItem unchanged.
        boolean available = isOptionAvailable(actionId);
        boolean selected = isOptionTicked(actionId);
        boolean disabled = isOptionDisabled(actionId);
        boolean active = isOptionActive(actionId);
        boolean hidePopupAfterClick = false;
        boolean sortSubItems = false;
        String icon = null;
        ArrayList<MenuItemModel> subItems = null;

        // A ticked option shows the tick icon; unticked options get no icon.
        if (selected) {
            icon = "vmg_menu_tick";
        }

        // Sub-items follow a fixed order: 10027, 10028, optionally 10029, 10030, 10031, each with
        // a tick when its fragment is shown.
        if (actionId == 10033) {
            sortSubItems = true;
            String infoIcon = isOptionTicked(10027) ? "vmg_menu_tick" : null;
            String elementIcon = isOptionTicked(10028) ? "vmg_menu_tick" : null;
            String marksIcon = isOptionTicked(10030) ? "vmg_menu_tick" : null;
            String messagesIcon = isOptionTicked(10031) ? "vmg_menu_tick" : null;
            MenuItemModel infoItem = new MenuItemModel(
                    10027, false, false, true,
                    infoIcon, null, false, false);
            MenuItemModel elementItem = new MenuItemModel(
                    10028, false, true, true,
                    elementIcon, null, false, true);
            MenuItemModel marksItem = new MenuItemModel(
                    10030, false, true, true,
                    marksIcon, null, false, true);
            MenuItemModel messagesItem = new MenuItemModel(
                    10031, false, true, false,
                    messagesIcon, null, false, true);
            subItems = new ArrayList<>();
            subItems.add(infoItem);
            subItems.add(elementItem);
            // The public-files entry is inserted third only when the element allows public files,
            // keeping it between the element and marks entries.
            if (isPublicFilesAllowed(elementId, categoryId)) {
                String publicFilesIcon = isOptionTicked(10029) ? "vmg_menu_tick" : null;
                subItems.add(new MenuItemModel(
                        10029, false, true, true,
                        publicFilesIcon, null, false, true));
            }
            subItems.add(marksItem);
            subItems.add(messagesItem);
        }

        // Sub-items are null for every code except 10033.
        return createOptionItem(actionId, available, disabled, active, icon,
                subItems, hidePopupAfterClick, false, sortSubItems);
    }

    /**
     * Within each ordered group only the first visible code is available. E.g. if 10027 is hidden
     * and 10028 is visible, 10028 is available while 10029 to 10031 are not. An invisible code is
     * never available; codes not listed give false.
     */
    public boolean isOptionAvailable(int actionId) {
        if (!isOptionVisible(actionId)) {
            return false;
        }
        switch (actionId) {
            case 10023:
                return true;
            case 10025:
                return !isOptionVisible(10023);
            case 10026:
                return !isOptionVisible(10023) && !isOptionVisible(10025);
            case 10027:
                return true;
            case 10028:
                return !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10027) && !isOptionVisible(10028);
            case 10030:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029);
            case 10031:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029) && !isOptionVisible(10030);
            case 10032:
            case 10033:
                return true;
            default:
                return false;
        }
    }

    /**
     * A code is active when some later code of its group is visible; e.g. 10029 is active if 10030
     * or 10031 is visible. The last code of each group and unlisted codes give false.
     */
    public boolean isOptionActive(int actionId) {
        switch (actionId) {
            case 10023:
                return isOptionVisible(10025) || isOptionVisible(10026);
            case 10025:
                return isOptionVisible(10026);
            case 10027:
                return isOptionVisible(10028) || isOptionVisible(10029)
                        || isOptionVisible(10030) || isOptionVisible(10031);
            case 10028:
                return isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
            case 10029:
                return isOptionVisible(10030) || isOptionVisible(10031);
            case 10030:
                return isOptionVisible(10031);
            default:
                return false;
        }
    }

    /**
     * Tab codes are ticked by which fragment is current, 10024 by the element access check, and
     * 10033 is ticked unconditionally.
     */
    public boolean isOptionTicked(int actionId) {
        switch (actionId) {
            case 10024:
                return ElementPermissions.canAccess(categoryId, elementId);
            case 10027:
                return isInfoFragmentShown();
            case 10028:
                return isElementFragmentShown();
            case 10029:
                return isPublicFilesFragmentShown();
            case 10030:
                return isMarksFragmentShown();
            case 10031:
                return isMessagesFragmentShown();
            case 10033:
                return true;
            default:
                return false;
        }
    }

    /**
     * Mirrors isOptionAvailable: a code is disabled when an earlier code of its group is visible,
     * e.g. 10030 is disabled if 10027, 10028 or 10029 is visible. The first code of each group and
     * unlisted codes give false.
     */
    public boolean isOptionDisabled(int actionId) {
        switch (actionId) {
            case 10025:
                return isOptionVisible(10023);
            case 10026:
                return isOptionVisible(10025) || isOptionVisible(10023);
            case 10028:
                return isOptionVisible(10027);
            case 10029:
                return isOptionVisible(10028) || isOptionVisible(10027);
            case 10030:
                return isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
            case 10031:
                return isOptionVisible(10030) || isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
            default:
                return false;
        }
    }
}
