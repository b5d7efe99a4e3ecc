package app.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.view.View;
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

import androidx.core.content.ContextCompat;
import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import app.listeners.ElementSelectListener;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.SessionManager;
import app.ui.AnimatorRegistry;
import app.ui.AppLog;
import app.ui.DrawableUtils;
import app.ui.ImageResults;
import app.ui.ImageUtils;
import app.ui.MarkLoader;
import app.ui.PrefsCache;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.FlowLayout;

public class MarkListPanel
  implements View.OnClickListener
{
  private MarkListAdapter adapter;
  private BaseFragment appContext;
  private MarkFilterAdapter adapterHelper;
  private ArrayList<SearchItem> marks;
  private ArrayList<SearchItem> marks2;
  private BaseActivity activity;
  private int lastQueryHash;
  private ElementSelectListener dataSource2;
  private PendingRequest listener2;
  private ArrayList<FilterItem> filters;
  private MarkFilterAdapter itemSelector;
  private ImageView headerIcon;
  private LinearLayout bodyRow = null;
  private LinearLayout addButtonLayout = null;
  private ImageView addButtonIcon = null;
  private ImageView groupArrow = null;
  private ImageView addIcon = null;
  private ArrayList<FilterItem> folders;
  private ArrayList<FilterItem> attachments2;
  private ImageView addButton2 = null;
  private ScrollView emptyScroll = null;
  private LinearLayout emptyContent = null;
  private LinearLayout breadcrumbLayout = null;
  private TextView flagText = null;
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
  private ImageView attachButton = null;
  private ImageView closeButton = null;
  private ScrollView tagScroll = null;
  private FlowLayout flowLayout = null;
  private RelativeLayout bottomPanel = null;
  private ImageView iconImage = null;
  private LinearLayout bottomLayout = null;
  private ImageView progressIcon = null;
  private LinearLayout extraPanel = null;
  private ImageView favoriteStar = null;
  private int loadGeneration = 0;
  public int parentId;
  public int elementId;
  public int currentId;
  private Element.ParentedElement currentParent = null;
  private int maxPriority = -1;
  public Stack<Element.ParentedElement> folderStack;
  private int flagId = -1;
  private int filterState = -1;
  private String searchText = null;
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
  private MarkLoader activeTask = null;
  private String elementLabel = "";
  private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();
  public int flagOrder = -1;
  public int lastClickedRow = -1;
  public int lastClickedFolder = -1;
  private boolean keepSelection = false;
  private String lastSearch = null;
  private float downX = -3.4028235E38F;
  private View.OnDragListener dragListener;
  
  private void closeFilterBar()
  {
    setFilterBarVisible(false);
  }
  
  private boolean hasActiveFilters()
  {
    return (this.activeFlag > 0) || (this.activeSortFilter > 0) || (this.favoritesOnly);
  }
  
  private void setMarkState(int paramInt, boolean paramBoolean)
  {
    if (changeFilter(paramInt, paramBoolean))
    {
      closeFilterBar();
      refreshMarks(true);
    }
  }
  
  // true hides the bar; false shows it only while a filter is active
  private void setFilterBarVisible(boolean paramBoolean)
  {
    if ((this.addButtonLayout == null) || (this.addButtonIcon == null)) {
      return;
    }
    if (paramBoolean)
    {
      this.addButtonLayout.setVisibility(8);
      this.addButtonIcon.setVisibility(8);
    }
    else
    {
      this.addButtonLayout.setVisibility(hasActiveFilters() ? 0 : 8);
      this.addButtonIcon.setVisibility(hasActiveFilters() ? 0 : 8);
    }
  }
  
  private void setStarredOnly(boolean paramBoolean1, boolean paramBoolean2)
  {
    if (paramBoolean1 == this.favoritesOnly) {
      return;
    }
    this.favoritesOnly = paramBoolean1;
    if (this.favoriteStar != null)
    {
      String str = String.format("@drawable;vmg_favorites_star%s", paramBoolean1 ? "" : "_standard");
      DrawableUtils.setDrawable(this.favoriteStar, ImageUtils.getDrawableByRef(str));
    }
    if (paramBoolean2)
    {
      closeFilterBar();
      refreshMarks(true);
    }
  }
  
  private void updateHeaderTexts(String paramString1, String paramString2)
  {
    if ((this.folders != null) && (this.folders.size() > 0) && (paramString1 != null))
    {
      FilterItem localFilterItem = this.folders.get(0);
      localFilterItem.pending = false;
      localFilterItem.label = paramString1;
      if (this.adapterHelper != null) {
        this.adapterHelper.notifyDataSetChanged();
      }
    }
    if ((this.filters != null) && (this.filters.size() > 0) && (paramString2 != null))
    {
      FilterItem localFilterItem = this.filters.get(0);
      localFilterItem.pending = false;
      localFilterItem.label = paramString2;
      if (this.itemSelector != null) {
        this.itemSelector.notifyDataSetChanged();
      }
    }
  }
  
  private boolean changeFilter(int paramInt, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      if (this.activeFlag != paramInt)
      {
        this.activeFlag = paramInt;
        return true;
      }
    }
    else if (this.activeSortFilter != paramInt)
    {
      this.activeSortFilter = paramInt;
      return true;
    }
    return false;
  }
  
  private void refreshEmptyState()
  {
    boolean inFolder = this.currentParent != null;
    Element localElement = buildElement();
    boolean listEmpty = (this.marks2 == null) || (this.marks2.size() == 0);
    boolean hasSelectable = hasSelectableItems(localElement, this.currentParent);
    String message = "\u041d\u0435\u0442 \u043f\u043e\u043c\u0435\u0442\u043e\u043a";
    boolean canResetFilters;
    if ((listEmpty) && (hasActiveFilters()))
    {
      // an empty list may only be caused by the active filters
      canResetFilters = DbQueries.MarkQueryBuilder.countMarks(localElement.getType(), localElement.getId()) > 0;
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
      this.markLayout.setVisibility(showPanel ? 0 : 8);
      try
      {
        LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)this.markLayout.getLayoutParams();
        if (hasSelectable)
        {
          localLayoutParams.height = -1;
          localLayoutParams.weight = 1.0F;
        }
        else
        {
          localLayoutParams.height = -2;
          localLayoutParams.weight = 0.0F;
        }
        this.markLayout.setLayoutParams(localLayoutParams);
      }
      catch (Exception localException) {}
    }
    if (this.bodyRow != null)
    {
      if (this.filterEnabled) {
        this.bodyRow.setVisibility(8);
      } else {
        this.bodyRow.setVisibility(showPanel ? 0 : 8);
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
          public void onClick(View paramAnonymousView)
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
      String prefix = inFolder ? "\u041f\u043e\u043c\u0435\u0442\u043e\u043a \u043d\u0435\u0442" : "\u041d\u0435\u0442 \u043c\u043e\u0438\u0445 \u043f\u043e\u043c\u0435\u0442\u043e\u043a";
      StringBuilder localStringBuilder = new StringBuilder(prefix);
      if ((!inFolder) && (localElement != null))
      {
        localStringBuilder.append(" \u043a\r\n");
        localStringBuilder.append(localElement.getDefaultTitle());
      }
      if (this.dateLabel != null) {
        this.dateLabel.setText(localStringBuilder.toString());
      }
      if (this.countText != null) {
        this.countText.setText(localStringBuilder.toString());
      }
    }
    boolean showEmpty = (listEmpty) && (!((inFolder) && (!hasActiveFilters())));
    this.emptyScroll.setVisibility(showEmpty ? 0 : 8);
    if (inFolder)
    {
      if (this.breadcrumbLayout != null) {
        this.breadcrumbLayout.setVisibility(8);
      }
      if (this.countView != null) {
        this.countView.setVisibility(8);
      }
      if (this.headerRow != null) {
        this.headerRow.setVisibility(8);
      }
      if (this.actionLayout != null) {
        this.actionLayout.setVisibility(8);
      }
    }
    else if (!hasSelectable)
    {
      if (this.breadcrumbLayout != null)
      {
        boolean showReminder = PrefsCache.getString2("marks_list_settings", "show_no_marks_reminder_message", "show", true).equals("show");
        this.breadcrumbLayout.setVisibility(showReminder ? 0 : 8);
      }
      if (this.countView != null) {
        this.countView.setVisibility(0);
      }
      if (this.headerRow != null) {
        this.headerRow.setVisibility(0);
      }
      if (this.actionLayout != null) {
        this.actionLayout.setVisibility(4);
      }
    }
  }
  
  // copies the marks of a folder and of its sub-folders into the target element
  private void collectMarks(Element.ParentedElement paramParentedElement, Element paramElement1, Element paramElement2)
  {
    if ((paramElement1 == null) || (paramParentedElement == null)) {
      return;
    }
    Element.ParentedElement localRecord = MarkManager.createElementRecord(paramParentedElement.getDefaultTitle(), paramElement1);
    Cursor localCursor = null;
    try
    {
      localCursor = DatabaseHelper.rawQuery2(DbQueries.MarkQueryBuilder.buildQuery(paramParentedElement, -1, -1, false));
      if ((localCursor != null) && (localCursor.getCount() > 0) && (localCursor.moveToFirst())) {
        do
        {
          int i = localCursor.getInt(4);
          int j = localCursor.getInt(5);
          MarkManager.createMark(paramElement2, localCursor.getString(6), i, j, localRecord, "", false, null, null, null);
        } while (localCursor.moveToNext());
      }
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    for (Element localChild : paramParentedElement.getParentLinks().items()) {
      if (((localChild instanceof Element.ParentedElement)) && (!localChild.isStateDefault())) {
        collectMarks((Element.ParentedElement)localChild, localRecord, paramElement2);
      }
    }
  }
  
  private boolean isDetailHidden()
  {
    return (this.iconImage != null) && (this.iconImage.getVisibility() == 8) && (isOverlayVisible());
  }
  
  public boolean onBackPressed()
  {
    if (isDetailHidden())
    {
      setSearchMode(false);
      return true;
    }
    if (this.folderStack.size() > 0)
    {
      Element localElement = this.folderStack.pop();
      if ((localElement == null) || ((localElement instanceof Element.ParentedElement)))
      {
        this.currentParent = (localElement == null ? null : (Element.ParentedElement)localElement);
        setSearchMode(false);
        reloadMarks(true, -1, true);
        return true;
      }
    }
    return false;
  }
  
  public boolean handleMessage(Message paramMessage)
  {
    int what = paramMessage.what;
    if (what == 3)
    {
      if ((paramMessage.arg1 != 13) || (this.activeFlag != 0) || (this.activeSortFilter != 0)) {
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
    if ((what == 15221) || (what == 15222))
    {
      if (what == 15222) {
        setProgressVisible(false);
      }
      if (paramMessage.arg1 != this.alarmIndex) {
        return false;
      }
      // arg2 > 0: the received items are appended to the current list
      boolean append = paramMessage.arg2 > 0;
      Object obj = paramMessage.obj;
      if ((obj != null) && ((obj instanceof ArrayList)))
      {
        final ArrayList<SearchItem> localArrayList = new ArrayList<>();
        boolean resetSelection = !append;
        ArrayList<?> received = (ArrayList<?>)paramMessage.obj;
        int count = 0;
        for (int i = 0; i < received.size(); i++)
        {
          Object item = received.get(i);
          if ((item instanceof SearchItem))
          {
            localArrayList.add((SearchItem)item);
            count++;
          }
        }
        if ((append) && (this.marks2 != null) && (this.marks2.size() > 0))
        {
          ArrayList<SearchItem> previous = new ArrayList<>();
          previous.addAll(this.marks2);
          for (int i = 0; i < localArrayList.size(); i++)
          {
            SearchItem item = localArrayList.get(i);
            if (previous.contains(item)) {
              previous.remove(item);
            }
          }
          localArrayList.addAll(0, previous);
        }
        if (count > 0)
        {
          if (resetSelection) {
            this.activeMenuId = 0;
          }
          Collections.sort(localArrayList, new MarkComparator());
          BaseActivity.runOnActivity(this.activity, new Runnable()
          {
            public void run()
            {
              MarkListPanel.this.marks2.clear();
              MarkListPanel.this.marks2.addAll(localArrayList);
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
      if (paramMessage.arg1 == 335)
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
  
  public void onSearchChanged(String paramString)
  {
    setSearchMode(true);
  }
  
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    int mode = mapKeyCode(paramInt1, paramInt2);
    if (mode <= 0) {
      return;
    }
    LinkedHashMap<Object, String> localLinkedHashMap = new LinkedHashMap<>();
    boolean bool = mode == 2;
    String error = ImageResults.errorMessage(ImageResults.loadImageUris(this.activity, localLinkedHashMap, paramIntent, bool, 12));
    if (error.length() > 0)
    {
      Toast.makeText(this.activity, error, 1).show();
      return;
    }
    for (Map.Entry<Object, String> localEntry : localLinkedHashMap.entrySet()) {
      addUriPreview(localEntry.getKey(), localEntry.getValue());
    }
    setSearchMode(true);
  }
  
  public void resetSearch()
  {
    this.filterEnabled = false;
    hideInput();
    showFilterPopup(false);
  }
  
  public void loadMarks()
  {
    if (this.filterEnabled) {
      return;
    }
    new Runnable()
    {
      public void run()
      {
        new MarkLoadTask2(MarkListPanel.this).execute(new Void[0]);
      }
    }.run();
  }
  
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    AppLog.logInfo("EMRC", "onRequestPermissionsResult");
    if (paramInt != this.lastQueryHash) {
      return;
    }
    AppLog.logInfo("EMRC", "onRequestPermissionsResult code is ok");
    if (SessionManager.isApiAtLeast(16))
    {
      if (ContextCompat.checkSelfPermission(ImageUtils.getAppContext(), "android.permission.READ_EXTERNAL_STORAGE") == 0)
      {
        reportMarkClosed();
      }
      else
      {
        AppLog.logWarning("EMRC", "onRequestPermissionsResult ! permission denied !");
        Toast.makeText(this.activity, "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432 \u0434\u043b\u044f \u0447\u0442\u0435\u043d\u0438\u044f \u0441 \u043a\u0430\u0440\u0442\u044b", 1).show();
      }
    }
  }
  
  // system items first, then owned items by unread count, then the rest by counter, highest first
  public static final class MarkComparator
    implements Comparator<SearchItem>
  {
    @Override
    public int compare(SearchItem paramSearchItem1, SearchItem paramSearchItem2)
    {
      if ((paramSearchItem1 == null) && (paramSearchItem2 == null)) {
        return 0;
      }
      if (paramSearchItem2 == null) {
        return -1;
      }
      if (paramSearchItem1 == null) {
        return 1;
      }
      if ((paramSearchItem1.isSystem) && (!paramSearchItem2.isSystem)) {
        return -1;
      }
      if ((paramSearchItem2.isSystem) && (!paramSearchItem1.isSystem)) {
        return 1;
      }
      if (paramSearchItem1.isOwned != paramSearchItem2.isOwned)
      {
        if (!paramSearchItem1.isOwned) {
          return 1;
        }
        return -1;
      }
      if ((paramSearchItem1.isOwned) && (paramSearchItem2.isOwned)) {
        return paramSearchItem1.unreadCount - paramSearchItem2.unreadCount;
      }
      return paramSearchItem2.getCounter() - paramSearchItem1.getCounter();
    }
  }
  
  public void onResume()
  {
    SessionManager.logEvent("MARKSTEST", "doOnResume");
    this.loadGeneration = 0;
    measurePanel();
    initPicker();
    notifyFinished();
    closeFilterBar();
    SessionManager.IntPair localIntPair;
    if ((this.flagOrder >= 0) && (this.lastClickedRow >= 0))
    {
      localIntPair = new SessionManager.IntPair(this.flagOrder, this.lastClickedRow);
      this.flagOrder = -1;
      this.lastClickedRow = -1;
    }
    else
    {
      localIntPair = null;
    }
    int j = this.lastClickedFolder;
    this.lastClickedFolder = -1;
    reloadMarksAt(true, j, localIntPair, true, true, false);
  }
  
  public void setLoading(boolean paramBoolean)
  {
    if ((this.bottomLayout == null) || (this.progressIcon == null)) {
      return;
    }
    if (paramBoolean) {
      AnimatorRegistry.updateTarget(444, this.progressIcon, true, "emrc.load->show", this.appContext);
    } else {
      AnimatorRegistry.updateTarget(444, this.progressIcon, false, "emrc.load->hide", this.appContext);
    }
    this.bottomLayout.setVisibility(paramBoolean ? 0 : 8);
  }
  
  public void onStart()
  {
    SessionManager.logEvent("MARKSTEST", "doOnStart");
    notifyFinished();
  }
  
  public void resetFilter()
  {
    this.filterEnabled = false;
    setSearchMode(false);
    showFilterPopup(false);
  }
  
  public void removeFilterChip(Object paramObject)
  {
    if (paramObject == null) {
      return;
    }
    if ((this.attachments.containsKey(paramObject)) && (this.flowLayout != null)) {
      for (int i = 0; i < this.flowLayout.getChildCount(); i++)
      {
        View localView = this.flowLayout.getChildAt(i);
        if ((localView != null) && (paramObject.equals(localView.getTag())))
        {
          this.flowLayout.removeView(localView);
          this.attachments.remove(paramObject);
          break;
        }
      }
    }
    if ((this.attachments.size() == 0) && (this.flowLayout != null))
    {
      this.flowLayout.setVisibility(8);
      updatePreviewLayout();
    }
  }
  
  public void clearFilterChips()
  {
    this.attachments.clear();
    if (this.flowLayout != null)
    {
      this.flowLayout.removeAllViews();
      this.flowLayout.setVisibility(8);
      updatePreviewLayout();
    }
  }
  
  public boolean moveSelection(boolean paramBoolean)
  {
    int i = this.marks2.size();
    int j = this.activeMenuId;
    if ((j < 0) || (i == 0)) {
      return false;
    }
    if (paramBoolean) {
      j++;
    } else {
      j--;
    }
    if ((j < 0) || (j >= i) || (this.markListView == null)) {
      return false;
    }
    final int k = j;
    this.markListView.post(new Runnable()
    {
      public void run()
      {
        if (MarkListPanel.this.markListView != null)
        {
          MarkListPanel.this.markListView.setSelection(k);
          MarkListPanel.this.activeMenuId = k;
          MarkListPanel.this.updateNavigation();
        }
      }
    });
    return true;
  }
  
  public boolean clearSelection(boolean paramBoolean)
  {
    boolean bool = (this.alarmIndex >= 0) || (this.activeTask != null);
    this.alarmIndex = -1;
    this.activeMenuId = -1;
    setProgressVisible(false);
    if (this.activeTask != null) {
      this.activeTask.cancel();
    }
    if ((paramBoolean) && (this.adapter != null)) {
      BaseActivity.runOnActivity(this.activity, new Runnable()
      {
        public void run()
        {
          MarkListPanel.this.marks2.clear();
          if (MarkListPanel.this.adapter != null) {
            MarkListPanel.this.adapter.notifyDataSetChanged();
          }
        }
      });
    }
    return bool;
  }
  
  public int getFilterCount()
  {
    return this.attachments.size();
  }
  
  public int getCurrentFolderId()
  {
    if (this.currentParent != null) {
      return this.currentParent.getId();
    }
    return -1;
  }
  
  public void setSearchActive(boolean paramBoolean)
  {
    this.keepSelection = paramBoolean;
  }
  
  public Element getCurrentNode()
  {
    if (this.currentParent == null) {
      return ElementFactory.create(this.parentId, this.elementId);
    }
    return this.currentParent;
  }
  
  public void setLastSearch(String paramString)
  {
    this.lastSearch = paramString;
  }
}
