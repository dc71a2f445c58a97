/*
 * Checks the daily feature's rules apart from the full review flow. It covers the chart figures
 * computed from a review's per-task infos, and when yesterday counts as unreviewed and where a
 * saved review opens. It also covers how the planning alarm receiver picks today's weekday slot
 * and when the review reminder receiver starts an activity. Alarm and time helpers come from
 * DailyAlarmTest and the paid account from DailyPlanTest. Each test sets the user's settings
 * before it runs a receiver.
 */
package im.doit.pro.daily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DailyReviewActivity;
import im.doit.pro.activity.DailyReviewChartFragment;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.DailyReview;
import im.doit.pro.model.TaskReviewInfo;
import im.doit.pro.receiver.SetTodayDailyPlanAlarmReceiver;
import im.doit.pro.receiver.StartTodayDailyReviewReceiver;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyRulesTest extends DoitTestBase {

    /**
     * Builds one task's review info; completed and trashed are stamped with now or left null, so
     * each flag holds by having a time.
     */
    static TaskReviewInfo info(boolean completed, boolean trashed, boolean deferred, int estimated, int spent) {
        TaskReviewInfo i = new TaskReviewInfo();
        i.setCompleted(completed ? Calendar.getInstance() : null);
        i.setTrashed(trashed ? Calendar.getInstance() : null);
        i.setDeferred(deferred);
        i.setEstimatedTime(estimated);
        i.setSpentTime(spent);
        return i;
    }

    /**
     * Renders the nine chart arguments on one line in three groups. They are the counts
     * (completed, uncompleted, deferred), then estimated time and spent time, each as total, max
     * and average, so one string compares the whole bundle.
     */
    static String figures(DailyReview review) {
        Bundle b = DailyReviewChartFragment.newInstance(review).getArguments();
        return b.getInt("completed_count") + " " + b.getInt("uncompleted_count") + " " + b.getInt("deferred_count")
                + " | " + b.getFloat("total_estimated_time") + " " + b.getFloat("max_estimated_time") + " "
                + b.getFloat("average_estimated_time") + " | " + b.getFloat("total_spent_time") + " "
                + b.getFloat("max_spent_time") + " " + b.getFloat("average_spent_time");
    }

    @Test
    public void chartCountsEachTaskOnceAndTimesOfCompletedOnly() {
        DailyReview review = new DailyReview();
        ArrayList<TaskReviewInfo> infos = new ArrayList<>();
        // A completed task that is also archived still counts as completed.
        TaskReviewInfo archived = info(true, false, false, 30, 60);
        archived.setArchived(Calendar.getInstance());
        infos.add(info(true, false, false, 120, 90));
        infos.add(archived);
        infos.add(info(true, true, false, 500, 500));  // trashed after completing: not counted
        infos.add(info(false, false, true, 100, 0));
        infos.add(info(false, false, false, 40, 0));
        review.setTaskReviewInfos(infos);
        // Only the 120/90 task and the archived 30/60 task count for time. Estimated gives total
        // 150, max 120, average 75, and spent gives total 150, max 90, average 75. The trashed
        // 500/500 adds nothing, and the deferred and open tasks only add to their counts.
        assertEquals("2 1 1 | 150.0 120.0 75.0 | 150.0 90.0 75.0", figures(review));

        // Drops the first three infos, all completed, leaving the deferred and the open task.
        infos.subList(0, 3).clear();
        // With a count of zero the averages come out as 0.0, not NaN.
        assertEquals("no completed task: no average", "0 1 1 | 0.0 0.0 0.0 | 0.0 0.0 0.0", figures(review));
        // A null info list gives all zeros.
        review.setTaskReviewInfos(null);
        assertEquals("0 0 0 | 0.0 0.0 0.0 | 0.0 0.0 0.0", figures(review));
    }

    @Test
    public void aSavedDayWithoutProgressOpensOnItsEmptyChart() {
        DailyPlanTest.makePro();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        DailyReview review = new DailyReview();
        review.setUuid(DateUtils.formatRepeatNo(yesterday));
        review.setDate(review.getUuid());
        // With nothing stored, yesterday counts as unreviewed.
        assertTrue(DoitApp.persist().dailyReviewDao.isYesterdayNotReviewed());
        DoitApp.persist().dailyReviewDao.createAndSaveLog(review);
        assertTrue("a review without rating or notes is the system's", DoitApp.persist().dailyReviewDao.isYesterdayNotReviewed());
        // Notes alone are enough for yesterday to count as reviewed.
        review.setNotes("quiet day");
        DoitApp.persist().dailyReviewDao.updateAndSaveLog(review);
        assertFalse(DoitApp.persist().dailyReviewDao.isYesterdayNotReviewed());

        // Opening the saved day goes to its chart, which shows the empty state with the share
        // button hidden.
        DailyReviewActivity a = Robolectric.buildActivity(DailyReviewActivity.class,
                new Intent().putExtra("daily_review_date", review.getDate())).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.chart_topbar_wrap).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_wrap).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.share_btn).getVisibility());
    }

    @Test
    public void planAlarmTakesTodaysWeekdaySlotAndSkipsPastTimesAndWeekends() {
        DailyPlanTest.makePro();
        Calendar now = Calendar.getInstance();
        // Maps Calendar's weekday to a slot index: Monday 0 through Saturday 5, Sunday 6. For
        // example, Wednesday is 4 in Calendar and 4 - 2 = 2.
        int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 6 : now.get(Calendar.DAY_OF_WEEK) - 2;
        // Every slot is at midnight except today's, set to the last minute of the day, so only
        // today's entry can still lie ahead.
        String[] slots = {"00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00"};
        slots[today] = "23:59";
        DailyAlarmTest.times("00:00", "00:00", true);
        DoitApp.user().setDailyPlanningTime(DoitApp.json().serialize(slots));
        new SetTodayDailyPlanAlarmReceiver().onReceive(DailyAlarmTest.app(), new Intent());
        // A run at exactly 23:59 leaves no time still ahead, so the expected result flips.
        boolean lastMinute = DateUtils.format(now, "HH:mm").equals("23:59");
        assertEquals(!lastMinute, DailyAlarmTest.alarm("StartTodayDailyPlanReceiver") != null);

        DoitApp.user().setPlanReviewRemindOnWeekends(false);
        // Fires what the first round scheduled before the receiver runs again with weekend
        // reminders off.
        DailyAlarmTest.alarms().getScheduledAlarms().forEach(s -> DailyAlarmTest.alarms().fireAlarm(s));
        new SetTodayDailyPlanAlarmReceiver().onReceive(DailyAlarmTest.app(), new Intent());
        assertEquals(!lastMinute && !DateUtils.isWeekend(now), DailyAlarmTest.alarm("StartTodayDailyPlanReceiver") != null);

        // All slots at midnight have passed, so even with weekends on no alarm is set.
        DoitApp.user().setDailyPlanningTime(DoitApp.json().serialize(new String[] {"00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00"}));
        DoitApp.user().setPlanReviewRemindOnWeekends(true);
        DailyAlarmTest.alarms().getScheduledAlarms().forEach(s -> DailyAlarmTest.alarms().fireAlarm(s));
        new SetTodayDailyPlanAlarmReceiver().onReceive(DailyAlarmTest.app(), new Intent());
        assertNull("time passed", DailyAlarmTest.alarm("StartTodayDailyPlanReceiver"));
    }

    @Test
    public void reviewDialogNotShownWhenRemindOffOrReviewOpen() {
        DailyPlanTest.makePro();
        DailyAlarmTest.times("21:00", "21:00", true);
        // While the app's reviewing flag is set, the receiver starts nothing.
        DoitApp.setDailyReviewing(true);
        new StartTodayDailyReviewReceiver().onReceive(DailyAlarmTest.app(), new Intent());
        assertNull(shadowOf(DailyAlarmTest.app()).getNextStartedActivity());
        DoitApp.setDailyReviewing(false);
        // With review reminding off, it starts nothing either.
        DoitApp.user().setRemindDailyReview(false);
        new StartTodayDailyReviewReceiver().onReceive(DailyAlarmTest.app(), new Intent());
        assertNull(shadowOf(DailyAlarmTest.app()).getNextStartedActivity());
        DoitApp.user().setRemindDailyReview(true);
        // Only with reminding on and no review open does it start an activity.
        new StartTodayDailyReviewReceiver().onReceive(DailyAlarmTest.app(), new Intent());
        assertNotNull(shadowOf(DailyAlarmTest.app()).getNextStartedActivity());
    }
}
