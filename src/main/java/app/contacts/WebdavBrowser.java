/*
 * Browses a remote WebDAV folder tree inside a host activity: it lists folders, opens files and
 * subfolders, uploads, sorts, and copies or moves through a one-entry clipboard row. Each remote
 * operation runs as a WebDavActions task tagged with an id from newTaskId, and that id is stored
 * in pendingRequests. The host forwards result messages to handleMessage, which acts only on ids
 * still in that set. A listing passes from buildItems through applyItems into the shared items
 * list shown by the adapter, and the current-folder entry is split off into its own row. Callers
 * construct the browser, call bindViews, then drive it through onStart, onResume, onPause and
 * onDestroy.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapter.MenuModel;
import app.adapter.WebDavItem;
import app.adapter.WebdavResAdapter;

import app.forum.OtherUserPublicFilesFragment;

import app.model.AccountManager;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;

import app.sections.SectionSeeder;

import app.session.NetClient;
import app.session.SessionManager;

import app.text.LinkNormalizer;
import app.text.TextUtils2;

import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.FeatureFlags;
import app.ui.FolderLinkHelper;
import app.ui.ImageUtils;
import app.ui.ListViewStyler;
import app.ui.NotificationDispatcher;
import app.ui.PrefsCache;
import app.ui.RemoteFileList;
import app.ui.TextScaler;
import app.ui.WebDavActions;
import app.ui.WebdavCredentialsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.OneElementActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class WebdavBrowser
{
    // Const
    private final static String AC = "WDPFC";

    // Models
    BaseActivity activity = null;
    /**
     * The exact list instance handed to WebdavResAdapter in setupViews. Code therefore clears and
     * refills it in place and then calls notifyDataSetChanged; assigning a new list here would
     * leave the adapter showing the old one.
     */
    ArrayList<WebDavItem> items = new ArrayList<WebDavItem>();

    // Navigation/data
    public String title = null;
    public String rootUrl = null;
    /**
     * Folder whose listing is on screen. applyItems changes it only when a listing produced at
     * least one entry. Uploads, reloads after every successful operation, and the scroll-state key
     * are all built from it.
     */
    public String currentUrl = null;
    /**
     * Folder that isInFolder tests the current-folder row against. On the first accepted listing
     * it is passed through FeatureFlags.resolveUrl with the server index of that result.
     */
    public String currentPathKey = null;
    public ArrayList<String> pathList = null;
    /**
     * Back stack of folders. Type 1 listing results push their subtitle here and goBack pops it.
     * The constructor and setFolder replace a null or empty stack with a fresh one, so the field
     * is not null after construction.
     */
    public Stack<String> pathHistory;
    /**
     * Server index for tasks. It stays -1 until the first accepted listing result supplies
     * tr.serverIndex, and refresh and setFolder reset it to -1 so that the next listing sets it
     * again.
     */
    public int sessionId = -1;
    /**
     * Set by the first accepted listing after a reset. onStart calls refresh only while it is
     * false.
     */
    public boolean listLoaded = false;

    // Owner / section context
    public int ownerId = -1;
    /**
     * Owner kind. The value 2 enables the title action menu, performAction, and the owner-based
     * entries of buildMenuItem.
     */
    public int ownerType = -1;
    /**
     * Last section code applied by performAction; a request for the same code returns early there.
     */
    public int currentSection = 0;
    public int lastOwnerId = -1;
    public int lastOwnerType = -1;

    // Adapter
    WebdavResAdapter fileAdapter;
    /**
     * Created in setupViews. Both the adapter rows and the separate current-folder row use it, so
     * a tap behaves the same in both places.
     */
    private WebdavResAdapter.OnItemClickListener itemListener = null;
    /**
     * Per-row click handler, also built in setupViews, and passed to the adapter and to the
     * current-folder row together with itemListener.
     */
    private View.OnClickListener itemClickListener = null;

    // Layout references
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout pendingRowLayout;
    private LinearLayout clipboardRowLayout;
    private ListView fileList;
    private LinearLayout emptyLayout;
    private TextView emptyTextView;
    private LinearLayout titleLayout;
    private TextView titleView;
    ImageView menuButton;
    private LinearLayout statusLayout;
    private LinearLayout errorLayout;
    private TextView errorText;
    private RelativeLayout uploadLayout;
    private ImageView uploadButton;
    private LinearLayout progressLayout;
    private ImageView progressImage;

    // Dropdown / popups
    PopupWindow dropdownPopup = null;
    /**
     * Offsets read by updatePopupPosition to place dropdownPopup relative to menuButton; they hold
     * -1 until assigned.
     */
    int popupGap = -1;
    int popupYOffset = -1;
    int popupXOffset = -1;
    /**
     * Owner action menu opened from the title. A new tap dismisses it first, and its dismiss
     * listener sets it back to null.
     */
    private PopupWindow actionPopup = null;

    // State
    private HashMap<String, ScrollState> scrollStates = new HashMap<String, ScrollState>();
    /**
     * Ids of tasks started by this browser that have not yet delivered a result. handleMessage
     * removes an id when its result arrives and ignores results whose id is absent.
     */
    private HashSet<String> pendingRequests = new HashSet<String>();
    /**
     * Sort code last passed to sortItems (0 to 5). Each new listing resets it to 0, because
     * applyItems sorts with mode 0.
     */
    int sortMode = 0;
    ClipboardEntry clipboardEntry = null;
    /**
     * Read and cleared only by refresh, which uses it to choose between loading the path list and
     * reloading currentUrl on the first call.
     */
    private boolean firstLoad = true; // должны вычитать рут фолдер

    /**
     * Returns true when url is not inside folderUrl, comparing the two after parsing each with
     * FolderLinkBuilder. If either argument is null it returns false, so an unknown URL is treated
     * as not outside.
     */
    final boolean isOutsideFolder(String folderUrl, String url)
    {
        // вернет true, если url не принадлежит папке folderUrl
        boolean value = false;
        if(folderUrl != null  &&  url != null)
        {
            FolderLinkHelper.FolderLinkBuilder mFolderLib = new FolderLinkHelper.FolderLinkBuilder();
            mFolderLib.parse(folderUrl);

            FolderLinkHelper.FolderLinkBuilder mUrlLib = new FolderLinkHelper.FolderLinkBuilder();
            mUrlLib.parse(url);

            value =  (!mUrlLib.isInside(mFolderLib, true));
        }

        return value;
    }

    /**
     * Inverse check to isOutsideFolder, with a different fallback: a null folder is replaced by
     * the root URL of the server config for sessionId. It returns false when there is no such
     * config, so the current-folder row is hidden until a session is known.
     */
    private boolean isInFolder(String url, String folder)
    {
        // вернет true, если url принадлежит папке folder
        if(folder == null)
        {
            FeatureFlags.ServerConfig serverConfig = FeatureFlags.getServerConfig(sessionId);
            if(serverConfig != null)
                folder = serverConfig.getRootUrl();
            else
                return false;
        }
        FolderLinkHelper.FolderLinkBuilder mFolderLib = new FolderLinkHelper.FolderLinkBuilder();
        mFolderLib.parse(folder);

        FolderLinkHelper.FolderLinkBuilder mUrlLib = new FolderLinkHelper.FolderLinkBuilder();
        mUrlLib.parse(url);

        return mUrlLib.isInside(mFolderLib, true);

    }

    /**
     * One pending copy or cut held for the clipboard row: the resource path and name, and flags
     * for copy versus move. At most one entry is held at a time, in the clipboardEntry field.
     */
    public static class ClipboardEntry
    {
        public String path;
        public String name;
        public boolean isCopy;
        public boolean isMove;

        public ClipboardEntry(String path, String name, boolean isCopy, boolean isMove)
        {
            this.path = path;
            this.name = name;
            this.isCopy = isCopy;
            this.isMove = isMove;
        }
    }

    /**
     * Starts a copy or move on the server. path is the source resource; nameArgs is the
     * destination folder. The destination URL is that folder with a file name appended. For
     * example, path ending in /a/report.txt, nameArgs /b and newName null gives source
     * .../a/report.txt and destination /b/report.txt. Nothing happens if either argument is null.
     */
    final void startCopyOrMove(String path, String nameArgs, String newName, boolean copy)
    {
        // Получить имя файла в dest
        // Оставить последнюю часть url после"/"

        if(path != null  &&  nameArgs != null)
        {
            FolderLinkHelper.FolderLinkBuilder mDestLib = new FolderLinkHelper.FolderLinkBuilder();
            mDestLib.parse(path);

                // Определить имя
            String name = (newName == null)? mDestLib.getLastName(true) : newName;

            FolderLinkHelper.FolderLinkBuilder mFromLib = new FolderLinkHelper.FolderLinkBuilder();
            mFromLib.parse(nameArgs);
                // Добавить имя файла к пути назначения
            mFromLib.append(name);

            // The source URL is taken from the parsed path and the destination from the folder
            // with the name appended; swapping these two would copy or move in the opposite
            // direction.
            String from = mDestLib.toUrl();
            String dest = mFromLib.toUrl();

            // Перейти к copy or move
            if(copy)
                new WebDavActions.CopyResourceTask(from, dest, sessionId, newTaskId()).execute();
            else
                new WebDavActions.MoveResourceTask(from, dest, sessionId, newTaskId()).execute();
        }
    }

    /**
     * Names of all listed items, files and directories alike, skipping null items and blank names.
     * An empty list yields an empty result, never null.
     */
    final ArrayList<String> getItemNames()
    {
        ArrayList<String> arr = new ArrayList<String>();

        if(items != null  &&  items.size() != 0)
        {
            WebDavItem resItem;
            for(int i = 0; i<items.size(); i++)
            {
                resItem = items.get(i);
                if(resItem != null  &&  !TextUtils2.isBlank(resItem.name))
                    arr.add(resItem.name);
            }
        }

        return arr;
    }

    /**
     * Collects only directory names, lower-cased, and leaves out the current-folder entry, so
     * "Docs" and "docs" become one member "docs". Files are not included.
     */
    final HashSet<String> getFileNameSet()
    {
        HashSet<String> set = new HashSet<String>();

        if(items != null  &&  items.size() > 0)
            for(int i = 0; i<items.size(); i++)
            {
                WebDavItem webDavItem = items.get(i);
                if(webDavItem != null  &&  webDavItem.isDirectory()  &&   !webDavItem.isCurrentDir())
                {
                    String name = webDavItem.name;
                    if(name != null  &&  name.length() > 0)
                        set.add(name.toLowerCase());
                }
            }

        return set;
    }

    /**
     * Re-lists a folder without a title argument.
     */
    private void reloadFolder(String path)
    {
        loadFolder(path, null);
    }

    /**
     * Starts a listing task for path. title is forwarded to the task; the item click handler
     * passes currentUrl as this argument.
     */
    private void loadFolder(String path, String title)
    {
        new WebDavActions.GetDirInfoTask(path, title, sessionId, newTaskId()).execute();
    }

    /**
     * Asks the server for the folder tree of pathList. Does nothing when the list is null or
     * empty, so refresh then leaves the screen unchanged.
     */
    private void loadPathList()
    {
        if(pathList != null  &&  pathList.size() != 0)
        {
            new WebDavActions.GetDirTreeTask(pathList, sessionId, newTaskId()).execute();
        }
    }

    /**
     * Converts raw entries into WebDavItems. Entries that are null or have no URL are dropped, and
     * defTitle is stored in every item. Any exception while building clears the result, so callers
     * get either a complete list or an empty one, never a partial one. An empty list is also
     * returned when tmpl is empty or path is null.
     */
    private ArrayList<WebDavItem> buildItems(ArrayList<RemoteFileList.RemoteFileEntry> tmpl, String path, String defTitle)
    {
        ArrayList<WebDavItem> arr = new ArrayList<WebDavItem>();

        if(tmpl != null  &&  tmpl.size() != 0)
        {
            if(path != null)
            {
                try
                {
                    HashSet<String> h = new HashSet<String>();
                    RemoteFileList.RemoteFileEntry templItem;
                    String url;
                    String name;
                    boolean isDir;
                    boolean isCurrentDir;
                    WebDavItem item;
                    for(int i = 0; i<tmpl.size(); i++)
                    {
                        templItem = tmpl.get(i);
                        if(templItem != null)
                        {
                            url = templItem.getUrl();
                            if(url != null)
                            {
                                name = templItem.name;
                                isDir = templItem.isDirectory();
                                isCurrentDir = false;

                                // Only the first entry can be the listed folder itself. It counts
                                // as current only when it is a directory and
                                // FolderLinkHelper.isSameFolder matches it with path; in that case
                                // it also gets its display name instead of the raw name.
                                if(isDir  &&  i == 0)
                                {
                                    // если url == path то это текущая папка
                                    isCurrentDir = FolderLinkHelper.isSameFolder(url, path);
                                    name = templItem.getDisplayName();
                                }

                                h.add(url);
                                item = new WebDavItem(url,
                                                              name,
                                                              isDir,
                                                              isCurrentDir,
                                                              defTitle,
                                                              templItem.getSize(),
                                                              templItem.getLastModified(),
                                                              templItem.getContentType());
                                arr.add(item);
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Drops entries already added, so a failure partway through does not show a
                    // half-built folder.
                    arr.clear();
                }
            }
        }

        return arr;
    }

    /**
     * Styles and wires the bound views. It runs from bindViews and returns at once if the activity
     * is no longer active. It creates the item listeners and the adapter, hides the optional rows,
     * and shows the header only when both rootUrl and currentUrl are known.
     */
    private void setupViews()
    {
        BaseActivity baseActivity = activity;
        if(!BaseActivity.isActive(baseActivity))
            return;

        final float textSize = FontSettingsPanel.getMessagesTextSize();
        TextScaler.setTypefaceRecursive(emptyTextView, baseActivity);
        TextScaler.setTextSize(emptyTextView, textSize);
        // Padding equals the text size in pixels, so the spacing scales with the user's message
        // font setting.
        int padding = (int) emptyTextView.getTextSize();
        titleLayout.setPadding(padding, padding, padding, padding);
        titleLayout.setBackground(null);

        if(pendingRowLayout != null)
            pendingRowLayout.setVisibility(View.GONE);
        if(clipboardRowLayout != null)
            clipboardRowLayout.setVisibility(View.GONE);
        if(contentLayout != null)
            contentLayout.setVisibility(View.GONE);
        if(emptyLayout != null)
            emptyLayout.setVisibility(View.GONE);

        if(emptyTextView != null  &&  titleLayout != null)
        {
            TextScaler.setTypefaceRecursive(emptyTextView, activity);
            TextScaler.setTextSize(emptyTextView, textSize);
            emptyTextView.setIncludeFontPadding(false);
            TextScaler.setDefaultPadding(emptyTextView, activity);
            int p = (int) emptyTextView.getTextSize();
            titleLayout.setPadding(p, p, p, p);
            titleLayout.setBackground(null);
        }

        if(titleView != null)
        {
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setText(title);
            TextScaler.setTypefaceRecursive(titleView, activity);
            float titleSize = (FontSettingsPanel.getContactUserNameSize()+FontSettingsPanel.getContactOrgNameSize())*0.5f;
            TextScaler.setTextSize(titleView, titleSize);
            titleView.setTextColor(Color.parseColor("#ffffff"));

            // The title opens the owner action menu only for owner type 2 with a positive owner
            // id; otherwise the title is plain text.
            if(ownerType == 2)
            {
                if(ownerId > 0)
                {
                    titleView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view)
                        {
                            //------ ACTION MENU -----
                            // Показать панель операций
                            BaseActivity.dismissPopup(actionPopup);
                            actionPopup = null;

                            // The cast assumes that owner type 2 elements from ElementFactory are
                            // UserContact instances.
                            UserContact ownerElement = (UserContact) ElementFactory.getElement(ownerId, ownerType);
                            boolean isCurrentUser = (ownerId == NetClient.getSessionRvsId());

                            int itemW = 0;
                            final ScrollView scroll = new ScrollView(activity);
                            scroll.setScrollbarFadingEnabled(false);
                            scroll.setFillViewport(true);
                            LinearLayout menuLay = new LinearLayout(activity);
                            menuLay.setOrientation(LinearLayout.VERTICAL);

                            View.OnClickListener menuListener = new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view) {

                                    if(view != null)
                                    {
                                        Object obj = view.getTag();
                                        if(obj != null  &&  (obj instanceof MenuModel.MenuEntry))
                                        {
                                            MenuModel.MenuEntry me = (MenuModel.MenuEntry) obj;

                                            Element element = me.element;

                                            // Menu entry id n opens section n + 2 through
                                            // performAction: entries 0 to 5 map to sections 2 to
                                            // 7.
                                            switch (me.id)
                                            {
                                                case 0:
                                                    performAction(2, null, null, null, element);
                                                    break;

                                                case 1:
                                                    performAction(3, null, null, null, element);
                                                    break;

                                                case 2:
                                                    performAction(4, null, null, null, element);
                                                    break;

                                                case 3:
                                                    performAction(5, null, null, null, element);
                                                    break;

                                                case 4:
                                                    performAction(6, null, null, null, element);
                                                    break;

                                                case 5:
                                                    performAction(7, null, null, null, element);
                                                    break;
                                            }
                                        }
                                    }

                                    actionPopup.dismiss();
                                }
                            };

                            MenuModel.MenuEntry me;
                            // пункт 5 у текущего пользователя идет первым
                            boolean firstAdded = false;

                            int iw;
                            // For the signed-in user, entry 5 goes at the top. firstAdded stops
                            // the fallback below from adding it a second time at the bottom.
                            if(isCurrentUser)
                            {
                                me = ElementTabsController.createMenuItem(5, ownerElement);
                                if(me != null)
                                {
                                    iw = ElementTabsController.addPopupItem(activity, menuLay, me, menuListener);
                                    if(iw > itemW)
                                        itemW = iw;
                                    firstAdded = true;
                                }
                            }

                            me = ElementTabsController.createMenuItem(0, ownerElement);
                            if(me != null)
                            {
                                iw = ElementTabsController.addPopupItem(activity, menuLay, me, menuListener);
                                if(iw > itemW)
                                    itemW = iw;
                            }

                            me = ElementTabsController.createMenuItem(1, ownerElement);
                            if(me != null)
                            {
                                iw = ElementTabsController.addPopupItem(activity, menuLay, me, menuListener);
                                if(iw > itemW)
                                    itemW = iw;
                            }

                            Element el = null;
                            me = ElementTabsController.createMenuItem(2, ownerElement);
                            if(me != null)
                            {
                                el = me.element;
                                iw = ElementTabsController.addPopupItem(activity, menuLay, me, menuListener);
                                if(iw > itemW)
                                    itemW = iw;
                            }

                            me = ElementTabsController.createMenuItem(3, ownerElement);
                            // Entry 3 is skipped when it points at the same element as entry 2, so
                            // one target is never listed twice.
                            if(me != null  &&  (el == null  ||  !el.equals(me.element)))
                            {
                                iw = ElementTabsController.addPopupItem(activity, menuLay, me, menuListener);
                                if(iw > itemW)
                                    itemW = iw;
                            }

                            me = ElementTabsController.createMenuItem(4, ownerElement);
                            if(me != null)
                            {
                                iw = ElementTabsController.addPopupItem(activity, menuLay, me, menuListener);
                                if(iw > itemW)
                                    itemW = iw;
                            }

                            // For other users, entry 5 is added last instead of first.
                            if(!firstAdded)
                            {
                                me = ElementTabsController.createMenuItem(5, ownerElement);
                                if(me != null)
                                {
                                    iw = ElementTabsController.addPopupItem(activity, menuLay, me, menuListener);
                                    if(iw > itemW)
                                        itemW = iw;
                                }
                            }

                            // Scroll view and menu share the widest measured entry width, so every
                            // entry lines up. For example, entries of 180, 240 and 200 px give a
                            // 240 px menu.
                            scroll.setLayoutParams(new LinearLayout.LayoutParams(itemW, ViewGroup.LayoutParams.WRAP_CONTENT));
                            menuLay.setLayoutParams(new LinearLayoutCompat.LayoutParams(itemW, ViewGroup.LayoutParams.MATCH_PARENT));
                            scroll.addView(menuLay);

                            actionPopup = new PopupWindow(activity);
                            actionPopup.setContentView(scroll);

                            Drawable backgroundDrawable = ImageUtils.loadDrawable(activity, R.color.colorPrimary);
                            actionPopup.setBackgroundDrawable(backgroundDrawable);

                            // A zero width means no entry was added, and WRAP_CONTENT is used
                            // rather than a zero-width popup.
                            int w = (itemW > 0) ? itemW : WindowManager.LayoutParams.WRAP_CONTENT;
                            actionPopup.setWidth(w);
                            actionPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                            actionPopup.setFocusable(true);
                            actionPopup.setClippingEnabled(false);
                            // Clears the field when the popup closes by any route, so the next tap
                            // starts from null.
                            actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
                            {
                                @Override
                                public void onDismiss()
                                {
                                    actionPopup = null;
                                }
                            });

                            scroll.forceLayout();

                            Rect anchorPos = new Rect();
                            titleView.getGlobalVisibleRect(anchorPos);
                            // Opens the popup directly under the title, at the left screen edge
                            // and at the title's global bottom coordinate.
                            int top = anchorPos.bottom;

                            actionPopup.showAtLocation(titleView, Gravity.TOP | Gravity.LEFT, 0, top);
                        }
                    });
                }
            }
        }

        if(uploadButton != null  &&  uploadLayout != null)
        {
            int pushPx = TextScaler.dpToPx(5, baseActivity);
            // Upload button side is 1.25 times the base image size minus 5 dp on each side. For
            // example, base 40 px and 5 dp = 10 px gives 50 - 20 = 30 px.
            float w = ImageUtils.getInstance().baseWidth*1.25f-pushPx*2;
            float h = ImageUtils.getInstance().baseHeight*1.25f-pushPx*2;
            TextScaler.setImageSize(uploadButton, (int) w, (int) h);
            uploadButton.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable scaledDrawable = ImageUtils.getDrawableByRef("@drawable;vmg_file_upload");
            uploadButton.setImageDrawable(scaledDrawable);
            uploadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    // The upload flow starts with a storage-access step in WebDavActions; the
                    // chosen file comes back later as a type 2 result handled by uploadFile.
                    WebDavActions.ensureStorageAccess(baseActivity);
                }
            });

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) uploadLayout.getLayoutParams();
            if(lp != null)
            {
                // Bottom margin of one base text height keeps the upload button clear of the
                // screen edge.
                lp.setMargins(0, 0, 0, TextScaler.getBaseTextPx(baseActivity));
                uploadLayout.setLayoutParams(lp);
            }
        }

        if(menuButton != null)
        {
            menuButton.setOnClickListener(new ShowMenuClickListener(this, baseActivity));
        }

        if(statusLayout != null)
            statusLayout.setVisibility(View.GONE);

        if(errorText != null  &&  errorLayout != null)
        {
            TextScaler.setTypefaceRecursive(errorText, activity);
            TextScaler.setTextSize(errorText, textSize);
            errorText.setIncludeFontPadding(false);
            TextScaler.setDefaultPadding(errorText, activity);
            int p = (int) errorText.getTextSize();
            errorLayout.setPadding(p, p, p, p);
            errorLayout.setBackground(null);
        }

        // Listener
        itemListener = new WebdavResAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(WebDavItem item)
            {
                if(item == null)
                    return;

                // Directories are opened in place after their scroll position is saved. Files
                // start a URL-info task, whose type 0 result handleMessage passes to
                // WebDavActions.handleResourceClick.
                if(item.isDirectory())
                {
                    // Stores the scroll position of the folder being left, so coming back to it
                    // restores the same rows.
                    clearScrollState();
                    // Перейти в папку
                    loadFolder(item.url, currentUrl);
                }
                else
                {
                    // Просмотр файла
                    new WebDavActions.GetUrlInfoTask(item.url,
                            newTaskId(),
                            null,
                            -1,
                            -1,
                            false).execute();
                }
            }
        };

        // Per-row menu handler shared by the adapter and the current-folder row.
        itemClickListener = new ItemContextMenuListener(this, baseActivity);

        // Files adapter
        if(fileList != null)
        {
            // With transcript mode off, the list does not jump to the bottom when new data
            // arrives, so restoreScroll controls the position.
            fileList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);	// Важно!
            fileList.setDivider(null);

            ListViewStyler.apply(fileList, baseActivity, true);

            // The preference decides whether rows show a second line with date and size; it is
            // read once, when the adapter is created.
            boolean showLowerRow = PrefsCache.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", false, true);

            fileAdapter = new WebdavResAdapter(baseActivity, items, itemListener, itemClickListener, showLowerRow);
            fileList.setAdapter(fileAdapter);
        }

        // Progress
        if(progressLayout != null  &&  progressImage != null)
        {
            progressLayout.setVisibility(View.GONE);
            BaseActivity.resetProgressImage(progressImage);
        }

        // Before any listing, the header is shown only when both URLs are known; otherwise the
        // status area with the default error text is shown.
        boolean hasItems = (rootUrl != null  &&  currentUrl != null);
        setErrorState(hasItems, null);
    }

    /**
     * Moves an open dropdown to follow menuButton after layout or configuration changes. It does
     * nothing when the dropdown is closed. Any exception is swallowed, so a failed move leaves the
     * popup where it was.
     */
    private void updatePopupPosition()
    {
        try
        {
            PopupWindow popupWindow = dropdownPopup;
            if(popupWindow != null  &&  popupWindow.isShowing())
            {
                if(menuButton == null)
                    return;

                Rect anchorPos = new Rect();
                menuButton.getGlobalVisibleRect(anchorPos);
                int top = anchorPos.bottom + popupYOffset;
                Point size = activity.getScreenSize();
                // Height falls back to the space below the anchor only when anchor bottom plus the
                // Y offset passes the screen height. For example, bottom 100, offset 50 and a
                // screen of 1920 gives a height of 50.
                int popupHeight = (size.y < top) ? size.y - anchorPos.bottom : popupYOffset;

                popupWindow.update(anchorPos.right - popupXOffset, anchorPos.bottom, WindowManager.LayoutParams.MATCH_PARENT, popupHeight);
            }
        }
        catch(Exception e)
        {}
    }

    /**
     * Orders timestamps with the larger value first: compareDates(200, 100) is -1, so 200 sorts
     * ahead of 100, and equal values return 0.
     */
    public static int compareDates(long l, long r)
    {
        if(l == r)
            return 0;
        else
        if(l > r)
            return -1;
        else
            return 1;
    }

    /**
     * Directories before files, then by name with String.compareTo, which is case-sensitive. Null
     * items sort after all non-null items.
     */
    public static final class NameAscComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem l, WebDavItem r)
        {
            if(l == null  &&  r == null)
                return 0;
            else
            if(r == null)
                return -1;
            else
            if(l == null)
                return 1;
            else        // оба объекта != null
            {
                // папки всегда выше
                if(l.isDirectory()  &&  !r.isDirectory())
                    return -1;
                else
                if(r.isDirectory()  &&  !l.isDirectory())
                    return 1;

                // Assumes both names are non-null; buildItems copies names from the raw entries
                // without checking them.
                return l.name.compareTo(r.name);
            }
        }
    }

    /**
     * Reverses NameAscComparator completely, so files come before directories and names run from Z
     * to A; null items still sort last.
     */
    public static final class NameDescComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem l, WebDavItem r)
        {
            if(l == null  &&  r == null)
                return 0;
            else
            if(r == null)
                return -1;
            else
            if(l == null)
                return 1;
            else        // оба объекта != null
            {
                // папки всегда ниже
                if(l.isDirectory()  &&  !r.isDirectory())
                    return 1;
                else
                if(r.isDirectory()  &&  !l.isDirectory())
                    return -1;

                return -l.name.compareTo(r.name);
            }
        }
    }

    /**
     * Directories first, sorted by name, then files by ascending size. For example, folder A,
     * b.txt of size 10 and c.txt of size 5 sort as A, c.txt, b.txt.
     */
    public static final class SizeAscComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem l, WebDavItem r)
        {
            if(l == null  &&  r == null)
                return 0;
            else
            if(r == null)
                return -1;
            else
            if(l == null)
                return 1;
            else        // оба объекта != null
            {
                // папки всегда выше
                if(l.isDirectory()  &&  !r.isDirectory())
                    return -1;
                else
                if(r.isDirectory()  &&  !l.isDirectory())
                    return 1;
                else
                if(l.isDirectory()  &&  r.isDirectory())
                    return l.name.compareTo(r.name);

                // The sign of the size difference gives the order; equal sizes return 0 and keep
                // their relative order, since Collections.sort is stable.
                return (l.size - r.size);
            }
        }
    }

    /**
     * Same layout as SizeAscComparator, with directories still first and sorted by name ascending;
     * only the file sizes are reversed, largest first.
     */
    public static final class SizeDescComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem l, WebDavItem r)
        {
            if(l == null  &&  r == null)
                return 0;
            else
            if(r == null)
                return -1;
            else
            if(l == null)
                return 1;
            else        // оба объекта != null
            {
                // папки всегда выше
                if(l.isDirectory()  &&  !r.isDirectory())
                    return -1;
                else
                if(r.isDirectory()  &&  !l.isDirectory())
                    return 1;
                else
                if(l.isDirectory()  &&  r.isDirectory())
                    return l.name.compareTo(r.name);

                return -(l.size - r.size);
            }
        }
    }

    /**
     * Directories first, then compareDates order within each group, so a larger date value is
     * placed earlier.
     */
    public static final class DateAscComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem l, WebDavItem r)
        {
            if(l == null  &&  r == null)
                return 0;
            else
            if(r == null)
                return -1;
            else
            if(l == null)
                return 1;
            else        // оба объекта != null
            {
                // папки всегда выше
                if(l.isDirectory()  &&  !r.isDirectory())
                    return -1;
                else
                if(r.isDirectory()  &&  !l.isDirectory())
                    return 1;

                // Dates are compared even between two directories, unlike the size comparators,
                // which compare directories by name.
                return compareDates(l.date,  r.date);
            }
        }
    }

    /**
     * Puts directories after files and reverses compareDates, so a smaller date value comes first.
     * Null items still sort last.
     */
    public static final class DateDescComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem l, WebDavItem r)
        {

            if(l == null  &&  r == null)
                return 0;
            else
            if(r == null)
                return -1;
            else
            if(l == null)
                return 1;
            else        // оба объекта != null
            {
                // папки всегда ниже
                if(l.isDirectory()  &&  !r.isDirectory())
                    return 1;
                else
                if(r.isDirectory()  &&  !l.isDirectory())
                    return -1;

                return -compareDates(l.date,  r.date);
            }
        }
    }

    /**
     * Switches the browser to another folder set: it stores the new title, root, current URL,
     * history and key, then drops the session and starts a folder-tree load. pathList is also the
     * list that a later refresh may request.
     */
    private void setFolder(String title,
                           String rootUrl,
                           String curUrl,
                           Stack<String> history,
                           String pathKey,
                           ArrayList<String> pathList)
    {
        this.title = title;
        this.rootUrl = rootUrl;
        this.currentUrl = curUrl;
        this.pathHistory = history;
        if(pathHistory == null  ||  pathHistory.size() == 0)
            pathHistory = new Stack<String>();
        this.currentPathKey = pathKey;
        this.pathList = pathList;

        if(titleView != null)
            titleView.setText(title);

        // Clearing sessionId and listLoaded makes the next listing result set them again for the
        // new folder set.
        this.sessionId = -1;
        listLoaded = false;
        loadPathList();
    }

    /**
     * Turns a successful listing into screen state. The items are built on the calling thread and
     * the UI changes run through BaseActivity.runOnUi. url is not used here; def becomes each
     * item's title.
     */
    private void applyItems(final ArrayList<RemoteFileList.RemoteFileEntry> result, String curUrl, String url, String def)
    {
        final  ArrayList<WebDavItem> resList = buildItems(result, curUrl, def);
        // goodResult also counts the current-folder entry, so a folder holding nothing but itself
        // still counts as good and shows an empty content list.
        final boolean goodResult = (resList != null  &&  resList.size() > 0);

        // Вызвать в UI потоке
        BaseActivity.runOnUi(activity, new Runnable() {

            @Override
            public void run()
            {
                WebDavItem webDavItem;
                WebDavItem pendingItem = null;

                // The previous listing is cleared before the new one is added, so the adapter
                // never mixes two folders.
                items.clear();

                if(goodResult)
                {
                    // текущая папка показывается отдельной строкой
                    webDavItem = resList.get(0);
                    // The leading current-folder entry is moved to the separate pending row
                    // instead of the list.
                    if(webDavItem != null  &&  webDavItem.isCurrentDir())
                    {
                        pendingItem = webDavItem;
                        resList.remove(pendingItem);
                    }
                }

                // Every new listing is sorted by name ascending, which also resets sortMode to 0.
                sortItems(resList, 0);
                items.addAll(resList);

                if(fileAdapter != null)
                    fileAdapter.notifyDataSetChanged();

                // Обновить webDavItem
                if(pendingItem != null  &&  isInFolder(pendingItem.url, currentPathKey))
                {
                    // The current-folder row gets a readable name. Without an owner,
                    // FeatureFlags.getDisplayName derives it from the decoded URL; with an owner,
                    // the folder title from FolderLinkBuilder is used.
                    String decPath = LinkNormalizer.normalize(TextUtils2.decode(curUrl));

                    String name;
                    if(ownerId <= 0  ||  ownerType <= 0)
                        name = FeatureFlags.getDisplayName(decPath);
                    else
                    {
                        FolderLinkHelper.FolderLinkBuilder mFolder = new FolderLinkHelper.FolderLinkBuilder();
                        mFolder.parse(decPath);
                        name = mFolder.getTitle();
                    }
                    pendingItem.name = name;
                }
                else     // Убрать webDavItem если нет корня
                    pendingItem = null;

                updatePendingRow(pendingItem);
                updateClipboardRow(clipboardEntry);

                if(goodResult)
                    currentUrl = curUrl;

                // count is the file and folder count without the current-folder entry, so
                // emptyLayout is finally shown by setEmptyState when that count is 0.
                int count = resList.size();
                boolean hasItems = (count > 0);
                // These two lines depend on goodResult; setEmptyState below then sets emptyLayout
                // again from hasItems, and that later call decides its final visibility.
                emptyLayout.setVisibility(goodResult? View.GONE : View.VISIBLE);
                contentLayout.setVisibility(goodResult? View.VISIBLE : View.GONE);

                if(goodResult)
                {
                    // Восстановить позицию
                    FolderLinkHelper.FolderLinkBuilder mFolderLinkLib = new FolderLinkHelper.FolderLinkBuilder();
                    mFolderLinkLib.parse(TextUtils2.decode(currentUrl));
                    // Looks up a saved scroll state under the same key that rememberScroll used
                    // when leaving this folder.
                    ScrollState state = scrollStates.get(mFolderLinkLib.getKey());

                    if(state != null)
                    {
                        int i = state.position;
                        int o = state.offset;
                        // A saved position past the end is clamped to the last row with zero
                        // offset. For example, position 12 in a folder now holding 5 items becomes
                        // position 4, offset 0.
                        if(i > 0  &&  i >= items.size())
                        {
                            i = items.size() - 1;
                            o = 0;
                        }

                        restoreScroll(i, o);
                        // The state is removed after use, so a later reload of the same folder
                        // starts at the top unless a position is saved again.
                        scrollStates.remove(mFolderLinkLib.getKey());
                    }
                    else
                        restoreScroll(0, 0);
                }

                // Keeps the header visible on a good listing and puts the given message in the
                // error text otherwise.
                setErrorState(goodResult, "Файлов нет");
                setEmptyState(hasItems, "Файлов нет");
            }
        });
    }

    /**
     * Rebuilds the clipboard row from scratch each time it is visible, or hides it when the entry
     * is null. Tapping anywhere in the row runs ClipboardRowListener for the entry; the close
     * button clears the clipboard.
     */
    final void updateClipboardRow(ClipboardEntry clipboardEntry)
    {
        boolean visible = (clipboardEntry != null);

        if(clipboardRowLayout == null)
            return;

        if(visible)
        {
            // Old views are removed before inflating, so repeated calls from onResume do not stack
            // rows.
            clipboardRowLayout.removeAllViews();
            View rowView = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, (ViewGroup) null);
            clipboardRowLayout.addView(rowView);

            // One listener is shared by every part of the row, so a tap anywhere in the row except
            // the close button starts the same action.
            View.OnClickListener itemListener = new ClipboardRowListener(this, clipboardEntry);
            LinearLayout ll = rowView.findViewById(R.id.oneWebdavResContentLayout);
            ll.setBackgroundColor(ImageUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorSearchPanel));
            ll.setGravity(Gravity.CENTER_VERTICAL);

            View actionLayout = rowView.findViewById(R.id.oneWebdavResActionTextLayout);
            actionLayout.setVisibility(View.VISIBLE);

            TextView actionLabel = rowView.findViewById(R.id.oneWebdavResActionTextView);
            TextScaler.setTypefaceRecursive(actionLabel, activity);
            float cts = FontSettingsPanel.getContactOrgNameSize();
            TextScaler.setTextSize(actionLabel, cts);
            actionLabel.setTextColor(Color.parseColor("#FFFFFF"));
            actionLabel.setSingleLine(true);
            actionLabel.setEllipsize(TextUtils.TruncateAt.END);
            actionLabel.setText(TextUtils2.decode(this.clipboardEntry.name));
            actionLabel.setOnClickListener(itemListener);

            LinearLayout captionLayout = rowView.findViewById(R.id.oneWebdavResCaptionLayout);
            captionLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 0;
            captionLayout.setLayoutParams(lp);
            captionLayout.setPadding(0, 0, TextScaler.dpToPx(10, activity), 0);
            captionLayout.setOnClickListener(itemListener);

            View imageView = rowView.findViewById(R.id.oneWebdavResImageView);
            // The row icon and the caption text further down are both chosen by isMove.
            Drawable sd = ImageUtils.getDrawableByRef(clipboardEntry.isMove ? "@drawable;vmg_copy_icon" : "@drawable;vmg_paste_icon");
            ((ImageView) imageView).setImageDrawable(sd);
            imageView.setOnClickListener(itemListener);

            View imageLayout = rowView.findViewById(R.id.oneWebdavResImageRelativeLay);
            imageLayout.setOnClickListener(itemListener);

            View textLayout = rowView.findViewById(R.id.oneWebdavResTextLayout);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 0;
            textLayout.setLayoutParams(lp);
            textLayout.setOnClickListener(itemListener);

            View textParentLayout = rowView.findViewById(R.id.oneWebdavResTextParentLayout);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 0;
            textParentLayout.setLayoutParams(lp);
            textParentLayout.setOnClickListener(itemListener);

            View textTotalParentLayout = rowView.findViewById(R.id.oneWebdavResTextTotalParentLayout);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 0;
            textTotalParentLayout.setLayoutParams(lp);
            textTotalParentLayout.setOnClickListener(itemListener);

            // Специальные кнопки

            RelativeLayout menuTopBtnLayout = rowView.findViewById(R.id.oneWebdavResMenuBtnLayout);
            ImageView menuTopBtn = rowView.findViewById(R.id.oneWebdavResMenuBtn);

            // Листенер кнопки закрытия строки
            View.OnClickListener btnListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Closing the row drops the pending clipboard operation, not only the view.
                    WebdavBrowser.this.clipboardEntry = null;
                    updateClipboardRow(WebdavBrowser.this.clipboardEntry);
                }
            };

            Drawable d = ImageUtils.getDrawableByRef("@drawable;vmg_copy_cut_close_icon_scale=2.5f");
            menuTopBtn.setImageDrawable(d);
            menuTopBtn.setOnClickListener(btnListener);
            menuTopBtnLayout.setOnClickListener(btnListener);

            TextView captionTextView = (rowView.findViewById(R.id.oneWebdavResCaptionTextView));
            TextScaler.setTypefaceRecursive(captionTextView, activity);
            float cns = FontSettingsPanel.getContactUserNameSize();
            TextScaler.setTextSize(captionTextView, cns);
            captionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            captionTextView.setTypeface(captionTextView.getTypeface(), Typeface.BOLD);
            captionTextView.setSingleLine(true);
            captionTextView.setEllipsize(TextUtils.TruncateAt.END);
            captionTextView.setText(this.clipboardEntry.isMove ? "Копировать" : "Вставить");
        }
        // Visibility is set after the contents are built, so the row never appears half-filled.
        clipboardRowLayout.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the current-folder entry in its own row, above the list, using the adapter's own
     * holder and bind logic so it looks like a list row. A null item hides the row.
     */
    private void updatePendingRow(WebDavItem pendingItem)
    {
        boolean visible = (pendingItem != null);

        if(pendingRowLayout == null)
            return;

        if(visible)
        {
            pendingRowLayout.removeAllViews();
            View rowView = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, (ViewGroup) null);
            pendingRowLayout.addView(rowView);

            WebdavResAdapter.ViewHolder h = WebdavResAdapter.createHolder(rowView);
            // Bound with the same two listeners as the adapter rows, so taps on this row behave
            // the same way as taps in the list.
            WebdavResAdapter.bind(activity, pendingItem, h, 0, 0, null, itemListener, itemClickListener, false);
        }

        pendingRowLayout.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    /**
     * Re-sorts the displayed items in a new mode, optionally jumping to the top. It sorts a copy
     * and then swaps the contents while holding the lock on items, so the list is replaced in one
     * step.
     */
    final void resortItems(int newMode, boolean topIndex)
    {
        if(items != null)
        {
            // скопировть массив со служебными, отсортировать все, обновить массив
            synchronized(items)
            {
                ArrayList<WebDavItem> arr = new ArrayList<WebDavItem>();
                arr.addAll(items);
                sortItems(arr, newMode);

                items.clear();
                items.addAll(arr);
                if(fileAdapter != null)
                    fileAdapter.notifyDataSetChanged();
                if(topIndex)
                    if(fileList != null)
                        fileList.setSelection(0);
            }
        }
    }

    /**
     * Sets sortMode before the empty check, so even an empty folder remembers the chosen mode.
     * Codes: 1 name descending, 2 size ascending, 3 size descending, 4 date ascending, 5 date
     * descending; 0 and any unknown code sort by name ascending.
     */
    private void sortItems(ArrayList<WebDavItem> arr, int newMode)
    {
        sortMode = newMode;

        if(arr == null  ||  arr.size() == 0)
            return;

        // разные сравнения
        switch(newMode)
        {
            case 1:
                Collections.sort(arr, new NameDescComparator());
                break;

            case 2:
                Collections.sort(arr, new SizeAscComparator());
                break;

            case 3:
                Collections.sort(arr, new SizeDescComparator());
                break;

            case 4:
                Collections.sort(arr, new DateAscComparator());
                break;

            case 5:
                Collections.sort(arr, new DateDescComparator());
                break;

            default:	// и для 0 (по имени)
                Collections.sort(arr, new NameAscComparator());
        }
    }

    /**
     * Adds a menu view built by MenuModel and returns its measured width, so callers can size a
     * popup to the widest entry. It returns 0 when the container or entry is null or no view was
     * created.
     */
    public int addMenuItem(Context context, LinearLayout ll, MenuModel.MenuEntry me, View.OnClickListener listener, MenuModel.MenuItemHandler handler, int colorIndex)
    {
        if(ll == null  ||  me == null)
            return 0;

        View tv = MenuModel.createView(context, me, listener, handler, colorIndex, me.enabled, me.data, me.iconRef);
        if(tv == null)
            return 0;

        ll.addView(tv);

        tv.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int iw = tv.getMeasuredWidth();

        return iw;
    }

    /**
     * Switches to the file section whatDo (2 to 7 from the title menu) for the owner or for a
     * given element. The ActionBar mode is updated first, even when the rest is skipped. Then a
     * path list is built for the target, a folder is chosen, and setFolder reloads.
     */
    public void performAction(int whatDo, String path, String curPath,
                              String folderName, Element element)
    {
        if(whatDo < 0)
            return;

        //----- ActionBar update -----

        if(activity != null)
        {
            // Only these two host activity types expose a controller; any other host skips the
            // ActionBar update.
            ElementTabsController controller = null;

            if(activity instanceof OtherUserActivity)
                controller = ((OtherUserActivity) activity).representationController;
            else
            if(activity instanceof OneElementActivity)
                controller = ((OneElementActivity) activity).elementController;

            if(controller !=null )
                controller.setPublicFilesFolderMode(whatDo);
        }

        //----- Local obj -----
        if(currentSection == whatDo)
            return;

        // Only owner type 2 can switch sections; for other owners only the ActionBar mode changes.
        if(ownerType != 2)
            return;

        // Section 2 is not opened for the signed-in user's own profile.
        if(ownerId == NetClient.getSessionRvsId()  &&  whatDo == 2)
            return;

        int type = ownerType;
        int id = ownerId;

        // A given element replaces the owner as the target, for example a department section
        // chosen from the menu.
        if(element != null)
        {
            id = element.getId();
            type = element.getType();
        }

        if(curPath == null)
            curPath = path;

        // Path list for the target id, type and section, built by OtherUserPublicFilesFragment; it
        // feeds setFolder and the later folder-tree load.
        ArrayList<String> pathList = OtherUserPublicFilesFragment.buildPathList(id, type, whatDo);

        String folderUrl;
        String curUrl;

        if(path == null  &&  pathList != null  &&  pathList.size() > 0)
        {
            // взять последний путь из списка
            folderUrl = pathList.get(pathList.size() - 1);
            curUrl = folderUrl;
        }
        else
        {
            folderUrl = path;
            curUrl = curPath;
        }

        // The folder key used by isInFolder defaults to the folder URL when no folder name is
        // given.
        String pathKey = (folderName == null) ? folderUrl : folderName;

        String title = OtherUserPublicFilesFragment.describeElement(id, type, whatDo);

        // A null history makes setFolder start an empty back stack, so Back does not return into
        // the previous section.
        setFolder(title, folderUrl, curUrl, null, pathKey, pathList);
        // Section and target are recorded only after setFolder, so an early return above leaves
        // the old ones in place.
        currentSection = whatDo;
        lastOwnerId = id;
        lastOwnerType = type;
    }

    // --------------- Messages

    public boolean handleMessage(Message msg)
    {
        // Returns true when the message was consumed, including when an error toast was shown.
        boolean res = false;
        switch(msg.what)
        {
            // Task results and credential requests. A message is used only if its id is in
            // pendingRequests; the id is removed before acting, so each result is handled at most
            // once.
            case 157:
                {
                    // With nothing pending, for example after cancelAll or onDestroy, all late
                    // results are passed on unhandled.
                    if(pendingRequests.size() == 0)
                        return false;

                    String title = null;
                    String error = null;

                    final Object obj = msg.obj;
                    // A credential request carries its id in statusText; a result carries it in
                    // title.
                    if(obj != null  &&  (obj instanceof WebDavActions.TaskResult  ||  obj instanceof WebDavActions.TaskParams))
                    {
                        boolean isParams = (obj instanceof WebDavActions.TaskParams);

                        // Сначала проверить, что title
                        // является допустимым.
                        // Если нет, выйти.
                        if(isParams)
                            title = ((WebDavActions.TaskParams) obj).statusText;
                        else
                            title = ((WebDavActions.TaskResult) obj).title;

                        // A foreign id returns false, which leaves the message for other handlers.
                        if(title != null  &&  pendingRequests.contains(title))
                        {
                            pendingRequests.remove(title);

                            if(isParams)
                            {
                                WebdavCredentialsDialog.showWebdavCredentialsDialog(activity, new WebdavCredentialsDialog.CredentialsCallback() {
                                    @Override
                                    public void onResult(int whichButton, String login, String password) {

                                        // Only button 0 with both fields filled registers new
                                        // credentials and retries; any other choice ends the
                                        // request, whose id is already removed.
                                        if(whichButton  ==  0 && !TextUtils2.isBlank(login) && !TextUtils2.isBlank(password)) {
                                            FeatureFlags.ServerConfig cfg = new FeatureFlags.ServerConfig("", "webdav", login, password);
                                            FeatureFlags.addServerConfig(cfg);

                                            // The retry gets a fresh id from newTaskId, so its
                                            // result passes the pendingRequests check.
                                            app.ui.BaseTask validateTask = WebDavActions.createTask((WebDavActions.TaskParams) obj, newTaskId());
                                            if(validateTask != null)
                                                validateTask.execute();
                                        }
                                    }
                                });

                                return true;
                            }
                            else
                            {
                                WebDavActions.TaskResult tr = (WebDavActions.TaskResult) obj;
                                int errorCode = tr.errorCode;

                                // Each result type is an operation code: 1 and 6 listings, 0
                                // opening a resource, 2 a chosen upload file, 3 upload done, 4
                                // folder created, 5 a downloaded file, 7 delete, 8 rename, 9 copy,
                                // 10 move.
                                if(errorCode == 0)
                                {
                                    // Результат хороший
                                    switch(tr.type)
                                    {
                                        // A listing without items falls through to the shared
                                        // error toast.
                                        case 1:
                                        case 6:
                                            if(tr.items == null)
                                                error = "Не удалось получить содержимое папки";
                                            else
                                            {
                                                // The first accepted listing after a reset fixes
                                                // sessionId from the result and resolves
                                                // currentPathKey against that server.
                                                if(!listLoaded)
                                                {
                                                    listLoaded = true;
                                                    sessionId = tr.serverIndex;
                                                    currentPathKey = FeatureFlags.resolveUrl(currentPathKey, sessionId);
                                                }

                                                // Only type 1 listings add to the back stack; type 6
                                                // listings leave it unchanged.
                                                if(tr.type == 1)
                                                {
                                                    if(tr.subtitle != null)
                                                        pathHistory.push(tr.subtitle);
                                                }

                                                FeatureFlags.ServerConfig serverConfig = FeatureFlags.getServerConfig(sessionId);
                                                // Root URL of this server, passed as each item's
                                                // title; it is null when no config exists for
                                                // sessionId, since error is still null on this path.
                                                String rootUrl = (serverConfig != null) ? serverConfig.getRootUrl() : error;
                                                String curUrl = FeatureFlags.resolveUrl(tr.url, sessionId);
                                                applyItems(tr.items, curUrl, tr.url, rootUrl);

                                                return true;
                                            }
                                        break;

                                        // Opening a resource is handed to WebDavActions, which
                                        // gets new task ids through the supplier.
                                        case 0:
                                            return WebDavActions.handleResourceClick(tr, activity, new WebDavActions.PathSupplier() {
                                                @Override
                                                public String getCurrentPath() {
                                                    return newTaskId();
                                                }
                                            });

                                        // The file picked by the upload button arrives here and
                                        // goes through the duplicate check in uploadFile.
                                        case 2:
                                            uploadFile(tr.fileUri);
                                            break;

                                        // Each change that succeeds is followed by a reload of
                                        // currentUrl, so the list shows the new server state.
                                        case 3:
                                            NotificationDispatcher.dispatch(tr.tag);
                                            Toast.makeText(activity, "Файл успешно загружен", Toast.LENGTH_LONG).show();
                                            reloadFolder(currentUrl);
                                            break;

                                        case 4:
                                            Toast.makeText(activity, "Папка успешно создана", Toast.LENGTH_LONG).show();
                                            reloadFolder(currentUrl);
                                            break;

                                        // A finished download is opened by WebDavActions, and its
                                        // return value becomes this method's result.
                                        case 5:
                                            return WebDavActions.openDownloadedFile(tr, activity, true);

                                        case 7:
                                            title = tr.isDirectory? "Папка успешно удалена" : "Файл успешно удален";
                                            Toast.makeText(activity, title, Toast.LENGTH_LONG).show();
                                            reloadFolder(currentUrl);
                                            break;

                                        case 8:
                                            Toast.makeText(activity, "Ресурс успешно переименован", Toast.LENGTH_LONG).show();
                                            reloadFolder(currentUrl);
                                            break;

                                        case 9:
                                            Toast.makeText(activity, "Скопировано", Toast.LENGTH_LONG).show();
                                            reloadFolder(currentUrl);
                                            break;

                                        // A completed move empties the clipboard and hides its
                                        // row; copy results keep the entry in place.
                                        case 10:
                                            Toast.makeText(activity, "Перемещено", Toast.LENGTH_LONG).show();
                                            clipboardEntry = null;
                                            updateClipboardRow(null);
                                            reloadFolder(currentUrl);
                                            break;
                                    }
                                }
                                else
                                {
                                    // The server's own text is preferred; otherwise a text is
                                    // looked up from the error code.
                                    error = tr.errorText;
                                    if(error == null)
                                        error = WebDavActions.getErrorText(errorCode);
                                }
                            }
                        }
                        else
                            return false;
                    }
                    else
                        error = "Ошибка операции с публичными файлами";

                    // Any error collected above, including a message object of the wrong type, is
                    // shown as a long toast.
                    if(error != null)
                    {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        res = true;
                    }
                }
               break;

            // Progress updates for a pending task, keyed by the URL string in obj. arg2 equal to 0
            // shows the spinner and any other value hides it.
            case 21:
                {
                    String url = null;
                    Object obj = msg.obj;
                    if(obj != null  &&  (obj instanceof String))
                    {
                        url = (String) obj;
                        if(pendingRequests.contains(url))
                        {
                            // The message is consumed only when its URL is pending; other progress
                            // messages are left for other handlers.
                            setProgressVisible((msg.arg2 == 0));
                            return true;
                        }
                    }
                }
                break;
        }

        return res;
    }

    /**
     * Called after layout changes so that an open dropdown follows its anchor.
     */
    public void onLayoutChanged()
    {
        updatePopupPosition();
    }

    /**
     * Uploads a chosen file into currentUrl. When a file of the same name is already listed, the
     * user is asked first and the upload starts only on the overwrite button. Problems found
     * before any task starts are logged and shown as a toast.
     */
    public void uploadFile(Uri uri)
    {
        String err = null;
        AppLog.log(AC, "doOnFileUpload>");

        if(uri == null)
            err = "Не выбран файл для загрузки";
        else
        {
            final String curUrl = currentUrl;
            AppLog.log(AC, "doOnFileUpload> curUrl = "+curUrl);
            String fileName = WebDavActions.getFileNameFromUri(uri);

            // check is the file name with all slashes removed; it is the name used in the target
            // path, so a name cannot add folders.
            String check = fileName;
            try
            {
                check = fileName.replace("/", "");
            }
            catch(Exception e)
            {}

            if(TextUtils2.isBlank(fileName) || TextUtils2.isBlank(check))
                err = "Не задано имя файла для загрузки";
            else
            {
                // проверить что такой файл отсутствует в items
                boolean fileAlreadyExists = false;
                if(items != null)
                {
                    for(int i = 0; i < items.size(); i++)
                    {
                        WebDavItem it = items.get(i);
                        if(it != null  &&  !it.isDirectory())
                        {
                            // Both the raw and the stripped name are matched against files only,
                            // so a folder with the same name does not trigger the prompt.
                            if(fileName.equals(it.name)  ||  check.equals(it.name))
                                fileAlreadyExists = true;
                        }
                        if(fileAlreadyExists)
                            break;
                    }
                }

                AppLog.log(AC, "doOnFileUpload> fileAlreadyExists "+String.valueOf(fileAlreadyExists));

                // Joins folder and name with exactly one slash. For example, "/files/dir" and
                // "a.txt" give "/files/dir/a.txt", and "/files/dir/" gives the same result.
                final String filePath = String.format("%s%s", curUrl, (!curUrl.endsWith("/")? String.format("/%s", check) : check));

                AppLog.log(AC, String.format("doOnFileUpload> filePath=%s uri=%s", filePath, uri.toString()));
                if(fileAlreadyExists)
                {
                    // Спросить пользователя что делать
                    String title = "Общие файлы";
                    String message = "Файл с таким именем уже существует. Перезаписать его?";

                    // The overwrite button id; the listener below uploads only when this id is
                    // chosen, so any other choice cancels.
                    int defaultButtonId = 2;
                    final ComplaintDialogButton cb =
                            new ComplaintDialogButton(title, message, defaultButtonId, -1);

                    ComplaintDialogButton.ChoiceListener listener = new ComplaintDialogButton.ChoiceListener()
                    {
                        @Override
                        public void onChoiceSelected(ComplaintDialogButton cb, int id)
                        {
                            if(id == defaultButtonId)
                                //  Перезаписать
                                new WebDavActions.UploadFileTask(filePath, uri, sessionId, fileName, activity.getUploadContext(), newTaskId()).execute();
                        }
                    };

                    DialogActivity.showDialog(activity, cb, listener, false);
                }
                else
                    // Начать загрузку файла
                    new WebDavActions.UploadFileTask(filePath, uri, sessionId, fileName, activity.getUploadContext(), newTaskId()).execute();
            }
        }

        if(err != null)
        {
            AppLog.log(AC, "doOnFileUpload>"+err);
            Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forgets all pending task ids, so their results are ignored when they arrive, and hides the
     * spinner. It first stores the current scroll position through clearScrollState.
     */
    public void cancelAll()
    {
        clearScrollState();
        pendingRequests.clear();
        setProgressVisible(false);
    }

    /**
     * Reloads from scratch: the session is reset so the next listing sets it again.
     */
    public void refresh()
    {
        sessionId = -1;
        listLoaded = false;
        boolean needReload = true;
        // On the first call only, a missing currentUrl means the folder tree is loaded instead,
        // which needs a non-empty pathList.
        if(firstLoad)
        {   // Сначала получить root folder
            firstLoad = false;
            needReload = (currentUrl != null);
        }

        if(needReload)
            reloadFolder(currentUrl);
        else
            loadPathList();
    }

    public void onDataChanged()
    {}

    /**
     * Only stores state; no views are touched and nothing is loaded until bindViews and onStart. A
     * null or empty history becomes a fresh stack.
     */
    public WebdavBrowser(BaseActivity activity,
                         String title,
                         String rootUrl,
                         String curUrl,
                         Stack<String> history,
                         String pathKey,
                         ArrayList<String> pathList,
                         int ownerId,
                         int ownerType,
                         int section
    )
    {
        this.activity = activity;
        this.title = title;
        this.rootUrl = rootUrl;
        this.currentUrl = curUrl;
        this.pathHistory = history;
        if(pathHistory == null  ||  pathHistory.size() == 0)
            pathHistory = new Stack<String>();
        this.currentPathKey = pathKey;
        this.pathList = pathList;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.currentSection = section;
    }

    /**
     * Makes an id from this object's toString and the current time in milliseconds and records it
     * as pending, so the task's result passes the check in handleMessage.
     */
    public String newTaskId()
    {
        // получить новый id для новой задачи и
        // внести его в список

        final String id = String.format("%s_%s", this.toString(), String.valueOf(System.currentTimeMillis()));
        pendingRequests.add(id);

        return id;
    }

    // -------- Navigation state helpers --------

    public ScrollState captureScrollState()
    {
        // Returns null when there is no list or no visible row; rememberScroll stores that null,
        // and applyItems then treats it like no saved state.
        if(fileList == null)
            return null;

        int position = fileList.getFirstVisiblePosition();
        View child = fileList.getChildAt(0);
        if(child != null)
        {
            // The top of the first visible row in pixels; it is negative when that row is partly
            // scrolled off.
            int offset = child.getTop();
            return new ScrollState(position, offset);
        }

        return null;
    }

    /**
     * Builds one menu entry by id, with its title, icon, enabled flag and target element. An entry
     * left with an empty title returns null, which is how conditional entries such as another
     * user's or a department's files are left out.
     */
    public MenuModel.MenuEntry buildMenuItem(int menuId)
    {
        String title = "";
        String iconRef = null;
        Element ownerElement = null;
        boolean enabled = false;

        switch(menuId)
        {
            case 0:
                title = TextUtils2.getStringFromContext(activity, R.string.action_webdav_upload_file);
            break;
            case 1:
                title = TextUtils2.getStringFromContext(activity, R.string.action_webdav_create_folder);
                enabled = true;
            break;
            case 2:
                title = TextUtils2.getStringFromContext(activity, R.string.action_webdav_show_all_downloads);
                enabled = true;
                break;
            case 3:
                // Entries 3 to 5 appear only on another user's profile, so owner type 2 whose id
                // is not the signed-in user's.
                if(ownerType == 2  &&  ownerId !=NetClient.getSessionRvsId())
                {
                    ownerElement = ElementFactory.getElement(ownerId, ownerType);
                    title = String.format("Общие файлы с \"%s\"", ElementTabsController.getElementTitle(ownerElement));
                }
                break;
            case 4:
                if(ownerType == 2  &&  ownerId !=NetClient.getSessionRvsId())
                {
                    ownerElement = ElementFactory.getElement(ownerId, ownerType);
                    title = String.format("Файлы \"%s\"", ElementTabsController.getElementTitle(ownerElement));
                }
                break;
            case 5:
                if(ownerType == 2  &&  ownerId !=NetClient.getSessionRvsId())
                {
                    UserContact userContact = (UserContact) ElementFactory.getElement(ownerId, ownerType);
                    if(userContact != null)
                    {
                        Element section = userContact.mainSection;
                        // A department entry is offered only when the element can be opened by
                        // BaseActivity.isElementAvailable.
                        if(section != null  &&  BaseActivity.isElementAvailable(section.getId(), section.getType()))
                        {
                            ownerElement = section;
                            title = String.format("Файлы отдела \"%s\"", section.getDefaultTitle());
                        }
                    }
                }
                break;
            case 6:
            {
                UserContact userContact = NetClient.getUserObject();
                if(userContact != null)
                {
                    Element section = userContact.mainSection;
                    if(section != null  &&  BaseActivity.isElementAvailable(section.getId(), section.getType()))
                    {
                        ownerElement = section;
                        title = String.format("Файлы отдела \"%s\"", section.getDefaultTitle());
                    }
                }
            }
            break;
            case 7:
                ownerElement = AccountManager.getOrgElement();
                if(ownerElement != null)
                {
                    // The label depends on whether SectionSeeder reports a community type.
                    boolean isCom = SectionSeeder.isInnerComType() || SectionSeeder.isOuterComType();
                    title = String.format("Файлы %s \"%s\"", (isCom)? "сообщества" : "организации", ownerElement.getDefaultTitle());
                }
                break;
            case 8:
                ownerElement = NetClient.getUserObject();
                if(ownerElement != null)
                {
                    title = "Мои файлы";
                }
                break;
            case 9:
                title = "Показывать дату и размер";
                break;
            case 10:
                iconRef = "@drawable;vmg_arrow_up_outline";
                title = "\t\tпо имени";
                break;
            case 11:
                iconRef = "@drawable;vmg_arrow_down_outline";
                title = "\t\tпо имени";
                break;
            case 12:
                iconRef = "@drawable;vmg_arrow_up_outline";
                title = "\t\tпо размеру";
                break;
            case 13:
                iconRef = "@drawable;vmg_arrow_down_outline";
                title = "\t\tпо размеру";
                break;
            case 14:
                iconRef = "@drawable;vmg_arrow_up_outline";
                title = "\t\tпо дате";
                break;
            case 15:
                iconRef = "@drawable;vmg_arrow_down_outline";
                title = "\t\tпо дате";
                break;
            case 16:
                title = "Сортировать";
                // Sorting is enabled only for owner type 2 with a positive owner id.
                enabled = (ownerType == 2  &&  ownerId>0);
                break;
        }

        // Cases that matched nothing, or matched without a title, end here with null.
        if(title.length() == 0)
            return null;

        MenuModel.MenuEntry me = new MenuModel.MenuEntry(title, menuId, enabled, null, iconRef);
        // The element is kept on the entry so that the title menu can pass it to performAction.
        me.element = ownerElement;
        return me;
    }

    /** Starts reading the folders when the screen shows for the first time. */
    public void onStart()
    {
        // A list that is already loaded is not fetched again when the screen is shown once more.
        if(!listLoaded)
            refresh();
    }

    /**
     * Redraws the clipboard row, since the entry may have changed while the screen was hidden.
     */
    public void onResume()
    {
        updateClipboardRow(clipboardEntry);
    }

    /**
     * Both popups are closed and their fields cleared, so none stays attached to a paused window.
     */
    public void onPause()
    {
        BaseActivity.dismissPopupSafely(dropdownPopup);
        dropdownPopup = null;
        BaseActivity.dismissPopupSafely(actionPopup);
        actionPopup = null;
    }

    /**
     * Clearing pending ids after closing the popups makes results that arrive late get ignored by
     * handleMessage.
     */
    public void onDestroy()
    {
        onPause();
        pendingRequests.clear();
    }

    /** Back goes up to the previous folder while there is one. */
    public boolean onBackPressed()
    {
        // Returns true when a previous folder was opened, so the host should not close the screen.
        return goBack();
    }

    /**
     * Repositions an open dropdown after rotation or resize.
     */
    public void onConfigurationChanged()
    {
        updatePopupPosition();
    }

    /** Shows another owner's files (section, folder url and key, folder name, owner element). */
    public void onElementChanged(int section, String url, String urlKey, String name, Element element)
    {
        // Section, URL, key, name and element are passed unchanged to performAction.
        performAction(section, url, urlKey, name, element);
    }

    /**
     * Pops the last folder from the back stack and reloads it. It returns false when the stack is
     * empty, and also when the popped entry is null, which is then discarded.
     */
    public boolean goBack()
    {
        // вернуть прошлый фолдер
        if(pathHistory.size() > 0)
        {
            String path = pathHistory.pop();

            if(path != null)
            {
                reloadFolder(path);
                return true;
            }
        }

        return false;
    }

    /**
     * Stores every view reference and then runs setupViews. It must run before onStart, since the
     * result handlers use these views; applyItems uses emptyLayout and contentLayout without null
     * checks.
     */
    public void bindViews(
            LinearLayout headerLayout,
                          LinearLayout contentLayout,
                          LinearLayout pendingRowLayout,
                          LinearLayout clipboardRowLayout,
                          ListView fileList,
                          LinearLayout emptyLayout,
                          LinearLayout titleLayout,
                          TextView emptyTextView,
                          TextView titleView,
                          ImageView menuButton,
                          LinearLayout statusLayout,
                          LinearLayout errorLayout,
                          TextView errorText,
                          RelativeLayout uploadLayout,
                          ImageView uploadButton,
                          LinearLayout progressLayout,
                          ImageView progressImage)
    {
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
        this.pendingRowLayout = pendingRowLayout;
        this.clipboardRowLayout = clipboardRowLayout;
        this.fileList = fileList;
        this.emptyLayout = emptyLayout;
        this.titleLayout = titleLayout;
        this.emptyTextView = emptyTextView;
        this.titleView = titleView;
        this.menuButton = menuButton;
        this.statusLayout = statusLayout;
        this.errorLayout = errorLayout;
        this.errorText = errorText;
        this.uploadLayout = uploadLayout;
        this.uploadButton = uploadButton;
        this.progressLayout = progressLayout;
        this.progressImage = progressImage;
        setupViews();
    }

    /**
     * Saves the current folder's scroll position; used before opening a subfolder and by
     * cancelAll.
     */
    public void clearScrollState()
    {
        rememberScroll(false);
    }

    /**
     * With clean false, stores the current position under the current folder's key; with clean
     * true, deletes that entry. Does nothing when no folder is shown.
     */
    public void rememberScroll(boolean clean)
    {
        if(currentUrl == null)
            return;

        FolderLinkHelper.FolderLinkBuilder mFolderLinkLib = new FolderLinkHelper.FolderLinkBuilder();
        mFolderLinkLib.parse(TextUtils2.decode(currentUrl));
        if(clean)
            scrollStates.remove(mFolderLinkLib.getKey());
        else
            scrollStates.put(mFolderLinkLib.getKey(), captureScrollState());
    }

    /**
     * Posts the move to the list's queue, so it runs after the adapter change has been laid out.
     */
    public void restoreScroll(final int position, final int offset)
    {
        if(fileList == null)
            return;

        fileList.post(new Runnable() {

            @Override
            public void run()
            {
                // From Lollipop on, the pixel offset is restored too; older versions restore only
                // the row position.
                if(SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                    fileList.setSelectionFromTop(position, offset);
                else
                    fileList.setSelection(position);
            }
        });
    }

    /**
     * Shows the empty panel when there are no items and sets its text; a null message shows empty
     * text.
     */
    public void setEmptyState(boolean hasItems, String message)
    {
        if(emptyLayout != null)
            emptyLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);

        if(emptyTextView != null)
            emptyTextView.setText(TextUtils2.ifNull(message, ""));
    }

    /**
     * Switches between the header, for a good state, and the status area, for a failure. A null
     * message shows the default text.
     */
    public void setErrorState(boolean hasItems, String errorMessage)
    {
        if(headerLayout != null)
            headerLayout.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        if(statusLayout != null)
            statusLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        if(errorText != null)
        {
            String errorBody = (errorMessage == null) ? "Общие файлы недоступны" : errorMessage;
            errorText.setText(errorBody);
        }
    }

    /**
     * Starts or stops the spinner animation through AnimationHelper and shows or hides its panel.
     * It does nothing until both progress views are bound.
     */
    public void setProgressVisible(boolean blocked)
    {
        if(progressLayout == null  ||  progressImage == null)
            return;

        if(blocked)
            AnimationHelper.updateTarget(444, progressImage, true, "wdpfc.load->show", this);
        else
            AnimationHelper.updateTarget(444, progressImage, false, "wdpfc.load->hide", this);

        progressLayout.setVisibility(blocked? View.VISIBLE : View.GONE);
    }

    /**
     * A list position: the index of the first visible row and its top pixel offset, as captured by
     * captureScrollState.
     */
    public static class ScrollState
    {
        public int position;
        public int offset;

        public ScrollState(int position, int offset)
        {
            this.position = position;
            this.offset = offset;
        }
    }
}
