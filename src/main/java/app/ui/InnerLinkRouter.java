/*
 * Routes in-app link URLs to the screen that should show them. openInnerLinkDetailed parses a URL
 * with LinkPatterns and takes one of three paths. A global section such as contacts, dialogs or
 * settings goes through launchGlobalSection. A per-element section goes through
 * launchMinitelSection, possibly after an asynchronous ElementLookupTask resolves a unique name to
 * an element. Any other link is sent to WebAppUrlActivity or to an external browser with the
 * session auth token added. Before a section is launched, the already-opened checks compare a
 * section key against NotificationResponseActivity's last info and skip the launch on a match;
 * intents are built in two steps, an info object first and then an Intent whose params are copied
 * as string extras.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.apps.ChannelUtils;
import app.forum.AllMarksFragment;
import app.forum.TalvovanHomepageFragment;
import app.forum.ChatFragment;
import app.forum.ContactListFragment;
import app.forum.ForumFragment;
import app.forum.ForumsFragment;
import app.forum.MessagesFragment;
import app.forum.MessagesHistoryFragment;
import app.forum.OneElementInfoFragment;
import app.forum.OtherUserInfoFragment;
import app.model.Element;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import ru.talvovan.app_288000054297.ApplicationSettingsActivity;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.NotificationResponseActivity;
import ru.talvovan.app_288000054297.OneElementActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.ServicesFragment;
import ru.talvovan.app_288000054297.WebAppUrlActivity;

/**
 * Every member is static and the only field is the log tag, so there is no shared mutable state
 * between calls.
 */
public class InnerLinkRouter {
    /**
     * Used both as the log tag and as the prefix of the info strings passed to
     * startActivityLogged.
     */
    private static final String LogTag = "BILR";

    /**
     * Convenience entry that allows the external browser fallback and returns the same result code
     * as openInnerLinkDetailed.
     */
    public static int openInnerLink(String url, BaseActivity activity, boolean mayBeFromPush) {
        return InnerLinkRouter.openInnerLinkBasic(url, activity, mayBeFromPush, true);
    }

    /**
     * Same as openInnerLinkDetailed with no app title and runAsApp false, so a web app link gets
     * the default title and no run_mode parameter.
     */
    public static int openInnerLinkBasic(String url, BaseActivity activity, boolean mayBeFromPush, boolean allowOpenBrowser) {
        return InnerLinkRouter.openInnerLinkDetailed(url, activity, allowOpenBrowser, null, false, mayBeFromPush);
    }

