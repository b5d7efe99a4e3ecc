package app.adapter;

/**
 * One entry of a marks filter/sort spinner (flag, status, reminder state): its caption and icon refs. The screens
 * set the first entry's title ref later (e.g. "$filter_image;base=0,flag;1,3;", "filter_alarm;static_alarm;"):
 * MarkFilterAdapter draws it as the spinner's title picture.
 */
public class FilterItem {
    public String name;
    public String imageRef;
    public boolean animated;
    public String titleImageRef;
    public boolean titleAnimated;

    public FilterItem(String name, String imageRef, boolean animated, String titleImageRef, boolean titleAnimated) {
        this.name = name;
        this.imageRef = imageRef == null ? "" : imageRef;
        this.animated = animated;
        this.titleImageRef = titleImageRef == null ? "" : titleImageRef;
        this.titleAnimated = titleAnimated;
    }

    /** caption to show */
    public String getDisplayName() {
        return name;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
