package app.contacts;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.AlarmPanelHolder;
import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import app.forum.OtherUserMarksFragment2;
import app.listener.ElementSelectListener;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.AlarmPanelHelper;
import app.ui.AppLog;
import app.ui.CursorMapper;
import app.ui.FolderDialogs;
import app.ui.ImageUtils;
import app.ui.MarkLoader;
import app.ui.PeriodicReminders;
import app.ui.ReminderDialog;
import app.ui.TextScaler;
import app.text.TextUtils2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

public class MarkListPanel implements View.OnClickListener {

    private BaseActivity activity;
    private BaseFragment appContext;

    private LinearLayout headerLayout;
    private ImageView iconView;
    private TextView statusText;
    private AlarmPanelHolder dataSource;
    private RelativeLayout alarmPanel;
    private TextView counterText;
    private LinearLayout header = null;
    private LinearLayout bottomBar2 = null;
    private LinearLayout addButtonLayout = null;
    private ImageView addButtonIcon = null;
    private LinearLayout filterLayout = null;
    private Spinner groupSpinner = null;
    private ImageView groupArrow = null;
    private LinearLayout statusFilterLayout = null;
    private Spinner filterSpinner = null;
    private ImageView statusArrow = null;
    private LinearLayout dateLayout = null;
    private ImageView dateIcon = null;
    private LinearLayout alarmLayout = null;
    private ImageView alarmIcon = null;
    private LinearLayout attachRow = null;
    private EditText inputText = null;
    private ImageView clearSearchIcon = null;
    private LinearLayout emojiRow = null;
    private ImageView emojiIcon = null;
    private LinearLayout counterLayout = null;
    private TextView counterText2 = null;
    private ImageView downArrow = null;
    private ImageView addIcon = null;
    private LinearLayout addLayout = null;
    private ImageView addButton2 = null;
    private ScrollView emptyScroll = null;
    private LinearLayout bodyRow = null;
    private LinearLayout bottomRow = null;
    private LinearLayout breadcrumbLayout = null;
    private TextView flagText = null;
    private TextView dateText = null;
    private TextView dateLabel = null;
    private LinearLayout headerRow = null;
    private TextView countView = null;
    private LinearLayout actionLayout = null;
    private TextView countText = null;
    private LinearLayout markLayout = null;
    private LinearLayout actionLayout2 = null;
    private LinearLayout listContainer = null;
    private ListView markListView = null;
    private LinearLayout inputBar = null;
    private Spinner sortSpinner = null;
    private ImageButton addButton = null;
    private ImageButton filterButton = null;
    private LinearLayout bottomBar = null;
    private EditTextWithKeyPrelistener messageInput = null;
    private ImageView attachButton = null;
    private LinearLayout overlayLayout = null;
    private ImageView closeButton = null;
    private TextView counterLabel = null;
    private ScrollView tagScroll = null;
    private FlowLayout flowLayout = null;
    private RelativeLayout bottomPanel = null;
    private ImageView iconImage = null;
    private LinearLayout extraPanel = null;
    private ImageView progressIcon = null;
    private LinearLayout bottomLayout = null;
    private ImageView favoriteStar = null;

    private int loadGeneration = 0;
    private Element.ParentedElement currentParent = null;

    private int flagId = -1;
    private int alarmValue = -1;
    private int filterState = -1;
    private String searchText = null;
    private int activeFlag = 0;
    private int activeSortFilter = 0;

    private ArrayList<SearchItem> marks;
    private ArrayList<SearchItem> marks2;
    private MarkFilterAdapter dataSource3;
    private MarkListAdapter adapter;
    public int parentId;
    public int elementId;
    private ArrayList<FilterItem> attachments2;

    private boolean flagSpinnerBusy = false;
    private boolean ignoreTypeEvent = false;
    private boolean favoritesOnly = false;
    private boolean filterEnabled = false;
    private int alarmIndex = -1;
    private int activeMenuId = -1;

    private MarkLoader activeTask = null;
    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;

    private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();
    public int flagOrder = -1;
    public int lastClickedRow = -1;
    private float lastHeight = -3.4028235E38F;
    private ElementSelectListener dataSource2;
    private MarkRow actionRow = null;
    private boolean dragging = false;
    private boolean autoHide = true;
    private boolean isRunning = false;

    public Runnable pendingAction = null;

    private MarkListListener markListListener;
    private DoneCallback callback;

