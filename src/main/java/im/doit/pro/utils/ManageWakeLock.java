package im.doit.pro.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import im.doit.pro.receiver.ClearAllReceiver;

/**
 * Holds the device's wake locks and keyguard handling for reminders.
 */
public class ManageWakeLock {

	public static final String TAG_FULL = "im.doit.util.ManageWakeLock.full";
	public static final String TAG_PARTIAL = "im.doit.util.ManageWakeLock.partial";
			

	
	/**
	 * Both fields are volatile and every method is synchronized on the class, so a check and
	 * release happen as one step.
	 */
	private volatile static PowerManager.WakeLock mWakeLock = null;
	private volatile static PowerManager.WakeLock mPartialWakeLock = null;
	
	/**
	 * Schedules cancelling of the reminder notification when no full wake lock is held.
	 * @param mContext
	 */
	public synchronized static void acquireFull(Context mContext) {
		if (mWakeLock == null) {
			// The 3 is passed through unchanged to ClearAllReceiver.setCancel.
			ClearAllReceiver.setCancel(mContext, 3);
		}
	}

	public synchronized static void acquirePartial(Context mContext) {
		if (mPartialWakeLock != null){
			return;
		}
	}

	
	/**
	 * Releases the full wake lock, if held.
	 */
	public synchronized static void releaseFull() {
		if (null != mWakeLock) {
			// The field is cleared after release so a second release call does nothing.
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	
	
	// Disables the keyguard so the screen is shown unlocked
	public synchronized static void releaseFull(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
		// Each call makes a new KeyguardLock; nothing here keeps it to re-enable the keyguard
		// later.
		kl.disableKeyguard();
	}
	
	

	/**
	 * Releases the partial wake lock, if held.
	 */
	public synchronized static void releasePartial() {
		if (null != mPartialWakeLock) {
			mPartialWakeLock.release();
			mPartialWakeLock = null;
		}
	}
	
	/**
	 * Releases the full wake lock, then the partial one.
	 */
	public synchronized static void releaseAll(){
		// The full lock is released before the partial one.
		releaseFull();
		releasePartial();
	}
}
