/*
 * Drives a three-tab notification screen: it builds the tab strip, switches the content fragment
 * for the chosen tab, shows a count badge on each tab and keeps a back-navigation history of
 * pages. With usePagerMode set, a ViewPager2 linked to a TabLayout holds one page per tab, and a
 * stack of earlier page indexes feeds goBack. Otherwise a TabBar or a TabHost draws the tabs, and
 * launchFragment hides and shows fragments in containerId through FragmentTransactions. Badge
 * counts come from DbQueries.ContactsTable, read by updateInsets directly or by InsetsPoster,
 * which posts them to EventBus as message code 200 for handleMessage. The constructor only stores
 * arguments; no tab UI exists until attach is called with the views.
 */
package app.contacts;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.adapter.EventRenderer;
import app.adapter.NotificationPagerAdapter;
import app.forum.BaseFragment;
import app.forum.NotificationsFragment;
import app.listeners.ElementSelectListener;
import app.tabs.TabIndicatorFactory;
import app.sections.DbQueries;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.ImageUtils;
import app.ui.JobQueue;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.SwipeScrollView;

// ---------------------------------------------------------------------------
// Tabs
// ---------------------------------------------------------------------------
public class TabsController {

    /**
     * The three name constants are tied to indexes 0, 1 and 2 by tabNameForIndex and indexOfTab.
     * They also serve as TabHost tags, fragment tags in the legacy branch and the tab value
     * written by saveState.
     */
    public static final String TAB_VСЕ = "Все";
    public static final String TAB_ВАЖНЫЕ = "Важные";
    public static final String TAB_НУЖЕН_ОТВЕТ = "Нужен ответ";
    public static final String TAG = "BNRC";


    /**
     * Inverse of indexOfTab for indexes 0 to 2. Any other index, including -1, yields null, which
     * saveState guards with defaultIfNull. For example, tabNameForIndex(3) returns null.
     */
    public static String tabNameForIndex(int tabIndex) {
        switch (tabIndex) {
            case 0:
                return TAB_VСЕ;
            case 1:
                return TAB_ВАЖНЫЕ;
            case 2:
                return TAB_НУЖЕН_ОТВЕТ;
            default:
                return null;
        }
    }

    /**
     * Gives the hex background for a tab's badge circle, which CircleDrawable(String) parses. An
     * out-of-range index falls to "#000000". That includes the -1 that indexOfTab returns for an
     * unknown name.
     */
    public static String colorForIndex(int tabIndex)
    {
        String color="#000000";

        switch (tabIndex) {
            case 0:
                color="#ddfcd1";
                break;
            case 1:
                color="#fefe00";
                break;
            case 2:
                color="#def1ff";
                break;
            default:
                color="#000000";
                break;
        }
        return color;
    }
    /**
     * Matches the exact constant strings only, so a name with a numeric suffix is not recognised
     * here (findTabName handles that). Null or unknown input returns -1, which the constructor and
     * onNewIntent replace with the first tab.
     */
    public static int indexOfTab(String tabId)
    {
        if(tabId!=null) {
            switch (tabId) {
                case TAB_VСЕ: {
                    return 0;
                }
                case TAB_ВАЖНЫЕ: {
                    return 1;
                }
                case TAB_НУЖЕН_ОТВЕТ: {
                    return 2;
                }
            }
        }
        return -1;

    }


    /**
     * Created only by the legacy branch of setupTabs when useNotificationTabs is set. Until then
     * getTabView returns null for it.
     */
    private TabBar notificationTabs;
    private ViewPager2 pager;
    private TabLayout tabLayout;
    private NotificationPagerAdapter pagerAdapter;
    private BaseActivity activity;
    private String tabId;
    private int containerId;
    private ElementSelectListener callback;
    private FragmentManagerProvider fragmentManagerProvider;
    private HorizontalScrollView tabScrollView;
    private LinearLayout tabContainer;
    /**
     * Index of the starting tab, resolved in the constructor. It stays in the range 0 to 2 because
     * unknown names fall back to 0.
     */
    private int selectedIndex=-1;


    /**
     * The last badge values applied to tabs 0, 1 and 2. They start at -1, so the first
     * updateInsets call updates every badge whose value differs from -1.
     */
    private int lastTopInset=-1;
    private int lastBottomInset=-1;
    private int lastSideInset=-1;


    /**
     * Views for the TabBar variant of the legacy branch. Both stay null until attach, and
     * setupTabs only makes them visible when non-null.
     */
    private HorizontalScrollView legacyScrollView=null;
    private LinearLayout legacyContainer=null;


    /**
     * The serialized page history passed to the constructor, which parses it into pageHistory.
     */
    private String historyString="";
    private TabHost tabHost;
    /**
     * Within the legacy branch, true selects the TabBar strip and false the TabHost widget.
     * getTabView, refreshTabTextColors, onTabSelected and invalidateTabsWidth all branch on it.
     */
    private boolean useNotificationTabs=true;
    private ScreenWidthProvider screenWidthProvider;

    private int indexToScroll=-1;
    /**
     * One-shot flag set just before onTabSelected changes the TabHost tab by code. The change
     * listener clears it and returns, so that programmatic switch does not call selectTab and
     * launch the fragment a second time.
     */
    private boolean suppressTabChange;

    /**
     * Chooses between the ViewPager2 path and the legacy paths in setupTabs, updateBadge,
     * refreshTabTextColors, getTabView, invalidateTabsWidth, launchFragment, getCurrentFragment,
     * saveState and goBack.
     */
    private boolean usePagerMode=true;
    /**
     * The page shown before the most recent onPageSelected. It is pushed onto pageHistory when the
     * next page change arrives.
     */
    private int currentPage=-1;
    /**
     * When false, the next onPageSelected skips its push and sets the flag back to true. goBack
     * clears it so that moving back does not record the page being left.
     */
    private boolean historyEnabled;
    /**
     * Stack of page indexes. The top is the page to return to, and goBack leaves the bottom entry
     * in place.
     */
    private Stack<Integer> pageHistory;
    /**
     * Rebuilt by setupTabs in index order. The pager adapter, the legacy tab loops, findTabName
     * and invalidateTabsWidth all read it.
     */
    private ArrayList<String> tabNames=new ArrayList<>();
    private List<EventRenderer> eventRenderers=new ArrayList<>();

