/*
 * Shows notes grouped by desktop: it loads the desktop elements, builds one tab per desktop and
 * pages the selected desktop's notes through a ViewPager2 with a row of indicator dots under it.
 * bind stores the views and runs setupPager, so it has to come before handleMessage, refresh or
 * onConfigurationChanged, all of which use those views and the notes list. Tab clicks, incoming
 * messages and refresh go through refreshDesktops and reloadNotes, which refill the shared notes
 * list; showPage then rebuilds the pages from that list with PageBuilder. Tapping a note opens a
 * colour popup that recolours or deletes it, and tapping an empty slot creates a note at that
 * slot's sector, row and column. Tabs come either from the custom TabBar or from a framework
 * TabHost, chosen by useTabsController, which is set to true and not reassigned anywhere in the
 * class.
 */
package app.contacts;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.adapter.Note;
import app.adapter.NoteListAdapter;
import app.adapter.PageBuilder;
import app.adapter.SectorNoteAdapter;

import app.apps.NoteRepository;

import app.model.Element;
import app.model.ElementFactory;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;

import app.session.ContactInfo;
import app.session.ImageBuffer;
import app.session.MessageCodes;
import app.session.NetClient;

import app.text.TextUtils2;

import app.ui.ImageUtils;
import app.ui.ListViewStyler;
import app.ui.AppLog;
import app.ui.JobQueue;
import app.ui.TextScaler;

import app.listeners.ElementSelectListener;
import app.tabs.SizeProvider;
import app.tabs.TabIndicatorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Keeps the view references, the desktop list and the notes list as mutable state shared by all
 * methods; the note reload and the pager refresh hand their work to BaseActivity.runOnActivity
 * instead of touching the views at once.
 */
public class NotesDesktopController {

    private BaseActivity activity;
    private SizeProvider sizeProvider;
    /**
     * Called when a row of the hidden list view is clicked, and also passed into
     * SectorNoteAdapter, so taps inside pages can reach it directly.
     */
    private NoteListener noteListener;
    /**
     * Receives the id of a note newly created from the colour popup, through notifyPosition.
     */
    private PositionListener positionListener;
    /**
     * Called with (null, 7) at the start of every setupPager.
     */
    private ElementSelectListener desktopCallback;

    private TabHost tabHost;
    /**
     * Created lazily by the first rebuildTabs on the TabBar path, then cleared and refilled by
     * later rebuilds instead of being recreated.
     */
    private TabBar tabsController;
    /**
     * This field and the next are used only by the TabBar path; the TabHost path hides both.
     */
    private LinearLayout tabsLayout = null;
    private HorizontalScrollView tabsScrollLayout = null;

    /**
     * Created on the first showPage call; later calls refresh it in place with the new page list.
     */
    private SectorNoteAdapter notePagerAdapter = null;

    private ViewPager2 viewPager;
    private LinearLayout indicatorLayout;

    private ListView listView;
    private NoteListAdapter adapter;
    /**
     * Used only by the TabHost width computation, which switches it between wrap-content and
     * match-parent width.
     */
    private HorizontalScrollView tabScroll;
    private LinearLayout notesContainer;

    /**
     * Filtered and sorted desktops in tab order; the tags list mirrors this list index by index
     * after each rebuildTabs.
     */
    private List<Element> desktops = new ArrayList<Element>();
    /**
     * Null until setupPager runs. After that the same instance is cleared and refilled rather than
     * replaced, because the NoteListAdapter holds it and PageBuilder reads it.
     */
    private List<Note> notes;

    private float lastTouchX = -1.0F;
    private float lastTouchY = -1.0F;

    /**
     * -1 means no explicit page; showPage then falls back to page 0. Tab changes reset it to -1.
     */
    private int selectedPage = -1;
    private int lastTouchIndex = -1;

    private int pendingIndex = -1;
    private int pageCount = 0;

    /**
     * At most one colour popup exists at a time: each showNoteColorPopup dismisses the previous
     * one first, and a colour choice dismisses and clears it.
     */
    PopupWindow popup = null;

    private boolean useTabsController = true;

    /**
     * Bare desktop ids as strings, in desktop order. refreshDesktops checks a requested tag
     * against this list; the TabBar's own tags have the form "id;title" instead.
     */
    private ArrayList<String> tags = new ArrayList<String>();

    /**
     * Only stores collaborators; the views arrive later through bind, which also does the first
     * load.
     */
    public NotesDesktopController(
            BaseActivity activity,
            SizeProvider sizeProvider,
            NoteListener noteListener,
            PositionListener positionListener,
            ElementSelectListener desktopCallback) {
        this.activity = activity;
        this.sizeProvider = sizeProvider;
        this.noteListener = noteListener;
        this.positionListener = positionListener;
        this.desktopCallback = desktopCallback;
    }

    /**
     * Callback for a note picked from the list view or from inside a page.
     */
    public interface NoteListener {
        void onNoteSelected(Note note);
    }

    /**
     * Does nothing when no listener was supplied.
     */
    private void dispatchNoteSelected(Note note) {
        if (noteListener != null) {
            noteListener.onNoteSelected(note);
        }
    }

