/*
 * Base IntentService that keeps the CPU awake while a subclass handles each intent. onHandleIntent
 * is final: it takes a partial wake lock tagged with the subclass's simple name and runs
 * doWakefulWork on the worker thread. It releases the lock in finally, so a thrown exception still
 * frees the lock.
 */
package im.doit.pro.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that holds a partial wake lock while doWakefulWork runs on its worker thread.
 */
public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "doit:" + getClass().getSimpleName());
        lock.acquire();
        try {
            doWakefulWork(intent);
        } finally {
            lock.release();
        }
    }

    protected abstract void doWakefulWork(Intent intent);
}
