package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialogs around an app layout. The view is set as content when the dialog is created (shown), so callers can
 * still request window features (no title) after create(); the window background is transparent because the
 * layouts draw their own nine-patch frame.
 */
public class DialogFactory {

    private static class ContentDialog extends Dialog {
        private final View content;

        ContentDialog(Context context, int theme, View content) {
            super(context, theme);
            this.content = content;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            setContentView(content);
            Window w = getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /** A dialog showing view, in the default dialog theme. */
    public static Dialog create(Context context, View view) {
        return new ContentDialog(context, 0, view);
    }

    /** A dialog showing view, in the given theme (style resource). */
    public static Dialog create(Context context, int theme, View view) {
        return new ContentDialog(context, theme, view);
    }

    public static Dialog createDialog(Context context, View view) {
        return create(context, view);
    }
}
