/*
 * Arms today's daily-review alarm for a signed-in pro user. Today's entry in the user's review
 * times becomes a time on today's date. A broadcast to StartTodayDailyReviewReceiver is scheduled
 * for that time, unless today is a weekend with weekend reminders turned off or the time has
 * already passed. The weekend setting is the same one the planning alarm reads.
 */
package im.doit.pro.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.UserUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class SetTodayDailyReviewAlarmReceiver extends BroadcastReceiver {

	public static final String ACTION = SetTodayDailyReviewAlarmReceiver.class.getName();
	/**
	 * Differs from the planning alarm's 501 and targets a different action, so the two alarms
	 * never replace each other.
	 */
	public static final int START_DAILY_REVIEW_REQUEST_CODE = 601;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("**SetTodayDailyReviewAlarmReceiver**");

		if (DoitApp.user() == null)
			return;

		if (UserUtils.isNotPro())
			return;

		ArrayList<String> dailyReviewTimes = DoitApp.user().getDailyReviewTimes(); // 获取每日回顾
		int dailyReviewIndex = getCurrentDailyReviewIndex(); // 获取今天的index
		if (!isCurrentDailyReviewIndexValid(dailyReviewTimes, dailyReviewIndex)) {
			return;
		}
		setTodayDailyReviewAlarm(context, dailyReviewTimes, dailyReviewIndex);
	}

	private void setTodayDailyReviewAlarm(Context context,
			ArrayList<String> dailyReviewTimes, int dailyReviewIndex) {
		try {
			Calendar now = Calendar.getInstance();
			// 如果今天是周末、并且不提醒周末则返回
			if (DateUtils.isWeekend(now) && !DoitApp.user().isPlanReviewRemindOnWeekends()) {
				return;
			}
			Calendar todayReviewTime = DateUtils.parseHourMinuteToCurrentTime(now, dailyReviewTimes.get(dailyReviewIndex));
			// 如果今天的每日回顾时间已经过去了，则返回
			if(DateUtils.before(todayReviewTime, now, false)) {
				return;
			}
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(StartTodayDailyReviewReceiver.ACTION);
			intent.setPackage(context.getPackageName());
			PendingIntent pi = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pi = PendingIntent.getBroadcast(context, START_DAILY_REVIEW_REQUEST_CODE, intent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}else {
				pi = PendingIntent.getBroadcast(context, START_DAILY_REVIEW_REQUEST_CODE, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			
			am.cancel(pi);
			am.set(AlarmManager.RTC_WAKEUP, todayReviewTime.getTimeInMillis(), pi);
		} catch (Exception e) {
			// A failure while reading or parsing today's entry is printed, and nothing is
			// scheduled.
			e.printStackTrace();
		}
	}

	/**
	 * An index below zero, a null or empty list, or a list too short for the index all fail; with
	 * seven entries, every day has one.
	 */
	private boolean isCurrentDailyReviewIndexValid(
			ArrayList<String> dailyReviewTimes, int dailyReviewIndex) {
		return dailyReviewIndex >= 0
				&& CollectionUtils.isNotEmpty(dailyReviewTimes)
				&& dailyReviewTimes.size() > dailyReviewIndex;
	}

	/**
	 * Turns Calendar.DAY_OF_WEEK into a Monday-first index. For example, Wednesday is 4 and 4 - 2
	 * gives 2, while Sunday jumps to 6.
	 */
	private int getCurrentDailyReviewIndex() {
		Calendar now = Calendar.getInstance();
		int index = now.get(Calendar.DAY_OF_WEEK);
		if (index == Calendar.SUNDAY) { // 周日排在最后
			index = 6;
		} else {
			index -= 2;
		}
		return index;
	}
}
