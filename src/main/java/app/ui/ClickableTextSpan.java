package app.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;

/** A clickable, not underlined part of a message text that carries a link (e.g. "Комментарии"); UrlClickMovement routes its clicks like other links. */
public class ClickableTextSpan extends URLSpan {

    public ClickableTextSpan(String link) {
        super(link);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
