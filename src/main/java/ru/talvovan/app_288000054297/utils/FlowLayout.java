package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** Lays its children out left to right, wrapping into rows; optionally at most N rows or one row. */
public class FlowLayout extends LinearLayout {

    /** Told after each measure pass (the owner resizes the area that shows this layout). */
    public interface MeasuredListener {
        void onMeasured(View view);
    }

    private int maxLines = 0;            // 0 = no limit
    private boolean oneLineMode = false;
    private int spacingH = 0;
    private int spacingV = 0;
    private int maxAvailableHeight = 0;
    private MeasuredListener measuredListener = null;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxLinesCount(int lines) {
        maxLines = Math.max(0, lines);
        requestLayout();
    }

    public void setOneLineMode(boolean oneLine) {
        oneLineMode = oneLine;
        requestLayout();
    }

    /** Vertical gap between rows. */
    public void setPAD_V(int pad) {
        spacingV = Math.max(0, pad);
        requestLayout();
    }

    /** Horizontal gap between children of a row. */
    public void setPAD_H(int pad) {
        spacingH = Math.max(0, pad);
        requestLayout();
    }

    public void setMeasuredListener(MeasuredListener listener) {
        measuredListener = listener;
    }

    /** Height the rows that may be shown take (all rows, or the first maxLines rows). */
    public int getMaxAvailableHeight() {
        return maxAvailableHeight;
    }

    private int lineLimit() {
        return oneLineMode ? 1 : maxLines;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int available = (widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize) - getPaddingLeft() - getPaddingRight();
        int limit = lineLimit();

        int lineWidth = 0;
        int lineHeight = 0;
        int lines = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        int limitedHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lineWidth > 0 && lineWidth + spacingH + cw > available) {
                lines++;
                totalHeight += lineHeight + (lines > 1 ? spacingV : 0);
                if (limit <= 0 || lines <= limit) {
                    limitedHeight = totalHeight;
                }
                usedWidth = Math.max(usedWidth, lineWidth);
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? spacingH : 0) + cw;
            lineHeight = Math.max(lineHeight, ch);
        }
        if (lineWidth > 0) {
            lines++;
            totalHeight += lineHeight + (lines > 1 ? spacingV : 0);
            if (limit <= 0 || lines <= limit) {
                limitedHeight = totalHeight;
            }
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        maxAvailableHeight = limitedHeight + (limitedHeight > 0 ? getPaddingTop() + getPaddingBottom() : 0);
        int shownHeight = (limit > 0 && lines > limit ? limitedHeight : totalHeight) + getPaddingTop() + getPaddingBottom();
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : Math.min(usedWidth + getPaddingLeft() + getPaddingRight(), widthSize > 0 ? widthSize : Integer.MAX_VALUE);
        setMeasuredDimension(width, resolveSize(shownHeight, heightMeasureSpec));
        if (measuredListener != null) {
            measuredListener.onMeasured(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int limit = lineLimit();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        int lines = 1;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > getPaddingLeft() && x - getPaddingLeft() + cw > available) {
                x = getPaddingLeft();
                y += lineHeight + spacingV;
                lineHeight = 0;
                lines++;
            }
            if (limit > 0 && lines > limit) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            x += cw + spacingH;
            lineHeight = Math.max(lineHeight, ch);
        }
    }
}
