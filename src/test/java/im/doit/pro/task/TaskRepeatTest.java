/*
 * Checks repeating tasks from two sides. The repeat dialogs on the detail screen set a daily,
 * weekly, monthly or yearly rule and create the matching dated instances.
 * Repeater.isCheckDateValid decides whether a given day falls under a rule. Instances are found by
 * the parent's UUID and a repeat number made from their day, and the screen tests look for today's
 * and tomorrow's. The date checks use fixed dates from 2026 to 2028, so their results do not
 * depend on the current clock.
 */
package im.doit.pro.task;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.Repeater;
import im.doit.pro.model.RepeaterDaily;
import im.doit.pro.model.RepeaterMonthly;
import im.doit.pro.model.RepeaterMonthlyWeek;
import im.doit.pro.model.RepeaterWeekly;
import im.doit.pro.model.RepeaterYearly;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

public class TaskRepeatTest extends DoitTestBase {

    /**
     * A planned task that starts at the start of today, the day whose instance the tests expect
     * for each rule.
     */
    private static Task todayTask(String title) {
        Task task = TaskUtils.createTask(null, null, null, null);
        task.setTitle(title);
        task.setAttribute(Attribute.plan);
        task.setStartAt(DateUtils.startOfToday());
        DoitApp.persist().taskDao.createAndSaveLog(task);
        return task;
    }

