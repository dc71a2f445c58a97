/*
 * Orders waiting tasks by priority, highest first, then by end date, sent date and updated date,
 * each oldest first.
 */
package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Task;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

public class ComparatorForWaiting implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        // Any pair that includes a non-task returns 1, whichever side the non-task is on.
        if (!lhs.isTask() || !rhs.isTask()) {
            return 1;
        }

        Task l = (Task) lhs;
        Task r = (Task) rhs;
        long sign = r.getPriority() - l.getPriority();
        if (sign == 0) {
            sign = SortUtils.compareDate(l.getEndAt(), r.getEndAt(), false);
        }
        if (sign == 0) {
            sign = SortUtils.compareDate(l.getSentAt(), r.getSentAt(), false);
        }
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getUpdated(), rhs.getUpdated(), false);
        }
        return Long.signum(sign);
    }
}
