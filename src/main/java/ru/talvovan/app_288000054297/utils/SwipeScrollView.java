/*
 * ScrollView that, once enableSwipe has been called, passes every touch to a GestureDetector and
 * turns fast flings into four swipe callbacks. The inner listener compares the fling's start
 * point, end point and speed against the thresholds. Vertical swipes fire only when the content
 * sat at the matching scroll edge both when the touch began and when the fling ended; horizontal
 * swipes have no edge check. Normal scrolling keeps working because each event is still passed to
 * the ScrollView.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class SwipeScrollView extends ScrollView {
	private GestureDetector gestureDetector;
	private SwipeActionListener swipeActionListener;

	public interface SwipeActionListener {
		void onSwipeLeft();
		void onSwipeRight();
		void onSwipeUp();
		void onSwipeDown();
	}

	public SwipeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The velocity and distance passed here are used as given, and the distance scale is only
	 * stored on the listener. Each call builds a new detector that replaces the previous one.
	 */
	public void enableSwipe(float swipe_distance_scale, int swipe_min_velocity, int swipe_min_distance, SwipeActionListener swipeActionListener) {
		this.swipeActionListener = swipeActionListener;
		SwipeGestureListener swipeGestureListener = new SwipeGestureListener();
		swipeGestureListener.scrollView = this;
		swipeGestureListener.distanceScale = swipe_distance_scale;
		swipeGestureListener.minVelocity = swipe_min_velocity;
		swipeGestureListener.minDistance = swipe_min_distance;
		gestureDetector = new GestureDetector(getContext(), swipeGestureListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			boolean handledByGesture = gestureDetector.onTouchEvent(event);
			// The non-short-circuit | makes the ScrollView always see the event, so scrolling
			// continues alongside swipe detection.
			return super.dispatchTouchEvent(event) | handledByGesture;
		} else {
			return super.dispatchTouchEvent(event);
		}
	}

	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		public SwipeScrollView scrollView;
		/**
		 * The defaults give 800 and 50, but enableSwipe overwrites all three before the detector
		 * uses them.
		 */
		public float distanceScale = 2;
		public int minVelocity = (int)(400 * distanceScale);
		public int minDistance = (int)(25 * distanceScale);


		protected MotionEvent lastDownEvent = null;
		private boolean atTop = false;
		private boolean atBottom = false;

		@Override
		public boolean onDown(MotionEvent e) {
			// Edge state is captured at touch down, and onFling compares it with the state when
			// the finger lifts.
			lastDownEvent = e;
			atTop = !scrollView.canScrollVertically(-1);
			atBottom = !scrollView.canScrollVertically(1);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1 may be null, so the down event saved in onDown is used instead.
			if (e1 == null) {
				e1 = lastDownEvent;
			}
			boolean result = false;
			if (e1 != null && e2 != null) {

				// Differences are start minus end. A finger moving from y=900 to y=600 gives
				// diffY=300; with minDistance 50 and a velocityY magnitude of 1200 over
				// minVelocity 800, this fires onSwipeUp if the view is at its bottom. A positive
				// diffX (finger moving left) fires onSwipeRight.
				float diffX = e1.getRawX() - e2.getRawX();
				float diffY = e1.getRawY() - e2.getRawY();
				// Equal horizontal and vertical travel goes to the horizontal branch.
				if (Math.abs(diffX) < Math.abs(diffY)) {
					if (Math.abs(diffY) > minDistance && Math.abs(velocityY) > minVelocity) {
						if (diffY > 0) {
							// свайп срабатывает только если жест начат и закончен у нижнего края
							if (scrollView != null && (!atBottom || scrollView.canScrollVertically(1))) {
								return false;
							}
							if (scrollView != null && scrollView.swipeActionListener != null) {
								scrollView.swipeActionListener.onSwipeUp();
							}
							result = true;
						}
						else {
							// свайп срабатывает только если жест начат и закончен у верхнего края
							if (scrollView != null && (!atTop || scrollView.canScrollVertically(-1))) {
								return false;
							}
							if (scrollView != null && scrollView.swipeActionListener != null) {
								scrollView.swipeActionListener.onSwipeDown();
							}
							result = true;
						}
					}
				}
				else {
					if (Math.abs(diffX) > minDistance && Math.abs(velocityX) > minVelocity) {
						if (diffX > 0) {
							if (scrollView != null && scrollView.swipeActionListener != null) {
								scrollView.swipeActionListener.onSwipeRight();
							}
							result = true;
						}
						else {
							if (scrollView != null && scrollView.swipeActionListener != null) {
								scrollView.swipeActionListener.onSwipeLeft();
							}
							result = true;
						}
					}
				}
			}
			return result;
		}
	}

	/** The main menu's name for the swipe callbacks. */
	public interface SwipeListener extends SwipeActionListener {
	}

	/** Same as enableSwipe (the distance scale is the screen density). */
	public void setupSwipe(float density, int minVelocity, int minDistance, SwipeListener listener) {
		enableSwipe(density, minVelocity, minDistance, listener);
	}

	/**
	 * Only swaps the callback target; without an earlier enableSwipe no detector exists and no
	 * callback fires.
	 */
	public void setSwipeActionInterface(SwipeActionListener swipeListener) {
		this.swipeActionListener = swipeListener;
	}

}