    /** Opens the task, picks a row of the repeat dialog and returns the dialog it leads to. */
    private static Dialog chooseRepeat(TaskDetailActivity activity, int row) {
        activity.findViewById(R.id.edit_more).performClick();
        activity.findViewById(R.id.repeat).performClick();
        TaskDetailTest.clickRow(ShadowDialog.getLatestDialog(), activity.getString(row));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Looks up one day's instance by the parent's UUID and the repeat number that DateUtils makes
     * from that day. Null means there is no instance for that day.
     */
    private static Task instance(Task task, Calendar day) {
        return DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), DateUtils.formatRepeatNo(day));
    }

    @Test
    public void dailyRepeatEveryTwoDaysMakesTodaysInstanceOnly() {
        signUpAndLogin();
        Task task = todayTask("Water plants");
        TaskDetailActivity activity = TaskDetailTest.open(task);
        Dialog daily = chooseRepeat(activity, R.string.daily);
        // One up click takes the cycle to 2, as read back below.
        daily.findViewById(R.id.up_btn).performClick();
        daily.findViewById(R.id.ok_btn).performClick();
        // Cancel leaves the rule as it was.
        Dialog again = chooseRepeat(activity, R.string.daily);
        again.findViewById(R.id.up_btn).performClick();
        again.findViewById(R.id.cancel_btn).performClick();
        // This third dialog is left open, and only its cycle text is read.
        assertEquals("2", ((TextView) chooseRepeat(activity, R.string.daily).findViewById(R.id.cycle)).getText().toString());
        activity.findViewById(R.id.back_btn).performClick();

        Repeater repeater = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null).getRepeater();
        assertEquals(RepeaterMode.daily, repeater.getMode());
        assertEquals(2, repeater.getDaily().getCycle());
        Task today = instance(task, DateUtils.startOfToday());
        assertNotNull(today);
        // With a two-day cycle starting today, today has an instance and tomorrow, one day on,
        // does not.
        assertNull(instance(task, DateUtils.startOfTomorrow()));
        // An instance can't carry its own repeat.
        TaskDetailActivity child = TaskDetailTest.open(today);
        assertFalse(child.findViewById(R.id.repeat).isEnabled());
    }

    @Test
    public void weeklyMonthlyYearlyDialogsSetTheRule() {
        signUpAndLogin();
        Task weekly = todayTask("Gym");
        TaskDetailActivity activity = TaskDetailTest.open(weekly);
        Dialog dialog = chooseRepeat(activity, R.string.weekly);
        ViewGroup days = dialog.findViewById(R.id.weekly_day_of_week_wrap);
        // Calendar counts Sunday as 1, so subtracting 1 maps Sunday to Saturday onto 0 to 6. The
        // weekday buttons are tagged with these values, and RepeaterWeekly uses the same values
        // below (1 is Monday, 4 is Thursday).
        int tomorrow = DateUtils.startOfTomorrow().get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < days.getChildCount(); i++) {
            // The tag is an Integer, so it is compared through equals with a boxed value. Only
            // tomorrow's button is clicked.
            if (Integer.valueOf(tomorrow).equals(days.getChildAt(i).getTag())) {
                days.getChildAt(i).performClick();
            }
        }
        dialog.findViewById(R.id.ok_btn).performClick();
        activity.findViewById(R.id.back_btn).performClick();
        // The rule must hold two days: tomorrow's plus one already set when the dialog opened.
        // Instances must exist for both today and tomorrow.
        assertEquals(2, DoitApp.persist().taskDao.findByUUIDAndRepeatNo(weekly.getUuid(), null).getRepeater().getWeekly().getDays().size());
        assertNotNull(instance(weekly, DateUtils.startOfToday()));
        assertNotNull(instance(weekly, DateUtils.startOfTomorrow()));

        // Monthly and yearly rules are accepted as the dialog first shows them. Each must produce
        // today's instance and none for tomorrow.
        for (int row : new int[]{R.string.monthly, R.string.yearly}) {
            Task task = todayTask("Bills " + row);
            TaskDetailActivity screen = TaskDetailTest.open(task);
            chooseRepeat(screen, row).findViewById(R.id.ok_btn).performClick();
            screen.findViewById(R.id.back_btn).performClick();
            Repeater repeater = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null).getRepeater();
            assertEquals(row == R.string.monthly ? RepeaterMode.monthly : RepeaterMode.yearly, repeater.getMode());
            assertNotNull(instance(task, DateUtils.startOfToday()));
            assertNull(instance(task, DateUtils.startOfTomorrow()));
        }
        // By weekday, the week steps through its five rules (last, first to fourth) and back.
        Dialog monthly = chooseRepeat(TaskDetailTest.open(todayTask("Club")), R.string.monthly);
        monthly.findViewById(R.id.monthly_mode).performClick();
        TextView week = monthly.findViewById(R.id.monthly_week);
        String start = week.getText().toString();
        Set<String> seen = new HashSet<>();
        // Five presses must show five different labels and end back on the starting one, so the
        // week choice cycles through exactly five values.
        for (int i = 0; i < 5; i++) {
            monthly.findViewById(R.id.down_week_btn).performClick();
            seen.add(week.getText().toString());
        }
        assertEquals(5, seen.size());
        assertEquals(start, week.getText().toString());
    }

    /**
     * clear() resets every field, including the time of day, before the year, month and day are
     * set. The result is midnight of that date with no leftover milliseconds.
     */
    private static Calendar day(int year, int month, int date) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, date);
        return c;
    }

    @Test
    public void repeatDatesFollowCycleDaysAndEnd() {
        Calendar start = day(2026, Calendar.JANUARY, 15); // a Thursday
        Repeater daily = new Repeater();
        daily.setMode(RepeaterMode.daily);
        daily.setDaily(new RepeaterDaily());
        daily.getDaily().setCycle(3);
        daily.setEndsOn(day(2026, Calendar.JANUARY, 30));
        // Cycle 3 from January 15: the 21st is six days on, a multiple of 3, so it matches. The
        // 22nd is seven days on and does not match, and the 12th is before the start.
        assertTrue(daily.isCheckDateValid(start, day(2026, Calendar.JANUARY, 21)));
        assertFalse(daily.isCheckDateValid(start, day(2026, Calendar.JANUARY, 22)));
        assertFalse(daily.isCheckDateValid(start, day(2026, Calendar.JANUARY, 12)));
        // February 2 is 18 days on, also a multiple of 3. It fails only because it falls after the
        // January 30 end.
        assertFalse(daily.isCheckDateValid(start, day(2026, Calendar.FEBRUARY, 2)));

        Repeater weekly = new Repeater();
        weekly.setMode(RepeaterMode.weekly);
        weekly.setWeekly(new RepeaterWeekly());
        weekly.getWeekly().setCycle(2);
        weekly.getWeekly().setDays(new ArrayList<>(Arrays.asList(1, 4))); // Monday, Thursday
        // Cycle 2 from Thursday the 15th: the 29th is the Thursday two weeks on and matches. The
        // 22nd is a Thursday in the skipped week, and the 28th is a Wednesday, which is not a
        // listed day.
        assertTrue(weekly.isCheckDateValid(start, day(2026, Calendar.JANUARY, 29)));
        assertFalse(weekly.isCheckDateValid(start, day(2026, Calendar.JANUARY, 22)));
        assertFalse(weekly.isCheckDateValid(start, day(2026, Calendar.JANUARY, 28)));

        Repeater monthly = new Repeater();
        monthly.setMode(RepeaterMode.monthly);
        monthly.setMonthly(new RepeaterMonthly());
        monthly.getMonthly().setCycle(1);
        RepeaterMonthlyWeek lastFriday = new RepeaterMonthlyWeek();
        // Week -1 with day 5 means the last Friday of the month.
        lastFriday.setWeek(-1);
        lastFriday.setDayOfWeek(5);
        monthly.getMonthly().setWeek(lastFriday);
        // February 2026 has 28 days, so the 27th is its last Friday and the 20th is not.
        assertTrue(monthly.isCheckDateValid(start, day(2026, Calendar.FEBRUARY, 27)));
        assertFalse(monthly.isCheckDateValid(start, day(2026, Calendar.FEBRUARY, 20)));

        Repeater yearly = new Repeater();
        yearly.setMode(RepeaterMode.yearly);
        yearly.setYearly(new RepeaterYearly());
        yearly.getYearly().setCycle(1);
        yearly.getYearly().setMonth(Calendar.FEBRUARY);
        yearly.getYearly().setDayOfMonth(29);
        // The rule asks for February 29. In 2027, not a leap year, February 28 stands in for it.
        // In 2028 the 29th exists, so the 28th does not match.
        assertTrue(yearly.isCheckDateValid(start, day(2027, Calendar.FEBRUARY, 28)));
        assertTrue(yearly.isCheckDateValid(start, day(2028, Calendar.FEBRUARY, 29)));
        assertFalse(yearly.isCheckDateValid(start, day(2028, Calendar.FEBRUARY, 28)));
    }
}
