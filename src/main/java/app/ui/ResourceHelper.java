/*
 * Looks up a resource id by name and type in the context's own package, and falls back to the
 * application context when none is given.
 */
package app.ui;

import android.content.Context;

import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class ResourceHelper {
    // Возвращает id ресурса указанной категории (drawable, raw и т.п.)
    public static int getResourceId(Context context, String name, String type) {
        // Returns -1 for a null or empty name or type, a missing context or a failed lookup;
        // getIdentifier itself returns 0 when nothing matches, so callers must treat both 0 and -1
        // as not found.
        if(TextUtils2.defaultIfNull(name, "").length() == 0) return -1;
        if(TextUtils2.defaultIfNull(type, "").length() == 0) return -1;

        if (context == null)
            context = ApplicationCustom.getAppContext();
        if (context == null) return -1;
        try
        {
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        }
        catch( Exception ignored) {
            return -1;
        }
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static int getRawId(Context context, String name) {
        return getResourceId(context, name, "raw");
    }
}
