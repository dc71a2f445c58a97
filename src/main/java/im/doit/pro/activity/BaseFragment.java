package im.doit.pro.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import im.doit.pro.activity.listener.OnUpdateActionBarSubtitleListener;
import im.doit.pro.ui.component.pullrefresh.PullToRefreshLayout;
import im.doit.pro.utils.BroadcastUtils;

/**
 * A content fragment of Home: pulls start a sync, and every finished sync calls afterSync.
 */
public class BaseFragment extends Fragment {

    protected PullToRefreshLayout mPullToRefreshLayout;
    protected OnUpdateActionBarSubtitleListener mUpdateSubtitleTextListener;

    private BroadcastReceiver mSyncFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            afterSync();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUpdateSubtitleTextListener = (OnUpdateActionBarSubtitleListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivityRegisterSyncFinish.registerSyncFinishReceiver(getActivity(), mSyncFinishReceiver);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mSyncFinishReceiver);
        super.onDestroy();
    }

    protected void afterSync() {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    protected void sendSyncManyBroadcast() {
        BroadcastUtils.sendSyncManyBroadcast(getActivity());
    }

    protected boolean isActivityFinish() {
        return getActivity() == null || getActivity().isFinishing();
    }
}
