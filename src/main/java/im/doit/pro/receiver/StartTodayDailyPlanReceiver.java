/*
 * When the planning alarm fires, opens the start-daily-plan dialog unless planning reminders are
 * off, a planning session is already running, or today's plan is already done.
 */
package im.doit.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.StartDailyPlanDialog;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.UserUtils;

import java.util.Calendar;

public class StartTodayDailyPlanReceiver extends BroadcastReceiver {

	public static final String ACTION = StartTodayDailyPlanReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (notShowDailyPlan()) {
			Logger.d("**daily plan is done or doing**");
			return;
		}
		Logger.d("**StartTodayDailyPlanReceiver**");
		Intent dailyPlanIntent = new Intent(context, StartDailyPlanDialog.class);
		dailyPlanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A receiver has no activity task of its own, so the dialog needs NEW_TASK to start.
		dailyPlanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dailyPlanIntent);
	}

	private boolean notShowDailyPlan() {
		if (UserUtils.isNotReminderDailyPlan()) {
			return true;
		}
		if (DoitApp.isDailyPlaning()) {
			return true;
		}
		if (isTodayPlanned()) {
			return true;
		}
		return false;
	}

	/**
	 * The last done time is kept in preferences. Null means no plan has been recorded, and a zero
	 * day difference from now means the plan was done today.
	 */
	private boolean isTodayPlanned() {
		Calendar calendar = PrefUtils.getLastDailyPlanDoneTime();
		return calendar != null && DateUtils.diffDay(calendar, Calendar.getInstance()) == 0;
	}

}
