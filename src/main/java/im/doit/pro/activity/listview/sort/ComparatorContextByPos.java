package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.TaskContext;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Orders contexts by pos ascending, then by creation, oldest first; equal items compare as 0.
 */
public class ComparatorContextByPos implements Comparator<TaskContext> {
    @Override
    public int compare(TaskContext lhs, TaskContext rhs) {
        long sign = lhs.getPos() - rhs.getPos();
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }
        return Long.signum(sign);
    }
}
