package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;
import ru.talvovan.app_288000054297.R;

/** Text sizes (sp defaults), fonts, paddings and line spacing of the app's text views; the metric helpers come from ViewUtils. */
public class TextScaler {

    // default sizes in sp (the font settings fall back on them)
    public static float defaultTextSize = ViewUtils.defaultTextSize;
    public static float captionTextSize = ViewUtils.captionTextSize;
    public static float titleTextSize = ViewUtils.titleTextSize;
    public static float subtitleTextSize = ViewUtils.subtitleTextSize;
    public static float mediumTextSize = ViewUtils.mediumTextSize;
    public static float bodyTextSize = ViewUtils.bodyTextSize;
    public static float tinyTextSize = ViewUtils.tinyTextSize;
    public static float extraTextSize = ViewUtils.extraTextSize;
    public static float baseTextSize = 17f;
    public static float groupTextSize = 17f;
    public static float labelTextSize = 15f;
    public static float noteTextSize = 17f;
    public static float menuTextSize = 17f;

    // ---- units

    public static int dpToPx(float dp, Context context) {
        return ViewUtils.dpToPx(dp, context);
    }

    public static float dpToPixelsValue(float dp, Context context) {
        return ViewUtils.dpToPixelsValue(dp, context);
    }

    /** A size in sp as pixels for a Paint (font scale included). */
    public static float scaleTextSize(float sp, Context context) {
        Context c = ViewUtils.resolveContext(context);
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
    }

    /** Extra line spacing in pixels for a spacing given in dp. */
    public static float lineSpacingFor(float spacingDp, Context context) {
        return ViewUtils.dpToPixelsValue(spacingDp, context);
    }

    public static int getBaseTextPx(Context context) {
        return ViewUtils.getBaseTextPx(context);
    }

    public static float getMediumTextSizeOr(int def) {
        return ViewUtils.getMediumTextSizeOr(def);
    }

    public static int getSmallTextSizeOr(int def) {
        return ViewUtils.getSmallTextSizeOr(def);
    }

    public static float getMenuTextSize() {
        return menuTextSize;
    }

    public static float getMessagesLineSpacingSize() {
        return FontSettingsPanel.getMessagesLineSpacingSize();
    }

    public static int countLines(CharSequence text, TextPaint paint, int maxWidth) {
        return ViewUtils.countLines(text, paint, maxWidth);
    }

    /** Width in pixels of the last line of text laid out unbounded (one line per paragraph). */
    public static int measureWidth(CharSequence text, TextPaint paint) {
        if (text == null || paint == null) return 0;
        String s = text.toString();
        int nl = s.lastIndexOf('\n');
        CharSequence last = nl >= 0 ? text.subSequence(nl + 1, text.length()) : text;
        return (int) Math.ceil(Layout.getDesiredWidth(last, paint));
    }

    // ---- fonts

    public static Typeface getFont(Context context) {
        return ViewUtils.getFont(context);
    }

    /** The system family used for bold text drawn by hand. */
    public static String getFontFamily(Context context) {
        return "sans-serif";
    }

