package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Icons loaded from a url (cached by BitmapLoader). */
public class IconUtils {

    /** The icon at url as a drawable, or null if it is not available (yet). */
    public static Drawable loadByUrl(String url) {
        if (url == null || url.length() == 0) return null;
        Bitmap b = BitmapLoader.loadBitmap(null, url);
        return b != null ? new BitmapDrawable(ResourceUtils.getResources2(), b) : null;
    }
}
