/*
 * Splits a list of entities into sections for a day view: do-it-now tasks, items starting before
 * today, all-day items, morning items and afternoon items. One pass puts each entity into at most
 * one local list. Each non-empty list then gets a titled grouper, is sorted, and is added to a
 * ListViewGroupersAndChildren in that fixed order. The parent's addDoitnowGrouper builds the
 * do-it-now section.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByContext;
import im.doit.pro.activity.listview.sort.ComparatorByStartAtForTodayTomorrow;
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

public class GroupByStartAtInToday extends DBaseGrouper {
    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {
        ArrayList<BaseEntityWithPos> doitnowList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> beforeTodayList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> allDayList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> amList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> pmList = new ArrayList<>();

        // Start of today in millis. Any start earlier than this puts the item in the overdue
        // section, whether or not it is all-day.
        long todayMillis = DateUtils.startOfTodayMillis();

        // group by local time
        for (BaseEntityWithPos base : entities) {
            Calendar startAt = base.getBaseStartAt();
            boolean isAllDay;

            if (base.isTask()) {
                Task t = (Task) base;
                // Now tasks skip the date checks entirely, so a now task that started yesterday
                // still shows in the now section rather than before today.
                if (t.isNow()) {
                    doitnowList.add(t);
                    continue;
                }
                isAllDay = t.isAllDay();
            }
            else if (base.isProject()) {
                // Non-task entities have no all-day flag. They are treated as all-day, so they
                // never reach the morning or afternoon tests.
                isAllDay = true; // for grouping projects
            }
            else {
                isAllDay = true;
            }

            // The null check keeps undated entities out of the overdue section, so an undated
            // all-day entity goes to the all-day list. The past-date test runs before the all-day
            // test, so a past all-day task is shown under before today.
            if (startAt != null && startAt.getTimeInMillis() < todayMillis) {
                beforeTodayList.add(base);
            }
            else if (isAllDay) {
                allDayList.add(base);
            }
            else if (DateUtils.isAm(startAt)) {
                amList.add(base);
            }
            else if (DateUtils.isPm(startAt)) {
                pmList.add(base);
            }
        }

        ListViewGroupersAndChildren grouperAndChildren = new ListViewGroupersAndChildren();

        // Section order follows the order of addGrouper calls, so calling this first puts the now
        // section above the others.
        addDoitnowGrouper(doitnowList, grouperAndChildren);

        if (CollectionUtils.isNotEmpty(beforeTodayList)) {
            String title = ViewUtils.getText(R.string.groupby_time_before_today);
            GrouperForListView beforeTodayGrouper = buildGrouper(title, beforeTodayList.size(), title, false);
            Collections.sort(beforeTodayList, new ComparatorByStartAtForTodayTomorrow());
            grouperAndChildren.addGrouper(beforeTodayGrouper, beforeTodayList);
        }

        if (CollectionUtils.isNotEmpty(allDayList)) {
            String title = ViewUtils.getText(R.string.groupby_all_day);
            GrouperForListView allDayGrouper = buildGrouper(title, allDayList.size(), title, false);
            // All-day items have no useful time of day, so they are ordered by context position,
            // then priority, then creation instead.
            Collections.sort(allDayList, new ComparatorByContext());
            grouperAndChildren.addGrouper(allDayGrouper, allDayList);
        }

        if (CollectionUtils.isNotEmpty(amList)) {
            String title = ViewUtils.getText(R.string.groupby_morning);
            GrouperForListView amGrouper = buildGrouper(title, amList.size(), title, false);
            Collections.sort(amList, new ComparatorByStartAtForTodayTomorrow());
            grouperAndChildren.addGrouper(amGrouper, amList);
        }

        if (CollectionUtils.isNotEmpty(pmList)) {
            String title = ViewUtils.getText(R.string.groupby_afternoon);
            GrouperForListView pmGrouper = buildGrouper(title, pmList.size(), title, false);
            Collections.sort(pmList, new ComparatorByStartAtForTodayTomorrow());
            grouperAndChildren.addGrouper(pmGrouper, pmList);
        }

        return grouperAndChildren;
    }
}
