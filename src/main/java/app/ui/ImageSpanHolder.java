package app.ui;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** An image of a message text with the url it was loaded from (getSource). */
public class ImageSpanHolder extends ImageSpan {

    public ImageSpanHolder(Drawable drawable, String url) {
        super(DrawableSpan.prepare(drawable), url, ALIGN_BOTTOM);
    }
}
