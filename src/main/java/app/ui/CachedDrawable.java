package app.ui;

import android.graphics.drawable.Drawable;

/**
 * A drawable reference resolved once: "$resolver;..." goes to a ResourceUtils resolver, "@folder;name" loads a
 * resource (name may carry _scale= / #frame), more names after the first are drawn over it.
 */
public class CachedDrawable {

    private final String ref;
    private Drawable drawable;
    private boolean resolved = false;

    public CachedDrawable(String ref) {
        this.ref = ref;
    }

    public synchronized Drawable getDrawable() {
        if (!resolved) {
            drawable = resolve();
            resolved = drawable != null;
        }
        return drawable;
    }

    private Drawable resolve() {
        if (ref == null || ref.length() == 0) {
            return null;
        }
        ResourceUtils.getInstance();
        String[] params = ref.split(";");
        if (params.length == 0) {
            return null;
        }
        if (params[0].startsWith("$")) {
            ResourceUtils.ImageResolver resolver = ResourceUtils.resolverRegistry.get(params[0]);
            if (resolver == null) {
                return ResourceUtils.getBrokenImage(ref);
            }
            return resolver.resolve(ref, "mipmap", params, 1);
        }
        String folder = "mipmap";
        String single = null;
        int names = 0;
        for (String p : params) {
            if (p.length() == 0) continue;
            if (p.startsWith("@")) {
                if (names == 0) folder = p.substring(1);
            } else {
                names++;
                if (single == null) single = p;
            }
        }
        if (names == 0) {
            return null;
        }
        if (names == 1) {
            return ResourceUtils.loadDrawableFromResources(single, folder);
        }
        return ResourceUtils.userImageResolver.resolve(ref, "mipmap", params, 0);
    }
}
