/*
 * Hosts a web page inside an activity and hands the page work to a WebAppView controller, while
 * the activity supplies the settings, views and callbacks. onCreate reads settings from the intent
 * extras or saved state into fields, builds appUrlController with them, binds the layout views and
 * starts the first reload. saveInstanceState writes the same fields back under the same keys. Most
 * lifecycle, message, back, permission and menu callbacks go to appUrlController first and fall
 * back to BaseActivity when it is null or declines. Four extra menu items are added, and only the
 * first visible one in list order is allowed.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.ElementTabsController;
import app.contacts.FontSettingsPanel;
import app.contacts.WebAppView;

import app.model.ContactGroups;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;

import app.session.NetClient;
import app.session.SessionManager;

import app.text.TextUtils2;

import java.util.ArrayList;

import app.ui.BundleUtils;
import app.ui.EventBus;
import app.ui.HomepageState;
import app.ui.ContactNameFormatter;
import app.ui.IconUtils;
import app.ui.JsonUtils;
import app.ui.TextScaler;

import org.json.JSONObject;

import ru.talvovan.app_288000054297.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle keys shared by onCreate, which reads them, and saveInstanceState, which writes them,
     * so a key renamed in one place must be renamed in the other too.
     */
    private static final String WEB_APP_TITLE_PARAM = "web_app_title_param";
    private static final String WEB_APP_START_URL_PARAM = "web_app_start_url_param";
    private static final String WEB_APP_TAG_FOR_LOG_PARAM = "web_app_tag_for_log_param";
    private static final String WEB_APP_OWN_URLS_PARAM = "web_app_own_urls_param";
    private static final String WEB_APP_NEED_TOKEN_PARAM = "web_app_need_token_param";
    private static final String WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM = "web_app_show_error_as_dialog_param";
    private static final String WEB_APP_ELEMENT_NAME_PARAM = "web_app_element_name_param";
    private static final String WEB_APP_ELEMENT_AVATAR_URL_PARAM = "web_app_element_avatar_url_param";
    private static final String WEB_APP_ELEMENT_IDS_PARAM = "web_app_element_ids_param";
    private static final String WEB_APP_BACK_IS_ARROW_PARAM = "web_app_back_is_arrow_param";
    private static final String WEB_APP_REGISTER_USER_PARAM_NAME = "web_app_register_user_param";
    private static final String WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY = "web_app_element_captions_like_in_activity";
    private static final String WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY = "web_app_element_status_like_in_activity";
    private static final String WEB_APP_OPEN_IN_APP = "web_app_open_in_app";

    /**
     * Created in onCreate. Until then, every delegating method logs a null reference and falls
     * back to the base class or to false.
     */
    private WebAppView appUrlController;
    private String startUrl;
    private String title;
    private String logTag;
    private String ownUrls;
    private boolean needToken;
    private String  elementName;
    private String  elementAvatarUrl;
    /**
     * Resolved from a "type:id" string by parseElement. It stays null when that string is absent
     * or names no known element.
     */
    private Element element;
    private boolean showErrorAsDialog;
    private boolean backIsArrow;
    private boolean elementCaptionsLikeActivity;
    private boolean elementStatusLikeActivity;
    private boolean openInApp = false;

    /**
     * Builds the element key from a type and id, e.g. type 2 and id 15 give
     * "app_url_activity:elem=2:15".
     */
    public static String formatElementId(int elementType, int elementId) {
        return String.format("app_url_activity:elem=%d:%d", elementType, elementId);
    }

    @Override
    public String getElementKey() {
        return buildElementId(element);
    }

    /**
     * A null element maps to type -1 and id -1, so every screen without an element shares the key
     * "app_url_activity:elem=-1:-1".
     */
    public static String buildElementId(Element element) {
        int elementType = -1;
        int elementId = -1;
        if (element != null) {
            elementType = element.getType();
            elementId = element.getId();
        }
        return formatElementId(elementType, elementId);
    }

    /**
     * Replaces the base action bar with a contact-style bar only while the controller reports
     * content. The back button, typing animation and side layouts are hidden, and the name text
     * and side layouts send their clicks to appUrlController.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (!isDestroyedState()) {
            ImageView avatarView = null;
            ImageView statusView = null;
            ImageView draftImageView = null;
            ImageView alarmAnimView = null;
            ImageView typingAnimView = null;
            TextView userNametextView = null;
            TextView exstatustextView = null;
            // All three action bar containers must exist. Otherwise the view locals stay null and
            // the controller is bound with nulls.
            if (isElementAvailable() && actionBarRoot != null && actionBarContainer != null && actionBarInner != null) {
                // The root is hidden and the container cleared first, so repeated calls replace
                // the inflated bar instead of stacking another one.
                actionBarRoot.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                final LayoutInflater inflater = inflaterFor(this);

                final View actionBar = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                final LinearLayout clickableLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserClickableLayout);
                final LinearLayout leftLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserLeftLayout);
                final LinearLayout rightLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserRightLayout);

                final ImageButton backButton = (ImageButton) actionBar.findViewById(R.id.AppBarBackBtn);
                backButton.setVisibility(View.GONE);

                avatarView = (ImageView) actionBar.findViewById(R.id.AppBarUserPhoto);
                statusView = (ImageView) actionBar.findViewById(R.id.AppBarUserStatus);
                draftImageView = (ImageView) actionBar.findViewById(R.id.AppBarUserDraftImg);
                alarmAnimView = (ImageView) actionBar.findViewById(R.id.AppBarUserAlarmAnimation);
                typingAnimView = (ImageView) actionBar.findViewById(R.id.AppBarUserTypingAnimation);

                typingAnimView.setVisibility(View.GONE);

                userNametextView = (TextView) actionBar.findViewById(R.id.AppBarUserName);
                TextScaler.setDefaultPadding(userNametextView, this);
                TextScaler.setTextSize(userNametextView, FontSettingsPanel.getContactUserNameSize());
                userNametextView.setTypeface(userNametextView.getTypeface(), Typeface.BOLD);
                userNametextView.setOnClickListener(appUrlController);

                exstatustextView = (TextView) actionBar.findViewById(R.id.AppBarUserExStatus);
                TextScaler.setDefaultPadding(exstatustextView, this);
                TextScaler.setTextSize(exstatustextView, FontSettingsPanel.getContactOrgNameSize());

                // 5 dp converted to pixels, used as the horizontal padding of the inner bar and as
                // the left padding of the container.
                int leftPadding = TextScaler.dpToPx(5.0F, this);
                actionBarInner.setPadding(leftPadding, 0, leftPadding, 0);

                if (leftLayout != null) {
                    leftLayout.setOnClickListener(appUrlController);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(appUrlController);
                    rightLayout.setVisibility(View.GONE);
                }

                actionBarContainer.addView(actionBar);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(leftPadding, 0, 0, 0);
            }

            if (appUrlController != null) {
                // Runs whether or not the custom bar was built, so the controller always receives
                // the current views, possibly all null, before invalidate is called below.
                appUrlController.bindViews(actionBarRoot, avatarView, statusView, draftImageView, alarmAnimView, typingAnimView,
                    null, null, null, userNametextView, exstatustextView);
            } else {
                SessionManager.logNullReference("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }
            setActionBarEnabled(true);
        }

        // Sits outside the destroyed-state check, so the controller is invalidated even after the
        // activity is destroyed.
        if (appUrlController != null) {
            appUrlController.invalidate();
        } else {
            SessionManager.logNullReference("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }

        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * Always false, so the plain title provider uses ContactNameFormatter rather than the
     * element's default title.
     */
    private boolean useElementVersion() { return false; }

    /**
     * True only when the controller exists and reports content. This gates the custom action bar
     * in invalidateActionBar.
     */
    public boolean isElementAvailable() {
        if (appUrlController != null) {
            return appUrlController.hasContent();
        }
        SessionManager.logNullReference("appUrlController", "webAct.elementAvailable");
        return false;
    }

    // Parses a "type:id" string into the matching element
    public Element parseElement(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }

        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(value);
        // Reads the type up to the colon, with 0 as the fallback. A non-positive type, or one with
        // no ContactGroups, gives null. Example: "3:42" gives type 3, then id 42 from the rest,
        // which is looked up in the groups for type 3.
        int elementType = scanner.readIntUntilChar(':', 0);
        if (elementType <= 0) {
            return null;
        }

        ContactGroups group = ElementFactory.getGroupsByType(elementType);
        if (group == null) {
            return null;
        }

        final String idStr = scanner.readRest();
        // An id that cannot be parsed falls back to 0, and any non-positive id gives null before
        // the group lookup.
        int elementId = TextUtils2.parseIntOrDefault(idStr, 0);
        if (elementId <= 0) {
            return null;
        }

        return group.findById(elementId);
    }

    @Override
    public String getOptionCaption(int optionId) {
        if (appUrlController != null) {
            String result = appUrlController.actionTitle(optionId);
            if (result != null) {
                return result;
            }
        } else {
            SessionManager.logNullReference("appUrlController", "webappurlactivity.getOptionCaptionById");
        }

        return super.getOptionCaption(optionId);
    }

    /**
     * Menu ids handled here rather than by the base class. addOptionIds lists them in this order,
     * which is also the precedence order used by the option predicates below.
     */
    protected static final int WEB_MENU_ITEM_OPEN_CHAT = 10026;
    protected static final int WEB_MENU_ITEM_OPEN_CALL = 10027;
    protected static final int WEB_MENU_ITEM_OPEN_VIDEO_CALL = 10028;
    protected static final int WEB_MENU_ITEM_OPEN_NEW_CHAT = 10029;

    /**
     * Only the chat item depends on the element, and it needs a UserContact. The other ids always
     * return true.
     */
    public boolean isElementTypeOption(int optionId) {
        switch (optionId) {
            case WEB_MENU_ITEM_OPEN_CHAT:
                return element == null || !(element instanceof UserContact)
                        ? false : true;
            default:
                return true;
        }
    }

    /**
     * False when there is no element. Otherwise both the type and the id must match.
     */
    public boolean isCurrentElement(int elementType, int elementId) {
        if (element == null) {
            return false;
        }
        return element.getType() == elementType && element.getId() == elementId ?
           true : false;
    }

    /**
     * Allows an item only if it is visible and no item earlier in the order chat, call, video
     * call, new chat is visible, so at most one item is allowed. Example: chat hidden, call and
     * video call visible gives call allowed and video call not allowed.
     */
    public boolean isOptionAllowed(int optionId) {
        if (!isOptionVisible(optionId)) {
            return false;
        }

        switch (optionId) {
            case WEB_MENU_ITEM_OPEN_CHAT:
                return true;
            case WEB_MENU_ITEM_OPEN_CALL:
                return !isOptionVisible(WEB_MENU_ITEM_OPEN_CHAT);
            case WEB_MENU_ITEM_OPEN_VIDEO_CALL:
                return !isOptionVisible(WEB_MENU_ITEM_OPEN_CHAT) &&
                    !isOptionVisible(WEB_MENU_ITEM_OPEN_CALL);
            case WEB_MENU_ITEM_OPEN_NEW_CHAT:
                return !isOptionVisible(WEB_MENU_ITEM_OPEN_CHAT) &&
                    !isOptionVisible(WEB_MENU_ITEM_OPEN_CALL) &&
                    !isOptionVisible(WEB_MENU_ITEM_OPEN_VIDEO_CALL);
            default:
                return false;
        }
    }

    /**
     * Marks an item disabled when any later item in that order is visible, so new chat is never
     * disabled. Example: chat and new chat visible gives chat disabled.
     */
    public boolean isOptionDisabled(int optionId) {
        switch (optionId) {
            case WEB_MENU_ITEM_OPEN_CHAT:
                return isOptionVisible(WEB_MENU_ITEM_OPEN_CALL) ||
                        isOptionVisible(WEB_MENU_ITEM_OPEN_VIDEO_CALL) ||
                        isOptionVisible(WEB_MENU_ITEM_OPEN_NEW_CHAT);
            case WEB_MENU_ITEM_OPEN_CALL:
                return isOptionVisible(WEB_MENU_ITEM_OPEN_VIDEO_CALL) ||
                    isOptionVisible(WEB_MENU_ITEM_OPEN_NEW_CHAT);
            case WEB_MENU_ITEM_OPEN_VIDEO_CALL:
                return isOptionVisible(WEB_MENU_ITEM_OPEN_NEW_CHAT);
            default:
                return false;
        }
    }

    /**
     * Mirrors isOptionDisabled: true when any earlier item in the order is visible, so chat is
     * never selectable. Example: chat and video call visible gives video call selectable.
     */
    public boolean isOptionSelectable(int optionId) {
        switch (optionId) {
            case WEB_MENU_ITEM_OPEN_CALL:
                return isOptionVisible(WEB_MENU_ITEM_OPEN_CHAT);
            case WEB_MENU_ITEM_OPEN_VIDEO_CALL:
                return isOptionVisible(WEB_MENU_ITEM_OPEN_CHAT) ||
                    isOptionVisible(WEB_MENU_ITEM_OPEN_CALL);
            case WEB_MENU_ITEM_OPEN_NEW_CHAT:
                return isOptionVisible(WEB_MENU_ITEM_OPEN_CHAT) ||
                    isOptionVisible(WEB_MENU_ITEM_OPEN_CALL) ||
                    isOptionVisible(WEB_MENU_ITEM_OPEN_VIDEO_CALL);
            default:
                return false;
        }
    }

    /**
     * Read from the bundle in onCreate, copied into the base class field registerUserFlag, and
     * saved back in saveInstanceState.
     */
    private boolean registerUser;
    /**
     * Returns a drawable reference name: the arrow when backIsArrow is set, otherwise the close
     * icon.
     */
    @Override
    public String getBackIconName() {
        if (backIsArrow) {
            return "@drawable;vmg_ic_arrow_back";
        } else {
            return "@drawable;vmg_app_close";
        }
    }

    /**
     * The base class gets each message first. The controller only sees messages the base class did
     * not handle.
     */
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        } if (appUrlController != null) {
            return appUrlController.handleMessage(msg);
        } else {
            SessionManager.logNullReference("appUrlController", "webAct.handleMessage");
        }
        return false;
    }

    /**
     * The controller's answer wins when it supports the action. Otherwise, or when the controller
     * is null, the base class decides.
     */
    public boolean isOptionVisible(int optionId) {
        if (appUrlController != null) {
            boolean res = appUrlController.supportsAction(optionId);
            if (!res) {
                return super.isOptionVisible(optionId);
            }
            return res;
        } else {
            SessionManager.logNullReference("appUrlController", "webappurlactivity.isOptionVisible");
        }
        return super.isOptionVisible(optionId);
    }

    /**
     * Base handling runs first, then the controller receives the same result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (appUrlController != null) {
            appUrlController.onActivityResult(requestCode, resultCode, data);
        } else {
            SessionManager.logNullReference("appUrlController", "webAct.onActivityResult");
        }
    }

    /**
     * Falls through to the base back handling only when the controller is missing or does not
     * report the press as handled.
     */
    public void onBackPressed() {
        if (appUrlController != null) {
            if (appUrlController.onBackPressed()) {
                return;
            }
        } else {
            SessionManager.logNullReference("appUrlController", "webAct.onBackPressed");
        }

        super.onBackPressed();
    }

    /**
     * Does nothing. Action bar clicks are wired to appUrlController in invalidateActionBar.
     */
    public void onClick(final View control) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = inflaterFor(this);

        setContentView(inflater.inflate(R.layout.activity_web_app_url, null));

        // Hard-coded defaults, used as they stand when no bundle is available.
        title = "Яндекс";
        startUrl = "https://www.yandex.ru";
        logTag = "WebApp";
        ownUrls = "";
        needToken = false;
        showErrorAsDialog = false;
        elementName = null;
        elementAvatarUrl = null;
        element = null;
        backIsArrow = false;
        registerUser = false;
        elementCaptionsLikeActivity = false;
        elementStatusLikeActivity = false;
        openInApp = false;

        // When a bundle exists, each missing key falls back to the value given here. needToken
        // then defaults to true, although the default without a bundle is false. ownUrls falls
        // back to "" rather than its current value.
        final Bundle bundle = readExtras(savedInstanceState);
        if (bundle != null) {
            title = BundleUtils.stringParam(bundle, WEB_APP_TITLE_PARAM, title);
            startUrl = BundleUtils.stringParam(bundle, WEB_APP_START_URL_PARAM, startUrl);
            logTag = BundleUtils.stringParam(bundle, WEB_APP_TAG_FOR_LOG_PARAM, logTag);
            ownUrls = BundleUtils.stringParam(bundle, WEB_APP_OWN_URLS_PARAM, "");
            needToken = BundleUtils.boolParam(bundle, WEB_APP_NEED_TOKEN_PARAM, true);
            showErrorAsDialog = BundleUtils.boolParam(bundle, WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM, false);
            elementName = BundleUtils.stringParam(bundle, WEB_APP_ELEMENT_NAME_PARAM, null);
            elementAvatarUrl = BundleUtils.stringParam(bundle, WEB_APP_ELEMENT_AVATAR_URL_PARAM, null);
            final String elementStr = BundleUtils.stringParam(bundle, WEB_APP_ELEMENT_IDS_PARAM, null);
            backIsArrow = BundleUtils.boolParam(bundle, WEB_APP_BACK_IS_ARROW_PARAM, false);
            elementCaptionsLikeActivity = BundleUtils.boolParam(bundle, WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY, false);
            elementStatusLikeActivity = BundleUtils.boolParam(bundle, WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY, false);
            openInApp = BundleUtils.boolParam(bundle, WEB_APP_OPEN_IN_APP, false);

            // The name and avatar from the bundle are applied to the resolved element, so the icon
            // and title providers see them.
            element = parseElement(elementStr);
            if (element != null) {
                element.setTitleIfValid(elementName);
                element.setDefaultAvatar(elementAvatarUrl);
            }

            registerUser = BundleUtils.boolParam(bundle, WEB_APP_REGISTER_USER_PARAM_NAME, false);
        }
        // Assigned outside the bundle check, so it is false when there is no bundle.
        registerUserFlag = registerUser;

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);
        ImageView progressImageView = (ImageView) findViewById(R.id.webAppUrlProgressImageView);
        // progressImageView and webErrorLayout are used without null checks, so the layout must
        // contain them.
        progressImageView.setVisibility(View.GONE);

        Button btnReload = (Button) findViewById(R.id.webAppUrlBtnReload);
        OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);
        ScrollView webErrorLayout = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImageView = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = (TextView) findViewById(R.id.webAppUrlWebErrorText);
        Button btnWebRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
        Button btnWebNetSettings = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button btnWebSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);
        LinearLayout goToDownloadsLayout = (LinearLayout) findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView goToDownloadsText = (TextView) findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView goToDownloadsClose = (ImageView) findViewById(R.id.webAppUrlGoToDownloadsClose);

        webErrorLayout.setVisibility(View.GONE);

        // Providers are created before the controller because its constructor takes them along
        // with every setting read above.
        WebAppView.AjaxListener authListener = createAuthHandler();
        WebAppView.IconProvider iconProvider = createIconProvider();
        WebAppView.InfoProvider titleProvider = createTitleProvider(elementCaptionsLikeActivity);

        appUrlController = new WebAppView(startUrl, ownUrls, logTag, needToken, showErrorAsDialog,
            title, elementName, elementAvatarUrl, element, authListener, iconProvider, titleProvider, elementStatusLikeActivity, openInApp);
        // Hands the web view, error panel, buttons, progress view and downloads banner to the
        // controller. reload is called only after this binding.
        appUrlController.init(this, webView, webErrorLayout, webErrorImageView,
           webErrorCaptionText, webErrorText, btnWebRetry, btnWebNetSettings, btnWebSendLog,
           progressImageView, swipeRefreshLayout, goToDownloadsLayout, goToDownloadsText, goToDownloadsClose,
           false, this, btnReload);

        appUrlController.reload();
    }

    /**
     * Passes startUrl through TextUtils2.addHttpScheme before parsing, because Uri.parse on a bare
     * host yields no host. Hosts compare case-insensitively, so "Example.org" matches
     * "example.org". A null on either side gives false.
     */
    private boolean isStartUrlHost(String url) {
        if (startUrl == null || url == null) {
            return false;
        }
        final String startHost = Uri.parse(TextUtils2.addHttpScheme(startUrl)).getHost();
        final String host = Uri.parse(url).getHost();
        return startHost != null && host != null && startHost.equalsIgnoreCase(host);
    }

    // Handles an "auth" request from the page by reloading its origin, with the token when one exists
    // and the origin is on the host of the start URL
    public WebAppView.AjaxListener createAuthHandler() {
        return new WebAppView.AjaxListener() {
            public boolean handleResponse(String s) {
                // Blank text is left unhandled by returning false. So is JSON without action
                // "auth" (in any letter case) or without an origin. Parse errors are caught and
                // also give false.
                if (TextUtils2.isBlank(s)) {
                    return false;
                }
                s = TextUtils2.trimWhitespace(s);
                try {
                    JSONObject obj = new JSONObject(s);
                    final String action = JsonUtils.optString(obj,"action", null);
                    if (action == null || !action.toLowerCase().equals("auth")) {
                        return false;
                    }
                    final String origin = JsonUtils.optString(obj, "origin", null);
                    if (origin == null) {
                        return false;
                    }

                    final String originUrl = TextUtils2.addHttpScheme(origin);
                    String token;
                    // The token comes from the session when a registered user exists, otherwise
                    // from HomepageState.getErrorText().
                    if (NetClient.isRegisteredUserExists()) {
                        token = SessionManager.getAuthToken();
                    } else {
                        token = HomepageState.getErrorText();
                    }

                    // With no token, or when the origin's host differs from the start URL's host,
                    // event 193 carries the plain origin. Otherwise event 195 carries the origin
                    // with its auth_token query parameter set, so the token only goes to the start
                    // host.
                    if (token == null || !isStartUrlHost(originUrl)) {
                        EventBus.post(193, 0, 0, originUrl);
                    } else {
                        EventBus.post(195, 0, 0, TextUtils2.replaceQueryParam(originUrl, "auth_token", token));
                    }
                    return true;
                } catch (Exception ex) {
                }
                return false;
            }
        };
    }

    public Element getElement() {
        return element;
    }

    /**
     * Prefers the element's own avatar drawable. It falls back to loading elementAvatarUrl, which
     * also covers a missing element.
     */
    public WebAppView.IconProvider createIconProvider() {
        return new WebAppView.IconProvider() {
            public Drawable getIcon() {
                Drawable drawable = null;
                if (element != null) {
                    drawable = Element.getAvatarDrawable(element);
                }
                if (drawable == null) {
                    drawable = IconUtils.loadByUrl(elementAvatarUrl);
                }
                return drawable;
            }
        };
    }

    /**
     * With captionsLikeInActivity set, the title and subtitle come from ElementTabsController for
     * the element. Otherwise the title is the formatted element name, or elementName when there is
     * no element, and the subtitle is always null.
     */
    public WebAppView.InfoProvider createTitleProvider(boolean captionsLikeInActivity) {
        if (captionsLikeInActivity) {
            return new WebAppView.InfoProvider() {
                public String getTitle() {
                    return ElementTabsController.getElementTitle(element);
                }

                public String getSubtitle() {
                    return ElementTabsController.getHeaderInfo(element).subtitle;
                }
            };
        } else {
            return new WebAppView.InfoProvider() {
                public String getTitle() {
                    String title = elementName;
                    if (element != null) {
                        if (useElementVersion()) {
                            title = element.getDefaultTitle();
                        } else {
                            title = ContactNameFormatter.format(element).text;
                        }
                    }
                    return title;
                }

                public String getSubtitle() {
                    return null;
                }
            };
        }
    }

    /**
     * The base class handles the result first, then it is forwarded to the controller.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (appUrlController != null) {
            appUrlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            SessionManager.logNullReference("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    /**
     * The controller's web view is resumed on every onResume.
     */
    public void onResume() {
        super.onResume();
        if (appUrlController != null) {
            appUrlController.resumeWebView();
        }
    }

    /**
     * Null strings are saved as "", and the element is saved as "type:id", the form parseElement
     * reads. The element key is omitted when the element is null. Any exception while writing is
     * swallowed, so the state may be left partly written.
     */
    public void saveInstanceState(final Bundle state) {
        if (state == null) {
            return;
        }
        try {
            BundleUtils.putString(state, WEB_APP_TITLE_PARAM, TextUtils2.defaultIfNull(title, ""));
            BundleUtils.putString(state, WEB_APP_START_URL_PARAM, TextUtils2.defaultIfNull(startUrl, ""));
            BundleUtils.putString(state, WEB_APP_TAG_FOR_LOG_PARAM, TextUtils2.defaultIfNull(logTag, ""));
            BundleUtils.putString(state, WEB_APP_OWN_URLS_PARAM, TextUtils2.defaultIfNull(ownUrls, ""));
            BundleUtils.putBool(state, WEB_APP_NEED_TOKEN_PARAM, needToken);
            BundleUtils.putBool(state, WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM, showErrorAsDialog);
            BundleUtils.putString(state, WEB_APP_ELEMENT_NAME_PARAM, TextUtils2.defaultIfNull(elementName, ""));
            BundleUtils.putString(state, WEB_APP_ELEMENT_AVATAR_URL_PARAM, TextUtils2.defaultIfNull(elementAvatarUrl, ""));
            if (element != null) {
                BundleUtils.putString(state, WEB_APP_ELEMENT_IDS_PARAM,
                        String.format("%d:%d", element.getType(), element.getId()));
            }
            BundleUtils.putBool(state, WEB_APP_BACK_IS_ARROW_PARAM, backIsArrow);
            BundleUtils.putBool(state, WEB_APP_REGISTER_USER_PARAM_NAME, registerUser);
            BundleUtils.putBool(state, WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY, elementCaptionsLikeActivity);
            BundleUtils.putBool(state, WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY, elementStatusLikeActivity);
            BundleUtils.putBool(state, WEB_APP_OPEN_IN_APP, openInApp);
        } catch (final Exception ex) {
        }
    }

    /**
     * The four web items take their allowed, selectable, disabled and element-type flags from the
     * predicates above. Any other id goes to the base class.
     */
    public BaseActivity.OptionItem createOption(final int optionId) {
        switch (optionId) {
            case WEB_MENU_ITEM_OPEN_CHAT:
            case WEB_MENU_ITEM_OPEN_CALL:
            case WEB_MENU_ITEM_OPEN_VIDEO_CALL:
            case WEB_MENU_ITEM_OPEN_NEW_CHAT:
                final boolean isAllowed = isOptionAllowed(optionId);

                final boolean isSelectable = isOptionSelectable(optionId);
                final boolean isDisabled = isOptionDisabled(optionId);

                final boolean isElementTypeOption = isElementTypeOption(optionId);
                BaseActivity.OptionItem result = buildOption(optionId, isAllowed,
                    isSelectable, isDisabled, null, null, false, false, false,
                        isElementTypeOption);
                return result;
            default:
                return super.createOption(optionId);
        }
    }

    /**
     * A null list is ignored. The ids are appended without checking for duplicates.
     */
    public void addOptionIds(ArrayList<Integer> items) {
        if (items == null) {
            return;
        }
        items.add(Integer.valueOf(WEB_MENU_ITEM_OPEN_CHAT));
        items.add(Integer.valueOf(WEB_MENU_ITEM_OPEN_CALL));
        items.add(Integer.valueOf(WEB_MENU_ITEM_OPEN_VIDEO_CALL));
        items.add(Integer.valueOf(WEB_MENU_ITEM_OPEN_NEW_CHAT));
    }

    /**
     * The controller decides whether the send-log action is offered. Without a controller the
     * answer is false.
     */
    @Override
    public boolean isSendLogAvailable() {
        if (appUrlController != null) {
            return appUrlController.ownSendLog();
        } else {
            SessionManager.logNullReference("appUrlController", "webAct.ownSendLog");
        }
        return false;
    }

    /**
     * Builds diagnostic text in which null strings appear as "(null)" and the element as
     * "element=type:id" or "no_element".
     */
    @Override
    public String describe() {
        final String elemetStr = null != element ?
             String.format("element=%d:%d", element.getType(), element.getId())
                 :"no_element";

        return String.format("WebAppUrlActivity>" +
                "appTitle=%s;startUrl=%s;needToken=%s;" +
                "needShowErrorDialog=%s;appElementName=%s;" +
                "appElementAvatarUrl=%s;element=%s;backIconClose=%s;" +
                "registerUserActivity=%s;element_captions_like_in_activity=%s;" +
                "element_status_like_in_activity=%s;",
            TextUtils2.defaultIfNull(title, "(null)"),
            TextUtils2.defaultIfNull(startUrl, "(null)"),
            String.valueOf(needToken),
            String.valueOf(showErrorAsDialog),
            TextUtils2.defaultIfNull(elementName, "(null)"),
            TextUtils2.defaultIfNull(elementAvatarUrl, "(null)"),
            elemetStr,
            String.valueOf(backIsArrow),
            String.valueOf(registerUser),
            String.valueOf(elementCaptionsLikeActivity),
            String.valueOf(elementStatusLikeActivity));
    }


    /**
     * The controller gets the click first. The base class handles it only when the controller is
     * missing or returns false.
     */
    public boolean processOptionClick(int optionId) {
        boolean result;

        if (appUrlController != null) {
            result = appUrlController.onActionClicked(optionId);
        } else {
            result = false;
            SessionManager.logNullReference("appUrlController", "webappurlactivity.processOptionClick");
        }

        if (!result) {
            return super.processOptionClick(optionId);
        }

        return result;
    }
}
