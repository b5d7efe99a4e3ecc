/*
 * Keeps a horizontal row of tab views inside a LinearLayout, tracks which tab is selected, and
 * sizes the tabs to the available width. init must run first to supply the activity, container,
 * optional scroller, layout mode and the two background colors. addTab and addTabView then append
 * tabs, wrapping each caller listener so that a click first selects the tab and forwards only when
 * the click changes the selection. Selection is held as an index into tabViews, and
 * updateTabColors repaints every tab from it. layoutTabs measures the visible tabs, computes
 * widths for layoutMode and applies them, and setTabVisibleByTag runs it again after a real
 * visibility change.
 */
package app.contacts;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.tabs.SizeProvider;
import app.tabs.TabIndicatorFactory;
import app.text.TextUtils2;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.BaseActivity;

public class TabBar {
    private BaseActivity activity;
    private LinearLayout container;
    private String info = null;
    /**
     * 0 keeps the measured widths, growing them to fill the host width or flagging overlap when
     * they do not fit; 1 splits the host width equally; any other value scales the measured widths
     * proportionally.
     */
    private int layoutMode = 0;
    private int normalColor;
    private int selectedColor;
    /**
     * -1 means no tab is selected; clearTabs resets it to this value.
     */
    private int selectedIndex = -1;
    private HorizontalScrollView scroller;
    /**
     * When non-null, supplies the size used by layoutTabs in place of the activity's screen size.
     */
    private SizeProvider sizeProvider;
    /**
     * Created lazily by the first successful addTabView, so it stays null until then and every
     * reader checks for null. Tabs are appended here in the same order they are added to the
     * container, so indexes match the container's children.
     */
    private ArrayList<LinearLayout> tabViews;

    public TabBar() {
    }

    /**
     * Only the x component is used, as the host width in layoutTabs.
     */
    private Point getAvailableSize() {
        if (this.sizeProvider != null) {
            return this.sizeProvider.getSize();
        }
        return this.activity.getScreenSize();
    }

    private String describe() {
        return String.format("info=%s", new Object[]{TextUtils2.defaultIfNull(this.info, "(null)")});
    }

    /**
     * Returns -1 for a null view, before any tab exists, or for a view that is not a tracked tab.
     */
    private int indexOfTab(View v) {
        if (v == null || this.tabViews == null) {
            return -1;
        }
        return this.tabViews.indexOf(v);
    }

    /**
     * Paints every tab, not just the new one, so the previously selected tab goes back to
     * normalColor.
     */
    private void updateTabColors() {
        if (this.tabViews != null) {
            int count = this.tabViews.size();
            for (int i = 0; i < count; i++) {
                LinearLayout tab = this.tabViews.get(i);
                if (tab != null) {
                    tab.setBackgroundColor(i == this.selectedIndex ? this.selectedColor : this.normalColor);
                }
            }
        }
    }

    /**
     * A view that is not in the list gives -1, which selectTab ignores.
     */
    private void selectTabView(View v) {
        if (this.tabViews != null) {
            selectTab(this.tabViews.indexOf(v));
        }
    }

    /**
     * Adds the tab visible and enabled.
     */
    public void addTab(String tag, final OnClickListener listener, TabIndicatorFactory indicatorFactory) {
        addTabView(tag, listener, indicatorFactory, true, true);
    }

