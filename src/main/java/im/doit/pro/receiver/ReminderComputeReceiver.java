/*
 * Keeps a single wake-up alarm for reminders. On a COMPUTE broadcast it takes the reminder DoitApp
 * returns and arms an alarm that hands it to ReminderSendReceiver, or cancels any armed alarm when
 * no reminder is returned. Scheduling and cancelling use the same request code, so both address
 * the same pending intent.
 */
package im.doit.pro.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.utils.Logger;

/**
 * 重新计算提醒
 */
public class ReminderComputeReceiver extends BroadcastReceiver {
	public static final String ACTION = ReminderComputeReceiver.class.getName();

	private static final int REDMINER_REQUEST_CODE = 234;

	public static final String COMPUTE = "COMPUTE";
	public static final String UPDATE_AND_SEND = "update_and_send";
	public static final String SEND = "send";

	public static final String REMINDER = "REMINDER";

	/** 提前给提醒的毫秒数 */
	private static final int EARLIER_TIME = 0 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("**ReminderComputeReceiver**");

		if(intent.hasExtra(COMPUTE)) {
			// Only update_and_send empties the reminder queue first; any other COMPUTE value, such
			// as send, uses the queue as it stands.
			if(UPDATE_AND_SEND.equals(intent.getStringExtra(COMPUTE))) {
				DoitApp.clearReminderQueue(); // 清空提醒队列
			}

			ReminderMessage reminder = DoitApp.getLastReminder(); // 取最后一个提醒
			
			if(reminder == null) {
				cancelAlarm(context);
			} else {
				/** 注册最后一个 提醒 */
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent sendIntent = new Intent(
						ReminderSendReceiver.ACTION);
				sendIntent.putExtra(REMINDER, reminder);
				sendIntent.setPackage(context.getPackageName());
				PendingIntent pi = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					pi = PendingIntent.getBroadcast(context, REDMINER_REQUEST_CODE,
							sendIntent, PendingIntent.FLAG_CANCEL_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);
				}else {
					pi = PendingIntent.getBroadcast(context, REDMINER_REQUEST_CODE,
							sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				// Together with FLAG_CANCEL_CURRENT, this cancel replaces any earlier alarm under
				// the same request code with the new one.
				am.cancel(pi);
				// EARLIER_TIME is zero, so the alarm falls due at reminderTime itself, and
				// RTC_WAKEUP wakes the device for it.
				am.set(AlarmManager.RTC_WAKEUP,
						reminder.reminderTime - EARLIER_TIME, pi);
			}
		}
	}

	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ReminderSendReceiver.ACTION);
		intent.setPackage(context.getPackageName());
		PendingIntent pi = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// FLAG_NO_CREATE returns null when no matching pending intent exists, and then nothing
			// is cancelled. Matching ignores extras, so this intent without a REMINDER still finds
			// the one that was built with it.
			pi = PendingIntent.getBroadcast(context, REDMINER_REQUEST_CODE,
					intent, PendingIntent.FLAG_NO_CREATE
					| PendingIntent.FLAG_IMMUTABLE);
		}else {
			pi = PendingIntent.getBroadcast(context, REDMINER_REQUEST_CODE,
					intent, PendingIntent.FLAG_NO_CREATE);
		}
		if(pi != null) {
			am.cancel(pi);
		}
	}
}
