package app.adapter;

import java.util.ArrayList;

/**
 * An entry of the main menu as MainMenuAdapter draws it (group or child): caption, icon, check state, arrows
 * and children. T is the concrete item class (its children are items of the same class).
 */
public class MainMenuItem<T extends MainMenuItem<T>> {
    public long id;
    /** tag naming the menu action (e.g. "talvovan_notifications", "attention_on") */
    public String type;
    public String caption;
    public String iconName;
    public boolean checked;
    // caption, icon and check mark while the group is expanded (the plain ones when not set)
    public String expandedCaption;
    public String expandedIconName;
    public boolean expandedChecked;
    // whether the drop-down arrow shows when the group is collapsed / expanded
    public boolean showArrowCollapsed;
    public boolean showArrowExpanded;
    public ArrayList<T> children;
    // row metrics: separated from the previous block, has an item before it, has an item after it
    public boolean layoutLevel;
    public boolean layoutPosition;
    public boolean layoutStyle;

    protected MainMenuItem() {
    }

    public MainMenuItem(long id, String type, String caption, String iconName) {
        this.id = id;
        this.type = type;
        this.caption = caption;
        this.iconName = iconName;
    }

    public String getCaption() {
        return caption == null ? "" : caption;
    }

    /**
     * Called by the adapter before the item is drawn: fills the expanded-state caption and icon from the
     * plain ones when they are not set. Subclasses that keep the display values under other names copy
     * them here.
     */
    public void prepareForDisplay() {
        if (expandedCaption == null || expandedCaptionFollows) {
            expandedCaption = caption;
            expandedCaptionFollows = true;
        }
        if (expandedIconName == null || expandedIconFollows) {
            expandedIconName = iconName;
            expandedIconFollows = true;
        }
    }

    // the expanded caption/icon were taken from the plain ones and keep following them
    private boolean expandedCaptionFollows;
    private boolean expandedIconFollows;
}