    /**
     * Does nothing if init has not supplied a container, if the factory is null, or if it returns
     * no view. The tag is stored on the view because getSelectedTag, selectTabByTag and
     * setTabVisibleByTag read it back from there.
     */
    public void addTabView(String tag, OnClickListener listener, TabIndicatorFactory indicatorFactory, boolean visible, boolean enabled) {
        if (this.container != null && indicatorFactory != null) {
            View tab = indicatorFactory.createTabView(tag, enabled);
            if (tab != null) {
                tab.setTag(tag);
                final OnClickListener offClickListener = listener;
                tab.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Must be read before selectTabView runs, because after selection the
                        // index would always equal selectedIndex and the listener would never be
                        // forwarded.
                        boolean clickingSelectedTab = TabBar.this.indexOfTab(v) == TabBar.this.selectedIndex;
                        if (v != null) {
                            TabBar.this.selectTabView(v);
                        }
                        // Clicking the tab that is already selected does not call the caller's
                        // listener again.
                        if (!clickingSelectedTab) {
                            offClickListener.onClick(v);
                        }
                    }
                });
                this.container.addView(tab);
                if (this.tabViews == null) {
                    this.tabViews = new ArrayList();
                }
                tab.setEnabled(enabled);
                // GONE tabs take no space and are skipped when layoutTabs measures and sizes tabs.
                tab.setVisibility(visible ? View.VISIBLE : View.GONE);
                ((ArrayList) this.tabViews).add(tab);
            }
        }
    }

    /**
     * Removes the views from the container and forgets them, leaving no selection; the list object
     * itself is kept for reuse.
     */
    public void clearTabs() {
        if (this.container != null) {
            this.container.removeAllViews();
        }
        if (this.tabViews != null && this.tabViews.size() > 0) {
            this.tabViews.clear();
        }
        this.selectedIndex = -1;
    }

    /**
     * The upper bound check returns null instead of throwing if the index is beyond the list. The
     * tag is always the String set in addTabView.
     */
    public String getSelectedTag() {
        if (this.selectedIndex < 0) {
            return null;
        }
        if (this.tabViews == null || this.selectedIndex > this.tabViews.size() - 1) {
            return null;
        }
        LinearLayout tab = this.tabViews.get(this.selectedIndex);
        if (tab == null) {
            return null;
        }
        return (String) tab.getTag();
    }

    /**
     * Returns null for any index outside 0 to size minus one, including when no tabs exist.
     */
    public View getTabAt(int index) {
        if (this.tabViews == null) {
            return null;
        }
        if (index < 0 || index > this.tabViews.size() - 1) {
            return null;
        }
        return (View) this.tabViews.get(index);
    }

    public int getTabCount() {
        return this.tabViews == null ? 0 : this.tabViews.size();
    }

    /**
     * container must be non-null because its gravity and orientation are set directly; tabs are
     * laid out side by side and aligned to the bottom.
     */
    public void init(String info, BaseActivity activity, LinearLayout container, HorizontalScrollView scroller, int layoutMode, int selectedColor, int normalColor) {
        this.info = info;
        this.activity = activity;
        this.container = container;
        this.scroller = scroller;
        this.layoutMode = layoutMode;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        container.setGravity(Gravity.BOTTOM);
        container.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Works in two passes over tabViews: the first measures visible tabs and computes a widths
     * list holding one entry per visible tab, the second writes those widths into their layout
     * params. The container height is set even when there are no tabs, to 0 in that case.
     */
    public void layoutTabs() {
        int i;
        int totalHeight = 0;
        int totalWidth = 0;
        boolean overlap = false;
        if (this.tabViews == null || this.tabViews.size() <= 0) {
            AppLog.logError("TABS", String.format("%s -> no tabs", new Object[]{describe()}));
        } else {
            int count = this.tabViews.size();
            ArrayList<Integer> widths = new ArrayList();
            int maxTabWidth = 0;
            int visible = 0;
            for (i = 0; i < count; i++) {
                View tab = (View) this.tabViews.get(i);
                if (tab != null && tab.getVisibility() == View.VISIBLE) {
                    // UNSPECIFIED in both directions gives each tab its natural size, with no
                    // limit from the parent.
                    tab.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int w = tab.getMeasuredWidth();
                    widths.add(Integer.valueOf(w));
                    if (w > maxTabWidth) {
                        maxTabWidth = w;
                    }
                    // All tabs share the tallest measured height.
                    int h = tab.getMeasuredHeight();
                    if (h > totalHeight) {
                        totalHeight = h;
                    }
                    totalWidth += w;
                    visible++;
                }
            }
            if (visible > 0) {
                Point availableSize = getAvailableSize();
                int hostWidth = availableSize.x;
                // In mode 0, when the natural widths do not fit the host, widths stay unchanged
                // and the container is later given totalWidth so the scroller can scroll through
                // the tabs.
                if (this.layoutMode == 0 && hostWidth < totalWidth) {
                    overlap = true;
                } else {
                    int a;
                    int newWidth;
                    int assing;
                    int x;
                    if (this.layoutMode == 1) {
                        // Equal split with leftover pixels given one each to the first tabs: host
                        // 100 with 3 visible gives a 33, left 1, widths 34, 33, 33.
                        a = hostWidth / visible;
                        int left = hostWidth - (visible * a);
                        for (int t = 0; t < visible; t++) {
                            int newWidth2 = a;
                            if (left > 0) {
                                newWidth2++;
                                left--;
                            }
                            widths.set(t, Integer.valueOf(newWidth2));
                        }
                    } else if (this.layoutMode != 0) {
                        // Each width becomes its share of the host width, rounded down by integer
                        // division: widths 1, 1, 1 (total 3) with host 10 give 3, 3, 3, assigned
                        // 9.
                        int assigned = 0;
                        for (i = 0; i < visible; i++) {
                            newWidth = (widths.get(i).intValue() * hostWidth) / totalWidth;
                            assigned += newWidth;
                            widths.set(i, Integer.valueOf(newWidth));
                        }
                        // The pixels lost to rounding go one each to the first tabs, so in the
                        // example above the first tab becomes 4 and the sum equals the host width.
                        assing = hostWidth - assigned;
                        if (assing > 0) {
                            for (x = 0; x < count; x++) {
                                int width = widths.get(x).intValue();
                                if (assing <= 0) {
                                    break;
                                }
                                assing--;
                                widths.set(x, Integer.valueOf(width + 1));
                            }
                        }
                    } else if (this.layoutMode == 0) {
                        // The tabs fit, so the spare space is shared out: natural 30, 30, 30 with
                        // host 100 gives remainder 10, a 3, remainder 1, widths 34, 33, 33.
                        int remainder = hostWidth - totalWidth;
                        if (remainder > 0) {
                            a = remainder / visible;
                            remainder -= visible * a;
                        } else {
                            a = 0;
                        }
                        if (remainder > 0 || a > 0) {
                            for (int t = 0; t < visible; t++) {
                                newWidth = widths.get(t).intValue() + a;
                                if (remainder > 0) {
                                    newWidth++;
                                    remainder--;
                                }
                                widths.set(t, Integer.valueOf(newWidth));
                            }
                        }
                    }
                    overlap = false;
                }
            }
            i = 0;
            // Counts visible tabs only, so it stays in step with the widths list, which holds no
            // entries for hidden tabs.
            int widthIndex = 0;
            while (i < count) {
                View tab = (View) this.tabViews.get(i);
                if (tab != null && tab.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                    if (lp == null) {
                        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    lp.height = totalHeight;
                    // A zero weight makes the LinearLayout use the exact width set here instead of
                    // sharing leftover space.
                    lp.weight = 0.0f;
                    lp.width = widths.get(widthIndex).intValue();
                    tab.setLayoutParams(lp);
                    AppLog.logWarning("TABS", String.format("%s > tab_%d : %d x %d", new Object[]{describe(), Integer.valueOf(widthIndex), Integer.valueOf(totalHeight), Integer.valueOf(lp.width)}));
                    ((LinearLayout) tab).setGravity(Gravity.CENTER);
                    widthIndex++;
                }
                i++;
            }
            // When the tabs overflow, the scrollbar is kept from fading, so it stays shown.
            if (this.scroller != null) {
                this.scroller.setScrollbarFadingEnabled(!overlap);
            }
        }
        if (this.container != null) {
            ViewGroup.LayoutParams layoutParams = this.container.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.height = totalHeight;
            // The container width is changed only in the overflow case; otherwise it keeps its
            // existing width.
            if (this.layoutMode == 0 && overlap) {
                layoutParams.width = totalWidth;
            }
            this.container.setLayoutParams(layoutParams);
            AppLog.logWarning("TABS", String.format("%s : totalHeight -> %d", new Object[]{describe(), Integer.valueOf(totalHeight)}));
        }
    }

    /**
     * Returns 0 before init has set a container.
     */
    public int measureHeight() {
        if (this.container == null) {
            return 0;
        }
        this.container.measure(-2, -2);
        return this.container.getMeasuredHeight();
    }

    public void selectTab(int index) {
        // Out-of-range indexes and re-selecting the current tab are ignored, so a repeat call does
        // not repaint.
        if (this.tabViews != null && index >= 0 && index <= this.tabViews.size() - 1 && this.selectedIndex != index) {
            this.selectedIndex = index;
            updateTabColors();
        }
    }

    /**
     * Selects only the first tab whose tag equals the given tag; tabs with a null tag never match,
     * and an unknown tag leaves the selection unchanged.
     */
    public void selectTabByTag(String tag) {
        if (this.tabViews != null) {
            int count = this.tabViews.size();
            for (int i = 0; i < count; i++) {
                LinearLayout tab = this.tabViews.get(i);
                if (tab != null) {
                    String currentTag = (String) tab.getTag();
                    if (currentTag != null && currentTag.equals(tag)) {
                        selectTab(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Acts only on the first tab with a matching tag, and runs layoutTabs only when the visibility
     * actually changes, so repeat calls cost nothing.
     */
    public void setTabVisibleByTag(String tag, boolean visible) {
        if (this.tabViews != null) {
            int count = this.tabViews.size();
            for (int i = 0; i < count; i++) {
                LinearLayout tab = this.tabViews.get(i);
                if (tab != null) {
                    String currentTag = (String) tab.getTag();
                    if (currentTag != null && currentTag.equals(tag)) {
                        View tabView = getTabAt(i);
                        boolean currentState;
                        if (tabView == null || tabView.getVisibility() != View.VISIBLE) {
                            currentState = false;
                        } else {
                            currentState = true;
                        }
                        if (tabView != null && currentState != visible) {
                            int i2;
                            if (visible) {
                                i2 = View.VISIBLE;
                            } else {
                                i2 = View.GONE;
                            }
                            tabView.setVisibility(i2);
                            layoutTabs();
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
}
