/*
 * Extends ListView with checks for whether the first or last item lies fully within the list's
 * bounds, with an optional pixel tolerance. It also measures the last adapter item's height to
 * compute a scroll target. The top and bottom checks read only the laid-out children. The
 * last-item measures instead ask the adapter to build and measure the view at the last position,
 * and they log each result through SessionManager. Overscroll callbacks from the framework are
 * forwarded to every listener registered on the instance.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import app.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ListViewWithOverscroll extends ListView
{
    public ListViewWithOverscroll(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Receives the raw values passed to onOverScrolled, together with the list they came from.
     */
    public interface OverScrollListener
    {
        void onOverScroll(ListView view, int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public boolean overscrollTopEnabled = false;
    public boolean overscrollBottomEnabled = false;
    // Per instance: every registered listener is notified for this list
    private List<OverScrollListener> overScrollListeners = new ArrayList<ListViewWithOverscroll.OverScrollListener>();

    public boolean isAtBottom()
    {
        return isAtBottomWithOffset(0);
    }

    /**
     * True when the last adapter item is laid out and its bottom, shifted up by incOffsetY, lies
     * within the list height; a negative offset counts as zero. Example: with 10 items and
     * positions 6..9 visible, the child index is 10-1-6=3, and a bottom of 820 with offset 30
     * gives 790 <= 800 for an 800-tall list, so true.
     */
    public boolean isAtBottomWithOffset(int incOffsetY)
    {
        Adapter adapter = getAdapter();
        // An absent or empty adapter, or no laid-out children, counts as being at the bottom.
        if (adapter == null || adapter.getCount() == 0) { return true; }
        if (getChildCount() == 0) { return true; }

        if (incOffsetY < 0) incOffsetY = 0;

        boolean result = false;
        int listItemsCount = adapter.getCount();
        int firstVisibleItemIndex = getFirstVisiblePosition();
        int visibleItemsCount = getLastVisiblePosition() - firstVisibleItemIndex + 1;
        int rawLastVisibleIndex = firstVisibleItemIndex + visibleItemsCount;
        // The last position can only be checked when it is among the visible ones; otherwise the
        // result stays false.
        if (rawLastVisibleIndex >= listItemsCount)
        {
            int lastVisibleIndex = listItemsCount - 1 - firstVisibleItemIndex;
            View visibleChild = getChildAt(lastVisibleIndex);
            if (visibleChild != null)
            {
                int posY = visibleChild.getBottom();
                result = (posY - incOffsetY) <= getHeight();
            }
        }
        return result;
    }

    public boolean isAtTop()
    {
        return isAtTopWithOffset(0);
    }

    /**
     * Mirror of the bottom check: true only when position 0 is the first visible item and its top
     * plus the offset is not above the list's top edge. With no children, getChildAt yields null
     * and the result is false.
     */
    public boolean isAtTopWithOffset(int incOffsetY)
    {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) { return true; }
        int offset = incOffsetY;
        if (offset < 0) offset = 0;
        boolean result = false;
        int firstVisibleItemIndex = getFirstVisiblePosition();
        if (firstVisibleItemIndex == 0)
        {
            int lastVisibleIndex = 0;
            View visibleChild = getChildAt(lastVisibleIndex);
            if (visibleChild != null)
            {
                int posY = visibleChild.getTop();
                result = (posY + (offset)) >= 0;
            }
        }
        return result;
    }

    /**
     * Uses the scrollbar offset estimate rather than child positions, so it can disagree with
     * isAtTop.
     */
    public boolean getIsScrolledToTop()
    {
        final int curYScrollOffset = computeVerticalScrollOffset();
        return (curYScrollOffset <= 0);
    }

    /**
     * Measures the last adapter item at up to the list's width, with unbounded height, and
     * compares it with the visible part of the list. If the item is taller, the result is the
     * negative overhang: 800 visible and 1200 tall gives -400. Otherwise the result is 0.
     */
    public int getYForScrollingToBottom()
    {
        int result = 0;
        try
        {
            Adapter adapter = getAdapter();
            if (adapter == null || adapter.getCount() == 0) { return result; }
            if (getChildCount() == 0) { return result; }
            int listItemsCount = adapter.getCount();
            int lastVisibleIndex = listItemsCount - 1;
            int visibleChildHeight = 0;
            // Asks the adapter for the view at the last position, offering the child at that same
            // index for reuse.
            View lastChildAnyway = adapter.getView(lastVisibleIndex, getChildAt(lastVisibleIndex), this);
            if (lastChildAnyway != null)
            {
                lastChildAnyway.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                visibleChildHeight = lastChildAnyway.getMeasuredHeight();
                int lvHeight = 0;
                Rect visibleRect = new Rect();
                // If no part of the list is visible, lvHeight stays 0, so any positive item height
                // is returned negated.
                if (getLocalVisibleRect(visibleRect))
                {
                    lvHeight = visibleRect.height();
                }
                if (visibleChildHeight > lvHeight)
                {
                    result = lvHeight - visibleChildHeight;
                }
            }
        }
        finally
        {
            // Runs on the early returns as well, so every call logs the value it returns.
            SessionManager.logEvent("LVWO", "getYForScrollingToBottom=" + String.valueOf(result));
        }
        return result;
    }

    /**
     * Same measurement as getYForScrollingToBottom without the comparison: returns the last item's
     * measured height, or 0 when the adapter is empty or there are no children.
     */
    public int getLastViewHeight()
    {
        int result = 0;
        try
        {
            Adapter adapter = getAdapter();
            if (adapter == null || adapter.getCount() == 0) { return result; }
            if (getChildCount() == 0) { return result; }
            int listItemsCount = adapter.getCount();
            int lastVisibleIndex = listItemsCount - 1;
            int visibleChildHeight = 0;
            View lastChildAnyway = adapter.getView(lastVisibleIndex, getChildAt(lastVisibleIndex), this);
            if (lastChildAnyway != null)
            {
                lastChildAnyway.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                visibleChildHeight = lastChildAnyway.getMeasuredHeight();
                result = visibleChildHeight;
            }
        }
        finally
        {
            SessionManager.logEvent("LVWO", "getLastViewHeight=" + String.valueOf(result));
        }
        return result;
    }

    public int getYScrollOffset()
    {
        final int curYScrollOffset = computeVerticalScrollOffset();
        return curYScrollOffset;
    }

    /**
     * ListView handles the overscroll first, then listeners are notified in registration order.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        for (OverScrollListener overScrollListener : overScrollListeners)
        {
            overScrollListener.onOverScroll(this, scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * Appends rather than replaces, so a listener registered twice is notified twice per
     * overscroll.
     */
    public void setOnOverScrollListener(OverScrollListener onOverScrollListener)
    {
        overScrollListeners.add(onOverScrollListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return super.onInterceptTouchEvent(ev);
    }
}
