/*
 * Drives a panel of the marks and mark folders attached to one element: filtered listing, in-list
 * text search, a bar for composing a new mark, and a one-row clipboard for copying or moving marks
 * and folders. bindViews must run first; it stores the views and runs setupViews once to attach
 * every listener. Load tasks copy the current folder, filters and high-water marks in their
 * constructors, work on private lists off the UI thread, then write state back and refill
 * resultMarks and serviceMarks in place, the lists the adapter shows. Search pages from MarkLoader
 * are merged in handleMessage only when their request id matches alarmIndex.
 */
package app.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import app.adapter.AlarmPanelHolder;
import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.MarkPanelHelper;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import app.forum.OtherUserMarksFragment2;
import app.listeners.ElementSelectListener;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries.MarkQueryBuilder;
import app.sections.DbQueries;
import app.session.ImageBuffer;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AlarmPanelHelper;
import app.ui.AlarmTimes;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.ContextMenuPopup;
import app.ui.CursorMapper;
import app.ui.DrawableUtils;
import app.ui.FolderDialogs;
import app.ui.ImageResults;
import app.ui.ImageUtils;
import app.ui.ListViewStyler;
import app.ui.ListenerRegistry;
import app.ui.MarkLoader;
import app.ui.OutboxQueue;
import app.ui.PositionChecks;
import app.ui.PrefsCache;
import app.ui.ReminderDialog;
import app.ui.TextScaler;
import adapter.MarkSummary;
import anim.BlinkTarget;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.MarkEditActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.CameraUtils;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;
import ui.ItemDragHelper;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;


// Панель пометок элемента: список, фильтры и строка копирования/вставки.
public class MarkListPanel implements View.OnClickListener {
	

	/**
	 * Supplies the point whose x and y showFilterPopup reads as the root width and height. The
	 * popup code dereferences the point directly, so a provider that returns a point is needed
	 * before the flag popup can open.
	 */
	public interface AnchorProvider {
		Point getAnchorPoint();
	}

    /**
     * One pending copy or cut, built by the row context menus and applied by the paste row that
     * showClipboardRow draws. isCopy is true for copy and false for cut. isFolder is false when
     * the row comes from a folder's menu and true when it comes from a single mark's menu, and the
     * paste handler negates it before deciding. label is the caption shown on the paste row.
     */
    public static class MarkRow {
        public String label;
        public boolean isCopy;
        public boolean isFolder;
        public Element element;
        public String name;
        /**
         * For a folder, folderId is the folder's id and filterKind the folder it sits in. For a
         * mark, name, elementId and elementId2 carry its text, flag style and reminder time into
         * createMark, filterId its mark id for setMarkFolder, and folderId and filterKind both its
         * folder id. The paste handler compares filterKind with the shown folder's id (0 at top
         * level) and does nothing when they match.
         */
        public int elementId, elementId2, folderId, filterId, filterKind;

        public MarkRow(boolean isCopy, boolean isFolder, Element element, String name, int elementId, int elementId2, int folderId, int filterId, int filterKind, String label) {
            this.isCopy = isCopy;
            this.isFolder = isFolder;
            this.element = element;
            this.name = name;
            this.elementId = elementId;
            this.elementId2 = elementId2;
            this.folderId = folderId;
            this.filterId = filterId;
            this.filterKind = filterKind;
            this.label = label;
        }
    }


    /**
     * Told the element type and id of a mark's element when markActionCallback fires for a plain
     * mark that has an element.
     */
    public interface PositionListener {
        void onPosition(int elementType, int elementId);
    }

    /**
     * Called through notifyFinished, which onResume and onStart both invoke.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Called through notifyElementReady when the gallery attachment is chosen without read storage
     * permission, and only when both element ids are positive.
     */
    public interface DoneCallback {
        void onDone();
    }

    private BaseActivity activity;
    private BaseFragment appContext;
    private ElementSelectListener elementSelectListener;
    private DoneCallback callback;
    private AnchorProvider anchorProvider;
    private PositionListener positionListener;
    private DismissListener finishListener;
    private int loadGeneration = 0;

    /**
     * Folder whose contents are shown; null means the element's top level. It is set by the
     * constructor, setCurrentFolder, folder taps, back navigation, goToMark and each load task's
     * saveState.
     */
    private Element.ParentedElement currentParent = null;

    /**
     * Request code that onRequestPermissionsResult accepts; results for any other code are
     * ignored.
     */
    private int lastQueryHash;

    /**
     * High-water marks of the last load, together with flagId: maxPriority is the largest value of
     * the third query column seen and flagId the largest mark id. Load tasks copy them, pass them
     * to the changed-marks queries so only newer rows come back, and write the raised values back
     * through saveState; -1 means nothing has been loaded yet.
     */
    private int maxPriority = -1;
    private int flagId = -1;
    /**
     * Flag chosen for the mark being composed; setAlarmFilter keeps it in step with the flag
     * button's tag, and a successful send resets it to -1.
     */
    private int alarmValue = -1;

    /**
     * Reminder time chosen for the mark being composed, 0 or -1 when none. setReminderFilter and
     * the reminder dialog keep it and searchText together, and the send path parses the same value
     * back from the reminder button's tag.
     */
    private int filterState = -1;

    /**
     * Schedule text returned by the reminder dialog when it gives text instead of a time; null
     * when unset.
     */
    private String searchText = null;


    /**
     * Folders visited before the current one, most recent on top. A folder tap pushes the folder
     * it leaves (null for top level) and onBackPressed pops it back.
     */
    public Stack<Element.ParentedElement> folderStack;
    private boolean isSearching = false;
    /**
     * Flag filter in force, stored as the flag spinner position; 0 means no filter. MarkLoadTask
     * converts it with MarkManager.toSortType before querying.
     */
    private int activeFlag = 0;

    /**
     * Alarm filter in force as the alarm spinner position: 0 all, 1 reminder set, 2 active.
     * loadMarkState classifies a freshly saved mark into the same three values.
     */
    private int activeSortFilter = 0;


    /**
     * Raised only for the duration of a programmatic setSelection on groupSpinner, as
     * ignoreTypeEvent is for filterSpinner; each is lowered in a finally block so an exception
     * cannot leave it set.
     */
    private boolean flagSpinnerBusy = false;
    private boolean ignoreTypeEvent = false;
    /**
     * Read by the loaders, which then keep only marks MarkManager.isFavorite accepts.
     */
    private boolean favoritesOnly = false; // отображать ли только "избранное"?

    private PopupWindow popup = null; // всплывающее окно

    /**
     * True while the search panel is open. loadMarks does nothing then, so a background reload
     * cannot overwrite search results; drag and drop and the body row are disabled as well.
     */
    private boolean filterEnabled = false;

    /**
     * Request id of the running text search, -1 when none. handleMessage drops result pages whose
     * arg1 differs, so pages from an older query never reach the list.
     */
    private int alarmIndex = -1;

    /**
     * Index in resultMarks of the search hit the up and down arrows move from; 0 after the first
     * page of a new search, -1 when no search is running.
     */
    private int activeMenuId = -1;

    /**
     * Folder rows of the current level as the last load produced them. The reorder menu works on
     * this list in place and saves its order through MarkManager.saveMarkOrder.
     */
    private ArrayList<SearchItem> serviceMarks; // список служебных закладок
    /**
     * The one list the adapter shows. setupViews aliases it as visibleMarks, so every loader and
     * the search code clear and refill it rather than replacing the reference.
     */
    private ArrayList<SearchItem> resultMarks = new ArrayList<SearchItem>(); // результирующий список закладок


    /**
     * MarkLoader for the text search, created on the first non-empty query and reused for later
     * queries through search().
     */
    private MarkLoader activeTask = null;

    /**
     * Filter lists and their adapters; updateHeaderTexts replaces the title image of the first
     * item of each after a load.
     */
    private ArrayList<FilterItem> folders;
    private ArrayList<FilterItem> filters; // фильтры
    private MarkFilterAdapter adapterHelper;
    private MarkFilterAdapter itemSelector;

    private ArrayList<FilterItem> attachments2;
    private MarkFilterAdapter dataSource3;

    /**
     * Adapter created in setupViews over resultMarks; every loader calls notifyDataSetChanged on
     * it after refilling the list.
     */
    private MarkListAdapter adapter;
    /**
     * Called when the folder-up row drawn by showMarkRow is tapped.
     */
    private MarkListAdapter.OnMarkClickListener copyAction;
    /**
     * Created in setupViews and passed to the adapter; it reports a plain mark's element to
     * positionListener.
     */
    private MarkListAdapter.OnMarkClickListener markActionCallback;

    private View.OnClickListener itemClickListener;
    /**
     * Touch, long-click and drag listeners created in setupViews and shared by the adapter's rows
     * and the folder-up row.
     */
    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;

    private LinearLayout rootLayout;
    private ImageView headerImage;
    private TextView headerText;
    private MarkPanelHelper panelHelper;
	private LinearLayout headerLayout;
    private TextView titleText;

    private LinearLayout panelLayout = null;
    private LinearLayout topBarLayout = null;
    private LinearLayout backLayout = null;
    private ImageView backImage = null;
    private LinearLayout groupLayout = null;
    private Spinner groupSpinner = null;
    private ImageView groupImage = null;
    private LinearLayout filterSpinnerLayout = null;
    private Spinner filterSpinner = null;
    private ImageView filterImage = null;
    private LinearLayout favoriteLayout = null;
    private ImageView favoriteImage = null;
    private LinearLayout clearLayout = null;
    private ImageView clearImage = null;
    private LinearLayout searchLayout = null;
    private EditText searchEdit = null;
    private ImageView searchImage = null;
    private LinearLayout helpLayout = null;
    private ImageView helpImage = null;
    private LinearLayout countLayout = null;
    private TextView countText = null;
    private ImageView menuImage = null;
    private ImageView closeImage = null;
    private LinearLayout closeLayout = null;
    private ImageView addImage = null;
    private ScrollView filterScroll = null;
    private LinearLayout filterLayout = null;
    private LinearLayout statusFilterLayout = null;
    private LinearLayout statusLayout = null;
    private TextView statusText = null;
    private TextView statusCountText = null;
    private TextView statusDateText = null;
    private LinearLayout infoLayout = null;
    private TextView infoText = null;
    private LinearLayout emptyLayout = null;
    private TextView emptyText = null;
    private LinearLayout listLayout = null;
    private LinearLayout listHeaderLayout = null;
    /**
     * Holds the single clipboard row that showClipboardRow rebuilds on every call.
     */
    private LinearLayout listContainer = null;
    private ListView markListView = null;
    /**
     * Bar for composing a new mark; setSearchMode shows and hides it.
     */
    private LinearLayout inputBar = null;
    /**
     * Flag picker of the compose bar; the flag button opens it and setAlarmFilter moves it to
     * match the chosen flag.
     */
    private Spinner sortSpinner = null;
    /**
     * Flag button of the compose bar; its tag holds the chosen flag as text, read by
     * getFilterTagId and hasContent.
     */
    private ImageButton addButton = null;
    /**
     * Reminder button of the compose bar; its tag holds the reminder time as text, a schedule
     * text, or null.
     */
    private ImageButton filterButton = null;
    private LinearLayout inputLayout = null;
    /**
     * Text field of the compose bar; its text becomes the mark text in buildAttachmentsData.
     */
    private EditTextWithKeyPrelistener messageInput = null;
    private ImageView sendImage = null;
    private LinearLayout overlayLayout = null;
    private ImageView overlayImage = null;
    /**
     * Caption describing the chosen reminder; shown only while a reminder is set.
     */
    private TextView counterLabel = null;
    private ScrollView tagScroll = null;
    private FlowLayout tagFlow = null;

    private LinearLayout bottomLayout = null;
    /**
     * New-mark button; it is hidden while the compose bar is open, which isDetailHidden tests.
     */
    private ImageView iconImage = null;
    private LinearLayout moreLayout = null;
    private ImageView moreImage = null;
    private LinearLayout scrollTopLayout = null;
    private ImageView scrollTopImage = null;

    private String elementLabel = "";
    /**
     * Picked images waiting to be sent, keyed by content Uri with the MIME type as value. The key
     * is also the tag of its preview chip, and insertion order is the order buildAttachmentsData
     * stores them in.
     */
    private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();


    /**
     * Element ids, passed to ElementFactory as (parentId, elementId) in that order; the load tasks
     * copy them into their own elementId and elementType fields respectively.
     */
    public int parentId;
    public int elementId;
    /**
     * Folder id the panel was opened with; the constructor and setCurrentFolder resolve it through
     * findSelectedElement.
     */
    public int currentId;
    /**
     * Pending selection pair (major, minor) from the caller, -1 when none; onResume hands it to
     * the first load and resets both fields.
     */
    public int flagOrder = -1;
    public int lastClickedRow = -1;
    /**
     * Mark id to select after the first load, -1 when none; onResume consumes it.
     */
    public int lastClickedFolder = -1;

    /**
     * When true, setupViews preselects the third alarm filter entry if Element.hasLinkedCount
     * holds for the element.
     */
    private boolean keepSelection = false;

    private String lastSearch = null;

    /**
     * Raw screen coordinates of the last ACTION_DOWN on a row, recorded by touchListener together
     * with downY.
     */
    private float downX = -Float.MAX_VALUE, lastHeight = -Float.MAX_VALUE;
    // отложенное копирование или вставка
    private MarkRow actionRow = null;
    private boolean dragging = false;

    private boolean autoHide = true;
    /**
     * Set after the first successful measurePanel so the toolbar is sized only once.
     */
    private boolean isRunning = false;

    /**
     * Sort runnable built lazily by getSortTask and reused for every later request.
     */
    public Runnable pendingAction = null;


    /**
     * Stores ids, the state to restore and the listeners. parentId and elementId are assigned
     * before findSelectedElement runs because it builds the element from them; a saved folder id
     * that does not resolve to a folder under this element leaves currentParent null, the top
     * level.
     */
    public MarkListPanel(BaseActivity actAct, BaseFragment appContext,
                         int parentId, int elementId, int currentId,
                         SessionManager.IntPair lastClicked, int lastClickedFolder, boolean keepSelection, String lastSearch, int lastQueryHash,
                         ElementSelectListener elementSelectListener,
                         DoneCallback cb, DismissListener finishListener, AnchorProvider anchorProvider, PositionListener positionListener) {
        this.activity = actAct;
        this.appContext = appContext;

        this.parentId = parentId;
        this.elementId = elementId;
        this.currentId = currentId;

        // A null pair leaves both fields at -1, so nothing is reselected after the first load.
        if (lastClicked != null) {
            this.flagOrder = lastClicked.major;
            this.lastClickedRow = lastClicked.minor;
        }
        this.lastClickedFolder = lastClickedFolder;
        this.currentParent = findSelectedElement(currentId);


        this.keepSelection = keepSelection;

        this.lastSearch = lastSearch;
        this.lastQueryHash = lastQueryHash;


        this.elementSelectListener = elementSelectListener;
        this.callback = cb;

        this.finishListener = finishListener;
        this.anchorProvider = anchorProvider;
        this.positionListener = positionListener;
        // the view-setup part of this class names the same fields differently
        this.fragment = appContext;
        this.selectListener = elementSelectListener;
        this.doneCallback = cb;
        this.elementType = elementId;
        this.initialSearch = lastSearch;

        // Prefix for the loaders' warning lines, built from the two element ids.
        this.elementLabel = String.format("elem %d:%d", elementId, parentId);
        this.folderStack = new Stack<>();
    }



    /**
     * Reports the element to the selection listener with -1, once from setupViews; nothing is sent
     * unless both ids are positive.
     */
    private void notifySelection() {
        if (this.elementSelectListener != null) {
            if (this.elementId > 0 && this.parentId > 0)
                this.elementSelectListener.onElementSelected(ElementFactory.findElement(this.parentId, this.elementId), -1);
        }
    }



    /**
     * Walks up the parent chain of src recursively and returns true when any ancestor equals dst;
     * src itself is not compared, and the walk stops at the first ancestor that is not a
     * ParentedElement. For folder F inside folder G inside element E, (F, E) is true after two
     * steps, while (F, F) is false.
     */
    private boolean isDescendantOf(Element.ParentedElement src, Element dst) {
        if ((src == null) || (dst == null))
            return false;
        Element parent = src.getParent();
        if (parent != null) {
            if (parent.equals(dst))
                return true;
            if (parent instanceof Element.ParentedElement)
                return isDescendantOf((Element.ParentedElement) parent, dst);
        }
        return false;
    }

    /**
     * Returns null when no provider was given.
     */
    private Point getAnchorPoint() {
        Point anchor = null;
        if (anchorProvider != null)
            anchor = anchorProvider.getAnchorPoint();
        return anchor;
    }

    /**
     * True when the send area exists and is shown.
     */
    private boolean isOverlayVisible() {
        return ((overlayLayout != null) && (overlayLayout.getVisibility() == View.VISIBLE));
    }



    /**
     * Starts the camera attachment for the fragment; offered as the first entry of the attach
     * menu.
     */
    private void showMarkHelp() {
        CameraUtils.openCameraForFragment(appContext, "EMRC", "Пометки");
    }

    private void notifyFinished() {
        if (this.finishListener != null)
            this.finishListener.onDismiss();
    }


    /**
     * Opens the gallery for the fragment with request code 113, which imagePickMode maps to mode
     * 1, a gallery pick.
     */
    private void reportMarkClosed() {
        CameraUtils.openGalleryForFragment(appContext, (short) 113, "EMRC");
    }

    // Opens the input bar for a new mark; source names the view the user tapped (for the log).
    private void addNewMark(String source) {
        AppLog.logInfo("EMRC", "add new mark from " + source);
        setSearchMode(true);
    }

    // Marks may be dragged into folders only in the plain list: not while searching or filtering.
    private boolean isDragEnabled() {
        return !isSearching && !filterEnabled && !hasActiveFilters();
    }

    /**
     * Переходит к папке пометки: в текущем элементе перезагружает список,
     * иначе открывает элемент пометки.
     */
    private void goToMark(BaseActivity actAct, SearchItem activePair) {
        if ((actAct == null) || (activePair == null)) {
            AppLog.logError("EMRC", "goToMarkFolder input error");
            return;
        }
        // Folder rows and system rows have no folder to go to.
        if (activePair.isOwned || activePair.isSystem) {
            AppLog.logError("EMRC", "goToMarkFolder mark is folder");
            return;
        }

        if (activePair.element == null) {
            AppLog.logError("EMRC", "goToMarkFolder mark has no element");
            return;
        }

        Element thisElement = buildElement();

        /// Если другой элемент.
        if ((thisElement == null) || (!thisElement.equals(activePair.element))) {
            BaseActivity.openElementFolder(actAct, activePair.element, activePair.parentId, false);
            return;
        }

        // Both at top level: the mark's folder is already shown.
        if (((currentParent) == null) && (activePair.parentId == 0))
            return;

        // Already inside the mark's folder.
        if ((currentParent != null) && (currentParent.getId() == activePair.parentId)) {
            return;
        }

        // Folder id 0 means top level; otherwise the folder is looked up with type 13, as every
        // folder lookup in this class does, and the list is reloaded for it.
        currentParent = activePair.parentId == 0 ? null : (Element.ParentedElement) ElementFactory.findElement(activePair.parentId, 13);

        // перезагружаем список
        reloadMarks(true, -1, true);

        // убираем фильтры
        resetFilterState(false);

    }



    /**
     * Full reload of the shown folder with nothing to select; the parameter is passed on as
     * rebuildFilter.
     */
    private void refreshMarks(boolean keepSelection) {
        refreshMarksAt(keepSelection, -1);
    }

    /**
     * Full reload that afterwards selects the mark whose type equals position, if it is in the
     * list.
     */
    private void refreshMarksAt(boolean rebuildFilter, int position) {
        reloadMarks(rebuildFilter, position, true);
    }

    /**
     * Maps onto MarkLoadTask's parameters in order: rebuildFilter becomes ShowDialog (refill, then
     * try selectMark), position becomes Priority (mark id to select), activePair the pair to
     * select, restoreSelection becomes Start (full rebuild ignoring filters), isIter becomes
     * NeedsResources (also rebuild the filter images) and markListIter becomes Silent (skip the
     * adapter refresh).
     */
    private void startMarkLoad(boolean rebuildFilter, int position, SessionManager.IntPair activePair,
                               boolean restoreSelection, boolean isIter, boolean markListIter) {
        new MarkLoadTask(MarkListPanel.this, rebuildFilter, position, activePair, restoreSelection, isIter, markListIter).execute(new Void[0]);
    }

    /**
     * With restoreSelection true the task is not silent and refreshes the adapter; with false it
     * refills the lists quietly.
     */
    private void reloadMarks(boolean rebuildFilter, int position, boolean restoreSelection) {
        // a reload is not the first load (start = false): the task then applies the active filters
        startMarkLoad(rebuildFilter, position, null, false, false, !restoreSelection);
    }

    /**
     * Fires the done callback only when both element ids are positive.
     */
    private void notifyElementReady() {
        if ((callback != null) && (this.elementId > 0) && (this.parentId > 0))
            callback.onDone();
    }

    /**
     * Clears every active filter and reloads if any was set; used by the filter bar and the reset
     * caption.
     */
    private void refreshOverlay() {
        resetFilterState(true);
    }

    /**
     * Scrolls the list to the first item whose type equals markType (a mark id) or whose ownerId
     * and chatId equal the pair's major and minor, whichever comes first in resultMarks. Returns
     * false when neither criterion is usable, the list is empty, or nothing matches. Example:
     * markType 7 with the list [folder, mark 4, mark 7] selects index 2.
     */
    private boolean selectMark(int markType, SessionManager.IntPair pair) {
        if ((markType <= 0) && ((pair == null) || (pair.major < 0) || (pair.minor < 0)))
            return false;
        if (this.resultMarks.size() == 0)
            return false;

        int activeIndex = -1;
        boolean hasPair = (pair != null) && (pair.major >= 0) && (pair.minor >= 0);
        boolean hasType = markType > 0;
        for (int i = 0; i < this.resultMarks.size(); ++i) {
            SearchItem activePair = this.resultMarks.get(i);
            if (activePair != null) {
                // ищем по типу или по паре.
                if (((hasType) && (activePair.type == markType)) ||
                    ((hasPair) && (activePair.ownerId == pair.major) && (activePair.chatId == pair.minor))) {
                        activeIndex = i;
                        break;
                }

            }

        }
        if (activeIndex < 0)
            return false;
        if (markListView != null)
            markListView.setSelection(activeIndex);
        return true;
    }

