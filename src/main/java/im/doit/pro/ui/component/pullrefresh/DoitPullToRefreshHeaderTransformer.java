package im.doit.pro.ui.component.pullrefresh;

import android.app.Activity;
import android.view.View;

public class DoitPullToRefreshHeaderTransformer extends HeaderTransformer {
	
	private View mHeaderView;
	
    /**
     * This is called when the Header View has been created. This allows you
     * to perform any view modifications such as recolouring or re-sizing.
     */
	@Override
	public void onViewCreated(Activity activity, View headerView) {
		mHeaderView = headerView;
	}
	
	@Override
	public void onReset() {
	}

	@Override
	public void onPulled(float percentagePulled) {
	}

	@Override
	public void onRefreshStarted() {
	}

	@Override
	public void onReleaseToRefresh() {
	}

	@Override
	public void onRefreshMinimized() {
	}
	
	/**
	 * onViewCreated() must run before show or hide, or mHeaderView is still null.
	 */
	@Override
    public boolean showHeaderView() {
        final boolean changeVis = mHeaderView.getVisibility() != View.VISIBLE;
        if (changeVis) {
            mHeaderView.setVisibility(View.VISIBLE);
        }
        // Returns true only when visibility actually changed, so a repeated call returns false.
        return changeVis;
    }
	
	@Override
	public boolean hideHeaderView() {
        final boolean changeVis = mHeaderView.getVisibility() == View.VISIBLE;
        if (changeVis) {
            // GONE rather than INVISIBLE, so the hidden header takes no layout space.
            mHeaderView.setVisibility(View.GONE);
        }
        return changeVis;
    }
}
