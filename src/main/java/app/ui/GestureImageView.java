package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view for the image viewer: pinch to zoom (1x..5x), drag to pan a zoomed image, double tap to zoom
 * in or back. The shown bitmap is already rotated by the caller; rotationAngle remembers by how much.
 */
public class GestureImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix zoomMatrix = new Matrix();
    private float zoom = 1f;
    private int rotationAngle = 0;
    private ScaleType restoreType = ScaleType.CENTER_INSIDE;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public GestureImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom <= 1f) return false;
                zoomMatrix.postTranslate(-dx, -dy);
                clampAndApply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) resetState();
                else zoomBy(2.5f, e.getX(), e.getY());
                return true;
            }
        });
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    /** Remembers the rotation (0, 90, 180, 270) applied to the shown bitmap. */
    public void setRotationAngle(int angle) {
        int a = angle % 360;
        rotationAngle = a < 0 ? a + 360 : a;
    }

    /** Shows the image unzoomed again. */
    public void resetState() {
        zoom = 1f;
        zoomMatrix.reset();
        setScaleType(restoreType);
        setRotation(0f);
    }

    /** Animates the quarter turn that just happened to the shown bitmap. */
    public void animateRotation() {
        ObjectAnimator a = ObjectAnimator.ofFloat(this, "rotation", -90f, 0f);
        a.setDuration(250);
        a.start();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) restoreType = scaleType;
        super.setScaleType(scaleType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return super.onTouchEvent(event);
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        if (zoom > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }

    private void zoomBy(float factor, float fx, float fy) {
        if (getScaleType() != ScaleType.MATRIX) {
            zoomMatrix.set(fittedMatrix());
            super.setScaleType(ScaleType.MATRIX);
        }
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float f = target / zoom;
        zoom = target;
        zoomMatrix.postScale(f, f, fx, fy);
        if (zoom <= 1f) {
            resetState();
            return;
        }
        clampAndApply();
    }

    /** The matrix that shows the drawable centred inside the view (as CENTER_INSIDE does). */
    private Matrix fittedMatrix() {
        Matrix m = new Matrix();
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) return m;
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        if (src.width() <= dst.width() && src.height() <= dst.height()) {
            m.setTranslate((dst.width() - src.width()) / 2f, (dst.height() - src.height()) / 2f);
        } else {
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        return m;
    }

    /** Keeps the zoomed image covering the view (no empty margins while it is larger than the view). */
    private void clampAndApply() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            zoomMatrix.mapRect(r);
            float dx = 0, dy = 0;
            if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2f - r.left;
            else if (r.left > 0) dx = -r.left;
            else if (r.right < getWidth()) dx = getWidth() - r.right;
            if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2f - r.top;
            else if (r.top > 0) dy = -r.top;
            else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
            zoomMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(zoomMatrix);
    }
}
