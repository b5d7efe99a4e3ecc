/*
 * Drives a screen that lists marks from the local database, with two spinner filters (status and
 * reminder state), an empty-state panel and an in-place text search. The host passes every view to
 * bindViews, which must come first: initViews wires adapters and listeners on those views and
 * creates the marks list that the adapter shares. Loading runs in background tasks, and each
 * writes back into this object's fields in onPostExecute. MarksReloadTask rebuilds the whole list,
 * ChangedMarksTask patches it from the saved high-water ids after change messages, and
 * FilterCountTask refreshes only the spinner counts. Search runs through one reusable MarkLoader
 * whose pages reach handleMessage and are accepted only for the current pendingSearchId. Host
 * lifecycle calls (onShow, onResume, onActivityResult, onOpenIntent) decide when to reload, close
 * the search or re-check an edited mark against the filters.
 */
package app.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.listeners.ElementSelectListener;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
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

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * A controller held by a host activity, not a view itself. Its onClick does nothing; each control
 * gets its own anonymous listener in initViews.
 */
public class MarksListScreen implements View.OnClickListener
{
    /**
     * Only bindViews sets the view fields, and they stay null until then. Many methods dereference
     * them without a check, so none of those methods may run before bindViews.
     */
    private LinearLayout rootLayout;
    private LinearLayout emptyLayout = null;
    private ListView marksListView;
    private ScrollView emptyScroll;
    private LinearLayout reminderLayout;
    private TextView emptyDescription;
    private TextView reminderButton;
    private TextView emptyText;
    private TextView emptyTextSecond;
    private LinearLayout actionsLayout;

    private LinearLayout buttonRow;
    private LinearLayout bottomPanel;
    private LinearLayout filterHintLayout;
    private ImageView refreshIcon;

    private RelativeLayout listContainer;
    private LinearLayout statusLayout;

    private LinearLayout searchPanel;
    private LinearLayout countLayout;
    private LinearLayout closeSearchButton;

    private LinearLayout searchFieldLayout;
    private EditText searchInput;
    private ImageView globalSearchButton;
    private ImageView searchProgressIcon;
    private ImageView searchIcon;
    private ImageView upButton;
    private ImageView downButton;

    private TextView counterLabel;

    private LinearLayout statusFilterButton;
    private Spinner statusSpinner;
    private ImageView statusArrow;

    private LinearLayout searchButton;

    private ImageView filterIcon;
    private LinearLayout filterButton;
    private Spinner filterSpinner;
    private ImageView filterArrow;
    private ImageView cancelSearchButton;

    private LinearLayout loadingBar;
    private ImageView loadingIcon;

    /**
     * The host activity supplies resources, dialogs, activity starts and posting to the UI thread.
     * Each task's isReady checks it before any result is applied.
     */
    private BaseActivity activity;
    private ElementSelectListener listener;

    /**
     * When true and Element.getLeftCounter() is positive, initViews preselects the reminder
     * spinner at position 2 before the first load.
     */
    private boolean openFromNotification;

    /**
     * Wraps the marks list. Any change to marks must be followed by notifyDataSetChanged for the
     * list view to redraw.
     */
    private MarkListAdapter marksAdapter;
    private MarkFilterAdapter statusAdapter;
    private MarkFilterAdapter filterAdapter;

    /**
     * Rows of the two spinners. applyCounts overwrites the title image reference of the first row
     * of each with the count strings the tasks build.
     */
    private ArrayList<FilterItem> statusItems;
    private ArrayList<FilterItem> filterItems;

    /**
     * Created once in initViews and handed to the adapter. After that it is only cleared and
     * refilled, never replaced, so the adapter and the tasks always see the same object.
     */
    private ArrayList<SearchItem> marks;
    /**
     * High-water marks from the last load. savedSelectedId is the largest column-8 value read and
     * savedSelectedMarkId the largest mark id. Both are -1 until a task applies its results, and
     * ChangedMarksTask queries relative to them.
     */
    private int savedSelectedId = -1;
    private int savedSelectedMarkId = -1;
    /**
     * Passed as the owner arguments of buildSingleMarkQuery when an edited mark is re-read in
     * refreshMarkState.
     */
    private int ownerId = -1;
    private int ownerType = -1;
    private int spareId = -1;
    private int spareType = -1;

    private boolean loadedOnce = false;

    /**
     * Spinner positions, not database values. statusFilter is 0 to 5, with 0 meaning no status
     * filter. filterMode is 0 for all marks, 1 for a reminder set for later and 2 for a reminder
     * already due, which is how refreshMarkState derives it.
     */
    private int statusFilter = 0;
    private int filterMode = 0;

    /**
     * Raised around setSelection calls made from code so the matching spinner listener skips
     * applyFilter. The listener also lowers the flag when it sees it.
     */
    private boolean ignoreStatusSelect = false;
    private boolean ignoreFilterSelect = false;
    /**
     * True while the search panel is open. Change messages then start no incremental refresh, and
     * the filter hint stays hidden.
     */
    private boolean searchMode = false;
    /**
     * Request id whose MarkLoader pages handleMessage accepts, or -1 when no search is pending.
     * Stale pages carry another id and are dropped.
     */
    private int pendingSearchId = -1;
    /**
     * Index of the up/down navigation pointer in marks. A value of -1 hides the counter and makes
     * moveSelection refuse to move.
     */
    private int currentPosition = -1;
    /**
     * Built on the first non-empty query and kept afterwards. Later queries reuse it through
     * updateQuery, and cancelSearch cancels it without dropping it.
     */
    private MarkLoader searchTask = null;
    /**
     * Set once fixSearchPanelHeight has copied the panel height, so the measure runs a single time
     * per instance.
     */
    private boolean listHeightFixed = false;

    public MarksListScreen(BaseActivity activity, ElementSelectListener listener, boolean openFromNotification)
    {
        this.activity = activity;
        this.listener = listener;
        this.openFromNotification = openFromNotification;
    }

    /**
     * True when either spinner is away from position 0. updateEmptyState uses it to decide whether
     * the empty message offers a filter reset.
     */
    private boolean hasActiveFilter()
    {
        return (statusFilter > 0 || filterMode > 0);
    }

    /**
     * Entry point for spinner picks made by the user. It starts a full reload only when the stored
     * value really changed, so picking the current entry again costs no query.
     */
    private void applyFilter(int position, boolean isStatus)
    {
        if (setFilterValue(position, isStatus))
        {
            reloadMarks(true);
        }
    }

    /**
     * Writes value into statusFilter when isStatus is true and into filterMode otherwise, and
     * reports whether anything changed. For example, filterMode 2 with value 2 returns false and
     * leaves the state as it is.
     */
    private boolean setFilterValue(int value, boolean isStatus)
    {
        if (isStatus)
        {
            if (statusFilter != value)
            {
                statusFilter = value;
                return true;
            }
            return false;
        }
        if (filterMode != value)
        {
            filterMode = value;
            return true;
        }
        return false;
    }