    public static void applyFont(TextView view) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(view.getContext()));
    }

    public static void applyFont(View view, Context context) {
        ViewUtils.setTypefaceRecursive(view, context);
    }

    public static void setTypefaceRecursive(View view, Context context) {
        ViewUtils.setTypefaceRecursive(view, context);
    }

    public static void applyTypeface(TextView view, Context context) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(context));
    }

    public static void setTypeface(TextView view, Context context) {
        applyTypeface(view, context);
    }

    public static void applyBold(TextView view) {
        if (view == null) return;
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    public static void applyMenuFont(Menu menu, Context context) {
        styleMenu(menu, context);
    }

    /** Menu titles in the app font at the medium size. */
    public static void styleMenu(Menu menu, Context context) {
        if (menu == null) return;
        int textSize = (int) ViewUtils.dpToPixelsValue(ViewUtils.getMediumTextSizeOr((int) mediumTextSize), context);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            if (title == null) continue;
            SpannableString str = new SpannableString(title.toString());
            str.setSpan(new AbsoluteSizeSpan(textSize), 0, str.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            str.setSpan(new TypefaceSpan(getFontFamily(context)), 0, str.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            item.setTitle(str);
        }
    }

    public static void scaleMenuTitles(Menu menu, Context context) {
        ViewUtils.scaleMenuTitles(menu, context);
    }

    // ---- sizes

    public static void setTextSize(View view, float sizeDp) {
        ViewUtils.setTextSize(view, sizeDp);
    }

    public static void setTextSize(TextView view, Context context, float sizeDp) {
        ViewUtils.setTextSize(view, sizeDp);
    }

    public static void applyTextSize(TextView view, float sizeDp) {
        ViewUtils.setTextSize(view, sizeDp);
    }

    public static void setScaledTextSize(TextView view, float sizeSp) {
        if (view == null) return;
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public static void setLargeTextSize(View view) {
        ViewUtils.setLargeTextSize(view);
    }

    public static void setMediumTextSize(View view) {
        ViewUtils.setMediumTextSize(view);
    }

    public static void setSmallTextSize(View view) {
        ViewUtils.setSmallTextSize(view);
    }

    /** Scales the view's current size by the factor. */
    public static void applyScale(TextView view, float factor) {
        if (view == null || factor <= 0f) return;
        float px = view.getTextSize();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px * factor);
    }

    /** Sets the medium size (the user's font scale applies through sp). */
    public static void applyScale(TextView view) {
        ViewUtils.setMediumTextSize(view);
    }

    public static void applyTextScale(TextView view) {
        ViewUtils.setMediumTextSize(view);
    }

    public static void scaleText(TextView view) {
        ViewUtils.setMediumTextSize(view);
    }

    public static void scaleText(TextView view, Context context) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(context));
        ViewUtils.setMediumTextSize(view);
    }

    /** Link-like text: app font, medium size, underlined. */
    public static void applyLinkTextScale(TextView view) {
        if (view == null) return;
        applyFont(view);
        ViewUtils.setMediumTextSize(view);
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
    }

    // ---- styles

    public static void applyDefaultStyle(View view, Context context) {
        ViewUtils.applyDefaultStyle(view, context);
    }

    public static void applyStyle(View view, Context context, float textSize) {
        ViewUtils.applyStyle(view, context, textSize);
    }

    public static void applyStyle(TextView view, Activity activity) {
        ViewUtils.applyDefaultStyle(view, activity);
    }

    public static void applyDialogFont(TextView view, Context context) {
        ViewUtils.applyStyle(view, context, defaultTextSize);
    }

    public static void applyCaptionFont(TextView view, Context context) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(context));
        ViewUtils.setTextSize(view, captionTextSize * 1.5f);
    }

    /** Counters: app font, bold, caption size. */
    public static void applyCountStyle(TextView view, Context context) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(context), Typeface.BOLD);
        ViewUtils.setTextSize(view, captionTextSize * 1.5f);
    }

    public static void applyBadgeFont(TextView view, Context context) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(context), Typeface.BOLD);
        ViewUtils.setTextSize(view, captionTextSize * 1.5f);
    }

    /** Badges: bold white centred text on the badge background. */
    public static void applyBadgeStyle(TextView view, Context context) {
        if (view == null) return;
        applyBadgeFont(view, context);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
    }

    public static void applyTextColor(TextView view, Context context) {
        if (view == null) return;
        view.setTextColor(ImageUtils.getColor(context, R.color.colorMainMenuItemText));
    }

    public static void applyColors(TextView view, Context context) {
        if (view == null) return;
        view.setTextColor(ImageUtils.getColor(context, R.color.colorPrimaryDark));
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    public static void applyDateStyle(TextView view, Context context) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(context));
        ViewUtils.setTextSize(view, FontSettingsPanel.getMessagesDateSize());
    }

    public static void applyInputStyle(EditText view) {
        if (view == null) return;
        view.setTypeface(ViewUtils.getFont(view.getContext()));
        ViewUtils.setMediumTextSize(view);
    }

    public static void applyPadding(TextView view, Context context, boolean keepBottomPadding) {
        ViewUtils.applyPadding(view, context, keepBottomPadding);
    }

    public static void setDefaultPadding(TextView view, Context context) {
        ViewUtils.setDefaultPadding(view, context);
    }

    public static void setLineSpacing(View view, float spacingPx) {
        ViewUtils.setLineSpacing(view, spacingPx);
    }

    public static void applyLineSpacing(View view, float spacingPx, boolean applyMarginForNegative) {
        ViewUtils.applyLineSpacing(view, spacingPx, applyMarginForNegative);
    }

    public static void makeFocusable(TextView view) {
        if (view == null) return;
        ViewUtils.makeFocusable(view);
    }

    /** A message text view: links clickable, text selectable off. */
    public static void postProcessText(TextView view) {
        if (view == null) return;
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLinksClickable(true);
    }

    /** A status text: app font, medium size, single line with ellipsis. */
    public static void prepareText(TextView view) {
        if (view == null) return;
        applyFont(view);
        ViewUtils.setMediumTextSize(view);
        view.setSingleLine(true);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    /** Lays the view out again after its text or size changed. */
    public static void refresh(TextView view) {
        if (view == null) return;
        view.requestLayout();
        view.invalidate();
    }

    // ---- images

    public static void setImageSize(ImageView view, int width, int height) {
        ViewUtils.setImageSize(view, width, height);
    }

    public static void setSize(ImageView view, int width, int height) {
        ViewUtils.setImageSize(view, width, height);
    }
}
