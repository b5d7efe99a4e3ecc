package app.adapter;

/** One entry of a marks filter/sort spinner (flag, status, reminder state): its caption and icon refs. */
public class FilterItem {
    public String name;
    public String imageRef;
    public boolean animated;
    public String titleImageRef;
    public boolean titleAnimated;

    /** caption set later from counts (e.g. "Все (12)"); shown instead of the name */
    public String label;
    /** caption set by a screen for the item shown in the spinner's title */
    public String text;
    /** the item is drawn by its icon rather than by its caption */
    public boolean isImage = true;
    public boolean selected;
    /** the filter is chosen but not applied yet */
    public boolean pending;

    public FilterItem(String name, String imageRef, boolean animated, String titleImageRef, boolean titleAnimated) {
        this.name = name;
        this.imageRef = imageRef == null ? "" : imageRef;
        this.animated = animated;
        this.titleImageRef = titleImageRef == null ? "" : titleImageRef;
        this.titleAnimated = titleAnimated;
    }

    /** caption to show: the latest label, else the screen's text, else the name */
    public String getDisplayName() {
        if (label != null && label.length() > 0)
            return label;
        if (text != null && text.length() > 0)
            return text;
        return name;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
