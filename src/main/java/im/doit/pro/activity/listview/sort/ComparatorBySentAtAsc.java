/*
 * Orders by the completed date, oldest first, then by creation, oldest first. Despite the class
 * name, it reads no sent date.
 */
package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

public class ComparatorBySentAtAsc implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        long sign = SortUtils.compareDate(lhs.getCompleted(), rhs.getCompleted(), false);
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }
        return Long.signum(sign);
    }
}
