/*
 * A ViewPager that reports it cannot scroll horizontally in either direction, and that stores its
 * context and the swipe flags passed to setSwipeFlags. Touch events and interception go straight
 * to ViewPager. The static ViewPager2 helpers leave the pager unchanged, because
 * applyPager2Settings has an empty body.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

public class VerticalViewPager extends ViewPager {
    private void initContext(Context context) {
        this.appContext = context;
    }
    public static void applyPager2Settings(ViewPager2 viewPager) {
    }
    /** The main screen's tab pager gets the same pager settings as the element screens. */
    public static void makeVertical(ViewPager2 viewPager) {
        applyPager2Settings(viewPager);
    }
    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initContext(context);
    }
    public void setSwipeFlags(final boolean horizontalSwipeEnabled, final boolean verticalSwipeEnabled) {
        this.horizontalSwipeEnabled = horizontalSwipeEnabled;
        this.verticalSwipeEnabled = verticalSwipeEnabled;
    }
    private float dragOffset = 0.0F;
    private Context appContext = null;
    private boolean horizontalSwipeEnabled = false;
    private boolean verticalSwipeEnabled = false;
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
