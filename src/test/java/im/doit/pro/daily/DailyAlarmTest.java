/*
 * Drives the daily plan and review reminders end to end. It stores reminder times a few minutes
 * ahead, asks the service to set up alarms, then fires Robolectric's scheduled alarms by hand and
 * checks which activity each one opens. Helpers find an alarm by the receiver name at the end of
 * its intent action, fire it and report the started activity, and save the user's settings and
 * daily reviews through the app's persistence layer. The test expects a fired set-up alarm to
 * schedule the day's start alarm, turning the reminder off to unschedule it, and start alarms to
 * open nothing once today's plan or review is done.
 */
package im.doit.pro.daily;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.DailyPlanActivity;
import im.doit.pro.activity.DailyPlanSettingsActivity;
import im.doit.pro.activity.DailyReviewActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.StartDailyPlanDialog;
import im.doit.pro.activity.StartDailyReviewDialog;
import im.doit.pro.model.DailyReview;
import im.doit.pro.model.User;
import im.doit.pro.service.DoitService;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyAlarmTest extends DoitTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm whose broadcast names this receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Matches by suffix, so a receiver's simple name is enough, and the first match wins;
            // a null action becomes "null" and matches no name.
            if (String.valueOf(shadowOf(a.operation).getSavedIntent().getAction()).endsWith(receiver)) {
                return a;
            }
        }
        return null;
    }

    /** Fires the alarm as the system does and returns the class of the activity it started, if any. */
    static String fire(ShadowAlarmManager.ScheduledAlarm a) {
        alarms().fireAlarm(a);
        // Receivers may post to the main thread, so idling runs that work before the started
        // activity is read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Formats as "HH:mm" in the device zone; at 23:58, inMinutes(3) gives "00:01", which is on the
     * next day.
     */
    static String inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return DateUtils.format(c, "HH:mm");
    }

    static void times(String plan, String review, boolean weekends) {
        User user = DoitApp.user();
        user.setRemindDailyPlan(true);
        user.setRemindDailyReview(true);
        user.setPlanReviewRemindOnWeekends(weekends);
        // Seven identical entries, so the reminder time is the same whichever weekday the test
        // runs on.
        user.setDailyPlanningTime(DoitApp.json().serialize(new String[] {plan, plan, plan, plan, plan, plan, plan}));
        user.setDailyReviewTime(DoitApp.json().serialize(new String[] {review, review, review, review, review, review, review}));
        DoitApp.persist().userDao.updateAndSaveLog(user);
    }

    static void startAlarmSetUp() {
        Intent intent = new Intent(app(), DoitService.class).putExtra(DoitService.SYNC_TYPE, DoitService.TYPE_UPDATE_ALARM);
        // Calls onStartCommand directly with the update-alarm type, so the alarm set-up runs at
        // once without depending on startService being dispatched.
        Robolectric.buildService(DoitService.class, intent).create().get().onStartCommand(intent, 0, 1);
    }

    static DailyReview review(Calendar day, int rate) {
        DailyReview r = new DailyReview();
        // The review's uuid and date are both the day's yyyyMMdd key from formatRepeatNo, the key
        // a review is found by for a day.
        r.setUuid(DateUtils.formatRepeatNo(day));
        r.setDate(r.getUuid());
        r.setRate(rate);
        DoitApp.persist().dailyReviewDao.createAndSaveLog(r);
        return r;
    }

    @Test
    public void alarmsOpenThePlanAndReviewDialogsUnlessDoneToday() throws Exception {
        // Skips the test rather than failing it when the time five minutes ahead reads 00:00 to
        // 00:09, since the reminder times could then fall on the next day.
        assumeTrue("the test needs a few minutes left in the day", !inMinutes(5).startsWith("00:0"));
        // Sets up paid status first; DailyPlanTest shows that an unpaid user gets no planning
        // screen.
        DailyPlanTest.makePro();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Only yesterday has a review, so the review alarm later still has an unreviewed today to
        // remind about.
        review(yesterday, 4);
        String plan = inMinutes(2);
        times(plan, inMinutes(3), true);
        startAlarmSetUp();

        // the daily set-up alarm schedules today's plan alarm at today's planning time
        assertNull(fire(alarm("SetTodayDailyPlanAlarmReceiver")));
        ShadowAlarmManager.ScheduledAlarm start = alarm("StartTodayDailyPlanReceiver");
        // The start alarm must trigger at exactly today's date at the plan time, to the
        // millisecond.
        assertEquals(DateUtils.parseHourMinuteToCurrentTime(Calendar.getInstance(), plan).getTimeInMillis(), start.triggerAtTime);
        // switched off in its settings, the plan reminder is no longer scheduled; then back on
        ActivityController<DailyPlanSettingsActivity> off = Robolectric.buildActivity(DailyPlanSettingsActivity.class).setup();
        // The switch button sits inside the remind_switch container; clicking it turns the plan
        // reminder off, and the pause follows before the alarm is checked.
        off.get().findViewById(R.id.remind_switch).findViewById(R.id.switch_btn).performClick();
        off.pause();
        assertNull(alarm("StartTodayDailyPlanReceiver"));
        // Turning the reminder back on rewrites the settings and reruns the set-up instead of
        // using the settings screen.
        times(plan, inMinutes(3), true);
        startAlarmSetUp();
        assertNull(fire(alarm("SetTodayDailyPlanAlarmReceiver")));
        start = alarm("StartTodayDailyPlanReceiver");
        assertEquals(StartDailyPlanDialog.class.getName(), fire(start));
        StartDailyPlanDialog dialog = Robolectric.buildActivity(StartDailyPlanDialog.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Saves the dialog's rendering for inspection; no assertion depends on the file.
        StartApp.screenshot(dialog, "/tmp/daily-f4-plan-dialog.png");
        dialog.findViewById(R.id.ok_btn).performClick();
        Intent intent = shadowOf(dialog).getNextStartedActivity();
        assertEquals(DailyPlanActivity.class.getName(), intent.getComponent().getClassName());
        DailyPlanActivity planning = Robolectric.buildActivity(DailyPlanActivity.class, intent).setup().get();
        planning.findViewById(R.id.finish_btn).performClick();
        // Once the plan is finished, rescheduling and firing the start alarm again opens nothing.
        assertNull(fire(alarm("SetTodayDailyPlanAlarmReceiver")));
        assertNull("planned today", fire(alarm("StartTodayDailyPlanReceiver")));

        assertNull(fire(alarm("SetTodayDailyReviewAlarmReceiver")));
        start = alarm("StartTodayDailyReviewReceiver");
        assertEquals(StartDailyReviewDialog.class.getName(), fire(start));
        StartDailyReviewDialog reviewDialog = Robolectric.buildActivity(StartDailyReviewDialog.class).setup().get();
        reviewDialog.findViewById(R.id.ok_btn).performClick();
        assertEquals(DailyReviewActivity.class.getName(), shadowOf(reviewDialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reviewDialog.isFinishing());
        // Saving a review for today is the step that must stop the next review reminder from
        // opening anything.
        review(Calendar.getInstance(), 5);
        assertNull(fire(alarm("SetTodayDailyReviewAlarmReceiver")));
        assertNull("reviewed today", fire(alarm("StartTodayDailyReviewReceiver")));
    }
}
