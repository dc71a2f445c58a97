package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Orders by start, earliest first; equal starts show the most recently updated first.
 */
public class ComparatorByStartAtForTodayTomorrow implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        long sign = SortUtils.compareDate(lhs.getBaseStartAt(), rhs.getBaseStartAt(), false);
        // Even 2 entities have same start_at, need to check updated from new to old
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getUpdated(), rhs.getUpdated(), true);
        }
        return Long.signum(sign);
    }
}
