/*
 * Drives a marks list screen from views and handler messages supplied by a host activity.
 * bindViews stores the views and runs initViews, which wires the type and status spinners, the
 * favorites star, the search panel and the two list adapters. Every filter, mode or search change
 * ends in startLoad, which runs a MarksLoadTask: it reads marks from the database in the
 * background, filters them by type, status and favorite, and in onPostExecute copies them into
 * marksList or markGroups before updating the empty state and filter labels. Text search instead
 * uses a MarkLoader whose pages reach handleMessage and handleLoadResult and are matched against
 * loadId. The mode field decides which list is shown: grouped by date when search is closed and no
 * filter is set, otherwise the flat list.
 */
package app.contacts;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.AlarmPanelHolder;
import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.MarksHistoryAdapter;
import app.adapter.MarksHistoryGroup;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import app.forum.MessagesHistoryFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries.MarkEntrySql;
import app.sections.DbQueries.MarkQueryBuilder;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AlarmPanelHelper;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.ContextMenuPopup;
import app.ui.CursorMapper;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.ListViewStyler;
import app.ui.ListenerRegistry;
import app.ui.MarkLoader;
import app.ui.PrefsCache;
import app.ui.TextScaler;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Контроллер экрана списка пометок: режимы «список» / «по датам»,
 * фильтры по типу, статусу и избранному, поиск по тексту пометок.
 */
public class MarksScreen {

    /** режим простого списка пометок */
    private static final int INDEX_ALL_MARKS       = 0;
    /** режим пометок, сгруппированных по датам */
    private static final int INDEX_GROUPED_BY_DATE = 1;

    /** флаг: сбросить фильтры при следующем открытии экрана */
    private static boolean resetFilter;

    /**
     * Host activity. MarksLoadTask checks it with BaseActivity.isAlive before touching the screen,
     * and the search loader posts its pages to the activity's handler.
     */
    private BaseActivity    activity;
    /**
     * Passed to AnimationHelper for the progress icon and to AlarmPanelHelper for binding and
     * opening the alarms panel.
     */
    private BaseFragment    tracker;

    /** индекс для спинера фильтра типа */
    private int typeFilter       = 0;

    /** индекс для спинера фильтра статуса (0=Все, 1=Установлен, 2=Активен) */
    private int statusFilter     = 0;
    /** адаптер фильтра типов */
    private MarkFilterAdapter typeAdapter;

    /** адаптер фильтра статусов */
    private MarkFilterAdapter statusAdapter;

    /** пункты фильтра типов */
    private ArrayList<FilterItem> typeItems;

    /** пункты фильтра статусов */
    private ArrayList<FilterItem> statusItems;

    /** список пометок */
    public ArrayList<SearchItem> marksList = new ArrayList<>();

    /** группы пометок по дате */
    public ArrayList<MarksHistoryGroup> markGroups = new ArrayList<>();

    /**
     * Adapter of the date-grouped ExpandableListView over markGroups. The load task clears and
     * refills that same list object instead of assigning a new one, and then notifies this
     * adapter.
     */
    private MarksHistoryAdapter groupAdapter;
    /**
     * Adapter of the flat ListView over marksList. Both the load task and search pages refill
     * marksList in place and then call notifyDataSetChanged on this adapter.
     */
    private MarkListAdapter listAdapter;

    /** номер выбранного режима отображения пометок */
    private int mode            = -1;

    /** режим, который нужно применить на старте */
    private int pendingIndex    = -1;

    /** список идентификаторов текущих запросов на получение пометок */
    private ArrayList<String> activeTags = new ArrayList<>();

    /** панель поиска открыта */
    private boolean searching   = false;
    /** id текущего запроса поиска */
    private int loadId          = -1;

    /** индекс выбранной записи */
    private int selectedPosition = -1;

    /**
     * Created on the first non-empty query and kept afterwards. Later queries reuse it through
     * setQuery, and its request id becomes loadId.
     */
    private MarkLoader searchLoader = null;

    /** высота панели фильтров уже подогнана под панель поиска */
    private boolean filterLayoutSized = false;

    /**
     * When set and Element.getLeftCounter() is positive, initViews starts the status spinner at
     * position 2 (active) and ignores the statusFilter passed in.
     */
    private boolean highlightOldest;

    /**
     * Only stores the arguments, because no view exists yet. newMode is kept in pendingIndex and
     * applied at the end of initViews, after bindViews has supplied the views. typeFilter and
     * statusFilter are spinner positions, not mark type codes.
     */
    public MarksScreen(BaseActivity activity, BaseFragment tracker,
                       int newMode, boolean highlightOldest,
                       int typeFilter, int statusFilter) {
        this.activity       = activity;
        this.tracker        = tracker;
        this.pendingIndex   = newMode;
        this.highlightOldest = highlightOldest;
        this.typeFilter     = typeFilter;
        this.statusFilter   = statusFilter;
    }

    // ────────────── Bound views ──────────────
    private LinearLayout counterLayout;
    private ImageView    navIcon;
    private TextView     titleText;
    /**
     * The holder returned by AlarmPanelHelper.bindAlarmsPanel is passed back into the next call,
     * so each updateAlarmPanel reuses the previous binding.
     */
    private AlarmPanelHolder alarmPanel;
    private RelativeLayout headerLayout;
    private TextView     countText;

    /** панель поиска */
    private LinearLayout searchPanel;
    /** переход в глобальный поиск */
    private ImageView    searchButton;
    private LinearLayout closeLayout;
    private EditText     searchEdit;
    private LinearLayout searchBarLayout;
    private ImageView    searchIcon;
    /** вращающаяся иконка во время поиска */
    private ImageView    loadingIcon;

    /** «3 из 5» + prev/next */
    private LinearLayout navLayout;
    /**
     * Shows the text "N из M", built in updateNavigation from selectedPosition + 1 and
     * marksList.size().
     */
    private TextView     navCounterText;
    private ImageView    prevButton;
    private ImageView    nextButton;
    /**
     * This layout and searchCloseIcon share one listener, so tapping either one closes the search.
     */
    private LinearLayout searchCloseLayout;
    private ImageView    searchCloseIcon;

    /** сброс фильтров, видны при активном фильтре */
    private LinearLayout filterHeaderLayout;
    private ImageView    filterHeaderIcon;
    private LinearLayout filterLayout;

    /**
     * Its background switches between the plain and the selected filter drawable whenever the type
     * spinner's position is above 0.
     */
    private LinearLayout typeFilterLayout;
    private Spinner      typeSpinner;
    private ImageView    typeArrowIcon;
    private LinearLayout statusFilterLayout;
    private Spinner      statusSpinner;
    private ImageView    statusArrowIcon;
    private LinearLayout searchOpenLayout;
    private ImageView    searchOpenIcon;
    /** список пометок */
    private LinearLayout listContainer;
    private ListView     marksListView;
    private LinearLayout groupListViewWrap;
    private ExpandableListView groupListView;

    private LinearLayout emptyLayout;
    /**
     * The hint is shown only when the query returned no rows at all and the stored preference
     * still says to show it. Its button stores the hide value.
     */
    private LinearLayout reminderLayout;
    private TextView     reminderText;
    private TextView     reminderButton;
    private TextView     emptyText;
    private LinearLayout progressLayout;

    private ImageView    progressIcon;
    /**
     * Tapping this layout or starIcon toggles onlyFavorite and reloads.
     */
    private LinearLayout favoritesLayout;
    private ImageView    starIcon;

    /** подавляет реакцию на программную смену выбора в спиннере типов */
    private boolean spinnerUpdating = false;
    /** подавляет реакцию на программную смену выбора в спиннере статусов */
    private boolean statusUpdating = false;
    /** показывать только пометки, отмеченные избранными */
    private boolean onlyFavorite = false;

