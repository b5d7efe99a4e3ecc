package app.contacts;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.MarkPanelHelper;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DbQueries;
import app.select.ElementSelectListener;
import app.session.SessionManager;
import app.ui.AppLog;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.MarkLoader;
import app.ui.TextScaler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Stack;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.CameraUtils;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

// Панель пометок элемента: список, фильтры и строка копирования/вставки.
public class MarkListPanel implements View.OnClickListener {

    public interface AnchorProvider {
        Point getAnchor();
    }

    public static class MarkRow {
        public String label;
        public boolean isCopy;
        public boolean isFolder;
        public Element element;
        public String name;
        public int elementId, elementId2, folderId, filterId, filterKind;

        public MarkRow(boolean f, boolean f2, Element element, String name, int elementId, int elementId2, int folderId, int filterId, int filterKind, String str) {
            this.isCopy = f;
            this.isFolder = f2;
            this.element = element;
            this.name = name;
            this.elementId = elementId;
            this.elementId2 = elementId2;
            this.folderId = folderId;
            this.filterId = filterId;
            this.filterKind = filterKind;
            this.label = str;
        }
    }


    public interface PositionListener {
        void onPositionChanged(int marginTop, int markListHeight);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface DoneCallback {
        void onDone();
    }

    private BaseActivity activity;
    private BaseFragment appContext;
    private ElementSelectListener dataSource2;
    private DoneCallback callback;
    private AnchorProvider listener;
    private PositionListener listener2;
    private DismissListener finishListener;
    private int loadGeneration = 0;

    private Element.ParentedElement currentParent = null;

    private int lastQueryHash;

    private int maxPriority = -1;
    private int flagId = -1;
    private int alarmValue = -1;

    private int filterState = -1;

    private String searchText = null;


    public Stack<Element.ParentedElement> folderStack;
    private boolean isSearching = false;
    private int activeFlag = 0;

    private int activeSortFilter = 0;


    private boolean flagSpinnerBusy = false;
    private boolean ignoreTypeEvent = false;
    private boolean favoritesOnly = false;

    private PopupWindow popup = null;

    private boolean filterEnabled = false;

    private int alarmIndex = -1;

    private int activeMenuId = -1;

    private ArrayList<SearchItem> marks;
    private ArrayList<SearchItem> marks2;


    private MarkLoader activeTask = null;

    private ArrayList<FilterItem> folders;
    private ArrayList<FilterItem> filters;
    private MarkFilterAdapter adapterHelper;
    private MarkFilterAdapter itemSelector;

    private ArrayList<FilterItem> attachments2;
    private MarkFilterAdapter dataSource3;

    private MarkListAdapter adapter;
    private MarkListAdapter.OnMarkClickListener copyAction;
    private MarkListAdapter.OnMarkClickListener markActionCallback;

    private View.OnClickListener itemClickListener;
    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;

    private LinearLayout rootLayout;
    private ImageView headerImage;
    private TextView headerText;
    private MarkPanelHelper panelHelper;
    private RelativeLayout headerLayout;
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
    private LinearLayout listContainer = null;
    private ListView markListView = null;
    private LinearLayout inputBar = null;
    private Spinner sortSpinner = null;
    private ImageButton addButton = null;
    private ImageButton filterButton = null;
    private LinearLayout inputLayout = null;
    private EditTextWithKeyPrelistener messageInput = null;
    private ImageView sendImage = null;
    private LinearLayout overlayLayout = null;
    private ImageView overlayImage = null;
    private TextView counterLabel = null;
    private ScrollView tagScroll = null;
    private FlowLayout tagFlow = null;
    private RelativeLayout bottomLayout = null;
    private ImageView iconImage = null;
    private LinearLayout moreLayout = null;
    private ImageView moreImage = null;
    private LinearLayout scrollTopLayout = null;
    private ImageView scrollTopImage = null;

    private String elementLabel = "";
    private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();


    public int parentId;
    public int elementId;
    public int currentId;
    public int flagOrder = -1;
    public int lastClickedRow = -1;
    public int lastClickedFolder = -1;

    private boolean keepSelection = false;

    private String lastSearch = null;

    private float downX = -3.4028235E38F, lastHeight = -3.4028235E38F;
    // отложенное копирование или вставка
    private MarkRow actionRow = null;
    private boolean dragging = false;

    private boolean autoHide = true;
    private boolean isRunning = false;

    public Runnable pendingAction = null;


    public MarkListPanel(BaseActivity actAct, BaseFragment appContext,
                         int parentId, int elementId, int currentId,
                         SessionManager.IntPair lastClicked, int lastClickedFolder, boolean keepSelection, String lastSearch, int lastQueryHash,
                         ElementSelectListener dataSource,
                         DoneCallback cb, DismissListener finishListener, AnchorProvider listener, PositionListener listener2) {
        this.activity = actAct;
        this.appContext = appContext;

        this.parentId = parentId;
        this.elementId = elementId;
        this.currentId = currentId;

        if (lastClicked != null) {
            this.flagOrder = lastClicked.major;
            this.lastClickedRow = lastClicked.minor;
        }
        this.lastClickedFolder = lastClickedFolder;
        this.currentParent = findSelectedElement(currentId);


        this.keepSelection = keepSelection;

        this.lastSearch = lastSearch;
        this.lastQueryHash = lastQueryHash;


        this.dataSource2 = dataSource;
        this.callback = cb;

        this.finishListener = finishListener;
        this.listener = listener;
        this.listener2 = listener2;

        this.elementLabel = String.format("elem %d:%d", elementId, parentId);
        this.folderStack = new Stack<>();
    }



