package app.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.app_288000054297.BaseActivity;

/**
 * The views of one blinking counter badge (alarms, unread messages, notifications, new version) that
 * AnimationHelper updates. Screens fill it under one set of names (activity, layout, text, tag, or
 * animationLayout, countText, visibilityTag); AnimationHelper reads it as source, container, label, userData:
 * resolveAliases() makes both sets name the same views.
 */
public class AlarmPanelHolder {
    // as the screens fill it
    public BaseActivity activity;
    public RelativeLayout layout;
    public TextView text;
    public ImageView image;
    public String tag;
    public RelativeLayout animationLayout;
    public TextView countText;
    public String visibilityTag;
    /** menu action of the badge's menu row */
    public String type;

    // as AnimationHelper reads it
    public Object source;
    public RelativeLayout container;
    public TextView label;
    public ImageView icon;
    public String userData;

    /** fills each unset name from its counterpart so both sets name the same views */
    public AlarmPanelHolder resolveAliases() {
        if (layout == null)
            layout = animationLayout;
        if (container == null)
            container = layout;
        if (layout == null)
            layout = container;
        if (text == null)
            text = countText;
        if (label == null)
            label = text;
        if (text == null)
            text = label;
        if (icon == null)
            icon = image;
        if (image == null)
            image = icon;
        if (tag == null)
            tag = visibilityTag;
        if (userData == null)
            userData = tag;
        if (tag == null)
            tag = userData;
        if (source == null)
            source = activity;
        if (activity == null && source instanceof BaseActivity)
            activity = (BaseActivity) source;
        return this;
    }
}