    /**
     * Callback that receives the id of a note just created from the colour popup.
     */
    public interface PositionListener {
        void onNoteIdSelected(int noteId);
    }

    /**
     * Clears the given list and refills it in place from the factory for type -11, removes every
     * element whose isStateDefault is true, then sorts what remains with
     * Element.byLevelComparator. Callers pass either the desktops field or a scratch list that is
     * compared against it.
     */
    private void loadDesktops(List<Element> aDesktops) {
        aDesktops.clear();
        ElementFactory.forType(-11).fillList(aDesktops);
        if (aDesktops.size() > 0) {
            int i = 0;
            // The index does not advance after a removal, because the next element shifts into
            // slot i. Example: [A(default), B, C(default)] removes A at i=0, keeps B and moves to
            // i=1, removes C, and ends as [B].
            while (i < aDesktops.size()) {
                Element desktop = aDesktops.get(i);
                if (desktop.isStateDefault()) {
                    AppLog.logWarning("NOTEDESK", String.format("fillDesktops %s deleted => remove", desktop.toString()));
                    aDesktops.remove(desktop);
                    continue;
                }
                i++;
            }
        }
        // Sorting comes after filtering, so tab order follows the comparator over the surviving
        // desktops only.
        Collections.sort(aDesktops, Element.byLevelComparator());
    }

    /**
     * Page items last built by PageBuilder from notes; showPage also synchronizes on this field
     * while replacing it.
     */
    private ArrayList<PageBuilder.PageItem> pages = new ArrayList<PageBuilder.PageItem>();

    /**
     * Returns null for a missing link or one in the default state; otherwise copies the id,
     * colour, raw string and all four position fields (posI through posL) into a new Note.
     */
    private Note createNoteItem(Element.LinkElement lnk) {
        Note note = null;
        if (lnk != null) {
            if (!lnk.isStateDefault()) {
                note = new Note(lnk.getId(), lnk.color, lnk.rawString, lnk.posI);
                note.posJ = lnk.posJ;
                note.posK = lnk.posK;
                note.posL = lnk.posL;
            }
        }
        return note;
    }

    /**
     * Linear scan of the current notes list that returns the first note with a matching id, or
     * null. It serves the sector adapter's provider and the delete completion, so a note from
     * another desktop is not found.
     */
    private Note findNoteById(int noteId) {
        Note result = null;
        for (Note note : notes) {
            if (note.id == noteId) {
                result = note;
                break;
            }
        }
        return result;
    }

    /**
     * String form of the selected desktop's id. It is parsed with a default wherever a number is
     * needed: -1 when loading notes, 0 when creating one.
     */
    private String currentDesktopId = "";

    /**
     * Parses the desktop id and returns an empty list when the result is negative. Otherwise it
     * fetches the desktop element, walks its parent links and turns each LinkElement that is not
     * in the default state into a Note. It returns a new list on each call, and callers copy it
     * into notes.
     */
    private List<Note> loadNotesOfDesktop(String desktopId) {
        List<Note> elemList = new ArrayList<Note>();
        int parentId = TextUtils2.parseIntOrDefault(desktopId, -1);
        if (parentId >= 0) {
            AppLog.logInfo("NOTESACT", ">getNotesOfDesktop for id=" + desktopId + " start");
            Element parent = ElementFactory.getElement(parentId, -11);
            List<Element> list = ((Element.NoteElement) parent).getParentLinks().getItems();
            for (Element elem : list) {
                if (elem instanceof Element.LinkElement) {
                    Element.LinkElement link = (Element.LinkElement) elem;
                    if (!link.isStateDefault()) {
                        Note note = createNoteItem(link);
                        if (note != null) {
                            AppLog.logInfo(
                                    "NOTESACT",
                                    String.format("  note id=%d caption=%s position: sector=%d,row=%d,column=%d",
                                            link.getId(), link.getTitle(), link.posJ, link.posK, link.posL));
                            elemList.add(note);
                        }
                    }
                }
            }
            AppLog.logInfo("NOTESACT", ">getNotesOfDesktop for id=" + desktopId + " end");
        }
        return elemList;
    }