    /**
     * @return {@code true}, если сообщение обработано.
     */
    public boolean handleMessage(Message message) {
        // Codes other than 21 and the two MarkLoader page codes only trigger refreshes and return
        // false, so the caller still treats those messages as unhandled.
        switch (message.what) {
            case 3:
                notifyAdapter();
                return false;
            // A progress notice for a load tag. arg2 == 0 means the load started and anything else
            // means it finished, and the tag is forgotten only when it finishes. Tags not created
            // by this screen's newRequestKey fall through and return false.
            case 21: {
                Object obj = message.obj;
                if (obj != null && obj instanceof String) {
                    String tag = (String) obj;
                    if (activeTags.contains(tag)) {
                        boolean started = message.arg2 == 0;
                        showProgress(started);
                        if (!started) {
                            activeTags.remove(tag);
                        }
                        return true;
                    }
                }
                return false;
            }
            case 60:
                updateAlarmPanel();
                return false;
            // These two codes refresh the alarm panel and also start a fresh load. Code 67 reloads
            // without touching the panel.
            case 64:
            case 65:
                updateAlarmPanel();
                startLoad();
                return false;
            case 67:
                startLoad();
                return false;
            case 86:
                notifyAdapter();
                return false;
            // Search pages are claimed only when they carry the current loadId; see
            // handleLoadResult.
            case MarkLoader.MSG_PAGE:
            case MarkLoader.MSG_LAST_PAGE:
                return handleLoadResult(message);
            default:
                return false;
        }
    }

    // ────────────── Init ──────────────

