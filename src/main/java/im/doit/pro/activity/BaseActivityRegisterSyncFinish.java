package im.doit.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.DAction;
import im.doit.pro.utils.KEYS;

/**
 * A screen told of every finished sync through afterSync.
 */
public abstract class BaseActivityRegisterSyncFinish extends DSwipeBackBaseActivity {

    private BroadcastReceiver mSyncFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialogUtils.alertSyncErrorDialog(BaseActivityRegisterSyncFinish.this, intent.getStringExtra(KEYS.SYNC_TYPE),
                    intent.getIntExtra(KEYS.RESPONSE_CODE, 0), intent.getStringExtra(KEYS.RESPONSE_ERROR_CODE));
            afterSync(intent.getIntExtra(KEYS.RESPONSE_CODE, 0) == 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerSyncFinishReceiver(this, mSyncFinishReceiver);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mSyncFinishReceiver);
        super.onDestroy();
    }

    /** The app's own SYNC_FINISH broadcast, kept from other apps. */
    static void registerSyncFinishReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(DAction.SYNC_FINISH);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * @param isSuccess the sync got a 200 answer
     */
    protected abstract void afterSync(boolean isSuccess);
}
