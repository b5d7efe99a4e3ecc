/*
 * Movement method for text views that opens URL spans on a tap while keeping the base arrow-key
 * cursor behaviour. A single shared instance is handed out by getInstance, which also resets the
 * press timer and records the activity used to open links. A DOWN records the time, and a DOWN on
 * a link is consumed. An UP on a link held at least the long-press timeout is consumed without
 * opening anything. Otherwise the link opens through LinkClickHandler when the widget is not an
 * EditTextWithKeyPrelistener or when its control key is pressed. All other events go to the base
 * class.
 */
package app.ui;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import app.sections.DatabaseHelper;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;

public class UrlClickMovement extends ArrowKeyMovementMethod {

    /**
     * The instance and activity are static, so each getInstance call replaces the activity for
     * every view already using this instance.
     */
    private static UrlClickMovement instance = null;
    /**
     * Read once when the class loads and reused for all later touches.
     */
    private static long longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private long downTime = 0;
    private static BaseActivity activity = null;

    static public UrlClickMovement getInstance(BaseActivity a) {
        if (instance == null)
            instance = new UrlClickMovement();
        instance.downTime = 0;
        activity = a;
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean isEditTextWithKeyPrelistener = widget != null && widget instanceof EditTextWithKeyPrelistener;
        EditTextWithKeyPrelistener editText = isEditTextWithKeyPrelistener ? (EditTextWithKeyPrelistener) widget : null;
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
            }

            // Converts touch coordinates into layout coordinates by subtracting padding and adding
            // scroll. For example, x 50 with left padding 10 and scrollX 30 becomes 70.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width query returns spans that touch offset off, possibly more than one.
            final URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    long d = System.currentTimeMillis() - downTime;
                    // For example, with a 500 ms timeout, a press held 600 ms is consumed here and
                    // nothing opens.
                    if (d >= longPressTimeout) {
                        if (editText != null) editText.resetPressed();
                        return true;
                    }

                    if (activity != null) {
                        // A widget that is not the prelistener subclass counts as control-pressed,
                        // so a plain tap opens the link. In the edit text, a tap without control
                        // goes to the base class to place the cursor.
                        final boolean controlPressed = editText == null ? true : editText.isControlPressed();
                        if (!controlPressed) {
                            if (editText != null) editText.resetPressed();
                            return super.onTouchEvent(widget, buffer, event);
                        }

                        URLSpan url = null;
                        // Takes the first span whose range, ends included, covers off.
                        for (int i = 0; i < link.length; ++i) {
                            final URLSpan u = link[i];
                            if (buffer.getSpanStart(u) <= off && buffer.getSpanEnd(u) >= off) {
                                url = u;
                                break;
                            }
                        }
                        String surl = null;
                        if (url != null) {
                            surl = url.getURL();
                            // Only URLs that neither start with the prefix nor match LinkPatterns
                            // are rewritten by DatabaseHelper.
                            if (surl != null
                                    && !surl.startsWith("TalvovanAppUrlPrefix")
                                    && !LinkPatterns.matchesAny(surl)
                            ) {
                                surl = DatabaseHelper.rewriteUrl(surl);
                            }
                        }
                        // surl is null when no span matched. If openLink returns false, the event
                        // falls through to the base class.
                        final boolean isLink = LinkClickHandler.openLink(surl, activity, null, -1, -1, false);
                        if (!isLink)
                            return super.onTouchEvent(widget, buffer, event);
                        return true;
                    }
                    return super.onTouchEvent(widget, buffer, event);
                }
                // A DOWN on a link is consumed here, so the base class never sees it.
                return true;
            }
            // код ниже для того, чтобы отменять resetPressed() в том случае,
            // когда событие, инициировавшее вызов этого метода,
            // UP либо DOWN не произошел на ссылке.
            if (action == MotionEvent.ACTION_UP && editText != null) {
                editText.resetPressed();
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

}