    /**
     * Returns a code for the route taken: -100 no pattern matched, 1 or -1 for a global section
     * handled or rejected, 2 or -2 for an element section, 3 web app started, 4 browser started,
     * -4 nothing opened. A 2 from the unique-name path only means the lookup was started or failed
     * to start; the real launch happens later in the callback. Every call is logged with its code
     * in the finally block.
     */
    public static int openInnerLinkDetailed(String url, BaseActivity activity, boolean allowOpenBrowser, String appTitle, boolean runAsApp, boolean mayBeFromPush) {
        String fixedUrl = TextUtils2.identity(url);
        // Stays -200 only if an exception escapes before any branch assigns a code; the finally
        // block then logs -200 and the exception propagates to the caller.
        int result = -200;

        try {
            LinkPatterns.LinkMatch linkMatch = LinkPatterns.parse(fixedUrl);
            if (linkMatch == null) {
                result = -100;
            }
            else {
                if (linkMatch.isGlobal()) {
                    // Negative means the section name was empty or unknown, 1 means the matching
                    // screen is already the last one shown, 0 means it should be launched.
                    int isAlreadyOpen = InnerLinkRouter.isGlobalSectionAlreadyOpened(linkMatch.globalSection, fixedUrl);
                    if (isAlreadyOpen < 0) {
                        result = -1;
                    }
                    else {
                        // When isAlreadyOpen is 1 nothing is launched but the link still counts as
                        // handled, so result is 1 in both cases.
                        if (isAlreadyOpen == 0) {

                            InnerLinkRouter.launchGlobalSection(linkMatch.globalSection, activity, fixedUrl, mayBeFromPush);
                        }

                        result = 1;
                    }
                }
                else if (linkMatch.isMinitel()) {
                    // A link that names its element by unique name instead of numeric ids is
                    // resolved first, so the launch moves into the lookup callback.
                    if (linkMatch.hasUniqName) {
                        try {
                            final String uniqName = linkMatch.uniqName;
                            // The name is URL-encoded as UTF-8 and appended as a query fragment
                            // for the lookup request; an encoding exception is caught below with
                            // the other failures.
                            final String uniqNameString = "&talvovan_uniqname=" + URLEncoder.encode(uniqName, "utf8");

                            // Final copies let the anonymous callback read these values after this
                            // method has already returned.
                            final LinkPatterns.LinkMatch _linkMatch = linkMatch;
                            final String _fixedUrl = fixedUrl;
                            final BaseActivity _activity = activity;
                            final boolean _mayBeFromPush = mayBeFromPush;

                            ElementLookupTask.ResultCallback resultCallback = new ElementLookupTask.ResultCallback() {
                                @Override
                                public boolean onResult(String requestError, Element element) {

                                    // A failed or empty lookup falls back to the same web app or
                                    // browser handling as an unmatched link, but runs inside the
                                    // callback and reports nothing back to the caller.
                                    if (element == null || !TextUtils2.isBlank(requestError)) {
                                        Intent intent = null;
                                        String intentLogInfo = null;

                                        // runAsApp forces the WebAppUrlActivity route even for
                                        // links the matcher did not mark as web apps.
                                        if (_linkMatch.isWebApp() || runAsApp) {
                                            String urlWithAuthToken = TextUtils2.replaceQueryParam(
                                                    TextUtils2.addHttpScheme(_fixedUrl), "auth_token", SessionManager.getAuthToken());

                                            if (runAsApp) {
                                                // The second replaceQueryParam call adds
                                                // run_mode=app to the URL that already carries the
                                                // auth token.
                                                urlWithAuthToken = TextUtils2.replaceQueryParam(urlWithAuthToken, "run_mode", "app");
                                            }
                                            intent = new Intent(_activity, WebAppUrlActivity.class);
                                            BundleUtils.putString(intent, "web_app_title_param", TextUtils2.defaultIfNull(appTitle, "Приложение"));
                                            BundleUtils.putString(intent, "web_app_start_url_param", urlWithAuthToken);
                                            BundleUtils.putBoolean(intent, "web_app_back_is_arrow_param", false);
                                            BundleUtils.putBoolean(intent, "web_app_open_in_app", runAsApp);
                                            BundleUtils.putString(intent, "bundle_param_from_push", String.valueOf(_mayBeFromPush));

                                            // the auth token is kept out of the log line
                                            intentLogInfo = String.format("%s:start_app=%s", LogTag, _fixedUrl);
                                        }
                                        else {
                                            // With the browser disallowed the callback does
                                            // nothing and still reports true.
                                            if (allowOpenBrowser) {
                                                String urlWithAuthToken = TextUtils2.replaceQueryParam(
                                                        TextUtils2.addHttpScheme(_fixedUrl), "auth_token", SessionManager.getAuthToken());

                                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithAuthToken));
                                                intentLogInfo = String.format("%s:external_browser_url -> %s", LogTag, _fixedUrl);
                                            }
                                            else {
                                                return true;
                                            }
                                        }

                                        BaseActivity.startActivityLogged(_activity, intent, intentLogInfo);

                                        return true;
                                    }

                                    // Ids come from the looked-up element, not from the URL; a
                                    // negative check result is ignored and only 0 triggers a
                                    // launch.
                                    int isAlreadyOpen = InnerLinkRouter.isMinitelSectionAlreadyOpened(_linkMatch.minitelSection, element.getId(), element.getType(), _fixedUrl);
                                    if (isAlreadyOpen < 0) {
                                    }
                                    else {
                                        if (isAlreadyOpen == 0) {

                                            InnerLinkRouter.launchMinitelSection(_fixedUrl, _linkMatch.minitelSection, element.getId(), element.getType(), _linkMatch.forumSerId, _linkMatch.forumNumId, _activity, _mayBeFromPush);
                                        }
                                    }

                                    return true;
                                }
                            };

                            // The task gets the activity and the encoded name string; onResult
                            // runs once the request completes, after openInnerLinkDetailed has
                            // already returned 2.
                            ElementLookupTask requestTask = new ElementLookupTask(activity, uniqNameString, resultCallback);
                            requestTask.execute();

                            // Set before the callback has run, so the caller cannot tell whether
                            // the element was found.
                            result = 2;
                        } catch (Exception ex) {
                            AppLog.logException(ex);


                            AppLog.logError(LogTag, String.format("processUrlAsPortalInnerLink url=\"%s\" portalUniqueNameDetected error=%s",
                                    TextUtils2.defaultIfNull(url,"(null)"), ex.getMessage()) );

                            // Failures to build or start the lookup are logged but still reported
                            // as 2, the same code as a started lookup.
                            result = 2;
                        }
                    }
                    else {
                        // Numeric ids parsed from the URL are used directly; -2 here covers an
                        // empty section, negative ids and unknown section names.
                        int isAlreadyOpen = InnerLinkRouter.isMinitelSectionAlreadyOpened(linkMatch.minitelSection, linkMatch.elementId, linkMatch.typeId, fixedUrl);
                        if (isAlreadyOpen < 0) {
                            result = -2;
                        }
                        else {
                            if (isAlreadyOpen == 0) {

                                // forumSerId and forumNumId are passed through so a feed link can
                                // point at a specific forum message.
                                InnerLinkRouter.launchMinitelSection(fixedUrl, linkMatch.minitelSection, linkMatch.elementId, linkMatch.typeId, linkMatch.forumSerId, linkMatch.forumNumId, activity, mayBeFromPush);
                            }

                            result = 2;
                        }
                    }
                }
                else {
                    Intent intent = null;
                    String intentLogInfo = null;

                    // For links that are neither global nor element sections, the web app route
                    // wins whenever the matcher flags a web app or the caller passes runAsApp.
                    if (linkMatch.isWebApp() || runAsApp) {
                        String urlWithAuthToken = TextUtils2.replaceQueryParam(
                                TextUtils2.addHttpScheme(fixedUrl), "auth_token", SessionManager.getAuthToken());

                        if (runAsApp) {
                            urlWithAuthToken = TextUtils2.replaceQueryParam(urlWithAuthToken, "run_mode", "app");
                        }
                        intent = new Intent(activity, WebAppUrlActivity.class);
                        BundleUtils.putString(intent, "web_app_title_param", TextUtils2.defaultIfNull(appTitle, "Приложение"));
                        BundleUtils.putString(intent, "web_app_start_url_param", urlWithAuthToken);
                        BundleUtils.putBoolean(intent, "web_app_back_is_arrow_param", false);
                        BundleUtils.putString(intent, "bundle_param_from_push", String.valueOf(mayBeFromPush));
                        BundleUtils.putBoolean(intent, "web_app_open_in_app", runAsApp);

                        // the auth token is kept out of the log line
                        intentLogInfo = String.format("%s:start_app=%s", LogTag, fixedUrl);

                        BaseActivity.startActivityLogged(activity, intent, intentLogInfo);
                        result = 3;
                    }
                    else {
                        // Only when both the web app route and the browser are unavailable does
                        // the call end with -4 and a warning.
                        if (allowOpenBrowser) {
                            String urlWithAuthToken = TextUtils2.replaceQueryParam(
                                    TextUtils2.addHttpScheme(fixedUrl), "auth_token", SessionManager.getAuthToken());

                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithAuthToken));
                            intentLogInfo = String.format("%s:external_browser_url -> %s", LogTag, fixedUrl);

                            BaseActivity.startActivityLogged(activity, intent, intentLogInfo);
                            result = 4;
                        }
                        else {
                            result = -4;
                            AppLog.logWarning(LogTag, String.format("processUrlAsPortalInnerLink ??? something strange/unknown - url=\"%s\"", url));
                        }
                    }
                }
            }
        }
        finally {
            AppLog.logInfo(LogTag, String.format("processUrlAsPortalInnerLink url=\"%s\" res=%d",
                    TextUtils2.defaultIfNull(url,"(null)"), result) );
        }

        return result;
    }

    /**
     * Parsed form of an element link, filled by buildElementIntentInfo and turned into an Intent
     * by buildElementIntent; params become string extras and a non-null error stops the launch.
     */
    public static class ElementIntentInfo {
        public int action; // 3 - OtherUser activity, 4 - OneElement activity, 5 - web app, 6 - external browser
        public int typeId;
        public int elementId;
        public HashMap<String, String> params;
        /**
         * Used for action 6, where buildElementIntent opens this URL in the browser.
         */
        public String url;
        /**
         * Text shown in a toast by launchMinitelSection; set for an unknown section or a disabled
         * feed.
         */
        public String error;
    }

    /**
     * Parsed form of a global section link from parseSectionIntentInfo; params hold the start tab
     * and the last-info key.
     */
    public static class SectionIntentInfo {
        public int action; // 0 contacts, 1 settings, 2 search
        public HashMap<String, String> params;
    }

    /**
     * Validates its inputs, builds the element info, and either reuses the current activity when
     * it already shows the same target or starts a new activity. Each failure is logged and
     * returns silently, except an info error, which is also shown to the user as a long toast.
     */
    public static void launchMinitelSection(String url, String minitelSection, int elementId, int typeId, int forumMsgSerId, int forumMsgNumId, BaseActivity activity, boolean mayBeFromPush) {
        if (minitelSection == null || minitelSection.length() == 0) {
            AppLog.logError(LogTag, String.format("launchMinitelSection no valid minitel section, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }

        // Zero ids are allowed; only negative ids are rejected, the same rule
        // isMinitelSectionAlreadyOpened applies.
        if (elementId < 0 || typeId < 0) {
            AppLog.logError(LogTag, String.format("launchMinitelSection no valid ids %d:%d, url=\"%s\"", typeId, elementId,
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }

        // Checked before building anything, since the activity serves as the context for string
        // resources, the toast and the new Intent.
        if (!BaseActivity.isActivityValid(activity)) {
            AppLog.logError(LogTag, String.format("launchMinitelSection no valid activity, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }

        ElementIntentInfo intentInfo = InnerLinkRouter.buildElementIntentInfo(url, minitelSection, elementId, typeId, activity, forumMsgSerId, forumMsgNumId, mayBeFromPush);
        if (intentInfo == null) {
            AppLog.logError(LogTag, String.format("launchMinitelSection no intentElementInfo, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }
        // An error can come with a valid action, as a disabled feed keeps action 3 or 4, but the
        // error wins and nothing is opened.
        if (intentInfo.error != null) {
            AppLog.logError(LogTag, String.format("launchMinitelSection intentElementInfo error=\"%s\", url=\"%s\"",
                    intentInfo.error, TextUtils2.defaultIfNull(url,"")) );

            Toast.makeText(activity, intentInfo.error, Toast.LENGTH_LONG).show();

            return;
        }

        // Stays -1 unless the current activity shows the same target; action 6 has no case here,
        // so a browser link always starts a new activity.
        int alreadyOpen = -1;
        switch (intentInfo.action) {
            case 3:
                if (activity instanceof OtherUserActivity) {
                    OtherUserActivity userActivity = (OtherUserActivity) activity;
                    // Example: a dialog link for user 42 while OtherUserActivity shows user 42
                    // switches that activity to the messages fragment instead of starting a second
                    // copy.
                    if (userActivity.isCurrentUser(intentInfo.typeId, intentInfo.elementId)) {
                        alreadyOpen = 1;

                        String startFragmentName = intentInfo.params.get("user_activity");
                        // Passes the full params map, so the fragment also receives extras such as
                        // the forum message ids.
                        userActivity.representationController.openFragment(startFragmentName, intentInfo.params, false);
                    }
                }
                break;
            case 4:
                if (activity instanceof OneElementActivity) {
                    OneElementActivity oneElementActivity = (OneElementActivity) activity;
                    if (oneElementActivity.matchesCategoryAndElement(intentInfo.typeId, intentInfo.elementId)) {
                        alreadyOpen = 1;

                        String startFragmentName = intentInfo.params.get("one_element_start_fragment");
                        oneElementActivity.elementController.openFragment(startFragmentName, intentInfo.params, false);
                    }
                }
                break;
            case 5:
                if (activity instanceof WebAppUrlActivity) {
                    WebAppUrlActivity webAppUrlActivity = (WebAppUrlActivity) activity;
                    // For the web app, a match only suppresses the launch; no fragment is
                    // switched.
                    if (webAppUrlActivity.isCurrentElement(intentInfo.typeId, intentInfo.elementId)) {
                        alreadyOpen = 1;
                    }
                }
                break;
        }

        if (alreadyOpen > 0) {

            return;
        }

        // Reached only when no reuse happened; for action 6 this yields a browser Intent for the
        // info's url.
        Intent intent = InnerLinkRouter.buildElementIntent(intentInfo, activity);
        if (intent == null) {
            AppLog.logError(LogTag, String.format("launchMinitelSection no intent, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }

        String intentLogInfo = String.format("%s:launchMinitelSection url=\"%s\" activity=\"%s\"",
                LogTag, TextUtils2.defaultIfNull(url,""), activity.toString());

        BaseActivity.startActivityLogged(activity, intent, intentLogInfo);
    }

    /**
     * Launches one of the app-wide sections; if the current activity already hosts that section it
     * is switched in place or left as it is, otherwise a new activity is started with the
     * from-push flag added.
     */
    public static void launchGlobalSection(String globalSection, final BaseActivity activity, String url, boolean mayBeFromPush) {
        if (globalSection == null || globalSection.length() == 0) {
            AppLog.logError(LogTag, String.format("launchGlobalSection no global section, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }

        if (!BaseActivity.isActivityValid(activity)) {
            AppLog.logError(LogTag, String.format("launchGlobalSection no valid activity, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }

        // Returns null for a section name that parseSectionIntentInfo does not know, which ends
        // the launch with an error log.
        SectionIntentInfo intentInfo = InnerLinkRouter.parseSectionIntentInfo(globalSection);
        if (intentInfo == null) {
            AppLog.logError(LogTag, String.format("launchGlobalSection no intentInfo, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }

        switch (intentInfo.action) {

            case 0:
                // Action 0 sections are tabs of ContactsMainMenuActivity, so an open instance
                // selects the requested tab instead of starting again.
                if (activity instanceof ContactsMainMenuActivity) {
                    ((ContactsMainMenuActivity) activity).selectTab(intentInfo.params.get("start_tab_activity"), null, false, false, "bilr:link");
                    return;
                }
                break;
            case 1:
                // Settings and search have no tab to select, so being inside the matching activity
                // is enough to stop.
                if (activity instanceof ApplicationSettingsActivity) {
                    return;
                }
                break;
            case 2:
                if (activity instanceof GlobalSearchActivity) {
                    return;
                }
                break;
        }

        Intent intent = InnerLinkRouter.buildSectionIntent(intentInfo, activity);
        if (intent == null) {
            AppLog.logError(LogTag, String.format("launchGlobalSection no intent, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return;
        }
        // Added here because parseSectionIntentInfo does not receive the push flag.
        BundleUtils.putString(intent, "bundle_param_from_push", String.valueOf(mayBeFromPush));

        final String intentLogInfo = String.format("%s:launchGlobalSection section=\"%s\" activity=\"%s\"",
                LogTag, globalSection, activity.toString());

        BaseActivity.startActivityLogged(activity, intent, intentLogInfo);
    }

    /**
     * Returns -2 for an empty section, -3 for a negative id, -1 for a section other than dialog,
     * feed, info or app, and otherwise 1 when NotificationResponseActivity reports the computed
     * key as its last info or 0 when it does not.
     */
    public static int isMinitelSectionAlreadyOpened(String minitelSection, int elementId, int typeId, String url) {
        if (minitelSection == null || minitelSection.length() == 0) {
            AppLog.logError(LogTag, String.format("isMinitelSectionAlreadyOpened no minitel section, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return -2;
        }

        if (elementId < 0 || typeId < 0) {
            AppLog.logError(LogTag, String.format("isMinitelSectionAlreadyOpened wrong id %d:%d ???, url=\"%s\"",
                    typeId, elementId, TextUtils2.defaultIfNull(url,"")) );

            return -3;
        }

        // Type id 2 marks a user; dialog and info keys come from user-specific helpers for it and
        // from element helpers for every other type.
        boolean isUser = (typeId == 2);
        String lastInfo = null;

        // The keys chosen here are the same ones buildElementIntentInfo stores as
        // NPA_INTENT_LAST_INFO for each section and type.
        if (minitelSection.equals("dialog")) {
            if (isUser) {
                lastInfo = ChatFragment.messagesCacheKey(elementId);
            }
            else {
                lastInfo = MessagesFragment.buildMessagesKey(typeId, elementId);
            }
        }
        else if (minitelSection.equals("feed")) {
            // Feed keys use one helper for users and elements alike.
            lastInfo = ForumFragment.forumKey(typeId, elementId);
        }
        else if (minitelSection.equals("info")) {
            if (isUser) {
                lastInfo = OtherUserInfoFragment.buildInfoTag(elementId);
            }
            else {
                lastInfo = OneElementInfoFragment.formatElementKey(typeId, elementId);
            }
        }
        else if (minitelSection.equals("app")) {
            lastInfo = WebAppUrlActivity.formatElementId(typeId, elementId);
        }

        if (lastInfo == null) {
            return -1;
        }

        boolean alreadyOpened = NotificationResponseActivity.isLastInfo(lastInfo);

        return alreadyOpened ? 1 : 0;
    }

    /**
     * Same contract as the element check: -2 for an empty name, -1 for an unknown one, otherwise 1
     * or 0 from NotificationResponseActivity.isLastInfo.
     */
    public static int isGlobalSectionAlreadyOpened(String globalSection, String url) {
        if (globalSection == null || globalSection.length() == 0) {
            AppLog.logError(LogTag, String.format("isGlobalSectionAlreadyOpened no global section, url=\"%s\"",
                    TextUtils2.defaultIfNull(url,"")) );

            return -2;
        }

        String lastInfo = null;

        if (globalSection.equals("contacts")) {
            lastInfo = ContactListFragment.getContactsTag();
        }
        else if (globalSection.equals("dialogs")) {
            lastInfo = MessagesHistoryFragment.getTabTag();
        }
        else if (globalSection.equals("feeds")) {
            lastInfo = ForumsFragment.defaultTabKey();
        }
        else if (globalSection.equals("apps")) {
            lastInfo = ServicesFragment.getTabId();
        }
        else if (globalSection.equals("marks")) {
            lastInfo = AllMarksFragment.getTabId();
        }
        else if (globalSection.equals("home")) {
            lastInfo = TalvovanHomepageFragment.getTabId();
        }
        else if (globalSection.equals("settings")) {
            lastInfo = ApplicationSettingsActivity.getSettingsPageKey();
        }
        else if (globalSection.equals("search")) {
            lastInfo = GlobalSearchActivity.screenKey();
        }

        if (lastInfo == null) {
            return -1;
        }

        boolean alreadyOpened = NotificationResponseActivity.isLastInfo(lastInfo);

        return alreadyOpened ? 1 : 0;
    }

    /**
     * Builds a WebAppUrlActivity intent with a fixed title and log tag, using the given URL
     * unchanged and without adding an auth token.
     */
    public static Intent buildWebAppIntent(Context context, String url) {

        Intent intent = new Intent(context, WebAppUrlActivity.class);
        BundleUtils.putString(intent, "web_app_title_param", "mportal");
        BundleUtils.putString(intent, "web_app_start_url_param", url);
        BundleUtils.putString(intent, "web_app_tag_for_log_param", "portal_inner_link");

        return intent;
    }

    /**
     * Maps a section and element to an action code, target params and an optional error. Both
     * branches of the final switch create a new object, so it never returns null; an unknown
     * section yields action -1 with an error. The section name must be non-null because equals is
     * called on it directly.
     */
    public static ElementIntentInfo buildElementIntentInfo(String url, String minitelSection, int elementId, int typeId, Context context, int forumMsgSerId, int forumMsgNumId, boolean mayBeFromPush) {
        int action = -1;
        boolean isUser = (typeId == 2);

        HashMap<String, String> params = new HashMap<String, String>();
        String lastInfo = null;
        String startTabName = null;
        String error = null;
        boolean isWebAppUrl = false;

        // Dialog and info choose OtherUserActivity (3) for users or OneElementActivity (4) for
        // other types, and name the start fragment from a string resource.
        if (minitelSection.equals("dialog")) {
            if (isUser) {
                startTabName = TextUtils2.getStringFromContext(context, R.string.action_messages_with_user);
                lastInfo = ChatFragment.messagesCacheKey(elementId);
                action = 3;
            }
            else {
                startTabName = TextUtils2.getStringFromContext(context, R.string.action_element_messages);
                lastInfo = MessagesFragment.buildMessagesKey(typeId, elementId);
                action = 4;
            }
        }
        else if (minitelSection.equals("feed")) {
            action = isUser ? 3 : 4;

            // Reads the element's stored content from the local database, with "null" as the
            // fallback string, and parses it as URL-style params to find feed_enabled.
            final String elementContent = DatabaseHelper.getOneString(DbQueries.RequestBuilder.forElement(elementId, typeId).select("EL_CONTENT"), "null");
            HashMap<String, String> elContentParams = UrlParams.parseParams(elementContent);
            // Without a stored flag, user feeds count as disabled and element feeds as enabled;
            // for example, a user whose content lacks feed_enabled gets the error and nothing
            // opens.
            String defaultFeedEnabLedParam = isUser ? "0" : "1";
            String feedEnabledParam = TextUtils2.defaultIfNull(elContentParams.get("feed_enabled"), defaultFeedEnabLedParam);
            if (!feedEnabledParam.equals("1")) {
                error = "Канал не доступен";
            }

            if (isUser) {
                startTabName = TextUtils2.getStringFromContext(context, R.string.action_forum_with_user);
            }
            else {
                startTabName = TextUtils2.getStringFromContext(context, R.string.action_element_forums);
            }

            // Both ids must be positive to target a message; a link with only one of them opens
            // the feed without a position.
            if (forumMsgSerId > 0 && forumMsgNumId > 0) {
                params.put("forum_msg_ser_id", String.valueOf(forumMsgSerId));
                params.put("forum_msg_num_id", String.valueOf(forumMsgNumId));
            }

            lastInfo = ForumFragment.forumKey(typeId, elementId);
        }
        else if (minitelSection.equals("info")) {
            if (isUser) {
                startTabName = TextUtils2.getStringFromContext(context, R.string.action_other_user_info);
                lastInfo = OtherUserInfoFragment.buildInfoTag(elementId);
                action = 3;
            }
            else {
                startTabName = TextUtils2.getStringFromContext(context, R.string.action_element_info);
                lastInfo = OneElementInfoFragment.formatElementKey(typeId, elementId);
                action = 4;
            }
        }
        else if (minitelSection.equals("app")) {
            isWebAppUrl = true;
        }

        if (mayBeFromPush) {
            params.put("bundle_param_from_push", String.valueOf(true));
        }

        if (isWebAppUrl ) {
            // The in-app web view is used when notifications may be shown or the channel is
            // accessible for this element; otherwise the link goes to the browser.
            if (SessionManager.canShowNotifications() || ChannelUtils.isAccessible(elementId, typeId)) {
                action = 5;

                final String elementContent = DatabaseHelper.getOneString(DbQueries.RequestBuilder.forElement(elementId, typeId).select("EL_CONTENT"), "null");
                final HashMap<String, String> elementContentParams = UrlParams.parseParams(elementContent);
                final String appName = TextUtils2.defaultIfNull(elementContentParams.get("app_name"), "Сервис");
                // app_url from the stored content takes precedence over the link itself, and the
                // chosen URL is passed through addHttpScheme before use.
                final String appStartUrl = TextUtils2.defaultIfNull(elementContentParams.get("app_url"), url);
                params.put("web_app_title_param", appName);

                params.put( "web_app_start_url_param",
                        TextUtils2.addHttpScheme(appStartUrl) );

                // Example: typeId 7 and elementId 42 give "7:42" and the log tag "portal_app7:42".
                String elementId2 = String.format("%d:%d", typeId, elementId);
                params.put( "web_app_element_ids_param", elementId2);
                params.put( "web_app_tag_for_log_param", String.format("portal_app%s", elementId2) );

                lastInfo = WebAppUrlActivity.formatElementId(typeId, elementId);
            }
            else {
                // no access inside the app: the link is opened in the external browser
                action = 6;
            }
        }
        else {
            // Start-fragment params are set only for actions 3 and 4, keyed by the activity that
            // reads them: user_activity for OtherUserActivity and one_element_start_fragment for
            // OneElementActivity.
            if (action > 0 && startTabName != null) {
                params.put(isUser ? "user_activity" :
                        "one_element_start_fragment", startTabName);

                params.put("bundle_param_element", Element.formatIdPair(typeId, elementId));
                params.put("GO_BACK_BY_DEFAULT_ONLY_TAG", String.valueOf(true));
            }
        }

        // The launched screen carries the same key that isMinitelSectionAlreadyOpened computes;
        // the browser route sets no key.
        if (lastInfo != null) {
            params.put("NPA_INTENT_LAST_INFO", lastInfo);
        }

        ElementIntentInfo result = null;
        switch (action) {
            case 3:
            case 4:
            case 5:
            case 6:
                result = new ElementIntentInfo();
                break;
            // Any other action, in practice -1 from an unrecognised section, still returns an info
            // object, carrying an unknown-action error that launchMinitelSection shows as a toast.
            default:
            {
                result = new ElementIntentInfo();
                error = "Неизвестное действие";
            }
        }

        result.action = action;
        result.typeId = typeId;
        result.elementId = elementId;
        result.params = params;
        result.url = url;
        result.error = error;

        return result;
    }

    /**
     * Picks the activity class from the action and copies every param into the Intent as a string
     * extra; returns null for a null info, action 0 or any unlisted action such as -1.
     */
    public static Intent buildElementIntent(ElementIntentInfo intentInfo, Context context) {
        if (intentInfo == null) {
            return null;
        }

        Intent result = null;

        switch (intentInfo.action) {
            case 0:
                break;
            case 3:
                result = new Intent(context, OtherUserActivity.class);
                break;
            case 4:
                result = new Intent(context, OneElementActivity.class);
                break;
            case 5:
                result = new Intent(context, WebAppUrlActivity.class);
                break;
            case 6:

                // Only the browser route adds the session auth token to the URL here; in-app
                // routes carry their start URL in params instead.
                final String urlWithAuthToken = TextUtils2.replaceQueryParam(
                        TextUtils2.identity( TextUtils2.addHttpScheme(intentInfo.url)), "auth_token", SessionManager.getAuthToken());


                result = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithAuthToken));
                break;
        }

        if (result != null) {
            // For action 6 the params are copied too, so the browser Intent carries the same
            // extras.
            for (Map.Entry<String, String> entry : intentInfo.params.entrySet()) {
                BundleUtils.putString(result, entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * Returns null for an unknown name, so callers must check; otherwise action 0 for the six
     * tabbed sections, with start_tab_activity naming the tab, 1 for settings and 2 for search. A
     * null name is not handled because equals is called on it.
     */
    public static SectionIntentInfo parseSectionIntentInfo(String globalSection) {
        int action = -1;
        HashMap<String, String> params = new HashMap<String, String>();
        String lastInfo = null;

        boolean isValidGlobalSection = false;

        if (globalSection.equals("contacts")) {
            params.put("start_tab_activity", "contacts_fragment_code");
            lastInfo = ContactListFragment.getContactsTag();

            isValidGlobalSection = true;
            action = 0;
        }
        else if (globalSection.equals("dialogs")) {
            params.put("start_tab_activity", "messages_history_fragment_code");
            lastInfo = MessagesHistoryFragment.getTabTag();

            isValidGlobalSection = true;
            action = 0;
        }
        else if (globalSection.equals("feeds")) {
            params.put("start_tab_activity", "forums_fragment_code");
            lastInfo = ForumsFragment.defaultTabKey();

            isValidGlobalSection = true;
            action = 0;
        }
        else if (globalSection.equals("apps")) {
            params.put("start_tab_activity", "services_fragment_code");
            lastInfo = ServicesFragment.getTabId();

            isValidGlobalSection = true;
            action = 0;
        }
        else if (globalSection.equals("marks")) {
            params.put("start_tab_activity", "all_marks_fragment_code");
            lastInfo = ServicesFragment.getTabId();

            isValidGlobalSection = true;
            action = 0;
        }
        else if (globalSection.equals("home")) {
            params.put("start_tab_activity", "startpage_fragment_code");
            lastInfo = TalvovanHomepageFragment.getTabId();

            isValidGlobalSection = true;
            action = 0;
        }
        else if (globalSection.equals("settings")) {
            isValidGlobalSection = true;
            lastInfo = ApplicationSettingsActivity.getSettingsPageKey();
            action = 1;
        }
        else if (globalSection.equals("search")) {
            isValidGlobalSection = true;
            lastInfo = GlobalSearchActivity.screenKey();
            action = 2;
        }

        // The last-info key travels with the Intent the same way as for element links.
        if (lastInfo != null) {
            params.put("NPA_INTENT_LAST_INFO", lastInfo);
        }

        SectionIntentInfo result = null;
        if (isValidGlobalSection) {
            result = new SectionIntentInfo();
        }

        if (result != null) {
            result.action = action;
            result.params = params;
        }

        return result;
    }

    /**
     * Maps actions 0, 1 and 2 to their activities and copies params as string extras; any other
     * action gives null.
     */
    public static Intent buildSectionIntent(SectionIntentInfo intentInfo, Context context) {
        if (intentInfo == null) {
            return null;
        }

        Intent result = null;

        switch (intentInfo.action) {

            case 0:
                result = new Intent(context, ContactsMainMenuActivity.class);
                break;

            case 1:
                result = new Intent(context, ApplicationSettingsActivity.class);
                break;
            case 2:
                result = new Intent(context, GlobalSearchActivity.class);
                break;
        }

        if (result != null) {
            for (Map.Entry<String, String> entry : intentInfo.params.entrySet()) {
                BundleUtils.putString(result, entry.getKey(), entry.getValue());
            }
        }

        return result;
    }
}
