package app.ui;

import android.text.method.MovementMethod;

import ru.talvovan.app_288000054297.BaseActivity;

/** The movement method that opens links of a text view inside the app. */
public class LinkMovementFactory {

    public static MovementMethod getMovementMethod(BaseActivity activity) {
        return UrlClickMovement.getInstance(activity);
    }
}
