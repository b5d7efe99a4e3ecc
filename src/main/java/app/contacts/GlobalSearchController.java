/*
 * Coordinates the global search screen, which offers four search categories (elements, messages,
 * forums, marks) as ViewPager2 pages with a TabLayout, as a custom TabBar, or as TabHost tabs
 * whose fragments live in a container view. The constructor only stores its inputs; attachViews
 * supplies the views and calls initialize, which runs setupTabs and then opens the initial
 * category. Category switches go through launchSearch or the pager page callback; both update
 * currentTitle, and the ChangeListener is told of changes. In pager mode a stack of visited page
 * indexes lets goBack return to earlier pages. saveState writes the category, texts, default
 * element and that history into a Bundle.
 */
package app.contacts;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import app.adapter.SearchPagerAdapter;
import app.forum.BaseFragment;
import app.forum.GlobalSearchFragment;
import app.model.Element;
import app.sections.SectionSeeder;
import app.tabs.TabIndicatorFactory;
import app.text.TextUtils2;
import app.ui.BundleUtils;
import app.ui.AppLog;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class GlobalSearchController implements View.OnClickListener
{
    private BaseActivity activity;
    private ChangeListener changeListener;
    private FragmentProvider fragmentProvider;
    private WidthProvider widthProvider;
    private TabBar tabsController;
    private TabHost tabHost;
    private String currentTitle;
    /**
     * Chooses the custom TabBar over the TabHost, but only matters when usePager is false.
     */
    private boolean useTabController = true;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;
    /**
     * One-shot flag: set just before a programmatic TabHost selection so that the tab listener
     * skips launching a search once and then clears the flag.
     */
    private boolean suppressTabChange = false;
    /**
     * Titles of the tabs added in TabBar or TabHost mode, in category order; findTabTag matches
     * against these exact instances.
     */
    private ArrayList<String> tabTags = new ArrayList<>();

    /**
     * Category index from 0 to 3 opened first; only this page receives the incoming searchString.
     */
    private int initialIndex;
    private String searchString;
    private String checkboxString;
    //элемент, в котором происходит поиск
    public Element defaultElement;
    //единая текстовая запись истории перелистывания страниц
    public String savedHistory;
    private SearchPagerAdapter pagerAdapter;

    /**
     * Evaluated once, when the class loads, from SectionSeeder.isCorporate(); used as the title of
     * category 0.
     */
    public static final String allElementsTitle = SectionSeeder.isCorporate() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";
    /**
     * Stack of previously shown page indexes with the most recent on top; restored from
     * savedHistory in setupTabs and serialized again in saveState.
     */
    private Stack<Integer> pageHistory;
    /**
     * When false, the next page selection is not pushed onto pageHistory; goBack clears it so that
     * moving back does not record the page being left.
     */
    private boolean recordHistory;

    /**
     * Id of the view that hosts search fragments when the pager is not used.
     */
    private int containerId;
    /**
     * Cached lazily by getFragmentManager; stays null until a FragmentProvider returns a manager.
     */
    FragmentManager fragmentManager = null;

    /**
     * Selects ViewPager2 mode; the TabBar and TabHost paths run only when this is false.
     */
    private boolean usePager = true;
    /**
     * Last selected pager page, -1 until initialize sets it; the page callback compares against it
     * so that re-selecting the same page pushes nothing.
     */
    private int currentPage = -1;

    /**
     * Only stores collaborators and initial values; no view is touched until attachViews runs.
     */
    public GlobalSearchController(BaseActivity activity, WidthProvider widthProvider, ChangeListener changeListener, FragmentProvider fragmentProvider, int containerId, int initialIndex, String searchString, String checkboxString, Element defaultElement, String savedHistory)
    {
        this.currentTitle = allElementsTitle;

        this.activity = activity;
        this.widthProvider = widthProvider;
        this.changeListener = changeListener;
        this.fragmentProvider = fragmentProvider;
        this.containerId = containerId;
        this.initialIndex = initialIndex;
        this.searchString = searchString;
        this.checkboxString = checkboxString;
        this.defaultElement = defaultElement;
        this.savedHistory = savedHistory;
    }

    /**
     * Builds one of three tab UIs depending on usePager and useTabController; callers must have
     * assigned the views first, since missing pager views make it return without creating the
     * adapter.
     */
    private void setupTabs()
    {

        if(usePager)
        {
            if (viewPager == null)
                return;
            if (tabLayout == null)
                return;

            // Default element key is type, a colon, then id, so type 2 with id 57 gives "2:57"; it
            // stays empty when no default element is set.
            String defItemData = "";
            if (defaultElement != null)
                defItemData = String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId());


            // valueForIndex gives the search text only to the initial page, and only the elements
            // page receives the checkbox text; every page shares the default element key.
            SearchPagerAdapter.PageEntry elements = new SearchPagerAdapter.PageEntry(valueForIndex(0, searchString), this.checkboxString, defItemData, "elements_search");
            SearchPagerAdapter.PageEntry messages = new SearchPagerAdapter.PageEntry(valueForIndex(1, searchString), "", defItemData, "messages_search");
            SearchPagerAdapter.PageEntry forums = new SearchPagerAdapter.PageEntry(valueForIndex(2, searchString), "", defItemData, "forums_search");
            SearchPagerAdapter.PageEntry marks = new SearchPagerAdapter.PageEntry(valueForIndex(3, searchString), "", defItemData, "marks_search");

            ArrayList<SearchPagerAdapter.PageEntry> arrPages = new ArrayList<>();
            arrPages.add(elements);
            arrPages.add(messages);
            arrPages.add(forums);
            arrPages.add(marks);

            // Tags are listed in the same order as the pages, so page position equals the search
            // type index used by searchTypeName and launchSearch.
            ArrayList<String> arrTags = new ArrayList<>();
            arrTags.add("elements_search");
            arrTags.add("messages_search");
            arrTags.add("forums_search");
            arrTags.add("marks_search");

            this.pagerAdapter = new SearchPagerAdapter(this.activity.getPagerFragmentManager(), activity.getPagerLifecycle(), activity, arrTags, arrPages);

            viewPager.setAdapter(this.pagerAdapter);
            // With four pages the limit is 3, so every page stays alive while switching and
            // pending state set by launchSearch is not lost to recreation.
            if (arrPages.size() > 1)
                viewPager.setOffscreenPageLimit(arrPages.size() - 1);

            // The mediator's tab callback does nothing; tab texts are filled in after attach,
            // further down.
            new TabLayoutMediator(
                    tabLayout,
                    viewPager,
                    (tab, position) ->{}).attach();


            // A restored history keeps its order; initialIndex is pushed unless it is already on
            // top, e.g. restored [0, 2] with initialIndex 2 stays as is, while [0, 1] becomes [0,
            // 1, 2].
            pageHistory = TextUtils2.parseIntStack(savedHistory);
            boolean addFirst = true;
            if (pageHistory == null || pageHistory.size() == 0)
                pageHistory = new Stack<>();
            else
            if (pageHistory.lastIndexOf(initialIndex) == pageHistory.size() - 1)
                addFirst = false;
            if (addFirst)
                pageHistory.push(initialIndex);

            // On a page change the page being left is pushed before currentPage is updated, e.g.
            // moving from page 0 to 2 pushes 0; the title update then goes through onPageSelected.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){
                        @Override
                        public void onPageSelected(int position)
                        {
                            if (recordHistory)
                            {
                                if (currentPage != position)
                                    pageHistory.push(currentPage);
                            }
                            else
                                recordHistory = true;
                            currentPage = position;
                            GlobalSearchController.this.onPageSelected(position);
                        }
            });
            // Recording starts only after the callback is registered; initialize sets currentPage
            // to the target first, so the first selection finds no change and pushes nothing.
            recordHistory = true;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tabLayout.getLayoutParams();
            tabLayout.setLayoutParams(layoutParams);
            // Texts come from the adapter because the mediator callback above leaves tabs blank.
            for(int i = 0; i < tabLayout.getTabCount(); i++)
                tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
        }
        else
        if (this.useTabController)
        {
            if (this.tabsContainer != null)
                this.tabsContainer.setVisibility(View.VISIBLE);
            if (this.tabsScroll != null)
                this.tabsScroll.setVisibility(View.VISIBLE);

            this.tabsController = new TabBar();

            int backgroundColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
            int selectedTabColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
            this.tabsController.init("search_tabs", activity, this.tabsContainer, this.tabsScroll, 1, backgroundColor, selectedTabColor);

            // Each tab view carries its title as tag; clicks with a null view or tag are ignored,
            // otherwise the search for that title starts with no extra items.
            View.OnClickListener commandHandler = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v == null)
                        return;

                    String data = (String)v.getTag();
                    if (data == null)
                        return;

                    launchSearch(data, 0, null, false);
                }
            };

            // Builds an icon-only indicator: the icon name is picked by matching the title against
            // the four category labels, an unmatched title leaves the name empty, and null is
            // returned for a null title or a dead activity.
            TabIndicatorFactory factory = new TabIndicatorFactory()
            {
                @Override
                public LinearLayout createIndicator(String data, boolean showSeparator)
                {
                    if(data == null)
                        return null;
                    if (!BaseActivity.isAlive(activity))
                        return null;

                    String checkIcon;
                    String offIcon;
                    LayoutInflater inflater = BaseActivity.getInflater(activity);

                    checkIcon = "@drawable;vmg_empty;";

                    offIcon = "";
                    if (data.equals(TextUtils2.getResString(activity, R.string.action_global_search_elements)))
                        offIcon = "vmg_search_contacts";
                    else
                    if (data.equals(TextUtils2.getResString(activity, R.string.action_global_search_messages)))
                        offIcon = "vmg_search_messages";
                    else
                    if (data.equals(TextUtils2.getResString(activity, R.string.action_global_search_forums)))
                        offIcon = "vmg_search_forums";
                    else
                    if (data.equals(TextUtils2.getResString(activity, R.string.action_global_search_marks)))
                        offIcon = "vmg_search_marks";

                    String iconRef = checkIcon + TextUtils2.defaultIfNull(offIcon, "");

                    // mutate on a fresh copy gives this tab its own drawable state, so tinting or
                    // state changes on one tab do not spread to others sharing the resource.
                    Drawable icon = ResourceUtils.getDrawableByRef(iconRef).getConstantState().newDrawable().mutate();

                    View tab = inflater.inflate(R.layout.custom_tab_indicator, null, false);
                    TextView head = tab.findViewById(R.id.tabIndicatorText);
                    head.setVisibility(View.GONE);

                    ImageView img = tab.findViewById(R.id.tabIndicatorImg);
                    ViewUtils.setImageSize(img, ResourceUtils.getInstance().baseWidth, ResourceUtils.getInstance().baseHeight);
                    img.setScaleType(ImageView.ScaleType.FIT_XY);
                    img.setImageDrawable(icon);

                    LinearLayout targetTab = new LinearLayout(activity);

                    targetTab.addView(tab);

                    return targetTab;
                }
            };

            // If the activity died during setup no tabs are added at all.
            if (!BaseActivity.isAlive(activity))
               return;

            String tagTitle;
            tagTitle = TextUtils2.getResString(activity, R.string.action_global_search_elements);

            // Tabs are added in category order 0 to 3, and tabTags gets the same titles so that
            // syncTitleWithTab can find them again.
            this.tabsController.addTab(tagTitle, commandHandler, factory);
            this.tabTags.add(tagTitle);

            tagTitle = TextUtils2.getResString(activity, R.string.action_global_search_messages);
            this.tabsController.addTab(tagTitle, commandHandler, factory);
            this.tabTags.add(tagTitle);

            tagTitle = TextUtils2.getResString(activity, R.string.action_global_search_forums);
            this.tabsController.addTab(tagTitle, commandHandler, factory);
            this.tabTags.add(tagTitle);

            tagTitle = TextUtils2.getResString(activity, R.string.action_global_search_marks);
            this.tabsController.addTab(tagTitle, commandHandler, factory);
            this.tabTags.add(tagTitle);

            this.tabsController.layoutTabs();
            // Selects the first tab no matter what initialIndex is; initialize then launches the
            // initial category.
            this.tabsController.selectTab(0);
        }
        else
        {
            // The TabHost mode hides the TabBar views and adds one TabHost tab per category.
            if (this.tabsContainer != null)
                this.tabsContainer.setVisibility(View.GONE);
            if (this.tabsScroll != null)
                this.tabsScroll.setVisibility(View.GONE);

            if (this.tabHost != null)
            {
                this.tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);

                addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
                addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
                addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
                addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");

                // Widths are computed only after all four tabs exist, since the distribution
                // depends on every measured tab.
                invalidateTabsWidth();

                // Tab changes made by the user launch a search; a change made by syncTitleWithTab
                // only consumes suppressTabChange.
                this.tabHost.setOnTabChangedListener(
                    new TabHost.OnTabChangeListener()
                    {
                        @Override
                        public void onTabChanged(String tabName)
                        {
                            if (!suppressTabChange)
                                launchSearch(tabName, 0, null, false);
                            else
                                suppressTabChange = false;
                        }
                    }
                );
            }
            else
            {
                AppLog.logWarning("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
            }
        }
    }

    /**
     * In TabBar mode this just re-lays out the bar; in TabHost mode it measures each tab
     * indicator, spreads the screen width across tabs and applies the result as layout weights.
     */
    private void invalidateTabsWidth()
    {
        AppLog.logInfo("GSRC", ">tabs:gsearch");
        if (this.useTabController)
        {
            if (this.tabsController != null)
            {
                this.tabsController.layoutTabs();
                return;
            }
            else
                AppLog.logWarning("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
        }
        else
        {
            if (this.tabHost != null)
            {
                int cnt = this.tabHost.getTabWidget().getTabCount();
                LinearLayout.LayoutParams layoutParams;
                ArrayList<Integer> wdt = new ArrayList<Integer>();
                int w, h, max_w, max_h;
                View view;
                max_w = max_h = w = 0;
                for(int i = 0; i < cnt; i++)
                {
                    view = this.tabHost.getTabWidget().getChildAt(i);
                    // A missing child counts as width 0 so that the index still lines up with the
                    // tab position.
                    if (view == null)
                    {
                        w = 0;
                    }
                    else
                    {
                        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        w = view.getMeasuredWidth();
                        h = view.getMeasuredHeight();

                        if (w > max_w)
                            max_w = w;
                        if (h > max_h)
                            max_h = h;
                    }

                    AppLog.logInfo("GSRC", String.format(">tabs:gsearch %d need %d", i, w));

                    wdt.add(w);
                }

                // Every tab gets the tallest measured height plus 10dp.
                h = max_h + ViewUtils.dpToPx(10.0F, activity);

                int scrWidth = getScreenWidth();
                AppLog.logInfo("GSRC", String.format(">tabs:gsearch max -> %d", max_w));
                AppLog.logInfo("GSRC", String.format(">tabs:gsearch screen - %d", scrWidth));

                int totalWidth = 0;
                for(int i = 0; i < cnt; i++)
                    totalWidth += wdt.get(i);
                AppLog.logInfo("GSRC", String.format(">tabs:gsearch total - %d", totalWidth));
                // Redistribution is skipped when the measured widths already match the screen or
                // nothing could be measured.
                if (scrWidth != totalWidth && totalWidth > 0)
                {
                    float avwidth;
                    boolean limit = false;

                    // Average share per tab, e.g. a 1080 px screen with 4 tabs gives 270.
                    avwidth = ((float)scrWidth) / ((float)cnt);
                    AppLog.logInfo("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int)avwidth));
                    // если средняя ширина меньше самой широкой вкладки - делим пропорционально
                    if (avwidth < max_w)
                    {
                        limit = true;
                    }

                    int sumTabsWidth = 0;
                    for(int i = 0; i < cnt; i++)
                    {
                        // Proportional case: widths 300, 200, 200, 100 (total 800) on a 600 px
                        // screen become 225, 150, 150, 75.
                        w = (int)(((float)wdt.get(i)) * scrWidth / (float)totalWidth);
                        if (!limit)
                            w = (int)avwidth;

                        sumTabsWidth += w;
                        wdt.set(i, w);
                    }

                    // Leftover pixels are the screen width minus the new sum plus cnt - 1; for the
                    // 600 px example that is 0 + 3 = 3.
                    w = scrWidth - sumTabsWidth + (cnt - 1);

                    if (w > 0)
                    {
                        // Leftover is split evenly and the remainder goes one pixel each to the
                        // first tabs; 3 over 4 tabs gives 0 each with remainder 3, so the result
                        // is 226, 151, 151, 75.
                        int widthPerItem = (int)(((float)w) / ((float)cnt));
                        int remainder = w - widthPerItem *  cnt;

                        AppLog.logInfo("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", w, widthPerItem, remainder));

                        for (int i = 0; i < cnt; i++)
                        {
                            w = widthPerItem + wdt.get(i);
                            if (remainder > 0)
                            {
                                w += 1;
                                remainder--;
                            }

                            AppLog.logInfo("GSRC", String.format(">tabs:gsearch %d w -> %d", i, w));
                            wdt.set(i, w);
                        }
                    }

                }

                // Widths become weights, and weightSum is set to their total, so each tab takes
                // width divided by total of the tab widget.
                totalWidth = 0;
                for(int i = 0; i < cnt; i++)
                {
                    View tv = this.tabHost.getTabWidget().getChildAt(i);

                    if(tv == null)
                        continue;

                    layoutParams = (LinearLayout.LayoutParams)tv.getLayoutParams();
                    w = wdt.get(i);
                    layoutParams.weight = w;
                    totalWidth += w;

                    AppLog.logInfo("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, w));
                    layoutParams.height = h;
                    tv.setLayoutParams(layoutParams);
                }

                this.tabHost.getTabWidget().setWeightSum(totalWidth);
            }
            else
                AppLog.logWarning("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
        }
    }

    /**
     * Adds one TabHost tab whose tag and tabTags entry are the localized label; the indicator
     * shows only the icon and all tabs share the tabcontent frame.
     */
    private void addTab(int labelResId, String imgExpr)
    {
        if (!BaseActivity.isAlive(activity))
            return;

        if (this.tabHost != null)
        {
            String title = activity.getString(labelResId);
            TabHost.TabSpec spec = this.tabHost.newTabSpec(title);

            Drawable icon = ResourceUtils.getDrawableByRef(imgExpr).getConstantState().newDrawable().mutate();

            LayoutInflater inflater = BaseActivity.getInflater(activity);

            View myTabView = inflater.inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);
            TextView head = myTabView.findViewById(R.id.tabIndicatorText);
            head.setVisibility(View.GONE);

            ImageView img = myTabView.findViewById(R.id.tabIndicatorImg);
            ViewUtils.setImageSize(img, ResourceUtils.getInstance().baseWidth, ResourceUtils.getInstance().baseHeight);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setImageDrawable(icon);

            spec.setIndicator(myTabView);

            spec.setContent(android.R.id.tabcontent);
            this.tabHost.addTab(spec);

            this.tabTags.add(title);

            // The tab just added is the last child, at count minus one, and gets the search tab
            // background.
            int cnt = this.tabHost.getTabWidget().getTabCount();
            cnt--;
            this.tabHost.getTabWidget().getChildAt(cnt).setBackgroundResource(R.drawable.search_tab_background);
        }
        else
            AppLog.logWarning("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
    }

    /**
     * In pager mode the adapter's createFragment for the current item is cast to
     * GlobalSearchFragment, and any exception, including a failed cast, yields null; without pager
     * views it falls back to the fragment in the container.
     */
    private Fragment getCurrentFragment()
    {
        Fragment fr = null;

        if (this.usePager)
        {
            if (this.viewPager != null && this.pagerAdapter != null)
            {
                try
                {
                    return (GlobalSearchFragment)this.pagerAdapter.createFragment(this.viewPager.getCurrentItem());
                }
                catch (Exception e)
                {
                    return fr;
                }
            }
        }

        getFragmentManager();
        if (this.fragmentManager != null)
            fr = this.fragmentManager.findFragmentById(this.containerId);

        return fr;
    }

    /**
     * Maps a category index to its fragment tag; any index other than 1, 2 or 3 gives the elements
     * tag.
     */
    public static String searchTypeName(int tabIndex)
    {
        switch(tabIndex)
        {
            case 1:
                return "messages_search";
            case 2:
                return "forums_search";
            case 3:
                return "marks_search";
            default:
                return "elements_search";
        }
    }

    /**
     * Inverse of searchTypeName, with "services_search" mapped to -10; null or unknown tags give
     * -1.
     */
    public static int searchTypeIndex(String fragTag)
    {
        if (fragTag != null)
        switch (fragTag)
        {
            case "services_search":
                return -10;
            case "elements_search":
                return 0;
            case "forums_search":
                return 2;
            case "messages_search":
                return 1;
            case "marks_search":
                return 3;
        }

        return -1;
    }

    /**
     * With initialIndex 1, page 1 receives searchString and pages 0, 2 and 3 receive "".
     */
    private String valueForIndex(int idx, String searchString)
    {
        if (idx == this.initialIndex)
            return searchString;
        return "";
    }

    /**
     * Returns the stored tag equal to type, or "" for null, empty or unknown input, which callers
     * treat as no match.
     */
    private String findTabTag(String type)
    {
        if (type != null)
        {
            if (type.length() > 0)
                for (int i = 0; i < this.tabTags.size(); i++)
                {
                    String s = this.tabTags.get(i);
                    if (type.equals(s))
                        return s;
                }
        }
        return "";
    }

    /**
     * setupTabs must run first so that the adapter or tabs exist; searchString and checkboxString
     * must be non-null because their lengths are read.
     */
    private void initialize()
    {
        setupTabs();

        int idx = 0;

        HashMap<String, String> items = new HashMap<>();
        if (searchString.length() > 0)
            items.put("search_fragment_search_string", searchString);
        if (checkboxString.length() > 0)
            items.put("search_fragment_checkbox_string", checkboxString);

        if (usePager)
        {
            // currentPage is set before the page change so that the callback sees no change and
            // does not push the initial page twice.
            currentPage = initialIndex;
            viewPager.setCurrentItem(initialIndex, true);
        }
        else
            launchSearch(getTabTitle(initialIndex), idx, items, true);
    }

    /**
     * The only entry point that builds the UI; views not used by the active mode may be null.
     */
    public void attachViews(TabHost tabHost, LinearLayout tabsContainer, HorizontalScrollView tabsScroll, TabLayout tabLayout, ViewPager2 viewPager)
    {
        this.tabHost = tabHost;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;

        initialize();
    }

    /**
     * Positions outside 0 to 3 keep the previous title; the listener is notified in every case.
     */
    public void onPageSelected(int position)
    {
        switch(position)
        {
            case(0):
                currentTitle = allElementsTitle;
                break;
            case(1):
                currentTitle = "В переписках";
                break;
            case(2):
                currentTitle = "В каналах";
                break;
            case(3):
                currentTitle = "В пометках";
                break;
        }

        notifyChangeListener();
    }

    /**
     * In pager mode only the title follows tabName; otherwise the matching tab is also selected
     * when the current selection is not a prefix of tabName, and an empty current tag counts as a
     * prefix, so then nothing is selected.
     */
    public void syncTitleWithTab(String tabName)
    {
        String tag;
        if (this.usePager)
        {
            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_elements)))
                this.currentTitle = allElementsTitle;
            else
            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_messages)))
                this.currentTitle = "В переписках";
            else
            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_forums)))
                this.currentTitle = "В каналах";
            else
            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_marks)))
                this.currentTitle = "В пометках";
            return;
        }

        if (this.tabHost != null)
        {
            String checkTag = TextUtils2.defaultIfNull(
                    this.useTabController ? this.tabsController.getSelectedTag() : this.tabHost.getCurrentTabTag(),
                    "");
            if (tabName != null && !tabName.startsWith(checkTag))
            {
                tag = findTabTag(tabName);
                if (tag.length() > 0)
                {
                    if (this.useTabController)
                    {
                        if (this.tabsController != null)
                            this.tabsController.selectTabByTag(tag);
                    }
                    else
                    {
                        // Flagged first so that the TabHost listener does not launch the same
                        // search again in response to this selection.
                        this.suppressTabChange = true;
                        this.tabHost.setCurrentTabByTag(tag);
                    }
                }
            }

            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_elements)))
                this.currentTitle = allElementsTitle;
            else
            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_messages)))
                this.currentTitle = "В переписках";
            else
            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_forums)))
                this.currentTitle = "В каналах";
            else
            if(tabName.equals(TextUtils2.getResString(activity, R.string.action_global_search_marks)))
                this.currentTitle = "В пометках";
        }
        else
            AppLog.logWarning("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", TextUtils2.defaultIfNull(tabName, "(null)")));
    }

    /**
     * Maps the title to search type 0 to 3, or -1 for an unknown title; in pager mode an unknown
     * title or missing pager returns without any change.
     */
    public synchronized void launchSearch(String tabName, int key, HashMap<String, String> items, boolean isInitial)
    {
        int searchType = -1;
        if(tabName.equals(TextUtils2.getResString(this.activity, R.string.action_global_search_elements)))
            searchType = 0;
        else
        if(tabName.equals(TextUtils2.getResString(this.activity, R.string.action_global_search_messages)))
            searchType = 1;
        else
        if(tabName.equals(TextUtils2.getResString(this.activity, R.string.action_global_search_forums)))
            searchType = 2;
        else
        if(tabName.equals(TextUtils2.getResString(this.activity, R.string.action_global_search_marks)))
            searchType = 3;


        if (this.usePager)
        {
            if (this.viewPager == null)
                return;
            if (this.pagerAdapter == null)
                return;
            if (searchType < 0)
                return;

            // The bundle carries the type, the default element key and each extra item as a
            // string.
            Bundle extra = new Bundle();
            BundleUtils.putInt(extra, "search_fragment_type", searchType);
            if (this.defaultElement != null)
                BundleUtils.putString(extra, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", this.defaultElement.getType(), ':', this.defaultElement.getId()));

            if (items != null)
            {
                String key1, val1;
                Iterator<Map.Entry<String, String>> gen = items.entrySet().iterator();
                while (gen.hasNext())
                {
                    Map.Entry<String, String> entry = gen.next();

                    key1 = entry.getKey();
                    val1 = entry.getValue();

                    BundleUtils.putString(extra, key1, val1);
                }
            }

            // State is handed to the fragment found or created by the adapter as pending, not as
            // arguments, so it can reach a page that already exists.
            BaseFragment fragment = this.pagerAdapter.findFragment(searchType);
            if (fragment == null)
                fragment = (BaseFragment)this.pagerAdapter.createFragment(searchType);
            if (fragment != null)
                fragment.setPendingState(extra);

            // Jumps without animation; the page callback still runs, records history and updates
            // the title.
            this.viewPager.setCurrentItem( searchType, false);

            syncTitleWithTab(tabName);
        }
        else
        try
        {
            getFragmentManager();

            // Non-pager mode: the fragment now in the container will be hidden, and the target is
            // looked up by tab title so that an earlier fragment for this tab is reused.
            Fragment current = this.fragmentManager.findFragmentById(this.containerId);
            boolean exists = current != null;

            Fragment fr = this.fragmentManager.findFragmentByTag(tabName);
            boolean exists2 = fr != null;

            // A new GlobalSearchFragment is created only for a known category; an unknown title
            // with no existing fragment leaves fr null, and no transaction happens.
            if (!exists2)
            {
                if (searchType == 0 || searchType == 1 || searchType == 2 || searchType == 3)
                    fr = new GlobalSearchFragment();
            }

            // Text events from the fragment re-sync the title and tab selection, and action events
            // notify the ChangeListener, both only while the activity is alive.
            if (fr != null && fr instanceof BaseFragment)
            {
                ((BaseFragment)fr).setTextListener(new BaseFragment.TextListener()
                {
                    @Override
                    public void onText(String tabTag)
                    {
                        if (!BaseActivity.isAlive(activity))
                            return;

                        syncTitleWithTab(tabTag);
                    }
                });
                ((BaseFragment)fr).setActionListener(new BaseFragment.ActionListener()
                {
                    @Override
                    public void onAction()
                    {
                        if (!BaseActivity.isAlive(activity))
                            return;

                        notifyChangeListener();
                    }
                });
            }

            if (fr != null)
            {
                Bundle extra = new Bundle();
                BundleUtils.putInt(extra, "search_fragment_type", searchType);
                if (this.defaultElement != null)
                    BundleUtils.putString(extra, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", this.defaultElement.getType(), ':', this.defaultElement.getId()));

                if (items != null)
                {
                    String key1, val1;
                    Iterator<Map.Entry<String, String>> gen = items.entrySet().iterator();
                    while (gen.hasNext())
                    {
                        Map.Entry<String, String> entry = gen.next();

                        key1 = entry.getKey();
                        val1 = entry.getValue();

                        BundleUtils.putString(extra, key1, val1);
                    }
                }

                fr.setArguments(extra);
            }

            if (fr != null)
            {
                FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();

                // Hiding rather than removing keeps the previous tab's fragment and its state for
                // a later show.
                if (exists)
                    fragmentTransaction.hide( current );
                if (!exists2)
                {
                    fragmentTransaction.add(this.containerId, fr, tabName);
                    fragmentTransaction.setTransition(4097);
                }
                else
                    fragmentTransaction.show( fr );

                // Each switch gets a back stack entry named by BaseActivity.backStackName from the
                // title and the isInitial flag.
                fragmentTransaction.addToBackStack( BaseActivity.backStackName(tabName, isInitial) );

                fragmentTransaction.commit();

                // Runs the commit at once, so the next container lookup already sees the new
                // fragment.
                this.fragmentManager.executePendingTransactions();
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
            AppLog.logWarning("GSA", "launchFragment exception " + e.getMessage());
        }
    }

    public void notifyChangeListener()
    {
        if (this.changeListener != null)
            this.changeListener.onChanged();
    }

    /**
     * Drops the most recent history entry without changing the page.
     */
    public void popHistory()
    {
        if (pageHistory != null)
            pageHistory.pop();
    }

    /**
     * Returns true only when the pager was moved to an earlier page; recordHistory is cleared
     * first so that the page being left is not pushed.
     */
    public boolean goBack()
    {
        if (!usePager)
            return false;

        if (pageHistory == null || pageHistory.size() == 0)
            return false;

        if (viewPager == null)
            return false;

        recordHistory = false;

        boolean res = false;
        Integer page;
        try
        {
            page = pageHistory.pop();
            // Entries equal to the current page are skipped, e.g. stack [0, 2, 2] on page 2 pops
            // both 2s and moves to page 0.
            while (page != null && page == viewPager.getCurrentItem() && pageHistory.size() > 0)
                page = pageHistory.pop();
            if (page != null && page != viewPager.getCurrentItem())
            {
                viewPager.setCurrentItem(page, true);
                res = true;
            }
            else
                recordHistory = true;
        }
        catch (Exception e)
        {}

        return res;
    }

    /**
     * Tab widths depend on the screen width, so they are recomputed after rotation or resize.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        invalidateTabsWidth();
    }

    /**
     * Text values come from the current search fragment; the checkbox text falls back to the value
     * given at construction when there is no such fragment.
     */
    public void saveState(Bundle state)
    {
        if (state == null)
            return;

        BundleUtils.putInt(state, "global_search_type", getSearchType());
        BundleUtils.putString(state, "global_search_string", getSearchString());
        BundleUtils.putString(state, "global_checkbox_string", getCheckboxString(checkboxString));
        if (this.defaultElement != null)
            BundleUtils.putString(state, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.formatElementId(this.defaultElement));
        BundleUtils.putString(state, "GLOBAL_SEARCH_PAGE_HISTORY", TextUtils2.joinIntStack(this.pageHistory));
    }

    public String getFragmentTitle()
    {
        return BaseFragment.describeFragment(getCurrentFragment());
    }

    public String getTitle()
    {
        return this.currentTitle;
    }

    @Override
    public void onClick(View view)
    {
    }

    /**
     * A WidthProvider, when set, overrides the activity's screen width for tab sizing.
     */
    public int getScreenWidth()
    {
        if (this.widthProvider != null)
            return this.widthProvider.getWidth();

        Point sz = this.activity.getScreenSize();
        return sz.x;
    }

    /**
     * Returns "" when the current fragment is not a GlobalSearchFragment.
     */
    public String getSearchString()
    {
        String s = "";
        Fragment fr = getCurrentFragment();
        if (fr != null && fr instanceof GlobalSearchFragment)
            s = ((GlobalSearchFragment)fr).getSearchText();
        return s;
    }

    /**
     * s is the fallback returned when no GlobalSearchFragment is current, and the fragment also
     * receives it.
     */
    public String getCheckboxString(String s)
    {
        Fragment fr = getCurrentFragment();
        if (fr != null && fr instanceof GlobalSearchFragment)
            s = ((GlobalSearchFragment)fr).getCheckboxString(s);
        return s;
    }

    /**
     * Pager mode reports the current page, or 0 without a pager; otherwise the container
     * fragment's searchType, or -1 when there is none.
     */
    public int getSearchType()
    {
        if (this.usePager)
        {
            if (this.viewPager == null)
                return 0;
            return this.viewPager.getCurrentItem();
        }

        int res = -1;
        getFragmentManager();
        if (this.fragmentManager != null)
        {
            Fragment fr = this.fragmentManager.findFragmentById(this.containerId);

            if (fr != null && fr instanceof GlobalSearchFragment)
                res = ((GlobalSearchFragment) fr).searchType;
        }

        return res;
    }

    /**
     * Localized tab label; any index other than 1, 2 or 3 gives the elements label.
     */
    public String getTabTitle(int idx)
    {
        int caption = R.string.action_global_search_elements;
        switch(idx)
        {
            case 1:
                caption = R.string.action_global_search_messages;
                break;
            case 2:
                caption = R.string.action_global_search_forums;
                break;
            case 3:
                caption = R.string.action_global_search_marks;
                break;
        }
        return activity.getString(caption);
    }

    /**
     * Cached after the first non-null result; while no provider or manager is available, every
     * call asks again and returns null.
     */
    public FragmentManager getFragmentManager()
    {
        if (this.fragmentManager == null)
        {
            if (this.fragmentProvider != null)
                this.fragmentManager = this.fragmentProvider.provideFragmentManager();
        }
        return this.fragmentManager;
    }

    /**
     * Notified when the title or page changes and when a fragment reports an action.
     */
    public interface ChangeListener
    {
        void onChanged();
    }

    /**
     * Supplies the manager used for container fragments when the pager is not used.
     */
    public interface FragmentProvider
    {
        FragmentManager provideFragmentManager();
    }

    /**
     * Supplies the width used for TabHost tab sizing instead of the screen width.
     */
    public interface WidthProvider
    {
        int getWidth();
    }

}
