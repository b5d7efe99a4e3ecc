/*
 * Draws a postfix (a text snippet, an icon or a rotating spinner bitmap) in a band at the
 * bottom-right corner of a text view, and enlarges the measured size so the postfix shares the
 * last text line or sits below it. Callers bracket changes with suspendLayout and resumeLayout.
 * The setters store values, null out postfixSize and invalidate only when not suspended, while
 * resumeLayout rebuilds paints, bitmaps and postfixSize through updatePaints and requests a new
 * layout. onMeasure combines postfixSize with Layout line metrics, clamped to maxLines, to choose
 * the placement, and onDraw reuses the measured values to paint the postfix.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import app.adapter.MessageItem;

import app.session.SessionManager;

import app.apps.MessageSubscriber;

import app.ui.AppLog;
import app.ui.ViewUtils;
import app.ui.ImageUtils;

import app.text.BbCodeParser;

import ru.talvovan.app_288000054297.ApplicationCustom;

public class TextViewWithPostfix extends AppCompatTextView {
    private CharSequence postfixText = null;
    private Drawable postfixDrawable = null;
    /**
     * Width and height of the whole postfix from getPostfixSize; null means stale, and onMeasure
     * leaves the size unchanged until updatePaints fills it again.
     */
    private Point postfixSize = null;
    /**
     * -1 together with drawableHeight marks "no drawable"; hasPostfix and the draw code need both
     * to be positive.
     */
    private int drawableWidth = -1;
    private int drawableHeight = -1;
    /**
     * Upper bound for widening the view in onMeasure; zero or less means the view is never widened
     * beyond the base measurement.
     */
    private int maxAvailableWidth = -1;
    private boolean postfixOnLeft = false;
    private boolean tintEnabled = false;
    private int drawableSpacing = 0;
    private float textSize = 0;
    private String textColor = "#000000";
    /**
     * Nesting depth of suspendLayout calls; while positive, setters skip invalidation.
     */
    private int suspendCount = 0;
    private int moreBtnSize = 0;
    private Drawable spinnerDrawable = null;
    private Bitmap spinnerBitmap;
    private Bitmap postfixBitmap;
    private boolean spinnerAlwaysOn = false;
    private int cachedLineWidth = -1;
    private int cachedLineHeight = -1;
    private int cachedLastLineWidth = -1;
    private int cachedLastLineHeight = -1;
    private int cachedTotalWidth = -1;
    private int cachedTotalHeight = -1;
    private int iconSizePx = -1;
    private TextPaint textPaint;
    private TextPaint postfixPaint;
    /**
     * Postfix text height and width measured in updatePaints with the view's typeface and read by
     * onDraw; the spacing used by getPostfixSize is not included.
     */
    private int textHeight = 0;
    private int textWidth = 0;
    private MessageItem correspondingMsgItem;
    /**
     * Half of ascent plus descent, usually negative; onDraw adds its absolute value to centre the
     * text's glyphs vertically on a point.
     */
    private int textBaselineOffset = 0;
    /**
     * Reused on every draw instead of being allocated per frame, since the spinner redraws
     * continuously.
     */
    private Matrix spinnerMatrix = new Matrix();
    private Rect drawableRect = new Rect();
    private int cachedMeasuredWidth = -1;
    private int cachedMeasuredHeight = -1;
    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Returns the characters of the first laid-out line, or an empty string before a Layout
     * exists, and logs them under the FIRSTLINE tag.
     */
    private CharSequence getFirstLine() {
        CharSequence firstLine = "";
        final Layout layout = this.getLayout();

        if (layout != null) {
            final int lineStart = layout.getLineStart(0);
            final int lineEnd = layout.getLineEnd(0);
            firstLine = this.getText().subSequence(lineStart, lineEnd);
        }
        AppLog.logError("FIRSTLINE", firstLine.toString());
        return firstLine;
    }
    private int getFirstLineWidth() {
        int result = -1;
        final Layout layout = this.getLayout();

        if (layout != null) {
            result = (int) layout.getLineWidth(0);
        }
        return result;
    }
    /**
     * The getGlobal wrappers just forward to the local Layout-based getters below.
     */
    private int getGlobalLastLineBottom() {
        return getLastLineBottom();
    }
    private int getGlobalLastLineHeight() {
        return getLastLineHeight();
    }
    private int getGlobalLastLineWidth() {
        return getLastLineWidth();
    }
    private int getGlobalMaxLineWidth() {
        return getMaxLineWidth();
    }
    private int getGlobalMaxLinesCount() {
        // Before API 16 getMaxLines is unavailable, so 0 is returned, which clampToMaxLines treats
        // as "no limit".
        return SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN) ? getMaxLines() : 0;
    }
    private int getGlobalTotalLineCount() {
        return getTextLineCount();
    }
    private int getLastLineBottom() {
        int result = -1;
        final Layout layout = this.getLayout();

        if (layout != null) {
            // Clamping makes a view limited by maxLines report its last visible line; e.g. 5
            // laid-out lines with maxLines 3 read line index 2.
            final int lineCount = clampToMaxLines(layout.getLineCount());
            result = layout.getLineBottom(lineCount - 1);
        }
        return result;
    }
    private int getLastLineHeight() {
        int result = -1;
        final Layout layout = this.getLayout();

        if (layout != null) {
            final int lineCount = clampToMaxLines(layout.getLineCount());
            // Bottoms are in Layout coordinates starting at 0, so for one line the bottom is the
            // full height; for bottoms 40, 80, 120 the result is 120 − 80 = 40.
            result = layout.getLineBottom(lineCount - 1);

            if (lineCount > 1) {
                result -= layout.getLineBottom(lineCount - 2);
            }
        }
        return result;
    }
    private int getLastLineWidth() {
        int result = -1;
        final Layout layout = this.getLayout();

        if (layout != null) {
            final int lineCount = clampToMaxLines(layout.getLineCount());
            result = (int) layout.getLineWidth(lineCount - 1);
        }
        return result;
    }
    private int getMaxLineWidth() {
        int result = -1;
        final Layout layout = this.getLayout();

        if (layout != null) {
            // All lines are scanned here without the maxLines clamp; with no layout or no lines
            // the result stays -1.
            final int lineCount = layout.getLineCount();
            int currentLineWidth;
            for(int i = 0; i < lineCount; i++) {
                currentLineWidth = (int) layout.getLineWidth(i);
                if (currentLineWidth > result) {
                    result = currentLineWidth;
                }
            }
        }
        return result;
    }
    private int getTextLineCount() {
        int result = -1;
        final Layout layout = this.getLayout();
        if (layout != null) {
            result = layout.getLineCount();
        }
        // Without a layout, -1 passes through the clamp unchanged, because min(-1, limit) is still
        // -1.
        return clampToMaxLines(result);
    }
    /**
     * Inserts a line break three characters before the end of the first line: "Hello world "
     * becomes "Hello wor" + CRLF + "ld " followed by the rest. The result is a String, so any
     * spans are dropped.
     */
    private CharSequence getTextWithNarrowFirstString() {
        CharSequence result = this.getText();
        final Layout layout = this.getLayout();

        if (layout != null) {
            final int lineStart = layout.getLineStart(0);
            final int lineEnd = layout.getLineEnd(0);
            if(lineEnd - lineStart > 3) {
                result = result.subSequence(lineStart, lineEnd - 3) + "\r\n" + result.subSequence(lineEnd - 3, result.length());
            }
        }
        return result;
    }
    private void setPostfixSize(Point value) {
        // Stores only when the size is stale; the setters null it first so that the next
        // updatePaints recomputes it.
        if (postfixSize == null) {
            this.postfixSize = value;
            if (suspendCount <= 0) {
                this.invalidate();
            }
        }
    }
    private int clampToMaxLines(int value) {
        final int maxLines = getGlobalMaxLinesCount();
        return maxLines > 0
                ? Math.min(value, maxLines)
                : value;
    }
    private boolean hasPostfix() {
        // && binds tighter than ||, so any non-null postfix text counts, even an empty one, while
        // a drawable counts only with a positive width and height.
        return this.postfixText != null
               || this.postfixDrawable != null
                  && this.drawableWidth > 0
                  && this.drawableHeight > 0;
    }
    private void updatePaints() {
        // getPostfixSize is evaluated on every call, but its result is kept only when postfixSize
        // was reset.
        this.setPostfixSize(this.getPostfixSize());
        iconSizePx = ViewUtils.dpToPx(20F, ApplicationCustom.getAppContext());
        this.textPaint = this.getPaint();
        {
            Rect textBounds = new Rect();
            TextPaint tempPaint = new TextPaint();

            tempPaint.setTypeface(this.textPaint.getTypeface());
            tempPaint.setTextSize(this.textSize);
            this.textWidth = 0;
            this.textHeight = 0;
            if (this.postfixText != null) {
                this.textWidth = (int) tempPaint.measureText(this.postfixText, 0, this.postfixText.length());
                tempPaint.getTextBounds(this.postfixText.toString().toCharArray(), 0, this.postfixText.length(), textBounds);
                // Example: ascent −20 and descent 5 give |−7.5| = 7.5, cast to 7, plus glyph
                // bounds height 15, for a textHeight of 22.
                this.textHeight = (int) Math.abs((tempPaint.ascent() + tempPaint.descent()) / 2) + textBounds.height();
            }
        }
        postfixPaint = new TextPaint();
        this.postfixPaint.setTextSize(this.textSize);
        this.postfixPaint.setTypeface(this.textPaint.getTypeface());
        // The colour string is parsed here only, so setPostfixTextColor takes effect on the next
        // resumeLayout.
        this.postfixPaint.setColor(BbCodeParser.parseColor(this.textColor));

        this.textBaselineOffset = (int) ((this.postfixPaint.descent() + this.postfixPaint.ascent()) / 2);
        // Both bitmaps are rebuilt on each resume. The spinner bitmap is always tinted, while the
        // postfix bitmap follows tintEnabled.
        this.spinnerBitmap = this.spinnerDrawable != null
           ? ImageUtils.toBitmap(this.spinnerDrawable, "", true)
           : null;

        if (this.postfixDrawable != null) {
            this.postfixBitmap = ImageUtils.toBitmap(this.postfixDrawable, "", this.tintEnabled);
        }
    }
    private void invalidateIfIdle() {
        if (suspendCount > 0)
            return;
        this.invalidate();
    }
    public void applyPostfixDrawables(Drawable drawable, int width, int height, Drawable spinner, boolean spinnerAlwaysOn, boolean postfixOnLeft, boolean tintEnabled) {
        this.postfixDrawable = drawable;
        this.drawableWidth = width;
        this.drawableHeight = height;
        this.postfixOnLeft = postfixOnLeft;
        this.tintEnabled = tintEnabled;
        this.spinnerDrawable = spinner;
        this.spinnerAlwaysOn = spinnerAlwaysOn;
        // Nulling postfixSize keeps onMeasure from using the old size until resumeLayout
        // recomputes it.
        this.postfixSize = null;
        this.cachedMeasuredWidth = -1;
        this.cachedMeasuredHeight = -1;
        this.invalidateIfIdle();
    }
    public Point getPostfixSize() {
        final Point result = new Point(0,0);
        final boolean textExists = this.postfixText != null && this.postfixText.length() > 0;
        final boolean drawableExists = this.postfixDrawable != null && this.drawableWidth > 0 && this.drawableHeight > 0;
        int resultX = 0;
        int resultY = 0;

        if(textExists) {
            Rect textBounds = new Rect();
            TextPaint tempPaint = new TextPaint();

            tempPaint.setTextSize(this.textSize);
            // The gap before the text is 40% of the width of "W", with 4.5dp as a fallback when
            // the text size yields zero.
            int spaceWidth = (int) (tempPaint.measureText("W") * 0.4F);
            if(spaceWidth <= 0) {
                spaceWidth = ViewUtils.dpToPx(4.5F, this.getContext());
            }
            resultX = spaceWidth + (int) tempPaint.measureText(this.postfixText, 0, this.postfixText.length());
            tempPaint.getTextBounds(this.postfixText.toString().toCharArray(), 0, this.postfixText.length(), textBounds);
            resultY = (int) Math.abs((tempPaint.ascent() + tempPaint.descent()) / 2) + textBounds.height();
        }
        if (drawableExists) {
            // Example: text 30px wide with "W" at 20px gives a gap of 8, and a 24px drawable makes
            // x = 62; y is the larger of the text height and 24.
            resultX += drawableWidth;
            resultY = Math.max(resultY, this.drawableHeight);
        }
        result.x = resultX;
        result.y = resultY;
        return result;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean postFixTextExists;
        boolean drawableExists;
        if (!this.hasPostfix()) {
            // Clearing the size here makes the next onMeasure skip postfix adjustments for a view
            // without a postfix.
            postfixSize = null;
            return;
        }
        final int viewWidth = this.getMeasuredWidth();
        final int viewHeight = this.getMeasuredHeight();
        postFixTextExists = this.postfixText != null && this.postfixText.length() > 0;
        drawableExists  = this.postfixDrawable != null && this.drawableWidth > 0 && this.drawableHeight > 0;
        int textWidth = 0;
        int textHeight = 0;

        if (postFixTextExists) {
            textWidth += this.textWidth;
            textHeight += this.textHeight;
        }
        int drawableWidth = 0;
        int drawableHeight = 0;

        if (drawableExists) {
            drawableWidth = this.drawableWidth;
            drawableHeight = this.drawableHeight;
            if(!this.postfixOnLeft)
                textWidth += drawableWidth + this.drawableSpacing;
            textHeight = Math.max(textHeight, drawableHeight);
        }
        if (this.moreBtnSize > 0)
            textHeight = Math.max(textHeight, this.moreBtnSize);

        if (postFixTextExists) {
            // Puts the baseline so the glyphs centre on the middle of the bottom band; e.g.
            // viewHeight 100, band 24 and offset −7 give 100 − 12 + 7 = 95.
            final float textStartY = viewHeight - 0.5F * textHeight + Math.abs(this.textBaselineOffset);

            canvas.drawText(this.postfixText, 0, this.postfixText.length(), viewWidth - textWidth, textStartY, this.postfixPaint);
        }
        if (drawableExists) {
            // Centres the drawable vertically in the same bottom band as the text.
            final int topY = viewHeight - (textHeight / 2) - (drawableHeight / 2);

            if (this.isSpinnerVisible()) {
                // One full turn every two seconds
                final float currentAngle = (float) (System.currentTimeMillis() % 2000) / 2000 * 360;

                spinnerMatrix.reset();
                // Moves the bitmap centre to the origin, rotates and moves it to the right edge,
                // so it spins in place when the bitmap matches drawableWidth × drawableHeight.
                spinnerMatrix.postTranslate(-0.5F * drawableWidth, -0.5F * drawableHeight);
                spinnerMatrix.postRotate(currentAngle);
                spinnerMatrix.postTranslate(viewWidth - (int) (0.5F * drawableWidth), topY + (int) (0.5F * drawableHeight));
                canvas.drawBitmap(spinnerBitmap, spinnerMatrix, this.textPaint);
                // Invalidating from onDraw schedules the next frame, so the spinner keeps turning
                // while isSpinnerVisible holds.
                invalidate();
            } else {
                int innerBitmapWidth = 0;
                int innerBitmapHeight = 0;

                if (this.postfixBitmap != null) {
                    innerBitmapWidth = this.postfixBitmap.getWidth();
                    innerBitmapHeight = this.postfixBitmap.getHeight();
                }
                int left = viewWidth - drawableWidth;
                if (this.postfixOnLeft)
                    left = viewWidth - textWidth - drawableWidth - this.drawableSpacing;
                int right = left + drawableWidth;
                int top = topY;
                int bottom = topY + drawableHeight;
                int deltaX = (drawableWidth - innerBitmapWidth) / 2;
                int deltaY = (drawableHeight - innerBitmapHeight) / 2;

                // A smaller bitmap is drawn at its own size and centred, e.g. box 24 and bitmap 16
                // give delta 4 and a rect from 4 to 20. A larger bitmap gives a negative delta and
                // is scaled into the full box.
                if (deltaX > 0) {
                    left += deltaX;
                    right -= deltaX;
                }
                if (deltaY > 0) {
                    top += deltaY;
                    bottom -= deltaY;
                }
                this.drawableRect.set(left, top, right, bottom);
                canvas.drawBitmap(this.postfixBitmap, null, this.drawableRect, this.textPaint);
            }
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = this.getMeasuredWidth();
        int measuredHeight = this.getMeasuredHeight();

        // Works only after updatePaints has filled postfixSize; until then the base TextView
        // measurement is kept.
        if (this.hasPostfix() && this.postfixSize != null) {
            boolean needIncreaseHeight = false;
            boolean placePostfixBelow = true;
            int resultingTextWidth = measuredWidth;

            // Check whether the postfix fits on the last line of text
            if (this.moreBtnSize <= 0) {
                final int totalLineCount = this.getGlobalTotalLineCount();
                final int lastLineWidth = this.getGlobalLastLineWidth();
                final int maxLineWidth;
                int lastLineWithPostFixWidth = -1;

                // With several lines the postfix must fit within the widest line; e.g. widest 300,
                // last 200 and postfix 62 give 262 and stay inline, while a last line of 260 gives
                // 322 and moves the postfix below.
                if (totalLineCount > 1) {
                    maxLineWidth = this.getGlobalMaxLineWidth();
                    if (maxLineWidth > 0 && lastLineWidth > 0) {
                        lastLineWithPostFixWidth = lastLineWidth + this.postfixSize.x;
                        if (lastLineWithPostFixWidth > maxLineWidth) {
                            needIncreaseHeight = true;
                            lastLineWithPostFixWidth = -1;
                        }
                    }
                } else {
                    if (totalLineCount == 1 && lastLineWidth >= 0)
                        lastLineWithPostFixWidth = lastLineWidth + this.postfixSize.x;
                }

                // Overflowing the base width widens the view when maxAvailableWidth allows it
                // (e.g. 202 against width 150 and limit 400 gives 202, inline) and otherwise
                // places the postfix below. With no limit set, the postfix stays inline at the
                // unchanged width.
                if (lastLineWithPostFixWidth > measuredWidth) {
                    if (this.maxAvailableWidth > 0) {
                        if (lastLineWithPostFixWidth < this.maxAvailableWidth) {
                            placePostfixBelow = needIncreaseHeight;
                            resultingTextWidth = lastLineWithPostFixWidth;
                        }
                    } else
                        placePostfixBelow = needIncreaseHeight;
                } else
                    placePostfixBelow = needIncreaseHeight;
            }

            // Reached whenever a more button is set, when the postfix does not fit the widest
            // line, or when widening past maxAvailableWidth is not possible.
            if (placePostfixBelow) {
                final int lastLineBottom = this.getGlobalLastLineBottom();
                int postFixHeight = this.postfixSize.y;

                if (this.moreBtnSize > 0) {
                    postFixHeight = Math.max(postFixHeight, this.moreBtnSize);
                }
                if (lastLineBottom > 0) {
                    // The height is rebuilt from the last visible line's bottom, so lines beyond
                    // maxLines do not add height.
                    measuredHeight = lastLineBottom + postFixHeight;
                } else
                    measuredHeight += postFixHeight;
                int potentialNewWidth = this.postfixSize.x;
                if (this.moreBtnSize > 0)
                    potentialNewWidth = this.moreBtnSize + potentialNewWidth * 2;

                if (potentialNewWidth > measuredWidth) {
                    if (this.maxAvailableWidth > 0 && potentialNewWidth < this.maxAvailableWidth) {
                        resultingTextWidth = potentialNewWidth;
                    }
                }
            } else {
                final int lastLineHeight = this.getGlobalLastLineHeight();
                // Inline placement adds only the amount by which the postfix is taller than the
                // last line.
                final int delta = this.postfixSize.y - lastLineHeight;
                if (delta > 0)
                    measuredHeight += delta;
            }
            measuredWidth = resultingTextWidth;
        }
        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    public void suspendLayout() {
        // Calls nest, and each one must be paired with resumeLayout.
        ++suspendCount;
    }
    public void clearPostfix() {
        this.postfixText = null;
        this.textSize = 0;
        // Also resets postfixOnLeft and tintEnabled to false, because setPostfixDrawables passes
        // false for both.
        this.setPostfixDrawables(null, -1, -1, null, false);
        this.invalidateIfIdle();
    }
    public boolean isSpinnerVisible() {
        // MessageSubscriber.suspended is a shared flag, so every view with a spinner starts
        // spinning when it is set.
        return this.spinnerDrawable != null && (this.spinnerAlwaysOn || MessageSubscriber.suspended);
    }
    public void setCorrespondingMsgItem(MessageItem value) {
        // Only the first non-null value is kept; later calls are ignored while an item is stored.
        if(this.correspondingMsgItem == null) {
            this.correspondingMsgItem = value;
            if(suspendCount <= 0) {
                invalidate();
            }
        }
    }
    public void setMaxAvailableWidth(int value) {
        this.maxAvailableWidth = value;
        this.cachedMeasuredWidth = -1;
        this.cachedMeasuredHeight = -1;
        this.postfixSize = null;
        this.invalidateIfIdle();
    }
    public void setMoreBtnSize(int value) {
        // postfixSize is not reset here, because the more-button size is applied directly in
        // onMeasure and onDraw.
        this.moreBtnSize = value;
        this.cachedMeasuredWidth = -1;
        this.cachedMeasuredHeight = -1;
        this.invalidateIfIdle();
    }
    public void setPostfixDrawables(Drawable postfix, int width, int height, Drawable spinner, boolean spinnerAlwaysOn) {
        this.applyPostfixDrawables(postfix, width, height, spinner, spinnerAlwaysOn, false, false);
    }
    public void setPostfixText(CharSequence value) {
        this.postfixText = value;
        this.postfixSize = null;
        this.cachedMeasuredWidth = -1;
        this.cachedMeasuredHeight = -1;
        this.invalidateIfIdle();
    }
    public void setPostfixTextColor(String value) {
        this.textColor = value;
        this.postfixSize = null;
        this.invalidateIfIdle();
    }
    public void setPostfixTextSize(float value) {
        this.textSize = value;
        this.postfixSize = null;
        this.cachedMeasuredWidth = -1;
        this.cachedMeasuredHeight = -1;
        this.invalidateIfIdle();
    }
    public void resumeLayout() {
        // Only the outermost resume rebuilds. A resume without a matching suspend drops the count
        // to -1, resets it to 0 and still rebuilds.
        if (--suspendCount <= 0) {
            suspendCount = 0;
            this.updatePaints();
            this.requestLayout();  // the postfix set while suspended may change the measured size
            this.invalidateIfIdle();
        }
    }
}
