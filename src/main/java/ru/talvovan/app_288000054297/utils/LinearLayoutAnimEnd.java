package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that tells a listener when its view animation has finished. */
public class LinearLayoutAnimEnd extends LinearLayout {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private OnAnimationEndListener animationEndListener = null;

    public LinearLayoutAnimEnd(Context context) {
        super(context);
    }

    public LinearLayoutAnimEnd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEndInterface(OnAnimationEndListener listener) {
        animationEndListener = listener;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationEndListener != null) {
            animationEndListener.onAnimationEnd();
        }
    }
}