    public void bindViews(LinearLayout headerLayout_, ImageView iconView_, TextView statusText_, RelativeLayout alarmPanel_, TextView counterText_, LinearLayout header_,
                          LinearLayout bottomBar2_,
                          LinearLayout addButtonLayout_, ImageView addButtonIcon_,
                          LinearLayout filterLayout_, Spinner groupSpinner_, ImageView groupArrow_, LinearLayout statusFilterLayout_, Spinner filterSpinner_, ImageView statusArrow_, LinearLayout dateLayout_, ImageView dateIcon_, LinearLayout alarmLayout_, ImageView alarmIcon_, LinearLayout attachRow_,
                          EditText inputText_, ImageView clearSearchIcon_, LinearLayout emojiRow_, ImageView emojiIcon_, LinearLayout counterLayout_, TextView counterText2_, ImageView downArrow_, ImageView addIcon_, LinearLayout addLayout_, ImageView addButton2_,
                          ScrollView emptyScroll_, LinearLayout bodyRow_, LinearLayout bottomRow_, LinearLayout breadcrumbLayout_, TextView flagText_, TextView dateText_, TextView dateLabel_, LinearLayout headerRow_,
                          TextView countView_, LinearLayout actionLayout_, TextView countText_, LinearLayout markLayout_, LinearLayout actionLayout2_, LinearLayout listContainer_, ListView markListView_, LinearLayout inputBar_,
                          Spinner sortSpinner_, ImageButton addButton_, ImageButton filterButton_, LinearLayout bottomBar_, EditTextWithKeyPrelistener messageInput_, ImageView attachButton_, LinearLayout overlayLayout_, ImageView closeButton_, TextView counterLabel_, ScrollView tagScroll_, FlowLayout flowLayout_, RelativeLayout bottomPanel_, ImageView iconImage_, LinearLayout extraPanel_, ImageView progressIcon_, LinearLayout bottomLayout_, ImageView favoriteStar_) {
        this.headerLayout = headerLayout_;
        this.iconView = iconView_;
        this.statusText = statusText_;
        this.alarmPanel = alarmPanel_;
        this.counterText = counterText_;
        this.header = header_;
        this.bottomBar2 = bottomBar2_;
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
        this.counterText2 = counterText2_;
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

        setupViews();
    }

    public void setInputVisible(final boolean visible, final String text) {
        if (alarmLayout == null) {
            return;
        }

        measurePanel();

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
                    new Runnable() {
                        public void run() {
                            new MarkListPanel.FolderLoadTask(MarkListPanel.this).execute(new Void[0]);
                        }
                    }.run();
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
        if (bottomBar2 != null) {
            boolean hide = !hasSelectableItems(buildElement(), currentParent) || visible;
            bottomBar2.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        if (inputBar != null && visible && isDetailHidden()) {
            setSearchMode(false);
        }
    }

    public void resetSpinners() {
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
        FolderDialogs.showCreateFolderDialogWithSave(activity, getCurrentFolder(), new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public Runnable getSortTask() {
        if (pendingAction == null) {
            pendingAction = new Runnable() {
                public void run() {
                    MarkManager.assignSortPositions(MarkListPanel.this.getCurrentNode(), MarkListPanel.this.marks);
                    Collections.sort(MarkListPanel.this.marks2, new MarkComparator());
                    Collections.sort(MarkListPanel.this.marks, new MarkComparator());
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
        return currentParent == null ? ElementFactory.get(parentId, elementId) : currentParent;
    }

    public void setProgressVisible(boolean visible) {
        if (clearSearchIcon == null) {
            return;
        }

        if (visible) {
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000);
            rotate.setRepeatCount(-1);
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

    public int mapKeyCode(int keyCode, int event) {
        if (event != -1) {
            return -1;
        }
        if (keyCode == 113) {
            return 1;
        }
        if (keyCode == 12) {
            return 2;
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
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
                String tag = getFolderTag();
                int timestampId = TextUtils2.parseIntOrDefault(tag, -1);
                String scheduleText = (timestampId >= 0 || !PeriodicReminders.isValidScheduleString(tag)) ? null : tag;
                Element folder = ElementFactory.get(parentId, elementId);
                int id2 = MarkManager.createMarkInternal(folder, buildAttachmentsData(), getFilterTagId(),
                        scheduleText, timestampId, currentParent, "", false, null, null, null);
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
        return (alarmLayout == null || alarmLayout.getVisibility() != View.VISIBLE) && activeFlag == 0 && activeSortFilter == 0;
    }

    public boolean canGoToMarkFolder(BaseActivity app, SearchItem mark) {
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
            cursor = DatabaseHelper.rawQuery2(sql);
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
        if (isRunning) {
            return;
        }
        if (alarmLayout == null || bottomBar2 == null) {
            return;
        }
        alarmLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = alarmLayout.getMeasuredHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height
        );
        bottomBar2.setLayoutParams(params);
        isRunning = true;
    }

    public boolean hasContent() {
        boolean hasText = messageInput.getText().toString().length() != 0;
        String saveStr = (String) addButton.getTag();
        boolean hasSaveTag = saveStr != null && TextUtils2.parseIntOrDefault(saveStr, 0) > 0;
        String filterTagStr = (String) filterButton.getTag();
        boolean hasFilter = filterTagStr != null && TextUtils2.parseIntOrDefault(filterTagStr, 0) > 0;
        boolean hasScheduleOrColors = getFilterCount() > 0;

        return hasText || hasSaveTag || hasFilter || hasScheduleOrColors;
    }

    public static final class MarkComparator implements Comparator<SearchItem> {
        public int compare(SearchItem firstMark, SearchItem secondMark) {
            if (firstMark == null && secondMark == null) {
                return 0;
            }
            if (secondMark == null) {
                return -1;
            }
            if (firstMark == null) {
                return 1;
            }
            if (firstMark.isSystem && !secondMark.isSystem) {
                return -1;
            }
            if (secondMark.isSystem && !firstMark.isSystem) {
                return 1;
            }
            if (firstMark.isOwned != secondMark.isOwned) {
                return firstMark.isOwned ? -1 : 1;
            }
            if (firstMark.isOwned && secondMark.isOwned) {
                return firstMark.unreadCount - secondMark.unreadCount;
            }
            return secondMark.getCounter() - firstMark.getCounter();
        }
    }
}