    private void notifySelection() {
        if (this.dataSource2 != null) {
            if (this.elementId > 0 && this.parentId > 0)
                this.dataSource2.onElementSelected(ElementFactory.findElement(this.parentId, this.elementId), -1);
        }
    }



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

    private Point getAnchorPoint() {
        Point anchor = null;
        if (listener != null)
            anchor = listener.getAnchor();
        return anchor;
    }

    private boolean isOverlayVisible() {
        return ((overlayLayout != null) && (overlayLayout.getVisibility() == View.VISIBLE));
    }



    private void showMarkHelp() {
        CameraUtils.openCameraForFragment(appContext, "EMRC", "Пометки");
    }

    private void notifyFinished() {
        if (this.finishListener != null)
            this.finishListener.onDismiss();
    }


    private void reportMarkClosed() {
        CameraUtils.openGalleryForFragment(appContext, (short) 113, "EMRC");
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
        if (activePair.isOwned || activePair.isSystem) {
            AppLog.logError("EMRC", "goToMarkFolder mark is folder");
            return;
        }

        if (activePair.category == null) {
            AppLog.logError("EMRC", "goToMarkFolder mark has no element");
            return;
        }

        Element thisElement = buildElement();

        /// Если другой элемент.
        if ((thisElement == null) || (!thisElement.equals(activePair.category))) {
            BaseActivity.openElementFolder(actAct, activePair.category, activePair.parentId, false);
            return;
        }

        if (((currentParent) == null) && (activePair.parentId == 0))
            return;

        if ((currentParent != null) && (currentParent.getId() == activePair.parentId)) {
            return;
        }

        currentParent = activePair.parentId == 0 ? null : (Element.ParentedElement) ElementFactory.findElement(activePair.parentId, 13);

        // перезагружаем список
        reloadMarks(true, -1, true);

        // убираем фильтры
        resetFilterState(false);

    }



    private void refreshMarks(boolean keepSelection) {
        refreshMarksAt(keepSelection, -1);
    }

    private void refreshMarksAt(boolean z, int position) {
        reloadMarks(z, position, true);
    }

    private void startMarkLoad(boolean rebuildFilter, int position, SessionManager.IntPair activePair,
                               boolean restoreSelection, boolean isIter, boolean markListIter) {
        new Runnable() {
            @Override
            public void run() {
                new MarkLoadTask(MarkListPanel.this, rebuildFilter, position, activePair, restoreSelection, isIter, markListIter).execute(new Void[0]);
            }
        }.run();
    }

    private void reloadMarks(boolean rebuildFilter, int position, boolean restoreSelection) {
        startMarkLoad(rebuildFilter, position, null, restoreSelection, false, false);
    }

    private void notifyElementReady() {
        if ((callback != null) && (this.elementId > 0) && (this.parentId > 0))
            callback.onDone();
    }

    private void refreshOverlay() {
        resetFilterState(true);
    }

    private boolean selectMark(int markType, SessionManager.IntPair pair) {
        if ((markType <= 0) && ((pair == null) || (pair.major < 0) || (pair.minor < 0)))
            return false;
        if (this.marks2.size() == 0)
            return false;

        int activeIndex = -1;
        boolean hasPair = (pair != null) && (pair.major >= 0) && (pair.minor >= 0);
        boolean hasType = markType > 0;
        for (int i = 0; i < this.marks2.size(); ++i) {
            SearchItem activePair = this.marks2.get(i);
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

    private void tintIcon(View view, int sourceId) {
        if (view != null) {
            Drawable drawable = ImageUtils.loadDrawable(activity, sourceId);
            if (drawable != null) {
                Drawable newDrawable = drawable.getConstantState().newDrawable().mutate();
                DrawableUtils.setBackground(view, newDrawable);
            }
        }
    }

    private boolean hasChildFolders(Element rootElement) {
        if (rootElement == null)
            return false;
        for (Element child : rootElement.getParentLinks().getItems()) {
            if (child instanceof Element.ParentedElement && !child.isStateDefault())
                return true;
        }
        return false;
    }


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
                    boolean isFolder = !row.isFolder;
                    boolean cutAction = !row.isCopy;

                    int filterId;
                    if (currentParent == null)
                        filterId = 0;
                    else
                        filterId = currentParent.getId();

                    if (row.filterKind == filterId) {
                        return;
                    }

                    targetElement = null;
                    if (isFolder) {
                        targetElement = findSelectedElement(row.folderId);
                        // нельзя перемещать в себя или в потомка.
                        if (currentParent != null && currentParent.hasDescendant(targetElement, false)) {
                            return;
                        }

                    }

                    if (isFolder) {
                        if (cutAction)
                            MarkManager.moveElement(targetElement, currentParent);
                        else
                            collectMarks(targetElement, currentParent, buildElement());
                    }
                    else {
                        if (cutAction)
                            MarkManager.setMarkFolder(buildElement(), row.filterId, filterId);
                        else
                            MarkManager.createMark(buildElement(), row.name, row.elementId, row.elementId2, currentParent, "", false, null, null, null);
                    }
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

        listContainer.setVisibility(actionView ? View.VISIBLE : View.GONE);

    }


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

}
