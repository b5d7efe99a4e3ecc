package app.ui;

import java.util.ArrayList;

import ru.talvovan.app_288000054297.BaseActivity;

/** An item of an option sub-menu: the same fields as the screen's option items, not an element option. */
public class MenuItemModel extends BaseActivity.OptionItem {

    public MenuItemModel(int id, boolean available, boolean enabled, boolean active, String icon,
                         ArrayList<?> subItems, boolean hidePopupAfterClick, boolean ticked) {
        super(id, available, enabled, active, icon, subItems, hidePopupAfterClick, ticked, false, false);
    }
}
