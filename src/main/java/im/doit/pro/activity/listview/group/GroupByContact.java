/*
 * Splits a list of tasks into two groups by whether the task is an assignment, each group sorted
 * with the waiting comparator. The assignment group is added first. An empty side produces no
 * group. Any item that is not a task is logged and left out of the result.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorForWaiting;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Task;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;

public class GroupByContact extends DBaseGrouper {

    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> listItems) {
       ArrayList<BaseEntityWithPos> hasTasks = new ArrayList<BaseEntityWithPos>();
       ArrayList<BaseEntityWithPos> noTasks = new ArrayList<BaseEntityWithPos>();

        for (BaseEntityWithPos l : listItems) {
            if (l.isTask()) {
                // Assignment tasks go to the first group, and every other task goes to the second.
                if (((Task) l).isAssignment()) {
                    hasTasks.add(l);
                } else {
                    noTasks.add(l);
                }
            } else {
                // A non-task item is only logged, so it is silently missing from the returned
                // groups.
                Logger.e("GroupByContacts list item is not task. item is " + l.toString());
            }
        }

        ListViewGroupersAndChildren ret = new ListViewGroupersAndChildren();
        if (CollectionUtils.isNotEmpty(hasTasks)) {
            String groupName = ViewUtils.getText(R.string.groupby_sentbyme);
            GrouperForListView grouperForTasks = this.buildGrouper(groupName, hasTasks.size(), groupName, false);
            Collections.sort(hasTasks, new ComparatorForWaiting());
            ret.addGrouper(grouperForTasks, hasTasks);

        }

        // The non-assignment group is always placed after the assignment group.
        if (CollectionUtils.isNotEmpty(noTasks)) {
            String groupName = ViewUtils.getText(R.string.groupby_recieved);
            GrouperForListView grouperForTasks = this.buildGrouper(groupName, noTasks.size(), groupName, false);
            Collections.sort(noTasks, new ComparatorForWaiting());
            ret.addGrouper(grouperForTasks, noTasks);
        }

        return ret;
    }
}
