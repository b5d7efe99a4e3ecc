package app.tabs;

import android.view.View;
import android.widget.LinearLayout;

/** Builds the indicator view of a tab; implementations supply createIndicator. */
public abstract class TabIndicatorFactory {

    /** The indicator of tab tag; flag is the implementation's option (separator, enabled, new...). */
    public abstract LinearLayout createIndicator(String tag, boolean flag);

    /** The tab's view as TabBar adds it. */
    public View createTabView(String tag, boolean flag) {
        return createIndicator(tag, flag);
    }
}
