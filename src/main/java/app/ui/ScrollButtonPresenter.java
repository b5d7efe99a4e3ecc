package app.ui;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A text panel (live status) that is collapsed to maxHeight with an expand/collapse button when its text is
 * taller, and shown whole otherwise. Returns the state the panel ended in.
 */
public class ScrollButtonPresenter {

    /** The panel's state after present(). */
    public static class Result {
        public boolean expanded;
        /** the text fits: there is nothing to expand */
        public boolean forceCollapsed;
    }

    public static Result present(ScrollView scroll, LinearLayout panel, TextView textView, RelativeLayout buttonLayout,
                                 ImageView buttonImage, SpannableStringBuilder text, boolean scrollToTop,
                                 int maxWidth, int maxHeight, int minButtonSize, boolean expanded,
                                 View.OnClickListener toggle) {
        Result r = new Result();
        r.expanded = expanded;
        boolean empty = text == null || text.length() == 0;
        if (panel != null) panel.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (textView == null || empty) {
            r.expanded = false;
            r.forceCollapsed = true;
            if (buttonLayout != null) buttonLayout.setVisibility(View.GONE);
            return r;
        }
        textView.setText(text);
        int width = Math.max(1, maxWidth - textView.getPaddingLeft() - textView.getPaddingRight() - minButtonSize * 2);
        int lines = TextScaler.countLines(text, textView.getPaint(), width);
        int fullHeight = textView.getLineHeight() * lines + textView.getPaddingTop() + textView.getPaddingBottom();
        boolean fits = fullHeight <= maxHeight;
        r.forceCollapsed = fits;
        if (fits) r.expanded = false;

        if (scroll != null) {
            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            if (lp != null) {
                lp.height = (fits || r.expanded) ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight;
                scroll.setLayoutParams(lp);
            }
            if (scrollToTop) scroll.scrollTo(0, 0);
        }
        if (buttonLayout != null) {
            buttonLayout.setVisibility(fits ? View.GONE : View.VISIBLE);
            buttonLayout.setOnClickListener(fits ? null : toggle);
            buttonLayout.setMinimumWidth(minButtonSize);
            buttonLayout.setMinimumHeight(minButtonSize);
        }
        if (buttonImage != null) {
            buttonImage.setRotation(r.expanded ? 180f : 0f);
            buttonImage.setOnClickListener(fits ? null : toggle);
        }
        return r;
    }
}
