package app.ui;

import android.graphics.drawable.Drawable;

/** Icons of file types and panels by drawable reference. */
public class FileExtensions {

    public static Drawable loadDrawable(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }
}
