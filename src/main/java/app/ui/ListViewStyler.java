package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AbsListView;

/** Common look of the app's lists: no overscroll glow, no cache colour, visible scrollbar; optionally no selection highlight. */
public class ListViewStyler {

    /** Styles list; hideSelector removes the pressed/selected highlight (lists whose rows draw their own state). */
    public static void apply(AbsListView list, Context context, boolean hideSelector) {
        if (list == null) return;
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setScrollingCacheEnabled(false);
        list.setVerticalScrollBarEnabled(true);
        list.setScrollbarFadingEnabled(false);
        if (hideSelector) {
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
            list.setDrawSelectorOnTop(false);
        }
    }

    public static void applyListStyle(AbsListView list, Context context, boolean hideSelector) {
        apply(list, context, hideSelector);
    }

    public static void style(AbsListView list, Context context, boolean hideSelector) {
        apply(list, context, hideSelector);
    }
}