    /**
     * Clears the flag filter, the alarm filter and the favourites switch. changeFilter(0, …) is
     * true only when that filter was non-zero, so a spinner is moved back to its first entry only
     * if its filter was active, and nothing happens when no filter was set. The filter bar is then
     * hidden, and with refresh a single reload follows. Example: activeFlag 3 and activeSortFilter
     * 0 reset only the flag spinner.
     */
    private void resetFilterState(boolean refresh) {
        boolean isFlagAll = changeFilter(0, true);
        boolean isAlarmAll = changeFilter(0, false);
        boolean show = isFlagAll || isAlarmAll || favoritesOnly;
        if (show) {
            if (isFlagAll) {
                flagSpinnerBusy = true;
                try {
                    groupSpinner.setSelection(0);
                }
                finally {
                    flagSpinnerBusy = false;
                }
            }
            if (isAlarmAll) {
                ignoreTypeEvent = true;
                try {
                    filterSpinner.setSelection(0);
                }
                finally {
                    ignoreTypeEvent = false;
                }
            }
            setStarredOnly(false, false);
            setFilterBarVisible(true);

            if (refresh)
                refreshMarks(true);
        }
    }

    /**
     * Sets a copy of the drawable as the view's background; newDrawable().mutate() gives the view
     * its own state, so later changes to it do not reach other users of the same resource. A
     * missing view or drawable leaves the background unchanged.
     */
    private void tintIcon(View view, int sourceId) {
        if (view != null) {
            Drawable drawable = ImageUtils.loadDrawable(activity, sourceId);
            if (drawable != null) {
                Drawable newDrawable = drawable.getConstantState().newDrawable().mutate();
                DrawableUtils.setBackground(view, newDrawable);
            }
        }
    }

    /**
     * True when the element has at least one child that is a ParentedElement not in its default
     * state, the same test the loaders use to list a level's folders.
     */
    private boolean hasChildFolders(Element rootElement) {
        if (rootElement == null)
            return false;
        for (Element child : rootElement.getParentLinks().getAll()) {
            if (child instanceof Element.ParentedElement && !child.isStateDefault())
                return true;
        }
        return false;
    }


    /**
     * Rebuilds listContainer for a pending copy or cut: old content is removed, and a non-null row
     * inflates the mark row layout, fills it with the copy or paste icon and caption, and routes
     * every part of it to the paste listener, while the menu button dismisses it. With null the
     * container is emptied and hidden. Load tasks call this after each load, so the row survives
     * reloads.
     */
    private void showClipboardRow(MarkRow session) {
        View child;
        boolean actionView = session != null;
        if (listContainer == null)
            return;
        listContainer.removeAllViews();
        final MarkRow row = session;

        if (actionView) {
            child = activity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            listContainer.addView(child);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Element.ParentedElement targetElement;
                    // The stored flag is inverted here: true means the pending item is a folder.
                    boolean isFolder = !row.isFolder;
                    boolean cutAction = !row.isCopy;

                    // Id of the folder being shown, 0 at top level, compared with the folder the
                    // item came from.
                    int filterId;
                    if (currentParent == null)
                        filterId = 0;
                    else
                        filterId = currentParent.getId();

                    // Pasting into the folder the item came from does nothing and keeps the row.
                    if (row.filterKind == filterId) {
                        return;
                    }

                    targetElement = null;
                    // The folder to copy or move, resolved only if it lies under this element;
                    // otherwise null.
                    if (isFolder) {
                        targetElement = findSelectedElement(row.folderId);
                        // нельзя перемещать в себя или в потомка.
                        if (currentParent != null && currentParent.hasDescendant(targetElement, false)) {
                            return;
                        }

                    }

                    // A folder cut moves the folder under the shown folder or the element; a
                    // folder copy recreates it there with all its marks and sub-folders through
                    // collectMarks.
                    if (isFolder) {
                        if (cutAction)
                            MarkManager.moveFolder(targetElement, currentParent != null ? currentParent : buildElement());
                        else
                            collectMarks(targetElement, currentParent != null ? currentParent : buildElement(), buildElement());
                    }
                    else {
                        // A mark cut re-files mark filterId into the shown folder; a mark copy
                        // creates a new mark with the same text, flag and reminder in the shown
                        // folder.
                        if (cutAction)
                            MarkManager.setMarkFolder(buildElement(), row.filterId, filterId);
                        else
                            MarkManager.createMark(buildElement(), row.name, row.elementId, row.elementId2, currentParent, "", false, null, null, null);
                    }
                    // Once applied the operation is dropped and the row hidden, so each copy or
                    // cut is pasted only once.
                    actionRow = null;
                    showClipboardRow(actionRow);


                }

            };

            LinearLayout linearLayout1 = (LinearLayout) child.findViewById(R.id.oneMarkActionTextLayout);

            linearLayout1.setOnClickListener(listener);
            linearLayout1.setVisibility(View.VISIBLE);
            linearLayout1.setGravity(Gravity.CENTER_VERTICAL);


            TextView semiClipboardText = (TextView) child.findViewById(R.id.oneMarkActionTextView);
            TextScaler.setTypefaceRecursive(semiClipboardText, activity);
            TextScaler.setTextSize(semiClipboardText, DisplayUtils.getActionTextSize());
            semiClipboardText.setTextColor(Color.parseColor("#FFFFFF"));
            semiClipboardText.setSingleLine(true);
            semiClipboardText.setEllipsize(TextUtils.TruncateAt.END);
            semiClipboardText.setText(row.label);
            semiClipboardText.setOnClickListener(listener);


            RelativeLayout linearLayout2 = (RelativeLayout) child.findViewById(R.id.oneMarkAllTextParentLayout);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout2.setLayoutParams(params2);

            LinearLayout contentLayout = (LinearLayout) child.findViewById(R.id.oneMarkContentLayout);
            int backgroundColor = ImageUtils.getColor(activity, R.color.colorSearchPanel);
            contentLayout.setBackgroundColor(backgroundColor);


            RelativeLayout imageLayout = (RelativeLayout) child.findViewById(R.id.oneMarkImageRelativeLay);

            imageLayout.setOnClickListener(listener);
            ImageView animImage = (ImageView) child.findViewById(R.id.oneMarkAlarmAnimationImage);
            animImage.setVisibility(View.GONE);
            ImageView imageView = (ImageView) child.findViewById(R.id.oneMarkImageView);
            // копирование или вставка
            Drawable icon = ImageUtils.getDrawableByRef(row.isCopy ? "@drawable;vmg_copy_icon" : "@drawable;vmg_paste_icon");
            imageView.setImageDrawable(icon);
            imageView.setOnClickListener(listener);

            RelativeLayout linearLayout4 = (RelativeLayout) child.findViewById(R.id.oneMarkAllTextLayout);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout4.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout4.setLayoutParams(params4);
            linearLayout4.setOnClickListener(listener);

            RelativeLayout textLayout = (RelativeLayout) child.findViewById(R.id.oneMarkTextLayout);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayout.setGravity(Gravity.CENTER_VERTICAL);
            textLayout.setLayoutParams(textParams);
            textLayout.setPadding(0, 0, TextScaler.dpToPx(15.0F, activity), 0);
            textLayout.setOnClickListener(listener);

            TextView elementText = (TextView) child.findViewById(R.id.oneMarkTextView);
            TextScaler.setTypefaceRecursive(elementText, activity);
            TextScaler.setTextSize(elementText, DisplayUtils.getTitleTextSize());
            elementText.setTextColor(Color.parseColor("#FFFFFF"));
            elementText.setTypeface(elementText.getTypeface(), Typeface.BOLD);
            elementText.setSingleLine(true);
            elementText.setEllipsize(TextUtils.TruncateAt.END);
            elementText.setText(row.isCopy ? "Копировать" : "Вставить");
            elementText.setOnClickListener(listener);


            TextView linkedElementText = (TextView) child.findViewById(R.id.oneMarkElementTextView);
            linkedElementText.setVisibility(View.GONE);

            TextView createdText = (TextView) child.findViewById(R.id.oneMarkDateModTextTop);
            createdText.setVisibility(View.GONE);
            RelativeLayout menuBtnLayout = (RelativeLayout) child.findViewById(R.id.oneMarkMenuBtnLayout);
            ImageView menuBtn = (ImageView) child.findViewById(R.id.oneMarkMenuBtn);

