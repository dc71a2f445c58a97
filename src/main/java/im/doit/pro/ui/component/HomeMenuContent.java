/*
 * A container that takes over a touch gesture from its children once the finger has moved mostly
 * sideways. It then feeds the rest of the gesture to a GestureDetector, whose swipe listener
 * forwards a right swipe to the registered listener. The down position is stored in shared fields
 * that both the intercept check and the swipe listener read.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import im.doit.pro.activity.listener.HorizontalSwipeListener;
import im.doit.pro.activity.listener.OnSwipeRightListener;

public class HomeMenuContent extends FrameLayout {

    private GestureDetector mDetector;
    private OnSwipeRightListener mOnSwipeListener;
    /**
     * Set only on ACTION_DOWN, so later moves are measured from where the gesture began.
     */
    private int lastMotionX;
    private int lastMotionY;

    private class SwipeListener extends HorizontalSwipeListener {
        @Override
        public int getLastMotionX() {
            return lastMotionX;
        }

        @Override
        public int getLastMotionY() {
            return lastMotionY;
        }
    }

    public void setOnSwipeRightListener(OnSwipeRightListener l) {
        mOnSwipeListener = l;
    }

    public HomeMenuContent(Context context) {
        this(context, null);
    }

    public HomeMenuContent(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HomeMenuContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        HorizontalSwipeListener swipeListener = new SwipeListener();
        swipeListener.setOnSwipeRightListener(new OnSwipeRightListener() {

            @Override
            public void onSwipeRight() {
                // Checked on each swipe, so the outer listener may be set or replaced after
                // construction.
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeRight();
                }
            }
        });

        mDetector = new GestureDetector(context, swipeListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            lastMotionX = (int) ev.getX();
            lastMotionY = (int) ev.getY();
        }

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        int touchSlop = configuration.getScaledTouchSlop();

        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int xDiff = Math.abs(x - lastMotionX);
        final int yDiff = Math.abs(y - lastMotionY);

        // Claims the gesture only when horizontal travel is larger than both the touch slop and
        // the vertical travel. With a slop of 16, a down at (100,200) and a move to (130,210) give
        // xDiff 30 and yDiff 10, so it intercepts.
        boolean xMoved = xDiff > touchSlop && xDiff > yDiff;
        boolean isMoved = xMoved;

        // Returning true on a move sends the later events to onTouchEvent. A down event never
        // passes this test, so children still receive it.
        if (action == MotionEvent.ACTION_MOVE && isMoved) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event that reaches this view's own touch handling goes through the detector.
        return mDetector.onTouchEvent(ev);
    }
}
