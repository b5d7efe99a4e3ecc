/*
 * Shows the public WebDAV files of a user, an organization or a group, and hands all browsing to a
 * WebdavBrowser presenter. newInstance packs the element key and navigation URLs into string
 * arguments. When the view is first created, initViews reads them back, or reads saved state
 * through resolveArguments. It then computes the folder path list and the caption, builds the
 * presenter and binds it to the layout's views. Lifecycle, back, configuration and message
 * callbacks are forwarded to the presenter and are ignored while it is null. saveState writes the
 * presenter's navigation state under the same keys that initViews reads.
 */
package app.forum;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.ElementArgsHolder;
import app.contacts.ElementTabsController;
import app.contacts.WebdavBrowser;
import app.model.AccountManager;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.BundleUtils;
import app.ui.FeatureFlags;
import app.ui.FolderLinkHelper;

import java.util.ArrayList;
import java.util.Stack;

import ru.talvovan.app_288000054297.R;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Reset to -1 in initViews and filled from the element key. getFragmentKey and saveState rely
     * on it.
     */
    private int elementId;
    private int elementType;
    /**
     * Stays null until initViews runs, which is why every callback checks it first.
     */
    public WebdavBrowser presenter;
    private ViewGroup containerView = null;
    private boolean viewInitialized = false;

    /**
     * A null item leaves the bundle empty, so initViews starts with no element and no URLs.
     */
    public static OtherUserPublicFilesFragment newInstance(ElementArgsHolder.Item item, int userFolderMode) {
        Bundle bundle = new Bundle();
        if (item != null) {
            bundle.putString("bundle_param_element", item.elementKey);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFolderMode));
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", item.startUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", item.currentUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", item.topParentUrl);
            Element element = item.elementInfo;
            if (element != null) {
                bundle.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatElementInfo(element));
            }
        }
        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPause() {
        // Pending presenter work is cancelled while paused. onResume then calls refresh to reload
        // it.
        super.onPause();

        if (this.presenter != null)
            this.presenter.cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.presenter != null)
            this.presenter.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.presenter != null)
            this.presenter.onDataChanged();
    }

    /**
     * Without a presenter, the URLs are written as empty strings, the history comes from joining a
     * null stack, and the mode is 0. Any exception stops the remaining writes and is swallowed, so
     * the keys written before it stay in outState.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null)
            return;

        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        int userFolderMode = 0;
        int elementId = -1;
        int elementType = -1;
        if (this.presenter != null) {
            startUrl = this.presenter.rootUrl;
            currentUrl = this.presenter.currentUrl;
            topParentUrl = this.presenter.currentPathKey;
            pagesHistory = this.presenter.pathHistory;
            userFolderMode = this.presenter.currentSection;
            elementId = this.presenter.lastOwnerId;
            elementType = this.presenter.lastOwnerType;
        }

        try {
            // The element key comes from this fragment's own fields, not from the presenter's last
            // owner, so it stays the one the fragment was opened with.
            BundleUtils.putString(
                    outState,
                    "bundle_param_element",
                    Element.formatIdPair(this.elementType, this.elementId)
            );
            BundleUtils.putString(
                    outState,
                    "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY",
                    TextUtils2.joinStringStack(pagesHistory)
            );
            BundleUtils.putString(
                    outState,
                    "WEBDAV_USER_PUBLIC_FILES_START_URL",
                    TextUtils2.valueOrDefault(startUrl, "")
            );
            BundleUtils.putString(
                    outState,
                    "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",
                    TextUtils2.valueOrDefault(currentUrl, "")
            );
            BundleUtils.putString(
                    outState,
                    "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",
                    TextUtils2.valueOrDefault(topParentUrl, "")
            );
            BundleUtils.putInt(
                    outState,
                    "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE",
                    userFolderMode
            );
            // Element info is written only when both the presenter's owner id and owner type are
            // positive. With the -1 defaults it is left out.
            if (( elementId > 0 ) && ( elementType > 0 )) {
                BundleUtils.putString(
                        outState,
                        "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",
                        Element.formatIdPair(elementType, elementId)
                );
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getFragmentKey()
    {
        // Embedding the type and id pair gives each element's file view its own key.
        return String.format("OtherUserPublicFilesFragment>%s", Element.formatIdPair(this.elementType, this.elementId));
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when there is no presenter, or when goBack reports nothing to go back to,
        // so the caller handles the back press.
        if (this.presenter != null)
            return this.presenter.goBack();
        else
            return false;
    }

    @Override
    public boolean handleMessage( Message msg ) {
        // The presenter sees each message first. The base class gets it only if the presenter
        // declines or is missing.
        if ( ( this.presenter != null ) && this.presenter.handleMessage( msg ) )
            return true;
        return super.handleMessage( msg );
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation or resize the presenter re-lays out its views.
        if (this.presenter !=null) {
            this.presenter.onLayoutChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value returned by the first trace call is passed to the closing trace call, which
        // pairs the two timings.
        long p = SessionManager.traceElapsed("OUPFF.onCreateView>",0L);
        // The view is inflated and initialized only once. Later calls reuse the cached view after
        // detachView.
        if (getCachedView() == null) {
            this.containerView = container;
            View rv = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            viewInitialized = false;
            setCachedView(rv);
            initViews(rv, savedInstanceState);
        } else {
            detachView();
        }
        SessionManager.traceElapsed("OUMF.onCreateView<",p);
        return getCachedView();
    }

    public void onElementChanged(int elementType2, String url, String url_key, String name, Element element1) {
        // Element changes are dropped until initViews has created the presenter.
        if ( this.presenter != null )
            this.presenter.performAction(elementType2, url, url_key, name, element1);
    }

    public void initViews(View rootView, Bundle savedState) {
        if (this.viewInitialized)
            return;
        if (rootView == null)
            return;
        // The -1 values remain whenever the bundle is null.
        this.elementId = -1;
        this.elementType = -1;
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        int userFolderMode = 0;
        boolean isUserElement = false;
        Bundle bundle = resolveArguments( savedState );
        if (bundle != null) {
            SessionManager.IntPair _elementId = Element.parseElementId(BundleUtils.getString(bundle, "bundle_param_element", ""));
            this.elementType = _elementId.major;
            // Type 2 marks a user element throughout this class.
            if (this.elementType == 2) {
                isUserElement = true;
            }
            this.elementId = _elementId.minor;
            startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            String p = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null);
            pagesHistory = TextUtils2.parseStringStack(p);
            userFolderMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }
        // Viewing one's own files forces mode 1, overriding any saved or passed mode.
        if (isUserElement && (this.elementId == NetClient.getCurrentUserId())) {
            userFolderMode = 1;
        }
        ArrayList<String> paths = buildPathList(this.elementId, this.elementType, userFolderMode);

        // The start URL defaults to the last and deepest path built. The current URL and the top
        // parent then default to the start URL. If buildPathList returns null, all three stay
        // null.
        if ((startUrl == null) && (paths != null) && (paths.size() > 0) )
            startUrl = paths.get(paths.size() - 1);
        if (currentUrl == null)
            currentUrl = startUrl;
        if (topParentUrl == null)
            topParentUrl = startUrl;
        String caption = null;
        caption = describeElement(this.elementId, this.elementType, userFolderMode);

        LinearLayout totalLayout = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout currentActivePanel = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderPanel = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout copyMovePanel = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView itemsListView = (ListView) rootView.findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noElements = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noElementsContent = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noElementsText = (TextView) rootView.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView currentFolderName = (TextView) rootView.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView folderMenuButton = (ImageView) rootView.findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout errorLayout = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout errorLayoutContent = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView errorLayoutText = (TextView) rootView.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout addFilesImgLayout = (RelativeLayout) rootView.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView addfileImg = (ImageView) rootView.findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout preloaderLayout = (LinearLayout) rootView.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImageView = (ImageView) rootView.findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // The presenter must exist before bindViews. The lifecycle callbacks only start working
        // after this assignment.
        this.presenter = new WebdavBrowser(
                getMainActivity(),
                caption,
                startUrl, currentUrl,
                pagesHistory, topParentUrl,
                paths, this.elementId, this.elementType,
                userFolderMode
                );
        this.presenter.bindViews( totalLayout, currentActivePanel, upFolderPanel, copyMovePanel, itemsListView, noElements, noElementsContent, noElementsText, currentFolderName, folderMenuButton, errorLayout, errorLayoutContent, errorLayoutText, addFilesImgLayout, addfileImg, preloaderLayout, preloaderImageView );

    }

    /**
     * Type 2 gives a fixed caption for the current user's own files. For another user, mode 3
     * gives a "files of" caption and any other mode gives a "shared files with" caption. Other
     * types get the element title with a type prefix.
     */
    public static String describeElement(int elementId, int elementType, int userFolderMode ) {
        boolean isUserElement = ( elementType == 2 ) ;
        String elementTitle = "???";

        if ( isUserElement ) {
            if (elementId == NetClient.getCurrentUserId()) {
                elementTitle = "Мои файлы";
            } else {
                elementTitle = ElementTabsController.getElementTitle(ElementFactory.getElement(elementId, 2));
                if (userFolderMode == 3) {
                    elementTitle = String.format("Файлы \"%s\"", elementTitle);
                } else {
                    elementTitle = String.format("Общие файлы с \"%s\"", elementTitle);
                }
            }
        } else {
            Element element = ElementFactory.getElement(elementId, elementType);
            elementTitle = ElementTabsController.getElementTitle(element);
            // Organizations get the community prefix in community mode or edition, and the
            // organization prefix otherwise. A non-organization of type 1 also gets the
            // organization prefix.
            boolean isOrganization = AccountManager.isOrganization(element);
            String elementTypeCaption = "отдела ";
            if (isOrganization) {
                if (SectionSeeder.isCommunityMode() || SectionSeeder.isCommunityEdition()) {
                    elementTypeCaption = "сообщества ";
                } else {
                    elementTypeCaption = "организации ";
                }
            } else {
                if (elementType == 1) {
                    elementTypeCaption = "организации ";
                } else {
                    // Type 10 and groups whose group_in_org_type lowercases to the department word
                    // keep the default prefix. Any other group gets no prefix, for example a group
                    // with an empty type.
                    boolean isCommunity = elementType == 10;
                    if (!isCommunity && !element.getStringParam("group_in_org_type", "").toLowerCase().equals("отдел")) {
                        elementTypeCaption = "";
                    }
                }
            }
            elementTitle = String.format("Файлы %s\"%s\"", elementTypeCaption, elementTitle);
        }

        return elementTitle;
    }

    /**
     * Returns null when WebDAV is disabled, when there is no server config, or when a group is not
     * shown. Otherwise it returns one URL per folder segment. The builder is shared across the
     * loop, so each URL extends the one before it.
     */
    public static ArrayList<String> buildPathList(int elementId, int elementType, int userFolderMode) {
        if (!FeatureFlags.isWebdavEnabled())
            return null;
        FeatureFlags.ServerConfig config = FeatureFlags.getServerConfig();
        if (config == null)
            return null;
        FolderLinkHelper.FolderLinkBuilder builder = new FolderLinkHelper.FolderLinkBuilder();
        builder.setBaseUrl(config.getBaseUrl());
        ArrayList<String> folderNames = new ArrayList<String>();
        boolean isUserElement = ( elementType == 2 ) ;
        String tmp = null;
        if ( isUserElement ) {
            folderNames.add(FeatureFlags.getUsersFolder());
            // For current user 40 and element 12, start0 is 40 and start1 is 12, giving segments
            // "12c" then "40". From user 12's side the same segments result, so both users resolve
            // the same shared folder.
            if ( ( elementId != NetClient.getCurrentUserId() ) && ( userFolderMode != 3 ) ) {
                // shared folder of two users: the lower id with a "c" suffix, then the higher id
                int main_user_id = NetClient.getCurrentUserId();
                int start0 = elementId;
                if (main_user_id > elementId)
                    start0 = main_user_id;
                int start1 = elementId;
                if (main_user_id <= elementId)
                    start1 = main_user_id;
                folderNames.add(String.format("%dc", Integer.valueOf(start1)));
                tmp = String.format("%d", Integer.valueOf(start0));
            } else {
                // The current user, and mode 3 for any user, use the user's id directly under the
                // users folder.
                tmp = String.valueOf(elementId);
            }
        } else if (AccountManager.isCurrentOrganization(elementType, elementId)) {
            // The current organization uses the organization folder on its own, with no parent
            // segment.
            tmp = FeatureFlags.getOrganizationFolder();
        } else {
            Element element = ElementFactory.getElement(elementId, elementType);
            boolean isGroup = element.getBooleanParam(AccountManager.getMembershipParamKey(), false);
            // Groups the membership param does not flag, and non-community groups without the
            // department type, have no folder, so the method returns null.
            if (!isGroup) {
                return null;
            }
            boolean isCommunity = elementType == 10;
            if (!isCommunity && !element.getStringParam("group_in_org_type", "").toLowerCase().equals("отдел")) {
                return null;
            }
            folderNames.add(FeatureFlags.getGroupsFolder());
            tmp = String.valueOf(elementId);
        }
        folderNames.add(tmp);
        ArrayList<String> pathList = new ArrayList<String>();
        for (int i = 0; i < folderNames.size(); i++) {
            String folder = folderNames.get(i);

            // appendSegment adds to the builder's state, so with three segments the list holds
            // three URLs of growing depth.
            builder.appendSegment(folder);
            tmp = builder.build(builder);
            pathList.add(tmp);
        }

        return pathList;
    }
}
