/*
 * Sends broadcasts that start work in this app's receivers: reminder computing, full sync, and
 * setting today's daily plan and review alarms. Every intent is limited to the app's own package
 * with setPackage. sendSyncManyBroadcastBySystem only sends when UserUtils reports a valid pro
 * user. The two daily alarm methods cancel the alarm through DoitService instead of broadcasting
 * when the user has turned that reminder off.
 */
package im.doit.pro.utils;

import android.content.Context;
import android.content.Intent;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.receiver.SetTodayDailyPlanAlarmReceiver;
import im.doit.pro.receiver.SetTodayDailyReviewAlarmReceiver;
import im.doit.pro.service.DoitService;

public class BroadcastUtils {

  public static void sendReminder(Context context) {
    Intent intent = new Intent("im.doit.pro.receiver.ReminderComputeReceiver");
    // The COMPUTE extra tells the receiver what to do: send here, and update_and_send in
    // updateAndSendReminder.
    intent.putExtra("COMPUTE", "send");
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  public static void updateAndSendReminder() {
    Intent intent = new Intent("im.doit.pro.receiver.ReminderComputeReceiver");
    intent.putExtra("COMPUTE", "update_and_send");
    intent.setPackage(DoitApp.context().getPackageName());
    DoitApp.context().sendBroadcast(intent);
  }

  public static void sendSyncManyBroadcastBySystem() {
    if (!UserUtils.isValidPro()) {
      return;
    }
    sendSyncManyBroadcast(DoitApp.context());
  }

  public static void sendSyncManyBroadcast(Context context) {
    final Intent intent = new Intent();
    intent.setAction("im.doit.pro.receiver.DoitSyncReceiver");
    intent.putExtra("sync_type", DoitService.TYPE_SYNC_MANY);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  public static void updateTodayDailyPlanAlarm(Context context) {
    if (UserUtils.isNotReminderDailyPlan()) {
      DoitService.cancelDailyPlanAlarm(context);
      return;
    }
    // The intent names the receiver class and also sets the action, so it reaches only that
    // receiver.
    Intent intent = new Intent(context, SetTodayDailyPlanAlarmReceiver.class);
    intent.setAction("im.doit.pro.receiver.SetTodayDailyPlanAlarmReceiver");
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  public static void updateTodayDailyReviewAlarm(Context context) {
    if (UserUtils.isNotReminderDailyReview()) {
      DoitService.cancelDailyReviewAlarm(context);
      return;
    }
    Intent intent = new Intent(context, SetTodayDailyReviewAlarmReceiver.class);
    intent.setAction("im.doit.pro.receiver.SetTodayDailyReviewAlarmReceiver");
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }
}
