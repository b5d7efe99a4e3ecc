package app.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sizes of menu rows (side menu, context menus) for the current screen, and their layout: icon size, row
 * height, spacing above/below a row (a full space at a group edge, half between rows) and separator lines.
 */
public class ScreenMetrics {

    public static int screenWidth = 0;
    public static int itemHeight = 0;
    public static int spacing = 0;
    public static int separatorHeight = 1;

    /** Recomputes the sizes for the context's display. */
    public static void update(Context context) {
        Context c = ViewUtils.resolveContext(context);
        Point size = DisplayUtils.getDisplaySize(c);
        screenWidth = size != null ? size.x : 0;
        itemHeight = TextScaler.dpToPx(40f, c);
        spacing = TextScaler.dpToPx(8f, c);
        separatorHeight = Math.max(1, TextScaler.dpToPx(1f, c));
    }

    public static void refresh(Context context) {
        update(context);
    }

    private static void size(View v, int w, int h) {
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            v.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        } else {
            lp.width = w;
            lp.height = h;
            v.setLayoutParams(lp);
        }
    }

    /** Lays out one row: divider, paddings, icon sizes, caption font; the dummy caption and check tick show when given. */
    private static void layoutRow(LinearLayout divider, LinearLayout main, ImageView icon, ImageView alarmIcon,
                                  TextView caption, LinearLayout dummyCaption, ImageView check, ImageView dropdown,
                                  Context context, boolean separated, int topSpace, int bottomSpace, int iconPadding) {
        update(context);
        int iconSize = Math.max(itemHeight * 3 / 5, 1);
        if (divider != null) {
            divider.setVisibility(separated ? View.VISIBLE : View.GONE);
            if (separated) {
                ViewGroup.LayoutParams lp = divider.getLayoutParams();
                if (lp != null) {
                    lp.height = separatorHeight;
                    divider.setLayoutParams(lp);
                }
            }
        }
        if (main != null) {
            main.setMinimumHeight(itemHeight);
            main.setPadding(spacing, topSpace, spacing, bottomSpace);
        }
        if (icon != null) {
            size(icon, iconSize, iconSize);
            icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        }
        if (alarmIcon != null) {
            size(alarmIcon, iconSize / 2, iconSize / 2);
        }
        if (dropdown != null) {
            size(dropdown, iconSize, iconSize);
        }
        if (check != null) {
            size(check, iconSize / 2, iconSize / 2);
            check.setVisibility(View.VISIBLE);
        }
        if (dummyCaption != null) {
            dummyCaption.setVisibility(View.VISIBLE);
        }
        if (caption != null) {
            TextScaler.applyFont(caption, context);
            TextScaler.setMediumTextSize(caption);
            caption.setPadding(spacing, 0, spacing, 0);
        }
    }

    /** A side-menu row: separated draws the line above it; hasPrevious / hasNext halve the space at that edge. */
    public static void layoutMenuItem(LinearLayout divider, LinearLayout main, ImageView icon, ImageView alarmIcon,
                                      TextView caption, LinearLayout dummyCaption, ImageView check, ImageView dropdown,
                                      Context context, boolean separated, boolean hasPrevious, boolean hasNext,
                                      boolean compact, int iconPadding, boolean unusedA, boolean unusedB) {
        update(context);
        int half = spacing / 2;
        int top = hasPrevious ? spacing - half : spacing;
        int bottom = hasNext ? half : spacing;
        if (compact) {
            top /= 2;
            bottom /= 2;
        }
        layoutRow(divider, main, icon, alarmIcon, caption, dummyCaption, check, dropdown, context, separated, top, bottom, iconPadding);
    }

    /** A row of the main menu list (same rules as layoutMenuItem). */
    public static void layoutItem(LinearLayout divider, LinearLayout main, ImageView icon, ImageView alarmIcon,
                                  TextView caption, LinearLayout dummyCaption, ImageView check, ImageView dropdown,
                                  Context context, boolean separated, boolean hasPrevious, boolean hasNext, boolean compact) {
        layoutMenuItem(divider, main, icon, alarmIcon, caption, dummyCaption, check, dropdown, context,
                separated, hasPrevious, hasNext, compact, 0, false, false);
    }

    /** A context-menu row: startsGroup / hasTopDivider draw the line above it, hasBottomDivider keeps a full space below. */
    public static void applyItemViews(LinearLayout group, LinearLayout item, ImageView icon, ImageView alarmIcon,
                                      TextView caption, LinearLayout dummyCaption, ImageView check, ImageView submenu,
                                      Context context, boolean startsGroup, boolean hasTopDivider, boolean hasBottomDivider,
                                      boolean compact, int iconPadding, boolean unusedA, boolean unusedB, CheckBox checkBox) {
        update(context);
        int half = spacing / 2;
        int top = (startsGroup || hasTopDivider) ? spacing : half;
        int bottom = hasBottomDivider ? spacing : half;
        layoutRow(group, item, icon, alarmIcon, caption, dummyCaption, check, submenu, context,
                startsGroup || hasTopDivider, top, bottom, iconPadding);
        if (checkBox != null) {
            TextScaler.setMediumTextSize(checkBox);
        }
    }
}
