package contacts;

import android.graphics.drawable.GradientDrawable;

/** Simple shape drawables for badges. */
public final class ShapeDrawables {
    private ShapeDrawables() {
    }

    /** A filled circle (an oval that its view's square bounds make round) in the given colour. */
    public static class CircleDrawable extends GradientDrawable {
        public CircleDrawable(int color) {
            super();
            setShape(GradientDrawable.OVAL);
            setColor(color);
        }
    }
}