    /**
     * Supplies the FragmentManager for the legacy branch. ensureFragmentManager fetches it lazily
     * and caches it.
     */
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }
    /**
     * When present, overrides the activity's display width in getScreenWidth.
     */
    public interface ScreenWidthProvider {
        int getWidth();
    }

    /**
     * Stores the arguments without touching any view. A null or unknown tabId becomes index 0 and
     * the first tab name, so selectedIndex and tabId always name a real tab.
     */
    public TabsController(BaseActivity activity,String tabId, String historyString,
                          int containerId,
                          ElementSelectListener callback,
                          FragmentManagerProvider fragmentManagerProvider,
                          ScreenWidthProvider screenWidthProvider) {
        this.activity = activity;
        this.tabId = tabId;
        this.historyString=historyString;
        this.containerId = containerId;
        this.callback = callback;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.screenWidthProvider=screenWidthProvider;

        selectedIndex = indexOfTab(tabId);
        if(selectedIndex<0) {
            selectedIndex = 0;
            this.tabId= TAB_VСЕ;
        }
        pageHistory= TextUtils2.parseIntStack(historyString);
    }

    /**
     * Builds the tab UI for the active mode and then launches the initial tab's fragment. The
     * TabHost path returns early, without launching, when the activity is no longer valid.
     */
    private void setupTabs()
    {
        // Clearing first keeps repeated calls from adding the names twice.
        tabNames.clear();

        tabNames.add(TAB_VСЕ);
        tabNames.add(TAB_ВАЖНЫЕ);
        tabNames.add(TAB_НУЖЕН_ОТВЕТ);

        if(usePagerMode) {
            if(pager!=null&& tabLayout !=null) {
                pagerAdapter = new NotificationPagerAdapter(activity.getSupportFragmentManager(),
                        activity.getLifecycle(),
                        activity,
                        tabNames);
                pager.setAdapter(pagerAdapter);

                // A limit of size minus one keeps every page within reach of the current one. With
                // three tabs the limit is 2, so the pager retains all pages and
                // getExistingFragment can find them.
                if(tabNames.size()>1)
                    pager.setOffscreenPageLimit(tabNames.size()-1);

                // The strategy configures nothing because each tab gets a custom view from the
                // adapter after attach creates the tabs.
                TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                });
                tabLayoutMediator.attach();

                // The pager moves to the starting page before the page-change callback is
                // registered, so this first jump is not recorded in history.
                currentPage=selectedIndex;
                pager.setCurrentItem(currentPage, false);
                // The history is seeded with the starting page only when the constructor found no
                // saved history.
                if(this.pageHistory==null||this.pageHistory.size()==0) {
                    pageHistory= new Stack<>();
                    pageHistory.push(selectedIndex);
                }

                pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Records the page being left. For example, from history [0] a move from
                        // page 0 to page 2 pushes 0, giving [0, 0]. goBack then pops 0 and returns
                        // with historyEnabled false, so the move back pushes nothing and leaves
                        // [0].
                        if(historyEnabled)
                            pageHistory.push(currentPage);
                        else
                            historyEnabled=true;
                        currentPage=position;
                        refreshTabTextColors(position);
                        refreshCurrentFragment();
                        super.onPageSelected(position);
                    }
                });

                // From here on, every page change is recorded until goBack disables it for one
                // change.
                historyEnabled=true;

                // The strip's height is set to the diameter of the largest badge. The cast assumes
                // the TabLayout sits in a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                layoutParams.height = measureBadgeSize();
                tabLayout.setLayoutParams(layoutParams);

                // The mediator's attach has created one tab per adapter page, so the custom tab
                // views can now be set by index.
                int cnt=tabLayout.getTabCount();
                for (int i = 0; i < cnt; i++) {
                    tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
                }
                // Tab selection is handled through the pager callback above; all three methods of
                // this listener are empty.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });

                // Colors the starting tab's caption directly, since the page callback was
                // registered after the pager was positioned.
                refreshTabTextColors(selectedIndex);

                // Reads the counts from the database and fills the three badges, which also
                // triggers a width pass when any badge changed.
                updateInsets(0,0,0,true);
            }
        }
        else {
            if (useNotificationTabs) {
                if (legacyContainer != null) {
                    legacyContainer.setVisibility(View.VISIBLE);
                }
                if (legacyScrollView != null)
                    legacyScrollView.setVisibility(View.VISIBLE);

                notificationTabs = new TabBar();
                int colorTransparent = ImageUtils.getColor(activity, R.color.colorTransparent);
                int colorPrimaryDark = ImageUtils.getColor(activity, R.color.colorPrimaryDark);
                notificationTabs.init("talvovan_notification_tabs", activity, legacyContainer, legacyScrollView,
                        0, colorTransparent, colorPrimaryDark);

                // Each tab view carries its tab name as its tag. Clicks on a null view or an
                // untagged view are ignored.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null)
                            return;
                        String name = (String) view.getTag();
                        if (name == null)
                            return;
                        selectTab(name);
                    }
                };

                // Builds each tab's indicator from the shared tab layout. The badge initially
                // shows 10 plus the tab index, for example "12" on tab 2, until updateInsets sets
                // the real count. The view is inflated first and null is returned if the activity
                // is no longer valid.
                TabIndicatorFactory factory = new TabIndicatorFactory() {
                    @Override
                    public LinearLayout createIndicator(String name, boolean invalidateText) {
                        int tabIndex = indexOfTab(name);

                        View itemView = BaseActivity.inflaterFor(activity).inflate(R.layout.talvovan_notification_tab_layout, null);

                        TextView captionTextView = (TextView) itemView.findViewById(R.id.talvovanNotificationTabCaption);

                        if (captionTextView != null) {
                            ViewUtils.setTypefaceRecursive(captionTextView, activity);
                            // Badge and caption text use five sixths of the message text size, so
                            // a size of 18 gives 15.
                            float fontSize = FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f;
                            ViewUtils.setTextSize(captionTextView, fontSize);

                            captionTextView.setText(name);
                            captionTextView.setTextColor(Color.parseColor("#ffffff"));
                        }

                        RelativeLayout circle = itemView.findViewById(R.id.talvovanNotificationCircleLayout);
                        if (circle != null) {
                            captionTextView.setPadding(0, 0, ViewUtils.dpToPx(5, activity), 0);
                            TextView countTextView = (TextView) itemView.findViewById(R.id.talvovanNotificationTabCount);
                            if (countTextView != null) {

                                ViewUtils.setTypefaceRecursive(countTextView, activity);
                                float fontSize = FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f;
                                ViewUtils.setTextSize(countTextView, fontSize);
                                countTextView.setTextColor(Color.parseColor("#46647e"));
                                String count = "" + (10 + tabIndex);
                                countTextView.setText(count);
                                BaseActivity.applyBadgeStyle(circle, countTextView);
                                DrawableUtils.setBackground(circle, new CircleDrawable(colorForIndex(tabIndex)));
                            }
                        }

                        if (!BaseActivity.isActivityValid(activity))
                            return null;


                        LinearLayout result = new LinearLayout(activity);
                        result.addView(itemView);
                        return result;
                    }


                };
                // All tabs share one click listener and one indicator factory, so a tab is
                // identified only by its name tag.
                for (String name0 : tabNames) {
                    notificationTabs.addTab(name0, onClickListener, factory);
                }
                // The badges are filled before layoutTabs so that the strip is laid out with the
                // real badge widths.
                updateInsets(0,0,0,true);
                notificationTabs.layoutTabs();
                notificationTabs.selectTab(0);
            } else {
                if (tabHost != null)
                    tabHost.setup();
                else
                    AppLog.logWarning("BNA", "TalvovanNotificationsActivity.onCreate 1 init tabhost !!! no tab host !!!");


                // Returning here also skips the launchFragment call at the end of setupTabs.
                if (!BaseActivity.isActivityValid(activity))
                    return;

                LayoutInflater inflater = BaseActivity.inflaterFor(activity);
                if (tabHost != null) {
                    tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                    tabHost.getTabWidget().setMeasureWithLargestChildEnabled(false);

                    // Builds the same indicator as the TabBar factory, but inflates it directly
                    // into a TabSpec.
                    for (String name : tabNames) {
                        int tabIndex = indexOfTab(name);

                        TabHost.TabSpec tabSpec = tabHost.newTabSpec(name);
                        View itemView = inflater.inflate(R.layout.talvovan_notification_tab_layout, null);

                        TextView captionTextView = (TextView) itemView.findViewById(R.id.talvovanNotificationTabCaption);
                        if (captionTextView != null) {
                            ViewUtils.setTypefaceRecursive(captionTextView, activity);

                            float fontSize = FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f;
                            ViewUtils.setTextSize(captionTextView, fontSize);

                            captionTextView.setText(name);
                            captionTextView.setTextColor(Color.parseColor("#ffffff"));
                        }

                        RelativeLayout circle = itemView.findViewById(R.id.talvovanNotificationCircleLayout);
                        if (circle != null) {
                            captionTextView.setPadding(0, 0, ViewUtils.dpToPx(5, activity), 0);
                            TextView countTextView = (TextView) itemView.findViewById(R.id.talvovanNotificationTabCount);
                            if (countTextView != null) {
                                ViewUtils.setTypefaceRecursive(countTextView, activity);

                                float fontSize = FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f;
                                ViewUtils.setTextSize(countTextView, fontSize);
                                countTextView.setTextColor(Color.parseColor("#46647e"));
                                String count = "" + (10 + tabIndex);
                                countTextView.setText(count);
                                BaseActivity.applyBadgeStyle(circle, countTextView);
                                DrawableUtils.setBackground(circle, new CircleDrawable(colorForIndex(tabIndex)));
                            }
                        }


                        tabSpec.setIndicator(itemView);
                        // The tab content is the framework's tabcontent frame; the fragments
                        // themselves are placed in containerId by launchFragment.
                        tabSpec.setContent(android.R.id.tabcontent);


                        tabHost.addTab(tabSpec);
                        // The tab just added is the last child of the widget, and its background
                        // is restyled here.
                        int idx = tabHost.getTabWidget().getTabCount() - 1;
                        View view = tabHost.getTabWidget().getChildAt(idx);
                        if (view != null)
                            view.setBackgroundResource(R.drawable.notification_tab_background);
                    }
                    tabContainer.setVisibility(View.VISIBLE);

                    updateInsets(0,0,0,true);

                    // Manual tab switches go through selectTab, which launches the fragment,
                    // unless suppressTabChange marks the switch as coming from onTabSelected.
                    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String name) {
                            if (suppressTabChange) {
                                suppressTabChange = false;
                                return;
                            }

                            selectTab(name);
                        }
                    });

                } else {
                    AppLog.logWarning("BNA", "TalvovanNotificationsActivity.onCreate 2 set tabs !!! no tab host !!!");
                }
            }
        }
        // Launch the fragment of the initial tab
        launchFragment(tabId,-1,null,true);
    }

    /**
     * Shows the count when badge is positive and hides the circle otherwise. It also hides the
     * circle when formatCount returns an empty string. The caption keeps a 5 dp right padding only
     * while the circle is visible. invalidate requests a legacy width pass; updateInsets passes
     * false and runs one pass after all three badges.
     */
    private void updateBadge(int tabIndex, int badge,boolean invalidate) {
        View itemView=getTabView(tabIndex);
        if(itemView==null)
            return;
        TextView countTextView = (TextView) itemView.findViewById(R.id.talvovanNotificationTabCount);
        TextView captionTextView = (TextView) itemView.findViewById(R.id.talvovanNotificationTabCaption);
        RelativeLayout circle = itemView.findViewById(R.id.talvovanNotificationCircleLayout);
        if(countTextView!=null&&captionTextView!=null&&circle!=null) {


            // For example, a badge of 0 makes the circle GONE and removes the caption padding.
            boolean visible=badge>0;
            int visiblity=visible? View.VISIBLE: View.GONE;
            circle.setVisibility(visiblity);

            if(visible) {

                String count = TextUtils2.formatCount(badge);
                countTextView.setText(count);
                if (count.length() != 0) {
                    // The circle is resized for each new count because a longer count needs a
                    // larger diameter.
                    sizeBadgeCircle(circle, countTextView);
                    captionTextView.setPadding(0, 0, ViewUtils.dpToPx(5, activity), 0);
                }
                else
                {
                    circle.setVisibility(View.GONE);
                    captionTextView.setPadding(0, 0, 0, 0);
                }
            } else {
                captionTextView.setPadding(0, 0, 0, 0);
            }

            // In pager mode the TabLayout lays itself out, so only the legacy strips need a width
            // pass.
            if(!usePagerMode && invalidate) {
                invalidateTabsWidth();
            }

        }
    }

    /**
     * Gives the selected caption "#46647e" and every other caption "#ffffff". An index of -1, as
     * from indexOfTab on a numbered name, gives all captions the unselected color.
     */
    private void refreshTabTextColors(final int selectedIndex) {
        if(usePagerMode) {

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                boolean select=i == selectedIndex;
                View itemView = tabLayout.getTabAt(i).getCustomView();

                if (itemView != null) {
                    TextView captionTextView = (TextView)itemView.findViewById(R.id.talvovanNotificationTabCaption);

                    if(captionTextView!=null) {
                        captionTextView.setTextColor(Color.parseColor(select ? /* selected */"#46647e" : "#ffffff"));
                    }
                }
            }


        }
        else {

            if (tabHost != null) {
                // The number of tabs comes from the TabBar or from the TabHost widget, depending
                // on useNotificationTabs.
                int tabSpecCount = useNotificationTabs ? notificationTabs.getTabCount() : tabHost.getTabWidget().getChildCount();
                for (int i = 0; i < tabSpecCount; i++) {
                    boolean select = i == selectedIndex;

                    View itemView = getTabView(i);

                    if (itemView != null) {
                        TextView captionTextView = (TextView) itemView.findViewById(R.id.talvovanNotificationTabCaption);

                        if (captionTextView != null) {
                            captionTextView.setTextColor(Color.parseColor(select ? /* selected */"#46647e" : "#ffffff"));
                        }
                    }
                }
            } else {
                AppLog.logWarning("BNA", "TalvovanNotificationsActivity.invalidateTabTextColor !!! no tab host !!!");
            }
        }
    }

    /**
     * Makes the circle's diameter the diagonal of the measured count text, so the text's corners
     * fit inside it. For example, text measuring 30 by 40 has a diagonal of 50. Half of that is
     * 25, plus 1 is 26, and shifting left doubles it to 52.
     */
    private void sizeBadgeCircle(RelativeLayout circle, TextView countTextView) {
        if(circle!=null&&countTextView!=null) {
            ViewGroup.LayoutParams layoutParams = circle.getLayoutParams();
            countTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int height = countTextView.getMeasuredHeight();
            int width = countTextView.getMeasuredWidth();
            int size = (int) (Math.sqrt((height * height) + (width * width)) * 0.5);
            size++;
            size <<= 1;
            layoutParams.width = layoutParams.height = size;
            circle.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fills a circle centered in its bounds, with a radius of half the shorter side. The radius is
     * 0 until bounds are set, so the circle only appears once the view assigns bounds.
     */
    public static class CircleDrawable extends Drawable {
        private int radius = 0;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private int color=Color.parseColor("#000000");

        public CircleDrawable(int color){
            this.color=color;
            paint.setColor(color);
        }
        /**
         * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
         */
        public CircleDrawable(String color){
            this.color=Color.parseColor(color);
            paint.setColor(this.color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds=getBounds();
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
        }

        @Override
        public void setAlpha(int i) {
            paint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        /**
         * TRANSLUCENT because the corners outside the circle are left unpainted.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // For example, bounds of 52 by 40 give a radius of 20.
            radius = Math.min(bounds.width(), bounds.height()) / 2;
        }
    }

    /**
     * Draws a filled circle and, when strokeWidth is positive, a ring inside its edge. Both share
     * the radius computed in onBoundsChange.
     */
    public static class BorderedCircleDrawable extends Drawable {
        private int radius = 0;

        private int fillColor = Color.parseColor("#000000");
        private int strokeColor = Color.parseColor("#000000");

        private int strokeWidth = 0;

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        public BorderedCircleDrawable(int fillColor, int strokeColor, int strokeWidth) {
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            fillPaint.setColor(fillColor);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, fillPaint);

            if (strokeWidth > 0) {
                // A stroke is centered on its path, so pulling the path in by half the width keeps
                // the ring inside the bounds. For example, a radius of 20 and a stroke of 4 give a
                // path radius of 18, and the ring spans 16 to 20.
                float inset = radius - (strokeWidth * 0.5f);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), inset, strokePaint);
            }
        }

        @Override
        public void setAlpha(int i) {
            fillPaint.setAlpha(i);
            strokePaint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
            strokePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            radius = Math.min(bounds.width(), bounds.height()) / 2;
        }
    }




    /**
     * Created lazily and then reused, so handleMessage and onNewIntent hand the same Runnable to
     * JobQueue.
     */
    private InsetsPoster insetsPoster=null;
    private InsetsPoster getInsetsPoster()
    {
        if(insetsPoster==null)
            insetsPoster=new InsetsPoster();
        return  insetsPoster;
    }
    /**
     * Reads the three counts from DbQueries.ContactsTable and posts them to EventBus as message
     * code 200. handleMessage applies that message through updateInsets without querying again.
     */
    public  class InsetsPoster implements Runnable {

        public int topInset = 0;
        public int bottomInset = 0;
        public int sideInset = 0;
        @Override
        public void run() {
            topInset = DbQueries.ContactsTable.getTopInset();
            bottomInset = DbQueries.ContactsTable.getBottomInset();
            sideInset = DbQueries.ContactsTable.getSideInset();
            EventBus.post(200, 0, 0, new Insets(topInset, bottomInset, sideInset));
        }
    }

    /**
     * Value carrier for message code 200; handleMessage checks the type before reading it.
     */
    public class Insets {
        public int topInset;
        public int bottomInset;
        public int sideInset;
        public Insets(int topInset, int bottomInset, int sideInset) {
            this.topInset=topInset;
            this.bottomInset=bottomInset;
            this.sideInset=sideInset;
        }
    }



    /**
     * Uses the same diagonal formula as sizeBadgeCircle, applied to "99+", to get the badge
     * diameter that setupTabs uses as the TabLayout height. It returns 0 when the activity is no
     * longer valid.
     */
    private int measureBadgeSize() {

        if(!BaseActivity.isActivityValid(activity))
            return 0;

        TextView textView=new TextView(activity);
        try {
            ViewUtils.setTypefaceRecursive(textView, activity);
            float fontSize = FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f;
            ViewUtils.setTextSize(textView, fontSize);
            textView.setText("99+");
            textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int height = textView.getMeasuredHeight();
            int width = textView.getMeasuredWidth();
            int size2 = (int) (Math.sqrt((height * height) + (width * width)) * 0.5);
            size2++;
            size2 *= 2;
            return size2;
        } finally {
            textView=null;
        }
    }


    /**
     * Stores the views and builds the tabs; setupTabs is reached only through here. Each call runs
     * setupTabs again, which registers its listeners and callbacks again.
     */
    public void attach(TabHost tabHost,
                       HorizontalScrollView tabScrollView,
                       LinearLayout tabContainer,
                       LinearLayout legacyContainer,
                       HorizontalScrollView legacyScrollView,
                       ViewPager2 pager, TabLayout tabLayout)
    {
        this.tabHost = tabHost;
        this.tabScrollView = tabScrollView;
        this.tabContainer = tabContainer;
        this.legacyContainer=legacyContainer;
        this.legacyScrollView=legacyScrollView;
        this.pager=pager;
        this.tabLayout=tabLayout;
        setupTabs();
    }

    /**
     * Runs after each page change and calls onBeforeHide on the fragment of the page now current.
     */
    public void refreshCurrentFragment()
    {
        Fragment fragment = getCurrentFragment();
        if(fragment!=null&&fragment instanceof NotificationsFragment) {
            ((NotificationsFragment) fragment).onBeforeHide();
        }
    }

    /**
     * Called with text from a fragment's TextListener. When the selected tab's tag is not a prefix
     * of that text, it maps the text to a tab name and selects that tab. A null selected tag
     * becomes "", a prefix of every string, so no switch happens then.
     */
    public void onTabSelected(String tabSpecName)
    {
        if(tabHost !=null) {

            final String tabTag = useNotificationTabs? notificationTabs.getSelectedTag():tabHost.getCurrentTabTag();

            String title = TextUtils2.defaultIfNull(tabTag, "");
            if(tabSpecName != null && tabSpecName.startsWith(title) == false) {
                String tabName = findTabName(tabSpecName);
                // findTabName returns "" when nothing matches, and the switch is skipped in that
                // case.
                if (tabName.length() > 0) {
                    if(useNotificationTabs)
                        notificationTabs.selectTabByTag(tabName);
                    else {
                        // Set before the change so the TabHost listener swallows the notification
                        // instead of launching the fragment again.
                        this.suppressTabChange = true;
                        tabHost.setCurrentTabByTag(tabName);
                    }
                }
            }

            // indexOfTab matches exact names only, so a numbered name such as the second tab name
            // followed by "2" leaves every caption in the unselected color.
            refreshTabTextColors(indexOfTab(tabSpecName));
        } else {
            AppLog.logWarning(TAG, String.format("TalvovanNotificationsRepresentationController.invalidateTab name=%s !!! no tab host !!!", TextUtils2.defaultIfNull(tabSpecName, "(null)")));

        }

    }

    // Returns the tab name equal to the given name or being its prefix followed by a number
    private String findTabName(String name) {
        // Tabs are tried in index order and the first match wins. The suffix after a tab name must
        // parse as a non-negative integer; a suffix that fails to parse gives -1 and is rejected.
        if (name != null && name.length() > 0) {
            for (int i = 0; i < tabNames.size(); i++) {
                String tabName = tabNames.get(i);
                boolean matches = name.equals(tabName);
                if (!matches && name.startsWith(tabName)
                        && TextUtils2.parseIntOrDefault(name.substring(tabName.length()), -1) >= 0)
                    matches = true;
                if (matches)
                    return tabName;
            }
        }
        return "";
    }


    /**
     * Returns the view holding the caption and badge for the active mode, or null. Lookup
     * exceptions are swallowed and also give null.
     */
    private View getTabView(int tabIndex) {

        if(usePagerMode) {
            if(tabLayout!=null)
                try {

                    TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);

                    if (tab != null) {
                        return tab.getCustomView();
                    }
                } catch(Exception ignored){}
            return null;
        }
        else
        if(useNotificationTabs)
        {
            if (notificationTabs == null)
                return null;
            return notificationTabs.getTabAt(tabIndex);
        }
        else
        {
            if (tabHost == null)
                return null;
            try {
                return tabHost.getTabWidget().getChildAt(tabIndex);
            } catch (Exception ignored) {

            }
            return null;
        }
    }

    /**
     * In the TabHost variant, measures each tab's natural width. If the total fits the screen, the
     * widths are stretched to fill it: in proportion when the widest tab exceeds an equal share,
     * otherwise equally. Rounding leftovers go one pixel at a time to the first tabs. The results
     * become layout weights.
     */
    public void invalidateTabsWidth()
    {
        if(usePagerMode)
        {
            if(tabLayout!=null)
                tabLayout.invalidate();
        }
        else
        {
            AppLog.logInfo(TAG, ">tabs:biznot");

            if (useNotificationTabs) {
                if (notificationTabs != null)
                    notificationTabs.layoutTabs();
                else
                    AppLog.logWarning(TAG, "bizonnotificationtabs invalidateTabsWidth !!! no tabsController !!!");
            } else {
                if (tabHost != null) {
                    ArrayList<Integer> tabWidthList = new ArrayList<>();
                    int max = 0;
                    int totalWidth = 0;
                    int cnt = tabNames.size();
                    for (int i = 0; i < cnt; i++) {
                        int w = 0;
                        View tabView = tabHost.getTabWidget().getChildAt(i);
                        if (tabView != null) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                            tabView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            w = tabView.getMeasuredWidth();
                            // A tab view that is missing counts as width 0 but still takes a slot
                            // in tabWidthList.
                            if (w > max)
                                max = w;
                            totalWidth += w;
                        }
                        AppLog.logInfo(TAG, String.format(">tabs:biznot %d need %d", i, w));
                        tabWidthList.add(w);
                    }
                    AppLog.logInfo(TAG, String.format(">tabs:biznot max -> %d", max));

                    int screenWidth = getScreenWidth();

                    AppLog.logInfo(TAG, String.format(">tabs:biznot screen - %d", screenWidth));
                    AppLog.logInfo(TAG, String.format(">tabs:biznot total - %d", totalWidth));


                    // When the tabs overflow, the natural widths are kept as weights and the
                    // scroll view wraps its content so the strip can scroll.
                    boolean scroll = totalWidth > screenWidth;

                    tabScrollView.setScrollbarFadingEnabled(!scroll);
                    // An empty tab list keeps totalWidth at 0, which skips the redistribution and
                    // the divisions by cnt.
                    if (totalWidth > 0 && screenWidth > 0) {

                        if (!scroll) {


                            float avWidth = (float) (screenWidth) / (float) cnt;


                            AppLog.logInfo(TAG, String.format(">tabs:biznot avwidth -> %d", (int) avWidth));

                            // For example, with a screen of 1000 and widths 200, 300 and 400
                            // (total 900), the equal share is 333.3, less than the widest tab.
                            // Scaling by 1000/900 gives 222, 333 and 444, a sum of 999. With
                            // widths 100, 150 and 200 on a screen of 900, each tab gets 300
                            // instead.
                            boolean leftOnSize = avWidth < max;

                            int totalLeft = 0;
                            for (int i = 0; i < cnt; i++) {
                                float w = (int) tabWidthList.get(i);
                                w = (int) (leftOnSize ? (w * (float) (screenWidth)) / (float) totalWidth : avWidth);

                                totalLeft += (int) w;
                                tabWidthList.set(i, (int) w);
                            }

                            totalLeft = screenWidth - totalLeft;
                            if (totalLeft > 0) {
                                // Spreads what truncation lost: one is the even share and l the
                                // remainder. In the example above one is 0 and l is 1, so the
                                // first tab grows from 222 to 223.
                                int one = (int) (totalLeft / (float) cnt);
                                int l = totalLeft - one * cnt;
                                AppLog.logInfo(TAG, String.format(">tabs:biznot left sp=%d one=%d l=%d", totalLeft, one, l));

                                for (int i = 0; i < cnt; i++) {
                                    int w = tabWidthList.get(i) + one;
                                    if (l > 0) {
                                        w++;
                                        l--;
                                    }
                                    AppLog.logInfo(TAG, String.format(">tabs:biznot %d w -> %d", i, w));
                                    tabWidthList.set(i, w);

                                }

                            }
                        }
                    }

                    int wt = 0;
                    for (int i = 0; i < cnt; i++) {
                        View tabView = tabHost.getTabWidget().getChildAt(i);
                        if (tabView != null) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();

                            int w = tabWidthList.get(i);
                            layoutParams.weight = w;
                            wt += w;

                            AppLog.logInfo(TAG, String.format(">tabs:biznot %d w f -> %d", i, w));
                            tabView.setLayoutParams(layoutParams);
                        }
                    }
                    // Setting weightSum to the sum of the weights gives each tab a share of the
                    // widget equal to its computed width divided by the total.
                    tabHost.getTabWidget().setWeightSum(wt);

                    ViewGroup.LayoutParams layoutParams = tabScrollView.getLayoutParams();
                    // The scroll view wraps its content when the tabs overflow and matches the
                    // parent's width otherwise.
                    layoutParams.width = (scroll ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
                    tabScrollView.setLayoutParams(layoutParams);
                } else {
                    AppLog.logWarning("BNA", "TalvovanNotificationsActivity.invalidateTabsWidth !!! no tab host !!!");
                }
            }
        }
    }

    private int getScreenWidth() {
        return screenWidthProvider != null ? screenWidthProvider.getWidth() : activity.getDisplaySize().x;
    }

    /**
     * In pager mode, puts the tab index under "mode_id", plus every extra entry, into a Bundle.
     * The Bundle goes to the existing or newly created page fragment through setPendingState, and
     * the pager then jumps without animation. An unknown name does nothing there. The legacy
     * branch swaps fragments in containerId instead.
     */
    public synchronized void launchFragment(String tabSpecName, int cloudId, HashMap<String,String> extra, boolean bringToFront) {

        int tabId = indexOfTab(tabSpecName);

        if(usePagerMode && pager!=null&&pagerAdapter!=null){
            if(tabId>=0){
                Bundle bundle = new Bundle();

                BundleUtils.putInt(bundle, "mode_id", tabId);
                if(extra!=null){
                    for (Map.Entry<String,String> e:extra.entrySet()) {
                        BundleUtils.putString(bundle, e.getKey(), e.getValue());
                    }

                }
                // Prefers the fragment the adapter already holds so the state reaches the page
                // actually shown.
                BaseFragment tabFragment = (BaseFragment)pagerAdapter.getExistingFragment(tabId);
                if(tabFragment==null)
                    tabFragment = (BaseFragment)pagerAdapter.createFragment(tabId);

                if(tabFragment!=null)
                    tabFragment.setPendingState(bundle);

                pager.setCurrentItem(tabId, false);
            }

        } else {
            try {
                ensureFragmentManager();
                if (fragmentManager == null) {
                    AppLog.logWarning("BNRC", "launchFragment no fragmentManager!");
                    return;
                }

                // Whatever occupies the container now is hidden further down so that only the
                // chosen tab's fragment is visible.
                Fragment oldFragment = fragmentManager.findFragmentById(containerId);
                boolean hasOldFragment = oldFragment != null;
                String tag = tabSpecName;
                // The tab name doubles as the fragment tag, so each tab has at most one fragment,
                // reused across launches.
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                boolean hasFragment = fragment != null;
                if (!hasFragment) {

                    // Only the three tab names create a fragment. Any other name leaves fragment
                    // null, and no transaction is committed.
                    switch (tag) {
                        case TAB_VСЕ: {
                            fragment = new NotificationsFragment();
                            break;
                        }
                        case TAB_ВАЖНЫЕ: {
                            fragment = new NotificationsFragment();
                            break;
                        }
                        case TAB_НУЖЕН_ОТВЕТ: {
                            fragment = new NotificationsFragment();
                            break;
                        }
                    }
                }

                if (fragment != null) {

                    // The listeners are set on every launch, so a reused fragment gets fresh
                    // callbacks bound to this controller.
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).setTextListener(new BaseFragment.TextListener() {
                            @Override
                            public void onText(String text) {
                                onTabSelected(text);
                            }
                        });

                        ((BaseFragment) fragment).setActionListener(new BaseFragment.ActionListener() {
                            @Override
                            public void onAction() {
                            }
                        });
                    }
                    ((NotificationsFragment) fragment).setSwipeListener(new SwipeScrollView.SwipeActionListener() {
                        @Override
                        public void onSwipeUp() {

                        }

                        @Override
                        public void onSwipeLeft() {
                            // Swiping left moves to the next tab (+1) and swiping right to the
                            // previous one (-1); scrollToAdjacentTab stops at either end.
                            scrollToAdjacentTab(1);
                        }

                        @Override
                        public void onSwipeRight() {
                            scrollToAdjacentTab(-1);
                        }

                        @Override
                        public void onSwipeDown() {

                        }
                    });
                }
                if (fragment != null) {

                    Bundle bundle = new Bundle();

                    BundleUtils.putInt(bundle, "mode_id", tabId);
                    if(extra!=null){
                        for (Map.Entry<String,String> e:extra.entrySet()) {
                            BundleUtils.putString(bundle, e.getKey(), e.getValue());
                        }

                    }
                    // The arguments carry the same "mode_id" and extras as the pager branch's
                    // pending state.
                    fragment.setArguments(bundle);
                }

                if (fragment != null) {


                    FragmentTransaction tr = fragmentManager.beginTransaction();
                    // The old fragment is hidden rather than removed, so its state survives for
                    // when its tab is shown again.
                    if (hasOldFragment) {
                        tr.hide(oldFragment);
                    }
                    if (hasFragment == false) {
                        tr.add(
                                containerId,
                                fragment,
                                tag);

                        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else {
                        tr.show(fragment);
                    }
                    // Each switch is a back-stack entry whose name BaseActivity.backStackName
                    // derives from the tab name and bringToFront.
                    tr.addToBackStack(BaseActivity.backStackName(tabSpecName, bringToFront));
                    tr.commit();
                    // Runs the committed transaction at once, so the new fragment is in place when
                    // this method returns.
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception ex) {
                // Any failure in the legacy switch is logged and swallowed, leaving the previous
                // fragment on screen.
                AppLog.logException(ex);
                AppLog.logWarning("BNA", "launchFragment exception " + ex.getMessage());
            }
        }

    }

    /**
     * Derives the neighbour from the current fragment's mode rather than from the pager or tab
     * state. For example, mode 1 with a negative offset goes to tab 0 and with a non-negative
     * offset to tab 2. Mode 0 ignores a negative offset, mode 2 a non-negative one, and any other
     * mode does nothing.
     */
    public void scrollToAdjacentTab(int offset)
    {
        NotificationsFragment oldFragment = (NotificationsFragment)getCurrentFragment();
        if(oldFragment!=null) {
            int oldTabId=oldFragment.getMode();
            String newTabId=null;
            switch (oldTabId) {
                case 0: {
                    if(offset<0)
                        return;
                    newTabId=tabNameForIndex(1);
                    break;
                }
                case 1: {
                    newTabId= offset < 0 ? tabNameForIndex(0) : tabNameForIndex(2);
                    break;
                }
                case 2: {
                    if (offset >= 0)
                        return;
                    newTabId=tabNameForIndex(1);
                    break;
                }

            }
            if(newTabId!=null) {
                String tabName=newTabId;
                // The launch is posted with runOnUiThread because it changes views and fragments.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchFragment(tabName, -1,null,false);
                    }
                });
            }
        }
    }


    /**
     * Entry point for clicks and TabHost changes; the launch passes bringToFront as false.
     */
    public void selectTab(String name){


        indexToScroll = -1;

        launchFragment(name,-1,null,false);

        AppLog.logInfo("BNA", String.format("notifications for tabId=\"%s\" indexToScroll=%d", name, indexToScroll));
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack, so callers need at least one entry
     * in the history.
     */
    public void popHistory() {
        if(pageHistory!=null)
            pageHistory.pop();
    }



    /**
     * Passes null and 4 to the listener.
     */
    public void notifyCallbackClose() {
        if (callback!=null)
            callback.onElementSelected(null, 4);
    }

    /**
     * Codes 78 to 80 schedule InsetsPoster on JobQueue with a delay of 200. Code 200 carries the
     * counts InsetsPoster read and applies them without another database query. The method returns
     * false in every case.
     */
    public boolean handleMessage(Message m) {
        switch (m.what) {
            case 78:
            case 79:
            case 80: {
                //update after delay
                JobQueue.enqueueDelayed(getInsetsPoster(),200);
                break;
            }
            case 200: {
                if(m.obj != null) {
                    if (m.obj instanceof Insets) {
                        Insets insets = (Insets) m.obj;
                        updateInsets(insets.topInset, insets.bottomInset, insets.sideInset, false);
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * With queryData set, ignores its arguments and reads the counts from DbQueries.ContactsTable.
     * Only badges whose value changed are updated, and a single width pass follows. For example,
     * with the last values at (3, 0, 5), a new reading of (3, 2, 5) only updates tab 1 to show 2.
     */
    public void updateInsets(final int topInset, final int bottomInset, final int sideInset,boolean queryData) {

        final int ti;
        final int bi;
        final int si;
        if(queryData) {
            ti = DbQueries.ContactsTable.getTopInset();
            bi = DbQueries.ContactsTable.getBottomInset();
            si = DbQueries.ContactsTable.getSideInset();
        }
        else
        {
            ti=topInset;
            bi=bottomInset;
            si=sideInset;
        }

        boolean postInvalidate=false;
        if (lastTopInset != ti) {
            lastTopInset = ti;
            updateBadge(0, ti,false);
            postInvalidate=true;
        }
        if (lastBottomInset != bi) {
            lastBottomInset = bi;
            updateBadge(1, bi,false);
            postInvalidate=true;
        }

        if (lastSideInset != si) {
            lastSideInset = si;
            updateBadge(2, si,false);
            postInvalidate=true;
        }
        if(postInvalidate)
            invalidateTabsWidth();

    }

    /**
     * Handles back in pager mode while the history holds more than one entry. It pops the top
     * index and animates to it with recording disabled. It returns true when it moved the pager.
     * It returns false when the history is empty, has one entry or the pager is missing, so the
     * caller can run its default back handling.
     */
    public boolean goBack() {
        if(usePagerMode && pageHistory!=null &&pageHistory.size()>1) {
            if(pager==null)
                return false;
            historyEnabled=false;
            try {
                Integer prevHistoryPage = pageHistory.pop();
                if (prevHistoryPage != null) {
                    pager.setCurrentItem(prevHistoryPage.intValue(), true);
                    return true;
                }
                // Recording is re-enabled here only when the popped entry was null; otherwise the
                // next onPageSelected does it.
                historyEnabled=true;
            } catch(Exception ignored){


            }
        }

        return false;
    }

    /**
     * Reads the tab name from the intent extra and falls back to the first tab when the name is
     * missing or unknown. It then launches that tab and refreshes the badges right away through
     * InsetsPoster.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            String tab = BundleUtils.getStringExtra(intent, "talvovan_notification_type", "");
            if (indexOfTab(tab) < 0)
                tab = TAB_VСЕ;
            launchFragment(tab,-1,null,false);

            // Fetch notification tabs data
            JobQueue.enqueue(getInsetsPoster());
        }
    }

    public void saveState(Bundle data) {
        int index;
        // Pager mode reads the index from the pager, so attach must have supplied a pager before
        // state is saved.
        if(usePagerMode)
            index= pager.getCurrentItem();
        else {
            Fragment currentFragment = getCurrentFragment();


            // The legacy branch takes the index from the current fragment's mode, or 0 when there
            // is no NotificationsFragment.
            index = (currentFragment != null && currentFragment instanceof NotificationsFragment) ? ((NotificationsFragment) currentFragment).getMode() : 0;
        }

        // A negative index is clamped to 0, and an index above 2 gives null from tabNameForIndex,
        // which is stored as "".
        BundleUtils.putString(data, "talvovan_notification_type",TextUtils2.defaultIfNull( tabNameForIndex(index>=0?index:0),""));
        BundleUtils.putString(data, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", TextUtils2.joinIntStack(this.pageHistory));
    }

    /**
     * In pager mode with a pager and adapter, asks the adapter for the fragment at the current
     * index. Otherwise it falls back to the fragment occupying containerId, or null when no
     * FragmentManager is available.
     */
    public Fragment getCurrentFragment()
    {
        if(usePagerMode)
        {
            if(pager!=null&&pagerAdapter!=null)
                return getCurrentFragment(pager.getCurrentItem());
        }
        ensureFragmentManager();
        return fragmentManager != null ? fragmentManager.findFragmentById(containerId) : null;
    }
    /**
     * Any exception, including a failed cast to NotificationsFragment, results in null.
     */
    private Fragment getCurrentFragment(int index){
        try {
            return (NotificationsFragment) pagerAdapter.createFragment(index);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    /**
     * Describes whichever fragment getCurrentFragment returns, which may be null.
     */
    public String getCurrentTabId()
    {
        Fragment currentFragment = getCurrentFragment();

        return BaseFragment.describeFragment(currentFragment);
    }

    /**
     * Cached by ensureFragmentManager; it stays null until the provider returns one.
     */
    FragmentManager fragmentManager = null;

    /**
     * Fetches the manager once and keeps it. If the provider is missing or returns null, the field
     * stays null and the next call tries again.
     */
    public void ensureFragmentManager() {
        if (fragmentManager == null && fragmentManagerProvider != null) {
            fragmentManager = fragmentManagerProvider.getFragmentManager();
        }
    }
}
