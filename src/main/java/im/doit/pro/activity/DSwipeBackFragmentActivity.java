package im.doit.pro.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

/**
 * A fragment-hosting screen that closes on a right swipe and keeps the passcode lock.
 */
public class DSwipeBackFragmentActivity extends FragmentActivity {

    private DSwipeBackBaseActivity.SwipeBack mSwipeBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBack = new DSwipeBackBaseActivity.SwipeBack(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.showLockViewIfResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivity.saveAppResumedIfLeft(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mSwipeBack.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }
}
