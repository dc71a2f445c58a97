/*
 * A ViewPager that can be told to ignore one horizontal direction. When that direction is
 * disabled, any move event whose X is less than on the previous event is neither intercepted nor
 * handled, so the pager does not follow it. All other events go through the normal ViewPager
 * handling.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DViewPager extends ViewPager {
    // 是否允许右滑切换页面
    private Boolean mEnableSwipeRight = true;
    private float mLastX = 0;

    public DViewPager(Context context) {
        super(context);
    }

    public DViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwipeRight(Boolean enable) {
        mEnableSwipeRight = enable;
    }

    /**
     * Records X on every event, so the comparison is always against the last event passed in. A
     * move from x 200 to x 180 returns true.
     */
    public boolean detectSwipeRight(MotionEvent ev) {
        Boolean swipeRight = false;
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mLastX > ev.getX()) {
                swipeRight = true;
            }
        }
        mLastX = ev.getX();

        return swipeRight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEnableSwipeRight && detectSwipeRight(ev)) {
            // Returning false here drops the event instead of passing it to the pager's own
            // scrolling.
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mEnableSwipeRight && detectSwipeRight(ev)) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }
}
