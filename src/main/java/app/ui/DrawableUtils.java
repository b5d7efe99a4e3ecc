package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/** Sets backgrounds, images and tints on views (a null drawable clears them). */
public class DrawableUtils {

    /** Sets the view's background (a nine-patch brings its own padding); a null drawable removes it. */
    public static void setBackground(View view, Drawable drawable) {
        if (view == null) return;
        view.setBackground(drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void applyBackground(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void setBackgroundNinePatch(View view, NinePatchDrawable drawable) {
        setBackground(view, drawable);
    }

    public static void setNinePatchBackground(View view, NinePatchDrawable drawable) {
        setBackground(view, drawable);
    }

    /** Background of a text input: the given drawable, or none (no underline) for null. */
    public static void apply(EditText editText, Drawable background) {
        setBackground(editText, background);
    }

    public static void applyEditTextStyle(EditText editText, Drawable background) {
        setBackground(editText, background);
    }

    public static void applyInputStyle(EditText editText, Drawable background) {
        setBackground(editText, background);
    }

    /** Background behind an icon: the given drawable, or none for null. */
    public static void applyDefault(ImageView view, Drawable background) {
        setBackground(view, background);
    }

    /** Tints the icon of an image view; null removes the tint. */
    public static void applyTint(ImageView view, ColorStateList tint) {
        if (view == null) return;
        view.setImageTintList(tint);
    }

    /** Shows the drawable as the image of an image view, as the background of other views (null clears it). */
    public static void setDrawable(View view, Drawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            setBackground(view, drawable);
        }
    }

    public static void setImage(ImageView view, Drawable drawable) {
        setDrawable(view, drawable);
    }

    /** Shows an already tinted drawable on the view: as the image of an image view, else as its background. */
    public static void setTint(View view, Drawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            setBackground(view, drawable);
        }
    }
}
