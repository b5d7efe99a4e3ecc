package app.ui;

import android.content.Context;
import android.util.TypedValue;

/** Conversion of text sizes (sp) into pixels for the context's display. */
public class Dimensions {

    public static float toPixels(float sp, Context context) {
        Context c = ViewUtils.resolveContext(context);
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
    }
}
