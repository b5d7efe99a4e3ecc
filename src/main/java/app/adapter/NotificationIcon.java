package app.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of a main-menu item that shows a state icon (e.g. "new version") updated by AnimationHelper.
 * The menu fills layout, image, caption, tag; AnimationHelper reads root, icon, label, key: resolveAliases()
 * makes both sets name the same views.
 */
public class NotificationIcon {
    // as the menu fills it
    public LinearLayout layout;
    public ImageView image;
    public TextView caption;
    public String tag;

    // as AnimationHelper reads it
    public LinearLayout root;
    public ImageView icon;
    public TextView label;
    public String key;

    public NotificationIcon resolveAliases() {
        if (root == null)
            root = layout;
        if (layout == null)
            layout = root;
        if (icon == null)
            icon = image;
        if (image == null)
            image = icon;
        if (label == null)
            label = caption;
        if (caption == null)
            caption = label;
        if (key == null)
            key = tag;
        if (tag == null)
            tag = key;
        return this;
    }
}
