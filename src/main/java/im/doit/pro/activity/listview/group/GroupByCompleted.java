/*
 * Groups items by the calendar day they were completed, newest day first. Each item's completion
 * time is formatted into a day string that serves as a map key. The keys are then sorted in
 * reverse, and each key is parsed back into a Calendar to build a weekday title. Today's group
 * gets a fixed label instead.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByCompleted;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupByCompleted extends DBaseGrouper {

    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> listItems) {
        HashMap<String, ArrayList<BaseEntityWithPos>> completedItems = new HashMap<String, ArrayList<BaseEntityWithPos>>();

        for (BaseEntityWithPos l : listItems) {
            // Items completed on the same day produce the same key and share one list.
            String key = DateUtils.format(l.getCompleted(), "yyyy/MM/dd");
            if (!completedItems.keySet().contains(key)) {
                completedItems.put(key, new ArrayList<BaseEntityWithPos>());
            }
            completedItems.get(key).add(l);
        }

        ArrayList<String> completedDateStrings = new ArrayList<String>(completedItems.keySet());
        // The zero-padded, fixed-width yyyy/MM/dd strings compare lexically in calendar order.
        // Swapping the arguments therefore yields the latest day first.
        Collections.sort(completedDateStrings, new Comparator<String>() {
            @Override
            public int compare(String item1, String item2) {
                return item2.compareTo(item1);
            }

        });

        ListViewGroupersAndChildren ret = new ListViewGroupersAndChildren();
        for (String dateKey : completedDateStrings) {
            ArrayList<BaseEntityWithPos> tasksForDate = completedItems.get(dateKey);
            // Every key was created together with a list that received at least one item, so this
            // guard only protects against an empty entry.
            if (CollectionUtils.isEmpty(tasksForDate)) {
                continue;
            }
            // The day string is turned back into a Calendar so it can be shown as a weekday date
            // and checked against today.
            Calendar date = DateUtils.parse(dateKey, "yyyy/MM/dd");

            String dateGroupName = DateUtils.formatWeekdayDate(date);
            // Today's group uses a fixed localized label; every other day is titled by its weekday
            // date, which is also passed as the group key.
            if (DateUtils.isToday(date)) {
                dateGroupName = ViewUtils.getText(R.string.groupby_time_today);
            }
            GrouperForListView grouperForTasks = buildGrouper(dateGroupName, tasksForDate.size(), dateGroupName, false);
            Collections.sort(tasksForDate, new ComparatorByCompleted());
            ret.addGrouper(grouperForTasks, tasksForDate);
        }
        return ret;
    }
}
