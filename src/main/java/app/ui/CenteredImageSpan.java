package app.ui;

import android.graphics.drawable.Drawable;

/** An image in text centred on the line (file-type icons); refreshTask redraws the note editor once images are loaded. */
public class CenteredImageSpan extends DrawableSpan {

    /** Set by the screen showing such spans; run (delayed) when loaded images should be redrawn. */
    public static Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            EventBus.post(BitmapLoader.EVENT_IMAGE_LOADED, BitmapLoader.IMAGE_LOADED_ARG, 0, null);
        }
    };

    public CenteredImageSpan(Drawable drawable, boolean alignBaseline) {
        super(drawable, alignBaseline);
    }
}
