package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/** An EditText that lets its owner see keys before the IME (Back while typing), highlights search matches
 *  and tells links apart from text taps (a link opens on tap when not editing, or with Ctrl held). */
public class EditTextWithKeyPrelistener extends AppCompatEditText {

    /** Sees a key before the input method; true when it handled the key. */
    public interface KeyPreListener {
        boolean onKeyPre(EditText editText, int keyCode, KeyEvent event);
    }

    /** Marks the spans this view adds for search matches. */
    private static final class SearchSpan extends BackgroundColorSpan {
        SearchSpan() {
            super(Color.parseColor("#FFE082"));
        }
    }

    private KeyPreListener keyPreListener = null;
    private ArrayList<Integer> searchPositions = null;
    private String searchStr = null;
    private boolean showSelection = false;
    private boolean controlPressed = false;

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreListener(KeyPreListener listener) {
        keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            controlPressed = event.isCtrlPressed() && event.getAction() != KeyEvent.ACTION_UP
                    || (event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT));
        }
        return super.dispatchKeyEvent(event);
    }

    /** Whether a tap on a link should open it: Ctrl is held, or the field is not being edited. */
    public boolean isControlPressed() {
        return controlPressed || !hasFocus();
    }

    public void resetPressed() {
        controlPressed = false;
    }

    /** Collapses the selection to the cursor. */
    public void resetSelection() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        int end = Math.max(0, Math.min(getSelectionEnd(), text.length()));
        setSelection(end);
    }

    /** Start offsets of the search matches (the list may be updated by the owner later). */
    public void setSearchPositions(ArrayList<Integer> positions) {
        searchPositions = positions;
        applySearchSpans();
    }

    public void setSearchStr(String str) {
        searchStr = str;
        applySearchSpans();
    }

    public void setShowSelection(boolean show) {
        showSelection = show;
        applySearchSpans();
    }

    private void applySearchSpans() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        for (SearchSpan span : text.getSpans(0, text.length(), SearchSpan.class)) {
            text.removeSpan(span);
        }
        if (!showSelection || searchStr == null || searchStr.length() == 0 || searchPositions == null) {
            return;
        }
        int len = searchStr.length();
        synchronized (searchPositions) {
            for (Integer pos : searchPositions) {
                if (pos == null || pos < 0 || pos + len > text.length()) {
                    continue;
                }
                text.setSpan(new SearchSpan(), pos, pos + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** The vertical scroll that brings the line of the offset to the top. */
    public int getScrollYForOffset(int offset) {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        int off = Math.max(0, Math.min(offset, layout.getText().length()));
        return layout.getLineTop(layout.getLineForOffset(off)) + getPaddingTop();
    }
}
