/*
 * Draws a ring-shaped progress indicator in a square area. It first paints a full background disc,
 * then a pie slice in circleColor covering percentRatio of a full turn, then a smaller background
 * disc on top that hollows out the centre, so only a ring of the slice stays visible. onMeasure
 * fixes the size and both radii, onLayout fixes the centre, and each setter updates state and
 * calls invalidate to trigger a redraw.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
    //----------------------------------------------------------------------------------------------
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    private int centerX;
    private int centerY;
    private int outerRadius;
    private int innerRadius;

    /**
     * Share of the outer radius taken by the ring. At the default 0 the inner disc equals the
     * outer one and covers the whole slice, so only background shows until a ratio is set.
     */
    private float circleThicknessRatio = 0.0f;

    private int bgColor = Color.parseColor("#1c1c1e");
    private int circleColor = Color.parseColor("#ffffff");

    /**
     * Fraction of a full turn, kept between 0 and 1 by setPercentRatio.
     */
    private float percentRatio;
    //----------------------------------------------------------------------------------------------
    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paintCircle = new Paint();
        paintCircle.setColor(bgColor);
        canvas.drawCircle(centerX, centerY, outerRadius, paintCircle);

        paintCircle.setColor(circleColor);
        RectF oval = new RectF();
        oval.left = centerX - outerRadius;
        oval.top = centerY - outerRadius;
        oval.right = centerX + outerRadius;
        oval.bottom = centerY + outerRadius;
        // The sweep starts at 0 degrees, the 3 o'clock position, and runs clockwise. useCenter
        // true makes a pie slice; for example, 0.25 sweeps 90 degrees.
        canvas.drawArc(oval, 0, 360.0f * percentRatio, true, paintCircle);

        paintCircle.setColor(bgColor);
        // Drawn last so it hides the slice's centre; swapping the order would show a full pie
        // instead of a ring.
        canvas.drawCircle(centerX, centerY, innerRadius, paintCircle);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean isOK, int left, int top, int right, int bottom) {
        if (isOK) {
            // The centre is recomputed only when the bounds changed and comes from the view's own
            // bounds, so a view wider than the measured square still centres the circle
            // horizontally.
            centerX = (right - left) / 2;
            centerY = (bottom - top) / 2;
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // Both sides take the smaller value so the view is square. For example, 300x200 becomes
        // 200x200 with outer radius 100, and a thickness ratio of 0.2 gives inner radius (int)(100
        // * 0.8) = 80, a 20 px ring.
        measuredWidth = measuredHeight = Math.min(
                measuredWidth,
                measuredHeight
        );

        outerRadius = measuredWidth / 2;
        innerRadius = (int) (1 * outerRadius * (1 - circleThicknessRatio));

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    //----------------------------------------------------------------------------------------------
    public void setBgColor(int color) {
        // Redraws only when the colour actually changes.
        if (bgColor != color) {
            this.bgColor = color;
            invalidate();
        }
    }
    //----------------------------------------------------------------------------------------------
    public void setCircleColor(int color) {
        if (circleColor != color) {
            this.circleColor = color;
            invalidate();
        }
    }
    //----------------------------------------------------------------------------------------------
    public void setCircleThicknessRatio(float ratio) {
        this.circleThicknessRatio = ratio;
        // Recomputed here because onMeasure runs only on layout passes. Before the first measure
        // outerRadius is 0, so the inner radius stays 0 until then.
        innerRadius = (int) (1 * outerRadius * (1 - circleThicknessRatio));
        invalidate();
    }
    //----------------------------------------------------------------------------------------------
    public void setPercentRatio(float ratio) {
        // Out-of-range input is clamped; for example, 1.5 draws a full ring and -0.3 draws none.
        this.percentRatio = (ratio > 1) ? 1 : ((ratio < 0) ? 0 : ratio);
        invalidate();
    }
    //----------------------------------------------------------------------------------------------
}