            // Dismisses the pending operation without applying it.
            View.OnClickListener deleteAction = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    actionRow = null;
                    showClipboardRow(actionRow);
                }
            };
            Drawable menuBtnIcon = ImageUtils.getDrawableByRef("@drawable;vmg_copy_cut_close_icon_scale=2.5f");
            menuBtn.setImageDrawable(menuBtnIcon);
            menuBtn.setOnClickListener(deleteAction);
            menuBtnLayout.setOnClickListener(deleteAction);

            HorizontalScrollView scrollView = (HorizontalScrollView) child.findViewById(R.id.oneMarkElementScrollView);
            scrollView.setVisibility(View.GONE);

            LinearLayout datesLayout = (LinearLayout) child.findViewById((R.id.oneMarkDatesLayout));
            datesLayout.setVisibility(View.GONE);

        }

        // The container is visible only while an operation is pending.
        listContainer.setVisibility(actionView ? View.VISIBLE : View.GONE);

    }


    /**
     * True when there is anything to show: marks in the given folder (or in the whole element when
     * parent is null), counted in the database, or else at least one child folder. Example: an
     * element with no marks but one sub-folder gives true; a null element gives false.
     */
    private boolean hasSelectableItems(Element rootItem, Element.ParentedElement parent) {
        if (rootItem == null)
            return false;
        int type = rootItem.getType();
        int id = rootItem.getId();
        boolean hasChildren = false;
        if (parent != null)
            hasChildren = DbQueries.MarkQueryBuilder.countFolderMarks(type, id, parent.getId()) > 0;
        else
            hasChildren = DbQueries.MarkQueryBuilder.countMarks(type, id) > 0;

        if (!hasChildren) {
            // Проверка на дочерние папки
            Element rootElement = parent != null ? parent : rootItem;
            hasChildren = hasChildFolders(rootElement);
        }

        return hasChildren;
    }


    /**
     * Opens or closes the bar for composing a new mark; the new-mark button is hidden while the
     * bar is open. The keyboard is shown from a posted runnable so it runs after the bar has been
     * made visible; closing hides the keyboard first.
     */
    private void setSearchMode(boolean searching) {

        if (searching) {
            if (iconImage != null) {
                iconImage.setVisibility(View.GONE);
                iconImage.clearFocus();
            }
            if (inputBar != null) {
                inputBar.setVisibility(View.VISIBLE);
                inputBar.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.showKeyboard(activity, messageInput);
                    }
                });
            }
        }
        else {
            activity.hideKeyboard();
            if (inputBar != null)
                inputBar.setVisibility(View.GONE);
            if (iconImage != null)
                iconImage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Turns alarm types into a filter image string; only 1 and 2 add a segment, every other value
     * adds nothing. Example: [0, 1, 2] gives "filter_alarm;static_alarm;ringing_alarm;".
     */
    public static String buildAlarmFilter(ArrayList<Integer> alarmTypes) {
        StringBuilder url = new StringBuilder("filter_alarm;");
        for (int i = 0; i < alarmTypes.size(); i++) {
            int type = alarmTypes.get(i);
            if (type > 0) {
                url.append(
                    type == 1 ? "static_alarm;" :
                    type == 2 ? "ringing_alarm;" : "");
            }
        }
        return url.toString();
    }

    /**
     * Sets the flag of the mark being composed: negative values become 0, the flag spinner is
     * moved to the matching position, and the flag button's icon and tag and alarmValue are
     * updated together. Does nothing without the flag button. The spinner's listener acts only
     * after a counted touch, so this programmatic selection does not call back here.
     */
    private void setAlarmFilter(int alarmType) {
        if (addButton != null) {
            int resetId = alarmType >= 0 ? alarmType : 0;
            if (sortSpinner != null)
                sortSpinner.setSelection(MarkManager.toAccessType(resetId));

            addButton.setImageDrawable(ImageUtils.getDrawableByRef(buildFilterImageUrl(resetId, false)));
            addButton.setTag(String.valueOf(resetId));
            alarmValue = resetId;
        }
    }




    /**
     * Sets the reminder of the mark being composed; it counts as set when filter is positive or
     * query is not null. The button's tag holds the time as text when positive, otherwise the
     * query, otherwise null, and getFolderTag and the send path read it back. The caption shows
     * the formatted date for a time and the periodic caption for a query alone. Example: (0, "x")
     * lights the clock, stores 0 and "x", and tags the button "x".
     */
    private void setReminderFilter(int filter, String query) {
        if (filterButton != null) {
            boolean selected = filter > 0 || query != null;
            int filterId;
            if (selected)
                filterId = filter;
            else
                filterId = 0;
            String imageSrc = getClockImageUrl(selected, false);
            filterButton.setImageDrawable(ImageUtils.getDrawableByRef(imageSrc));
            filterButton.setTag(filter > 0 ? String.valueOf(filterId) : query != null ? query : null);
            filterState = filterId;
            searchText = query;
            if (counterLabel != null) {
                counterLabel.setVisibility(selected ? View.VISIBLE : View.GONE);
                if (selected) {
                    String str;
                    if (filterId > 0) {

                        str = "Напомнить: " + SearchItem.formatDate(filterId, true);
                    }
                    else
                        str = "Периодическое напоминание";
                    counterLabel.setText(str);
                }
            }
        }
    }


    private RelativeLayout relativeLayout;

    private LinearLayout emojiRow = null;

    private LinearLayout addLayout = null;

    private TextView flagText = null;

    private LinearLayout actionLayout = null;

    private LinearLayout actionLayout2 = null;

    private FlowLayout flowLayout = null;

    private View bottomPanel = null;

    private ImageView favoriteStar = null;

    private View.OnClickListener clickListener;

    // Число с русским окончанием: "ок" для 0, 5-20 и т.п., "ка" для 1, "ки" для 2-4
    public static String formatCountWithEnding(String stem, int count) {
        // Zero and negative counts take the same ending as 5 to 20.
        if (count <= 0) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ок";
        }

        int lastDigit = count % 10;
        // Last two digits 10 to 19 take the plural ending whatever the last digit is: 12 and 112
        // both end like 5, while 21 ends like 1 and 23 like 2 to 4.
        if (count % 100 / 10 == 1) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ок";
        }

        if (lastDigit == 1) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ка";
        }

        if (lastDigit == 2 || lastDigit == 3 || lastDigit == 4) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ки";
        }

        return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ок";
    }

    /**
     * Shows the folder-up row for the current folder: a non-null item is drawn through
     * MarkListAdapter into actionLayout2, with taps going to copyAction, and null hides the area.
     */
    private void showMarkRow(SearchItem mark) {

        boolean isCreateMode = (mark != null);

        if (actionLayout2 == null) {
            return;
        }

        if (isCreateMode) {
            actionLayout2.removeAllViews();
            
            View view = activity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            actionLayout2.addView(view);

            MarkListAdapter.ViewHolder holder = MarkListAdapter.createViewHolder (view);
            MarkListAdapter.fillViewForMark(activity, mark, holder, 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            copyAction.onMarkClick(mark);
                        }
                    }, null, touchListener, dragListener, longClickListener, clickListener,
                    appContext, false, false);
       }
        actionLayout2.setVisibility(isCreateMode ?  View.VISIBLE : View.GONE);
    }

    /**
     * The element this panel belongs to, or null unless both ids are positive; many paths use it
     * as the top-level target.
     */
    private Element buildElement() {

        Element element = null;
        if (elementId > 0 && parentId > 0) {

            element = ElementFactory.getElement (parentId, elementId);
        }
        return element;
    }

     /**
      * Singular flag names for codes 0 to 5; any other code gets the same name as 0.
      */
     public static String getFlagName(int flagValue) {
        switch (flagValue) {
            case 0: return "Не установлен";
            case 1: return "Синий";
            case 2: return "Черный";
            case 3: return "Желтый";
            case 4: return "Не забыть!";
            case 5: return "Зеленый";
            default: return "Не установлен";
        }
    }

    /**
     * Plural names for the flag filter spinner; any code outside 1 to 5 gets the name of 0, the
     * entry for all marks.
     */
    public static String getFilterName(int flagValue) {
        switch (flagValue) {
            case 0: return "Все";
            case 1: return "Синие";
            case 2: return "Черные";
            case 3: return "Желтые";
            case 4: return "Не забыть!";
            case 5: return "Зеленые";
            default: return "Все";
        }
    }

    public static String buildFilterImageUrl( int filterMode, boolean grayColor) {
        return "$user_image;@drawable;vmg_empty_scale=1.25f;" +
                getFlagIconName(filterMode, grayColor) +
                "*scale=2f";
    }

    /**
     * Builds the multi-flag filter image string from flag codes. The list is sorted in place, so
     * the caller's list changes, into the order 0, 1, 5, 2, 3, 4 with nulls last, and only
     * positive codes add a next segment. Example: [0, 3, 5, 1] becomes [0, 1, 5, 3] and gives
     * "$filter_image;base=0,flag;next=1,flag;next=5,flag;next=3,flag;". A null or empty list gives
     * only the base segment.
     */
    public static String buildFilterParams(ArrayList<Integer> types) {

        StringBuilder sb = new StringBuilder();
        sb.append("$filter_image;base=0,flag;");

        if (types == null || types.size() == 0) {
            return sb.toString();
        }

        Collections.sort(types, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Обработка null значений
                if (a == null && b == null) return 0;
                if (a == null) return 1;      // null в конец
                if (b == null) return -1;

                // Если элементы равны
                if (a.intValue() == b.intValue()) return 0;

                // 5 идет после 1, но перед значениями от 2 и выше
                if (a.intValue() == 5) {
                    return (b.intValue() >= 2) ? -1 : 1;
                }
                if (b.intValue() == 5) {
                    return (a.intValue() >= 2) ? 1 : -1;
                }

                // Обычное сравнение по возрастанию для всех остальных
                return a.intValue() - b.intValue();
            }
        });

        for (int i = 0; i < types.size(); i++) {
            int type = types.get(i).intValue();
            if (type > 0) {
                sb.append(String.format("next=%d,flag;", type));
            }
        }
        return sb.toString();
    }

    /**
     * Opens the mark editor with request code 3113. The element extra is built from mino and
     * objectId; only a type of 0 or more adds the mark fields, so a negative type opens the editor
     * for a new mark. The search text goes along only when not blank, and the log line records the
     * ids, the type or "(none)" and the reason.
     */
    public static void startMarkEditActivityForIds (BaseActivity activity, int type, int ownerId, int chatId,
            int flagStyle, int reminderAt, int endTime, String text, int parentId,
            int objectId, int mino, String reason, String searchText) {

        if (activity == null) {
            return;
        }

        // Создаем Intent для открытия MarkEditActivity
        Intent intent = new Intent(activity, MarkEditActivity.class);

        BundleUtils.putString(intent, "bundle_param_element", Element.formatIdPair(mino, objectId));

        String msg = "(none)";

        if (type >= 0) {

            msg = String.valueOf(type);
            String periodicReminder = MarkManager.getMarkPeriod(ownerId, chatId);
            BundleUtils.putInt(intent, "mark_ser_id", ownerId);
            BundleUtils.putInt(intent, "mark_num_id", chatId);
            BundleUtils.putInt(intent, "mark_increment_id", type);
            BundleUtils.putInt(intent, "mark_flag", flagStyle);
            BundleUtils.putInt(intent, "mark_reminder", reminderAt);
            BundleUtils.putString(intent, "mark_periodic_reminder", TextUtils2.defaultIfNull(periodicReminder, ""));
            BundleUtils.putInt(intent, "mark_date_modify", endTime);
            BundleUtils.putString(intent, "mark_text", text);
            BundleUtils.putInt(intent, "mark_folder_id", parentId);

            if (!TextUtils2.isBlank(searchText)) {

                BundleUtils.putString(intent, "mark_search_text", searchText);
            }
        }

        // Открываем MarkEditActivity
        BaseActivity.launchForResult(activity, intent, 3113, String.format("emrc:mark_edit e=%d:%d incr=%s r=%s",
                        mino, objectId, msg, TextUtils2.defaultIfNull(reason, "(null)")));
    }

     /**
      * Colored icon names for flags 1 to 5; 0 and unknown codes get the outline icon, gray or
      * white by grayColor, which has no effect on the colored icons.
      */
     public static String getFlagIconName( int flag, boolean grayColor) {

        String iconName = grayColor ? ("vmg_flag_outline_gray") :

                ("vmg_flag_outline_white");

        switch (flag) {
            case 1: iconName = "vmg_atton_blue"; break;
            case 2: iconName = "vmg_atton_black"; break;
            case 3: iconName = "vmg_atton_yellow"; break;
            case 4: iconName = "vmg_atton_red"; break;
            case 5: iconName = "vmg_atton_green"; break;
        }
        return iconName;

    }

    /**
     * Opens the editor for the mark with no search text.
     */
    public static void startMarkEditForElement(BaseActivity activity, SearchItem mark, int objId, int mino, String reason) {

        startMarkEditActivity(activity, mark, objId, mino, reason, null);
    }

    /**
     * Resolves a folder id to the folder element only when it lies somewhere under this panel's
     * element, checked through isDescendantOf; ids of 0 or less, a missing element, or a folder of
     * another element give null. Relies on parentId and elementId already being set.
     */
    private Element.ParentedElement findSelectedElement(int parentId) {

        if (parentId <= 0) {
            return null;
        }

        Element.ParentedElement selectedElement = null;

        Element selEl = buildElement();

        if (selEl != null) {

            Element.ParentedElement parent13 = (Element.ParentedElement) ElementFactory.getElement(parentId, 13);
            if (isDescendantOf(parent13, selEl)) {
                selectedElement = parent13;
            }
        }

        return selectedElement;
    }

    /**
     * Same launch as startMarkEditActivityForIds, with the mark fields read from the SearchItem; a
     * null mark opens the editor for a new mark of the element.
     */
    public static void startMarkEditActivity (BaseActivity activity, SearchItem mark,
            int objId, int mino, String reason, String searchText) {

        if (activity == null) {
            return;
        }

        // Создаем Intent для открытия MarkEditActivity
        Intent intent = new Intent(activity, MarkEditActivity.class);

        BundleUtils.putString(intent, "bundle_param_element", Element.formatIdPair(mino, objId));

        String msg = "(none)";

        if (mark != null) {

            msg = String.valueOf(mark.type);
            BundleUtils.putInt(intent, "mark_ser_id", mark.ownerId);
            BundleUtils.putInt(intent, "mark_num_id", mark.chatId);
            BundleUtils.putInt(intent, "mark_increment_id", mark.type);
            BundleUtils.putInt(intent, "mark_flag", mark.flagStyle);
            BundleUtils.putInt(intent, "mark_reminder", mark.reminderAt);
            BundleUtils.putString(intent, "mark_periodic_reminder",
                    TextUtils2.defaultIfNull(MarkManager.getMarkPeriod(mark.ownerId, mark.chatId), ""));
            BundleUtils.putInt(intent, "mark_date_modify", mark.endTime);
            BundleUtils.putString(intent, "mark_text", mark.text);
            BundleUtils.putInt(intent, "mark_folder_id", mark.parentId);

            if (!TextUtils2.isBlank(searchText)) {

                BundleUtils.putString(intent, "mark_search_text", searchText);
            }
        }

        // Открываем MarkEditActivity
        BaseActivity.launchForResult(activity, intent, 3113, String.format("emrc:mark_edit e=%d:%d incr=%s r=%s",
                        mino, objId, msg, TextUtils2.defaultIfNull(reason, "(null)")));
    }

    /**
     * Logs and returns without an element; otherwise opens the editor with the element's id and
     * type.
     */
    public static void showMarkEditActivity( BaseActivity activity, SearchItem mark, Element element, String reason) {

        if (element == null) {

            AppLog.logError("EMRC", "showMarkEditActivity no element");
            return;
        }

        startMarkEditActivity(activity, mark, element.getId(), element.getType(), reason, null);
    }

    /**
     * Packs the compose bar's text and attached images into an OutboxQueue payload. Each image Uri
     * is opened, scaled through scaleImageStream to 1600, read into an ImageBuffer and stored
     * locally, and the returned local url is queued. Non-Uri keys are skipped; a failing image is
     * logged and left out while the others and the text still go through.
     */
    private String buildAttachmentsData() {

        String text = messageInput.getText().toString();

        int filterCount = getFilterCount();
        OutboxQueue outboxQueue = OutboxQueue.create();

        if (filterCount > 0) { // если фильтров нет, не заполняем аттачи

            // One increment id shared by all images of this mark, with pn numbering them 0, 1, 2
            // in attachment order; pn advances only after a successful store, so the numbers have
            // no gaps.
            int cur = MarkManager.nextIncrementId();
            int pn = 0;
            ContentResolver cr = null;

            for (Map.Entry<Object, String> entry : attachments.entrySet()) {

                Object obj = entry.getKey();
                if (obj == null) {
                    continue;
                }

                if (cr == null) {
                    cr = activity.getContentResolver();
                }

                if (obj instanceof Uri) {

                    Uri uri = (Uri) obj;
                    InputStream is = null;
                    String e = "";

                    try {
                        is = cr.openInputStream(uri);
                        String content = entry.getValue();
                        if (content != null) {
                            // The extension is the MIME type without "image/": "image/png" gives
                            // "png" and PNG output, "image/jpeg" gives "jpeg" and JPEG output, and
                            // a null or empty type falls back to "jpg".
                            e = content.replace("image/", "");
                        }
                        if (e.length() == 0) {
                            e = "jpg";
                        }

                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        if (e.toLowerCase().contains("png")) {

                            format = Bitmap.CompressFormat.PNG;
                        }

                        String cont = entry.getValue();

                        is = app.ui.DisplayUtils.scaleImageStream(is, 1600, format);

                        ImageBuffer o = new ImageBuffer();

                        try {

                            o.readFrom(is);
                            o.seek(0);

                            String localUrl = BitmapLoader.storeLocalImage("MARKS", elementId, parentId, cur, pn, cont, o.getData());

                            pn++;

                            outboxQueue.put(localUrl, localUrl);

                        } catch (Exception ex) {

                            AppLog.logException(ex);

                            AppLog.logError("EMRC", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                            uri.getPath(), e, TextUtils2.defaultIfNull(cont, "(null)")));

                        }

                    } catch (Exception ex) {

                        AppLog.logException(ex);

                        AppLog.logError("EMRC", String.format("getattachments except processing image obj=%s content=%s",
                                        obj.toString(), TextUtils2.defaultIfNull(entry.getValue(), "(null)")));
                    }
                }

            }
        }

        outboxQueue.setText(text);

        return outboxQueue.build();
    }

    /**
     * Any open popup is dismissed first, so calling with false only closes it. With true it lists
     * the six flag choices in the order 0, 1, 5, 2, 3, 4, the same order buildFilterParams sorts
     * into, and shows them above the flag button. Nothing is shown without the flag button.
     */
    private void showFilterPopup(boolean shown) {

        if (popup != null) {

            BaseActivity.dismissPopup(popup);
            popup = null;
        }

        if (!shown) { // попап не нужен

            return;
        }

        if (addButton != null) {

            LinearLayout popupLayout = null;
            popupLayout = new LinearLayout(activity);
            popupLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            popupLayout.setLayoutParams(lp);

            final BaseActivity host = activity;
            addFilterItem(host, popupLayout, 0);
            addFilterItem(host, popupLayout, 1);
            addFilterItem(host, popupLayout, 5);
            addFilterItem(host, popupLayout, 2);
            addFilterItem(host, popupLayout, 3);
            addFilterItem(host, popupLayout, 4);

            // Получаем координаты кнопки на экране
            int[] buttonLocation = new int[2];
            addButton.getLocationOnScreen(buttonLocation);
            int x = buttonLocation[0]; // координата X кнопки
            int y = buttonLocation[1]; // координата Y кнопки

            // Получаем размеры кнопки
            addButton.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            // Measured with unspecified specs to get the button's wrapped size.
            int buttonWidth = addButton.getMeasuredWidth();
            int buttonHeight = addButton.getMeasuredHeight();

            // Requires an AnchorProvider that returns a point; its x and y are read directly.
            Point p = getAnchorPoint();
            int rootWidth = p.x;
            int rootHeight = p.y;

            int adjustedX = x;
            if (x + buttonWidth > rootWidth) {
                adjustedX = rootWidth - buttonWidth;
            }

            int adjustedY = y;
            if (y + buttonHeight > rootHeight) {
                adjustedY = rootHeight - buttonHeight;
            }

            popup = new PopupWindow(activity);

            // Настраиваем PopupWindow
            popup.setContentView(popupLayout); // Устанавливаем макет
            popup.setBackgroundDrawable(ImageUtils.loadDrawable(activity, android.R.color.white)); // Устанавливаем фон
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT); // Ширина
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // Высота
            popup.setOutsideTouchable(true); // Закрыть при нажатии вне поп-апа

            // Измеряем размеры layout
            popupLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), // Ширина
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)  // Высота
            );

            // Получаем размеры содержимого
            int popupHeight = popupLayout.getMeasuredHeight();

            // Показываем попап над кнопкой
            int dyOffset = -(buttonHeight + popupHeight);
            // showAsDropDown places the popup below the anchor; shifting it up by the button's and
            // the popup's heights puts its bottom edge at the button's top. Example: a 48 px
            // button and a 300 px popup give an offset of -348.
            popup.showAsDropDown(addButton, 0, dyOffset);

        }

    }

    /**
     * Works out which alarm states the element's marks have and returns them as an alarm filter
     * string. Type 0 is always present; 1 is added when a reminder row has a future end time or
     * countForElement reports rows; 2 when a row's end time has passed, a future row's reminder
     * time has passed, or an active notification tag names this element. Example: now 1000 and a
     * row with reminder 900 and end 1200 give [0, 1, 2].
     */
    public static String buildReminderFilter(int objId, int mino) {

        final ArrayList<Integer> types = new ArrayList<>();
        types.add(0);

        boolean isRpv = false;
        boolean isOverdue = false;

        Cursor cursor = null;
        try {

            String query = DbQueries.MarkQueryBuilder.selectReminders(mino, objId);

            cursor = DatabaseHelper.rawQuery(query);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                boolean found = false;
                boolean foundOverdue = false;

                do {

                    int reminderAt = cursor.getInt(0);
                    int endTime = cursor.getInt(1);

                    // Rows with end time 0 are ignored.
                    if (endTime > 0) {

                        // Seconds since the epoch, the unit the rows are compared in.
                        int now = (int) (System.currentTimeMillis() / 1000L);

                        if (endTime <= now) { // просрочка

                            foundOverdue = true;

                        } else {

                            if (reminderAt > 0 && reminderAt <= now) { // напоминание уже наступило

                                foundOverdue = true;
                            }

                            found = true;
                        }
                    }

                } while (cursor.moveToNext());

                isRpv = found;
                isOverdue = foundOverdue;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String elementId = Element.buildTalvovanId(objId, mino);
        if (!isRpv) {

            int count = DbQueries.MarkEntrySql.countForElement(elementId);
            isRpv = count > 0;
        }

        // The notification scan runs only when the database showed nothing overdue;
        // getActiveNotifications needs API 23.
        if (!isOverdue) {

            NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {

                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) { // Android 6.0+

                    StatusBarNotification[] notifications = nm.getActiveNotifications();
                    if (notifications != null && notifications.length > 0) {
                        for (StatusBarNotification notification : notifications) {
                            if (notification == null) {
                                continue;
                            }

                            String tag = notification.getTag();
                            if (tag != null) {
                                // A matching tag carries all three markers; the text between
                                // "minitel=" and ",objid=" is compared with this element's id, and
                                // the scan stops at the first match.
                                boolean isMiniTel = tag.contains("minitel=") &&
                                        tag.contains(",objid=") &&
                                        tag.contains(",objtype=");

                                if (isMiniTel) {

                                    TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(tag);
                                    scanner.readUntilString("minitel=");
                                    String id = scanner.readUntilString(",objid=");

                                    isOverdue = id.equals(elementId);
                                    if (isOverdue) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (isRpv) {

            types.add(1);
        }

        if (isOverdue) {

            types.add(2);
        }

        return buildAlarmFilter (types);
    }

    /**
     * Clock image in the smaller, non-formatted form.
     */
    public static String getClockImageUrl(boolean isEnabled, boolean isElement) {
        return buildClockImageUrl(isEnabled, isElement, false);
    }

    public static String buildClockImageUrl( boolean isEnabled, boolean isElement, boolean isFormatted) {
        String url = "$user_image;@drawable;vmg_empty_scale=" + (!isFormatted ? "1.25f;" : "2.75f;");

        if (!isEnabled) {

            url += !isElement ? ("vmg_clock_outline_white") :
                    ("vmg_clock_outline_gray");
        } else {
            url += "vmg_clock_color";
        }

        url += !isFormatted ? ("*scale=2f") :
                ("");

        return url;
    }

    /**
     * Flag chosen for the new mark, read back from the flag button's tag written by
     * setAlarmFilter; 0 without the button, without a tag, or for text that is not a number.
     */
    private int getFilterTagId() {

        int typeFilter = 0;
        if (addButton != null) {

            String tag = (String) addButton.getTag();
            if (tag != null) {
                typeFilter = TextUtils2.parseIntOrDefault(tag, 0);
            }
        }
        return typeFilter;
    }

    // Функция для получения значения фильтра из тега кнопки
    private String getFolderTag() {
        // Returns the reminder tag written by setReminderFilter: a time as text, a schedule text,
        // or null.
        String folderTag = null;

        if (filterButton != null) {
            Object tag = filterButton.getTag();
            if (tag != null && tag instanceof String) {
                folderTag = (String) tag;
            }
        }

        return folderTag;
    }

    /**
     * Unlike goToMark, always opens the mark's folder through the activity, even when it belongs
     * to the element already shown; folders, system rows and marks without an element are logged
     * and ignored.
     */
    public static void goToMarkFolder(BaseActivity activity, SearchItem mark) {

        if (activity == null || mark == null) {
            AppLog.logError("EMRC", "goToMarkFolder input error");
            return;
        }

        if (mark.isOwned || mark.isSystem) {
            AppLog.logError("EMRC", "goToMarkFolder mark is folder");
            return;
        }

        Element element = mark.element;
        if (element == null) {
            AppLog.logError("EMRC", "goToMarkFolder mark has no element");
            return;
        }

        BaseActivity.openFolder(activity, element, mark.parentId, false);
    }

    /**
     * True when the first folder row is a system row. The reorder menu then treats index 0 as
     * fixed: moving up is allowed only from index 2 on, and moving to the start lands on index 1.
     */
    private boolean isFirstMarkFolder() {
        if (serviceMarks == null || serviceMarks.size() == 0) {
            return false;
        }

        SearchItem item = serviceMarks.get(0);
        if (item == null) {
            return false;
        }

        return item.isSystem;
    }

    /**
     * Adds one flag choice to the popup; context is only checked for null and used for sizing, and
     * nothing is added unless the activity is still active. Tapping the row applies the flag
     * stored in its tag and closes the popup; a tag that is not a number gives flag 0.
     */
    private void addFilterItem(Context context, LinearLayout dlg, int flag) {

        if (dlg == null || context == null) {
            return;
        }

        BaseActivity host = activity;

        if (BaseActivity.isActive(host)) {

            LayoutInflater inflater = BaseActivity.getInflater(host);
            View dlgContent = inflater.inflate(R.layout.mark_filter_item_layout, null, false);

            // Получаем ссылки на компоненты интерфейса
            ImageView imgView = dlgContent.findViewById(R.id.markFilterImg);
            ImageView animatedImgView = dlgContent.findViewById(R.id.markFilterAnimatedImg);
            TextView textView = dlgContent.findViewById(R.id.markFilterText);
            LinearLayout dlgLayout = dlgContent.findViewById(R.id.markFilterTotalLayout);

            String flagImageUrl = MarkListPanel.buildFilterImageUrl(flag, false);
            imgView.setImageDrawable(ImageUtils.drawableFromRef(flagImageUrl));
            animatedImgView.setVisibility(View.GONE);

            TextScaler.setTextSize(textView, context, TextScaler.baseTextSize * 1.5F);
            String clarification = MarkListPanel.getFlagName(flag);
            textView.setText(clarification);
            textView.setPadding(0, 0, TextScaler.dpToPx(5.0F, context), 0);

            dlgLayout.setTag(String.valueOf(flag));
            dlgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    int newix = 0;
                    if (tag != null) {
                        newix = TextUtils2.parseIntOrDefault(tag, 0);
                    }

                    setAlarmFilter(newix);

                    showFilterPopup(false);
                }
            });

            dlg.addView(dlgContent);
        }
    }

	/**
	 * Fields from here on serve setupViews; most are second names that bindViews points at the
	 * same views as the fields above. visibleMarks is set to the very list object resultMarks
	 * holds.
	 */
	private ArrayList<SearchItem> visibleMarks;
	private ImageView iconView;
	private MarkSummary summary;
	private TextView counterText;
	private ArrayList<FilterItem> flagFilterItems;
	private ArrayList<FilterItem> alarmFilterItems;
	private MarkFilterAdapter flagFilterAdapter;
	private MarkFilterAdapter alarmFilterAdapter;
	private ArrayList<FilterItem> sortItems;
	private MarkFilterAdapter sortAdapter;
	private MarkListAdapter.OnMarkClickListener markClickListener;
	private LinearLayout header = null;
	private LinearLayout toolbarLayout = null;
	private LinearLayout addButtonLayout = null;
	private ImageView addButtonIcon = null;
	private LinearLayout flagFilterLayout = null;
	private Spinner flagSpinner = null;
	private ImageView flagArrow = null;
	private LinearLayout alarmFilterLayout = null;
	private Spinner alarmSpinner = null;
	private ImageView alarmArrow = null;
	private LinearLayout searchOpenLayout = null;
	private ImageView searchOpenIcon = null;
	private LinearLayout searchPanel = null;
	private ImageView globalSearchIcon = null;
	private EditText searchInput = null;
	private ImageView searchStatusIcon = null;
	private LinearLayout searchApplyLayout = null;
	private ImageView searchApplyIcon = null;
	private ImageView searchDownIcon = null;
	private ImageView searchUpIcon = null;
	private LinearLayout searchCloseLayout = null;
	private ImageView searchCloseIcon = null;
	private ScrollView emptyScroll = null;
	private LinearLayout contentLayout = null;
	private LinearLayout footerLayout = null;
	private LinearLayout reminderLayout = null;
	private TextView reminderText = null;
	private TextView reminderHideButton = null;
	private TextView noMarksCaptionText = null;
	private LinearLayout noMarksCaptionLayout = null;
	private TextView noMarksAddText = null;
	private TextView emptyListCaptionText = null;
	private ImageButton sortButton = null;
	private LinearLayout sendPanel = null;
	private ImageView attachButton = null;
	private LinearLayout sendLayout = null;
	private ImageView sendButton = null;
	private ImageView newMarkButton = null;
	private LinearLayout extraPanel = null;
	private ImageView progressIcon = null;
	private LinearLayout favoritesLayout = null;
	private ImageView favoritesStar = null;
	/**
	 * Counts touches on the flag spinner and clicks on its button; onItemSelected acts only when
	 * it is positive and then zeroes it, so selections made in code are ignored.
	 */
	private int spinnerTouchCount = 0;
	private Element.ParentedElement currentFolder = null;
	/**
	 * Initial flag handed to setAlarmFilter by setupViews; -1 becomes 0 there.
	 */
	private int sortType = -1;
	private int alarmFilterSelection = 0;
	/**
	 * When set, the next selection callback of that spinner only updates the icon and then clears
	 * the flag.
	 */
	private boolean skipFlagSelection = false;
	private boolean skipAlarmSelection = false;
	private String initialSearch = null;
	private float downY = -Float.MAX_VALUE;
	/**
	 * Makes setupViews do its work only once even if bindViews is called again.
	 */
	private boolean initialized = false;
	private BaseFragment fragment;
	/**
	 * Same value as elementId, set in the constructor; setupViews passes it as the type to
	 * ElementFactory.find.
	 */
	public int elementType;
	public int displayMode;
	private int savedPosition;
	private ElementSelectListener selectListener;
	private DoneCallback doneCallback;

	/**
	 * Styles the bound views and attaches every listener, the adapter and the drag helper; runs
	 * once, guarded by initialized. Many views are used without null checks, so bindViews must
	 * have been given all of them.
	 */
	private void setupViews() {
		if (initialized) return;

		if (statusText != null) {
			TextScaler.setTypefaceRecursive(statusText, activity);
			statusText.setIncludeFontPadding(false);
			TextScaler.setTextSize(statusText, FontSettingsPanel.getContactGroupNameSize() * 1.0f);
		}
		if (counterText != null) {
			TextScaler.setTypefaceRecursive(counterText, activity);
			counterText.setIncludeFontPadding(false);
			TextScaler.setTextSize(counterText, FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f);
			TextScaler.setDefaultPadding(counterText, activity);
			counterText.setText("0");
		}
		if (headerLayout != null)
			headerLayout.setVisibility(View.GONE);
		notifySelection();
		visibleMarks = resultMarks; // the list the load tasks fill
		serviceMarks = new ArrayList<SearchItem>();
		// Disabled transcript mode keeps the list from scrolling to the bottom when its data
		// changes.
		markListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		markListView.setDivider(null);
		markListView.setScrollbarFadingEnabled(false);
		ListViewStyler.apply(markListView, activity, true);
		elementLabel = String.format("elem %d:%d", elementType, parentId);
		if (header != null) {
			header.setBackgroundColor(Color.parseColor("#F3F4F8"));
		}

		tintIcon(flagFilterLayout, R.drawable.mark_filter);
		tintIcon(alarmFilterLayout, R.drawable.mark_filter);

		tintIcon(flagArrow, R.drawable.vmg_contact_group_down);
		tintIcon(alarmArrow, R.drawable.vmg_contact_group_down);

		searchPanel.setBackgroundColor(ImageUtils.getColor(activity, R.color.colorSearchPanel));
		searchInput.setSingleLine(true);
		tintIcon(searchDownIcon, R.drawable.vmg_search_round_down);
		tintIcon(searchUpIcon, R.drawable.vmg_search_round_up);

		tintIcon(sendPanel, R.drawable.rounded_corner_for_send_panel);
		sendButton.setBackgroundColor(ImageUtils.getColor(activity, android.R.color.transparent));

		// Tapping the filter bar clears the active filters.
		View.OnClickListener smClick = new View.OnClickListener() {
			public void onClick(View v) {
				if (MarkListPanel.this.hasActiveFilters())
					MarkListPanel.this.refreshOverlay();
			}
		};
		if (addButtonLayout != null)
			addButtonLayout.setOnClickListener(smClick);
		if (addButtonIcon != null)
			addButtonIcon.setOnClickListener(smClick);

		if (extraPanel != null) {
			extraPanel.setVisibility(View.GONE);
		}
		BaseActivity.styleProgressIcon(progressIcon);
		TextScaler.setMediumTextSize(searchInput);
		TextScaler.setMediumTextSize(reminderText);
		TextScaler.setMediumTextSize(reminderHideButton);
		TextScaler.setMediumTextSize(noMarksCaptionText);
		TextScaler.setMediumTextSize(noMarksAddText);
		TextScaler.setMediumTextSize(emptyListCaptionText);
		TextScaler.setMediumTextSize(messageInput);
		TextScaler.setMediumTextSize(counterLabel);

		noMarksCaptionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.addNewMark("noMarksCaptionLayout");
			}
		});

		noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.addNewMark("noMarksCaptionText");
			}
		});

		float size = FontSettingsPanel.getMessagesTextSize();
		TextScaler.setTypefaceRecursive(noMarksCaptionText, activity);
		TextScaler.setTextSize(noMarksCaptionText, size);
		TextScaler.setTypefaceRecursive(emptyListCaptionText, activity);
		TextScaler.setTextSize(emptyListCaptionText, size);

		// Padding equal to the caption's text size: a 30 px text gives 30 px on each side, both
		// for the caption and for the empty-list caption's parent layout.
		int pad = (int) noMarksCaptionText.getTextSize();
		noMarksCaptionText.setPadding(pad, pad, pad, pad);
		ViewParent phs = emptyListCaptionText.getParent();
		if (phs != null && phs instanceof LinearLayout) {
			LinearLayout mayBeHeader = (LinearLayout) phs;
			mayBeHeader.setPadding(pad, pad, pad, pad);
		}

		TextScaler.setTypefaceRecursive(noMarksAddText, activity);
		TextScaler.setTextSize(noMarksAddText, size);
		noMarksAddText.setIncludeFontPadding(false);

		// Half the add text's size: 30 px text gives 15 px vertical and 30 px horizontal padding
		// on the caption layout.
		pad = (int) (noMarksAddText.getTextSize() * 0.5f);
		noMarksCaptionLayout.setPadding(pad * 2, pad, pad * 2, pad);

		View.OnClickListener addInNoMarks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.addNewMark("noMarksAdd");
			}
		};
		// setOnClickListener replaces the listener attached above, so taps on the caption layout
		// now report "noMarksAdd".
		noMarksCaptionLayout.setOnClickListener(addInNoMarks);
		noMarksAddText.setOnClickListener(addInNoMarks);

		TextScaler.applyPadding(reminderHideButton, activity, true);

		attachButton.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_attach"));
		// Attach menu: the first entry starts the camera; the second, on API 16 and above, opens
		// the gallery when read storage permission is granted and otherwise reports through
		// notifyElementReady.
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View anchor) {
				ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<>();
				items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_photo", TextUtils2.getAppString(R.string.action_camera_attach), new View.OnClickListener() {
					public void onClick(View v) {
						MarkListPanel.this.showMarkHelp();
					}
				}));

				items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_picture", TextUtils2.getAppString(R.string.action_gallery_attach), new View.OnClickListener() {
					public void onClick(View v) {
						if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
							int readPerm = ContextCompat.checkSelfPermission(ImageUtils.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
							if (readPerm != PackageManager.PERMISSION_GRANTED) {
								AppLog.logInfo("EMRC", "need get permissions");
								notifyElementReady();
							} else {
								reportMarkClosed();
							}
						}
					}
				}));

				Point menuOffset = activity.getMenuOffset();
				int offsetX = menuOffset.x;
				int offsetY = menuOffset.y;
				ContextMenuPopup.show(items, activity, anchor, offsetX, offsetY, activity.getMenuWidth(), activity.getMenuHeight(), false);
			}
		});
		// When the chip area is measured, the scroll view around it is resized to match.
		flowLayout.setMeasuredListener(new FlowLayout.MeasuredListener() {
			public void onMeasured(View v) {
				if (v != null && v == flowLayout) {
					MarkListPanel.this.updatePreviewLayout();
				}
			}
		});
		flowLayout.setVisibility(View.GONE);
		emptyScroll.setVisibility(View.GONE);
		reminderText.setText(TextUtils2.getStringFromContext(activity, R.string.no_marks_description_text));
		reminderHideButton.setText("Я понял, больше не показывать");
		// Initial caption, with the element's title on a new line when both ids are positive;
		// refreshEmptyState replaces these texts after each load.
		StringBuilder emptyText = new StringBuilder("Нет моих пометок");
		if (elementType > 0 && elementId > 0) {
			Element ew = ElementFactory.find(parentId, elementType);
			if (ew != null) {
				emptyText.append(" к\r\n");
				emptyText.append(ew.getTitle());
			}
		}
		noMarksCaptionText.setGravity(Gravity.CENTER_HORIZONTAL);
		noMarksCaptionText.setText(emptyText.toString());
		emptyListCaptionText.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyListCaptionText.setText(emptyText.toString());
		size = FontSettingsPanel.getContactOrgNameSize();
		TextScaler.setTextSize(reminderText, size);
		TextScaler.setTextSize(reminderHideButton, size);
		TextScaler.setTypefaceRecursive(reminderText, activity);
		TextScaler.setTypefaceRecursive(noMarksCaptionText, activity);
		TextScaler.setMediumTextSize(noMarksCaptionText);
		TextScaler.setTypefaceRecursive(emptyListCaptionText, activity);
		TextScaler.setMediumTextSize(emptyListCaptionText);
		TextScaler.setTypefaceRecursive(reminderHideButton, activity);
		reminderHideButton.setTypeface(reminderHideButton.getTypeface(), Typeface.BOLD);
		reminderHideButton.setTextColor(Color.parseColor("#FFFFFF"));
		reminderText.setTextColor(Color.parseColor("#000000"));
		// Hides the hint and stores "hide", which refreshEmptyState reads back to keep it hidden.
		reminderHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reminderLayout.setVisibility(View.GONE);

				PrefsCache.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
			}
		});

		// Registers drag handling with five callbacks: the predicate allows a drop only while
		// isDragEnabled holds and ItemDragHelper agrees; enter, exit and end highlight or clear a
		// hovered row, returning early when the target is a plain mark; the drop callback asks for
		// confirmation and then moves the dragged item.
		ItemDragHelper.register(new ItemDragHelper.CanDropPredicate() {
			@Override
			public boolean test(SearchItem source, SearchItem target) {
				return MarkListPanel.this.isDragEnabled() && ItemDragHelper.canDrop(source, target);
			}
		}, new ItemDragHelper.DragEnterCallback() {
			@Override
			public void onEnter(View hovered, SearchItem source, SearchItem target) {
				if (target != null && !target.isOwned)
					return;
				if (hovered != null && hovered.getBackground() != null) {
					// Multiplies the hovered row's background with a translucent green.
					PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#3300ff00"), PorterDuff.Mode.MULTIPLY);
					hovered.getBackground().setColorFilter(colorFilter);
					hovered.invalidate();
				}
			}
		}, new ItemDragHelper.DragExitCallback() {
			@Override
			public void onExit(View hovered, SearchItem source, SearchItem target) {
				if (target != null && !target.isOwned)
					return;
				if (hovered != null && hovered.getBackground() != null) {
					hovered.getBackground().clearColorFilter();
					hovered.invalidate();
				}
			}
		}, new ItemDragHelper.DragEndCallback() {
			@Override
			public void onEnd(View hovered, SearchItem source, SearchItem target) {
				if (target != null && !target.isOwned)
					return;
				if (hovered != null && hovered.getBackground() != null) {
					hovered.getBackground().clearColorFilter();
					hovered.invalidate();
				}
			}
		}, new ItemDragHelper.DropCallback() {
			@Override
			public void onDrop(View droppedOn, final SearchItem source, final SearchItem target, String message) {
				// Only drops onto folder rows count, and system rows cannot be dragged.
				if (source == null || target == null || message == null)
					return;
				if (!target.isOwned)
					return;
				if (source.isSystem)
					return;

				ComplaintDialogButton dialog = new ComplaintDialogButton("Пометки", message, 2, -1);

				DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
					@Override
					public void onChoiceSelected(ComplaintDialogButton button, int which) {
						// Choice 2 is the confirming answer here and in every dialog of this
						// class.
						if (which != 2) {
							return;
						}

						// A plain mark is re-filed by its id; a folder is moved as a whole. The
						// target is the system row's parentId or the folder's categoryId, and an
						// id of 0 moves a folder onto the row's element, the top level.
						if (!source.isOwned) {
							int targetId = target.isSystem ? target.parentId : target.categoryId;
							MarkManager.setMarkFolder(ElementFactory.find(parentId, elementType), source.type, targetId);
						} else {
							int targetId = target.isSystem ? target.parentId : target.categoryId;
							Element targetElem = targetId > 0 ? ElementFactory.find(targetId, 13) : target.element;
							MarkManager.moveFolder((Element.ParentedElement) ElementFactory.find(source.categoryId, 13), targetElem);
						}
					}
				}, false);
			}
		});

		// Row menu handler; the SearchItem comes from the tag of the tapped menu button. Folder
		// rows (isOwned) get copy, cut, a reorder submenu when the folder can move, and delete;
		// plain marks get copy, cut, edit, go to folder when canGoToMarkFolder allows, and delete.
		// Every action rechecks the item's kind before acting.
		clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == null)
					return;
				final SearchItem sc = (SearchItem) v.getTag();
				if (sc == null)
					return;
				if (sc.isOwned) {
					boolean canMoveUp = false;
					boolean canMoveDown = false;
					if (!sc.isSystem) {
						// Position among the level's folder rows; system rows get no reorder
						// entries.
						int pos = serviceMarks.indexOf(sc);
						if (isFirstMarkFolder()) {
							canMoveUp = pos > 1;
						} else {
							canMoveUp = pos > 0;
						}

						canMoveDown = PositionChecks.canMoveDown(pos, serviceMarks.size());
					}
					boolean enable = false;
					if (canMoveUp || canMoveDown) {
						enable = true;
					}

					final boolean finalCanMoveUp = canMoveUp;
					final boolean finalCanMoveDown = canMoveDown;
					final boolean showPositionEdit = enable;
					ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();

					menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy", TextUtils2.getAppString(R.string.action_folder_mark_copy), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null) return;
							if (!sc.isOwned) return;
							if (sc.isSystem) return;
							Element.ParentedElement foundElem = MarkListPanel.this.findSelectedElement(sc.categoryId);
							// Folder copy: remembers the folder's id, the folder it sits in and
							// its caption, then shows the paste row.
							actionRow = new MarkRow(true, false, buildElement(), null, -1, -1, sc.categoryId, -1, sc.parentId, MarkListAdapter.markIconText(foundElem));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", TextUtils2.getAppString(R.string.action_folder_mark_cut), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (!sc.isOwned)
								return;
							if (sc.isSystem)
								return;
							Element.ParentedElement foundElem = MarkListPanel.this.findSelectedElement(sc.categoryId);
							// Folder cut, with the same fields as copy and isCopy false.
							MarkListPanel.this.actionRow = new MarkListPanel.MarkRow(false, false, buildElement(), null, -1, -1, sc.categoryId, -1, sc.parentId, MarkListAdapter.markIconText(foundElem));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					if (showPositionEdit) {
						// Reorder submenu; each entry changes serviceMarks in place and persists
						// the new order through saveMarkOrder.
						final ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<>();
						if (finalCanMoveUp) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isOwned)
										return;
									if (sc.isSystem)
										return;
									// Target index 1 when a system row holds index 0, else 0; a
									// folder already first stays where it is.
									int pos = serviceMarks.indexOf(sc);
									int dst = -1;
									if (isFirstMarkFolder()) {
										if (pos > 1) dst = 1;
									} else {
										if (pos > 0) dst = 0;
									}
									if (dst >= 0) {
										serviceMarks.remove(sc);
										serviceMarks.add(dst, sc);
										MarkManager.saveMarkOrder(getCurrentNode(), serviceMarks);
									}
								}
							}));
						}
						if (finalCanMoveUp) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isOwned)
										return;
									if (sc.isSystem)
										return;
									// One step up: with a system row first, positions 0 and 1
									// cannot move; a folder at 3 goes to 2.
									int pos = serviceMarks.indexOf(sc);
									if (isFirstMarkFolder()) {
										if (pos <= 1) pos = -1;
									} else {
										if (pos <= 0) pos = -1;
									}
									if (pos >= 0) {
										serviceMarks.remove(sc);
										serviceMarks.add(pos - 1, sc);
										MarkManager.saveMarkOrder(getCurrentNode(), serviceMarks);
									}
								}
							}));
						}
						if (finalCanMoveDown) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isOwned)
										return;
									if (sc.isSystem)
										return;
									// One step down; after removing the folder the list is one
									// shorter, so a target equal to its size appends. Example:
									// with four folders, the folder at 2 goes to 3, which is the
									// end once it has been removed.
									int pos = serviceMarks.indexOf(sc);
									int dst = pos + 1;
									if (pos >= 0 && dst <= serviceMarks.size() - 1) {
										serviceMarks.remove(sc);
										if (dst == serviceMarks.size()) {
											serviceMarks.add(sc);
										} else {
											serviceMarks.add(dst, sc);
										}
										MarkManager.saveMarkOrder(getCurrentNode(), serviceMarks);
									}
								}
							}));
						}

						if (finalCanMoveDown) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isOwned)
										return;
									if (sc.isSystem)
										return;
									// Moves to the end unless it is already last.
									int pos = serviceMarks.indexOf(sc);
									if (pos >= 0 && pos < serviceMarks.size() - 1) {
										serviceMarks.remove(sc);
										serviceMarks.add(sc);
										MarkManager.saveMarkOrder(getCurrentNode(), serviceMarks);
									}
								}
							}));
						}

						menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_mark_folder_move_in_list), false, false, true, false, false, false, new View.OnClickListener() {
							public void onClick(View v2) {
								if (v2 == null)
									return;
								if (sc == null)
									return;
								if (!sc.isOwned)
									return;
								if (sc.isSystem)
									return;
								// the submenu is anchored to the whole menu row
								LinearLayout oneMarkRow = (LinearLayout) (v2.getId() != R.id.contextMenuItemLayoutTotalLayout ? v2.getParent() : v2);
								Point offset = MarkListPanel.this.activity.getMenuOffset();
								int offsetX = offset.x;
								int offsetY = offset.y;
								ContextMenuPopup.show(items, activity, oneMarkRow, offsetX, offsetY, activity.getMenuWidth(), activity.getMenuHeight(), true);
							}
						}));
					}

					menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", TextUtils2.getAppString(R.string.action_folder_mark_delete), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (!sc.isOwned)
								return;
							if (sc.isSystem)
								return;
							// Counts the folder's contents first, x sub-folders and y marks, to
							// list what will be deleted with it. Example: x 2 and y 5 add the
							// lines " - 2 подпапки" and " - 5 пометок".
							final Element.ParentedElement dir = (Element.ParentedElement) ElementFactory.find(sc.categoryId, 13);
							Point count = MarkManager.computeFolderSize(dir);
							String str = "Удалить папку?";
							if (count.x > 0 || count.y > 0) {
								String sub = "";
								if (count.x > 0) {
									sub = " - " + MarkListPanel.formatCountWithEnding("подпап", count.x);
								}

								if (count.y > 0) {
									if (sub.length() > 0) {
										sub = sub + "\r\n";
									}

									sub = sub + " - " + MarkListPanel.formatCountWithEnding("помет", count.y);
								}

								if (sub.length() > 0) {
									str = "Удалить папку?\r\n" + String.format("Также будет удалено:\r\n%s", sub);
								}
							}

							ComplaintDialogButton dialog = new ComplaintDialogButton("Пометки", str, 2, -1);
							DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
								@Override
								public void onChoiceSelected(ComplaintDialogButton button, int which) {
									if (which != 2) {
										return;
									}

									// Deletes the folder from this element once confirmed.
									MarkManager.deleteFolder(ElementFactory.find(parentId, elementType), dir);
								}
							}, false);
						}
					}));
					Point menuOffset = activity.getMenuOffset();
					int offsetX = menuOffset.x;
					int offsetY = menuOffset.y;
					ContextMenuPopup.show(menuItems, activity, v, offsetX, offsetY, activity.getMenuWidth(), activity.getMenuHeight(), false);
				} else {
					ArrayList<ContextMenuPopup.ContextMenuItem> menuItems2 = new ArrayList<>();

					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy", TextUtils2.getAppString(R.string.action_mark_copy), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (sc.isOwned)
								return;
							if (sc.isSystem)
								return;
							// Mark copy: keeps text, flag style, reminder, mark id and folder id,
							// with leading spaces stripped from the caption.
							actionRow = new MarkListPanel.MarkRow(true, true, buildElement(), sc.text, sc.flagStyle, sc.reminderAt, sc.categoryId, sc.type, sc.categoryId, SearchItem.stripLeadingSpaces(sc.text));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", TextUtils2.getAppString(R.string.action_mark_cut), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (sc.isOwned)
								return;
							if (sc.isSystem)
								return;
							actionRow = new MarkRow(false, true, buildElement(), sc.text, sc.flagStyle, sc.reminderAt, sc.categoryId, sc.type, sc.categoryId, SearchItem.stripLeadingSpaces(sc.text));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_mark_change_name), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (sc.isOwned)
								return;
							if (sc.isSystem)
								return;
							// Opens the editor for the mark.
							MarkListPanel.startMarkEditForElement(activity, sc, parentId, elementType, "emrc_popup:change_mark");
						}
					}));
					MarkListPanel ths = MarkListPanel.this;
					// Offered only when the mark's folder differs from what is shown.
					if (canGoToMarkFolder(ths.activity, sc))
						menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open", TextUtils2.getAppString(R.string.action_mark_go_to_folder), new View.OnClickListener() {
							public void onClick(View v2) {
								goToMark(MarkListPanel.this.activity, sc);
							}
						}));
					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", TextUtils2.getAppString(R.string.action_mark_delete_name), new View.OnClickListener() {
						public void onClick(View itemView) {
							if (sc == null)
								return;
							if (sc.isOwned)
								return;
							if (sc.isSystem)
								return;
							ComplaintDialogButton dialog = new ComplaintDialogButton("Пометка", "Удалить пометку?", 2, -1);
							DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
								@Override
								public void onChoiceSelected(ComplaintDialogButton button, int which) {
									if (which != 2) {
										return;
									}

									if (sc == null) {
										AppLog.logWarning("EMRC", "MarksSubscriber.uiRemoveMark no markItem");
									} else {
										// Deletes the mark by its element and id once confirmed.
										MarkManager.deleteMark(sc.element, sc.type);
									}
								}
							}, false);
						}
					}));
					Point menuOffset2 = activity.getMenuOffset();
					int offsetX2 = menuOffset2.x;
					int offsetY2 = menuOffset2.y;
					ContextMenuPopup.show(menuItems2, activity, v, offsetX2, offsetY2, activity.getMenuWidth(), activity.getMenuHeight(), false);
				}
			}
		};

		// Tapping a folder row pushes the folder being left onto folderStack, opens the tapped one
		// (an id of 0 returns to top level), closes the compose bar and reloads; tapping a mark
		// opens the editor.
		markClickListener = new MarkListAdapter.OnMarkClickListener() {
			@Override
			public void onMarkClick(SearchItem item) {
				if (item == null)
					return;
				if (item.isOwned) {
					folderStack.push(currentParent);
					int folderId = item.isSystem ? item.parentId : item.categoryId;
					if (folderId == 0)
						currentParent = null;
					else
						currentParent = (Element.ParentedElement) ElementFactory.find(item.categoryId, 13);
					setSearchMode(false);
					reloadMarks(true, -1, true);
				} else {
					MarkListPanel.startMarkEditForElement(activity, item, parentId, elementType, "one_element:mark_click");
				}
			}
		};

		// Reports the element of a plain mark to positionListener, if one was given.
		markActionCallback = new MarkListAdapter.OnMarkClickListener() {
			@Override
			public void onMarkClick(SearchItem item) {
				if (item != null && !item.isOwned && item.element != null) {
					if (positionListener == null)
						return;
					positionListener.onPosition(item.element.getType(), item.element.getId());
				}
			}
		};
		// Returns false so the touch still reaches click and long-click handling.
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						MarkListPanel.this.downX = event.getRawX();
						MarkListPanel.this.downY = event.getRawY();
					}
				}
				return false;
			}
		};
		// A long press opens the same menu as the row's menu button by passing that button to
		// clickListener, which reads the SearchItem from its tag; returns true to consume the
		// press.
		longClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (v != null) {
					ImageView menuBtn = null;
					try {
						menuBtn = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
					} catch (Exception ex) {
					}
					if (menuBtn != null) {
						clickListener.onClick(menuBtn);
					}
				} else
					return false;

				return true;
			}
		};

		dragListener = ItemDragHelper.dragListener;

		// The adapter shows visibleMarks, the same list as resultMarks.
		adapter = new MarkListAdapter(activity, visibleMarks, clickListener, markClickListener, markActionCallback, touchListener, longClickListener, dragListener, fragment, false);

		markListView.setAdapter(adapter);
		// New-mark button sized 1.25 times the base icon size.
		int value = (int) (ImageUtils.getInstance().baseWidth * 1.25f);
		int h = (int) (ImageUtils.getInstance().baseHeight * 1.25f);
		TextScaler.setImageSize(newMarkButton, value, h);
		newMarkButton.setScaleType(ImageView.ScaleType.FIT_XY);

		newMarkButton.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_new_message"));
		newMarkButton.setOnClickListener(this);
		try {
			// The cast succeeds only when the button sits in a RelativeLayout; otherwise the
			// exception is swallowed and the margin skipped.
			ViewGroup.MarginLayoutParams lpn = (RelativeLayout.LayoutParams) newMarkButton.getLayoutParams();
			if (lpn != null) {
				lpn.setMargins(0, 0, 0, TextScaler.getBaseTextPx(activity));
				newMarkButton.setLayoutParams(lpn);
			}
		} catch (Exception ignored) {
		}

		sendLayout.setBackgroundColor(Color.TRANSPARENT);
		int pds = TextScaler.dpToPx(2.5f, activity);
		inputBar.setPadding(pds * 2, 0, 0, pds);
		// An empty listener makes the bar clickable, so taps on its empty area are consumed there.
		inputBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		TextScaler.setTextSize(messageInput, FontSettingsPanel.getMarksTextSize());
		messageInput.setFocusableInTouchMode(true);
		messageInput.setFocusable(true);
		DrawableUtils.setBackground(messageInput, null);

		messageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.showKeyboard(activity, messageInput);
			}
		});

		// Back while typing closes the compose bar and consumes the key, so the host's back
		// handling does not run.
		messageInput.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
			public boolean onKeyPre(EditText v, int keyCode, KeyEvent event) {
				if (v != null && v == messageInput) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						MarkListPanel.this.setSearchMode(false);
						return true;
					}
				}
				return false;
			}
		});

		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				BaseActivity aac = activity;
				if (hasFocus) {
					BaseActivity.showKeyboard(aac, messageInput);
				} else {
					BaseActivity.hideKeyboard(aac, messageInput);
				}
			}
		});
		messageInput.setIncludeFontPadding(false);

		newMarkButton.setVisibility(View.VISIBLE);
		inputBar.setVisibility(View.GONE);

		sendButton.setImageDrawable(ImageUtils.getDrawableByRef("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
		sendButton.setOnClickListener(this);

		sendLayout.setOnClickListener(this);

		DrawableUtils.setBackground(sortButton, new TabsController.CircleDrawable("#E2E6F1"));

		sortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sortSpinner != null) {
					spinnerTouchCount++;
					sortSpinner.performClick();
				}
			}
		});

		sortSpinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				spinnerTouchCount++;
				return false;
			}
		});

		// Six flag choices; position i shows flag MarkManager.toSortType(i), and the selection
		// listener maps positions back the same way.
		sortItems = new ArrayList<FilterItem>();
		for (int i = 0; i < 6; i++) {
			int m = MarkManager.toSortType(i);
			final String icon = buildFilterImageUrl(m, false);
			sortItems.add(new FilterItem(getFlagName(m), icon, false, icon, false));
		}

		sortAdapter = new MarkFilterAdapter(activity, sortItems, fragment);
		sortSpinner.setAdapter(sortAdapter);

		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// only selections made by the user after touching the spinner count
				if (spinnerTouchCount <= 0) {
					return;
				}
				spinnerTouchCount = 0;

				// A negative position falls back to flag 0.
				int m = position >= 0 ? MarkManager.toSortType(position) : 0;
				setAlarmFilter(m);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The dropdown is pushed below the button by a top margin of the button's measured height.
		sortButton.measure(-2, -2);
		int offsetV = sortButton.getMeasuredHeight();
		ViewGroup.MarginLayoutParams lp = (LinearLayout.LayoutParams) sortSpinner.getLayoutParams();
		lp.setMargins(0, offsetV, 0, 0);
		sortSpinner.setLayoutParams(lp);

		DrawableUtils.setBackground(filterButton, new TabsController.CircleDrawable("#E2E6F1"));
		filterButton.setOnClickListener(this);

		counterLabel.setText("");

		TextScaler.setSmallTextSize(counterLabel);
		flagArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flagSpinner.performClick();
			}
		});

		// Flag filter spinner with gray icons and plural names; its selected position is stored as
		// activeFlag.
		flagFilterItems = new ArrayList<FilterItem>();
		for (int i = 0; i < 6; i++) {
			int m = MarkManager.toSortType(i);
			final String icon = buildFilterImageUrl(m, true);
			flagFilterItems.add(new FilterItem(getFilterName(m), icon, false, icon, false));
		}

		flagFilterAdapter = new MarkFilterAdapter(activity, flagFilterItems, fragment);
		flagSpinner.setAdapter(flagFilterAdapter);

		// The icon shows the selected state for any entry but the first; a pending skip swallows
		// one callback, otherwise the position becomes the flag filter.
		flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int drawableId = R.drawable.mark_filter;
				if (position > 0) drawableId = R.drawable.mark_filter_selected;
				tintIcon(flagFilterLayout, drawableId);
				if (skipFlagSelection) {
					MarkListPanel.this.skipFlagSelection = false;
					return;
				}

				MarkListPanel.this.setMarkState(position, true);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		alarmArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmSpinner.performClick();
			}
		});

		// Alarm filter entries at positions 0, 1 and 2, stored as activeSortFilter.
		alarmFilterItems = new ArrayList<FilterItem>();
		alarmFilterItems.add(new FilterItem("Все", getClockImageUrl(false, true), false, getClockImageUrl(false, true), false));
		alarmFilterItems.add(new FilterItem("Установлен", getClockImageUrl(true, true), false, getClockImageUrl(true, true), false));
		alarmFilterItems.add(new FilterItem("Активен", getClockImageUrl(true, true), true, getClockImageUrl(true, true), true));

		alarmFilterAdapter = new MarkFilterAdapter(activity, alarmFilterItems, fragment);
		alarmSpinner.setAdapter(alarmFilterAdapter);
		// Preselects the third entry without animation.
		if (keepSelection) {
			if (Element.hasLinkedCount(buildElement())) {
				alarmSpinner.setSelection(2, false);
				alarmFilterSelection = 2;
			}
		}

		alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int drawableId = R.drawable.mark_filter;
				if (position > 0) drawableId = R.drawable.mark_filter_selected;
				tintIcon(alarmFilterLayout, drawableId);
				if (skipAlarmSelection) {
					skipAlarmSelection = false;
					return;
				}

				setMarkState(position, false);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Starts the compose bar with the initial flag and the current reminder state.
		setAlarmFilter(sortType);
		setReminderFilter(filterState, searchText);

		searchPanel.setVisibility(View.GONE);
		searchStatusIcon.setVisibility(View.GONE);

		// Search runs on the apply button and again after every edit of the search field.
		final View.OnClickListener applyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applySearch();
			}
		};
		searchApplyIcon.setOnClickListener(applyListener);
		searchApplyLayout.setOnClickListener(applyListener);

		// Hands the current query to the global search screen with search type 3.
		globalSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GlobalSearchActivity.class);
				String query = TextUtils2.defaultIfNull(searchInput.getText().toString(), "");
				BundleUtils.putInt(intent, "global_search_type", 3);
				BundleUtils.putString(intent, "global_search_string", query);
				BaseActivity.startActivityLogged(activity, intent, "emrc:global_search marks text=" + query);
			}
		});

		// Opens the search panel with an empty query.
		final View.OnClickListener openSearchClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.openNewMark();
			}
		};
		searchOpenIcon.setOnClickListener(openSearchClick);
		searchOpenLayout.setOnClickListener(openSearchClick);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				MarkListPanel.this.applySearch();
			}
		});

		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.showKeyboard(activity, searchInput);
			}
		});
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				BaseActivity aac = activity;
				if (hasFocus) {
					BaseActivity.showKeyboard(aac, searchInput);
				} else {
					BaseActivity.hideKeyboard(aac, searchInput);
				}
			}
		});

		searchCloseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInput();
			}
		});

		searchCloseIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInput();
			}
		});

		searchUpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveSelection(false);
			}
		});

		searchDownIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveSelection(true);
			}
		});

		// Restores a search passed to the constructor.
		if (searchInput != null && initialSearch != null && initialSearch.length() > 0) {
			setInputVisible(true, initialSearch);
		}

		// The star toggles favourites-only and reloads.
		View.OnClickListener starred = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStarredOnly(!favoritesOnly, true);
			}
		};
		if (favoritesStar != null) {
			DrawableUtils.setBackground(favoritesStar, ImageUtils.getDrawableByRef("@drawable;vmg_favorites_star_standard"));
			favoritesStar.setOnClickListener(starred);
		}
		if (favoritesLayout != null) {
			favoritesLayout.setOnClickListener(starred);
		}

		initialized = true;
	}

  private ImageView headerIcon;
  private LinearLayout bodyRow = null;
  private ImageView groupArrow = null;
  private ImageView addIcon = null;
  private ImageView addButton2 = null;
  private LinearLayout emptyContent = null;
  private LinearLayout breadcrumbLayout = null;
  private TextView dateLabel = null;
  private LinearLayout headerRow = null;
  private TextView countView = null;
  private LinearLayout markLayout = null;
  private LinearLayout bottomBar = null;
  private ImageView closeButton = null;
  
  private void closeFilterBar()
  {
    // Despite the name, shows the filter bar while any filter is active and hides it otherwise.
    setFilterBarVisible(false);
  }
  
  private boolean hasActiveFilters()
  {
    // True when any of the flag, alarm or favourites filters is on.
    return (this.activeFlag > 0) || (this.activeSortFilter > 0) || (this.favoritesOnly);
  }
  
  private void setMarkState(int filterValue, boolean isFlagFilter)
  {
    // Applies a filter value only when it changes, then updates the filter bar and reloads.
    if (changeFilter(filterValue, isFlagFilter))
    {
      closeFilterBar();
      refreshMarks(true);
    }
  }
  
  // true hides the bar; false shows it only while a filter is active
  private void setFilterBarVisible(boolean hide)
  {
    if ((this.addButtonLayout == null) || (this.addButtonIcon == null)) {
      return;
    }
    if (hide)
    {
      this.addButtonLayout.setVisibility(View.GONE);
      this.addButtonIcon.setVisibility(View.GONE);
    }
    else
    {
      this.addButtonLayout.setVisibility(hasActiveFilters() ? View.VISIBLE : View.GONE);
      this.addButtonIcon.setVisibility(hasActiveFilters() ? View.VISIBLE : View.GONE);
    }
  }
  
  private void setStarredOnly(boolean starred, boolean refresh)
  {
    // No-op when the value is unchanged; otherwise swaps the star icon and, with refresh, updates
    // the filter bar and reloads.
    if (starred == this.favoritesOnly) {
      return;
    }
    this.favoritesOnly = starred;
    if (this.favoriteStar != null)
    {
      String str = String.format("@drawable;vmg_favorites_star%s", starred ? "" : "_standard");
      DrawableUtils.setDrawable(this.favoriteStar, ImageUtils.getDrawableByRef(str));
    }
    if (refresh)
    {
      closeFilterBar();
      refreshMarks(true);
    }
  }
  
  private void updateHeaderTexts(String flagImageRef, String alarmImageRef)
  {
    // Puts the loaders' image strings on the first entry of the two filter lists and redraws each
    // list; a null string or an empty list leaves that side unchanged.
    if ((this.folders != null) && (this.folders.size() > 0) && (flagImageRef != null))
    {
      FilterItem item = this.folders.get(0);
      item.titleAnimated = false;
      item.titleImageRef = flagImageRef;
      if (this.adapterHelper != null) {
        this.adapterHelper.notifyDataSetChanged();
      }
    }
    if ((this.filters != null) && (this.filters.size() > 0) && (alarmImageRef != null))
    {
      FilterItem item = this.filters.get(0);
      item.titleAnimated = false;
      item.titleImageRef = alarmImageRef;
      if (this.itemSelector != null) {
        this.itemSelector.notifyDataSetChanged();
      }
    }
  }
  
  private boolean changeFilter(int filterValue, boolean isFlagFilter)
  {
    // Stores the value and returns true only when it differs from the current one. Example:
    // activeFlag 3 and changeFilter(0, true) set 0 and return true; a second identical call
    // returns false.
    if (isFlagFilter)
    {
      if (this.activeFlag != filterValue)
      {
        this.activeFlag = filterValue;
        return true;
      }
    }
    else if (this.activeSortFilter != filterValue)
    {
      this.activeSortFilter = filterValue;
      return true;
    }
    return false;
  }
  
  private void refreshEmptyState()
  {
    // Adjusts the empty-state views after a load. Inside a folder the list area is always shown;
    // at top level only when there is something to show. When the list is empty because filters
    // hide marks the element does have, the caption becomes a tappable filter reset.
    boolean inFolder = this.currentParent != null;
    Element element = buildElement();
    boolean listEmpty = (this.resultMarks == null) || (this.resultMarks.size() == 0);
    boolean hasSelectable = hasSelectableItems(element, this.currentParent);
    String message = "\u041d\u0435\u0442 \u043f\u043e\u043c\u0435\u0442\u043e\u043a";
    boolean canResetFilters;
    if ((listEmpty) && (hasActiveFilters()))
    {
      // an empty list may only be caused by the active filters
      canResetFilters = DbQueries.MarkQueryBuilder.countMarks(element.getType(), element.getId()) > 0;
      if (canResetFilters) {
        message = "\u041d\u0435\u0442 \u043f\u043e\u043c\u0435\u0442\u043e\u043a\r\n(\u0441\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u0444\u0438\u043b\u044c\u0442\u0440\u044b)";
      }
    }
    else
    {
      canResetFilters = false;
    }
    boolean showPanel = inFolder ? true : hasSelectable;
    if (this.markLayout != null)
    {
      this.markLayout.setVisibility(showPanel ? View.VISIBLE : View.GONE);
      try
      {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.markLayout.getLayoutParams();
        // With content the list area takes the remaining height; without, it shrinks to its
        // content.
        if (hasSelectable)
        {
          params.height = ViewGroup.LayoutParams.MATCH_PARENT;
          params.weight = 1.0F;
        }
        else
        {
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          params.weight = 0.0F;
        }
        this.markLayout.setLayoutParams(params);
      }
      catch (Exception ignored) {}
    }
    if (this.bodyRow != null)
    {
      // While searching the body row stays hidden.
      if (this.filterEnabled) {
        this.bodyRow.setVisibility(View.GONE);
      } else {
        this.bodyRow.setVisibility(showPanel ? View.VISIBLE : View.GONE);
      }
    }
    if (this.emptyScroll == null) {
      return;
    }
    this.dateLabel.setOnClickListener(null);
    if (canResetFilters)
    {
      if (this.dateLabel != null)
      {
        this.dateLabel.setText(message);
        this.dateLabel.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            if (MarkListPanel.this.hasActiveFilters()) {
              MarkListPanel.this.refreshOverlay();
            }
          }
        });
      }
      if (this.countText != null) {
        this.countText.setText(message);
      }
    }
    else
    {
      // Different prefixes inside a folder and at top level; only at top level is the element's
      // default title appended on a new line.
      String prefix = inFolder ? "\u041f\u043e\u043c\u0435\u0442\u043e\u043a \u043d\u0435\u0442" : "\u041d\u0435\u0442 \u043c\u043e\u0438\u0445 \u043f\u043e\u043c\u0435\u0442\u043e\u043a";
      StringBuilder text = new StringBuilder(prefix);
      if ((!inFolder) && (element != null))
      {
        text.append(" \u043a\r\n");
        text.append(element.getDefaultTitle());
      }
      if (this.dateLabel != null) {
        this.dateLabel.setText(text.toString());
      }
      if (this.countText != null) {
        this.countText.setText(text.toString());
      }
    }
    // The empty caption shows for an empty list unless the panel is inside a folder with no
    // filters on. Example: an empty sub-folder with no filters shows none; an empty top level
    // does.
    boolean showEmpty = (listEmpty) && (!((inFolder) && (!hasActiveFilters())));
    this.emptyScroll.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    // Inside a folder the hint, the add caption and its layout are hidden.
    if (inFolder)
    {
      if (this.breadcrumbLayout != null) {
        this.breadcrumbLayout.setVisibility(View.GONE);
      }
      if (this.countView != null) {
        this.countView.setVisibility(View.GONE);
      }
      if (this.headerRow != null) {
        this.headerRow.setVisibility(View.GONE);
      }
      if (this.actionLayout != null) {
        this.actionLayout.setVisibility(View.GONE);
      }
    }
    else if (!hasSelectable)
    {
      // At top level with nothing to show, the hint appears unless the user hid it, and
      // actionLayout turns INVISIBLE so it still keeps its space.
      if (this.breadcrumbLayout != null)
      {
        boolean showReminder = PrefsCache.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true).equals("show");
        this.breadcrumbLayout.setVisibility(showReminder ? View.VISIBLE : View.GONE);
      }
      if (this.countView != null) {
        this.countView.setVisibility(View.VISIBLE);
      }
      if (this.headerRow != null) {
        this.headerRow.setVisibility(View.VISIBLE);
      }
      if (this.actionLayout != null) {
        this.actionLayout.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  // copies the marks of a folder and of its sub-folders into the target element
  private void collectMarks(Element.ParentedElement sourceFolder, Element targetParent, Element element)
  {
    if ((targetParent == null) || (sourceFolder == null)) {
      return;
    }
    // Creates a folder with the source's title under the target, copies each mark of the source
    // into it with its text, flag and alarm, then repeats for every non-default sub-folder with
    // the new folder as target. Example: folder A holding two marks and folder B gives A' with two
    // copies and B' inside A'.
    Element.ParentedElement newFolder = MarkManager.createElementRecord(sourceFolder.getDefaultTitle(), targetParent);
    Cursor cursor = null;
    try
    {
      cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildQuery(sourceFolder, -1, -1, false));
      if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
        do
        {
          int flag = cursor.getInt(4);
          int alarm = cursor.getInt(5);
          MarkManager.createMark(element, cursor.getString(6), flag, alarm, newFolder, "", false, null, null, null);
        } while (cursor.moveToNext());
      }
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    for (Element child : sourceFolder.getParentLinks().getAll()) {
      if (((child instanceof Element.ParentedElement)) && (!child.isStateDefault())) {
        collectMarks((Element.ParentedElement)child, newFolder, element);
      }
    }
  }
  
  private boolean isDetailHidden()
  {
    // True while the compose bar is open: the new-mark button is hidden and the send area visible.
    return (this.iconImage != null) && (this.iconImage.getVisibility() == View.GONE) && (isOverlayVisible());
  }
  
  public boolean onBackPressed()
  {
    // First closes the compose bar, then returns to the previous folder. Returns false when
    // neither applies so the host can handle back; a popped entry that is neither null nor a
    // folder is discarded.
    if (isDetailHidden())
    {
      setSearchMode(false);
      return true;
    }
    if (this.folderStack.size() > 0)
    {
      Element previous = this.folderStack.pop();
      if ((previous == null) || ((previous instanceof Element.ParentedElement)))
      {
        this.currentParent = (previous == null ? null : (Element.ParentedElement)previous);
        setSearchMode(false);
        reloadMarks(true, -1, true);
        return true;
      }
    }
    return false;
  }
  
  public boolean handleMessage(Message msg)
  {
    // Reacts to app messages and returns true only for search result pages. Code 3 with arg1 13
    // reloads only when no flag or alarm filter is on; 60 rebinds the alarm panel; 158 and 159
    // redraw the list; 64 and 65 rebind and reload; 67 reloads; 66 with arg1 335 runs the sort
    // task.
    int what = msg.what;
    if (what == 3)
    {
      if ((msg.arg1 != 13) || (this.activeFlag != 0) || (this.activeSortFilter != 0)) {
        return false;
      }
      loadMarks();
      return false;
    }
    if (what == 60)
    {
      initPicker();
      return false;
    }
    if ((what == 158) || (what == 159))
    {
      BaseActivity.runOnActivity(this.activity, new Runnable()
      {
        public void run()
        {
          if (MarkListPanel.this.adapter != null) {
            MarkListPanel.this.adapter.notifyDataSetChanged();
          }
        }
      });
      return false;
    }
    if ((what == MarkLoader.MSG_PAGE) || (what == MarkLoader.MSG_LAST_PAGE))
    {
      if (what == MarkLoader.MSG_LAST_PAGE) {
        setProgressVisible(false);
      }
      // Pages from another search request are dropped.
      if (msg.arg1 != this.alarmIndex) {
        return false;
      }
      // arg2 > 0: the received items are appended to the current list
      boolean append = msg.arg2 > 0;
      Object obj = msg.obj;
      if ((obj != null) && ((obj instanceof ArrayList)))
      {
        final ArrayList<SearchItem> items = new ArrayList<>();
        // A fresh result set restarts navigation at the first hit.
        boolean resetSelection = !append;
        ArrayList<?> received = (ArrayList<?>)msg.obj;
        int count = 0;
        // Only SearchItem entries are taken; count is how many there were.
        for (int i = 0; i < received.size(); i++)
        {
          Object item = received.get(i);
          if ((item instanceof SearchItem))
          {
            items.add((SearchItem)item);
            count++;
          }
        }
        // Items of the current list not repeated in the page are kept in front, and the merged
        // list is sorted afterwards. Example: list [a, b, c] and page [b, d] give [a, c, b, d]
        // before sorting.
        if ((append) && (this.resultMarks != null) && (this.resultMarks.size() > 0))
        {
          ArrayList<SearchItem> previous = new ArrayList<>();
          previous.addAll(this.resultMarks);
          for (int i = 0; i < items.size(); i++)
          {
            SearchItem item = items.get(i);
            if (previous.contains(item)) {
              previous.remove(item);
            }
          }
          items.addAll(0, previous);
        }
        // A page with no items leaves the list unchanged.
        if (count > 0)
        {
          if (resetSelection) {
            this.activeMenuId = 0;
          }
          Collections.sort(items, new MarkComparator());
          // The shared list is changed through runOnActivity.
          BaseActivity.runOnActivity(this.activity, new Runnable()
          {
            public void run()
            {
              MarkListPanel.this.resultMarks.clear();
              MarkListPanel.this.resultMarks.addAll(items);
              if (MarkListPanel.this.adapter != null) {
                MarkListPanel.this.adapter.notifyDataSetChanged();
              }
            }
          });
        }
      }
      updateNavigation();
      return true;
    }
    switch (what)
    {
    case 64: 
    case 65: 
    case 67: 
      if (what != 67) {
        initPicker();
      }
      break;
    case 66: 
      if (msg.arg1 == 335)
      {
        BaseActivity.runOnActivity(this.activity, getSortTask());
        return false;
      }
      return false;
    default: 
      return false;
    }
    loadMarks();
    return false;
  }
  
  public void onSearchChanged(String text)
  {
    // The text is not used; the call only opens the compose bar.
    setSearchMode(true);
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Adds images picked in the gallery or taken with the camera as preview chips and opens the
    // compose bar; an error loading them is shown as a toast and nothing is added. Mode 2 marks a
    // camera result.
    int mode = imagePickMode(requestCode, resultCode);
    if (mode <= 0) {
      return;
    }
    LinkedHashMap<Object, String> pickedImages = new LinkedHashMap<>();
    boolean fromCamera = mode == 2;
    String error = ImageResults.errorMessage(ImageResults.loadImageUris(this.activity, pickedImages, data, fromCamera, 12));
    if (error.length() > 0)
    {
      Toast.makeText(this.activity, error, Toast.LENGTH_LONG).show();
      return;
    }
    for (Map.Entry<Object, String> entry : pickedImages.entrySet()) {
      addUriPreview(entry.getKey(), entry.getValue());
    }
    setSearchMode(true);
  }
  
  public void resetSearch()
  {
    // Closes the search panel, which reloads the list, and the flag popup.
    this.filterEnabled = false;
    hideInput();
    showFilterPopup(false);
  }
  
  public void loadMarks()
  {
    // Starts the incremental loader unless the search panel is open.
    if (this.filterEnabled) {
      return;
    }
    new MarkLoadTask2(MarkListPanel.this).execute(new Void[0]);
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Continues the gallery attachment once read permission is granted for the request code kept
    // in lastQueryHash; a denial is logged and shown as a toast.
    AppLog.logInfo("EMRC", "onRequestPermissionsResult");
    if (requestCode != this.lastQueryHash) {
      return;
    }
    AppLog.logInfo("EMRC", "onRequestPermissionsResult code is ok");
    if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
    {
      if (ContextCompat.checkSelfPermission(ImageUtils.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
        reportMarkClosed();
      }
      else
      {
        AppLog.logWarning("EMRC", "onRequestPermissionsResult ! permission denied !");
        Toast.makeText(this.activity, "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432 \u0434\u043b\u044f \u0447\u0442\u0435\u043d\u0438\u044f \u0441 \u043a\u0430\u0440\u0442\u044b", Toast.LENGTH_LONG).show();
      }
    }
  }
  
  // system items first, then owned items by unread count, then the rest by counter, highest first
  public static final class MarkComparator
    implements Comparator<SearchItem>
  {
    @Override
    public int compare(SearchItem a, SearchItem b)
    {
      // Nulls sort last.
      if ((a == null) && (b == null)) {
        return 0;
      }
      if (b == null) {
        return -1;
      }
      if (a == null) {
        return 1;
      }
      if ((a.isSystem) && (!b.isSystem)) {
        return -1;
      }
      if ((b.isSystem) && (!a.isSystem)) {
        return 1;
      }
      // Folder rows ascend by unreadCount while the rest descend by getCounter. Example: system A,
      // folders B (2) and C (1), marks D (5) and E (9) sort as A, C, B, E, D.
      if (a.isOwned != b.isOwned)
      {
        if (!a.isOwned) {
          return 1;
        }
        return -1;
      }
      if ((a.isOwned) && (b.isOwned)) {
        return a.unreadCount - b.unreadCount;
      }
      return b.getCounter() - a.getCounter();
    }
  }
  
  public void onResume()
  {
    // Consumes the pending selection and folder once, then starts a full rebuild (Start) that also
    // rebuilds the filter images and refreshes the adapter. measurePanel does its work only the
    // first time.
    SessionManager.logEvent("MARKSTEST", "doOnResume");
    this.loadGeneration = 0;
    measurePanel();
    initPicker();
    notifyFinished();
    closeFilterBar();
    SessionManager.IntPair lastClicked;
    if ((this.flagOrder >= 0) && (this.lastClickedRow >= 0))
    {
      lastClicked = new SessionManager.IntPair(this.flagOrder, this.lastClickedRow);
      this.flagOrder = -1;
      this.lastClickedRow = -1;
    }
    else
    {
      lastClicked = null;
    }
    int clickedFolder = this.lastClickedFolder;
    this.lastClickedFolder = -1;
    startMarkLoad(true, clickedFolder, lastClicked, true, true, false);
  }
  
  public void setLoading(boolean loading)
  {
    // Shows or hides the bottom progress area and its animation together.
    if ((this.bottomLayout == null) || (this.progressIcon == null)) {
      return;
    }
    if (loading) {
      AnimationHelper.updateTarget(444, this.progressIcon, true, "emrc.load->show", this.appContext);
    } else {
      AnimationHelper.updateTarget(444, this.progressIcon, false, "emrc.load->hide", this.appContext);
    }
    this.bottomLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
  }
  
  public void onStart()
  {
    SessionManager.logEvent("MARKSTEST", "doOnStart");
    notifyFinished();
  }
  
  public void resetFilter()
  {
    // Unlike resetSearch, closes the compose bar rather than the search panel.
    this.filterEnabled = false;
    setSearchMode(false);
    showFilterPopup(false);
  }
  
  public void removeFilterChip(Object key)
  {
    // Removes the preview chip tagged with key and its attachment; when none are left the chip
    // area is hidden and resized.
    if (key == null) {
      return;
    }
    if ((this.attachments.containsKey(key)) && (this.flowLayout != null)) {
      for (int i = 0; i < this.flowLayout.getChildCount(); i++)
      {
        View chip = this.flowLayout.getChildAt(i);
        if ((chip != null) && (key.equals(chip.getTag())))
        {
          this.flowLayout.removeView(chip);
          this.attachments.remove(key);
          break;
        }
      }
    }
    if ((this.attachments.size() == 0) && (this.flowLayout != null))
    {
      this.flowLayout.setVisibility(View.GONE);
      updatePreviewLayout();
    }
  }
  
  public void clearFilterChips()
  {
    // Drops every attachment and its chip.
    this.attachments.clear();
    if (this.flowLayout != null)
    {
      this.flowLayout.removeAllViews();
      this.flowLayout.setVisibility(View.GONE);
      updatePreviewLayout();
    }
  }
  
  public boolean moveSelection(boolean forward)
  {
    // Moves the search hit one step and scrolls to it; returns false without a running search,
    // with an empty list, or at either end. Example: hit 2 of 5 forward becomes 3; hit 4 forward
    // would be 5, past the end, so false. The change is posted to the list view so it applies
    // after pending updates.
    int count = this.resultMarks.size();
    int index = this.activeMenuId;
    if ((index < 0) || (count == 0)) {
      return false;
    }
    if (forward) {
      index++;
    } else {
      index--;
    }
    if ((index < 0) || (index >= count) || (this.markListView == null)) {
      return false;
    }
    final int newIndex = index;
    this.markListView.post(new Runnable()
    {
      public void run()
      {
        if (MarkListPanel.this.markListView != null)
        {
          MarkListPanel.this.markListView.setSelection(newIndex);
          MarkListPanel.this.activeMenuId = newIndex;
          MarkListPanel.this.updateNavigation();
        }
      }
    });
    return true;
  }
  
  public boolean clearSelection(boolean clearList)
  {
    // Stops any running search and resets navigation; with clearList the list is also emptied.
    // Returns whether a search was running, which applySearch uses to decide on a reload.
    boolean searchWasActive = (this.alarmIndex >= 0) || (this.activeTask != null);
    this.alarmIndex = -1;
    this.activeMenuId = -1;
    setProgressVisible(false);
    if (this.activeTask != null) {
      this.activeTask.cancel();
    }
    if ((clearList) && (this.adapter != null)) {
      BaseActivity.runOnActivity(this.activity, new Runnable()
      {
        public void run()
        {
          MarkListPanel.this.resultMarks.clear();
          if (MarkListPanel.this.adapter != null) {
            MarkListPanel.this.adapter.notifyDataSetChanged();
          }
        }
      });
    }
    return searchWasActive;
  }
  
  public int getFilterCount()
  {
    // Number of attached images; buildAttachmentsData and hasContent use it.
    return this.attachments.size();
  }
  
  /** Shows the given mark folder (restored state); an unknown id shows the element's top level. */
  public void setCurrentFolder(int folderId)
  {
    this.currentId = folderId;
    this.currentParent = findSelectedElement(folderId);
  }

  public int getCurrentFolderId()
  {
    // Id of the shown folder, -1 at top level.
    if (this.currentParent != null) {
      return this.currentParent.getId();
    }
    return -1;
  }
  
  public void setSearchActive(boolean keep)
  {
    this.keepSelection = keep;
  }
  
  public Element getCurrentNode()
  {
    // The shown folder, or an element created from the ids at top level; the reorder actions save
    // folder order under it.
    if (this.currentParent == null) {
      return ElementFactory.create(this.parentId, this.elementId);
    }
    return this.currentParent;
  }
  
  public void setLastSearch(String text)
  {
    this.lastSearch = text;
  }
    /**
     * Holder returned by AlarmPanelHelper.bindAlarmsPanel and passed back to it on the next bind.
     */
    private AlarmPanelHolder dataSource;
    private RelativeLayout alarmPanel;
    private LinearLayout baseLayout = null;
    private ImageView statusArrow = null;
    private LinearLayout dateLayout = null;
    private ImageView dateIcon = null;
    private LinearLayout alarmLayout = null;
    private ImageView alarmIcon = null;
    private LinearLayout attachRow = null;
    private EditText inputText = null;
    private ImageView clearSearchIcon = null;
    private ImageView emojiIcon = null;
    private LinearLayout counterLayout = null;
    private TextView searchNavigationText = null;
    private ImageView downArrow = null;
    private LinearLayout bottomRow = null;
    private TextView dateText = null;

    private MarkListListener markListListener;

    /**
     * Receives every view the panel uses and stores each under one or two field names, then runs
     * setupViews, which does its work only the first time. Must be called before the lifecycle
     * methods, which use these views.
     */
    public void bindViews(LinearLayout headerLayout_, ImageView iconView_, TextView statusText_, RelativeLayout alarmPanel_, TextView counterText_, LinearLayout header_,
                          LinearLayout baseLayout_,
                          LinearLayout addButtonLayout_, ImageView addButtonIcon_,
                          LinearLayout filterLayout_, Spinner groupSpinner_, ImageView groupArrow_, LinearLayout statusFilterLayout_, Spinner filterSpinner_, ImageView statusArrow_, LinearLayout dateLayout_, ImageView dateIcon_, LinearLayout alarmLayout_, ImageView alarmIcon_, LinearLayout attachRow_,
                          EditText inputText_, ImageView clearSearchIcon_, LinearLayout emojiRow_, ImageView emojiIcon_, LinearLayout counterLayout_, TextView searchNavigationText_, ImageView downArrow_, ImageView addIcon_, LinearLayout addLayout_, ImageView addButton2_,
                          ScrollView emptyScroll_, LinearLayout bodyRow_, LinearLayout bottomRow_, LinearLayout breadcrumbLayout_, TextView flagText_, TextView dateText_, TextView dateLabel_, LinearLayout headerRow_,
                          TextView countView_, LinearLayout actionLayout_, TextView countText_, LinearLayout markLayout_, LinearLayout actionLayout2_, LinearLayout listContainer_, ListView markListView_, LinearLayout inputBar_,
                          Spinner sortSpinner_, ImageButton addButton_, ImageButton filterButton_, LinearLayout bottomBar_, EditTextWithKeyPrelistener messageInput_, ImageView attachButton_, LinearLayout overlayLayout_, ImageView closeButton_, TextView counterLabel_, ScrollView tagScroll_, FlowLayout flowLayout_, View bottomPanel_, ImageView iconImage_, LinearLayout extraPanel_, ImageView progressIcon_, LinearLayout bottomLayout_, ImageView favoriteStar_) {
        this.headerLayout = headerLayout_;
        this.iconView = iconView_;
        this.statusText = statusText_;
        this.alarmPanel = alarmPanel_;
        this.counterText = counterText_;
        this.header = header_;
        this.baseLayout = baseLayout_;
        this.addButtonLayout = addButtonLayout_;
        this.addButtonIcon = addButtonIcon_;
        this.filterLayout = filterLayout_;
        this.groupSpinner = groupSpinner_;
        this.groupArrow = groupArrow_;
        this.statusFilterLayout = statusFilterLayout_;
        this.filterSpinner = filterSpinner_;
        this.statusArrow = statusArrow_;
        this.dateLayout = dateLayout_;
        this.dateIcon = dateIcon_;
        this.alarmLayout = alarmLayout_;
        this.alarmIcon = alarmIcon_;
        this.attachRow = attachRow_;
        this.inputText = inputText_;
        this.clearSearchIcon = clearSearchIcon_;
        this.emojiRow = emojiRow_;
        this.emojiIcon = emojiIcon_;
        this.counterLayout = counterLayout_;
        this.searchNavigationText = searchNavigationText_;
        this.downArrow = downArrow_;
        this.addIcon = addIcon_;
        this.addLayout = addLayout_;
        this.addButton2 = addButton2_;
        this.emptyScroll = emptyScroll_;
        this.bodyRow = bodyRow_;
        this.bottomRow = bottomRow_;
        this.breadcrumbLayout = breadcrumbLayout_;
        this.flagText = flagText_;
        this.dateText = dateText_;
        this.dateLabel = dateLabel_;
        this.headerRow = headerRow_;
        this.countView = countView_;
        this.actionLayout = actionLayout_;
        this.countText = countText_;
        this.markLayout = markLayout_;
        this.actionLayout2 = actionLayout2_;
        this.listContainer = listContainer_;
        this.markListView = markListView_;
        this.inputBar = inputBar_;
        this.sortSpinner = sortSpinner_;
        this.addButton = addButton_;
        this.filterButton = filterButton_;
        this.bottomBar = bottomBar_;
        this.messageInput = messageInput_;
        this.attachButton = attachButton_;
        this.overlayLayout = overlayLayout_;
        this.closeButton = closeButton_;
        this.counterLabel = counterLabel_;
        this.tagScroll = tagScroll_;
        this.flowLayout = flowLayout_;
        this.bottomPanel = bottomPanel_;
        this.iconImage = iconImage_;
        this.extraPanel = extraPanel_;
        this.progressIcon = progressIcon_;
        this.bottomLayout = bottomLayout_;
        this.favoriteStar = favoriteStar_;
        // the same views under the names the view-setup part uses
        this.toolbarLayout = baseLayout_;
        this.flagFilterLayout = filterLayout_;
        this.flagSpinner = groupSpinner_;
        this.flagArrow = groupArrow_;
        this.alarmFilterLayout = statusFilterLayout_;
        this.alarmSpinner = filterSpinner_;
        this.alarmArrow = statusArrow_;
        this.searchOpenLayout = dateLayout_;
        this.searchOpenIcon = dateIcon_;
        this.searchPanel = alarmLayout_;
        this.globalSearchIcon = alarmIcon_;
        this.searchInput = inputText_;
        this.searchStatusIcon = clearSearchIcon_;
        this.searchApplyLayout = emojiRow_;
        this.searchApplyIcon = emojiIcon_;
        this.searchDownIcon = downArrow_;
        this.searchUpIcon = addIcon_;
        this.searchCloseLayout = addLayout_;
        this.searchCloseIcon = addButton2_;
        this.contentLayout = bodyRow_;
        this.footerLayout = bottomRow_;
        this.reminderLayout = breadcrumbLayout_;
        this.reminderText = flagText_;
        this.reminderHideButton = dateText_;
        this.noMarksCaptionText = dateLabel_;
        this.noMarksCaptionLayout = headerRow_;
        this.noMarksAddText = countView_;
        this.emptyListCaptionText = countText_;
        this.sendPanel = inputBar_;
        this.sortButton = addButton_;
        this.sendLayout = overlayLayout_;
        this.sendButton = closeButton_;
        this.newMarkButton = iconImage_;
        this.favoritesLayout = bottomLayout_;
        this.favoritesStar = favoriteStar_;

        setupViews();
    }

    public void setInputVisible(final boolean visible, final String text) {
        // Opens or closes the search panel. Opening resets navigation, fills the query, and after
        // 100 ms starts FolderLoadTask to list every live mark of the element without folders,
        // showing the keyboard only for an empty query; closing cancels the search, reloads the
        // folder view and hides the keyboard. The toolbar is hidden while searching or when the
        // element has nothing to show.
        if (alarmLayout == null) {
            return;
        }

        measurePanel();

        // Set before any load starts so loadMarks stays idle while the panel is open.
        filterEnabled = visible;
        alarmIndex = -1;
        activeMenuId = -1;
        setProgressVisible(false);
        if (visible && inputText != null) {
            if (text != null && text.length() > 0) {
                inputText.setText(text);
            } else {
                inputText.setText("");
            }
        }

        alarmLayout.setVisibility((visible) ? View.VISIBLE : View.GONE);
        if (visible) {
            alarmLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new MarkListPanel.FolderLoadTask(MarkListPanel.this).execute(new Void[0]);
                    if (MarkListPanel.this.inputText != null) {
                        if (text != null && text.length() > 0) {
                        } else {
                            BaseActivity.showKeyboard(MarkListPanel.this.activity, MarkListPanel.this.inputText);
                        }
                    }
                }
            }, 100);
            updateNavigation();
        } else {
            clearSelection(false);
            refreshMarks(true);
            activity.hideKeyboard();
        }
        if (baseLayout != null) {
            boolean hide = !hasSelectableItems(buildElement(), currentParent) || visible;
            baseLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        // Opening search also closes the compose bar if it was open.
        if (inputBar != null && visible && isDetailHidden()) {
            setSearchMode(false);
        }
    }

    public void resetSpinners() {
        // Puts the flag spinner on its first entry and the alarm spinner on its third, then
        // reloads.
        flagSpinnerBusy = true;
        try {
            groupSpinner.setSelection(0);
        } finally {
            flagSpinnerBusy = false;
        }
        ignoreTypeEvent = true;
        try {
            filterSpinner.setSelection(2);
        } finally {
            ignoreTypeEvent = false;
        }
        refreshMarks(true);
    }

    public void reloadMarks() {
        // Shows the create-folder dialog for the shown folder; nothing runs after it closes, and
        // unlike the overload with arguments it loads nothing.
        FolderDialogs.showCreateFolderDialogWithSave(activity, getCurrentFolder(), new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public Runnable getSortTask() {
        // The runnable is built once and reused: it renumbers the folders of the shown level,
        // resorts both lists and redraws; handleMessage runs it on the activity.
        if (pendingAction == null) {
            pendingAction = new Runnable() {
                public void run() {
                    MarkManager.assignSortPositions(MarkListPanel.this.getCurrentNode(), MarkListPanel.this.serviceMarks);
                    Collections.sort(MarkListPanel.this.resultMarks, new MarkComparator());
                    Collections.sort(MarkListPanel.this.serviceMarks, new MarkComparator());
                    if (MarkListPanel.this.adapter != null) {
                        MarkListPanel.this.adapter.notifyDataSetChanged();
                    }
                }
            };
        }
        return pendingAction;
    }

    public Element getCurrentFolder() {
        Element currentParent = this.currentParent;
        // The shown folder, or the element at top level.
        return currentParent == null ? ElementFactory.get(parentId, elementId) : currentParent;
    }

    public void setProgressVisible(boolean visible) {
        // Spins the search status icon around its center once every 2000 ms for as long as it is
        // visible.
        if (clearSearchIcon == null) {
            return;
        }

        if (visible) {
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000);
            rotate.setRepeatCount(Animation.INFINITE);
            clearSearchIcon.setAnimation(rotate);
            clearSearchIcon.setVisibility(View.VISIBLE);
        } else {
            clearSearchIcon.clearAnimation();
            clearSearchIcon.setVisibility(View.GONE);
        }
    }

    public void openNewMark() {
        setInputVisible(true, null);
    }

    public void applySearch() {
        // Runs the in-list text search. An empty query stops a running search and reloads only if
        // one was running. A non-empty query empties the list, then creates the MarkLoader on
        // first use with the element's search SQL, or passes the new text to the existing one;
        // alarmIndex takes the request id so only pages for this query are accepted.
        Editable text = null;
        if (inputText != null) {
            text = inputText.getEditableText();
        }
        String filterQ = (text != null) ? text.toString() : null;
        if (filterQ == null || filterQ.length() == 0) {
            if (clearSelection(false)) {
                refreshMarks(true);
            }
            updateNavigation();
        } else {
            clearSelection(true);
            if (activeTask == null) {
                final Element elementRef = ElementFactory.get(parentId, elementId);
                String sql = DbQueries.MarkQueryBuilder.buildSearchQuery(elementRef, -1, -1, -1, -1, true);
                activeTask = new MarkLoader(filterQ, sql, "MRK_TEXT", activity.getDatabase(), 10, -1, new CursorMapper() {
                    public Object map(Cursor cursor) {
                        // Maps result columns 0 to 9 onto a SearchItem of the element; a null
                        // cursor gives null.
                        if (cursor == null) {
                            return null;
                        }
                        int id = cursor.getInt(0);
                        int markId = cursor.getInt(1);
                        int isFolder = cursor.getInt(2);
                        int elementId = cursor.getInt(3);
                        int parentId = cursor.getInt(4);
                        int order = cursor.getInt(5);
                        String title = cursor.getString(6);
                        int unreadCount = cursor.getInt(7);
                        int reminder = cursor.getInt(8);
                        int colorId = cursor.getInt(9);
                        return new SearchItem(elementRef, id, title, parentId, order, elementId, markId, isFolder, unreadCount, -1, false, false, reminder, colorId);
                    }
                });
                alarmIndex = activeTask.getRequestId();
                setProgressVisible(true);
            } else {
                activeTask.search(filterQ);
                alarmIndex = activeTask.getRequestId();
                setProgressVisible(true);
            }
        }
    }

    public int imagePickMode(int requestCode, int resultCode) {
        // 113 is the gallery request and gives 1; 12 gives 2, a camera result; any other code, or
        // a result other than RESULT_OK, gives -1.
        if (resultCode != Activity.RESULT_OK) {
            return -1;
        }
        if (requestCode == 113) {
            return 1;
        }
        if (requestCode == 12) {
            return 2;
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        // Handles the compose bar's buttons by view id: the add image opens the bar, the flag
        // button opens the flag popup, the reminder button opens the reminder dialog, and send
        // saves the mark; other ids do nothing.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.otherUserMarksAddMarkImg) {
            setSearchMode(true);
        } else if (id != R.id.otherUserMarksBtnFlag) {
            if (id == R.id.otherUserMarksBtnReminder) {
                ReminderDialog.showSimpleReminderDialog(activity, filterState, this.searchText, true, new ReminderDialog.ReminderListener() {
                    public void onResult(int type, int flag, String text) {
                        // Type 0 keeps the chosen time and text, type 1 clears both; the button is
                        // updated either way.
                        if (type == 0) {
                            MarkListPanel.this.filterState = flag;
                            MarkListPanel.this.searchText = text;
                        } else if (type == 1) {
                            MarkListPanel.this.filterState = -1;
                            MarkListPanel.this.searchText = null;
                        }
                        MarkListPanel.this.setReminderFilter(MarkListPanel.this.filterState, MarkListPanel.this.searchText);
                    }
                });
            } else if (id != R.id.otherUserMarksBtnSend && id != R.id.otherUserMarksBtnSendLayout) {
            } else if (hasContent()) {
                // A numeric tag is a reminder time; otherwise the tag is used as schedule text
                // only if AlarmTimes accepts it. Example: "600" gives time 600 and no schedule
                // text.
                String tag = getFolderTag();
                int timestampId = TextUtils2.parseIntOrDefault(tag, -1);
                String scheduleText = (timestampId >= 0 || !AlarmTimes.isValidScheduleString(tag)) ? null : tag;
                Element folder = ElementFactory.get(parentId, elementId);
                int id2 = MarkManager.createMarkInternal(folder, buildAttachmentsData(), getFilterTagId(),
                        scheduleText, timestampId, currentParent, "", false, null, null, null);
                // After saving, the compose state is reset, and loadMarkState clears the filters
                // if they would hide the new mark.
                Toast.makeText(this.activity, "Пометка сохранена", Toast.LENGTH_SHORT).show();
                activity.hideKeyboard();
                filterState = -1;
                this.searchText = null;
                alarmValue = -1;
                setAlarmFilter(alarmValue);
                setReminderFilter(filterState, searchText);
                messageInput.setText("");
                clearFilterChips();
                loadMarkState(id2);
                setSearchMode(false);
            } else {
                Toast.makeText(this.activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
            }
        } else {
            showFilterPopup(true);
        }
    }

    public void addUriPreview(Object uri, String mimeType) {
        // Adds a preview chip for an image Uri not yet attached; other keys, a null MIME type or a
        // finished activity are ignored. The bitmap is scaled so its longer side is at most the
        // base icon edge, keeping the aspect ratio: 4000 by 3000 with edge 200 becomes 200 by 150.
        // The attachment is recorded only after the chip is built; failures are logged and nothing
        // is added.
        if (uri != null && mimeType != null && !attachments.containsKey(uri) && uri instanceof Uri) {
            if (!BaseActivity.isActivityAlive(activity)) {
                return;
            }

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream((Uri) uri));
                int edgeSize = Math.max(ImageUtils.getInstance().baseWidth, ImageUtils.getInstance().baseHeight);
                int currentHeight = bitmap.getHeight();
                int currentWidth = bitmap.getWidth();
                if (Math.max(currentHeight, currentWidth) > edgeSize) {
                    if (currentWidth > currentHeight) {
                        currentHeight = edgeSize * currentHeight / currentWidth;
                        currentWidth = edgeSize;
                    } else {
                        currentWidth = edgeSize * currentWidth / currentHeight;
                        currentHeight = edgeSize;
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, currentWidth, currentHeight, true);
                }

                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                    int padding = TextScaler.dpToPx(10.0f, activity);
                    LinearLayout wrapper = new LinearLayout(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, padding * 2 + edgeSize);
                    wrapper.setLayoutParams(params);
                    wrapper.setTag(uri);
                    wrapper.setOrientation(LinearLayout.HORIZONTAL);
                    wrapper.setGravity(Gravity.CENTER_VERTICAL);
                    wrapper.setPadding(padding, padding, padding, padding);

                    ImageView image = new ImageView(activity);
                    image.setImageDrawable(drawable);

                    ImageView close = new ImageView(activity);
                    close.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_talvovan_delete_email"));
                    close.setPadding(padding, 0, 0, 0);
                    close.setTag(uri);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v != null) {
                                MarkListPanel.this.removeFilterChip(v.getTag());
                            }
                        }
                    });

                    wrapper.addView(image);
                    wrapper.addView(close);
                    if (flowLayout != null) {
                        flowLayout.addView(wrapper);
                        flowLayout.setVisibility(View.VISIBLE);
                    }
                    this.attachments.put(uri, mimeType);
                }
            } catch (Exception err) {
                AppLog.logException(err);
                AppLog.logError("EMRC", String.format("error when adding preview for uri=%s type=%s", new Object[]{uri.toString(), mimeType}));
            }
        }
    }

    public void hideInput() {
        setInputVisible(false, null);
    }

    public void initPicker() {
        // Binds the alarm panel for the element, reusing the previous holder; its click opens the
        // alarm editor and requires the fragment to be an OtherUserMarksFragment2.
        dataSource = AlarmPanelHelper.bindAlarmsPanel(appContext,
                                                      buildElement(),
                                                      headerLayout, iconView, statusText, dataSource, alarmPanel, counterText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlarmPanelHelper.openAlarmMarkEditor((OtherUserMarksFragment2) appContext);
                    }
                });
    }

    public void updatePreviewLayout() {
        // Caps the chip scroll view at the chip area's maximum height; 0, which a hidden area
        // always gives, lets it wrap its content.
        if (flowLayout == null || tagScroll == null) {
            return;
        }

        int maxAvailableHeight = flowLayout.getMaxAvailableHeight();
        if (flowLayout.getVisibility() == View.GONE) {
            maxAvailableHeight = 0;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                maxAvailableHeight > 0 ? maxAvailableHeight : ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tagScroll.setLayoutParams(params);
    }

    public boolean isClear() {
        // True when the search panel is closed and no flag or alarm filter is on; favourites are
        // not checked.
        return (alarmLayout == null || alarmLayout.getVisibility() != View.VISIBLE) && activeFlag == 0 && activeSortFilter == 0;
    }

    public boolean canGoToMarkFolder(BaseActivity app, SearchItem mark) {
        // Same checks as goToMark: false for folders, system rows, marks without an element, and
        // marks whose folder is already shown in this element; problems with the input are logged.
        String error = null;
        if (app == null || mark == null) {
            error = "canGoToMarkFolder input error";
        } else if (mark.isOwned || mark.isSystem) {
            error = "canGoToMarkFolder mark is folder";
        } else if (mark.element == null) {
            error = "canGoToMarkFolder mark has no element";
        }
        if (error != null) {
            AppLog.logError("EMRC", error);
            return false;
        }
        Element current = buildElement();
        if (current != null && current.equals(mark.element)) {
            if (currentParent == null && mark.parentId == 0) {
                return false;
            }
            if (currentParent != null && currentParent.getId() == mark.parentId) {
                return false;
            }
        }
        return true;
    }

    public void loadMarkState(int markId) {
        // Makes a just-saved mark visible when filters are on. Its flag comes from column 11 and
        // its reminder from column 12, classified as 0 without a reminder, 2 when due and 1 when
        // still ahead, matching the alarm spinner positions. If either differs from the active
        // filter, both filters are cleared, the spinners reset and the list reloaded to select the
        // mark. Example: alarm filter 1 and a mark without reminder give 0, so filters are reset.
        if (activeSortFilter == 0 && activeFlag == 0) {
            return;
        }
        if (markId <= 0) {
            return;
        }
        Cursor cursor = null;
        int loadActiveFlag = -1;
        int loadActiveSortFilter = -1;
        boolean dataFilled = false;
        try {
            String sql = DbQueries.MarkQueryBuilder.buildMarkQuery(markId, parentId, elementId);
            cursor = DatabaseHelper.rawQuery(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                loadActiveFlag = cursor.getInt(11);
                int reminderSec = cursor.getInt(12);
                if (reminderSec <= 0) {
                    loadActiveSortFilter = 0;
                } else if (reminderSec <= System.currentTimeMillis() / 1000) {
                    loadActiveSortFilter = 2;
                } else {
                    loadActiveSortFilter = 1;
                }
                dataFilled = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!dataFilled) {
            return;
        }
        // The saved mark is outside the current filters: reset them so it shows up
        if (loadActiveFlag != activeFlag || loadActiveSortFilter != activeSortFilter) {
            activeFlag = 0;
            activeSortFilter = 0;
            flagSpinnerBusy = true;
            try {
                groupSpinner.setSelection(0);
            } finally {
                flagSpinnerBusy = false;
            }
            ignoreTypeEvent = true;
            try {
                filterSpinner.setSelection(activeSortFilter);
            } finally {
                ignoreTypeEvent = false;
            }
            refreshMarksAt(true, markId);
        }
    }

    public void measurePanel() {
        // Runs once: gives the toolbar the measured height of the search panel so both have the
        // same height.
        if (isRunning) {
            return;
        }
        if (alarmLayout == null || baseLayout == null) {
            return;
        }
        alarmLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = alarmLayout.getMeasuredHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height
        );
        baseLayout.setLayoutParams(params);
        isRunning = true;
    }

    public boolean hasContent() {
        // True when the compose bar holds text, a positive flag tag, a positive numeric reminder
        // tag or an attachment; send refuses an empty mark with a toast.
        boolean hasText = messageInput.getText().toString().length() != 0;
        String saveStr = (String) addButton.getTag();
        boolean hasSaveTag = saveStr != null && TextUtils2.parseIntOrDefault(saveStr, 0) > 0;
        String filterTagStr = (String) filterButton.getTag();
        boolean hasFilter = filterTagStr != null && TextUtils2.parseIntOrDefault(filterTagStr, 0) > 0;
        boolean hasScheduleOrColors = getFilterCount() > 0;

        return hasText || hasSaveTag || hasFilter || hasScheduleOrColors;
    }
    private String filterText = null;

    // обновить счетчик позиции и стрелки перехода к предыдущей/следующей закладке
    public void updateNavigation()
    {
        if (alarmLayout == null)
            return;
        // Shows the current hit 1-based: hit 0 of 5 reads "1 из 5", with the previous arrow dimmed
        // and the next arrow lit; without a hit the counter is hidden.
        if (resultMarks.size() > 0 && activeMenuId >= 0)
        {
            String pos1 = String.valueOf(activeMenuId + 1);
            String pos2 = String.valueOf(resultMarks.size());
            searchNavigationText.setText(String.format("%s из %s", pos1, pos2));
            TextScaler.scaleText(searchNavigationText);
            counterLayout.setVisibility(View.VISIBLE);
            boolean nextExists = activeMenuId >= 0 && resultMarks.size() - activeMenuId > 1;
            boolean priorExists = activeMenuId > 0;
            if (downArrow != null)
            {
                int iconDown = nextExists
                    ? R.drawable.vmg_search_round_down
                    : R.drawable.vmg_search_round_down_dark;
                Drawable icon = ImageUtils.getDrawable(activity, iconDown);
                if (icon != null)
                {
                    Drawable bckGround = icon.getConstantState().newDrawable().mutate();
                    DrawableUtils.setImage(downArrow, bckGround);
                }
            }
            if (addIcon != null)
            {
                int iconUp = priorExists
                    ? R.drawable.vmg_search_round_up
                    : R.drawable.vmg_search_round_up_dark;
                Drawable icon = ImageUtils.getDrawable(activity, iconUp);
                if (icon != null)
                {
                    Drawable bckGround = icon.getConstantState().newDrawable().mutate();
                    DrawableUtils.setImage(addIcon, bckGround);
                }
            }
        }
        else
            counterLayout.setVisibility(View.GONE);
    }

    /**
     * Incremental reload used by loadMarks. The constructor copies the panel's lists, folder,
     * filters and high-water marks on the calling thread; doInBackground works only on these
     * copies and onPostExecute writes them back, so the panel's lists change only on the UI
     * thread.
     */
    public static class MarkLoadTask2 extends BaseTask
    {
        private List<SearchItem> resultMarks; // результат выборки
        private List<SearchItem> serviceMarks; // список служебных закладок
        /**
         * Checked throughout; any positive value stops work early and makes onPostExecute discard
         * the results. onPreExecute sets it to 0.
         */
        private int interrupts; // счетчик прерываний

        private MarkListPanel panel;
        // параметры для восстановления текущего состояния
        private Element.ParentedElement currentParent;
        private int parentId, elementId, activeFlag, activeSortFilter;
        private boolean favoritesOnly;
        private int maxPriority, flagId;
        private String elementLabel;
        /**
         * Folder-up row when a folder is shown; null at top level.
         */
        private SearchItem nodeMark; // искусственная закладка для текущего узла
        private String markIdsFilter;
        private String reminderFilter;
        private boolean noMarks;
        private String ownerTag;
        private MarkRow actionRow;

        public MarkLoadTask2(MarkListPanel carrier)
        {
            super();
            resultMarks = new ArrayList<SearchItem>();
            serviceMarks = new ArrayList<SearchItem>();
            markIdsFilter = null;
            reminderFilter = null;
            noMarks = false;
            ownerTag = null;
            nodeMark = null;
            actionRow = null;
            panel = carrier;
            if (panel.resultMarks != null)
                resultMarks.addAll(panel.resultMarks);
            if (panel.serviceMarks != null)
                serviceMarks.addAll(panel.serviceMarks);

            currentParent = panel.currentParent;
            parentId = panel.parentId;
            elementId = panel.elementId;
            activeFlag = panel.activeFlag;
            activeSortFilter = panel.activeSortFilter;
            favoritesOnly = panel.favoritesOnly;
            maxPriority = panel.maxPriority;
            flagId = panel.flagId;
            elementLabel = panel.elementLabel;

            nodeMark = null;
            if (carrier.appContext != null)
                ownerTag = carrier.appContext.describe();
            actionRow = panel.actionRow;
        }

        private void clearResults()
        {
            // Discards partial results and the high-water marks so the next load starts over from
            // the top level.
            currentParent = null;
            maxPriority = -1;
            flagId = -1;
            serviceMarks.clear();
            resultMarks.clear();
        }

        private String buildMarkIds()
        {
            // Collects the element's flag values, 0 first and then every positive one from the
            // query, and turns them into the filter image string.
            Cursor marksCursor = null;
            ArrayList<Integer> filter = new ArrayList<Integer>();
            filter.add(0);
            try
            {
                marksCursor = DatabaseHelper.rawQuery(MarkQueryBuilder.markIdsQuery(parentId, elementId));
                if (marksCursor != null && marksCursor.getCount() > 0)
                {
                    if (marksCursor.moveToFirst())
                    {
                        final int idColumn = 0;
                        do
                        {
                            if (interrupts > 0)
                                break;
                            int markId = marksCursor.getInt(idColumn);
                            if (markId > 0)
                                filter.add(markId);
                        }
                        while (marksCursor.moveToNext());
                    }
                }
            }
            finally
            {
                if (marksCursor != null)
                    marksCursor.close();
            }
            return MarkListPanel.buildFilterParams(filter);
        }

        // возвратить первый из списка закладок с указанным id
        private SearchItem findMarkById(int markId)
        {
            if (interrupts > 0)
                return null;

            if (markId < 0)
                return null;

            if (interrupts > 0)
                return null;

            // Mark items carry their mark id in type; a negative id or an interruption gives null.
            SearchItem result = null;
            for (int j = 0; j < resultMarks.size(); j++)
            {
                final SearchItem mark = resultMarks.get(j);
                if (interrupts > 0)
                    return null;
                if (mark != null && mark.type == markId)
                {
                    result = mark;
                    break;
                }
            }
            return result;
        }

        private void reloadMarks(boolean blank)
        {
            // Refreshes the shown level: removes the old folder rows, rebuilds them and the
            // folder-up row, then applies marks changed since the high-water marks. With blank the
            // list and the high-water marks are cleared first so every mark is reread.
            if (interrupts > 0)
                return;

            boolean header = false;
            if (blank)
            {
                flagId = -1;
                maxPriority = -1;
                header = true;
                resultMarks.clear();
            }
            Element root = ElementFactory.findElement(parentId, elementId);
            resultMarks.removeAll(serviceMarks);
            if (interrupts > 0)
                return;
            serviceMarks.clear();
            int grand = 0;
            int markTypeId = 0;
            Element mark = root;
            Element fake = null;
            boolean found = false;
            // Inside a non-default folder, markTypeId is its id and grand the id of its parent
            // folder, 0 when that parent is not a folder.
            if (currentParent != null && !currentParent.isStateDefault())
            {
                mark = currentParent;
                markTypeId = mark.getId();
                fake = mark.getParent();
                if (fake instanceof Element.ParentedElement)
                    grand = fake.getId();
                found = true;
            }
            if (interrupts > 0)
                return;
            if (mark != null)
            {
                int typeId;
                String caption;
                SearchItem nextMark;
                // One folder row per non-default child folder.
                for (Element child : mark.getParentLinks().getAll())
                {
                    if (child instanceof Element.ParentedElement && !child.isStateDefault())
                    {
                        if (interrupts > 0)
                            return;
                        typeId = child.getId();
                        caption = MarkListAdapter.markIconText(child);
                        nextMark = new SearchItem(root, -1, caption, -1, -1, 0, 0, 0, typeId, markTypeId, true, false, -1, -1);
                        serviceMarks.add(nextMark);
                    }
                }
            }

            if (found)
            {
                if (interrupts > 0)
                    return;

                nodeMark = new SearchItem(root, 0, currentParent.getTitle(), 0, 0, 0, 0, 0, grand, grand, true, true, -1, -1);
            }

            if (interrupts > 0)
                return;

            MarkManager.appendMarks(mark, serviceMarks);

            if (interrupts > 0)
                return;

            if (interrupts > 0)
                return;

            int maxEnd = -1;
            int maxFlag = -1;
            // Only rows changed since flagId and maxPriority come back unless header forces a full
            // read.
            String query = MarkQueryBuilder.changedMarksQuery(root, flagId, maxPriority, header);
            Cursor marksCursor = null;
            try
            {
                marksCursor = DatabaseHelper.rawQuery(query);
                if (marksCursor != null && marksCursor.getCount() > 0)
                {
                    if (marksCursor.moveToFirst())
                    {
                        final int idColumn = 0, startColumn = 1, endColumn = 2, priorityColumn = 3, tkindColumn = 4,
                            alarmColumn = 5, captionColumn = 6, hotIdColumn = 7, tabIdColumn = 8, parentIdColumn = 9;

                        do
                        {
                            if (interrupts > 0)
                                return;
                            final int nextFlagId = marksCursor.getInt(idColumn);

                            int diapStart = marksCursor.getInt(startColumn);
                            int diapEnd = marksCursor.getInt(endColumn);
                            int priority = marksCursor.getInt(priorityColumn);
                            int kindId = marksCursor.getInt(tkindColumn);
                            int alarmId = marksCursor.getInt(alarmColumn);
                            String caption = marksCursor.getString(captionColumn);
                            int hotId = marksCursor.getInt(hotIdColumn);
                            int query2TabId = marksCursor.getInt(tabIdColumn);
                            int markParentId = marksCursor.getInt(parentIdColumn);

                            SearchItem oldMark = findMarkById(nextFlagId);

                            // A live row (priority 0 or more) not yet listed and lying in the
                            // shown folder is added; a known row still live in the same folder is
                            // updated; any other known row is removed; an unknown row that is not
                            // new is only logged. Example: row 12 with priority 3 in folder 0 at
                            // top level, not yet listed, becomes a new item.
                            boolean needCreate = priority >= 0 && oldMark == null && markParentId == markTypeId;

                            boolean volatileTemp = false;
                            if (needCreate)
                            {
                                if (interrupts > 0)
                                    return;
                                SearchItem volatileMark = new SearchItem(root, nextFlagId, caption, kindId, alarmId, priority,
                                    diapStart, diapEnd, markTypeId, markTypeId, false, false, hotId, query2TabId);
                                resultMarks.add(volatileMark);
                                volatileTemp = true;
                            }
                            else
                            {
                                if (interrupts > 0)
                                    return;
                                if (oldMark != null)
                                {
                                    if (interrupts > 0)
                                        return;
                                    if (priority > -1 && oldMark.parentId == markParentId)
                                    {
                                        oldMark.startTime = diapStart;
                                        oldMark.endTime = diapEnd;
                                        oldMark.sortOrder = priority;
                                        oldMark.flagStyle = kindId;
                                        oldMark.reminderAt = alarmId;
                                        oldMark.text = caption;
                                        volatileTemp = true;
                                    }
                                    else
                                    {
                                        // удаляем его из указателей
                                        resultMarks.remove(oldMark);
                                    }
                                }
                                else
                                {
                                    AppLog.warn("EMRC", elementLabel + "!!! not found changed mark with id=" +
                                        String.valueOf(nextFlagId));
                                }
                            }
                            // Only added or updated rows raise the high-water marks.
                            if (volatileTemp)
                            {
                                if (nextFlagId > maxFlag)
                                    maxFlag = nextFlagId;
                                if (diapEnd > maxEnd)
                                    maxEnd = diapEnd;
                            }
                        }
                        while (marksCursor.moveToNext());
                    }
                }

            }
            finally
            {
                if (marksCursor != null)
                    marksCursor.close();
            }
            if (interrupts > 0)
                return;
            if (maxFlag > flagId)
                flagId = maxFlag;
            if (interrupts > 0)
                return;
            if (maxEnd > maxPriority)
                maxPriority = maxEnd;
            if (interrupts > 0)
                return;
            // Folder rows go back into the list and both lists are re-sorted.
            resultMarks.addAll(serviceMarks);
            if (interrupts > 0)
                return;
            Collections.sort(resultMarks, new MarkComparator());
            if (interrupts > 0)
                return;
            Collections.sort(serviceMarks, new MarkComparator());
            if (interrupts > 0)
                return;
            noMarks = MarkQueryBuilder.countMarks(elementId, parentId) == 0;
        }

        private void saveState()
        {
            if (panel == null)
                return;
            panel.currentParent = currentParent;
            panel.maxPriority = maxPriority;
            panel.flagId = flagId;
        }

        @Override
        public boolean isContextAlive()
        {
            // The task does no work and writes nothing back once the activity is gone.
            return panel != null && BaseActivity.isAlive(panel.activity);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // With any filter on, rereads the filtered marks, keeping only favourites when that
            // switch is on, and merges them by id as the incremental path does but without folder
            // rows; otherwise runs the incremental reload. The filter image strings are rebuilt
            // afterwards.
            if (!isContextAlive())
                return null;

            if (interrupts > 0)
                return null;

            Void result = null;
            Element root = ElementFactory.findElement(parentId, elementId);

            if (activeFlag > 0 || activeSortFilter > 0 || favoritesOnly)
            {
                Cursor marksCursor = null;
                String query = MarkQueryBuilder.filteredMarksQuery(root, maxPriority, flagId, activeFlag, activeSortFilter, false);
                int maxPrior = -1;
                int maxFlag = -1;
                try
                {
                    marksCursor = DatabaseHelper.rawQuery(query);
                    if (marksCursor != null && marksCursor.getCount() > 0)
                    {
                        if (marksCursor.moveToFirst())
                        {
                            final int flagIdColumn = 0, startColumn = 1, endColumn = 2, priorityColumn = 3, tkindColumn = 4,
                                alarmColumn = 5, captionColumn = 6, hotIdColumn = 7, tabIdColumn = 8, parentIdColumn = 9;

                            do
                            {
                                if (interrupts > 0)
                                    return null;

                                int markId = marksCursor.getInt(flagIdColumn);
                                int diapStart = marksCursor.getInt(startColumn);
                                int diapEnd = marksCursor.getInt(endColumn);
                                int priority = marksCursor.getInt(priorityColumn);
                                int kindId = marksCursor.getInt(tkindColumn);
                                int alarmId = marksCursor.getInt(alarmColumn);
                                String caption = marksCursor.getString(captionColumn);
                                int hotId = marksCursor.getInt(hotIdColumn);
                                int query2TabId = marksCursor.getInt(tabIdColumn);
                                int markParentId = marksCursor.getInt(parentIdColumn);

                                if (favoritesOnly)
                                {
                                    // пропустить, если этот пункт не избранный
                                    if (!MarkManager.isFavorite(query2TabId, markParentId))
                                        continue;
                                }

                                SearchItem oldMark = findMarkById(markId);
                                boolean result2 = false;
                                boolean needCreate = priority >= 0 && oldMark == null;
                                if (needCreate)
                                {
                                    if (interrupts > 0)
                                        return null;
                                    SearchItem volatileMark = new SearchItem(root, markId, caption,
                                        kindId, alarmId, priority, diapStart, diapEnd, hotId, -1, false, false, query2TabId, markParentId);
                                    resultMarks.add(volatileMark);
                                    result2 = true;
                                }
                                else
                                {
                                    if (interrupts > 0)
                                        return null;

                                    if (oldMark != null)
                                    {
                                        if (priority > -1)
                                        {
                                            oldMark.startTime = diapStart;
                                            oldMark.endTime = diapEnd;
                                            oldMark.sortOrder = priority;
                                            oldMark.flagStyle = kindId;
                                            oldMark.reminderAt = alarmId;
                                            oldMark.text = caption;
                                            oldMark.categoryId = hotId;
                                            result2 = true;
                                        }
                                        else
                                        {
                                            // удаляем его из указателей
                                            resultMarks.remove(oldMark);
                                        }
                                    }
                                    else
                                    {
                                        AppLog.warn("EMRC", elementLabel + "!!! not found changed mark with id=" +
                                            String.valueOf(markId));
                                    }
                                }
                                if (result2)
                                {
                                    if (diapEnd > maxPrior)
                                        maxPrior = diapEnd;
                                    if (markId > maxFlag)
                                        maxFlag = markId;
                                }
                            }
                            while (marksCursor.moveToNext());
                        }
                    }
                }
                finally
                {
                    if (marksCursor != null)
                        marksCursor.close();
                }

                if (interrupts > 0)
                    return null;

                if (maxPrior > this.maxPriority)
                    this.maxPriority = maxPrior;
                if (interrupts > 0)
                    return null;

                if (maxFlag > this.flagId)
                    this.flagId = maxFlag;
                if (interrupts > 0)
                    return null;

                Collections.sort(resultMarks, new MarkComparator());
            }
            else
            {
                if (interrupts > 0)
                    return null;

                reloadMarks(false);
            }

            if (interrupts > 0)
                return null;

            markIdsFilter = buildMarkIds();
            reminderFilter = MarkListPanel.buildReminderFilter(elementId, parentId);

            return result;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Writes the results back unless the activity is gone; after an interruption the
            // emptied lists and reset state are written instead. onTaskEnd runs in finally,
            // pairing with onTaskStart even on an early return.
            try
            {
                // если объект закладок уже недоступен
                if (!isContextAlive())
                    return;

                if (interrupts > 0)
                    clearResults();

                saveState();

                panel.resultMarks.clear();
                panel.resultMarks.addAll(resultMarks);

                panel.serviceMarks.clear();
                panel.serviceMarks.addAll(serviceMarks);
                if (panel.adapter != null)
                    panel.adapter.notifyDataSetChanged();

                panel.refreshEmptyState();
                panel.updateHeaderTexts(this.markIdsFilter, this.reminderFilter);

                panel.showMarkRow(this.nodeMark);

                panel.showClipboardRow(actionRow);
            }
            finally
            {
                ListenerRegistry.onTaskEnd(ownerTag);
            }
        }

        @Override
        protected void onPreExecute()
        {
            this.interrupts = 0;
            ListenerRegistry.onTaskStart(ownerTag);
            AppLog.debug("EMRC", toString() + " onPreExecute");
        }
    }
	private int pendingFlag = -1;

	public interface SelectionListener {
		void onSelect(int first, int second);
	}

	public interface ChangeListener {
		void onChange();
	}

	public interface DoneListener {
		void onDone();
	}
	

	// Loads the marks and folders of the current element, either from scratch or only the changed ones.
	public static class MarkLoadTask extends BaseTask {

		/**
		 * When true, onPostExecute refills the lists and then tries selectMark with priority (a
		 * mark id) and targetItem.
		 */
		private boolean showDialog;
		private int markFilter;
		private int priority;
		private SessionManager.IntPair targetItem;
	
		private boolean hasNoMarks = false;
		private Element.ParentedElement element;
		private int maxPriority;
		private int maxMarkId;
		private int cancelFlag;
	
		/**
		 * folderFilter and markFilter copy activeFlag and activeSortFilter; reloadFolders copies
		 * favoritesOnly.
		 */
		private int folderFilter;
		private boolean reloadFolders;
		
		private int elementId;
		private int elementType;
		private List<SearchItem> marks = new ArrayList<SearchItem>();
		private List<SearchItem> folders = new ArrayList<SearchItem>();
		/**
		 * The clipboard row redrawn at the end of the load.
		 */
		private MarkRow pendingState = null;
	
		/**
		 * fromStart takes the full rebuild that ignores filters; silent skips the adapter refresh
		 * in onPostExecute.
		 */
		private boolean fromStart;
		private boolean silent;
	
		private String filterLabel;
	
		private boolean needsResources;
		private String flagResource;
		private String reminderResource;
	
		private SearchItem navigationItem;
		private MarkListPanel owner;
		private String sourceKey;
	
		public MarkLoadTask( MarkListPanel Owner, boolean ShowDialog, int Priority, SessionManager.IntPair TargetItem,
				boolean Start, boolean NeedsResources, boolean Silent ) {
			// Runs on the calling thread and copies everything the background work needs.
			// elementId takes the panel's parentId and elementType its elementId, which keeps the
			// order ElementFactory.getElement expects.
			owner = Owner;
			showDialog = ShowDialog;
			priority = Priority;
			targetItem = TargetItem;
			flagResource = null;
			reminderResource = null;
			sourceKey = null;
			pendingState = null;
			if( owner.resultMarks != null )
				marks.addAll( owner.resultMarks );
			if( owner.serviceMarks != null )
				folders.addAll( owner.serviceMarks );
			elementId = owner.parentId;
			elementType = owner.elementId;
			folderFilter = owner.activeFlag;
			markFilter = owner.activeSortFilter;
			reloadFolders = owner.favoritesOnly;
			maxPriority = owner.maxPriority;
			maxMarkId = owner.flagId;
			filterLabel = owner.elementLabel;
			element = owner.currentParent;
			fromStart = Start;
			needsResources = NeedsResources;
			navigationItem = null;
			silent = Silent;
			if( owner.appContext != null )
				sourceKey = owner.appContext.getFragmentKey();
	
			pendingState = owner.actionRow;
		}
	
		private void clearMarks() {
			// Used after a cancellation: empties both lists and resets the folder and the
			// high-water marks.
			element = null;
			maxPriority = -1;
			maxMarkId = -1;
			folders.clear();
			marks.clear();
		}
	
		private String loadFlagFilter() {
			// Flag values of the element as a filter image string, 0 first.
			ArrayList<Integer> loaded = new ArrayList<Integer>();
			loaded.add( 0 );
			
			Cursor cursor = null;
			
			
			try {
				cursor = DatabaseHelper.rawQuery(DbQueries.getFlagsForElement( elementId, elementType ));
				if (cursor!=null && cursor.getCount()>0){
	
					if (cursor.moveToFirst()){
						do {
							if( cancelFlag > 0 )
								break;
							
							int flag = cursor.getInt( 0 );
							if( flag > 0 )
								loaded.add( flag );
							
						} while (cursor.moveToNext());
					}
				}
			} finally {
				if( cursor != null )
					cursor.close( );
			}
	
			return MarkListPanel.buildFilterParams( loaded );
		}
	
		private SearchItem findMark(int markId) {
			// Finds a mark by id, which mark items carry in type.
			if( cancelFlag > 0 )
				return null;
			if( markId < 0 )
				return null;
	
			SearchItem found = null;
			if( cancelFlag > 0 )
				return null;
			for( int i = 0; i < marks.size(); i++ ) {
				SearchItem item = marks.get( i );
				if( cancelFlag > 0 )
					return null;
				if( item != null && item.type == markId ) {
					found = item;
					break;
				}
			}
			return found;
		}
	
		private void reloadMarks( boolean reloadAll ) {
			// Rebuilds folder rows for the shown level and merges marks changed since the
			// high-water marks; reloadAll clears them first. parentId is the shown folder's id, 0
			// at top level, and parentOf the id of its parent folder.
			if( cancelFlag > 0 )
				return;
	
			if( reloadAll ) {
				maxMarkId = -1;
				maxPriority = -1;
				marks.clear();
			}
	
			Element currentElement = ElementFactory.getElement( elementId, elementType );
			marks.removeAll( folders );
	
			if( cancelFlag > 0 )
				return;
			folders.clear();
	
			Element parentElement = currentElement;
			int parentId = 0;
			int parentOf = 0;
			boolean canGoUp = false;
	
			if( element != null && !element.isStateDefault() ) {
				parentElement = element;
				parentId = element.getId();
				Element grandParent = element.getParent();
				parentOf = grandParent instanceof Element.ParentedElement ? grandParent.getId() : 0;
				canGoUp = true;
			}
	
			if( cancelFlag > 0 )
				return;
			
			SessionManager.logEvent("MARKSTEST", "before ownMarkFolders" );
			if( parentElement != null ) {
				for( Element child : parentElement.getParentLinks().getAll() ) {
					if( child instanceof Element.ParentedElement && !child.isStateDefault() ) {
						if( cancelFlag > 0 )
							return;
						
						SearchItem folder = new SearchItem(
								currentElement,
								-1,
								MarkListAdapter.markIconText( child ),
								-1,
								-1,
								0,
								0,
								0,
								child.getId(),
								parentId,
								true,
								false,
								-1,
								-1 );
						folders.add( folder );
					}
				}
			}
	
			SessionManager.logEvent("MARKSTEST", "after ownMarkFolders" );
			if( canGoUp ) {
				
				if( cancelFlag > 0 )
					return;
				
				navigationItem = new SearchItem(
						currentElement,
						0,
						element.getTitle(),
						0,
						0,
						0,
						0,
						0,
						parentOf,
						parentOf,
						true,
						true,
						-1,
						-1 );
			}
	
			SessionManager.logEvent( "MARKSTEST", "after navigationFolderUpMarkItem" );
			
			if( cancelFlag > 0 )
				return;
			
			// Folder sort positions are assigned before the marks are read and everything is
			// sorted.
			MarkManager.assignSortPositions( parentElement, folders );
			
			SessionManager.logEvent( "MARKSTEST", "after setPriorityToFolders" );
			
			if( cancelFlag > 0 )
				return;
			
			if( cancelFlag > 0 )
				return;
	
			Cursor cursor = null;
			int maxPriorityValue = -1;
			int lastMarkId = -1;
			try {
				cursor = DatabaseHelper.rawQuery(DbQueries.getUpdatedMarksForElement( currentElement, maxMarkId, maxPriority, reloadAll ));
				SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement" );
				if( cursor != null && cursor.getCount() > 0 ) {
					if( cursor.moveToFirst() ) {
						do {
							if( cancelFlag > 0 )
								return;
							
							int id = cursor.getInt( 0 );
							int folderId = cursor.getInt( 1 );
							int type = cursor.getInt( 2 );
							int attrib = cursor.getInt( 3 );
							int c = cursor.getInt( 4 );
							int c1 = cursor.getInt( 5 );
							String elText = cursor.getString( 6 );
							int o = cursor.getInt( 7 );
							int o1 = cursor.getInt( 8 );
							int parentId2 = cursor.getInt( 9 );
	
							SearchItem mark = findMark( id );
	
							// a live mark not loaded yet and lying in the shown folder is added as new
							boolean editedDeleted = false;
							boolean processed = false;
							
							if( attrib >= 0 && mark == null && parentId2 == parentId ) {
								editedDeleted = true;
							}
							if( !editedDeleted ) {
								
								if( cancelFlag > 0 )
									return;
								
								if( mark != null ) {
									
									if( cancelFlag > 0 )
										return;
									
									// A known mark is updated only while it is live and still in
									// the same folder; otherwise it leaves the list.
									if( attrib > -1 && mark.parentId == parentId2 ) {
										processed = true;
										mark.startTime = folderId;
										mark.endTime = type;
										mark.sortOrder = attrib;
										mark.flagStyle = c;
										mark.reminderAt = c1;
										mark.text = elText;
									} else {
										marks.remove( mark );
									}
								} else {
									
									AppLog.logError( "EMRC", filterLabel + "!!! not found changed mark with id=" + String.valueOf( id ) );
								}
							} else {
								
								if( cancelFlag > 0 )
									return;
								
								processed = true;
								SearchItem newMark = new SearchItem( currentElement, id, elText, c, c1, attrib, folderId, type, parentId, parentId, false, false, o, o1 );
								marks.add( newMark );
							}
	
							// Only added or updated rows raise the high-water marks.
							if( processed ) {
								if( type > maxPriorityValue )
									maxPriorityValue = type;
								if( id > lastMarkId )
									lastMarkId = id;
							}
						} while( cursor.moveToNext() );
					}
				}
				
				if( cursor != null )
					cursor.close();
				
				// Nulled after closing so the finally block does not close it twice.
				cursor = null;
			
			} finally {
				
				if (cursor != null)
					cursor.close();
			
			}
			SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement parse" );
			
			if( cancelFlag > 0 )
				return;
			
			if( lastMarkId > maxMarkId )
				maxMarkId = lastMarkId;
			
			if( cancelFlag > 0 )
				return;
			
			if( maxPriorityValue > maxPriority )
				maxPriority = maxPriorityValue;
	
			if( cancelFlag > 0 )
				return;
			
			// Folder rows rejoin the list before sorting.
			marks.addAll( folders );
			
			if( cancelFlag > 0 )
				return;
			
			Collections.sort( marks, new MarkComparator() );
			SessionManager.logEvent( "MARKSTEST", "after ownMarks sort" );
			
			if( cancelFlag > 0 )
				return;
			
			Collections.sort( folders, new MarkComparator() );
			SessionManager.logEvent( "MARKSTEST", "after ownMarkFolders sort" );

			if( cancelFlag > 0 )
				return;
			if( !fromStart )
				hasNoMarks = DbQueries.getMarksCount( elementType, elementId ) == 0;

		}
	
		private void saveState() {
			if( owner == null )
				return;
			owner.currentParent = element;
			owner.maxPriority = maxPriority;
			owner.flagId = maxMarkId;
		}

		@Override
		public boolean canRun() {
			return owner != null && BaseActivity.isActive( owner.activity );
		}
	
		@Override
		protected Void doInBackground( Void... voids ) {
			// Start rebuilds everything; otherwise the list is reread from scratch, either as the
			// filtered set or, without filters, through a full reload.
			if( !canRun() )
				return null;

			if( cancelFlag > 0 )
				return null;
			
			if( fromStart ) {
				
				reloadMarks( true );
			
			} else {
			
				marks.clear();
				maxPriority = -1;
				maxMarkId = -1;
				
				Element currentElement = ElementFactory.getElement( elementId, elementType );
				if( folderFilter > 0 || markFilter > 0 || reloadFolders ) {
					
					Cursor cursor = null;
					SessionManager.logEvent("MARKSTEST", "before query getAllMarksForElement no reload folder" );
					try {
			
						// The stored spinner position is converted to the flag value the query
						// expects.
						if( folderFilter > 0 )
							folderFilter = MarkManager.toSortType( folderFilter );
						
						cursor = DatabaseHelper.rawQuery(DbQueries.getAllMarksForElement( currentElement, maxPriority, maxMarkId, folderFilter, markFilter, true ));
						SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement no reload folder" );
						if( cursor != null && cursor.getCount() > 0 ) {
							if( cursor.moveToFirst() ) {
								do {
									if( cancelFlag > 0 )
										return null;
									
									int id = cursor.getInt( 0 );
									int folderId = cursor.getInt( 1 );
									int type = cursor.getInt( 2 );
									int attrib = cursor.getInt( 3 );
									int c = cursor.getInt( 4 );
									int c1 = cursor.getInt( 5 );
									String elText = cursor.getString( 6 );
									int o = cursor.getInt( 7 );
									int o1 = cursor.getInt( 8 );
									int parentId2 = cursor.getInt( 9 );
	
									// With favourites on, non-favourite rows are skipped; a
									// negative attrib marks a deleted row, which is only logged.
									if( !reloadFolders || MarkManager.isFavorite( o1, parentId2 ) ) {
										if( attrib >= 0 ? true : false ) {
											if( type > maxPriority )
												maxPriority = type;
											if( id > maxMarkId )
												maxMarkId = id;
											SearchItem mark = new SearchItem( currentElement, id, elText, c, c1, attrib, folderId, type, o, o, false, false, o1, parentId2 );
											marks.add( mark );
										} else {
											
											AppLog.logInfo( "EMRC", "deleted mark " );
										}
									}
								} while( cursor.moveToNext() );
							}
						}
						
						if(cursor != null)
							cursor.close();
						
						cursor = null;
				
					} finally {
						
						if (cursor != null)
							cursor.close();
				
					}
										
					SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement no reload folder parse" );
		
					if( cancelFlag > 0 )
						return null;
					
					Collections.sort( marks, new MarkComparator() );
				
					SessionManager.logEvent( "MARKSTEST", "after no reload folder marks sort" );
					
					if( cancelFlag > 0 )
						return null;
				}
				else {
					
					
					if( cancelFlag > 0 )
						return null;
					
					reloadMarks( true );
					
					if( cancelFlag > 0 )
						return null;
				}
			}

			SessionManager.logEvent( "MARKSTEST", "after get marks and folders" );		
			// Filter images are rebuilt only when requested.
			if( needsResources ) {
		
				flagResource = loadFlagFilter();    
				SessionManager.logEvent( "MARKSTEST", "after getFlagResourceForFilter" );		
				reminderResource = MarkListPanel.buildReminderFilter( elementType, elementId );
				SessionManager.logEvent( "MARKSTEST", "after getReminderResourceForFilter" );		
			}
			return null;
		}
	
		@Override
		protected void onPreExecute() {
			// Locks the fragment key; onPostExecute unlocks it in finally, even on an early
			// return.
			cancelFlag = 0;
			ListenerRegistry.lock(sourceKey);
			AppLog.logInfo( "MARKSTEST", this.toString() + " onPreExecute" );		
		}
	
		@Override
		protected void onPostExecute( Void result ) {
			
			SessionManager.logEvent( "MARKSTEST", this.toString() + " onPostExecute" );		
			try {
				// All three branches refill the panel lists the same way; Start and ShowDialog
				// also refresh the adapter unless silent, ShowDialog then selects the requested
				// mark and, if found, clears the pending selection, and the last branch leaves the
				// adapter alone.
				if( !canRun() )
					return;

				if( cancelFlag > 0 )
					clearMarks();
				
				saveState();
				boolean notify = !silent;
				
				if( fromStart ) {
					owner.resultMarks.clear();
					owner.resultMarks.addAll( marks );
					owner.serviceMarks.clear();
					owner.serviceMarks.addAll( folders );
					owner.refreshEmptyState();
					if( notify && owner.adapter != null )
						owner.adapter.notifyDataSetChanged();
				} else if( showDialog ) {
					owner.resultMarks.clear();
					owner.resultMarks.addAll( marks );
					owner.serviceMarks.clear();
					owner.serviceMarks.addAll( folders );
					owner.refreshEmptyState();
					if( notify && owner.adapter != null )
						owner.adapter.notifyDataSetChanged();
					if( owner.selectMark( priority, targetItem ) ) {
						owner.lastClickedRow = -1;
						owner.flagOrder = -1;
						owner.lastClickedFolder = -1;
					}
					
				} else {
	
					owner.resultMarks.clear();
					owner.resultMarks.addAll( marks );
					owner.serviceMarks.clear();
					owner.serviceMarks.addAll( folders );
					owner.refreshEmptyState();

				}
	
				if( needsResources )
					owner.updateHeaderTexts( flagResource, reminderResource );

				// The folder-up row and the clipboard row are redrawn after every load.
				owner.showMarkRow( navigationItem );
				owner.showClipboardRow( pendingState );
				
			} finally {
				
				ListenerRegistry.unlock(sourceKey);
			}
		}
	}
	

	// Loads all live marks of the current element without folders.
	public static class FolderLoadTask extends BaseTask {

		/**
		 * Started by setInputVisible when the search panel opens; copies only the element ids and
		 * label from the panel.
		 */
		private int elementId;
		private int elementType;
		private List<SearchItem> marks = new ArrayList<SearchItem>();
		private String flagResource = null;
		private String reminderResource = null;
		private String taskToken = null;
	
		private String filterText;
		private MarkListPanel owner;
		private int cancelFlag;
	
		public FolderLoadTask(MarkListPanel Owner) {
			owner = Owner;
			flagResource = null;
			reminderResource = null;
			taskToken = null;
			elementId = owner.parentId;
			elementType = owner.elementId;
			filterText = owner.elementLabel;
		}
	
		private void clearMarks() {
			marks.clear();
		}
	
		private String loadFlagFilter() {
			ArrayList<Integer> loaded = new ArrayList<Integer>();
			loaded.add( 0 );
			Cursor cursor = null;
	
			
			try {
				cursor = DatabaseHelper.rawQuery(DbQueries.getFlagsForElement( elementId, elementType ));
				if (cursor!=null && cursor.getCount()>0){
	
					if (cursor.moveToFirst()){
						do {
							if( cancelFlag > 0 )
								break;
							
							int flag = cursor.getInt( 0 );
							if( flag > 0 )
								loaded.add( flag );
							
						} while (cursor.moveToNext());
					}
				}
			} finally {
				if( cursor != null )
					cursor.close( );
			}
	
			return MarkListPanel.buildFilterParams( loaded );
		}

		@Override
		public boolean canRun() {
			return owner != null && BaseActivity.isActive( owner.activity );
		}
	
		@Override
		protected Void doInBackground( Void... voids ) {
			// Reads every mark of the element without filters or folders, keeps the live ones,
			// sorts them and builds the filter images.
			if( !canRun() )
				return null;
			
			marks.clear();
			Element currentElement = ElementFactory.getElement( elementId, elementType );
			
			Cursor cursor = null;
			SessionManager.logEvent( "MARKSTEST", "before query getAllMarksForElement no reload folder" );
			try {
				cursor = DatabaseHelper.rawQuery(DbQueries.getAllMarksForElement( currentElement, -1, -1, 0, 0, true ));
				if( cursor != null && cursor.getCount() > 0 ) {
					if( cursor.moveToFirst() ) {
						do {
							if( cancelFlag > 0 )
								return null;
							
							int id = cursor.getInt( 0 );
							int folderId = cursor.getInt( 1 );
							int type = cursor.getInt( 2 );
							int attrib = cursor.getInt( 3 );
							int c = cursor.getInt( 4 );
							int c1 = cursor.getInt( 5 );
							String elText = cursor.getString( 6 );
							int o = cursor.getInt( 7 );
							int o1 = cursor.getInt( 8 );
							int parentId2 = cursor.getInt( 9 );

							if( attrib >= 0 ? true : false ) {
								
								SearchItem mark = new SearchItem( currentElement, id, elText, c, c1, attrib, folderId, type, o, o, false, false, o1, parentId2 );
								marks.add( mark );
							}
							else{
								
								AppLog.logInfo( "EMRC", "deleted mark " );
							}
							
						} while( cursor.moveToNext() );
					}
				}
			} finally {
				if( cursor != null )
					cursor.close();
			}

			SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement no reload folder parse" );

			if( cancelFlag > 0 )
				return null;

			Collections.sort( marks, new MarkComparator() );
		
			SessionManager.logEvent( "MARKSTEST", "after no reload folder marks sort" );
			
			if( cancelFlag > 0 )
				return null;
			
			flagResource = loadFlagFilter();    
			SessionManager.logEvent( "MARKSTEST", "after getFlagResourceForFilter" );		
			reminderResource = MarkListPanel.buildReminderFilter( elementType, elementId );
			SessionManager.logEvent( "MARKSTEST", "after getReminderResourceForFilter" );		
			
			
			return null;
		}
	
		@Override
		protected void onPostExecute( Void result ) {
			
			// Replaces the list with the result and empties the folder rows, hiding the folder-up
			// and clipboard rows while searching.
			SessionManager.logEvent( "MARKSTEST", this.toString() + " onPostExecute" );		

			try {
			
				if( !canRun() )
					return;
				
				if( cancelFlag > 0 )
					clearMarks();
	
				owner.resultMarks.clear();
				owner.resultMarks.addAll( marks );
				owner.serviceMarks.clear();
				owner.refreshEmptyState();
				if( owner.adapter != null )
					owner.adapter.notifyDataSetChanged();

				owner.updateHeaderTexts( flagResource, reminderResource );
				owner.showMarkRow( null );
				owner.showClipboardRow( null );
			
			} finally {
				
				ListenerRegistry.unlock(taskToken);
			}
		}
	}
}
