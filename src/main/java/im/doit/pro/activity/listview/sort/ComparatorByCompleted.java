package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Orders by completion, newest first, then by creation, oldest first. Never returns 0, so equal
 * items get a fixed order.
 */
public class ComparatorByCompleted implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        long sign = SortUtils.compareDate(lhs.getCompleted(), rhs.getCompleted(), true);
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }
        return sign <= 0 ? -1 : 1;
    }
}
