package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.Task;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Orders by completion, oldest first, then by creation, oldest first; ties compare equal.
 */
public class ComparatorByCompletedAsc implements Comparator<Task> {
    @Override
    public int compare(Task lhs, Task rhs) {
        long sign = SortUtils.compareDate(lhs.getCompleted(), rhs.getCompleted(), false);
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }
        return Long.signum(sign);
    }
}