    private void initViews() {
        // Some views are null-checked here. searchPanel, searchEdit, the spinners, the arrow
        // icons, the list views and the reminder views are used without checks, so bindViews must
        // supply them.
        if (titleText != null) {
            TextScaler.setTypefaceRecursive(titleText, activity);
            titleText.setIncludeFontPadding(false);
            TextScaler.setTextSize(titleText, DisplayUtils.getTitleTextSize() * 1.0f);
        }
        if (countText != null) {
            TextScaler.setTypefaceRecursive(countText, activity);
            countText.setIncludeFontPadding(false);
            // The counter text is scaled to five sixths of the counter size, so a size of 12
            // becomes 10.
            TextScaler.setTextSize(countText, DisplayUtils.getCounterTextSize() * 5.0f / 6.0f);
            TextScaler.setDefaultPadding(countText, activity);
            countText.setText("0");
        }
        if (counterLayout != null) counterLayout.setVisibility(View.GONE);
        if (progressLayout != null) progressLayout.setVisibility(View.GONE);
        BaseActivity.prepareProgressIcon(progressIcon);

        // tintDrawable gives each view its own mutable copy of the drawable. Later state changes
        // to one filter background therefore do not reach the other background that uses the same
        // resource.
        tintDrawable(typeFilterLayout, R.drawable.mark_filter);
        tintDrawable(statusFilterLayout, R.drawable.mark_filter);
        tintDrawable(typeArrowIcon, R.drawable.vmg_contact_group_down);
        tintDrawable(statusArrowIcon, R.drawable.vmg_contact_group_down);

        searchPanel.setBackgroundColor(ImageUtils.getColor(activity, R.color.colorSearchPanel));

        // The arrows are crossed over. nextButton carries the up arrow and moves to the row above,
        // and prevButton carries the down arrow and moves to the row below. updateNavigation
        // darkens each arrow when there are no rows in its direction.
        tintDrawable(prevButton, R.drawable.vmg_search_round_down);
        tintDrawable(nextButton, R.drawable.vmg_search_round_up);

        TextScaler.setMediumTextSize(searchEdit);
        searchEdit.setSingleLine(true);

        // сброс фильтров в дефолт
        View.OnClickListener reset = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // resetFilters clears type, status and favorites together. The hasFilter guard
                // means a tap while nothing is filtered does nothing.
                if (hasFilter()) resetFilters();
            }
        };
        // The header and its icon share the listener, so either one clears all three filters.
        if (filterHeaderLayout != null) filterHeaderLayout.setOnClickListener(reset);
        if (filterHeaderIcon != null) filterHeaderIcon.setOnClickListener(reset);

        // Builds six type items from MarkManager.getMarkType(0..5). Spinner position p stands for
        // mark type getMarkType(p), which is the conversion doInBackground applies when filtering.
        // The load task later replaces the title of item 0 through updateFilterLabels.
        typeItems = new ArrayList<>();
        for (int index = 0; index < 6; index++) {
            int locMarkType = MarkManager.getMarkType(index);
            String labelIcon = MarkListPanel.buildFilterImageUrl(locMarkType, true);
            typeItems.add(new FilterItem(MarkListPanel.getFilterName(locMarkType),
                    labelIcon, false, labelIcon, false));
        }

        // Tapping the arrow opens the spinner's dropdown, just as tapping the spinner itself does.
        typeArrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { typeSpinner.performClick(); }
        });

        typeAdapter = new MarkFilterAdapter(activity, typeItems, activity);
        typeSpinner.setAdapter(typeAdapter);
        // Only starting positions 0 to 2 are applied to the spinner. Any other value leaves the
        // spinner's selection as it is, while typeFilter keeps the value passed in.
        if (typeFilter >= 0 && typeFilter <= 2)
            typeSpinner.setSelection(typeFilter);
        // applyFilter ignores a position equal to the stored filter, so a selection callback for
        // the current position does not reload.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The background is updated even for programmatic selections, so it always matches
                // the position shown.
                tintDrawable(typeFilterLayout, (position > 0) ? R.drawable.mark_filter_selected : R.drawable.mark_filter);
                // A raised flag marks a programmatic selection. That event is swallowed once and
                // the flag is cleared, so only user choices reach applyFilter.
                if (spinnerUpdating) {
                    // Установка значения программно — игнорируем.
                    spinnerUpdating = false;
                    return;
                }
                applyFilter(position, true);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Status positions are 0 all, 1 set and 2 active, matching statusFilter. In the flat list,
        // doInBackground lets 1 pass marks that have an alarm date, and 2 pass only marks whose
        // alarm date has already been reached.
        statusItems = new ArrayList<>();
        statusItems.add(new FilterItem("Все",
                MarkListPanel.getClockImageUrl(false, true), false,
                MarkListPanel.getClockImageUrl(false, true), false));
        statusItems.add(new FilterItem("Установлен",
                MarkListPanel.getClockImageUrl(true, true), false,
                MarkListPanel.getClockImageUrl(true, true), false));
        statusItems.add(new FilterItem("Активен",
                MarkListPanel.getClockImageUrl(true, true), true,
                MarkListPanel.getClockImageUrl(true, true), true));

        statusArrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { statusSpinner.performClick(); }
        });

        statusAdapter = new MarkFilterAdapter(activity, statusItems, activity);
        statusSpinner.setAdapter(statusAdapter);

        // When highlightOldest is set and Element.getLeftCounter() is positive, position 2
        // overrides the statusFilter argument. Both branches call setSelection with animate false
        // before the listener below is attached.
        if (highlightOldest && Element.getLeftCounter() > 0) {
            statusSpinner.setSelection(2, false);
            statusFilter = 2;
        } else if (statusFilter >= 0 && statusFilter <= 2) {
            statusSpinner.setSelection(statusFilter, false);
        }
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tintDrawable(statusFilterLayout, (position > 0) ? R.drawable.mark_filter_selected : R.drawable.mark_filter);
                if (statusUpdating) {
                    statusUpdating = false;
                    return;
                }
                applyFilter(position, false);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Passes the current search text to the global search screen, with type 3 passed as given.
        // TextUtils2.defaultIfNull turns a null text into an empty string.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(activity, GlobalSearchActivity.class);
                String query = TextUtils2.defaultIfNull(searchEdit.getText().toString(), "");
                BundleUtils.putInt(intent, "global_search_type", 3);
                BundleUtils.putString(intent, "global_search_string", query);
                BaseActivity.startActivityLogged(activity, intent, "amrc:global_search marks text=" + query);
            }
        });

        // The search panel and the spinning icon start hidden. setSearchActive and
        // showSearchProgress show them later.
        searchPanel.setVisibility(View.GONE);
        loadingIcon.setVisibility(View.GONE);

        searchOpenLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openSearch(); }
        });

        // Every edit reruns the search. Emptying the field returns to the normal list.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                onSearchTextChanged();
            }
        });

        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                BaseActivity.showKeyboard(activity, searchEdit);
            }
        });

        // The keyboard's search action reruns the same search. Returning true marks the action as
        // handled, and other actions are left to the default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchTextChanged();
                    return true;
                }
                return false;
            }
        });

        View.OnClickListener closeSearch = new View.OnClickListener() {
            // setSearchActive(false) already recomputes mode and starts a load. The extra
            // updateFilterVisibility here recomputes mode again after that.
            @Override public void onClick(View v) {
                closeSearch();
                updateFilterVisibility();
            }
        };
        searchCloseIcon.setOnClickListener(closeSearch);
        searchCloseLayout.setOnClickListener(closeSearch);
        // With up set to true, navigateToMark moves to a lower index.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { navigateToMark(true); }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { navigateToMark(false); }
        });

        // TRANSCRIPT_MODE_DISABLED keeps the list from scrolling by itself when rows are added.
        // Search navigation scrolls it explicitly with setSelection.
        if (marksListView != null) {
            marksListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            marksListView.setDivider(null);
            marksListView.setScrollbarFadingEnabled(false);
            ListViewStyler.apply(marksListView, activity, true);
        }

        // открывает элемент, к которому привязана пометка
        final View.OnClickListener lineClick = new View.OnClickListener() {
            // Each view carries its SearchItem as its tag. The element is opened only when the tag
            // is a SearchItem with a non-null element. The group adapter and the long-click
            // handler reuse this listener.
            @Override public void onClick(View v) {
                if (v != null) {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof SearchItem) {
                        SearchItem item = (SearchItem) tag;
                        if (item.element != null) {
                            BaseActivity.openElement(activity, item.element, false);
                        }
                    }
                }
            }
        };

        // контекстное меню пометки: переименовать, перейти в папку, удалить
        final View.OnClickListener showMarkMenu = new View.OnClickListener() {
            // The menu is built anew for every tap from the SearchItem tagged on the tapped view.
            // The inner listeners therefore capture the row that was tapped.
            @Override public void onClick(View v0) {
                if (v0 != null) {
                    Object tag = v0.getTag();
                    if (tag != null && tag instanceof SearchItem) {
                        final SearchItem item = (SearchItem) tag;
                        ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();

                        // Renaming opens the mark editor, but only for marks that have an element.
                        menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
                                TextUtils2.getAppString(R.string.action_mark_change_name),
                                new View.OnClickListener() {
                                    @Override public void onClick(View v1) {
                                        if (item.element != null) {
                                            MarkListPanel.showMarkEditActivity(activity, item, item.element, "all_marks_popup:change");
                                        }
                                    }
                                }));

                        // "Go to folder" is offered only when the mark's parentId is positive.
                        if (item.parentId > 0) {
                            menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open",
                                    TextUtils2.getAppString(R.string.action_mark_go_to_folder),
                                    new View.OnClickListener() {
                                        @Override public void onClick(View v1) {
                                            if (item.element != null) {
                                                MarkListPanel.goToMarkFolder(activity, item);
                                            }
                                        }
                                    }));
                        }

                        menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
                                TextUtils2.getAppString(R.string.action_mark_delete_name),
                                new View.OnClickListener() {
                                    @Override public void onClick(View v1) {
                                        // The confirmation dialog is built with the arguments 2
                                        // and -1 as given. Only choice type 2 removes the mark.
                                        ComplaintDialogButton confirmButton = new ComplaintDialogButton(
                                                "Пометка",
                                                "Удалить пометку?",
                                                2,
                                                -1);
                                        DialogActivity.showDialog(activity, confirmButton, new ComplaintDialogButton.ChoiceListener() {
                                                    @Override
                                                    public void onChoiceSelected(ComplaintDialogButton buttons, int type) {
                                                        if (type == 2) {
                                                            if (item == null) {
                                                                AppLog.logError("AMRC", "MarksSubscriber.uiRemoveMark no clicked mark!");
                                                                return;
                                                            }
                                                            // Removal goes through MarkManager. This screen
                                                            // starts no reload here, so the list changes on the
                                                            // next startLoad.
                                                            MarkManager.removeMark(item.element, item.type);
                                                        }
                                                    }
                                                },
                                                false);
                                    }
                                }));

                        // The popup is anchored at the last touch point the activity recorded, and
                        // the screen size bounds it.
                        Point origin = activity.getLastTouchPoint();
                        int originX = origin.x;
                        int originY = origin.y;

                        ContextMenuPopup.show(menuItems, activity, v0,
                                originX, originY,
                                activity.getScreenWidth(),
                                activity.getScreenHeight(),
                                false);
                    }
                }
            }
        };

        // The two OnMarkClickListener instances differ only in what they do. The first opens the
        // mark editor and the second opens the element's alarm screen, and both require an element
        // with a non-negative type and id.
        listAdapter = new MarkListAdapter(activity, marksList,
                showMarkMenu,
                new MarkListAdapter.OnMarkClickListener() {
                    @Override public void onMarkClick(SearchItem item) {
                        if (item != null) {
                            Element category = item.element;
                            int type;
                            int id;
                            // A missing element yields -1 for both type and id, which the check
                            // below rejects.
                            if (category != null) {
                                type = category.getType();
                                id = item.element.getId();
                            } else {
                                type = -1;
                                id = -1;
                            }
                            if (type >= 0 && id >= 0) {
                                MarkListPanel.startMarkEditActivity(activity, item, type, id, "all_marks:click", null);
                            }
                        }
                    }
                },
                new MarkListAdapter.OnMarkClickListener() {
                    @Override public void onMarkClick(SearchItem item) {
                        if (item != null) {
                            Element category = item.element;
                            int type = -1;
                            int id;
                            if (category != null) {
                                type = category.getType();
                                id = item.element.getId();
                            } else {
                                id = -1;
                            }
                            if (type >= 0 && id >= 0) {
                                BaseActivity.openElementAlarm(activity, type, id);
                            }
                        }
                    }
                },
                null,
                new View.OnLongClickListener() {
                    // A long click looks up the row's menu button and passes it to lineClick,
                    // which opens the element from that button's tag. The event is consumed
                    // whenever a view is given, even if no button is found.
                    @Override public boolean onLongClick(View v) {
                        if (v != null) {
                            ImageView menuButton = null;
                            // A failed lookup or cast leaves menuButton null, so nothing is
                            // opened.
                            try {
                                menuButton = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
                            } catch (Exception e) {}
                            if (menuButton != null) lineClick.onClick(menuButton);
                            return true;
                        }
                        return false;
                    }
                },
                null,
                activity, false);
        marksListView.setAdapter(listAdapter);

        // The empty area stays hidden until the first load result reaches updateEmptyState.
        emptyLayout.setVisibility(View.GONE);
        TextScaler.applyPadding(reminderButton, activity, true);
        reminderText.setText(TextUtils2.getStringFromContext(activity, R.string.no_marks_description_text));
        reminderText.setTextColor(Color.parseColor("#000000"));
        reminderButton.setText("Я понял, больше не показывать");
        emptyText.setText("Нет пометок");
        float actionTextSize = DisplayUtils.getDescriptionTextSize();
        TextScaler.setTextSize(reminderText, actionTextSize);
        TextScaler.setTextSize(reminderButton, actionTextSize);
        TextScaler.setTypefaceRecursive(reminderText, activity);
        TextScaler.setTypefaceRecursive(emptyText, activity);
        TextScaler.setMediumTextSize(emptyText);
        TextScaler.setTypefaceRecursive(reminderButton, activity);
        reminderButton.setTypeface(reminderButton.getTypeface(), Typeface.BOLD);
        reminderButton.setTextColor(Color.parseColor("#FFFFFF"));
        reminderButton.setTextColor(Color.parseColor("#000000"));
        // Dismissing the hint stores the hide value in PrefsCache. updateEmptyState reads the same
        // key, so the hint stays hidden until that value is set back to show.
        reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                reminderLayout.setVisibility(View.GONE);
                PrefsCache.putString(PREFS_NAME, KEY_NO_MARK_REMINDER, VALUE_SHOW_NO_MARK_REMINDER_HIDE, true);
            }
        });

        // Group rows: a line click opens the mark editor, a view tagged with an Element opens that
        // element's info, and lineClick opens the element itself.
        groupAdapter = new MarksHistoryAdapter(activity, markGroups,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (v == null) return;
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof SearchItem) {
                            SearchItem item = (SearchItem) tag;
                            MarkListPanel.showMarkEditActivity(activity, item, item.element, "all_marks_line:click");
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (v == null) return;
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof Element) {
                            BaseActivity.openElementInfo(activity, (Element) tag);
                        }
                    }
                },
                lineClick,
                groupListView,
                activity);
        // No group indicator is drawn. The group click listener below returns true, which consumes
        // header taps so they do not toggle groups.
        groupListView.setGroupIndicator(null);
        groupListView.setAdapter(groupAdapter);
        // группы всегда раскрыты
        groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override public boolean onGroupClick(ExpandableListView parent, View v,
                                                  int groupPosition, long id) {
                return true;
            }
        });

        // Gives filterLayout the search panel's measured height, once per screen.
        measureSearchPanel();

        // The star toggles onlyFavorite and reloads at once.
        View.OnClickListener toggleStar = new View.OnClickListener() {
            @Override public void onClick(View v) { setFavoritesOnly(!onlyFavorite, true); }
        };
        if (starIcon != null) {
            DrawableUtils.setBackground(starIcon,
                    ImageUtils.parseDrawable("@drawable;vmg_favorites_star_standard"));
            starIcon.setOnClickListener(toggleStar);
        }
        if (favoritesLayout != null) favoritesLayout.setOnClickListener(toggleStar);

        // The mode requested in the constructor is applied here, now that filterLayout and
        // searchPanel exist. reload is false, so no load starts here.
        if (pendingIndex >= 0) {
            setMode(pendingIndex, false);
            pendingIndex = -1;
        }
    }

    /** Обновляет подписи первых пунктов фильтров типов и статусов. */
    private void updateFilterLabels(String typeLabel, String statusLabel) {
        // Only the first item of each filter receives the label computed by the load task. The
        // label is stored as that item's title image reference, and the item's animation flag is
        // cleared.
        if (typeItems != null && typeItems.size() > 0 && typeLabel != null) {
            FilterItem it = typeItems.get(0);
            it.titleAnimated = false;
            it.titleImageRef = typeLabel;
            if (typeAdapter != null) typeAdapter.notifyDataSetChanged();
        }
        if (statusItems != null && statusItems.size() > 0 && statusLabel != null) {
            FilterItem it = statusItems.get(0);
            it.titleImageRef = statusLabel;
            it.titleAnimated = false;
            if (statusAdapter != null) statusAdapter.notifyDataSetChanged();
        }
    }

    // ────────────── State management ──────────────

    /** Без поиска и фильтров показывается группировка по датам, иначе — список. */
    private void updateFilterVisibility() {
        // Worked cases: with search closed, typeFilter 0, statusFilter 0 and onlyFavorite false,
        // mode becomes grouped; statusFilter 2 or an open search gives the flat list. Only the
        // mode changes here, and the lists follow on the next load through updateEmptyState.
        if (!searching && !hasFilter()) {
            mode = INDEX_GROUPED_BY_DATE;
        } else {
            mode = INDEX_ALL_MARKS;
        }
        if (filterHeaderLayout != null && filterHeaderIcon != null) {
            filterHeaderLayout.setVisibility(hasFilter() ? View.VISIBLE : View.GONE);
            filterHeaderIcon.setVisibility(hasFilter() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides progress and forgets every tag. Later progress messages (code 21) for earlier loads
     * are then no longer claimed.
     */
    public void clearState() {
        showProgress(false);
        activeTags.clear();
    }

    /**
     * Если выставлен {@link #resetFilter}, переключает экран на список
     * активных пометок; затем перезагружает данные.
     */
    public void resetToDefaults() {
        // resetFilter is static, so a flag set before this screen instance existed still applies
        // here. The reset lands on status 2 (active), not on "all".
        if (resetFilter) {
            setResetFilter(false);
            // setMode returns early if the mode is already the flat list, and then its panel
            // updates are skipped.
            setMode(INDEX_ALL_MARKS, false);
            // The flag is raised around setSelection so that a selection callback during it is not
            // taken as a user choice. The field is assigned directly instead of through
            // applyFilter.
            spinnerUpdating = true;
            try {
                typeSpinner.setSelection(0);
                typeFilter = 0;
            } finally {
                spinnerUpdating = false;
            }
            statusUpdating = true;
            try {
                statusSpinner.setSelection(2);
                statusFilter = 2;
            } finally {
                statusUpdating = false;
            }
            setFavoritesOnly(false, false);
        }
        // Always ends by refreshing the alarm panel, recomputing the mode and starting a load,
        // whether or not the reset ran.
        updateAlarmPanel();
        updateFilterVisibility();
        startLoad();
    }

    /**
     * Static, so it affects the next resetToDefaults of whichever screen instance runs it.
     */
    public static void setResetFilter(boolean value) { resetFilter = value; }

    // ────────────── Filter & format ──────────────

    /** есть ли хоть один активный фильтр */
    private boolean hasFilter() {
        // Filter values are spinner positions, so 0 means no restriction. For example, typeFilter
        // 3 or onlyFavorite true each count as an active filter.
        return typeFilter > 0 || statusFilter > 0 || onlyFavorite;
    }

    private void resetFilters() {
        // Both setters run before the early return, so typeFilter and statusFilter are already 0
        // when it returns. It returns only when neither value changed and favorites were off.
        boolean hasType = setFilterValue(0, true);
        boolean hasStatus = setFilterValue(0, false);
        if (!hasType && !hasStatus && !onlyFavorite) return;

        // Only spinners whose value changed are moved, and each one is moved under its suppress
        // flag.
        if (hasType) {
            spinnerUpdating = true;
            try { typeSpinner.setSelection(0); }
            finally { spinnerUpdating = false; }
        }
        if (hasStatus) {
            statusUpdating = true;
            try { statusSpinner.setSelection(0); }
            finally { statusUpdating = false; }
        }
        // reload is false here because the single startLoad below covers all three changes.
        setFavoritesOnly(false, false);

        updateFilterVisibility();
        if (filterHeaderIcon != null) filterHeaderIcon.setVisibility(View.GONE);
        startLoad();
    }

    private void startLoad() {
        // Every load gets a fresh key that is added to activeTags. forceUpdate is true, so
        // onPostExecute notifies the adapter. Earlier tasks are not cancelled, and the one that
        // finishes last decides the list contents.
        MarksLoadTask task = new MarksLoadTask(this, true, newRequestKey());
        task.execute();
    }

    private void notifyAdapter() {
        // Only the adapter of the current mode is notified. While mode is still -1, neither
        // adapter is notified.
        if (isGroupMode()) {
            if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
        } else if (isMarksMode()) {
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
        }
    }

    /** Ставит на view копию drawable, чтобы не менять общий экземпляр. */
    private void tintDrawable(View view, int drawableId) {
        if (view != null) {
            Drawable drawable = ImageUtils.getDrawable(activity, drawableId);
            if (drawable != null) {
                // newDrawable().mutate() gives the view a drawable with its own state, instead of
                // the instance shared through the resource cache.
                DrawableUtils.setBackground(view, drawable.getConstantState().newDrawable().mutate());
            }
        }
    }

    /** Применяет фильтр; при изменении перезагружает список. */
    private void applyFilter(int newValue, boolean isType) {
        // Reloads only when the position differs from the stored one. For example, choosing type 0
        // while typeFilter is already 0 does nothing.
        if (setFilterValue(newValue, isType)) {
            updateFilterVisibility();
            startLoad();
        }
    }

    /**
     * @return {@code true} if the value actually changed.
     */
    private boolean setFilterValue(int newValue, boolean isType) {
        // isType selects which field is compared and written. The other filter is never touched.
        if (isType) {
            if (typeFilter != newValue) {
                typeFilter = newValue;
                return true;
            }
        } else if (statusFilter != newValue) {
            statusFilter = newValue;
            return true;
        }
        return false;
    }

    private void setFavoritesOnly(boolean newValue, boolean reload) {
        // Does nothing when the value is unchanged. Otherwise the star switches between the plain
        // icon (on) and the _standard icon (off). Callers that start their own load pass reload
        // false.
        if (newValue == onlyFavorite) return;
        onlyFavorite = newValue;
        if (starIcon != null) {
            String icon = String.format("@drawable;vmg_favorites_star%s", newValue ? "" : "_standard");
            DrawableUtils.setBackground(starIcon, ImageUtils.parseDrawable(icon));
        }
        if (reload) {
            updateFilterVisibility();
            startLoad();
        }
    }

    private void setMode(int newMode, boolean reload) {
        // Values other than 0 and 1 are ignored. Entering a mode always hides the search panel,
        // and the filter bar is shown only for the flat list.
        if (mode == newMode) return;
        if (newMode != INDEX_ALL_MARKS && newMode != INDEX_GROUPED_BY_DATE) return;
        mode = newMode;
        boolean marksMode = isMarksMode();
        if (filterLayout != null) filterLayout.setVisibility(marksMode ? View.VISIBLE : View.GONE);
        if (searchPanel != null) searchPanel.setVisibility(View.GONE);
        if (reload) startLoad();
    }

    private void closeSearch() {
        setSearchActive(false);
    }

    /**
     * hasMarks says whether the filtered result is non-empty. hasAnyMark says whether the query
     * returned any row before filtering, taken from countMarks > 0.
     */
    private void updateEmptyState(boolean hasMarks, boolean hasAnyMark) {
        if (reminderLayout != null) {
            // The reminder needs no filtered rows, no rows at all, a stored value of show (missing
            // counts as show), and MarkQueryBuilder.countAll() of at most 0.
            boolean reminderVisible = !hasMarks && !hasAnyMark &&
                    PrefsCache.getString(PREFS_NAME, KEY_NO_MARK_REMINDER, VALUE_SHOW_NO_MARK_REMINDER_SHOW, true).equals(VALUE_SHOW_NO_MARK_REMINDER_SHOW) &&
                            MarkQueryBuilder.countAll() <= 0;
            reminderLayout.setVisibility(reminderVisible ? View.VISIBLE : View.GONE);
        }
        if (emptyText != null) {
            emptyText.setOnClickListener(null);
            if (hasMarks) {
                emptyText.setText("");
            } else if (hasAnyMark) {
                emptyText.setText("Пометок нет (сбросить фильтры)");
                emptyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasFilter()) resetFilters();
                    }
                });
            } else {
                emptyText.setText("Пометок нет");
            }
        }
        // The filter bar's visibility here depends only on whether search is open, in either mode.
        // The visibility set by setMode is overwritten on every load.
        if (filterLayout != null) filterLayout.setVisibility(searching ? View.GONE : View.VISIBLE);
        if (emptyLayout != null) emptyLayout.setVisibility(hasMarks ? View.GONE : View.VISIBLE);
        // A list is shown only when there are marks, and only the one that matches the mode. With
        // no marks, only emptyLayout is visible.
        boolean showGroup = hasMarks && isGroupMode();
        boolean showList  = hasMarks && isMarksMode();
        if (groupListViewWrap != null) groupListViewWrap.setVisibility(showGroup ? View.VISIBLE : View.GONE);
        if (groupListView != null) groupListView.setVisibility(showGroup ? View.VISIBLE : View.GONE);
        if (listContainer != null) listContainer.setVisibility(showList ? View.VISIBLE : View.GONE);
        if (marksListView != null) marksListView.setVisibility(showList ? View.VISIBLE : View.GONE);
    }

    // ────────────── Actions ──────────────

    private void openSearch() {
        setSearchActive(true);
    }

    /** Запускает поиск по тексту пометок или, при пустом запросе, возвращает обычный список. */
    private void onSearchTextChanged() {
        Editable editable;
        String query = null;
        if (searchEdit != null && (editable = searchEdit.getEditableText()) != null) {
            query = editable.toString();
        }
        // For empty text, the mode is recomputed and the loader is stopped. A reload runs only if
        // cancelSearch reports that a search had been started, and the navigation bar is then
        // hidden.
        if (query == null || query.length() == 0) {
            updateFilterVisibility();
            if (cancelSearch(false)) startLoad();
            updateNavigation();
            return;
        }
        // Any non-empty query forces the flat list. cancelSearch(true) stops the previous request
        // and empties marksList on the UI thread before the new request starts.
        mode = INDEX_ALL_MARKS;
        cancelSearch(true);
        if (searchLoader == null) {
            // The loader is built once, with all marks as its base query (the -1 arguments as
            // given) and with 10 and -1 passed as given.
            String typeIdArg = MarkQueryBuilder.buildMarksQuery(-1, -1, -1, -1, true);
            searchLoader = new MarkLoader(query, typeIdArg, "MRK_TEXT",
                    activity.getHandler(), 10, -1,
                    new CursorMapper() {
                        @Override public Object map(Cursor c) {
                            if (c == null) return null;
                            // The column indexes must match buildMarksQuery's layout, which
                            // doInBackground also reads: 0 id, 1 status, 2 uid, 4 and 5 category
                            // type and id, 7 favorite, 8 update time, 10 flags, 11 mark type, 12
                            // alarm date, 13 label, 14 unrecognized.
                            int id = c.getInt(0);
                            int status = c.getInt(1);
                            int uid = c.getInt(2);
                            int favor = c.getInt(7);
                            int categoryType = c.getInt(4);
                            int categoryId = c.getInt(5);
                            int updateTime = c.getInt(8);
                            int flags = c.getInt(10);
                            int markType = c.getInt(11);
                            int alarmDate = c.getInt(12);
                            String label   = c.getString(13);
                            int unrecognized = c.getInt(14);

                            Element locCategory = ElementFactory.obtain(categoryId, categoryType);
                            return new SearchItem(locCategory, uid, label, markType,
                                    alarmDate, flags, favor, updateTime, unrecognized,
                                    -1, false, false, id, status);
                        }
                    });
        } else {
            searchLoader.setQuery(query);
        }
        // loadId takes the loader's current request id. handleLoadResult drops any page whose arg1
        // differs from it.
        loadId = searchLoader.getRequestId();
        showSearchProgress(true);
    }

    public void showProgress(boolean show) {
        // The icon animation and the layout are toggled only when both views exist, so a missing
        // view skips the whole step.
        if (progressLayout != null && progressIcon != null) {
            if (show) {
                AnimationHelper.updateTarget(444, progressIcon, true, "amrc.load->show", tracker);
            } else {
                AnimationHelper.updateTarget(444, progressIcon, false, "armc.load->hide", tracker);
            }
            progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Останавливает текущий поиск.
     * @return {@code true}, если поиск был запущен.
     */
    public boolean cancelSearch(boolean clearList) {
        // A search counts as started if a request id is set or the loader exists. Because the
        // loader is kept after cancel, this returns true once any search has run.
        boolean wasActive = loadId >= 0 || searchLoader != null;
        loadId = -1;
        selectedPosition = -1;
        showSearchProgress(false);
        if (searchLoader != null) {
            searchLoader.cancel();
        }
        // Clearing runs on the UI thread because marksList backs the list adapter.
        if (clearList && listAdapter != null) {
            BaseActivity.runOnUi(activity, new Runnable() {
                @Override public void run() {
                    marksList.clear();
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                }
            });
        }
        return wasActive;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public int getMode() {
        return mode;
    }

    /** Создаёт и запоминает уникальный ключ запроса загрузки. */
    public String newRequestKey() {
        // The key is this object's toString followed by the current time in milliseconds. Two keys
        // made in the same millisecond are equal strings.
        String key = String.format("%s_%d", toString(), Long.valueOf(System.currentTimeMillis()));
        activeTags.add(key);
        return key;
    }

    public int getStatusFilter() {
        return statusFilter;
    }

    public void bindViews(LinearLayout counterLayout, ImageView navIcon, TextView titleText,
            RelativeLayout headerLayout, TextView countText, LinearLayout searchPanel,
            ImageView searchButton, LinearLayout closeLayout, EditText searchEdit,
            LinearLayout searchBarLayout, ImageView searchIcon, ImageView loadingIcon,
            LinearLayout navLayout, TextView navCounterText, ImageView prevButton, ImageView nextButton,
            LinearLayout searchCloseLayout, ImageView searchCloseIcon, LinearLayout filterHeaderLayout,
            ImageView filterHeaderIcon, LinearLayout filterLayout, LinearLayout typeFilterLayout,
            Spinner typeSpinner, ImageView typeArrowIcon, LinearLayout statusFilterLayout,
            Spinner statusSpinner, ImageView statusArrowIcon, LinearLayout searchOpenLayout,
            ImageView searchOpenIcon, LinearLayout listContainer, ListView marksListView,
            LinearLayout groupListViewWrap, ExpandableListView groupListView, LinearLayout emptyLayout,
            LinearLayout reminderLayout, TextView reminderText, TextView reminderButton, TextView emptyText,
            LinearLayout progressLayout, ImageView progressIcon, LinearLayout favoritesLayout,
            ImageView starIcon) {
        // Must be called before any other method that touches views. It stores every view and then
        // runs initViews, which builds the adapters and listeners.
        this.counterLayout = counterLayout;
        this.navIcon = navIcon;
        this.titleText = titleText;
        this.headerLayout = headerLayout;
        this.countText = countText;
        this.searchPanel = searchPanel;
        this.searchButton = searchButton;
        this.closeLayout = closeLayout;
        this.searchEdit = searchEdit;
        this.searchBarLayout = searchBarLayout;
        this.searchIcon = searchIcon;
        this.loadingIcon = loadingIcon;
        this.navLayout = navLayout;
        this.navCounterText = navCounterText;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseIcon = searchCloseIcon;
        this.filterHeaderLayout = filterHeaderLayout;
        this.filterHeaderIcon = filterHeaderIcon;
        this.filterLayout = filterLayout;
        this.typeFilterLayout = typeFilterLayout;
        this.typeSpinner = typeSpinner;
        this.typeArrowIcon = typeArrowIcon;
        this.statusFilterLayout = statusFilterLayout;
        this.statusSpinner = statusSpinner;
        this.statusArrowIcon = statusArrowIcon;
        this.searchOpenLayout = searchOpenLayout;
        this.searchOpenIcon = searchOpenIcon;
        this.listContainer = listContainer;
        this.marksListView = marksListView;
        this.groupListViewWrap = groupListViewWrap;
        this.groupListView = groupListView;
        this.emptyLayout = emptyLayout;
        this.reminderLayout = reminderLayout;
        this.reminderText = reminderText;
        this.reminderButton = reminderButton;
        this.emptyText = emptyText;
        this.progressLayout = progressLayout;
        this.progressIcon = progressIcon;
        this.favoritesLayout = favoritesLayout;
        this.starIcon = starIcon;
        initViews();
    }

    public void updateAlarmPanel() {
        // Passes the current holder in, so AlarmPanelHelper can reuse it, and stores whatever
        // holder it returns. Tapping the panel opens the active alarms.
        alarmPanel = AlarmPanelHelper.bindAlarmsPanel(tracker, null, counterLayout, navIcon, titleText, alarmPanel,
                headerLayout, countText, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        AlarmPanelHelper.openActiveAlarms(tracker);
                    }
                });
    }

    /** Один раз выставляет панели фильтров высоту панели поиска. */
    public void measureSearchPanel() {
        if (searchPanel != null && filterLayout != null) {
            // filterLayoutSized makes this a one-time step. If either view is missing, nothing is
            // recorded and a later call can still size the layout.
            if (filterLayoutSized) return;
            searchPanel.measure(-2, -2);
            int measuredHeight = searchPanel.getMeasuredHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, measuredHeight);
            filterLayout.setLayoutParams(params);
            filterLayoutSized = true;
        }
    }

    public void updateNavigation() {
        if (searchPanel == null) return;

        int selectedPos = selectedPosition;
        // The bar needs results and a selected row. The first page of a search sets
        // selectedPosition to 0, and cancelSearch and setSearchActive reset it to -1.
        boolean hasNavigation = marksList.size() > 0 && selectedPos >= 0;

        if (hasNavigation) {
            // Worked example: selectedPosition 2 with 5 results shows "3 из 5".
            String counterStr = String.valueOf(selectedPosition + 1)
                    + " из " + String.valueOf(marksList.size());
            navCounterText.setText(counterStr);
            TextScaler.setSmallTextSize(navCounterText);
            navLayout.setVisibility(View.VISIBLE);

            // Есть ли строки ниже/выше выбранной.
            boolean hasNext = selectedPosition >= 0 && marksList.size() - selectedPosition > 1;
            boolean hasPrev = selectedPosition > 0;

            if (prevButton != null) {
                // prevButton moves down, so its arrow is darkened when there is no row below.
                // nextButton is darkened when there is no row above.
                int drawable = hasNext ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable prevDrawable = ImageUtils.getDrawable(activity, drawable);
                if (prevDrawable != null) {
                    prevDrawable = prevDrawable.getConstantState().newDrawable().mutate();
                    DrawableUtils.setBackground(prevButton, prevDrawable);
                }
            }

            if (nextButton != null) {
                int drawable = hasPrev ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable nextDrawable = ImageUtils.getDrawable(activity, drawable);
                if (nextDrawable != null) {
                    nextDrawable = nextDrawable.getConstantState().newDrawable().mutate();
                    DrawableUtils.setBackground(nextButton, nextDrawable);
                }
            }
            return;
        }
        navLayout.setVisibility(View.GONE);
    }

    public boolean isMarksMode() {
        return mode == INDEX_ALL_MARKS;
    }

    public boolean isGroupMode() {
        return mode == INDEX_GROUPED_BY_DATE;
    }

    // ────────────── Search navigation ──────────────

    /** Переходит к предыдущему ({@code up}) или следующему найденному результату. */
    public boolean navigateToMark(boolean up) {
        // Moves the selection one row within bounds, with up lowering the index. The selection and
        // counter are updated in a runnable posted to the ListView, so true means a move was
        // scheduled rather than done.
        int size = marksList.size();
        int position = selectedPosition;
        if (position >= 0 && size != 0) {
            if (up) {
                position--;
            } else {
                position++;
            }
            // Worked example: position 0 with up gives -1, which is rejected, and the method
            // returns false without scrolling.
            if (position >= 0 && position < size) {
                if (marksListView != null) {
                    final int target = position;
                    marksListView.post(new Runnable() {
                        @Override public void run() {
                            if (marksListView != null) {
                                marksListView.setSelection(target);
                                selectedPosition = target;
                                updateNavigation();
                            }
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    public void setSearchActive(boolean active) {
        // Opening or closing always resets loadId, the selection and the text, and then reloads
        // the normal list.
        if (searchPanel == null) return;
        this.searching = active;
        loadId = -1;
        selectedPosition = -1;
        showSearchProgress(false);
        if (searchEdit != null) {
            // setText("") fires the text watcher, which runs onSearchTextChanged with an empty
            // query and may start a load of its own.
            searchEdit.setText("");
        }
        searchPanel.setVisibility(active ? View.VISIBLE : View.GONE);
        if (this.searching) {
            if (filterLayout != null) {
                filterLayout.setVisibility(View.GONE);
            }
            // The keyboard is requested 100 ms after the panel is made visible.
            searchPanel.postDelayed(new Runnable() {
                @Override public void run() {
                    if (searchEdit != null) {
                        BaseActivity.showKeyboard(activity, searchEdit);
                    }
                }
            }, 100L);
            updateNavigation();
            // Opening search always switches to the flat list. updateNavigation above hides the
            // navigation bar because the selection was just reset.
            mode = INDEX_ALL_MARKS;
        } else {
            cancelSearch(false);
            updateFilterVisibility();
            BaseActivity.hideKeyboard(activity, searchEdit);
        }
        startLoad();
    }

    /** Показывает все пометки со статусом «Активен», если такие есть. */
    public void showActiveAlarms() {
        // Runs only when Element.getLeftCounter() is positive. It selects type 0 and status 2
        // directly rather than through applyFilter, then recomputes the mode and reloads, which
        // gives the flat list because status 2 is a filter. The favorites setting is left as it
        // is.
        if (Element.getLeftCounter() > 0) {
            spinnerUpdating = true;
            try {
                if (typeSpinner != null) {
                    typeSpinner.setSelection(0);
                    typeFilter = 0;
                }
            } finally {
                spinnerUpdating = false;
            }
            statusUpdating = true;
            try {
                if (statusSpinner != null) {
                    statusSpinner.setSelection(2, false);
                    statusFilter = 2;
                }
            } finally {
                statusUpdating = false;
            }
            updateFilterVisibility();
            startLoad();
        }
    }

    public void showSearchProgress(boolean show) {
        if (loadingIcon == null) return;
        if (show) {
            // The icon turns a full circle around its centre every 2000 ms and repeats until
            // showSearchProgress(false) clears the animation.
            Animation animation = new RotateAnimation(0.0F, 360.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(2000L);
            animation.setRepeatCount(Animation.INFINITE);
            loadingIcon.setAnimation(animation);
            loadingIcon.setVisibility(View.VISIBLE);
        } else {
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Обрабатывает порцию результатов поиска ({@code arg2 > 0} — дополнение
     * к уже показанным).
     */
    private boolean handleLoadResult(Message msg) {
        // Pages for any other request return false, so the message is left to other handlers.
        // After a cancel, loadId is -1 and any page with a different arg1 is rejected.
        if (msg.arg1 != loadId) {
            return false;
        }
        // Only the last page stops the spinner. Earlier pages keep it running.
        if (msg.what == MarkLoader.MSG_LAST_PAGE) {
            showSearchProgress(false);
        }

        // arg2 > 0 appends the page to the shown results. Otherwise the page replaces the list and
        // the first row becomes selected.
        boolean append = msg.arg2 > 0;
        boolean ready;
        Object obj = msg.obj;
        // Only SearchItem entries are kept and counted. A missing or non-list payload makes the
        // result not ready.
        if (obj != null && obj instanceof ArrayList) {
            final ArrayList<SearchItem> data = new ArrayList<>();
            boolean selectFirst = !append;
            ArrayList<?> src = (ArrayList<?>) msg.obj;
            int totalRead = 0;
            for (int i = 0; i < src.size(); i++) {
                Object item = src.get(i);
                if (item instanceof SearchItem) {
                    data.add((SearchItem) item);
                    totalRead++;
                }
            }
            // When appending, the earlier rows come first and any earlier row equal to a new one
            // is removed, so the new copy wins. For example, shown [A,B,C] with page [B,D] gives
            // merged [A,C] and then data [A,C,B,D] before sorting.
            if (append && marksList != null && marksList.size() > 0) {
                ArrayList<SearchItem> merged = new ArrayList<>();
                merged.addAll(marksList);
                for (int i = 0; i < data.size(); i++) {
                    SearchItem item = data.get(i);
                    if (merged.contains(item)) merged.remove(item);
                }
                data.addAll(0, merged);
            }
            // ready uses the merged size, so an appended page with no items over existing rows
            // still counts as ready.
            ready = data.size() > 0;
            // marksList is replaced only when this page had items. An empty first page keeps the
            // old rows, but ready is false and the list is hidden.
            if (totalRead > 0) {
                if (selectFirst) selectedPosition = 0;
                Collections.sort(data, new MarkListPanel.MarkComparator());
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override public void run() {
                        marksList.clear();
                        marksList.addAll(data);
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            ready = false;
        }
        // Search results always use the flat list. The group views and the reminder are hidden
        // here whatever the mode says.
        if (groupListViewWrap != null) groupListViewWrap.setVisibility(View.GONE);
        if (groupListView != null) groupListView.setVisibility(View.GONE);
        if (reminderLayout != null) reminderLayout.setVisibility(View.GONE);
        if (emptyText != null) {
            emptyText.setOnClickListener(null);
            emptyText.setText(ready ? "" : "Ничего не найдено");
            emptyText.setVisibility(ready ? View.GONE : View.VISIBLE);
        }
        if (emptyLayout != null) emptyLayout.setVisibility(ready ? View.GONE : View.VISIBLE);
        if (listContainer != null) listContainer.setVisibility(ready ? View.VISIBLE : View.GONE);
        if (marksListView != null) marksListView.setVisibility(ready ? View.VISIBLE : View.GONE);
        updateNavigation();
        return true;
    }

    /**
     * One instance is created per startLoad. doInBackground reads the holder's mode and filter
     * fields when it runs, not when it is created, and fills its own marks or groups.
     * onPostExecute then copies them into the holder on the UI thread.
     */
    public static class MarksLoadTask extends BaseTask
    {
        /**
         * Registered with ListenerRegistry in onPreExecute and unregistered in onPostExecute's
         * finally block.
         */
        private String requestKey = null;
        /** число всех прочитанных строк, до фильтрации */
        private int countMarks      = 0;
        /**
         * Both labels are computed at the end of doInBackground in either mode and applied through
         * updateFilterLabels.
         */
        private String typeLabel    = null;
        private String statusLabel  = null;
        private ArrayList<SearchItem> marks = new ArrayList<>();
        private ArrayList<MarksHistoryGroup> groups = new ArrayList<>();
        private MarksScreen holder;
        private boolean forceUpdate;

        public MarksLoadTask(MarksScreen holder, boolean forceUpdate, String requestKey) {
            this.holder = holder;
            this.forceUpdate = forceUpdate;
            this.requestKey = requestKey;
        }

        /**
         * Starts with 0 and then adds each positive mark type from the types query, keeping the
         * query's order and any repeats. For example, rows 3, 0, 5 give [0, 3, 5].
         */
        private String buildFilterParams() {
            ArrayList<Integer> result = new ArrayList<>();
            result.add(Integer.valueOf(0));
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.rawQuery(MarkQueryBuilder.buildTypesQuery());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int m = cursor.getInt(0);
                        if (m > 0)
                            result.add(Integer.valueOf(m));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            return MarkListPanel.buildFilterParams(result);
        }

        /**
         * Собирает доступные статусы: 1 — есть ожидающие напоминания,
         * 2 — есть сработавшие (в том числе по уведомлениям в шторке).
         */
        private String buildAlarmFilter() {
            // Worked example with now = 1000: a row with start 500 and end 2000 sets both flags;
            // start 1500 and end 2000 sets only hasAnyEvent; start 200 and end 800 sets
            // hasActiveAlarm; any row with end 0 is ignored.
            ArrayList<Integer> count = new ArrayList<>();
            count.add(Integer.valueOf(0));
            boolean hasAnyEvent = false;
            boolean hasActiveAlarm = false;
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.rawQuery(MarkQueryBuilder.buildAlarmsQuery());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int startTime = cursor.getInt(0);
                        int endTime = cursor.getInt(1);
                        if (endTime > 0) {
                            // The current time is taken in whole seconds, the same unit the alarm
                            // columns are compared in.
                            int currentTime = (int) (System.currentTimeMillis() / 1000L);
                            if (endTime > currentTime) {
                                hasAnyEvent = true;
                                if (startTime <= 0 || startTime > currentTime) {
                                    // In a do-while, continue jumps to the moveToNext condition,
                                    // so only this row is skipped and the loop goes on.
                                    continue;
                                }
                            }
                            hasActiveAlarm = true;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            // If no row had a future end time, any active entry counted by MarkEntrySql also gives
            // status 1.
            if (!hasAnyEvent) hasAnyEvent = (MarkEntrySql.countActive() > 0);
            // If no row was active, a notification whose tag holds the minitel=, ,objid= and
            // ,objtype= markers gives status 2. getActiveNotifications needs API level M, hence
            // the version check.
            if (!hasActiveAlarm) {
                NotificationManager manager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
                    StatusBarNotification[] active = manager.getActiveNotifications();
                    if (active != null && active.length > 0) {
                        for (StatusBarNotification sbn : active) {
                            if (sbn == null) continue;
                            String tag = sbn.getTag();
                            if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                                hasActiveAlarm = true;
                                break;
                            }
                        }
                    }
                }
            }
            // For example, finding both gives [0, 1, 2], and finding neither gives [0].
            if (hasAnyEvent) count.add(Integer.valueOf(1));
            if (hasActiveAlarm) count.add(Integer.valueOf(2));
            return MarkListPanel.buildAlarmFilter(count);
        }

        /**
         * Ищет в шторке уведомление, тег которого вида
         * {@code minitel=...,objid=...,objtype=...} совпадает с заданными значениями.
         */
        private boolean hasMarkNotification(NotificationManager manager, String objId,
                                            String objType, String minitel) {
            // A null manager, any blank argument, or an API level below M returns false without
            // reading notifications.
            if (manager == null || TextUtils2.isBlank(objId)
                    || TextUtils2.isBlank(objType) || TextUtils2.isBlank(minitel))
                return false;
            if (!SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) return false;
            StatusBarNotification[] history = manager.getActiveNotifications();
            if (history == null || history.length <= 0) return false;
            for (StatusBarNotification sbn : history) {
                if (sbn == null) continue;
                String tag = sbn.getTag();
                if (tag == null || !tag.contains("minitel=") || !tag.contains(",objid=")
                        || !tag.contains(",objtype=")) continue;
                // The three parts are read in tag order: the minitel value, then the objid value,
                // then the rest as objtype. All three must equal the arguments exactly.
                TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(tag);
                scanner.readUntilString("minitel=");
                String tagMinitel = scanner.readUntilString(",objid=");
                String tagObjId = scanner.readUntilString(",objtype=");
                String tagObjType = scanner.readRest();
                if (tagObjId.equals(objId) && tagObjType.equals(objType)
                        && tagMinitel.equals(minitel)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Used at the start of both doInBackground and onPostExecute, so an activity that is gone
         * stops the task at either point.
         */
        @Override public boolean isActivityActive() {
            return holder != null && BaseActivity.isAlive(holder.activity);
        }

        @Override protected Void doInBackground(Void... args) {
            // Returning early leaves marks and groups empty, and onPostExecute then returns on the
            // same check.
            if (!isActivityActive()) return null;

            // Type and status filters apply only in the flat list mode. In grouped mode both are
            // forced to 0, while the favorites filter still applies. A type position above 0 is
            // converted with MarkManager.getMarkType.
            int frmType = holder.isMarksMode() ? holder.typeFilter : 0;
            if (frmType > 0) {
                frmType = MarkManager.getMarkType(frmType);
            }
            int frmStatus = holder.isMarksMode() ? holder.statusFilter : 0;
            boolean filterFavorite = holder.onlyFavorite;

            if (holder.isGroupMode()) {
                ArrayList<SearchItem> found = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = DatabaseHelper.rawQuery(MarkQueryBuilder.buildHistoryQuery());
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        // Fetched at most once per load, on the first row that needs it.
                        NotificationManager manager = null;
                        do {
                            countMarks++;
                            int categoryType = cursor.getInt(0);
                            int categoryId = cursor.getInt(1);
                            int uid = cursor.getInt(2);
                            int updateTime = cursor.getInt(3);
                            int favor = cursor.getInt(4);
                            int flags = cursor.getInt(5);
                            String label = cursor.getString(6);
                            int markType = cursor.getInt(7);
                            int alarmDate = cursor.getInt(8);
                            int unrecognized = cursor.getInt(9);
                            int id = cursor.getInt(10);
                            int status = cursor.getInt(11);

                            if (frmType > 0 && markType != frmType) continue;
                            if (frmStatus > 0) {
                                boolean passes = alarmDate > 0;
                                if (passes) {
                                    if (frmStatus == 2) {
                                        passes = alarmDate <= System.currentTimeMillis() / 1000L;
                                    }
                                } else {
                                    // напоминание по времени не задано — ищем его по уведомлениям
                                    String markKey = String.format("mark=%d:%d", Integer.valueOf(id),
                                            Integer.valueOf(status));
                                    if (frmStatus == 2) {
                                        if (manager == null) {
                                            manager = (NotificationManager) ApplicationCustom.getAppContext()
                                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                        }
                                        passes = hasMarkNotification(manager, markKey, "mark",
                                                Element.buildKey(categoryType, categoryId));
                                    } else {
                                        String query = MarkEntrySql.buildQuery(markKey, "mark");
                                        Cursor q = null;
                                        try {
                                            q = DatabaseHelper.rawQuery(query);
                                            if (q != null && q.getCount() > 0 && q.moveToFirst()) {
                                                int lastUid = q.getInt(4);
                                                int entryTime = q.getInt(7);
                                                passes = lastUid > 0 && entryTime > 0;
                                            }
                                        } finally {
                                            if (q != null) q.close();
                                        }
                                    }
                                }
                                if (!passes) continue;
                            }
                            // With filterFavorite off, every row that passed is kept. With it on,
                            // only rows for which MarkManager.isFavorite(id, status) is true are
                            // kept.
                            if (!filterFavorite || MarkManager.isFavorite(id, status)) {
                                Element category = ElementFactory.obtain(categoryId, categoryType);
                                found.add(new SearchItem(category, uid, label, markType, alarmDate, flags, favor,
                                        updateTime, unrecognized, -1, false, false, id, status));
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }

                if (found.size() > 0) {
                    // Items are sorted first, and then a new group starts whenever isSameDay
                    // reports a day different from the current group's date. Each item joins the
                    // group that was opened last.
                    Collections.sort(found, new MarksHistoryGroup.MarkGroupComparator());
                    int groupDate = 0;
                    MarksHistoryGroup group = null;
                    for (int i = 0; i < found.size(); i++) {
                        SearchItem item = found.get(i);
                        if (item != null) {
                            int itemDate = item.endTime;
                            if (!MessagesHistoryFragment.isSameDay(groupDate, itemDate)) {
                                group = new MarksHistoryGroup(itemDate);
                                groups.add(group);
                                groupDate = itemDate;
                            }
                            group.add(item);
                        }
                    }
                }
            } else if (holder.isMarksMode()) {
                Cursor cursor = null;
                try {
                    // The flat list reads the same column layout as the search loader's mapper,
                    // with the arguments passed as given.
                    cursor = DatabaseHelper.rawQuery(MarkQueryBuilder.buildMarksQuery(-1, -1, 0, 0, true));
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            countMarks++;
                            int id = cursor.getInt(0);
                            int status = cursor.getInt(1);
                            int categoryId = cursor.getInt(5);
                            int categoryType = cursor.getInt(4);
                            int uid = cursor.getInt(2);
                            int favor = cursor.getInt(7);
                            int updateTime = cursor.getInt(8);
                            int flags = cursor.getInt(10);
                            int markType = cursor.getInt(11);
                            int alarmDate = cursor.getInt(12);
                            String label = cursor.getString(13);
                            int unrecognized = cursor.getInt(14);
                            // A type position converted to a mark type must match exactly. Status
                            // 1 keeps marks with any alarm date above 0. Status 2 also needs the
                            // date at or before now in seconds, so a date of 1000 fails when now
                            // is 900.
                            if (frmType > 0 && markType != frmType) continue;
                            if (frmStatus > 0) {
                                boolean passes = alarmDate > 0;
                                if (passes && frmStatus == 2) {
                                    passes = alarmDate <= System.currentTimeMillis() / 1000L;
                                }
                                if (!passes) continue;
                            }
                            if (!filterFavorite || MarkManager.isFavorite(id, status)) {
                                Element element = ElementFactory.obtain(categoryId, categoryType);
                                SearchItem item = new SearchItem(element, uid, label, markType, alarmDate, flags,
                                        favor, updateTime, unrecognized, -1, false, false, id, status);
                                marks.add(item);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
                // Sorted with the same comparator that search pages use, so both paths show the
                // same order.
                Collections.sort(marks, new MarkListPanel.MarkComparator());
            }
            typeLabel = buildFilterParams();
            statusLabel = buildAlarmFilter();
            return null;
        }

        /**
         * Runs on the UI thread. The finally block unregisters requestKey even when the activity
         * is gone.
         */
        @Override protected void onPostExecute(Void result) {
            try {
                if (!isActivityActive()) return;
                boolean hasItems;
                if (holder.isGroupMode()) {
                    hasItems = groups.size() > 0;
                    if (holder.markGroups != null) {
                        // Contents are replaced while holding the list's monitor. The adapter is
                        // notified only when forceUpdate is set, which startLoad always passes as
                        // true.
                        synchronized (holder.markGroups) {
                            holder.markGroups.clear();
                            holder.markGroups.addAll(groups);
                        }
                    }
                    if (forceUpdate && holder.groupAdapter != null) holder.groupAdapter.notifyDataSetChanged();
                } else {
                    hasItems = marks.size() > 0;
                    if (holder.marksList != null) {
                        synchronized (holder.marksList) {
                            holder.marksList.clear();
                            holder.marksList.addAll(marks);
                        }
                    }
                    if (forceUpdate && holder.listAdapter != null) holder.listAdapter.notifyDataSetChanged();
                }
                // countMarks > 0 separates marks removed by filters from having no marks at all.
                // It drives the reset link and the reminder.
                holder.updateEmptyState(hasItems, countMarks > 0);
                holder.updateFilterLabels(typeLabel, statusLabel);
            } finally {
                ListenerRegistry.unregister(requestKey);
            }
        }

        @Override protected void onPreExecute() {
            // The key is registered before the background work starts, and countMarks starts from
            // zero.
            ListenerRegistry.register(requestKey);
            countMarks = 0;
            AppLog.logInfo("AMRC", toString() + " onPreExecute");
        }
    }

    /**
     * Preference file and key for the empty-list hint. updateEmptyState treats a missing value as
     * show, and the reminder button stores hide.
     */
    private static final String PREFS_NAME = "marks_list_settings";
    private static final String KEY_NO_MARK_REMINDER = "show_no_marks_reminder_message";
    private static final String VALUE_SHOW_NO_MARK_REMINDER_SHOW = "show";
    private static final String VALUE_SHOW_NO_MARK_REMINDER_HIDE = "hide";

}
