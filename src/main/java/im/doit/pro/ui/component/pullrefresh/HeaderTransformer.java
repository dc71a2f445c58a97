package im.doit.pro.ui.component.pullrefresh;

import android.app.Activity;
import android.view.View;

/**
 * Updates the refresh header as a pull goes on; PullToRefreshLayout calls it at each step.
 */
public abstract class HeaderTransformer {

    public abstract void onViewCreated(Activity activity, View headerView);

    public abstract void onReset();

    /**
     * Pulled distance over the refresh distance, capped at 1. It goes negative if the finger moves
     * back above where it went down.
     */
    public abstract void onPulled(float percentagePulled);

    public abstract void onRefreshStarted();

    public abstract void onReleaseToRefresh();

    public abstract void onRefreshMinimized();

    /** @return true if the header was hidden and is now shown */
    public abstract boolean showHeaderView();

    /** @return true if the header was shown and is now hidden */
    public abstract boolean hideHeaderView();
}