    /**
     * Runs after a mark was edited. It reads that mark back, and if it no longer fits the active
     * filters, it clears both filters and reloads scrolled to the mark so the edit stays in view.
     */
    private void refreshMarkState(int incrementId)
    {
        // With no filter active, every mark is listed already, so there is nothing to re-check.
        if (filterMode == 0 && statusFilter == 0)
            return;

        if (incrementId < 0)
            return;

        Cursor cursor = null;
        int newStatus = -1;
        int newFilterMode = -1;
        boolean found = false;

        try
        {
            // Column 11 is compared with statusFilter. Column 12 is a reminder time in Unix
            // seconds and is turned into a reminder filter value.
            cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildSingleMarkQuery(incrementId, ownerType, ownerId));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                newStatus = cursor.getInt(11);
                int spareDate = cursor.getInt(12);
                // Example with now = 1000: a column-12 value of 0 gives 0, 900 gives 2 because the
                // reminder is due, and 1500 gives 1 because it is set for later. These values line
                // up with the reminder spinner positions.
                if (spareDate <= 0)
                {
                    newFilterMode = 0;
                }
                else if (spareDate <= System.currentTimeMillis()/1000)
                {
                    newFilterMode = 2;
                }
                else
                {
                    newFilterMode = 1;
                }
                found = true;
            }
        }
        finally
        {
            // The cursor is closed in finally, so a query or read failure still releases it before
            // the exception leaves.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // When no row comes back, the filters stay as they are and no reload starts.
        if (!found)
            return;

        // Example: with statusFilter 3 and the mark's column 11 now 1, the mark would fall out of
        // the filtered list, so both filters go back to 0 before the reload.
        if (newStatus != statusFilter || newFilterMode != filterMode)
        {
            statusFilter = 0;
            filterMode = 0;

            // The flag keeps the status listener from calling applyFilter and starting a second
            // reload. The finally lowers it even if setSelection throws.
            ignoreStatusSelect = true;
            try
            {
                statusSpinner.setSelection(0);
            }
            finally
            {
                ignoreStatusSelect = false;
            }

            ignoreFilterSelect = true;
            try
            {
                // filterMode was set to 0 just above, so this selects the first reminder entry.
                filterSpinner.setSelection(filterMode);
            }
            finally
            {
                ignoreFilterSelect = false;
            }

            // Reload with scroll enabled and the edited mark as the target, so scrollToMark brings
            // it into view once the rows arrive.
            loadMarks(true, incrementId);
        }
    }

    /**
     * Puts both filters back to 0 and updates only the spinners whose value changed. It then
     * starts a single reload that covers both.
     */
    private void resetFilters()
    {
        boolean statusChanged = setFilterValue(0, true);
        boolean filterChanged = setFilterValue(0, false);

        if (statusChanged || filterChanged)
        {
            if (statusChanged)
            {
                ignoreStatusSelect = true;
                try
                {
                    statusSpinner.setSelection(0);
                }
                finally
                {
                    ignoreStatusSelect = false;
                }
            }

            if (filterChanged)
            {
                ignoreFilterSelect = true;
                try
                {
                    filterSpinner.setSelection(0);
                }
                finally
                {
                    ignoreFilterSelect = false;
                }
            }

            reloadMarks(true);
        }
    }

    /**
     * Returns the text typed in the search panel. It returns null when the panel is missing or
     * hidden, when there is no input view, or when the input has no editable text. The result goes
     * to the mark editor so it knows the current query.
     */
    private String getSearchText()
    {
        if (searchPanel == null)
        {
            return null;
        }
        if (searchPanel.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (searchInput == null)
        {
            return null;
        }
        Editable editable = searchInput.getEditableText();
        if (editable != null)
        {
            return editable.toString();
        }
        return null;
    }

    /**
     * Called once from bindViews. It styles the views, builds the list adapter and both spinner
     * adapters, and wires every listener. All view fields must already be bound, because most are
     * used here without a null check.
     */
    private void initViews()
    {
        if (loadingBar != null)
            loadingBar.setVisibility(View.GONE);

        // The loading animation starts on the icon while the bar stays hidden. setLoading later
        // shows and hides the bar together with the animation.
        BaseActivity.startLoadingAnimation(loadingIcon);

        if (rootLayout != null)
            rootLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));

        setTintedDrawable(statusFilterButton, R.drawable.mark_filter);
        setTintedDrawable(statusArrow, R.drawable.vmg_contact_group_down);
        setTintedDrawable(filterButton, R.drawable.mark_filter);
        setTintedDrawable(filterArrow, R.drawable.vmg_contact_group_down);

        searchPanel.setBackgroundColor(
                ImageUtils.getColor(activity, R.color.colorSearchPanel));

        setTintedDrawable(downButton, R.drawable.vmg_search_round_down);
        setTintedDrawable(upButton, R.drawable.vmg_search_round_up);

        TextScaler.setMediumTextSize(emptyDescription);
        TextScaler.setMediumTextSize(reminderButton);
        TextScaler.setMediumTextSize(emptyText);
        TextScaler.setMediumTextSize(emptyTextSecond);
        TextScaler.setMediumTextSize(searchInput);

        searchInput.setSingleLine(true);
        // The marks list is created here. Every later load clears and refills this same instance.
        marks = new ArrayList<>();
        marksListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        marksListView.setDivider(null);
        marksListView.setScrollbarFadingEnabled(false);

        ListViewStyler.apply(marksListView, activity, true);
        notifyListener();

        // Shared handler for a row's menu button. It expects the clicked view's tag to hold the
        // row's SearchItem, and opens a popup offering change, delete and go-to-folder actions.
        final View.OnClickListener markMenuListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null)
                {
                    return;
                }

                // A view without a tagged item shows no popup.
                SearchItem mai = (SearchItem) v.getTag();
                if (mai == null)
                {
                    return;
                }

                PopupMenu popupMenu = new PopupMenu(activity, v, Gravity.LEFT);
                popupMenu.getMenuInflater().inflate(R.menu.one_mark_menu, popupMenu.getMenu());
                // Menu titles are scaled the same way as the other texts on this screen.
                TextScaler.scaleMenuTitles(popupMenu.getMenu(), activity);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        if (menuItem != null)
                        {
                            int itemId = menuItem.getItemId();
                            if (itemId == R.id.action_mark_change)
                            {
                                MarkListPanel.showMarkEditActivity(activity, mai, mai.element, "all_marks_popup:change");
                            }
                            else if (itemId == R.id.action_mark_delete)
                            {
                                // Deletion first asks for confirmation through DialogActivity.
                                // Only the choice value 2 goes on to delete.
                                ComplaintDialogButton cdb = new ComplaintDialogButton("Пометка", "Удалить пометку?", 2, -1);
                                DialogActivity.showDialog(activity, cdb, new ComplaintDialogButton.ChoiceListener()
                                {
                                    @Override
                                    public void onChoiceSelected(ComplaintDialogButton child, int which)
                                    {
                                        if (which == 2)
                                        {
                                            if (mai == null)
                                            {
                                                AppLog.logWarning("AORC", "MarksSubscriber.uiRemoveMark no markItem");
                                                return;
                                            }
                                            // The mark is removed through MarkManager only. The
                                            // list on screen is not edited here, and later change
                                            // messages drive its refresh.
                                            MarkManager.deleteMarkByIncrement(mai.element, mai.type);
                                        }
                                    }
                                }, false);
                            }
                            else if (itemId == R.id.action_mark_go_to_folder)
                            {
                                // Navigation to the mark's folder is left to MarkListPanel.
                                MarkListPanel.goToMarkFolder(activity, mai);
                            }
                        }

                        return true;
                    }
                });

                popupMenu.show();
            }
        };

        // The adapter shares the marks list and receives the row menu handler, a click handler and
        // a long-click handler. The remaining null arguments are callbacks this screen does not
        // supply.
        marksAdapter = new MarkListAdapter(activity, marks,
            markMenuListener,
            new MarkListAdapter.OnMarkClickListener()
            {
                @Override
                public void onMarkClick(SearchItem item)
                {
                    // A click opens the editor only when the item has an element with a
                    // non-negative id and type. The current search text goes along, and it is null
                    // when the search panel is closed.
                    if (item != null)
                    {
                        int ownerKey = -1;
                        int ownerTag = -1;
                        if (item.element != null)
                        {
                            ownerKey = item.element.getId();
                            ownerTag = item.element.getType();
                        }
                        if (ownerKey >= 0 && ownerTag >= 0)
                        {
                            MarkListPanel.startMarkEditActivity(
                                activity,
                                item,
                                ownerKey,
                                ownerTag,
                                "all_marks:click",
                                getSearchText());
                        }
                    }
                }
            },
            null,
            null,
            new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (v != null)
                    {
                        // The lookup is wrapped in a try, so a failing findViewById just leaves no
                        // anchor and no popup.
                        ImageView popupAnchor = null;
                        try
                        {
                            popupAnchor = v.findViewById(R.id.oneMarkMenuBtn);
                        }
                        catch (Exception ignored)
                        {
                        }

                        // A long press reuses the menu handler with the row's menu button as
                        // anchor, so the popup reads that button's tag. The press counts as
                        // consumed even when no button is found.
                        if (popupAnchor != null)
                        {
                            markMenuListener.onClick(popupAnchor);
                        }

                        return true;
                    }
                    return false;
                }
            },
            null,
            activity,
            true);

        marksListView.setAdapter(marksAdapter);
        // The empty placeholder starts hidden. updateEmptyState decides its visibility after each
        // load.
        emptyScroll.setVisibility(View.GONE);

        TextScaler.applyPadding(reminderButton, activity, true);

        emptyDescription.setText(TextUtils2.getStringFromContext(activity, R.string.no_marks_description_text));
        reminderButton.setText("Я понял, больше не показывать");
        emptyText.setText("Нет пометок");
        actionsLayout.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        // With a weight sum of 2, the row's children share its width by their own weights, now
        // that the actions layout and bottom panel are gone.
        buttonRow.setWeightSum(2);

        float s = DisplayUtils.getTextScale();
        TextScaler.setTextSize(emptyDescription, s);
        TextScaler.setTextSize(reminderButton, s);

        TextScaler.setTypefaceRecursive(emptyDescription, activity);
        TextScaler.setTypefaceRecursive(emptyText, activity);
        TextScaler.setMediumTextSize(emptyText);
        TextScaler.setTypefaceRecursive(emptyTextSecond, activity);
        TextScaler.setMediumTextSize(emptyTextSecond);
        TextScaler.setTypefaceRecursive(reminderButton, activity);
        // Bold is applied on top of the typeface set by the recursive call above, so the order of
        // the two calls matters.
        reminderButton.setTypeface(reminderButton.getTypeface(), Typeface.BOLD);
        reminderButton.setTextColor(Color.parseColor("#FFFFFF"));
        emptyText.setTextColor(Color.parseColor("#000000"));
        emptyDescription.setTextColor(Color.parseColor("#000000"));

        reminderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding the reminder also stores the value hide. updateEmptyState reads that
                // value and then never shows the reminder again.
                reminderLayout.setVisibility(View.GONE);
                PrefsCache.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }
        });

        refreshIcon.setVisibility(View.GONE);
        statusLayout.setBackgroundColor(Color.TRANSPARENT);
        statusLayout.setVisibility(View.GONE);

        // Six status rows, one for each position from 0 to 5. Each position is mapped to a sort
        // type only for its title and icon, while the position itself is what ends up in
        // statusFilter.
        statusItems = new ArrayList<>();

        for (int i = 0; i < 6; ++i)
        {
            int sortType = MarkManager.toSortType(i);
            String imageUrl = MarkListPanel.buildFilterImageUrl(sortType, true);
            statusItems.add(new FilterItem(MarkListPanel.getFilterName(sortType), imageUrl, false, imageUrl, false));
        }

        // Tapping the arrow opens the spinner as if the spinner itself were tapped.
        statusArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                statusSpinner.performClick();
            }
        });

        statusAdapter = new MarkFilterAdapter(activity, statusItems, activity);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Selection made from code, not by the user
                if (ignoreStatusSelect)
                {
                    ignoreStatusSelect = false;
                    return;
                }

                // A pick made by the user: the position becomes statusFilter directly.
                applyFilter(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Reminder rows at positions 0, 1 and 2, matching the filterMode values described for that
        // field. Only the last row passes true for both boolean flags.
        filterItems = new ArrayList<>();
        filterItems.add(new FilterItem("Все", MarkListPanel.getClockImageUrl(false, true), false, MarkListPanel.getClockImageUrl(false, true), false));
        filterItems.add(new FilterItem("Установлен", MarkListPanel.getClockImageUrl(true, true), false, MarkListPanel.getClockImageUrl(true, true), false));
        filterItems.add(new FilterItem("Активен", MarkListPanel.getClockImageUrl(true, true), true, MarkListPanel.getClockImageUrl(true, true), true));

        filterArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                filterSpinner.performClick();
            }
        });

        filterAdapter = new MarkFilterAdapter(activity, filterItems, activity);
        filterSpinner.setAdapter(filterAdapter);

        // Preselection happens before the listener is attached, so it calls no applyFilter.
        // filterMode is set by hand to match, and the first reload then uses it. The false
        // argument skips the selection animation.
        if (openFromNotification && Element.getLeftCounter() > 0)
        {
            filterSpinner.setSelection(2, false);
            filterMode = 2;
        }

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A selection made from code is skipped once, and the flag is lowered here as well
                // as in the caller's finally.
                if (ignoreFilterSelect)
                {
                    ignoreFilterSelect = false;

                    return;
                }

                applyFilter(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Hands the typed text to the global search screen with search type 3. A null text becomes
        // an empty string, so the extra is never null.
        globalSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, GlobalSearchActivity.class);
                String searchStr = TextUtils2.defaultIfNull(searchInput.getText().toString(), "");
                BundleUtils.putInt(intent, "global_search_type", 3);
                BundleUtils.putString(intent, "global_search_string", searchStr);
                BaseActivity.startActivityLogged(activity, intent, "aorc:global_search marks text=" + searchStr);
            }
        });

        // The search panel and its progress icon start hidden. openSearch, reached from the search
        // button, reveals the panel.
        searchPanel.setVisibility(View.GONE);
        searchProgressIcon.setVisibility(View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSearch();
            }
        });

        // Every edit runs runSearch, so results follow typing without a submit. The setText("")
        // inside setSearchMode also passes through here.
        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                runSearch();
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BaseActivity.showKeyboard(activity, searchInput);
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard's search action runs the search too and consumes the event. Any
                // other action returns false and falls through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    runSearch();
                    return true;
                }
                return false;
            }
        });

        // The close button and the cancel icon share one listener, and both leave search mode.
        View.OnClickListener closeSearchListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeSearch();
            }
        };

        closeSearchButton.setOnClickListener(closeSearchListener);
        cancelSearchButton.setOnClickListener(closeSearchListener);

        // Up and down only ask moveSelection to move. It checks the bounds, so dimmed icons can
        // still be tapped without effect.
        upButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moveSelection(true);
            }
        });

        downButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moveSelection(false);
            }
        });
    }

    /**
     * Writes the count strings into the first row of each spinner. A null argument leaves that
     * spinner untouched. The strings come from buildFilterParams and buildAlarmFilter inside the
     * tasks.
     */
    private void applyCounts(String stat, String reminder)
    {
        if (statusItems != null && statusItems.size() > 0)
        {
            if (stat != null)
            {
                FilterItem statusItem = statusItems.get(0);
                // titleAnimated is switched off together with the new reference. The adapter must
                // be notified for the spinner to redraw with the new title.
                statusItem.titleAnimated = false;
                statusItem.titleImageRef = stat;

                if (statusAdapter != null)
                {
                    statusAdapter.notifyDataSetChanged();
                }
            }
        }

        if (filterItems != null && filterItems.size() > 0)
        {
            if (reminder != null)
            {
                FilterItem filterItem = filterItems.get(0);
                filterItem.titleImageRef = reminder;
                filterItem.titleAnimated = false;

                if (filterAdapter != null)
                {
                    filterAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Recomputes the empty placeholder from the current marks and filters: its message, its click
     * action, the filter hint and the first-use reminder. Each load task calls it after refilling
     * the list.
     */
    private void updateEmptyState()
    {
        boolean emptyList = (marks == null || marks.size() == 0);
        // countAllMarks runs only when the list is empty, because && short-circuits. A positive
        // count then means marks exist, but none passed the filters.
        boolean hasStoredMarks = (emptyList && DbQueries.MarkQueryBuilder.countAllMarks() > 0);

        String emptyMessage = "Нет пометок";
        boolean needFilterMessage = false;
        // Only when marks exist and a filter is active does the message gain a second line
        // offering a reset. Only then does tapping the text call resetFilters.
        if (hasStoredMarks && hasActiveFilter())
        {
            emptyMessage = "Нет пометок\r\n(сбросить фильтры)";
            needFilterMessage = true;
        }

        if (emptyText != null)
        {
            emptyText.setText(emptyMessage);
            emptyText.setOnClickListener(needFilterMessage ? new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Filters are checked again at tap time, since they may have changed after the
                    // listener was set.
                    if (hasActiveFilter())
                    {
                        resetFilters();
                    }
                }
            } : null);
        }

        if (emptyTextSecond != null)
        {
            emptyTextSecond.setText(emptyMessage);
        }

        if (emptyLayout != null)
        {
            // emptyLayout is visible when the list has rows and gone when it is empty, the
            // opposite of emptyScroll below.
            emptyLayout.setVisibility(emptyList ? View.GONE : View.VISIBLE);
        }

        if (filterHintLayout != null)
        {
            // In search mode the hint is always hidden. Otherwise it hides only while the reset
            // message is showing on an empty list.
            if (searchMode)
            {
                filterHintLayout.setVisibility(View.GONE);
            }
            else
            {
                if (!emptyList)
                {
                    filterHintLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    filterHintLayout.setVisibility(needFilterMessage ? View.GONE : View.VISIBLE);
                }
            }
        }

        if (emptyScroll != null)
        {
            emptyScroll.setVisibility(emptyList ? View.VISIBLE : View.GONE);

            if (emptyList && reminderLayout != null)
            {
                // The reminder appears only on an empty list, while the stored preference still
                // reads show, and when the database holds no marks at all.
                boolean showReminder = PrefsCache.getString(
                        "marks_list_settings",
                        "show_no_marks_reminder_message",
                        "show",
                        true).equals("show");
                reminderLayout.setVisibility((showReminder && !hasStoredMarks) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Starts an incremental refresh. The Runnable runs at once on the calling thread, so this
     * amounts to creating and executing the task directly.
     */
    private void startChangedMarksTask()
    {
        new Runnable()
        {
            @Override
            public void run()
            {
                new ChangedMarksTask(MarksListScreen.this).execute();
            }
        }.run();
    }

    /**
     * Full reload with no scroll target.
     */
    private void reloadMarks(boolean reset)
    {
        loadMarks(reset, -1);
    }

    /**
     * Starts a full reload task. reset becomes the task's scrollAfter flag, and targetMarkId is
     * the mark to scroll to, or -1 for none.
     */
    private void loadMarks(boolean reset, int targetMarkId)
    {
        new Runnable()
        {
            @Override
            public void run()
            {
                new MarksReloadTask(MarksListScreen.this, reset, targetMarkId).execute();
            }
        }.run();
    }

    /**
     * Scrolls to the first row whose item.type equals incrementId. A non-positive id, an empty
     * list or no match leaves the scroll position unchanged. It must run after marks holds the new
     * rows, which is why the reload task calls it last.
     */
    private void scrollToMark(int incrementId)
    {
        if (incrementId <= 0)
        {
            return;
        }

        if (marks.size() == 0)
        {
            return;
        }

        int selection = -1;
        for (int i = 0; i < marks.size(); ++i)
        {
            SearchItem item = marks.get(i);
            // Null entries are skipped rather than ending the search.
            if (item == null)
            {
                continue;
            }
            if (item.type == incrementId)
            {
                selection = i;
                break;
            }
        }

        if (selection < 0)
        {
            return;
        }

        if (marksListView != null)
        {
            marksListView.setSelection(selection);
        }
    }

    /**
     * Sets a tinted copy of a drawable resource on target. A fresh instance from the constant
     * state, made mutable, keeps the tint from affecting other users of the same resource. A null
     * target or a missing drawable is skipped.
     */
    private void setTintedDrawable(View target, int drawableRes)
    {
        if (target != null)
        {
            Drawable d = ImageUtils.getDrawable(activity, drawableRes);
            if (d != null)
            {
                DrawableUtils.setTint(target, d.getConstantState().newDrawable().mutate());
            }
        }
    }

    /**
     * Does nothing. Clicks are handled by the anonymous listeners set up in initViews.
     */
    @Override
    public void onClick(View view)
    {
    }

    /**
     * Handles messages the host routes here. The three change codes start an incremental refresh
     * outside search mode and still return false. MarkLoader page messages for the pending request
     * are merged into the list and return true. Pages with another request id also return false.
     */
    public boolean handleMessage(Message msg)
    {
        int mt = msg.what;
        if (mt == 64 || mt == 65 || mt == 67)
        {
            if (!searchMode)
            {
                startChangedMarksTask();
            }
        }
        else if (mt == MarkLoader.MSG_PAGE || mt == MarkLoader.MSG_LAST_PAGE)
        {
            // arg1 carries the request id. Pages from an earlier or cancelled query do not match
            // pendingSearchId and are dropped.
            if (msg.arg1 != pendingSearchId)
            {
                return false;
            }
            // The last page stops the spinner. Apart from that, both message types are handled the
            // same way below.
            if (mt == MarkLoader.MSG_LAST_PAGE)
            {
                showSearchProgress(false);
            }
            // arg2 > 0: new results are merged into the list already shown
            boolean firstBatch = msg.arg2 > 0;
            if (msg.obj != null && msg.obj instanceof ArrayList)
            {
                int found = 0;
                final ArrayList<SearchItem> results = new ArrayList<>();
                // When pages are not merged, a non-empty page puts the navigation pointer on the
                // first row.
                boolean resetPosition = !firstBatch;

                ArrayList possibleList = (ArrayList) msg.obj;
                // Only SearchItem entries are kept, and found counts them. A page without any
                // leaves the list as it is.
                for (int i = 0; i < possibleList.size(); ++i)
                {
                    Object object = possibleList.get(i);
                    if (object instanceof SearchItem)
                    {
                        found = found + 1;
                        final SearchItem item = (SearchItem) object;
                        results.add(item);
                    }
                }

                // Merge: rows already shown that arrive again in this page are dropped from the
                // old copy, and the rest go in front of the new rows. Example: shown A, B, C and
                // page B, D give A, C, B, D before sorting. SearchItem's equals decides what
                // counts as a duplicate.
                if (firstBatch && marks != null && marks.size() > 0)
                {
                    ArrayList<SearchItem> existing = new ArrayList<>();
                    existing.addAll(marks);

                    for (int i = 0; i < results.size(); ++i)
                    {
                        SearchItem item = results.get(i);
                        if (existing.contains(item))
                        {
                            existing.remove(item);
                        }
                    }

                    results.addAll(0, existing);
                }

                if (found > 0)
                {
                    if (resetPosition)
                    {
                        currentPosition = 0;
                    }

                    // The results are sorted with the same comparator the load tasks use, so
                    // search rows and loaded rows keep one order.
                    Collections.sort(results, new MarkListPanel.MarkComparator());

                    // The swap into marks and the adapter notify are posted together to the
                    // activity, so the list and the adapter change in one step.
                    BaseActivity.postToActivity(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            marks.clear();
                            marks.addAll(results);
                            if (marksAdapter != null)
                            {
                                marksAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            // Runs for every accepted page, even one that held no items.
            updateNavButtons();

            return true;
        }

        return false;
    }

    /**
     * Measures the search panel once and gives filterHintLayout the same height at full width.
     * After the first success, listHeightFixed makes later calls return at once. Missing views
     * skip the work without setting the flag.
     */
    public void fixSearchPanelHeight()
    {
        if (searchPanel == null || filterHintLayout == null)
            return;

        if (listHeightFixed)
            return;

        searchPanel.measure(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int height = searchPanel.getMeasuredHeight();

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        height);

        filterHintLayout.setLayoutParams(lp);

        listHeightFixed = true;
    }

    /**
     * Returns true when the result was handled here. Missing data counts as handled. Request 10 is
     * handled only for the attention_on action. Request 3113 with RESULT_OK and a positive
     * increment id re-checks that mark against the filters. Everything else returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (data == null)
        {
            return true;
        }
        if (requestCode == 10)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String result = BundleUtils.getString(data, "chosen_item_fragment", "");
                // The chosen value must start with the base_activity_ prefix, and what follows it
                // is the action name.
                if (result.startsWith("base_activity_"))
                {
                    String action = result.replace("base_activity_", "");
                    if (action.equals("attention_on"))
                    {
                        return true;
                    }
                }
            }
        }
        else if (requestCode == 3113)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A missing extra falls back to -1 and fails the positive check, so the result is
                // then reported as not handled.
                int incrementId = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
                if (incrementId > 0)
                {
                    refreshMarkState(incrementId);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * When the intent asks for the reminder view and Element.getLeftCounter() is positive, the
     * reminder spinner moves to position 2. That selection is not flagged as made from code, so it
     * goes through the listener, and a changed filter reloads the list. Spinner counts are
     * refreshed for any non-null intent.
     */
    public void onOpenIntent(Intent intent)
    {

        if (intent != null)
        {
            boolean isFromReminderWidget = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
            if (isFromReminderWidget)
            {
                if (filterSpinner != null)
                {
                    if (Element.getLeftCounter() > 0)
                    {
                        filterSpinner.setSelection(2);
                    }
                }
            }

            new Runnable()
            {
                @Override
                public void run()
                {
                    // FilterCountTask only refreshes the spinner count titles, never the rows.
                    new FilterCountTask(MarksListScreen.this).execute();
                }
            }.run();
        }
    }

    /**
     * On resume the search is left. searchMode is cleared first, then closeSearch hides the panel,
     * cancels any search and brings back the full list or the empty state.
     */
    public void onResume()
    {
        searchMode = false;
        closeSearch();
    }

    /**
     * Aligns the heights, then reloads the full list outside search. Inside search it re-applies
     * search mode, which clears the query field and opens the keyboard again.
     */
    public void onShow()
    {
        fixSearchPanelHeight();
        if (!searchMode)
        {
            reloadMarks(true);

        }
        else
        {
            setSearchMode(searchMode);
        }
    }

    /**
     * Shows or hides the loading bar and tells AnimationHelper to start or stop the icon animation
     * to match. Both views must be bound, otherwise the call does nothing.
     */
    public void setLoading(boolean loading)
    {
        if (loadingBar != null && loadingIcon != null)
        {
            if (loading)
            {
                AnimationHelper.updateTarget(444, loadingIcon, true, "aorc.load->show", activity);
            }
            else
            {
                AnimationHelper.updateTarget(444, loadingIcon, false, "aorc.load->hide", activity);
            }
            loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void onHide()
    {
    }

    /**
     * Clears only the flag. The panel, query and any running search stay as they are.
     */
    public void clearSearchFlag()
    {
        searchMode = false;
    }

    /**
     * Stops the current search and reports whether one was pending or a loader exists, computed
     * before any state is cleared. It always resets the pending id, the pointer and the spinner.
     * With broadcast set, the list is also emptied on the UI thread, so the next pages start from
     * nothing.
     */
    public boolean cancelSearch(boolean broadcast)
    {
        boolean wasRunning = (pendingSearchId >= 0 || searchTask != null);
        pendingSearchId = -1;
        currentPosition = -1;
        showSearchProgress(false);
        if (searchTask != null)
        {
            // The loader is cancelled but kept, so runSearch reuses it through updateQuery.
            searchTask.cancel();
        }
        if (broadcast)
        {
            if (marksAdapter != null)
            {
                BaseActivity.postToActivity(activity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        marks.clear();
                        if (marksAdapter != null)
                        {
                            marksAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        return wasRunning;
    }

    public void closeSearch()
    {
        setSearchMode(false);
    }

    /**
     * Receives every view from the host and must be the first call. It stores the views and then
     * runs initViews, which relies on all of them being non-null.
     */
    public void bindViews(LinearLayout rootLayout,
                          LinearLayout emptyLayout,
                          ListView marksListView,
                          ScrollView emptyScroll,
                          LinearLayout reminderLayout,
                          TextView emptyDescription,
                          TextView reminderButton,
                          TextView emptyText,
                          TextView emptyTextSecond,
                          LinearLayout actionsLayout,
                          LinearLayout buttonRow,
                          LinearLayout bottomPanel,
                          LinearLayout filterHintLayout,
                          ImageView refreshIcon,
                          RelativeLayout listContainer,
                          LinearLayout statusLayout,
                          LinearLayout searchPanel,
                          LinearLayout countLayout,
                          LinearLayout closeSearchButton,
                          ImageView cancelSearchButton,
                          LinearLayout searchFieldLayout,
                          EditText searchInput,
                          ImageView globalSearchButton,
                          ImageView searchProgressIcon,
                          ImageView searchIcon,
                          ImageView upButton,
                          ImageView downButton,
                          TextView counterLabel,
                          LinearLayout statusFilterButton,
                          Spinner statusSpinner,
                          ImageView statusArrow,
                          LinearLayout searchButton,
                          ImageView filterIcon,
                          LinearLayout filterButton,
                          Spinner filterSpinner,
                          ImageView filterArrow,
                          LinearLayout loadingBar,
                          ImageView loadingIcon)
    {
        this.rootLayout = rootLayout;
        this.emptyLayout = emptyLayout;
        this.marksListView = marksListView;
        this.emptyScroll = emptyScroll;
        this.reminderLayout = reminderLayout;
        this.emptyDescription = emptyDescription;
        this.reminderButton = reminderButton;
        this.emptyText = emptyText;
        this.emptyTextSecond = emptyTextSecond;
        this.actionsLayout = actionsLayout;
        this.buttonRow = buttonRow;
        this.bottomPanel = bottomPanel;
        this.filterHintLayout = filterHintLayout;
        this.refreshIcon = refreshIcon;
        this.listContainer = listContainer;
        this.statusLayout = statusLayout;
        this.searchPanel = searchPanel;
        this.countLayout = countLayout;
        this.closeSearchButton = closeSearchButton;
        this.searchFieldLayout = searchFieldLayout;
        this.searchInput = searchInput;
        this.globalSearchButton = globalSearchButton;
        this.searchProgressIcon = searchProgressIcon;
        this.searchIcon = searchIcon;
        this.upButton = upButton;
        this.downButton = downButton;
        this.counterLabel = counterLabel;
        this.statusFilterButton = statusFilterButton;
        this.statusSpinner = statusSpinner;
        this.statusArrow = statusArrow;
        this.searchButton = searchButton;
        this.filterIcon = filterIcon;
        this.filterButton = filterButton;
        this.filterSpinner = filterSpinner;
        this.filterArrow = filterArrow;
        this.cancelSearchButton = cancelSearchButton;

        this.loadingBar = loadingBar;
        this.loadingIcon = loadingIcon;

        initViews();
    }

    /**
     * Shows the counter and sets the up/down icons from currentPosition. Example: position 0 of 5
     * shows 1 and 5, with up dimmed and down active. Position 4 of 5 dims down because 5 - 4 = 1.
     * No pointer or an empty list hides the counter. countLayout and counterLabel are used without
     * checks, so bindViews must come first.
     */
    public void updateNavButtons()
    {
        if (searchPanel == null)
        {
            return;
        }
        boolean hasPointer = (currentPosition >= 0);
        if (marks.size() > 0 && hasPointer)
        {
            String p1 = String.valueOf(currentPosition + 1);
            String p2 = String.valueOf(marks.size());
            counterLabel.setText(String.format("%s из %s", p1, p2));
            TextScaler.setSmallTextSize(counterLabel);
            countLayout.setVisibility(View.VISIBLE);
            boolean canDown = false;
            if (currentPosition >= 0)
            {
                if (marks.size() - currentPosition > 1)
                {
                    canDown = true;
                }
            }
            boolean canUp = currentPosition > 0;
            if (downButton != null)
            {
                // Unavailable directions get the dark icon. The buttons stay clickable, and
                // moveSelection rejects the move.
                int downIcon = canDown ? R.drawable.vmg_search_round_down
                        : R.drawable.vmg_search_round_down_dark;
                Drawable d = ImageUtils.getDrawable(activity, downIcon);
                if (d != null)
                {
                    Drawable mdown = d.getConstantState().newDrawable().mutate();
                    DrawableUtils.setTint(downButton, mdown);
                }
            }
            if (upButton != null)
            {
                int upIcon = canUp ? R.drawable.vmg_search_round_up
                        : R.drawable.vmg_search_round_up_dark;
                Drawable u = ImageUtils.getDrawable(activity, upIcon);
                if (u != null)
                {
                    Drawable mup = u.getConstantState().newDrawable().mutate();
                    DrawableUtils.setTint(upButton, mup);
                }
            }
        }
        else
        {
            countLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Notifies the listener, if there is one, with a null element and code 3. initViews calls it
     * once during setup.
     */
    public void notifyListener()
    {
        if (listener != null)
        {
            listener.onSelected(null, 3);
        }
    }

    /**
     * Steps the pointer one row up or down and scrolls there. It returns false with no pointer, an
     * empty list, no list view or a target out of range; for example, with 3 rows at index 2, down
     * gives 3 and is rejected. True means the move was posted.
     */
    public boolean moveSelection(boolean up)
    {
        int count = marks.size();
        if (currentPosition < 0)
        {
            return false;
        }
        if (count == 0)
        {
            return false;
        }
        int step = up ? -1 : 1;
        int target = currentPosition + step;
        if (target < 0)
        {
            return false;
        }
        if (target >= count)
        {
            return false;
        }
        if (marksListView == null)
        {
            return false;
        }

        final int tt = target;
        // currentPosition and the icons change only when the posted step runs, not when this
        // method returns.
        marksListView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (marksListView != null)
                {
                    marksListView.setSelection(tt);
                    currentPosition = tt;
                    updateNavButtons();
                }
            }
        });

        return true;
    }

    /**
     * Switches the search panel on or off. Both directions reset the pending id, the pointer, the
     * spinner and the query text. Opening hides the filter hint and brings up the keyboard shortly
     * after. Closing stops any search, then reloads if something was running or else refreshes the
     * empty state, and hides the keyboard.
     */
    public void setSearchMode(boolean searchMode)
    {
        if (searchPanel == null)
        {
            return;
        }
        fixSearchPanelHeight();

        this.searchMode = searchMode;
        pendingSearchId = -1;
        currentPosition = -1;
        showSearchProgress(false);
        if (searchInput != null)
        {
            // Clearing the text fires the TextWatcher, so runSearch runs with an empty query as
            // part of this call.
            searchInput.setText("");
        }
        searchPanel.setVisibility(searchMode ? View.VISIBLE : View.GONE);

        if (this.searchMode)
        {
            if (filterHintLayout != null)
            {
                filterHintLayout.setVisibility(View.GONE);
            }

            // The keyboard is requested 100 ms later, through the panel's own message queue.
            searchPanel.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (searchInput != null)
                    {
                        BaseActivity.showKeyboard(activity, searchInput);
                    }
                }
            }, 100);

            updateNavButtons();
        }
        else
        {
            // cancelSearch(false) leaves the list as it is. The reload, when one happens, replaces
            // the rows that search left behind.
            boolean stoppedNow = cancelSearch(false);
            if (stoppedNow)
            {
                reloadMarks(true);
            }
            else
            {
                updateEmptyState();
            }
            BaseActivity.hideKeyboard(activity, searchInput);
        }
    }

    /**
     * Shows the progress icon turning endlessly around its centre, one full turn every 2000 ms, or
     * stops the animation and hides the icon.
     */
    public void showSearchProgress(boolean show)
    {
        if (searchProgressIcon == null)
        {
            return;
        }
        if (show)
        {
            Animation spin = new RotateAnimation(
                    0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(2000);
            spin.setRepeatCount(Animation.INFINITE);
            searchProgressIcon.setAnimation(spin);
            searchProgressIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            searchProgressIcon.clearAnimation();
            searchProgressIcon.setVisibility(View.GONE);
        }
    }

    public void openSearch()
    {
        setSearchMode(true);
    }

    /**
     * Starts or updates a text search from the input field. Empty text cancels any search, reloads
     * the full list if one was running, and refreshes the navigation. Otherwise the shown list is
     * cleared and the loader is created on first use or given the new query. Its request id
     * becomes pendingSearchId, so only its pages are accepted.
     */
    public void runSearch()
    {
        String text = null;
        if (searchInput != null)
        {
            Editable editable = searchInput.getEditableText();
            if (editable != null)
            {
                text = editable.toString();
            }
        }
        if (text == null || text.length() == 0)
        {
            boolean stopped = cancelSearch(false);
            if (stopped)
            {
                reloadMarks(true);
            }
            updateNavButtons();
            return;
        }
        // broadcast true empties the shown list, so pages merged in handleMessage build on the new
        // query only.
        cancelSearch(true);
        if (searchTask == null)
        {
            // Base query with all four bounds at -1 and the same final flag as the full reload. It
            // is handed to the loader together with the typed text, and 10 and -1 pass to
            // MarkLoader unchanged.
            String cat = DbQueries.MarkQueryBuilder.buildMarkQuery(-1, -1, -1, -1, true);

            searchTask = new MarkLoader(text, cat, "MRK_TEXT", activity.getOwnerKey(), 10, -1, new CursorMapper()
            {
                @Override
                public Object map(Cursor cursor)
                {
                    // Column positions match those read by both load tasks. Columns 0 and 1 feed
                    // the last two SearchItem arguments, 2 the id, 4 and 5 the category, 7 and 8
                    // the times, 10 the order, 11 the style, 12 the reminder time, 13 the text and
                    // 14 the tag. Changing buildMarkQuery's columns means changing all three
                    // readers.
                    if (cursor != null)
                    {
                        int id = cursor.getInt(0);
                        int ownerId = cursor.getInt(1);
                        int incId = cursor.getInt(2);
                        int startTime = cursor.getInt(7);
                        int categoryId = cursor.getInt(4);
                        int categoryType = cursor.getInt(5);
                        int endTime = cursor.getInt(8);
                        int orderValue = cursor.getInt(10);
                        int flagStyle = cursor.getInt(11);
                        int spareDate = cursor.getInt(12);
                        String textValue = cursor.getString(13);
                        int spareTag = cursor.getInt(14);

                        Element category = ElementFactory.create(categoryType, categoryId);
                        return new SearchItem(category, incId, textValue, flagStyle, spareDate, orderValue, startTime, endTime, -1, spareTag, false, false, id, ownerId);
                    }
                    return null;
                }
            });
        }
        else
        {
            searchTask.updateQuery(text);
        }
        // The request id is read after either branch, so it always matches the query just
        // submitted.
        pendingSearchId = searchTask.getRequestId();
        showSearchProgress(true);
    }

    /**
     * Incremental refresh. It starts from a copy of the shown marks and the saved high-water ids,
     * reads only the rows the query returns for those ids, and appends, updates or removes items
     * before sorting and recomputing the counts. The result replaces the screen list in
     * onPostExecute.
     */
    public static class ChangedMarksTask extends BaseTask
    {
        private MarksListScreen screen;
        private int savedId = -1;
        private int savedMarkId = -1;
        private int statusFilter;
        private int filterMode;
        private ArrayList<SearchItem> loadedMarks = new ArrayList<>();
        private String statusIds;
        private String filterIds;
        private int cancelFlag;
        private String logTag = null;

        /**
         * The snapshot is taken on the calling thread. The new list shares its SearchItem objects
         * with screen.marks, so the field updates in doInBackground change those same objects.
         */
        public ChangedMarksTask(MarksListScreen listScreen)
        {
            screen = listScreen;

            savedId = screen.savedSelectedId;
            savedMarkId = screen.savedSelectedMarkId;
            statusFilter = screen.statusFilter;
            filterMode = screen.filterMode;
            loadedMarks.addAll(screen.marks);
            if (screen != null && screen.activity != null)
            {
                logTag = screen.activity.getTaskKey();
            }
        }

        /**
         * Drops everything gathered in the run. A cancelled run therefore hands an empty list and
         * -1 ids to the screen.
         */
        private void clearResults()
        {
            savedId = -1;
            savedMarkId = -1;
            loadedMarks.clear();
        }

        /**
         * Builds the status count string: a leading 0, then every positive value from column 0 of
         * the status query, stopping early when cancelled. The list goes to buildFilterParams.
         */
        private String buildStatusIds()
        {
            ArrayList<Integer> statusIds = new ArrayList<>();
            statusIds.add(0);

            Cursor cursor = null;
            try
            {
                cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildStatusQuery());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    while (true)
                    {
                        if (cancelFlag > 0)
                        {
                            break;
                        }
                        int statusId = cursor.getInt(0);
                        if (statusId > 0)
                        {
                            statusIds.add(statusId);
                        }

                        if (!cursor.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            return MarkListPanel.buildFilterParams(statusIds);
        }

        // 1 = reminder set, 2 = reminder due
        private String buildFilterIds()
        {
            // Starts with 0, then adds one or two entries per row. Example with now = 1000: a
            // reminder at 900 adds 2. One at 1500 adds 1, and adds another 2 when column 0 lies
            // between 1 and 1000. Rows without a reminder add nothing.
            ArrayList<Integer> filterIds = new ArrayList<>();
            filterIds.add(0);

            Cursor cursor1 = null;
            try
            {
                cursor1 = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildFilterQuery());
                if (cursor1 != null && cursor1.getCount() > 0 && cursor1.moveToFirst())
                {
                    while (true)
                    {
                        if (cancelFlag > 0)
                        {
                            break;
                        }
                        int incrementId = cursor1.getInt(0);
                        int spareDate = cursor1.getInt(1);

                        if (spareDate > 0)
                        {
                            // now is taken again for each row in whole seconds, the same unit as
                            // the reminder values.
                            int now = (int) (System.currentTimeMillis() / 1000L);
                            if (spareDate <= now)
                            {
                                filterIds.add(2);
                            }
                            else
                            {
                                filterIds.add(1);

                                if (incrementId > 0 && incrementId <= now)
                                {
                                    filterIds.add(2);
                                }
                            }
                        }

                        if (!cursor1.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor1 != null)
                {
                    cursor1.close();
                }
            }

            return MarkListPanel.buildAlarmFilter(filterIds);
        }

        /**
         * Copies the high-water ids back, so the next incremental run starts after this one.
         */
        private void applySelection()
        {
            if (screen == null)
            {
                return;
            }
            screen.savedSelectedId = savedId;
            screen.savedSelectedMarkId = savedMarkId;
        }

        /**
         * Work is done and results are delivered only while a screen exists and its activity is
         * still valid.
         */
        @Override
        public boolean isReady()
        {
            return (screen != null && BaseActivity.isActivityValid(screen.activity));
        }

        /**
         * Runs off the UI thread. Each cancelFlag check abandons the work and leaves onPostExecute
         * to clear the results.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isReady())
            {
                return null;
            }
            if (cancelFlag > 0)
            {
                return null;
            }

            int maxId = -1;
            int maxMarkId = -1;
            Cursor cursor = null;
            try
            {
                // The query is bounded by the saved ids and the current filters, with false as the
                // last flag, unlike the full reload.
                cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildMarkQuery(savedId, savedMarkId, statusFilter, filterMode, false));
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    while (true)
                    {
                        if (cancelFlag > 0)
                        {
                            return null;
                        }
                        int lastUid = cursor.getInt(0);
                        int lastInc = cursor.getInt(1);
                        int catType = cursor.getInt(5);
                        int catId = cursor.getInt(4);

                        int incrementId = cursor.getInt(2);
                        int startDate = cursor.getInt(7);
                        int endDate = cursor.getInt(8);
                        int markOrder = cursor.getInt(10);
                        int markStyle = cursor.getInt(11);
                        int spareDate = cursor.getInt(12);
                        String text = cursor.getString(13);
                        int spareId = cursor.getInt(14);

                        // Maxima are tracked so that savedId (largest column 8) and savedMarkId
                        // (largest id) can advance after the loop.
                        if (endDate > maxId)
                        {
                            maxId = endDate;
                        }
                        if (incrementId > maxMarkId)
                        {
                            maxMarkId = incrementId;
                        }

                        // Marks newer than the last loaded one are added, older ones are updated in place
                        boolean mustAdd = (incrementId > savedMarkId);
                        if (cancelFlag > 0)
                        {
                            return null;
                        }
                        // Example with savedMarkId 40: a row with id 42 is appended, and a row
                        // with id 17 updates item 17 in place. The update becomes a removal when
                        // the row's order is -1 or lower.
                        if (mustAdd)
                        {
                            Element category = ElementFactory.create(catType, catId);
                            SearchItem si = new SearchItem(category, incrementId, text, markStyle, spareDate, markOrder, startDate, endDate, -1, spareId, false, false, lastUid, lastInc);
                            loadedMarks.add(si);
                        }
                        else
                        {
                            SearchItem si = findMarkById(incrementId);
                            if (cancelFlag > 0)
                            {
                                return null;
                            }
                            if (si != null)
                            {
                                if (markOrder <= -1)
                                {
                                    loadedMarks.remove(si);
                                }
                                else
                                {
                                    si.startTime = startDate;
                                    si.endTime = endDate;
                                    si.sortOrder = markOrder;
                                    si.flagStyle = markStyle;
                                    si.reminderAt = spareDate;
                                    si.text = text;
                                    si.categoryId = spareId;
                                }
                            }
                            else
                            {
                                // An update for an item missing from the copy is only logged, and
                                // the row is otherwise ignored.
                                AppLog.logError("ALLMARKS", "!!! not found changed mark with id=" + String.valueOf(incrementId));
                            }
                        }

                        if (!cursor.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            if (cancelFlag > 0)
            {
                return null;
            }
            // The ids only move forward. A run that returns fewer rows never lowers them.
            if (maxMarkId > savedMarkId)
            {
                savedMarkId = maxMarkId;
            }
            if (cancelFlag > 0)
            {
                return null;
            }
            if (maxId > savedId)
            {
                savedId = maxId;
            }
            if (cancelFlag > 0)
            {
                return null;
            }
            // Sorting uses the comparator shared with search results, so both paths produce the
            // same order.
            Collections.sort(loadedMarks, new MarkListPanel.MarkComparator());
            if (cancelFlag > 0)
            {
                return null;
            }
            statusIds = buildStatusIds();
            filterIds = buildFilterIds();

            return null;
        }

        /**
         * On the UI thread: clears the results if cancelled, applies them only while the activity
         * is valid, and in every case unregisters the key that onPreExecute registered.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                if (cancelFlag > 0)
                {
                    clearResults();
                }
                if (!isReady())
                {
                    return;
                }
                applySelection();
                // The screen list is refilled in place, so the adapter keeps the same list object.
                screen.marks.clear();
                screen.marks.addAll(loadedMarks);
                if (screen.marksAdapter != null)
                {
                    screen.marksAdapter.notifyDataSetChanged();
                }
                screen.updateEmptyState();
                screen.applyCounts(statusIds, filterIds);
            }
            finally
            {
                ListenerRegistry.unregisterKey(logTag);
            }
        }

        /**
         * Linear search of the copy by item.type. A negative id, cancellation or no match gives
         * null.
         */
        public SearchItem findMarkById(int findId)
        {
            if (cancelFlag > 0)
            {
                return null;
            }
            if (findId < 0)
            {
                return null;
            }
            for (int i = 0; i < loadedMarks.size(); ++i)
            {
                if (cancelFlag > 0)
                {
                    return null;
                }
                SearchItem item = loadedMarks.get(i);
                if (item == null)
                {
                    continue;
                }
                if (item.type == findId)
                {
                    return item;
                }
            }
            return null;
        }

        /**
         * Resets cancelFlag and registers the activity's task key, which onPostExecute always
         * releases.
         */
        @Override
        protected void onPreExecute()
        {
            cancelFlag = 0;
            ListenerRegistry.registerKey(logTag);
            AppLog.logInfo("AORC", this.toString() + " onPreExecute");
        }
    }

    /**
     * Full reload. It ignores the saved ids, reads every mark that fits the current filters,
     * recomputes both high-water ids from scratch and replaces the screen list.
     */
    public static class MarksReloadTask extends BaseTask
    {
        private MarksListScreen screen;
        private int savedId = -1;
        private int savedMarkId = -1;
        private int statusFilter;
        private int filterMode;
        private ArrayList<SearchItem> loadedMarks = new ArrayList<>();
        private String statusIds;
        private String filterIds;
        private boolean scrollAfter;
        private int targetMarkId;
        private int cancelFlag;
        private String logTag = null;

        /**
         * Only the ids and filters are copied here, and the list is built anew in doInBackground.
         * scrollAfter decides whether the adapter is notified and the target mark scrolled to.
         */
        public MarksReloadTask(MarksListScreen listScreen, boolean scrollAfter, int targetMarkId)
        {
            screen = listScreen;

            savedId = screen.savedSelectedId;
            savedMarkId = screen.savedSelectedMarkId;
            statusFilter = screen.statusFilter;
            filterMode = screen.filterMode;
            this.scrollAfter = scrollAfter;
            this.targetMarkId = targetMarkId;
            if (screen != null && screen.activity != null)
            {
                logTag = screen.activity.getTaskKey();
            }
        }

        private void clearResults()
        {
            savedId = -1;
            savedMarkId = -1;
            loadedMarks.clear();
        }

        private String buildStatusIds()
        {
            ArrayList<Integer> statusIds = new ArrayList<>();
            statusIds.add(0);

            Cursor cursor = null;
            try
            {
                cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildStatusQuery());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    while (true)
                    {
                        if (cancelFlag > 0)
                        {
                            break;
                        }
                        int statusId = cursor.getInt(0);
                        if (statusId > 0)
                        {
                            statusIds.add(statusId);
                        }

                        if (!cursor.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            return MarkListPanel.buildFilterParams(statusIds);
        }

        // 1 = reminder set, 2 = reminder due
        private String buildFilterIds()
        {
            ArrayList<Integer> filterIds = new ArrayList<>();
            filterIds.add(0);

            Cursor cursor1 = null;
            try
            {
                cursor1 = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildFilterQuery());
                if (cursor1 != null && cursor1.getCount() > 0 && cursor1.moveToFirst())
                {
                    while (true)
                    {
                        if (cancelFlag > 0)
                        {
                            break;
                        }
                        int incrementId = cursor1.getInt(0);
                        int spareDate = cursor1.getInt(1);

                        if (spareDate > 0)
                        {
                            int now = (int) (System.currentTimeMillis() / 1000L);
                            if (spareDate <= now)
                            {
                                filterIds.add(2);
                            }
                            else
                            {
                                filterIds.add(1);

                                if (incrementId > 0 && incrementId <= now)
                                {
                                    filterIds.add(2);
                                }
                            }
                        }

                        if (!cursor1.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor1 != null)
                {
                    cursor1.close();
                }
            }

            return MarkListPanel.buildAlarmFilter(filterIds);
        }

        private void applySelection()
        {
            if (screen == null)
            {
                return;
            }
            screen.savedSelectedId = savedId;
            screen.savedSelectedMarkId = savedMarkId;
        }

        @Override
        public boolean isReady()
        {
            return (screen != null && BaseActivity.isActivityValid(screen.activity));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isReady())
            {
                return null;
            }
            if (cancelFlag > 0)
            {
                return null;
            }
            // Starting from an empty list and -1 makes the ids reflect only the rows read in this
            // run. For example, rows with ids 5, 9 and 7 leave savedMarkId at 9.
            loadedMarks.clear();
            savedId = -1;
            savedMarkId = -1;

            Cursor cursor = null;
            try
            {
                // Bounds of -1 return the whole filtered set rather than only newer rows.
                cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildMarkQuery(-1, -1, statusFilter, filterMode, true));

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    while (true)
                    {
                        if (cancelFlag > 0)
                        {
                            return null;
                        }
                        int id = cursor.getInt(0);
                        int uid = cursor.getInt(1);
                        int catType = cursor.getInt(5);
                        int catId = cursor.getInt(4);

                        int incrementId = cursor.getInt(2);
                        int startDate = cursor.getInt(7);
                        int endDate = cursor.getInt(8);
                        int markOrder = cursor.getInt(10);
                        int markStyle = cursor.getInt(11);
                        int spareDate = cursor.getInt(12);
                        String text = cursor.getString(13);
                        int spareId = cursor.getInt(14);

                        if (endDate > savedId)
                        {
                            savedId = endDate;
                        }
                        if (incrementId > savedMarkId)
                        {
                            savedMarkId = incrementId;
                        }

                        Element category = ElementFactory.create(catType, catId);
                        SearchItem si = new SearchItem(category, incrementId, text, markStyle, spareDate, markOrder, startDate, endDate, -1, spareId, false, false, id, uid);
                        loadedMarks.add(si);

                        if (!cursor.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            if (cancelFlag > 0)
            {
                return null;
            }

            Collections.sort(loadedMarks, new MarkListPanel.MarkComparator());

            if (cancelFlag > 0)
            {
                return null;
            }

            statusIds = buildStatusIds();
            filterIds = buildFilterIds();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                if (cancelFlag > 0)
                {
                    clearResults();
                }
                if (!isReady())
                {
                    return;
                }
                applySelection();
                // Only the scrolling branch notifies the adapter and scrolls. The other branch
                // refills marks and updates the empty state and counts without notifying the
                // adapter.
                if (scrollAfter)
                {
                    screen.marks.clear();
                    screen.marks.addAll(loadedMarks);
                    if (screen.marksAdapter != null)
                    {
                        screen.marksAdapter.notifyDataSetChanged();
                    }
                    screen.updateEmptyState();
                    screen.applyCounts(statusIds, filterIds);
                    // The scroll comes after the adapter has the new rows, so the index found in
                    // marks matches the list view.
                    screen.scrollToMark(targetMarkId);
                }
                else
                {
                    screen.marks.clear();
                    screen.marks.addAll(loadedMarks);
                    screen.updateEmptyState();
                    screen.applyCounts(statusIds, filterIds);
                }
            }
            finally
            {
                ListenerRegistry.unregisterKey(logTag);
            }
        }

        @Override
        protected void onPreExecute()
        {
            cancelFlag = 0;
            ListenerRegistry.registerKey(logTag);
            AppLog.logInfo("AORC", this.toString() + " onPreExecute");
        }
    }

    /**
     * Recomputes only the two spinner count strings, the same way the load tasks do but with no
     * cancellation checks. It registers the task object itself with ListenerRegistry rather than a
     * key.
     */
    public static class FilterCountTask extends BaseTask
    {
        private MarksListScreen screen;
        private String statusIds;
        private String filterIds;

        public FilterCountTask(MarksListScreen listScreen)
        {
            screen = listScreen;
        }

        /**
         * Same shape as the load tasks' status builder: a leading 0, then every positive column-0
         * value, read to the end of the cursor.
         */
        private String buildStatusIds()
        {
            ArrayList<Integer> statusIds = new ArrayList<>();
            statusIds.add(0);

            Cursor cursor = null;
            try
            {
                cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildStatusQuery());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    while (true)
                    {
                        int statusId = cursor.getInt(0);
                        if (statusId > 0)
                        {
                            statusIds.add(statusId);
                        }

                        if (!cursor.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            return MarkListPanel.buildFilterParams(statusIds);
        }

        // 1 = reminder set, 2 = reminder due
        private String buildFilterIds()
        {
            // The same reminder rules as in the load tasks. Every row is read, because this task
            // has no cancel flag.
            ArrayList<Integer> filterIds = new ArrayList<>();
            filterIds.add(0);
            Cursor cursor1 = null;
            try
            {
                cursor1 = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.buildFilterQuery());
                if (cursor1 != null && cursor1.getCount() > 0 && cursor1.moveToFirst())
                {
                    while (true)
                    {
                        int incrementId = cursor1.getInt(0);
                        int spareDate = cursor1.getInt(1);

                        if (spareDate > 0)
                        {
                            int now = (int) (System.currentTimeMillis() / 1000L);
                            if (spareDate <= now)
                            {
                                filterIds.add(2);
                            }
                            else
                            {
                                filterIds.add(1);
                                if (incrementId > 0 && incrementId <= now)
                                {
                                    filterIds.add(2);
                                }
                            }
                        }

                        if (!cursor1.moveToNext())
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                if (cursor1 != null)
                {
                    cursor1.close();
                }
            }

            return MarkListPanel.buildAlarmFilter(filterIds);
        }

        @Override
        public boolean isReady()
        {
            return (screen != null && BaseActivity.isActivityValid(screen.activity));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Without a valid activity nothing is queried, and both strings stay null, which
            // applyCounts treats as no change.
            if (!isReady())
            {
                return null;
            }

            statusIds = buildStatusIds();
            filterIds = buildFilterIds();

            return null;
        }

        /**
         * Counts are applied only while the activity is valid. Unregistering happens in every
         * case, pairing with onPreExecute.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                if (isReady())
                {
                    screen.applyCounts(statusIds, filterIds);
                }
            }
            finally
            {
                ListenerRegistry.unregister(this);
            }
        }

        @Override
        protected void onPreExecute()
        {
            ListenerRegistry.register(this);
        }
    }
}
