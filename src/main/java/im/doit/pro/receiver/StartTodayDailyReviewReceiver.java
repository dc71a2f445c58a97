/*
 * Opens the daily review dialog when a broadcast arrives, unless a check says it should not be
 * shown. The checks run in order, and the first match stops the dialog: review reminders turned
 * off in the user settings, the review screen already open, or a review record already stored
 * under today's date.
 */
package im.doit.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.StartDailyReviewDialog;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.UserUtils;

import java.util.Calendar;

public class StartTodayDailyReviewReceiver extends BroadcastReceiver {
    public static final String ACTION = "im.doit.pro.receiver.StartTodayDailyReviewReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (notShowDailyReview()) {
            Logger.d("**daily review is done or doing**");
            return;
        }

        Logger.d("**StartTodayDailyReviewReceiver**");

        // A receiver's context has no activity task, so NEW_TASK is required to start an activity;
        // CLEAR_TOP removes activities above an existing instance of the dialog in that task.
        Intent dialogIntent = new Intent(context, StartDailyReviewDialog.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }


    private boolean notShowDailyReview() {
        //个人中心关闭了复盘提醒
        if (UserUtils.isNotReminderDailyReview()) {
            return true;
        }

        //正在复盘页面
        if (DoitApp.isDailyReviewing()) {
            return true;
        }

        //是否进行过复盘
        if (isTodayReviewed()) {
            return true;
        }

        //是否已经存在复盘信息
        String toDateStr = DateUtils.formatRepeatNo(Calendar.getInstance());
        if (DoitApp.persist().dailyReviewDao.findByDate(toDateStr) != null) {
            return true;
        }

        return false;
    }

    private boolean isTodayReviewed() {
        Calendar calendar = PrefUtils.getLastDailyPlanDoneTime();

        // the last plan time alone does not count as a finished review
        if (calendar != null) {
            DateUtils.isToday(calendar);
        }

        return false;
    }
}
