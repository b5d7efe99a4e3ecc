package core;

import android.widget.ImageView;

import ru.talvovan.app_288000054297.BaseActivity;

/** An animated menu icon: the image view, its activity and the menu item tag. */
public class IconAnimTarget {
    public BaseActivity activity;
    public ImageView image;
    public String tag;
}
