/*
 * Shows the app's start page in one of two modes: a links menu built by MenuPanel, or an embedded
 * web page driven by WebAppView. updateHomepage chooses the mode. When SessionManager allows
 * notifications, the cached HomepageState homepage decides; otherwise the ApiClient settings
 * decide. initViews binds the cached layout once and creates both controllers. onResume and
 * message 185 then re-run the choice. The appUrlActive flag records the current mode and routes
 * back presses, activity results, messages, logs and describe output to the web controller only
 * while the web page is shown.
 */
package app.forum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.MenuPanel;
import app.contacts.WebAppView;

import app.model.Element;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.ApiClient;
import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.HomepageState;

import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.OwnWebView;

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener {

    private String tabName;

    private LinearLayout linksLayout;
    private MenuPanel linksPanel;

    private LinearLayout appUrlLayout;
    private WebAppView webController;

    /**
     * True only while updateHomepage last chose the web page mode; sendOwnLog, describe,
     * canCloseOnBack, handleMessage, onActivityResult and updateLayout read it before touching
     * webController.
     */
    private boolean appUrlActive = false;

    /**
     * URL last handed to webController by updateHomepage, or empty after a links or no-mode pass;
     * comparing against it keeps a resume with an unchanged URL from reloading the page.
     */
    private String lastAppUrl = "";

    private String caption = "";
    private String fallbackUrl = "";
    private Element pendingLoad = null;

    /**
     * Key used both to fetch the links background bitmap and to match the String payload of
     * message 86; it stays null when neither source supplies homepage data.
     */
    private String appUrlKey = null;

    public int tabIndex = 0;

    //==============================================================

    public static String getTabId()
    {
        // Fixed id returned by getTabName for every instance, independent of the tabName field.
        return "main:brandhomepage";
    }

    /**
     * Stores the tab name under "tab_name", the same key initViews reads back through
     * resolveArguments and saveState writes.
     */
    public static TalvovanHomepageFragment newInstance(String tabName)
    {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);

        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public boolean sendOwnLog()
    {
        // Without an active web page there is nothing to dump, so the missing controller is logged
        // and false is returned.
        if (!appUrlActive || webController == null)
        {
            SessionManager.logNullReference("appUrlController", "brand.sendOwnLog");
            return false;
        }

        return webController.dumpHtml();
    }

    /**
     * Picks the start page mode and pushes it to the views. With notifications allowed, homepage
     * type 0 shows links and type 1 shows the web page unless its URL is empty, in which case it
     * falls back to links. A missing homepage leaves type at -1, so both layouts are hidden.
     * Otherwise the ApiClient settings decide, and the app name serves as the URL.
     */
    private void updateHomepage()
    {
        final boolean canShowNotifications = SessionManager.canShowNotifications();

        final int type_links = 0;
        final int type_url = 1;

        int type = -1;

        boolean showLinks = false;
        boolean showAppUrl = false;
        String url = "";
        String caption = "";

        appUrlKey = null;  // сбрасываем в предположении, что элемент не обрабатывается

        if (canShowNotifications)
        {
            HomepageState.Homepage homepage = HomepageState.getHomepage();

            if (homepage != null)
            {
                type = homepage.getType();

                appUrlKey = HomepageState.getAppName();
                caption = homepage.getTitle();
            }

            // homepage is dereferenced only in case type_url, which is reachable only when
            // homepage was non-null, because type stays -1 otherwise.
            switch (type)
            {
                case type_links:
                    showLinks = true;
                    break;

                case type_url:
                    url = homepage.getUrl();
                    if (url.length() > 0)
                        showAppUrl = true;
                    else
                        showLinks = true;
                    break;
            }
        }
        else
        {
            if (ApiClient.isHomepageEnabled())
            {
                if (ApiClient.isLinksHomepage())
                    showLinks = true;
                else if (ApiClient.isAppUrlHomepage())
                {
                    showAppUrl = true;
                    url = ApiClient.getAppName();  // the settings' app is the page's url on a url start page
                }

                appUrlKey = ApiClient.getAppName();
            }
        }

        if (linksLayout != null)
        {
            linksLayout.setVisibility(showLinks ? View.VISIBLE : View.GONE);
        }

        if (appUrlLayout != null)
        {
            appUrlLayout.setVisibility(showAppUrl ? View.VISIBLE : View.GONE);
        }

        if (showLinks)
        {
            if (linksPanel != null)
            {
                linksPanel.rebuildMenu();

                Bitmap bitmapBackground = null;

                // With no key the background is set to null, clearing any earlier image.
                if (appUrlKey != null)
                    bitmapBackground = BitmapLoader.getBitmap(null, appUrlKey);

                linksPanel.setBackgroundImage(bitmapBackground);
            }
        }
        else if (showAppUrl)
        {
            // webController is used here without a null check, so initViews must have run before a
            // web page mode is chosen.
            webController.setSource(url, "", caption, null);

            // Example: lastAppUrl starts as "", so the first web page always reloads. A resume
            // with the same URL only resets the source. After a links pass lastAppUrl is "" again,
            // so returning to that URL reloads it.
            final boolean urlChanged = !url.equals(lastAppUrl);
            if (urlChanged)
                webController.reloadPage(true);
        }

        this.lastAppUrl = url;
        this.caption = "";
        this.fallbackUrl = caption;
        this.pendingLoad = null;

        this.appUrlActive = showAppUrl;

        final ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();

        activity.invalidateTab(tabName, "talvovan_homepage_reload");
    }

    //==============================================================


    /** Lays the start page out again (after a rotation); the links menu is rebuilt for the new width. */
    public void updateLayout(boolean rebuild) {
        if (linksPanel != null && rebuild) {
            linksPanel.rebuildMenu();
        }
        // The web page is only redrawn here, not reloaded.
        if (appUrlActive && webController != null) {
            webController.invalidate();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The current state is applied at once. Then HomepageState.loadContent(true) is requested,
        // and handleMessage re-runs updateHomepage whenever message 185 arrives.
        super.onResume();

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
        activity.invalidateTab(tabName, "talvovan_homepage_resume");

        updateHomepage();

        if (SessionManager.canShowNotifications())
            HomepageState.loadContent(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
        activity.invalidateTab(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void saveState(Bundle state)
    {
        // A null tabName is saved as an empty string, and any exception while writing is
        // swallowed, so saving state never throws.
        if (state == null)
            return;

        try
        {
            BundleUtils.putString(state, "tab_name", TextUtils2.defaultIfNull(this.tabName, ""));
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    protected void onRestoreState(Bundle b)
    {
        super.onRestoreState(b);

        if (b == null)
            return;

        // The current tabName is passed as the default, and the field is replaced only when the
        // key was actually found in the bundle.
        BundleUtils.BundleValue vName = BundleUtils.readValue(b, "tab_name", tabName);

        if (vName != null)
        {
            if (vName.found)
                this.tabName = vName.value;
        }
    }

    //==============================================================

    @Override
    public String getTabName()
    {
        return TalvovanHomepageFragment.getTabId();
    }

    @Override
    public String describe()
    {
        StringBuilder x = new StringBuilder();

        // Without an active web page the suffix is empty, giving just "TalvovanHomepageFragment>".
        if (appUrlActive && webController != null)
            x.append(webController.describe());

        return String.format("TalvovanHomepageFragment>%s", x.toString());
    }

    @Override
    public boolean canCloseOnBack()
    {
        // The web page gets the first chance to consume back. If it does, true is returned at
        // once; otherwise, or when no page is active, the base class decides.
        if (!appUrlActive || webController == null)
            SessionManager.logNullReference("appUrlController", "brand.handleBackPressed");
        else if (webController.onBackPressed())
            return true;

        return super.canCloseOnBack();
    }

    @Override
    public boolean handleMessage(Message mt)
    {
        // Messages the base class handles never reach the checks below.
        if (super.handleMessage(mt))
            return true;

        boolean handled = false;

        if (SessionManager.canShowNotifications())
        {
            // The homepage is rebuilt on 185, but false is returned so the message is not reported
            // as consumed.
            if (mt.what == 185)
            {
                updateHomepage();
                return false;
            }
        }

        if (!appUrlActive)
        {
            // In links mode, 86 always hides the panel avatar. Only a String payload equal to
            // appUrlKey also reloads the background bitmap and marks the message handled.
            if (mt.what == 86)
            {
                if (linksPanel != null)
                    linksPanel.showAvatar(false);

                if (appUrlKey != null && mt.obj != null)
                {
                    String s = null;
                    if (mt.obj instanceof String)
                        s = (String) mt.obj;

                    if (s != null && s.equals(appUrlKey))
                    {
                        if (linksPanel != null)
                        {
                            Bitmap bitmapBackground = BitmapLoader.getBitmap(null, appUrlKey);
                            linksPanel.setBackgroundImage(bitmapBackground);
                        }
                        handled = true;
                    }
                }
            }
        }
        else
        {
            // In web page mode every message not handled above goes to webController, and its
            // result is returned.
            if (webController != null)
                handled = webController.handleMessage(mt);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only while the web page is active; otherwise the missing
        // controller is logged.
        if (!appUrlActive || webController == null)
            SessionManager.logNullReference("appUrlController", "brand.onActivityResult");
        else
            webController.onActivityResult(requestCode, resultCode, data);
    }

    //==============================================================

    @Override
    public void onClick(View v)
    {
    }

    //==============================================================

    private boolean viewsCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is cached, so later calls return the same view instead of inflating
        // again. viewsCreated is cleared only for a fresh view, which lets initViews bind it.
        if (getCachedView() == null)
        {
            View view = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);

            viewsCreated = false;

            setCachedView(view);

            initViews(view, savedInstanceState);
        }
        else
        {
            detachView();
        }

        return getCachedView();
    }

    private boolean initialized = false;

    public void initViews(View view, Bundle savedInstanceState)
    {
        // Guard so the web controller and links panel are created only once per cached view; a
        // null view is ignored.
        if (this.viewsCreated)
            return;

        if (view == null)
            return;

        // tabName comes from the bundle that resolveArguments selects and becomes empty when the
        // key is absent.
        Bundle s = resolveArguments(savedInstanceState);

        if (s != null)
        {
            tabName = BundleUtils.getString(s, "tab_name", "");
        }

        // Set before the WebAppView constructor, so the constructor always receives true here.
        this.initialized = true;

        // ===============================
        // Ссылки из меню приложения
        // ===============================

        linksLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);

        // ===========================================
        // Страница для реализации меню приложения
        // ===========================================

        appUrlLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);

        OwnWebView ownWebView = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        ScrollView webErrorLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);

        ImageView webProgressMessage = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        TextView webErrorCaption = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        TextView webErrorMesssage = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        Button webBtnRetry = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        Button webBtnNetSettings = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        Button webBtnSendLog = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        ImageView progressImageView = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

        // The progress image starts hidden. The error layout below is hidden without a null check,
        // so the layout must contain it.
        if (progressImageView != null)
            progressImageView.setVisibility(View.GONE);

        // Сначала скрываем "сообщение об ошибке"
        webErrorLayout.setVisibility(View.GONE);

        boolean isUrlEncoded = false;
        boolean allowZoomMagnify = false;
        String prefix = "";
        String navTag = "STARTPAGE";
        boolean allowNavEvents = true;
        boolean supportAutoReload = false;

        // The web page is configured with the STARTPAGE navigation tag, navigation events on, no
        // URL prefix, no URL encoding and no zoom.
        this.webController = new WebAppView(prefix, "", navTag, allowNavEvents, supportAutoReload, "", null,
                null, null, null, null, null, isUrlEncoded, initialized);
        this.webController.setAutoReload(true);

        this.webController.init(
                getMainActivity(), ownWebView, webErrorLayout, webProgressMessage,
                webErrorCaption, webErrorMesssage,
                webBtnRetry, webBtnNetSettings, webBtnSendLog,
                progressImageView, swipeRefreshLayout,
                null,
                null, null, allowZoomMagnify,
                this, null);

        // ===============================
        // Ссылки из меню приложения
        // ===============================

        this.linksPanel = new MenuPanel();

        // panel1 is the same view as linksLayout; all four containers are handed to the MenuPanel
        // together with the main activity.
        LinearLayout panel1 = view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView panel2 = view.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout panel3 = view.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout panel4 = view.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);

        linksPanel.setContainers(getMainActivity(), panel1, panel2, panel3,
                panel4);

        // ===============================
        // Кнопка входа
        // ===============================

        LinearLayout layoutLogin = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView tvLoginCaption = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);

        // The login button is hidden whenever both its views are present, and left untouched
        // otherwise.
        if (layoutLogin != null && tvLoginCaption != null)
        {
            layoutLogin.setVisibility(View.GONE);
        }

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
        activity.invalidateTab(tabName, "talvovan_homepage_create");

        // Set last, once every view and controller is bound, so later calls to initViews return
        // early.
        this.viewsCreated = true;
    }

    /**
     * Refreshes the links avatar only when the links layout is not GONE and the panel reports a
     * non-zero contentHeight. storeCacheToDisk is passed straight to showAvatar.
     */
    public void updateLinks(boolean storeCacheToDisk)
    {
        if (linksLayout != null && linksLayout.getVisibility() != View.GONE)
        {
            if (linksPanel != null && linksPanel.contentHeight != 0)
                linksPanel.showAvatar(storeCacheToDisk);
        }
    }
}
