package ru.talvovan.app_288000054297;

import android.view.View;

import app.adapter.MainMenuItem;
import app.model.Element;

import java.util.ArrayList;

/** One item of the side (main) menu: caption, icon, action tag, its sub-items and display flags. */
public class MenuItem2 extends MainMenuItem<MenuItem2> {
    // caption, checked, id and children are inherited from MainMenuItem (the adapter reads them there)
    public String icon;
    public String tag;
    public boolean separated;
    public boolean hasPrevious;
    public boolean hasNext;
    public View.OnClickListener clickListener;
    public boolean expanded;
    public boolean showArrowWhenCollapsed;
    public boolean showArrowWhenExpanded;
    public boolean hidden = false;
    public boolean activated = false;
    public Element element;
    public MenuItem2 parent = null;

    public MenuItem2(String caption, String icon, String tag, boolean separated, boolean hasPrevious, boolean hasNext, long id) {
        this(caption, icon, tag, separated, hasPrevious, hasNext, null, null, false, false, false, false, id, null);
    }

    public MenuItem2(String caption, String icon, String tag, boolean separated, boolean hasPrevious, boolean hasNext,
                     ArrayList<MenuItem2> children, View.OnClickListener clickListener, boolean expanded,
                     boolean showArrowWhenCollapsed, boolean showArrowWhenExpanded, boolean checked, long id) {
        this(caption, icon, tag, separated, hasPrevious, hasNext, children, clickListener, expanded,
                showArrowWhenCollapsed, showArrowWhenExpanded, checked, id, null);
    }

    public MenuItem2(String caption, String icon, String tag, boolean separated, boolean hasPrevious, boolean hasNext,
                     ArrayList<MenuItem2> children, View.OnClickListener clickListener, boolean expanded,
                     boolean showArrowWhenCollapsed, boolean showArrowWhenExpanded, boolean checked, long id, Element element) {
        this.caption = caption;
        this.icon = icon;
        this.tag = tag;
        this.separated = separated;
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;
        this.clickListener = clickListener;
        this.expanded = expanded;
        this.showArrowWhenCollapsed = showArrowWhenCollapsed;
        this.showArrowWhenExpanded = showArrowWhenExpanded;
        this.checked = checked;
        this.id = id;
        this.element = element;
        setChildren(children);
    }

    public String getCaption() {
        return caption != null ? caption : "";
    }

    /** MainMenuAdapter reads the display values under MainMenuItem's names: copy them there */
    @Override
    public void prepareForDisplay() {
        type = tag;
        iconName = icon;
        showArrowCollapsed = showArrowWhenCollapsed;
        showArrowExpanded = showArrowWhenExpanded;
        layoutLevel = separated;
        layoutPosition = hasPrevious;
        layoutStyle = hasNext;
        super.prepareForDisplay();
    }

    /** Depth in the menu tree: 0 for top-level items. */
    public int getLevel() {
        int level = 0;
        for (MenuItem2 p = parent; p != null; p = p.parent) {
            level++;
        }
        return level;
    }

    public void setChildren(ArrayList<MenuItem2> items) {
        this.children = items;
        if (items != null) {
            for (MenuItem2 child : items) {
                if (child != null) {
                    child.parent = this;
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("MenuItem2[%d %s %s]", id, getCaption(), tag);
    }
}