    /**
     * Does the full first load: it notifies the desktop callback, refreshes the repository and
     * clears the PageBuilder cache so pages are built from fresh data, then loads the desktops and
     * the first desktop's notes. After that it wires the list view, builds the tabs, registers the
     * page callback and shows page 0. notes must exist before the NoteListAdapter is created from
     * it.
     */
    private void setupPager() {
        notifyStateChanged();

        NoteRepository.refreshAll();
        PageBuilder.clearCache();

        loadDesktops(desktops);

        notes = new ArrayList<Note>();

        // With no desktops the notes list stays empty and currentDesktopId keeps its earlier
        // value.
        if (desktops.size() != 0) {
            currentDesktopId = String.valueOf(desktops.get(0).getId());
            notes.addAll(loadNotesOfDesktop(currentDesktopId));
        }

        adapter = new NoteListAdapter(activity, notes);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        ListViewStyler.apply(listView, activity, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Note note = (Note) adapter.getItem(position);
                dispatchNoteSelected(note);
            }
        });
        // The list view is set up but hidden; notes appear through the pager instead.
        listView.setVisibility(View.GONE);

        rebuildTabs();

        notesContainer.setVisibility(View.VISIBLE);
        // Each selected page goes through showPage, which rebuilds the pages and updates the dots,
        // so swiping refreshes page content as well as the indicator.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                showPage(position);
                updateIndicators();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // On this first call notePagerAdapter is still null, so showPage creates the adapter and
        // attaches it to the pager.
        showPage(0);
    }

    /**
     * Normalises the request: a negative page, or no adapter yet, sets selectedPage to -1 and the
     * target page to 0. Example: the first showPage(3) call, before any adapter exists, still
     * shows page 0. Every call rebuilds pages from notes; the first creates the adapter and sets
     * the pager directly, and later calls post a refresh through runOnActivity.
     */
    private void showPage(int page) {
        selectedPage = page;
        if (page < 0 || notePagerAdapter == null) {
            selectedPage = -1;
        }
        int p = selectedPage;
        if (p < 0) p = 0;

        final int targetPage = p;

        if (pages == null) return;

        synchronized (pages) {

            // PageBuilder.build runs on each call, so edits to notes show up after any showPage.
            pages = PageBuilder.build(notes);
            if (notePagerAdapter == null) {
                // The adapter routes a note tap to the colour popup and resolves note ids through
                // findNoteById against the current notes list.
                notePagerAdapter = new SectorNoteAdapter(pages, activity, new SectorNoteAdapter.NoteClickListener() {
                    @Override
                    public void onNoteClick(View v, Note note) {
                        showNoteColorPopup(v, note);
                    }
                }, new SectorNoteAdapter.SectorProvider() {
                    @Override
                    public Note getNote(int id) {
                        return findNoteById(id);
                    }
                }, noteListener);
                viewPager.setAdapter(notePagerAdapter);
                viewPager.setCurrentItem(p);
                updateIndicators();
            } else {
                BaseActivity.runOnActivity(
                        activity,
                        new Runnable() {
                            @Override
                            public void run() {
                                // The runnable runs after this method returns, so the fields are
                                // checked again at that point.
                                if (viewPager == null || pages == null || notePagerAdapter == null) return;
                                notePagerAdapter.refresh(pages, viewPager);
                                viewPager.setCurrentItem(targetPage);
                                updateIndicators();
                            }
                        });
            }
        }
    }

    /**
     * Returns early when the activity is not active or any needed view is missing. It grows or
     * shrinks the child ImageViews to match the adapter's page count, then gives each one the
     * selected or default dot drawable, sized to the drawable's minimum size plus a 4dp padding on
     * each side.
     */
    private void updateIndicators() {
        if(!BaseActivity.isActive(activity)) return;
        if (indicatorLayout == null || notePagerAdapter == null || viewPager == null) return;
        int childCount = indicatorLayout.getChildCount();
        int itemsCount = notePagerAdapter.getPageCount();
        int position = viewPager.getCurrentItem();

        indicatorLayout.setGravity(Gravity.CENTER_VERTICAL);
        indicatorLayout.setBackgroundResource(R.drawable.rounded_corner);

        int padding = TextScaler.dpToPx((float)4, activity);

        // New indicator views are added at the end; extra ones are removed from the end, and the
        // childCount > 0 guard stops removal at an empty layout.
        if (childCount < itemsCount) {
            for (int i=childCount;i<itemsCount;i++) {
                ImageView img = new ImageView(activity);
                img.setPadding(padding,padding,padding,padding);
                indicatorLayout.addView(img);
            }
        } else {
            while (childCount > itemsCount && childCount > 0) {
                indicatorLayout.removeViewAt(childCount-1);
                childCount--;
            }
        }

        int hmax = 0;

        for (int i=0;i<itemsCount;i++) {
            int imgId = (i == position) ? R.drawable.pager_indicator_selected : R.drawable.pager_indicator_default;
            Drawable d = ImageUtils.loadDrawable(activity, imgId);
            int needHeight = d.getMinimumHeight();

            if (needHeight > hmax) {
                hmax = needHeight;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Example: a 12x12 px drawable with dpToPx(4) returning 8 gives an indicator view of
            // 12 + 16 = 28 px in each direction.
            lp.width = d.getMinimumWidth() + padding * 2;
            lp.height = d.getMinimumHeight() + padding * 2;

            ImageView img = (ImageView) indicatorLayout.getChildAt(i);
            img.setLayoutParams(lp);
            // A fresh mutated drawable is made from the shared constant state, so changes to one
            // indicator's drawable state do not spread to the others that use the same resource.
            Drawable d2 = d.getConstantState().newDrawable().mutate();
            img.setImageDrawable(d2);
            img.requestLayout();
            img.invalidate();
        }
    }

    /**
     * On the TabBar path this only calls layoutTabs. On the TabHost path it measures each tab's
     * wanted width, and when all tabs fit on screen it spreads the screen width across them as
     * layout weights. Otherwise the weights equal the measured widths and the scroll view wraps
     * its content.
     */
    private void invalidateTabsWidth() {
        AppLog.logInfo("ONRC", ">tabs:oldnotes");
        if (useTabsController) {
            if (tabsController != null) {
                tabsController.layoutTabs();
            } else {
                AppLog.logError("ONRC", "oldnotes invalidateTabsWidth !!! no tabsController !!!");
            }
        } else {
            if (tabHost != null) {
                int xcount = desktops.size();
                ArrayList<Integer> sizes = new ArrayList<>();
                int max = 0;
                int sum = 0;
                for (int i = 0; i < xcount; i++) {
                    View tab = tabHost.getTabWidget().getChildAt(i);
                    int s = 0;
                    if (tab != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                        tab.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        s = tab.getMeasuredWidth();
                        if (s > max) {
                            max = s;
                        }
                        sum += s;
                    }
                    AppLog.logInfo("ONRC", String.format(">tabs:oldnotes %d need %d", i, s));
                    sizes.add(s);
                }
                Point ssize = getScreenSize();
                int sw = ssize.x;
                AppLog.logInfo("ONRC", String.format(">tabs:oldnotes max -> %d", max));
                AppLog.logInfo("ONRC", String.format(">tabs:oldnotes screen - %d", sw));
                AppLog.logInfo("ONRC", String.format(">tabs:oldnotes total - %d", sum));
                // full means the tabs together are wider than the screen; the scrollbar fading is
                // then turned off, so the bar stays visible.
                boolean full = sum > sw;
                tabScroll.setScrollbarFadingEnabled(!full);
                // sum > 0 implies at least one measured tab, so the division by xcount below never
                // divides by zero.
                if (sum > 0 && sw > 0 && !full) {
                    int fs = sw;
                    // Each tab gets an equal share when that share fits the widest tab; otherwise
                    // widths are scaled by sw / sum. Example: sw=1080 with tabs 200, 300, 250
                    // gives 360 each; sw=700 with tabs 100 and 400 gives 140 and 560, since the
                    // equal share 350 is under 400.
                    int xs = sw / xcount;
                    AppLog.logInfo("ONRC", String.format(">tabs:oldnotes avwidth -> %d", xs));
                    boolean isOut = xs < max;
                    int xsv = 0;
                    for (int i = 0; i < xcount; i++) {
                        int rsize = sizes.get(i);
                        // The float result is truncated, so the sizes can add up to a few pixels
                        // less than sw; the remainder step below adds them back.
                        rsize = (int) (isOut ? ((float) rsize * (float) fs / (float) sum) : xs);
                        xsv += rsize;
                        sizes.set(i, rsize);
                    }
                    int left = sw - xsv;
                    if (left > 0) {
                        // The leftover is split evenly, and the first ls tabs get one extra pixel.
                        // Example: sw=1000 with three tabs of 333 leaves 1, so sp=0, ls=1, and the
                        // first tab becomes 334.
                        int sp = left / xcount;
                        int ls = left - (sp * xcount);
                        AppLog.logInfo("ONRC", String.format(">tabs:oldnotes left sp=%d one=%d l=%d", left, sp, ls));
                        for (int i = 0; i < xcount; i++) {
                            int rsize = sizes.get(i);
                            rsize += sp;
                            if (ls > 0) {
                                rsize++;
                                ls--;
                            }
                            AppLog.logInfo("ONRC", String.format(">tabs:oldnotes %d w -> %d", i, rsize));
                            sizes.set(i, rsize);
                        }
                    }
                }
                int wsum = 0;
                for (int i = 0; i < xcount; i++) {
                    View tab = tabHost.getTabWidget().getChildAt(i);
                    if (tab == null) {
                        continue;
                    }
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                    int weight = sizes.get(i);
                    // The pixel sizes become layout weights, and the weight sum is set to their
                    // total, so each tab's share of the width matches its computed size.
                    layoutParams.weight = weight;
                    wsum += weight;
                    AppLog.logInfo("ONRC", String.format(">tabs:oldnotes %d w f -> %d", i, weight));
                    tab.setLayoutParams(layoutParams);
                }
                tabHost.getTabWidget().setWeightSum(wsum);

                ViewGroup.LayoutParams layoutParams = tabScroll.getLayoutParams();
                // A wrap-content scroll view can scroll tabs wider than the screen; match-parent
                // lets the weighted tabs fill it.
                layoutParams.width = full ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
                tabScroll.setLayoutParams(layoutParams);
            } else {
                AppLog.logError("NA", "NotesActivity.invalidateTabsWidth !!! no tab host !!!");
            }
        }
    }

    /**
     * Posts the reload to the activity. It refills notes in place, notifies the list adapter and
     * picks a page: the pager's current page when the selected tab belongs to this desktop,
     * otherwise 0. Then it calls showPage to rebuild the pages and updates the dots.
     */
    private void reloadNotes(final String desktopId) {
        BaseActivity.runOnActivity(
                activity,
                new Runnable() {
                    @Override
                    public void run() {
                        notes.clear();
                        List<Note> list = loadNotesOfDesktop(desktopId);
                        notes.addAll(list);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // keep the current page only if the selected tab still belongs to this desktop
                        String selTag = tabsController.getSelectedTag();
                        int needPage = 0;
                        // The trailing ";" stops prefix collisions. Example: for desktopId "12",
                        // the tag "12;Work" keeps the current page, while "121;Other" does not
                        // match and page 0 is used.
                        if (selTag != null && selTag.startsWith(String.format("%s;", desktopId))) {
                            needPage = viewPager.getCurrentItem();
                        }

                        // The bound check uses the adapter's page count before showPage rebuilds
                        // the pages from the refilled notes.
                        if (needPage >= 0 && needPage < notePagerAdapter.getPageCount()) {
                            viewPager.setCurrentItem(needPage);
                        } else {
                            viewPager.setCurrentItem(0);
                        }
                        showPage(viewPager.getCurrentItem());

                        updateIndicators();
                    }
                });
    }

    /**
     * Loads a fresh desktop list into a scratch list and compares it with the current one by size,
     * then by id and title at each index. Only on a difference does it replace desktops, rebuild
     * the tabs and select the requested tag, falling back to the first tab when that tag is gone.
     * With no desktops left it returns before reloading notes; otherwise it always ends by
     * reloading the notes of the given tag.
     */
    private void refreshDesktops(String currentTag) {
        boolean needReload = false;

        // A copy, so the comparison works on a snapshot of desktops as it was before this call.
        List<Element> old = new ArrayList<Element>(desktops);
        List<Element> aDesktops = new ArrayList<Element>();
        loadDesktops(aDesktops);

        if (old.size() != aDesktops.size()) {
            needReload = true;
        } else {
            for (int i = 0; i < old.size(); i++) {
                Element desktop1 = old.get(i);
                Element desktop2 = aDesktops.get(i);
                if (desktop1.getId() != desktop2.getId() || !desktop1.getTitle().equals(desktop2.getTitle())) {
                    needReload = true;
                    break;
                }
            }
        }
        // selectedPage is saved before and restored after the rebuild and tab selection, so it
        // comes out of this method unchanged.
        int savePage = selectedPage;
        if (needReload) {
            desktops.clear();
            desktops.addAll(aDesktops);
            rebuildTabs();
            if (tags.size() == 0) {
                return;
            }
            if (!tags.contains(currentTag)) {
                currentTag = tags.get(0);
            }
            // From here on the tag stands for the desktop id, since tags holds bare ids.
            currentDesktopId = currentTag;
            if (useTabsController) {
                if (tabsController != null) {
                    tabsController.selectTabByTag(currentTag);
                }
            } else {
                tabHost.setCurrentTabByTag(currentTag);
            }
        }
        selectedPage = savePage;

        reloadNotes(currentTag);
    }

    /**
     * Shared static task that refreshes the repository; handleMessage schedules it with a delay of
     * 400 through JobQueue.
     */
    public static Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            NoteRepository.refreshAll();
        }
    };

    /**
     * Clears tags, then builds one tab per desktop on either path. The TabBar path shows its
     * layouts, creates the TabBar once with the tab colours, adds the tabs and selects the first.
     * The TabHost path hides the TabBar views, replaces the tab widget's children with new
     * TabSpecs that all share one content view, styles the titles, sizes the tabs and installs a
     * change listener.
     */
    private void rebuildTabs() {
        tags.clear();

        if (useTabsController) {
            if (tabsLayout != null) {
                tabsLayout.setVisibility(View.VISIBLE);
            }
            if (tabsScrollLayout != null) {
                tabsScrollLayout.setVisibility(View.VISIBLE);
            }
            if (tabsController == null) {
                tabsController = new TabBar();
                int bkgColor = ImageUtils.getColor(activity, R.color.colorTabSelected);
                int indColor = ImageUtils.getColor(activity, R.color.colorPrimary);
                tabsController.init("old_notes_tabs", activity, tabsLayout, tabsScrollLayout, 0, bkgColor, indColor);
            } else {
                tabsController.clearTabs();
            }

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    String tag = (String)v.getTag();
                    if (tag == null) {
                        return;
                    }
                    TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(tag);
                    // The desktop id is the part of the tag before the first ";". The page is
                    // reset to -1 because a different desktop has a different page set.
                    currentDesktopId = scanner.readUntilString(";");
                    selectedPage = -1;
                    reloadNotes(currentDesktopId);
                }
            };

            TabIndicatorFactory tabIndicatorFactory = new TabIndicatorFactory() {
                @Override
                public LinearLayout createIndicator(String tag, boolean isNew) {
                    // Returns null when the tag is missing or the activity is no longer active.
                    if (tag == null) return null;
                    BaseActivity akt = activity;
                    if(!BaseActivity.isActive(akt)) return null;
                    TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(tag);
                    scanner.readUntilString(";");
                    String label = scanner.readRest();
                    TextView tv = new TextView(akt);
                    int padding = TextScaler.dpToPx((float)5, akt);
                    tv.setPadding(padding*2, padding, padding*2, padding);
                    TextScaler.setTextSize(tv, TextScaler.getMediumTextSizeOr((int)DisplayUtils.getTextScale()));
                    tv.setSingleLine(true);
                    // The label after the ";" is shortened to 20 characters; a 25-character title
                    // shows as its first 17 characters plus "...".
                    String caption = ellipsize(label, 20);
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    tv.setText(caption);
                    LinearLayout lv = new LinearLayout(akt);
                    lv.addView(tv);
                    return lv;
                }
            };

            // tab tag is "<desktop id>;<desktop title>"
            for (Element desktop : desktops) {
                String tabTag = Integer.toString(desktop.getId());
                String index = String.format("%s;%s", tabTag, desktop.getTitle());
                tabsController.addTab(index, onClickListener, tabIndicatorFactory);
                // tags gets the bare id, not the "id;title" string given to the TabBar.
                tags.add(tabTag);
            }
            // Tabs are laid out once all are added, then the first is selected, matching
            // setupPager, which loads the first desktop's notes.
            tabsController.layoutTabs();
            tabsController.selectTab(0);
        } else {
            if (tabsLayout != null) {
                tabsLayout.setVisibility(View.GONE);
            }
            if (tabsScrollLayout != null) {
                tabsScrollLayout.setVisibility(View.GONE);
            }
            if (tabHost != null) {
                tabHost.getTabWidget().removeAllViews();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                tabHost.getTabWidget().setMeasureWithLargestChildEnabled(false);

                for (Element desktop : desktops) {
                    TabHost.TabSpec spec = tabHost.newTabSpec(Integer.toString(desktop.getId()));
                    tags.add(Integer.toString(desktop.getId()));
                    spec.setIndicator(desktop.getTitle());
                    spec.setContent(R.id.notesDesktopLayout);
                    tabHost.addTab(spec);
                    // The tab just added is the last child of the tab widget, so its view is taken
                    // at index tabCount - 1.
                    int idx = tabHost.getTabWidget().getTabCount() - 1;
                    View tab = tabHost.getTabWidget().getChildAt(idx);
                    if (tab == null) {
                        continue;
                    }
                    TextView item = tab.findViewById(android.R.id.title);
                    item.setSingleLine(true);
                    item.setTextColor(Color.parseColor("#ffffff"));
                    tab.setBackgroundResource(R.drawable.tab_background);
                }
                // Widths are computed once every tab exists, since the distribution needs all
                // measured widths together.
                invalidateTabsWidth();

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabTag) { // Каррен таб содержит ИД таба, а не его индекс
                        currentDesktopId = tabTag;
                        selectedPage = -1;
                        reloadNotes(currentDesktopId);
                    }
                });
            } else {
                AppLog.logError("NA", "NotesActivity.OnCreateView 2 adding desktops !!! no tab host !!!");
            }
        }
    }

    /**
     * Dismisses any earlier popup, then builds a row of colour choices for the anchor. For an
     * existing note it offers every other colour plus a delete icon; for an empty slot (note null)
     * it offers all five colours and creates a note on the chosen one. The popup is centred over
     * the anchor, kept on screen and shown through anchor.post.
     */
    private void showNoteColorPopup(final View anchor, final Note note) {
        BaseActivity.dismissPopup(popup);
        popup = null;

        final BaseActivity akt = activity;
        if(!BaseActivity.isActive(akt)) return;

        final LinearLayout rootLayout = new LinearLayout(akt);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setLayoutParams(params);

        String cref = "";

        if (note != null) { // edit note color
            int c = note.color;
            // A note with a negative colour gets no popup at all.
            if (c < 0) {
                return;
            }
            for (int i = 0; i < 5; i++) {
                // The current colour is left out, so an existing note shows four colour choices
                // and the delete icon.
                if (i == c) continue;
                ImageView image = new ImageView(akt);
                image.setTag(String.valueOf(i));
                cref = "$note_image;@drawable;notecolor=" + String.valueOf(i);
                image.setImageDrawable(ImageUtils.getDrawableByRef(cref));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s = (String)v.getTag();
                        if (s != null) {
                            // The tag holds the loop index, so c is 0 to 4 here. The colour is
                            // stored through NoteRepository, copied to the Note object and shown
                            // on the anchor's image before the popup closes.
                            int c = TextUtils2.parseIntOrDefault(s, -1);
                            if (c >= 0) {
                                NoteRepository.setNoteColor(note.id, c);
                                note.color = c;
                                ImageView image1 = anchor.findViewById(R.id.sectorNoteImage);
                                if (image1 != null) {
                                    String cref = "$note_image;@drawable;notecolor=" + String.valueOf(c);
                                    image1.setImageDrawable(ImageUtils.getDrawableByRef(cref));
                                }
                                BaseActivity.dismissPopup(popup);
                                popup = null;
                            }
                        }
                    }
                });
                rootLayout.addView(image);
            }
            ImageView deleteImage = new ImageView(akt);
            deleteImage.setImageDrawable(ImageUtils.getDrawable(android.R.drawable.ic_delete));
            deleteImage.setOnClickListener(new NoteDeleteClickListener(this, akt, note));
            rootLayout.addView(deleteImage);
        } else { // new note color
            for (int i = 0; i < 5; i++) {
                ImageView image = new ImageView(akt);
                image.setTag(String.valueOf(i));
                cref = "$note_image;@drawable;notecolor=" + String.valueOf(i);
                image.setImageDrawable(ImageUtils.getDrawableByRef(cref));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s = (String) v.getTag();
                        if (s != null) {
                            int c = TextUtils2.parseIntOrDefault(s, -1);
                            if (c >= 0) {
                                String seedTag = (String) anchor.getTag();
                                // 0 is the fallback desktop id when currentDesktopId does not
                                // parse.
                                int desktopId = TextUtils2.parseIntOrDefault(currentDesktopId, 0);
                                int sector = -1;
                                int row = -1;
                                int column = -1;
                                // anchor tag is "sector=..;row=..;column=.."
                                if (seedTag != null) {
                                    TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(seedTag);
                                    String sector_tag = scanner.readUntilString(";");
                                    // Each part loses its name prefix before parsing. Example: the
                                    // tag "sector=2;row=1;column=3" gives sector 2, row 1 and
                                    // column 3, and a missing or unparsable part stays -1.
                                    sector = parseParam(sector_tag, "sector=", -1);
                                    String row_tag = scanner.readUntilString(";");
                                    row = parseParam(row_tag, "row=", -1);
                                    String column_tag = scanner.readUntilString(";");
                                    column = parseParam(column_tag, "column=", -1);
                                }
                                // The popup is closed before the repository calls, so it is gone
                                // even when creation fails.
                                BaseActivity.dismissPopup(popup);
                                popup = null;
                                int noteID = NoteRepository.createNote(c, desktopId, sector, row, column);
                                // A negative id from createNote counts as failure: no colour,
                                // position or notification follows. On success the position key
                                // comes from the link element found for type -10, and the listener
                                // gets the new id.
                                if (noteID >= 0) {
                                    NoteRepository.setNoteColor(noteID, c);
                                    Element.LinkElement link = (Element.LinkElement) ElementFactory.findElement(noteID, -10);
                                    if (link != null) {
                                        NoteRepository.setNotePosition(noteID, link.buildPosKey());
                                    }
                                    notifyPosition(noteID);
                                }
                            }
                        }
                    }
                });
                rootLayout.addView(image);
            }
        }

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        popup = new PopupWindow(akt);
        popup.setContentView(rootLayout);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80AAAAAA")));
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        rootLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int rootWidth = rootLayout.getMeasuredWidth();
        int rootHeight = rootLayout.getMeasuredHeight();
        // Centres the popup horizontally over the anchor. Example: an anchor at x=100 with width
        // 80 and a popup 300 wide gives 100 - (150 - 40) = -10.
        int offsetX = location[0] - (rootWidth / 2 - anchor.getMeasuredWidth() / 2);
        anchor.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int offsetY = location[1] + rootHeight / 2;
        Point point = getScreenSize();
        int screenWidth = point.x;
        int screenHeight = point.y;
        // The right and bottom clamps use the anchor's measured size, so the anchor-sized box at
        // the offset ends at the screen edge.
        if (offsetX + anchor.getMeasuredWidth() > screenWidth) {
            offsetX = screenWidth - anchor.getMeasuredWidth();
        }
        if (offsetY + anchor.getMeasuredHeight() > screenHeight) {
            offsetY = screenHeight - anchor.getMeasuredHeight();
        }
        final int finalOffsetX = offsetX;
        final int finalOffsetY = offsetY;
        // Showing is posted to the anchor, and it happens only if popup is still set when the
        // runnable runs; a dismissal in between clears it.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (popup != null && anchor != null) {
                    popup.showAtLocation(anchor, 0, finalOffsetX, finalOffsetY);
                }
            }
        });
    }

    // Удаление элемента

    public static void deleteNoteById(int noteId) {
        // Negative ids are ignored. For the rest it runs the delete query with the session
        // seconds, executes the note's key statement and removes the note from the repository. Any
        // exception is logged and swallowed, so a failing step leaves the later steps undone.
        if (noteId >= 0) {
            try {
                DbQueries.NoteDeleter.delete(noteId, NetClient.getSessionSeconds());
                DatabaseHelper.exec(DbQueries.NoteKeys.keyFor(noteId));
                NoteRepository.removeNote(noteId);
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.logError("NOTES", "error deleteNoteById " + String.valueOf(noteId));
            }
        }
    }

    /**
     * Sends (null, 7) to the desktop callback when one was supplied.
     */
    private void notifyStateChanged() {
        if (desktopCallback != null) {
            desktopCallback.onElementSelected(null, 7);
        }
    }

    /**
     * The supplied SizeProvider takes priority over the activity's own display size.
     */
    public Point getScreenSize() {
        if (sizeProvider != null) {
            return sizeProvider.getSize();
        }
        return activity.getDisplaySize();
    }

    /**
     * When maxLength is 3 or less the text comes back unchanged, even if null. Otherwise null
     * becomes "", and longer text is cut so the result, "..." included, is exactly maxLength
     * characters.
     */
    public String ellipsize(String text, int maxLength) {
        if (maxLength <= 3) return text;
        String s0 = TextUtils2.defaultIfNull(text, "");
        String r = s0.length() > maxLength ? s0.substring(0, maxLength - 3) + "..." : s0;
        return r;
    }

    /**
     * Removes every occurrence of paramName and parses the rest with the given default. Example:
     * ("row=4", "row=", -1) gives 4, and a null argument gives the default.
     */
    public int parseParam(String paramString, String paramName, int defaultValue) {
        if (paramString == null || paramName == null) {
            return defaultValue;
        } else {
            return TextUtils2.parseIntOrDefault(paramString.replace(paramName, ""), defaultValue);
        }
    }

    /**
     * Stores the views and then runs setupPager; the views must be ready by then, since setupPager
     * configures them at once.
     */
    public void bind(
            TabHost tabHost,
            LinearLayout tabsHost,
            HorizontalScrollView tabsScroll,
            ListView listView,
            HorizontalScrollView tabScroll,
            ViewPager2 viewPager,
            LinearLayout notesContainer,
            LinearLayout indicatorLayout) {
        this.tabHost = tabHost;
        this.tabsLayout = tabsHost;
        this.tabsScrollLayout = tabsScroll;
        this.listView = listView;
        this.tabScroll = tabScroll;
        this.viewPager = viewPager;
        this.notesContainer = notesContainer;
        this.indicatorLayout = indicatorLayout;
        setupPager();
    }

    /**
     * The latest delete job. Completion clears it only when it is still that job, so a newer
     * request is not dropped when an older one finishes.
     */
    ContactInfo pendingDelete;

    /**
     * Deletes only while online; offline, it shows a toast saying the user must be online and
     * deletes nothing. Online, it builds a network job naming the note, queues it, and does the
     * local deletion only in the job's completion. Exceptions while building the job are logged.
     */
    public void deleteNote(Note note) {
        if (note == null) {
            return;
        }
        try {
            final int noteId = note.id;
            final boolean online = NetClient.isOnline();
            if (online) {
                final int f = MessageCodes.codeFor(4, 61);
                final int r = NetClient.getSessionRvsId();
                final ContactInfo job = new ContactInfo(f, r);
                pendingDelete = job;
                pendingDelete.label = "delete_note id=" + String.valueOf(noteId);
                ImageBuffer bb = pendingDelete.getBuffer();
                // delete request for the note
                bb.writeCommand(31);
                // The writes below form the request body in this sequence, with the note id
                // written last.
                bb.begin();
                bb.writeInt(0);
                bb.writeInt(0);
                bb.writeInt(NetClient.getSessionRvsId());
                bb.writeInt(f);
                bb.writeInt(0);
                bb.writeInt(0);
                bb.writeFlags(1, 1, 0, 124);
                bb.writeInt(noteId);
                pendingDelete.owner = NotesDesktopController.this;
                pendingDelete.noteId = noteId;
                pendingDelete
                        .onComplete(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.runOnActivity(
                                        activity,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (job != null) {
                                                    int noteId = job.noteId;
                                                    Note note = findNoteById(noteId);
                                                    // The note is looked up in the current notes list,
                                                    // so if the user has switched desktops since the
                                                    // request, no local deletion or page refresh
                                                    // happens.
                                                    if (note != null) {
                                                        deleteNoteById(noteId);
                                                        note.element.setStateDefault();
                                                        // The element is marked default so later loads skip
                                                        // it, and the current page is rebuilt without it.
                                                        showPage(viewPager.getCurrentItem());
                                                    }
                                                    if (pendingDelete == job) {
                                                        pendingDelete = null;
                                                    }
                                                }
                                            }
                                        });
                            }
                        });
                NetClient.getInstance().addJob(pendingDelete);
            } else {
                Toast.makeText(activity, "Для удаления заметки пользователь должен быть online", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("NOTES", "error deleteNoteItem " + note.toString());
        }
    }

    /**
     * Returns false on every path. For what 66 with arg1 of 65 to 69, and for what 3 with arg1 -10
     * or -11, it schedules the delayed repository refresh; 67 and 68 reload the current desktop's
     * notes; 95 refreshes the desktop list. Any other message is ignored; for example, what=66
     * with arg1=70 does nothing.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 66:
                if (msg.arg1 != 67 &&
                        msg.arg1 != 65 &&
                        msg.arg1 != 68 &&
                        msg.arg1 != 69 &&
                        msg.arg1 != 66) {
                    return false;
                }
                break;
            case 67:
            case 68:
                reloadNotes(currentDesktopId);
                return false;
            case 95:
                refreshDesktops(currentDesktopId);
                return false;
            case 3:
                if (msg.arg1 != -10 &&
                        msg.arg1 != -11) {
                    return false;
                }
                System.out.println("notes and/or note desktops changed");
                break;
            default:
                return false;
        }
        // Reached only through the break cases above.
        JobQueue.enqueueDelayed(refreshRunnable, 400);
        return false;
    }

    /**
     * Tab widths depend on screen width, so they are computed again after a configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        invalidateTabsWidth();
    }


    /**
     * Checks the desktop list for changes and redraws the dots; the note reload posted by
     * refreshDesktops updates the dots again when it runs.
     */
    public void refresh() {
        refreshDesktops(currentDesktopId);
        updateIndicators();
    }

    /**
     * Forwards a new note id to the position listener when one was supplied.
     */
    public void notifyPosition(int newPos) {
        if (positionListener != null) {
            positionListener.onNoteIdSelected(newPos);
        }
    }
}
