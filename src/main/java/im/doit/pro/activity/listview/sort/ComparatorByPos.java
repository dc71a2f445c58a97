package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Orders by pos ascending, then by creation, oldest first; equal items compare as 0.
 */
public class ComparatorByPos implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        long sign = SortUtils.comparePosAsc(lhs.getPos(), rhs.getPos());
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }
        return Long.signum(sign);
    }
}
