package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/** Scrolls a ScrollView so that a child view (at any depth) is visible. */
public class ScrollHelper {

    public static void scrollTo(final ScrollView scrollView, final View target) {
        if (scrollView == null || target == null) return;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int top = 0;
                View v = target;
                while (v != null && v != scrollView) {
                    top += v.getTop();
                    if (!(v.getParent() instanceof View)) break;
                    v = (View) v.getParent();
                    if (v instanceof ViewGroup && v == scrollView) break;
                }
                scrollView.smoothScrollTo(0, Math.max(0, top));
            }
        });
    }
}
