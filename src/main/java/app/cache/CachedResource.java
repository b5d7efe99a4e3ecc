package app.cache;

import android.graphics.drawable.Drawable;

/** A drawable kept with its key, for soft-referenced caches of the catalog screen. */
public class CachedResource {
    public final String key;
    public final Drawable drawable;

    public CachedResource(String key, Drawable drawable) {
        this.key = key;
        this.drawable = drawable;
    }
}
