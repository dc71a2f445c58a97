package im.doit.pro.activity.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Listens to gestures for swiping left and right.
 *
 */
public abstract class HorizontalSwipeListener extends GestureDetector.SimpleOnGestureListener {
	private OnSwipeLeftListener mOnSwipeLeftListener;
	private OnSwipeRightListener mOnSwipeRightListener;

	protected MotionEvent mLastOnDownEvent = null;

	private final int SWIPE_MIN_DISTANCE = 120;
	private final int SWIPE_THRESHOLD_VELOCITY = 200;

	public void setOnSwipeLeftListener(OnSwipeLeftListener listener) {
		mOnSwipeLeftListener = listener;
	}

	public void setOnSwipeRightListener(OnSwipeRightListener listener) {
		mOnSwipeRightListener = listener;
	}
	
	/**
	 * Supplies the starting x that onFling compares against; subclasses decide where it comes
	 * from.
	 */
	public abstract int getLastMotionX();
	public abstract int getLastMotionY();

	@Override
	public boolean onDown(MotionEvent e) {
		// Kept for subclasses; the event is stored as given.
		mLastOnDownEvent = e;
		return super.onDown(e);
	}

	/**
	 * @param e1
	 *            The first down motion event that started the fling.
	 * @param e2
	 *            The move motion event that triggered the current onFling.
	 * @param velocityX
	 *            The velocity of this fling measured in pixels per second
	 *            along the x axis.
	 * @param velocityY
	 *            The velocity of this fling measured in pixels per second
	 *            along the y axis.
	 * @return
	 *         true if the event is consumed, else false
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts only when horizontal speed exceeds 200 px/s in either direction and the
		// finger travelled more than 120 px; the distance is measured from getLastMotionX(), not
		// from e1.
		if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            // Moving left lowers x, so e.g. last x 400 and e2 x 250 gives 150 > 120 and fires a
            // left swipe.
            if (getLastMotionX() - e2.getX() > SWIPE_MIN_DISTANCE) {
				if (mOnSwipeLeftListener != null) {
					mOnSwipeLeftListener.onSwipeLeft();
					// With no listener set for the detected direction the fling falls through to
					// false and is not consumed.
					return true;
				}
            } else if (e2.getX() - getLastMotionX() > SWIPE_MIN_DISTANCE) {
				if (mOnSwipeRightListener != null) {
					mOnSwipeRightListener.onSwipeRight();
					return true;
				}
            }
		}
		return false;
	}

	/**
	 * Returning true for every scroll keeps the gesture with this view so a later fling can still
	 * be reported.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		//消耗事件，不向上传递
		return true;
	}

}
