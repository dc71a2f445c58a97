/*
 * Builder that gathers the pullable view ids and the refresh listener. setup then passes them, the
 * activity and a new DoitPullToRefreshHeaderTransformer, created on each setup call, to
 * PullToRefreshLayout.setup.
 */
package im.doit.pro.ui.component.pullrefresh;

import android.app.Activity;

/**
 * Entry point: ActionBarPullToRefresh.from(activity).theseChildrenArePullable(ids).listener(l).setup(layout).
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static final class SetupWizard {
        private final Activity mActivity;
        private int[] mViewIds;
        private OnRefreshListener mListener;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        /**
         * Must be called before setup: the layout loops over these ids on every touch down, and
         * without this call the array is null.
         */
        public SetupWizard theseChildrenArePullable(int... viewIds) {
            mViewIds = viewIds;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout pullToRefreshLayout) {
            pullToRefreshLayout.setup(mActivity, new DoitPullToRefreshHeaderTransformer(), mViewIds, mListener);
        }
    }
}
