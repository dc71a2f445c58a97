/*
 * Frame layout that turns a downward drag on a pullable child already scrolled to its top into a
 * refresh. onInterceptTouchEvent finds that child and decides when a drag counts as a pull.
 * onTouchEvent then feeds the pull fraction to the HeaderTransformer and, on release past the
 * refresh distance, shows the header and calls the listener. setup must run first, and the
 * header's visibility serves as the refresh state.
 */
package im.doit.pro.ui.component.pullrefresh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import im.doit.pro.v4.R;

/**
 * Wraps a list: pulling it down from its top starts a refresh. All layouts of an activity share one
 * header, shown at the top of the activity's content while a refresh runs.
 */
public class PullToRefreshLayout extends FrameLayout {
    private HeaderTransformer mHeaderTransformer;
    private View mHeaderView;
    private OnRefreshListener mOnRefreshListener;
    private int[] mPullableIds;
    private View mPulledView;
    private final int mTouchSlop;
    private final float mRefreshDistance;
    private float mInitialY;
    private float mInitialX;
    private boolean mPulling;
    private boolean mReadyToRefresh;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A pull must travel 64dp to refresh; at density 3 that is 192 px.
        mRefreshDistance = 64 * getResources().getDisplayMetrics().density;
    }

    void setup(Activity activity, HeaderTransformer headerTransformer, int[] viewIds, OnRefreshListener listener) {
        // An existing ptr_content view in the activity is reused as the header; otherwise the
        // header layout is inflated and added to the activity's content view.
        mHeaderView = activity.findViewById(R.id.ptr_content);
        if (mHeaderView == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            mHeaderView = LayoutInflater.from(activity).inflate(R.layout.layout_pull_to_refresh_header, content, false);
            content.addView(mHeaderView);
        }
        mHeaderTransformer = headerTransformer;
        mHeaderTransformer.onViewCreated(activity, mHeaderView);
        mOnRefreshListener = listener;
        mPullableIds = viewIds;
    }

    private boolean isRefreshing() {
        // The header's visibility is the only refresh flag, shared by every layout that uses that
        // header.
        return mHeaderView.getVisibility() == View.VISIBLE;
    }

    /** Shows or hides the header without calling the listener, for a refresh started elsewhere. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            // onRefreshStarted runs only when showHeaderView reports the header was hidden, so a
            // second setRefreshing(true) does not start it again.
            if (mHeaderTransformer.showHeaderView()) {
                mHeaderTransformer.onRefreshStarted();
            }
        } else {
            setRefreshComplete();
        }
    }

    public void setRefreshComplete() {
        mHeaderTransformer.onReset();
        mHeaderTransformer.hideHeaderView();
    }

    /**
     * The pullable view under the touch that is scrolled to its top, or null. Views are looked up on
     * each touch, so pages added later (e.g. to a ViewPager) are found too.
     */
    private View findReadyView(ViewGroup group, MotionEvent event) {
        Rect rect = new Rect();
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            for (int id : mPullableIds) {
                // A match needs one of the ids, a view that is shown and whose on-screen rect
                // contains the raw touch point, and no room to scroll further up. The search is
                // depth first and the first match wins.
                if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(rect)
                        && rect.contains((int) event.getRawX(), (int) event.getRawY())
                        && !view.canScrollVertically(-1)) {
                    return view;
                }
            }
            if (view instanceof ViewGroup) {
                View found = findReadyView((ViewGroup) view, event);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Nothing is intercepted before setup or while a refresh is showing, so the children get
        // the touches.
        if (!isEnabled() || mHeaderTransformer == null || isRefreshing()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mPulledView = findReadyView(this, event);
            mInitialX = event.getX();
            mInitialY = event.getY();
            mPulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = event.getY() - mInitialY;
            // A pull starts once the finger moves down past the touch slop and further down than
            // sideways: with slop 24, dy 30 and dx 10 start it, while dy 30 and dx 40 do not.
            if (mPulledView != null && dy > mTouchSlop && dy > Math.abs(event.getX() - mInitialX)) {
                mPulling = true;
                mReadyToRefresh = false;
            }
            break;
        }
        // Returning true takes over the gesture, so later events reach onTouchEvent here instead
        // of the child.
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPulling) {
            return super.onTouchEvent(event);
        }
        float dy = event.getY() - mInitialY;
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // The fraction is clamped to 1: with a distance of 192, dy 96 sends 0.5 and dy 300
            // sends 1.
            mHeaderTransformer.onPulled(Math.min(1f, dy / mRefreshDistance));
            // onReleaseToRefresh fires once per pull. mReadyToRefresh is reset only when a new
            // pull starts, not when the finger moves back up.
            if (!mReadyToRefresh && dy >= mRefreshDistance) {
                mReadyToRefresh = true;
                mHeaderTransformer.onReleaseToRefresh();
            }
            break;
        case MotionEvent.ACTION_UP:
            mPulling = false;
            // Only the distance at release decides: dropping back below the threshold before
            // lifting resets the header instead of refreshing.
            if (dy >= mRefreshDistance) {
                setRefreshing(true);
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefreshStarted(mPulledView);
                }
            } else {
                mHeaderTransformer.onReset();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            mPulling = false;
            mHeaderTransformer.onReset();
            break;
        }
        return true;
    }

    /** Also called by hand for a layout that was never attached; it drops the refresh header. */
    @Override
    public void onDetachedFromWindow() {
        // Clears the shared header when this layout leaves the window; this is skipped if setup
        // never ran.
        super.onDetachedFromWindow();
        if (mHeaderTransformer != null) {
            setRefreshComplete();
        }
    }
}
