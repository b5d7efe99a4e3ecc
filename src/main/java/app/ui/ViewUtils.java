/*
 * Static helpers for sizing, styling and measuring Android views. Text sizes come from the current
 * theme's small, medium and large appearances; getThemeTextSize reads them in sp, and setTextSize
 * then applies them in dp units. The app font is loaded once from assets by getFont and cached in
 * a static field that every styling method shares. applyStyle and setTypefaceRecursive walk a view
 * tree depth-first, applying the font, size and line spacing to text views. Unit conversions draw
 * on two density sources: dpToPixels uses the context's display metrics, while dpToPx, pxToDp and
 * pxToSp use densities from ImageUtils. fitText and countLines lay text out with StaticLayout to
 * measure wrapping.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class ViewUtils {

    /**
     * Size used by applyStyle when it receives the -1 sentinel; it is treated as dp.
     */
    public static float defaultTextSize = 18f;
    public static float captionTextSize = 9f;

    /**
     * Extra line spacing in dp, converted to pixels in applyStyle; a negative value pulls lines
     * closer together.
     */
    public static float lineSpacing = -6f;

    public static float titleTextSize = 19f;
    public static float subtitleTextSize = 16f;

    public static float largeTextSize = 17f;
    public static float mediumTextSize = 17f;
    public static float bodyTextSize = 13f;
    public static float tinyTextSize = -2f;
    public static float bigTextSize = 18f;
    public static float extraTextSize;

    /**
     * Filled lazily by getFont and then reused for all views, whichever context loaded it first.
     */
    public static Typeface typeface;

    /**
     * Задает ширину и высоту изображения.
     *
     * @param view   Изображение
     * @param width  Ширина
     * @param height Высота
     */
    public static void setImageSize(ImageView view, int width, int height) {
        // Only views that already have layout params are changed; otherwise the call does nothing.
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                lp.height = height;
                lp.width = width;
                view.setLayoutParams(lp);
            }
        }
    }

    public static void scaleMenuTitles(Menu menu, Context context) {
        if ((menu == null) || (menu.size() == 0)) {
            return;
        }
        // The theme's medium size, a rounded sp value, is treated as dp and turned into pixels
        // because AbsoluteSizeSpan measures in pixels by default. For example, 18 at density 2
        // gives 36 px.
        int textSize = (int) ViewUtils.dpToPixelsValue(getMediumTextSizePx(), context);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            // Every item must have a title, since getTitle() is dereferenced directly.
            SpannableString str = new SpannableString(menu.getItem(i).getTitle().toString());
            int length = str.length();
            // The span covers the whole title, and each item is re-titled in place.
            str.setSpan(new AbsoluteSizeSpan(textSize), 0, length, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            item.setTitle(str);
        }
    }

    /**
     * The size is applied in dip, so it ignores the user's system font scale, unlike
     * setTextSizeSp. Views that are not text views are left alone.
     */
    public static void setTextSize(View view, float sizeDp) {
        if (view == null) {
            return;
        }

        TextView textView = null;
        if (view instanceof TextView) {
            textView = (TextView) view;
        } else if (view instanceof EditText) {
            textView = (EditText) view;
        } else if (view instanceof Button) {
            textView = (Button) view;
        } else if (view instanceof RadioButton) {
            textView = (RadioButton) view;
        } else if (view instanceof CheckBox) {
            textView = (CheckBox) view;
        } else {
            return;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    public static void setLargeTextSize(View view) {
        // Passes the theme's large size (sp, rounded, or 0 if the lookup fails) as a dp value.
        setTextSize(view, getLargeTextSizePx());
    }

    public static void setMediumTextSize(View view) {
        setTextSize(view, getMediumTextSizePx());
    }

    public static void setSmallTextSize(View view) {
        setTextSize(view, getSmallTextSizePx());
    }

    /**
     * Sets the text size in sp (follows the system font scale).
     */
    public static void setTextSizeSp(TextView view, float sizeSp) {
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
    }

    /**
     * Puts the app font back on the view.
     */
    public static void resetFont(TextView view, Context context) {
        if (view != null) {
            view.setTypeface(getFont(context));
        }
    }

    /**
     * Caption style: app font, small text.
     */
    public static void styleLabel(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getFont(view.getContext()));
            setSmallTextSize(view);
        }
    }

    /**
     * Button / input style: app font, medium text.
     */
    public static void styleControl(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getFont(view.getContext()));
            setMediumTextSize(view);
        }
    }

    /**
     * Expects a non-null view.
     */
    public static void makeFocusable(TextView view) {
        view.setFocusable(true);
        view.setClickable(true);
    }

    /**
     * Returns pixels for 1.5 times the messages date size taken as dp, truncated to an int; for
     * example, size 10 at density 2 gives 30. A null context yields 0.
     */
    public static int getBaseTextPx(Context context) {

        if (context == null) {
            return 0;
        }

        return (int) ViewUtils.dpToPixelsValue(1.5f * FontSettingsPanel.getMessagesDateSize(), context);
    }

    public static Typeface getFont(Context context) {

        if (typeface == null) {

            // The fallback to the application context matters only on the first load, since later
            // calls return the cached font.
            if (context == null) {
                context = ApplicationCustom.getAppContext();
            }
            final Context fContext = context;
            typeface = Typeface.createFromAsset(fContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        }
        return typeface;
    }

    /**
     * Resolves the theme attribute to a text appearance style, reads that style's textSize in
     * pixels, then converts it back to sp with the scaled density and rounds it. For example, 36
     * px at scaled density 2 yields 18. Any exception, or missing resources, returns defSize.
     */
    public static int getThemeTextSize(int attrTextSize, int defSize) {
        try {
            TypedValue outValue = new TypedValue();
            Context appContext = ApplicationCustom.getAppContext();
            if (appContext.getResources() == null) {
                return defSize;
            }

            // With resolveRefs set, outValue.data holds the referenced style resource, which
            // obtainStyledAttributes then reads.
            appContext.getTheme().resolveAttribute(attrTextSize, outValue, true);

            int[] attribute = new int[]{android.R.attr.textSize};
            TypedArray array = appContext.obtainStyledAttributes(outValue.data, attribute);

            try {
                // -1 stands for a style without a textSize and is converted like any other value.
                int dimensionPixelSize = array.getDimensionPixelSize(0, -1);
                float px = ViewUtils.pxToSp(dimensionPixelSize, appContext);
                return Math.round(px);
            } finally {
                // The TypedArray is recycled even when the conversion throws.
                array.recycle();
            }
        } catch (Exception e) {
            return defSize;
        }
    }

    public static int getLargeTextSizePx() {
        return getThemeTextSize(android.R.attr.textAppearanceLarge, 0);
    }

    public static int getMediumTextSizePx() {
        return getThemeTextSize(android.R.attr.textAppearanceMedium, 0);
    }

    public static int getMediumTextSizeOr(int defaultValue) {
        return getThemeTextSize(android.R.attr.textAppearanceMedium, defaultValue);
    }

    public static int getSmallTextSizePx() {
        return getThemeTextSize(android.R.attr.textAppearanceSmall, 0);
    }

    public static int getSmallTextSizeOr(int defaultValue) {
        return getThemeTextSize(android.R.attr.textAppearanceSmall, defaultValue);
    }

    public static int measureTextWidth(final CharSequence text, final TextPaint paint) {
        // Width of the text laid out on one line with no wrapping, truncated to an int.
        return (int) Layout.getDesiredWidth(text, paint);
    }

    public static int countLines(final CharSequence text, final TextPaint paint, int maxTextWidth) {
        if (text == null || text.length() <= 0) {
            return 0;
        }

        // includePad true adds font padding above the first line and below the last, matching the
        // layout fitText uses.
        StaticLayout staticLayout = new StaticLayout(text, paint,
                maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return staticLayout.getLineCount();
    }

    /**
     * Finds how many leading lines of the wrapped text fit within maxVisibleHeight. A non-positive
     * height or empty text returns all zeros with truncated false.
     */
    public static TextFit fitText(final CharSequence text, final TextPaint paint,
            int maxTextWidth, int maxVisibleHeight) {

        TextFit fit = new TextFit();

        if (maxVisibleHeight <= 0) {
            return fit;
        }

        if (text == null || text.length() <= 0) {
            return fit;
        }

        StaticLayout staticLayout = new StaticLayout(text, paint,
                maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        int lineCount = staticLayout.getLineCount();

        int previousVisibleHeight = 0;
        if (lineCount >= 1) {
            previousVisibleHeight = staticLayout.getLineBottom(0);
        }

        // Starting at 1 means the first line always counts as visible, even if it alone exceeds
        // the height. For example, with line bottoms 20, 40, 60 and max 50, index 2 has 60 > 50,
        // giving 2 lines, height 40, truncated.
        for (int lineIndex = 1; lineIndex < lineCount; ++lineIndex) {
            int lineVisibleHeight = staticLayout.getLineBottom(lineIndex);
            if (lineVisibleHeight > maxVisibleHeight) {
                fit.visibleLines = lineIndex;
                fit.visibleHeight = previousVisibleHeight;
                fit.truncated = true;
                return fit;
            }
            previousVisibleHeight = lineVisibleHeight;
        }

        // All lines fit, so visibleHeight is the last line's bottom.
        fit.visibleLines = lineCount;
        fit.visibleHeight = previousVisibleHeight;
        fit.truncated = false;
        return fit;
    }

    public static Context resolveContext(Context context) {
        return context == null ? ApplicationCustom.getAppContext() : context;
    }

    public static float pxToDp(final float px, Context context) {
        try {
            // Subtracting 0.5 undoes the rounding offset that dpToPx adds; for example, 20 px at
            // density 2 gives 9.75. Any exception returns px unchanged.
            return (px - 0.5f) / ImageUtils.getDefaultDensity();
        } catch (Exception ignore) {
            return px;
        }
    }

    public static int getBaseTextPxOrZero(Context context) {
        try {
            // Gives the same value as getBaseTextPx, but a null context goes through dpToPixels'
            // fallback to the application context. Failures are logged and return 0.
            return (int) ViewUtils.dpToPixelsValue(1.5f * FontSettingsPanel.getMessagesDateSize(), context);
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    public static int dpToPx(final float dp, Context context) {
        // Uses ImageUtils' density, not the context. Adding 0.5 before truncating rounds positive
        // values to the nearest pixel; for example, 1.5 dp at density 3 gives 4.5 + 0.5 = 5.
        return (int) (dp * ImageUtils.getDefaultDensity() + 0.5f);
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dp      A value in dp (density independent pixels) unit which we need to
     *                convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device
     * density
     */
    public static float dpToPixels(float dp, Context context) {
        // A null context falls back to the application context.
        Resources r = resolveContext(context).getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
    }

    public static float dpToPixelsValue(float dp, Context context) {
        return dpToPixels(dp, context);
    }

    /**
     * This method converts device specific pixels to scale-independent
     * pixels.
     *
     * @param px      A value in px (pixels) unit which we need to convert to sp
     * @param context Context
     * @return A float value in sp, or px unchanged if the conversion fails
     */
    public static float pxToSp(float px, Context context) {
        try {
            // Divides by ImageUtils' scaled density, so the user's font scale is included; an
            // exception returns px unchanged.
            return px / ImageUtils.getScaledDensity();
        } catch (Exception e) {
            return px;
        }
    }

    public static void setDefaultPadding(TextView textView, Context context) {
        applyPadding(textView, context, false);
    }

    /**
     * Only the bottom padding changes. It becomes 1.5 dp, plus the existing bottom padding when
     * keepBottomPadding is set, so repeated calls with true keep growing it.
     */
    public static void applyPadding(TextView textView, Context context, final boolean keepBottomPadding) {

        if (textView == null) {
            return;
        }

        int padding = ViewUtils.dpToPx((3f / 2f), context);

        if (keepBottomPadding) {
            padding += textView.getPaddingBottom();
        }

        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(),
                padding);
    }

    public static void setTypefaceRecursive(View view, Context context) {

        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup _view = (ViewGroup) view;
            final int count = _view.getChildCount();
            // Children are visited from last to first, and any TextView subclass, including
            // buttons, edit fields and check boxes, gets the app font.
            for (int i = count - 1; i >= 0; --i) {
                setTypefaceRecursive(_view.getChildAt(i), context);
            }
        } else if (view instanceof TextView || view instanceof EditText || view instanceof Button || view instanceof CheckBox) {
            TextView _view = (TextView) view;
            _view.setTypeface(getFont(context));
        }
    }

    public static void applyDefaultStyle(View view, Context context) {
        applyStyle(view, context, -1f);
    }

    public static void applyStyle(View view, Context context, float textSize) {
        // -1 is a sentinel for defaultTextSize. It is swapped out before recursion, so children
        // receive the concrete size.
        if (textSize == -1f) {
            textSize = defaultTextSize;
        }

        if (view == null) {
            return;
        }

        // Converted on every call, so each view in the tree recomputes it; -6 dp at density 2
        // gives -12 px.
        final float fLineSpacing = ViewUtils.dpToPixelsValue(lineSpacing, context);

        if (view instanceof ViewGroup) {
            ViewGroup _view = (ViewGroup) view;
            final int count = _view.getChildCount();
            for (int i = count - 1; i >= 0; --i) {
                applyStyle(_view.getChildAt(i), context, textSize);
            }
        } else if (view instanceof TextView || view instanceof EditText) {
            // The text size is set in dp through setTextSize, and negative spacing is applied
            // without the margin adjustment.
            TextView _view = (TextView) view;
            _view.setTypeface(getFont(context));
            setTextSize(view, textSize);
            setLineSpacing(view, fLineSpacing);
        } else if (view instanceof Button) {
            TextView _view = (TextView) view;
            _view.setTypeface(getFont(context));
        }
    }

    public static void setLineSpacing(View view, float fLineSpacing) {
        applyLineSpacing(view, fLineSpacing, false);
    }

    public static void applyLineSpacing(View view, float fLineSpacing, boolean applyMarginForNegative) {

        if (view == null) {
            return;
        }

        boolean lineSpacingApplied = false;
        if (view instanceof TextView) {
            TextView _view = (TextView) view;
            // The spacing is added in pixels on top of the normal line height, with a multiplier
            // of 1.
            _view.setLineSpacing(fLineSpacing, 1f);
            lineSpacingApplied = true;
        } else if (view instanceof EditText) {
            EditText _view = (EditText) view;
            _view.setLineSpacing(fLineSpacing, 1f);
            lineSpacingApplied = true;
        }

        if (lineSpacingApplied) {

            // On API 20 and below, negative spacing replaces the bottom padding with its absolute
            // value; for example, -12 px gives 12 px.
            if (fLineSpacing < 0f & Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        (int) Math.abs(fLineSpacing)
                );
            }

            // When requested, negative spacing also sets a top margin of half its absolute value,
            // so -12 px gives 6. Only RelativeLayout and LinearLayout params are changed; others
            // are left as they are.
            if (applyMarginForNegative && fLineSpacing < 0f) {
                ViewGroup.LayoutParams lpRaw = view.getLayoutParams();
                if (lpRaw != null) {
                    boolean marginChanged = false;
                    if (lpRaw instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lpRaw;
                        lp.topMargin = (int) Math.abs(fLineSpacing * 0.5f);
                        marginChanged = true;
                    } else if (lpRaw instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lpRaw;
                        lp.topMargin = (int) Math.abs(fLineSpacing * 0.5f);
                        marginChanged = true;
                    }

                    if (marginChanged) {
                        view.setLayoutParams(lpRaw);
                    }
                }
            }
        }
    }

    /**
     * Result of fitText; the default values describe empty input or no available height.
     */
    public static class TextFit {
        public int visibleLines = 0;
        public int visibleHeight = 0;
        public boolean truncated = false;
    }
}
