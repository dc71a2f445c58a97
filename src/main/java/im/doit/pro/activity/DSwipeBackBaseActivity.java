package im.doit.pro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import im.doit.pro.activity.listener.HorizontalSwipeListener;
import im.doit.pro.activity.listener.OnSwipeRightListener;

/**
 * A screen that closes on a right swipe.
 */
public class DSwipeBackBaseActivity extends BaseActivity {

    private SwipeBack mSwipeBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBack = new SwipeBack(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mSwipeBack.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBack.mEnable = enable;
    }

    /** Watches the touches of a screen and finishes it on a right fling from its left edge. */
    static class SwipeBack extends HorizontalSwipeListener {
        boolean mEnable = true;
        private GestureDetector mDetector;
        private float mEdgeWidth;
        private int mDownX;
        private int mDownY;

        SwipeBack(final Activity activity) {
            setOnSwipeRightListener(new OnSwipeRightListener() {
                @Override
                public void onSwipeRight() {
                    if (mDownX < mEdgeWidth) {
                        activity.finish();
                    }
                }
            });
            mDetector = new GestureDetector(activity, this);
            // Starting at the edge leaves horizontal swipes inside the screen (pagers) alone.
            mEdgeWidth = 24 * activity.getResources().getDisplayMetrics().density;
        }

        void onTouch(MotionEvent ev) {
            if (mEnable) {
                mDetector.onTouchEvent(ev);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mDownX = (int) e.getX();
            mDownY = (int) e.getY();
            return super.onDown(e);
        }

        @Override
        public int getLastMotionX() {
            return mDownX;
        }

        @Override
        public int getLastMotionY() {
            return mDownY;
        }
    }
}
