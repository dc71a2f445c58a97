/*
 * Sorts a flat list of entities into labelled list-view sections by deadline and returns them as a
 * ListViewGroupersAndChildren. The group method walks the input once. Repeating tasks with a
 * daily, weekly, monthly or yearly repeater go to their own repeat sections. Entities for which
 * isShowDoitNow holds go to the do-it-now section, and the rest are placed by end time against
 * boundaries computed once at the start of the call. Non-empty sections are sorted with the
 * comparator getComparator picks from the constructor's box, then appended in a fixed order.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Task;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class GroupByDeadline extends DBaseGrouper {
    /**
     * Box this grouper was built for; it may be null. It is passed to isShowDoitNow for every
     * entity that reaches that check, and it decides in getComparator whether sections are ordered
     * by position or by start time.
     */
    private Box mBox;

    public GroupByDeadline(Box box) {
        mBox = box;
    }

    /**
     * Sections come out in this order: do-it-now (through addDoitnowGrouper), overdue, today,
     * tomorrow, this week, next week, this month, later, no deadline, then daily, weekly, monthly
     * and yearly repeats. Every section after do-it-now is added only when its bucket is
     * non-empty, so an empty input adds none of them.
     */
    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {
        ArrayList<BaseEntityWithPos> doitNowList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> overdueList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> dueTodayList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> dueTomorrowList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> dueThisWeekList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> dueNextWeekList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> dueThisMonthList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> dueLaterList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> noDeadlineList = new ArrayList<>();

        ArrayList<BaseEntityWithPos> dailyList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> weeklyList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> monthlyList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> yearlyList = new ArrayList<>();

        // All boundaries are read once here, so every entity in one call is measured against the
        // same snapshot of the current time, even if the loop runs past midnight.
        long todayStart = DateUtils.startOfTodayMillis();
        long tomorrowStart = DateUtils.startOfTomorrowMills();
        long tomorrowEnd = DateUtils.endOfTomorrowMills();

        long weekEnd = DateUtils.getDoitEndOfThisWeek(Calendar.getInstance()).getTimeInMillis();
        // next week ends seven days after the end of this week
        long next_week_end = weekEnd + 7 * 24 * 60 * 60 * 1000L;

        // getActualMaximum gives the last day of the current month (30 in April, 29 in a leap-year
        // February). The calendar is moved to that day and passed to DateUtils.endOfDate, and its
        // time afterwards becomes the inclusive monthEnd bound.
        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        DateUtils.endOfDate(calendar);

        long monthEnd = calendar.getTimeInMillis();
        for (BaseEntityWithPos entity : entities) {
            // The repeat check runs before the do-it-now check, so a task with one of the four
            // repeater kinds never reaches the do-it-now section. A repeating task whose repeater
            // is none of the four falls through and is bucketed by deadline like any other entity.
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
            if (isShowDoitNow(mBox, entity)) {
                doitNowList.add(entity);
            } else {
                // A null end time and an end time of exactly 0 ms both count as no deadline.
                long endAt = 0;
                if (entity.getBaseEndAt() != null) {
                    endAt = entity.getBaseEndAt().getTimeInMillis();
                }

                // The cascade takes the first match, so each entity lands in exactly one section
                // even when boundaries overlap. If tomorrow already lies past weekEnd, a deadline
                // tomorrow still goes to tomorrow. If monthEnd falls before next_week_end, the
                // this-month section only catches dates between next_week_end and monthEnd.
                // Example: with weekEnd at W, a deadline at W plus 3 days is at most W plus
                // 604,800,000 ms and goes to next week, while one at W plus 8 days moves on to the
                // monthEnd test.
                if (endAt == 0) {
                    noDeadlineList.add(entity);
                } else if (endAt < todayStart) {
                    overdueList.add(entity);
                } else if (endAt < tomorrowStart) {
                    dueTodayList.add(entity);
                } else if (endAt <= tomorrowEnd) {
                    dueTomorrowList.add(entity);
                } else if (endAt <= weekEnd) {
                    dueThisWeekList.add(entity);
                } else if (endAt <= next_week_end) {
                    dueNextWeekList.add(entity);
                } else if (endAt <= monthEnd) {
                    dueThisMonthList.add(entity);
                } else {
                    dueLaterList.add(entity);
                }
            }
        }

        ListViewGroupersAndChildren groupersAndChildren = new ListViewGroupersAndChildren();
        // This runs before any other section is added, so a do-it-now section, if the helper
        // creates one, comes first.
        addDoitnowGrouper(doitNowList, groupersAndChildren);
        if (CollectionUtils.isNotEmpty(overdueList)) {
            String name = ViewUtils.getText(R.string.groupby_overdue);
            // The label is passed both as the display name and as the third argument, whereas
            // GroupByProject passes the project uuid in that slot. The bucket list is sorted in
            // place before it is attached.
            GrouperForListView grouper = buildGrouper(name, overdueList.size(), name, false);
            Collections.sort(overdueList, getComparator());
            groupersAndChildren.addGrouper(grouper, overdueList);
        }
        if (CollectionUtils.isNotEmpty(dueTodayList)) {
            String name = ViewUtils.getText(R.string.groupby_due_today);
            GrouperForListView grouper = buildGrouper(name, dueTodayList.size(), name, false);
            Collections.sort(dueTodayList, getComparator());
            groupersAndChildren.addGrouper(grouper, dueTodayList);
        }
        if (CollectionUtils.isNotEmpty(dueTomorrowList)) {
            String name = ViewUtils.getText(R.string.groupby_due_tomorrow);
            GrouperForListView grouper = buildGrouper(name, dueTomorrowList.size(), name, false);
            Collections.sort(dueTomorrowList, getComparator());
            groupersAndChildren.addGrouper(grouper, dueTomorrowList);
        }
        if (CollectionUtils.isNotEmpty(dueThisWeekList)) {
            String name = ViewUtils.getText(R.string.groupby_due_this_week);
            GrouperForListView grouper = buildGrouper(name, dueThisWeekList.size(), name, false);
            Collections.sort(dueThisWeekList, getComparator());
            groupersAndChildren.addGrouper(grouper, dueThisWeekList);
        }
        if (CollectionUtils.isNotEmpty(dueNextWeekList)) {
            String name = ViewUtils.getText(R.string.groupby_due_next_week);
            GrouperForListView grouper = buildGrouper(name, dueNextWeekList.size(), name, false);
            Collections.sort(dueNextWeekList, getComparator());
            groupersAndChildren.addGrouper(grouper, dueNextWeekList);
        }
        if (CollectionUtils.isNotEmpty(dueThisMonthList)) {
            String name = ViewUtils.getText(R.string.groupby_due_this_month);
            GrouperForListView grouper = buildGrouper(name, dueThisMonthList.size(), name, false);
            Collections.sort(dueThisMonthList, getComparator());
            groupersAndChildren.addGrouper(grouper, dueThisMonthList);
        }
        if (CollectionUtils.isNotEmpty(dueLaterList)) {
            String name = ViewUtils.getText(R.string.groupby_due_next_month_and_later);
            GrouperForListView grouper = buildGrouper(name, dueLaterList.size(), name, false);
            Collections.sort(dueLaterList, getComparator());
            groupersAndChildren.addGrouper(grouper, dueLaterList);
        }
        if (CollectionUtils.isNotEmpty(noDeadlineList)) {
            String name = ViewUtils.getText(R.string.groupby_no_deadline);
            GrouperForListView grouper = buildGrouper(name, noDeadlineList.size(), name, false);
            Collections.sort(noDeadlineList, getComparator());
            groupersAndChildren.addGrouper(grouper, noDeadlineList);
        }

        // Repeat sections are appended after the dated and no-deadline sections, whatever dates
        // their tasks carry.
        if (CollectionUtils.isNotEmpty(dailyList)) {
            String name = ViewUtils.getText(R.string.daily);
            GrouperForListView grouper = buildGrouper(name, dailyList.size(), name, false);
            Collections.sort(dailyList, getComparator());
            groupersAndChildren.addGrouper(grouper, dailyList);
        }

        if (CollectionUtils.isNotEmpty(weeklyList)) {
            String name = ViewUtils.getText(R.string.weekly);
            GrouperForListView grouper = buildGrouper(name, weeklyList.size(), name, false);
            Collections.sort(weeklyList, getComparator());
            groupersAndChildren.addGrouper(grouper, weeklyList);
        }

        if (CollectionUtils.isNotEmpty(monthlyList)) {
            String name = ViewUtils.getText(R.string.monthly);
            GrouperForListView grouper = buildGrouper(name, monthlyList.size(), name, false);
            Collections.sort(monthlyList, getComparator());
            groupersAndChildren.addGrouper(grouper, monthlyList);
        }

        if (CollectionUtils.isNotEmpty(yearlyList)) {
            String name = ViewUtils.getText(R.string.yearly);
            GrouperForListView grouper = buildGrouper(name, yearlyList.size(), name, false);
            Collections.sort(yearlyList, getComparator());
            groupersAndChildren.addGrouper(grouper, yearlyList);
        }

        return groupersAndChildren;
    }

    /**
     * Returns a new comparator on each call. Position order applies when mBox is non-null and
     * isNext holds; start-time order applies otherwise, including when mBox is null.
     */
    private Comparator<BaseEntityWithPos> getComparator() {
        if (mBox != null && mBox.isNext()) {
            return new ComparatorByPos();
        } else {
            return new ComparatorByStartAt();
        }
    }
}
