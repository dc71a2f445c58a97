/*
 * Groups entities for a scheduled view into sections by start time: before today, today, tomorrow,
 * this week, next week, this month, next month and later, no time, then daily, weekly, monthly and
 * yearly repeats. group mirrors GroupByDeadline but reads getBaseStartAt instead of the end time.
 * It has no do-it-now section and no box, and it always sorts each section with
 * ComparatorByStartAt. The time boundaries are taken once at the start of the call and shared by
 * every entity in it.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Task;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class GroupByStartAtInScheduled extends DBaseGrouper {

    /**
     * Only non-empty sections are added, so the result can hold anywhere from none to all twelve
     * sections.
     */
    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {

        ArrayList<BaseEntityWithPos> beforeList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> todayList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> tomorrowList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> thisWeekList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> nextWeekList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> thisMonthList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> nextMonthAndLaterList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> noTimeList = new ArrayList<>();

        ArrayList<BaseEntityWithPos> dailyList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> weeklyList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> monthlyList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> yearlyList = new ArrayList<>();

        // todayStart and tomorrowStart are exclusive upper bounds for the before and today tests,
        // while tomorrowEnd, weekEnd, next_week_end and monthEnd are inclusive. A start exactly at
        // todayStart lands in today, one exactly at tomorrowStart lands in tomorrow, and one
        // exactly at weekEnd lands in this week.
        long todayStart = DateUtils.startOfTodayMillis();

        long tomorrowStart = DateUtils.startOfTomorrowMills();
        long tomorrowEnd = DateUtils.endOfTomorrowMills();

        // The week end comes from DateUtils.getDoitEndOfThisWeek. Next week ends 7 × 86,400,000 =
        // 604,800,000 ms later. This assumes 24-hour days, so a daylight-saving change can shift
        // that boundary by an hour.
        long weekEnd = DateUtils.getDoitEndOfThisWeek(Calendar.getInstance()).getTimeInMillis();
        // next week ends seven days after the end of this week
        long next_week_end = weekEnd + 7 * 24 * 60 * 60 * 1000L;

        // getActualMaximum yields the number of days in the current month, for example 31 in
        // January, and the calendar is moved to that last day before DateUtils.endOfDate. The
        // calendar's time then serves as the inclusive upper bound for this month.
        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        DateUtils.endOfDate(calendar);

        long monthEnd = calendar.getTimeInMillis();
        for (BaseEntityWithPos entity : entities) {
            // Repeating tasks of the four recognised kinds are taken out before any date test, so
            // their start time never places them in a dated section. A repeating task whose
            // repeater matches none of the four is treated like a one-off entry.
            if (entity.isTask()) {
                Task task = (Task) entity;
                if (task.isRepeat()) {
                    if (task.getRepeater().isDaily()) {
                        dailyList.add(task);
                        continue;
                    }
                    if (task.getRepeater().isWeekly()) {
                        weeklyList.add(task);
                        continue;
                    }
                    if (task.getRepeater().isMonthly()) {
                        monthlyList.add(task);
                        continue;
                    }
                    if (task.getRepeater().isYearly()) {
                        yearlyList.add(task);
                        continue;
                    }
                }
            }
            // A missing start time and a start time of 0 ms both send the entity to the no-time
            // section.
            long startAt = 0;
            if (entity.getBaseStartAt() != null) {
                startAt = entity.getBaseStartAt().getTimeInMillis();
            }

            // First match wins. If tomorrow already lies past weekEnd, a start tomorrow still goes
            // to tomorrow. If monthEnd falls before next_week_end, dates up to next_week_end go to
            // next week, and the this-month section only gets what lies between next_week_end and
            // monthEnd. Example: with weekEnd at W, a start at W plus 8 days exceeds W plus
            // 604,800,000 ms and is then checked against monthEnd.
            if (0 == startAt) {
                noTimeList.add(entity);
            } else if (startAt < todayStart) {
                beforeList.add(entity);
            } else if (startAt < tomorrowStart) {
                todayList.add(entity);
            } else if (startAt <= tomorrowEnd) {
                tomorrowList.add(entity);
            } else if (startAt <= weekEnd) {
                thisWeekList.add(entity);
            } else if (startAt <= next_week_end) {
                nextWeekList.add(entity);
            } else if (startAt <= monthEnd) {
                thisMonthList.add(entity);
            } else {
                nextMonthAndLaterList.add(entity);
            }
        }

        ListViewGroupersAndChildren groupersAndChildren = new ListViewGroupersAndChildren();
        if (CollectionUtils.isNotEmpty(beforeList)) {
            String name = ViewUtils.getText(R.string.groupby_time_before_today);
            GrouperForListView grouper = buildGrouper(name, beforeList.size(), name, false);
            // Each section's list is sorted in place before it is attached, and the label doubles
            // as the third buildGrouper argument.
            Collections.sort(beforeList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, beforeList);
        }

        if (CollectionUtils.isNotEmpty(todayList)) {
            String name = ViewUtils.getText(R.string.groupby_time_today);
            GrouperForListView grouper = buildGrouper(name, todayList.size(), name, false);
            Collections.sort(todayList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, todayList);
        }

        if (CollectionUtils.isNotEmpty(tomorrowList)) {
            String name = ViewUtils.getText(R.string.groupby_time_tomorrow);
            GrouperForListView grouper = buildGrouper(name, tomorrowList.size(), name, false);
            Collections.sort(tomorrowList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, tomorrowList);
        }

        if (CollectionUtils.isNotEmpty(thisWeekList)) {
            String name = ViewUtils.getText(R.string.groupby_time_thisweek);
            GrouperForListView grouper = buildGrouper(name, thisWeekList.size(), name, false);
            Collections.sort(thisWeekList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, thisWeekList);
        }

        if (CollectionUtils.isNotEmpty(nextWeekList)) {
            String name = ViewUtils.getText(R.string.groupby_time_nextweek);
            GrouperForListView grouper = buildGrouper(name, nextWeekList.size(), name, false);
            Collections.sort(nextWeekList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, nextWeekList);
        }
        if (CollectionUtils.isNotEmpty(thisMonthList)) {
            String name = ViewUtils.getText(R.string.groupby_time_thismonth);
            GrouperForListView grouper = buildGrouper(name, thisMonthList.size(), name, false);
            Collections.sort(thisMonthList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, thisMonthList);
        }
        if (CollectionUtils.isNotEmpty(nextMonthAndLaterList)) {
            String name = ViewUtils.getText(R.string.groupby_time_nextmonth);
            GrouperForListView grouper = buildGrouper(name, nextMonthAndLaterList.size(), name,
                    false);
            Collections.sort(nextMonthAndLaterList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, nextMonthAndLaterList);
        }
        // The no-time section follows every dated section, so undated entries show after next
        // month and later but before the repeat sections.
        if (CollectionUtils.isNotEmpty(noTimeList)) {
            String name = ViewUtils.getText(R.string.groupby_time_none);
            GrouperForListView grouper = buildGrouper(name, noTimeList.size(), name, false);
            Collections.sort(noTimeList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, noTimeList);
        }

        // Repeat sections always come last, in daily, weekly, monthly, yearly order, each with its
        // own groupby_time label.
        if (CollectionUtils.isNotEmpty(dailyList)) {
            String name = ViewUtils.getText(R.string.groupby_time_daily);
            GrouperForListView grouper = buildGrouper(name, dailyList.size(), name, false);
            Collections.sort(dailyList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, dailyList);
        }

        if (CollectionUtils.isNotEmpty(weeklyList)) {
            String name = ViewUtils.getText(R.string.groupby_time_weekly);
            GrouperForListView grouper = buildGrouper(name, weeklyList.size(), name, false);
            Collections.sort(weeklyList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, weeklyList);
        }

        if (CollectionUtils.isNotEmpty(monthlyList)) {
            String name = ViewUtils.getText(R.string.groupby_time_monthly);
            GrouperForListView grouper = buildGrouper(name, monthlyList.size(), name, false);
            Collections.sort(monthlyList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, monthlyList);
        }

        if (CollectionUtils.isNotEmpty(yearlyList)) {
            String name = ViewUtils.getText(R.string.groupby_time_yearly);
            GrouperForListView grouper = buildGrouper(name, yearlyList.size(), name, false);
            Collections.sort(yearlyList, new ComparatorByStartAt());
            groupersAndChildren.addGrouper(grouper, yearlyList);
        }

        return groupersAndChildren;
    }

}
