/*
 * A text movement method that tells short presses from long presses and reports each one to an
 * optional LongPressListener with a TouchInfo snapshot. ACTION_DOWN records the start time and
 * position and schedules a delayed check on a Handler. Moving more than about 5 dp away, or any
 * cancel, pointer or outside event, drops the press. ACTION_UP, or the delayed check once the
 * timeout has passed, ends the press as short or long. downTime is the shared state: zero means no
 * press is being tracked.
 */
package app.ui;

import android.os.Handler;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000054297.BaseActivity;

public class LongPressMovementMethod extends ArrowKeyMovementMethod {
    /**
     * The system long-press timeout is read once when the class loads and is used both as the
     * timer delay and as the short/long threshold.
     */
    private static long longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * downX/downY are the raw screen coordinates of the press start, and the slop check measures
     * movement from them.
     */
    private float downX = 0, downY = 0;
    private Handler handler;
    private Runnable longPressTask;
    private TouchInfo pressInfo = null;
    private long downTime = 0;
    private BaseActivity host = null;
    private LongPressListener listener = null;

    /**
     * Returning false keeps this method from allowing arbitrary selection in the text.
     */
    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }

    /**
     * Reports a short press by calling the listener with isLong false, then clears the snapshot.
     */
    private void releasePress() {
        if (listener != null) {
            listener.onPressChanged(pressInfo, false);
        }

        pressInfo = null;
    }

    /**
     * Reports a long press only if the view is still in the pressed state; the snapshot is cleared
     * either way.
     */
    private void finishPress() {
        if (listener != null && pressInfo != null) {
            boolean pressed = pressInfo.view != null && pressInfo.view.isPressed();
            if (pressed) {
                listener.onPressChanged(pressInfo, true);
            }
        }

        pressInfo = null;
    }

    /**
     * Not a singleton: each call builds a new instance with no listener, exactly like
     * create(activity).
     */
    public static MovementMethod getInstance(BaseActivity activity) {
        return create(activity, null);
    }

    public static MovementMethod create(BaseActivity activity) {
        return create(activity, null);
    }

    public static MovementMethod create(BaseActivity activity, LongPressListener listener) {
        final LongPressMovementMethod method = new LongPressMovementMethod();
        method.host = activity;
        method.listener = listener;
        // new Handler() binds to the calling thread's Looper, so the instance must be created on a
        // thread that has one, normally the UI thread.
        method.handler = new Handler();
        method.longPressTask = new Runnable() {
            public void run() {
                // The task re-checks that a press is still active and old enough, so a run after
                // release or after a newer ACTION_DOWN does nothing. Clearing downTime makes the
                // following ACTION_UP fall through to default handling instead of reporting the
                // press again.
                if (method.downTime != 0 && (System.currentTimeMillis() - method.downTime >= longPressTimeout)) {
                    method.downTime = 0;
                    method.finishPress();
                }
            }
        };

        return method;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                handler.removeCallbacksAndMessages(longPressTask);
                downTime = System.currentTimeMillis();
                downX = event.getRawX();
                downY = event.getRawY();

                pressInfo = new TouchInfo();
                pressInfo.rawX = event.getRawX();
                pressInfo.rawY = event.getRawY();
                pressInfo.x = event.getX();
                pressInfo.y = event.getY();
                pressInfo.text = buffer;
                pressInfo.buffer = buffer;
                pressInfo.view = widget;
                pressInfo.widget = widget;
                handler.postDelayed(longPressTask, longPressTimeout);
            } break;
            case MotionEvent.ACTION_MOVE: {
                if (downTime > 0) {
                    float mpx = event.getRawX(), mpy = event.getRawY();
                    // The slop is 5 dp converted to pixels for the host activity.
                    float slop = TextScaler.dpToPixelsValue(5.0f, host);
                    // still within the touch slop: keep tracking the press
                    if (!(Math.abs(mpx - downX) > slop) && !(Math.abs(mpy - downY) > slop)) {
                        // Within the slop the snapshot is refreshed, so the listener receives the
                        // latest position of the press.
                        pressInfo = new TouchInfo();
                        pressInfo.rawX = event.getRawX();
                        pressInfo.rawY = event.getRawY();
                        pressInfo.x = event.getX();
                        pressInfo.y = event.getY();
                        pressInfo.text = buffer;
                        pressInfo.buffer = buffer;
                        pressInfo.view = widget;
                        pressInfo.widget = widget;
                        break;
                    }
                }
            }
            // A move beyond the slop falls through into this branch, so the press is dropped and
            // neither callback fires.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacksAndMessages(longPressTask);
                downTime = 0;
                pressInfo = null;
            } break;
            case MotionEvent.ACTION_UP: {
                handler.removeCallbacksAndMessages(longPressTask);

                // An unpressed widget, or a press already cleared by the timer or a cancel, gets
                // the default handling.
                if (!widget.isPressed()) {
                    return super.onTouchEvent(widget, buffer, event);
                }
                if (downTime == 0) {
                    return super.onTouchEvent(widget, buffer, event);
                }
                long pressTime = System.currentTimeMillis() - downTime;
                long threshold = longPressTimeout;
                downTime = 0;

                // For example, with a 500 ms timeout a 300 ms press is reported as short and
                // consumed, while a 600 ms press that the timer has not already finished is
                // reported as long.
                if (pressTime < threshold) {
                    releasePress();
                    return true;
                }

                // For a long press the default handling runs first, then finishPress reports it.
                super.onTouchEvent(widget, buffer, event);

                finishPress();
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Snapshot of one press: local coordinates (x, y), screen coordinates (rawX, rawY), and the
     * text and view each stored under two field names.
     */
    public static class TouchInfo {
        public Spannable text;
        /** the same text, under the name the message list reads */
        public Spannable buffer;
        public TextView view;
        /** the same view, under the name the message list reads */
        public TextView widget;
        public float rawX, rawY;
        public float x, y;
    }

    /** A listener told of link touches (long or short) under the name the message list uses. */
    public abstract static class Listener implements LongPressListener {
        /**
         * longPress is true only for presses that reach the long-press timeout while the view
         * stays pressed.
         */
        public abstract void onLinkTouch(TouchInfo touch, boolean longPress);

        @Override
        public void onPressChanged(TouchInfo pressInfo, boolean isLong) {
            onLinkTouch(pressInfo, isLong);
        }
    }

    public interface LongPressListener {
        void onPressChanged(TouchInfo pressInfo, boolean isLong);
    }
}
