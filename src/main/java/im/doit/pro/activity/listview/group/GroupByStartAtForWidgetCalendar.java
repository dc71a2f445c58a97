/*
 * Splits entities for a calendar widget into all-day, morning and afternoon sections. Non-task
 * entities are treated as all-day. Tasks use isAllDay, and timed tasks are placed by
 * DateUtils.isAm or isPm on their start time. Unlike the other groupers here, there is no
 * do-it-now section and no box. All-day entries are sorted by ComparatorByContext and timed ones
 * by ComparatorByStartAtForTodayTomorrow.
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

public class GroupByStartAtForWidgetCalendar extends DBaseGrouper {
    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {
        ArrayList<BaseEntityWithPos> allDatList = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> amList = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> pmList = new ArrayList<BaseEntityWithPos>();
        for (BaseEntityWithPos entity : entities) {
            Calendar startAt = entity.getBaseStartAt();
            // anything that is not a task counts as all-day
            boolean isAllday = true;
            if (entity.isTask()) {
                Task task = (Task) entity;
                isAllday = task.isAllDay();
            }

            // A timed entity for which neither isAm nor isPm holds is put in no list, so it does
            // not appear in the result.
            if (isAllday) {
                allDatList.add(entity);
            } else if (DateUtils.isAm(startAt)) {
                amList.add(entity);
            } else if (DateUtils.isPm(startAt)) {
                pmList.add(entity);
            }
        }
        ListViewGroupersAndChildren groupersAndChildren = new ListViewGroupersAndChildren();
        // Sections are emitted in the order all-day, morning, afternoon, each only when non-empty;
        // an empty input gives an empty result.
        if (CollectionUtils.isNotEmpty(allDatList)) {
            String name = ViewUtils.getText(R.string.groupby_all_day);
            GrouperForListView grouper = buildGrouper(name, allDatList.size(), name, false);
            Collections.sort(allDatList, new ComparatorByContext());
            groupersAndChildren.addGrouper(grouper, allDatList);
        }

        if (CollectionUtils.isNotEmpty(amList)) {
            String name = ViewUtils.getText(R.string.groupby_morning);
            GrouperForListView grouper = buildGrouper(name, amList.size(), name, false);
            Collections.sort(amList, new ComparatorByStartAtForTodayTomorrow());
            groupersAndChildren.addGrouper(grouper, amList);
        }
        if (CollectionUtils.isNotEmpty(pmList)) {
            String name = ViewUtils.getText(R.string.groupby_afternoon);
            GrouperForListView grouper = buildGrouper(name, pmList.size(), name, false);
            Collections.sort(pmList, new ComparatorByStartAtForTodayTomorrow());
            groupersAndChildren.addGrouper(grouper, pmList);
        }
        return groupersAndChildren;
    }
}
